package app.basemap;

import android.graphics.Path;

/**
 * One land polygon ready to draw: its path, relative to (originX, originY) and shrunk by scale,
 * and its box in Mercator coordinates.
 */
public final class BaseShape {
    public final Path path;
    public final float originX;
    public final float originY;
    public final float scale;
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;

    public BaseShape(Path path, float originX, float originY, float scale,
                     float minX, float minY, float maxX, float maxY) {
        this.path = path;
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
