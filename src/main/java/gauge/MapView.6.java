/*
 * Draws map glyphs onto a Canvas and manages the caches behind them. Fill and stroke drawing share
 * one Paint and a few scratch Paths, so each draw sets style, shader and color before it paints.
 * Fills either tile a cached bitmap shader or use a solid color, and strokes are clipped segment
 * by segment against a padded rectangle. Icon and grid bitmaps live in two string-keyed
 * BitmapCache instances, and tile payloads live in a bank of at most two entries keyed by path. A
 * diagnostic pass runs drawFeatures once per mode, times each run and writes a one-line summary
 * into debugReport.
 */
package gauge;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import app.chart.FrameRequest;
import app.chart.GlyphShape;
import app.chart.PcPointIcon;
import app.chart.RenderOptions;
import app.chart.Span;
import app.geo.LatLng;
import geo.Viewport;
import app.track.GeoUtils;
import track.TrackSettings;
import track.TrackState;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MapView extends View {
    /**
     * Zeroed at the start of drawDebugStats along with the other lineBatch, entryCache and
     * lineOnly counters below, then read back into debugReport at the end of that call.
     */
    public int lineBatchDrawCalls;
    public int lineBatchStyleFlushes;
    public int headerHeight;
    public boolean attached;
    public int lineBatchLimitFlushes;
    public int lineBatchViewportCulls;
    public long entryCacheBuildNanos;
    public long entryCacheSortNanos;
    /**
     * Incremented by resetCaches under lock, so every reset moves it to a new value.
     */
    public long generation;
    public int entryCacheHits;
    public int entryCacheMisses;
    public int entryCacheSortSkips;
    public long lineOnlyBuildNanos;
    public long lineOnlySortNanos;
    public int lineOnlyCacheHits;
    public int lineOnlyCacheMisses;
    public LayoutSnapshot cachedLayout;
    public boolean touchDown;
    public int touchSlop;
    public double zoomScale;
    public boolean scrolling;
    public boolean flinging;
    public boolean dirty2;
    public int bottomInset;
    public boolean manualPan;
    public boolean layoutPending;
    public int topInset;
    public float lastTouchX;
    public int rightInset;
    public int footerHeight;
    public float lastTouchY;
    public int leftInset;
    public int sidebarWidth;
    public float textScale;
    public TrackState trackState;
    public boolean panelVisible;
    public boolean nightMode;
    public float density;
    /**
     * Shared by drawFill and drawStroke, which each set style, shader and color before drawing;
     * drawFill clears shader and xfermode in a finally block so the next user does not inherit its
     * bitmap shader.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF workRect = new RectF();
    /**
     * Scratch path that drawFill rewinds and rebuilds when a glyph has no prepared fill paths; its
     * contents are only valid during that call.
     */
    public final Path fillPath = new Path();
    /**
     * Scratch path that drawStroke rewinds and fills with clipped segments when a glyph has no
     * prepared strokePath.
     */
    public final Path linePath = new Path();
    public final Matrix matrix;
    public final float[] matrixValues;
    public final Path routePath;
    public final Path trackPath;
    public final Path arrowPath;
    public final RectF menuBounds;
    public final Paint.FontMetrics fontMetrics;
    public final Paint.FontMetrics labelFontMetrics;
    public final String[] labelTexts;
    public final String[] valueTexts;
    public final String[] unitTexts;
    public int labelCount;
    public final RectF footerBounds;
    /**
     * Reused by drawStroke to hold the clip rectangle grown by the stroke width, so no RectF is
     * allocated per stroke.
     */
    public final RectF tempBounds;
    public final float[] srcPoints;
    public final float[] dstPoints;
    public float[] linePoints;
    public final float[] touchPoint;
    public final float[] mappedPoint;
    public final float[] cornerPoints;
    public final float[] hitPoint;
    public final Matrix inverseMatrix;
    public final float[] inverseValues;
    public int touchMode;
    public TouchSample downSample;
    public long downTime;
    public TouchSample lastSample;
    /**
     * Used by drawStroke as a four-float segment buffer (x1, y1, x2, y2); a fresh array is used
     * instead when this one is null or shorter than four.
     */
    public final float[] anchorBuffer2;
    public final float[] anchorBuffer;
    /**
     * Bitmaps for point icons, keyed by the key passed to loadBitmap.
     */
    public final BitmapCache bitmapCache;
    /**
     * Bitmaps for grid-filled glyphs, keyed by GlyphShape.key.
     */
    public final BitmapCache bitmapCache2;
    /**
     * May be null: drawDebugStats and pointIconScale fall back to defaults, but drawFill reads it
     * without a check when it recolors a mode-2 fill.
     */
    public RenderOptions renderOptions;
    public volatile Viewport projection;
    public LatLng center;
    public int selectedIndex;
    public int hoverIndex;
    public double panOffsetX;
    public double panOffsetY;
    public long lastDrawTime;
    public String statusText;
    public String titleText;
    public TrackSettings settings;
    /**
     * A negative value makes clampedTop use the view height minus bottomInset instead.
     */
    public int contentBottom;
    public int frameCount;
    public boolean autoCenter;
    public String debugReport;
    public final LinkedHashMap labelCache;
    public HashMap iconCache;
    /**
     * Maps a path string to its TileIndex; cachePayload keeps at most two entries and evicts the
     * one its iterator returns first.
     */
    public final LinkedHashMap layerCaches;
    public final HashSet pendingKeys;
    public final HashSet readyKeys;
    public final HashSet failedKeys;
    public HashSet visibleKeys;
    public final ArrayList dirtyNodes;
    /**
     * Guards generation, the key sets, dirtyNodes and cachedLayout during resetCaches.
     */
    public final Object lock;
    public boolean matrixDirty;
    public final Object drawLock2;
    public final Object bitmapLock;

    // Keeps at most two payload banks; older ones are released in insertion order.
    public final void cachePayload(String path, HashMap tiles, HashMap tileInfo, HashSet pending, long tileBytes, long infoBytes) {
        // A null path becomes the empty string, so null and empty both take the discard branch
        // below.
        String key = path == null ? "" : path;
        // With no key the payload cannot be stored, so its tile maps are cleared right away and
        // nothing enters the bank.
        if (key.length() == 0) {
            clearAllW(tiles); clearAllV(tileInfo);
            return;
        }
        // Removing before putting drops the old slot, so a path stored again moves to the end of
        // the iteration order and is the last to be evicted.
        TileIndex old = (TileIndex) layerCaches.remove(key);
        // The replaced TileIndex is emptied so nothing can still reach its tiles after the new
        // bank takes its place.
        if (old != null) {
            clearAllW(old.tiles);
            clearAllV(old.tileInfo);
            old.pending.clear();
        }
        layerCaches.put(key, new TileIndex(tiles, tileInfo, pending, tileBytes, infoBytes));
        // Example: the bank holds A and B and C is added; the size becomes three, A comes first
        // from the iterator and is evicted, leaving B and C.
        while (layerCaches.size() > 2) {
            Map.Entry it = (Map.Entry) layerCaches.entrySet().iterator().next();
            layerCaches.remove(it.getKey());
            TileIndex evicted = (TileIndex) it.getValue();
            // The logged byte count is the sum of the tile and info byte sizes the evicted bank
            // was stored with, or zero if its value was null.
            long bytes = evicted == null ? 0L : evicted.tileBytes + evicted.infoBytes;
            if (evicted != null) {
                clearAllW(evicted.tiles);
                clearAllV(evicted.tileInfo);
                evicted.pending.clear();
            }
            Log.i("MfdClean", "pc-world-node-payload-bank state=evict retained=" + layerCaches.size() + " bytes=" + bytes);
        }
    }

    // Bit 1: animating, bit 2: within the active hover window, bit 4: settled, bit 8: within the last render range.
    public final int tileFlags(long t) {
        // Bit 1 comes only from shouldAnimate; the other bits are ORed on in order.
        int mask = shouldAnimate(t) ? 1 : 0;
        TrackSettings active = settings;
        // Bit 2 needs settings to be non-null and active; the 15_000_000_000L bound is passed
        // straight to GeoUtils.isWithinTimeDelta.
        if (active != null && active.isActive() && GeoUtils.isWithinTimeDelta(t, settings.hoverCursor,
                System.currentTimeMillis(), settings.fastScroll, 15_000_000_000L)) mask |= 2;
        if (isSettled(t)) mask |= 4;
        TrackSettings last = settings;
        // When the last-range test passes, bit 8 is added and the result returned at once.
        // Example: animating and settled but outside both windows gives 1 | 4 = 5.
        if (last != null && last.useLast && GeoUtils.isWithinTimeDelta(t, last.renderRange, 0L, 0L, 5_000_000_000L))
            return mask | 8;
        return mask;
    }

    public final void drawFill(Canvas c, GlyphShape i) {
        // Nothing is drawn for a null glyph, a glyph without fill, or one with no fill contours,
        // even if it has prepared fill paths.
        if (i == null || !i.hasFill() || i.fillContours.isEmpty()) return;
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        // Grid glyphs are painted with a repeating bitmap shader built from gridValues, so the
        // pattern tiles across the whole fill area.
        if (i.hasGrid()) {
            p.setXfermode(null);
            final BitmapCache rs = bitmapCache2;
            String rk = i.key;
            Bitmap tx = rs.get(rk);
            // A cached bitmap that was recycled elsewhere can no longer be drawn, so it is removed
            // and rebuilt from the glyph's pixel grid under the same key.
            if (tx == null || tx.isRecycled()) {
                if (tx != null) rs.remove(rk);
                tx = Bitmap.createBitmap(i.gridValues, i.gridWidth, i.gridHeight, Bitmap.Config.ARGB_8888);
                rs.put(rk, tx);
            }
            Shader sh = new BitmapShader(tx, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            p.setShader(sh);
            // Alpha is forced to full, so the shader bitmap's own alpha alone sets transparency.
            p.setAlpha(255);
        } else {
            p.setXfermode(null);
            p.setShader(null);
            long now = System.currentTimeMillis();
            // Only non-smooth glyphs with pathMode 2 can be recolored, and only while resolveTheme
            // returns 1 for the current time.
            boolean categoryTwoFill = !i.smooth && i.pathMode == 2;
            int fillArgb = i.colorArgb;
            if (categoryTwoFill && renderOptions.resolveTheme(now) == 1) {
                // Replace the fill with a blue-gray tone that gets lighter as the source luminance drops.
                float luma = ((fillArgb >>> 8) & 0xFF) * 0.7152f
                        + ((fillArgb >>> 16) & 0xFF) * 0.2126f
                        + (fillArgb & 0xFF) * 0.0722f;
                // Example: a white fill has luma 255, so dark is 0 and the color becomes r=6,
                // g=22, b=38; a black fill gives dark 1 and r=24, g=64, b=112. The source alpha
                // byte is kept.
                float dark = 1f - Math.max(0f, Math.min(1f, luma / 255f));
                int r = 6 + Math.round(dark * 18f);
                int g = 22 + Math.round(dark * 42f);
                int b = 38 + Math.round(dark * 74f);
                fillArgb = (fillArgb & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
            p.setColor(fillArgb);
            // The alpha is set from the color's top byte again, so the paint's alpha matches
            // fillArgb exactly.
            p.setAlpha((fillArgb >>> 24) & 0xff);
        }
        try {
            List<Path> prepared = i.fillPaths;
            // Prepared paths are drawn as they are, with null entries skipped; fillContours is
            // only used when the prepared list is empty.
            if (!prepared.isEmpty()) {
                for (Path preparedPath : prepared) {
                    if (preparedPath != null) c.drawPath(preparedPath, p);
                }
            } else {
                Path out = fillPath;
                out.rewind();
                // Even-odd filling lets inner contours cut holes in outer ones.
                out.setFillType(Path.FillType.EVEN_ODD);
                // The path is drawn only when buildPath reports success.
                if (buildPath(out, i.fillContours))
                    c.drawPath(out, p);
            }
        } finally {
            p.setShader(null);
            p.setXfermode(null);
        }
    }

    public final void resetCaches() {
        // Entering and leaving these empty blocks makes the reset wait until any thread holding
        // drawLock2 or bitmapLock has released it.
        synchronized (drawLock2) {
        }
        synchronized (bitmapLock) {
        }
        synchronized (lock) {
            // Bumping generation before the state is cleared gives work tagged with the old value
            // a way to tell that it no longer matches.
            generation++;
            refreshItems();
            dirtyNodes.clear();
            pendingKeys.clear();
            readyKeys.clear();
            failedKeys.clear();
            cachedLayout = null;
        }
    }

    public final void drawDebugStats(Canvas c, Viewport pp, List pts, List labels, FrameRequest quality, boolean ignoreCameraEpoch) {
        final List activeTaskItems = Collections.EMPTY_LIST;
        // Points count only when renderOptions is null or showLabels is on, and the list is
        // non-empty; symbols follow the same rule with showSymbols.
        boolean hasPoints = (renderOptions == null || renderOptions.showLabels) && pts != null && !pts.isEmpty();
        boolean hasAtlas = (renderOptions == null || renderOptions.showSymbols) && labels != null && !labels.isEmpty();
        boolean hasTasky = isIdleState() && activeTaskItems != null && !activeTaskItems.isEmpty();
        boolean hasTaskLines = (isLayerVisible() || isLabelsEnabled()) && activeTaskItems != null && !activeTaskItems.isEmpty();
        // With activeTaskItems bound to the empty list, the two task flags are false, so the pass
        // goes ahead only when points or labels qualify.
        if (!hasTasky && !hasPoints && !hasAtlas && !hasTaskLines) return;

        lineBatchDrawCalls = 0;
        lineBatchStyleFlushes = 0;
        lineBatchLimitFlushes = 0;
        lineBatchViewportCulls = 0;
        entryCacheBuildNanos = 0L;
        entryCacheSortNanos = 0L;
        entryCacheHits = 0;
        entryCacheMisses = 0;
        entryCacheSortSkips = 0;
        lineOnlyBuildNanos = 0L;
        lineOnlySortNanos = 0L;
        lineOnlyCacheHits = 0;
        lineOnlyCacheMisses = 0;
        // Size comes from the viewport if one is given, else from the view, and is forced to at
        // least 1 when it is not positive.
        float dprPointW = pp == null ? getWidth() : pp.width;
        float dprPointH = pp == null ? getHeight() : pp.height;
        if (dprPointW <= 0f) dprPointW = Math.max(1f, getWidth());
        if (dprPointH <= 0f) dprPointH = Math.max(1f, getHeight());
        float pcMapMinX = -512f;
        float pcMapMinY = -512f;
        float pcMapMaxX = dprPointW + 512f;
        float pcMapMaxY = dprPointH + 512f;
        // The cull rectangle is the viewport grown by 512 on every side; a 1080x1920 viewport
        // gives (-512, -512, 1592, 2432).
        RectF pointCull = new RectF(pcMapMinX, pcMapMinY, pcMapMaxX, pcMapMaxY);
        long t = System.nanoTime();
        // Modes run in the fixed order 1, 2, 3, then 8, each timed with System.nanoTime around its
        // drawFeatures call.
        PairResult m1 = drawFeatures(c, pp, pointCull, pts, labels, 1, quality, ignoreCameraEpoch);
        long d1 = System.nanoTime() - t;
        t = System.nanoTime();
        PairResult m2 = drawFeatures(c, pp, pointCull, pts, labels, 2, quality, ignoreCameraEpoch);
        long d2 = System.nanoTime() - t;
        t = System.nanoTime();
        PairResult m3 = drawFeatures(c, pp, pointCull, pts, labels, 3, quality, ignoreCameraEpoch);
        long d3 = System.nanoTime() - t;
        t = System.nanoTime();
        // Mode 8 is drawn only when ignoreCameraEpoch is set; otherwise a fresh PairResult stands
        // in so the sums below can still read its fields.
        PairResult m8 = ignoreCameraEpoch ? drawFeatures(c, pp, pointCull, pts, labels, 8, quality, ignoreCameraEpoch) : new PairResult();
        long d8 = System.nanoTime() - t;
        t = System.nanoTime();
        long dOther = System.nanoTime() - t;
        // Each total adds the four per-mode results; the per-mode values are also written out on
        // their own.
        int item40Mode1 = m1.item40, item40Mode2 = m2.item40, item40Mode3 = m3.item40, item40Mode8 = m8.item40;
        int item40 = item40Mode1 + item40Mode2 + item40Mode3 + item40Mode8;
        int lineMode1 = m1.lines, lineMode2 = m2.lines, lineMode3 = m3.lines, lineMode8 = m8.lines;
        int lineItems = lineMode1 + lineMode2 + lineMode3 + lineMode8;
        int iconMode1 = m1.pointIcons, iconMode2 = m2.pointIcons, iconMode3 = m3.pointIcons, iconMode8 = m8.pointIcons;
        int labelMode1 = m1.pointLabels, labelMode2 = m2.pointLabels, labelMode3 = m3.pointLabels, labelMode8 = m8.pointLabels;
        int pointItems = iconMode1 + iconMode2 + iconMode3 + iconMode8 + labelMode1 + labelMode2 + labelMode3 + labelMode8;
        int areaConfirmed = m1.areasConfirmed + m2.areasConfirmed + m3.areasConfirmed + m8.areasConfirmed;
        int areaMissing = m1.areasMissing + m2.areasMissing + m3.areasMissing + m8.areasMissing;
        int rawBoundaryAreas = m1.rawBoundaryAreas + m2.rawBoundaryAreas + m3.rawBoundaryAreas + m8.rawBoundaryAreas;
        int rawRectAreas = m1.rawRectAreas + m2.rawRectAreas + m3.rawRectAreas + m8.rawRectAreas;
        int longStripAreas = m1.longStripAreas + m2.longStripAreas + m3.longStripAreas + m8.longStripAreas;
        int dstOutDrawnAreas = 0 + 0 + 0 + 0;
        int opaqueFillAreas = m1.opaqueFillAreas + m2.opaqueFillAreas + m3.opaqueFillAreas + m8.opaqueFillAreas;
        int transparentFillAreas = m1.transparentFillAreas + m2.transparentFillAreas + m3.transparentFillAreas + m8.transparentFillAreas;
        int lightSectorAreas = m1.lightSectorAreas + m2.lightSectorAreas + m3.lightSectorAreas + m8.lightSectorAreas;
        String dstOutTarget = ignoreCameraEpoch
                ? "pc-49E800-mode8-offscreen-item40-target"
                : "pc-49E800-mode8-unbound-item40-skip-until-real-destination";
        // Locale.US keeps digits and decimal points the same whatever the device locale is.
        // Durations are integer milliseconds, so 2_500_000 ns shows as 2.
        debugReport = String.format(Locale.US,
                "pcRender2DTargets=2242AD0-active-item88-3 "
                        + "timingMs=m1:%d m2:%d sector:0 m3:%d m8:%d other:%d "
                        + "lineBatch=drawCalls:%d styleFlush:%d limitFlush:%d viewportCull:%d prepared:0 preparedSegments:0 styleGrouped:%s "
                        + "entryCache=hit:%d miss:%d build:%d sort:%d sortSkip:%d "
                        + "lineOnlyCache=hit:%d miss:%d build:%d sort:%d "
                        + "item40Modes1_2_3_8=%d mode1=%d mode2=%d sectorPass=0 mode3=%d mode8=%d lineModes1_2_3=%d lineMode1=%d lineMode2=%d lineMode3=%d lineMode8=%d "
                        + "pointModes1_2_3_8=%d pointIconMode1=%d pointIconMode2=%d pointIconMode3=%d pointIconMode8=%d "
                        + "pointLabelMode1=%d pointLabelMode2=%d pointLabelMode3=%d pointLabelMode8=%d pointOtherModes=%d "
                        + "area49AA30Confirmed=%d area49AA30Missing=%d rawBoundaryAreas=%d rawRectAreas=%d longStripAreas=%d destinationOutAreasDrawn=%d opaqueFillAreas=%d transparentFillAreas=%d lightSectorAreas=%d "
                        + "CHART_RESULT_PATCH_dstOutSkippedBeforeItem40=-1 "
                        + "unmappedModesNotDrawn=-1 unmappedLineModesNotDrawn=-1 unmappedPointModesNotDrawn=-1 "
                        + "drawOrder=pc-47CCE0-mode-tree-order drawEntryOrder=49AA30-before-source "
                        + "areaDraw=4A0B60-per-entry line=B2F3C0 point=B26430 "
                        + "dstOutTarget=%s",
                d1 / 1000000L, d2 / 1000000L, d3 / 1000000L, d8 / 1000000L, dOther / 1000000L,
                lineBatchDrawCalls, lineBatchStyleFlushes, lineBatchLimitFlushes, lineBatchViewportCulls, Boolean.toString(true),
                entryCacheHits, entryCacheMisses, entryCacheBuildNanos / 1000000L, entryCacheSortNanos / 1000000L, entryCacheSortSkips,
                lineOnlyCacheHits, lineOnlyCacheMisses, lineOnlyBuildNanos / 1000000L, lineOnlySortNanos / 1000000L,
                item40, item40Mode1, item40Mode2, item40Mode3, item40Mode8,
                lineItems, lineMode1, lineMode2, lineMode3, lineMode8,
                pointItems, iconMode1, iconMode2, iconMode3, iconMode8,
                labelMode1, labelMode2, labelMode3, labelMode8, 0,
                areaConfirmed, areaMissing, rawBoundaryAreas, rawRectAreas, longStripAreas, dstOutDrawnAreas,
                opaqueFillAreas, transparentFillAreas, lightSectorAreas,
                dstOutTarget);
        // The scale suffixes are appended only when the scale differs from 1, so the report stays
        // shorter in the default case.
        if (pointIconScale() != 1f) {
            debugReport += String.format(Locale.US, " pointIconDrawScale=x%.2f", pointIconScale());
        }
        if (getDensityScale() != 1f) {
            debugReport += String.format(Locale.US, " pointLabelTextScale=x%.2f", getDensityScale());
        }
        if (getLineWidth() != 1f) {
            debugReport += String.format(Locale.US, " depthLabelTextScale=x%.2f", getLineWidth());
        }
    }

    public final Bitmap loadBitmap(PcPointIcon image, String key) {
        // Without a key the bitmap cannot be cached, so each call makes a new bitmap from the
        // icon's pixels.
        if (key == null || key.length() == 0)
            return Bitmap.createBitmap(image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
        final BitmapCache atlas = bitmapCache;
        Bitmap bitmap = atlas.get(key);
        // A cached bitmap is reused only if it has not been recycled; otherwise a new one replaces
        // it under the same key.
        if (bitmap != null && !bitmap.isRecycled()) return bitmap;
        bitmap = Bitmap.createBitmap(image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
        atlas.put(key, bitmap);
        return bitmap;
    }

    public final int clampedTop() {
        // Example: height 1000, bottomInset 80 and contentBottom -1 give 920; a contentBottom of
        // 1200 is cut to 1000 by the next line.
        int clampedBottom = contentBottom < 0 ? getHeight() - bottomInset : contentBottom;
        // The result is at least getClampedHeight(), even when that is above the bottom limit.
        return Math.max(getClampedHeight(), Math.min(clampedBottom, getHeight()));
    }

    public final void updateTracking() {
        // Nothing happens unless settings is active; settings and projection must both be non-null
        // here.
        if (settings.isActive()) {
            autoCenter = true;
            manualPan = false;
            LatLng focus = resolveFocusNode();
            // The projection and center move to the focus before the matrix is rebuilt;
            // matrixDirty is set first so updateMatrix works from the new center.
            projection = projection.withCenter(focus);
            center = focus;
            dirty2 = false;
            matrixDirty = true;
            updateMatrix();
            updateFollowFlag();
            refreshMap();
            refreshMap2();
            invalidate();
        }
    }

    public final void drawStroke(Canvas c, GlyphShape i, RectF clip) {
        if (i == null || !i.hasStroke()) return;
        // Widths below 1 are raised to 1 so hairline strokes still show.
        float strokeWidth = Math.max(1.0f, i.strokeWidth);
        RectF safe = null;
        // An empty clip turns clipping off; otherwise the clip is grown outward by the stroke
        // width so strokes on the edge are not cut short.
        if (!clip.isEmpty()) {
            safe = tempBounds;
            safe.set(clip);
            float pad = -strokeWidth;
            safe.inset(pad, pad);
        }
        // A prepared strokePath is drawn as it is, with no clipping; the path is only built from
        // contours when none is prepared.
        Path out = i.strokePath;
        if (out == null) {
            out = linePath;
            out.rewind();
            out.setFillType(Path.FillType.EVEN_ODD);
            List<List<Span>> contours = i.contours;
            boolean drewAny = false;
            if (contours != null) {
                float[] segment = anchorBuffer2;
                if (segment == null || segment.length < 4) segment = new float[4];
                for (int ci = 0; ci < contours.size(); ci++) {
                    List<Boolean> contourFlags = i.contourFlags;
                    // Contours whose flag is TRUE are skipped; contours with no flag entry are
                    // drawn.
                    if (ci >= 0 && ci < contourFlags.size() && Boolean.TRUE.equals(contourFlags.get(ci))) continue;
                    List<Span> contour = contours.get(ci);
                    // A contour needs at least two points to make a segment.
                    if (contour == null || contour.size() < 2) continue;
                    float lastX = 0f, lastY = 0f;
                    Span prev = null;
                    boolean opened = false;
                    for (int pi = 0; pi < contour.size(); pi++) {
                        Span point = contour.get(pi);
                        if (point == null) continue;
                        // The first non-null point only opens the segment; each later point joins
                        // to the one before it, with null points skipped and not breaking the
                        // chain.
                        if (prev == null) {
                            prev = point;
                            continue;
                        }
                        // Span.start is used as x and Span.end as y for each point.
                        float ax = prev.start;
                        float ay = prev.end;
                        float bx = point.start;
                        float by = point.end;
                        clipped:
                        {
                            if (segment.length >= 4) {
                                if (safe != null && !safe.isEmpty()) {
                                    // Cohen-Sutherland clipping of the segment against the padded bounds.
                                    double x1 = ax;
                                    double y1 = ay;
                                    double x2 = bx;
                                    double y2 = by;
                                    int code1 = computeOutcode(x1, y1, safe);
                                    int code2 = computeOutcode(x2, y2, safe);
                                    while ((code1 | code2) != 0) {
                                        // Both ends lie outside the same edge, so the segment
                                        // misses the rectangle and is dropped by leaving the
                                        // labeled block.
                                        if ((code1 & code2) != 0) break clipped;
                                        int outside = code1 != 0 ? code1 : code2;
                                        double nx;
                                        double ny;
                                        // One outside end is moved onto the edge it crosses: bit 4
                                        // uses the top edge, bit 8 the bottom, and bit 2 the
                                        // right, with the left edge otherwise.
                                        if ((outside & 4) != 0) {
                                            // A segment parallel to the edge has no crossing
                                            // point, so it is dropped rather than divided by zero.
                                            if (y2 == y1) break clipped;
                                            ny = safe.top;
                                            nx = (ny - y1) * (x2 - x1) / (y2 - y1) + x1;
                                        } else if ((outside & 8) == 0) {
                                            if (x2 == x1) break clipped;
                                            nx = (outside & 2) != 0 ? safe.right : safe.left;
                                            // Example: clip (0,0,100,100) and a segment from
                                            // (50,50) to (150,50) with the right bit set on the
                                            // end give nx=100, ny=50, leaving (50,50) to (100,50).
                                            ny = (nx - x1) * (y2 - y1) / (x2 - x1) + y1;
                                        } else {
                                            if (y2 == y1) break clipped;
                                            ny = safe.bottom;
                                            nx = (ny - y1) * (x2 - x1) / (y2 - y1) + x1;
                                        }
                                        if (outside == code1) {
                                            x1 = nx;
                                            y1 = ny;
                                            code1 = computeOutcode(x1, y1, safe);
                                        } else {
                                            x2 = nx;
                                            y2 = ny;
                                            code2 = computeOutcode(x2, y2, safe);
                                        }
                                    }
                                    segment[0] = (float) x1;
                                    segment[1] = (float) y1;
                                    segment[2] = (float) x2;
                                    segment[3] = (float) y2;
                                } else {
                                    segment[0] = ax;
                                    segment[1] = ay;
                                    segment[2] = bx;
                                    segment[3] = by;
                                }
                                float startX = segment[0];
                                float startY = segment[1];
                                float endX = segment[2];
                                float endY = segment[3];
                                // Segments shorter than 0.01 on both axes are skipped, so a
                                // zero-length segment never adds a point to the path.
                                if (!(Math.abs(startX - endX) <= 0.01f) || !(Math.abs(startY - endY) <= 0.01f)) {
                                    // A new subpath is started only when this segment does not
                                    // begin where the last one ended, so runs of joined segments
                                    // stay one polyline.
                                    if (!opened || !(Math.abs(startX - lastX) <= 0.01f)
                                            || !(Math.abs(startY - lastY) <= 0.01f)) {
                                        out.moveTo(startX, startY);
                                    }
                                    out.lineTo(endX, endY);
                                    lastX = segment[2];
                                    lastY = segment[3];
                                    drewAny = true;
                                    opened = true;
                                }
                            }
                        }
                        prev = point;
                    }
                }
            }
            // If clipping or skipping left no segment, nothing is drawn and the paint is left as
            // it was.
            if (!drewAny) return;
        }
        Paint p = paint;
        p.setStyle(Paint.Style.STROKE);
        p.setShader(null);
        p.setStrokeWidth(strokeWidth);
        int strokeColor = i.strokeArgb;
        p.setColor(strokeColor);
        // Alpha is set from the color's top byte, matching how drawFill handles solid colors.
        p.setAlpha((strokeColor >>> 24) & 0xff);
        c.drawPath(out, p);
    }

    public final float pointIconScale() {
        // Uses labelScale when renderOptions is set, and 3 otherwise, before clampZoom is applied.
        return clampZoom(renderOptions == null ? 3f : renderOptions.labelScale, 3f);
    }

    public final int clampedX() {
        // Keeps leftInset inside the view's width: with width 500, an inset of 600 gives 500 and
        // an inset of -10 gives 0.
        return Math.max(0, Math.min(leftInset, getWidth()));
    }
}
