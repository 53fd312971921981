/*
 * Draws the navigation overlays of a map View on a Canvas, chiefly an info panel of label/value
 * columns with an optional cross-track (XTE) row, and a scale bar placed around it. drawInfoPanel
 * builds its texts only when the NavSession status object, unit system, settled flag or XTE
 * settings version changes, then fits them to the column width in a second cache keyed by a text
 * version counter. The panel rectangle it leaves in infoPanelBounds decides which boxes
 * drawScaleBar must avoid. The remaining methods reset shared state: setXteOptions bumps the
 * settings version, and the clear methods empty the bitmap and text caches.
 */
package gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import control.MapController;
import geo.GeoUtils;
import app.geo.ScaleBar;
import app.geo.ScaleLevel;
import geo.Viewport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import nav.NavMath;
import nav.NavSession;
import nav.NavStatus;
import nav.Route;
import app.route.Hazard;
import util.FrameClock;
import util.Listener;
import util.Strings;

/**
 * Most fields are shared between drawing passes so that strings, font metrics and rectangles can
 * be reused instead of rebuilt every frame.
 */
public final class MapView extends View {
    /**
     * Compact mode used for the current fitted labels and values; a change forces them to be
     * fitted again.
     */
    public boolean infoCacheCompact;
    /**
     * Status object the info texts were built from, compared by identity; null means the texts
     * must be rebuilt.
     */
    public NavStatus infoCacheStatus;
    public boolean infoCacheSettled;
    /**
     * Incremented by setXteOptions on every real change so drawInfoPanel rebuilds its XTE strings.
     */
    public int xteSettingsVersion;
    /**
     * Bit flags read by drawInfoPanel: bit value 1 draws the XTE row in the alert color, bit value
     * 2 draws the second column in it.
     */
    public int alertFlags;
    public Listener listener;
    public MapController controller;
    public boolean interactive;
    public boolean nightMode;
    public int selectedIndex;
    public float pendingScale;
    public int hoverIndex;
    public boolean dragging;
    /**
     * Incremented each time the info texts are rebuilt; fittedVersion is compared against it.
     */
    public int infoTextVersion;
    public final Paint paint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final GeoArcOverlay crossTrack = new GeoArcOverlay();
    public final RectF viewBounds = new RectF();
    public final RectF contentBounds = new RectF();
    public final float[] points;
    public final RectF controlsBounds;
    public final RectF toolbarBounds;
    public final RectF statusBounds;
    public final FrameClock frameClock;
    public final OverlayState overlayState;
    public final Paint.FontMetrics fontMetrics;
    public String title;
    public final RectF infoPanelBounds;
    public final String[] infoLabels;
    public final String[] infoValues;
    public final String[] fittedLabels;
    public final String[] fittedValues;
    /**
     * Value of infoTextVersion the fitted label and value arrays were made from.
     */
    public int fittedVersion;
    public float fittedWidth;
    public int infoCacheUnits;
    public int infoCacheXteVersion;
    public String xteText;
    public String xteTextShort;
    public String xteTextShortest;
    public String compactNextText;
    public String compactDistanceText;
    public final Paint.FontMetrics xteMetrics;
    public final Paint.FontMetrics labelMetrics;
    public final Paint.FontMetrics valueMetrics;
    public final RectF scaleBarBounds;
    public final RectF tooltipBounds;
    public float[] routeCoords;
    public final float[] srcPoint;
    public final float[] dstPoint;
    public final float[] cornerPoints;
    public final float[] hitPoint;
    public final Matrix transform;
    public final float[] inverseValues;
    public float[] trackCoords;
    public Renderer renderer;
    public final float[] gridLines;
    public final BitmapCache bitmapCache;
    public final HashMap textWidthCache;
    public final HashMap labelCache;
    public volatile Viewport viewport;
    public int surfaceWidth;
    public int surfaceHeight;
    public int tileZoom;
    public int tileCount;
    public double lastZoom;
    public long lastFrameNanos;
    public String statusText;
    public String hintText;
    public String errorText;
    public Route route;
    public NavSession navSession;
    public List hazards;
    /**
     * Keys packed from the positions of the hazards accepted by setHazards; equal positions
     * collapse to one key.
     */
    public final HashSet hazardKeys;
    public final HashSet drawnHazardKeys;
    public final RectF topLeftBounds;
    public final RectF topRightBounds;
    public final RectF topCenterBounds;
    public final LinkedHashMap labelPositions;
    public final HashSet visibleLabels;
    public String textWidthCacheKey;
    public String labelCacheKey;

    /**
     * Nothing is drawn and the caches are invalidated unless navigation is active and
     * shouldAnimate agrees for the current time; otherwise the panel is laid out below the top
     * boxes and drawn clipped to its own rectangle.
     */
    public final void drawInfoPanel(Canvas canvas) {
        // A missing session is treated as NavStatus.EMPTY, so the rest of the method never sees a
        // null status.
        NavSession session = navSession;
        NavStatus status;
        if (session == null) {
            status = NavStatus.EMPTY;
        } else {
            status = session.status();
        }
        boolean active = status.active;
        RectF panel = this.infoPanelBounds;
        if (active && shouldAnimate(SystemClock.elapsedRealtimeNanos())) {
            int units = getMapType();
            boolean settled = isSettled(SystemClock.elapsedRealtimeNanos());
            NavStatus cached = infoCacheStatus;
            GeoArcOverlay xte = this.crossTrack;
            String[] labels = infoLabels;
            String[] values = this.infoValues;
            // Texts are rebuilt only when the status, units or XTE settings changed.
            if (cached != status || infoCacheUnits != units || infoCacheSettled != settled
                    || infoCacheXteVersion != xteSettingsVersion) {
                // Index 0 shows the point number out of the count, with the bearing as its value.
                String bearingText = formatDegrees(status.bearing);
                Locale locale = Locale.US;
                labels[0] = "\u0422\u041e\u0427\u041a\u0410 " + status.pointNumber + "/" + status.pointCount;
                values[0] = bearingText;
                double nextBearing = status.nextBearing;
                boolean finite = Double.isFinite(nextBearing);
                double turn = status.turnAngle;
                String nextText;
                // A non-finite next bearing means there is no following leg, so a fixed end text
                // replaces the turn description.
                if (!finite) {
                    nextText = "\u0414\u041e \u0424\u0418\u041d\u0418\u0428\u0410";
                } else {
                    double absTurn = Math.abs(turn);
                    // Turns under 8 degrees either way count as straight; larger ones get a side
                    // letter by sign and the rounded angle, e.g. turn -23.6 gives the second
                    // letter, 24 and the next bearing.
                    if (absTurn < 8.0) {
                        nextText = "\u041f\u0420\u042f\u041c\u041e \u2192 ".concat(formatDegrees(nextBearing));
                    } else {
                        nextText = new StringBuilder().append(turn > 0.0 ? "\u041f " : "\u041b ").append(Math.round(absTurn))
                                .append("\u00b0 \u2192 ").append(formatDegrees(nextBearing)).toString();
                    }
                }
                labels[1] = nextText;
                double distance = status.distance;
                String distanceText = GeoUtils.formatDistance(distance, units);
                long timeToPoint = status.timeToPoint;
                double vmg = status.vmg;
                // Time to the point is appended only when settled, the time is not negative and
                // VMG is finite and above 0.25; a VMG of exactly 0.25 or NaN leaves the plain
                // distance.
                values[1] = settled && timeToPoint >= 0L && Double.isFinite(vmg) && !(vmg <= 0.25)
                        ? Strings.builder(distanceText, " \u00b7 ").append(formatDuration(timeToPoint)).toString() : distanceText;
                String compactNext;
                if (!Double.isFinite(nextBearing)) {
                    compactNext = "\u0424\u0418\u041d\u0418\u0428";
                } else {
                    // The compact form tests the rounded angle, so a turn of 7.6 rounds to 8 and
                    // is shown as a turn here while the full label above still treats it as
                    // straight.
                    long roundedTurn = Math.round(Math.abs(turn));
                    String bearingDigits = formatDegrees(nextBearing).replace("\u00b0", "");
                    if (roundedTurn < 8L) {
                        compactNext = Strings.concat("\u2192", bearingDigits);
                    } else {
                        compactNext = new StringBuilder().append(turn > 0.0 ? "\u041f" : "\u041b").append(roundedTurn).append("\u2192")
                                .append(bearingDigits).toString();
                    }
                }
                compactNextText = compactNext;
                // Spaces are removed from the distance to save width in compact mode.
                String compactDistance = GeoUtils.formatDistance(distance, units).replace(" ", "");
                compactDistanceText = settled && timeToPoint >= 0L && Double.isFinite(vmg) && !(vmg <= 0.25)
                        ? Strings.builder(compactDistance, "/").append(formatDuration(timeToPoint)).toString() : compactDistance;
                labels[2] = "\u0414\u041e \u0426\u0415\u041b\u0418";
                values[2] = GeoUtils.formatDistance(status.targetDistance, units);
                boolean vmgFinite = Double.isFinite(vmg);
                long eta = status.etaMillis;
                // The column 3 label switches to the ETA-by-VMG text only when VMG is finite, eta
                // is positive and the status is settled.
                labels[3] = vmgFinite && eta > 0L && settled ? "ETA \u041f\u041e VMG"
                        : "\u041f\u0420\u0418\u0411\u042b\u0422\u0418\u0415";
                boolean vmgFiniteForEta = Double.isFinite(vmg);
                String etaText = "--:--";
                // Time is shown whenever eta is positive and either the status is settled or VMG
                // is not finite, so an unsettled finite VMG gives the dashed placeholder.
                if ((!vmgFiniteForEta || settled) && eta > 0L) {
                    Object[] args = new Object[2];
                    // Local wall-clock minute of the day.
                    long minuteOfDay = Math.floorMod((eta + TimeZone.getDefault().getOffset(eta)) / 60000L, 1440L);
                    args[0] = minuteOfDay / 60L;
                    args[1] = minuteOfDay % 60L;
                    etaText = String.format(locale, "%02d:%02d", args);
                }
                values[3] = etaText;
                double crossTrackError;
                if (xte.enabled && status.active && Double.isFinite(crossTrackError = status.crossTrack)) {
                    double fullScale = xte.fullScale;
                    double deflection;
                    // Deflection is cross-track error over full scale clamped to -1..1, e.g. 150
                    // over 300 gives 0.5 and CDI +50%, while -600 over 300 clamps to -1 and CDI
                    // -100%; a non-positive or non-finite full scale yields NaN.
                    if (NavMath.isFinite(crossTrackError) && NavMath.isFinite(fullScale) && fullScale > 0.0) {
                        deflection = Math.max(-1.0, Math.min(1.0, crossTrackError / fullScale));
                    } else {
                        deflection = Double.NaN;
                    }
                    if (!Double.isFinite(deflection)) {
                        xteText = "XTE --";
                        xteTextShort = "XTE --";
                        xteTextShortest = "XTE --";
                    } else {
                        String offText = GeoUtils.formatDistance(Math.abs(crossTrackError), units);
                        String side;
                        String sideShort;
                        // Errors above +0.5 and below -0.5 pick the two side words; anything in
                        // between picks the on-course text and a dot.
                        if (crossTrackError > 0.5) {
                            side = "\u0441\u043b\u0435\u0432\u0430";
                            sideShort = "\u041b";
                        } else if (crossTrackError < -0.5) {
                            side = "\u0441\u043f\u0440\u0430\u0432\u0430";
                            sideShort = "\u041f";
                        } else {
                            side = "\u043f\u043e \u043a\u0443\u0440\u0441\u0443";
                            sideShort = "\u00b7";
                        }
                        int cdiPercent = (int) Math.round(deflection * 100.0);
                        // Three lengths of the same XTE text are kept so the draw step can pick
                        // the longest that fits.
                        xteText = String.format(locale, "XTE: %s %s \u00b7 CDI %+d%%", side, offText, cdiPercent);
                        xteTextShort = String.format(locale, "XTE %s %s \u00b7 CDI %+d%%", sideShort, offText, cdiPercent);
                        xteTextShortest = String.format(locale, "XTE %s \u00b7 %+d%%", offText, cdiPercent);
                    }
                } else {
                    xteText = "XTE --";
                    xteTextShort = "XTE --";
                    xteTextShortest = "XTE --";
                }
                // Recording the inputs after rebuilding means the next frame with the same status
                // object, units, settled flag and settings skips all formatting.
                this.infoTextVersion++;
                infoCacheStatus = status;
                infoCacheUnits = units;
                infoCacheSettled = settled;
                infoCacheXteVersion = xteSettingsVersion;
            }
            // Free area between the clamped left edge and content width, and between the clamped
            // top and clamped height, floored at 1 so later comparisons never see zero or
            // negatives.
            float width = Math.max(1.0F, getContentWidth() - clampedX());
            float height = Math.max(1.0F, clampedTop() - getClampedHeight());
            boolean compact;
            // Below 360dp of width the panel switches to smaller text, tighter padding and the
            // shortened column 1 strings.
            if (width < dpToPx(360)) {
                compact = true;
            } else {
                compact = false;
            }
            float labelSize = spToPx(compact ? 8 : 9);
            float valueSize = spToPx(compact ? 13 : 15);
            Paint textPaint = this.textPaint;
            textPaint.setTextSize(labelSize);
            Paint.FontMetrics labelFm = labelMetrics;
            textPaint.getFontMetrics(labelFm);
            float labelHeight = labelFm.descent - labelFm.ascent;
            textPaint.setTextSize(valueSize);
            Paint.FontMetrics valueFm = valueMetrics;
            textPaint.getFontMetrics(valueFm);
            float valueHeight = valueFm.descent - valueFm.ascent;
            float padding = dpToPx(compact ? 5 : 6);
            float lineGap = dpToPx(1);
            // Height of one row of columns: label plus value plus a 1dp gap, with padding above
            // and below.
            float columnsHeight = 2.0F * padding + (labelHeight + valueHeight + lineGap);
            float xteRowHeight = dpToPx(compact ? 18 : 20);
            boolean showXteRow;
            // The XTE row is added only if enabled, the area is at least 120dp wide and it still
            // leaves 4dp of slack below both rows; otherwise its height counts as zero.
            if (xte.enabled && width >= dpToPx(120) && height >= columnsHeight + xteRowHeight + dpToPx(4)) {
                showXteRow = true;
            } else {
                showXteRow = false;
            }
            if (!showXteRow) {
                xteRowHeight = 0.0F;
            }
            float contentHeight = columnsHeight + xteRowHeight;
            float topMargin = dpToPx(3);
            float margin = dpToPx(6);
            float minLeft = clampedX() + margin;
            float minTop = getClampedHeight() + topMargin;
            float maxRight = getContentWidth() - margin;
            float maxBottom = clampedTop() - margin;
            float availableWidth = maxRight - minLeft;
            float availableHeight;
            // If the usable area after margins is 1px or less in either direction the panel is
            // emptied and nothing is drawn.
            if (!(availableWidth <= 1.0F) && !((availableHeight = maxBottom - minTop) <= 1.0F)) {
                float panelHeight = Math.min(Math.max(1.0F, contentHeight), Math.max(1.0F, availableHeight));
                float minPanelWidth = Math.min(availableWidth, dpToPx(216));
                float right = maxRight;
                float left = minLeft;
                float top = minTop;
                // Narrow the panel or push it down until it clears the other overlay boxes.
                for (int attempt = 0; attempt < 6; attempt++) {
                    float bottom = Math.min(maxBottom, top + panelHeight);
                    RectF obstacle = this.topLeftBounds;
                    if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                        obstacle = topRightBounds;
                        if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                            obstacle = topCenterBounds;
                            if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                                obstacle = statusBounds;
                                if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                                    obstacle = null;
                                }
                            }
                        }
                    }
                    if (obstacle == null) {
                        break;
                    }
                    float spaceLeft = obstacle.left - margin - left;
                    float spaceRight = right - obstacle.right - margin;
                    // If the wider side beside the obstacle can still hold the minimum width the
                    // panel is shrunk to that side, e.g. area 10..400 and obstacle 300..350 with a
                    // 6px margin give 284 left against 44 right, so right becomes 294.
                    if (Math.max(spaceLeft, spaceRight) >= minPanelWidth) {
                        if (spaceLeft >= spaceRight) {
                            right = Math.min(right, obstacle.left - margin);
                        } else {
                            left = Math.max(left, obstacle.right + margin);
                        }
                    } else {
                        // Otherwise the panel moves below the obstacle and regains its full width,
                        // since the boxes beside it may no longer be in the way.
                        top = Math.max(top, obstacle.bottom + margin);
                        right = maxRight;
                        left = minLeft;
                    }
                    // Once pushed past the bottom, the panel is pinned as low as it still fits but
                    // never above minTop.
                    if (top >= maxBottom) {
                        top = Math.max(minTop, maxBottom - panelHeight);
                        break;
                    }
                }
                float bottom = Math.min(maxBottom, top + panelHeight);
                // Final clamps keep the rectangle inside the area and at least 1px wide and high
                // even if the loop left left past right.
                float panelLeft = Math.max(minLeft, Math.min(left, maxRight - 1.0F));
                float panelRight = Math.max(panelLeft + 1.0F, Math.min(right, maxRight));
                float panelTop = Math.max(minTop, Math.min(top, maxBottom - 1.0F));
                panel.set(panelLeft, panelTop, panelRight, Math.max(panelTop + 1.0F, Math.min(bottom, maxBottom)));
            } else {
                panel.setEmpty();
            }
            if (panel.isEmpty()) {
                return;
            }
            int save = canvas.save();
            canvas.clipRect(panel);
            drawRoundedFrame(canvas, panel, getBackgroundColor());
            int valueColor = this.nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40);
            int labelColor = this.nightMode ? Color.rgb(174, 195, 202) : Color.rgb(70, 99, 110);
            int alertColor = this.nightMode ? Color.rgb(255, 196, 82) : Color.rgb(177, 63, 0);
            boolean highlightNext;
            // Bit value 2 of alertFlags colors the second column, the one describing the next
            // point.
            if ((alertFlags & 2) != 0) {
                highlightNext = true;
            } else {
                highlightNext = false;
            }
            // Columns share the panel width equally, one per value, and text may use the column
            // width less 10dp.
            float columnWidth = panel.width() / values.length;
            float maxTextWidth = Math.max(1.0F, columnWidth - dpToPx(10));
            int lastFittedVersion = fittedVersion;
            int textVersion = this.infoTextVersion;
            String[] fittedVals = this.fittedValues;
            String[] fittedLbls = this.fittedLabels;
            // Ellipsizing is redone only when the texts, the available width or compact mode
            // changed; the text size and bold state are set first because ellipsize measures with
            // textPaint.
            if (lastFittedVersion != textVersion || Float.compare(fittedWidth, maxTextWidth) != 0 || infoCacheCompact != compact) {
                textPaint.setTextSize(labelSize);
                textPaint.setFakeBoldText(false);
                for (int i = 0; i < values.length; i++) {
                    // In compact mode column 1 takes the compact next-point text as label and the
                    // compact distance as value instead of the full strings.
                    fittedLbls[i] = ellipsize(compact && i == 1 ? compactNextText : labels[i], maxTextWidth);
                }
                textPaint.setTextSize(valueSize);
                textPaint.setFakeBoldText(true);
                for (int i = 0; i < values.length; i++) {
                    fittedVals[i] = ellipsize(compact && i == 1 ? compactDistanceText : values[i], maxTextWidth);
                }
                fittedVersion = this.infoTextVersion;
                fittedWidth = maxTextWidth;
                infoCacheCompact = compact;
            }
            // Ascent is negative, so subtracting it moves the label baseline down by the text's
            // upper height; the value baseline then follows the label descent and the 1dp gap.
            float labelBaseline = panel.top + padding - labelFm.ascent;
            float valueBaseline = labelFm.descent + labelBaseline + lineGap - valueFm.ascent;
            float xteRowTop = panel.bottom - xteRowHeight;
            textPaint.setTextAlign(Paint.Align.CENTER);
            Paint paint = this.paint;
            for (int i = 0; i < values.length; i++) {
                float centerX = (i + 0.5F) * columnWidth + panel.left;
                textPaint.setTextSize(labelSize);
                textPaint.setFakeBoldText(false);
                textPaint.setColor(highlightNext && i == 1 ? alertColor : labelColor);
                canvas.drawText(fittedLbls[i], centerX, labelBaseline, textPaint);
                textPaint.setTextSize(valueSize);
                textPaint.setFakeBoldText(true);
                textPaint.setColor(highlightNext && i == 1 ? alertColor : valueColor);
                canvas.drawText(fittedVals[i], centerX, valueBaseline, textPaint);
                // Dividers go at each inner column boundary and stop 6dp above the XTE row top,
                // which equals the panel bottom when the row is hidden.
                if (i > 0) {
                    float dividerX = columnWidth * i + panel.left;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(1));
                    int dividerColor;
                    if (this.nightMode) {
                        dividerColor = Color.argb(145, 93, 127, 139);
                    } else {
                        dividerColor = Color.argb(125, 100, 132, 142);
                    }
                    paint.setColor(dividerColor);
                    canvas.drawLine(dividerX, dpToPx(6) + panel.top, dividerX, xteRowTop - dpToPx(6), paint);
                }
            }
            if (showXteRow) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                paint.setColor(this.nightMode ? Color.argb(155, 93, 127, 139) : Color.argb(135, 100, 132, 142));
                canvas.drawLine(dpToPx(6) + panel.left, xteRowTop, panel.right - dpToPx(6), xteRowTop, paint);
                textPaint.setTextSize(spToPx(compact ? 10 : 11));
                textPaint.setFakeBoldText(true);
                // Bit value 1 of alertFlags draws the XTE text in the alert color.
                textPaint.setColor((alertFlags & 1) != 0 ? alertColor : valueColor);
                float maxXteWidth = Math.max(1.0F, panel.width() - dpToPx(12));
                // Fall back to shorter forms when the full text does not fit.
                String text = xteText;
                if (textPaint.measureText(text) > maxXteWidth) {
                    text = xteTextShort;
                }
                String shown = textPaint.measureText(text) > maxXteWidth ? xteTextShortest : text;
                Paint.FontMetrics xteFm = xteMetrics;
                textPaint.getFontMetrics(xteFm);
                float descent = xteFm.descent;
                float ascent = xteFm.ascent;
                // Centers the text vertically within the XTE row using the measured ascent and
                // descent.
                canvas.drawText(shown, panel.centerX(), (xteRowHeight - (descent - ascent)) * 0.5F + xteRowTop - ascent, textPaint);
            }
            // Restores the shared text paint to left-aligned, non-bold so other drawing code sees
            // the usual state.
            textPaint.setFakeBoldText(false);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.restoreToCount(save);
            return;
        }
        // An empty panel tells drawScaleBar to use its other layout; nulling the cached status and
        // setting the XTE version to -1 force a full rebuild on the next active frame.
        panel.setEmpty();
        infoCacheStatus = null;
        infoCacheXteVersion = -1;
    }

    /**
     * The full scale is normalized first so repeated calls with values that normalize alike
     * compare equal and skip the version bump and redraw.
     */
    public final void setXteOptions(boolean enabled, boolean showCdiBar, boolean alarmEnabled, int fullScaleMeters) {
        GeoArcOverlay xte = this.crossTrack;
        int fullScale = NavMath.normalizeFullScale(fullScaleMeters);
        if (xte.enabled == enabled && xte.showCdiBar == showCdiBar && xte.alarmEnabled == alarmEnabled && xte.fullScale == fullScale) {
            return;
        }
        xte.enabled = enabled;
        xte.showCdiBar = showCdiBar;
        xte.alarmEnabled = alarmEnabled;
        xte.fullScale = fullScale;
        xteSettingsVersion++;
        invalidate();
    }

    /**
     * Recycles every non-null bitmap not already recycled, then empties the map; any reference to
     * these bitmaps held elsewhere must not be drawn afterwards.
     */
    public final void clearBitmapCache() {
        LinkedHashMap map = bitmapCache;
        for (Bitmap bitmap : (Collection<Bitmap>) map.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        map.clear();
    }

    public final void drawScaleBar(Canvas canvas) {
        double metersPerPixel = viewport.metersPerPixel;
        float maxWidthPx = dpToPx(112);
        int units = getMapType();
        float maxWidth = Math.max(24.0F, maxWidthPx);
        // Unit system 0 picks the imperial levels, 2 the nautical ones, and any other value the
        // metric ones.
        int system = GeoUtils.unitSystem(units);
        ScaleLevel[] levels;
        if (system != 0) {
            if (system != 2) {
                levels = ScaleBar.METRIC;
            } else {
                levels = ScaleBar.NAUTICAL;
            }
        } else {
            levels = ScaleBar.IMPERIAL;
        }
        int index = 0;
        ScaleBar bar;
        // Zero, negative, NaN or infinite meters per pixel give a zero-width bar labelled with the
        // first level.
        if (!(metersPerPixel <= 0.0) && !Double.isNaN(metersPerPixel) && !Double.isInfinite(metersPerPixel)) {
            double maxMeters = maxWidth * metersPerPixel;
            // Largest level that still fits into the maximum bar width.
            ScaleLevel chosen = levels[0];
            int count = levels.length;
            // Levels are scanned in array order and the scan stops at the first one longer than
            // the maximum width allows, keeping the last that fit; e.g. with 5 m per pixel and
            // 224px, maxMeters is 1120, so levels of 500, 1000 and 2000 would pick 1000 and a
            // 200px bar.
            while (index < count) {
                ScaleLevel level = levels[index];
                if (!(level.meters <= maxMeters)) {
                    break;
                }
                index++;
                chosen = level;
            }
            // If even the first level is too long it is still used, and its width is clamped to
            // the maximum.
            float barWidth = Math.max(1.0F, Math.min(maxWidth, (float) (chosen.meters / metersPerPixel)));
            bar = new ScaleBar(chosen.label, barWidth);
        } else {
            ScaleLevel first = levels[0];
            bar = new ScaleBar(first.label, 0.0F);
        }
        String label = bar.label;
        textPaint.setTextSize(spToPx(12));
        textPaint.setColor(nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        // The box must hold whichever is wider, label text or bar, plus 24dp of padding.
        float contentWidth = Math.max(textPaint.measureText(label), bar.widthPx);
        float boxWidth = dpToPx(24) + contentWidth;
        float boxHeight = dpToPx(35);
        // Without an info panel the box is laid out against the toolbar and controls boxes; with
        // one it avoids the panel and one other box.
        if (infoPanelBounds.isEmpty()) {
            layoutOverlays(scaleBarBounds, boxWidth, boxHeight, 0.0F, 1.0F, toolbarBounds, controlsBounds);
        } else {
            RectF toolbar = toolbarBounds;
            RectF avoid = controlsBounds;
            // Avoid whichever of the two boxes lies closer to the bottom-left corner.
            if (toolbar != null && !toolbar.isEmpty()) {
                if (avoid != null && !avoid.isEmpty()) {
                    float cornerX = clampedX();
                    float cornerY = clampedTop();
                    // Distances are measured from the bottom-left corner given by clampedX and
                    // clampedTop; on a tie the toolbar is chosen, and an empty toolbar leaves the
                    // controls box.
                    if (distanceSquaredToRect(cornerX, cornerY, toolbar) <= distanceSquaredToRect(cornerX, cornerY, avoid)) {
                        avoid = toolbar;
                    }
                } else {
                    avoid = toolbar;
                }
            }
            layoutOverlays(scaleBarBounds, boxWidth, boxHeight, 0.0F, 1.0F, infoPanelBounds, avoid);
        }
        if (scaleBarBounds.isEmpty()) {
            return;
        }
        drawRoundedFrame(canvas, scaleBarBounds, getBackgroundColor());
        float startX = scaleBarBounds.left + dpToPx(8);
        float baseY = scaleBarBounds.bottom - dpToPx(8);
        // Label sits 8dp above the bar line's base; the bar is drawn 4dp above the base with
        // 8dp-tall end ticks.
        canvas.drawText(label, startX, baseY - dpToPx(8), textPaint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        float lineY = baseY - dpToPx(4);
        float endX = bar.widthPx + startX;
        canvas.drawLine(startX, lineY, endX, lineY, paint);
        canvas.drawLine(startX, lineY - dpToPx(4), startX, lineY + dpToPx(4), paint);
        canvas.drawLine(endX, lineY - dpToPx(4), endX, lineY + dpToPx(4), paint);
    }

    /**
     * Both key sets are cleared first so hazards from a previous list never survive; only non-null
     * entries with a position whose kind and level are visible are kept.
     */
    public final void setHazards(List list) {
        HashSet keys = hazardKeys;
        keys.clear();
        drawnHazardKeys.clear();
        if (list != null && !list.isEmpty()) {
            ArrayList filtered = new ArrayList<>(list.size());
            for (Hazard hazard : (List<Hazard>) list) {
                if (hazard != null && hazard.hasPosition() && Hazard.isVisible(hazard.kind, hazard.level)) {
                    filtered.add(hazard);
                    keys.add(packScaleKey(hazard.latitude, hazard.longitude));
                }
            }
            // The stored list cannot be modified, and an empty result uses the shared empty list
            // rather than a new one.
            hazards = filtered.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(filtered);
        } else {
            hazards = Collections.EMPTY_LIST;
        }
        invalidate();
    }

    /**
     * Both the cache keys and their maps are reset, so the next text measurement or label lookup
     * has to fill them again.
     */
    public final void clearTextCaches() {
        textWidthCacheKey = "";
        textWidthCache.clear();
        labelCacheKey = "";
        labelCache.clear();
    }
}
