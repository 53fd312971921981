/*
 * Handles taps on the phone activation screen, with the integer mode choosing the action: 0 starts
 * an activation, 1 finishes the activity, and any other value dismisses an alert dialog. For mode
 * 0 the host and code are validated first, and any failure shows an alert and returns with nothing
 * changed. On success the host is saved to preferences, the inputs are locked and the busy flag is
 * set. A status update and a daemon BackgroundTask thread are then started with the host and
 * digits.
 */
package license;

import android.app.AlertDialog;
import android.view.View;

import app.actions.BackgroundTask;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;

/**
 * Activation-client tap handlers.
 */
public final class ActivationClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick, and so which type target must be cast to: the activity for 0
     * and 1, an AlertDialog otherwise.
     */
    public final int mode;
    public final Object target;

    public ActivationClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                final PhoneActivationClientActivity a =
                        (PhoneActivationClientActivity) target;
                // Ignores taps while an activation is running, since busy is set below before the
                // worker thread starts.
                if (a.busy) {
                    return;
                }
                final String host = a.hostInput.getText().toString().trim();
                // Keeps only digits, so "1234-5678 9012" becomes the 12 characters checked below.
                final String digits = a.codeInput.getText().toString()
                        .replaceAll("[^0-9]", "");
                // Host shape: four dot-separated parts of one to three
                // characters, each parsing to a number not above 255.
                boolean hostOk;
                // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and
                // fails the count check.
                final String[] octets = host.split("\\.", -1);
                hostOk = (octets.length == 4);
                if (hostOk) {
                    for (String octet : octets) {
                        try {
                            // Empty or over-long parts become 256 so they fail the range test
                            // without parsing, for example "0100" gives 256 and is rejected.
                            int v0 = (octet.length() == 0 || octet.length() > 3)
                                    ? 256 : Integer.parseInt(octet);
                            if (v0 > 255) {
                                hostOk = false;
                                break;
                            }
                        } catch (NumberFormatException ex) {
                            hostOk = false;
                            break;
                        }
                    }
                }
                if (!hostOk) {
                    final AlertDialog.Builder d =
                            new AlertDialog.Builder(a);
                    d.setTitle("Проверьте данные");
                    d.setMessage("Введите адрес из четырёх чисел, например 192.168.1.10");
                    d.setPositiveButton("ОК", null);
                    d.show();
                    return;
                }
                // Single-use code: exactly 12 digits. Validate before
                // entering the busy state.
                if (digits.length() != 12) {
                    final AlertDialog.Builder d =
                            new AlertDialog.Builder(a);
                    d.setTitle("Проверьте данные");
                    d.setMessage("Одноразовый код должен содержать 12 цифр");
                    d.setPositiveButton("ОК", null);
                    d.show();
                    return;
                }
                // Remember the host (not the one-time code) for next time.
                a.getSharedPreferences("phone-activation-client", 0).edit()
                        .putString("last-owner-host", host).apply();
                // Clear the one-time code once the activation starts.
                a.codeInput.setText("");
                // Everything from here runs only after both checks pass, so a rejected input
                // leaves the screen editable.
                a.busy = true;
                a.state = -1;
                a.connectButton.setEnabled(false);
                a.hostInput.setEnabled(false);
                a.codeInput.setEnabled(false);
                a.progressBar.setProgress(0);
                a.progressBar.setVisibility(android.view.View.VISIBLE);
                // Keep the screen on for the whole activation.
                a.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Mode 0 of ActivationStatusUpdater writes this text as the status line.
                a.runOnUiThread(new ActivationStatusUpdater(
                        a, "Защищённое подключение...",
                        0));
                final Thread t = new Thread(
                        new BackgroundTask(
                                a, host, digits, 14),
                        "phone-office-activation");
                // As a daemon, the worker thread does not keep the VM alive on its own.
                t.setDaemon(true);
                t.start();
                break;
            }
            case 1:
                ((PhoneActivationClientActivity) target).finish();
                break;
            default:
                ((AlertDialog) target).dismiss();
                break;
        }
    }
}
