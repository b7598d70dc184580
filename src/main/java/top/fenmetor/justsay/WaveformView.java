/*
 * Custom view that draws animated bars from WaveformMotion. `setLevel` stores a clamped target in
 * a volatile field, so it can be set from another thread. While running, each `onDraw` steps the
 * motion by the time since the last frame, draws each bar centered vertically and requests the
 * next animation frame; `stop` ends that loop.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

final class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final WaveformMotion motion = new WaveformMotion();
    private volatile float targetLevel;
    private long startedAt;
    private long lastFrameAt;
    private boolean running;

    WaveformView(Context context) {
        super(context);
        paint.setColor(Color.rgb(37, 99, 235));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    void start() {
        // `start` is ignored while already running; otherwise it resets the clocks, target and
        // smoothed level.
        if (running) return;
        running = true;
        startedAt = lastFrameAt = SystemClock.uptimeMillis();
        targetLevel = 0f;
        motion.reset();
        postInvalidateOnAnimation();
    }

    void stop() {
        running = false;
        // Redraws once so the early return in `onDraw` leaves the view blank.
        invalidate();
    }

    void setLevel(float level) {
        targetLevel = Float.isNaN(level) || Float.isInfinite(level) ? 0f
                : Math.max(0f, Math.min(1f, level));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) return;
        float density = getResources().getDisplayMetrics().density;
        float center = getHeight() / 2f;
        int columns = WaveformMotion.columns(getWidth(), density);
        paint.setStrokeWidth(WaveformMotion.stroke(getWidth(), columns, density));
        long now = SystemClock.uptimeMillis();
        // Time since the previous frame, which is near zero on the first frame after `start`.
        float elapsedMs = Math.max(0f, now - lastFrameAt);
        lastFrameAt = now;
        motion.step(targetLevel, elapsedMs);
        float seconds = (now - startedAt) / 1000f;
        for (int i = 0; i < columns; i++) {
            float drawnHalf = motion.halfHeight(getHeight(), density, columns, i, seconds);
            float drawnX = WaveformMotion.x(getWidth(), columns, i);
            canvas.drawLine(drawnX, center - drawnHalf, drawnX, center + drawnHalf, paint);
        }
        // Re-posting keeps the frame loop alive; after `stop`, `onDraw` returns before reaching
        // this line, so the loop ends.
        postInvalidateOnAnimation();
    }
}
