/*
 * Immutable report record. Null lists become empty lists, the eight size ints are floored at zero,
 * and mode and level keep any sign.
 */
package app.chart.cache;

import java.util.Collections;
import java.util.List;

public final class GridReport {

    public final List first;
    public final List second;
    public final List third;
    public final CoverageBounds owner;
    public final int width;
    public final int height;
    public final int padding;
    public final int spacing;
    public final int margin;
    public final int offset;
    public final int limit;
    public final int depth;
    public final String text;
    public final boolean flag;
    public final int mode;
    public final int level;

    public GridReport(List first, List second, List third, CoverageBounds owner, int width, int height, int padding, int spacing, int margin, int offset, int limit, int depth, String text, boolean flag, int mode, int level) {
        this.first = first != null ? first : Collections.EMPTY_LIST;
        this.second = second != null ? second : Collections.EMPTY_LIST;
        this.third = third != null ? third : Collections.EMPTY_LIST;
        this.owner = owner;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.padding = Math.max(0, padding);
        this.spacing = Math.max(0, spacing);
        this.margin = Math.max(0, margin);
        this.offset = Math.max(0, offset);
        this.limit = Math.max(0, limit);
        this.depth = Math.max(0, depth);
        // text must be non-null because its length is read; an empty string is stored as "-", so
        // text is never empty afterwards.
        this.text = text.length() == 0 ? "-" : text;
        this.flag = flag;
        this.mode = mode;
        this.level = level;
    }

    /**
     * The empty report uses a CoverageBounds built with 1 as its owner, zero sizes, "-" as text,
     * flag false, and mode and level 0.
     */
    public static GridReport empty() {
        return new GridReport(Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                new CoverageBounds(1), 0, 0, 0, 0, 0, 0, 0, 0, "-", false, 0, 0);
    }
}
