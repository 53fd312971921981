/*
 * Pairs a Tile with a long key and delays the tile's release: release marks the reference
 * released, and only when refCount is zero releases the tile and clears it.
 */
package app.gauge;

public final class PageRef {
    public final long key;
    public Tile tile;
    public int refCount;
    public boolean released;

    public PageRef(GridCell page, Tile tile, long key) {
        this.tile = tile;
        this.key = key;
    }

    public final synchronized boolean isAvailable() {
        return tile != null && tile.isLoaded();
    }

    public final synchronized void release() {
        released = true;
        if (refCount == 0) {
            if (tile != null) tile.release();
            tile = null;
        }
    }

}
