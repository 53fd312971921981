/*
 * Keeps the current map view transform and applies it to overlay points. matrix holds the full
 * transform including perspective, used by transformPoints and projectPoint. matrixValues must
 * hold that matrix's nine values, because projectPoint and clipSegments read its perspective row,
 * indices 6 to 8, to reject points at or behind the near plane. projectionMatrix is a separate
 * transform used by expandBounds and setPointAt, only when transformEnabled is set. The other
 * helpers clamp values, report tilt and derive a line width.
 */
package app.gauge;

import android.graphics.Matrix;

import app.actions.Helpers;
import app.geo.MapView;

/**
 * Компактная версия аффинной модели вида: преобразование логических
 * координат overlay в координаты вращаемой/наклонённой карты и расширение
 * bounds перемещаемого вида.
 */
public final class ViewProjection
{
    public float bearing;
    public float tiltAngle;
    public float panX;
    public float panY;
    public final Matrix matrix = new Matrix();
    public final Matrix projectionMatrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public final float[] corners = new float[18];
    public int viewMode = 0;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public double zoomScale = 1.0;
    public boolean enabled = true;
    public boolean transformEnabled = true;

    /**
     * Keeps center and resolution but grows width and height to cover the scaleX by scaleY
     * rectangle as mapped by projectionMatrix; the result is never smaller than mapView.
     */
    public final MapView expandBounds ( MapView mapView ) {
        // Расширяем bounds так, чтобы они покрывали весь преобразованный вид.
        if (null == mapView || !transformEnabled) return mapView;

        // Nine samples as x, y pairs: four corners, four edge midpoints and the center.
        corners[ 0] = 0f;
        corners[ 1] = 0f;
        corners[ 2] = scaleX;
        corners[ 3] = 0f;
        corners[ 4] = scaleX;
        corners[ 5] = scaleY;
        corners[ 6] = 0f;
        corners[ 7] = scaleY;
        corners[ 8] = scaleX * 0.5f;
        corners[ 9] = 0f;
        corners[10] = scaleX;
        corners[11] = scaleY * 0.5f;
        corners[12] = scaleX * 0.5f;
        corners[13] = scaleY;
        corners[14] = 0f;
        corners[15] = scaleY * 0.5f;
        corners[16] = scaleX * 0.5f;
        corners[17] = scaleY * 0.5f;
        projectionMatrix.mapPoints(corners);

        final float centerX = scaleX * 0.5f;
        final float centerY = scaleY * 0.5f;
        float offsetX = centerX;
        float offsetY = centerY;

        // Half-extents start at half the unmapped size so they never shrink; non-finite values are
        // skipped. Example: 1000 by 600 rotated 90 degrees about its center gives 500 and 500, and
        // with margin 40 both sides become at least 1080.
        for (int i=0; i < corners.length; i+=2) {
            if (Float.isNaN(corners[i]) || Float.isInfinite(corners[i]))
                continue;
            offsetX = Math.max(offsetX, Math.abs(corners[i] - centerX));
        }

        for (int i=1; i < corners.length; i+=2) {
            if (Float.isNaN(corners[i]) || Float.isInfinite(corners[i]))
                continue;
            offsetY = Math.max(offsetY, Math.abs(corners[i] - centerY));
        }

        final float margin = Math.max(scaleX, scaleY) * 0.04f;
        final float mapWidth = Math.max(
                mapView.width,
                offsetX * 2f + margin * 2f
        );

        final float mapHeight = Math.max(
                mapView.height,
                offsetY * 2f + margin * 2f
        );

        return new MapView(
                mapView.center,
                mapView.resolution,
                mapWidth,
                mapHeight
        );
    }
    /**
     * Non-finite angles become 0; others are held to 0..89, so 120 gives 89 and -5 gives 0.
     */
    public static float clampAngle (float tiltAngle) {
        if (Float.isNaN(tiltAngle) || Float.isInfinite(tiltAngle))
            return 0f;

        return Math.max(0f, Math.min(
                89f,
                tiltAngle
        ));
    }
    /**
     * Large magnitudes saturate at plus or minus Float.MAX_VALUE instead of becoming infinite on
     * the cast.
     */
    public static float clampToFloat(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return 0f;

        if (value > Float.MAX_VALUE)
            return Float.MAX_VALUE;

        if (value < -Float.MAX_VALUE)
            return -Float.MAX_VALUE;

        return (float) value;
    }

    /**
     * Angles up to 0.01 count as flat.
     */
    public final boolean isTilted ( ) {
        return enabled
                && viewMode == 1
                && tiltAngle > 0.01f;
    }

    /**
     * The shorter side, at least 1, times 7/532, held to 4..21: 1064 gives 14, 300 gives 4, and
     * 1596 or more gives 21.
     */
    public final float lineWidth ( ) {
        return Math.max(4f, Math.min(21f, Math.max(
                1f, Math.min(scaleX, scaleY)) / 532f * 7f));
    }

    /**
     * A null or too short array is ignored without writing anything.
     */
    public final void setPointAt ( float x, float y, float[] points, int offset ) {
        if (null == points || offset < 0 || points.length < offset + 2 )
            return;

        points[offset ] = x;
        points[offset+1] = y;

        if (transformEnabled)
            projectionMatrix.mapPoints(points, offset, points, offset, 1);
    }

    /**
     * Maps pointCount x, y pairs in place from the start of points; bad arguments leave the array
     * untouched.
     */
    public final void transformPoints ( float[] points, int pointCount ) {
        if (null == points || pointCount <= 0 || points.length < pointCount * 2)
            return;

        matrix.mapPoints(points, 0, points, 0, pointCount);
    }
    /**
     * Полный перевод точки с учётом перспективной компоненты. Возвращает false,
     * если точка лежит за ближней плоскостью или результат не конечен.
     */
    public final boolean projectPoint ( float x, float y, float[] out ) {
        if (null == out || out.length < 2) return false;

        final float[] values = matrixValues;
        // The point's perspective w, computed in double; 0.0001 is the same threshold clipSegments
        // uses.
        double depth = (double) values[6] * x + (double) values[7] * y + values[8];
        if (!Double.isFinite(depth) || depth <= 0.0001)
            return false;

        if (out.length >= 2) {
            out[0] = x;
            out[1] = y;
            matrix.mapPoints(out, 0, out, 0, 1);
        }

        return Float.isFinite(out[0]) && Float.isFinite(out[1]);
    }
    /**
     * Клипует массив отрезков по ближней плоскости перспективы
     * (z = X*v6 + Y*v7 + v8), как и projectPoint(). Оставшиеся отрезки
     * уплотняются в начало массива; возвращается их число.
     */
    public final int clipSegments ( float[] buffer, int segments ) {
        if (null == buffer || segments <= 0 || buffer.length < segments * 4)
            return 0;

        final float[]  values = matrixValues;
        final double pX = values[6];
        final double pY = values[7];
        final double pW = values[8];
        int clipped = 0;

        // The output index never passes the input index, so compacting in place never overwrites a
        // segment not yet read.
        for (int i = 0; i < segments; i++) {
            int input = i * 4;
            double x0 = buffer[input];
            double y0 = buffer[input + 1];
            double x1 = buffer[input + 2];
            double y1 = buffer[input + 3];
            double z0 = pX * x0 + pY * y0 + pW;
            double z1 = pX * x1 + pY * y1 + pW;

            // Segments with both ends behind the plane, or any non-finite depth, are dropped.
            if (!Double.isFinite(z0) || !Double.isFinite(z1)
                    || z0 <= 0.0001 && z1 <= 0.0001)
                continue;

            if (z0 <= 0.0001) {
                double denominator = z1 - z0;

                if (denominator <= 0.0 || !Double.isFinite(denominator))
                    continue;

                // Depth is linear along the segment, so factor is the fraction from endpoint 0
                // toward endpoint 1 where z reaches 0.0001; z0 = -0.5, z1 = 1.5 give about 0.25.
                double factor = (0.0001 - z0) / denominator;
                x0 = Helpers.lerp( x1 , x0 , factor , x0 );
                y0 = Helpers.lerp( y1 , y0 , factor , y0 );

            } else if ( z1 <= 0.0001 ) {

                double denominator = z0 - z1;

                if (denominator <= 0.0 || !Double.isFinite(denominator))
                    continue;

                // As above with the ends swapped: factor runs from endpoint 1 toward endpoint 0.
                double factor = (0.0001 - z1) / denominator;
                x1 = Helpers.lerp( x0 , x1 , factor , x1 );
                y1 = Helpers.lerp( y0 , y1 , factor , y1 );
            }

            // Non-finite results are dropped instead of being written into the buffer.
            if (!Double.isFinite(x0) || !Double.isFinite(y0)
                    || !Double.isFinite(x1) || !Double.isFinite(y1))
                continue;

            int output = clipped * 4;
            buffer[output] = (float) x0;
            buffer[output + 1] = (float) y0;
            buffer[output + 2] = (float) x1;
            buffer[output + 3] = (float) y1;
            clipped++;
        }

        return clipped;
    }
}
