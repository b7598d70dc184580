/*
 * Keeps an SQLite ledger of direct-voice usage per owner, together with cached allowance snapshots
 * and a counter table, all guarded by one static lock. prepare inserts a row awaiting output,
 * presented promotes it to pending, and discard deletes it while it still awaits output. next
 * returns the oldest due row, and retry, released and settled move it on. settled checks a server
 * receipt, then updates the snapshot and marks the row settled in one transaction. checkAllowance
 * subtracts unsettled usage from the snapshot so a new session can be refused early.
 */
package top.fenmetor.justsay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音任务账本只承诺“被 UI 展示的输出”触发扣费，并把状态与回执放在同一持久事务中。
 */
final class VoiceUsageStore extends SQLiteOpenHelper {
  /**
   * Static, so every helper instance in the process shares one lock.
   */
  private static final Object LOCK = new Object();

  VoiceUsageStore(Context context) {
    // Schema version 1; onUpgrade throws, so a database at another version is rejected instead of
    // migrated.
    super(context, "direct-voice-usage-v1.db", null, 1);
    setWriteAheadLoggingEnabled(true);
  }

  @Override
  public void close() {
    synchronized (LOCK) {
      super.close();
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE usage(id TEXT PRIMARY KEY, owner TEXT NOT NULL, seconds INTEGER NOT NULL, "
            + "state TEXT NOT NULL, attempt INTEGER NOT NULL DEFAULT 0, next_at INTEGER NOT NULL DEFAULT 0, "
            + "created INTEGER NOT NULL, error TEXT NOT NULL DEFAULT '')");
    db.execSQL("CREATE TABLE snapshots(owner TEXT PRIMARY KEY, value TEXT NOT NULL, version INTEGER NOT NULL)");
    // The CHECK allows only row id 1, so the counter has exactly one row, starting at 0.
    db.execSQL("CREATE TABLE clock(id INTEGER PRIMARY KEY CHECK(id=1), value INTEGER NOT NULL)");
    db.execSQL("INSERT INTO clock VALUES(1,0)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("语音账务存储版本不兼容");
  }

  /**
   * Increments and returns the counter in one transaction: the first call after creation returns
   * 1, the next 2. settled uses it as the version for snapshot writes.
   */
  long fence() {
    synchronized (LOCK) {
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        db.execSQL("UPDATE clock SET value=value+1 WHERE id=1");
        try (Cursor cursor = db.rawQuery(
            "SELECT value FROM clock WHERE id=1", null)) {
          cursor.moveToFirst();
          long value = cursor.getLong(0);
          db.setTransactionSuccessful();
          return value;
        }
      } finally {
        db.endTransaction();
      }
    }
  }

  void prepare(String id, String owner, int seconds) {
    // Rejects zero or negative seconds and an empty owner before taking the lock.
    if (seconds < 1 || owner.isEmpty()) throw new IllegalArgumentException("语音用量无效");
    synchronized (LOCK) {
      ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("owner", owner);
      values.put("seconds", seconds);
      values.put("state", "awaiting-output");
      values.put("created", System.currentTimeMillis());
      // insertOrThrow raises SQLException on a duplicate id instead of overwriting the row.
      getWritableDatabase().insertOrThrow("usage", null, values);
    }
  }

  void presented(String id, String owner) {
    synchronized (LOCK) {
      ContentValues values = new ContentValues();
      values.put("state", "pending");
      // Matches only a row still awaiting output, so a second call updates zero rows and throws.
      int updated = getWritableDatabase().update(
          "usage",
          values,
          "id=? AND owner=? AND state='awaiting-output'",
          new String[] {id, owner});
      if (updated != 1) throw new IllegalStateException("语音输出记录保存失败");
    }
  }

  void discard(String id, String owner) {
    synchronized (LOCK) {
      // Rows that were already presented stay in place and are still billed.
      getWritableDatabase().delete(
          "usage", "id=? AND owner=? AND state='awaiting-output'", new String[] {id, owner});
    }
  }

  /**
   * Returns the oldest row that is due and unsettled for this owner, or null when none is due;
   * awaiting-output rows are never returned.
   */
  Item next(String owner, long now) {
    synchronized (LOCK) {
      try (Cursor cursor = getReadableDatabase().rawQuery(
          "SELECT id,owner,seconds,state,attempt FROM usage "
              + "WHERE owner=? AND state IN ('pending','insufficient','retry') AND next_at<=? "
              + "ORDER BY created LIMIT 1",
          new String[] {owner, Long.toString(now)})) {
        return cursor.moveToFirst() ? new Item(cursor) : null;
      }
    }
  }

  /**
   * Schedules the row delay milliseconds from now and never touches a settled row; a null error is
   * stored as an empty string.
   */
  void retry(Item item, boolean insufficient, String error, long delay) {
    synchronized (LOCK) {
      ContentValues values = new ContentValues();
      values.put("state", insufficient ? "insufficient" : "retry");
      values.put("next_at", System.currentTimeMillis() + delay);
      values.put("error", error == null ? "" : error);
      getWritableDatabase().update(
          "usage", values, "id=? AND owner=? AND state!='settled'", new String[] {item.id, item.owner});
    }
  }

  void released(Item item) {
    synchronized (LOCK) {
      ContentValues values = new ContentValues();
      values.put("state", "pending");
      // The attempt count changes requestId, so the next submission carries a new request id.
      values.put("attempt", item.attempt + 1);
      getWritableDatabase().update(
          "usage", values, "id=? AND owner=? AND state!='settled'", new String[] {item.id, item.owner});
    }
  }

  JSONObject snapshot(String owner) {
    synchronized (LOCK) {
      try (Cursor cursor = getReadableDatabase().rawQuery(
          "SELECT value FROM snapshots WHERE owner=?", new String[] {owner})) {
        return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
      } catch (JSONException error) {
        throw new IllegalStateException("语音额度快照无法读取", error);
      }
    }
  }

  void cache(String owner, JSONObject value, long requestVersion) {
    synchronized (LOCK) {
      try (Cursor current = getReadableDatabase().rawQuery(
          "SELECT version FROM snapshots WHERE owner=?", new String[] {owner})) {
        // A stored version higher than the request's wins and the write is skipped; an equal
        // version overwrites.
        if (current.moveToFirst() && current.getLong(0) > requestVersion) return;
      }
      ContentValues values = new ContentValues();
      values.put("owner", owner);
      values.put("value", value.toString());
      values.put("version", requestVersion);
      getWritableDatabase()
          .insertWithOnConflict("snapshots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
  }

  /**
   * getString and getInt throw JSONException when a receipt field is missing, and that surfaces as
   * IllegalStateException.
   */
  void settled(Item item, JSONObject payload) {
    synchronized (LOCK) {
      try {
        if (!item.owner.equals(payload.getString("userId"))
            || !item.requestId().equals(payload.getString("requestId"))
            || !"direct_say".equals(payload.getString("kind"))) {
          throw new IllegalStateException("语音结算回执不匹配");
        }
        // A valid receipt charges at least one point and reports no negative counts.
        if (payload.getInt("pointsUsed") < 1
            || payload.getInt("voiceSecondsUsed") < 0
            || payload.getInt("remainingPoints") < 0
            || payload.getInt("remainingVoiceSeconds") < 0) {
          throw new IllegalStateException("语音结算回执不完整");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor cursor = db.rawQuery(
            "SELECT state FROM usage WHERE id=? AND owner=?", new String[] {item.id, item.owner})) {
          if (!cursor.moveToFirst()) throw new IllegalStateException("语音用量记录不存在");
          // Already settled: the empty transaction commits, so a repeated receipt has no effect.
          if ("settled".equals(cursor.getString(0))) {
            db.setTransactionSuccessful();
            return;
          }
          // snapshot, fence and cache take the same reentrant lock and use the same helper
          // database, so the snapshot change commits or rolls back with the row state.
          JSONObject snapshot = snapshot(item.owner);
          if (snapshot == null) {
            snapshot = new JSONObject()
                .put("directSayEnabled", true)
                .put("cost", 1);
          }
          // Example: a receipt with pointsUsed 2, remainingPoints 40 and remainingVoiceSeconds 300
          // sets cost 2, points 40 and voiceSeconds 300.
          snapshot.put("cost", payload.getInt("pointsUsed"))
              .put("points", payload.getInt("remainingPoints"))
              .put("voiceSeconds", payload.getInt("remainingVoiceSeconds"));
          cache(item.owner, snapshot, fence());
          ContentValues values = new ContentValues();
          values.put("state", "settled");
          values.put("error", "");
          db.update("usage", values, "id=? AND owner=?", new String[] {item.id, item.owner});
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      } catch (JSONException error) {
        throw new IllegalStateException("语音结算回执无法解析", error);
      }
    }
  }

  void checkAllowance(String owner) {
    synchronized (LOCK) {
      long count = 0;
      long seconds = 0;
      boolean blocked = false;
      try (Cursor cursor = getReadableDatabase().rawQuery(
          "SELECT seconds,state FROM usage "
              + "WHERE owner=? AND state IN ('pending','retry','insufficient')",
          new String[] {owner})) {
        while (cursor.moveToNext()) {
          count++;
          seconds += cursor.getInt(0);
          blocked |= "insufficient".equals(cursor.getString(1));
        }
      }
      // Any row left insufficient blocks new sessions, even when no snapshot is cached.
      if (blocked) throw new IllegalStateException("上一笔语音额度不足，请补充额度后重试");
      JSONObject snapshot = snapshot(owner);
      // Without a cached snapshot, only the insufficient check applies.
      if (snapshot == null) return;
      if (!snapshot.optBoolean("directSayEnabled", true)) {
        throw new IllegalStateException("当前套餐未开放直接说");
      }
      int cost = Math.max(1, snapshot.optInt("cost", 1));
      long points = snapshot.optLong("points", 0);
      // Each unsettled row is assumed to cost one cost unit. Example: cost 2 and points 5 pass
      // with one unsettled row (5 - 2 = 3), but fail with two (5 - 4 = 1, which is less than 2).
      if (points - count * cost < cost) {
        throw new IllegalStateException("积分不足，请补充额度后重试");
      }
      if (!snapshot.optBoolean("voiceUnlimited")
          && snapshot.optLong("voiceSeconds", 0) - seconds <= 0) {
        throw new IllegalStateException("在线语音时长不足，请补充额度后重试");
      }
    }
  }

  static final class Item {
    final String id;
    final String owner;
    final int seconds;
    final String state;
    final int attempt;

    Item(Cursor cursor) {
      id = cursor.getString(0);
      owner = cursor.getString(1);
      seconds = cursor.getInt(2);
      state = cursor.getString(3);
      attempt = cursor.getInt(4);
    }

    String requestId() {
      // Example: id "abc" gives "abc" on attempt 0 and "abc-r2" on attempt 2.
      return id + (attempt == 0 ? "" : "-r" + attempt);
    }
  }
}
