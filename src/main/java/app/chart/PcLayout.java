/*
 * Holds one immutable layout record whose small integer fields are cut to fixed widths on
 * construction. mode, level, tag and marker keep their low 8 bits, and word36 and extra keep their
 * low 16, so -1 becomes 255 or 65535. A null anchor becomes IntRange(0, 0), and items becomes an
 * unmodifiable copy or an empty list.
 */
package app.chart;

import app.commerce.fetch.IntRange;
import app.route.TextUtils2;

import java.util.Collections;
import java.util.List;

/** PC layout record with masked byte and word fields. */
public final class PcLayout {
    public final int id;
    public final int kind;
    public final TraceStamp origin;
    public final TraceStamp target;
    public final IntRange anchor;
    public final int span;
    public final int padding;
    public final double ratio;
    public final int mode;
    public final int word36;
    public final List items;
    public final int itemCount;
    public final String label;
    public final int level;
    public final int extra;
    public final int tag;
    public final int marker;

    public PcLayout(int id, int kind, TraceStamp origin, TraceStamp target, IntRange anchor, int span,
                    int padding, double ratio, int mode, int word36, List items, String label,
                    int level, int extra, int tag, int marker) {
        this.id = id;
        this.kind = kind;
        this.origin = origin;
        this.target = target;
        this.anchor = anchor != null ? anchor : new IntRange(0, 0);
        this.span = span;
        this.padding = padding;
        this.ratio = ratio;
        this.mode = mode & 0xff;
        this.word36 = word36 & 0xffff;
        this.items = items != null ? TextUtils2.unmodifiableCopy(items) : Collections.emptyList();
        // Counted after the copy, so a null items argument gives itemCount 0.
        this.itemCount = this.items.size();
        this.label = label != null ? label : "";
        this.level = level & 0xff;
        this.extra = extra & 0xffff;
        this.tag = tag & 0xff;
        this.marker = marker & 0xff;
    }
}
