/*
 * Holds a chart grid as nested lists of cell lists, with precomputed counts and a diagnostic
 * describe string. The list constructor normalizes the input rows, keeps the non-empty ones in
 * cache, flattens them into blocks and derives rowCount, blockCount and cellCount. The other two
 * constructors take the counts directly: one stores String values, the other stores a
 * GridDescriptor and a synchronized LruMap. cache and blocks are typed Object, so their runtime
 * type depends on the constructor used; describe reads them as a Map and a GridDescriptor, which
 * is what the GridDescriptor constructor stores.
 */
package app.chart.cache;

import app.chart.GridDescriptor;
import app.chart.RecordRef;
import app.route.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class BlockGrid {

    public final int seek;
    public final int origin;
    public final Object cache;
    public final Object blocks;

    public final int rowCount;
    public final int blockCount;
    public final int cellCount;

    public BlockGrid(int seek, int origin, List items, List grid) {
        this.seek = seek;
        // Only this constructor clamps origin, so an origin of -4 is stored as 0 here but kept as
        // given by the other constructors.
        this.origin = Math.max(0, origin);
        // When no grid is given but items is non-empty, items becomes the single row, so items
        // [[a],[b]] yields one row of two cells.
        if ((grid == null || grid.isEmpty())) {
            if (items == null || items.isEmpty()) {
                grid = Collections.EMPTY_LIST;
            } else {
                List list = new ArrayList(1);
                list.add(items);
                grid = list;
            }
        }
        List normalized;
        if ((grid == null || grid.isEmpty())) {
            normalized = Collections.EMPTY_LIST;
        } else {
            ArrayList rows = new ArrayList(grid.size());
            Iterator it = grid.iterator();
            while (it.hasNext()) {
                List row = (List) it.next();
                List cells = toRowLists(row);
                // Rows that are null or empty are dropped, so rowCount counts only the kept rows;
                // if none remain, the shared empty list is used.
                if (cells.isEmpty()) {
                    continue;
                }
                rows.add(cells);
            }
            normalized = rows.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(rows);
        }
        this.cache = normalized;
        // Worked example: grid [[[a,b],[c]], []] leaves one row in cache, blocks becomes
        // [[a,b],[c]], rowCount 1, blockCount 2 and cellCount 3.
        this.blocks = flatten((List) this.cache);
        this.rowCount = ((List) this.cache).size();
        this.blockCount = ((List) this.blocks).size();
        int cellCount = 0;
        Iterator iterator = ((List) this.blocks).iterator();
        while (iterator.hasNext()) {
            List list2 = (List) iterator.next();
            if (list2 == null) {
                continue;
            }
            cellCount += list2.size();
        }
        this.cellCount = cellCount;
    }

    /**
     * Turns each element of a row into a cell list: a null element becomes the empty list, and
     * each other element goes through TextUtils2.unmodifiableCopy. An element that is not a List
     * throws ClassCastException.
     */
    public static List toRowLists(List row) {
        if ((row == null || row.isEmpty())) {
            return Collections.EMPTY_LIST;
        }
        ArrayList list = new ArrayList(row.size());
        Iterator it = row.iterator();
        while (it.hasNext()) {
            List list2 = (List) it.next();
            list.add(list2 == null ? Collections.EMPTY_LIST : TextUtils2.unmodifiableCopy(list2));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Concatenates the cell lists of every non-empty row in row order, so rows [[x]] and [[y],[z]]
     * give [[x],[y],[z]].
     */
    public static List flatten(List value) {
        if ((value == null || value.isEmpty())) {
            return Collections.EMPTY_LIST;
        }
        ArrayList list = new ArrayList();
        Iterator it = value.iterator();
        while (it.hasNext()) {
            List list2 = (List) it.next();
            if ((list2 == null || list2.isEmpty())) {
                continue;
            }
            list.addAll(toRowLists(list2));
        }
        return list.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(list);
    }

    public String describe() {
        List cells = ((GridDescriptor) this.blocks).cells;
        Iterator it = cells.iterator();
        // ref ends as the first non-null record in the descriptor's cells with a positive length;
        // it stays null, printed as "-", when none qualifies.
        RecordRef ref = null;
        while (it.hasNext()) {
            RecordRef cand = (RecordRef) it.next();
            if ((cand == null) || (cand.length <= 0)) {
                continue;
            }
            ref = cand;
            break;
        }
        // Reports seek, origin, blockCount, cellCount, the cache map's size, rowCount and the
        // descriptor's fields; an empty descriptor label is printed as "-".
        return String.format(Locale.US,
                "pcPreparedBlockCache record+0x24 descriptor=%d grid=0x%X cachePtr+0x%X pendingList+0x%X gridPtr+0x%X sourceRecord+0x%X initBlockByte+0x%X cells=%d nonEmpty=%d publishedCells49A5F0=%d cellLimit=%d pcPath=sourceRecord+0x24/AFA600->49A5F0->AFA210 %s",
                this.seek, this.origin, 0, 0x10,
                0x18, 0x1C, 0x20, this.blockCount, this.cellCount, ((Map) this.cache).size(), this.rowCount,
                String.format(Locale.US,
                        "pcGrid22A7DA0 gridSeek=0x%X dims=%dx%d origin=%d/%d step=%d/%d cells=%d nonEmpty=%d payloadBase=0x%X firstNonEmpty=%s source=%s pcPath=2283700->22A7DA0->AFA210",
                        ((GridDescriptor) this.blocks).seek,
                        ((GridDescriptor) this.blocks).width,
                        ((GridDescriptor) this.blocks).height,
                        ((GridDescriptor) this.blocks).originX,
                        ((GridDescriptor) this.blocks).originY,
                        ((GridDescriptor) this.blocks).stepX,
                        ((GridDescriptor) this.blocks).stepY,
                        ((GridDescriptor) this.blocks).cells.size(),
                        ((GridDescriptor) this.blocks).countNonEmpty(),
                        ((GridDescriptor) this.blocks).payloadBase,
                        (ref == null) ? "-" : ref.toString(),
                        (((GridDescriptor) this.blocks).label.length() == 0) ? "-" : ((GridDescriptor) this.blocks).label));
    }

    /**
     * True when seek is 0 or origin equals seek; for example, seek 5 with origin 5 gives true and
     * origin 3 gives false.
     */
    public boolean isComplete() {
        int seek = this.seek;
        return (seek == 0) || (this.origin == seek);
    }

    public boolean hasCells() {
        return this.cellCount > 0;
    }

    public boolean hasBlocks() {
        return this.blockCount > 0;
    }

    /**
     * Only seek, origin, the three counts and the two strings are stored. blockCount and cellCount
     * are floored at 0, and rowCount is kept as given.
     */
    public BlockGrid(int ignored0, int ignored1, boolean ignoredFlag, int seek, int ignored2, int ignored3, int ignored4,
            int ignored5, int origin, int ignored6, int ignored7, int ignored8, int ignored9, int ignored10,
            int ignored11, int ignored12, int ignored13, int ignored14, int ignored15, int ignored16, int ignored17,
            int ignored18, int ignored19, int ignored20, int ignored21, int ignored22, int blockCount, int cellCount,
            int rowCount, String blocks, String cache) {
        this.seek = seek;
        this.origin = origin;
        this.blockCount = Math.max(0, blockCount);
        this.cellCount = Math.max(0, cellCount);
        this.rowCount = rowCount;
        this.blocks = blocks;
        this.cache = cache;
    }

    public BlockGrid(GridDescriptor grid, int seek, int origin, int blockCount, int cellCount, int rowCount) {
        this.blocks = grid;
        this.seek = seek;
        this.origin = origin;
        this.blockCount = Math.max(0, blockCount);
        this.cellCount = Math.max(0, cellCount);
        // rowCount is floored at 1 before it is handed to LruMap below, so a requested 0 or -2
        // becomes 1.
        this.rowCount = Math.max(1, rowCount);
        // reading the counter makes sure ChartRuntime is initialized
        AtomicLong sequence = ChartRuntime.SEQUENCE;
        // Wrapping with Collections.synchronizedMap makes each single call on the map lock the
        // wrapper; GridSession reads its size and clears it through this field.
        this.cache = Collections.synchronizedMap(new LruMap(this.rowCount));
    }
}
