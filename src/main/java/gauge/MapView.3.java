/*
 * Turns touch input on a map view into viewport changes and map actions, and rebuilds the
 * projected route outline. onTouchEvent has two modes. When animating2 is set, touches grab and
 * move one of three handle rectangles. Otherwise one finger pans the Viewport (or rotates and
 * tilts it in one mode), two fingers rotate it, and a short tap selects a vessel or hands the
 * tapped location to the host activity. Gesture state sits in public fields that ACTION_DOWN sets
 * and later MOVE and UP events read, so each gesture must begin with an ACTION_DOWN. Each change
 * replaces projection with a new Viewport and calls updateMatrix before any hit test through
 * hitTester, then refreshMap2 and invalidate to redraw.
 */
package gauge;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;
import actions.ActivityAction;
import actions.MapListener;
import app.actions.RouteCreationTask;
import app.ais.VesselRegistry;
import app.ais.VesselSnapshot;
import app.chart.ChartRenderWorker;
import app.geo.GeoUtils;
import app.geo.LatLng;
import geo.Viewport;
import app.track.HeadingState;
import app.track.NavigationJournal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import ru.lordevio.navigation.MainActivity;

/** Map view with touch handling for panning, pinch rotation, tilt and handle dragging. */
public final class MapView extends View {
    /**
     * Set by vertical drag in the rotate-and-tilt mode and always passed through
     * ViewProjection.clampAngle.
     */
    public float tilt;
    /**
     * Kept normalized by HeadingState.normalizeDegrees after a pinch or a horizontal drag.
     */
    public float rotation;
    public boolean pulsing;
    public MapListener labelTextPaintA;
    public float lastTouchX;
    public MapListener labelTextPaintB;
    public float lastTouchY;
    public float downX;
    public float downY;
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL; single-finger moves are handled only while
     * it is true.
     */
    public boolean hasCenter;
    /**
     * Becomes true once the finger passes the slop or a second pointer lands; while it is true,
     * ACTION_UP is not treated as a tap.
     */
    public boolean hasZoom;
    public ChartRenderWorker chartState;
    public boolean longPressed;
    public VesselRegistry alarmLayer;
    public boolean angleChanged;
    /**
     * Together with zoomLevel, holds the unit vector of the last pan step in Mercator space; both
     * are zeroed on ACTION_DOWN.
     */
    public double panFactorX;
    public int itemLimit;
    public double zoomLevel;
    public boolean autoRecycle;
    /**
     * True while a second pointer is down, which sends ACTION_MOVE to pinch rotation instead of
     * panning.
     */
    public boolean clipped;
    public boolean dirty2;
    /**
     * Latches once pinch rotation passes the dead zone, so later small angle changes are applied
     * rather than ignored.
     */
    public boolean pinchRotating;
    public boolean nightMode;
    public int followMode;
    public float pinchStartAngle;
    public int arrowMode;
    public float pinchStartRotation;
    public int colorScheme;
    public float downRotation;
    public float startTilt;
    public int markerCount;
    public boolean animating2;
    public boolean pathOpen;
    public float dragOffsetX;
    public float dragOffsetY;
    public float zoomFactor;
    public final RectF clipRect = new RectF();
    public final Matrix matrix;
    public final float[] matrixValues;
    public final Path routePath;
    public final Path secondaryPath;
    public final RectF boundsRect;
    public final RectF alarmBounds;
    public final RectF boundsEnd;
    public final RectF boundsTmp2;
    public final RectF arrowRect;
    public final MapOverlay overlay;
    public final Paint.FontMetrics fontMetrics;
    public final Paint.FontMetrics labelFontMetrics;
    public final float[] pointBuf;
    public final float[] dragDelta;
    /**
     * Scratch space for drag hit testing: the previous touch point goes into slots 0 and 1, the
     * current one into slots 2 and 3.
     */
    public final float[] dragPoints;
    public final float[] scratchA;
    public final float[] scratchB;
    public float[] cachedPoints2;
    public final float[] segmentStart;
    public final float[] projectedPoint;
    public final float[] edgeBuffer;
    public final float[] scratchL;
    public int clipTop;
    public int clipBottom;
    public RenderJob renderJob;
    public final float[] anchorBuffer;
    public final float[] anchorBuffer2;
    public final ViewProjection hitTester;
    /**
     * Replaced as a whole rather than changed in place; volatile, so a reader on another thread
     * sees the last Viewport assigned.
     */
    public volatile Viewport projection;
    public LatLng center;
    public int lastWidth;
    public int selectedIndex;
    public int visibleCount;
    public double centerLat;
    public int cachedZoom;
    public long fixTime;
    public String infoText;
    public NavigationJournal currentTrack;
    public boolean dirty;
    public Set alertIds;
    /**
     * activeHandle and dragHandle use 0 for no handle, and 1, 2 and 3 for boundsTmp2, boundsEnd
     * and arrowRect; dragHandle returns to 0 when each drag ends.
     */
    public int activeHandle;
    public int dragHandle;
    public int cursorIndex;
    public int orientation;
    /**
     * Posted with the long-press timeout on ACTION_DOWN, and removed on lift, on a second pointer,
     * or when a drag starts.
     */
    public final MapViewRunnable idleRunnable;
    public final LinkedHashMap tileCache;
    public boolean needsRedraw;
    public final ScaleGestureDetector scaleDetector;

    @Override
    public final void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Keeps the current centre and resolution and only takes the new pixel size, so a resize
        // does not move the map; the matrix is rebuilt before caches are reset and a render is
        // tried.
        Viewport current = projection;
        projection = new Viewport(current.center, current.resolution, w, h);
        needsRedraw = true;
        updateMatrix();
        resetCaches();
        clearCaches();
        tryRender();
        refreshMap2();
        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (animating2) {
            // Handle-dragging mode: the three handle rects take the touch instead of the map
            int act = event.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) {
                float tx = event.getX(), ty = event.getY();
                // The same 8 dp slop goes to containsPoint for each rect. Tests run arrowRect,
                // boundsEnd, boundsTmp2 in that order, so where rects overlap the earlier one wins
                // the touch.
                float slop = dpToPx(8);
                int zone;
                if (containsPoint(arrowRect, tx, ty, slop)) zone = 3;
                else if (containsPoint(boundsEnd, tx, ty, slop)) zone = 2;
                else if (containsPoint(boundsTmp2, tx, ty, slop)) zone = 1;
                else zone = 0;
                // A touch outside every handle is still consumed, so in this mode the map never
                // pans.
                if (zone == 0) {
                    dragHandle = 0;
                    return true;
                }
                RectF targetRect = zone == 2 ? boundsEnd
                        : (zone == 3 ? arrowRect : boundsTmp2);
                activeHandle = zone;
                dragHandle = zone;
                // Finger offset from the grabbed rect's centre; touching at 110,205 on a rect
                // centred at 100,200 gives 10,5.
                dragOffsetX = event.getX() - targetRect.centerX();
                dragOffsetY = event.getY() - targetRect.centerY();
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                commitMarker(zone, false);
                invalidate();
                return true;
            }
            // Moves with no grabbed handle are ignored but still consumed.
            if (act == MotionEvent.ACTION_MOVE && dragHandle != 0) {
                moveHandle(dragHandle, event.getX(), event.getY(), false);
                return true;
            }
            if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                // Both lift and cancel send one last moveHandle with true before the handle is
                // released.
                if (dragHandle != 0) moveHandle(dragHandle, event.getX(), event.getY(), true);
                dragHandle = 0;
                return true;
            }
            return true;
        }

        // In map mode the scale detector sees every event; its isInProgress state later blocks
        // single-finger panning.
        scaleDetector.onTouchEvent(event);
        int masked = event.getActionMasked();
        if (masked == MotionEvent.ACTION_DOWN) {
            removeCallbacks(idleRunnable);
            // The down position and the starting rotation and tilt are snapshot here; later moves
            // measure from them.
            lastTouchX = downX = event.getX(); lastTouchY = downY = event.getY();
            downRotation = rotation; startTilt = tilt;
            hasCenter = true; hasZoom = longPressed = angleChanged = false;
            panFactorX = zoomLevel = 0; clipped = false; pinchRotating = false;
            // chartState stays paused for the length of the gesture and is resumed on UP or
            // CANCEL.
            if (chartState != null) chartState.setPaused(true);
            postDelayed(idleRunnable, ViewConfiguration.getLongPressTimeout()); return true;
        }
        if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(idleRunnable);
            // Only a lift with no drag, pinch or long press counts as a tap.
            if (masked == MotionEvent.ACTION_UP && !hasZoom && !longPressed) {
                float tx = event.getX(), ty = event.getY();
                String msg = null;
                // The labelled block lets each branch stop further tap handling with break tap.
                tap: {
                    if (dirty && alarmLayer != null) {
                        // While a vessel is selected (itemLimit nonzero), a tap inside boundsRect
                        // is used up here; it toggles autoRecycle only if it also falls in
                        // alarmBounds.
                        if (itemLimit != 0 && boundsRect.contains(tx, ty)) {
                            if (alarmBounds.contains(tx, ty)) {
                                autoRecycle = !autoRecycle;
                            }
                            break tap;
                        }
                        NavigationJournal track = currentTrack;
                        if (track == null || track.mode == 0) {
                            // Pick the nearest recent vessel within the touch radius
                            float[] pt = pointBuf; updateMatrix(); hitTester.setPointAt(tx, ty, pt, 0);
                            float gx = pointBuf[0], gy = pointBuf[1];
                            float radius = dpToPx(26);
                            float bestSq = radius * radius;
                            long now = System.currentTimeMillis();
                            VesselSnapshot nearest = null;
                            for (VesselSnapshot v : (List<VesselSnapshot>) alarmLayer.vessels) {
                                // Skips classB vessels and those that fail isRecent with the
                                // 900000L window. Because the test is <=, a later vessel at an
                                // equal distance replaces an earlier one.
                                if (v != null && !v.classB && v.isRecent(now, 900000L)) {
                                    float dx = projection.projectX(v.position) - gx;
                                    float dy = projection.projectY(v.position) - gy;
                                    float sq = dy * dy + dx * dx;
                                    if (sq <= bestSq) {
                                        nearest = v;
                                        bestSq = sq;
                                    }
                                }
                            }
                            if (nearest != null) {
                                itemLimit = nearest.mmsi; autoRecycle = false;
                                break tap;
                            }
                            // With no vessel hit, resetState runs and the tap falls through to the
                            // plain map tap below.
                            resetState();
                        }
                    }
                    // The tapped point becomes the centre field and dirty2 is set; the Viewport
                    // itself is not moved by a tap.
                    float[] ll = pointBuf; updateMatrix(); hitTester.setPointAt(event.getX(), event.getY(), ll, 0);
                    LatLng tappedPoint = projection.unproject(pointBuf[0], pointBuf[1]);
                    center = tappedPoint;
                    dirty2 = true;
                    updateCenter();
                    // A pending route start or place pick takes the tapped location
                    MapListener tapListener = labelTextPaintB;
                    if (tapListener != null) {
                        MainActivity activity = tapListener.activity;
                        // A pending route start takes precedence over a place pick. Both clear
                        // their pending state first, so the next tap is handled normally.
                        LatLng start = activity.activeTask;
                        if (start != null) {
                            String t = activity.currentTitle;
                            activity.activeTask = null; activity.currentTitle = null;
                            activity.closeMenus();
                            activity.saveRouteThen(
                                    "Начать новый маршрут?",
                                    new RouteCreationTask(activity,
                                            tappedPoint, start, t, 0));
                            break tap;
                        }
                        if (activity.awaitingPlacePick) {
                            activity.awaitingPlacePick = false;
                            activity.closeMenus();
                            activity.showDirectionsMenu(tappedPoint,
                                    "Выбранное место",
                                    new ActivityAction(activity, 9));
                            break tap;
                        }
                    }
                    // A null message means nothing to report. An empty string refreshes the map
                    // through the activity without showing a toast.
                    NavigationJournal track = currentTrack;
                    if (track != null) {
                        msg = track.describeAction(tappedPoint, getMapType());
                    }
                    if (msg != null) {
                        MapListener messageListener = labelTextPaintA;
                        if (messageListener != null) {
                            MainActivity activity = messageListener.activity;
                            activity.refreshMapView();
                            if (msg.length() > 0) {
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                invalidate();
            }
            // Runs for every lift or cancel, tap or not: gesture flags are cleared, rendering
            // resumes, the map is refreshed and settings are pushed to the host.
            hasCenter = false; angleChanged = false; clipped = false;
            if (chartState != null) chartState.setPaused(false);
            refreshMap();
            pushSettingsToHost(); refreshMap2(); invalidate(); return true;
        }
        if (masked == MotionEvent.ACTION_POINTER_DOWN) {
            removeCallbacks(idleRunnable);
            // Records the finger angle and the rotation at the start of the pinch; hasZoom is set
            // so the later lift is never a tap.
            if (event.getPointerCount() >= 2) { clipped = true; pinchRotating = false; pinchStartAngle = getRotationAngle(event); pinchStartRotation = rotation; hasZoom = true; dirty2 = false; }
            return true;
        }
        if (masked == MotionEvent.ACTION_POINTER_UP) {
            removeCallbacks(idleRunnable); clipped = false;
            // Follows the pointer that stays down: if index 0 lifts, use index 1, otherwise index
            // 0. Rebasing lastTouch stops the next pan step from jumping by the distance between
            // the two fingers.
            int remaining = (event.getActionIndex() == 0) ? 1 : 0;
            if (remaining >= 0 && remaining < event.getPointerCount()) { lastTouchX = event.getX(remaining); lastTouchY = event.getY(remaining); }
            return true;
        }
        if (masked == MotionEvent.ACTION_MOVE) {
            if (clipped && event.getPointerCount() >= 2) {
                removeCallbacks(idleRunnable); dirty2 = angleChanged = false;
                float liftedAngle = getRotationAngle(event);
                // While the magnitude of cd stays under 1.5, rotation is left alone. Past that,
                // pinchRotating latches and rotation becomes pinchStartRotation plus cd; for
                // example, a start of 350 with cd 20 gives 370 before normalizeDegrees.
                float cd = HeadingState.angleDifference(pinchStartAngle, liftedAngle);
                // Require a minimum threshold to break the dead-zone flicker
                if (!pinchRotating && Math.abs(cd) < 1.5f) return true;
                if (!pinchRotating) { pinchRotating = true; updateCenter(); needsRedraw = true; }
                rotation = HeadingState.normalizeDegrees(pinchStartRotation + cd);
                pulsing = true;
                SystemClock.elapsedRealtimeNanos();
                updateFollowFlag();
                updateMatrix(); refreshMap2(); invalidate(); return true;
            }
            if (!scaleDetector.isInProgress() && hasCenter) {
                float tx = event.getX(), ty = event.getY();
                // The lineWidth from hitTester is the move threshold, measured from the down point
                // and not from the previous move.
                float touchSlop = hitTester.lineWidth();
                boolean moved = Math.abs(tx - downX) > touchSlop || Math.abs(ty - downY) > touchSlop;
                if (hasZoom || moved) {
                    if (!hasZoom) {
                        hasZoom = true;
                        dirty2 = false;
                        removeCallbacks(idleRunnable);
                    }
                    // On a 1000 by 800 view, a drag of 250 right and 400 up gives fracH 0.25 and
                    // fracV -0.5, so rotation becomes downRotation plus 45 and tilt becomes
                    // startTilt plus 44.5 before clampAngle. Both are measured from the down
                    // point, so repeated moves do not add up.
                    if (cursorIndex == 1 && orientation == 1) {
                        // Horizontal drag rotates, vertical drag tilts
                        updateCenter();
                        float panH = Math.max(1f, getWidth()), panV = Math.max(1f, getHeight());
                        float fracH = (tx - downX) / panH, fracV = (ty - downY) / panV;
                        float slopCheck = hitTester.lineWidth();
                        if (Math.abs(tx - downX) > slopCheck || Math.abs(ty - downY) > slopCheck) hasZoom = true;
                        rotation = HeadingState.normalizeDegrees(fracH * 180f + downRotation);
                        pulsing = true;
                        SystemClock.elapsedRealtimeNanos();
                        tilt = ViewProjection.clampAngle(startTilt - fracV * 89f);
                        needsRedraw = true; updateFollowFlag(); updateMatrix(); refreshMap2(); invalidate(); return true;
                    }
                    updateCenter();
                    // The drag is unprojected through the view's inverse transform so the map follows the finger
                    float prevTX = lastTouchX, prevTY = lastTouchY;
                    float[] delta = dragDelta;
                    updateMatrix();
                    hitTester.setPointAt(prevTX, prevTY, dragPoints, 0);
                    hitTester.setPointAt(tx, ty, dragPoints, 2);
                    delta[0] = dragPoints[2] - dragPoints[0];
                    delta[1] = dragPoints[3] - dragPoints[1];
                    Viewport oldViewport = projection;
                    Viewport newViewport = projection;
                    // The difference between the two mapped points, times resolution, moves the
                    // Mercator centre: x is subtracted and y added. With resolution 2, a shift of
                    // 10 lowers mercatorX by 20.
                    double shiftX = dragDelta[0];
                    // A shift that fails Viewport.isValid leaves the Viewport unchanged for this
                    // event.
                    if (Viewport.isValid(shiftX)) {
                        double shiftY = dragDelta[1];
                        if (Viewport.isValid(shiftY)) {
                            double resolution = newViewport.resolution;
                            double mercatorX = newViewport.mercatorX - shiftX * resolution;
                            double lat = GeoUtils.mercatorYToLat(shiftY * resolution + newViewport.mercatorY);
                            // wrapX brings the new x back into range before it is converted to
                            // longitude.
                            double lng = GeoUtils.mercatorXToLng(Viewport.wrapX(mercatorX));
                            LatLng moved2 = new LatLng(lat, lng);
                            newViewport = new Viewport(moved2, newViewport.resolution,
                                    newViewport.width, newViewport.height);
                        }
                    }
                    // Remember the unit direction of the pan in Mercator space
                    if (oldViewport != null) {
                        // With px 3 and py 4, len is 5, so panFactorX is 0.6 and zoomLevel 0.8. A
                        // step of 1e-8 or less leaves both values and angleChanged as they were.
                        double px = GeoUtils.lngToMercatorX(newViewport.center.lng) - GeoUtils.lngToMercatorX(oldViewport.center.lng);
                        double py = GeoUtils.latToMercatorY(newViewport.center.lat) - GeoUtils.latToMercatorY(oldViewport.center.lat);
                        double len = Math.hypot(px, py);
                        if (!(len <= 1e-8)) {
                            panFactorX = px / len;
                            zoomLevel = py / len;
                            angleChanged = true;
                        }
                    } else {
                        angleChanged = false;
                    }
                    projection = newViewport;
                    needsRedraw = true;
                    center = projection.center;
                    // lastTouch advances on every move, so each step applies only the distance
                    // since the previous event.
                    lastTouchX = tx; lastTouchY = ty;
                    refreshMap2(); invalidate();
                }
            }
            return true;
        }
        return true;
    }

    /** Rebuilds the route path from {@code start} onward, skipping points so at most about 5000 are drawn. */
    public final void buildPath(List list, int step, int start) {
        // Clears the path for reuse. A null or empty list, or a start out of range, leaves the
        // path empty.
        routePath.rewind();
        pathOpen = false;
        if (list != null && !list.isEmpty() && start >= 0 && start < list.size()) {
            int remaining = list.size() - start;
            // With 12000 remaining points and step 1, (12000 + 4999) / 5000 gives 3, so every
            // third point from start is used; a larger step wins when it exceeds this.
            int stride = Math.max(Math.max(1, step), (remaining + 4999) / 5000);
            int last = list.size() - 1;
            boolean hasPrevious = false;
            while (true) {
                LatLng point = (LatLng) list.get(start);
                float[] current = this.projectedPoint;
                // segmentStart holds the last point that projected, so a segment is added only
                // between two consecutive samples that both project.
                if (!projectToScreen(point, current)) {
                    // An unprojectable point breaks the line
                    pathOpen = false;
                    hasPrevious = false;
                } else {
                    float[] previous = this.segmentStart;
                    if (!hasPrevious) {
                        previous[0] = current[0];
                        previous[1] = current[1];
                        hasPrevious = true;
                    } else {
                        addSegment(previous[0], previous[1], current[0], current[1]);
                        previous[0] = current[0];
                        previous[1] = current[1];
                    }
                }
                // start is clamped to last, so the final point is always visited before the
                // return, even when the stride overshoots.
                if (start == last) {
                    return;
                }
                start = Math.min(last, start + stride);
            }
        }
    }
}
