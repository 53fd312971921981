/*
 * Keeps a point, a text and an action so the activity's directions menu can be shown later, when
 * the task runs. run passes the three stored values straight to showDirectionsMenu.
 */
package app.actions;

import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

public final class ShowDirectionsTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String text;
    public final Runnable action;
    public final LatLng point;

    // --- Отложенный показ меню направлений для точки. ---
    public ShowDirectionsTask(MainActivity activity, LatLng point, String text, Runnable action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.point = point;
        this.text = text;
        this.action = action;
    }

    @Override
    public final void run() {
        Runnable finalAction = action;
        String finalText = this.text;
        LatLng finalPoint = this.point;
        MainActivity a = this.activity;
        float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        // Values are passed on unchanged, so any null text or action is handled by
        // showDirectionsMenu.
        a.showDirectionsMenu(finalPoint, finalText, finalAction);
    }
}
