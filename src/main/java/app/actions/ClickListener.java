/*
 * Implements several dialog button handlers behind one OnClickListener, choosing the behaviour by
 * kind and casting the generic payload, secondView and extra fields to what each handler needs.
 * Kinds 0 and 1 act on MainActivity: one refreshes an interval label while keeping the scroll
 * position, the other checks a repeated password before starting a user data operation on a new
 * vault file. The remaining kinds act on CommerceActivity. They validate the typed input, dismiss
 * the dialog, and pass a ServiceTask and a MapLoadTask to runInBackground with a progress message.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import app.ais.MapUtils;
import app.commerce.fetch.DeviceInfo;
import app.commerce.tasks.MapLoadTask;
import app.gauge.ClampedScrollView;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object payload;
    /**
     * Typed as KeyEvent.Callback so it can hold either a view or a dialog: a TextView or EditText
     * in kinds 0, 1 and 3, and an AlertDialog in kind 2.
     */
    public final KeyEvent.Callback secondView;
    public final Object extra;

    public ClickListener(Activity activity, Object payload, KeyEvent.Callback secondView, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.secondView = secondView;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        Object extra = this.extra;
        KeyEvent.Callback secondView = this.secondView;
        Object payload = this.payload;
        Activity host = this.activity;
        switch (kind) {
            case 0: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) host;
                ClampedScrollView scrollView = activity.scrollView;
                // The offset is captured before finish runs and the label changes. It is then
                // reapplied at once and again through a posted MainActivityTask2, but only while
                // the activity still holds the same non-null scroll view.
                int scrollY = (scrollView == null) ? 0 : scrollView.getScrollY();
                Runnable finish = (Runnable) payload;
                if (finish != null) {
                    finish.run();
                }
                String interval = ((LabelProvider) extra).getSummary();
                TextView label = (TextView) secondView;
                label.setText(interval != null ? interval : "");
                if (activity.scrollView == scrollView && scrollView != null) {
                    scrollView.scrollTo(0, scrollY);
                    scrollView.post(new MainActivityTask2(activity, scrollView, scrollY, 1));
                }
                break;
            }
            case 1: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MainActivity activity = (MainActivity) host;
                // Both fields are read as char arrays so they can be wiped. The repeated copy is
                // zeroed at once, and the password is zeroed on every path except the hand-off,
                // where startUserDataOperation receives the array itself.
                char[] password = MainActivity.takeTextChars((EditText) payload);
                char[] repeated = MainActivity.takeTextChars((EditText) secondView);
                boolean same = Arrays.equals(password, repeated);
                Arrays.fill(repeated, '\0');
                // Accepts only matching passwords of 8 to 256 characters. For example, a matching
                // 7-character entry shows the length message, while any mismatch shows the
                // mismatch message whatever the length.
                if (same && password.length >= 8 && password.length <= 256) {
                    ((AlertDialog) extra).dismiss();
                    File vault;
                    try {
                        vault = activity.createVaultFile();
                    } catch (IOException exception) {
                        Arrays.fill(password, '\0');
                        Toast.makeText(activity, "Не удалось подготовить каталог защищённых архивов", Toast.LENGTH_LONG).show();
                        // Leaves the switch without starting the operation, because the vault file
                        // could not be created.
                        break;
                    }
                    activity.startUserDataOperation(null, vault, password, true);
                } else {
                    Arrays.fill(password, '\0');
                    Toast.makeText(activity, same ? "Пароль должен содержать от 8 до 256 символов" : "Пароли не совпадают", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 2: {
                int color = CommerceActivity.bgColor;
                CommerceActivity activity = (CommerceActivity) host;
                EditText confirmation = (EditText) payload;
                String password = confirmation.getText().toString();
                // An empty password only sets a field error and leaves the dialog open. Otherwise
                // the field is cleared before dismissal, and the password goes to ServiceTask kind
                // 2 along with the DeviceInfo.
                if (password.isEmpty()) {
                    confirmation.setError("Введите текущий пароль");
                } else {
                    confirmation.setText("");
                    ((AlertDialog) secondView).dismiss();
                    activity.runInBackground("Отвязываем устройство...",
                            new ServiceTask(activity, (DeviceInfo) extra, password, 2),
                            new MapLoadTask(activity, 5), null);
                }
                break;
            }
            default: {
                int color = CommerceActivity.bgColor;
                CommerceActivity activity = (CommerceActivity) host;
                EditText emailField = (EditText) payload;
                String email = emailField.getText().toString();
                // Trimmed and lower-cased with Locale.US, so device locale rules such as the
                // Turkish dotted i cannot alter the address before validation.
                email = email == null ? "" : email.trim().toLowerCase(Locale.US);
                EditText passwordField = (EditText) secondView;
                String password = passwordField.getText().toString();
                if (!MapUtils.isValidEmail(email)) {
                    emailField.setError("Проверьте адрес e-mail");
                } else if (password.length() == 0 || password.length() > 256) {
                    passwordField.setError("Проверьте пароль");
                } else {
                    ((AlertDialog) extra).dismiss();
                    activity.runInBackground("Выполняем вход...",
                            new ServiceTask((Activity) activity, email, (Object) password, 3),
                            new MapLoadTask(activity, 6), null);
                }
            }
        }
    }
}
