/*
 * Draws a chart view with navigation overlays, markers and floating panels, and keeps the camera
 * state (zoom, rotation, tilt, follow and view modes) that drives that drawing.
 * updateViewProjection turns rotation, tilt and follow offset into the forward and inverse
 * matrices held in viewProjection. The drawing helpers use those matrices and the volatile
 * projection to place map positions on screen, and they all draw through the one shared paint and
 * path. A caller must rewind path and clear segmentOpen before starting a new polyline with
 * addSegment. The panel placers fit overlay rectangles into the content area around fixed obstacle
 * bounds, and the notify methods push camera and map changes out to the activity through its
 * listeners.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import app.ais.VesselSnapshot;
import app.geo.GeoUtils;
import app.geo.LatLng;
import geo.Projection;
import java.util.LinkedHashMap;
import java.util.Locale;
import model.ScaleZoom;
import nav.NavState;
import nav.OwnShip;
import render.ChartRenderer;
import render.ScaleLevel;
import render.TileSet;
import style.RenderStyle;
import ui.CameraStateListener;
import ui.MapChangeListener;
import ui.MapPanel;

import ru.lordevio.navigation.MainActivity;

/**
 * Chart view: draws the map, navigation overlays and markers.
 */
public final class MapView extends View {
    /**
     * Incremented each time updateCurrentLabel rebuilds currentLabel, so a changed text can be
     * detected by comparing version numbers instead of strings.
     */
    public int currentLabelVersion;
    /**
     * Best candidate so far while placeFloatingPanel runs. It is seeded with Float.MAX_VALUE and
     * the preferred spot, and the final position is read back from bestLabelX and bestLabelY once
     * every candidate has been tried.
     */
    public float bestLabelScore;
    public float bestLabelX;
    public float bestLabelY;
    public int statusColor;
    public float tiltDegrees;
    public float rotationDegrees;
    /**
     * Result cached by getScaleZoom and matched against the projection resolution. invalidateAll
     * clears it.
     */
    public ScaleZoom cachedScaleZoom;
    public CameraStateListener cameraStateListener;
    public MapController controller;
    public MapChangeListener mapChangeListener;
    public ChartRenderer chartRenderer;
    /**
     * When true, updateViewProjection builds an affine rotate and scale matrix instead of the
     * perspective homography.
     */
    public boolean forceFlat;
    public int overlayAlpha;
    public boolean labelsEnabled;
    public boolean nightMode;
    public int pendingRenders;
    public float pinchStartDistance;
    public int pinchStartZoom;
    public int gestureState;
    public float pinchStartRotation;
    public int panelColor;
    /**
     * Polyline state for addSegment: whether a subpath is open and where it last ended, so
     * touching segments are joined without a new moveTo.
     */
    public boolean segmentOpen;
    public float lastPathX;
    public float lastPathY;
    /**
     * One paint shared by every drawing helper. Each helper sets the style, color and width it
     * needs, so a caller cannot rely on the state a previous helper left.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF tmpRect = new RectF();
    public final RectF tmpRect2 = new RectF();
    public final float[] tmpPoint;
    public final Path path;
    public final Path haloPath;
    public final Path overlayPath;
    public final RectF legendBounds;
    public final RectF compassBounds;
    public final MapPanel panel;
    public final MapTouchHandler touchHandler;
    /**
     * Room for 8 rectangles of 4 floats each (left, top, right, bottom), filled by addObstacle.
     */
    public final float[] obstacleRects;
    public final String[] labelLines;
    public final float[] labelWidths;
    public final Paint.FontMetrics fontMetrics;
    public String scaleLabel;
    public String zoomLabel;
    public String positionLabel;
    public String courseLabel;
    public String speedLabel;
    public final RectF topBarBounds;
    public String statusLabel;
    public final Paint.FontMetrics labelFontMetrics;
    public final float[] cornerPoints;
    public final float[] quadPoints;
    public final float[] markerPoint;
    public final float[] screenPoint;
    public final float[] mapPoint;
    public final float[] lineStart;
    public final float[] lineEnd;
    public final float[] clipResult;
    public final float[] arrowPoints;
    public final float[] bearingPoint;
    public final float[] anchorPoint;
    public final Matrix segmentMatrix;
    public final float[] segmentMatrixValues;
    /**
     * Scratch buffer reused across drawSegments calls. It is only ever replaced by a larger array.
     */
    public float[] segmentBuffer;
    public SegmentBuffer lineSet;
    public long lastRenderTime;
    public final float[] hitPoint;
    public final ViewProjection viewProjection;
    /**
     * Volatile, so a reference written by one thread is seen by readers on another. Methods here
     * copy it into a local before using it several times.
     */
    public volatile Projection projection;
    public LatLng center;
    public int zoomLevel;
    public int minZoom;
    public int maxZoom;
    public int trackColor;
    public int followMode;
    public double centerX;
    public double centerY;
    public double currentDirection;
    public double currentSpeed;
    public long currentTimestamp;
    public String currentLabel;
    public String detailLabel;
    public String hintLabel;
    public OwnShip ownShip;
    public final RectF infoPanelBounds;
    public final RectF zoomButtonBounds;
    public final RectF scaleBarBounds;
    public boolean followEnabled;
    public int perspectiveMode;
    public int orientationMode;
    public int activeGestures;
    public final LinkedHashMap labelCache;
    public boolean needsFullRedraw;

    /**
     * Sets the renderer style's simplified flag from the current state. It does nothing until a
     * chart renderer is attached.
     */
    public final void updateSimplifiedRendering() {
        if (chartRenderer == null) {
            return;
        }
        // Simplified rendering in perspective mode, during gestures and animations
        boolean simplified = perspectiveMode == 1 || activeGestures != 0 || isAnimating();
        chartRenderer.style.simplified = simplified;
    }

    /**
     * Builds a one-line "SOG … COG … HDG …" summary. Course and heading are rounded to whole
     * degrees under Locale.US, so 45.6 becomes "46°", and values that isValidDegrees rejects are
     * shown as "--".
     */
    public final String formatVesselMotion(VesselSnapshot vessel) {
        String speed = GeoUtils.formatSpeed(vessel.speedOverGround, speedUnits());
        double course = vessel.courseOverGround;
        String courseText = isValidDegrees(course) ? String.format(Locale.US, "%.0f\u00b0", course) : "--";
        double heading = vessel.heading;
        String headingText = isValidDegrees(heading) ? String.format(Locale.US, "%.0f\u00b0", heading) : "--";
        return "SOG " + speed + "  COG " + courseText + "  HDG " + headingText;
    }

    /**
     * Fills a 7dp rounded rectangle, then draws a 1dp border on top whose color depends on
     * nightMode. The shared paint is left in STROKE style.
     */
    public final void drawPanelBackground(Canvas canvas, RectF bounds, int fillColor) {
        float radius = dp(7);
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawRoundRect(bounds, radius, radius, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(nightMode ? Color.argb(190, 116, 151, 161) : Color.argb(150, 80, 118, 132));
        canvas.drawRoundRect(bounds, radius, radius, p);
    }

    /**
     * Copies the camera state into the listener's activity and then calls applyViewSettings. Both
     * modes are reduced to 0 or 1 (any value other than 1 becomes 0), and tilt is clamped to [0,
     * 89], so 95 becomes 89 and -3 becomes 0. Nothing happens when no listener is set.
     */
    public final void notifyCameraState() {
        CameraStateListener listener = cameraStateListener;
        if (listener != null) {
            int perspective = perspectiveMode;
            int orientation = orientationMode;
            float tilt = tiltDegrees;
            MainActivity activity = listener.activity;
            activity.perspectiveMode = perspective == 1 ? 1 : 0;
            activity.orientationMode = orientation == 1 ? 1 : 0;
            activity.tiltDegrees = Math.max(0.0F, Math.min(89.0F, tilt));
            activity.applyViewSettings();
        }
    }

    /**
     * Returns null while the renderer or projection is missing. Otherwise it returns the cached
     * pair when its scale equals the current resolution, or computes a fresh ScaleLevel and caches
     * the result. If the renderer has no style, null is cached, so the next call tries again.
     */
    public final ScaleZoom getScaleZoom() {
        ChartRenderer renderer = chartRenderer;
        ScaleZoom result = null;
        if (renderer != null && this.projection != null) {
            ScaleZoom cached = cachedScaleZoom;
            // Reuse the cached value while the projection resolution is unchanged
            if (cached != null && Double.compare(cached.scale, this.projection.resolution) == 0) {
                return cached;
            }
            ChartRenderer current = chartRenderer;
            Projection currentProjection = this.projection;
            RenderStyle style = current.style;
            if (style != null && currentProjection != null) {
                ScaleLevel level = ScaleLevel.compute(currentProjection, current.settings(), style);
                TileSet tiles = level.tiles;
                // The tile set is prepared and committed, in that order, before the level's scale
                // and zoom are read.
                tiles.prepare();
                tiles.commit();
                double scale = level.scale;
                int zoom = level.zoom;
                result = new ScaleZoom(scale, zoom);
            }
            cachedScaleZoom = result;
        }
        return result;
    }

    /**
     * Rebuilds viewProjection's forward matrix, inverse matrix and raw values from the view size,
     * rotation, tilt and follow offset. It should run again whenever any of these change.
     */
    public final void updateViewProjection() {
        boolean follow = followEnabled;
        float fallback = 0.0F;
        OwnShip ship;
        float offsetX;
        float offsetY;
        // In follow mode 1 with a position fix, the view is shifted so the ship sits horizontally
        // centred and 70% down the content area. For content spanning y 0 to 1000 in a 1000px
        // view, offsetY = 700 - 500 = 200.
        if (follow && followMode == 1 && (ship = ownShip) != null && ship.hasFix()) {
            float left = contentLeft();
            float top = contentTop();
            float right = contentRight();
            float bottom = contentBottom();
            // Keep the own ship in the lower part of the content area
            offsetX = (left + right) * 0.5F - getWidth() * 0.5F;
            offsetY = (bottom - top) * 0.7F + top - getHeight() * 0.5F;
        } else {
            offsetX = 0.0F;
            offsetY = 0.0F;
        }
        ViewProjection vp = viewProjection;
        int perspective = perspectiveMode;
        // Before layout, getWidth and getHeight return 0, so the projection's size is used
        // instead, and the size never drops below 1px.
        float width = Math.max(1.0F, getWidth() > 0 ? getWidth() : projection.width);
        float height = Math.max(1.0F, getHeight() > 0 ? getHeight() : projection.height);
        float rotation = rotationDegrees;
        float tilt = tiltDegrees;
        boolean perspectiveEnabled = !forceFlat;
        vp.viewMode = perspective == 1 ? 1 : 0;
        vp.viewWidth = Math.max(1.0F, width);
        vp.viewHeight = Math.max(1.0F, height);
        vp.rotation = rotation;
        // Tilt applies only in view mode 1. Every other mode gets a tilt of 0, so the later cos
        // and sin give an untilted view.
        vp.tiltAngle = vp.viewMode == 1 ? ViewProjection.clampTilt(tilt) : 0.0F;
        vp.perspective = perspectiveEnabled;
        // A non-finite offset, for example from an empty content area, is replaced with 0 so it
        // cannot poison the matrix.
        vp.offsetX = !Float.isFinite(offsetX) ? 0.0F : offsetX;
        vp.offsetY = Float.isFinite(offsetY) ? offsetY : fallback;
        double rotationRadians = Math.toRadians(vp.rotation);
        double cos = Math.cos(rotationRadians);
        double sin = Math.sin(rotationRadians);
        double tiltRadians = Math.toRadians(vp.tiltAngle);
        double tiltCos = Math.cos(tiltRadians);
        double tiltSin = Math.sin(tiltRadians);
        // Field of view grows with the view height up to 45 degrees
        double fieldOfView = Math.toRadians(Math.min(1.0, vp.viewHeight / 532.0F) * 45.0);
        // The focal length is half the height divided by tan(fov/2). For a 1064px view, 532 /
        // tan(22.5°) ≈ 1284. A zero field of view gives an infinite or NaN value, and the view
        // height is used instead.
        if (Double.isNaN(vp.focalLength = vp.viewHeight * 0.5 / Math.tan(fieldOfView * 0.5)) || Double.isInfinite(vp.focalLength) || vp.focalLength <= 0.0) {
            vp.focalLength = vp.viewHeight;
        }
        double focal = vp.focalLength;
        double halfWidth = vp.viewWidth * 0.5;
        double halfHeight = vp.viewHeight * 0.5;
        boolean perspectiveOn = vp.perspective;
        Matrix inverse = vp.inverseMatrix;
        Matrix forward = vp.matrix;
        float[] values = vp.values;
        // Flat path: rotates about the view centre. In view mode 1 it also squashes y by
        // cos(tilt), but never below 0.18, so a 60° tilt scales y by 0.5. The follow offset is
        // added last.
        if (!perspectiveOn) {
            float angle = vp.rotation;
            float pivotX = (float) halfWidth;
            float pivotY = (float) halfHeight;
            forward.setRotate(angle, pivotX, pivotY);
            if (vp.viewMode == 1) {
                forward.postScale(1.0F, Math.max(0.18F, (float) tiltCos), pivotX, pivotY);
            }
            forward.postTranslate(vp.offsetX, vp.offsetY);
            forward.getValues(values);
            // If the matrix cannot be inverted, both matrices are reset to identity and marked
            // invertible, so callers always get a consistent pair.
            if (!(vp.invertible = forward.invert(inverse))) {
                forward.reset();
                inverse.reset();
                vp.invertible = true;
                return;
            }
        } else {
            // Perspective homography: rotation around the view centre followed by the tilt
            double rotatedY = -sin * halfWidth - cos * halfHeight;
            double negTiltSin = -tiltSin;
            double rowX = negTiltSin * sin;
            double rowW = focal - tiltSin * rotatedY;
            values[0] = ViewProjection.toFloat(halfWidth * rowX + focal * cos);
            double rowY = negTiltSin * cos;
            values[1] = ViewProjection.toFloat(halfWidth * rowY + -focal * sin);
            values[2] = ViewProjection.toFloat(halfWidth * rowW + (sin * halfHeight + -cos * halfWidth) * focal);
            double scaledFocal = focal * tiltCos;
            values[3] = ViewProjection.toFloat(halfHeight * rowX + scaledFocal * sin);
            values[4] = ViewProjection.toFloat(halfHeight * rowY + cos * scaledFocal);
            values[5] = ViewProjection.toFloat(halfHeight * rowW + scaledFocal * rotatedY);
            values[6] = ViewProjection.toFloat(rowX);
            values[7] = ViewProjection.toFloat(rowY);
            values[8] = ViewProjection.toFloat(rowW);
            forward.setValues(values);
            // The follow offset is applied after the homography, so it shifts the finished screen
            // image rather than the tilted plane.
            forward.postTranslate(vp.offsetX, vp.offsetY);
            forward.getValues(values);
            if (!(vp.invertible = forward.invert(inverse))) {
                forward.reset();
                inverse.reset();
                vp.invertible = true;
            }
        }
    }

    /**
     * Appends one segment to the shared path after clipping it with clipSegment. A fully invisible
     * segment closes the current run, so the next visible one starts a new subpath.
     */
    public final void addSegment(float x1, float y1, float x2, float y2) {
        if (!clipSegment(x1, y1, x2, y2, this.clipResult)) {
            this.segmentOpen = false;
            return;
        }
        float[] clipped = this.clipResult;
        float startX = clipped[0];
        float startY = clipped[1];
        float endX = clipped[2];
        float endY = clipped[3];
        boolean open = this.segmentOpen;
        Path p = path;
        // Continue the current subpath when the segment starts where the last one ended
        if (!open || Math.abs(startX - lastPathX) > 0.25F || Math.abs(startY - lastPathY) > 0.25F) {
            p.moveTo(startX, startY);
        }
        // A segment shorter than 0.01px on both axes adds no lineTo and leaves the run state and
        // last point unchanged, although a moveTo may already have been issued above.
        if (!(Math.abs(endX - startX) > 0.01F) && !(Math.abs(endY - startY) > 0.01F)) {
            return;
        }
        p.lineTo(endX, endY);
        this.segmentOpen = true;
        lastPathX = endX;
        lastPathY = endY;
    }

    /**
     * Draws the man-overboard overlay, only while the state reports it active and a position is
     * set. It draws a ring of radius 300 around the position, a line from the own ship, and a
     * marker with a label.
     */
    public final void drawManOverboard(Canvas canvas, NavState state) {
        LatLng mob = null;
        if (state != null && state.isMobActive()) {
            mob = state.mobPosition;
        }
        if (mob != null) {
            int color;
            if (nightMode) {
                color = Color.rgb(255, 86, 79);
            } else {
                color = Color.rgb(204, 32, 32);
            }
            // buildCirclePath leaves the ring in the shared path and reports whether there is
            // anything to draw. The ring is filled translucently, then stroked with a 5dp white
            // halo under a 2dp colored line.
            boolean hasCircle = buildCirclePath(mob, 300.0F);
            Path p = path;
            Paint pt = paint;
            if (hasCircle) {
                pt.setStyle(Paint.Style.FILL);
                pt.setColor(Color.argb(nightMode ? 42 : 34, Color.red(color), Color.green(color), Color.blue(color)));
                canvas.drawPath(p, pt);
                strokePath(canvas, p, Color.argb(220, 255, 255, 255), dp(5));
                strokePath(canvas, p, color, dp(2));
            }
            OwnShip ship = ownShip;
            if (ship != null && ship.hasFix() && ownShip.position != null) {
                // Line from the own ship to the MOB position
                p.rewind();
                this.segmentOpen = false;
                LatLng own = ownPosition();
                float[] start = this.lineStart;
                boolean startVisible = projectPoint(own, start);
                float[] end = this.lineEnd;
                boolean endVisible = projectPoint(mob, end);
                if (startVisible && endVisible) {
                    addSegment(start[0], start[1], end[0], end[1]);
                    strokePath(canvas, p, Color.argb(230, 255, 255, 255), dp(6));
                    strokePath(canvas, p, color, dp(3));
                }
            }
            float[] point = markerPoint;
            if (projectPoint(mob, point)) {
                float x = point[0];
                float y = point[1];
                SymbolPainter.draw(canvas, "Man Overboard", x, y, dp(34), pt, p);
                pt.setStyle(Paint.Style.STROKE);
                pt.setStrokeWidth(dp(2));
                pt.setColor(color);
                canvas.drawCircle(x, y, dp(20), pt);
                OwnShip currentShip = ownShip;
                LatLng shipPosition;
                String label;
                // The label includes the distance from the own ship when there is a fix with a
                // position. Otherwise it is just "MOB".
                if (currentShip != null && currentShip.hasFix() && (shipPosition = ownShip.position) != null) {
                    label = "MOB ".concat(GeoUtils.formatDistance(LatLng.distance(shipPosition, mob), distanceUnits()));
                } else {
                    label = "MOB";
                }
                drawMarkerLabel(canvas, mob, label, color);
                return;
            }
        }
    }

    /**
     * Forwards a map change to the activity when a listener is set.
     */
    public final void notifyMapChanged() {
        MapChangeListener listener = mapChangeListener;
        if (listener != null) {
            listener.activity.onMapChanged();
        }
    }

    /**
     * Places a panel of the given size in a top corner of the content area, just below the top
     * bar, then moves it off whichever known rectangle it overlaps. The result is empty when
     * either content side is 1px or less.
     */
    public final void placeCornerPanel(RectF out, float width, float height, boolean alignLeft, RectF extraObstacle) {
        float left = contentLeft();
        float top = contentTop();
        float right = contentRight();
        float bottom = contentBottom();
        float availableWidth = right - left;
        float availableHeight = bottom - top;
        if (!(availableWidth <= 1.0F) && !(availableHeight <= 1.0F)) {
            // The margin is 6dp but no more than half of (smaller side - 1), so on a 9px-high area
            // it shrinks to 4px and the panel still fits.
            float margin = Math.min(dp(6), Math.max(0.0F, (Math.min(availableWidth, availableHeight) - 1.0F) * 0.5F));
            float minX = left + margin;
            float minY = top + margin;
            float maxX = right - margin;
            float maxY = bottom - margin;
            float panelWidth = Math.min(Math.max(1.0F, width), maxX - minX);
            float panelHeight = Math.min(Math.max(1.0F, height), maxY - minY);
            float preferredTop = Math.max(minY, topBarBounds.bottom + margin);
            float x;
            if (alignLeft) {
                x = minX;
            } else {
                x = maxX - panelWidth;
            }
            float lowestTop = maxY - panelHeight;
            float initialTop = Math.min(preferredTop, lowestTop);
            out.set(x, initialTop, x + panelWidth, initialTop + panelHeight);
            // Move the panel away from overlapping obstacles, a few passes at most
            for (int pass = 0; pass < 4; pass++) {
                RectF obstacle;
                if (extraObstacle != null && overlapsWithMargin(out.left, out.top, out.right, out.bottom, margin, extraObstacle)) {
                    obstacle = extraObstacle;
                } else {
                    obstacle = infoPanelBounds;
                    if (!overlapsWithMargin(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                        obstacle = zoomButtonBounds;
                        if (!overlapsWithMargin(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                            obstacle = scaleBarBounds;
                            if (!overlapsWithMargin(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                                obstacle = compassBounds;
                                if (!overlapsWithMargin(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                                    obstacle = null;
                                }
                            }
                        }
                    }
                }
                if (obstacle == null) {
                    break;
                }
                float y = obstacle.bottom + margin;
                // If dropping below the obstacle would pass maxY (for example obstacle bottom 700,
                // margin 12, panel 150, maxY 800 gives 862), the panel moves beside the obstacle
                // on its own side. If there is no room there either, it is pinned to the lowest
                // top that fits. A sideways move keeps x for later passes.
                if (!(y + panelHeight <= maxY)) {
                    // No room below the obstacle: try beside it
                    float sideX;
                    if (alignLeft) {
                        sideX = obstacle.right + margin;
                    } else {
                        sideX = obstacle.left - margin - panelWidth;
                    }
                    if (sideX >= minX && sideX + panelWidth <= maxX) {
                        y = Math.min(preferredTop, lowestTop);
                        x = sideX;
                    } else {
                        y = Math.max(minY, lowestTop);
                    }
                }
                out.set(x, y, x + panelWidth, y + panelHeight);
            }
            return;
        }
        out.setEmpty();
    }

    /**
     * Rebuilds currentLabel from the current direction and speed and bumps currentLabelVersion.
     */
    public final void updateCurrentLabel() {
        String direction;
        // The direction is shown only when both values are finite and the speed is at least 0.01.
        // It is written as zero-padded whole degrees true, so 7.4 becomes "007°T". Otherwise a
        // fixed word is used.
        if (Double.isFinite(this.currentDirection) && Double.isFinite(currentSpeed) && currentSpeed >= 0.01) {
            Object[] args = new Object[1];
            double value = this.currentDirection;
            Locale locale = Locale.US;
            args[0] = value;
            direction = String.format(locale, "%03.0f\u00b0", args).concat("T");
        } else {
            direction = "\u0448\u0442\u0438\u043b\u044c";
        }
        currentLabel = "\u0422\u0435\u0447\u0435\u043d\u0438\u0435 " + direction + " \u00b7 " + GeoUtils.formatDriftSpeed(currentSpeed, speedUnits());
        currentLabelVersion++;
    }

    /**
     * Draws text 8dp right of and 9dp above the projected position, and skips it when the position
     * does not project.
     */
    public final void drawMarkerLabel(Canvas canvas, LatLng position, String text, int color) {
        float[] point = markerPoint;
        if (!projectPoint(position, point)) {
            return;
        }
        drawLabel(canvas, text, point[0] + dp(8), point[1] - dp(9), color);
    }

    /**
     * Drops every cached, projection-dependent result, rebuilds the derived overlay paths and
     * layout, then asks for both a chart render and a view redraw.
     */
    public final void invalidateAll() {
        cachedScaleZoom = null;
        needsFullRedraw = true;
        clearProjectionCache();
        rebuildTrackPath();
        rebuildRoutePath();
        rebuildWaypointPath();
        rebuildLabelLayout();
        rebuildOverlayPaths();
        requestChartRender();
        invalidate();
    }

    /**
     * Places a panel near an anchor given as fractions of the content area, choosing the
     * lowest-scored of several candidate spots. The result is empty when either content side is
     * 1px or less.
     */
    public final void placeFloatingPanel(RectF out, float width, float height, float anchorX, float anchorY, RectF extraObstacle, RectF secondObstacle) {
        float left = contentLeft();
        float top = contentTop();
        float right = contentRight();
        float bottom = contentBottom();
        float availableWidth = right - left;
        float availableHeight = bottom - top;
        if (!(availableWidth <= 1.0F) && !(availableHeight <= 1.0F)) {
            // Margins are up to 10dp per axis but at most half of (side - 1). The panel is shrunk
            // to fit inside them.
            float marginX = Math.min(dp(10), Math.max(0.0F, (availableWidth - 1.0F) * 0.5F));
            float marginY = Math.min(dp(10), Math.max(0.0F, (availableHeight - 1.0F) * 0.5F));
            float margin = Math.min(marginX, marginY);
            float panelWidth = Math.min(Math.max(1.0F, width), Math.max(1.0F, availableWidth - marginX * 2.0F));
            float panelHeight = Math.min(Math.max(1.0F, height), Math.max(1.0F, availableHeight - 2.0F * marginY));
            float minX = left + marginX;
            float maxX = Math.max(minX, right - marginX - panelWidth);
            float minY = top + marginY;
            float maxY = Math.max(minY, bottom - marginY - panelHeight);
            // Anchors are clamped to 0..1 and centred on the panel. With content 0 to 1000, width
            // 200 and anchorX 0.5, preferredX = 500 - 100 = 400, then it is clamped to [minX,
            // maxX].
            float preferredX = clamp(clamp01(anchorX) * availableWidth + left - panelWidth * 0.5F, minX, maxX);
            float preferredY = clamp(clamp01(anchorY) * availableHeight + top - panelHeight * 0.5F, minY, maxY);
            bestLabelScore = Float.MAX_VALUE;
            bestLabelX = preferredX;
            bestLabelY = preferredY;
            // Candidates: the preferred spot, the four corners and the sides of known obstacles
            tryLabelPosition(preferredX, preferredY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelPosition(minX, minY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelPosition(maxX, minY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelPosition(minX, maxY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelPosition(maxX, maxY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelAround(infoPanelBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelAround(zoomButtonBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelAround(scaleBarBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            tryLabelAround(compassBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            // The caller's obstacles are searched around only when given, though they are always
            // passed on for scoring.
            if (extraObstacle != null) {
                tryLabelAround(extraObstacle, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            }
            if (secondObstacle != null) {
                tryLabelAround(secondObstacle, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            }
            float x = bestLabelX;
            float y = bestLabelY;
            out.set(x, y, x + panelWidth, y + panelHeight);
            return;
        }
        out.setEmpty();
    }

    /**
     * Writes a rectangle into slot count and returns the new count. For count 2 it fills indices 8
     * to 11 and returns 3. A null or empty rectangle, or a count outside 0..7, returns count
     * unchanged.
     */
    public final int addObstacle(int count, RectF rect) {
        // Up to 8 rectangles, stored as left, top, right, bottom
        if (rect != null && !rect.isEmpty() && count >= 0 && count < 8) {
            int offset = count * 4;
            float left = rect.left;
            float[] rects = obstacleRects;
            rects[offset] = left;
            rects[offset + 1] = rect.top;
            rects[offset + 2] = rect.right;
            rects[offset + 3] = rect.bottom;
            count++;
        }
        return count;
    }

    /**
     * Draws line segments stored relative to an origin in map units: it transforms them to the
     * screen, culls those far off-screen, then strokes a 5dp halo under a 2dp line.
     */
    public final void drawSegments(Canvas canvas, SegmentBuffer segments, int haloColor, int lineColor) {
        int visibleCount;
        if (segments != null) {
            int segmentCount = segments.segmentCount;
            if (segmentCount > 0) {
                int length = segments.coords.length;
                int needed = segmentCount * 4;
                // Nothing is drawn when the coordinate array holds fewer than 4 floats per
                // segment.
                if (length >= needed) {
                    float[] buffer = this.segmentBuffer;
                    if (buffer.length < needed) {
                        // The buffer grows to at least the need, 1024 floats, or double its size,
                        // whichever is largest, so growth is rare.
                        this.segmentBuffer = new float[Math.max(needed, Math.max(1024, buffer.length * 2))];
                    }
                    System.arraycopy(segments.coords, 0, this.segmentBuffer, 0, needed);
                    // Coordinates are relative to the buffer origin in map units
                    float scale = (float) (1.0 / projection.resolution);
                    float originX = projection.toScreenX(segments.originX);
                    float originY = projection.toScreenY(segments.originY);
                    float[] values = this.segmentMatrixValues;
                    values[0] = scale;
                    values[1] = 0.0F;
                    values[2] = originX;
                    values[3] = 0.0F;
                    values[4] = -scale;
                    values[5] = originY;
                    values[6] = 0.0F;
                    values[7] = 0.0F;
                    values[8] = 1.0F;
                    this.segmentMatrix.setValues(values);
                    Matrix matrix = this.segmentMatrix;
                    float[] points = this.segmentBuffer;
                    matrix.mapPoints(points, 0, points, 0, segments.segmentCount * 2);
                    // projectSegments returns how many segments remain in the buffer, and only
                    // that many are mapped and culled.
                    int projected = viewProjection.projectSegments(this.segmentBuffer, segments.segmentCount);
                    if (projected <= 0) {
                        visibleCount = 0;
                    } else {
                        viewProjection.mapPoints(this.segmentBuffer, projected * 2);
                        float[] lines = this.segmentBuffer;
                        if (lines != null && projected > 0) {
                            // The cull box extends the view by the larger of 96dp and 8% of its
                            // longer side. On a 1080×1920 view that is 153.6px when 96dp is
                            // smaller.
                            float margin = Math.max(dp(96), Math.max(getWidth(), getHeight()) * 0.08F);
                            float minEdge = -margin;
                            float maxX = getWidth() + margin;
                            float maxY = getHeight() + margin;
                            visibleCount = 0;
                            for (int i = 0; i < projected; i++) {
                                int offset = i * 4;
                                float x1 = lines[offset];
                                float y1 = lines[offset + 1];
                                float x2 = lines[offset + 2];
                                float y2 = lines[offset + 3];
                                if (Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2)) {
                                    double low = minEdge;
                                    double highX = maxX;
                                    double highY = maxY;
                                    // Drop segments lying entirely beyond one side of the extended view
                                    if ((outCode(x1, y1, low, low, highX, highY) & outCode(x2, y2, low, low, highX, highY)) == 0) {
                                        int target = visibleCount * 4;
                                        lines[target] = x1;
                                        lines[target + 1] = y1;
                                        lines[target + 2] = x2;
                                        lines[target + 3] = y2;
                                        visibleCount++;
                                    }
                                }
                            }
                        } else {
                            visibleCount = 0;
                        }
                    }
                } else {
                    visibleCount = 0;
                }
            } else {
                visibleCount = 0;
            }
        } else {
            visibleCount = 0;
        }
        if (visibleCount <= 0) {
            return;
        }
        // Xfermode and shader are cleared because the shared paint may still carry them from
        // earlier drawing. Round joins and caps keep adjoining segments looking continuous.
        paint.setXfermode(null);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(5));
        paint.setColor(haloColor);
        float[] lines = this.segmentBuffer;
        int floatCount = visibleCount * 4;
        canvas.drawLines(lines, 0, floatCount, paint);
        paint.setStrokeWidth(dp(2));
        paint.setColor(lineColor);
        canvas.drawLines(this.segmentBuffer, 0, floatCount, paint);
    }
}
