/*
 * Runs an automatic route calculation between two points and reports the outcome on the UI thread.
 * It opens a RequestScope tied to the current session generation and calls
 * RouteUtils.planLongRoute with a RouteBuilder over that scope and a ResultForwarder for this
 * route id. The scope is always closed afterwards. AutoGuideCompletion then receives the route, or
 * a failure message with a null route, together with the original request data.
 */
package app.actions;

import app.chart.cache.BottomSheet;
import app.chart.cache.RequestScope;
import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import app.route.RouteInstruction;
import app.route.RouteUtils;
import app.route.VesselSettings;
import ru.lordevio.navigation.MainActivity;

public final class RouteCalcRunnable implements Runnable {
    public final MainActivity activity;
    public final BottomSheet settings;
    public final LatLng start;
    public final LatLng end;
    public final VesselSettings options;
    public final RouteChangeChecker listener;
    /**
     * Passed unchanged to both the ResultForwarder and AutoGuideCompletion.
     */
    public final int routeId;
    public final String title;
    public final ActionRunnable6 callback;

    public RouteCalcRunnable(MainActivity activity, BottomSheet settings, LatLng start, LatLng end, VesselSettings options, RouteChangeChecker listener, int routeId, String title, ActionRunnable6 callback) {
        this.activity = activity;
        this.settings = settings;
        this.start = start;
        this.end = end;
        this.options = options;
        this.listener = listener;
        this.routeId = routeId;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BottomSheet settings = this.settings;
        LatLng start = this.start;
        LatLng end = this.end;
        VesselSettings options = this.options;
        RouteChangeChecker listener = this.listener;
        int routeId = this.routeId;
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        MainActivity activity = this.activity;
        // Stays empty unless a failure is caught, in which case route also stays null.
        String message = "";
        RouteInstruction route = null;
        RequestScope scope = null;
        try {
            int limit;
            // The session generation is read under sessionLock so a concurrent change cannot
            // be seen half-applied.
            synchronized (settings.sessionLock) {
                limit = settings.sessionGeneration;
            }
            // The generation is read once and handed to the scope, so the whole calculation uses
            // that single value.
            scope = new RequestScope(16, limit, 0, true, true);
            route = RouteUtils.planLongRoute(start, end, new RouteBuilder(settings, scope, 0), options, listener, new ResultForwarder(activity, routeId, listener, 1));
        } catch (OutOfMemoryError exception) {
            message = "Недостаточно памяти для расчета маршрута.";
            DiagnosticsLog.logMessage("AUTOGUIDE_MEMORY_LIMIT");
        } catch (RuntimeException exception) {
            message = "Не удалось завершить расчет маршрута.";
            DiagnosticsLog.logMessage("AUTOGUIDE_FAILED");
        } finally {
            // scope is null only if construction failed, so closeRequest runs for every scope that
            // was created, even after a caught failure.
            if (scope != null) {
                scope.closeRequest();
            }
        }
        // Posted after success and after either caught failure; an uncaught Error skips it.
        activity.runOnUiThread(new AutoGuideCompletion(activity, routeId, listener, start, end, title, options, route, message, callback));
    }
}
