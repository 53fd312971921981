/*
 * Holds one parsed point input frame and scales its coordinates by the word18 factor.
 */
package app.chart;

import java.util.Locale;

/** Parsed B17160-a5 point input frame. */
public final class PointHeader {
    public final int x;
    public final int y;
    public final double scale;
    public final int byte17;
    public final int word18;
    public final int flags;

    public PointHeader(int x, int y, double scale, int byte17, int word18, int flags) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        // byte17 keeps its low 8 bits and word18 its low 16, so word18 is never negative.
        this.byte17 = byte17 & 0xff;
        this.word18 = word18 & 0xffff;
        this.flags = flags;
    }

    /** Produces a log line for this value. */
    public String describe() {
        Cell scaled = scaled();
        return String.format(Locale.US,
                "B17160-a5 flags=0x%X x=%d y=%d word18=%d scaled=%d,%d byte17=%d",
                flags, x, y, word18, scaled.col, scaled.row, byte17);
    }

    /** Calculates the scaled locus. */
    public Cell scaled() {
        // Both coordinates are multiplied by the masked word18, so x=3, y=-2 and word18=5 give
        // 15,-10, and a word18 of 0 maps every point to 0,0.
        return new Cell(x * word18, y * word18);
    }
}
