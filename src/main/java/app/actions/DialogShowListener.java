/*
 * Wires a shown AlertDialog's buttons to custom actions. onShow takes the buttons from the stored
 * dialog rather than from the parameter and gives each one a DialogActionListener3 with a code.
 * Mode 0 wires the positive and neutral buttons to codes 0 and 1, and any other mode wires the
 * negative and positive buttons to codes 2 and 3.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.lordevio.navigation.MainActivity;

/**
 * Replaces a dialog's button click handlers once it is shown, so the buttons run custom actions.
 *  0: positive and neutral buttons
 *  otherwise: negative and positive buttons
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogShowListener(MainActivity activityValue, AlertDialog dialogValue, int modeValue) {
        mode = modeValue;
        activity = activityValue;
        dialog = dialogValue;
    }

    @Override
    public final void onShow(DialogInterface d) {
        final AlertDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Buttons exist only once the dialog is shown, hence the wait for onShow; a
                // listener set on the button view replaces the dialog's own click handling, which
                // would otherwise dismiss the dialog after the click.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new DialogActionListener3(activity, dialog, 0));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(new DialogActionListener3(activity, dialog, 1));
                return;
            default:
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(new DialogActionListener3(activity, dialog, 2));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new DialogActionListener3(activity, dialog, 3));
                return;
        }
    }
}
