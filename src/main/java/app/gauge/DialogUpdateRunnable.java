package app.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.actions.SettingsItemHandler;

/**
 * Applies a coalesced dialog position update for one owner mode.
 */
public final class DialogUpdateRunnable implements Runnable {
  public final int mode;
  public final AlertDialog dialog;
  public final Activity activity;
  public final View view;
  public final int edgeCode;
  public final SettingsItemHandler callback;

  /**
   * Creates a dialog update operation.
   *
   * @param dialog Owner dialog.
   * @param activity Owner activity.
   * @param view Anchor view.
   * @param edgeCode Activity edge code.
   * @param callback Callback passed on to placement.
   * @param mode Coalesced update origin.
   */
  public DialogUpdateRunnable(
    final AlertDialog dialog,
    final Activity activity,
    final View view,
    final int edgeCode,
    final SettingsItemHandler callback,
    final int mode
  ) {
    this.mode = mode;
    this.dialog = dialog;
    this.activity = activity;
    this.view = view;
    this.edgeCode = edgeCode;
    this.callback = callback;
  }

  /**
   * Reapplies placement after the anchor or transient bounds changed.
   */
  @Override
  public void run() {
    switch (this.mode) {
    // Mode 0 comes from the uncoalesced listener path and only repositions a showing dialog.
    case 0: {
      if (this.dialog.isShowing()) {
        DialogWindowHelper.positionDialog(this.activity, this.view, this.dialog, this.edgeCode, this.callback);
      }
      return;
    }
    default:
      final DialogState state = DialogWindowHelper.stateByDialog.get(this.dialog);
      if (state == null) return;
      // Cleared even when the dialog is hidden, so the next size change can queue another update.
      // Without state nothing is done.
      state.layoutPending = false;
      if (this.dialog.isShowing()) {
        DialogWindowHelper.positionDialog(this.activity, this.view, this.dialog, this.edgeCode, this.callback);
      }
    }
  }
}
