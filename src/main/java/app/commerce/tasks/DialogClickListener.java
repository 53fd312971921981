/*
 * Validates the single input of a shown AlertDialog. When the input is valid, it dismisses the
 * dialog and starts a background job through CommerceActivity.runInBackground. Action 0 treats the
 * input as the current password for account deletion, and any other action treats it as an e-mail
 * for password recovery. Invalid input puts an error on the field and leaves the dialog open.
 */
package app.commerce.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.ais.MapUtils;

import java.util.Locale;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class DialogClickListener implements View.OnClickListener {
   public final int action;
   public final CommerceActivity activity;
   public final EditText text;
   public final AlertDialog dialog;

   public DialogClickListener(CommerceActivity activity, EditText text, AlertDialog dialog, int action) {
      this.action = action;
      this.activity = activity;
      this.text = text;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      Dialog dialog = this.dialog;
      EditText input = this.text;
      CommerceActivity activity = this.activity;
      String value;
      if (this.action != 0) {
         value = input.getText().toString();
         if (value == null) {
            value = "";
         } else {
            // The e-mail is trimmed and lower-cased with Locale.US, so the case mapping does not
            // depend on the device language.
            value = value.trim().toLowerCase(Locale.US);
         }

         if (!MapUtils.isValidEmail(value)) {
            input.setError("Проверьте адрес e-mail");
         } else {
            dialog.dismiss();
            // The progress message, a PasswordResetTask in mode 0 and a MapLoadTask in mode 7 are
            // handed to runInBackground.
            activity.runInBackground("Отправляем письмо...", new PasswordResetTask(activity, value, 0), new MapLoadTask(activity, 7), null);
         }
      } else {
         value = input.getText().toString();
         // The password is not trimmed. Its length is counted in code points, so a character
         // outside the BMP counts once: it must be 1 to 256 of them.
         if (value.length() >= 1 && value.codePointCount(0, value.length()) <= 256) {
            dialog.dismiss();
            activity.runInBackground("Удаляем аккаунт...", new PasswordResetTask(activity, value, 1), new MapLoadTask(activity, 8), null);
         } else {
            input.setError("Введите текущий пароль");
         }
      }

   }
}
