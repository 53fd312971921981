/*
 * Applies a tracking mode and rate received for a UDP session to the host. It acts only while
 * status flag 1 is set, the receiver exists, lastLocationTime matches sessionId and the receiver's
 * sessionCounter matches token; otherwise the result is stale and dropped. It stores the mode in
 * dayCount and the rate in errorCode, then reacts to particular modes before refreshing the
 * overlay and NMEA views.
 */
package app.actions;

import app.fix.UdpReceiver;
import ru.lordevio.navigation.MainActivity;

public final class TrackingSettingsTask implements Runnable {
    public final long sessionId;
    public final long token;
    public final int trackingMode;
    public final int trackingRate;

    public final MainActivity host;

    public TrackingSettingsTask(MainActivity activity, long sessionId, long token, int trackingMode, int trackingRate) {
        this.host = activity;
        this.sessionId = sessionId;
        this.token = token;
        this.trackingMode = trackingMode;
        this.trackingRate = trackingRate;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.host;
        UdpReceiver receiver = mainActivity.adController;
        boolean alive = mainActivity.hasStatusFlags(1);
        if (!alive || receiver == null || mainActivity.lastLocationTime != this.sessionId) return;
        long counter;
        synchronized (receiver) {
            // The counter is read under the receiver's lock and compared after release, so a newer
            // session started since scheduling makes this task return.
            counter = receiver.sessionCounter;
        }
        if (counter != this.token) return;
        // Zero means unset; fall back to the defaults.
        int trackingMode = this.trackingMode;
        if (trackingMode == 0) {
            trackingMode = 6;
        }
        mainActivity.dayCount = trackingMode;
        int trackingRate = this.trackingRate;
        if (trackingRate == 0) {
            trackingRate = 16;
        }
        mainActivity.errorCode = trackingRate;
        // Mode 3 resets retryCount and removes any pending gpsFilter callbacks. Mode 6 with any
        // rate but 6 reports a failure: inputs of 0 and 0 become 6 and 16, so that report happens.
        if (trackingMode == 3) {
            mainActivity.retryCount = 0;
            mainActivity.alertHandler.removeCallbacks(mainActivity.gpsFilter);
        } else if (trackingMode == 6 && trackingRate != 6) {
            mainActivity.reportRequestFailure();
        }
        mainActivity.applyOverlayState();
        mainActivity.updateNmeaViews();
    }
}
