/*
 * Keeps a fixed reference to the main activity, given once at construction.
 */
package ui;

import ru.lordevio.navigation.MainActivity;

public final class CameraStateListener {
    public final MainActivity activity;

    public CameraStateListener(MainActivity activity) {
        this.activity = activity;
    }
}
