package app.gauge;

import app.chart.ChartTarget;
import app.chart.GlyphShape;

/**
 * A chart item in the map view's draw order: its kind (0 shape, 1 object, 2 smooth shape, 3 icon,
 * 4 label), layer, the shape it carries (kind 0 and 2) and its position in the source lists.
 */
public class OverlayItem extends ChartTarget {
    public int kind;
    public int layer;
    public GlyphShape feature;
    public int sequence;
}
