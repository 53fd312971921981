/*
 * Runs one of three jobs for the background track service, chosen by kind. Kind 0 is a watchdog
 * that checks how fresh the GPS and network fixes are, saves the journal once per loss episode,
 * raises or stops the loss alarm and reposts itself every 2 seconds. Kind 1 ends a flush that is
 * still running by reporting code 3 to the stop receiver once. Any other kind saves the track,
 * mirrors it only after a successful save, and posts both results back to the handler in a
 * Bounds2.
 */
package app.track;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import app.diagnostics.DiagnosticsLog;

import ru.lordevio.navigation.navigation.BackgroundTrackService;

public final class TrackTask implements Runnable {
    public final int kind;

    public final BackgroundTrackService service;

    public TrackTask(BackgroundTrackService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        BackgroundTrackService service = this.service;
        switch (this.kind) {
            case 0:
                // Periodic location watchdog: raises or clears the loss-of-fix alarm and reschedules itself
                if (service.running && service.journal != null) {
                    boolean anchorActive;
                    long now = SystemClock.elapsedRealtime();
                    boolean anchorSet = service.journal.hasReference();
                    boolean trackActive = service.journal.recording;
                    boolean locationFresh = service.lastGpsFixTime > 0 && now - service.lastGpsFixTime <= 10000L;
                    if (service.lastNetworkFixTime > 0 && now - service.lastNetworkFixTime <= 10000L) {
                        anchorActive = true;
                    } else {
                        anchorActive = false;
                    }
                    // Example: started at 0 ms, last GPS fix at 3000, now 16000. The fix is 13000
                    // ms old, so it is not fresh; 16000 is at least 15000, so noFixDue holds; with
                    // no network fix in the last 10000 ms the gate below becomes 3.
                    boolean noFixDue = service.startTime > 0 && now - service.startTime >= 15000L;
                    if (locationFresh) {
                        service.networkFixPending = false;
                        // lastAlertTime marks when the current run of fresh fixes began; any tick
                        // without a fresh fix resets it to 0.
                        if (service.lastAlertTime == 0) {
                            service.lastAlertTime = now;
                        }
                        if (service.alarmState == 2 || service.alarmState == 3) {
                            service.stopAlarm();
                            service.updateNotification();
                        }
                        // The latch is released only after 30 seconds of continuous fresh fixes,
                        // and it is written with commit, so the cleared flag is stored before the
                        // tick goes on.
                        if (service.lossAlertLatched && now - service.lastAlertTime >= 30000L) {
                            BackgroundTrackService backgroundTrackService = service;
                            if (backgroundTrackService.lossAlertLatched) {
                                backgroundTrackService.lossAlertLatched = false;
                                backgroundTrackService.getSharedPreferences("background_track_runtime", 0).edit().putBoolean("location_loss_alert_latched", false).commit();
                            }
                            service.acknowledgedState = 0;
                        } else if (!service.lossAlertLatched) {
                            service.acknowledgedState = 0;
                        }
                    } else {
                        service.lastAlertTime = 0;
                    }
                    // 0 = no loss, 2 = lost with a recent warning (non-source-1), 3 = no fix at all
                    int locationGate = 0;
                    if (noFixDue && !locationFresh) {
                        // Profile 1 always gets gate 3, even with a recent network fix.
                        if (service.trackingProfile != 1 && anchorActive) {
                            locationGate = 2;
                        } else {
                            locationGate = 3;
                        }
                    }
                    // networkFixPending limits the journal save to the first tick of each loss
                    // episode; a fresh fix clears it again.
                    if (locationGate != 0 && !service.networkFixPending) {
                        service.journal.markJournalDirty();
                        service.networkFixPending = true;
                        service.trySaveTrack();
                    }
                    // The alarm is wanted when an anchor reference is set with
                    // anchorPositionAlerts on, or when a track is recording and the flag for the
                    // current gate is on: networkAlert for 2, noFixAlert for 3.
                    boolean shouldAlarm = anchorSet && service.anchorPositionAlerts;
                    if (trackActive && (locationGate == 2 ? service.networkAlert : locationGate == 3 && service.noFixAlert)) {
                        shouldAlarm = true;
                    }
                    if (locationGate != 0 && shouldAlarm) {
                        // The persisted latch keeps the alarm from restarting on every 2-second
                        // tick; it plays only on the tick that sets the latch.
                        boolean z = service.lossAlertLatched;
                        BackgroundTrackService backgroundTrackService = service;
                        if (!z) {
                            if (!z) {
                                backgroundTrackService.lossAlertLatched = true;
                                backgroundTrackService.getSharedPreferences("background_track_runtime", 0).edit().putBoolean("location_loss_alert_latched", true).commit();
                            }
                            service.playAlarm(locationGate);
                        }
                    } else if (service.alarmState == 2 || service.alarmState == 3) {
                        service.stopAlarm();
                        service.updateNotification();
                    }
                    // Rescheduling sits inside the running check, so the watchdog stops once
                    // running is false or the journal is null.
                    service.handler.postDelayed(service.fixCheckTask, 2000L);
                }
                break;
            case 1:
                // completed makes the timeout report at most once, and only while a flush is still
                // under way.
                if (service.flushing && !service.completed) {
                    service.completed = true;
                    DiagnosticsLog.logMessage("BACKGROUND_TRACK_FLUSH_TIMEOUT");
                    ResultReceiver stopReceiver = service.stopReceiver;
                    if (stopReceiver != null) {
                        stopReceiver.send(3, Bundle.EMPTY);
                    }
                }
                break;
            default:
                boolean ok = service.trySaveTrack();
                boolean mirrorOk = false;
                if (ok) {
                    // A failed save skips the mirror, which is then reported as false; a missing
                    // trackStore also counts as a mirror failure.
                    mirrorOk = service.trackStore != null && service.trackStore.syncMirror();
                    if (!mirrorOk) {
                        DiagnosticsLog.logMessage("BACKGROUND_TRACK_GPX_MIRROR_FAILED");
                    }
                }
                service.handler.post(new Bounds2(service, ok, mirrorOk));
                break;
        }
    }
}
