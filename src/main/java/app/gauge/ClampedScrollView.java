package app.gauge;

import android.content.Context;
import android.widget.ScrollView;

import app.actions.ScrollFocusRunnable;

/**
 * ScrollView whose measured height is capped by the smaller of two limits.
 */
public final class ClampedScrollView extends ScrollView {
  public int heightLimit;
  public int heightCap;

  public ClampedScrollView(final Context context) {
    super(context);
    this.heightLimit = Integer.MAX_VALUE;
    this.heightCap = Integer.MAX_VALUE;
    setVerticalScrollBarEnabled(true);
    setScrollbarFadingEnabled(false);
    setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
  }

  /**
   * Applies the computed height limit before normal ScrollView measurement.
   * When there is no valid cap, the content is allowed to fill available space.
   *
   * @param widthMeasureSpec Horizontal measure specification.
   * @param heightMeasureSpec Vertical measure specification.
   */
  @Override
  public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Both fields at Integer.MAX_VALUE mean no cap. Either field alone can set one, e.g. limit 600
    // and cap 400 gives 400.
    final var safeLimit = Math.min(this.heightLimit, this.heightCap);
    final var rawHeight = MeasureSpec.getSize(heightMeasureSpec);
    final var heightMode = MeasureSpec.getMode(heightMeasureSpec);

    final int targetHeight;
    if (heightMode == MeasureSpec.UNSPECIFIED) {
      // The spec is always rewritten as AT_MOST below, so an UNSPECIFIED size cannot pass through
      // as is. With no cap, a large fixed bound keeps the content unclipped.
      targetHeight = (safeLimit == Integer.MAX_VALUE) ? 0x1FFFFFFF : safeLimit;
    } else {
      // EXACTLY is also rewritten as AT_MOST, so the view may end up shorter than the parent
      // offered.
      targetHeight = (safeLimit == Integer.MAX_VALUE) ? rawHeight : Math.min(rawHeight, safeLimit);
    }

    final var constrainedHeightSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, constrainedHeightSpec);
  }

  /**
   * Schedules a follow-up on the next animation frame after a real resize.
   *
   * @param width Current view width.
   * @param height Current view height.
   * @param oldWidth Previous view width.
   * @param oldHeight Previous view height.
   */
  @Override
  public final void onSizeChanged(
    final int width, final int height, final int oldWidth, final int oldHeight
  ) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // Same-size calls post nothing, so repeated layout passes do not queue extra scroll work.
    if (width == oldWidth && height == oldHeight) return;
    // Defer the scroll update until the new viewport bounds are settled.
    postOnAnimation(new ScrollFocusRunnable(this, 1));
  }
}
