package top.fenmetor.justsay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Saves background export jobs to the gallery while the editor is hidden, the same way
 * AvatarReplaceActivity saves in the foreground, and stops once no job is pending.
 */
public final class AvatarExportService extends Service {
	private static final String CHANNEL_ID = "justsay_avatar_export";
	private static final int NOTIFICATION_ID = 107;
	private static final String SAVED = "已保存到相册 Pictures/JustSay";

	/** One worker, so jobs are saved one after another. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	static void start(Context context) {
		context.startForegroundService(new Intent(context, AvatarExportService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * startForeground comes first on every start, or the system stops the service. Each start
	 * queues a pass over the jobs; the pass that finds none pending stops the service for its
	 * start id, so a later start keeps it running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager notifications = getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "图片保存",
				NotificationManager.IMPORTANCE_LOW));
		startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle("直接说")
				.setContentText("正在保存图片")
				.setOngoing(true)
				.build());
		worker.execute(() -> {
			AvatarExportJobs jobs = new AvatarExportJobs(this);
			try {
				for (JSONObject job; (job = jobs.next()) != null; ) {
					// A reserved job waits for the page to supply its PNG, or for next() to time it out.
					if ("reserved".equals(job.optString("state"))) SystemClock.sleep(300);
					else save(jobs, job);
				}
			} catch (Exception ignored) {
			}
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}

	private void save(AvatarExportJobs jobs, JSONObject job) {
		String id = job.optString("id");
		try {
			AvatarGalleryExporter exporter = new AvatarGalleryExporter(this,
					job.getString("owner"), job.getLong("generation"));
			byte[] export = exporter.prepare(jobs.bytes(id));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AvatarReplaceActivity.writeGallery(this, export, exporter::check);
			} else {
				// The storage permission was granted before the job was reserved.
				CountDownLatch scanned = new CountDownLatch(1);
				AvatarReplaceActivity.writeLegacyGallery(this, export, exporter::check,
						(path, uri) -> scanned.countDown());
				scanned.await(10, TimeUnit.SECONDS);
			}
			jobs.complete(id, true, SAVED);
		} catch (AvatarGalleryExporter.SessionException error) {
			jobs.complete(id, false, error.getMessage());
		} catch (Exception error) {
			jobs.complete(id, false, "保存失败，请重试或检查存储空间");
		}
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}
}
