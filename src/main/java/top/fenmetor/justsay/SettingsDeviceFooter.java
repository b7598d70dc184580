/*
 * A settings footer that reveals a diagnostic device id after seven quick taps on an invisible 48
 * dp strip, and runs a supplied action on a long press of the revealed text. A pause longer than
 * 1.5 s between taps restarts the count, and hide clears both the count and the text.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.Supplier;

final class SettingsDeviceFooter extends FrameLayout {
    private static final int DIAGNOSTIC_TAPS = 7;
    /**
     * The id is read only at the moment it is revealed.
     */
    private final Supplier<String> id;
    private final TextView device;
    private int taps;
    private long lastTap;

    SettingsDeviceFooter(Context context, Supplier<String> id) {
        super(context);
        this.id = id;
        setPadding(0, 0, 0, dp(16));
        View tapTarget = new View(context);
        tapTarget.setOnClickListener(v -> tap());
        addView(tapTarget, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        device = new TextView(context);
        device.setTextSize(12);
        device.setTextColor(0xff67748e);
        device.setGravity(Gravity.CENTER);
        device.setPadding(dp(8), 0, dp(8), dp(8));
        device.setMaxLines(2);
        device.setVisibility(GONE);
        // Added after the tap strip, so it is drawn over the same 48 dp area of the FrameLayout.
        addView(device, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
    }

    private void tap() {
        long now = SystemClock.elapsedRealtime();
        // Example: taps 1 s apart keep counting; after a 1.6 s pause the next tap restarts the
        // count at 1.
        if (taps > 0 && now - lastTap > 1500) {
            taps = 0;
        }
        lastTap = now;
        if (++taps < DIAGNOSTIC_TAPS) {
            return;
        }
        device.setText(getContext().getString(R.string.diagnostic_device_id, id.get()));
        device.setVisibility(VISIBLE);
        // The count restarts, so another seven taps are needed to refresh the text.
        taps = 0;
    }

    void hide() {
        taps = 0;
        lastTap = 0;
        device.setVisibility(GONE);
        device.setText("");
    }

    void setDiagnosticsAction(Runnable action) {
        device.setOnLongClickListener(v -> {
            // Returning false while hidden leaves the long press unhandled.
            if (device.getVisibility() != VISIBLE) {
                return false;
            }
            action.run();
            return true;
        });
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
