/*
 * Gives synchronized positional reads over a file opened read-only through RandomAccessFile. The
 * length is read once when the file is opened. Reads past the end return -1, and close can be
 * called more than once.
 */
package license;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a CHART source file.
 */
public final class FileByteSource implements ChartSource {

    public final RandomAccessFile file;
    /**
     * Captured at open, so later growth of the file is not seen and reads stop at this size.
     */
    public final long length;
    public boolean closed;

    public FileByteSource(File source) throws IOException {
        if (source == null) {
            throw new NullPointerException("source");
        }
        file = new RandomAccessFile(source, "r");
        length = file.length();
    }

    @Override
    public long length() {
        return length;
    }

    /**
     * Synchronized because seek and read share one file pointer. With length 100, position 95 and
     * count 10, it seeks to 95 and asks for 5 bytes.
     */
    @Override
    public synchronized int readAt(
            long position, byte[] target, int offset, int count)
            throws IOException {
        if (closed) {
            throw new IOException("CHART source is closed");
        }
        checkRange(position, target, offset, count);
        if (count == 0) {
            return 0;
        }
        if (position >= length) {
            return -1;
        }
        int readCount = (int) Math.min(count, length - position);
        file.seek(position);
        return file.read(target, offset, readCount);
    }

    @Override
    public synchronized void close() throws IOException {
        // A repeated close returns quietly instead of closing the file again.
        if (closed) {
            return;
        }
        closed = true;
        file.close();
    }

    public static void checkRange(
            long position, byte[] target, int offset, int count) {
        if (position < 0) {
            throw new IndexOutOfBoundsException("Negative source position");
        }
        // OR-ing makes one test catch either value being negative. Subtracting count avoids
        // overflowing offset + count, so target length 10, offset 8 and count 3 fails because 8 >
        // 7.
        if ((offset | count) < 0 || offset > target.length - count) {
            throw new IndexOutOfBoundsException("Invalid target range");
        }
    }

}
