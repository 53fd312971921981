/*
 * Writes a small navigation index to a temp file, registers it as the only detailed chart of a
 * BottomSheet, and queries route data against it. The first test asks for bounds inside and
 * outside the covered area, then bumps the session generation so an earlier request scope no
 * longer reads. The second extends a three-point route to a destination and checks that the start
 * stays put and the end lands within 2 of the target. point maps Mercator x and y to LatLng, so
 * test positions share the index's units.
 */
package app.chart.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;
import app.actions.SourceHolder;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.route.BoundingBox;
import app.route.Chart;
import app.route.NavigationIndex;
import app.route.PathRequest;
import app.route.Result;
import app.route.RouteUtils;
import app.route.VesselSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A navigation index over 0..2000 with 1000-unit tiles and one 5 m depth area at 100..900. */
    private static byte[] navigationIndex() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(NavigationIndex.SIGNATURE);
        out.writeInt(1); out.writeInt(144); out.writeInt(1); out.writeInt(1000);
        out.write(new byte[32]);
        out.writeDouble(0); out.writeDouble(0); out.writeDouble(2000); out.writeDouble(2000);
        out.writeInt(1); out.writeInt(1); out.writeInt(1); out.writeInt(1);
        // Five offsets, each where a later block begins: 144 for the repeated bounds, 176 after
        // those 32 bytes, then 208 after 32 more, 232 after 24 and 236 after 4.
        out.writeLong(144); out.writeLong(176); out.writeLong(208); out.writeLong(232); out.writeLong(236);
        out.writeDouble(0); out.writeDouble(0); out.writeDouble(2000); out.writeDouble(2000);
        out.writeInt(2 << 24); out.writeInt(100); out.writeInt(100); out.writeInt(900); out.writeInt(900);
        out.writeLong(236); out.writeInt(60);
        out.writeInt(0); out.writeInt(0); out.writeLong(232); out.writeInt(1); out.writeInt(0);
        out.writeInt(0);
        // Depth 5.0 followed by a count of 1 and a count of 5, matching the five coordinate pairs
        // below.
        out.writeDouble(5.0); out.writeInt(1); out.writeInt(5);
        // Five points with the first repeated at the end, closing the square 100..900.
        for (int value : new int[]{100, 100, 900, 100, 900, 900, 100, 900, 100, 100}) out.writeInt(value);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    /** A map set whose one detailed chart has the test's navigation index, not a licensed container. */
    private BottomSheet mapSet() throws IOException {
        File file = folder.newFile("detail.nav");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(navigationIndex());
        }
        SourceHolder layer = new SourceHolder(file, 1);
        BottomSheet sheet = new BottomSheet(folder.getRoot(), null);
        // Registered directly in the catalog as a detailed chart tagged BASE_DETAIL.
        sheet.catalog.entries.add(new ChartFile(file, "detail.nav", file.getPath(), file.length(), true, layer,
                "BASE_DETAIL", "Тест", "", "", "", "", "", layer));
        return sheet;
    }

    @Test
    public void detailedChartOfTheMapSetAnswersTheAreaItCoversAndNoChartElsewhere() throws IOException {
        BottomSheet sheet = mapSet();
        // The scope captures the session generation current at this point.
        RequestScope scope = new RequestScope(16, sheet.sessionGeneration, 0, true, true);
        RouteChangeChecker checker = new RouteChangeChecker(null);

        // Bounds 0..1000 overlap the 100..900 depth area, so the chart is ready with that single 5
        // m area.
        Chart covered = sheet.routeForBounds(new BoundingBox(0, 0, 1000, 1000), new VesselSettings(), checker, scope);
        assertTrue(covered.describe(), covered.isReady());
        assertEquals(1, covered.depthAreas.size());
        assertEquals(5.0, covered.depthAreas.get(0).depth, 0.0);

        // Bounds 5000..6000 lie beyond the index extent 0..2000, so the result has no coverage and
        // no blockers.
        Chart outside = sheet.routeForBounds(new BoundingBox(5000, 5000, 6000, 6000), new VesselSettings(), checker, scope);
        assertFalse(outside.isReady());
        assertTrue(outside.coverage.isEmpty());
        assertEquals(0, outside.blockerCount);
        assertEquals("Для этого участка нет полного набора данных карты", outside.error);

        // Once the map set changes, the earlier request reads nothing and is not taken for open water.
        sheet.sessionGeneration++;
        Chart stale = sheet.routeForBounds(new BoundingBox(0, 0, 1000, 1000), new VesselSettings(), checker, scope);
        assertFalse(stale.isReady());
        // The stale read shows one blocker, where the uncovered query showed zero.
        assertEquals(1, stale.blockerCount);
        scope.closeRequest();
    }

    @Test
    public void routeExtendedToItsDestinationWithATurnRadiusKeepsItsStartPoint() throws IOException {
        BottomSheet sheet = mapSet();
        RequestScope scope = new RequestScope(16, sheet.sessionGeneration, 0, true, true);
        // The start (300, 300) and the destination (700, 700) both lie inside the 5 m area.
        LatLng start = point(300, 300);
        PathRequest route = PathRequest.createFromParts(new ArrayList<>(Arrays.asList(start, point(450, 350), point(600, 400))),
                new ArrayList<>(), new LinkedHashSet<>(), Double.NaN, 0, 0, false);

        Result extended = RouteUtils.extendRoute(route, point(700, 700), new RouteBuilder(sheet, scope, 0),
                new VesselSettings(), new RouteChangeChecker(null), Double.NaN, false);
        assertTrue(extended.label, extended.flag);
        ArrayList waypoints = ((PathRequest) extended.owner).waypoints;
        // The start must be exactly unchanged, while the last waypoint may be up to 2 from the
        // destination by LatLng.distance.
        assertEquals(0.0, LatLng.distance(start, (LatLng) waypoints.get(0)), 1e-9);
        assertTrue(LatLng.distance(point(700, 700), (LatLng) waypoints.get(waypoints.size() - 1)) <= 2.0);
        scope.closeRequest();
    }

    private static LatLng point(double x, double y) {
        return new LatLng(GeoUtils.mercatorYToLat(y), GeoUtils.xToLng(x));
    }
}
