/*
 * Dispatches button taps on the navigation screen to MainActivity, with the action code fixed at
 * construction choosing one branch of onClick. Each branch reads and writes the activity's fields
 * directly and then calls its refresh, dialog or toast methods, so the listener keeps no state of
 * its own beyond the activity and the code. State that must last across taps, such as the service
 * tap counter or the pending destination pick, lives in the activity. Two branches start system
 * pickers whose results return to the activity under request codes 51 and 55. Any action outside 0
 * to 16 falls to the folder picker.
 */
package app.actions;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.gauge.MapView;
import app.geo.LatLng;
import app.route.NavAlert;
import app.track.NavigationJournal;
import app.track.Waypoint;
import ru.lordevio.navigation.MainActivity;

public final class NavigationClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public NavigationClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity a = activity;
        float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        // Every case ends in break, so each click runs exactly one branch.
        switch (action) {
            case 0:
                // --- Служебная последовательность нажатий: 10 нажатий в пределах 12 с открывают служебный вход. ---
                long now = android.os.SystemClock.elapsedRealtime();
                // The window is measured from the first tap, since the timestamp is set only when
                // a sequence starts. For example, a first tap at 1000 ms and a tenth tap at 12500
                // ms still counts. A tap at 13001 ms restarts the count at 1 and clears serviceEntryArmed.
                if (a.timestamp <= 0L || now - a.timestamp > 12000L) {
                    a.timestamp = now;
                    a.serviceTapCount = 0;
                    a.serviceEntryArmed = false;
                }
                // The tenth tap arms service entry and sets timestamp back to 0. The timestamp <=
                // 0 test above then starts a fresh sequence on the next tap.
                if (++a.serviceTapCount >= 10) {
                    a.serviceTapCount = 0;
                    a.timestamp = 0L;
                    a.serviceEntryArmed = true;
                    android.widget.Toast.makeText(a, "Служебный вход: проведите снизу вверх", android.widget.Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // Outside modeIndex 1 only the toast is shown and no setting changes.
                if (a.modeIndex != 1) android.widget.Toast.makeText(a, "Поворот доступен для панели кнопок", android.widget.Toast.LENGTH_SHORT).show();
                else {
                    TransformState state = a.activeSettings();
                    // The flipped flag is applied before both copies are made, and the preferences
                    // are saved only after both, so the saved layout and the rebuilt view agree.
                    state.visible = !state.visible;
                    a.isMapLandscape();
                    // Оба ориентационных слота получают одно состояние.
                    a.portraitConfig.copyFrom(state);
                    a.landscapeConfig.copyFrom(state);
                    a.saveUiLayoutPrefs();
                    a.refreshMainView();
                }
                break;
            case 2:
                a.resetSettings();
                a.setRouteMode(1);
                break;
            case 3:
                a.resetTracking2();
                break;
            case 4:
                a.stopPreviewAudio();
                android.content.Intent alarmPick = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
                alarmPick.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                alarmPick.setType("audio/*");
                alarmPick.putExtra(android.content.Intent.EXTRA_MIME_TYPES, new String[]{"audio/mpeg", "audio/wav", "audio/x-wav", "audio/mp4", "audio/aac", "audio/ogg", "audio/flac", "audio/3gpp"});
                // startActivityForResult throws ActivityNotFoundException, a RuntimeException,
                // when no app can handle the intent. That case becomes a long toast instead of a
                // crash.
                try { a.startActivityForResult(alarmPick, 51); }
                catch (RuntimeException e) { android.widget.Toast.makeText(a, "На устройстве нет доступного выбора аудиофайлов", android.widget.Toast.LENGTH_LONG).show(); }
                break;
            case 5:
                RouteChangeChecker active = a.activeRoute;
                // The cancel counts as a restored-route failure only when the network is active
                // and activeRoute is the very same object as autoRouteChecker. In every other state it
                // falls back to cancelPendingWork(true).
                if (a.networkActive && active != null && active == a.autoRouteChecker) a.failRestoredRoute(NavAlert.createDefault("Проверка восстановленного маршрута отменена пользователем.", "restored-route-validation-user-cancelled"));
                else a.cancelPendingWork(true);
                break;
            case 6:
                // A panel that is VISIBLE is hidden, and one that is GONE or INVISIBLE is shown. A
                // null bottomPanel counts as hidden, so the call asks for visible.
                boolean visible = a.bottomPanel == null ? true : a.bottomPanel.getVisibility() != View.VISIBLE;
                a.setPanelVisible(visible);
                break;
            case 7:
                // In route mode 2 the dialog offers only finishing, through ToolOptionCallback
                // code 2, and its message depends on whether measurePoints is empty. In any other
                // mode it offers two start points under code 3.
                if (a.route.mode == 2) {
                    a.showChoiceDialog("Линейка", Collections.unmodifiableList(a.route.measurePoints).isEmpty() ? "Точки измерения ещё не выбраны" : "Завершение удалит измерение с карты", new String[]{"Завершить измерение"}, new ToolOptionCallback(a, 2), "← Назад", null);
                } else {
                    a.showChoiceDialog("Линейка", "Выберите начало измерения", new String[]{"От судна", "С точки на карте"}, new ToolOptionCallback(a, 3), "← Назад", null);
                }
                break;
            case 8:
                // --- Повторное нажатие на этапе выбора назначения отменяет сам выбор. ---
                if (a.awaitingPlacePick || a.activeTask != null) {
                    // Both flags and the title are cleared, which ends the pick whether
                    // awaitingPlacePick or activeTask started it.
                    a.awaitingPlacePick = false;
                    a.activeTask = null;
                    a.currentTitle = null;
                    a.closeMenus();
                    a.setPanelVisible(false);
                    android.widget.Toast.makeText(a, "Выбор назначения отменён", android.widget.Toast.LENGTH_SHORT).show();
                } else if (!Collections.unmodifiableList(a.route.routePoints).isEmpty()) a.showNavigationMenu();
                else a.showDestinationChoice();
                break;
            case 9:
                // --- MOB ставит точку по текущей позиции судна и переводит журнал в режим «Человек за бортом». ---
                if (a.route != null && a.route.hasTarget()) {
                    android.widget.Toast.makeText(a, "Чтобы отменить режим «Человек за бортом», удерживайте кнопку MOB 5 секунд", android.widget.Toast.LENGTH_LONG).show();
                } else if (!a.hasValidFix()) {
                    android.widget.Toast.makeText(a, "MOB не включён: нет актуальной позиции судна (данные старше 10 с)", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    LatLng fix = a.anchorState.sensor;
                    Waypoint waypoint = null;
                    long nowMillis = System.currentTimeMillis();
                    // A null sensor fix leaves waypoint null, which ends in the failure toast
                    // below.
                    if (fix != null) {
                        if (!a.route.hasTarget()) {
                            long fixTime = nowMillis > 0L ? nowMillis : System.currentTimeMillis();
                            // The name comes from the wall-clock time in the default time zone,
                            // with US digits. For example, a tap at 14:05:09 gives "MOB 14:05:09",
                            // and the same millisecond value is stored as the point's time.
                            waypoint = a.route.addWaypoint(new SimpleDateFormat("'MOB' HH:mm:ss", Locale.US).format(new Date(fixTime)), fix, "Man Overboard", fixTime);
                            a.route.overlayPoint = fix;
                            // selectedId takes the field that holds a waypoint's id, the first
                            // Waypoint constructor argument. It is 0 when no point came back.
                            a.route.selectedId = waypoint == null ? 0L : waypoint.timestamp;
                            a.route.overlayEnabled = true;
                        }
                    }
                    if (waypoint == null) {
                        android.widget.Toast.makeText(a, "Не удалось поставить точку MOB", android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        a.refreshMapView();
                        // Немедленное обновление карты.
                        MapView mapView = a.mapView;
                        if (mapView != null) mapView.updateOverlay();
                        android.widget.Toast.makeText(a, "MOB включён. Точка сохранена, построена линия к ней и отмечен радиус 300 м", android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 10:
                // --- Состояние свёрнутой панели сохраняется в настройках. ---
                boolean nextCollapsed = !a.panelCollapsed;
                // The new value is stored before saving. Collapsing also hides the panel, while
                // expanding leaves the panel's visibility unchanged.
                a.panelCollapsed = nextCollapsed;
                if (nextCollapsed) a.setPanelVisible(false);
                // commit writes synchronously, so the stored flag is already updated when the
                // toggle and the view refresh below run.
                a.getSharedPreferences("mfd_clean", android.content.Context.MODE_PRIVATE).edit().putBoolean("ui_panel_collapsed", a.panelCollapsed).commit();
                a.updatePanelToggle();
                a.refreshMainView();
                break;
            case 11:
                // Only route mode 3 is affected: it becomes mode 0 and the map redraws. In any
                // other mode the tap does nothing.
                if (a.route != null && a.route.mode == 3) {
                    if (a.route.mode == 3) a.route.mode = 0;
                    a.refreshMapView();
                    android.widget.Toast.makeText(a, "Маршрут готов", android.widget.Toast.LENGTH_SHORT).show();
                }
                break;
            case 12:
                // The two zoom buttons share changeZoom and differ only in the flag: true for
                // action 12, false for 13.
                a.mapView.changeZoom(true);
                break;
            case 13:
                a.mapView.changeZoom(false);
                break;
            case 14:
                // Route mode is reset to 0 before the fix check, so even a refused tap leaves any
                // active mode.
                a.route.setMode(0);
                if (!a.hasValidFix()) {
                    a.closeMenus();
                    android.widget.Toast.makeText(a, "Нет актуальной позиции для постановки точки", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    // --- точка сохраняется по координатам судна в момент нажатия. ---
                    LatLng pos = a.anchorState.sensor;
                    // With quick waypoints on, the point is added at once without a dialog.
                    // Otherwise the point dialog opens with the vessel position.
                    if (a.quickWaypointEnabled) {
                        // --- Быстрая точка создаётся напрямую в навигационном журнале. ---
                        NavigationJournal journal = a.route;
                        String prefix = a.quickPointPrefix;
                        String marker = a.quickWaypointSymbol;
                        long fixTime = System.currentTimeMillis();
                        Waypoint saved = null;
                        if (pos != null) {
                            long id = journal.nextWaypointId();
                            // A non-positive id means no id could be allocated, and no point is
                            // created. The id leaves waypointIds (hidden ids) only after the point is in the
                            // list.
                            if (id > 0L) {
                                // uniqueName derives a name from the prefix, and
                                // uniqueWaypointName then checks it against existing points. It
                                // gets -1 here, where PointSaveListener passes the id of the point
                                // being edited.
                                String uniqueName = journal.uniqueWaypointName(journal.uniqueName(prefix), -1L);
                                // If currentTimeMillis gave a non-positive value, the clock is
                                // read again.
                                saved = new Waypoint(id, uniqueName, pos, marker, fixTime <= 0L ? System.currentTimeMillis() : fixTime);
                                journal.waypoints.add(saved);
                                journal.waypointIds.remove(id);
                                // Счётчик номеров точек начинается заново после 5000.
                                if (++journal.waypointSeq > 5000) {
                                    // For example, the point that takes waypointSeq from 5000 to
                                    // 5001 sets it back to 1.
                                    journal.waypointSeq = 1;
                                }
                            }
                        }
                        if (saved == null) {
                            android.widget.Toast.makeText(a, "Не удалось поставить точку", android.widget.Toast.LENGTH_SHORT).show();
                        } else {
                            a.refreshMapView();
                            android.widget.Toast.makeText(a, "Точка " + saved.name + " поставлена по GPS", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        a.closeMenus();
                        a.showPointDialog(0L, pos, null);
                    }
                }
                break;
            case 15:
                a.mapView.updateOverlay();
                break;
            case 16:
                a.showAnchorSettingsDialog();
                break;
            default:
                // Отказ системы открыть выбор папки не должен валить UI.
                android.content.Intent picker = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Read, write, persistable and prefix grants are requested so access to the chosen
                // tree can be kept and extended to the documents under it. The result returns
                // under request code 55.
                int permissions = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                picker.addFlags(permissions);
                // Throwable is caught here, wider than the RuntimeException in case 4, so any
                // failure to launch ends in the toast.
                try { a.startActivityForResult(picker, 55); }
                catch (Throwable e) { android.widget.Toast.makeText(a, "Системный выбор папки недоступен", android.widget.Toast.LENGTH_LONG).show(); }
                break;
        }
    }
}
