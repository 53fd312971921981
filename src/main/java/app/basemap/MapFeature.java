package app.basemap;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * One polygon feature: its rings and their bounding box in Mercator coordinates.
 */
public final class MapFeature {
    /**
     * Elements are Ring objects; BaseMap.buildIndex casts them so.
     */
    public final List rings;
    /**
     * The box offsets and scales every ring point when building the path.
     */
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;

    public MapFeature(ArrayList rings, float minX, float minY, float maxX, float maxY) {
        this.rings = Helpers.unmodifiableCopy(rings);
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
