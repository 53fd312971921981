/*
 * Immutable holder tying a GlyphSpec to a Bounds value and a path string; the constructor stores
 * its three arguments unchanged.
 */
package app.chart.cache;

import app.chart.Bounds;
import app.chart.GlyphSpec;

public final class ChartBinding {
    public final GlyphSpec source;
    public final Bounds format;
    public final String path;

    public ChartBinding(GlyphSpec source, Bounds format, String path) {
        this.source = source;
        this.format = format;
        this.path = path;
    }
}
