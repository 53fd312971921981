/*
 * Reads unsigned bytes from a ChartCursor and counts them. Whether the length argument is an int
 * or a long chooses mode 0 or mode 1, and the mode changes only the cursor's label.
 */
package app.chart;

import license.ChartCursor;
import license.ChartSource;

/** Byte input for the PC 228C530 stream and the 22A7DA0 grid descriptor. */
public final class StreamReader implements Valued {
    public final ChartCursor cursor;
    public final int mode;
    /**
     * Starts at 0 and changes only through value(). After seeking the cursor, callers must set it
     * themselves.
     */
    public int position;

    public StreamReader(ChartSource stream, int bytes) {
        mode = 0;
        cursor = new ChartCursor(stream, "PC 228C530 stream");
    }
    public StreamReader(ChartSource stream, long bytes) {
        mode = 1;
        cursor = new ChartCursor(stream, "PC 22A7DA0 grid descriptor");
    }
    @Override
    public int value() {
        switch (mode) {
            case 0: {
                final int value = cursor.readUnsignedByte();
                position++;
                return value;
            }
            default: {
                final int value = cursor.readUnsignedByte();
                position++;
                return value;
            }
        }
    }
    /** Reads a little-endian 32-bit value. */
    public int readInt() {
        // Operands are evaluated left to right, so bytes 0x78 0x56 0x34 0x12 give 0x12345678.
        return value() | value() << 8 | value() << 16 | value() << 24;
    }
}
