/*
 * Runs one of many actions against a MainActivity, chosen by an integer code fixed when the task
 * is built. Most codes flip or cycle a setting, then save it or redraw. Others open a system
 * document picker or build a dialog whose buttons pass input to listener objects. Any code without
 * a case merges two NMEA GpsState snapshots field by field into a.formatter. It then may feed a
 * synthetic Android Location and a heading, and refreshes the speed, overlay and NMEA views.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.ais.MapUtils;
import app.fix.FixCoordinates;
import app.fix.FixStatus;
import app.fix.GpsState;
import app.fix.MeasurementData;
import app.fix.WindData;
import app.gauge.ClampedScrollView;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.track.HeadingState;
import ru.lordevio.navigation.MainActivity;

/**
 * Each run call performs the single action stored in the instance against the stored activity, so
 * running the same instance twice repeats that action, for example toggling a flag back.
 */
public final class ActionTask2 implements Runnable {
    /**
     * The activity whose fields are read and changed and whose methods are called by every branch
     * of run.
     */
    public final MainActivity activity;
    /**
     * Codes 0 to 28 each have their own case; any other value, negative or larger, runs the
     * source-merge branch.
     */
    public final int action;

    public ActionTask2(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    /** Index of the table entry closest to the distance, or -1 when none can be chosen. */
    private static int chooseClosestStep(final double[] distances, final double distance) {
        // The binary search only works on a table sorted ascending. A null table gives -1, and so
        // does a distance that GeoUtils.isPositive rejects.
        if (distances == null || !GeoUtils.isPositive(distance)) {
            return -1;
        }
        // The search narrows the closed range [low, high]; when it ends without an exact match,
        // low holds the count of entries smaller than the distance, which is the insertion point.
        int low = 0;
        int high = distances.length - 1;
        while (low <= high) {
            // The + binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift
            // keeps the midpoint right even if the int sum overflows. Example: low 2, high 5 gives
            // 7 >>> 1 = 3.
            final int middle = low + high >>> 1;
            final double value = distances[middle];
            if (value < distance) {
                low = middle + 1;
            } else if (value > distance) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        // An insertion point of 0 means the distance is below the first entry, so the first entry
        // is the closest.
        if (low <= 0) {
            return 0;
        }
        // An insertion point past the end means the distance exceeds every entry, so the last
        // entry is the closest.
        if (low >= distances.length) {
            return distances.length - 1;
        }
        final int below = low - 1;
        // The distance lies between two neighbours, and the nearer one wins, with ties going to
        // the lower index. Example: table {1, 2, 5} and distance 3.5 end with low = 2; 3.5 - 2 =
        // 1.5 is not more than 5 - 3.5 = 1.5, so index 1 is returned.
        return distance - distances[below] <= distances[low] - distance ? below : low;
    }

    @Override
    public final void run() {
        // Short local alias for the activity; every case below works through it.
        final MainActivity a = activity;
        switch (action) {
            case 0:
                // The folder picker opens only when gpxStorage is set, and pending work is
                // cancelled first. Otherwise this action does nothing.
                if (a.gpxStorage != null) {
                    a.cancelPendingWork();
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Asks for read and write access to the chosen tree, for a grant that can be
                    // persisted, and for a prefix grant that also covers documents under it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                    try {
                        // Request code 55 is how the activity's result callback tells this folder
                        // choice apart from the file picker, which uses 42.
                        a.startActivityForResult(intent, 55);

                    } catch (Throwable ignored) {
                        // Starting the picker may throw, for example when no app handles the
                        // intent; any Throwable is caught and only a long toast is shown.
                        Toast.makeText(a, "Системный выбор папки недоступен", Toast.LENGTH_LONG).show();
                    }
                }

                return;

            case 1:
                // The new line scale comes from MainActivity.stepScale given the current value and
                // a step of 2.0; cases 1 to 6 each call refreshOverlay after changing
                // displaySettings, so the change takes effect on the overlay.
                a.displaySettings.lineScale =
                        MainActivity.stepScale(a.displaySettings.lineScale, 2.0F);
                a.refreshOverlay();
                return;

            case 2:
                // Same pattern as the line scale, but for text scale and with a step of 1.5.
                a.displaySettings.textScale =
                        MainActivity.stepScale(a.displaySettings.textScale, 1.5F);
                a.refreshOverlay();
                return;

            case 3:
                // Cases 3 to 6 each invert one boolean display flag; running the same action twice
                // restores the original state.
                a.displaySettings.showLabels = !a.displaySettings.showLabels;
                a.refreshOverlay();
                return;

            case 4:
                a.displaySettings.showSymbols = !a.displaySettings.showSymbols;
                a.refreshOverlay();
                return;

            case 5:
                a.displaySettings.showOutlines = !a.displaySettings.showOutlines;
                a.refreshOverlay();
                return;

            case 6:
                a.displaySettings.showFills = !a.displaySettings.showFills;
                a.refreshOverlay();
                return;

            case 7: {
                final Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                openIntent.addCategory(Intent.CATEGORY_OPENABLE);
                openIntent.setType("*/*");
                openIntent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/gpx+xml", "application/xml", "text/xml", "text/plain",
                                "application/octet-stream"});
                // Several files can be chosen at once; the intent then goes through
                // MainActivity.prepareOpenDocumentIntent before it is started with request code
                // 42.
                openIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                MainActivity.prepareOpenDocumentIntent(openIntent);
                try {
                    a.startActivityForResult(openIntent, 42);
                } catch (Throwable ignored) {
                    Toast.makeText(a, "На устройстве нет доступного проводника", Toast.LENGTH_LONG).show();
                }
                return;
            }

            case 8:
                // Cycles the value through 0, 1, 2: the value GeoUtils.validHeightUnit returns for
                // the current setting is raised by one modulo 3, so a result of 2 wraps to 0.
                a.displaySettings.colorMode = (GeoUtils.validHeightUnit(a.displaySettings.colorMode) + 1) % 3;
                a.applyDepthUnits();
                return;

            case 9:
                // Same cycle through 0, 1, 2 as case 8, using GeoUtils.validSpeedUnit;
                // applyDepthUnits then applies the new unit.
                a.displaySettings.labelMode = (GeoUtils.validSpeedUnit(a.displaySettings.labelMode) + 1) % 3;
                a.applyDepthUnits();
                return;

            case 10:
                // The ring distance is read in the old unit before the distance unit changes. Reading it
                // after the switch would look the step up in the wrong table.
                final int previousUnit =
                        MainActivity.unitToIndex(a.displaySettings.densityMode);
                final int previousStep = GeoUtils.checkedIndex(
                        previousUnit, a.distanceStep);
                // NaN marks a step that GeoUtils.checkedIndex rejected (-1), so no distance is
                // carried into the new unit.
                final double actualDistance = previousStep == -1
                        ? Double.NaN
                        : GeoUtils.getTableValue(
                        previousUnit, previousStep);
                // The unit cycles through 0, 1, 2 with wrap-around, like cases 8 and 9.
                a.displaySettings.densityMode = (GeoUtils.validDistanceUnit(a.displaySettings.densityMode) + 1) % 3;
                // Only a finite old distance is mapped to a step in the new unit; otherwise the
                // step is cleared to -1.
                if (Double.isFinite(actualDistance)) {
                    final int nextUnit =
                            MainActivity.unitToIndex(a.displaySettings.densityMode);
                    final double[] targetDistances =
                            GeoUtils.getTable(nextUnit);
                    // Picks the entry of the new unit's table nearest to the old ring distance, so
                    // the rings keep about the same size after the unit change; chooseClosestStep
                    // gives -1 for a null table or a distance GeoUtils.isPositive rejects.
                    a.distanceStep = chooseClosestStep(
                            targetDistances, actualDistance);
                } else {
                    a.distanceStep = -1;
                }
                // Units are applied and the ring settings saved only after both densityMode and
                // distanceStep hold their new values.
                a.applyDepthUnits();
                a.saveRangeRingSettings();
                return;

            case 11: {
                final LinearLayout exportLayout = new LinearLayout(a);
                exportLayout.setOrientation(LinearLayout.VERTICAL);
                // Padding is given in dp and converted through a.dp, so it scales with screen
                // density.
                exportLayout.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(8));
                final TextView fileNameLabel = new TextView(a);
                fileNameLabel.setText("Имя файла");
                fileNameLabel.setTextSize(14.0F);
                exportLayout.addView(fileNameLabel);
                final EditText fileNameInput = new EditText(a);
                fileNameInput.setSingleLine(true);
                // The suggested name is "Navigation-" followed by a.formatFileStamp of the current
                // wall-clock time; select-all on focus lets the user replace it by typing.
                fileNameInput.setText("Navigation-" + MainActivity.formatFileStamp(System.currentTimeMillis()));
                fileNameInput.setSelectAllOnFocus(true);
                exportLayout.addView(fileNameInput, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                final CheckBox pointsBox = new CheckBox(a);
                // Each checkbox shows its item count and is checked and enabled only when that
                // count is above zero, so an empty category can't be chosen for export.
                pointsBox.setText("Точки (" + Collections.unmodifiableList(a.route.waypoints).size() + ")");
                pointsBox.setChecked(!Collections.unmodifiableList(a.route.waypoints).isEmpty());
                pointsBox.setEnabled(!Collections.unmodifiableList(a.route.waypoints).isEmpty());
                exportLayout.addView(pointsBox);
                final CheckBox tracksBox = new CheckBox(a);
                // countTracks and countRoutes are each called three times here; the label, checked
                // state and enabled state all come from those calls.
                tracksBox.setText("Треки (" + a.countTracks() + ")");
                tracksBox.setChecked(a.countTracks() > 0);
                tracksBox.setEnabled(a.countTracks() > 0);
                exportLayout.addView(tracksBox);
                final CheckBox routesBox = new CheckBox(a);
                routesBox.setText("Маршруты (" + a.countRoutes() + ")");
                routesBox.setChecked(a.countRoutes() > 0);
                routesBox.setEnabled(a.countRoutes() > 0);
                exportLayout.addView(routesBox);
                // The form is wrapped in a ClampedScrollView so it stays reachable when the dialog
                // is shorter than the form.
                final ClampedScrollView exportScroll = new ClampedScrollView(a);
                exportScroll.setFillViewport(true);
                exportScroll.addView(exportLayout);
                // The positive listener gets references to the name field and the three
                // checkboxes, so it reads their values at click time; cancel goes to
                // DialogActionListener code 1.
                a.showDialog(new AlertDialog.Builder(a)
                        .setTitle("Экспорт пользовательских данных")
                        .setView(exportScroll)
                        .setNegativeButton("Отмена",
                                new DialogActionListener(a, 1))
                        .setPositiveButton("Выбрать папку",
                                new ExportDialogClickListener(a, fileNameInput, pointsBox, tracksBox, routesBox)));
                return;
            }

            case 12:
                // Cases 12, 14, 16, 22, 23, 24 and 26 only hand over to one activity method that
                // opens its own screen or dialog.
                a.showWaypointsMenu();
                return;

            case 13:
                // The overlays are laid out on panelLayout first, and ActionRunnable5 code 9 is
                // posted to mapContainer, so it runs on the UI thread's queue after this run has
                // returned.
                a.layoutOverlays(a.panelLayout);
                a.mapContainer.post(new ActionRunnable5(a, 9));
                return;

            case 14:
                a.showDataManagement();
                return;

            case 15:
                final EditText udpGroupInput = new EditText(a);
                udpGroupInput.setSingleLine(true);
                udpGroupInput.setSelectAllOnFocus(true);
                // URI text input suits typing an address; the field starts with the saved
                // nmeaUdpGroup.
                udpGroupInput.setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_URI);
                udpGroupInput.setText(a.nmeaUdpGroup);
                // Saving goes to InputConfirmListener with kind 0, which gets the field itself and
                // reads it on click; cancel uses DialogActionListener code 7.
                a.showDialog(new AlertDialog.Builder(a)
                        .setTitle("Multicast-группа NMEA")
                        .setView(a.createInputScroll("Введите точный multicast-адрес из настроек прибора.",
                                udpGroupInput))
                        .setNegativeButton("Отмена",
                                new DialogActionListener(a, 7))
                        .setPositiveButton("Сохранить", new InputConfirmListener(a, udpGroupInput, 0)));
                return;

            case 16:
                a.showNmeaSenderDialog();
                return;

            case 17:
                // Turning full UDP navigation off happens at once: the flag is cleared, the UDP
                // hold released, settings saved and the settings screen shown again.
                if (a.nmeaUdpFullNavigation) {
                    a.nmeaUdpFullNavigation = false;
                    a.clearUdpHold();
                    a.saveSettings();
                    a.showNmeaSettings();
                } else if (a.nmeaUdpPeer.length() == 0) {
                    Toast.makeText(a, "Сначала укажите доверенный IP или имя отправителя", Toast.LENGTH_LONG).show();
                    a.showNmeaSenderDialog();

                } else {
                    // This branch doesn't set nmeaUdpFullNavigation; the choice is left to the
                    // DialogActionListener codes 10 and 11 behind the two buttons.
                    a.showDialog(new AlertDialog.Builder(a)
                            .setTitle("Разрешить навигацию из UDP?")
                            .setMessage("Координаты, курс и заголовок будут приниматься только от указанного локального узла. При активном TCP-потоке навигационные данные UDP временно блокируются, чтобы источники не перезаписывали друг друга.")
                            .setNegativeButton("Отмена", new DialogActionListener(a, 10))
                            .setPositiveButton("Разрешить", new DialogActionListener(a, 11)));

                }

                return;

            case 18:
                // Only the auto-start flag changes and is saved; nothing is started or stopped
                // here.
                a.nmeaUdpAutoStart = !a.nmeaUdpAutoStart;
                a.saveSettings();
                return;

            case 19:
                // Pending work is cancelled before a new GPX mirror is queued; the toast is shown
                // as soon as the work is queued, not when it finishes.
                a.cancelPendingWork();
                a.queueGpxMirror();
                Toast.makeText(a, "GPX обновлены", Toast.LENGTH_SHORT).show();
                return;

            case 20:
                // Cases 20 and 21 save the flipped flag before refreshing, so the refresh code
                // reads the saved state.
                a.nmeaWindOnHud = !a.nmeaWindOnHud;
                a.saveSettings();
                a.updateSpeed();
                return;

            case 21:
                a.nmeaInstrumentPanelVisible = !a.nmeaInstrumentPanelVisible;
                a.saveSettings();
                a.applyOverlayState();
                return;

            case 22:
                a.showFieldSettings();
                return;

            case 23:
                a.showDeviceAddressDialog(true);
                return;

            case 24:
                a.showTcpPortDialog(true);
                return;

            case 25:
                // Without the permission that requirePermission(1, ...) checks, nothing is toggled
                // or saved.
                if (!a.requirePermission(1, "Приборы NMEA 0183")) {
                    return;
                }
                a.appVisible = !a.appVisible;
                // The retry counter restarts at 0 on each toggle, so a new connection attempt
                // starts fresh.
                a.retryCount = 0;
                a.saveSettings();
                // The new flag value decides the next step: true sends a request, false stops
                // navigation.
                if (a.appVisible) {
                    a.sendRequest();
                } else {
                    a.stopNavigation();
                }

                return;

            case 26:
                a.buildCourseSourceScreen();
                return;

            case 27:
                // After the multicast flag changes and is saved, the timer is cancelled and the
                // settings screen is shown again with the new mode.
                a.nmeaUdpMulticast = !a.nmeaUdpMulticast;
                a.saveSettings();
                a.cancelTimer();
                a.showNmeaSettings();
                return;


            case 28:
                final EditText udpPortInput = new EditText(a);
                udpPortInput.setSingleLine(true);
                udpPortInput.setSelectAllOnFocus(true);
                // Numeric input only; the field starts with the current port, and saving passes it
                // to InputConfirmListener kind 1, cancel to DialogActionListener code 12.
                udpPortInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                udpPortInput.setText(Integer.toString(a.nmeaUdpPort));
                a.showDialog(new AlertDialog.Builder(a)
                        .setTitle("UDP-порт NMEA 0183")
                        .setView(a.createInputScroll("Порт, на который прибор отправляет NMEA. Он задаётся в руководстве прибора.",
                                        udpPortInput))
                        .setNegativeButton("Отмена",
                                new DialogActionListener(a, 12))
                        .setPositiveButton("Сохранить", new InputConfirmListener(a, udpPortInput, 1)));
                return;

            // Merge both NMEA sources and publish the result (default)
            default:
                // The merge runs only while hasStatusFlags(1) is true; otherwise this branch does
                // nothing.
                if (a.hasStatusFlags(1)) {
                    // One wall-clock instant is taken here and passed to every freshness check
                    // below, so all fields are judged against the same now.
                    final long preparationTime = System.currentTimeMillis();
                    final GpsState primaryFix = a.nmeaReceiver.snapshot();
                    final GpsState secondaryFix = a.geoMath.snapshot();
                    // Connection state 2 makes the NMEA receiver the source of status, coordinates
                    // and fix; any other state uses geoMath.
                    final boolean nmeaPreferred = a.connectionState == 2;
                    // A null snapshot becomes GpsState.empty(), so the field reads below need no
                    // null checks.
                    final GpsState primary = primaryFix == null
                            ? GpsState.empty() : primaryFix;
                    final GpsState secondary = secondaryFix == null
                            ? GpsState.empty() : secondaryFix;
                    // Status, coordinates and fix come whole from one source: the NMEA receiver when
                    // connectionState is 2, otherwise geoMath. Wind, motion and current are
                    // instead merged field by field below.
                    final GpsState preferredPrimary =
                            nmeaPreferred ? primary : secondary;
                    // oldWind is always the receiver wind and newWind the geoMath wind, whatever
                    // connectionState is. For each of the five wind values, MapUtils.isPreferred
                    // on the two times chooses the receiver value when true, and
                    // MapUtils.pickValidTimestamp picks the time stored with it.
                    final WindData oldWind = primary.wind;
                    final WindData newWind = secondary.wind;
                    final long officialAngleTime = newWind.apparentAngleTime;
                    final boolean useOfficialAngle =
                            MapUtils.isPreferred(
                                    oldWind.apparentAngleTime, officialAngleTime, preparationTime);
                    final boolean officialAngleValid =
                            MapUtils.isPreferred(
                                    oldWind.apparentSpeedTime, newWind.apparentSpeedTime, preparationTime);
                    final boolean usePrimaryMetric =
                            MapUtils.isPreferred(
                                    oldWind.trueAngleTime, newWind.trueAngleTime, preparationTime);
                    final boolean usePrimaryTemperature =
                            MapUtils.isPreferred(
                                    oldWind.trueDirectionTime, newWind.trueDirectionTime, preparationTime);
                    final boolean usePrimaryTimestamp =
                            MapUtils.isPreferred(
                                    oldWind.trueSpeedTime, newWind.trueSpeedTime, preparationTime);
                    final long officialAngleSourceTime =
                            MapUtils.pickValidTimestamp(
                                    oldWind.apparentAngleTime, newWind.apparentAngleTime, preparationTime);
                    final long officialAngleValidTime =
                            MapUtils.pickValidTimestamp(
                                    oldWind.apparentSpeedTime, newWind.apparentSpeedTime, preparationTime);
                    final long metricTime =
                            MapUtils.pickValidTimestamp(
                                    oldWind.trueAngleTime, newWind.trueAngleTime, preparationTime);
                    final long temperatureTime =
                            MapUtils.pickValidTimestamp(
                                    oldWind.trueDirectionTime, newWind.trueDirectionTime, preparationTime);
                    final long timestampTime =
                            MapUtils.pickValidTimestamp(
                                    oldWind.trueSpeedTime, newWind.trueSpeedTime, preparationTime);
                    final double mergedOfficialAngle =
                            useOfficialAngle ? oldWind.apparentAngle : newWind.apparentAngle;
                    final double mergedOfficialAngleValid =
                            officialAngleValid
                                    ? oldWind.apparentSpeed : newWind.apparentSpeed;
                    final double mergedMetric =
                            usePrimaryMetric ? oldWind.trueAngle : newWind.trueAngle;
                    final double mergedTemperature =
                            usePrimaryTemperature ? oldWind.trueDirection : newWind.trueDirection;
                    final double mergedTimestamp =
                            usePrimaryTimestamp ? oldWind.trueSpeed : newWind.trueSpeed;
                    // The merged wind's update time is the largest of the five picked per-field
                    // times.
                    final long mergedUpdateTime =
                            MapUtils.maxOf(
                                    officialAngleSourceTime, officialAngleValidTime,
                                    metricTime, temperatureTime, timestampTime);
                    final WindData mergedWind = new WindData(mergedOfficialAngle,
                            mergedOfficialAngleValid, mergedMetric,
                            mergedTemperature, mergedTimestamp,
                            officialAngleSourceTime, officialAngleValidTime,
                            metricTime, temperatureTime, timestampTime,
                            mergedUpdateTime);
                    // This follows the same per-field rule as wind: values 1..7 are each picked by
                    // their matching times 1..7.
                    final MeasurementData primaryMove = primary.measurement;
                    final MeasurementData secondaryMove = secondary.measurement;
                    final long secondaryMoveRelativeTime =
                            secondaryMove.time1;
                    final long moveRelativeTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time1, secondaryMoveRelativeTime,
                                    preparationTime);
                    final long movePitchTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time2, secondaryMove.time2,
                                    preparationTime);
                    final long moveRollTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time3, secondaryMove.time3,
                                    preparationTime);
                    final long movePitchRateTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time4, secondaryMove.time4,
                                    preparationTime);
                    final long moveRollRateTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time5, secondaryMove.time5,
                                    preparationTime);
                    final long moveHeadingRateTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time6, secondaryMove.time6,
                                    preparationTime);
                    final long moveHeaveTime =
                            MapUtils.pickValidTimestamp(
                                    primaryMove.time7, secondaryMove.time7,
                                    preparationTime);
                    final double moveRelativeSource =
                            MapUtils.isPreferred(
                                    primaryMove.time1, secondaryMove.time1,
                                    preparationTime)
                                    ? primaryMove.value1 : secondaryMove.value1;
                    final double movePitchSource =
                            MapUtils.isPreferred(
                                    primaryMove.time2, secondaryMove.time2,
                                    preparationTime)
                                    ? primaryMove.value2 : secondaryMove.value2;
                    final double moveRollSource =
                            MapUtils.isPreferred(
                                    primaryMove.time3, secondaryMove.time3,
                                    preparationTime)
                                    ? primaryMove.value3 : secondaryMove.value3;
                    final double movePitchRateSource =
                            MapUtils.isPreferred(
                                    primaryMove.time4, secondaryMove.time4,
                                    preparationTime)
                                    ? primaryMove.value4 : secondaryMove.value4;
                    final double moveRollRateSource =
                            MapUtils.isPreferred(
                                    primaryMove.time5, secondaryMove.time5,
                                    preparationTime)
                                    ? primaryMove.value5 : secondaryMove.value5;
                    final double moveHeadingRateSource =
                            MapUtils.isPreferred(
                                    primaryMove.time6, secondaryMove.time6,
                                    preparationTime)
                                    ? primaryMove.value6 : secondaryMove.value6;
                    final double moveHeaveSource =
                            MapUtils.isPreferred(
                                    primaryMove.time7, secondaryMove.time7,
                                    preparationTime)
                                    ? primaryMove.value7 : secondaryMove.value7;
                    final long moveUpdateTime = MapUtils.maxOf(
                            moveRelativeTime, movePitchTime, moveRollTime,
                            movePitchRateTime, moveRollRateTime,
                            moveHeadingRateTime, moveHeaveTime);
                    final MeasurementData mergedMove = new MeasurementData(moveRelativeSource,
                            movePitchSource, moveRollSource, movePitchRateSource,
                            moveRollRateSource, moveHeadingRateSource, moveHeaveSource,
                            moveRelativeTime, movePitchTime, moveRollTime,
                            movePitchRateTime, moveRollRateTime, moveHeadingRateTime,
                            moveHeaveTime, moveUpdateTime);
                    // The lastMeasurement blocks go through the same seven-field rule as motion,
                    // and their update time is again the maximum of the seven picked times.
                    final MeasurementData primaryCurrent = primary.lastMeasurement;
                    final MeasurementData secondaryCurrent = secondary.lastMeasurement;
                    final long secondaryCurrentRelativeTime =
                            secondaryCurrent.time1;
                    final long currentRelativeTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time1, secondaryCurrentRelativeTime,
                                    preparationTime);
                    final long currentSpeedDegreesTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time2, secondaryCurrent.time2,
                                    preparationTime);
                    final long currentSpeedMetersTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time3, secondaryCurrent.time3,
                                    preparationTime);
                    final long currentSpeedEastTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time4, secondaryCurrent.time4,
                                    preparationTime);
                    final long currentSpeedNorthTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time5, secondaryCurrent.time5,
                                    preparationTime);
                    final long currentStateTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time6, secondaryCurrent.time6,
                                    preparationTime);
                    final long currentReferenceTime =
                            MapUtils.pickValidTimestamp(
                                    primaryCurrent.time7, secondaryCurrent.time7,
                                    preparationTime);
                    final double currentRelativeSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time1, secondaryCurrent.time1,
                                    preparationTime)
                                    ? primaryCurrent.value1 : secondaryCurrent.value1;
                    final double currentSpeedDegreesSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time2, secondaryCurrent.time2,
                                    preparationTime)
                                    ? primaryCurrent.value2 : secondaryCurrent.value2;
                    final double currentSpeedMetersSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time3, secondaryCurrent.time3,
                                    preparationTime)
                                    ? primaryCurrent.value3 : secondaryCurrent.value3;
                    final double currentSpeedEastSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time4, secondaryCurrent.time4,
                                    preparationTime)
                                    ? primaryCurrent.value4 : secondaryCurrent.value4;
                    final double currentSpeedNorthSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time5, secondaryCurrent.time5,
                                    preparationTime)
                                    ? primaryCurrent.value5 : secondaryCurrent.value5;
                    final double currentStateSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time6, secondaryCurrent.time6,
                                    preparationTime)
                                    ? primaryCurrent.value6 : secondaryCurrent.value6;
                    final double currentReferenceSource =
                            MapUtils.isPreferred(
                                    primaryCurrent.time7, secondaryCurrent.time7,
                                    preparationTime)
                                    ? primaryCurrent.value7 : secondaryCurrent.value7;
                    final long currentUpdateTime = MapUtils.maxOf(
                            currentRelativeTime, currentSpeedDegreesTime,
                            currentSpeedMetersTime, currentSpeedEastTime,
                            currentSpeedNorthTime, currentStateTime,
                            currentReferenceTime);
                    final MeasurementData mergedCurrent = new MeasurementData(currentRelativeSource,
                            currentSpeedDegreesSource, currentSpeedMetersSource,
                            currentSpeedEastSource, currentSpeedNorthSource,
                            currentStateSource, currentReferenceSource,
                            currentRelativeTime, currentSpeedDegreesTime,
                            currentSpeedMetersTime, currentSpeedEastTime,
                            currentSpeedNorthTime, currentStateTime,
                            currentReferenceTime, currentUpdateTime);
                    // The LinkedHashSet keeps first-seen order and drops duplicates. Receiver
                    // sentence types go in first, so they win space under the 64 cap. Example: 60
                    // receiver types plus 10 new geoMath types gives only the first 4 geoMath
                    // ones.
                    final Set<String> mergedRoles = new LinkedHashSet<>();
                    if (primary.recentSentenceTypes != null) {
                        // The cast is unchecked; the set is assumed to hold only strings.
                        for (final String primaryRole : (Set<String>) primary.recentSentenceTypes) {
                            if (mergedRoles.size()
                                    >= 64) {
                                break;
                            }
                            mergedRoles.add(primaryRole);
                        }
                    }
                    if (secondary.recentSentenceTypes != null) {
                        for (final String secondaryRole
                                : (Set<String>) secondary.recentSentenceTypes) {
                            if (mergedRoles.size()
                                    >= 64) {
                                break;
                            }
                            mergedRoles.add(secondaryRole);
                        }
                    }
                    // Negative counts are clamped to 0, and the sum saturates at Long.MAX_VALUE
                    // instead of wrapping. Example: MAX_VALUE - 5 plus 10 gives MAX_VALUE.
                    final long primarySentences =
                            Math.max(0L, primary.updateCount);
                    final long secondarySentences =
                            Math.max(0L, secondary.updateCount);
                    final long sentenceCount =
                            primarySentences > Long.MAX_VALUE - secondarySentences
                                    ? Long.MAX_VALUE
                                    : primarySentences + secondarySentences;
                    // Checksum error counts are clamped and summed with the same saturation as the
                    // sentence counts.
                    final long primaryChecksumErrors =
                            Math.max(0L, primary.errorCount);
                    final long secondaryChecksumErrors =
                            Math.max(0L, secondary.errorCount);
                    final long checksumErrors =
                            primaryChecksumErrors > Long.MAX_VALUE
                                    - secondaryChecksumErrors
                                    ? Long.MAX_VALUE
                                    : primaryChecksumErrors
                                    + secondaryChecksumErrors;
                    // The start time is picked from the two snapshots with the same timestamp rule
                    // as the per-field times.
                    final long nmeaSystemTime =
                            MapUtils.pickValidTimestamp(
                                    primary.startTime, secondary.startTime, preparationTime);
                    // a.formatter is replaced with a new GpsState before processGpsFix runs, and
                    // that method is handed this same object.
                    a.formatter = new GpsState(preferredPrimary.status,
                            preferredPrimary.coordinates, mergedWind,
                            mergedMove, mergedCurrent, preferredPrimary.fix,
                            mergedRoles, sentenceCount, checksumErrors,
                            nmeaSystemTime);
                    // The elapsed-realtime clock is read once in milliseconds, for throttling, and
                    // once in nanoseconds, for processGpsFix and the synthetic timestamps.
                    final long updateElapsedTime =
                            SystemClock.elapsedRealtime();
                    final long updateElapsedTimeNanos =
                            SystemClock.elapsedRealtimeNanos();
                    a.processGpsFix(
                            a.formatter, preparationTime, updateElapsedTimeNanos);
                    // The status is read back from a.formatter after processGpsFix, so what
                    // follows uses whatever a.formatter holds once it returns.
                    final FixStatus earliestGpsGroup =
                            a.formatter.status;
                    // Synthetic Android locations are fed only in location mode 3, and only when
                    // the fix is active.
                    if (a.locationMode == 3 && earliestGpsGroup.active) {
                        final LatLng nmeaLocation = earliestGpsGroup.source;
                        // A synthetic location needs a source point and a position time within
                        // 5000 ms of preparationTime. It is also throttled to one per 900 ms,
                        // except the first time (elapsedTime 0) or when the clock is below the
                        // last mark. Example: last mark 10 000, now 10 500 is skipped, 10 900 is
                        // fed.
                        if (nmeaLocation != null
                                && MainActivity.isWithinWindow(
                                earliestGpsGroup.positionTime, preparationTime,
                                5000L)
                                && (a.elapsedTime == 0L
                                || updateElapsedTime < a.elapsedTime
                                || updateElapsedTime - a.elapsedTime
                                >= 900L)) {
                            // The throttle mark moves as soon as the checks pass, before the
                            // location is built.
                            a.elapsedTime = updateElapsedTime;
                            // The Location's elapsed-realtime nanos come from
                            // MainActivity.remainingTime, given the position time, preparationTime
                            // and the current elapsed nanos.
                            final long syntheticElapsedTimeNanos =
                                    MainActivity.remainingTime(
                                            earliestGpsGroup.positionTime,
                                            preparationTime,
                                            updateElapsedTimeNanos);
                            final Location synthetic =
                                    new Location(
                                            "nmea0183");
                            synthetic.setLatitude(nmeaLocation.lat);
                            synthetic.setLongitude(nmeaLocation.lng);
                            synthetic.setTime(earliestGpsGroup.positionTime);
                            synthetic.setElapsedRealtimeNanos(
                                    syntheticElapsedTimeNanos);
                            // Accuracy falls back from horizontalError to five times hdop with a floor
                            // of 3, then to 15. The result is clamped to 1..5000. Example: hdop = 1.2
                            // gives 6.0, and hdop = 0.4 gives 3.0.
                            double accuracy = earliestGpsGroup.horizontalError;
                            if (!GpsState.isValid(accuracy)
                                    && GpsState.isValid(earliestGpsGroup.hdop)) {
                                accuracy = Math.max(
                                        3.0,
                                        earliestGpsGroup.hdop
                                                * 5.0);
                            }
                            if (!GpsState.isValid(accuracy)) {
                                accuracy = 15.0;
                            }
                            synthetic.setAccuracy((float) Math.min(
                                    5000.0,
                                    Math.max(1.0, accuracy)));
                            // Altitude is set only when valid; otherwise the Location has no
                            // altitude at all rather than 0.
                            final double alt = earliestGpsGroup.altitude;
                            if (GpsState.isValid(alt)) {
                                synthetic.setAltitude(alt);
                            }
                            final double speed = earliestGpsGroup.speed;
                            // Speed is set only when valid, non-negative and timed within 5000 ms.
                            // Example: 10 knots becomes about 5.144 m/s.
                            if (GpsState.isValid(speed) && speed >= 0.0
                                    && MainActivity.isWithinWindow(
                                    earliestGpsGroup.speedTime, preparationTime,
                                    5000L)) {
                                // knots to metres per second
                                synthetic.setSpeed((float) (
                                        speed
                                                * 0.514444444));
                            }
                            final double speedMeasurementCourse = earliestGpsGroup.course;
                            // The course becomes the bearing only when it is valid and its own
                            // time is within 5000 ms, so an old course isn't paired with a new
                            // position.
                            if (GpsState.isValid(
                                    speedMeasurementCourse)
                                    && MainActivity.isWithinWindow(
                                    earliestGpsGroup.courseTime, preparationTime,
                                    5000L)) {
                                synthetic.setBearing((float) speedMeasurementCourse);
                            }
                            // The synthetic fix goes to the same handleLocation entry point the
                            // activity uses for locations.
                            a.handleLocation(synthetic);
                        }
                    }
                    final FixCoordinates motionCompass =
                            a.formatter.coordinates;
                    // In heading source mode 2, trueHeading is used when fresh. Otherwise magneticHeading
                    // shifted by a.magneticDeclination is used. Each one needs its own timestamp
                    // inside the 5000 ms window.
                    if (a.headingSourceMode == 2) {
                        final double courseActual = motionCompass.trueHeading;
                        final double courseGrid = motionCompass.magneticHeading;
                        // NaN and time 0 mean no heading, which is what stays when neither heading
                        // is valid and fresh.
                        double courseDegrees = Double.NaN;
                        long courseTime = 0L;
                        if (GpsState.isValid(courseActual)
                                && MainActivity.isWithinWindow(motionCompass.trueHeadingTime, preparationTime,
                                5000L)) {
                            courseDegrees = courseActual;
                            courseTime = motionCompass.trueHeadingTime;
                        } else if (GpsState.isValid(courseGrid)
                                && MainActivity.isWithinWindow(motionCompass.magneticHeadingTime, preparationTime,
                                5000L)) {
                            // The declination is added with no wrap here. Example: magnetic 350
                            // and declination 15 gives 365, which HeadingState.normalizeDegrees is
                            // applied to below.
                            courseDegrees = courseGrid
                                    + a.magneticDeclination;
                            courseTime = motionCompass.magneticHeadingTime;
                        }
                        if (GpsState.isValid(courseDegrees)) {
                            final float gpsHeading = (float) courseDegrees;
                            // The heading is applied only when remainingTime gives a positive
                            // value; that value becomes the filter's headingTime.
                            final long bearingAccuracyTime =
                                    MainActivity.remainingTime(courseTime, preparationTime,
                                            updateElapsedTimeNanos);
                            final HeadingState bearingFilter = a.bearingFilter;
                            if (HeadingState.isFinite(gpsHeading)
                                    && bearingAccuracyTime > 0L) {
                                // heading, headingTime and hasHeading are set together, so readers
                                // of bearingFilter see a heading together with its time.
                                bearingFilter.heading =
                                        HeadingState.normalizeDegrees(
                                                gpsHeading);
                                bearingFilter.headingTime = bearingAccuracyTime;
                                bearingFilter.hasHeading = true;

                                // updateGpsState runs after the filter changes, and the map view,
                                // if any, is given anchorState.
                                a.updateGpsState(updateElapsedTimeNanos);
                                if (a.mapView != null) {
                                    a.mapView.setMotionState(
                                            a.anchorState);
                                }
                            }
                        }
                    }

                    // These three refreshes run after every merge, whether or not a location or
                    // heading was fed.
                    a.updateSpeed();
                    a.applyOverlayState();
                    a.updateNmeaViews();
                }
                return;
        }
    }
}
