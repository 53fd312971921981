/*
 * A custom Android View whose instance fields hold map drawing and gesture state, paired with
 * static helpers that work out which grid cells and features to draw and do the geometry. The cell
 * helpers convert the projection centre to Mercator, take the frame extent as width or height
 * times resolution, and step across it in multiples of the cell size. Cells can then be sorted by
 * distance, merged into small clusters or refined as a quadtree. filterLists uses those cells as
 * keys into a page map and keeps the matching features. The static helpers share no state; every
 * input is a parameter.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.actions.Helpers;
import app.ais.VesselRegistry;
import app.chart.FeatureSet;
import app.chart.GlyphShape;
import app.chart.MapObject;
import app.chart.PcPointIcon;
import app.chart.PointLabel;
import app.chart.Span;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.track.Decryptor;
import app.track.TrackPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every field is public and mutable and written from outside; apart from projection, none is
 * volatile and no locking is shown, so reads and writes are expected on one thread.
 */
public final class MapView extends View {

    /**
     * Lower clamp used by getTileSizeForZoom: a zoom of 0 becomes 0.02, so the scaled value is 16
     * and the limit is 256, which ends the search at the 16 floor.
     */
    private static final double MIN_SCALE = 0.02;

    public boolean redraw;
    public Decryptor labelLayer;
    public int itemLimit;
    public boolean dirty2;
    public boolean antialiasing;
    public VesselRegistry alarmLayer;
    public int selectedIndex;
    public double centerLat;
    public boolean active;
    public int markerCount;
    public boolean nightMode;
    public int darkColorSet;
    public float zoomFactor;
    public int renderMode;
    public float cursorSize;
    public int labelCacheHits;
    public int clipBottom;
    public int maxLabelY;
    public float clipRadius;
    public TrackPoint animator;
    public float cachedScale;
    public final Rect srcRect = new Rect();
    public final RectF boundsEnd = new RectF();
    public final Matrix matrix;
    public final RectF tempBounds;
    public final Paint.FontMetrics fontMetrics;
    public String statusText;
    public final Paint.FontMetrics labelFontMetrics;
    public final Paint.FontMetrics labelMetrics;
    public final float[] scratchD;
    public final float[] cachedPoints;
    public final float[] scratchA;
    public float[] scratchB;
    public final float[] scratchL;
    public final float[] edgeBuffer;
    public final float[] hullBuffer;
    public final float[] lineBuffer;
    public final float[] clipBuffer;
    public final float[] boundsBuffer;
    public final float[] dragPoints;
    public final HashMap cacheMap;
    public final HashMap bucketMap;
    /**
     * Volatile so a new projection reference assigned on one thread is seen by others; the static
     * helpers take the projection as a parameter, so each call works on one snapshot.
     */
    public volatile app.geo.MapView projection;
    public LatLng center;
    public int leftInset;
    public int bottomInset;
    public double zoomLevel;
    public String distanceLabel;
    public Set alertIds;
    public final LinkedHashMap tileCache;
    public HashMap lastBillboardMap;
    public final ScaleGestureDetector scaleDetector;
    public final Model3dLoader gestureHandler;

    /**
     * Collects every object referenced by the pages of the given cells into identity sets, so an
     * object shared by several cells is counted once and equal-but-distinct objects stay separate.
     * Cells with no page are skipped. The result then keeps only members of geos, in geos order.
     */
    public static PathSet filterLists(ArrayList gridCells, Map glyphPages, FeatureSet geos) {
        IdentityHashMap visibleGlyphSet = new IdentityHashMap();
        IdentityHashMap visiblePointSet = new IdentityHashMap();
        IdentityHashMap visibleAreaSet = new IdentityHashMap();
        IdentityHashMap visibleStrings = new IdentityHashMap();

        for (Object key : gridCells) {
            PathSet chunk = (PathSet) glyphPages.get((GridCell) key);
            if (chunk == null) continue;
            for (GlyphShape gs : (List<GlyphShape>) chunk.points) visibleGlyphSet.put(gs, Boolean.TRUE);
            for (MapObject point : (List<MapObject>) chunk.lines) visiblePointSet.put(point, Boolean.TRUE);
            for (PcPointIcon area : (List<PcPointIcon>) chunk.areas) visibleAreaSet.put(area, Boolean.TRUE);
            for (PointLabel label : (List<PointLabel>) chunk.markers) visibleStrings.put(label, Boolean.TRUE);
        }

        ArrayList primary = new ArrayList(visibleGlyphSet.size());
        ArrayList point = new ArrayList(visiblePointSet.size());
        ArrayList area = new ArrayList(visibleAreaSet.size());
        ArrayList marker = new ArrayList(visibleStrings.size());

        // Iterating geos instead of the sets keeps the original draw order and drops page entries
        // that geos does not contain.
        for (GlyphShape object : (List<GlyphShape>) geos.points) {
            if (visibleGlyphSet.containsKey(object)) primary.add(object);
        }
        for (MapObject object : (List<MapObject>) geos.lines) {
            if (visiblePointSet.containsKey(object)) point.add(object);
        }
        for (PcPointIcon object : (List<PcPointIcon>) geos.areas) {
            if (visibleAreaSet.containsKey(object)) area.add(object);
        }
        for (PointLabel object : (List<PointLabel>) geos.markers) {
            if (visibleStrings.containsKey(object)) marker.add(object);
        }

        return new PathSet(primary, point, area, marker);
    }

    /**
     * Accepts the half-open range [0, 360): 360 itself, negatives, NaN and infinities return
     * false.
     */
    public static boolean isValidDegrees(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v >= 0 && v < 360;
    }

    /**
     * Returns an empty list for a null view or a non-positive size. Otherwise it lists every cell
     * overlapping the frame, nearest to the centre first.
     */
    public static List getTilesForBounds(app.geo.MapView view, int size) {
        if (view == null || size <= 0) return Collections.EMPTY_LIST;

        // Get center as Mercator coordinates
        LatLng c = view.center;
        double centerMercator = GeoUtils.lngToMercatorX(c.lng);
        double centerMercatorY = GeoUtils.latToMercatorY(c.lat);

        // Half of the frame extent in world units
        double halfWidth = view.width * view.resolution * 0.5;
        double halfHeight = view.height * view.resolution * 0.5;

        // Compute tile coordinates by aligning to dynamic size boundaries
        int tx0 = floorToStep(centerMercator - halfWidth, size);
        // Nudging the far edge one ulp toward negative infinity keeps an edge that lies exactly on
        // a boundary from selecting one more column or row that would only touch the frame.
        int tx1 = floorToStep(Math.nextAfter(halfWidth + centerMercator, Double.NEGATIVE_INFINITY), size);
        int ty0 = floorToStep(centerMercatorY - halfHeight, size);
        int ty1 = floorToStep(Math.nextAfter(halfHeight + centerMercatorY, Double.NEGATIVE_INFINITY), size);

        ArrayList result = new ArrayList<>();
        // Counters are long so adding size near Integer.MAX_VALUE cannot wrap before the bound
        // test; values are narrowed back to int only when building the cell. Cells come out row by
        // row, which the sort then reorders.
        for (long iy = ty0; iy <= ty1; iy += (long) size) {
            for (long ix = tx0; ix <= tx1; ix += (long) size) {
                result.add(new GridCell((int) ix, (int) iy, size));
            }
        }

        // Sort tiles by distance to the view center
        Collections.sort(result, new DistanceComparator(centerMercator, centerMercatorY));
        return result;
    }

    /**
     * Rounds to the nearest whole degree and wraps into 0..359 with a three-digit pad. For
     * example, -90 gives "270°", 359.6 rounds to 360 and gives "000°", and NaN or an infinity
     * gives "---°".
     */
    public static String formatDegrees(double v) {
        if (!Double.isFinite(v)) return "---°";
        int deg = (int) Math.floorMod(Math.round(v), 360L);
        return String.format(Locale.US, "%03d°", deg);
    }

    // Greedily groups equal-sized, edge-adjacent tiles into clusters of at most 16
    // that span no more than four tiles per axis.
    public static List clusterTiles(List huff) {
        if (huff == null || huff.isEmpty()) return Collections.EMPTY_LIST;

        ArrayList arr = new ArrayList<>(huff.size());
        Iterator iter = huff.iterator();
        while (iter.hasNext()) {
            GridCell idx = (GridCell) iter.next();
            if (idx != null && idx.size > 0) arr.add(idx);
        }
        if (arr.isEmpty()) return Collections.EMPTY_LIST;

        ArrayList clusters = new ArrayList<>();
        while (!arr.isEmpty()) {
            ArrayList cluster = new ArrayList<>(16);
            cluster.add(arr.remove(0));
            boolean merged = true;

            while (cluster.size() < 16 && merged) {
                merged = false;
                for (int i = 0; i < arr.size(); ++i) {
                    GridCell tile = (GridCell) arr.get(i);
                    if (!cluster.isEmpty() && tile != null && ((GridCell) cluster.get(0)).size == tile.size) {
                        // The bounding box starts from the candidate and grows over the members.
                        // For example, with size 10 and members at x = 0, 10, 20 and 30 on one
                        // row, a candidate at x = 40 gives an extent of 50, which is over 40, so
                        // it is rejected.
                        long sz = tile.size;
                        long minX = tile.x;
                        long minY = tile.y;
                        long maxX = minX + sz;
                        long maxY = minY + sz;
                        boolean complete = true;
                        boolean adjacent = false;

                        for (Iterator itr = cluster.iterator(); itr.hasNext(); ) {
                            GridCell clusterTile = (GridCell) itr.next();
                            if (clusterTile == null || clusterTile.size != tile.size) {
                                complete = false;
                                break;
                            }
                            minX = Math.min(minX, clusterTile.x);
                            minY = Math.min(minY, clusterTile.y);
                            maxX = Math.max(maxX, clusterTile.x + sz);
                            maxY = Math.max(maxY, clusterTile.y + sz);
                            if ((clusterTile.y == tile.y && (clusterTile.x + sz == tile.x || tile.x + sz == clusterTile.x))
                                    || (clusterTile.x == tile.x && (clusterTile.y + sz == tile.y || tile.y + sz == clusterTile.y))) {
                                adjacent = true;
                            }
                        }

                        // The limit is computed in long so 4 × size cannot overflow int for the
                        // largest cells.
                        long maxExtent = 4L * sz;
                        if (complete && adjacent && maxX - minX <= maxExtent && maxY - minY <= maxExtent) {
                            cluster.add(tile);
                            arr.remove(i);
                            merged = true;
                            // After an accepted cell the scan restarts from index 0, because the
                            // box has changed and earlier candidates may now qualify.
                            break;
                        }
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    // Quadtree refinement: splits tiles near the center until the detail criterion is met.
    public static void subdivideTiles(GridCell node, int depth, double detailScale, double distanceFactor, double centerX,
                                      double centerY, double nearRadius, double left, double top, double right, double bottom,
                                      ArrayList out) {
        if (node == null) return;
        double nx = node.x;
        double nsz = node.size;
        double ny = node.y;
        // Skip nodes fully outside the visible tile range
        if (!(nx + nsz >= left && nx <= right && ny + nsz >= top && ny <= bottom)) return;

        // The ratio is squared in the test, so each level down cuts the detail term by a factor of
        // four. For example, a root of size 67108864 with detailScale 1e6, a centred node,
        // distanceFactor 0 and nearRadius 10 gives 1e6 > 0 and splits.
        double scaleRatio = nsz / 67108864.0;

        // Offset of the node center from the view center
        double dx = node.size * 0.5 + node.x - centerX;
        double dy = node.size * 0.5 + node.y - centerY;

        if (depth < 22 && node.size > 16
                && detailScale * scaleRatio * scaleRatio > (dy * dy + dx * dx) * (1.0 - distanceFactor) + (nearRadius * nearRadius - 100.0)) {
            GridCell[] children;
            if (node.size <= 16) {
                children = new GridCell[0];
            } else {
                int half = node.size >> 1;
                children = new GridCell[]{
                        new GridCell(node.x, node.y, half),
                        new GridCell(node.x + half, node.y, half),
                        new GridCell(node.x, node.y + half, half),
                        new GridCell(node.x + half, node.y + half, half)
                };
            }
            for (GridCell child : children) {
                subdivideTiles(child, (depth + 1), detailScale, distanceFactor, centerX, centerY, nearRadius, left, top, right, bottom, out);
            }
        } else {
            out.add(node);
        }
    }

    /**
     * Negative input gives "--". Under an hour it prints minutes:seconds (59 → "0:59", 3599 →
     * "59:59"). Under a day it prints hours and zero-padded minutes with the suffixes shown (3600
     * → "1ч 00м"). Beyond that it prints days and hours (90061 → "1д 1ч").
     */
    public static String formatDuration(long sec) {
        if (sec < 0) return "--";
        long minutes = sec / 60;
        if (minutes < 60) return String.format(Locale.US, "%d:%02d", minutes, sec % 60);
        long hours = minutes / 60;
        if (hours < 24) return String.format(Locale.US, "%dч %02dм", hours, minutes % 60);
        return (hours / 24) + "д " + (hours % 24) + "ч";
    }

    /**
     * On success it writes the cell-aligned bounds as out[0..3] = minX, maxX, minY, maxY. It
     * returns false, leaving out untouched, for a null view, a non-positive size, a short array,
     * or a clip area that is empty after clamping.
     */
    public static boolean tileGridFromProjection(app.geo.MapView view, int size, RectF clipBounds, int[] out) {
        if (view == null || size <= 0 || out.length < 4) return false;

        // Get clip bounds with margin
        float left = Math.max(-4.0f, clipBounds.left);
        float top = Math.max(-4.0f, clipBounds.top);
        float right = Math.min(view.width + 4.0f, clipBounds.right);
        float bottom = Math.min(4.0f + view.height, clipBounds.bottom);
        if (right < left || bottom < top) return false;

        // Convert to Mercator coordinates
        LatLng c = view.center;
        double centerMercator = GeoUtils.lngToMercatorX(c.lng);
        double centerMercatorY = GeoUtils.latToMercatorY(c.lat);

        // Compute world-space bounds
        double halfWidth = view.width * 0.5;
        double xStart = (left - halfWidth) * view.resolution + centerMercator;
        double xEnd = Helpers.lerp(right, halfWidth, view.resolution, centerMercator);
        double halfHeight = view.height * 0.5;
        // Screen y grows downward while world y grows upward, so the top edge maps to the larger
        // world y. That is why min and max are taken below rather than assuming an order.
        double yStart = centerMercatorY - (top - halfHeight) * view.resolution;
        double yEnd = centerMercatorY - (bottom - halfHeight) * view.resolution;

        // Align to tile grid
        out[0] = floorToStep(Math.min(xStart, xEnd), size);
        out[1] = floorToStep(Math.nextAfter(Math.max(xStart, xEnd), Double.NEGATIVE_INFINITY), size);
        out[2] = floorToStep(Math.min(yEnd, yStart), size);
        out[3] = floorToStep(Math.nextAfter(Math.max(yEnd, yStart), Double.NEGATIVE_INFINITY), size);
        return true;
    }

    /**
     * A plain signed three-way compare, with the same result as Integer.compare.
     */
    public static int tileComparatorNumeric(int a, int b) {
        if (a == b) return 0;
        return a < b ? -1 : 1;
    }

    // Returns the interned parent of a tile, caching the lookup.
    public static GridCell internParent(GridCell tile, HashMap interned, HashMap parents) {
        GridCell cached = (GridCell) parents.get(tile);
        if (cached != null) return cached;
        GridCell parent = tile.parent();
        if (parent == null) return null;
        GridCell existing = (GridCell) interned.get(parent);
        if (existing == null) {
            interned.put(parent, parent);
        } else {
            parent = existing;
        }
        parents.put(tile, parent);
        return parent;
    }

    // Orders values ascending, with negative values placed last.
    public static int compareNegativesLast(int a, int b) {
        // For example, 0 sorts before 3, and both sort before any negative value.
        if (a == b) return 0;
        if (a < 0) return 1;
        if (b < 0) return -1;
        return a < b ? -1 : 1;
    }

    /**
     * Compares the 32 bits as unsigned, like Integer.compareUnsigned, so -1 counts as 4294967295
     * and sorts after every non-negative value.
     */
    public static int tileComparatorUnsigned(int a, int b) {
        long la = a & 0xFFFFFFFFL;
        long lb = b & 0xFFFFFFFFL;
        if (la == lb) return 0;
        return la < lb ? -1 : 1;
    }

    /**
     * The zoom is clamped to [0.02, 200000], scaled by 800 and squared to form a limit. The size
     * is halved from 67108864 until 4.0675… × size² no longer exceeds the limit, with 16 as the
     * floor. For example, zoom 1 gives a limit of 640000: 512 yields 1066270, which is over the
     * limit, while 256 yields 266564, so the result is 256. A NaN zoom makes the comparison false
     * at once and returns 67108864.
     */
    public static int getTileSizeForZoom(double zoom) {
        double scaled = Math.max(MIN_SCALE, Math.min(200000.0, zoom)) * 800.0;
        double limit = scaled * scaled;
        int tileSize;
        for (tileSize = 67108864; tileSize > 16; tileSize >>= 1) {
            double s = tileSize;
            if (!(4.06750189085869 * s * s > limit)) {
                break;
            }
        }
        return Math.max(16, tileSize);
    }

    /**
     * The test is inclusive and the tolerance widens every side (a negative tolerance narrows it).
     * A null or empty rect is always false, whatever the tolerance.
     */
    public static boolean containsPoint(RectF rect, float px, float py, float tolerance) {
        if (rect == null || rect.isEmpty()) return false;
        return px >= rect.left - tolerance
                && px <= rect.right + tolerance
                && py >= rect.top - tolerance
                && py <= rect.bottom + tolerance;
    }

    /**
     * Cohen–Sutherland style outcode: bit 1 is left of minX, 2 right of maxX, 4 below minY, 8
     * above maxY. A point on the boundary or inside gives 0, and so does NaN, because every
     * comparison with NaN is false. For example, a point left of and below the box gives 5.
     */
    public static int computeOutcode(double px, double py, double minX, double minY, double maxX, double maxY) {
        int code = 0;
        if (px < minX) {
            code |= 1;
        } else if (px > maxX) {
            code |= 2;
        }
        if (py < minY) {
            code |= 4;
        } else if (py > maxY) {
            code |= 8;
        }
        return code;
    }

    /**
     * Returns 0 for a point inside or on the rect, and otherwise the squared gap to the nearest
     * edge, avoiding a square root. For example, (0, 0) against (3, 4, 5, 6) gives 9 + 16 = 25.
     */
    public static float distanceSquaredToRect(float px, float py, RectF rect) {
        float dx = 0f;
        if (px < rect.left) {
            dx = rect.left - px;
        } else if (px > rect.right) {
            dx = px - rect.right;
        }
        float dy = 0f;
        if (py < rect.top) {
            dy = rect.top - py;
        } else if (py > rect.bottom) {
            dy = py - rect.bottom;
        }
        return dy * dy + dx * dx;
    }

    /**
     * Gives the direction in degrees, in (-180, 180], of the line from pointer index 0 to pointer
     * index 1. It uses pointer indices, not pointer ids, and returns 0 for a single touch.
     */
    public static float getRotationAngle(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    // Appends line segments between sampled points, skipping short segments and breaking at invalid or paused points.
    public static void appendPolylineSegments(RouteSegment routeSegment, List pts, int stride, double minSegment) {
        if (pts == null || pts.size() < 2) return;

        double minDist2 = minSegment * minSegment;
        int lastIdx = pts.size() - 1;
        int prevIdx = -1;
        int i = 0;
        TrackPoint prev = null;

        while (true) {
            TrackPoint tp = (TrackPoint) pts.get(i);
            // An invalid sample becomes a null anchor, so the next step has no previous point and
            // no segment bridges it.
            if (!isValidPoint(tp)) {
                tp = null;
            } else if (prev != null) {
                boolean ok = true;
                // Checks every index skipped by the stride, plus the current one, so a pause or a
                // bad point anywhere between two samples breaks the line. For example, with stride
                // 3 and samples at 0 and 3, indices 1, 2 and 3 are checked.
                for (int j = prevIdx + 1; j <= i; j++) {
                    TrackPoint seg = (TrackPoint) pts.get(j);
                    if (!isValidPoint(seg) || seg.isPaused) {
                        ok = false;
                    }
                }

                if (ok) {
                    double dx = tp.latitude - prev.latitude;
                    double dy = tp.longitude - prev.longitude;
                    double distSq = dy * dy + dx * dx;

                    // Short segments keep the old anchor, so distance builds up across samples.
                    // For example, with minSegment 0.5, a step of squared length 0.1 is skipped
                    // until the squared distance from the anchor reaches 0.25. The last sample is
                    // exempt, but any segment with squared length ≤ 1e-4 is never emitted.
                    if (i != lastIdx && !(distSq >= minDist2)) {
                        // Too close: keep the previous anchor point
                        tp = prev;
                    } else if (distSq > 1.0E-4 && isValidPoint(prev) && isValidPoint(tp)) {
                        if (!routeSegment.hasPoint) {
                            routeSegment.lastX = prev.latitude;
                            routeSegment.lastY = prev.longitude;
                            routeSegment.hasPoint = true;
                        }

                        // Grows the buffer to at least twice its length, so repeated appends cost
                        // amortised constant time.
                        int required = (routeSegment.count + 1) * 4;
                        if (routeSegment.data.length < required) {
                            int newLen = Math.max(required, routeSegment.data.length * 2);
                            routeSegment.data = Arrays.copyOf(routeSegment.data, newLen);
                        }

                        int idx = routeSegment.count;
                        routeSegment.data[idx * 4] = (float) (prev.latitude - routeSegment.lastX);
                        routeSegment.data[idx * 4 + 1] = (float) (prev.longitude - routeSegment.lastY);
                        routeSegment.data[idx * 4 + 2] = (float) (tp.latitude - routeSegment.lastX);
                        routeSegment.data[idx * 4 + 3] = (float) (tp.longitude - routeSegment.lastY);
                        routeSegment.count = idx + 1;
                    }
                }
            }

            // The stride is clamped to at least 1 and the next index to lastIdx, so the loop
            // always advances and ends on the final point. For example, 10 points with stride 4
            // visit 0, 4, 8, 9.
            if (i == lastIdx) return;
            int next = Math.min(lastIdx, Math.max(1, stride) + i);
            prevIdx = i;
            prev = tp;
            i = next;
        }
    }

    /**
     * Rejects null, NaN and infinite coordinates.
     */
    public static boolean isValidPoint(TrackPoint tp) {
        return tp != null && Double.isFinite(tp.latitude) && Double.isFinite(tp.longitude);
    }

    /**
     * The z component of (b − a) × (c − a), with the products taken in double. It is 0 when the
     * points are collinear, and its sign gives the side of line ab that c is on.
     */
    public static double crossProduct(float ax, float ay, float bx, float by, float cx, float cy) {
        return (double) (bx - ax) * (cy - ay) - (double) (by - ay) * (cx - ax);
    }

    /**
     * quad holds four vertices as x, y pairs in order, and (i + 1) & 3 wraps from the last vertex
     * back to the first. The point is inside when no two edge cross products have opposite signs
     * beyond ±0.0001, so points on an edge count as inside. This works for convex quads of either
     * winding.
     */
    public static boolean isPointInQuad(float px, float py, float[] quad) {
        boolean hasPositive = false;
        boolean hasNegative = false;

        for (int i = 0; i < 4; i++) {
            float x1 = quad[i * 2];
            float y1 = quad[i * 2 + 1];
            float x2 = quad[((i + 1) & 3) * 2];
            float y2 = quad[((i + 1) & 3) * 2 + 1];

            double cross = (py - y1) * (x2 - x1) - (px - x1) * (y2 - y1);
            hasPositive |= cross > 0.0001;
            hasNegative |= cross < -0.0001;

            if (hasPositive && hasNegative) return false;
        }
        return true;
    }

    /**
     * Counts the multiples of step within [start, end], capped at 100000. For example, start 0.5,
     * end 3.2 and step 1 give ceil 1 and floor 3, so 3 lines. A reversed range or a non-positive
     * step gives 0, and NaN inputs end as 0 through the int cast.
     */
    public static int computeGridLines(double start, double end, double step) {
        if (end <= start || step <= 0.0) return 0;
        double startIdx = Math.ceil(start / step);
        double endIdx = Math.floor(end / step);
        double count = endIdx - startIdx + 1.0;
        return count <= 0.0 ? 0 : (count >= 100000.0 ? 100000 : (int) count);
    }

    /**
     * Rounds outward so the integer rect fully covers the float bounds. For example, (1.2, 3.7,
     * 4.1, 5.0) becomes (1, 3, 5, 5). Null or empty bounds add nothing.
     */
    public static void addDirtyRect(ArrayList list, RectF bounds) {
        if (bounds != null && !bounds.isEmpty()) {
            list.add(new Rect((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
        }
    }

    /**
     * Tests whether the box grown by margin on each side overlaps rect. The comparisons are
     * strict, so boxes that only touch do not count, and a null or empty rect is false.
     */
    public static boolean intersectsCircle(float left, float top, float right, float bottom, float margin, RectF rect) {
        if (rect == null || rect.isEmpty()) return false;
        return (right + margin) > rect.left
                && (left - margin) < rect.right
                && (bottom + margin) > rect.top
                && (top - margin) < rect.bottom;
    }

    /**
     * Skips null holders and null or recycled bitmaps, then asks each remaining bitmap to prepare
     * for drawing before the frame that uses it.
     */
    public static void prepareBitmaps(PageSet tiles) {
        if (tiles == null) return;
        Iterator it = tiles.pages.iterator();
        while (it.hasNext()) {
            BitmapHolder tb = (BitmapHolder) it.next();
            if (tb != null) {
                Bitmap bitmap = tb.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) bitmap.prepareToDraw();
            }
        }
    }

    /**
     * Each ring is a list of runs of Spans, joined into one contour, with Span.start used as x and
     * Span.end as y. Repeated consecutive points are dropped. A ring is closed only once it has a
     * lineTo, and the method returns true if any ring did. A ring with only one distinct point
     * leaves a lone moveTo in the path.
     */
    public static boolean buildPath(Path outPath, List rings) {
        if (outPath == null || rings == null) return false;
        boolean emitted = false;
        Iterator it = rings.iterator();
        while (it.hasNext()) {
            List ring = (List) it.next();
            if (ring == null || ring.isEmpty()) continue;
            boolean started = false;
            boolean closed = false;
            int lastX = 0;
            int lastY = 0;
            Iterator jt = ring.iterator();
            while (jt.hasNext()) {
                List run = (List) jt.next();
                if (run == null || run.isEmpty()) continue;
                Iterator kt = run.iterator();
                while (kt.hasNext()) {
                    Span s = (Span) kt.next();
                    if (s == null) continue;
                    if (!started) {
                        outPath.moveTo((float) s.start, (float) s.end);
                        started = true;
                    } else if (s.start != lastX || s.end != lastY) {
                        outPath.lineTo((float) s.start, (float) s.end);
                        closed = true;
                    }
                    lastX = s.start;
                    lastY = s.end;
                }
            }
            if (closed) outPath.close();
            emitted |= started && closed;
        }
        return emitted;
    }

    /**
     * The same overlap test as intersectsCircle, but the margin grows rect instead of the box.
     * Touching edges are again excluded.
     */
    public static boolean intersectsCircleStrict(float left, float top, float right, float bottom, float margin, RectF rect) {
        if (rect == null || rect.isEmpty()) return false;
        return right > rect.left - margin
                && left < rect.right + margin
                && bottom > rect.top - margin
                && top < rect.bottom + margin;
    }

    /**
     * True for pathMode 2 or 3, or when the label, upper-cased with Locale.US so the result does
     * not depend on the device locale, contains any listed keyword as a substring. A null shape or
     * label falls through to an empty string and returns false.
     */
    public static boolean isDepthRelated(GlyphShape gs) {
        if (gs != null && (gs.pathMode == 2 || gs.pathMode == 3)) {
            return true;
        }
        String upperKey = gs != null && gs.label != null ? gs.label.toUpperCase(Locale.US) : "";
        return upperKey.contains("DEPARE")
                || upperKey.contains("DEPTH_AREA")
                || upperKey.contains("DEPTH AREA")
                || upperKey.contains("DRGARE")
                || upperKey.contains("DREDGED")
                || upperKey.contains("ITDARE")
                || upperKey.contains("INTERTIDAL")
                || upperKey.contains("DRYARE")
                || upperKey.contains("DRYING");
    }
}
