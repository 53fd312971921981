package app.route;

import app.actions.Helpers;
import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

// Route planning helpers: section-by-section planning with corridor widening, and the rays and
// approach lines built around cardinal marks.
// Declared elsewhere in this class and used here:
//   public static LatLng interpolateLinear(LatLng start, LatLng end, double fraction)
//   public static boolean isSnapFailure(RouteInstruction instruction)
//   public static boolean isExcludedMark(NavMark mark)
//   public static boolean isIncompleteText(String text)
//   public static double maxValid(double left, double right)
//   public static double lonScaleFactor(double lat)
//   public static double pathLength(List points)
//   public static boolean isShoalCondition(double depth, double safetyDepth)
//   public static void addDistinctPoint(ArrayList points, LatLng point)
//   public static void addAllDistinctPoints(ArrayList points, List otherPoints)
public abstract class RouteUtils {
    // Corridor margins in metres tried in turn when the detailed section has no path.
    public static final double[] DISTANCE_LIMITS = {6000.0, 10000.0};

    public static RouteInstruction planSection(LatLng startLandmarks, LatLng endLandmarks, RouteBuilder routeBuilder, VesselSettings settings, RouteChangeChecker isCancelled, double loadRadiusPA, int depth, boolean allowRestricted, boolean allowDrying, boolean expand) {
        Chart chart = routeBuilder.buildRoute(startLandmarks, endLandmarks, settings, isCancelled);
        if (isCancelled.isChanged()) {
            return RouteInstruction.cancelled("hierarchical-cancelled-reading-local-section");
        }
        // A chart that isn't ready is either split in half or reported as a failure with the
        // reader's description.
        if (!chart.isReady()) {
            String message = chart.error;
            // An empty reader error is replaced by a default message.
            if (message.length() == 0) {
                message = "\u0414\u043b\u044f \u0443\u0447\u0430\u0441\u0442\u043a\u0430 \u043d\u0435\u0442 \u043f\u043e\u043b\u043d\u043e\u0433\u043e \u043d\u0430\u0431\u043e\u0440\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043a\u0430\u0440\u0442\u044b";
            }
            String description = chart.describe();
            // Halving stops at recursion depth 6 or once a section is 1800 m or shorter, whichever
            // comes first. For example, a 20 km section stops at 1250 m after four halvings.
            if (depth < 6 && isIncompleteText(message + " " + description) && LatLng.distance(startLandmarks, endLandmarks) > 1800.0) {
                // Split the section in half and plan both halves on their own.
                LatLng middleLandmarks = interpolateLinear(startLandmarks, endLandmarks, 0.5);
                int childDepth = depth + 1;
                // The first half keeps allowRestricted but never allows drying; the second half,
                // below, keeps allowDrying but never allows restricted areas.
                RouteInstruction section = planSection(startLandmarks, middleLandmarks, routeBuilder, settings, isCancelled, loadRadiusPA, childDepth, allowRestricted, false, expand);
                if (!section.isSuccess()) {
                    return section;
                }
                RouteInstruction section2 = planSection(middleLandmarks, endLandmarks, routeBuilder, settings, isCancelled, loadRadiusPA, childDepth, false, allowDrying, expand);
                if (section2.isSuccess()) {
                    List firstRoute = section.route;
                    if (firstRoute.size() >= 2) {
                        List secondRoute = section2.route;
                        if (secondRoute.size() >= 2) {
                            ArrayList<LatLng> joined = new ArrayList<>();
                            addAllDistinctPoints(joined, firstRoute);
                            double turnRadius = settings.turnRadius;
                            String firstSubtitle = section.subtitle;
                            boolean firstWarning = section.hasWarning;
                            double firstDepth = section.requiredDepth;
                            List firstShallows = section.shallowPortions;
                            List approach = section.approachSegment;
                            String secondSubtitle = section2.subtitle;
                            boolean secondWarning = section2.hasWarning;
                            double secondDepth = section2.requiredDepth;
                            List secondShallows = section2.shallowPortions;
                            // With no usable turn radius the halves are simply concatenated at the
                            // middle point.
                            if (turnRadius <= 1e-06) {
                                addAllDistinctPoints(joined, secondRoute);
                                // The LinkedHashSet keeps first-seen order and lists a shallow
                                // reported by both halves only once.
                                LinkedHashSet<Object> shallowOuts = new LinkedHashSet<>();
                                shallowOuts.addAll(firstShallows);
                                shallowOuts.addAll(secondShallows);
                                double requiredDepth = maxValid(firstDepth, secondDepth);
                                double joinedLength = pathLength(joined);
                                // Only the first half's approach segment counts, since the joined
                                // route starts where the first half starts.
                                double length = segmentLength(approach) + joinedLength;
                                LatLng origin = section.hasApproachSegment() ? (LatLng) approach.get(0) : joined.get(0);
                                boolean hasWarning = firstWarning || secondWarning;
                                ArrayList<Object> shallowList = new ArrayList<>(shallowOuts);
                                String subtitle = firstSubtitle + " || " + secondSubtitle;
                                double safetyDepth = settings.safetyDepth();
                                // Measured from the approach start when there is one, otherwise
                                // from the first joined point, to the final point.
                                double directDistance = LatLng.distance(origin, (LatLng) Helpers.getFromEnd(joined, 1));
                                return new RouteInstruction(1, joined, section.approachSegment, null, -1, hasWarning, shallowList,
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
                            // A failed joint fails the whole section even though both halves
                            // planned successfully.
                            if (!section3.isSuccess()) {
                                return section3;
                            }
                            // The last joined point is the junction; it is dropped and section3 is
                            // appended from index 1, because section3 was built starting at
                            // twoBeforeA, which now ends joined.
                            joined.remove(joined.size() - 1);
                            for (int i3 = 1; i3 < section3.route.size(); i3++) {
                                addDistinctPoint(joined, (LatLng) section3.route.get(i3));
                            }
                            // secondRoute resumes at index 2: index 0 is the junction and index 1
                            // (postB) is where section3 ends.
                            for (int i4 = 2; i4 < secondRoute.size(); i4++) {
                                addDistinctPoint(joined, (LatLng) secondRoute.get(i4));
                            }
                            LinkedHashSet<Object> mixedOuts = new LinkedHashSet<>();
                            mixedOuts.addAll(firstShallows);
                            mixedOuts.addAll(secondShallows);
                            double requiredDepth2 = maxValid(firstDepth, secondDepth);
                            double joinedLength2 = pathLength(joined);
                            double length2 = segmentLength(approach) + joinedLength2;
                            LatLng origin2 = section.hasApproachSegment() ? (LatLng) approach.get(0) : joined.get(0);
                            boolean hasWarning2 = firstWarning || secondWarning;
                            ArrayList<Object> mixedList = new ArrayList<>(mixedOuts);
                            String subtitle2 = firstSubtitle + " || " + secondSubtitle;
                            double safetyDepth2 = settings.safetyDepth();
                            double directDistance2 = LatLng.distance(origin2, (LatLng) Helpers.getFromEnd(joined, 1));
                            return new RouteInstruction(1, joined, section.approachSegment, null, -1, hasWarning2, mixedList,
                                    "\u0423\u0447\u0430\u0441\u0442\u043e\u043a \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d \u043f\u043e\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u043d\u043e",
                                    subtitle2, false, safetyDepth2, requiredDepth2, length2, directDistance2);
                        }
                    }
                    // Reached when either half has fewer than two points. The iteration counts of
                    // both halves are summed into the failure.
                    section2 = RouteInstruction.of("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0441\u0442\u044b\u043a\u043e\u0432\u0430\u0442\u044c \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0435 \u0443\u0447\u0430\u0441\u0442\u043a\u0438",
                            "hierarchical-split-short-section", settings.safetyDepth(), loadRadiusPA, section.iterations + section2.iterations);
                }
                return section2;
            }
            return RouteInstruction.of(message, description, settings.safetyDepth(), Double.NaN, LatLng.distance(startLandmarks, endLandmarks));
        }
        // The restricted and drying flags go on the copy, so the corridor reads below still
        // receive the caller's settings.
        VesselSettings usedSettings = settings.copy();
        usedSettings.allowRestricted = allowRestricted;
        usedSettings.allowDrying = allowDrying;
        RouteInstruction buildRoute2 = Rasterizer.planRoute(startLandmarks, endLandmarks, chart, usedSettings, isCancelled, loadRadiusPA);
        // type 2: planning failed
        if (!buildRoute2.isSuccess() && !isCancelled.isChanged() && buildRoute2.type == 2) {
            String subtitle = buildRoute2.subtitle;
            // Widening is tried only for a plain "no-path" failure, not for a snap failure, and
            // only when expand is set.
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
                    // The corridor is never narrower than 8 swath widths. For example, a 1000 m
                    // swath gives 8000 m even on the 6000 m attempt.
                    double corridorWidth = Math.max(radius, settings.requiredSwathWidth() * 8.0);
                    // Metres are converted into Mercator units with the scale at the mean latitude
                    // of both ends.
                    double margin = lonScaleFactor((startLat + endLat) * 0.5) * corridorWidth;
                    Chart localReader2 = routeBuilder.routeForBounds(new BoundingBox(Math.min(startLandmarkX, flatEndLandmarkX) - margin, Math.min(startLandmarkY, flatEndLandmarkY) - margin,
                            Math.max(startLandmarkX, flatEndLandmarkX) + margin, Math.max(startLandmarkY, flatEndLandmarkY) + margin), settings, isCancelled);
                    if (isCancelled.isChanged()) {
                        return RouteInstruction.cancelled("hierarchical-cancelled-reading-expanded-corridor");
                    }
                    // An unready chart ends widening; its snapshot is kept in the diagnostics.
                    if (!localReader2.isReady()) {
                        values.append(String.format(Locale.US, " %.0fm={snapshot:%s}", Double.valueOf(radius), localReader2.describe()));
                        break;
                    }
                    buildRoute2 = Rasterizer.planRoute(startLandmarks, endLandmarks, localReader2, usedSettings, isCancelled, loadRadiusPA);
                    String expandedSubtitle = buildRoute2.subtitle;
                    values.append(String.format(Locale.US, " %.0fm={%s}", radius, expandedSubtitle));
                    if (buildRoute2.isSuccess()) {
                        return buildRoute2;
                    }
                    // Any failure other than another "no-path" ends widening early.
                    if (buildRoute2.type != 2 || expandedSubtitle == null || !expandedSubtitle.contains("no-path")) {
                        break;
                    }
                }
                String diagnostics = values.toString();
                double safetyDepth = settings.safetyDepth();
                double distance = LatLng.distance(startLandmarks, endLandmarks);
                // This returns the last attempt's title with every attempt's log, e.g.
                // "detail-corridor-expanded 6000m={...} 10000m={...}".
                return RouteInstruction.of(buildRoute2.title, diagnostics, safetyDepth, loadRadiusPA, distance);
            }
        }
        return buildRoute2;
    }

    /**
     * Indexes are clamped into the list and to is kept at least at from. For example, size 5,
     * fromIndex 7 and toIndex 2 give 4 and 4. points must not be empty.
     */
    public static LegResult failedMarkPassage(ArrayList points, int fromIndex, int toIndex, VesselSettings settings, double loadRadiusPA, String subtitle) {
        int from = Math.max(0, Math.min(points.size() - 1, fromIndex));
        int to = Math.max(from, Math.min(points.size() - 1, toIndex));
        LatLng start = (LatLng) points.get(from);
        LatLng end = (LatLng) points.get(to);
        return LegResult.failed(RouteInstruction.of("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0439\u0442\u0438 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0439 \u0437\u043d\u0430\u043a \u0441 \u043f\u0440\u0435\u0434\u043f\u0438\u0441\u0430\u043d\u043d\u043e\u0439 \u0441\u0442\u043e\u0440\u043e\u043d\u044b",
                subtitle, settings.safetyDepth(), loadRadiusPA, LatLng.distance(start, end)), start, end);
    }

    /**
     * Returns null for a missing mark or position, a non-finite or non-positive scale, or a
     * non-cardinal side. North is +y.
     */
    public static Ray cardinalRay(NavMark mark, CardinalSide side, double scale, Polyline approach) {
        if (mark != null && mark.hasPosition() && isFiniteNumber(scale) && !(scale <= 0.0)) {
            double dx;
            double dy;
            if (side == CardinalSide.NORTH_CARDINAL) {
                dx = 0.0;
                dy = 1.0;
            } else if (side == CardinalSide.EAST_CARDINAL) {
                dx = 1.0;
                dy = 0.0;
            } else if (side == CardinalSide.SOUTH_CARDINAL) {
                dx = 0.0;
                dy = -1.0;
            } else if (side == CardinalSide.WEST_CARDINAL) {
                dx = -1.0;
                dy = 0.0;
            } else {
                return null;
            }
            double minLength = 100.0 * scale;
            double length = 500.0 * scale;
            // The length is capped at the distance to the approach's last point, but never below
            // minLength. For example, with scale 2, 350 gives 350, 50 gives 200, and 5000 gives
            // 1000.
            if (approach != null && approach.pointCount() >= 2) {
                int last = approach.pointCount() - 1;
                double hypot = Math.hypot(approach.x(last) - mark.x, approach.y(last) - mark.y);
                length = isFiniteNumber(hypot) && !(hypot <= 1e-06) ? Math.max(minLength, Math.min(length, hypot)) : minLength;
            }
            double x = mark.x;
            double y = mark.y;
            return new Ray(x, y, dx, dy, length);
        }
        return null;
    }

    /**
     * mark is read without a null check. Casting runs opposite the side's direction, first against
     * chart obstacles, then against other marks only.
     */
    public static Polyline cardinalApproachLine(Chart chart, NavMark mark, CardinalSide side, VesselSettings settings, double depth, double scale) {
        double dx;
        double dy;
        if (side == CardinalSide.NORTH_CARDINAL) {
            dx = 0.0;
            dy = 1.0;
        } else if (side == CardinalSide.EAST_CARDINAL) {
            dx = 1.0;
            dy = 0.0;
        } else if (side == CardinalSide.SOUTH_CARDINAL) {
            dx = 0.0;
            dy = -1.0;
        } else if (side == CardinalSide.WEST_CARDINAL) {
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
        RayCaster caster = new RayCaster(x, y, rayLength, backX, backY, -0.05);
        addObstacles(caster, chart, settings, depth);
        Polyline path = caster.findPath();
        if (path != null) {
            return path;
        }
        double x2 = mark.x;
        double y2 = mark.y;
        RayCaster markCaster = new RayCaster(x2, y2, rayLength, backX, backY, -0.05);
        addMarks(markCaster, chart, mark);
        Polyline markPath = markCaster.findPath();
        if (markPath != null) {
            return markPath;
        }
        // Fall back to a straight line leading away from the mark's safe side.
        double fallbackLength = 1500.0 * scale;
        // Coordinates are rounded to whole units. For example, with scale 1 and an east side, a
        // mark at (1000,2000) gives (1000,2000) to (-500,2000).
        int[] coordinates = new int[4];
        double x3 = mark.x;
        coordinates[0] = (int) Math.round(x3);
        double y3 = mark.y;
        coordinates[1] = (int) Math.round(y3);
        coordinates[2] = (int) Math.round(x3 - dx * fallbackLength);
        coordinates[3] = (int) Math.round(y3 - dy * fallbackLength);
        return new Polyline(coordinates, false);
    }

    public static void addObstacles(RayCaster caster, Chart chart, VesselSettings settings, double depth) {
        if (chart != null) {
            for (RestrictedArea area : (List<RestrictedArea>) chart.restrictedAreas) {
                if (area != null && area.isValid() && area.appliesTo(settings)) {
                    List outlines = area.outlines;
                    if (outlines == null) {
                        continue;
                    }
                    for (Polyline outline : (List<Polyline>) outlines) {
                        caster.addObstacle(outline, true, area.label);
                    }
                }
            }
            for (DepthArea area : (List<DepthArea>) chart.depthAreas) {
                if (area != null && area.isValid() && isShoalCondition(area.depth, depth)) {
                    List outlines = area.outlines;
                    if (outlines == null) {
                        continue;
                    }
                    for (Polyline outline : (List<Polyline>) outlines) {
                        caster.addObstacle(outline, true, area.label);
                    }
                }
            }
            for (DepthContour contour : (List<DepthContour>) chart.depthContours) {
                if (contour != null && contour.isValid()) {
                    // Only the contour matching max(2, depth) within 0.01 blocks the ray. For
                    // example, depth 1.5 selects the 2.0 contour.
                    double max = Math.max(2.0, depth);
                    if (Math.abs(contour.depth - max) <= 0.01) {
                        caster.addObstacle(contour.line, false, null);
                    }
                }
            }
        }
    }

    public static void addMarks(RayCaster caster, Chart chart, NavMark mark) {
        if (chart != null) {
            for (NavMark other : (List<NavMark>) chart.marks) {
                // The mark itself is skipped by identity, so only other marks become points.
                if (other != null && other != mark && other.hasPosition() && !isExcludedMark(other)) {
                    caster.addPoint(other.x, other.y);
                }
            }
        }
    }

    /**
     * Only ' ' is replaced and the result is capped at 600 characters; null or empty gives "-".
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
     * Anything but exactly two points, including null, adds no length.
     */
    public static double segmentLength(List segment) {
        if (segment != null && segment.size() == 2) {
            return LatLng.distance((LatLng) segment.get(0), (LatLng) segment.get(1));
        }
        return 0.0;
    }

    /**
     * Returns the shallower depth to retry with, or NaN. It applies only to type 2 failures with
     * safetyDepth at most just above 2.1 and a finite requiredDepth.
     */
    public static double snapDistance(RouteInstruction route, VesselSettings store) {
        double safetyDepth = store.safetyDepth();
        if (route.type == 2 && !(safetyDepth > 2.1000010000000002)) {
            double requiredDepth = route.requiredDepth;
            if (!Double.isNaN(requiredDepth) && !Double.isInfinite(requiredDepth)) {
                String parentProviderName = route.subtitle;
                if (parentProviderName == null) {
                    parentProviderName = "";
                }
                if (parentProviderName.contains("no-path") || parentProviderName.contains("inside-safety-contour") || parentProviderName.contains("safe-snap-failed")) {
                    double currentDistance = Math.max(2.0, safetyDepth);
                    // For example, safety 1.8 and required 2.5 return 2.0; a required depth of
                    // 2.005 returns NaN.
                    if (requiredDepth > 0.01 + currentDistance) {
                        return currentDistance;
                    }
                }
            }
        }
        return Double.NaN;
    }

    /**
     * False for NaN and both infinities.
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

    public static RouteResult buildRouteResult(ArrayList navigation, ArrayList labels) {
        int gridLimit = Rasterizer.GRID_LIMIT;
        RouteShape shape;
        // Fewer than two points yields null.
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
            // The scale uses the mean latitude; for example, points at 10 and 20 use 15.
            shape = Rasterizer.buildShape(navigation, labels, Rasterizer.latitudeScale(latSum / navigation.size()));
        }
        if (shape == null) {
            return null;
        }
        return new RouteResult(shape.outline, shape);
    }
}
