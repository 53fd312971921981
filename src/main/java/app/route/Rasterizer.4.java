package app.route;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Paints lines, circles, polygons, strokes and heading markers onto a tile grid,
// and retries route planning around rejected spots.
public abstract class Rasterizer {

    public static final int COUNT_SETTING;
    public static final double SCALE_SETTING;

    static final int EXPANDED_HISTORY_LIMIT = 12;

    static final double EDGE_SAMPLE_CELL_WIDTH = 0.45;
    static final double EDGE_SAMPLE_MARGIN = 0.15;

    /**
     * At latitude 60 the cosine is 0.5, giving a factor of 2.
     */
    public static double mercatorScale(double lat) {
        double cos = Math.abs(Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, lat))))); //clamping polar latitudes and limiting scale factor.
        return 1.0 / Math.max(0.1736481777, cos); // 0.1736481777 is cos(80 degrees), so the factor stays bounded
    }

    public static void markHeading(TileGrid g, DirectionalMarker marker) {
        if (marker == null || !marker.isValid()) return;
        double x = marker.x, y = marker.y, r = marker.radius;
        double x0 = x - r, y0 = y - r;
        double x1 = x + r, y1 = y + r;
        double minX = Math.min(x0, x1), minY = Math.min(y0, y1);
        double maxX = Math.max(x0, x1), maxY = Math.max(y0, y1);
        boolean valid = BoundingBox.isFiniteValue(minX) && BoundingBox.isFiniteValue(minY)
                && BoundingBox.isFiniteValue(maxX) && BoundingBox.isFiniteValue(maxY)
                && !(maxX <= minX) && !(maxY <= minY);
        BoundingBox window = g.window;
        if (window.empty || !valid
                || !(maxX >= window.minX && minX <= window.maxX && maxY >= window.minY && minY <= window.maxY)) return;
        // The search reaches at least one cell even for a tiny radius.
        double reach = Math.max(g.cellStep, r);
        double reach2 = reach * reach;
        int firstColumn = g.floorColumn(x - reach), lastColumn = g.ceilColumn(x + reach);
        int firstRow = g.floorRow(y - reach), lastRow = g.ceilRow(y + reach);
        for (int row = firstRow; row <= lastRow; row++) {
            double cy = g.rowCoordinate(row);
            int base = g.columns * row;
            for (int column = firstColumn; column <= lastColumn; column++) {
                double dx = g.columnCoordinate(column) - x;
                double dy = cy - y;
                double distance2 = dy * dy + dx * dx;
                if (distance2 > reach2) continue;
                // only cells lying against the marker's direction are weighted, up to 12
                double along = dy * marker.dirY + dx * marker.dirX;
                if (along >= 0.0) continue;
                int index = base + column;
                // Distance factor runs from 1.0 at the centre to 0.55 at the reach; alignment
                // factor from 0.45 to 1.0. At half reach with along = -0.5 reach: 0.775 × 0.725 ×
                // 12 ≈ 6.7, stored as 7.
                int weight = Math.max(1,
                        (int) Math.round(((1.0 - Math.sqrt(distance2) / reach) * 0.45 + 0.55)
                        * ((Math.min(1.0, -along / reach) * 0.55 + 0.45) * 12.0)));
                byte[] weights = g.directionalWeight;
                // Weights only rise, so overlapping markers keep the strongest value per cell.
                if ((weights[index] & 0xff) < weight) weights[index] = (byte) weight;
            }
        }
    }

    public static void drawSegment(TileGrid g, double x0, double y0, double x1, double y1, double clearance) {
        double dist = Math.hypot(x1 - x0, y1 - y0); //direct distance
        // Samples are at most 0.45 cell apart, or 1 unit when cells are small. Length 10 with
        // cellStep 4 gives spacing 1.8 and 6 steps, so 7 samples counting both ends.
        int steps = Math.max(1, (int) Math.ceil(dist / Math.max(1.0, g.cellStep * EDGE_SAMPLE_CELL_WIDTH)));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            clearCircle(g, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t,
                    clearance + g.cellStep * EDGE_SAMPLE_MARGIN);
        } // keeps some margin around the polyline
    }

    public static void clearCircle(TileGrid g, double x, double y, double radius) {
        // The radius never falls below 0.55 cell, so a zero radius still clears cells whose
        // centres lie that close.
        double r = Math.max(g.cellStep * 0.55, radius);
        int min = g.floorColumn(x - r), max = g.ceilColumn(x + r);
        int y0 = g.floorRow(y - r), y1 = g.ceilRow(y + r);
        double r2 = r * r;
        for (int yy = y0; yy <= y1; yy++) {
            double cy = g.rowCoordinate(yy);
            int base = yy * g.columns;
            for (int xx = min; xx <= max; xx++) {
                double dx = g.columnCoordinate(xx) - x, dy = cy - y;
                if (dx * dx + dy * dy <= r2) g.cost[base + xx] = 0;
            }
        }
    }

    public static void drawPolyline(TileGrid g, Polyline line, double clearance) {
        if (line == null || line.pointCount() < 2 || !line.intersects(g.window, clearance)) return;
        for (int i = 1; i < line.pointCount(); i++)
            drawSegment(g, line.xAt(i - 1), line.yAt(i - 1), line.xAt(i), line.yAt(i), clearance);
    }

    /**
     * Cells compare as unsigned bytes and only rise to value, so value is meant to stay within
     * 0..255.
     */
    public static void fillCircle(TileGrid g, byte[] v, int value, double x, double y, double radius) {
        double r = Math.max(g.cellStep * 0.55, radius);
        int min = g.floorColumn(x - r), max = g.ceilColumn(x + r);
        int y0 = g.floorRow(y - r), y1 = g.ceilRow(y + r);
        double r2 = r * r;
        for (int yy = y0; yy <= y1; yy++) {
            double cy = g.rowCoordinate(yy);
            int base = yy * g.columns;
            for (int xx = min; xx <= max; xx++) {
                double dx = g.columnCoordinate(xx) - x, dy = cy - y;
                if (dx * dx + dy * dy <= r2) {
                    int i = base + xx;
                    if ((v[i] & 0xff) < value) v[i] = (byte) value;
                }
            }
        }
    }

    public static void fillPolygons(TileGrid g, List<Polyline> polygons, List<Polyline> barriers, BoundingBox window, double clearance, boolean navigable) {
        int firstRow = g.floorRow(window.minY);
        int lastRow = g.ceilRow(window.maxY);
        // An empty or inverted window gives zero rows and nothing is filled.
        int rowCount = Math.max(0, lastRow - firstRow + 1);
        @SuppressWarnings("unchecked")
        ArrayList<Double>[] intersections = new ArrayList[rowCount];

        // scanline fill: collect edge crossings per row, then clear the cells between crossing pairs
        for (Polyline poly : polygons) {
            if (poly == null || poly.pointCount() < 3) continue;

            for (int edge = 0; edge < poly.pointCount(); edge++) {
                int nextEdge = (edge + 1) % poly.pointCount();
                double x0 = poly.xAt(edge), y0 = poly.yAt(edge);
                double x1 = poly.xAt(nextEdge), y1 = poly.yAt(nextEdge);
                // Horizontal edges add no crossing and would divide by a near-zero height.
                if (Math.abs(y1 - y0) < 1e-6) continue;

                int first = Math.max(firstRow, g.floorRow(Math.min(y0, y1)));
                int last = Math.min(lastRow, g.ceilRow(Math.max(y0, y1)));
                for (int row = first; row <= last; row++) {
                    double worldY = g.rowCoordinate(row);
                    // The half-open test counts a vertex shared by two edges only once, which
                    // keeps each row's crossing count even so the pairs below line up.
                    if ((y0 <= worldY && worldY < y1) || (y1 <= worldY && worldY < y0)) {
                        double t = (worldY - y0) / (y1 - y0);
                        double worldX = Helpers.lerp(x1, x0, t, x0);
                        int localRow = row - firstRow;
                        if (intersections[localRow] == null) intersections[localRow] = new ArrayList<>();
                        intersections[localRow].add(worldX);
                    }
                }
            }
        }

        // Crossings from all polygons share one list per row and are paired in sorted order
        // (even-odd rule), so where two polygons overlap the pairing alternates across both.
        for (int localRow = 0; localRow < rowCount; localRow++) {
            ArrayList<Double> xs = intersections[localRow];
            if (xs == null || xs.size() < 2) continue;
            Collections.sort(xs);
            int rowBase = (firstRow + localRow) * g.columns;

            for (int i = 0; i + 1 < xs.size(); i += 2) {
                double leftCoordinate = xs.get(i);
                double rightCoordinate = xs.get(i + 1);
                int left = g.floorColumn(leftCoordinate);
                int right = g.ceilColumn(rightCoordinate);
                for (int x = left; x <= right; x++) {
                    double worldX = g.columnCoordinate(x);
                    if (worldX >= leftCoordinate && worldX <= rightCoordinate) {
                        int cellIndex = rowBase + x;
                        g.cost[cellIndex] = 0;
                        if (navigable) g.reachable[cellIndex] = 1;
                    }
                }
            }
        }

        // Outline pass: edges that cross a barrier are not cleared; the closing edge from the last
        // point back to the first is drawn separately.
        for (Polyline poly : polygons)
            if (poly != null && poly.pointCount() >= 2 && poly.intersects(g.window, clearance)) {
                for (int i = 1; i < poly.pointCount(); i++) {
                    if (!segmentHitsBarrier(poly.xAt(i - 1), poly.yAt(i - 1), poly.xAt(i), poly.yAt(i), barriers))
                        drawSegment(g, poly.xAt(i - 1), poly.yAt(i - 1), poly.xAt(i), poly.yAt(i), clearance);
                }
                if (poly.pointCount() >= 3) {
                    int last = poly.pointCount() - 1;
                    if (!segmentHitsBarrier(poly.xAt(last), poly.yAt(last), poly.xAt(0), poly.yAt(0), barriers))
                        drawSegment(g, poly.xAt(last), poly.yAt(last), poly.xAt(0), poly.yAt(0), clearance);
                }
            }
    }

    public static void markStroke(TileGrid g, Stroke stroke) {
        if (stroke == null) return;
        Polyline line = stroke.line;
        if (line.pointCount() < 2) return;
        double width = stroke.width;
        if (Numbers.isFinite(width) && width > 0.0 && line.intersects(g.window, width)) {
            for (int i = 1; i < line.pointCount(); i++) {
                double x0 = line.xAt(i - 1), y0 = line.yAt(i - 1);
                double x1 = line.xAt(i), y1 = line.yAt(i);
                // Reach is at least one cell. A cell a quarter of the reach from the segment gets
                // weight 6.
                double reach = Math.max(g.cellStep, width);
                int firstColumn = g.floorColumn(Math.min(x0, x1) - reach);
                int lastColumn = g.ceilColumn(Math.max(x0, x1) + reach);
                int firstRow = g.floorRow(Math.min(y0, y1) - reach);
                int lastRow = g.ceilRow(Math.max(y0, y1) + reach);
                for (int row = firstRow; row <= lastRow; row++) {
                    double cy = g.rowCoordinate(row);
                    int base = row * g.columns;
                    for (int column = firstColumn; column <= lastColumn; column++) {
                        double distance = distanceToSegment(g.columnCoordinate(column), cy, x0, y0, x1, y1);
                        if (distance > reach) continue;
                        // weight falls from 8 on the stroke to 1 at its edge
                        int weight = Math.max(1, (int) Math.round((1.0 - distance / reach) * 8.0));
                        int index = base + column;
                        byte[] weights = g.lineWeight;
                        // Neighbouring segments overlap near shared points; keeping the maximum
                        // stops the later segment from lowering a weight.
                        if ((weights[index] & 0xff) < weight) weights[index] = (byte) weight;
                    }
                }
            }
        }
    }

    public static byte[] floodFill(TileGrid g, int start, RouteChangeChecker checker) {
        byte[] visited = new byte[g.cellCount];
        if (!g.isFlaggedIndex(start)) return visited;
        // Each cell is marked visited before it is queued, so it enters the queue at most once and
        // a queue of cellCount entries cannot overflow.
        int[] queue = new int[g.cellCount];
        int head = 0, tail = 0;
        visited[start] = 1;
        queue[tail++] = start;
        while (head < tail) {
            // Cancellation is polled once every 2048 dequeued cells; on cancel the partly filled
            // map is returned as it stands.
            if ((head & 2047) == 0 && checker.isChanged()) return visited;
            int current = queue[head++];
            int cx = current % g.columns, cy = current / g.columns;
            for (int oy = -1; oy <= 1; oy++)
                for (int ox = -1; ox <= 1; ox++) {
                    if (ox == 0 && oy == 0) continue;
                    int nx = cx + ox, ny = cy + oy;
                    if (nx < 0 || ny < 0 || nx >= g.columns || ny >= g.rows) continue;
                    int next = g.cellIndex(nx, ny);
                    if (visited[next] != 0 || !g.isFlaggedIndex(next)) continue;
                    // A diagonal step is taken only when both orthogonal neighbours are flagged
                    // too, so the fill never slips between two blocked cells that touch at a
                    // corner.
                    if (ox == 0 || oy == 0 || g.isFlaggedIndex(g.cellIndex(nx, cy)) && g.isFlaggedIndex(g.cellIndex(cx, ny))) {
                        visited[next] = 1;
                        queue[tail++] = next;
                    }
                }
        }
        return visited;
    }

    public static OptionalAnchor nearestCell(TileGrid g, double x, double y, double scale, boolean allowNearest) {
        // An exact hit returns the query point itself with distance 0, not the cell centre.
        int exact = g.indexOf(x, y);
        if (g.isFlaggedIndex(exact))
            return new OptionalAnchor(exact, x, y, 0.0);
        if (!allowNearest)
            return OptionalAnchor.empty();

        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int rowIndex = 0; rowIndex < g.rows; rowIndex++) {
            double rowWorldY = g.rowCoordinate(rowIndex);
            for (int columnIndex = 0; columnIndex < g.columns; columnIndex++) {
                int cellIndex = g.cellIndex(columnIndex, rowIndex);
                if (!g.isFlaggedIndex(cellIndex)) continue;
                double dx = g.columnCoordinate(columnIndex) - x;
                double dy = rowWorldY - y;
                double distance = dx * dx + dy * dy;
                // Replaces only on a strictly smaller distance, so on ties the first cell in
                // row-major order wins.
                if (!(distance >= bestDistance)) {
                    best = cellIndex;
                    bestDistance = distance;
                }
            }
        }
        if (best < 0) return OptionalAnchor.empty();
        int bestColumn = best % g.columns, bestRow = best / g.columns;
        double cellX = g.columnCoordinate(bestColumn), cellY = g.rowCoordinate(bestRow);
        // The squared grid distance is rooted and divided by scale.
        double distance = Math.sqrt(bestDistance) / scale;
        return new OptionalAnchor(best, cellX, cellY, distance);
    }

    // Unflags cells around the reported problem spot and plans again, up to 12 attempts.
    public static CommerceApi planRoute(TileGrid grid, int startIndex, int finishIndex, int[] cellPath, ArrayList<LatLng> waypoints, List<LatLng> routePoints, String reason, LatLng start, LatLng end, Chart chart, VesselSettings vessel, double physicalClearance, double scale, RouteChangeChecker checker) {
        // A null reason is treated as empty, which yields no target and ends with
        // no-local-rejection.
        String failure = reason == null ? "" : reason;
        StringBuilder history = new StringBuilder();
        int[] pathAttempt = cellPath;
        List<LatLng> pointsAttempt = waypoints;
        List<LatLng> displayAttempt = routePoints;
        // The turn radius is converted to grid units with the same scale used for distances.
        double radius = vessel.turnRadius * scale;

        // At most 12 attempts; each attempt appends to history, which is returned on every
        // failure.
        for (int attempt = 1; attempt <= EXPANDED_HISTORY_LIMIT; attempt++) {
            if (checker.isChanged()) return CommerceApi.withKey("cancelled attempt=" + attempt);
            boolean local = false;
            if (grid != null && pathAttempt != null && pathAttempt.length >= 3) {
                // The failure text is searched for "segment=", an index into the displayed route;
                // the target is that segment's midpoint in Mercator coordinates.
                int segmentIndex = parseNumberAfter(failure, "segment=");
                double targetX = Double.NaN;
                double targetY = Double.NaN;
                if (segmentIndex >= 0 && displayAttempt != null && segmentIndex + 1 < displayAttempt.size()) {
                    LatLng a = displayAttempt.get(segmentIndex);
                    LatLng b = displayAttempt.get(segmentIndex + 1);
                    targetX = 0.5 * (GeoUtils.lngToMercatorX(a.lng) + GeoUtils.lngToMercatorX(b.lng));
                    targetY = 0.5 * (GeoUtils.latToMercatorY(a.lat) + GeoUtils.latToMercatorY(b.lat));
                }
                if (!isFinite(targetX) || !isFinite(targetY)) {
                    // Fallbacks: "turn=", then "index=", then the point after the failing segment.
                    // Only an interior waypoint is usable; the first or last gives up.
                    int turn = parseNumberAfter(failure, "turn=");
                    if (turn < 0) turn = parseNumberAfter(failure, "index=");
                    if (turn < 0 && segmentIndex >= 0) turn = Math.min(segmentIndex + 1, pointsAttempt.size() - 2);
                    if (turn <= 0 || turn + 1 >= pointsAttempt.size()) return CommerceApi.withKey(history + " no-local-rejection issue=" + failure);
                    LatLng point = pointsAttempt.get(turn);
                    targetX = GeoUtils.lngToMercatorX(point.lng);
                    targetY = GeoUtils.latToMercatorY(point.lat);
                }

                // Path ends are skipped: two cells at each end when the path is longer than 5,
                // otherwise one. For length 4 only indices 1 and 2 are candidates.
                int first = pathAttempt.length > 5 ? 2 : 1;
                int last = pathAttempt.length > 5 ? pathAttempt.length - 3 : pathAttempt.length - 2;
                int nearest = -1;
                double nearestDistance = Double.POSITIVE_INFINITY;
                for (int i = first; i <= last; i++) {
                    int candidate = pathAttempt[i];
                    if (candidate == startIndex || candidate == finishIndex || !grid.isFlaggedIndex(candidate)) continue;
                    int column = candidate % grid.columns;
                    int row = candidate / grid.columns;
                    double dx = grid.columnCoordinate(column) - targetX;
                    double dy = grid.rowCoordinate(row) - targetY;
                    double distance = dx * dx + dy * dy;
                    if (distance < nearestDistance) {
                        nearest = candidate;
                        nearestDistance = distance;
                    }
                }
                if (nearest >= 0) {
                    // Radius is a quarter of the turn radius, kept between 1.75 and 8 cells. With
                    // cellStep 10 and radius 200 that is max(17.5, min(50, 80)) = 50.
                    double inspectionRadius = Math.max(
                            grid.cellStep * 1.75,
                            Math.min(Math.max(0.0, radius) * 0.25, grid.cellStep * 8.0)
                    );
                    int column = nearest % grid.columns;
                    int row = nearest / grid.columns;
                    double cx = grid.columnCoordinate(column);
                    double cy = grid.rowCoordinate(row);
                    int startColumn = startIndex % grid.columns;
                    int startRow = startIndex / grid.columns;
                    double startDistance = Math.hypot(
                            cx - grid.columnCoordinate(startColumn),
                            cy - grid.rowCoordinate(startRow)
                    );
                    int endColumn = finishIndex % grid.columns;
                    int endRow = finishIndex / grid.columns;
                    double endDistance = Math.hypot(
                            cx - grid.columnCoordinate(endColumn),
                            cy - grid.rowCoordinate(endRow)
                    );
                    // The radius then shrinks to stay 1.5 cells short of start and finish, but
                    // never below one cell: a start 40 away leaves min(50, max(10, 25)) = 25,
                    // which is 3 cells.
                    double available = Math.min(startDistance, endDistance) - grid.cellStep * 1.5;
                    inspectionRadius = Math.min(
                            inspectionRadius,
                            Math.max(grid.cellStep, available)
                    );
                    int cells = Math.max(1, (int) Math.ceil(inspectionRadius / grid.cellStep));
                    for (int row2 = Math.max(0, row - cells); row2 <= Math.min(grid.rows - 1, row + cells); row2++)
                        for (int column2 = Math.max(0, column - cells); column2 <= Math.min(grid.columns - 1, column + cells); column2++) {
                            int index = grid.cellIndex(column2, row2);
                            if (index == startIndex || index == finishIndex) continue;
                            double dx = grid.columnCoordinate(column2) - cx;
                            double dy = grid.rowCoordinate(row2) - cy;
                            if (!(dy * dy + dx * dx > inspectionRadius * inspectionRadius) && grid.isFlaggedIndex(index)) {
                                // Flags are cleared in the caller's grid and stay cleared in later
                                // attempts; start and finish cells are never unflagged.
                                grid.flagged[index] = 0;
                                local = true;
                            }
                        }
                }
            }
            if (!local) return CommerceApi.withKey(history + " no-local-rejection issue=" + failure);
            // Flags have just changed, so the distance field is rebuilt before the next path
            // search.
            computeDistanceField(grid, checker);
            if (checker.isChanged()) return CommerceApi.withKey("cancelled-clearance attempt=" + attempt);
            pathAttempt = shortestPathClearingBlocked(grid, startIndex, finishIndex, checker);
            if (pathAttempt.length < 2) return CommerceApi.withKey(history + " no-path attempt=" + attempt);
            int[] route = smoothPath(grid, pathAttempt);
            ArrayList<LatLng> simplified = shortestWaypointPath(physicalClearance, scale, checker, chart, grid, vessel, routePoints(grid, route, start, end));
            pointsAttempt = simplified;
            if (checker.isChanged()) return CommerceApi.withKey("cancelled-simplification attempt=" + attempt);
            IssuerRegistry result = buildRoundedRoute(simplified, radius);
            failure = (String) result.secondary;
            if (!failure.isEmpty()) {
                // The displayed route is emptied so a later "segment=" index cannot point into a
                // route that was not built; the next attempt falls back to waypoint indices.
                displayAttempt = Collections.emptyList();
                history.append(" attempt=").append(attempt).append(" turn=").append(failure);
                continue;
            }
            // Kept so a segment index reported by the check below refers to this rounded route.
            displayAttempt = (List<LatLng>) result.primary;
            failure = describeSegmentViolation(physicalClearance, scale, checker, chart, grid, vessel, (ArrayList<LatLng>) result.primary);
            if (checker.isChanged()) return CommerceApi.withKey("cancelled-validation attempt=" + attempt);
            if (failure.isEmpty())
                return new CommerceApi(pathAttempt, (ArrayList<LatLng>) result.primary, Helpers.appendInt(attempt, "ready attempt="));
            history.append(" attempt=").append(attempt).append(" issue=").append(failure);
        }
        return CommerceApi.withKey(history + " retry-limit=" + EXPANDED_HISTORY_LIMIT);
    }
}
