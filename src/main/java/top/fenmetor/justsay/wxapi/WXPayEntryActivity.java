/*
 * Handles WeChat payment callbacks. It builds the SDK handler from the stored app id, passes the
 * launch or new intent to it, and closes itself after each outcome. Only PayResp results are
 * recorded, as the error code plus the pending order id, under the same preference keys the login
 * entry uses. Other responses and all requests just close it, and unlike the login entry it shows
 * no message.
 */
package top.fenmetor.justsay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getSharedPreferences("justsay", MODE_PRIVATE).getString("wechat_android_app_id", "");
        // A missing app id leaves api null, which onNewIntent treats as a reason to close.
        if (appId.isEmpty()) {
            finish();
            return;
        }
        api = WXAPIFactory.createWXAPI(this, appId, true);
        api.registerApp(appId);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A false result from handleIntent or a null api means there is nothing to deliver, so the
        // activity closes.
        if (api == null || !api.handleIntent(intent, this)) {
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
            // An empty order id is stored if none was saved before payment started.
            getSharedPreferences("justsay", MODE_PRIVATE)
                    .edit()
                    .putString("wechat_pay_result_order_id", getSharedPreferences("justsay", MODE_PRIVATE).getString("wechat_pay_order_id", ""))
                    .putInt("wechat_pay_result_code", resp.errCode)
                    .apply();
        }
        // Every response closes the activity, whether or not it was a payment result.
        finish();
    }
}
