/*
 * Keeps a polyline as an int array of alternating x and y values, with a bounding box computed
 * once at construction. pointCount, xAt and yAt read pairs from that array, and intersects tests
 * the points' extent against another box with a margin.
 */
package app.route;

/**
 * Polyline stored as flat x/y pairs, together with its bounding box.
 */
public final class Polyline {
    public final int[] points;
    public final BoundingBox bounds;

    /**
     * @param owned when true the given array is used as is instead of being copied
     */
    public Polyline(int[] points, boolean owned) {
        // Null becomes an empty array. Unless owned is true, the array is cloned so later edits by
        // the caller leave this polyline unchanged.
        this.points = points == null ? new int[0] : (owned ? points : points.clone());
        // Fewer than two points, that is fewer than 4 ints, get a default BoundingBox instead of
        // computed bounds.
        this.bounds = this.points.length >= 4
                ? boundsOf(this.points)
                : new BoundingBox();
    }

    private static BoundingBox boundsOf(int[] points) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // The i + 1 < length test skips an unpaired trailing value, so in an odd-length array the
        // last int is ignored.
        for (int i = 0; i + 1 < points.length; i += 2) {
            int x = points[i];
            int y = points[i + 1];
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        return new BoundingBox(minX, minY, maxX, maxY);
    }

    public boolean intersects(BoundingBox box, double margin) {
        if (box == null || box.isEmpty || pointCount() < 2) {
            return false;
        }
        // A negative margin counts as 0.
        double safeMargin = Math.max(0.0d, margin);
        double minX = xAt(0);
        double minY = yAt(0);
        double maxX = minX;
        double maxY = minY;
        for (int i = 1; i < pointCount(); i++) {
            minX = Math.min(minX, xAt(i));
            minY = Math.min(minY, yAt(i));
            maxX = Math.max(maxX, xAt(i));
            maxY = Math.max(maxY, yAt(i));
        }
        // Touching counts as intersecting: points spanning x 0..10 with margin 2 reach a box whose
        // minX is 12.
        return maxX + safeMargin >= box.minX
                && minX - safeMargin <= box.maxX
                && maxY + safeMargin >= box.minY
                && minY - safeMargin <= box.maxY;
    }

    public int pointCount() {
        // Integer division drops an unpaired value, so 5 ints give 2 points.
        return points.length / 2;
    }

    public int xAt(int index) {
        return points[index * 2];
    }

    public int yAt(int index) {
        return points[index * 2 + 1];
    }
}
