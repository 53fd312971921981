package app.gauge;

/**
 * A billboard drawn in screen space at a Mercator point: the part (srcLeft, srcTop, srcWidth,
 * srcHeight) of the holder's bitmap, drawn drawWidth by drawHeight at the point plus the offset.
 */
public final class GeoPoint {
    public double worldX;
    public double worldY;
    public BitmapHolder holder;
    public int srcLeft;
    public int srcTop;
    public int srcWidth;
    public int srcHeight;
    public float drawWidth;
    public float drawHeight;
    public float offsetX;
    public float offsetY;
}
