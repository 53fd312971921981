/*
 * Performs one action on a waypoint chosen by kind, using the waypoint's timestamp as its id
 * throughout. Some kinds chain into others: kind 2 opens a directions menu whose follow-up is a
 * kind 5 task showing details. Kind 4 asks for confirmation before a kind 6 task removes the
 * point, syncs and reopens the waypoint list. Kind 8 removes without asking and only shows a
 * toast.
 */
package app.actions;

import android.widget.Toast;

import app.track.NavigationJournal;
import app.track.Waypoint;
import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

/** Actions on a single waypoint, selected by kind. */
public final class MapPointAction implements Runnable {
    public final MainActivity activity;
    public final Waypoint item;
    public final int kind;

    public MapPointAction(MainActivity activity, Waypoint item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                NavigationJournal route = activity.route;
                long waypointTime = item.timestamp;
                // The id is removed from waypointIds when the waypoint is not visible. It is added
                // only when the waypoint is visible and hasWaypoint holds. Either way, the map
                // view is redrawn afterwards.
                if (!route.isWaypointVisible(waypointTime)) {
                    route.waypointIds.remove(waypointTime);
                } else if (route.hasWaypoint(waypointTime)) {
                    route.waypointIds.add(waypointTime);
                }
                activity.refreshMapView();
                break;
            case 1:
                LatLng center = item.position;
                // Without a position, only a toast is shown and the panels stay as they are;
                // otherwise the panels are dismissed before centring.
                if (center == null) {
                    Toast.makeText(activity, "Положение на карте не задано",
                            Toast.LENGTH_SHORT).show();
                } else {
                    activity.dismissPanels();
                    activity.mapView.setCenter(center);
                }
                break;
            case 2:
                MapPointAction action = new MapPointAction(activity, item, 5);
                String name = item.name;
                LatLng p = item.position;
                activity.showDirectionsMenu(p, name, action);
                break;
            case 3:
                long waypointId = item.timestamp;
                // Only a positive id gets a TimestampRunnable; zero or a negative id passes null
                // instead.
                activity.showPointDialog(waypointId, null, waypointId > 0 ? new TimestampRunnable(activity, waypointId) : null);
                break;
            case 4:
                activity.showDeleteDialog("Удалить точку?", item.name,
                        new MapPointAction(activity, item, 6));
                break;
            case 5:
                activity.showPointDetails(item.timestamp);
                break;
            case 6:
                activity.route.removeWaypoint(item.timestamp);
                activity.onSyncFinished();
                activity.showWaypointsMenu();
                break;
            case 7:
                // The id is looked up among tracks, and nothing happens when there is no match.
                Waypoint target = activity.findTrackById(item.timestamp);
                if (target != null) activity.showNearbyPoints(target.position);
                break;
            case 8:
                activity.route.removeWaypoint(item.timestamp);
                activity.onSyncFinished();
                Toast.makeText(activity, "Точка удалена", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                // Toggles the id in enabledProviders, the same set ItemLabelSupplier reads for its
                // selected label.
                MainActivity.toggleSelection(activity.enabledProviders, item.timestamp);
                break;
            default:
                // Unlisted kinds behave exactly like kind 5.
                activity.showPointDetails(item.timestamp);
                break;
        }
    }
}
