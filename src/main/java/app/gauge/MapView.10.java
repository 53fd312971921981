/*
 * Renders world nodes into opaque bitmaps and per-node overlays, then hands the results to the UI
 * thread as frames. renderNodeGroups groups nodes by positive group id and gets geometry for each
 * group, either computed or passed in. It splits each group into batches, draws the merged
 * geometry of the bitmap-bound nodes into one transparent layer, and flattens that layer onto an
 * RGB_565 bitmap before building one NodeFrame per node. Every batch rewrites the shared drawing
 * state on target (activeBounds, daylight, nightMode, paints), and isCurrent is checked between
 * groups, batches and costly steps so a stale request stops early.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import app.chart.ChartHost;
import app.chart.Daylight;
import app.chart.NodeProjection;
import app.geo.ViewBox;
import app.geo.WorldBounds;
import app.overlay.OverlayLayer;
import app.tasks.PublishFramesTask;
import app.text.LabelLayout;
import app.ui.MapScreen;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapView extends View {

    /**
     * The transparent drawing layer uses ARGB_8888, and the flattened copy uses RGB_565, which has
     * no alpha channel and takes half the bytes per pixel.
     */
    public static final Bitmap.Config ARGB_CONFIG = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config RGB_CONFIG = Bitmap.Config.RGB_565;

    public int renderMode;
    public ChartHost host;
    public int zoomLevel;
    public boolean labelsVisible;
    public boolean debugOverlay;
    public boolean nightMode;
    public int tileSize;
    public float rotation;
    public int rotationDegrees;
    public float magnitude;
    public OverlayLayer overlay;
    public boolean autoZoom;
    public float density;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, but bitmapPaint has anti-aliasing, filtering and dithering
     * switched off at the start of each rendered batch.
     */
    public final Paint bitmapPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public final RenderScratch scratch = new RenderScratch();
    public final RectF visibleRect = new RectF();
    public final Rect textBounds = new Rect();
    public final RectF clipRect = new RectF();
    public final Path linePath;
    public final Path areaPath;
    public final Path markerPath;
    public final RectF labelRect;
    public final Viewport viewport;
    public final int[] colorBuffer;
    public final LabelLayout labelLayout;
    public final StyleSet styleSet;
    public final String[] labelTexts;
    public final Paint.FontMetrics fontMetrics;
    public String statusText;
    public final String[] axisLabels;
    public final float[] lineBuffer;
    public final float[] lineBuffer2;
    public float[] lineBuffer3;
    public final float[] anchorBuffer;
    public final float[] boundsBuffer;
    public final float[] pointBuffer;
    public final float[] matrixValues;
    public final HashMap labelCache;
    public Daylight daylight;
    /**
     * During one batch this is set to the batch bounds, then to the raster bounds while drawing,
     * then back to the batch bounds while overlays are built.
     */
    public volatile WorldBounds activeBounds;
    public ViewBox viewBox;
    public int viewportWidth;
    public int viewportHeight;
    public boolean pinching;
    public int generation;
    public long lastDrawTime;
    public String debugText;
    public final RectF dirtyRect;
    public final LinkedHashMap frames;
    public HashMap nodeGeometry;
    /**
     * Nodes whose frames could not be posted are removed from this set while holding frameLock.
     */
    public final HashSet pendingNodes;
    public final Object frameLock;
    /**
     * Drawing state is read and changed on target, while frames are posted through this view.
     */
    public final MapView target;

    // Renders the given nodes group by group into bitmaps and overlays and posts the
    // resulting frames to the UI thread. Returns the number of frames posted.
    public final int renderNodeGroups(RenderRequest request, List nodes, NodeProjection projection,
                                      WorldBounds worldBounds, Map geometryByNode) {
        // Returns 0 without doing any work when nodes is empty or projection or worldBounds is
        // null.
        if (!nodes.isEmpty() && projection != null && worldBounds != null) {
            // Group nodes by group id, keeping first-seen order; ids <= 0 are skipped.
            LinkedHashMap<Integer, ArrayList<WorldNode>> groups = new LinkedHashMap<>();
            for (WorldNode node : (List<WorldNode>) nodes) {
                if (node != null) {
                    int groupId = node.groupId;
                    // Nodes with a group id of zero or less never get a frame and are never passed
                    // to handleEmptyGroup.
                    if (groupId <= 0) {
                        continue;
                    }
                    ArrayList<WorldNode> group = groups.get(groupId);
                    if (group == null) {
                        group = new ArrayList<>();
                        // Insertion order keeps groups in first-seen order, so ids 3, 1, 3 give
                        // group 3 with the first and third nodes, then group 1.
                        groups.put(node.groupId, group);
                    }
                    group.add(node);
                }
            }
            int published = 0;
            for (ArrayList<WorldNode> group : groups.values()) {
                // If the request becomes stale, the remaining groups are skipped and the count
                // posted so far is returned.
                if (!isCurrent(request)) {
                    break;
                }
                Map geometry;
                // A supplied map is shared by every group; otherwise geometry is built for each
                // group from only that group's nodes.
                if (geometryByNode == null) {
                    geometry = buildGeometry(group, projection, worldBounds);
                } else {
                    geometry = geometryByNode;
                }
                List batches = splitGroups(group);
                for (int i = 0; i < batches.size() && isCurrent(request); i++) {
                    List batch = (List) batches.get(i);
                    // frames stays empty when the batch is null or empty, when the request goes
                    // stale mid-batch, or when rendering fails, and each of these cases ends in
                    // handleEmptyGroup.
                    List frames = Collections.EMPTY_LIST;
                    WorldBounds batchBounds = null;
                    if (batch != null && !batch.isEmpty()) {
                        batchBounds = boundsOf(batch);
                    }
                    if (batchBounds != null) {
                        ArrayList<WorldNode> rasterNodes = new ArrayList<>();
                        HashSet<WorldNode> emptyNodes = new HashSet<>();
                        for (WorldNode node : (List<WorldNode>) batch) {
                            NodeGeometry nodeGeometry = (NodeGeometry) geometry.get(node);
                            // A node counts as empty when it has no geometry or has no paths,
                            // areas, markers or labels at all; a non-empty node is rasterized only
                            // if the request wants a bitmap for it.
                            if (nodeGeometry != null && (!nodeGeometry.paths.isEmpty() || !nodeGeometry.areas.isEmpty()
                                    || !nodeGeometry.markers.isEmpty() || !nodeGeometry.labels.isEmpty())) {
                                if (request.wantsBitmap(node)) {
                                    rasterNodes.add(node);
                                }
                            } else {
                                emptyNodes.add(node);
                            }
                        }
                        WorldBounds rasterBounds;
                        if (rasterNodes.isEmpty()) {
                            rasterBounds = null;
                        } else {
                            rasterBounds = boundsOf(rasterNodes);
                        }
                        int width;
                        if (rasterBounds == null) {
                            width = 0;
                        } else {
                            // Rounding is clamped to at least one pixel, so a width of 0.4 gives 1
                            // and a width of 255.5 gives 256.
                            width = Math.max(1, Math.round(rasterBounds.width));
                        }
                        int height;
                        if (rasterBounds == null) {
                            height = 0;
                        } else {
                            height = Math.max(1, Math.round(rasterBounds.height));
                        }
                        int left;
                        int top;
                        int right;
                        int bottom;
                        // The integer extent is the union of the nodes' left/top and
                        // right()/bottom() values; for example, nodes spanning 0..256 and 256..512
                        // across with 0..256 down give 0, 0, 512, 256.
                        if (!rasterNodes.isEmpty()) {
                            WorldNode first = rasterNodes.get(0);
                            left = first.left;
                            top = first.top;
                            right = first.right();
                            bottom = first.bottom();
                            for (WorldNode node : rasterNodes) {
                                left = Math.min(left, node.left);
                                top = Math.min(top, node.top);
                                right = Math.max(right, node.right());
                                bottom = Math.max(bottom, node.bottom());
                            }
                        } else {
                            left = 0;
                            top = 0;
                            right = 0;
                            bottom = 0;
                        }
                        ArrayList<NodeFrame> built = new ArrayList<>(batch.size());
                        // The three bitmaps are declared outside the try so the finally block can
                        // recycle whichever ones are still held.
                        Bitmap layer = null;
                        NodeBitmap nodeBitmap = null;
                        Bitmap opaque = null;
                        try {
                            // Leaving this labeled block with break skips building frames, so
                            // frames keeps its empty value.
                            batchRender: {
                                MapView view = target;
                                view.activeBounds = batchBounds;
                                Daylight clock = view.daylight = request.daylightSource.get();
                                // nightMode is true only when the daylight source reports phase 1
                                // for the current time.
                                view.nightMode = clock.phaseAt(System.currentTimeMillis()) == 1;
                                // The shared paint is reset here so settings from an earlier batch
                                // or from screen drawing do not leak into this one.
                                view.bitmapPaint.setAlpha(255);
                                view.bitmapPaint.setAntiAlias(false);
                                view.bitmapPaint.setFilterBitmap(false);
                                view.bitmapPaint.setDither(false);
                                view.resetPaints();
                                if (rasterBounds != null) {
                                    layer = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), ARGB_CONFIG);
                                    Canvas canvas = new Canvas(layer);
                                    // The new layer is cleared to fully transparent so only the
                                    // drawn geometry has alpha.
                                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                    view.activeBounds = rasterBounds;
                                    int save = canvas.save();
                                    // The save and restoreToCount pair keeps the world-to-raster
                                    // transform from affecting later drawing on the canvas.
                                    applyTransform(canvas, worldBounds, rasterBounds);
                                    // Merging the geometry of all raster nodes lets a single draw
                                    // call fill the one shared bitmap.
                                    NodeGeometry merged = mergeGeometry(rasterNodes, geometry, projection);
                                    view.drawGeometry(canvas, worldBounds, merged.paths, merged.areas,
                                            request.layerStyle, request.fillBackground);
                                    canvas.restoreToCount(save);
                                    view.resetPaints();
                                    // Staleness is checked again after the expensive draw, before
                                    // another bitmap is allocated.
                                    if (!isCurrent(request)) {
                                        break batchRender;
                                    }
                                    // Flatten the transparent layer onto an opaque background.
                                    opaque = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), RGB_CONFIG);
                                    Canvas opaqueCanvas = new Canvas(opaque);
                                    // The request's background is used only when fill is on and
                                    // its alpha is nonzero; otherwise -1, which is opaque white as
                                    // an ARGB int, is used.
                                    int background = request.fillBackground && Color.alpha(request.backgroundColor) != 0
                                            ? request.backgroundColor : -1;
                                    opaqueCanvas.drawColor(background);
                                    // This plain paint has no filtering or dithering, so the layer
                                    // is copied pixel for pixel at the origin.
                                    Paint paint = new Paint();
                                    paint.setAntiAlias(false);
                                    paint.setFilterBitmap(false);
                                    paint.setDither(false);
                                    opaqueCanvas.drawBitmap(layer, 0.0F, 0.0F, paint);
                                    if (opaque != null && !opaque.isRecycled()) {
                                        opaque.prepareToDraw();
                                    }
                                    nodeBitmap = new NodeBitmap(opaque, left, top, right, bottom);
                                    // The node bitmap owns the opaque copy from here on.
                                    opaque = null;
                                }
                                if (!isCurrent(request)) {
                                    break batchRender;
                                }
                                // Every node in the batch gets a frame, including empty nodes and
                                // nodes that have neither a bitmap nor an overlay.
                                for (WorldNode node : (List<WorldNode>) batch) {
                                    boolean empty = emptyNodes.contains(node);
                                    NodeBitmap frameBitmap;
                                    // All raster nodes in a batch share the same NodeBitmap; a
                                    // node gets it only if it was rasterized and the bitmap is
                                    // still valid.
                                    boolean hasBitmap = nodeBitmap != null && rasterNodes.contains(node);
                                    if (hasBitmap && nodeBitmap.isValid()) {
                                        frameBitmap = nodeBitmap;
                                    } else {
                                        frameBitmap = null;
                                        hasBitmap = false;
                                    }
                                    // Overlays are built only for non-empty nodes that the request
                                    // asks for.
                                    boolean hasOverlay = !empty && request.wantsOverlay(node);
                                    NodeGeometry nodeGeometry = (NodeGeometry) geometry.get(node);
                                    view.activeBounds = batchBounds;
                                    NodeOverlay nodeOverlay;
                                    if (hasOverlay) {
                                        nodeOverlay = view.buildOverlay(nodeGeometry == null ? NodeGeometry.EMPTY : nodeGeometry);
                                    } else {
                                        nodeOverlay = null;
                                    }
                                    if (hasOverlay && nodeGeometry != null) {
                                        nodeGeometry.markers.size();
                                        nodeGeometry.labels.size();
                                    }
                                    prepareOverlay(nodeOverlay);
                                    // The frame records the request tag along with the bitmap,
                                    // overlay and empty flags.
                                    built.add(new NodeFrame(node, frameBitmap, nodeOverlay, request.tag,
                                            hasBitmap, hasOverlay, empty));
                                }
                                frames = built;
                            }
                        } catch (OutOfMemoryError e) {
                            target.clearBitmapCaches();
                            target.clearPathCaches();
                            target.resetPaints();
                            ChartHost chartHost = host;
                            if (chartHost != null) {
                                MapScreen screen = chartHost.screen;
                                if (screen != null) {
                                    screen.trimMemory();
                                }
                            }
                            // The log line reports the raster size and the batch size, for example
                            // "group=512x256 nodes=2".
                            Log.e("MfdClean",
                                    "pc-world-node-worker oom-contained group=" + width + "x" + height
                                    + " nodes=" + batch.size());
                            releaseFrames(built);
                            frames = Collections.EMPTY_LIST;
                        } catch (RuntimeException e) {
                            Log.e("MfdClean",
                                    "pc-world-node-worker failed "
                                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                            releaseFrames(built);
                            frames = Collections.EMPTY_LIST;
                        } finally {
                            // The transparent layer is always recycled, and opaque is still
                            // non-null only if it was never handed to a NodeBitmap.
                            if (layer != null && !layer.isRecycled()) {
                                layer.recycle();
                            }
                            if (nodeBitmap != null) {
                                nodeBitmap.release();
                            }
                            if (opaque != null && !opaque.isRecycled()) {
                                opaque.recycle();
                            }
                        }
                    }
                    if (frames.isEmpty()) {
                        handleEmptyGroup(batch);
                    } else {
                        // post returns false when the task could not be queued; the frames are
                        // then released here because nothing else will publish them.
                        boolean posted = post(new PublishFramesTask(this, request, frames));
                        if (!posted) {
                            releaseFrames(frames);
                            synchronized (frameLock) {
                                for (NodeFrame frame : (List<NodeFrame>) frames) {
                                    pendingNodes.remove(frame.node);
                                }
                            }
                        }
                        if (posted) {
                            // The total counts frames rather than batches, so two posted batches
                            // of 3 and 2 frames add 5.
                            published = frames.size() + published;
                        }
                    }
                }
            }
            return published;
        }
        return 0;
    }
}
