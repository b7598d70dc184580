/*
 * Allows a custom chat wallpaper when accessRights holds a literal Boolean true; without
 * accessRights, only a lifetime membership on the plus plan qualifies.
 */
package top.fenmetor.justsay;

import org.json.JSONObject;

final class ChatScreenshotWallpaperPolicy {
    static boolean canCustomize(JSONObject membership) {
        if (membership != null && membership.optJSONObject("accessRights") != null) {
            // A string "true" or a missing key yields false.
            return Boolean.TRUE.equals(membership.optJSONObject("accessRights")
                    .opt("customizeChatBackground"));
        }
        return membership != null
                && "plus".equalsIgnoreCase(membership.optString("plan"))
                && VipPlans.lifetime(membership);
    }
}
