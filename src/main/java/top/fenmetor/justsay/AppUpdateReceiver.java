/*
 * Handles the system's download-complete broadcast for the update download. It keeps the broadcast
 * alive with goAsync and asks AppUpdateManager to complete the download with that id
 * asynchronously. Only when the result reaches phase READY does it tell AppUpdateCoordinator and
 * post a notification that reopens MainActivity, so the user can continue the install. The pending
 * result is finished on every path through the callback, including errors and runtime exceptions.
 */
package top.fenmetor.justsay;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppUpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    // A missing extra gives -1, so broadcasts without a download id are ignored.
    if (id < 0) return;
    // goAsync lets onReceive return while completeAsync runs. pending.finish in the finally block
    // must run, or the broadcast is never marked done.
    PendingResult pending = goAsync();
    Context app = context.getApplicationContext();
    AppUpdateManager.get(app)
        .completeAsync(
            id,
            (snapshot, error) -> {
              try {
                // Errors, a null snapshot and any phase other than READY end quietly but still
                // reach finish.
                if (error != null || snapshot == null || snapshot.phase != AppUpdateManager.Phase.READY) return;
                AppUpdateCoordinator.get(app).downloadCompleted();
                NotificationManager notifications =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating the channel on every completion is harmless, because re-creating an
                // existing channel id does not reset the user's settings for it.
                NotificationChannel channel =
                    new NotificationChannel(
                        "justsay_updates", "版本更新", NotificationManager.IMPORTANCE_DEFAULT);
                notifications.createNotificationChannel(channel);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one. NEW_TASK is needed because the start comes from outside an
                // activity. FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code.
                PendingIntent open =
                    PendingIntent.getActivity(
                        app,
                        106,
                        new Intent(app, MainActivity.class)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification =
                    new Notification.Builder(app, "justsay_updates")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("直接说更新已下载")
                        .setContentText("安装包已校验，点此继续安装更新")
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build();
                // Posting under a fixed id replaces an earlier update notification instead of
                // adding a second one. Nothing is posted while notifications are disabled.
                if (notifications.areNotificationsEnabled()) notifications.notify(106, notification);
              } catch (RuntimeException ignored) {
              } finally {
                pending.finish();
              }
            });
  }
}
