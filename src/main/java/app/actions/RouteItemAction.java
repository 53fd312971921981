/*
 * Runs one of four actions on a saved route, chosen by mode. Mode 0 toggles its id in the enabled
 * POI set, 1 toggles its visibility on the map, and 2 applies its points directly. Any other value
 * starts navigation along it. The route's createdTime serves as its identifier in every branch.
 */
package app.actions;

import android.widget.Toast;

import java.util.ArrayList;

import app.gauge.MapView;
import app.geo.LatLng;
import app.track.NavigationJournal;
import app.track.Route;
import app.track.SpeedState;
import ru.lordevio.navigation.MainActivity;

public final class RouteItemAction implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Route item;
    public RouteItemAction(MainActivity activity, Route item, int mode) { this.mode = mode; this.activity = activity; this.item = item; }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Route item = this.item;
        switch (mode) {
            case 0: {
                // The creation time is the key in the selection set, so toggling twice restores
                // the previous selection.
                MainActivity.toggleSelection(activity.enabledPoiIds, item.createdTime);
                return;
            }
        }
        if (mode != 1) {
            if (mode != 2) {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity target = activity;
                target.getClass();
                // Navigation needs a current vessel fix; without one the action stops with a long
                // toast and changes nothing.
                if (!target.hasValidFix()) {
                    Toast.makeText(target, "Нет актуальной позиции судна", Toast.LENGTH_LONG).show();
                    return;
                }
                long createdTime = item.createdTime;
                // The route is looked up again by id rather than taken from item, so a route
                // deleted since the list was built is reported instead of used.
                Route route = target.findWaypointById(createdTime);
                if (route == null) {
                    Toast.makeText(target, "Сохраненный маршрут не найден", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Works on a copy, so the activation and filtering calls below get their own list
                // rather than the saved route's.
                ArrayList<LatLng> points = new ArrayList<LatLng>(route.points);
                // Open routes are activated at once. Closed routes go through duplicate filtering
                // and a route check, whose callback receives the id and the unfiltered points.
                if (!route.isClosed) {
                    if (target.route.activateVerifiedRecoveredRoute(points, false, false, null, -1, false, false)) {
                        SpeedState state = target.anchorState;
                        // Success needs both the activation and the progress update. Either failing
                        // gives the same error toast.
                        if (target.updateRouteProgress(state.sensor, state.currentSpeed())) {
                            MapView view = target.mapView;
                            if (view != null) {
                                view.invalidateAll();
                            }
                            target.refreshMapView();
                            target.setPanelVisible(false);
                            target.dismissPanels();
                            Toast.makeText(target, "Навигация по ручному маршруту запущена", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Toast.makeText(target, "Не удалось открыть сохраненный маршрут", Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList<LatLng> filtered = MainActivity.filterDuplicatePoints(points, false, false, target.anchorState.sensor);
                target.startRouteCheck(filtered, -1, false, -1.0F, false, false, new RouteLoadCallback(target, createdTime, points), null);
                return;
            }
            float[] speeds = MainActivity.PLAYBACK_SPEEDS;
            activity.getClass();
            // Mode 2 hands the item's points over as they are; the string is the message to show
            // when there are none.
            activity.applyRouteOrToast("В маршруте пока нет точек", item.points);
            return;
        }
        NavigationJournal journal = activity.route;
        long key = item.createdTime;
        // The id is added only when it is hidden and the journal knows the route. Every other case
        // removes it, so an unknown id never becomes visible.
        if (!journal.isRouteVisible(key) && journal.containsRoute(key)) {
            journal.routeIds.add(key);
        } else {
            journal.routeIds.remove(key);
        }
        activity.refreshMapView();
    }
}
