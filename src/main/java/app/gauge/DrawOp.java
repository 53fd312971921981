package app.gauge;

import app.chart.GlyphShape;
import app.chart.LineSegment;
import app.chart.PcPointIcon;
import app.chart.PointLabel;

/**
 * One step of a layer's drawing: a shape (kind 0, or 2 for a smooth shape), a line segment (1),
 * a raster patch (3) or a label (4).
 */
public final class DrawOp {
    public final int kind;
    public final GlyphShape shape;
    public final LineSegment segment;
    public final PcPointIcon raster;
    public final PointLabel label;

    public DrawOp(int kind, GlyphShape shape, LineSegment segment, PcPointIcon raster, PointLabel label) {
        this.kind = kind;
        this.shape = shape;
        this.segment = segment;
        this.raster = raster;
        this.label = label;
    }
}
