/*
 * Receives location and provider callbacks and dispatches them by a mode fixed at construction,
 * casting the owner to the matching type, so owner and mode must agree or the cast throws
 * ClassCastException. Mode 1 holds the real logic for BackgroundTrackService: it records GPS and
 * network fix times, passes a fresh GPS time to DeviceEnrollment at most once per 15 minutes, and
 * appends better fixes to the service's NavigationJournal with saves throttled to once per 15
 * seconds. Provider enable and disable events reach MainActivity only in mode 0, as tasks posted
 * to its UI handler.
 */
package app.actions;

import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.IOException;
import java.security.GeneralSecurityException;

import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import app.track.GeoUtils;
import app.track.NavigationJournal;
import license.DeviceEnrollment;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.navigation.BackgroundTrackService;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

/** Routes location updates to the main screen (0), the background track service (1) or the GNSS diagnostics screen. */
public final class LocationDispatcher implements LocationListener {
    /**
     * Chooses the branch and the type owner is cast to.
     */
    public final int mode;
    public final ContextWrapper owner;

    public LocationDispatcher(ContextWrapper owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    private final void onAvailabilityUpdate(String provider, int status, Bundle extras) {
    }

    private final void onSatelliteUpdate(String provider, int status, Bundle extras) {
    }

    private final void onStatusUpdate(String provider, int status, Bundle extras) {
    }

    private final void logInfo(String message) {
    }

    private final void logWarning(String message) {
    }

    private final void logDebug(String message) {
    }

    private final void logError(String message) {
    }

    @Override
    public final void onLocationChanged(Location location) {
        ContextWrapper owner = this.owner;
        switch (this.mode) {
            case 0: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                ((MainActivity) owner).handleLocationUpdate(location);
                return;
            }
            case 1: {
                int notificationId = BackgroundTrackService.NOTIFICATION_ID;
                BackgroundTrackService service = (BackgroundTrackService) owner;
                // Good GPS fixes update lastGpsFixTime; otherwise only a non-null network fix
                // updates lastNetworkFixTime.
                if (GeoUtils.isGoodGpsFix(location)) {
                    service.lastGpsFixTime = GeoUtils.fixTimeMillis(location);
                    // elapsedRealtime is monotonic, so the 15-minute spacing is unaffected by
                    // wall-clock changes.
                    long now = SystemClock.elapsedRealtime();
                    if (service.timeCheckEnabled && GeoUtils.isFreshGpsFix(location)) {
                        long lastCheck = service.lastTimeCheckAt;
                        // the fix time is handed over at most once every 15 minutes
                        if (lastCheck == 0L || now - lastCheck >= 900000L) {
                            // The check time is stored before recordDeviceTime runs, so a rejected
                            // time still waits the full interval before the next attempt.
                            service.lastTimeCheckAt = now;
                            long time = location.getTime();
                            // A fix with no positive time is not passed on.
                            if (time > 0L) {
                                try {
                                    DeviceEnrollment.recordDeviceTime(service.getApplicationContext(), time);
                                } catch (IOException | GeneralSecurityException | RuntimeException e) {
                                    DiagnosticsLog.logMessage("PREMIUM_BACKGROUND_TIME_REJECTED");
                                }
                            }
                        }
                    }
                } else if (location != null && "network".equals(location.getProvider())) {
                    service.lastNetworkFixTime = GeoUtils.fixTimeMillis(location);
                }
                // Only fixes that isBetterLocation prefers over the last accepted one are
                // recorded, and only while a journal exists.
                if (GeoUtils.isBetterLocation(location, service.lastLocation, service.trackingProfile, false) && service.journal != null) {
                    // The previous provider is read before lastLocation is overwritten, since the
                    // comparison below needs it.
                    Location previous = service.lastLocation;
                    String previousProvider;
                    if (previous == null) {
                        previousProvider = null;
                    } else {
                        previousProvider = previous.getProvider();
                    }
                    // A copy is stored so the kept location is independent of the object passed to
                    // the callback.
                    service.lastLocation = new Location(location);
                    // A change of provider, for example GPS to network, marks the journal dirty;
                    // the first accepted fix never does because there is no previous provider.
                    if (previousProvider != null && !previousProvider.equals(location.getProvider())) {
                        service.journal.markJournalDirty();
                    }
                    // Falls back to the wall clock when the fix carries no positive time.
                    long timestamp = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
                    NavigationJournal journal = service.journal;
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    // Speed is clamped to be non-negative and is NaN when the fix has none.
                    boolean added = journal.appendJournalPoint(new LatLng(latitude, longitude), timestamp, GeoUtils.accuracyOf(location),
                            location.hasSpeed() ? Math.max(0.0F, location.getSpeed()) : Double.NaN, Double.NaN,
                            false, false);
                    // The notification is refreshed whenever the journal is off route, whether or
                    // not the point was added.
                    if (service.journal.offRoute) {
                        service.updateNotification(1);
                    }
                    if (added) {
                        long now = SystemClock.elapsedRealtime();
                        long lastSave = service.lastSaveAt;
                        // save the track at most every 15 seconds
                        if (lastSave == 0L || now - lastSave >= 15000L) {
                            // With saves at 0 s and 15 s, points added in between are only
                            // appended; lastSaveAt is updated after saveTrack returns.
                            service.saveTrack();
                            service.lastSaveAt = now;
                        }
                    }
                }
                return;
            }
            default: {
                int requestCode = GnssDiagnosticsActivity.PERMISSION_REQUEST;
                ((GnssDiagnosticsActivity) owner).showLocation(location);
                return;
            }
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                // Posted to uiHandler so MainActivityTask 20 runs on that handler's thread; other
                // modes ignore the event.
                activity.uiHandler.post(new MainActivityTask(activity, 20));
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                // Same as for disabling, with MainActivityTask 19.
                activity.uiHandler.post(new MainActivityTask(activity, 19));
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
