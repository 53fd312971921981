package app.gauge;

import java.util.Comparator;

/**
 * Orders visible cells by squared distance from a screen point.
 */
public final class DistanceComparator implements Comparator<GridCell> {
  public final double originX;
  public final double originY;
  /**
   * Creates a comparator anchored at a screen point.
   *
   * @param originX Screen X coordinate of the anchor.
   * @param originY Screen Y coordinate of the anchor.
   */
  public DistanceComparator(final double originX, final double originY) {
    this.originX = originX;
    this.originY = originY;
  }
  /**
   * Sorts tiles by squared screen distance of their centers from the comparator origin.
   *
   * @param left First tile.
   * @param right Second tile.
   *
   * @return Negative when the first tile is closer, zero when equal, or positive
   *         when the second tile is closer.
   */
  @Override
  public int compare(final GridCell left, final GridCell right) {
    // Cells are compared by their centre, x + size/2, e.g. x 100 with size 256 gives 228.
    final var leftDx = left.x + (left.size * 0.5D) - originX;
    final var leftDy = left.y + (left.size * 0.5D) - originY;
    final var rightDx = right.x + (right.size * 0.5D) - originX;
    final var rightDy = right.y + (right.size * 0.5D) - originY;
    // Squared distances keep the same order without a square root. Double.compare also gives NaN a
    // consistent place.
    return Double.compare((leftDx * leftDx) + (leftDy * leftDy), (rightDx * rightDx) + (rightDy * rightDy));
  }
}
