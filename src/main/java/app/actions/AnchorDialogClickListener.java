/*
 * Handles the confirm button of the anchor-watch dialog. It reads the radius, the small and big
 * distances and two headings, and checks them in that order. The first field that fails gets an
 * error and the handler returns with nothing changed. Otherwise the sector, the alarm options and
 * the siren choice are written into the activity and its route journal and saved. The anchor
 * checkbox and the journal's reference state then decide the outcome: switch anchor control off,
 * update the existing anchorage, or set a new anchor at the sensor position, asking first when the
 * fix is not recent.
 */
package app.actions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.geo.LatLng;
import app.track.NavigationJournal;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.R;

public final class AnchorDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final CheckBox anchorCheck;
    /**
     * Only flags[0] is read, as the extended-mode flag. The array is read at click time, so a
     * change to that element after construction is seen.
     */
    public final boolean[] flags;
    public final EditText radiusField;
    public final EditText distanceField;
    public final EditText bigDistanceField;
    public final EditText headingField;
    public final EditText secondHeadingField;
    /**
     * Passed unchanged to every parseAnchorDistance call, so all three distance fields are read
     * with the same scale.
     */
    public final int scale;
    public final CheckBox extendedCheck;
    public final CheckBox controlCheck;
    public final Spinner anchorSpinner;
    public final CheckBox confirmCheck;

    public AnchorDialogClickListener(MainActivity activity, AlertDialog dialog, CheckBox anchorCheck, boolean[] flags, EditText radiusField, EditText distanceField, EditText bigDistanceField, EditText headingField, EditText secondHeadingField, int scale, CheckBox extendedCheck, CheckBox controlCheck, Spinner anchorSpinner, CheckBox confirmCheck) {
        this.activity = activity;
        this.dialog = dialog;
        this.anchorCheck = anchorCheck;
        this.flags = flags;
        this.radiusField = radiusField;
        this.distanceField = distanceField;
        this.bigDistanceField = bigDistanceField;
        this.headingField = headingField;
        this.secondHeadingField = secondHeadingField;
        this.scale = scale;
        this.extendedCheck = extendedCheck;
        this.controlCheck = controlCheck;
        this.anchorSpinner = anchorSpinner;
        this.confirmCheck = confirmCheck;
    }

    /**
     * All widget states are captured before any validation. Validation failures return early and
     * leave the dialog open. From the journal updates onward, every path saves the preferences
     * before it branches on the anchor checkbox.
     */
    @Override
    public final void onClick(View view) {
        EditText radius = radiusField;

        EditText distance = distanceField;

        EditText bigDistance = bigDistanceField;

        EditText heading = headingField;

        EditText secondHeading = secondHeadingField;

        int scale = this.scale;

        float[] speeds = MainActivity.PLAYBACK_SPEEDS;

        MainActivity activity = this.activity;

        activity.getClass();
        boolean checked = anchorCheck.isChecked();

        boolean extended =
                flags[0];

        boolean extendedChecked =
                extendedCheck.isChecked();

        boolean controlChecked =
                controlCheck.isChecked();

        RoutePoint selected =
                activity.getSelectedSiren(anchorSpinner);

        boolean confirmChecked =
                confirmCheck.isChecked();

        // Extended mode needs permission level 2. If that is refused, nothing is validated, saved
        // or dismissed.
        if (extended && !activity.requirePermission(2, "Расширенный режим якоря")) return;

        double radiusValue;

        // The radius must parse and lie in 10..5000 inclusive. An out-of-range value is turned
        // into a NumberFormatException so it takes the same error path as bad text: 5 or 6000 both
        // put rangeErrorText on the radius field.
        try {
            radiusValue =
                    MainActivity.parseAnchorDistance(
                            radius,
                            scale
                    );

            if (radiusValue < 10d
                    || radiusValue > 5000d) {

                throw new NumberFormatException(
                        "anchor radius out of range"
                );
            }

        } catch (NumberFormatException ignored) {
            radius.setError(
                    activity.rangeErrorText()
            );

            return;
        }

        double distanceValue;

        // The small distance has the same inclusive 10..5000 range as the radius, with the error
        // on its own field.
        try {
            distanceValue =
                    MainActivity
                            .parseAnchorDistance(
                                    distance,
                                    scale
                            );

            if (distanceValue < 10d
                    || distanceValue
                    > 5000d) {

                throw new NumberFormatException(
                        "small anchor distance out of range"
                );
            }

        } catch (NumberFormatException ignored) {
            distance.setError(
                    activity.rangeErrorText()
            );

            return;
        }

        double bigDistanceValue;

        // The big distance is checked for the same range before it is compared with the small one
        // below.
        try {
            bigDistanceValue =
                    MainActivity
                            .parseAnchorDistance(
                                    bigDistance,
                                    scale
                            );

            if (bigDistanceValue < 10d
                    || bigDistanceValue
                    > 5000d) {

                throw new NumberFormatException(
                        "big anchor distance out of range"
                );
            }

        } catch (NumberFormatException ignored) {
            bigDistance.setError(
                    activity.rangeErrorText()
            );

            return;
        }

        // Equal distances are allowed: small 200 with big 200 passes, while small 300 with big 200
        // marks the big field.
        if (bigDistanceValue
                < distanceValue) {

            bigDistance.setError(
                    "Не меньше малой дистанции"
            );

            return;
        }

        float headingValue;
        try {
            // Any NumberFormatException from parseAnchorAngle marks the field with the
            // degree-range text. The range itself is enforced inside parseAnchorAngle.
            headingValue =
                    MainActivity.parseAnchorAngle(
                            heading
                    );

        } catch (NumberFormatException ignored) {

            heading.setError(
                    "От 0° до 360°"
            );

            return;
        }

        float secondHeadingValue;

        try {
            secondHeadingValue =
                    MainActivity
                            .parseAnchorAngle(
                                    secondHeading
                            );

        } catch (NumberFormatException ignored) {

            secondHeading.setError(
                    "От 0° до 360°"
            );

            return;
        }

        // Every field is valid from here on, and the settings below are applied before the anchor
        // branch is chosen.
        NavigationJournal route = activity.route;

        float radiusFloat = (float) radiusValue;

        // Only finite radius values replace the stored one
        if (!Float.isNaN(radiusFloat) && !Float.isInfinite(radiusFloat)) {
            route.defaultRadius = NavigationJournal.clampRadius(radiusFloat);
        }

        // The sector takes the small and big distances, both headings and the extended flag,
        // narrowed to float.
        activity.route.setSector(
                (float) distanceValue,
                (float) bigDistanceValue,
                headingValue,
                secondHeadingValue,
                extended
        );

        activity.route.alarmEnabled =
                extendedChecked;

        // Turning the alarm checkbox off also clears offRoute; turning it on leaves offRoute as it
        // was.
        if (!extendedChecked) {
            activity.route.offRoute =
                    false;
        }

        activity.anchorPositionAlerts =
                controlChecked;

        // With no siren selected, a default point of type 0 with an empty description is used.
        // That gives sound mode sanitizeMode(0) and an empty custom file, because isDetailed needs
        // type 4.
        RoutePoint chosen =
                selected != null
                        ? selected
                        : new RoutePoint(
                        0,
                        "Сирена 1",
                        ""
                );

        activity.anchorAlarmSound =
                MainActivity.sanitizeMode(
                        chosen.type
                );

        // A custom sound file is stored only for a type-4 choice with a non-empty description; any
        // other choice stores "".
        activity.anchorAlarmCustomFile =
                chosen.isDetailed()
                        ? chosen.description
                        : "";

        activity.anchorAlarmVibration =
                confirmChecked;

        // Saving happens before the branches below, so the options persist even when control is
        // switched off or the position check fails.
        activity.saveMfdPreferences();

        Dialog dlg = dialog;
        // Unchecked anchor: both journal flags are cleared, alerts are stopped, the anchor is
        // reset, the map is refreshed and the panel hidden before the dialog closes.
        if (!checked) {

            activity.route.anchored =
                    false;

            activity.route.offRoute =
                    false;

            activity.stopAlerts();

            activity.resetAnchor();

            activity.refreshMapView();

            activity.setPanelVisible(
                    false
            );

            dlg.dismiss();

            Toast.makeText(
                    activity,
                    "Контроль якоря отключён",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // An existing reference keeps its position and only picks up the new parameters; no new
        // anchor point is taken.
        if (activity.route.hasReference()) {

            activity.refreshMapView();

            activity.resetAnchor();

            activity.setPanelVisible(
                    false
            );

            dlg.dismiss();

            Toast.makeText(
                    activity,
                    "Параметры якорной стоянки обновлены",
                    Toast.LENGTH_SHORT
            ).show();

            return;
        }

        // Without a valid fix the dialog stays open, with the error on the radius field and a long
        // toast, so the user can retry.
        if (!activity.hasValidFix()) {

            radius.setError(
                    "Нет актуальной позиции судна"
            );

            Toast.makeText(
                    activity,
                    "Нет актуальной позиции судна",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // The anchor point is the sensor position currently held in anchorState.
        LatLng anchorPoint =
                activity.anchorState.sensor;

        boolean recent =
                MainActivity.isRecentFix(
                        activity.fallbackLocation
                );

        // The dialog is closed before either path, so the warning dialog below never stacks on top
        // of it.
        dlg.dismiss();

        if (!recent) {

            // A fallback position that is not recent needs explicit consent. Cancel gets
            // DialogActionListener with 0, and the positive button gets a listener carrying the
            // captured anchor point.
            AlertDialog alarmDialog =
                    new AlertDialog.Builder(
                            activity,
                            R.style.AppAlarmDialogTheme
                    )
                            .setTitle(
                                    "Нет надёжной спутниковой позиции"
                            )
                            .setMessage(
                                    "Сейчас используется менее точная позиция."
                                            + " Контроль срыва якоря "
                                            + "может сработать неверно."
                            )
                            .setNegativeButton(
                                    "Отмена",
                                    new DialogActionListener(
                                            activity, 0
                                    )
                            )
                            .setPositiveButton(
                                    "Поставить всё равно",
                                    new DialogClickListener2(
                                            activity,
                                            anchorPoint,
                                            0
                                    )
                            ).create();

            alarmDialog.show();

            // The warning dialog is registered with trackDialog right after it is shown.
            activity.trackDialog(
                    alarmDialog
            );

        } else {

            // A recent fix sets the anchor straight away at the captured point, passing true.
            activity.setAnchor(
                    anchorPoint,
                    true
            );
        }
    }
}
