/*
 * Draws map overlays on an Android View and prepares the lists they are drawn from. Route segments
 * are projected to screen coordinates. Direction arrows are clipped to a rectangle and to the
 * padded view, then stroked with a contrasting halo. Tiles are painted as bitmaps or as outlined
 * text. collectDrawables and filterByType gather items of one type code and sort them only when
 * they are out of order, adding their timings to public counters. Scratch arrays, paths and paints
 * are shared fields reused on every call, so drawing calls must not overlap, and a null
 * renderOptions always falls back to fixed defaults.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import app.chart.GlyphShape;
import app.chart.MapObject;
import app.chart.PcPointIcon;
import app.chart.PointLabel;
import app.chart.RenderOptions;
import app.geo.LatLng;
import app.geo.MapProjection;
import app.geo.MapTypes;
import app.track.Decryptor;
import app.track.GeoUtils;
import app.track.NavigationJournal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * All state is held in public mutable fields; the buffers and paints below are reused by every
 * draw call rather than allocated per frame.
 */
public final class MapView extends View
{

    public int cachedZoom;

    public boolean dirty;

    public int cachedCount;

    public Decryptor labelLayer;

    public int darkColorSet;

    /**
     * Running total of nanoseconds spent building lists in collectDrawables; each call adds to it
     * and nothing here resets it.
     */
    public long collectNanos;

    /**
     * Running total of nanoseconds collectDrawables spends on its order check and any sort,
     * including calls where no sort runs.
     */
    public long collectSortNanos;

    /**
     * Counts collectDrawables calls whose list needed no sort, meaning it was already in order or
     * had fewer than two items.
     */
    public int presortedCount;

    /**
     * Running total of nanoseconds spent in filterByType's filtering pass, including calls that
     * return early on null or empty input.
     */
    public long filterNanos;

    /**
     * Running total of nanoseconds spent on filterByType's order check and sort; it is not updated
     * when the input or the filtered result is empty.
     */
    public long filterSortNanos;

    /**
     * Chooses the halo behind arrows in drawArrow: black at alpha 190 when set, white at alpha 220
     * otherwise.
     */
    public boolean nightMode;

    public int fontSizeDelta;

    public float zoomFactor;

    public int selectedIndex;

    public float rotationDeg;

    public NavigationJournal cachedTrack;

    public boolean animating;

    public float cursorSize;

    public boolean antialiasing;

    public boolean followMode;

    public boolean showArrows;

    /**
     * drawSegment clears this before projecting either endpoint, so a call whose projection fails
     * always leaves it false.
     */
    public boolean visible;

    public float cachedScale;

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG; drawLabel resets style, size, bold and colour on every use,
     * so earlier settings do not carry over.
     */
    public final Paint textPaint = new Paint(1);

    /**
     * Shared by both strokes and both head strokes in drawArrow, which resets shader, xfermode and
     * path effect first.
     */
    public final Paint strokePaint = new Paint(1);

    public final RectF tempBounds = new RectF();

    public final RectF bounds = new RectF();

    public final RectF clipRect = new RectF();

    public final Path path = new Path();

    public final Matrix transform;

    public final float[] matrixValues;

    public final float[] dragPoints;

    /**
     * Rewound at the start of drawSegment, so each call starts from an empty path.
     */
    public final Path routePath;

    /**
     * Holds the two open strokes of the arrowhead that drawArrow builds, and is rewound before
     * each use.
     */
    public final Path clipPath;

    public final Paint.FontMetrics fontMetrics;

    public final float[] pointsBuffer;

    public final float[] scratchPoints;

    public float[] cachedPoints;

    /**
     * drawSegment writes the projected screen x and y of the start node into indices 0 and 1.
     */
    public final float[] segmentStart;

    /**
     * drawSegment writes the projected screen x and y of the end node into indices 0 and 1.
     */
    public final float[] edgeBuffer;

    /**
     * drawClippedArrow keeps the start point in indices 0 and 1 and the offset point in indices 2
     * and 3, clipping and transforming them in place.
     */
    public final float[] arrowPoints;

    /**
     * drawArrow writes the clipped endpoints into indices 0 to 3; when this is null or shorter
     * than four entries, nothing is drawn.
     */
    public final float[] hullBuffer;

    public final Matrix matrix;

    public final float[] scratchValues;

    public float[] cachedPoints2;

    public int batchSize;

    public int markerCount;

    public Polyline activeTask;

    public long lastDrawTime;

    public Polyline hoverItem;

    public final float[] anchorBuffer2;

    /**
     * Used by drawClippedArrow to clip the start and offset points to a single segment and to
     * transform them to screen coordinates.
     */
    public final ViewProjection hitTester;

    /**
     * May be null. Readers then use defaults: labels and symbols shown, text scale 1.5, density
     * mode 0, and a distance limit of -1 before normalisation.
     */
    public RenderOptions renderOptions;

    /**
     * Volatile, so a projection assigned by updateViewport becomes visible to other threads; it is
     * replaced with the result of withCenter rather than changed in place.
     */
    public volatile MapProjection projection;

    public int columnCount;

    public int clusterCount;

    public double centerLat;

    public int arrowMode;

    public final LinkedHashMap tileCache;

    /**
     * Projects both nodes into the scratch arrays and appends one track segment between their
     * screen positions; if either projection fails, the call returns with routePath empty.
     */
    public final void drawSegment(LatLng start,
                                  LatLng end)
    {
        // Rewinding first means a failed projection leaves no geometry from an earlier call in
        // routePath.
        routePath.rewind();
        visible = false;
        float[] x = segmentStart;
        if (!projectNode(
            start,
            x
        ))
        {
            return;
        }
        float[] triplet = edgeBuffer;
        if (!projectNode(
            end,
            triplet
        ))
        {
            return;
        }
        // The start screen point is passed as (x[0], x[1]) and the end as (triplet[0],
        // triplet[1]).
        appendTrackSegment(
            x[0],
            x[1],
            triplet[0],
            triplet[1]
        );
    }

    /**
     * Draws an arrow from (x, y) along heading, limited both to maxLength and to where it leaves
     * the rectangle given by left, top, right and bottom. A second point 64 units along the
     * heading is computed, the pair is clipped and transformed by hitTester, and the resulting
     * direction vector is rescaled to the allowed length before being handed to drawArrow.
     */
    public final void drawClippedArrow(Canvas canvas,
                                       float x,
                                       float y,
                                       float heading,
                                       float maxLength,
                                       int widthLevel,
                                       int color,
                                       float left,
                                       float top,
                                       float right,
                                       float bottom)
    {
        float[] z = arrowPoints;
        z[0] = x;
        z[1] = y;
        // The reads of z[2] and z[3] below depend on offsetPoint having filled them; a false
        // return ends the call with nothing drawn.
        if (!GeoUtils.offsetPoint(
            x,
            y,
            heading,
            64.0F,
            z
        ))
        {
            return;
        }
        ViewProjection projector = hitTester;
        // Unless clipSegments reports exactly one segment for the pair, no arrow is drawn.
        if (projector.clipSegments(
            z,
            1
        ) != 1)
        {
            return;
        }
        // Both points are transformed in place, so all lengths from here on are in screen units.
        projector.transformPoints(
            z,
            2
        );
        float dxArrow = z[2] - z[0];
        float dyArrow = z[3] - z[1];
        float lengthToArrowHead = (float) Math.hypot(
            dxArrow,
            dyArrow
        );
        // Points that coincide after transforming would leave the direction undefined and make the
        // later division by lengthToArrowHead unsafe, so they are rejected.
        if (!Float.isFinite(lengthToArrowHead) || lengthToArrowHead <= 0.01f)
        {
            return;
        }
        float x0 = z[0];
        float y0 = z[1];
        // Distance along the arrow direction until it leaves the given bounds; 0 when the start lies outside.
        float distanceToEdge = 0f;
        // The distance is measured only when every input is finite, the rectangle has positive
        // width and height, and the start lies inside or on it; otherwise distanceToEdge stays 0
        // and no arrow is drawn.
        if (Float.isFinite(x0) && Float.isFinite(y0) && Float.isFinite(dxArrow) &&
            Float.isFinite(dyArrow) && Float.isFinite(left) && Float.isFinite(top) &&
            Float.isFinite(right) && Float.isFinite(bottom) && !(right <= left) && !(bottom <= top) &&
            !(x0 < left) && !(x0 > right) && !(y0 < top) && !(y0 > bottom))
        {
            float distanceToEdge2 =
                (float) Math.hypot(
                    dxArrow,
                    dyArrow
                );
            if (Float.isFinite(
                distanceToEdge2
            ) && !(distanceToEdge2 <= 0.0001f))
            {
                // Unit direction, so the per-axis divisions below give distances along the ray
                // itself.
                float f = dxArrow / distanceToEdge2;
                float g = dyArrow / distanceToEdge2;
                float limit = Float.POSITIVE_INFINITY;
                // Exit distance from the box: on each axis whose component exceeds 1e-4, take the
                // distance to the edge the ray is heading toward, and keep the smaller value. For
                // example, start (10, 10) in a 0 to 100 box with direction (0.6, 0.8) gives 90/0.6
                // = 150 for x and 90/0.8 = 112.5 for y, so the limit is 112.5.
                if (f > 1.0E-4f)
                {
                    limit =
                        Math.min(
                            Float.POSITIVE_INFINITY,
                            (right - x0) / f
                        );
                }
                else if (f < -1.0E-4f)
                {
                    limit =
                        Math.min(
                            Float.POSITIVE_INFINITY,
                            (left - x0) / f
                        );
                }
                if (g > 1.0E-4f)
                {
                    limit =
                        Math.min(
                            limit,
                            (bottom - y0) / g
                        );
                }
                else if (g < -1.0E-4f)
                {
                    limit =
                        Math.min(
                            limit,
                            (top - y0) / g
                        );
                }
                // A start point on the edge and heading outward gives a limit of 0, which is not
                // accepted, so no arrow is drawn.
                if (Float.isFinite(limit) && limit > 0f)
                {
                    distanceToEdge = limit;
                }
            }
        }
        // Continuing the example, a maxLength of 80 against an edge distance of 112.5 gives an
        // arrow 80 long.
        float arrowLen =
            Math.min(
                maxLength,
                distanceToEdge
            );
        if (!Float.isFinite(arrowLen) || arrowLen <= 0.01f)
        {
            return;
        }
        // Rescales the transformed vector so the tip lands arrowLen from the start; for example, a
        // vector 40 long with arrowLen 80 gives a scale of 2.
        float scale = arrowLen / lengthToArrowHead;
        float ax = z[0];
        float ay = z[1];
        drawArrow(
            canvas,
            ax,
            ay,
            dxArrow * scale + ax,
            dyArrow * scale + ay,
            widthLevel,
            color
        );
    }

    /**
     * The text scale from the options, or 1.5 without options, is passed through clampZoom, with
     * 1.5 as its second argument.
     */
    public final float getLineWidth()
    {
        RenderOptions options = renderOptions;
        return clampZoom(
            options == null
                ? 1.5F
                : options.textScale,
            1.5F
        );
    }

    /**
     * Moves the projection center to resolveFocusNode's position unless the current center is
     * already within the move gate, and returns whether it moved. A null current center always
     * moves.
     */
    public final boolean updateViewport()
    {
        LatLng center = resolveFocusNode();
        LatLng current = projection.center;
        // The gate is the larger of 0.2 and 18% of the resolution: a resolution of 5 gives 0.9,
        // and a resolution of 1 gives 0.18, which is raised to 0.2. Small shifts of the focus
        // therefore do not re-centre the view.
        double moveGate = Math.max(
            0.2d,
            projection.resolution * 0.18d
        );
        if (current != null &&
            LatLng.distance(current, center) <=
                moveGate)
        {
            return false;
        }
        projection = projection.withCenter(center);
        return true;
    }

    /**
     * Gathers the items of one typeCode into LabelItems from shapes, objects, icons and labels, in
     * that order. Shapes are tagged 0, or 2 when smooth; objects 1, icons 3, labels 4. sourceIndex
     * counts only accepted items, so it runs 0 to n-1 in insertion order and that order can still
     * be recovered after the sort.
     */
    public final ArrayList<LabelItem> collectDrawables(List<GlyphShape> shapes,
                                                       List<MapObject> objects,
                                                       List<PcPointIcon> icons,
                                                       List<PointLabel> labels,
                                                       int typeCode,
                                                       boolean skipSearch)
    {
        long collectStart = System.nanoTime();
        long estimate;
        // The capacity hint counts shapes only for type codes 1 and 8, objects only for 2, and
        // icons plus labels only for 3. Items beyond the hint still fit because the list grows.
        if (typeCode != 1 && typeCode != 8)
        {
            estimate = 0L;
        }
        else
        {
            estimate = shapes == null
                ? 0
                : shapes.size();
        }
        if (typeCode == 2)
        {
            estimate += objects == null
                ? 0
                : objects.size();
        }
        if (typeCode == 3)
        {
            estimate = estimate + (icons == null
                ? 0
                : icons.size()) + (labels == null
                ? 0
                : labels.size());
        }
        // Both Math.max calls reduce to constants, so the capacity is clamped to 16 through
        // 120000: an estimate of 5 gives 16, 500 gives 500, and 200000 gives 120000.
        int minCapacity = Math.max(
            0,
            16
        );
        int maxCapacity = Math.max(
            minCapacity,
            120000
        );
        int initialCapacity = estimate <= minCapacity ? minCapacity
            : estimate >= maxCapacity ? maxCapacity : (int) estimate;
        ArrayList<LabelItem> arrayList =
            new ArrayList<>(
                initialCapacity
            );
        int sourceIndex = 0;
        RenderOptions options = renderOptions;
        // Shapes are included when there are no options or showLabels is set.
        if ((options == null || options.showLabels) && shapes != null)
        {
            for (GlyphShape shape : shapes)
            {
                // The two bounds together require lineJoin to equal typeCode.
                if (shape != null &&
                    shape.lineJoin >= typeCode &&
                    shape.lineJoin <= typeCode)
                {
                    // Smooth shapes are dropped entirely while roads are hidden; when kept, they
                    // differ from other shapes only in the tag 2 instead of 0.
                    boolean yellowColor =
                        shape.smooth;
                    if (yellowColor)
                    {
                        RenderOptions roadOptions = renderOptions;
                        if (roadOptions != null && !roadOptions.showRoads)
                        {
                            continue;
                        }
                    }
                    LabelItem item;
                    if (yellowColor)
                    {
                        item =
                            new LabelItem(
                                2,
                                sourceIndex,
                                shape,
                                null,
                                null,
                                null,
                                shape.miterLimit,
                                shape.dashWidth,
                                shape.lineCap,
                                shape.closed,
                                shape.fillRule,
                                shape.shapeType,
                                shape.offsetX,
                                shape.offsetY,
                                shape.opacity
                            );
                        ++sourceIndex;
                    }
                    else
                    {
                        item =
                            new LabelItem(
                                0,
                                sourceIndex,
                                shape,
                                null,
                                null,
                                null,
                                shape.miterLimit,
                                shape.dashWidth,
                                shape.lineCap,
                                shape.closed,
                                shape.fillRule,
                                shape.shapeType,
                                shape.offsetX,
                                shape.offsetY,
                                shape.opacity
                            );
                        ++sourceIndex;
                    }
                    arrayList.add(
                        item
                    );
                }
            }
        }
        RenderOptions symbolOptions = renderOptions;
        // Objects are included when there are no options or showSymbols is set, and only those
        // whose kind equals typeCode are kept.
        if ((symbolOptions == null || symbolOptions.showSymbols) && objects != null)
        {
            for (MapObject waypoint : objects)
            {
                if (waypoint != null && waypoint.kind == typeCode)
                {
                    LabelItem item =
                        new LabelItem(
                            1,
                            sourceIndex,
                            null,
                            waypoint,
                            null,
                            null,
                            waypoint.styleId,
                            waypoint.zLevel,
                            -1,
                            waypoint.enabled,
                            waypoint.metricsIndex,
                            waypoint.maskRem,
                            waypoint.maskBase,
                            waypoint.typeCode,
                            waypoint.colorIndex
                        );
                    arrayList.add(
                        item
                    );
                    ++sourceIndex;
                }
            }
        }
        // Icons depend only on isIdleState(), not on renderOptions.
        if (isIdleState() &&
            icons != null)
        {
            for (PcPointIcon item : icons)
            {
                if (item != null && item.mode == typeCode)
                {
                    LabelItem a =
                        new LabelItem(
                            3,
                            sourceIndex,
                            null,
                            null,
                            item,
                            null,
                            item.word36,
                            item.flagsWord,
                            -1,
                            item.hidden,
                            item.rowSpan,
                            item.colSpan,
                            item.zOrder,
                            item.stride,
                            item.rank
                        );
                    arrayList.add(
                        a
                    );
                    ++sourceIndex;
                }
            }
        }
        if (labels != null)
        {
            for (PointLabel item : labels)
            {
                // Labels are not gated by any option; they are kept when the mode matches and
                // isPointVisible accepts them.
                if (item == null || item.mode != typeCode || !isPointVisible(item))
                {
                    continue;
                }
                LabelItem a =
                    new LabelItem(
                        4,
                        sourceIndex,
                        null,
                        null,
                        null,
                        item,
                        item.word,
                        item.extraFlags,
                        -1,
                        item.enabled,
                        item.lowRange,
                        item.highRange,
                        item.scaleIndex,
                        item.styleIndex,
                        item.anchorIndex
                    );
                arrayList.add(
                    a
                );
                ++sourceIndex;
            }
        }
        long prevCollect = collectNanos;
        collectNanos = System.nanoTime() - collectStart + prevCollect;

        // Only sort when the collected items are not already in order.
        long sortStart = System.nanoTime();
        // Compares neighbours with compareTargets. The first pair out of order triggers a full
        // sort with MapComparator mode 0 and ends the scan. For example, with A ≤ B but B > C, the
        // sort starts at k = 2, and presortedCount is only bumped when no pair is out of order.
        if (arrayList.size() >= 2)
        {
            LabelItem prev = arrayList.get(0);
            int k = 1;
            while (true)
            {
                if (k >= arrayList.size())
                {
                    presortedCount++;
                    break;
                }
                LabelItem cur = arrayList.get(k);
                if (compareTargets(prev, cur) > 0)
                {
                    Collections.sort(arrayList, new MapComparator(this, 0));
                    break;
                }
                k++;
                prev = cur;
            }
        }
        else
        {
            presortedCount++;
        }
        long prevSort = collectSortNanos;
        // The time added here covers the scan even when no sort ran.
        collectSortNanos = System.nanoTime() - sortStart + prevSort;

        return arrayList;
    }

    /**
     * Clips the line from start to end against the view bounds widened by a margin, then strokes
     * the shaft and a two-stroke head. Each stroke is drawn first as a wider halo and then in the
     * given colour at alpha 238.
     */
    public final void drawArrow(Canvas canvas,
                                float startX,
                                float startY,
                                float endX,
                                float endY,
                                int widthLevel,
                                int color)
    {
        float[] x = hullBuffer;
        if (x != null && x.length >= 4 &&
            Float.isFinite(
                startX
            ) && Float.isFinite(startY) && Float.isFinite(endX) &&
            Float.isFinite(endY))
        {
            // The margin is the larger of dpToPx(96) and 8% of the larger view side; for example,
            // a view 1920 px tall gives 153.6 px when that exceeds dpToPx(96). The margin keeps
            // the tip of an arrow that runs slightly off screen in its true place instead of
            // moving it to the visible edge.
            double clipMargin =
                Math.max(
                    dpToPx(96),
                    Math.max(
                        getWidth(),
                        getHeight()
                    ) * 0.08d
                );
            double clipLeft = -clipMargin;
            double clipTop = -clipMargin;
            double clipRight = getWidth() + clipMargin;
            double clipBottom = getHeight() + clipMargin;
            double sx = startX;
            double sy = startY;
            int startCode = computeOutcode(
                sx,
                sy,
                clipLeft,
                clipTop,
                clipRight,
                clipBottom
            );
            double tx = endX;
            double ty = endY;
            int endCode = computeOutcode(
                tx,
                ty,
                clipLeft,
                clipTop,
                clipRight,
                clipBottom
            );
            // Clip the line to the padded view bounds (Cohen-Sutherland), then draw it with its head.
            for (int i = 0; i < 10; i++)
            {
                // Both outcodes are zero, so both ends lie inside the padded bounds and the line
                // is drawn; a line not settled within the ten passes is never drawn.
                if ((startCode | endCode) == 0)
                {
                    float x0 = (float) sx;
                    x[0] = x0;
                    float y0 = (float) sy;
                    x[1] = y0;
                    float ax = (float) tx;
                    x[2] = ax;
                    float ay = (float) ty;
                    x[3] = ay;
                    float dx = ax - x0, dy = ay - y0;
                    float len = (float) Math.hypot(
                        dx,
                        dy
                    );
                    // A clipped shaft shorter than 6 dp is not drawn at all.
                    if (!Float.isFinite(len) || len < dpToPx(6))
                    {
                        return;
                    }
                    float strokeWidth = dpToPx(
                        GeoUtils.clampLevel(
                            widthLevel
                        )
                    );
                    // Every setting another draw could have left on the shared paint is cleared
                    // before stroking.
                    Paint p = strokePaint;
                    p.setShader(null);
                    p.setXfermode(null);
                    p.setPathEffect(null);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    // The halo is drawn 2 dp wider than the coloured stroke, so the colour sits on
                    // a contrasting outline against any background.
                    p.setColor(nightMode ? Color.BLACK : Color.WHITE);
                    p.setAlpha(nightMode ? 190 : 220);
                    p.setStrokeWidth(dpToPx(2) + strokeWidth);
                    canvas.drawLine(
                        x0,
                        y0,
                        ax,
                        ay,
                        p
                    );
                    p.setColor(color);
                    p.setAlpha(238);
                    p.setStrokeWidth(strokeWidth);
                    canvas.drawLine(
                        x0,
                        y0,
                        ax,
                        ay,
                        p
                    );
                    // A shaft between 6 dp and 18 dp long is drawn without a head.
                    if (len < dpToPx(18))
                    {
                        return;
                    }
                    float ux = dx / len, uy = dy / len;
                    // The head length is 20% of the shaft, kept between 8 dp and 16 dp: a 60 dp
                    // shaft gives 12, a 30 dp shaft gives 8, and a 100 dp shaft gives 16.
                    float head =
                        Math.min(
                            dpToPx(16),
                            Math.max(
                                dpToPx(8),
                                len * 0.2f
                            )
                        );
                    float side = 0.52f * head;
                    // (hx, hy) is the point head units back from the tip along the shaft, and (px,
                    // py) is the shaft direction turned 90 degrees and scaled to side, so the
                    // barbs end at that point plus and minus (px, py).
                    float hx = ax - ux * head, hy = ay - head * uy;
                    float px = -uy * side, py = ux * side;
                    // Two separate moveTo and lineTo subpaths make an open V that is stroked, not
                    // filled.
                    Path localClipPath = this.clipPath;
                    localClipPath.rewind();
                    localClipPath.moveTo(
                        ax,
                        ay
                    );
                    localClipPath.lineTo(
                        hx + px,
                        hy + py
                    );
                    localClipPath.moveTo(
                        ax,
                        ay
                    );
                    localClipPath.lineTo(
                        hx - px,
                        hy - py
                    );
                    p.setColor(nightMode ? Color.BLACK : Color.WHITE);
                    p.setAlpha(nightMode ? 190 : 220);
                    p.setStrokeWidth(dpToPx(2) + strokeWidth);
                    canvas.drawPath(
                        localClipPath,
                        p
                    );
                    p.setColor(color);
                    p.setAlpha(238);
                    p.setStrokeWidth(strokeWidth);
                    canvas.drawPath(
                        localClipPath,
                        p
                    );
                    return;
                }
                // When both ends share an outside bit, they lie beyond the same edge and the line
                // is rejected.
                if ((startCode & endCode) != 0)
                {
                    return;
                }
                // The end that lies outside is moved, with the start taken first; equal non-zero
                // codes were already rejected above, so the flags == startCode test below picks
                // the right end.
                int flags = startCode != 0 ? startCode : endCode;

                double vx;

                double vy;
                // Each bit is resolved against the edge its branch uses: 8 against clipBottom, 4
                // against clipTop, 2 against clipRight, and any other against clipLeft. For
                // example, (-200, 100) to (100, 100) with clipLeft at -50 moves the start to (-50,
                // 100).
                if ((flags & 8) != 0)
                {
                    // A horizontal line cannot reach a horizontal edge, so the call returns rather
                    // than divide by zero.
                    if (ty == sy)
                    {
                        return;
                    }
                    vx = sx + (tx - sx) * (clipBottom - sy) / (ty - sy);
                    vy = clipBottom;
                }
                else if ((flags & 4) != 0)
                {
                    if (ty == sy)
                    {
                        return;
                    }
                    vx = sx + (tx - sx) * (clipTop - sy) / (ty - sy);
                    vy = clipTop;
                }
                else if ((flags & 2) != 0)
                {
                    if (tx == sx)
                    {
                        return;
                    }
                    vy = sy + (ty - sy) * (clipRight - sx) / (tx - sx);
                    vx = clipRight;
                }
                else
                {
                    if (tx == sx)
                    {
                        return;
                    }
                    vy = sy + (ty - sy) * (clipLeft - sx) / (tx - sx);
                    vx = clipLeft;
                }
                // Protects against non-finite intersections when the endpoints are extreme.
                if (!Double.isFinite(
                    vx
                ) || !Double.isFinite(vy))
                {
                    return;
                }
                if (flags == startCode)
                {
                    startCode = computeOutcode(
                        vx,
                        vy,
                        clipLeft,
                        clipTop,
                        clipRight,
                        clipBottom
                    );
                    sx = vx;
                    sy = vy;
                }
                else
                {
                    endCode = computeOutcode(
                        vx,
                        vy,
                        clipLeft,
                        clipTop,
                        clipRight,
                        clipBottom
                    );
                    tx = vx;
                    ty = vy;
                }
            }
        }
    }

    /**
     * Returns false only when the label carries a distance that is finite and strictly above the
     * normalised limit. With a limit of 500, a distance of 500 passes and 500.1 fails. A null
     * label, a label without a distance, a NaN distance, or a negative limit always passes.
     */
    public final boolean withinDistanceLimit(PointLabel label)
    {
        RenderOptions options = renderOptions;
        float limit = RenderOptions.normalizeLimit(options == null ? -1.0F : options.distanceLimit);
        if (label != null && label.hasDistance && !(limit < 0.0F))
        {
            double distance = label.distance;
            if (!Double.isNaN(distance) && !Double.isInfinite(distance) && !(distance <= limit))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the non-null objects whose kind equals rawMode, in their input order, and sorts them
     * with MapComparator mode 1 only when compareRoutes finds a pair out of order. Null input,
     * empty input or no matches return the immutable Collections.emptyList(), so callers must not
     * add to the result.
     */
    public final List<MapObject> filterByType(List<MapObject> points,
                                              int rawMode)
    {
        long filterStart = System.nanoTime();
        if (points != null && !points.isEmpty())
        {
            long maxSafeLong = points.size();
            int minCapacity = Math.max(
                0,
                16
            );
            int maxCapacity = Math.max(
                minCapacity,
                65536
            );
            // The capacity is the input size clamped to 16 through 65536: 10 gives 16, and 100000
            // gives 65536.
            int initialCapacity = maxSafeLong <= minCapacity
                ? minCapacity : maxSafeLong >= maxCapacity ?
                maxCapacity : (int) maxSafeLong;
            ArrayList<MapObject> filtered =
                new ArrayList<>(initialCapacity);

            for (MapObject p : points)
            {
                if (p != null && p.kind == rawMode)
                {
                    filtered.add(
                        p
                    );
                }
            }
            // The filter time is recorded before the empty check, so calls with no matches still
            // count toward it.
            long prevFilter = filterNanos;
            filterNanos = System.nanoTime() - filterStart + prevFilter;
            if (filtered.isEmpty())
            {
                return Collections.emptyList();
            }
            long fitStart = System.nanoTime();
            if (filtered.size() >= 2)
            {
                MapObject prev = filtered.get(0);
                for (int i = 1; i < filtered.size(); i++)
                {
                    MapObject cur = filtered.get(i);
                    if (compareRoutes(prev, cur) > 0)
                    {
                        Collections.sort(
                            filtered,
                            new MapComparator(this, 1)
                        );
                        break;
                    }
                    prev = cur;
                }
            }
            long prevSort = filterSortNanos;
            filterSortNanos = System.nanoTime() - fitStart + prevSort;
            return filtered;
        }
        long prevFilter = filterNanos;
        filterNanos = System.nanoTime() - filterStart + prevFilter;
        return Collections.emptyList();
    }

    /**
     * A tile with no sourceName is drawn as its bitmap at (left, top) with basePaint, and skipped
     * if that bitmap is null or recycled. Otherwise its text is drawn with size tile.scaleY and
     * bold from tile.mirrored, at an offset of tile.zIndex and tile.scaleX from (left, top).
     */
    public final void drawLabel(Canvas canvas,
                                MapTile tile,
                                int left,
                                int top,
                                Paint basePaint)
    {
        String text = tile.sourceName;
        if (text == null)
        {
            Bitmap bitmap = tile.bitmap;
            if (bitmap != null && !bitmap.isRecycled())
            {
                canvas.drawBitmap(
                    bitmap,
                    left,
                    top,
                    basePaint
                );
            }
            return;
        }
        Paint p = textPaint;
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(tile.scaleY);
        p.setFakeBoldText(tile.mirrored);
        p.setColor(tile.offsetX);
        float x = left + tile.zIndex;
        float y = top + tile.scaleX;
        // The outline is stroked first in tile.offsetY with width tile.rotation, and the fill in
        // tile.offsetX is drawn over it, so the fill covers the inner half of the outline.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(tile.rotation);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(tile.offsetY);
        canvas.drawText(
            text,
            x,
            y,
            p
        );
        p.setStyle(Paint.Style.FILL);
        p.setColor(tile.offsetX);
        canvas.drawText(
            text,
            x,
            y,
            p
        );
    }

    /**
     * Passes the options' densityMode, or 0 without options, through MapTypes.validMapType.
     */
    public final int getMapType()
    {
        RenderOptions options = renderOptions;
        return MapTypes.validMapType(options == null
                                         ? 0
                                         : options.densityMode
        );
    }
}
