/*
 * Groups a file, its name, path and length with an open RandomAccessFile and an optional
 * ChartSource, and closes whichever resource it holds.
 */
package app.chart;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import license.ChartSource;

public final class FileHandle {
    public final File file;
    public final String name;
    public final String path;
    public final long length;
    public final RandomAccessFile access;
    public final ChartSource closeable;

    public FileHandle(File handle, String string, String method, long u8, RandomAccessFile writer, ChartSource source) {
        this.file = handle;
        this.name = string == null ? "" : string;
        this.path = method == null ? "" : method;
        this.length = u8;
        this.access = writer;
        this.closeable = source;
    }

    /**
     * When a ChartSource is present only it is closed and access is left as is; access is closed
     * only when there is no source. An IOException during close is swallowed, so close never
     * throws it.
     */
    public final void close() {
        try {
            Closeable source = this.closeable;
            if (source != null) {
                source.close();
            } else if (this.access != null) {
                this.access.close();
            }
        } catch (IOException ignored) {
        }
    }
}
