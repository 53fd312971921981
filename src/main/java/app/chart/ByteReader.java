/*
 * Reads little-endian values from a ChartCursor one unsigned byte at a time through value(), which
 * the short and int readers call repeatedly, while position counts consumed bytes against the
 * fixed length; readBytes checks that bound before taking a block.
 */
package app.chart;

import java.util.List;
import java.util.Locale;
import license.ChartCursor;
import license.ChartSource;

public final class ByteReader implements Valued {
    public final long length;
    public int position;
    public final Object source;

    public ByteReader(long length, int position, List source) {
        this.length = length;
        this.position = position;
        this.source = source;
    }

    public ByteReader(ChartSource source, long length) {
        this.length = length;
        this.source = new ChartCursor(source, "PC 22971B0 icon master");
    }
    @Override
    public int value() {
        int value = ((ChartCursor) this.source).readUnsignedByte();
        position++;
        return value;
    }

    public int readUnsignedShort() {
        // Java evaluates operands left to right, so the first byte read is the low one: bytes 0x34
        // then 0x12 give 0x1234.
        return value() | value() << 8;
    }

    public int readInt() {
        // The fourth byte lands in the sign bit, so a top byte of 0x80 or more yields a negative
        // int.
        return value() | (value() << 8) | (value() << 16) | (value() << 24);
    }

    public byte[] readBytes(int byteCount, String label) {
        // Rejects negative counts and any block running past length, using long arithmetic:
        // position 10, length 12, byteCount 4 throws.
        if (byteCount < 0 || position > length
                || length - position < byteCount) {
            throw new IllegalStateException(String.format(
                    Locale.US,
                    "%s read outside source: offset=%d length=%d bytes=%d",
                    label, position, byteCount, length
            ));
        }
        byte[] block = ((ChartCursor) this.source).readBlock(byteCount);
        position += byteCount;
        return block;
    }
}
