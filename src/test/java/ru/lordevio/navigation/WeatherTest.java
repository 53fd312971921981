/*
 * Checks that the weather features stop at the premium check: neither the weather page nor the
 * route forecast makes a weather client, which shows as configReader staying null. The last test
 * builds the weather client directly to check that it needs a signed-in account, and what the
 * forecast it then returns holds.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.lordevio.navigation.Screens.latest;
import static ru.lordevio.navigation.Screens.menu;
import static ru.lordevio.navigation.Screens.press;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.texts;

import android.app.AlertDialog;
import app.commerce.fetch.ApiException;
import app.geo.LatLng;
import app.weather.HourlyForecast;
import app.weather.OverlayManager;
import app.weather.WeatherForecast;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Premium bit 8: the weather page with its storm warnings, and the route forecast from the routes page. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Rule
    public final TestRule device = Screens.device();

    @Test
    public void theWeatherPageAndItsAutomaticUpdatesEndAtThePremiumCheck() {
        // Automatic updates and the wind layer are switched on in preferences before start, so the
        // premium check is reached with those settings already chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0).edit()
                .putInt("weather_auto_mode", 1).putBoolean("weather_wind_visible", true).commit();
        MainActivity a = start();
        menu(a, "Погода");
        String shown = texts(latest()).toString();
        assertTrue(shown, shown.startsWith("[Погода, Функция доступна с премиум-лицензией."));
        // No weather client is made, so nothing is asked of the weather service or the warnings feed.
        assertNull(a.configReader);
    }

    @Test
    public void theRouteForecastNeedsTwoPointsAndEndsAtThePremiumCheck() {
        MainActivity a = start();
        menu(a, "Маршруты", "Загрузить прогноз до 7 дней");
        // With no route built, the forecast item only shows a toast asking for at least two
        // points.
        assertEquals("Сначала постройте маршрут минимум из двух точек", ShadowToast.getTextOfLatestToast());

        // Two points are enough for a route, so the same menu item now opens the forecast dialog.
        a.route.resumeRoute(Arrays.asList(new LatLng(43.1, 131.9), new LatLng(42.8, 132.9)), 0L);
        menu(a, "Маршруты", "Загрузить прогноз до 7 дней");
        assertEquals("Долгосрочный прогноз", texts(latest()).get(0));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog neither keeps the screen on nor makes a weather client.
        assertFalse(a.keepScreenOn);
        assertNull(a.configReader);

        menu(a, "Маршруты", "Сохранённый прогноз");
        assertEquals("Сохранённого прогноза нет", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void behindThePremiumCheckTheCurrentWeatherComesWithTheAccountSession() throws Exception {
        MainActivity a = start();
        // The weather client the weather page makes once the premium check passes (here it does not).
        OverlayManager weather = new OverlayManager(a);
        LatLng vessel = new LatLng(43.1, 131.9);
        // Without a session, fetchForecast throws an ApiException whose message asks the user to
        // sign in.
        assertEquals("Войдите в аккаунт", assertThrows(ApiException.class, () -> weather.fetchForecast(vessel)).getMessage());

        Screens.signIn();
        WeatherForecast now = weather.fetchForecast(vessel);
        assertEquals("MET Norway", now.provider);
        // Twenty-four hourly entries come back, and hourAt picks the one for the current time.
        assertEquals(24, now.hourly.size());
        HourlyForecast hour = now.hourAt(System.currentTimeMillis());
        // The stand-in's model: the pressure follows the longitude, the gusts are 1.4 times the wind.
        assertEquals(1013 + 8 * Math.sin(Math.toRadians(4 * 131.9)), hour.pressureHpa, 0.05);
        // The gust tolerance is absolute: a 10 m/s wind allows gusts from 13.85 to 14.15 m/s.
        assertEquals(1.4 * hour.windSpeedMetersPerSecond, hour.windGustMetersPerSecond, 0.15);
    }
}
