/*
 * A custom Android view that draws a chart map. It keeps the current viewport, zoom and follow
 * state, turns geographic points into screen coordinates through a ViewProjection, and draws
 * markers, labels and stroked paths with shared Paint objects. Redraws start from tryRender,
 * changeZoom or scheduleRefresh, which either invalidate the view or ask the ChartRenderWorker for
 * a frame. Tile requests queued in dirtyNodes are pruned by rebuildPending. renderNodes renders a
 * request's marked or pinned cells through the worker's host, then draws the result or records the
 * cells under lock. Scratch arrays, paths and paints are reused, so each call overwrites what the
 * previous call left in them.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import app.actions.IssuerRegistry;
import app.actions.SettingsItemHandler;
import app.chart.ChartRenderWorker;
import app.chart.ChartSnapshot;
import app.chart.FeatureSet;
import app.chart.RenderOptions;
import app.chart.cache.BottomSheet;
import app.chart.cache.RequestScope;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.MapViewport;
import app.route.Measurement;
import app.track.NavigationJournal;
import app.track.SpeedState;
import app.track.TrackPoint;
import app.weather.GridBounds;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class MapView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final MapView parentView;
    public final ViewProjection hitTester;
    public final LinkedHashMap tileCache;
    public final HashSet billboardSet;
    public final ArrayList dirtyNodes;
    public final HashSet pendingKeys;
    public final HashSet activeSet;
    /**
     * Held while renderNodes compares a request with generation and activeKey and adds cells to
     * activeSet, so that check and update happen together.
     */
    public final Object lock;

    public int activeCount;
    public boolean needsRedraw;
    public int renderSequence;
    /**
     * Replaced as a whole by changeZoom rather than changed in place, so readers on other threads
     * see either the old viewport or the new one.
     */
    public volatile MapViewport projection;

    public volatile boolean attached;

    public LatLng centerPoint;
    public LatLng center;

    public int markerCount;
    public double centerLat;
    public double centerLng;
    public double baseRadius;
    public double courseValue;
    public double lastScale;
    public boolean animate;
    public boolean compassVisible;
    public int columnCount;
    public int gridOffsetY;
    public String activeKey;
    public SpeedState settings;
    public TrackPoint animator;
    public boolean hasCursor;
    public int followMode;
    public int lastWidth;
    public int lastHeight;
    public ChartRenderWorker chartState;
    public NavigationJournal cachedTrack;
    public SettingsItemHandler activityHolder;
    public long generation;
    public String cachedLine;
    public Measurement cachedVessel;
    public float[] cachedPoints;
    public float cachedWidth;
    public int labelCacheHits;
    /**
     * Receives the projected point in addArcPoint; its contents change on every call.
     */
    public final float[] edgeBuffer;
    public final float[] anchorBuffer;
    public final float[] hullBuffer;
    public final float[] scratchStart;
    public final float[] scratchEnd;
    public final float[] labelPoint;
    public final float[] arrowPoint;

    public RouteLeg activeTask;
    public RouteLeg hoverItem;

    public final Path routePath;
    public final Path arrowPath;

    public final Path outlinePath = new Path();

    public final Matrix transform;
    public final Path path = new Path();
    public final RectF clipRect;
    public float clipRadius;
    public int clipTop;
    public int renderProjection;
    public int clipBottom;
    public final RectF bounds = new RectF();
    public final Rect gridLines = new Rect();
    public final RectF boundsEnd = new RectF();
    public int activeLayer;
    public boolean visible;
    public int selectedIndex;

    /**
     * Shared output slot for projectNode in drawNodeAt and drawNodeSeries, overwritten for every
     * point drawn.
     */
    public final float[] screenPoint;
    public final RectF arrowRect;
    public final float[] matrixValues;
    public final float[] lineBuffer;
    public final Paint.FontMetrics fontMetrics;
    public final MetricTable labelPlacer;
    public final LabelRenderer labelIndex = new LabelRenderer();
    public final RectF tempBounds = new RectF();

    public final GridBounds createHitBox(float padding, int columns, int rows) {
        // The matrix is refreshed first so that expandBounds works from the current transform; a
        // null result falls back to the unexpanded viewport.
        updateMatrix();
        MapViewport expanded = hitTester.expandBounds(projection);
        if (expanded == null) {
            expanded = projection;
        }
        // Padding is clamped to 0..1, so negative padding gives exactly the viewport and 0.25
        // makes each half extent 0.75 of the viewport size, a box 1.5 times as large.
        double extra = Math.max(0.0, Math.min(1.0, padding));
        double cx = GeoUtils.lngToMercatorX(expanded.center.lng);
        double cy = GeoUtils.latToMercatorY(expanded.center.lat);
        // Width times resolution gives the extent in the units of the Mercator centre; for example
        // width 1000, resolution 2 and extra 0.25 give halfW 1500.
        double halfW = expanded.width * expanded.resolution * (0.5 + extra);
        double halfH = expanded.height * expanded.resolution * (0.5 + extra);
        return new GridBounds(cx - halfW, cy - halfH, cx + halfW, cy + halfH, columns, rows);
    }

    public final void strokePath(Canvas canvas, Path path, int color, int width) {
        // These calls change the shared paint, so any later fill must set its style again, as
        // drawMarker does.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
    public final boolean tryRender() {
        // Returns false with no side effects until the view is attached, has a worker and has a
        // nonzero size.
        if (!attached || chartState == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        // When a vessel position resolves, only a local redraw is requested; otherwise the worker
        // is asked for a frame of the current viewport. In both cases needsRedraw is cleared.
        cachedVessel = resolveVesselPosition();
        if (cachedVessel != null) {
            needsRedraw = false;
            invalidate();
            return true;
        }
        chartState.requestFrame(projection);
        needsRedraw = false;
        return true;
    }

    public final void changeZoom(boolean in) {
        double old = projection.resolution;
        // A resolution that is zero, negative, NaN or infinite is reset to 64 when zooming in or
        // 128 when zooming out. Otherwise it is divided (in) or multiplied (out) by the factor and
        // clamped to 0.0625..8192. For example, 100 zoomed in gives about 71.43, and 0.07 zoomed
        // in gives 0.05, which is clamped to 0.0625.
        double next = old <= 0.0 || Double.isNaN(old) || Double.isInfinite(old)
                ? in ? 64.0 : 128.0
                : Math.max(0.0625, Math.min(8192.0, in ? old / 1.39999997616 : 1.39999997616 * old));
        if (next <= 0.0 || Double.isNaN(next) || Double.isInfinite(next)) {
            return;
        }
        // The zoom is anchored at the screen position of center. The scale old/next is above 1
        // when zooming in, so that point stays fixed while the map grows around it.
        projection = projection.zoomAt(
                projection.latLngToScreenX(center),
                projection.latLngToScreenY(center),
                old / next);
        needsRedraw = true;
        refreshMap();
        refreshLayers();
        invalidate();
    }

    public final boolean addArcPoint(float cx, float cy, float radius, float value, boolean first) {
        // The angle is measured clockwise from straight up: value 0 gives (cx, cy - radius) and
        // value 90 gives (cx + radius, cy).
        double angle = Math.toRadians(value);
        float x = cx + (float) Math.sin(angle) * radius;
        float y = cy - (float) Math.cos(angle) * radius;
        ViewProjection projection = hitTester;
        float[] out = edgeBuffer;
        // If projection fails, the path is left untouched and false is returned. A caller passing
        // first=true for that point then has no moveTo.
        if (!projection.projectPoint(x, y, out)) {
            return false;
        }
        if (first) {
            routePath.moveTo(out[0], out[1]);
        } else {
            routePath.lineTo(out[0], out[1]);
        }
        return true;
    }

    public final void drawLabel(Canvas canvas, String text, float x, float y, int color) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Text is drawn twice: first in white with a white shadow as a halo, then in the requested
        // colour on top.
        Paint style = textPaint;
        style.setTextSize(spToPx(12));
        style.setStyle(Paint.Style.FILL);
        style.setStrokeWidth(dpToPx(3));
        style.setColor(0xFFFFFFFF);
        style.setShadowLayer(dpToPx(2), 0f, 0f, 0xFFFFFFFF);
        canvas.drawText(text, x, y, style);
        // The shadow is cleared before the second pass so that only the halo glows and later uses
        // of textPaint start without a shadow.
        style.clearShadowLayer();
        style.setColor(color);
        canvas.drawText(text, x, y, style);
    }
    public final LatLng resolveFocusNode() {
        // Order of preference: centerPoint, then settings.backupSensor, then settings.sensor, and
        // finally the viewport centre.
        LatLng source = centerPoint;
        if (source == null && settings != null) {
            source = settings.backupSensor;
            if (source == null) {
                source = settings.sensor;
            }
        }
        return source != null ? source : projection.center;
    }

    public final void scheduleRefresh() {
        if (!attached) {
            return;
        }
        // Each posted runnable carries the sequence number current when it was posted; a detached
        // view posts nothing and keeps its counter unchanged.
        int sequence = ++renderSequence;
        post(new DelayedRedrawRunnable(this, sequence));
    }

    /**
     * Adds one line segment to the arrow path, starting at an offset along the direction vector.
     */
    public final void addSegment(float x, float y, float ux, float uy, float rx, float ry, float length, float wingLength, float sign) {
        float tipX = x + ux * length;
        float tipY = y + uy * length;
        arrowPath.moveTo(tipX, tipY);
        // For x=0, ux=1, length=10 the tip is at 10. The wing end is the tip plus the direction
        // times wingLength plus (rx, ry) times sign, so sign picks the side.
        arrowPath.lineTo(rx * sign + (ux * wingLength + tipX), ry * sign + (uy * wingLength + tipY));
    }

    public final void drawNodeAt(Canvas canvas, LatLng item, int color) {
        float[] point = screenPoint;
        if (!projectNode(item, point)) {
            return;
        }
        drawMarker(canvas, point[0], point[1], color);
    }

    public final boolean projectNode(LatLng item, float[] out) {
        // Rejects a null point, a null array or one shorter than two floats before projecting.
        if (item == null || out == null || out.length < 2) {
            return false;
        }
        // Viewport coordinates go through hitTester, which writes the final point into out and may
        // reject it.
        return hitTester.projectPoint(
                projection.latLngToScreenX(item),
                projection.latLngToScreenY(item),
                out);
    }

    public final void drawMarker(Canvas canvas, float x, float y, int color) {
        // Points more than 12dp outside the view are skipped, so markers partly over the edge are
        // still drawn.
        float slop = dpToPx(12);
        if (x < -slop || x > getWidth() + slop
                || y < -slop || y > getHeight() + slop) {
            return;
        }
        Paint style = paint;
        // Draws a white filled disc, then a coloured 2dp ring of the same 5dp radius over it.
        style.setStyle(Paint.Style.FILL);
        style.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, dpToPx(5), style);
        style.setStyle(Paint.Style.STROKE);
        style.setStrokeWidth(dpToPx(2));
        style.setColor(color);
        canvas.drawCircle(x, y, dpToPx(5), style);
    }

    /**
     * Adds the non-null tiles to the billboard set.
     *
     * @param tiles billboard tiles
     */
    public final void addHighlights(List tiles) {
        if (tiles == null) {
            return;
        }
        for (GridCell tile : (List<GridCell>) tiles) {
            if (tile != null) {
                billboardSet.add(tile);
            }
        }
    }

    public final void applyTransform(Canvas canvas) {
        Matrix matrix = hitTester.matrix;
        // The concat is skipped for an identity matrix because it would not change anything.
        if (!matrix.isIdentity()) {
            canvas.concat(matrix);
        }
    }

    public final void drawNodeSeries(Canvas canvas, List items, int startIndex, int color) {
        if (items.isEmpty()) {
            return;
        }
        // The start index is clamped into the list; for example, size 5 and start 9 give from = 4,
        // which draws only the last point.
        int from = Math.max(0, Math.min(items.size() - 1, startIndex));
        int last = items.size() - 1;
        float density = dpToPx(24);
        float minDistance2 = density * density;
        float previousX = Float.NaN;
        float previousY = Float.NaN;
        for (int index = from; index <= last; index++) {
            LatLng item = (LatLng) items.get(index);
            float[] point = screenPoint;
            if (!projectNode(item, point)) {
                continue;
            }
            float x = point[0];
            float y = point[1];
            // The first and last points are always drawn when they project. A middle point closer
            // than 24dp to the last drawn marker is skipped. The comparison uses squared
            // distances, and previousX/Y track the last drawn point, not the last visited one.
            if (index != from && index != last && Float.isFinite(previousX)) {
                float dx = x - previousX;
                float dy = y - previousY;
                if (dx * dx + dy * dy < minDistance2) {
                    continue;
                }
            }
            drawMarker(canvas, x, y, color);
            previousX = x;
            previousY = y;
        }
    }

    public final void rebuildPending(HashSet activeKeys, List tiles, String signature) {
        ArrayList loading = dirtyNodes;
        // An empty queue returns at once and leaves pendingKeys untouched.
        if (loading.isEmpty()) {
            return;
        }
        ArrayList currentLoading = new ArrayList();
        ArrayList obsoleteLoading = new ArrayList();
        for (Object obj : loading) {
            TileSelection current = (TileSelection) obj;
            ArrayList remaining = new ArrayList();
            HashSet marked = new HashSet();
            HashSet pinned = new HashSet();
            // A selection keeps cells only when its timestamp matches generation and its name
            // matches signature; otherwise every one of its cells is dropped.
            boolean sameRequest = current != null
                    && current.timestamp == generation
                    && current.name.equals(signature);
            if (current != null) {
                for (GridCell tile : (List<GridCell>) current.cells) {
                    if (!sameRequest || !activeKeys.contains(tile)) {
                        // Dropped cells are also removed from pendingKeys so that they can be
                        // requested again.
                        pendingKeys.remove(tile);
                        continue;
                    }
                    remaining.add(tile);
                    if (current.isMarked(tile)) {
                        marked.add(tile);
                    }
                    if (current.isPinned(tile)) {
                        pinned.add(tile);
                    }
                }
            }
            // A selection with no cells left, or a null entry, is removed from the queue; a
            // non-null one has its handle cancelled.
            if (current == null || remaining.isEmpty()) {
                if (current != null) {
                    current.handle.cancel();
                }
                continue;
            }
            // Survivors are rebuilt with the kept cells, the new tiles list and recomputed marked
            // and pinned sets, keeping the original handle so that cancellation state carries
            // over.
            TileSelection replacement = new TileSelection(
                    current.timestamp,
                    current.name,
                    current.style,
                    current.position,
                    current.lastPosition,
                    current.zoom,
                    current.suffix,
                    current.language,
                    current.visible,
                    current.flags,
                    current.filter,
                    remaining,
                    tiles,
                    marked,
                    pinned,
                    current.handle);
            // indexByKey is not a constructor argument, so it is copied across explicitly.
            replacement.indexByKey = current.indexByKey;
            if (replacement.hasSelected()) {
                currentLoading.add(replacement);
            } else {
                obsoleteLoading.add(replacement);
            }
        }
        // The queue is rewritten with selected requests first and the rest after, each group in
        // its original order.
        loading.clear();
        loading.addAll(currentLoading);
        loading.addAll(obsoleteLoading);
    }

    public final void renderNodes(TileSelection request, List tiles) {
        if (!isSelected(request)) {
            return;
        }
        ArrayList renderable = new ArrayList(tiles.size());
        for (GridCell current : (List<GridCell>) tiles) {
            // Only cells that the request marks or pins are rendered; the others in tiles are
            // ignored.
            if (current != null && (request.isMarked(current) || request.isPinned(current))) {
                renderable.add(current);
            }
        }
        if (renderable.isEmpty()) {
            return;
        }
        ChartRenderWorker engine = chartState;
        MapViewport view = boundsOfTiles(renderable);
        // Without a worker or a bounding viewport, the cells are taken out of the in-flight state
        // and nothing is rendered.
        if (engine == null || view == null) {
            removeInFlight(renderable);
            return;
        }
        System.nanoTime();
        MapViewport snapshot = request.position;
        String expectedSignature = request.language;
        String expectedLabelSignature = request.suffix;
        RenderOptions expectedSettings = request.filter;
        IssuerRegistry task = new IssuerRegistry(this, request);
        RequestScope scope;
        // Locking on the handle makes a cancelled request yield a null scope. The first pending
        // call captures the host's requestScope, and later calls reuse that stored target.
        synchronized (request.handle) {
            if (request.handle.cancelled) {
                scope = null;
            } else {
                if (!request.handle.pending) {
                    request.handle.pending = true;
                    BottomSheet engineState = engine.host;
                    request.handle.target = engineState == null ? null : engineState.requestScope;
                }
                scope = request.handle.target;
            }
        }
        BottomSheet state = engine.host;
        FeatureSet result;
        // A missing host or request viewport produces an empty feature set instead of a render.
        if (state == null || snapshot == null) {
            result = FeatureSet.empty("-", "missing-world-node-render-input");
        } else {
            // The request's own options are copied; without them the worker's current settings
            // snapshot is used.
            RenderOptions settings = expectedSettings == null
                    ? engine.settingsSnapshot()
                    : expectedSettings.copy();
            String currentSignature = "";
            String currentLabelSignature = "";
            // A snapshot is captured only when the request carries a signature; empty expected
            // signatures skip the comparison and never count as changed.
            if (expectedSignature.length() != 0 || expectedLabelSignature.length() != 0) {
                ChartSnapshot capture = ChartSnapshot.create(snapshot, settings, state);
                currentSignature = capture.detail == null ? "" : capture.detail.joinedFiles();
                currentLabelSignature = capture.detail == null ? "" : capture.detail.describe();
            }
            boolean sourceChanged = (expectedSignature.length() != 0
                    && !expectedSignature.equals(currentLabelSignature))
                    || (expectedLabelSignature.length() != 0
                    && !expectedLabelSignature.equals(currentSignature));
            if (sourceChanged) {
                Locale locale = Locale.US;
                result = FeatureSet.empty(currentSignature, "stale-world-node-content-mode-or-source");
            } else if (task.isReady()) {
                result = FeatureSet.empty(currentSignature, "cancelled-world-node-request");
            } else {
                ChartSnapshot capture = ChartSnapshot.create(view, settings, state);
                result = state.renderSnapshot(view, view, capture.detail, capture.displayScale,
                        capture.prepared, task, false, scope);
            }
        }
        // Selection is checked again because it may have changed while rendering.
        boolean current = isSelected(request);
        // A successful render that has metadata and is still current is drawn here, and the method
        // returns before the in-flight cleanup below.
        if (result.enabled && result.metadata != null && current) {
            drawNodeGroups(request, renderable, result,
                    result.metadata, null);
            return;
        }
        boolean repaint = false;
        // Only the empty result labelled as having no intersecting records counts, and only if the
        // request still matches generation and activeKey under the lock. Its cells are then added
        // to activeSet.
        if (current && result.label != null
                && result.label.contains("no viewport-intersecting map records")) {
            synchronized (lock) {
                repaint = request.timestamp == generation && request.name.equals(activeKey);
                if (repaint) {
                    activeSet.addAll(renderable);
                }
            }
        }
        // Every outcome that reaches this point takes the cells out of the in-flight state.
        removeInFlight(renderable);
        if (repaint) {
            // postInvalidate is used because, unlike invalidate, it may be called from any thread.
            postInvalidate();
        }
    }

}
