package actions;

import ru.lordevio.navigation.MainActivity;

/**
 * Hands taps on the map to the activity (route start, place pick).
 */
public final class MapListener {
    public final MainActivity activity;

    public MapListener(MainActivity activity) {
        this.activity = activity;
    }
}
