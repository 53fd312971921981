/*
 * Owns the UDP NMEA session: start and listen create a WifiMulticastListener with a fresh
 * SessionToken, and reset and close tear it down. sessionCounter and session together decide which
 * token is current, and every teardown bumps the counter so late callbacks from old listeners fail
 * isCurrent. The throttle and pendingTask are shared with SessionToken.onData and Task.run, which
 * touch them under this object's lock. A single-thread executor runs the delayed retry tasks.
 * close is final: afterwards start returns false and the executor is shut down.
 */
package app.fix;

import android.content.Context;

import app.actions.NewsFeed;
import app.ais.CallbackThreadFactory;
import app.ais.Ticket;
import app.chart.cache.WeakLruCache;

import java.io.Closeable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.lordevio.navigation.MainActivity;

import sensor.transport.BoundedDatagramQueue;
import sensor.transport.ReceiveLoop;
import sensor.transport.TransportConfig;
import sensor.transport.WifiMulticastListener;

/**
 * Приёмник NMEA по UDP: управляет текущей транспортной сессией и
 * ограничивает частоту уведомлений о новых данных.
 */
public final class UdpReceiver implements Closeable {
    public WifiMulticastListener session;
    /**
     * At most one retry is scheduled at a time; scheduleRetry does nothing while this is non-null.
     */
    public Task pendingTask;
    /**
     * Incremented by each start for the new token's id and by each reset or failed start, which
     * makes older tokens stale.
     */
    public long sessionCounter;
    public boolean packetBudgetEnabled;
    public boolean closed;
    /**
     * Written inside the lock in onData but volatile, so the counters can be read without it.
     */
    public volatile long packetCount;
    public volatile long acceptedPackets;
    public volatile long rejectedPackets;
    public volatile long lastPacketTime;
    public final RetryState throttle = new RetryState();
    public final Context context;
    public final NmeaParser callback;
    public final NewsFeed manager;
    public final ScheduledThreadPoolExecutor executor;

    public UdpReceiver(MainActivity activity, NmeaParser callback, NewsFeed manager) {
        if (callback == null) {
            throw new IllegalArgumentException("udp nmea argument");
        }
        this.context = activity.getApplicationContext();
        this.callback = callback;
        this.manager = manager;
        // One worker thread. Cancelled retries leave the queue, and delayed or periodic tasks are
        // dropped on shutdown instead of running.
        this.executor = new ScheduledThreadPoolExecutor(
                1, new CallbackThreadFactory(1));
        this.executor.setRemoveOnCancelPolicy(true);
        this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    @Override
    public synchronized void close() {
        // Repeated calls return early, so teardown happens only once.
        if (closed) {
            return;
        }
        closed = true;
        // reset cancels the pending future and closes the listener before the executor stops.
        reset();
        executor.shutdownNow();
    }

    /**
     * Reads unsynchronized fields; onData and Task.run call it while holding this object's lock.
     * All four conditions must hold. For example, a token from before a reset has a sessionId one
     * below the counter and fails.
     */
    public boolean isCurrent(SessionToken callbackSession) {
        return !closed && callbackSession != null
                && callbackSession.connection != null
                && callbackSession.sessionId == sessionCounter
                && callbackSession.connection == session;
    }

    /**
     * Returns true only when the session's state ticket reads 2, or reads 3 on a second look, each
     * read under that ticket's lock. With no session it returns false.
     */
    public synchronized boolean isRunning() {
        WifiMulticastListener current = session;
        if (current != null) {
            Ticket status = current.state;
            int state;
            synchronized (status) {
                state = status.state;
            }
            if (state != 2) {
                Ticket again = session.state;
                int stateAgain;
                synchronized (again) {
                    stateAgain = again.state;
                }
                if (stateAgain != 3) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void scheduleRetry(SessionToken owner, long delayMs) {
        // Stale tokens are ignored, and an existing pendingTask keeps at most one retry queued.
        if (!isCurrent(owner) || pendingTask != null) {
            return;
        }
        Task task = new Task(this, owner);
        pendingTask = task;
        try {
            // The delay is at least 1 ms. The returned future is stored in task.list so that
            // reset, a failed start and onData can cancel it.
            task.list = executor.schedule(task, Math.max(1L, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignore) {
            // When a shut-down executor rejects the task, the placeholder is dropped and throttled
            // is cleared, so a later packet in the window can try to schedule again.
            if (pendingTask == task) {
                pendingTask = null;
                throttle.throttled = false;
            }
        }
    }

    public boolean start(TransportConfig options) {
        if (closed) {
            return false;
        }
        // reset bumps the counter, cancels any retry and closes the previous listener. The parser,
        // counters and throttle are then cleared so the new session starts from zero.
        reset();
        callback.reset();
        packetCount = 0L;
        acceptedPackets = 0L;
        rejectedPackets = 0L;
        lastPacketTime = 0L;
        throttle.armed = false;
        throttle.throttled = false;
        throttle.lastMillis = 0L;

        // The token gets the freshly incremented counter, so it stays current until the next reset
        // or failed start.
        SessionToken token = new SessionToken(this, ++sessionCounter);
        WifiMulticastListener listener = new WifiMulticastListener(context, options, token);
        // The listener's constructor receives the token, but connection must still be null
        // afterwards; otherwise start throws.
        if (token.connection != null) {
            throw new IllegalStateException("udp-session-owner");
        }
        token.connection = listener;
        session = listener;
        started: {
            Thread dispatchThread;
            Thread receiveThread;
            synchronized (listener) {
                Ticket status = listener.state;
                long generation;
                // The ticket's stamp is bumped and its state moved to 2 only from a state other
                // than 2, 3 or 4. That generation goes to both ReceiveLoop threads; any other
                // state gives -1 and leads to the failure path.
                synchronized (status) {
                    int state = status.state;
                    if (state != 2 && state != 3 && state != 4) {
                        generation = status.stamp + 1L;
                        status.stamp = generation;
                        status.state = 2;
                    } else {
                        generation = -1L;
                    }
                }
                if (generation < 0L) {
                    break started;
                }
                // The listener's counters are zeroed and a queue sized from its config is built
                // before either thread exists.
                listener.receivedCount.set(0L);
                listener.rejectedCount.set(0L);
                listener.droppedCount.set(0L);
                listener.oversizedCount.set(0L);
                listener.errorCount.set(0L);
                listener.status = 1;
                TransportConfig config = listener.config;
                BoundedDatagramQueue queue = new BoundedDatagramQueue(
                        config.queueCapacity, config.maxDatagramBytes, config.retryLimit);
                listener.packetQueue = queue;
                // Two daemon threads run the ReceiveLoop in modes 0 and 1 over one queue. The
                // dispatch thread is the one stored as watchdogThread.
                dispatchThread = new Thread(new ReceiveLoop(listener, generation, queue, 0), "sensor-wifi-dispatch");
                receiveThread = new Thread(new ReceiveLoop(listener, generation, queue, 1), "sensor-wifi-receive");
                dispatchThread.setDaemon(true);
                receiveThread.setDaemon(true);
                dispatchThread.setPriority(4);
                receiveThread.setPriority(4);
                listener.watchdogThread = dispatchThread;
                listener.receiveThread = receiveThread;
            }
            listener.notifyStatus(1);
            dispatchThread.start();
            receiveThread.start();
            // Checked again after the threads start. If the session was replaced meanwhile,
            // control falls through to the cleanup below.
            if (isCurrent(token)) {
                return true;
            }
        }
        // Session state is undone only when this listener is still the session, so a newer session
        // is left alone. The listener is closed in every failure case.
        if (session == listener) {
            sessionCounter++;
            session = null;
            Task task = pendingTask;
            pendingTask = null;
            if (task != null) {
                Future future = (ScheduledFuture) task.list;
                if (future != null) {
                    future.cancel(false);
                }
            }
            throttle.armed = false;
            throttle.throttled = false;
            throttle.lastMillis = 0L;
        }
        listener.close();
        return false;
    }

    public synchronized boolean listen(int localPort, String bindAddress) {
        // Ports outside 1..65535 throw before any session state changes.
        if (localPort < 1 || localPort > 65535) {
            throw new IllegalArgumentException("local-port");
        }
        WeakLruCache options = new WeakLruCache(1, localPort, 0, "");
        options.evictions = 8192;
        // A null or blank bindAddress leaves order unset, and a non-blank one is trimmed first.
        String address = bindAddress == null ? "" : bindAddress.trim();
        if (address.length() > 0) {
            options.order = address;
        }
        return start(new TransportConfig(options));
    }

    /**
     * The counter is bumped first, so callbacks racing this teardown fail isCurrent. cancel(false)
     * does not interrupt a retry already running; that retry stops at Task's pendingTask identity
     * check.
     */
    public void reset() {
        sessionCounter++;
        Task task = pendingTask;
        pendingTask = null;
        if (task != null) {
            Future future = (ScheduledFuture) task.list;
            if (future != null) {
                future.cancel(false);
            }
        }
        throttle.armed = false;
        throttle.throttled = false;
        throttle.lastMillis = 0L;
        WifiMulticastListener running = session;
        // The session is cleared before the old listener is closed, so isCurrent already fails for
        // its token.
        session = null;
        if (running != null) {
            running.close();
        }
    }
}
