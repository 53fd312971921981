package app.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.actions.SettingsItemHandler;

/**
 * Executes delayed placement after a number of animation frames.
 */
public final class DialogPositionRunnable implements Runnable {
  public final AlertDialog dialog;
  public final int generation;
  public final int retries;
  public final Activity activity;
  public final View view;
  public final int edgeCode;
  public final SettingsItemHandler callback;

  /**
   * Creates a retryable dialog placement operation.
   *
   * @param dialog Owner dialog.
   * @param generation Placement generation token.
   * @param retries Remaining retry count.
   * @param activity Owner activity.
   * @param view Anchor view.
   * @param edgeCode Activity edge code.
   * @param callback Callback passed on to placement.
   */
  public DialogPositionRunnable(
    final AlertDialog dialog,
    final int generation,
    final int retries,
    final Activity activity,
    final View view,
    final int edgeCode,
    final SettingsItemHandler callback
  ) {
    this.dialog = dialog;
    this.generation = generation;
    this.retries = retries;
    this.activity = activity;
    this.view = view;
    this.edgeCode = edgeCode;
    this.callback = callback;
  }

  /**
   * Places a visible pending dialog or waits one more animation frame.
   */
  @Override
  public void run() {
    final DialogState state = DialogWindowHelper.stateByDialog.get(dialog);
    // A stale run is discarded. The dialog must still be showing, placement must be pending and
    // the generation unchanged, so a newer request supersedes older chains.
    if (state == null || !dialog.isShowing() || !state.pending || state.generation != generation) return;
    // Each retry waits one more animation frame on the decor view, e.g. retries 3 places on the
    // third run. Without a window the chain ends and pending stays set.
    if (retries > 1) {
      final var window = dialog.getWindow();
      if (window != null) {
        window.getDecorView().postOnAnimation(new DialogPositionRunnable(dialog, generation, retries - 1, activity, view, edgeCode, callback));
      }
      return;
    }
    // Cleared before positioning so any other queued run of this generation returns at the check
    // above.
    state.pending = false;
    DialogWindowHelper.positionDialog(activity, view, dialog, edgeCode, callback);
  }
}
