/*
 * Immutable range record. The columns argument is stored as start and rows as count, each floored
 * at 0; a null list becomes the empty list, and owner is stored as given.
 */
package app.chart.cache;

import java.util.Collections;
import java.util.List;

public final class BlockRange {

    public final List items;
    public final int start;
    public final int count;
    public final CoverageBounds owner;

    public BlockRange(List items, int columns, int rows, CoverageBounds owner) {
        this.items = items == null ? Collections.EMPTY_LIST : items;
        this.start = Math.max(0, columns);
        this.count = Math.max(0, rows);
        this.owner = owner;
    }
}
