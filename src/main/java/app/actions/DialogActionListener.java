/*
 * Turns a dialog button click into one of several responses on the MainActivity, chosen by the
 * integer action code fixed at construction. Most codes forward to a single activity method, and
 * several codes share the same one. A few change the activity's route state directly and then
 * persist it through saveNavigationState. Code 9 builds a password dialog whose cancel button is a
 * second instance of this class with code 16. Code 14 resamples the route and submits a background
 * request guarded by a flag shared with the OverlayManager. Any code outside 0 to 25 opens the
 * system notification settings for the app.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import app.track.Route;
import app.track.Track;
import app.weather.IdGenerator;
import app.weather.OverlayManager;
import app.weather.PathPoint;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.R;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Selects which switch branch onClick runs; fixed for the lifetime of the listener.
     */
    public final int action;
    /**
     * Activity whose state and methods every branch uses, including branches that only reopen a
     * screen.
     */
    public final MainActivity activity;

    public DialogActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The clicked button index is ignored; only the action code fixed at construction decides
        // the outcome.
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Both navigation flags are cleared before the map redraws, so the refresh already
                // shows the new state and the saved state matches it.
                mainActivity.route.offRoute = false;
                mainActivity.route.autoEnabled = false;
                mainActivity.refreshMapView();
                mainActivity.saveNavigationState();
                break;
            }
            case 1: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showDataManagement();
                break;
            }
            case 2: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.openLocationSettings();
                break;
            }
            case 3: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showDataManagement();
                break;
            }
            case 4: {
                MainActivity mainActivity = this.activity;
                // Waypoints, their ids and the selection are cleared together so no id or selected
                // id is left pointing at a removed waypoint.
                mainActivity.route.waypoints.clear();
                mainActivity.route.waypointIds.clear();
                mainActivity.route.selectedId = 0L;
                mainActivity.route.resetJournal(false);
                // Iterates over a copy so the removals inside the loop do not disturb the list
                // being walked.
                ArrayList<Track> arrayList = new ArrayList<Track>(Collections.unmodifiableList(mainActivity.route.tracks));
                int trackCount = arrayList.size();
                for (int i = 0; i < trackCount; ++i) {
                    Track track = arrayList.get(i);
                    // The track's file is removed before the track leaves the route, while the
                    // Track object is still at hand; removal is keyed by its startTime.
                    mainActivity.removeTrackFile(track);
                    mainActivity.route.removeTrack(track.startTime);
                }
                mainActivity.route.clearRoute();
                // Routes are copied for the same reason as tracks, and each is removed by its
                // createdTime.
                ArrayList<Route> arrayList2 = new ArrayList<Route>(Collections.unmodifiableList(mainActivity.route.routes));
                int routeCount = arrayList2.size();
                for (int i = 0; i < routeCount; ++i) {
                    Route route = arrayList2.get(i);
                    mainActivity.route.removeRoute(route.createdTime);
                }
                // Redraw, persistence and reopening the data screen come last, after every list is
                // empty.
                mainActivity.invalidateLayers(7);
                mainActivity.saveNavigationState();
                mainActivity.showDataManagement();
                break;
            }
            case 5: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.resetSettings();
                break;
            }
            case 6: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showDayNightMenu(false);
                break;
            }
            case 7: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showNmeaSettings();
                break;
            }
            case 8: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.continueWithoutEncryption();
                break;
            }
            case 9: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                MainActivity mainActivity = this.activity;
                // Vertical layout (orientation 1) holding a hint text and two password fields;
                // each child gets LayoutParams(-1, -2), that is full width and wrap-content
                // height.
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(mainActivity.dpToPx(18), mainActivity.dpToPx(6), mainActivity.dpToPx(18), mainActivity.dpToPx(4));
                TextView textView = new TextView(mainActivity);
                textView.setText("\u041c\u0438\u043d\u0438\u043c\u0443\u043c 8 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432. \u041f\u0430\u0440\u043e\u043b\u044c \u043d\u0438\u0433\u0434\u0435 \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f.");
                textView.setTextColor(mainActivity.getResources().getColor(R.color.dialog_marine_text_secondary));
                textView.setTextSize(13.0f);
                textView.setPadding(0, 0, 0, mainActivity.dpToPx(8));
                linearLayout.addView(textView,  new LinearLayout.LayoutParams(-1, -2));
                // Two separate fields are created so DialogShowListener2 receives both the
                // password and its repetition.
                EditText editText = mainActivity.createPasswordField("\u041f\u0430\u0440\u043e\u043b\u044c");
                EditText editText2 = mainActivity.createPasswordField("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c");
                linearLayout.addView(editText,  new LinearLayout.LayoutParams(-1, -2));
                linearLayout.addView(editText2,  new LinearLayout.LayoutParams(-1, -2));
                // Cancel reuses this class with action 16, which calls continueWithoutEncryption
                // just as action 8 does; the positive button is created with no click listener
                // here.
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle("\u041f\u0430\u0440\u043e\u043b\u044c \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u0430").setView(mainActivity.wrapDialogContent(linearLayout)).setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new DialogActionListener(mainActivity, 16)).setPositiveButton("\u0417\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u0442\u044c", null).create();
                // The show listener is handed the dialog and both fields, so it is set before the
                // dialog is shown.
                dialog.setOnShowListener(new DialogShowListener2(mainActivity, dialog, editText, editText2));
                mainActivity.showSizedDialog(dialog, 480);
                break;
            }
            case 10: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showNmeaSettings();
                break;
            }
            case 11: {
                MainActivity mainActivity = this.activity;
                // Navigation over UDP is allowed and saved before the location sources restart. Only
                // then do the NMEA settings reopen.
                mainActivity.nmeaUdpFullNavigation = true;
                mainActivity.saveSettings();
                mainActivity.startLocationUpdates();
                mainActivity.showNmeaSettings();
                break;
            }
            case 12: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showNmeaSettings();
                break;
            }
            case 13: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showNmeaSettings();
                break;
            }
            case 14: {
                MainActivity mainActivity = this.activity;
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                // Does nothing unless status flag 8 is set, an OverlayManager is available and no
                // earlier request has left keepScreenOn set; keepScreenOn then stays true while a
                // request is in flight.
                if (!mainActivity.hasStatusFlags(8) || (mainActivity.configReader == null || mainActivity.keepScreenOn)) break;
                mainActivity.keepScreenOn = true;
                // The previous error text is cleared before a new attempt.
                mainActivity.lastQueryError = "";
                // Works on a snapshot of the route points; null points are dropped below, but
                // totalPoints later counts the snapshot including them.
                ArrayList<LatLng> arrayList = new ArrayList<LatLng>(Collections.unmodifiableList(mainActivity.route.routePoints));
                OverlayManager overlayManager = mainActivity.configReader;
                IssuerRegistry issuerRegistry = new IssuerRegistry(mainActivity, overlayManager);
                ArrayList<LatLng> arrayList2 = new ArrayList<LatLng>();
                int pointCount = arrayList.size();
                for (int i = 0; i < pointCount; ++i) {
                    LatLng point = arrayList.get(i);
                    if (point == null) continue;
                    arrayList2.add(point);
                }
                // resample the route into 2..10 points spaced evenly by distance
                ArrayList<PathPoint> arrayList3;
                // Fewer than two usable points, or a route no longer than 1.0 in LatLng.distance
                // units, yields no samples, which leads to the failure toast.
                if (arrayList2.size() < 2) {
                    arrayList3 = new ArrayList<PathPoint>();
                } else {
                    int count = arrayList2.size();
                    double[] distances = new double[count];
                    // distances holds the cumulative length along the route; distances[0] stays 0.
                    // For three points with legs of 100000 and 150000 it is 0, 100000, 250000.
                    for (int i = 1; i < arrayList2.size(); ++i) {
                        int previous = i - 1;
                        double travelled = distances[previous];
                        distances[i] = LatLng.distance(arrayList2.get(previous), arrayList2.get(i)) + travelled;
                    }
                    int last = count - 1;
                    double total = distances[last];
                    if (total <= 1.0) {
                        arrayList3 = new ArrayList<PathPoint>();
                    } else {
                        // One extra sample per started 100000 of length, clamped to 2 to 10 and
                        // never fewer than the point count (up to 10). With total 250000 and 3
                        // points, byDistance is ceil(2.5)+1 = 4, so samples = 4.
                        int byDistance = (int) Math.ceil(total / 100000.0) + 1;
                        int samples = Math.min(10, Math.max(2, Math.max(arrayList2.size(), byDistance)));
                        arrayList3 = new ArrayList<PathPoint>(samples);
                        int segment = 1;
                        for (int i = 0; i < samples; ++i) {
                            // Targets are evenly spaced from 0 to total; with 4 samples over
                            // 250000 they are 0, about 83333, about 166667 and 250000.
                            double target = i * total / (samples - 1.0);
                            // segment only moves forward because targets increase, so the whole
                            // walk is linear; it stops at last so the final target lands on the
                            // last leg.
                            while (segment < last && distances[segment] < target) {
                                ++segment;
                            }
                            int previous = segment - 1;
                            LatLng from = arrayList2.get(previous);
                            LatLng to = arrayList2.get(segment);
                            double startDistance = distances[previous];
                            // fraction is the position inside the current leg, clamped to 0..1;
                            // the divisor is at least 1.0 so a zero-length leg from duplicate
                            // points cannot divide by zero.
                            double fraction = Math.max(0.0,
                                    Math.min(1.0, (target - startDistance) / Math.max(1.0, distances[segment] - startDistance)));
                            double toLongitude = to.lng;
                            double fromLongitude = from.lng;
                            double longitudeDelta = toLongitude - fromLongitude;
                            // take the shorter way across the antimeridian
                            if (longitudeDelta > 180.0) {
                                longitudeDelta -= 360.0;
                            } else if (longitudeDelta < -180.0) {
                                longitudeDelta += 360.0;
                            }
                            double fromLatitude;
                            // Latitude comes from Helpers.lerp of the two latitudes at the same
                            // fraction; longitude is interpolated from the wrapped delta on the
                            // next line.
                            double latitude = Helpers.lerp(to.lat, fromLatitude = from.lat, fraction, fromLatitude);
                            LatLng sample = new LatLng(latitude, longitudeDelta * fraction + fromLongitude);
                            // Each sample keeps its distance along the route next to its position.
                            arrayList3.add(new PathPoint(sample, target));
                        }
                    }
                }
                sendRequest: {
                    if (arrayList3.size() < 2) break sendRequest;
                    // The check and the set of requestRunning happen under the manager's lock, so
                    // two clicks cannot both start a request.
                    synchronized (overlayManager.lock) {
                        if (overlayManager.requestRunning) break sendRequest;
                        overlayManager.requestRunning = true;
                    }
                    int totalPoints = arrayList.size();
                    String requestId = IdGenerator.newRequestId();
                    // The request runs on the manager's executor, not on the click thread; the
                    // plain break skips the failure path so keepScreenOn stays set.
                    overlayManager.executor.execute(new MainTask(overlayManager, arrayList3, totalPoints, requestId, issuerRegistry));
                    break;
                }
                // Reached only through break sendRequest, when samples are too few or a request is
                // already running; the flag is released so a later click can try again.
                mainActivity.keepScreenOn = false;
                Toast.makeText(mainActivity, "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0442\u043e\u0447\u0435\u043a \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u0438\u043b\u0438 \u0437\u0430\u043f\u0440\u043e\u0441 \u0443\u0436\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f", 1).show();
                break;
            }
            case 15: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showFieldSettings();
                break;
            }
            case 16: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.continueWithoutEncryption();
                break;
            }
            case 17: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                MainActivity.buildRoutesSection(this.activity);
                break;
            }
            case 18: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showSavedForecast();
                break;
            }
            case 19: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showTrackRecordingDialog();
                break;
            }
            case 20: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                MainActivity mainActivity = this.activity;
                // startTrackRecording(true) reports success; on failure the recording dialog
                // reopens instead of a toast.
                if (mainActivity.startTrackRecording(true)) {
                    Toast.makeText(mainActivity, "\u0417\u0430\u043f\u0438\u0441\u044c \u043d\u043e\u0432\u043e\u0433\u043e \u0442\u0440\u0435\u043a\u0430 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430", 0).show();
                    break;
                }
                mainActivity.showTrackRecordingDialog();
                break;
            }
            case 21: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showRouteMenu();
                break;
            }
            case 22: {
                MainActivity mainActivity = this.activity;
                // The current route is archived under a name built from the old lastTime, so
                // lastTime must be read before it is overwritten below.
                mainActivity.route.addRouteFromRoute("Route-" + MainActivity.formatDate(mainActivity.route.lastTime) + "-" + MainActivity.formatTime(mainActivity.route.lastTime));
                // After archiving, the working route is emptied and switched to mode 3 with a
                // fresh lastTime, saved, and only then is editing entered.
                mainActivity.route.clearRoute();
                mainActivity.route.routesEnabled = true;
                mainActivity.route.mode = 3;
                mainActivity.route.lastTime = System.currentTimeMillis();
                mainActivity.saveNavigationState();
                mainActivity.enterRouteEditing();
                Toast.makeText(mainActivity, "\u0421\u0442\u0430\u0432\u044c\u0442\u0435 \u0442\u043e\u0447\u043a\u0438 \u043d\u043e\u0432\u043e\u0433\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435", 0).show();
                break;
            }
            case 23: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                this.activity.showRouteMenu();
                break;
            }
            case 24: {
                MainActivity mainActivity = this.activity;
                // Waypoint numbering restarts at 1 and is saved before the route menu reappears.
                mainActivity.route.waypointSeq = 1;
                mainActivity.saveNavigationState();
                mainActivity.showRouteMenu();
                break;
            }
            case 25: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                // ActionTask2 is run directly on the current thread rather than posted.
                new ActionTask2(this.activity, 7).run();
                break;
            }
            default: {
                float[] arrf = MainActivity.PLAYBACK_SPEEDS;
                Context context = this.activity;
                // Standard Android settings action and extra naming this app's package, opening
                // its notification settings page.
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                try {
                    context.startActivity(intent);
                }
                catch (RuntimeException e) {
                    DiagnosticsLog.logMessage("NOTIFICATION_SETTINGS_FAILED");
                }
            }
        }
    }
}
