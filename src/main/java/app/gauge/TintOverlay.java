package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * A bitmap drawn over the map through paint, tinted with tintColor (0: no tint).
 */
public final class TintOverlay {
    public Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int tintColor;
}
