/*
 * Plans, repairs and checks vessel routes over a TileGrid rasterized from chart data. planRoute
 * validates its inputs, picks a safety depth and calls rasterize. It then snaps both endpoints to
 * flagged cells and runs computeDistanceField and shortestPathClearingBlocked. The cell path is
 * shortened, rounded and checked leg by leg; retryRoute unflags cells near a rejected spot, and
 * planTerminal adds a final approach. The grid's byte layers are shared mutable state, so each
 * step must rerun after the layers it reads change. checkFragment and validateRoute reuse the
 * rounding and findRestriction checks for supplied routes, and long steps poll a
 * RouteChangeChecker for cancellation.
 */
package app.route;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.RouteChangeChecker;
import app.ais.RecordComparator;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Every member is static, so the class works as a namespace for the routing pipeline; no instance
 * state is kept between calls, and all per-run state lives in the TileGrid passed around.
 */
public abstract class Rasterizer {
    public static final int GRID_LIMIT = 0;
    public static final double DISTANCE_TOLERANCE = Math.toRadians(30.0);

    /**
     * Converts each cell index to the lat/lng of its cell centre (column = idx % columns, row =
     * idx / columns; with 100 columns, index 250 is column 50, row 2), then overwrites the first
     * and last entries with the exact start and end so the route begins and ends on the real
     * positions rather than on cell centres.
     */
    public static ArrayList routePoints(TileGrid grid, int[] indices, LatLng start, LatLng end) {
        ArrayList list = new ArrayList(indices.length);
        for (int idx : indices) {
            int column = idx % grid.columns;
            int row = idx / grid.columns;
            double lat = GeoUtils.mercatorYToLat(grid.rowCoordinate(row));
            double lng = GeoUtils.xToLng(grid.columnCoordinate(column));
            list.add(new LatLng(lat, lng));
        }
        // An empty index array yields an empty list; with a single index both set calls hit the
        // same slot, leaving only end.
        if (!list.isEmpty()) {
            list.set(0, start);
            list.set(list.size() - 1, end);
        }
        return list;
    }

    /**
     * True when (x, y) lies in the axis-aligned box spanned by the two end points, widened by 1e-7
     * on every side; segmentDistance uses it to confirm that a collinear end point actually lies
     * on the other segment.
     */
    public static boolean isInsideBounds(
            double startX, double startY,
            double endX, double endY,
            double x, double y) {
        return x >= Math.min(startX, endX) - 1.0e-7
                && x <= Math.max(startX, endX) + 1.0e-7
                && y >= Math.min(startY, endY) - 1.0e-7
                && y <= Math.max(startY, endY) + 1.0e-7;
    }

    /**
     * Reads values at index clamped to 0..length-1, so with three values index 7 reads values[2]
     * and index -4 reads values[0]; the array must not be empty.
     */
    public static int clampedAt(int index, int[] values) {
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }

    /** Builds an exact route when the chart and vessel data permit it. */
    public static RouteInstruction planRoute(LatLng start, LatLng end, Chart chart,
                                VesselSettings userSettings, RouteChangeChecker cancellation,
                                double forcedSafetyDepth) {
        // Works on settings.copy() from here on, and the free-under-keel margin read from it is
        // reported with every result, including failures.
        VesselSettings settings = userSettings.copy();
        String validationError = settings.validationMessage();
        // The straight distance is computed before any check so every early failure can report it;
        // it is 0.0 when either endpoint is null.
        double startEndDistance = start != null && end != null
                ? LatLng.distance(start, end) : 0.0;
        double safetyMargin = settings.freeUnderKeel();
        // Checks run cheapest first: settings, missing endpoints, endpoints closer than 2.0, chart
        // readiness and then cancellation, each returning a user message plus a diagnostic code.
        if (validationError.length() > 0) {
            return RouteInstruction.of(validationError, "settings-validation",
                    safetyMargin, Double.NaN, startEndDistance);
        }
        if (start == null || end == null) {
            return RouteInstruction.of("Не заданы начало и точка назначения",
                    "missing-endpoint", safetyMargin, Double.NaN, startEndDistance);
        }
        if (startEndDistance < 2.0) {
            return RouteInstruction.of("Точка назначения совпадает с текущей позицией",
                    "destination-too-close", safetyMargin, Double.NaN, startEndDistance);
        }
        // A chart that is missing or not ready fails with the chart's own error text when it has
        // one, and the diagnostic is either missing-chart-snapshot or chart.describe().
        if (chart == null || !chart.isReady()) {
            String info = chart != null && chart.error.length() > 0
                    ? chart.error : "Для этого участка нет полного набора данных карты";
            return RouteInstruction.of(info,
                    chart == null ? "missing-chart-snapshot" : chart.describe(),
                    safetyMargin, Double.NaN, startEndDistance);
        }
        // Polled before depth selection because the rasterization that follows is the costly part.
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-before-depth-selection");
        }

        // Endpoints move into the projected x/y space the grid uses; scale, taken at the mid
        // latitude, converts vessel dimensions into that space, as in endpointRadius below.
        double startX = GeoUtils.lngToMercatorX(start.lng);
        double startY = GeoUtils.latToMercatorY(start.lat);
        double endX = GeoUtils.lngToMercatorX(end.lng);
        double endY = GeoUtils.latToMercatorY(end.lat);
        double scale = mercatorScale((start.lat + end.lat) * 0.5);
        // Half-size of the square that must be chart-covered around each endpoint, so the vessel's
        // swath at the start and destination lies over covered data.
        double endpointRadius = settings.requiredSwathWidth() * scale;
        BoundingBox bounds = chart.bounds;
        // Both endpoints must lie in chart.bounds and the square of half-size endpointRadius
        // around each must pass chart.isCovered; otherwise the route fails before any rasterizing.
        if (!bounds.contains(startX, startY) || !bounds.contains(endX, endY)
                || !chart.isCovered(startX - endpointRadius, startY - endpointRadius,
                startX + endpointRadius, startY + endpointRadius)
                || !chart.isCovered(endX - endpointRadius, endY - endpointRadius,
                endX + endpointRadius, endY + endpointRadius)) {
            return RouteInstruction.of("Начало или назначение находится вне подробного покрытия карты",
                    "endpoint-outside-detail-coverage", safetyMargin, Double.NaN, startEndDistance);
        }

        // A finite forcedSafetyDepth is used as given; otherwise the shallowest chart depth that
        // is at least max(safetyMargin, 2.0) is chosen, so depths {1, 3, 8} with a margin of 2.5
        // give 3.
        double depth = isFinite(forcedSafetyDepth)
                ? forcedSafetyDepth : smallestAtLeast(chart.collectDepths(), safetyMargin);
        // A forced depth shallower than the margin beyond a 1e-6 tolerance is rejected and
        // reported with that forced depth.
        if (isFinite(forcedSafetyDepth)
                && forcedSafetyDepth + 1.0e-6 < safetyMargin) {
            return RouteInstruction.of(
                    "Заданная безопасная изобата мельче требуемой глубины",
                    "forced-safety-contour-too-shallow", safetyMargin,
                    forcedSafetyDepth, startEndDistance);
        }
        // NaN here means smallestAtLeast found no chart depth deep enough; a forced depth that
        // passed the check above is finite and never reaches this branch.
        if (Double.isNaN(depth)) {
            return RouteInstruction.of(String.format(Locale.US,
                    "В карте нет изобаты не мельче %.1f м", safetyMargin),
                    "missing-deeper-safety-contour", safetyMargin, Double.NaN,
                    startEndDistance);
        }

        // Mode 1 skips island detection, and the null LocationFix makes every hazard an Obstacle
        // circle; the grid origin is aligned to the start position.
        Result depthRaster = rasterize(chart, settings, depth, scale,
                startX, startY, cancellation, null, 1);
        // flag marks a cancelled rasterization, and payload then holds the cancellation code
        // passed on unchanged.
        if (depthRaster.flag) {
            return RouteInstruction.cancelled((String) depthRaster.payload);
        }
        // When isActive() is false, rasterize's label and payload become the user message and the
        // diagnostic code of the failure result.
        if (!depthRaster.isActive()) {
            return RouteInstruction.of(depthRaster.label, (String) depthRaster.payload,
                    safetyMargin, depth, startEndDistance);
        }

        // A destination inside a NO_GO, MARICULTURE or PROTECTED_AREA zone that applies to the
        // vessel is rejected before any snapping.
        if (isInRestrictedArea(endX, endY, chart.areas, settings)) {
            return RouteInstruction.of("Точка назначения находится в запретном районе",
                    "destination-inside-no-go", safetyMargin, depth,
                    startEndDistance);
        }
        // Snapping the start to the nearest flagged cell is allowed only when allowRestricted is
        // set, and the destination snap only when allowDrying is set; otherwise the position's own
        // cell must be flagged.
        boolean restrictedFallback = settings.allowRestricted;
        TileGrid grid = (TileGrid) depthRaster.owner;
        // nearestCell returns the position's own cell with distance 0 when it is flagged;
        // otherwise it scans the whole grid for the nearest flagged cell and records the
        // scale-divided distance in zoom, which later decides grey approach segments and notices.
        OptionalAnchor startAnchor = nearestCell(grid, startX, startY, scale,
                restrictedFallback);
        OptionalAnchor endAnchor;
        // A start with no usable cell fails with describeLocation listing the nearest contour,
        // area and hazard around the start.
        if (!startAnchor.isPresent()) {
            return RouteInstruction.of(
                    "На расчетном участке не найдена подтвержденная безопасная вода для начала маршрута",
                    "start-inside-safety-contour start-safe-snap-failed; "
                            + describeLocation("start", startX, startY, chart,
                            settings, depth, scale), safetyMargin, depth, startEndDistance);
        }
        endAnchor = nearestCell(grid, endX, endY, scale,
                settings.allowDrying);
        // Same failure for the destination, described at its own projected position.
        if (!endAnchor.isPresent()) {
            return RouteInstruction.of(
                    "На расчетном участке не найдена подтвержденная безопасная вода у точки назначения",
                    "destination-inside-safety-contour destination-safe-snap-failed; "
                            + describeLocation("destination", endX, endY, chart,
                            settings, depth, scale), safetyMargin, depth, startEndDistance);
        }

        // The blocked layer must be rebuilt from flagged before searching, because cellCost reads
        // it on every step of the search.
        computeDistanceField(grid, cancellation);
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-clearance-field");
        }
        int startIndex = startAnchor.index;
        int boundaryIndex = endAnchor.index;
        // A* over flagged cells, re-run up to four times after marking cells around marker rays
        // the path comes near.
        int[] cellPath = shortestPathClearingBlocked(grid, startIndex, boundaryIndex, cancellation);
        boolean thetaStarUsed = false;
        // Fewer than two cells means no path; when an endpoint was snapped by more than 1.0 it may
        // sit in a pocket cut off from the other endpoint, so the block below tries a replacement
        // endpoint.
        if (cellPath.length < 2) {
            double startDistance = startAnchor.zoom;
            double endDistance = endAnchor.zoom;
            // Endpoints snapped from afar may sit in a disconnected pocket; try the
            // nearest cell that is reachable from the other endpoint instead.
            if (startDistance > 1.0 || endDistance > 1.0) {
                // best tracks the smallest sum of the two snap distances among candidate endpoint
                // pairs.
                double best = Double.POSITIVE_INFINITY;
                // A registry with null members stands for no candidate, so the switch below is
                // skipped when neither search finds a cell.
                IssuerRegistry bestProjection = new IssuerRegistry(null, null, false);
                if (startDistance > 1.0) {
                    // Flooding from the destination cell marks everything it can reach; the start
                    // is then replaced by the reachable cell nearest the original start position.
                    byte[] distances = floodFill(grid, boundaryIndex, cancellation);
                    if (!cancellation.isChanged()) {
                        OptionalAnchor anchor = findNearestCell(grid, distances,
                                startX, startY, scale);
                        if (anchor.isPresent() && anchor.zoom + endDistance < best) {
                            best = anchor.zoom + endDistance;
                            bestProjection = new IssuerRegistry(
                                    anchor, endAnchor, false);
                        }
                    }
                }
                // Likewise the destination is replaced by the cell nearest it among cells
                // reachable from the start cell; that pair is kept when its total snap is below
                // best.
                if (endDistance > 1.0 && !cancellation.isChanged()) {
                    byte[] distances = floodFill(grid, startIndex, cancellation);
                    if (!cancellation.isChanged()) {
                        OptionalAnchor anchor = findNearestCell(grid, distances,
                                endX, endY, scale);
                        if (anchor.isPresent() && startDistance + anchor.zoom < best) {
                            bestProjection = new IssuerRegistry(
                                    startAnchor, anchor, false);
                        }
                    }
                }
                // When a candidate pair exists, both anchors and indices are swapped in and the
                // search runs again; thetaStarUsed records whether that second search produced a
                // path.
                OptionalAnchor projectedStart = (OptionalAnchor) bestProjection.primary;
                if (projectedStart != null) {
                    OptionalAnchor projectedEnd = (OptionalAnchor) bestProjection.secondary;
                    if (projectedEnd != null && projectedStart.isPresent() && projectedEnd.isPresent()) {
                        startIndex = projectedStart.index;
                        boundaryIndex = projectedEnd.index;
                        cellPath = shortestPathClearingBlocked(grid, startIndex, boundaryIndex, cancellation);
                        thetaStarUsed = cellPath.length >= 2;
                        startAnchor = projectedStart;
                        endAnchor = projectedEnd;
                    }
                }
            }
        }
        // A cancellation during any of the searches above ends here with a single code.
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-theta-star");
        }
        // Local copies of grid size and cell step feed both the no-path diagnostics below and the
        // final success diagnostic.
        int primarySection = grid.cellCount;
        double cellMeters = grid.cellStep;
        int yStep = grid.rows;
        int xStep = grid.columns;
        // The destination snap (endAnchor.zoom) drives the terminal approach and the start snap
        // (startAnchor.zoom) drives the grey start segment.
        double remainingAtDestination = endAnchor.zoom;
        double remainingAtBoundary = startAnchor.zoom;
        // Still no path: everything below builds the failure diagnostic, and the chosen return
        // depends on connectivity and the two snap distances.
        if (cellPath.length < 2) {
            long leastDistance = Long.MAX_VALUE;
            TextValue connectivity;
            if (grid.isFlaggedIndex(startIndex) && grid.isFlaggedIndex(boundaryIndex)) {
                // Breadth-first search over passable cells to describe why no path exists.
                byte[] visited = new byte[primarySection];
                // The search records how many cells are reachable from the start, the component's
                // bounding rows and columns, the cell closest to the destination, and how many
                // reached cells lie on the ring just inside the grid margin.
                int[] queue = new int[primarySection];
                int startX0 = startIndex % xStep;
                int startY0 = startIndex / xStep;
                // Same margin formula as rasterize: min(2, max(1, min(columns, rows) / 4)); a
                // 10x40 grid gives 2 and a 3x3 grid gives 1.
                int border = Math.min(2, Math.max(1, Math.min(xStep, yStep) / 4));
                // maxX and maxY are the last columns and rows inside the margin, so border, maxX
                // and maxY outline the innermost ring that can hold flagged cells.
                int maxX = xStep - border - 1;
                int maxY = yStep - border - 1;
                int queueEnd = 0;
                int ew = boundaryIndex % xStep;
                int ns = boundaryIndex / xStep;
                int touchesBorder = 0;
                // closest starts at the start cell and ends as the reached cell with the smallest
                // squared cell distance to the destination.
                int closest = startIndex;
                visited[startIndex] = 1;
                queue[queueEnd++] = startIndex;
                int minX = startX0;
                int maxX2 = startX0;
                int minY = startY0;
                int maxY2 = startY0;
                for (int cursor = 0; cursor < queueEnd; cursor++) {
                    int cell = queue[cursor];
                    int column = cell % xStep;
                    int rawY = cell / xStep;
                    minX = Math.min(minX, column);
                    maxX2 = Math.max(maxX2, column);
                    minY = Math.min(minY, rawY);
                    maxY2 = Math.max(maxY2, rawY);
                    // Counts reached cells on that innermost ring, showing that the component runs
                    // to the edge of the rasterized area.
                    if (column == border || rawY == border
                            || column == maxX || rawY == maxY) {
                        touchesBorder++;
                    }
                    // Distances are in whole cells and squared in long arithmetic so large grids
                    // cannot overflow int.
                    long dx = column - ew;
                    long dy = rawY - ns;
                    long distance = dy * dy + dx * dx;
                    if (distance < leastDistance) {
                        leastDistance = distance;
                        closest = cell;
                    }
                    // The search stops as soon as the destination cell itself is dequeued; it
                    // follows only flagged cells and the corner rule, not the obstacle and cost
                    // rules that shortestPath applies.
                    if (cell == boundaryIndex) break;
                    for (int dyy = -1; dyy <= 1; dyy++) {
                        for (int dx2 = -1; dx2 <= 1; dx2++) {
                            if (dx2 == 0 && dyy == 0) continue;
                            int nx = column + dx2;
                            int ny = rawY + dyy;
                            if (nx < 0 || ny < 0 || nx >= xStep || ny >= yStep) continue;
                            int next = grid.cellIndex(nx, ny);
                            if (visited[next] != 0 || !grid.isFlaggedIndex(next)) continue;
                            // A diagonal step needs both orthogonal neighbours flagged, the same
                            // corner rule used by floodFill, shortestPath and smoothPath.
                            if (dx2 != 0 && dyy != 0
                                    && (!grid.isFlaggedIndex(grid.cellIndex(nx, rawY))
                                    || !grid.isFlaggedIndex(grid.cellIndex(column, ny)))) {
                                continue;
                            }
                            visited[next] = 1;
                            queue[queueEnd++] = next;
                        }
                    }
                }
                // The gap converts the closest cell distance to length by multiplying by cellStep
                // and dividing by grid.extent.
                double closestMeters = Math.sqrt(leastDistance) * cellMeters
                        / grid.extent;
                String summary = String.format(Locale.US,
                        "connectivity=reachable:%d/%d gap=%.1fm closest=%.6f,%.6f component=%.6f,%.6f..%.6f,%.6f border=%d",
                        queueEnd, primarySection, closestMeters,
                        GeoUtils.mercatorYToLat(grid.rowCoordinate(closest / xStep)),
                        GeoUtils.xToLng(grid.columnCoordinate(closest % xStep)),
                        GeoUtils.mercatorYToLat(grid.rowCoordinate(minY)),
                        GeoUtils.xToLng(grid.columnCoordinate(minX)),
                        GeoUtils.mercatorYToLat(grid.rowCoordinate(maxY2)),
                        GeoUtils.xToLng(grid.columnCoordinate(maxX2)), touchesBorder);
                // The TextValue's flag is set when the component touches the innermost ring; it
                // selects the first return below.
                connectivity = new TextValue(summary, touchesBorder > 0);
            } else {
                // With either endpoint cell unflagged the search is skipped; the summary just
                // reports both flags, and the flag is set.
                String summary = "connectivity=endpoints-"
                        + Boolean.toString(grid.isFlaggedIndex(startIndex)) + "/"
                        + Boolean.toString(grid.isFlaggedIndex(boundaryIndex));
                connectivity = new TextValue(summary, true);
            }
            // Counts hazards that rasterize classified as islands, reported as narrowHazards in
            // the reason.
            int narrowHazardCount = 0;
            for (Boolean flagged : (Collection<Boolean>) grid.narrowHazards.values()) {
                if (Boolean.TRUE.equals(flagged)) {
                    narrowHazardCount++;
                }
            }
            StringBuilder chartSummary = new StringBuilder().append(chart.describe()).append("; ");
            // Per-kind counters indexed by enum ordinal; areaSources and contourDepths are sorted
            // counts kept through Chart.increment and printed with Chart.formatCounts.
            int[] areaKindCounts = new int[ZoneType.values().length];
            TreeMap areaSources = new TreeMap();
            List areas = chart.areas;
            for (ZoneSegment area : (List<ZoneSegment>) areas) {
                if (area == null) {
                    continue;
                }
                areaKindCounts[area.zoneType.ordinal()]++;
                Chart.increment(areaSources, area.note);
            }
            TreeMap contourDepths = new TreeMap();
            for (Contour contour : chart.contours) {
                if (contour != null && contour.isValid()) {
                    Chart.increment(contourDepths, contour.value);
                }
            }
            int[] hazardKindCounts = new int[HazardType.values().length];
            for (Hazard2 hazard : chart.hazards) {
                if (hazard != null) {
                    hazardKindCounts[hazard.type.ordinal()]++;
                }
            }
            StringBuilder areaSummary = new StringBuilder("areaKinds=")
                    .append(Chart.formatEnumCounts(ZoneType.values(), areaKindCounts))
                    .append(" areaSources=").append(Chart.formatCounts(areaSources))
                    .append(" largestAreas=");
            ArrayList sortedAreas = new ArrayList(areas);
            // A copy is sorted so chart.areas keeps its order; each listed entry prints as kind
            // and rounded width x height in projected units.
            Collections.sort(sortedAreas, new RecordComparator(1));
            // Up to eight non-empty areas, in the comparator's order.
            StringBuilder largestAreas = new StringBuilder("[");
            int listed = 0;
            for (int index = 0; index < sortedAreas.size(); index++) {
                ZoneSegment area = (ZoneSegment) sortedAreas.get(index);
                if (area != null) {
                    BoundingBox box = area.bounds;
                    if (!box.isEmpty && listed < 8) {
                        if (listed > 0) {
                            largestAreas.append(',');
                        }
                        listed++;
                        largestAreas.append(area.zoneType.name());
                        largestAreas.append(':');
                        largestAreas.append(Math.round(box.maxX - box.minX));
                        largestAreas.append('x');
                        largestAreas.append(Math.round(box.maxY - box.minY));
                    }
                }
            }
            // The reason joins grid size, endpoint indices, snap distances, the connectivity
            // summary, the chart summary and a findRestriction check of the direct
            // start-to-destination segment.
            String reason = String.format(Locale.US,
                    "no-path grid=%dx%d cell=%.1f start=%d destination=%d narrowHazards=%d exactPointCircles=%d startSnap=%.1f destinationSnap=%.1f %s; %s",
                    xStep, yStep, cellMeters,
                    startIndex, boundaryIndex, narrowHazardCount, grid.obstacles.size(),
                    remainingAtBoundary, remainingAtDestination,
                    connectivity, chartSummary.append(areaSummary
                            .append(largestAreas.append(']').toString())
                            .append(" contourDepths=").append(Chart.formatCounts(contourDepths))
                            .append(" hazardKinds=").append(Chart.formatEnumCounts(
                                    HazardType.values(), hazardKindCounts)).toString())
                            .append(" direct=")
                            .append(findRestriction(startX, startY, endX, endY, chart,
                                    endpointRadius, depth, scale, settings, grid, null, true))
                            .toString());
            // A component that reaches the margin ring, or an unflagged endpoint, returns the
            // plain failure.
            if (connectivity.flagged) {
                return RouteInstruction.of("Проход с заданными запасами не найден",
                        reason, safetyMargin, depth, startEndDistance);
            }
            // So does any case where either endpoint was snapped by more than 1.0.
            if (remainingAtDestination > 1.0 || remainingAtBoundary > 1.0) {
                return RouteInstruction.of("Проход с заданными запасами не найден",
                        reason, safetyMargin, depth, startEndDistance);
            }
            // Only an enclosed component with both endpoints unsnapped reaches this status-2
            // result built directly with the constructor.
            return new RouteInstruction(2, null, null, null,
                    -1, false, null, "Проход с заданными запасами не найден", reason, false,
                    safetyMargin, depth, 0.0, startEndDistance);
        }

        // The route's first and last points come from each anchor's project() applied to the
        // requested positions.
        LatLng originalStart = startAnchor.project(start);
        LatLng originalEnd = endAnchor.project(end);

        // Pipeline: smoothPath drops cells the straight line can skip, routePoints turns them into
        // lat/lng with the projected endpoints, and shortestWaypointPath keeps the shortest chain
        // of legs that pass isSegmentClear and findRestriction.
        ArrayList simplifiedPlanar = shortestWaypointPath(depth, scale,
                cancellation, chart, grid, settings,
                routePoints(grid, smoothPath(grid, cellPath),
                        originalStart, originalEnd));
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-exact-route-simplification");
        }
        // Turns are rounded with the vessel's turn radius in projected units; a non-empty
        // secondary is the rejection text, with the failing turn or segment number inside it.
        IssuerRegistry projectedRoute = buildRoundedRoute(simplifiedPlanar,
                settings.turnRadius * scale);
        String turnRejection = (String) projectedRoute.secondary;
        ArrayList waypoints;
        if (turnRejection.length() != 0) {
            // An empty display list makes retryRoute locate the problem from the turn= or index=
            // number in the text rather than from a segment midpoint.
            CommerceApi retry = retryRoute(grid, startIndex, boundaryIndex,
                    cellPath, simplifiedPlanar, Collections.emptyList(),
                    (String) projectedRoute.secondary, originalStart, originalEnd, chart, settings,
                    depth, scale, cancellation);
            // retry.store carries the new cell path, retry.meta the rounded waypoints and
            // retry.tag the attempt history that ends up in the diagnostic.
            cellPath = (int[]) retry.store;
            waypoints = (ArrayList) retry.meta;
            if (cellPath.length < 2 || waypoints.size() < 2) {
                return RouteInstruction.of("Для заданного радиуса поворота недостаточно места",
                        turnRejection + "; turnRetry={" + (String) retry.tag + "}",
                        safetyMargin, depth, startEndDistance);
            }
        } else {
            waypoints = (ArrayList) projectedRoute.primary;
        }
        // Routes over 256 points are refused; the same cap applies in buildRoundedRoute and to the
        // merged terminal route.
        if (waypoints.size() > 256) {
            return RouteInstruction.of("Маршрут получился слишком сложным. Разделите переход на части",
                    "route-output-point-limit", safetyMargin, depth, startEndDistance);
        }

        // Every rounded leg is checked with findRestriction; the first failure text starts with
        // segment=i->j so retryRoute can aim at that leg.
        String clearanceRejection = describeSegmentViolation(depth, scale, cancellation,
                chart, grid, settings, waypoints);
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-exact-validation");
        }
        if (clearanceRejection.length() > 0) {
            // Here the rounded waypoints are the display list, so the parsed segment index maps to
            // the leg that failed.
            CommerceApi retry = retryRoute(grid, startIndex, boundaryIndex,
                    cellPath, simplifiedPlanar, waypoints, clearanceRejection,
                    originalStart, originalEnd, chart, settings, depth, scale, cancellation);
            cellPath = (int[]) retry.store;
            waypoints = (ArrayList) retry.meta;
            if (cellPath.length < 2 || waypoints.size() < 2) {
                return RouteInstruction.of("Подробная проверка маршрута обнаружила опасность",
                        clearanceRejection + "; turnRetry={" + (String) retry.tag + "}",
                        safetyMargin, depth, startEndDistance);
            }
        }

        int approachFrom = -1;
        ArrayList approachRoute = new ArrayList(2);
        String approachStatus = "strict";
        // A destination snapped by more than 2.0 gets a terminal approach planned from the
        // second-to-last waypoint (index 0 for a two-point route).
        if (remainingAtDestination > 2.0) {
            approachFrom = Math.max(0, waypoints.size() - 2);
            NavigationNotice pilotage = planTerminal((LatLng) waypoints.get(approachFrom), end, chart, settings, cancellation, depth);
            // planTerminal reports cancellations through ofSpokenText, read here as isSpoken.
            if (pilotage.isSpoken || cancellation.isChanged()) {
                return RouteInstruction.cancelled("cancelled-terminal-approach");
            }
            // isUrgent is read as the success flag and label as the status text for the
            // diagnostic.
            boolean alternativeApproach = pilotage.isUrgent;
            approachStatus = pilotage.label;
            if (!alternativeApproach) {
                return RouteInstruction.of("Не удалось безопасно довести маршрут до выбранной точки назначения",
                        "terminal-approach-failed " + approachStatus,
                        safetyMargin, depth, startEndDistance);
            }
            ArrayList alternativePath = pilotage.avoidedItems;
            // A terminal route needs at least two points to replace the tail of the main route.
            if (alternativePath.size() < 2) {
                return RouteInstruction.of("Не удалось безопасно довести маршрут до выбранной точки назначения",
                        "terminal-approach-failed " + approachStatus,
                        safetyMargin, depth, startEndDistance);
            }
            // The merged route keeps waypoints 0..approachFrom, then appends the terminal route
            // from its second point, since its first point is the waypoint it started from;
            // appendWaypoint drops any point within 0.25 of the previous one.
            ArrayList mergedRoute = new ArrayList();
            for (int index = 0; index <= approachFrom; index++) {
                appendWaypoint(mergedRoute, (LatLng) waypoints.get(index));
            }
            for (int index = 1; index < alternativePath.size(); index++) {
                appendWaypoint(mergedRoute, (LatLng) alternativePath.get(index));
            }
            // preferredItems holds the grey connector from the approach point to the destination
            // when one was needed.
            approachRoute.addAll(pilotage.preferredItems);
            if (mergedRoute.size() > 256) {
                return RouteInstruction.of("Маршрут получился слишком сложным. Разделите переход на части",
                        "terminal-route-output-point-limit", safetyMargin, depth, startEndDistance);
            }
            waypoints = mergedRoute;
        }
        // When the start was snapped by more than 1.0, a grey segment from the requested start to
        // the projected start is shown but is not part of waypoints.
        ArrayList displayApproach = new ArrayList(2);
        if (remainingAtBoundary > 1.0) {
            displayApproach.add(start);
            displayApproach.add(originalStart);
        }
        // The reported length adds both grey pieces to the waypoint length.
        double routeLengthMeters = totalLength(waypoints)
                + (displayApproach.size() == 2
                ? LatLng.distance((LatLng) displayApproach.get(0), (LatLng) displayApproach.get(1)) : 0.0)
                + (approachRoute.size() == 2
                ? LatLng.distance((LatLng) approachRoute.get(0), (LatLng) approachRoute.get(1)) : 0.0);
        // Notices start from the chart's own decodeBlockers texts and then gain snap, depth, tide
        // and standing warnings.
        List restrictionTexts = chart.decodeBlockers;
        ArrayList notices = new ArrayList(restrictionTexts);
        addClearanceMessage(notices, startAnchor, true);
        // Without a terminal approach the destination snap is reported; with one, the grey
        // remainder's length is reported instead.
        if (approachFrom < 0) {
            addClearanceMessage(notices, endAnchor, false);
        } else if (approachRoute.size() == 2) {
            notices.add(String.format(Locale.US,
                    "Маршрут доведен по безопасной воде максимально близко к выбранной точке. "
                            + "Последние %.0f м показаны серым и не входят в судоходную часть маршрута.",
                    LatLng.distance((LatLng) approachRoute.get(0),
                            (LatLng) approachRoute.get(1))));
        }
        // Reported when the chosen contour is deeper than the requested margin by more than 0.05,
        // for example 5.0 used for 3.2 requested.
        if (depth > safetyMargin + 0.05) {
            notices.add(String.format(Locale.US,
                    "Запрошено %.1f м; использована следующая более глубокая изобата %.1f м.",
                    safetyMargin, depth));
        }
        // A water level within 0.01 of zero triggers the tide notice.
        if (Math.abs(settings.waterLevel) < 0.01) {
            notices.add("Приливы и фактический уровень воды не учтены.");
        }
        notices.add("Камни, затонувшие суда и препятствия без достоверной глубины считаются непроходимыми.");
        notices.add("Маршрут предназначен для предварительного планирования и требует проверки судоводителем.");
        // The ready diagnostic records grid size, cell step, path sizes, depths, lengths and snap
        // distances; its destination figure is the grey remainder, the destination snap, or 0.0
        // when a terminal route absorbed it.
        String diagnostic = String.format(Locale.US,
                "autoGuide ready grid=%dx%d nodes=%d cell=%.2f rawPath=%d simplified=%d "
                        + "depth=%.2f contour=%.2f distance=%.1f direct=%.1f startSnap=%.1f "
                        + "destinationSnap=%.1f connectedEndpoint=%s terminal=%s; %s",
                xStep, yStep, primarySection, cellMeters,
                cellPath.length, waypoints.size(), safetyMargin, depth, routeLengthMeters,
                startEndDistance, remainingAtBoundary,
                approachRoute.size() == 2
                        ? LatLng.distance((LatLng) approachRoute.get(0), (LatLng) approachRoute.get(1))
                        : (approachFrom < 0 ? remainingAtDestination : 0.0),
                Boolean.toString(thetaStarUsed), approachStatus,
                "projectionScale=" + String.format(Locale.US, "%.4f", scale) + " depthSeeds="
                        + depthRaster.depth + "; " + chart.describe());
        // Status 1 marks a computed and leg-checked route.
        return new RouteInstruction(1, waypoints,
                displayApproach, approachRoute, approachFrom, false, notices,
                "Маршрут рассчитан и подробно проверен", diagnostic, false,
                safetyMargin, depth, routeLengthMeters, startEndDistance);
    }

    /**
     * Plans the last stretch from start to end: it rasterizes with hazard clearances shaped by a
     * LocationFix, uses end itself when it is clear, flagged and reachable, otherwise searches
     * rings for the nearest reachable safe cell, then routes, rounds and checks every leg, and
     * returns the route plus a grey connector to end when one is needed.
     */
    public static NavigationNotice planTerminal(LatLng start, LatLng end, Chart chart,
                                       VesselSettings settingsSnapshot, RouteChangeChecker cancellation,
                                       double safetyContour) {
        // Works on a copy of the settings; inputs are checked before any grid work, and
        // cancellations return ofSpokenText.
        VesselSettings settings = settingsSnapshot.copy();
        if (start == null || end == null) return NavigationNotice.ofText("missing-endpoint");
        if (chart == null || !chart.isReady()) {
            return NavigationNotice.ofText(
                    chart == null ? "missing-chart-snapshot" : "snapshot:" + chart.describe());
        }
        String configurationProblem = settings.validationMessage();
        if (configurationProblem.length() != 0) return NavigationNotice.ofText("settings:" + configurationProblem);
        if (cancellation.isChanged()) return NavigationNotice.ofSpokenText("terminal-cancelled-before-grid");

        double originX = GeoUtils.lngToMercatorX(start.lng);
        double originY = GeoUtils.latToMercatorY(start.lat);
        double targetX = GeoUtils.lngToMercatorX(end.lng);
        double targetY = GeoUtils.latToMercatorY(end.lat);
        double pixelScale = mercatorScale((start.lat + end.lat) * 0.5);
        // A finite safetyContour is used as given, otherwise the shallowest chart depth of at
        // least max(freeUnderKeel, 2.0).
        double chartSafetyContour = isFinite(safetyContour)
                ? safetyContour
                : smallestAtLeast(chart.collectDepths(), settings.freeUnderKeel());
        if (!isFinite(chartSafetyContour)) {
            return NavigationNotice.ofText("terminal-missing-safety-contour");
        }
        if (isInRestrictedArea(targetX, targetY, chart.areas, settings)) {
            return NavigationNotice.ofText("terminal-destination-inside-no-go");
        }
        // A zero-length segment makes describeBlocker check the 1x1 box around the target for
        // coverage and hard areas.
        String terminalWaterProblem = describeBlocker(targetX, targetY, targetX, targetY, chart, settings);
        if (terminalWaterProblem.length() != 0) {
            return NavigationNotice.ofText("terminal-destination-not-water:" + terminalWaterProblem);
        }

        // directTerminal is true when the target keeps every valid hazard's required clearance,
        // within a 0.25 tolerance.
        boolean directTerminal = isClearOfHazards(targetX, targetY, pixelScale, chart, settings);
        LocationFix destinationFix = new LocationFix(targetX, targetY, pixelScale, !directTerminal);
        // The first grid is aligned to the start and shaped by the LocationFix at the target;
        // cancellation comes back as flag, other failures through isActive().
        Result startResult = rasterize(chart, settings, chartSafetyContour, pixelScale, originX, originY,
                cancellation, destinationFix, 1);
        if (startResult.flag) return NavigationNotice.ofSpokenText((String) startResult.payload);
        if (!startResult.isActive()) return NavigationNotice.ofText("terminal-grid:" + (String) startResult.payload);

        TileGrid navigationGrid = (TileGrid) startResult.owner;
        // The start must fall in a flagged cell; unlike planRoute, no snapping happens here.
        int startCell = navigationGrid.indexOf(originX, originY);
        if (!navigationGrid.isFlaggedIndex(startCell)) {
            return NavigationNotice.ofText("terminal-start-not-safe");
        }
        // Cells reachable from the start under the 8-neighbour corner rule; only these can become
        // approach cells.
        byte[] safeReachability = floodFill(navigationGrid, startCell, cancellation);
        if (cancellation.isChanged()) return NavigationNotice.ofSpokenText("terminal-cancelled-reachability");

        int destinationCell = navigationGrid.indexOf(targetX, targetY);
        boolean destinationGridSafe = navigationGrid.isFlaggedIndex(destinationCell);
        boolean destinationReachable = safeReachability[destinationCell] != 0;
        String destinationWaterProblem = describeBlocker(targetX, targetY, targetX, targetY, chart, settings);
        // The exact destination is used only when it is clear of hazards, on a flagged cell,
        // reachable from the start and free of hard-area blockers.
        boolean exactDestinationUsable = directTerminal && destinationGridSafe
                && destinationReachable && destinationWaterProblem.length() == 0;

        int approachCell = destinationCell;
        double bestApproachDistance = Double.POSITIVE_INFINITY;
        int totalColumns = navigationGrid.columns;
        if (!exactDestinationUsable) {
            // Search outward in square rings for the nearest reachable safe cell.
            approachCell = -1;
            int approachColumn = navigationGrid.roundColumn(targetX);
            int approachRow = navigationGrid.roundRow(targetY);
            int totalRows = navigationGrid.rows;
            int maximumRadius = Math.max(totalColumns, totalRows);
            // Square rings around the target's cell are visited from radius 0 outward: each ring's
            // top and bottom rows, then the rows between them on the left and right edges.
            for (int radius = 0; radius <= maximumRadius; radius++) {
                // Cancellation is polled on every 32nd radius; a cancel leaves approachCell at -1
                // and so fails below.
                if ((radius & 31) == 0 && cancellation.isChanged()) {
                    approachCell = -1;
                    break;
                }
                int leftColumn = Math.max(0, approachColumn - radius);
                int rightColumn = Math.min(totalColumns - 1, approachColumn + radius);
                int topRow = Math.max(0, approachRow - radius);
                int bottomRow = Math.min(totalRows - 1, approachRow + radius);
                for (int column = leftColumn; column <= rightColumn; column++) {
                    // findBestCell returns the cell when it is reachable, flagged, nearer than the
                    // best so far, clear of hazards and free of hard areas on the connector to the
                    // target; otherwise it returns the current choice unchanged.
                    approachCell = findBestCell(navigationGrid, safeReachability, navigationGrid.cellIndex(
                            column, topRow), targetX, targetY, chart, settings, pixelScale, approachCell,
                            bestApproachDistance);
                    if (approachCell >= 0) {
                        // The squared distance is refreshed from whichever cell is now chosen, so
                        // later candidates must beat it.
                        bestApproachDistance = squaredDistanceToCell(navigationGrid, approachCell, targetX, targetY);
                    }
                    // Skipped when the ring is clipped to a single row, so that row is not tested
                    // twice.
                    if (bottomRow != topRow) {
                        approachCell = findBestCell(navigationGrid, safeReachability, navigationGrid.cellIndex(
                                column, bottomRow), targetX, targetY, chart, settings, pixelScale, approachCell,
                                bestApproachDistance);
                        if (approachCell >= 0) {
                            bestApproachDistance = squaredDistanceToCell(navigationGrid, approachCell, targetX, targetY);
                        }
                    }
                }
                // Rows strictly between top and bottom, on the left and right edges of the ring.
                for (int row = topRow + 1; row < bottomRow; row++) {
                    approachCell = findBestCell(navigationGrid, safeReachability, navigationGrid.cellIndex(
                            leftColumn, row), targetX, targetY, chart, settings, pixelScale, approachCell,
                            bestApproachDistance);
                    if (approachCell >= 0) {
                        bestApproachDistance = squaredDistanceToCell(navigationGrid, approachCell, targetX, targetY);
                    }
                    if (rightColumn != leftColumn) {
                        approachCell = findBestCell(navigationGrid, safeReachability, navigationGrid.cellIndex(
                                rightColumn, row), targetX, targetY, chart, settings, pixelScale, approachCell,
                                bestApproachDistance);
                        if (approachCell >= 0) {
                            bestApproachDistance = squaredDistanceToCell(navigationGrid, approachCell, targetX, targetY);
                        }
                    }
                }
                // Once a cell is chosen, rings stop when their radius times cellStep exceeds the
                // best distance plus 1.5 cells; with cellStep 10 and a best distance of 25 that
                // happens at radius 5, where 50 > 40.
                if (approachCell >= 0) {
                    double guaranteedMinimum = radius * navigationGrid.cellStep;
                    if (guaranteedMinimum > 1.5 * navigationGrid.cellStep + Math.sqrt(bestApproachDistance)) break;
                }
            }
        }
        if (approachCell < 0) return NavigationNotice.ofText("terminal-no-reachable-water-approach");

        int approachColumn = approachCell % totalColumns;
        int approachRow = approachCell / totalColumns;
        // The approach point is end itself or the centre of the chosen cell.
        LatLng regularApproach = exactDestinationUsable ? end : new LatLng(
                GeoUtils.mercatorYToLat(navigationGrid.rowCoordinate(approachRow)),
                GeoUtils.xToLng(navigationGrid.columnCoordinate(approachColumn)));
        double approachLat = regularApproach.lat;
        double approachLng = regularApproach.lng;

        if (!exactDestinationUsable) {
            // For a moved approach the grid is rebuilt with the LocationFix at the approach point,
            // and both the start and approach cells must be flagged in that new grid.
            destinationFix = new LocationFix(GeoUtils.lngToMercatorX(approachLng),
                    GeoUtils.latToMercatorY(approachLat), pixelScale, false);
            Result routeGridResult = rasterize(chart, settings, chartSafetyContour, pixelScale,
                    originX, originY, cancellation, destinationFix, 1);
            if (routeGridResult.flag) return NavigationNotice.ofSpokenText((String) routeGridResult.payload);
            if (!routeGridResult.isActive()) {
                return NavigationNotice.ofText("terminal-routing-grid:" + (String) routeGridResult.payload);
            }
            navigationGrid = (TileGrid) routeGridResult.owner;
            startCell = navigationGrid.indexOf(originX, originY);
            destinationCell = navigationGrid.indexOf(GeoUtils.lngToMercatorX(approachLng),
                    GeoUtils.latToMercatorY(approachLat));
            if (!navigationGrid.isFlaggedIndex(startCell)) {
                return NavigationNotice.ofText("terminal-routing-start-not-safe");
            }
            if (!navigationGrid.isFlaggedIndex(destinationCell)) {
                return NavigationNotice.ofText("terminal-routing-destination-not-safe");
            }
        }

        // Clearance field, cost-aware A* and path smoothing follow the same order as planRoute.
        computeDistanceField(navigationGrid, cancellation);
        if (cancellation.isChanged()) return NavigationNotice.ofSpokenText("terminal-cancelled-clearance-field");
        int[] safeCellPath = shortestPathClearingBlocked(navigationGrid, startCell, destinationCell, cancellation);
        if (safeCellPath.length < 2) return NavigationNotice.ofText("terminal-no-path-to-approach");

        int[] graphRoute = smoothPath(navigationGrid, safeCellPath);
        ArrayList<LatLng> gridLoadRoute = routePoints(navigationGrid, graphRoute, start, regularApproach);
        // Turns are rounded with the vessel turn radius; any rounding failure ends the terminal
        // plan with its text.
        IssuerRegistry wideRouteTransform = buildRoundedRoute(gridLoadRoute,
                settings.turnRadius * pixelScale);
        String fittedTurnProblem = (String) wideRouteTransform.secondary;
        if (fittedTurnProblem.length() != 0) return NavigationNotice.ofText("terminal-turn:" + fittedTurnProblem);

        ArrayList<LatLng> detailedRoute = (ArrayList<LatLng>) wideRouteTransform.primary;
        double swathMeters = settings.requiredSwathWidth() * pixelScale;
        // Every rounded leg must pass findRestriction with the LocationFix, then run on marked
        // grid cells or inside non-shallow depth areas.
        for (int routeStart = 1; routeStart < detailedRoute.size(); routeStart++) {
            if (cancellation.isChanged()) return NavigationNotice.ofText("terminal-validation:cancelled");
            LatLng pointA = detailedRoute.get(routeStart - 1);
            LatLng pointB = detailedRoute.get(routeStart);
            double startX = GeoUtils.lngToMercatorX(pointA.lng), startY = GeoUtils.latToMercatorY(pointA.lat);
            double endX = GeoUtils.lngToMercatorX(pointB.lng), endY = GeoUtils.latToMercatorY(pointB.lat);
            String legProblem = findRestriction(startX, startY, endX, endY, chart, swathMeters,
                    chartSafetyContour, pixelScale, settings, navigationGrid, destinationFix, true);
            if (legProblem.length() != 0) {
                return NavigationNotice.ofText("terminal-validation:segment=" + (routeStart - 1) + "->"
                        + routeStart + " " + legProblem);
            }
            // Each segment must run over safe grid cells or through a clear water corridor.
            String connectedShallowWaterProblem = "segment=" + (routeStart - 1) + "->"
                    + routeStart + " terminal-outside-verified-water";
            if (isGridPathNavigable(navigationGrid, startX, startY, endX, endY)
                    || isCorridorClear(chart, chartSafetyContour, startX, startY, endX,
                    endY, swathMeters, pixelScale, navigationGrid)) {
                connectedShallowWaterProblem = "";
            }
            if (connectedShallowWaterProblem.length() != 0) {
                return NavigationNotice.ofText("terminal-validation:" + connectedShallowWaterProblem);
            }
        }

        ArrayList<LatLng> remainingGreyLine = new ArrayList<>(2);
        double remainingMeters = 0.0;
        // The grey connector from approach point to end is checked only for coverage and hard
        // areas, and its length is reported as remaining.
        if (!exactDestinationUsable) {
            String connectorProblem = describeBlocker(GeoUtils.lngToMercatorX(approachLng),
                    GeoUtils.latToMercatorY(approachLat), targetX, targetY, chart, settings);
            if (connectorProblem.length() != 0) {
                return NavigationNotice.ofText("terminal-gray-connector:" + connectorProblem);
            }
            remainingGreyLine.add(regularApproach);
            remainingGreyLine.add(end);
            remainingMeters = LatLng.distance(regularApproach, end);
        }
        // The status records whether the exact destination was used and which of its four tests
        // passed.
        String postprocessStatus = String.format(Locale.US,
                "terminal-ready exact=%s routePoints=%d remaining=%.1f exactClearance=%s exactGridSafe=%s exactReachable=%s exactWater=%s",
                exactDestinationUsable, detailedRoute.size(), remainingMeters,
                Boolean.toString(directTerminal), Boolean.toString(destinationGridSafe),
                Boolean.toString(destinationReachable),
                destinationWaterProblem.length() == 0 ? "ok" : destinationWaterProblem);
        // Success carries the rounded route, the grey connector (empty when the exact destination
        // was used) and the contour depth used.
        return new NavigationNotice(true, false, detailedRoute, remainingGreyLine,
                chartSafetyContour, postprocessStatus);
    }

    // Even-odd containment: a point inside an odd number of the areas counts as inside.
    public static boolean isInsidePolygon(double x, double y, List<Polyline> areas) {
        // A null list contains nothing.
        if (areas == null) return false;
        boolean inside = false;
        for (Polyline area : areas) {
            // Rings with fewer than three points, or whose bounds miss the point, are skipped
            // before the edge loop.
            if (area == null || area.pointCount() < 3 || !area.bounds.contains(x, y)) continue;
            boolean crossing = false;
            int previous = area.pointCount() - 1;
            for (int index = 0; index < area.pointCount(); index++) {
                double ax = area.xAt(index), ay = area.yAt(index);
                double bx = area.xAt(previous), by = area.yAt(previous);
                // Ray cast to the right: an edge toggles crossing when it straddles y and its
                // intersection lies right of x; the straddle test guarantees ay != by, so the
                // division is defined. A unit square tested at (0.5, 0.5) meets one edge and
                // counts as inside.
                if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) crossing = !crossing;
                previous = index;
            }
            if (crossing) inside = !inside;
        }
        return inside;
    }

    /**
     * Distance from (x, y) to segment a-b with the projection fraction clamped to [0, 1]: for a-b
     * from (0,0) to (10,0), point (5,5) uses fraction 0.5 and gives 5, and point (15,0) clamps to
     * b and gives 5.
     */
    public static double distanceToSegment(double x, double y, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, squaredLength = dx * dx + dy * dy;
        // A segment with squared length up to 1e-6 is treated as the point a.
        if (squaredLength <= 1e-6) return Math.hypot(x - ax, y - ay);
        double fraction = Math.max(0.0, Math.min(1.0,
                ((x - ax) * dx + (y - ay) * dy) / squaredLength));
        return Math.hypot(x - (ax + fraction * dx), y - (ay + fraction * dy));
    }

    /**
     * Rasterizes the chart into a navigability grid: coverage, areas, depth areas, contours,
     * hazards, marker rules and barriers are burned into the grid layers, and open water is
     * flood-filled from deep-water seeds.
     *
     * @param chart          chart data of the checked region
     * @param vessel         vessel settings
     * @param safety_depth   safety depth
     * @param resolution     base resolution used to scale clearances and cell size
     * @param org_x          horizontal origin the grid is aligned to
     * @param org_y          vertical origin the grid is aligned to
     * @param vacancyChecker cancellation check
     * @param layout         optional location used to shape hazard clearances, may be null
     * @param mode           rasterization mode; mode 2 enables island detection around hazards
     * @return the rasterization result
     */
    public static Result rasterize(Chart chart,
                                   VesselSettings vessel,
                                   double safety_depth,
                                   double resolution,
                                   double org_x,
                                   double org_y,
                                   RouteChangeChecker vacancyChecker,
                                   LocationFix layout,
                                   int mode) {

        // Grid sizing: chart bounds must be non-empty, finite, positive and at most 1e7 on each
        // side, and resolution finite and positive; otherwise grid stays null.
        BoundingBox bounds = chart.bounds;
        TileGrid grid = null;
        if (bounds != null && !bounds.isEmpty) {
            double extentWidth = bounds.maxX - bounds.minX;
            double extentHeight = bounds.maxY - bounds.minY;
            if (isFinite(extentWidth) && isFinite(extentHeight) && extentWidth > 0.0 && extentHeight > 0.0 &&
                    extentWidth <= 1.0e7 && extentHeight <= 1.0e7 && isFinite(resolution) && resolution > 0.0) {

                // Cell edge is the larger of max(5 resolutions, min(40 resolutions, half the swath
                // in projected units)) and the edge that splits the bounds into 500000 cells; with
                // resolution 1, swath 30 and 20000 x 10000 bounds, the first part is 15 and the
                // second sqrt(200000000 / 500000) = 20, so cells are 20.
                double cell = Math.max(Math.max(5.0 * resolution, Math.min(resolution * 40.0, vessel.requiredSwathWidth() * resolution * 0.5)),
                        Math.sqrt(Math.max(1.0, extentWidth * extentHeight) / Math.max(1, 500000)));
                if (isFinite(cell) && cell > 0.0) {
                    // TileGrid.alignOrigin places the grid origin relative to org_x and org_y for
                    // the current cell size; it is redone whenever the cell size changes.
                    double gridMinX = TileGrid.alignOrigin(bounds.minX, org_x, cell);
                    double gridMinY = TileGrid.alignOrigin(bounds.minY, org_y, cell);
                    int cols = TileGrid.countSteps(gridMinX, bounds.maxX, cell);
                    int rows = TileGrid.countSteps(gridMinY, bounds.maxY, cell);

                    // Grow the cell until the grid fits the cell budget
                    int attempts = 0;
                    // Rounding can still exceed the budget, so the cell grows by 5% per try, at
                    // most 256 tries, until columns x rows is at most 500000.
                    while ((long) cols * rows > 500000 && attempts++ < 256) {
                        cell *= 1.05;
                        gridMinX = TileGrid.alignOrigin(bounds.minX, org_x, cell);
                        gridMinY = TileGrid.alignOrigin(bounds.minY, org_y, cell);
                        cols = TileGrid.countSteps(gridMinX, bounds.maxX, cell);
                        rows = TileGrid.countSteps(gridMinY, bounds.maxY, cell);
                    }

                    // The grid is built only if the budget was met, the cell is at most 250
                    // resolutions, and there are at least 3 columns and 3 rows.
                    if (isFinite(cell) && attempts < 256 && !(cell > 250.0 * resolution) && cols >= 3 && rows >= 3 &&
                            (long) cols * rows <= Integer.MAX_VALUE) {
                        grid = new TileGrid(bounds, gridMinX, gridMinY, cell, resolution, cols, rows);
                    }
                }
            }
        }

        // A null grid becomes the grid-budget-exceeded failure.
        if (grid == null) {
            return new Result(null, 0,
                    "Участок слишком велик для ограниченной проверки",
                    "grid-budget-exceeded", false);
        }
        if (vacancyChecker.isChanged()) {
            return Result.of("cancelled-before-rasterization");
        }

        // swath is the vessel's required width in projected units and is the clearance used for
        // area edges, contours and marker lines.
        double swath = vessel.requiredSwathWidth() * resolution;
        List<DepthArea> depthAreas = chart.depthAreas;
        // rasterDepth is used only to select contours and is NaN whenever depth areas exist, which
        // turns contour drawing off.
        double rasterDepth = depthAreas.isEmpty() ? largestValidBelow(chart.collectDepths(), safety_depth) : Double.NaN;
        int n = grid.cellCount;
        double step = grid.cellStep;
        int rows1 = grid.rows;
        int cols1 = grid.columns;

        // Coverage blocks
        List<Extent> coverage = chart.coverage;
        // Coverage pass: cells whose centres fall inside a non-empty coverage extent get cost 1,
        // and cost 0 counts as blocked throughout; leaving the labelled block on cancellation
        // skips the rest of the coverage work.
        coverageBlock:
        {
            if (coverage != null && !coverage.isEmpty()) {
                int cancelCheck = 0;
                for (Extent extent : coverage) {
                    if (extent == null || extent.empty || extent.maxX <= extent.minX || extent.maxY <= extent.minY) {
                        continue;
                    }
                    int cMin = grid.floorColumn(extent.minX);
                    int cMax = grid.ceilColumn(extent.maxX);
                    int rMin = grid.floorRow(extent.minY);
                    int rMax = grid.ceilRow(extent.maxY);
                    for (int r = rMin; r <= rMax; ++r) {
                        // Cancellation is polled every 64 rows counted across all extents.
                        if ((cancelCheck++ & 63) == 0 && vacancyChecker.isChanged()) {
                            break coverageBlock;
                        }
                        int base = r * cols1;
                        double rowY = grid.rowCoordinate(r);
                        // Rows whose centre lies outside the extent are skipped, so only cells
                        // whose centres are inside get marked.
                        if (rowY < extent.minY || rowY > extent.maxY) {
                            continue;
                        }
                        for (int c = cMin; c <= cMax; ++c) {
                            double colX = grid.columnCoordinate(c);
                            if (colX >= extent.minX && colX <= extent.maxX) {
                                grid.cost[base + c] = (byte) 1;
                            }
                        }
                    }
                }

                // Erosion
                if (!(swath <= 0.0) && !(step <= 0.0)) {
                    // Erosion: a multi-source breadth-first search from every cost-0 cell and
                    // every outer-edge cell counts 8-neighbour steps, and every cell within
                    // distLimit = ceil(swath / step) steps becomes cost 0, keeping covered water a
                    // swath away from uncovered data; swath 30 and step 20 give a limit of 2.
                    int distLimit = Math.max(1, (int) Math.ceil(swath / step));
                    short[] dist = new short[n];
                    // Short.MAX_VALUE marks unvisited; since cells at the limit are not expanded,
                    // stored counts stay at or below distLimit.
                    Arrays.fill(dist, Short.MAX_VALUE);
                    int[] queue = new int[n];
                    int head = 0;
                    int tail = 0;

                    for (int r = 0; r < rows1; ++r) {
                        if ((r & 63) == 0 && vacancyChecker.isChanged()) {
                            break coverageBlock;
                        }
                        int base = r * cols1;
                        for (int c = 0; c < cols1; ++c) {
                            int idx = base + c;
                            // Outer rows and columns seed the search as if they were uncovered.
                            if (grid.cost[idx] == 0 || r == 0 || c == 0 || r == rows1 - 1 || c == cols1 - 1) {
                                dist[idx] = 0;
                                queue[tail++] = idx;
                            }
                        }
                    }

                    int visited = 0;
                    while (head < tail) {
                        if ((visited++ & 2047) == 0 && vacancyChecker.isChanged()) {
                            break coverageBlock;
                        }
                        int idx = queue[head++];
                        int currentDist = dist[idx];
                        // Cells already at the limit are not expanded further.
                        if (currentDist >= distLimit) {
                            continue;
                        }
                        int r = idx / cols1;
                        int c = idx - r * cols1;
                        int nextDist = currentDist + 1;

                        for (int dr = -1; dr <= 1; ++dr) {
                            int rr = r + dr;
                            if (rr < 0 || rr >= rows1) continue;
                            int base = rr * cols1;
                            for (int dc = -1; dc <= 1; ++dc) {
                                if (dr == 0 && dc == 0) continue;
                                int cc = c + dc;
                                if (cc < 0 || cc >= cols1) continue;
                                int pos = base + cc;
                                if (dist[pos] > nextDist) {
                                    dist[pos] = (short) nextDist;
                                    queue[tail++] = pos;
                                }
                            }
                        }
                    }

                    for (int i = 0; i < n; ++i) {
                        if ((i & 4095) == 0 && vacancyChecker.isChanged()) {
                            break coverageBlock;
                        }
                        // Seeds (distance 0) and every cell within the limit are blocked; cells
                        // the search never reached keep their cost.
                        if (dist[i] <= distLimit) {
                            grid.cost[i] = (byte) 0;
                        }
                    }
                }
            }
        }

        // A cancel inside the labelled block lands here.
        if (vacancyChecker.isChanged()) {
            return Result.of("cancelled-rasterizing-coverage");
        }

        // Boundary margin
        int margin = Math.min(2, Math.max(1, Math.min(cols1, rows1) / 4));
        // A ring of 1 or 2 cells around the grid is blocked, so no flood or path touches the
        // edges; planRoute's diagnostic uses the same formula.
        for (int r = 0; r < rows1; ++r) {
            int base = r * cols1;
            for (int c = 0; c < cols1; ++c) {
                if (r < margin || c < margin || r >= rows1 - margin || c >= cols1 - margin) {
                    grid.cost[base + c] = (byte) 0;
                }
            }
        }

        BoundingBox window = grid.window;

        // Areas rasterization
        for (ZoneSegment area : chart.areas) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-areas");
            }
            // Areas that apply to the vessel and report isNavigable are filled blocked, with their
            // edges widened by swath, when their bounds expanded by swath meet the grid window;
            // LAND areas also set the reachable layer inside.
            if (area == null || !area.allows(vessel)) {
                continue;
            }
            boolean land = area.zoneType == ZoneType.LAND;
            if (area.isNavigable() && window.intersects(area.bounds.expanded(swath))) {
                fillPolygons(grid, area.segments, area.otherSegments, area.bounds, swath, land);
            }
        }

        // Depth areas: shallow ones are filled, the others are classified by their margin over the safety depth
        for (DepthArea area : depthAreas) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-depth-areas");
            }
            // Depth areas shallower than max(safety_depth, 2.0) are filled blocked like hard
            // areas.
            if (area != null && area.isValid() && isShallowDepth(area.depth, safety_depth)) {
                if (area.isValid() && window.intersects(area.bounds.expanded(swath))) {
                    fillPolygons(grid, area.rings, area.holes, area.bounds, swath, false);
                }
                continue;
            }
            if (area == null || !area.isValid()) {
                continue;
            }
            // Deeper areas are ranked by margin over the safety depth: within 0.05 gives channel_w
            // 2, within 5.05 gives 1, more gives 0, and value = 3 - channel_w is max-written into
            // parent; with safety depth 5, areas of 5.02, 8 and 20 write 1, 2 and 3, which
            // oneWayFlag turns into penalties of 2, 1 and 0.
            double rend = area.depth;
            int channel_w = 0;
            if (isFinite(rend) && isFinite(safety_depth) && rend + 1.0e-6 >= safety_depth) {
                double diff = rend - safety_depth;
                if (diff <= 0.05) {
                    channel_w = 2;
                } else if (diff <= 5.05) {
                    channel_w = 1;
                }
            }
            if (!area.isValid() || channel_w < 0) {
                continue;
            }
            BoundingBox polyBounds = area.bounds;
            if (!window.intersects(polyBounds)) {
                continue;
            }

            int value = 3 - channel_w;
            int startRow = grid.floorRow(polyBounds.minY);
            int endRow = grid.ceilRow(polyBounds.maxY);
            int rowsSpan = Math.max(0, endRow - startRow + 1);
            @SuppressWarnings("unchecked")
            ArrayList<Double>[] xs = (ArrayList<Double>[]) new ArrayList[rowsSpan];

            // Scan-line fill
            for (Polyline poly : area.rings) {
                // Scanline fill: every non-horizontal ring edge adds its x crossing at each grid
                // row centre it spans; crossings per row are sorted and filled in pairs, which
                // gives even-odd filling across all rings of the area.
                if (poly == null || poly.pointCount() < 3) {
                    continue;
                }
                for (int i = 0; i < poly.pointCount(); ++i) {
                    int j = (i + 1) % poly.pointCount();
                    int xi = poly.xAt(i);
                    int yi = poly.yAt(i);
                    double xj = poly.xAt(j);
                    double yj = poly.yAt(j);
                    double dy = yj - yi;
                    // Horizontal edges add no crossing; the half-open test below handles vertices
                    // lying on a row centre.
                    if (Math.abs(dy) < 1.0e-6) {
                        continue;
                    }
                    int minJ = Math.max(startRow, grid.floorRow(Math.min(yi, yj)));
                    int maxJ = Math.min(endRow, grid.ceilRow(Math.max(yi, yj)));
                    for (int j2 = minJ; j2 <= maxJ; ++j2) {
                        double y = grid.rowCoordinate(j2);
                        // Half-open in y: an edge covers row centres in [min, max), so where two
                        // edges continue through a vertex on a row centre only one of them adds a
                        // crossing.
                        if (yi <= y && y < yj || yj <= y && y < yi) {
                            double t = (y - yi) / dy;
                            double x = Helpers.lerp(xj, xi, t, xi);
                            int idx = j2 - startRow;
                            ArrayList<Double> list = xs[idx];
                            if (list == null) {
                                list = new ArrayList<Double>();
                                xs[idx] = list;
                            }
                            list.add(Double.valueOf(x));
                        }
                    }
                }
            }

            // Fill horizontal spans
            for (int r = 0; r < rowsSpan; ++r) {
                ArrayList<Double> list = xs[r];
                if (list == null || list.size() < 2) {
                    continue;
                }
                // Sorted crossings pair up as entry and exit; an odd leftover crossing is ignored.
                Collections.sort(list);
                int rowBase = (startRow + r) * cols1;
                for (int i = 0; i + 1 < list.size(); i += 2) {
                    double xStart = list.get(i).doubleValue();
                    double xEnd = list.get(i + 1).doubleValue();
                    int sCol = grid.floorColumn(xStart);
                    int eCol = grid.ceilColumn(xEnd);
                    for (int c = sCol; c <= eCol; ++c) {
                        double colX = grid.columnCoordinate(c);
                        if (colX < xStart || colX > xEnd) {
                            continue;
                        }
                        int idx = rowBase + c;
                        // Raise-only write: the largest rank among overlapping areas, the one with
                        // the most margin, wins.
                        grid.parent[idx] = (byte) Math.max(grid.parent[idx] & 255, value);
                    }
                }
            }
        }

        // Implicit shallow depth: rings of a safety-depth area nested an odd number of times are filled
        if (!depthAreas.isEmpty()) {
            // For depth areas at the safety depth (within 0.01) with two or more rings, a ring
            // whose first vertex lies inside an odd number of the other rings is filled blocked;
            // with ring A containing B containing C, B is filled (one enclosing ring) and C is not
            // (two).
            for (DepthArea area : depthAreas) {
                if (vacancyChecker.isChanged()) {
                    break;
                }
                if (area != null && area.isValid() && !(Math.abs(area.depth - safety_depth) > 0.01)) {
                    List<Polyline> rings = area.rings;
                    if (rings.size() < 2) {
                        continue;
                    }
                    for (int i = 0; i < rings.size(); ++i) {
                        Polyline random = rings.get(i);
                        if (random == null || random.pointCount() < 3) {
                            continue;
                        }
                        int nesting = 0;
                        for (int j = 0; j < rings.size(); ++j) {
                            if (j == i) continue;
                            Polyline sample = rings.get(j);
                            if (sample != null && sample.pointCount() >= 3 &&
                                    sample.bounds.contains(random.xAt(0), random.yAt(0)) &&
                                    isInsidePolygon(random.xAt(0), random.yAt(0), Collections.singletonList(sample))) {
                                ++nesting;
                            }
                        }
                        if ((nesting & 1) != 0) {
                            fillPolygons(grid, Collections.singletonList(random), area.holes, random.bounds, swath, false);
                        }
                    }
                }
            }
        }

        if (vacancyChecker.isChanged()) {
            return Result.of("cancelled-rasterizing-implicit-shallow-depth");
        }

        // Rendering contours
        for (Contour contour : chart.contours) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-contours");
            }
            // Contours are drawn blocked with swath clearance only when they match rasterDepth,
            // which requires the chart to have no depth areas.
            if (isContourAtDepth(contour, rasterDepth)) {
                drawPolyline(grid, contour.line, swath);
            }
        }


        // Depth propagation
        int[] queue = new int[n];
        // Deep-water flood: seeds come from cells inside non-shallow depth areas and from
        // non-shallow depth samples; markReachable flags seeds with non-zero cost, and a flood
        // then spreads flagged over every connected cell with non-zero cost.
        int tail = 0;
        int seedCount = 0;

        floodBlock:
        {
            for (DepthArea area : depthAreas) {
                if (vacancyChecker.isChanged()) {
                    break floodBlock;
                }
                if (area == null || !area.isValid() || isShallowDepth(area.depth, safety_depth)) {
                    continue;
                }

                int beforeTail = tail;
                if (area.isValid()) {
                    BoundingBox polyBounds = area.bounds;
                    if (window.intersects(polyBounds)) {
                        int startRow = grid.floorRow(polyBounds.minY);
                        int endRow = grid.ceilRow(polyBounds.maxY);
                        int rowsSpan = Math.max(0, endRow - startRow + 1);
                        @SuppressWarnings("unchecked")
                        ArrayList<Double>[] xs = (ArrayList<Double>[]) new ArrayList[rowsSpan];

                        for (Polyline poly : area.rings) {
                            if (poly == null || poly.pointCount() < 3) {
                                continue;
                            }
                            for (int i = 0; i < poly.pointCount(); ++i) {
                                int j = (i + 1) % poly.pointCount();
                                int xi = poly.xAt(i);
                                int yi = poly.yAt(i);
                                double xj = poly.xAt(j);
                                double yj = poly.yAt(j);
                                double dy = yj - yi;
                                if (Math.abs(dy) < 1.0e-6) {
                                    continue;
                                }
                                int minJ = Math.max(startRow, grid.floorRow(Math.min(yi, yj)));
                                int maxJ = Math.min(endRow, grid.ceilRow(Math.max(yi, yj)));
                                for (int j2 = minJ; j2 <= maxJ; ++j2) {
                                    double y = grid.rowCoordinate(j2);
                                    if (yi <= y && y < yj || yj <= y && y < yi) {
                                        double t = (y - yi) / dy;
                                        double x = Helpers.lerp(xj, xi, t, xi);
                                        int idx = j2 - startRow;
                                        ArrayList<Double> list = xs[idx];
                                        if (list == null) {
                                            list = new ArrayList<Double>();
                                            xs[idx] = list;
                                        }
                                        list.add(Double.valueOf(x));
                                    }
                                }
                            }
                        }

                        for (int r = 0; r < rowsSpan; ++r) {
                            if ((r & 63) == 0 && vacancyChecker.isChanged()) {
                                break;
                            }
                            ArrayList<Double> list = xs[r];
                            if (list == null || list.size() < 2) {
                                continue;
                            }
                            Collections.sort(list);
                            int rowBase = (startRow + r) * cols1;
                            for (int i = 0; i + 1 < list.size(); i += 2) {
                                double xStart = list.get(i).doubleValue();
                                double xEnd = list.get(i + 1).doubleValue();
                                int sCol = grid.floorColumn(xStart);
                                int eCol = grid.ceilColumn(xEnd);
                                for (int c = sCol; c <= eCol; ++c) {
                                    double colX = grid.columnCoordinate(c);
                                    if (colX >= xStart && colX <= xEnd) {
                                        int idx = rowBase + c;
                                        tail = markReachable(grid, queue, tail, idx);
                                    }
                                }
                            }
                        }
                    }
                }

                // seedCount grows by the cells this area newly flagged.
                int added = tail - beforeTail;
                seedCount += added;
            }

            // Depth sample seeding
            if (chart.samples != null) {
                for (Sample sample : chart.samples) {
                    if (sample == null || !sample.isValid() || isShallowDepth(sample.depth, safety_depth)) {
                        continue;
                    }
                    // A sample counts as one seed only if its cell was newly flagged; an index
                    // outside the grid, a blocked cell or an already flagged cell adds nothing.
                    int seed = grid.indexOf(sample.easting, sample.northing);
                    int beforeTail = tail;
                    tail = markReachable(grid, queue, tail, seed);
                    if (tail != beforeTail) {
                        seedCount++;
                    }
                }
            }

            // Flood fill
            int visited = 0;
            // 4-neighbour flood, so deep water does not leak diagonally between two blocked cells.
            int head = 0;
            while (head < tail) {
                if ((visited++ & 2047) == 0 && vacancyChecker.isChanged()) {
                    break;
                }
                int idx = queue[head++];
                int c = idx % cols1;
                int r = idx / cols1;
                if (c > 0) {
                    tail = markReachable(grid, queue, tail, idx - 1);
                }
                if (c + 1 < cols1) {
                    tail = markReachable(grid, queue, tail, idx + 1);
                }
                if (r > 0) {
                    tail = markReachable(grid, queue, tail, idx - cols1);
                }
                if (r + 1 < rows1) {
                    tail = markReachable(grid, queue, tail, idx + cols1);
                }
            }
        }

        if (vacancyChecker.isChanged()) {
            return Result.of("cancelled-open-water-flood");
        }
        // Without any seed no cell is flagged, so the grid is refused as unverified.
        if (seedCount == 0) {
            String diagnostic = "missing-deep-water-seed; ".concat(chart.describe());
            return new Result(null, 0,
                    "На участке нет данных, подтверждающих безопасную воду", diagnostic, false);
        }

        // marked keeps the deep-water flood result from before hazards, markers and barriers are
        // applied; isGridPathNavigable reads marked, while flagged is rebuilt at the end.
        System.arraycopy(grid.flagged, 0, grid.marked, 0, n);

        // Hazards
        for (Hazard2 hazard : chart.hazards) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-hazards");
            }
            if (hazard == null || !hazard.isValid()) {
                continue;
            }
            // A hazard where grid.isReachableAt reports true, as for cells inside LAND areas, is
            // skipped.
            if (grid.isReachableAt(hazard.x, hazard.y)) {
                continue;
            }

            // A hazard is treated as an island when blocked cells on a ring around it form
            // at least two runs whose two longest lie far enough apart
            boolean island = false;
            // Island test (mode 2 only, and only when the whole ring lies in the window): 32
            // points on a circle of radius max(1, swath width) x resolution around the hazard are
            // tested for cost 0.
            if (mode == 2) {
                final double ring = Math.max(1.0, vessel.requiredSwathWidth()) * resolution;
                if (window.contains(hazard.x - ring, hazard.y - ring) &&
                        window.contains(hazard.x + ring, hazard.y + ring)) {
                    final int RAYS = 32;
                    boolean[] blocked = new boolean[RAYS];
                    int blockedCount = 0;
                    for (int i = 0; i < RAYS; ++i) {
                        double angle = 2.0 * Math.PI * i / RAYS;
                        int idx = grid.indexOf(hazard.x + Math.cos(angle) * ring,
                                hazard.y + Math.sin(angle) * ring);
                        boolean cellBlocked = idx >= 0 && idx < n && grid.cost[idx] != 0;
                        blocked[i] = cellBlocked;
                        if (cellBlocked) {
                            blockedCount++;
                        }
                    }
                    // At least two blocked points and at least one open point are needed for
                    // separate runs to exist.
                    if (blockedCount >= 2 && blockedCount < RAYS) {
                        int first = -1;
                        for (int i = 0; i < RAYS; ++i) {
                            if (!blocked[i]) {
                                first = i;
                                break;
                            }
                        }
                        if (first >= 0) {
                            int[] length = new int[RAYS];
                            int[] center = new int[RAYS];
                            int runs = 0;
                            int count = 0;
                            int runStart = -1;
                            // Walking from just after the first open point round to it closes
                            // every run inside one pass, so a run that wraps past index 0 is not
                            // split.
                            for (int i = 1; i <= RAYS; ++i) {
                                int k = (first + i) % RAYS;
                                if (blocked[k]) {
                                    if (count == 0) {
                                        runStart = k;
                                    }
                                    count++;
                                } else if (count > 0) {
                                    length[runs] = count;
                                    // A run's centre is its start plus half its length, wrapped
                                    // modulo 32.
                                    center[runs] = (runStart + (count - 1) / 2) % RAYS;
                                    runs++;
                                    count = 0;
                                }
                            }
                            if (runs >= 2) {
                                // Find two longest runs
                                int longest;
                                int secondLongest;
                                if (length[1] > length[0]) {
                                    secondLongest = 0;
                                    longest = 1;
                                } else {
                                    secondLongest = 1;
                                    longest = 0;
                                }
                                for (int i = 2; i < runs; ++i) {
                                    if (length[i] > length[longest]) {
                                        secondLongest = longest;
                                        longest = i;
                                    } else if (length[i] > length[secondLongest]) {
                                        secondLongest = i;
                                    }
                                }
                                // The two longest runs must be at least 32 / 3 = 10 points apart
                                // round the circle: runs centred at 4 and 20 are 16 apart and make
                                // an island, runs at 4 and 9 are 5 apart and do not.
                                int gap = Math.abs(center[longest] - center[secondLongest]);
                                int circDist = Math.min(gap, RAYS - gap);
                                island = circDist >= RAYS / 3;
                            }
                        }
                    }
                }
            }
            // Every hazard outside a reachable cell is recorded with its classification, which
            // findRestriction and planRoute read back.
            grid.narrowHazards.put(hazard, island);

            // Clearance around the hazard
            if (layout != null && !island) {
                // With a LocationFix and no island, cells whose distance from the hazard divided
                // by the fix's altitude is under baseRadius minus 0.25 get cost 0.
                double baseRadius = RouteUtils.requiredClearance(vessel, hazard);
                double r = baseRadius * layout.altitude;
                int sCol = grid.floorColumn(hazard.x - r);
                int eCol = grid.ceilColumn(hazard.x + r);
                int sRow = grid.floorRow(hazard.y - r);
                int eRow = grid.ceilRow(hazard.y + r);
                for (int row = sRow; row <= eRow; ++row) {
                    double y = grid.rowCoordinate(row);
                    int base = row * cols1;
                    for (int col = sCol; col <= eCol; ++col) {
                        double x = grid.columnCoordinate(col);
                        double size = baseRadius + (!layout.isValid
                                ? Math.min(baseRadius - baseRadius, Math.min(200.0, Math.hypot(x - layout.latitude, y - layout.longitude) / layout.altitude)) : 0.0);
                        if (Math.hypot(x - hazard.x, y - hazard.y) / layout.altitude < size - 0.25) {
                            grid.cost[base + col] = (byte) 0;
                        }
                    }
                }
            } else {
                // Otherwise the hazard becomes an Obstacle circle of its required clearance in
                // projected units, used by the cell-pair isSegmentClear and by
                // prefixCollisionCounts, and the circle's cells get cost 0.
                double radius = island
                        ? RouteUtils.requiredClearance(vessel, hazard) * resolution
                        : RouteUtils.requiredClearance(vessel, hazard) * resolution;
                grid.obstacles.add(new Obstacle(hazard.x, hazard.y, radius));
                clearCircle(grid, hazard.x, hazard.y, radius);
            }

            // Island hazards also raise closedCells to 16 within their clearance, a cost that
            // cellCost adds and smoothPath and isSegmentClear compare.
            if (island) {
                double closeCell = RouteUtils.requiredClearance(vessel, hazard) * resolution;
                fillCircle(grid, grid.closedCells, 16, hazard.x, hazard.y, closeCell);
            }
        }

        // computeLayout supplies rays in label, marker lines in owner, boundaries in cacheInput
        // and channel strokes in rawBytes; the rays are kept on the grid for the search and
        // shortcut checks.
        PayloadSource layoutResult = RouteUtils.computeLayout(chart, vessel, safety_depth, resolution);
        grid.rays.addAll((List) layoutResult.label);

        // Marker spans
        for (Polyline line : (List<Polyline>) layoutResult.owner) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-marker-side-rules");
            }
            // Each marker line is sampled about every 0.45 cell (at least 1 unit) and seen is
            // raised to 12 within swath plus 0.75 cell of each sample.
            if (line == null || line.pointCount() < 2 || !line.intersects(window, swath)) {
                continue;
            }
            for (int i = 1; i < line.pointCount(); ++i) {
                double x0 = line.xAt(i - 1);
                double y0 = line.yAt(i - 1);
                double x1 = line.xAt(i);
                double y1 = line.yAt(i);
                double dx = x1 - x0;
                double dy = y1 - y0;
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / Math.max(1.0, step * 0.45)));
                for (int j = 0; j <= steps; ++j) {
                    double t = (double) j / steps;
                    fillCircle(grid, grid.seen, 12, x0 + dx * t, y0 + dy * t, swath + step * 0.75);
                }
            }
        }

        // Side rules
        for (Ray ray : (List<Ray>) layoutResult.label) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-cardinal-side-rules");
            }
            // Each ray weights cells behind it in the visited layer through markHeading.
            markHeading(grid, ray);
        }

        // Marker boundaries
        for (Polyline boundary : (List<Polyline>) layoutResult.cacheInput) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-marker-boundaries");
            }
            if (boundary == null || boundary.pointCount() < 2 || !boundary.intersects(window, swath)) {
                continue;
            }
            // Boundaries are stored for findRestriction's navigation-mark-boundary check and also
            // drawn blocked with swath clearance.
            grid.markBoundaries.add(new PathDistance(boundary, swath));
            drawPolyline(grid, boundary, swath);
        }

        // Marker channels
        for (ChannelMarker channel : (List<ChannelMarker>) layoutResult.rawBytes) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-marker-channels");
            }
            // Channel strokes raise the open layer, which lowers step cost in cellCost.
            markStroke(grid, channel);
        }

        // Barriers
        for (Clearance barrier : chart.barriers) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-barriers");
            }
            // Only barriers the vessel exceeds in height are drawn, blocked with width (swath
            // width + barrier radius) x resolution.
            if (barrier == null || !barrier.exceedsHeight(vessel)) {
                continue;
            }
            double w = (vessel.requiredSwathWidth() + barrier.radius) * resolution;
            drawPolyline(grid, barrier.path, w);
        }

        // Final passability: a cell is flagged only if the deep-water flood reached it and no
        // later layer zeroed its cost.
        for (int i = 0; i < n; ++i) {
            grid.flagged[i] = (byte) (grid.marked[i] != 0 && grid.cost[i] != 0 ? 1 : 0);
        }
        // The second argument carries seedCount, reported by callers as depthSeeds.
        return new Result(grid, seedCount, "", "", false);
    }

// Paints lines, circles, polygons, strokes and heading markers onto a tile grid,
// and retries route planning around rejected spots.

    static final int EXPANDED_HISTORY_LIMIT = 12;

    /**
     * Fraction of a cell between successive circles that drawSegment stamps along a line.
     */
    static final double EDGE_SAMPLE_CELL_WIDTH = 0.45;
    /**
     * Extra radius, as a fraction of a cell, added to every circle drawSegment stamps.
     */
    static final double EDGE_SAMPLE_MARGIN = 0.15;

    /**
     * Returns 1 / cos(lat) with lat clamped to ±80 degrees: 60 degrees gives 2.0, and 85 degrees
     * is treated as 80, giving about 5.76.
     */
    public static double mercatorScale(double lat) {
        double cos = Math.abs(Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, lat))))); //clamping polar latitudes and limiting scale factor.
        return 1.0 / Math.max(0.1736481777, cos); // 0.1736481777 is cos(80 degrees), so the factor stays bounded
    }

    /**
     * Weights the visited layer for cells within reach of a marker ray that lie on the side
     * opposite its direction.
     */
    public static void markHeading(TileGrid g, Ray marker) {
        if (marker == null || !marker.hasValidDirection()) return;
        double x = marker.x, y = marker.y, r = marker.length;
        double x0 = x - r, y0 = y - r;
        double x1 = x + r, y1 = y + r;
        double minX = Math.min(x0, x1), minY = Math.min(y0, y1);
        double maxX = Math.max(x0, x1), maxY = Math.max(y0, y1);
        // A non-positive, NaN or infinite length yields an invalid box and the marker is ignored,
        // as is one wholly outside the window.
        boolean valid = BoundingBox.isFinite(minX) && BoundingBox.isFinite(minY)
                && BoundingBox.isFinite(maxX) && BoundingBox.isFinite(maxY)
                && !(maxX <= minX) && !(maxY <= minY);
        BoundingBox window = g.window;
        if (window.isEmpty || !valid
                || !(maxX >= window.minX && minX <= window.maxX && maxY >= window.minY && minY <= window.maxY)) return;
        // Reach is at least one cell, so short markers still touch nearby cells.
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
                double along = dy * marker.dy + dx * marker.dx;
                if (along >= 0.0) continue;
                int index = base + column;
                // The weight multiplies a distance factor (1.0 at the marker down to 0.55 at
                // reach), an along factor (0.45 at the side line up to 1.0 one reach behind) and
                // 12: a cell at half reach, half a reach behind, gives round(0.775 x 0.725 x 12) =
                // 7.
                int weight = Math.max(1,
                        (int) Math.round(((1.0 - Math.sqrt(distance2) / reach) * 0.45 + 0.55)
                        * ((Math.min(1.0, -along / reach) * 0.55 + 0.45) * 12.0)));
                byte[] weights = g.visited;
                // Raise-only: overlapping markers keep the larger weight.
                if ((weights[index] & 0xff) < weight) weights[index] = (byte) weight;
            }
        }
    }

    /**
     * Stamps cost-0 circles of radius clearance + 0.15 cell at points spaced at most 0.45 cell
     * (and at least 1 unit) along a-b; a 100-long segment with cellStep 20 takes ceil(100 / 9) =
     * 12 steps, so 13 circles.
     */
    public static void drawSegment(TileGrid g, double x0, double y0, double x1, double y1, double clearance) {
        double dist = Math.hypot(x1 - x0, y1 - y0); //direct distance
        int steps = Math.max(1, (int) Math.ceil(dist / Math.max(1.0, g.cellStep * EDGE_SAMPLE_CELL_WIDTH)));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            clearCircle(g, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t,
                    clearance + g.cellStep * EDGE_SAMPLE_MARGIN);
        } // keeps some margin around the polyline
    }

    /**
     * Sets cost to 0 for every cell whose centre lies within the radius of (x, y), with the radius
     * raised to at least 0.55 cell.
     */
    public static void clearCircle(TileGrid g, double x, double y, double radius) {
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

    /**
     * Draws each segment blocked; null or single-point lines and lines that miss the window
     * widened by clearance are skipped.
     */
    public static void drawPolyline(TileGrid g, Polyline line, double clearance) {
        if (line == null || line.pointCount() < 2 || !line.intersects(g.window, clearance)) return;
        for (int i = 1; i < line.pointCount(); i++)
            drawSegment(g, line.xAt(i - 1), line.yAt(i - 1), line.xAt(i), line.yAt(i), clearance);
    }

    /**
     * Raise-only write of value into layer v within the circle, radius at least 0.55 cell; smaller
     * existing values are replaced and larger ones kept.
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

    /**
     * Blocks polygon interiors by scanline, even-odd across all polygons, and blocks each edge
     * widened by clearance, except edges listed in barriers; window is the polygons' own bounds
     * and sets the rows scanned, and navigable also sets the reachable layer inside.
     */
    public static void fillPolygons(TileGrid g, List<Polyline> polygons, List<Polyline> barriers, BoundingBox window, double clearance, boolean navigable) {
        int firstRow = g.floorRow(window.minY);
        int lastRow = g.ceilRow(window.maxY);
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
                if (Math.abs(y1 - y0) < 1e-6) continue;

                int first = Math.max(firstRow, g.floorRow(Math.min(y0, y1)));
                int last = Math.min(lastRow, g.ceilRow(Math.max(y0, y1)));
                for (int row = first; row <= last; row++) {
                    double worldY = g.rowCoordinate(row);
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

        for (Polyline poly : polygons)
            if (poly != null && poly.pointCount() >= 2 && poly.intersects(g.window, clearance)) {
                for (int i = 1; i < poly.pointCount(); i++) {
                    // An edge whose integer end points match a barrier quad, in either order, is
                    // not widened.
                    if (!segmentHitsBarrier(poly.xAt(i - 1), poly.yAt(i - 1), poly.xAt(i), poly.yAt(i), barriers))
                        drawSegment(g, poly.xAt(i - 1), poly.yAt(i - 1), poly.xAt(i), poly.yAt(i), clearance);
                }
                // The closing edge from the last point back to the first is handled separately.
                if (poly.pointCount() >= 3) {
                    int last = poly.pointCount() - 1;
                    if (!segmentHitsBarrier(poly.xAt(last), poly.yAt(last), poly.xAt(0), poly.yAt(0), barriers))
                        drawSegment(g, poly.xAt(last), poly.yAt(last), poly.xAt(0), poly.yAt(0), clearance);
                }
            }
    }

    /**
     * Raises the open layer along a channel line with weights falling away from it; strokes with a
     * non-finite or non-positive width, or outside the window widened by width, are ignored.
     */
    public static void markStroke(TileGrid g, ChannelMarker stroke) {
        if (stroke == null) return;
        Polyline line = stroke.line;
        if (line.pointCount() < 2) return;
        double width = stroke.width;
        if (isFinite(width) && width > 0.0 && line.intersects(g.window, width)) {
            for (int i = 1; i < line.pointCount(); i++) {
                double x0 = line.xAt(i - 1), y0 = line.yAt(i - 1);
                double x1 = line.xAt(i), y1 = line.yAt(i);
                // Reach is at least one cell, and each segment scans only its bounding box widened
                // by reach.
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
                        byte[] weights = g.open;
                        if ((weights[index] & 0xff) < weight) weights[index] = (byte) weight;
                    }
                }
            }
        }
    }

    /**
     * 8-neighbour breadth-first search over flagged cells from start with the diagonal corner
     * rule; returns 1 for reached cells, and all zeros when start is not flagged.
     */
    public static byte[] floodFill(TileGrid g, int start, RouteChangeChecker checker) {
        byte[] visited = new byte[g.cellCount];
        if (!g.isFlaggedIndex(start)) return visited;
        int[] queue = new int[g.cellCount];
        int head = 0, tail = 0;
        visited[start] = 1;
        queue[tail++] = start;
        while (head < tail) {
            // A cancellation returns the cells reached so far, so callers must check the checker
            // afterwards.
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
                    // A diagonal move is allowed only when both orthogonal neighbours are flagged,
                    // so the flood cannot squeeze between two diagonally placed blocked cells.
                    if (ox == 0 || oy == 0 || g.isFlaggedIndex(g.cellIndex(nx, cy)) && g.isFlaggedIndex(g.cellIndex(cx, ny))) {
                        visited[next] = 1;
                        queue[tail++] = next;
                    }
                }
        }
        return visited;
    }

    /**
     * Returns the cell containing (x, y) with distance 0 when it is flagged; otherwise, only if
     * allowNearest, the flagged cell with the nearest centre found by a full grid scan, with that
     * centre as the point and the distance divided by scale.
     */
    public static OptionalAnchor nearestCell(TileGrid g, double x, double y, double scale, boolean allowNearest) {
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
                // Only strictly smaller distances replace the best, so on ties the first cell in
                // row-major order stays.
                if (!(distance >= bestDistance)) {
                    best = cellIndex;
                    bestDistance = distance;
                }
            }
        }
        // No flagged cell anywhere gives an empty anchor.
        if (best < 0) return OptionalAnchor.empty();
        int bestColumn = best % g.columns, bestRow = best / g.columns;
        double cellX = g.columnCoordinate(bestColumn), cellY = g.rowCoordinate(bestRow);
        double distance = Math.sqrt(bestDistance) / scale;
        return new OptionalAnchor(best, cellX, cellY, distance);
    }

    // Unflags cells around the reported problem spot and plans again, up to 12 attempts.
    public static CommerceApi retryRoute(TileGrid grid, int startIndex, int finishIndex, int[] cellPath, ArrayList<LatLng> waypoints, List<LatLng> routePoints, String reason, LatLng start, LatLng end, Chart chart, VesselSettings vessel, double physicalClearance, double scale, RouteChangeChecker checker) {
        // A null reason is treated as empty, which yields no local target and ends the retry at
        // once.
        String failure = reason == null ? "" : reason;
        StringBuilder history = new StringBuilder();
        int[] pathAttempt = cellPath;
        List<LatLng> pointsAttempt = waypoints;
        List<LatLng> displayAttempt = routePoints;
        // The turn radius in projected units feeds both the inspection radius and
        // buildRoundedRoute.
        double radius = vessel.turnRadius * scale;

        for (int attempt = 1; attempt <= EXPANDED_HISTORY_LIMIT; attempt++) {
            if (checker.isChanged()) return CommerceApi.emptyKeyMap("cancelled attempt=" + attempt);
            boolean local = false;
            // A path of fewer than three cells has no interior cell to unflag, so local stays
            // false and the retry ends.
            if (grid != null && pathAttempt != null && pathAttempt.length >= 3) {
                // With segment=i in the text and a display list long enough, the target is the
                // midpoint of leg i->i+1.
                int segmentIndex = parseNumberAfter(failure, "segment=");
                double targetX = Double.NaN;
                double targetY = Double.NaN;
                if (segmentIndex >= 0 && displayAttempt != null && segmentIndex + 1 < displayAttempt.size()) {
                    LatLng a = displayAttempt.get(segmentIndex);
                    LatLng b = displayAttempt.get(segmentIndex + 1);
                    targetX = 0.5 * (GeoUtils.lngToMercatorX(a.lng) + GeoUtils.lngToMercatorX(b.lng));
                    targetY = 0.5 * (GeoUtils.latToMercatorY(a.lat) + GeoUtils.latToMercatorY(b.lat));
                }
                // Otherwise the target is a waypoint: the turn= number, else the index= number,
                // else the waypoint after the failing segment limited to size - 2; only interior
                // waypoints qualify.
                if (!isFinite(targetX) || !isFinite(targetY)) {
                    int turn = parseNumberAfter(failure, "turn=");
                    if (turn < 0) turn = parseNumberAfter(failure, "index=");
                    if (turn < 0 && segmentIndex >= 0) turn = Math.min(segmentIndex + 1, pointsAttempt.size() - 2);
                    if (turn <= 0 || turn + 1 >= pointsAttempt.size()) return CommerceApi.emptyKeyMap(history + " no-local-rejection issue=" + failure);
                    LatLng point = pointsAttempt.get(turn);
                    targetX = GeoUtils.lngToMercatorX(point.lng);
                    targetY = GeoUtils.latToMercatorY(point.lat);
                }

                // Paths longer than five cells skip two cells at each end, shorter ones one, so
                // cells next to the endpoints are not unflagged.
                int first = pathAttempt.length > 5 ? 2 : 1;
                int last = pathAttempt.length > 5 ? pathAttempt.length - 3 : pathAttempt.length - 2;
                int nearest = -1;
                double nearestDistance = Double.POSITIVE_INFINITY;
                for (int i = first; i <= last; i++) {
                    int candidate = pathAttempt[i];
                    // Among the remaining path cells that are still flagged and are not the
                    // endpoint cells, the one nearest the target is chosen.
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
                    // Inspection radius is max(1.75 cells, min(a quarter of the turn radius, 8
                    // cells)), then capped at the nearer endpoint's distance minus 1.5 cells but
                    // not below one cell; with cellStep 10, turn radius 200 and the chosen cell 40
                    // from the start, 50 is capped to max(10, 25) = 25, scanning 3 cells each way.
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
                    double available = Math.min(startDistance, endDistance) - grid.cellStep * 1.5;
                    inspectionRadius = Math.min(
                            inspectionRadius,
                            Math.max(grid.cellStep, available)
                    );
                    int cells = Math.max(1, (int) Math.ceil(inspectionRadius / grid.cellStep));
                    for (int row2 = Math.max(0, row - cells); row2 <= Math.min(grid.rows - 1, row + cells); row2++)
                        for (int column2 = Math.max(0, column - cells); column2 <= Math.min(grid.columns - 1, column + cells); column2++) {
                            int index = grid.cellIndex(column2, row2);
                            // Endpoint cells stay flagged so the next search still has its start
                            // and goal.
                            if (index == startIndex || index == finishIndex) continue;
                            double dx = grid.columnCoordinate(column2) - cx;
                            double dy = grid.rowCoordinate(row2) - cy;
                            if (!(dy * dy + dx * dx > inspectionRadius * inspectionRadius) && grid.isFlaggedIndex(index)) {
                                // Unflagging the flagged cells in the circle forces the next
                                // search around the rejected spot; the change stays on the shared
                                // grid.
                                grid.flagged[index] = 0;
                                local = true;
                            }
                        }
                }
            }
            // No cell was unflagged, so another search would only repeat the same path.
            if (!local) return CommerceApi.emptyKeyMap(history + " no-local-rejection issue=" + failure);
            // Unflagging changes the clearance field, so it is rebuilt before the new search.
            computeDistanceField(grid, checker);
            if (checker.isChanged()) return CommerceApi.emptyKeyMap("cancelled-clearance attempt=" + attempt);
            pathAttempt = shortestPathClearingBlocked(grid, startIndex, finishIndex, checker);
            if (pathAttempt.length < 2) return CommerceApi.emptyKeyMap(history + " no-path attempt=" + attempt);
            int[] route = smoothPath(grid, pathAttempt);
            ArrayList<LatLng> simplified = shortestWaypointPath(physicalClearance, scale, checker, chart, grid, vessel, routePoints(grid, route, start, end));
            pointsAttempt = simplified;
            if (checker.isChanged()) return CommerceApi.emptyKeyMap("cancelled-simplification attempt=" + attempt);
            // The new path goes through the same smoothing, waypoint choice and rounding as in
            // planRoute.
            IssuerRegistry result = buildRoundedRoute(simplified, radius);
            failure = (String) result.secondary;
            // A rounding failure clears the display list, so the next attempt aims at the turn
            // number in the text.
            if (!failure.isEmpty()) {
                displayAttempt = Collections.emptyList();
                history.append(" attempt=").append(attempt).append(" turn=").append(failure);
                continue;
            }
            displayAttempt = (List<LatLng>) result.primary;
            // A rounded route is then leg-checked; its failure names a segment of this rounded
            // list, which becomes the next display list.
            failure = describeSegmentViolation(physicalClearance, scale, checker, chart, grid, vessel, (ArrayList<LatLng>) result.primary);
            if (checker.isChanged()) return CommerceApi.emptyKeyMap("cancelled-validation attempt=" + attempt);
            // Success returns the cell path, the rounded waypoints and a ready tag with the
            // attempt number.
            if (failure.isEmpty())
                return new CommerceApi(pathAttempt, (ArrayList<LatLng>) result.primary, Helpers.appendInt(attempt, "ready attempt="));
            history.append(" attempt=").append(attempt).append(" issue=").append(failure);
        }
        // After 12 attempts the history ends with the retry limit.
        return CommerceApi.emptyKeyMap(history + " retry-limit=" + EXPANDED_HISTORY_LIMIT);
    }

    // Largest angle, in radians, that one arc segment of a rounded turn may cover.
    public static final double ARC_STEP_RADIANS = Math.toRadians(5.0);

    /**
     * Replaces each interior corner with a circular arc of the given radius in projected units,
     * returning the points in primary and an empty secondary on success, or a failure label naming
     * the turn or segment.
     */
    public static IssuerRegistry buildRoundedRoute(ArrayList route, double radius) {
        if (route.size() < 2) {
            return IssuerRegistry.forLabel("missing-route");
        }
        // A radius of about zero or a two-point route needs no rounding and returns a copy.
        if (radius <= 1e-6 || route.size() < 3) {
            ArrayList output = new ArrayList(route);
            return new IssuerRegistry(4, "", output);
        }
        int n = route.size();
        double[] x = new double[n];
        double[] y = new double[n];
        double[] tangent = new double[n];
        for (int index = 0; index < n; index++) {
            x[index] = GeoUtils.lngToMercatorX(((LatLng) route.get(index)).lng);
            y[index] = GeoUtils.latToMercatorY(((LatLng) route.get(index)).lat);
        }
        // Per corner, the tangent length radius x tan(deflection / 2) is how far the arc starts
        // before and ends after the corner: a 90 degree turn with radius 100 needs 100 on each
        // leg, a 60 degree turn about 57.7.
        for (int turn = 1; turn + 1 < n; turn++) {
            double inX = x[turn] - x[turn - 1];
            double inY = y[turn] - y[turn - 1];
            double outX = x[turn + 1] - x[turn];
            double outY = y[turn + 1] - y[turn];
            double inLen = Math.hypot(inX, inY);
            double outLen = Math.hypot(outX, outY);
            // Legs shorter than 1.0 make the direction undefined and fail the whole rounding.
            if (inLen < 1.0 || outLen < 1.0) {
                return IssuerRegistry.forLabel("degenerate-turn index=" + turn);
            }
            double angle = Math.acos(Math.max(-1.0, Math.min(1.0, (inX * outX + inY * outY) / (inLen * outLen))));
            // Deflections under 5 degrees are left as corners when the circle through the three
            // points, of radius inLen x outLen x chord / (2 x |cross|) plus 0.5, is already at
            // least the required radius; collinear points give infinity.
            if (angle < Math.toRadians(5.0)) {
                double side = Math.abs(inX * outY - inY * outX);
                double chord = Math.hypot(x[turn + 1] - x[turn - 1], y[turn + 1] - y[turn - 1]);
                double projectedTurningRadius = (side < 1e-6 ? Double.POSITIVE_INFINITY : inLen * outLen * chord / (2.0 * side))
                        + 0.5;
                if (projectedTurningRadius >= radius) {
                    tangent[turn] = 0.0;
                    continue;
                }
            }
            tangent[turn] = radius * Math.tan(angle * 0.5);
            // The tangent must fit on both adjacent legs on its own.
            if (!isFinite(tangent[turn]) || inLen + 1e-6 < tangent[turn] || outLen + 1e-6 < tangent[turn]) {
                return IssuerRegistry.forLabel(String.format(Locale.US,
                        "turn=%d angle=%.1f radiusProjected=%.1f tangent=%.1f segments=%.1f/%.1f",
                        Integer.valueOf(turn), Double.valueOf(Math.toDegrees(angle)), Double.valueOf(radius),
                        Double.valueOf(tangent[turn]), Double.valueOf(inLen), Double.valueOf(outLen)));
            }
        }
        // On a middle leg the turns at both ends share its length, so their tangents together must
        // fit: tangents 60 and 50 on a 100-long leg fail.
        for (int segment = 1; segment + 1 < n; segment++) {
            double length = Math.hypot(x[segment + 1] - x[segment], y[segment + 1] - y[segment]);
            double need = tangent[segment] + tangent[segment + 1];
            if (need > length + 1e-6) {
                return IssuerRegistry.forLabel(String.format(Locale.US, "adjacent-turns segment=%d occupied=%.1f length=%.1f",
                        segment, need, length));
            }
        }
        ArrayList fillet = new ArrayList();
        appendWaypoint(fillet, (LatLng) route.get(0));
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
            // The cross product's sign gives the turn side, and the centre lies one radius along
            // the matching normal from the arc entry.
            double turnCross = inUx * outUy - inUy * outUx;
            // A near-zero cross product means the legs continue straight, so the corner is kept as
            // is.
            if (Math.abs(turnCross) < 1e-9) {
                appendWaypoint(fillet, (LatLng) route.get(turn));
                continue;
            }
            double tangentDistance = tangent[turn];
            double entryX = x[turn] - inUx * tangentDistance;
            double entryY = y[turn] - inUy * tangentDistance;
            double exitX = x[turn] + outUx * tangentDistance;
            double exitY = y[turn] + outUy * tangentDistance;
            double side = turnCross > 0.0 ? 1.0 : -1.0;
            double normalX = -inUy * side;
            double normalY = inUx * side;
            double centerX = entryX + normalX * radius;
            double centerY = entryY + normalY * radius;
            double startAngle = Math.atan2(entryY - centerY, entryX - centerX);
            double endAngle = Math.atan2(exitY - centerY, exitX - centerX);
            // The sweep is forced to the turn side's sign, and anything over half a turn is
            // refused.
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
            if (Math.abs(sweep) > Math.PI + 1e-5) {
                return IssuerRegistry.forLabel("unsupported-turn-sweep index=" + turn);
            }
            appendWaypoint(fillet,
                    new LatLng(GeoUtils.mercatorYToLat(entryY), GeoUtils.xToLng(entryX)));
            // Arc points are spaced at most 5 degrees apart with at least two steps: a 90 degree
            // sweep gives 18 steps and 17 interior points.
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
            // Stops once the output passes 256 points.
            if (fillet.size() > 256) {
                return IssuerRegistry.forLabel("rounded-route-output-point-limit");
            }
        }
        // The final point is copied unchanged.
        appendWaypoint(fillet, (LatLng) route.get(route.size() - 1));
        return new IssuerRegistry(4, "", fillet);
    }

    /**
     * Running route length: entry i is the summed LatLng distance from point 0 to point i, and
     * entry 0 is 0.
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

    /**
     * Total LatLng distance along the route; 0 for fewer than two points.
     */
    public static double totalLength(ArrayList route) {
        double total = 0.0;
        for (int index = 1; index < route.size(); index++) {
            total += LatLng.distance((LatLng) route.get(index - 1),
                    (LatLng) route.get(index));
        }
        return total;
    }

    /**
     * Prefix counts of route points near any obstacle: entry k counts points 0..k-1 within max(4 x
     * radius, 8 cells) of an obstacle, so prefix[j] - prefix[i] counts points i..j-1; all zeros
     * without a grid or obstacles.
     */
    public static int[] prefixCollisionCounts(TileGrid grid, ArrayList route) {
        int[] output = new int[route.size() + 1];
        if (grid == null || route.isEmpty() || grid.obstacles.isEmpty()) {
            return output;
        }
        for (int index = 0; index < route.size(); index++) {
            int collision = 0;
            double x = GeoUtils.lngToMercatorX(((LatLng) route.get(index)).lng);
            double y = GeoUtils.latToMercatorY(((LatLng) route.get(index)).lat);
            Iterator it = grid.obstacles.iterator();
            while (it.hasNext()) {
                Obstacle obstacle = (Obstacle) it.next();
                double limit = Math.max(obstacle.radius * 4.0, grid.cellStep * 8.0);
                double dx = x - obstacle.x;
                double dy = y - obstacle.y;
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
     * Decides whether replacing route points fromIndex..toIndex with the straight segment a-b is
     * acceptable: the shortcut may not newly pass near a marker ray, and at each sample it may not
     * be worse in the marker layers than the route point at the same fraction.
     */
    public static boolean isSegmentClear(TileGrid grid, ArrayList route, int fromIndex, int toIndex,
                                         double ax, double ay, double bx, double by, boolean isFinalSegment,
                                         boolean isDrafted) {
        // Adjacent points already form a single leg, so there is nothing to compare.
        if (grid == null || toIndex <= fromIndex + 1) {
            return true;
        }
        Iterator iterator = grid.rays.iterator();
        while (iterator.hasNext()) {
            Ray ray = (Ray) iterator.next();
            // Only rays whose origin the shortcut passes within length of, at an along-offset
            // under 5 x extent, are tested.
            double signedOffset = projectOntoBarrier(ax, ay, bx, by, ray);
            if (!isWithinReach(grid, signedOffset)) {
                continue;
            }
            double bestAlong = Double.NaN;
            double bestDist2 = Double.POSITIVE_INFINITY;
            // Finds the original route's closest approach to the ray and its offset along the ray
            // direction.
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
            if (!(bestDist2 <= ray.length * ray.length)) {
                bestAlong = Double.NaN;
            }
            // If the original route did not come within reach of that ray, the shortcut would add
            // a ray crossing and is refused.
            if (!isWithinReach(grid, bestAlong)) {
                return false;
            }
        }
        int startX = grid.roundColumn(ax);
        int startY = grid.roundRow(ay);
        int endX = grid.roundColumn(bx);
        int endY = grid.roundRow(by);
        // Two samples per cell of the longer axis; each compares the shortcut's cell with the
        // route point at the same fraction of fromIndex..toIndex.
        int steps = Math.max(1, Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) * 2);
        for (int step = 0; step <= steps; step++) {
            double t = step / (double) steps;
            double cropX = Helpers.lerp(bx, ax, t, ax);
            double cropY = Helpers.lerp(by, ay, t, ay);
            int crop = grid.indexOf(cropX, cropY);
            LatLng routePoint = (LatLng) route.get(fromIndex + (int) Math.round((toIndex - fromIndex) * t));
            int exact = grid.indexOf(GeoUtils.lngToMercatorX(routePoint.lng),
                    GeoUtils.latToMercatorY(routePoint.lat));
            // Refused when the shortcut has more seen weight, enters visited cells at 240 or more
            // that the route avoided, has less open weight, or, unless isFinalSegment is true,
            // more closedCells weight; the one-way comparison also requires isDrafted to be false.
            if ((grid.seen[crop] & 255) > (grid.seen[exact] & 255)) {
                return false;
            }
            if ((grid.visited[crop] & 255) >= 240 && (grid.visited[exact] & 255) < 240) {
                return false;
            }
            if ((grid.open[crop] & 255) < (grid.open[exact] & 255)) {
                return false;
            }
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
     * Offset along the ray direction of the point on a-b nearest the ray origin, or NaN when that
     * point is farther than the ray's length.
     */
    public static double projectOntoBarrier(double ax, double ay, double bx, double by, Ray ray) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double u = len2 <= 1e-6 ? 0.0 : (dx * (ray.x - ax) + dy * (ray.y - ay)) / len2;
        u = Math.max(0.0, Math.min(1.0, u));
        double px = ax + dx * u - ray.x;
        double py = ay + dy * u - ray.y;
        if (!(px * px + py * py <= ray.length * ray.length)) {
            return Double.NaN;
        }
        return px * ray.dx + py * ray.dy;
    }

    /**
     * True when every probe along a-b lies inside a non-shallow depth area; samples are spaced
     * about max(corridor, 0.5 cell) apart, at most 8 corridors, and with lateral above 0.25 each
     * sample also probes lateral to either side. False with no depth areas or a non-positive
     * corridor.
     */
    public static boolean isCorridorClear(Chart chart, double requiredDepth, double ax, double ay,
                                          double bx, double by, double lateral, double corridor, TileGrid grid) {
        if (chart == null || chart.depthAreas.isEmpty() || !isFinite(requiredDepth)
                || !isFinite(corridor) || corridor <= 0.0) {
            return false;
        }
        double dx = bx - ax;
        double dy = by - ay;
        double length = Math.hypot(dx, dy);
        double ux = length <= 1e-6 ? 0.0 : dx / length;
        // (ux, uy) is (dx, -dy) / length, so adding (uy, ux) x side moves the probe perpendicular
        // to a-b.
        double uy = length <= 1e-6 ? 0.0 : -dy / length;
        double maxStep = corridor * 8.0;
        double desiredStep = maxStep;
        if (grid != null) {
            desiredStep = Math.max(corridor, grid.cellStep * 0.5);
        }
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
                for (DepthArea area : chart.depthAreas) {
                    if (area != null && area.isValid() && !isShallowDepth(area.depth, requiredDepth)
                            && area.bounds.contains(probeX, probeY) && isInsidePolygon(probeX, probeY, area.rings)) {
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
     * Flags a cell and appends it to the frontier when it is in range, has non-zero cost and is
     * not yet flagged; returns the new frontier size, or the old one otherwise.
     */
    public static int markReachable(TileGrid grid, int[] frontier, int frontierSize, int cellIndex) {
        if (cellIndex < 0 || cellIndex >= grid.cellCount || grid.cost[cellIndex] == 0 || grid.flagged[cellIndex] != 0) {
            return frontierSize;
        }
        grid.flagged[cellIndex] = 1;
        frontier[frontierSize] = cellIndex;
        return frontierSize + 1;
    }

    /**
     * Minimum distance between segments a-b and c-d: 0 when they cross properly or an end point
     * lies on the other segment within tolerance; otherwise the least of the four
     * end-point-to-segment distances, which is exact for non-crossing segments.
     */
    public static double segmentDistance(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        double d1 = crossProduct(cx, cy, dx, dy, ax, ay);
        double d2 = crossProduct(cx, cy, dx, dy, bx, by);
        double d3 = crossProduct(ax, ay, bx, by, cx, cy);
        double d4 = crossProduct(ax, ay, bx, by, dx, dy);
        int s1 = orientation(d1, cx, cy, dx, dy, ax, ay);
        int s2 = orientation(d2, cx, cy, dx, dy, bx, by);
        int s3 = orientation(d3, ax, ay, bx, by, cx, cy);
        int s4 = orientation(d4, ax, ay, bx, by, dx, dy);
        if ((s1 * s2 < 0 && s3 * s4 < 0)
                || (s1 == 0 && isInsideBounds(cx, cy, dx, dy, ax, ay))
                || (s2 == 0 && isInsideBounds(cx, cy, dx, dy, bx, by))
                || (s3 == 0 && isInsideBounds(ax, ay, bx, by, cx, cy))
                || (s4 == 0 && isInsideBounds(ax, ay, bx, by, dx, dy))) {
            return 0.0;
        }
        return Math.min(
                Math.min(distanceToSegment(ax, ay, cx, cy, dx, dy), distanceToSegment(bx, by, cx, cy, dx, dy)),
                Math.min(distanceToSegment(cx, cy, ax, ay, bx, by), distanceToSegment(dx, dy, ax, ay, bx, by)));
    }

    /**
     * Adds a notice only for a present anchor snapped by more than 1.0; the start and destination
     * use different texts.
     */
    public static void addClearanceMessage(ArrayList messages, OptionalAnchor result, boolean isStart) {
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

/** Routing helpers over chart grids and chart areas. */
    private static final double EPSILON = 1e-6;
    private static final double PARALLEL_EPSILON = 1e-10;
    /**
     * appendWaypoint drops a point closer than this to the last kept point.
     */
    private static final double ROUTE_ENDPOINT_SNAP_METERS = 0.25;

    /**
     * True when a-b enters the rings' area or comes within clearanceMeters of a ring edge not
     * listed in quads; an endpoint inside, or the midpoint of any piece between successive edge
     * crossings inside, blocks, which catches a segment passing through with both ends outside.
     */
    public static boolean segmentBlockedByRings(double aX, double aY, double bX, double bY,
            List rings, List quads, double clearanceMeters) {
        if (rings != null && !rings.isEmpty()) {
            if (isInsidePolygon(aX, aY, rings) || isInsidePolygon(bX, bY, rings)) return true;
            double dx = bX - aX;
            double dy = bY - aY;
            double lengthSquared = dx * dx + dy * dy;
            // A zero-length segment skips the crossing split; the endpoint test above already
            // covers it.
            if (!(lengthSquared <= 1e-12)) {
                ArrayList<Double> parameters = new ArrayList<Double>();
                parameters.add(0.0);
                parameters.add(1.0);
                double queryMinX = Math.min(aX, bX);
                double queryMinY = Math.min(aY, bY);
                double queryMaxX = Math.max(aX, bX);
                double queryMaxY = Math.max(aY, bY);
                for (Object ringObject : rings) {
                    Polyline ring = (Polyline) ringObject;
                    if (ring == null || ring.pointCount() < 3) continue;
                    // Rings whose bounds miss the segment's box contribute no crossings.
                    BoundingBox bounds = ring.bounds; if (!bounds.isEmpty && !(bounds.maxX < queryMinX || bounds.minX > queryMaxX || bounds.maxY < queryMinY || bounds.minY > queryMaxY)) {
                    for (int i = 0; i < ring.pointCount(); ++i) {
                        int nextIndex = (i + 1) % ring.pointCount();
                        double edgeStartX = ring.xAt(i);
                        double edgeStartY = ring.yAt(i);
                        double edgeEndX = ring.xAt(nextIndex);
                        double edgeEndY = ring.yAt(nextIndex);
                        double offX = edgeEndX - edgeStartX;
                        double offY = edgeEndY - edgeStartY;
                        double startX = edgeStartX - aX;
                        double startY = edgeStartY - aY;
                        double denominator = dx * offY - dy * offX;
                        // The parallel test uses a tolerance scaled by the sizes of the operands.
                        double denominatorEpsilon = (Math.abs(dx * offY) + Math.abs(dy * offX) + 1.0) * PARALLEL_EPSILON;
                        if (Math.abs(denominator) > denominatorEpsilon) {
                            double queryT = (startX * offY - startY * offX) / denominator;
                            double edgeT = (startX * dy - startY * dx) / denominator;
                            // A crossing counts when both parameters lie in [0, 1] with the same
                            // small tolerance.
                            if (queryT >= -PARALLEL_EPSILON && queryT <= 1.0 + PARALLEL_EPSILON
                                    && edgeT >= -PARALLEL_EPSILON && edgeT <= 1.0 + PARALLEL_EPSILON) {
                                parameters.add(Math.max(0.0, Math.min(1.0, queryT)));
                            }
                        } else {
                            // Parallel but not collinear edges are skipped; collinear ones add the
                            // overlap's two parameters.
                            double offsetCross = startX * dy - startY * dx;
                            double offsetCrossEpsilon = (Math.abs(startX * dy) + Math.abs(startY * dx) + 1.0) * PARALLEL_EPSILON;
                            if (Math.abs(offsetCross) > offsetCrossEpsilon || lengthSquared <= 1e-12) continue;
                            double startParameter = (startX * dx + startY * dy) / lengthSquared;
                            double endParameter = ((edgeEndX - aX) * dx + (edgeEndY - aY) * dy) / lengthSquared;
                            double collinearStart = Math.max(0.0, Math.min(startParameter, endParameter));
                            double collinearEnd = Math.min(1.0, Math.max(startParameter, endParameter));
                            if (collinearStart <= collinearEnd + PARALLEL_EPSILON) {
                                parameters.add(collinearStart); parameters.add(collinearEnd);
                            }
                        }
                    }
                    }
                }
                // Sorted parameters split a-b into pieces; pieces shorter than the tolerance are
                // merged, and one interior midpoint per piece is tested for containment.
                Collections.sort(parameters);
                double intervalStart = parameters.get(0);
                for (int i = 1; i < parameters.size(); ++i) {
                    double intervalEnd = parameters.get(i);
                    if (intervalEnd - intervalStart <= PARALLEL_EPSILON) { intervalStart = Math.max(intervalStart, intervalEnd); continue; }
                    double midpoint = (intervalStart + intervalEnd) * 0.5;
                    if (isInsidePolygon(aX + midpoint * dx, aY + midpoint * dy, rings)) return true;
                    intervalStart = intervalEnd;
                }
            }
        }
        // Proximity pass over every ring edge, including the closing edge of rings with three or
        // more points, except edges matching a quad.
        if (rings == null) return false;
        for (Object ringObject : rings) {
            Polyline ring = (Polyline) ringObject;
            if (ring == null || ring.pointCount() < 2) continue;
            for (int i = 1; i < ring.pointCount(); ++i) {
                int previousIndex = i - 1;
                int ringX0 = ring.xAt(previousIndex);
                int ringY0 = ring.yAt(previousIndex);
                int ringX1 = ring.xAt(i);
                int ringY1 = ring.yAt(i);
                if (segmentHitsBarrier(ringX0, ringY0, ringX1, ringY1, quads)) continue;
                // With clearanceMeters 0, touching or crossing an edge still blocks, because
                // segmentDistance returns 0 for intersecting segments.
                if (segmentDistance(aX, aY, bX, bY, ringX0, ringY0, ringX1, ringY1)
                        <= clearanceMeters) return true;
            }
            if (ring.pointCount() < 3) continue;
            int lastIndex = ring.pointCount() - 1;
            if (segmentHitsBarrier(ring.xAt(lastIndex), ring.yAt(lastIndex), ring.xAt(0), ring.yAt(0), quads)) continue;
            if (segmentDistance(aX, aY, bX, bY, ring.xAt(lastIndex), ring.yAt(lastIndex),
                    ring.xAt(0), ring.yAt(0)) <= clearanceMeters) return true;
        }
        return false;
    }

    /**
     * True when some quad has exactly the end points a and b, in either order; null or empty lists
     * match nothing.
     */
    public static boolean segmentHitsBarrier(int aX, int aY, int bX, int bY, List blockedSegments) {
        if (blockedSegments == null || blockedSegments.isEmpty()) return false;
        for (Object blockedObject : blockedSegments) {
            IntQuad blockedSegment = (IntQuad) blockedObject;
            if (blockedSegment != null
                    && blockedSegment.matchesEitherOrder(aX, aY, bX, bY))
                return true;
        }
        return false;
    }

    /**
     * Null candidates are ignored and the list keeps its last point.
     */
    public static void appendWaypoint(ArrayList<LatLng> waypoints, LatLng candidate) {
        if (candidate == null) return;
        if (!waypoints.isEmpty() && LatLng.distance((LatLng) Helpers.getFromEnd(waypoints, 1), candidate)
                < ROUTE_ENDPOINT_SNAP_METERS) return;
        waypoints.add(candidate);
    }

    /**
     * Tests only the open polyline's edges, with no closing edge, against the clearance.
     */
    public static boolean ringWithinDistance(double aX, double aY, double bX, double bY,
            Polyline ring, double clearanceMeters) {
        if (ring == null || ring.pointCount() < 2) return false;
        for (int i = 1; i < ring.pointCount(); ++i) {
            int previousIndex = i - 1;
            if (segmentDistance(aX, aY, bX, bY,
                    ring.xAt(previousIndex), ring.yAt(previousIndex),
                    ring.xAt(i), ring.yAt(i)) <= clearanceMeters) return true;
        }
        return false;
    }

    /**
     * Largest finite value in [2.0, maximum] with a 1e-6 tolerance: depths {1, 3, 5, 8} with
     * maximum 6 give 5; NaN when none fits or maximum is not finite.
     */
    public static double largestValidBelow(double[] values, double maximum) {
        if (!isFinite(maximum)) return Double.NaN;
        double best = Double.NaN;
        for (double value : values) {
            if (!isFinite(value) || value + EPSILON < 2.0 || value > maximum + EPSILON) continue;
            if (!isFinite(best) || value > best) best = value;
        }
        return best;
    }

    public static int clampIndex(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /**
     * Smallest finite value of at least max(minimum, 2.0) with a 1e-6 tolerance: {1, 3, 5} with
     * minimum 1 gives 3; NaN for an empty array or no match.
     */
    public static double smallestAtLeast(double[] values, double minimum) {
        if (values.length == 0) return Double.NaN;
        double minimumDepth = Math.max(minimum, 2.0);
        double best = Double.NaN;
        for (double value : values) {
            if (Double.isNaN(value) || Double.isInfinite(value)
                    || value + EPSILON < minimumDepth) continue;
            if (Double.isNaN(best) || value < best) best = value;
        }
        return best;
    }

    /**
     * Fills blocked with the 4-neighbour step count to the nearest unflagged cell, up to 10:
     * unflagged cells are 0, a flagged cell beside one is 1, and cells more than 10 steps away
     * keep 127; cellCost only uses values below 10.
     */
    public static void computeDistanceField(TileGrid t, RouteChangeChecker cancel) {
        Arrays.fill(t.blocked, (byte) 127);
        int[] queue = new int[t.cellCount];
        int head = 0, tail = 0;
        for (int i = 0; i < t.cellCount; ++i)
            if (!t.isFlaggedIndex(i)) {
                t.blocked[i] = 0; queue[tail++] = i;
            }
        for (int steps = 0; head < tail; ++steps) {
            // A cancel leaves a partly filled field, so callers check the checker afterwards.
            if ((steps & 4095) == 0 && cancel.isChanged()) return;
            int index = queue[head++];
            int base = t.blocked[index] & 255;
            if (base >= 10) continue;
            int x = index % t.columns, y = index / t.columns, next = base + 1;
            if (x > 0) tail = relaxCell(t, queue, tail, index - 1, next);
            if (x + 1 < t.columns) tail = relaxCell(t, queue, tail, index + 1, next);
            if (y > 0) tail = relaxCell(t, queue, tail, index - t.columns, next);
            if (y + 1 < t.rows) tail = relaxCell(t, queue, tail, index + t.columns, next);
        }
    }

    /**
     * Lowers a cell's distance to next and queues it, only when that improves it.
     */
    public static int relaxCell(TileGrid t, int[] queue, int tail, int index, int next) {
        if ((t.blocked[index] & 255) <= next) return tail;
        t.blocked[index] = (byte) next; queue[tail] = index; return tail + 1;
    }

    /**
     * Returns preferredCell if it is in range, reachable in components, flagged, strictly closer
     * (squared, within 1e-6) to (preferredX, preferredY) than best, clear of hazards with
     * straightLineDisplacement as scale, and free of hard areas on the segment to that point;
     * otherwise returns selectedComponent.
     */
    public static int findBestCell(TileGrid t, byte[] components,
            int preferredCell, double preferredX, double preferredY, Chart chart,
            VesselSettings settings, double straightLineDisplacement, int selectedComponent,
            double best) {
        if (preferredCell < 0 || preferredCell >= t.cellCount 
                || components[preferredCell] == 0 || !t.isFlaggedIndex(preferredCell)) 
            return selectedComponent;
        int x = preferredCell % t.columns, y = preferredCell / t.columns;
        double px = t.columnCoordinate(x), py = t.rowCoordinate(y);
        double dx = px - preferredX;
        double dy = py - preferredY;
        if (!(dx * dx + dy * dy + EPSILON >= best)
                && isClearOfHazards(px, py, straightLineDisplacement, chart, settings)
                && describeBlocker(px, py, preferredX, preferredY, chart, settings).length() == 0) 
            return preferredCell;
        return selectedComponent;
    }

    /**
     * Greedy line-of-sight shortening: from each anchor it probes from the far end of the path
     * back toward the anchor and jumps to the first cell whose straight line passes every check;
     * the next cell is the fallback, so the result always ends on the last cell.
     */
    public static int[] smoothPath(TileGrid t, int[] path) {
        if (path.length <= 2) return path;
        // prefix[i] is the path length up to cell i in projected units, compared with the shortcut
        // length by RouteUtils.isLargeGap.
        double[] prefix = new double[path.length];
        for (int i = 1; i < path.length; ++i) {
            int a = path[i - 1], b = path[i];
            prefix[i] = prefix[i - 1] + Math.hypot(b % t.columns - a % t.columns,
                    b / t.columns - a / t.columns) * t.cellStep;
        }
        int[] reduced = new int[path.length]; reduced[0] = path[0]; int count = 1;
        for (int anchor = 0; anchor < path.length - 1;) {
            int chosen = anchor + 1;
            for (int probe = path.length - 1; probe > anchor + 1; --probe) {
                double shortcut = Math.hypot((path[probe] % t.columns - path[anchor] % t.columns) * t.cellStep,
                        (path[probe] / t.columns - path[anchor] / t.columns) * t.cellStep);
                boolean largeGap = RouteUtils.isLargeGap(prefix[probe] - prefix[anchor], shortcut, t.extent);
                int fromIndex = path[anchor], toIndex = path[probe];
                int fromX = fromIndex % t.columns, fromY = fromIndex / t.columns;
                int toX = toIndex % t.columns, toY = toIndex / t.columns;
                int dx = toX - fromX, dy = toY - fromY;
                int steps = Math.max(Math.abs(dx), Math.abs(dy)) * 2;
                boolean valid = false;
                walk:
                if (steps > 0) {
                    double startProjectionX = t.columnCoordinate(fromX), startProjectionY = t.rowCoordinate(fromY);
                    double endProjectionX = t.columnCoordinate(toX), endProjectionY = t.rowCoordinate(toY);
                    // A shortcut that comes within reach of a ray the replaced path did not reach
                    // is refused, as in the route version of isSegmentClear.
                    for (Ray ray : t.rays) {
                        if (isWithinReach(t, projectOntoBarrier(startProjectionX, startProjectionY,
                                endProjectionX, endProjectionY, ray))
                                && !isWithinReach(t, interpolateAlongPath(t, path, anchor, probe, ray)))
                            break walk;
                    }
                    // The shortcut must also miss every Obstacle circle.
                    if (!isSegmentClear(t, fromIndex, toIndex)) break walk;
                    // A shortcut may not cross cells that are worse than the path cells it replaces.
                    int previousX = fromX, previousY = fromY;
                    for (int step = 0; step <= steps; ++step) {
                        double fraction = (double) step / steps;
                        // Samples run at two per cell along the longer axis, each compared with
                        // the path cell at the same fraction of anchor..probe.
                        int currentX = clampIndex((int) Math.round(dx * fraction + fromX), t.columns - 1);
                        int currentY = clampIndex((int) Math.round(dy * fraction + fromY), t.rows - 1);
                        if (!t.isFlaggedIndex(t.cellIndex(currentX, currentY))) break walk;
                        int originalCell = path[(int) Math.round((probe - anchor) * fraction) + anchor];
                        int cellClearance = Math.min(10, t.blocked[t.cellIndex(currentX, currentY)] & 255);
                        int originalClearance = Math.min(10, t.blocked[originalCell] & 255);
                        // Lower clearance, more closedCells weight and a worse one-way flag are
                        // refused unless largeGap; more seen weight, entering visited at 240 or
                        // more, and less open weight are refused in every case.
                        if (!largeGap && cellClearance < originalClearance) break walk;
                        int cellCost = t.seen[t.cellIndex(currentX, currentY)] & 255;
                        int originalCost = t.seen[originalCell] & 255;
                        if (cellCost > originalCost) break walk;
                        int cellPenalty = t.visited[t.cellIndex(currentX, currentY)] & 255;
                        int originalPenalty = t.visited[originalCell] & 255;
                        if (cellPenalty >= 240 && originalPenalty < 240) break walk;
                        int cellRepeats = t.open[t.cellIndex(currentX, currentY)] & 255;
                        int originalRepeats = t.open[originalCell] & 255;
                        if (cellRepeats < originalRepeats) break walk;
                        int cellReopens = t.closedCells[t.cellIndex(currentX, currentY)] & 255;
                        int originalReopens = t.closedCells[originalCell] & 255;
                        if (!largeGap && cellReopens > originalReopens) break walk;
                        int cellOneWay = oneWayFlag(t, t.cellIndex(currentX, currentY));
                        int originalOneWay = oneWayFlag(t, originalCell);
                        if (!largeGap && cellOneWay > originalOneWay) break walk;
                        // Diagonal moves between samples follow the same corner rule as the
                        // search.
                        if (currentX != previousX && currentY != previousY
                                && (!t.isFlaggedIndex(t.cellIndex(currentX, previousY))
                                || !t.isFlaggedIndex(t.cellIndex(previousX, currentY)))) break walk;

                        previousX = currentX;
                        previousY = currentY;
                    }
                    valid = true;
                } else {
                    // A zero-step shortcut, within one cell, is valid when that cell is flagged.
                    valid = t.isFlaggedIndex(fromIndex);
                }
                if (valid) { chosen = probe; break; }
            }
            reduced[count++] = path[chosen]; anchor = chosen;
        }
        return Arrays.copyOf(reduced, count);
    }

    /**
     * Step penalty from the parent layer: rank 1 (margin within 0.05 of the safety depth) gives 2,
     * rank 2 gives 1, and rank 3 or unset gives 0.
     */
    public static int oneWayFlag(TileGrid t, int cellIndex) {
        int parent = t.parent[cellIndex] & 255;
        if (parent == 1) return 2;
        if (parent == 2) return 1;
        return 0;
    }

    /** Shortest chain of clear segments through the candidate waypoints; the input is copied back when none is found. */
    public static ArrayList<LatLng> shortestWaypointPath(double straightLineDisplacement, double extent, RouteChangeChecker cancel, Chart chart, TileGrid t, 
            VesselSettings settings, ArrayList<LatLng> candidates) {
        // Two or fewer candidates are returned as a copy.
        if (candidates.size() <= 2) return new ArrayList<LatLng>(candidates);
        // distance and depth hold the best length and hop count to each candidate from candidate
        // 0, and parent links back along that chain.
        double[] distance = new double[candidates.size()];
        int[] parent = new int[candidates.size()], depth = new int[candidates.size()];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        Arrays.fill(depth, Integer.MAX_VALUE);
        Arrays.fill(parent, -1); distance[0] = 0.0; depth[0] = 1;
        double[] prefix = cumulativeDistances(candidates);
        int[] blockedPrefix = prefixCollisionCounts(t, candidates);
        // Required corridor width in projected units passed to findRestriction.
        double required = settings.requiredSwathWidth() * extent;
        for (int current = 1; current < candidates.size(); ++current) {
            if (cancel.isChanged()) return new ArrayList<LatLng>(candidates);
            LatLng targetVertex = candidates.get(current);
            double targetX = GeoUtils.lngToMercatorX(targetVertex.lng);
            double targetY = GeoUtils.latToMercatorY(targetVertex.lat);
            for (int sourceIndex = 0; sourceIndex < current; ++sourceIndex) {
                if (!isFinite(distance[sourceIndex])) continue;
                LatLng sourceVertex = candidates.get(sourceIndex);
                double sourceX = GeoUtils.lngToMercatorX(sourceVertex.lng);
                double sourceY = GeoUtils.latToMercatorY(sourceVertex.lat);
                // earlierCollision is true when some skipped intermediate point lies near an
                // obstacle.
                boolean earlierCollision = sourceIndex >= 0 && current > sourceIndex + 1 && current < blockedPrefix.length
                        && blockedPrefix[current] > blockedPrefix[sourceIndex + 1];
                // A leg is usable when isSegmentClear accepts it against the points it skips, with
                // both relaxation flags computed from RouteUtils, and findRestriction returns
                // nothing.
                if (!isSegmentClear(t, candidates, sourceIndex, current, sourceX, sourceY, targetX, targetY, 
                        RouteUtils.isLargeGap(prefix[current] - prefix[sourceIndex], LatLng.distance(sourceVertex, targetVertex), 1.0),
                        RouteUtils.isDistinctScale(prefix[current] - prefix[sourceIndex], LatLng.distance(sourceVertex, targetVertex)) && earlierCollision)
                        || findRestriction(sourceX, sourceY, targetX, targetY, chart, required, straightLineDisplacement, 
                        extent, settings, t, null, true).length() != 0) continue;
                double candidateDistance = distance[sourceIndex] + LatLng.distance(sourceVertex, targetVertex);
                int candidateDepth = depth[sourceIndex] + 1;
                // A leg wins if it is more than 0.05 shorter, or within 0.05 and uses fewer hops:
                // paths of 1000.00 and 1000.04 with 3 and 2 hops keep the 2-hop one.
                if (candidateDistance + 0.05 < distance[current]
                        || Math.abs(candidateDistance - distance[current]) <= 0.05
                        && candidateDepth < depth[current]) {
                    distance[current] = candidateDistance;
                    depth[current] = candidateDepth;
                    parent[current] = sourceIndex;
                }
            }
        }
        int terminal = candidates.size() - 1;
        // An unreachable last candidate returns a copy of the input.
        if (parent[terminal] < 0) return new ArrayList<LatLng>(candidates);
        int count = 1;
        // Counting the chain first, with a guard against a parent loop, sizes the reversed index
        // array.
        for (int index = terminal; index > 0; ) {
            index = parent[index];
            if (index < 0 || count > candidates.size()) return new ArrayList<LatLng>(candidates);
            ++count;
        }
        ArrayList<LatLng> route = new ArrayList<LatLng>(count);
        int[] reversed = new int[count];
        for (int index = terminal, slot = count - 1; ; --slot) {
            reversed[slot] = index;
            if (index == 0) break;
            index = parent[index];
        }
        for (int ordinal = 0; ordinal < count; ++ordinal)
            route.add(candidates.get(reversed[ordinal]));
        return route;
    }

    /** Returns the first hard chart restriction crossing a world segment. */
    public static String describeBlocker(double startX, double startY, double endX, double endY,
            Chart chart, VesselSettings settings) {
        // The ±0.5 padding gives a point query a 1 x 1 box for the coverage check.
        double rawMinX = Math.min(startX, endX) - 0.5, rawMinY = Math.min(startY, endY) - 0.5;
        double rawMaxX = Math.max(startX, endX) + 0.5, rawMaxY = Math.max(startY, endY) + 0.5;
        double minX = Math.min(rawMinX, rawMaxX);
        double minY = Math.min(rawMinY, rawMaxY);
        double maxX = Math.max(rawMinX, rawMaxX);
        double maxY = Math.max(rawMinY, rawMaxY);
        // invalidBounds disables the area test but not the coverage check.
        boolean invalidBounds = !BoundingBox.isFinite(minX) || !BoundingBox.isFinite(minY)
                || !BoundingBox.isFinite(maxX) || !BoundingBox.isFinite(maxY)
                || maxX <= minX || maxY <= minY;
        if (!chart.isCovered(minX, minY, maxX, maxY)) return "outside-chart-coverage";
        for (Object areaObject : chart.areas) {
            ZoneSegment area = (ZoneSegment) areaObject;
            if (area == null || !area.isNavigable() || !area.allows(settings)) continue;
            // Hard areas that apply to the vessel and meet the box are tested with zero clearance,
            // so any touch blocks.
            BoundingBox bounds = area.bounds; if (bounds != null && !invalidBounds && !bounds.isEmpty
                    && bounds.maxX >= minX && bounds.minX <= maxX && bounds.maxY >= minY && bounds.minY <= maxY
                    && segmentBlockedByRings(startX, startY, endX, endY, area.segments, area.otherSegments, 0.0)) return "hard-area:" + area.zoneType;
        }
        return "";
    }

/**
 * Path search over a {@link TileGrid} and diagnostics for blocked routes.
 */

    /** Squared distance from the centre of {@code cell} to the point ({@code x}, {@code y}). */
    public static double squaredDistanceToCell(TileGrid grid, int cell, double x, double y) {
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
        // Only the first occurrence of key counts: "segment=3->4 hazard" with key segment= gives
        // 3, and "turn=x" with key turn= gives -1.
        int keyIndex = text.indexOf(key);
        if (keyIndex >= 0) {
            int start = key.length() + keyIndex;
            int end;
            for (end = start; end < text.length() && Character.isDigit(text.charAt(end)); end++) {}
            if (end != start) {
                try {
                    // Digit runs too long for an int end in the catch and give -1.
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
        for (Hazard2 hazard : chart.hazards) {
            if (hazard != null && hazard.isValid()) {
                double required = RouteUtils.requiredClearance(settings, hazard);
                // The 0.25 tolerance lets a point 0.2 short of the required clearance pass.
                if (Math.hypot(x - hazard.x, y - hazard.y) / scale + 0.25 < required) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Cross product of (b - a) and (p - a), with the sign telling on which side of a-b the point p lies. */
    public static double crossProduct(double ax, double ay, double bx, double by, double px, double py) {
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

        // IndexedHeap is keyed by f; the sift-down below breaks equal keys by cell index.
        IndexedHeap open = new IndexedHeap(grid.cellCount, f, 1);
        g[start] = 0.0f;
        // The heuristic is the octile cell distance from gridDistance.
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
            // On reaching the goal the prev chain is walked back to start, bounded by the cell
            // count, so a broken chain returns an empty path instead of looping.
            if (current == goal) {
                int length = 1;
                int walker = goal;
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
            // Cells popped again after being closed are skipped.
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
                    // Diagonal moves need both orthogonal neighbours flagged.
                    if (dx != 0 && dy != 0
                            && (!grid.isFlaggedIndex(grid.cellIndex(nx, cy))
                            || !grid.isFlaggedIndex(grid.cellIndex(cx, ny)))) {
                        continue;
                    }
                    // The step must also miss every Obstacle circle.
                    if (!isSegmentClear(grid, current, neighbor)) {
                        continue;
                    }

                    // Step cost is cellCost with base 1, or about 1.414 for diagonals.
                    float step = cellCost(grid, neighbor, dx != 0 && dy != 0 ? 1.41421356f : 1.0f);
                    float candidate = g[current] + step;
                    int parent = current;
                    // Any-angle relaxation: if a line from the current cell's parent to the
                    // neighbour walks only flagged cells, with corner checks at exact diagonal
                    // crossings, and its summed cell costs beat the two-step route, the neighbour
                    // links to that parent.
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
                                    // Integer line walk: the sign of error chooses a step in x, in
                                    // y, or both at once when the line passes exactly through a
                                    // corner, where both corner cells must be flagged.
                                    long error = (long) asy * (stepsX * 2 + 1)
                                            - (long) asx * (stepsY * 2 + 1);
                                    int nextX;
                                    int nextY;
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
                                    jump = cellCost(grid, intermediate, nextX != x && nextY != y ? 1.41421356f : 1.0f)
                                            + jump;
                                    y = nextY;
                                    x = nextX;
                                }
                            }
                            // Reached when the walk breaks or the line is not allowed; a completed
                            // walk leaves the block with jump finite.
                            jump = Float.POSITIVE_INFINITY;
                        }
                        if (Float.isFinite(jump) && g[grandparent] + jump + 0.00001f < candidate) {
                            candidate = g[grandparent] + jump;
                            parent = grandparent;
                        }
                    }
                    // Improvements under 0.00001 are ignored, so equal-cost alternatives do not
                    // keep re-queuing cells.
                    if (candidate + 0.00001f >= g[neighbor]) {
                        continue;
                    }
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
        for (int pass = 0; pass < 4 && path.length >= 2; pass++) {
            if (cancel.isChanged()) {
                break;
            }
            int cleared = 0;
            for (Ray route : grid.rays) {
                // Each ray is handled once per grid, since clearedRays lives on the grid across
                // calls.
                if (grid.clearedRays.containsKey(route)) {
                    continue;
                }
                double compute = interpolateAlongPath(grid, path, 0, path.length - 1, route);
                // For a ray the path passes within reach of, cells within max(cell, length) of its
                // origin with an along-offset below 5 x extent get 240 in visited (-16 as a byte),
                // which adds 240 to their step cost and makes the shortcut checks refuse to enter
                // them.
                if (isWithinReach(grid, compute)) {
                    if (route.hasValidDirection()) {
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
                                if (!(along >= grid.extent * 5.0)) {
                                    grid.visited[base + x] = -16;
                                }
                            }
                        }
                    }
                    // Rays without a valid direction are still recorded as cleared.
                    grid.clearedRays.put(route, Boolean.TRUE);
                    cleared++;
                }
            }
            // With nothing newly marked, another search would give the same path.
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
        // Hazard distance subtracts the hazard radius scaled by mercatorScale; all distances are
        // divided by mercatorScale when printed.
        double nearestHazard = Double.POSITIVE_INFINITY;
        String nearestHazardName = "";
        for (Hazard2 hazard : chart.hazards) {
            double distance = Math.hypot(x - hazard.x, y - hazard.y) - hazard.radius * mercatorScale;
            if (distance < nearestHazard) {
                nearestHazard = distance;
                nearestHazardName = hazard.type + ":" + hazard.symbol;
            }
        }
        // mercatorPerMeter is used as the depth here: contours matching the largest chart depth up
        // to it are measured, and only when the chart has no depth areas.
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
            // A point inside an area's outer segments stops the search with distance 0.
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
                        if (!segmentHitsBarrier(ax, ay, bx, by, area.otherSegments)) {
                            distance = Math.min(distance, distanceToSegment(x, y, ax, ay, bx, by));
                        }
                    }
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
        // Example: base 1 with blocked 7, open 5 and a one-way flag of 1 gives 1 x (1 + 9 x 0.015)
        // x 0.8 + 0.3 ≈ 1.21; a visited mark of 240 adds 240.
        float cost = base;
        int blocked = grid.blocked[cell] & 255;
        // Only cells within 9 steps of an unflagged cell are scaled, by 1 + (10 - blocked)^2 x
        // 0.015, from 1.015 at 9 steps to 2.5 at 0.
        if (blocked < 10) {
            int factor = 10 - blocked;
            cost *= 1.0f + factor * factor * 0.015f;
        }
        int open = grid.open[cell] & 255;
        // Channel weight lowers the cost by 4% per unit, to no less than 0.6 times.
        if (open > 0) {
            cost *= Math.max(0.6f, 1.0f - open * 0.04f);
        }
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
        // lastIndex -1 removes only firstIndex; appendWaypoint drops points that end up within
        // 0.25 of the previous one.
        ArrayList modified = new ArrayList(Math.max(2, waypoints.size() - 1));
        for (int i = 0; i < waypoints.size(); i++) {
            if (i != firstIndex && i != lastIndex) {
                appendWaypoint(modified, (LatLng) waypoints.get(i));
            }
        }
        // mercatorPerMeter is used as the turn radius, and mercatorScaleCorrection and contourGap
        // as the depth and scale for describeSegmentViolation; no grid is passed, so grid-based
        // checks are skipped.
        IssuerRegistry wider = buildRoundedRoute(modified, mercatorPerMeter);
        if (((String) wider.secondary).length() != 0 || cancel.isChanged()) {
            return wider;
        }
        String blocker = describeSegmentViolation(mercatorScaleCorrection, contourGap, cancel, chart, null,
                settings, (ArrayList) wider.primary);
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
        // Clearance is the required swath scaled by contourGap; mercatorPerMeter goes to
        // findRestriction as the safety depth and contourGap as the hazard scale.
        double requiredClearance = settings.requiredSwathWidth() * contourGap;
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

// Checks route fragments and whole routes against the chart, the vessel limits and the hazards,
// and reports why a route fails.

    public static RouteInstruction checkFragment(ArrayList<LatLng> points, Chart chart, VesselSettings settings, double selectedDepthMeters, RouteChangeChecker checker) {
        // Checks a supplied route joint: it rounds the points with the turn radius, tries to
        // rescue a rounding failure by dropping one or two points near it, and then validates the
        // rounded legs.
        VesselSettings safeSettings = settings.copy();
        // Fewer than two points, an unready chart or a safety depth below the free-under-keel
        // margin fail with user messages and fragment- codes.
        if (points.size() < 2) {
            return RouteInstruction.of("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0442\u043e\u0447\u0435\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0441\u0442\u044b\u043a\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430", "fragment-missing-points",
                    safeSettings.freeUnderKeel(), selectedDepthMeters, 0);
        }
        LatLng first = points.get(0);
        LatLng last = (LatLng) Helpers.getFromEnd(points, 1);
        double straight = LatLng.distance(first, last);
        if (chart == null || !chart.isReady()) {
            String error = chart == null || chart.error.length() == 0 ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u0442\u044b\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430" : chart.error;
            return RouteInstruction.of(error, chart == null ? "fragment-missing-snapshot" : chart.describe(),
                    safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }
        if (!isFinite(selectedDepthMeters) || selectedDepthMeters + 1e-06 < safeSettings.freeUnderKeel()) {
            return RouteInstruction.of("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u0430 \u0435\u0434\u0438\u043d\u0430\u044f \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0430\u044f \u0438\u0437\u043e\u0431\u0430\u0442\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430", "fragment-invalid-safety-contour",
                    safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }

        double referenceLatitude = (first.lat + last.lat) * 0.5;
        double scale = mercatorScale(referenceLatitude);
        double turnRadius = safeSettings.turnRadius * scale;
        IssuerRegistry routed = buildRoundedRoute(points, turnRadius);
        String roundingFailure = (String) routed.secondary;
        // Only the four rounding failures that name a place are rescued, and only for routes with
        // more than two points.
        if (roundingFailure.length() != 0 && (roundingFailure.startsWith("adjacent-turns")
                || roundingFailure.startsWith("turn=") || roundingFailure.startsWith("degenerate-turn")
                || roundingFailure.startsWith("unsupported-turn-sweep")) && points.size() > 2) {
            // The window comes from the failure text: segment= gives offsets -1..2 around it,
            // index= and turn= give -1..1; "adjacent-turns segment=3" proposes points 2 to 5, each
            // kept only when interior.
            int selectedSegments = points.size();
            int badSegment = parseNumberAfter(roundingFailure, "segment=");
            int badIndex = badSegment;
            int radiusMultiplier = 2;
            if (badIndex < 0) {
                badSegment = parseNumberAfter(roundingFailure, "index=");
                badIndex = badSegment;
                radiusMultiplier = 1;
            }
            if (badIndex < 0) {
                badSegment = parseNumberAfter(roundingFailure, "turn=");
                badIndex = 1;
            } else badIndex = radiusMultiplier;

            // Points around the failed turn that may be moved to repair the rounding
            ArrayList<Integer> candidates = new ArrayList<Integer>();
            if (badSegment >= 0) {
                for (int offset = -1; offset <= badIndex; offset++) {
                    int pointCandidate = badSegment + offset;
                    if (pointCandidate > 0 && pointCandidate + 1 < selectedSegments && !candidates.contains(pointCandidate)) {
                        candidates.add(pointCandidate);
                    }
                }
            }

            // Every single candidate and every pair is removed in turn, and the shortest rebuilt
            // route that rounds and passes describeSegmentViolation wins.
            IssuerRegistry bestRepair = null;
            double bestRepairLength = Double.POSITIVE_INFINITY;
            for (int firstCandidate = 0; firstCandidate < candidates.size() && !checker.isChanged(); firstCandidate++) {
                int leftPoint = candidates.get(firstCandidate);
                IssuerRegistry single = rerouteBetween(points, leftPoint, -1, turnRadius, chart, safeSettings, selectedDepthMeters, scale, checker);
                if (((String) single.secondary).length() == 0) {
                    double length = totalLength((ArrayList) single.primary);
                    if (length + 1e-06 < bestRepairLength) {
                        bestRepair = single;
                        bestRepairLength = length;
                    }
                }
                for (int second = firstCandidate + 1; second < candidates.size() && !checker.isChanged(); second++) {
                    IssuerRegistry pair = rerouteBetween(points, leftPoint, candidates.get(second), turnRadius, chart, safeSettings, selectedDepthMeters, scale, checker);
                    if (((String) pair.secondary).length() != 0) continue;
                    double length = totalLength((ArrayList) pair.primary);
                    if (length + 1e-06 < bestRepairLength) {
                        bestRepair = pair;
                        bestRepairLength = length;
                    }
                }
            }
            // Without a working rescue the original rounding failure stands and is reported below.
            if (bestRepair != null) routed = bestRepair;
        }
        if (checker.isChanged()) return RouteInstruction.cancelled("cancelled-rounding-route-fragment");
        if (((String) routed.secondary).length() != 0) {
            return RouteInstruction.of("\u0414\u043b\u044f \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 \u043c\u0435\u0436\u0434\u0443 \u0443\u0447\u0430\u0441\u0442\u043a\u0430\u043c\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043c\u0435\u0441\u0442\u0430",
                    "fragment-" + routed.secondary, safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }
        // selectedDepthMeters is the depth and scale the hazard scale, with no grid.
        String hazard = describeSegmentViolation(selectedDepthMeters, scale, checker, chart, null, safeSettings, (ArrayList<LatLng>) routed.primary);
        if (checker.isChanged()) return RouteInstruction.cancelled("cancelled-validating-route-fragment");
        if (hazard.length() != 0) {
            return RouteInstruction.of("\u0421\u0442\u044b\u043a \u0443\u0447\u0430\u0441\u0442\u043a\u043e\u0432 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u0442 \u0447\u0435\u0440\u0435\u0437 \u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0437\u043e\u043d\u0443",
                    "fragment-" + hazard, safeSettings.freeUnderKeel(), selectedDepthMeters, straight);
        }
        double routedLength = totalLength((ArrayList) routed.primary);
        // Success returns status 1 with the rounded points and their rounded length.
        return new RouteInstruction(1, (ArrayList) routed.primary,
                null, null, -1, false, Collections.<Hazard>emptyList(),
                "\u0421\u0442\u044b\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d", "fragment-ready points=" + ((ArrayList) routed.primary).size(),
                false, safeSettings.freeUnderKeel(), selectedDepthMeters, routedLength, straight);
    }

    public static NavAlert validateRoute(ArrayList<LatLng> points, int[] segmentAfterPoint, Chart chart, VesselSettings settings, RouteChangeChecker checker, double selectedDepthMeters, LatLng currentLocation, boolean narrowAcceptance) {
        // Validates a supplied route leg by leg against a grid rasterized at the route's depth,
        // returning the first blocking problem with its mapped segment or, on success, the
        // blocking hazards found near the legs.
        VesselSettings safeSettings = settings.copy();
        if (points.size() < 2) {
            return NavAlert.createDefault("\u0412 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0442\u043e\u0447\u0435\u043a", "route-validation-missing-points");
        }
        // segmentAfterPoint maps each leg to a caller segment number, one entry per leg.
        if (segmentAfterPoint.length != points.size() - 1) {
            return NavAlert.createDefault("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0441\u0442\u0440\u0443\u043a\u0442\u0443\u0440\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430", "route-validation-segment-map");
        }
        String invalidSettings = safeSettings.validationMessage();
        if (invalidSettings.length() != 0) {
            return NavAlert.createDefault(invalidSettings, "route-validation-settings");
        }
        if (chart == null || !chart.isReady()) {
            String error = chart == null || chart.error.length() == 0 ? "\u0414\u043b\u044f \u0447\u0430\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435\u0442 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043a\u0430\u0440\u0442\u044b" : chart.error;
            // Missing chart data reports the first mapped segment; status 3 is used for data and
            // coverage problems and 2 for dangers.
            return NavAlert.create(3, error, chart == null ? "route-validation-missing-snapshot" : chart.describe(),
                    clampedAt(0, segmentAfterPoint), Double.NaN);
        }
        if (checker.isChanged()) return NavAlert.routeCancelled("route-validation-cancelled-before-grid");

        LatLng start = points.get(0);
        LatLng finish = points.get(points.size() - 1);
        double scale = mercatorScale((start.lat + finish.lat) * 0.5);
        // A finite selected depth is used as given, else the shallowest chart depth of at least
        // max(freeUnderKeel, 2.0).
        double seedDepth = isFinite(selectedDepthMeters) ? selectedDepthMeters : smallestAtLeast(chart.collectDepths(), safeSettings.freeUnderKeel());
        if (!isFinite(seedDepth)) {
            return NavAlert.create(3, "\u0412 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435 \u043d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0435\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0438\u0437\u043e\u0431\u0430\u0442\u044b",
                    "route-validation-missing-safety-contour", clampedAt(0, segmentAfterPoint), Double.NaN);
        }
        if (seedDepth + 1e-06 < safeSettings.freeUnderKeel()) {
            return NavAlert.createDefault("\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0430\u044f \u0438\u0437\u043e\u0431\u0430\u0442\u0430 \u043c\u0435\u043b\u044c\u0447\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u043c\u043e\u0439 \u0433\u043b\u0443\u0431\u0438\u043d\u044b", "route-validation-shallow-forced-contour");
        }
        // A current location becomes a LocationFix that shapes hazard clearances in rasterize and
        // findRestriction.
        LocationFix currentFix = currentLocation == null ? null : new LocationFix(
                GeoUtils.lngToMercatorX(currentLocation.lng), GeoUtils.latToMercatorY(currentLocation.lat), scale, false);
        // Mode 2 turns on island detection when narrowAcceptance is set.
        Result seed = rasterize(chart, safeSettings, seedDepth, scale,
                GeoUtils.lngToMercatorX(start.lng), GeoUtils.latToMercatorY(start.lat),
                checker, currentFix, narrowAcceptance ? 2 : 1);
        if (seed.flag) return NavAlert.routeCancelled((String) seed.payload);
        if (!seed.isActive()) {
            return NavAlert.create(3, seed.label, (String) seed.payload,
                    clampedAt(0, segmentAfterPoint), seedDepth);
        }

        // clearance is the swath for restrictions; contourClearance, from corridorLight, is the
        // distance within which blocking hazards are listed as warnings.
        double clearance = safeSettings.requiredSwathWidth() * scale;
        double contourClearance = safeSettings.corridorLight * scale;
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
            // The leg's box widened by clearance must be finite, overlap chart.bounds and be
            // covered.
            double lowX = Math.min(ax, bx) - clearance;
            double lowY = Math.min(ay, by) - clearance;
            double highX = Math.max(ax, bx) + clearance;
            double highY = Math.max(ay, by) + clearance;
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
            // With an unknown selected depth findRestriction enforces the verified-water check
            // itself; with a known one the explicit check below does it, so it applies in both
            // cases.
            String restriction = findRestriction(ax, ay, bx, by, chart, clearance, seedDepth,
                    scale, safeSettings, grid, currentFix, seedDepthUnknown);
            if (restriction.length() != 0) {
                // A restriction starting with outside-chart is a coverage problem; any other is a
                // danger.
                if (restriction.startsWith("outside-chart")) {
                    return NavAlert.create(3, "\u0427\u0430\u0441\u0442\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435 \u043f\u043e\u043a\u0440\u044b\u0442\u0430 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u043e\u0439",
                            restriction, safeSegment, seedDepth);
                }
                return NavAlert.create(2, "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u043e\u0445\u043e\u0434\u0438\u0442 \u0447\u0435\u0440\u0435\u0437 \u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0437\u043e\u043d\u0443",
                        restriction, safeSegment, seedDepth);
            }
            if (!seedDepthUnknown) {
                boolean navigable = isGridPathNavigable(grid, ax, ay, bx, by)
                        || isCorridorClear(chart, seedDepth, ax, ay, bx, by, clearance, scale, grid);
                if (!navigable) {
                    return NavAlert.create(2,
                            "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0432\u044b\u0445\u043e\u0434\u0438\u0442 \u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u0443\u044e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0432\u043e\u0434\u0443", "route-outside-verified-deep-water",
                            safeSegment, seedDepth);
                }
            }

            List<Hazard2> hazards = chart.hazards;
            if (hazards != null && !hazards.isEmpty() && !(contourClearance <= 1e-06)) {
                // Only blocking hazards outside reachable cells and within contourClearance of the
                // leg are collected, keyed by Hazard.key() so a hazard near several legs is listed
                // once.
                for (Hazard2 source : hazards) {
                    if (source == null || !source.isValid() || !Hazard.isBlocking(source.type, source.symbol)) continue;
                    boolean outsideReachableGroup = grid != null && grid.isReachableAt(source.x, source.y);
                    if (outsideReachableGroup) continue;
                    if (source.x < Math.min(ax, bx) - contourClearance || source.x > Math.max(ax, bx) + contourClearance
                            || source.y < Math.min(ay, by) - contourClearance || source.y > Math.max(ay, by) + contourClearance) {
                        continue;
                    }
                    if (!(distanceToSegment(source.x, source.y, ax, ay, bx, by) > contourClearance)) {
                        Hazard hazard = new Hazard(source.type, source.x, source.y, contourClearance / scale, source.symbol);
                        foundHazards.put(hazard.key(), hazard);
                    }
                }
            }
        }
        // When the route ends within 2.0 of the current location, its end point must keep the
        // required hazard clearance.
        if (currentLocation != null && LatLng.distance(finish, currentLocation) <= 2.0) {
            boolean endpointCanHoldRequiredClearance = isClearOfHazards(GeoUtils.lngToMercatorX(finish.lng),
                    GeoUtils.latToMercatorY(finish.lat), scale, chart, safeSettings);
            if (!endpointCanHoldRequiredClearance) {
                return NavAlert.create(2,
                        "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0430\u0440\u0443\u0448\u0430\u0435\u0442 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u044b\u0439 \u0437\u0430\u043f\u0430\u0441 \u0434\u043e \u043f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0438\u044f",
                        "terminal-endpoint-hazard-clearance",
                        clampedAt(Math.max(0, points.size() - 2), segmentAfterPoint), seedDepth);
            }
        }
        ArrayList<Hazard> hazardList = new ArrayList<Hazard>(foundHazards.values());
        // Status 1 with the collected hazards and no failing segment (-1).
        return new NavAlert(1, hazardList,
                "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435",
                "route-validation-safe segments=" + (points.size() - 1)
                        + " depthSeeds=" + seed.depth
                        + " pointClearance=" + (narrowAcceptance ? "narrow" : "strict"),
                -1, seedDepth);
    }

    /**
     * False for NaN and both infinities.
     */
    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

  /**
   * Returns the first restriction a-b meets as a short tag, or an empty string: coverage of the
   * box widened by clearance, hard areas, shallow depth areas, the safety contour, mark
   * boundaries, hazards, high barriers and finally verified deep water.
   */
  public static String findRestriction(double sx, double sy, double ex, double ey, Chart chart, double clearance, double safetyDepth, double hazardScale, VesselSettings settings, TileGrid grid, LocationFix currentFix, boolean enforceReachedDepth){
    BoundingBox segment = new BoundingBox(Math.min(sx, ex) - clearance, Math.min(sy, ey) - clearance, Math.max(sx, ex) + clearance, Math.max(sy, ey) + clearance);
    if(!chart.isCovered(segment.minX, segment.minY, segment.maxX, segment.maxY)){
      return "outside-chart-corridor-coverage";
    }

    for(ZoneSegment zone : chart.areas){
      // Zones are tested with the full clearance.
      if(zone == null || !zone.isNavigable() || !zone.allows(settings) || !segment.intersects(zone.bounds)) continue;
      if(segmentBlockedByRings(sx, sy, ex, ey, zone.segments, zone.otherSegments, clearance)) return "hard-area:" + zone.zoneType;
    }

    List depthAreas = chart.depthAreas;
    for(DepthArea area : (List<DepthArea>)depthAreas){
      if(area == null || !area.isValid()) continue;
      boolean shallowBand = isShallowDepth(area.depth, safetyDepth);
      // Shallow depth areas block when a-b enters them or comes within clearance of an edge not
      // listed in holes.
      if(shallowBand && segment.intersects(area.bounds) && segmentBlockedByRings(sx, sy, ex, ey, area.rings, area.holes, clearance)){
        return String.format(Locale.US,
          "shallow-depth-area:%.9f contour=%.9f source=%s bounds=%s", area.depth, safetyDepth,
          area.name, area.bounds.format());
      }
    }
    //Contours are only checked when the chart has no depth areas
    double deepestContour = depthAreas.isEmpty() ? largestValidBelow(chart.collectDepths(), safetyDepth) : Double.NaN;
    for(Contour contour : chart.contours){
      if(!isContourAtDepth(contour, deepestContour)) continue;
      if(contour.line == null || !contour.line.intersects(segment, clearance)) continue;
      // Contours block within clearance of any edge of the open line.
      if(ringWithinDistance(sx, sy, ex, ey, contour.line, clearance)){
        return String.format(Locale.US, "safety-contour:%.2f", contour.value);
      }
    }

    if(grid != null){
      // Boundaries stored by rasterize block within their own stored distance.
      for(Object entry : grid.markBoundaries){
        PathDistance ring = (PathDistance)entry;
        if(ring == null || !ring.path.intersects(segment, ring.distance)) continue;
        if(ringWithinDistance(sx, sy, ex, ey, ring.path, ring.distance)) return "navigation-mark-boundary";
      }
    }

    for(Hazard2 hazard : chart.hazards){
      if(hazard == null || !hazard.isValid()) continue;
      double hy = hazard.y;
      double hx = hazard.x;
      // Hazards in reachable cells are skipped, as in rasterize.
      if(grid != null && grid.isReachableAt(hx, hy)) continue;
      boolean verifiedDeep = grid != null && Boolean.TRUE.equals(grid.narrowHazards.get(hazard));
      HazardType type = hazard.type;
      String label = hazard.symbol;
      // With a LocationFix and a hazard not classified as an island, a-b is sampled at most 5 x
      // altitude apart for positive altitude, and each sample's distance divided by altitude must
      // reach the required clearance within 0.25.
      if(currentFix != null && !verifiedDeep){
        double scaleX = ex - sx;
        double scaleY = ey - sy;
        double lng = Math.hypot(scaleX, scaleY);
        double zoom = currentFix.altitude;
        double earth = Math.max(zoom * 2, zoom * 5);
        int splits = Math.max(1, (int)Math.ceil(lng / earth));
        double lat = RouteUtils.requiredClearance(settings, hazard);
        //Sample the segment and compare each point against the hazard clearance
        for(int i = 0; i <= splits; i++){
          double t = (double)i / splits;
          double x = sx + scaleX * t;
          double y = sy + scaleY * t;
          double minimumRatio = lat;
          if(!currentFix.isValid){
            double distance = Math.hypot(x - currentFix.latitude, y - currentFix.longitude) / zoom;
            minimumRatio = Math.min(lat - lat, Math.min(200.0, distance)) + lat;
          }
          double h = Math.hypot(x - hx, y - hy) / zoom;
          if(h + 0.25 < minimumRatio) return "hazard:" + type + ":" + label;
        }
        continue;
      }
      // Otherwise the hazard must lie more than its required clearance times hazardScale from the
      // segment.
      double effective = verifiedDeep ? RouteUtils.requiredClearance(settings, hazard) : RouteUtils.requiredClearance(settings, hazard);
      double threshold = effective * hazardScale;
      double dst = distanceToSegment(hazard.x, hazard.y, sx, sy, ex, ey);
      if(dst <= threshold) return "hazard:" + type + ":" + label;
    }
    for(Clearance barrier : chart.barriers){
      // Barriers the vessel exceeds in height block within their radius times hazardScale plus
      // clearance.
      if(barrier != null && barrier.isValid() && barrier.exceedsHeight(settings) && ringWithinDistance(sx, sy, ex, ey, barrier.path, barrier.radius * hazardScale + clearance)) return "barrier:" + barrier.label;
    }

    //The segment must follow verified grid cells or pass the deep-water corridor check
    if(enforceReachedDepth && grid != null && !isGridPathNavigable(grid, sx, sy, ex, ey) && !isCorridorClear(chart, safetyDepth, sx, sy, ex, ey, clearance, hazardScale, grid)){
      return "outside-verified-deep-water";
    }

    return "";
  }

  /**
   * For each target ray finds the route segment nearest its origin and keeps the ray that comes
   * earliest along the route, breaking ties by the smaller along-offset; returns null when none
   * qualifies.
   */
  public static RouteBounds findNearestSegment(List path, ArrayList targets, double pixelWidth){
    int size = path.size();
    RouteBounds nearest = null;
    if(size < 2 || targets == null || targets.isEmpty()){
      return nearest;
    }

    int segmentTotal = targets.size();
    for(int segmentIndex = 0; segmentIndex < segmentTotal; segmentIndex++){
      Ray searchSegment = (Ray)targets.get(segmentIndex);
      double bestOffset = Double.NaN;
      double bestDistance = Double.POSITIVE_INFINITY;
      int index = -1;
      double longitude = Double.NaN;
      for(int targetIndex = 1; targetIndex < path.size(); targetIndex++){
        int candiate = targetIndex - 1;
        LatLng routeStart = (LatLng)path.get(candiate);
        LatLng routeEnd = (LatLng)path.get(targetIndex);
        double routeStartX = GeoUtils.lngToMercatorX(routeStart.lng);
        double routeStartY = GeoUtils.latToMercatorY(routeStart.lat);
        double routeEndX = GeoUtils.lngToMercatorX(routeEnd.lng);
        double routeEndY = GeoUtils.latToMercatorY(routeEnd.lat);
        double deltaX = routeEndX - routeStartX;
        double deltaY = routeEndY - routeStartY;
        double d;
        if(deltaX * deltaX + deltaY * deltaY <= 1.0E-6) d = 0.0;
        else{
          d = ((searchSegment.x - routeStartX) * deltaX + (searchSegment.y - routeStartY) * deltaY) / (deltaX * deltaX + deltaY * deltaY);
        }
        double normalizedOffset = Math.max(0.0, Math.min(1.0, d));
        double closestX = routeStartX + deltaX * normalizedOffset;
        double closestY = routeStartY + deltaY * normalizedOffset;
        double offsetX = closestX - searchSegment.x;
        double offsetY = closestY - searchSegment.y;
        double distance = offsetX * offsetX + offsetY * offsetY;
        if(distance < bestDistance){
          longitude = offsetY * searchSegment.dy + offsetX * searchSegment.dx;
          bestOffset = normalizedOffset;
          index = candiate;
          bestDistance = distance;
        }
      }
      // A ray whose nearest point is the route's very first point is ignored.
      if(index == 0 && bestOffset <= 1.0E-6) continue;
      if(index < 0) continue;
      double distanceX = searchSegment.length;
      // The ray must be within its length of the route, and its along-offset must be under 5 x
      // pixelWidth.
      if(bestDistance > distanceX*distanceX) continue;
      if(longitude >= pixelWidth * 5.0) continue;
      if(nearest != null){
        //Prefer the earliest route segment, then the smaller offset
        int searchStart = nearest.kind;
        if(index > searchStart) continue;
        if(index == searchStart && !(longitude < nearest.maxLongitude)) continue;
      }
      nearest = new RouteBounds(index, searchSegment.x, searchSegment.y, searchSegment.length, longitude);
    }
    return nearest;
  }

  /**
   * Like projectOntoBarrier but over the polyline of path cells startIndex..endIndex: returns the
   * target's along-offset at the closest cell-centre segment, or NaN if none comes within the
   * target's length.
   */
  public static double interpolateAlongPath(TileGrid grid, int[] path, int startIndex, int endIndex, Ray target){
    double minimumDistance = Double.POSITIVE_INFINITY;
    double bestDistance = Double.NaN;

    for(int i = startIndex + 1; i <= endIndex; i++){
      int stationCurrent = path[i - 1];
      int stationNext = path[i];
      int columns = grid.columns;
      double x1 = grid.columnCoordinate(stationCurrent % columns);
      double y1 = grid.rowCoordinate(stationCurrent / columns);
      double x2 = grid.columnCoordinate(stationNext % columns);
      double y2 = grid.rowCoordinate(stationNext / columns);

      double dx = x2 - x1;
      double dy = y2 - y1;
      //Project the target onto the segment, clamped to [0,1] so points snap to its endpoints
      double lengthSq = dx * dx + dy * dy;
      double t = lengthSq <= 1e-6 ? 0 : ((target.x - x1) * dx + (target.y - y1) * dy) / lengthSq;
      t = Math.max(0, Math.min(1, t));

      double px = x1 + dx * t;
      double py = y1 + dy * t;
      double ex = px - target.x;
      double ey = py - target.y;
      double d2 = ex * ex + ey * ey;

      if(d2 < minimumDistance){
        minimumDistance = d2;
        //Offset of the closest point along the target's direction
        bestDistance = ey * target.dy + ex * target.dx;
      }
    }

    //Reject candidates farther than the target's length
    return minimumDistance <= target.length * target.length ? bestDistance : Double.NaN;
  }

  /**
   * True when the segment between two cell centres stays outside every Obstacle circle, and true
   * when there are no obstacles.
   */
  public static boolean isSegmentClear(TileGrid grid, int firstCell, int secondCell){
    if(grid.obstacles.isEmpty()) return true;
    int columns = grid.columns;
    double x1 = grid.columnCoordinate(firstCell % columns);
    double y1 = grid.rowCoordinate(firstCell / columns);
    double x2 = grid.columnCoordinate(secondCell % columns);
    double y2 = grid.rowCoordinate(secondCell / columns);
    //Bounding box of the candidate segment, used to cull barriers that can't possibly intersect it
    double minX = Math.min(x1, x2);
    double minY = Math.min(y1, y2);
    double maxX = Math.max(x1, x2);
    double maxY = Math.max(y1, y2);
    for(Object entry : grid.obstacles){
      Obstacle barrier = (Obstacle)entry;
      double radius = barrier.radius;
      if(barrier.x < minX - radius || barrier.x > maxX + radius) continue;
      if(barrier.y < minY - radius || barrier.y > maxY + radius) continue;
      if(distanceToSegment(barrier.x, barrier.y, x1, y1, x2, y2) <= radius) return false;
    }
    return true;
  }

  /**
   * Walks a-b at two samples per cell through the marked layer, the deep-water result from before
   * hazards, with the diagonal corner rule; both ends must lie in the grid window.
   */
  public static boolean isGridPathNavigable(TileGrid grid, double sx, double sy, double ex, double ey){
    if(grid == null || !grid.window.contains(sx, sy) || !grid.window.contains(ex, ey)) return false;
    int startColumn = grid.roundColumn(sx);
    int startRow = grid.roundRow(sy);
    int endColumn = grid.roundColumn(ex);
    int endRow = grid.roundRow(ey);
    int deltaColumn = endColumn - startColumn;
    int deltaRow = endRow - startRow;
    int steps = Math.max(1, Math.max(Math.abs(deltaColumn), Math.abs(deltaRow)) * 2);
    int previousColumn = startColumn;
    int previousRow = startRow;
    for(int i = 0; i <= steps; i++){
      double ratio = (double)i / steps;
      int column = clampIndex((int)Math.round(startColumn + deltaColumn * ratio), grid.columns - 1);
      int row = clampIndex((int)Math.round(startRow + deltaRow * ratio), grid.rows - 1);
      if(!grid.isMarkedIndex(grid.cellIndex(column, row))) return false;
      if(column != previousColumn && row != previousRow
        && (!grid.isMarkedIndex(grid.cellIndex(column, previousRow))
          || !grid.isMarkedIndex(grid.cellIndex(previousColumn, row)))){
        return false;
      }
      previousColumn = column;
      previousRow = row;
    }
    return true;
  }

  //Octile distance between two grid cells
  public static float gridDistance(TileGrid grid, int firstCell, int secondCell){
    // Example: a 3-column, 4-row offset gives 3 x 1.414 + 1 ≈ 5.24.
    int columns = grid.columns;
    int column1 = firstCell % columns;
    int row1 = firstCell / columns;
    int column2 = secondCell % columns;
    int row2 = secondCell / columns;
    int deltaColumn = Math.abs(column1 - column2);
    int deltaRow = Math.abs(row1 - row2);
    int diagonal = Math.min(deltaColumn, deltaRow);
    return diagonal * 1.4142135F + (Math.max(deltaColumn, deltaRow) - diagonal);
  }

  /**
   * True when (x, y) lies inside a NO_GO, MARICULTURE or PROTECTED_AREA zone that applies to the
   * vessel and reports isNavigable; other zone types are ignored.
   */
  public static boolean isInRestrictedArea(double x, double y, List areas, VesselSettings settings){
    if(areas == null || areas.isEmpty()) return false;
    for(ZoneSegment source : (List<ZoneSegment>)areas){
      if(source == null) continue;
      if(source.zoneType != ZoneType.NO_GO && source.zoneType != ZoneType.MARICULTURE && source.zoneType != ZoneType.PROTECTED_AREA) continue;
      if(source.allows(settings) && source.isNavigable() && source.bounds.contains(x, y) && isInsidePolygon(x, y, source.segments)) return true;
    }
    return false;
  }

  /**
   * A contour matches when valid and within 0.01 of a finite depth; a NaN depth matches nothing.
   */
  public static boolean isContourAtDepth(Contour contour, double depth){ return contour != null && contour.isValid() && isFinite(depth) && Math.abs(contour.value - depth) <= 0.01; }
  /**
   * Offsets below 5 x extent count as within reach; NaN does not.
   */
  public static boolean isWithinReach(TileGrid r, double t){ return isFinite(t) && t < r.extent * 5; }

  /**
   * A depth counts as shallow below max(safetyDepth, 2.0) minus 1e-6: with safetyDepth 1.5, a
   * depth of 1.9 is shallow; non-finite inputs are never shallow.
   */
  public static boolean isShallowDepth(double depth, double safetyDepth){
    double safetyUpper = Math.max(safetyDepth, 2.0);
    return isFinite(depth) && isFinite(safetyDepth) && depth + 1.0E-6 < safetyUpper;
  }

  /**
   * Nearest cell by centre that is set in flags and flagged in the grid; a flags array of the
   * wrong size gives empty, and ties keep the lowest index.
   */
  public static OptionalAnchor findNearestCell(TileGrid grid, byte[] flags, double worldX, double worldY, double scale){
    if(flags.length != grid.cellCount) return OptionalAnchor.empty();
    int nearest = -1;
    double bestSquaredDistance = Double.POSITIVE_INFINITY;
    for(int cell = 0; cell < grid.cellCount; cell++){
      if(flags[cell] == 0 || !grid.isFlaggedIndex(cell)) continue;
      int column = cell % grid.columns;
      int row = cell / grid.columns;
      double deltaX = grid.columnCoordinate(column) - worldX;
      double deltaY = grid.rowCoordinate(row) - worldY;
      double squaredDistance = deltaX * deltaX + deltaY * deltaY;
      if(squaredDistance < bestSquaredDistance){
        bestSquaredDistance = squaredDistance;
        nearest = cell;
      }
    }
    if(nearest < 0) return OptionalAnchor.empty();
    int column = nearest % grid.columns;
    int row = nearest / grid.columns;
    double x = grid.columnCoordinate(column);
    double y = grid.rowCoordinate(row);
    return new OptionalAnchor(nearest, x, y, Math.sqrt(bestSquaredDistance) / scale);
  }
}
