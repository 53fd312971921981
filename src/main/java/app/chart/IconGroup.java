package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named group of icon slots in an icon master table. */
public final class IconGroup {
    public final int id;
    public final int offset;
    public final String name;
    public final List<IconSlot> slots;

    public IconGroup(int id, int offset, String name, ArrayList<IconSlot> slots) {
        this.id = id;
        this.offset = offset;
        this.name = name == null ? "" : name;
        this.slots = Collections.unmodifiableList(new ArrayList<IconSlot>(slots));
    }
}
