/*
 * Serves as the confirm-button handler for three different dialogs, chosen by the constructor that
 * built it and recorded in mode. Mode 0 checks a protected-file password and starts a user-data
 * operation. Mode 1 parses a number into one vessel-guide setting and validates it. Mode 2 checks
 * the e-mail, the password and the document consents, then creates an account in the background.
 * The payload and callback fields hold different types per mode and are cast back in onClick, so
 * each mode must be built through its own constructor.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.ais.MapUtils;
import app.commerce.fetch.DocumentOption;
import app.commerce.tasks.MapLoadTask;
import app.route.VesselSettings;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class DialogActionListener2 implements View.OnClickListener {
    /**
     * Fixed by the constructor: 0 for the protected-file dialog, 1 for the guide-setting dialog, 2
     * for account creation.
     */
    public final int mode;
    public final Activity activity;
    public final EditText input;
    /**
     * Holds a Uri in mode 0, a TrackFileFilter in mode 1 and the password EditText in mode 2.
     */
    public final Object payload;
    /**
     * Holds a File in mode 0, the Runnable passed on after saving in mode 1, and the
     * document-to-CheckBox map in mode 2.
     */
    public final Object callback;
    public final AlertDialog dialog;

    public DialogActionListener2(MainActivity mainActivity, EditText editText, AlertDialog alertDialog, Uri uri, File file) {
        this.mode = 0;
        this.activity = mainActivity;
        this.input = editText;
        this.dialog = alertDialog;
        this.payload = uri;
        this.callback = file;
    }

    public DialogActionListener2(MainActivity mainActivity, EditText editText, TrackFileFilter trackFileFilter, AlertDialog alertDialog, Runnable runnable) {
        this.mode = 1;
        this.activity = mainActivity;
        this.input = editText;
        this.payload = trackFileFilter;
        this.dialog = alertDialog;
        this.callback = runnable;
    }

    public DialogActionListener2(CommerceActivity commerceActivity, EditText editText, EditText editText2, LinkedHashMap linkedHashMap, AlertDialog alertDialog) {
        this.mode = 2;
        this.activity = commerceActivity;
        this.input = editText;
        this.payload = editText2;
        this.callback = linkedHashMap;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog;
        String str;
        switch (this.mode) {
            case 1:
                Activity activity2 = this.activity;
                EditText editText2 = this.input;
                Object filter = this.payload;
                AlertDialog alertDialog = this.dialog;
                Runnable runnable = (Runnable) this.callback;
                MainActivity mainActivity = (MainActivity) activity2;
                float[] fArr2 = MainActivity.PLAYBACK_SPEEDS;
                mainActivity.getClass();
                double parseDouble;
                try {
                    // Trimming and swapping a comma for a dot accepts both decimal styles, so
                    // "12,5" parses as 12.5. Empty or non-numeric text throws and shows the field
                    // error.
                    parseDouble = Double.parseDouble(editText2.getText().toString().trim().replace(',', '.'));
                    // parseDouble accepts "NaN" and "Infinity", so non-finite results are sent
                    // through the same error path.
                    if (!Double.isFinite(parseDouble)) {
                        throw new NumberFormatException("non-finite auto guide value");
                    }
                } catch (NumberFormatException e) {
                    editText2.setError("Введите корректное число");
                    return;
                }
                VesselSettings settings = mainActivity.loadGuideSettings();
                // The filter kind picks which setting receives the value. Kinds 0 to 8 map to
                // specific fields, and any other kind, including negatives, writes beam.
                switch (((TrackFileFilter) filter).kind) {
                    case 0:
                        settings.corridorLight = parseDouble;
                        break;
                    case 1:
                        settings.underKeelClearance = parseDouble;
                        break;
                    case 2:
                        settings.airDraft = parseDouble;
                        break;
                    case 3:
                        settings.waterLevel = parseDouble;
                        break;
                    case 4:
                        settings.sideMargin = parseDouble;
                        break;
                    case 5:
                        settings.positionError = parseDouble;
                        break;
                    case 6:
                        settings.turnRadius = parseDouble;
                        break;
                    case 7:
                        settings.draft = parseDouble;
                        break;
                    case 8:
                        settings.heightMargin = parseDouble;
                        break;
                    default:
                        settings.beam = parseDouble;
                        break;
                }
                String validationMessage = settings.validationMessage();
                // A non-empty message means the changed settings failed validation. The dialog
                // stays open with the message on the field, and nothing is saved.
                if (validationMessage.length() != 0) {
                    editText2.setError(validationMessage);
                    return;
                }
                // Only a valid value reaches this point. The draft is saved first, then the dialog
                // closes and the depth settings open with the callback.
                mainActivity.saveAutoGuideDraft(settings);
                alertDialog.dismiss();
                mainActivity.showDepthSettings(runnable);
                return;
            case 2:
                Activity activity3 = this.activity;
                EditText editText3 = this.input;
                EditText editText4 = (EditText) this.payload;
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.callback;
                AlertDialog alertDialog2 = this.dialog;
                CommerceActivity commerceActivity = (CommerceActivity) activity3;
                int i2 = CommerceActivity.BLACK_COLOR;
                commerceActivity.getClass();
                String text = editText3.getText().toString();
                if (text == null) {
                    str = "";
                } else {
                    // The e-mail is trimmed and lower-cased with Locale.US, so the result does not
                    // depend on the device language.
                    str = text.trim().toLowerCase(Locale.US);
                }
                String password = editText4.getText().toString();
                if (!MapUtils.isValidEmail(str)) {
                    editText3.setError("Проверьте адрес e-mail");
                    return;
                } else if (password.codePointCount(0, password.length()) < 12 || password.codePointCount(0, password.length()) > 256) {
                    editText4.setError("Пароль должен содержать от 12 до 256 символов");
                    return;
                } else {
                    HashSet hashSet = new HashSet();
                    // The map's insertion order sets the checking order. The first required
                    // document left unchecked aborts with a toast. Checked optional documents add
                    // their keys; required documents never go into the set.
                    for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                        if (((DocumentOption) entry.getKey()).required && !((CheckBox) entry.getValue()).isChecked()) {
                            Toast.makeText(commerceActivity, "Примите обязательные документы", 1).show();
                            return;
                        } else if (!((DocumentOption) entry.getKey()).required && ((CheckBox) entry.getValue()).isChecked()) {
                            hashSet.add(((DocumentOption) entry.getKey()).key);
                        }
                    }
                    // The dialog closes only after every check passes. runInBackground then gets
                    // the progress text, an AccountCreateTask carrying the e-mail, the password
                    // and the chosen optional keys, and a MapLoadTask.
                    alertDialog2.dismiss();
                    commerceActivity.runInBackground("Создаём аккаунт...", new AccountCreateTask(commerceActivity, str, password, hashSet), new MapLoadTask(commerceActivity, 9), null);
                    return;
                }
            default:
                Activity activity4 = this.activity;
                EditText editText5 = this.input;
                Object uri = this.payload;
                Object file = this.callback;
                dialog = this.dialog;
                MainActivity mainActivity2 = (MainActivity) activity4;
                float[] fArr = MainActivity.PLAYBACK_SPEEDS;
                mainActivity2.getClass();
                // takeTextChars yields a char array rather than a String, and the array is passed
                // on as is.
                char[] takeTextChars = MainActivity.takeTextChars(editText5);
                // Outside 8..256 chars, the array is zero-filled before returning so the rejected
                // password is not left in it, and the dialog stays open.
                if (takeTextChars.length < 8 || takeTextChars.length > 256) {
                    Arrays.fill(takeTextChars, '\0');
                    Toast.makeText(mainActivity2, "Введите пароль защищённого файла", 0).show();
                    return;
                }
                dialog.dismiss();
                // The char array goes to startUserDataOperation without being cleared here, so
                // that call receives the live password characters.
                mainActivity2.startUserDataOperation((Uri) uri, (File) file, takeTextChars, false);
                return;
        }
    }
}
