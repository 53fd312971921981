/*
 * Immutable pair of an alert dialog and the index value it reports as which.
 */
package app.actions;

import android.app.AlertDialog;

public final class DialogHandle {
    public final AlertDialog dialog;
    public final int which;
    public DialogHandle(AlertDialog dialog, int which) { this.dialog = dialog; this.which = which; }
}
