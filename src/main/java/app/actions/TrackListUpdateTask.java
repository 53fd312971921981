/*
 * Adds or removes the timestamps of a list of waypoints in the host's enabledProviders set: kind 0
 * adds and any other kind removes. It then reopens the dates dialog for the same name and list so
 * the dialog reflects the change.
 */
package app.actions;

import java.util.Iterator;
import java.util.List;

import app.track.Waypoint;
import ru.lordevio.navigation.MainActivity;

public final class TrackListUpdateTask implements Runnable {
    public final int kind;

    public final List tracks;
    public final MainActivity host;
    public final String name;

    public TrackListUpdateTask(MainActivity activity, List list, String name, int kind) {
        this.kind = kind;
        this.host = activity;
        this.tracks = list;
        this.name = name;
    }

    @Override
    public final void run() {
        String name = this.name;
        List tracks = this.tracks;
        MainActivity activity = this.host;
        switch (this.kind) {
            case 0:
                Iterator it = tracks.iterator();
                while (it.hasNext()) {
                    // Every element is cast to Waypoint, so the list must hold only Waypoints.
                    // Adding a timestamp already in the set, or removing one that is absent,
                    // leaves the set unchanged.
                    activity.enabledProviders.add(((Waypoint) it.next()).timestamp);
                }
                activity.showDatesDialog(name, tracks);
                return;
            default:
                Iterator it2 = tracks.iterator();
                while (it2.hasNext()) {
                    activity.enabledProviders.remove(((Waypoint) it2.next()).timestamp);
                }
                activity.showDatesDialog(name, tracks);
                return;
        }
    }
}
