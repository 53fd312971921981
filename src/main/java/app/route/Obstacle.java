package app.route;

/**
 * Circle around a point hazard that the rasterizer cleared on a grid; path checks keep segments
 * outside it.
 */
public final class Obstacle {
    public final double x;
    public final double y;
    public final double radius;

    public Obstacle(double x, double y, double radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }
}
