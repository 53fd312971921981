/*
 * Reference-counted bitmap covering the span left..right and top..bottom, in the coordinates
 * GridCell uses. The creator holds the first use, acquire adds one only while the bitmap is live,
 * and the last release recycles it. fillSourceRect maps a cell to its pixel rectangle in the
 * bitmap.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class Tile {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final long byteCount;
    /**
     * Starts at 1 for the creator. Once it reaches 0 the bitmap is recycled, and acquire can never
     * raise it again.
     */
    public int users = 1;
    public Bitmap bitmap;

    public Tile(Bitmap bitmap, int left, int top, int right, int bottom) {
        this.bitmap = bitmap;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Fixed at construction, and kept unchanged after the bitmap is recycled.
        this.byteCount = bitmap == null || bitmap.isRecycled() ? 0L : bitmap.getAllocationByteCount();
    }

    public final synchronized boolean isLoaded() {
        return users > 0 && bitmap != null && !bitmap.isRecycled();
    }

    public final synchronized void release() {
        if (users > 0) users--;
        if (users == 0) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
    }

    public final synchronized boolean acquire() {
        if (!isLoaded()) return false;
        users++;
        return true;
    }

    public final synchronized boolean fillSourceRect(GridCell page, Rect result) {
        if (!isLoaded() || right <= left || bottom <= top || page == null || result == null) {
            return false;
        }

        double scaleX = bitmap.getWidth() / (double) (right - left);
        double scaleY = bitmap.getHeight() / (double) (bottom - top);
        int sourceLeft = (int) Math.floor((page.x - left) * scaleX);
        int sourceRight = (int) Math.ceil((page.right() - left) * scaleX);
        // Rows are flipped: pixel row 0 matches this tile's bottom value. Example: a span of
        // 0..100 both ways with a 200x200 bitmap gives scale 2. A cell with x 10, right() 30, y 20
        // and bottom() 40 maps to (20, 120, 60, 160).
        int sourceTop = (int) Math.floor((bottom - page.bottom()) * scaleY);
        int sourceBottom = (int) Math.ceil((bottom - page.y) * scaleY);

        result.set(
                Math.max(0, Math.min(bitmap.getWidth(), sourceLeft)),
                Math.max(0, Math.min(bitmap.getHeight(), sourceTop)),
                Math.max(0, Math.min(bitmap.getWidth(), sourceRight)),
                Math.max(0, Math.min(bitmap.getHeight(), sourceBottom))
        );
        // After clamping to the bitmap, a cell outside the tile collapses to an empty rectangle
        // and returns false.
        return result.width() > 0 && result.height() > 0;
    }

}
