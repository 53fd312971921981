package app.gauge;

/**
 * Default size of the map view's panel grid, in cells.
 */
public final class LayoutDefaults {
    public static final int GRID_WIDTH = 2;
    public static final int GRID_HEIGHT = 2;
}
