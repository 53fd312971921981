package app.gauge;

import java.util.List;

/**
 * Cells drawn from one atlas tile: the whole atlas at once when fullCover, else cell by cell.
 */
public final class BitmapGroup {
    public final Tile atlas;
    public final List cells;
    public final boolean fullCover;

    public BitmapGroup(Tile atlas, List cells, boolean fullCover) {
        this.atlas = atlas;
        this.cells = cells;
        this.fullCover = fullCover;
    }
}
