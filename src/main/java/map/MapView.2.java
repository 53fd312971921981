/*
 * Draws the navigation overlays for the current NavigationJournal onto a Canvas in one pass of
 * drawContent. The layers are drawn in order: anchor circle or sector, recorded tracks, hazard
 * rings, routes, the live journal line, range rings, a course line, an auto-route, measurements
 * and the remaining markers, so later layers paint over earlier ones. drawContent calls
 * updateMatrix before it converts any coordinate. One Paint and one Path are reused by every
 * layer, so each step rewinds or restyles them first. Decimated track and journal polylines are
 * kept between frames and rebuilt only when their cache keys change, and range-ring labels are
 * cached inside labelIndex in the same way.
 */
package map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import app.chart.FrameRequest;
import app.chart.RenderOptions;
import geo.GeoUtils;
import app.geo.LatLng;
import geo.MapProjection;
import app.route.Hazard;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import app.track.HeadingState;
import track.NavUtils;
import app.track.NavigationJournal;
import track.PositionFix;
import app.track.Route;
import app.track.Track;
import app.track.TrackPoint;
import util.Strings;

/**
 * All state is held in public mutable fields that drawContent reads each frame, so anything that
 * sets them between frames changes the next draw directly.
 */
public final class MapView extends View {
    public int selectedIndex;
    public boolean closedPath;
    public LatLng centerPoint;
    public float bearing;
    public int lastWidth;
    public double zoomLevel;
    public boolean dirty;
    public boolean dark;
    public boolean nightMode;
    public int markerCount;
    public float cursorSize;
    public int columnCount;
    public int accentMode;
    public float zoomFactor;
    public int leftInset;
    public int activeLayer;
    public float clipRadius;
    public boolean showArrows;
    /**
     * Journal that pathCache and the journal-line keys were built for; a different journal, or a
     * change of cachedZoom, clears every one of those caches together.
     */
    public NavigationJournal cachedTrack;
    public TrackPoint cachedFirstPoint;
    public boolean windOnly;
    public TrackPoint cachedLastPoint;
    public boolean layerVisible;
    public boolean labelsVisible;
    public boolean visible;
    public float courseDeg;
    public float trackSpeedMps;
    /**
     * Shared by nearly every layer; each layer sets style, colour and width before drawing, and
     * the hazard-ring layer saves and restores its state.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final LabelRenderer labelIndex = new LabelRenderer();
    public final Rect srcRect = new Rect();
    public final RectF bounds = new RectF();
    public final Matrix transform;
    /**
     * Scratch path reused by the anchor sector, hazard rings, routes, the auto-route and
     * measurements; each user rewinds or rebuilds it before drawing.
     */
    public final Path path;
    public final Path arrowPath;
    public final Paint.FontMetrics fontMetrics;
    public int cachedColumns;
    public String cachedLine1;
    public String cachedLine2;
    public String cachedLine3;
    public String titleText;
    public String cachedLine4;
    public int startIndex;
    public int itemLimit;
    public int darkColorSet;
    public String cachedLine5;
    public String cachedLine6;
    public final float[] screenPoint;
    public final float[] scratchA;
    public final float[] scratchB;
    public float[] edgeBuffer;
    public final float[] scratchD;
    public final float[] anchorBuffer;
    public final float[] anchorBuffer2;
    /**
     * Holds one segment as start x, start y, end x, end y for the speed-scaled course line.
     */
    public final float[] scratchG;
    public final float[] boundsBuffer;
    public final Matrix inverseMatrix;
    public final float[] scratchL;
    public float[] lineBuffer;
    /**
     * Number of journal points pathCache2 was built from; it is set to -1 on reset, and the
     * journal branch only runs with two or more points, so a reset always forces a rebuild.
     */
    public int cachedCount2;
    public int cachedZoom;
    public Polyline pathCache2;
    /**
     * Despite its name this stores the track-set signature that pathCache was built from, set to
     * Long.MIN_VALUE when the caches are reset.
     */
    public long lastDrawTime;
    public Polyline pathCache;
    public final float[] segmentBuffer;
    public final float[] vertexBuffer;
    public final ViewProjection hitTester;
    public RenderOptions renderOptions;
    public volatile MapProjection projection;
    public LatLng cursorPoint;
    public int lastSeenMode;
    public int endIndex;
    public int activeCount;
    public double centerLat;
    public boolean compassVisible;
    public int arrowMode;
    public int failedCount;
    public int arrowSize;
    public double centerLng;
    public long fixTime;
    public String distanceLabel;
    public String courseLabel;
    public String distanceUnit;
    public PositionFix settings;
    public NavigationJournal currentTrack;
    public int sizeHint;
    public int pointerCount;
    public List pendingItems;
    public List circles;
    /**
     * Flat x,y buffer for hazard rings; its length / 2 vertices give length / 2 - 1 segments, and
     * the last vertex repeats the first angle so the ring closes.
     */
    public final float[] circleVertices;
    public int contentBottom;
    public int clipBottom;
    public int cursorIndex;
    public final LinkedHashMap tileCache;
    public HashMap labelCache;
    public final TouchHandler touchHandler;

    /**
     * Draws every overlay layer for currentTrack; the order of the blocks below is the stacking
     * order on screen.
     */
    public final void drawContent(Canvas canvas, FrameRequest request) {
        // Without a journal nothing is drawn at all, not even the caches are touched.
        if (currentTrack == null) return;
        // Runs before any latLng-to-screen conversion below so that all layers use the same
        // transform for this frame.
        updateMatrix();
        LatLng circleCenter;
        if (currentTrack.hasReference()
                && (circleCenter = currentTrack.referencePoint) != null) {
            // Red when the journal reports offRoute, teal otherwise; the same colour is used for
            // the outline, the extra ring and the label.
            int circleColor = currentTrack.offRoute ? Color.rgb(198, 38, 33)
                    : Color.rgb(15, 112, 132);
            boolean drewSector = false;
            // Outside bearingMode the zone is a plain circle of defaultRadius; in bearingMode it
            // is a sector between innerRadius and outerRadius.
            if (!currentTrack.bearingMode) {
                drewSector = buildCirclePath(circleCenter, currentTrack.defaultRadius);
            } else {
                path.rewind();
                float innerRadius = currentTrack.innerRadius;
                float outerRadius = currentTrack.outerRadius;
                // Both radii must be finite, inner must be above zero and outer must not be
                // smaller than inner; otherwise the path stays empty and no zone is drawn.
                if (Float.isFinite(innerRadius)
                        && Float.isFinite(outerRadius)
                        && !(innerRadius <= 0f)
                        && !(outerRadius < innerRadius)) {
                    float start = HeadingState.normalizeDegrees(currentTrack.sectorStart);
                    float end = HeadingState.normalizeDegrees(currentTrack.sectorWidth);
                    // Sweep is measured from start to end going clockwise in degrees; for start
                    // 350 and end 10 it is -340, which becomes 20 after adding 360.
                    float sweep = end - start;
                    // A zero or tiny sweep, for example start equal to end, is taken as a full
                    // turn, which then falls into the full-circle case below.
                    if (sweep <= 0.0001f) {
                        sweep += 360f;
                    }
                    // A sweep this close to a full turn has no visible gap, so only the outer
                    // circle is drawn.
                    if (sweep >= 359.999f) {
                        drewSector = buildCirclePath(circleCenter, outerRadius);
                    } else {
                        float centerX = projection.latLngToScreenX(circleCenter);
                        float centerY = projection.latLngToScreenY(circleCenter);
                        // Resolution is floored at 0.02 so that a tiny or zero resolution cannot
                        // blow up the pixel radii.
                        float metersPerPx = (float) Math.max(0.02,
                                projection.resolution);
                        float innerPixels = innerRadius / metersPerPx;
                        float outerPixels = outerRadius / metersPerPx;
                        // About 48 segments per full turn, scaled to the arc and never fewer than
                        // 4; a 90° sweep gives 12 outer steps, and the remaining 270° gives 36
                        // inner steps.
                        int steps = Math.max(4, Math.round(sweep * 48f / 360f));
                        // The inner arc continues from end around the rest of the circle back to
                        // start, so the closed shape is the outer radius inside the sector and the
                        // inner radius outside it.
                        float innerSweep = 360f - sweep;
                        int innerSteps = Math.max(4,
                                Math.round(48f * innerSweep / 360f));
                        boolean ok = true;
                        int i = 0;
                        // Outer arc of the sector first, then the inner arc back around the rest of the circle.
                        while (i <= steps) {
                            float angle = start + sweep * i / steps;
                            // The first point starts the figure (i == 0); a false return means the
                            // point could not be placed, and the whole shape is abandoned.
                            if (!addArcPoint(centerX, centerY, outerPixels, angle,
                                    i == 0)) {
                                ok = false;
                                break;
                            }
                            i++;
                        }
                        if (ok) {
                            for (i = 0; i <= innerSteps; i++) {
                                float angle = end
                                        + innerSweep * i / innerSteps;
                                if (!addArcPoint(centerX, centerY, innerPixels, angle, false)) {
                                    ok = false;
                                    path.rewind();
                                    break;
                                }
                            }
                            if (ok) {
                                path.close();
                                drewSector = true;
                            }
                        } else {
                            path.rewind();
                        }
                    }
                }
            }
            // The fill is a translucent copy of circleColor, more opaque when off route (alpha 55
            // versus 30), and a 2 dp outline is drawn in the solid colour.
            if (drewSector) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(currentTrack.offRoute ? 55 : 30,
                        Color.red(circleColor), Color.green(circleColor), Color.blue(circleColor)));
                canvas.drawPath(path, paint);
                strokePath(canvas, path, circleColor, dpToPx(2));
            }
            // The symbol, alarm ring and label are drawn only when projectNode can place the
            // centre into screenPoint; the zone itself does not depend on this.
            if (projectNode(circleCenter, screenPoint)) {
                float x = screenPoint[0];
                float y = screenPoint[1];
                ChartSymbols.drawSymbol(canvas, "Anchor", x, y, dpToPx(30), paint, path);
                if (currentTrack.offRoute) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setColor(circleColor);
                    canvas.drawCircle(x, y, dpToPx(18), paint);
                }
                // In bearingMode the label shows the inner to outer radius range; otherwise it
                // shows defaultRadius, formatted for getMapType().
                drawLabel(canvas, circleCenter, Strings.concat("Якорь ", currentTrack.bearingMode ? (GeoUtils.formatShortDistance(currentTrack.innerRadius, getMapType()) + "-" + GeoUtils.formatShortDistance(currentTrack.outerRadius, getMapType())) : GeoUtils.formatShortDistance(currentTrack.defaultRadius, getMapType())), circleColor);
            }
        }
        // The zoom bucket from tileSizeForScale is part of the cache key, because the decimation
        // tolerance and steps depend on the scale.
        int zoom = tileSizeForScale(projection.resolution);
        // Switching journals or zoom buckets drops both cached polylines and the journal keys;
        // lastDrawTime is set to Long.MIN_VALUE so the signature check below sees a change.
        if (cachedTrack != currentTrack || cachedZoom != zoom) {
            cachedTrack = null;
            cachedFirstPoint = null;
            cachedLastPoint = null;
            cachedCount2 = -1;
            cachedZoom = -1;
            pathCache2 = Polyline.EMPTY;
            lastDrawTime = Long.MIN_VALUE;
            pathCache = pathCache2;
            cachedTrack = currentTrack;
            cachedZoom = zoom;
        }
        // Read-only view so this pass cannot change the journal's track list.
        List tracks = Collections.unmodifiableList(currentTrack.tracks);
        // FNV-1a style signature over the tracks, their visibility and point counts.
        long signature = 0xcbf29ce484222325L;
        signature ^= tracks.size();
        signature *= 0x100000001b3L;
        // Only points of visible tracks count toward the decimation budget; hidden tracks still
        // add to the signature.
        int visiblePoints = 0;
        Iterator trackIt = tracks.iterator();
        while (trackIt.hasNext()) {
            Track track = (Track) trackIt.next();
            // identityHashCode ties the signature to the Track objects themselves, so a replaced
            // track changes it even with equal counts, while an edit that keeps a track's point
            // count does not.
            boolean trackVisible = currentTrack.isTrackVisible(track.startTime);
            signature ^= System.identityHashCode(track);
            signature *= 0x100000001b3L;
            signature ^= track.startTime;
            signature *= 0x100000001b3L;
            signature ^= trackVisible ? 1 : 0;
            signature *= 0x100000001b3L;
            List points = track.points;
            signature ^= points.size();
            signature *= 0x100000001b3L;
            if (trackVisible) {
                visiblePoints += points.size();
            }
        }
        // The track polyline is rebuilt only when the signature differs from the one it was built
        // from.
        if (lastDrawTime != signature) {
            Polyline trackLine;
            if (!tracks.isEmpty() && visiblePoints >= 2) {
                // A shared step keeps the whole set near 8000 points: 20000 visible points give
                // (20000 + 7999) / 8000 = 3, and up to 8000 points give 1.
                int baseStep = Math.max(1, (visiblePoints + 7999) / 8000);
                double tolerance = decimationTolerance();
                // Capacity is the visible point count capped at about one slot per track plus
                // 8000.
                PolylineBuilder builder = new PolylineBuilder(Math.min(visiblePoints, tracks.size() + 8000));
                for (Object item : tracks) {
                    Track track = (Track) item;
                    List points = track.points;
                    if (currentTrack.isTrackVisible(track.startTime) && points.size() >= 2) {
                        // Each track uses the larger of the shared step and its own limit of about
                        // 5000 points; a 12000-point track with baseStep 2 gets max(2, 3) = 3.
                        appendTrackPoints(builder, points,
                                Math.max(baseStep, (points.size() + 4999) / 5000), tolerance);
                    }
                }
                trackLine = builder.build();
            } else {
                trackLine = Polyline.EMPTY;
            }
            pathCache = trackLine;
            lastDrawTime = signature;
        }
        // The cached polyline is drawn with a contrast colour derived from sizeHint at alpha 205
        // together with sizeHint itself.
        drawTrack(canvas, pathCache, ColorPalette.contrastTextColor(sizeHint, 205),
                sizeHint);
        // Tracks with a single point never enter the polyline, which needs at least two, so they
        // are marked here as a node.
        for (int trackIndex = 0, trackCount = tracks.size();
             trackIndex < trackCount; trackIndex++) {
            Track track = (Track) tracks.get(trackIndex);
            if (!currentTrack.isTrackVisible(track.startTime)) {
                continue;
            }
            List points = track.points;
            if (points.isEmpty()) {
                continue;
            }
            if (points.size() == 1) {
                drawNodeAt(canvas, ((TrackPoint) points.get(0)).position, sizeHint);
            }
        }
        // Hazard rings are drawn only while the journal is navigating.
        if (currentTrack.isNavigating()) {
            List rings = circles;
            if (!rings.isEmpty()) {
                // The shared paint is saved here and restored after the loop, so the layers that
                // follow see the same style, colour, alpha, width and anti-aliasing.
                Paint.Style savedStyle = paint.getStyle();
                int savedColor = paint.getColor();
                int savedAlpha = paint.getAlpha();
                float savedStroke = paint.getStrokeWidth();
                boolean savedAa = paint.isAntiAlias();
                paint.setShader(null);
                paint.setXfermode(null);
                for (int ringIndex = 0, ringCount = rings.size();
                     ringIndex < ringCount; ringIndex++) {
                    Hazard ring = (Hazard) rings.get(ringIndex);
                    // The path is rewound before the validity check, so a skipped ring leaves it
                    // empty rather than holding the previous ring.
                    path.rewind();
                    if (ring == null || !ring.isValid()) {
                        continue;
                    }
                    float radiusPixels = 0f;
                    if (ring.isValid()) {
                        if (!ring.hasPosition()) {
                            // A valid ring without a position is treated as an error and aborts
                            // the whole draw.
                            throw new NullPointerException();
                        }
                        // Latitude is clamped to ±85° and the ground radius is divided by |cos| of
                        // it, with a floor on the divisor, to get a Mercator-scaled radius; at 60°
                        // a 100 m ring becomes 200, and at resolution 2 that is 100 px.
                        double ringLatitude = Math.max(-85.0d,
                                Math.min(85.0d, GeoUtils.mercatorYToLat(ring.y)));
                        double ringGround = ring.radius
                                / Math.max(0.08715574274765817d,
                                Math.abs(Math.cos(Math.toRadians(ringLatitude))));
                        radiusPixels =
                                (float) (ringGround / Math.max(0.02d,
                                        projection.resolution));
                    }
                    // Zero, negative or non-finite radii, such as those from a NaN ring.y, are
                    // skipped.
                    if (!Float.isFinite(radiusPixels) || radiusPixels <= 0f) {
                        continue;
                    }
                    float centerX = projection.worldXToScreenX(ring.x);
                    float centerY = projection.mercYToScreenY(ring.y);
                    // The vertex loop runs to i == segments, so the last angle is 2π and lands on
                    // the first vertex.
                    int vertexCount = circleVertices.length / 2;
                    int segments = vertexCount - 1;
                    for (int i = 0; i <= segments; i++) {
                        double angle = Math.PI * 2d * i / segments;
                        circleVertices[i * 2] = centerX
                                + (float) Math.cos(angle) * radiusPixels;
                        circleVertices[i * 2 + 1] = centerY
                                + (float) Math.sin(angle) * radiusPixels;
                    }
                    // The ring is built in projection screen space and then mapped in place
                    // through hitTester before it goes into the path.
                    hitTester.transformPoints(circleVertices, vertexCount);
                    for (int i = 0; i <= segments; i++) {
                        int offset = i * 2;
                        if (i == 0) {
                            path.moveTo(circleVertices[offset],
                                    circleVertices[offset + 1]);
                        } else {
                            path.lineTo(circleVertices[offset],
                                    circleVertices[offset + 1]);
                        }
                    }
                    path.close();
                    paint.setColor(Color.rgb(220, 40, 36));
                    paint.setStyle(Paint.Style.FILL);
                    // Alpha is set after setColor because setColor replaces the alpha; the fill
                    // uses 48 and the outline uses 185 on the same path.
                    paint.setAlpha(48);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setAlpha(185);
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(savedStyle);
                paint.setColor(savedColor);
                paint.setAlpha(savedAlpha);
                paint.setStrokeWidth(savedStroke);
                paint.setAntiAlias(savedAa);
            }
        }
        // First pass over the routes: it sums the points of visible routes so that every route
        // shares one decimation step.
        int routePointCount = 0;
        Iterator routeCountIt = Collections.unmodifiableList(currentTrack.routes).iterator();
        while (routeCountIt.hasNext()) {
            Route counted = (Route) routeCountIt.next();
            if (currentTrack.isRouteVisible(counted.createdTime)) {
                routePointCount += counted.points.size();
            }
        }
        // For example, 16001 route points give (16001 + 7999) / 8000 = 3, so every third point is
        // used.
        int routeStep = Math.max(1, (routePointCount + 7999) / 8000);
        Iterator routeIt = Collections.unmodifiableList(currentTrack.routes).iterator();
        while (routeIt.hasNext()) {
            Route route = (Route) routeIt.next();
            if (!currentTrack.isRouteVisible(route.createdTime)) {
                continue;
            }
            List points = route.points;
            if (points.isEmpty()) {
                continue;
            }
            // buildPath fills the shared path from the route points using routeStep; single-point
            // routes skip the strokes and only get a start node.
            buildPath(points, routeStep, 0);
            if (points.size() > 1) {
                // A 5 dp contrast stroke is drawn under a 2 dp stroke so the route stays visible
                // on any background; pointerCount is used as the route colour.
                strokePath(canvas, path,
                        ColorPalette.contrastTextColor(pointerCount, 205),
                        dpToPx(5));
                strokePath(canvas, path, pointerCount, dpToPx(2));
            }
            drawNodeAt(canvas, (LatLng) points.get(0), pointerCount);
            if (points.size() > 1) {
                drawNodeAt(canvas, (LatLng) points.get(points.size() - 1),
                        pointerCount);
            }
        }
        // The live journal line is cached separately in pathCache2, keyed on the point count and
        // the identity of the first and last points.
        List journalPoints = currentTrack.journalPointsView;
        if (currentTrack.tracksEnabled && !journalPoints.isEmpty()) {
            if (journalPoints.size() == 1) {
                drawNodeAt(canvas,
                        ((TrackPoint) journalPoints.get(0)).position, sizeHint);
            } else {
                int journalZoom = tileSizeForScale(projection.resolution);
                // The same reset as for the track layer; when it fires here it also drops
                // pathCache, so the signature check rebuilds tracks on the next frame.
                if (cachedTrack != currentTrack || cachedZoom != journalZoom) {
                    cachedTrack = null;
                    cachedFirstPoint = null;
                    cachedLastPoint = null;
                    cachedCount2 = -1;
                    cachedZoom = -1;
                    pathCache2 = Polyline.EMPTY;
                    lastDrawTime = Long.MIN_VALUE;
                    pathCache = pathCache2;
                    cachedTrack = currentTrack;
                    cachedZoom = journalZoom;
                }
                TrackPoint first = (TrackPoint) journalPoints.get(0);
                TrackPoint last = (TrackPoint) journalPoints.get(journalPoints.size() - 1);
                // Appending a point changes the count and the last point, so the line is rebuilt;
                // an in-place edit of a middle point changes none of these keys.
                if (cachedCount2 != journalPoints.size()
                        || cachedFirstPoint != first
                        || cachedLastPoint != last) {
                    int journalSize = journalPoints.size();
                    Polyline journalLine;
                    if (journalPoints.size() < 2) {
                        journalLine = Polyline.EMPTY;
                    } else {
                        // Step keeps the line near 5000 points: 12000 points give (12000 + 4999) /
                        // 5000 = 3.
                        int journalStep = Math.max(Math.max(1, 1), (journalPoints.size() + 4999) / 5000);
                        PolylineBuilder builder = new PolylineBuilder(Math.min(journalSize, 5001));
                        appendTrackPoints(builder, journalPoints, journalStep, decimationTolerance());
                        journalLine = builder.build();
                    }
                    pathCache2 = journalLine;
                    cachedCount2 = journalPoints.size();
                    cachedFirstPoint = first;
                    cachedLastPoint = last;
                }
                drawTrack(canvas, pathCache2,
                        ColorPalette.contrastTextColor(sizeHint, 225), sizeHint);
            }
        }
        // Range rings: the fields are read once into locals so the whole block works with one
        // consistent set of values.
        RenderOptions options = renderOptions;
        int densityMode = options == null ? 0 : options.densityMode;
        LabelRenderer rangeRenderer = labelIndex;
        ViewProjection viewProjection = hitTester;
        MapProjection mapProjection = projection;
        LatLng focus = resolveFocusNode();
        PositionFix fix = settings;
        boolean night = nightMode;
        int rangeStyle = cursorIndex;
        float density = getResources().getDisplayMetrics().density;
        float left = viewportLeft();
        float top = viewportTop();
        float right = viewportRight();
        float bottom = viewportBottom();
        // Rings need a non-zero mode, both projections, a focus point and an active fix; any
        // missing piece skips the block silently.
        if (rangeRenderer.mode != 0 && viewProjection != null && mapProjection != null
                && focus != null && fix != null && fix.isActive()) {
            double focusLat = focus.lat;
            if (Double.isFinite(focusLat)) {
                double focusLng = focus.lng;
                if (Double.isFinite(focusLng) && !(right <= left) && !(bottom <= top)) {
                    // Ground metres per pixel at the focus latitude; every ring radius in pixels
                    // is derived from it.
                    double metersPerPixel = GeoUtils.groundLength(mapProjection.resolution, focusLat);
                    if (Double.isFinite(metersPerPixel) && !(metersPerPixel <= 0.0)) {
                        float scale = Math.max(1.0F, density);
                        int mode = rangeRenderer.mode;
                        double[] distances = rangeRenderer.values;
                        int[] timeSteps = GeoUtils.RING_SECONDS;
                        int rangeCount;
                        if (mode == 2) {
                            // Time rings: distance covered at the current speed over fixed time steps.
                            if (NavUtils.isWithinTimeDelta(SystemClock.elapsedRealtimeNanos(), fix.lastTime,
                                    System.currentTimeMillis(), fix.sampleCount, 15000000000L)
                                    && NavUtils.isReasonableAccuracy(fix.maxSpeed)) {
                                // Speed is converted to knots and back with the same factor, so
                                // each ring is maxSpeed × seconds; 5 m/s over a 60 s step gives
                                // 300 m.
                                double knots = fix.maxSpeed / 0.5144444444444445;
                                int firstStep = rangeRenderer.firstTimeStep;
                                int maxRings = rangeRenderer.maxRings;
                                // The knots check and the step bounds must pass, otherwise
                                // rangeCount is 0 and no rings are drawn.
                                if (GeoUtils.isUsableValue(knots) && firstStep >= 0 && firstStep < 9 && maxRings > 0
                                        && distances != null && distances.length >= 0) {
                                    // The count is bounded by maxRings, the time steps left after
                                    // firstStep out of 9, and the buffer length; firstStep 6 with
                                    // maxRings 5 gives 3.
                                    rangeCount = Math.min(maxRings, Math.min(9 - firstStep, distances.length));
                                    for (int i = 0; i < rangeCount; i++) {
                                        distances[i] = knots * 0.5144444444444445 * timeSteps[firstStep + i];
                                    }
                                } else {
                                    rangeCount = 0;
                                }
                            } else {
                                rangeCount = 0;
                            }
                        } else {
                            // Maps the unit system to a scale table: 1 gives kind 0, 2 gives kind
                            // 2, and anything else gives kind 1.
                            int units = GeoUtils.unitSystem(densityMode);
                            int scaleKind;
                            if (units != 1) {
                                if (units != 2) {
                                    scaleKind = 1;
                                } else {
                                    scaleKind = 2;
                                }
                            } else {
                                scaleKind = 0;
                            }
                            int stepIndex = GeoUtils.resolveStepIndex(scaleKind, rangeRenderer.stepSetting);
                            // An index of -1 means no fixed step is set, so one is chosen from the
                            // current scale.
                            if (stepIndex == -1) {
                                // Pick the first step that is at least about 52 dp wide on screen.
                                int found = -1;
                                // With density 2 the target is 104 px; at 5 m per px that is 520
                                // m, and the first table step of at least 520 m is chosen.
                                double targetPixels = scale * 52.0F;
                                if (GeoUtils.isUsableValue(metersPerPixel) && GeoUtils.isUsableValue(targetPixels)) {
                                    double targetMeters = targetPixels * metersPerPixel;
                                    if (GeoUtils.isUsableValue(targetMeters)) {
                                        double[] steps = GeoUtils.scaleSteps(scaleKind);
                                        if (steps != null) {
                                            found = 0;
                                            while (true) {
                                                if (found >= steps.length) {
                                                    // When no step is large enough, the largest step in
                                                    // the table is used; a missing table leaves the
                                                    // index at -1.
                                                    found = steps.length - 1;
                                                    break;
                                                }
                                                if (steps[found] >= targetMeters) {
                                                    break;
                                                }
                                                found++;
                                            }
                                        }
                                    }
                                }
                                stepIndex = found;
                            }
                            double stepMeters = GeoUtils.stepDistance(scaleKind, stepIndex);
                            // Reach is a fixed one million pixels of ground distance; fit says how
                            // many whole steps fit in it, and fewer than one step means no rings.
                            double reachMeters = metersPerPixel * 1E06;
                            int maxRings = rangeRenderer.maxRings;
                            if (distances != null && distances.length >= 0) {
                                int length = distances.length;
                                if (length > 0) {
                                    rangeCount = Math.min(maxRings, length);
                                    if (GeoUtils.isUsableValue(stepMeters) && GeoUtils.isUsableValue(reachMeters)
                                            && rangeCount > 0) {
                                        double fit = reachMeters / stepMeters;
                                        if (!Double.isNaN(fit) && !Double.isInfinite(fit) && !(fit < 1.0)) {
                                            if (!(fit >= rangeCount)) {
                                                // Only a fit smaller than the count lowers it, and
                                                // the small epsilon keeps a value like 4.9999999999
                                                // from dropping to 4.
                                                rangeCount = (int) Math.floor(fit + 1e-12);
                                            }
                                        } else {
                                            rangeCount = 0;
                                        }
                                    } else {
                                        rangeCount = 0;
                                    }
                                    for (int i = 0; i < rangeCount; i++) {
                                        // Distance rings are whole multiples of the step: 1000 m
                                        // gives 1000, 2000, 3000 and so on.
                                        distances[i] = (i + 1) * stepMeters;
                                    }
                                } else {
                                    rangeCount = 0;
                                }
                            } else {
                                rangeCount = 0;
                            }
                        }
                        if (rangeCount > 0) {
                            int units = GeoUtils.unitSystem(densityMode);
                            int currentMode = rangeRenderer.mode;
                            // Labels are rebuilt only when mode, units, first time step or count
                            // change; in distance mode, changed distances also count.
                            boolean changed = !(rangeRenderer.cachedMode == currentMode
                                    && rangeRenderer.cachedUnits == units
                                    && rangeRenderer.cachedStart == rangeRenderer.firstTimeStep
                                    && rangeRenderer.cachedCount == rangeCount);
                            long[] bits = rangeRenderer.cachedBits;
                            // In time mode the labels depend only on the time steps, so a changing
                            // speed does not force a relabel, while in mode 1 each distance is
                            // compared bit for bit.
                            if (!changed && currentMode == 1) {
                                for (int i = 0; i < rangeCount; i++) {
                                    if (bits[i] != Double.doubleToLongBits(distances[i])) {
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                            if (changed) {
                                rangeRenderer.cachedMode = rangeRenderer.mode;
                                rangeRenderer.cachedUnits = units;
                                rangeRenderer.cachedStart = rangeRenderer.firstTimeStep;
                                rangeRenderer.cachedCount = rangeCount;
                                String[] labels = rangeRenderer.labels;
                                // Slots beyond rangeCount are cleared, so leftover labels from a
                                // longer set are never shown.
                                for (int i = 0; i < labels.length; i++) {
                                    if (i >= rangeCount) {
                                        labels[i] = null;
                                        bits[i] = 0L;
                                    } else {
                                        bits[i] = Double.doubleToLongBits(distances[i]);
                                        if (rangeRenderer.mode == 2) {
                                            int stepPosition = rangeRenderer.firstTimeStep + i;
                                            int seconds;
                                            if (stepPosition >= 0 && stepPosition < 9) {
                                                seconds = timeSteps[stepPosition];
                                            } else {
                                                seconds = -1;
                                            }
                                            // Time labels use seconds below a minute and whole
                                            // minutes otherwise; 30 gives "30 с", 120 gives "2
                                            // мин", and 90 truncates to "1 мин".
                                            labels[i] = seconds < 60 ? seconds + " с" : seconds / 60 + " мин";
                                        } else {
                                            labels[i] = GeoUtils.formatDistance(distances[i], units);
                                        }
                                    }
                                }
                            }
                            float ringCenterX = Projections.lngToScreenX(mapProjection, focusLng);
                            float ringCenterY = mapProjection.latLngToScreenY(focus);
                            if (Float.isFinite(ringCenterX) && Float.isFinite(ringCenterY)) {
                                Paint linePaint = rangeRenderer.linePaint;
                                // Line width and text size scale with density, with a floor of 1;
                                // the colours switch between two sets in night mode.
                                linePaint.setStrokeWidth(Math.max(1.0F, Math.max(1.0F, density) * 1.25F));
                                linePaint.setColor(night ? -1268066066 : -1744798050);
                                Paint labelPaint = rangeRenderer.labelPaint;
                                labelPaint.setTextSize(Math.max(1.0F, density) * 11.0F);
                                labelPaint.setColor(night ? -1574145 : -15584963);
                                rangeRenderer.haloPaint.setColor(night ? -602199247 : -587202561);
                                // The label count is reset before each draw so the renderer starts
                                // this frame with no labels.
                                rangeRenderer.labelCount = 0;
                                // The clip is restored in finally so an exception while drawing
                                // rings cannot leave later layers clipped.
                                int save = canvas.save();
                                canvas.clipRect(left, top, right, bottom);
                                try {
                                    // cursorIndex 1 selects the compact ring style; any other
                                    // value draws the full rings.
                                    if (rangeStyle == 1) {
                                        rangeRenderer.drawCompactRings(canvas, viewProjection, ringCenterX, ringCenterY,
                                                metersPerPixel, rangeCount, Math.max(1.0F, density), left, top, right,
                                                bottom);
                                    } else {
                                        rangeRenderer.drawRings(canvas, viewProjection, ringCenterX, ringCenterY,
                                                metersPerPixel, rangeCount, Math.max(1.0F, density), left, top, right,
                                                bottom);
                                    }
                                } finally {
                                    canvas.restoreToCount(save);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Course line from the focus point along bearing, drawn only with an active fix and
        // compassVisible.
        if (settings != null && settings.isActive() && compassVisible) {
            LatLng fp = resolveFocusNode();
            if (fp != null && Double.isFinite(fp.lat) && Double.isFinite(fp.lng)) {
                long now = SystemClock.elapsedRealtimeNanos();
                // The position must be under 15 s old and the fix's startTime under 5 s old;
                // useLast and a valid lastSpeed are also required.
                boolean trackFresh = NavUtils.isWithinTimeDelta(now, settings.lastTime, System.currentTimeMillis(), settings.sampleCount,
                        15_000_000_000L);
                boolean cursorFreshEnough = NavUtils.isWithinTimeDelta(now, settings.startTime, 0L, 0L, 5_000_000_000L);
                // arrowMode 2 scales the line by speed and time; 1 runs it past the view edge; any
                // other value draws a fixed 96 dp line.
                boolean showCursorMark = arrowMode == 2;
                boolean canDraw = trackFresh
                        && cursorFreshEnough
                        && settings.useLast
                        && NavUtils.isValidBearing(settings.lastSpeed)
                        && (!showCursorMark
                        || NavUtils.isReasonableAccuracy(settings.maxSpeed));
                float bearingDeg = bearing;
                if (canDraw && NavUtils.isValidBearing(bearingDeg)) {
                    int compassColor = nightMode ? Color.rgb(82, 214, 255)
                            : Color.rgb(0, 143, 190);
                    float centerX = projection.latLngToScreenX(fp);
                    float centerY = projection.latLngToScreenY(fp);
                    // The clip box starts at the insets; contentBottom and clipBottom limit the
                    // right and bottom edges only when they lie beyond leftInset and activeLayer,
                    // otherwise the full width and height are used.
                    float viewLeft = Math.max(0, leftInset);
                    float viewTop = Math.max(0, activeLayer);
                    float viewRight = contentBottom <= leftInset ? getWidth()
                            : Math.min(getWidth(), contentBottom);
                    float viewBottom = clipBottom <= activeLayer ? getHeight()
                            : Math.min(getHeight(), clipBottom);
                    if (!(viewRight <= viewLeft) && !(viewBottom <= viewTop)) {
                        int clipped = canvas.save();
                        canvas.clipRect(viewLeft, viewTop, viewRight, viewBottom);
                        try {
                            if (showCursorMark) {
                                double metersPerPixel = GeoUtils.groundLength(
                                        projection.resolution, fp.lat);
                                // Upper bound for the line: 8 × the projection diagonal, kept
                                // between 4096 and 1,000,000 px.
                                float maxLength =
                                        (float) Math.min(1_000_000.0d,
                                                Math.max(4096.0d,
                                                        Math.hypot(projection.width,
                                                                projection.height)
                                                                * 8.0d));
                                float speed = settings.maxSpeed;
                                int interval = failedCount;
                                float lengthPixels = 0f;
                                if (NavUtils.isReasonableAccuracy(speed)
                                        && Double.isFinite(metersPerPixel)
                                        && !(metersPerPixel <= 0.0d)) {
                                    // An interval that is not one of the presets falls back to 180 s.
                                    int seconds = 180;
                                    for (int i = 0; i < 10; i++) {
                                        int option =
                                                NavUtils.INTERVAL_STEPS[i];
                                        if (interval == option) {
                                            seconds = option;
                                            break;
                                        }
                                    }
                                    // A preset of 0 seconds means no time limit, so the line takes
                                    // the full maxLength.
                                    if (seconds == 0) {
                                        lengthPixels = !Float.isFinite(maxLength)
                                                || maxLength <= 0f ? 0f
                                                : Math.min(1_000_000f, maxLength);
                                    } else {
                                        // Pixel length is speed × seconds ÷ metres per pixel; 5
                                        // m/s over 180 s at 2 m/px gives 450 px, capped at
                                        // 1,000,000.
                                        double trackLength =
                                                (double) speed * seconds / metersPerPixel;
                                        lengthPixels =
                                                !Double.isFinite(trackLength)
                                                        || trackLength <= 0.0d ? 0f
                                                        : (float) Math.min(1_000_000.0d,
                                                        trackLength);
                                    }
                                }
                                int size = arrowSize;
                                // The start point is stored first; offsetPoint writes the end
                                // point along bearingDeg and returns false when it cannot.
                                scratchG[0] = centerX;
                                scratchG[1] = centerY;
                                if (NavUtils.offsetPoint(centerX,
                                        centerY, bearingDeg, lengthPixels,
                                        scratchG)) {
                                    // The segment is drawn only when clipping keeps it (count 1);
                                    // both of its points are then mapped through hitTester.
                                    int clippedCount =
                                            hitTester.clipSegments(scratchG, 1);
                                    if (clippedCount == 1) {
                                        hitTester.transformPoints(scratchG, 2);
                                        drawArrow(canvas, scratchG[0], scratchG[1],
                                                scratchG[2], scratchG[3],
                                                size, compassColor);
                                    }
                                }
                            } else {
                                float lineLength;
                                if (arrowMode == 1) {
                                    double boxDiagonal = Math.hypot(
                                            viewRight - viewLeft,
                                            viewBottom - viewTop);
                                    // The view diagonal plus 32 dp makes the line long enough to
                                    // leave the visible box in any direction.
                                    lineLength = (float) boxDiagonal + dpToPx(32);
                                } else {
                                    lineLength = dpToPx(96);
                                }
                                drawClippedArrow(canvas, centerX, centerY,
                                        bearingDeg, lineLength,
                                        arrowSize, compassColor,
                                        viewLeft, viewTop,
                                        viewRight, viewBottom);
                            }
                        } finally {
                            canvas.restoreToCount(clipped);
                        }
                    }
                }
            }
        }
        // These layers are drawn after the course line, so they appear above it.
        drawLocationMarker(canvas);
        drawHighlight(canvas, currentTrack);
        drawRouteOverlay(canvas, currentTrack);
        // The auto-route needs at least two points.
        List autoPoints = pendingItems;
        if (autoPoints.size() >= 2) {
            // With closedPath the first leg is drawn by drawRoute and the path starts from the
            // second point; with exactly two points the path is emptied and visible is cleared.
            if (closedPath && autoPoints.size() >= 2) {
                drawRoute(canvas, (LatLng) autoPoints.get(0),
                        (LatLng) autoPoints.get(1));
                if (autoPoints.size() > 2) {
                    buildPath(autoPoints, 1, 1);
                } else {
                    path.rewind();
                    visible = false;
                }
            } else {
                buildPath(autoPoints, 1, 0);
            }
            // A 7 dp near-white stroke under a 3 dp stroke in pointerCount makes the auto-route
            // stand out; the start and end nodes use the same colour.
            strokePath(canvas, path, Color.argb(235, 255, 255, 255), dpToPx(7));
            int autoColor = pointerCount;
            strokePath(canvas, path, autoColor, dpToPx(3));
            drawNodeAt(canvas, (LatLng) autoPoints.get(0), autoColor);
            drawNodeAt(canvas, (LatLng) autoPoints.get(autoPoints.size() - 1),
                    autoColor);
            // When centerPoint is set, a segment joins the last auto-route point to it.
            LatLng basePoint = centerPoint;
            if (basePoint != null) {
                drawSegment(canvas,
                        (LatLng) autoPoints.get(autoPoints.size() - 1),
                        basePoint);
            }
            drawLabel(canvas, (LatLng) autoPoints.get(autoPoints.size() - 1),
                    "Автопрокладка", pointerCount);
        }
        drawMarkers(canvas, request, currentTrack);
        // The measurement line is drawn with a white casing and a dark core, with nodes on every
        // point and its total path length as a label on the last point.
        List measures = Collections.unmodifiableList(currentTrack.measurePoints);
        if (!measures.isEmpty()) {
            buildPath(measures, 1, 0);
            if (measures.size() > 1) {
                strokePath(canvas, path, Color.argb(230, 255, 255, 255), dpToPx(5));
                strokePath(canvas, path, Color.rgb(25, 56, 62), dpToPx(2));
            }
            drawNodeSeries(canvas, measures, 0, Color.rgb(25, 56, 62));
            drawLabel(canvas, (LatLng) measures.get(measures.size() - 1),
                    GeoUtils.formatDistance(
                            NavigationJournal.pathLength(currentTrack.measurePoints),
                            getMapType()),
                    Color.rgb(25, 56, 62));
        }
        // Annotations and the man-overboard marker are drawn last, so they sit above every other
        // overlay.
        drawAnnotations(canvas, currentTrack);
        drawManOverboard(canvas, currentTrack);
    }
}
