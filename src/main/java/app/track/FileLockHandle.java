/*
 * Bundles the open file, its channel and the lock held for one path, plus a count of nested
 * holders on one thread, starting at 1.
 */
package app.track;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class FileLockHandle {
    public final String path;
    public final RandomAccessFile file;
    public final FileChannel channel;
    public final FileLock lock;
    public int refCount = 1;

    public FileLockHandle(String path, RandomAccessFile file, FileChannel channel, FileLock lock) {
        this.path = path;
        this.file = file;
        this.channel = channel;
        this.lock = lock;
    }
}
