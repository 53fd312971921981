/*
 * Wraps a file stream in a 32 KiB buffer and counts the bytes passed to writeChunk, so callers can
 * use bytesWritten as the current file offset.
 */
package app.track;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;

public final class GpxWriter implements Closeable {
    public final FileOutputStream file;
    public final BufferedOutputStream out;
    public long bytesWritten;

    public GpxWriter(FileOutputStream file) {
        this.file = file;
        this.out = new BufferedOutputStream(file, 32768);
    }

    @Override
    public final void close() throws IOException {
        out.close();
    }

    /**
     * Null or empty chunks are skipped. A chunk that would push the total past 256 MiB throws
     * before writing and leaves the count unchanged.
     */
    public final void writeChunk(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (bytesWritten + bytes.length > 268435456L) {
            throw new IllegalStateException("GPX size limit exceeded");
        }
        out.write(bytes);
        bytesWritten += bytes.length;
    }
}
