package app.chart;

/**
 * Small immutable pair of long values.
 */
public final class LongPair {
    public final long first;
    public final long second;

    /**
     * No equals or hashCode is defined, so two pairs compare by identity.
     */
    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}
