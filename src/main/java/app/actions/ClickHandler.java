/*
 * Handles a click in one of five ways chosen by mode, and mode also fixes what target and payload
 * must be cast to. Modes 0 and 1 close an AlertDialog and then run an optional follow-up. Mode 2
 * hides the main activity's panel and builds its menu from a BottomSheet. Mode 3 builds a
 * password-confirmation dialog for a device. Every other mode opens a document URL. Pairing a mode
 * with objects of the wrong type throws ClassCastException at click time.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chart.cache.BottomSheet;
import app.commerce.fetch.DeviceInfo;
import app.commerce.fetch.DocumentOption;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object payload;

    public ClickHandler(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object object = target;
        Object second = payload;

        switch (mode) {
            // The dialog is dismissed before the follow-up runs. A null payload only closes the
            // dialog.
            case 0: {
                ((AlertDialog) object).dismiss();

                Runnable target1 = (Runnable) second;
                if (target1 != null) {
                    target1.run();
                }

                break;
            }

            case 1: {
                ((AlertDialog) object).dismiss();

                ActionRunnable4 target2 = (ActionRunnable4) second;
                if (target2 != null) {
                    target2.run();
                }

                break;
            }

            case 2: {
                // The panel is hidden before the menu is built from the bottom sheet passed as
                // payload.
                MainActivity target3 = (MainActivity) object;
                target3.setPanelVisible(false);
                target3.buildMainMenu((BottomSheet) second);
                break;
            }

            case 3: {
                CommerceActivity activity = (CommerceActivity) object;
                // The input is shown as a password field, and the device name from the payload
                // goes into the dialog title.
                TextView passwordField = activity.makeInput("\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u043f\u0430\u0440\u043e\u043b\u044c");
                // 129 = text | textPassword
                passwordField.setInputType(129);
                DeviceInfo deviceInfo = (DeviceInfo) second;
                LinearLayout ll = activity.createTitleLayout("\u041e\u0442\u0432\u044F\u0437\u0430\u0442\u044C " + deviceInfo.name + "?");
                ll.addView(activity.makeText(14, CommerceActivity.textColor, 0, "\u0421\u0435\u0430\u043D\u0441\u044B \u044D\u0442\u043E\u0433\u043E \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0430 \u0431\u0443\u0434\u0443\u0442 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u044B. \u041F\u0440\u0435\u0436\u043D\u0438\u0435 \u043F\u043E\u043A\u0443\u043F\u043A\u0438 \u043E\u0441\u0442\u0430\u043D\u0443\u0442\u0441\u044F \u0437\u0430\u043A\u0440\u0435\u043F\u043B\u0435\u043D\u044B \u0437\u0430 \u0441\u0432\u043E\u0435\u0439 \u043F\u0430\u0440\u043E\u0439 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432 \u0438 \u043D\u0435 \u043F\u0435\u0440\u0435\u0439\u0434\u0443\u0442 \u043D\u0430 \u043D\u043E\u0432\u043E\u0435. \u0423\u0436\u0435 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u043D\u044B\u0435 \u043E\u0444\u043B\u0430\u0439\u043D-\u043B\u0438\u0446\u0435\u043D\u0437\u0438\u0438 \u043D\u0435 \u0438\u0441\u0447\u0435\u0437\u0430\u044E\u0442 \u043C\u0433\u043D\u043E\u0432\u0435\u043D\u043D\u043E. \u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043F\u0430\u0440\u043E\u043B\u044C \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0430."));
                ll.addView(passwordField, activity.inputParams());
                // Both buttons start with null listeners; the positive one is replaced below.
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(activity.wrapInScroll(ll)).setNegativeButton("\u041E\u0442\u043C\u0435\u043D\u0430", null).setPositiveButton("\u041E\u0442\u0432\u044F\u0437\u0430\u0442\u044C", null).create();
                // The positive button is fetched only after showDialog, because an AlertDialog's
                // buttons exist once it has been shown. A ClickListener with mode 2 receives the
                // field, dialog and device.
                activity.showDialog(dialog);
                // Replace the default positive handler so the dialog stays open until the password is checked
                dialog.getButton(-1).setOnClickListener(new ClickListener(activity, passwordField, dialog, deviceInfo, 2));
                break;
            }
            // This branch covers every mode other than 0 to 3. Any exception from openDocument is
            // caught and shown in a message dialog instead of propagating out of the click.
            default: {
                DocumentOption document = (DocumentOption) second;
                CommerceActivity activity = (CommerceActivity) object;
                try {
                    activity.openDocument(document.url);
                } catch (Exception e) {
                    activity.showMessageDialog("\u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442", CommerceActivity.errorMessage(e));
                }

                break;
            }
        }
    }
}
