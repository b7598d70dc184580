/*
 * Draws a light circle sized to the view's smaller side with two rounded diagonal strokes through
 * its center, and registers as a clickable, described control.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A round button with a cross; the overlay sets its click listener.
 */
final class CancelButtonView extends View {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);

    CancelButtonView(Context context) {
        super(context);
        background.setColor(Color.rgb(241, 245, 249));
        cross.setColor(Color.rgb(100, 116, 139));
        cross.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
        // With no text of its own, the view relies on this label for screen readers.
        setContentDescription("取消");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting half a pixel keeps the anti-aliased edge inside the bounds; a 48×40 view
        // gives radius 19.5.
        float radius = Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - 0.5f);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, radius, background);
        // The floor keeps the cross visible when the button is drawn very small.
        cross.setStrokeWidth(Math.max(2f, radius * 0.12f));
        // Each arm spans 0.36 of the radius, so radius 19.5 gives arms of about 7 px.
        float arm = radius * 0.36f;
        canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, cross);
        canvas.drawLine(centerX - arm, centerY + arm, centerX + arm, centerY - arm, cross);
    }
}
