/*
 * Supplies the summary line for a saved route entry. In mode 0 it shows whether the route is
 * selected, or else its point count. Every other mode shows its visibility label.
 */
package app.actions;

import app.track.Route;
import ru.lordevio.navigation.MainActivity;

public final class RouteItemLabel implements LabelProvider {
    public final int mode;
    public final MainActivity activity;
    public final Route item;
    public RouteItemLabel(MainActivity activity, Route item, int mode) { this.mode = mode; this.activity = activity; this.item = item; }
    @Override
    public final String getSummary() {
        switch (mode) {
            case 0: {
                return activity.enabledPoiIds.contains(item.createdTime) ? "Выбрано" : (item.points.size() + " точек");
            }
        }
        return MainActivity.getVisibilityLabel(activity.route.isRouteVisible(item.createdTime));
    }
}
