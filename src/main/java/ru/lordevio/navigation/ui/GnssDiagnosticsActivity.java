/*
 * Full-screen GNSS diagnostics screen built in code: a header with back and close buttons, a
 * scrollable row of constellation filter buttons, and a SkyView filling the remaining height. The
 * shown constellations are a bit mask in displayedSystems, restored from instance state or else
 * from the mfd_clean preferences; setDisplayedSystems persists a change, pushes it into
 * skyView.constellationMask and restyles the buttons. Between onResume and onPause the compass
 * tracker runs and GPS updates plus a GNSS status callback are registered, and onPause removes
 * them and clears the heading. showLocation applies a fix to the sky view's accuracy, stores the
 * magnetic declination, and falls back to the GPS bearing when the compass heading is stale.
 */
package ru.lordevio.navigation.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.GnssStatusListener;
import app.actions.LocationDispatcher;
import app.actions.SourceHolder;

import app.chart.cache.SnapshotBudget;

import app.commerce.tasks.ActivityClickListener;

import app.track.CompassListener;

import security.integrity.IntegrityGuard;

import app.gauge.NavClickListener;
import app.gauge.SkyView;
import app.gauge.GeoUtils;
import app.gauge.ScreenMetrics;
import app.gauge.DialogWindowHelper;

public final class GnssDiagnosticsActivity extends Activity {
    public static final int BACKGROUND_COLOR = Color.rgb(0xF4, 0xF8, 0xF7);
    public static final int PRIMARY_COLOR = Color.rgb(0x00, 0x4C, 0x54);
    /**
     * GNSS status callbacks are delivered through this main-looper handler, so they run on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LocationManager locationManager;
    public LocationDispatcher locationListener;
    public CompassListener tracker;
    public SkyView skyView;
    /**
     * True only after registerGnssStatusCallback returned true; it prevents registering twice and
     * unregistering a callback that was never registered.
     */
    public boolean gnssRegistered;
    /** Set by the compass (CompassListener) with the sensor time of its last heading. */
    public boolean hasHeading;
    public long headingTimestamp;
    /** Magnetic declination at the last fix, added by CompassListener to the compass heading. */
    public float headingOffset;
    public LinearLayout rootLayout;
    /**
     * Bit mask of shown constellations; 127 is the value for which the Все button shows as
     * selected, and the default when nothing was stored.
     */
    public int displayedSystems = 127;
    public TextView allButton;
    /**
     * One button per entry of GeoUtils.BIT_MASKS in the same order, so index i here is styled from
     * flag BIT_MASKS[i].
     */
    public final TextView[] systemButtons = new TextView[GeoUtils.BIT_MASKS.length];

    public static final int PERMISSION_REQUEST = 71;
    /**
     * Not kept in the instance state, so the permission dialog is requested at most once per
     * activity instance.
     */
    private boolean permissionRequested;

    public final GnssStatusListener gnssCallback = new GnssStatusListener(this, 1);

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built only after both integrity checks pass; any exception closes the
        // activity before any view or listener exists.
        try {
            IntegrityGuard.ensureVerified(this);
            IntegrityGuard.checkTampering();
        } catch (Exception verificationError) {
            finish();
            return;
        }
        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setStatusBarColor(PRIMARY_COLOR);
        window.setNavigationBarColor(Color.WHITE);
        int systems;
        // The value written by onSaveInstanceState takes precedence; preferences are read only
        // when there is no saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey("state_gnss_diagnostics_displayed_systems")) {
            systems = GeoUtils.maskSeven(savedInstanceState.getInt("state_gnss_diagnostics_displayed_systems"));
        } else {
            // getAll is used instead of getInt so that a value stored under another numeric type,
            // such as a Long, is read through Number instead of throwing ClassCastException;
            // anything non-numeric falls back to 127.
            Object stored = getSharedPreferences("mfd_clean", MODE_PRIVATE).getAll()
                    .get("gnss_diagnostics_displayed_systems");
            int storedValue = stored instanceof Number ? ((Number) stored).intValue() : 127;
            systems = GeoUtils.maskSeven(storedValue);
            // Store the normalized value when the saved one had another type or extra bits
            if (!(stored instanceof Integer) || storedValue != systems) {
                getSharedPreferences("mfd_clean", MODE_PRIVATE)
                        .edit()
                        .putInt("gnss_diagnostics_displayed_systems", systems)
                        .apply();
            }
        }
        displayedSystems = systems;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        tracker = new CompassListener(this, new SourceHolder(this, 11));

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(BACKGROUND_COLOR);
        ScreenMetrics layoutMetrics = DialogWindowHelper.getLayoutMetrics(this, rootLayout);
        // Ratio of scaled density to layout density, i.e. the user font scale relative to this
        // layout; the 0.01 floor avoids dividing by zero.
        float headerFontScale = getResources().getDisplayMetrics().scaledDensity / Math.max(0.01f, layoutMetrics.density);
        // Header buttons are square and grow with font size: at font scale 1 the dp term is 10 +
        // 26 * 1.25 = 42.5, raised to the 48 dp floor, and it reaches the 112 dp cap only near
        // scale 3.1.
        int headerButton = Math.max(
                layoutMetrics.scaledDimension(48.0f, 42.0f, 54.0f),
                dpToPx(Math.min(112.0f, Math.max(48.0f, 10.0f + 26.0f * headerFontScale * 1.25f)))
        );

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(8), dpToPx(6), dpToPx(12), dpToPx(6));
        header.setBackgroundColor(PRIMARY_COLOR);

        TextView menu = new TextView(this);
        menu.setText("←");
        menu.setTextColor(Color.WHITE);
        menu.setTextSize(26);
        menu.setGravity(Gravity.CENTER);
        menu.setContentDescription("Назад");
        menu.setOnClickListener(new NavClickListener(this, 0));
        header.addView(menu, new LinearLayout.LayoutParams(headerButton, headerButton));

        LinearLayout headerText = new LinearLayout(this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setPadding(dpToPx(6), 0, 0, 0);
        TextView title = createLabel("Спутники GNSS", 19, Color.WHITE, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        headerText.addView(title);
        TextView subtitle = createLabel(
                "Положение и уровень сигналов",
                12,
                Color.rgb(0xC7, 0xE3, 0xE3),
                Typeface.NORMAL
        );
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        headerText.addView(subtitle);
        // Zero width with weight 1 gives the title block all space between the two buttons, and
        // ellipsizing keeps long text from pushing them off screen.
        header.addView(headerText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView exit = new TextView(this);
        exit.setText("X");
        exit.setTextColor(Color.WHITE);
        exit.setTextSize(18);
        exit.setGravity(Gravity.CENTER);
        exit.setContentDescription("Закрыть и вернуться на карту");
        exit.setOnClickListener(new NavClickListener(this, 1));
        header.addView(exit, new LinearLayout.LayoutParams(headerButton, headerButton));

        rootLayout.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Metrics are taken again now that the header is attached, and the filter sizes below
        // derive from them.
        ScreenMetrics filterMetrics = DialogWindowHelper.getLayoutMetrics(this, rootLayout);
        float snapshotFontScale = getResources().getDisplayMetrics().scaledDensity
                / Math.max(0.01f, filterMetrics.density);
        // A non-finite or non-positive density falls back to 1 so the dp-to-pixel conversions
        // below stay finite.
        float snapshotDensity = Float.isFinite(filterMetrics.density) && filterMetrics.density > 0.0f
                ? filterMetrics.density
                : 1.0f;
        float safeFontScale = Float.isFinite(snapshotFontScale) && snapshotFontScale > 0.0f
                ? GeoUtils.clamp(snapshotFontScale, 0.85f, 3.0f)
                : 1.0f;
        int measuredWidth = Math.max(1, filterMetrics.rectWidth);
        int measuredHeight = Math.max(1, filterMetrics.rectHeight);
        boolean landscape = measuredWidth > measuredHeight;
        float widthDp = measuredWidth / snapshotDensity;
        float heightDp = measuredHeight / snapshotDensity;
        // Scale from screen area relative to 298680 square dp: 360 x 800 dp gives 288000 / 298680
        // ≈ 0.964, square root ≈ 0.98, inside the 0.88 to 1.18 clamp.
        float snapshotScale = GeoUtils.clamp((float) Math.sqrt(Math.max(
                0.01f,
                widthDp * heightDp / 298680.0f
        )), 0.88f, 1.18f);

        // Filter row height in dp: at scale 0.98 and font scale 1, 48 * 0.98 is clamped up to 48
        // and beats 18 + 14 * 1.35 = 36.9, giving 48; at font scale 2 the font term 55.8 wins and
        // rounds to 56.
        int filterTextDp = Math.round(GeoUtils.clamp(Math.max(
                GeoUtils.clamp(48.0f * snapshotScale, 48.0f, 56.0f),
                18.0f + 14.0f * safeFontScale * 1.35f
        ), 48.0f, 82.0f));
        // Minimum button width: a base of 86 dp in portrait or 80 in landscape, plus 38 dp per
        // unit of font scale above 1; portrait at font scale 1.5 gives max(84.3, 105) = 105 dp,
        // kept within 78 to 162.
        int filterLabelWidthDp = Math.round(GeoUtils.clamp(
                Math.max(GeoUtils.clamp(snapshotScale * (landscape ? 80.0f : 86.0f), 78.0f, 112.0f),
                        (landscape ? 80.0f : 86.0f) + 38.0f * Math.max(0.0f, safeFontScale - 1.0f)),
                78.0f,
                162.0f
        ));
        // Padding around the row is 2% of the short side: 360 dp gives 7.2, rounded to 7 dp,
        // within 6 to 14.
        int snapshotDimension = Math.round(GeoUtils.clamp(
                Math.min(widthDp, heightDp) * 0.020f,
                6.0f,
                14.0f
        ));
        int filterPadding = Math.max(1, Math.round(snapshotDimension * snapshotDensity));
        int filterGap = Math.max(1, Math.round(4.0f * snapshotDensity));
        // Sizes are converted to pixels and floored at 1; this class reads points as the button
        // height and samples as the minimum button width, and the scroller height adds twice
        // hazards to points.
        SnapshotBudget filterBudget = new SnapshotBudget(
                Math.max(1, Math.round(filterTextDp * snapshotDensity)),
                Math.max(1, Math.round(filterLabelWidthDp * snapshotDensity)),
                filterPadding,
                filterGap
        );

        LinearLayout filterBlock = new LinearLayout(this);
        filterBlock.setOrientation(LinearLayout.VERTICAL);
        filterBlock.setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xEF));

        TextView filterHint = createLabel(
                "Фильтр экрана: выбор систем выполняет Android",
                11,
                Color.rgb(0x30, 0x44, 0x4B),
                Typeface.NORMAL
        );
        filterHint.setSingleLine(true);
        filterHint.setEllipsize(TextUtils.TruncateAt.END);
        filterHint.setPadding(filterPadding, filterGap, filterPadding, 0);
        filterBlock.addView(filterHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        HorizontalScrollView filterScroller = new HorizontalScrollView(this);
        filterScroller.setFillViewport(false);
        filterScroller.setHorizontalScrollBarEnabled(true);
        filterScroller.setClipToPadding(false);
        filterScroller.setPadding(filterPadding, filterGap, filterPadding, filterGap);
        filterScroller.setContentDescription("Фильтр отображения спутников GNSS");

        LinearLayout filterButtons = new LinearLayout(this);
        filterButtons.setOrientation(LinearLayout.HORIZONTAL);
        filterButtons.setGravity(Gravity.CENTER_VERTICAL);

        allButton = createFilterButton("Все", 0, filterBudget);
        filterButtons.addView(allButton);
        // A copy of the shared flag array, so nothing here can modify GeoUtils.BIT_MASKS.
        int[] systemFlags = GeoUtils.BIT_MASKS.clone();
        for (int index = 0; index < systemFlags.length; index++) {
            int systemFlag = systemFlags[index];
            TextView button = createFilterButton(systemName(systemFlag), systemFlag, filterBudget);
            systemButtons[index] = button;
            filterButtons.addView(button);
        }
        filterScroller.addView(filterButtons, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                filterBudget.points
        ));

        filterBlock.addView(filterScroller, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                filterBudget.points + filterBudget.hazards * 2
        ));
        // Styles every button for the restored mask before the views are shown.
        refreshFilterButtons();

        rootLayout.addView(filterBlock, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        skyView = new SkyView(this);
        // The new SkyView is recomputed and redrawn only if its mask differs from the restored
        // one, the same sequence setDisplayedSystems uses.
        int mask = GeoUtils.maskSeven(displayedSystems);
        if (skyView.constellationMask != mask) {
            skyView.constellationMask = mask;
            skyView.recomputeSatellites();
            skyView.updateContentDescription();
            skyView.invalidate();
        }
        // Zero height with weight 1 gives the sky view all the height left under the header and
        // filter block.
        rootLayout.addView(skyView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        setContentView(rootLayout);
        DialogWindowHelper.applyInsetsPadding(this, rootLayout);
    }

    public TextView createLabel(String text, float textSp, int color, int textStyle) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(textSp);
        view.setTextColor(color);
        view.setTypeface(null, textStyle);
        return view;
    }

    /**
     * Height is fixed to budget.points in both minHeight and layout params, matching the row
     * height; the listener receives this button's flag, 0 for the Все button.
     */
    public TextView createFilterButton(String text, final int systemMask, SnapshotBudget budget) {
        TextView button = createLabel(text, 14, PRIMARY_COLOR, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinWidth(budget.samples);
        button.setMinHeight(budget.points);
        button.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                budget.points
        );
        params.setMargins(0, 0, dpToPx(6), 0);
        button.setLayoutParams(params);
        button.setOnClickListener(new ActivityClickListener(this, systemMask, 1));
        return button;
    }

    /**
     * Recomputes every button style from displayedSystems: Все is selected only when the mask
     * equals 127, and a system button only when its flag is a single bit set in the masked value,
     * so mask 5 selects a button with flag 4 but not one with flag 2.
     */
    public void refreshFilterButtons() {
        styleFilterButton(allButton, displayedSystems == 127, "Все системы");
        int[] systemFlags = GeoUtils.BIT_MASKS.clone();
        for (int index = 0; index < systemFlags.length; index++) {
            boolean selected = GeoUtils.isPowerOfTwo(systemFlags[index])
                    && (GeoUtils.maskSeven(displayedSystems) & systemFlags[index]) != 0;
            styleFilterButton(systemButtons[index], selected, systemName(systemFlags[index]));
        }
    }

    // Looks the system up among the first seven known flags
    private static String systemName(int systemFlag) {
        int[] flags = GeoUtils.BIT_MASKS;
        for (int index = 0; index < 7; index++) {
            if (flags[index] == systemFlag) {
                return GeoUtils.CONSTELLATION_NAMES[index];
            }
        }
        return "Прочие";
    }

    /**
     * A new drawable is built on each call to switch between filled and outlined styles; the
     * content description carries the name plus shown or hidden state for screen readers, and null
     * buttons are skipped.
     */
    public void styleFilterButton(TextView button, boolean selected, String name) {
        if (button == null) return;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(10));
        background.setColor(selected ? PRIMARY_COLOR : Color.WHITE);
        background.setStroke(dpToPx(1), selected ? PRIMARY_COLOR : Color.rgb(117, 142, 148));
        button.setBackground(background);
        button.setTextColor(selected ? Color.WHITE : PRIMARY_COLOR);
        button.setSelected(selected);
        button.setContentDescription(name + (selected ? ": показано" : ": скрыто"));
    }

    /**
     * Normalizes the mask first; an unchanged mask only restyles the buttons, without rewriting
     * preferences or touching the sky view, while a changed one is stored under the key onCreate
     * reads and then applied to skyView.
     */
    public void setDisplayedSystems(int systems) {
        systems = GeoUtils.maskSeven(systems);
        if (displayedSystems == systems) {
            refreshFilterButtons();
            return;
        }
        displayedSystems = systems;
        getSharedPreferences("mfd_clean", MODE_PRIVATE)
                .edit()
                .putInt("gnss_diagnostics_displayed_systems", displayedSystems)
                .apply();
        if (skyView != null) {
            int mask = GeoUtils.maskSeven(displayedSystems);
            if (skyView.constellationMask != mask) {
                skyView.constellationMask = mask;
                skyView.recomputeSatellites();
                skyView.updateContentDescription();
                skyView.invalidate();
            }
        }
        refreshFilterButtons();
    }

    /**
     * Uses the resource display density, not the measured layout density behind the filter sizes.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Starts the compass and location updates each time the screen resumes; onPause stops both.
     */
    @Override public void onResume() {
        super.onResume();
        if (tracker != null) {
            tracker.start();
        }
        startLocationUpdates();
    }

    @Override public void onPause() {
        // Exceptions during removal are swallowed so pausing always reaches super.onPause;
        // gnssRegistered is cleared even if unregistering threw, so the next start registers
        // again.
        if (locationManager != null) {
            if (locationListener != null) {
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException ignored) {
                }
            }
            if (gnssRegistered) {
                try {
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                } catch (RuntimeException ignored) {
                }
            }
            gnssRegistered = false;
            if (skyView != null) {
                skyView.setActive(false);
            }
        }
        if (tracker != null) {
            tracker.stop();
        }
        SystemClock.elapsedRealtimeNanos();
        // Clearing the heading keeps a stale compass heading from showing after the screen
        // returns.
        resetFixState();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first result restarts updates; after a denial permissionRequested stays
        // true, so startLocationUpdates will not ask again.
        if (requestCode == PERMISSION_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putInt("state_gnss_diagnostics_displayed_systems", displayedSystems);
        super.onSaveInstanceState(outState);
    }

    public void startLocationUpdates() {
        // Without a location manager or fine location permission, the permission is requested once
        // and nothing is registered; a later grant comes back through onRequestPermissionsResult.
        if (locationManager == null
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
            }
            return;
        }
        // The listener is created once and reused, so removeUpdates in onPause and later requests
        // refer to the same object.
        if (locationListener == null) {
            locationListener = new LocationDispatcher(this, 2);
        }
        try {
            // GPS only, every 1000 ms with a 0 m minimum distance, so fixes keep arriving while
            // standing still.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L,
                    0.0f,
                    locationListener
            );
            if (!gnssRegistered) {
                gnssRegistered = locationManager.registerGnssStatusCallback(gnssCallback, mainHandler);
            }
            if (skyView != null) {
                skyView.setActive(true);
            }
            // A fresh last known GPS fix is shown at once, so the view does not wait for the first
            // update.
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (isLocationUsableForStart(lastKnown)) {
                showLocation(lastKnown);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            // If a request fails, the sky view is marked inactive instead of waiting for data.
            if (skyView != null) {
                skyView.setActive(false);
            }
        }
    }

    // A last known fix is used only if it is at most 10 seconds old
    private boolean isLocationUsableForStart(Location location) {
        if (location == null || !GeoUtils.isValidLatLon(location.getLatitude(), location.getLongitude())) {
            return false;
        }
        // The elapsed-realtime clock is preferred: a fix taken at 100 s of uptime stays usable
        // until 110 s, a difference of at most 10,000,000,000 ns. Wall-clock time is used only
        // when either nanosecond stamp is non-positive, with the same 10 s limit in ms, and both
        // paths reject fixes stamped in the future.
        long locationNanos = location.getElapsedRealtimeNanos();
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        if (nowNanos > 0L && locationNanos > 0L) {
            return locationNanos <= nowNanos
                    && nowNanos - locationNanos <= 10000000000L;
        }
        long nowMs = System.currentTimeMillis();
        long locationMs = location.getTime();
        return nowMs > 0L
                && locationMs > 0L
                && locationMs <= nowMs
                && nowMs - locationMs <= 10000L;
    }

    public void showLocation(Location location) {
        if (location == null || !GeoUtils.isValidLatLon(location.getLatitude(), location.getLongitude())) return;
        // Accuracy is taken only from fixes that report it; negative or non-finite values are
        // stored as NaN, and the view is redrawn only when the value changed, with two NaNs
        // counting as equal.
        if (location.hasAccuracy() && skyView != null) {
            float accuracy = location.getAccuracy();
            if (!(Float.isFinite(accuracy) && accuracy >= 0.0f)) accuracy = Float.NaN;
            float currentAccuracy = skyView.accuracy;
            if (Float.floatToIntBits(currentAccuracy) != Float.floatToIntBits(accuracy)
                    && (!Float.isNaN(currentAccuracy) || !Float.isNaN(accuracy))) {
                skyView.accuracy = accuracy;
                skyView.invalidate();
            }
        }

        // A missing altitude is taken as 0 m and a missing time as now, since GeomagneticField
        // needs all four inputs; the declination is recomputed on every fix.
        float altitude = location.hasAltitude() ? (float) location.getAltitude() : 0.0f;
        long millis = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
        GeomagneticField field = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                altitude,
                millis
        );
        headingOffset = field.getDeclination();
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        // A compass heading counts as stale when its timestamp is unset, ahead of now, or more
        // than 2.5 s old (2,500,000,000 ns); it is then cleared so the GPS bearing below can be
        // used.
        if (hasHeading && (headingTimestamp <= 0L
                || nowNanos < headingTimestamp
                || nowNanos - headingTimestamp > 2500000000L)) {
            resetFixState();
        }
        // The GPS bearing is used only without a current compass heading and at speeds of at least
        // 0.8 m/s; slower fixes leave the heading as it was.
        if (!hasHeading && location.hasBearing() && location.hasSpeed()
                && location.getSpeed() >= 0.8f) {
            if (skyView != null) {
                skyView.updateHeading(true, location.getBearing(), false);
            }
        }
    }

    /**
     * Clears the compass heading state and tells the sky view it has no heading; called from
     * onPause and from showLocation when the heading is stale.
     */
    public void resetFixState() {
        hasHeading = false;
        headingTimestamp = 0L;
        if (skyView != null) {
            skyView.updateHeading(false, 0.0f, false);
        }
    }

}
