/*
 * Supplies the summary text for a track row. With kind 0 it shows "Выбрано" when the track's start
 * time is in the host's enabled set, and otherwise the point count, such as "12 точек". Any other
 * kind shows the host's visibility label for the track.
 */
package app.actions;

import java.util.HashSet;

import app.track.Track;
import ru.lordevio.navigation.MainActivity;

public final class RouteLabelProvider implements LabelProvider {
    public final int kind;

    public final MainActivity host;
    public final Track route;

    public RouteLabelProvider(MainActivity activity, Track track, int kind) {
        this.kind = kind;
        this.host = activity;
        this.route = track;
    }

    @Override
    public final String getSummary() {
        switch (this.kind) {
            case 0:
                {
                    HashSet set = host.enabledTrackIds;
                    return set.contains(Long.valueOf(this.route.startTime)) ? "Выбрано" : this.route.points.size() + " точек";
                }
            default:
                return MainActivity.getVisibilityLabel(host.route.isTrackVisible(this.route.startTime));
        }
    }
}
