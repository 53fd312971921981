package app.chart;

import java.util.Collections;
import java.util.List;

/** One slot of a level group: its entries and whether the slot is enabled. */
public final class EntryList {
    public final boolean enabled;
    public final List entries;

    public EntryList(boolean enabled, List entries) {
        this.enabled = enabled;
        this.entries = entries == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(entries);
    }
}
