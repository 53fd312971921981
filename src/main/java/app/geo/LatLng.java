/*
 * Immutable point whose finite latitude is clamped to [-90, 90] and whose longitude is wrapped to
 * [-180, 180]; NaN or infinite parts are kept as given.
 */
package app.geo;

public final class LatLng {
    public final double lat, lng;

    public LatLng(double lat, double lng) {
        if (Double.isFinite(lat)) {
            lat = Math.max(-90, Math.min(90, lat));
        }
        this.lat = lat;
        this.lng = wrapLongitude(lng);
    }

    public static double wrapLongitude(double lng) {
        if (!Double.isFinite(lng)) return lng;
        double r = lng % 360.0;
        if (r < -180.0) return r + 360.0;
        return r > 180.0 ? r - 360.0 : r;
    }

    /**
     * Great-circle meters on a sphere of EARTH_RADIUS_METERS; one degree of latitude gives about
     * 111,195 m. max(0, 1 - x) keeps rounding from taking the square root of a negative number.
     */
    public static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.lat);
        double lat2 = Math.toRadians(b.lat);
        double deltaLat = Math.toRadians(b.lat - a.lat);
        double deltaLng = Math.toRadians(b.lng - a.lng);

        double s1 = Math.sin(deltaLat / 2);
        double s2 = Math.sin(deltaLng / 2);
        double c1 = Math.cos(lat1);
        double c2 = Math.cos(lat2);

        // Haversine formula
        double x = s1 * s1 + c1 * c2 * s2 * s2;
        double c = 2 * Math.atan2(Math.sqrt(x), Math.sqrt(Math.max(0, 1 - x)));

        return GeoUtils.EARTH_RADIUS_METERS * c;
    }
}
