/*
 * Handles a click that picks a later point of the active route as the new navigation target. A
 * shared one-element flag lets it act at most once. It refuses while a route check runs, and
 * requires that the route index, revision and the point object at the chosen position still match
 * what was captured when the dialog was built. If the jump is allowed and the segment stats
 * computed for it land on that position, the journal's target, snapped point, turn and revision
 * are replaced and the UI is refreshed. Every other path shows a "route changed" toast.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import app.geo.LatLng;
import app.track.Decryptor;
import app.track.GeoUtils;
import app.track.NavigationJournal;
import ru.lordevio.navigation.MainActivity;

public final class RoutePointClickListener implements DialogInterface.OnClickListener {
    /**
     * Route index captured when the dialog was built, compared with currentRouteIndex() on click.
     */
    public final int expectedVersion;
    public final LatLng point;
    public final int position;
    /**
     * Journal revision captured when the dialog was built; any later change makes the click stale.
     */
    public final long expectedStamp;
    /**
     * One-element array shared between listeners; once it is set, later clicks on any of them do
     * nothing.
     */
    public final boolean[] done;
    public final int pointCount;
    public final MainActivity activity;
    /**
     * pointNumber and pointCount are used only in the success toast text.
     */
    public final int pointNumber;

    public RoutePointClickListener(MainActivity activity, boolean[] done, int expectedVersion, long expectedStamp, int position, LatLng point, int pointNumber, int pointCount) {
        this.activity = activity;
        this.done = done;
        this.expectedVersion = expectedVersion;
        this.expectedStamp = expectedStamp;
        this.position = position;
        this.point = point;
        this.pointNumber = pointNumber;
        this.pointCount = pointCount;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        MainActivity activity = this.activity;
        activity.getClass();
        // The flag is set before any check, so even a refused click uses it up.
        if (!this.done[0]) {
            this.done[0] = true;
            if (activity.isTracking()) {
                Toast.makeText(activity, "Сначала должна завершиться проверка маршрута", Toast.LENGTH_LONG).show();
                return;
            }
            List<LatLng> items = Collections.unmodifiableList(activity.route.routePoints);
            // The point is compared by identity: the list must still hold the same LatLng object
            // at that position, not merely an equal one.
            if (!activity.route.isNavigating() || activity.route.currentRouteIndex() != this.expectedVersion || activity.route.revision != this.expectedStamp || items.size() <= this.position || items.get(this.position) != this.point) {
                Toast.makeText(activity, "Маршрут изменился. Выберите точку снова", Toast.LENGTH_LONG).show();
                return;
            }
            NavigationJournal journal = activity.route;
            if (journal.isNavigating()) {
                // When the journal is anchored, index 0 is excluded as a valid current index.
                int south = journal.anchored ? 1 : 0;
                int current = journal.currentIndex;
                // Only forward jumps inside the list are accepted. For example, with current index
                // 2 in a five-point route, only positions 3 and 4 pass.
                if (current >= south && current < journal.routePoints.size() && this.position > current && this.position < journal.routePoints.size()) {
                    int previous = this.position - 1;
                    if (previous >= 0) {
                        // Every point from the previous one to the end of the route must be usable
                        int north = previous;
                        // Scans from position - 1 to the end of the route. One invalid point
                        // aborts the jump; reaching the end goes on to compute the segment.
                        while (true) {
                            if (north >= journal.routePoints.size()) {
                                LatLng target = journal.routePoints.get(previous);
                                // The origin is the journal's start point when it is valid,
                                // otherwise the point just before the chosen one.
                                Decryptor geoUtils = GeoUtils.computeSegmentStats(journal.routePoints, south, this.position, target, NavigationJournal.isValidPoint(journal.startPoint) ? journal.startPoint : target, Double.NaN, Double.NaN, System.currentTimeMillis());
                                // The jump is accepted only when the stats are valid and their
                                // index is exactly the requested position.
                                if (geoUtils.valid && geoUtils.index == this.position) {
                                    journal.currentIndex = this.position;
                                    journal.lastSnapped = target;
                                    journal.turn = geoUtils;
                                    journal.turnPhase = 1;
                                    // Bumping the revision makes other listeners, built with the
                                    // old stamp, reject their clicks.
                                    ++journal.revision;
                                    activity.refreshRouteOverlay();
                                    journal = activity.route;
                                    // turnPhase is read back after refreshRouteOverlay and then
                                    // cleared, so the toast shows only if the refresh left it at
                                    // 1.
                                    int phase = journal.turnPhase;
                                    journal.turnPhase = 0;
                                    activity.refreshMapView();
                                    activity.cancelPendingWork();
                                    activity.setPanelVisible(false);
                                    activity.dismissPanels();
                                    if (phase == 1) {
                                        Toast.makeText(activity, "Новая цель: точка " + this.pointNumber + "/" + this.pointCount, Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                                break;
                            }
                            if (!NavigationJournal.isValidPoint(journal.routePoints.get(north))) {
                                break;
                            }
                            north++;
                        }
                    }
                }
            }
            // Reached when any condition of the jump fails after the staleness check.
            Toast.makeText(activity, "Маршрут изменился. Выберите точку снова", Toast.LENGTH_LONG).show();
        }
    }
}
