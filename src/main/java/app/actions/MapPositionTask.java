/*
 * Runnable that acts on a map position in MainActivity. Mode 0 shows points near the position. Any
 * other mode closes panels and centres the map there, or shows a toast when no position is set.
 */
package app.actions;

import android.widget.Toast;

import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

public final class MapPositionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final LatLng position;

    public MapPositionTask(MainActivity activity, LatLng position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        final LatLng position = this.position;
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
                // No null check in this mode; the position is passed on as it is.
                activity.showNearbyPoints(position);
                return;
            default:
                float[] playbackSpeeds2 = MainActivity.PLAYBACK_SPEEDS;
                if (position == null) {
                    activity.getClass();
                    Toast.makeText(activity, "Положение на карте не задано", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Panels are closed before the map is recentred.
                activity.dismissPanels();
                activity.mapView.setCenter(position);
                return;
        }
    }
}
