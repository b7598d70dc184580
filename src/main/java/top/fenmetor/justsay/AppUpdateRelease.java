/*
 * Holds one update release as described by the server and checks it at two points. The constructor
 * rejects incomplete metadata and any download URL other than one fixed HTTPS location.
 * validatePackage later compares the downloaded APK's facts against the release. newerThan decides
 * whether the release is worth offering against the installed version code. Both checks throw
 * IllegalArgumentException with a user-facing message.
 */
package top.fenmetor.justsay;

import java.net.URI;
import java.util.Set;

final class AppUpdateRelease {
  /**
   * Upper bound on the declared size: 512 MiB, that is 536,870,912 bytes.
   */
  static final long MAX_BYTES = 512L * 1024L * 1024L;

  final String version;
  final long code;
  final long size;
  final String sha256;
  final String downloadUrl;
  final String notes;

  AppUpdateRelease(
      String platform,
      String version,
      long code,
      long size,
      String sha256,
      String downloadUrl,
      String notes) {
    // The version must be three dot-separated numbers like 2.10.3, code and size must be positive,
    // and sha256 must be exactly 64 hex digits in either case.
    if (!"Android".equals(platform)
        || version == null
        || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        || version.length() > 64
        || code <= 0
        || size <= 0
        || size > MAX_BYTES
        || sha256 == null
        || !sha256.matches("(?i)[a-f0-9]{64}")) {
      throw new IllegalArgumentException("新版安装包信息不完整，请稍后重试");
    }
    URI uri;
    try {
      uri = URI.create(downloadUrl);
    } catch (Exception error) {
      throw new IllegalArgumentException("更新下载地址无效");
    }
    // The URL must match exactly: https, one fixed host, default port, no user info, query or
    // fragment, and the fixed path. For example, the same URL with :443 added is rejected because
    // getPort then returns 443 instead of -1.
    if (!"https".equals(uri.getScheme())
        || !"download.vendor.example".equals(uri.getHost())
        || uri.getPort() != -1
        || uri.getUserInfo() != null
        || uri.getQuery() != null
        || uri.getFragment() != null
        || !"/android/installer".equals(uri.getPath())) {
      throw new IllegalArgumentException("更新下载地址无效");
    }
    this.version = version;
    this.code = code;
    this.size = size;
    this.sha256 = sha256;
    this.downloadUrl = downloadUrl;
    this.notes = notes == null ? "" : notes;
  }

  boolean newerThan(long installedCode) {
    return code > installedCode;
  }

  void validatePackage(
      String installedPackage,
      String downloadedPackage,
      String downloadedVersion,
      long downloadedCode,
      long installedCode,
      boolean debuggable,
      Set<String> installedSigners,
      Set<String> downloadedSigners) {
    // The download must carry the installed package name and the advertised version name and code.
    // It must also be strictly newer than the install and not debuggable.
    if (!installedPackage.equals(downloadedPackage)
        || !version.equals(downloadedVersion)
        || code != downloadedCode
        || downloadedCode <= installedCode
        || debuggable) {
      throw new IllegalArgumentException("安装包版本或应用信息不匹配，请重新检查更新");
    }
    // An empty installed signer set fails, so two empty sets never count as a match.
    if (installedSigners.isEmpty() || !installedSigners.equals(downloadedSigners)) {
      throw new IllegalArgumentException("安装包签名与当前应用不一致，无法覆盖升级");
    }
  }
}
