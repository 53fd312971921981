package app.gauge;

public final class Padding {
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  static {
    new Padding(0, 0, 0, 0);
  }

  /**
   * Creates non-negative padding values.
   *
   * @param left Left padding.
   * @param top Top padding.
   * @param right Right padding.
   * @param bottom Bottom padding.
   */
  public Padding(final int left, final int top, final int right, final int bottom) {
    // Negative values are clamped to 0, e.g. Padding(-4, 8, 0, -1) holds 0, 8, 0, 0.
    this.left = Math.max(0, left);
    this.top = Math.max(0, top);
    this.right = Math.max(0, right);
    this.bottom = Math.max(0, bottom);
  }
}
