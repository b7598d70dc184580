/*
 * Draws the floating ball as a circle. Normally it shows the bundled bitmap, center-cropped
 * through a shader whose matrix onSizeChanged fits to the view. In warning mode it shows a blue
 * disc with a red exclamation mark instead. setWarningMode switches between the two and updates
 * the accessibility description.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

final class CircularIconView extends View {
    private boolean warningMode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint warningBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.justsay_floating_icon);
    private final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

    CircularIconView(Context context) {
        super(context);
        paint.setShader(shader);
        warningPaint.setColor(Color.rgb(239, 68, 68));
        warningPaint.setStrokeCap(Paint.Cap.ROUND);
        warningBackgroundPaint.setColor(Color.rgb(37, 99, 235));
    }

    void setWarningMode(boolean warning) {
        // An unchanged mode skips the redraw.
        if (warningMode == warning) return;
        warningMode = warning;
        setContentDescription(warning ? "辅助功能未开启，点击设置" : "直接说悬浮球");
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-sized layouts have no fit to compute, so the shader keeps its previous matrix.
        if (w <= 0 || h <= 0 || bitmap == null) return;
        // The larger ratio makes the bitmap cover the whole view. For example, a 100x50 bitmap in
        // a 60x60 view scales by 1.2 to 120x60, and dx = -30 centers the crop.
        float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        float dx = (w - bitmap.getWidth() * scale) / 2f;
        float dy = (h - bitmap.getHeight() * scale) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        shader.setLocalMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the shorter side minus half a pixel keeps the antialiased edge inside the bounds;
        // it is clamped at zero for tiny views.
        float radius = Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - 0.5f);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        if (!warningMode) {
            canvas.drawCircle(centerX, centerY, radius, paint);
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, warningBackgroundPaint);
        // Stroke width and dot radius grow with the icon but have floors of 3 and 2.5 pixels so
        // the mark stays visible when small.
        warningPaint.setStrokeWidth(Math.max(3f, radius * 0.16f));
        float lineLength = radius * 0.46f;
        // With radius 50, the bar runs from 23 above the center to 6 below, and the dot sits 23
        // below with radius 4.5.
        canvas.drawLine(centerX, centerY - lineLength, centerX, centerY + radius * 0.12f, warningPaint);
        canvas.drawCircle(centerX, centerY + lineLength, Math.max(2.5f, radius * 0.09f), warningPaint);
    }
}
