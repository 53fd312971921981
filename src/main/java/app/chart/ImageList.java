package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Index of the master images of an icon table. resourceEntries maps a resource handle to the
 * chartId of its master entry.
 */
public final class ImageList {
    public final String source;
    public final int groupCount;
    public final int duplicates;
    public final long decodedBitmapBytes;
    public final List<ChartEntry> masterEntries;
    public final List<Integer> resourceEntries;

    public ImageList(String source, int groupCount, int duplicates, long decodedBitmapBytes,
                     ArrayList<ChartEntry> masterEntries, ArrayList<Integer> resourceEntries) {
        this.source = source == null ? "" : source;
        this.groupCount = groupCount;
        this.duplicates = duplicates;
        this.decodedBitmapBytes = decodedBitmapBytes;
        this.masterEntries = Collections.unmodifiableList(new ArrayList<ChartEntry>(masterEntries));
        this.resourceEntries = Collections.unmodifiableList(new ArrayList<Integer>(resourceEntries));
    }
}
