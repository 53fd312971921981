/*
 * Applies the result of a storm-warning or weather update to the activity when run, with kind
 * choosing the result. A result is dropped unless token is the activity's current configReader and
 * status flag 0x08 is set, so a late result from a replaced request changes nothing. Each branch
 * updates activity fields, shows a toast only when notify is set, and refreshes the current page.
 * The wind and current-weather branches also log a diagnostics event.
 */
package app.actions;

import android.widget.Toast;

import app.diagnostics.DiagnosticsLog;
import app.weather.OverlayManager;
import app.weather.WeatherForecast;
import ru.lordevio.navigation.MainActivity;

public final class WeatherUpdateTask implements Runnable {
        public final int kind;
        /**
         * Must be a ScreenArgs, because run casts it without a check.
         */
        public final Object holder;
        public final OverlayManager token;
        /**
         * The type depends on kind: String for 0, 2 and any kind from 4, NewsFeed for 1,
         * WeatherForecast for 3.
         */
        public final Object payload;
        public final boolean   notify;

        public WeatherUpdateTask(Object holder, OverlayManager token, Object payload, boolean notify, int kind) {
            this.kind = kind;
            this.holder = holder;
            this.token = token;
            this.payload = payload;
            this.notify = notify;
        }

    /*
        0 - ошибка обновления предупреждений
        1 - варнинги обновлены
        2 - ошибка ветра
        3 - обновление погоды
        4 - ошибка погоды
     */
    @Override
    public final void run() {
            MainActivity a = ((ScreenArgs) holder).activity;
            // --- Результат принимается только от текущего запроса погоды. ---
            if (this.token != a.configReader || !a.hasStatusFlags(0x08)) return;
        switch (kind) {
            case 0: {
                a.compassVisible = false;
                String m = (String) payload;
                // After an error, stormRetryTime is set 300000 ms (5 minutes) ahead on the
                // elapsedRealtime clock. A successful update (kind 1) resets it to 0.
                a.stormRetryTime = android.os.SystemClock.elapsedRealtime() + 300000L;
                a.lastError = m;
                if (notify) Toast.makeText(a, m, Toast.LENGTH_LONG).show();
                MainActivity.refreshCurrentPage(a);
                break;
            }
            case 1: {
                a.compassVisible = false;
                // Success clears the retry time set by kind 0 and empties lastError.
                a.stormRetryTime = 0L;
                a.stormFeed = (NewsFeed) payload;
                a.lastError = "";
                if (notify) Toast.makeText(a, "Предупреждения обновлены", Toast.LENGTH_SHORT).show();
                MainActivity.refreshCurrentPage(a);
                break;
            }
            case 2: {
                a.autoRotate = false;
                String m = (String) payload;
                // Wind errors keep the message in activeTrackName and, unlike kind 0, set no retry
                // time.
                a.activeTrackName = m;
                if (notify) Toast.makeText(a, m, Toast.LENGTH_LONG).show();
                MainActivity.refreshCurrentPage(a);
                // The first argument records notify as 1 or 0.
                DiagnosticsLog.logEventSynchronized(notify ? 1L : 0L, 0L, "WEATHER_WIND_FAILED");
                break;
            }
            case 3: {
                a.autoSuspendEnabled = false;
                // Success clears interactionUntil. The error branch sets it 300000 ms ahead: for
                // example, at elapsedRealtime 1000000 it becomes 1300000.
                a.interactionUntil = 0L;
                a.deviceStatus = (WeatherForecast) payload;
                a.forecastData = "";
                a.refreshWindView();
                a.scheduleNextAlarm();
                a.checkForUpdates(false);
                if (notify) Toast.makeText(a, "Погода обновлена", Toast.LENGTH_SHORT).show();
                MainActivity.refreshCurrentPage(a);
                DiagnosticsLog.logEventSynchronized(notify ? 1L : 0L, 0L, "WEATHER_CURRENT_OK");
                break;
            }
            default: {
                a.autoSuspendEnabled = false;
                a.interactionUntil = android.os.SystemClock.elapsedRealtime() + 300000L;
                // The error text goes into forecastData, which kind 3 resets to an empty string.
                a.forecastData = (String) payload;
                a.scheduleNextAlarm();
                if (notify) Toast.makeText(a, a.forecastData, Toast.LENGTH_LONG).show();
                MainActivity.refreshCurrentPage(a);
                DiagnosticsLog.logEventSynchronized(notify ? 1L : 0L, 0L, "WEATHER_CURRENT_FAILED");
            }
        }
    }
}
