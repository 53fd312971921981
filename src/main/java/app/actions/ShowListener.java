/*
 * Wires the positive button of a shown AlertDialog to a DialogActionListener2, choosing by kind
 * between a track-file-filter variant and a Uri-and-File variant. Setting the listener on the
 * button itself replaces the dialog's default click handling, so pressing it no longer dismisses
 * the dialog automatically.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;

import ru.lordevio.navigation.MainActivity;

public final class ShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText text;
    public final Object firstArg;
    public final Object secondArg;

    public ShowListener(MainActivity activity, AlertDialog dialog, EditText text, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onShow(DialogInterface di) {
        Object secondArg = this.secondArg;
        Object firstArg = this.firstArg;
        switch (kind) {
            case 0: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = this.activity;
                AlertDialog dialog = this.dialog;
                // getButton(-1) is DialogInterface.BUTTON_POSITIVE. The button exists only once
                // the dialog is shown, which is why this runs in onShow.
                dialog.getButton(-1).setOnClickListener(
                        new DialogActionListener2(activity, text, (TrackFileFilter) firstArg, dialog, (Runnable) secondArg));
                break;
            }
            default: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = this.activity;
                AlertDialog dialog = this.dialog;
                // Same positive-button wiring, with firstArg as the Uri and secondArg as the File.
                dialog.getButton(-1).setOnClickListener(
                        new DialogActionListener2(activity, text, dialog, (Uri) firstArg, (File) secondArg));
            }
        }
    }
}
