package app.basemap;

/**
 * Coordinate ring stored as parallel x/y arrays.
 */
public final class Ring {
    public final float[] xs;
    public final float[] ys;

    /**
     * ys must be at least as long as xs; points pair by index.
     */
    public Ring(float[] xs, float[] ys) {
        this.xs = xs;
        this.ys = ys;
    }
}
