package app.route;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

// Checks route fragments and whole routes against the chart, the vessel limits and the hazards,
// and reports why a route fails.
public abstract class Rasterizer {

    public static final int GRID_LIMIT;

    public static final double DISTANCE_TOLERANCE;

    public static RouteInstruction checkFragment(ArrayList<LatLng> points, Chart chart, VesselSettings settings, double selectedDepthMeters, RouteChangeChecker checker) {
        // All checks below read safeSettings, never settings.
        VesselSettings safeSettings = settings.copy();
        if (points.size() < 2) {
            // With fewer than two points there are no endpoints, so the straight distance is
            // reported as 0.
            return RouteInstruction.of("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0442\u043e\u0447\u0435\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0441\u0442\u044b\u043a\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430", "fragment-missing-points",
                    safeSettings.freeUnderKeel(), selectedDepthMeters, 0);
        }
        LatLng first = points.get(0);
        LatLng last = Helpers.getFromEnd(points, 1);
        double straight = LatLng.distance(first, last);
        if (chart == null || !chart.isReady()) {
            // An empty chart error falls back to the default message. A null chart is tagged
            // "fragment-missing-snapshot", otherwise the detail is chart.describe().
            String error = chart == null || chart.error.length() == 0 ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u0442\u044b\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430" : chart.error;
            return RouteInstruction.of(error, chart == null ? "fragment-missing-snapshot" : chart.describe(),
                    safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }
        // A non-finite depth is rejected. The 1e-06 margin lets a depth equal to freeUnderKeel
        // pass despite rounding.
        if (!isFinite(selectedDepthMeters) || selectedDepthMeters + 1e-06 < safeSettings.freeUnderKeel()) {
            return RouteInstruction.of("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u0430 \u0435\u0434\u0438\u043d\u0430\u044f \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0430\u044f \u0438\u0437\u043e\u0431\u0430\u0442\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430", "fragment-invalid-safety-contour",
                    safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }

        // Metre values are converted using the scale at the mean latitude of the first and last
        // points. The same scale is used for every later check of this fragment.
        double referenceLatitude = (first.lat + last.lat) * 0.5;
        double scale = mercatorScale(referenceLatitude);
        double turnRadius = safeSettings.turnRadius * scale;
        IssuerRegistry routed = buildRoundedRoute(points, turnRadius);
        String roundingFailure = routed.secondary;
        // Repair is tried only for these rounding failures and only when there is more than one
        // leg, since with two points there is no interior point to move.
        if (roundingFailure.length() != 0 && (roundingFailure.startsWith("adjacent-turns")
                || roundingFailure.startsWith("turn=") || roundingFailure.startsWith("degenerate-turn")
                || roundingFailure.startsWith("unsupported-turn-sweep")) && points.size() > 2) {
            int selectedSegments = points.size();
            int badSegment = parseNumberAfter(roundingFailure, "segment=");
            int badIndex = badSegment;
            int radiusMultiplier = 2;
            if (badIndex < 0) {
                badSegment = parseNumberAfter(roundingFailure, "index=");
                badIndex = badSegment;
                radiusMultiplier = 1;
            }
            // The failure text is searched for "segment=", then "index=", then "turn="; badIndex
            // is reused as the last offset tried, so "segment=" widens the window to offsets -1..2
            // and the others use -1..1. If none is found, badSegment stays negative and no repair
            // is attempted.
            if (badIndex < 0) {
                badSegment = parseNumberAfter(roundingFailure, "turn=");
                badIndex = 1;
            } else badIndex = radiusMultiplier;

            // Points around the failed turn that may be moved to repair the rounding
            ArrayList<Integer> candidates = new ArrayList<Integer>();
            if (badSegment >= 0) {
                for (int offset = -1; offset <= badIndex; offset++) {
                    int pointCandidate = badSegment + offset;
                    // The first and last points are never moved and duplicates are skipped. For
                    // example, "segment=3" on 6 points tries offsets giving 2, 3, 4 and 5, and
                    // keeps 2, 3 and 4.
                    if (pointCandidate > 0 && pointCandidate + 1 < selectedSegments && !candidates.contains(pointCandidate)) {
                        candidates.add(pointCandidate);
                    }
                }
            }

            IssuerRegistry bestRepair = null;
            double bestRepairLength = Double.POSITIVE_INFINITY;
            // Each candidate is rerouted alone (-1 means no second point) and with every later
            // candidate. The shortest result with no failure wins, and the 1e-06 margin keeps the
            // earlier one on a tie. The search stops as soon as the checker reports a change.
            for (int firstCandidate = 0; firstCandidate < candidates.size() && !checker.isChanged(); firstCandidate++) {
                int leftPoint = candidates.get(firstCandidate);
                IssuerRegistry single = rerouteBetween(points, leftPoint, -1, turnRadius, chart, safeSettings, selectedDepthMeters, scale, checker);
                if (single.secondary.length() == 0) {
                    double length = totalLength(single.primary);
                    if (length + 1e-06 < bestRepairLength) {
                        bestRepair = single;
                        bestRepairLength = length;
                    }
                }
                for (int second = firstCandidate + 1; second < candidates.size() && !checker.isChanged(); second++) {
                    IssuerRegistry pair = rerouteBetween(points, leftPoint, candidates.get(second), turnRadius, chart, safeSettings, selectedDepthMeters, scale, checker);
                    if (pair.secondary.length() != 0) continue;
                    double length = totalLength(pair.primary);
                    if (length + 1e-06 < bestRepairLength) {
                        bestRepair = pair;
                        bestRepairLength = length;
                    }
                }
            }
            // If no repair succeeds, the original rounding failure stays in routed and is reported
            // below.
            if (bestRepair != null) routed = bestRepair;
        }
        // Cancellation is checked before the rounding failure, so an interrupted repair search is
        // never reported as lack of room.
        if (checker.isChanged()) return RouteInstruction.cancelled("cancelled-rounding-route-fragment");
        if (routed.secondary.length() != 0) {
            return RouteInstruction.of("\u0414\u043b\u044f \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 \u043c\u0435\u0436\u0434\u0443 \u0443\u0447\u0430\u0441\u0442\u043a\u0430\u043c\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043c\u0435\u0441\u0442\u0430",
                    "fragment-" + routed.secondary, safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }
        String hazard = describeSegmentViolation(selectedDepthMeters, scale, checker, chart, null, safeSettings, routed.primary);
        if (checker.isChanged()) return RouteInstruction.cancelled("cancelled-validating-route-fragment");
        if (hazard.length() != 0) {
            return RouteInstruction.of("\u0421\u0442\u044b\u043a \u0443\u0447\u0430\u0441\u0442\u043a\u043e\u0432 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u0442 \u0447\u0435\u0440\u0435\u0437 \u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0437\u043e\u043d\u0443",
                    "fragment-" + hazard, safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }
        double routedLength = totalLength(routed.primary);
        return new RouteInstruction(1, routed.primary,
                null, null, -1, false, Collections.<Hazard>emptyList(),
                "\u0421\u0442\u044b\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d", "fragment-ready points=" + routed.primary.size(),
                false, safeSettings.freeUnderKeel(), selectedDepthMeters, routedLength, straight);
    }

    public static NavAlert validateRoute(ArrayList<LatLng> points, int[] segmentAfterPoint, Chart chart, VesselSettings settings, RouteChangeChecker checker, double selectedDepthMeters, LatLng currentLocation, boolean narrowAcceptance) {
        VesselSettings safeSettings = settings.copy();
        if (points.size() < 2) {
            return NavAlert.withMessage("\u0412 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0442\u043e\u0447\u0435\u043a", "route-validation-missing-points");
        }
        // segmentAfterPoint must hold exactly one entry per leg, for example 4 entries for 5
        // points.
        if (segmentAfterPoint.length != points.size() - 1) {
            return NavAlert.withMessage("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0441\u0442\u0440\u0443\u043a\u0442\u0443\u0440\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430", "route-validation-segment-map");
        }
        String invalidSettings = safeSettings.validationMessage();
        if (invalidSettings.length() != 0) {
            return NavAlert.withMessage(invalidSettings, "route-validation-settings");
        }
        if (chart == null || !chart.isReady()) {
            String error = chart == null || chart.error.length() == 0 ? "\u0414\u043b\u044f \u0447\u0430\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435\u0442 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043a\u0430\u0440\u0442\u044b" : chart.error;
            return NavAlert.create(3, error, chart == null ? "route-validation-missing-snapshot" : chart.describe(),
                    clampedAt(0, segmentAfterPoint), Double.NaN);
        }
        if (checker.isChanged()) return NavAlert.routeCancelled("route-validation-cancelled-before-grid");

        LatLng start = points.get(0);
        LatLng finish = points.get(points.size() - 1);
        double scale = mercatorScale((start.lat + finish.lat) * 0.5);
        // Without a finite selected depth, the seed is the result of smallestAtLeast over the
        // chart depths and freeUnderKeel. A non-finite result means no usable contour.
        double seedDepth = isFinite(selectedDepthMeters) ? selectedDepthMeters : smallestAtLeast(chart.collectDepths(), safeSettings.freeUnderKeel());
        if (!isFinite(seedDepth)) {
            return NavAlert.create(3, "\u0412 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435 \u043d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0435\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0438\u0437\u043e\u0431\u0430\u0442\u044b",
                    "route-validation-missing-safety-contour", clampedAt(0, segmentAfterPoint), Double.NaN);
        }
        // An explicit depth shallower than freeUnderKeel is refused, with the same 1e-06 margin as
        // above.
        if (seedDepth + 1e-06 < safeSettings.freeUnderKeel()) {
            return NavAlert.withMessage("\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0430\u044f \u0438\u0437\u043e\u0431\u0430\u0442\u0430 \u043c\u0435\u043b\u044c\u0447\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u043c\u043e\u0439 \u0433\u043b\u0443\u0431\u0438\u043d\u044b", "route-validation-shallow-forced-contour");
        }
        LocationFix currentFix = currentLocation == null ? null : new LocationFix(
                GeoUtils.lngToMercatorX(currentLocation.lng), GeoUtils.latToMercatorY(currentLocation.lat), scale, false);
        // One grid is rasterized from the start point and reused for every leg. narrowAcceptance
        // passes 2 instead of 1.
        Result seed = rasterize(chart, safeSettings, seedDepth, scale,
                GeoUtils.lngToMercatorX(start.lng), GeoUtils.latToMercatorY(start.lat),
                checker, currentFix, narrowAcceptance ? 2 : 1);
        // A set flag means cancellation, and the payload holds the reason text.
        if (seed.flag) return NavAlert.routeCancelled((String) seed.payload);
        if (!seed.isActive()) {
            return NavAlert.create(3, seed.label, (String) seed.payload,
                    clampedAt(0, segmentAfterPoint), seedDepth);
        }

        double clearance = safeSettings.requiredSwathWidth() * scale;
        double contourClearance = safeSettings.corridorLight * scale;
        // When the depth was not chosen by the caller, the grid/corridor navigability check below
        // is skipped. Only restrictions and hazards are checked.
        boolean seedDepthUnknown = !isFinite(selectedDepthMeters);
        LinkedHashMap<String, Hazard> foundHazards = new LinkedHashMap<String, Hazard>();
        for (int segment = 1; segment < points.size(); segment++) {
            if (checker.isChanged()) return NavAlert.routeCancelled("route-validation-cancelled-segments");
            LatLng a = points.get(segment - 1);
            LatLng b = points.get(segment);
            double ax = GeoUtils.lngToMercatorX(a.lng);
            double ay = GeoUtils.latToMercatorY(a.lat);
            double bx = GeoUtils.lngToMercatorX(b.lng);
            double by = GeoUtils.latToMercatorY(b.lat);
            int safeSegment = clampedAt(segment - 1, segmentAfterPoint);
            double lowX = Math.min(ax, bx) - clearance;
            double lowY = Math.min(ay, by) - clearance;
            double highX = Math.max(ax, bx) + clearance;
            double highY = Math.max(ay, by) + clearance;
            // Min and max are re-taken so the box stays ordered even for a negative clearance. A
            // zero-area box, a non-finite bound or a box outside the chart bounds counts as
            // uncovered. The !(a >= b) forms also fail on NaN.
            double minX = Math.min(lowX, highX);
            double minY = Math.min(lowY, highY);
            double maxX = Math.max(lowX, highX);
            double maxY = Math.max(lowY, highY);
            if (!BoundingBox.isFinite(minX) || !BoundingBox.isFinite(minY) || !BoundingBox.isFinite(maxX)
                    || !BoundingBox.isFinite(maxY) || maxX <= minX || maxY <= minY
                    || chart.bounds.isEmpty || !(maxX >= chart.bounds.minX) || !(minX <= chart.bounds.maxX)
                    || !(maxY >= chart.bounds.minY) || !(minY <= chart.bounds.maxY)
                    || !chart.isCovered(minX, minY, maxX, maxY)) {
                return NavAlert.create(3, "\u0427\u0430\u0441\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435 \u043f\u043e\u043a\u0440\u044b\u0442\u0430 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u043e\u0439",
                        "route-validation-outside-corridor-coverage", safeSegment, seedDepth);
            }
            TileGrid grid = (TileGrid) seed.owner;
            String restriction = findRestriction(ax, ay, bx, by, chart, clearance, seedDepth,
                    scale, safeSettings, grid, currentFix, seedDepthUnknown);
            if (restriction.length() != 0) {
                // Only restrictions prefixed "outside-chart" are reported as missing coverage at
                // level 3. All others are hazards at level 2.
                if (restriction.startsWith("outside-chart")) {
                    return NavAlert.create(3, "\u0427\u0430\u0441\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435 \u043f\u043e\u043a\u0440\u044b\u0442\u0430 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u043e\u0439",
                            restriction, safeSegment, seedDepth);
                }
                return NavAlert.create(2, "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u0442 \u0447\u0435\u0440\u0435\u0437 \u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0437\u043e\u043d\u0443",
                        restriction, safeSegment, seedDepth);
            }
            if (!seedDepthUnknown) {
                // Either check is enough: a path through the rasterized grid, or a clear corridor
                // of the required width.
                boolean navigable = isGridPathNavigable(grid, ax, ay, bx, by)
                        || isCorridorClear(chart, seedDepth, ax, ay, bx, by, clearance, scale, grid);
                if (!navigable) {
                    return NavAlert.create(2,
                            "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0432\u044b\u0445\u043e\u0434\u0438\u0442 \u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u0443\u044e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0432\u043e\u0434\u0443", "route-outside-verified-deep-water",
                            safeSegment, seedDepth);
                }
            }

            List<Hazard2> hazards = chart.hazards;
            // The hazard scan runs only when the contour clearance exceeds 1e-06.
            if (hazards != null && !hazards.isEmpty() && !(contourClearance <= 1e-06)) {
                for (Hazard2 source : hazards) {
                    if (source == null || !source.isValid() || !Hazard.isBlocking(source.type, source.symbol)) continue;
                    // Hazards at cells where grid.isReachableAt is true are skipped. With a null
                    // grid, none are skipped.
                    boolean outsideReachableGroup = grid != null && grid.isReachableAt(source.x, source.y);
                    if (outsideReachableGroup) continue;
                    // A cheap bounding-box test rejects far hazards before computing the exact
                    // distance.
                    if (source.x < Math.min(ax, bx) - contourClearance || source.x > Math.max(ax, bx) + contourClearance
                            || source.y < Math.min(ay, by) - contourClearance || source.y > Math.max(ay, by) + contourClearance) {
                        continue;
                    }
                    // A hazard exactly at contourClearance is recorded, because only a strictly
                    // greater distance clears it.
                    if (!(distanceToSegment(source.x, source.y, ax, ay, bx, by) > contourClearance)) {
                        // The radius is divided by scale to turn it back into metres.
                        Hazard hazard = new Hazard(source.type, source.x, source.y, contourClearance / scale, source.symbol);
                        // Keying by hazard.key() reports a hazard hit by several legs only once,
                        // in first-found order.
                        foundHazards.put(hazard.key(), hazard);
                    }
                }
            }
        }
        // Endpoint clearance is checked only when the current location is within 2.0 of the
        // finish, as measured by LatLng.distance.
        if (currentLocation != null && LatLng.distance(finish, currentLocation) <= 2.0) {
            boolean endpointCanHoldRequiredClearance = isClearOfContours(GeoUtils.lngToMercatorX(finish.lng),
                    GeoUtils.latToMercatorY(finish.lat), scale, chart, safeSettings);
            if (!endpointCanHoldRequiredClearance) {
                return NavAlert.create(2,
                        "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0430\u0440\u0443\u0448\u0430\u0435\u0442 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439 \u0437\u0430\u043f\u0430\u0441 \u0434\u043e \u043f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0438\u044f",
                        "terminal-endpoint-hazard-clearance",
                        clampedAt(Math.max(0, points.size() - 2), segmentAfterPoint), seedDepth);
            }
        }
        ArrayList<Hazard> hazardList = new ArrayList<Hazard>(foundHazards.values());
        // Hazards found near legs do not fail validation. They are returned with a level 1 result.
        return new NavAlert(1, hazardList,
                "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435",
                "route-validation-safe segments=" + (points.size() - 1)
                        + " depthSeeds=" + seed.depth
                        + " pointClearance=" + (narrowAcceptance ? "narrow" : "strict"),
                -1, seedDepth);
    }

    /**
     * Returns false for NaN and for both infinities.
     */
    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

}
