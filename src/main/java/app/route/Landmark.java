/*
 * Named landmark whose latitude and longitude are converted to Mercator X and Y once, at
 * construction. The constructor takes latitude before longitude.
 */
package app.route;

import app.geo.GeoUtils;

public final class Landmark {

    public final String name;
    public final double height;
    public final boolean hasDraw;
    public final double mercatorX;
    public final double mercatorY;

    public Landmark(String name, double lat, double lng, double height, boolean hasDraw) {
        this.name = name;
        this.height = height;
        this.hasDraw = hasDraw;
        this.mercatorX = GeoUtils.lngToMercatorX(lng);
        this.mercatorY = GeoUtils.latToMercatorY(lat);
    }
}
