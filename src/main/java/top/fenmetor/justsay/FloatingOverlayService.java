/*
 * Runs a foreground service that shows a draggable floating bubble and a pill-shaped status window
 * over other apps, and turns touches on the bubble into two voice flows. A tap starts direct
 * dictation and a second tap ends it; the VoiceEngine transcript is then written through
 * TextInjector into a text target captured by JustSayAccessibilityService. A long press records an
 * instruction while a background executor captures screen context and a screenshot; on release,
 * finishAi produces text that is written the same way. The State field, assigned only in setState,
 * decides the bubble's look, the status content, whether cancel is shown and which touches count.
 * Token counters let late asynchronous results see that they are stale and release their target
 * handles, and display, inset and screen-on events move the bubble into the current usable bounds
 * and save its position.
 */
package top.fenmetor.justsay;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FloatingOverlayService extends Service {
    static final String ACTION_START = "top.fenmetor.justsay.START_OVERLAY";
    private static final String TAG = "JustSayOverlay";
    /**
     * One notification ID serves both startForeground and the notify call in setState, so every
     * state change replaces the same ongoing notification.
     */
    private static final int NOTIFICATION_ID = 202;
    private static final String CHANNEL_ID = "justsay_floating";
    /**
     * Delay after ACTION_DOWN before triggerLongPress starts the AI flow; a drag past touch slop,
     * or a release before the delay ends, removes the callback so the flow never starts.
     */
    private static final int LONG_PRESS_MS = 450;
    /**
     * Cap on an AI recording: beginAiRecording posts finishLongRecording with this delay, so a
     * press that is never released still moves on to processing after 30 s.
     */
    private static final int MAX_AI_RECORDING_MS = 30_000;
    /**
     * Alpha for an idle or completed bubble and for warning mode; active states draw the icon
     * fully opaque.
     */
    private static final float IDLE_ALPHA = 0.60f;
    /**
     * Owner tags passed to VoiceEngine start, cancel and finish calls, so the direct and AI
     * recordings are addressed separately.
     */
    private static final String OWNER_DIRECT = "overlay_direct";
    private static final String OWNER_AI = "overlay_ai";
    /**
     * Fixed width of the status window; its height always follows the bubble size.
     */
    private static final int STATUS_WIDTH_DP = 192;
    private static final int BLUE = Color.rgb(37, 99, 235);

    /**
     * Main-looper handler: every delayed runnable and every hop back from the executor threads
     * goes through it, so the fields below are only read and written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * COMPLETE is treated like IDLE for visibility and alpha, the two PROCESSING states and
     * WRITING block new gestures, and COPIED and FAILED wait for a posted reset to IDLE.
     */
    private enum State { IDLE, DIRECT_RECORDING, DIRECT_PROCESSING, AI_RECORDING, AI_PROCESSING, WRITING, COMPLETE, COPIED, FAILED }

    private VoiceEngine voice;
    private ApiClient api;
    private DisplayManager displays;
    private Context overlayContext;
    private WindowManager windows;
    private FrameLayout bubble;
    private LinearLayout statusView;
    private TextView statusLabel;
    private ProcessingProgressView progressView;
    private WaveformView waveformView;
    private WindowManager.LayoutParams params;
    private WindowManager.LayoutParams statusParams;
    private State state = State.IDLE;
    private boolean dragging;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private int touchSlop;
    /**
     * Incremented when an AI recording begins and on cancel or destroy; capture results compare
     * the value they started with and close their target when it no longer matches.
     */
    private long aiCaptureToken;
    /**
     * Usable display rectangle last applied; refreshDisplayBounds maps the bubble from it to new
     * bounds, and positionStatus clamps the status window inside it.
     */
    private final Rect lastBounds = new Rect();
    /**
     * Set by the first startForeground call in onCreate; onStartCommand stops the service while it
     * is false, and a failed non-microphone update clears it again.
     */
    private boolean foregroundReady;
    /**
     * Target handle for the direct flow; whoever clears this field must close the handle first, or
     * hand it on as finishDirectRecording does.
     */
    private JustSayAccessibilityService.TargetHandle directTarget;
    /**
     * Background capture of the direct-flow target, started with each direct recording and
     * consumed or closed when that flow ends.
     */
    private CompletableFuture<JustSayAccessibilityService.TargetHandle> directCapture;
    private String directCaption = "";
    /**
     * Incremented at each direct start and on fail, cancel and destroy; direct-flow callbacks keep
     * the value they were created with and drop their result once it differs.
     */
    private long directFlowToken;
    /**
     * True while an OWNER_AI recording runs, whether started early from touch-down or by
     * beginAiRecording; cancelAiCandidateRecording does nothing while it is false.
     */
    private boolean aiCandidateRecording;
    /**
     * Set just before an AI instruction is injected, so finishWrite reports the write result to
     * VoiceEngine for AI writes and not for direct writes.
     */
    private boolean aiWritePending;
    private JustSayAccessibilityService.TargetHandle aiTarget;
    private String aiContext = "";
    /**
     * Starts as an already-completed null future so the field is not null in the code below;
     * awaitScreenshotForFlow reads that value as no screenshot.
     */
    private CompletableFuture<byte[]> aiScreenshot = CompletableFuture.completedFuture(null);
    /**
     * True matches showBubble, which adds the cancel button as the first child of the status view.
     */
    private boolean cancelAtStart = true;
    private CancelButtonView cancelView;
    private CircularIconView bubbleIcon;
    private int bubbleSizeDp;
    /**
     * Chooses whether the WRITING state shows a label (AI flow) or only the progress bar (direct
     * flow).
     */
    private boolean aiFlow;
    /**
     * Display the overlay windows were added to; refreshDisplayBounds compares it with the current
     * default display to decide whether to move them.
     */
    private int overlayDisplayId = Display.INVALID_DISPLAY;
    /**
     * Coalesces ACTION_MOVE events so that at most one Choreographer callback is pending and the
     * window layout is pushed at most once per frame.
     */
    private boolean dragFrameScheduled;
    private boolean longPressTriggered;
    /**
     * Marks a touch whose release should do nothing; the release still ends an AI recording even
     * when this is set.
     */
    private boolean ignoreGesture;
    /**
     * True when the accessibility service is disabled in settings or has no live instance; touches
     * then lead to the accessibility settings instead of recording.
     */
    private boolean accessibilityWarning;
    /**
     * Remembers that the current touch began in warning mode, so its release opens settings even
     * if the warning clears meanwhile.
     */
    private boolean warningGesture;
    /**
     * Short failure text shown while in FAILED; cleared when the posted reset returns to IDLE.
     */
    private String failureMessage = "";
    private final Runnable triggerLongPress = this::beginAiRecording;
    private final Runnable startCandidateRecording = this::startAiCandidateRecording;
    private final Runnable finishLongRecording = () -> { if (state == State.AI_RECORDING) finishAiRecording(); };
    /**
     * Two daemon threads run the target captures, the AI screen captures and the blocking
     * screenshot waits, so none of them stall the main thread; onDestroy stops them with
     * shutdownNow.
     */
    private final ExecutorService aiCaptureExecutor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "JustSay-AiCapture");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Polls the audio level every 32 ms while a recording state is active and stops rescheduling
     * itself once it is not; updateStatusContent removes it and posts it again on each status
     * change.
     */
    private final Runnable updateWaveform = new Runnable() {
        @Override public void run() {
            if (waveformView == null || (state != State.DIRECT_RECORDING && state != State.AI_RECORDING)) return;
            waveformView.setLevel(voice.audioLevel());
            main.postDelayed(this, 32);
        }
    };
    /**
     * Rechecks accessibility and display bounds every 800 ms for the service's lifetime; onCreate
     * starts it and onDestroy's removeCallbacksAndMessages ends it.
     */
    private final Runnable refreshAccessibility = new Runnable() {
        @Override public void run() {
            updateAccessibilityAppearance();
            refreshDisplayBounds(false);
            main.postDelayed(this, 800);
        }
    };
    /**
     * Any display being added, removed or changed triggers the same debounced bounds refresh.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) { scheduleDisplayRefresh(); }
        @Override public void onDisplayRemoved(int id) { scheduleDisplayRefresh(); }
        @Override public void onDisplayChanged(int id) { scheduleDisplayRefresh(); }
    };
    /**
     * Screen-on and user-present broadcasts trigger the same refresh, since the usable bounds may
     * differ after unlocking.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { scheduleDisplayRefresh(); }
    };
    /**
     * Clears the pending flag first so the next ACTION_MOVE can schedule another frame, then
     * applies the latest drag position unless the drag has already ended.
     */
    private final Choreographer.FrameCallback dragFrameCallback = frameTimeNanos -> {
        dragFrameScheduled = false;
        if (bubble == null || !dragging) return;
        safeUpdate();
    };

    @Override public void onCreate() {
        super.onCreate();
        voice = VoiceEngine.get(this);
        api = new ApiClient(this);
        displays = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Must run before anything uses windows or overlayContext, since it sets both.
        attachDisplayContext();
        displays.registerDisplayListener(displayListener, main);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // On Android 13 and later the receiver is registered with the not-exported flag; older
        // releases use the call without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, screenFilter);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        createNotificationChannel();
        // The service becomes a foreground service at once with the non-microphone type; the
        // outcome decides whether onStartCommand keeps the service running.
        foregroundReady = updateForegroundType(false, "悬浮球已开启");
        main.post(refreshAccessibility);
    }

    /**
     * Checks run in order: allowed version, foreground state, overlay permission; any failure
     * stops the service without asking to be restarted.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!JustSayApplication.versionAllowed()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!foregroundReady) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授予悬浮窗权限", Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Later start commands do not create a second bubble; they only apply a changed size
        // setting.
        if (bubble == null) showBubble();
        else applyConfiguredSize();
        updateAccessibilityAppearance();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (displays != null) displays.unregisterDisplayListener(displayListener);
        try { unregisterReceiver(screenReceiver); } catch (IllegalArgumentException ignored) { }
        // Both tokens are bumped so executor tasks that finish after destruction see a stale token
        // and close their targets instead of storing them.
        aiCaptureToken++;
        directFlowToken++;
        // The pending capture may still be running; its handle is closed whenever it arrives.
        if (directCapture != null) directCapture.thenAccept(FloatingOverlayService::closeTarget);
        aiCaptureExecutor.shutdownNow();
        voice.cancelAll();
        TextInjector.cancelPending();
        closeTarget(directTarget);
        directTarget = null;
        closeTarget(aiTarget);
        aiTarget = null;
        aiScreenshot = CompletableFuture.completedFuture(null);
        if (bubble != null) {
            // removeView may throw if the view never got attached, for example after addView
            // failed in showBubble.
            try { windows.removeView(bubble); } catch (RuntimeException ignored) { }
            bubble = null;
            bubbleIcon = null;
        }
        if (statusView != null) {
            try { windows.removeView(statusView); } catch (RuntimeException ignored) { }
            statusView = null;
            cancelView = null;
            statusLabel = null;
            waveformView = null;
            progressView = null;
        }
        super.onDestroy();
        Choreographer.getInstance().removeFrameCallback(dragFrameCallback);
    }

    /**
     * Builds the status pill (cancel button, waveform, and a column with the label above the
     * progress bar) and the bubble with its icon, then adds both as non-focusable overlay windows.
     */
    private void showBubble() {
        bubbleSizeDp = PermissionManager.overlaySizeDp(this);
        statusView = new LinearLayout(overlayContext);
        statusView.setOrientation(LinearLayout.HORIZONTAL);
        statusView.setGravity(Gravity.CENTER_VERTICAL);
        applyStatusPadding();
        statusView.setBackground(statusBackground());
        statusView.setClipToOutline(true);
        statusView.setVisibility(View.GONE);
        cancelView = new CancelButtonView(this);
        cancelView.setOnClickListener(view -> cancelCurrent());
        statusView.addView(cancelView, squareParams(cancelSizeDp()));
        waveformView = new WaveformView(this);
        statusView.addView(waveformView, waveformParams());
        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.setGravity(Gravity.CENTER_VERTICAL);
        statusLabel = new TextView(this);
        statusLabel.setTextColor(Color.rgb(45, 55, 72));
        statusLabel.setTextSize(statusTextSizeSp());
        statusLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setSingleLine(true);
        statusLabel.setEllipsize(TextUtils.TruncateAt.END);
        lines.addView(statusLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(statusLabelHeightDp())));
        progressView = new ProcessingProgressView(this);
        lines.addView(progressView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(progressHeightDp())));
        statusView.addView(lines, progressColumnParams());

        bubble = new FrameLayout(overlayContext);
        bubble.setContentDescription("直接说悬浮球");
        bubble.setOnTouchListener(this::onBubbleTouch);
        bubbleIcon = new CircularIconView(this);
        bubbleIcon.setAlpha(IDLE_ALPHA);
        // The icon fills the bubble window, whose size is the same bubbleSizeDp value.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(bubbleSizeDp), dp(bubbleSizeDp), Gravity.CENTER);
        bubble.addView(bubbleIcon, iconParams);

        // Not focusable, so the input method and focus stay with the app being typed into; not
        // touch-modal, so touches outside the bubble reach that app; no layout limits, so the
        // position is not clipped by the window manager.
        params = new WindowManager.LayoutParams(
                dp(bubbleSizeDp), dp(bubbleSizeDp),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        SharedPreferences prefs = getSharedPreferences("justsay", MODE_PRIVATE);
        // Default spot used when nothing is saved: with a 1080 px wide screen at density 3, x =
        // 1080 - 210 = 870; with a 2400 px tall screen and a 48 dp bubble, y = 800 + round(144 *
        // 1.5) = 1016.
        int defaultX = getResources().getDisplayMetrics().widthPixels - dp(70);
        int defaultY = getResources().getDisplayMetrics().heightPixels / 3
                + Math.round(dp(bubbleSizeDp) * 1.5f);
        params.x = prefs.getInt("overlay_x", defaultX);
        params.y = prefs.getInt("overlay_y", defaultY);
        statusParams = new WindowManager.LayoutParams(
                dp(STATUS_WIDTH_DP), dp(bubbleSizeDp),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        statusParams.gravity = Gravity.TOP | Gravity.START;
        // A saved position may come from other screen bounds, so it is clamped into the current
        // bounds without snapping to an edge.
        lastBounds.set(displayBounds());
        clampPosition(lastBounds, false);
        // Inset changes such as bars appearing or hiding trigger a bounds refresh.
        bubble.setOnApplyWindowInsetsListener((target, insets) -> {
            scheduleDisplayRefresh();
            return insets;
        });
        // Positions the status window before it is added so it first appears beside the bubble.
        positionStatus();
        // If either window cannot be added, the service stops rather than run without a visible
        // bubble.
        try {
            windows.addView(statusView, statusParams);
            windows.addView(bubble, params);
        } catch (RuntimeException exc) {
            Toast.makeText(this, "悬浮球显示失败，请重新授权", Toast.LENGTH_LONG).show();
            stopSelf();
        }
        updateAccessibilityAppearance();
    }

    /**
     * Turns the touch stream into drag, tap and long-press actions; every event is consumed, and
     * what happens on release depends on the state and flags recorded at ACTION_DOWN.
     */
    private boolean onBubbleTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                longPressTriggered = false;
                ignoreGesture = false;
                warningGesture = false;
                // Refreshes the warning flag first so a service enabled or disabled just now
                // already affects this touch.
                updateAccessibilityAppearance();
                if (accessibilityWarning) {
                    warningGesture = true;
                } else if (isProcessing()) {
                    ignoreGesture = true;
                } else if (state == State.DIRECT_RECORDING || state == State.AI_RECORDING) {
                    // Already recording; the release of this touch handles it.
                } else if (state == State.IDLE) {
                    // When logged in, recording starts 64 ms after touch-down so the microphone is
                    // already running if the press becomes a long press; a tap or a drag cancels
                    // it.
                    if (api.hasLoginSession()) {
                        main.postDelayed(startCandidateRecording, 64L);
                    }
                    main.postDelayed(triggerLongPress, LONG_PRESS_MS);
                } else {
                    // COMPLETE, COPIED and FAILED ignore new touches until the posted reset
                    // returns to IDLE.
                    ignoreGesture = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // While processing or writing, the bubble cannot be dragged.
                if (isProcessing()) return true;
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // A drag starts only once the finger moves past the touch slop: with a slop of 24
                // px, dx = 15 and dy = 20 give hypot 25, so the drag begins.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    main.removeCallbacks(triggerLongPress);
                    main.removeCallbacks(startCandidateRecording);
                    // In IDLE a drag discards the early recording and any held target so nothing
                    // stays open after moving the bubble.
                    if (state == State.IDLE) {
                        cancelAiCandidateRecording();
                        closeTarget(directTarget);
                        directTarget = null;
                        if (statusView != null) statusView.setVisibility(View.GONE);
                    }
                }
                if (dragging) {
                    // The offset is measured from the raw down point and added to the position
                    // saved at ACTION_DOWN, so the window follows the finger even though the
                    // window itself moves.
                    params.x = downX + Math.round(dx);
                    params.y = downY + Math.round(dy);
                    scheduleDragUpdate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                main.removeCallbacks(triggerLongPress);
                main.removeCallbacks(startCandidateRecording);
                if (warningGesture) {
                    if (dragging) {
                        snapAndSave();
                    } else {
                        vibrateTouch();
                        openAccessibilitySettings();
                    }
                } else if (!ignoreGesture || state == State.AI_RECORDING) {
                    if (dragging) snapAndSave();
                    // A long press that already fired, or an AI recording still running, ends in
                    // AI processing; a login-required long press never reaches here because
                    // beginAiRecording set ignoreGesture.
                    if (longPressTriggered || state == State.AI_RECORDING) finishAiRecording();
                    else if (!dragging) {
                        if (state == State.DIRECT_RECORDING) {
                            vibrateTouch();
                            finishDirectRecording();
                        } else if (state == State.IDLE) {
                            vibrateTouch();
                            // The early OWNER_AI recording is stopped before the direct recording
                            // is started.
                            cancelAiCandidateRecording();
                            beginDirectRecording();
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                main.removeCallbacks(triggerLongPress);
                main.removeCallbacks(startCandidateRecording);
                // Cancel follows the release rules except that it never starts or finishes direct
                // dictation; in IDLE it only discards the early recording and target.
                if (!warningGesture && (!ignoreGesture || state == State.AI_RECORDING)) {
                    if (dragging) snapAndSave();
                    if (state == State.AI_RECORDING) finishAiRecording();
                    else if (state == State.IDLE) {
                        cancelAiCandidateRecording();
                        closeTarget(directTarget);
                        directTarget = null;
                        if (statusView != null) statusView.setVisibility(View.GONE);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Replaces directTarget with a new target-only capture, closing the old handle first; the
     * field becomes null when no accessibility service instance is active.
     */
    private void captureDirectTarget() {
        closeTarget(directTarget);
        JustSayAccessibilityService service = JustSayAccessibilityService.active();
        directTarget = service == null ? null : service.captureTargetOnly();
    }

    /**
     * Swaps in a fresh target only if it belongs to the same package as the current one; a fresh
     * handle from another package is closed, and a null capture leaves the current one in place.
     */
    private void refreshDirectTarget() {
        JustSayAccessibilityService service = JustSayAccessibilityService.active();
        if (service == null) return;
        JustSayAccessibilityService.TargetHandle fresh = service.captureTargetOnly();
        if (fresh == null) return;
        if (directTarget != null && !directTarget.packageName.equals(fresh.packageName)) {
            fresh.close();
            return;
        }
        closeTarget(directTarget);
        directTarget = fresh;
    }

    /**
     * Guards run in order: allowed version, login, accessibility, microphone permission; only
     * after all pass does the service take the microphone foreground type and start recording.
     */
    private void beginDirectRecording() {
        if (!JustSayApplication.versionAllowed()) {
            stopSelf();
            return;
        }
        if (!api.hasLoginSession()) {
            promptLoginRequired();
            return;
        }
        if (accessibilityWarning) {
            openAccessibilitySettings();
            return;
        }
        // Without the permission a toast has been shown, and the bubble returns to IDLE with no
        // handle left open.
        if (!ensureMicrophone()) {
            closeTarget(directTarget);
            directTarget = null;
            setState(State.IDLE, "", BLUE, "悬浮球已开启");
            return;
        }
        aiFlow = false;
        try {
            // Recording needs the microphone foreground type; if the system refuses the promotion,
            // the flow fails before VoiceEngine is touched.
            if (!updateForegroundType(true, "正在直接说")) {
                closeTarget(directTarget);
                directTarget = null;
                fail("系统暂时不允许使用麦克风，请重新打开应用后重试。");
                return;
            }
            // Each direct run takes a new token; start errors and captions from an older run, or
            // arriving after recording ended, are dropped.
            final long token = ++directFlowToken;
            directCaption = "";
            voice.setDirectStartError(message -> {
                if (token != directFlowToken || state != State.DIRECT_RECORDING) return;
                fail(message);
            });
            voice.setDirectCaption(caption -> {
                if (token != directFlowToken || state != State.DIRECT_RECORDING) return;
                directCaption = caption;
                updateStatusContent(caption.isEmpty() ? "正在听…" : caption);
            });
            // A false result means VoiceEngine did not start this recording, so the flow fails at
            // once.
            if (!voice.start(OWNER_DIRECT)) {
                closeTarget(directTarget);
                directTarget = null;
                fail("另一个录音任务正在进行，请稍后再试。");
                return;
            }
            // setState runs after a successful start so updateStatusContent starts the waveform
            // only for a live recording.
            setState(State.DIRECT_RECORDING, "停",
                    Color.rgb(220, 38, 38), "正在直接说，再点结束");
            JustSayAccessibilityService service = JustSayAccessibilityService.active();
            // The target is captured in the background while recording runs.
            directCapture = CompletableFuture.supplyAsync(
                    () -> service == null ? null : service.captureDirectTarget(), aiCaptureExecutor);
            directCapture.thenAccept(captured -> main.post(() -> {
                if (token != directFlowToken) closeTarget(captured);
            }));
        } catch (Exception exc) {
            // On an unexpected exception the microphone type is dropped before failing, so the
            // service does not keep it idle.
            updateForegroundType(false, "悬浮球已开启");
            closeTarget(directTarget);
            directTarget = null;
            fail("无法开始录音：" + safeMessage(exc));
        }
    }

    /**
     * Early, silent start of the AI recording: a missing permission or a refused promotion just
     * skips it, and a repeat call while one is running does nothing.
     */
    private void startAiCandidateRecording() {
        if (!JustSayApplication.versionAllowed()) {
            stopSelf();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "ai_candidate_recording_skipped=true reason=microphone_permission_missing");
            return;
        }
        if (aiCandidateRecording) return;
        try {
            if (!updateForegroundType(true, "准备录音")) return;
            aiCandidateRecording = voice.start(OWNER_AI);
            Log.i(TAG, "ai_candidate_recording_started=" + aiCandidateRecording);
            // A failed start also drops the microphone foreground type requested just before.
            if (!aiCandidateRecording) updateForegroundType(false, "悬浮球已开启");
        } catch (Exception exc) {
            aiCandidateRecording = false;
            updateForegroundType(false, "悬浮球已开启");
            Log.w(TAG, "ai_candidate_recording_start_failed=" + exc.getClass().getSimpleName());
        }
    }

    /**
     * Does nothing unless an early recording is running; otherwise cancels the OWNER_AI recording
     * and drops the microphone type.
     */
    private void cancelAiCandidateRecording() {
        if (!aiCandidateRecording) return;
        aiCandidateRecording = false;
        voice.cancel(OWNER_AI);
        updateForegroundType(false, "悬浮球已开启");
        Log.i(TAG, "ai_candidate_recording_cancelled=true");
    }

    /**
     * Hands the target over to the transcript callbacks: with no background capture, the current
     * directTarget is wrapped in a completed future; both fields are cleared so only the callbacks
     * own the handle.
     */
    private void finishDirectRecording() {
        final long token = directFlowToken;
        CompletableFuture<JustSayAccessibilityService.TargetHandle> capture = directCapture == null
                ? CompletableFuture.completedFuture(directTarget)
                : directCapture;
        directCapture = null;
        directTarget = null;
        setState(State.DIRECT_PROCESSING, "…", Color.rgb(245, 158, 11), "悬浮球运行中");
        voice.finishDirect(OWNER_DIRECT, new VoiceEngine.Callback() {
            @Override public void success(String transcript) {
                // Waits for the target capture, then returns to the main thread; if the run was
                // cancelled or failed meanwhile, the handle is closed instead of written to.
                capture.whenComplete((target, error) -> main.post(() -> {
                    if (token != directFlowToken || state != State.DIRECT_PROCESSING) {
                        closeTarget(target);
                        return;
                    }
                    // The microphone type is dropped before writing since recording has ended.
                    updateForegroundType(false, "悬浮球运行中");
                    setState(State.WRITING, "写", Color.rgb(14,116,144), "悬浮球运行中");
                    // Injects into the target or falls back to the clipboard; the boolean result
                    // is passed to finishWrite only after VoiceEngine accepts completeDirectOutput
                    // for this run.
                    TextInjector.injectOrCopy(FloatingOverlayService.this, target, transcript, injected -> {
                        if (token != directFlowToken) return;
                        voice.completeDirectOutput(OWNER_DIRECT,
                                () -> {
                                    if (token != directFlowToken) return;
                                    finishWrite(injected);
                                },
                                message -> {
                                    if (token == directFlowToken) fail(message);
                                });
                    });
                }));
            }
            @Override public void error(String message) {
                // On error the target is closed whenever its capture completes, even though the
                // flow has already moved on.
                capture.thenAccept(FloatingOverlayService::closeTarget);
                if (token == directFlowToken) fail(message);
            }
        });
    }

    /**
     * Runs from triggerLongPress; the state and drag checks matter because the callback can fire
     * after the touch has changed what the bubble is doing.
     */
    private void beginAiRecording() {
        if (state != State.IDLE || dragging) return;
        if (!api.hasLoginSession()) {
            // Without login, the flags make the coming release do nothing, and the early recording
            // is discarded before the login screen opens.
            longPressTriggered = true;
            ignoreGesture = true;
            cancelAiCandidateRecording();
            promptLoginRequired();
            return;
        }
        if (accessibilityWarning) {
            openAccessibilitySettings();
            return;
        }
        longPressTriggered = true;
        vibrateTouch();
        aiFlow = true;
        closeTarget(directTarget);
        directTarget = null;
        setState(State.AI_RECORDING, "AI", Color.rgb(124, 58, 237), "说出要求");
        // The screen capture runs on the executor; its result is stored only if this is still the
        // current AI run and recording is still active, otherwise its target is closed.
        final long token = ++aiCaptureToken;
        JustSayAccessibilityService service = JustSayAccessibilityService.active();
        aiCaptureExecutor.submit(() -> {
            JustSayAccessibilityService.AiCapture capture =
                    service == null ? null : service.captureForAi();
            main.post(() -> {
                if (token != aiCaptureToken || state != State.AI_RECORDING) {
                    if (capture != null && capture.target != null) capture.target.close();
                    return;
                }
                aiTarget = capture == null ? null : capture.target;
                aiContext = capture == null ? "" : capture.visibleContext;
                aiScreenshot = capture == null
                        ? CompletableFuture.completedFuture(null)
                        : capture.screenshotJpeg;
                Log.i(TAG, "ai_capture_initial context_chars=" + aiContext.length()
                        + " target_found=" + (aiTarget != null)
                        + " screenshot_pending=" + (aiScreenshot != null && !aiScreenshot.isDone()));
            });
        });
        try {
            // Reuses the early recording if it is already running; otherwise tries to start one
            // now. If recording cannot start, the flow continues with screen context only.
            boolean recording = aiCandidateRecording;
            if (!recording) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    if (!updateForegroundType(true, "说出要求")) {
                        recording = false;
                    } else {
                        try {
                            recording = voice.start(OWNER_AI);
                        } catch (Exception exc) {
                            Log.w(TAG, "ai_recording_start_failed=" +
                                    exc.getClass().getSimpleName());
                            recording = false;
                        }
                    }
                } else {
                    Log.i(TAG, "ai_recording_skipped=true reason=microphone_permission_missing");
                }
            }
            aiCandidateRecording = recording;
            if (!recording) {
                updateForegroundType(false, "说出要求");
                Log.i(TAG, "ai_screen_only=true");
            }
            // Ends the recording after MAX_AI_RECORDING_MS even if the finger stays down;
            // finishAiRecording removes this callback when the release comes first.
            main.postDelayed(finishLongRecording, MAX_AI_RECORDING_MS);
        } catch (Exception exc) {
            // The capture task was already submitted; clearing the fields here drops whatever it
            // stored before this exception.
            updateForegroundType(false, "悬浮球已开启");
            closeTarget(aiTarget);
            aiTarget = null;
            aiContext = "";
            fail("无法开始录音：" + safeMessage(exc));
        }
    }

    /**
     * Releases every held handle and the early recording, returns to IDLE and opens the main
     * screen with a login-request extra; if the activity cannot start, a toast is shown instead.
     */
    private void promptLoginRequired() {
        closeTarget(directTarget);
        directTarget = null;
        closeTarget(aiTarget);
        aiTarget = null;
        cancelAiCandidateRecording();
        setState(State.IDLE, "", BLUE, "悬浮球已开启");
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("top.fenmetor.justsay.REQUIRE_LOGIN", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (RuntimeException exc) {
            Toast.makeText(this, "请先打开直接说并登录", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves to AI_PROCESSING, then hands the captured context, screenshot future and target to an
     * executor task and clears the fields, so that task owns them from here on.
     */
    private void finishAiRecording() {
        if (state != State.AI_RECORDING) return;
        main.removeCallbacks(finishLongRecording);
        setState(State.AI_PROCESSING, "…", Color.rgb(124, 58, 237), "思考中");
        // The token is not bumped here; an initial capture posting after release still finds the
        // state is not AI_RECORDING and closes its own target.
        final long token = aiCaptureToken;
        JustSayAccessibilityService service = JustSayAccessibilityService.active();
        final String initialContext = aiContext;
        final CompletableFuture<byte[]> initialScreenshot = aiScreenshot;
        final JustSayAccessibilityService.TargetHandle initialTarget = aiTarget;
        aiContext = "";
        aiScreenshot = CompletableFuture.completedFuture(null);
        aiTarget = null;
        aiCaptureExecutor.submit(() -> {
            // Blocks the executor thread for up to 4.5 s; without a usable screenshot, one full
            // recapture is tried and awaited for up to another 4.5 s, so the wait can reach about
            // 9 s plus capture time.
            byte[] capturedScreenshot = awaitScreenshotForFlow(initialScreenshot, 4_500);
            JustSayAccessibilityService.AiCapture retried = null;
            if (capturedScreenshot == null && service != null) {
                Log.w(TAG, "ai_screenshot_retry=true reason=initial_capture_unavailable");
                try {
                    retried = service.captureForAi();
                } catch (RuntimeException exc) {
                    Log.w(TAG, "ai_screenshot_retry_failed=true reason=" +
                            exc.getClass().getSimpleName());
                }
                if (retried != null) {
                    capturedScreenshot = awaitScreenshotForFlow(retried.screenshotJpeg, 4_500);
                }
            }
            final JustSayAccessibilityService.AiCapture finalRetried = retried;
            final byte[] finalScreenshot = capturedScreenshot;
            main.post(() -> {
                String capturedContext = initialContext;
                // If the run was cancelled or replaced during the wait, both the initial and the
                // retried targets are closed.
                if (token != aiCaptureToken || state != State.AI_PROCESSING) {
                    if (finalRetried != null && finalRetried.target != null) {
                        finalRetried.target.close();
                    }
                    if (initialTarget != null) initialTarget.close();
                    return;
                }
                // The initial context is kept unless it is blank, in which case non-blank retry
                // context replaces it.
                aiContext = capturedContext == null ? "" : capturedContext;
                aiTarget = initialTarget;
                if (finalRetried != null) {
                    if (aiContext.trim().isEmpty() && finalRetried.visibleContext != null &&
                            !finalRetried.visibleContext.trim().isEmpty()) {
                        aiContext = finalRetried.visibleContext;
                    }
                    // The retry target is used only when there is no initial target; otherwise it
                    // is closed so a single handle stays open.
                    if (aiTarget == null && finalRetried.target != null) {
                        aiTarget = finalRetried.target;
                    } else if (finalRetried.target != null) {
                        finalRetried.target.close();
                    }
                }
                capturedContext = aiContext;
                aiContext = "";
                CompletableFuture<byte[]> currentScreenshot =
                        CompletableFuture.completedFuture(finalScreenshot);
                // The OWNER_AI recording is handed to finishAi below, so the early-recording flag
                // no longer applies.
                aiCandidateRecording = false;
                Log.i(TAG, "ai_release_context_chars="
                        + (capturedContext == null ? 0 : capturedContext.length())
                        + " target_found=" + (aiTarget != null)
                        + " screenshot_bytes=" + (finalScreenshot == null ? 0 : finalScreenshot.length)
                        + " screenshot_retried=" + (finalRetried != null));
                voice.finishAi(OWNER_AI, capturedContext, currentScreenshot, new VoiceEngine.Callback() {
                    // A fresh target capture may replace the saved one before writing, using the
                    // same-package rule of refreshTargetForWrite.
                    @Override public void success(String instruction) {
                        JustSayAccessibilityService.TargetHandle target = aiTarget;
                        aiTarget = null;
                        target = refreshTargetForWrite(target);
                        aiWritePending = true;
                        setState(State.WRITING, "写", Color.rgb(14, 116, 144), "写入中");
                        TextInjector.injectOrCopy(FloatingOverlayService.this, target,
                                instruction, FloatingOverlayService.this::finishWrite);
                    }

                    @Override public void error(String message) {
                        closeTarget(aiTarget);
                        aiTarget = null;
                        fail(message);
                    }
                });
                // Runs right after finishAi is called, dropping the microphone type for the
                // processing phase.
                updateForegroundType(false, "思考中");
            });
        });
    }

    /**
     * Waits at most timeoutMs for the future; null, an empty array, a timeout, an interrupt or an
     * exceptional result all give null, so callers only check for null.
     */
    private static byte[] awaitScreenshotForFlow(CompletableFuture<byte[]> future, long timeoutMs) {
        if (future == null) return null;
        try {
            byte[] value = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            return value == null || value.length == 0 ? null : value;
        } catch (Exception exc) {
            Log.w(TAG, "ai_screenshot_wait_failed=true reason=" + exc.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Returns true when RECORD_AUDIO is granted; otherwise shows a toast and returns false.
     */
    private boolean ensureMicrophone() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true;
        Toast.makeText(this, "请打开 JustSay 授予麦克风权限", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Reports the AI write result once; on success the bubble goes straight to IDLE, otherwise the
     * COPIED state is shown and an IDLE reset is posted 1800 ms later.
     */
    private void finishWrite(boolean success) {
        if (aiWritePending) {
            aiWritePending = false;
            voice.reportAiWriteResult(success);
        }
        if (success) {
            setState(State.IDLE, "", BLUE, "悬浮球已开启");
            return;
        }
        setState(success ? State.COMPLETE : State.COPIED, "",
                success ? Color.rgb(22,163,74) : BLUE,
                success ? "处理完成" : "已复制，需手动粘贴");
        main.postDelayed(() -> setState(State.IDLE, "", BLUE, "悬浮球已开启"), 1800);
    }

    /**
     * Invalidates the direct flow, closes its pending capture, stops all recording, drops the
     * microphone type and shows a shortened message in FAILED for 2400 ms.
     */
    private void fail(String message) {
        directFlowToken++;
        if (directCapture != null) {
            directCapture.thenAccept(FloatingOverlayService::closeTarget);
            directCapture = null;
        }
        voice.cancelAll();
        aiCandidateRecording = false;
        updateForegroundType(false, "悬浮球已开启");
        failureMessage = friendlyFailure(message);
        Log.w(TAG, "Overlay operation failed: " + message);
        // Messages containing the two quota keywords also open the main screen with the full
        // message as an extra.
        if (message != null && (message.contains("积分不足") || message.contains("语音时长不足"))) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("top.fenmetor.justsay.QUOTA_MESSAGE", message));
        }
        setState(State.FAILED, "!", Color.rgb(185, 28, 28), failureMessage);
        // The reset runs only if the bubble is still in FAILED, so a flow started within the 2400
        // ms is not disturbed.
        main.postDelayed(() -> {
            if (state == State.FAILED) {
                failureMessage = "";
                setState(State.IDLE, "", BLUE, "悬浮球已开启");
            }
        }, 2400);
    }

    // Prefers a freshly captured target, unless it belongs to a different app than the fallback.
    private JustSayAccessibilityService.TargetHandle refreshTargetForWrite(
            JustSayAccessibilityService.TargetHandle fallback) {
        // An empty or null package on the fallback counts as no preference, so the fresh target
        // wins; whenever the fresh target is used, the fallback handle is closed.
        JustSayAccessibilityService service = JustSayAccessibilityService.active();
        if (service == null) return fallback;
        JustSayAccessibilityService.TargetHandle fresh = service.captureTargetOnly();
        if (fresh == null) return fallback;
        if (fallback != null && fallback.packageName != null &&
                !fallback.packageName.isEmpty() &&
                !fallback.packageName.equals(fresh.packageName)) {
            fresh.close();
            return fallback;
        }
        closeTarget(fallback);
        Log.i(TAG, "write_target_refreshed=true package=" + fresh.packageName);
        return fresh;
    }

    /**
     * Stores the state, updates the bubble alpha, rebuilds the status content and visibility, and
     * reposts the notification with the label text.
     */
    private void setState(State next, String icon, int color, String label) {
        state = next;
        updateBubbleAppearance(next);
        if (statusView != null) {
            updateStatusContent(statusText(label));
            statusView.setVisibility(next == State.IDLE || next == State.COMPLETE
                    ? View.GONE : View.VISIBLE);
        }
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(label));
    }

    private boolean isProcessing() {
        return state == State.DIRECT_PROCESSING
                || state == State.AI_PROCESSING
                || state == State.WRITING;
    }

    /**
     * Warning mode and inactive states both use IDLE_ALPHA; only active states without a warning
     * are drawn fully opaque.
     */
    private void updateBubbleAppearance(State next) {
        if (bubbleIcon == null) return;
        bubbleIcon.setWarningMode(accessibilityWarning);
        boolean active = next != State.IDLE && next != State.COMPLETE;
        bubbleIcon.setAlpha(accessibilityWarning || !active ? IDLE_ALPHA : 1.0f);
    }

    /**
     * Sets what the status pill shows for the current state: waveform while recording, label for
     * recording, AI processing, AI writing, copied and failed, and progress bar while processing.
     */
    private void updateStatusContent(String text) {
        boolean wave = state == State.DIRECT_RECORDING || state == State.AI_RECORDING;
        boolean showText = wave
                || state == State.AI_PROCESSING || (state == State.WRITING && aiFlow)
                || state == State.COPIED || state == State.FAILED;
        if (waveformView != null) {
            waveformView.setVisibility(wave ? View.VISIBLE : View.GONE);
            main.removeCallbacks(updateWaveform);
            if (wave) {
                waveformView.start();
                main.post(updateWaveform);
            } else {
                waveformView.stop();
            }
        }
        if (statusLabel != null) {
            boolean directRecording = state == State.DIRECT_RECORDING;
            // During direct recording the label shows the live caption or a listening placeholder
            // and ignores the text argument.
            statusLabel.setText(directRecording
                    ? (directCaption.isEmpty() ? "正在听…" : directCaption) : text);
            statusLabel.setSingleLine(true);
            statusLabel.setMaxLines(1);
            // In direct recording the label takes the full content height and the waveform shrinks
            // to a 22 dp strip; other states restore the shared label and waveform sizes.
            statusLabel.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(directRecording ? contentHeightDp() : statusLabelHeightDp())));
            View lines = (View) statusLabel.getParent();
            lines.setLayoutParams(progressColumnParams());
            if (waveformView != null) {
                LinearLayout.LayoutParams params = directRecording
                        ? new LinearLayout.LayoutParams(dp(22), dp(contentHeightDp()))
                        : waveformParams();
                if (directRecording) params.setMargins(dp(5), 0, 0, 0);
                waveformView.setLayoutParams(params);
            }
            // Resets the window to its normal size and pushes the layout so size changes take
            // effect at once.
            if (statusParams != null) {
                statusParams.height = dp(bubbleSizeDp);
                statusParams.width = dp(STATUS_WIDTH_DP);
                safeUpdate();
            }
            // Live captions keep their newest words visible.
            statusLabel.setEllipsize(directRecording
                    ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
            statusLabel.setTextColor(statusColor(state));
            // The column stays visible while processing even with no label, so the progress bar
            // can show.
            lines.setVisibility(showText || isProcessing() ? View.VISIBLE : View.GONE);
            statusLabel.setVisibility(showText ? View.VISIBLE : View.GONE);
        }
        if (progressView != null) {
            boolean processing = isProcessing();
            progressView.setVisibility(processing ? View.VISIBLE : View.GONE);
            if (processing) progressView.start();
            else progressView.stop();
        }
        if (cancelView != null) {
            cancelView.setVisibility(canCancel() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancel is offered only while a recording, processing or writing step can still be stopped.
     */
    private boolean canCancel() {
        return state == State.DIRECT_RECORDING
                || state == State.DIRECT_PROCESSING
                || state == State.AI_RECORDING
                || state == State.AI_PROCESSING
                || state == State.WRITING;
    }

    /**
     * Invalidates both flows, removes pending long-press and timeout callbacks, stops recordings
     * and pending injection, closes every handle and clears captured data before returning to
     * IDLE.
     */
    private void cancelCurrent() {
        if (!canCancel()) return;
        directFlowToken++;
        if (directCapture != null) {
            directCapture.thenAccept(FloatingOverlayService::closeTarget);
            directCapture = null;
        }
        main.removeCallbacks(triggerLongPress);
        main.removeCallbacks(finishLongRecording);
        voice.cancelAll();
        aiCandidateRecording = false;
        aiCaptureToken++;
        longPressTriggered = false;
        updateForegroundType(false, "悬浮球已开启");
        TextInjector.cancelPending();
        closeTarget(directTarget);
        directTarget = null;
        closeTarget(aiTarget);
        aiTarget = null;
        aiContext = "";
        aiScreenshot = CompletableFuture.completedFuture(null);
        setState(State.IDLE, "", BLUE, "悬浮球已开启");
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        scheduleDisplayRefresh();
    }

    /**
     * Builds the overlay context from the default display, on Android 11 and later as a window
     * context for the overlay type; without a display it falls back to the service itself, and
     * windows always comes from this context.
     */
    private void attachDisplayContext() {
        Display display = displays.getDisplay(Display.DEFAULT_DISPLAY);
        overlayContext = display == null ? this : createDisplayContext(display);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && display != null) {
            overlayContext = overlayContext.createWindowContext(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        windows = (WindowManager) overlayContext.getSystemService(WINDOW_SERVICE);
        overlayDisplayId = display == null ? Display.INVALID_DISPLAY : display.getDisplayId();
    }

    /**
     * Returns the usable area in pixels: on a 1080x2400 display with 80 px of top bars and 48 px
     * at the bottom, this is Rect(0, 80, 1080, 2352).
     */
    private Rect displayBounds() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display hardwareDisplay = displays.getDisplay(Display.DEFAULT_DISPLAY);
        (hardwareDisplay == null ? windows.getDefaultDisplay() : hardwareDisplay).getRealMetrics(metrics);
        int top = 0;
        int left = 0;
        int right = metrics.widthPixels;
        int bottom = metrics.heightPixels;
        // Bounds exclude system bars and the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics current = windows.getCurrentWindowMetrics();
            Insets insets = current.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = insets.left;
            top = insets.top;
            right = metrics.widthPixels - insets.right;
            bottom = metrics.heightPixels - insets.bottom;
        } else {
            // Before Android 11 fixed 24 dp margins stand in for the bars: at density 2.75 that is
            // 66 px at top and bottom, with no side insets.
            top = dp(24);
            bottom = metrics.heightPixels - dp(24);
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Refreshes now and once more 650 ms later; removing the pending callback first means a burst
     * of events leaves a single delayed recheck.
     */
    private void scheduleDisplayRefresh() {
        main.removeCallbacks(refreshDisplay);
        refreshDisplayBounds(false);
        // Re-check once more after a short delay.
        main.postDelayed(refreshDisplay, 650);
    }

    private final Runnable refreshDisplay = () -> refreshDisplayBounds(false);

    /**
     * Moves both windows to the current default display if it changed, then, when the bounds
     * differ (or force is set), interrupts the current gesture and reflows the bubble from the old
     * bounds to the new ones.
     */
    private void refreshDisplayBounds(boolean force) {
        if (bubble == null || params == null) return;
        Display primary = displays.getDisplay(Display.DEFAULT_DISPLAY);
        boolean displayChanged = primary != null && primary.getDisplayId() != overlayDisplayId;
        if (displayChanged) {
            // Move the overlay windows to the current default display.
            try { windows.removeView(bubble); } catch (RuntimeException ignored) { }
            try { windows.removeView(statusView); } catch (RuntimeException ignored) { }
            attachDisplayContext();
        }
        Rect current = displayBounds();
        // Zero-sized bounds, such as a display that is off, are skipped so the bubble keeps its
        // last good position.
        if (current.width() <= 0 || current.height() <= 0) return;
        if (!force && !displayChanged && lastBounds.equals(current)) return;
        // A resize mid-touch cancels pending long-press and early-recording callbacks and marks
        // the rest of the touch as ignored.
        main.removeCallbacks(triggerLongPress);
        main.removeCallbacks(startCandidateRecording);
        if (state == State.IDLE) cancelAiCandidateRecording();
        dragging = false;
        ignoreGesture = true;
        // Reflow maps the position from lastBounds to current with an 8 dp margin, so bubbles near
        // an edge stay near the matching edge after rotation.
        OverlayPosition.Point proposed = OverlayPosition.reflow(params.x, params.y,
                params.width, params.height, lastBounds.left, lastBounds.top,
                lastBounds.right, lastBounds.bottom, current.left, current.top,
                current.right, current.bottom, dp(8));
        params.x = proposed.x;
        params.y = proposed.y;
        lastBounds.set(current);
        // After a display change the windows were removed above and must be added again through
        // the new WindowManager.
        if (displayChanged) {
            try {
                windows.addView(statusView, statusParams);
                windows.addView(bubble, params);
            } catch (RuntimeException exc) {
                Log.w(TAG, "overlay_display_reattach_failed", exc);
            }
        }
        safeUpdate();
        savePosition();
        Log.i(TAG, "overlay_bounds=" + current.width() + "x" + current.height());
    }

    /**
     * Keeps the bubble inside bounds with an 8 dp margin; with snapToEdge the clamp is also asked
     * to snap, as at the end of a drag.
     */
    private void clampPosition(Rect bounds, boolean snapToEdge) {
        OverlayPosition.Point clamped = OverlayPosition.clamp(params.x, params.y,
                params.width, params.height, bounds.left, bounds.top,
                bounds.right, bounds.bottom, dp(8), snapToEdge);
        params.x = clamped.x;
        params.y = clamped.y;
    }

    /**
     * Writes the position to the same preference keys that showBubble reads at startup.
     */
    private void savePosition() {
        getSharedPreferences("justsay", MODE_PRIVATE).edit()
                .putInt("overlay_x", params.x).putInt("overlay_y", params.y).apply();
    }

    /**
     * Ends a drag: takes fresh bounds, snaps to an edge, pushes the layout and saves the position.
     */
    private void snapAndSave() {
        Rect bounds = displayBounds();
        lastBounds.set(bounds);
        clampPosition(bounds, true);
        safeUpdate();
        savePosition();
    }

    /**
     * Repositions the status window before pushing both layouts; exceptions are swallowed because
     * a view may not be attached, for example during a display move.
     */
    private void safeUpdate() {
        try {
            positionStatus();
            if (bubble != null) windows.updateViewLayout(bubble, params);
            if (statusView != null) windows.updateViewLayout(statusView, statusParams);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Posts at most one frame callback per frame, however many move events arrive.
     */
    private void scheduleDragUpdate() {
        if (dragFrameScheduled) return;
        dragFrameScheduled = true;
        Choreographer.getInstance().postFrameCallback(dragFrameCallback);
    }

    /**
     * Applies a changed size setting to both windows and every sized child, then re-clamps the
     * bubble; it does nothing if the size is unchanged or the views were never built.
     */
    private void applyConfiguredSize() {
        int selected = PermissionManager.overlaySizeDp(this);
        if (selected == bubbleSizeDp || bubble == null || statusView == null) return;
        bubbleSizeDp = selected;
        params.width = dp(bubbleSizeDp); params.height = dp(bubbleSizeDp);
        statusParams.height = dp(bubbleSizeDp);
        FrameLayout.LayoutParams iconParams =
                (FrameLayout.LayoutParams) bubbleIcon.getLayoutParams();
        iconParams.width = dp(bubbleSizeDp); iconParams.height = dp(bubbleSizeDp);
        iconParams.gravity = Gravity.CENTER;
        bubbleIcon.setLayoutParams(iconParams);
        applyStatusPadding();
        cancelView.setLayoutParams(squareParams(cancelSizeDp()));
        waveformView.setLayoutParams(waveformParams());
        statusLabel.setTextSize(statusTextSizeSp());
        statusLabel.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(statusLabelHeightDp())));
        progressView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(progressHeightDp())));
        ((View) statusLabel.getParent()).setLayoutParams(progressColumnParams());
        statusView.setBackground(statusBackground());
        clampPosition(displayBounds(), false);
        safeUpdate();
    }

    /**
     * For a 48 dp bubble: start padding 7 dp (round of 6.72), vertical 3 dp (round of 3.36), end
     * 11 dp.
     */
    private void applyStatusPadding() {
        if (statusView == null) return;
        int start = dp(Math.max(4, Math.round(bubbleSizeDp * 0.14f)));
        int vertical = dp(Math.max(2, Math.round(bubbleSizeDp * 0.07f)));
        int end = start + dp(4);
        statusView.setPadding(start, vertical, end, vertical);
    }

    private LinearLayout.LayoutParams squareParams(int sizeDp) {
        return new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp));
    }

    /**
     * Zero width with weight 1 lets the waveform take the space left over; a 48 dp bubble gives
     * margins of 8 dp and 6 dp.
     */
    private LinearLayout.LayoutParams waveformParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(contentHeightDp()), 1);
        params.setMargins(dp(Math.max(5, bubbleSizeDp / 6)), 0,
                dp(Math.max(4, bubbleSizeDp / 8)), 0);
        return params;
    }

    /**
     * Same weighted sizing as the waveform; a 48 dp bubble gives a 9 dp start margin and 3 dp at
     * the end.
     */
    private LinearLayout.LayoutParams progressColumnParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(contentHeightDp()), 1);
        params.setMargins(dp(Math.max(6, bubbleSizeDp / 5)), 0, dp(3), 0);
        return params;
    }

    /**
     * For a 48 dp bubble, round(32.64) gives a 33 dp square, never below 22 dp.
     */
    private int cancelSizeDp() {
        return Math.max(22, Math.round(bubbleSizeDp * 0.68f));
    }

    /**
     * Bubble height minus the vertical padding: a 48 dp bubble gives 48 - 7 = 41 dp, never below
     * 26 dp.
     */
    private int contentHeightDp() {
        int vertical = Math.max(4, Math.round(bubbleSizeDp * 0.14f));
        return Math.max(26, bubbleSizeDp - vertical);
    }

    /**
     * For 41 dp of content the label gets max(17, 28) = 28 dp, and 41 - 28 leaves
     * max(6, 13) = 13 dp for progress.
     */
    private int statusLabelHeightDp() {
        return Math.max(17, Math.round(contentHeightDp() * 0.68f));
    }

    /**
     * The progress bar takes whatever the label leaves, with a 6 dp minimum.
     */
    private int progressHeightDp() {
        return Math.max(6, contentHeightDp() - statusLabelHeightDp());
    }

    /**
     * Scales with the bubble and is clamped to 10..14 sp: 48 dp gives 12.8 sp, and from about 52.5
     * dp up the size stays at 14 sp.
     */
    private float statusTextSizeSp() {
        return Math.max(10f, Math.min(14f, bubbleSizeDp * 0.267f));
    }

    /**
     * Places the status window to the left of the bubble, overlapping it by gap, unless that would
     * fall left of 4 dp; then it goes to the right. Example at density 3 with a 576 px window and
     * 21 px gap: a bubble at x = 870 gives 315, one at x = 30 gives 30 + 144 - 21 = 153.
     */
    private void positionStatus() {
        if (statusParams == null || params == null) return;
        int gap = dp(Math.max(5, Math.round(bubbleSizeDp * 0.14f)));
        int leftX = params.x - statusParams.width + gap;
        boolean canShowLeft = leftX >= dp(4);
        statusParams.x = canShowLeft ? leftX : params.x + params.width - gap;
        statusParams.x = Math.max(lastBounds.left,
                Math.min(statusParams.x, lastBounds.right - statusParams.width));
        // Centred vertically on the bubble and clamped inside lastBounds.
        statusParams.y = Math.max(lastBounds.top,
                Math.min(params.y + (params.height - statusParams.height) / 2,
                        lastBounds.bottom - statusParams.height));
        updateCancelPlacement(canShowLeft);
    }

    /**
     * The cancel button is the first child when the window is on the left and the last child
     * otherwise; nothing happens when the side is unchanged.
     */
    private void updateCancelPlacement(boolean atStart) {
        if (statusView == null || cancelView == null || cancelAtStart == atStart) return;
        statusView.removeView(cancelView);
        if (atStart) statusView.addView(cancelView, 0, squareParams(cancelSizeDp()));
        else statusView.addView(cancelView, squareParams(cancelSizeDp()));
        cancelAtStart = atStart;
    }

    private GradientDrawable statusBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // A radius of half the bubble height gives fully rounded ends, since the status window is
        // as tall as the bubble.
        background.setCornerRadius(dp(bubbleSizeDp) / 2f);
        background.setStroke(dp(1), Color.rgb(220, 226, 235));
        return background;
    }

    /**
     * Label text chosen by state alone; direct recording, direct processing and direct writing
     * show no label.
     */
    private String statusText(String fallback) {
        switch (state) {
            case DIRECT_RECORDING:
            case DIRECT_PROCESSING: return "";
            case AI_RECORDING: return "说出要求";
            case AI_PROCESSING: return "思考中";
            case WRITING: return aiFlow ? "写入中" : "";
            case COMPLETE: return "已完成";
            case COPIED: return "已复制";
            case FAILED: return failureMessage.isEmpty() ? "失败" : failureMessage;
            case IDLE:
            default: return "就绪";
        }
    }

    /**
     * Checks both the settings flag and a live service instance; when unchanged and the icon
     * exists, it returns early. A new warning also hides the status window.
     */
    private void updateAccessibilityAppearance() {
        boolean serviceActive = PermissionManager.accessibilityEnabled(this)
                && JustSayAccessibilityService.active() != null;
        boolean warning = !serviceActive;
        if (accessibilityWarning == warning && bubbleIcon != null) return;
        accessibilityWarning = warning;
        if (bubbleIcon != null) {
            bubbleIcon.setWarningMode(warning);
            bubbleIcon.setAlpha(warning || state == State.IDLE ? IDLE_ALPHA : 1.0f);
        }
        if (warning && statusView != null) statusView.setVisibility(View.GONE);
    }

    private void openAccessibilitySettings() {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private int statusColor(State s) {
        if (s == State.FAILED) return Color.rgb(185, 28, 28);
        if (s == State.COMPLETE) return Color.rgb(21, 128, 61);
        return Color.rgb(45, 55, 72);
    }

    /**
     * A 28 ms one-shot at default amplitude, skipped on devices without a vibrator.
     */
    private void vibrateTouch() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.vibrate(VibrationEffect.createOneShot(28, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * Low importance keeps the ongoing status notification quiet.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "JustSay 悬浮球",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持悬浮球可用，并在录音和处理时显示状态");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens the main screen; the immutable PendingIntent is updated in
     * place on each call.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("直接说")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    /**
     * Android 14 and later use the special-use type, adding microphone while recording; Android 10
     * to 13 use microphone or none; older releases pass no type.
     */
    private boolean updateForegroundType(boolean microphone, String text) {
        try {
            Notification notification = notification(text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int type = microphone
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                startForeground(NOTIFICATION_ID, notification, type);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = microphone ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
                startForeground(NOTIFICATION_ID, notification, type);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foregroundReady = true;
            return true;
        } catch (RuntimeException exc) {
            Log.e(TAG, "Unable to update foreground service type; recording=" + microphone, exc);
            // Only a failed non-microphone update marks the service unusable; a refused microphone
            // promotion just returns false to the caller.
            if (!microphone) foregroundReady = false;
            return false;
        }
    }

    /**
     * Rounds to whole pixels: at density 2.75, dp(8) is 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static String safeMessage(Exception exc) {
        return exc.getMessage() == null ? "请重试" : exc.getMessage();
    }

    /**
     * Maps messages to short fixed texts by keyword groups in order, so a message matching the
     * first and second groups gets the first text; others are cut to 18 characters plus an
     * ellipsis.
     */
    private static String friendlyFailure(String message) {
        String text = message == null ? "" : message.trim();
        if (text.isEmpty()) return "没有生成回复";
        if (text.contains("未读取到") || text.contains("没有读到")
                || text.contains("聊天内容") || text.contains("截图")) {
            return "没有读到当前聊天";
        }
        if (text.contains("没有生成") || text.contains("回复")) {
            return "没有生成回复";
        }
        if (text.contains("输入框") || text.contains("目标")) {
            return "没有找到输入框";
        }
        if (text.contains("AI 服务") || text.contains("服务端")
                || text.contains("请求失败") || text.contains("HTTP")) {
            return "AI服务连接失败";
        }
        return text.length() > 18 ? text.substring(0, 18) + "…" : text;
    }

    /**
     * Null-safe close used wherever a handle is released.
     */
    private static void closeTarget(JustSayAccessibilityService.TargetHandle target) {
        if (target != null) target.close();
    }

}
