package app.route;

import app.actions.Helpers;
import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class RouteUtils
{
    /**
     * Determines whether a point must be treated as impassable according to the declared
     * vessel parameters.
     */
    public static boolean isBlocked(double mx, double my, double draft, Chart chart, VesselSettings settings) {
        // A null chart blocks nothing, and the first matching zone or depth area returns true.
        if (chart == null) return false;
        for (ZoneSegment a : chart.areas)
        {
            if (a == null || !a.isNavigable() || !a.allows(settings)) continue;
            if (a.bounds.contains(mx, my) && isInsidePolygons(mx, my, a.segments))
                return true;
        }
        for (DepthArea area : chart.depthAreas)
        {
            // Depth areas block only when isShoalCondition holds for their depth and the given
            // draft. The bounds test runs before the more costly polygon test.
            if (area == null || !area.isValid() || !isShoalCondition(area.depth, draft)) continue;
            if (!area.bounds.contains(mx, my) || !isInsidePolygons(mx, my, area.rings)) continue;
            return true;
        }
        return false;
    }

    /** Point-in-multi-polygon by ray casting. */
    public static boolean isInsidePolygons(double mx, double my, List<Polyline> polygons) {
        if (polygons == null) return false;
        boolean inside = false;
        for (Polyline p : polygons)
        {
            // Rings with fewer than three points have no area and are skipped. The bounds test
            // avoids walking the edges for points outside the ring's box.
            if (p == null || p.pointCount() < 3 || !p.bounds.contains(mx, my)) continue;
            int j = p.pointCount() - 1;
            boolean crossed = false;
            for (int i = 0; i < p.pointCount(); j = i++)
            {
                double xi = p.xAt(i), yi = p.yAt(i);
                double xj = p.xAt(j), yj = p.yAt(j);
                // The straddle test is evaluated first, so the division only runs when yi and yj
                // differ and its denominator is never zero.
                if (((yi > my) != (yj > my)) &&
                    mx < (xj - xi) * (my - yi) / (yj - yi) + xi)
                    crossed = !crossed;
            }
            // Each ring toggles the result. A point inside an outer ring and one hole therefore
            // counts as outside, and two overlapping rings cancel.
            if (crossed) inside = !inside;
        }
        return inside;
    }

    private static final double MAX_SCALE_LAT = 80.0;
    private static final double MAX_SCALE_LAT_Y = 85.0;

    public static double lonScaleFactor(double lat) {
        // Latitude is clamped to ±80 and the cosine is floored at 0.1736481777, which is cos(80°),
        // so the factor is at most about 5.76. At latitude 60 it is 2.0.
        double l = Math.max(-MAX_SCALE_LAT, Math.min(MAX_SCALE_LAT, lat));
        return 1.0 / Math.max(0.1736481777, Math.abs(Math.cos(Math.toRadians(l))));
    }

    public static double latScaleFactor(double lat) {
        // Same scheme with a ±85 clamp. The floor 0.08715574274765817 is cos(85°), which caps the
        // factor at about 11.47.
        double l = Math.max(-MAX_SCALE_LAT_Y, Math.min(MAX_SCALE_LAT_Y, lat));
        return 1.0 / Math.max(0.08715574274765817, Math.abs(Math.cos(Math.toRadians(l))));
    }

    // ═══════════════════════════════════════════════════════════
    // ИЕРАРХИЧЕСКИЙ МАРШРУТ ДЛЯ НАБОРА ЯВНЫХ ТОЧЕК
    // ═══════════════════════════════════════════════════════════

    public static final double[] RASTER_DISTANCE_LIMITS = {6000.0, 10000.0};

    /**
     * Builds a route through the given points leg by leg: a leg whose grid line is free is
     * taken straight, the others are planned, and each new leg is joined to the path by
     * re-checking the seam around the shared anchor.
     */
    public static PathRequest buildHierarchicalRoute(ArrayList<LatLng> points,
                                                  RouteGrid grid,
                                                  RouteBuilder navigator,
                                                  VesselSettings vessel,
                                                  RouteChangeChecker cancel,
                                                  ByteCursor monitor,
                                                  double mercatorScale)
    {
        ArrayList<LatLng> path = new ArrayList<>();
        java.util.ArrayList<LatLng> turnMarkers = new java.util.ArrayList<>(2);
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        int planned = 0, straight = 0;
        boolean audible = false;
        double maxScale = mercatorScale;
        // At least 1, so the progress division never has a zero denominator. With fewer than two
        // points the loop does not run and an empty path is returned.
        int totalLegs = Math.max(1, points.size() - 1);
        for (int i = 1; i < points.size(); i++)
        {
            if (cancel.isChanged())
                return PathRequest.createDefault(
                        RouteInstruction.cancelled("hierarchical-cancelled-local-leg"),
                        points.get(i - 1), points.get(i));
            // Leg progress is mapped into 58..97. For example, leg 2 of 4 gives round(19.5) + 58 =
            // 78.
            reportProgress(monitor, (int) Math.round(i * 39.0 / Math.max(1, totalLegs)) + 58,
                    i, totalLegs, "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0443\u0447\u0430\u0441\u0442\u043e\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430");
            LatLng legStart = points.get(i - 1);
            LatLng legEnd = points.get(i);
            List<LatLng> legPath;
            RouteInstruction part = null;
            boolean clear = false;
            // A missing endpoint leaves clear false, so the leg goes to planning instead of being
            // taken straight.
            if (legStart != null && legEnd != null)
            {
                // Walk the grid cells along the straight line between the two points.
                int startCell = grid.cellIndex(GeoUtils.lngToMercatorX(legStart.lng),
                        GeoUtils.latToMercatorY(legStart.lat));
                int endCell = grid.cellIndex(GeoUtils.lngToMercatorX(legEnd.lng),
                        GeoUtils.latToMercatorY(legEnd.lat));
                int cols = grid.cols;
                // Cell indices are row-major: the column is the remainder and the row is the
                // quotient by cols.
                int startI = startCell % cols, startJ = startCell / cols;
                int endI = endCell % cols, endJ = endCell / cols;
                int di = endI - startI, dj = endJ - startJ;
                // Sampling at twice the larger cell offset keeps samples at most half a cell
                // apart. For example, an offset of 3 columns and 1 row gives 6 steps and 7
                // samples. A zero offset still gives one step, so the start cell is tested.
                int steps = Math.max(1, Math.max(Math.abs(di), Math.abs(dj)) * 2);
                int lastI = startI, lastJ = startJ;
                clear = true;
                for (int s = 0; s <= steps; s++)
                {
                    double ff = s / (double) steps;
                    int x = clamp((int) Math.round(startI + di * ff), 0, cols - 1);
                    int y = clamp((int) Math.round(startJ + dj * ff), 0, grid.rows - 1);
                    // When both column and row change between samples, the two cells at the shared
                    // corner are also tested. This stops the line from passing diagonally between
                    // two obstacles that touch only at a corner.
                    if (grid.isObstacle(grid.index(x, y)) ||
                        (x != lastI && y != lastJ &&
                         (grid.isObstacle(grid.index(x, lastJ)) ||
                          grid.isObstacle(grid.index(lastI, y)))))
                    {
                        clear = false;
                        break;
                    }
                    lastI = x;
                    lastJ = y;
                }
            }
            if (clear)
            {
                straight++;
                legPath = new ArrayList<>(2);
                legPath.add(legStart);
                legPath.add(legEnd);
            }
            else
            {
                planned++;
                // Only the first leg requires a dock and only the last leg is the final target.
                boolean requiresDock = i == 1;
                boolean finalTarget = i == points.size() - 1;
                part = planSection(legStart, legEnd, navigator, vessel, cancel,
                        mercatorScale, 0, requiresDock, finalTarget, true);
                if (!part.isComplexTurn() && isSnapFailure(part))
                {
                    // On a snap failure the leg end is moved forward to later points, up to
                    // 10000.0 in LatLng.distance from the leg start. On success the loop index
                    // jumps to that point, so the skipped points never become anchors. legEnd
                    // keeps the last tried candidate even when every attempt fails, and the
                    // failure is reported against it.
                    for (int candidate = i + 1; candidate < points.size(); candidate++)
                    {
                        LatLng candidatePoint = points.get(candidate);
                        if (LatLng.distance(legStart, candidatePoint) > 10000.0) break;
                        boolean candidateStart = i == 1;
                        boolean candidateEnd = candidate == points.size() - 1;
                        legEnd = candidatePoint;
                        part = planSection(
                                legStart, legEnd, navigator, vessel, cancel,
                                mercatorScale, 0, candidateStart, candidateEnd, true);
                        if (cancel.isChanged())
                            return PathRequest.createDefault(
                                    RouteInstruction.cancelled("hierarchical-cancelled-merging-unsafe-anchor"),
                                    legStart, legEnd);
                        if (part.isComplexTurn())
                        {
                            i = candidate;
                            break;
                        }
                        if (!isSnapFailure(part)) break;
                    }
                }
                if (part.isComplexTurn())
                {
                    legPath = part.primaryNames;
                }
                else
                {
                    return PathRequest.createDefault(part, legStart, legEnd);
                }
            }

            // Turn markers are taken only from a planned section that starts the path; later legs
            // never add any.
            if (path.isEmpty() && part != null && part.hasTwoArrows())
                turnMarkers.addAll(part.arrows);
            if (path.isEmpty()) {
                addAllDistinctPoints(path, legPath);
            } else if (vessel.turnRadius <= 1e-6) {
                addAllDistinctPoints(path, legPath);
            } else {
                // The new leg is joined at the shared anchor by re-checking the seam.
                if (path.size() < 2 || legPath.size() < 2) {
                    return PathRequest.createDefault(RouteInstruction.of("Не удалось проверить стык участков",
                            "hierarchical-short-section-at-seam",
                            vessel.freeUnderKeel(),
                            mercatorScale, LatLng.distance(legStart, legEnd)), legStart, legEnd);
                }
                // The seam is previousAnchor, the shared junction and the second point of the new
                // leg, so both sides need at least two points.
                LatLng previousAnchor = Helpers.getFromEnd(path, 2);
                LatLng junctionAnchor = Helpers.getFromEnd(path, 1);
                LatLng nextAnchor = legPath.get(1);
                ArrayList<LatLng> candidateJoint = new ArrayList<>();
                candidateJoint.add(previousAnchor);
                candidateJoint.add(junctionAnchor);
                candidateJoint.add(nextAnchor);

                // The seam is checked as a three-point section around the shared anchor.
                Chart rawJoint = navigator.buildRoute(previousAnchor, nextAnchor,
                        vessel, cancel);
                RouteInstruction jointPart = Rasterizer.checkFragment(candidateJoint, rawJoint,
                        vessel, mercatorScale, cancel);
                boolean simplified = false;
                // With at least three points on each side, a wider candidate that bypasses the
                // junction is tried. It replaces the seam only if it is more than 0.5 shorter than
                // the checked seam plus its two context links.
                if (jointPart.isComplexTurn() && path.size() >= 3 && legPath.size() >= 3) {
                    LatLng firstContext = Helpers.getFromEnd(path, 3);
                    LatLng secondContext = legPath.get(2);
                    ArrayList<LatLng> wideCandidate = new ArrayList<>(4);
                    wideCandidate.add(firstContext);
                    wideCandidate.add(previousAnchor);
                    wideCandidate.add(nextAnchor);
                    wideCandidate.add(secondContext);
                    RouteInstruction wideJoint = Rasterizer.checkFragment(wideCandidate,
                            navigator.routeForBounds(computeSearchBounds(wideCandidate, vessel, 50.0), vessel, cancel),
                            vessel, mercatorScale, cancel);
                    if (cancel.isChanged())
                        return PathRequest.createDefault(
                                RouteInstruction.cancelled("hierarchical-cancelled-simplifying-seam"),
                                previousAnchor, nextAnchor);
                    double currentJointLength = pathLength(jointPart.primaryNames) +
                            LatLng.distance(firstContext, previousAnchor) +
                            LatLng.distance(nextAnchor, secondContext);
                    if (wideJoint.isComplexTurn() &&
                            pathLength(wideJoint.primaryNames) + 0.5 < currentJointLength) {
                        // Removes the junction and previousAnchor, leaving firstContext as the
                        // last point. That is why wideJoint is appended from index 1 and the leg
                        // from index 3, past secondContext.
                        int previousIndex = path.size() - 1;
                        path.remove(previousIndex);
                        path.remove(previousIndex - 1);
                        for (int k = 1; k < wideJoint.primaryNames.size(); k++) {
                            addDistinctPoint(path, wideJoint.primaryNames.get(k));
                        }
                        for (int k = 3; k < legPath.size(); k++) {
                            addDistinctPoint(path, legPath.get(k));
                        }
                        simplified = true;
                    }
                }
                boolean attached = false;
                if (!jointPart.isComplexTurn()) {
                    String jointReason = sanitizeLabel(jointPart.subtitle);
                    // When the seam fails, the rest of the leg is replanned from previousAnchor,
                    // dropping the junction point.
                    RouteInstruction jointRecovery = planSection(previousAnchor,
                            legEnd, navigator, vessel, cancel, mercatorScale, 0,
                            false, i == points.size() - 1, true);
                    if (jointRecovery.isComplexTurn()) {
                        List<LatLng> recoveryLeg = jointRecovery.primaryNames;
                        if (recoveryLeg.size() >= 2) {
                            // With only two points, path holds the start and the junction.
                            // Removing the junction leaves previousAnchor, which is recovery index
                            // 0.
                            if (path.size() == 2) {
                                path.remove(path.size() - 1);
                                for (int k = 1; k < recoveryLeg.size(); k++) {
                                    addDistinctPoint(path, recoveryLeg.get(k));
                                }
                                attached = true;
                            } else {
                                LatLng firstContext = Helpers.getFromEnd(path, 3);
                                ArrayList<LatLng> seamCandidate = new ArrayList<>();
                                seamCandidate.add(firstContext);
                                seamCandidate.add(previousAnchor);
                                seamCandidate.add(recoveryLeg.get(1));
                                Chart rawSeamRecovery = navigator.buildRoute(
                                        firstContext, recoveryLeg.get(1), vessel, cancel);
                                RouteInstruction seamRecovery = Rasterizer.checkFragment(
                                        seamCandidate, rawSeamRecovery, vessel, mercatorScale, cancel);
                                if (seamRecovery.isComplexTurn()) {
                                    // Drops the junction and previousAnchor. seamRecovery starts
                                    // at firstContext and is checked up to recoveryLeg index 1, so
                                    // the leg continues from index 2.
                                    path.remove(path.size() - 1);
                                    path.remove(path.size() - 1);
                                    for (int k = 1; k < seamRecovery.primaryNames.size(); k++) {
                                        addDistinctPoint(path, seamRecovery.primaryNames.get(k));
                                    }
                                    for (int k = 2; k < recoveryLeg.size(); k++) {
                                        addDistinctPoint(path, recoveryLeg.get(k));
                                    }
                                    attached = true;
                                } else {
                                    // Keeps the original title but records both the initial and
                                    // the recovery reason in the subtitle.
                                    jointPart = RouteInstruction.of(jointPart.title,
                                            "initial=" + jointReason + " recovery-seam=" + sanitizeLabel(seamRecovery.subtitle),
                                            vessel.freeUnderKeel(), mercatorScale,
                                            LatLng.distance(previousAnchor, nextAnchor));
                                }
                            }
                            if (attached) {
                                part = jointRecovery;
                                legPath = recoveryLeg;
                            }
                        } else {
                            jointPart = RouteInstruction.of(jointPart.title,
                                    "initial=" + jointReason + " recovery=" + sanitizeLabel(jointRecovery.subtitle),
                                    vessel.freeUnderKeel(), mercatorScale,
                                    LatLng.distance(previousAnchor, nextAnchor));
                        }
                    } else {
                        jointPart = RouteInstruction.of(jointPart.title,
                                "initial=" + jointReason + " recovery=" + sanitizeLabel(jointRecovery.subtitle),
                                vessel.freeUnderKeel(), mercatorScale,
                                LatLng.distance(previousAnchor, nextAnchor));
                    }
                    if (!attached) {
                        return PathRequest.createDefault(jointPart, previousAnchor, nextAnchor);
                    }
                }
                if (!simplified && !attached) {
                    // Default join: the junction is replaced by the checked seam, whose first
                    // point, previousAnchor, is already in path. The leg resumes after nextAnchor
                    // at index 2.
                    path.remove(path.size() - 1);
                    for (int k = 1; k < jointPart.primaryNames.size(); k++)
                        addDistinctPoint(path, jointPart.primaryNames.get(k));
                    for (int k = 2; k < legPath.size(); k++)
                        addDistinctPoint(path, legPath.get(k));
                }
            }
            // Labels, the audible flag and the scale come only from planned legs; straight legs
            // contribute nothing.
            if (part != null)
            {
                labels.addAll(part.waypoints);
                audible |= part.isDirectional;
                maxScale = maxValid(maxScale, part.startLongitude);
            }
        }
        return PathRequest.createFromParts(path, turnMarkers, labels, maxScale,
                straight, planned, audible);
    }

    /**
     * Replans the part of the route around each conflict found against the reference, up
     * to eight times, and reports a section failure when a conflict cannot be repaired.
     */
    public static PathRequest repairCardinalRoute(PathRequest route,
                                               RouteBuilder navigator,
                                               VesselSettings vessel,
                                               RouteChangeChecker cancel,
                                               ArrayList<LatLng> reference)
    {
        if (reference == null || reference.isEmpty()) return route;
        ArrayList<LatLng> anchors = new ArrayList<>(route.waypoints);
        LinkedHashSet<String> labels = route.tags;
        ArrayList<LatLng> markers = route.segments;
        // At most eight replans are made. A conflict still present afterwards is reported as an
        // attempt-limit failure.
        for (int pass = 0; pass < 8; pass++)
        {
            if (cancel.isChanged())
                return PathRequest.createDefault(
                        RouteInstruction.cancelled("hierarchical-cardinal-repair-cancelled"),
                        null, null);
            ByteCursor conflict = buildRouteResult(anchors, reference);
            if (conflict == null)
                return PathRequest.createFromParts(anchors, new ArrayList<>(markers),
                        new LinkedHashSet<>(labels), route.maxCost, route.mode,
                        route.limit, route.reverse);
            int sample = Math.max(0, conflict.position);
            RouteBounds problem = (RouteBounds) conflict.source;
            // Anchors are measured in Mercator coordinates from (minLongitude, minLatitude) of the
            // conflict bounds, with a radius of 1.25 times its maxLatitude, as the fields stand.
            double searchRadius = problem.maxLatitude * 1.25;

            // Widen the section around the conflict point in both directions.
            double centerX = problem.minLongitude, centerY = problem.minLatitude;
            int areaStart = sample;
            // Walks back while anchors stay inside the radius; the negated comparison also stops
            // on a NaN distance. One more anchor outside the circle is then taken as the fixed
            // start.
            while (areaStart > 0)
            {
                LatLng candidate = anchors.get(areaStart);
                double dx = GeoUtils.lngToMercatorX(candidate.lng) - centerX;
                double dy = GeoUtils.latToMercatorY(candidate.lat) - centerY;
                if (!(Math.hypot(dx, dy) <= searchRadius)) break;
                areaStart--;
            }
            areaStart = Math.max(0, areaStart - 1);
            // The forward walk starts one past the conflict position, and after it one more anchor
            // is taken as the fixed end.
            int areaEnd = Math.min(anchors.size() - 1, conflict.position + 1);
            while (areaEnd < anchors.size() - 1)
            {
                LatLng candidate = anchors.get(areaEnd);
                double dx = GeoUtils.lngToMercatorX(candidate.lng) - centerX;
                double dy = GeoUtils.latToMercatorY(candidate.lat) - centerY;
                if (!(Math.hypot(dx, dy) <= searchRadius)) break;
                areaEnd++;
            }
            areaEnd = Math.min(anchors.size() - 1, areaEnd + 1);
            // Without an anchor on each side there is nothing to replan between.
            if (areaEnd <= areaStart + 1)
                return sectionFailure(anchors, areaStart, areaEnd, vessel,
                        route.maxCost, "cardinal-repair-missing-outside-anchors");

            // Anchors areaStart..areaEnd inclusive are replaced, and the replan runs between the
            // first and last of them. subList is a view of anchors, so an independent copy is
            // passed on.
            List<LatLng> replacementAnchors = anchors.subList(areaStart, areaEnd + 1);
            ArrayList<LatLng> replacementReference =
                    new ArrayList<>(replacementAnchors);
            BoundingBox area = computeSearchBounds(replacementReference, vessel,
                    1500.0);
            Chart patch = navigator.routeForBounds(area, vessel, cancel);
            VesselSettings patchSettings = vessel.copy();
            // Restricted and drying areas are turned off only on patchSettings; vessel itself is
            // not assigned here.
            patchSettings.allowRestricted = false;
            patchSettings.allowDrying = false;
            RouteInstruction local = Rasterizer.planRoute(replacementReference.get(0),
                    Helpers.getFromEnd(replacementReference, 1), patch,
                    patchSettings, cancel, route.maxCost);
            if (cancel.isChanged())
                return PathRequest.createDefault(
                        RouteInstruction.cancelled("hierarchical-cardinal-replan-cancelled"),
                        replacementReference.get(0),
                        Helpers.getFromEnd(replacementReference, 1));
            List<LatLng> replacement = local.primaryNames;
            RouteBounds side = null;
            // Side regions are computed only for a successful replan of at least two points on a
            // ready patch. The size check also keeps the mean-latitude division away from zero.
            if (local.isComplexTurn() && replacement != null && replacement.size() >= 2 &&
                patch.isReady())
            {
                double lat = 0.0;
                for (LatLng value : replacement) lat += value.lat;
                double replacementScale = Rasterizer.mercatorScale(
                        lat / replacement.size());
                ArrayList side_regions = (ArrayList) computeLayout(patch, patchSettings,
                        route.maxCost, replacementScale).label;
                side = Rasterizer.findNearestSegment(replacement, side_regions, replacementScale);
            }
            // A failed replan, or a replacement for which a nearest side segment is still found,
            // ends the repair as a section failure.
            if (!local.isComplexTurn() || side != null)
            {
                String reason = local.isComplexTurn()
                        ? "cardinal-repair-side-remains segment=" + side.zones
                        : "cardinal-repair-local=" + local.subtitle;
                return sectionFailure(anchors, areaStart, areaEnd, vessel,
                        route.maxCost, reason);
            }
            // The result holds anchors before areaStart, then the replacement, then anchors after
            // areaEnd. Duplicates at the joins are dropped by the distinct-point helpers.
            ArrayList<LatLng> merged = new ArrayList<>(anchors.size() - replacementAnchors.size() + replacement.size());
            for (int i = 0; i < areaStart; i++) addDistinctPoint(merged, anchors.get(i));
            addAllDistinctPoints(merged, replacement);
            for (int i = areaEnd + 1; i < anchors.size(); i++) {
                addDistinctPoint(merged, anchors.get(i));
            }
            anchors = merged;
        }
        ByteCursor stillInvalid = buildRouteResult(anchors, reference);
        if (stillInvalid != null)
        {
            int evidencePosition = stillInvalid.position;
            return sectionFailure(anchors, evidencePosition, evidencePosition + 1,
                    vessel, route.maxCost, "cardinal-repair-attempt-limit");
        }
        return PathRequest.createFromParts(anchors, new ArrayList<>(markers),
                new LinkedHashSet<>(labels), route.maxCost, route.mode, route.limit,
                route.reverse);
    }

    public static void reportProgress(ByteCursor monitor, int progress,
                                       int pointNumber, int pointTotal, String mode)
    {
        if (monitor == null) return;
        // Progress is clamped to 0..100 and both counts are raised to at least 1; a null monitor
        // is ignored.
        monitor.reportProgress(Math.max(0, Math.min(100, progress)),
                Math.max(1, pointNumber), Math.max(1, pointTotal), mode);
    }

    public static void reportSimpleProgress(ByteCursor monitor, int progress, String mode)
    {
        if (monitor == null) return;
        monitor.reportProgress(Math.max(0, Math.min(100, progress)), 1, 1, mode);
    }


    public static BestChoice findNearestPassableCell(RouteGrid grid,
                                               double mx, double my,
                                               byte[] allowed,
                                               boolean expand)
    {
        int start = grid.cellIndex(mx, my);
        // The start cell is returned at distance 0 when it is safe and allowed. allowed is indexed
        // by cell, and null allows every cell.
        if (grid.isSafe(start) && (allowed == null || allowed[start] != 0))
            return new BestChoice(start, 0.0);
        // Without expansion, or for a start outside the grid or on an invalid cell, the result is
        // (-1, NaN).
        if (!expand || start < 0 || start >= grid.cellCount || grid.valid[start] == 0)
            return new BestChoice(-1, Double.NaN);
        double best = Double.POSITIVE_INFINITY;
        int winner = -1;
        // Full scan over every cell, comparing squared distances. The root is taken once at the
        // end and divided by grid.tolerance.
        for (int j = 0; j < grid.rows; j++)
        {
            double y = grid.rowY(j);
            for (int i = 0; i < grid.cols; i++)
            {
                int id = grid.index(i, j);
                if (!grid.isSafe(id) || (allowed != null && allowed[id] == 0))
                    continue;
                double dx = grid.columnX(i) - mx;
                double dy = y - my;
                double dist2 = dx * dx + dy * dy;
                // A strict comparison keeps the first cell found on ties, which is the lowest row
                // and then the lowest column.
                if (!(dist2 >= best))
                {
                    best = dist2;
                    winner = id;
                }
            }
        }
        return winner < 0
                ? new BestChoice(-1, Double.NaN)
                : new BestChoice(winner, Math.sqrt(best) / grid.tolerance);
    }

    public static double pathLength(java.util.List<LatLng> path)
    {
        // A null path or one with fewer than two points has length 0.
        if (path == null) return 0.0;
        double sum = 0.0;
        for (int i = 1; i < path.size(); i++)
            sum += LatLng.distance(path.get(i - 1), path.get(i));
        return sum;
    }


    public static RouteBranch createCandidate(ArrayList<LatLng> path,
                                                int[] points,
                                                VesselSettings vessel,
                                                int decisionPlace)
    {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        double sumLat = 0;
        for (LatLng p : path)
        {
            double mx = GeoUtils.lngToMercatorX(p.lng);
            double my = GeoUtils.latToMercatorY(p.lat);
            minX = Math.min(minX, mx); minY = Math.min(minY, my);
            maxX = Math.max(maxX, mx); maxY = Math.max(maxY, my);
            sumLat += p.lat;
        }
        double pav = sumLat / path.size();
        // Example: a swath of 50 gives 400, and at mean latitude 60 latScaleFactor is 2.0, so 800
        // on each side. An empty path gives a NaN mean latitude.
        double margin = vessel.requiredSwathWidth() + 350;
        double sLat = latScaleFactor(pav);
        margin *= sLat;
        return new RouteBranch(path, points,
                new BoundingBox(minX - margin, minY - margin,
                        maxX + margin, maxY + margin), decisionPlace);
    }


    public static BoundingBox computeSearchBounds(ArrayList<LatLng> points,
                                               VesselSettings vessel,
                                               double minLocalMargin)
    {
        // west and north hold the smallest Mercator X and Y, and east and south the largest, as
        // the names stand.
        double west=Double.POSITIVE_INFINITY, north=Double.POSITIVE_INFINITY;
        double east=Double.NEGATIVE_INFINITY, south=Double.NEGATIVE_INFINITY;
        double latSum=0;
        for (LatLng point : points)
        {
            double mx=GeoUtils.lngToMercatorX(point.lng), my=GeoUtils.latToMercatorY(point.lat);
            west=Math.min(west,mx); north=Math.min(north,my);
            east=Math.max(east,mx); south=Math.max(south,my); latSum+=point.lat;
        }
        // Margin: the largest of the given minimum, four swath widths and two turn radii.
        double turnMargin=vessel.turnRadius*2.0;
        // Example: swath 30, turn radius 200 and minimum 50 give max(120, 400) = 400, then max(50,
        // 400) = 400. At mean latitude 60, lonScaleFactor doubles it to 800.
        double freeMargin=Math.max(vessel.requiredSwathWidth()*4.0,turnMargin);
        double margin=Math.max(minLocalMargin,freeMargin);
        // max(1, …) avoids dividing by zero, but an empty list keeps the infinite starting
        // extremes and yields an inverted box.
        double avgLat=latSum/Math.max(1,points.size());
        margin*=lonScaleFactor(avgLat);
        return new BoundingBox(west-margin,north-margin,east+margin,south+margin);
    }

    /**
     * If min exceeds max, the result is min.
     */
    public static int clamp(int value,int min,int max)
    {
        return Math.max(min,Math.min(max,value));
    }

}
