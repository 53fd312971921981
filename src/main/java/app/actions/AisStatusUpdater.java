/*
 * Applies a connection status change to the main activity. It drops the update when status flag 1
 * is unset, there is no current connection, the request counter has moved on, or the connection's
 * generation index differs from the captured session. Otherwise it stores the new state and
 * message, and resets timers, heading, navigation and counters when the state crosses into or out
 * of 2. It then refreshes the overlay, the map and the section and NMEA views.
 */
package app.actions;

import android.view.View;
import android.widget.Toast;

import app.ais.NmeaTcpConnection;
import ru.lordevio.navigation.MainActivity;

public final class AisStatusUpdater implements Runnable {
    public final int newState;
    public final int sessionId;
    public final long requestId;
    public final MainActivity activity;
    public final String statusText;

    public AisStatusUpdater(MainActivity activity, long requestId, int sessionId, int newState, String statusText) {
        this.activity = activity;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.newState = newState;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        NmeaTcpConnection track = activity.currentTrack;
        if (!activity.hasStatusFlags(1) || track == null) {
            return;
        }
        // A different counter means this update was created for an earlier request, so it is
        // discarded.
        if (activity.tileRequestCounter != requestId) {
            return;
        }
        int currentSession;
        // The generation index is read under the connection's own monitor. A mismatch below means
        // the update belongs to an earlier session.
        synchronized (track) {
            currentSession = track.generation.index;
        }
        if (currentSession != sessionId) {
            return;
        }
        int previousState = activity.connectionState;
        activity.connectionState = newState;
        // A null text is stored as an empty string, so this path never leaves lastMessage null.
        activity.lastMessage = (statusText != null) ? statusText : "";
        // True only when exactly one of the two states is 2. For example, 1 to 2 or 2 to 0 resets,
        // but 1 to 3 leaves timers and counters alone.
        if ((previousState == 2) != (newState == 2)) {
            activity.elapsedTime = 0L;
            activity.bearingFilter.hasHeading = false;
            activity.resetNavigation();
            activity.resetCounters(true);
        }
        if (!activity.hasNetworkTask()) {
            activity.refreshOnUiThread();
        }
        activity.applyOverlayState();
        View view = activity.mapView;
        if (view != null) {
            view.invalidate();
        }
        // The toast appears only on entering state 2, not when state 2 is reported again.
        if (newState == 2 && previousState != 2) {
            Toast.makeText(activity, "AIS подключен", Toast.LENGTH_SHORT).show();
        }
        activity.updateSectionViews();
        activity.updateNmeaViews();
    }
}
