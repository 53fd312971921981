/*
 * An optional map anchor holding an index, projected x and y, and a zoom; a negative index means
 * the anchor is absent.
 */
package app.route;

import app.geo.GeoUtils;
import app.geo.LatLng;

public final class OptionalAnchor {
    public final int index;
    public final double x;
    public final double y;
    public final double zoom;

    public OptionalAnchor(int index, double x, double y, double zoom) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public static OptionalAnchor empty() {
        return new OptionalAnchor(-1, Double.NaN, Double.NaN, Double.NaN);
    }

    public final boolean isPresent() {
        return index >= 0;
    }

    /**
     * Returns fallback when the anchor is absent or zoom is at most 1.0. Otherwise converts y
     * through mercatorYToLat and x through xToLng into a new LatLng.
     */
    public final LatLng project(LatLng fallback) {
        if (!isPresent() || zoom <= 1.0) {
            return fallback;
        }
        double latitude = GeoUtils.mercatorYToLat(y);
        double longitude = GeoUtils.xToLng(x);
        return new LatLng(latitude, longitude);
    }
}
