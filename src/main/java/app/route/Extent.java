/*
 * An axis-aligned rectangle whose corners are normalized so that min never exceeds max. empty is
 * set for non-finite corners or zero width or height, so a line or point extent covers nothing.
 */
package app.route;

public final class Extent {
  public final double minX;
  public final double minY;
  public final double maxX;
  public final double maxY;
  public final boolean empty;

  public Extent(double minX, double minY, double maxX, double maxY) {
    this.minX = Math.min(minX, maxX);
    this.minY = Math.min(minY, maxY);
    this.maxX = Math.max(minX, maxX);
    this.maxY = Math.max(minY, maxY);
    this.empty =
        !BoundingBox.isFinite(this.minX)
            || !BoundingBox.isFinite(this.minY)
            || !BoundingBox.isFinite(this.maxX)
            || !BoundingBox.isFinite(this.maxY)
            || this.maxX <= this.minX
            || this.maxY <= this.minY;
  }
}
