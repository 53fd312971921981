/*
 * Re-lays out the activity's overlays for the given layout when run. Kind 0 also lays out the
 * panel and walks the activity's two dialog lists. In each list it drops entries whose dialog is
 * null or no longer showing, and it refits, or restyles and repositions, the rest. Other kinds
 * only re-lay out the overlays.
 */
package app.actions;

import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.gauge.DialogWindowHelper;
import ru.lordevio.navigation.MainActivity;

/**
 * Re-lays out the overlays and, for kind 0, refits the open dialogs and drops closed ones.
 */
public final class DialogRefreshTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int kind;

    public DialogRefreshTask(MainActivity activity, LinearLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.layoutOverlays(layout);
                activity.layoutPanel();
                ArrayList<AlertDialog> dialogs = activity.dialogList;
                // Walking from the end lets remove(i) shift only entries already visited, so none
                // is skipped. For example, removing index 2 of 4 leaves index 3 already handled,
                // and the loop continues at 1.
                for (int i = dialogs.size() - 1; i >= 0; i--) {
                    AlertDialog dialog = dialogs.get(i);
                    if (dialog == null || !dialog.isShowing()) dialogs.remove(i);
                    else activity.fitDialogWidth(dialog);
                }
                ArrayList<DialogHandle> anchored = activity.dialogStack;
                // The same backward walk; closed entries are pruned so later refreshes stop
                // positioning them.
                for (int i = anchored.size() - 1; i >= 0; i--) {
                    DialogHandle entry = anchored.get(i);
                    AlertDialog dialog = entry.dialog;
                    if (dialog == null || !dialog.isShowing()) anchored.remove(i);
                    else {
                        activity.styleDialogButtons(dialog);
                        FrameLayout container = activity.mapContainer;
                        // Each showing dialog is placed relative to the map container using the
                        // entry's which value, with a new SettingsItemHandler of kind 19 on every
                        // refresh.
                        DialogWindowHelper.positionDialog(activity, container, dialog, entry.which,
                                new SettingsItemHandler(activity, 19));
                    }
                }
                break;
            default:
                activity.layoutOverlays(layout);
                break;
        }
    }
}
