/*
 * Immutable reference to a record by id, absolute offset, relative offset and length.
 * resolveOffset adds relativeOffset to a caller's base and ignores offset, so base 0x100 with
 * relativeOffset 0x20 gives 0x120.
 */
package app.chart;

import java.util.Locale;

public final class RecordRef {
    public final int id;
    public final int offset;
    public final int relativeOffset;
    public final int length;

    public RecordRef(int id, int offset, int relativeOffset, int length) {
        this.id = id; this.offset = offset; this.relativeOffset = relativeOffset; this.length = length;
    }

    public int resolveOffset(int baseOffset) { return baseOffset + relativeOffset; }

    @Override public String toString() {
        return String.format(Locale.US, "#%d@0x%X{rel=0x%X,len=%d}", id, offset, relativeOffset, length);
    }

}
