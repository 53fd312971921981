package app.chart;

/**
 * One stroked segment of a chart frame's line layer, in the frame's screen pixels: its end
 * points, stroke width and ARGB colour.
 */
public final class LineSegment {
    public final int layer;
    public final int x1;
    public final int y1;
    public final int x2;
    public final int y2;
    public final int width;
    public final int color;

    public LineSegment(int layer, int x1, int y1, int x2, int y2, int width, int color) {
        this.layer = layer;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.width = width;
        this.color = color;
    }
}
