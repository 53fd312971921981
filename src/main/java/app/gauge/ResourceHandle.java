package app.gauge;

/**
 * Reference-counted handle on a {@link PageSet}. Once released with no outstanding references,
 * the pages are freed and the binding is dropped.
 */
public final class ResourceHandle {

    public final long createdAt;
    public final long entryId;

    public PageSet entry;
    public int refCount;
    public boolean closed;
    public boolean released;

    public ResourceHandle(GridCell cell, PageSet entry, long createdAt) {
        this.entry = entry;
        this.createdAt = createdAt;
        // entryId is copied from the entry's totalLength, or 0 when there is no entry.
        this.entryId = entry == null ? 0L : entry.totalLength;
    }

    /**
     * Only the first call with no references frees anything. Later calls only set released again.
     */
    public final synchronized void release() {
        released = true;
        if (refCount == 0 && !closed) {
            PageSet pinned = entry;
            // The dirty flag keeps the same pages from being released twice.
            if (pinned != null && !pinned.dirty) {
                pinned.dirty = true;
                MapView.releaseSharedBitmaps(pinned.pages);
            }
            entry = null;
            closed = true;
        }
    }
}
