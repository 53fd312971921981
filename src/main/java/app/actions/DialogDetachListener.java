/*
 * Notifies the activity when a dialog's view leaves the window, passing the dialog it was built
 * with, then unregisters itself so each registration reports at most one detach.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;

import ru.lordevio.navigation.MainActivity;

public final class DialogDetachListener implements View.OnAttachStateChangeListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDetachListener(MainActivity mainActivity, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        this.activity.onDialogDetached(this.dialog);
        // Removing itself here keeps later re-attach and detach cycles of the same view from
        // calling onDialogDetached again for an already-handled dialog.
        view.removeOnAttachStateChangeListener(this);
    }
}
