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
import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;

import app.chart.cache.ChartCatalog;
import app.chart.cache.ChartFile;
import app.chart.cache.ChartIndex;
import app.chart.cache.ChartLayer;
import app.chart.cache.ChartStore;
import app.chart.cache.LayerEntry;

import app.geo.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public abstract class RouteUtils {

    public static final double[] DISTANCE_LIMITS = {6000.0d, 10000.0d};

    public static int findSharpCorner(List<LatLng> route, double required) {
        if (route.size() < 3 || required <= 1e-6d) return -1;
        // The limit gets 6% slack, and the 0.5 added below absorbs rounding. For example, required
        // 100 gives 94, so a scaled radius of 93.4 counts as sharp.
        double threshold = required * 0.94d;
        for (int i = 1; i + 1 < route.size(); ++i) {
            LatLng previous = route.get(i - 1), current = route.get(i), next = route.get(i + 1);
            double ax = lngToMercatorX(previous.lng), ay = latToMercatorY(previous.lat);
            double bx = lngToMercatorX(current.lng), by = latToMercatorY(current.lat);
            double cx = lngToMercatorX(next.lng), cy = latToMercatorY(next.lat);
            double first = hypot(bx - ax, by - ay), second = hypot(cx - bx, cy - by);
            double direct = hypot(cx - ax, cy - ay);
            double cross = Math.abs((bx - ax) * (cy - ay) - (by - ay) * (cx - ax));
            // Near-collinear triples and segments under one unit are skipped, because the radius
            // formula divides by the cross product.
            if (cross < 1e-6d || first < 1.0d || second < 1.0d || direct < 1.0d) continue;
            // Circumradius through three points is abc / (4 * area), and cross equals twice the
            // triangle area.
            double radius = first * second * direct / (2.0d * cross);
            if (radius / lonScaleFactor(current.lat) + 0.5d < threshold) return i;
        }
        return -1;
    }

    public static LatLng interpolateGeodesic(LatLng first, LatLng second, double fraction) {
        fraction = Math.max(0d, Math.min(1d, fraction));
        // Clamped fractions at 0 or 1 return the given endpoint object itself.
        if (fraction <= 0d) return first; if (fraction >= 1d) return second;
        double φ1 = toRadians(first.lat), λ1 = toRadians(first.lng);
        double φ2 = toRadians(second.lat), λ2 = toRadians(second.lng);
        double meters = LatLng.distance(first, second);
        // Distance in meters over the mean Earth radius gives the central angle for spherical
        // interpolation.
        double angular = meters / 6.3710088E06;
        if (angular < 1e-9d) return first;
        // A near-zero sine at a non-trivial angle means near-antipodal points, where the great
        // circle is undefined, so plain interpolation is used.
        double sine = sin(angular); if (abs(sine) < 1e-12d) return new LatLng(Helpers.lerp(second.lat, first.lat, fraction, first.lat), Helpers.lerp(second.lng, first.lng, fraction, first.lng));
        double a = sin((1d - fraction) * angular) / sine, b = sin(fraction * angular) / sine;
        double x = a * cos(φ1) * cos(λ1) + b * cos(φ2) * cos(λ2);
        double y = a * cos(φ1) * sin(λ1) + b * cos(φ2) * sin(λ2);
        double z = a * sin(φ1) + b * sin(φ2);
        double resolvedLat = toDegrees(atan2(z, hypot(x, y)));
        double resolvedLng = toDegrees(atan2(y, x));
        return new LatLng(resolvedLat, resolvedLng);
    }

    public static LatLng interpolateLinear(LatLng first, LatLng second, double fraction) {
        fraction = Math.max(0d, Math.min(1d, fraction));
        if (fraction <= 0d) return first; if (fraction >= 1d) return second;
        // Interpolating in Mercator coordinates places the result on the rhumb line between the
        // points, not on the great circle.
        double ax = lngToMercatorX(first.lng), ay = latToMercatorY(first.lat);
        double bx = lngToMercatorX(second.lng), by = latToMercatorY(second.lat);
        double lat = mercatorYToLat(ay + (by - ay) * fraction);
        double lng = xToLng(Helpers.lerp(bx, ax, fraction, ax));
        return new LatLng(lat, lng);
    }

    public static boolean isSnapFailure(RouteInstruction instruction) {
        // Both markers must appear in the subtitle, and a null instruction or subtitle gives
        // false.
        return instruction != null && instruction.subtitle != null && instruction.subtitle.contains("inside-safety-contour") && instruction.subtitle.contains("safe-snap-failed");
    }

    public static boolean isDistinctScale(double candidate, double current) {
        return validBuoyReference(candidate)
                && validBuoyReference(current)
                && validBuoyReference(1d)
                && !(candidate <= 0d)
                && !(current < 0d)
                && candidate > current + 0.5d && (current <= 1e-6d || candidate >= current * 1.0001d);
    }

    public static boolean isBuoyOrBeacon(Hazard hazard) {
        return hazard != null && hazard.isValid() && (hazard.type == HazardType.BUOY || hazard.type == HazardType.BEACON);
    }

    public static boolean isLargeGap(double gap, double passage, double reference) {
        if (!validBuoyReference(gap) || !validBuoyReference(passage) || !validBuoyReference(reference) || gap <= 0d || passage < 0d || reference <= 0d) return false;
        // With reference 2 and passage 100, a gap must exceed 260 and also reach 135, so 261
        // qualifies.
        if (gap <= 80d * reference + passage) return false;
        return passage <= 1e-6d || gap >= passage * 1.35d;
    }

    public static boolean isIncompleteText(String text) {
        // Locale.US lowercasing keeps matching independent of device locale, and all markers must
        // be written in lowercase. Null text is treated as empty and never matches.
        String normalized = text == null ? "" : text.toLowerCase(Locale.US);
        return normalized.contains("полностью прочитать")
                || normalized.contains("прочитан не полностью") || normalized.contains("слишком насыщен") || normalized.contains("слишком велик") || normalized.contains("слишком много") || normalized.contains("разделите переход") || normalized.contains("grid-budget") || normalized.contains("bounded-incomplete") || normalized.contains("memory") || normalized.contains("point-limit");
    }

    /**
     * Растеризует блок ячеек сетки по подробной карте; если карта прочитана не полностью,
     * делит блок пополам и обрабатывает половины по отдельности.
     */
    public static RouteLabel buildTile(RouteGrid grid, Bounds bounds, RouteBuilder actions, VesselSettings vessel, RouteChangeChecker cancellation, IssuerRegistry registry, final int depth) {
        // The chart window is padded by the swept corridor times the tolerance plus two cells, so
        // border cells can still be checked against features lying outside this block.
        double swept = vessel.requiredSwathWidth();
        double steps = grid.tolerance;
        double cell = grid.cellSize, pad = swept * steps + cell * 2.0d;
        BoundingBox area = new BoundingBox(grid.columnX(bounds.left) - cell * 0.5d - pad, grid.rowY(bounds.top) - cell * 0.5d - pad, grid.columnX(bounds.right) + cell * 0.5d + pad, grid.rowY(bounds.bottom) + cell * 0.5d + pad);

        ChartStore store = actions.chartStore;
        VesselSettings settings = vessel.normalized();
        String settingsError = settings.validationError();
        Chart tile;
        // This labeled block lets the index scan bail out with break as soon as it finds
        // conflicting indexes, leaving tile already assigned.
        select: {
            if (settingsError.length() != 0) {
                tile = ChartStore.failure(area, settingsError, "navigation-index-settings");
            } else if (area.empty) {
                tile = ChartStore.failure(area, "Не задан участок подробной карты", "navigation-index-empty-window");
            } else if (cancellation.isChanged()) {
                tile = ChartStore.failure(area, "Расчет отменен", "navigation-index-cancelled");
            } else {
                ChartCatalog catalog = store.catalog;
                ChartLayer layer = catalog.layer("BASE_DETAIL");
                ArrayList<LayerEntry> entries = layer.entries;
                if (!entries.isEmpty() && layer.complete) {
                    ChartFile indexed = null;
                    for (LayerEntry entry : entries) {
                        if (entry == null || !entry.enabled) continue;
                        String name = entry.name;
                        if (name.length() == 0) continue;
                        ChartFile file = catalog.file(name);
                        if (file != null && file.available && file.navigationIndex != null) {
                            // All enabled, available files with a navigation index must share one
                            // index id. Any mismatch fails the whole block rather than mixing
                            // indexes.
                            if (indexed != null && !indexed.indexId().equals(file.indexId())) {
                                tile = ChartStore.failure(area, "В наборе карты найдено несколько разных навигационных индексов", layer.describe());
                                break select;
                            }
                            indexed = file;
                        }
                    }
                    ChartIndex indexes = actions.chartIndex;
                    // With no indexed file in the layer, the tile is loaded directly from the
                    // store.
                    if (indexed == null) {
                        tile = store.load(area, settings, cancellation, indexes);
                    } else {
                        try {
                            NavigationIndex index = indexes.open(indexed);
                            tile = index.query(area, cancellation);
                            if (tile.isReady()) {
                                // The query result is copied before being clipped and trimmed to
                                // the padded area, and the copy replaces it.
                                Chart copy = ChartStore.mutableCopy(tile);
                                ChartClipper.clip(copy, area);
                                ChartTrimmer.trim(copy, area);
                                copy.source = "navigationIndex=true layer=" + ChartStore.truncate(96, indexed.displayName()) + " tile=" + index.tileSize + "m bounds=" + area.describe();
                                tile = new Chart(copy);
                            }
                        } catch (IOException e) {
                            Log.e("MfdClean", "navigation index read failed", e);
                            tile = ChartStore.failure(area, "Не удалось проверить навигационный индекс карты", "navigation-index-io=".concat(e.getClass().getSimpleName()));
                        } catch (RuntimeException e) {
                            Log.e("MfdClean", "navigation index decode failed", e);
                            tile = ChartStore.failure(area, "Навигационный индекс карты поврежден", "navigation-index-runtime=".concat(e.getClass().getSimpleName()));
                        }
                    }
                } else {
                    tile = ChartStore.failure(area, "Для автопрокладки отсутствует полный подробный слой карты", layer.describe());
                }
            }
        }

        // Cancellation is checked again after loading, so a ready tile is not rasterized for a
        // calculation that has changed.
        if (cancellation.isChanged()) return new RouteLabel(false, "Расчет отменен", "strategic-tile-cancelled", 1, false);
        if (!tile.isReady()) {
            String error = tile.error;
            // A failed tile with no coverage, no blockers and no incompleteness marker is treated
            // as empty sea-free space and counts as success.
            if (tile.coverage.isEmpty() && tile.blockerCount == 0 && !isIncompleteText(error + " " + tile.source)) return new RouteLabel(true, "", "", 1, false);
            String source = tile.describe();
            if (error.length() == 0) error = "Не удалось прочитать участок подробной карты";
            int width = bounds.right - bounds.left + 1, height = bounds.bottom - bounds.top + 1;
            // Splitting needs depth under 6, an incompleteness marker, and a long side over 1800
            // after scaling by cellSize / tolerance. For example, 40 cells of 50 m at tolerance 1
            // gives 2000 and splits.
            boolean incomplete = depth < 6 && isIncompleteText(error + " " + source) && Math.max(width, height) * grid.cellSize / grid.tolerance > 1800.0d;
            if (incomplete) {
                ArrayList<Bounds> children = new ArrayList<Bounds>();
                // A single-cell block cannot be split, so it falls through to the failure below.
                if (width <= 1 && height <= 1) children.add(bounds);
                else if (width >= height && width > 1) {
                    // Unsigned shift keeps the midpoint non-negative even if the sum overflows
                    // int.
                    int middle = (bounds.left + bounds.right) >>> 1;
                    children.add(new Bounds(bounds.left, bounds.top, middle, bounds.bottom));
                    children.add(new Bounds(middle + 1, bounds.top, bounds.right, bounds.bottom));
                } else {
                    int middle = (bounds.top + bounds.bottom) >>> 1;
                    children.add(new Bounds(bounds.left, bounds.top, bounds.right, middle));
                    children.add(new Bounds(bounds.left, middle + 1, bounds.right, bounds.bottom));
                }
                if (children.size() > 1) {
                    // rank counts every block visited, this one included. The first failing half
                    // stops the loop, and the remaining half is never built.
                    int rank = 1;
                    for (Bounds child : children) {
                        RouteLabel part = buildTile(grid, child, actions, vessel, cancellation, registry, depth + 1);
                        rank += part.rank; if (!part.visible) return new RouteLabel(false, part.label, part.tag, rank, part.required);
                    }
                    return new RouteLabel(true, "", "", rank, false);
                }
            }
            return new RouteLabel(false, error, source, 1, true);
        }

        if (tile.contours != null) {
            for (Contour contour : tile.contours) if (contour != null && isFiniteNumber(contour.value) && !(contour.value < 0d)) {
                // The issuer is the label up to its last colon. Non-negative contour values are
                // collected per issuer as a sorted set.
                String issuer = contour.label; int colon = issuer.lastIndexOf(':'); if (colon >= 0) issuer = issuer.substring(0, colon);
                TreeSet<Double> values = registry.primary.get(issuer); if (values == null) registry.primary.put(issuer, values = new TreeSet<Double>()); values.add(contour.value);
            }
        }
        double reference = registry.computeAggregate(vessel.freeUnderKeel()); if (!isFiniteNumber(reference)) reference = Math.max(2d, vessel.freeUnderKeel());
        ArrayList<Ray> rays = new ArrayList<Ray>(); if (isValidDistance(reference) && isValidDistance(steps) && !(steps <= 0d)) for (Hazard hazard : tile.hazards) if (isBuoyOrBeacon(hazard)) { BuoyShape shape = hazard == null || hazard.shape == null ? BuoyShape.NONE : hazard.shape; Ray ray = createSearchRay(hazard, shape, steps, findApproachPoint(tile, hazard, shape, vessel, reference, steps)); if (ray != null) rays.add(ray); }
        // Rays are keyed by position rounded to 0.1 and direction rounded to whole units, and the
        // shortest one is kept. The 0.01 margin leaves an equal-length existing ray in place.
        for (Ray ray : rays) { String ownerIssuer = Math.round(ray.x * 10.0d) + ":" + Math.round(ray.y * 10.0d) + ":" + Math.round(ray.dx) + ":" + Math.round(ray.dy); Ray current = registry.secondary.get(ownerIssuer); if (current == null || ray.length + 0.01d < current.length) registry.secondary.put(ownerIssuer, ray); }

        int colMin = bounds.left, colMax = bounds.right, rowMin = bounds.top, rowMax = bounds.bottom; double clearance = vessel.requiredSwathWidth() * steps + cell * 0.5d;
        // Once some tile finds the end inside a restricted area, the flag stays set and later
        // tiles skip the test.
        if (!grid.flagged) { LatLng end = grid.end; grid.flagged = Rasterizer.isInRestrictedArea(lngToMercatorX(end.lng), latToMercatorY(end.lat), tile.areas, vessel); }
        // A cell becomes valid and open only when tile.isCovered accepts the whole square of
        // half-size clearance around its centre.
        for (int row = rowMin; row <= rowMax; ++row) { int rowIndex = row * grid.cols; double y = grid.rowY(row); for (int column = colMin; column <= colMax; ++column) { double x = grid.columnX(column); if (tile.isCovered(x - clearance, y - clearance, x + clearance, y + clearance)) grid.valid[rowIndex + column] = grid.open[rowIndex + column] = 1; } }
        for (ZoneSegment zone : tile.areas) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            if (zone == null || !zone.allows(vessel)) continue;
            // 5 - суша, 7 - запретные, марикультурные и охраняемые зоны, 1 - прочие зоны
            byte type = zone.zoneType == ZoneType.LAND ? (byte) 5 : (zone.zoneType == ZoneType.NO_GO || zone.zoneType == ZoneType.MARICULTURE || zone.zoneType == ZoneType.PROTECTED_AREA ? (byte) 7 : (byte) 1);
            grid.fillPolygon(zone.segments, zone.otherSegments, zone.bounds, bounds, type, Float.NaN);
        }
        for (DepthArea depthArea : tile.depthAreas) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            if (depthArea == null || !depthArea.isValid()) continue; grid.dirty = true; float areaDepth = (float) depthArea.depth; grid.fillPolygon(depthArea.rings, depthArea.holes, depthArea.bounds, bounds, (byte) 2, areaDepth);
        }
        for (Contour contour : tile.contours) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            grid.markPolyline(contour.line, 0d, bounds, (byte) 3, (float) contour.value);
        }
        for (Sample sample : tile.samples) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // Only samples whose cell lies inside this block count, and each cell keeps the
            // deepest sample.
            if (sample == null || !sample.isValid()) continue; float sampleDepth = (float) sample.depth; int x = grid.colFor(sample.easting); int y = grid.nearestRow(sample.northing); if (x >= colMin && x <= colMax && y >= rowMin && y <= rowMax) { int index = grid.index(x, y); if (sampleDepth > grid.maxDepth[index]) grid.maxDepth[index] = sampleDepth; }
        }
        for (Hazard hazard : tile.hazards) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            if (hazard == null || !hazard.isValid()) continue;
            // Position and radius are rounded to 0.1 in the key, so one hazard read again by an
            // overlapping padded tile replaces its earlier entry.
            grid.entries.put(hazard.type.ordinal() + ":" + Math.round(hazard.x * 10.0d) + ":" + Math.round(hazard.y * 10.0d) + ":" + Math.round(hazard.radius * 10.0d), hazard);
        }
        for (Clearance barrier : tile.barriers) {
            if (cancellation.isChanged()) return new RouteLabel(true, "", "", 1, false);
            // Only barriers that exceed the vessel's height are marked, widened by swath plus
            // barrier radius, times the tolerance.
            if (barrier == null || !barrier.exceedsHeight(vessel)) continue;
            double barrierClearance = (vessel.requiredSwathWidth() + barrier.radius) * steps;
            grid.markPolyline(barrier.path, barrierClearance, bounds, (byte) 1, Float.NaN);
        }
        return new RouteLabel(true, "", "", 1, false);
    }

    public static double maxValid(double a, double b) {
        // Non-finite values are ignored. If both are non-finite, b is returned.
        if (!isFiniteNumber(a)) return b;
        if (!isFiniteNumber(b)) return a;
        return Math.max(a, b);
    }

    public static Hazard findNearest(Hazard source, ArrayList<Hazard> hazards, double maxDistance) {
        // Only candidates strictly closer than maxDistance are found, and the source is skipped by
        // identity. The 1e-6 margin keeps the first of equally near candidates, and an empty list
        // gives null.
        Hazard nearest = null; double best = maxDistance * maxDistance;
        for (Hazard candidate : hazards) { if (candidate == null || candidate == source) continue; double dx = candidate.x - source.x, dy = candidate.y - source.y, distance = dx * dx + dy * dy; if (distance + 1e-6d < best) { best = distance; nearest = candidate; } }
        return nearest;
    }
}
