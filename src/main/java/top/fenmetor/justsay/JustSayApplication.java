/*
 * Watches every activity's lifecycle for the whole process to drive the session, update and
 * content-sync coordinators and the floating overlay. A counter of started activities tells when
 * the app enters or leaves the foreground. The shared VersionGateState decides whether business
 * features may run. exit denies that gate before stopping overlay, voice and text work and closing
 * the task.
 */
package top.fenmetor.justsay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public final class JustSayApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared gate: versionAllowed reads it, foregroundEnded is reported to it, and exit denies it.
     */
    static final VersionGateState VERSIONS = new VersionGateState();
    /**
     * Number of started activities not yet stopped; changed only in lifecycle callbacks, which run
     * on the main thread.
     */
    private int started;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        VoiceUsageWorker.warm(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SessionStateCoordinator.get(this).resume(activity);
        AppUpdateCoordinator.get(this).resume(activity);
        VoiceUsageWorker.warm(this);
        // The overlay restarts on any resume except the version-check screen, and only while the
        // gate allows it, the user wants it and the permission is granted.
        if (!(activity instanceof VersionCheckActivity) && versionAllowed()
                && PermissionManager.overlayDesired(this) && PermissionManager.canOverlay(this)) {
            PermissionManager.startOverlay(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SessionStateCoordinator.get(this).pause(activity);
        AppUpdateCoordinator.get(this).pause(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The change from 0 to 1 marks the app entering the foreground.
        if (++started == 1) {
            RoleContentSync.get(this).foreground(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot drive the count negative.
        started = Math.max(0, started - 1);
        // A rotation stops and restarts the activity, so isChangingConfigurations filters out a
        // false background signal.
        if (started == 0 && !activity.isChangingConfigurations()) {
            VERSIONS.foregroundEnded();
            RoleContentSync.get(this).foreground(false);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    static boolean versionAllowed() {
        return VERSIONS.allowed();
    }

    static void suspendBusiness(Context context) {
        PermissionManager.stopOverlay(context);
        VoiceEngine.cancelIfCreated();
        TextInjector.cancelPending();
    }

    static void exit(Activity activity) {
        // Denying first makes versionAllowed false, so a resume during teardown does not start the
        // overlay again.
        VERSIONS.deny();
        suspendBusiness(activity);
        // finishAffinity closes the activities below this one in the task; finishAndRemoveTask
        // also drops the task from recents.
        activity.finishAffinity();
        activity.finishAndRemoveTask();
    }
}
