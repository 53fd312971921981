package app.gauge;

import android.graphics.Bitmap;

public final class BitmapHolder {
  public Bitmap bitmap;
  public int refCount;
  public final long byteCount;
  /**
   * Creates a shared bitmap resource with its initial owner reference.
   *
   * @param bitmap Bitmap owned by the cache resource.
   */
  public BitmapHolder(final Bitmap bitmap) {
    // Starts with one reference for the creator.
    this.refCount = 1;
    this.bitmap = bitmap;
    // byteCount is fixed here. A null or recycled bitmap counts as 0 bytes.
    this.byteCount = (bitmap == null || bitmap.isRecycled()) ? 0L : bitmap.getAllocationByteCount();
  }
}
