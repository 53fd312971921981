package app.actions;

import app.track.Waypoint;
import ru.lordevio.navigation.MainActivity;

/**
 * Deferred label supplier for a {@link Waypoint} row: kind 0 describes its visibility on the map,
 * any other kind whether it is selected.
 */
public final class ItemLabelSupplier implements LabelProvider {
    public final MainActivity activity;
    public final Waypoint item;
    public final int kind;

    public ItemLabelSupplier(MainActivity activity, Waypoint item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public String getSummary() {
        switch (kind) {
            case 0:
                // A waypoint's timestamp serves as its key for visibility on the route.
                return MainActivity.getVisibilityLabel(activity.route.isWaypointVisible(item.timestamp));
            default:
                // Selection is also keyed by timestamp in enabledProviders.
                return activity.enabledProviders.contains(item.timestamp) ? "Выбрано" : "Не выбрано";
        }
    }
}
