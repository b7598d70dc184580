package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * An indeterminate bar: a blue segment sweeps across a light track, centred vertically.
 */
final class ProcessingProgressView extends View {
    private static final long PERIOD_MS = 1200;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startedAt;
    private boolean running;

    ProcessingProgressView(Context context) {
        super(context);
        track.setColor(Color.rgb(219, 234, 254));
        track.setStrokeCap(Paint.Cap.ROUND);
        bar.setColor(Color.rgb(37, 99, 235));
        bar.setStrokeCap(Paint.Cap.ROUND);
    }

    void start() {
        // Called on every status update, so a repeated start() keeps the current phase.
        if (running) return;
        running = true;
        startedAt = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stopped view draws nothing and posts no further frame, which ends the animation loop.
        if (!running) return;
        float stroke = Math.min(getHeight(), 3f * getResources().getDisplayMetrics().density);
        float half = stroke / 2f;
        float center = getHeight() / 2f;
        float width = getWidth() - stroke;
        track.setStrokeWidth(stroke);
        bar.setStrokeWidth(stroke);
        canvas.drawLine(half, center, half + width, center, track);
        // The segment is a third of the track; its start runs from -1/3 to 1 over one period
        // and is cut to the track.
        float phase = (SystemClock.uptimeMillis() - startedAt) % PERIOD_MS / (float) PERIOD_MS;
        float from = Math.max(0f, phase * 4f / 3f - 1f / 3f);
        float to = Math.min(1f, phase * 4f / 3f);
        canvas.drawLine(half + width * from, center, half + width * to, center, bar);
        // Re-posting on every frame keeps the animation running until stop().
        postInvalidateOnAnimation();
    }
}
