/*
 * Holds the layout values of one decoded icon master table together with its groups, all read-only
 * after construction. The constructor copies the group list and wraps the copy as unmodifiable, so
 * later changes to the caller's list do not show here.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A decoded icon master table: its layout values and the groups with their bitmaps. */
public final class IconTable {
    public final int offset;
    public final int version;
    public final int sizeBytes;
    public final int slotCount;
    public final int groupCount;
    public final int pixelDataOffset;
    public final int pixelDataEnd;
    public final int bitmapCount;
    public final long decodedBytes;
    public final List<IconGroup> groups;
    public final String source;

    public IconTable(int offset, int version, int sizeBytes, int slotCount, int groupCount,
                     int pixelDataOffset, int pixelDataEnd, int bitmapCount, long decodedBytes,
                     ArrayList<IconGroup> groups, String source) {
        this.offset = offset;
        this.version = version;
        this.sizeBytes = sizeBytes;
        this.slotCount = slotCount;
        this.groupCount = groupCount;
        this.pixelDataOffset = pixelDataOffset;
        this.pixelDataEnd = pixelDataEnd;
        this.bitmapCount = bitmapCount;
        this.decodedBytes = decodedBytes;
        // A null groups argument fails here with a NullPointerException from the copy, whereas a
        // null source becomes "".
        this.groups = Collections.unmodifiableList(new ArrayList<IconGroup>(groups));
        this.source = source == null ? "" : source;
    }
}
