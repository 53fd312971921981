/*
 * Pairs a CommerceApi position with a distance; the constructor's string argument is ignored.
 */
package app.chart.cache;

import app.route.CommerceApi;

public final class ScalePoint {
    public final CommerceApi position;
    public final double distance;

    public ScalePoint(CommerceApi position, double distance, String unused) {
        this.position = position;
        this.distance = distance;
    }
}
