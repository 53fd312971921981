/*
 * Holds an immutable header for a grid: width, height and stride, a TraceStamp, a channel count,
 * an int data array, an entry list and several masked flag words. The constructor clamps, copies
 * or masks several inputs before storing them. After construction the data array is independent of
 * the caller's array.
 */
package app.chart;

import app.route.TextUtils2;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ChartHeader3 {
    public final int width;
    public final int height;
    public final int stride;
    public final TraceStamp format;
    public final int channels;
    public final String name;
    public final int[] data;
    public final List entries;
    public final int flagsA;
    public final int flagsB;
    public final int flagsC;
    public final int flagsD;
    public final int mask;
    public final boolean enabled;
    public final int version;
    public final String label;

    public ChartHeader3(int width,
                 int height,
                 int stride,
                 TraceStamp format,
                 int ignoredChannelIndex,
                 int channels,
                 String name,
                 int[] data,
                 List entries,
                 int flagsA,
                 int flagsB,
                 int flagsC,
                 int flagsD,
                 int mask,
                 boolean enabled,
                 int version,
                 String label) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.format = format;
        int boundedChannel = ignoredChannelIndex < 0 ? 0 : ignoredChannelIndex;
        // A negative channel count is stored as 0.
        this.channels = channels < 0 ? 0 : channels;
        this.name = name;
        // data must be non-null because its length is read. The copy means later writes to the
        // caller's array do not show up here.
        this.data = Arrays.copyOf(data, data.length);
        // A null entry list becomes Collections.emptyList(), which is immutable.
        this.entries = entries == null ? Collections.emptyList() : TextUtils2.unmodifiableCopy(entries);
        // flagsA and mask keep 16 bits, while flagsB, flagsC and flagsD keep 8 bits. For example,
        // flagsA 0x12345 is stored as 0x2345, and flagsB 0x1FF is stored as 0xFF.
        this.flagsA = flagsA & 0xFFFF;
        this.flagsB = flagsB & 0xFF;
        this.flagsC = flagsC & 0xFF;
        this.flagsD = flagsD & 0xFF;
        this.mask = mask & 0xFFFF;
        this.enabled = enabled;
        this.version = version;
        this.label = label;
    }
}
