package app.actions;

import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

/**
 * The way back to the destination choice for one place, carried through the route-start choice (kind 0) and the
 * auto-route flow (kind 1) so that "Назад" and a failed auto-route return to it.
 */
public final class ActionRunnable6 implements Runnable {
    public final MainActivity activity;
    public final LatLng point;
    public final String name;
    public final Runnable continuation;
    public final int kind;

    public ActionRunnable6(MainActivity activity, LatLng point, String name, Runnable continuation, int kind) {
        this.activity = activity;
        this.point = point;
        this.name = name;
        this.continuation = continuation;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.showDestinationChoice(point, name, continuation);
    }
}
