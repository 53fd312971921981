/*
 * Deletes the selected waypoints, tracks and routes from the activity's selection sets according
 * to the flag bits. It then lets the activity apply the deletion, finish syncing and run the
 * follow-up action, in that order.
 */
package app.actions;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;

import ru.lordevio.navigation.MainActivity;

public final class DeleteSelectionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int flags;
    public final Runnable afterAction;

    public DeleteSelectionListener(int f, Runnable after, MainActivity act) {
        activity = act; flags = f; afterAction = after;
    }

    @Override public void onClick(DialogInterface d, int which) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        int fl = flags;
        MainActivity act = activity;
        // bit 1: waypoints, bit 2: tracks, bit 4: routes; id 0 stands for the current one
        if ((fl & 1) != 0) {
            // Iterating a copy keeps the loop valid even if the removal changes the selection set.
            for (Long id : new ArrayList<Long>(act.enabledProviders)) act.route.removeWaypoint(id);
        }
        if ((fl & 2) != 0) {
            HashSet<Long> tracks = act.enabledTrackIds;
            // The current track is reset instead of removed, and the zero id is skipped in the
            // loop below.
            if (tracks.contains(0L)) act.route.resetJournal(false);
            for (Long tid : new ArrayList<Long>(tracks)) {
                if (tid == 0L) continue;
                // The track file is removed through its looked-up record before the track entry
                // itself is removed.
                act.removeTrackFile(act.findRoutePoint(tid));
                act.route.removeTrack(tid);
            }
        }
        if ((fl & 4) != 0) {
            HashSet<Long> routes = act.enabledPoiIds;
            if (routes.contains(0L)) act.route.clearRoute();
            for (Long rid : new ArrayList<Long>(routes)) {
                if (rid == 0L) continue;
                act.route.removeRoute(rid);
            }
        }
        // This runs after all three groups, so the activity sees every removal at once.
        act.applyDeletion(fl);
        act.onSyncFinished();
        afterAction.run();
    }
}
