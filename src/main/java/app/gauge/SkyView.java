/*
 * Draws a GNSS diagnostics view: a sky plot placing satellites by azimuth and elevation with an
 * optional heading marker, a paged bar chart of C/N0 values, and a legend of per-system counts.
 * Per-satellite data sits in public parallel arrays; recomputeSatellites filters them through
 * constellationMask, counts them, averages positive SNR and orders sortedIndices for the chart.
 * onDraw chooses a side-by-side or stacked layout from the aspect ratio and hands bounds to
 * drawSkyPlot, drawSnrBars and drawLegend. drawSnrBars stores the page button rectangles that
 * onTouchEvent hit-tests, so button taps work only after a draw; horizontal swipes also change
 * pages.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

public final class SkyView extends View {
    /**
     * Capacity of every per-satellite array; satelliteCount must stay within it because the loops
     * index slots 0 to satelliteCount - 1 directly.
     */
    private static final int MAX_SATELLITES = 96;
    /**
     * Bars per chart page; the plot width is always split into this many slots, even on a partly
     * filled last page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Cap on satellites listed in the bar chart, which limits paging to five pages of ten.
     */
    private static final int MAX_LIST_SIZE = 50;

    /**
     * Indexed by the slot from constellationIndex, as are constellationFlags and
     * constellationColor; the last entry collects every system without its own slot.
     */
    public static final String[] constellationNames = {
        "GPS", "ГЛОНАСС", "Galileo", "BeiDou", "QZSS", "SBAS", "NavIC/прочие"
    };

    // Биты маски отображаемых систем, по индексу из constellationIndex.
    public static final int[] constellationFlags = {1, 2, 4, 8, 16, 32, 64};

    /**
     * Shared by all draw methods, each of which sets style, width, color and size before drawing,
     * so no method relies on paint state left by another.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the heading arrow and rebuilt on every sky plot draw.
     */
    public final Path arrowPath = new Path();
    /**
     * Page button hit areas written by drawSnrBars and read by onTouchEvent; they stay empty when
     * the chart has no room, so taps there fall through to the swipe check.
     */
    public final RectF leftButtonRect = new RectF();
    public final RectF rightButtonRect = new RectF();

    /**
     * Parallel arrays indexed by satellite slot: constellations holds GnssStatus constants,
     * azimuths and elevations are degrees, snrs is C/N0 in dB-Hz.
     */
    public final String[] satLabels = new String[MAX_SATELLITES];
    public final int[] constellations = new int[MAX_SATELLITES];
    public final float[] azimuths = new float[MAX_SATELLITES];
    public final float[] elevations = new float[MAX_SATELLITES];
    public final float[] snrs = new float[MAX_SATELLITES];
    public final boolean[] usedInFix = new boolean[MAX_SATELLITES];
    /**
     * After recomputeSatellites, the first visibleCount entries are slot indices of satellites
     * passing the mask, ordered by system slot and then by sortKeys.
     */
    public final int[] sortedIndices = new int[MAX_SATELLITES];

    // Ключ сортировки спутников внутри одной системы.
    public final int[] sortKeys = new int[MAX_SATELLITES];

    // Наблюдаемые и используемые спутники по системам.
    public final int[] inViewCounts = new int[constellationFlags.length];
    /**
     * recomputeSatellites does not fill these two arrays; drawLegend only reads them and
     * setActive(false) zeroes them.
     */
    public final int[] usedCounts = new int[constellationFlags.length];

    /**
     * Number of valid slots in the per-satellite arrays; zero makes both the plot and the chart
     * empty.
     */
    public int satelliteCount;
    /**
     * Satellites whose system passes constellationMask, counted by recomputeSatellites.
     */
    public int visibleCount;
    public int usedCount;
    /**
     * min(MAX_LIST_SIZE, visibleCount); drives pageCount and the chart slice.
     */
    public int listedCount;
    /**
     * Zero-based chart page, kept within 0 to pageCount() - 1 by recomputeSatellites and the
     * paging code.
     */
    public int pageIndex;
    /**
     * Bitmask over constellationFlags; 127 has all seven bits set, so every system starts shown.
     */
    public int constellationMask = 127;

    public boolean active;
    /**
     * Gates the heading marker, the heading text and the heading part of the content description.
     */
    public boolean hasHeading;
    public boolean useCompass;
    /**
     * Gates the average C/N0 in snrSummary; cleared when the view is deactivated.
     */
    public boolean hasSnrData;

    public float heading;
    public float averageSnr;
    /**
     * Touch-down position, compared with the release position to detect a swipe.
     */
    public float downX;
    public float downY;

    // Точность в метрах (Float.NaN, если данных нет).
    public float accuracy = Float.NaN;
    /**
     * First part of the header line, extended by snrSummary.
     */
    public String statusText = "GNSS-приёмник ожидает данные";

    /**
     * Clickable and focusable so the view gets touches and accessibility focus; the content
     * description is set at once so it exists before any data arrives.
     */
    public SkyView(GnssDiagnosticsActivity activity) {
        super(activity, null);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        setBackgroundColor(Color.rgb(244, 248, 247));
        setClickable(true);
        setFocusable(true);
        updateContentDescription();
    }

    /**
     * Returns 0 for NaN and both infinities and the value unchanged otherwise.
     */
    public static float finiteOrZero(float value) {
        if (!Float.isNaN(value) && !Float.isInfinite(value)) {
            return value;
        }
        return 0.0F;
    }

    public final void updateHeading(boolean hasHeading, float heading, boolean useCompass) {
        float normalizedHeading = normalizeDegrees(heading);
        boolean visibilityChanged = this.hasHeading != hasHeading;
        boolean modeChanged = this.useCompass != useCompass;
        boolean degreeChanged;
        // lastHeading starts as NaN, so the first call always counts as a change.
        if (Float.isFinite(lastHeading)) {
            float diff = Math.abs(
                normalizeDegrees(lastHeading) - normalizeDegrees(normalizedHeading));
            // Shortest angular distance: from 359 to 1 the raw difference is 358, giving 2
            // degrees, which passes the 1 degree threshold.
            float delta = diff > 180f ? 360f - diff : diff;
            degreeChanged = delta >= HEADING_THRESHOLD_DEGREES;
        } else {
            degreeChanged = true;
        }

        // New values are stored even when the redraw below is skipped, so any later frame shows
        // the latest heading.
        this.hasHeading = hasHeading;
        this.heading = normalizedHeading;
        this.useCompass = useCompass;
        long now = SystemClock.elapsedRealtime();
        // Visibility or mode changes redraw at once; a heading change alone redraws only after 180
        // ms since the last redraw. lastHeading moves only on redraw, so slow drift under 1 degree
        // per call still adds up to a redraw.
        if (visibilityChanged || modeChanged || (degreeChanged && now - lastUpdateMillis >= MIN_UPDATE_INTERVAL_MS)) {
            lastHeading = normalizedHeading;
            lastUpdateMillis = now;
            updateContentDescription();
            invalidate();
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        // Deactivating clears counts and page so nothing stale is drawn; the per-satellite arrays
        // are left as they are, but drawing skips them because satelliteCount is zero.
        if (!active) {
            satelliteCount = 0;
            visibleCount = 0;
            usedCount = 0;
            listedCount = 0;
            pageIndex = 0;
            averageSnr = 0f;
            hasSnrData = false;
            Arrays.fill(inViewCounts, 0);
            Arrays.fill(usedCounts, 0);
            statusText = this.active ? "Ожидание статуса спутников"
                : "GNSS-приёмник ожидает данные";
            updateContentDescription();
            invalidate();
        } else {
            // While active without signal data the status shows that satellite status is awaited;
            // an existing status is kept once SNR data has arrived.
            if (!hasSnrData) {
                statusText = "Ожидание статуса спутников";
            }
            updateContentDescription();
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero, and the geometry below would give negative radii.
        if (width <= 0f || height <= 0f) return;

        // Scale follows the shorter side: 288 dp gives 0.8, 360 dp or more gives 1, and below
        // about 259 dp it stays at 0.72.
        float scale = clamp(Math.min(width, height) / dp(360), 0.72f, 1.00f);
        float margin = dp(12) * scale;
        float headerHeight = Math.max(dp(38), dp(46) * scale);
        // Side-by-side layout when the view is more than 1.16 times wider than tall; otherwise
        // plot, bars and legend are stacked.
        boolean wideLayout = width > height * 1.16f;

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize(13));
        textPaint.setColor(Color.rgb(22, 45, 53));
        canvas.drawText(snrSummary(), margin, dp(18), textPaint);

        textPaint.setTextSize(textSize(10));
        textPaint.setColor(Color.rgb(66, 84, 91));
        canvas.drawText(headingText(), margin, Math.max(dp(35), headerHeight - dp(5)), textPaint);

        if (wideLayout) {
            float density = density();
            textPaint.setTextSize(textSize(13));
            // Header width is measured with the same sizes used to draw it so the plot can start
            // to its right.
            float summaryWidth = textPaint.measureText(snrSummary());
            textPaint.setTextSize(textSize(10));
            float headerTextWidth = Math.max(summaryWidth, textPaint.measureText(headingText()));
            float unit = GeoUtils.safeDimension(density);
            float safeWidth = GeoUtils.safeDimension(width);
            float safeHeight = GeoUtils.safeDimension(height);
            float padding = Math.min(GeoUtils.clampNonNegative(margin),
                Math.max(0f, Math.min(safeWidth, safeHeight) * 0.25f));
            float safeHeader = Math.min(safeHeight, GeoUtils.clampNonNegative(headerHeight));
            float safeTextWidth = GeoUtils.clampNonNegative(headerTextWidth);
            // Legend band height is 16% of the height held between 54 and 58 units; with unit 1
            // and height 400, 0.16 × 400 = 64 becomes 58, so legendTop is 342.
            float legendTop = safeHeight
                - Math.min(safeHeight, Math.max(54f * unit, Math.min(58f * unit, safeHeight * 0.16f)));
            float contentBottom = Math.max(0f, legendTop - 5f * unit);
            // Boundary between plot and bars: 45% of the width, but leaving 220 units for bars and
            // keeping at least 150 for the plot; with unit 1 and width 600 it is min(380, 270) =
            // 270.
            float splitX = Math.max(0f, Math.min(safeWidth,
                Math.max(150f * unit, Math.min(safeWidth - 220f * unit, 0.45f * safeWidth))));
            // The preferred plot area lies right of the header text and left of splitX.
            float plotLeft = Math.min(safeWidth, padding * 2f + safeTextWidth);
            float plotRightEdge = splitX - padding;
            float plotRight = Math.max(plotLeft, plotRightEdge);
            float plotTop = Math.min(contentBottom, padding);
            float plotBottomEdge = contentBottom - padding;
            float plotBottom = Math.max(plotTop, plotBottomEdge);
            float plotRadius = Math.max(0f,
                Math.min((plotRight - plotLeft) * 0.5f, (plotBottom - plotTop) * 0.5f));
            float plotCenterX;
            float plotCenterY;
            float barsTop = padding;
            // The header-side placement is kept only if the circle reaches 34 units and the area's
            // lower edge is at least 70 units down.
            if (plotRadius >= 34f * unit && plotBottomEdge >= 70f * unit) {
                plotCenterX = (plotLeft + plotRight) * 0.5f;
                plotCenterY = (plotTop + plotBottom) * 0.5f;
            } else {
                // Места рядом с заголовком мало: полусфера уходит под заголовок.
                float fallbackLeft = Math.min(splitX, padding);
                float fallbackRight = Math.max(fallbackLeft, plotRightEdge);
                // In the fallback the plot spans from the left padding to splitX below the header,
                // and the bars also start below the header.
                float fallbackTop = Math.min(contentBottom, padding + safeHeader);
                float fallbackBottom = Math.max(fallbackTop, contentBottom);
                plotRadius = Math.max(0f,
                    Math.min((fallbackRight - fallbackLeft) * 0.5f, (fallbackBottom - fallbackTop) * 0.5f));
                plotCenterY = (fallbackTop + fallbackBottom) * 0.5f;
                barsTop = Math.min(contentBottom, unit * 2f + safeHeader);
                plotCenterX = (fallbackLeft + fallbackRight) * 0.5f;
            }

            drawSkyPlot(canvas, plotCenterX, plotCenterY, plotRadius);
            float right = width - margin;
            // Bars fill the area right of splitX down to contentBottom; the legend spans the full
            // width below legendTop in four columns.
            drawSnrBars(canvas, splitX + margin, barsTop, right, contentBottom);
            drawLegend(canvas, margin, legendTop, right, true);
            // Ends here so the stacked layout below does not also draw.
            return;
        }

        // Size is set before reading font metrics so the descent matches the legend's 7.5 text.
        textPaint.setTextSize(textSize(7.5f));
        float density = density();
        float descent = textPaint.getFontMetrics().descent;
        float unit = GeoUtils.safeDimension(density);
        float safeHeight = GeoUtils.safeDimension(height);
        float safeDescent = GeoUtils.clampNonNegative(descent);
        // Legend band: the larger of 89 units plus the descent and a height-based value between 72
        // and 94 units, capped at the view height.
        float lowerHeight = Math.min(safeHeight,
            Math.max(Math.max(72f * unit, Math.min(94f * unit, 0.14f * safeHeight)),
                unit * 4f + (85f * unit + safeDescent)));

        // Height left for the plot after header, legend band, a bar chart reserve of 108 to 168 dp
        // (24% of height in between) and three margins, halved; it can be negative and is floored
        // at 0 below.
        float maxRadiusByHeight = (height - headerHeight - lowerHeight
            - Math.max(dp(108), Math.min(dp(168), 0.24f * height)) - 3f * margin) * 0.5f;
        // Radius is the smaller of half the width inside the margins, capped at 310 dp, and the
        // height limit.
        float plotRadius = Math.max(0f, Math.min(
            Math.max(0f, Math.min(Math.max(0f, (width - margin * 2f) * 0.5f), dp(310))),
            maxRadiusByHeight));
        float plotCenterY = headerHeight + margin + plotRadius;
        float plotCenterX = width * 0.5f;
        drawSkyPlot(canvas, plotCenterX, plotCenterY, plotRadius);

        float bottomAreaTop = height - lowerHeight;
        // Bars fill from 7 dp below the circle to 5 dp above the legend; drawSnrBars draws nothing
        // if that is under 70 dp.
        float barTop = dp(7) + (plotCenterY + plotRadius);
        float barBottom = bottomAreaTop - dp(5);
        float right = width - margin;
        drawSnrBars(canvas, margin, barTop, right, barBottom);
        drawLegend(canvas, margin, bottomAreaTop, right, false);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Consuming ACTION_DOWN is what lets the view receive the matching ACTION_UP.
                return true;
            case MotionEvent.ACTION_UP:
                boolean handled = false;
                float x = event.getX();
                float y = event.getY();

                // Buttons are tested first; a tap on a button that cannot page does nothing and
                // does not go on to the swipe check.
                if (leftButtonRect.contains(x, y)) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        updateContentDescription();
                        invalidate();
                        handled = true;
                    }
                } else if (rightButtonRect.contains(x, y)) {
                    if (pageIndex + 1 < pageCount()) {
                        pageIndex++;
                        updateContentDescription();
                        invalidate();
                        handled = true;
                    }
                } else {
                    float dx = x - downX;
                    float dy = y - downY;
                    // A swipe needs 48 dp of horizontal travel, more than 1.25 times the vertical
                    // travel: dx -60 dp with dy 40 dp passes, with dy 50 dp it fails.
                    if (Math.abs(dx) >= dp(48) && Math.abs(dx) > Math.abs(dy) * 1.25f) {
                        // A leftward swipe goes to the next page, a rightward one to the previous
                        // page.
                        if (dx < 0f) {
                            if (pageIndex + 1 < pageCount()) {
                                pageIndex++;
                                updateContentDescription();
                                invalidate();
                                handled = true;
                            }
                        } else if (pageIndex > 0) {
                            pageIndex--;
                            updateContentDescription();
                            invalidate();
                            handled = true;
                        }
                    }
                }

                // Every release is reported as a click, whether or not a page changed.
                super.performClick();
                if (handled) {
                    return true;
                }

                return super.onTouchEvent(event);
            default:
                // Other actions, moves included, are reported as consumed.
                return true;
        }
    }

    @Override
    public final boolean performClick() {
        // Reports the click as handled in every case.
        super.performClick();
        return true;
    }

    public final void drawSkyPlot(Canvas canvas, float cx, float cy, float radius) {
        // Горизонт и окружность высоты 45°
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        strokePaint.setColor(Color.rgb(93, 126, 136));
        canvas.drawCircle(cx, cy, radius, strokePaint);
        canvas.drawCircle(cx, cy, radius * 0.5f, strokePaint);

        strokePaint.setColor(Color.rgb(170, 190, 195));
        canvas.drawLine(cx - radius, cy, cx + radius, cy, strokePaint);
        // Cross lines through the center mark the north-south and west-east axes.
        canvas.drawLine(cx, cy - radius, cx, cy + radius, strokePaint);

        // Подписи сторон света
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize(10));
        textPaint.setColor(Color.rgb(18, 53, 64));
        canvas.drawText("N", cx, textSize(10) + (cy - radius) + dp(3), textPaint);
        canvas.drawText("S", cx, cy + radius - dp(3), textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("W", cx - radius + dp(3), cy + textSize(4), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("E", cx + radius - dp(3), cy + textSize(4), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textPaint.setTextSize(textSize(7));
        textPaint.setColor(Color.rgb(91, 112, 119));
        canvas.drawText("45°", cx + radius * 0.5f + dp(3), cy - dp(3), textPaint);

        // Markers shrink as the sky fills: over 40 visible satellites 7.5 dp, over 24 8.5 dp,
        // otherwise 10 dp.
        float markerRadius = visibleCount > 40 ? dp(7.5f) : visibleCount > 24 ? dp(8.5f) : dp(10);
        float labelSize = visibleCount > 40 ? textSize(6.5f) : textSize(7.5f);

        for (int i = 0; i < satelliteCount; i++) {
            // Systems hidden by constellationMask are skipped here with the same test
            // recomputeSatellites uses.
            if ((constellationMask & constellationFlags[constellationIndex(constellations[i])]) == 0) continue;

            float elevation = clamp(elevations[i], 0f, 90f);
            // Zenith maps to the center and horizon to the edge: 45 degrees gives half the radius,
            // the inner circle; negative elevations are clamped onto the edge.
            float satRadius = radius * (90f - elevation) / 90f;
            double azimuth = Math.toRadians(azimuths[i]);

            // Azimuth runs clockwise from north at the top: the sine gives the east offset and the
            // cosine is subtracted since screen y grows downward, so azimuth 90 lands right of
            // center.
            float x = cx + satRadius * (float) Math.sin(azimuth);
            float y = cy - satRadius * (float) Math.cos(azimuth);
            int color = constellationColor(constellationIndex(constellations[i]));

            strokePaint.setStyle(Paint.Style.FILL);
            // Satellites used in the fix get a solid fill and a white label; the rest get a fill
            // at alpha 48 and a dark label.
            strokePaint.setColor(usedInFix[i] ? color : withAlpha(color, 48));
            canvas.drawCircle(x, y, markerRadius, strokePaint);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(usedInFix[i] ? dp(2) : dp(1));
            strokePaint.setColor(color);
            canvas.drawCircle(x, y, markerRadius, strokePaint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(labelSize);
            textPaint.setColor(usedInFix[i] ? Color.WHITE : Color.rgb(25, 40, 45));
            // Subtracting half of ascent plus descent centers the label vertically on the marker.
            canvas.drawText(satLabels[i], x, y - ((textPaint.descent() + textPaint.ascent()) * 0.5f), textPaint);
        }

        if (!hasHeading) return;

        // The heading dot sits at 86% of the radius, inside the horizon circle, placed with the
        // same azimuth mapping as satellites.
        float arrowRadius = radius * 0.86f;
        double headingRad = Math.toRadians(heading);
        float headingX = cx + arrowRadius * (float) Math.sin(headingRad);
        float headingY = cy - arrowRadius * (float) Math.cos(headingRad);
        float dotRadius = dp(8);

        // Красная метка направления на краю полусферы
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.rgb(218, 48, 42));
        canvas.drawCircle(headingX, headingY, dotRadius, strokePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        strokePaint.setColor(Color.WHITE);
        canvas.drawCircle(headingX, headingY, dotRadius - dp(1), strokePaint);

        // The arrow is built around the origin pointing up, then translated onto the dot and
        // rotated; Canvas.rotate turns clockwise in degrees, matching the azimuth convention.
        arrowPath.reset();

        // нос (север)
        arrowPath.moveTo(0, -dp(5));
        // правое основание
        arrowPath.lineTo(dp(3.5f), dp(4));
        // вырез в центре снизу
        arrowPath.lineTo(0, dp(2));
        // левое основание
        arrowPath.lineTo(-dp(3.5f), dp(4));
        arrowPath.close();

        // save and restore keep the translation and rotation from affecting later drawing.
        canvas.save();
        canvas.translate(headingX, headingY);
        canvas.rotate(heading);          // heading = азимут курса в градусах
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(arrowPath, strokePaint);
        canvas.restore();
    }

    public final void drawSnrBars(
        Canvas canvas,
        float left,
        float top,
        float right,
        float bottom
    ) {
        // Cleared first so an early return below leaves no stale hit areas from an earlier layout.
        leftButtonRect.setEmpty();
        rightButtonRect.setEmpty();

        float availableHeight = bottom - top;
        if (availableHeight < dp(70)) return;
        // Under 150 dp of height smaller text is used and the axis caption is dropped.
        boolean compact = availableHeight < dp(150);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(compact ? textSize(9) : textSize(11));
        textPaint.setColor(Color.rgb(22, 45, 53));
        canvas.drawText("Видно: " + visibleCount + " · используется в расчёте: " + usedCount,
            left, top + (compact ? textSize(10) : textSize(12)), textPaint);

        if (!compact) {
            textPaint.setTextSize(textSize(9));
            textPaint.setColor(Color.rgb(57, 78, 85));
            canvas.drawText("Уровень сигнала C/N0, дБ-Гц", left, top + dp(31), textPaint);
        }

        float leftLabel = compact ? dp(20) : dp(28);
        float topPad = compact ? dp(18) : dp(43);
        float bottomPad = compact ? dp(28) : dp(44);
        float plotLeft = left + leftLabel;
        float plotTop = top + topPad;
        float plotBottom = bottom - bottomPad;
        // No chart when fewer than 18 dp of width or 16 dp of height remain after labels and
        // padding.
        if (right <= plotLeft + dp(18) || plotBottom <= plotTop + dp(16)) return;

        float plotHeight = plotBottom - plotTop;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        // Grid for 10 to 50 dB-Hz on an axis from 0 to 50, so the line for 30 sits 60% up.
        for (int value = 10; value <= 50; value += 10) {
            float y = plotBottom - plotHeight * value / 50f;
            strokePaint.setColor(Color.rgb(196, 207, 210));
            canvas.drawLine(plotLeft, y, right, y, strokePaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(textSize(7));
            textPaint.setColor(Color.rgb(75, 93, 99));
            canvas.drawText(Integer.toString(value), plotLeft - dp(4), y + textSize(3), textPaint);
        }

        strokePaint.setColor(Color.rgb(83, 111, 120));
        canvas.drawLine(plotLeft, plotBottom, right, plotBottom, strokePaint);

        int pages = pageCount();
        // Page slice of sortedIndices: with 25 listed, page index 1 gives start 10 and end 20.
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(listedCount, start + PAGE_SIZE);
        int visibleItems = Math.max(0, end - start);

        if (visibleItems == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(textSize(10));
            textPaint.setColor(Color.rgb(98, 112, 117));
            canvas.drawText(satelliteCount <= 0 ? "Нет данных о спутниках"
                : "Выбранные системы не видны",
                (plotLeft + right) * 0.5f, (plotTop + plotBottom) * 0.5f, textPaint);
        } else {
            // Slot width is a tenth of the plot width; the bar takes 58% of it, at least 3.5 dp
            // but never over 78%.
            float slot = (right - plotLeft) / PAGE_SIZE;
            float barWidth = Math.min(slot * 0.78f, Math.max(dp(3.5f), slot * 0.58f));

            for (int i = start; i < end; i++) {
                int satellite = sortedIndices[i];
                // Values above 50 draw as a full-height bar.
                float snr = clamp(snrs[satellite], 0f, 50f);
                float barHeight = plotHeight * snr / 50f;
                int color = constellationColor(constellationIndex(constellations[satellite]));
                float cx = plotLeft + (i - start + 0.5f) * slot;

                strokePaint.setStyle(Paint.Style.FILL);
                strokePaint.setColor(usedInFix[satellite] ? color : withAlpha(color, 130));
                // The top stays at least 2 dp above the axis, so a zero value still shows a thin
                // bar.
                canvas.drawRect(cx - barWidth * 0.5f, Math.min(plotBottom - dp(2), plotBottom - barHeight),
                    cx + barWidth * 0.5f, plotBottom, strokePaint);

                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(usedInFix[satellite] ? dp(2) : dp(1));
                strokePaint.setColor(color);
                canvas.drawRect(cx - barWidth * 0.5f, Math.min(plotBottom - dp(2), plotBottom - barHeight),
                    cx + barWidth * 0.5f, plotBottom, strokePaint);

                if (snr > 0f) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTextSize(textSize(6.5f));
                    textPaint.setColor(Color.rgb(52, 70, 76));
                    // The value label sits 3 dp above the bar but no higher than the chart top
                    // plus the label size, so full bars keep a readable label.
                    canvas.drawText(Integer.toString(Math.round(snr)), cx,
                        Math.max(plotTop + textSize(7), plotBottom - barHeight - dp(3)), textPaint);
                }

                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(textSize(8));
                textPaint.setColor(Color.rgb(35, 54, 60));
                canvas.drawText(satLabels[satellite], cx, plotBottom + textSize(11), textPaint);
            }
        }

        float controlsTop = plotBottom + (compact ? dp(7) : dp(13));
        float controlsMiddle = (controlsTop + bottom) * 0.5f;
        // Button radius is 17 dp or 42% of the band below the chart, whichever is smaller; these
        // rects double as the hit areas in onTouchEvent.
        float radius = Math.min(dp(17), (bottom - controlsTop) * 0.42f);
        leftButtonRect.set(left, controlsMiddle - radius, left + radius * 2f, controlsMiddle + radius);
        rightButtonRect.set(right - radius * 2f, controlsMiddle - radius, right, controlsMiddle + radius);

        drawArrowButton(canvas, leftButtonRect, "‹", pageIndex > 0);
        drawArrowButton(canvas, rightButtonRect, "›", pageIndex + 1 < pages);

        // With 25 listed on page index 1 this reads "2 / 3 · 11–20 из 25"; a single page drops the
        // page prefix.
        String status = visibleItems > 0
            ? (start + 1) + "–" + end + " из " + listedCount
            : "0 из " + listedCount;
        if (pages > 1) status = (pageIndex + 1) + " / " + pages + " · " + status;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize(9));
        textPaint.setColor(Color.rgb(48, 68, 75));
        float statusX = (leftButtonRect.right + rightButtonRect.left) * 0.5f;
        float statusY = controlsMiddle - (textPaint.descent() + textPaint.ascent()) * 0.5f;
        canvas.drawText(status, statusX, statusY, textPaint);
    }

    /**
     * Buttons that cannot page are drawn paler but keep their size and stay hit-tested.
     */
    public final void drawArrowButton(Canvas canvas, RectF rect, String text, boolean enabled) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float radius = Math.min(rect.width(), rect.height()) * 0.5f;

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(enabled ? Color.rgb(230, 238, 239) : Color.rgb(239, 242, 242));
        canvas.drawCircle(cx, cy, radius, strokePaint);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        strokePaint.setColor(enabled ? Color.rgb(82, 111, 120) : Color.rgb(185, 195, 198));
        canvas.drawCircle(cx, cy, radius, strokePaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize(18));
        textPaint.setColor(enabled ? Color.rgb(25, 54, 63) : Color.rgb(172, 181, 184));
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) * 0.5f, textPaint);
    }

    public final void drawLegend(
        Canvas canvas,
        float left,
        float top,
        float right,
        boolean wide
    ) {
        // The seven systems fill two rows of four in the wide layout, or four rows of two when
        // stacked.
        int columns = wide ? 4 : 2;
        float rowHeight = dp(19);
        float legendTop = top + dp(15);
        float columnStep = (right - left) / columns;

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize(8));
        textPaint.setColor(Color.rgb(65, 83, 89));
        canvas.drawText("Системы: видно (в расчёте)", left, top + textSize(9), textPaint);

        for (int i = 0; i < constellationNames.length; i++) {
            int column = i % columns;
            int row = i / columns;
            float x = left + column * columnStep;
            float y = row * rowHeight + (dp(13) + legendTop);
            // Shown systems get a filled dot, hidden ones an outline at alpha 110 and grey text;
            // counts read in view, then used in parentheses.
            boolean enabled = (constellationMask & constellationFlags[i]) != 0;
            int color = constellationColor(i);

            strokePaint.setStyle(enabled ? Paint.Style.FILL : Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dp(1));
            strokePaint.setColor(enabled ? color : withAlpha(color, 110));
            canvas.drawCircle(x + dp(5), y - dp(3), dp(4), strokePaint);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(textSize(7.5f));
            textPaint.setColor(enabled ? Color.rgb(42, 61, 67) : Color.rgb(145, 155, 158));
            canvas.drawText(constellationNames[i] + " " + inViewCounts[i] + " ("
                + usedCounts[i] + ")", x + dp(13), y, textPaint);
        }
    }

    /**
     * Ceiling of listedCount over 10, at least 1: 0 gives 1, 21 gives 3, 50 gives 5.
     */
    public final int pageCount() {
        return Math.max(1, (listedCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    public final void recomputeSatellites() {
        visibleCount = 0;
        usedCount = 0;
        averageSnr = 0f;
        int snrCount = 0;
        for (int i = 0; i < satelliteCount; i++) {
            int constellation = constellations[i];
            int filterIndex = constellationIndex(constellation);
            if ((constellationFlags[filterIndex] & constellationMask) == 0) continue;

            visibleCount++;
            if (usedInFix[i]) usedCount++;
            // Only finite positive values enter the average, so the divisor can be smaller than
            // visibleCount.
            if (Float.isFinite(snrs[i]) && snrs[i] > 0f) {
                averageSnr += snrs[i];
                snrCount++;
            }

            // Сортировка вставкой: по системе, затем по ключу внутри системы.
            int pos = visibleCount - 1;
            int index = i;
            while (pos > 0) {
                int previous = sortedIndices[pos - 1];
                // A GLONASS satellite (slot 1) arriving after a Galileo one (slot 2) gives cmp -1
                // and moves ahead of it.
                int cmp = constellationIndex(constellation) - constellationIndex(constellations[previous]);

                if (cmp == 0) cmp = sortKeys[index] - sortKeys[previous];

                if (cmp >= 0) break;

                sortedIndices[pos] = sortedIndices[pos - 1];
                pos--;
            }

            sortedIndices[pos] = index;
        }

        // With no usable value averageSnr stays 0, which snrSummary treats as no average.
        if (snrCount != 0) averageSnr /= snrCount;
        listedCount = Math.min(MAX_LIST_SIZE, visibleCount);
        // The page is pulled back into range when the list shrinks: page index 4 with 12 listed
        // becomes 1.
        pageIndex = Math.max(0, Math.min(pageIndex, pageCount() - 1));
    }

    /**
     * Maps a GnssStatus constellation constant to its slot; every other constant falls into slot
     * 6.
     */
    public static int constellationIndex(int constellation) {
        switch (constellation) {
            case GnssStatus.CONSTELLATION_GPS: return 0;
            case GnssStatus.CONSTELLATION_GLONASS: return 1;
            case GnssStatus.CONSTELLATION_GALILEO: return 2;
            case GnssStatus.CONSTELLATION_BEIDOU: return 3;
            case GnssStatus.CONSTELLATION_QZSS: return 4;
            case GnssStatus.CONSTELLATION_SBAS: return 5;
            default: return 6;
        }
    }

    /**
     * Any index outside 0 to 5 gets the slot-6 color.
     */
    public static int constellationColor(int index) {
        switch (index) {
            case 0: return Color.rgb(31, 139, 78);
            case 1: return Color.rgb(205, 59, 52);
            case 2: return Color.rgb(27, 111, 196);
            case 3: return Color.rgb(151, 72, 171);
            case 4: return Color.rgb(224, 133, 31);
            case 5: return Color.rgb(10, 145, 162);
            default: return Color.rgb(105, 83, 177);
        }
    }

    /**
     * Keeps the RGB channels and replaces alpha, clamped to 0–255.
     */
    public static int withAlpha(int color, int alpha) {
        return Color.argb(clamp(alpha, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Maps a finite angle into [0, 360): 725 gives 5 and -30 gives 330 because % keeps the sign;
     * NaN and infinities give 0.
     */
    public static float normalizeDegrees(float value) {
        if (!Float.isFinite(value)) return 0f;
        float normalized = value % 360f;
        if (normalized < 0f) normalized += 360f;
        return normalized;
    }

    /**
     * If minimum exceeds maximum the result is always minimum.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Second header line: heading rounded to whole degrees with its source, then the accuracy in
     * metres when it is finite.
     */
    public final String headingText() {
        String heading;
        if (hasHeading) {
            heading = "Направление " + Math.round(this.heading)
                + "° · " + (useCompass ? "компас" : "GPS-курс");
        } else {
            heading = "Направление недоступно";
        }
        if (Float.isFinite(accuracy)) heading += " · точность ±" + Math.round(accuracy) + " м";
        return heading;
    }

    public final String snrSummary() {
        String summary = statusText;
        // The average is appended only with SNR data present and a positive average.
        if (hasSnrData && averageSnr > 0f) summary += " · средний C/N0 " + Math.round(averageSnr) + " дБ-Гц";
        return summary;
    }

    /**
     * Converts a size in dp to pixels with the user font scale; with density 2 and scaledDensity 3
     * the ratio 1.5 clamps to 1.3, so textSize(10) is 26 px.
     */
    public final float textSize(float densityValue) {
        float density = density();
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // A non-finite or non-positive density falls back to 1, and a bad scaledDensity to
        // density, giving a font scale of 1.
        if (!GeoUtils.isFiniteFloat(density) || !(density > 0f)) density = 1f;
        if (!GeoUtils.isFiniteFloat(scaledDensity) || !(scaledDensity > 0f)) scaledDensity = density;

        // When both finiteness checks pass, the font scale bounds are 0.85 and 1.30.
        float min = GeoUtils.isFiniteFloat(0.85f) ? Math.max(0.50f, 0.85f) : 0.85f;
        float max = GeoUtils.isFiniteFloat(1.30f) ? Math.max(min, 1.30f) : min;
        float scale = clamp(scaledDensity / density, min, max);
        return scale * density * densityValue;
    }

    /**
     * Unlike textSize, uses density with no fallback and no font scale.
     */
    private float dp(float value) {
        return value * density();
    }

    public final float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Builds the accessibility description from visible and used counts, the one-based page and
     * the rounded heading; recomputeSatellites does not call it itself.
     */
    public final void updateContentDescription() {
        String page = "Вид неба GNSS: видно " + visibleCount + ", используется " + usedCount
            + ", страница " + (pageIndex + 1) + " из " + pageCount();
        if (hasHeading) page += ", направление " + Math.round(heading) + " градусов";
        setContentDescription(page);
    }

    /**
     * Time of the last heading redraw from elapsedRealtime, which is monotonic, so wall-clock
     * changes do not upset the 180 ms throttle.
     */
    public long lastUpdateMillis;
    /**
     * Heading at the last redraw; NaN until the first one.
     */
    public float lastHeading = Float.NaN;
    private static final long MIN_UPDATE_INTERVAL_MS = 180L;
    private static final float HEADING_THRESHOLD_DEGREES = 1.0f;
}
