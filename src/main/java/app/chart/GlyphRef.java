/*
 * Pairs a chart header with an index, storing both as given.
 */
package app.chart;

public final class GlyphRef {
    public final ChartHeader raw;
    public final int index;

    public GlyphRef(ChartHeader raw, int index) {
        this.raw = raw;
        this.index = index;
    }
}
