/*
 * Bundles several unrelated callbacks into one class, with the role chosen by how the object is
 * used. apply switches on kind to handle main-activity menu choices: navigation actions, deleting
 * a custom melody, actions on a tapped map point, saving the current route, or opening a news
 * link. fetch, getSummary and run ignore kind and serve as a commerce request, a map-status label
 * and a payment-order task. In every role owner and payload are cast to the types that role
 * expects, so a mismatched pair fails with ClassCastException at the cast.
 */
package app.actions;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.chart.cache.ChartGroup;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.Fetcher;
import app.commerce.fetch.PurchaseOption;
import app.commerce.fetch.PaymentOrder;
import app.commerce.tasks.ThrowingTask;
import app.geo.LatLng;
import app.route.CommerceApi;
import app.weather.NewsItem;
import app.gauge.MapView;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class ActionDispatcher implements IndexCallback, LabelProvider, ThrowingTask, Fetcher {
    /**
     * Selects the apply branch: 0, 1, 3 and 4 have their own cases, and every other value,
     * including 2, falls to the news-link default.
     */
    public final int kind;
    /**
     * apply casts this to MainActivity, fetch to DeviceEnroller, getSummary to MainActivity and
     * run to CommerceActivity.
     */
    public final Object owner;
    /**
     * Meaning depends on role: for kind 0 an ArrayList of Integer action codes, for 1 a
     * RoutePoint, for 3 a LatLng, for 4 an optional Runnable, otherwise a NewsItem; fetch reads a
     * password String, getSummary a ChartGroup and run a PurchaseOption.
     */
    public final Object payload;

    public ActionDispatcher(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void apply(int which) {
        Object payload = this.payload;
        Object owner = this.owner;
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                java.util.ArrayList actions = (java.util.ArrayList) payload;
                // which indexes the code list, so the menu entries must be shown in the same order
                // as the codes; an index outside the list throws IndexOutOfBoundsException.
                int action = (Integer) actions.get(which);
                // Codes 6, 7, 0, 1, 2, 3 and 4 are handled explicitly; any other code, such as 5,
                // goes to the delete confirmation at the end.
                if (action == 6) {
                    // The jump dialog gets the current route index plus one, so index 2 is passed
                    // as 3; ActionRunnable5 kind 27 is also the back action of the delete
                    // confirmation below.
                    activity.showJumpToPointDialog(activity.route.currentRouteIndex() + 1,
                            new ActionRunnable5(activity, 27));
                } else if (action == 7) {
                    activity.showUpcomingPoints();
                } else if (action == 0) {
                    // Navigation is completed before the map redraw and panel hide, so the
                    // refreshed view reflects the stopped state.
                    activity.route.completeNavigation();
                    activity.refreshMapView();
                    activity.setPanelVisible(false);
                    android.widget.Toast
                            .makeText(activity, "Навигация остановлена", 0).show();
                } else if (action == 1) {
                    // Both starting and checking a route need a current position; without one only
                    // a toast is shown.
                    if (!activity.hasValidFix()) {
                        android.widget.Toast.makeText(
                                activity,
                                "Нет актуальной позиции судна",
                                1).show();
                    } else {
                        // Copying through the unmodifiable view gives a separate list, so
                        // filtering below and RouteStartTask work on a snapshot rather than on the
                        // live route list.
                        java.util.ArrayList points = new java.util.ArrayList<>(java.util.Collections
                                .unmodifiableList(activity.route.routePoints));
                        // When routeClosed is false, manual navigation starts directly from the
                        // sensor position and current speed; otherwise the route first goes
                        // through a check.
                        if (!activity.route.routeClosed) {
                            // A false result is reported to the user as the route having no
                            // destination point.
                            if (!activity.startManualRouteNavigation(activity.anchorState.sensor,
                                    activity.anchorState.currentSpeed())) {
                                android.widget.Toast.makeText(
                                        activity,
                                        "В маршруте нет точки назначения",
                                        0).show();
                            } else {
                                MapView mapView = activity.mapView;
                                // mapView may be null, so the selection is cleared only when a
                                // view exists.
                                if (mapView != null) {
                                    mapView.clearSelection();
                                }
                                activity.refreshMapView();
                                activity.setPanelVisible(false);
                                activity.dismissPanels();
                                android.widget.Toast.makeText(
                                        activity,
                                        "Навигация по ручному маршруту запущена",
                                        0).show();
                            }
                        } else {
                            // The flags and pending point are read now and handed to
                            // RouteStartTask, so that task gets the values seen when the check was
                            // requested.
                            boolean loop = activity.route.loop;
                            boolean route = activity.route.routeReversible;
                            boolean auto = activity.route.pendingFlag;
                            int idx = activity.route.pendingIndex;
                            LatLng ref = activity.route.pendingPoint;
                            // The filter takes the loop, reversible and sensor values, so the
                            // checked list can be offset from points; navTarget below accounts for
                            // that.
                            java.util.ArrayList checkedPoints = MainActivity.filterDuplicatePoints(points, loop,
                                    route, activity.anchorState.sensor);
                            LatLng fix = activity.anchorState.sensor;
                            // Shift the stored segment index to match the filtered point list.
                            int navTarget = idx >= 0 && idx < points.size() - 1
                                    ? idx + (fix != null && (!loop || !route) ? 1 : 0)
                                            - (loop ? 1 : 0)
                                    : -1;
                            // Example with idx 2 of 5 points and a fix: loop false gives 2 + 1 - 0
                            // = 3; loop and reversible both true give 2 + 0 - 1 = 1; idx 0 in that
                            // case, or an idx of 4 or more (4 being the last point, not a segment
                            // start), yields -1, meaning no target.
                            if (navTarget < 0) {
                                navTarget = -1;
                            }
                            // At least two points are needed to form a leg, so a shorter filtered
                            // list only shows a toast.
                            if (checkedPoints.size() < 2) {
                                android.widget.Toast.makeText(
                                        activity,
                                        "В маршруте нет проверяемого участка",
                                        0).show();
                            } else {
                                // The check runs on the filtered list and navTarget, while
                                // RouteStartTask receives the unfiltered snapshot and the original
                                // idx.
                                activity.startRouteCheck(
                                        checkedPoints,
                                        navTarget,
                                        auto,
                                        -1.0f,
                                        false,
                                        false,
                                        new RouteStartTask(activity, points, loop, route, ref, idx,
                                                auto),
                                        null);
                            }
                        }
                    }
                } else if (action == 2) {
                    // Route building first ends any active navigation, then enables routes and
                    // sets mode 3.
                    activity.route.completeNavigation();
                    activity.route.routesEnabled = true;
                    activity.route.mode = 3;
                    // An existing positive lastTime is kept, so only the first entry into this
                    // mode stamps it; case 4 uses it to name the saved route.
                    if (activity.route.lastTime <= 0) {
                        activity.route.lastTime = System.currentTimeMillis();
                    }
                    activity.refreshMapView();
                    activity.setPanelVisible(false);
                    android.widget.Toast.makeText(
                            activity,
                            "Добавляйте повороты от цели к судну",
                            1).show();
                } else if (action == 3) {
                    // After undoRoutePoint the navigation menu is shown again instead of being
                    // closed.
                    activity.route.undoRoutePoint();
                    activity.refreshMapView();
                    activity.showNavigationMenu();
                } else if (action == 4) {
                    activity.showDestinationChoice();
                } else {
                    // SettingsItemHandler kind 7 receives the delete choice, and ActionRunnable5
                    // kind 27 is the back action.
                    activity.showChoiceDialog(
                            "Удалить текущий маршрут?",
                            "Линия маршрута будет убрана с карты.",
                            new String[] { "Удалить" },
                            new SettingsItemHandler(activity, 7),
                            "← Назад",
                            new ActionRunnable5(activity, 27));
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                RoutePoint item = (RoutePoint) payload;
                // A null or non-detailed item does nothing.
                if (item != null && item.isDetailed()) {
                    // Preview playback is stopped before the file is touched.
                    activity.stopPreviewAudio();
                    File file = activity.getSafeFile(item.description);
                    // A file that no longer exists counts as deleted; failure is reported only
                    // when getSafeFile returns null or delete() fails on an existing file.
                    if (file == null || file.exists() && !file.delete()) {
                        android.widget.Toast.makeText(
                                activity,
                                "Не удалось удалить мелодию",
                                1).show();
                    } else {
                        // If the anchor alarm uses this custom file (sound 4), it falls back to
                        // sound 0 with an empty file name and the preferences are saved, so the
                        // alarm no longer refers to the deleted file.
                        if (activity.anchorAlarmSound == 4
                                && item.description.equals(activity.anchorAlarmCustomFile)) {
                            activity.anchorAlarmSound = 0;
                            activity.anchorAlarmCustomFile = "";
                            activity.saveMfdPreferences();
                        }
                        activity.refreshProfileSpinner(null);
                        android.widget.Toast.makeText(
                                activity,
                                "Мелодия удалена",
                                0).show();
                    }
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) owner;
                LatLng point = (LatLng) payload;
                // Index 0 opens directions for the point, 1 opens the point dialog, and any other
                // index clears the previous measurement and starts mode 2 from the point.
                if (which == 0) {
                    activity.showDirectionsMenu(
                            point,
                            "Выбранное место",
                            new MapPositionTask(activity, point, 0));
                } else if (which == 1) {
                    activity.showPointDialog(0, point, null);
                } else {
                    activity.route.clearMeasure();
                    activity.route.setMode(2);
                    String message = activity.route.describeAction(point,
                            activity.displaySettings.densityMode);
                    activity.refreshMapView();
                    // describeAction may return null or an empty string, and in that case no toast
                    // is shown.
                    if (message != null && message.length() > 0) {
                        android.widget.Toast.makeText(
                                activity,
                                message,
                                0).show();
                    }
                    activity.dismissPanels();
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) owner;
                // The saved name is Route-date-time from lastTime, or from the current time when
                // lastTime is 0 or negative.
                long time = activity.route.lastTime > 0
                        ? activity.route.lastTime
                        : System.currentTimeMillis();
                activity.route.addRouteFromRoute("Route-" + MainActivity.formatDate(time)
                        + "-"
                        + MainActivity.formatTimeHms(time));
                // The payload Runnable is optional and runs only after the route has been added.
                Runnable action = (Runnable) payload;
                if (action != null) {
                    action.run();
                }
                return;
            }
            // Any kind without its own case, including 2, lands here, and payload must be a
            // NewsItem.
            default: {
                MainActivity activity = (MainActivity) owner;
                activity.openExternalLink(((NewsItem) payload).url);
            }
        }
    }

    @Override
    public Object fetch(String authToken) throws java.io.IOException, JSONException {
        CommerceApi api = ((DeviceEnroller) owner).store;
        JSONObject requestBody = new JSONObject();
        requestBody.put("password", (String) payload);
        java.util.Arrays.fill((byte[]) api.requestWithRetry("DELETE", "/account", authToken, null, requestBody,
                2097152).holder, (byte) 0);
        return null;
    }

    @Override
    public String getSummary() {
        // The label comes from the activity's description of the ChartGroup held in payload.
        MainActivity activity = (MainActivity) owner;
        return activity.describeMapStatus((ChartGroup) payload);
    }

    @Override
    public Object run() throws IOException, JSONException {
        CommerceActivity activity = (CommerceActivity) owner;
        PurchaseOption option = (PurchaseOption) payload;
        DeviceEnroller store = activity.client;
        // The purchase option id becomes the path of the CommerceApi request.
        String path = option.id;
        // Enrollment runs before the session refresh. Each call builds its request with a new
        // random UUID and casts the result to PaymentOrder.
        try {
            store.enroll();
        } catch (GeneralSecurityException cause) {
            // run declares only IOException and JSONException, as ServiceTask does.
            throw new IOException("Device enrollment failed", cause);
        }
        PaymentOrder cached = (PaymentOrder) store
                .withAccessToken(new CommerceApi(
                        store,
                        path,
                        UUID.randomUUID().toString()));
        return cached;
    }

}
