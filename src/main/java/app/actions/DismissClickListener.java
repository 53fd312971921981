/*
 * Closes the host's open panels on click and then runs an optional follow-up, with kind deciding
 * how a missing callback is handled.
 */
package app.actions;

import android.view.View;

import ru.lordevio.navigation.MainActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final Runnable callback;
    public final int kind;

    public final MainActivity host;

    public DismissClickListener(int kind, Runnable callback, MainActivity activity) {
        this.kind = kind;
        this.host = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        Runnable r = this.callback;
        MainActivity activity = this.host;
        switch (this.kind) {
            case 0: {
                // Kind 0 and the default tolerate a null callback, but kind 1 runs it
                // unconditionally, so callers using kind 1 must supply one.
                activity.dismissPanels();
                if (r != null) r.run();
                return;
            }
            case 1: {
                activity.dismissPanels();
                r.run();
                return;
            }
            default: {
                activity.dismissPanels();
                // With no callback, the default kind clears the host's selection instead.
                if (r != null) r.run();
                else activity.clearSelection();
                return;
            }
        }
    }
}
