/*
 * Reads bytes from a ChartSource through a ChartCursor with bounds-checked seek and skip, and
 * keeps its own position counter so callers such as RecordParser can note offsets. The counter
 * stays in step with the cursor only while reads go through value() or the caller adjusts it by
 * hand.
 */
package app.chart;

import java.util.Locale;
import license.ChartCursor;
import license.ChartSource;

public final class ByteSourceReader implements Valued {
    public final long length;
    public final String name;
    public final ChartCursor cursor;
    public int position;

    public ByteSourceReader(ChartSource source, long length, String name) {
        this.length = length;
        this.name = name;
        this.cursor = new ChartCursor(source, name);
    }

    @Override
    public final int value() {
        int v = cursor.readUnsignedByte();
        position++;
        return v;
    }

    public final int readInt32() {
        // The four bytes are combined little-endian, because Java evaluates the operands left to
        // right and the first byte lands lowest. For example, bytes 0x01 0x02 0x00 0x00 give
        // 0x0201 = 513.
        return value() | (value() << 8) | (value() << 16) | (value() << 24);
    }

    public final void seek(int offset) {
        if (offset < 0 || offset > length) {
            throw new IllegalStateException(name + " seek outside source: target=" + offset
                    + " bytes=" + length);
        }
        position = offset;
        cursor.seek(offset);
    }

    public final void skip(int bytes, String reason) {
        // length - position is computed in long, so a large position cannot wrap the
        // remaining-bytes check.
        if (bytes < 0 || position > length || length - position < bytes) {
            throw new IllegalStateException(reason + " skip outside source: offset="
                    + position + " length=" + bytes + " bytes=" + length);
        }
        seek(position + bytes);
    }

}
