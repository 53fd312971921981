/*
 * Serves as one index callback with two behaviours fixed by the constructor. The five-argument
 * form (mode 0) starts an automatic route calculation towards a target point. It checks the
 * tracking state, the current chart and permission level 4, picks a start point, and validates a
 * copy of the vessel settings. It then schedules a RouteCalcRunnable guarded by a fresh
 * RouteChangeChecker and an incremented event counter. The seven-argument form (mode 1) handles
 * the answer about a computed route: value 0 offers to accept it, and any other value redraws the
 * map and opens depth settings with a deferred call carrying the same point, name and callback.
 */
package app.actions;

import android.widget.Toast;

import java.util.ArrayList;

import app.chart.cache.BottomSheet;
import app.diagnostics.DiagnosticsLog;
import app.gauge.MapView;
import app.geo.LatLng;
import app.route.RouteInstruction;
import app.route.VesselSettings;
import app.track.SpeedState;
import ru.lordevio.navigation.MainActivity;

public final class AutoguideHandler implements IndexCallback {
    /**
     * Set only by the constructors: 0 for the five-argument form and 1 for the seven-argument
     * form. Any value other than 0 runs the default branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final LatLng point;
    public final String routeName;
    /**
     * Holds VesselSettings in mode 0 and RouteInstruction in mode 1. apply casts it according to
     * mode.
     */
    public final Object payload;
    public final ActionRunnable6 callback;

    /**
     * Mode 1 constructor, storing the computed route as payload.
     */
    public AutoguideHandler(MainActivity activity, LatLng startPoint, LatLng point, String routeName, VesselSettings vessel, RouteInstruction route, ActionRunnable6 callback) {
        this.mode = 1;
        this.activity = activity;
        this.point = point;
        this.routeName = routeName;
        payload = route;
        this.callback = callback;
    }

    /**
     * In mode 0 the value argument is ignored. In mode 1 a value of 0 selects the accept path and
     * anything else selects the depth-settings path.
     */
    @Override
    public final void apply(int value) {
        Object payload = this.payload;

        switch (this.mode) {
            case 0: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;

                MainActivity activity = this.activity;

                activity.getClass();
                LatLng point = this.point;

                // A null target point makes mode 0 do nothing.
                if (point != null) {
                    VesselSettings vessel =
                            (VesselSettings) payload;

                    if (activity.isTracking()) {

                        Toast.makeText(activity, "Дождитесь проверки восстановленного маршрута или остановите навигацию", Toast.LENGTH_LONG).show();

                    } else {
                        BottomSheet sheet = activity.routeState;

                        if (!activity.isCurrentTrack(sheet)) {

                            Toast.makeText(activity, "Выберите подробную карту", Toast.LENGTH_LONG).show();

                        } else if (activity.requirePermission(4, "Автопрокладка маршрута")) {
                            SpeedState anchor =
                                    activity.anchorState;

                            // The start point is the anchorState sensor position, else the map
                            // center. When both are missing a toast is shown and nothing is
                            // scheduled.
                            LatLng start = anchor == null
                                            ? null
                                            : anchor.sensor;

                            if (start == null) {

                                MapView map =
                                        activity.mapView;

                                if (map != null) {

                                    start = map.center;
                                }
                            }

                            if (start == null) {

                                Toast.makeText(
                                        activity,
                                        "Не удалось определить точку начала маршрута",
                                        Toast.LENGTH_LONG
                                ).show();

                            } else {

                                // The position error is widened on the object returned by copy(),
                                // not on the payload itself.
                                VesselSettings vessel2 =
                                        vessel.copy();

                                // With usePositionError set, the error becomes the larger of the
                                // setting and the fix accuracy: a setting of 5 with an accuracy of
                                // 12 gives 12.
                                if (vessel2.usePositionError && activity.lastLocation != null && activity.lastLocation.hasAccuracy())
                                    vessel2.positionError =
                                            Math.max(
                                                    vessel2.positionError,
                                                    activity.lastLocation.getAccuracy()
                                            );

                                String message =
                                        vessel2.validationMessage();

                                // A non-empty validation message aborts with a toast. The break
                                // leaves the switch, so nothing is cancelled or scheduled.
                                if (message.length() != 0) {

                                    Toast.makeText(
                                            activity,
                                            message,
                                            Toast.LENGTH_LONG
                                    ).show();

                                    break;
                                }

                                DiagnosticsLog.logMessage(
                                        "AUTOGUIDE_REQUESTED"
                                );

                                // Pending work is cancelled and the counter incremented before the
                                // new checker snapshots the chart's session generation. The task
                                // then carries both the counter and the checker so it can tell
                                // whether it is still current.
                                activity
                                        .cancelPendingWork(
                                                true
                                        );

                                int counter = ++activity.eventCounter;

                                activity.autoRouteChecker = new RouteChangeChecker(sheet);
                                activity.showProgressDialog("Автопрокладка маршрута");

                                ActionRunnable6 callback = this.callback;

                                String routeName = this.routeName;

                                RouteCalcRunnable task = new RouteCalcRunnable(activity, sheet, start, point, vessel2, activity.autoRouteChecker, counter, routeName, callback);

                                activity.autoRouteStart = new ScheduledRunnable(activity, counter, activity.autoRouteChecker, task);

                                // The start runnable is stored on the activity and posted 120 ms
                                // later, after the progress dialog has been requested.
                                activity.uiHandler.postDelayed(activity.autoRouteStart, 120L);

                            }
                        }
                    }

                }
                break;
            }
            default: {
                MainActivity activity1 = this.activity;
                if (value == 0) {
                    float[] speeds2 = MainActivity.PLAYBACK_SPEEDS;

                    // applyPendingRoute is called with false first, and again with true if
                    // permission is then refused.
                    activity1.applyPendingRoute(false);

                    if (!activity1.requirePermission(4, "Автопрокладка маршрута")) {

                        activity1.applyPendingRoute(true);

                    } else {
                        RouteInstruction route = (RouteInstruction) payload;

                        ArrayList list = MainActivity.toPointList(route);

                        // The route is turned into a point list and handed with the route to a
                        // BackgroundTask (kind 8) that runs after the confirmation prompt.
                        activity1.saveRouteThen("Принять автопроложенный маршрут?", new BackgroundTask(activity1, list, route, 8));

                    }

                } else {

                    MapView map =
                            activity1.mapView;

                    // The map may be absent, so the full invalidation is skipped in that case.
                    if (map != null) {

                        map.invalidateAll();
                    }

                    ActionRunnable6 callback = this.callback;

                    LatLng point = this.point;

                    String routeName = this.routeName;

                    activity1.showDepthSettings(new DeferredPoiCall(activity1, point, routeName, callback, 1));

                }
                break;
            }
        }
    }

    /**
     * Mode 0 constructor, storing the vessel settings as payload.
     */
    public AutoguideHandler(MainActivity activity, LatLng point, String routeName, VesselSettings vessel, ActionRunnable6 callback) {
        this.mode = 0;
        this.activity = activity;
        this.point = point;
        this.routeName = routeName;
        payload = vessel;
        this.callback = callback;
    }
}
