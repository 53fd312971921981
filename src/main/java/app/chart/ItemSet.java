package app.chart;

import java.util.Collections;
import java.util.List;

/** One part of a feature's contour: its cells in order, and whether the part is drawn. */
public final class ItemSet {
    public final boolean active;
    public final List<Cell> items;

    public ItemSet(boolean active, List<Cell> items) {
        this.active = active;
        this.items = items == null ? Collections.<Cell>emptyList() : Collections.unmodifiableList(items);
    }
}
