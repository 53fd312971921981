/*
 * Prepares route requests for the chart repository. buildRoute checks the endpoints, the vessel
 * settings and cancellation, then projects both ends to Mercator. It pads their bounding box by a
 * margin scaled for latitude and hands it to BottomSheet.routeForBounds with the RequestScope.
 * Failures come back as a Chart wrapping an error Chart rather than as exceptions. routeForBounds
 * forwards a ready-made box, and isBaseDetailComplete checks the catalog's BASE_DETAIL coverage.
 */
package app.actions;

import app.chart.cache.ActiveRow;
import app.chart.cache.BottomSheet;
import app.chart.cache.ChartFile;
import app.chart.cache.ChartIndex;
import app.chart.cache.RequestScope;
import app.chart.cache.VisibleRowSet;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.route.BoundingBox;
import app.route.Chart;
import app.route.VesselSettings;

import java.util.List;

public final class RouteBuilder {
    public final int mode;
    public final BottomSheet repository;
    public final RequestScope routeCalculator;

    public RouteBuilder(BottomSheet repository, RequestScope routeCalculator, int mode) {
        this.mode = mode;
        this.repository = repository;
        this.routeCalculator = routeCalculator;
    }

    /**
     * settings and checker must be non-null, because both are dereferenced before any request is
     * made; null endpoints yield an error Chart instead.
     */
    public Chart buildRoute(LatLng start, LatLng end, VesselSettings settings, RouteChangeChecker checker) {
        RequestScope calculator = this.routeCalculator;
        BottomSheet repo = this.repository;
        repo.getClass();
        Chart errorPackage;
        if (start == null || end == null) {
            errorPackage = new Chart();
            errorPackage.setError("Не заданы начало и точка назначения");
            return new Chart(errorPackage);
        }
        // Validation and the request both use the value returned by copy().
        VesselSettings copy = settings.copy();
        String validation = copy.validationMessage();
        // An empty message means the settings passed validation.
        if (validation.length() != 0) {
            errorPackage = new Chart();
            errorPackage.setError(validation);
            return new Chart(errorPackage);
        }
        // Cancellation is checked once here. Later checks are left to routeForBounds, which
        // receives the same checker.
        if (checker.isChanged()) {
            errorPackage = new Chart();
            errorPackage.setError("Расчет отменен");
            return new Chart(errorPackage);
        }
        double startX = GeoUtils.lngToMercatorX(start.lng);
        double startY = GeoUtils.latToMercatorY(start.lat);
        double endX = GeoUtils.lngToMercatorX(end.lng);
        double endY = GeoUtils.latToMercatorY(end.lat);
        double distance = LatLng.distance(start, end);
        // Cosine of the mean latitude of the two endpoints.
        double averageCos = Math.cos(Math.toRadians((start.lat + end.lat) * 0.5));
        // Mercator scale factor at the mean latitude, capped near the poles
        double x = 1.0 / Math.max(0.1736481777, Math.abs(averageCos));
        // Search area padding around the start/end box, clamped to 1.2..12 km before scaling
        double margin = Math.max(1200.0, Math.min(12000.0, copy.requiredSwathWidth() * 4.0 + distance * 0.35));
        // Example: at a mean latitude of 60° the cosine is 0.5, so x is 2. With a swath of 100 m
        // and a distance of 10000 m the margin is 400 + 3500 = 3900, and the padding becomes 7800.
        // For 1000 m and a swath of 10 m, 40 + 350 = 390 is raised to 1200.
        double scaledMargin = margin * x;
        // min and max give the same box whichever endpoint is further east or north, and each side
        // is widened by the scaled margin.
        return repo.routeForBounds(new BoundingBox(Math.min(startX, endX) - scaledMargin, Math.min(startY, endY) - scaledMargin, Math.max(startX, endX) + scaledMargin, Math.max(startY, endY) + scaledMargin), copy, checker, calculator);
    }

    /**
     * Passes the given box straight to the repository, without the checks and padding that
     * buildRoute applies.
     */
    public final Chart routeForBounds(BoundingBox bounds, VesselSettings settings, RouteChangeChecker checker) {
        switch (this.mode) {
            case 0: {
                RequestScope calculator = this.routeCalculator;
                BottomSheet repo = this.repository;
                return repo.routeForBounds(bounds, settings, checker, calculator);
            }
            default:
                RequestScope calculator = this.routeCalculator;
                BottomSheet repo = this.repository;
                return repo.routeForBounds(bounds, settings, checker, calculator);
        }
    }

    /**
     * True only when BASE_DETAIL has visible rows, all of them present, and at least one present
     * external chart with a layer, with all such charts sharing one sourcePath. Two qualifying
     * charts from different sources give false.
     */
    public boolean isBaseDetailComplete() {
        BottomSheet repo = this.repository;
        ChartIndex index = repo.catalog;
        VisibleRowSet rows = index.selectRows("BASE_DETAIL");
        List visibleRows = rows.visibleRows;
        // An empty selection or any missing row gives false at once.
        if (visibleRows.isEmpty() | !rows.allPresent) {
            return false;
        }
        // All present external charts must come from one and the same source
        String sourceId = "";
        // An empty sourceId means no source has been seen yet, and the first qualifying chart sets
        // it.
        java.util.Iterator iterator = visibleRows.iterator();
        while (iterator.hasNext()) {
            ActiveRow row = (ActiveRow) iterator.next();
            if (row != null) {
                // Null rows, absent rows, rows with no file name, unknown charts, non-external
                // charts and charts without a layer are skipped and do not affect the result.
                if (row.present && row.file.length() != 0) {
                    ChartFile chartFile = index.findChart(row.file);
                    if (chartFile != null) {
                        if (chartFile.external) {
                            if (chartFile.layer != null) {
                                String currentSourceId = chartFile.sourcePath();
                                boolean hasSourceId = sourceId.length() != 0;
                                if (hasSourceId) {
                                    boolean sameSource = sourceId.equals(currentSourceId);
                                    if (!sameSource) {
                                        return false;
                                    }
                                }
                                sourceId = currentSourceId;
                            }
                        }
                    }
                }
            }
        }
        // False when no row qualified, even if every row is present.
        return sourceId.length() != 0;
    }
}
