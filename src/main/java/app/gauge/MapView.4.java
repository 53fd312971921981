/*
 * Draws a map on an Android View: tiles placed through a Projection and, in render mode 1, warped
 * through the ViewTransform matrix, plus point icons, labels, overlay images and an active route
 * with navigation guidance. It also feeds a background HandlerThread with tile node requests.
 * Those requests share sets of requested, loaded and failed tiles and a workerScheduled flag, all
 * guarded by nodeLock, so only one WorkerTask is posted at a time. Selection, highlight and
 * stale-fix state are plain fields, reset by small helpers that call invalidate to redraw. Paint,
 * Path, RectF and float-array scratch objects are allocated once and reused, so each draw call
 * overwrites what the last one left in them.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.View;
import app.actions.ActionTarget;
import app.base.FrameClock;
import app.chart.FrameRequest;
import app.chart.ItemGroup;
import app.chart.PatchImage;
import app.chart.PcPointIcon;
import app.chart.PointLabel;
import app.chart.RenderOptions;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.Projection;
import app.route.Measurement;
import app.route.NavigationState;
import app.route.Route;
import app.route.RouteTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class MapView extends View {
    public int lastWidth;
    public int lastHeight;
    public int labelColor;
    public boolean followMode;
    public int textColor;
    /**
     * Set under nodeLock when a WorkerTask is queued. While it is true, new selections are only
     * merged and no second task is posted. It is cleared again if posting fails.
     */
    public boolean workerScheduled;
    public Measurement measurement;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * Copied into every TileSelection built by requestWorldNodes.
     */
    public long generation;
    public int fillColor;
    public int gridColor;
    public boolean trackHighlightActive;
    public LatLng highlightPoint;
    public ActionTarget actionTarget;
    public boolean showScale;
    public int selectionMode;
    public boolean selectionActive;
    public int accentColor;
    public float density;
    public int bottomInset;
    public float mapRotation;
    public boolean nightMode;
    public RouteTrack track;
    public float tilt;
    public boolean tracking;
    public boolean resumed;
    public boolean pathStarted;
    public float lastTouchX;
    public float lastTouchY;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF iconRect = new RectF();
    public final RectF tempRect = new RectF();
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    public final Path clipPath = new Path();
    public final Matrix matrix;
    public final float[] srcPoints;
    public final float[] dstPoints;
    public final float[] scratchPoints;
    public final Path routePath;
    public final Path trackPath;
    public final Path outlinePath;
    public final RectF selectionBounds;
    public final RectF selectionTarget;
    public final RectF markerBounds;
    public final RectF cursorBounds;
    public final GestureState gestureState;
    public final int[] screenLocation;
    public final FrameClock frameClock;
    public final ZoomState zoomState;
    public final float[] labelWidths;
    public final String[] labelLines;
    public final float[] lineWidths;
    public final Paint.FontMetrics fontMetrics;
    public final StaleCheckTask staleCheckTask;
    public String statusText;
    public String subtitleText;
    public float textSize;
    public int trackColor;
    public int markerColor;
    public String cachedLabel;
    public final float[] targetPoint;
    public final float[] centerPoint;
    public final float[] anchorPoint;
    public float[] cachedCurve;
    public final float[] segmentStart;
    public final float[] segmentEnd;
    public final float[] labelPoint;
    public final float[] iconPoint;
    public final float[] arrowPoint;
    public final float[] tempPoint;
    public final Matrix inverseMatrix;
    public int selectedIndex;
    public int hoverIndex;
    public PositionMarker positionMarker;
    public long lastFixTime;
    public final float[] cursorPoint;
    public final ViewTransform viewTransform;
    public RenderOptions renderOptions;
    /**
     * Volatile because both drawing and request code read it. requestWorldNodes copies it once
     * into a local so the whole call uses one projection.
     */
    public volatile Projection projection;
    public int zoomLevel;
    public int centerTileX;
    public int centerTileY;
    public double centerX;
    public double centerY;
    public long lastFixNanos;
    public String mapId;
    public int mapStyle;
    public float zoom;
    public NavigationState navigation;
    public int routeColor;
    public List highlightTrack;
    public List selectedItems;
    public final HashSet selectedIds;
    public final HashSet selectedKeys;
    public int renderMode;
    public final LinkedHashMap nodeCache;
    /**
     * Tiles already handed to the worker. A tile found here, in loadedTiles or in failedTiles is
     * never queued again.
     */
    public final HashSet requestedTiles;
    /**
     * Last wanted tile set recorded for nodeKey. It is compared with each new request so pending
     * work is rebuilt only on change.
     */
    public final HashSet lastTileSet;
    public final HashSet lastTileList;
    public final HashSet loadedTiles;
    public HashSet failedTiles;
    public final ArrayList pendingJobs;
    /**
     * Guards nodeKey, the tile sets, pendingJobs, workerScheduled and the worker thread and
     * handler fields.
     */
    public final Object nodeLock;
    public String nodeKey;
    public boolean resetPending;
    public volatile boolean nodesEnabled;
    /**
     * When this is null, requestWorldNodes returns at once.
     */
    public final MapView nodeHost;

    /**
     * Falls back to a scale of 2.0 when no render options are set, then passes the value through
     * clampZoom with 2.0 as its second argument.
     */
    public final float getMarkerScale() {
        RenderOptions options = renderOptions;
        return clampZoom(options == null ? 2.0F : options.scale, 2.0F);
    }

    /**
     * Keeps the inset between 0 and the view height. For example, an inset of 500 on a 400 px view
     * gives 400, and a negative inset gives 0.
     */
    public final int getBottomInset() {
        return Math.max(0, Math.min(bottomInset, getHeight()));
    }

    /**
     * Anchor offsets are scaled with the icon so the anchor pixel lands on the projected point.
     * For example, anchor (8, 16) at scale 2 shifts the icon 16 px left and 32 px up. A null
     * projection argument falls back to the view's own projection.
     */
    public final void drawPointIcon(Canvas canvas, Projection projection, PcPointIcon icon) {
        if (icon == null) {
            return;
        }
        String resource = icon.resource;
        Bitmap bitmap = loadBitmap(icon, resource);
        RectF rect = iconRect;
        if (projection == null) {
            projection = this.projection;
        }
        float scale = pointIconScale();
        float offsetX = icon.anchorX * scale;
        float offsetY = icon.anchorY * scale;
        float left = projection.toScreenX(icon.x) - offsetX;
        float top = projection.toScreenY(icon.y) - offsetY;
        if (rect == null) {
            rect = new RectF();
        }
        rect.set(left, top, icon.width * scale + left, icon.height * scale + top);
        canvas.drawBitmap(bitmap, null, rect, paint);
        // Bitmaps without a resource key are not cached and can be released right away.
        if (resource.length() == 0) {
            bitmap.recycle();
        }
    }

    /**
     * Returns an empty string for a null label. A label without a value, or with a NaN or infinite
     * value, gets its plain text. Depths and heights are converted by unit index and then
     * formatted.
     */
    public final String formatLabel(PointLabel label) {
        if (label == null) {
            return "";
        }
        if (label.hasValue) {
            double value = label.value;
            if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                if (label.isDepth) {
                    RenderOptions options = renderOptions;
                    int units = GeoUtils.unitIndex(options != null ? options.units : 0);
                    // An invalid depth yields an empty string instead of a number.
                    if (!GeoUtils.isValidDepth(value)) {
                        return "";
                    }
                    int unit = GeoUtils.unitIndex(units);
                    if (unit == 1) {
                        // metres to feet
                        value /= 0.3048;
                    } else if (unit == 2) {
                        // metres to fathoms
                        value /= 1.8288;
                    }
                    // Unit 1 is rounded to a whole number. For example, 10 m becomes 32.8 and then
                    // "33"; other units go through formatDepth.
                    if (GeoUtils.unitIndex(units) == 1) {
                        return Long.toString(Math.round(value));
                    }
                    return GeoUtils.formatDepth(value);
                }
                RenderOptions options = renderOptions;
                int units = GeoUtils.unitIndex(options != null ? options.units : 0);
                // Heights are first passed through convertHeight and then divided like depths. For
                // example, 18.288 in unit 2 becomes 10 before formatting.
                double converted = GeoUtils.convertHeight(value);
                int unit = GeoUtils.unitIndex(units);
                if (unit == 1) {
                    converted /= 0.3048;
                } else if (unit == 2) {
                    converted /= 1.8288;
                }
                return GeoUtils.formatHeight(converted);
            }
        }
        return label.text;
    }

    /**
     * Returns without redrawing when items and ids are already empty. Otherwise selectedItems
     * becomes a shared empty list, and both id and key sets are cleared before invalidate.
     */
    public final void clearSelection() {
        if (selectedItems.isEmpty() && selectedIds.isEmpty()) {
            return;
        }
        selectedItems = Collections.emptyList();
        selectedIds.clear();
        selectedKeys.clear();
        invalidate();
    }

    /**
     * The bitmap is read under the slot and image locks. The source rectangle is then read under
     * the slot lock again, and drawing stops if either step finds nothing. Using min and max of
     * the projected corners keeps the rectangle ordered whichever way the projection maps each
     * axis.
     */
    public final void drawTile(Canvas canvas, TileSlot slot, TileKey key) {
        if (slot == null || !slot.hasImage() || key == null) {
            return;
        }
        Bitmap bitmap = null;
        synchronized (slot) {
            TileImage image = slot.image;
            if (image != null) {
                synchronized (image) {
                    if (image.isLoaded()) {
                        bitmap = image.bitmap;
                    }
                }
            }
        }
        if (bitmap == null) {
            return;
        }
        boolean hasSource;
        synchronized (slot) {
            TileImage image = slot.image;
            hasSource = image != null && image.getSourceRect(key, srcRect);
        }
        if (!hasSource) {
            return;
        }
        float x1 = projection.toScreenX(key.minX);
        float x2 = projection.toScreenX(key.maxX());
        float y1 = projection.toScreenY(key.maxY());
        float y2 = projection.toScreenY(key.minY);
        // Flat tiles overlap by a fraction of a pixel to hide seams between them.
        float outset = renderMode == 1 ? 0.0F : 0.35F;
        dstRect.set(Math.min(x1, x2) - outset, Math.min(y1, y2) - outset, Math.max(x1, x2) + outset,
                Math.max(y1, y2) + outset);
        // In render modes other than 1 the tile is drawn straight into its rectangle. Mode 1 maps
        // the rectangle's corners through the view transform and draws the bitmap with a
        // perspective matrix.
        if (renderMode != 1) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            return;
        }
        Rect source = srcRect;
        RectF dest = dstRect;
        if (bitmap.isRecycled() || dest == null || dest.isEmpty()) {
            return;
        }
        float srcLeft = source == null ? 0.0F : source.left;
        float srcTop = source == null ? 0.0F : source.top;
        float srcRight = source == null ? bitmap.getWidth() : source.right;
        float srcBottom = source == null ? bitmap.getHeight() : source.bottom;
        // Corners go in the order top-left, top-right, bottom-right, bottom-left in both arrays,
        // so setPolyToPoly pairs each source corner with the matching destination corner.
        float[] src = srcPoints;
        src[0] = srcLeft;
        src[1] = srcTop;
        src[2] = srcRight;
        src[3] = srcTop;
        src[4] = srcRight;
        src[5] = srcBottom;
        src[6] = srcLeft;
        src[7] = srcBottom;
        float[] quad = dstPoints;
        quad[0] = dest.left;
        quad[1] = dest.top;
        quad[2] = dest.right;
        quad[3] = dest.top;
        quad[4] = dest.right;
        quad[5] = dest.bottom;
        quad[6] = dest.left;
        quad[7] = dest.bottom;
        ViewTransform transform = viewTransform;
        if (quad.length >= 2) {
            transform.matrix.mapPoints(quad);
        }
        // A NaN or infinite corner would make the mapping meaningless, so the tile is skipped.
        for (float coordinate : quad) {
            if (Float.isNaN(coordinate) || Float.isInfinite(coordinate)) {
                return;
            }
        }
        Matrix matrix = this.matrix;
        matrix.reset();
        // With four point pairs, setPolyToPoly returns false when no matrix can map them, and the
        // tile is then not drawn.
        if (!matrix.setPolyToPoly(src, 0, quad, 0, 4)) {
            return;
        }
        if (source == null) {
            canvas.drawBitmap(bitmap, matrix, paint);
            return;
        }
        // Push each corner one pixel away from the centre so neighbouring tiles meet without gaps.
        float centerX = (quad[0] + quad[2] + quad[4] + quad[6]) * 0.25F;
        float centerY = (quad[1] + quad[3] + quad[5] + quad[7]) * 0.25F;
        for (int index = 0; index < quad.length; index += 2) {
            float dx = quad[index] - centerX;
            float dy = quad[index + 1] - centerY;
            float length = (float) Math.sqrt(dy * dy + dx * dx);
            if (length > 0.001F) {
                // The factor moves a corner exactly one pixel further out. For example, a corner
                // 10 px from the centre gets factor 1.1 and ends up 11 px away. Corners within
                // 0.001 px of the centre stay put, which avoids dividing by almost zero.
                float factor = (1.0F + length) / length;
                quad[index] = dx * factor + centerX;
                quad[index + 1] = dy * factor + centerY;
            }
        }
        Path clip = clipPath;
        clip.rewind();
        clip.moveTo(quad[0], quad[1]);
        clip.lineTo(quad[2], quad[3]);
        clip.lineTo(quad[4], quad[5]);
        clip.lineTo(quad[6], quad[7]);
        clip.close();
        // The matrix draws the whole bitmap, but only the source sub-rectangle belongs to this
        // tile. The clip keeps the rest off screen, and restoreToCount removes the clip for later
        // drawing.
        int save = canvas.save();
        canvas.clipPath(clip);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Labels with a value need labels enabled and must be within range. Plain text labels follow
     * layer visibility only.
     */
    public final boolean isLabelVisible(PointLabel label) {
        if (label.hasValue) {
            return isLabelsEnabled() && isWithinRange(label);
        }
        return isLayerVisible();
    }

    /**
     * Gathers the wanted tiles from the request, from the given list and, when the snapshot
     * matches this key and tile list, from the tiles its lines and points refer to. Under nodeLock
     * it records changed sets and rebuilds pending work. It then queues each missing image or
     * label tile once, packs them into a TileSelection, and posts at most one WorkerTask.
     */
    public final void requestWorldNodes(TileRequest request, List tiles, NodeSnapshot snapshot, FrameRequest frame,
            Projection targetProjection, ActionTarget target, boolean immediate, int level, String key) {
        String safeKey = key;
        if (!nodesEnabled || nodeHost == null || frame.source == null) {
            return;
        }
        Projection projection = this.projection;
        // Either an action target or a target projection is required.
        if (projection == null || (target == null && targetProjection == null)) {
            return;
        }
        HashSet<TileKey> wanted = new HashSet<>();
        wanted.addAll(request.tiles);
        for (TileKey tile : (List<TileKey>) tiles) {
            if (tile != null) {
                wanted.add(tile);
            }
        }
        // A null key is compared as an empty string.
        if (key == null) {
            safeKey = "";
        }
        if (snapshot != null && snapshot.key.equals(safeKey) && snapshot.tiles.equals(tiles)) {
            for (NodeLine line : (List<NodeLine>) snapshot.lines) {
                if (line != null) {
                    TileKey tile = line.tile;
                    if (tile != null) {
                        wanted.add(tile);
                    }
                }
            }
            for (NodePoint point : (List<NodePoint>) snapshot.points) {
                if (point != null) {
                    TileKey tile = point.tile;
                    if (tile != null) {
                        wanted.add(tile);
                    }
                }
            }
        }
        HashSet<TileKey> tileSet = new HashSet<>();
        tileSet.addAll(tiles);
        synchronized (nodeLock) {
            // Only the current nodeKey is updated, and pending work is rebuilt only when the
            // wanted set or the tile set differs from the last recorded one.
            if (safeKey.equals(nodeKey) && (!lastTileSet.equals(wanted) || !lastTileList.equals(tileSet))) {
                lastTileSet.clear();
                lastTileSet.addAll(wanted);
                lastTileList.clear();
                lastTileList.addAll(tileSet);
                rebuildPending(wanted, tiles, safeKey);
            }
        }
        ArrayList missing = request.missing;
        if (missing.isEmpty()) {
            return;
        }
        ArrayList<TileKey> queued = new ArrayList<>();
        HashSet<TileKey> imageTiles = new HashSet<>();
        HashSet<TileKey> labelTiles = new HashSet<>();
        synchronized (nodeLock) {
            if (!key.equals(nodeKey)) {
                return;
            }
            int size = missing.size();
            for (int index = 0; index < size; index++) {
                TileKey tile = (TileKey) missing.get(index);
                // Skips tiles already requested, loaded or failed, so repeated frames do not queue
                // the same tile twice.
                if (requestedTiles.contains(tile) || loadedTiles.contains(tile) || failedTiles.contains(tile)) {
                    continue;
                }
                boolean isImage = request.imageTiles.contains(tile);
                boolean isLabel = request.labelTiles.contains(tile);
                if (!isImage && !isLabel) {
                    continue;
                }
                queued.add(tile);
                if (isImage) {
                    imageTiles.add(tile);
                }
                if (isLabel) {
                    labelTiles.add(tile);
                }
                // Marked as requested at queue time, so a later call does not queue the tile again
                // before the worker finishes.
                requestedTiles.add(tile);
            }
            if (queued.isEmpty()) {
                return;
            }
            // Without a target, the frame's title, source name and subtitle are used. With a
            // target, its title is used and the other two are empty.
            TileSelection selection = new TileSelection(generation, key, frame, projection, targetProjection,
                    target == null ? frame.title : target.title, target == null ? frame.source.name : "",
                    target == null ? frame.subtitle : "", immediate, level, renderOptions, queued, tiles,
                    imageTiles, labelTiles, new NodeResult());
            if (selection.tiles.isEmpty()) {
                selection.extraTiles.isEmpty();
            }
            mergeItem(selection);
            if (workerScheduled) {
                return;
            }
            workerScheduled = true;
        }
        Handler handler;
        synchronized (nodeLock) {
            // Reuses the worker while its thread is alive. Otherwise a new thread is started, and
            // a new handler is built on its looper and stored for later calls.
            if (workerHandler != null && workerThread != null && workerThread.isAlive()) {
                handler = workerHandler;
            } else {
                HandlerThread thread = new HandlerThread("pc-world-node-worker", 1);
                thread.start();
                workerThread = thread;
                handler = new Handler(thread.getLooper());
                workerHandler = handler;
            }
        }
        // post returns false when the looper can no longer take messages, and the cleanup below
        // then runs.
        if (handler != null && handler.post(new WorkerTask(this, 0))) {
            return;
        }
        // The worker could not be started: drop everything that was queued for it.
        synchronized (nodeLock) {
            // Clearing requestedTiles lets the same tiles be requested again on a later call.
            workerScheduled = false;
            refreshItems();
            pendingJobs.clear();
            requestedTiles.clear();
        }
    }

    /**
     * Returns selection mode to 0 and empties both rectangles. Unlike clearSelection, it does not
     * invalidate the view.
     */
    public final void resetSelection() {
        selectionMode = 0;
        selectionActive = false;
        selectionBounds.setEmpty();
        selectionTarget.setEmpty();
    }

    /**
     * Each valid image is copied into a fresh ARGB bitmap and stretched into its rectangle with
     * its own opacity. The finally block restores the shared paint's alpha and recycles the bitmap
     * even if drawing throws.
     */
    public final void drawOverlayImages(Canvas canvas, FrameRequest frame) {
        if (frame == null) {
            return;
        }
        ItemGroup overlay = frame.overlay;
        if (overlay == null) {
            return;
        }
        ArrayList images = overlay.images;
        if (images.isEmpty()) {
            return;
        }
        for (Object item : Collections.unmodifiableList(images)) {
            PatchImage image = (PatchImage) item;
            if (image == null || !image.isValid()) {
                continue;
            }
            Paint paint = this.paint;
            // The paint is shared, so any transfer mode, shader or filtering left by earlier
            // drawing is removed first.
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setFilterBitmap(false);
            int[] pixels = image.pixels.clone();
            Bitmap bitmap = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
            int alpha = paint.getAlpha();
            try {
                RectF rect = new RectF(image.left, image.top, image.right, image.bottom);
                // Opacity runs from 0 to 1 and is turned into 0 to 255 and clamped. For example,
                // 0.5 gives Math.round(127.5), which is 128.
                paint.setAlpha(Math.max(0, Math.min(255, Math.round(image.alpha * 255.0F))));
                canvas.drawBitmap(bitmap, null, rect, paint);
            } finally {
                paint.setAlpha(alpha);
                bitmap.recycle();
            }
        }
    }

    /**
     * Cancels any pending check, so at most one is posted, and schedules a new one only while
     * tracking and resumed. For example, a fix 2 s old gives (3,000,000,000 + 999,999) / 1,000,000
     * = 3000 ms. A fix 7 s old gives 0, raised to the 1 ms minimum. If the clock reads earlier
     * than the last fix, nothing is posted.
     */
    public final void scheduleStaleCheck() {
        StaleCheckTask task = staleCheckTask;
        removeCallbacks(task);
        if (tracking && resumed) {
            long now = SystemClock.elapsedRealtimeNanos();
            long lastFix = lastFixNanos;
            if (now >= lastFix) {
                // Fire once the last fix is five seconds old, rounded up to whole milliseconds.
                postDelayed(task, Math.max(1L, (Math.max(0L, 5000000000L - (now - lastFix)) + 999999L) / 1000000L));
            }
        }
    }

    /**
     * Returns without redrawing when nothing is highlighted. Otherwise the track is replaced by a
     * shared empty list and the view is invalidated.
     */
    public final void clearTrackHighlight() {
        if (highlightTrack.isEmpty() && !trackHighlightActive && highlightPoint == null) {
            return;
        }
        highlightTrack = Collections.emptyList();
        trackHighlightActive = false;
        highlightPoint = null;
        invalidate();
    }

    /**
     * Picks the next point from navigation, or uses 1 if the route has started, or 0 otherwise. An
     * index outside the point list turns navigation off. An optional start leg is drawn
     * separately, and the remaining path is stroked in two passes. The next point is ringed, then
     * the destination link and a length label are drawn.
     */
    public final void drawActiveRoute(Canvas canvas, Route route) {
        List points = Collections.unmodifiableList(route.points);
        if (!route.visible || points.isEmpty()) {
            return;
        }
        boolean navigating = route.isNavigable() && navigation.isActive();
        int nextIndex;
        if (navigating) {
            nextIndex = route.nextPointIndex();
        } else if (route.started) {
            nextIndex = 1;
        } else {
            nextIndex = 0;
        }
        if (navigating && (nextIndex < 0 || nextIndex >= points.size())) {
            navigating = false;
        }
        boolean hasStartLeg = route.showStartLeg && points.size() >= 2;
        boolean onStartLeg = navigating && hasStartLeg && nextIndex <= 1;
        Path path = routePath;
        boolean drawPath;
        if (hasStartLeg && (!navigating || onStartLeg)) {
            // While navigating, the start leg runs from the focus node; otherwise it runs from the
            // first point. The main path then starts at index 1.
            drawRoute(canvas, navigating ? resolveFocusNode() : (LatLng) points.get(0), (LatLng) points.get(1));
            drawPath = points.size() > 2;
            if (drawPath) {
                buildPath(points, 1, 1);
            } else {
                path.rewind();
                pathStarted = false;
            }
        } else if (navigating) {
            drawPath = nextIndex < points.size();
            LatLng focus = resolveFocusNode();
            path.rewind();
            pathStarted = false;
            if (nextIndex >= 0 && nextIndex < points.size() && focus != null) {
                float[] start = segmentStart;
                boolean hasStart = projectNode(focus, start);
                for (int index = nextIndex; index < points.size(); index++) {
                    LatLng point = (LatLng) points.get(index);
                    float[] end = segmentEnd;
                    // A point that cannot be projected breaks the path, and the next projectable
                    // point starts a new piece, so no line is drawn across the gap.
                    if (!projectNode(point, end)) {
                        pathStarted = false;
                        hasStart = false;
                    } else if (!hasStart) {
                        start[0] = end[0];
                        start[1] = end[1];
                        hasStart = true;
                    } else {
                        appendTrackSegment(start[0], start[1], end[0], end[1]);
                        start[0] = end[0];
                        start[1] = end[1];
                    }
                }
            }
        } else {
            drawPath = points.size() > 1;
            buildPath(points, 1, 0);
        }
        if (drawPath) {
            // A wider translucent 6 dp stroke goes under a solid 3 dp stroke, which gives the
            // route an outline.
            strokePath(canvas, path, Colors.withAlpha(routeColor, 230), dpToPx(6));
            strokePath(canvas, path, routeColor, dpToPx(3));
        }
        // Off the start leg, a thin 1 dp line links the focus node to the next point.
        if (navigating && !onStartLeg) {
            buildSegmentPath(resolveFocusNode(), (LatLng) points.get(nextIndex));
            strokePath(canvas, path, Colors.withAlpha(routeColor, 235), dpToPx(1));
        }
        if (navigating) {
            // While navigating, the series starts at nextIndex; otherwise it starts at 0.
            drawNodeSeries(canvas, points, nextIndex, routeColor);
            LatLng next = (LatLng) points.get(nextIndex);
            int color = routeColor;
            float[] target = targetPoint;
            if (projectNode(next, target)) {
                float x = target[0];
                float y = target[1];
                // The point is marked if it lies within 16 dp outside the view. It gets two rings:
                // a 9 dp outer ring and a 7 dp inner ring in full colour.
                float margin = dpToPx(16);
                float minEdge = -margin;
                // Mark the next route point only when it is on or near the screen.
                if (!(x < minEdge) && !(x > getWidth() + margin) && !(y < minEdge) && !(y > getHeight() + margin)) {
                    Paint paint = this.paint;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setColor(Colors.withAlpha(color, 245));
                    canvas.drawCircle(x, y, dpToPx(9), paint);
                    paint.setStrokeWidth(dpToPx(3));
                    paint.setColor(color);
                    canvas.drawCircle(x, y, dpToPx(7), paint);
                }
            }
        } else {
            drawNodeSeries(canvas, points, 0, routeColor);
        }
        // Links the last route point to a separate destination when one is set.
        LatLng destination = route.destination;
        if (destination != null && !points.isEmpty()) {
            drawSegment(canvas, (LatLng) points.get(points.size() - 1), destination);
        }
        // The label sits on the last point and shows one of two prefixes, chosen by whether
        // navigation is active, followed by the formatted route length.
        drawLabel(canvas, (LatLng) points.get(points.size() - 1),
                (navigating ? "\u0414\u043e \u0446\u0435\u043b\u0438 " : "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 ")
                        .concat(GeoUtils.formatDistance(route.length(), getMapType())),
                routeColor);
    }

    /**
     * Drops the action target and sets resetPending. It then releases bitmaps and clears every
     * cache before requesting a redraw.
     */
    public final void resetAll() {
        actionTarget = null;
        resetPending = true;
        recycleBitmaps();
        clearBitmapCache();
        clearCache();
        clearAll();
        clearCaches();
        invalidate();
    }
}
