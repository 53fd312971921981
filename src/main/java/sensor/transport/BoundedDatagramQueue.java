/*
 * Buffers received datagrams between a producer and a consumer thread, with a capacity limit of 1
 * to 64. poll blocks on the queue's own monitor for up to half a second, and close empties the
 * queue and wakes any waiters.
 */
package sensor.transport;

import java.util.ArrayDeque;

/** Owns the bounded datagram queue and its overflow policy. */
public final class BoundedDatagramQueue {

    public final ArrayDeque<Datagram> queue;
    public final int capacity;
    public final int maximumDatagramBytes;
    public final int overflowPolicy;
    /**
     * Guarded by this object's monitor; ReceiveLoop reads it inside synchronized (queue).
     */
    public boolean closed;

    public BoundedDatagramQueue(
        final int configuredCapacity,
        final int configuredMaximumDatagramBytes,
        final int configuredOverflowPolicy
    ) {
        // Capacity must be 1 to 64 and the datagram limit 1 to 65507, the largest UDP payload over
        // IPv4. Any nonzero overflow policy is accepted, including a negative one.
        if (configuredCapacity < 1 || configuredCapacity > 64) {
            throw new IllegalArgumentException("capacity");
        }
        if (configuredMaximumDatagramBytes < 1 || configuredMaximumDatagramBytes > 65507) {
            throw new IllegalArgumentException("maximumDatagramBytes");
        }
        if (configuredOverflowPolicy == 0) {
            throw new IllegalArgumentException("overflowPolicy");
        }
        capacity = configuredCapacity;
        maximumDatagramBytes = configuredMaximumDatagramBytes;
        overflowPolicy = configuredOverflowPolicy;
        queue = new ArrayDeque<>(configuredCapacity);
    }

    /**
     * Idempotent. notifyAll wakes threads blocked in poll, which then find the queue closed and
     * empty and return null.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        queue.clear();
        notifyAll();
    }

    /**
     * Waits at most 500 ms in total, because the remaining time is recomputed after each wakeup.
     * For example, if 300 ms remain, it calls wait(300). Math.max keeps the argument at least 1,
     * since wait(0) would wait with no limit. Returns null on timeout, or when the queue is closed
     * and empty.
     */
    public synchronized Datagram poll() throws InterruptedException {
        final long deadline = System.nanoTime() + 500_000_000L;
        while (queue.isEmpty() && !closed) {
            final long waitNanos = deadline - System.nanoTime();
            if (waitNanos <= 0L) {
                return null;
            }
            wait(Math.max(1L, waitNanos / 1_000_000L));
        }
        return queue.isEmpty() ? null : queue.removeFirst();
    }

}
