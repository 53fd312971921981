/*
 * Holds a ray's start, direction and length. hasValidDirection requires all five values to pass
 * RouteUtils.isFinite, a direction longer than 0.99 and a positive length.
 */
package app.route;

public final class Ray {

    public final double x;
    public final double y;
    public final double dx;
    public final double dy;
    public final double length;

    public Ray(double x, double y, double dx, double dy, double length) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.length = length;
    }

    public boolean hasValidDirection() {
        // The 0.99 threshold accepts (0.6, 0.8) but rejects (0.5, 0.5), whose length is about
        // 0.707.
        return RouteUtils.isFinite(this.x)
                && RouteUtils.isFinite(this.y)
                && RouteUtils.isFinite(this.dx)
                && RouteUtils.isFinite(this.dy)
                && RouteUtils.isFinite(this.length)
                && Math.hypot(this.dx, this.dy) > 0.99d
                && this.length > 0.0d;
    }
}
