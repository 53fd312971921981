/*
 * Guards a file path across threads and processes by pairing one process-wide fair ReentrantLock
 * with an operating-system lock on that file. acquire takes the thread lock, then polls
 * FileChannel.tryLock until a 5-second deadline, keeping the open handle in a thread-local so a
 * nested call for the same path only raises a count. Any failure releases the thread lock and
 * returns an empty guard.
 */
package app.track;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Cooperative inter-process lock identified by a canonical file path. */
public final class LockFile {
  /**
   * One fair lock shared by every instance, so only one thread in the process holds any LockFile
   * at a time.
   */
  public static final ReentrantLock threadLock = new ReentrantLock(true);
  public static final long POLL_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(20);
  /**
   * The calling thread's open file lock, checked by path for nested acquisition.
   */
  public static final ThreadLocal<FileLockHandle> HELD =
      new ThreadLocal<FileLockHandle>();

  public final File file;
  public final String path;

  public LockFile(File file) {
    this.file = file;
    String value;
    try {
      // Canonical form lets different spellings of one file compare equal; the absolute path is
      // the fallback.
      value = file.getCanonicalPath();
    } catch (Exception ignored) {
      value = file.getAbsolutePath();
    }
    path = value;
  }

  /**
   * Takes the in-process lock and the file lock, polling until 5000 ms have passed.
   * A nested call on the thread that holds the lock for the same path shares it;
   * any failure yields an empty guard.
   */
  public final LockGuard acquire() {
    // Set once threadLock is taken, so the outer finally knows it may release it.
    boolean recursive = false;
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
        Math.max(0L, 5000L));
    try {
      FileLockHandle current = HELD.get();
      if (current != null) {
        // A thread may hold only one path at a time; asking for another fails.
        if (!path.equals(current.path)) return LockGuard.empty();
        current.refCount++;
        return new LockGuard(this, true);
      }
      if (!threadLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
        return LockGuard.empty();
      }
      recursive = true;
      File parent = file.getParentFile();
      // isDirectory is checked again after mkdirs fails, in case the directory was created
      // concurrently.
      if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
        return LockGuard.empty();
      }
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      FileChannel channel = null;
      FileLock lock = null;
      try {
        channel = raf.getChannel();
        while (true) {
          try {
            // OverlappingFileLockException means this JVM already holds an overlapping lock;
            // treated as a failed attempt.
            lock = channel.tryLock();
          } catch (OverlappingFileLockException ignored) {
            lock = null;
          }
          if (lock != null) {
            HELD.set(new FileLockHandle(path, raf, channel, lock));
            // Ownership has moved into HELD; nulling these stops the finally block from closing
            // them.
            raf = null;
            channel = null;
            lock = null;
            return new LockGuard(this, true);
          }
          long remaining = deadline - System.nanoTime();
          if (remaining <= 0 || Thread.currentThread().isInterrupted()) {
            return LockGuard.empty();
          }
          long slice = Math.min(POLL_INTERVAL_NANOS, remaining);
          long millis = TimeUnit.NANOSECONDS.toMillis(slice);
          // Splits the slice for Thread.sleep, e.g. 7,500,000 ns remaining gives 7 ms and 500,000
          // ns.
          int nanos = (int) (slice - TimeUnit.MILLISECONDS.toNanos(millis));
          try {
            Thread.sleep(millis, nanos);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LockGuard.empty();
          }
        }
      } finally {
        closeQuietly(lock);
        closeQuietly(channel);
        closeQuietly(raf);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return LockGuard.empty();
    } catch (Exception unexpected) {
      return LockGuard.empty();
    } finally {
      // On success HELD is set and threadLock stays held with the file lock; on failure it is
      // released here.
      if (recursive && HELD.get() == null) threadLock.unlock();
    }
  }

  /**
   * Ignores null and swallows any exception from close.
   */
  public static void closeQuietly(AutoCloseable closeable) {
    if (closeable == null) return;
    try { closeable.close(); } catch (Exception ignored) {}
  }
}
