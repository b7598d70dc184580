/*
 * Checks a downloaded update APK against the installed app before it may be installed. validate
 * reads both packages from PackageManager and passes their facts to
 * AppUpdateRelease.validatePackage, which throws on any mismatch. Those facts are the package
 * name, version name and code, the debuggable flag and the signer sets. On Android P and later it
 * asks for signing certificates, and before that for the older signatures field. code and signers
 * hide that API-level split, and installedCode gives the running app's version code for comparing
 * with a release.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

final class AppUpdatePackage {
  static long installedCode(Context context) {
    try {
      return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    } catch (PackageManager.NameNotFoundException error) {
      // If the app's own package cannot be looked up, a fixed version code is returned instead of
      // failing.
      return 131L;
    }
  }

  static void validate(Context context, File apk, AppUpdateRelease release) throws Exception {
    int flags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    PackageManager manager = context.getPackageManager();
    PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and that is
    // reported with the same mismatch message the release check uses.
    if (downloaded == null || downloaded.applicationInfo == null) {
      throw new IOException("安装包版本或应用信息不匹配，请重新检查更新");
    }
    release.validatePackage(
        context.getPackageName(),
        downloaded.packageName,
        downloaded.versionName,
        code(downloaded),
        code(installed),
        (downloaded.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        signers(installed),
        signers(downloaded));
  }

  static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  @SuppressWarnings("deprecation")
  private static Set<String> signers(PackageInfo info) {
    Signature[] signatures =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
            : info.signatures;
    // Signers become their hex char strings in a set, so order and duplicates do not matter when
    // comparing. A missing signer list gives an empty set, which the release check rejects on the
    // installed side.
    Set<String> result = new HashSet<>();
    if (signatures != null) {
      for (Signature signature : signatures) {
        result.add(signature.toCharsString());
      }
    }
    return result;
  }
}
