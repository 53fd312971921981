/*
 * Clears the activity's dialog state when a dialog closes, but only while that dialog is still the
 * activity's active one. Dismissing an older dialog after a newer one opened therefore leaves the
 * newer dialog's state untouched.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.gauge.ClampedScrollView;

import ru.lordevio.navigation.MainActivity;

/** Clears dialog-owned references only if the same dialog is still active. */
public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final ClampedScrollView scrollView;

    public DialogDismissListener2(MainActivity activity, AlertDialog dialog, ClampedScrollView scrollView) {
        this.activity = activity;
        this.dialog = dialog;
        this.scrollView = scrollView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity main = activity;
        // Uses an identity comparison. The page name resets to empty, and the scroll view is
        // cleared only if it is the same one created with this dialog.
        if (main.activeDialog == dialog) {
            main.activeDialog = null;
            main.currentPage = "";
            if (main.scrollView == scrollView) {
                main.scrollView = null;
            }
        }
    }
}
