package app.ais;

/**
 * Result of {@link IntervalScheduler#tick}: a state and a stamp. A pending ticket can be marked as
 * delivered once; both checks are synchronized.
 */
public final class Ticket {
    static final int IDLE = 1;

    static final int NONE = 0;

    /**
     * ENQUEUED equals WORK_PENDING, so a ticket returned as ENQUEUED can be marked delivered.
     */
    static final int ENQUEUED = 2;

    private static final int WORK_PENDING = 2;

    private static final int WORK_DELIVERED = 3;

    public int state;

    public long stamp;

    public Ticket(int state, long stamp) {
        this.state = state;
        this.stamp = stamp;
    }

    public synchronized boolean isAwaiting(long expectedStamp) {
        // This is true only for a matching stamp while pending or delivered; IDLE and NONE tickets
        // never qualify.
        return expectedStamp == stamp && (state == WORK_PENDING || state == WORK_DELIVERED);
    }

    public synchronized boolean markDelivered(long expectedStamp) {
        // Only the first call succeeds; later calls see the delivered state and return false.
        if (expectedStamp != stamp || state != WORK_PENDING) {
            return false;
        }
        state = WORK_DELIVERED;
        return true;
    }

    public Ticket() {}
}
