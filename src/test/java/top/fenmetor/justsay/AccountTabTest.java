/*
 * Robolectric tests that drive MainActivity's me tab against StandInServers, which are started
 * before every test. Each test builds its own MainActivity. The signed-in tests first store a
 * session with TestApp.signIn and only then build the activity, so it starts with that session.
 * Results are checked in three ways: in the private "justsay" preferences, through fresh ApiClient
 * instances on the same application context, and through views located by their text with
 * TestApp.find. Anything that finishes on another thread is waited for with TestApp.await or by
 * stepping the main looper.
 */
package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.all;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.find;
import static top.fenmetor.justsay.TestApp.idle;
import static top.fenmetor.justsay.TestApp.resetSingletons;
import static top.fenmetor.justsay.TestApp.signIn;
import static top.fenmetor.justsay.TestApp.tap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import top.fenmetor.justsay.stubs.StandInServers;

/** The me tab of MainActivity: WeChat sign-in, sign-out, the session ending, membership and buying. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
    /**
     * Every ApiClient built here gets this same context, so checks such as hasLoginSession see
     * what the activity stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test assigns this field before calling screen() or reading qrDialog, membershipPage,
     * tierList, planView or payStrings.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The activity and every ApiClient in these tests make their calls to these servers.
        StandInServers.start();
    }

    /**
     * The decor view covers the whole activity window, so a search by text reaches every tab.
     */
    private View screen() {
        return main.getWindow().getDecorView();
    }

    /** Signs in through ApiClient as the QR dialog does, then opens the me tab. */
    private void signedInOnMeTab() throws Exception {
        // The session must exist before the activity is built, so the activity is created already
        // signed in.
        signIn(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(screen(), "我的");
    }

    @Test
    public void qrSignInThroughTheDialogStoresTheTokensAndShowsTheAccount() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(screen(), "我的");
        tap(screen(), "微信登录");
        // The dialog that the sign-in tap just opened is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView web = all(dialog.getWindow().getDecorView(), WebView.class).get(0);
        // The WebView loads its URL asynchronously, so the URL is null until that load happens.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://open.weixin.qq.com/connect/qrconnect?"));

        // No scan is performed; the test waits for the dialog to close by itself once the server
        // side completes the login.
        await(() -> !dialog.isShowing());
        SharedPreferences prefs = app.getSharedPreferences("justsay", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("access_token", "").isEmpty());
        assertFalse(prefs.getString("refresh_token", "").isEmpty());
        // This account id is the one the StandInServers user carries.
        assertEquals("u-standin-1", prefs.getString("account_user_id", ""));
        assertNotNull(find(screen(), "替身体验用户"));
        assertNotNull(find(screen(), "退出登录"));
    }

    @Test
    public void aWeChatAppSignInIsFinishedWhenTheHomeTabResumes() throws Exception {
        // The WeChat-app sign-in runs to completion through ApiClient before any activity exists:
        // begin the session, save its state with the appId and session id, then complete it with a
        // code.
        ApiClient api = new ApiClient(app);
        JSONObject session = api.beginAndroidWeChatLogin();
        String state = session.getString("state");
        api.saveAndroidLoginState(api.androidWeChatConfig().getString("appId"), state, session.getString("loginSessionId"));
        api.completeAndroidWeChatLogin(state, "wechat-code");

        // Building the activity with setup() resumes it, and that resume is what finishes the
        // pending sign-in.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(api::hasLoginSession);
        // The stored state is emptied once the activity has used it, so the same sign-in is not
        // finished twice.
        assertEquals("", app.getSharedPreferences("justsay", Context.MODE_PRIVATE).getString("wechat_android_state", ""));
        assertNotNull(find(screen(), "今日输出"));
    }

    @Test
    public void aPollPastTheDeadlineShowsTheRetry() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openSignIn();
        View body = main.qrDialog.getWindow().getDecorView();
        WebView web = all(body, WebView.class).get(0);
        // Only the task that shows the new QR code runs; the clock then passes its deadline
        // before the first poll tick.
        for (long end = System.currentTimeMillis() + 10_000; shadowOf(web).getLastLoadedUrl() == null; ) {
            // One task is run at a time instead of idling, so the poll tick queued behind the QR
            // load does not run yet. The sleep gives background work time to post its result.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else Thread.sleep(10);
            // A ten-second wall-clock cap makes the test fail instead of hanging if the QR code
            // never loads.
            assertTrue(System.currentTimeMillis() < end);
        }
        // Six minutes on the shadow clock put the first poll past the QR deadline; the idle() call
        // that follows runs that poll.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        idle();

        assertNotNull(find(body, "二维码已过期，请刷新后重新扫码"));
        assertTrue(((Button) find(body, "刷新二维码")).isEnabled());
        // After expiry the dialog stays open and offers a refresh; no session is created.
        assertTrue(main.qrDialog.isShowing());
        assertFalse(new ApiClient(app).hasLoginSession());
    }

    @Test
    public void signingOutReturnsToTheGuestHeader() throws Exception {
        signedInOnMeTab();
        tap(screen(), "退出登录");

        assertFalse(new ApiClient(app).hasLoginSession());
        assertNotNull(find(screen(), "未登录"));
        assertNotNull(find(screen(), "微信登录"));
    }

    @Test
    public void aSecondPhoneSigningInEndsThisSessionAtTheNextHeartbeat() throws Exception {
        // As in a new process: an earlier test's singletons hold that test's application.
        resetSingletons();
        signedInOnMeTab();
        // The server now treats this phone's session as replaced, and the next heartbeat learns
        // that.
        StandInServers.signInElsewhere();
        // Heartbeats follow each other every INTERVAL while the activity is visible.
        for (long end = System.currentTimeMillis() + 10_000; ShadowAlertDialog.getLatestAlertDialog() == null; Thread.sleep(50)) {
            // Each step advances the main looper by one heartbeat interval so that the next
            // heartbeat fires. The sleep lets its network reply arrive before the check runs
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SessionStateCoordinator.INTERVAL));
            assertTrue(System.currentTimeMillis() < end);
        }

        ShadowAlertDialog relogin = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("需要重新登录", relogin.getTitle().toString());
        assertEquals("当前账号已在其他手机登录，请重新登录。", relogin.getMessage().toString());
        // Besides the dialog, the tab has already fallen back to the guest header.
        assertNotNull(find(screen(), "未登录"));
        assertNull(find(screen(), "替身体验用户"));
    }

    @Test
    public void theMembershipPageListsTheTiersAndTheFreeAccountsPoints() throws Exception {
        signedInOnMeTab();
        tap(screen(), "会员与额度");
        View page = main.membershipPage.getWindow().getDecorView();
        // The wait ends only when all four tiers are listed and the plan text no longer shows its
        // loading placeholder, so both requests have returned.
        await(() -> main.tierList.getChildCount() == 4 && !"读取中…".equals(main.planView.getText().toString()));

        for (String tier : new String[]{"免费版", "会员月卡", "会员年卡", "终身会员"}) {
            // The tier name is the assertion message, so a failure names the tier that is missing.
            assertNotNull(tier, find(main.tierList, tier));
        }
        assertEquals("免费版 · 未开通会员", main.planView.getText().toString());
        // The points are read from the billing account instead of being fixed in the test, so the
        // check follows whatever StandInServers returns.
        int points = new ApiClient(app).billingAccount().getInt("points");
        assertNotNull(find(page, points + " 积分"));
    }

    @Test
    public void buyingATierCreatesAnOrderThatTheQueryShowsUnpaid() throws Exception {
        signedInOnMeTab();
        tap(screen(), "会员与额度");
        View page = main.membershipPage.getWindow().getDecorView();
        await(() -> main.tierList.getChildCount() == 4);
        tap(main.tierList, "会员月卡");
        tap(page, "立即开通");
        // Index 2 of payStrings holds the order id once the order request returns.
        await(() -> !main.payStrings[2].isEmpty());
        assertTrue(main.payStrings[2].startsWith("ord_"));
        // WeChat is not installed under Robolectric, so the order is created but payment stops at
        // this notice.
        assertNotNull(find(page, "未安装微信，无法使用微信支付"));

        tap(page, "查询支付结果");
        // The query returns asynchronously, so the test waits for the unpaid notice to appear.
        await(() -> find(page, "订单未支付") != null);
    }
}
