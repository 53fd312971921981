/*
 * Runs a text-carrying action on MainActivity chosen by mode. Most modes just show the text as a
 * long toast. Mode 4 passes it to the premium dialog. Mode 5 stores it as the quick waypoint
 * symbol. Mode 6 treats it as a date key and builds a forecast detail screen for that date.
 */
package app.actions;

import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import app.chart.WeatherForecast;
import app.weather.ForecastDay;
import app.weather.ForecastPoint;
import ru.lordevio.navigation.MainActivity;

public final class TextActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public TextActionRunnable(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        CharSequence charSequence = text;
        MainActivity target = activity;
        switch (mode) {
            // Modes 0 to 3, and any mode above 6, all show the same long toast (duration 1).
            case 0: {
                Toast.makeText(target, charSequence, 1).show();
                break;
            }

            case 1: {
                Toast.makeText(target, charSequence, 1).show();
                break;
            }

            case 2: {
                Toast.makeText(target, charSequence, 1).show();
                break;
            }

            case 3: {
                Toast.makeText(target, charSequence, 1).show();
                break;
            }

            case 4: {
                target.showPremiumDialog((String) charSequence);
                break;
            }

            case 5: {
                // The symbol is stored and saved before the marker picker is shown again.
                target.quickWaypointSymbol = (String) charSequence;
                target.saveQuickWaypointSettings();
                target.showMarkerPicker();
                break;
            }

            case 6: {
                String str = (String) charSequence;
                WeatherForecast forecast = target.forecast;
                // Without a loaded forecast, the missing-forecast handler runs and no screen is
                // built.
                if (forecast == null) {
                    target.handleMissingForecast();
                    break;
                }
                LinearLayout layout = target.createContentLayout();
                target.addHeader(layout, MainActivity.formatDate(str));
                List<ForecastPoint> points = (List<ForecastPoint>) forecast.points;
                // The two passes keep separate counters, and each counts only points that have an
                // item for this date. This keeps section N in the first list aligned with
                // coordinate N in the second. For example, if only the first and third of three
                // points match, both lists label them 1 and 2.
                int coordinateIndex = 0;
                int sectionIndex = 0;
                for (ForecastPoint point : points) {
                    ForecastDay day = MainActivity.findNamedItem(point, str);
                    if (day != null) {
                        sectionIndex++;
                        target.addDetailItem(layout, "\u0423\u0447\u0430\u0441\u0442\u043E\u043A " + sectionIndex + ", " + target.formatDistance(point.distanceFromStartMeters), target.describeConditions(day), null);
                    }
                }
                target.addHeader(layout, "\u041A\u043E\u043E\u0440\u0434\u0438\u043D\u0430\u0442\u044B \u0443\u0447\u0430\u0441\u0442\u043A\u043E\u0432");
                for (ForecastPoint point : points) {
                    if (MainActivity.findNamedItem(point, str) != null) {
                        coordinateIndex++;
                        target.addDetailItem(layout, Helpers.appendInt(coordinateIndex, "\u0423\u0447\u0430\u0441\u0442\u043E\u043A "), MainActivity.formatCoordinates(point.latitude, point.longitude), null);
                    }
                }
                // The section title uses the same formatted date as the first header.
                target.addSection(MainActivity.formatDate(str), layout, new MainActivityTask(target, 3), null);
                break;
            }

            default: {
                Toast.makeText(target, charSequence, 1).show();
            }
        }
    }
}
