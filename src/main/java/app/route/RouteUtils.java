/*
 * Plans a marine route between two positions and checks routes against detailed chart data, all
 * through static helpers. planRoute lays a Mercator grid over a corridor, fills it tile by tile
 * via buildStrategicMask and buildTile, flood-fills reachable deep water and searches it. It then
 * refines, repairs, attaches, simplifies and validates the coarse path with
 * buildHierarchicalRoute, repairCardinalRoute, extendRoute, simplifyRoute and planCompositeRoute
 * or planRouteWindows. Shared state lives in the RouteGrid arrays: buildStrategicMask resets them
 * and checkPortalGap marks them in place, so later attempts in a pass see what earlier ones ruled
 * out. Corridors widen over at most six passes, and cancellation is polled throughout.
 */
package app.route;

import static app.geo.GeoUtils.latToMercatorY;
import static app.geo.GeoUtils.lngToMercatorX;
import static app.geo.GeoUtils.mercatorYToLat;
import static app.geo.GeoUtils.xToLng;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import android.util.Log;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.ResultForwarder;
import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;

import app.ais.RecordComparator;

import app.chart.cache.ActiveRow;
import app.chart.cache.BottomSheet;
import app.chart.cache.ChartFile;
import app.chart.cache.ChartIndex;
import app.chart.cache.RequestScope;
import app.chart.cache.VisibleRowSet;

import app.geo.GeoUtils;
import app.geo.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public abstract class RouteUtils {

    // Corridor margins in metres tried in turn when the detailed section has no path.
    public static final double[] DISTANCE_LIMITS = {6000.0d, 10000.0d};

    /**
     * Returns the index of the first interior vertex whose turn is tighter than the required
     * radius, or -1 when every turn passes. For each triple it takes the circumradius R = a·b·c /
     * (2·|cross|) in Mercator units, where cross is twice the triangle area. It divides R by
     * lonScaleFactor at the vertex, adds 0.5 as slack and compares the result with the threshold.
     * Example: required 100 gives a threshold of 94. At latitude 60 the factor is 2, so a Mercator
     * radius of 180 yields 90.5 and that vertex is reported.
     */
    public static int findSharpCorner(List<LatLng> route, double required) {
        // Fewer than three points, or a required radius of about zero, leave no turn to test.
        if (route.size() < 3 || required <= 1e-6d) return -1;
        // The six percent allowance accepts turns only slightly tighter than asked; simplifyRoute
        // applies the same 0.94 factor in its own turn check.
        double threshold = required * 0.94d;
        for (int i = 1; i + 1 < route.size(); ++i) {
            LatLng previous = route.get(i - 1), current = route.get(i), next = route.get(i + 1);
            double ax = lngToMercatorX(previous.lng), ay = latToMercatorY(previous.lat);
            double bx = lngToMercatorX(current.lng), by = latToMercatorY(current.lat);
            double cx = lngToMercatorX(next.lng), cy = latToMercatorY(next.lat);
            double first = hypot(bx - ax, by - ay), second = hypot(cx - bx, cy - by);
            double direct = hypot(cx - ax, cy - ay);
            double cross = Math.abs((bx - ax) * (cy - ay) - (by - ay) * (cx - ax));
            // Nearly straight triples and legs shorter than one Mercator unit give no meaningful
            // circle, so they pass instead of being divided through.
            if (cross < 1e-6d || first < 1.0d || second < 1.0d || direct < 1.0d) continue;
            double radius = first * second * direct / (2.0d * cross);
            if (radius / lonScaleFactor(current.lat) + 0.5d < threshold) return i;
        }
        return -1;
    }

    /**
     * Spherical linear interpolation. The fraction is clamped to 0..1, and the central angle θ is
     * LatLng.distance divided by the mean Earth radius. The endpoints' unit vectors are blended
     * with weights sin((1−f)θ)/sinθ and sin(fθ)/sinθ, then converted back to degrees. Example:
     * from (0, 0) to (0, 90) at f = 0.5, θ is π/2 when distance is the great-circle length on that
     * radius. Both weights are then about 0.707 and the result is (0, 45).
     */
    public static LatLng interpolateGeodesic(LatLng first, LatLng second, double fraction) {
        fraction = Math.max(0d, Math.min(1d, fraction));
        if (fraction <= 0d) return first; if (fraction >= 1d) return second;
        double φ1 = toRadians(first.lat), λ1 = toRadians(first.lng);
        double φ2 = toRadians(second.lat), λ2 = toRadians(second.lng);
        double meters = LatLng.distance(first, second);
        // 6,371,008.8 m is the mean Earth radius; dividing by it turns metres into a central angle
        // in radians.
        double angular = meters / 6.3710088E06;
        // Coincident points have no arc to follow, so the start point is returned unchanged.
        if (angular < 1e-9d) return first;
        // A near-zero sine would make the weights blow up, so this branch blends the raw degrees
        // with Helpers.lerp instead.
        double sine = sin(angular); if (abs(sine) < 1e-12d) return new LatLng(Helpers.lerp(second.lat, first.lat, fraction, first.lat), Helpers.lerp(second.lng, first.lng, fraction, first.lng));
        double a = sin((1d - fraction) * angular) / sine, b = sin(fraction * angular) / sine;
        double x = a * cos(φ1) * cos(λ1) + b * cos(φ2) * cos(λ2);
        double y = a * cos(φ1) * sin(λ1) + b * cos(φ2) * sin(λ2);
        double z = a * sin(φ1) + b * sin(φ2);
        // atan2 of z against the horizontal length recovers the latitude without normalising the
        // blended vector, because atan2 needs only the ratio.
        double resolvedLat = toDegrees(atan2(z, hypot(x, y)));
        double resolvedLng = toDegrees(atan2(y, x));
        return new LatLng(resolvedLat, resolvedLng);
    }

    /**
     * Interpolates in Mercator space, so the point lies on the straight chart line between the
     * endpoints rather than on the great circle. Latitude comes back from the linearly blended
     * Mercator y, so a midpoint's latitude is not the plain average of the two latitudes.
     * planRoute uses it to densify coarse grid legs and planSection uses it to split sections,
     * both in chart terms.
     */
    public static LatLng interpolateLinear(LatLng first, LatLng second, double fraction) {
        fraction = Math.max(0d, Math.min(1d, fraction));
        if (fraction <= 0d) return first; if (fraction >= 1d) return second;
        double ax = lngToMercatorX(first.lng), ay = latToMercatorY(first.lat);
        double bx = lngToMercatorX(second.lng), by = latToMercatorY(second.lat);
        double lat = mercatorYToLat(ay + (by - ay) * fraction);
        double lng = xToLng(Helpers.lerp(bx, ax, fraction, ax));
        return new LatLng(lat, lng);
    }

    /**
     * A snap failure is a failed plan whose subtitle carries both the inside-safety-contour and
     * safe-snap-failed tokens. buildHierarchicalRoute responds by trying later anchors, and
     * planSection does not widen its corridor for it.
     */
    public static boolean isSnapFailure(RouteInstruction instruction) {
        return instruction != null && instruction.subtitle != null && instruction.subtitle.contains("inside-safety-contour") && instruction.subtitle.contains("safe-snap-failed");
    }

    /**
     * True when candidate is clearly larger than current: more than 0.5 ahead in absolute terms
     * and, unless current is about zero, at least 0.01 percent ahead in relative terms.
     * simplifyRoute passes the route length and the straight chord between two vertices. Example:
     * with current 10000, a candidate of 10000.6 fails the relative test, which needs 10001, while
     * 10002 passes. Non-finite values, a non-positive candidate or a negative current return
     * false.
     */
    public static boolean isDistinctScale(double candidate, double current) {
        return isFinite(candidate)
                && isFinite(current)
                && isFinite(1d)
                && !(candidate <= 0d)
                && !(current < 0d)
                && candidate > current + 0.5d && (current <= 1e-6d || candidate >= current * 1.0001d);
    }

    /**
     * Null, invalid and every type other than BUOY and BEACON are excluded.
     */
    public static boolean isBuoyOrBeacon(Hazard2 hazard) {
        return hazard != null && hazard.isValid() && (hazard.type == HazardType.BUOY || hazard.type == HazardType.BEACON);
    }

    /**
     * Tells whether the route between two vertices is far longer than their chord; simplifyRoute
     * passes the answer on as the longSpan flag. The route length gap must exceed 80 × reference
     * plus the chord passage and, unless the chord is about zero, be at least 1.35 times the
     * chord. Example with reference 1 and a chord of 200: a route of 300 passes (300 > 280 and 300
     * ≥ 270), while 270 fails the first test.
     */
    public static boolean isLargeGap(double gap, double passage, double reference) {
        if (!isFinite(gap) || !isFinite(passage) || !isFinite(reference) || gap <= 0d || passage < 0d || reference <= 0d) return false;
        if (gap <= 80d * reference + passage) return false;
        return passage <= 1e-6d || gap >= passage * 1.35d;
    }

    /**
     * Recognises failure text that marks a chart read as incomplete or too heavy, by the listed
     * Russian phrases and English tokens. buildTile, planSection and isMissingDetail use the
     * answer to decide whether a smaller area is worth trying. Null reads as empty and never
     * matches. planRouteWindows repeats the same list inline, so the two lists must change
     * together.
     */
    public static boolean isIncompleteText(String text) {
        // Locale.US keeps the lower-casing independent of the device locale; Cyrillic letters are
        // lowered by the same Unicode mapping.
        String normalized = text == null ? "" : text.toLowerCase(Locale.US);
        return normalized.contains("полностью прочитать")
                || normalized.contains("прочитан не полностью") || normalized.contains("слишком насыщен") || normalized.contains("слишком велик") || normalized.contains("слишком много") || normalized.contains("разделите переход") || normalized.contains("grid-budget") || normalized.contains("bounded-incomplete") || normalized.contains("memory") || normalized.contains("point-limit");
    }

    /**
     * Растеризует блок ячеек сетки по подробной карте; если карта прочитана не полностью,
     * делит блок пополам и обрабатывает половины по отдельности.
     */
    public static RouteLabel buildTile(RouteGrid grid, Bounds bounds, RouteBuilder actions, VesselSettings vessel, RouteChangeChecker cancellation, IssuerRegistry registry, final int depth) {
        // The block is given in grid columns and rows, and the chart is read for a padded Mercator
        // box around it. The pad is the swath width times grid.tolerance plus two cells. That is
        // wider than the coverage square tested at each edge cell, so the test is decided by data
        // read for this block. grid.tolerance acts as the metres-to-Mercator factor, as the
        // divisions by it elsewhere show. The RouteLabel's visible flag reports success, and its
        // rank counts chart reads, including those of split halves.
        double swept = vessel.requiredSwathWidth();
        double steps = grid.tolerance;
        double cell = grid.cellSize, pad = swept * steps + cell * 2.0d;
        // columnX and rowY give cell centres, so half a cell widens the box to the outer cell
        // edges before the pad is added.
        BoundingBox area = new BoundingBox(grid.columnX(bounds.left) - cell * 0.5d - pad, grid.rowY(bounds.top) - cell * 0.5d - pad, grid.columnX(bounds.right) + cell * 0.5d + pad, grid.rowY(bounds.bottom) + cell * 0.5d + pad);

        ChartIndex catalog = actions.repository.catalog;
        // settings is the copy that is validated and handed to routeForBounds; vessel itself is
        // still used for the rasterization below.
        VesselSettings settings = vessel.copy();
        String settingsError = settings.validationMessage();
        Chart tile;
        // The labelled block lets the duplicate-index case leave early with tile already set. The
        // checks run in order: settings, empty area, cancellation, then the detailed layer.
        select: {
            if (settingsError.length() != 0) {
                tile = Chart.failure(area, settingsError, "navigation-index-settings");
            } else if (area.isEmpty) {
                tile = Chart.failure(area, "Не задан участок подробной карты", "navigation-index-empty-window");
            } else if (cancellation.isChanged()) {
                tile = Chart.failure(area, "Расчет отменен", "navigation-index-cancelled");
            } else {
                // Only the BASE_DETAIL selection is read. With no rows, or with rows that are not
                // all present, the block fails in the else branch below instead of rasterizing
                // partial data.
                VisibleRowSet layer = catalog.selectRows("BASE_DETAIL");
                ArrayList<ActiveRow> entries = layer.visibleRows;
                if (!entries.isEmpty() && layer.allPresent) {
                    ChartFile indexed = null;
                    // At most one distinct external index may back the layer. Null, absent or
                    // unnamed rows are skipped, and a second file with a different sourcePath
                    // aborts with a failure that describes the layer. Several rows pointing at the
                    // same path are accepted.
                    for (ActiveRow entry : entries) {
                        if (entry == null || !entry.present) continue;
                        String name = entry.file;
                        if (name.length() == 0) continue;
                        ChartFile file = catalog.findChart(name);
                        if (file != null && file.external && file.layer != null) {
                            if (indexed != null && !indexed.sourcePath().equals(file.sourcePath())) {
                                tile = Chart.failure(area, "В наборе карты найдено несколько разных навигационных индексов", layer.describe());
                                break select;
                            }
                            indexed = file;
                        }
                    }
                    // Without an external index the repository reads the features for the area
                    // directly; with one, the index is queried and its result then augmented.
                    RequestScope indexes = actions.routeCalculator;
                    if (indexed == null) {
                        tile = actions.repository.routeForBounds(area, settings, cancellation, indexes);
                    } else {
                        try {
                            NavigationIndex index = indexes.openIndex(indexed);
                            tile = index.query(area, cancellation);
                            // Only a ready result is copied and extended; a failed query passes
                            // unchanged to the error handling below.
                            if (tile.isReady()) {
                                // The query result is copied so that the operator no-go zones and the low bridge
                                // inside the padded area can be added, and the copy replaces it.
                                Chart copy = Chart.mutableCopy(tile);
                                OperatorCatalog.collectOperators(copy, area);
                                BridgeRegistry.warnLowBridge(copy, area);
                                // The source text records the index layer name, cut to 96
                                // characters, its cell size and the area, for later diagnostics.
                                copy.source = "navigationIndex=true layer=" + BottomSheet.truncate(96, indexed.displayName()) + " tile=" + index.cellSize + "m bounds=" + area.format();
                                tile = new Chart(copy);
                            }
                        } catch (IOException e) {
                            Log.e("MfdClean", "navigation index read failed", e);
                            tile = Chart.failure(area, "Не удалось проверить навигационный индекс карты", "navigation-index-io=".concat(e.getClass().getSimpleName()));
                        } catch (RuntimeException e) {
                            Log.e("MfdClean", "navigation index decode failed", e);
                            tile = Chart.failure(area, "Навигационный индекс карты поврежден", "navigation-index-runtime=".concat(e.getClass().getSimpleName()));
                        }
                    }
                } else {
                    tile = Chart.failure(area, "Для автопрокладки отсутствует полный подробный слой карты", layer.describe());
                }
            }
        }

        // A cancel during the read is reported as a failed block, which buildStrategicMask returns
        // as its failed mask.
        if (cancellation.isChanged()) return new RouteLabel(false, "Расчет отменен", "strategic-tile-cancelled", 1, false);
        if (!tile.isReady()) {
            String error = tile.error;
            // A failed read with no coverage, no blockers and no incomplete-read marker counts as
            // an empty block. It succeeds with nothing marked, so its cells stay invalid and
            // closed.
            if (tile.coverage.isEmpty() && tile.blockerCount == 0 && !isIncompleteText(error + " " + tile.source)) return new RouteLabel(true, "", "", 1, false);
            String source = tile.describe();
            // Empty error text is replaced by a generic read failure, so the caller always has a
            // title to show.
            if (error.length() == 0) error = "Не удалось прочитать участок подробной карты";
            int width = bounds.right - bounds.left + 1, height = bounds.bottom - bounds.top + 1;
            // Splitting is tried only for incomplete reads, below depth 6, while the longer side
            // exceeds 1800 m (cells × cellSize / tolerance). Example: 100 columns of 40 Mercator
            // units with tolerance 2 give 2000 m, so the block is halved. 80 such columns give
            // 1600 m and the failure is returned.
            boolean incomplete = depth < 6 && isIncompleteText(error + " " + source) && Math.max(width, height) * grid.cellSize / grid.tolerance > 1800.0d;
            if (incomplete) {
                ArrayList<Bounds> children = new ArrayList<Bounds>();
                // A single cell cannot be halved. Its one child leaves children.size() at 1, which
                // falls through to the failure return.
                if (width <= 1 && height <= 1) children.add(bounds);
                else if (width >= height && width > 1) {
                    // The unsigned shift keeps the midpoint correct even if the sum overflows an
                    // int, and the first half includes middle. Example: columns 10..15 give middle
                    // 12 and halves 10..12 and 13..15.
                    int middle = (bounds.left + bounds.right) >>> 1;
                    children.add(new Bounds(bounds.left, bounds.top, middle, bounds.bottom));
                    children.add(new Bounds(middle + 1, bounds.top, bounds.right, bounds.bottom));
                } else {
                    int middle = (bounds.top + bounds.bottom) >>> 1;
                    children.add(new Bounds(bounds.left, bounds.top, bounds.right, middle));
                    children.add(new Bounds(bounds.left, middle + 1, bounds.right, bounds.bottom));
                }
                if (children.size() > 1) {
                    // rank starts at 1 for this block's own read and adds every child's reads. The
                    // first failed child ends the loop, and its failure is returned with the reads
                    // counted so far.
                    int rank = 1;
                    for (Bounds child : children) {
                        RouteLabel part = buildTile(grid, child, actions, vessel, cancellation, registry, depth + 1);
                        rank += part.rank; if (!part.visible) return new RouteLabel(false, part.label, part.tag, rank, part.required);
                    }
                    return new RouteLabel(true, "", "", rank, false);
                }
            }
            // The failure keeps the original error and source and sets the last flag, which
            // buildStrategicMask copies into its descriptor.
            return new RouteLabel(false, error, source, 1, true);
        }

        // Each finite, non-negative contour value is recorded in the shared registry under its
        // issuer, which is the label up to its last colon. The sorted sets gathered from all tiles
        // of one mask build are later summarised by computeAggregate and listed in
        // buildStrategicMask's report.
        if (tile.contours != null) {
            for (Contour contour : tile.contours) if (contour != null && isFiniteNumber(contour.value) && !(contour.value < 0d)) {
                String issuer = contour.label; int colon = issuer.lastIndexOf(':'); if (colon >= 0) issuer = issuer.substring(0, colon);
                Map<String, TreeSet<Double>> issuers = (Map<String, TreeSet<Double>>) registry.primary; TreeSet<Double> values = issuers.get(issuer); if (values == null) issuers.put(issuer, values = new TreeSet<Double>()); values.add(contour.value);
            }
        }
        // The safety depth for cardinal approach lines is the registry's aggregate for the
        // vessel's free-under-keel depth. It falls back to the larger of 2 m and that depth when
        // the aggregate is not finite.
        double reference = registry.computeAggregate(vessel.freeUnderKeel()); if (!isFiniteNumber(reference)) reference = Math.max(2d, vessel.freeUnderKeel());
        // Rays are built only with a finite reference and a positive scale. Each buoy or beacon
        // gets an approach line from cardinalApproachLine and a ray from cardinalRay; cardinalRay
        // returns null for every shape that is not cardinal, so only cardinal marks add rays.
        ArrayList<Ray> rays = new ArrayList<Ray>(); if (isFinite(reference) && isFinite(steps) && !(steps <= 0d)) for (Hazard2 hazard : tile.hazards) if (isBuoyOrBeacon(hazard)) { BuoyShape shape = hazard == null || hazard.shape == null ? BuoyShape.NONE : hazard.shape; Ray ray = cardinalRay(hazard, shape, steps, cardinalApproachLine(tile, hazard, shape, vessel, reference, steps)); if (ray != null) rays.add(ray); }
        // Padded tiles overlap, so one mark can be seen more than once. Rays are keyed by position
        // to 0.1 unit and by rounded direction, and a ray replaces the stored one only if shorter
        // by more than 0.01.
        for (Ray ray : rays) { String ownerIssuer = Math.round(ray.x * 10.0d) + ":" + Math.round(ray.y * 10.0d) + ":" + Math.round(ray.dx) + ":" + Math.round(ray.dy); Map<String, Ray> owners = (Map<String, Ray>) registry.secondary; Ray current = owners.get(ownerIssuer); if (current == null || ray.length + 0.01d < current.length) owners.put(ownerIssuer, ray); }

        // clearance is the half-side of the square that must be fully covered by chart data before
        // a cell counts as charted.
        int colMin = bounds.left, colMax = bounds.right, rowMin = bounds.top, rowMax = bounds.bottom; double clearance = vessel.requiredSwathWidth() * steps + cell * 0.5d;
        // Once a tile finds the destination inside a restricted area, grid.flagged stays set and
        // later tiles skip the test; planRoute then returns a no-go result.
        if (!grid.flagged) { LatLng end = grid.end; grid.flagged = Rasterizer.isInRestrictedArea(lngToMercatorX(end.lng), latToMercatorY(end.lat), tile.areas, vessel); }
        // Coverage sets both valid and open for the cell. Cells outside coverage stay closed,
        // which keeps uncharted water out of the search.
        for (int row = rowMin; row <= rowMax; ++row) { int rowIndex = row * grid.cols; double y = grid.rowY(row); for (int column = colMin; column <= colMax; ++column) { double x = grid.columnX(column); if (tile.isCovered(x - clearance, y - clearance, x + clearance, y + clearance)) grid.valid[rowIndex + column] = grid.open[rowIndex + column] = 1; } }
        for (ZoneSegment zone : tile.areas) {
            // A cancel here returns a visible result with nothing more marked; the caller sees the
            // cancel at its own next check.
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // Zones for which allows(vessel) is false are left out of the raster.
            if (zone == null || !zone.allows(vessel)) continue;
            // 5 - суша, 7 - запретные, марикультурные и охраняемые зоны, 1 - прочие зоны
            byte type = zone.zoneType == ZoneType.LAND ? (byte) 5 : (zone.zoneType == ZoneType.NO_GO || zone.zoneType == ZoneType.MARICULTURE || zone.zoneType == ZoneType.PROTECTED_AREA ? (byte) 7 : (byte) 1);
            // The block's bounds are passed to fillPolygon, and NaN as the depth, since zones
            // carry no depth value.
            grid.fillPolygon(zone.segments, zone.otherSegments, zone.bounds, bounds, type, Float.NaN);
        }
        for (DepthArea depthArea : tile.depthAreas) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // A depth area sets grid.dirty, which later stops buildStrategicMask from choosing a
            // catalog bit, and is filled as type 2 carrying its depth.
            if (depthArea == null || !depthArea.isValid()) continue; grid.dirty = true; float areaDepth = (float) depthArea.depth; grid.fillPolygon(depthArea.rings, depthArea.holes, depthArea.bounds, bounds, (byte) 2, areaDepth);
        }
        for (Contour contour : tile.contours) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // Contours are drawn as type 3 lines with their depth value and no extra width.
            grid.markPolyline(contour.line, 0d, bounds, (byte) 3, (float) contour.value);
        }
        for (Sample sample : tile.samples) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // Soundings only raise grid.maxCost, the deepest sample per cell, which
            // buildStrategicMask reset to negative infinity. Samples that fall outside this block
            // are ignored even though the padded read returned them.
            if (sample == null || !sample.isValid()) continue; float sampleDepth = (float) sample.depth; int x = grid.colFor(sample.easting); int y = grid.nearestRow(sample.northing); if (x >= colMin && x <= colMax && y >= rowMin && y <= rowMax) { int index = grid.index(x, y); if (sampleDepth > grid.maxCost[index]) grid.maxCost[index] = sampleDepth; }
        }
        for (Hazard2 hazard : tile.hazards) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            if (hazard == null || !hazard.isValid()) continue;
            // Hazards are only collected here, keyed by type, position and radius to 0.1 unit so
            // that overlapping tiles collapse duplicates. buildStrategicMask draws their discs
            // after every tile has been read.
            grid.entries.put(hazard.type.ordinal() + ":" + Math.round(hazard.x * 10.0d) + ":" + Math.round(hazard.y * 10.0d) + ":" + Math.round(hazard.radius * 10.0d), hazard);
        }
        for (Clearance barrier : tile.barriers) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // Only barriers that exceedsHeight reports against the vessel are marked, as type 1
            // lines widened by the swath plus the barrier radius.
            if (barrier == null || !barrier.exceedsHeight(vessel)) continue;
            double barrierClearance = (vessel.requiredSwathWidth() + barrier.radius) * steps;
            grid.markPolyline(barrier.path, barrierClearance, bounds, (byte) 1, Float.NaN);
        }
        return new RouteLabel(true, "", "", 1, false);
    }

    /**
     * Larger of two values, ignoring NaN and infinities; with both invalid it returns b unchanged.
     */
    public static double maxValid(double a, double b) {
        if (!isFiniteNumber(a)) return b;
        if (!isFiniteNumber(b)) return a;
        return Math.max(a, b);
    }

    /**
     * Nearest other hazard within maxDistance by squared Mercator distance. A candidate must beat
     * the current best by 1e-6, so among equally near ones the first in list order wins, and one
     * exactly at maxDistance is rejected. The source itself, compared by identity, and nulls are
     * skipped. Returns null when no hazard qualifies.
     */
    public static Hazard2 findNearest(Hazard2 source, ArrayList<Hazard2> hazards, double maxDistance) {
        Hazard2 nearest = null; double best = maxDistance * maxDistance;
        for (Hazard2 candidate : hazards) { if (candidate == null || candidate == source) continue; double dx = candidate.x - source.x, dy = candidate.y - source.y, distance = dx * dx + dy * dy; if (distance + 1e-6d < best) { best = distance; nearest = candidate; } }
        return nearest;
    }

    /**
     * Auto-routing entry: the hierarchical planner with progress sent to the forwarder and the
     * safety contour taken from the chart catalog.
     */
    public static RouteInstruction planLongRoute(LatLng start, LatLng destination, RouteBuilder routeBuilder,
            VesselSettings settings, RouteChangeChecker checker, ResultForwarder forwarder) {
        // The NaN last argument reaches buildStrategicMask as its contour, where NaN means the
        // contour is taken from the chart catalog.
        return planRoute(start, destination, routeBuilder, settings, checker, new ByteCursor(forwarder), Double.NaN);
    }

    /**
     * Runs up to six corridor passes, each wider than the last, with up to maxAttempts search
     * attempts over one grid inside each pass. A pass ends by returning a ready route, by
     * returning a failure that ends planning, or by breaking with a failure stored in lastFailure.
     * That stored failure is returned when no pass succeeds. childBudgetMs is passed to
     * buildStrategicMask as the forced contour depth, where NaN means none.
     */
    public static RouteInstruction planRoute(
            LatLng start,
            LatLng destination,
            RouteBuilder routeCalculator,
            VesselSettings settings,
            RouteChangeChecker cancelToken,
            ByteCursor localize,
            double childBudgetMs
    ) {
        // The first half-width is four swath widths plus 8 percent of the direct distance, kept
        // within 1200..8000 m. Later passes multiply it by 2.2 per pass up to 100 km. Example: 50
        // km direct with a 30 m swath gives 4120 m, then about 9064, 19941, 43870 and 96514 m, and
        // the sixth pass is capped at 100000 m.
        double directMeters = LatLng.distance(start, destination);
        double initialHalfWidth = Math.max(1200.0,
                Math.min(8000.0, settings.requiredSwathWidth() * 4.0 + 0.08 * directMeters));
        double maxHalfWidth = Math.max(initialHalfWidth, 100000.0);
        int windowCount = 0;
        RouteInstruction lastFailure = null;

        // Cancellation is checked before each pass, so a cancelled request reads no more chart
        // data.
        for (int pass = 0; pass < 6; pass++) {
            if (cancelToken.isChanged()) {
                return RouteInstruction.cancelled("hierarchical-cancelled-before-corridor");
            }
            double halfWidth = Math.min(maxHalfWidth, Math.pow(2.2, pass) * initialHalfWidth);
            // Progress for corridor preparation stays within 2..7 percent.
            reportProgress(localize, Math.min(7, pass + 2), pass + 1, 6,
                    "\u041f\u043e\u0434\u0433\u043e\u0442\u0430\u0432\u043b\u0438\u0432\u0430\u044e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043a\u043e\u0440\u0438\u0434\u043e\u0440");
            // One scale factor at the mean latitude converts metre distances into Mercator units
            // for the whole grid.
            double scale = lonScaleFactor((start.lat + destination.lat) * 0.5);
            double margin = halfWidth * scale;
            double startX = GeoUtils.lngToMercatorX(start.lng);
            double startY = GeoUtils.latToMercatorY(start.lat);
            double destinationX = GeoUtils.lngToMercatorX(destination.lng);
            double destinationY = GeoUtils.latToMercatorY(destination.lat);
            double left = Math.min(startX, destinationX) - margin;
            double top = Math.min(startY, destinationY) - margin;
            double right = Math.max(startX, destinationX) + margin;
            double bottom = Math.max(startY, destinationY) + margin;
            // The bounds are ordered again, so the box is valid whatever the signs of the margin
            // and coordinates.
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
            // The cell budget works out to 500,000 cells.
            int cellBudget = Math.max(20000, Math.min(500000, 500000));
            // The cell is the larger of two sizes. One is three quarters of the swath, kept within
            // 8..80 m and converted to Mercator units; the other is the size at which the box fits
            // the budget. Example: a 200000 × 150000 unit box has area 3e10, and 3e10 / 500000 =
            // 60000 gives cells of about 245 units.
            double cellSize = Math.max(Math.max(8.0, Math.min(80.0, settings.requiredSwathWidth() * 0.75)) * scale,
                    Math.sqrt(Math.max(1.0, width * height) / Math.max(1, cellBudget)));
            double originX = RouteGrid.snap(minX, startX, cellSize);
            double originY = RouteGrid.snap(minY, startY, cellSize);
            // At least five columns and rows; the +1 covers the partial cell at the far edge.
            int columnCount = Math.max(5, (int) Math.ceil((maxX - originX) / cellSize) + 1);
            int rowCount = Math.max(5, (int) Math.ceil((maxY - originY) / cellSize) + 1);
            // Coarsen the cells until the grid fits the cell budget.
            int growth = 0;
            long totalCells;
            while (true) {
                totalCells = (long) rowCount * columnCount;
                // Growth is limited to 128 steps of 3 percent, about a 44-fold increase in cell
                // size; a grid still over budget is rejected by the check below.
                if (totalCells <= cellBudget || growth++ >= 128) {
                    break;
                }
                cellSize *= 1.03;
                originX = RouteGrid.snap(minX, startX, cellSize);
                originY = RouteGrid.snap(minY, startY, cellSize);
                columnCount = Math.max(5, (int) Math.ceil((maxX - originX) / cellSize) + 1);
                rowCount = Math.max(5, (int) Math.ceil((maxY - originY) / cellSize) + 1);
            }
            RouteGrid grid;
            // A grid is built only with a finite positive cell size of at most 800 m (cellSize /
            // scale) and within the budget. Otherwise the loop stops with a grid-budget failure,
            // since a wider box can only need larger cells.
            if (isFinite(cellSize) && cellSize > 0.0 && !(cellSize / scale > 800.0) && totalCells <= cellBudget
                    && totalCells <= 2147483647L) {
                grid = new RouteGrid(start, destination, new BoundingBox(originX, originY, maxX, maxY), scale,
                        settings.requiredSwathWidth() * scale, cellSize, columnCount, rowCount);
            } else {
                grid = null;
            }
            if (grid == null) {
                // An earlier, more specific failure is kept in preference to the budget failure.
                if (lastFailure == null) {
                    lastFailure = RouteInstruction.of(
                            "\u0420\u0430\u0439\u043e\u043d \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0432\u0435\u043b\u0438\u043a \u0434\u043b\u044f \u0440\u0430\u0441\u0447\u0435\u0442\u0430 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435",
                            String.format(Locale.US, "strategic-grid-budget halfWidth=%.1f", halfWidth),
                            settings.freeUnderKeel(), Double.NaN, directMeters);
                }
                break;
            }

            // The mask reads the detailed chart for every tile of the grid; windowCount sums those
            // reads over all passes for the summary.
            Descriptor mask = buildStrategicMask(grid, routeCalculator, settings, cancelToken, localize, pass,
                    childBudgetMs);
            windowCount += mask.count;
            if (cancelToken.isChanged()) {
                return RouteInstruction.cancelled("hierarchical-cancelled-building-mask");
            }
            // A failed mask becomes lastFailure. When mask.hidden is set and the corridor can
            // still widen, the next pass is tried; otherwise planning ends with this failure.
            if (!mask.enabled) {
                String title = mask.name;
                if (title.length() == 0) {
                    title = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043a\u043e\u0440\u0438\u0434\u043e\u0440";
                }
                lastFailure = RouteInstruction.of(title, mask.path, settings.freeUnderKeel(), mask.weight,
                        directMeters);
                if (!mask.hidden || nearlyEqual(halfWidth, maxHalfWidth)) {
                    break;
                }
                continue;
            }

            String maskDetail = mask.path;
            int cols = grid.cols;
            int rows = grid.rows;
            // Clear a thin frame along the grid edges.
            int border = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
            byte[] safeMask = grid.seeds;
            byte[] waterMask = grid.open;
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
            // grid.safe receives the flood fill: every open seed cell starts it, and it spreads
            // over 4-neighbours through grid.addCandidate.
            byte[] connected = grid.safe;
            Arrays.fill(connected, (byte) 0);
            int cellCount = grid.cellCount;
            // The queue holds cellCount entries, so it relies on addCandidate marking a cell
            // before queuing it, so that each cell enters at most once.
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
                // Cancellation is polled every 2048 steps. A break leaves head below queued, which
                // skips the narrow-pass marking below.
                if ((steps++ & 0x7ff) == 0 && cancelToken.isChanged()) {
                    break;
                }
                int cell = queue[head++];
                int x = cell % cols;
                int y = cell / cols;
                if (x > 0) {
                    queued = grid.addCandidate(queued, cell - 1, queue);
                }
                if (x + 1 < cols) {
                    queued = grid.addCandidate(queued, cell + 1, queue);
                }
                if (y > 0) {
                    queued = grid.addCandidate(queued, cell - cols, queue);
                }
                if (y + 1 < rows) {
                    queued = grid.addCandidate(queued, cell + cols, queue);
                }
            }
            double gridCellSize = grid.cellSize;
            double gridScale = grid.tolerance;
            if (head >= queued) {
                // Mark cells squeezed between blocked cells on opposite sides.
                byte[] narrowMask = grid.inner;
                Arrays.fill(narrowMask, (byte) 0);
                // Only very dense grids look for narrow passes. A coastal, frontier or land-edge
                // cell goes into grid.inner when probe succeeds in both opposite directions along
                // any of the four axes. reach is 180 m in cells, kept within 2..5; example: 50 m
                // cells give ceil(3.6) = 4.
                if (grid.veryDense) {
                    int reach = clamp((int) Math.ceil(180.0 * gridScale / gridCellSize), 2, 5);
                    int checks = 0;
                    for (int cell = 0; cell < cellCount; cell++) {
                        if ((checks++ & 0x7ff) == 0 && cancelToken.isChanged()) {
                            break;
                        }
                        if ((grid.isCoastal(cell) || grid.isFrontier(cell) || grid.isLandEdge(cell))
                                && (grid.probe(cell, 1, 0, reach) && grid.probe(cell, -1, 0, reach)
                                || grid.probe(cell, 0, 1, reach) && grid.probe(cell, 0, -1, reach)
                                || grid.probe(cell, 1, 1, reach) && grid.probe(cell, -1, -1, reach)
                                || grid.probe(cell, 1, -1, reach) && grid.probe(cell, -1, 1, reach))) {
                            narrowMask[cell] = 1;
                        }
                    }
                }
            }
            if (cancelToken.isChanged()) {
                return RouteInstruction.cancelled("hierarchical-cancelled-finishing-mask");
            }

            double startGridX = GeoUtils.lngToMercatorX(start.lng);
            double startGridY = GeoUtils.latToMercatorY(start.lat);
            double destinationGridX = GeoUtils.lngToMercatorX(destination.lng);
            double destinationGridY = GeoUtils.latToMercatorY(destination.lat);
            int startCell = grid.cellIndex(startGridX, startGridY);
            int destinationCell = grid.cellIndex(destinationGridX, destinationGridY);
            // The destination was found inside a restricted area while the tiles were read. This
            // ends planning at once, without trying a wider corridor.
            if (grid.flagged) {
                return RouteInstruction.of(
                        "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u0437\u0430\u043f\u0440\u0435\u0442\u043d\u043e\u043c \u0440\u0430\u0439\u043e\u043d\u0435",
                        String.format(Locale.US, "strategic-destination-inside-no-go grid=%dx%d cell=%.1f %s",
                                cols, rows, gridCellSize, maskDetail),
                        settings.freeUnderKeel(), mask.weight, directMeters);
            }
            // An endpoint on a safe cell is used as it is. An unsafe endpoint moves to the nearest
            // safe cell, restricted to the other endpoint's region where that is known so that
            // both ends can be joined. The destination may move only with allowRestricted set, and
            // the start only with allowDrying set; each is passed as the expand argument of
            // findNearestPassableCell.
            boolean startSafe = grid.isSafe(startCell);
            boolean destinationSafe = grid.isSafe(destinationCell);
            Measurement startSnap;
            Measurement destinationSnap;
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
                // When neither end is safe, the start is snapped first with no region, and the
                // destination is then tied to the start's region if that snap succeeded.
                startSnap = findNearestPassableCell(grid, startGridX, startGridY, null, settings.allowDrying);
                destinationSnap = findNearestPassableCell(grid, destinationGridX, destinationGridY,
                        startSnap.isIndexed() ? grid.regionOf(startSnap.index) : null, settings.allowRestricted);
            }
            // A failed snap ends the pass loop with this failure; no wider corridor is tried.
            if (!startSnap.isIndexed() || !destinationSnap.isIndexed()) {
                // The title names whichever endpoint failed, the start taking precedence.
                String title = !startSnap.isIndexed()
                        ? "\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u0430\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432\u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0433\u043e \u043f\u043e\u043a\u0440\u044b\u0442\u0438\u044f \u0438\u043b\u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0432\u043e\u0434\u044b"
                        : "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432\u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0433\u043e \u043f\u043e\u043a\u0440\u044b\u0442\u0438\u044f \u0438\u043b\u0438 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0432\u043e\u0434\u044b";
                String detail = String.format(Locale.US,
                        "strategic-endpoint-blocked startSafe=%s destinationSafe=%s grid=%dx%d cell=%.1f %s",
                        Boolean.toString(startSnap.isIndexed()), Boolean.toString(destinationSnap.isIndexed()), cols, rows,
                        gridCellSize, maskDetail);
                lastFailure = RouteInstruction.of(title, detail, settings.freeUnderKeel(), mask.weight,
                        directMeters);
                break;
            }

            int destinationSnapCell = destinationSnap.index;
            // The grid route ends at the centre of the destination's snapped cell. When that cell
            // is not the destination's own, a separate terminal leg has to reach the real point.
            LatLng approachPoint = grid.cellToLatLng(destinationSnapCell);
            // Before any search, the terminal leg from the approach point to the destination is
            // tried on a local chart. Only a not-urgent result that names one of the three
            // terminal tokens ends planning here; any other outcome continues.
            if (!destinationSafe) {
                Chart terminalRoute = routeCalculator.buildRoute(approachPoint, destination, settings,
                        cancelToken);
                NavigationNotice terminal = Rasterizer.planTerminal(approachPoint, destination, terminalRoute,
                        settings, cancelToken, mask.weight);
                String preflight;
                if (!terminal.isUrgent) {
                    String terminalDetail = terminal.label;
                    if (terminalDetail == null) {
                        terminalDetail = "";
                    }
                    if (terminalDetail.contains("terminal-destination-inside-no-go")
                            || terminalDetail.contains("terminal-destination-not-water")
                            || terminalDetail.contains("terminal-no-reachable-water-approach")) {
                        // logToken turns the detail into a single space-free token for the
                        // diagnostic text.
                        preflight = logToken(terminalDetail);
                    } else {
                        preflight = "";
                    }
                } else {
                    preflight = "";
                }
                if (cancelToken.isChanged()) {
                    return RouteInstruction.cancelled("hierarchical-cancelled-terminal-preflight");
                }
                if (preflight.length() != 0) {
                    return RouteInstruction.of(
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0434\u043e\u0432\u0435\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0434\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0442\u043e\u0447\u043a\u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f",
                            "hierarchical-terminal-preflight ".concat(preflight), settings.freeUnderKeel(),
                            mask.weight, directMeters);
                }
            }

            // Without a safe start cell the search begins from the start coordinates.
            boolean reverseSearch = !startSafe && destinationSafe && settings.allowDrying;
            // The attempt count scales with the grid: ceil(sqrt(cellCount) / 24), kept within
            // 8..24. Example: 10000 cells give 5, raised to 8; 500000 cells give 30, capped at 24.
            int maxAttempts = Math.max(8, Math.min(24, (int) Math.ceil(Math.sqrt(Math.max(1, cellCount)) / 24.0)));
            // These track the start, which the reverse search may move. attemptFailure starts from
            // the pass's earlier failure, so a failure is stored even if no attempt records one.
            Measurement currentStartSnap = startSnap;
            RouteInstruction attemptFailure = lastFailure;
            int currentStartCell = startSnap.index;
            String refinementDetail = "";

            // Each attempt recomputes the edge distances and searches again. It continues to the
            // next attempt only after a flagged portal check, which changed the grid, or after
            // canConnect accepts a retry; every other outcome returns or breaks.
            attempts:
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                if (cancelToken.isChanged()) {
                    return RouteInstruction.cancelled("hierarchical-cancelled-before-global-a-star");
                }
                // Distance in cells from unsafe water, capped at 4.
                byte[] edgeDistance = grid.depth;
                // 127 stands for far from unsafe water. Only safe cells within four steps of an
                // unsafe cell get a smaller value.
                Arrays.fill(edgeDistance, (byte) 127);
                int[] frontier = new int[cellCount];
                int frontierSize = 0;
                // Every unsafe cell seeds the distance fill at 0.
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
                    if ((visits++ & 0xfff) == 0 && cancelToken.isChanged()) {
                        break;
                    }
                    int cell = frontier[next++];
                    int depth = edgeDistance[cell] & 0xff;
                    // Cells already at distance 4 are not expanded, which caps the fill.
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
                // In the reverse case the search gets no start cell (-1), but the start
                // coordinates and the true flag instead; its first cell becomes the start.
                if (reverseSearch) {
                    path = grid.findPath(-1, destinationSnapCell, startGridX, startGridY, true, cancelToken);
                } else {
                    path = grid.findPath(currentStartCell, destinationSnapCell, Double.NaN, Double.NaN, false,
                            cancelToken);
                }
                // The reverse search chose its own start cell, so the start snap distance is
                // recomputed, in metres, from the start coordinates to that cell's centre.
                if (path.length >= 2 && reverseSearch) {
                    currentStartCell = path[0];
                    double snap = Math.hypot(grid.columnX(currentStartCell % cols) - startGridX,
                            grid.rowY(currentStartCell / cols) - startGridY) / gridScale;
                    currentStartSnap = new Measurement(currentStartCell, snap);
                }
                ByteStreamReader portal;
                // findBridge returns a suspicious gap along the path, or null when the path has
                // none.
                if (path.length >= 2) {
                    portal = grid.findBridge(path);
                } else {
                    portal = null;
                }

                if (path.length >= 2) {
                    // A gap is checked against the detailed chart only with cells of at least 20
                    // m, and only while fewer than 16 checks have run in this pass;
                    // buildStrategicMask resets grid.count.
                    if (portal != null && !(gridCellSize / gridScale < 20.0) && grid.count < 16) {
                        grid.count++;
                        TextValue check = checkPortalGap(grid, portal, routeCalculator, settings, cancelToken, localize,
                                mask.weight);
                        if (cancelToken.isChanged()) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-verifying-path-portal");
                        }
                        // A flagged check changed the grid by adding goal cells or rejecting
                        // cells, so the search is run again.
                        if (check.flagged) {
                            reportProgress(localize, 56, attempt + 1, maxAttempts,
                                    "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435");
                            refinementDetail = check.text;
                            continue;
                        }
                    }
                } else {
                    TextValue check;
                    // With no grid path and the same limits, an optimistic search that may cross
                    // unsafe cells at a price looks for a gap that could be checked.
                    if (!(gridCellSize / gridScale < 20.0) && grid.count < 16) {
                        grid.count++;
                        int[] optimisticPath;
                        // The optimistic search runs only when both endpoints are interior cells;
                        // otherwise it produces no path.
                        if (grid.isInterior(currentStartCell) && grid.isInterior(destinationSnapCell)) {
                            // Optimistic A* that also crosses unsafe cells at a penalty.
                            float[] costSoFar = new float[cellCount];
                            float[] estimate = new float[cellCount];
                            int[] parents = new int[cellCount];
                            byte[] closed = new byte[cellCount];
                            Arrays.fill(costSoFar, Float.POSITIVE_INFINITY);
                            Arrays.fill(estimate, Float.POSITIVE_INFINITY);
                            Arrays.fill(parents, -1);
                            // The heap orders cells by estimate, the f-score. A cell may be queued
                            // again with a lower score, and the closed check below discards the
                            // stale entry.
                            IndexedHeap open = new IndexedHeap(cellCount, estimate, 0);
                            costSoFar[currentStartCell] = 0.0F;
                            estimate[currentStartCell] = grid.octileDistance(currentStartCell, destinationSnapCell);
                            // -2 marks the root for RouteGrid.tracePath.
                            parents[currentStartCell] = -2;
                            open.update(currentStartCell);
                            int expansions = 0;
                            while (true) {
                                if (open.size == 0) {
                                    optimisticPath = new int[0];
                                    break;
                                }
                                // Cancellation is polled every 2048 expansions, and a cancel
                                // yields an empty path.
                                if ((expansions++ & 0x7ff) == 0 && cancelToken.isChanged()) {
                                    optimisticPath = new int[0];
                                    break;
                                }
                                int current = open.pop();
                                if (current == destinationSnapCell) {
                                    optimisticPath = RouteGrid.tracePath(destinationSnapCell, parents);
                                    break;
                                }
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
                                        // A neighbour must be interior and not yet expanded; a
                                        // diagonal step also needs both orthogonal cells interior.
                                        int neighbor = grid.index(nx, ny);
                                        // Diagonal moves must not cut corners.
                                        if (closed[neighbor] != 0 || !grid.isInterior(neighbor)
                                                || !(dx == 0 || dy == 0 || grid.isInterior(grid.index(nx, cy))
                                                && grid.isInterior(grid.index(cx, ny)))) {
                                            continue;
                                        }
                                        // 1.4142135 is √2, the length of a diagonal move.
                                        float step = dx != 0 && dy != 0 ? 1.4142135F : 1.0F;
                                        float base = costSoFar[current];
                                        float stepCost;
                                        // Traversable cells cost grid.cellCost. Any other interior
                                        // cell costs a weight times the step length. The weight is
                                        // 2500 on a contour cell and 500 on land. A cell neither
                                        // known shallower than the threshold nor in the chosen
                                        // catalog bit weighs 4 if hard and 12 if not, and any
                                        // remaining cell weighs 8. Example: a diagonal step into
                                        // land adds 500 × 1.4142, about 707.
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
                                        // A neighbour is updated only when its cost drops by more
                                        // than 1e-5, which ignores float ties.
                                        if (!(1e-05F + candidate >= costSoFar[neighbor])) {
                                            parents[neighbor] = current;
                                            costSoFar[neighbor] = candidate;
                                            estimate[neighbor] = grid.octileDistance(neighbor, destinationSnapCell)
                                                    + candidate;
                                            open.update(neighbor);
                                        }
                                    }
                                }
                            }
                        } else {
                            optimisticPath = new int[0];
                        }
                        // The optimistic path's gap goes to checkPortalGap. No path, or no gap,
                        // gives an unflagged result, so the attempt falls through to the widening
                        // or failure steps below.
                        if (!cancelToken.isChanged() && optimisticPath.length >= 2) {
                            ByteStreamReader gap = grid.findBridge(optimisticPath);
                            if (gap == null) {
                                check = TextValue.of("detailed-portal-no-gap");
                            } else {
                                check = checkPortalGap(grid, gap, routeCalculator, settings, cancelToken, localize,
                                        mask.weight);
                            }
                        } else {
                            check = TextValue.of("detailed-portal-no-optimistic-path");
                        }
                    } else {
                        // Fine grids and an exhausted check limit skip the optimistic search
                        // altogether.
                        check = TextValue.of("detailed-portal-attempt-limit-or-fine-grid");
                    }
                    if (cancelToken.isChanged()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-recovering-portal");
                    }
                    if (check.flagged) {
                        reportProgress(localize, 56, attempt + 1, maxAttempts,
                                "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435");
                        refinementDetail = check.text;
                        continue;
                    }
                }

                // With no path, or a path whose gap was not confirmed, the attempt stops here when
                // the base detail is complete and a wider pass remains. The next pass then tries a
                // wider corridor.
                if ((path.length < 2 || portal != null) && routeCalculator.isBaseDetailComplete() && pass + 1 < 6
                        && !nearlyEqual(halfWidth, maxHalfWidth)) {
                    String detail = String.format(Locale.US,
                            "strategic-expand-after-portal pass=%d halfWidth=%.1f path=%d gap=%s", pass, halfWidth,
                            path.length, Boolean.toString(portal != null)) + " " + maskDetail;
                    attemptFailure = RouteInstruction.of(
                            "\u0420\u0430\u0441\u0448\u0438\u0440\u044f\u044e \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c\u044b\u0439 \u0440\u0430\u0439\u043e\u043d \u0434\u043b\u044f \u043f\u043e\u0438\u0441\u043a\u0430 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0433\u043e \u043e\u0431\u0445\u043e\u0434\u0430",
                            detail, settings.freeUnderKeel(), mask.weight, directMeters);
                    break;
                }

                if (path.length >= 2) {
                    // smoothPath reduces the cell path to turn cells. The first and last are
                    // replaced by the start cell's centre and by the approach point.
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
                    // Each coarse leg is cut into pieces of at most 5 km with interpolateLinear,
                    // dropping points closer than 0.5 m to the previous one. Example: a 12 km leg
                    // gets ceil(2.4) = 3 pieces, with points at one third, two thirds and its end.
                    ArrayList densified = new ArrayList<>();
                    if (!waypoints.isEmpty()) {
                        densified.add((LatLng) waypoints.get(0));
                        for (int i = 1; i < waypoints.size(); i++) {
                            LatLng from = (LatLng) waypoints.get(i - 1);
                            LatLng to = (LatLng) waypoints.get(i);
                            int sampleCount = Math.max(1, (int) Math.ceil(LatLng.distance(from, to) / 5000.0));
                            for (int j = 1; j <= sampleCount; j++) {
                                LatLng point;
                                if (j == sampleCount) {
                                    point = to;
                                } else {
                                    point = interpolateLinear(from, to, (double) j / sampleCount);
                                }
                                if (LatLng.distance((LatLng) Helpers.getFromEnd(densified, 1), point) >= 0.5) {
                                    densified.add(point);
                                }
                            }
                        }
                    }
                    reportProgress(localize, 58, 1, Math.max(1, densified.size() - 1),
                            "\u0423\u0442\u043e\u0447\u043d\u044f\u044e \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u043e \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u0435");
                    // Refinement replans each densified leg on the detailed chart; mask.weight is
                    // passed down to every section plan.
                    PathRequest refined = buildHierarchicalRoute(densified, grid, routeCalculator, settings, cancelToken,
                            localize, mask.weight);
                    if (cancelToken.isChanged()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-refining-route");
                    }
                    // restricted marks a built route here; the failure branch after this block
                    // reads the failed leg and the local failure instead.
                    if (refined.restricted) {
                        // Conflicts with the cardinal rays collected during the mask build
                        // (mask.items) are replanned before the destination is attached.
                        refined = repairCardinalRoute(refined, routeCalculator, settings, cancelToken,
                                mask.items);
                    }

                    if (refined.restricted) {
                        // The last argument is true when the destination's own cell was unsafe. In
                        // that case extendRoute uses the terminal planner and may end the route
                        // with a grey segment.
                        Result attachment = extendRoute(refined, destination, routeCalculator, settings,
                                cancelToken, mask.weight, !destinationSafe);
                        if (cancelToken.isChanged()) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-attaching-destination");
                        }
                        // owner carries the route, extended or not, and flag tells whether the
                        // attachment reached the target.
                        PathRequest attachedRoute = (PathRequest) attachment.owner;
                        ArrayList attachedWaypoints = attachedRoute.waypoints;
                        if (!attachment.flag) {
                            LatLng lastPoint = (LatLng) Helpers.getFromEnd(attachedWaypoints, 1);
                            String attachDetail = attachment.label;
                            String failureDetail = "hierarchical-exact-destination-failed " + attachDetail;
                            RouteInstruction attachFailure = RouteInstruction.of(
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0434\u043e\u0432\u0435\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0434\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0442\u043e\u0447\u043a\u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f",
                                    failureDetail, settings.freeUnderKeel(), attachedRoute.maxCost, directMeters);
                            // An unsafe destination with no reachable water approach ends planning
                            // at once instead of retrying.
                            if (!destinationSafe && attachDetail.contains("terminal-no-reachable-water-approach")) {
                                return RouteInstruction.of(
                                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e \u0434\u043e\u0432\u0435\u0441\u0442\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u0434\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0442\u043e\u0447\u043a\u0438 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f",
                                        "hierarchical-terminal-no-path ".concat(attachDetail), settings.freeUnderKeel(),
                                        attachedRoute.maxCost, directMeters);
                            }
                            attemptFailure = attachFailure;
                            // Otherwise canConnect decides whether another attempt may look for a
                            // different final approach; without that, the attempt loop ends.
                            if (grid.canConnect(lastPoint, destination, currentStartCell, destinationSnapCell, false)) {
                                reportProgress(localize, 96, attempt + 1, maxAttempts,
                                        "\u0418\u0449\u0443 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043f\u043e\u0434\u0445\u043e\u0434 \u043a \u0442\u043e\u0447\u043a\u0435 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
                                refinementDetail = failureDetail;
                                continue;
                            }
                            break;
                        }

                        reportProgress(localize, 96, 1, 1,
                                "\u0423\u0431\u0438\u0440\u0430\u044e \u043b\u0438\u0448\u043d\u0438\u0435 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u044b");
                        // simplifyRoute returns the very same object when it changes nothing, so
                        // the identity test below tells whether simplification applied.
                        Result simplified = simplifyRoute(attachment, routeCalculator, settings, cancelToken);
                        if (cancelToken.isChanged()) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-simplifying-route");
                        }
                        boolean simplificationApplied = simplified != attachment;
                        PathRequest simplifiedRoute = (PathRequest) simplified.owner;
                        ArrayList terminalWaypoints = new ArrayList<>(2);
                        // A start snapped more than 1 m from the real position gets a lead-in from
                        // the real start to the route's first point. Otherwise the route's
                        // segments are kept as the terminal part when they hold exactly two
                        // points.
                        if (currentStartSnap.value > 1.0 && !simplifiedRoute.waypoints.isEmpty()) {
                            terminalWaypoints.add(start);
                            terminalWaypoints.add((LatLng) simplifiedRoute.waypoints.get(0));
                        } else {
                            ArrayList segments = simplifiedRoute.segments;
                            if (segments.size() == 2) {
                                terminalWaypoints.addAll(segments);
                            }
                        }
                        LinkedHashSet warnings = new LinkedHashSet<>();
                        addSnapNote(warnings, currentStartSnap, true);
                        Measurement destinationWarning;
                        // When the attachment reached the destination itself, the destination note
                        // is suppressed by passing a zero distance.
                        if (simplified.flag) {
                            destinationWarning = new Measurement(destinationSnap.index, 0.0);
                        } else {
                            destinationWarning = destinationSnap;
                        }
                        addSnapNote(warnings, destinationWarning, false);
                        addRouteNotes(warnings, settings, simplifiedRoute.maxCost);
                        warnings.addAll(simplifiedRoute.tags);

                        // A simplification that breaks the turn radius falls back to the attached route.
                        int turnIndex = findSharpCorner(simplifiedRoute.waypoints, settings.turnRadius);
                        Result chosen;
                        PathRequest chosenRoute;
                        boolean fallbackAvailable;
                        // A sharp corner introduced by simplification sends the route back to the
                        // attached version, whose own corners are then checked. No further
                        // fallback is left after that.
                        if (turnIndex >= 1 && simplificationApplied) {
                            turnIndex = findSharpCorner(attachedWaypoints, settings.turnRadius);
                            chosen = attachment;
                            chosenRoute = attachedRoute;
                            fallbackAvailable = false;
                        } else {
                            fallbackAvailable = simplificationApplied;
                            chosenRoute = simplifiedRoute;
                            chosen = simplified;
                        }
                        // A remaining sharp corner is recorded as the failure, and canConnect on
                        // the points around the corner decides whether another attempt is worth
                        // it.
                        if (turnIndex >= 1) {
                            int afterIndex = turnIndex + 1;
                            ArrayList chosenWaypoints = chosenRoute.waypoints;
                            if (afterIndex < chosenWaypoints.size()) {
                                LatLng beforeTurn = (LatLng) chosenWaypoints.get(turnIndex - 1);
                                LatLng afterTurn = (LatLng) chosenWaypoints.get(afterIndex);
                                String turnDetail = Helpers.appendInt(turnIndex, "hierarchical-turn-radius-failed index=");
                                attemptFailure = RouteInstruction.of(
                                        "\u0418\u0442\u043e\u0433\u043e\u0432\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0435 \u0432\u044b\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0437\u0430\u0434\u0430\u043d\u043d\u044b\u0439 \u0440\u0430\u0434\u0438\u0443\u0441 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430",
                                        turnDetail, settings.freeUnderKeel(), chosenRoute.maxCost, directMeters);
                                if (!grid.canConnect(beforeTurn, afterTurn, currentStartCell, destinationSnapCell, false)) {
                                    break;
                                }
                                reportProgress(localize, 97, attempt + 1, maxAttempts,
                                        "\u0418\u0449\u0443 \u043f\u0440\u043e\u0445\u043e\u0434 \u0441 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u043c \u0440\u0430\u0434\u0438\u0443\u0441\u043e\u043c \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430");
                                refinementDetail = turnDetail;
                                continue;
                            }
                        }

                        List routePoints = chosenRoute.waypoints;
                        int splitIndex = chosen.depth;
                        boolean reverse = chosenRoute.reverse;
                        double contour = chosenRoute.maxCost;
                        NavAlert validation;
                        // A split index within the route means it ends with a separately planned
                        // terminal part, which planCompositeRoute checks separately; otherwise the
                        // whole route is checked in windows. Both checks allow 2048 points and
                        // windows of up to 48 km.
                        if (splitIndex >= 0 && splitIndex < routePoints.size() - 1) {
                            validation = planCompositeRoute(routePoints, splitIndex, routeCalculator, settings,
                                    cancelToken, null, 2048, contour, 48000.0, reverse);
                        } else {
                            validation = planRouteWindows(routePoints, routeCalculator, settings, cancelToken, null,
                                    2048, contour, 48000.0, null, reverse);
                        }
                        // Code 4 is the cancelled status, as the status names below show.
                        if (cancelToken.isChanged() || validation.code == 4) {
                            return RouteInstruction.cancelled("hierarchical-cancelled-final-validation");
                        }
                        PathRequest validatedRoute = chosenRoute;
                        Result validatedResult = chosen;
                        // If the simplified route fails validation, the attached route is
                        // validated instead, and its result replaces the first.
                        if (!validation.isWarning() && fallbackAvailable) {
                            int fallbackIndex = attachment.depth;
                            boolean fallbackReverse = attachedRoute.reverse;
                            double fallbackContour = attachedRoute.maxCost;
                            NavAlert fallback;
                            if (fallbackIndex >= 0 && fallbackIndex < attachedWaypoints.size() - 1) {
                                fallback = planCompositeRoute(attachedWaypoints, fallbackIndex, routeCalculator,
                                        settings, cancelToken, null, 2048, fallbackContour, 48000.0, fallbackReverse);
                            } else {
                                fallback = planRouteWindows(attachedWaypoints, routeCalculator, settings, cancelToken,
                                        null, 2048, fallbackContour, 48000.0, null, fallbackReverse);
                            }
                            validatedRoute = attachedRoute;
                            if (cancelToken.isChanged() || fallback.code == 4) {
                                return RouteInstruction.cancelled(
                                        "hierarchical-cancelled-validating-simplification-fallback");
                            }
                            validation = fallback;
                            validatedResult = attachment;
                        }

                        // Validation passes when isWarning() is true, and only then is the ready
                        // route built.
                        boolean safe = validation.isWarning();
                        ArrayList finalPoints = validatedRoute.waypoints;
                        if (safe) {
                            // totalDistance sums the grey destination tail (payload), the start
                            // lead-in and the main route.
                            double mainLength = pathLength(finalPoints);
                            double withTerminal = pathLength(terminalWaypoints) + mainLength;
                            double totalDistance = pathLength((ArrayList) validatedResult.payload) + withTerminal;
                            // A route of more than 2048 points is refused rather than returned.
                            if (finalPoints.size() > 2048) {
                                return RouteInstruction.of(
                                        "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u043e\u0432",
                                        "hierarchical-point-limit=" + finalPoints.size(), settings.freeUnderKeel(),
                                        validatedRoute.maxCost, directMeters);
                            }
                            reportProgress(localize, 100, densified.size() - 1, densified.size() - 1,
                                    "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d");
                            String summary = String.format(Locale.US,
                                    "autoGuide hierarchical ready corridorPass=%d halfWidth=%.1f grid=%dx%d cell=%.1f topologyPortals=%d verifiedPortals=%d portalAttempts=%d broadRecovery=%s coarseNodes=%d coarsePoints=%d refinedPoints=%d windows=%d broadSections=%d detailSections=%d distance=%.1f direct=%.1f startSnap=%.1f destinationSnap=%.1f contour=%.2f destinationAttach=%s start=%.6f,%.6f destination=%.6f,%.6f",
                                    pass, halfWidth, cols, rows, gridCellSize, grid.countInner(),
                                    grid.countGoals(), grid.count,
                                    Boolean.toString(grid.dirty), path.length, densified.size(),
                                    finalPoints.size(), windowCount, validatedRoute.mode,
                                    validatedRoute.limit, totalDistance, directMeters,
                                    currentStartSnap.value,
                                    validatedResult.flag
                                            ? pathLength((ArrayList) validatedResult.payload)
                                            : destinationSnap.value,
                                    validatedRoute.maxCost, validatedResult.label, start.lat, start.lng,
                                    destination.lat, destination.lng);
                            return new RouteInstruction(1, validatedRoute.waypoints, terminalWaypoints,
                                    (ArrayList) validatedResult.payload, validatedResult.depth, validatedRoute.reverse,
                                    new ArrayList<>(warnings),
                                    "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d \u0433\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u044b\u043c \u0438 \u0434\u0435\u0442\u0430\u043b\u044c\u043d\u044b\u043c A*",
                                    summary, false, settings.freeUnderKeel(), validatedRoute.maxCost, totalDistance,
                                    directMeters);
                        }
                        // The segment index is clamped to 0..size-2 so that get(segment + 1) stays
                        // in range. A negative validation.index therefore reports the first leg.
                        int segment = Math.max(0, Math.min(finalPoints.size() - 2, validation.index));
                        LatLng segmentStart = (LatLng) finalPoints.get(segment);
                        LatLng segmentEnd = (LatLng) finalPoints.get(segment + 1);
                        int status = validation.code;
                        // Maps the validation codes to names for the detail: 1 SAFE, 2 UNSAFE, 3
                        // MISSING_DETAIL, 4 CANCELLED, 5 INVALID, and any other code null.
                        String statusName = status != 1
                                ? status != 2
                                ? status != 3
                                ? status != 4 ? status != 5 ? "null" : "INVALID"
                                : "CANCELLED" : "MISSING_DETAIL" : "UNSAFE" : "SAFE";
                        String validationDetail = "hierarchical-final-validation-failed " + statusName + " segment="
                                + segment + " " + validation.detail;
                        attemptFailure = RouteInstruction.of(
                                "\u0418\u0442\u043e\u0433\u043e\u0432\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0435 \u043f\u0440\u043e\u0448\u0435\u043b \u043f\u043e\u043b\u043d\u0443\u044e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438",
                                validationDetail, settings.freeUnderKeel(), validatedRoute.maxCost, directMeters);
                        // Another attempt is made only when the failure names a segment and
                        // canConnect accepts that segment's endpoints.
                        if (validation.index >= 0
                                && grid.canConnect(segmentStart, segmentEnd, currentStartCell, destinationSnapCell, false)) {
                            reportProgress(localize, 97, attempt + 1, maxAttempts,
                                    "\u0418\u0449\u0443 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e\u0441\u043b\u0435 \u0438\u0442\u043e\u0433\u043e\u0432\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
                            refinementDetail = validationDetail;
                            continue;
                        }
                        break;
                    }

                    // Refinement failed. The failed leg's endpoints and the local failure's
                    // subtitle go into the diagnostic. canConnect on that leg, told whether the
                    // failure came from missing detail, decides whether to retry.
                    LatLng legStart = refined.startOperator;
                    LatLng legEnd = refined.endOperator;
                    String failedLeg;
                    if (legStart != null && legEnd != null) {
                        failedLeg = String.format(Locale.US, "failedLeg=%.6f,%.6f..%.6f,%.6f", legStart.lat,
                                legStart.lng, legEnd.lat, legEnd.lng);
                    } else {
                        failedLeg = "failedLeg=-";
                    }
                    RouteInstruction localFailure = refined.profile;
                    String localDetail = localFailure == null ? "-" : localFailure.subtitle;
                    StringBuilder builder = Helpers.buildString("hierarchical-refinement-failed pass=", pass,
                            " attempt=", attempt, " ");
                    builder.append(failedLeg).append(" ").append(maskDetail).append(" local={");
                    String refinementFailure = Helpers.appendTwo(builder, localDetail, "}");
                    String title = localFailure == null
                            ? "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430"
                            : localFailure.title;
                    attemptFailure = RouteInstruction.of(title, refinementFailure, settings.freeUnderKeel(),
                            mask.weight, directMeters);
                    if (legStart != null && legEnd != null) {
                        boolean missingDetail = isMissingDetail(localFailure);
                        if (grid.canConnect(legStart, legEnd, currentStartCell, destinationSnapCell, missingDetail)) {
                            reportProgress(localize, 56, attempt + 1, maxAttempts,
                                    "\u0418\u0449\u0443 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u043f\u043e\u0441\u043b\u0435 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438");
                            refinementDetail = refinementFailure;
                            continue;
                        }
                    }
                    break;
                }

                // The search found no path and no step asked for a retry. The failure records the
                // grid, both snaps, the cells around both endpoints and the last refinement
                // failure.
                StringBuilder builder = new StringBuilder().append(String.format(Locale.US,
                        "strategic-no-path pass=%d attempt=%d grid=%dx%d cell=%.1f halfWidth=%.1f startSnap=%.1f destinationSnap=%.1f %s %s",
                        pass, attempt, cols, rows, gridCellSize, halfWidth, currentStartSnap.value,
                        destinationSnap.value, grid.describeRoute(currentStartCell, destinationSnapCell),
                        Helpers.newBuilder(maskDetail, " ")
                                .append("start3x3=" + grid.describeCell(currentStartCell) + " destination3x3="
                                        + grid.describeCell(destinationSnapCell))
                                .toString()));
                String previousRefinement = "";
                if (refinementDetail.length() != 0) {
                    previousRefinement = " previousRefinement={" + refinementDetail + "}";
                }
                attemptFailure = RouteInstruction.of(
                        "\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043f\u0440\u043e\u0445\u043e\u0434 \u0432 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u0445 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d",
                        builder.append(previousRefinement).toString(), settings.freeUnderKeel(), mask.weight,
                        directMeters);
                break;
            }

            // The pass's final failure becomes the overall one, and the pass at maximum width ends
            // the loop.
            lastFailure = attemptFailure;
            if (nearlyEqual(halfWidth, maxHalfWidth)) {
                break;
            }
        }
        if (lastFailure != null) {
            return lastFailure;
        }
        // Reached only when no pass stored any failure.
        return RouteInstruction.of(
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0446\u0435\u043b\u044c\u043d\u044b\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442",
                "hierarchical-no-result", settings.freeUnderKeel(), Double.NaN, directMeters);
    }

    /** True when a local failure came from chart detail that could not be read in full. */
    public static boolean isMissingDetail(RouteInstruction failure) {
        // Title and subtitle are joined so that either one can carry the incomplete-read marker.
        return failure != null && isIncompleteText(failure.title + " " + failure.subtitle);
    }

    /**
     * Determines whether a point must be treated as impassable according to the declared
     * vessel parameters.
     */
    public static boolean isBlocked(double mx, double my, double draft, Chart chart, VesselSettings settings) {
        // A point is blocked when it lies inside a zone that passes both isNavigable and
        // allows(settings), or inside a valid depth area shallower than the larger of 2 m and
        // draft. Bounding boxes are tested before polygons, so most areas are skipped cheaply. A
        // null chart blocks nothing.
        if (chart == null) return false;
        for (ZoneSegment a : chart.areas)
        {
            if (a == null || !a.isNavigable() || !a.allows(settings)) continue;
            if (a.bounds.contains(mx, my) && isInsidePolygons(mx, my, a.segments))
                return true;
        }
        for (DepthArea area : chart.depthAreas)
        {
            if (area == null || !area.isValid() || !isBelowMinimum(area.depth, draft)) continue;
            if (!area.bounds.contains(mx, my) || !isInsidePolygons(mx, my, area.rings)) continue;
            return true;
        }
        return false;
    }

    /** Point-in-multi-polygon by ray casting. */
    public static boolean isInsidePolygons(double mx, double my, List<Polyline> polygons) {
        // Even-odd test over the list: each polygon containing the point flips the result. A point
        // inside an outer ring and also inside a ring drawn within it therefore counts as outside.
        // Null rings, rings under three points and rings whose bounds miss the point are skipped,
        // and a null list gives false.
        if (polygons == null) return false;
        boolean inside = false;
        for (Polyline p : polygons)
        {
            if (p == null || p.pointCount() < 3 || !p.bounds.contains(mx, my)) continue;
            int j = p.pointCount() - 1;
            boolean crossed = false;
            for (int i = 0; i < p.pointCount(); j = i++)
            {
                double xi = p.xAt(i), yi = p.yAt(i);
                double xj = p.xAt(j), yj = p.yAt(j);
                // An edge counts only when exactly one end lies above my. Horizontal edges
                // therefore never reach the division, and a vertex on the ray is counted once.
                if (((yi > my) != (yj > my)) &&
                    mx < (xj - xi) * (my - yi) / (yj - yi) + xi)
                    crossed = !crossed;
            }
            if (crossed) inside = !inside;
        }
        return inside;
    }

    /**
     * Longitude scaling stops at 80 degrees and latitude scaling at 85, which bounds both factors
     * near the poles.
     */
    private static final double MAX_SCALE_LAT = 80.0;
    private static final double MAX_SCALE_LAT_Y = 85.0;

    /**
     * The factor 1/cos(lat) turns metres into Mercator units at a latitude. The latitude is
     * clamped to ±80 degrees, so the factor never exceeds about 5.76; 0.1736481777 is cos 80°.
     * Example: latitude 60 gives 2.
     */
    public static double lonScaleFactor(double lat) {
        double l = Math.max(-MAX_SCALE_LAT, Math.min(MAX_SCALE_LAT, lat));
        return 1.0 / Math.max(0.1736481777, Math.abs(Math.cos(Math.toRadians(l))));
    }

    /**
     * The same 1/cos(lat) factor with the clamp at ±85 degrees, up to about 11.47; 0.0871557 is
     * cos 85°. createCandidate and planRouteWindows pad their windows with it.
     */
    public static double latScaleFactor(double lat) {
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
        // path collects the result, and turnMarkers takes the approach markers of the first
        // planned leg. Labels, the straight and planned counts, audible and maxScale are merged
        // from each planned part into the returned PathRequest. Any failing leg or seam returns a
        // failed request at once.
        ArrayList<LatLng> path = new ArrayList<>();
        java.util.ArrayList<LatLng> turnMarkers = new java.util.ArrayList<>(2);
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        int planned = 0, straight = 0;
        boolean audible = false;
        double maxScale = mercatorScale;
        // Progress runs from 58 to 97 percent over the legs. Example: with 4 legs, leg 2 gives
        // round(19.5) = 20, so 78.
        int totalLegs = Math.max(1, points.size() - 1);
        for (int i = 1; i < points.size(); i++)
        {
            if (cancel.isChanged())
                return PathRequest.createDefault(
                        RouteInstruction.cancelled("hierarchical-cancelled-local-leg"),
                        points.get(i - 1), points.get(i));
            reportProgress(monitor, (int) Math.round(i * 39.0 / Math.max(1, totalLegs)) + 58,
                    i, totalLegs, "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0443\u0447\u0430\u0441\u0442\u043e\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430");
            LatLng legStart = points.get(i - 1);
            LatLng legEnd = points.get(i);
            List<LatLng> legPath;
            RouteInstruction part = null;
            boolean clear = false;
            // A null endpoint skips the straight test, leaving clear false, so the leg is planned.
            if (legStart != null && legEnd != null)
            {
                // Walk the grid cells along the straight line between the two points.
                int startCell = grid.cellIndex(GeoUtils.lngToMercatorX(legStart.lng),
                        GeoUtils.latToMercatorY(legStart.lat));
                int endCell = grid.cellIndex(GeoUtils.lngToMercatorX(legEnd.lng),
                        GeoUtils.latToMercatorY(legEnd.lat));
                int cols = grid.cols;
                int startI = startCell % cols, startJ = startCell / cols;
                int endI = endCell % cols, endJ = endCell / cols;
                int di = endI - startI, dj = endJ - startJ;
                // The line is sampled twice per cell of its longer extent. Example: 3 columns and
                // 1 row apart give 6 samples.
                int steps = Math.max(1, Math.max(Math.abs(di), Math.abs(dj)) * 2);
                int lastI = startI, lastJ = startJ;
                clear = true;
                for (int s = 0; s <= steps; s++)
                {
                    double ff = s / (double) steps;
                    int x = clamp((int) Math.round(startI + di * ff), 0, cols - 1);
                    int y = clamp((int) Math.round(startJ + dj * ff), 0, grid.rows - 1);
                    // Any sample cell for which isPassable is true ends the straight case. A
                    // diagonal step also checks both corner cells, so the line cannot slip between
                    // two cells.
                    if (grid.isPassable(grid.index(x, y)) ||
                        (x != lastI && y != lastJ &&
                         (grid.isPassable(grid.index(x, lastJ)) ||
                          grid.isPassable(grid.index(lastI, y)))))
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
                // The first leg allows restricted water and the last allows drying, through
                // planSection's allowRestricted and allowDrying arguments.
                boolean requiresDock = i == 1;
                boolean finalTarget = i == points.size() - 1;
                part = planSection(legStart, legEnd, navigator, vessel, cancel,
                        mercatorScale, 0, requiresDock, finalTarget, true);
                // A leg that failed only because its end could not be snapped is retried to later
                // points within 10 km of the leg start, skipping the bad anchor. Success moves i
                // to that point; a different failure ends the search.
                if (!part.isComplexTurn() && isSnapFailure(part))
                {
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
                    // Any failed leg fails the whole refinement with that leg's own result.
                    return PathRequest.createDefault(part, legStart, legEnd);
                }
            }

            // Only the first leg's approach markers are kept, and only when its part has two
            // arrows.
            if (path.isEmpty() && part != null && part.hasTwoArrows())
                turnMarkers.addAll(part.arrows);
            // The first leg, and every leg when there is no turn radius, is appended directly; the
            // shared anchor is dropped by the 0.5 m distinct-point rule.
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
                // The seam is the junction with one point on each side, and its chart is read
                // between the two outer points.
                LatLng previousAnchor = (LatLng) Helpers.getFromEnd(path, 2);
                LatLng junctionAnchor = (LatLng) Helpers.getFromEnd(path, 1);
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
                // When the seam passes and more context exists, a four-point candidate that drops
                // the junction is checked on a chart read around all four points with at least 50
                // m of margin. It replaces the seam only when it is shorter by more than 0.5 m
                // than the current joint plus both context legs.
                if (jointPart.isComplexTurn() && path.size() >= 3 && legPath.size() >= 3) {
                    LatLng firstContext = (LatLng) Helpers.getFromEnd(path, 3);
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
                        // The junction and the previous anchor leave the path. The wider route
                        // continues from the first context point, which is now the last point, and
                        // the new leg resumes at its fourth point.
                        int previousIndex = path.size() - 1;
                        path.remove(previousIndex);
                        path.remove(previousIndex - 1);
                        for (int k = 1; k < wideJoint.primaryNames.size(); k++) {
                            addDistinctPoint(path, (LatLng) wideJoint.primaryNames.get(k));
                        }
                        for (int k = 3; k < legPath.size(); k++) {
                            addDistinctPoint(path, legPath.get(k));
                        }
                        simplified = true;
                    }
                }
                boolean attached = false;
                // A failed seam is replanned from the previous anchor to the leg's end, and that
                // plan replaces both the junction and the new leg.
                if (!jointPart.isComplexTurn()) {
                    String jointReason = logToken(jointPart.subtitle);
                    RouteInstruction jointRecovery = planSection(previousAnchor,
                            legEnd, navigator, vessel, cancel, mercatorScale, 0,
                            false, i == points.size() - 1, true);
                    if (jointRecovery.isComplexTurn()) {
                        List<LatLng> recoveryLeg = jointRecovery.primaryNames;
                        if (recoveryLeg.size() >= 2) {
                            // With only two points, the previous anchor is the path's start, so
                            // the junction is replaced by the recovery leg directly.
                            if (path.size() == 2) {
                                path.remove(path.size() - 1);
                                for (int k = 1; k < recoveryLeg.size(); k++) {
                                    addDistinctPoint(path, recoveryLeg.get(k));
                                }
                                attached = true;
                            } else {
                                // Otherwise the new seam at the previous anchor is checked with
                                // one more context point before it. Success replaces the last two
                                // points with the seam route followed by the rest of the recovery
                                // leg.
                                LatLng firstContext = (LatLng) Helpers.getFromEnd(path, 3);
                                ArrayList<LatLng> seamCandidate = new ArrayList<>();
                                seamCandidate.add(firstContext);
                                seamCandidate.add(previousAnchor);
                                seamCandidate.add(recoveryLeg.get(1));
                                Chart rawSeamRecovery = navigator.buildRoute(
                                        firstContext, recoveryLeg.get(1), vessel, cancel);
                                RouteInstruction seamRecovery = Rasterizer.checkFragment(
                                        seamCandidate, rawSeamRecovery, vessel, mercatorScale, cancel);
                                if (seamRecovery.isComplexTurn()) {
                                    path.remove(path.size() - 1);
                                    path.remove(path.size() - 1);
                                    for (int k = 1; k < seamRecovery.primaryNames.size(); k++) {
                                        addDistinctPoint(path, (LatLng) seamRecovery.primaryNames.get(k));
                                    }
                                    for (int k = 2; k < recoveryLeg.size(); k++) {
                                        addDistinctPoint(path, recoveryLeg.get(k));
                                    }
                                    attached = true;
                                } else {
                                    jointPart = RouteInstruction.of(jointPart.title,
                                            "initial=" + jointReason + " recovery-seam=" + logToken(seamRecovery.subtitle),
                                            vessel.freeUnderKeel(), mercatorScale,
                                            LatLng.distance(previousAnchor, nextAnchor));
                                }
                            }
                            // The recovery replaces part and legPath, so the labels and flags
                            // merged below come from it.
                            if (attached) {
                                part = jointRecovery;
                                legPath = recoveryLeg;
                            }
                        } else {
                            jointPart = RouteInstruction.of(jointPart.title,
                                    "initial=" + jointReason + " recovery=" + logToken(jointRecovery.subtitle),
                                    vessel.freeUnderKeel(), mercatorScale,
                                    LatLng.distance(previousAnchor, nextAnchor));
                        }
                    } else {
                        jointPart = RouteInstruction.of(jointPart.title,
                                "initial=" + jointReason + " recovery=" + logToken(jointRecovery.subtitle),
                                vessel.freeUnderKeel(), mercatorScale,
                                LatLng.distance(previousAnchor, nextAnchor));
                    }
                    // A seam that could not be recovered fails the whole route with both reasons
                    // combined.
                    if (!attached) {
                        return PathRequest.createDefault(jointPart, previousAnchor, nextAnchor);
                    }
                }
                // The ordinary seam: the junction is removed and the checked joint is appended
                // after its first point. The new leg continues from its third point, the first one
                // the joint does not cover.
                if (!simplified && !attached) {
                    path.remove(path.size() - 1);
                    for (int k = 1; k < jointPart.primaryNames.size(); k++)
                        addDistinctPoint(path, (LatLng) jointPart.primaryNames.get(k));
                    for (int k = 2; k < legPath.size(); k++)
                        addDistinctPoint(path, legPath.get(k));
                }
            }
            // Straight legs have no part and add nothing. Planned legs add their labels, set
            // audible if directional, and raise maxScale from startLongitude.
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
        // With no reference the route is returned unchanged. Each of up to eight passes finds the
        // first conflict with the reference and widens a section of anchors around it. It replans
        // that section with restricted and drying water forbidden and splices the replacement in.
        // A section that cannot be replanned, or that still conflicts, fails the route.
        if (reference == null || reference.isEmpty()) return route;
        ArrayList<LatLng> anchors = new ArrayList<>(route.waypoints);
        LinkedHashSet<String> labels = route.tags;
        ArrayList<LatLng> markers = route.segments;
        for (int pass = 0; pass < 8; pass++)
        {
            if (cancel.isChanged())
                return PathRequest.createDefault(
                        RouteInstruction.cancelled("hierarchical-cardinal-repair-cancelled"),
                        null, null);
            // buildRouteResult returns null when no conflict remains, and the route is then
            // rebuilt with copied markers and labels.
            ByteCursor conflict = buildRouteResult(anchors, reference);
            if (conflict == null)
                return PathRequest.createFromParts(anchors, new ArrayList<>(markers),
                        new LinkedHashSet<>(labels), route.maxCost, route.mode,
                        route.limit, route.reverse);
            // The conflict position is floored at 0 for the backward walk, while the forward walk
            // starts at position + 1.
            int sample = Math.max(0, conflict.position);
            RouteBounds problem = (RouteBounds) conflict.source;
            // The conflict's RouteBounds supplies the centre (minLongitude, minLatitude), and
            // maxLatitude supplies the radius, enlarged by a quarter.
            double searchRadius = problem.maxLatitude * 1.25;

            // Widen the section around the conflict point in both directions.
            double centerX = problem.minLongitude, centerY = problem.minLatitude;
            // The section grows outward from the conflict while anchors stay within the radius,
            // then by one more anchor on each side. Example: a conflict at 5 with anchors 4 and 6
            // inside and 3 and 7 outside gives areaStart 2 and areaEnd 8.
            int areaStart = sample;
            while (areaStart > 0)
            {
                LatLng candidate = anchors.get(areaStart);
                double dx = GeoUtils.lngToMercatorX(candidate.lng) - centerX;
                double dy = GeoUtils.latToMercatorY(candidate.lat) - centerY;
                if (!(Math.hypot(dx, dy) <= searchRadius)) break;
                areaStart--;
            }
            areaStart = Math.max(0, areaStart - 1);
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
                return failedMarkPassage(anchors, areaStart, areaEnd, vessel,
                        route.maxCost, "cardinal-repair-missing-outside-anchors");

            List<LatLng> replacementAnchors = anchors.subList(areaStart, areaEnd + 1);
            ArrayList<LatLng> replacementReference =
                    new ArrayList<>(replacementAnchors);
            // The patch chart covers the section with at least 1500 m of margin.
            BoundingBox area = computeSearchBounds(replacementReference, vessel,
                    1500.0);
            Chart patch = navigator.routeForBounds(area, vessel, cancel);
            // The copy forbids restricted and drying water for this replan only.
            VesselSettings patchSettings = vessel.copy();
            patchSettings.allowRestricted = false;
            patchSettings.allowDrying = false;
            RouteInstruction local = Rasterizer.planRoute(replacementReference.get(0),
                    (LatLng) Helpers.getFromEnd(replacementReference, 1), patch,
                    patchSettings, cancel, route.maxCost);
            if (cancel.isChanged())
                return PathRequest.createDefault(
                        RouteInstruction.cancelled("hierarchical-cardinal-replan-cancelled"),
                        replacementReference.get(0),
                        (LatLng) Helpers.getFromEnd(replacementReference, 1));
            List<LatLng> replacement = local.primaryNames;
            RouteBounds side = null;
            // A successful replan on a ready patch is checked against the side regions that
            // computeLayout derives from the patch. findNearestSegment returning a segment means
            // the replacement still conflicts.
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
            // A failed replan, or a replacement that still conflicts, fails the route at this
            // section.
            if (!local.isComplexTurn() || side != null)
            {
                String reason = local.isComplexTurn()
                        ? "cardinal-repair-side-remains segment=" + side.kind
                        : "cardinal-repair-local=" + local.subtitle;
                return failedMarkPassage(anchors, areaStart, areaEnd, vessel,
                        route.maxCost, reason);
            }
            // The merged route keeps the anchors before the section, the replacement and the
            // anchors after it, with near-duplicates removed at the joins.
            ArrayList<LatLng> merged = new ArrayList<>(anchors.size() - replacementAnchors.size() + replacement.size());
            for (int i = 0; i < areaStart; i++) addDistinctPoint(merged, anchors.get(i));
            addAllDistinctPoints(merged, replacement);
            for (int i = areaEnd + 1; i < anchors.size(); i++) {
                addDistinctPoint(merged, anchors.get(i));
            }
            anchors = merged;
        }
        // All eight passes are used up, so a conflict that remains fails the route at its
        // position.
        ByteCursor stillInvalid = buildRouteResult(anchors, reference);
        if (stillInvalid != null)
        {
            int evidencePosition = stillInvalid.position;
            return failedMarkPassage(anchors, evidencePosition, evidencePosition + 1,
                    vessel, route.maxCost, "cardinal-repair-attempt-limit");
        }
        return PathRequest.createFromParts(anchors, new ArrayList<>(markers),
                new LinkedHashSet<>(labels), route.maxCost, route.mode, route.limit,
                route.reverse);
    }

    /**
     * Clamps progress to 0..100 and both counts to at least 1 before forwarding; a null monitor
     * makes it a no-op.
     */
    public static void reportProgress(ByteCursor monitor, int progress,
                                       int pointNumber, int pointTotal, String mode)
    {
        if (monitor == null) return;
        monitor.reportProgress(Math.max(0, Math.min(100, progress)),
                Math.max(1, pointNumber), Math.max(1, pointTotal), mode);
    }

    public static void reportSimpleProgress(ByteCursor monitor, int progress, String mode)
    {
        if (monitor == null) return;
        monitor.reportProgress(Math.max(0, Math.min(100, progress)), 1, 1, mode);
    }


    /**
     * Returns the cell for a point together with its snap distance in metres. The point's own cell
     * is used when it is safe and allowed. Otherwise, only with expand set and a covered (valid)
     * start cell, every safe allowed cell is scanned for the nearest centre. A strict comparison
     * keeps the first in row-major order among ties. Failure is index -1 with NaN. The scan visits
     * every cell, so its cost grows with the grid.
     */
    public static Measurement findNearestPassableCell(RouteGrid grid,
                                               double mx, double my,
                                               byte[] allowed,
                                               boolean expand)
    {
        int start = grid.cellIndex(mx, my);
        if (grid.isSafe(start) && (allowed == null || allowed[start] != 0))
            return new Measurement(start, 0.0);
        if (!expand || start < 0 || start >= grid.cellCount || grid.valid[start] == 0)
            return new Measurement(-1, Double.NaN);
        double best = Double.POSITIVE_INFINITY;
        int winner = -1;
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
                if (!(dist2 >= best))
                {
                    best = dist2;
                    winner = id;
                }
            }
        }
        // Mercator distance divided by grid.tolerance gives the snap distance in metres.
        return winner < 0
                ? new Measurement(-1, Double.NaN)
                : new Measurement(winner, Math.sqrt(best) / grid.tolerance);
    }

    /**
     * Sum of leg lengths by LatLng.distance; a null or single-point list gives 0.
     */
    public static double pathLength(java.util.List<LatLng> path)
    {
        if (path == null) return 0.0;
        double sum = 0.0;
        for (int i = 1; i < path.size(); i++)
            sum += LatLng.distance(path.get(i - 1), path.get(i));
        return sum;
    }


    /**
     * Wraps a window of points with its bounding box padded by the swath plus 350 m, scaled by
     * latScaleFactor at the mean latitude. This is the same padding planRouteWindows gives its own
     * windows. decisionPlace becomes the window's depth.
     */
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
        double margin = vessel.requiredSwathWidth() + 350;
        double sLat = latScaleFactor(pav);
        margin *= sLat;
        return new RouteBranch(path, points,
                new BoundingBox(minX - margin, minY - margin,
                        maxX + margin, maxY + margin), decisionPlace);
    }


    /**
     * Bounding box of the points in Mercator units, with the metre margin scaled by lonScaleFactor
     * at their mean latitude. Example: a 20 m swath, a 150 m turn radius and a 50 m minimum give
     * 300 m, which becomes 600 units at latitude 60.
     */
    public static BoundingBox computeSearchBounds(ArrayList<LatLng> points,
                                               VesselSettings vessel,
                                               double minLocalMargin)
    {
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
        double freeMargin=Math.max(vessel.requiredSwathWidth()*4.0,turnMargin);
        double margin=Math.max(minLocalMargin,freeMargin);
        double avgLat=latSum/Math.max(1,points.size());
        margin*=lonScaleFactor(avgLat);
        return new BoundingBox(west-margin,north-margin,east+margin,south+margin);
    }

    /**
     * Clamps value into min..max; if min exceeds max, the result is min.
     */
    public static int clamp(int value,int min,int max)
    {
        return Math.max(min,Math.min(max,value));
    }

    /**
     * Sections hold at most 64 vertices, and consecutive sections overlap by 12 vertices, so a
     * shortcut can span a section boundary.
     */
    private static final int ROUTE_SECTION_LIMIT = 64;
    private static final int ROUTE_SECTION_OVERLAP = 12;

    /**
     * Shortens a built route in two steps, leaving any part after result.depth untouched. A
     * Douglas–Peucker pass first drops vertices within 0.05 m of their chord. Then, section by
     * section, it looks for the shortest chain of clear shortcuts, checking the turn radius at
     * every kept vertex. The original result object is returned whenever nothing changes, and
     * planRoute relies on that to tell whether simplification applied.
     */
    public static Result simplifyRoute(Result result, RouteBuilder routeBuilder, VesselSettings settings,
                                       RouteChangeChecker cancelToken) {
        PathRequest pathRequest = (PathRequest) result.owner;
        if (!pathRequest.restricted) {
            return result;
        }
        ArrayList<LatLng> waypoints = pathRequest.waypoints;
        if (waypoints.size() <= 2) {
            return result;
        }

        int depth = result.depth;
        // Only waypoints up to waypointLimit are simplified, since a split index marks where the
        // planned part ends. Example: depth 7 simplifies points 0..7 and keeps the rest as they
        // are; depth -1 with 10 points simplifies all of them.
        int waypointLimit = depth >= 1 ? depth : waypoints.size() - 1;
        if (waypointLimit < 2) {
            return result;
        }
        int tailStart = waypointLimit + 1;
        ArrayList<LatLng> fullVertices = new ArrayList<>(waypoints.subList(0, tailStart));

        // Drop vertices that deviate from the chord between their neighbours by no more than the tolerance
        ArrayList<LatLng> vertices;
        if (fullVertices.size() <= 2) {
            vertices = new ArrayList<>(fullVertices);
        } else {
            // The span stack replaces recursion: each span finds its farthest vertex, keeps it and
            // splits there. Deviation is converted to metres with lonScaleFactor and must exceed
            // 0.05 m for a split.
            int count = fullVertices.size();
            boolean[] keep = new boolean[count];
            keep[0] = true;
            int last = count - 1;
            keep[last] = true;
            int[] spanStarts = new int[count];
            int[] spanEnds = new int[count];
            spanStarts[0] = 0;
            spanEnds[0] = last;
            int stackSize = 1;
            while (stackSize > 0) {
                int top = stackSize - 1;
                int spanStart = spanStarts[top];
                int spanEnd = spanEnds[top];
                int index = spanStart + 1;
                if (spanEnd <= index) {
                    stackSize = top;
                    continue;
                }
                double maxDeviation = 0.05;
                int farthest = -1;
                for (; index < spanEnd; index++) {
                    LatLng point = fullVertices.get(index);
                    LatLng first = fullVertices.get(spanStart);
                    LatLng end = fullVertices.get(spanEnd);
                    double startX = GeoUtils.lngToMercatorX(first.lng);
                    double startY = GeoUtils.latToMercatorY(first.lat);
                    double pointX = GeoUtils.lngToMercatorX(point.lng);
                    double pointLat = point.lat;
                    double pointY = GeoUtils.latToMercatorY(pointLat);
                    double endX = GeoUtils.lngToMercatorX(end.lng);
                    double endY = GeoUtils.latToMercatorY(end.lat);
                    double chordX = endX - startX;
                    double chordY = endY - startY;
                    double chordLengthSq = chordY * chordY + chordX * chordX;
                    double deviation;
                    // A chord shorter than one unit has no direction, so the distance to its start
                    // is used instead.
                    if (chordLengthSq < 1.0) {
                        deviation = Math.hypot(pointX - startX, pointY - startY) / lonScaleFactor(pointLat);
                    } else {
                        // The projection is clamped to the chord, so points beyond either end are
                        // measured to the nearer end.
                        double projection = Math.max(0.0, Math.min(1.0,
                                ((pointY - startY) * chordY + (pointX - startX) * chordX) / chordLengthSq));
                        deviation = Math.hypot(pointX - (chordX * projection + startX),
                                pointY - (projection * chordY + startY)) / lonScaleFactor(pointLat);
                    }
                    if (deviation > maxDeviation) {
                        maxDeviation = deviation;
                        farthest = index;
                    }
                }
                if (farthest >= 0) {
                    keep[farthest] = true;
                    spanStarts[top] = spanStart;
                    spanEnds[top] = farthest;
                    spanStarts[stackSize] = farthest;
                    spanEnds[stackSize] = spanEnd;
                    stackSize++;
                } else {
                    stackSize = top;
                }
            }
            vertices = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                if (keep[index]) {
                    vertices.add(fullVertices.get(index));
                }
            }
        }
        if (vertices.size() <= 2) {
            return result;
        }

        // Each section starts at startIndex and always holds at least three vertices.
        int startIndex = 0;
        while (true) {
            int minimumEnd = startIndex + 2;
            if (minimumEnd >= vertices.size()) {
                break;
            }
            if (cancelToken.isChanged()) {
                return result;
            }

            // A section ends at its 64th vertex or where the running route length first passes 24
            // km, counted once at least two legs are in.
            int maxIndex = Math.min(vertices.size() - 1, startIndex + ROUTE_SECTION_LIMIT - 1);
            int nextIndex = startIndex + 1;
            double distance = LatLng.distance(vertices.get(startIndex), vertices.get(nextIndex));
            int index = nextIndex;
            while (index < maxIndex) {
                distance += LatLng.distance(vertices.get(index), vertices.get(index + 1));
                if (index > nextIndex && distance > 24000.0) {
                    break;
                }
                index++;
            }
            int endIndex = Math.min(maxIndex, Math.max(minimumEnd, index));
            int afterEnd = endIndex + 1;

            ArrayList<LatLng> sectionVertices = new ArrayList<>(vertices.subList(startIndex, afterEnd));
            // A detailed chart is read around the section with at least 50 m of margin.
            Chart chart = routeBuilder.routeForBounds(computeSearchBounds(sectionVertices, settings, 50.0),
                    settings, cancelToken);
            int gridLimit = Rasterizer.GRID_LIMIT;
            ArrayList<LatLng> forward = new ArrayList<>(sectionVertices);

            // Look for the shortest chain of clear shortcuts through the section
            search:
            if (forward.size() > 2 && chart.isReady()) {
                // The search needs a finite contour no shallower than the vessel's free-under-keel
                // depth, and valid settings; otherwise the section stays as it is.
                double isobath = pathRequest.maxCost;
                if (!Rasterizer.isFinite(isobath)) {
                    break search;
                }
                VesselSettings safeSettings = settings.copy();
                if (safeSettings.validationMessage().length() != 0
                        || isobath + 0.000001 < safeSettings.freeUnderKeel()
                        || cancelToken.isChanged()) {
                    break search;
                }
                LatLng sourceVertex = forward.get(0);
                LatLng headingVertex = (LatLng) Helpers.getFromEnd(forward, 1);
                double mercatorScale = Rasterizer.mercatorScale((sourceVertex.lat + headingVertex.lat) * 0.5);
                // The raster is built from the section's first vertex, in mode 2 for reversed
                // routes and mode 1 otherwise.
                Result forwardResult = Rasterizer.rasterize(chart, safeSettings, isobath, mercatorScale,
                        GeoUtils.lngToMercatorX(sourceVertex.lng), GeoUtils.latToMercatorY(sourceVertex.lat),
                        cancelToken, null, pathRequest.reverse ? 2 : 1);
                if (!forwardResult.isActive() || cancelToken.isChanged()) {
                    break search;
                }

                int waypointCount = forward.size();
                // A shortcut may skip at most 12 vertices.
                int windowPoints = Math.max(2, 12);
                double[] cumulativeDistances = Rasterizer.cumulativeDistances(forward);
                TileGrid tileGrid = (TileGrid) forwardResult.owner;
                int[] collisionPrefix = Rasterizer.prefixCollisionCounts(tileGrid, forward);
                double swathPixels = safeSettings.requiredSwathWidth() * mercatorScale;
                boolean[][] edgeAllowed = new boolean[waypointCount][waypointCount];

                // edgeAllowed[from][to] is true when the straight segment is clear on the raster
                // and findRestriction reports nothing. longSpan flags a segment much shorter than
                // the route it replaces. windingCandidate flags one that replaces a longer route
                // where the collision counts in collisionPrefix rise.
                for (int from = 0; from + 1 < waypointCount; from++) {
                    LatLng fromVertex = forward.get(from);
                    double fromX = GeoUtils.lngToMercatorX(fromVertex.lng);
                    double fromY = GeoUtils.latToMercatorY(fromVertex.lat);
                    int maxTo = Math.min(waypointCount - 1, from + windowPoints);
                    for (int to = from + 1; to <= maxTo; to++) {
                        if (cancelToken.isChanged()) {
                            break search;
                        }
                        LatLng toVertex = forward.get(to);
                        double toX = GeoUtils.lngToMercatorX(toVertex.lng);
                        double toY = GeoUtils.latToMercatorY(toVertex.lat);
                        double geometricLength = LatLng.distance(fromVertex, toVertex);
                        double routeLength = cumulativeDistances[to] - cumulativeDistances[from];
                        boolean skipsCollisions = from >= 0 && to > from + 1
                                && to < collisionPrefix.length
                                && collisionPrefix[to] > collisionPrefix[from + 1];
                        boolean longSpan = isLargeGap(routeLength, geometricLength, 1.0);
                        boolean windingCandidate = isDistinctScale(routeLength, geometricLength)
                                && skipsCollisions;
                        if (!Rasterizer.isSegmentClear(tileGrid, forward, from, to, fromX, fromY,
                                toX, toY, longSpan, windingCandidate)) {
                            continue;
                        }
                        String failure = Rasterizer.findRestriction(fromX, fromY, toX, toY, chart,
                                swathPixels, isobath, mercatorScale, safeSettings,
                                tileGrid, null, true);
                        edgeAllowed[from][to] = failure.length() == 0;
                    }
                }

                // The state is the last edge (previous → from) rather than a vertex, so the turn
                // at from can be tested against the vertex before it. bestCost holds the shortest
                // length ending with that edge, and bestEdges counts vertices for tie-breaking.
                // previousWaypoint points back, with -1 for a first edge and -2 for none.
                double[][] bestCost = new double[waypointCount][waypointCount];
                int[][] bestEdges = new int[waypointCount][waypointCount];
                int[][] previousWaypoint = new int[waypointCount][waypointCount];
                for (int waypoint = 0; waypoint < waypointCount; waypoint++) {
                    Arrays.fill(bestCost[waypoint], Double.POSITIVE_INFINITY);
                    Arrays.fill(bestEdges[waypoint], Integer.MAX_VALUE);
                    Arrays.fill(previousWaypoint[waypoint], -2);
                }
                // First edges leave vertex 0 and count two vertices.
                for (int to = 1; to < waypointCount && to <= windowPoints; to++) {
                    if (edgeAllowed[0][to]) {
                        bestCost[0][to] = LatLng.distance(forward.get(0), forward.get(to));
                        bestEdges[0][to] = 2;
                        previousWaypoint[0][to] = -1;
                    }
                }

                for (int from = 1; from + 1 < waypointCount; from++) {
                    int minimumPrevious = Math.max(0, from - windowPoints);
                    for (int previous = minimumPrevious; previous < from; previous++) {
                        if (!Rasterizer.isFinite(bestCost[previous][from])) {
                            continue;
                        }
                        int maximumNext = Math.min(waypointCount - 1, from + windowPoints);
                        for (int to = from + 1; to <= maximumNext; to++) {
                            if (!edgeAllowed[from][to]) {
                                continue;
                            }
                            LatLng previousVertex = forward.get(previous);
                            LatLng currentVertex = forward.get(from);
                            LatLng nextVertex = forward.get(to);
                            // The turn check matches findSharpCorner, with
                            // Rasterizer.mercatorScale for the conversion and the same 0.94
                            // allowance; degenerate triples pass.
                            double minimumRadius = safeSettings.turnRadius;
                            boolean turnIsPossible = minimumRadius <= 0.000001;
                            if (!turnIsPossible) {
                                double beforeX = GeoUtils.lngToMercatorX(previousVertex.lng);
                                double beforeY = GeoUtils.latToMercatorY(previousVertex.lat);
                                double currentX = GeoUtils.lngToMercatorX(currentVertex.lng);
                                double currentY = GeoUtils.latToMercatorY(currentVertex.lat);
                                double afterX = GeoUtils.lngToMercatorX(nextVertex.lng);
                                double afterY = GeoUtils.latToMercatorY(nextVertex.lat);
                                double previousX = currentX - beforeX;
                                double previousY = currentY - beforeY;
                                double previousPixels = Math.hypot(previousX, previousY);
                                double nextPixels = Math.hypot(afterX - currentX, afterY - currentY);
                                double chordX = afterX - beforeX;
                                double chordY = afterY - beforeY;
                                double chordPixels = Math.hypot(chordX, chordY);
                                double crossProduct = Math.abs(chordY * previousX - chordX * previousY);
                                if (!(crossProduct < 0.000001) && !(previousPixels < 1.0)
                                        && !(nextPixels < 1.0) && !(chordPixels < 1.0)) {
                                    // Radius of the circle through the three vertices
                                    double radiusPixels = previousPixels * nextPixels * chordPixels
                                            / (2.0 * crossProduct);
                                    double radiusMeters = radiusPixels
                                            / Rasterizer.mercatorScale(currentVertex.lat) + 0.5;
                                    turnIsPossible = radiusMeters >= minimumRadius * 0.94;
                                } else {
                                    turnIsPossible = true;
                                }
                            }
                            if (!turnIsPossible) {
                                continue;
                            }
                            double candidateCost = bestCost[previous][from]
                                    + LatLng.distance(currentVertex, nextVertex);
                            int candidateEdges = bestEdges[previous][from] + 1;
                            double currentBestCost = bestCost[from][to];
                            // Costs within 0.05 m count as equal, and then the chain with fewer
                            // vertices wins.
                            if (candidateCost + 0.05 < currentBestCost
                                    || Math.abs(candidateCost - currentBestCost) <= 0.05
                                    && candidateEdges < bestEdges[from][to]) {
                                bestCost[from][to] = candidateCost;
                                bestEdges[from][to] = candidateEdges;
                                previousWaypoint[from][to] = previous;
                            }
                        }
                    }
                }

                int destinationIndex = waypointCount - 1;
                int bestPrevious = -1;
                int bestEdgeCount = Integer.MAX_VALUE;
                double bestTotalCost = Double.POSITIVE_INFINITY;
                // The best chain is the best edge into the last vertex, chosen by the same rule.
                for (int previous = Math.max(0, destinationIndex - windowPoints);
                     previous < destinationIndex; previous++) {
                    if (!Rasterizer.isFinite(bestCost[previous][destinationIndex])) {
                        continue;
                    }
                    if (bestCost[previous][destinationIndex] + 0.05 < bestTotalCost
                            || Math.abs(bestCost[previous][destinationIndex] - bestTotalCost)
                            <= 0.05 && bestEdges[previous][destinationIndex] < bestEdgeCount) {
                        bestTotalCost = bestCost[previous][destinationIndex];
                        bestEdgeCount = bestEdges[previous][destinationIndex];
                        bestPrevious = previous;
                    }
                }
                if (bestPrevious < 0) {
                    break search;
                }

                // Backtracking follows previousWaypoint through edge pairs, and a chain that does
                // not end at vertex 0 is discarded.
                List<Integer> keptIndices = new ArrayList<>();
                keptIndices.add(destinationIndex);
                int currentIndex = bestPrevious;
                while (currentIndex >= 0) {
                    keptIndices.add(currentIndex);
                    int next = previousWaypoint[currentIndex][destinationIndex];
                    destinationIndex = currentIndex;
                    currentIndex = next;
                }
                if ((Integer) Helpers.getFromEnd((ArrayList<Integer>) keptIndices, 1) != 0) {
                    break search;
                }
                Collections.reverse(keptIndices);
                ArrayList<LatLng> shortened = new ArrayList<>(keptIndices.size());
                for (int keptIndex : keptIndices) {
                    shortened.add(forward.get(keptIndex));
                }
                // The shortened section is kept only if it has fewer points or is shorter by more
                // than 0.05 m.
                if (shortened.size() >= forward.size()
                        && Rasterizer.totalLength(shortened) + 0.05 >= Rasterizer.totalLength(forward)) {
                    break search;
                }
                forward = shortened;
            }

            // The section is spliced in only when it saves more than 0.5 m and the whole spliced
            // route still has no sharp corner. endIndex then moves to the section's new end.
            if (!cancelToken.isChanged() && forward.size() < sectionVertices.size()
                    && pathLength(forward) + 0.5 < pathLength(sectionVertices)) {
                int outsideCount = vertices.size() - sectionVertices.size();
                ArrayList<LatLng> merged = new ArrayList<>(forward.size() + outsideCount);
                merged.addAll(vertices.subList(0, startIndex));
                addAllDistinctPoints(merged, forward);
                for (int tailIndex = afterEnd; tailIndex < vertices.size(); tailIndex++) {
                    addDistinctPoint(merged, vertices.get(tailIndex));
                }
                if (findSharpCorner(merged, settings.turnRadius) < 0) {
                    endIndex = forward.size() + startIndex - 1;
                    vertices = merged;
                }
            }
            if (endIndex >= vertices.size() - 1) {
                break;
            }
            // The next section begins 12 vertices before this end, but never before startIndex +
            // 1, so the loop always advances. Example: start 0 and end 40 give a next start of 28.
            endIndex -= ROUTE_SECTION_OVERLAP;
            startIndex = Math.max(nextIndex, endIndex);
        }

        if (vertices.size() >= fullVertices.size()) {
            return result;
        }

        ArrayList<LatLng> optimizedWaypoints = new ArrayList<>(
                waypoints.size() + vertices.size() - waypointLimit - 1);
        addAllDistinctPoints(optimizedWaypoints, vertices);
        for (int index = tailStart; index < waypoints.size(); index++) {
            addDistinctPoint(optimizedWaypoints, waypoints.get(index));
        }

        // The simplified part keeps its last vertex, the old waypoint at depth, because both steps
        // keep endpoints; so the split index becomes the last simplified index.
        int finalTileIndex = depth >= 1 ? vertices.size() - 1 : -1;
        PathRequest simplifiedRequest = PathRequest.createFromParts(optimizedWaypoints,
                new ArrayList<>(pathRequest.segments), new LinkedHashSet<>(pathRequest.tags),
                pathRequest.maxCost, pathRequest.mode, pathRequest.limit, pathRequest.reverse);
        // flag is true on the new result, and the label records how many waypoints were removed.
        return new Result(simplifiedRequest, true, new ArrayList<>((ArrayList<?>) result.payload),
                finalTileIndex, result.label + " simplified=" + (waypoints.size()
                        - optimizedWaypoints.size()));
    }

    /**
     * A null list is a no-op, and null or invalid entries are skipped. A repeated key replaces the
     * value but keeps the first insertion position. Each non-null element must be a Hazard, or
     * the cast throws.
     */
    public static void indexByKey(LinkedHashMap map, List list) {
        if (list != null) {
            for (Hazard entry : (List<Hazard>) list) {
                if (entry != null && entry.isValid()) {
                    map.put(entry.key(), entry);
                }
            }
        }
    }

    /**
     * Hazard radius, never negative, plus the swath width; buildStrategicMask multiplies the sum
     * by grid.tolerance.
     */
    public static double requiredClearance(VesselSettings settings, Hazard2 hazard) {
        double swathWidth = settings.requiredSwathWidth();
        return Math.max(0.0, hazard.radius) + swathWidth;
    }

    /**
     * Adds a note only for an indexed cell moved more than 1 m; start and destination get
     * different messages.
     */
    public static void addSnapNote(LinkedHashSet<String> set, Measurement snap, boolean atStart) {
        if (snap.isIndexed()) {
            double distance = snap.value;
            if (!(distance <= 1.0)) {
                set.add(String.format(Locale.US,
                        atStart
                        ? "\u0421\u0435\u0440\u044b\u0439 \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u043e\u0442\u0440\u0435\u0437\u043e\u043a \u0434\u043b\u0438\u043d\u043e\u0439 %.0f \u043c \u0432\u0435\u0434\u0435\u0442 \u043e\u0442 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u0439 \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u043a \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u0439 \u0434\u043e\u0441\u0442\u0438\u0436\u0438\u043c\u043e\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0432\u043e\u0434\u0435. \u041f\u043e \u044d\u0442\u043e\u043c\u0443 \u043e\u0442\u0440\u0435\u0437\u043a\u0443 \u043d\u0435\u043b\u044c\u0437\u044f \u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c \u043a\u0430\u043a \u043f\u043e \u0441\u0443\u0434\u043e\u0445\u043e\u0434\u043d\u043e\u043c\u0443 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0443."
                        : "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0435\u043d\u0430 \u043d\u0430 \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0443\u044e \u0434\u043e\u0441\u0442\u0438\u0436\u0438\u043c\u0443\u044e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u0443\u044e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0432\u043e\u0434\u0443 \u043d\u0430 %.0f \u043c.",
                        Double.valueOf(distance)));
            }
        }
    }

    /**
     * True when value is shallower than the larger of 2 m and minimum by more than 1e-6;
     * non-finite inputs give false. Example: minimum 1.5 compares with 2.0, so 1.9 is below it and
     * 2.0 is not.
     */
    public static boolean isBelowMinimum(double value, double minimum) {
        return isFinite(minimum) && isFinite(value) && value + 1e-06 < Math.max(2.0, minimum);
    }

    /**
     * Skips null and any point within 0.5 m of the current last point, so repeated anchors from
     * joined legs collapse into one.
     */
    public static void addDistinctPoint(ArrayList<LatLng> list, LatLng point) {
        if (point == null || !list.isEmpty()
                && LatLng.distance((LatLng) Helpers.getFromEnd(list, 1), point) < 0.5) {
            return;
        }
        list.add(point);
    }

    /**
     * Looks for the chart obstacle nearest hazard within 5000 × scale, passing x as buildSegment's
     * depth. Returns true when that obstacle is neither at the mark nor out of range and lies
     * toward target. The cosine between the offset and the direction to the target must exceed
     * 0.15, about 81 degrees. computeLayout drops a gate when this holds for either mark.
     */
    public static boolean isHeadingTowardHazard(double x, double scale, Chart chart, Hazard2 hazard,
                                                Hazard2 target, VesselSettings settings) {
        NearestPointFinder nearest = buildSegment(x, scale * 5000.0, chart, hazard, null, settings);
        double distanceSq = nearest.bestDistSq;
        if (!(distanceSq + 1e-06 >= nearest.maxDistSq) && !(distanceSq <= 1e-06)) {
            double nearestX = nearest.bestX;
            double startX = nearest.originX;
            double nearestY = nearest.bestY;
            double startY = nearest.originY;
            double toTargetX = target.x - startX;
            double toTargetY = target.y - startY;
            double distance = Math.sqrt(distanceSq);
            double scaledLength = Math.hypot(toTargetX, toTargetY) * distance;
            // Positive projection of the offset onto the target direction
            if (scaledLength > 1e-06
                    && (nearestY - startY) * toTargetY + (nearestX - startX) * toTargetX > scaledLength * 0.15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends points by the same rule as addDistinctPoint; a null list adds nothing.
     */
    public static void addAllDistinctPoints(ArrayList<LatLng> list, List<LatLng> points) {
        if (points != null) {
            for (LatLng point : points) {
                if (point == null || !list.isEmpty()
                        && LatLng.distance((LatLng) Helpers.getFromEnd(list, 1), point) < 0.5) {
                    continue;
                }
                list.add(point);
            }
        }
    }

    /**
     * Needs a finite latitude within −90..90 and a finite longitude within −180..180; null is
     * invalid.
     */
    public static boolean isValidCoordinate(LatLng point) {
        if (point != null) {
            double lat = point.lat;
            if (isFinite(lat)) {
                double lng = point.lng;
                if (isFinite(lng) && lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a note when the contour used is deeper than requested by more than 0.05 m, another when
     * the water level is zero within 0.01, and two fixed notes on every call.
     */
    public static void addRouteNotes(LinkedHashSet<String> set, VesselSettings settings, double isobath) {
        if (isobath > settings.freeUnderKeel() + 0.05) {
            set.add(String.format(Locale.US,
                    "\u0417\u0430\u043f\u0440\u043e\u0448\u0435\u043d\u043e %.1f \u043c; \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0430 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0431\u043e\u043b\u0435\u0435 \u0433\u043b\u0443\u0431\u043e\u043a\u0430\u044f \u0438\u0437\u043e\u0431\u0430\u0442\u0430 %.1f \u043c.",
                    Double.valueOf(settings.freeUnderKeel()), Double.valueOf(isobath)));
        }
        if (Math.abs(settings.waterLevel) < 0.01) {
            set.add("\u041f\u0440\u0438\u043b\u0438\u0432\u044b \u0438 \u0444\u0430\u043a\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0432\u043e\u0434\u044b \u043d\u0435 \u0443\u0447\u0442\u0435\u043d\u044b.");
        }
        set.add("\u041a\u0430\u043c\u043d\u0438, \u0437\u0430\u0442\u043e\u043d\u0443\u0432\u0448\u0438\u0435 \u0441\u0443\u0434\u0430 \u0438 \u043f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0438\u044f \u0431\u0435\u0437 \u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u043d\u043e\u0439 \u0433\u043b\u0443\u0431\u0438\u043d\u044b \u0441\u0447\u0438\u0442\u0430\u044e\u0442\u0441\u044f \u043d\u0435\u043f\u0440\u043e\u0445\u043e\u0434\u0438\u043c\u044b\u043c\u0438.");
        set.add("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u0435\u0434\u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0434\u043b\u044f \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0438 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0441\u0443\u0434\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u043c.");
    }

    /**
     * Validates a route that ends with a separately planned part. Points 0..connectionIndex are
     * checked first; if they pass, points from connectionIndex onward are checked with the tail's
     * last point as ignoredStart. Warnings from both halves are merged by key, the later one
     * replacing the earlier, and the value is the larger finite one.
     */
    public static NavAlert planCompositeRoute(
            List<LatLng> waypoints,
            int connectionIndex,
            RouteBuilder routeBuilder,
            VesselSettings settings,
            RouteChangeChecker callback,
            ResultForwarder progressCallback,
            int maxPoints,
            double pointClearance,
            double simplificationMeters,
            boolean ignoreErased
    ) {
        // The point-count limit is checked once for the whole route before either half is
        // validated.
        if (waypoints.size() < 2 || waypoints.size() > maxPoints) {
            return NavAlert.createDefault(
                    "Маршрут содержит некорректное количество точек",
                    "existing-route-composite-point-count"
            );
        }
        NavAlert oldAlert = null;
        // connectionIndex 0 skips the first half and leaves oldAlert null.
        if (connectionIndex >= 1) {
            oldAlert = planRouteWindows(
                    new ArrayList<>(waypoints.subList(0, connectionIndex + 1)),
                    routeBuilder,
                    settings,
                    callback,
                    progressCallback,
                    maxPoints,
                    pointClearance,
                    simplificationMeters,
                    null,
                    ignoreErased
            );
            if (!oldAlert.isWarning()) return oldAlert;
        }
        List<LatLng> tailPoints = new ArrayList<>(waypoints.subList(connectionIndex, waypoints.size()));
        NavAlert newAlert = planRouteWindows(
                tailPoints,
                routeBuilder,
                settings,
                callback,
                progressCallback,
                maxPoints,
                pointClearance,
                simplificationMeters,
                (LatLng) Helpers.getFromEnd((ArrayList<LatLng>) tailPoints, 1),
                ignoreErased
        );
        if (newAlert.isWarning()) {
            LinkedHashMap<String, Hazard> entries = new LinkedHashMap<>();
            if (oldAlert != null) indexByKey(entries, oldAlert.items);
            indexByKey(entries, newAlert.items);
            List<Hazard> result = new ArrayList<>(entries.values());
            double combinedValue = oldAlert == null ? Double.NaN : oldAlert.value;
            if (!isFinite(combinedValue)) {
                combinedValue = newAlert.value;
            } else if (isFinite(newAlert.value)) {
                combinedValue = Math.max(combinedValue, newAlert.value);
            }
            return new NavAlert(
                    1,
                    result,
                    "Маршрут проверен по подробной карте",
                    String.format(Locale.US, "existing-route-composite-safe terminalStart=%d warnings=%d pointClearance=%s",
                            connectionIndex, entries.size(), ignoreErased ? "narrow" : "strict"),
                    -1,
                    combinedValue
            );
        }
        // Индекс проблемного участка переводится в нумерацию всего маршрута
        if (newAlert.index >= 0) {
            // Example: a failure at tail index 2 with connectionIndex 5 is reported at route index
            // 7; only codes 2 and 3 are rebased.
            newAlert = newAlert.code == 2
                    ? NavAlert.create(2, newAlert.message, newAlert.detail, newAlert.index + connectionIndex, newAlert.value)
                    : newAlert.code == 3
                    ? NavAlert.create(3, newAlert.message, newAlert.detail, newAlert.index + connectionIndex, newAlert.value)
                    : newAlert;
        }
        return newAlert;
    }

    /**
     * Сравнение с допуском: не меньше 1.0 либо относительная погрешность 1e-6.
     */
    public static boolean nearlyEqual(double a, double b) {
        return Math.abs(a - b) <= Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)) * 1e-06);
    }

    /**
     * Checks an existing route against detailed chart data. Points are densified at most 4 km
     * apart and grouped into windows whose Mercator extent fits simplificationMeters. Each
     * window's chart is read and validated, and the first failing window's alert is returned.
     * Heavy windows are halved. Passing windows add warnings merged by key, and the largest finite
     * clearance value.
     */
    public static NavAlert planRouteWindows(
            List<LatLng> waypoints,
            RouteBuilder routeBuilder,
            VesselSettings settings,
            RouteChangeChecker callback,
            ResultForwarder progressCallback,
            int maxPoints,
            double pointClearance,
            double simplificationMeters,
            LatLng ignoredStart,
            boolean ignoreErased
    ) {
        VesselSettings safeSettings = settings.copy();
        if (waypoints.size() < 2) {
            return NavAlert.createDefault(
                    "В маршруте недостаточно точек",
                    "existing-route-missing-points"
            );
        }
        if (waypoints.size() > maxPoints) {
            return NavAlert.createDefault(
                    "Маршрут содержит слишком много точек",
                    "existing-route-point-limit=" + waypoints.size()
            );
        }
        String settingsMessage = safeSettings.validationMessage();
        if (settingsMessage.length() != 0) {
            return NavAlert.createDefault(settingsMessage, "existing-route-settings");
        }
        List<ZoneRef> allPoints = new ArrayList<>();
        LatLng firstPoint = waypoints.get(0);
        if (isValidCoordinate(firstPoint)) {
            // Each densified point records the route segment it came from, with -1 for the first
            // point.
            allPoints.add(new ZoneRef(firstPoint, -1));
            densify:
            for (int i = 0; i + 1 < waypoints.size(); i++) {
                if (callback.isChanged()) break;
                LatLng start = waypoints.get(i);
                LatLng end = waypoints.get(i + 1);
                // Any invalid coordinate empties the list, which is then reported as invalid
                // points.
                if (!isValidCoordinate(start) || !isValidCoordinate(end)) {
                    allPoints.clear();
                    break;
                }
                // Example: a 10 km segment gets ceil(2.5) = 3 steps, at one third, two thirds and
                // its end.
                int steps = Math.max(1, (int) Math.ceil(LatLng.distance(start, end) / 4_000.0));
                for (int j = 1; j <= steps; j++) {
                    LatLng point = j == steps
                            ? end
                            : interpolateGeodesic(start, end, j / (double) steps);
                    allPoints.add(new ZoneRef(point, i));
                    // Densifying stops at 4097 points, which the limit check below rejects.
                    if (allPoints.size() > 4_096) {
                        break densify;
                    }
                }
            }
        }
        if (callback.isChanged())
            return NavAlert.routeCancelled("existing-route-cancelled-densifying");
        if (allPoints.size() < 2)
            return NavAlert.createDefault("Маршрут содержит некорректные точки", "existing-route-invalid-points");
        if (allPoints.size() > 4_096)
            return NavAlert.createDefault("Маршрут слишком длинный для одной проверки", "existing-route-validation-point-limit=" + allPoints.size());
        List<RouteBranch> instructions = new ArrayList<>();
        int start = 0;
        while (start + 1 < allPoints.size()) {
            int end = start + 1;
            // Окно растет, пока его габариты в проекции укладываются в допуск упрощения
            while (end + 1 < allPoints.size() && end - start + 1 < 64) {
                double minX = Double.POSITIVE_INFINITY;
                double minY = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxY = Double.NEGATIVE_INFINITY;
                double latitude = 0;
                for (int i = start; i <= end + 1; i++) {
                    LatLng point = allPoints.get(i).zone;
                    double x = GeoUtils.lngToMercatorX(point.lng);
                    double y = GeoUtils.latToMercatorY(point.lat);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    latitude += point.lat;
                }
                double limit = simplificationMeters * latScaleFactor(
                        latitude / (end - start + 2)
                );
                if (!(maxX - minX <= limit) || !(maxY - minY <= limit)) break;
                end++;
            }
            ArrayList<LatLng> zoneSequence = new ArrayList<>(end - start + 1);
            // windowIndices gives the source segment for every point after the window's first.
            int[] windowIndices = new int[end - start];
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double latitude = 0;
            for (int i = start; i <= end; i++) {
                ZoneRef instruction = allPoints.get(i);
                zoneSequence.add(instruction.zone);
                if (i > start) windowIndices[i - start - 1] = instruction.index;
                LatLng point = instruction.zone;
                double x = GeoUtils.lngToMercatorX(point.lng);
                double y = GeoUtils.latToMercatorY(point.lat);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                latitude += point.lat;
            }
            double meanLatitude = latitude / zoneSequence.size();
            double margin = safeSettings.requiredSwathWidth() + 350.0;
            double padding = margin * latScaleFactor(meanLatitude);
            BoundingBox regionBounds = new BoundingBox(minX - padding, minY - padding, maxX + padding, maxY + padding);
            instructions.add(new RouteBranch(zoneSequence, windowIndices, regionBounds, 0));
            // Windows share their end points, so every segment is covered.
            start = end;
        }
        LinkedHashMap<String, Hazard> warnings = new LinkedHashMap<>();
        double warningClearance = Double.NaN;
        for (int i = 0; i < instructions.size(); i++) {
            if (callback.isChanged())
                return NavAlert.routeCancelled("existing-route-cancelled-window");
            // Progress runs from 1 to 95 percent across the windows.
            int baseProgress = Math.max(1, Math.min(95, i * 95 / Math.max(1, instructions.size())));
            if (progressCallback != null)
                progressCallback.report(Math.max(0, Math.min(100, baseProgress)), Math.max(1, i + 1), Math.max(1, instructions.size()), "Проверяю участок маршрута");
            RouteBranch window = instructions.get(i);
            Chart chart = routeBuilder.routeForBounds(window.bounds, safeSettings, callback);
            if (callback.isChanged()) {
                return NavAlert.routeCancelled("existing-route-cancelled-snapshot");
            }
            boolean detailedFailure = !chart.isReady();
            int[] windowIndices = window.indices;
            ArrayList<LatLng> zoneSequence = window.zones;
            if (detailedFailure) {
                // The same phrases as isIncompleteText decide whether the window may be split.
                String error = (chart.error + " " + chart.source).toLowerCase(Locale.US);
                boolean canSubdivide = error.contains("полностью прочитать")
                        || error.contains("прочитан не полностью")
                        || error.contains("слишком насыщен")
                        || error.contains("слишком велик")
                        || error.contains("слишком много")
                        || error.contains("разделите переход")
                        || error.contains("grid-budget")
                        || error.contains("bounded-incomplete")
                        || error.contains("memory")
                        || error.contains("point-limit");
                // Окно слишком тяжелое для одного снимка карты — делим его пополам
                if (canSubdivide) {
                    List<RouteBranch> children = new ArrayList<>(2);
                    // Splitting stops at depth 6. A two-point window is cut at its geodesic
                    // midpoint unless it is at most 300 m long; longer windows are cut at their
                    // middle point through subRoute. The halves replace the window and i--
                    // revisits the first. The window list may not grow beyond 4096.
                    if (window.depth < 6 && zoneSequence.size() >= 2) {
                        if (zoneSequence.size() == 2) {
                            LatLng left = zoneSequence.get(0), right = zoneSequence.get(1);
                            if (!(LatLng.distance(left, right) <= 300.0)) {
                                LatLng middle = interpolateGeodesic(left, right, .5);
                                int owner = windowIndices.length == 0 ? -1 : windowIndices[0];
                                children.add(createCandidate(new ArrayList<>(Arrays.asList(left, middle)), new int[]{owner}, safeSettings, window.depth + 1));
                                children.add(createCandidate(new ArrayList<>(Arrays.asList(middle, right)), new int[]{owner}, safeSettings, window.depth + 1));
                            }
                        } else {
                            int pivot = zoneSequence.size() / 2;
                            children.add(window.subRoute(0, pivot, safeSettings));
                            children.add(window.subRoute(pivot, zoneSequence.size() - 1, safeSettings));
                        }
                    }
                    if (children.size() > 1 && instructions.size() + children.size() - 1 <= 4_096) {
                        instructions.remove(i);
                        instructions.addAll(i, children);
                        i--;
                        continue;
                    }
                }
            }
            // A window that could not be read or split is still passed to validateRoute with its
            // unready chart.
            NavAlert alert = ignoredStart == null
                    ? Rasterizer.validateRoute(zoneSequence, windowIndices, chart, safeSettings, callback, pointClearance, null, ignoreErased)
                    : Rasterizer.validateRoute(zoneSequence, windowIndices, chart, safeSettings, callback, pointClearance, ignoredStart, ignoreErased);
            // The first failing window's alert ends validation and is returned as it is.
            if (!alert.isWarning()) return alert;
            if (!isFinite(warningClearance)) {
                warningClearance = alert.value;
            } else if (isFinite(alert.value)) {
                warningClearance = Math.max(warningClearance, alert.value);
            }
            for (Hazard warning : (List<Hazard>) alert.items) {
                if (warning != null && warning.isValid()) {
                    warnings.put(warning.key(), warning);
                }
            }
        }
        if (progressCallback != null)
            progressCallback.report(Math.max(0, Math.min(100, 100)), Math.max(1, instructions.size()), Math.max(1, instructions.size()), "Маршрут проверен");
        List<Hazard> warningList = new ArrayList<>(warnings.values());
        return new NavAlert(
                1,
                warningList,
                "Маршрут проверен по подробной карте",
                String.format(Locale.US,
                        "existing-route-safe windows=%d validationPoints=%d warnings=%d pointClearance=%s",
                        instructions.size(),
                        allPoints.size(),
                        warnings.size(),
                        ignoreErased
                                ? "narrow"
                                : "strict"),
                -1,
                warningClearance
        );
    }

    /**
     * Joins a route's end to the exact target. A last point within 2 m is replaced by the target.
     * With ignoreErased the terminal planner may stop short with a grey tail; otherwise a strict
     * section must reach within 2 m. A failure returns the route untouched through Result.create
     * with a reason, and the caller tests flag.
     */
    public static Result extendRoute(
            PathRequest path,
            LatLng target,
            RouteBuilder routeBuilder,
            VesselSettings settings,
            RouteChangeChecker callback,
            double pointClearance,
            boolean ignoreErased
    ) {
        if (!path.restricted || path.waypoints.size() < 2 || target == null)
            return Result.create(path, "skipped");
        List<LatLng> waypoints = path.waypoints;
        int lastIndex = waypoints.size() - 1;
        if (LatLng.distance(waypoints.get(lastIndex), target) <= 2.0) {
            // The route's own waypoint list is changed in place; depth -1 means there is no
            // terminal split.
            waypoints.set(lastIndex, target);
            return new Result(path, true, new ArrayList<>(), -1, "exact");
        }
        // The last waypoint, the approach cell centre, is replaced, and the attachment starts from
        // the point before it.
        int anchor = lastIndex - 1;
        LatLng previous = waypoints.get(anchor);
        ArrayList instructions = path.segments;
        LinkedHashSet<String> zoneSequence = path.tags;
        int stepLimit = path.limit;
        double profileFloor = path.maxCost;
        if (ignoreErased) {
            NavigationNotice fallback = Rasterizer.planTerminal(previous, target, routeBuilder.buildRoute(previous, target, settings, callback), settings, callback, pointClearance);
            // The terminal result is used when it is urgent and has at least two avoided points.
            // Its preferredItems, when there are two, describe the grey tail whose length goes
            // into a note.
            if (fallback.isUrgent && fallback.avoidedItems.size() >= 2) {
                ArrayList<LatLng> extendedWaypoints = new ArrayList<>();
                for (int i = 0; i <= anchor; i++) addDistinctPoint(extendedWaypoints, waypoints.get(i));
                for (int i = 1; i < fallback.avoidedItems.size(); i++)
                    addDistinctPoint(extendedWaypoints, (LatLng) fallback.avoidedItems.get(i));
                LinkedHashSet<String> extendedZones = new LinkedHashSet<>(zoneSequence);
                if (fallback.preferredItems.size() == 2)
                    extendedZones.add(String.format(Locale.US, "Маршрут доведен по безопасной воде максимально близко к выбранной точке. Последние %.0f м показаны серым и не входят в судоходную часть маршрута.", LatLng.distance((LatLng) fallback.preferredItems.get(0), (LatLng) fallback.preferredItems.get(1))));
                PathRequest fallbackPath = PathRequest.createFromParts(extendedWaypoints, new ArrayList<>(instructions), extendedZones, maxValid(profileFloor, fallback.threshold), path.mode, stepLimit + 1, path.reverse);
                // The split index is the anchor, so later validation checks the terminal part
                // separately.
                return new Result(fallbackPath, true, new ArrayList<>(fallback.preferredItems), anchor, fallback.label);
            }
            return Result.create(path, "terminal=" + logToken(fallback.label));
        }
        RouteInstruction strictWaypoints = planSection(previous, target, routeBuilder, settings, callback, pointClearance, 0, false, false, false);
        // A strict plan must succeed, hold two points and end within 2 m of the target.
        if (!strictWaypoints.isComplexTurn() || strictWaypoints.primaryNames.size() < 2 || LatLng.distance((LatLng) strictWaypoints.primaryNames.get(strictWaypoints.primaryNames.size() - 1), target) > 2.0)
            return Result.create(path, "strict=" + logToken(strictWaypoints.subtitle));
        int suffixStart = anchor;
        RouteInstruction replannedSuffix = null;
        // С учетом радиуса поворота стык перепроверяется вместе с несколькими предыдущими точками
        if (settings.turnRadius > 1e-6 && suffixStart > 0) {
            // Example: with lastIndex 10 the seam check starts at 7, takes points 7 and 8, and
            // then the strict leg from 9.
            suffixStart = Math.max(0, lastIndex - 3);
            ArrayList<LatLng> suffixWaypoints = new ArrayList<>();
            for (int i = suffixStart; i < anchor; i++) addDistinctPoint(suffixWaypoints, waypoints.get(i));
            for (LatLng point : (List<LatLng>) strictWaypoints.primaryNames) addDistinctPoint(suffixWaypoints, point);
            replannedSuffix = Rasterizer.checkFragment(suffixWaypoints, routeBuilder.buildRoute(suffixWaypoints.get(0), target, settings, callback), settings, pointClearance, callback);
            // A failed seam is replaced by a full replan from suffixStart to the target.
            if (!replannedSuffix.isComplexTurn()) {
                String seamReason = logToken(replannedSuffix.subtitle);
                replannedSuffix = planSection(waypoints.get(suffixStart), target, routeBuilder, settings, callback, pointClearance, 0, false, false, false);
                if (!replannedSuffix.isComplexTurn()) {
                    return Result.create(path, "seam-failed:" + seamReason + " replan-failed:" + logToken(replannedSuffix.subtitle));
                }
            }
        }
        ArrayList<LatLng> extendedWaypoints = new ArrayList<>();
        for (int i = 0; i <= suffixStart; i++) addDistinctPoint(extendedWaypoints, waypoints.get(i));
        if (replannedSuffix == null) {
            for (int i = 1; i < strictWaypoints.primaryNames.size(); i++)
                addDistinctPoint(extendedWaypoints, (LatLng) strictWaypoints.primaryNames.get(i));
        } else {
            // The replanned suffix starts at waypoints[suffixStart], so that point is removed
            // before the suffix is added from its first point.
            extendedWaypoints.remove(extendedWaypoints.size() - 1);
            for (int i = 0; i < replannedSuffix.primaryNames.size(); i++)
                addDistinctPoint(extendedWaypoints, (LatLng) replannedSuffix.primaryNames.get(i));
        }
        LinkedHashSet<String> extendedZones = new LinkedHashSet<>(zoneSequence);
        // Labels, contour and direction flag merge those of the strict leg and of any replanned
        // suffix, and limit counts one more planned section.
        if (replannedSuffix != null) extendedZones.addAll(replannedSuffix.waypoints);
        extendedZones.addAll(strictWaypoints.waypoints);
        PathRequest extendedPath = PathRequest.createFromParts(
                extendedWaypoints,
                new ArrayList<>(instructions),
                extendedZones,
                maxValid(maxValid(profileFloor, strictWaypoints.startLongitude), replannedSuffix == null ? Double.NaN : replannedSuffix.startLongitude),
                path.mode,
                stepLimit + 1,
                path.reverse || strictWaypoints.isDirectional || (replannedSuffix != null && replannedSuffix.isDirectional)
        );
        return new Result(extendedPath, true, new ArrayList<>(), -1, "ready");
    }

/**
 * Набор статических служебных методов построения маршрута.
 */
    /**
     * Проверяет скрытый разрыв между узлами каркаса: сначала ищет короткий обход
     * по этому ребру и помечает его клетки, а при неудаче отбраковывает
     * проходимые клетки вокруг заблокированных узлов.
     */
    public static TextValue checkPortalGap(RouteGrid grid, ByteStreamReader detail, RouteBuilder builder, VesselSettings settings, RouteChangeChecker cancellation, ByteCursor byteCursor, double strategicContour) {
        // detail.limit and detail.offset are the gap's two cells, and detail.source holds the
        // blocked nodes. A gap over 8 km is not planned; markRoute alone decides whether the grid
        // changed. A shorter gap is planned on the detailed chart. A clean success marks the
        // route's cells as goal cells, and any other outcome rejects unsafe cells around the
        // blocked nodes. A flagged result means the grid changed.
        LatLng fromLatLng = grid.cellToLatLng(detail.limit);
        LatLng toLatLng = grid.cellToLatLng(detail.offset);
        double gap = LatLng.distance(fromLatLng, toLatLng);
        // detail.source must hold an int[] of cell indices. Its length is reported as the blocked
        // count, and its entries are the centres of the rejection squares below.
        int[] reports = (int[]) detail.source;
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
        byte[] contour = grid.goal;
        double cell = grid.cellSize;
        int rows = grid.rows;
        int cols = grid.cols;
        List<LatLng> path = plan.primaryNames;
        // Only a plain route counts: it must start and end within 2 m of the two cell centres and
        // carry no arrows, no two-point secondary route and no pivot.
        if (valid && path.size() >= 2 && !plan.hasTwoArrows() && plan.secondaryNames.size() != 2
            && plan.pivotIndex < 0
            && LatLng.distance(path.get(0), fromLatLng) <= 2.0
            && LatLng.distance(path.get(path.size() - 1), toLatLng) <= 2.0) {
            // The route must also stay inside the grid and off its outer frame, whose width
            // matches the frame planRoute clears.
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
                    // Samples every 0.3 cell, so no crossed cell is missed. Example: a 100-unit
                    // leg with 40-unit cells gives ceil(8.33) = 9 intervals.
                    int samples = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay)
                        / Math.max(1.0, cell * 0.30)));
                    for (int s = 0; s <= samples; s++) {
                        double t = s / (double) samples;
                        int idx = grid.cellIndex(ax + (bx - ax) * t, ay + (by - ay) * t);
                        // Only interior cells not yet marked count. With none newly marked, the
                        // check falls through to rejection.
                        if (grid.isInterior(idx) && contour[idx] == 0) {
                            contour[idx] = 1;
                            marked++;
                        }
                    }
                }
                if (marked > 0) {
                    return new TextValue(true, String.format(Locale.US,
                        "detailed-portal-verified gap=%.1f blocked=%d route=%.1f points=%d marked=%d",
                        gap, reports.length, plan.startBearing, path.size(), marked));
                }
            }
        }

        boolean quarantined = false;
        if (reports.length > 0) {
            quarantined = grid.markRoute(detail);
            // The rejection square reaches 180 m in cells, kept within 2..5 cells each way.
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
                        // Safe, goal, already rejected and inaccessible cells are left alone. The
                        // rest are rejected and lose their narrow-pass (inner) and open flags.
                        if (grid.isSafe(idx) || contour[idx] != 0
                            || grid.rejected[idx] != 0 || !grid.isAccessible(idx)) {
                            continue;
                        }
                        grid.rejected[idx] = 1;
                        grid.inner[idx] = 0;
                        grid.open[idx] = 0;
                        quarantined = true;
                    }
                }
            }
        }

        String qualitySource = logToken(plan.subtitle);
        // Rejection counts as a change even when only markRoute reported one.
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
                                VesselSettings settings,
                                double clearance) {
        // Samples lie at 1/12 through 12/12 of maxWidth, and the first blocked sample ends the
        // scan. Example: maxWidth 1200, first blocked at step 4, returns 300; a blocked first step
        // returns 0. clearance is passed to isBlocked as the draft.
        double passed = 0.0;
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
                                       VesselSettings settings,
                                       RouteChangeChecker cancellation,
                                       ByteCursor byteCursor,
                                       int totalActions,
                                       double contour) {
        // Every per-cell layer and flag of the grid is reset, so the mask depends only on this
        // build. minCost starts at +∞ and maxCost at −∞ for the min and max updates.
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
        // Tiles are tuningPadding cells square: 18 km in cells, kept within 56..192. Example: 100
        // m cells give 180. totalTiles is computed the same way, equals the number of windows, and
        // is only reported.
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
                windows.add(new Bounds(x0, y0,
                    Math.min(grid.cols - 1, x0 + tuningPadding - 1),
                    Math.min(grid.rows - 1, y0 + tuningPadding - 1)));
            }
        }
        int startCol = grid.colFor(GeoUtils.lngToMercatorX(grid.start.lng));
        int startRow = grid.nearestRow(GeoUtils.latToMercatorY(grid.start.lat));
        // Tiles are ordered by FeatureComparator relative to the start's cell before reading.
        Collections.sort(windows, new FeatureComparator(startCol, startRow));
        int sourceTile = 0;
        while (sourceTile < windows.size()) {
            if (cancellation.isChanged()) {
                return Descriptor.of("Расчет отменен", "strategic-mask-cancelled", Double.NaN, total, false);
            }
            // One registry is shared by all tiles and collects contour values and cardinal rays.
            // The first failed tile ends the build with its failure and the reads counted so far.
            RouteLabel tile = buildTile(grid, windows.get(sourceTile), builder, settings, cancellation, sourceKeys, 0);
            total += tile.rank;
            if (!tile.visible) {
                return Descriptor.of(tile.label, tile.tag, Double.NaN, total, tile.required);
            }
            sourceTile++;
            // Progress runs from 8 to 50 percent over the tiles.
            reportProgress(byteCursor, 8 + (int) Math.round(42.0 * sourceTile / Math.max(1, windows.size())),
                sourceTile, windows.size(), "Читаю безопасные зоны подробной карты");
        }
        // The catalog contour for the vessel's depth must exist, or the mask fails.
        double typed = sourceKeys.computeAggregate(settings.freeUnderKeel());
        if (!isFiniteNumber(typed)) {
            return Descriptor.of("В подробной карте не найдена безопасная изобата",
                "strategic-missing-safety-contour", typed, total, false);
        }
        // A forced contour must lie between the larger of 2 m and the free-under-keel depth and
        // the catalog contour.
        if (!isFiniteNumber(contour)) {
            contour = typed;
        }
        if (contour + 1e-06 < Math.max(2.0, settings.freeUnderKeel())
            || contour > typed + 1e-06) {
            return Descriptor.of("Заданный порог глубины не подтвержден картой",
                String.format(Locale.US, "strategic-invalid-forced-threshold forced=%.2f required=%.2f catalog=%.2f",
                    contour, settings.freeUnderKeel(), typed), contour, total, false);
        }
        if (grid.paletteOverflow) {
            return Descriptor.of("На участке слишком много разных изобат для ограниченного расчета",
                "strategic-contour-catalog-overflow", contour, total, false);
        }

        // Берем бит каталога с наибольшим порогом от 2.00 до текущего контура.
        long bit = 0L;
        // Catalog keys are in centimetres, and only keys from 200 up to the contour count. No key
        // is chosen when any depth area was filled. Example: contour 5.0 gives key 500, and among
        // keys 200, 300 and 1000 the key 300 wins.
        if (!grid.dirty) {
            long key = Math.round(contour * 100.0);
            long minimumKey = Math.round(200.0);
            long bestKey = Long.MIN_VALUE;
            int bestIndex = -1;
            for (Map.Entry<Long, Integer> entry : ((Map<Long, Integer>) grid.bitIndex).entrySet()) {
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
            if ((index & 2047) == 0 && cancellation.isChanged()) {
                return Descriptor.of("Расчет отменен", "strategic-mask-finalize-cancelled", contour, total, false);
            }
            // A cell is excluded when its shallowest depth is under the contour or its catalog bit
            // is set. An open, not-hard, not-excluded cell stays open, and it seeds the flood fill
            // when its deepest sounding reaches the contour. Every other cell loses open and seed.
            boolean safe = grid.minCost[index] + 1e-06 < contour
                || (bit != 0L && (grid.bitSets[index] & bit) != 0L);
            if (grid.open[index] != 0 && grid.hard[index] == 0 && !safe) {
                grid.seeds[index] = grid.maxCost[index] + 1e-06 >= contour ? (byte) 1 : 0;
            } else {
                grid.open[index] = 0;
                grid.seeds[index] = 0;
            }
        }
        // Точечные препятствия вне уже отмеченного контура наносятся двумя кругами: основным и с запасом.
        Bounds fullGrid = new Bounds(0, 0, grid.cols - 1, grid.rows - 1);
        for (Hazard2 hazard : (Collection<Hazard2>) grid.entries.values()) {
            if (cancellation.isChanged()) {
                break;
            }
            // Hazards whose cell is already a contour cell are not marked again.
            if (grid.projection.contains(hazard.x, hazard.y)
                && grid.contour[grid.cellIndex(hazard.x, hazard.y)] != 0) {
                continue;
            }
            // Each hazard gets a hard disc at its clearance in Mercator units, plus a wider type 8
            // disc reaching 0.75 cell beyond it.
            double radius = requiredClearance(settings, hazard) * grid.tolerance;
            grid.markDisc(hazard.x, hazard.y, radius, fullGrid, (byte) 1, Float.NaN);
            grid.markDisc(hazard.x, hazard.y, radius + grid.cellSize * 0.75, fullGrid, (byte) 8, Float.NaN);
        }
        if (!cancellation.isChanged()) {
            // Cells made hard by the discs lose open and seed; the loop condition polls
            // cancellation every 2048 cells.
            for (int index = 0; index < grid.cellCount && ((index & 2047) != 0 || !cancellation.isChanged()); index++) {
                if (grid.hard[index] != 0) {
                    grid.open[index] = 0;
                    grid.seeds[index] = 0;
                }
            }
        }
        if (cancellation.isChanged()) {
            return Descriptor.of("Расчет отменен", "strategic-mask-finalize-cancelled", contour, total, false);
        }
        String keyReport;
        int activeSources = 0;
        // The report lists each issuer with its count, its range and the smallest depth not below
        // the free-under-keel depth. Issuer names are cut to 36 characters, and the list stops
        // once it reaches 320 characters.
        StringBuilder sources = new StringBuilder("contourSources=[");
        for (Map.Entry<String, TreeSet<Double>> entry : ((Map<String, TreeSet<Double>>) sourceKeys.primary).entrySet()) {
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
            if (sourceKey.length() > 36) {
                sourceKey = sourceKey.substring(0, 36);
            }
            double[] samples = new double[stats.size()];
            int copied = 0;
            for (double sample : stats) {
                samples[copied++] = sample;
            }
            sources.append(sourceKey).append(':').append(stats.size()).append('/')
                .append(String.format(Locale.US, "%.1f..%.1f->%.1f",
                    stats.first(), stats.last(), Rasterizer.smallestAtLeast(samples, settings.freeUnderKeel())));
            if (sources.length() >= 320) {
                sources.append(";...");
                break;
            }
        }
        sources.append(']');
        keyReport = String.format(Locale.US,
            "strategic-mask tiles=%d loads=%d corridorPass=%d contour=%.2f catalogs=%d %s",
            totalTiles, total, totalActions, contour, ((Map) sourceKeys.primary).size(), sources);
        // Success carries the report and the cardinal rays collected in the registry, which
        // planRoute passes on as mask.items.
        return new Descriptor(true, "", keyReport, contour, total, false, new ArrayList<>(((Map<String, Ray>) sourceKeys.secondary).values()));
    }

// Route planning helpers: section-by-section planning with corridor widening, and the rays and
// approach lines built around cardinal marks.
// Declared elsewhere in this class and used here:
//   public static LatLng interpolateLinear(LatLng start, LatLng end, double fraction)
//   public static boolean isSnapFailure(RouteInstruction instruction)
//   public static boolean isExcludedMark(Hazard2 mark)
//   public static boolean isIncompleteText(String text)
//   public static double maxValid(double left, double right)
//   public static double lonScaleFactor(double lat)
//   public static double pathLength(List points)
//   public static boolean isBelowMinimum(double depth, double safetyDepth)
//   public static void addDistinctPoint(ArrayList points, LatLng point)
//   public static void addAllDistinctPoints(ArrayList points, List otherPoints)

    public static RouteInstruction planSection(LatLng startLandmarks, LatLng endLandmarks, RouteBuilder routeBuilder, VesselSettings settings, RouteChangeChecker isCancelled, double loadRadiusPA, int depth, boolean allowRestricted, boolean allowDrying, boolean expand) {
        // Plans one section between two points on the chart read for it. An unready chart whose
        // read was incomplete is halved while the section is over 1800 m and below depth 6, and
        // the halves are joined; other unready charts fail. A ready chart is planned with the
        // given permissions. A plain no-path, when expand is set, is retried on corridors of 6 and
        // 10 km, or eight swath widths if wider.
        Chart chart = routeBuilder.buildRoute(startLandmarks, endLandmarks, settings, isCancelled);
        if (isCancelled.isChanged()) {
            return RouteInstruction.cancelled("hierarchical-cancelled-reading-local-section");
        }
        if (!chart.isReady()) {
            String message = chart.error;
            if (message.length() == 0) {
                message = "\u0414\u043b\u044f \u0443\u0447\u0430\u0441\u0442\u043a\u0430 \u043d\u0435\u0442 \u043f\u043e\u043b\u043d\u043e\u0433\u043e \u043d\u0430\u0431\u043e\u0440\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043a\u0430\u0440\u0442\u044b";
            }
            String description = chart.describe();
            // Example: an incomplete 5 km section is planned as two 2.5 km halves and then as 1.25
            // km quarters, which are not split further.
            if (depth < 6 && isIncompleteText(message + " " + description) && LatLng.distance(startLandmarks, endLandmarks) > 1800.0) {
                // Split the section in half and plan both halves on their own.
                LatLng middleLandmarks = interpolateLinear(startLandmarks, endLandmarks, 0.5);
                int childDepth = depth + 1;
                // The first half keeps allowRestricted but forbids drying, and the second keeps
                // allowDrying but forbids restricted, so each permission applies only at its own
                // end.
                RouteInstruction section = planSection(startLandmarks, middleLandmarks, routeBuilder, settings, isCancelled, loadRadiusPA, childDepth, allowRestricted, false, expand);
                if (!section.isComplexTurn()) {
                    return section;
                }
                RouteInstruction section2 = planSection(middleLandmarks, endLandmarks, routeBuilder, settings, isCancelled, loadRadiusPA, childDepth, false, allowDrying, expand);
                if (section2.isComplexTurn()) {
                    List firstRoute = section.primaryNames;
                    if (firstRoute.size() >= 2) {
                        List secondRoute = section2.primaryNames;
                        if (secondRoute.size() >= 2) {
                            ArrayList<LatLng> joined = new ArrayList<>();
                            addAllDistinctPoints(joined, firstRoute);
                            double turnRadius = settings.turnRadius;
                            String firstSubtitle = section.subtitle;
                            boolean firstWarning = section.isDirectional;
                            double firstDepth = section.startLongitude;
                            List firstShallows = section.waypoints;
                            List approach = section.arrows;
                            String secondSubtitle = section2.subtitle;
                            boolean secondWarning = section2.isDirectional;
                            double secondDepth = section2.startLongitude;
                            List secondShallows = section2.waypoints;
                            // With no turn radius the halves are concatenated. The length includes
                            // the approach segment, and the origin is its first point when the
                            // first half has two arrows.
                            if (turnRadius <= 1e-06) {
                                addAllDistinctPoints(joined, secondRoute);
                                LinkedHashSet<Object> shallowOuts = new LinkedHashSet<>();
                                shallowOuts.addAll(firstShallows);
                                shallowOuts.addAll(secondShallows);
                                double requiredDepth = maxValid(firstDepth, secondDepth);
                                double joinedLength = pathLength(joined);
                                double length = segmentLength(approach) + joinedLength;
                                LatLng origin = section.hasTwoArrows() ? (LatLng) approach.get(0) : joined.get(0);
                                boolean hasWarning = firstWarning || secondWarning;
                                ArrayList<Object> shallowList = new ArrayList<>(shallowOuts);
                                String subtitle = firstSubtitle + " || " + secondSubtitle;
                                double safetyDepth = settings.freeUnderKeel();
                                double directDistance = LatLng.distance(origin, (LatLng) Helpers.getFromEnd(joined, 1));
                                return new RouteInstruction(1, joined, section.arrows, null, -1, hasWarning, shallowList,
                                        "\u0423\u0447\u0430\u0441\u0442\u043e\u043a \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d \u043f\u043e\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u043d\u043e",
                                        subtitle, false, safetyDepth, requiredDepth, length, directDistance);
                            }
                            // Re-plan the joint between both halves so the turn there is smoothed.
                            LatLng twoBeforeA = (LatLng) Helpers.getFromEnd(joined, 2);
                            LatLng preA = (LatLng) Helpers.getFromEnd(joined, 1);
                            LatLng postB = (LatLng) secondRoute.get(1);
                            ArrayList<LatLng> joint = new ArrayList<>();
                            joint.add(twoBeforeA);
                            joint.add(preA);
                            joint.add(postB);
                            RouteInstruction section3 = Rasterizer.checkFragment(joint, routeBuilder.buildRoute(twoBeforeA, postB, settings, isCancelled), settings, loadRadiusPA, isCancelled);
                            if (!section3.isComplexTurn()) {
                                return section3;
                            }
                            // The first half's last point is replaced by the joint route, and the
                            // second half resumes after the joint's end point.
                            joined.remove(joined.size() - 1);
                            for (int i3 = 1; i3 < section3.primaryNames.size(); i3++) {
                                addDistinctPoint(joined, (LatLng) section3.primaryNames.get(i3));
                            }
                            for (int i4 = 2; i4 < secondRoute.size(); i4++) {
                                addDistinctPoint(joined, (LatLng) secondRoute.get(i4));
                            }
                            LinkedHashSet<Object> mixedOuts = new LinkedHashSet<>();
                            mixedOuts.addAll(firstShallows);
                            mixedOuts.addAll(secondShallows);
                            double requiredDepth2 = maxValid(firstDepth, secondDepth);
                            double joinedLength2 = pathLength(joined);
                            double length2 = segmentLength(approach) + joinedLength2;
                            LatLng origin2 = section.hasTwoArrows() ? (LatLng) approach.get(0) : joined.get(0);
                            boolean hasWarning2 = firstWarning || secondWarning;
                            ArrayList<Object> mixedList = new ArrayList<>(mixedOuts);
                            String subtitle2 = firstSubtitle + " || " + secondSubtitle;
                            double safetyDepth2 = settings.freeUnderKeel();
                            double directDistance2 = LatLng.distance(origin2, (LatLng) Helpers.getFromEnd(joined, 1));
                            return new RouteInstruction(1, joined, section.arrows, null, -1, hasWarning2, mixedList,
                                    "\u0423\u0447\u0430\u0441\u0442\u043e\u043a \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d \u043f\u043e\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u043d\u043e",
                                    subtitle2, false, safetyDepth2, requiredDepth2, length2, directDistance2);
                        }
                    }
                    // A half with fewer than two points turns the result into a failure whose
                    // distance is the sum of both halves' accuracy.
                    section2 = RouteInstruction.of("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0441\u0442\u044b\u043a\u043e\u0432\u0430\u0442\u044c \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0435 \u0443\u0447\u0430\u0441\u0442\u043a\u0438",
                            "hierarchical-split-short-section", settings.freeUnderKeel(), loadRadiusPA, section.accuracy + section2.accuracy);
                }
                return section2;
            }
            // Any other unready chart fails with its own message and description.
            return RouteInstruction.of(message, description, settings.freeUnderKeel(), Double.NaN, LatLng.distance(startLandmarks, endLandmarks));
        }
        // The permissions are set on a copy, not on settings.
        VesselSettings usedSettings = settings.copy();
        usedSettings.allowRestricted = allowRestricted;
        usedSettings.allowDrying = allowDrying;
        RouteInstruction buildRoute2 = Rasterizer.planRoute(startLandmarks, endLandmarks, chart, usedSettings, isCancelled, loadRadiusPA);
        // type 2: planning failed
        if (!buildRoute2.isComplexTurn() && !isCancelled.isChanged() && buildRoute2.type == 2) {
            String subtitle = buildRoute2.subtitle;
            // Only a plain no-path is widened; a snap failure, or any failure when expand is
            // false, is returned as it is.
            if (subtitle != null && subtitle.contains("no-path") && !isSnapFailure(buildRoute2) && expand) {
                StringBuilder values = new StringBuilder("detail-corridor-expanded");
                double[] expansions = DISTANCE_LIMITS;
                for (int i3 = 0; i3 < 2; i3++) {
                    double radius = expansions[i3];
                    if (isCancelled.isChanged()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-expanding-detail-corridor");
                    }
                    double startLandmarkX = GeoUtils.lngToMercatorX(startLandmarks.lng);
                    double startLat = startLandmarks.lat;
                    double startLandmarkY = GeoUtils.latToMercatorY(startLat);
                    double flatEndLandmarkX = GeoUtils.lngToMercatorX(endLandmarks.lng);
                    double endLat = endLandmarks.lat;
                    double flatEndLandmarkY = GeoUtils.latToMercatorY(endLat);
                    // The corridor is at least eight swath widths. Example: 6000 m at latitude 60
                    // becomes a 12000-unit margin.
                    double corridorWidth = Math.max(radius, settings.requiredSwathWidth() * 8.0);
                    double margin = lonScaleFactor((startLat + endLat) * 0.5) * corridorWidth;
                    Chart localReader2 = routeBuilder.routeForBounds(new BoundingBox(Math.min(startLandmarkX, flatEndLandmarkX) - margin, Math.min(startLandmarkY, flatEndLandmarkY) - margin,
                            Math.max(startLandmarkX, flatEndLandmarkX) + margin, Math.max(startLandmarkY, flatEndLandmarkY) + margin), settings, isCancelled);
                    if (isCancelled.isChanged()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-reading-expanded-corridor");
                    }
                    if (!localReader2.isReady()) {
                        // An unreadable wider corridor ends the widening and records its snapshot
                        // description.
                        values.append(String.format(Locale.US, " %.0fm={snapshot:%s}", Double.valueOf(radius), localReader2.describe()));
                        break;
                    }
                    buildRoute2 = Rasterizer.planRoute(startLandmarks, endLandmarks, localReader2, usedSettings, isCancelled, loadRadiusPA);
                    String expandedSubtitle = buildRoute2.subtitle;
                    values.append(String.format(Locale.US, " %.0fm={%s}", radius, expandedSubtitle));
                    if (buildRoute2.isComplexTurn()) {
                        return buildRoute2;
                    }
                    // Widening stops once the failure is no longer a no-path.
                    if (buildRoute2.type != 2 || expandedSubtitle == null || !expandedSubtitle.contains("no-path")) {
                        break;
                    }
                }
                String diagnostics = values.toString();
                double safetyDepth = settings.freeUnderKeel();
                double distance = LatLng.distance(startLandmarks, endLandmarks);
                // The last title is kept, and the diagnostics list every corridor tried.
                return RouteInstruction.of(buildRoute2.title, diagnostics, safetyDepth, loadRadiusPA, distance);
            }
        }
        return buildRoute2;
    }

    /**
     * Both indices are clamped into the list, with to never before from, so the failure always
     * names two real points.
     */
    public static PathRequest failedMarkPassage(ArrayList points, int fromIndex, int toIndex, VesselSettings settings, double loadRadiusPA, String subtitle) {
        int from = Math.max(0, Math.min(points.size() - 1, fromIndex));
        int to = Math.max(from, Math.min(points.size() - 1, toIndex));
        LatLng start = (LatLng) points.get(from);
        LatLng end = (LatLng) points.get(to);
        return PathRequest.createDefault(RouteInstruction.of("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0439\u0442\u0438 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0439 \u0437\u043d\u0430\u043a \u0441 \u043f\u0440\u0435\u0434\u043f\u0438\u0441\u0430\u043d\u043d\u043e\u0439 \u0441\u0442\u043e\u0440\u043e\u043d\u044b",
                subtitle, settings.freeUnderKeel(), loadRadiusPA, LatLng.distance(start, end)), start, end);
    }

    /**
     * The direction is the unit vector of the cardinal side: (0, 1) north, (1, 0) east, (0, −1)
     * south, (−1, 0) west. Other shapes and invalid input give null. The length is 500 × scale,
     * cut to the approach line's far end but never under 100 × scale. Example: at scale 2, an end
     * 600 units away gives 600; an end 50 units away gives 200.
     */
    public static Ray cardinalRay(Hazard2 mark, BuoyShape side, double scale, Polyline approach) {
        if (mark != null && mark.isValid() && isFiniteNumber(scale) && !(scale <= 0.0)) {
            double dx;
            double dy;
            if (side == BuoyShape.NORTH_CARDINAL) {
                dx = 0.0;
                dy = 1.0;
            } else if (side == BuoyShape.EAST_CARDINAL) {
                dx = 1.0;
                dy = 0.0;
            } else if (side == BuoyShape.SOUTH_CARDINAL) {
                dx = 0.0;
                dy = -1.0;
            } else if (side == BuoyShape.WEST_CARDINAL) {
                dx = -1.0;
                dy = 0.0;
            } else {
                return null;
            }
            double minLength = 100.0 * scale;
            double length = 500.0 * scale;
            if (approach != null && approach.pointCount() >= 2) {
                int last = approach.pointCount() - 1;
                double hypot = Math.hypot(approach.xAt(last) - mark.x, approach.yAt(last) - mark.y);
                length = isFiniteNumber(hypot) && !(hypot <= 1e-06) ? Math.max(minLength, Math.min(length, hypot)) : minLength;
            }
            double x = mark.x;
            double y = mark.y;
            return new Ray(x, y, dx, dy, length);
        }
        return null;
    }

    /**
     * Finds a line from a cardinal mark opposite its cardinal direction. It tries the nearest
     * obstacle within 5000 × scale, then the nearest other mark, and failing both uses a straight
     * line of 1500 × scale. Every cardinal mark therefore gets a line, and other shapes get null.
     */
    public static Polyline cardinalApproachLine(Chart chart, Hazard2 mark, BuoyShape side, VesselSettings settings, double depth, double scale) {
        double dx;
        double dy;
        if (side == BuoyShape.NORTH_CARDINAL) {
            dx = 0.0;
            dy = 1.0;
        } else if (side == BuoyShape.EAST_CARDINAL) {
            dx = 1.0;
            dy = 0.0;
        } else if (side == BuoyShape.SOUTH_CARDINAL) {
            dx = 0.0;
            dy = -1.0;
        } else if (side == BuoyShape.WEST_CARDINAL) {
            dx = -1.0;
            dy = 0.0;
        } else {
            return null;
        }
        double backX = -dx;
        double rayLength = scale * 5000.0;
        double backY = -dy;
        double x = mark.x;
        double y = mark.y;
        // -0.05 is the same finder setting that buildSegment uses when it has a gate partner.
        NearestPointFinder caster = new NearestPointFinder(x, y, rayLength, backX, backY, -0.05);
        addObstacles(caster, chart, settings, depth);
        Polyline path = caster.bestPath();
        if (path != null) {
            return path;
        }
        double x2 = mark.x;
        double y2 = mark.y;
        NearestPointFinder markCaster = new NearestPointFinder(x2, y2, rayLength, backX, backY, -0.05);
        addMarks(markCaster, chart, mark);
        Polyline markPath = markCaster.bestPath();
        if (markPath != null) {
            return markPath;
        }
        // Fall back to a straight line leading away from the mark's safe side.
        double fallbackLength = 1500.0 * scale;
        int[] coordinates = new int[4];
        double x3 = mark.x;
        coordinates[0] = (int) Math.round(x3);
        double y3 = mark.y;
        coordinates[1] = (int) Math.round(y3);
        coordinates[2] = (int) Math.round(x3 - dx * fallbackLength);
        coordinates[3] = (int) Math.round(y3 - dy * fallbackLength);
        return new Polyline(coordinates, false);
    }

    /**
     * Feeds the finder zones passing isNavigable and allows(settings), the same ones isBlocked
     * treats as blocking. It also feeds valid depth areas below the larger of 2 m and depth, and
     * contours equal to that value within 0.01. Areas pass their holes; contours are open lines.
     */
    public static void addObstacles(NearestPointFinder caster, Chart chart, VesselSettings settings, double depth) {
        if (chart != null) {
            for (ZoneSegment area : chart.areas) {
                if (area != null && area.isNavigable() && area.allows(settings)) {
                    List outlines = area.segments;
                    if (outlines == null) {
                        continue;
                    }
                    for (Polyline outline : (List<Polyline>) outlines) {
                        caster.scanPath(outline, true, area.otherSegments);
                    }
                }
            }
            for (DepthArea area : chart.depthAreas) {
                if (area != null && area.isValid() && isBelowMinimum(area.depth, depth)) {
                    List outlines = area.rings;
                    if (outlines == null) {
                        continue;
                    }
                    for (Polyline outline : (List<Polyline>) outlines) {
                        caster.scanPath(outline, true, area.holes);
                    }
                }
            }
            for (Contour contour : chart.contours) {
                if (contour != null && contour.isValid()) {
                    double max = Math.max(2.0, depth);
                    if (Math.abs(contour.value - max) <= 0.01) {
                        caster.scanPath(contour.line, false, null);
                    }
                }
            }
        }
    }

    /**
     * Nearest chart obstacle to the mark within maxDistance. With a gate partner only obstacles
     * away from the partner count, so the line closes the water outside the gate.
     */
    public static NearestPointFinder buildSegment(double depth, double maxDistance, Chart chart, Hazard2 mark,
                                                  Hazard2 partner, VesselSettings settings) {
        // Without a partner the finder gets no direction and -1; with one, the direction points
        // from the partner to the mark, with -0.05.
        NearestPointFinder finder = partner == null
                ? new NearestPointFinder(mark.x, mark.y, maxDistance, 0.0, 0.0, -1.0)
                : new NearestPointFinder(mark.x, mark.y, maxDistance, mark.x - partner.x, mark.y - partner.y, -0.05);
        addObstacles(finder, chart, settings, depth);
        return finder;
    }

    /**
     * Offers every other valid buoy or beacon as a candidate end point.
     */
    public static void addMarks(NearestPointFinder caster, Chart chart, Hazard2 mark) {
        if (chart != null) {
            for (Hazard2 other : chart.hazards) {
                if (other != null && other != mark && other.isValid() && isBuoyOrBeacon(other)) {
                    caster.offerCandidate(other.x, other.y);
                }
            }
        }
    }

    /**
     * Turns free text into one space-free token of at most 600 characters; null or empty text
     * becomes "-".
     */
    public static String logToken(String text) {
        if (text != null && text.length() != 0) {
            String underscored = text.replace(' ', '_');
            if (underscored.length() <= 600) {
                return underscored;
            }
            return underscored.substring(0, 600);
        }
        return "-";
    }

    /**
     * Length of a two-point segment; any other size, or null, gives 0.
     */
    public static double segmentLength(List segment) {
        if (segment != null && segment.size() == 2) {
            return LatLng.distance((LatLng) segment.get(0), (LatLng) segment.get(1));
        }
        return 0.0;
    }

    /**
     * Applies to a failed plan (type 2) when the free-under-keel depth is at most 2.1 m. It
     * returns max(2, that depth) when startLongitude is finite and exceeds that value by more than
     * 0.01, and the subtitle names a no-path or snap failure; otherwise NaN. Example: depth 1.8,
     * startLongitude 3.0 and a no-path subtitle give 2.0.
     */
    public static double snapDistance(RouteInstruction route, VesselSettings store) {
        double safetyDepth = store.freeUnderKeel();
        if (route.type == 2 && !(safetyDepth > 2.1000010000000002)) {
            double requiredDepth = route.startLongitude;
            if (!Double.isNaN(requiredDepth) && !Double.isInfinite(requiredDepth)) {
                String parentProviderName = route.subtitle;
                if (parentProviderName == null) {
                    parentProviderName = "";
                }
                if (parentProviderName.contains("no-path") || parentProviderName.contains("inside-safety-contour") || parentProviderName.contains("safe-snap-failed")) {
                    double currentDistance = Math.max(2.0, safetyDepth);
                    if (requiredDepth > 0.01 + currentDistance) {
                        return currentDistance;
                    }
                }
            }
        }
        return Double.NaN;
    }

    /**
     * True for any number other than NaN or an infinity; the three helpers below apply the same
     * test.
     */
    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean isFiniteNumber(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean isFiniteValue(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean isFiniteDouble(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Finds where the route first conflicts with the reference, using findNearestSegment at the
     * route's mean latitude. Returns null with fewer than two points or no conflict.
     * repairCardinalRoute reads the cursor's position and source, built from the segment's kind
     * and the segment.
     */
    public static ByteCursor buildRouteResult(ArrayList navigation, ArrayList labels) {
        int gridLimit = Rasterizer.GRID_LIMIT;
        RouteBounds shape;
        if (navigation.size() < 2) {
            shape = null;
        } else {
            int size = navigation.size();
            int i = 0;
            double latSum = 0.0;
            while (i < size) {
                Object point = navigation.get(i);
                i++;
                latSum += ((LatLng) point).lat;
            }
            shape = Rasterizer.findNearestSegment(navigation, labels, Rasterizer.mercatorScale(latSum / navigation.size()));
        }
        if (shape == null) {
            return null;
        }
        return new ByteCursor(shape.kind, shape);
    }

    /**
     * Derives navigation structure from marks and returns four lists. channel holds gates between
     * facing port and starboard marks, plus leading lines. hypot holds lines joining neighbouring
     * gates and the approach lines of cardinal and lateral marks. ray holds cardinal rays, and
     * rules holds lines from other marks to their nearest obstacle. scaleWorldPerUnit is passed
     * wherever a depth is expected; referenceFootprint scales every distance. A null chart or
     * unusable scale gives empty lists.
     */
    public static PayloadSource computeLayout(Chart chart, VesselSettings settings, double scaleWorldPerUnit, double referenceFootprint)
    {
        ArrayList rules = new ArrayList();
        ArrayList hypot = new ArrayList();
        ArrayList channel = new ArrayList();
        ArrayList ray = new ArrayList();
        if (chart == null) {
            return new PayloadSource(rules, hypot, channel, ray);
        }
        if (!isFinite(scaleWorldPerUnit) || !isFinite(referenceFootprint) || referenceFootprint <= 0.0) {
            return new PayloadSource(rules, hypot, channel, ray);
        }
        ArrayList pairedChannels = new ArrayList();
        List<Hazard2> hazards = chart.hazards;
        if (isFinite(referenceFootprint) && !(referenceFootprint <= 0.0)) {
            // Split lateral marks into port and starboard sides
            ArrayList p1Hazards = new ArrayList();
            ArrayList p0Hazards = new ArrayList();

            for (Hazard2 hazard : hazards) {
                boolean valid = isBuoyOrBeacon(hazard);
                if (valid) {
                    BuoyShape s = hazard == null || hazard.shape == null ? BuoyShape.NONE : hazard.shape;

                    if (s == BuoyShape.PORT_HAND) {
                        p1Hazards.add(hazard);
                    } else if (s == BuoyShape.STARBOARD_HAND) {
                        p0Hazards.add(hazard);
                    }
                }
            }

            // Every close port/starboard pair with clear water between them becomes a gate candidate
            double area = 1500.0 * referenceFootprint;
            // A pair more than 1500 × footprint apart never becomes a gate.
            ArrayList candidates = new ArrayList();
            Iterator i1;

            for (i1 = p1Hazards.iterator(); i1.hasNext(); ) {
                Hazard2 h1 = (Hazard2) i1.next();
                Iterator i2 = p0Hazards.iterator();

                while (i2.hasNext()) {
                    Hazard2 h2 = (Hazard2) i2.next();

                    double gap;
                    if (h1 != null && h2 != null) {
                        gap = Math.hypot(h2.x - h1.x, h2.y - h1.y);
                    } else {
                        gap = Double.POSITIVE_INFINITY;
                    }

                    if (!(gap > area)) {
                        double dx = h2.x - h1.x;
                        double dy = h2.y - h1.y;
                        double distance = Math.hypot(dx, dy);
                        // A gate must leave room for the swath plus the larger mark radius on each
                        // side. Example: footprint 1, a 20 m swath and radii of 5 give
                        // minSeparation 25; marks 200 apart give a limit of min(84, 75) = 75.
                        double minSeparation = settings.requiredSwathWidth() * referenceFootprint + Math.max(h1.radius, h2.radius) * referenceFootprint;
                        if (!(distance <= Math.max(1.0E-6, 2.0 * minSeparation))) {
                            double midX = 0.5 * (h1.x + h2.x);
                            double midY = 0.5 * (h1.y + h2.y);
                            double ux = dx / distance;
                            double uy = dy / distance;
                            double separationLimit = Math.min(0.42 * distance, 0.5 * distance - minSeparation);
                            if (!(separationLimit <= 1.0E-6)) {
                                boolean straightExists = false;

                                // Sample points along the segment between the two marks
                                for (int i = -2; i <= 2; i++) {
                                    // Five samples, from −0.5 to +0.5 × separationLimit, lie along
                                    // the line between the marks; any blocked sample drops the
                                    // pair.
                                    double offset = 0.25 * separationLimit * i;
                                    if (isBlocked(midX + ux * offset, midY + uy * offset, scaleWorldPerUnit, chart, settings)) {
                                        straightExists = true;
                                        break;
                                    }
                                }

                                // The pair is also dropped when the obstacle nearest either mark
                                // lies toward the other mark. Both perpendicular directions then
                                // need at least 40 × footprint of clear water, and the gate line
                                // spans that clear water on both sides.
                                if (!straightExists
                                        && !isHeadingTowardHazard(scaleWorldPerUnit, referenceFootprint, chart, h1, h2, settings)
                                        && !isHeadingTowardHazard(scaleWorldPerUnit, referenceFootprint, chart, h2, h1, settings)) {
                                    double sideX = -dy / distance;
                                    double sideY = dx / distance;
                                    // The search range is four times the mark distance, kept
                                    // within 250..2000 × footprint.
                                    double searchRange = Math.max(250.0 * referenceFootprint, Math.min(2000.0 * referenceFootprint, distance * 4.0));
                                    double clearance = findClearance(chart, midX, midY, -sideX, -sideY, searchRange, settings, scaleWorldPerUnit);
                                    double sideClearance = findClearance(chart, midX, midY, sideX, sideY, searchRange, settings, scaleWorldPerUnit);


                                    double minClearance = 40.0 * referenceFootprint;
                                    if (!(clearance < minClearance) && !(sideClearance < minClearance)) {
                                        double requested = Math.max(1.0, separationLimit);
                                        ChannelMarker record = new ChannelMarker
                                                (
                                                new Polyline(new int[]{
                                                        (int) Math.round(midX - sideX * clearance),
                                                        (int) Math.round(midY - sideY * clearance),
                                                        (int) Math.round(sideX * sideClearance + midX),
                                                        (int) Math.round(sideY * sideClearance + midY)
                                                }, false),
                                                requested,
                                                h1,
                                                h2,
                                                midX,
                                                midY,
                                                ux,
                                                uy,
                                                sideX,
                                                sideY,
                                                distance);

                                        candidates.add(record);
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Keep the best candidates, using each mark in at most one gate
            Collections.sort(candidates, new RecordComparator(2));
            // Candidates are sorted by RecordComparator(2) and taken greedily, each mark used in
            // at most one gate, matched by identity.
            Map<Object, Boolean> match = new IdentityHashMap<>();
            i1 = candidates.iterator();

            while (i1.hasNext()) {
                ChannelMarker r = (ChannelMarker) i1.next();
                if (!match.containsKey(r.first) && !match.containsKey(r.second)) {
                    match.put(r.first, Boolean.TRUE);
                    match.put(r.second, Boolean.TRUE);
                    pairedChannels.add(r);
                }
            }
        }

        channel.addAll(pairedChannels);
        ArrayList freq = new ArrayList();
        ArrayList beaconLights = new ArrayList();

        Iterator f;
        BuoyShape label;
        for (f = hazards.iterator(); f.hasNext(); ) {
            Hazard2 h = (Hazard2) f.next();
            if (isBuoyOrBeacon(h)) {
                label = h == null || h.shape == null ? BuoyShape.NONE : h.shape;
                if (label == BuoyShape.LEADING_LINE) {
                    beaconLights.add(h);
                }
            }
        }

        // Leading-line marks that are each other's nearest neighbour form a line extended outward
        double windowMeters = 3000.0 * referenceFootprint;
        // Two leading-line marks pair when each is the other's nearest within 3000 × footprint.
        // The line starts at the end with more clear water behind it, A on ties, and runs outward
        // for that distance, which must be at least 40 × footprint.
        Map<Object, Boolean> match = new IdentityHashMap<>();

        for (f = beaconLights.iterator(); f.hasNext(); ) {
            Hazard2 endA = (Hazard2) f.next();
            if (!match.containsKey(endA)) {
                Hazard2 endB = findNearest(endA, beaconLights, windowMeters);
                if (endB != null && !match.containsKey(endB)) {
                    if (findNearest(endB, beaconLights, windowMeters) == endA) {
                        double dx = endB.x - endA.x;
                        double dy = endB.y - endA.y;
                        double distance = Math.hypot(dx, dy);
                        if (!(distance <= 1.0E-6)) {
                            double ux = dx / distance;
                            double uy = dy / distance;
                            double searchRange = Math.max(250.0 * referenceFootprint, Math.min(2000.0 * referenceFootprint, distance * 4.0));
                            double clrA = findClearance(chart, endA.x, endA.y, -ux, -uy, searchRange, settings, scaleWorldPerUnit);
                            double clrB = findClearance(chart, endB.x, endB.y, ux, uy, searchRange, settings, scaleWorldPerUnit);
                            boolean useA_forClr = clrA >= clrB;
                            double bestClr = useA_forClr ? clrA : clrB;
                            if (!(bestClr < 40.0 * referenceFootprint)) {
                                double endX = useA_forClr ? endA.x : endB.x;
                                double endY = useA_forClr ? endA.y : endB.y;
                                double dirX = useA_forClr ? -ux : ux;
                                double dirY = useA_forClr ? -uy : uy;
                                ChannelMarker record = new ChannelMarker(new Polyline(new int[]{
                                        (int) Math.round(endX),
                                        (int) Math.round(endY),
                                        (int) Math.round(dirX * bestClr + endX),
                                        (int) Math.round(dirY * bestClr + endY)
                                }, false),
                                        Math.max(20.0 * referenceFootprint, 1.0),
                                        null,
                                        null,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN);
                                freq.add(record);
                                match.put(endA, Boolean.TRUE);
                                match.put(endB, Boolean.TRUE);
                            }
                        }
                    }
                }
            }
        }
        channel.addAll(freq);

        ArrayList crossAndExits = new ArrayList();

        int i;
        // Gates with both marks are linked to the nearest clear gate ahead and behind along their
        // crossing direction, each link adding two lines between corresponding marks. Leading
        // lines have no marks and are skipped.
        if (channel.size() >= 2) {
            boolean[][] used = new boolean[channel.size()][channel.size()];

            for (i = 0; i < channel.size(); i++) {
                ChannelMarker record = (ChannelMarker) channel.get(i);
                if (record.first != null && record.second != null) {
                    int crossIndex = findConflictIndex(channel, record, i, true, chart, settings, scaleWorldPerUnit, referenceFootprint);
                    int exitIndex = findConflictIndex(channel, record, i, false, chart, settings, scaleWorldPerUnit, referenceFootprint);
                    addUniquePairs(crossAndExits, used, channel, i, crossIndex);
                    addUniquePairs(crossAndExits, used, channel, i, exitIndex);
                }
            }
        }

        hypot.addAll(crossAndExits);
        // Maps each gate mark to its partner, so the fallback search below can take the partner's
        // direction into account.
        Map<Object, Object> anchors = new IdentityHashMap<>();

        for (f = channel.iterator(); f.hasNext(); ) {
            ChannelMarker record = (ChannelMarker) f.next();
            if (record != null && record.first != null && record.second != null) {
                anchors.put(record.first, record.second);
                anchors.put(record.second, record.first);
            }
        }

        for (f = hazards.iterator(); f.hasNext(); ) {
            Hazard2 h = (Hazard2) f.next();
            if (isBuoyOrBeacon(h)) {
                label = h == null || h.shape == null ? BuoyShape.NONE : h.shape;
                if (label != BuoyShape.SAFE_WATER &&
                        label != BuoyShape.ISOLATED_DANGER &&
                        label != BuoyShape.SPECIAL_PURPOSE &&
                        label != BuoyShape.LEADING_LINE) {
                    // cardinalApproachLine returns a line for every cardinal mark and null for all
                    // others, so the fallback branch serves only non-cardinal marks.
                    Polyline lineStrip = cardinalApproachLine(chart, h, label, settings, scaleWorldPerUnit, referenceFootprint);
                    Ray rayBarrier = cardinalRay(h, label, referenceFootprint, lineStrip);

                    if (rayBarrier != null) {
                        ray.add(rayBarrier);
                    }

                    if (lineStrip != null) {
                        hypot.add(lineStrip);
                    } else {
                        boolean isPair =
                                label == BuoyShape.PORT_HAND
                                        || label == BuoyShape.STARBOARD_HAND;

                        // Lateral marks search 2500 × footprint with their gate partner, if any,
                        // orienting the search, and their lines go to hypot. Other marks search
                        // 5000 × footprint and their lines go to rules.
                        double mo = isPair ? 2500.0 : 5000.0;
                        mo *= referenceFootprint;
                        Hazard2 pairTarget = (Hazard2) anchors.get(h);

                        NearestPointFinder partner;
                        partner = buildSegment(scaleWorldPerUnit, mo, chart, h, pairTarget, settings);
                        Polyline fallback = partner.bestPath();

                        if (fallback != null) {
                            if (isPair) {
                                hypot.add(fallback);
                            } else
                                rules.add(fallback);
                        }
                    }
                }
            }
        }

        return new PayloadSource(rules, hypot, channel, ray);
    }

    /**
     * Index of the nearest other gate ahead of the record along its channel direction (forward)
     * or behind it, within 3000 scaled units and with clear water between the two gate
     * midpoints; -1 when there is none.
     */
    public static int findConflictIndex(ArrayList channels, ChannelMarker record, int index, boolean forward,
                                        Chart chart, VesselSettings settings, double depth, double scale) {
        // Forward means positive along sideX, sideY, the gate's crossing direction. The clear test
        // samples four points between the two midpoints, at fifths of the way.
        int best = -1;
        double bestDistance = 3000.0 * scale;
        for (int j = 0; j < channels.size(); j++) {
            ChannelMarker other = (ChannelMarker) channels.get(j);
            if (j == index || other == null || other.first == null || other.second == null) continue;
            double dx = other.midX - record.midX;
            double dy = other.midY - record.midY;
            double along = dx * record.sideX + dy * record.sideY;
            double distance = Math.hypot(dx, dy);
            if ((forward ? along <= 0.0 : along >= 0.0) || !(distance < bestDistance)) continue;
            boolean clear = true;
            for (int k = 1; k < 5 && clear; k++) {
                clear = !isBlocked(record.midX + dx * k / 5.0, record.midY + dy * k / 5.0, depth, chart, settings);
            }
            if (clear) {
                best = j;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Straight line between two marks, rounded to whole Mercator units. */
    public static Polyline toRect(Hazard2 from, Hazard2 to) {
        return new Polyline(new int[]{(int) Math.round(from.x), (int) Math.round(from.y),
                (int) Math.round(to.x), (int) Math.round(to.y)}, false);
    }

    /**
     * For the gate pair i, j it adds two lines, first mark to first mark and second to second,
     * once per unordered pair as recorded in used[lo][hi]. A j of -1, or j equal to i, adds
     * nothing.
     */
    public static void addUniquePairs(ArrayList out, boolean[][] used, ArrayList channels, int i, int j) {
        if (j >= 0 && i != j) {
            int lo = Math.min(i, j);
            int hi = Math.max(i, j);
            if (!used[lo][hi]) {
                used[lo][hi] = true;
                ChannelMarker from = (ChannelMarker) channels.get(i);
                ChannelMarker to = (ChannelMarker) channels.get(j);
                out.add(toRect(from.first, to.first));
                out.add(toRect(from.second, to.second));
            }
        }
    }
}
