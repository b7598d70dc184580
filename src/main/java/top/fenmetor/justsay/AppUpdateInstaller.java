package top.fenmetor.justsay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Hands the verified package at AppUpdateProvider to the system package installer.
 */
final class AppUpdateInstaller {
  boolean allowed(Activity activity) {
    return activity.getPackageManager().canRequestPackageInstalls();
  }

  // Opens the system screen that lets this app install unknown apps.
  void permission(Activity activity) {
    activity.startActivity(
        new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
  }

  void install(Activity activity) {
    // Exactly the URI AppUpdateProvider accepts; the installer may read it only through the grant.
    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/package.apk");
    activity.startActivity(
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }
}
