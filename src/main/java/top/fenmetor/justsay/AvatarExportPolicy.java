package top.fenmetor.justsay;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

final class AvatarExportPolicy {
    /**
     * The legacy fields form a plan object, and a watermark is needed exactly when VipPlans.active
     * says that plan is not active at now; its exceptions for unknown plans and bad expiries pass
     * through.
     */
    static boolean requiresWatermark(String plan, boolean permanentPlus, String expiresAt, Instant now) {
        try {
            return !VipPlans.active(new JSONObject().put("plan", plan)
                    .put("permanentPlus", permanentPlus).put("expiresAt", expiresAt), now);
        } catch (JSONException error) {
            throw new IllegalArgumentException("会员状态读取失败，请重试保存", error);
        }
    }
}
