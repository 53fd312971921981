/*
 * Runs when a route check finishes with a NavAlert. It first confirms with isSameRoute that the
 * points, flags, target and index captured at construction still match the activity's route. It
 * then updates route progress from the anchorState sensor position and currentSpeed. Only when
 * both succeed does it put the alert's items on the map as hazards, refresh, hide the panel and
 * dismiss panels. Each failure clears the map selection and shows a toast instead.
 */
package app.actions;

import android.widget.Toast;

import app.gauge.MapView;
import app.geo.LatLng;
import app.route.NavAlert;
import app.track.SpeedState;
import java.util.ArrayList;
import ru.lordevio.navigation.MainActivity;

public final class RouteStartTask implements ObjectCallback {
    public final MainActivity activity;
    public final ArrayList points;
    public final boolean checkRoute;
    public final boolean checkAccuracy;
    public final LatLng target;
    public final int pointIndex;
    public final boolean lastPoint;

    public RouteStartTask(MainActivity activity, ArrayList points, boolean checkRoute, boolean checkAccuracy, LatLng target, int pointIndex, boolean lastPoint) {
        this.activity = activity;
        this.points = points;
        this.checkRoute = checkRoute;
        this.checkAccuracy = checkAccuracy;
        this.target = target;
        this.pointIndex = pointIndex;
        this.lastPoint = lastPoint;
    }

    @Override
    public final void onResult(NavAlert alert) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;

        ArrayList routePoints = points;

        int index = pointIndex;

        boolean flag = lastPoint;

        MainActivity activity = this.activity;

        // The constructor arguments are the snapshot compared here, so a route edited during the
        // check is rejected.
        if (!activity.isSameRoute(routePoints, checkRoute, checkAccuracy, target, index, flag)) {
            MapView map = activity.mapView;

            if (map != null) {
                map.clearSelection();
            }

            Toast.makeText(activity,
                    "Маршрут изменился во время проверки",
                    Toast.LENGTH_LONG).show();

            return;
        }

        SpeedState anchor = activity.anchorState;

        LatLng point = anchor.sensor;

        float courseOverGround = anchor.currentSpeed();

        // A false result is reported to the user as a route with no destination point.
        if (!activity.updateRouteProgress(
                point,
                courseOverGround)) {
            MapView map =
                    activity.mapView;

            if (map != null) {
                map.clearSelection();
            }

            Toast.makeText(
                    activity,
                    "В маршруте нет точки назначения",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        MapView map =
                activity.mapView;

        // mapView is null-checked at each use because it may be absent.
        if (map != null) {
            map.setHazards(alert.items);
        }

        activity.refreshMapView();

        activity.setPanelVisible(
                false
        );

        activity.dismissPanels();

        Toast.makeText(
                activity,
                "Маршрут проверен. Навигация запущена",
                Toast.LENGTH_SHORT
        ).show();
    }
}
