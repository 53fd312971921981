/*
 * Draws map overlays on a Canvas in screen pixels: an accuracy circle around a point, the two side
 * lines of a corridor running a fixed distance either side of the great circle between two points,
 * and a line from a third point to its nearest point on the great-circle segment between two
 * others. Geographic work is done on a sphere in radians and cached in the instance, keyed by the
 * identity of the input points, then projected through MapView into screen coordinates on every
 * call. Every shape ends in drawClippedLines, which hands the points to ViewProjection and clips
 * them to the padded visible rectangle before drawLines. The preallocated arrays and cache fields
 * are shared by all calls, so calls on one instance must not overlap.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.geo.LatLng;
import app.geo.MapView;
import app.track.GeoUtils;

public final class GeoArcOverlay {

    /**
     * Stroke paints set up in the constructor: lineStrokePaint for corridor edges, ringPaint for
     * the triangle line (its colour and width are set on each call), and pointPaint for the
     * circle.
     */
    public final Paint lineStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pointPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Corridor corners as lat/lng degree pairs in the order left start, left end, right start,
     * right end. Once projected into arcXY, indices 0-3 form the left edge and 4-7 the right edge.
     */
    public final double[] arcLatLon = new double[8];
    /**
     * Nearest point on segment A-B to C, in degrees, written by the cached computation in
     * drawTriangleRing.
     */
    public final double[] midpointLatLon = new double[2];
    public final float[] arcXY   = new float[8];
    /**
     * Holds C followed by that nearest point as one segment (x1, y1, x2, y2).
     */
    public final float[] screenPoints = new float[4];

    /**
     * Scratch output for proj.projectPoint in drawCircleAt.
     */
    public final float[] tempXY = new float[2];

    private static final int MAX_WINDOW_SEGMENTS = 64;

    /**
     * Four floats per segment (x1, y1, x2, y2), so 64 segments need 256 floats.
     */
    public final float[] circlePoints = new float[MAX_WINDOW_SEGMENTS * 4];

    /**
     * Cache keys compared with ==, so changing the fields of the same LatLng object does not
     * trigger a recompute; only passing a different object does.
     */
    public LatLng startPoint, endPoint;
    public LatLng firstPoint, secondPoint, thirdPoint;
    /**
     * hasStartCache says the keys are set. startCacheValid records whether that computation
     * succeeded, so failing input is not recomputed every frame either.
     */
    public boolean hasStartCache, startCacheValid;
    public boolean hasTriangleCache, triangleCacheValid;
    public boolean arcEnabled, circleEnabled, ringEnabled;
    /**
     * Range the cached corners were built for; drawGreatCircleArc recomputes when range changes.
     */
    public int cachedRange = -1;

    // Corridor half-width in meters; also the full-scale distance for the ring colour.
    public int range = 50;

    public GeoArcOverlay() {
        configurePaint(lineStrokePaint);
        configurePaint(ringPaint);
        configurePaint(pointPaint);
    }

    /**
     * Resets a paint to round-ended strokes with no shader, path effect or transfer mode; colour
     * and width are left to the caller.
     */
    public static void configurePaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setShader(null);
        paint.setPathEffect(null);
        paint.setXfermode(null);
    }

    public static boolean isValidPoint(LatLng p) {
        return p != null && Double.isFinite(p.lat) && p.lat >= -90.0 && p.lat <= 90.0 && Double.isFinite(p.lng);
    }

    /**
     * Projects one lat/lng into map screen pixels at out[offset] and out[offset+1]. It returns
     * false without writing when an argument is null, the slot does not fit, latitude is
     * non-finite or outside [-90, 90], or either projected value is non-finite, so callers can
     * drop the shape.
     */
    public static boolean putScreenPoint(MapView map, double lat, double lng, float[] out, int offset) {
        if (map == null || out == null || offset < 0 || out.length < offset + 2
                || !Double.isFinite(lat) || lat < -90.0 || lat > 90.0 || !Double.isFinite(lng)) return false;
        float x = WebMercator.projectToPixelX(map, lng);
        float y = map.mercYToScreenY(app.geo.GeoUtils.latToMercatorY(lat));
        if (!Float.isFinite(x) || !Float.isFinite(y)) return false;
        out[offset] = x;
        out[offset + 1] = y;
        return true;
    }

    public final void drawCircleAt(Canvas canvas, ViewProjection proj, MapView map, LatLng center, float accuracy,
                               int labelMode, float leftEdge, float topEdge, float rightEdge, float bottomEdge) {
        // The quotient is used below as the circle's radius in screen pixels despite its name; for
        // example, 30 over 0.5 gives a 60 px radius.
        double metersPerPixel = app.geo.GeoUtils.safeDivide(
                GeoUtils.windowForAccuracy(accuracy),
                app.geo.GeoUtils.groundLength(map.resolution, center.lat));
        float cx = WebMercator.projectToPixelX(map, center.lng);
        float cy = map.mercYToScreenY(app.geo.GeoUtils.latToMercatorY(center.lat));
        // Bails out before drawing when the radius is non-positive, non-finite or too big for a
        // float cast, or when the centre projects to a non-finite position.
        if (!Double.isFinite(metersPerPixel) || metersPerPixel <= 0.0
                || metersPerPixel > Float.MAX_VALUE || !Float.isFinite(cx) || !Float.isFinite(cy)) return;
        Paint paint = pointPaint;

        // Any labelMode other than 1 draws one native circle. The centre is projected first, and
        // the circle is skipped when it misses the visible rectangle.
        if (labelMode != 1) {
            if (proj.projectPoint(cx, cy, tempXY) && WebMercator.circleIntersectsRect(
                    tempXY[0], tempXY[1], metersPerPixel, leftEdge, topEdge, rightEdge, bottomEdge)) {
                canvas.drawCircle(tempXY[0], tempXY[1], (float) metersPerPixel, paint);
            }
            return;
        }

        // Mode 1 approximates the circle with line segments. Their number comes from zoomBucket,
        // capped at 64 so circlePoints never overflows.
        int segments = Math.min(MAX_WINDOW_SEGMENTS, WebMercator.zoomBucket(metersPerPixel));
        if (segments <= 0) return;
        // Segment i joins table entries i*sinStep and (i+1)*sinStep; with 16 segments the step is
        // 8 and the last segment ends at entry 128. Points stay in map screen coordinates, and
        // drawClippedLines applies proj to them.
        int sinStep = 128 / segments;
        float radiusPixels = (float) metersPerPixel;
        for (int i = 0; i < segments; i++) {
            int a = i * sinStep;
            int b = a + sinStep;
            int outIr = i * 4;
            circlePoints[outIr]     = cx + radiusPixels * WebMercator.COS_TABLE[a];
            circlePoints[outIr + 1] = cy + radiusPixels * WebMercator.SIN_TABLE[a];
            circlePoints[outIr + 2] = cx + radiusPixels * WebMercator.COS_TABLE[b];
            circlePoints[outIr + 3] = cy + radiusPixels * WebMercator.SIN_TABLE[b];
        }
        drawClippedLines(canvas, proj, circlePoints, segments, paint, leftEdge, topEdge, rightEdge, bottomEdge);
    }

    public final void drawGreatCircleArc(Canvas canvas, ViewProjection proj, MapView map, LatLng startPt, LatLng endPt,
                                     float leftEdge, float topEdge, float rightEdge, float bottomEdge) {
        // A hit needs the very same LatLng objects and the same range. The corners then come from
        // arcLatLon and only the screen projection is redone, so map panning and zoom are still
        // followed.
        boolean cacheHit = hasStartCache
                && startPoint == startPt
                && endPoint == endPt
                && cachedRange == range;
        boolean valid = cacheHit ? startCacheValid : false;
        if (!cacheHit) {
            startPoint = startPt;
            endPoint = endPt;
            cachedRange = range;
            hasStartCache = true;

            double lat1 = startPoint.lat;
            double lat2 = endPoint.lat;
            double rangeMeters = range;
            // Rejects bad coordinates, and any range that is not positive or not below this bound,
            // before any trigonometry runs.
            valid = GeoUtils.isValidLatLng(lat1, startPoint.lng)
                    && GeoUtils.isValidLatLng(lat2, endPoint.lng)
                    && GeoUtils.isRealNumber(rangeMeters)
                    && rangeMeters > 0.0
                    && rangeMeters < 2.0015114442035925E07
                    && arcLatLon != null
                    && arcLatLon.length - 8 >= 0;
            if (valid) {
                double lat1Rad = Math.toRadians(lat1);
                double lng1Rad = Math.toRadians(GeoUtils.normalizeLongitude(startPoint.lng));
                double lat2Rad = Math.toRadians(lat2);
                double lng2Rad = Math.toRadians(GeoUtils.normalizeLongitude(endPoint.lng));
                // Coincident points (angle near 0) and near-antipodal points (near pi) are refused
                // because the bearing between them has no single direction.
                double separationAngle = GeoUtils.haversineAngle(lat1Rad, lng1Rad, lat2Rad, lng2Rad);
                valid = GeoUtils.isRealNumber(separationAngle)
                        && separationAngle > 1e-12
                        && Math.PI - separationAngle > 1e-09;
                if (valid) {
                    double bearingStartToEnd = GeoUtils.bearingRadians(lat1Rad, lng1Rad, lat2Rad, lng2Rad);
                    double bearingEndToStart = GeoUtils.bearingRadians(lat2Rad, lng2Rad, lat1Rad, lng1Rad);
                    valid = GeoUtils.isRealNumber(bearingStartToEnd)
                            && GeoUtils.isRealNumber(bearingEndToStart);
                    if (valid) {
                        // Turning the reverse bearing by pi points along the direction of travel
                        // at the end point, so left and right name the same side at both ends.
                        double endToStartBearingAway = GeoUtils.normalizeRadians(bearingEndToStart + Math.PI);
                        // Angular distance on a sphere with the mean Earth radius in meters.
                        double centralAngle = rangeMeters / 6.3710088E06;

                        // Each corner lies centralAngle away, 90 degrees left or right of the
                        // travel bearing. With range 50 the angle is 50 / 6371008.8, about 7.85e-6
                        // rad.
                        double leftStartBearing = bearingStartToEnd - Math.PI * 0.5;
                        double leftStartLat = GeoUtils.destinationLatitude(lat1Rad, leftStartBearing, centralAngle);
                        double leftStartLng = GeoUtils.destinationLongitude(lat1Rad, lng1Rad, leftStartBearing, centralAngle, leftStartLat);
                        double leftEndBearing = endToStartBearingAway - Math.PI * 0.5;
                        double leftEndLat = GeoUtils.destinationLatitude(lat2Rad, leftEndBearing, centralAngle);
                        double leftEndLng = GeoUtils.destinationLongitude(lat2Rad, lng2Rad, leftEndBearing, centralAngle, leftEndLat);
                        double rightStartBearing = bearingStartToEnd + Math.PI * 0.5;
                        double rightStartLat = GeoUtils.destinationLatitude(lat1Rad, rightStartBearing, centralAngle);
                        double rightStartLng = GeoUtils.destinationLongitude(lat1Rad, lng1Rad, rightStartBearing, centralAngle, rightStartLat);
                        double rightEndBearing = endToStartBearingAway + Math.PI * 0.5;
                        double rightEndLat = GeoUtils.destinationLatitude(lat2Rad, rightEndBearing, centralAngle);
                        double rightEndLng = GeoUtils.destinationLongitude(lat2Rad, lng2Rad, rightEndBearing, centralAngle, rightEndLat);

                        // Any non-finite corner marks the whole result invalid, so half a corridor
                        // is never drawn.
                        valid = GeoUtils.isRealNumber(leftStartLat) && GeoUtils.isRealNumber(leftStartLng)
                                && GeoUtils.isRealNumber(leftEndLat) && GeoUtils.isRealNumber(leftEndLng)
                                && GeoUtils.isRealNumber(rightStartLat) && GeoUtils.isRealNumber(rightStartLng)
                                && GeoUtils.isRealNumber(rightEndLat) && GeoUtils.isRealNumber(rightEndLng);
                        if (valid) {
                            arcLatLon[0] = Math.toDegrees(leftStartLat);
                            arcLatLon[1] = GeoUtils.normalizeLongitude(Math.toDegrees(leftStartLng));
                            arcLatLon[2] = Math.toDegrees(leftEndLat);
                            arcLatLon[3] = GeoUtils.normalizeLongitude(Math.toDegrees(leftEndLng));
                            arcLatLon[4] = Math.toDegrees(rightStartLat);
                            arcLatLon[5] = GeoUtils.normalizeLongitude(Math.toDegrees(rightStartLng));
                            arcLatLon[6] = Math.toDegrees(rightEndLat);
                            arcLatLon[7] = GeoUtils.normalizeLongitude(Math.toDegrees(rightEndLng));
                        }
                    }
                }
            }
            // Stores the outcome even on failure, so the same bad input is not recomputed until a
            // key changes.
            startCacheValid = valid;
        }

        if (!valid) return;
        // All four corners must project; one failure drops the whole corridor for this frame
        // rather than drawing a single edge.
        if (!putScreenPoint(map, arcLatLon[0], arcLatLon[1], arcXY, 0)
                || !putScreenPoint(map, arcLatLon[2], arcLatLon[3], arcXY, 2)
                || !putScreenPoint(map, arcLatLon[4], arcLatLon[5], arcXY, 4)
                || !putScreenPoint(map, arcLatLon[6], arcLatLon[7], arcXY, 6)) {
            return;
        }

        Paint paint = lineStrokePaint;
        // Two segments: the left edge from arcXY[0..3] and the right edge from arcXY[4..7].
        drawClippedLines(canvas, proj, arcXY, 2, paint, leftEdge, topEdge, rightEdge, bottomEdge);
    }

    /**
     * The steps run in order. proj.clipSegments returns how many segments remain, transformPoints
     * maps count*2 points, and clipPolygonToRect trims them to the rectangle and returns the final
     * count. The array is rewritten along the way, so callers refill their point buffers on every
     * call.
     */
    public static void drawClippedLines(
            Canvas canvas,
            ViewProjection proj,
            float[] points,
            int segmentCount,
            Paint paint,
            float leftEdge,
            float topEdge,
            float rightEdge,
            float bottomEdge) {
        int count = proj.clipSegments(points, segmentCount);
        if (count <= 0) return;
        proj.transformPoints(points, count * 2);
        // Pads the rectangle by the stroke width, at least 1 px, so round caps of lines just
        // outside the edge still show. ringPaint's width is set before this call for that reason.
        float clipPad = Math.max(1.0f, paint.getStrokeWidth());
        count = WebMercator.clipPolygonToRect(
                points,
                count,
                leftEdge - clipPad,
                topEdge - clipPad,
                rightEdge + clipPad,
                bottomEdge + clipPad);
        // drawLines reads four floats per remaining segment.
        if (count > 0) canvas.drawLines(points, 0, count * 4, paint);
    }

    public final void drawTriangleRing(
            Canvas canvas,
            ViewProjection proj,
            MapView map,
            LatLng a,
            LatLng b,
            LatLng c,
            double meters,
            boolean anomaly,
            float density,
            float leftEdge,
            float topEdge,
            float rightEdge,
            float bottomEdge) {
        // Uses the same identity-keyed caching as the corridor, keyed here by the three points
        // only. meters, anomaly and range affect only the colour, so they are not part of the key.
        boolean cacheHit = hasTriangleCache
                && firstPoint == a
                && secondPoint == b
                && thirdPoint == c;
        boolean valid = cacheHit ? triangleCacheValid : false;
        if (!cacheHit) {
            firstPoint = a;
            secondPoint = b;
            thirdPoint = c;
            hasTriangleCache = true;

            double aLat = a.lat;
            double bLat = b.lat;
            double cLat = c.lat;
            valid = GeoUtils.isValidLatLng(aLat, a.lng)
                    && GeoUtils.isValidLatLng(bLat, b.lng)
                    && GeoUtils.isValidLatLng(cLat, c.lng)
                    && midpointLatLon != null
                    && midpointLatLon.length - 2 >= 0;
            if (valid) {
                double aLng = GeoUtils.normalizeLongitude(a.lng);
                double aLatRad = Math.toRadians(aLat);
                double aLngRad = Math.toRadians(aLng);
                double bLatRad = Math.toRadians(bLat);
                double bLngRad = Math.toRadians(GeoUtils.normalizeLongitude(b.lng));
                double cLatRad = Math.toRadians(cLat);
                double cLngRad = Math.toRadians(GeoUtils.normalizeLongitude(c.lng));
                double ab = GeoUtils.haversineAngle(aLatRad, aLngRad, bLatRad, bLngRad);
                valid = GeoUtils.isRealNumber(ab);
                if (valid) {
                    // When A and B coincide, the segment is a single point and A is nearest.
                    if (ab <= 1e-12) {
                        midpointLatLon[0] = aLat;
                        midpointLatLon[1] = aLng;
                    } else if (Math.PI - ab <= 1e-09) {
                        // Near-antipodal A and B leave the great circle through them undefined, so
                        // nothing is drawn.
                        valid = false;
                    } else {
                        double bearingAB = GeoUtils.bearingRadians(aLatRad, aLngRad, bLatRad, bLngRad);
                        double ac = GeoUtils.haversineAngle(aLatRad, aLngRad, cLatRad, cLngRad);
                        valid = GeoUtils.isRealNumber(bearingAB) && GeoUtils.isRealNumber(ac);
                        if (valid) {
                            if (ac <= 1e-12) {
                                midpointLatLon[0] = aLat;
                                midpointLatLon[1] = aLng;
                            } else {
                                double bearingAC = GeoUtils.bearingRadians(aLatRad, aLngRad, cLatRad, cLngRad);
                                valid = GeoUtils.isRealNumber(bearingAC);
                                if (valid) {
                                    // Along-track angle of C projected onto the great circle A -> B.
                                    double sinAc = Math.sin(ac);
                                    double alongTrackAngle = Math.atan2(Math.cos(bearingAC - bearingAB) * sinAc, Math.cos(ac));
                                    // A non-positive along-track angle puts C's foot behind A, and
                                    // one at or past ab puts it beyond B; both clamp to that
                                    // endpoint so the result stays on the segment. For example, ab
                                    // 0.01 rad with along-track 0.004 rad places the point 0.004
                                    // rad from A along bearingAB.
                                    if (!GeoUtils.isRealNumber(alongTrackAngle) || alongTrackAngle <= 0.0) {
                                        midpointLatLon[0] = aLat;
                                        midpointLatLon[1] = aLng;
                                    } else if (alongTrackAngle >= ab) {
                                        midpointLatLon[0] = bLat;
                                        midpointLatLon[1] = GeoUtils.normalizeLongitude(b.lng);
                                    } else {
                                        double midpointLat = GeoUtils.destinationLatitude(aLatRad, bearingAB, alongTrackAngle);
                                        double midpointLng = GeoUtils.destinationLongitude(aLatRad, aLngRad, bearingAB, alongTrackAngle, midpointLat);
                                        valid = GeoUtils.isRealNumber(midpointLat) && GeoUtils.isRealNumber(midpointLng);
                                        if (valid) {
                                            midpointLatLon[0] = Math.toDegrees(midpointLat);
                                            midpointLatLon[1] = GeoUtils.normalizeLongitude(Math.toDegrees(midpointLng));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            triangleCacheValid = valid;
        }

        if (!valid) return;
        // The drawn line runs from C's screen position to the nearest point.
        if (!putScreenPoint(map, c.lat, c.lng, screenPoints, 0)
                || !putScreenPoint(map, midpointLatLon[0], midpointLatLon[1], screenPoints, 2)) {
            return;
        }

        // Share of range covered by meters, clamped to [-1, 1], or NaN when an input is not finite
        // or range is not positive. With range 50, meters 60 gives 1 (full ring) and meters 30
        // gives 0.6; NaN never counts as full.
        double fraction = GeoUtils.isRealNumber(meters) && GeoUtils.isRealNumber(range) && range > 0
                ? Math.max(-1.0, Math.min(1.0, meters / range))
                : Double.NaN;
        boolean fullRing = Double.isFinite(fraction) && Math.abs(fraction) >= 1.0;
        Paint paint = ringPaint;
        // Four fixed ARGB colours, chosen by fullRing and anomaly.
        paint.setColor(fullRing ? (anomaly ? 0xF2FF9C5A : 0xE4D35D24) : (anomaly ? 0xE572D9EE : 0xD9177796));
        // At least 1 px: density 2 gives 3.5 px, and density 0.5 gives 1 px.
        paint.setStrokeWidth(Math.max(1.0f, density * 1.75f));
        drawClippedLines(canvas, proj, screenPoints, 1, paint, leftEdge, topEdge, rightEdge, bottomEdge);
    }
}
