/*
 * Cached render entry for a key and zoom, holding its lists, size, age and tile handles. Its
 * loaded time, zoom and density come from a TileSnapshot only when the snapshot's name and cells
 * match the entry's key and paths. The static helpers drop one reference from shared handles and
 * free their bitmaps once a handle is both released and unreferenced.
 */
package app.gauge;

import java.util.ArrayList;
import java.util.List;

public final class TileEntry {

    public final String key;
    public final int zoom;
    public final List paths;
    public final List tiles;
    public final List labels;
    public final List routes;
    public final int width;
    public final int height;
    public final int maxAge;
    public final List styles;
    public final long timestamp;
    public final ArrayList startTiles;
    public final ArrayList endTiles;
    public boolean dirty;
    public long loadedTime;
    public int loadedZoom;
    public int loadedDensity;

    public TileEntry(String key, int zoom, List paths, List tiles, List labels,
            List routes, int width, int height, int maxAge, List styles, long timestamp,
            TileSnapshot snapshot, ArrayList startTiles, ArrayList endTiles) {
        // Sentinel values meaning nothing loaded yet; applySnapshot may overwrite them straight
        // after.
        this.loadedTime = Long.MIN_VALUE;
        this.loadedZoom = -1;
        this.loadedDensity = -1;
        this.key = key;
        this.zoom = zoom;
        this.paths = paths;
        this.tiles = tiles;
        this.labels = labels;
        this.routes = routes;
        this.width = width;
        this.height = height;
        this.maxAge = maxAge;
        this.styles = styles;
        this.timestamp = timestamp;
        this.startTiles = startTiles;
        this.endTiles = endTiles;
        applySnapshot(snapshot);
    }

    // Drops one reference from each handle and frees its pages once it is released and unused.
    public static void releaseTiles(ArrayList<ResourceHandle> tiles) {
        for (ResourceHandle tile : tiles) {
            if (tile != null) {
                // Each handle is locked on its own, so count changes and the free step stay
                // together per handle.
                synchronized (tile) {
                    int refCount = tile.refCount;
                    // The count never goes below zero, even on extra release calls.
                    if (refCount > 0) {
                        tile.refCount = refCount - 1;
                    }
                    // closed stops a second free after the handle is already finished.
                    if (tile.refCount == 0 && tile.released && !tile.closed) {
                        PageSet entry = tile.entry;
                        // The dirty flag makes sure a page set's shared bitmaps are freed only
                        // once, even if several handles point at it.
                        if (entry != null && !entry.dirty) {
                            entry.dirty = true;
                            MapView.releaseSharedBitmaps(entry.pages);
                        }
                        tile.entry = null;
                        tile.closed = true;
                    }
                }
            }
        }
    }

    // Drops one reference from each page ref and releases its tile once it is released and unused.
    public static void releaseEntries(ArrayList<PageRef> entries) {
        for (PageRef pageRef : entries) {
            if (pageRef != null) {
                synchronized (pageRef) {
                    int refCount = pageRef.refCount;
                    if (refCount > 0) {
                        pageRef.refCount = refCount - 1;
                    }
                    // No closed flag is kept here; clearing tile afterwards makes later passes
                    // find null and skip the release.
                    if (pageRef.refCount == 0 && pageRef.released) {
                        Tile bitmap = pageRef.tile;
                        if (bitmap != null) {
                            bitmap.release();
                        }
                        pageRef.tile = null;
                    }
                }
            }
        }
    }

    /**
     * A null name is compared as the empty string, matching how TileSnapshot stores a null name.
     */
    public final boolean matches(String name, int zoom, List cells) {
        if (this.zoom != zoom) {
            return false;
        }
        if (name == null) {
            name = "";
        }
        return this.key.equals(name) && this.paths.equals(cells);
    }

    public final void applySnapshot(TileSnapshot snapshot) {
        // Any mismatch, or a null snapshot, resets the loaded fields to their sentinels rather
        // than keeping old values.
        if (snapshot == null || !this.key.equals(snapshot.name) || !this.paths.equals(snapshot.cells)) {
            this.loadedTime = Long.MIN_VALUE;
            this.loadedZoom = -1;
            this.loadedDensity = -1;
            return;
        }
        this.loadedTime = snapshot.timestamp;
        this.loadedZoom = snapshot.zoomLevel;
        this.loadedDensity = snapshot.flags;
    }
}
