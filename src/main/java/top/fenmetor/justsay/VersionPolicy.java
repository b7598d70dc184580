/*
 * Parses and checks the server's version policy for this Android client. parse rejects the
 * response unless the platform and the echoed client version match, both versions are well formed,
 * the minimum does not exceed the current version, and the server's forceUpdate agrees with the
 * requirement worked out locally. Any mismatch throws IllegalArgumentException with one shared
 * message.
 */
package top.fenmetor.justsay;

import java.math.BigInteger;

import org.json.JSONObject;

final class VersionPolicy {
    final String currentVersion;
    final String minimumVersion;
    final String notes;
    final boolean required;

    private VersionPolicy(String currentVersion, String minimumVersion,
                          String notes, boolean required) {
        this.currentVersion = currentVersion;
        this.minimumVersion = minimumVersion;
        this.notes = notes;
        this.required = required;
    }

    static VersionPolicy parse(JSONObject json, String clientVersion) {
        // has is true even for a JSON null, which the code below reads as no minimum.
        if (json == null || !json.has("minimumSupportedVersion")
                || !"Android".equals(json.optString("platform"))
                || !clientVersion.equals(json.optString("clientVersion"))) {
            throw invalid();
        }
        String current = json.optString("currentVersion");
        String minimum = json.isNull("minimumSupportedVersion") ? null
                : json.optString("minimumSupportedVersion");
        // Always validates the format of both versions, even when no minimum is set.
        compare(current, clientVersion);
        if (minimum != null && compare(minimum, current) > 0) throw invalid();
        // Example: client 1.2.3 against minimum 1.10.0 compares 1 with 1, then 2 with 10, giving
        // less than, so an update is required.
        boolean required = minimum != null && compare(clientVersion, minimum) < 0;
        Object serverRequired = json.opt("forceUpdate");
        // forceUpdate must be a real JSON boolean; a string such as "true" is refused even when
        // optBoolean would accept it.
        if (!(serverRequired instanceof Boolean)
                || json.optBoolean("forceUpdate") != required) {
            throw invalid();
        }
        return new VersionPolicy(current, minimum,
                json.optString("releaseNotes"), required);
    }

    static int compare(String left, String right) {
        if (left == null || right == null
                || !left.matches("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}")
                || !right.matches("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}")) {
            throw invalid();
        }
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        // Both arrays have exactly three parts because of the pattern check above.
        for (int i = 0; i < leftParts.length; i++) {
            // Parts are compared as numbers, so 10 ranks above 9, unlike a string comparison.
            int result = new BigInteger(leftParts[i]).compareTo(new BigInteger(rightParts[i]));
            if (result != 0) return result;
        }
        return 0;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("版本策略信息无效，请重试");
    }
}
