/*
 * Smooths a 0..1 audio level and turns it into geometry for a row of vertical bars. `step` eases
 * toward the target, rising faster than falling; `columns`, `stroke` and `x` lay bars out by width
 * and density; `halfHeight` scales each bar by the smoothed level, a center-weighted profile and a
 * sine wobble.
 */
package top.fenmetor.justsay;

final class WaveformMotion {
    private float level;

    void reset() { level = 0f; }

    float level() { return level; }

    void step(float target, float elapsedMs) {
        if (Float.isNaN(target) || Float.isInfinite(target)) target = 0f;
        target = Math.max(0f, Math.min(1f, target));
        // Compresses the target: 1 gives 1 - e^-1.6 ≈ 0.80, and 0.5 gives ≈ 0.55.
        float eased = (float) (1d - Math.exp(target * -1.6f));
        // Capping elapsed time at 64 ms stops a long gap between frames from snapping to the
        // target.
        elapsedMs = Math.max(0f, Math.min(64f, elapsedMs));
        float time = eased > level ? 95f : 185f;
        // Time constant is 95 ms rising and 185 ms falling; a 16 ms rising frame gives alpha = 1 -
        // e^(-16/95) ≈ 0.155.
        float alpha = 1f - (float) Math.exp(-elapsedMs / time);
        level += (eased - level) * alpha;
    }

    static int columns(float width, float density) {
        // One bar per 4 dp, clamped to 1..12; for example width 200 px at density 2 gives 25,
        // clamped to 12.
        return Math.max(1, Math.min(12, (int) (width / (density * 4f))));
    }

    static float stroke(float width, int columns, float density) {
        return Math.min(density * 1.7f, width / (columns + 1f) * 0.48f);
    }

    float halfHeight(float height, float density, int columns, int index, float seconds) {
        float minimum = Math.min(density * 1.5f, height * .12f);
        float maximum = height * .31f;
        // Maps bars to -1..1 across the row; with 5 columns, index 0 gives -1. `stable` then runs
        // from 0.62 at the edges to 1.0 in the middle.
        float center = columns == 1 ? 0f : (index - (columns - 1) / 2f)
                / Math.max(1f, (columns - 1) / 2f);
        float stable = .62f + .38f * (1f - center * center);
        float motion = .78f + .22f * (float) Math.sin(seconds * 3.1f
                + index * 0.92f);
        // At level 0 every bar keeps exactly `minimum`.
        return minimum + Math.max(0f, maximum - minimum) * level * stable * motion;
    }

    static float x(float width, int columns, int index) {
        return width * (index + 1f) / (columns + 1f);
    }
}
