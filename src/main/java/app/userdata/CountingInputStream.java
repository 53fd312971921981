/*
 * Wraps a BufferedInputStream and keeps a running total, in bytesRead, of the bytes delivered by
 * read and skip; close closes the wrapped stream.
 */
package app.userdata;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
    public final BufferedInputStream stream;
    /**
     * Counts only bytes that pass through this wrapper, so reading the public stream field
     * directly bypasses it. A -1 or 0 result from the wrapped stream leaves the total unchanged.
     */
    public long bytesRead;

    public CountingInputStream(BufferedInputStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        int value = stream.read();
        if (value >= 0) bytesRead++;
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = stream.read(buffer, offset, length);
        if (count > 0) bytesRead += count;
        return count;
    }

    @Override
    public long skip(long bytes) throws IOException {
        long skipped = stream.skip(bytes);
        if (skipped > 0) bytesRead += skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
