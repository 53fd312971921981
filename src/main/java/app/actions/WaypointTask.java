/*
 * Runnable for one route point index: kind 0 opens the waypoint menu for it, and any other kind
 * deletes that point from the navigation journal, then redraws the map and returns to the route
 * menu.
 */
package app.actions;

import app.track.NavigationJournal;
import ru.lordevio.navigation.MainActivity;

public final class WaypointTask implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final ActionRunnable5 action;
    public final int kind;

    public WaypointTask(MainActivity activity, int index, ActionRunnable5 action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
        this.action = action;
    }

    public void run() {
        int index = this.index;
        ActionRunnable5 action = this.action;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.showWaypointMenu(index, action);
                return;
            default:
                NavigationJournal route = activity.route;
                // In a loop the endpoints are fixed, so only inner points may be removed.
                if (index >= 0 && index < route.routePoints.size()
                        && (!route.loop
                                || index != 0 && index != route.routePoints.size() - 1)) {
                    route.routePoints.remove(index);
                    // The pending point, index and flag are cleared and the route marked not
                    // closed, so no stored pending index refers into the shifted list.
                    route.pendingPoint = null;
                    route.pendingIndex = -1;
                    route.pendingFlag = false;
                    route.routeClosed = false;
                    // While navigating, the turn target is recomputed from startPoint, since the
                    // indices after the removed point have shifted.
                    if (route.navigating) {
                        route.updateTurnTarget(route.startPoint);
                    }
                    // Removing the first or second point breaks the start leg, so the route is no longer reversible.
                    if (index <= 1) {
                        route.routeReversible = false;
                    }
                    // An emptied route resets lastTime so that the next route-building start
                    // stamps a fresh time.
                    if (route.routePoints.isEmpty()) {
                        route.lastTime = 0;
                    }
                }
                // Runs whether or not a point was removed, so index 5 on a 3-point route only
                // redraws and reopens the menu.
                activity.refreshMapView();
                activity.showRouteMenu(action);
        }
    }
}
