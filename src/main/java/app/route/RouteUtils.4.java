package app.route;

import app.actions.CancelToken;
import app.actions.Helpers;
import app.actions.RouteBuilder;
import app.geo.GeoUtils;
import app.geo.LatLng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public abstract class RouteUtils {
    private static final int ROUTE_SECTION_LIMIT = 64;
    private static final int ROUTE_SECTION_OVERLAP = 12;
    public static final double[] DISTANCE_LIMITS = new double[] {6_000.0, 10_000.0};

    /**
     * Returns the same result untouched when the request is unrestricted, has at most two
     * waypoints, ends with two or fewer simplified vertices, removes nothing, or is cancelled.
     * Only waypoints 0..waypointLimit are simplified. The rest are appended after that prefix,
     * with points closer than 0.5 to their predecessor dropped.
     */
    public static Result simplifyRoute(Result result, RouteBuilder routeBuilder, VesselSettings settings,
                                       CancelToken cancelToken) {
        // result.owner must be a PathRequest, or this cast throws ClassCastException.
        PathRequest pathRequest = (PathRequest) result.owner;
        if (!pathRequest.restricted) {
            return result;
        }
        ArrayList<LatLng> waypoints = pathRequest.waypoints;
        if (waypoints.size() <= 2) {
            return result;
        }

        int depth = result.depth;
        // A positive depth caps the simplified prefix. Depth 3 gives waypoints 0..3. Depth must
        // not exceed waypoints.size() - 1, or subList throws.
        int waypointLimit = depth >= 1 ? depth : waypoints.size() - 1;
        if (waypointLimit < 2) {
            return result;
        }
        int tailStart = waypointLimit + 1;
        ArrayList<LatLng> fullVertices = new ArrayList<>(waypoints.subList(0, tailStart));

        // Drop vertices that deviate from the chord between their neighbours by no more than the tolerance
        ArrayList<LatLng> vertices;
        // Iterative Douglas-Peucker with an explicit stack. A pushed span always starts at a
        // distinct kept vertex, so arrays of size count cannot overflow.
        if (fullVertices.size() <= 2) {
            vertices = new ArrayList<>(fullVertices);
        } else {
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
            // When the top span splits, it is replaced by its left half and the right half is
            // pushed. The right half is therefore processed first.
            while (stackSize > 0) {
                int top = stackSize - 1;
                int spanStart = spanStarts[top];
                int spanEnd = spanEnds[top];
                int index = spanStart + 1;
                if (spanEnd <= index) {
                    stackSize = top;
                    continue;
                }
                // Only deviations strictly above 0.05 keep a vertex.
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
                    // For a chord shorter than 1 unit, the distance to the start point is used,
                    // avoiding division by a near-zero length.
                    if (chordLengthSq < 1.0) {
                        deviation = Math.hypot(pointX - startX, pointY - startY) / lonScaleFactor(pointLat);
                    } else {
                        // Clamping to [0, 1] measures distance to the segment, not to its infinite
                        // line.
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

        // Sections hold at most 64 vertices and at least 3. Consecutive sections overlap by up to
        // 12 vertices.
        int startIndex = 0;
        while (true) {
            int minimumEnd = startIndex + 2;
            if (minimumEnd >= vertices.size()) {
                break;
            }
            if (cancelToken.isCancelled()) {
                return result;
            }

            int maxIndex = Math.min(vertices.size() - 1, startIndex + ROUTE_SECTION_LIMIT - 1);
            int nextIndex = startIndex + 1;
            double distance = LatLng.distance(vertices.get(startIndex), vertices.get(nextIndex));
            int index = nextIndex;
            while (index < maxIndex) {
                distance += LatLng.distance(vertices.get(index), vertices.get(index + 1));
                // The 24000 cut is checked only from the third segment on. endIndex stops before
                // the segment that crossed it.
                if (index > nextIndex && distance > 24000.0) {
                    break;
                }
                index++;
            }
            // Keeps at least startIndex + 2 even if the distance loop broke early.
            int endIndex = Math.min(maxIndex, Math.max(minimumEnd, index));
            int afterEnd = endIndex + 1;

            ArrayList<LatLng> sectionVertices = new ArrayList<>(vertices.subList(startIndex, afterEnd));
            Chart chart = routeBuilder.routeForBounds(computeSearchBounds(sectionVertices, settings, 50.0),
                    settings, cancelToken);
            int gridLimit = Rasterizer.GRID_LIMIT;
            ArrayList<LatLng> forward = new ArrayList<>(sectionVertices);

            // Look for the shortest chain of clear shortcuts through the section
            search:
            if (forward.size() > 2 && chart.isReady()) {
                double isobath = pathRequest.maxCost;
                // A non-finite maxCost leaves forward unchanged, so the merge test below rejects
                // this section.
                if (!Rasterizer.isFinite(isobath)) {
                    break search;
                }
                VesselSettings safeSettings = settings.copy();
                if (safeSettings.validationMessage().length() != 0
                        || isobath + 0.000001 < safeSettings.freeUnderKeel()
                        || cancelToken.isCancelled()) {
                    break search;
                }
                LatLng sourceVertex = forward.get(0);
                LatLng headingVertex = (LatLng) Helpers.getFromEnd(forward, 1);
                double mercatorScale = Rasterizer.mercatorScale((sourceVertex.lat + headingVertex.lat) * 0.5);
                Result forwardResult = Rasterizer.rasterize(chart, safeSettings, isobath, mercatorScale,
                        GeoUtils.lngToMercatorX(sourceVertex.lng), GeoUtils.latToMercatorY(sourceVertex.lat),
                        cancelToken, null, pathRequest.reverse ? 2 : 1);
                if (!forwardResult.isActive() || cancelToken.isCancelled()) {
                    break search;
                }

                int waypointCount = forward.size();
                // Always 12. Shortcuts only join vertices at most 12 positions apart in the
                // section.
                int windowPoints = Math.max(2, 12);
                double[] cumulativeDistances = Rasterizer.cumulativeDistances(forward);
                TileGrid tileGrid = (TileGrid) forwardResult.owner;
                int[] collisionPrefix = Rasterizer.prefixCollisionCounts(tileGrid, forward);
                double swathPixels = safeSettings.requiredSwathWidth() * mercatorScale;
                boolean[][] edgeAllowed = new boolean[waypointCount][waypointCount];

                for (int from = 0; from + 1 < waypointCount; from++) {
                    LatLng fromVertex = forward.get(from);
                    double fromX = GeoUtils.lngToMercatorX(fromVertex.lng);
                    double fromY = GeoUtils.latToMercatorY(fromVertex.lat);
                    int maxTo = Math.min(waypointCount - 1, from + windowPoints);
                    for (int to = from + 1; to <= maxTo; to++) {
                        if (cancelToken.isCancelled()) {
                            break search;
                        }
                        LatLng toVertex = forward.get(to);
                        double toX = GeoUtils.lngToMercatorX(toVertex.lng);
                        double toY = GeoUtils.latToMercatorY(toVertex.lat);
                        double geometricLength = LatLng.distance(fromVertex, toVertex);
                        double routeLength = cumulativeDistances[to] - cumulativeDistances[from];
                        // The shortcut skips at least one vertex, and the collision count rises
                        // between from + 1 and to.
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
                        // An empty failure string means no restriction was found.
                        edgeAllowed[from][to] = failure.length() == 0;
                    }
                }

                // The state is the last edge (previous -> from), not a vertex, so the turn at
                // `from` can be checked against the incoming leg. previousWaypoint is -1 for an
                // edge leaving vertex 0 and -2 for an unreached edge.
                double[][] bestCost = new double[waypointCount][waypointCount];
                int[][] bestEdges = new int[waypointCount][waypointCount];
                int[][] previousWaypoint = new int[waypointCount][waypointCount];
                for (int waypoint = 0; waypoint < waypointCount; waypoint++) {
                    Arrays.fill(bestCost[waypoint], Double.POSITIVE_INFINITY);
                    Arrays.fill(bestEdges[waypoint], Integer.MAX_VALUE);
                    Arrays.fill(previousWaypoint[waypoint], -2);
                }
                for (int to = 1; to < waypointCount && to <= windowPoints; to++) {
                    if (edgeAllowed[0][to]) {
                        bestCost[0][to] = LatLng.distance(forward.get(0), forward.get(to));
                        // bestEdges counts vertices in the chain, so the first edge already holds
                        // 2.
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
                            // A turn radius of 1e-6 or less disables the turn check.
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
                                // crossProduct is twice the triangle area, so R = a*b*c / (2 *
                                // cross). Legs 3 and 4 with chord 5 give cross 12 and R = 60 / 24
                                // = 2.5.
                                double crossProduct = Math.abs(chordY * previousX - chordX * previousY);
                                // Nearly collinear points, or legs under 1 pixel, are accepted
                                // without a radius test.
                                if (!(crossProduct < 0.000001) && !(previousPixels < 1.0)
                                        && !(nextPixels < 1.0) && !(chordPixels < 1.0)) {
                                    // Radius of the circle through the three vertices
                                    double radiusPixels = previousPixels * nextPixels * chordPixels
                                            / (2.0 * crossProduct);
                                    double radiusMeters = radiusPixels
                                            / Rasterizer.mercatorScale(currentVertex.lat) + 0.5;
                                    // A 6% tolerance applies: with turnRadius 100, radiusMeters of
                                    // 94 passes.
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
                            // && binds before ||. A lower cost wins by more than 0.05. Within
                            // 0.05, fewer vertices wins.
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
                // No chain reaches the last vertex, so the section is left as it was.
                if (bestPrevious < 0) {
                    break search;
                }

                List<Integer> keptIndices = new ArrayList<>();
                keptIndices.add(destinationIndex);
                int currentIndex = bestPrevious;
                // Walks edges backwards, reusing destinationIndex as the `to` of the current edge,
                // until it hits the -1 start marker.
                while (currentIndex >= 0) {
                    keptIndices.add(currentIndex);
                    int next = previousWaypoint[currentIndex][destinationIndex];
                    destinationIndex = currentIndex;
                    currentIndex = next;
                }
                // The traced chain must reach the section's first vertex, or it is discarded.
                if ((Integer) Helpers.getFromEnd(keptIndices, 1) != 0) {
                    break search;
                }
                Collections.reverse(keptIndices);
                ArrayList<LatLng> shortened = new ArrayList<>(keptIndices.size());
                for (int keptIndex : keptIndices) {
                    shortened.add(forward.get(keptIndex));
                }
                // Rejected unless it drops a vertex or is more than 0.05 shorter.
                if (shortened.size() >= forward.size()
                        && Rasterizer.totalLength(shortened) + 0.05 >= Rasterizer.totalLength(forward)) {
                    break search;
                }
                forward = shortened;
            }

            // The merged route needs fewer vertices, a gain over 0.5 in pathLength, and
            // findSharpCorner returning a negative value for turnRadius.
            if (!cancelToken.isCancelled() && forward.size() < sectionVertices.size()
                    && pathLength(forward) + 0.5 < pathLength(sectionVertices)) {
                int outsideCount = vertices.size() - sectionVertices.size();
                ArrayList<LatLng> merged = new ArrayList<>(forward.size() + outsideCount);
                merged.addAll(vertices.subList(0, startIndex));
                // Distinct-point adds drop seam points within 0.5 of the previous one, so shared
                // section endpoints are not duplicated.
                addAllDistinctPoints(merged, forward);
                for (int tailIndex = afterEnd; tailIndex < vertices.size(); tailIndex++) {
                    addDistinctPoint(merged, vertices.get(tailIndex));
                }
                if (findSharpCorner(merged, settings.turnRadius) < 0) {
                    // Maps the section end into the merged list so the overlap step below stays
                    // aligned.
                    endIndex = forward.size() + startIndex - 1;
                    vertices = merged;
                }
            }
            if (endIndex >= vertices.size() - 1) {
                break;
            }
            // Steps back 12 vertices, but never before startIndex + 1, so the loop always
            // advances. Ends 63 and 5 from start 0 give next starts 51 and 1.
            endIndex -= ROUTE_SECTION_OVERLAP;
            startIndex = Math.max(nextIndex, endIndex);
        }

        // Nothing was removed overall, so the original result is kept.
        if (vertices.size() >= fullVertices.size()) {
            return result;
        }

        ArrayList<LatLng> optimizedWaypoints = new ArrayList<>(
                waypoints.size() + vertices.size() - waypointLimit - 1);
        addAllDistinctPoints(optimizedWaypoints, vertices);
        for (int index = tailStart; index < waypoints.size(); index++) {
            addDistinctPoint(optimizedWaypoints, waypoints.get(index));
        }

        // When depth is set, this is the last simplified vertex. Otherwise it is -1.
        int finalTileIndex = depth >= 1 ? vertices.size() - 1 : -1;
        PathRequest simplifiedRequest = PathRequest.createFromParts(optimizedWaypoints,
                new ArrayList<>(pathRequest.segments), new LinkedHashSet<>(pathRequest.tags),
                pathRequest.maxCost, pathRequest.mode, pathRequest.limit, pathRequest.reverse);
        // The label records how many waypoints were removed.
        return new Result(simplifiedRequest, true, new ArrayList<>((ArrayList<?>) result.payload),
                finalTileIndex, result.label + " simplified=" + (waypoints.size()
                        - optimizedWaypoints.size()));
    }

    /**
     * A null list is a no-op, and null or invalid entries are skipped. A repeated key replaces the
     * value but keeps the first insertion position. Each non-null element must be a KeyedEntry, or
     * the cast throws.
     */
    public static void indexByKey(LinkedHashMap map, List list) {
        if (list != null) {
            for (KeyedEntry entry : (List<KeyedEntry>) list) {
                if (entry != null && entry.isValid()) {
                    map.put(entry.key(), entry);
                }
            }
        }
    }

    /**
     * Negative margins count as zero.
     */
    public static double requiredClearance(VesselSettings settings, Hazard2 hazard) {
        double swathWidth = settings.requiredSwathWidth();
        return Math.max(0.0, hazard.margin) + swathWidth;
    }

    public static void addSnapNote(LinkedHashSet<String> set, SafeWaterSnap snap, boolean atStart) {
        if (snap.wasSnapped()) {
            double distance = snap.distance;
            // Written as !(<=) so a NaN distance also adds a note.
            if (!(distance <= 1.0)) {
                // Locale.US fixes the decimal separator. %.0f rounds to a whole number.
                set.add(String.format(Locale.US,
                        atStart
                        ? "\u0421\u0435\u0440\u044b\u0439 \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u043e\u0442\u0440\u0435\u0437\u043e\u043a \u0434\u043b\u0438\u043d\u043e\u0439 %.0f \u043c \u0432\u0435\u0434\u0435\u0442 \u043e\u0442 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u0439 \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u043a \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u0439 \u0434\u043e\u0441\u0442\u0438\u0436\u0438\u043c\u043e\u0439 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0439 \u0432\u043e\u0434\u0435. \u041f\u043e \u044d\u0442\u043e\u043c\u0443 \u043e\u0442\u0440\u0435\u0437\u043a\u0443 \u043d\u0435\u043b\u044c\u0437\u044f \u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c \u043a\u0430\u043a \u043f\u043e \u0441\u0443\u0434\u043e\u0445\u043e\u0434\u043d\u043e\u043c\u0443 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0443."
                        : "\u0422\u043e\u0447\u043a\u0430 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0435\u043d\u0430 \u043d\u0430 \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0443\u044e \u0434\u043e\u0441\u0442\u0438\u0436\u0438\u043c\u0443\u044e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u043d\u0443\u044e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u0443\u044e \u0432\u043e\u0434\u0443 \u043d\u0430 %.0f \u043c.",
                        Double.valueOf(distance)));
            }
        }
    }

    public static boolean isBelowMinimum(double value, double minimum) {
        // The minimum never drops below 2.0. Value 1.5 with minimum 1.0 is below it.
        return isValidDistance(minimum) && isValidDistance(value) && value + 1e-06 < Math.max(2.0, minimum);
    }

    /**
     * Skips null points and points within 0.5 of the current last point.
     */
    public static void addDistinctPoint(ArrayList<LatLng> list, LatLng point) {
        if (point == null || !list.isEmpty()
                && LatLng.distance((LatLng) Helpers.getFromEnd(list, 1), point) < 0.5) {
            return;
        }
        list.add(point);
    }

    /**
     * True when a nearest point lies inside the search limit but not on the start point, and the
     * offset to it points toward the target.
     */
    public static boolean isHeadingTowardHazard(double x, double scale, Chart chart, Hazard2 hazard,
                                                Hazard2 target, VesselSettings settings) {
        NearestPointFinder nearest = buildSegment(x, scale * 5000.0, chart, hazard, null, settings);
        double distanceSq = nearest.distanceSq;
        if (!(distanceSq + 1e-06 >= nearest.limitSq) && !(distanceSq <= 1e-06)) {
            double nearestX = nearest.nearestX;
            double startX = nearest.startX;
            double nearestY = nearest.nearestY;
            double startY = nearest.startY;
            double toTargetX = target.x - startX;
            double toTargetY = target.y - startY;
            double distance = Math.sqrt(distanceSq);
            // |toTarget| * |offset|, so the test below means cosine > 0.15, an angle under about
            // 81 degrees.
            double scaledLength = Math.hypot(toTargetX, toTargetY) * distance;
            // Positive projection of the offset onto the target direction
            if (scaledLength > 1e-06
                    && (nearestY - startY) * toTargetY + (nearestX - startX) * toTargetX > scaledLength * 0.15) {
                return true;
            }
        }
        return false;
    }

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
     * Range checks are inclusive, so both poles and ±180 longitude pass.
     */
    public static boolean isValidCoordinate(LatLng point) {
        if (point != null) {
            double lat = point.lat;
            if (isValidScale(lat)) {
                double lng = point.lng;
                if (isValidScale(lng) && lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The set removes repeated notes. The last two notes are always added.
     */
    public static void addRouteNotes(LinkedHashSet<String> set, VesselSettings settings, double isobath) {
        // Noted only when the isobath exceeds free-under-keel by more than 0.05.
        if (isobath > settings.freeUnderKeel() + 0.05) {
            set.add(String.format(Locale.US,
                    "\u0417\u0430\u043f\u0440\u043e\u0448\u0435\u043d\u043e %.1f \u043c; \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0430 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0431\u043e\u043b\u0435\u0435 \u0433\u043b\u0443\u0431\u043e\u043a\u0430\u044f \u0438\u0437\u043e\u0431\u0430\u0442\u0430 %.1f \u043c.",
                    Double.valueOf(settings.freeUnderKeel()), Double.valueOf(isobath)));
        }
        // Added when waterLevel is within 0.01 of zero.
        if (Math.abs(settings.waterLevel) < 0.01) {
            set.add("\u041f\u0440\u0438\u043b\u0438\u0432\u044b \u0438 \u0444\u0430\u043a\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0432\u043e\u0434\u044b \u043d\u0435 \u0443\u0447\u0442\u0435\u043d\u044b.");
        }
        set.add("\u041a\u0430\u043c\u043d\u0438, \u0437\u0430\u0442\u043e\u043d\u0443\u0432\u0448\u0438\u0435 \u0441\u0443\u0434\u0430 \u0438 \u043f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0438\u044f \u0431\u0435\u0437 \u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u043d\u043e\u0439 \u0433\u043b\u0443\u0431\u0438\u043d\u044b \u0441\u0447\u0438\u0442\u0430\u044e\u0442\u0441\u044f \u043d\u0435\u043f\u0440\u043e\u0445\u043e\u0434\u0438\u043c\u044b\u043c\u0438.");
        set.add("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043f\u0440\u0435\u0434\u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0434\u043b\u044f \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0438 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0441\u0443\u0434\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u043c.");
    }
}
