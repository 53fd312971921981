/*
 * Holds the arguments for MainActivity.showLandGuard so that the call can run later as a Runnable;
 * every field is final and set once in the constructor.
 */
package app.actions;

import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

public final class DeferredPoiCall implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final LatLng place;
    public final String name;
    public final ActionRunnable6 callback;

    @Override
    public void run() {
        String name = this.name;
        LatLng place = this.place;
        MainActivity activity = this.activity;
        ActionRunnable6 callback = this.callback;
        // Kind 0 and every other value make the same showLandGuard call with the stored place,
        // name and callback.
        switch (kind) {
            case 0:
                activity.showLandGuard(place, name, callback);
                return;
            default:
                activity.showLandGuard(place, name, callback);
        }
    }

    public DeferredPoiCall(
            MainActivity activity,
            LatLng place,
            String name,
            ActionRunnable6 callback,
            int kind) {
        this.kind = kind;
        this.activity = activity;
        this.place = place;
        this.name = name;
        this.callback = callback;
    }
}
