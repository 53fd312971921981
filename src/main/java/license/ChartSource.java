/*
 * Random-access byte source for chart data. Implementers supply length and a positioned readAt,
 * and readFully loops over readAt until the requested range is filled or an error is thrown.
 */
package license;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;

public interface ChartSource extends Closeable {
    long length();
    int readAt(long offset, byte[] target, int targetOffset, int length) throws IOException;

    default void readFully(long offset, byte[] target, int targetOffset, int length) throws IOException {
        // The OR of targetOffset and length is negative if either one is; the second test
        // subtracts so it cannot overflow an int.
        if ((targetOffset | length) < 0 || targetOffset > target.length - length) {
            throw new IndexOutOfBoundsException("Invalid target range");
        }
        int copied = 0;
        while (copied < length) {
            int read = readAt(offset, target, targetOffset + copied, length - copied);
            if (read < 0) {
                throw new EOFException("Unexpected end of CHART source at " + offset);
            }
            // A zero-byte read is treated as an error so the loop cannot spin forever without
            // progress.
            if (read == 0) {
                throw new IOException("CHART source made no read progress at " + offset);
            }
            copied += read;
            offset += read;
        }
    }
}
