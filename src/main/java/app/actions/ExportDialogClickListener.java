/*
 * Handles the export dialog's confirm button. It collects the items that match the typed name and
 * the three checkbox states, then either starts the export or shows a toast when nothing matched.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ru.lordevio.navigation.MainActivity;

public final class ExportDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox firstCheck;
    public final CheckBox secondCheck;
    public final CheckBox thirdCheck;
    public final EditText nameInput;

    public ExportDialogClickListener(MainActivity mainActivity, EditText editText, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3) {
        this.activity = mainActivity;
        this.nameInput = editText;
        this.firstCheck = checkBox;
        this.secondCheck = checkBox2;
        this.thirdCheck = checkBox3;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        float[] fArr = MainActivity.PLAYBACK_SPEEDS;
        mainActivity.getClass();
        // The name text and all three checkbox states are read at click time, not when the
        // listener is built.
        LicenseRestoreRequest collectFilteredItems = mainActivity.collectFilteredItems(this.nameInput.getText().toString(), this.firstCheck.isChecked(), this.secondCheck.isChecked(), this.thirdCheck.isChecked());
        // An empty selection never reaches startExport. The user only gets a short toast and the
        // dialog's normal dismissal.
        if (collectFilteredItems.size2() == 0) {
            Toast.makeText(mainActivity, "Нет выбранных данных для экспорта", 0).show();
        } else {
            mainActivity.startExport(collectFilteredItems);
        }
    }
}
