package app.track;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.diagnostics.DiagnosticsLog;

import ru.lordevio.navigation.navigation.BackgroundTrackService;

/**
 * Runs on the service's handler after a background save. A failed save is logged; while the service is being
 * stopped, the result goes to the stop receiver (unless the flush timeout already answered) and the service ends.
 */
public final class Bounds2 implements Runnable {
    public final BackgroundTrackService service;
    public final boolean saved;
    public final boolean mirrored;

    public Bounds2(BackgroundTrackService service, boolean saved, boolean mirrored) {
        this.service = service;
        this.saved = saved;
        this.mirrored = mirrored;
    }

    @Override
    public final void run() {
        if (!saved) {
            DiagnosticsLog.logMessage("BACKGROUND_TRACK_SAVE_FAILED");
        }
        if (!service.flushing) {
            return;
        }
        if (!service.completed) {
            service.completed = true;
            ResultReceiver stopReceiver = service.stopReceiver;
            if (stopReceiver != null) {
                stopReceiver.send(!saved ? BackgroundTrackService.RESULT_FAILED
                        : mirrored ? BackgroundTrackService.RESULT_SAVED : BackgroundTrackService.RESULT_MIRROR_PENDING,
                        Bundle.EMPTY);
            }
        }
        service.finish();
    }
}
