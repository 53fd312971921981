/*
 * Runs a delayed retry check for one slot, primary or secondary, of a source session while holding
 * the connection's monitor. It turns the matching throttle's flags into a Ticket, which
 * applyRetryDecision then acts on. A task acts only while it is still the one stored in its slot,
 * so a cancelled or replaced task does nothing.
 */
package app.ais;

import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;

/** Отложенная проверка повтора для одного из двух слотов сессии. */
public final class ConnectTask implements Runnable {
    public final NmeaTcpConnection owner;
    public final SourceState session;
    public final boolean primary;
    public ScheduledFuture future;

    public ConnectTask(NmeaTcpConnection owner, SourceState session, boolean primary) {
        this.owner = owner;
        this.session = session;
        this.primary = primary;
    }

    @Override
    public final void run() {
        NmeaTcpConnection x = owner;
        synchronized (x) {
            SourceState s = session;
            boolean primary = this.primary;
            // Another task or cancelSlot has taken the slot since this task was scheduled, so this
            // run is stale and must leave the slot and throttle alone.
            if ((primary ? s.primarySink : s.secondarySink) != this) {
                return;
            }
            if (primary) {
                s.primarySink = null;
            } else {
                s.secondarySink = null;
            }
            // A decision is made only while the generation check passes and this session is still
            // current; otherwise the throttle is cleared below.
            if (x.generation.isEnabledFor(s.sourceId) && x.currentSession == s) {
                IntervalScheduler retrySchedule = primary ? s.fastThrottle : s.slowThrottle;
                long now = SystemClock.elapsedRealtime();
                Ticket throttleDecision;
                // Only a throttle with both pending and fired set asks for a retry; otherwise
                // state 0 makes applyRetryDecision do nothing.
                if (retrySchedule.pending && retrySchedule.fired) {
                    now = Math.max(0L, now);
                    long delay = 0L;
                    if (retrySchedule.armed) {
                        // Остаток интервала от lastTime; сумма ограничена Long.MAX_VALUE.
                        long start = Math.max(0L, retrySchedule.lastTime);
                        long interval = Math.max(0L, retrySchedule.interval);
                        long end = interval <= Long.MAX_VALUE - start ? start + interval : Long.MAX_VALUE;
                        long windowStart = Math.max(0L, retrySchedule.lastTime);
                        long current = Math.max(0L, now);
                        long windowEnd = Math.max(windowStart, end);
                        int min = 0;
                        if (current >= windowStart && current < windowEnd) {
                            min = 1;
                        }
                        // The delay is what is left of the window [lastTime, lastTime + interval).
                        // With lastTime 1000, interval 5000 and now 3000 it is 3000 ms, and state
                        // 2 reschedules. At now 7000 it is 0, and state 1 retries at once after
                        // re-arming from now.
                        delay = min != 0 ? (windowEnd - current) : 0L;
                    }
                    if (delay == 0L) {
                        retrySchedule.armed = true;
                        retrySchedule.fired = false;
                        retrySchedule.pending = false;
                        retrySchedule.lastTime = now;
                        throttleDecision = new Ticket(1, 0L);
                    } else {
                        throttleDecision = new Ticket(2, Math.max(1L, delay));
                    }
                } else {
                    throttleDecision = new Ticket(0, 0L);
                }
                x.applyRetryDecision(s, primary, throttleDecision);
                return;
            }
            // A stale session gets its throttle cleared, so leftover flags cannot cause a later
            // retry.
            IntervalScheduler retrySchedule = primary ? s.fastThrottle : s.slowThrottle;
            retrySchedule.armed = false;
            retrySchedule.fired = false;
            retrySchedule.pending = false;
            retrySchedule.lastTime = 0L;
        }
    }
}
