/*
 * Pairs the rows built by Checks.get with the fix level used to grade them; EMPTY holds no rows.
 */
package app.gauge;

import app.route.IndexedHeap;

public final class ReadingGroup {
    public static final ReadingGroup EMPTY = new ReadingGroup(new IndexedHeap[0], 0);

    public final IndexedHeap[] items;
    public final int level;

    public ReadingGroup(IndexedHeap[] items, int level) {
        this.items = items;
        this.level = level;
    }
}
