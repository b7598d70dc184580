package top.fenmetor.justsay;

/**
 * Positions are the window's top-left corner; bounds have exclusive right and bottom edges.
 */
final class OverlayPosition {
    static final class Point {
        final int x;
        final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private OverlayPosition() {}

    /**
     * Keeps the bubble inside the bounds less the margin. With snapToEdge the bubble moves to the
     * side edge nearer its centre. Bounds too small for the bubble pin it to the top-left margin.
     */
    static Point clamp(int x, int y, int width, int height,
                       int left, int top, int right, int bottom, int margin, boolean snapToEdge) {
        int minX = left + margin;
        int maxX = Math.max(minX, right - width - margin);
        int minY = top + margin;
        int maxY = Math.max(minY, bottom - height - margin);
        int clampedX = Math.max(minX, Math.min(x, maxX));
        if (snapToEdge) clampedX = x + width / 2 < (left + right) / 2 ? minX : maxX;
        return new Point(clampedX, Math.max(minY, Math.min(y, maxY)));
    }

    /**
     * Carries a position over to new bounds: the bubble keeps its side and its distance from that
     * side, and its vertical position as a share of the vertical travel. The result is already
     * inside the new bounds.
     */
    static Point reflow(int x, int y, int width, int height,
                        int oldLeft, int oldTop, int oldRight, int oldBottom,
                        int newLeft, int newTop, int newRight, int newBottom, int margin) {
        boolean leftSide = x + width / 2 < (oldLeft + oldRight) / 2;
        int newX = leftSide ? newLeft + (x - oldLeft) : newRight - (oldRight - x);
        int oldTravel = oldBottom - height - margin - (oldTop + margin);
        int newTravel = newBottom - height - margin - (newTop + margin);
        // A travel of zero or less keeps the offset from the top instead of dividing by it.
        int newY = oldTravel <= 0 ? newTop + (y - oldTop)
                : newTop + margin + Math.round((y - oldTop - margin) * (float) newTravel / oldTravel);
        return clamp(newX, newY, width, height, newLeft, newTop, newRight, newBottom, margin, false);
    }
}
