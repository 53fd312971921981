/*
 * Runs a stored Runnable when the dialog it is attached to is cancelled, for example by the back
 * button or a touch outside the dialog.
 */
package app.actions;

import android.content.DialogInterface;

import ru.lordevio.navigation.MainActivity;

/** Runs the stored action when a dialog is cancelled. */
public final class RunnableCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Runnable action;

    public RunnableCancelListener(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Modes 0 and 1 run the action directly. Any other mode casts it to ActionRunnable4 first,
        // so for those modes the action must be an ActionRunnable4 or a ClassCastException is
        // thrown.
        switch (mode) {
            case 1:
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                action.run();
                return;
            default:
                float[] speeds2 = MainActivity.PLAYBACK_SPEEDS;
                ((ActionRunnable4) action).run();
                return;
            case 0:
                float[] speeds3 = MainActivity.PLAYBACK_SPEEDS;
                action.run();
                return;
        }
    }
}
