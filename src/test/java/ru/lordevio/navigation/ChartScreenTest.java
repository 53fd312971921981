/*
 * Drives MainActivity under Robolectric through its menus, feeding in fixes, sensor events and
 * touch events, and checks what reaches the MapView: rotation, projection, vessel geometry, theme,
 * current estimate, tilt and panel placement. Many checks repeat on a second activity from
 * Robolectric.setupActivity, so a setting must be applied to the open map and also restored from
 * the stored preferences. drawnRotation and drag turn a draw or a gesture into state the test can
 * read. Where a result depends on elapsed time, the clock is moved with ShadowSystemClock.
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
import static ru.lordevio.navigation.Screens.prefs;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.shown;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.texts;
import static ru.lordevio.navigation.Screens.type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.fix.NmeaParser;
import app.gauge.MapView;
import app.geo.LatLng;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** On the map screen: orientation, own-vessel display settings and the heading source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartScreenTest {

    /** The map's rotation once it has eased (for a second) to the direction it follows. */
    private static float drawnRotation(MainActivity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        activity.mapView.draw(canvas);
        // The first draw starts the easing toward the target; moving the clock 1100 ms and drawing
        // again reads the settled angle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        activity.mapView.draw(canvas);
        return activity.mapView.rotation;
    }

    @Test
    public void orientationMenuTurnsTheMapAlongTheTrackThenTheHeadingAndKeepsItAfterARestart() {
        MainActivity activity = start();
        fix(43.1, 131.9, 3f, 45f);
        bar(activity, "Меню");
        tap("Ориентация карты");
        // Course 45° with the map turned along the track: 360 − 45 = 315°, so the track points up.
        assertEquals(315f, drawnRotation(activity), 0.01f);
        // The chart turns with it: a place north of the vessel is drawn up and to the left of it.
        float[] vessel = new float[2], north = new float[2];
        activity.mapView.projectNode(new LatLng(43.1, 131.9), vessel);
        activity.mapView.projectNode(new LatLng(43.11, 131.9), north);
        // North is 0.01° of latitude away, and screen y grows downward, so vessel[1] − north[1] is
        // its upward offset. A ratio of −1 means it lies as far left as up, the 45° turn.
        assertEquals(-1f, (north[0] - vessel[0]) / (vessel[1] - north[1]), 0.01f);
        // The compass over the map turns north with it: its red half points up and to the left.
        Bitmap compass = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        activity.compassView.layout(0, 0, 100, 100);
        activity.compassView.draw(new Canvas(compass));
        // (35, 35) is in the upper-left quarter of the 100-pixel compass and (65, 35) in the
        // upper-right, so only the left one may show the red north half.
        assertEquals(Color.rgb(205, 47, 42), compass.getPixel(35, 35));
        assertFalse(compass.getPixel(65, 35) == Color.rgb(205, 47, 42));

        bar(activity, "Меню");
        tap("Ориентация карты");
        // The second choice moves on to the heading, and with course 90° the map should turn by
        // 360 − 90 = 270°.
        fix(43.1003, 131.9003, 3f, 90f);
        // The heading source is the course over ground until another is chosen.
        assertEquals(270f, drawnRotation(activity), 0.01f);
        // A gesture hands the camera to the activity; the menu's heading-up stays what comes back.
        activity.mapView.notifyCameraState();
        // The mode has to be in the preferences after the camera hand-off, and a freshly built
        // activity must read it back.
        assertEquals(2, prefs().getInt("map_orientation_mode", 0));
        assertEquals(1, Robolectric.setupActivity(MainActivity.class).mapView.layoutMode);
    }

    @Test
    public void ownVesselVectorAndRingsChosenInTheMenusReachTheMapAndComeBackAfterARestart() {
        MainActivity activity = start();
        bar(activity, "Меню");
        tap("Главный экран");
        tap("Судно");
        tap("Длина");
        type("12");
        tap("Сохранить");
        tap("От кормы");
        type("2");
        tap("Сохранить");
        tap("Учитывать положение антенны");
        tap("Вид днём");
        tap("Парусная яхта");
        tap("Назад");
        bar(activity, "Меню");
        tap("Вектор и кольца расстояния");
        tap("Показывать вектор");
        tap("Режим колец");
        assertTrue(texts(shown()).contains("По расстоянию"));

        // Checked on the open activity and on a new one, so each value must be applied at once and
        // also restored from storage.
        for (MainActivity screen : new MainActivity[]{activity, Robolectric.setupActivity(MainActivity.class)}) {
            MapView map = screen.mapView;
            assertEquals(5, map.columnCount);
            assertEquals(12.0, map.baseRadius, 0.0);
            assertFalse(map.compassVisible);
            assertEquals(1, map.labelIndex.selectedIndex);
        }
        // Heading north, the antenna 2 m from the stern of a 12 m hull: the vessel's middle is 4 m ahead of the fix.
        fix(43.1, 131.9, 3f, 0f);
        // 12 / 2 − 2 = 4 m between the fix and the point resolveFocusNode returns.
        double ahead = LatLng.distance(new LatLng(43.1, 131.9), activity.mapView.resolveFocusNode());
        assertEquals(4.0, ahead, 0.1);
    }

    @Test
    public void theSavedNightThemeAndHiddenLabelsReachTheMapAtTheNextStart() {
        MainActivity activity = start();
        for (int i = 0; i < 2; i++) { // auto, day, night
            bar(activity, "Меню");
            tap("Тема");
        }
        bar(activity, "Меню");
        tap("Главный экран");
        tap("Подписи");
        // Read from a new activity only, so the night theme and hidden labels come from what was
        // saved.
        MapView map = Robolectric.setupActivity(MainActivity.class).mapView;
        assertEquals(1, map.renderOptions.themeMode);
        assertFalse(map.renderOptions.showLabels);
        map.layout(0, 0, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(frame));
        // nightMode is checked after a draw of the laid-out 200×200 view, together with the night
        // colour at (100, 5) near its top edge.
        assertTrue(map.nightMode);
        assertEquals(Color.rgb(24, 55, 72), frame.getPixel(100, 5));
    }

    @Test
    public void setAndDriftShowTheGroundVectorLessTheWaterVectorWhileSwitchedOn() {
        MainActivity activity = start();
        // Behind the NMEA premium check: the merged fix as ActionTask2 hands it on. Over ground 5 kn to 090°,
        // through the water 4 kn heading 000°: the current runs (5 E, 4 S) kn, set 128.7°, drift 6.4 kn.
        NmeaParser parser = new NmeaParser();
        long now = System.currentTimeMillis();
        // The RMC gives 5 kn over ground on course 090°, the VHW gives 4 kn through the water, and
        // the HDT gives a true heading of 000°, all stamped now.
        parser.parseSentence("$GPRMC,120000,A,4306.000,N,13154.000,E,5.0,90.0,161226,,", now, 0L, false);
        parser.parseSentence("$VWVHW,,T,,M,4.0,N,,K", now, 0L, false);
        parser.parseSentence("$HEHDT,0.0,T", now, 0L, false);
        activity.processGpsFix(parser.snapshot(), now, SystemClock.elapsedRealtimeNanos());
        // Until the estimate is switched on in the menu, a fix leaves it empty: no timestamp and a
        // dashed label.
        assertEquals(0L, activity.mapView.currentTimestamp);
        assertEquals("Течение --", activity.mapView.currentLabel);

        bar(activity, "Меню");
        tap("Вектор и кольца расстояния");
        tap("Расчётное течение (Set/Drift)");
        // Current = ground − water = (5, −4) kn east and north. Its bearing is atan2(5, −4) =
        // 128.66°, and 6.40 kn times 0.514444 gives about 3.29 m/s, the unit currentSpeed is
        // compared in.
        assertEquals(128.66, activity.mapView.currentDirection, 0.01);
        assertEquals(Math.hypot(5, 4) * 0.514444, activity.mapView.currentSpeed, 1e-3);
        assertTrue(activity.mapView.currentLabel, activity.mapView.currentLabel.startsWith("Течение 129°T"));
        // The four values six seconds old: no estimate.
        activity.processGpsFix(parser.snapshot(), now + 6000L, SystemClock.elapsedRealtimeNanos());
        assertEquals("Течение --", activity.mapView.currentLabel);
        // A fresh fix comes in again, then the estimate is switched off: it must clear even though
        // its inputs are current.
        activity.processGpsFix(parser.snapshot(), now, SystemClock.elapsedRealtimeNanos());
        tap("Расчётное течение (Set/Drift)");
        assertEquals("Течение --", activity.mapView.currentLabel);
        assertEquals(0L, activity.mapView.currentTimestamp);
    }

    @Test
    public void theDeviceCompassChosenAsHeadingSourceTurnsAHeadingUpMap() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // Stored before start with the value the heading-up choice saved in the first test.
        prefs().edit().putInt("map_orientation_mode", 2).commit();
        MainActivity activity = start();
        bar(activity, "Меню");
        tap("Диагностика GNSS");
        tap("Источники позиции и курса");
        tap("Компас устройства");
        fix(43.1, 131.9, 3f, 45f);

        // The device lying flat with its top to the east.
        float half = (float) Math.toRadians(-45);
        // The quaternion [x, y, z, w] = [0, 0, sin(−45°), cos(−45°)] is a turn of −90° about the
        // vertical axis, so the top of the device points east, 090°.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        // The fix's course is 45°, so 270° = 360 − 90 shows the map follows the compass, not the
        // course.
        assertEquals(270f, drawnRotation(activity), 0.5f);
    }

    @Test
    public void theMapsPageShowsTheFreeBaseMapInUseWhileTheLicenceStoresStayClosed() {
        MainActivity activity = start();
        bar(activity, "Меню");
        ArrayList<String> menu = texts(shown());
        // The test reads the string after each title as its subtitle.
        assertEquals("Встроенная бесплатная карта", menu.get(menu.indexOf("Карты") + 1));
        tap("Карты");
        ArrayList<String> page = texts(shown());
        assertEquals("Встроенная бесплатная карта", page.get(page.indexOf("Базовая карта мира") + 1));
        // Map sets come from licensed chart containers; the integrity check keeps the licence stores closed here.
        assertEquals("Хранилище премиум-лицензий недоступно",
                page.get(page.indexOf("Установить премиум-лицензию (.premium)") + 1));
        // With the licence stores closed, availableMaps returns an empty list.
        assertTrue(activity.routeState.availableMaps().isEmpty());
        assertTrue(activity.mapView.hasCursor);
    }


    @Test
    public void theThreeDimensionalSurfaceTiltsTheCameraByTheChosenAngleAlsoAfterARestart() {
        MainActivity activity = start();
        bar(activity, "Меню");
        tap("Поверхность карты");
        tap("Режим");
        tap("Больше наклон");
        assertTrue(texts(shown()).contains("Наклон камеры: 37°"));
        for (MainActivity screen : new MainActivity[]{activity, Robolectric.setupActivity(MainActivity.class)}) {
            // The tilt is read from hitTester after updateViewProjection, on the open map and on
            // one restored from the saved setting.
            screen.mapView.updateViewProjection();
            assertEquals(37f, screen.mapView.hitTester.tiltAngle, 0f);
        }
    }


    @Test
    public void thePositionSourceDecidesWhichFixesCountAndTheGpsWarningsTellWhenThePositionChanges() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = start();
        bar(activity, "Меню");
        tap("Диагностика GNSS");
        tap("Источники позиции и курса");
        tap("Только спутники");
        networkFix(43.1, 131.9);
        // Under satellites-only, a network fix must not become the position.
        assertNull(activity.anchorState.sensor);

        tap("Спутники с резервом по сети");
        // The clock moves six seconds before the next network fix; with the fallback on, that fix
        // is expected to be used and announced by a toast.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        networkFix(43.1, 131.9);
        assertEquals(43.1, activity.anchorState.sensor.lat, 0.0);
        assertEquals("Спутниковой позиции нет: используются координаты по сети", ShadowToast.getTextOfLatestToast());
        // Another 14 seconds with no fix brings the lost-position warning.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals("Координаты потеряны", ShadowToast.getTextOfLatestToast());
    }

    /** A finger put down, moved and lifted on the map view. */
    private static void drag(MapView map, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // A single move event 50 ms after the press jumps the finger to the target, and lifting 50
        // ms later ends the gesture. Idling the looper then runs whatever the gesture posted.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inPanelModeTheCoursePanelIsDraggedAndTheGpsPanelDroppedOnItMakesRoomBesideIt() {
        MainActivity activity = start();
        Screens.menu(activity, "Главный экран", "Главный экран", "Настроить прямо на карте");
        MapView map = activity.mapView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // Copied before the course panel moves, so the GPS drag starts where that panel was first
        // drawn.
        RectF gps = new RectF(map.gpsPanelBounds);
        drag(map, map.navPanelBounds.centerX(), map.navPanelBounds.centerY(), map.getWidth() / 2f, map.getHeight() / 2f);
        map.draw(canvas);
        assertEquals(map.getWidth() / 2f, map.navPanelBounds.centerX(), 1f);
        assertEquals(map.getHeight() / 2f, map.navPanelBounds.centerY(), 1f);
        // Positions are saved as fractions of the view size, so the centre gives 0.5 for both x
        // and y.
        assertEquals(0.5f, prefs().getFloat("ui_portrait_nav_x", -1), 0.01f);
        assertEquals(0.5f, prefs().getFloat("ui_portrait_nav_y", -1), 0.01f);

        // The GPS panel is dropped on the course panel's centre. It is expected to be placed
        // beside it, with its x fraction still 0.5 and no overlap.
        drag(map, gps.centerX(), gps.centerY(), map.navPanelBounds.centerX(), map.navPanelBounds.centerY());
        map.draw(canvas);
        assertEquals(0.5f, prefs().getFloat("ui_portrait_gps_x", -1), 0.01f);
        assertFalse(RectF.intersects(map.gpsPanelBounds, map.navPanelBounds));
    }
}
