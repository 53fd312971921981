/*
 * Named group of chart entries. A null key, description or source becomes empty and a null name
 * becomes '-'. entries is a new list copied from the argument, so later changes to the caller's
 * list do not reach the group.
 */
package app.chart.cache;

import java.util.ArrayList;

public final class ChartGroup {
    public final String key, name, description, source;
    public final ArrayList entries;
    public ChartGroup(String key, String name, String description, String source, ArrayList entries) {
        this.key = key == null ? "" : key;
        this.name = name == null ? "-" : name;
        this.description = description == null ? "" : description;
        this.source = source == null ? "" : source;
        this.entries = entries == null ? new ArrayList() : new ArrayList(entries);
        this.entries.size();
    }
}
