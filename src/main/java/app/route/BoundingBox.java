/*
 * Immutable axis-aligned rectangle used for quick overlap and point tests. A box whose bounds are
 * not finite, or whose width or height is zero, counts as empty, and every query returns false or
 * a placeholder for an empty box.
 */
package app.route;

import java.util.Locale;

public final class BoundingBox {

    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;
    /**
     * True for the no-argument box and for degenerate input. For example, (5, 0, 5, 10) has maxX
     * equal to minX, so it is empty even though it describes a line.
     */
    public final boolean isEmpty;

    public BoundingBox() {
        this.minX = 0.0;
        this.minY = 0.0;
        this.maxX = 0.0;
        this.maxY = 0.0;
        this.isEmpty = true;
    }

    /**
     * The corners may come in any order, because min and max are worked out separately for each
     * axis.
     */
    public BoundingBox(double firstX, double firstY, double secondX, double secondY) {
        minX = Math.min(firstX, secondX);
        minY = Math.min(firstY, secondY);
        maxX = Math.max(firstX, secondX);
        maxY = Math.max(firstY, secondY);
        isEmpty =
                !isFinite(minX)
                        || !isFinite(minY)
                        || !isFinite(maxX)
                        || !isFinite(maxY)
                        || maxX <= minX
                        || maxY <= minY;
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public final String format() {
        // Coordinates print rounded to whole units in a fixed locale. For example, 10.4, 20.6 ..
        // 30, 40 prints as 10,21..30,40.
        if (isEmpty) return "-";
        return String.format(
                Locale.US, "%.0f,%.0f..%.0f,%.0f", minX, minY, maxX, maxY);
    }

    /**
     * Edges are inclusive, so boxes that only touch along a side or at a corner still intersect. A
     * null or empty box on either side gives false.
     */
    public final boolean intersects(BoundingBox other) {
        return other != null
                && !isEmpty
                && !other.isEmpty
                && other.maxX >= minX
                && other.minX <= maxX
                && other.maxY >= minY
                && other.minY <= maxY;
    }

    public final boolean contains(double x, double y) {
        return !isEmpty && x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * A negative amount is clamped to zero, so the box never shrinks. An empty box is returned
     * unchanged.
     */
    public final BoundingBox expanded(double amount) {
        double value = Math.max(0.0, amount);
        return isEmpty
                ? this
                : new BoundingBox(minX - value, minY - value, maxX + value, maxY + value);
    }
}
