package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Background export jobs, kept on disk because every bridge call and the service make their own
 * instance. jobs.json maps each id to {id, owner, generation, process, state, createdAt, message};
 * state goes reserved, queued, then done or failed. A queued job's PNG waits in <id>.png.
 */
final class AvatarExportJobs {
  /** Static, so every instance shares one lock; every read-modify-write of jobs.json runs under it. */
  private static final Object LOCK = new Object();
  /**
   * Auth generations restart in each process, so a job left by another process cannot be matched
   * to its session and is failed.
   */
  private static final String PROCESS = UUID.randomUUID().toString();
  private static final long SUPPLY_TIMEOUT_MS = 120_000L;
  private static final long KEEP_FINISHED_MS = 86_400_000L;
  private static final String FAILED = "保存失败，请重试或检查存储空间";
  private final File directory;
  private final AtomicFile file;

  AvatarExportJobs(Context context) {
    directory = new File(context.getFilesDir(), "avatar-exports");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IllegalStateException("无法创建图片保存目录");
    file = new AtomicFile(new File(directory, "jobs.json"));
  }

  private JSONObject jobs() throws Exception {
    JSONObject jobs = AvatarArchiveStore.readJson(file);
    return jobs == null ? new JSONObject() : jobs;
  }

  private void write(JSONObject jobs) throws Exception {
    AvatarArchiveStore.writeJson(file, jobs);
  }

  private File png(String id) {
    return new File(directory, id + ".png");
  }

  JSONObject reserve(String owner, long generation) throws Exception {
    synchronized (LOCK) {
      JSONObject jobs = jobs();
      String id = UUID.randomUUID().toString();
      JSONObject job = new JSONObject().put("id", id).put("owner", owner).put("generation", generation)
          .put("process", PROCESS).put("state", "reserved").put("createdAt", System.currentTimeMillis());
      jobs.put(id, job);
      write(jobs);
      return new JSONObject(job.toString());
    }
  }

  /** value is bare base64, checked as savePng checks it; every message here reaches the page. */
  void supply(String id, String owner, long generation, String value) throws Exception {
    if (value == null || value.length() > 64 * 1024 * 1024)
      throw new IllegalArgumentException("图片过大，请缩短聊天截图后重试");
    byte[] png;
    try {
      png = Base64.decode(value, Base64.DEFAULT);
    } catch (IllegalArgumentException invalid) {
      throw new IllegalArgumentException("导出图片无效或过大");
    }
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
    if (!"image/png".equals(bounds.outMimeType) || bounds.outWidth <= 0 || bounds.outHeight <= 0
        || (long) bounds.outWidth * bounds.outHeight > 12_000_000L)
      throw new IllegalArgumentException("导出图片无效或过大");
    synchronized (LOCK) {
      JSONObject jobs = jobs();
      JSONObject job = jobs.optJSONObject(id);
      if (job == null || !owner.equals(job.optString("owner")) || generation != job.optLong("generation"))
        throw new IllegalStateException("登录已变化，已停止保存，编辑内容已保留");
      if (!"reserved".equals(job.optString("state")))
        throw new IllegalStateException("图片提交未完成，请重新保存");
      AtomicFile staged = new AtomicFile(png(id));
      FileOutputStream output = staged.startWrite();
      try {
        output.write(png);
        staged.finishWrite(output);
      } catch (Exception failure) {
        staged.failWrite(output);
        throw failure;
      }
      job.put("state", "queued");
      write(jobs);
    }
  }

  /** A copy of the job; an unknown id throws, so a guest's "" never matches a missing owner. */
  JSONObject read(String id) throws Exception {
    synchronized (LOCK) {
      return new JSONObject(jobs().getJSONObject(id).toString());
    }
  }

  /** For the page: another owner's job reads as missing. It never throws. */
  String status(String id, String owner) {
    try {
      JSONObject job = read(id);
      if (owner.equals(job.optString("owner")))
        return new JSONObject().put("id", id).put("state", job.optString("state"))
            .put("message", job.optString("message")).toString();
    } catch (Exception ignored) {}
    return "{\"id\":" + JSONObject.quote(id) + ",\"state\":\"missing\"}";
  }

  /** Final states stay as they are, and an unknown id is ignored. */
  void complete(String id, boolean success, String message) {
    synchronized (LOCK) {
      try {
        JSONObject jobs = jobs();
        JSONObject job = jobs.optJSONObject(id);
        if (job == null || "done".equals(job.optString("state")) || "failed".equals(job.optString("state"))) return;
        job.put("state", success ? "done" : "failed").put("message", message != null ? message : FAILED)
            .put("finishedAt", System.currentTimeMillis());
        write(jobs);
      } catch (Exception ignored) {
      } finally {
        png(id).delete();
      }
    }
  }

  /**
   * For the service: the oldest queued job, else a reserved one still waiting for its PNG, else
   * null. Reserved jobs that waited too long and jobs of another process fail here, and finished
   * jobs older than a day are dropped.
   */
  JSONObject next() throws Exception {
    synchronized (LOCK) {
      JSONObject jobs = jobs();
      JSONObject queued = null;
      JSONObject reserved = null;
      List<String> dropped = new ArrayList<>();
      boolean changed = false;
      long now = System.currentTimeMillis();
      for (Iterator<String> keys = jobs.keys(); keys.hasNext(); ) {
        JSONObject job = jobs.getJSONObject(keys.next());
        String state = job.optString("state");
        if ("done".equals(state) || "failed".equals(state)) {
          if (now - job.optLong("finishedAt") > KEEP_FINISHED_MS) dropped.add(job.getString("id"));
        } else if (!PROCESS.equals(job.optString("process"))) {
          changed = fail(job, FAILED, now);
        } else if ("reserved".equals(state) && now - job.optLong("createdAt") > SUPPLY_TIMEOUT_MS) {
          changed = fail(job, "图片提交未完成，请重新保存", now);
        } else if ("queued".equals(state)) {
          if (queued == null || job.optLong("createdAt") < queued.optLong("createdAt")) queued = job;
        } else {
          reserved = job;
        }
      }
      for (String id : dropped) jobs.remove(id);
      if (changed || !dropped.isEmpty()) write(jobs);
      JSONObject result = queued != null ? queued : reserved;
      return result == null ? null : new JSONObject(result.toString());
    }
  }

  private boolean fail(JSONObject job, String message, long now) throws Exception {
    job.put("state", "failed").put("message", message).put("finishedAt", now);
    png(job.getString("id")).delete();
    return true;
  }

  /** The PNG of a queued job. */
  byte[] bytes(String id) throws Exception {
    return new AtomicFile(png(id)).readFully();
  }
}
