package app.route;

import app.actions.IssuerRegistry;
import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Набор статических служебных методов построения маршрута.
 */
public abstract class RouteUtils {

    /**
     * Проверяет скрытый разрыв между узлами каркаса: сначала ищет короткий обход
     * по этому ребру и помечает его клетки, а при неудаче отбраковывает
     * проходимые клетки вокруг заблокированных узлов.
     */
    public static TextValue checkPortalGap(RouteGrid grid, Detour detail, RouteBuilder builder, RouteSettings settings, RouteChangeChecker cancellation, ByteCursor byteCursor, double strategicContour) {
        LatLng fromLatLng = grid.cellToLatLng(detail.from);
        LatLng toLatLng = grid.cellToLatLng(detail.to);
        double gap = LatLng.distance(fromLatLng, toLatLng);
        // detail.nodes must hold an int[] of cell indices. Its length is reported as the blocked
        // count, and its entries are the centres of the rejection squares below.
        int[] reports = (int[]) detail.nodes;
        // Gaps longer than 8000.0 are not planned at all. The tag only reports whether markRoute
        // changed the grid.
        if (gap > 8000.0) {
            return !grid.markRoute(detail)
                ? TextValue.of("detailed-portal-gap-too-long-unchanged")
                : new TextValue(true, String.format(Locale.US, "detailed-portal-gap-too-long distance=%.1f nodes=%d",
                    gap, reports.length));
        }
        reportProgress(byteCursor, 55, 1, 1, "Проверяю скрытый узкий проход");
        RouteInstruction plan = planSection(fromLatLng, toLatLng, builder, settings, cancellation, strategicContour, 0, false, false, false);
        if (cancellation.isChanged()) {
            return TextValue.of("detailed-portal-cancelled");
        }
        boolean valid = plan.isComplexTurn();
        // contour aliases grid.goal, so the marks written below land directly in the grid.
        byte[] contour = grid.goal;
        double cell = grid.cellSize;
        int rows = grid.rows;
        int cols = grid.cols;
        List<LatLng> path = plan.primaryNames;
        // A detour is accepted only if it is valid, has at least two points, has no two arrows,
        // has no pivot, does not have exactly two secondary names, and both ends lie within 2.0 of
        // the edge's endpoints.
        if (valid && path.size() >= 2 && !plan.hasTwoArrows() && plan.secondaryNames.size() != 2
            && plan.pivotIndex < 0
            && LatLng.distance(path.get(0), fromLatLng) <= 2.0
            && LatLng.distance(path.get(path.size() - 1), toLatLng) <= 2.0) {
            // The border guard is min(cols, rows)/4, clamped to 1..2. A 6x10 grid gives a guard of
            // 1, and 40x40 gives 2. Any path point in that band sends the edge to rejection.
            int guard = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
            boolean inside = path.size() >= 2;
            for (LatLng point : path) {
                double x = GeoUtils.lngToMercatorX(point.lng);
                double y = GeoUtils.latToMercatorY(point.lat);
                if (!grid.projection.contains(x, y)) {
                    inside = false;
                    break;
                }
                int idx = grid.cellIndex(x, y);
                int col = idx % cols;
                int row = idx / cols;
                if (col < guard || row < guard || col >= cols - guard || row >= rows - guard) {
                    inside = false;
                    break;
                }
            }
            if (inside) {
                int marked = 0;
                for (int i = 1; i < path.size(); i++) {
                    double ax = GeoUtils.lngToMercatorX(path.get(i - 1).lng);
                    double ay = GeoUtils.latToMercatorY(path.get(i - 1).lat);
                    double bx = GeoUtils.lngToMercatorX(path.get(i).lng);
                    double by = GeoUtils.latToMercatorY(path.get(i).lat);
                    // Samples are spaced at most 0.3 of a cell, but never under 1.0, so no crossed
                    // cell is skipped. With cell 10 and a segment of 25, the step is 3 and
                    // ceil(25/3)=9, giving 10 points.
                    int samples = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay)
                        / Math.max(1.0, cell * 0.30)));
                    for (int s = 0; s <= samples; s++) {
                        double t = s / (double) samples;
                        int idx = grid.cellIndex(ax + (bx - ax) * t, ay + (by - ay) * t);
                        // Only interior cells not yet in goal are marked and counted. A detour
                        // over already-marked cells leaves marked at 0.
                        if (grid.isInterior(idx) && contour[idx] == 0) {
                            contour[idx] = 1;
                            marked++;
                        }
                    }
                }
                // If nothing new was marked, control falls through to rejection even though the
                // detour was found.
                if (marked > 0) {
                    return new TextValue(true, String.format(Locale.US,
                        "detailed-portal-verified gap=%.1f blocked=%d route=%.1f points=%d marked=%d",
                        gap, reports.length, plan.startBearing, path.size(), marked));
                }
            }
        }

        boolean quarantined = false;
        if (reports.length > 0) {
            // quarantined is true if markRoute changed anything, even when no cell is rejected
            // below.
            quarantined = grid.markRoute(detail);
            // The square radius is ceil(tolerance*180/cell), clamped to 2..5. For example,
            // tolerance 1 and cell 50 give 3.6, which rounds up to 4.
            int radius = clamp((int) Math.ceil((grid.tolerance * 180.0) / cell), 2, 5);
            for (int graphCell : reports) {
                if (graphCell < 0 || graphCell >= grid.cellCount) {
                    continue;
                }
                int gx = graphCell % cols;
                int gy = graphCell / cols;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int x = gx + dx;
                        int y = gy + dy;
                        if (x < 0 || y < 0 || x >= cols || y >= rows) {
                            continue;
                        }
                        int idx = grid.index(x, y);
                        // Safe, goal-marked, already rejected and inaccessible cells are left
                        // untouched.
                        if (grid.isSafe(idx) || contour[idx] != 0
                            || grid.rejected[idx] != 0 || !grid.isAccessible(idx)) {
                            continue;
                        }
                        // A rejected cell is removed from both inner and open, so it cannot serve
                        // as a seed or a passage.
                        grid.rejected[idx] = 1;
                        grid.inner[idx] = 0;
                        grid.open[idx] = 0;
                        quarantined = true;
                    }
                }
            }
        }

        String qualitySource = sanitizeLabel(plan.subtitle);
        return quarantined
            ? new TextValue(true, String.format(Locale.US,
                "detailed-portal-rejected gap=%.1f blocked=%d local={%s}",
                gap, reports.length, qualitySource))
            : TextValue.of("detailed-portal-reject-unchanged local={" + qualitySource + "}");
    }

    /** Возвращает наибольшую свободную дистанцию вдоль направления, проверяя 12 равных шагов до maxWidth. */
    public static double findClearance(Chart provider,
                                double centerX,
                                double centerY,
                                double directionX,
                                double directionY,
                                double maxWidth,
                                RouteSettings settings,
                                double clearance) {
        double passed = 0.0;
        // The scan stops at the first blocked step, so free steps beyond it are ignored. With
        // maxWidth 60 the steps are 5, 10, ..., 60. The result is 0 if the first step is blocked.
        for (int step = 1; step <= 12; step++) {
            double distance = maxWidth * step / 12.0;
            double x = centerX + directionX * distance;
            double y = centerY + directionY * distance;
            if (isBlocked(x, y, clearance, provider, settings)) {
                break;
            }
            passed = distance;
        }
        return passed;
    }

    /** Собирает стратегическую маску подробной карты для заданного или каталожного порога глубины. */
    public static Descriptor buildStrategicMask(RouteGrid grid,
                                       RouteBuilder builder,
                                       RouteSettings settings,
                                       RouteChangeChecker cancellation,
                                       ByteCursor byteCursor,
                                       int totalActions,
                                       double contour) {
        // Every layer is reset because the tiles accumulate into them. threshold stays NaN until a
        // contour is accepted.
        Arrays.fill(grid.valid, (byte) 0);
        Arrays.fill(grid.open, (byte) 0);
        Arrays.fill(grid.hard, (byte) 0);
        Arrays.fill(grid.hazard, (byte) 0);
        Arrays.fill(grid.contour, (byte) 0);
        Arrays.fill(grid.land, (byte) 0);
        Arrays.fill(grid.inner, (byte) 0);
        Arrays.fill(grid.goal, (byte) 0);
        Arrays.fill(grid.rejected, (byte) 0);
        Arrays.fill(grid.seeds, (byte) 0);
        Arrays.fill(grid.safe, (byte) 0);
        Arrays.fill(grid.depth, (byte) 0);
        Arrays.fill(grid.weight, (byte) 0);
        Arrays.fill(grid.minCost, Float.POSITIVE_INFINITY);
        Arrays.fill(grid.bitSets, 0L);
        Arrays.fill(grid.maxCost, Float.NEGATIVE_INFINITY);
        grid.bitIndex.clear();
        grid.entries.clear();
        grid.paletteOverflow = false;
        grid.dirty = false;
        grid.flagged = false;
        grid.count = 0;
        grid.bitMask = 0L;
        grid.threshold = Double.NaN;

        int total = 0;
        // This must match tuningPadding. It only feeds the reported tile count. For example,
        // tolerance 1 and cellSize 500 give 36, which clamps to 56.
        int tuningLimit = clamp((int) Math.ceil(
            grid.tolerance * 18000.0 / grid.cellSize), 56, 192);
        int totalTiles = ((grid.cols + tuningLimit - 1) / tuningLimit)
            * ((grid.rows + tuningLimit - 1) / tuningLimit);
        IssuerRegistry sourceKeys = new IssuerRegistry(2);
        List<Bounds> windows = new ArrayList<>();
        int tuningPadding = clamp((int) Math.ceil(
            18000.0 * grid.tolerance / grid.cellSize), 56, 192);
        for (int y0 = 0; y0 < grid.rows; y0 += tuningPadding) {
            for (int x0 = 0; x0 < grid.cols; x0 += tuningPadding) {
                // The last window in each row and column is clipped to the grid edge.
                windows.add(new Bounds(x0, y0,
                    Math.min(grid.cols - 1, x0 + tuningPadding - 1),
                    Math.min(grid.rows - 1, y0 + tuningPadding - 1)));
            }
        }
        int startCol = grid.colFor(GeoUtils.lngToMercatorX(grid.start.lng));
        int startRow = grid.nearestRow(GeoUtils.latToMercatorY(grid.start.lat));
        Collections.sort(windows, new FeatureComparator(startCol, startRow));
        int sourceTile = 0;
        while (sourceTile < windows.size()) {
            if (cancellation.isChanged()) {
                return Descriptor.of("Расчет отменен", "strategic-mask-cancelled", Double.NaN, total, false);
            }
            RouteLabel tile = buildTile(grid, windows.get(sourceTile), builder, settings, cancellation, sourceKeys, 0);
            total += tile.rank;
            // The first failing tile aborts the build. total already includes its rank.
            if (!tile.visible) {
                return Descriptor.of(tile.label, tile.tag, Double.NaN, total, tile.required);
            }
            sourceTile++;
            // Progress runs from 8 to 50 as tiles complete.
            reportProgress(byteCursor, 8 + (int) Math.round(42.0 * sourceTile / Math.max(1, windows.size())),
                sourceTile, windows.size(), "Читаю безопасные зоны подробной карты");
        }
        double typed = sourceKeys.computeAggregate(settings.requiredDepth());
        if (!isFiniteNumber(typed)) {
            return Descriptor.of("В подробной карте не найдена безопасная изобата",
                "strategic-missing-safety-contour", typed, total, false);
        }
        // A non-finite forced contour means the catalog value is used.
        if (!isFiniteNumber(contour)) {
            contour = typed;
        }
        // The contour must lie between max(2.0, requiredDepth) and the catalog value, with 1e-06
        // slack. For example, required 1.5 and catalog 10 allow 2..10.
        if (contour + 1e-06 < Math.max(2.0, settings.requiredDepth())
            || contour > typed + 1e-06) {
            return Descriptor.of("Заданный порог глубины не подтвержден картой",
                String.format(Locale.US, "strategic-invalid-forced-threshold forced=%.2f required=%.2f catalog=%.2f",
                    contour, settings.requiredDepth(), typed), contour, total, false);
        }
        if (grid.paletteOverflow) {
            return Descriptor.of("На участке слишком много разных изобат для ограниченного расчета",
                "strategic-contour-catalog-overflow", contour, total, false);
        }

        // Берем бит каталога с наибольшим порогом от 2.00 до текущего контура.
        long bit = 0L;
        // When grid.dirty is set, no catalog bit is used and only the minCost test applies.
        if (!grid.dirty) {
            // Keys are in hundredths, so a contour of 7.5 becomes key 750, and 200 stands for
            // 2.00.
            long key = Math.round(contour * 100.0);
            long minimumKey = Math.round(200.0);
            long bestKey = Long.MIN_VALUE;
            int bestIndex = -1;
            for (Map.Entry<Long, Integer> entry : grid.bitIndex.entrySet()) {
                long catalog = entry.getKey();
                if (catalog >= minimumKey && catalog <= key && catalog > bestKey) {
                    bestKey = catalog;
                    bestIndex = entry.getValue();
                }
            }
            if (bestIndex >= 0) {
                bit = 1L << bestIndex;
            }
        }
        grid.bitMask = bit;
        grid.threshold = contour;
        for (int index = 0; index < grid.cellCount; index++) {
            // Cancellation is polled once every 2048 cells.
            if ((index & 2047) == 0 && cancellation.isChanged()) {
                return Descriptor.of("Расчет отменен", "strategic-mask-finalize-cancelled", contour, total, false);
            }
            // minCost starts at +infinity, so cells never written cannot pass this test by cost.
            boolean safe = grid.minCost[index] + 1e-06 < contour
                || (bit != 0L && (grid.bitSets[index] & bit) != 0L);
            if (grid.open[index] != 0 && grid.hard[index] == 0 && !safe) {
                // maxCost starts at -infinity, so unwritten cells never become seeds.
                grid.seeds[index] = grid.maxCost[index] + 1e-06 >= contour ? (byte) 1 : 0;
            } else {
                grid.open[index] = 0;
                grid.seeds[index] = 0;
            }
        }
        // Точечные препятствия вне уже отмеченного контура наносятся двумя кругами: основным и с запасом.
        Bounds fullGrid = new Bounds(0, 0, grid.cols - 1, grid.rows - 1);
        for (PointHazard hazard : grid.entries.values()) {
            if (cancellation.isChanged()) {
                break;
            }
            // Hazards outside the projection are always drawn.
            if (grid.projection.contains(hazard.x, hazard.y)
                && grid.contour[grid.cellIndex(hazard.x, hazard.y)] != 0) {
                continue;
            }
            double radius = hazardRadius(settings, hazard) * grid.tolerance;
            grid.markDisk(hazard.x, hazard.y, radius, fullGrid, (byte) 1, Float.NaN);
            // The outer ring uses value 8 and is 0.75 of a cell wider than the main disk.
            grid.markDisk(hazard.x, hazard.y, radius + grid.cellSize * 0.75, fullGrid, (byte) 8, Float.NaN);
        }
        if (!cancellation.isChanged()) {
            // Hard cells are cleared only after the disks, because markDisk may add hard cells.
            for (int index = 0; index < grid.cellCount && ((index & 2047) != 0 || !cancellation.isChanged()); index++) {
                if (grid.hard[index] != 0) {
                    grid.open[index] = 0;
                    grid.seeds[index] = 0;
                }
            }
        }
        // A cancel during the hazard loop only breaks out of it, so the cancellation is reported
        // here.
        if (cancellation.isChanged()) {
            return Descriptor.of("Расчет отменен", "strategic-mask-finalize-cancelled", contour, total, false);
        }
        String keyReport;
        int activeSources = 0;
        StringBuilder sources = new StringBuilder("contourSources=[");
        for (Map.Entry<String, TreeSet<Double>> entry : sourceKeys.primary.entrySet()) {
            TreeSet<Double> stats = entry.getValue();
            if (stats == null || stats.isEmpty()) {
                continue;
            }
            if (activeSources++ > 0) {
                sources.append(';');
            }
            String sourceKey = entry.getKey();
            if (sourceKey == null || sourceKey.length() == 0) {
                sourceKey = "-";
            }
            // Each source key is cut to 36 characters, and appending stops once the list reaches
            // 320 characters.
            if (sourceKey.length() > 36) {
                sourceKey = sourceKey.substring(0, 36);
            }
            double[] samples = new double[stats.size()];
            int copied = 0;
            // The TreeSet is ascending and holds no duplicates, so first() and last() are the
            // minimum and maximum.
            for (double sample : stats) {
                samples[copied++] = sample;
            }
            sources.append(sourceKey).append(':').append(stats.size()).append('/')
                .append(String.format(Locale.US, "%.1f..%.1f->%.1f",
                    stats.first(), stats.last(), Rasterizer.smallestAtLeast(samples, settings.requiredDepth())));
            if (sources.length() >= 320) {
                sources.append(";...");
                break;
            }
        }
        sources.append(']');
        keyReport = String.format(Locale.US,
            "strategic-mask tiles=%d loads=%d corridorPass=%d contour=%.2f catalogs=%d %s",
            totalTiles, total, totalActions, contour, sourceKeys.primary.size(), sources);
        return new Descriptor(true, "", keyReport, contour, total, false, new ArrayList<>(sourceKeys.secondary.values()));
    }
}
