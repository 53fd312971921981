/*
 * Draws each frame of a map view. It first eases speed- and heading-driven values and uses them to
 * rotate the map. It then takes one of two paths: a base-map pass that paints world shapes from a
 * spatial grid, or a chart pass that uses a frame published by a ChartRenderWorker. On top of
 * either it layers overlay bitmaps, point-cloud surfaces, positioned sprites or fallback icons and
 * labels, vehicles, a centre crosshair, a speed circle, panels, a highlight ring, the scale bar
 * and the info card. All state lives in public fields that onDraw reads on every pass. The final
 * Paint, Rect, Path and array objects are reused scratch space, so every pass that changes Paint
 * flags puts them back. debugReport gathers a text summary of what the last frame drew.
 */
package gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import app.actions.Helpers;
import app.actions.SettingsItemHandler;
import app.basemap.BaseMap;
import app.basemap.ShapeIndex;
import app.chart.ChartRenderWorker;
import chart.ExtraItem;
import app.chart.FeatureSet;
import app.chart.FrameRequest;
import app.chart.ItemGroup;
import app.chart.PcPointIcon;
import app.chart.PointLabel;
import app.chart.RenderOptions;
import app.geo.GeoUtils;
import app.geo.LatLng;
import geo.Projection;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import app.route.Measurement;
import track.Angles;
import app.track.HeadingState;
import app.track.SpeedState;
import track.TrackLayer;
import track.TrackStore;

/**
 * onDraw reads all of this View's state from public fields. Map-space drawing happens inside
 * canvas save scopes that applyTransform sets up; screen-space drawing happens after those scopes
 * are restored.
 */
public final class MapView extends View {
    public boolean touchActive;
    public int touchMode;
    public TrackLayer activeTrack;
    public boolean measuring;
    public long lastTouchTime;
    public int touchPointerId;
    public int gestureState;
    /**
     * Map rotation in degrees last applied by auto-centring. Each new value is compared with it to
     * decide whether the compass view needs a redraw.
     */
    public float rotation;
    /**
     * Set once the first valid auto-centre rotation has been taken. Until then the compass is
     * invalidated without first checking whether the angle changed.
     */
    public boolean pulsing;
    /**
     * Holds the styles list whose GeoPoint sprites are drawn in screen space, but only when
     * drawnFlag is set during the same draw.
     */
    public TileEntry currentFrame;
    /**
     * Eased output of speedState, fed by settings.currentSpeed(). Its negation becomes the map
     * rotation in layoutMode 2.
     */
    public float bearing;
    public Measurement cachedVessel;
    /**
     * Eased output of headingState, fed by settings.filteredSpeed. Its negation becomes the map
     * rotation in layoutMode 1.
     */
    public float tiltAngle;
    /**
     * When present and hasCursor is false, onDraw reads this worker's publishedFrame while holding
     * its lock.
     */
    public ChartRenderWorker chartState;
    public SettingsItemHandler activityHolder;
    public BaseMap overlayManager;
    /**
     * When true, onDraw paints the base-map world shapes and skips every chart-frame stage.
     */
    public boolean hasCursor;
    public int selectionIndex;
    public double zoomLevel;
    public boolean followMode;
    public boolean zoomGestureActive;
    /**
     * When true, a small crosshair is drawn at the screen position of center.
     */
    public boolean dirty2;
    public int lastWidth;
    public boolean nightMode;
    public int lastHeight;
    public float pinchStartSpan;
    public int markerCount;
    public int columnCount;
    public float pinchStartScale;
    public int selectedIndex;
    /**
     * Cleared at the start of every onDraw. If something during the frame sets it, the
     * currentFrame sprites are drawn; otherwise the fallback icons and labels are drawn.
     */
    public boolean drawnFlag;
    public TrackLayer previewTrack;
    public TrackStore trackStore;
    public boolean highlightEnabled;
    public int itemLimit;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tileOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect clipRect = new Rect();
    public final RectF clipRect2 = new RectF();
    public final RectF tmpRect = new RectF();
    public final Path path = new Path();
    public final float[] pointBuffer;
    public final Path circlePath;
    public final Path routePath;
    public final RectF boundsEnd;
    public final RectF boundsTmp2;
    public final RectF arrowRect;
    public final Paint.FontMetrics fontMetrics;
    public String statusText;
    public String hintText;
    public boolean hintVisible;
    public final String[] labelTexts;
    public final String[] axisLabels;
    public boolean infoCardVisible;
    public final Paint.FontMetrics labelFontMetrics;
    public final float[] screenBuffer;
    public final float[] screenPoint;
    public final float[] edgeBuffer;
    /**
     * Holds x,y pairs for currentFrame sprites. It grows when too small and is never shrunk, so
     * steady frames allocate nothing.
     */
    public float[] cachedPoints;
    public final float[] cornerBuffer;
    public final float[] lineBuffer;
    public final float[] segmentBuffer;
    public final float[] hullBuffer;
    public final float[] arrowBuffer;
    public final float[] tickBuffer;
    public final Matrix transform;
    public final float[] matrixValues;
    public int frameCount;
    public int droppedFrames;
    public long lastFrameTime;
    public final float[] mapPointBuffer;
    public final SurfaceCache surfaceCache;
    public final HitTester hitTester;
    public RenderOptions renderOptions;
    /**
     * Volatile so the draw thread sees a projection written by another thread.
     */
    public volatile Projection projection;
    public LatLng center;
    public int dataVersion;
    public int layerVersion;
    public int styleVersion;
    public double courseDegrees;
    public SpeedState settings;
    public int highlightTarget;
    public final RectF scaleBarRect;
    /**
     * Enables the rotation step that derives the map rotation from layoutMode and the eased
     * values.
     */
    public boolean autoCenter;
    /**
     * A value of 1 delays the view transform so it is applied only around the overlay bitmaps and
     * inside the point-cloud surface. A value of 0, together with attached, allows the live-item
     * report.
     */
    public int cursorIndex;
    /**
     * Selects the rotation source: 1 uses tiltAngle, 2 uses bearing, and any other value keeps the
     * map north-up at zero degrees.
     */
    public int layoutMode;
    public final HeadingState speedState;
    public final HeadingState headingState;
    /**
     * Text summary rebuilt or extended by each chart-path draw, recording which surfaces, icons
     * and labels were drawn.
     */
    public String debugReport;
    public final LinkedHashMap tileCache;
    public String searchHint;
    /**
     * One-shot flag consumed by the next chart-path draw. That draw either accepts the published
     * frame or asks the worker for a new one.
     */
    public boolean needsRedraw;
    /**
     * Volatile so a change made on another thread is seen by the draw. Together with cursorIndex 0
     * it gates the live-item report.
     */
    public volatile boolean attached;

    /**
     * Builds the whole frame in one pass. Map-space stages run under the saved transform, and
     * panels, scale bar and info card are drawn afterwards in screen space.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        System.nanoTime();
        // Cleared here so the sprite pass further down runs only if this frame sets the flag
        // again.
        drawnFlag = false;
        // Dark mode applies when the theme resolves to 1 for the current wall-clock time. Every
        // colour choice below reads this flag.
        nightMode = renderOptions != null && renderOptions.resolveTheme(System.currentTimeMillis()) == 1;
        // One monotonic timestamp is shared by both easers, so they advance to the same frame
        // time.
        long frameTimeNs = SystemClock.elapsedRealtimeNanos();
        boolean useFilter = false;
        if (settings != null) {
            // The speed easer runs when either settings source is enabled. Its isAnimating result
            // decides whether another frame is scheduled.
            if (settings.useLast || settings.useFiltered) {
                float targetSpeed = settings.currentSpeed();
                bearing = speedState.update(targetSpeed, frameTimeNs);
                useFilter = speedState.isAnimating(frameTimeNs);
            }
            if (settings.useFiltered) {
                float targetHeading = settings.filteredSpeed;
                tiltAngle = headingState.update(targetHeading, frameTimeNs);
                useFilter |= headingState.isAnimating(frameTimeNs);
            }
        }
        // While either easer is still moving, this schedules the next frame at vsync. The easing
        // therefore finishes without any outside invalidate call.
        if (useFilter) {
            postInvalidateOnAnimation();
        }
        // With auto-centre on, a rotation is chosen from layoutMode. If the required settings
        // source is off, rotationValid is false and the previous rotation stays. For example,
        // layoutMode 2 with useLast and bearing 30 yields normalizeDegrees(-30).
        if (autoCenter) {
            float mapRotation = 0.0f;
            boolean rotationValid = true;
            if (layoutMode == 1) {
                if (settings != null && settings.useFiltered) {
                    mapRotation = Angles.normalizeDegrees(-tiltAngle);
                } else {
                    rotationValid = false;
                }
            } else if (layoutMode != 2) {
                mapRotation = 0.0f;
                rotationValid = true;
            } else if (settings != null && settings.useLast) {
                mapRotation = Angles.normalizeDegrees(-bearing);
            } else {
                rotationValid = false;
            }
            if (rotationValid) {
                // On the first valid rotation the compass is always invalidated, because there is
                // no earlier angle to compare with.
                if (!pulsing) {
                    rotation = mapRotation;
                    pulsing = true;
                    if (activityHolder != null) {
                        View compassView = activityHolder.activity.compassView;
                        if (compassView != null) {
                            compassView.invalidate();
                        }
                    }
                } else {
                    // On later frames the compass is redrawn only when angleDifference reports a
                    // non-zero change, which avoids needless invalidation of that view.
                    float delta = Angles.angleDifference(rotation, mapRotation);
                    rotation = mapRotation;
                    if (delta != 0.0f && activityHolder != null) {
                        View compassView = activityHolder.activity.compassView;
                        if (compassView != null) {
                            compassView.invalidate();
                        }
                    }
                }
            }
        }
        // The matrix is refreshed before any applyTransform call in this frame, so it reflects the
        // rotation just set.
        updateMatrix();
        boolean baseMapDraw = hasCursor;
        FrameRequest frame;
        // Both the base-map path and a missing worker use an empty FrameRequest, so later stages
        // get a non-null frame.
        if (baseMapDraw) {
            frame = new FrameRequest();
        } else if (chartState == null) {
            frame = new FrameRequest();
        } else {
            // The reference is read under the worker's lock so it matches what the worker last
            // published.
            synchronized (chartState.lock) {
                frame = chartState.publishedFrame;
            }
            // Every branch clears needsRedraw. A resolved vessel position, or a published frame
            // that already matches the projection, keeps the current frame. Otherwise requestFrame
            // is called and its result is drawn in this pass.
            if (needsRedraw) {
                this.cachedVessel = resolveVesselPosition();
                if (cachedVessel != null) {
                    needsRedraw = false;
                } else if (chartState.matchesSettings(projection, frame)) {
                    needsRedraw = false;
                } else {
                    needsRedraw = false;
                    frame = chartState.requestFrame(projection);
                }
            }
        }
        System.nanoTime();
        BaseMap currentOverlayManager = null;
        Projection baseMapView = null;
        // A missing overlay manager falls back to BaseMap.EMPTY, so the shape lookups below never
        // see null. expandBounds supplies the view size used for the visible extent.
        if (baseMapDraw) {
            currentOverlayManager = overlayManager;
            if (currentOverlayManager == null) {
                currentOverlayManager = BaseMap.EMPTY;
            }
            baseMapView = hitTester.expandBounds(projection);
        }
        if (baseMapDraw) {
            // The base map begins with a full-canvas background fill. Shapes drawn afterwards
            // paint over it.
            canvas.drawColor(nightMode ? Color.rgb(24, 55, 72) : Color.rgb(101, 180, 215));
        }
        // This save count brackets all map-space drawing and is restored before the screen-space
        // stages.
        int translation = canvas.save();
        boolean applyManualTransform = false;
        // On the chart path with cursorIndex 1, the transform is not applied here. The overlay
        // bitmaps apply it in their own save scope instead.
        if (!baseMapDraw && cursorIndex == 1) {
            applyManualTransform = true;
        }
        if (!applyManualTransform) {
            applyTransform(canvas);
        }
        if (baseMapDraw) {
            Projection mapProjection = projection;
            ShapeIndex shapes;
            // Resolution is map units per pixel, since half the width is width * 0.5 * resolution.
            // At 2500 or coarser, the low-detail shape index is used.
            if (mapProjection.resolution >= 2500.0) {
                shapes = currentOverlayManager.lowDetailShapes;
            } else {
                shapes = currentOverlayManager.highDetailShapes;
            }
            if (shapes.shapes.length != 0) {
                Paint fillPaint = currentOverlayManager.fillPaint;
                fillPaint.setColor(nightMode ? Color.rgb(104, 88, 60) : Color.rgb(239, 222, 157));
                Paint strokePaint = currentOverlayManager.strokePaint;
                strokePaint.setColor(nightMode ? Color.rgb(198, 184, 141) : Color.rgb(54, 67, 59));
                double resolution = mapProjection.resolution;
                // The canvas is scaled by 1/resolution, so the stroke width is in map units. At
                // resolution 100 the width is 115 units, about 1.15 px on screen, with a floor of
                // 0.5 units.
                strokePaint.setStrokeWidth((float) Math.max(0.5, resolution * 1.15));
                LatLng mapCenter = mapProjection.center;
                double centerX = GeoUtils.lonToMercatorX(mapCenter.longitude);
                double centerY = GeoUtils.latToMercatorY(mapCenter.latitude);
                // expandBounds can return null. In that case the plain projection gives the view
                // size.
                if (baseMapView == null) {
                    baseMapView = mapProjection;
                }
                float viewWidth = baseMapView.width;
                float viewHeight = baseMapView.height;
                // Half the view size in map units gives the visible Mercator box. For example,
                // 1000 px at resolution 100 spans 50000 units on each side of centreX.
                double halfWidth = viewWidth * 0.5 * resolution;
                double halfHeight = viewHeight * 0.5 * resolution;
                double left = centerX - halfWidth;
                double right = centerX + halfWidth;
                double bottom = centerY - halfHeight;
                int savedBase = canvas.save();
                double top = halfHeight + centerY;
                // The canvas moves its origin to the screen centre and scales by 1/resolution.
                // Negating the y scale makes Mercator y, which grows northward, draw upward. The
                // final translate brings the map centre to that origin.
                float scale = (float) (1.0 / resolution);
                canvas.translate(mapProjection.width * 0.5F, mapProjection.height * 0.5F);
                canvas.scale(scale, -scale);
                canvas.translate((float) -centerX, (float) -centerY);
                // Draw the world three times so shapes wrap across the antimeridian.
                for (int copy = -1; copy <= 1; copy++) {
                    // Each copy is shifted by one world width. The visible box is shifted the
                    // opposite way, so culling and grid lookups still work in unshifted
                    // coordinates.
                    float shift = (float) (copy * BaseMap.worldWidth);
                    int savedCopy = canvas.save();
                    canvas.translate(shift, 0.0F);
                    double copyShift = shift;
                    double copyLeft = left - copyShift;
                    double copyRight = right - copyShift;
                    if (shapes.shapes.length != 0) {
                        double minX = BaseMap.minX;
                        // A copy is skipped entirely when its shifted box lies wholly outside the
                        // grid's x range or its y span misses the vertical extent.
                        if (!(copyRight < minX)) {
                            double maxX = BaseMap.maxX;
                            // Vertical extent of the Mercator grid.
                            if (!(copyLeft > maxX) && (!(top < -3.0139579668291993E07) && !(bottom > 3.0139579668291993E07))) {
                                // The per-pass stamp is passed to drawShape with each shape. If
                                // the counter overflows to zero or below, drawStamps is zeroed and
                                // counting restarts at 1, so the current stamp never equals a
                                // stored one.
                                if (++shapes.frameStamp <= 0) {
                                    Arrays.fill(shapes.drawStamps, 0);
                                    shapes.frameStamp = 1;
                                }
                                int stamp = shapes.frameStamp;
                                // Shapes with no grid cell are offered to drawShape for every
                                // copy, with the same culling box as the indexed ones.
                                int[] unindexed = shapes.unindexed;
                                for (int shape : unindexed) {
                                    shapes.drawShape(canvas, shape, stamp, copyLeft, bottom, copyRight, top, fillPaint, strokePaint);
                                }
                                // The visible box is clamped to the grid bounds before conversion,
                                // so the column and row loops visit only cells that overlap the
                                // view.
                                int firstColumn = BaseMap.columnOf(Math.max(copyLeft, minX));
                                int lastColumn = BaseMap.columnOf(Math.min(copyRight, maxX));
                                int row = BaseMap.rowOf(Math.max(bottom, -3.0139579668291993E07));
                                int lastRow = BaseMap.rowOf(Math.min(top, 3.0139579668291993E07));
                                for (; row <= lastRow; row++) {
                                    // The grid holds 72 columns per row.
                                    int rowOffset = row * 72;
                                    for (int column = firstColumn; column <= lastColumn; column++) {
                                        // Cells are stored row-major at row * 72 + column. A null
                                        // cell has no shapes and is passed over.
                                        int[] cell = shapes.cells[rowOffset + column];
                                        if (cell != null) {
                                            for (int shape : cell) {
                                                shapes.drawShape(canvas, shape, stamp, copyLeft, bottom, copyRight, top, fillPaint, strokePaint);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    canvas.restoreToCount(savedCopy);
                }
                canvas.restoreToCount(savedBase);
            }
        } else {
            boolean hasFeatureContent;
            if (frame != null && frame.featureSet != null && frame.featureSet.hasAny()) {
                hasFeatureContent = true;
            } else {
                hasFeatureContent = false;
            }
            boolean hasLegacyGroup = frame != null && frame.itemGroup != null && frame.itemGroup.hasContent();
            if (hasFeatureContent || hasLegacyGroup) {
                Locale locale = Locale.US;
                Boolean.toString(hasFeatureContent);
                Boolean.toString(hasLegacyGroup);
            }
        }
        System.nanoTime();
        // With the delayed transform, the overlay bitmaps get applyTransform inside their own save
        // scope. Otherwise they draw under the transform already in effect.
        if (!baseMapDraw) {
            if (applyManualTransform) {
                int saved = canvas.save();
                applyTransform(canvas);
                drawOverlayBitmaps(canvas, frame);
                canvas.restoreToCount(saved);
            } else {
                drawOverlayBitmaps(canvas, frame);
            }
        }
        System.nanoTime();
        if (!baseMapDraw) {
            if (frame != null) {
                FeatureSet featureSet = frame.featureSet;
                if (featureSet != null) {
                    boolean hasFeatures = featureSet.hasAny();
                    Projection renderView;
                    // When features exist and carry a viewport, that viewport is used.
                    // applyViewportTransform can then map content built for it onto the current
                    // projection. Otherwise the current projection is used.
                    if (!hasFeatures || (renderView = frame.featureSet.viewport) == null) {
                        renderView = this.projection;
                    }
                    if (!hasFeatures) {
                        // An empty feature set still gets a point-cloud surface, drawn directly
                        // with the fixed background value and without an offscreen bitmap.
                        drawPointCloudSurface(canvas, frame, renderView, false, -4673480);
                    } else {
                        String noSource = "-";
                        // The live-item report is built only when cursorIndex is 0, the view is
                        // attached, and the item group has extras while features are present.
                        if (cursorIndex == 0 && attached) {
                            ItemGroup group = frame.itemGroup;
                            if (group != null && !group.extras.isEmpty()) {
                                FeatureSet liveFeatures = frame.featureSet;
                                if (liveFeatures != null && liveFeatures.hasAny()) {
                                    List seen = Collections.unmodifiableList(frame.itemGroup.extras);
                                    debugReport = "pcRender2DTargets=2242AD0-active-item40-tile-surface";
                                    int itemCount = 0;
                                    // Extras are counted by iterating the unmodifiable view, and
                                    // the count fills the second format slot.
                                    for (ExtraItem item : (List<ExtraItem>) seen) {
                                        itemCount++;
                                    }
                                    Locale locale = Locale.US;
                                    Object[] fmtArgs = new Object[7];
                                    Integer cacheSize = surfaceCache.size();
                                    String source = frame.itemGroup.source;
                                    fmtArgs[0] = 0;
                                    fmtArgs[1] = itemCount;
                                    fmtArgs[2] = 0;
                                    fmtArgs[3] = 0;
                                    fmtArgs[4] = cacheSize;
                                    fmtArgs[5] = 0;
                                    fmtArgs[6] = source;
                                    // The seven arguments match the seven specifiers in order,
                                    // with the zero in slot five printed by %08X. The stripped
                                    // earlier report is then appended after a space.
                                    debugReport = Helpers.concat(String.format(locale,
                                            "pcLiveItem40TileSurfaces=drawn:%d skipped:%d item40TileBitmapCache=hit:%d rebuilt:%d size:%d pointOverlays=screen-billboards bg=%08X source=%s",
                                            fmtArgs), " ").append(stripRenderParams(debugReport)).toString();
                                }
                            }
                        }
                        ItemGroup surfaceGroup = frame.itemGroup;
                        // An offscreen surface is used only for an expanded group in a view that
                        // has been laid out. This check matters because Bitmap.createBitmap
                        // rejects a zero width or height.
                        boolean item40QPainterSurface = surfaceGroup != null
                                && surfaceGroup.expanded
                                && getWidth() > 0 && getHeight() > 0;
                        // A surface starts transparent, and the live view shows through where
                        // nothing is drawn. The direct path uses the fixed background value.
                        int item40Bg = item40QPainterSurface ? 0 : -4673480;
                        // If drawPointCloudSurface reports that it drew, the fallback drawing
                        // below is skipped and, when a surface was requested, only the report line
                        // is added.
                        boolean drawn = drawPointCloudSurface(canvas, frame, renderView,
                                item40QPainterSurface, item40Bg);
                        Canvas bitmapTarget = canvas;
                        if (drawn) {
                            if (item40QPainterSurface) {
                                debugReport = debugReport + String.format(Locale.US,
                                        " pcLiveItem40QPainterSurface=%s legacyResultPatchTarget=%s item40Bg=%08X source=%s",
                                        Boolean.toString(item40QPainterSurface),
                                        Boolean.toString(false),
                                        Integer.valueOf(item40Bg),
                                        item40QPainterSurface ? frame.itemGroup.source : noSource);
                            }
                        } else {
                            // The live items are rendered into an offscreen surface that is then
                            // composited onto the view in one pass.
                            Bitmap surface;
                            // The fallback draws into a view-sized ARGB_8888 bitmap. It is filled
                            // when the background has alpha and otherwise cleared to transparent
                            // with PorterDuff CLEAR.
                            if (item40QPainterSurface) {
                                surface = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                                bitmapTarget = new Canvas(surface);
                                if (Color.alpha(item40Bg) != 0) {
                                    bitmapTarget.drawColor(item40Bg);
                                } else {
                                    bitmapTarget.drawColor(0, PorterDuff.Mode.CLEAR);
                                }
                            } else {
                                surface = null;
                            }
                            // The save scope keeps the delayed transform and viewport mapping
                            // confined to this target, whether it is the offscreen surface or the
                            // view canvas.
                            int saved = bitmapTarget.save();
                            if (cursorIndex == 1) {
                                applyTransform(bitmapTarget);
                            }
                            applyViewportTransform(bitmapTarget, renderView, this.projection);
                            // Anti-aliasing, filtering and dither are switched off for
                            // drawDebugStats, and all four paint properties are restored to their
                            // previous values afterwards.
                            int prevAlpha = paint.getAlpha();
                            boolean prevAA = paint.isAntiAlias();
                            boolean prevFilter = paint.isFilterBitmap();
                            boolean prevDither = paint.isDither();
                            paint.setAntiAlias(false);
                            paint.setFilterBitmap(false);
                            paint.setDither(false);
                            FeatureSet drawFeatures = frame.featureSet;
                            List slots = drawFeatures.slots;
                            List definitions = drawFeatures.definitions;
                            List noExtras = Collections.EMPTY_LIST;
                            drawDebugStats(bitmapTarget, renderView, slots, definitions, frame, item40QPainterSurface);
                            paint.setAlpha(prevAlpha);
                            paint.setAntiAlias(prevAA);
                            paint.setFilterBitmap(prevFilter);
                            paint.setDither(prevDither);
                            bitmapTarget.restoreToCount(saved);
                            // The surface is composited with a plain paint (no xfermode, no
                            // shader, full alpha). It is then recycled in finally, so its memory
                            // is released even if drawing throws.
                            if (surface != null) {
                                try {
                                    paint.setXfermode(null);
                                    paint.setShader(null);
                                    paint.setAlpha(255);
                                    canvas.drawBitmap(surface, 0.0f, 0.0f, paint);
                                    debugReport = debugReport + String.format(Locale.US,
                                            " pcLiveItem40QPainterSurface=%s legacyResultPatchTarget=%s item40Bg=%08X source=%s",
                                            Boolean.toString(item40QPainterSurface),
                                            Boolean.toString(false),
                                            Integer.valueOf(item40Bg),
                                            item40QPainterSurface ? frame.itemGroup.source : noSource);
                                } finally {
                                    surface.recycle();
                                }
                            }
                        }
                    }
                } else {
                    // Frames with no feature set, or no frame at all, leave a fixed not-visible
                    // marker in debugReport.
                    debugReport = "render2d-targets-not-visible";
                }
            } else {
                debugReport = "render2d-targets-not-visible";
            }
        }
        System.nanoTime();
        System.nanoTime();
        System.nanoTime();
        // Restores the pre-transform canvas state, so the stages that follow draw in screen pixels
        // unless they apply a transform again.
        canvas.restoreToCount(translation);
        if (!baseMapDraw && drawnFlag) {
            TileEntry entry = currentFrame;
            if (entry != null && !entry.styles.isEmpty()) {
                // The matrix is recomputed before the sprite anchors are projected and passed
                // through hitTester.transformPoints.
                updateMatrix();
                boolean wasFilter = paint.isFilterBitmap();
                boolean wasAA = paint.isAntiAlias();
                int oldAlpha = paint.getAlpha();
                paint.setXfermode(null);
                paint.setShader(null);
                paint.setAlpha(255);
                paint.setAntiAlias(false);
                paint.setFilterBitmap(true);
                List<GeoPoint> slots = entry.styles;
                int count = slots.size();
                // Two floats are needed per slot; five styles need ten. Null slots get 0,0 so
                // every index stays aligned with the slots list.
                int slot = count * 2;
                if (cachedPoints.length < slot) {
                    cachedPoints = new float[slot];
                }
                for (int s = 0; s < count; s++) {
                    GeoPoint point = slots.get(s);
                    int base = s * 2;
                    if (point == null) {
                        cachedPoints[base] = 0.0f;
                        cachedPoints[base + 1] = 0.0f;
                    } else {
                        cachedPoints[base] = projection.projectX(point.x);
                        cachedPoints[base + 1] = projection.projectY(point.y);
                    }
                }
                // All anchors are converted in one batch of count pairs, in place, before the draw
                // loop reads them.
                hitTester.transformPoints(cachedPoints, count);
                for (int index = 0; index < count; index++) {
                    GeoPoint point = slots.get(index);
                    // Slots are skipped when they have no bitmap, a recycled bitmap, or a
                    // non-positive source or draw size.
                    if (point != null && point.bitmapRef != null && point.bitmapRef.bitmap != null
                            && !point.bitmapRef.bitmap.isRecycled() && point.srcWidth > 0
                            && point.srcHeight > 0 && !(point.drawWidth <= 0.0f) && !(point.drawHeight <= 0.0f)) {
                        int base = index * 2;
                        // The draw rect starts at the anchor plus the slot offset. For example, an
                        // anchor of (100,200), an offset of (-8,-8) and a 16x16 size give a rect
                        // from (92,192) to (108,208).
                        float drawX = cachedPoints[base] + point.offsetX;
                        float drawY = cachedPoints[base + 1] + point.offsetY;
                        float drawRight = point.drawWidth + drawX;
                        float drawBottom = point.drawHeight + drawY;
                        float pad = dp(4);
                        // Sprites lying completely outside the view plus a 4dp margin are not
                        // drawn.
                        if (drawRight < -pad || drawX > getWidth() + pad
                                || drawBottom < -pad || drawY > getHeight() + pad) {
                            continue;
                        }
                        // The source rect selects the slot's region of the shared bitmap, which is
                        // scaled into the draw rect with filtering on.
                        clipRect.set(point.srcLeft, point.srcTop,
                                point.srcWidth + point.srcLeft, point.srcHeight + point.srcTop);
                        clipRect2.set(drawX, drawY, drawRight, drawBottom);
                        canvas.drawBitmap(point.bitmapRef.bitmap, clipRect, clipRect2, paint);
                    }
                }
                paint.setFilterBitmap(wasFilter);
                paint.setAntiAlias(wasAA);
                paint.setAlpha(oldAlpha);
            }
        } else if (!baseMapDraw) {
            if (frame != null && frame.featureSet != null
                    && isIdleState() && !frame.featureSet.features.isEmpty()) {
                boolean wasFilter = paint.isFilterBitmap();
                int oldAlpha = paint.getAlpha();
                paint.setXfermode(null);
                paint.setShader(null);
                paint.setAlpha(255);
                paint.setFilterBitmap(true);
                int flattenedIcons;
                try {
                    flattenedIcons = 0;
                    for (PcPointIcon f : (List<PcPointIcon>) frame.featureSet.features) {
                        if (f == null || f.width <= 0 || f.height <= 0 || !isAreaType(f.category)) {
                            continue;
                        }
                        mapPoint(projection.projectX(f.x), projection.projectY(f.y), screenPoint);
                        // The cull margin is the larger of 24dp and the icon's longer side times
                        // pointIconScale plus 8dp. For example, a 40x20 icon at scale 1.5 gives 60
                        // plus 8dp.
                        float halfSize = Math.max(dp(24), Math.max(f.width, f.height)
                                * pointIconScale() + dp(8));
                        if (screenPoint[0] < -halfSize || screenPoint[0] > getWidth() + halfSize
                                || screenPoint[1] < -halfSize || screenPoint[1] > getHeight() + halfSize) {
                            continue;
                        }
                        drawSprite(canvas, f, screenPoint[0], screenPoint[1]);
                        flattenedIcons++;
                    }
                } finally {
                    paint.setFilterBitmap(wasFilter);
                    paint.setAlpha(oldAlpha);
                }
                if (flattenedIcons > 0) {
                    debugReport += String.format(Locale.US,
                            " flattenedFallbackIcons=%d mapRotation=%.1f",
                            flattenedIcons, rotation);
                }
            }
            if (frame != null && frame.featureSet != null
                    && !frame.featureSet.records.isEmpty()) {
                int labelsDrawn = 0;
                // Visible records of area type are drawn only while isLayerVisible holds. Hidden
                // records are drawn only while isLabelsEnabled holds and isWithinRange accepts
                // them.
                if (isLayerVisible()) {
                    for (PointLabel rec : (List<PointLabel>) frame.featureSet.visibleRecords) {
                        if (rec == null || !isAreaType(rec.category)) {
                            continue;
                        }
                        if (isPointVisible(rec) && drawIfVisible(canvas, rec)) {
                            labelsDrawn++;
                        }
                    }
                }
                int depthDrawn = 0;
                if (isLabelsEnabled()) {
                    for (PointLabel rec : (List<PointLabel>) frame.featureSet.hiddenRecords) {
                        if (rec == null) {
                            continue;
                        }
                        if (isWithinRange(rec) && drawIfVisible(canvas, rec)) {
                            depthDrawn++;
                        }
                    }
                }
                if (labelsDrawn > 0 || depthDrawn > 0) {
                    debugReport += String.format(Locale.US,
                            " flattenedFallbackLabels=%d depthFallback=%d rotation=%.1f",
                            labelsDrawn, depthDrawn, rotation);
                }
            }
        }
        // drawContent runs in screen space with the same frame, before vehicles are drawn in a
        // separate transformed scope.
        drawContent(canvas, frame);
        int v1SavedCount = canvas.save();
        // Vehicles are drawn under the map transform, and restoring to this save count returns
        // later stages to screen space.
        applyTransform(canvas);
        drawVehicles(canvas);
        canvas.restoreToCount(v1SavedCount);
        if (dirty2) {
            LatLng projectionCenter = this.center;
            // The crosshair is drawn only when projectNode reports that center has a screen
            // position. Its arms run from 3dp to 10dp off centre around a 2dp circle.
            if (projectNode(projectionCenter, screenPoint)) {
                float anchorX = screenPoint[0];
                float anchorY = screenPoint[1];
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(nightMode ? -286067210 : Color.argb(210, 30, 48, 54));
                float arm = dp(10);
                canvas.drawLine(anchorX - arm, anchorY, anchorX - dp(3), anchorY, paint);
                canvas.drawLine(anchorX + dp(3), anchorY, anchorX + arm, anchorY, paint);
                canvas.drawLine(anchorX, anchorY - arm, anchorX, anchorY - dp(3), paint);
                canvas.drawLine(anchorX, anchorY + dp(3), anchorX, anchorY + arm, paint);
                canvas.drawCircle(anchorX, anchorY, dp(2), paint);
            }
        }
        // The circle is drawn only in mode 2 with a positive smoothed speed and a path that
        // buildCirclePath accepted. A raw speed lowers the alphas from 32 and 190 to 24 and 145.
        if (settings.isActive() && settings.mode == 2
                && !(settings.smoothedSpeed <= 0.0f) && buildCirclePath(resolveFocusNode(), settings.smoothedSpeed)) {
            int baseColor = nightMode ? Color.rgb(76, 172, 230) : Color.rgb(28, 137, 201);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(settings.hasRawSpeed ? 24 : 32, Color.red(baseColor),
                    Color.green(baseColor), Color.blue(baseColor)));
            canvas.drawPath(circlePath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(Color.argb(settings.hasRawSpeed ? 145 : 190, Color.red(baseColor),
                    Color.green(baseColor), Color.blue(baseColor)));
            canvas.drawPath(circlePath, paint);
        }
        // Panels are drawn in a fixed order, so later panels paint over earlier ones where they
        // overlap.
        drawRose(canvas);
        drawInfoPanel(canvas);
        drawNavPanel(canvas);
        drawGpsPanel(canvas);
        drawPanel(canvas);
        // Target 2 rings boundsEnd, target 3 rings arrowRect, and any other non-zero target rings
        // boundsTmp2. A new RectF grown by 4dp is drawn, so the source rect is left unchanged.
        if (highlightEnabled) {
            int target = highlightTarget;
            if (target != 0) {
                RectF cropRect;
                if (target == 2) {
                    cropRect = boundsEnd;
                } else if (target == 3) {
                    cropRect = arrowRect;
                } else {
                    cropRect = boundsTmp2;
                }
                if (cropRect != null && !cropRect.isEmpty()) {
                    float cursorX = dp(4);
                    float cursorY = dp(9);
                    cropRect = new RectF(cropRect.left - cursorX, cropRect.top - cursorX,
                            cropRect.right + cursorX, cropRect.bottom + cursorX);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    paint.setColor(Color.rgb(0, 132, 164));
                    canvas.drawRoundRect(cropRect, cursorY, cursorY, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.rgb(0, 132, 164));
                    // The marker dot has a 4dp radius and is placed 8dp in from the ring's
                    // top-right corner.
                    canvas.drawCircle(cropRect.right - dp(8), cropRect.top + dp(8), dp(4), paint);
                }
            }
        }
        System.nanoTime();
        // The scale bar and info card come last, so they appear above everything else in the
        // frame.
        drawScaleBar(canvas);
        drawInfoCard(canvas);
        System.nanoTime();
    }
}
