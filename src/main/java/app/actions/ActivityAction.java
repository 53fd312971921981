/*
 * Runs one of many main-screen settings and menu actions, chosen by the integer kind fixed at
 * construction. run() switches on kind and works directly on MainActivity's public fields. The
 * toggles and cycle steps mostly follow one order: change the field, persist it through the
 * matching save method, then refresh whatever view or check depends on it. Cases 0 through 28 each
 * have their own branch, and every other kind value falls through to the default symbol-scale
 * step. No action returns a result, and none keeps state beyond the activity reference and kind.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import app.chart.RenderOptions;
import app.gauge.MapView;
import ru.lordevio.navigation.MainActivity;

/**
 * Holds only the activity and the kind, so each run reads the activity's current field values
 * rather than values captured at construction.
 */
public final class ActivityAction implements Runnable {
    public final MainActivity activity;
    /**
     * Selects the branch in run(); any value outside 0..28, negatives included, runs the default
     * symbol-scale step.
     */
    public final int kind;

    public ActivityAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            // This toggle is persisted with saveMfdSettings, unlike the AIS toggles below, which
            // use saveSettings.
            case 0:
                mainActivity.cogHeadingDeltaVisible = !mainActivity.cogHeadingDeltaVisible;
                mainActivity.saveMfdSettings();
                return;
            case 1:
                mainActivity.getClass();
                long now = SystemClock.elapsedRealtime();
                // elapsed is compared against SystemClock.elapsedRealtime, which is unaffected by
                // wall-clock changes; a deadline still in the future blocks the dialog.
                long until = mainActivity.elapsed;
                // Worked rounding: 1 ms left shows 1 s, 1000 ms shows 1 s, 1001 ms shows
                // (1001+999)/1000 = 2 s.
                if (now < until) {
                    // Service login is locked out; show the remaining seconds, rounded up
                    Toast.makeText(mainActivity, "\u0421\u043b\u0443\u0436\u0435\u0431\u043d\u044b\u0439 \u0432\u0445\u043e\u0434 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d: " + Math.max(1L, ((until - now) + 999L) / 1000L) + " \u0441", 1).show();
                } else {
                    // Reaching here with a positive deadline means it has already passed, so
                    // counter and elapsed are reset together before the dialog opens.
                    if (until > 0) {
                        mainActivity.counter = 0;
                        mainActivity.elapsed = 0L;
                    }
                    EditText input = new EditText(mainActivity);
                    input.setSingleLine(true);
                    input.setHint("\u0421\u043b\u0443\u0436\u0435\u0431\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c");
                    // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), so typed
                    // characters are masked.
                    input.setInputType(129);
                    input.setPadding(mainActivity.dpToPx(12), mainActivity.dpToPx(8), mainActivity.dpToPx(12), mainActivity.dpToPx(8));
                    input.setMinHeight(mainActivity.dpToPx(48));
                    LinearLayout inputLayout = new LinearLayout(mainActivity);
                    // Orientation 1 is vertical; in the layout params, -1 is MATCH_PARENT and -2
                    // is WRAP_CONTENT.
                    inputLayout.setOrientation(1);
                    inputLayout.setPadding(mainActivity.dpToPx(18), mainActivity.dpToPx(4), mainActivity.dpToPx(18), mainActivity.dpToPx(6));
                    inputLayout.addView(input, new LinearLayout.LayoutParams(-1, -2));
                    // Both buttons get null listeners, so tapping either one only dismisses the
                    // dialog by default; the input field is handed to the show listener attached
                    // next.
                    AlertDialog service = new AlertDialog.Builder(mainActivity).setTitle("\u0421\u043b\u0443\u0436\u0435\u0431\u043d\u0430\u044f \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f").setView(mainActivity.wrapInScrollView(inputLayout)).setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", (DialogInterface.OnClickListener) null).setPositiveButton("\u0412\u043e\u0439\u0442\u0438", (DialogInterface.OnClickListener) null).create();
                    service.setOnShowListener(new DialogShowListener4(mainActivity, service, input));
                    mainActivity.presentDialog(service, 380);
                }
                return;
            case 2:
                mainActivity.layoutPanel();
                return;
            case 3:
                // Each of the three cycle steps passes its allowed values to nextCycleValue,
                // saves, then calls updateCollisionWarning(true) after the new value is stored.
                mainActivity.zoomLevel = MainActivity.nextCycleValue(mainActivity.zoomLevel, 500, new int[]{100, 250, 500, 1000, 2000});
                mainActivity.saveSettings();
                mainActivity.updateCollisionWarning(true);
                return;
            case 4:
                mainActivity.aisSafeCpa = MainActivity.nextCycleValue(mainActivity.aisSafeCpa, 500, new int[]{100, 250, 500, 1000, 2000});
                mainActivity.saveSettings();
                mainActivity.updateCollisionWarning(true);
                return;
            case 5:
                // The look-ahead cycle uses minute values, while the two cycles above use the
                // 100..2000 list.
                mainActivity.aisLookAheadMinutes = MainActivity.nextCycleValue(mainActivity.aisLookAheadMinutes, 15, new int[]{5, 10, 15, 30, 60});
                mainActivity.saveSettings();
                mainActivity.updateCollisionWarning(true);
                return;
            case 6:
                // The activity flag is flipped and saved first, then copied into the map view,
                // which keeps its own copy of the flag.
                mainActivity.aisTargetsVisible = !mainActivity.aisTargetsVisible;
                mainActivity.saveSettings();
                MapView mapView = mainActivity.mapView;
                if (mapView != null) {
                    mapView.aisTargetsVisible = mainActivity.aisTargetsVisible;
                    // When targets become hidden, the AIS layer is updated before invalidate, so
                    // the redraw uses the updated layer.
                    if (!mapView.aisTargetsVisible) mapView.updateAisLayer();
                    mapView.invalidate();
                    if (!mainActivity.aisTargetsVisible) mainActivity.mapView.updateAisLayer();
                }
                return;
            case 7:
                // Clears the cache, vessel registry and connected set, and replaces mapState with
                // an empty registry.
                mainActivity.cache.clear();
                mainActivity.vesselRegistry.clear();
                mainActivity.connectedSet.clear();
                mainActivity.mapState = IssuerRegistry.empty();
                if (mainActivity.mapView != null) {
                    // The map's danger set is emptied and its AIS layer updated before the redraw,
                    // so the map matches the cleared data.
                    mainActivity.mapView.setDangerMmsis(Collections.emptySet());
                    mainActivity.mapView.updateAisLayer();
                    mainActivity.mapView.invalidate();
                }
                return;
            case 8:
                MainActivity.toggleAis(mainActivity);
                return;
            case 9:
                MainActivity.openWifiSettings(mainActivity);
                return;
            case 10:
                mainActivity.showDeviceAddressDialog(false);
                return;
            case 11:
                mainActivity.showTcpPortDialog(false);
                return;
            case 12:
                mainActivity.aisAutoConnect = !mainActivity.aisAutoConnect;
                mainActivity.saveSettings();
                return;
            case 13:
                // Only switching tracking off does cleanup (connected set, mapState, dialog,
                // danger set); switching it on just flips and saves the flag.
                boolean wasEnabled = mainActivity.aisTrackingEnabled;
                mainActivity.aisTrackingEnabled = !wasEnabled;
                if (wasEnabled) {
                    mainActivity.connectedSet.clear();
                    mainActivity.mapState = IssuerRegistry.empty();
                    mainActivity.dismissDialog(true);
                    if (mainActivity.mapView != null) {
                        mainActivity.mapView.setDangerMmsis(Collections.emptySet());
                    }
                }
                mainActivity.saveSettings();
                return;
            case 14:
                // With no list items, a toast is shown and the security menu reopened instead of
                // the confirmation dialog.
                if (mainActivity.countListItems() <= 0) {
                    Toast.makeText(mainActivity, "\u041d\u0435\u0442 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u0434\u043b\u044f \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f", 0).show();
                    mainActivity.showSecurityMenu();
                } else {
                    // The confirmation dialog's buttons delegate to DialogActionListener kinds 8
                    // (negative) and 9 (positive).
                    mainActivity.showDialog(new android.app.AlertDialog.Builder(mainActivity).setTitle("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c").setMessage("\u0415\u0441\u043b\u0438 \u0432\u044b \u0437\u0430\u0431\u0443\u0434\u0435\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c, \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0437\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u0431\u0443\u0434\u0435\u0442 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e. \u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c \u0432 \u043d\u0430\u0434\u0451\u0436\u043d\u043e\u043c \u043c\u0435\u0441\u0442\u0435.\n\n\u041f\u043e\u0441\u043b\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e\u0439 \u0437\u0430\u043f\u0438\u0441\u0438 \u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u0430 \u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0435 \u0442\u043e\u0447\u043a\u0438, \u0442\u0440\u0435\u043a\u0438 \u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u044b \u0431\u0443\u0434\u0443\u0442 \u0443\u0434\u0430\u043b\u0435\u043d\u044b \u0441 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430.").setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new DialogActionListener(mainActivity, 8)).setPositiveButton("\u042f \u043f\u043e\u043d\u0438\u043c\u0430\u044e", new DialogActionListener(mainActivity, 9)));
                }
                return;
            case 15:
                mainActivity.showArchivesMenu();
                return;
            case 16:
                mainActivity.showExportMenu();
                return;
            case 17:
                mainActivity.showWarningsMenu();
                return;
            case 18:
                mainActivity.buildModelScreen();
                return;
            case 19:
                // The interval can only be changed while navState is 1; in every other state only
                // a toast is shown.
                if (mainActivity.navState != 1) {
                    Toast.makeText(mainActivity, "\u0418\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u043c \u0440\u0435\u0436\u0438\u043c\u0435", 0).show();
                    return;
                }
                // Cycle order is 60 -> 30 -> 10 -> 5 -> 60; any other stored value, 0 included,
                // restarts at 60.
                if (mainActivity.alarmMinutes == 60) mainActivity.alarmMinutes = 30;
                else if (mainActivity.alarmMinutes == 30) mainActivity.alarmMinutes = 10;
                else if (mainActivity.alarmMinutes == 10) mainActivity.alarmMinutes = 5;
                else mainActivity.alarmMinutes = 60;
                // The preference is saved before scheduleNextAlarm, so the rescheduled alarm runs
                // after the new interval is stored.
                mainActivity.saveWeatherPreferences();
                mainActivity.scheduleNextAlarm();
                return;
            case 20:
                // Both calls pass true, and they run in this order: weather first, then the update
                // check.
                mainActivity.requestWeather(true);
                mainActivity.checkForUpdates(true);
                return;
            case 21:
                // Hiding the layer also removes any pending windCheckTask from alarmHandler.
                // Showing it calls refreshWarnings(false) only when the view is not inside the map
                // and navState is 1. Outside the map in other states, it shows a toast instead.
                if (mainActivity.weatherWindVisible) {
                    mainActivity.weatherWindVisible = false;
                    // Any pending windCheckTask is removed before the hidden state is saved and
                    // the view refreshed.
                    mainActivity.alarmHandler.removeCallbacks(mainActivity.windCheckTask);
                    mainActivity.saveWeatherPreferences();
                    mainActivity.refreshWindView();
                } else {
                    // The flag is set and saved before refreshWindView, so the refresh runs with
                    // the layer already marked visible.
                    mainActivity.weatherWindVisible = true;
                    mainActivity.saveWeatherPreferences();
                    mainActivity.refreshWindView();
                    if (!mainActivity.isViewInsideMap()) {
                        if (mainActivity.navState == 1) mainActivity.refreshWarnings(false);
                        else Toast.makeText(mainActivity, "\u0421\u043b\u043e\u0439 \u0432\u043a\u043b\u044e\u0447\u0451\u043d. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u0435\u0439\u0447\u0430\u0441\u00bb, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0432\u0435\u0442\u0435\u0440 \u0434\u043b\u044f \u043e\u0431\u043b\u0430\u0441\u0442\u0438 \u043a\u0430\u0440\u0442\u044b", 1).show();
                    }
                }
                return;
            case 22:
                mainActivity.weatherWindAnimated = !mainActivity.weatherWindAnimated;
                mainActivity.saveWeatherPreferences();
                mainActivity.refreshWindView();
                return;
            case 23:
                // The orientation is read once; the matching landscape or portrait config and the
                // same flag are later handed to the slider listener.
                boolean landscape = mainActivity.isMapLandscape();
                TransformState layout = landscape ? mainActivity.landscapeConfig : mainActivity.portraitConfig;
                LinearLayout appearance = mainActivity.createContentLayout();
                mainActivity.addHeader(appearance, "\u0415\u0434\u0438\u043d\u0430\u044f \u0440\u0430\u0441\u043a\u043b\u0430\u0434\u043a\u0430 \u0434\u043b\u044f \u043e\u0431\u0435\u0438\u0445 \u043e\u0440\u0438\u0435\u043d\u0442\u0430\u0446\u0438\u0439");
                mainActivity.addDetailItem(appearance, "\u041d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u043f\u0440\u044f\u043c\u043e \u043d\u0430 \u043a\u0430\u0440\u0442\u0435", "\u041f\u0435\u0440\u0435\u0442\u0430\u0449\u0438\u0442\u0435 \u043f\u0430\u043d\u0435\u043b\u044c \u043a\u043d\u043e\u043f\u043e\u043a \u0438 \u0440\u0430\u043c\u043a\u0438 \u043a\u0443\u0440\u0441\u0430/GPS/\u043f\u0440\u0438\u0431\u043e\u0440\u043e\u0432. \u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u043e\u0435 \u043e\u043a\u043d\u043e \u043f\u0440\u0438\u0431\u043e\u0440\u043e\u0432 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442\u0441\u044f. \u0412\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u043f\u0430\u043d\u0435\u043b\u044c \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0437\u043d\u0430\u0447\u043a\u043e\u043c.", new ActionRunnable5(mainActivity, 0));
                mainActivity.addHeader(appearance, "\u041e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u0435");
                // Builds a card holding a title, a right-aligned value label (gravity 5 is RIGHT)
                // and a 0..100 slider.
                LinearLayout brightness = new LinearLayout(mainActivity);
                brightness.setOrientation(1);
                brightness.setPadding(mainActivity.dpToPx(12), mainActivity.dpToPx(8), mainActivity.dpToPx(12), mainActivity.dpToPx(7));
                brightness.setBackground(mainActivity.createDialogBackground());
                TextView brightnessTitleView = new TextView(mainActivity);
                brightnessTitleView.setText("\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c \u0444\u043e\u043d\u0430");
                brightnessTitleView.setTextColor(Color.rgb(18, 30, 35));
                brightnessTitleView.setTextSize(15.0f);
                brightnessTitleView.setSingleLine(true);
                brightnessTitleView.setEllipsize(TextUtils.TruncateAt.END);
                brightness.addView(brightnessTitleView, new LinearLayout.LayoutParams(-1, -2));
                TextView brightnessValueView = new TextView(mainActivity);
                brightnessValueView.setTextColor(Color.rgb(83, 98, 104));
                brightnessValueView.setTextSize(13.0f);
                brightnessValueView.setGravity(5);
                brightness.addView(brightnessValueView, new LinearLayout.LayoutParams(-1, -2));
                SeekBar brightnessSlider = new SeekBar(mainActivity);
                brightnessSlider.setContentDescription("\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0441\u0442\u044c \u0444\u043e\u043d\u0430");
                brightness.addView(brightnessSlider, new LinearLayout.LayoutParams(-1, mainActivity.dpToPx(36)));
                LinearLayout.LayoutParams brightnessMargins = new LinearLayout.LayoutParams(-1, -2);
                brightnessMargins.setMargins(0, mainActivity.dpToPx(3), 0, mainActivity.dpToPx(3));
                appearance.addView(brightness, brightnessMargins);
                // getChildAt(1) and getChildAt(2) are brightnessValueView and brightnessSlider
                // only because of the order they were added above; inserting a child before them
                // breaks these casts.
                TextView valueLabel = (TextView) brightness.getChildAt(1);
                SeekBar dialogSeekBar = (SeekBar) brightness.getChildAt(2);
                // Map the stored background alpha (80..255) to a 0..100 percentage
                int percent = Math.round(((float) (mainActivity.accentColor - 80)) * 100.f / 175.f);
                // Worked: accentColor 167 gives round(87*100/175) = round(49.7) = 50%, and 80
                // gives 0%. The label text is clamped to 0..100.
                valueLabel.setText(Math.max(0, Math.min(100, percent)) + "%");
                // Max is set before progress, so the progress is applied against a 0..100 range;
                // ProgressBar clamps out-of-range progress to 0..max.
                dialogSeekBar.setMax(100);
                dialogSeekBar.setProgress(percent);
                // The listener receives the label to update and the orientation config chosen
                // above.
                dialogSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(mainActivity, valueLabel, layout, landscape));
                mainActivity.addDetailItem(appearance, "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0440\u0430\u0441\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435", "\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0430\u044f \u0441\u0445\u0435\u043c\u0430 \u0434\u043b\u044f \u043e\u0431\u0435\u0438\u0445 \u043e\u0440\u0438\u0435\u043d\u0442\u0430\u0446\u0438\u0439", new ActionRunnable5(mainActivity, 25));
                // The section is added only after all its rows and the slider card are in
                // appearance; ActionRunnable4 kind 24 is passed with it.
                mainActivity.addSection("\u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u044d\u043a\u0440\u0430\u043d", appearance, new ActionRunnable4(mainActivity, 24), null);
                return;
            case 24:
                // Flips tile visibility and calls refreshOverlay; there is no explicit save call
                // in this branch.
                mainActivity.displaySettings.showTiles = !mainActivity.displaySettings.showTiles;
                mainActivity.refreshOverlay();
                return;
            case 25:
                // Cycle the scale mode 0 -> 1 -> 2 -> 0
                RenderOptions rs = mainActivity.displaySettings;
                // The stored mode is passed through clampMode before the step, so after clamping
                // only 0 and 1 advance, and anything else becomes 0.
                int rm = RenderOptions.clampMode(rs.scaleMode);
                rs.scaleMode = ((rm) == 0 ? 1 : ((rm) == 1 ? 2 : 0));
                // The new mode is saved, then pushed to crashHandler and, if it exists, to the map
                // view, so each holder gets the same displaySettings object.
                mainActivity.saveDisplaySettings();
                mainActivity.crashHandler.applySettings(mainActivity.displaySettings);
                if (mainActivity.mapView != null) mainActivity.mapView.setSettings(mainActivity.displaySettings);
                return;
            case 26:
                mainActivity.displaySettings.showRoads = !mainActivity.displaySettings.showRoads;
                mainActivity.refreshOverlay();
                return;
            case 27:
                mainActivity.showMarkerSettings();
                return;
            case 28:
                RenderOptions s = mainActivity.displaySettings;
                // labelScale and, in the default branch, symbolScale are stepped by snapZoomScale
                // with second arguments 3.0 and 2.5 respectively, then the overlay is refreshed.
                s.labelScale = MainActivity.snapZoomScale(s.labelScale, 3.0F);
                mainActivity.refreshOverlay();
                return;
            default:
                RenderOptions s2 = mainActivity.displaySettings;
                s2.symbolScale = MainActivity.snapZoomScale(s2.symbolScale, 2.5F);
                mainActivity.refreshOverlay();
                return;
        }
    }
}
