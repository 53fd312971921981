/*
 * Holds a point series with an origin. The constructor turns a null array into an empty one and a
 * negative count into zero.
 */
package app.gauge;

public final class Polyline {
    public final double x;
    public final double y;
    public final float[] values;
    public final int count;
    public static final Polyline EMPTY = new Polyline(0.0d, 0.0d, new float[0], 0);

    public Polyline(double x, double y, float[] values, int count) {
        this.x = x;
        this.y = y;
        this.values = values != null ? values : new float[0];
        this.count = Math.max(0, count);
    }
}
