package app.gauge;

public final class Margins {
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  /**
   * Creates non-negative screen margins.
   *
   * @param left Left inset.
   * @param top Top inset.
   * @param right Right inset.
   * @param bottom Bottom inset.
   */
  public Margins(final int left, final int top, final int right, final int bottom) {
    // Negative insets are clamped to 0, e.g. -5 becomes 0. Positive values pass through unchanged.
    this.left = Math.max(0, left);
    this.top = Math.max(0, top);
    this.right = Math.max(0, right);
    this.bottom = Math.max(0, bottom);
  }
}
