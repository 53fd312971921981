/*
 * Handles a dialog button press in one of two ways chosen by kind. Kind 0 casts the target to map
 * coordinates and passes them to the activity as the new anchor. Any other kind treats the target
 * as an open AlertDialog: it deletes the four diagnostic files under the shared diagnostics lock,
 * logs a cleared event, dismisses that dialog and shows a short toast.
 */
package app.actions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

/**
 * Dialog click listener that either sets the anchor at a map point (kind 0) or clears the local
 * diagnostic files and dismisses the given dialog.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object target; // the tapped map coordinates or the dialog to dismiss
    public final int kind;

    public DialogClickListener2(MainActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                activity.setAnchor((LatLng) target, false);
                break;
            default:
                Context context = activity;
                // For any non-zero kind the target must be an AlertDialog; any other object throws
                // ClassCastException here, before any file is touched.
                Dialog parentDialog = (AlertDialog) target;
                // Deleting the files, clearing ready and logging the marker event all happen under
                // DiagnosticsLog.lock, so other code that takes the same lock never runs between
                // these steps.
                synchronized (DiagnosticsLog.lock) {
                    File directory = DiagnosticsLog.diagnosticsDir(
                            context.getApplicationContext());
                    String[] names = {"events.log", "events.previous.log", "crash.pending", "last-crash.txt"};
                    for (String name : names) DiagnosticsLog.deleteFile(new File(directory, name));
                    DiagnosticsLog.ready = false;
                    DiagnosticsLog.logEvent(0L, 0L, "DIAGNOSTICS_CLEARED");
                }
                // Dismissal is skipped when no dialog was passed or when it has already closed.
                if (parentDialog != null && parentDialog.isShowing()) parentDialog.dismiss();
                Toast.makeText(context, "Локальные диагностические данные очищены",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
