package app.route;

import actions.CancelToken;
import app.actions.Helpers;
import app.actions.RouteBuilder;
import app.geo.GeoUtils;
import app.geo.LatLng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public abstract class RouteUtils {

    /**
     * Plans a route on a coarse grid inside a corridor around start and destination, then refines
     * and checks it on the detailed chart. There are up to six passes, and each one widens the
     * corridor. Each pass can make several attempts: after a leg fails, the pass blocks that leg
     * and searches again. The result is always a cancelled result, a failed result or a success
     * with status 1. On failure, the most recent recorded failure is returned.
     */
    public static RouteInstruction planRoute(
            LatLng start,
            LatLng destination,
            RouteBuilder routeCalculator,
            VesselSettings settings,
            CancelToken cancelToken,
            PairResult localize,
            double childBudgetMs
    ) {
        double directMeters = LatLng.distance(start, destination);
        // The starting half width is four swath widths plus 8% of the direct distance, clamped to
        // 1200..8000 m. For example, swath 50 m and direct 20 km give 200 + 1600 = 1800 m, while
        // direct 100 km gives 8200, which is cut to 8000.
        double initialHalfWidth = Math.max(1200.0,
                Math.min(8000.0, settings.requiredSwathWidth() * 4.0 + 0.08 * directMeters));
        // initialHalfWidth never exceeds 8000, so this cap is always 100000 m.
        double maxHalfWidth = Math.max(initialHalfWidth, 100000.0);
        int windowCount = 0;
        RouteInstruction lastFailure = null;

        for (int pass = 0; pass < 6; pass++) {
            if (cancelToken.isCancelled()) {
                return RouteInstruction.cancelled("hierarchical-cancelled-before-corridor");
            }
            // The half width grows by 2.2 per pass until it reaches the cap. Starting at 8000
            // gives 8000, 17600, 38720, 85184, then 100000. The loop then stops at the nearlyEqual
            // check, before the sixth pass.
            double halfWidth = Math.min(maxHalfWidth, Math.pow(2.2, pass) * initialHalfWidth);
            // Progress stages run from 2 to 7 over the six passes.
            reportProgress(localize, Math.min(7, pass + 2), pass + 1, 6,
                    "\u041f\u043e\u0434\u0433\u043e\u0442\u0430\u0432\u043b\u0438\u0432\u0430\u044e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043a\u043e\u0440\u0438\u0434\u043e\u0440");
            // The scale is taken at the mid latitude. Margins and cell sizes are multiplied by it,
            // and snap distances are divided by it, so dividing by scale returns metres.
            double scale = mercatorScale((start.lat + destination.lat) * 0.5);
            double margin = halfWidth * scale;
            double startX = GeoUtils.lngToX(start.lng);
            double startY = GeoUtils.latToMercatorY(start.lat);
            double destinationX = GeoUtils.lngToX(destination.lng);
            double destinationY = GeoUtils.latToMercatorY(destination.lat);
            double left = Math.min(startX, destinationX) - margin;
            double top = Math.min(startY, destinationY) - margin;
            double right = Math.max(startX, destinationX) + margin;
            double bottom = Math.max(startY, destinationY) + margin;
            // The corners are re-sorted so that min is never above max for finite values, even if
            // the margin comes out negative.
            double minX = Math.min(left, right);
            double minY = Math.min(top, bottom);
            double maxX = Math.max(left, right);
            double maxY = Math.max(top, bottom);
            if (BoundingBox.isFinite(minX) && BoundingBox.isFinite(minY) && BoundingBox.isFinite(maxX)
                    && BoundingBox.isFinite(maxY) && !(maxX <= minX)) {
                int heightSign = maxY < minY ? -1 : maxY == minY ? 0 : 1;
            }
            double width = maxX - minX;
            double height = maxY - minY;
            // This works out to a budget of 500000 cells.
            int cellBudget = Math.max(20000, Math.min(500000, 500000));
            // The cell size is the larger of two values. One is 0.75 of the swath width, clamped
            // to 8..80 m. The other is the size that fits the box into the cell budget. For a 100
            // km square box with a budget of 500000, the second value is sqrt(1e10 / 5e5) ≈ 141 m,
            // so it wins.
            double cellSize = Math.max(Math.max(8.0, Math.min(80.0, settings.requiredSwathWidth() * 0.75)) * scale,
                    Math.sqrt(Math.max(1.0, width * height) / Math.max(1, cellBudget)));
            // The origins depend on cellSize, so they must be recomputed whenever cellSize
            // changes, as the loop below does.
            double originX = RouteGrid.alignToGrid(minX, startX, cellSize);
            double originY = RouteGrid.alignToGrid(minY, startY, cellSize);
            // The +1 covers the last partial cell. Each axis has at least five cells.
            int columnCount = Math.max(5, (int) Math.ceil((maxX - originX) / cellSize) + 1);
            int rowCount = Math.max(5, (int) Math.ceil((maxY - originY) / cellSize) + 1);
            // Coarsen the cells until the grid fits the cell budget.
            int growth = 0;
            long totalCells;
            // Each round makes cells 3% larger, for at most 128 rounds. That is about 1.03^128 ≈
            // 44 times wider, or about 1900 times fewer cells. totalCells is a long so the product
            // of rows and columns cannot overflow an int.
            while (true) {
                totalCells = (long) rowCount * columnCount;
                if (totalCells <= cellBudget || growth++ >= 128) {
                    break;
                }
                cellSize *= 1.03;
                originX = RouteGrid.alignToGrid(minX, startX, cellSize);
                originY = RouteGrid.alignToGrid(minY, startY, cellSize);
                columnCount = Math.max(5, (int) Math.ceil((maxX - originX) / cellSize) + 1);
                rowCount = Math.max(5, (int) Math.ceil((maxY - originY) / cellSize) + 1);
            }
            RouteGrid grid;
            // A grid is built only if cells are positive, finite, no wider than 800 m and within
            // the budget. The last value of totalCells decides this, even if the coarsening loop
            // gave up.
            if (isPositiveFinite(cellSize) && !(cellSize / scale > 800.0) && totalCells <= cellBudget
                    && totalCells <= 2147483647L) {
                grid = new RouteGrid(start, destination, new BoundingBox(originX, originY, maxX, maxY), scale,
                        settings.requiredSwathWidth() * scale, cellSize, columnCount, rowCount);
            } else {
                grid = null;
            }
            if (grid == null) {
                // An earlier, more specific failure is kept in preference to this budget failure.
                if (lastFailure == null) {
                    lastFailure = RouteInstruction.failed(
                            "\u0420\u0430\u0439\u043e\u043d \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0432\u0435\u043b\u0438\u043a \u0434\u043b\u044f \u0440\u0430\u0441\u0447\u0435\u0442\u0430 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435",
                            String.format(Locale.US, "strategic-grid-budget halfWidth=%.1f", halfWidth),
                            settings.freeUnderKeel(), Double.NaN, directMeters);
                }
                // A wider corridor would need even more cells, so the pass loop stops rather than
                // widening.
                break;
            }

            MaskResult mask = buildStrategicMask(grid, routeCalculator, settings, cancelToken, localize, pass,
                    childBudgetMs);
            // The window count adds up across passes and is reported in the summary.
            windowCount += mask.windowCount;
            if (cancelToken.isCancelled()) {
                return RouteInstruction.cancelled("hierarchical-cancelled-building-mask");
            }
            if (!mask.ok) {
                String title = mask.title;
                if (title.length() == 0) {
                    title = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043a\u043e\u0440\u0438\u0434\u043e\u0440";
                }
                lastFailure = RouteInstruction.failed(title, mask.detail, settings.freeUnderKeel(), mask.contour,
                        directMeters);
                // Another pass is tried only if the mask allows widening and the half width is not
                // yet at the cap.
                if (!mask.canWiden || nearlyEqual(halfWidth, maxHalfWidth)) {
                    break;
                }
                continue;
            }

            String maskDetail = mask.detail;
            int cols = grid.cols;
            int rows = grid.rows;
            // Clear a thin frame along the grid edges.
            int border = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
            byte[] safeMask = grid.safeMask;
            byte[] waterMask = grid.waterMask;
            for (int y = 0; y < rows; y++) {
                int rowStart = y * cols;
                for (int x = 0; x < cols; x++) {
                    if (y >= border && x >= border && y < rows - border && x < cols - border) {
                        continue;
                    }
                    int cell = rowStart + x;
                    waterMask[cell] = 0;
                    safeMask[cell] = 0;
                }
            }
            byte[] connected = grid.connectedMask;
            Arrays.fill(connected, (byte) 0);
            int cellCount = grid.cellCount;
            // The queue has one slot per cell, so each cell may be queued at most once. Every safe
            // water cell is a seed, and the flood adds to connectedMask from those seeds.
            int[] queue = new int[cellCount];
            int queued = 0;
            for (int cell = 0; cell < cellCount; cell++) {
                if (waterMask[cell] != 0 && safeMask[cell] != 0) {
                    connected[cell] = 1;
                    queue[queued] = cell;
                    queued++;
                }
            }
            int head = 0;
            int steps = 0;
            while (head < queued) {
                // Cancellation is polled every 2048 steps, including the first step.
                if ((steps++ & 0x7ff) == 0 && cancelToken.isCancelled()) {
                    break;
                }
                int cell = queue[head++];
                int x = cell % cols;
                int y = cell / cols;
                if (x > 0) {
                    queued = grid.enqueueConnected(queued, cell - 1, queue);
                }
                if (x + 1 < cols) {
                    queued = grid.enqueueConnected(queued, cell + 1, queue);
                }
                if (y > 0) {
                    queued = grid.enqueueConnected(queued, cell - cols, queue);
                }
                if (y + 1 < rows) {
                    queued = grid.enqueueConnected(queued, cell + cols, queue);
                }
            }
            double gridCellSize = grid.cellSize;
            double gridScale = grid.scale;
            // Narrow passages are marked only when the flood finished. A cancelled flood leaves
            // narrowMask as it was, and the method returns just below.
            if (head >= queued) {
                // Mark cells squeezed between blocked cells on opposite sides.
                byte[] narrowMask = grid.narrowMask;
                Arrays.fill(narrowMask, (byte) 0);
                if (grid.veryDense) {
                    // The probe reach is about 180 m in cells, clamped to 2..5. A 40 m cell gives
                    // ceil(4.5), capped to 5. A 100 m cell gives 2.
                    int reach = clamp((int) Math.ceil(180.0 * gridScale / gridCellSize), 2, 5);
                    int checks = 0;
                    for (int cell = 0; cell < cellCount; cell++) {
                        if ((checks++ & 0x7ff) == 0 && cancelToken.isCancelled()) {
                            break;
                        }
                        // A shore, hazard or obstacle cell is marked narrow when the probes
                        // succeed both ways along one of the horizontal, vertical or two diagonal
                        // axes.
                        if ((grid.isShore(cell) || grid.isHazard(cell) || grid.isObstacle(cell))
                                && (grid.probe(cell, 1, 0, reach) && grid.probe(cell, -1, 0, reach)
                                || grid.probe(cell, 0, 1, reach) && grid.probe(cell, 0, -1, reach)
                                || grid.probe(cell, 1, 1, reach) && grid.probe(cell, -1, -1, reach)
                                || grid.probe(cell, 1, -1, reach) && grid.probe(cell, -1, 1, reach))) {
                            narrowMask[cell] = 1;
                        }
                    }
                }
            }
            if (cancelToken.isCancelled()) {
                return RouteInstruction.cancelled("hierarchical-cancelled-finishing-mask");
            }

            double startGridX = GeoUtils.lngToX(start.lng);
            double startGridY = GeoUtils.latToMercatorY(start.lat);
            double destinationGridX = GeoUtils.lngToX(destination.lng);
            double destinationGridY = GeoUtils.latToMercatorY(destination.lat);
            int startCell = grid.cellAt(startGridX, startGridY);
            int destinationCell = grid.cellAt(destinationGridX, destinationGridY);
            // A destination inside a no-go area fails at once, with no widening, because a wider
            // corridor would not move it.
            if (grid.destinationInNoGo) {
                return RouteInstruction.failed(
                        "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u0437\u0430\u043f\u0440\u0435\u0442\u043d\u043e\u043c \u0440\u0430\u0439\u043e\u043d\u0435",
                        String.format(Locale.US, "strategic-destination-inside-no-go grid=%dx%d cell=%.1f %s",
                                cols, rows, gridCellSize, maskDetail),
                        settings.freeUnderKeel(), mask.contour, directMeters);
            }
            boolean startSafe = grid.isSafe(startCell);
            boolean destinationSafe = grid.isSafe(destinationCell);
            Measurement startSnap;
            Measurement destinationSnap;
            // When only one endpoint is safe, the other is snapped to a passable cell in that
            // endpoint's region so the two are connected. The start uses allowDrying and the
            // destination uses allowRestricted.
            if (startSafe && destinationSafe) {
                startSnap = new Measurement(startCell, 0.0);
                destinationSnap = new Measurement(destinationCell, 0.0);
            } else if (startSafe) {
                startSnap = new Measurement(startCell, 0.0);
                destinationSnap = findNearestPassableCell(grid, destinationGridX, destinationGridY,
                        grid.regionOf(startCell), settings.allowRestricted);
            } else if (destinationSafe) {
                destinationSnap = new Measurement(destinationCell, 0.0);
                startSnap = findNearestPassableCell(grid, startGridX, startGridY,
                        grid.regionOf(destinationCell), settings.allowDrying);
            } else {
                // The destination is limited to the start's region only if the start snap
                // succeeded.
                startSnap = findNearestPassableCell(grid, startGridX, startGridY, null, settings.allowDrying);
                destinationSnap = findNearestPassableCell(grid, destinationGridX, destinationGridY,
                        startSnap.found() ? grid.regionOf(startSnap.index) : null, settings.allowRestricted);
            }
            // A blocked endpoint ends the pass loop. Widening the corridor is not tried.
            if (!startSnap.found() || !destinationSnap.found()) {
                String title = !startSnap.found()
                        ? "\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u0430\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432\u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0433\u043e \u043f\u043e\u043a\u0440\u044b\u0442\u0438\u044f \u0438\u043b\u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0432\u043e\u0434\u044b"
                        : "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432\u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0433\u043e \u043f\u043e\u043a\u0440\u044b\u0442\u0438\u044f \u0438\u043b\u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0432\u043e\u0434\u044b";
                String detail = String.format(Locale.US,
                        "strategic-endpoint-blocked startSafe=%s destinationSafe=%s grid=%dx%d cell=%.1f %s",
                        Boolean.toString(startSnap.found()), Boolean.toString(destinationSnap.found()), cols, rows,
                        gridCellSize, maskDetail);
                lastFailure = RouteInstruction.failed(title, detail, settings.freeUnderKeel(), mask.contour,
                        directMeters);
                break;
            }

            int destinationSnapCell = destinationSnap.index;
            LatLng approachPoint = grid.cellToLatLng(destinationSnapCell);
            // When the destination is not on a safe cell, the last leg from the approach point is
            // planned before any global search. Only the three listed detail markers abort the
            // route here. Any other terminal failure lets planning continue. A null detail counts
            // as empty.
            if (!destinationSafe) {
                LocalRoute terminalRoute = routeCalculator.routeCalculator(approachPoint, destination, settings,
                        cancelToken);
                ExtendResult terminal = TerminalPlanner.planTerminal(approachPoint, destination, terminalRoute,
                        settings, cancelToken, mask.contour);
                String preflight;
                if (!terminal.ok) {
                    String terminalDetail = terminal.detail;
                    if (terminalDetail == null) {
                        terminalDetail = "";
                    }
                    if (terminalDetail.contains("terminal-destination-inside-no-go")
                            || terminalDetail.contains("terminal-destination-not-water")
                            || terminalDetail.contains("terminal-no-reachable-water-approach")) {
                        preflight = sanitizeLabel(terminalDetail);
                    } else {
                        preflight = "";
                    }
                } else {
                    preflight = "";
                }
                if (cancelToken.isCancelled()) {
                    return RouteInstruction.cancelled("hierarchical-cancelled-terminal-preflight");
                }
                if (preflight.length() != 0) {
                    return RouteInstruction.failed(
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0434\u043e\u0432\u0435\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0434\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0442\u043e\u0447\u043a\u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f",
                            "hierarchical-terminal-preflight ".concat(preflight), settings.freeUnderKeel(),
                            mask.contour, directMeters);
                }
            }

            // Without a safe start cell the search begins from the start coordinates.
            boolean reverseSearch = !startSafe && destinationSafe && settings.allowDrying;
            // The attempt count is sqrt(cells)/24, clamped to 8..24. 40000 cells give ceil(8.33) =
            // 9, and 500000 cells give 24.
            int maxAttempts = Math.max(8, Math.min(24, (int) Math.ceil(Math.sqrt(Math.max(1, cellCount)) / 24.0)));
            Measurement currentStartSnap = startSnap;
            RouteInstruction attemptFailure = lastFailure;
            int currentStartCell = startSnap.index;
            String refinementDetail = "";

            attempts:
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                if (cancelToken.isCancelled()) {
                    return RouteInstruction.cancelled("hierarchical-cancelled-before-global-a-star");
                }
                // Distance in cells from unsafe water, capped at 4.
                byte[] edgeDistance = grid.edgeDistance;
                // 127 marks cells that the spread has not reached. It starts from every unsafe
                // cell at 0 and stops growing at 4, so stored values are 0..4 or 127.
                Arrays.fill(edgeDistance, (byte) 127);
                int[] frontier = new int[cellCount];
                int frontierSize = 0;
                for (int cell = 0; cell < cellCount; cell++) {
                    if (!grid.isSafe(cell)) {
                        edgeDistance[cell] = 0;
                        frontier[frontierSize] = cell;
                        frontierSize++;
                    }
                }
                int next = 0;
                int visits = 0;
                while (next < frontierSize) {
                    // Cancellation is polled every 4096 visits.
                    if ((visits++ & 0xfff) == 0 && cancelToken.isCancelled()) {
                        break;
                    }
                    int cell = frontier[next++];
                    int depth = edgeDistance[cell] & 0xff;
                    if (depth >= 4) {
                        continue;
                    }
                    int x = cell % cols;
                    int y = cell / cols;
                    depth++;
                    if (x > 0) {
                        frontierSize = grid.relaxDepth(frontier, frontierSize, cell - 1, depth);
                    }
                    if (x + 1 < cols) {
                        frontierSize = grid.relaxDepth(frontier, frontierSize, cell + 1, depth);
                    }
                    if (y > 0) {
                        frontierSize = grid.relaxDepth(frontier, frontierSize, cell - cols, depth);
                    }
                    if (y + 1 < rows) {
                        frontierSize = grid.relaxDepth(frontier, frontierSize, cell + cols, depth);
                    }
                }

                int[] path;
                if (reverseSearch) {
                    // The reverse search starts from the start coordinates with index -1. path[0]
                    // then becomes the start cell, and its distance from the true start is
                    // recorded as the snap distance.
                    path = grid.findPath(-1, destinationSnapCell, startGridX, startGridY, true, cancelToken);
                } else {
                    path = grid.findPath(currentStartCell, destinationSnapCell, Double.NaN, Double.NaN, false,
                            cancelToken);
                }
                if (path.length >= 2 && reverseSearch) {
                    currentStartCell = path[0];
                    // This converts the snap distance from projected units to metres.
                    double snap = Math.hypot(grid.columnX(currentStartCell % cols) - startGridX,
                            grid.rowY(currentStartCell / cols) - startGridY) / gridScale;
                    currentStartSnap = new Measurement(currentStartCell, snap);
                }
                Portal portal;
                if (path.length >= 2) {
                    portal = grid.findBridge(path);
                } else {
                    portal = null;
                }

                if (path.length >= 2) {
                    // Bridges are verified only on grids with cells of at least 20 m, and at most
                    // 16 times per grid. The limit is counted on the grid, so it is shared by all
                    // attempts in a pass. A passed check starts the next attempt.
                    if (portal != null && !(gridCellSize / gridScale < 20.0) && grid.portalAttempts < 16) {
                        grid.portalAttempts++;
                        PortalCheck check = verifyPortal(grid, portal, routeCalculator, settings, cancelToken, localize,
                                mask.contour);
                        if (cancelToken.isCancelled()) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-verifying-path-portal");
                        }
                        if (check.passed) {
                            reportProgress(localize, 56, attempt + 1, maxAttempts,
                                    "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435");
                            refinementDetail = check.detail;
                            continue;
                        }
                    }
                } else {
                    PortalCheck check;
                    if (!(gridCellSize / gridScale < 20.0) && grid.portalAttempts < 16) {
                        grid.portalAttempts++;
                        int[] optimisticPath;
                        if (grid.isInterior(currentStartCell) && grid.isInterior(destinationSnapCell)) {
                            // Optimistic A* that also crosses unsafe cells at a penalty.
                            float[] costSoFar = new float[cellCount];
                            float[] estimate = new float[cellCount];
                            int[] parents = new int[cellCount];
                            byte[] closed = new byte[cellCount];
                            Arrays.fill(costSoFar, Float.POSITIVE_INFINITY);
                            Arrays.fill(estimate, Float.POSITIVE_INFINITY);
                            Arrays.fill(parents, -1);
                            IndexedHeap open = new IndexedHeap(cellCount, estimate, 0);
                            costSoFar[currentStartCell] = 0.0F;
                            estimate[currentStartCell] = grid.heuristic(currentStartCell, destinationSnapCell);
                            // -2 marks the start, so it differs from the -1 of cells not yet
                            // reached.
                            parents[currentStartCell] = -2;
                            open.push(currentStartCell);
                            int expansions = 0;
                            while (true) {
                                if (open.size == 0) {
                                    optimisticPath = new int[0];
                                    break;
                                }
                                if ((expansions++ & 0x7ff) == 0 && cancelToken.isCancelled()) {
                                    optimisticPath = new int[0];
                                    break;
                                }
                                int current = open.pop();
                                // The goal is tested before the closed check, so the first time it
                                // is popped ends the search.
                                if (current == destinationSnapCell) {
                                    optimisticPath = RouteGrid.tracePath(destinationSnapCell, parents);
                                    break;
                                }
                                // The heap can hold the same cell several times. Entries popped
                                // after the cell was closed are skipped.
                                if (closed[current] != 0) {
                                    continue;
                                }
                                closed[current] = 1;
                                int cx = current % cols;
                                int cy = current / cols;
                                for (int dy = -1; dy <= 1; dy++) {
                                    for (int dx = -1; dx <= 1; dx++) {
                                        if (dx == 0 && dy == 0) {
                                            continue;
                                        }
                                        int nx = cx + dx;
                                        int ny = cy + dy;
                                        if (nx < 0 || ny < 0 || nx >= cols || ny >= rows) {
                                            continue;
                                        }
                                        int neighbor = grid.index(nx, ny);
                                        // Diagonal moves must not cut corners.
                                        if (closed[neighbor] != 0 || !grid.isInterior(neighbor)
                                                || !(dx == 0 || dy == 0 || grid.isInterior(grid.index(nx, cy))
                                                && grid.isInterior(grid.index(cx, ny)))) {
                                            continue;
                                        }
                                        float step = dx != 0 && dy != 0 ? 1.4142135F : 1.0F;
                                        float base = costSoFar[current];
                                        float stepCost;
                                        if (grid.isTraversable(neighbor)) {
                                            stepCost = grid.cellCost(neighbor, step);
                                        } else {
                                            float weight;
                                            if (grid.contour[neighbor] != 0) {
                                                weight = 2500.0F;
                                            } else if (grid.land[neighbor] != 0) {
                                                weight = 500.0F;
                                            } else if (!(grid.minCost[neighbor] + 1e-06 < grid.threshold)
                                                    && (grid.bitMask == 0L
                                                    || (grid.bitSets[neighbor] & grid.bitMask) == 0L)) {
                                                weight = grid.hard[neighbor] != 0 ? 4.0F : 12.0F;
                                            } else {
                                                weight = 8.0F;
                                            }
                                            stepCost = weight * step;
                                        }
                                        float candidate = base + stepCost;
                                        // A neighbour is updated only if the new cost is lower by
                                        // more than 1e-5, which prevents endless re-pushes over
                                        // float noise.
                                        if (!(1e-05F + candidate >= costSoFar[neighbor])) {
                                            parents[neighbor] = current;
                                            costSoFar[neighbor] = candidate;
                                            // The heap orders cells by the estimate array, so
                                            // estimate must be written before push.
                                            estimate[neighbor] = grid.heuristic(neighbor, destinationSnapCell)
                                                    + candidate;
                                            open.push(neighbor);
                                        }
                                    }
                                }
                            }
                        } else {
                            optimisticPath = new int[0];
                        }
                        if (!cancelToken.isCancelled() && optimisticPath.length >= 2) {
                            Portal gap = grid.findBridge(optimisticPath);
                            if (gap == null) {
                                // An optimistic path with no bridge cannot be recovered by a
                                // detailed check.
                                check = PortalCheck.failed("detailed-portal-no-gap");
                            } else {
                                check = verifyPortal(grid, gap, routeCalculator, settings, cancelToken, localize,
                                        mask.contour);
                            }
                        } else {
                            check = PortalCheck.failed("detailed-portal-no-optimistic-path");
                        }
                    } else {
                        check = PortalCheck.failed("detailed-portal-attempt-limit-or-fine-grid");
                    }
                    if (cancelToken.isCancelled()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-recovering-portal");
                    }
                    if (check.passed) {
                        reportProgress(localize, 56, attempt + 1, maxAttempts,
                                "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435");
                        refinementDetail = check.detail;
                        continue;
                    }
                }

                // Widening is chosen when there is no path, or when a bridge stayed unverified. It
                // also needs detailed data, a pass left and a half width still below the cap.
                // Breaking here lets the outer loop store attemptFailure and start the next, wider
                // pass.
                if ((path.length < 2 || portal != null) && routeCalculator.isDetailAvailable() && pass + 1 < 6
                        && !nearlyEqual(halfWidth, maxHalfWidth)) {
                    String detail = String.format(Locale.US,
                            "strategic-expand-after-portal pass=%d halfWidth=%.1f path=%d gap=%s", pass, halfWidth,
                            path.length, Boolean.toString(portal != null)) + " " + maskDetail;
                    attemptFailure = RouteInstruction.failed(
                            "\u0420\u0430\u0441\u0448\u0438\u0440\u044f\u044e \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c\u044b\u0439 \u0440\u0430\u0439\u043e\u043d \u0434\u043b\u044f \u043f\u043e\u0438\u0441\u043a\u0430 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0433\u043e \u043e\u0431\u0445\u043e\u0434\u0430",
                            detail, settings.freeUnderKeel(), mask.contour, directMeters);
                    break;
                }

                if (path.length >= 2) {
                    // The first smoothed cell is replaced by the start cell centre, and the last
                    // by the approach point, so the route ends where the destination snap was
                    // made.
                    int[] turnCells = grid.smoothPath(path);
                    LatLng pathStart = grid.cellToLatLng(currentStartCell);
                    ArrayList waypoints = new ArrayList<>();
                    for (int i = 0; i < turnCells.length; i++) {
                        if (i == 0) {
                            waypoints.add(pathStart);
                        } else if (i == turnCells.length - 1) {
                            waypoints.add(approachPoint);
                        } else {
                            int cell = turnCells[i];
                            waypoints.add(new LatLng(GeoUtils.mercatorYToLat(grid.rowY(cell / cols)),
                                    GeoUtils.xToLng(grid.columnX(cell % cols))));
                        }
                    }
                    ArrayList densified = new ArrayList<>();
                    if (!waypoints.isEmpty()) {
                        densified.add((LatLng) waypoints.get(0));
                        for (int i = 1; i < waypoints.size(); i++) {
                            LatLng from = (LatLng) waypoints.get(i - 1);
                            LatLng to = (LatLng) waypoints.get(i);
                            // Each leg is cut into pieces of at most 5 km. A 12 km leg gives three
                            // points 4 km apart, and its last point is exactly the next waypoint.
                            int sampleCount = Math.max(1, (int) Math.ceil(LatLng.distance(from, to) / 5000.0));
                            for (int j = 1; j <= sampleCount; j++) {
                                LatLng point;
                                if (j == sampleCount) {
                                    point = to;
                                } else {
                                    point = interpolateLinear(from, to, (double) j / sampleCount);
                                }
                                // Points within 0.5 m are not added, which removes repeated
                                // waypoints.
                                if (LatLng.distance((LatLng) Helpers.getFromEnd(densified, 1), point) >= 0.5) {
                                    densified.add(point);
                                }
                            }
                        }
                    }
                    reportProgress(localize, 58, 1, Math.max(1, densified.size() - 1),
                            "\u0423\u0442\u043e\u0447\u043d\u044f\u044e \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435");
                    PathRequest refined = refineOnGrid(densified, grid, routeCalculator, settings, cancelToken,
                            localize, mask.contour);
                    if (cancelToken.isCancelled()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-refining-route");
                    }
                    if (refined.ok) {
                        refined = repairCardinalRoute(refined, routeCalculator, settings, cancelToken,
                                mask.validation);
                    }

                    if (refined.ok) {
                        GridResult attachment = attachDestination(refined, destination, routeCalculator, settings,
                                cancelToken, mask.contour, !destinationSafe);
                        if (cancelToken.isCancelled()) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-attaching-destination");
                        }
                        PathRequest attachedRoute = (PathRequest) attachment.route;
                        ArrayList attachedWaypoints = attachedRoute.waypoints;
                        // If the destination could not be attached, the last leg to the
                        // destination is blocked and the attempt is repeated. A missing water
                        // approach to an unsafe destination is final instead.
                        if (!attachment.attached) {
                            LatLng lastPoint = (LatLng) Helpers.getFromEnd(attachedWaypoints, 1);
                            String attachDetail = attachment.attachDetail;
                            String failureDetail = "hierarchical-exact-destination-failed " + attachDetail;
                            RouteInstruction attachFailure = RouteInstruction.failed(
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0434\u043e\u0432\u0435\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0434\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0442\u043e\u0447\u043a\u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f",
                                    failureDetail, settings.freeUnderKeel(), attachedRoute.contour, directMeters);
                            if (!destinationSafe && attachDetail.contains("terminal-no-reachable-water-approach")) {
                                return RouteInstruction.failed(
                                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0434\u043e\u0432\u0435\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0434\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0442\u043e\u0447\u043a\u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f",
                                        "hierarchical-terminal-no-path ".concat(attachDetail), settings.freeUnderKeel(),
                                        attachedRoute.contour, directMeters);
                            }
                            attemptFailure = attachFailure;
                            if (grid.blockLeg(lastPoint, destination, currentStartCell, destinationSnapCell, false)) {
                                reportProgress(localize, 96, attempt + 1, maxAttempts,
                                        "\u0418\u0449\u0443 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043f\u043e\u0434\u0445\u043e\u0434 \u043a \u0442\u043e\u0447\u043a\u0435 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
                                refinementDetail = failureDetail;
                                continue;
                            }
                            break;
                        }

                        reportProgress(localize, 96, 1, 1,
                                "\u0423\u0431\u0438\u0440\u0430\u044e \u043b\u0438\u0448\u043d\u0438\u0435 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u044b");
                        GridResult simplified = simplifyRoute(attachment, routeCalculator, settings, cancelToken);
                        if (cancelToken.isCancelled()) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-simplifying-route");
                        }
                        boolean simplificationApplied = simplified != attachment;
                        PathRequest simplifiedRoute = (PathRequest) simplified.route;
                        ArrayList terminalWaypoints = new ArrayList<>(2);
                        // If the start was snapped more than 1 m away, a connector from the real
                        // start is added. Otherwise the simplified route's two segment points are
                        // used, but only when there are exactly two.
                        if (currentStartSnap.distance > 1.0 && !simplifiedRoute.waypoints.isEmpty()) {
                            terminalWaypoints.add(start);
                            terminalWaypoints.add((LatLng) simplifiedRoute.waypoints.get(0));
                        } else {
                            ArrayList segments = simplifiedRoute.segments;
                            if (segments.size() == 2) {
                                terminalWaypoints.addAll(segments);
                            }
                        }
                        LinkedHashSet warnings = new LinkedHashSet<>();
                        addSegmentWarning(warnings, currentStartSnap, true);
                        Measurement destinationWarning;
                        // Once the destination is attached, its snap distance counts as zero for
                        // warnings.
                        if (simplified.attached) {
                            destinationWarning = new Measurement(destinationSnap.index, 0.0);
                        } else {
                            destinationWarning = destinationSnap;
                        }
                        addSegmentWarning(warnings, destinationWarning, false);
                        addDepthWarnings(warnings, settings, simplifiedRoute.contour);
                        warnings.addAll(simplifiedRoute.tags);

                        // A simplification that breaks the turn radius falls back to the attached route.
                        int turnIndex = findTightTurn(simplifiedRoute.waypoints, settings.turnRadius);
                        GridResult chosen;
                        PathRequest chosenRoute;
                        boolean fallbackAvailable;
                        // If simplifying created a turn tighter than the turn radius, the attached
                        // route is used instead and its turn is checked again. fallbackAvailable
                        // becomes false because the fallback has already been taken.
                        if (turnIndex >= 1 && simplificationApplied) {
                            turnIndex = findTightTurn(attachedWaypoints, settings.turnRadius);
                            chosen = attachment;
                            chosenRoute = attachedRoute;
                            fallbackAvailable = false;
                        } else {
                            fallbackAvailable = simplificationApplied;
                            chosenRoute = simplifiedRoute;
                            chosen = simplified;
                        }
                        // turnIndex ≥ 1 marks a tight turn. The legs on both sides of it are
                        // blocked. If nothing could be blocked, the attempt loop ends.
                        if (turnIndex >= 1) {
                            int afterIndex = turnIndex + 1;
                            ArrayList chosenWaypoints = chosenRoute.waypoints;
                            if (afterIndex < chosenWaypoints.size()) {
                                LatLng beforeTurn = (LatLng) chosenWaypoints.get(turnIndex - 1);
                                LatLng afterTurn = (LatLng) chosenWaypoints.get(afterIndex);
                                String turnDetail = Helpers.appendInt(turnIndex, "hierarchical-turn-radius-failed index=");
                                attemptFailure = RouteInstruction.failed(
                                        "\u0418\u0442\u043e\u0433\u043e\u0432\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0435 \u0432\u044b\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0437\u0430\u0434\u0430\u043d\u043d\u044b\u0439 \u0440\u0430\u0434\u0438\u0443\u0441 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430",
                                        turnDetail, settings.freeUnderKeel(), chosenRoute.contour, directMeters);
                                if (!grid.blockLeg(beforeTurn, afterTurn, currentStartCell, destinationSnapCell, false)) {
                                    break;
                                }
                                reportProgress(localize, 97, attempt + 1, maxAttempts,
                                        "\u0418\u0449\u0443 \u043f\u0440\u043e\u0445\u043e\u0434 \u0441 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u043c \u0440\u0430\u0434\u0438\u0443\u0441\u043e\u043c \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430");
                                refinementDetail = turnDetail;
                                continue;
                            }
                        }

                        List routePoints = chosenRoute.waypoints;
                        int splitIndex = chosen.splitIndex;
                        boolean reverse = chosenRoute.reverse;
                        double contour = chosenRoute.contour;
                        ValidationResult validation;
                        // The composite check is used only when the split index is strictly inside
                        // the route.
                        if (splitIndex >= 0 && splitIndex < routePoints.size() - 1) {
                            validation = planCompositeRoute(routePoints, splitIndex, routeCalculator, settings,
                                    cancelToken, null, 2048, contour, 48000.0, reverse);
                        } else {
                            validation = planRouteWindows(routePoints, routeCalculator, settings, cancelToken, null,
                                    2048, contour, 48000.0, null, reverse);
                        }
                        // The status codes follow statusName below: 1 SAFE, 2 UNSAFE, 3
                        // MISSING_DETAIL, 4 CANCELLED, 5 INVALID. A validation that reports 4 is
                        // treated like a cancelled token.
                        if (cancelToken.isCancelled() || validation.status == 4) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-final-validation");
                        }
                        PathRequest validatedRoute = chosenRoute;
                        GridResult validatedResult = chosen;
                        // The attached route is checked only when the simplified route fails
                        // validation and simplification actually changed it. validatedRoute
                        // switches to the attached route before the cancel check, so later failure
                        // messages describe the route that was last validated.
                        if (!validation.isSafe() && fallbackAvailable) {
                            int fallbackIndex = attachment.splitIndex;
                            boolean fallbackReverse = attachedRoute.reverse;
                            double fallbackContour = attachedRoute.contour;
                            ValidationResult fallback;
                            if (fallbackIndex >= 0 && fallbackIndex < attachedWaypoints.size() - 1) {
                                fallback = planCompositeRoute(attachedWaypoints, fallbackIndex, routeCalculator,
                                        settings, cancelToken, null, 2048, fallbackContour, 48000.0, fallbackReverse);
                            } else {
                                fallback = planRouteWindows(attachedWaypoints, routeCalculator, settings, cancelToken,
                                        null, 2048, fallbackContour, 48000.0, null, fallbackReverse);
                            }
                            validatedRoute = attachedRoute;
                            if (cancelToken.isCancelled() || fallback.status == 4) {
                                return RouteInstruction.cancelled(
                                        "hierarchical-cancelled-validating-simplification-fallback");
                            }
                            validation = fallback;
                            validatedResult = attachment;
                        }

                        boolean safe = validation.isSafe();
                        ArrayList finalPoints = validatedRoute.waypoints;
                        if (safe) {
                            // The total distance is the tail plus the start connector plus the
                            // main route.
                            double mainLength = measureRoute(finalPoints);
                            double withTerminal = pathLength(terminalWaypoints) + mainLength;
                            double totalDistance = pathLength((ArrayList) validatedResult.tail) + withTerminal;
                            // Even a safe route fails if it has more than 2048 points.
                            if (finalPoints.size() > 2048) {
                                return RouteInstruction.failed(
                                        "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u043e\u0432",
                                        "hierarchical-point-limit=" + finalPoints.size(), settings.freeUnderKeel(),
                                        validatedRoute.contour, directMeters);
                            }
                            reportProgress(localize, 100, densified.size() - 1, densified.size() - 1,
                                    "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d");
                            String summary = String.format(Locale.US,
                                    "autoGuide hierarchical ready corridorPass=%d halfWidth=%.1f grid=%dx%d cell=%.1f topologyPortals=%d verifiedPortals=%d portalAttempts=%d broadRecovery=%s coarseNodes=%d coarsePoints=%d refinedPoints=%d windows=%d broadSections=%d detailSections=%d distance=%.1f direct=%.1f startSnap=%.1f destinationSnap=%.1f contour=%.2f destinationAttach=%s start=%.6f,%.6f destination=%.6f,%.6f",
                                    pass, halfWidth, cols, rows, gridCellSize, grid.topologyPortalCount(),
                                    grid.verifiedPortalCount(), grid.portalAttempts,
                                    Boolean.toString(grid.broadRecovery), path.length, densified.size(),
                                    finalPoints.size(), windowCount, validatedRoute.broadSections,
                                    validatedRoute.detailSections, totalDistance, directMeters,
                                    currentStartSnap.distance,
                                    validatedResult.attached
                                            ? pathLength((ArrayList) validatedResult.tail)
                                            : destinationSnap.distance,
                                    validatedRoute.contour, validatedResult.attachDetail, start.lat, start.lng,
                                    destination.lat, destination.lng);
                            return new RouteInstruction(1, validatedRoute.waypoints, terminalWaypoints,
                                    (ArrayList) validatedResult.tail, validatedResult.splitIndex, validatedRoute.reverse,
                                    new ArrayList<>(warnings),
                                    "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d \u0433\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u044b\u043c \u0438 \u0434\u0435\u0442\u0430\u043b\u044c\u043d\u044b\u043c A*",
                                    summary, false, settings.freeUnderKeel(), validatedRoute.contour, totalDistance,
                                    directMeters);
                        }
                        // The segment index is clamped to 0..size-2 so that get(segment + 1) stays
                        // in range. A negative validation.segment therefore reports the first leg.
                        int segment = Math.max(0, Math.min(finalPoints.size() - 2, validation.segment));
                        LatLng segmentStart = (LatLng) finalPoints.get(segment);
                        LatLng segmentEnd = (LatLng) finalPoints.get(segment + 1);
                        int status = validation.status;
                        String statusName = status != 1
                                ? status != 2
                                ? status != 3
                                ? status != 4 ? status != 5 ? "null" : "INVALID"
                                : "CANCELLED" : "MISSING_DETAIL" : "UNSAFE" : "SAFE";
                        String validationDetail = "hierarchical-final-validation-failed " + statusName + " segment="
                                + segment + " " + validation.detail;
                        attemptFailure = RouteInstruction.failed(
                                "\u0418\u0442\u043e\u0433\u043e\u0432\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0435 \u043f\u0440\u043e\u0448\u0435\u043b \u043f\u043e\u043b\u043d\u0443\u044e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438",
                                validationDetail, settings.freeUnderKeel(), validatedRoute.contour, directMeters);
                        // A retry happens only when validation named a segment and blockLeg
                        // reports that it changed the grid. Otherwise the same path would be found
                        // again.
                        if (validation.segment >= 0
                                && grid.blockLeg(segmentStart, segmentEnd, currentStartCell, destinationSnapCell, false)) {
                            reportProgress(localize, 97, attempt + 1, maxAttempts,
                                    "\u0418\u0449\u0443 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e\u0441\u043b\u0435 \u0438\u0442\u043e\u0433\u043e\u0432\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
                            refinementDetail = validationDetail;
                            continue;
                        }
                        break;
                    }

                    // When the failed leg is known, it is blocked and the attempt is repeated.
                    // Whether detail is missing is passed to blockLeg.
                    LatLng legStart = refined.failedLegStart;
                    LatLng legEnd = refined.failedLegEnd;
                    String failedLeg;
                    if (legStart != null && legEnd != null) {
                        failedLeg = String.format(Locale.US, "failedLeg=%.6f,%.6f..%.6f,%.6f", legStart.lat,
                                legStart.lng, legEnd.lat, legEnd.lng);
                    } else {
                        failedLeg = "failedLeg=-";
                    }
                    RouteInstruction localFailure = refined.failure;
                    String localDetail = localFailure == null ? "-" : localFailure.detail;
                    StringBuilder builder = Helpers.builderOf("hierarchical-refinement-failed pass=", pass,
                            " attempt=", attempt, " ");
                    Texts.append(builder, failedLeg, " ", maskDetail, " local={");
                    String refinementFailure = Helpers.finish(builder, localDetail, "}");
                    String title = localFailure == null
                            ? "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430"
                            : localFailure.title;
                    attemptFailure = RouteInstruction.failed(title, refinementFailure, settings.freeUnderKeel(),
                            mask.contour, directMeters);
                    if (legStart != null && legEnd != null) {
                        boolean missingDetail = isMissingDetail(localFailure);
                        if (grid.blockLeg(legStart, legEnd, currentStartCell, destinationSnapCell, missingDetail)) {
                            reportProgress(localize, 56, attempt + 1, maxAttempts,
                                    "\u0418\u0449\u0443 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e\u0441\u043b\u0435 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
                            refinementDetail = refinementFailure;
                            continue;
                        }
                    }
                    break;
                }

                // Only a failed search reaches this point. Every branch of the path block above
                // ends in continue, break or return, so this failure ends the attempt loop with no
                // widening and no retry.
                StringBuilder builder = new StringBuilder().append(String.format(Locale.US,
                        "strategic-no-path pass=%d attempt=%d grid=%dx%d cell=%.1f halfWidth=%.1f startSnap=%.1f destinationSnap=%.1f %s %s",
                        pass, attempt, cols, rows, gridCellSize, halfWidth, currentStartSnap.distance,
                        destinationSnap.distance, grid.describeRoute(currentStartCell, destinationSnapCell),
                        Helpers.newBuilder(maskDetail, " ")
                                .append("start3x3=" + grid.describeCell(currentStartCell) + " destination3x3="
                                        + grid.describeCell(destinationSnapCell))
                                .toString()));
                String previousRefinement = "";
                if (refinementDetail.length() != 0) {
                    previousRefinement = " previousRefinement={" + refinementDetail + "}";
                }
                attemptFailure = RouteInstruction.failed(
                        "\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u0432 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u0445 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d",
                        builder.append(previousRefinement).toString(), settings.freeUnderKeel(), mask.contour,
                        directMeters);
                break;
            }

            // attemptFailure starts as lastFailure, so a pass that ends through continue keeps the
            // last failure that was set.
            lastFailure = attemptFailure;
            if (nearlyEqual(halfWidth, maxHalfWidth)) {
                break;
            }
        }
        // The generic failure is used only when no pass recorded a failure.
        if (lastFailure != null) {
            return lastFailure;
        }
        return RouteInstruction.failed(
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0446\u0435\u043b\u044c\u043d\u044b\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442",
                "hierarchical-no-result", settings.freeUnderKeel(), Double.NaN, directMeters);
    }
}
