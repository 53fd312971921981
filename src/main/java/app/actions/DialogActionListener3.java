/*
 * Handles clicks on one button of an AlertDialog; the action code fixed at construction picks what
 * the click does. It can start a background report writer, ask to confirm clearing local reports,
 * close the task, or store the safety notice version and go on to location consent. The dialog is
 * dismissed in every branch except the clear-confirmation branch and a failed preference commit.
 */
package app.actions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import ru.lordevio.navigation.MainActivity;

public final class DialogActionListener3 implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * Selects the branch in onClick: 0, 1 and 2 have their own cases, and any other value runs the
     * consent branch.
     */
    public final int action;

    public DialogActionListener3(MainActivity activity, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                dialog.dismiss();
                Toast.makeText(activity, "Подготовка локального отчёта…", Toast.LENGTH_SHORT).show();
                // The writer runs on a daemon thread one step below normal priority, so the work
                // stays off the UI thread and does not hold the process open on exit.
                Thread thread = new Thread(new ActionRunnable2(activity, 28),
                        "support-bundle-writer");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.start();
                break;
            case 1:
                // Opens a second confirmation through presentDialog with request code 430 while
                // this dialog stays open. Only the positive button gets a listener, built with
                // this dialog and action 1, and Cancel just closes the confirmation.
                activity.presentDialog(new AlertDialog.Builder(activity)
                        .setTitle("Очистить локальные отчёты?")
                        .setMessage("Журнал и сведения о последней аварии будут удалены "
                                + "без возможности восстановления.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Очистить", new DialogClickListener2(activity, dialog, 1))
                        .create(), 430);
                break;
            case 2:
                dialog.dismiss();
                // finishAndRemoveTask finishes the whole task and also removes it from the
                // recent-tasks list.
                activity.finishAndRemoveTask();
                break;
            default:
                android.content.SharedPreferences.Editor consent =
                        activity.getSharedPreferences("mfd_clean", android.content.Context.MODE_PRIVATE).edit()
                        .putInt("safety_notice_version", 2);
                // commit rather than apply so the outcome is known. On failure the dialog stays
                // open and the consent and setup are not started, so the user can try again.
                if (!consent.commit()) {
                    Toast.makeText(activity, "Не удалось сохранить согласие",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                dialog.dismiss();
                activity.showLocationConsent();
                break;
        }
    }
}
