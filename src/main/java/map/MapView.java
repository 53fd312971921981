/*
 * Draws vessels, waypoint guidance and map markers on an Android view, and tracks the byte totals
 * of two generations of tile and bitmap caches. The drawing methods share the volatile projection,
 * the screen-space ViewProjection hitTester and one Paint, and they reuse preallocated Path, RectF
 * and float buffers instead of allocating during a frame. drawMarkers draws bitmap tiles, then
 * area sprites, then hazard diamonds, and uses drawnKeys so each packed grid key is drawn only
 * once per pass. A pending session (altKey, altCache, altTexts, emptySet) is filled separately and
 * then promoted by switchSession, which swaps it with the active maps and their byte totals.
 * pendingCells and activeSet2 are written under lock.
 */
package map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.ScaleGestureDetector;
import android.view.View;
import app.geo.GeoUtils;
import app.geo.LatLng;
import geo.MapProjection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.track.Decryptor;
import app.track.NavigationJournal;
import nav.RouteInfo;
import app.track.SpeedState;
import app.chart.FrameRequest;
import app.chart.PcPointIcon;
import app.chart.RenderOptions;
import app.actions.SettingsItemHandler;
import app.actions.TransformState;
import app.route.Hazard;
import app.route.TextUtils2;
import app.ais.VesselRegistry;
import app.ais.VesselSnapshot;

public final class MapView extends View {
    public boolean zooming;
    public LatLng centerPoint;
    /**
     * Byte total of the distinct loaded tiles in lastSurfaceMap; set by updateRouteBytes and
     * replaced by cacheBytesAlt when switchSession promotes the pending session.
     */
    public long cacheBytesMain;
    public long lastTouchTime;
    /**
     * Byte total of the distinct loaded tiles in altCache, the pending session's tile map.
     */
    public long cacheBytesAlt;
    public int pointerCount;
    /**
     * Byte total of the distinct live bitmaps in lastBillboardMap, set by updateBitmapBytes.
     */
    public long bitmapBytesA;
    /**
     * Holds the byte total for altTexts, written by updateBitmapBytes and moved into bitmapBytesA
     * on a session switch.
     */
    public long billboardCount;
    public TileEntry currentFrame;
    /**
     * Host whose activity receives onMapRefresh from refreshMap; may be null.
     */
    public SettingsItemHandler labelStrokePaint;
    public VesselRegistry alarmLayer;
    /**
     * Compared with each vessel's mmsi to pick the selected vessel; a nonzero value that matches
     * no drawn vessel makes drawVehicles call resetState.
     */
    public int itemLimit;
    public boolean panning;
    public boolean layoutReady;
    public boolean nightMode;
    public int gestureMode;
    public float lastTouchX;
    public int activePointerId;
    public int frameCount;
    public boolean drawnFlag;
    /**
     * With handleAY, the default handle's position as fractions of the content area, written by
     * moveHandle.
     */
    public float cursorSize;
    public float handleAY;
    public boolean offsetCenter;
    /**
     * Receives the vertical fraction of handle 2 from moveHandle.
     */
    public float rotationDeg;
    public RouteInfo routeInfo;
    public boolean followMode;
    /**
     * Together with dragOffsetY, subtracted from the pointer position in moveHandle before
     * clamping.
     */
    public float dragOffsetX;
    public float lastTouchY;
    public float dragOffsetY;
    /**
     * One Paint shared by every drawing method; drawMarkers saves and restores most of what it
     * changes, while drawVehicles leaves its last style and color in place.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its enabled flags and paints decide which guidance overlays drawSelection draws.
     */
    public final GeoArcOverlay crossTrack = new GeoArcOverlay();
    public final Rect srcRect = new Rect();
    public final RectF bounds = new RectF();

    // Drawing buffers
    public final Path routePath;
    /**
     * Rebuilt for every vessel arrow, so no arrow keeps points from the previous vessel.
     */
    public final Path arrowPath;
    public final Path trackPath;
    public final Path outlinePath;

    public final RectF vesselBounds;
    public final RectF alarmBounds;
    public final RectF boundsEnd;
    public final RectF boundsTmp2;
    public final RectF arrowRect;
    public final LayerRenderer layerRenderer;
    public final TransformState axisRenderer;
    public final Paint.FontMetrics labelFontMetrics;
    public int statusColor;
    public String statusText;
    public String distanceLabel;
    public final Paint.FontMetrics fontMetrics;
    public final RectF plotBoundsRect;
    public final float[] pointBuf;
    public final float[] tileBuffer;
    public final float[] screenPoint;
    public final float[] anchorBuffer;
    public final float[] lineBuffer;
    public final float[] boundsBuffer;
    public float[] cachedPoints;
    public final float[] anchorBuffer2;
    /**
     * Output of hitTester.projectPoint; drawMarkers reads its first two entries as the projected
     * screen position.
     */
    public final float[] edgeBuffer;
    public final float[] cornerBuffer;
    public final float[] dragDelta;
    public final float[] labelBuffer;
    public final float[] handleBuffer;
    public final float[] arcBuffer;
    public final ViewProjection hitTester;
    public RenderOptions renderOptions;
    public volatile MapProjection projection;
    public LatLng center;
    public int lastWidth;
    public int lastHeight;
    public int cachedColumns;
    public int columnCount;
    public double spanX;
    public double spanY;
    public double focusX;
    public double focusY;
    public double centerLat;
    public double centerLng;
    public long fixTime;
    public String infoText;
    public String mapInfoText;
    public String pendingAltKey;
    public SpeedState settings;
    public List circles;
    /**
     * Packed keys (from packScaleKey) of the tiles and sprites drawMarkers may draw; if empty,
     * drawMarkers draws nothing.
     */
    public final HashSet dirtyItems;
    /**
     * Keys drawn in the current drawMarkers pass, so a sprite or hazard at an already-drawn key is
     * skipped.
     */
    public final HashSet drawnKeys;
    /**
     * drawVehicles draws nothing while this is false.
     */
    public boolean dirty;
    public Set alertIds;
    public float anchorX2;
    public float anchorX3;
    public float anchorY2;
    public int cursorIndex;
    /**
     * Tile cache; its entries are not touched by the methods here.
     */
    public final LinkedHashMap tileCache;
    public HashMap lastSurfaceMap;
    public HashMap altCache;
    public HashMap lastBillboardMap;
    public HashMap altTexts;
    /**
     * Cells still waiting for a TileBatch; releaseBatch removes them under lock.
     */
    public final HashSet pendingCells;
    public HashSet currentKeys;
    public HashSet emptySet;
    public HashSet activeSet2;
    /**
     * Guards pendingCells and the publication of activeSet2.
     */
    public final Object lock;

    // Active-session payload
    public String activePayloadKey;

    // Session key waiting to become active
    public String altKey;

    public final ScaleGestureDetector scaleDetector;


    /** Draws vessel arrows along their heading, with a course line and a ring for selected or alerted vessels. */
    public final void drawVehicles(Canvas canvas) {
        // Both bounds are cleared before the early return, so they are empty even when no vessel
        // is drawn.
        vesselBounds.setEmpty();
        alarmBounds.setEmpty();
        VesselRegistry layer = alarmLayer;
        if (!dirty || layer == null) return;
        final long now = System.currentTimeMillis();
        // Off-screen margin of 40 dp, so an arrow whose centre is just outside the edge still
        // shows its visible part.
        final int visibleMarginPx = dpToPx(40);
        VesselSnapshot selectedVessel = null;
        for (VesselSnapshot vessel : (List<VesselSnapshot>) layer.vessels) {
            // Skips null and classB vessels, and any for which isRecent(now, 900000L) is false.
            if (vessel == null || vessel.classB || !vessel.isRecent(now, 900000L)) continue;
            final float sx = projection.latLngToScreenX(vessel.position);
            final float sy = projection.latLngToScreenY(vessel.position);
            // Unless the view is rotated, skip vessels outside the view plus a marker-sized margin.
            if (!isRotated() && (sx < -visibleMarginPx || sx > getWidth() + visibleMarginPx
                    || sy < -visibleMarginPx || sy > getHeight() + visibleMarginPx)) continue;

            // Selection is by mmsi, so at most one mmsi value is highlighted per frame.
            final boolean selected = vessel.mmsi == itemLimit;
            // Muted opacity for positions older than three minutes.
            final boolean stale = now - vessel.timestamp > 180000L;
            final int alpha = stale ? 135 : 235;
            final float size = dpToPx(11);
            final double rawHeading = vessel.heading;
            // Falls back from heading to course over ground and then to 0, so a vessel with
            // neither valid heading nor course points north.
            final double heading = VesselSnapshot.isValidDegrees(rawHeading)
                    ? rawHeading
                    : (VesselSnapshot.isValidDegrees(vessel.courseOverGround) ? vessel.courseOverGround : 0.0);
            // For example, a heading of 90 gives rad 0, cos 1 and sin 0, so the arrow's nose
            // points to the right of the screen.
            final double rad = Math.toRadians(heading - 90.0); // 0° north -> up
            // Priority is selected, then alerted, then the night or day default colour.
            final int rgb = selected ? Color.rgb(245, 164, 36)
                    : alertIds.contains(vessel.mmsi) ? Color.rgb(220, 52, 47)
                    : nightMode ? Color.rgb(77, 225, 158)
                    : Color.rgb(0, 153, 91);

            // The course line is drawn only when course is valid and speed is at least 0.5; its
            // length is 22 dp plus speed times 1 dp, capped at 46 dp extra, so speed 10 gives 32
            // dp and speed 80 gives 68 dp.
            if (isValidDegrees(vessel.courseOverGround) && !Double.isNaN(vessel.speedOverGround)
                    && vessel.speedOverGround >= 0.5) {
                final double cogRad = Math.toRadians(vessel.courseOverGround - 90.0);
                final float lineStart = dpToPx(22);
                final float lineLen = lineStart + Math.min(dpToPx(46), (float) vessel.speedOverGround * dpToPx(1));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
                canvas.drawLine(sx, sy,
                        sx + (float) Math.cos(cogRad) * lineLen,
                        sy + (float) Math.sin(cogRad) * lineLen, paint);
            }

            // Tip sits 1.35 × size ahead along the heading, and the two rear corners sit at size,
            // turned 2.45 rad either way from the heading.
            final float nx = (float) Math.cos(rad) * size * 1.35f + sx;
            final float ny = (float) Math.sin(rad) * size * 1.35f + sy;
            final float lx = (float) Math.cos(rad + 2.45) * size + sx;
            final float ly = (float) Math.sin(rad + 2.45) * size + sy;
            final float rx = (float) Math.cos(rad - 2.45) * size + sx;
            final float ry = (float) Math.sin(rad - 2.45) * size + sy;

            TextUtils2.setLine(arrowPath, nx, ny, lx, ly);
            arrowPath.lineTo(rx, ry);
            arrowPath.close();

            // Filled in the vessel colour, then outlined in a dark stroke that is 2 dp for the
            // selected vessel and 1 dp otherwise.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
            canvas.drawPath(arrowPath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(selected ? dpToPx(2) : dpToPx(1));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(nightMode ? Color.argb(235, 8, 21, 25) : Color.argb(230, 8, 31, 25));
            canvas.drawPath(arrowPath, paint);

            final int mmsi = vessel.mmsi;
            // A 17 dp ring marks selected or alerted vessels; when a vessel is both, the alert
            // colour wins.
            if (selected || alertIds.contains(mmsi)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(2));
                paint.setColor(alertIds.contains(mmsi) ? Color.argb(235, 239, 74, 68) : Color.argb(225, 245, 164, 36));
                canvas.drawCircle(sx, sy, dpToPx(17), paint);
            }
            if (selected) selectedVessel = vessel;
        }

        // If the selected vessel was filtered out or is missing, resetState runs; the early return
        // above skips this check.
        if (selectedVessel == null && itemLimit != 0) resetState();
    }

    public final void refreshMap() {
        SettingsItemHandler host = labelStrokePaint;
        if (host != null) {
            host.activity.onMapRefresh();
        }
    }

    public final int getStatusColor() {
        RenderOptions options = renderOptions;
        // A null renderOptions is passed as labelMode 0.
        return GeoUtils.validSpeedUnit(options == null ? 0 : options.labelMode);
    }

    /**
     * Draws up to three guidance overlays toward the waypoint being approached, each behind its
     * own crossTrack flag and clipped to the content area.
     */
    public final void drawSelection(Canvas canvas, NavigationJournal metrics) {
        if (metrics == null || settings == null) return;
        final GeoArcOverlay icon = this.crossTrack;
        if (!icon.fillEnabled && !icon.outlineEnabled && !icon.labelEnabled) return;
        final ViewProjection projector = hitTester;
        final MapProjection navProjection = projection;
        // The snapped position is used only while navigating; otherwise the arc and triangle are
        // skipped.
        final LatLng snapped = metrics != null && metrics.isNavigating() ? metrics.lastSnapped : null;
        // The route waypoint currently being approached.
        final LatLng target = metrics != null && metrics.isNavigating()
                && metrics.currentIndex >= 0 && metrics.currentIndex < metrics.routePoints.size()
                ? (LatLng) metrics.routePoints.get(metrics.currentIndex)
                : null;
        final LatLng sensor = settings.sensor;
        final Decryptor nav = metrics == null ? null : metrics.getTurn();
        final float trueSpeed = settings.smoothedSpeed;
        // Decides whether the triangle ring may be drawn this frame, using the elapsed-realtime
        // clock.
        final boolean movingFixActive = shouldAnimate(SystemClock.elapsedRealtimeNanos());
        final boolean night = nightMode;
        final int zoom = cursorIndex;
        final float density = getResources().getDisplayMetrics().density;

        // The clip rectangle comes from the content-area helpers also used by moveHandle.
        final float clipLeft = clampedX();
        final float clipTop = getClampedHeight();
        final float clipRight = getContentWidth();
        final float clipBottom = clampedTop();
        if (!icon.fillEnabled && !icon.outlineEnabled && !icon.labelEnabled) return;
        // Needs both projections, an active turn, a valid target and a non-empty clip; any missing
        // piece skips all drawing.
        if (projector == null || navProjection == null || nav == null || !nav.active
                || !GeoArcOverlay.isValidPoint(target)
                || clipRight <= clipLeft || clipBottom <= clipTop) return;

        // NaN or infinite density becomes 1, and values below 1 are raised to 1; density 2 then
        // gives a 2.5 px line and 3 px handles.
        final float safeDensity = Float.isFinite(density) ? Math.max(1f, density) : 1f;
        final Paint linePaint = icon.lineStrokePaint;
        final Paint handlePaint = icon.pointPaint;
        linePaint.setColor(night ? 0xB06ACBE7 : 0x9A287E99);
        linePaint.setStrokeWidth(Math.max(1f, 1.25f * safeDensity));
        handlePaint.setColor(night ? 0xDC79DDF0 : 0xC126829F);
        handlePaint.setStrokeWidth(Math.max(1f, 1.5f * safeDensity));

        // restoreToCount in finally removes the clip even if an overlay throws, so later drawing
        // is not clipped.
        int save = canvas.save();
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
        try {
            if (icon.labelEnabled) {
                // Circle around the target, sized from the smoothed speed and cursorIndex as zoom.
                icon.drawCircleAt(canvas, projector, navProjection, target, trueSpeed, zoom,
                        clipLeft, clipTop, clipRight, clipBottom);
            }
            if (icon.outlineEnabled) {
                if (GeoArcOverlay.isValidPoint(snapped)) {
                    // Arc from the snapped position to the target, drawn only when the snapped
                    // point is valid.
                    icon.drawGreatCircleArc(canvas, projector, navProjection, snapped, target,
                            clipLeft, clipTop, clipRight, clipBottom);
                }
            }
            if (icon.fillEnabled && movingFixActive && GeoArcOverlay.isValidPoint(snapped)
                    && GeoArcOverlay.isValidPoint(sensor)) {
                // Needs a moving fix and valid snapped and sensor points; nav.limit is passed
                // through to the ring.
                icon.drawTriangleRing(canvas, projector, navProjection, snapped, target, sensor,
                        nav.limit, night, safeDensity, clipLeft, clipTop, clipRight, clipBottom);
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    public final void drawMarkers(Canvas canvas, FrameRequest layerFrame, NavigationJournal metrics) {
        // Nothing is drawn unless navigating and at least one key is dirty.
        if (metrics == null || !metrics.isNavigating() || dirtyItems.isEmpty()) return;

        // Bitmap tiles first.
        drawnKeys.clear();
        if (drawnFlag && currentFrame != null && !currentFrame.styles.isEmpty()) {
            // Filter, antialias and alpha are saved here and restored after the loop; the Xfermode
            // and shader are only cleared.
            final boolean filtered = paint.isFilterBitmap();
            final boolean antialiased = paint.isAntiAlias();
            final int baseAlpha = paint.getAlpha();
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setAntiAlias(false);
            paint.setFilterBitmap(true);
            for (GeoPoint photo : (List<GeoPoint>) currentFrame.styles) {
                if (photo == null) continue;
                // Only tiles whose packed world position is in dirtyItems are drawn.
                final long pointKey = packScaleKey(photo.worldX, photo.worldY);
                if (!dirtyItems.contains(pointKey)) continue;
                BitmapHolder holder = photo.holder;
                if (holder == null) continue;
                Bitmap bitmap = holder.bitmap;
                // Recycled bitmaps and zero-sized source or destination rectangles are skipped,
                // since drawBitmap cannot use them.
                if (bitmap == null || bitmap.isRecycled()
                        || photo.srcWidth <= 0 || photo.srcHeight <= 0
                        || photo.drawWidth <= 0 || photo.drawHeight <= 0) continue;

                final float sx = projection.worldXToScreenX(photo.worldX);
                final float sy = projection.mercYToScreenY(photo.worldY);
                // A point that projectPoint rejects is skipped; otherwise edgeBuffer holds its
                // screen position.
                if (!hitTester.projectPoint(sx, sy, edgeBuffer)) continue;

                // The offset moves the image from its anchor; a point at (100, 50) with offset
                // (−16, −32) and size 32×32 gives bounds (84, 18, 116, 50).
                final float baseLeft = edgeBuffer[0] + photo.offsetX;
                final float baseTop = edgeBuffer[1] + photo.offsetY;
                final float baseRight = baseLeft + photo.drawWidth;
                final float baseBottom = baseTop + photo.drawHeight;
                // Source rectangle selects the photo's region of the bitmap.
                srcRect.set(photo.srcLeft, photo.srcTop, photo.srcLeft + photo.srcWidth, photo.srcTop + photo.srcHeight);
                bounds.set(baseLeft, baseTop, baseRight, baseBottom);
                canvas.drawBitmap(photo.holder.bitmap, srcRect, bounds, paint);
                drawnKeys.add(packScaleKey(photo.worldX, photo.worldY));
            }
            paint.setFilterBitmap(filtered);
            paint.setAntiAlias(antialiased);
            paint.setAlpha(baseAlpha);
        }

        // Area sprites follow immediately above the bitmaps.
        if (layerFrame != null && layerFrame.sprites != null && isIdleState()
                && !layerFrame.sprites.items.isEmpty()) {
            final boolean filtered = paint.isFilterBitmap();
            final int baseAlpha = paint.getAlpha();
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setFilterBitmap(true);
            for (PcPointIcon sprite : (List<PcPointIcon>) layerFrame.sprites.items) {
                if (sprite == null || sprite.width <= 0 || sprite.height <= 0
                        || !isAreaType(sprite.mode)) continue;
                final long spriteKey = packScaleKey(sprite.mercatorX, sprite.mercatorY);
                // Skips sprites that are not dirty or whose key a bitmap tile already covered.
                if (!dirtyItems.contains(spriteKey) || drawnKeys.contains(spriteKey)) continue;
                mapPoint(
                        projection.worldXToScreenX(sprite.mercatorX),
                        projection.mercYToScreenY(sprite.mercatorY),
                        screenPoint);
                drawSprite(canvas, sprite, screenPoint[0], screenPoint[1]);
                drawnKeys.add(spriteKey);
            }
            paint.setFilterBitmap(filtered);
            paint.setAlpha(baseAlpha);
        }

        // Hazard markers last, as red-outlined white diamonds where nothing else was drawn.
        final Paint.Style previousStyle = paint.getStyle();
        final int previousColor = paint.getColor();
        final int previousAlpha = paint.getAlpha();
        final float previousStroke = paint.getStrokeWidth();
        paint.setShader(null);
        paint.setXfermode(null);
        paint.setAntiAlias(true);
        final float half = dpToPx(6);
        for (Hazard warning : (List<Hazard>) circles) {
            if (warning == null || !warning.hasFiniteCoordinates()) continue;
            final long warningKey = packScaleKey(warning.x, warning.y);
            // Hazards are not filtered by dirtyItems, only skipped where a tile or sprite was
            // drawn at the same key.
            if (drawnKeys.contains(warningKey)) continue;
            final float px = projection.worldXToScreenX(warning.x);
            final float py = projection.mercYToScreenY(warning.y);
            if (!hitTester.projectPoint(px, py, edgeBuffer)) continue;
            final float x = edgeBuffer[0];
            final float y = edgeBuffer[1];
            // Diamond with half-size 6 dp: top, right, bottom and left points around the projected
            // position.
            routePath.rewind();
            routePath.moveTo(x, y - half);
            routePath.lineTo(x + half, y);
            routePath.lineTo(x, y + half);
            routePath.lineTo(x - half, y);
            routePath.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(255);
            canvas.drawPath(routePath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2));
            paint.setColor(Color.rgb(190, 35, 32));
            canvas.drawPath(routePath, paint);
        }
        paint.setStyle(previousStyle);
        paint.setColor(previousColor);
        paint.setAlpha(previousAlpha);
        paint.setStrokeWidth(previousStroke);
    }

    /** Sums the byte size of the distinct loaded tiles in the cache. */
    public final void updateRouteBytes(HashMap cache) {
        // Identity, not equals, decides duplicates, so a tile reached through several keys is
        // counted once.
        IdentityHashMap<TileData, Boolean> seen = new IdentityHashMap<>();
        long total = 0;
        if (cache != null) {
            for (Object obj : cache.values()) {
                PageRef ref = (PageRef) obj;
                if (ref != null && ref.tile != null
                        && ref.tile.isLoaded()
                        && seen.put(ref.tile, Boolean.TRUE) == null)
                    total += ref.tile.byteCount;
            }
        }
        // The total is stored only when cache is one of the two tile maps by identity; for any
        // other map it is discarded.
        if (cache == lastSurfaceMap) {
            cacheBytesMain = total;
        } else if (cache == altCache) {
            cacheBytesAlt = total;
        }
    }


    public final boolean isLayerVisible() {
        RenderOptions options = renderOptions;
        // With no renderOptions, fills count as shown.
        return options == null || options.showFills;
    }

    public final boolean isIdleState() {
        RenderOptions options = renderOptions;
        // With no renderOptions, the layer counts as idle.
        return options == null || options.idle;
    }

    /** Sums the byte size of the distinct live bitmaps in the cache. */
    public final void updateBitmapBytes(HashMap cache) {
        // Identity set so a holder shared by several pages or slots is counted once.
        IdentityHashMap<BitmapHolder, Boolean> seen = new IdentityHashMap<>();
        long total = 0;
        if (cache != null) {
            for (Object obj : cache.values()) {
                ResourceHandle slot = (ResourceHandle) obj;
                if (slot != null && slot.entry != null) {
                    for (Object entryObject : slot.entry.pages) {
                        BitmapHolder holder = (BitmapHolder) entryObject;
                        if (holder != null && holder.bitmap != null
                                && !holder.bitmap.isRecycled()
                                && seen.put(holder, Boolean.TRUE) == null)
                            total += holder.byteCount;
                    }
                }
            }
        }
        // As in updateRouteBytes, only the active or pending bitmap map receives the total.
        if (cache == lastBillboardMap) {
            bitmapBytesA = total;
        } else if (cache == altTexts) {
            billboardCount = total;
        }
    }

    public final void releaseBatch(TileBatch batch) {
        if (batch == null) {
            return;
        }
        // Cells are removed under lock; the callback then runs after the lock is released.
        synchronized (lock) {
            for (Object cell : batch.cells) {
                pendingCells.remove(cell);
            }
        }
        batch.callback.onReleased();
    }

    /** Moves the center away from the current position by the focus offset, rotated by the map bearing. */
    public final void updateCenterPoint() {
        SpeedState state = settings;
        LatLng position;
        // Uses the smoothed position when present, otherwise the raw sensor position.
        if (state == null) {
            position = null;
        } else {
            position = state.smoothedPosition;
            if (position == null) {
                position = state.sensor;
            }
        }
        // The offset applies only when offsetCenter is set and the map follows heading or course.
        if (position != null && offsetCenter && (state.followHeading || state.followCourse)) {
            // Offset is the negated distance of the focus from the span centre; span 1000 with
            // focus 700 gives offsetX −200.
            double offsetX = -(focusX - spanX * 0.5);
            double offsetY = -(focusY - spanY * 0.5);
            double bearing = Math.toRadians(state.bearing());
            // Rotates the offset by the bearing into north and east components.
            double north = Math.cos(bearing) * offsetX - Math.sin(bearing) * offsetY;
            double east = Math.cos(bearing) * offsetY + Math.sin(bearing) * offsetX;
            double latitude = position.latitude;
            double latitudeRadians = Math.toRadians(latitude);
            // The north component divided by 6.378137E06 is converted to degrees and added to the
            // latitude.
            double newLatitude = Math.toDegrees(north / 6.378137E06) + latitude;
            // The east component is also divided by cos(latitude), clamped to at least 0.01, so
            // near the poles the longitude change stays finite.
            double newLongitude = Math.toDegrees(east / (Math.max(0.01, Math.abs(Math.cos(latitudeRadians))) * 6.378137E06))
                    + position.longitude;
            centerPoint = new LatLng(newLatitude, newLongitude);
            return;
        }
        // Without the offset, the centre is the position itself, possibly null.
        centerPoint = position;
    }

    /** Makes the pending session active once its key matches, and hands the previous one to the cache. */
    public final void switchSession(String newKey) {
        if (newKey == null) newKey = "";
        // Only the pending session's key promotes it; any other key leaves everything unchanged.
        if (!newKey.equals(altKey)) return;
        String oldKey = activePayloadKey;
        // The active maps, keys and totals are captured before being overwritten, so they can be
        // handed to cachePayload.
        HashMap oldSurface = lastSurfaceMap, oldBillboard = lastBillboardMap;
        long oldSurfaceBytes = cacheBytesMain, oldBillboardBytes = bitmapBytesA;
        HashSet oldKeys = currentKeys;
        // The pending maps, keys and byte totals become the active ones.
        lastSurfaceMap = altCache;
        cacheBytesMain = cacheBytesAlt;
        lastBillboardMap = altTexts;
        bitmapBytesA = billboardCount;
        currentKeys = emptySet;
        activePayloadKey = newKey;
        altKey = "";
        // Fresh pending containers, so the next session starts with no entries and zero bytes.
        altCache = new HashMap();
        altTexts = new HashMap();
        emptySet = new HashSet();
        cacheBytesAlt = 0;
        billboardCount = 0;
        // activeSet2 is published under the same lock that guards pendingCells.
        synchronized (lock) {
            activeSet2 = currentKeys;
        }
        // The old session goes to cachePayload first; trimCache then runs with the newly active
        // maps.
        cachePayload(oldKey, oldSurface, oldBillboard, oldKeys, oldSurfaceBytes, oldBillboardBytes);
        trimCache(lastSurfaceMap, lastBillboardMap);
    }

    /** Places a handle at the pointer, kept inside the content area, and stores it as fractions. */
    public final void moveHandle(int which, float x, float y, boolean finalPointer) {
        // Handle 2 uses boundsEnd, handle 3 uses arrowRect, and any other value uses boundsTmp2.
        RectF selectedBounds = which == 2
                ? boundsEnd
                : (which == 3 ? arrowRect : boundsTmp2);
        float boundsLeft = clampedX();
        float boundsTop = getClampedHeight();
        // Width and height are at least 1, so the division into fractions never divides by zero.
        float width = Math.max(1f, getContentWidth() - boundsLeft);
        float height = Math.max(1f, clampedTop() - boundsTop);
        x -= dragOffsetX;
        y -= dragOffsetY;
        float halfWidth = selectedBounds.width() * 0.5f;
        float halfHeight = selectedBounds.height() * 0.5f;
        float margin = dpToPx(10);
        // Keeps the handle's centre at least 10 dp plus half its size inside the content area; a
        // 40 dp-wide handle stays 30 dp from each side.
        x = clampFloat(x, boundsLeft + margin + halfWidth,
                boundsLeft + width - margin - halfWidth);
        y = clampFloat(y, boundsTop + margin + halfHeight,
                boundsTop + height - margin - halfHeight);
        // Stored as fractions in 0..1 so the handle keeps its relative place after a resize.
        float fractionX = clampUnit((x - boundsLeft) / width);
        float fractionY = clampUnit((y - boundsTop) / height);
        if (which == 2) {
            anchorX2 = fractionX;
            rotationDeg = fractionY;
        } else if (which == 3) {
            anchorX3 = fractionX;
            anchorY2 = fractionY;
        } else {
            cursorSize = fractionX;
            handleAY = fractionY;
        }
        // Commits the marker for this handle before invalidate asks for a redraw.
        commitMarker(which, finalPointer);
        invalidate();
    }

    /** Walks up to eight neighbours from the start cell and queues every second one that is missing. */
    public final void expandNodes(TileCollector collector, GridCell start,
            HashMap billboards, HashMap routes, HashSet currentUncertain, HashSet alternateUncertain,
            HashMap billboardTiles, HashMap routeTiles) {
        GridCell neighbor = start;
        // Follows up to eight neighbours through internTile and stops as soon as one is null.
        for (int depth = 1; neighbor != null && depth <= 8; depth++) {
            neighbor = internTile(neighbor, billboardTiles, routeTiles);
            if (neighbor == null) break;
            // Odd depths are only walked through, so cells at depths 2, 4, 6 and 8 are queued.
            if ((depth & 1) != 0) continue;
            // Cells already uncertain in either session are left alone.
            if (currentUncertain.contains(neighbor) || alternateUncertain.contains(neighbor)) continue;

            PageRef currentSlot = getLoadingTile(billboards, neighbor);
            ArrayList history = collector.history;
            HashSet seen = collector.seenCells;
            // Every cell is queued as pending; one not loading in billboards is also recorded once
            // in history and added to removed.
            if (currentSlot != null) {
                collector.addPending(neighbor);
            } else {
                collector.addPending(neighbor);
                if (seen.add(neighbor)) history.add(neighbor);
                collector.removed.add(neighbor);
            }
            // Every cell is confirmed; one without a loaded route tile is also recorded once in
            // history and marked visited.
            if (getLoadedTile(routes, neighbor) != null) {
                collector.addConfirmed(neighbor);
            } else {
                collector.addConfirmed(neighbor);
                if (seen.add(neighbor)) history.add(neighbor);
                collector.visited.add(neighbor);
            }
        }
    }

}
