/*
 * Wraps one named chart symbol as an Android Drawable. Each draw centres the symbol in the current
 * bounds and passes this instance's own Paint and Path to ChartSymbols.drawSymbol as scratch
 * objects.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class SymbolDrawable extends Drawable {

    public final String symbolName;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path shapePath = new Path();

    public SymbolDrawable(String symbol) {
        symbolName = symbol;
    }

    @Override
    public final void draw(Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        float cx = getBounds().left + width * 0.5f;
        float cy = getBounds().top + height * 0.5f;
        // Uses 90% of the smaller side: bounds of 100 by 60 give size 54, a scale of 2.25. Empty
        // bounds give 0, which drawSymbol ignores.
        float size = Math.min(width, height) * 0.9f;
        ChartSymbols.drawSymbol(canvas, symbolName, cx, cy, size, fillPaint, shapePath);
    }

    @Override
    public final void setAlpha(int alpha) {
        // No-op.
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
