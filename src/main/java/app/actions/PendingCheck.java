package app.actions;

import app.fix.UdpReceiver;
import ru.lordevio.navigation.MainActivity;

/**
 * Posted to the UI thread when the UDP receiver accepted new NMEA data. Refreshes only while status
 * flag 1 is set, the receiver exists, lastLocationTime equals requestId and the receiver's
 * sessionCounter still equals sessionId, as TrackingSettingsTask does for status changes.
 */
public final class PendingCheck implements Runnable {
    public final MainActivity activity;
    public final long requestId;
    public final long sessionId;

    public PendingCheck(MainActivity activity, long requestId, long sessionId) {
        this.activity = activity;
        this.requestId = requestId;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        MainActivity mainActivity = activity;
        UdpReceiver receiver = mainActivity.adController;
        if (!mainActivity.hasStatusFlags(1) || receiver == null || mainActivity.lastLocationTime != requestId) {
            return;
        }
        synchronized (receiver) {
            if (receiver.sessionCounter != sessionId) {
                return;
            }
        }
        mainActivity.refreshOnUiThread();
    }
}
