package app.actions;

import app.geo.LatLng;

/** Where a list of nearby points was opened for: its centre, from which the distances are shown. */
public final class ChartData {
    public final LatLng center;

    public ChartData(LatLng center) {
        this.center = center;
    }
}
