package app.gauge;

import android.app.AlertDialog;
import android.view.View;

/**
 * Cleans up dialog layout listeners on detach (mode 0) or posts a padding
 * update on attach (other modes).
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
  public final int mode;
  public final Object target;
  /**
   * Creates an attach-state listener.
   *
   * @param target Owner dialog in mode 0, padding update task otherwise.
   * @param reserved Listener mode.
   */
  public AttachStateListener(final Object target, final int reserved) {
    this.mode = reserved;
    this.target = target;
  }
  /**
   * Posts the padding update and requests insets outside mode 0.
   *
   * @param v Attached content view.
   */
  @Override
  public void onViewAttachedToWindow(final View v) {
    switch (this.mode) {
      case 0:
        // Mode 0 acts only on detach.
        return;
      // The padding task is posted, then insets are requested again for the newly attached view.
      default:
        v.post((PaddingUpdater) this.target);
        v.requestApplyInsets();
        return;
    }
  }

  /**
   * Removes the anchor layout listener associated with the same view.
   *
   * @param view Detached content view.
   */
  @Override
  public void onViewDetachedFromWindow(final View view) {
    switch (this.mode) {
      case 0:
        // Removing the state first makes the state-checking placement and update runnables still
        // queued find nothing and stop.
        final DialogState state = DialogWindowHelper.stateByDialog.remove((AlertDialog) this.target);
        if (state != null && state.anchorView != null && state.layoutListener != null) {
          state.anchorView.removeOnLayoutChangeListener(state.layoutListener);
        }
        // The listener removes itself, so the cleanup runs once.
        view.removeOnAttachStateChangeListener(this);
        return;
      default:
    }
  }
}
