/*
 * When the dialog appears, binds its positive button to a PointSaveListener that receives the
 * three text inputs, the spinner, the selected waypoint, the callback and the activity.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import app.track.Waypoint;
import ru.lordevio.navigation.MainActivity;

public final class ValidatingDialogListener implements DialogInterface.OnShowListener {
   public final EditText firstInput;
   public final Waypoint selection;
   public final EditText secondInput;
   public final AlertDialog dialog;
   public final Runnable callback;
   public final MainActivity activity;
   public final EditText thirdInput;
   public final Spinner spinner;

   public ValidatingDialogListener(AlertDialog dialog, EditText firstInput, EditText secondInput, EditText thirdInput, Spinner spinner, Runnable callback, Waypoint selection, MainActivity activity) {
      this.activity = activity;
      this.dialog = dialog;
      this.firstInput = firstInput;
      this.secondInput = secondInput;
      this.thirdInput = thirdInput;
      this.spinner = spinner;
      this.selection = selection;
      this.callback = callback;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      MainActivity activity = this.activity;
      AlertDialog dialog = this.dialog;
      EditText firstInput = this.firstInput;
      EditText secondInput = this.secondInput;
      EditText thirdInput = this.thirdInput;
      Spinner spinner = this.spinner;
      Waypoint selection = this.selection;
      Runnable callback = this.callback;
      // -1 is BUTTON_POSITIVE, available only once the dialog is shown; a listener set on the
      // button itself replaces the default dismissing handler, so the dialog stays open unless
      // PointSaveListener closes it.
      dialog.getButton(-1).setOnClickListener(new PointSaveListener(dialog, firstInput, secondInput, thirdInput, spinner, callback, selection, activity));
   }
}
