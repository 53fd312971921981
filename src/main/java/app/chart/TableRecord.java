/*
 * Holds one decoded record's position and fields as immutable values, and formats them for logs.
 */
package app.chart;

import java.util.Locale;

/** One 7-byte record of a compact record table: object type, style, role and text id. */
public final class TableRecord {
    public final int index;
    public final int offset;
    public final int objectType;
    public final int style;
    public final int role;
    public final int textId;

    public TableRecord(int index, int offset, int objectType, int style, int role, int textId) {
        this.index = index;
        this.offset = offset;
        this.objectType = objectType;
        this.style = style;
        this.role = role;
        this.textId = textId;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits the same on every device locale; for example, index 3 at
        // offset 255 with type 0x58 prints as #3@0xFF type=0x0058.
        return String.format(Locale.US, "#%d@0x%X type=0x%04X style=0x%04X role=%d text=%d",
                index, offset, objectType, style, role, textId);
    }
}
