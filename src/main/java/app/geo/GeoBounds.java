/*
 * Holds a box as the lower and higher of two latitudes plus two longitudes wrapped into [-180,
 * 180], kept in their given order.
 */
package app.geo;

public final class GeoBounds {
    public final double minEdge, maxEdge, startAngle, endAngle;

    public GeoBounds(double lat1, double lon1, double lat2, double lon2) {
        this.minEdge = Math.min(lat1, lat2);
        this.maxEdge = Math.max(lat1, lat2);
        this.startAngle = wrapDegrees(lon1);
        this.endAngle = wrapDegrees(lon2);
    }

    public static double wrapDegrees(double degrees) {
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) return degrees;
        // Java's % keeps the dividend's sign, so 540 gives 180 and -190 gives 170.
        degrees = degrees % 360.0;
        if (degrees < -180.0) degrees += 360.0;
        else if (degrees > 180.0) degrees -= 360.0;
        return degrees;
    }
}
