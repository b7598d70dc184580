package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entitlement envelope rules MembershipRepository applies before keeping one. */
@RunWith(RobolectricTestRunner.class)
public class MembershipEnvelopeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static JSONObject envelope(String userId, long serverNow, long refreshAfter) throws Exception {
        return new JSONObject().put("account", new JSONObject().put("userId", userId)).put("entitlements", new JSONObject()
                .put("userId", userId).put("policyVersion", 1).put("serverTimeMs", serverNow).put("refreshAfterMs", refreshAfter)
                .put("offlineValidUntilMs", serverNow + 3_600_000L).put("membershipActive", false).put("lifetime", false)
                .put("status", "free").put("watermarkFreeExport", false).put("customizeChatBackground", false).put("avatarEnabled", false));
    }

    @Test
    public void aConsistentEnvelopeIsAcceptedAndAForeignOrMistimedOneRefused() throws Exception {
        app.getSharedPreferences("justsay", Context.MODE_PRIVATE).edit().putInt("auth_flow_version", 54)
                .putString("access_token", "token").putString("account_user_id", "u1").commit();
        ApiClient api = new ApiClient(app);
        long generation = api.authGeneration();

        MembershipSnapshot accepted = MembershipRepository.accept(app, api, "u1", generation, envelope("u1", 1_000_000L, 1_030_000L));
        assertEquals(1_000_000L, accepted.verifiedAt.toEpochMilli());
        assertFalse(accepted.account.getJSONObject("accessRights").getBoolean("membershipActive"));

        assertEquals("账号权益响应不匹配，请重试", assertThrows(IllegalStateException.class,
                () -> MembershipRepository.accept(app, api, "u1", generation, envelope("u2", 1_000_000L, 1_030_000L))).getMessage());
        assertEquals("会员权益时间异常，请重试", assertThrows(IllegalArgumentException.class,
                () -> MembershipRepository.accept(app, api, "u1", generation, envelope("u1", 1_000_000L, 1_060_001L))).getMessage());
    }
}
