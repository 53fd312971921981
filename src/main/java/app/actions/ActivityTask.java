/*
 * Runs one of several deferred actions against the main activity. The mode field picks the action
 * in run(), and value is the action's single integer argument: a forecast-point index, a slot
 * index, a request id or an install outcome code. Mode 6 builds a forecast detail section, modes 4
 * and 5 apply selection flags, mode 3 opens a jump dialog and mode 2 opens a field-choice dialog.
 * Mode 1 delivers a track-service result and mode 0 finishes a map install. Any other mode loads
 * the base map and posts the result and a completion runnable to the UI thread.
 */
package app.actions;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.basemap.BaseMap;
import app.chart.WeatherForecast;
import app.diagnostics.DiagnosticsLog;
import app.gauge.Checks;
import app.gauge.MapView;
import app.weather.ForecastDay;
import app.weather.ForecastPoint;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.navigation.BackgroundTrackService;

/** Performs one of several deferred activity actions, chosen by {@link #mode}. */
public final class ActivityTask implements Runnable {

    /**
     * Selects the switch branch in run(). Values 0 through 6 have their own branches, and every
     * other value falls to the base-map load.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Its meaning depends on mode. It is a list index for 6, passed through for 3, 4 and 5, a slot
     * index clamped before use for 2, a request id for 1 and an outcome code for 0. Otherwise it
     * is forwarded to the UI task with the loaded map.
     */
    public final int value;

    public ActivityTask(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    /**
     * Builds a mode 0 task, so run() takes the map-installed branch with value as the outcome
     * code.
     */
    public ActivityTask(MainActivity activity, File file, int value) {
        this.mode = 0;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 6:
                MainActivity activity = this.activity;
                WeatherForecast weatherForecast = activity.forecast;
                // Bounds-checks the index against the forecast's point list. A null forecast, or
                // an index outside 0 to size-1, falls through to showForecastPoints() instead of
                // building the section.
                if (weatherForecast != null && value >= 0 && value < ((List<?>) weatherForecast.points).size()) {
                    ForecastPoint forecastPoint = (ForecastPoint) ((List<?>) weatherForecast.points).get(value);
                    LinearLayout createContentLayout = activity.createContentLayout();
                    // Shown numbers are one-based: value 0 is labelled as point 1.
                    int intValue = value + 1;
                    activity.addHeader(createContentLayout, "Точка " + intValue);
                    activity.addDetailItem(createContentLayout,
                            "Положение",
                            MainActivity.formatCoordinates(forecastPoint.latitude, forecastPoint.longitude)
                                    + "; от начала маршрута " + activity.formatDistance(forecastPoint.distanceFromStartMeters),
                            null);
                    activity.addHeader(createContentLayout, "Прогноз до 7 дней");
                    // Null day entries are skipped, so the section may list fewer rows than the
                    // point has days.
                    for (ForecastDay forecastDay : (List<ForecastDay>) forecastPoint.days) {
                        if (forecastDay != null) {
                            activity.addDetailItem(createContentLayout,
                                    MainActivity.formatDate(forecastDay.date),
                                    activity.describeConditions(forecastDay),
                                    null);
                        }
                    }
                    // The section title uses the same one-based number. A MainActivityTask with
                    // mode 1 is handed to addSection along with the layout.
                    activity.addSection(Helpers.appendInt(intValue, "Прогноз в точке "), createContentLayout,
                            new MainActivityTask(activity, 1), null);
                    return;
                }
                activity.showForecastPoints();
                return;
            default:
                MainActivity activity2 = this.activity;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // The completion runnable is posted on every path, including failures.
                try {
                    try {
                        // BaseMap.load runs on whatever thread calls run(). Its result is posted
                        // to the UI thread only if that thread has not been interrupted, so an
                        // interrupted load delivers nothing but the completion runnable.
                        BaseMap load = BaseMap.load(activity2.getApplicationContext());
                        if (!Thread.currentThread().isInterrupted()) {
                            activity2.runOnUiThread(new MainActivityTask2(activity2, value, load));
                        }
                    } catch (IOException e) {
                        // An IOException is logged only when the thread was not interrupted, so an
                        // interruption is not recorded as a load failure.
                        if (!Thread.currentThread().isInterrupted()) {
                            DiagnosticsLog.logMessage("BASE_MAP_LOAD_FAILED");
                        }
                    }
                } catch (Throwable th) {
                    // Any other throwable still posts the completion runnable, with this thread,
                    // before it is rethrown.
                    activity2.runOnUiThread(new ActionRunnable3(activity2, Thread.currentThread(), 0));
                    throw th;
                }
                activity2.runOnUiThread(new ActionRunnable3(activity2, Thread.currentThread(), 0));
                return;
            case 5:
                float[] speeds5 = MainActivity.PLAYBACK_SPEEDS;
                // Modes 5 and 4 differ only in the boolean passed to applySelectionFlags: false
                // here, true below.
                this.activity.applySelectionFlags(value, false);
                return;
            case 4:
                float[] speeds4 = MainActivity.PLAYBACK_SPEEDS;
                this.activity.applySelectionFlags(value, true);
                return;
            case 3:
                float[] speeds3 = MainActivity.PLAYBACK_SPEEDS;
                // Passes value through to the dialog together with a MainActivityTask in mode 2.
                this.activity.showJumpToPointDialog(value, new MainActivityTask(this.activity, 2));
                return;
            case 2:
                MainActivity activity4 = this.activity;
                int[] iArr = activity4.nmeaInstrumentFields;
                // Clamps value to a valid slot index. With 8 fields, -3 becomes 0 and 12 becomes
                // 7.
                int min = Math.max(0, Math.min(iArr.length - 1, value));
                // The dialog lists all 22 ids of ITEM_ORDER. Id 0 gets the hide label and every
                // other id gets its Checks.labelFor text.
                String[] strArr = new String[22];
                int i2 = 0;
                for (int i3 = 0; i3 < 22; i3++) {
                    int i4 = MainActivity.ITEM_ORDER[i3];
                    strArr[i3] = i4 == 0 ? "Не показывать" : Checks.labelFor(i4);
                    // Preselects the entry whose id matches the slot's current field. If none
                    // matches, entry 0 stays checked; if several match, the last one wins.
                    if (i4 == iArr[min]) {
                        i2 = i3;
                    }
                }
                // The title numbers slots from one. SlotChoiceListener receives the clamped index,
                // and 470 is passed as presentDialog's second argument.
                activity4.presentDialog(new AlertDialog.Builder(activity4)
                        .setTitle("Поле " + (min + 1))
                        .setSingleChoiceItems(strArr, i2, new SlotChoiceListener(activity4, min, 1))
                        .setNegativeButton("Назад", new DialogActionListener(activity4, 15))
                        .create(), 470);
                return;
            case 1:
                MainActivity activity5 = this.activity;
                // Acts only while a track result is awaited and value equals the current
                // background request id; any other id is ignored.
                if (activity5.awaitingTrackResult && value == activity5.backgroundRequestId) {
                    // If the service is no longer active, the result is delivered. If it is still
                    // active, a handoff timeout is logged and a long toast says background
                    // recording is still finishing, and the result is not delivered.
                    if (!BackgroundTrackService.isActive(activity5)) {
                        activity5.onTrackServiceResult(value);
                        return;
                    }
                    DiagnosticsLog.logMessage("BACKGROUND_TRACK_HANDOFF_TIMEOUT");
                    Toast.makeText(activity5,
                            "Сохранение трека заняло больше времени; фоновая запись ещё завершается",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 0:
                MainActivity activity6 = this.activity;
                float[] speeds0 = MainActivity.PLAYBACK_SPEEDS;
                // Nothing happens once the activity is finishing.
                if (!activity6.isFinishing()) {
                    // Reloads the host, rearms the timeout and reapplies the base-map state. When
                    // a map view exists, it also reloads that view's tiles and requests a chart
                    // render before the toast is shown.
                    activity6.crashHandler.host.reload();
                    activity6.scheduleTimeout();
                    activity6.applyBaseMapState(activity6.routeState);
                    MapView mapView = activity6.mapView;
                    if (mapView != null) {
                        mapView.reloadTiles();
                        activity6.mapView.requestChartRender();
                    }
                    // Value 3 means the source file could not be deleted. Value 2 means the
                    // external source was left unchanged. Any other value means the source was
                    // deleted. A missing route state or no licensed map adds a prompt to install a
                    // license.
                    Toast.makeText(activity6,
                            value == 3
                                    ? "Карта установлена. Android не разрешил удалить исходный файл — удалите его из прежней папки вручную."
                                    : (value == 2
                                            ? (activity6.routeState == null || activity6.routeState.catalog.store == null || !activity6.routeState.catalog.store.hasMaps()
                                                    ? "Карта установлена. Внешний источник не изменён. Теперь установите лицензию."
                                                    : "Карта установлена. Внешний источник не изменён.")
                                            : (activity6.routeState == null || activity6.routeState.catalog.store == null || !activity6.routeState.catalog.store.hasMaps()
                                                    ? "Карта установлена, исходный файл удалён. Теперь установите лицензию."
                                                    : "Карта установлена, исходный файл удалён")),
                            Toast.LENGTH_LONG).show();
                    DiagnosticsLog.logMessage("MAP_CONTAINER_INSTALLED");
                    // The activation check runs after the install has been logged.
                    activity6.checkActivation();
                    return;
                }
                return;
        }
    }
}
