/*
 * Static helpers that return the rounded corner the WindowInsets report for each of the four
 * screen corners. RoundedCorner needs API 31, and getRoundedCorner returns null for a corner that
 * is not rounded.
 */
package license;

import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class WindowCorners {
  public static RoundedCorner getTopLeftCorner(final WindowInsets insets) {
    return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
  }

  public static RoundedCorner getTopRightCorner(final WindowInsets insets) {
    return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
  }

  public static RoundedCorner getBottomRightCorner(final WindowInsets insets) {
    return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
  }

  public static RoundedCorner getBottomLeftCorner(final WindowInsets insets) {
    return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
  }
}
