package app.gauge;

import java.util.List;

/**
 * The bounds of a layout that are filled from one source tile.
 */
public final class SourceTiles {
    public final Tile source;
    public final List bounds;

    public SourceTiles(Tile source, List bounds) {
        this.source = source;
        this.bounds = bounds;
    }
}
