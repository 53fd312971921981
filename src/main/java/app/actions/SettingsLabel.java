/*
 * Produces the summary text for one settings entry, chosen by mode, from the activity's current
 * values. Each case reads one field, normalises it where needed, and maps it to a label or
 * formatted number. Every mode outside 0 to 28, negatives included, gets the distance-unit label.
 */
package app.actions;

import app.chart.RenderOptions;
import app.geo.GeoUtils;
import app.weather.WindGrid;
import ru.lordevio.navigation.MainActivity;

public final class SettingsLabel implements LabelProvider {
    public final int mode;
    public final MainActivity activity;
    public SettingsLabel(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final String getSummary() {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                int level = activity.fixCount;
                // Out-of-range values are shown as level 2, so 5 or -1 reads the same as 2.
                if (level != 0 && level != 1 && level != 2) {
                    level = 2;
                }
                return level == 1 ? "До края экрана" : (level == 2 ? "По скорости" : "Короткий");
            }
            case 1: {
                // Calls clampLevel from app.track.GeoUtils, written out in full because the
                // imported GeoUtils is the one in app.geo.
                return app.track.GeoUtils.clampLevel(activity.coordinateFormat) + " dp";
            }
            case 2: {
                return MainActivity.getOnOffLabel(activity.cogHeadingDeltaVisible);
            }
            case 3: {
                return MainActivity.getConnectionHint(activity);
            }
            case 4: {
                // Negative limits are shown as 0; case 10 does the same for the zoom level.
                return activity.formatLimit(Math.max(0, activity.aisSafeCpa));
            }
            case 5: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                return (activity.aisLookAheadMinutes + " мин");
            }
            case 6: {
                return MainActivity.getOnOffLabel(activity.aisTargetsVisible);
            }
            case 7: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                return activity.buildPointsSummary();
            }
            case 8: {
                return MainActivity.getOnOffLabel(activity.aisAutoConnect);
            }
            case 9: {
                return MainActivity.getOnOffLabel(activity.aisCollisionAlert);
            }
            case 10: {
                return activity.formatLimit(Math.max(0, activity.zoomLevel));
            }
            case 11: {
                // Only navState 1 reads as automatic; any other value is shown as manual.
                return (activity.navState == 1) ? "Автоматически, только пока приложение открыто" : "Вручную, сеть только по кнопке";
            }
            case 12: {
                return MainActivity.getIntervalLabel(activity);
            }
            case 13: {
                return activity.autoSuspendEnabled ? "Запрос выполняется" : "Запрос по текущей позиции";
            }
            case 14: {
                // While autoRotate is set, the loading label replaces the data age regardless of
                // stored data.
                if (activity.autoRotate) {
                    return activity.weatherWindVisible ? "Вкл, загрузка области" : "Загрузка области";
                }
                WindGrid state = activity.gpsState;
                if (state == null) {
                    return "Выкл, данных нет";
                }
                // A negative age means the retrieval time is ahead of the device clock. For
                // example, retrieved at 1000 ms and now 900 ms gives -100, which selects the
                // clock-mismatch text.
                long age = System.currentTimeMillis() - state.retrievedAtMs;
                String summary = (age < 0L) ? "время устройства отличается" : ("получен " + MainActivity.formatDuration(age) + " назад");
                return activity.weatherWindVisible ? ("Вкл, " + state.samples.length + " узлов, " + summary) : Helpers.concat("Выкл, ", summary);
            }
            case 15: {
                return activity.weatherWindAnimated ? "Вкл" : "Выкл";
            }
            case 16: {
                int mode = RenderOptions.clampMode(activity.displaySettings.scaleMode);
                // After clamping, 0 is maximum, 2 is low and any other value is medium.
                return (mode == 0) ? "Максимальная" : ((mode != 2) ? "Средняя" : "Низкая");
            }
            case 17: {
                return MainActivity.getOnOffLabel(activity.displaySettings.showRoads);
            }
            case 18: {
                // Each scale setting passes its own second argument to formatScale: 3.0 for
                // labels, 2.5 for symbols, 2.0 for lines and 1.5 for text.
                return MainActivity.formatScale(activity.displaySettings.labelScale, 3.0F);
            }
            case 19: {
                return MainActivity.formatScale(activity.displaySettings.symbolScale, 2.5F);
            }
            case 20: {
                return MainActivity.getOnOffLabel(activity.displaySettings.showLabels);
            }
            case 21: {
                return MainActivity.formatScale(activity.displaySettings.lineScale, 2.0F);
            }
            case 22: {
                return MainActivity.formatScale(activity.displaySettings.textScale, 1.5F);
            }
            case 23: {
                return MainActivity.getOnOffLabel(activity.displaySettings.showSymbols);
            }
            case 24: {
                return MainActivity.getOnOffLabel(activity.displaySettings.showOutlines);
            }
            case 25: {
                return MainActivity.getOnOffLabel(activity.displaySettings.showFills);
            }
            case 26: {
                return MainActivity.getOnOffLabel(activity.displaySettings.showTiles);
            }
            case 27: {
                int unit = GeoUtils.validHeightUnit(activity.displaySettings.colorMode);
                // After validation, 1 is feet, 2 is fathoms and any other value is metres.
                return (unit == 1) ? "Футы" : ((unit != 2) ? "Метры" : "Морские сажени");
            }
            case 28: {
                int unit = GeoUtils.validSpeedUnit(activity.displaySettings.labelMode);
                // 1 is kilometres per hour, 2 is miles per hour and any other value is knots.
                return (unit == 1) ? "Километры в час" : ((unit != 2) ? "Узлы" : "Мили в час");
            }
            default: {
                int unit = GeoUtils.validDistanceUnit(activity.displaySettings.densityMode);
                // 1 is metres with kilometres, 2 is feet with miles, and any other value is metres
                // with nautical miles.
                return (unit == 1) ? "Метры / километры" : ((unit != 2) ? "Метры / морские мили" : "Футы / мили");
            }
        }
    }
}
