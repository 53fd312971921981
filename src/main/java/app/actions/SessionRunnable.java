/*
 * Deferred refresh for the host's NMEA TCP connection that acts only if nothing has changed since
 * it was scheduled. Both kinds need tileRequestCounter to still equal sessionId, and the
 * connection's generation index to equal expectedSeq. Any mismatch means a newer session or newer
 * data exists, and the task quietly exits. Kind 0 then calls refreshOnUiThread. Other kinds also
 * require status flag 1 and redraw the map, collision warning and section views.
 */
package app.actions;

import android.view.View;

import app.ais.NmeaTcpConnection;
import ru.lordevio.navigation.MainActivity;

public final class SessionRunnable implements Runnable {
    public final int kind;

    public final int expectedSeq;
    public final MainActivity host;
    public final long sessionId;

    public SessionRunnable(MainActivity activity, long sessionId, int expectedSeq, int kind) {
        this.kind = kind;
        this.host = activity;
        this.sessionId = sessionId;
        this.expectedSeq = expectedSeq;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.host;
                NmeaTcpConnection connection = mainActivity.currentTrack;
                if (connection != null && mainActivity.tileRequestCounter == this.sessionId) {
                    int generation;
                    // Reads the index while holding the connection's monitor, so the value is read
                    // under the same lock as other synchronized access to that object.
                    synchronized (connection) {
                        generation = connection.generation.index;
                    }
                    if (generation == this.expectedSeq) {
                        mainActivity.refreshOnUiThread();
                    }
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.host;
                NmeaTcpConnection connection = mainActivity.currentTrack;
                // Checked before taking the lock, so a stopped host or a replaced connection never
                // touches the generation.
                if (!mainActivity.hasStatusFlags(1) || connection == null || mainActivity.tileRequestCounter != this.sessionId) {
                    return;
                }
                int generation;
                synchronized (connection) {
                    generation = connection.generation.index;
                }
                if (generation != this.expectedSeq) {
                    return;
                }
                View mapView = mainActivity.mapView;
                // mapView may be null when no map view exists. invalidate only schedules a redraw.
                if (mapView != null) mapView.invalidate();
                mainActivity.updateCollisionWarning(false);
                mainActivity.updateSectionViews();
                return;
            }
        }
    }
}
