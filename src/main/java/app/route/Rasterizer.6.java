package app.route;

import actions.CancelToken;
import app.actions.Helpers;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Routing helpers over chart grids and chart areas. */
public abstract class Rasterizer {
    private static final double EPSILON = 1e-6;
    private static final double PARALLEL_EPSILON = 1e-10;
    private static final double ROUTE_ENDPOINT_SNAP_METERS = 0.25;

    /**
     * Blocks when either endpoint is inside a ring, when any piece of the segment between ring
     * crossings lies inside, or when the segment comes within clearanceMeters of a ring edge not
     * listed in quads. Null rings never block.
     */
    public static boolean segmentBlockedByRings(double aX, double aY, double bX, double bY,
            List rings, List quads, double clearanceMeters) {
        if (rings != null && !rings.isEmpty()) {
            if (isInsidePolygon(aX, aY, rings) || isInsidePolygon(bX, bY, rings)) return true;
            double dx = bX - aX;
            double dy = bY - aY;
            double lengthSquared = dx * dx + dy * dy;
            // A segment of near-zero length skips the crossing split; only the endpoint tests
            // above apply to it.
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
                        // The tolerance grows with the size of the products so long edges are not
                        // judged parallel by rounding alone; the added 1.0 keeps it from shrinking
                        // to zero for tiny vectors.
                        double denominatorEpsilon = (Math.abs(dx * offY) + Math.abs(dy * offX) + 1.0) * PARALLEL_EPSILON;
                        if (Math.abs(denominator) > denominatorEpsilon) {
                            double queryT = (startX * offY - startY * offX) / denominator;
                            double edgeT = (startX * dy - startY * dx) / denominator;
                            if (queryT >= -PARALLEL_EPSILON && queryT <= 1.0 + PARALLEL_EPSILON
                                    && edgeT >= -PARALLEL_EPSILON && edgeT <= 1.0 + PARALLEL_EPSILON) {
                                // The tolerance admits parameters slightly outside the segment, so
                                // they are clamped back to [0, 1].
                                parameters.add(Math.max(0.0, Math.min(1.0, queryT)));
                            }
                        } else {
                            // For parallel edges only a collinear overlap adds parameters, as its
                            // two ends.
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
                // Between two consecutive sorted crossing parameters the segment is wholly inside
                // or wholly outside, so one midpoint test settles each piece.
                Collections.sort(parameters);
                double intervalStart = parameters.get(0);
                for (int i = 1; i < parameters.size(); ++i) {
                    double intervalEnd = parameters.get(i);
                    // Pieces shorter than the tolerance are merged into the next one instead of
                    // tested.
                    if (intervalEnd - intervalStart <= PARALLEL_EPSILON) { intervalStart = Math.max(intervalStart, intervalEnd); continue; }
                    double midpoint = (intervalStart + intervalEnd) * 0.5;
                    if (isInsidePolygon(aX + midpoint * dx, aY + midpoint * dy, rings)) return true;
                    intervalStart = intervalEnd;
                }
            }
        }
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
                // Ring edges listed in quads, in either point order, are excluded from the
                // clearance test.
                if (segmentHitsBarrier(ringX0, ringY0, ringX1, ringY1, quads)) continue;
                if (segmentDistance(aX, aY, bX, bY, ringX0, ringY0, ringX1, ringY1)
                        <= clearanceMeters) return true;
            }
            // The closing edge from the last point back to the first exists only for rings of
            // three or more points.
            if (ring.pointCount() < 3) continue;
            int lastIndex = ring.pointCount() - 1;
            if (segmentHitsBarrier(ring.xAt(lastIndex), ring.yAt(lastIndex), ring.xAt(0), ring.yAt(0), quads)) continue;
            if (segmentDistance(aX, aY, bX, bY, ring.xAt(lastIndex), ring.yAt(lastIndex),
                    ring.xAt(0), ring.yAt(0)) <= clearanceMeters) return true;
        }
        return false;
    }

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
     * Null candidates are dropped, as is a candidate closer than ROUTE_ENDPOINT_SNAP_METERS to the
     * current last waypoint.
     */
    public static void appendWaypoint(ArrayList<LatLng> waypoints, LatLng candidate) {
        if (candidate == null) return;
        if (!waypoints.isEmpty() && LatLng.distance((LatLng) Helpers.getFromEnd(waypoints, 1), candidate)
                < ROUTE_ENDPOINT_SNAP_METERS) return;
        waypoints.add(candidate);
    }

    public static boolean ringWithinDistance(double aX, double aY, double bX, double bY,
            Polyline ring, double clearanceMeters) {
        // Only consecutive point pairs are tested; the closing edge from the last point to the
        // first is not.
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
     * Returns the largest finite value from 2.0 up to maximum, each bound with EPSILON slack, or
     * NaN if none qualifies. Example: {1.5, 3, 7} with maximum 5 gives 3.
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

    public static double smallestAtLeast(double[] values, double minimum) {
        if (values.length == 0) return Double.NaN;
        // The lower bound never drops below 2.0. Example: {1, 2.5, 4} with minimum 0 gives 2.5; an
        // empty array gives NaN.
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
     * Breadth-first distance from every unflagged cell over four neighbours, stored in t.blocked.
     * Values stop at 10 because cells at 10 are not expanded; cells never reached keep 127. On
     * cancel the field is left partly filled.
     */
    public static void computeDistanceField(TileGrid t, CancelToken cancel) {
        Arrays.fill(t.blocked, (byte) 127);
        // Each cell is enqueued at most once, as sources start at 0 and breadth-first order
        // reaches every other cell first at its final distance, so cellCount slots suffice.
        int[] queue = new int[t.cellCount];
        int head = 0, tail = 0;
        for (int i = 0; i < t.cellCount; ++i)
            if (!t.isFlaggedIndex(i)) {
                t.blocked[i] = 0; queue[tail++] = i;
            }
        for (int steps = 0; head < tail; ++steps) {
            // Cancellation is polled only once every 4096 dequeues.
            if ((steps & 4095) == 0 && cancel.isCancelled()) return;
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
     * Enqueues the cell only when next strictly lowers its stored distance; returns the new tail.
     */
    public static int relaxCell(TileGrid t, int[] queue, int tail, int index, int next) {
        if ((t.blocked[index] & 255) <= next) return tail;
        t.blocked[index] = (byte) next; queue[tail] = index; return tail + 1;
    }

    /**
     * best is a squared distance. preferredCell is returned only if it is in range, in a nonzero
     * component, flagged, strictly closer than best, clear of contours and unblocked from the
     * preferred point; otherwise selectedComponent is returned.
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
                && isClearOfContours(px, py, straightLineDisplacement, chart, settings)
                && describeBlocker(px, py, preferredX, preferredY, chart, settings).length() == 0) 
            return preferredCell;
        return selectedComponent;
    }

    /**
     * Greedy shortcutting: from each anchor the farthest later cell is tried first and the first
     * valid one is kept, falling back to the next cell, so each pass advances and the result keeps
     * the first and last cells. Paths of two cells or fewer are returned as is.
     */
    public static int[] smoothPath(TileGrid t, int[] path) {
        if (path.length <= 2) return path;
        // Arc length along the path, in world units through cellStep, compared with the straight
        // shortcut to detect a large gap.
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
                // Sampling twice per cell of Chebyshev distance keeps the walk from skipping a
                // cell.
                int steps = Math.max(Math.abs(dx), Math.abs(dy)) * 2;
                boolean valid = false;
                walk:
                if (steps > 0) {
                    double startProjectionX = t.columnCoordinate(fromX), startProjectionY = t.rowCoordinate(fromY);
                    double endProjectionX = t.columnCoordinate(toX), endProjectionY = t.rowCoordinate(toY);
                    for (Ray ray : t.rays) {
                        if (isWithinReach(t, projectOntoBarrier(startProjectionX, startProjectionY,
                                endProjectionX, endProjectionY, ray))
                                && !isWithinReach(t, interpolateAlongPath(t, path, anchor, probe, ray)))
                            break walk;
                    }
                    if (!cellsConnected(t, fromIndex, toIndex)) break walk;
                    // A shortcut may not cross cells that are worse than the path cells it replaces.
                    int previousX = fromX, previousY = fromY;
                    for (int step = 0; step <= steps; ++step) {
                        double fraction = (double) step / steps;
                        int currentX = clampIndex((int) Math.round(dx * fraction + fromX), t.columns - 1);
                        int currentY = clampIndex((int) Math.round(dy * fraction + fromY), t.rows - 1);
                        if (!t.isFlaggedIndex(t.cellIndex(currentX, currentY))) break walk;
                        // The path cell compared at each sample is chosen in proportion along the
                        // replaced stretch.
                        int originalCell = path[(int) Math.round((probe - anchor) * fraction) + anchor];
                        // Clearance is capped at 10, the same limit the distance field stops at.
                        int cellClearance = Math.min(10, t.blocked[t.cellIndex(currentX, currentY)] & 255);
                        int originalClearance = Math.min(10, t.blocked[originalCell] & 255);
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
                        // A diagonal step is rejected unless both cells beside the corner are
                        // flagged.
                        if (currentX != previousX && currentY != previousY
                                && (!t.isFlaggedIndex(t.cellIndex(currentX, previousY))
                                || !t.isFlaggedIndex(t.cellIndex(previousX, currentY)))) break walk;

                        previousX = currentX;
                        previousY = currentY;
                    }
                    valid = true;
                } else {
                    valid = t.isFlaggedIndex(fromIndex);
                }
                if (valid) { chosen = probe; break; }
            }
            reduced[count++] = path[chosen]; anchor = chosen;
        }
        return Arrays.copyOf(reduced, count);
    }

    /**
     * Swaps codes 1 and 2 in t.parent and maps all other codes to 0.
     */
    public static int oneWayFlag(TileGrid t, int cellIndex) {
        int parent = t.parent[cellIndex] & 255;
        if (parent == 1) return 2;
        if (parent == 2) return 1;
        return 0;
    }

    /** Shortest chain of clear segments through the candidate waypoints; the input is copied back when none is found. */
    public static ArrayList<LatLng> shortestWaypointPath(double straightLineDisplacement, double extent, CancelToken cancel, Chart chart, TileGrid t, 
            VesselSettings settings, ArrayList<LatLng> candidates) {
        // Edges only run from lower to higher candidate indices, so this is a single forward pass
        // over a directed acyclic graph.
        if (candidates.size() <= 2) return new ArrayList<LatLng>(candidates);
        double[] distance = new double[candidates.size()];
        int[] parent = new int[candidates.size()], depth = new int[candidates.size()];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        Arrays.fill(depth, Integer.MAX_VALUE);
        Arrays.fill(parent, -1); distance[0] = 0.0; depth[0] = 1;
        double[] prefix = cumulativeDistances(candidates);
        int[] blockedPrefix = prefixCollisionCounts(t, candidates);
        double required = settings.requiredSwathWidth() * extent;
        for (int current = 1; current < candidates.size(); ++current) {
            if (cancel.isCancelled()) return new ArrayList<LatLng>(candidates);
            LatLng targetVertex = candidates.get(current);
            double targetX = GeoUtils.lngToMercatorX(targetVertex.lng);
            double targetY = GeoUtils.latToMercatorY(targetVertex.lat);
            for (int sourceIndex = 0; sourceIndex < current; ++sourceIndex) {
                if (!isFinite(distance[sourceIndex])) continue;
                LatLng sourceVertex = candidates.get(sourceIndex);
                double sourceX = GeoUtils.lngToMercatorX(sourceVertex.lng);
                double sourceY = GeoUtils.latToMercatorY(sourceVertex.lat);
                // True when collisions are counted strictly between sourceIndex + 1 and current.
                boolean earlierCollision = sourceIndex >= 0 && current > sourceIndex + 1 && current < blockedPrefix.length
                        && blockedPrefix[current] > blockedPrefix[sourceIndex + 1];
                if (!isSegmentClear(t, candidates, sourceIndex, current, sourceX, sourceY, targetX, targetY, 
                        RouteUtils.isLargeGap(prefix[current] - prefix[sourceIndex], LatLng.distance(sourceVertex, targetVertex), 1.0),
                        RouteUtils.isDistinctScale(prefix[current] - prefix[sourceIndex], LatLng.distance(sourceVertex, targetVertex)) && earlierCollision)
                        || findRestriction(sourceX, sourceY, targetX, targetY, chart, required, straightLineDisplacement, 
                        extent, settings, t, null, true).length() != 0) continue;
                double candidateDistance = distance[sourceIndex] + LatLng.distance(sourceVertex, targetVertex);
                int candidateDepth = depth[sourceIndex] + 1;
                // Distances within 0.05 are treated as equal, and the path with fewer vertices
                // wins.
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
        // An unreachable last candidate returns a copy of the input unchanged.
        if (parent[terminal] < 0) return new ArrayList<LatLng>(candidates);
        int count = 1;
        for (int index = terminal; index > 0; ) {
            index = parent[index];
            if (index < 0 || count > candidates.size()) return new ArrayList<LatLng>(candidates);
            ++count;
        }
        ArrayList<LatLng> route = new ArrayList<LatLng>(count);
        int[] reversed = new int[count];
        // Parents always have lower indices, so walking back from the terminal ends at index 0.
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
        // The query box is padded by 0.5 on each side so segments along an area boundary still
        // meet its bounds.
        double rawMinX = Math.min(startX, endX) - 0.5, rawMinY = Math.min(startY, endY) - 0.5;
        double rawMaxX = Math.max(startX, endX) + 0.5, rawMaxY = Math.max(startY, endY) + 0.5;
        double minX = Math.min(rawMinX, rawMaxX);
        double minY = Math.min(rawMinY, rawMaxY);
        double maxX = Math.max(rawMinX, rawMaxX);
        double maxY = Math.max(rawMinY, rawMaxY);
        // Non-finite bounds skip every area test, but the coverage check still runs.
        boolean invalidBounds = !BoundingBox.isFinite(minX) || !BoundingBox.isFinite(minY)
                || !BoundingBox.isFinite(maxX) || !BoundingBox.isFinite(maxY)
                || maxX <= minX || maxY <= minY;
        if (!chart.isCovered(minX, minY, maxX, maxY)) return "outside-chart-coverage";
        for (Object areaObject : chart.areas) {
            ZoneSegment area = (ZoneSegment) areaObject;
            // Only areas that are navigable and allow these settings are tested, with zero
            // clearance, and the first hit is returned; an empty string means nothing blocks.
            if (area == null || !area.isNavigable() || !area.allows(settings)) continue;
            BoundingBox bounds = area.bounds; if (bounds != null && !invalidBounds && !bounds.isEmpty
                    && bounds.maxX >= minX && bounds.minX <= maxX && bounds.maxY >= minY && bounds.minY <= maxY
                    && segmentBlockedByRings(startX, startY, endX, endY, area.segments, area.otherSegments, 0.0)) return "hard-area:" + area.zoneType;
        }
        return "";
    }
}
