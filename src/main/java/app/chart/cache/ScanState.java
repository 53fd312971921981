/*
 * Mutable holder of a ready flag and the current SessionRecord.
 */
package app.chart.cache;

public final class ScanState {

    public boolean ready;
    public SessionRecord record;
}
