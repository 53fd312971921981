/*
 * Runs one of four deferred jobs chosen by kind. Kind 0 installs a loaded base map only while the
 * activity is still the same generation and still wants that map. Kind 1 restores a scroll offset
 * if the scroll view is still the activity's current one. Kind 2 refreshes map state after a
 * licence install and reports the licence status in a toast. Any other kind restores licences
 * through the device enroller, records success in preferences, and posts the outcome to the
 * connectivity handler for retry handling.
 */
package app.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ais.MapUtils;
import app.basemap.BaseMap;
import app.chart.cache.BottomSheet;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.ServerRequestFetcher;
import app.commerce.tasks.ActivityRunnable;
import app.commerce.tasks.ConnectivityState;
import app.commerce.tasks.RetryBackoffTask;
import app.diagnostics.DiagnosticsLog;
import app.gauge.MapView;
import app.track.WriteResult;
import license.DeviceEnrollment;
import license.ProtectedMapRepository;
import ru.lordevio.navigation.MainActivity;

/**
 * Deferred MainActivity work selected by kind: applying a loaded base map, restoring a scroll
 * position, reporting an installed licence, or restoring licences in the background.
 */
public final class MainActivityTask2 implements Runnable {
    public final Context owner;
    public final Object payload;
    public final int arg;
    public final int kind;

    /**
     * This constructor always builds a kind 0 task; arg is later compared with
     * activity.destroyCount.
     */
    public MainActivityTask2(MainActivity owner, int arg, BaseMap payload) {
        this.kind = 0;
        this.owner = owner;
        this.arg = arg;
        this.payload = payload;
    }

    public MainActivityTask2(Context owner, Object payload, int arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                // A map is dropped if destroyCount has changed, the activity is finishing, the
                // base map is no longer requested, or the route state is not the active map. For
                // example, a task built with arg 2 does nothing once destroyCount is 3.
                if (arg == activity.destroyCount && !activity.isFinishing()
                        && activity.baseMapRequested && activity.isActiveMap(activity.routeState)) {
                    BaseMap loaded = (BaseMap) payload;
                    activity.cachedBaseMap = loaded;
                    // backgroundThread is cleared before the map view, if one exists, receives the
                    // map.
                    activity.backgroundThread = null;
                    MapView mapView = activity.mapView;
                    if (mapView != null)
                        mapView.setBaseMap(true, loaded);
                }
                break;
            }
            case 1:
                // The identity check skips the scroll when the activity has since replaced its
                // scroll view.
                if (((MainActivity) owner).scrollView == payload) ((ScrollView) payload).scrollTo(0, arg);
                break;
            case 2: {
                WriteResult result = (WriteResult) payload;
                MainActivity activity = (MainActivity) owner;
                if (!activity.isFinishing()) {
                    // A RuntimeException from any reload or refresh step is caught, so the user
                    // still gets a toast and checkActivation still runs afterwards.
                    try {
                        activity.crashHandler.host.reload();
                        activity.scheduleTimeout();
                        if (activity.mapView != null) {
                            activity.applyBaseMapState(activity.routeState);
                            activity.mapView.reloadTiles();
                            activity.mapView.invalidateAll();
                        }
                        BottomSheet target = activity.routeState;
                        if (target != null) activity.saveLastMapSet(target.catalog.activeGroup);
                        StringBuilder message = new StringBuilder()
                                .append(result.success ? "Лицензия уже установлена. " : "Лицензия установлена. ");
                        ProtectedMapRepository repository = activity.licenseRepository;
                        String status;
                        if (repository == null) {
                            status = "недоступна";
                        } else if (!repository.hasMaps()) {
                            status = "нет действующей лицензии";
                        } else {
                            long expiresAt;
                            // nextExpiry is read while holding the repository's own monitor. A
                            // value of zero or less is reported as active with no time limit.
                            synchronized (repository) {
                                expiresAt = repository.nextExpiry;
                            }
                            status = expiresAt > 0L
                                    ? "активна до " + MainActivity.formatExpiryDate(expiresAt)
                                    : "активна без ограничения срока";
                        }
                        Toast.makeText(activity,
                                message.append(status)
                                        .append(MainActivity.getDeleteResultMessage(arg)).toString(),
                                Toast.LENGTH_LONG).show();
                    } catch (RuntimeException exception) {
                        DiagnosticsLog.logMessage("MAP_CATALOG_REFRESH_FAILED");
                        Toast.makeText(activity,
                                "Лицензия сохранена, но карты нужно открыть повторно."
                                        .concat(MainActivity.getDeleteResultMessage(arg)),
                                Toast.LENGTH_LONG).show();
                    }
                    activity.checkActivation();
                }
                break;
            }
            default: {
                Context context = owner;
                SharedPreferences state = (SharedPreferences) payload;
                int boot = arg;
                long expectedRevocationRevision;
                // The revocation revision is sampled before the network work, so a change made
                // during it can be detected afterwards.
                synchronized (DeviceEnrollment.class) {
                    expectedRevocationRevision = DeviceEnrollment.revocationRevision;
                }
                AtomicBoolean authFailure = new AtomicBoolean();
                boolean success = false;
                boolean authenticationFailed = false;
                try {
                    DeviceEnroller enroller = new DeviceEnroller(context);
                    // With no session, no request is made and the run counts as an authentication
                    // failure rather than a plain failure.
                    if (enroller.getSession() == null) {
                        authenticationFailed = true;
                    } else {
                        List restored;
                        restored = (List) enroller.withAccessToken(
                                new ServerRequestFetcher(enroller, 3));
                        MapUtils.applyLicenses(context, enroller, restored, new ActivityRunnable(authFailure, 1));
                        // success is the result of commit(), so a failed preference write reports
                        // failure even after licences were applied. The write also resets failures
                        // to 0 and stores arg as boot.
                        success = state.edit()
                                .putLong("success_elapsed", SystemClock.elapsedRealtime())
                                .putInt("boot", boot)
                                .putInt("failures", 0).commit();
                    }
                } catch (Exception exception) {
                    // Any exception, including one from applyLicenses, is reported as a failure
                    // that is not an authentication failure.
                    success = false;
                    authenticationFailed = false;
                }
                // The state counts as changed if the licence callback set authFailure, or if the
                // revocation revision moved during the run. For example, revision 4 before and 5
                // after gives true.
                boolean state_changed = authFailure.get();
                if (!state_changed) {
                    long finalRevocation;
                    synchronized (DeviceEnrollment.class) {
                        finalRevocation = DeviceEnrollment.revocationRevision;
                    }
                    state_changed = finalRevocation != expectedRevocationRevision;
                }
                // The result is handed to RetryBackoffTask on the connectivity handler's thread
                // rather than handled here.
                ConnectivityState.handler.post(new RetryBackoffTask(success, authenticationFailed, state, state_changed));
                break;
            }
        }
    }
}
