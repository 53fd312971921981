/*
 * Gathers grid cells in first-seen order without duplicates, and tags each one as pending or
 * confirmed. The other sets are public and left for callers to fill.
 */
package app.gauge;

import java.util.ArrayList;
import java.util.HashSet;

public final class TileCollector {

    public final ArrayList<GridCell> orderedItems = new ArrayList<>();
    public final HashSet<GridCell> itemSet = new HashSet<>();
    public final ArrayList history = new ArrayList<>();
    public final HashSet seenCells = new HashSet<>();
    public final HashSet<GridCell> pendingCells = new HashSet<>();
    public final HashSet<GridCell> confirmedCells = new HashSet<>();
    public final HashSet removed = new HashSet<>();
    public final HashSet visited = new HashSet<>();

    /**
     * itemSet guards orderedItems against duplicates; the same cell may still end up in both
     * confirmedCells and pendingCells.
     */
    public final void addConfirmed(GridCell cell) {
        if (this.itemSet.add(cell)) {
            this.orderedItems.add(cell);
        }
        this.confirmedCells.add(cell);
    }

    public final void addPending(GridCell cell) {
        if (this.itemSet.add(cell)) {
            this.orderedItems.add(cell);
        }
        this.pendingCells.add(cell);
    }
}
