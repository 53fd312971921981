/*
 * Runs a stored Runnable when a dialog button or item is clicked, whichever one was chosen. The
 * mode decides whether a null action is tolerated.
 */
package app.actions;

import android.content.DialogInterface;

import ru.lordevio.navigation.MainActivity;

/** Runs a stored action from a dialog callback. */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0, 2, 5 and 6 skip a null action. Modes 1, 3 and 4, and any other value, call it
        // directly, so a null action there throws NullPointerException.
        switch (mode) {
            case 6:
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                if (action != null) action.run();
                return;
            default:
                float[] speeds2 = MainActivity.PLAYBACK_SPEEDS;
                action.run();
                return;
            case 4:
                float[] speeds3 = MainActivity.PLAYBACK_SPEEDS;
                action.run();
                return;
            case 3:
                float[] speeds4 = MainActivity.PLAYBACK_SPEEDS;
                action.run();
                return;
            case 2:
                float[] speeds5 = MainActivity.PLAYBACK_SPEEDS;
                if (action != null) action.run();
                return;
            case 5:
                float[] speeds6 = MainActivity.PLAYBACK_SPEEDS;
                if (action != null) action.run();
                return;
            case 1:
                float[] speeds7 = MainActivity.PLAYBACK_SPEEDS;
                action.run();
                return;
            case 0:
                float[] speeds8 = MainActivity.PLAYBACK_SPEEDS;
                if (action != null) action.run();
                return;
        }
    }
}
