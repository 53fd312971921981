/*
 * Draws five fixed strings at six sizes, plain and fake bold, in black and then white, into a
 * throwaway 512x192 bitmap, so that Canvas text drawing and measuring run once ahead of use. Any
 * failure is logged and skipped, and a bitmap that was created is recycled in finally.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public final class TextPrewarmRunnable implements Runnable {
  public final float scale;
  /**
   * Prewarms Canvas text drawing for the sizes used by overlay text.
   *
   * @param scale Text scale factor.
   */
  public TextPrewarmRunnable(final float scale) {
    this.scale = scale;
  }

  /**
   * Draws a small set of representative overlay strings into a temporary
   * bitmap to warm up text rendering.
   */
  @Override
  public void run() {
    Bitmap bitmap = null;
    try {
      bitmap = Bitmap.createBitmap(512, 192, Bitmap.Config.ARGB_8888);
      final var canvas = new Canvas(bitmap);
      final var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setSubpixelText(true);
      final var strings = new String[] {
        "0123456789.6 82.5",
        "PMM C-MAP DETAIL",
        "Vladivostok Ussuriyskiy Zaliv",
        "Владивосток Уссурийский Залив",
        "Ос Рейники"
      };
      // Scales below 1 are raised to 1. For scale 1.5 the sizes are 18, 27, 36, 48, 66 and 84.
      final var textScale = Math.max(1.0F, this.scale);
      final var sizes = new float[] {
        12.0F * textScale, 18.0F * textScale, 24.0F * textScale,
        32.0F * textScale, 44.0F * textScale, 56.0F * textScale
      };
      for (final var size : sizes) {
        paint.setTextSize(size);
        for (int bold = 0; bold < 2; bold++) {
          paint.setFakeBoldText(bold != 0);
          var y = size + 2.0F;
          for (final var value : strings) {
            paint.setColor(Color.BLACK);
            canvas.drawText(value, 4.0F, y, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(value, 6.0F, y + 2.0F, paint);
            paint.measureText(value);
            y += size + 4.0F;
            // The baseline wraps to the first row once it passes 188. At size 56 the rows fall at
            // 58, 118 and 178, and then 238 wraps back to 58.
            if (y > bitmap.getHeight() - 4.0F) y = size + 2.0F;
          }
        }
      }
    } catch (final Throwable error) {
      // Catching Throwable also covers an OutOfMemoryError from createBitmap. The run ends without
      // rethrowing.
      Log.w("MfdClean", "pc-text-render-prewarm skipped " + error.getClass().getSimpleName());
    } finally {
      if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
  }
}
