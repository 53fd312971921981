package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.lordevio.navigation.Screens.latest;
import static ru.lordevio.navigation.Screens.menu;
import static ru.lordevio.navigation.Screens.press;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.texts;

import android.app.AlertDialog;
import app.geo.LatLng;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J27-J29 (premium bit 8): the weather page with its storm warnings, and the route forecast from the routes page. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Test
    public void theWeatherPageAndItsAutomaticUpdatesEndAtThePremiumCheck() {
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
        assertEquals("Сначала постройте маршрут минимум из двух точек", ShadowToast.getTextOfLatestToast());

        a.route.resumeRoute(Arrays.asList(new LatLng(43.1, 131.9), new LatLng(42.8, 132.9)), 0L);
        menu(a, "Маршруты", "Загрузить прогноз до 7 дней");
        assertEquals("Долгосрочный прогноз", texts(latest()).get(0));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.keepScreenOn);
        assertNull(a.configReader);

        menu(a, "Маршруты", "Сохранённый прогноз");
        assertEquals("Сохранённого прогноза нет", ShadowToast.getTextOfLatestToast());
    }
}
