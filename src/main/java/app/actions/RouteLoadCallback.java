package app.actions;

import android.widget.Toast;

import java.util.ArrayList;

import app.gauge.MapView;
import app.route.NavAlert;
import app.track.NavigationJournal;
import app.track.Route;
import ru.lordevio.navigation.MainActivity;

/** Restarts navigation along a saved route if its points still match the stored ones. */
public final class RouteLoadCallback implements ObjectCallback {
    public final MainActivity activity;
    public final long routeId;
    public final ArrayList points;

    public RouteLoadCallback(MainActivity activity, long routeId, ArrayList points) {
        this.activity = activity;
        this.routeId = routeId;
        this.points = points;
    }

    @Override
    public final void onResult(NavAlert result) {
        MainActivity activity = this.activity;
        Route route = activity.findWaypointById(this.routeId);
        if (route == null || !MainActivity.samePointList(this.points, route.points)) {
            Toast.makeText(activity, "Сохраненный маршрут изменился", 1).show();
            return;
        }
        NavigationJournal journal = activity.route;
        ArrayList points = this.points;
        // updateRouteProgress is called only if the route was activated. A failure in either shows
        // the same toast and leaves the map untouched.
        if (!journal.activateVerifiedRecoveredRoute(points, false, false, null, -1, false, true)
                || !activity.updateRouteProgress(activity.anchorState.sensor, activity.anchorState.currentSpeed())) {
            Toast.makeText(activity, "Не удалось открыть сохраненный маршрут", 1).show();
            return;
        }
        MapView overlay = activity.mapView;
        // With no map view the alert items are dropped, but navigation still starts.
        if (overlay != null) {
            overlay.setHazards(result.items);
        }
        activity.refreshMapView();
        activity.setPanelVisible(false);
        activity.dismissPanels();
        Toast.makeText(activity, "Маршрут проверен. Навигация запущена", 0).show();
    }
}
