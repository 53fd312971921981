/*
 * Immutable record pairing a key and a ZoneType with a ratio, two flags and a note, all stored as
 * given.
 */
package app.chart.cache;

import app.route.ZoneType;

public final class ChartRef {
    public final String key;
    public final ZoneType data;
    public final double ratio;
    public final boolean flagged;
    public final boolean hidden;
    public final String note;

    /**
     * The third argument, x, is the value kept in the ratio field.
     */
    public ChartRef(String key, ZoneType data, double x, boolean flagged, boolean hidden, String note) {
        this.key = key;
        this.data = data;
        this.ratio = x;
        this.flagged = flagged;
        this.hidden = hidden;
        this.note = note;
    }
}
