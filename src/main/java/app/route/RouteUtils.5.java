package app.route;

import app.actions.Helpers;
import app.actions.ResultForwarder;
import app.actions.RouteBuilder;
import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public abstract class RouteUtils {
    public static final double[] DISTANCE_LIMITS = {6000.0, 10000.0};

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
        if (waypoints.size() < 2 || waypoints.size() > maxPoints) {
            return NavAlert.withMessage(
                    "Маршрут содержит некорректное количество точек",
                    "existing-route-composite-point-count"
            );
        }
        NavAlert oldAlert = null;
        if (connectionIndex >= 1) {
            // The head covers waypoints 0..connectionIndex inclusive and the tail starts at
            // connectionIndex, so the connection point is checked in both parts.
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
            // A non-warning result from the head ends planning, and the tail is never checked.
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
                (LatLng) Helpers.getFromEnd(tailPoints, 1),
                ignoreErased
        );
        if (newAlert.isWarning()) {
            LinkedHashMap<String, Hazard> entries = new LinkedHashMap<>();
            if (oldAlert != null) addEnabledEntries(entries, oldAlert.items);
            addEnabledEntries(entries, newAlert.items);
            List<Hazard> result = new ArrayList<>(entries.values());
            // The head value is absent (NaN) when there was no head check. The merged value is the
            // larger of the two values that are present.
            double combinedValue = oldAlert == null ? Double.NaN : oldAlert.value;
            if (!hasValue(combinedValue)) {
                combinedValue = newAlert.value;
            } else if (hasValue(newAlert.value)) {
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
        // For example, with a = 10,000,000 the tolerance is 10, so values 5 apart compare equal.
        // Near zero the tolerance is always at least 1.0.
        return Math.abs(a - b) <= Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)) * 1e-06);
    }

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
        // Work is done on a copy so that checks here run against the copy rather than the caller's
        // object.
        VesselSettings safeSettings = settings.copy();
        if (waypoints.size() < 2) {
            return NavAlert.withMessage(
                    "В маршруте недостаточно точек",
                    "existing-route-missing-points"
            );
        }
        if (waypoints.size() > maxPoints) {
            return NavAlert.withMessage(
                    "Маршрут содержит слишком много точек",
                    "existing-route-point-limit=" + waypoints.size()
            );
        }
        String settingsMessage = safeSettings.validationMessage();
        if (settingsMessage.length() != 0) {
            return NavAlert.withMessage(settingsMessage, "existing-route-settings");
        }
        List<ZoneRef> allPoints = new ArrayList<>();
        LatLng firstPoint = waypoints.get(0);
        if (isValidCoordinate(firstPoint)) {
            allPoints.add(new ZoneRef(firstPoint, -1));
            densify:
            for (int i = 0; i + 1 < waypoints.size(); i++) {
                if (callback.isChanged()) break;
                LatLng start = waypoints.get(i);
                LatLng end = waypoints.get(i + 1);
                if (!isValidCoordinate(start) || !isValidCoordinate(end)) {
                    // One invalid coordinate anywhere empties the list, which turns into the
                    // invalid-points alert below. An invalid first point leaves the list empty as
                    // well.
                    allPoints.clear();
                    break;
                }
                // Legs are densified at about one point per 4000. For example, a 10 km leg gives
                // ceil(2.5) = 3 steps: two interpolated points and then the exact end waypoint.
                int steps = Math.max(1, (int) Math.ceil(LatLng.distance(start, end) / 4_000.0));
                for (int j = 1; j <= steps; j++) {
                    // The last step uses the original end point so interpolation drift never moves
                    // a waypoint.
                    LatLng point = j == steps
                            ? end
                            : interpolateGeodesic(start, end, j / (double) steps);
                    allPoints.add(new ZoneRef(point, i));
                    // The loop stops once the list passes 4096, so a size of 4097 reaches the
                    // length alert below instead of being truncated silently.
                    if (allPoints.size() > 4_096) {
                        break densify;
                    }
                }
            }
        }
        // Cancellation is checked again here because a break on cancel leaves a partial list that
        // must not be validated.
        if (callback.isChanged())
            return NavAlert.routeCancelled("existing-route-cancelled-densifying");
        if (allPoints.size() < 2)
            return NavAlert.withMessage("Маршрут содержит некорректные точки", "existing-route-invalid-points");
        if (allPoints.size() > 4_096)
            return NavAlert.withMessage("Маршрут слишком длинный для одной проверки", "existing-route-validation-point-limit=" + allPoints.size());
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
                // The candidate point end+1 is included, so the window only grows if adding it
                // keeps the bounds within the limit. That is why the mean divides by end - start +
                // 2.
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
                // The negated comparisons also stop growth when a span or the limit is NaN. Every
                // window still keeps at least two points.
                if (!(maxX - minX <= limit) || !(maxY - minY <= limit)) break;
                end++;
            }
            ArrayList<LatLng> zoneSequence = new ArrayList<>(end - start + 1);
            int[] windowIndices = new int[end - start];
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double latitude = 0;
            for (int i = start; i <= end; i++) {
                ZoneRef instruction = allPoints.get(i);
                zoneSequence.add(instruction.zone);
                // Each point after the first records the index of the waypoint leg it came from.
                // Dense points from one leg therefore share an index.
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
            // Bounds are padded by the required swath width plus 350, scaled to the mean latitude,
            // so the chart covers water beside the track.
            double margin = safeSettings.requiredSwathWidth() + 350.0;
            double padding = margin * latScaleFactor(meanLatitude);
            BoundingBox regionBounds = new BoundingBox(minX - padding, minY - padding, maxX + padding, maxY + padding);
            instructions.add(new RouteBranch(zoneSequence, windowIndices, regionBounds, 0));
            // Consecutive windows share their boundary point, so every densified leg is covered by
            // exactly one window.
            start = end;
        }
        LinkedHashMap<String, Hazard> warnings = new LinkedHashMap<>();
        double warningClearance = Double.NaN;
        for (int i = 0; i < instructions.size(); i++) {
            if (callback.isChanged())
                return NavAlert.routeCancelled("existing-route-cancelled-window");
            // Window progress stays within 1..95; 100 is reported only after all windows pass.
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
                    // Splitting stops at depth 6 or at two-point windows shorter than 300. Such a
                    // window falls through and is validated against the chart that was not ready.
                    if (window.depth < 6 && zoneSequence.size() >= 2) {
                        if (zoneSequence.size() == 2) {
                            LatLng left = zoneSequence.get(0), right = zoneSequence.get(1);
                            if (!(LatLng.distance(left, right) <= 300.0)) {
                                LatLng middle = interpolateGeodesic(left, right, .5);
                                // Both halves of a two-point window keep the segment index of the
                                // original pair, so hazards still map to the same route leg.
                                int owner = windowIndices.length == 0 ? -1 : windowIndices[0];
                                children.add(createCandidate(new ArrayList<>(Arrays.asList(left, middle)), new int[]{owner}, safeSettings, window.depth + 1));
                                children.add(createCandidate(new ArrayList<>(Arrays.asList(middle, right)), new int[]{owner}, safeSettings, window.depth + 1));
                            }
                        } else {
                            // The two halves share the pivot point, so no stretch of the window is
                            // skipped. For example, 9 points split at 4 give 0..4 and 4..8.
                            int pivot = zoneSequence.size() / 2;
                            children.add(window.subRoute(0, pivot, safeSettings));
                            children.add(window.subRoute(pivot, zoneSequence.size() - 1, safeSettings));
                        }
                    }
                    // Each split replaces one window with two, so the list grows by one; the cap
                    // of 4096 windows bounds the work when charts keep failing. Going back one
                    // index makes the first child the next window checked.
                    if (children.size() > 1 && instructions.size() + children.size() - 1 <= 4_096) {
                        instructions.remove(i);
                        instructions.addAll(i, children);
                        i--;
                        continue;
                    }
                }
            }
            NavAlert alert = ignoredStart == null
                    ? Rasterizer.validateRoute(zoneSequence, windowIndices, chart, safeSettings, callback, pointClearance, null, ignoreErased)
                    : Rasterizer.validateRoute(zoneSequence, windowIndices, chart, safeSettings, callback, pointClearance, ignoredStart, ignoreErased);
            // The first non-warning result from any window ends the whole check. Warnings are only
            // collected while every window passes.
            if (!alert.isWarning()) return alert;
            // The combined value is the largest one reported. Windows without a value do not reset
            // it.
            if (!hasValue(warningClearance)) {
                warningClearance = alert.value;
            } else if (hasValue(alert.value)) {
                warningClearance = Math.max(warningClearance, alert.value);
            }
            for (Hazard warning : (List<Hazard>) alert.items) {
                if (warning != null && warning.isValid()) {
                    // Warnings are de-duplicated by key. A repeated key replaces the stored hazard
                    // but keeps its first position, because the map keeps insertion order.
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
        // A target within 2.0 of the last point replaces it in place, which changes the caller's
        // waypoint list.
        if (LatLng.distance(waypoints.get(lastIndex), target) <= 2.0) {
            waypoints.set(lastIndex, target);
            return new Result(path, true, new ArrayList<>(), -1, "exact");
        }
        // The old last point is dropped, and the new leg is planned from the second-to-last point
        // to the target.
        int anchor = lastIndex - 1;
        LatLng previous = waypoints.get(anchor);
        ArrayList instructions = path.segments;
        LinkedHashSet<String> zoneSequence = path.tags;
        int stepLimit = path.limit;
        double profileFloor = path.maxCost;
        if (ignoreErased) {
            NavigationNotice fallback = Rasterizer.planTerminal(previous, target, routeBuilder.buildRoute(previous, target, settings, callback), settings, callback, pointClearance);
            // The fallback is accepted only when it is urgent and gives at least two points. Its
            // first point is skipped when appending, and the rest follow the anchor.
            if (fallback.isUrgent && fallback.avoidedItems.size() >= 2) {
                ArrayList<LatLng> extendedWaypoints = new ArrayList<>();
                for (int i = 0; i <= anchor; i++) addDistinctPoint(extendedWaypoints, waypoints.get(i));
                for (int i = 1; i < fallback.avoidedItems.size(); i++)
                    addDistinctPoint(extendedWaypoints, (LatLng) fallback.avoidedItems.get(i));
                LinkedHashSet<String> extendedZones = new LinkedHashSet<>(zoneSequence);
                // When exactly two preferred points are given, the distance between them is
                // reported to the user as the unnavigable gap.
                if (fallback.preferredItems.size() == 2)
                    extendedZones.add(String.format(Locale.US, "Маршрут доведен по безопасной воде максимально близко к выбранной точке. Последние %.0f м показаны серым и не входят в судоходную часть маршрута.", LatLng.distance((LatLng) fallback.preferredItems.get(0), (LatLng) fallback.preferredItems.get(1))));
                PathRequest fallbackPath = PathRequest.createFromParts(extendedWaypoints, new ArrayList<>(instructions), extendedZones, maxValid(profileFloor, fallback.threshold), path.mode, stepLimit + 1, path.reverse);
                return new Result(fallbackPath, true, new ArrayList<>(fallback.preferredItems), anchor, fallback.label);
            }
            return Result.create(path, "terminal=" + sanitizeLabel(fallback.label));
        }
        RouteInstruction strictWaypoints = planSection(previous, target, routeBuilder, settings, callback, pointClearance, 0, false, false, false);
        // The strict leg must succeed, have at least two points, and end within 2.0 of the target.
        // Otherwise the path is returned unchanged with the reason.
        if (!strictWaypoints.isComplexTurn() || strictWaypoints.primaryNames.size() < 2 || LatLng.distance((LatLng) strictWaypoints.primaryNames.get(strictWaypoints.primaryNames.size() - 1), target) > 2.0)
            return Result.create(path, "strict=" + sanitizeLabel(strictWaypoints.subtitle));
        int suffixStart = anchor;
        RouteInstruction replannedSuffix = null;
        // С учетом радиуса поворота стык перепроверяется вместе с несколькими предыдущими точками
        if (settings.turnRadius > 1e-6 && suffixStart > 0) {
            suffixStart = Math.max(0, lastIndex - 3);
            ArrayList<LatLng> suffixWaypoints = new ArrayList<>();
            for (int i = suffixStart; i < anchor; i++) addDistinctPoint(suffixWaypoints, waypoints.get(i));
            for (LatLng point : (List<LatLng>) strictWaypoints.primaryNames) addDistinctPoint(suffixWaypoints, point);
            replannedSuffix = Rasterizer.checkFragment(suffixWaypoints, routeBuilder.buildRoute(suffixWaypoints.get(0), target, settings, callback), settings, pointClearance, callback);
            if (!replannedSuffix.isComplexTurn()) {
                String seamReason = sanitizeLabel(replannedSuffix.subtitle);
                // If the join check fails, the whole suffix is replanned from
                // waypoints[suffixStart]. Both reasons are reported if that also fails.
                replannedSuffix = planSection(waypoints.get(suffixStart), target, routeBuilder, settings, callback, pointClearance, 0, false, false, false);
                if (!replannedSuffix.isComplexTurn()) {
                    return Result.create(path, "seam-failed:" + seamReason + " replan-failed:" + sanitizeLabel(replannedSuffix.subtitle));
                }
            }
        }
        ArrayList<LatLng> extendedWaypoints = new ArrayList<>();
        for (int i = 0; i <= suffixStart; i++) addDistinctPoint(extendedWaypoints, waypoints.get(i));
        if (replannedSuffix == null) {
            for (int i = 1; i < strictWaypoints.primaryNames.size(); i++)
                addDistinctPoint(extendedWaypoints, (LatLng) strictWaypoints.primaryNames.get(i));
        } else {
            extendedWaypoints.remove(extendedWaypoints.size() - 1);
            for (int i = 1; i < replannedSuffix.primaryNames.size(); i++)
                addDistinctPoint(extendedWaypoints, (LatLng) replannedSuffix.primaryNames.get(i));
        }
        LinkedHashSet<String> extendedZones = new LinkedHashSet<>(zoneSequence);
        if (replannedSuffix != null) extendedZones.addAll(replannedSuffix.waypoints);
        extendedZones.addAll(strictWaypoints.waypoints);
        // The cost keeps the largest valid value among the old path and the new parts. The step
        // count grows by one, and the direction flag is set if any part is directional.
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
}
