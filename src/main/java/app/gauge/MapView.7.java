/*
 * Draws two map overlays, a GPS-fix panel and a navigation panel with course, speed and wind
 * lines, and decides which grid cells of map tiles are visible under a rotated, tilted camera.
 * Navigation text is rebuilt only when its inputs change, and ellipsized lines are cached against
 * a version counter, the available width and the compact flag. Panel positions are held as
 * fractions, and commitMarker writes them back to the host activity's settings. Tile visibility
 * runs in three stages: coarse selection through getTilesForBounds and addTargetsFor, an exact
 * screen-space quad test in intersectsViewport, then sorting. updateRefreshSchedule keeps at most
 * one delayed refreshTask posted, timed to the label table's next expiry.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.actions.Helpers;
import app.actions.SettingsItemHandler;
import app.actions.TransformState;
import app.ais.RecordComparator;
import app.fix.GpsState;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.Viewport;
import app.track.Decryptor;
import app.track.NavMath;
import app.track.NavigationJournal;
import app.track.SpeedState;
import app.track.TrackPoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import ru.lordevio.navigation.MainActivity;

/**
 * Most fields are public and shared between the drawing and layout paths. Several are scratch
 * buffers or cached strings that are overwritten on each frame instead of being reallocated, so
 * these methods are not reentrant.
 */
public final class MapView extends View {
    /**
     * These two angles map camera pitch to tiltFactor in collectVisibleTargets as (elevation -
     * 20°) / 70°, with elevation = 90° - tiltDeg, clamped to 0..1. Examples: tiltDeg 0 gives 1,
     * tiltDeg 35 gives 0.5, tiltDeg 70 or more gives 0.
     */
    public static final double NARROW_ANGLE_RAD = Math.toRadians(20.0);
    public static final double TILT_SPAN_RAD = Math.toRadians(70.0);
    public LatLng startPoint;
    public boolean showDelta;
    public long animStartTime;
    public int markerCount;
    /**
     * Expiry time of the refreshTask currently posted, or 0 when none is posted. It is compared
     * with the value of now passed to updateRefreshSchedule.
     */
    public long scheduledRefreshAt;
    public boolean refreshEnabled;
    public boolean activeOnly;
    public SettingsItemHandler activityHolder;
    public int lastWidth;
    public boolean autoRecycle;
    public boolean clipped;
    public boolean overlayDirty;
    public int cachedZoom;
    public boolean nightMode;
    public int itemLimit;
    public float clipRadius;
    public int lastHeight;
    public int bottomInset;
    public float cachedScale;
    public int selectedIndex;
    /**
     * Incremented on every rebuild of the navigation text. When it differs from cachedTextVersion,
     * drawNavPanel ellipsizes its lines again.
     */
    public int textVersion;
    public float navPanelX;
    public float navPanelY;
    public boolean cachedCompact;
    public TrackPoint trackPoint;
    public boolean followMode;
    public float gpsPanelY;
    /**
     * Navigation object used in the last text rebuild. It is compared by identity, so a new object
     * forces a rebuild even when its values are equal.
     */
    public Decryptor cachedNavState;
    /**
     * showArrows, animating and dirty3 hold the fix-fresh, course-fresh and heading-fresh flags
     * from the last rebuild. drawNavPanel rebuilds its text whenever any of them differs from the
     * current value.
     */
    public boolean showArrows;
    public boolean animating;
    public boolean dirty3;
    public boolean gestureActive;
    public boolean panning;
    public SettingsItemHandler hostBridge;
    public final Paint textPaint = new Paint(1);
    public final RectF bounds = new RectF();
    /**
     * Eight floats holding the four projected corners of a cell, overwritten by every
     * intersectsViewport call.
     */
    public final float[] quadPoints;
    public final Path path;
    public final RectF gpsPanelBounds;
    public final RectF navPanelBounds;
    public final MetricTable labelPlacer;
    public final int[] colorBuffer;
    public final TransformState panelLayout;
    public final Paint.FontMetrics fontMetrics;
    public GpsState mapSource;
    public ReadingGroup dataSet;
    public final MapViewRunnable refreshTask;
    public String courseLine;
    public String courseLineCompact;
    public String speedLine;
    public String speedLineCompact;
    public String windLine;
    public String cachedLine1;
    public String cachedLine2;
    public String cachedLine3;
    public int cachedTextVersion;
    public float cachedWidth;
    /**
     * Set by markDirty; it forces drawNavPanel to rebuild all of its strings on the next draw.
     */
    public boolean textsDirty;
    public int currentTileFlags;
    /**
     * While this rectangle is empty, panels are placed from their stored fractional positions
     * through layoutOverlays. Otherwise layoutLabel arranges them inside it.
     */
    public final RectF layoutArea;
    public boolean showVmg;
    public String infoText;
    public final Paint.FontMetrics labelFontMetrics;
    public final Paint.FontMetrics smallFontMetrics;
    public final RectF footerBounds;
    public final RectF plotBounds;
    public final float[] anchorBuffer;
    public final float[] anchorBuffer2;
    public float[] cachedPoints;
    public final float[] scratchD;
    public final float[] scratchL;
    public final float[] scratchG;
    public final float[] boundsBuffer;
    public final Matrix transform;
    public final float[] matrixValues;
    public int arrowMode;
    public RouteOverlay activeOverlay;
    public final float[] scratchA;
    public final DataModel camera;
    public volatile Viewport viewport;
    public LatLng centerPoint;
    public int clipTop;
    public int clipBottom;
    public int maxLabelY;
    public int failedCount;
    public double centerLat;
    public int itemCount;
    public int arrowSize;
    public int darkColorSet;
    public String statusText;
    public String detailText;
    public SpeedState navFix;
    public NavigationJournal navigator;
    public float gpsPanelX;
    public float extraPanelX;
    public float extraPanelY;
    public double windSpeed;
    public int selectionMode;
    public boolean autoCenter;
    public final LinkedHashMap tileCache;
    public final HashSet activeSet;
    /**
     * Three-element eye position (screen x, screen y, height), rewritten by each
     * collectVisibleTargets call.
     */
    public final double[] viewOrigin;
    public boolean recenterPending;
    public final ScaleGestureDetector scaleDetector;

    /**
     * Builds up to four lines: latitude, longitude, provider with fix age, and accuracy. With no
     * active fix it builds a single line. The panel is sized to the widest line within the content
     * width, then drawn as a rounded frame with each line ellipsized to the inner width.
     */
    public final void drawGpsPanel(Canvas canvas) {
        String[] lines = new String[5];
        boolean hasFix = navFix.isActive();
        float maxLineWidth = 0.0F;
        // Stays 1 when there is no fix, so only lines[0] is measured and drawn.
        int lineCount = 1;
        if (hasFix) {
            Object[] latArgs = new Object[2];
            latArgs[0] = "\u0428\u0438\u0440";
            double lat = navFix.position.lat;
            Locale locale = Locale.US;
            latArgs[1] = lat;
            lines[0] = String.format(locale, "%s %.6f", latArgs);
            lines[1] = String.format(locale, "%s %.6f", "\u0414\u043e\u043b", Double.valueOf(navFix.position.lng));
            String provider = navFix.provider;
            String providerLabel;
            if (provider != null && provider.length() != 0) {
                providerLabel = navFix.provider;
            } else {
                providerLabel = "unknown";
            }
            long elapsedNanos;
            long ageSeconds;
            // Prefer the monotonic fix time, fall back to wall-clock time
            if (navFix.fixElapsedNanos > 0L
                    && (elapsedNanos = SystemClock.elapsedRealtimeNanos() - navFix.fixElapsedNanos) >= 0L) {
                // Integer division truncates; for example, 2.9e9 ns gives an age of 2 s.
                ageSeconds = elapsedNanos / 1000000000L;
            } else if (navFix.fixTimeMs > 0L) {
                long elapsedMs = System.currentTimeMillis() - navFix.fixTimeMs;
                if (elapsedMs >= 0L) {
                    ageSeconds = elapsedMs / 1000L;
                } else {
                    // A fix time in the future gives -1, which removes the age from the label.
                    ageSeconds = -1L;
                }
            } else {
                ageSeconds = -1L;
            }
            // Ages below 90 s are shown in seconds and longer ages in whole minutes. For example,
            // 45 gives "Fix gps 45 c", and 150 gives 150 / 60 = 2 followed by the minutes suffix.
            lines[2] = ageSeconds < 0L ? Helpers.concat("Fix ", providerLabel)
                    : ageSeconds < 90L ? "Fix " + providerLabel + " " + ageSeconds + " c"
                            : "Fix " + providerLabel + " " + ageSeconds / 60L + " \u043c\u0438\u043d";
            // An accuracy of zero or less counts as unknown, so that line is left out.
            if (navFix.accuracy > 0.0F) {
                lines[3] = "\u0422\u043e\u0447\u043d +/- " + GeoUtils.formatDistanceValue(navFix.accuracy, getDistanceUnit());
                lineCount = 4;
            } else {
                lineCount = 3;
            }
        } else {
            lines[0] = "\u0421\u0432\u043e\u0438: \u043d\u0435\u0442 GPS";
        }
        Paint textPaint = this.textPaint;
        textPaint.setTextSize(spToPx(12));
        textPaint.setColor(nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Line pitch is the font height plus 2 dp of leading.
        float lineHeight = metrics.descent - metrics.ascent + dpToPx(2);
        for (int i = 0; i < lineCount; i++) {
            textPaint.setTypeface(i <= 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(lines[i]));
        }
        Typeface typeface = Typeface.DEFAULT;
        textPaint.setTypeface(typeface);
        float paddingX = dpToPx(10);
        float paddingY = dpToPx(8);
        // The width cap is the content width minus a 24 dp margin, but never less than 120 dp,
        // even on a narrower view.
        float maxPanelWidth = Math.max(dpToPx(120), getContentRight() - getContentLeft() - dpToPx(24));
        float horizontalPadding = paddingX * 2.0F;
        // For example, with a widest line of 150 px and 10 dp = 20 px of padding, the width is 190
        // px unless the cap is smaller.
        float panelWidth = Math.min(maxLineWidth + horizontalPadding, maxPanelWidth);
        boolean empty = layoutArea.isEmpty();
        float panelHeight = 2.0F * paddingY + lineCount * lineHeight;
        RectF avoid = navPanelBounds;
        RectF panel = gpsPanelBounds;
        // navPanelBounds is passed in its current state as the area to avoid, so the result
        // depends on how drawNavPanel last laid out that rectangle.
        if (empty) {
            layoutOverlays(panel, panelWidth, panelHeight, gpsPanelX, gpsPanelY, avoid, null);
        } else {
            layoutLabel(panel, panelWidth, panelHeight, false, avoid);
        }
        // Layout can leave the rectangle empty when the panel does not fit. Nothing is drawn then,
        // and the shared paint's typeface is restored.
        if (panel.isEmpty()) {
            textPaint.setTypeface(typeface);
            return;
        }
        drawRoundedFrame(canvas, panel, getBackgroundColor());
        // ascent is negative, so subtracting it moves the first baseline below the top padding by
        // the font's ascent.
        float baseline = panel.top + paddingY - metrics.ascent;
        float textX = panel.left + paddingX;
        float textWidth = Math.max(1.0F, panel.width() - horizontalPadding);
        for (int i = 0; i < lineCount; i++) {
            textPaint.setTypeface(i <= 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(ellipsize(lines[i], textWidth), textX, i * lineHeight + baseline, textPaint);
        }
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Panel codes are 1 for nav, 2 for gps and 3 for extra. Any other code reads the nav
     * coordinates but writes nothing. The method acts only when hostBridge is set and the
     * activity's cancelArmed flag is true. Each coordinate is clamped with MainActivity.clampUnit
     * before it is stored.
     */
    public final void commitMarker(int panel, boolean persist) {
        SettingsItemHandler hostBridge = this.hostBridge;
        if (hostBridge != null) {
            float x;
            if (panel == 2) {
                x = this.gpsPanelX;
            } else if (panel == 3) {
                x = extraPanelX;
            } else {
                x = navPanelX;
            }
            float y;
            if (panel == 2) {
                y = this.gpsPanelY;
            } else if (panel == 3) {
                y = extraPanelY;
            } else {
                y = navPanelY;
            }
            MainActivity mainActivity = hostBridge.activity;
            // Without this flag the view's panel positions are not written to the settings at all.
            if (mainActivity.cancelArmed) {
                TransformState activeSettings = mainActivity.activeSettings();
                if (panel == 1) {
                    activeSettings.navPanelX = MainActivity.clampUnit(x);
                    activeSettings.navPanelY = MainActivity.clampUnit(y);
                    mainActivity.setRouteMode(2);
                } else if (panel == 2) {
                    activeSettings.gpsPanelX = MainActivity.clampUnit(x);
                    activeSettings.gpsPanelY = MainActivity.clampUnit(y);
                    mainActivity.setRouteMode(3);
                } else if (panel == 3) {
                    activeSettings.extraPanelX = MainActivity.clampUnit(x);
                    activeSettings.extraPanelY = MainActivity.clampUnit(y);
                    mainActivity.setRouteMode(4);
                }
                // The main view is refreshed before the optional save, so the new position shows
                // even when persist is false.
                mainActivity.refreshMainView();
                if (persist) {
                    mainActivity.isMapLandscape();
                    // The same settings object is applied to both the portrait and the landscape
                    // configuration before the preferences are saved.
                    mainActivity.portraitConfig.apply(activeSettings);
                    mainActivity.landscapeConfig.apply(activeSettings);
                    mainActivity.saveUiLayoutPrefs();
                }
            }
        }
    }

    /**
     * Returns an empty immutable list if either viewport is null. Otherwise it gathers candidate
     * cells for origin, refines each one through addTargetsFor using an eye position derived from
     * the camera, removes cells whose projected quad misses the padded screen, and returns the
     * rest sorted.
     */
    public final List collectVisibleTargets(Viewport origin, Viewport target) {
        if (origin != null && target != null) {
            List list = getTilesForBounds(origin, 67108864);
            // The same empty list is returned, so callers receive no new allocation in this case.
            if (list.isEmpty()) {
                return list;
            }
            DataModel camera = this.camera;
            double[] eye = this.viewOrigin;
            // Camera eye position in screen space, derived from rotation and tilt
            if (eye != null && eye.length >= 3) {
                // The eye sits 800 units from the screen centre. With tilt 0 it is straight above
                // the centre at height 800. With tilt 90° it lies 800 units out along the rotation
                // direction at height 0.
                double distance = Math.max(1.0, 800.0);
                double rotation = Math.toRadians(camera.rotationDeg);
                double tilt = Math.toRadians(camera.tiltDeg);
                double horizontal = Math.sin(tilt) * distance;
                double halfWidth = camera.width * 0.5;
                eye[0] = Math.sin(rotation) * horizontal + halfWidth;
                double halfHeight = camera.height * 0.5;
                eye[1] = Math.cos(rotation) * horizontal + halfHeight;
                eye[2] = Math.cos(tilt) * distance;
            }
            LatLng targetCenter = target.center;
            double mercatorX = GeoUtils.lngToMercatorX(targetCenter.lng);
            double mercatorY = GeoUtils.latToMercatorY(targetCenter.lat);
            // The eye's offset from the view centre is scaled by resolution into world units and
            // added to the target's Mercator centre. The y term is subtracted because screen y
            // grows downward while Mercator y grows north.
            double offsetX = eye[0] - getWidth() * 0.5;
            double resolution = target.resolution;
            double viewX = offsetX * resolution + mercatorX;
            double viewY = mercatorY - (eye[1] - getHeight() * 0.5) * resolution;
            // Eye height in world units, kept at least 10.
            double viewHeight = Math.max(10.0, eye[2] * resolution);
            double tiltFactor = Math.max(0.0,
                    Math.min(1.0, (Math.toRadians(90.0 - camera.tiltDeg) - NARROW_ANGLE_RAD) / TILT_SPAN_RAD));
            // sin(π/2 · tiltFactor) runs from 0 to 1, so the bracketed multiplier runs from 1 at
            // tiltFactor 0 to 4 at tiltFactor 1. The threshold therefore grows with the elevation
            // used for tiltFactor.
            double thresholdSq = ((Math.sin(1.5707963267948966 * tiltFactor) * 3.0 + 1.0) * 1.1449E16 - 100.0) * 0.4;
            // The screen rectangle is padded by 4% of the larger dimension. On a 1080×1920 view
            // the margin is 76.8 px, so the test rectangle runs from -76.8 to 1156.8 in x and from
            // -76.8 to 1996.8 in y.
            float margin = Math.max(getWidth(), getHeight()) * 0.04F;
            float minScreen = -margin;
            float maxScreenX = getWidth() + margin;
            float maxScreenY = getHeight() + margin;
            LatLng originCenter = origin.center;
            double originX = GeoUtils.lngToMercatorX(originCenter.lng);
            double originY = GeoUtils.latToMercatorY(originCenter.lat);
            double originWidth = origin.width;
            double originResolution = origin.resolution;
            // Half extents of the origin viewport in world units: pixel size times resolution,
            // halved.
            double halfSpanX = originWidth * originResolution * 0.5;
            double halfSpanY = origin.height * originResolution * 0.5;
            double upperBoundLeft = originX - halfSpanX;
            double upperBoundRight = originX + halfSpanX;
            double upperBoundBottom = originY - halfSpanY;
            double upperBoundTop = originY + halfSpanY;
            ArrayList arrayList = new ArrayList<>();
            // Each cell is refined from depth 0, and every selected cell is appended to arrayList.
            for (GridCell cell : (List<GridCell>) list) {
                addTargetsFor(cell, 0, thresholdSq, tiltFactor, viewX, viewY, viewHeight, upperBoundLeft,
                        upperBoundBottom, upperBoundRight, upperBoundTop, arrayList);
            }
            // Second pass: the exact projected-quad test removes candidates that the world-space
            // bounds let through.
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (!intersectsViewport((GridCell) it.next(), target, minScreen, minScreen, maxScreenX, maxScreenY)) {
                    it.remove();
                }
            }
            Collections.sort(arrayList, new RecordComparator(13));
            return arrayList;
        }
        // Collections.EMPTY_LIST is immutable, so callers must not add to the result.
        return Collections.EMPTY_LIST;
    }

    /**
     * Computes readings under the table's lock, then reposts or cancels refreshTask to match the
     * table's next expiry. It returns true only when the returned readings object differs by
     * identity from dataSet, which is then replaced.
     */
    public final boolean updateRefreshSchedule(long now) {
        MetricTable table = labelPlacer;
        GpsState source = mapSource;
        int[] buffer = colorBuffer;
        boolean activeOnly = this.activeOnly;
        ReadingGroup readings;
        // The table is locked while it computes, and locked again separately to read nextExpiry,
        // so the two reads are not atomic together.
        synchronized (table) {
            readings = table.computeReadings(source, buffer, now, activeOnly);
        }
        long nextExpiry;
        if (refreshEnabled) {
            MetricTable expiryTable = labelPlacer;
            synchronized (expiryTable) {
                nextExpiry = expiryTable.nextExpiry;
                // A non-positive expiry means nothing is pending and is treated like no refresh.
                if (nextExpiry <= 0L) {
                    nextExpiry = Long.MAX_VALUE;
                }
            }
        } else {
            nextExpiry = Long.MAX_VALUE;
        }
        // With no expiry, any posted refresh is cancelled and the marker is reset to 0.
        if (nextExpiry == Long.MAX_VALUE) {
            if (scheduledRefreshAt != 0L) {
                removeCallbacks(refreshTask);
                scheduledRefreshAt = 0L;
            }
        } else {
            long clampedNow = Math.max(0L, now);
            // postDelayed takes milliseconds, so now and nextExpiry are read on a millisecond
            // scale. An expiry that has already passed gets a 1 ms delay. For example, now 1000
            // and expiry 1500 give a delay of 500.
            long delay = nextExpiry <= clampedNow ? 1L : nextExpiry - clampedNow;
            // The task is reposted only when the target time changes, so repeated calls with the
            // same expiry do not keep pushing the timer back.
            if (scheduledRefreshAt != nextExpiry) {
                removeCallbacks(refreshTask);
                scheduledRefreshAt = nextExpiry;
                postDelayed(refreshTask, delay);
            }
        }
        if (readings == dataSet) {
            return false;
        }
        dataSet = readings;
        return true;
    }

    /**
     * Walks from cell through internTile for at most six cells (depth 0 to 5), resolving two
     * chains side by side. The pending chain ends at the first cell with an entry in loading or at
     * a cell in confirmedSet. The confirmed chain ends the same way with loaded. Only the starting
     * cell is added when it is in neither set.
     */
    public final void classifyTargetChain(TileCollector collector, GridCell cell, HashMap loading, HashMap loaded,
            HashSet confirmedSet, HashSet pendingSet, HashMap interned, HashMap internedKeys) {
        if (cell != null) {
            int depth = 0;
            boolean pendingDone = false;
            boolean confirmedDone = false;
            // Walk up to five ancestors until both chains are resolved
            for (GridCell current = cell; current != null && depth <= 5;
                    current = internTile(current, interned, internedKeys), depth++) {
                boolean inConfirmed = confirmedSet.contains(current);
                boolean inPending = pendingSet.contains(current);
                ArrayList history = collector.history;
                HashSet seen = collector.seenCells;
                if (!pendingDone) {
                    // A cell with an entry in loading is added as pending and ends that chain.
                    if (getLoadingTile(loading, current) != null) {
                        collector.addPending(current);
                        pendingDone = true;
                    } else if (!inConfirmed) {
                        // Cells above depth 0 that are in neither set are skipped, and the walk
                        // goes on to the next one.
                        if (!inPending && depth == 0) {
                            collector.addPending(current);
                            // seenCells keeps history free of duplicates, because both chains may
                            // add the same starting cell.
                            if (seen.add(current)) {
                                history.add(current);
                            }
                            collector.removed.add(current);
                        }
                    } else {
                        pendingDone = true;
                    }
                }
                if (!confirmedDone) {
                    if (getLoadedTile(loaded, current) != null) {
                        collector.addConfirmed(current);
                        confirmedDone = true;
                    } else if (!inConfirmed) {
                        if (!inPending && depth == 0) {
                            collector.addConfirmed(current);
                            if (seen.add(current)) {
                                history.add(current);
                            }
                            collector.visited.add(current);
                        }
                    } else {
                        confirmedDone = true;
                    }
                }
                // Returns early once both chains are resolved. Otherwise the loop stops after
                // depth 5 with the chains still open.
                if (pendingDone && confirmedDone) {
                    return;
                }
            }
        }
    }

    /**
     * Draws three lines: course/heading with an optional delta, speed with optional VMG, and wind.
     * The strings are rebuilt only when a freshness flag, the navigation object or textsDirty
     * changes. The panel switches to compact strings when any full line is too wide, and the
     * ellipsized lines are cached.
     */
    public final void drawNavPanel(Canvas canvas) {
        NavigationJournal navigationJournal = this.navigator;
        Decryptor decryptor;
        if (navigationJournal == null) {
            // With no navigator, Decryptor.EMPTY is used. It is a fixed object, so the identity
            // check does not trigger a rebuild on every frame.
            decryptor = Decryptor.EMPTY;
        } else {
            decryptor = navigationJournal.getTurn();
        }
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        boolean fixFresh = isFixFresh(elapsedRealtimeNanos);
        boolean courseFresh = isCourseFresh(elapsedRealtimeNanos);
        SpeedState fix = navFix;
        boolean compact = true;
        boolean headingFresh;
        // Heading counts as fresh when NavMath.isWithinWindow accepts its timestamp against a
        // 5,000,000,000 ns (5 s) window.
        if (fix != null && fix.hasHeading
                && NavMath.isWithinWindow(elapsedRealtimeNanos, fix.headingNanos, 0L, 0L, 5000000000L)) {
            headingFresh = true;
        } else {
            headingFresh = false;
        }
        if (textsDirty || cachedNavState != decryptor || showArrows != fixFresh || animating != courseFresh
                || dirty3 != headingFresh) {
            SpeedState courseFix;
            boolean showCourse;
            // Course is shown only when both the fix and the course are fresh and the value is
            // finite.
            if (fixFresh && courseFresh && (courseFix = navFix) != null && courseFix.hasCourse
                    && Float.isFinite(courseFix.course)) {
                showCourse = true;
            } else {
                showCourse = false;
            }
            SpeedState headingFix;
            boolean showHeading;
            if (headingFresh && (headingFix = navFix) != null && headingFix.hasHeading
                    && Float.isFinite(headingFix.heading)) {
                showHeading = true;
            } else {
                showHeading = false;
            }
            String headingValue = "---\u00b0";
            String courseValue;
            if (showCourse) {
                Object[] args = new Object[1];
                double course = navFix.course;
                Locale locale = Locale.US;
                args[0] = course;
                // %03.0f rounds and zero-pads the value; for example, 7.4 gives "007°" and 359.6
                // gives "360°".
                courseValue = String.format(locale, "%03.0f\u00b0", args);
            } else {
                courseValue = "---\u00b0";
            }
            if (showHeading) {
                Object[] args = new Object[1];
                double heading = navFix.heading;
                Locale locale = Locale.US;
                args[0] = heading;
                headingValue = String.format(locale, "%03.0f\u00b0", args);
            }
            // With both values present the compact form is, for example, "C007° H012°". With only
            // one, the full and compact strings are the same.
            if (showCourse && showHeading) {
                courseLine = "COG " + courseValue + " \u00b7 HDG " + headingValue;
                courseLineCompact = "C" + courseValue + " H" + headingValue;
            } else if (showCourse) {
                courseLineCompact = courseLine = "COG ".concat(courseValue);
            } else if (showHeading) {
                courseLineCompact = courseLine = "HDG ".concat(headingValue);
            } else {
                courseLine = "\u041a\u0443\u0440\u0441 --";
                courseLineCompact = "\u041a\u0443\u0440\u0441 --";
            }
            // The delta is added only when it is enabled, both values are shown, the heading is
            // marked reliable and speed is at least 0.65.
            if (showDelta && showCourse && showHeading) {
                SpeedState deltaFix = navFix;
                if (deltaFix.headingReliable && deltaFix.speed >= 0.65F) {
                    long courseNanos = deltaFix.courseNanos;
                    long headingNanos = deltaFix.headingNanos;
                    // Course and heading must be sampled within three seconds of each other
                    if (courseNanos > 0L && headingNanos > 0L
                            && (courseNanos >= headingNanos ? courseNanos - headingNanos : headingNanos - courseNanos)
                                    <= 3000000000L) {
                        double course = deltaFix.course;
                        double heading = deltaFix.heading;
                        double delta;
                        if (NavMath.isFiniteDouble(course) && NavMath.isFiniteDouble(heading)) {
                            delta = NavMath.normalizeDegrees180(course - heading);
                        } else {
                            delta = Double.NaN;
                        }
                        if (Double.isFinite(delta)) {
                            String side;
                            // Deltas under half a degree get no side suffix and no sign.
                            if (Math.abs(delta) < 0.5) {
                                side = "";
                            } else if (delta > 0.0) {
                                side = " \u041f";
                            } else {
                                side = " \u041b";
                            }
                            String sideCompact = side.trim();
                            // For example, 0.3 gives "0°", 12.4 gives "+12°" with the
                            // positive-side suffix, and -7.2 gives "-7°" with the other suffix.
                            String deltaText = String.format(Locale.US, Math.abs(delta) < 0.5 ? "%.0f\u00b0" : "%+.0f\u00b0",
                                    Double.valueOf(delta));
                            courseLine = courseLine + " \u00b7 \u0394 " + deltaText + side;
                            courseLineCompact = courseLineCompact + " \u0394" + deltaText + sideCompact;
                        }
                    }
                }
            }
            SpeedState speedFix;
            String speedValue;
            // Without a fresh, active fix, the formatter is given NaN for its placeholder text.
            if (fixFresh && (speedFix = navFix) != null && speedFix.isActive()) {
                speedValue = GeoUtils.formatSpeedValue(navFix.speed, getSpeedUnit());
            } else {
                speedValue = GeoUtils.formatSpeedValue(Double.NaN, getSpeedUnit());
            }
            speedLine = Helpers.concat("SOG ", speedValue);
            this.speedLineCompact = Helpers.concat("S ", speedValue);
            // VMG is appended only when enabled, with fresh fix and course, a valid navigation
            // state and a finite value.
            if (showVmg && fixFresh && courseFresh && decryptor != null && decryptor.valid) {
                double vmg = decryptor.vmg;
                if (Double.isFinite(vmg)) {
                    String vmgValue;
                    if (!Double.isFinite(vmg)) {
                        vmgValue = GeoUtils.formatSpeedValue(Double.NaN, getSpeedUnit());
                    } else {
                        vmgValue = GeoUtils.formatSpeedValue(Math.abs(vmg), getSpeedUnit());
                        // The sign is added after formatting the absolute value. Values between
                        // -0.0005 and 0, such as -0.0003, show no minus sign.
                        if (vmg < -0.0005) {
                            vmgValue = Helpers.concat("-", vmgValue);
                        }
                    }
                    speedLine = Helpers.appendAll(new StringBuilder(), speedLine, " \u00b7 VMG ", vmgValue);
                    this.speedLineCompact = Helpers.appendAll(new StringBuilder(), this.speedLineCompact, " V ", vmgValue);
                }
            }
            this.windLine = "\u0412\u0435\u0442\u0435\u0440 " + GeoUtils.formatSpeedValue(windSpeed, getSpeedUnit());
            // Stores the inputs for the next change check, and bumps textVersion so the ellipsis
            // cache becomes stale.
            cachedNavState = decryptor;
            showArrows = fixFresh;
            animating = courseFresh;
            dirty3 = headingFresh;
            textsDirty = false;
            textVersion++;
        }
        Paint textPaint = this.textPaint;
        textPaint.setTextSize(spToPx(14));
        textPaint.setFakeBoldText(true);
        float lineHeight = spToPx(18);
        float paddingX = dpToPx(9);
        float paddingY = dpToPx(7);
        // The panel may use the content width minus 12 dp, but never less than 1 px.
        float maxPanelWidth = Math.max(1.0F, getContentRight() - getContentLeft() - dpToPx(12));
        float horizontalPadding = paddingX * 2.0F;
        float maxTextWidth = Math.max(1.0F, maxPanelWidth - horizontalPadding);
        // Switch to the short labels when the full ones do not fit
        if (!(Math.max(Math.max(textPaint.measureText(courseLine), textPaint.measureText(speedLine)),
                textPaint.measureText(this.windLine)) > maxTextWidth)) {
            // compact stays true only if some full line is wider than the text area. The wind line
            // has no short form and is used in both modes.
            compact = false;
        }
        String courseText;
        if (compact) {
            courseText = courseLineCompact;
        } else {
            courseText = courseLine;
        }
        String speedText;
        if (compact) {
            speedText = this.speedLineCompact;
        } else {
            speedText = speedLine;
        }
        String windText = this.windLine;
        float panelWidth = Math.min(Math.max(Math.max(textPaint.measureText(courseText), textPaint.measureText(speedText)),
                textPaint.measureText(windText)) + horizontalPadding, maxPanelWidth);
        // Height is fixed at three lines plus vertical padding, whatever the content.
        float panelHeight = paddingY * 2.0F + 3.0F * lineHeight;
        boolean empty = layoutArea.isEmpty();
        RectF panel = navPanelBounds;
        if (empty) {
            // The nav panel is laid out without an area to avoid, and drawGpsPanel avoids this
            // rectangle in turn.
            layoutOverlays(panel, panelWidth, panelHeight, navPanelX, navPanelY, null, null);
        } else {
            layoutLabel(panel, panelWidth, panelHeight, true, null);
        }
        if (panel.isEmpty()) {
            textPaint.setFakeBoldText(false);
            return;
        }
        drawRoundedFrame(canvas, panel, getBackgroundColor());
        textPaint.setColor(this.nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        float textX = panel.left + paddingX;
        float textTop = panel.top + paddingY;
        // The first baseline sits one text size (14 sp) below the top padding, not the font's
        // ascent.
        float baseline = spToPx(14) + textTop;
        float textWidth = Math.max(1.0F, panel.width() - horizontalPadding);
        // Lines are ellipsized again only when the text, the inner width or the compact mode has
        // changed.
        if (cachedTextVersion != textVersion || Float.compare(cachedWidth, textWidth) != 0 || cachedCompact != compact) {
            cachedLine1 = ellipsize(courseText, textWidth);
            cachedLine2 = ellipsize(speedText, textWidth);
            cachedLine3 = ellipsize(windText, textWidth);
            cachedTextVersion = textVersion;
            cachedWidth = textWidth;
            cachedCompact = compact;
        }
        canvas.drawText(cachedLine1, textX, baseline, textPaint);
        canvas.drawText(cachedLine2, textX, baseline + lineHeight, textPaint);
        canvas.drawText(cachedLine3, textX, lineHeight * 2.0F + baseline, textPaint);
        // Resets fake bold on the shared paint so later drawing is not bold.
        textPaint.setFakeBoldText(false);
    }

    /**
     * Forces a text rebuild, recomputes tile flags and the centre, and always invalidates the
     * view. In follow mode with auto-centre and an active fix, a changed viewport also marks a
     * recentre and updates the matrix and map.
     */
    public final void markDirty() {
        textsDirty = true;
        currentTileFlags = tileFlags(SystemClock.elapsedRealtimeNanos());
        updateCenter();
        if (autoCenter && followMode) {
            SpeedState fix = navFix;
            if (fix != null && fix.isActive() && updateViewport()) {
                recenterPending = true;
                updateMatrix();
                refreshMap();
            }
        }
        invalidate();
    }

    /**
     * Returns false when either argument is null. The cell's corners are mapped to screen space
     * through the viewport and then the camera matrix. The result is true if a corner lies in the
     * rectangle, a rectangle corner lies in the quad, or any edges cross.
     */
    public final boolean intersectsViewport(GridCell candidate, Viewport viewport, float left, float top, float right,
            float bottom) {
        if (candidate != null && viewport != null) {
            // Corners go top-left, top-right, bottom-right, bottom-left. Top uses maxY because
            // Mercator y grows north while screen y grows down.
            float minX = viewport.worldXToScreenX(candidate.minX);
            float maxX = viewport.worldXToScreenX(candidate.maxX());
            float topY = viewport.mercYToScreenY(candidate.maxY());
            float bottomY = viewport.mercYToScreenY(candidate.minY);
            float[] points = this.quadPoints;
            points[0] = minX;
            points[1] = topY;
            points[2] = maxX;
            points[3] = topY;
            points[4] = maxX;
            points[5] = bottomY;
            points[6] = minX;
            points[7] = bottomY;
            DataModel camera = this.camera;
            if (points.length >= 2) {
                camera.matrix.mapPoints(points);
            }
            // A projection that fails is treated as visible
            for (float v : points) {
                if (Float.isNaN(v) || Float.isInfinite(v)) {
                    return true;
                }
            }
            float minPolyX = Float.POSITIVE_INFINITY;
            float maxPolyX = Float.NEGATIVE_INFINITY;
            float maxPolyY = Float.NEGATIVE_INFINITY;
            float minPolyY = Float.POSITIVE_INFINITY;
            for (int i = 0; i < 8; i += 2) {
                float x = points[i];
                float y = points[i + 1];
                minPolyX = Math.min(minPolyX, x);
                minPolyY = Math.min(minPolyY, y);
                maxPolyX = Math.max(maxPolyX, x);
                maxPolyY = Math.max(maxPolyY, y);
                // Fast accept: a projected corner lies inside the rectangle.
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    return true;
                }
            }
            // Bounding-box rejection: the quad's extent lies entirely to one side of the
            // rectangle.
            if (!(maxPolyX < left) && !(minPolyX > right) && !(maxPolyY < top) && !(minPolyY > bottom)) {
                // A rectangle corner inside the quad covers the case where the rectangle lies
                // wholly within a large projected cell.
                if (!isPointInQuad(left, top, points) && !isPointInQuad(right, top, points)
                        && !isPointInQuad(right, bottom, points) && !isPointInQuad(left, bottom, points)) {
                    int next;
                    for (int i = 0; i < 4; i = next) {
                        next = i + 1;
                        int startIndex = i * 2;
                        float x1 = points[startIndex];
                        float y1 = points[startIndex + 1];
                        // (next & 3) wraps the last edge back to corner 0, closing the quad.
                        int endIndex = (next & 3) * 2;
                        float x2 = points[endIndex];
                        float y2 = points[endIndex + 1];
                        if (segmentsIntersect(x1, y1, x2, y2, left, top, right, top)
                                || segmentsIntersect(x1, y1, x2, y2, right, top, right, bottom)
                                || segmentsIntersect(x1, y1, x2, y2, right, bottom, left, bottom)
                                || segmentsIntersect(x1, y1, x2, y2, left, bottom, left, top)) {
                            return true;
                        }
                    }
                    // No corner containment and no edge crossing, so the shapes do not overlap.
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
