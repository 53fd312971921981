/*
 * Pairs a polyline with a distance, turning negative distances into zero.
 */
package app.route;

public final class PathDistance {
    public final Polyline path;
    public final double distance;

    public PathDistance(Polyline path, double distance) {
        this.path = path;
        this.distance = Math.max(0.0, distance);
    }
}
