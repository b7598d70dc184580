package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.all;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.idle;
import static top.fenmetor.justsay.TestApp.resetSingletons;
import static top.fenmetor.justsay.TestApp.signIn;
import static top.fenmetor.justsay.TestApp.signInAndPull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import top.fenmetor.justsay.stubs.StandInServers;

/**
 * The bubble's jobs as the app joins them: the overlay started by the connected accessibility
 * service, a chat app underneath whose window the service reads and writes in process, speech
 * fed to Robolectric's AudioRecord, and the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleJobsTest {
    private Application app;
    private EditText field;
    private View bubble;

    @Before
    public void setUp() throws Exception {
        // Each test starts a fresh app.
        resetSingletons();
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
        // The version check has passed (MainActivityTest covers it).
        JustSayApplication.VERSIONS.complete(JustSayApplication.VERSIONS.begin(), false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, JustSayAccessibilityService.class).flattenToString());
        AccessibilityNodeInfo root = chatApp("明天几点到？", "上午十点");

        // The bubble switch is on; the connecting accessibility service starts the overlay.
        PermissionManager.setOverlayDesired(app, true);
        JustSayAccessibilityService service = Robolectric.setupService(JustSayAccessibilityService.class);
        shadowOf(service).setRootInActiveWindow(root);
        service.onServiceConnected();
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FloatingOverlayService.class, start).create().startCommand(0, 1);
        for (View view : windows()) {
            if ("直接说悬浮球".contentEquals(String.valueOf(view.getContentDescription()))) bubble = view;
        }
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void directSayWritesTheRecognisedTextWithoutItsFullStopAndSettlesTheVoice() throws Exception {
        signIn(app);
        Speech speech = speak(1_000, 8_000);
        tap();
        await(speech::over);
        tap();
        // The stand-in hears "这段语音约1.0秒，声音洪亮。" in one second of loud PCM.
        await(() -> "这段语音约1.0秒，声音洪亮".contentEquals(field.getText()));
        await(() -> settledVoiceItems() == 1);
    }

    @Test
    public void aiHelpSayWritesTheStandInsReplyToTheChat() throws Exception {
        signInAndPull(app, new LocalStore(app));
        helpSay();
    }

    @Test
    public void anAiRecordingCancelledFromTheBubbleLeavesTheNextOneItsMicrophone() throws Exception {
        signInAndPull(app, new LocalStore(app));
        // Released, then cancelled while the release still waits for the screen capture.
        speak(0, 0);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(MotionEvent.ACTION_UP, 10, 10);
        for (View window : windows()) {
            for (CancelButtonView cancel : all(window, CancelButtonView.class)) cancel.performClick();
        }
        helpSay();
    }

    @Test
    public void aRecordingTheServerHearsNothingInIsReportedAsNoSpeech() throws Exception {
        signIn(app);
        // A short burst passes the recorder's speech detection; quiet seconds follow.
        Speech speech = speak(10_000, 0);
        tap();
        await(speech::over);
        tap();
        await(() -> shown("没有识别到有效语音"));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aTouchWhileSignedOutAsksToSignIn() {
        tap();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(MainActivity.EXTRA_REQUIRE_LOGIN, false));
    }

    @Test
    public void aDragPastTheEdgeSnapsBackInsideTheBounds() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 5_000, -5_000);
        touch(MotionEvent.ACTION_UP, 5_000, -5_000);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int margin = Math.round(8 * metrics.density);
        // Snapped to the right edge and clamped to the top, each a margin inside the display.
        assertEquals(metrics.widthPixels - params.width - margin, params.x);
        assertEquals(margin, params.y);
    }

    /** A second of loud speech held on the bubble; the reply quotes the last chat line and carries the instruction. */
    private void helpSay() throws Exception {
        Speech speech = speak(1_000, 8_000);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(speech::over);
        touch(MotionEvent.ACTION_UP, 10, 10);
        await(() -> "您说“上午十点”，这段语音约1.0秒，声音洪亮".contentEquals(field.getText()));
    }

    /** Another app's window, as its root node: chat lines above a focused EditText. */
    private AccessibilityNodeInfo chatApp(String... lines) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Its views report another package, as a chat app's would.
        Context chat = new ContextWrapper(activity) {
            @Override public String getPackageName() { return "com.example.chat"; }
        };
        LinearLayout layout = new LinearLayout(chat);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String line : lines) {
            TextView view = new TextView(chat);
            view.setText(line);
            layout.addView(view);
        }
        field = new EditText(chat);
        layout.addView(field);
        activity.setContentView(layout);
        // Robolectric attaches the window without the window manager's "app visible".
        layout.getViewRootImpl().dispatchAppVisibility(true);
        idle();
        field.requestFocus();
        // The framework's in-process queries (a test API): Robolectric's version of the call turns
        // on real nodes, and the direct connection the real call links is set here. The system
        // hands services sealed nodes.
        AccessibilityNodeInfo.obtain().setQueryFromAppProcessEnabled(layout, true);
        AccessibilityNodeInfo root = layout.createAccessibilityNodeInfo();
        root.setConnectionId(layout.getViewRootImpl().getDirectAccessibilityConnectionId());
        root.setSealed(true);
        return root;
    }

    /** The microphone: a 500 Hz tone of the given amplitude (0: a short burst then quiet), then nothing. */
    private static Speech speak(int millis, int amplitude) {
        Speech speech = new Speech(millis * 32, amplitude);
        ShadowAudioRecord.setSource(speech);
        return speech;
    }

    private static final class Speech implements ShadowAudioRecord.AudioRecordSource {
        private final int amplitude;
        private int left;
        private int sent;
        private volatile long started;
        private volatile boolean done;

        Speech(int bytes, int amplitude) {
            left = bytes;
            this.amplitude = amplitude;
        }

        /** All of it read, and long enough for the recorder, which drops recordings under 220 ms. */
        boolean over() {
            return done && System.currentTimeMillis() - started >= 300;
        }

        @Override public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            if (started == 0) started = System.currentTimeMillis();
            int count = Math.min(size, left) & ~1;
            if (count == 0) {
                done = true;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            for (int i = 0; i < count; i += 2, sent += 2) {
                // The quiet recording opens with 80 ms at a level the recorder counts as speech.
                int level = amplitude > 0 ? amplitude : sent < 2_560 ? 280 : 0;
                short sample = (short) ((sent / 2) % 32 < 16 ? level : -level);
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
            }
            left -= count;
            return count;
        }
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        bubble.dispatchTouchEvent(event);
        event.recycle();
    }

    private int settledVoiceItems() {
        try (VoiceUsageStore store = new VoiceUsageStore(app);
             Cursor cursor = store.getReadableDatabase().rawQuery(
                     "SELECT COUNT(*) FROM usage WHERE state=?", new String[]{"settled"})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private boolean shown(String text) {
        for (View window : windows()) {
            for (TextView view : all(window, TextView.class)) {
                if (view.isShown() && text.contentEquals(view.getText())) return true;
            }
        }
        return false;
    }

    private Iterable<View> windows() {
        ShadowWindowManagerImpl manager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews();
    }
}
