package render;

import app.gauge.MapView;

import java.util.Collections;
import java.util.List;

/**
 * The tile cells of one size that cover a view: prepare lists them, commit makes them current.
 */
public final class TileSet {
    public final app.geo.MapView view;
    public final int size;
    public List pending = Collections.EMPTY_LIST;
    public List cells = Collections.EMPTY_LIST;

    public TileSet(app.geo.MapView view, int size) {
        this.view = view;
        this.size = size;
    }

    public void prepare() {
        pending = MapView.getTilesForBounds(view, size);
    }

    public void commit() {
        cells = pending;
    }
}
