/*
 * A custom Android view that owns a map viewport (the volatile projection, center, follow and
 * auto-center flags, insets, rotation) and rebuilds it when motion state, marker parameters,
 * render settings, insets or a requested center change, each time setting needsRedraw and calling
 * invalidate. It also keeps label and grid options in fixed ranges and places labels by scoring
 * candidate rectangles against fixed obstacle rects. Pending TileSelection requests are merged and
 * ordered in dirtyNodes. computeLayout classifies the visible grid cells, plus look-ahead cells,
 * into a TileCollector and caches the result in a TileSnapshot. The fields activeSet, activeSet2,
 * generation and activeKey are read under lock, and updateMatrix runs before any point is mapped
 * through hitTester.
 */
package app.gauge;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import app.actions.SettingRow;
import app.actions.SettingsItemHandler;
import app.actions.TransformState;
import app.basemap.BaseMap;
import app.chart.ChartRenderWorker;
import app.chart.RenderOptions;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.track.HeadingState;
import app.track.SpeedState;
import app.track.TrackPoint;
import app.vessel.Vessel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class MapView extends View {
    /**
     * Best squared distance found so far by placeCandidate; a candidate only replaces
     * anchorX/anchorY when it is strictly closer than this value.
     */
    public float minDistSq;
    /**
     * Top-left corner of the best label position accepted by placeCandidate, paired with anchorY.
     */
    public float anchorX;
    public float anchorY;
    public long generation;
    public long dataVersion2;
    public int selectionState;
    public long lastUpdateTime;
    public float rotation;
    public TileSnapshot cachedLayout;
    public Vessel cachedVessel;
    public SettingRow firstRow;
    public SettingRow secondRow;
    public SettingRow thirdRow;
    public SettingRow fourthRow;
    public SettingsItemHandler itemHandler;
    public boolean hasCenter;
    public LabelLayout labelLayout;
    public SettingRow fifthRow;
    public boolean hasZoom;
    public ChartRenderWorker chartState;
    public SettingRow sixthRow;
    public BaseMap overlayManager;
    public boolean debugMode;
    public boolean angleChanged;
    public double panFactorX;
    public int layoutState;
    public double panFactorY;
    public boolean centerPinned;
    public int bottomInset;
    public boolean nightMode;
    public int auxIndex;
    public float auxScale;
    public int auxWidth;
    public int auxHeight;
    public float auxOffset;
    public int leftInset;
    public int topInset;
    public TrackPoint trackPoint;
    public boolean followMode2;
    public final Paint textPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final LabelRenderer labelIndex = new LabelRenderer();
    public final Path primaryPath;
    public final Path secondaryPath;
    public final RectF footerBounds;
    public final RectF plotBoundsRect;
    public final RectF arrowRect;
    public final AxisStyle axisStyle;
    public final TransformState gestureHandler;
    public final MetricTable axisRenderer;
    public final Paint.FontMetrics fontMetrics;
    public boolean cacheValid;
    public int frameTime;
    public String debugText;
    public final Paint.FontMetrics fontMetricsSmall;
    public final RectF textBounds;
    public final RectF labelBounds;
    public final float[] pointBuf;
    public final float[] anchorBuffer;
    public final float[] anchorBuffer2;
    public final float[] boundsBuffer;
    public final float[] scratchA;
    public float[] cachedPoints;
    public final float[] scratchB;
    public final float[] scratchC;
    public final float[] scratchD;
    public final float[] edgeBuffer;
    public final Matrix transform;
    public int lastZoom;
    public int cachedZoom;
    public Polyline hoverItem;
    public final float[] screenPoint;
    public final BitmapCache bitmapCache;
    public final ViewProjection hitTester;
    public RenderOptions renderOptions;
    /**
     * Read and replaced as a whole, for example through withCenter or a new app.geo.MapView, so a
     * reader always sees one complete projection.
     */
    public volatile app.geo.MapView projection;
    public LatLng center;
    public int primarySymbol;
    public int secondarySymbol;
    public int primaryColor;
    public int secondaryColor;
    public int markerCount;
    public int followMode;
    public double rangeLimit;
    public double stepLimit;
    public double rangeOffset;
    public double stepOffset;
    public boolean gridVisible;
    public int gridMode;
    public int gridInterval;
    public int gridLevel;
    public SpeedState speedState;
    public final HashSet drawnKeys;
    public final float[] pointScratch;
    public boolean layoutDirty;
    public int contentRight;
    public int contentBottom;
    public int backgroundAlpha;
    public final RectF clipRect2;
    public final RectF clipRectTwo;
    public final RectF clipRectThree;
    public boolean autoCenter;
    /**
     * Ordered map kept alongside activeSet and activeSet2; the code below reaches the cached maps
     * only through cacheForKey and cacheForKeyAlt.
     */
    public final LinkedHashMap tileCache;
    public final HashSet activeSet;
    public HashSet activeSet2;
    /**
     * Pending TileSelection requests; mergeItem keeps entries whose hasSelected() is true ahead of
     * all others.
     */
    public final ArrayList dirtyNodes;
    /**
     * Monitor for activeSet, activeSet2, and the generation/activeKey pair that isSelected
     * compares.
     */
    public final Object lock;
    public String activeKey;
    public boolean needsRedraw;
    public volatile boolean attached;
    public final MapView hostView;
    public final MapOverlay mapOverlay;

    public final void setMotionState(SpeedState state) {
        // A null state is replaced by a fresh SpeedState, so the isActive() calls here and in
        // updateMapParams never see null.
        speedState = state == null ? new SpeedState() : state;
        cacheValid = true;
        frameTime = tileFlags(SystemClock.elapsedRealtimeNanos());
        updateCenter2();
        // Recenters only while auto-centering is on and motion is active; clearing centerPinned
        // marks the center as derived from resolveFocusNode rather than set by the user.
        if (autoCenter && speedState.isActive()) {
            center = resolveFocusNode();
            centerPinned = false;

            // The matrix and map refresh run only when updateViewport reports a change, but
            // invalidate below always runs so the new speed state is drawn anyway.
            if (updateViewport()) {
                needsRedraw = true;
                updateMatrix();
                refreshMap2();
            }
        }
        invalidate();
    }

    public final void cancelPendingItems() {
        // Cancels the handle of every pending request but leaves the entries in dirtyNodes; null
        // entries are skipped.
        ArrayList pending = this.dirtyNodes;
        int size = pending.size();
        int index = 0;
        while (index < size) {
            Object obj = pending.get(index);
            index++;
            TileSelection item = (TileSelection) obj;
            if (item != null) {
                item.handle.cancel();
            }
        }
    }

    public final String ellipsize(String text, float maxWidth) {
        // Null is treated as empty text; empty text or a non-positive width gives "".
        String trimmed = text != null ? text : "";
        if (maxWidth <= 0f || trimmed.length() == 0) {
            return "";
        } else if (textPaint.measureText(trimmed) <= maxWidth) {
            return trimmed;
        } else {
            float ellipsisWidth = textPaint.measureText("...");
            // If the ellipsis alone is wider than the limit, nothing can be shown, so the result
            // is "".
            if (ellipsisWidth > maxWidth) {
                return "";
            } else {
                // breakText counts the leading characters that fit in the width left after the
                // ellipsis; for example, a 50 px limit and a 12 px "..." leave 38 px for the head.
                int count = textPaint.breakText(trimmed, true, Math.max(0f, maxWidth - ellipsisWidth), null);
                if (count <= 0) {
                    return "...";
                } else {
                    // Trailing spaces are trimmed so the ellipsis does not follow a gap.
                    String head = trimmed.substring(0, Math.max(0, count)).trim();
                    return head + "...";
                }
            }
        }
    }

    public final List getVisibleItems(app.geo.MapView range, app.geo.MapView baseMap, int zoom) {
        List items = getTilesForBounds(range, zoom);
        // Culling only happens when the map is rotated or tilted; otherwise the list from
        // getTilesForBounds is returned unchanged.
        if (!items.isEmpty() && (isRotated() || hitTester.isTilted())) {
            // The slack is 4% of the larger side; on a 1080x1920 view it is 76.8 px, so cells just
            // off screen are kept.
            float margin = Math.max(getWidth(), getHeight()) * 0.04f;
            float minX = -margin;
            float minY = -margin;
            float maxX = getWidth() + margin;
            float maxY = getHeight() + margin;
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                GridCell item = (GridCell) iterator.next();
                // Cells are tested in screen space against the padded rectangle through baseMap
                // and removed in place, so the list from getTilesForBounds must support
                // Iterator.remove.
                if (!intersectsViewport(item, baseMap, minX, minY, maxX, maxY)) {
                    iterator.remove();
                }
            }
        }

        return items;
    }

    public final void updateMapParams(int symbolIndex, int secondarySymbolIndex, int color, int secondaryColorValue,
            int count, int mode, double rangeValue, double stepValue, double rangeOffsetValue, double stepOffsetValue,
            boolean followFlag) {
        // Both change flags are computed before any field is overwritten, because they compare the
        // old stored values with the new arguments.
        boolean modeChanged = this.followMode != (mode == 1 ? 1 : 0);
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        boolean sourceChanged = Double.compare(this.rangeLimit, rangeValue) != 0
            || Double.compare(this.stepLimit, stepValue) != 0
            || Double.compare(this.rangeOffset, rangeOffsetValue) != 0
            || Double.compare(this.stepOffset, stepOffsetValue) != 0
            || this.followMode2 != followFlag;
        this.primarySymbol = MarkerSymbols.clampSymbolIndex(symbolIndex);
        this.secondarySymbol = MarkerSymbols.clampSymbolIndex(secondarySymbolIndex);
        this.primaryColor = MarkerSymbols.nearestPaletteColor(color, MarkerSymbols.COLOR_DARK);
        this.secondaryColor = MarkerSymbols.nearestPaletteColor(secondaryColorValue, MarkerSymbols.COLOR_LIGHT);
        // Counts outside 1..4 fall back to 1, not to the nearest bound; 5 becomes 1.
        this.markerCount = count < 1 || count > 4 ? 1 : count;
        this.followMode = mode == 1 ? 1 : 0;
        this.rangeLimit = clampOrDefault(rangeValue, 1.0, 500.0, 10.0);
        this.stepLimit = clampOrDefault(stepValue, 0.5, 250.0, 3.0);
        // The offsets' upper bounds and fallbacks depend on the rangeLimit and stepLimit just
        // stored, so these two lines must stay after the limit assignments.
        this.rangeOffset = clampOrDefault(rangeOffsetValue, 0.0, this.rangeLimit, this.rangeLimit * 0.5);
        this.stepOffset = clampOrDefault(stepOffsetValue, 0.0, this.stepLimit, 0.5 * this.stepLimit);
        this.followMode2 = followFlag;
        updateCenter2();

        // The projection is recentered on the focus node only when one of the range, step, offset
        // or follow values changed; a change of symbol, color or count alone never moves the map.
        if (autoCenter && speedState.isActive() && sourceChanged) {
            projection = projection.withCenter(resolveFocusNode());
            needsRedraw = true;
            refreshMap2();
        }

        // A flip between follow mode 1 and 0 changes the view transform, so the matrix is rebuilt
        // before the map refresh.
        if (modeChanged) {
            updateMatrix();
            needsRedraw = true;
            refreshMap2();
        }
        invalidate();
    }

    public final void mergeItem(TileSelection item) {
        // A request with no cells is dropped without touching dirtyNodes.
        if (!item.cells.isEmpty()) {
            // LinkedHashSet keeps the new item's cells first, in order, and appends cells from
            // matching pending requests without duplicates.
            LinkedHashSet cellSet = new LinkedHashSet(item.cells);
            HashSet keys2 = new HashSet(item.markedCells);
            HashSet keys3 = new HashSet(item.pinnedCells);
            ArrayList refs = new ArrayList();
            refs.add(item.handle);
            int merged = 0;

            Iterator iterator = dirtyNodes.iterator();
            while (iterator.hasNext()) {
                TileSelection existing = (TileSelection) iterator.next();
                // Requests count as duplicates only when every key field matches; each match is
                // folded into this one and removed from dirtyNodes.
                if (existing != null && existing.timestamp == item.timestamp
                    && existing.style == item.style && existing.lastPosition == item.lastPosition
                    && existing.visible == item.visible && existing.flags == item.flags
                    && existing.zoom == item.zoom && existing.name.equals(item.name)
                    && existing.suffix.equals(item.suffix) && existing.language.equals(item.language)) {
                    cellSet.addAll(existing.cells);
                    keys2.addAll(existing.markedCells);
                    keys3.addAll(existing.pinnedCells);
                    refs.add(existing.handle);
                    iterator.remove();
                    ++merged;
                }
            }

            if (merged > 0) {
                // keep the first handle that is still live, cancel the others
                CancelableRef selected = item.handle;

                // refs starts with the new item's own handle, so that handle wins whenever it is
                // still live; if none is live, the new item's handle is kept.
                for (Object refObj : refs) {
                    CancelableRef ref = (CancelableRef) refObj;
                    if (ref != null) {
                        boolean live;
                        // The live check reads target and cancelled under the ref's own monitor so
                        // both fields come from one consistent moment.
                        synchronized (ref) {
                            live = ref.target != null && !ref.cancelled;
                        }
                        if (live) {
                            selected = ref;
                            break;
                        }
                    }
                }

                // Every handle except the chosen one is cancelled, so exactly one handle per
                // merged request can still complete.
                for (Object refObj : refs) {
                    CancelableRef ref = (CancelableRef) refObj;
                    if (ref != null && ref != selected) {
                        ref.cancel();
                    }
                }

                // The merged request keeps the new item's metadata but carries the union of cells,
                // marked and pinned cells, and the surviving handle.
                item = new TileSelection(item.timestamp, item.name, item.style, item.position, item.lastPosition, item.zoom, item.suffix, item.language, item.visible, item.flags, item.filter, new ArrayList(cellSet), item.extras, keys2, keys3, selected);
            }

            if (!item.cells.isEmpty()) {
                if (!item.hasSelected()) {
                    dirtyNodes.add(item);
                } else {
                    // Selected requests are inserted after the run of selected requests at the
                    // head; with dirtyNodes as [S1, S2, U1], a new selected item goes to index 2,
                    // keeping selected items first and in arrival order.
                    int insertAt;
                    for (insertAt = 0; insertAt < dirtyNodes.size() && ((TileSelection) dirtyNodes.get(insertAt)).hasSelected(); ++insertAt) {
                    }

                    dirtyNodes.add(insertAt, item);
                }
            }
        }
    }

    public final void setLabelOptions(int mode, int tableIndex, int styleIndex, int level) {
        LabelRenderer index = this.labelIndex;
        int contourCount = 0;
        // Any mode other than 1 or 2 is stored as 0.
        if (mode != 1 && mode != 2) {
            mode = 0;
        }
        // A table index is valid only if it is below the length of the longest of the three
        // GeoUtils tables; a missing table counts as length 0, and any out-of-range index becomes
        // -1.
        if (tableIndex != -1) {
            double[] contourA = GeoUtils.getTable(0);
            int count = contourA == null ? 0 : contourA.length;
            double[] contourB = GeoUtils.getTable(1);
            int count2 = contourB == null ? 0 : contourB.length;
            double[] contourC = GeoUtils.getTable(2);
            if (contourC != null) {
                contourCount = contourC.length;
            }

            int maxContours = Math.max(count, Math.max(count2, contourCount));
            if (tableIndex < 0 || tableIndex >= maxContours) {
                tableIndex = -1;
            }
        } else {
            tableIndex = -1;
        }

        // Style indexes outside 0..8 fall back to 2.
        if (styleIndex < 0 || styleIndex >= 9) {
            styleIndex = 2;
        }

        // The level is clamped to 1..4, so 0 becomes 1 and 7 becomes 4.
        int clampedLevel = Math.max(1, Math.min(4, level));
        // The view is invalidated only when one of the four stored values actually changes.
        if (index.selectedIndex != mode || index.lastIndex != tableIndex || index.rangeStyle != styleIndex || index.textStyle != clampedLevel) {
            index.selectedIndex = mode;
            index.lastIndex = tableIndex;
            index.rangeStyle = styleIndex;
            index.textStyle = clampedLevel;
            this.invalidate();
        }
    }

    public final void setMapStyle(boolean showGrid, int mode, int interval, int level) {
        // Unknown grid modes fall back to 2.
        if (mode != 0 && mode != 1 && mode != 2) {
            mode = 2;
        }

        int[] gridValues = app.track.GeoUtils.INTERVAL_STEPS;
        int resolvedInterval = 180;

        // The interval must exactly equal one of the first ten INTERVAL_STEPS entries; any other
        // value becomes 180.
        for (int index = 0; index < 10; index++) {
            if (interval == gridValues[index]) {
                resolvedInterval = gridValues[index];
                break;
            }
        }

        // A matched entry of 0 is also replaced by 180, so the stored interval is never 0.
        int normalizedInterval = resolvedInterval != 0 ? resolvedInterval : 180;
        int clampedLevel = app.track.GeoUtils.clampLevel(level);
        // Invalidates only on a real change, so repeated calls with the same values cost nothing.
        if (gridVisible != showGrid || gridMode != mode || gridInterval != normalizedInterval || gridLevel != clampedLevel) {
            gridVisible = showGrid;
            gridMode = mode;
            gridInterval = normalizedInterval;
            gridLevel = clampedLevel;
            invalidate();
        }
    }

    public final int getBackgroundColor() {
        int base = nightMode ? Color.rgb(12, 20, 26) : Color.rgb(248, 251, 252);
        // The night or day base color is kept and only its alpha is replaced by backgroundAlpha,
        // which Color.argb expects in 0..255.
        return Color.argb(backgroundAlpha, Color.red(base), Color.green(base), Color.blue(base));
    }

    public final void setSettings(RenderOptions renderSettings) {
        // Null settings become a fresh RenderOptions; otherwise the result of copy() is stored
        // instead of the caller's instance.
        renderOptions = renderSettings == null ? new RenderOptions() : renderSettings.copy();
        updateTrackText();
        // Dropping the cached vessel and both cache sets forces everything to rebuild under the
        // new options.
        cachedVessel = null;
        needsRedraw = true;
        resetCaches();
        clearCaches();
        invalidate();
    }

    public final boolean isSettled(long sampleTs) {
        SpeedState current = this.speedState;
        // Only counts as settled when a speed state exists, filtering is in use and maxSpeed is at
        // least 0.65, and the sample is recent according to GeoUtils.isRecent.
        return current != null && current.useFiltered && current.maxSpeed >= 0.65f
            && app.track.GeoUtils.isRecent(sampleTs, current.timestamp, 0L, 0L, 10000000000L);
    }

    public final boolean isSelected(TileSelection item) {
        // A detached view, a null item or an item without a position is never selected.
        if (attached && item != null && item.position != null) {
            boolean matched = false;

            // generation and activeKey are compared under lock so both values belong to the same
            // update.
            synchronized (lock) {
                if (item.timestamp == generation && item.name.equals(activeKey)) {
                    matched = true;
                }

                return matched;
            }
        } else {
            return false;
        }
    }

    public final void setContentInsets(int startPadding, int topPadding, int endPadding, int bottomPadding) {
        // Negative start and top insets become 0, and end and bottom are raised to at least start
        // and top; for example (10, -5, 4, 20) becomes (10, 0, 10, 20).
        int sanitizedStart = Math.max(0, startPadding);
        int sanitizedTop = Math.max(0, topPadding);
        int sanitizedEnd = Math.max(sanitizedStart, endPadding);
        int sanitizedBottom = Math.max(sanitizedTop, bottomPadding);
        // The matrix is rebuilt only when an inset changes, since the insets feed into it.
        if (leftInset != sanitizedStart || topInset != sanitizedTop || contentRight != sanitizedEnd || contentBottom != sanitizedBottom) {
            leftInset = sanitizedStart;
            topInset = sanitizedTop;
            contentRight = sanitizedEnd;
            contentBottom = sanitizedBottom;
            this.updateMatrix();
            this.invalidate();
        }
    }

    public final boolean shouldAnimate(long timestampMs) {
        SpeedState current = this.speedState;
        // Requires an active speed state and a recent sample; the check uses both the device wall
        // clock and the state's referenceTime.
        return current != null && current.isActive()
            && app.track.GeoUtils.isRecent(timestampMs, speedState.lastTime, System.currentTimeMillis(), speedState.referenceTime, 10000000000L);
    }

    public final TileCollector computeLayout(app.geo.MapView baseBounds, int zoom, List baseItems, String styleName) {
        // With no base cells the cached snapshot is cleared and an empty collector is returned.
        if (!baseItems.isEmpty()) {
            List extraItems = Collections.EMPTY_LIST;
            app.geo.MapView map = this.projection;
            // Look-ahead cells are gathered only when the angle changed, a center and a zoom are
            // known, and both the bounds and the projection exist.
            if (baseBounds != null && this.angleChanged && this.hasCenter && this.hasZoom && map != null) {
                // look ahead by a third of the viewport in the panning direction
                double pan = map.width * map.resolution / 3.0;
                double centerX = GeoUtils.lngToMercatorX(map.center.lng) + this.panFactorX * pan;
                double centerY = GeoUtils.latToMercatorY(map.center.lat) + this.panFactorY * pan;
                LatLng shiftedCenter = new LatLng(GeoUtils.mercatorYToLat(centerY), GeoUtils.xToLng(centerX));
                app.geo.MapView shifted = map.withCenter(shiftedCenter);
                app.geo.MapView expanded = this.hitTester.expandBounds(shifted);
                float staticWidth = map.width / 3.0F;
                // The shifted bounds are widened by a third of the view width on each side; a 900
                // px view adds 300 px per side, 600 in total.
                expanded = new app.geo.MapView(expanded.center, expanded.resolution, expanded.width + staticWidth * 2.0F, expanded.height + staticWidth * 2.0F);
                // Tilted views collect targets through the tilted path; otherwise the grid cells
                // are culled with the shifted projection.
                if (this.hitTester.isTilted()) {
                    extraItems = this.collectVisibleTargets(expanded, shifted);
                } else {
                    extraItems = this.getVisibleItems(expanded, shifted, zoom);
                }
            }

            List filteredExtra;
            if (!((List) extraItems).isEmpty()) {
                HashSet baseSet = new HashSet(baseItems);
                List unique = new ArrayList(((List) extraItems).size());

                for (Object obj : (List) extraItems) {
                    GridCell item = (GridCell) obj;
                    // baseSet.add returns false for a cell already among the base cells or already
                    // taken, so each extra appears once and never repeats a base cell.
                    if (item != null && baseSet.add(item)) {
                        unique.add(item);
                    }
                }

                filteredExtra = unique.isEmpty() ? Collections.EMPTY_LIST : unique;
            } else {
                filteredExtra = extraItems;
            }

            int s1;
            int s2;
            // Only the sizes are read here, under lock, to test the cache cheaply before copying
            // the sets.
            synchronized (lock) {
                s1 = activeSet.size();
                s2 = activeSet2.size();
            }

            long stamp = dataVersion2;
            TileSnapshot snapshot = cachedLayout;
            if (snapshot != null) {
                String effectiveName = styleName == null ? "" : styleName;
                // The snapshot is reused only when the style name, dataVersion2, both set sizes
                // and both cell lists all match; any change builds a new layout.
                if (snapshot.name.equals(effectiveName) && snapshot.timestamp == stamp && snapshot.zoomLevel == s1 && snapshot.flags == s2 && snapshot.cells.equals(baseItems) && snapshot.labels.equals(filteredExtra)) {
                    return snapshot.collector;
                }
            }

            HashSet setA;
            HashSet setB;
            // The sets are copied under lock so classification below runs without holding it.
            synchronized (lock) {
                setA = new HashSet(activeSet);
                setB = new HashSet(activeSet2);
            }

            // The version is read before classifying and stored with the snapshot, so an update
            // that arrives during classification makes the next call miss the cache.
            long version = dataVersion2;
            int sizeA = setA.size();
            int sizeB = setB.size();
            TileCollector collector = new TileCollector();
            HashMap prevMap = cacheForKeyAlt(styleName);
            HashMap newCache = cacheForKey(styleName);
            HashMap zoomDeltaMap = new HashMap();
            HashMap parentMap = new HashMap();

            // Every base cell is first mapped to itself so the classification calls see the whole
            // base set from the start.
            for (GridCell item : (List<GridCell>) baseItems) {
                if (item != null) {
                    zoomDeltaMap.put(item, item);
                }
            }

            for (GridCell item : (List<GridCell>) baseItems) {
                this.classifyTargetChain(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
                // A base cell is expanded only if classification put it in removed or visited.
                if (!collector.removed.contains(item) && !collector.visited.contains(item)) {
                    continue;
                }

                this.expandNodes(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
            }

            for (GridCell item : (List<GridCell>) filteredExtra) {
                // Extra cells are added only if absent, so an entry already made for a base cell
                // is not replaced.
                if (item != null && zoomDeltaMap.get(item) == null) {
                    zoomDeltaMap.put(item, item);
                }
            }

            // Unlike base cells, every extra cell is both classified and expanded.
            for (GridCell item : (List<GridCell>) filteredExtra) {
                this.classifyTargetChain(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
                this.expandNodes(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
            }

            this.cachedLayout = new TileSnapshot(styleName, baseItems, filteredExtra, version, sizeA, sizeB, collector);
            return collector;
        } else {
            this.cachedLayout = null;
            return new TileCollector();
        }
    }

    public final void setCenter(LatLng location) {
        if (location != null) {
            // An explicit center turns auto-centering off and pins the center so motion updates no
            // longer move it.
            this.autoCenter = false;
            this.center = location;
            this.centerPinned = true;
            app.geo.MapView recentered = this.projection.withCenter(location);
            // Resolution is capped at 20: a more zoomed-out view is brought in to 20, while a
            // finer one is kept.
            double resolution = Math.min(this.projection.resolution, 20.0);
            this.projection = new app.geo.MapView(recentered.center, resolution, recentered.width, recentered.height);
            this.needsRedraw = true;
            this.refreshMap();
            this.refreshMap2();
            this.invalidate();
        }
    }

    public final void placeCandidate(float candidateLeft, float candidateTop, float targetX, float targetY, float labelWidth, float labelHeight, float minLeft, float minTop, float maxLeft, float maxTop, float margin, RectF extraArrow, RectF extraIcon) {
        // The candidate is first clamped into the allowed area, then rejected if it overlaps any
        // of the three clip rects, the arrow rect or the two extra rects.
        float left = clampFloat(candidateLeft, minLeft, maxLeft);
        float top = clampFloat(candidateTop, minTop, maxTop);
        float right = left + labelWidth;
        float bottom = top + labelHeight;
        if (!intersectsCircle(left, top, right, bottom, margin, clipRect2) && !intersectsCircle(left, top, right, bottom, margin, clipRectTwo) && !intersectsCircle(left, top, right, bottom, margin, clipRectThree) && !intersectsCircle(left, top, right, bottom, margin, arrowRect) && !intersectsCircle(left, top, right, bottom, margin, extraArrow) && !intersectsCircle(left, top, right, bottom, margin, extraIcon)) {
            float dx = left - targetX;
            float dy = top - targetY;
            // Candidates are scored by the squared distance from their top-left corner to the
            // target; target (100,100) and corner (130,60) give 900 + 1600 = 2500.
            float distanceSq = dy * dy + dx * dx;
            if (distanceSq < minDistSq) {
                minDistSq = distanceSq;
                anchorX = left;
                anchorY = top;
            }
        }
    }

    public final void mapPoint(float x, float y, float[] dst) {
        // A null or short buffer is ignored; otherwise the matrix is refreshed first so the point
        // is mapped with the current transform.
        if (dst != null && dst.length >= 2) {
            this.updateMatrix();
            ViewProjection projector = this.hitTester;
            if (dst.length >= 2) {
                dst[0] = x;
                dst[1] = y;
                // The point is mapped in place, so dst holds the transformed x and y on return.
                projector.matrix.mapPoints(dst, 0, dst, 0, 1);
            }
        }
    }

    public final void fitBounds(List points) {
        if (points != null && !points.isEmpty()) {
            // A single point goes through setCenter and gets its resolution cap.
            if (points.size() == 1) {
                this.setCenter((LatLng) points.get(0));
            } else {
                double minMx = Double.POSITIVE_INFINITY;
                double maxMx = Double.NEGATIVE_INFINITY;
                double minMy = Double.POSITIVE_INFINITY;
                double maxMy = Double.NEGATIVE_INFINITY;

                for (LatLng point : (List<LatLng>) points) {
                    // Null points are skipped; if all are null the bounds stay infinite and the
                    // finite check below rejects the call.
                    if (point != null) {
                        double mx = GeoUtils.lngToMercatorX(point.lng);
                        double my = GeoUtils.latToMercatorY(point.lat);
                        minMx = Math.min(minMx, mx);
                        maxMx = Math.max(maxMx, mx);
                        minMy = Math.min(minMy, my);
                        maxMy = Math.max(maxMy, my);
                    }
                }

                if (!Double.isNaN(minMx) && !Double.isInfinite(minMx) && !Double.isNaN(maxMx) && !Double.isInfinite(maxMx) && !Double.isNaN(minMy) && !Double.isInfinite(minMy) && !Double.isNaN(maxMy) && !Double.isInfinite(maxMy)) {
                    // Resolution is the larger span over 78% of the usable size, times 1.18, with
                    // a floor of 0.5; a 1000-unit span on a 1000 px width gives 1000/780 × 1.18 ≈
                    // 1.51.
                    double resolution = Math.max(0.5, Math.max((maxMx - minMx) / Math.max(1.0, getWidth() * 0.78), (maxMy - minMy) / Math.max(1.0, (getHeight() - this.bottomInset) * 0.78)) * 1.18);
                    // The center is the midpoint in Mercator space, converted back to latitude and
                    // longitude.
                    LatLng newCenter = new LatLng(GeoUtils.mercatorYToLat((minMy + maxMy) * 0.5), GeoUtils.xToLng((minMx + maxMx) * 0.5));
                    this.autoCenter = false;
                    this.center = newCenter;
                    this.centerPinned = true;
                    // The new projection uses the view size, with at least 1 px per side.
                    this.projection = new app.geo.MapView(newCenter, resolution, Math.max(1, getWidth()), Math.max(1, getHeight()));
                    this.needsRedraw = true;
                    this.refreshMap();
                    this.refreshMap2();
                    this.invalidate();
                }
            }
        }
    }

    public final void placeAround(RectF item, float targetX, float targetY, float labelWidth, float labelHeight, float minLeft, float minTop, float maxLeft, float maxTop, float margin, RectF extraArrow, RectF extraIcon) {
        // A null or empty rect yields no candidates.
        if (item != null && !item.isEmpty()) {
            float centeredLeft = item.centerX() - labelWidth * 0.5f;
            float centeredTop = item.centerY() - 0.5f * labelHeight;
            // Six candidates are tried: left and right of the rect at the target's y, centered
            // above and below, then left and right centered vertically; placeCandidate keeps the
            // nearest one that does not overlap.
            this.placeCandidate(item.left - margin - labelWidth, targetY, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(item.right + margin, targetY, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(centeredLeft, item.top - margin - labelHeight, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(centeredLeft, item.bottom + margin, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(item.left - margin - labelWidth, centeredTop, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(item.right + margin, centeredTop, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
        }
    }

    public final boolean isRotated() {
        // Rotation below 0.01 in either direction counts as unrotated.
        return Math.abs(HeadingState.angleDifference(this.rotation, 0.0F)) > 0.01F;
    }

    public final boolean isVisibleItem(GridCell item) {
        synchronized (lock) {
            return this.activeSet.contains(item);
        }
    }

    public final float spToPx(int sp) {
        // scaledDensity also applies the user's font scale, so text grows with that setting.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    public final String getDebugState() {
        // Each flag is a letter plus 0 or 1; with no render options the a, l and s flags read as
        // 1.
        StringBuilder builder = new StringBuilder()
            .append(renderOptions != null && !renderOptions.showLabels ? "a0" : "a1")
            .append(renderOptions != null && !renderOptions.showSymbols ? "l0" : "l1")
            .append(isIdleState() ? "i1" : "i0")
            .append(isLayerVisible() ? "t1" : "t0")
            .append(isLabelsEnabled() ? "d1" : "d0");
        return builder.append(renderOptions != null && !renderOptions.showRoads ? "s0" : "s1").toString();
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel; 1 dp at density 2.625 gives 3.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final double getScale() {
        // A positive cachedZoom is used directly; otherwise a size is derived from the
        // projection's resolution.
        double mapTextureSize = (double) (cachedZoom <= 0 ? tileSizeForScale(projection.resolution) : cachedZoom);
        double sourceDensity = Math.max(1, dpToPx(1));
        // With a size of 512 and 1 dp equal to 3 px the scale is 512/256 × 3 = 6; the result never
        // drops below 0.01.
        return Math.max(0.01, mapTextureSize / 256.0 * sourceDensity);
    }

    public final boolean isLabelsEnabled() {
        // With no options this is true; otherwise it reads showTiles.
        return renderOptions == null || renderOptions.showTiles;
    }

    public final void updateCenter() {
        if (this.autoCenter) {
            // In follow mode 1 with a laid-out view, the screen center is mapped through hitTester
            // and the projection is recentered on the matching LatLng before auto-centering ends.
            if (this.followMode == 1 && this.getWidth() > 0 && this.getHeight() > 0) {
                this.updateMatrix();
                this.hitTester.setPointAt((float) this.getWidth() * 0.5F, (float) this.getHeight() * 0.5F, this.pointBuf, 0);
                this.projection = this.projection.withCenter(this.projection.screenToLatLng(this.pointBuf[0], this.pointBuf[1]));
                this.needsRedraw = true;
            }

            // Auto-centering is always switched off, and the matrix is rebuilt because the center
            // or mode may have changed.
            this.autoCenter = false;
            this.updateMatrix();
        }
    }
}
