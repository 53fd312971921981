/*
 * Holds an immutable glyph header. Dimension and flag values are cut to fixed bit widths, the int
 * array is copied, and the tag list is either passed through TextUtils2.unmodifiableCopy or
 * replaced by an empty list.
 */
package app.chart;

import app.route.TextUtils2;

import java.util.Collections;
import java.util.List;

public final class GlyphHeader {

    public final int version;
    public final int id;
    public final int columns;
    public final int rows;
    public final int[] data;
    public final int offset;
    public final int typeCode;
    public final int flagsA;
    public final int flagsB;
    public final int flagsC;
    public final List tags;

    public GlyphHeader(int version,
                int id,
                int columns,
                int rows,
                int[] data,
                int offset,
                int typeCode,
                int flagsA,
                int flagsB,
                List tags,
                int flagsC) {
        this.version = version;
        this.id = id;
        // Columns, rows, offset and flagsC keep 16 bits, and typeCode, flagsA and flagsB keep 8,
        // so a columns value of 70000 is stored as 4464.
        this.columns = columns & 0xFFFF;
        this.rows = rows & 0xFFFF;
        // The array is copied so later writes to the caller's array do not show here; null or
        // empty input gives a fresh zero-length array.
        if (data == null || data.length == 0) {
            this.data = new int[0];
        } else {
            int[] copy = new int[data.length];
            System.arraycopy(data, 0, copy, 0, copy.length);
            this.data = copy;
        }
        this.offset = offset & 0xFFFF;
        this.typeCode = typeCode & 0xFF;
        this.flagsA = flagsA & 0xFF;
        this.flagsB = flagsB & 0xFF;
        this.flagsC = flagsC & 0xFFFF;
        // Null tags give an empty list.
        this.tags = tags == null ? Collections.<Integer>emptyList() : TextUtils2.unmodifiableCopy(tags);
    }
}
