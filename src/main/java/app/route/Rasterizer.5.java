package app.route;

import app.actions.Helpers;
import actions.RouteCallback;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class Rasterizer {
    // Largest angle, in radians, that one arc segment of a rounded turn may cover.
    public static final double ARC_STEP_RADIANS = Math.toRadians(5.0);

    /**
     * Rounds each interior vertex of the route with a circular arc of the given radius, working in
     * Mercator x/y. Failures return a labelled callback instead of a partial route.
     */
    public static RouteCallback buildRoundedRoute(ArrayList route, double radius) {
        if (route.size() < 2) {
            return RouteCallback.forLabel("missing-route");
        }
        // With a non-positive radius or only two points there is no corner to round, so the points
        // are returned unchanged.
        if (radius <= 1e-6 || route.size() < 3) {
            ArrayList output = new ArrayList(route);
            return new RouteCallback(4, "", output);
        }
        int n = route.size();
        double[] x = new double[n];
        double[] y = new double[n];
        double[] tangent = new double[n];
        for (int index = 0; index < n; index++) {
            x[index] = GeoUtils.lngToMercatorX(((LatLng) route.get(index)).lng);
            y[index] = GeoUtils.latToMercatorY(((LatLng) route.get(index)).lat);
        }
        for (int turn = 1; turn + 1 < n; turn++) {
            double inX = x[turn] - x[turn - 1];
            double inY = y[turn] - y[turn - 1];
            double outX = x[turn + 1] - x[turn];
            double outY = y[turn + 1] - y[turn];
            double inLen = Math.hypot(inX, inY);
            double outLen = Math.hypot(outX, outY);
            // Legs shorter than one projected unit are rejected here, so the divisions below never
            // divide by zero.
            if (inLen < 1.0 || outLen < 1.0) {
                return RouteCallback.forLabel("degenerate-turn index=" + turn);
            }
            // Rounding can push the cosine slightly outside [-1, 1], where acos returns NaN.
            double angle = Math.acos(Math.max(-1.0, Math.min(1.0, (inX * outX + inY * outY) / (inLen * outLen))));
            // A near-straight bend is left alone when the bend it already makes is gentler than
            // the requested radius.
            if (angle < Math.toRadians(5.0)) {
                double side = Math.abs(inX * outY - inY * outX);
                double chord = Math.hypot(x[turn + 1] - x[turn - 1], y[turn + 1] - y[turn - 1]);
                // Circumradius of the previous, turn and next points: a*b*c / (2*|cross|), since
                // |cross| is twice the triangle area. Collinear points give infinity. The 0.5 is a
                // margin.
                double projectedTurningRadius = (side < 1e-6 ? Double.POSITIVE_INFINITY : inLen * outLen * chord / (2.0 * side))
                        + 0.5;
                if (projectedTurningRadius >= radius) {
                    tangent[turn] = 0.0;
                    continue;
                }
            }
            // Tangent distance from the vertex to where the arc meets each leg. With radius 100, a
            // 90 degree deflection needs 100 on each leg and a 60 degree one about 57.7.
            tangent[turn] = radius * Math.tan(angle * 0.5);
            // A bend close to a U-turn makes tan blow up. The arc must also fit on both legs,
            // within 1e-6.
            if (!isFinite(tangent[turn]) || inLen + 1e-6 < tangent[turn] || outLen + 1e-6 < tangent[turn]) {
                return RouteCallback.forLabel(String.format(Locale.US,
                        "turn=%d angle=%.1f radiusProjected=%.1f tangent=%.1f segments=%.1f/%.1f",
                        Integer.valueOf(turn), Double.valueOf(Math.toDegrees(angle)), Double.valueOf(radius),
                        Double.valueOf(tangent[turn]), Double.valueOf(inLen), Double.valueOf(outLen)));
            }
        }
        // Two arcs that share a leg must not overlap on it. The first and last points keep tangent
        // 0.
        for (int segment = 1; segment + 1 < n; segment++) {
            double length = Math.hypot(x[segment + 1] - x[segment], y[segment + 1] - y[segment]);
            double need = tangent[segment] + tangent[segment + 1];
            if (need > length + 1e-6) {
                return RouteCallback.forLabel(String.format(Locale.US, "adjacent-turns segment=%d occupied=%.1f length=%.1f",
                        segment, need, length));
            }
        }
        ArrayList fillet = new ArrayList();
        appendWaypoint(fillet, (LatLng) route.get(0));
        // This pass recomputes the leg vectors. The first pass already rejected short legs, so the
        // divisions are defined.
        for (int turn = 1; turn + 1 < n; turn++) {
            if (tangent[turn] <= 1e-6) {
                appendWaypoint(fillet, (LatLng) route.get(turn));
                continue;
            }
            double inX = x[turn] - x[turn - 1];
            double inY = y[turn] - y[turn - 1];
            double outX = x[turn + 1] - x[turn];
            double outY = y[turn + 1] - y[turn];
            double inLen = Math.hypot(inX, inY);
            double outLen = Math.hypot(outX, outY);
            double inUx = inX / inLen;
            double inUy = inY / inLen;
            double outUx = outX / outLen;
            double outUy = outY / outLen;
            double turnCross = inUx * outUy - inUy * outUx;
            if (Math.abs(turnCross) < 1e-9) {
                appendWaypoint(fillet, (LatLng) route.get(turn));
                continue;
            }
            double tangentDistance = tangent[turn];
            double entryX = x[turn] - inUx * tangentDistance;
            double entryY = y[turn] - inUy * tangentDistance;
            double exitX = x[turn] + outUx * tangentDistance;
            double exitY = y[turn] + outUy * tangentDistance;
            // A positive cross product is a counterclockwise turn in this x/y frame. The normal
            // turns the incoming direction toward the inside of the bend, which puts the centre
            // one radius from the entry point.
            double side = turnCross > 0.0 ? 1.0 : -1.0;
            double normalX = -inUy * side;
            double normalY = inUx * side;
            double centerX = entryX + normalX * radius;
            double centerY = entryY + normalY * radius;
            double startAngle = Math.atan2(entryY - centerY, entryX - centerX);
            double endAngle = Math.atan2(exitY - centerY, exitX - centerX);
            // The sweep is forced to follow the turn direction and is never zero.
            double sweep = endAngle - startAngle;
            if (side > 0.0) {
                while (sweep <= 0.0) {
                    sweep += Math.PI * 2;
                }
            } else {
                while (sweep >= 0.0) {
                    sweep -= Math.PI * 2;
                }
            }
            // Arcs over a half circle are refused.
            if (Math.abs(sweep) > Math.PI + 1e-5) {
                return RouteCallback.forLabel("unsupported-turn-sweep index=" + turn);
            }
            appendWaypoint(fillet,
                    new LatLng(GeoUtils.mercatorYToLat(entryY), GeoUtils.xToLng(entryX)));
            // There is at least one point inside the arc. A 90 degree sweep gives 18 steps, so 17
            // interior points between the entry and exit points.
            int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / ARC_STEP_RADIANS));
            for (int step = 1; step < steps; step++) {
                double angle = (double) step / steps * sweep + startAngle;
                double projectedX = centerX + radius * Math.cos(angle);
                double projectedY = centerY + radius * Math.sin(angle);
                appendWaypoint(fillet,
                        new LatLng(GeoUtils.mercatorYToLat(projectedY), GeoUtils.xToLng(projectedX)));
            }
            appendWaypoint(fillet,
                    new LatLng(GeoUtils.mercatorYToLat(exitY), GeoUtils.xToLng(exitX)));
            // The output size is checked after each rounded turn.
            if (fillet.size() > 256) {
                return RouteCallback.forLabel("rounded-route-output-point-limit");
            }
        }
        appendWaypoint(fillet, (LatLng) route.get(route.size() - 1));
        return new RouteCallback(4, "", fillet);
    }

    /**
     * Element i is the distance along the route up to point i, and element 0 is 0. An empty route
     * gives an empty array.
     */
    public static double[] cumulativeDistances(ArrayList route) {
        double[] output = new double[route.size()];
        for (int index = 1; index < route.size(); index++) {
            output[index] = output[index - 1]
                    + LatLng.distance((LatLng) route.get(index - 1),
                    (LatLng) route.get(index));
        }
        return output;
    }

    public static double totalLength(ArrayList route) {
        double total = 0.0;
        for (int index = 1; index < route.size(); index++) {
            total += LatLng.distance((LatLng) route.get(index - 1),
                    (LatLng) route.get(index));
        }
        return total;
    }

    /**
     * Prefix sums with one extra slot: output[b] - output[a] counts the points in [a, b) that lie
     * near any obstacle. Each point counts at most once.
     */
    public static int[] prefixCollisionCounts(TileGrid grid, ArrayList route) {
        int[] output = new int[route.size() + 1];
        if (grid == null || route.isEmpty() || grid.sFlags.isEmpty()) {
            return output;
        }
        for (int index = 0; index < route.size(); index++) {
            int collision = 0;
            double x = GeoUtils.lngToMercatorX(((LatLng) route.get(index)).lng);
            double y = GeoUtils.latToMercatorY(((LatLng) route.get(index)).lat);
            Iterator it = grid.sFlags.iterator();
            while (it.hasNext()) {
                Obstacle obstacle = (Obstacle) it.next();
                // The near radius is four obstacle radii, but never less than eight cells.
                double limit = Math.max(obstacle.radius * 4.0, grid.cellStep * 8.0);
                double dx = x - obstacle.centerX;
                double dy = y - obstacle.centerY;
                // The box test filters cheaply before the squared-distance test.
                if (Math.abs(dx) <= limit && Math.abs(dy) <= limit && (dx * dx + dy * dy <= limit * limit)) {
                    collision = 1;
                    break;
                }
            }
            output[index + 1] = output[index] + collision;
        }
        return output;
    }

    /**
     * Decides whether the straight shortcut a-b may replace route points fromIndex..toIndex.
     */
    public static boolean isSegmentClear(TileGrid grid, ArrayList route, int fromIndex, int toIndex,
                                         double ax, double ay, double bx, double by, boolean isFinalSegment,
                                         boolean isDrafted) {
        // A shortcut spanning a single original segment changes nothing.
        if (grid == null || toIndex <= fromIndex + 1) {
            return true;
        }
        Iterator iterator = grid.uList.iterator();
        while (iterator.hasNext()) {
            Ray ray = (Ray) iterator.next();
            // Rays the shortcut does not reach, as judged by isWithinReach, cannot reject it.
            double signedOffset = projectOntoBarrier(ax, ay, bx, by, ray);
            if (!isWithinReach(grid, signedOffset)) {
                continue;
            }
            double bestAlong = Double.NaN;
            double bestDist2 = Double.POSITIVE_INFINITY;
            // Finds where the original stretch passes closest to the ray origin, and its offset
            // along the ray.
            for (int index = fromIndex + 1; index <= toIndex; index++) {
                LatLng previous = (LatLng) route.get(index - 1);
                LatLng current = (LatLng) route.get(index);
                double x0 = GeoUtils.lngToMercatorX(previous.lng);
                double y0 = GeoUtils.latToMercatorY(previous.lat);
                double x1 = GeoUtils.lngToMercatorX(current.lng);
                double y1 = GeoUtils.latToMercatorY(current.lat);
                double sdx = x1 - x0;
                double sdy = y1 - y0;
                double len2 = sdx * sdx + sdy * sdy;
                double u = len2 <= 1e-6 ? 0.0 : (sdx * (ray.x - x0) + sdy * (ray.y - y0)) / len2;
                u = Math.max(0.0, Math.min(1.0, u));
                double px = x0 + sdx * u - ray.x;
                double py = y0 + sdy * u - ray.y;
                double d2 = px * px + py * py;
                if (d2 < bestDist2) {
                    bestDist2 = d2;
                    bestAlong = px * ray.dx + py * ray.dy;
                }
            }
            // The negated test also catches NaN. An original stretch outside the ray's reach gets
            // NaN.
            if (!(bestDist2 <= ray.reach * ray.reach)) {
                bestAlong = Double.NaN;
            }
            if (!isWithinReach(grid, bestAlong)) {
                return false;
            }
        }
        int startX = grid.roundColumn(ax);
        int startY = grid.roundRow(ay);
        int endX = grid.roundColumn(bx);
        int endY = grid.roundRow(by);
        // Samples twice per cell along the longer axis. Endpoints 3 columns and 5 rows apart give
        // 10 steps and 11 samples.
        int steps = Math.max(1, Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) * 2);
        for (int step = 0; step <= steps; step++) {
            double t = step / (double) steps;
            double cropX = Helpers.lerp(bx, ax, t, ax);
            double cropY = Helpers.lerp(by, ay, t, ay);
            int crop = grid.indexOf(cropX, cropY);
            // The route point at the same fraction of the original stretch is the one each
            // shortcut sample is compared with.
            LatLng routePoint = (LatLng) route.get(fromIndex + (int) Math.round((toIndex - fromIndex) * t));
            int exact = grid.indexOf(GeoUtils.lngToMercatorX(routePoint.lng),
                    GeoUtils.latToMercatorY(routePoint.lat));
            // Bytes are read unsigned. A shortcut cell must not score worse on any layer than the
            // matching route cell.
            if ((grid.seen[crop] & 255) > (grid.seen[exact] & 255)) {
                return false;
            }
            if ((grid.visited[crop] & 255) >= 240 && (grid.visited[exact] & 255) < 240) {
                return false;
            }
            if ((grid.open[crop] & 255) < (grid.open[exact] & 255)) {
                return false;
            }
            // Closed cells are not checked on the final segment, and one-way flags are not checked
            // on the final or a drafted segment.
            if (!isFinalSegment && (grid.closedCells[crop] & 255) > (grid.closedCells[exact] & 255)) {
                return false;
            }
            if (!isFinalSegment && !isDrafted && oneWayFlag(grid, crop) > oneWayFlag(grid, exact)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the offset along the ray from its origin to the nearest point of a-b. Returns NaN
     * when that point is beyond reach. A zero-length segment uses a.
     */
    public static double projectOntoBarrier(double ax, double ay, double bx, double by, Ray ray) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double u = len2 <= 1e-6 ? 0.0 : (dx * (ray.x - ax) + dy * (ray.y - ay)) / len2;
        u = Math.max(0.0, Math.min(1.0, u));
        double px = ax + dx * u - ray.x;
        double py = ay + dy * u - ray.y;
        if (!(px * px + py * py <= ray.reach * ray.reach)) {
            return Double.NaN;
        }
        return px * ray.dx + py * ray.dy;
    }

    public static boolean isCorridorClear(Chart chart, double requiredDepth, double ax, double ay,
                                          double bx, double by, double lateral, double corridor, TileGrid grid) {
        // Without depth data or a positive, finite corridor, nothing counts as clear.
        if (chart == null || chart.depthAreas.isEmpty() || !isFinite(requiredDepth)
                || !isFinite(corridor) || corridor <= 0.0) {
            return false;
        }
        double dx = bx - ax;
        double dy = by - ay;
        double length = Math.hypot(dx, dy);
        double ux = length <= 1e-6 ? 0.0 : dx / length;
        // (uy, ux) is the segment direction turned 90 degrees, so the side probes sit
        // perpendicular to it.
        double uy = length <= 1e-6 ? 0.0 : -dy / length;
        double maxStep = corridor * 8.0;
        double desiredStep = maxStep;
        if (grid != null) {
            desiredStep = Math.max(corridor, grid.cellStep * 0.5);
        }
        // The step is never below the corridor width and at most eight widths. With corridor 10
        // and cell step 50 the step is 25, so a length of 100 gives 4 steps and 5 positions.
        int samples = Math.max(1, (int) Math.ceil(length / Math.max(corridor, Math.min(maxStep, desiredStep))));
        // Wide corridors are probed on the centre line and on both sides.
        int probes = lateral > 0.25 ? 3 : 1;
        for (int sample = 0; sample <= samples; sample++) {
            double base = sample / (double) samples;
            double px = ax + dx * base;
            double py = ay + dy * base;
            for (int probe = 0; probe < probes; probe++) {
                double side = probe == 1 ? lateral : probe == 2 ? -lateral : 0.0;
                double probeX = px + uy * side;
                double probeY = py + ux * side;
                boolean covered = false;
                for (DepthArea area : (List<DepthArea>) chart.depthAreas) {
                    // Each probe must fall inside some usable area that is no shallower than
                    // required. The bounds test filters cheaply before the polygon test.
                    if (area != null && area.isUsable() && !isShallower(area.depth, requiredDepth)
                            && area.bounds.contains(probeX, probeY) && containsPoint(probeX, probeY, area.polygon)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flagging at push time keeps duplicates out, so the frontier never needs more than cellCount
     * slots. Returns the new size.
     */
    public static int markReachable(TileGrid grid, int[] frontier, int frontierSize, int cellIndex) {
        if (cellIndex < 0 || cellIndex >= grid.cellCount || grid.cost[cellIndex] == 0 || grid.flagged[cellIndex] != 0) {
            return frontierSize;
        }
        grid.flagged[cellIndex] = 1;
        frontier[frontierSize] = cellIndex;
        return frontierSize + 1;
    }

    public static double segmentDistance(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        double d1 = cross(cx, cy, dx, dy, ax, ay);
        double d2 = cross(cx, cy, dx, dy, bx, by);
        double d3 = cross(ax, ay, bx, by, cx, cy);
        double d4 = cross(ax, ay, bx, by, dx, dy);
        int s1 = orientation(d1, cx, cy, dx, dy, ax, ay);
        int s2 = orientation(d2, cx, cy, dx, dy, bx, by);
        int s3 = orientation(d3, ax, ay, bx, by, cx, cy);
        int s4 = orientation(d4, ax, ay, bx, by, dx, dy);
        // Opposite signs mean each segment straddles the other's line. A zero sign with the point
        // inside the other's bounds is a touching endpoint.
        if ((s1 * s2 < 0 && s3 * s4 < 0)
                || (s1 == 0 && isInsideBounds(cx, cy, dx, dy, ax, ay))
                || (s2 == 0 && isInsideBounds(cx, cy, dx, dy, bx, by))
                || (s3 == 0 && isInsideBounds(ax, ay, bx, by, cx, cy))
                || (s4 == 0 && isInsideBounds(ax, ay, bx, by, dx, dy))) {
            return 0.0;
        }
        // Segments that do not meet are closest at one of the four endpoints.
        return Math.min(
                Math.min(distanceToSegment(ax, ay, cx, cy, dx, dy), distanceToSegment(bx, by, cx, cy, dx, dy)),
                Math.min(distanceToSegment(cx, cy, ax, ay, bx, by), distanceToSegment(dx, dy, ax, ay, bx, by)));
    }

    public static void addClearanceMessage(ArrayList messages, OptionalAnchor result, boolean isStart) {
        // Shifts of one metre or less are not reported. The distance is printed in whole metres.
        if (!result.isPresent() || result.zoom <= 1.0) {
            return;
        }
        messages.add(String.format(
                Locale.US,
                isStart
                        ? "Серый начальный отрезок длиной %.0f м ведет от исходной позиции к ближайшей подтвержденной безопасной воде. По этому отрезку нельзя следовать как по судоходному маршруту."
                        : "Точка назначения перенесена на ближайшую подтвержденную безопасную воду на %.0f м.",
                Double.valueOf(result.zoom)));
    }
}
