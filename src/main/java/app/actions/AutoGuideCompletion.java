/*
 * Handles the result of an automatic route request on the activity. It first drops results whose
 * generation or checker no longer match the activity, then clears the pending request state.
 * Cancellation is logged, a missing status flag opens the premium dialog, and a hint or a plain
 * route is shown as an error. A complex route is highlighted on the map and offered in a choice
 * dialog built from its figures.
 */
package app.actions;

import app.diagnostics.DiagnosticsLog;
import app.gauge.MapView;
import app.gauge.ViewState;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.route.RouteInstruction;
import app.route.VesselSettings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import ru.lordevio.navigation.MainActivity;

public final class AutoGuideCompletion implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final RouteChangeChecker task;
    public final LatLng startPoint;
    public final LatLng endPoint;
    public final String routeName;
    public final VesselSettings routeInfo;
    public final RouteInstruction guideRoute;
    public final String hint;
    public final ActionRunnable6 extra;

    public AutoGuideCompletion(MainActivity act, int g, RouteChangeChecker t, LatLng s, LatLng e,
                               String n, VesselSettings ri, RouteInstruction gr,
                               String h, ActionRunnable6 ex) {
        activity = act; generation = g; task = t; startPoint = s; endPoint = e;
        routeName = n; routeInfo = ri; guideRoute = gr; hint = h; extra = ex;
    }

    @Override public void run() {
        MainActivity act = activity;
        int generation = this.generation;
        RouteChangeChecker t = task;
        LatLng s = startPoint;
        LatLng e = endPoint;
        String n = routeName;
        VesselSettings ri = routeInfo;
        RouteInstruction gr = guideRoute;
        String h = hint;
        ActionRunnable6 ex = extra;
        // ignore results of an outdated or replaced request
        if (generation != act.eventCounter || t != act.autoRouteChecker) {
            return;
        }
        // isChanged is read before the checker reference is cleared. Both paths below clear the
        // request fields and close the info dialog, so a cancelled run leaves no pending future
        // behind.
        boolean cancelled = t.isChanged();
        act.autoRouteChecker = null;
        act.pendingFuture = null;
        act.dismissInfoDialog();
        if (cancelled) {
            DiagnosticsLog.logMessage("AUTOGUIDE_CANCELLED");
            return;
        }
        if (!act.hasStatusFlags(4)) {
            if (act.mapView != null) act.mapView.invalidate();
            act.showPremiumDialog("Автопрокладка маршрута");
            return;
        }
        // h must not be null here. Any non-empty hint takes precedence over the route and goes to
        // the error dialog together with the end point, name and extra action.
        if (h.length() != 0) {
            act.showRouteError(e, n, h, ex);
            return;
        }
        // A null route or type 3 ends silently, after the request state has already been cleared.
        if (gr == null || gr.type == 3) return;
        int turnKind = Helpers.toZeroBased(gr.type);
        int flag = gr.isComplexTurn() ? 1 : 0;
        // This is logged before the complex check, so plain routes are counted too, with flag 0.
        DiagnosticsLog.logEventSynchronized(turnKind, (long) flag, "AUTOGUIDE_COMPLETED");
        if (!gr.isComplexTurn()) {
            act.showRouteError(e, n, gr.title, ex);
            return;
        }
        if (act.mapView != null) {
            ArrayList pts = MainActivity.toPointList(gr);
            if (pts.size() >= 2) {
                // The view is saved only when no earlier state is held, so repeated routes keep
                // the view from before the first one.
                if (act.viewBeforeRoute == null) {
                    MapView view = act.mapView;
                    LatLng center = view.center;
                    act.viewBeforeRoute = new ViewState(center, view.zoomLevel, view.rotation, view.perspectiveMode);
                }
                MapView mv = act.mapView;
                boolean wide = gr.hasTwoArrows();
                // The second secondary entry becomes the highlighted point only when the list
                // holds exactly two entries.
                LatLng arrow2 = (gr.secondaryNames.size() == 2) ? (LatLng) gr.secondaryNames.get(1) : null;
                if (pts.size() < 2) {
                    mv.highlightTrack = Collections.EMPTY_LIST;
                    mv.trackHighlightActive = false;
                    mv.highlightPoint = null;
                } else {
                    mv.highlightTrack = Helpers.unmodifiableCopy(pts);
                    mv.trackHighlightActive = wide;
                    mv.highlightPoint = arrow2;
                }
                mv.invalidate();
                // Zooming follows the highlight so the whole polyline is framed.
                act.mapView.zoomToPoints(pts);
            }
        }
        StringBuilder sb = new StringBuilder();
        Helpers.appendFormatted(Locale.US, "Требуемая глубина: %.1f м\nВыбранная изобата: %.1f м\n",
                new Object[]{gr.startLatitude, gr.startLongitude}, sb, "Длина: ");
        // Both distances use the display density mode as the unit argument. startBearing supplies
        // the route length and accuracy supplies the straight-line distance.
        int distUnit = act.displaySettings.densityMode;
        sb.append(GeoUtils.formatDistance(gr.startBearing, distUnit));
        sb.append(" (напрямик ");
        int straightUnit = act.displaySettings.densityMode;
        sb.append(GeoUtils.formatDistance(gr.accuracy, straightUnit));
        sb.append(")\nТочек маршрута: ");
        // Counts the primary names, plus one when there are two arrows and one when the secondary
        // list has exactly two entries. For example, 5 primary names with both extras give 7.
        int points = gr.primaryNames.size() + (gr.hasTwoArrows() ? 1 : 0) + (gr.secondaryNames.size() == 2 ? 1 : 0);
        sb.append(points);
        for (Object wp : gr.waypoints) {
            sb.append("\n\n- ").append(wp);
        }
        // A null or whitespace-only name falls back to a generic title.
        String title = (n == null || n.trim().length() == 0)
                ? "Проверьте автопрокладку"
                : "Автопрокладка: " + n;
        // The two buttons go to AutoguideHandler with the captured request values. The cancel
        // button runs MainActivityTask with mode 6.
        act.showChoiceDialog(title, sb.toString(),
                new String[]{"Принять маршрут", "Настройки автопрокладки"},
                new AutoguideHandler(act, s, e, n, ri, gr, ex), "Отмена",
                new MainActivityTask(act, 6));
    }
}
