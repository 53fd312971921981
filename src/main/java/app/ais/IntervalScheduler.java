package app.ais;

/** Coalesces ticks so that at most one ticket is enqueued per interval. */
public final class IntervalScheduler {
    public final long interval;

    public boolean armed;

    public boolean fired; // set when a tick arrives before the deadline

    public boolean pending; // a ticket was enqueued since the last arm

    public long lastTime;

    public IntervalScheduler(long intervalMillis) {
        // The interval must be at least 1 ms.
        if (intervalMillis < 1) {
            throw new IllegalArgumentException("callback-interval");
        }
        interval = intervalMillis;
    }

    /**
     * Arms the schedule when it is not armed or its deadline has passed; otherwise enqueues at most one
     * ticket, carrying the remaining delay, until the next arm.
     */
    public Ticket tick(long nowMillis) {
        // Negative clock values are treated as zero.
        long now = max0(nowMillis);
        // Example: with interval 1000 armed at 5000, a tick at 5300 returns ENQUEUED with stamp
        // 700. A tick at 5600 returns NONE, and a tick at 6000 re-arms with IDLE.
        long remainingDelay = !armed ? 0L : deadlineRemaining(now);
        if (!armed || remainingDelay == 0) {
            // Initial arm, and repeated-arm.
            armed = true;
            fired = false;
            pending = false;
            lastTime = now;
            return new Ticket(Ticket.IDLE, 0);
        }
        // Still within the interval.
        fired = true;
        if (pending) {
            return new Ticket(Ticket.NONE, 0);
        }
        pending = true;
        return new Ticket(Ticket.ENQUEUED, Math.max(1, remainingDelay));
    }

    private long deadlineRemaining(long now) {
        long last = max0(lastTime);
        long span = max0(interval);
        // The deadline saturates at Long.MAX_VALUE instead of overflowing.
        long deadline = span > Long.MAX_VALUE - last ? Long.MAX_VALUE : last + span;
        // Time left until the deadline; zero when the clock is before the last arm or past the deadline.
        return comparison(last, deadline, now);
    }

    private long comparison(long last, long deadline, long now) {
        long start = max0(last);
        now = max0(now);
        long reference = Math.max(start, deadline);
        // Returns zero if the clock is behind the last arm, which makes the caller re-arm.
        return now >= start && now < reference ? reference - now : 0;
    }

    private long max0(long value) {
        return Math.max(0L, value);
    }

}
