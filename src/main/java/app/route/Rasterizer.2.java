package app.route;

import app.actions.IssuerRegistry;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Rasterizer {
    public static final int GRID_LIMIT;
    public static final double DISTANCE_TOLERANCE;

    public static NavigationNotice planTerminal(LatLng start, LatLng end, Chart chart,
                                       VesselSettings settingsSnapshot, RouteChangeChecker cancellation,
                                       double safetyContour) {
        VesselSettings settings = settingsSnapshot.copy();
        if (start == null || end == null) return NavigationNotice.ofText("missing-endpoint");
        if (chart == null || !chart.isReady()) {
            return NavigationNotice.ofText(
                    chart == null ? "missing-chart-snapshot" : "snapshot:" + chart.describe());
        }
        String configurationProblem = settings.validationMessage();
        if (configurationProblem.length() != 0) return NavigationNotice.ofText("settings:" + configurationProblem);
        // Checked before the first grid is built, which is the expensive step.
        if (cancellation.isChanged()) return NavigationNotice.ofSpokenText("terminal-cancelled-before-grid");

        double originX = GeoUtils.lngToMercatorX(start.lng);
        double originY = GeoUtils.latToMercatorY(start.lat);
        double targetX = GeoUtils.lngToMercatorX(end.lng);
        double targetY = GeoUtils.latToMercatorY(end.lat);
        // A single scale from the mean latitude of the endpoints converts every metre value below
        // (turn radius, swath) into Mercator units.
        double pixelScale = mercatorScale((start.lat + end.lat) * 0.5);
        // A non-finite safetyContour (NaN or infinite) means none was supplied. It is then derived
        // from the chart depths and the free-under-keel setting; if that is also non-finite,
        // planning stops.
        double chartSafetyContour = isFinite(safetyContour)
                ? safetyContour
                : smallestAtLeast(chart.collectDepths(), settings.freeUnderKeel());
        if (!isFinite(chartSafetyContour)) {
            return NavigationNotice.ofText("terminal-missing-safety-contour");
        }
        if (isInRestrictedArea(targetX, targetY, chart.areas, settings)) {
            return NavigationNotice.ofText("terminal-destination-inside-no-go");
        }
        String terminalWaterProblem = describeBlocker(targetX, targetY, targetX, targetY, chart, settings);
        if (terminalWaterProblem.length() != 0) {
            return NavigationNotice.ofText("terminal-destination-not-water:" + terminalWaterProblem);
        }

        boolean directTerminal = isClearOfContours(targetX, targetY, pixelScale, chart, settings);
        LocationFix destinationFix = new LocationFix(targetX, targetY, pixelScale, !directTerminal);
        Result startResult = rasterize(chart, settings, chartSafetyContour, pixelScale, originX, originY,
                cancellation, destinationFix, 1);
        if (startResult.flag) return NavigationNotice.ofSpokenText((String) startResult.payload);
        if (!startResult.isActive()) return NavigationNotice.ofText("terminal-grid:" + (String) startResult.payload);

        TileGrid navigationGrid = (TileGrid) startResult.owner;
        int startCell = navigationGrid.indexOf(originX, originY);
        // Reachability is flood-filled from this cell, so it must be a flagged cell itself.
        if (!navigationGrid.isFlaggedIndex(startCell)) {
            return NavigationNotice.ofText("terminal-start-not-safe");
        }
        byte[] safeReachability = floodFill(navigationGrid, startCell, cancellation);
        if (cancellation.isChanged()) return NavigationNotice.ofSpokenText("terminal-cancelled-reachability");

        int destinationCell = navigationGrid.indexOf(targetX, targetY);
        boolean destinationGridSafe = navigationGrid.isFlaggedIndex(destinationCell);
        boolean destinationReachable = safeReachability[destinationCell] != 0;
        String destinationWaterProblem = describeBlocker(targetX, targetY, targetX, targetY, chart, settings);
        // The exact end is used only if it is clear of contours, flagged in the grid, reachable
        // from the start and free of blockers.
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
            for (int radius = 0; radius <= maximumRadius; radius++) {
                // The cancellation flag is polled only on every 32nd ring (radius 0, 32, 64...). A
                // cancelled search leaves approachCell at -1, so it is reported as no reachable
                // approach rather than as a spoken cancellation.
                if ((radius & 31) == 0 && cancellation.isChanged()) {
                    approachCell = -1;
                    break;
                }
                // Ring bounds are clamped to the grid. Near an edge the top and bottom rows, or
                // the left and right columns, can coincide; the checks below then avoid visiting
                // the same cells twice.
                int leftColumn = Math.max(0, approachColumn - radius);
                int rightColumn = Math.min(totalColumns - 1, approachColumn + radius);
                int topRow = Math.max(0, approachRow - radius);
                int bottomRow = Math.min(totalRows - 1, approachRow + radius);
                // Top and bottom rows include the corners, so the side loop below runs only over
                // the rows strictly between them.
                for (int column = leftColumn; column <= rightColumn; column++) {
                    // findBestCell receives the current best and returns the new best. The squared
                    // distance is recomputed after every call so the next comparison uses it.
                    approachCell = findBestCell(navigationGrid, safeReachability, navigationGrid.cellIndex(
                            column, topRow), targetX, targetY, chart, settings, pixelScale, approachCell,
                            bestApproachDistance);
                    if (approachCell >= 0) {
                        bestApproachDistance = squaredDistanceToCell(navigationGrid, approachCell, targetX, targetY);
                    }
                    // Radius 0 makes topRow == bottomRow, so the single centre cell is examined
                    // once.
                    if (bottomRow != topRow) {
                        approachCell = findBestCell(navigationGrid, safeReachability, navigationGrid.cellIndex(
                                column, bottomRow), targetX, targetY, chart, settings, pixelScale, approachCell,
                                bestApproachDistance);
                        if (approachCell >= 0) {
                            bestApproachDistance = squaredDistanceToCell(navigationGrid, approachCell, targetX, targetY);
                        }
                    }
                }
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
                // Early exit. Cells on ring r lie at least about r * cellStep from the target's
                // rounded cell. The 1.5-step margin covers the target's offset from that cell
                // centre. Example: with cellStep 10 and best squared distance 400 (20 units), the
                // search stops once radius * 10 > 35, at radius 4.
                if (approachCell >= 0) {
                    double guaranteedMinimum = radius * navigationGrid.cellStep;
                    if (guaranteedMinimum > 1.5 * navigationGrid.cellStep + Math.sqrt(bestApproachDistance)) break;
                }
            }
        }
        if (approachCell < 0) return NavigationNotice.ofText("terminal-no-reachable-water-approach");

        // Cell indices are row-major: index = row * columns + column.
        int approachColumn = approachCell % totalColumns;
        int approachRow = approachCell / totalColumns;
        // When the exact end cannot be used, the route ends at the chosen cell's centre, converted
        // back to latitude and longitude.
        LatLng regularApproach = exactDestinationUsable ? end : new LatLng(
                GeoUtils.mercatorYToLat(navigationGrid.rowCoordinate(approachRow)),
                GeoUtils.xToLng(navigationGrid.columnCoordinate(approachColumn)));
        double approachLat = regularApproach.lat;
        double approachLng = regularApproach.lng;

        if (!exactDestinationUsable) {
            destinationFix = new LocationFix(GeoUtils.lngToMercatorX(approachLng),
                    GeoUtils.latToMercatorY(approachLat), pixelScale, false);
            // The grid is rebuilt around the approach point. Start and destination cells must be
            // looked up again in the new grid, and both must still be flagged.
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

        // The clearance field must exist before the shortest-path search runs on this grid.
        computeDistanceField(navigationGrid, cancellation);
        if (cancellation.isChanged()) return NavigationNotice.ofSpokenText("terminal-cancelled-clearance-field");
        int[] safeCellPath = shortestPathClearingBlocked(navigationGrid, startCell, destinationCell, cancellation);
        // A path of fewer than two cells is treated as no path at all.
        if (safeCellPath.length < 2) return NavigationNotice.ofText("terminal-no-path-to-approach");

        int[] graphRoute = smoothPath(navigationGrid, safeCellPath);
        ArrayList<LatLng> gridLoadRoute = routePoints(navigationGrid, graphRoute, start, regularApproach);
        IssuerRegistry wideRouteTransform = buildRoundedRoute(gridLoadRoute,
                settings.turnRadius * pixelScale);
        String fittedTurnProblem = wideRouteTransform.secondary;
        if (fittedTurnProblem.length() != 0) return NavigationNotice.ofText("terminal-turn:" + fittedTurnProblem);

        ArrayList<LatLng> detailedRoute = wideRouteTransform.primary;
        double swathMeters = settings.requiredSwathWidth() * pixelScale;
        // Starts at 1 so that each point is paired with its predecessor. Every leg of the rounded
        // route is rechecked at the full swath width.
        for (int routeStart = 1; routeStart < detailedRoute.size(); routeStart++) {
            // Unlike the earlier checks, cancellation here is returned as plain text, not spoken
            // text.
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
            // A leg passes if it runs over navigable grid cells or if its corridor is clear;
            // failing both rejects the route.
            if (isGridPathNavigable(navigationGrid, startX, startY, endX, endY)
                    || isCorridorClear(chart, chartSafetyContour, startX, startY, endX,
                    endY, swathMeters, pixelScale, navigationGrid)) {
                connectedShallowWaterProblem = "";
            }
            if (connectedShallowWaterProblem.length() != 0) {
                return NavigationNotice.ofText("terminal-validation:" + connectedShallowWaterProblem);
            }
        }

        // The grey connector stays empty, with 0 metres remaining, when the exact end is reached.
        // Otherwise it is the straight two-point line from the approach to the end.
        ArrayList<LatLng> remainingGreyLine = new ArrayList<>(2);
        double remainingMeters = 0.0;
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
        // Locale.US keeps a dot as the decimal separator in the "remaining" field.
        String postprocessStatus = String.format(Locale.US,
                "terminal-ready exact=%s routePoints=%d remaining=%.1f exactClearance=%s exactGridSafe=%s exactReachable=%s exactWater=%s",
                exactDestinationUsable, detailedRoute.size(), remainingMeters,
                Boolean.toString(directTerminal), Boolean.toString(destinationGridSafe),
                Boolean.toString(destinationReachable),
                destinationWaterProblem.length() == 0 ? "ok" : destinationWaterProblem);
        return new NavigationNotice(true, false, detailedRoute, remainingGreyLine,
                chartSafetyContour, postprocessStatus);
    }

    // Even-odd containment: a point inside an odd number of the areas counts as inside.
    public static boolean isInsidePolygon(double x, double y, List<Polyline> areas) {
        if (areas == null) return false;
        boolean inside = false;
        for (Polyline area : areas) {
            // Null areas, areas with fewer than three points, and areas whose bounds exclude the
            // point are skipped without toggling.
            if (area == null || area.pointCount() < 3 || !area.bounds.contains(x, y)) continue;
            boolean crossing = false;
            // Starting from the last vertex makes the first edge the closing edge of the ring.
            int previous = area.pointCount() - 1;
            for (int index = 0; index < area.pointCount(); index++) {
                double ax = area.xAt(index), ay = area.yAt(index);
                double bx = area.xAt(previous), by = area.yAt(previous);
                // Ray-casting crossing test. The (ay > y) != (by > y) guard skips horizontal
                // edges, so by - ay is never zero in the division.
                if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) crossing = !crossing;
                previous = index;
            }
            if (crossing) inside = !inside;
        }
        return inside;
    }

    public static double distanceToSegment(double x, double y, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, squaredLength = dx * dx + dy * dy;
        // For a near-zero-length segment the distance to A is returned, avoiding division by a
        // tiny length.
        if (squaredLength <= 1e-6) return Math.hypot(x - ax, y - ay);
        // The projection is clamped to [0, 1] so the nearest point stays on the segment. Example:
        // A(0,0), B(10,0), P(15,3) gives fraction 1.5, clamped to 1, distance hypot(5, 3) ≈ 5.83.
        double fraction = Math.max(0.0, Math.min(1.0,
                ((x - ax) * dx + (y - ay) * dy) / squaredLength));
        return Math.hypot(x - (ax + fraction * dx), y - (ay + fraction * dy));
    }
}
