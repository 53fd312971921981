/*
 * Decides once, at construction, whether a list of grid cells exactly covers a tile. It sums the
 * cells' areas and compares their combined bounds with the tile's left, top, right and bottom. A
 * null cell list is stored as an empty list and gives false, as does a null tile.
 */
package app.gauge;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CoverageCheck {

    public final Tile tile;
    public final List<GridCell> cells;
    public final boolean coversTile;

    public CoverageCheck(Tile tile, List<GridCell> cells) {
        this.tile = tile;
        this.cells = cells == null ? Collections.emptyList() : cells;
        boolean coversTile = false;
        // The cells cover the tile exactly when their summed area equals the tile's and their bounds match.
        if (tile != null && cells != null && !cells.isEmpty()) {
            long coveredArea = 0L;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxRight = Integer.MIN_VALUE;
            int maxBottom = Integer.MIN_VALUE;
            Iterator<GridCell> iterator = cells.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    // Example: a tile spanning 0..32 on both axes with four size-16 cells at
                    // (0,0), (16,0), (0,16) and (16,16) sums to 1024 = 32*32, and the bounds
                    // match, so coversTile is true.
                    coversTile = coveredArea == (long) (tile.right - tile.left) * (long) (tile.bottom - tile.top)
                            && minX == tile.left
                            && minY == tile.top
                            && maxRight == tile.right
                            && maxBottom == tile.bottom;
                    break;
                }
                GridCell cell = iterator.next();
                // A null cell or a non-positive size ends the scan early, which leaves coversTile
                // false.
                if (cell == null || cell.size <= 0) {
                    break;
                }
                // Areas are summed as long so that large cells cannot overflow int.
                coveredArea += (long) cell.size * (long) cell.size;
                minX = Math.min(minX, cell.x);
                minY = Math.min(minY, cell.y);
                maxRight = Math.max(maxRight, cell.right());
                maxBottom = Math.max(maxBottom, cell.bottom());
            }
        }
        this.coversTile = coversTile;
    }
}
