/*
 * Records a descriptor's address, bounds, dimensions, counts and a list of CellEntry pairs, and
 * describe formats them as one diagnostic line that also checks whether the declared cursor length
 * matches the descriptor span.
 */
package app.chart;

import app.actions.Helpers;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Descriptor {
    public final int desc;
    public final int boundsEnd;
    public final int cursorPos;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int width;
    public final int height;
    public final int entryCount;
    public final int occupiedCount;
    public final List<CellEntry> firstPairs;

    public Descriptor(int desc, int boundsEnd, int cursorPos, int left, int top, int right, int bottom, int width, int height, int entryCount, int occupiedCount,
            ArrayList pairs) {
        this.desc = desc;
        this.boundsEnd = boundsEnd;
        this.cursorPos = cursorPos;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
        this.entryCount = entryCount;
        this.occupiedCount = occupiedCount;
        // The list is expected to hold CellEntry objects, since describe casts each one it prints.
        this.firstPairs = Helpers.unmodifiableCopy(pairs);
    }

    public final String describe() {
        StringBuilder builder = new StringBuilder();
        List pairs = this.firstPairs;
        // At most five pairs are printed, joined by '/', for example "3:16+4/7:20+8"; with no
        // pairs the field shows "-".
        int limit = Math.min(5, pairs.size());

        for (int index = 0; index < limit; index++) {
            if (builder.length() != 0) {
                builder.append('/');
            }

            CellEntry entry = (CellEntry) pairs.get(index);
            builder.append(entry.key).append(':').append(entry.offset).append('+').append(entry.length);
        }

        // match is true when cursorPos is zero or negative, or equals boundsEnd minus desc: desc
        // 0x100 and boundsEnd 0x140 give span 64, so cursorPos 64 matches.
        int span = this.boundsEnd - this.desc;
        // Arguments fill the format by position, so cursor= shows boundsEnd in hex and declared=
        // shows cursorPos in decimal; Locale.US keeps the output independent of the default
        // locale.
        String text = String.format(
                Locale.US,
                "desc=0x%X bounds=%d,%d,%d,%d dims=%dx%d count=%d occupied=%d cursor=0x%X declared=%d match=%s firstPairs=%s",
                this.desc,
                this.left,
                this.top,
                this.right,
                this.bottom,
                this.width,
                this.height,
                this.entryCount,
                this.occupiedCount,
                this.boundsEnd,
                this.cursorPos,
                Boolean.toString(this.cursorPos <= 0 || span == this.cursorPos),
                builder.length() == 0 ? "-" : builder.toString());
        return text;
    }
}
