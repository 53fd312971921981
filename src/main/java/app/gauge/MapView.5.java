/*
 * Draws the map view's floating information card for one AIS vessel, and keeps the set of vessels
 * flagged for dangerous approach plus a cache of bitmaps. setDangerMmsis replaces the flagged set
 * and requests a redraw. drawInfoCard later reads that set, the vessel registry, the own-position
 * state in settings and the projection to build and place the card. Layout results are written
 * back into shared fields such as infoBounds and closeBounds, and scratch objects like path and
 * screenPoint are reused across frames rather than allocated while drawing. clearCache frees every
 * cached bitmap before emptying the cache.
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

import app.actions.Helpers;
import app.actions.TransformState;
import app.ais.VesselRegistry;
import app.ais.VesselSnapshot;
import app.chart.RenderOptions;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.PolylineMapProjection;
import app.track.NavigationJournal;
import app.track.SpeedState;
import app.track.TrackPoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public final class MapView extends View {

    public TransformState transformState;
    public VesselRegistry vesselRegistry;
    /**
     * MMSI of the vessel whose card is drawn; drawInfoCard treats 0 as no selection and draws
     * nothing.
     */
    public int focusedMmsi;
    public double zoomLevel;
    /**
     * Switches the card between a short form, which shows speed and course beside the vessel, and
     * a detailed form pinned to the top-left corner, which adds type, status, position, dimensions
     * and more.
     */
    public boolean markersEnabled;
    /**
     * Height in pixels kept free at the bottom of the view; both the card's vertical room and its
     * lowest allowed position subtract it.
     */
    public int bottomReserve;
    public boolean nightMode;
    /**
     * When positive, pulls the card's right edge in by this many pixels plus 8 dp.
     */
    public int bottomInset;
    public float panOffsetX;
    public int viewportWidth;
    public float panOffsetY;
    public int viewportHeight;
    public TrackPoint trackPoint;
    public NavigationJournal navigationJournal;
    public boolean trackingEnabled;
    public boolean touchActive;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF alarmBounds = new RectF();
    public final RectF labelBounds = new RectF();
    public final float[] vertexBuffer;
    public final Path path;
    /**
     * Screen rectangle of the last drawn info card, rewritten on every drawInfoCard call that gets
     * past the vessel checks.
     */
    public final RectF infoBounds;
    /**
     * A 34 dp square in the card's top-right corner where the chevron is drawn, recomputed
     * together with infoBounds.
     */
    public final RectF closeBounds;
    public final float[] cornerPoints;
    public final Paint.FontMetrics cachedMetrics;
    public boolean layoutPending;
    public String statusText;
    public final float[] projectedPoint;
    /**
     * Scratch output for mapPoint; holds the vessel's view coordinates while the short card is
     * placed.
     */
    public final float[] screenPoint;
    public final float[] startPoint;
    public final float[] endPoint;
    public float[] routePoints;
    public final float[] mappedPoint;
    public final float[] anchorPoint;
    public final float[] labelPoint;
    public final float[] arrowPoint;
    public final Matrix viewMatrix;
    public final float[] matrixValues;
    public float[] pathBuffer;
    public int selectedIndex;
    public MapItem pressedItem;
    public long pressTime;
    public MapItem lastTappedItem;
    /**
     * Holds bitmaps as its values; clearCache recycles them, so those bitmaps must not be drawn
     * after it runs.
     */
    public final TileCache tileCache;
    public RenderOptions renderOptions;
    public volatile PolylineMapProjection projection;
    public int frameCount;
    public int lastWidth;
    public int lastHeight;
    /**
     * Supplies the own position (mPoint) used for distance and bearing when it reports itself
     * active.
     */
    public SpeedState settings;
    public int activeRouteIndex;
    /**
     * Must be true, together with a non-null registry and a non-zero focusedMmsi, for any card to
     * be drawn.
     */
    public boolean labelFocused;
    /**
     * Read-only set of flagged MMSIs; setDangerMmsis stores an empty set rather than null, so
     * drawInfoCard can call contains once that method has run.
     */
    public Set alarmMmsis;
    public final LinkedHashMap labelCache;
    public final HashSet pendingTiles;


    /**
     * Copies the given MMSIs into a new unmodifiable set, so later changes to the caller's set do
     * not affect drawing; null and empty input both yield the shared empty set. invalidate
     * schedules a redraw so the warning line appears or disappears on the next frame.
     */
    public final void setDangerMmsis(Set mmsis) {
        if (mmsis == null || mmsis.isEmpty()) {
            alarmMmsis = Collections.EMPTY_SET;
        } else {
            alarmMmsis = Collections.unmodifiableSet(new HashSet(mmsis));
        }
        invalidate();
    }

    public final void clearCache() {
        // Recycles each bitmap before the map is cleared, skipping nulls and bitmaps already
        // recycled, so native pixel memory is released instead of waiting for the garbage
        // collector.
        for (Bitmap bmp : (Collection<Bitmap>) tileCache.values()) {
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
        tileCache.clear();
    }

    /**
     * Builds a list of text lines for the focused vessel, sizes and places a card around them,
     * then draws the background, border, chevron, title and lines. It returns without drawing when
     * nothing is focused. When the vessel is missing, class B or not recent, it calls resetState
     * first.
     */
    public final void drawInfoCard(Canvas canvas) {
        int mmsi = focusedMmsi;
        if (!labelFocused || vesselRegistry == null || mmsi == 0) {
            return;
        }

        // Captured once so the recency check and the last-position age use the same clock reading.
        final long NOW = System.currentTimeMillis();
        VesselSnapshot vessel = null;
        // Linear scan; the first snapshot with a matching MMSI wins.
        Iterator iterator = vesselRegistry.vessels.iterator();
        while (iterator.hasNext()) {
            VesselSnapshot candidate = (VesselSnapshot) iterator.next();
            if (candidate.mmsi == mmsi) {
                vessel = candidate;
                break;
            }
        }
        // The recency limit passed to isRecent is 15 minutes, that is 900000 ms.
        if (vessel == null || vessel.classB || !vessel.isRecent(NOW, 15 * 60_000L)) {
            resetState();
            return;
        }

        ArrayList<String> lines = new ArrayList<>();
        // The call sign is appended after two spaces only when it is non-empty, e.g. "MMSI 123
        // ABC".
        lines.add("MMSI " + vessel.mmsi + (vessel.callSign.length() == 0 ? "" : "  " + vessel.callSign));
        if (alarmMmsis.contains(vessel.mmsi)) lines.add("Внимание: опасное сближение");
        // The short form shows only the speed and course line under the MMSI line.
        if (!markersEnabled) {
            lines.add(formatSpeedCourse(vessel));
        } else {
            int type = vessel.shipType;
            String typeLabel;
            // Negative values read as no data and 0 as unspecified. Listed single codes and
            // decades map to fixed labels, and any other value, such as 56 or 100, becomes "Тип "
            // plus the number through Helpers.appendNumber. Both 31/32 and 52 yield the same
            // label.
            if (type < 0) {
                typeLabel = "Нет данных";
            } else if (type == 0) {
                typeLabel = "Тип не указан";
            } else if (type >= 20 && type <= 29) {
                typeLabel = "Экраноплан";
            } else if (type == 30) {
                typeLabel = "Рыболовное";
            } else if (type == 31 || type == 32) {
                typeLabel = "Буксир";
            } else if (type == 33) {
                typeLabel = "Дноуглубительное";
            } else if (type == 34) {
                typeLabel = "Водолазные работы";
            } else if (type == 35) {
                typeLabel = "Военное";
            } else if (type == 36) {
                typeLabel = "Парусное";
            } else if (type == 37) {
                typeLabel = "Прогулочное";
            } else if (type >= 40 && type <= 49) {
                typeLabel = "Высокоскоростное";
            } else if (type == 50) {
                typeLabel = "Лоцманское";
            } else if (type == 51) {
                typeLabel = "Поисково-спасательное";
            } else if (type == 52) {
                typeLabel = "Буксир";
            } else if (type == 53) {
                typeLabel = "Портовый тендер";
            } else if (type == 54) {
                typeLabel = "С противозагрязнительным оборудованием";
            } else if (type == 55) {
                typeLabel = "Правоохранительное";
            } else if (type == 58) {
                typeLabel = "Медицинское";
            } else if (type >= 60 && type <= 69) {
                typeLabel = "Пассажирское";
            } else if (type >= 70 && type <= 79) {
                typeLabel = "Грузовое";
            } else if (type >= 80 && type <= 89) {
                typeLabel = "Танкер";
            } else if (type >= 90 && type <= 99) {
                typeLabel = "Прочее";
            } else {
                typeLabel = Helpers.appendNumber(type, "Тип ");
            }
            lines.add("Тип: " + typeLabel);

            int status = vessel.navStatus;
            // Starts as the no-data label so negative statuses, which break out of the default
            // branch, keep it; unlisted non-negative values such as 9 get "Статус " plus the
            // number.
            String statusLabel = "Нет данных";
            switch (status) {
                case 0:
                    statusLabel = "На ходу с двигателем";
                    break;
                case 1:
                    statusLabel = "На якоре";
                    break;
                case 2:
                    statusLabel = "Не управляется";
                    break;
                case 3:
                    statusLabel = "Ограничена в маневре";
                    break;
                case 4:
                    statusLabel = "Ограничена осадкой";
                    break;
                case 5:
                    statusLabel = "У причала";
                    break;
                case 6:
                    statusLabel = "На мели";
                    break;
                case 7:
                    statusLabel = "Занята промыслом";
                    break;
                case 8:
                    statusLabel = "Под парусом";
                    break;
                case 11:
                    statusLabel = "Буксировка кормой";
                    break;
                case 12:
                    statusLabel = "Буксировка бортом";
                    break;
                case 14:
                    statusLabel = "AIS-SART активен";
                    break;
                case 15:
                    statusLabel = "Не определен";
                    break;
                default:
                    if (status < 0) {
                        break;
                    }
                    statusLabel = Helpers.appendNumber(status, "Статус ");
                    break;
            }
            lines.add("Статус: " + statusLabel);
            lines.add(formatSpeedCourse(vessel));
            lines.add(String.format(Locale.US, "Широта: %.6f", vessel.position.lat));
            lines.add(String.format(Locale.US, "Долгота: %.6f", vessel.position.lon));
            // Distance and bearing are added only when settings reports active and an own position
            // is known.
            if (settings != null && settings.isActive()) {
                SpeedState s = settings;
                if (s.mPoint != null) {
                    double dist = LatLng.distance(s.mPoint, vessel.position);
                    // Initial great-circle bearing from own position to the vessel
                    LatLng origin = s.mPoint;
                    double lat1 = Math.toRadians(origin.lat);
                    double lat2 = Math.toRadians(vessel.position.lat);
                    double dLon = Math.toRadians(vessel.position.lon - origin.lon);
                    double bearingY = Math.sin(dLon) * Math.cos(lat2);
                    double sinLat2CosLat1 = Math.sin(lat2) * Math.cos(lat1);
                    double cosLat2SinLat1 = Math.cos(lat2) * Math.sin(lat1);
                    // atan2 returns -180..180 degrees; adding 360 and taking the remainder maps
                    // the result onto 0..360, so -90 becomes 270 and 45 stays 45.
                    double brng = (Math.toDegrees(Math.atan2(bearingY,
                            sinLat2CosLat1 - Math.cos(dLon) * cosLat2SinLat1)) + 360.0) % 360.0;
                    lines.add("Дистанция: " + GeoUtils.formatDistance(dist, getMapType())
                              + String.format(Locale.US, "  Пеленг: %.0f\u00b0", brng));
                }
            }
            if (vessel.imo > 0L) lines.add("IMO: " + vessel.imo);
            // Negative dimension fields are clamped to 0 before adding, so length is bow plus
            // stern and beam is port plus starboard.
            int length = Math.max(0, vessel.dimBow) + Math.max(0, vessel.dimStern);
            int beam = Math.max(0, vessel.dimPort) + Math.max(0, vessel.dimStarboard);
            String size = length > 0
                    ? GeoUtils.formatShortDistance(length, getMapType())
                    : "";
            String beamText = beam > 0
                    ? GeoUtils.formatShortDistance(beam, getMapType())
                    : "";
            // Joins both parts with " x " when both exist and otherwise shows whichever exists;
            // length 30 with beam 0 gives just the length.
            String dimensions = size.length() > 0 && beamText.length() > 0
                    ? size + " x " + beamText
                    : (size.length() > 0 ? size : beamText);
            double metadataDraught = vessel.draught;
            // A NaN draught means absent. The line is added if either dimensions or draught exist,
            // and the draught is prefixed with two spaces only when a size part precedes it.
            if (dimensions.length() > 0 || !Double.isNaN(metadataDraught)) {
                String sizeLine = dimensions.length() == 0 ? "" : "Размер: " + dimensions;
                if (!Double.isNaN(metadataDraught)) {
                    // The unit mode for the draught comes from renderOptions.colorMode, with 0
                    // used when renderOptions is null.
                    int heightUnitMode = GeoUtils.validHeightUnit(renderOptions == null ? 0 : renderOptions.colorMode);
                    sizeLine += (sizeLine.length() == 0 ? "" : "  ")
                                + "Осадка: " + GeoUtils.formatHeight(metadataDraught, heightUnitMode);
                }
                lines.add(sizeLine);
            }
            if (vessel.destination.length() > 0) lines.add("Назначение: " + vessel.destination);
            String eta = "";
            // A date is shown only for month 1..12 and day 1..31; the time is appended only when
            // hour and minute are also in range, otherwise just day and month appear.
            if (vessel.etaMonth >= 1 && vessel.etaMonth <= 12
                && vessel.etaDay >= 1 && vessel.etaDay <= 31) {
                if (vessel.etaHour >= 0 && vessel.etaHour <= 23
                    && vessel.etaMinute >= 0 && vessel.etaMinute <= 59) {
                    eta = String.format(Locale.US, "%02d.%02d %02d:%02d UTC",
                        vessel.etaDay, vessel.etaMonth, vessel.etaHour, vessel.etaMinute);
                } else {
                    eta = String.format(Locale.US, "%02d.%02d", vessel.etaDay, vessel.etaMonth);
                }
            }
            if (eta.length() > 0) lines.add("ETA: " + eta);
            // Clamped at 0, so a timestamp ahead of the clock shows "0 с назад"; 125 s shows "2
            // мин назад" and 7300 s shows "2 ч назад".
            long seconds = Math.max(0L, (NOW - vessel.timestamp) / 1000L);
            String age = seconds < 60L ? seconds + " с назад"
                      : seconds < 3600L ? (seconds / 60L) + " мин назад"
                                        : (seconds / 3600L) + " ч назад";
            lines.add("Последняя позиция: " + age);
        }

        float pad = dpToPx(12);
        // The right edge sits 12 dp from the view edge, or further left by bottomInset plus 8 dp
        // if that is smaller.
        float rightAfterProgress = getWidth() - pad;
        if (bottomInset > 0) {
            rightAfterProgress = Math.min(rightAfterProgress, getWidth() - bottomInset - dpToPx(8));
        }
        // At least 140 dp wide, so on narrow views the card may extend past the computed right
        // edge.
        float contentRight = Math.max(dpToPx(140), rightAfterProgress - pad);
        float cardWidth = Math.min(markersEnabled ? dpToPx(350) : dpToPx(245), contentRight);
        textPaint.setTextSize(spToPx(12));
        textPaint.setFakeBoldText(false);
        Paint.FontMetrics labelMetrics = textPaint.getFontMetrics();
        float lineHeight = labelMetrics.descent - labelMetrics.ascent + dpToPx(3);
        float titleHeight = spToPx(18) + dpToPx(6);
        float maxBottom = getHeight() - bottomReserve - pad * 2;
        // Number of lines that fit: the available height (at least 96 dp) minus 18 dp of padding
        // and the title, divided by the line height and floored, never below 1.
        int maxText = Math.max(1, (int) Math.floor(
                (Math.max(dpToPx(96), maxBottom) - dpToPx(18) - titleHeight) / lineHeight));
        // With 10 lines and room for 6, the list shrinks to 6 and the sixth becomes "...", leaving
        // 5 real lines.
        if (lines.size() > maxText) {
            while (lines.size() > maxText) lines.remove(lines.size() - 1);
            lines.set(lines.size() - 1, "...");
        }

        float cardHeight = dpToPx(18) + titleHeight + lines.size() * lineHeight;
        float left;
        float top;
        // The detailed form pins to the top-left. The short form sits 22 dp right of the vessel,
        // flips to its left if it would overflow, and is centred vertically on it.
        if (markersEnabled) {
            left = pad;
            top = pad;
        } else {
            // Requires projection to be set, since it is dereferenced directly here.
            mapPoint(projection.latLngToScreenX(vessel.position),
                     projection.latLngToScreenY(vessel.position), screenPoint);
            float sx = screenPoint[0], sy = screenPoint[1];
            left = sx + dpToPx(22);
            if (left + cardWidth > rightAfterProgress) left = sx - cardWidth - dpToPx(22);
            left = Math.max(pad, Math.min(left, rightAfterProgress - cardWidth));
            top = sy - cardHeight * 0.5f;
        }
        // The final clamp keeps the card within pad of the left, the right edge and the bottom
        // reserve; because max is applied last, the pad bound wins when the view is too short or
        // narrow.
        left = Math.max(pad, Math.min(left, rightAfterProgress - cardWidth));
        top = Math.max(pad, Math.min(top, getHeight() - bottomReserve - cardHeight - pad));
        infoBounds.set(left, top, left + cardWidth, top + cardHeight);

        // Night mode swaps to a dark translucent background with light text; the border is orange
        // in the detailed form and translucent green in the short form.
        int bg = nightMode ? Color.argb(242, 20, 35, 40) : Color.argb(244, 250, 252, 252);
        int fg = nightMode ? Color.rgb(240, 245, 246) : Color.rgb(18, 35, 39);
        int muted = nightMode ? Color.rgb(190, 207, 211) : Color.rgb(65, 83, 88);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bg);
        canvas.drawRoundRect(infoBounds, dpToPx(6), dpToPx(6), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(markersEnabled ? Color.rgb(245, 164, 36)
                                      : Color.argb(190, 37, 105, 83));
        canvas.drawRoundRect(infoBounds, dpToPx(6), dpToPx(6), paint);

        float textPad = dpToPx(12);
        float textLeft = left + textPad;
        float closeSize = dpToPx(34);
        // Inset 3 dp from the card's top and right edges.
        closeBounds.set(infoBounds.right - closeSize - dpToPx(3), infoBounds.top + dpToPx(3),
                infoBounds.right - dpToPx(3), infoBounds.top + closeSize + dpToPx(3));

        // Chevron pointing up when expanded, down when collapsed
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(fg);
        float centerX = closeBounds.centerX();
        float centerY = closeBounds.centerY();
        float arm = dpToPx(5);
        Path chevron = path;
        chevron.rewind();
        float half = arm * 0.5F;
        // The tip points up in the detailed form and down otherwise; the shared path is rewound
        // and reused.
        if (markersEnabled) {
            chevron.moveTo(centerX - arm, centerY + half);
            chevron.lineTo(centerX, centerY - half);
            chevron.lineTo(centerX + arm, centerY + half);
        } else {
            chevron.moveTo(centerX - arm, centerY - half);
            chevron.lineTo(centerX, centerY + half);
            chevron.lineTo(centerX + arm, centerY - half);
        }
        canvas.drawPath(chevron, paint);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(fg);
        textPaint.setTextSize(spToPx(15));
        textPaint.setFakeBoldText(true);
        Paint.FontMetrics titleMetrics = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting it puts the baseline where the glyph tops sit textPad
        // below the card's top.
        float y = infoBounds.top + textPad - titleMetrics.ascent;
        float maxTextWidth = cardWidth - textPad * 2.0F;
        String shipName = vessel.shipName.length() > 0 ? vessel.shipName : "MMSI " + vessel.mmsi;
        // The title falls back to the MMSI when the name is empty, and it is narrowed by closeSize
        // so it does not run under the chevron.
        canvas.drawText(ellipsize(shipName, maxTextWidth - closeSize), textLeft, y, textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(spToPx(12));
        textPaint.setColor(muted);
        // Body lines start below the title block and reuse the 12 sp metrics measured earlier,
        // matching the lineHeight used for sizing.
        y = infoBounds.top + textPad + titleHeight - labelMetrics.ascent;
        for (String line : lines) {
            canvas.drawText(ellipsize(line, maxTextWidth), textLeft, y, textPaint);
            y += lineHeight;
        }
    }

}
