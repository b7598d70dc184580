package top.fenmetor.justsay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a new process's singletons, the main looper and the views on screen. */
final class TestApp {
    /** Process-wide singletons outlive a test in the same sandbox and keep its context and session. */
    static void resetSingletons() {
        for (Class<?> type : new Class<?>[]{AppUpdateCoordinator.class, AppUpdateManager.class,
                SessionStateCoordinator.class, RoleContentSync.class, VoiceEngine.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    /** The QR sign-in as MainActivity runs it, approved at once by the stand-in: begin, check the QR page, poll, store. */
    static ApiClient signIn(Context app) throws Exception {
        ApiClient api = new ApiClient(app);
        long generation = api.authGeneration();
        JSONObject session = api.beginWeChatLogin();
        new WeChatQrNavigation(session.getString("authorizationUrl"));
        assertTrue(api.storeLoginCredentials(api.pollWeChatLogin(session.getString("state")), generation));
        return api;
    }

    /** Signs in and pulls the account's library into the store, as MainActivity.signedIn does. */
    static ApiClient signInAndPull(Context app, LocalStore store) throws Exception {
        ApiClient api = signIn(app);
        api.syncPersonalData(store);
        await(store::ready);
        return api;
    }

    /** Whether the stand-in's user library for the signed-in account holds the text; a failed request reads as not yet. */
    static boolean libraryHolds(ApiClient api, String text) {
        try {
            return api.userLibrary(api.accountUserId(), null).toString().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on its clock alongside the worker threads until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
    }

    /** Clicks the nearest clickable view holding the text. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The last view with this text; a bottom bar comes after the tab content. */
    static TextView find(View root, String text) {
        TextView found = null;
        for (TextView view : all(root, TextView.class)) if (text.contentEquals(view.getText())) found = view;
        return found;
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
