/*
 * Mutable tally of hit, miss, eviction, byte and time counts, held in plain fields with no
 * locking.
 */
package app.chart.cache;

public final class Counters {

    public int hits;
    public int misses;
    public int evictions;
    public long bytesIn;
    public long bytesOut;
    public long nanos;
}
