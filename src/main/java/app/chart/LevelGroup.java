/*
 * Wraps a list of EntryList items, stored without a copy, and counts over it; both counters skip
 * null elements.
 */
package app.chart;

import java.util.Collections;
import java.util.List;

public final class LevelGroup {
    public final List items;

    public LevelGroup(List items) {
        if (items == null) items = Collections.emptyList();
        this.items = items;
    }

    public int countFlagged() {
        int count = 0;
        for (Object item : items) if (item != null && ((EntryList) item).enabled) count++;
        return count;
    }

    /**
     * Sums the entries sizes, so entry lists of 2 and 3 give 5.
     */
    public int countItems() {
        int count = 0;
        for (Object item : items) if (item != null) count += ((EntryList) item).entries.size();
        return count;
    }
}
