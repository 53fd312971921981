/*
 * Draws one marker symbol centred in its bounds at 82% of the shorter side by delegating to
 * MarkerSymbols.drawMarker with fixed extra arguments. The constructor passes the symbol index and
 * the colour through MarkerSymbols helpers once, with COLOR_DARK as the colour fallback. Alpha and
 * the colour filter go to the single Paint, which draw reuses together with the Path on every
 * call.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class StatusIconDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final int symbol;
    public final int color;

    public StatusIconDrawable(int symbol, int color) {
        this.symbol = MarkerSymbols.clampSymbolIndex(symbol);
        this.color = MarkerSymbols.nearestPaletteColor(color,
                MarkerSymbols.COLOR_DARK);
    }

    @Override
    public final void draw(Canvas canvas) {
        float size = Math.min(getBounds().width(), getBounds().height()) * 0.82f;
        float x = getBounds().exactCenterX();
        float y = getBounds().exactCenterY();
        MarkerSymbols.drawMarker(canvas, symbol, x, y, 0f, size, 0.4375f,
                color, paint, path);
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
