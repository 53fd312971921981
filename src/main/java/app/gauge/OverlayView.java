/*
 * Draws a field of wind arrows over a MapView from a WindGrid raster. onDraw intersects the
 * visible Mercator area with the raster bounds and picks a grid spacing. At each grid point it
 * bilinearly samples the wind and projects the point and a probe point along the wind to get an
 * on-screen direction. It then draws a haloed arrow with speed barbs and an optional moving
 * highlight. It reuses the map's Paint, Path objects and float arrays rather than its own. Nothing
 * is drawn until map and raster are set and ready is true; while animate is on, onDraw reposts
 * invalidator every 125 ms.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

import app.actions.ViewRefreshRunnable;
import app.geo.GeoUtils;
import app.weather.WindGrid;
import app.weather.WindSample;
import ru.lordevio.navigation.MainActivity;

public final class OverlayView extends View {
    /**
     * Supplies the projection, hit tester, panel bounds, paint and the scratch arrays and paths
     * that onDraw writes into; onDraw does nothing while it is null.
     */
    public MapView map;
    public WindGrid raster;
    public boolean animate = true;
    /**
     * onDraw neither draws nor schedules a redraw until this is true.
     */
    public boolean ready;
    /**
     * Set when invalidator is posted; onDraw posts only while this is false, and
     * onDetachedFromWindow clears it after removing the callback.
     */
    public boolean scheduled;
    public final ViewRefreshRunnable invalidator = new ViewRefreshRunnable(this, 2);

    /**
     * The overlay is made non-clickable, non-focusable and hidden from accessibility, so it does
     * not take touches, focus or accessibility attention from the map beneath it.
     */
    public OverlayView(MainActivity context) {
        super(context, null);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removes a pending redraw so it cannot fire on a detached view, and clears the flag so
        // that after reattaching, onDraw can post again.
        if (scheduled) {
            removeCallbacks(invalidator);

            scheduled = false;
        }

        super.onDetachedFromWindow();
    }

    // Rounds up to 1, 2, 5 or 10 times a power of ten.
    private static double niceMapLonLatGridStep(double target) {
        // Expects a positive finite target, which onDraw checks first. Example: target 3700 gives
        // magnitude 1000 and normalized 3.7, so 5 * 1000 = 5000. Target 0.012 gives magnitude 0.01
        // and normalized 1.2, so 0.02.
        double magnitude = Math.pow(10.0, Math.floor(Math.log10(target)));
        double normalized = target / magnitude;
        double nice;
        if (normalized <= 1.0) {
            nice = 1.0;
        } else if (normalized <= 2.0) {
            nice = 2.0;
        } else if (normalized <= 5.0) {
            nice = 5.0;
        } else {
            nice = 10.0;
        }
        return nice * magnitude;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        WindGrid windRaster = raster;
        MapView map = this.map;

        System.currentTimeMillis();

        // Fields are copied to locals first so that the whole pass works on one raster and one
        // map.
        if (ready && windRaster != null && map != null && windRaster.isUsable()) {
            boolean animationEnabled = animate;

            System.currentTimeMillis();

            if (canvas != null && windRaster.isUsable()) {
                // The projection is refreshed first because the visible bounds and every later
                // worldXToScreenX and mercYToScreenY call read map.projection.
                map.updateViewProjection();

                app.geo.MapView view = map.hitTester.expandBounds(map.projection);

                if (view != null) {
                    // The view centre is moved into Mercator units, and pixel size times
                    // resolution gives the half extents in the same units. Example: width 1080 and
                    // resolution 10 give halfW 5400.
                    double cx = GeoUtils.lngToMercatorX(view.center.lng);
                    double cy = GeoUtils.latToMercatorY(view.center.lat);
                    double halfW = view.width * view.resolution * 0.5;
                    double halfH = view.height * view.resolution * 0.5;
                    // Clips the visible area to the raster bounds, so grid points outside the data
                    // are never visited.
                    double minX = Math.max(cx - halfW, windRaster.bounds.minX);
                    double maxX = Math.min(cx + halfW, windRaster.bounds.maxX);
                    double minY = Math.max(cy - halfH, windRaster.bounds.minY);
                    double maxY = Math.min(cy + halfH, windRaster.bounds.maxY);

                    // An empty intersection draws nothing, but the redraw scheduling below still
                    // runs.
                    if (!(maxX <= minX) && !(maxY <= minY)) {
                        float density = map.getResources().getDisplayMetrics().density;
                        // Aims for one arrow about every max(84 px, 104 dp), converted to world
                        // units. Example: density 2 gives 208 px; at resolution 10 that is 2080,
                        // which rounds up to a step of 5000. At density 0.75, 104 dp is 78 px, so
                        // 84 px wins.
                        double targetStep = map.projection.resolution * Math.max(84f, 104f * density);
                        // A zero, negative, NaN or infinite target falls back to a step of 1.0.
                        double step = targetStep > 0.0 && !Double.isNaN(targetStep) && !Double.isInfinite(targetStep)
                                ? niceMapLonLatGridStep(targetStep)
                                : 1.0;
                        int lineCountX = MapView.computeGridLines(minX, maxX, step);
                        int lineCountY = MapView.computeGridLines(minY, maxY, step);
                        int reduceAttempt = 0;

                        // Caps the arrow count near 120 by doubling the step. After 8 doublings
                        // (256 times the start) it stops even if the product is still above 120.
                        while ((long) lineCountX * lineCountY > 120L && reduceAttempt < 8) {
                            reduceAttempt++;

                            step *= 2.0;
                            lineCountX = MapView.computeGridLines(minX, maxX, step);
                            lineCountY = MapView.computeGridLines(minY, maxY, step);
                        }

                        // Starts at the first multiple of step at or above the minimum, so grid
                        // points sit on global multiples and keep their place while panning.
                        // Example: minX 12300 with step 5000 gives 15000.
                        double firstLon = Math.ceil(minX / step) * step;
                        double firstLat = Math.ceil(minY / step) * step;
                        // A phase in [0, 1) that repeats every 1600 ms of uptime; the same value
                        // is shared by every arrow in this frame.
                        float animationPhase = SystemClock.uptimeMillis() % 1600L / 1600f;

                        // Clears the shader and transfer mode that other map drawing may have left
                        // on the shared paint.
                        map.paint.setShader(null);
                        map.paint.setXfermode(null);
                        map.paint.setStyle(Paint.Style.STROKE);
                        map.paint.setStrokeCap(Paint.Cap.ROUND);
                        map.paint.setStrokeJoin(Paint.Join.ROUND);

                        // Counts every grid point visited, not rows; it only offsets each arrow's
                        // animation phase.
                        int rowIndex = 0;

                        // The 0.001 * step slack keeps a last line that accumulated floating-point
                        // error would push just past the bound.
                        for (double y = firstLat; y <= maxY + step * 0.001; y += step) {
                            for (double x = firstLon; x <= maxX + step * 0.001; x += step, rowIndex++) {
                                float[] point = map.windOut;

                                // Samples only when the scratch array holds four values, the
                                // sample count matches columns * rows, and the point lies inside
                                // the raster.
                                if (point != null && point.length >= 4 && windRaster.samples.length == windRaster.bounds.columns * windRaster.bounds.rows
                                        && !(x < windRaster.bounds.minX)
                                        && !(x > windRaster.bounds.maxX)
                                        && !(y < windRaster.bounds.minY)
                                        && !(y > windRaster.bounds.maxY)) {
                                    // Converts the position to a fractional column and row. Rows
                                    // run from maxY down, so row 0 is the northern edge. Example:
                                    // 11 columns over 0..1000 at x = 250 gives sourceX 2.5, so
                                    // columns 2 and 3 with factorX 0.5.
                                    double sourceX = (windRaster.bounds.columns - 1.0) * ((x - windRaster.bounds.minX) / (windRaster.bounds.maxX - windRaster.bounds.minX));
                                    double sourceY = (windRaster.bounds.rows - 1.0) * ((windRaster.bounds.maxY - y) / (windRaster.bounds.maxY - windRaster.bounds.minY));
                                    int column0 = Math.max(0, Math.min(windRaster.bounds.columns - 1, (int) Math.floor(sourceX)));
                                    int row0 = Math.max(0, Math.min(windRaster.bounds.rows - 1, (int) Math.floor(sourceY)));
                                    // On the last column or row, both neighbours are the same
                                    // cell, so interpolation returns that cell's value.
                                    int column1 = Math.min(windRaster.bounds.columns - 1, column0 + 1);
                                    int row1 = Math.min(windRaster.bounds.rows - 1, row0 + 1);
                                    double factorX = Math.max(0.0, Math.min(1.0, sourceX - column0));
                                    double factorY = Math.max(0.0, Math.min(1.0, sourceY - row0));
                                    WindSample sample00 = windRaster.sampleAt(row0, column0);
                                    WindSample sample01 = windRaster.sampleAt(row0, column1);
                                    WindSample sample10 = windRaster.sampleAt(row1, column0);
                                    WindSample sample11 = windRaster.sampleAt(row1, column1);

                                    // If any of the four corners is invalid, this grid point gets
                                    // no arrow.
                                    if (sample00.isValid() && sample01.isValid() && sample10.isValid() && sample11.isValid()) {
                                        double x00 = sample00.eastward();
                                        double x01 = sample01.eastward();
                                        double x10 = sample10.eastward();
                                        double x11 = sample11.eastward();
                                        double y00 = sample00.northward();
                                        double y01 = sample01.northward();
                                        double y10 = sample10.northward();
                                        double y11 = sample11.northward();
                                        double g0 = sample00.gust;
                                        double g1 = sample01.gust;
                                        double g2 = sample10.gust;
                                        double g3 = sample11.gust;
                                        // Eastward, northward and gust are each blended along the
                                        // column axis by factorX for row0 and row1, and those two
                                        // results are then blended by factorY.
                                        double with00 = WindGrid.interpolate(x00, x01, factorX);
                                        double with11 = WindGrid.interpolate(x10, x11, factorX);
                                        double west00 = WindGrid.interpolate(y00, y01, factorX);
                                        double west11 = WindGrid.interpolate(y10, y11, factorX);
                                        double head00 = WindGrid.interpolate(g0, g1, factorX);
                                        double head11 = WindGrid.interpolate(g2, g3, factorX);
                                        double eastward = WindGrid.interpolate(with00, with11, factorY);
                                        double northward = WindGrid.interpolate(west00, west11, factorY);
                                        // Output layout is 0 eastward, 1 northward, 2 speed
                                        // (length of the blended vector) and 3 gust.
                                        point[0] = (float) eastward;
                                        point[1] = (float) northward;
                                        point[2] = (float) Math.hypot(eastward, northward);
                                        point[3] = (float) WindGrid.interpolate(head00, head11, factorY);

                                        // Rejects non-finite results and speeds below 0.15, which
                                        // get no arrow.
                                        if (WindGrid.isFinite(point[0]) && WindGrid.isFinite(point[1]) && WindGrid.isFinite(point[2]) && !(map.windOut[2] < 0.15f)) {
                                            float[] ownScreen = map.ownPoint;

                                            if (map.hitTester.projectPoint(map.projection.worldXToScreenX(x), map.projection.mercYToScreenY(y), ownScreen)) {
                                                // Probes a second world point along the wind, at
                                                // least 0.12 step or 24 screen pixels away.
                                                // Projecting both points gives the arrow's screen
                                                // direction from the projection itself rather than
                                                // from raw vector components.
                                                double worldLength = Math.max(0.12 * step, map.projection.resolution * 24.0);
                                                float speedKnots = map.windOut[2];
                                                // The vector is normalised, and the 0.001 floor
                                                // prevents division by zero.
                                                double scale = Math.max(0.001, Math.hypot(map.windOut[0], map.windOut[1]));
                                                double targetX = x + map.windOut[0] / scale * worldLength;
                                                double targetY = y + map.windOut[1] / scale * worldLength;

                                                if (map.hitTester.projectPoint(map.projection.worldXToScreenX(targetX), map.projection.mercYToScreenY(targetY), map.targetPoint)) {
                                                    float dx = map.targetPoint[0] - ownScreen[0];
                                                    float dy = map.targetPoint[1] - ownScreen[1];
                                                    float length = (float) Math.hypot(dx, dy);

                                                    // A projected offset under half a pixel is too short
                                                    // to give a direction.
                                                    if (!(length < 0.5f)) {
                                                        float centerX = ownScreen[0];
                                                        float centerY = ownScreen[1];
                                                        float margin = 28f * density;

                                                        // Centres up to 28 dp beyond the view edges are
                                                        // still drawn, so arrows crossing the edge are not
                                                        // cut off abruptly. Centres that
                                                        // MapView.containsPoint places in any of the six
                                                        // panel bounds, given 12 dp, are skipped.
                                                        if (!(centerX < -margin)
                                                                && !(centerX > (float) map.getWidth() + margin)
                                                                && !(centerY < -margin)
                                                                && !(centerY > (float) map.getHeight() + margin)
                                                                && !MapView.containsPoint(map.infoPanelBounds, centerX, centerY, 12f * density)
                                                                && !MapView.containsPoint(map.zoomButtonBounds, centerX, centerY, 12f * density)
                                                                && !MapView.containsPoint(map.scaleBarBounds, centerX, centerY, 12f * density)
                                                                && !MapView.containsPoint(map.compassBounds, centerX, centerY, 12f * density)
                                                                && !MapView.containsPoint(map.navPanelBounds, centerX, centerY, 12f * density)
                                                                && !MapView.containsPoint(map.gpsPanelBounds, centerX, centerY, 12f * density)) {
                                                            float unitX = dx / length;
                                                            float unitY = dy / length;
                                                            // Arrow length grows with speed and is capped at
                                                            // 27.5 dp. Example: speed 5 gives 16.5 + 4 = 20.5
                                                            // dp, and from 13.75 upward it stays at 27.5 dp.
                                                            float direction = (16.5f + Math.min(11f, 0.8f * speedKnots)) * density;
                                                            // The arrow is centred on the grid point, with half
                                                            // its length before and half after.
                                                            float startX = centerX - unitX * (direction * 0.5f);
                                                            float startY = centerY - unitY * (direction * 0.5f);
                                                            float endX = centerX + unitX * (direction * 0.5f);
                                                            float endY = centerY + unitY * (direction * 0.5f);
                                                            // The head sits min(38% of the length, 8.2 dp) back
                                                            // from the tip. At 20.5 dp that is about 7.8 dp.
                                                            float headBackX = endX - unitX * Math.min(direction * 0.38f, 8.2f * density);
                                                            float headBackY = endY - unitY * Math.min(direction * 0.38f, 8.2f * density);
                                                            // The normal is the unit vector rotated 90 degrees
                                                            // and is used to spread the head and the barbs
                                                            // sideways.
                                                            float normalX = -unitY;
                                                            float normalY = unitX;
                                                            float headWidth = Math.min(direction * 0.24f, 5.2f * density);
                                                            float line0X = headBackX + normalX * headWidth;
                                                            float line0Y = headBackY + normalY * headWidth;
                                                            float line1X = headBackX - normalX * headWidth;
                                                            float line1Y = headBackY - normalY * headWidth;
                                                            // The halo colour contrasts with the night or day
                                                            // map; the arrow colour steps at speedKnots 4, 8 and
                                                            // 14.
                                                            int backColor = map.nightMode ? Color.argb(205, 0, 12, 18) : Color.argb(220, 255, 255, 252);
                                                            int windColor = map.nightMode
                                                                    ? (speedKnots < 4f ? Color.rgb(79, 218, 235)
                                                                    : speedKnots < 8f ? Color.rgb(91, 231, 175)
                                                                    : speedKnots < 14f ? Color.rgb(255, 207, 84)
                                                                    : Color.rgb(255, 119, 102))
                                                                    : (speedKnots < 4f ? Color.rgb(0, 100, 145)
                                                                    : speedKnots < 8f ? Color.rgb(0, 132, 104)
                                                                    : speedKnots < 14f ? Color.rgb(188, 105, 0)
                                                                    : Color.rgb(188, 45, 38));

                                                            // The shaft and the two head strokes are separate
                                                            // open segments, each head stroke starting from the
                                                            // tip.
                                                            Path arrow = map.arrowPath;
                                                            arrow.reset();
                                                            arrow.moveTo(startX, startY);
                                                            arrow.lineTo(endX, endY);
                                                            arrow.moveTo(endX, endY);
                                                            arrow.lineTo(line0X, line0Y);
                                                            arrow.moveTo(endX, endY);
                                                            arrow.lineTo(line1X, line1Y);

                                                            Path barbs = map.windPath;
                                                            barbs.reset();

                                                            // Converted from m/s to knots and rounded to the nearest 5.
                                                            double knots = !Double.isNaN(speedKnots) && !Double.isInfinite(speedKnots) && !(speedKnots < 0.0)
                                                                    ? speedKnots / 0.5144444444444445
                                                                    : Double.NaN;
                                                            // Example: speedKnots 6 gives about 11.66 knots, so
                                                            // floor(14.16 / 5) * 5 = 10. The result is clamped
                                                            // to 0..200, so at most four pennants can be drawn.
                                                            int barbUnits = !Double.isNaN(knots) && !Double.isInfinite(knots)
                                                                    ? Math.max(0, Math.min(200, (int) (Math.floor((knots + 2.5) / 5.0) * 5.0)))
                                                                    : 0;

                                                            // Under 5 units, the arrow gets no barbs.
                                                            if (barbUnits >= 5) {
                                                                // Barbs start 1.8 dp in from the tail end; distance
                                                                // is measured from the centre along the arrow,
                                                                // negative toward the tail.
                                                                float distance = -(direction * 0.5f) + 1.8f * density;
                                                                float step2 = 2.7f * density;
                                                                float longLength = 6.2f * density;
                                                                float shortLength = longLength * 0.58f;
                                                                float side = 2.9f * density;

                                                                // Each 50 adds a closed triangle (pennant), each 10
                                                                // a full barb and a remaining 5 a short one, moving
                                                                // toward the tip. Example: 65 gives one pennant, one
                                                                // full barb and one short barb.
                                                                while (barbUnits >= 50) {
                                                                    float baseX = centerX + unitX * distance;
                                                                    float baseY = centerY + unitY * distance;
                                                                    float endDistance = distance + step2 * 1.45f;
                                                                    barbs.moveTo(baseX, baseY);
                                                                    barbs.lineTo(baseX + unitX * side + normalX * longLength, baseY + unitY * side + normalY * longLength);
                                                                    barbs.lineTo(centerX + unitX * endDistance, centerY + unitY * endDistance);
                                                                    barbs.close();
                                                                    distance += step2 * 1.8f;
                                                                    barbUnits -= 50;
                                                                }

                                                                while (barbUnits >= 10) {
                                                                    map.drawBarb(centerX, centerY, unitX, unitY, normalX, normalY, distance, side, longLength);
                                                                    distance += step2;
                                                                    barbUnits -= 10;
                                                                }

                                                                if (barbUnits >= 5) {
                                                                    map.drawBarb(centerX, centerY, unitX, unitY, normalX, normalY, distance, side * 0.58f, shortLength);
                                                                }
                                                            }

                                                            // The arrow is drawn twice, first as a wide
                                                            // backColor halo and then as a thin windColor line
                                                            // on top, so it stands out on any background.
                                                            Paint paint = map.paint;
                                                            paint.setStyle(Paint.Style.STROKE);
                                                            paint.setColor(backColor);
                                                            paint.setStrokeWidth(3.2f * density);
                                                            canvas.drawPath(arrow, paint);
                                                            paint.setColor(windColor);
                                                            paint.setStrokeWidth(1.35f * density);
                                                            canvas.drawPath(arrow, paint);

                                                            // The style is set back to STROKE afterwards because
                                                            // the highlight line below is drawn with the same
                                                            // paint.
                                                            if (!barbs.isEmpty()) {
                                                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                                                paint.setColor(backColor);
                                                                paint.setStrokeWidth(2.6f * density);
                                                                canvas.drawPath(barbs, paint);
                                                                paint.setStyle(Paint.Style.FILL);
                                                                paint.setColor(windColor);
                                                                canvas.drawPath(barbs, paint);
                                                                paint.setStyle(Paint.Style.STROKE);
                                                            }

                                                            if (animationEnabled) {
                                                                // Takes the fractional part of the shared phase plus
                                                                // a per-point offset, so that neighbouring
                                                                // highlights are out of step. Example: phase 0.9 and
                                                                // rowIndex 1 give 1.281966, so travel 0.281966.
                                                                float travel = (animationPhase + rowIndex * 0.381966f) - (float) Math.floor(animationPhase + rowIndex * 0.381966f);
                                                                // The highlight starts somewhere between the tail
                                                                // and the base of the head. Its end is start plus
                                                                // max(2.5 dp, 20% of the length), capped short of
                                                                // the head.
                                                                float animationStart = -(direction * 0.5f) + travel * Math.max(1.0f, direction - Math.min(direction * 0.38f, 8.2f * density));
                                                                float animationEnd = Math.min(direction * 0.5f - Math.min(direction * 0.38f, 8.2f * density) * 0.35f,
                                                                        animationStart + Math.max(2.5f * density, 0.2f * direction));

                                                                // Near the tip the cap can put the end at or before
                                                                // the start; in that case no highlight is drawn.
                                                                if (!(animationEnd <= animationStart)) {
                                                                    paint.setColor(map.nightMode ? Color.argb(235, 220, 255, 255) : Color.argb(230, 255, 255, 255));
                                                                    paint.setStrokeWidth(2.0f * density);
                                                                    canvas.drawLine(centerX + unitX * animationStart, centerY + unitY * animationStart, centerX + unitX * animationEnd, centerY + unitY * animationEnd, paint);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Checks the live animate field, not the snapshot, and redraws every 125 ms only while
            // the view is shown.
            if (animate && isShown() && !this.scheduled) {
                scheduled = true;

                postDelayed(invalidator, 125L);
            }
        }
    }

}
