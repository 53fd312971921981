/*
 * Installs the dialog's positive-button handler once the dialog is shown, passing both text inputs
 * and the dialog to a ClickListener in mode 1.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ru.lordevio.navigation.MainActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
   public final EditText firstInput;
   public final MainActivity activity;
   public final AlertDialog dialog;
   public final EditText secondInput;

   public DialogShowListener2(MainActivity activity, AlertDialog dialog, EditText firstInput, EditText secondInput) {
      this.activity = activity;
      this.dialog = dialog;
      this.firstInput = firstInput;
      this.secondInput = secondInput;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      MainActivity activity = this.activity;
      AlertDialog dialog = this.dialog;
      EditText firstInput = this.firstInput;
      EditText secondInput = this.secondInput;
      // -1 is BUTTON_POSITIVE; the button exists only after showing, and setting its listener
      // directly replaces the default handler that would dismiss the dialog.
      dialog.getButton(-1).setOnClickListener(new ClickListener(activity, firstInput, secondInput, dialog, 1));
   }
}
