/*
 * Handles a click for one of two dialog flows, chosen by kind. Kind 0 checks a password typed into
 * an EditText against a digest from MainActivity, then either opens device settings or counts a
 * failure. Any other kind points a CommerceActivity at a chosen product and its latest offer and
 * rebuilds its UI. The host, payload and target are plain Objects cast inside onClick, so callers
 * must pass what each branch expects: for kind 0 a MainActivity, an EditText and an AlertDialog;
 * otherwise a CommerceActivity, a String product id and a List.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class DialogClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 is the password check, and every other value is the
     * commerce branch.
     */
    public final int kind;

    public final Object payload;
    public final Activity host;
    public final Object target;

    public DialogClickListener(Activity activity, Object payload, Object target, int kind) {
        this.kind = kind;
        this.host = activity;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object o1 = this.target;
        Activity activity = this.host;
        Object o2 = this.payload;
        switch (this.kind) {
            case 0: {
                // Compares the SHA-256 of the typed password with the stored hash; five misses lock the login for a minute.
                ru.lordevio.navigation.MainActivity mainActivity = (ru.lordevio.navigation.MainActivity) activity;
                EditText editText = (EditText) o2;
                String value = editText.getText().toString();
                // The field is cleared as soon as it is read, so after a failed attempt it is
                // empty with the error shown.
                editText.getText().clear();
                boolean matches = false;
                if (value != null) {
                    byte[] candidateDigest = null;
                    byte[] entered = null;
                    byte[] expected = null;
                    // Any exception from hashing or from hexToBytes leaves matches false, so the
                    // attempt counts as a failure.
                    try {
                        expected = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
                        candidateDigest = expected;
                        entered = MainActivity.hexToBytes();
                        // MessageDigest.isEqual returns false when the lengths differ, so a stored
                        // value of the wrong size simply fails the check.
                        matches = MessageDigest.isEqual(expected, entered);
                    } catch (Exception ignored) {
                    } finally {
                        // Runs whether the comparison succeeded or threw, so no digest bytes stay
                        // in memory after the click.
                        if (expected != null) Arrays.fill(expected, (byte) 0);
                        if (candidateDigest != null) Arrays.fill(candidateDigest, (byte) 0);
                        if (entered != null) Arrays.fill(entered, (byte) 0);
                    }
                }
                AlertDialog dialog = (AlertDialog) o1;
                if (!matches) {
                    // counter holds consecutive failures. Attempts one to four only set the field
                    // error. The fifth resets counter to 0, closes the dialog and shows the
                    // lockout toast instead.
                    mainActivity.counter = mainActivity.counter + 1;
                    if (mainActivity.counter >= 5) {
                        mainActivity.counter = 0;
                        // Stores the lockout end as an elapsedRealtime deadline 60 000 ms ahead;
                        // that clock keeps counting through wall-clock changes.
                        mainActivity.elapsed = SystemClock.elapsedRealtime() + 60_000L;
                        dialog.dismiss();
                        Toast.makeText(mainActivity, "Служебный вход заблокирован на 60 секунд", Toast.LENGTH_LONG).show();
                        return;
                    }
                    editText.setError("Неверный пароль");
                    return;
                }
                // Success clears both the failure count and any lockout deadline before the dialog
                // closes and the settings screen is built.
                mainActivity.counter = 0;
                mainActivity.elapsed = 0L;
                dialog.dismiss();
                mainActivity.dismissPanels();
                mainActivity.buildDeviceSettings();
                return;
            }
            default: {
                ru.lordevio.navigation.commerce.CommerceActivity commerceActivity = (ru.lordevio.navigation.commerce.CommerceActivity) activity;
                // Sets productId and offerId before buildUi so the rebuilt screen uses them.
                // Resetting scrollY to 0 starts the new view at the top.
                commerceActivity.productId = (String) o2;
                commerceActivity.offerId = ru.lordevio.navigation.commerce.CommerceActivity.latestOffer((List) o1).id;
                commerceActivity.scrollY = 0;
                commerceActivity.buildUi();
                return;
            }
        }
    }
}
