/*
 * Runs one user-interface action on the main activity, chosen by an integer case id fixed at
 * construction. An instance can be handed to anything that takes a Runnable and does its work only
 * when run is called. Each case reads or changes the activity's fields and then does one of these:
 * opens a menu or settings section, launches a document picker, shows a dialog, or toggles a
 * setting and saves it. Dialog buttons and list rows get further listener or runnable objects
 * tagged with their own case ids, so one user choice can lead to another dispatched action.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.chart.WeatherForecast;
import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import app.track.Waypoint;
import app.weather.ForecastDay;
import app.weather.ForecastPoint;
import app.weather.OverlayManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.lordevio.navigation.MainActivity;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run. Ids 0 to 28 have dedicated cases, and any other value, including
     * negative ones, falls to the final default that opens the points menu.
     */
    public final int caseId;
    /**
     * Shared target of every case. All state that is read or changed lives on this activity, not
     * on the runnable.
     */
    public final MainActivity activity;

    public ActionRunnable(MainActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    /**
     * Toasts use one and zero as Android's long and short durations. Informational messages use
     * the short one and failures or preconditions use the long one.
     */
    @Override
    public final void run() {
        int caseId = this.caseId;
        MainActivity activity = this.activity;
        final int zero = 0;
        final int one = 1;
        switch (caseId) {
            case 0: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                LinearLayout layout = activity.createContentLayout();
                activity.addHeader(layout, "Отображение маршрутов");
                // Each row pairs an item handler with a runnable tagged by its own case id. The
                // current-route row uses handler id 0, while the show-all and hide-all rows share
                // handler id 1.
                activity.addListRow(layout, "Текущий маршрут", new SettingsItemHandler(activity, 0), new ActionRunnable2(activity, 12));
                activity.addListRow(layout, "Показать все маршруты", new SettingsItemHandler(activity, one), new ActionRunnable2(activity, 13));
                activity.addListRow(layout, "Скрыть все маршруты", new SettingsItemHandler(activity, one), new ActionRunnable2(activity, 14));
                activity.addSection("Отображение маршрутов", layout, new ActionRunnable4(activity, 29), null);
                return;
            }
            case 1:
                // A null license manager means this build has no protected-map support, so the
                // picker is never opened.
                if (activity.licenseManager == null) {
                    Toast.makeText(activity, "Защищённые карты недоступны в этой сборке", one).show();
                    return;
                }
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                try {
                    // Request code 47 returns with the picked document to the activity's result
                    // handler, apart from the license picker (46) and the premium picker (52).
                    activity.startActivityForResult(intent, 47);
                    return;
                } catch (RuntimeException e) {
                    DiagnosticsLog.logMessage("MAP_CONTAINER_PICKER_FAILED");
                    Toast.makeText(activity, "Не удалось открыть файл карты", one).show();
                    return;
                }
            case 2: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showRouteColorMenu(false);
                return;
            }
            case 3: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showTrackMenu();
                return;
            }
            case 4: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                // Sized from the waypoint count as an upper bound. Null waypoints and waypoints
                // without a position are skipped, so the list can end up smaller or empty.
                ArrayList arrayList = new ArrayList(Collections.unmodifiableList(activity.route.waypoints).size());
                for (Waypoint waypoint : Collections.unmodifiableList(activity.route.waypoints)) {
                    LatLng latLng = waypoint == null ? null : waypoint.position;
                    if (latLng != null) {
                        arrayList.add(latLng);
                    }
                }
                if (arrayList.isEmpty()) {
                    Toast.makeText(activity, "Сохраненных точек пока нет", zero).show();
                    return;
                } else {
                    // Panels are dismissed before the map fits the camera to all collected
                    // positions.
                    activity.dismissPanels();
                    activity.mapView.zoomToPoints(arrayList);
                    return;
                }
            }
            case 5: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                activity.showDeleteDialog("Удалить точки?", "Все пользовательские точки будут удалены.", new ActionRunnable2(activity, 20));
                return;
            }
            case 6:
                // When keepScreenOn is set, the case returns silently and no forecast download is
                // offered.
                if (!activity.keepScreenOn) {
                    // A route needs at least two points to give a path to forecast along. With
                    // zero or one point only a long toast is shown.
                    if (Collections.unmodifiableList(activity.route.routePoints).size() < 2) {
                        Toast.makeText(activity, "Сначала постройте маршрут минимум из двух точек", one).show();
                        return;
                    } else {
                        activity.showDialog(new AlertDialog.Builder(activity).setTitle("Долгосрочный прогноз").setMessage("Прогноз по маршруту дальше 24 часов может существенно измениться. Перед выходом проверьте официальные морские прогнозы и предупреждения.\n\nЗагрузить и сохранить прогноз для просмотра без сети?").setNegativeButton("Отмена", null).setPositiveButton("Ознакомлен, загрузить", new DialogActionListener(activity, 14)));
                        return;
                    }
                }
                return;
            case 7:
                // Same picker pattern as case 1. The guard is on the license manager and the
                // request code is 46.
                if (activity.licenseManager == null) {
                    Toast.makeText(activity, "Хранилище защищённых карт недоступно", 1).show();
                    return;
                }
                Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent2.addCategory("android.intent.category.OPENABLE");
                intent2.setType("*/*");
                try {
                    activity.startActivityForResult(intent2, 46);
                    return;
                } catch (RuntimeException e) {
                    DiagnosticsLog.logMessage("MAP_LICENSE_PICKER_FAILED");
                    Toast.makeText(activity, "Не удалось открыть файл лицензии", 1).show();
                    return;
                }
            case 8:
                WeatherForecast forecast = activity.forecast;
                if (forecast == null) {
                    // An empty lastQueryError gives the generic "no saved forecast" text.
                    // Otherwise the last stored error message is shown.
                    Toast.makeText(activity, activity.lastQueryError.length() == 0 ? "Сохранённого прогноза нет" : activity.lastQueryError, 1).show();
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Age of the saved forecast. It is negative if the stored time is in the future,
                // for example after the device clock was set back.
                long retrievedAtMs = currentTimeMillis - forecast.retrievedAtMs;
                // saved data older than one day (or with an invalid timestamp) counts as stale
                boolean stale = (forecast.retrievedAtMs <= 0 || retrievedAtMs < 0 || retrievedAtMs > 86400000) ? true : false;
                // Any forecast day later than now plus 24 hours triggers the long-range warning
                // even when the data is fresh. For example, data fetched an hour ago that contains
                // a day 30 hours ahead sets beyondDay.
                long horizonMs = currentTimeMillis + 86400000L;
                // The points field is cast to List to iterate it untyped. Null points and null
                // days are skipped.
                Iterator pointIterator = ((List<?>) forecast.points).iterator();
                boolean beyondDay = false;
                while (pointIterator.hasNext()) {
                    ForecastPoint forecastPoint = (ForecastPoint) pointIterator.next();
                    if (forecastPoint != null) {
                        Iterator<ForecastDay> dayIterator = forecastPoint.days.iterator();
                        while (dayIterator.hasNext()) {
                            ForecastDay next = dayIterator.next();
                            if (next != null && next.timeMs > horizonMs) {
                                beyondDay = true;
                                break;
                            }
                        }
                    }
                    // The inner break leaves only the day loop, so this second check stops the
                    // point loop too once a far day is found.
                    if (beyondDay) {
                        break;
                    }
                }
                // Either condition shows the warning first. Its buttons (listeners 17 and 18)
                // decide whether the forecast is then shown. Only fresh data with no day beyond 24
                // hours opens directly.
                if (stale || beyondDay) {
                    // Stale data adds a second paragraph about age. Beyond-day alone keeps only
                    // the horizon sentence, and both variants get the same closing advice.
                    String str = stale ? "Прогноз дальше 24 часов может существенно измениться.\n\nСохранённые данные получены более суток назад и могут быть устаревшими." : "Прогноз дальше 24 часов может существенно измениться.";
                    activity.showDialog(new AlertDialog.Builder(activity).setTitle("Предупреждение о прогнозе").setMessage((str + "\n\nИспользуйте их только справочно и проверьте официальный прогноз при первой возможности.")).setNegativeButton("Назад", new DialogActionListener(activity, 17)).setPositiveButton("Ознакомлен", new DialogActionListener(activity, 18)));
                    return;
                }
                activity.showSavedForecast();
                return;
            case 9:
                // This does nothing when there is no saved forecast, so no toast appears in that
                // case.
                if (activity.forecast != null) {
                    activity.forecast = null;
                    // The error is cleared with the forecast, so case 8 afterwards reports "no
                    // saved forecast" instead of an old error.
                    activity.lastQueryError = "";
                    OverlayManager overlayManager = activity.configReader;
                    // The cache file is deleted only when an overlay manager exists. exists is
                    // checked first so a missing file is not treated as an error.
                    if (overlayManager != null) {
                        File file = overlayManager.cacheFile;
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    Toast.makeText(activity, "Сохранённый прогноз удалён", zero).show();
                    return;
                }
                return;
            case 10:
                // The premium picker is guarded by the encryption field, not the license manager.
                // Its request code is 52.
                if (activity.encryption == null) {
                    Toast.makeText(activity, "Хранилище премиум-лицензий недоступно", 1).show();
                    return;
                }
                Intent intent3 = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent3.addCategory("android.intent.category.OPENABLE");
                intent3.setType("*/*");
                try {
                    activity.startActivityForResult(intent3, 52);
                    return;
                } catch (RuntimeException e) {
                    DiagnosticsLog.logMessage("PREMIUM_LICENSE_PICKER_FAILED");
                    Toast.makeText(activity, "Не удалось открыть премиум-лицензию", 1).show();
                    return;
                }
            case 11:
                // The upper bound passed is centerLat, the field case 20 edits as vessel length,
                // so the stern offset cannot exceed the current length. The value edited is
                // accuracyMeters and the lower bound is 0.
                activity.showCoordinateDialog("GPS от кормы", "Расстояние от крайней точки кормы до прибора GPS.", activity.accuracyMeters, 0.0, activity.centerLat, new SettingRow(activity, 29));
                return;
            case 12:
                // In the same way the limit here is longitude, the field case 21 edits as vessel
                // width, so the offset from the left side is at most the beam.
                activity.showCoordinateDialog("GPS от левого борта", "Поперечное расстояние от левого борта до прибора GPS.", activity.accuracy, 0.0, activity.longitude, new SettingsItemHandler(activity, 2));
                return;
            case 13: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Cases 13 to 16 open the same two pickers. The false and true flags select two
                // variants of each picker.
                activity.showModePicker(false);
                return;
            }
            case 14: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showDayNightMenu(false);
                return;
            }
            case 15: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showModePicker(true);
                return;
            }
            case 16: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showDayNightMenu(true);
                return;
            }
            case 17:
                // Toggles between 1 and 0. Any value other than 1, such as 5, becomes 1, so the
                // field stays 0 or 1 after the first toggle.
                activity.maxSpeed = activity.maxSpeed != one ? one : zero;
                activity.saveOwnShipSettings();
                return;
            case 18:
                int size = activity.iconSize;
                // Out-of-range values are first reset to 1 and then advanced. For example, 0 or 7
                // becomes 1 and then 2, while a stored 4 wraps to 1.
                if (size < one || size > 4) {
                    size = one;
                }
                // cycles through sizes 1..4
                activity.iconSize = size < 4 ? one + size : one;
                activity.saveOwnShipSettings();
                return;
            case 19: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.buildAboutSection();
                return;
            }
            case 20:
                SettingsItemHandler lengthHandler = new SettingsItemHandler(activity, 6);
                // Bounds 1.0 and 500.0 match the range stated in the message. The handler receives
                // the accepted value.
                activity.showCoordinateDialog("Длина судна", "Фактическая габаритная длина от кормы до носа, от 1 до 500 м.", activity.centerLat, 1.0, 500.0, lengthHandler);
                return;
            case 21:
                SettingRow widthHandler = new SettingRow(activity, 25);
                // Lower bound 0.5 m and upper bound 250 m. The current value shown is the
                // longitude field.
                activity.showCoordinateDialog("Ширина судна", "Максимальная ширина судна, от 0,5 до 250 м.", activity.longitude, 0.5, 250.0, widthHandler);
                return;
            case 22:
                // Each toggle is written through the same own-ship save used by cases 17 and 18.
                activity.gpsOffsetEnabled = !activity.gpsOffsetEnabled;
                activity.saveOwnShipSettings();
                return;
            case 23:
                activity.quickWaypointEnabled = !activity.quickWaypointEnabled;
                activity.saveQuickWaypointSettings();
                return;
            case 24: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                // A single-line field that selects all its text on focus, so typing replaces the
                // current prefix at once.
                EditText text = new EditText(activity);
                text.setSingleLine(true);
                text.setSelectAllOnFocus(true);
                text.setHint("Пусто = только номер");
                // plain text with capitalised sentences
                text.setInputType(16385);
                // The stored prefix is shown for editing. The hint explains that an empty prefix
                // means names made of only the number.
                text.setText(activity.quickPointPrefix);
                int padding = activity.dpToPx(18);
                FrameLayout container = new FrameLayout(activity);
                container.setPadding(padding, 0, padding, 0);
                // Width MATCH_PARENT and height WRAP_CONTENT let the field span the dialog inside
                // 18 dp side padding.
                container.addView(text, new FrameLayout.LayoutParams(-1, -2));
                // The confirm listener gets the EditText itself and reads its text only when Save
                // is pressed. Cancel goes to listener 21 and changes nothing here.
                activity.showDialog(new AlertDialog.Builder(activity).setTitle("Префикс быстрых точек").setView(activity.wrapDialogView(container)).setNegativeButton("Отмена", new DialogActionListener(activity, 21)).setPositiveButton("Сохранить", new InputConfirmListener(activity, text, 3)));
                return;
            }
            default:
                switch (caseId) {
                    case 25: {
                        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                        activity.showMarkerPicker();
                        return;
                    }
                    case 26: {
                        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                        activity.getClass();
                        // Nothing is reset until the positive button runs listener 24. Cancel uses
                        // listener 23.
                        activity.showDialog(new AlertDialog.Builder(activity).setTitle("Сбросить счётчик точек?").setMessage("Следующая точка начнётся с 1. Совпадающие имена получат суффикс (1), (2) и далее.").setNegativeButton("Отмена", new DialogActionListener(activity, 23)).setPositiveButton("Сбросить", new DialogActionListener(activity, 24)));
                        return;
                    }
                    case 27:
                        Iterator waypointIterator = Collections.unmodifiableList(activity.route.waypoints).iterator();
                        while (waypointIterator.hasNext()) {
                            // Adds the timestamp of every waypoint to the selection collection,
                            // then redraws the selection screen. Null waypoints are not skipped
                            // here, unlike case 4.
                            activity.enabledProviders.add(((Waypoint) waypointIterator.next()).timestamp);
                        }
                        activity.showPointSelection();
                        return;
                    case 28:
                        // Empties the selection and redraws, the opposite of case 27.
                        activity.enabledProviders.clear();
                        activity.showPointSelection();
                        return;
                    default: {
                        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                        activity.getClass();
                        // The mode is set before the menu is built, so the menu opens in points
                        // mode 1.
                        activity.setPointsMode(1);
                        speeds = MainActivity.PLAYBACK_SPEEDS;
                        activity.showPointsMenu();
                        return;
                    }
                }
        }
    }
}
