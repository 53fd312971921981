/*
 * Handles the commerce screen's buttons, with the action code fixed at construction. Several codes
 * switch to tab 2 and rebuild the UI, and others only call refreshData, showLoginDialog,
 * restoreAccess or checkPayment. The rest build AlertDialogs for registration, password recovery,
 * logout and account deletion. Each input dialog is created with a null positive listener and
 * shown first. Only then is a View.OnClickListener put on its positive button, which replaces the
 * default dismiss-on-click so that invalid input can keep the dialog open.
 */
package app.commerce.tasks;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ClickHandler;
import app.actions.DialogActionListener2;

import app.chart.cache.LoadResult;

import app.commerce.fetch.DocumentOption;

import app.gauge.GeoUtils;

import java.util.LinkedHashMap;
import java.util.List;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class CommerceClickListener implements View.OnClickListener {
   public final int action;
   public final CommerceActivity activity;

   public CommerceClickListener(CommerceActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      CommerceActivity activity = this.activity;
      switch(this.action) {
      case 0:
         // Tab 2 is selected with the scroll reset to the top before the UI is rebuilt.
         activity.tab = 2;
         activity.scrollY = 0;
         activity.buildUi();
         return;
      case 1:
         activity.refreshData();
         return;
      case 2:
         activity.tab = 2;
         activity.scrollY = 0;
         activity.buildUi();
         // The login dialog is shown after the rebuild, so it appears over the tab 2 layout.
         activity.showLoginDialog();
         return;
      case 3:
         activity.refreshData();
         return;
      case 4:
         activity.refreshData();
         return;
      case 5:
         activity.showLoginDialog();
         return;
      case 6:
         LoadResult config = activity.config;
         // Registration depends on the loaded config. A missing config or one marked not valid
         // only produces a message dialog.
         if (config == null) {
            activity.showMessageDialog("Регистрация", "Сначала обновите юридические документы с сервера.");
         } else if (!config.valid) {
            activity.showMessageDialog("Регистрация", "Регистрация станет доступна позднее.");
         } else {
            EditText emailInput = activity.makeInput("E-mail");
            // 33 is text input with the e-mail address variation. The 129 below is text with the
            // password variation, which masks the typed characters.
            emailInput.setInputType(33);
            EditText passwordInput = activity.makeInput("Пароль, не менее 12 символов");
            passwordInput.setInputType(129);
            LinearLayout layout = activity.createTitleLayout("Создание аккаунта");
            layout.addView(emailInput, activity.inputParams());
            layout.addView(passwordInput, activity.inputParams());
            TextView hint = activity.makeText(13, CommerceActivity.mutedTextColor, 0, "Откройте документы и отметьте согласия перед регистрацией.");
            hint.setPadding(0, activity.dp(5), 0, activity.dp(5));
            layout.addView(hint);
            // Maps each document option to its check box in insertion order, so the submit
            // listener can read every consent in the order the documents were listed.
            LinkedHashMap checkBoxes = new LinkedHashMap();

            // Each document gets a row with a check box and an open button. The check box is
            // labelled with the title plus " *" when the document is required, or a not-required
            // suffix otherwise. The button hands the option to ClickHandler with action 4.
            for (DocumentOption option : (List<DocumentOption>) activity.config.items) {
               LinearLayout row = new LinearLayout(activity);
               // Orientation 1 is vertical, so the open button sits below its check box.
               row.setOrientation(1);
               row.setPadding(0, activity.dp(4), 0, activity.dp(6));
               TextView checkBox = new CheckBox(activity);
               StringBuilder label = new StringBuilder();
               label.append(option.title);
               String suffix;
               if (option.required) {
                  suffix = " *";
               } else {
                  suffix = " (необязательно)";
               }

               label.append(suffix);
               checkBox.setText(label.toString());
               checkBox.setTextColor(CommerceActivity.textColor);
               checkBox.setTextSize(13.0F);
               row.addView(checkBox);
               View openButton = activity.secondaryButton("Открыть документ");
               openButton.setOnClickListener(new ClickHandler(activity, option, 4));
               // -2 is WRAP_CONTENT for the width, and the height is fixed at 42 dp.
               row.addView(openButton, new LinearLayout.LayoutParams(-2, activity.dp(42)));
               layout.addView(row);
               checkBoxes.put(option, checkBox);
            }

            AlertDialog dialog = (new AlertDialog.Builder(activity)).setView(activity.wrapInScroll(layout)).setNegativeButton("Отмена", null).setPositiveButton("Создать", null).create();
            activity.showDialog(dialog);
            // -1 is the positive button. getButton returns it only after the dialog has been
            // shown, which is why showDialog comes first.
            dialog.getButton(-1).setOnClickListener(new DialogActionListener2(activity, emailInput, passwordInput, checkBoxes, dialog));
         }

         return;
      case 7: {
         EditText emailInput = activity.makeInput("E-mail аккаунта");
         emailInput.setInputType(33);
         LinearLayout layout = activity.createTitleLayout("Восстановление пароля");
         layout.addView(emailInput, activity.inputParams());
         AlertDialog dialog = (new AlertDialog.Builder(activity)).setView(activity.wrapInScroll(layout)).setNegativeButton("Отмена", null).setPositiveButton("Отправить", null).create();
         activity.showDialog(dialog);
         // DialogClickListener action 1 treats the field as an e-mail for password recovery.
         dialog.getButton(-1).setOnClickListener(new DialogClickListener(activity, emailInput, dialog, 1));
         return;
      }
      case 8:
         activity.refreshData();
         return;
      case 9:
         activity.refreshData();
         return;
      case 10: {
         // Confirming runs DialogButtonListener action 0, which signs out and rebuilds tab 2.
         // Cancelling just closes the dialog.
         AlertDialog dialog = (new AlertDialog.Builder(activity)).setTitle("Выйти из аккаунта?").setMessage("Установленные лицензии продолжат работать до конца оплаченного срока.").setNegativeButton("Отмена", null).setPositiveButton("Выйти", new DialogButtonListener(activity, 0)).create();
         activity.showDialog(dialog);
         return;
      }
      case 11: {
         EditText passwordInput = activity.makeInput("Текущий пароль");
         passwordInput.setInputType(129);
         LinearLayout layout = activity.createTitleLayout("Удалить аккаунт?");
         TextView warning = activity.makeText(14, CommerceActivity.textColor, 0, "Запрос завершит все сеансы. Для подтверждения повторно введите пароль аккаунта.");
         warning.setPadding(0, 0, 0, activity.dp(8));
         layout.addView(warning);
         layout.addView(passwordInput, activity.inputParams());
         AlertDialog dialog = (new AlertDialog.Builder(activity)).setView(activity.wrapInScroll(layout)).setNegativeButton("Отмена", null).setPositiveButton("Удалить", null).create();
         activity.showDialog(dialog);
         // DialogClickListener action 0 treats the field as the current password for deletion.
         dialog.getButton(-1).setOnClickListener(new DialogClickListener(activity, passwordInput, dialog, 0));
         return;
      }
      case 12:
         activity.onBackPressed();
         return;
      case 13:
         GeoUtils.finishWithCloseResult(activity);
         return;
      case 14:
         // Unlike actions 0 and 2, this switches to tab 2 without resetting scrollY.
         activity.tab = 2;
         activity.buildUi();
         activity.showLoginDialog();
         return;
      case 15:
         activity.restoreAccess();
         return;
      // Every code above 15 reaches this branch and calls checkPayment with true.
      default:
         activity.checkPayment(true);
      }
   }
}
