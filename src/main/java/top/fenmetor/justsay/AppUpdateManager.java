package top.fenmetor.justsay;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Downloads an update through the system DownloadManager and keeps its state in the prefs
 * "update-download", so a broadcast handled in a fresh process and a later launch see the same
 * download.
 */
final class AppUpdateManager {
  private static final String VERIFY_FAILED = "安装包校验失败，请重新下载。";
  private static volatile AppUpdateManager instance;

  enum Phase {
    DOWNLOADING,
    READY,
    FAILED
  }

  interface Callback<T> {
    void done(T value, Exception error);
  }

  static final class Snapshot {
    final Phase phase;
    final String message;
    private final long downloaded;
    private final long total;

    Snapshot(Phase phase, long downloaded, long total, String message) {
      this.phase = phase;
      this.downloaded = downloaded;
      this.total = total;
      this.message = message;
    }

    int percent() {
      return total <= 0 ? 0 : (int) Math.max(0, Math.min(100, downloaded * 100 / total));
    }
  }

  static final class Restored {
    final AppUpdateRelease release;
    final Snapshot snapshot;
    final boolean installPending;

    private Restored(AppUpdateRelease release, Snapshot snapshot, boolean installPending) {
      this.release = release;
      this.snapshot = snapshot;
      this.installPending = installPending;
    }
  }

  private final Context app;
  private final SharedPreferences prefs;
  // One worker thread, so restore, start, complete and verify never touch the file and the prefs
  // at the same time.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private AppUpdateManager(Context app) {
    this.app = app;
    this.prefs = app.getSharedPreferences("update-download", Context.MODE_PRIVATE);
  }

  static AppUpdateManager get(Context context) {
    if (instance == null) {
      synchronized (AppUpdateManager.class) {
        if (instance == null) instance = new AppUpdateManager(context.getApplicationContext());
      }
    }
    return instance;
  }

  /**
   * Cheap enough for the 800 ms poll: nothing is hashed unless the download has just finished. An
   * installed update clears everything and reports nothing.
   */
  void restoreAsync(long installedCode, Callback<Restored> callback) {
    run(
        callback,
        () -> {
          AppUpdateRelease release = release();
          if (release == null) return null;
          if (!release.newerThan(installedCode)) {
            downloads().remove(prefs.getLong("downloadId", -1));
            AppUpdateProvider.apk(app).delete();
            prefs.edit().clear().commit();
            return null;
          }
          return new Restored(release, snapshot(release), prefs.getBoolean("installPending", false));
        });
  }

  /**
   * The same release still downloading (or ready) is reported as it stands; anything else
   * replaces the old download with a new one.
   */
  void startAsync(AppUpdateRelease release, Callback<Snapshot> callback) {
    run(
        callback,
        () -> {
          AppUpdateRelease old = release();
          if (old != null && same(old, release)) {
            Snapshot current = snapshot(old);
            if (current.phase != Phase.FAILED) return current;
          }
          DownloadManager manager = downloads();
          manager.remove(prefs.getLong("downloadId", -1));
          AppUpdateProvider.apk(app).delete();
          // enqueue throws when the system download manager is disabled, and the destination
          // throws without external storage; both reach the callback as errors.
          DownloadManager.Request request =
              new DownloadManager.Request(Uri.parse(release.downloadUrl))
                  .setDestinationInExternalFilesDir(
                      app, Environment.DIRECTORY_DOWNLOADS, "JustSay-update-" + release.code + ".apk")
                  .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                  .setTitle("直接说更新")
                  .setDescription("v" + release.version)
                  .setAllowedOverMetered(true);
          long id = manager.enqueue(request);
          prefs
              .edit()
              .clear()
              .putLong("downloadId", id)
              .putString("release", json(release))
              .putString("phase", Phase.DOWNLOADING.name())
              .commit();
          return new Snapshot(Phase.DOWNLOADING, 0, release.size, megabytes(0, release.size));
        });
  }

  /**
   * Called for every finished download on the device; an id other than ours gives (null, null).
   */
  void completeAsync(long downloadId, Callback<Snapshot> callback) {
    run(
        callback,
        () -> {
          AppUpdateRelease release = release();
          if (release == null || prefs.getLong("downloadId", -1) != downloadId) return null;
          return snapshot(release);
        });
  }

  /**
   * Checks the stored package again before it is offered. A failure is stored, so the next
   * restore cannot bring back READY.
   */
  void verifyAsync(AppUpdateRelease release, Callback<Snapshot> callback) {
    run(
        callback,
        () -> {
          AppUpdateRelease stored = release();
          boolean ours = stored != null && same(stored, release);
          try {
            if (!ours || !Phase.READY.name().equals(prefs.getString("phase", ""))) {
              throw new IOException(VERIFY_FAILED);
            }
            check(AppUpdateProvider.apk(app), release);
            return new Snapshot(Phase.READY, release.size, release.size, "安装包已下载并校验。");
          } catch (Exception error) {
            if (ours) fail(release, VERIFY_FAILED);
            throw error;
          }
        });
  }

  // Runs on the main thread, so it only edits one key and does not wait for the disk.
  void installationOffered(AppUpdateRelease release) {
    AppUpdateRelease stored = release();
    if (stored != null && same(stored, release)) prefs.edit().putBoolean("installPending", false).apply();
  }

  // Calls back exactly once on every path; a callback that throws is not called again.
  private <T> void run(Callback<T> callback, Callable<T> task) {
    worker.execute(
        () -> {
          T value;
          try {
            value = task.call();
          } catch (Exception error) {
            callback.done(null, error);
            return;
          }
          callback.done(value, null);
        });
  }

  private Snapshot snapshot(AppUpdateRelease release) throws Exception {
    String phase = prefs.getString("phase", "");
    if (Phase.READY.name().equals(phase)) {
      // Only the size is compared here; the hash is checked again before each install.
      if (AppUpdateProvider.apk(app).length() != release.size) {
        return fail(release, "安装包已丢失，请重新下载。");
      }
      return new Snapshot(Phase.READY, release.size, release.size, "安装包已下载并校验。");
    }
    if (!Phase.DOWNLOADING.name().equals(phase)) {
      return new Snapshot(Phase.FAILED, 0, release.size, prefs.getString("message", VERIFY_FAILED));
    }
    long id = prefs.getLong("downloadId", -1);
    int status;
    int reason;
    long done;
    long total;
    String local;
    try (Cursor row = downloads().query(new DownloadManager.Query().setFilterById(id))) {
      // A row the user removed in the Downloads app is gone from the query.
      if (row == null || !row.moveToFirst()) return fail(release, "下载已取消");
      status = row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      reason = row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
      done = row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      total = row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      local = row.getString(row.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
    }
    if (status == DownloadManager.STATUS_FAILED) {
      return fail(
          release,
          reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "存储空间不足" : "下载失败，请重试");
    }
    if (status == DownloadManager.STATUS_SUCCESSFUL) return finish(release, id, local);
    if (total <= 0) total = release.size;
    boolean waiting =
        status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED;
    return new Snapshot(Phase.DOWNLOADING, done, total, waiting ? "等待网络…" : megabytes(done, total));
  }

  /**
   * Copies the finished download to AppUpdateProvider.apk and checks it there; only a package
   * that passes becomes READY and pending install. The external copy is dropped either way.
   */
  private Snapshot finish(AppUpdateRelease release, long id, String local) throws Exception {
    File apk = AppUpdateProvider.apk(app);
    File part = new File(apk.getParentFile(), "update.apk.part");
    try {
      apk.getParentFile().mkdirs();
      try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(local))) {
        Files.copy(input, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      if (!part.renameTo(apk)) throw new IOException(VERIFY_FAILED);
      check(apk, release);
    } catch (Exception error) {
      part.delete();
      // The package check names its reason (version, signer); anything else is a plain failure.
      return fail(release, error instanceof IllegalArgumentException ? error.getMessage() : VERIFY_FAILED);
    }
    downloads().remove(id);
    prefs.edit().putString("phase", Phase.READY.name()).putBoolean("installPending", true).commit();
    return new Snapshot(Phase.READY, release.size, release.size, "安装包已下载并校验。");
  }

  // Stores FAILED, deletes the package and drops the download, so nothing offers it again.
  private Snapshot fail(AppUpdateRelease release, String message) {
    AppUpdateProvider.apk(app).delete();
    downloads().remove(prefs.getLong("downloadId", -1));
    prefs
        .edit()
        .putString("phase", Phase.FAILED.name())
        .putString("message", message)
        .putBoolean("installPending", false)
        .commit();
    return new Snapshot(Phase.FAILED, 0, release.size, message);
  }

  // Size and SHA-256 must equal the release before AppUpdatePackage checks name, version and
  // signers.
  private void check(File apk, AppUpdateRelease release) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long count = 0;
    try (InputStream input = new FileInputStream(apk)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
        count += read;
      }
    }
    String hex = String.format("%064x", new BigInteger(1, digest.digest()));
    if (count != release.size || !hex.equalsIgnoreCase(release.sha256)) throw new IOException(VERIFY_FAILED);
    AppUpdatePackage.validate(app, apk, release);
  }

  private DownloadManager downloads() {
    return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
  }

  private static boolean same(AppUpdateRelease a, AppUpdateRelease b) {
    return a.code == b.code && a.sha256.equalsIgnoreCase(b.sha256);
  }

  private static String megabytes(long done, long total) {
    return String.format(Locale.ROOT, "%.1f MB / %.1f MB", done / 1048576.0, total / 1048576.0);
  }

  // The release is stored with the catalog's field names and rebuilt through its constructor,
  // which checks the stored values again.
  private AppUpdateRelease release() {
    try {
      JSONObject object = new JSONObject(prefs.getString("release", ""));
      return new AppUpdateRelease(
          "Android",
          object.getString("version"),
          object.getLong("build"),
          object.getLong("fileSize"),
          object.getString("sha256"),
          object.getString("downloadUrl"),
          object.optString("releaseNotes"));
    } catch (Exception error) {
      return null;
    }
  }

  private static String json(AppUpdateRelease release) throws Exception {
    return new JSONObject()
        .put("platform", "Android")
        .put("version", release.version)
        .put("build", release.code)
        .put("fileSize", release.size)
        .put("sha256", release.sha256)
        .put("downloadUrl", release.downloadUrl)
        .put("releaseNotes", release.notes)
        .toString();
  }
}
