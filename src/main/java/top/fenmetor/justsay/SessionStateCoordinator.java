/*
 * Keeps a login session reported as active while an activity is on screen, and shows a re-login
 * dialog once a session loss is pending. Activities call resume and pause: resume records the
 * visible activity weakly, shows any pending failure, starts a check and arms a repeating
 * one-minute tick on the main looper. Each check reports activity to the api on the worker
 * executor, then posts back to the main thread to clear the busy flag and show any pending
 * failure. onRevoked, reached through the static revoked, suspends business work and stops the
 * tick once the session is really gone.
 */
package top.fenmetor.justsay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class SessionStateCoordinator {
    /**
     * Doubles as the tick period and the minimum gap in milliseconds between two reports for the
     * same auth generation.
     */
    static final long INTERVAL = 60_000;
    /**
     * Created lazily by the synchronized get, so concurrent first calls still build only one
     * coordinator.
     */
    private static SessionStateCoordinator instance;
    final Context context;
    final ApiClient api;
    private final Executor worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * An empty reference means nothing is visible, and both check and schedule then do nothing.
     */
    private WeakReference<Activity> visible = new WeakReference<>(null);
    private AlertDialog dialog;
    private boolean busy;
    /**
     * With these starting values the first check always passes the throttle, because
     * elapsedRealtime is never negative, so now minus lastCheck is at least INTERVAL.
     */
    private long checkedGeneration = -1;
    private long lastCheck = -INTERVAL;
    /**
     * The tick reposts itself after checking, so it keeps firing about once a minute while an
     * activity is visible and a session exists.
     */
    private final Runnable tick = () -> {
        check();
        schedule();
    };

    static synchronized SessionStateCoordinator get(Context context) {
        if (instance == null) {
            instance = new SessionStateCoordinator(
                    context, new ApiClient(context), Executors.newSingleThreadExecutor());
        }
        return instance;
    }

    static void revoked(Context context) {
        get(context).onRevoked();
    }

    SessionStateCoordinator(Context context, ApiClient api, Executor worker) {
        // The application context is stored so the long-lived singleton does not hold on to the
        // first caller's activity.
        this.context = context.getApplicationContext();
        this.api = api;
        this.worker = worker;
    }

    void resume(Activity activity) {
        // The most recently resumed activity replaces any earlier one.
        visible = new WeakReference<>(activity);
        showPending();
        check();
        schedule();
    }

    void pause(Activity activity) {
        // A late pause from an older activity, arriving after a newer one resumed, leaves the
        // newer one's state alone.
        if (visible.get() == activity) {
            visible.clear();
            main.removeCallbacks(tick);
            if (dialog != null) {
                // The pending flag was already cleared when this dialog was shown, so it does not
                // reappear on the next resume unless the flag is set again.
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private void schedule() {
        // Removing first leaves at most one queued tick, however often schedule is called.
        main.removeCallbacks(tick);
        if (visible.get() != null && api.hasLoginSession()) {
            main.postDelayed(tick, INTERVAL);
        }
    }

    void check() {
        // busy blocks a second report while one is still running on the worker.
        if (visible.get() == null || !api.hasLoginSession() || busy) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long generation = api.authGeneration();
        // Example: with the same generation, a resume 30 s after the last check is skipped and the
        // tick at 60 s proceeds; a changed auth generation forces an immediate report.
        if (checkedGeneration == generation && now - lastCheck < INTERVAL) {
            return;
        }
        busy = true;
        // Recorded before the report runs, so a failed report still counts toward the throttle.
        checkedGeneration = generation;
        lastCheck = now;
        worker.execute(() -> {
            try {
                api.reportActivity();
            } catch (Exception ignored) {
                // A failed activity report is ignored; pending state is shown below.
            } finally {
                // Running in finally means busy is reset even when the report throws, and posting
                // keeps busy and the dialog on the main thread.
                main.post(() -> {
                    busy = false;
                    showPending();
                });
            }
        });
    }

    private void onRevoked() {
        SharedPreferences prefs = context.getSharedPreferences("justsay", Context.MODE_PRIVATE);
        // The session id read now is compared in the posted block, so a revocation that lands
        // after a new login with a different id changes nothing.
        String sessionId = prefs.getString("auth_session_id", "");
        main.post(() -> {
            SharedPreferences current = context.getSharedPreferences("justsay", Context.MODE_PRIVATE);
            if (!api.hasLoginSession()
                    && api.loginRequired()
                    && sessionId.equals(current.getString("auth_session_id", ""))) {
                JustSayApplication.suspendBusiness(context);
                main.removeCallbacks(tick);
                showPending();
            }
        });
    }

    boolean claimPending() {
        SharedPreferences prefs = context.getSharedPreferences("justsay", Context.MODE_PRIVATE);
        // Short-circuit order matters: the flag is cleared only when every other condition holds
        // and the flag was set, and the synchronous commit result decides the claim, so a
        // following call returns false until the flag is set again.
        return !api.hasLoginSession()
                && api.loginRequired()
                && prefs.getBoolean("auth_failure_pending", false)
                && prefs.edit().putBoolean("auth_failure_pending", false).commit();
    }

    private void showPending() {
        Activity activity = visible.get();
        // A dialog already showing, or a finishing or destroyed activity, leaves the pending flag
        // unclaimed for a later call.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || dialog != null || !claimPending()) {
            return;
        }
        // Captured at show time; the positive button compares it again, so tapping after a new
        // login has happened does nothing.
        String sessionId = context.getSharedPreferences("justsay", Context.MODE_PRIVATE)
                .getString("auth_session_id", "");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("需要重新登录")
                .setMessage(api.loginFailureMessage())
                .setNegativeButton("稍后", null)
                .setPositiveButton("重新登录", (dialog, which) -> {
                    SharedPreferences prefs = context.getSharedPreferences("justsay", Context.MODE_PRIVATE);
                    if (api.loginRequired()
                            && !api.hasLoginSession()
                            && sessionId.equals(prefs.getString("auth_session_id", ""))) {
                        activity.startActivity(new Intent(activity, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("top.fenmetor.justsay.REQUIRE_LOGIN", true));
                    }
                })
                .create();
        // Clearing the field on dismiss, including from the "later" button, lets a future claim
        // show a new dialog.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).sessionInvalidated();
        }
    }
}
