package app.chart;

import java.util.Collections;
import java.util.List;

/** The raster records cached for one chart source at one view. */
public final class SourceEntry {
    public final String id;
    public final List records;

    public SourceEntry(String id, List records) {
        this.id = id == null ? "" : id;
        this.records = records == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(records);
    }
}
