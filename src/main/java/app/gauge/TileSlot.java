/*
 * Slot for one grid cell that owns an optional tile and page set, plus fixed retained, persistent
 * and stale flags; release frees both and clears them.
 */
package app.gauge;

public final class TileSlot {

    public final GridCell bounds;
    public Tile task;
    public PageSet bitmap;
    public final boolean retained;
    public final boolean persistent;
    public final boolean stale;

    public TileSlot(GridCell bounds, Tile task, PageSet bitmap, String reason, boolean retained,
            boolean persistent, boolean stale) {
        this.bounds = bounds;
        this.task = task;
        this.bitmap = bitmap;
        this.retained = retained;
        this.persistent = persistent;
        this.stale = stale;
    }

    public final boolean hasImage() {
        return task != null;
    }

    /**
     * Safe to call twice: both fields are nulled, and the dirty flag keeps the shared bitmaps from
     * being freed again.
     */
    public final void release() {
        Tile tile = this.task;
        if (tile != null) {
            tile.release();
        }
        this.task = null;
        PageSet pageSet = this.bitmap;
        if (pageSet != null && !pageSet.dirty) {
            pageSet.dirty = true;
            MapView.releaseSharedBitmaps(pageSet.pages);
        }
        this.bitmap = null;
    }
}
