/*
 * Robolectric tests with native graphics that cover the ruler, waypoints, man overboard and anchor
 * watch. Each test opens the map through Screens.start as a returning user with location granted.
 * It feeds satellite or network positions through the shadow location manager with fix and
 * networkFix, presses bar buttons by description, and taps labels in the newest dialog. Results
 * are checked both in the texts of the dialog showing and directly in the activity's route and
 * alarm fields. The only local helper, pressMap, turns a map position into screen coordinates and
 * holds the touch long enough to count as a long press.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordevio.navigation.Screens.bar;
import static ru.lordevio.navigation.Screens.fix;
import static ru.lordevio.navigation.Screens.networkFix;
import static ru.lordevio.navigation.Screens.shown;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.tapMap;
import static ru.lordevio.navigation.Screens.texts;
import static ru.lordevio.navigation.Screens.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import app.geo.LatLng;
import app.track.Waypoint;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Ruler, waypoints, man overboard and anchor watch, from the bar and the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarksJobsTest {

    /**
     * Unlike Screens.tapMap, whose up event follows 50 ms after down, this keeps the finger down
     * for 900 ms of looper time. Handlers delayed by less than that fire first, so the map sees a
     * long press. Both events share downTime t, and the projection gives the screen point of the
     * place.
     */
    private static void pressMap(MainActivity activity, double latitude, double longitude) {
        LatLng place = new LatLng(latitude, longitude);
        float x = activity.mapView.projection.latLngToScreenX(place);
        float y = activity.mapView.projection.latLngToScreenY(place);
        long t = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rulerMeasuresFromTheVesselAndFromAPlacePressedOnTheMap() {
        MainActivity activity = start();
        // NaN speed and bearing leave those fields unset in the Location; the helper also moves
        // the clock on by one second per fix.
        fix(43.1, 131.9, 0f, Float.NaN);
        bar(activity, "Инструменты");
        bar(activity, "Линейка");
        tap("От судна");
        // The vessel's position becomes the first measure point and the tapped place the second,
        // which gives two points and a distance toast.
        tapMap(activity, 43.101, 131.902);
        assertEquals(2, activity.route.measurePoints.size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Расстояние "));
        bar(activity, "Инструменты");
        bar(activity, "Линейка");
        tap("Завершить измерение");
        assertTrue(activity.route.measurePoints.isEmpty());

        // A long press opens a dialog about the pressed place, with its title first. From there,
        // measuring starts in route mode 2 with that place as the only point.
        pressMap(activity, 43.105, 131.905);
        assertEquals("Выбранное место", texts(shown()).get(0));
        tap("Измерить расстояние");
        assertEquals(2, activity.route.mode);
        assertEquals(1, activity.route.measurePoints.size());
    }

    @Test
    public void quickGpsPointsAreNamedByTheirPrefixEditedFoundNearbyAndDeleted() {
        MainActivity activity = start();
        // Six-decimal coordinates let the end of the test check that the stored position was
        // neither rounded nor moved by the edits.
        fix(43.100123, 131.900345, 0f, Float.NaN);
        bar(activity, "Меню");
        tap("Точки");
        tap("Новая точка по GPS");
        tap("Режим");
        // With the prefix set, quick GPS points are numbered in order, so the second one placed is
        // named Буй_2.
        tap("Префикс имени");
        type("Буй");
        tap("Сохранить");
        bar(activity, "Точка по GPS");
        // The second fix is 0.000377° of latitude north of the first, about 42 m. Showing all
        // points must zoom until the two are over 100 px apart on screen. Screen y grows
        // southward, so the southern point minus the northern one is positive.
        fix(43.1005, 131.9, 0f, Float.NaN);
        bar(activity, "Точка по GPS");
        assertEquals("Точка Буй_2 поставлена по GPS", ShadowToast.getTextOfLatestToast());
        bar(activity, "Меню");
        tap("Точки");
        tap("Показать все точки");
        app.geo.MapView view = activity.mapView.projection;
        float apart = view.latLngToScreenY(new LatLng(43.100123, 131.900345)) - view.latLngToScreenY(new LatLng(43.1005, 131.9));
        assertTrue(apart > 100f);

        bar(activity, "Меню");
        tap("Точки");
        tap("Список точек");
        // Renames the first point; the nearby list then shows the renamed point as its second
        // visible text, with the vessel only metres away.
        tap("Буй_1");
        tap("Изменить");
        type("Причал");
        tap("Сохранить");
        tap("Рядом");
        assertTrue(texts(shown()).get(1).startsWith("Причал — "));
        tap("Буй_2");
        // The first tap chooses delete on the point page, the second confirms in the dialog that
        // follows.
        tap("Удалить");
        tap("Удалить");
        assertEquals(1, activity.route.waypoints.size());
        Waypoint kept = activity.route.waypoints.get(0);
        assertEquals("Причал", kept.name);
        assertEquals(43.100123, kept.position.lat, 1e-7);
        assertEquals(131.900345, kept.position.lng, 1e-7);
    }

    @Test
    public void manOverboardNeedsAFixDropsItsPointAndEndsWhenTheButtonIsHeldFiveSeconds() {
        MainActivity activity = start();
        // Without any fix, MOB refuses to start and says so in a toast.
        bar(activity, "MOB");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("MOB не включён"));
        fix(43.1, 131.9, 0f, Float.NaN);
        bar(activity, "MOB");
        assertTrue(activity.route.hasTarget());
        Waypoint mob = activity.route.waypoints.get(0);
        // The MOB point is named after the time of day as HH:MM:SS.
        assertTrue(mob.name, mob.name.matches("MOB \\d\\d:\\d\\d:\\d\\d"));
        // A plain second press does not end MOB; it only explains how to cancel.
        bar(activity, "MOB");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Чтобы отменить режим"));

        long t = SystemClock.uptimeMillis();
        // Holding the button for 5.1 s of looper time, just past the five seconds needed, clears
        // the target but keeps the MOB waypoint.
        activity.mobButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        activity.mobButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 5100, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.route.hasTarget());
        assertEquals(1, activity.route.waypoints.size());
    }

    @Test
    public void anchorWatchAlarmsOutsideItsRadiusWithTheChosenMelodyAndEndsTheSectorAtThePremiumCheck() throws Exception {
        MainActivity activity = start();
        fix(43.1, 131.9, 0f, Float.NaN);
        bar(activity, "Инструменты");
        bar(activity, "Якорная вахта");
        File melody = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bell.ogg");
        // Three arbitrary bytes are enough, because only the file's name is shown back.
        Files.write(melody.toPath(), new byte[]{1, 2, 3});
        tap("Своя мелодия");
        Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", picked.getType());
        shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(melody)));
        // After a custom melody is picked, the alarm sound setting holds 4 and the dialog lists
        // the file name.
        assertEquals(4, activity.anchorAlarmSound);
        assertTrue(texts(shown()).contains("bell.ogg"));

        tap("Контроль якорной стоянки");
        // The radius field is found by its current text "50", since EditText is a TextView and an
        // exact text match is tried first.
        EditText radius = (EditText) Screens.find(shown().getWindow().getDecorView(), "50");
        radius.setText("5");
        tap("Применить");
        // 5 m is below the 10 to 5000 m range, so the field shows an error and the dialog stays.
        assertEquals("От 10 до 5000 м", radius.getError().toString());
        radius.setText("60");
        tap("Применить");
        // Applying with 60 m anchors the reference at the current fix and stores the radius.
        assertEquals(43.1, activity.route.referencePoint.lat, 1e-9);
        assertEquals(60f, activity.route.defaultRadius, 0f);

        // 0.0009° of latitude north is about 100 m, outside the 60 m radius, so the drift alarm
        // dialog comes up on this fix.
        fix(43.1009, 131.9, 0f, Float.NaN);
        assertEquals("Якорь дрейфует", texts(shown()).get(0));
        tap("Выключить тревогу");
        // Silencing the alarm drops its dialog but keeps the anchor reference, so the watch goes
        // on.
        assertNull(activity.anchorAlarmDialog);
        assertTrue(activity.route.hasReference());

        bar(activity, "Инструменты");
        bar(activity, "Якорная вахта");
        tap("Сектор");
        // The sector option ends at the premium gate: a title, then a text about the licence.
        assertEquals("Расширенный режим якоря", texts(shown()).get(0));
        assertTrue(texts(shown()).get(1).startsWith("Функция доступна с премиум-лицензией"));
    }

    @Test
    public void cancellingTheAnchorOnANetworkPositionLeavesItUnsetAndTheScreenAsItWas() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = start();
        // The screen offset is set to a known value so the test can show that cancelling restores
        // nothing differently.
        activity.portraitConfig.translateX = 0.2f;
        // A 40 m network position instead of a 5 m satellite one.
        networkFix(43.1, 131.9);
        bar(activity, "Инструменты");
        bar(activity, "Якорная вахта");
        tap("Контроль якорной стоянки");
        tap("Применить");
        // Applying the anchor on that position brings up a warning about missing satellite
        // accuracy instead of setting the reference.
        assertEquals("Нет надёжной спутниковой позиции", texts(shown()).get(0));
        tap("Отмена");
        assertFalse(activity.route.hasReference());
        assertEquals(0.2f, activity.portraitConfig.translateX, 0f);
    }
}
