/*
 * Bundles a set of unrelated deferred actions into one Runnable, and the integer kind given at
 * construction picks which one runs. The target and extra fields hold the objects each action
 * casts back to its own types. Most branches act on MainActivity, kind 11 works on a
 * NavigationStore, and the default branch works on an OverlayManager. Several branches do blocking
 * work, such as reading enrollment data, importing a map file or fetching detail data. They then
 * pass a result or an error message to the UI thread through runOnUiThread.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.diagnostics.DiagnosticsLog;
import app.chart.TrackJournal;
import app.track.NavigationStore;
import app.weather.NewsItem;
import app.weather.OverlayManager;
import license.DeviceEnrollment;
import ru.lordevio.navigation.MainActivity;

public final class ActionRunnable3 implements Runnable {
    /**
     * Selects the branch of run. Values 0 to 11 pick a case, and any other value falls through to
     * the default overlay-detail fetch.
     */
    public final int kind;
    /**
     * Main receiver of the action, cast per kind: MainActivity for kinds 0 to 10, NavigationStore
     * for kind 11, OverlayManager otherwise.
     */
    public final Object target;
    /**
     * Per-kind argument whose type depends on kind, for example a Thread, File, Uri, View,
     * Runnable or NewsItem. A kind paired with the wrong type throws ClassCastException when run.
     */
    public final Object extra;

    public ActionRunnable3(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                Thread thread = (Thread) extra;
                // Clears backgroundThread only if it still refers to this thread, so a newer
                // thread stored there in the meantime is kept.
                if (mainActivity.backgroundThread == thread) {
                    mainActivity.backgroundThread = null;
                }
                break;
            }
            case 1: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                ((MainActivity) target).promptDecryption(null, (File) extra);
                break;
            }
            case 2: {
                Context context = (Context) extra;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) target;
                try {
                    // Reading the activation request can fail. On success the bytes go to the UI
                    // thread in ByteDispatchRunnable kind 1; on any exception the failure is
                    // logged and a message with the error appended is shown through
                    // TextActionRunnable kind 3.
                    byte[] request = DeviceEnrollment.readActivationRequest(context);
                    activity.runOnUiThread(new ByteDispatchRunnable(activity, request, 1));
                } catch (Exception exception) {
                    DiagnosticsLog.logMessage("ENROLLMENT_READ_FAILED");
                    activity.runOnUiThread(new TextActionRunnable(activity,
                            MainActivity.appendErrorMessage("Текущий запрос активации недоступен", exception), 3));
                }
                break;
            }
            case 3: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) target;
                activity.refreshDialogs();
                // Refreshes the dialogs first, then defers an ActionRunnable4 of kind 10 to the
                // view's next animation frame.
                ActionRunnable4 action = new ActionRunnable4(activity, 10);
                ((View) extra).postOnAnimation(action);
                break;
            }
            case 4: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                ((MainActivity) target).fitDialogWidth((AlertDialog) extra);
                break;
            }
            case 5: {
                Uri uri = (Uri) extra;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) target;
                // Tracks the partly imported file. The finally block deletes it unless it was set
                // to null after a successful rename.
                File temporary = null;
                try {
                    File directory = activity.getMapsDirectory();
                    // Fails only when the maps folder is missing and cannot be created.
                    // isDirectory is checked first so that an existing folder, for which mkdirs
                    // returns false, is not treated as an error.
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("Не удалось создать папку карт");
                    }
                    // The nanoTime suffix gives each import its own temporary name inside the maps
                    // folder.
                    temporary = new File(directory, "map-import-" + System.nanoTime() + ".new");
                    activity.importMapFile(uri, temporary);
                    // Any exception from reading the container header aborts the import before the
                    // rename, so the file is removed by the finally block. The returned bytes are
                    // not otherwise used and are overwritten with zeros.
                    byte[] header = DeviceEnrollment.readContainerHeader(temporary);
                    Arrays.fill(header, (byte) 0);
                    File target = MainActivity.createChartFile(directory);
                    // renameTo reports failure through its return value rather than an exception,
                    // hence the explicit IOException.
                    if (!temporary.renameTo(target)) {
                        throw new IOException("Не удалось сохранить карту");
                    }
                    // The file now lives under its final name and must not be cleaned up.
                    temporary = null;
                    // The source is removed only after the chart is saved under its final name.
                    // The returned count goes with the target file to ActivityTask on the UI
                    // thread.
                    int deleted = activity.deleteSourceUri(uri);
                    activity.runOnUiThread(new ActivityTask(activity, target, deleted));
                } catch (Exception exception) {
                    // Every failure, including the IOExceptions thrown above, is logged and shown
                    // through TextActionRunnable kind 1, and the temporary file is still cleaned
                    // up in finally.
                    DiagnosticsLog.logMessage("MAP_CONTAINER_IMPORT_FAILED");
                    activity.runOnUiThread(new TextActionRunnable(activity,
                            MainActivity.appendErrorMessage("Карта отклонена", exception), 1));
                } finally {
                    // A failed delete is only logged and does not replace the outcome already
                    // reported.
                    if (temporary != null && temporary.exists() && !temporary.delete()) {
                        DiagnosticsLog.logMessage("MAP_IMPORT_CLEANUP_FAILED");
                    }
                }
                break;
            }
            case 6: {
                MainActivity activity = (MainActivity) target;
                // Toggles navState between 1 and 0. Any value other than 1 becomes 1, so for
                // example 2 turns into 1.
                activity.navState = (activity.navState == 1) ? 0 : 1;
                activity.saveWeatherPreferences();
                // Switching on schedules the next alarm, a redraw and an update check. Switching
                // off removes any pending alarm and wind-check callbacks from alarmHandler, so
                // nothing queued earlier runs after the switch.
                if (activity.navState == 1) {
                    activity.scheduleNextAlarm();
                    activity.scheduleRedraw();
                    activity.checkForUpdates(false);
                } else {
                    Handler handler = activity.alarmHandler;
                    handler.removeCallbacks(activity.alarmRunnable);
                    handler.removeCallbacks(activity.windCheckTask);
                }
                // Only the first label is used. Its tag, when it is a TextView, is the interval
                // label that gets refreshed, and a null interval is shown as empty text.
                TextView[] labels = (TextView[]) extra;
                TextView label = labels[0];
                if (label != null) {
                    Object tag = label.getTag();
                    if (tag instanceof TextView) {
                        TextView intervalLabel = (TextView) tag;
                        String interval = MainActivity.getIntervalLabel(activity);
                        intervalLabel.setText(interval != null ? interval : "");
                    }
                }
                break;
            }
            case 7: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) target;
                NewsItem item = (NewsItem) extra;
                StringBuilder message = new StringBuilder();
                // A zero or negative publishedAtMs means there is no date, so both the published
                // line and its blank line are left out.
                if (item.publishedAtMs > 0L) {
                    message.append("Опубликовано: ").append(MainActivity.formatTimestamp(item.publishedAtMs)).append("\n\n");
                }
                // Prefers details over summary, and shows a fixed placeholder text when the chosen
                // body is empty.
                String body = item.details.length() > 0 ? item.details : item.summary;
                message.append(body.length() == 0 ? "Текст сообщения доступен на сайте источника." : body);
                // The open-source action is offered only when the item has a URL; otherwise the
                // actions array passed to the dialog is empty.
                String[] actions = item.url.length() > 0
                        ? new String[]{"Открыть источник"}
                        : new String[0];
                activity.showChoiceDialog(item.title, message.toString(), actions,
                        new ActionDispatcher(activity, item, 5), "Назад", null);
                break;
            }
            case 8: {
                MainActivity mainActivity = (MainActivity) target;
                View scrollView = mainActivity.scrollView;
                // Saves the scroll offset (0 when there is no scroll view) together with the
                // current page name, then runs the optional follow-up.
                mainActivity.selectedIndex = scrollView != null ? scrollView.getScrollY() : 0;
                mainActivity.selectedName = mainActivity.currentPage;
                Runnable afterSave = (Runnable) extra;
                if (afterSave != null) {
                    afterSave.run();
                }
                break;
            }
            case 9: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) target;
                // The entry's key and list of Long values go to showDatesDialog. The cast is
                // unchecked, so wrong element types would only fail where the list is read.
                Map.Entry<String, List<Long>> routeGroup = (Map.Entry<String, List<Long>>) extra;
                activity.showDatesDialog(routeGroup.getKey(), routeGroup.getValue());
                break;
            }
            case 10: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                ActionRunnable4 action = (ActionRunnable4) extra;
                ((MainActivity) target).buildSavedRoutes(action);
                break;
            }
            case 11: {
                NavigationStore store = (NavigationStore) target;
                File gpx = (File) extra;
                // The null check on gpxTreeUri and the mirror both run under the store's monitor,
                // as one step.
                synchronized (store) {
                    // Because of short-circuit order, a missing tree URI, a missing GPX file or a
                    // failed mirror all log the same failure and keep the pending-mirror file.
                    // Only a successful mirror deletes it.
                    if (store.gpxTreeUri == null || !gpx.isFile() || !store.mirrorToTree(gpx)) {
                        DiagnosticsLog.logMessage("COMPLETED_TRACK_GPX_MIRROR_FAILED");
                    } else {
                        TrackJournal.deleteIfExists(NavigationStore.pendingMirrorFile(gpx));
                    }
                }
                break;
            }
            default: {
                OverlayManager overlayManager = (OverlayManager) target;
                ScreenArgs manager = (ScreenArgs) extra;
                try {
                    // On success the detail is cached as JSON in detailStore and sent on in
                    // WeatherUpdateTask mode 1. On failure, mode 0 carries the described error
                    // text instead.
                    NewsFeed result = OverlayManager.fetchDetail();
                    OverlayManager.writeCache(overlayManager.detailStore, result.toJson());
                    WeatherUpdateTask task = new WeatherUpdateTask(manager, manager.settings, result,
                            manager.enabled, 1);
                    manager.activity.runOnUiThread(task);
                } catch (Exception exception) {
                    String message = OverlayManager.describeError(exception);
                    WeatherUpdateTask task = new WeatherUpdateTask(manager, manager.settings, message,
                            manager.enabled, 0);
                    manager.activity.runOnUiThread(task);
                } finally {
                    // loading is reset under the manager's lock on every outcome, so a failed
                    // fetch does not leave it set.
                    synchronized (overlayManager.lock) {
                        overlayManager.loading = false;
                    }
                }
            }
        }
    }
}
