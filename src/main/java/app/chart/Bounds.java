/*
 * Axis-aligned integer extents over Cell positions, built by fromCells and merged by union; no
 * instance changes after construction. The empty flag, not the coordinates, marks a bounds with no
 * points, so callers must check it before reading minX to maxY.
 */
package app.chart;

import java.util.List;

public final class Bounds {
    public final int minX;
    public final int minY;
    public final int maxX;
    public final int maxY;
    public final int pointCount;
    public final boolean empty;

    public Bounds(int minX, int minY, int maxX, int maxY, int pointCount, boolean empty) {
        this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY;
        this.pointCount = Math.max(0, pointCount); this.empty = empty;
    }

    public static Bounds emptyBounds() { return new Bounds(0, 0, 0, 0, 0, true); }

    /**
     * A null list, or a list holding only nulls, gives emptyBounds; null items are skipped and not
     * counted. Example: cells (3,5) and (1,9) give minX 1, minY 5, maxX 3, maxY 9 and pointCount
     * 2.
     */
    public static Bounds fromCells(List cells) {
        if (cells == null || cells.isEmpty()) return emptyBounds();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        int count = 0;
        for (Object item : cells) {
            Cell cell = (Cell) item;
            if (cell == null) continue;
            minX = Math.min(minX, cell.col); minY = Math.min(minY, cell.row);
            maxX = Math.max(maxX, cell.col); maxY = Math.max(maxY, cell.row);
            count++;
        }
        return count == 0 ? emptyBounds() :
            new Bounds(minX, minY, maxX, maxY, count, false);
    }

    /**
     * When one side is empty the other object itself is returned. pointCount is a plain sum, so a
     * cell present in both inputs counts twice.
     */
    public Bounds union(Bounds other) {
        if (other.empty) return this;
        if (this.empty) return other;
        return new Bounds(
            Math.min(this.minX, other.minX), Math.min(this.minY, other.minY),
            Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY),
            this.pointCount + other.pointCount, false);
    }
}
