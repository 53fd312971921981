/*
 * Per-dialog state shared by the layout and attach listeners and by the update and position
 * runnables.
 */
package app.gauge;

import android.graphics.Rect;
import android.view.View;

/**
 * Mutable placement state for one dialog instance.
 */
public final class DialogState {
  public Rect bounds;
  public int lastLeft = Integer.MIN_VALUE;
  public int lastTop = Integer.MIN_VALUE;
  public int lastWidth;
  public int lastHeight;
  public boolean forced;
  public boolean layoutPending;
  public boolean pending;
  public boolean attached;
  /**
   * A position runnable acts only while pending is true and this value still equals its token.
   */
  public int generation;
  public View anchorView;
  public DialogLayoutListener layoutListener;
}
