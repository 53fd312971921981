/*
 * Plans routes with Rasterizer over small hand-built charts near 0.5 N 10 E. The tests check that
 * routes avoid water shallower than draft plus clearance, respect a bridge's clearance, fail with
 * a stated reason for bad starts, and pass cardinal marks on their named side. A further test
 * checks that route validation reports a rock on a leg. Each chart starts as a 10 m deep square
 * with full detail coverage, and each test adds one obstacle. The tests treat
 * RouteInstruction.type 1 as a found route and 2 as a failure.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RasterizerTest {
    // Open water near 0.5 N 10 E, where Mercator units are close to metres.
    private static final LatLng WEST = new LatLng(0.5, 9.99);
    /**
     * EAST lies 0.02 degrees east of WEST on the same latitude, about 2.2 km away.
     */
    private static final LatLng EAST = new LatLng(0.5, 10.01);

    private static int x(double lng) {
        // Mercator coordinates are rounded to int because Polyline, BoundingBox and Extent take
        // integer coordinates.
        return (int) Math.round(GeoUtils.lngToMercatorX(lng));
    }

    private static int y(double lat) {
        return (int) Math.round(GeoUtils.latToMercatorY(lat));
    }

    private static ArrayList<Polyline> box(double south, double west, double north, double east) {
        // The four corners go counter-clockwise from the south-west one.
        return new ArrayList<>(Arrays.asList(new Polyline(new int[]{x(west), y(south), x(east), y(south),
                x(east), y(north), x(west), y(north)}, false)));
    }

    /** A 10 m deep square of 0.04 degrees, fully covered by the detailed chart. */
    private static Chart deepWater() {
        Chart chart = new Chart();
        // Bounds and coverage share the same 0.04 degree square, so any start south of 0.48 N lies
        // outside it.
        chart.bounds = new BoundingBox(x(9.98), y(0.48), x(10.02), y(0.52));
        chart.addCoverage(new Extent(x(9.98), y(0.48), x(10.02), y(0.52)));
        chart.addDepthArea(new DepthArea(10.0, box(0.48, 9.98, 0.52, 10.02), new ArrayList(), "deep"));
        return chart;
    }

    private static RouteInstruction plan(LatLng start, Chart chart, VesselSettings settings) {
        // The destination is always EAST, and each call gets a new Chart built from the given one.
        return Rasterizer.planRoute(start, EAST, new Chart(chart), settings, new RouteChangeChecker(null), Double.NaN);
    }

    @Test
    public void routeGoesAroundWaterShallowerThanDraftPlusUnderKeelClearance() {
        Chart chart = deepWater();
        // The shoal is 3 m deep and sits across the straight line at 0.5 N, while the vessel needs
        // 1.5 + 2.0 = 3.5 m, so the route must go around it.
        chart.addDepthArea(new DepthArea(3.0, box(0.494, 9.994, 0.506, 10.006), new ArrayList(), "shoal"));
        VesselSettings settings = new VesselSettings();
        settings.draft = 1.5;
        settings.underKeelClearance = 2.0;

        RouteInstruction route = plan(WEST, chart, settings);

        assertEquals(route.subtitle, 1, route.type);
        // startLongitude must be at least the 3.5 m that the draft plus clearance requires.
        assertTrue(route.startLongitude >= settings.draft + settings.underKeelClearance);
        for (int i = 1; i < route.primaryNames.size(); i++) {
            LatLng a = (LatLng) route.primaryNames.get(i - 1);
            LatLng b = (LatLng) route.primaryNames.get(i);
            // Each leg is sampled at 21 evenly spaced points, and none may fall strictly inside
            // the shoal box.
            for (int step = 0; step <= 20; step++) {
                double lat = a.lat + (b.lat - a.lat) * step / 20;
                double lng = a.lng + (b.lng - a.lng) * step / 20;
                assertFalse(lat + "," + lng, lat > 0.494 && lat < 0.506 && lng > 9.994 && lng < 10.006);
            }
        }
    }

    @Test
    public void bridgeLowerThanAirDraftBlocksTheOnlyPassage() {
        Chart chart = deepWater();
        // Land strips to the south and north leave only a gap from 0.499 to 0.501 N between 10.0
        // and 10.002 E. The bridge line at 10.001 E spans 0.498 to 0.502 N, so it crosses the
        // whole gap.
        chart.addArea(new ZoneSegment(ZoneType.LAND, box(0.47, 10.0, 0.499, 10.002), new ArrayList(), "south"));
        chart.addArea(new ZoneSegment(ZoneType.LAND, box(0.501, 10.0, 0.53, 10.002), new ArrayList(), "north"));
        chart.addBarrier(new Clearance(new Polyline(new int[]{x(10.001), y(0.498), x(10.001), y(0.502)}, false),
                5.0, 6.0, Double.NaN, "bridge"));
        VesselSettings tall = new VesselSettings();
        // The copy differs from the default settings only in its air draft of 3.0.
        VesselSettings low = tall.copy();
        low.airDraft = 3.0;

        RouteInstruction blocked = plan(WEST, chart, tall);
        assertEquals(2, blocked.type);
        assertTrue(blocked.subtitle, blocked.subtitle.startsWith("no-path"));
        assertEquals(1, plan(WEST, chart, low).type);
    }

    @Test
    public void startOutsideTheChartOrOnLandFailsWithItsReason() {
        Chart chart = deepWater();
        chart.addArea(new ZoneSegment(ZoneType.LAND, box(0.485, 9.985, 0.495, 9.995), new ArrayList(), "island"));
        VesselSettings settings = new VesselSettings();
        settings.allowRestricted = false;

        // 0.47 N lies south of the chart's 0.48 N edge.
        assertEquals("endpoint-outside-detail-coverage", plan(new LatLng(0.47, 9.99), chart, settings).subtitle);
        // 0.49 N 9.99 E lies inside the island box of 0.485 to 0.495 N and 9.985 to 9.995 E.
        RouteInstruction onLand = plan(new LatLng(0.49, 9.99), chart, settings);
        assertEquals(2, onLand.type);
        assertTrue(onLand.subtitle, onLand.subtitle.startsWith("start-inside-safety-contour start-safe-snap-failed"));
    }

    @Test
    public void cardinalMarkIsPassedOnItsNamedSide() {
        for (BuoyShape side : new BuoyShape[]{BuoyShape.NORTH_CARDINAL, BuoyShape.SOUTH_CARDINAL}) {
            Chart chart = deepWater();
            // The mark sits at 0.5 N 10 E, exactly on the straight line from WEST to EAST.
            chart.addHazard(new Hazard2(HazardType.BUOY, x(10.0), y(0.5), 0.0, "cardinal", side));

            RouteInstruction route = plan(WEST, chart, new VesselSettings());

            assertEquals(route.subtitle, 1, route.type);
            for (int i = 1; i < route.primaryNames.size(); i++) {
                LatLng a = (LatLng) route.primaryNames.get(i - 1);
                LatLng b = (LatLng) route.primaryNames.get(i);
                // A leg crosses the 10 E meridian when its end longitudes differ in sign relative
                // to it. Legs with equal longitudes are skipped so the interpolation below never
                // divides by zero.
                if ((a.lng - 10.0) * (b.lng - 10.0) <= 0.0 && a.lng != b.lng) {
                    double lat = a.lat + (b.lat - a.lat) * (10.0 - a.lng) / (b.lng - a.lng);
                    assertTrue(side + " " + lat, side == BuoyShape.NORTH_CARDINAL ? lat > 0.5 : lat < 0.5);
                }
            }
        }
    }

    @Test
    public void safetyCheckReportsARockOnTheLeg() {
        Chart chart = deepWater();
        chart.addHazard(new Hazard2(HazardType.ROCK, x(10.0), y(0.5), 0.0, "rock", null));
        ArrayList<LatLng> points = new ArrayList<>(Arrays.asList(WEST, EAST));

        // The two points form a single leg, listed as index 0, that runs straight over the rock.
        NavAlert alert = Rasterizer.validateRoute(points, new int[]{0}, new Chart(chart), new VesselSettings(),
                new RouteChangeChecker(null), Double.NaN, null, false);

        assertEquals(2, alert.code);
        // The detail is the hazard type followed by the hazard's name.
        assertEquals("hazard:ROCK:rock", alert.detail);
        assertEquals(0, alert.index);
    }
}
