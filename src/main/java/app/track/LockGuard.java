/*
 * Releases, on close, a file lock shared by nested holders on one thread. Close runs only once; a
 * guard that does not own the lock, or whose path differs from the thread's held handle, just
 * marks itself closed. The last owning close closes the lock, channel and file, then unlocks
 * LockFile.threadLock.
 */
package app.track;

public final class LockGuard implements AutoCloseable {
    public final LockFile owner;
    public final boolean ownsLock;
    public boolean closed;

    public LockGuard(LockFile owner, boolean ownsLock) {
        this.owner = owner;
        this.ownsLock = ownsLock;
    }

    public static LockGuard empty() {
        return new LockGuard(null, false);
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!ownsLock || owner == null) {
            return;
        }
        FileLockHandle handle = LockFile.HELD.get();
        if (handle == null || !owner.path.equals(handle.path)) {
            return;
        }
        // Release the file lock only when the last nested holder on this thread closes
        if (--handle.refCount > 0) {
            return;
        }
        LockFile.HELD.remove();
        LockFile.closeQuietly(handle.lock);
        LockFile.closeQuietly(handle.channel);
        LockFile.closeQuietly(handle.file);
        LockFile.threadLock.unlock();
    }
}
