package app.route;

import app.actions.Helpers;
import app.actions.RouteChangeChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the rasterization pass that turns chart data into grid layers. Every layer array is
 * indexed as row * columns + column.
 */
public abstract class Rasterizer {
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

        BoundingBox bounds = chart.bounds;
        TileGrid grid = null;
        if (bounds != null && !bounds.isEmpty) {
            double extentWidth = bounds.maxX - bounds.minX;
            double extentHeight = bounds.maxY - bounds.minY;
            if (isFinite(extentWidth) && isFinite(extentHeight) && extentWidth > 0.0 && extentHeight > 0.0 &&
                    extentWidth <= 1.0e7 && extentHeight <= 1.0e7 && isFinite(resolution) && resolution > 0.0) {

                // Cell size is the largest of 5 * resolution, half the swath scaled by resolution
                // (capped at 40 * resolution), and the size that would spread the extent over
                // 500000 cells. Example: resolution 1, swath width 20 and a 10000 x 10000 extent
                // give max(max(5, min(40, 10)), sqrt(1e8 / 5e5)) = 14.14, or about 708 x 708
                // cells.
                double cell = Math.max(Math.max(5.0 * resolution, Math.min(resolution * 40.0, vessel.requiredSwathWidth() * resolution * 0.5)),
                        Math.sqrt(Math.max(1.0, extentWidth * extentHeight) / Math.max(1, 500000)));
                if (isFinite(cell) && cell > 0.0) {
                    // Both origins snap to the org_x / org_y lattice. This keeps grids for
                    // overlapping regions cell-aligned for the same cell size.
                    double gridMinX = TileGrid.alignOrigin(bounds.minX, org_x, cell);
                    double gridMinY = TileGrid.alignOrigin(bounds.minY, org_y, cell);
                    int cols = TileGrid.countSteps(gridMinX, bounds.maxX, cell);
                    int rows = TileGrid.countSteps(gridMinY, bounds.maxY, cell);

                    // Grow the cell until the grid fits the cell budget
                    int attempts = 0;
                    // Each pass grows the cell by 5%, up to 256 passes. The origins and counts are
                    // recomputed every pass because the aligned origin moves with the cell size.
                    while ((long) cols * rows > 500000 && attempts++ < 256) {
                        cell *= 1.05;
                        gridMinX = TileGrid.alignOrigin(bounds.minX, org_x, cell);
                        gridMinY = TileGrid.alignOrigin(bounds.minY, org_y, cell);
                        cols = TileGrid.countSteps(gridMinX, bounds.maxX, cell);
                        rows = TileGrid.countSteps(gridMinY, bounds.maxY, cell);
                    }

                    // The grid is kept only if it fits within 255 growths, is at least 3 x 3, and
                    // has a cell no larger than 250 * resolution. Otherwise grid stays null and
                    // the budget failure below is returned.
                    if (isFinite(cell) && attempts < 256 && !(cell > 250.0 * resolution) && cols >= 3 && rows >= 3 &&
                            (long) cols * rows <= Integer.MAX_VALUE) {
                        grid = new TileGrid(bounds, gridMinX, gridMinY, cell, resolution, cols, rows);
                    }
                }
            }
        }

        if (grid == null) {
            return new Result(null, 0,
                    "Участок слишком велик для ограниченной проверки",
                    "grid-budget-exceeded", false);
        }
        if (vacancyChecker.isChanged()) {
            return Result.of("cancelled-before-rasterization");
        }

        double swath = vessel.requiredSwathWidth() * resolution;
        List<DepthArea> depthAreas = chart.depthAreas;
        // Without depth areas, contours are selected by the largest sample depth that is valid and
        // below the safety depth. With depth areas this is NaN.
        double rasterDepth = depthAreas.isEmpty() ? largestValidBelow(chart.collectDepths(), safety_depth) : Double.NaN;
        int n = grid.cellCount;
        double step = grid.cellStep;
        int rows1 = grid.rows;
        int cols1 = grid.columns;

        // Coverage blocks
        List<Extent> coverage = chart.coverage;
        // A cancellation inside this block breaks out with the layers partly written. The check
        // right after the block then returns before they are used.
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
                        // Checking cancellation every 64 rows keeps the cost of the check small
                        // against the row loop.
                        if ((cancelCheck++ & 63) == 0 && vacancyChecker.isChanged()) {
                            break coverageBlock;
                        }
                        int base = r * cols1;
                        double rowY = grid.rowCoordinate(r);
                        // A cell is covered only if its own coordinate lies inside the extent.
                        // Floor/ceil index bounds alone would also cover edge cells that only
                        // touch it.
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
                    // Covered cells within distLimit 8-neighbour steps of an uncovered cell or the
                    // grid edge are cleared. This shrinks coverage by about one swath. Example:
                    // swath 10 and step 14.14 give distLimit 1, so one ring of cells is removed.
                    int distLimit = Math.max(1, (int) Math.ceil(swath / step));
                    // A short is enough because cells are never expanded past distLimit.
                    short[] dist = new short[n];
                    Arrays.fill(dist, Short.MAX_VALUE);
                    // With unit steps and a FIFO queue, a cell's distance is final when it is
                    // first set. Each cell is therefore enqueued at most once, and n slots
                    // suffice.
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
                            // The sources are uncovered cells plus every grid-edge cell, so
                            // coverage also erodes inward from the grid border.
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
                        // Cells already at the limit are not expanded, which bounds the BFS to the
                        // erosion band.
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
                        if (dist[i] <= distLimit) {
                            grid.cost[i] = (byte) 0;
                        }
                    }
                }
            }
        }

        if (vacancyChecker.isChanged()) {
            return Result.of("cancelled-rasterizing-coverage");
        }

        // Boundary margin
        int margin = Math.min(2, Math.max(1, Math.min(cols1, rows1) / 4));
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
            if (area == null || !area.allows(vessel)) {
                continue;
            }
            boolean land = area.zoneType == ZoneType.LAND;
            // The window test uses bounds grown by the swath, so areas just outside the grid still
            // affect cells within a swath of them.
            if (area.isNavigable() && window.intersects(area.bounds.expanded(swath))) {
                fillPolygons(grid, area.segments, area.otherSegments, area.bounds, swath, land);
            }
        }

        // Depth areas: shallow ones are filled, the others are classified by their margin over the safety depth
        for (DepthArea area : depthAreas) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-depth-areas");
            }
            // Shallow areas are burned through fillPolygons and skip the classification below.
            if (area != null && area.isValid() && isShallowDepth(area.depth, safety_depth)) {
                if (area.isValid() && window.intersects(area.bounds.expanded(swath))) {
                    fillPolygons(grid, area.rings, area.holes, area.bounds, swath, false);
                }
                continue;
            }
            if (area == null || !area.isValid()) {
                continue;
            }
            double rend = area.depth;
            int channel_w = 0;
            // The 1e-6 tolerance lets a depth equal to the safety depth, after rounding, still
            // count as at or above it. Example with safety depth 10: depth 10.03 gives channel_w 2
            // (value 1), 14 gives 1 (value 2), 20 gives 0 (value 3).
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

            // The value is 1..3. A lower value means a smaller margin over the safety depth.
            int value = 3 - channel_w;
            int startRow = grid.floorRow(polyBounds.minY);
            int endRow = grid.ceilRow(polyBounds.maxY);
            int rowsSpan = Math.max(0, endRow - startRow + 1);
            @SuppressWarnings("unchecked")
            ArrayList<Double>[] xs = (ArrayList<Double>[]) new ArrayList[rowsSpan];

            // Scan-line fill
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
                    // Horizontal edges add no crossings, and skipping them avoids dividing by a
                    // near-zero dy.
                    if (Math.abs(dy) < 1.0e-6) {
                        continue;
                    }
                    int minJ = Math.max(startRow, grid.floorRow(Math.min(yi, yj)));
                    int maxJ = Math.min(endRow, grid.ceilRow(Math.max(yi, yj)));
                    for (int j2 = minJ; j2 <= maxJ; ++j2) {
                        double y = grid.rowCoordinate(j2);
                        // The half-open test counts a vertex shared by two edges once. This keeps
                        // the crossing count per row even for the pairwise fill.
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
                Collections.sort(list);
                int rowBase = (startRow + r) * cols1;
                // Sorted crossings are filled in pairs, giving even-odd filling across all rings
                // of the area, so inner rings act as holes. An odd trailing crossing is ignored.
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
                        // Masking with 255 reads the byte as unsigned. Where areas overlap, each
                        // cell keeps the highest value written.
                        grid.parent[idx] = (byte) Math.max(grid.parent[idx] & 255, value);
                    }
                }
            }
        }

        // Implicit shallow depth: rings of a safety-depth area nested an odd number of times are filled
        if (!depthAreas.isEmpty()) {
            for (DepthArea area : depthAreas) {
                if (vacancyChecker.isChanged()) {
                    break;
                }
                // This applies only to areas within 0.01 of the safety depth.
                if (area != null && area.isValid() && !(Math.abs(area.depth - safety_depth) > 0.01)) {
                    List<Polyline> rings = area.rings;
                    // Nesting needs at least two rings, so areas with a single ring are skipped.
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
                            // The first vertex stands for the whole ring. The bounds test is a
                            // cheap filter before the point-in-polygon test.
                            if (sample != null && sample.pointCount() >= 3 &&
                                    sample.bounds.contains(random.xAt(0), random.yAt(0)) &&
                                    isInsidePolygon(random.xAt(0), random.yAt(0), Collections.singletonList(sample))) {
                                ++nesting;
                            }
                        }
                        // An odd nesting count means the ring lies inside the area's outer ring,
                        // so it encloses water shallower than the safety depth and is filled.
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
            if (isContourAtDepth(contour, rasterDepth)) {
                drawPolyline(grid, contour.line, swath);
            }
        }


        // Depth propagation
        int[] queue = new int[n];
        int tail = 0;
        int seedCount = 0;

        floodBlock:
        {
            for (DepthArea area : depthAreas) {
                if (vacancyChecker.isChanged()) {
                    break floodBlock;
                }
                // Only depth areas that are not shallow seed the flood. Their covered cells are
                // all candidate seeds.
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
                                    // A cell is seeded only if its coordinate lies within the
                                    // span, matching the rule used for depth classes above.
                                    if (colX >= xStart && colX <= xEnd) {
                                        int idx = rowBase + c;
                                        tail = markReachable(grid, queue, tail, idx);
                                    }
                                }
                            }
                        }
                    }
                }

                // Depth areas add one to seedCount per queued cell.
                int added = tail - beforeTail;
                seedCount += added;
            }

            // Depth sample seeding
            if (chart.samples != null) {
                for (Sample sample : chart.samples) {
                    if (sample == null || !sample.isValid() || isShallowDepth(sample.depth, safety_depth)) {
                        continue;
                    }
                    int seed = grid.indexOf(sample.easting, sample.northing);
                    int beforeTail = tail;
                    tail = markReachable(grid, queue, tail, seed);
                    // Samples add one to seedCount per sample that queued its cell.
                    if (tail != beforeTail) {
                        seedCount++;
                    }
                }
            }

            // Flood fill
            int visited = 0;
            int head = 0;
            while (head < tail) {
                if ((visited++ & 2047) == 0 && vacancyChecker.isChanged()) {
                    break;
                }
                int idx = queue[head++];
                // The flood spreads to 4-neighbours only, so open water does not pass through
                // diagonal gaps between cells.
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
        // With no seed there is no evidence of water deeper than the safety depth. The check fails
        // instead of returning an empty grid.
        if (seedCount == 0) {
            String diagnostic = "missing-deep-water-seed; ".concat(chart.describe());
            return new Result(null, 0,
                    "На участке нет данных, подтверждающих безопасную воду", diagnostic, false);
        }

        // marked keeps the flood result before hazard clearances change cost. The final pass below
        // combines it with the resulting cost.
        System.arraycopy(grid.flagged, 0, grid.marked, 0, n);

        // Hazards
        for (Hazard hazard : chart.hazards) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-hazards");
            }
            if (hazard == null || !hazard.isValid()) {
                continue;
            }
            if (grid.isReachableAt(hazard.x, hazard.y)) {
                continue;
            }

            // A hazard is treated as an island when blocked cells on a ring around it form
            // at least two runs whose two longest lie far enough apart
            boolean island = false;
            if (mode == 2) {
                // The probe radius is at least one resolution unit, even for a swath width under
                // 1.
                final double ring = Math.max(1.0, vessel.requiredSwathWidth()) * resolution;
                // Probing requires the whole square of side 2 * ring to lie inside the window, so
                // no probe falls outside the grid.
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
                    // If all probes are blocked or all are clear, there can be no two separate
                    // runs.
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
                            // Counting starts just after a clear probe and ends on it. No run can
                            // wrap past the loop end, so every run is closed.
                            for (int i = 1; i <= RAYS; ++i) {
                                int k = (first + i) % RAYS;
                                if (blocked[k]) {
                                    if (count == 0) {
                                        runStart = k;
                                    }
                                    count++;
                                } else if (count > 0) {
                                    length[runs] = count;
                                    // The modulo keeps the centre valid for runs that cross from
                                    // probe 31 to probe 0.
                                    center[runs] = (runStart + (count - 1) / 2) % RAYS;
                                    runs++;
                                    count = 0;
                                }
                            }
                            if (runs >= 2) {
                                // Find two longest runs
                                int longest;
                                int secondLongest;
                                // When lengths tie, the earlier run becomes the longest.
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
                                int gap = Math.abs(center[longest] - center[secondLongest]);
                                int circDist = Math.min(gap, RAYS - gap);
                                // The two longest runs must be at least 10 probes apart out of 32,
                                // about 112 degrees. Example: centres 0 and 16 give 16, an island.
                                // Centres 2 and 8 give 6, not an island.
                                island = circDist >= RAYS / 3;
                            }
                        }
                    }
                }
            }
            // The island decision is recorded for every hazard that reaches this point.
            grid.wMap.put(hazard, island);

            // Clearance around the hazard
            if (layout != null && !island) {
                double baseRadius = RouteUtils.computeClearance(vessel, hazard);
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
                        // Distances are divided by layout.altitude, so the 0.25 tolerance is in
                        // unscaled units.
                        if (Math.hypot(x - hazard.x, y - hazard.y) / layout.altitude < size - 0.25) {
                            grid.cost[base + col] = (byte) 0;
                        }
                    }
                }
            } else {
                double radius = island
                        ? RouteUtils.computeClearance(vessel, hazard) * resolution
                        : RouteUtils.computeClearance(vessel, hazard) * resolution;
                // The obstacle is recorded with the same radius that is cleared on the grid.
                grid.sFlags.add(new Obstacle(hazard.x, hazard.y, radius));
                clearCircle(grid, hazard.x, hazard.y, radius);
            }

            if (island) {
                double closeCell = RouteUtils.computeClearance(vessel, hazard) * resolution;
                fillCircle(grid, grid.closedCells, 16, hazard.x, hazard.y, closeCell);
            }
        }

        MarkerLayout layoutResult = RouteUtils.computeLayout(chart, vessel, safety_depth, resolution);
        grid.uList.addAll(layoutResult.label);

        // Marker spans
        for (Polyline line : layoutResult.owner) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-marker-side-rules");
            }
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
                // Samples are at most 0.45 cell apart, but never closer than 1 unit. The circles
                // of radius swath + 0.75 cell therefore overlap with no gaps. Example: a 100-unit
                // segment at step 14.14 gives 16 steps and 17 circles, endpoints included.
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / Math.max(1.0, step * 0.45)));
                for (int j = 0; j <= steps; ++j) {
                    double t = (double) j / steps;
                    fillCircle(grid, grid.seen, 12, x0 + dx * t, y0 + dy * t, swath + step * 0.75);
                }
            }
        }

        // Side rules
        for (Ray ray : layoutResult.label) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-cardinal-side-rules");
            }
            shadeBlob(grid, ray);
        }

        // Marker boundaries
        for (Polyline boundary : layoutResult.cacheInput) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-marker-boundaries");
            }
            if (boundary == null || boundary.pointCount() < 2 || !boundary.intersects(window, swath)) {
                continue;
            }
            // Boundaries are recorded for later distance checks only when they reach within a
            // swath of the window.
            grid.tList.add(new PathDistance(boundary, swath));
            drawPolyline(grid, boundary, swath);
        }

        // Marker channels
        for (ChannelMarker channel : layoutResult.rawBytes) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-marker-channels");
            }
            drawStroke(grid, channel);
        }

        // Barriers
        for (Clearance barrier : chart.barriers) {
            if (vacancyChecker.isChanged()) {
                return Result.of("cancelled-rasterizing-barriers");
            }
            if (barrier == null || !barrier.allows(vessel)) {
                continue;
            }
            // The barrier is widened by the vessel swath plus its own radius, scaled by
            // resolution.
            double w = (vessel.requiredSwathWidth() + barrier.radius) * resolution;
            drawPolyline(grid, barrier.path, w);
        }

        for (int i = 0; i < n; ++i) {
            // A cell ends up flagged only if the flood reached it and its final cost is still
            // nonzero.
            grid.flagged[i] = (byte) (grid.marked[i] != 0 && grid.cost[i] != 0 ? 1 : 0);
        }
        return new Result(grid, seedCount, "", "", false);
    }

}
