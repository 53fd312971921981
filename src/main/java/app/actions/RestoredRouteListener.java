/*
 * Resumes navigation on a restored route once its safety check returns, passing through guards in
 * order: networkActive, trackingActive, active navigation, an unchanged route state and a passing
 * position check. Each failed guard leaves with its own action, and onRouteRestored receives the
 * result only when all of them pass.
 */
package app.actions;

import java.util.ArrayList;

import app.geo.LatLng;
import app.route.NavAlert;
import ru.lordevio.navigation.MainActivity;

/**
 * Receives the safety check result for a restored route and resumes navigation only if the
 * route and the position are still the ones that were checked.
 */
public final class RestoredRouteListener implements ObjectCallback {
    public final MainActivity activity;
    /**
     * With the following fields, this holds the route state captured at check time, which
     * matchesState compares against the current state.
     */
    public final ArrayList route;
    public final boolean reversed;
    public final boolean wrapping;
    public final LatLng startPoint;
    public final int routeIndex;
    public final boolean autoStart;
    public final int pointIndex;
    public final LatLng endPoint;
    public final long timestamp;
    public final LatLng checkPoint;
    public final float maxDistance;

    /**
     * Arguments fill the fields in declaration order: autoStart goes to wrapping, autoTurn to
     * autoStart, turnCount to pointIndex, and snapshotId to timestamp.
     */
    public RestoredRouteListener(MainActivity activity, ArrayList route, boolean reversed,
            boolean autoStart, LatLng checkedPoint, int pointIndex,
            boolean autoTurn, int turnCount,
            LatLng endPoint, long snapshotId, LatLng invocationPoint, float gpsTravel) {
        this.activity = activity;
        this.route = route;
        this.reversed = reversed;
        this.wrapping = autoStart;
        this.startPoint = checkedPoint;
        this.routeIndex = pointIndex;
        this.autoStart = autoTurn;
        this.pointIndex = turnCount;
        this.endPoint = endPoint;
        this.timestamp = snapshotId;
        this.checkPoint = invocationPoint;
        this.maxDistance = gpsTravel;
    }

    @Override
    public void onResult(NavAlert result) {
        if (!activity.networkActive) {
            return;
        }
        // While tracking is paused the result is dropped, and the track is reloaded with a reason
        // code.
        if (!activity.trackingActive) {
            activity.reloadTrack("RESTORED_ROUTE_SAFETY_PAUSED_RESULT");
            return;
        }
        if (!activity.route.isNavigating()) {
            activity.clearActiveMenu(false);
            return;
        }
        // Any change to the route or its current point since the check stops navigation with an
        // alert instead of resuming.
        if (!activity.matchesState(
                route,
                reversed,
                wrapping,
                startPoint,
                routeIndex,
                autoStart,
                pointIndex,
                endPoint,
                timestamp)) {
            activity.failRestoredRoute(
                    NavAlert.createDefault(
                            "Маршрут или его текущая точка изменились во время проверки. Навигация остановлена.",
                            "restored-route-changed-during-validation"));
            return;
        }
        // The position must still pass isPositionSafe against the checked point and maxDistance,
        // or the track is reloaded.
        if (!activity.isPositionSafe(checkPoint, maxDistance)) {
            activity.reloadTrack("RESTORED_ROUTE_SAFETY_POSITION_CHANGED");
            return;
        }
        activity.clearActiveMenu(false);
        activity.onRouteRestored(result);
    }
}
