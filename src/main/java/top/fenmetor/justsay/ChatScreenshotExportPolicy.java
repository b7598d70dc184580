/*
 * Decides whether an exported chat screenshot needs a watermark from the membership JSON. An
 * accessRights object, when present, decides alone. Otherwise the modern plan check applies, and
 * failing that the legacy avatar export rule.
 */
package top.fenmetor.justsay;

import java.time.Instant;

import org.json.JSONObject;

final class ChatScreenshotExportPolicy {
    static boolean requiresWatermark(JSONObject membership, Instant now) {
        if (membership == null) throw new IllegalArgumentException("会员状态读取失败");
        JSONObject rights = membership.optJSONObject("accessRights");
        if (rights != null) {
            Object value = rights.opt("watermarkFreeExport");
            // A missing or non-boolean flag throws instead of picking a default, so the caller can
            // ask the user to retry.
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException("导出权益暂时无法确认，请重试");
            }
            return !(Boolean) value;
        }
        if (VipPlans.modern(membership)) {
            return !VipPlans.active(membership, now);
        }
        return AvatarExportPolicy.requiresWatermark(
                membership.optString("plan", ""),
                membership.optBoolean("permanentPlus", false),
                membership.optString("expiresAt", ""),
                now);
    }
}
