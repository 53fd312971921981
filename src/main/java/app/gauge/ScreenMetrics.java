package app.gauge;

import android.graphics.Rect;

public final class ScreenMetrics {
  public final int viewWidth;
  public final int viewHeight;
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;
  public final int rectWidth;
  public final int rectHeight;
  public final int minSide;
  public final float density;
  public final boolean landscape;
  public final float textScale;

  /**
   * Builds normalized screen geometry and derived dialog scale values.
   *
   * @param viewWidth Screen view width.
   * @param viewHeight Screen view height.
   * @param rect Safe content rectangle.
   * @param density Android display density scale.
   */
  public ScreenMetrics(final int viewWidth, final int viewHeight, final Rect rect, final float density) {
    // Sizes below 1 become 1, so the later divisions and scale maths never see zero.
    this.viewWidth = Math.max(1, viewWidth);
    this.viewHeight = Math.max(1, viewHeight);
    // An empty safe rectangle falls back to the full view bounds.
    final var safeRect = rect.isEmpty() ? new Rect(0, 0, this.viewWidth, this.viewHeight) : rect;
    this.left = safeRect.left;
    this.top = safeRect.top;
    this.right = safeRect.right;
    this.bottom = safeRect.bottom;
    this.rectWidth = Math.max(1, safeRect.width());
    this.rectHeight = Math.max(1, safeRect.height());
    this.minSide = Math.min(this.rectWidth, this.rectHeight);
    Math.max(this.rectWidth, this.rectHeight);
    this.landscape = rectWidth > rectHeight;
    // A non-finite or non-positive density falls back to 1, so dp equals pixels.
    this.density = (Float.isFinite(density) && density > 0.0F) ? density : 1.0F;
    final var widthDp = this.rectWidth / this.density;
    final var heightDp = this.rectHeight / this.density;
    // Text scale is the square root of the area in dp² over 298,680, clamped to 0.86–1.18. For
    // example, 360×800 dp gives about 0.98.
    this.textScale = clampFloat((float) Math.sqrt(Math.max(0.01F, heightDp * widthDp / 298_680.0F)), 0.86F, 1.18F);
  }

  /**
   * Converts density-independent pixels to physical pixels.
   *
   * @param dp Density-independent pixel value.
   *
   * @return Physical pixel value.
   */
  public int dpToPixels(final float dp) {
    return Math.round(dp * density);
  }

  /**
   * Returns 2.4% of the shorter side, clamped to a dp range.
   *
   * @param min Lower bound in dp.
   * @param max Upper bound in dp.
   *
   * @return Clamped pixel size.
   */
  public int clampTextSize(final int min, final int max) {
    // For example, a 1080 px shorter side gives 26 px, which is then clamped to the dp bounds
    // converted to pixels.
    final var partSize = Math.round(minSide * 0.024F);
    return DialogWindowHelper.clamp(partSize, dpToPixels(min), dpToPixels(max));
  }

  /**
   * Scales a dp size by the screen text scale inside explicit bounds.
   *
   * @param dp Base size in density-independent pixels.
   * @param min Lower scale bound in dp.
   * @param max Upper scale bound in dp.
   *
   * @return Scaled pixel size.
   */
  public int scaledDimension(final float dp, final float min, final float max) {
    // Clamping happens in dp before conversion, so min and max are dp values.
    return dpToPixels(Math.max(min, Math.min(max, dp * textScale)));
  }

  /**
   * Limits a floating value between bounds.
   *
   * @param value Source value.
   * @param min Lower bound.
   * @param max Upper bound.
   *
   * @return Clamped value.
   */
  private static float clampFloat(final float value, final float min, final float max) {
    return Math.max(min, Math.min(max, value));
  }
}
