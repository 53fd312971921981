/*
 * Holds fixed bridge landmarks and one hard-coded low-bridge gate. nearestBridge scans the
 * landmark table for the entry closest to a Mercator point. warnLowBridge adds a height barrier
 * and a decode blocker to a chart when a query area overlaps the gate.
 */
package app.route;

import app.geo.GeoUtils;

public abstract class BridgeRegistry {

    public static final Landmark[] BRIDGES = {
        new Landmark("Русский мост", 43.063356, 131.907945, 70.0, true),
        new Landmark("Золотой мост", 43.109317, 131.896381, 64.2, true),
        new Landmark("Низководный мост", 43.245212, 131.964171, 6.0, false),
    };

    /**
     * Compares squared distances, so no square root is needed. The limit shrinks to each accepted
     * distance, leaving the closest bridge, and on an exact tie the later entry wins because the
     * test is <=. Returns null when no bridge lies inside the radius.
     */
    public static Landmark nearestBridge(double mercatorX, double mercatorY) {
        Landmark best = null;
        // Squared search radius of 150 m.
        double limit = 22500.0;
        for (Landmark bridge : BRIDGES) {
            double dx = mercatorX - bridge.mercatorX;
            double dy = mercatorY - bridge.mercatorY;
            double distance = dy * dy + dx * dx;
            if (distance <= limit) {
                limit = distance;
                best = bridge;
            }
        }
        return best;
    }

    public static final NmeaParser[] parsers = {
        new NmeaParser(),
    };

    /**
     * Returns before doing any work when the area is empty. The gate is a two-point polyline whose
     * coordinates are rounded to integer Mercator units. The loop body runs once for each entry in
     * parsers.
     */
    public static void warnLowBridge(Chart chart, BoundingBox area) {
        if (area.isEmpty) return;
        for (NmeaParser bridge : parsers) {
            Polyline gate =
                    new Polyline(
                            new int[] {
                                (int) Math.round(GeoUtils.lngToMercatorX(131.9649732)),
                                (int) Math.round(GeoUtils.latToMercatorY(43.2245907)),
                                (int) Math.round(GeoUtils.lngToMercatorX(131.9704791)),
                                (int) Math.round(GeoUtils.latToMercatorY(43.2611099))
                            },
                            false);
            if (area.intersects(gate.bounds)) {
                // The barrier has no clearance limit (NaN), so Clearance.exceedsHeight falls back
                // to the 6 m height limit.
                chart.addBarrier(
                        new Clearance(
                                gate,
                                25.0,
                                6.0,
                                Double.NaN,
                                "Низководный мост, габарит 6 м"));
                chart.addDecodeBlocker(
                        "Габарит низководного моста принят 6 м. Проверьте выбранный пролет вручную.");
            }
        }
    }
}
