/*
 * Hands a finished route safety check back to the activity, but only while the check is still
 * current. A current result clears the checker and pending future and dismisses the info dialog.
 * It then picks one outcome: cancelled, runtime error, non-warning alert, warning alert, or
 * incomplete. Warning alerts go to the callback, and every other outcome goes to onRouteValidated
 * with the restored-route listener.
 */
package app.actions;

import app.diagnostics.DiagnosticsLog;
import app.route.NavAlert;

import ru.lordevio.navigation.MainActivity;

/** Delivers the outcome of a route safety check if that check is still the current one. */
public final class RouteCheckTask implements Runnable {

    public final MainActivity activity;
    public final int requestId;
    public final RouteChangeChecker checker;
    public final NavAlert alert;
    public final String error;
    public final ObjectCallback callback;
    public final RestoredRouteListener listener;

    public RouteCheckTask(MainActivity activity, int requestId, RouteChangeChecker checker, NavAlert alert, String error, ObjectCallback callback, RestoredRouteListener listener) {
        this.activity = activity;
        this.requestId = requestId;
        this.checker = checker;
        this.alert = alert;
        this.error = error;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Both the request id and the checker must match. A mismatch in either means another check
        // has replaced this one, and the task does nothing.
        if (requestId == activity.eventCounter && checker == activity.autoRouteChecker) {
            // isChanged is read before the checker reference is cleared. A changed checker takes
            // priority over any error or alert.
            boolean isChanged = checker.isChanged();
            activity.autoRouteChecker = null;
            activity.pendingFuture = null;
            activity.dismissInfoDialog();
            RestoredRouteListener listener = this.listener;
            if (isChanged) {
                activity.onRouteValidated(NavAlert.createDefault("Проверка маршрута была отменена.",
                        "route-navigation-cancelled"), listener);
            } else if (error.length() != 0) {
                activity.onRouteValidated(NavAlert.createDefault(error,
                        "route-navigation-runtime-failure"), listener);
            } else {
                NavAlert navAlert = alert;
                // A null alert, or one with code 4, counts as not completed and falls through to
                // the incomplete message.
                if (navAlert != null && navAlert.code != 4) {
                    // Logs the code shifted to zero-based, plus 1 for a warning or 0 otherwise.
                    DiagnosticsLog.logEventSynchronized(Helpers.toZeroBased(navAlert.code),
                            navAlert.isWarning() ? 1L : 0L, "ROUTE_SAFETY_COMPLETED");
                    if (!navAlert.isWarning()) {
                        activity.onRouteValidated(navAlert, listener);
                    } else {
                        callback.onResult(navAlert);
                    }
                } else {
                    activity.onRouteValidated(NavAlert.createDefault("Проверка маршрута не была завершена.",
                            "route-navigation-incomplete"), listener);
                }
            }
        }
    }
}
