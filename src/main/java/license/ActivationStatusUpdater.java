/*
 * Runnable that writes activation output to the activity's views, so it must run on the UI thread.
 * Mode 0 sets the status text in a teal colour. Mode 1 hides the progress bar, marks the status as
 * not done and shows a failure dialog with the message. Any other mode shows a success dialog that
 * cannot be dismissed without its button, which hands off to DialogButtonListener in mode 1.
 */
package license;

import android.app.AlertDialog;
import android.graphics.Color;

import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;
import app.commerce.tasks.DialogButtonListener;

/**
 * Status and completion/failure output for the activation client.
 */
public final class ActivationStatusUpdater implements Runnable {

    public final int mode;
    public final PhoneActivationClientActivity activity;
    public final String message;

    public ActivationStatusUpdater(
            PhoneActivationClientActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        final String message = this.message;
        final PhoneActivationClientActivity a = this.activity;
        switch (mode) {
            case 0:
                a.statusText.setText(message);
                // RGB 0, 105, 92 is the colour used for in-progress status text.
                a.statusText.setTextColor(
                        Color.rgb(0, 0x69, 0x5C));
                break;
            case 1: {
                // The failure branch only updates the progress bar, the status text and the dialog
                // here; busy and the input states set at start are not touched.
                a.progressBar.setVisibility(android.view.View.GONE);
                a.statusText.setText("Не выполнено");
                final AlertDialog.Builder dlg =
                        new AlertDialog.Builder(a);
                dlg.setTitle("Активация не выполнена");
                dlg.setMessage(message);
                dlg.setPositiveButton("ОК", null);
                dlg.show();
                break;
            }
            default: {
                // Success: the dialog cannot be cancelled; its button
                // is handled by DialogButtonListener.
                final DialogButtonListener restarter =
                        new DialogButtonListener(
                                a, 1);
                final AlertDialog.Builder dlg =
                        new AlertDialog.Builder(a);
                dlg.setTitle("Активация завершена");
                dlg.setMessage(message);
                dlg.setPositiveButton("ОК", restarter);
                // Blocks back-press and outside taps, so the only way out is the OK button and its
                // listener.
                dlg.setCancelable(false);
                dlg.show();
                break;
            }
        }
    }
}
