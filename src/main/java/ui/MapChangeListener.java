/*
 * Keeps a fixed reference to the main activity, given once at construction.
 */
package ui;

import ru.lordevio.navigation.MainActivity;

public final class MapChangeListener {
    public final MainActivity activity;

    public MapChangeListener(MainActivity activity) {
        this.activity = activity;
    }
}
