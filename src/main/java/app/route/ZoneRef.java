/*
 * Pairs a LatLng with an integer index, both fixed at construction.
 */
package app.route;

import app.geo.LatLng;

public final class ZoneRef {

    public final LatLng zone;
    public final int index;

    public ZoneRef(LatLng zone, int index) {
        this.zone = zone;
        this.index = index;
    }
}
