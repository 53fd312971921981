package grid;

import app.gauge.GridCell;

/**
 * A reusable lookup key for maps keyed by GridCell: set x, y and size, then look up; it equals
 * the GridCell with the same three values and hashes like it.
 */
public final class CellKey {
    public int x;
    public int y;
    public int size;

    public CellKey(int size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GridCell) {
            GridCell cell = (GridCell) obj;
            return x == cell.x && y == cell.y && size == cell.size;
        }
        if (obj instanceof CellKey) {
            CellKey key = (CellKey) obj;
            return x == key.x && y == key.y && size == key.size;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + size;
    }
}
