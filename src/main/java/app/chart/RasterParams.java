package app.chart;

/**
 * Where a raster is placed, in chart units: its left x and top y, size, bottom edge (equal to y
 * when unset, so the height applies) and the detail level.
 */
public final class RasterParams {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int bottom;
    public final int level;

    public RasterParams(int x, int y, int width, int height, int bottom, int level) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.bottom = bottom;
        this.level = level;
    }
}
