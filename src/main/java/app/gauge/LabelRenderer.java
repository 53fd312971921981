/*
 * Draws distance rings around a center point and puts each ring's text box on one of four diagonal
 * points of that ring, skipping spots where it would collide with a box already placed.
 * drawRangeRings draws whole circles around the projected center. drawRangeLines builds rings from
 * short segments in unprojected coordinates, clips them against the near plane and the view, and
 * then maps them to the screen. Both hand placement to drawLabel, which records boxes in
 * labelBounds and labelCount; within this class only drawLabel changes these, and only by adding.
 * All working arrays are allocated once and reused.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.geo.GeoUtils;

public final class LabelRenderer
{
    // Число подписей, уже нарисованных в текущем кадре.
    public int labelCount;
    // Текст подписи по индексу кольца дистанции.
    public final String[] labels;
    /**
     * Reused by drawLabel for every box, so drawing a label allocates no rectangle.
     */
    public final RectF boundsRect;
    // Реально нарисованные подписи текущего кадра: для проверки перекрытий.
    public final float[] labelBounds;     // [L0,T0,R0,B0,L1,T1,R1,B1,...]
    public final Paint linePaint, textPaint, boxPaint;
    public final Paint.FontMetrics fontMetrics;
    /**
     * One distance per ring, read for each i below the ranges argument, so both drawing methods
     * need ranges to be at most 4.
     */
    public final double[] ringDistances;
    public final long[] ringIds;
    /**
     * Scratch output for projectPoint: the projected center in drawRangeRings, each projected
     * label anchor in drawRangeLines.
     */
    public final float[] pointBuffer;
    /**
     * Room for 512 segments of four floats (x0, y0, x1, y1); drawRangeLines clips, transforms and
     * draws them in place.
     */
    public final float[] lineBuffer;
    public int selectedIndex;
    public int lastIndex;
    public int rangeStyle;
    public int textStyle;
    public int colorPrimary;
    public int colorSecondary;
    public int colorTertiary;
    public int colorQuaternary;

    // Диагональные направления для размещения подписи на кольце.
    public static final float[] DIAG_DX = {
            0.70710677f, -0.70710677f, -0.70710677f, 0.70710677f
    };
    /**
     * Paired with DIAG_DX by index; 0.70710677 is the square root of one half, so each pair is a
     * unit vector at 45 degrees and lands exactly on the ring when scaled by its radius. Negative
     * y points up on screen.
     */
    public static final float[] DIAG_DY = {
            -0.70710677f, -0.70710677f, 0.70710677f, 0.70710677f
    };

    /**
     * Sets paint styles only: stroked rings with round caps and joins, filled bold text, filled
     * boxes. No color, width or text size is set here.
     */
    public LabelRenderer ( ) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setShader(null);
        linePaint.setPathEffect(null);
        linePaint.setXfermode(null);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(true);
        boxPaint.setStyle(Paint.Style.FILL);
        fontMetrics = new Paint.FontMetrics();

        ringDistances = new double[4];
        ringIds = new long[4];
        boundsRect = new RectF();
        labels = new String[4];
        labelBounds = new float[16];
        pointBuffer = new float[2];
        lineBuffer = new float[2048];
        selectedIndex = 0;
        lastIndex = -1;
        rangeStyle = 2;
        textStyle = 3;
        colorPrimary = -1;
        colorSecondary = -1;
        colorTertiary = -1;
        colorQuaternary = -1;
    }

    /**
     * Rings are drawn as circles around the projected center; labels come in a second pass so no
     * ring line is drawn over a box.
     */
    public final void drawRangeRings (
            Canvas canvas,
            ViewProjection proj,
            float centerX,
            float centerY,
            double metersPerPixel,
            int ranges,
            float labelScale,
            float clipLeft,
            float clipTop,
            float clipRight,
            float clipBottom ) {
        float[] center = pointBuffer;

        // If the center cannot be projected, nothing is drawn, not even rings that might still be
        // visible.
        if (!proj.projectPoint(centerX, centerY, center))
            return;

        float cx = center[0];
        float cy = center[1];
        for (int i = 0; i < ranges; i++) {
            // Ring distance divided by metersPerPixel, a radius in pixels when the distance is in
            // meters; zero, negative, non-finite and float-overflowing values are skipped.
            double radiusMeters = GeoUtils.safeDivide(
                    ringDistances[i], metersPerPixel);

            if (!Double.isFinite(radiusMeters) || radiusMeters <= 0.0
                    || radiusMeters > Float.MAX_VALUE)
                continue;

            // Окружности, не пересекающие видимую область, не рисуем.
            if (!WebMercator.circleIntersectsRect(cx, cy, radiusMeters,
                    clipLeft, clipTop, clipRight, clipBottom))
                continue;

            canvas.drawCircle(
                    cx,
                    cy,
                    (float) radiusMeters,
                    linePaint);
        }

        for (int i = 0; i < ranges; i++) {
            double radiusMeters = GeoUtils.safeDivide(
                    ringDistances[i], metersPerPixel);

            // Labels need at least 24 pixels times labelScale, e.g. 36 at 1.5, so small rings stay
            // unlabeled.
            if (!Double.isFinite(radiusMeters) || radiusMeters < 24.0f * labelScale
                    || radiusMeters > Float.MAX_VALUE)
                continue;

            float radius = (float) radiusMeters;
            // Порядок попыток: северо-восток, северо-запад, юго-запад, юго-восток.
            for (int attempt = 0; attempt < DIAG_DX.length; attempt++) {
                // Example: radius 100 tries (cx+70.7, cy-70.7) first; each rejection moves to the
                // next diagonal, and a ring with all four rejected gets no label.
                int direction = attempt % 4;
                float labelX = cx + DIAG_DX[direction] * radius;
                float labelY = cy + DIAG_DY[direction] * radius;
                if (drawLabel(canvas, i, labelX, labelY, labelScale,
                        clipLeft, clipTop, clipRight, clipBottom))
                    break;
            }
        }
    }

    /**
     * Rings are built as segments around centerX, centerY before projection, so under tilt they
     * follow the map's perspective; everything is drawn in one drawLines call.
     */
    public final void drawRangeLines (
            Canvas canvas,
            ViewProjection proj,
            float centerX,
            float centerY,
            double metersPerPixel,
            int ranges,
            float labelScale,
            float clipLeft,
            float clipTop,
            float clipRight,
            float clipBottom ) {
        int segmentCount = 0;

        for (int i = 0; i < ranges; i++) {
            double radiusMeters = GeoUtils.safeDivide(
                    ringDistances[i], metersPerPixel);

            // The upper bound here is 1,000,000, not the float limit used by drawRangeRings.
            if (!Double.isFinite(radiusMeters) || radiusMeters <= 0.0
                    || radiusMeters > 1_000_000.0)
                continue;

            float radius = (float) radiusMeters;
            // zoomBucket sets this ring's segment count; segment j spans table indices j*step to
            // (j+1)*step. Example: 32 segments give step 4, so segment 3 spans 12 to 16.
            int segments = WebMercator.zoomBucket(radiusMeters);
            int step = 128 / segments;

            // segmentCount runs across all rings and stops at 512, lineBuffer's capacity; once
            // reached, later rings add nothing.
            for (int j = 0; j < segments && segmentCount < 512; j++, segmentCount++) {
                int start = j * step;
                int end = start + step;
                int output = segmentCount * 4;

                lineBuffer[output] =
                        centerX + radius * WebMercator.COS_TABLE[start];

                lineBuffer[output + 1] =
                        centerY + radius * WebMercator.SIN_TABLE[start];

                lineBuffer[output + 2] =
                        centerX + radius * WebMercator.COS_TABLE[end];

                lineBuffer[output + 3] =
                        centerY + radius * WebMercator.SIN_TABLE[end];
            }
        }

        if (segmentCount <= 0)
            return;

        // Near-plane clipping must come before transformPoints, since points behind the plane do
        // not map meaningfully through the perspective matrix.
        int clipped = proj.clipSegments(lineBuffer, segmentCount);
        if (clipped <= 0)
            return;

        proj.transformPoints(lineBuffer, clipped * 2);
        // The view is widened by the stroke width, at least 1, so a segment just outside whose
        // stroke reaches into view is still kept.
        float strokePad = Math.max(1f, linePaint.getStrokeWidth());

        clipped = WebMercator.clipPolygonToRect(
                lineBuffer,
                clipped,
                clipLeft - strokePad,
                clipTop - strokePad,
                clipRight + strokePad,
                clipBottom + strokePad
        );

        // Returning here also skips every label, so labels appear only when some segment survives
        // clipping.
        if (clipped <= 0)
            return;
        canvas.drawLines(lineBuffer, 0, clipped * 4, linePaint);

        float[] center = pointBuffer;
        for (int i = 0; i < ranges; i++) {
            double radiusMeters = GeoUtils.safeDivide(
                    ringDistances[i], metersPerPixel);

            if (!Double.isFinite(radiusMeters) || radiusMeters < 24.0f * labelScale
                    || radiusMeters > 1_000_000.0)
                continue;

            // Anchors are placed on the ring before projection; a direction whose anchor cannot be
            // projected is passed over like one drawLabel rejects.
            for (int attempt = 0; attempt < DIAG_DX.length; attempt++) {
                int direction = attempt % 4;
                float radius = (float) radiusMeters;
                float worldX = centerX + DIAG_DX[direction] * radius;
                float worldY = centerY + DIAG_DY[direction] * radius;

                if (!proj.projectPoint(worldX, worldY, center))
                    continue;

                if (drawLabel(
                        canvas,
                        i,
                        center[0],
                        center[1],
                        labelScale,
                        clipLeft,
                        clipTop,
                        clipRight,
                        clipBottom))
                    break;
            }
        }
    }

    /**
     * Returns true only when a box was drawn. False means no text for index, an anchor outside the
     * view, a box larger than the view, or an overlap, and tells the caller to try another spot.
     */
    public final boolean drawLabel (
            Canvas canvas,
            int index,
            float x,
            float y,
            float labelScale,
            float clipLeft,
            float clipTop,
            float clipRight,
            float clipBottom ) {
        String text = index >= 0 && index < labels.length
                ? labels[index]
                : null;

        if (text == null || text.isEmpty())
            return false;

        // The box may later be shifted inward, but an anchor outside the view is rejected, never
        // pulled in.
        if (x < clipLeft || x > clipRight
                || y < clipTop || y > clipBottom)
            return false;

        // At labelScale 1 the box is 8 pixels wider and 4 taller than the text.
        float paddingX = 4f * labelScale;
        float paddingY = 2f * labelScale;
        textPaint.getFontMetrics(fontMetrics);

        float width = paddingX * 2f
                + textPaint.measureText(text);

        float height = paddingY * 2f
                + (fontMetrics.descent - fontMetrics.ascent);

        if (width > clipRight - clipLeft
                || height > clipBottom - clipTop)
            return false;

        // Ограничиваем прямоугольник подписи текущей видимой областью.
        float labelLeft = Math.max(
                clipLeft,
                Math.min(clipRight - width, x - width * 0.5f));

        // Example with clip 0..400 and width 60: anchor x 390 would give left 360, and min(340,
        // 360) moves it to 340 so the right edge sits on 400. The vertical position is bounded the
        // same way.
        float labelTop = Math.max(
                clipTop,
                Math.min(clipBottom - height, y - height * 0.5f));

        float labelRight = labelLeft + width;
        float labelBottom = labelTop + height;
        // Проверка уже нарисованных подписей этого кадра. При перекрытии
        // возвращаем false, чтобы вызывающий код мог попробовать следующее
        // направление размещения.
        for (int i = 0; i < labelCount; i++) {
            int offset = i * 4;

            // Boxes collide when they come within 2 pixels on both axes, keeping a small gap
            // between labels.
            if (labelLeft < labelBounds[offset + 2] + 2f
                    && labelRight > labelBounds[offset] - 2f
                    && labelTop < labelBounds[offset + 3] + 2f
                    && labelBottom > labelBounds[offset + 1] - 2f)
                return false;
        }

        boundsRect.set(
                labelLeft,
                labelTop,
                labelRight,
                labelBottom
        );

        canvas.drawRoundRect(
                boundsRect,
                3f * labelScale,
                3f * labelScale,
                boxPaint);

        // Ascent is negative, so this baseline puts the top of the text exactly paddingY below the
        // box top.
        canvas.drawText(
                text,
                labelLeft + paddingX,
                labelTop + paddingY - fontMetrics.ascent,
                textPaint);

        // Only four boxes are recorded; a later box is still drawn but later labels are not
        // checked against it.
        if (labelCount < 4) {
            int offset = labelCount * 4;
            labelBounds[offset] = labelLeft;
            labelBounds[offset + 1] = labelTop;
            labelBounds[offset + 2] = labelRight;
            labelBounds[offset + 3] = labelBottom;
            labelCount++;
        }

        return true;
    }
}
