/*
 * Closes its dialog on click and then reports the fixed choice to an optional IndexCallback, which
 * runs after the dialog is already dismissed; with a null listener the click only dismisses.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final IndexCallback listener;
    public final int choice;

    public void onClick(View v) {
        dialog.dismiss();
        if (listener != null) {
            listener.apply(choice);
        }
    }

    public DialogDismissListener(AlertDialog dialog, IndexCallback listener, int choice) {
        this.dialog = dialog;
        this.listener = listener;
        this.choice = choice;
    }
}
