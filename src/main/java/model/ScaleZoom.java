package model;

/**
 * A map scale (Mercator units per pixel) and the tile zoom that goes with it.
 */
public final class ScaleZoom {
    public final double scale;
    public final int zoom;

    public ScaleZoom(double scale, int zoom) {
        this.scale = scale;
        this.zoom = zoom;
    }
}
