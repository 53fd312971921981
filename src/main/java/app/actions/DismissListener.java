/*
 * Handles dialog dismissal for several owners chosen by kind, clearing the activity fields that
 * pointed at the dismissed dialog. Kinds 1 and up act only when the dismissed dialog is still the
 * one the activity tracks, so closing an older dialog does not reset newer state.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Activity activity;
    /**
     * The dialog this listener was attached for, compared by identity against the activity's
     * current fields.
     */
    public final AlertDialog dialog;

    public DismissListener(Activity activity, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                AlertDialog d = dialog;
                // Every dismissed dialog is dropped from dialogList and viewCache, whether or not
                // it is the anchor.
                activity.dialogList.remove(d);
                activity.viewCache.remove(d);
                // Only the dialog held as anchorDialog owns the preview audio and these widgets.
                // Dismissing any other dialog leaves them alone.
                if (d == activity.anchorDialog) {
                    activity.stopPreviewAudio();
                    activity.anchorDialog = null;
                    activity.modeSpinner = null;
                    activity.actionButton = null;
                    activity.secondaryButton = null;
                    activity.melodies.clear();
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.activity;
                if (activity.collisionDialog == dialog) {
                    // Runs only for the collision dialog that is still registered.
                    activity.dismissDialog(false);
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.activity;
                if (activity.folderDialog == dialog) {
                    activity.folderDialog = null;
                    activity.statusText = null;
                }
                break;
            }
            default: {
                CommerceActivity activity = (CommerceActivity) this.activity;
                if (activity.dialog == dialog) {
                    activity.dialog = null;
                    // A rebuild requested while the dialog was open happens now, once, and is
                    // skipped if the activity was destroyed. The flag is cleared before buildUi
                    // runs.
                    if (activity.dialogRecreate && !activity.destroyed) {
                        activity.dialogRecreate = false;
                        activity.buildUi();
                    }
                }
            }
        }
    }
}
