package app.route;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Path search over a {@link TileGrid} and diagnostics for blocked routes.
 */
public abstract class Rasterizer {

    public static final int GRID_LIMIT;

    public static final double DISTANCE_TOLERANCE;

    /** Squared distance from the centre of {@code cell} to the point ({@code x}, {@code y}). */
    public static double squaredDistanceToCell(TileGrid grid, int cell, double x, double y) {
        // Cells are numbered row-major. With 10 columns, cell 23 is column 3, row 2.
        int columns = grid.columns;
        int column = cell % columns;
        int row = cell / columns;
        double dx = grid.columnCoordinate(column) - x;
        double dy = grid.rowCoordinate(row) - y;
        return dy * dy + dx * dx;
    }

    /**
     * Parses the digits that directly follow {@code key} in {@code text}.
     *
     * @return the number, or -1 if the key is missing, has no digits after it or the number does not fit
     */
    public static int parseNumberAfter(String text, String key) {
        // Only the first occurrence of the key is read, and no sign is accepted, so -1 cannot be a
        // parsed value.
        int keyIndex = text.indexOf(key);
        if (keyIndex >= 0) {
            int start = key.length() + keyIndex;
            int end;
            for (end = start; end < text.length() && Character.isDigit(text.charAt(end)); end++) {}
            if (end != start) {
                try {
                    // Text "id=42x" with key "id=" gives 42. A run of digits too long for an int
                    // ends in the catch and gives -1.
                    return Integer.parseInt(text.substring(start, end));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Whether the point keeps at least the required clearance from every active hazard,
     * with distances divided by {@code scale}.
     */
    public static boolean isClearOfHazards(double x, double y, double scale, Chart chart, VesselSettings settings) {
        // Null and inactive hazards are ignored, and an empty hazard list gives true.
        for (Hazard2 hazard : chart.hazards) {
            if (hazard != null && hazard.isActive()) {
                double required = Clearances.hazardClearance(settings, hazard);
                // The 0.25 added in scaled units lets a point sit up to a quarter unit inside the
                // required clearance and still count as clear.
                if (Math.hypot(x - hazard.x, y - hazard.y) / scale + 0.25 < required) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Cross product of (b - a) and (p - a), with the sign telling on which side of a-b the point p lies. */
    public static double crossProduct(double ax, double ay, double bx, double by, double px, double py) {
        // With a = (0,0), b = (1,0) and p = (0,1) this gives -1. It is 0 when p lies on the line
        // through a and b.
        return (by - ay) * (px - ax) - (bx - ax) * (py - ay);
    }

    /**
     * A* search over the grid's passable cells from {@code start} to {@code goal}, with per-cell
     * costs and a shortcut to the grandparent cell when the straight line to it is cheaper.
     *
     * @return the cell path from start to goal, or an empty array if unreachable or cancelled
     */
    public static int[] shortestPath(TileGrid grid, int start, int goal, RouteChangeChecker cancel) {
        int count = grid.cellCount;
        float[] g = new float[count];
        float[] f = new float[count];
        int[] prev = new int[count];
        byte[] closed = new byte[count];
        Arrays.fill(g, Float.POSITIVE_INFINITY);
        Arrays.fill(f, Float.POSITIVE_INFINITY);
        Arrays.fill(prev, -1);

        IndexedHeap open = new IndexedHeap(grid.cellCount, f, 1);
        g[start] = 0.0f;
        f[start] = gridDistance(grid, start, goal);
        open.update(start);

        int iterations = 0;
        while (open.size != 0) {
            // Check for cancellation every 2048 iterations.
            if ((iterations++ & 2047) == 0 && cancel.isChanged()) {
                return new int[0];
            }
            // Take the root of the heap, then move the last entry up and sift it down.
            int[] heap = (int[]) open.heap;
            int current = heap[0];
            int[] positions = (int[]) open.positions;
            positions[current] = -1;
            int remaining = open.size - 1;
            open.size = remaining;
            if (remaining > 0) {
                positions[heap[0] = heap[remaining]] = 0;
                int index = 0;
                while (true) {
                    int base = index * 2;
                    int child = base + 1;
                    int size = open.size;
                    if (child >= size) {
                        break;
                    }
                    int right = base + 2;
                    float[] keys = (float[]) open.keys;
                    if (right < size) {
                        int rightCell = heap[right];
                        int leftCell = heap[child];
                        // Equal f values are ordered by cell index, which makes the pop order
                        // deterministic.
                        int order = Float.compare(keys[rightCell], keys[leftCell]);
                        if (order == 0) {
                            order = Integer.compare(rightCell, leftCell);
                        }
                        if (order < 0) {
                            child = right;
                        }
                    }
                    int parentCell = heap[index];
                    int childCell = heap[child];
                    int order = Float.compare(keys[parentCell], keys[childCell]);
                    if (order == 0) {
                        order = Integer.compare(parentCell, childCell);
                    }
                    if (order <= 0) {
                        break;
                    }
                    int swap = heap[index];
                    heap[index] = heap[child];
                    heap[child] = swap;
                    positions[heap[index]] = index;
                    positions[heap[child]] = child;
                    index = child;
                }
            }
            // The goal is tested when it is popped, not when it is first reached. The last
            // relaxation of its g is therefore the one that counts.
            if (current == goal) {
                int length = 1;
                int walker = goal;
                // The walk is capped at the cell count, so a cycle in prev ends the loop instead
                // of spinning. A missing link or the cap gives an empty result.
                while (walker != start && walker >= 0 && length <= count) {
                    walker = prev[walker];
                    length++;
                }
                if (walker != start || length > count) {
                    return new int[0];
                }
                int[] path = new int[length];
                int writer = length - 1;
                int node = goal;
                while (writer >= 0) {
                    path[writer--] = node;
                    node = writer < 0 ? start : prev[node];
                }
                return path;
            }
            // A cell already expanded is skipped if it comes up again.
            if (closed[current] != 0) {
                continue;
            }
            closed[current] = 1;

            int columns = grid.columns;
            int cx = current % columns;
            int cy = current / columns;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) {
                        continue;
                    }
                    int nx = cx + dx;
                    int ny = cy + dy;
                    if (nx < 0 || ny < 0 || nx >= columns || ny >= grid.rows) {
                        continue;
                    }
                    int neighbor = grid.cellIndex(nx, ny);
                    if (!grid.isFlaggedIndex(neighbor) || closed[neighbor] != 0) {
                        continue;
                    }
                    // A diagonal move needs both orthogonal cells beside it passable, so paths
                    // never cut a blocked corner.
                    if (dx != 0 && dy != 0
                            && (!grid.isFlaggedIndex(grid.cellIndex(nx, cy))
                            || !grid.isFlaggedIndex(grid.cellIndex(cx, ny)))) {
                        continue;
                    }
                    if (!isSegmentClear(grid, current, neighbor)) {
                        continue;
                    }

                    // The diagonal step weighs about sqrt(2), the orthogonal step 1.
                    float step = cellCost(grid, neighbor, dx != 0 && dy != 0 ? 1.41421356f : 1.0f);
                    float candidate = g[current] + step;
                    int parent = current;
                    int grandparent = prev[current];
                    if (grandparent >= 0) {
                        int x = grandparent % columns;
                        int y = grandparent / columns;
                        int targetX = neighbor % columns;
                        int targetY = neighbor / columns;
                        int spanX = targetX - x;
                        int spanY = targetY - y;
                        int asx = Math.abs(spanX);
                        int asy = Math.abs(spanY);
                        int stepsX = 0;
                        int sx = Integer.compare(spanX, 0);
                        int sy = Integer.compare(spanY, 0);
                        // Cost of walking the straight line from the grandparent to the neighbor,
                        // infinite if the line leaves the passable cells.
                        float jump;
                        shortcut: {
                            if (grid.isFlaggedIndex(grandparent) && grid.isFlaggedIndex(neighbor)
                                    && isSegmentClear(grid, grandparent, neighbor)) {
                                jump = 0.0f;
                                int stepsY = 0;
                                while (true) {
                                    if (stepsX >= asx && stepsY >= asy) {
                                        break shortcut;
                                    }
                                    // This error term decides which cell boundary the straight
                                    // line from the grandparent crosses next: negative steps in x,
                                    // positive steps in y, zero passes exactly through a corner.
                                    // For a span of (2, 1) the walk visits (1,0), (1,1), (2,1)
                                    // relative to the grandparent.
                                    long error = (long) asy * (stepsX * 2 + 1)
                                            - (long) asx * (stepsY * 2 + 1);
                                    int nextX;
                                    int nextY;
                                    // When the line passes exactly through a corner, both cells
                                    // touching that corner must be passable.
                                    if (error == 0L) {
                                        nextX = x + sx;
                                        int cornerA = grid.cellIndex(nextX, y);
                                        nextY = y + sy;
                                        int cornerB = grid.cellIndex(x, nextY);
                                        if (!grid.isFlaggedIndex(cornerA) || !grid.isFlaggedIndex(cornerB)) {
                                            break;
                                        }
                                        stepsX++;
                                        stepsY++;
                                    } else if (error < 0L) {
                                        nextX = x + sx;
                                        stepsX++;
                                        nextY = y;
                                    } else {
                                        nextY = y + sy;
                                        stepsY++;
                                        nextX = x;
                                    }
                                    if (nextX < 0 || nextY < 0 || nextX >= columns || nextY >= grid.rows) {
                                        break;
                                    }
                                    int intermediate = grid.cellIndex(nextX, nextY);
                                    if (!grid.isFlaggedIndex(intermediate)) {
                                        break;
                                    }
                                    // The cost counts every cell entered after the grandparent,
                                    // ending with the neighbor itself. The grandparent's own cell
                                    // is not counted.
                                    jump = cellCost(grid, intermediate, nextX != x && nextY != y ? 1.41421356f : 1.0f)
                                            + jump;
                                    y = nextY;
                                    x = nextX;
                                }
                            }
                            // The unlabeled breaks above leave only the while loop and land here,
                            // so an early stop or a failed first check makes the jump unusable.
                            // Only "break shortcut" keeps the summed cost.
                            jump = Float.POSITIVE_INFINITY;
                        }
                        // The small margin stops a shortcut from replacing the regular step when
                        // the two costs differ only by float rounding.
                        if (Float.isFinite(jump) && g[grandparent] + jump + 0.00001f < candidate) {
                            candidate = g[grandparent] + jump;
                            parent = grandparent;
                        }
                    }
                    // A neighbor is updated only when it improves by more than the same margin.
                    // This keeps near-equal candidates from rewriting prev over and over.
                    if (candidate + 0.00001f >= g[neighbor]) {
                        continue;
                    }
                    // The parent may be the grandparent, so consecutive cells of the returned path
                    // need not be adjacent. Callers get straight legs across several cells.
                    prev[neighbor] = parent;
                    g[neighbor] = candidate;
                    f[neighbor] = candidate + gridDistance(grid, neighbor, goal);
                    open.update(neighbor);
                }
            }
        }
        return new int[0];
    }

    /**
     * Sign of {@code cross} with a tolerance scaled by the products of the coordinate differences:
     * 1 or -1 beyond it, 0 within it.
     */
    public static int orientation(double cross, double ax, double ay, double bx, double by, double px, double py) {
        double abs = Math.abs((py - ay) * (bx - ax));
        // The tolerance grows with the two product terms, and the +1 keeps a floor of 1e-9 near
        // the origin. Products of 1e6 each give about 2e-3.
        double tolerance = (Math.abs((by - ay) * (px - ax)) + abs + 1.0) * 1e-09;
        if (cross > tolerance) {
            return 1;
        }
        if (cross < -tolerance) {
            return -1;
        }
        return 0;
    }

    /**
     * Runs {@link #shortestPath} and, for up to four more searches, marks the cells ahead of every
     * ray the path comes within reach of before searching again.
     */
    public static int[] shortestPathClearingBlocked(TileGrid grid, int start, int goal,
                                                     RouteChangeChecker cancel) {
        int[] path = shortestPath(grid, start, goal, cancel);
        // Passes stop when the path has fewer than two cells, when the search is cancelled, or
        // when a pass clears no new ray.
        for (int pass = 0; pass < 4 && path.length >= 2; pass++) {
            if (cancel.isChanged()) {
                break;
            }
            int cleared = 0;
            for (Ray route : grid.rays) {
                // Cleared rays are recorded on the grid, so each ray is painted at most once,
                // across passes and across calls.
                if (grid.clearedRays.containsKey(route)) {
                    continue;
                }
                double compute = interpolateAlongPath(grid, path, 0, path.length - 1, route);
                if (isWithinReach(grid, compute)) {
                    if (route.hasValidDirection()) {
                        // The radius is never below one cell step, so even a zero-length ray marks
                        // nearby cells.
                        double radius = Math.max(grid.cellStep, route.length);
                        double radius2 = radius * radius;
                        int minX = grid.floorColumn(route.x - radius);
                        int maxX = grid.ceilColumn(route.x + radius);
                        int minY = grid.floorRow(route.y - radius);
                        int maxY = grid.ceilRow(route.y + radius);
                        for (int y = minY; y <= maxY; y++) {
                            double cy = grid.rowCoordinate(y);
                            int base = y * grid.columns;
                            for (int x = minX; x <= maxX; x++) {
                                double cx = grid.columnCoordinate(x);
                                double ox = cx - route.x;
                                double oy = cy - route.y;
                                if (ox * ox + oy * oy > radius2) {
                                    continue;
                                }
                                double along = ox * route.dx + oy * route.dy;
                                // The negated test also marks cells behind the ray origin and any
                                // cell whose projection is NaN. Only cells more than extent*5
                                // ahead are spared.
                                if (!(along >= grid.extent * 5.0)) {
                                    // The byte -16 reads as 240 through cellCost's "& 255", a
                                    // heavy additive penalty on these cells.
                                    grid.visited[base + x] = -16;
                                }
                            }
                        }
                    }
                    // A ray without a valid direction is still recorded as cleared, so it is never
                    // retried.
                    grid.clearedRays.put(route, Boolean.TRUE);
                    cleared++;
                }
            }
            if (cleared == 0) {
                break;
            }
            path = shortestPath(grid, start, goal, cancel);
        }
        return path;
    }

    /** Human-readable description of what lies nearest a blocked coordinate: contour, area and hazard. */
    public static String describeLocation(String label, double x, double y, Chart chart,
                                          VesselSettings settings, double mercatorPerMeter,
                                          double mercatorScale) {
        double nearestHazard = Double.POSITIVE_INFINITY;
        String nearestHazardName = "";
        for (Hazard2 hazard : chart.hazards) {
            // The hazard radius is subtracted, so a point inside a hazard gets a negative
            // distance.
            double distance = Math.hypot(x - hazard.x, y - hazard.y) - hazard.radius * mercatorScale;
            if (distance < nearestHazard) {
                nearestHazard = distance;
                nearestHazardName = hazard.type + ":" + hazard.symbol;
            }
        }
        // The display depth is only computed when the chart has no depth areas. Otherwise it stays
        // NaN.
        double displayDepth = chart.depthAreas.isEmpty()
                ? largestValidBelow(chart.collectDepths(), mercatorPerMeter) : Double.NaN;
        double nearestContour = Double.POSITIVE_INFINITY;
        double contourValue = Double.NaN;
        for (Contour contour : chart.contours) {
            if (!isContourAtDepth(contour, displayDepth)) continue;
            double distance = Double.POSITIVE_INFINITY;
            Polyline line = contour.line;
            if (line != null && line.pointCount() >= 2) {
                for (int i = 1; i < line.pointCount(); i++) {
                    distance = Math.min(distance, distanceToSegment(x, y,
                            line.xAt(i - 1), line.yAt(i - 1), line.xAt(i), line.yAt(i)));
                }
            }
            if (distance < nearestContour) {
                contourValue = contour.value;
                nearestContour = distance;
            }
        }
        double nearestArea = Double.POSITIVE_INFINITY;
        String nearestAreaName = "-";
        for (ZoneSegment area : chart.areas) {
            if (area == null || !area.isNavigable()) continue;
            List<Polyline> exterior = area.segments;
            ZoneType type = area.zoneType;
            String note = area.note;
            // A point inside a navigable area reports distance 0 and ends the scan of the
            // remaining areas.
            if (isInsidePolygon(x, y, exterior)) {
                nearestArea = 0.0;
                nearestAreaName = type + ":" + note;
                break;
            }
            for (Polyline expandedEdge : exterior) {
                double distance = Double.POSITIVE_INFINITY;
                if (expandedEdge != null && expandedEdge.pointCount() >= 2) {
                    for (int i = 1; i < expandedEdge.pointCount(); i++) {
                        int ax = expandedEdge.xAt(i - 1);
                        int ay = expandedEdge.yAt(i - 1);
                        int bx = expandedEdge.xAt(i);
                        int by = expandedEdge.yAt(i);
                        // Edges that cross one of the area's other segments are left out of the
                        // distance.
                        if (!segmentHitsBarrier(ax, ay, bx, by, area.otherSegments)) {
                            distance = Math.min(distance, distanceToSegment(x, y, ax, ay, bx, by));
                        }
                    }
                    // Edges with three or more points are treated as closed by adding the
                    // last-to-first edge.
                    if (expandedEdge.pointCount() >= 3) {
                        int lastIndex = expandedEdge.pointCount() - 1;
                        int ax = expandedEdge.xAt(lastIndex);
                        int ay = expandedEdge.yAt(lastIndex);
                        int bx = expandedEdge.xAt(0);
                        int by = expandedEdge.yAt(0);
                        if (!segmentHitsBarrier(ax, ay, bx, by, area.otherSegments)) {
                            distance = Math.min(distance, distanceToSegment(x, y, ax, ay, bx, by));
                        }
                    }
                }
                if (distance < nearestArea) {
                    nearestArea = distance;
                    nearestAreaName = type + ":" + note;
                }
            }
        }
        // Locale.US keeps the decimal point independent of the default locale. Distances are
        // divided by the Mercator scale before printing.
        return String.format(Locale.US,
                "%s blocked x=%.1f y=%.1f clearance=%.1f contour=%.1f nearestContour=%.1fm/%.1f nearestArea=%.1fm/%s nearestHazard=%.1fm/%s; %s",
                label, x, y, settings.requiredSwathWidth(), mercatorPerMeter,
                nearestContour / mercatorScale, contourValue,
                nearestArea / mercatorScale, nearestAreaName,
                nearestHazard / mercatorScale, nearestHazardName.length() == 0 ? "-" : nearestHazardName,
                chart.describe());
    }

    /** Step cost into a cell: the base step weighted by the cell's layers, plus its one-way flag. */
    public static float cellCost(TileGrid grid, int cell, float base) {
        float cost = base;
        int blocked = grid.blocked[cell] & 255;
        // Low blocked values scale the cost up. Blocked 0 gives 1 + 10*10*0.015 = 2.5 times the
        // base, and blocked 9 gives 1.015 times.
        if (blocked < 10) {
            int factor = 10 - blocked;
            cost *= 1.0f + factor * factor * 0.015f;
        }
        // Each open unit cuts 4%, with a floor of 0.6 reached at open 10. With base 1, blocked 0
        // and open 5 the cost is 2.5 * 0.8 = 2.0.
        int open = grid.open[cell] & 255;
        if (open > 0) {
            cost *= Math.max(0.6f, 1.0f - open * 0.04f);
        }
        // Each additive layer contributes 0 to 255 through the unsigned byte read.
        cost += grid.seen[cell] & 255;
        cost += grid.visited[cell] & 255;
        cost += grid.closedCells[cell] & 255;
        return cost + oneWayFlag(grid, cell) * 0.3f;
    }

    /**
     * Rebuilds the rounded route without the waypoints at {@code firstIndex} and {@code lastIndex}.
     * If it builds, the first blocked segment, if any, turns the result into a "simplified-" failure.
     */
    public static IssuerRegistry rerouteBetween(ArrayList waypoints, int firstIndex, int lastIndex,
                                               double mercatorPerMeter, Chart chart,
                                               VesselSettings settings,
                                               double mercatorScaleCorrection, double contourGap,
                                               RouteChangeChecker cancel) {
        // When both indices are equal, only one waypoint is removed. The capacity is never below
        // 2.
        ArrayList modified = new ArrayList(Math.max(2, waypoints.size() - 1));
        for (int i = 0; i < waypoints.size(); i++) {
            if (i != firstIndex && i != lastIndex) {
                appendWaypoint(modified, (LatLng) waypoints.get(i));
            }
        }
        IssuerRegistry wider = buildRoundedRoute(modified, mercatorPerMeter);
        // A non-empty secondary result or a cancellation is returned as it stands, without the
        // blocked-segment check.
        if (wider.secondary.length() != 0 || cancel.isChanged()) {
            return wider;
        }
        String blocker = describeSegmentViolation(mercatorScaleCorrection, contourGap, cancel, chart, null,
                settings, wider.primary);
        if (blocker.length() != 0) {
            return IssuerRegistry.forLabel("simplified-" + blocker);
        }
        return wider;
    }

    /**
     * The first straight-line leg of the route that is blocked, as {@code "segment=i->j "} plus the
     * violation detail; "cancelled" if cancelled, or "" if the route is clean.
     */
    public static String describeSegmentViolation(double mercatorPerMeter, double contourGap,
                                                  RouteChangeChecker cancel, Chart chart,
                                                  TileGrid grid, VesselSettings settings,
                                                  ArrayList route) {
        // The clearance passed to every leg is the required swath width times the contour gap.
        double requiredClearance = settings.requiredSwathWidth() * contourGap;
        // A route with fewer than two points has no legs and returns "". Cancellation is checked
        // before every leg.
        for (int i = 1; i < route.size(); i++) {
            if (cancel.isChanged()) {
                return "cancelled";
            }
            LatLng left = (LatLng) route.get(i - 1);
            LatLng right = (LatLng) route.get(i);
            String violation = findRestriction(GeoUtils.lngToMercatorX(left.lng),
                    GeoUtils.latToMercatorY(left.lat), GeoUtils.lngToMercatorX(right.lng),
                    GeoUtils.latToMercatorY(right.lat), chart, requiredClearance,
                    mercatorPerMeter, contourGap, settings, grid, null, true);
            if (violation.length() > 0) {
                return Helpers.buildString("segment=", i - 1, "->", i, " ").append(violation).toString();
            }
        }
        return "";
    }

}
