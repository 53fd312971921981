/*
 * Hooks up the coordinate-entry click handling once the dialog appears. onShow fetches the
 * positive button and sets a CoordinateInputListener on it, passing the same dialog, input field,
 * starting coordinates, waypoint callback and activity.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ru.lordevio.navigation.MainActivity;

/**
 * Binds the coordinate input handler to the positive button of the coordinate-entry dialog
 * once the dialog is shown.
 */
public final class CoordinateDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final double latitude;
    public final double longitude;
    public final DoubleCallback waypoint;

    public CoordinateDialogListener(double latitude, double longitude, AlertDialog dialog,
            EditText input, DoubleCallback waypoint, MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.latitude = latitude;
        this.longitude = longitude;
        this.waypoint = waypoint;
    }

    @Override
    public void onShow(DialogInterface current) {
        // AlertDialog buttons exist only after the dialog is shown, which is why this is done in
        // onShow. Setting the listener directly on the button replaces the default handler that
        // would dismiss the dialog on click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                        new CoordinateInputListener(
                                latitude,
                                longitude,
                                dialog,
                                input,
                                waypoint,
                                activity));
    }
}
