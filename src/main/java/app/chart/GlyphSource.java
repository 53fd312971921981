/*
 * Holds a source index, a FeatureStyle and a scale, plus a volatile slot for a cached ByteReader.
 */
package app.chart;

public final class GlyphSource {
    public final int index;
    public final FeatureStyle zone;
    public final double scale;
    public volatile ByteReader cachedDescriptor;

    public GlyphSource(int index, FeatureStyle zone, double scale) {
        this.index = index;
        this.zone = zone;
        this.scale = scale;
    }
}
