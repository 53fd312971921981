/*
 * Runs one of many MainActivity UI operations, chosen by the action code fixed at construction, so
 * one small Runnable type can stand in for many callbacks. Each case reads the activity's fields
 * when run() is called, not when the object is built, so it sees the current state. Several cases
 * build settings sections whose rows hold further ActionRunnable2, ActionRunnable4, SettingRow and
 * SettingsItemHandler instances with their own codes. Others toggle a flag, persist it and refresh
 * the display in that order. Any code above 28, or any negative code, falls to the default branch.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import app.diagnostics.DiagnosticsLog;
import app.gauge.DialogWindowHelper;
import app.gauge.MapView;
import app.gauge.ScreenMetrics;
import app.track.NavigationJournal;
import app.weather.IdGenerator;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;

public final class ActionRunnable5 implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionRunnable5(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                MainActivity.enterPanelMode(activity);
                break;
            }

            case 1: {
                activity.layoutOverlays(activity.panelLayout);
                break;
            }

            // Builds a section with one header and two rows. Both rows share a SettingsItemHandler
            // with code 5 and differ only in their ActionRunnable2 code, 26 or 27. addSection also
            // receives an ActionRunnable4 with code 27 and null as its last argument.
            case 2: {
                final LinearLayout ll = activity.createContentLayout();
                activity.addHeader(ll, "Отображение точек");
                activity.addListRow(ll, "Показать все точки", new SettingsItemHandler(activity, 5), new ActionRunnable2(activity, 26));
                activity.addListRow(ll, "Скрыть все точки", new SettingsItemHandler(activity, 5), new ActionRunnable2(activity, 27));
                activity.addSection("Отображение точек", ll, new ActionRunnable4(activity, 27), null);
                break;
            }

            case 3: {
                activity.showQuickPointMenu();
                break;
            }

            case 4: {
                activity.showPointSelection();
                break;
            }

            case 5: {
                activity.setNavigationMode(0);
                break;
            }

            case 6: {
                activity.setNavigationMode(1);
                break;
            }

            case 7: {
                activity.layoutOverlays(activity.panelLayout);
                break;
            }

            case 8: {
                activity.setNavigationMode(2);
                break;
            }

            case 9: {
                final FrameLayout mapFrame;
                // The block runs only when both the map container and the panel layout exist. The
                // same metrics then clamp each overlay view, and the map viewport is set to that
                // rectangle in left, top, right, bottom order.
                if (((mapFrame = activity.mapContainer) != null) && activity.panelLayout != null) {
                    ScreenMetrics screen = DialogWindowHelper.getLayoutMetrics(activity, mapFrame);
                    MainActivity.clampViewPosition(activity.panelLayout, screen);
                    MainActivity.clampViewPosition(activity.bottomPanel, screen);
                    MainActivity.clampViewPosition(activity.locateButton, screen);
                    MainActivity.clampViewPosition(activity.finishEditButton, screen);
                    MainActivity.clampViewPosition(activity.contentLayout, screen);
                    MapView mapView = activity.mapView;
                    if (mapView != null) {
                        mapView.setViewportBounds(screen.left, screen.top, screen.right, screen.bottom);
                    }
                }

                break;
            }

            case 10: {
                // A copy() of the route is queued, not the journal object itself.
                NavigationJournal route = activity.route;
                // When there is no active route, nothing is queued.
                if (route != null) {
                    activity.queueStateUpdate(route.copy());
                }

                break;
            }

            case 11: {
                // The flag is flipped, saved and only then redrawn, so the saved value and the
                // display agree.
                activity.alarmEnabled = !activity.alarmEnabled;
                activity.saveMfdPreferences();
                activity.refreshMfdDisplay();
                break;
            }

            case 12: {
                activity.compactMode = !activity.compactMode;
                activity.saveMfdPreferences();
                activity.refreshMfdDisplay();
                break;
            }

            case 13: {
                // Request code 57 is the value the activity's result callback receives for this
                // launch.
                activity.startActivityForResult(new Intent((Context) activity, PhoneActivationClientActivity.class), 57);
                break;
            }

            case 14: {
                activity.openExternalLink("https://www.primgidromet.ru/weather/storm_warnings/");
                break;
            }

            case 15: {
                activity.checkForUpdates(true);
                break;
            }

            case 16: {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                // read and write URI permission
                intent.addFlags(3);
                // A RuntimeException, such as ActivityNotFoundException when no app can handle
                // OPEN_DOCUMENT, is logged and shown as a long toast (duration 1) instead of
                // crashing. The picker result comes back under request code 44.
                try {
                    activity.startActivityForResult(intent, 44);
                } catch (RuntimeException e) {
                    DiagnosticsLog.logMessage("ACTIVATION_PICKER_FAILED");
                    Toast.makeText(activity, "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043E\u0442\u043A\u0440\u044B\u0442\u044C \u0444\u0430\u0439\u043B \u0432\u044B\u0437\u043E\u0432\u0430", 1).show();
                }

                break;
            }

            case 17: {
                NavigationJournal route = activity.route;
                // Recording is set to the opposite of its current value. The toast reads the flag
                // after the change, so its text matches the new state.
                route.setJournalRecording(!activity.route.recording);
                activity.refreshMapView();
                Toast.makeText(activity, activity.route.recording ? "Запись трека включена" : "Запись трека остановлена", 0).show();
                break;
            }

            case 18: {
                activity.backgroundTrackRecording = !activity.backgroundTrackRecording;
                // commit() writes synchronously, so the flag is on disk before the permission
                // check and the toast.
                activity.getSharedPreferences("mfd_clean", 0).edit().putBoolean("background_track_recording", activity.backgroundTrackRecording).commit();
                // Notification permission is requested only when recording is being turned on, on
                // API 33 or later, and the permission is not granted (0 is PERMISSION_GRANTED).
                // Turning recording off never asks.
                if ((activity.backgroundTrackRecording && Build.VERSION.SDK_INT >= 33) && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 48);
                }

                Toast.makeText(activity, activity.backgroundTrackRecording ? "Фоновая запись будет работать при сворачивании" : "Фоновая запись отключена", 0).show();
                break;
            }

            case 19: {
                activity.showTrackMenu();
                break;
            }

            case 20: {
                activity.buildSavedTracksSection();
                break;
            }

            case 21: {
                // This follows the same pattern as case 2, but with three rows. The first uses
                // SettingRow code 27 and the other two share code 28, paired with ActionRunnable2
                // codes 9, 10 and 11.
                final LinearLayout ll = activity.createContentLayout();
                activity.addHeader(ll, "Отображение треков");
                activity.addListRow(ll, "Текущий трек", new SettingRow(activity, 27), new ActionRunnable2(activity, 9));
                activity.addListRow(ll, "Показать все треки", new SettingRow(activity, 28), new ActionRunnable2(activity, 10));
                activity.addListRow(ll, "Скрыть все треки", new SettingRow(activity, 28), new ActionRunnable2(activity, 11));
                activity.addSection("Отображение треков", ll, new ActionRunnable4(activity, 28), null);
                break;
            }

            case 22: {
                Context appCtx = activity.getApplicationContext();
                // The work runs on a named daemon thread, so run() returns at once and the thread
                // does not keep the process alive. ActionRunnable3 receives the application
                // context alongside the activity.
                Thread thread = new Thread(new ActionRunnable3(activity, appCtx, 2), "mfd-enrollment-export");
                thread.setDaemon(true);
                thread.start();
                break;
            }

            case 23: {
                activity.showRouteColorMenu(true);
                break;
            }

            case 24: {
                activity.showTrackSelectionDialog();
                break;
            }

            case 25: {
                activity.resetSettings();
                break;
            }

            case 26: {
                String str = IdGenerator.models[1].primary;
                // If the second model's primary id is already the selected source, the whole case
                // does nothing.
                if (!str.equals(activity.weatherSource)) {
                    activity.weatherSource = str;
                    // In-memory forecast state is cleared so that nothing from the previous source
                    // is shown.
                    activity.deviceStatus = null;
                    activity.forecast = null;
                    activity.gpsState = null;
                    activity.forecastData = "";
                    activity.lastQueryError = "";
                    activity.activeTrackName = "";
                    // Each of the three cache files is deleted only if it exists. When there is no
                    // config reader, file cleanup is skipped entirely.
                    if (activity.configReader != null) {
                        File cacheFile = activity.configReader.cacheFile;
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        File indexFile = activity.configReader.forecastCache;
                        if (indexFile.exists()) {
                            indexFile.delete();
                        }
                        File metaFile = activity.configReader.windCache;
                        if (metaFile.exists()) {
                            metaFile.delete();
                        }
                    }

                    // The new source is saved before the views are rebuilt. A fresh weather
                    // request is then made only when an anchor state exists and is active.
                    activity.saveWeatherPreferences();
                    activity.refreshWindView();
                    activity.buildModelScreen();
                    if (activity.anchorState != null && activity.anchorState.isActive()) {
                        activity.requestWeather(true);
                    }
                }

                break;
            }

            case 27: {
                activity.showNavigationMenu();
                break;
            }

            case 28: {
                MainActivity.buildRoutesSection(activity);
                break;
            }

            // This branch catches every code not listed above and passes an ActionRunnable4 with
            // code 29 to buildSavedRoutes.
            default: {
                activity.buildSavedRoutes(new ActionRunnable4(activity, 29));
            }
        }

    }
}
