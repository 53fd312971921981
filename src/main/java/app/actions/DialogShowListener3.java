/*
 * Holds five text fields, three spinners, the preferences and the activity that were captured when
 * the settings dialog was built. It forwards all of them unchanged to a SettingsSaveListener once
 * the dialog appears. Putting the listener directly on the button replaces the dialog's default
 * positive handler, so that button no longer dismisses the dialog by itself.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import ru.lordevio.navigation.MainActivity;

/** Installs the save handler on the positive button once the settings dialog is shown. */
public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final EditText secondInput;
    public final EditText thirdInput;
    public final EditText fourthInput;
    public final EditText fifthInput;
    public final SharedPreferences preferences;
    public final Spinner firstSpinner;
    public final Spinner secondSpinner;
    public final Spinner thirdSpinner;

    /**
     * The constructor parameter order matches SettingsSaveListener's: dialog, preferences, five
     * inputs, three spinners, then the activity.
     */
    public DialogShowListener3(AlertDialog dialog, SharedPreferences sharedPreferences, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, Spinner spinner, Spinner spinner2, Spinner spinner3, MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.thirdInput = editText3;
        this.fourthInput = editText4;
        this.fifthInput = editText5;
        this.preferences = sharedPreferences;
        this.firstSpinner = spinner;
        this.secondSpinner = spinner2;
        this.thirdSpinner = spinner3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final MainActivity mainActivity = this.activity;
        final AlertDialog alertDialog = this.dialog;
        // The value -1 is AlertDialog's positive button.
        alertDialog.getButton(-1).setOnClickListener(new SettingsSaveListener(alertDialog, this.preferences, this.firstInput, this.secondInput, this.thirdInput, this.fourthInput, this.fifthInput, this.firstSpinner, this.secondSpinner, this.thirdSpinner, mainActivity));
    }
}
