/*
 * Receives WeChat SDK callbacks for login and payment, handling each in onResp. Payment results
 * are stored in the "justsay" preferences as the error code together with the order id saved when
 * the payment started. Login results are checked against the saved state and the client's login
 * session, then the login is completed on a background thread. Every path ends in finish(), so the
 * activity only stays open while a login call runs. The app id must already be saved in
 * preferences before WeChat calls back.
 */
package top.fenmetor.justsay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.fenmetor.justsay.ApiClient;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored app id the SDK cannot be built, so the activity closes at once and
        // wxApi stays null for onNewIntent.
        String appId = getSharedPreferences("justsay", MODE_PRIVATE).getString("wechat_android_app_id", "");
        if (appId.isEmpty()) {
            finish();
            return;
        }
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
        // A false result means the intent was not a usable WeChat callback, so the activity closes
        // instead of staying blank.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current for this reused instance, and a null wxApi means
        // onCreate exited early.
        setIntent(intent);
        if (wxApi == null || !wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            // The order id is copied from the value saved when payment began (empty if none), so
            // the stored code can be matched to its order.
            getSharedPreferences("justsay", MODE_PRIVATE)
                    .edit()
                    .putString("wechat_pay_result_order_id", getSharedPreferences("justsay", MODE_PRIVATE).getString("wechat_pay_order_id", ""))
                    .putInt("wechat_pay_result_code", resp.errCode)
                    .apply();
            Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? "微信已返回支付结果，正在核实到账" : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消支付，订单不会自动扣款" : "微信支付未完成，请稍后查询订单状态", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!(resp instanceof SendAuth.Resp)) {
            Toast.makeText(this, "收到无法识别的微信登录结果", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        // Any error code, or a success that carries no code, ends here, and a user cancel gets its
        // own message.
        if (authResp.errCode != BaseResp.ErrCode.ERR_OK || authResp.code == null || authResp.code.isEmpty()) {
            Toast.makeText(this, authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败，请重试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ApiClient client = new ApiClient(this);
        String expectedState = getSharedPreferences("justsay", MODE_PRIVATE).getString("wechat_android_state", "");
        // The returned state must equal the saved one and map to a non-empty session in the
        // client, so stale or foreign callbacks are rejected.
        if (expectedState.isEmpty() || !expectedState.equals(authResp.state) || client.androidLoginSession(authResp.state).isEmpty()) {
            Toast.makeText(this, "微信登录状态已失效，请重新登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The login call runs off the main thread, and the toast and finish are posted back to the
        // UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String message;
            try {
                client.completeAndroidWeChatLogin(authResp.state, authResp.code);
                message = "微信授权成功，正在返回直接说";
            } catch (Exception e) {
                // The exception's own message is shown when it has one, otherwise a generic retry
                // message.
                message = e.getMessage() == null ? "微信登录失败，请返回重试" : e.getMessage();
            }
            String result = message;
            runOnUiThread(() -> {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                finish();
            });
        });
        // The thread ends once the login task is done.
        executor.shutdown();
    }
}
