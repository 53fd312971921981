/*
 * Copy of a loaded state (name, cells, labels, time, zoom and flags) that TileEntry.applySnapshot
 * accepts only when the name and cells match its own.
 */
package app.gauge;

import java.util.ArrayList;
import java.util.List;

public final class TileSnapshot {

    public final String name;
    public final ArrayList cells;
    public final ArrayList labels;
    public final long timestamp;
    public final int zoomLevel;
    public final int flags;
    public final TileCollector collector;

    public TileSnapshot(String name, List cells, List labels, long timestamp, int zoomLevel,
            int flags, TileCollector collector) {
        this.name = name == null ? "" : name;
        // The lists are copied into new ArrayLists, so the caller's lists must not be null, and
        // later changes to them do not touch the snapshot.
        this.cells = new ArrayList<>(cells);
        this.labels = new ArrayList<>(labels);
        this.timestamp = timestamp;
        this.zoomLevel = zoomLevel;
        this.flags = flags;
        this.collector = collector;
    }
}
