package render;

import app.chart.RenderOptions;
import app.gauge.MapView;
import style.RenderStyle;

/**
 * The scale of a view (its resolution) with the tile size drawn at it and the tiles that cover
 * it; a simplified style draws tiles of twice the size.
 */
public final class ScaleLevel {
    public final TileSet tiles;
    public final double scale;
    public final int zoom;

    public ScaleLevel(TileSet tiles, double scale, int zoom) {
        this.tiles = tiles;
        this.scale = scale;
        this.zoom = zoom;
    }

    public static ScaleLevel compute(app.geo.MapView view, RenderOptions settings, RenderStyle style) {
        int size = MapView.getTileSizeForZoom(view.resolution);
        if (style != null && style.simplified) {
            size = Math.min(67108864, size * 2);
        }
        return new ScaleLevel(new TileSet(view, size), view.resolution, size);
    }
}
