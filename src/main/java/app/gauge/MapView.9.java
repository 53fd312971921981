/*
 * A custom Android view that holds the current tile layout for a map and clears its background
 * rendering state when it leaves the window. updateLayout compares new tile and label placements
 * with the installed TileLayout and returns that layout when nothing differs. Otherwise it builds
 * a new layout, taking one reference on each distinct tile and label handle, and releases the
 * handles of the layout it replaces. onDetachedFromWindow empties the caches and key sets, ends
 * the worker thread under the shared lock, removes posted callbacks and frees the tint overlay
 * bitmap.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import app.actions.TransformState;
import app.chart.ChartRenderWorker;
import app.gauge.TileEntry;
import app.gauge.TileRequest;
import app.util.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MapView extends View {
    public boolean workerStarted;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * Incremented on detach under lock, so each detach starts a new generation value.
     */
    public long workerGeneration;
    /**
     * Sequence number of the most recently installed layout; a newly built layout gets this value
     * plus one, and it is stored back only when that layout is installed.
     */
    public long layoutSequence;
    /**
     * Installed layout; updateLayout either returns it unchanged or replaces and releases it.
     */
    public TileLayout currentLayout;
    public long frameTime;
    public ChartRenderWorker chartState;
    public boolean followMode;
    public int trainFrame;
    public boolean routeReady;
    public boolean nightMode;
    public int totalFrames;
    public int bottomPadding;
    public float zoom;
    public boolean mapDark;
    public final RectF trainBounds = new RectF();
    public final Path arrowPath;
    public final Path outlinePath;
    public final Path shadowPath;
    public final RectF boundsEnd;
    public final TransformState axisRenderer;
    public final AxisStyle axisStyle;
    public final float[] angleBuffer;
    public final String[] labelTexts;
    public final float[] labelWidths;
    public final Paint.FontMetrics fontMetrics;
    public final MapViewRunnable redrawTask;
    public final MapViewRunnable refreshTask;
    public final float[] scratchA;
    public final float[] scratchB;
    public float[] edgeBuffer;
    public final float[] scratchD;
    public final float[] scratchE;
    public final float[] scratchG;
    public final float[] scratchJ;
    public final float[] scratchL;
    public SceneRenderer sceneRenderer;
    /**
     * Volatile, so a frame stored by one thread is visible to readers on another without taking
     * lock.
     */
    public volatile TileEntry currentFrame;
    public TileRequest pendingRequest;
    public int tileRadius;
    public double centerLat;
    public final LinkedHashMap tileCache;
    public final HashSet pendingKeys;
    public final HashSet readyKeys;
    public final HashSet failedKeys;
    public final ArrayList dirtyNodes;
    /**
     * Monitor that guards the worker thread, handler, generation and key sets together, as
     * onDetachedFromWindow shows.
     */
    public final Object lock;
    public final TintOverlay tintOverlay;

    // Reuses the current layout when the inputs are unchanged; otherwise builds a new layout,
    // retaining its tiles and labels, and installs it in place of the previous one.
    public final TileLayout updateLayout(String layerKey, int level, List regions, List tiles, List labels,
            LayoutListener listener) {
        // All three lists must be non-empty and of equal length, since tiles and labels are
        // matched to regions by index; otherwise the method returns null and leaves the current
        // layout alone, and a null tiles list throws here.
        if (regions != null && !regions.isEmpty() && tiles.size() == regions.size() && labels != null
                && labels.size() == regions.size()) {
            String safeKey;
            // A null key is treated as the empty key, both for matching the previous layout and
            // for building a new one.
            if (layerKey == null) {
                safeKey = "";
            } else {
                safeKey = layerKey;
            }
            TileLayout previous = currentLayout;
            int missing = 0;
            // Reuse is possible only when the previous layout matches the key, level and regions;
            // sameKey is also used at the end to fall back to the previous layout if building
            // fails.
            boolean sameKey = previous != null && previous.matches(safeKey, level, regions);
            // Any difference found below breaks out of this block and leads to a rebuild; reaching
            // the end of both loops means every placement is unchanged.
            reuse: {
                if (previous != null && sameKey) {
                    List oldTiles = previous.tiles;
                    if (oldTiles.size() == tiles.size()) {
                        List oldLabels = previous.labels;
                        if (oldLabels.size() == labels.size()) {
                            for (int n = 0; n < oldTiles.size(); n++) {
                                TilePlacement before = (TilePlacement) oldTiles.get(n);
                                TilePlacement after = (TilePlacement) tiles.get(n);
                                // Identical references are unchanged; otherwise both must be
                                // non-null with the same resolved flag, equal bounds, equal source
                                // bounds (two nulls count as equal) and the very same tile handle.
                                if (before != after) {
                                    if (before == null || after == null || before.resolved != after.resolved
                                            || !before.bounds.equals(after.bounds)) {
                                        break reuse;
                                    }
                                    TileBounds afterSource = after.sourceBounds;
                                    TileBounds beforeSource = before.sourceBounds;
                                    if ((beforeSource == null ? afterSource != null : !beforeSource.equals(afterSource))
                                            || before.tile != after.tile) {
                                        break reuse;
                                    }
                                }
                            }
                            // Labels are compared by the same rules as tiles, except that the
                            // label tile must be the same reference.
                            for (int n = 0; n < oldLabels.size(); n++) {
                                LabelPlacement before = (LabelPlacement) oldLabels.get(n);
                                LabelPlacement after = (LabelPlacement) labels.get(n);
                                if (before != after) {
                                    if (before == null || after == null || before.resolved != after.resolved
                                            || !before.bounds.equals(after.bounds)) {
                                        break reuse;
                                    }
                                    TileBounds afterSource = after.sourceBounds;
                                    TileBounds beforeSource = before.sourceBounds;
                                    if ((beforeSource == null ? afterSource != null : !beforeSource.equals(afterSource))
                                            || before.labelTile != after.labelTile) {
                                        break reuse;
                                    }
                                }
                            }
                            // An unchanged layout keeps its handles and sequence and only takes
                            // the new listener.
                            previous.setListener(listener);
                            return previous;
                        }
                    }
                }
            }
            // Computed up front but stored in layoutSequence only if the new layout is installed,
            // so a failed build uses no sequence number.
            long sequence = layoutSequence + 1L;
            TileLayout built;
            build: {
                if (!regions.isEmpty() && regions.size() == tiles.size() && regions.size() == labels.size()) {
                    ArrayList tileHandles = new ArrayList<>();
                    // Identity maps make sure a handle shared by several placements is acquired
                    // and later released only once per layout.
                    IdentityHashMap seenTiles = new IdentityHashMap<>();
                    ArrayList labelHandles = new ArrayList<>();
                    IdentityHashMap seenLabels = new IdentityHashMap<>();
                    // Groups placement bounds by the tile source of their handle, in first-seen
                    // order, to form the layout's SourceTiles list.
                    LinkedHashMap boundsBySource = new LinkedHashMap<>();
                    Iterator iterator = tiles.iterator();
                    int fallback = 0;
                    int exact = 0;
                    // Tiles are scanned first, and the label pass runs inside the end-of-iteration
                    // branch; any invalid placement or lost handle breaks out of this loop, which
                    // leaves built null.
                    scan: while (true) {
                        if (!iterator.hasNext()) {
                            ArrayList groups = new ArrayList<>(boundsBySource.size());
                            for (Map.Entry entry : (Set<Map.Entry>) boundsBySource.entrySet()) {
                                groups.add(new SourceTiles((TileSource) entry.getKey(),
                                        Collections.unmodifiableList((List) entry.getValue())));
                            }
                            ArrayList inside = new ArrayList<>();
                            // Each label placement must be non-null with non-null bounds, and a
                            // placement with a label tile or a resolved flag must also have source
                            // bounds; any other placement aborts the whole build.
                            for (LabelPlacement placement : (List<LabelPlacement>) labels) {
                                if (placement != null) {
                                    TileBounds bounds = placement.bounds;
                                    if (bounds != null) {
                                        LabelTile labelTile = placement.labelTile;
                                        boolean resolved = placement.resolved;
                                        if ((labelTile == null || placement.sourceBounds != null)
                                                && (!resolved || placement.sourceBounds != null)) {
                                            if ((resolved || labelTile != null) && bounds != null) {
                                                bounds.equals(placement.sourceBounds);
                                            }
                                            LabelTile retained = placement.labelTile;
                                            if (retained != null && !seenLabels.containsKey(retained)) {
                                                LabelTile acquired = placement.labelTile;
                                                acquire: {
                                                    // The check and the increment happen under the
                                                    // handle's own monitor, so a handle that is already
                                                    // released is never given a new reference.
                                                    synchronized (acquired) {
                                                        if (!acquired.released) {
                                                            acquired.refCount++;
                                                            break acquire;
                                                        }
                                                    }
                                                    // On failure every handle taken so far, tiles and
                                                    // labels alike, is handed back before the build is
                                                    // abandoned.
                                                    TileLayout.releaseTiles(tileHandles);
                                                    TileLayout.releaseLabels(labelHandles);
                                                    break scan;
                                                }
                                                seenLabels.put(placement.labelTile, Boolean.TRUE);
                                                labelHandles.add(placement.labelTile);
                                            }
                                            LabelTile source = placement.labelTile;
                                            LabelSet set;
                                            if (source == null) {
                                                set = null;
                                            } else {
                                                set = source.labelSet;
                                            }
                                            if (set != null && !set.labels.isEmpty()) {
                                                // Labels are kept if they fall inside the
                                                // placement's half-open area: with area x 0 and
                                                // right 256, a label at x 255 is kept and one at x
                                                // 256 is not, so a label on a shared edge belongs to
                                                // one tile only.
                                                for (Label label : (List<Label>) set.labels) {
                                                    if (label != null) {
                                                        TileBounds area = placement.bounds;
                                                        double labelX = label.x;
                                                        double labelY = label.y;
                                                        if (labelX >= area.x && labelX < area.right()
                                                                && labelY >= area.y && labelY < area.bottom()) {
                                                            inside.add(label);
                                                        }
                                                    }
                                                }
                                            }
                                            continue;
                                        }
                                    }
                                }
                                TileLayout.releaseTiles(tileHandles);
                                TileLayout.releaseLabels(labelHandles);
                                break scan;
                            }
                            // The collected labels are sorted by Label.ORDER before the layout is
                            // built.
                            Collections.sort(inside, Label.ORDER);
                            // Regions, tiles and labels are copied through Lists.copyOf, so later
                            // changes to the caller's lists are not meant to reach the new layout.
                            built = new TileLayout(safeKey, level, Lists.copyOf(regions), Lists.copyOf(tiles),
                                    Lists.copyOf(labels), Collections.unmodifiableList(groups), exact, fallback,
                                    missing, Collections.unmodifiableList(inside), sequence, listener, tileHandles,
                                    labelHandles);
                            break build;
                        }
                        // Tile placements follow the same validity rule as labels: non-null, with
                        // bounds, and with source bounds whenever a tile is present or the
                        // placement is resolved.
                        TilePlacement placement = (TilePlacement) iterator.next();
                        if (placement != null) {
                            TileBounds bounds = placement.bounds;
                            if (bounds != null) {
                                TileHandle tile = placement.tile;
                                boolean resolved = placement.resolved;
                                if ((tile == null || placement.sourceBounds != null)
                                        && (!resolved || placement.sourceBounds != null)) {
                                    // Each valid placement is counted once: with no tile and not
                                    // resolved it is missing; with bounds equal to its source
                                    // bounds it is exact; otherwise, for example a tile whose
                                    // source covers other bounds, it is fallback.
                                    if (!resolved && tile == null) {
                                        missing++;
                                    } else if (bounds != null && bounds.equals(placement.sourceBounds)
                                            && (placement.resolved || placement.tile != null)) {
                                        exact++;
                                    } else {
                                        fallback++;
                                    }
                                    TileHandle retained = placement.tile;
                                    if (retained != null && !seenTiles.containsKey(retained)) {
                                        TileHandle acquired = placement.tile;
                                        acquire: {
                                            synchronized (acquired) {
                                                // A handle that is no longer valid gets no
                                                // reference; the tiles taken so far are handed back
                                                // and the build is abandoned. Labels have not been
                                                // acquired yet at this point, so none are released.
                                                if (acquired.isValid()) {
                                                    acquired.refCount++;
                                                    break acquire;
                                                }
                                            }
                                            TileLayout.releaseTiles(tileHandles);
                                            break scan;
                                        }
                                        seenTiles.put(placement.tile, Boolean.TRUE);
                                        tileHandles.add(placement.tile);
                                    }
                                    TileHandle handle = placement.tile;
                                    if (handle != null) {
                                        TileSource source = handle.source;
                                        if (source != null) {
                                            // Only placements whose handle has a non-null source
                                            // take part in the per-source grouping.
                                            ArrayList sourceBounds = (ArrayList) boundsBySource.get(source);
                                            if (sourceBounds == null) {
                                                sourceBounds = new ArrayList<>();
                                                boundsBySource.put(placement.tile.source, sourceBounds);
                                            }
                                            sourceBounds.add(placement.bounds);
                                        }
                                    }
                                    continue;
                                }
                            }
                        }
                        TileLayout.releaseTiles(tileHandles);
                        break scan;
                    }
                }
                built = null;
            }
            if (built != null) {
                // The new layout is installed and the sequence committed before the old one is
                // released, so currentLayout never points at a released layout.
                TileLayout old = currentLayout;
                currentLayout = built;
                layoutSequence = sequence;
                // The released flag makes sure the old layout's handle lists are handed back only
                // once, even if that layout was already released elsewhere.
                if (old != null && !old.released) {
                    old.released = true;
                    TileLayout.releaseTiles(old.tileHandles);
                    TileLayout.releaseLabels(old.labelHandles);
                }
                return built;
            }
            // If the build fails but the key, level and regions still matched, the previous layout
            // stays installed and is returned; otherwise the caller gets null.
            if (sameKey) {
                return previous;
            }
        }
        return null;
    }

    @Override public final void onDetachedFromWindow() {
         ChartRenderWorker cs = chartState;
        // The chart worker is unpaused when the view is detached.
        if (cs != null) cs.setPaused(false);

        // Bitmaps and the caches are dropped before the worker is stopped.
        recycleBitmaps(); clearBitmapCache(); clearCache(); clearAll(); clearCaches();

        HandlerThread dt;
        // Generation, queued work, the dirty list, the key sets and the worker fields are all
        // reset in one locked section, so a thread that takes lock sees either the old state or
        // the fully cleared state.
        synchronized (lock) {
            workerGeneration += 1L;
            resetPendingWork();
            dirtyNodes.clear();
            pendingKeys.clear();
            readyKeys.clear();
            failedKeys.clear();
            workerStarted = false;
            workerHandler = null;
            // The thread reference is taken and its field cleared inside the lock, and quitSafely
            // is called after the lock is released, which lets messages already due finish before
            // the looper stops.
            dt = workerThread;
            workerThread = null;
        }
        if (dt != null) dt.quitSafely();

        // Removes any pending posts of the redraw and refresh tasks so they do not run after the
        // view is detached.
        removeCallbacks(redrawTask);
        removeCallbacks(refreshTask);

        // Frame timing starts again from zero.
        frameTime = 0L;

        TintOverlay overlay = tintOverlay;
        if (overlay != null) {
            Bitmap bitmap = overlay.bitmap;
            // The overlay bitmap is recycled only if it has not been recycled already; the
            // reference, color filter and tint color are then cleared either way.
            if (bitmap != null && !bitmap.isRecycled()) {
                overlay.bitmap.recycle();
            }
            overlay.bitmap = null;
            overlay.paint.setColorFilter(null);
            overlay.tintColor = 0;
        }
        // The superclass call comes last, after this view's own teardown.
        super.onDetachedFromWindow();
    }
}
