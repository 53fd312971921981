/*
 * Dispatches a single main-screen action on the stored MainActivity. run() switches on mode and
 * reads or changes the activity's NavigationJournal: route points, journal points, saved routes
 * and tracks, waypoints and visibility flags. It then redraws with refreshMapView, zooms the map,
 * opens a panel or menu, or shows a toast or confirmation dialog. Confirmations pass the user's
 * choice to DialogActionListener with a code, so the follow-up work happens there. Mode 28 builds
 * a diagnostics bundle and passes the outcome to BackgroundTask through runOnUiThread, and any
 * mode outside 0 to 28 behaves like mode 0.
 */
package app.actions;

import android.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import app.track.NavigationJournal;
import app.track.Route;
import app.track.SpeedState;
import app.track.Track;
import app.track.TrackPoint;
import ru.lordevio.navigation.MainActivity;

/**
 * Runs one of the main screen's route, track and menu actions, chosen by {@code mode}.
 */
public final class ActionRunnable2 implements Runnable {
    /**
     * Chooses the branch of run(); it is fixed at construction, so one instance performs the same
     * action every time it runs.
     */
    public final int mode;
    public final MainActivity activity;

    public ActionRunnable2(MainActivity activityValue, int modeValue) {
        mode = modeValue;
        activity = activityValue;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.showPanel(1);
                break;
            }
            case 1: {
                // With an empty route only a short toast is shown (duration 0,
                // Toast.LENGTH_SHORT); the panels stay open and the map does not move.
                if (Collections.unmodifiableList(activity.route.routePoints).isEmpty()) {
                    Toast.makeText(activity, "В текущем маршруте пока нет точек", 0).show();
                    break;
                }
                activity.dismissPanels();
                // When the route is anchored and the anchor state reports active, the zoom uses
                // the sensor position in place of the stored first point; otherwise control falls
                // through to the plain route zoom below.
                if (activity.route.anchored) {
                    final SpeedState anchor = activity.anchorState;
                    if (anchor != null && anchor.isActive()) {
                        // the route's first point is replaced by the current position
                        final List<LatLng> panelRoute = new ArrayList<>(Collections.unmodifiableList(activity.route.routePoints));
                        // Index 0 exists because the empty case returned above, and the ArrayList
                        // copy keeps the journal's own point list unchanged.
                        panelRoute.set(0, anchor.sensor);
                        activity.mapView.zoomToPoints(panelRoute);
                        break;
                    }
                }
                activity.mapView.zoomToPoints(Collections.unmodifiableList(activity.route.routePoints));
                break;
            }
            case 2: {
                // With no route points there is nothing to keep, so a new route starts at once
                // without asking: the journal is cleared, routes are made visible, mode is set to
                // 3, which the toast tells the user to use for placing points on the map, and
                // lastTime records the start.
                if (Collections.unmodifiableList(activity.route.routePoints).isEmpty()) {
                    final NavigationJournal route = activity.route;
                    route.clearRoute();
                    route.routesEnabled = true;
                    route.mode = 3;
                    route.lastTime = System.currentTimeMillis();
                    activity.refreshMapView();
                    activity.dismissPanels();
                    Toast.makeText(activity, "Ставьте точки нового маршрута на карте", 0).show();
                    break;
                }
                // A non-empty route needs confirmation; only the positive button acts, through
                // DialogActionListener code 22, while the negative button has no listener and just
                // closes the dialog.
                activity.showDialog(new AlertDialog.Builder(activity)
                        .setTitle("Новый маршрут")
                        .setMessage("Текущий маршрут будет сохранён в списке. Начать новый?")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Начать", new DialogActionListener(activity, 22))
                );
                break;
            }
            case 3: {
                final NavigationJournal route = activity.route;
                // Toggles mode 3: leaving it returns the journal to mode 0, while entering it also
                // turns routes on and sets lastTime only when no positive time is stored, so an
                // earlier start time is kept.
                if (route.mode == 3) {
                    if (route.mode == 3) route.mode = 0;
                } else {
                    route.routesEnabled = true;
                    route.mode = 3;
                    if (route.lastTime <= 0L) route.lastTime = System.currentTimeMillis();
                }
                activity.refreshMapView();
                break;
            }
            case 4: {
                activity.showRouteMenu(new ActionRunnable5(activity, 28));
                break;
            }
            case 5: {
                // The list is sized to the journal, but null points and points without a position
                // are skipped, so a journal holding only such entries counts as empty below.
                final List<LatLng> tracePoints = new ArrayList<>(activity.route.journalPointsView.size());
                for (final TrackPoint point : activity.route.journalPointsView) {
                    if (point != null && point.position != null) tracePoints.add(point.position);
                }
                if (tracePoints.isEmpty()) {
                    Toast.makeText(activity, "В текущем треке пока нет точек", 0).show();
                    break;
                }
                activity.dismissPanels();
                activity.mapView.zoomToPoints(tracePoints);
                break;
            }
            case 6: {
                // The track menu opens only when saveCurrentTrack(false) returns true; on false
                // nothing else happens here.
                if (activity.saveCurrentTrack(false)) activity.showTrackMenu();
                break;
            }
            case 7: {
                if (activity.route.journalPointsView.isEmpty()) {                  // start a fresh empty trace
                    // The journal is reset before recording is switched on, and only then is the
                    // map redrawn and the toast shown.
                    activity.route.resetJournal(false);
                    activity.route.setJournalRecording(true);
                    activity.refreshMapView();
                    Toast.makeText(activity, "Запись нового трека включена", 0).show();
                    break;
                }
                // A non-empty trace asks first; both buttons have listeners, code 19 for cancel
                // and code 20 for start, so cancelling also leads to follow-up work in
                // DialogActionListener.
                activity.showDialog(new AlertDialog.Builder(activity)
                        .setTitle("Новый трек")
                        .setMessage("Текущий трек будет сохранён отдельным GPX. Начать новый?")
                        .setNegativeButton("Отмена", new DialogActionListener(activity, 19))
                        .setPositiveButton("Начать", new DialogActionListener(activity, 20))
                );
                break;
            }
            case 8: {
                // Nothing is deleted here; the dialog is given MainActivityTask code 0 as the
                // action to run on confirmation.
                activity.showDeleteDialog("Удалить трек?",  "Точки текущего трека будут удалены из приложения и дневного GPX.", new MainActivityTask(activity,0));
                break;
            }
            case 9:
                // Flips the field directly, while cases 10 and 11 set it through setTracksVisible.
                activity.route.tracksEnabled = !activity.route.tracksEnabled;
                activity.refreshMapView();
                break;
            case 10:
                // Cases 10 to 14 share one pattern: set track or route visibility, then call
                // refreshMapView so the map shows the new state.
                activity.route.setTracksVisible(true);
                activity.refreshMapView();
                break;
            case 11:
                activity.route.setTracksVisible(false);
                activity.refreshMapView();
                break;
            case 12:
                activity.route.routesEnabled = !activity.route.routesEnabled;
                activity.refreshMapView();
                break;
            case 13:
                activity.route.setRoutesVisible(true);
                activity.refreshMapView();
                break;
            case 14:
                activity.route.setRoutesVisible(false);
                activity.refreshMapView();
                break;
            case 15:
                // Selects everything: 0L stands for the current unsaved route and is added only
                // when it has points, and each saved route is identified by its createdTime before
                // the selection dialog is shown.
                if (!Collections.unmodifiableList(activity.route.routePoints).isEmpty()) activity.enabledPoiIds.add(0L);
                for (final Route route : Collections.unmodifiableList(activity.route.routes)) activity.enabledPoiIds.add(route.createdTime);
                activity.showRouteSelectionDialog();
                break;
            case 16:
                // Clearing the id collection deselects the current route and every saved one
                // before the dialog is shown again.
                activity.enabledPoiIds.clear();
                activity.showRouteSelectionDialog();
                break;
            case 17:
                // Flips only the current route's entry, id 0L, without showing the dialog again.
                MainActivity.toggleSelection(activity.enabledPoiIds, 0L);
                break;
            case 18: {
                activity.showPanel(4);
                // The routes section is built after the panel is shown; case 19 shows the same
                // panel without building it.
                MainActivity.buildRoutesSection(activity);
                break;
            }
            case 19: {
                activity.showPanel(4);
                break;
            }
            case 20:
            {
                // Waypoints, their ids and the selection are all cleared before onSyncFinished and
                // the waypoints menu run, so both see an empty set with selectedId 0L.
                activity.route.waypoints.clear();
                activity.route.waypointIds.clear();
                activity.route.selectedId = 0L;
                activity.onSyncFinished();
                activity.showWaypointsMenu();
                break;
            }
            case 21: {
                // Uses the same select-all scheme as case 15, for tracks: 0L for the current
                // journal if it holds any points, plus each saved track's startTime.
                if (!activity.route.journalPointsView.isEmpty()) activity.enabledTrackIds.add(0L);
                for (final Track track : Collections.unmodifiableList(activity.route.tracks)) activity.enabledTrackIds.add(track.startTime);
                activity.showTrackSelectionDialog();
                break;
            }
            case 22:
                activity.enabledTrackIds.clear();
                activity.showTrackSelectionDialog();
                break;
            case 23:
                // Flips only the current track's entry, id 0L.
                MainActivity.toggleSelection(activity.enabledTrackIds, 0L);
                break;
            case 24: {
                activity.showPanel(2);
                MainActivity.buildTracksMenu(activity);
                break;
            }
            case 25: {
                activity.showPanel(2);
                break;
            }
            case 26:
                // Cases 26 and 27 call syncWaypointIds with true or false, then redraw the map.
                activity.route.syncWaypointIds(true);
                activity.refreshMapView();
                break;
            case 27:
                activity.route.syncWaypointIds(false);
                activity.refreshMapView();
                break;
            case 28: {
                String diagnosticMessage = null;
                File support = null;                                        // long I/O off the main thread
                try {
                    // On success diagnosticMessage stays null and support holds the file; if the
                    // export throws an IOException or RuntimeException, support stays null, the
                    // failure is logged and a message is set instead.
                    support = DiagnosticsLog.exportSupportBundle(activity);
                } catch (final IOException | RuntimeException unexpectedFileException) {
                    DiagnosticsLog.logMessage("SUPPORT_EXPORT_FAILED");
                    diagnosticMessage = "Не удалось создать диагностический отчёт";
                }
                // Whatever the outcome, BackgroundTask receives both values and is queued on the
                // UI thread to report the result.
                activity.runOnUiThread(new BackgroundTask(activity, support, diagnosticMessage));
                break;
            }
            default: {
                // Unknown modes fall back to the same panel as mode 0.
                activity.showPanel(1);
                break;
            }
        }
    }
}
