/*
 * Keeps a per-user history of avatar images as PNG data URLs and syncs it with a server. Entries
 * live in one JSON object keyed by the SHA-256 hex of the data URL, each holding data, createdAt,
 * revision, deleted and pending. Deletion sets a flag and never removes the key. change and
 * migrate mark entries pending, history lists the non-deleted ones newest first, and sync merges
 * with remote entries through AvatarArchiveMerge and uploads pending ones. Storage is either an
 * AtomicFile named by a hash of the user id or an injected Storage, and every read-modify-write
 * holds one static lock.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvatarArchiveStore {
  /**
   * Remote keys are this prefix followed by the 64-hex digest, and sync ignores remote keys of any
   * other shape.
   */
  static final String PREFIX = "toolbox/avatar-history/v1/";
  interface Storage { JSONObject read() throws Exception; void write(JSONObject object) throws Exception; }
  interface Remote { JSONArray entries() throws Exception; JSONObject put(String key, long revision, boolean deleted, String value) throws Exception; }

  /**
   * The lock is static, so separate store instances still serialize their reads and writes. sync
   * does not hold it during network calls.
   */
  private static final Object LOCK = new Object();
  final String userId;
  private final Storage storage;
  private final Predicate<String> validator;
  private final AtomicFile file;

  AvatarArchiveStore(Context context, String userId) {
    this.userId = userId;
    // With no Storage, read and write go through file.
    this.storage = null;
    this.validator = AvatarArchiveStore::validData;
    File directory = new File(context.getFilesDir(), "avatar-archives");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IllegalStateException("无法创建头像存档目录");
    // Guests (empty id) and each user get separate files, and hashing keeps the id itself out of
    // the file name.
    this.file = new AtomicFile(new File(directory, sha256(userId.isEmpty() ? "guest" : "user:" + userId) + ".json"));
  }

  /**
   * file stays null here, so read and write must go to the injected storage, and validation uses
   * the given predicate.
   */
  AvatarArchiveStore(String userId, Storage storage, Predicate<String> validator) {
    this.userId = userId;
    this.storage = storage;
    this.validator = validator;
    this.file = null;
  }

  static String digest(String value) { return sha256(value); }

  private static String sha256(String value) {
    try {
      StringBuilder hex = new StringBuilder();
      // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
      // characters in all.
      for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
      return hex.toString();
    } catch (Exception failure) {
      throw new IllegalStateException(failure);
    }
  }

  private JSONObject read() throws Exception {
    if (storage != null) return storage.read();
    JSONObject stored = readJson(file);
    // A missing file reads as an empty archive.
    return stored == null ? new JSONObject() : stored;
  }

  /** The JSON object an AtomicFile holds; null when the file does not exist yet. */
  static JSONObject readJson(AtomicFile file) throws Exception {
    try (InputStream input = file.openRead()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // The whole file is read into memory before parsing.
      for (int size; (size = input.read(buffer)) != -1; ) output.write(buffer, 0, size);
      return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    } catch (FileNotFoundException absent) {
      return null;
    }
  }

  private void write(JSONObject object) throws Exception {
    if (storage != null) {
      storage.write(object);
      return;
    }
    writeJson(file, object);
  }

  static void writeJson(AtomicFile file, JSONObject object) throws Exception {
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(object.toString().getBytes(StandardCharsets.UTF_8));
      // finishWrite commits the new contents in one step. failWrite in the catch discards a
      // partial write so the previous file remains.
      file.finishWrite(output);
    } catch (Exception failure) {
      if (output != null) file.failWrite(output);
      throw failure;
    }
  }

  JSONArray history() throws Exception {
    synchronized (LOCK) {
      JSONObject entries = read();
      List<JSONObject> visible = new ArrayList<>();
      Iterator<String> keys = entries.keys();
      while (keys.hasNext()) {
        JSONObject entry = entries.optJSONObject(keys.next());
        if (entry != null && !entry.optBoolean("deleted")) visible.add(entry);
      }
      // Entries are sorted by createdAt descending. For example, entries at 300, 100 and 200 come
      // out as 300, 200, 100.
      visible.sort((left, right) -> Long.compare(right.optLong("createdAt"), left.optLong("createdAt")));
      JSONArray result = new JSONArray();
      for (JSONObject item : visible) result.put(item.getString("data"));
      return result;
    }
  }

  static boolean validData(String data) {
    // Requires the PNG data-URL prefix and caps the string at 2,097,152 characters. The prefix is
    // 22 characters long, which substring(22) strips.
    if (data == null || !data.startsWith("data:image/png;base64,") || data.length() > 2_097_152) return false;
    try {
      byte[] png = Base64.decode(data.substring(22), Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the bounds are decoded, so the header is checked without allocating pixels. Accepted
      // images are square PNGs from 1 to 512 pixels wide.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(png, 0, png.length, options);
      return "image/png".equals(options.outMimeType) && options.outWidth > 0
          && options.outWidth <= 512 && options.outHeight == options.outWidth;
    } catch (Exception invalid) {
      return false;
    }
  }

  void change(String data, boolean deleted) throws Exception {
    // Validation runs before taking the lock.
    if (!validator.test(data)) throw new IllegalArgumentException("头像数据无效");
    synchronized (LOCK) {
      JSONObject entries = read();
      String key = digest(data);
      JSONObject entry = entries.optJSONObject(key);
      // A new entry starts at revision 0, while an existing one keeps its revision, which
      // AvatarArchiveMerge later compares with the remote revision.
      if (entry == null) entry = new JSONObject().put("revision", 0);
      // Every change refreshes createdAt, moving the image to the top of history, and marks it
      // pending until sync sees a matching acknowledgement.
      entry.put("data", data).put("createdAt", System.currentTimeMillis()).put("deleted", deleted)
          .put("pending", true);
      entries.put(key, entry);
      write(entries);
    }
  }

  void migrate(JSONArray legacy) throws Exception {
    synchronized (LOCK) {
      JSONObject entries = read();
      for (int index = 0; index < legacy.length(); index++) {
        String data = legacy.optString(index);
        String key = digest(data);
        // Invalid items and those already present are skipped. createdAt minus index keeps the
        // legacy order: indexes 0, 1, 2 get times t, t-1, t-2, so index 0 lists first.
        if (validator.test(data) && !entries.has(key))
          entries.put(key, new JSONObject().put("data", data)
              .put("createdAt", System.currentTimeMillis() - index).put("revision", 0)
              .put("deleted", false).put("pending", true));
      }
      write(entries);
    }
  }

  void sync(ApiClient api) throws Exception {
    sync(new Remote() {
      // optJSONArray returns null when the response has no entries array, and sync treats that as
      // an empty remote.
      @Override public JSONArray entries() throws Exception { return api.avatarArchiveEntries(userId).optJSONArray("entries"); }
      @Override public JSONObject put(String key, long revision, boolean deleted, String value) throws Exception {
        return api.putAvatarArchiveEntry(userId, key, revision, deleted, value);
      }
    });
  }

  void sync(Remote api) throws Exception {
    // Guests are never synced.
    if (userId.isEmpty()) return;
    JSONArray remoteItems = api.entries();
    Map<String, JSONObject> remote = new HashMap<>();
    if (remoteItems != null) for (int index = 0; index < remoteItems.length(); index++) {
      JSONObject item = remoteItems.optJSONObject(index);
      if (item == null) continue;
      String key = item.optString("key");
      // Keys are kept by their bare digest with the prefix stripped, matching the local key
      // format.
      if (key.startsWith(PREFIX) && key.substring(PREFIX.length()).matches("[a-f0-9]{64}"))
        remote.put(key.substring(PREFIX.length()), item);
    }
    Set<String> digests = new HashSet<>(remote.keySet());
    // The digest set joins remote and local keys. The lock is released between steps, so each
    // digest re-reads the stored object to see edits made meanwhile.
    synchronized (LOCK) { read().keys().forEachRemaining(digests::add); }
    for (String digest : digests) {
      JSONObject remoteEntry = remote.get(digest);
      // A digest absent on the server counts as revision 0.
      long remoteRevision = remoteEntry == null ? 0 : remoteEntry.optLong("revision");
      JSONObject upload;
      synchronized (LOCK) {
        JSONObject entries = read();
        JSONObject local = entries.optJSONObject(digest);
        // A digest with no local entry came from the remote side, so it is accepted. Otherwise
        // AvatarArchiveMerge decides; for example, a non-pending local entry at revision 3 against
        // remote revision 5 accepts the remote.
        AvatarArchiveMerge.Action action = local == null ? AvatarArchiveMerge.Action.ACCEPT_REMOTE
            : AvatarArchiveMerge.decide(local.optLong("revision"), local.optBoolean("pending"),
            local.optBoolean("deleted"), remoteRevision, remoteEntry != null && remoteEntry.optBoolean("deleted"));
        if (action == AvatarArchiveMerge.Action.ACCEPT_REMOTE && remoteEntry != null) {
          // A remote deletion is stored as an entry without data.
          JSONObject accepted = remoteEntry.optBoolean("deleted") ? new JSONObject()
              : new JSONObject(remoteEntry.getString("value"));
          String remoteData = accepted.optString("data");
          // Live remote data is taken only if it validates and hashes to its own key. Otherwise
          // the local entry stays untouched.
          if (remoteEntry.optBoolean("deleted") || validator.test(remoteData) && digest(remoteData).equals(digest)) {
            accepted.put("revision", remoteRevision).put("deleted", remoteEntry.optBoolean("deleted"))
                .put("pending", false);
            entries.put(digest, accepted);
            write(entries);
          }
          upload = null;
        } else {
          // The local entry is copied so the upload works from a snapshot taken under the lock.
          upload = action == AvatarArchiveMerge.Action.UPLOAD && local != null ? new JSONObject(local.toString()) : null;
        }
      }
      if (upload == null) continue;
      // Only data and createdAt go into the uploaded value. The deleted flag and the revision are
      // sent as separate arguments.
      JSONObject value = new JSONObject().put("data", upload.optString("data"))
          .put("createdAt", upload.optLong("createdAt"));
      // The put runs outside the lock and sends the remote revision this pass saw, or 0 for a
      // digest the server lacks.
      JSONObject acknowledged = api.put(PREFIX + digest, remoteRevision, upload.optBoolean("deleted"),
          value.toString());
      synchronized (LOCK) {
        JSONObject entries = read();
        JSONObject latest = entries.optJSONObject(digest);
        if (latest != null) {
          // The server's returned revision is stored even if the entry changed during the upload.
          latest.put("revision", acknowledged.getLong("revision"));
          // pending clears only when createdAt and deleted still match the uploaded snapshot. A
          // change made during the upload stays pending for the next sync.
          if (latest.optLong("createdAt") == upload.optLong("createdAt")
              && latest.optBoolean("deleted") == upload.optBoolean("deleted")) latest.put("pending", false);
          entries.put(digest, latest);
          write(entries);
        }
      }
    }
  }
}
