/*
 * Holds one point icon bitmap with its placement, and derives an identity string from its metadata
 * and pixels. The constructor validates the size, stores the fields, hashes the pixels and builds
 * hashText. describe formats the fields for logging.
 */
package app.chart;

import java.util.Locale;

/** PC point icon with ARGB pixels and a content key derived from them. */
public final class PcPointIcon {
    public final double mercatorX;
    public final double mercatorY;
    public final int width;
    public final int height;
    public final int anchorX;
    public final int anchorY;
    public final int[] argb;
    public final String key;
    public final String sourcePath;
    public final int mode;
    public final int word36;
    public final int flagsWord;
    public final boolean hidden;
    public final int rowSpan;
    public final int colSpan;
    public final int zOrder;
    public final int stride;
    public final int rank;
    /** Identity text including an FNV-1a style hash of the pixels; empty when key and source are empty. */
    public final String hashText;

    public PcPointIcon(double mercatorX, double mercatorY, int width, int height, int anchorX, int anchorY,
                int[] argb, String key, String sourcePath, int mode, int word36, int flagsWord,
                boolean hidden, int rowSpan, int colSpan, int zOrder, int stride, int rank) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("PC point icon dimensions must be positive");
        }
        int expectedPixels = width * height;
        // A longer array is accepted, but only its first width*height entries are hashed, so a 2x3
        // icon reads indexes 0 to 5.
        if (argb.length < expectedPixels) {
            throw new IllegalArgumentException("PC point icon ARGB payload is incomplete");
        }
        this.mercatorX = mercatorX;
        this.mercatorY = mercatorY;
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.argb = argb;
        this.key = key;
        this.sourcePath = sourcePath;
        this.mode = mode;
        // Only word36 is masked here, so 0x12345 is kept as 0x2345, while mode and the other ints
        // are stored unchanged.
        this.word36 = word36 & 0xffff;
        this.flagsWord = flagsWord;
        this.hidden = hidden;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.zOrder = zOrder;
        this.stride = stride;
        this.rank = rank;
        long h = 0xcbf29ce484222325L;
        // Each pixel is folded in as one unsigned 32-bit value: it is XORed in, then the hash is
        // multiplied by the 64-bit prime, and overflow wraps as long arithmetic does.
        for (int i = 0; i < expectedPixels; i++) {
            h ^= argb[i] & 0xffffffffL;
            h *= 0x100000001b3L;
        }
        // key and sourcePath must be non-null because their lengths are read. hashText lists the
        // source, key, size, anchor, mode, masked word36 and hex pixel hash.
        this.hashText = (this.key.length() == 0 && sourcePath.length() == 0) ? "" :
            (sourcePath + "|" + key + "|" + width + "x" + height + "|" + anchorX + "," + anchorY
            + "|mode=" + mode + "|word36=" + this.word36 + "|pixels=" + Long.toHexString(h));
    }

    /** Produces a log line for this value. */
    public String describe() {
        // An empty key or source prints as -, and the mercator values are rounded to whole
        // numbers. word36 prints as four uppercase hex digits, so 9029 shows as 0x2345.
        String k = key.length() != 0 ? key : "-";
        return String.format(Locale.US,
            "pcPointIcon key=%s mercator=%.0f/%.0f size=%dx%d anchor=%d/%d pc47CCE0Mode=%d word36=0x%04X source=%s path=B16430->B175C0->B17810->B17160",
            k, mercatorX, mercatorY, width, height, anchorX, anchorY, mode, word36,
            sourcePath.length() != 0 ? sourcePath : "-");
    }
}
