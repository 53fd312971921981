/*
 * Groups the point candidate, palette record and GlyphStyle for one record; each is stored as
 * given.
 */
package app.chart;

public final class RecordBundle {
    public final PointCandidate candidate;
    public final PaletteRecord palette;
    public final GlyphStyle resource;

    public RecordBundle(PointCandidate candidate, PaletteRecord palette, GlyphStyle resource) {
        this.candidate = candidate;
        this.palette = palette;
        this.resource = resource;
    }

}
