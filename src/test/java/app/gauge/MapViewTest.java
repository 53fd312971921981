/*
 * Exercises the chart view as MainActivity holds it, on a 500 by 500 px layout, by drawing into
 * bitmaps and feeding it synthetic touch events. Drawing tests check single pixel colours at
 * projected positions. Gesture tests compare the view's projection before and after a drag and a
 * pinch. The AIS test registers one vessel, taps near it and then taps the card the view draws.
 * The last test checks which grid cells cover a viewport and in what order.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.ais.AisDecoder;
import app.ais.AisMessage;
import app.ais.VesselState;
import app.basemap.BaseMap;
import app.geo.LatLng;
import app.track.SpeedState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import ru.lordevio.navigation.MainActivity;

/** The chart screen's view as MainActivity holds it: drawing, gestures, AIS taps and tile selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    /**
     * Exact pixel colours of sea and land in the bundled base map, compared pixel by pixel in the
     * draw test.
     */
    static final int WATER = Color.rgb(101, 180, 215);
    static final int LAND = Color.rgb(239, 222, 157);

    MainActivity activity;
    MapView view;

    @Before
    public void setUp() {
        // The activity is built but not created, so onCreate does not run; the test installs its
        // own MapView in the activity's field instead.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        view = new MapView(activity, false);
        activity.mapView = view;
        // Measuring and laying out gives the view a 500 by 500 px size, matching the bitmaps drawn
        // into below.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 500);
    }

    static int pixelAt(Bitmap bitmap, app.geo.MapView projection, LatLng place) {
        // Projects the position to screen coordinates and truncates them to the pixel that is
        // read.
        return bitmap.getPixel((int) projection.latLngToScreenX(place), (int) projection.latLngToScreenY(place));
    }

    static MotionEvent touch(long downTime, long time, int action, float... xy) {
        // Takes x, y pairs, and pointer i gets id i. For example, four floats give two pointers,
        // and an odd trailing value is ignored by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The trailing arguments are meta state 0, button state 0, precision 1 on both axes, and
        // zero device id, edge flags, source and flags.
        return MotionEvent.obtain(downTime, time, action, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void drawsTheBaseMapOwnShipAndRouteThroughOnDraw() throws Exception {
        view.setBaseMap(true, BaseMap.load(RuntimeEnvironment.getApplication()));
        SpeedState ship = new SpeedState();
        // Both sensor fields point at the same position, and one sample is recorded, so the ship
        // has a position to draw at 35 N 18 E.
        ship.sensor = ship.backupSensor = new LatLng(35.0, 18.0);
        ship.sampleCount = 1;
        view.setMotionState(ship);
        ArrayList<LatLng> points = new ArrayList<>(Arrays.asList(new LatLng(35.0, 12.0), new LatLng(35.0, 24.0)));
        // The route runs along 35 N from 12 E to 24 E, so the pixels checked at 15 E and 21 E lie
        // on it.
        activity.route.addRoute("Ионическое море", points, 0L, false);
        activity.route.setRoutesVisible(true);
        // The view fits the route and, refreshing, takes the activity's journal.
        view.fitBounds(points);

        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        app.geo.MapView projection = view.projection;
        assertEquals(ColorPalette.PRIMARY_ORANGE, pixelAt(bitmap, projection, new LatLng(35.0, 15.0)));
        assertEquals(ColorPalette.PRIMARY_ORANGE, pixelAt(bitmap, projection, new LatLng(35.0, 21.0)));
        assertEquals(WATER, pixelAt(bitmap, projection, new LatLng(38.0, 18.0)));
        assertEquals(LAND, pixelAt(bitmap, projection, new LatLng(30.0, 20.0)));
        // The own-ship pixel is neither sea nor route colour, so something is drawn over the
        // ship's position on top of both.
        int shipPixel = pixelAt(bitmap, projection, ship.sensor);
        assertNotEquals(WATER, shipPixel);
        assertNotEquals(ColorPalette.PRIMARY_ORANGE, shipPixel);
    }

    @Test
    public void anAutoRouteShownBeforeItIsTakenIsDrawnWithItsApproachLegThinner() {
        List<LatLng> points = Arrays.asList(new LatLng(35.0, 12.0), new LatLng(35.0, 18.0), new LatLng(35.0, 24.0));
        // The base map is switched on but given no map data, so only the highlighted track is
        // checked.
        view.setBaseMap(true, null);
        view.fitBounds(points);
        // Three points make two legs, 12 to 18 E and 18 to 24 E, each tested at its midpoint.
        view.highlightTrack = points;
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(ColorPalette.PRIMARY_ORANGE, pixelAt(bitmap, view.projection, new LatLng(35.0, 15.0)));
        assertEquals(ColorPalette.PRIMARY_ORANGE, pixelAt(bitmap, view.projection, new LatLng(35.0, 21.0)));

        // With its two arrows the first leg is the approach from the vessel, drawn as a thin link.
        view.trackHighlightActive = true;
        // The same bitmap is redrawn, so only the first leg's midpoint changes colour.
        view.draw(new Canvas(bitmap));
        assertNotEquals(ColorPalette.PRIMARY_ORANGE, pixelAt(bitmap, view.projection, new LatLng(35.0, 15.0)));
        assertEquals(ColorPalette.PRIMARY_ORANGE, pixelAt(bitmap, view.projection, new LatLng(35.0, 21.0)));
    }

    @Test
    public void dragMovesTheCentreAndPinchScalesByTheFingersAmounts() {
        // Earlier projections are kept and compared with later ones, which relies on each gesture
        // installing a new projection object rather than changing this one.
        app.geo.MapView before = view.projection;
        LatLng grabbed = before.screenToLatLng(250, 250);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 250, 250));
        // The finger moves 60 px right and 40 px up.
        view.onTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 310, 210));
        view.onTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, 310, 210));
        app.geo.MapView dragged = view.projection;
        // The place under the finger went with it; the scale stayed.
        assertEquals(310, dragged.latLngToScreenX(grabbed), 0.5);
        assertEquals(210, dragged.latLngToScreenY(grabbed), 0.5);
        // Resolution is metres per pixel, so an unchanged value means the drag did not zoom.
        assertEquals(before.resolution, dragged.resolution, 1e-9);

        // Fingers 200 px apart open to 240 (the pinch starts) and then to 480: twice the scale,
        // around the point between them.
        t += 100;
        view.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 150, 250));
        // The second finger's down event carries pointer index 1 shifted into the action.
        view.onTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                150, 250, 350, 250));
        view.onTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 130, 250, 370, 250));
        // The midpoint of the two fingers stays at 250, 250, the view's centre, in every event, so
        // zooming around it leaves the centre in place.
        view.onTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 10, 250, 490, 250));
        view.onTouchEvent(touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                10, 250, 490, 250));
        view.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 10, 250));
        app.geo.MapView pinched = view.projection;
        // Halving metres per pixel doubles the scale; the tolerance is relative, one millionth of
        // the old value.
        assertEquals(dragged.resolution / 2, pinched.resolution, dragged.resolution * 1e-6);
        assertEquals(dragged.center.lat, pinched.center.lat, 1e-6);
        assertEquals(dragged.center.lng, pinched.center.lng, 1e-6);
    }

    @Test
    public void tapOnAnAisTargetSelectsItAndATapElsewhereClearsIt() {
        // A class A position report (MMSI 477553000 at 47.582833 N, 122.345833 W) as the AIS receiver merges it.
        AisMessage report = AisDecoder.decodePayload("177KQJ5000G?tO`K>RA1wUbN0TKH", 0, false, System.currentTimeMillis());
        VesselState target = new VesselState(report.mmsi);
        target.update(report);
        // The target is put into the registry's map and then published as a snapshot stamped with
        // the report's time.
        activity.vesselRegistry.vessels.put(report.mmsi, target);
        activity.vesselRegistry.publishSnapshot(report.timestamp);
        LatLng position = new LatLng(47.582833, -122.345833);
        // Centring on the vessel puts its symbol at the middle of the view.
        view.setCenter(position);

        // The tap lands 10 px right of and 10 px above the vessel rather than exactly on it.
        float x = view.projection.latLngToScreenX(position) + 10;
        float y = view.projection.latLngToScreenY(position) - 10;
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, x, y));
        // After the tap the view holds the tapped vessel's MMSI; 0 below means nothing is
        // selected.
        assertEquals(477553000, view.itemLimit);

        // The drawn card's chevron opens its detailed form and closes it again; a tap elsewhere on the
        // card keeps the selection and the form.
        view.setBaseMap(true, null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888));
        // A draw is needed first because closeBounds and infoBounds are set while the card is laid
        // out.
        view.draw(canvas);
        float cx = view.closeBounds.centerX(), cy = view.closeBounds.centerY();
        view.onTouchEvent(touch(t + 200, t + 200, MotionEvent.ACTION_DOWN, cx, cy));
        view.onTouchEvent(touch(t + 200, t + 250, MotionEvent.ACTION_UP, cx, cy));
        assertTrue(view.markersEnabled);
        view.draw(canvas);
        // A point 10 px inside the card's lower-left corner, away from the chevron.
        float bx = view.infoBounds.left + 10, by = view.infoBounds.bottom - 10;
        view.onTouchEvent(touch(t + 300, t + 300, MotionEvent.ACTION_DOWN, bx, by));
        view.onTouchEvent(touch(t + 300, t + 350, MotionEvent.ACTION_UP, bx, by));
        assertEquals(477553000, view.itemLimit);
        assertTrue(view.markersEnabled);
        // Reread after the draw in the detailed form, because the chevron's bounds come from the
        // latest draw.
        cx = view.closeBounds.centerX();
        cy = view.closeBounds.centerY();
        view.onTouchEvent(touch(t + 400, t + 400, MotionEvent.ACTION_DOWN, cx, cy));
        view.onTouchEvent(touch(t + 400, t + 450, MotionEvent.ACTION_UP, cx, cy));
        assertFalse(view.markersEnabled);

        // A tap near the lower-left corner of the view, off the card, clears the selection.
        view.onTouchEvent(touch(t + 500, t + 500, MotionEvent.ACTION_DOWN, 40, 460));
        view.onTouchEvent(touch(t + 500, t + 550, MotionEvent.ACTION_UP, 40, 460));
        assertEquals(0, view.itemLimit);
    }

    @Test
    public void tileSelectionCoversTheViewportNearestFirst() {
        // 400 x 100 px at 655.36 m a pixel around 0 N 0 E: 262 144 m across, 65 536 m high, in
        // 65 536 m cells. The right edge lies on a cell boundary and takes no extra column.
        int size = 65536;
        // The constructor takes the centre, metres per pixel (65 536 / 100 = 655.36), and a width
        // and height in pixels.
        app.geo.MapView viewport = new app.geo.MapView(new LatLng(0, 0), size / 100.0, 400, 100);
        // Vertically, 65 536 m centred on 0 straddles a cell boundary, so two rows are needed, y =
        // -65 536 and 0. Horizontally, -131 072 to 131 072 m gives four columns, x = -131 072 to
        // 65 536. That makes 4 × 2 = 8 cells.
        List cells = view.getVisibleItems(viewport, viewport, size);
        assertEquals(8, cells.size());
        ArrayList<GridCell> expected = new ArrayList<>();
        // Lists the same 4 by 2 block of cells, each identified by its origin and size.
        for (int y = -size; y <= 0; y += size) {
            for (int x = -2 * size; x <= size; x += size) {
                expected.add(new GridCell(x, y, size));
            }
        }
        // Compared as sets because only the first four positions have a required order, and only
        // as a group.
        assertEquals(new java.util.HashSet<>(expected), new java.util.HashSet<>(cells));
        // The four cells that meet at the centre come first.
        assertEquals(new java.util.HashSet<>(Arrays.asList(new GridCell(-size, -size, size), new GridCell(0, -size, size),
                new GridCell(-size, 0, size), new GridCell(0, 0, size))), new java.util.HashSet<>(cells.subList(0, 4)));
    }
}
