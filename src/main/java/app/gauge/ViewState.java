package app.gauge;

import app.geo.LatLng;

/** The map view's camera (centre, zoom, rotation and view mode) kept before an auto-route preview moves it. */
public final class ViewState {
    public final LatLng center;
    public final double zoomLevel;
    public final float rotation;
    public final int viewMode;

    public ViewState(LatLng center, double zoomLevel, float rotation, int viewMode) {
        this.center = center;
        this.zoomLevel = zoomLevel;
        this.rotation = rotation;
        this.viewMode = viewMode;
    }
}
