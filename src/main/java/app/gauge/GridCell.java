/*
 * Immutable square grid cell, given by its top-left x and y and its side size. It has value
 * equality and hashing, so cells can key hash sets and maps.
 */
package app.gauge;

public final class GridCell {
    public final int x;
    public final int y;
    public final int size;

    public GridCell(int x, int y, int size) {
        this.x = x;
        this.y = y;
        // Sizes below 16 are raised to 16, so new GridCell(0, 0, 8) equals new GridCell(0, 0, 16).
        this.size = Math.max(16, size);
    }

    // Cell of twice this size on the coarser grid, or null past the largest size.
    public final GridCell grow() {
        if (this.size >= 67108864) {
            return null;
        }
        // The size is below 67108864 here, so doubling it stays within int range.
        int nextSize = this.size << 1;
        return new GridCell(MapView.floorToMultiple(this.x, nextSize), MapView.floorToMultiple(this.y, nextSize), nextSize);
    }

    public final int right() {
        return this.x + this.size;
    }

    public final int bottom() {
        return this.y + this.size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GridCell)) {
            return false;
        }
        GridCell gridCell = (GridCell) obj;
        return this.x == gridCell.x && this.y == gridCell.y && this.size == gridCell.size;
    }

    @Override
    public final int hashCode() {
        return (((this.x * 31) + this.y) * 31) + this.size;
    }

    @Override
    public final String toString() {
        return this.x + "," + this.y + "," + this.size;
    }
}
