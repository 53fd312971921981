package app.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.actions.SettingsItemHandler;

/**
 * Observes anchor-size changes and schedules dialog repositioning.
 */
public final class DialogLayoutListener implements View.OnLayoutChangeListener {
  /**
   * Mode 0 coalesces through DialogState.layoutPending. Any other value posts an update on every
   * size change.
   */
  public final int mode;
  public final AlertDialog dialog;
  public final Activity activity;
  public final View view;
  public final int edgeCode;
  public final SettingsItemHandler callback;

  /**
   * Creates a layout listener for a single owner dialog.
   *
   * @param dialog Dialog owner.
   * @param activity Owner activity.
   * @param view Anchor view.
   * @param edgeCode Activity edge code.
   * @param callback Callback passed on to placement.
   * @param reserved Listener mode.
   */
  public DialogLayoutListener(
    final AlertDialog dialog,
    final Activity activity,
    final View view,
    final int edgeCode,
    final SettingsItemHandler callback,
    final int reserved
  ) {
    this.mode = reserved;
    this.dialog = dialog;
    this.activity = activity;
    this.view = view;
    this.edgeCode = edgeCode;
    this.callback = callback;
  }

  /**
   * Queues repositioning after a genuine anchor size change.
   *
   * @param v Anchor view.
   * @param left Current left edge.
   * @param top Current top edge.
   * @param right Current right edge.
   * @param bottom Current bottom edge.
   * @param oldLeft Previous left edge.
   * @param oldTop Previous top edge.
   * @param oldRight Previous right edge.
   * @param oldBottom Previous bottom edge.
   */
  @Override
  public void onLayoutChange(
    final View v, final int left, final int top, final int right, final int bottom,
    final int oldLeft, final int oldTop, final int oldRight, final int oldBottom
  ) {
    switch (this.mode) {
      case 0: {
        final DialogState state = DialogWindowHelper.stateByDialog.get(dialog);
        // No state, an update already queued or a hidden dialog means nothing is posted.
        // layoutPending keeps at most one update queued per dialog until DialogUpdateRunnable mode
        // 1 clears it.
        if (state == null || state.layoutPending || !dialog.isShowing()) return;
        // Only width or height changes count. A pure move, e.g. left 10 to 20 with right 110 to
        // 120, is ignored.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        state.layoutPending = true;
        v.postOnAnimation(new DialogUpdateRunnable(dialog, activity, view, edgeCode, callback, 1));
        return;
      }
      default:
        if (!this.dialog.isShowing()) return;
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        // This path has no coalescing, so several size changes in one frame can queue several
        // updates.
        v.postOnAnimation(new DialogUpdateRunnable(this.dialog, this.activity, this.view, this.edgeCode, this.callback, 0));
    }
  }
}
