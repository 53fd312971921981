/*
 * One holder's share of the lease counter kept by MulticastSupport; closing it once decrements the
 * count under the shared object's monitor.
 */
package sensor.transport;

import app.actions.TrackFileFilter;

import app.route.ChartReader;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

/** One lease on the reference-counted shared multicast lock. */
public final class TransportLease implements Closeable {

    public final ChartReader pool;
    public final AtomicBoolean closed = new AtomicBoolean();

    public TransportLease(final ChartReader sharedTransport) {
        pool = sharedTransport;
    }

    @Override
    public void close() {
        // compareAndSet allows only one decrement per lease, even if close is called twice.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        synchronized (pool) {
            // The count never drops below zero, even if it is already zero here.
            if (pool.position <= 0) {
                return;
            }
            pool.position--;
            // When the last lease closes, acquireWakeLock is called on source, whereas acquire
            // called it on data for the first lease.
            if (pool.position == 0) {
                ((TrackFileFilter) pool.source).acquireWakeLock();
            }
        }
    }

}
