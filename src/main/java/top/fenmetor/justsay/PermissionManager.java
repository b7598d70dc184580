package top.fenmetor.justsay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/**
 * Overlay wish, bubble size and the overlay and accessibility permission checks. The wish and the
 * size live in prefs "justsay", beside the bubble position.
 */
final class PermissionManager {
    private static final String TAG = "JustSayPermissions";
    private static final String PREFS = "justsay";
    private static final int DEFAULT_SIZE_DP = 48;
    private static final int MIN_SIZE_DP = 32;
    private static final int MAX_SIZE_DP = 72;

    private PermissionManager() {}

    /** The user's choice to show the bubble; stopping for a suspension leaves it as it is. */
    static boolean overlayDesired(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("overlay_enabled", false);
    }

    static void setOverlayDesired(Context context, boolean desired) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("overlay_enabled", desired).apply();
    }

    static boolean canOverlay(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Idempotent: a running service only applies a changed size, so this is also how a new size
     * takes effect. A start refused in the background is logged and dropped.
     */
    static void startOverlay(Context context) {
        try {
            context.startForegroundService(new Intent(context, FloatingOverlayService.class)
                    .setAction(FloatingOverlayService.ACTION_START));
        } catch (RuntimeException e) {
            Log.w(TAG, "Overlay start refused", e);
        }
    }

    static void stopOverlay(Context context) {
        context.stopService(new Intent(context, FloatingOverlayService.class));
    }

    /**
     * Reads the system's list of enabled services; whether the service is running is checked
     * separately through JustSayAccessibilityService.active().
     */
    static boolean accessibilityEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName own = new ComponentName(context, JustSayAccessibilityService.class);
        for (String entry : enabled.split(":")) {
            if (own.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    /** Bubble diameter in dp, 48 unless chosen otherwise, clamped to 32..72. */
    static int overlaySizeDp(Context context) {
        int size = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("overlay_size_dp", DEFAULT_SIZE_DP);
        return Math.max(MIN_SIZE_DP, Math.min(MAX_SIZE_DP, size));
    }

    static void setOverlaySizeDp(Context context, int sizeDp) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("overlay_size_dp", sizeDp).apply();
    }
}
