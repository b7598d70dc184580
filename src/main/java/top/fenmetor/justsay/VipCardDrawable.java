/*
 * Paints a rounded membership card whose gradient, decorative rings, diagonal sheen and border
 * colours follow the cycle string: "lifetime", "year", or any other value, which takes the default
 * palette. The static colour helpers let callers style the crown backdrop and text on the card to
 * match. draw reuses one Paint, Path and RectF, so each phase sets its own style, shader and
 * colour before drawing. The alpha and colour filter given through the Drawable API are applied in
 * every phase.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class VipCardDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF area = new RectF();
    private final String cycle;
    private final boolean selected;
    private final float density;
    /**
     * Drawable alpha from 0 to 255, multiplied into each colour's own alpha by color().
     */
    private int alpha = 255;
    private ColorFilter colorFilter;

    private VipCardDrawable(Context context, String cycle, boolean selected) {
        this.cycle = cycle;
        this.selected = selected;
        density = context.getResources().getDisplayMetrics().density;
    }

    static Drawable card(Context context, String cycle, boolean selected) {
        return new VipCardDrawable(context, cycle, selected);
    }

    static Drawable crown(Context context, String cycle) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(12f * context.getResources().getDisplayMetrics().density);
        shape.setColor("lifetime".equals(cycle) ? 0xFF60728E : "year".equals(cycle) ? 0xFFFFF8E9 : 0xFFEEF2F7);
        return shape;
    }

    static int crownColor(String cycle) {
        return "lifetime".equals(cycle) ? 0xFFFFF0C5 : "year".equals(cycle) ? 0xFFB28A42 : 0xFF7187A3;
    }

    private boolean lifetime() { return "lifetime".equals(cycle); }
    private boolean yearly() { return "year".equals(cycle); }

    static int titleColor(String cycle) { return "lifetime".equals(cycle) ? 0xFF604621 : 0xFF18274B; }
    static int secondaryColor(String cycle) {
        return "lifetime".equals(cycle) ? 0xFF7A674E : "year".equals(cycle) ? 0xFF7D6C51 : 0xFF65758A;
    }
    static int accentColor(String cycle) {
        return "lifetime".equals(cycle) ? 0xFFA87D35 : "year".equals(cycle) ? 0xFF987537 : 0xFF607B9E;
    }

    /**
     * setAlpha must follow setColor, because setColor overwrites the alpha byte; e.g. 0x10 (16) at
     * drawable alpha 128 gives 16*128/255 = 8.
     */
    private void color(int argb) {
        paint.setColor(argb);
        paint.setAlpha((argb >>> 24) * alpha / 255);
    }

    @Override
    public void draw(Canvas canvas) {
        area.set(getBounds());
        // Zero-size or inverted bounds draw nothing.
        if (area.isEmpty()) return;
        float radius = 16f * density;
        int start = yearly() ? 0xFFFFFEFA : 0xFFFAFBFD;
        int end = yearly() ? 0xFFFCF6E9 : 0xFFF0F3F7;
        paint.setColorFilter(colorFilter);
        paint.setStyle(Paint.Style.FILL);
        // The gradient colours are opaque, so the drawable alpha alone sets the fill's
        // transparency.
        paint.setAlpha(alpha);
        paint.setShader(lifetime()
                ? new LinearGradient(area.left, area.top, area.right, area.bottom,
                new int[]{0xFFFFF7E5, 0xFFF8E8C7, 0xFFF1DCB2}, null, Shader.TileMode.CLAMP)
                : new LinearGradient(area.left, area.top, area.right, area.bottom, start, end,
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(area, radius, radius, paint);
        // Cleared so the later solid strokes and fills use the paint colour instead of the
        // gradient.
        paint.setShader(null);

        // The clip keeps the rings, whose centre lies past the right edge, and the sheen inside
        // the rounded corners; restoreToCount removes it before the border is drawn.
        int save = canvas.save();
        path.reset();
        path.addRoundRect(area, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        // E.g. a card 300 px wide: the centre is 12 px beyond the right edge, 8% of the height
        // down, with radius 129 px and a 13.5 px stroke.
        float cx = area.right + area.width() * 0.04f;
        float cy = area.top + area.height() * 0.08f;
        float r = area.width() * 0.43f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(area.width() * 0.045f);
        color(lifetime() ? 0x10B58D49 : yearly() ? 0x08C59843 : 0x087C91AB);
        canvas.drawCircle(cx, cy, r, paint);
        // Two hairline rings at 0.88 and 1.25 times the radius frame the wide faint ring.
        paint.setStrokeWidth(0.5f * density);
        color(lifetime() ? 0x28B58D49 : yearly() ? 0x18C59843 : 0x187C91AB);
        canvas.drawCircle(cx, cy, r * .88f, paint);
        canvas.drawCircle(cx, cy, r * 1.25f, paint);
        paint.setStyle(Paint.Style.FILL);
        color(lifetime() || yearly() ? 0x25FFFFFF : 0x30FFFFFF);
        path.reset();
        // The sheen is a parallelogram slanting from 40–55% of the width at the top to 69–84% at
        // the bottom.
        path.moveTo(area.left + area.width() * .40f, area.top);
        path.lineTo(area.left + area.width() * .55f, area.top);
        path.lineTo(area.left + area.width() * .84f, area.bottom);
        path.lineTo(area.left + area.width() * .69f, area.bottom);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);

        float stroke = density * 0.75f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        color(selected ? accentColor(cycle) : lifetime() ? 0xFFE3CFA8 : yearly() ? 0xFFEAE0CC : 0xFFDDE3EB);
        // Insetting by half the stroke keeps the border inside the bounds; area is overwritten
        // from the bounds on the next draw.
        area.inset(stroke / 2f, stroke / 2f);
        canvas.drawRoundRect(area, radius, radius, paint);

        if (selected) {
            // The badge is placed from the bounds, not the inset area, 14 dp in from the
            // bottom-right corner; a white disc 1 dp wider rings the blue disc.
            float badgeX = getBounds().right - 14f * density;
            float badgeY = getBounds().bottom - 14f * density;
            float badgeRadius = 9f * density;
            paint.setStyle(Paint.Style.FILL);
            color(0xFFFFFFFF);
            canvas.drawCircle(badgeX, badgeY, badgeRadius + density, paint);
            color(0xFF2563EB);
            canvas.drawCircle(badgeX, badgeY, badgeRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            color(0xFFFFFFFF);
            path.reset();
            // Three-point check mark drawn as an open stroke with round caps.
            path.moveTo(badgeX - 3.5f * density, badgeY);
            path.lineTo(badgeX - 1f * density, badgeY + 2.5f * density);
            path.lineTo(badgeX + 4f * density, badgeY - 3f * density);
            canvas.drawPath(path, paint);
            // The Paint is shared across draws, so cap and join go back to BUTT and MITER before
            // the next frame's strokes.
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
        }
    }

    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter value) { colorFilter = value; invalidateSelf(); }
    /**
     * Reported as translucent in every state, since the alpha and the light gradients can show
     * through.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
