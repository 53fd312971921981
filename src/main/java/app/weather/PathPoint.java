/*
 * Pairs a route location with its distance from the start; buildForecast reads both for each route
 * point.
 */
package app.weather;

import app.geo.LatLng;

public final class PathPoint {
    public final LatLng location;
    public final double distanceFromStartMeters;

    public PathPoint(LatLng location,
                     double distanceFromStartMeters) {
        this.location = location;
        this.distanceFromStartMeters =
                distanceFromStartMeters;
    }
}
