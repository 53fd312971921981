package app.gauge;

import android.graphics.Bitmap;

/**
 * A tile is either bitmap-backed, with sourceName null, or source-backed with no bitmap. getWidth
 * and getHeight choose by sourceName.
 */
public final class MapTile {
  public final Bitmap bitmap;
  public final boolean isPlaceholder;
  public final String sourceName;
  public final int sourceWidth;
  public final int sourceHeight;
  public final float scaleX;
  public final float scaleY;
  public final boolean mirrored;
  public final int offsetX;
  public final int offsetY;
  public final float rotation;
  public final int zIndex;
  /**
   * holder, usageCount, the loaded sizes and priority are the only mutable fields. All start at
   * null or zero.
   */
  public BitmapHolder holder;
  public int usageCount;
  public int loadedWidth;
  public int loadedHeight;
  public int priority;
  /**
   * Creates a tile wrapper around a bitmap.
   *
   * @param bitmap Bitmap drawn by the view when not file-backed.
   * @param recycled Placeholder flag stored with the tile.
   */
  public MapTile(final Bitmap bitmap, final boolean recycled) {
    this.bitmap = bitmap;
    // The recycled parameter is stored as isPlaceholder.
    this.isPlaceholder = recycled;
    this.sourceName = null;
    this.sourceWidth = 0;
    this.sourceHeight = 0;
    this.scaleX = 0.0F;
    this.scaleY = 0.0F;
    this.mirrored = false;
    this.offsetX = 0;
    this.offsetY = 0;
    this.rotation = 0.0F;
    this.zIndex = 0;
  }

  /**
   * Creates a tile wrapper from source metadata without a decoded bitmap.
   *
   * @param sourceName Source name.
   * @param sourceWidth Source bitmap width.
   * @param sourceHeight Source bitmap height.
   * @param scaleX Horizontal source scale.
   * @param scaleY Vertical source scale.
   * @param mirrored Mirroring flag.
   * @param offsetX Horizontal screen offset in pixels.
   * @param offsetY Vertical screen offset in pixels.
   * @param rotation Rotation value.
   * @param zIndex Draw order index.
   */
  public MapTile(
    final String sourceName,
    final int sourceWidth,
    final int sourceHeight,
    final float scaleX,
    final float scaleY,
    final boolean mirrored,
    final int offsetX,
    final int offsetY,
    final float rotation,
    final int zIndex
  ) {
    this.bitmap = null;
    this.isPlaceholder = false;
    this.sourceName = sourceName;
    // Source sizes below 1 are raised to 1, so a source-backed tile never reports zero width or
    // height.
    this.sourceWidth = Math.max(1, sourceWidth);
    this.sourceHeight = Math.max(1, sourceHeight);
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.mirrored = mirrored;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.rotation = rotation;
    this.zIndex = zIndex;
  }

  /**
   * Returns the tile width resolved through the current drawable mode.
   *
   * @return Width in pixels.
   */
  public int getWidth() {
    if (sourceName != null) return sourceWidth;
    final var bmp = this.bitmap;
    // A missing or recycled bitmap reports 0.
    return (bmp == null || bmp.isRecycled()) ? 0 : bmp.getWidth();
  }

  /**
   * Returns the tile height resolved through the current drawable mode.
   *
   * @return Height in pixels.
   */
  public int getHeight() {
    if (sourceName != null) return sourceHeight;
    final var bmp = this.bitmap;
    return (bmp == null || bmp.isRecycled()) ? 0 : bmp.getHeight();
  }
}
