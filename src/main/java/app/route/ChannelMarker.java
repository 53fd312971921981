package app.route;

/**
 * A gate between two marks, or a leading line from one mark (first and second null, the numbers
 * NaN). line runs across the gate through its midpoint; width is the swath it must let through.
 * (ux, uy) is the unit direction from the first mark to the second, (sideX, sideY) its normal, and
 * distance the gap between the marks, by which candidate gates are ranked.
 */
public final class ChannelMarker {
    public final Polyline line;
    public final double width;
    public final Hazard2 first;
    public final Hazard2 second;
    public final double midX;
    public final double midY;
    public final double ux;
    public final double uy;
    public final double sideX;
    public final double sideY;
    public final double distance;

    public ChannelMarker(Polyline line, double width, Hazard2 first, Hazard2 second, double midX,
                         double midY, double ux, double uy, double sideX, double sideY,
                         double distance) {
        this.line = line;
        this.width = width;
        this.first = first;
        this.second = second;
        this.midX = midX;
        this.midY = midY;
        this.ux = ux;
        this.uy = uy;
        this.sideX = sideX;
        this.sideY = sideY;
        this.distance = distance;
    }
}
