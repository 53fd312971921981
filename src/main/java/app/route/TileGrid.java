/*
 * A rectangular cell grid laid over a window, with cells cellStep apart starting at originX and
 * originY. Ten per-cell byte arrays of columns * rows entries share the row-major index from
 * cellIndex. Obstacles, rays and identity maps are kept alongside the grid. The static helpers
 * compute an aligned origin and a cell count. The instance methods convert coordinates to cell
 * indices under three rounding rules, and cell indices back to coordinates.
 */
package app.route;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class TileGrid {
    public final BoundingBox window;
    public final double originX;
    public final double originY;
    public final double cellStep;
    public final double extent;
    public final int columns;
    public final int rows;
    public final int cellCount;
    /**
     * Each array is indexed by cellIndex(column, row) and starts all zero; a nonzero entry is what
     * isReachableAt, isMarkedIndex and isFlaggedIndex treat as set.
     */
    public final byte[] cost;
    public final byte[] marked;
    public final byte[] flagged;
    public final byte[] blocked;
    public final byte[] seen;
    public final byte[] visited;
    public final byte[] open;
    public final byte[] closedCells;
    public final byte[] parent;
    public final byte[] reachable;
    public final ArrayList obstacles = new ArrayList();
    public final ArrayList<Ray> rays = new ArrayList<>();
    public final ArrayList markBoundaries = new ArrayList();
    /**
     * IdentityHashMap compares keys by reference, so two equal but distinct objects count as
     * separate keys.
     */
    public final IdentityHashMap narrowHazards = new IdentityHashMap();
    public final IdentityHashMap clearedRays = new IdentityHashMap();

    public TileGrid(BoundingBox window, double originX, double originY, double cellStep,
            double extent, int columns, int rows) {
        this.window = window;
        this.originX = originX;
        this.originY = originY;
        this.cellStep = cellStep;
        this.extent = extent;
        this.columns = columns;
        this.rows = rows;
        this.cellCount = columns * rows;
        this.cost = new byte[cellCount];
        this.marked = new byte[cellCount];
        this.flagged = new byte[cellCount];
        this.blocked = new byte[cellCount];
        this.seen = new byte[cellCount];
        this.visited = new byte[cellCount];
        this.open = new byte[cellCount];
        this.closedCells = new byte[cellCount];
        this.parent = new byte[cellCount];
        this.reachable = new byte[cellCount];
    }

    /**
     * Moves the origin back from start by whole steps so that center lies exactly on a grid line.
     * Example: start 3, center 10, step 4 gives ceil(7 / 4) = 2 and origin 10 - 8 = 2. When center
     * or the result fails Rasterizer.isFinite, start is returned unchanged.
     */
    public static double alignOrigin(double start, double center, double cellStep) {
        if (!Rasterizer.isFinite(center)) {
            return start;
        }
        double origin = center - Math.ceil((center - start) / cellStep) * cellStep;
        return Rasterizer.isFinite(origin) ? origin : start;
    }

    public static int countSteps(double start, double end, double cellStep) {
        // Counts grid lines from start to end inclusive, with a minimum of 3. Example: start 2,
        // end 20, step 4 gives ceil(4.5) + 1 = 6; a reversed span such as 10 to 0 gives 3. A
        // non-finite result or one above Integer.MAX_VALUE returns -1.
        double steps = Math.ceil((end - start) / cellStep) + 1.0;
        if (!Rasterizer.isFinite(steps) || steps > Integer.MAX_VALUE) {
            return -1;
        }
        return Math.max(3, (int) steps);
    }

    /**
     * Row-major layout: with 6 columns, column 2 of row 3 is index 20.
     */
    public final int cellIndex(int column, int row) {
        return row * columns + column;
    }

    public final int indexOf(double x, double y) {
        return cellIndex(roundColumn(x), roundRow(y));
    }

    /**
     * The round, ceil and floor variants differ only in rounding, and each passes its index
     * through Rasterizer.clampIndex with the last valid index. Example with origin 2 and step 4: x
     * = 9 gives 1.75, so round and ceil give 2 and floor gives 1.
     */
    public final int roundColumn(double x) {
        return Rasterizer.clampIndex((int) Math.round((x - originX) / cellStep), columns - 1);
    }

    public final int roundRow(double y) {
        return Rasterizer.clampIndex((int) Math.round((y - originY) / cellStep), rows - 1);
    }

    public final int ceilColumn(double x) {
        return Rasterizer.clampIndex((int) Math.ceil((x - originX) / cellStep), columns - 1);
    }

    public final int ceilRow(double y) {
        return Rasterizer.clampIndex((int) Math.ceil((y - originY) / cellStep), rows - 1);
    }

    public final int floorColumn(double x) {
        return Rasterizer.clampIndex((int) Math.floor((x - originX) / cellStep), columns - 1);
    }

    public final int floorRow(double y) {
        return Rasterizer.clampIndex((int) Math.floor((y - originY) / cellStep), rows - 1);
    }

    /**
     * Inverse of the column mapping, with no clamping: column 3 with origin 2 and step 4 gives 14.
     */
    public final double columnCoordinate(int column) {
        return originX + column * cellStep;
    }

    public final double rowCoordinate(int row) {
        return originY + row * cellStep;
    }

    /**
     * Tests window containment first, so a point outside the window is unreachable whatever its
     * clamped cell holds.
     */
    public final boolean isReachableAt(double x, double y) {
        return window.contains(x, y) && reachable[indexOf(x, y)] != 0;
    }

    /**
     * An out-of-range index returns false instead of throwing.
     */
    public final boolean isMarkedIndex(int index) {
        return index >= 0 && index < cellCount && marked[index] != 0;
    }

    public final boolean isFlaggedIndex(int index) {
        return index >= 0 && index < cellCount && flagged[index] != 0;
    }
}
