/*
 * Robolectric tests for route work: going straight to a place picked on the map, the auto-routing
 * gate, routes drawn by tapping, navigation with its off-track and approach toasts, saved routes,
 * and restoring navigation after the activity is destroyed. Most tests start from
 * vesselWithARouteNorth, which places the vessel and draws and finishes a two-point route. They
 * then drive the menu rows with Screens.tap. Each satellite fix moves the clock by one second,
 * which is what makes the timed off-track alert measurable in fix counts. Assertions read the
 * route held by the activity as well as toasts and dialog texts.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.lordevio.navigation.Screens.bar;
import static ru.lordevio.navigation.Screens.fix;
import static ru.lordevio.navigation.Screens.prefs;
import static ru.lordevio.navigation.Screens.shown;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.tapMap;
import static ru.lordevio.navigation.Screens.texts;
import static ru.lordevio.navigation.Screens.type;

import app.track.Route;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Go to a place, auto-routing up to its licence check, manual routes, navigation with its alerts, saved routes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteJobsTest {

    /** A route of two points 2.2 km north of the vessel's start, drawn by taps and finished. */
    private static MainActivity vesselWithARouteNorth() {
        // The vessel heads north at 5 m/s; the first tapped point is the vessel's own position,
        // and the second is 0.02° of latitude further north.
        MainActivity activity = start();
        fix(43.1, 131.9, 5f, 0f);
        bar(activity, "Меню");
        tap("Маршруты");
        tap("Новый маршрут");
        tapMap(activity, 43.10, 131.9);
        tapMap(activity, 43.12, 131.9);
        // Finishing the edit commits the tapped points as the current route.
        activity.finishEditButton.performClick();
        return activity;
    }

    @Test
    public void aRouteTappedOnTheMapIsNavigatedWithItsXteAndApproachAlerts() {
        MainActivity activity = vesselWithARouteNorth();
        assertEquals(2, activity.route.routePoints.size());
        bar(activity, "Меню");
        tap("Маршруты");
        tap("Навигация");
        tap("Начать навигацию");
        assertTrue(activity.route.isNavigating());

        // Past the first point, then 200 m east of the leg: the alert waits for ten seconds beyond the limit.
        fix(43.1005, 131.9, 5f, 0f);
        // 0.0025° of longitude at 43.1° is about 203 m east. Ten fixes one second apart stay
        // within the waiting time, so no alert is active; the eleventh fix raises the toast.
        for (int second = 0; second < 10; second++) {
            fix(43.101, 131.9025, 5f, 0f);
            assertFalse(activity.defaultOptions.active);
        }
        fix(43.101, 131.9025, 5f, 0f);
        String xte = ShadowToast.getTextOfLatestToast();
        assertTrue(xte, xte.startsWith("Уход с маршрута: ") && xte.endsWith(" м вправо от линии пути"));

        // Back on the leg at 5 m/s: once, when the point is two minutes ahead.
        ArrayList<String> approach = new ArrayList<>();
        // Ten fixes from 43.103 to 43.1165 in 0.0015° steps (about 167 m, half a minute at 5 m/s).
        // The same toast text is counted once, so exactly one distinct approach message must come
        // up for point 2.
        for (double lat = 43.103; lat < 43.117; lat += 0.0015) {
            fix(lat, 131.9, 5f, 0f);
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast.startsWith("Подход") && !approach.contains(toast)) approach.add(toast);
        }
        assertEquals(1, approach.size());
        assertTrue(approach.get(0), approach.get(0).startsWith("Подход к точке 2:"));
        assertTrue(activity.defaultOptions.fixed);
    }

    @Test
    public void aManualRouteIsReversedItsLastPointUndoneAndDeleted() {
        MainActivity activity = vesselWithARouteNorth();
        bar(activity, "Меню");
        tap("Маршруты");
        tap("Добавлять точки касанием карты");
        // Adds 43.14 as a third point. After the reversal the route is 43.14, 43.12, 43.10.
        // Undoing the last point removes 43.10, which leaves 43.12 second.
        tapMap(activity, 43.14, 131.9);
        activity.finishEditButton.performClick();
        bar(activity, "Меню");
        tap("Маршруты");
        tap("Обратный порядок точек");
        assertEquals(43.14, activity.route.routePoints.get(0).lat, 1e-4);
        bar(activity, "Меню");
        tap("Маршруты");
        tap("Отменить последнюю точку");
        assertEquals(2, activity.route.routePoints.size());
        assertEquals(43.12, activity.route.routePoints.get(1).lat, 1e-4);

        bar(activity, "Меню");
        tap("Маршруты");
        tap("Навигация");
        // Deleting the route takes a confirmation, and it empties the current points.
        tap("Удалить маршрут");
        tap("Удалить");
        assertTrue(activity.route.routePoints.isEmpty());
    }

    @Test
    public void aNewRouteKeepsTheLastOneAmongTheSavedRoutesWhichCanBeNavigatedAgain() {
        MainActivity activity = vesselWithARouteNorth();
        bar(activity, "Меню");
        tap("Маршруты");
        tap("Новый маршрут");
        // Starting a new route while one exists moves the current route into the saved list;
        // finishing with no taps leaves the current route empty.
        tap("Начать");
        activity.finishEditButton.performClick();
        assertTrue(activity.route.routePoints.isEmpty());
        assertEquals(1, activity.route.routes.size());
        Route saved = activity.route.routes.get(0);

        bar(activity, "Меню");
        tap("Маршруты");
        tap("Список маршрутов");
        // The list shows the route by name, and then a row labelled with its formatted update
        // time, which opens it.
        tap(saved.name);
        tap(MainActivity.formatTimestamp(saved.updatedTime));
        tap("Начать навигацию");
        assertTrue(activity.route.isNavigating());
        assertEquals(saved.points, activity.route.routePoints);
    }

    @Test
    public void goToAPlacePickedOnTheMapNeedsAFreshFixThenNavigatesStraightThere() {
        MainActivity activity = start();
        bar(activity, "Куда идти");
        tap("Указать на карте");
        tapMap(activity, 43.11, 131.91);
        tap("Прямой переход");
        // Without any fix the straight run is refused with a toast, and navigation does not start.
        assertEquals("Нет актуальной позиции судна для начала перехода", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.route.isNavigating());

        fix(43.1, 131.9, 3f, 30f);
        bar(activity, "Куда идти");
        tap("Указать на карте");
        tapMap(activity, 43.11, 131.91);
        tap("Прямой переход");
        assertTrue(activity.route.isNavigating());
        // The direct run navigates with the current index on the picked place.
        assertEquals(43.11, activity.route.routePoints.get(activity.route.currentIndex).lat, 1e-4);
    }

    @Test
    public void autoRoutingKeepsItsParametersAndEndsAtThePremiumLicenceCheck() {
        MainActivity activity = start();
        bar(activity, "Меню");
        tap("Глубины и автопрокладка");
        tap("Осадка");
        // A draft of 60 m is refused: the draft dialog stays with its title. "2,5" with a comma is
        // then stored as 2.5 and shown as "2.5 м".
        type("60");
        tap("Сохранить");
        assertEquals("Осадка судна", texts(shown()).get(0));
        type("2,5");
        tap("Сохранить");
        assertEquals(2.5f, prefs().getFloat("auto_guide_draft_meters", 0f), 0f);
        assertTrue(texts(shown()).contains("2.5 м"));

        fix(43.1, 131.9, 3f, 30f);
        bar(activity, "Куда идти");
        tap("Указать на карте");
        tapMap(activity, 43.12, 131.92);
        // Auto-routing ends at the premium gate without adding any route points.
        tap("Автопрокладка");
        ArrayList<String> gate = texts(shown());
        assertEquals("Автопрокладка маршрута", gate.get(0));
        assertTrue(gate.get(1).startsWith("Функция доступна с премиум-лицензией"));
        assertTrue(activity.route.routePoints.isEmpty());
    }

    @Test
    public void aRouteNavigatedAtTheLastCloseIsCheckedAtTheFirstFixAndStopsWithoutADetailedChart() throws Exception {
        MainActivity first = vesselWithARouteNorth();
        bar(first, "Меню");
        tap("Маршруты");
        tap("Навигация");
        tap("Начать навигацию");
        // Ends the first activity while it navigates. Waiting on an empty task submitted
        // afterwards to its ioExecutor holds the next start until that executor has run the task.
        Screens.controller.pause().stop().destroy();
        first.ioExecutor.submit(() -> { }).get();

        MainActivity activity = start();
        // The new start resumes navigation at once, but flags it to be checked on the first fix.
        assertTrue(activity.route.isNavigating());
        assertTrue(activity.restoreOnFix);
        fix(43.1005, 131.9, 5f, 0f);
        // The check runs off the main thread; await keeps idling the looper for up to 20 s until
        // networkActive clears.
        Screens.await(() -> !activity.networkActive);
        ArrayList<String> result = texts(shown());
        assertEquals("Навигация не продолжена", result.get(0));
        assertEquals("Для автопрокладки отсутствует полный подробный слой карты", result.get(1));
        // The failed check stops navigation but keeps both route points.
        assertFalse(activity.route.isNavigating());
        assertEquals(2, activity.route.routePoints.size());
    }

}
