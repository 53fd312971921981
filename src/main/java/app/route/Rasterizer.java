package app.route;

import app.actions.IssuerRegistry;
import app.actions.RouteChangeChecker;
import app.ais.RecordComparator;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Static helpers that turn a chart into a cell grid, search it, and turn the result into a checked
 * waypoint route. Planning failures come back as RouteInstruction values with a user message and a
 * machine-readable reason.
 */
public abstract class Rasterizer {
    public static final int GRID_LIMIT = 0;
    /**
     * 30 degrees expressed in radians, about 0.5236.
     */
    public static final double DISTANCE_TOLERANCE = Math.toRadians(30.0);

    /**
     * Converts row-major cell indices to coordinates. With grid.columns = 10, index 23 is column
     * 3, row 2. The first and last points are then replaced by the exact start and end. With a
     * single index, that one slot ends up holding end. An empty index array gives an empty list.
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
        if (!list.isEmpty()) {
            list.set(0, start);
            list.set(list.size() - 1, end);
        }
        return list;
    }

    /**
     * The test is axis-aligned against the box spanned by the two corners, so the corner order
     * does not matter. Each side is widened by 1e-7 so that points lying on the edge still count
     * as inside despite rounding.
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
     * Clamps index into [0, length - 1]. For a 4-element array, -3 reads element 0 and 10 reads
     * element 3. An empty array still throws, because the clamp resolves to index 0.
     */
    public static int clampedAt(int index, int[] values) {
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }

    /** Builds an exact route when the chart and vessel data permit it. */
    public static RouteInstruction planRoute(LatLng start, LatLng end, Chart chart,
                                VesselSettings userSettings, RouteChangeChecker cancellation,
                                double forcedSafetyDepth) {
        // Everything below reads from the copy, never from userSettings.
        VesselSettings settings = userSettings.copy();
        String validationError = settings.validationMessage();
        // The distance is computed before the null check and is 0.0 when an endpoint is missing,
        // so every early return can still report it.
        double startEndDistance = start != null && end != null
                ? LatLng.distance(start, end) : 0.0;
        double safetyMargin = settings.freeUnderKeel();
        // Checks run in a fixed order: settings, endpoints, minimum separation, chart readiness,
        // cancellation. A caller sees only the first failure.
        if (validationError.length() > 0) {
            return RouteInstruction.of(validationError, "settings-validation",
                    safetyMargin, Double.NaN, startEndDistance);
        }
        if (start == null || end == null) {
            return RouteInstruction.of("Не заданы начало и точка назначения",
                    "missing-endpoint", safetyMargin, Double.NaN, startEndDistance);
        }
        // The threshold is in LatLng.distance units. Closer endpoints are reported as the same
        // position.
        if (startEndDistance < 2.0) {
            return RouteInstruction.of("Точка назначения совпадает с текущей позицией",
                    "destination-too-close", safetyMargin, Double.NaN, startEndDistance);
        }
        if (chart == null || !chart.isReady()) {
            // A chart-supplied error text is preferred over the generic message when it is
            // non-empty.
            String info = chart != null && chart.error.length() > 0
                    ? chart.error : "Для этого участка нет полного набора данных карты";
            return RouteInstruction.of(info,
                    chart == null ? "missing-chart-snapshot" : chart.describe(),
                    safetyMargin, Double.NaN, startEndDistance);
        }
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-before-depth-selection");
        }

        double startX = GeoUtils.lngToMercatorX(start.lng);
        double startY = GeoUtils.latToMercatorY(start.lat);
        double endX = GeoUtils.lngToMercatorX(end.lng);
        double endY = GeoUtils.latToMercatorY(end.lat);
        double scale = mercatorScale((start.lat + end.lat) * 0.5);
        // The swath width is converted to Mercator units, so each endpoint needs a covered square
        // of half-side endpointRadius around it, not just a covered point.
        double endpointRadius = settings.requiredSwathWidth() * scale;
        BoundingBox bounds = chart.bounds;
        if (!bounds.contains(startX, startY) || !bounds.contains(endX, endY)
                || !chart.isCovered(startX - endpointRadius, startY - endpointRadius,
                startX + endpointRadius, startY + endpointRadius)
                || !chart.isCovered(endX - endpointRadius, endY - endpointRadius,
                endX + endpointRadius, endY + endpointRadius)) {
            return RouteInstruction.of("Начало или назначение находится вне подробного покрытия карты",
                    "endpoint-outside-detail-coverage", safetyMargin, Double.NaN, startEndDistance);
        }

        // A finite forcedSafetyDepth overrides contour selection. Otherwise the shallowest charted
        // depth not below safetyMargin is used. NaN means no such depth exists.
        double depth = isFinite(forcedSafetyDepth)
                ? forcedSafetyDepth : smallestAtLeast(chart.collectDepths(), safetyMargin);
        // The 1e-6 allowance lets a forced depth that equals the margin up to rounding pass.
        if (isFinite(forcedSafetyDepth)
                && forcedSafetyDepth + 1.0e-6 < safetyMargin) {
            return RouteInstruction.of(
                    "Заданная безопасная изобата мельче требуемой глубины",
                    "forced-safety-contour-too-shallow", safetyMargin,
                    forcedSafetyDepth, startEndDistance);
        }
        if (Double.isNaN(depth)) {
            return RouteInstruction.of(String.format(Locale.US,
                    "В карте нет изобаты не мельче %.1f м", safetyMargin),
                    "missing-deeper-safety-contour", safetyMargin, Double.NaN,
                    startEndDistance);
        }

        Result depthRaster = rasterize(chart, settings, depth, scale,
                startX, startY, cancellation, null, 1);
        // flag marks a cancelled raster, and payload then holds the cancel reason. When the raster
        // is inactive, label and payload become the message and the reason.
        if (depthRaster.flag) {
            return RouteInstruction.cancelled((String) depthRaster.payload);
        }
        if (!depthRaster.isActive()) {
            return RouteInstruction.of(depthRaster.label, (String) depthRaster.payload,
                    safetyMargin, depth, startEndDistance);
        }

        // The no-go test is on the raw destination, before any snapping moves it.
        if (isInRestrictedArea(endX, endY, chart.areas, settings)) {
            return RouteInstruction.of("Точка назначения находится в запретном районе",
                    "destination-inside-no-go", safetyMargin, depth,
                    startEndDistance);
        }
        boolean restrictedFallback = settings.allowRestricted;
        TileGrid grid = (TileGrid) depthRaster.owner;
        // The start snap is given settings.allowRestricted, while the destination snap below is
        // given settings.allowDrying.
        OptionalAnchor startAnchor = snapToSafeCell(grid, startX, startY, scale,
                restrictedFallback);
        OptionalAnchor endAnchor;
        if (!startAnchor.isPresent()) {
            return RouteInstruction.of(
                    "На расчетном участке не найдена подтвержденная безопасная вода для начала маршрута",
                    "start-inside-safety-contour start-safe-snap-failed; "
                            + describeLocation("start", startX, startY, chart,
                            settings, depth, scale), safetyMargin, depth, startEndDistance);
        }
        endAnchor = snapToSafeCell(grid, endX, endY, scale,
                settings.allowDrying);
        if (!endAnchor.isPresent()) {
            return RouteInstruction.of(
                    "На расчетном участке не найдена подтвержденная безопасная вода у точки назначения",
                    "destination-inside-safety-contour destination-safe-snap-failed; "
                            + describeLocation("destination", endX, endY, chart,
                            settings, depth, scale), safetyMargin, depth, startEndDistance);
        }

        // The clearance field is built before any path search. Cancellation is checked right after
        // it, so an interrupted field is never searched.
        computeDistanceField(grid, cancellation);
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-clearance-field");
        }
        int startIndex = startAnchor.index;
        int boundaryIndex = endAnchor.index;
        int[] cellPath = shortestPathClearingBlocked(grid, startIndex, boundaryIndex, cancellation);
        boolean thetaStarUsed = false;
        // anchor.zoom is the snap distance. Re-projection is tried only when a snap moved an
        // endpoint by more than 1.0.
        if (cellPath.length < 2) {
            double startDistance = startAnchor.zoom;
            double endDistance = endAnchor.zoom;
            // Endpoints snapped from afar may sit in a disconnected pocket; try the
            // nearest cell that is reachable from the other endpoint instead.
            if (startDistance > 1.0 || endDistance > 1.0) {
                double best = Double.POSITIVE_INFINITY;
                // Starts with null anchors, so the endpoints are replaced only when a reachable
                // projection is actually found.
                IssuerRegistry bestProjection = new IssuerRegistry(null, null, false);
                if (startDistance > 1.0) {
                    // Flooding from the destination anchor marks the cells that can reach it. The
                    // start is then moved to the nearest such cell.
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
                OptionalAnchor projectedStart = (OptionalAnchor) bestProjection.primary;
                if (projectedStart != null) {
                    OptionalAnchor projectedEnd = (OptionalAnchor) bestProjection.secondary;
                    if (projectedEnd != null && projectedStart.isPresent() && projectedEnd.isPresent()) {
                        startIndex = projectedStart.index;
                        boundaryIndex = projectedEnd.index;
                        cellPath = shortestPathClearingBlocked(grid, startIndex, boundaryIndex, cancellation);
                        // thetaStarUsed records that a path exists only thanks to re-projected
                        // endpoints.
                        thetaStarUsed = cellPath.length >= 2;
                        startAnchor = projectedStart;
                        endAnchor = projectedEnd;
                    }
                }
            }
        }
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-theta-star");
        }
        int primarySection = grid.cellCount;
        double cellMeters = grid.cellStep;
        int yStep = grid.rows;
        int xStep = grid.columns;
        // These snap distances decide later notices and whether a terminal approach is planned.
        double remainingAtDestination = endAnchor.zoom;
        double remainingAtBoundary = startAnchor.zoom;
        if (cellPath.length < 2) {
            long leastDistance = Long.MAX_VALUE;
            TextValue connectivity;
            if (grid.isFlaggedIndex(startIndex) && grid.isFlaggedIndex(boundaryIndex)) {
                // Breadth-first search over passable cells to describe why no path exists.
                byte[] visited = new byte[primarySection];
                int[] queue = new int[primarySection];
                int startX0 = startIndex % xStep;
                int startY0 = startIndex / xStep;
                // Width of the border ring. A 10x6 grid gives 6 / 4 = 1, and a 20x20 grid gives
                // min(2, 5) = 2.
                int border = Math.min(2, Math.max(1, Math.min(xStep, yStep) / 4));
                int maxX = xStep - border - 1;
                int maxY = yStep - border - 1;
                int queueEnd = 0;
                int ew = boundaryIndex % xStep;
                int ns = boundaryIndex / xStep;
                int touchesBorder = 0;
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
                    // Counts reached cells lying on the ring at offset border. A non-zero count
                    // marks the component as reaching the grid edge.
                    if (column == border || rawY == border
                            || column == maxX || rawY == maxY) {
                        touchesBorder++;
                    }
                    long dx = column - ew;
                    long dy = rawY - ns;
                    // Squared cell distance to the destination, kept in long so the product cannot
                    // overflow int.
                    long distance = dy * dy + dx * dx;
                    if (distance < leastDistance) {
                        leastDistance = distance;
                        closest = cell;
                    }
                    if (cell == boundaryIndex) break;
                    for (int dyy = -1; dyy <= 1; dyy++) {
                        for (int dx2 = -1; dx2 <= 1; dx2++) {
                            if (dx2 == 0 && dyy == 0) continue;
                            int nx = column + dx2;
                            int ny = rawY + dyy;
                            if (nx < 0 || ny < 0 || nx >= xStep || ny >= yStep) continue;
                            int next = grid.cellIndex(nx, ny);
                            if (visited[next] != 0 || !grid.isFlaggedIndex(next)) continue;
                            // A diagonal step is allowed only when both orthogonal neighbours are
                            // passable, so the search never cuts a blocked corner.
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
                // Converts the cell distance to a gap. A leastDistance of 25 is 5 cells, scaled by
                // cellStep / extent.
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
                connectivity = new TextValue(summary, touchesBorder > 0);
            } else {
                String summary = "connectivity=endpoints-"
                        + Boolean.toString(grid.isFlaggedIndex(startIndex)) + "/"
                        + Boolean.toString(grid.isFlaggedIndex(boundaryIndex));
                // An impassable endpoint is flagged like a component touching the border, which
                // leads to the generic no-path result.
                connectivity = new TextValue(summary, true);
            }
            int narrowHazardCount = 0;
            for (Boolean flagged : (Collection<Boolean>) grid.narrowHazards.values()) {
                if (Boolean.TRUE.equals(flagged)) {
                    narrowHazardCount++;
                }
            }
            StringBuilder chartSummary = new StringBuilder().append(chart.describe()).append("; ");
            int[] areaKindCounts = new int[AreaKind.values().length];
            TreeMap areaSources = new TreeMap();
            List areas = chart.areas;
            for (ChartArea area : (List<ChartArea>) areas) {
                if (area == null) {
                    continue;
                }
                areaKindCounts[area.kind.ordinal()]++;
                Chart.incrementCount(areaSources, area.source);
            }
            TreeMap contourDepths = new TreeMap();
            for (DepthContour contour : (List<DepthContour>) chart.contours) {
                if (contour != null && contour.hasDepth()) {
                    Chart.incrementCount(contourDepths, contour.depth);
                }
            }
            int[] hazardKindCounts = new int[HazardType.values().length];
            for (Hazard hazard : (List<Hazard>) chart.hazards) {
                if (hazard != null) {
                    hazardKindCounts[hazard.kind.ordinal()]++;
                }
            }
            StringBuilder areaSummary = new StringBuilder("areaKinds=")
                    .append(Chart.formatEnumCounts(AreaKind.values(), areaKindCounts))
                    .append(" areaSources=").append(Chart.formatCounts(areaSources))
                    .append(" largestAreas=");
            // Sorting a copy leaves chart.areas in its original order.
            ArrayList sortedAreas = new ArrayList(areas);
            Collections.sort(sortedAreas, new RecordComparator(1));
            // Up to eight non-empty areas, in the comparator's order.
            StringBuilder largestAreas = new StringBuilder("[");
            int listed = 0;
            for (int index = 0; index < sortedAreas.size(); index++) {
                ChartArea area = (ChartArea) sortedAreas.get(index);
                if (area != null) {
                    BoundingBox box = area.bounds;
                    // At most eight areas with non-empty bounds are listed, each as
                    // KIND:widthxheight with the extents rounded.
                    if (!box.empty && listed < 8) {
                        if (listed > 0) {
                            largestAreas.append(',');
                        }
                        listed++;
                        largestAreas.append(area.kind.name());
                        largestAreas.append(':');
                        largestAreas.append(Math.round(box.maxX - box.minX));
                        largestAreas.append('x');
                        largestAreas.append(Math.round(box.maxY - box.minY));
                    }
                }
            }
            String reason = String.format(Locale.US,
                    "no-path grid=%dx%d cell=%.1f start=%d destination=%d narrowHazards=%d exactPointCircles=%d startSnap=%.1f destinationSnap=%.1f %s; %s",
                    xStep, yStep, cellMeters,
                    startIndex, boundaryIndex, narrowHazardCount, grid.pointCircles.size(),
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
            // The generic failure is returned when connectivity is flagged or an endpoint was
            // snapped more than 1.0. Only the remaining case returns status 2.
            if (connectivity.flagged) {
                return RouteInstruction.of("Проход с заданными запасами не найден",
                        reason, safetyMargin, depth, startEndDistance);
            }
            if (remainingAtDestination > 1.0 || remainingAtBoundary > 1.0) {
                return RouteInstruction.of("Проход с заданными запасами не найден",
                        reason, safetyMargin, depth, startEndDistance);
            }
            return new RouteInstruction(2, null, null, null,
                    -1, false, null, "Проход с заданными запасами не найден", reason, false,
                    safetyMargin, depth, 0.0, startEndDistance);
        }

        // Snapped anchors are projected from the requested points. These projections become the
        // fixed first and last points of the cell route.
        LatLng originalStart = startAnchor.project(start);
        LatLng originalEnd = endAnchor.project(end);

        ArrayList simplifiedPlanar = shortestWaypointPath(depth, scale,
                cancellation, chart, grid, settings,
                routePoints(grid, smoothPath(grid, cellPath),
                        originalStart, originalEnd));
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-exact-route-simplification");
        }
        // The turn radius is scaled into Mercator units like the other lengths. A non-empty
        // secondary string means the rounding was rejected.
        IssuerRegistry projectedRoute = buildRoundedRoute(simplifiedPlanar,
                settings.turnRadius * scale);
        String turnRejection = (String) projectedRoute.secondary;
        ArrayList waypoints;
        if (turnRejection.length() != 0) {
            // A retry returns the new cell path in store, the waypoints in meta and a description
            // in tag. Fewer than two cells or points counts as failure.
            CommerceApi retry = retryRoute(grid, startIndex, boundaryIndex,
                    cellPath, simplifiedPlanar, Collections.emptyList(),
                    (String) projectedRoute.secondary, originalStart, originalEnd, chart, settings,
                    depth, scale, cancellation);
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
        // The output is capped at 256 waypoints. The cap is applied again after the terminal
        // approach is merged in.
        if (waypoints.size() > 256) {
            return RouteInstruction.of("Маршрут получился слишком сложным. Разделите переход на части",
                    "route-output-point-limit", safetyMargin, depth, startEndDistance);
        }

        // An empty string means every segment passed the detailed check. Otherwise a retry starts
        // from the rejected waypoints.
        String clearanceRejection = describeSegmentViolation(depth, scale, cancellation,
                chart, grid, settings, waypoints);
        if (cancellation.isChanged()) {
            return RouteInstruction.cancelled("cancelled-exact-validation");
        }
        if (clearanceRejection.length() > 0) {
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
        // The terminal approach replaces the route from its second-to-last waypoint, or from the
        // first when there is only one.
        if (remainingAtDestination > 2.0) {
            approachFrom = Math.max(0, waypoints.size() - 2);
            NavigationNotice pilotage = planTerminal((LatLng) waypoints.get(approachFrom), end, chart, settings, cancellation, depth);
            // isSpoken is handled as a cancellation. isUrgent marks that an alternative approach
            // was found.
            if (pilotage.isSpoken || cancellation.isChanged()) {
                return RouteInstruction.cancelled("cancelled-terminal-approach");
            }
            boolean alternativeApproach = pilotage.isUrgent;
            approachStatus = pilotage.label;
            if (!alternativeApproach) {
                return RouteInstruction.of("Не удалось безопасно довести маршрут до выбранной точки назначения",
                        "terminal-approach-failed " + approachStatus,
                        safetyMargin, depth, startEndDistance);
            }
            ArrayList alternativePath = pilotage.avoidedItems;
            if (alternativePath.size() < 2) {
                return RouteInstruction.of("Не удалось безопасно довести маршрут до выбранной точки назначения",
                        "terminal-approach-failed " + approachStatus,
                        safetyMargin, depth, startEndDistance);
            }
            ArrayList mergedRoute = new ArrayList();
            for (int index = 0; index <= approachFrom; index++) {
                appendWaypoint(mergedRoute, (LatLng) waypoints.get(index));
            }
            // Index 0 is skipped, so the waypoint at approachFrom stays the only junction between
            // the two parts.
            for (int index = 1; index < alternativePath.size(); index++) {
                appendWaypoint(mergedRoute, (LatLng) alternativePath.get(index));
            }
            approachRoute.addAll(pilotage.preferredItems);
            if (mergedRoute.size() > 256) {
                return RouteInstruction.of("Маршрут получился слишком сложным. Разделите переход на части",
                        "terminal-route-output-point-limit", safetyMargin, depth, startEndDistance);
            }
            waypoints = mergedRoute;
        }
        ArrayList displayApproach = new ArrayList(2);
        // When the start was snapped more than 1.0, the segment from the real start to the snapped
        // start is kept for display and added to the length.
        if (remainingAtBoundary > 1.0) {
            displayApproach.add(start);
            displayApproach.add(originalStart);
        }
        double routeLengthMeters = totalLength(waypoints)
                + (displayApproach.size() == 2
                ? LatLng.distance((LatLng) displayApproach.get(0), (LatLng) displayApproach.get(1)) : 0.0)
                + (approachRoute.size() == 2
                ? LatLng.distance((LatLng) approachRoute.get(0), (LatLng) approachRoute.get(1)) : 0.0);
        List restrictionTexts = chart.decodeBlockers;
        ArrayList notices = new ArrayList(restrictionTexts);
        addClearanceMessage(notices, startAnchor, true);
        if (approachFrom < 0) {
            addClearanceMessage(notices, endAnchor, false);
        } else if (approachRoute.size() == 2) {
            notices.add(String.format(Locale.US,
                    "Маршрут доведен по безопасной воде максимально близко к выбранной точке. "
                            + "Последние %.0f м показаны серым и не входят в судоходную часть маршрута.",
                    LatLng.distance((LatLng) approachRoute.get(0),
                            (LatLng) approachRoute.get(1))));
        }
        // The 0.05 allowance keeps a contour equal to the request from being reported as deeper.
        if (depth > safetyMargin + 0.05) {
            notices.add(String.format(Locale.US,
                    "Запрошено %.1f м; использована следующая более глубокая изобата %.1f м.",
                    safetyMargin, depth));
        }
        // A water level within 0.01 of zero is treated as not set.
        if (Math.abs(settings.waterLevel) < 0.01) {
            notices.add("Приливы и фактический уровень воды не учтены.");
        }
        notices.add("Камни, затонувшие суда и препятствия без достоверной глубины считаются непроходимыми.");
        notices.add("Маршрут предназначен для предварительного планирования и требует проверки судоводителем.");
        // The destinationSnap field shows the grey approach length when one exists. Otherwise it
        // shows the snap distance when no terminal approach ran, and 0 when one ran without a
        // display segment.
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
        return new RouteInstruction(1, waypoints,
                displayApproach, approachRoute, approachFrom, false, notices,
                "Маршрут рассчитан и подробно проверен", diagnostic, false,
                safetyMargin, depth, routeLengthMeters, startEndDistance);
    }
}
