/*
 * Acts on a menu choice for one waypoint taken from a nearby-point list. Index 0 opens directions
 * to its position, 1 edits it and 2 deletes it. Edit and delete are honoured only when the list is
 * editable.
 */
package app.actions;

import java.util.List;

import app.track.Waypoint;
import ru.lordevio.navigation.MainActivity;

public final class PointActionCallback implements IndexCallback {
    public final MainActivity activity;
    public final Waypoint point;
    public final List items;
    public final String title;
    public final ChartData listener;
    public final int index;
    public final boolean editable;

    public PointActionCallback(MainActivity mainActivity, Waypoint waypoint, List list, int i, String str, ChartData chartData, boolean z) {
        this.activity = mainActivity;
        this.point = waypoint;
        this.items = list;
        this.index = i;
        this.title = str;
        this.listener = chartData;
        this.editable = z;
    }

    @Override
    public final void apply(int i) {
        MainActivity mainActivity = this.activity;
        Waypoint waypoint = this.point;
        List list = this.items;
        int i2 = this.index;
        String str = this.title;
        ChartData chartData = this.listener;
        boolean z = this.editable;
        float[] fArr = MainActivity.PLAYBACK_SPEEDS;
        mainActivity.getClass();
        String str2 = waypoint.name;
        int i3 = 1;
        if (i == 0) {
            // The mode 1 ListActionRunnable carries the list, index, title and chart data, so the
            // same list view can be reopened at that index when it runs.
            mainActivity.showDirectionsMenu(waypoint.position, str2, new ListActionRunnable(mainActivity, list, i2, str, chartData, z, i3));
        } else if (i == 1 && z) {
            // The edit dialog is keyed by the waypoint's timestamp, not by its position in the
            // list.
            mainActivity.showPointDialog(waypoint.timestamp, null, new MapPointAction(mainActivity, waypoint, 7));
        } else if (i == 2 && z) {
            mainActivity.showDeleteDialog("Удалить точку?", str2, new MapPointAction(mainActivity, waypoint, 8));
        }
    }
}
