package app.gauge;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsPostListener implements View.OnApplyWindowInsetsListener {
  public final PaddingUpdater task;

  /**
   * Creates an inset listener that posts the padding update task.
   *
   * @param task Target padding update task.
   */
  public InsetsPostListener(final PaddingUpdater task) {
    this.task = task;
  }

  /**
   * Preserves the system insets while posting the deferred padding update.
   *
   * @param v Target view.
   * @param insets Current system insets.
   *
   * @return The unchanged system insets.
   */
  @Override
  public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
    // The update runs on a later pass, after this insets dispatch. Insets are returned untouched
    // so children still receive them.
    v.post(this.task);
    return insets;
  }
}
