/*
 * Runs one action on a saved track for the host MainActivity, with kind picking the action. Kind 1
 * builds the track's detail section. Its rows create further tasks on the same track: kind 2
 * toggles map visibility, kind 3 shows the points on the map, and kind 4 asks to confirm deletion.
 * Confirming runs the default kind, which deletes. Kind 0 toggles the track in the enabled set.
 * Tracks are identified by startTime throughout.
 */
package app.actions;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.track.NavigationJournal;
import app.track.Track;
import app.track.TrackPoint;
import ru.lordevio.navigation.MainActivity;

public final class RouteActionTask implements Runnable {
    public final int kind;

    public final MainActivity host;
    public final Track route;

    public RouteActionTask(MainActivity activity, Track track, int kind) {
        this.kind = kind;
        this.host = activity;
        this.route = track;
    }

    @Override
    public final void run() {
        MainActivity activity = this.host;
        Track track = this.route;
        switch (this.kind) {
            case 0:
                MainActivity.toggleSelection(activity.enabledTrackIds, track.startTime);
                return;
            case 1:
                // Looks the track up again by start time so the section shows current data. If it
                // is no longer found, the saved-tracks list is shown instead.
                Track route = activity.findRoutePoint(track.startTime);
                if (route == null) {
                    activity.buildSavedTracksSection();
                    return;
                }
                LinearLayout layout = activity.createContentLayout();
                String name = route.name;
                activity.addHeader(layout, name);
                activity.addDetailItem(layout, "Сводка", route.points.size() + " точек, " + activity.formatDistance(route.totalDistance()), null);
                // The row's summary comes from RouteLabelProvider kind 1, the visibility label.
                // Tapping the row runs kind 2, which flips that visibility.
                activity.addListRow(layout, "Отображение на карте", new RouteLabelProvider(activity, route, 1), new RouteActionTask(activity, route, 2));
                activity.addChoice(layout, "Найти на карте", MainActivity.formatTimestamp(route.endTime), new RouteActionTask(activity, route, 3));
                activity.addActionRow(layout, "Удалить", name, new RouteActionTask(activity, route, 4));
                activity.addSection(name, layout, new ActionRunnable5(activity, 20), null);
                return;
            case 2:
                NavigationJournal journal = activity.route;
                long startTime = track.startTime;
                // Inverts the current state, visible to hidden or back, then redraws the map so
                // the change appears.
                journal.selectTrack(startTime, !journal.isTrackVisible(startTime));
                activity.refreshMapView();
                return;
            case 3:
                List arrayList = new ArrayList();
                // Null points and points without a position are skipped. The list may end up
                // empty, and it is passed on together with the message for a track that has no
                // points.
                if (track != null) {
                    for (TrackPoint trackPoint : track.points) {
                        if (!(trackPoint == null || trackPoint.position == null)) {
                            arrayList.add(trackPoint.position);
                        }
                    }
                }
                activity.applyRouteOrToast("В треке пока нет точек", arrayList);
                return;
            case 4:
                // Deletion is not done here. Only the confirm action of the dialog runs kind 5,
                // which reaches the default branch.
                activity.showDeleteDialog("Удалить трек?", track.name, new RouteActionTask(activity, track, 5));
                return;
            default:
                // Removes the track's file, its journal entry and its enabled id, so it leaves
                // storage, the map and the selection before the list is rebuilt.
                activity.removeTrackFile(track);
                activity.route.removeTrack(track.startTime);
                activity.enabledTrackIds.remove(track.startTime);
                activity.onSyncFinished();
                activity.buildSavedTracksSection();
                return;
        }
    }
}
