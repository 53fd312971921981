/*
 * Handles the show event of a text-input dialog by replacing the click listener of its positive
 * button (id -1, BUTTON_POSITIVE) with DialogClickListener mode 0, which is given the activity,
 * the input field and the dialog. Setting the listener after show overrides the default handler
 * that closes the dialog on press.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ru.lordevio.navigation.MainActivity;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final android.widget.EditText inputField;

    public DialogShowListener4(MainActivity activity, AlertDialog dialog, android.widget.EditText inputField) {
        this.activity = activity;
        this.dialog = dialog;
        this.inputField = inputField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        final MainActivity activity = this.activity;
        activity.getClass();
        AlertDialog dialog = this.dialog;
        // getButton returns the button only once the dialog is shown, which is why this runs in
        // onShow.
        dialog.getButton(-1).setOnClickListener(new DialogClickListener(activity, this.inputField, dialog, 0));
    }
}
