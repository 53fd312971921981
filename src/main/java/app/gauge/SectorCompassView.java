/*
 * Draws the bearing range from start to end at full radius and the rest of the circle at a smaller
 * radius set by value/max. Both parts form one closed path, which is filled translucent and then
 * stroked, with a tick and label at the top and a dot at the centre. The public fields are read on
 * each onDraw.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import ru.lordevio.navigation.MainActivity;

/**
 * Small self-drawn compass preview of the extended anchor zone sector.
 */
public final class SectorCompassView extends View {
    /**
     * One paint is shared by every draw call. Each call sets style and colour first, and settings
     * such as text alignment carry over between frames.
     */
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path fan = new Path();
    public float value = 20f;
    public float max = 40f;
    public float start = 45f;
    public float end = 180f;
    public final float d;

    public SectorCompassView(MainActivity a) {
        super(a);
        d = Math.max(1f, getResources().getDisplayMetrics().density);
        setContentDescription("Предпросмотр расширенной якорной зоны");
    }

    /**
     * Bearings are degrees clockwise from the top: 0 points up and 90 points right.
     */
    public final void addArcPoint(float cx, float cy, float radius, float bearing, boolean move) {
        double r = Math.toRadians(bearing);
        float x = cx + (float) Math.sin(r) * radius;
        float y = cy - (float) Math.cos(r) * radius;
        if (move) fan.moveTo(x, y);
        else fan.lineTo(x, y);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        float cx = width * .5f, cy = height * .54f;
        // Radius is at least 28 dp. inner is value/max of it, clamped to [0.12, 1], so value 20
        // with max 40 gives half the radius.
        float r = Math.max(28f * d, Math.min(width, height) * .37f);
        float inner = r * Math.max(.12f, Math.min(1f, value / Math.max(1f, max)));
        float startNorm = start % 360f;
        if (startNorm < 0f) startNorm += 360f;
        float endNorm = end % 360f;
        if (endNorm < 0f) endNorm += 360f;
        // With start 45 and end 180 the sweep is 135; equal start and end wrap to 360 and draw a
        // full circle.
        float sweep = endNorm - startNorm;
        if (sweep <= .0001f) sweep += 360f;

        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(d); p.setColor(Color.argb(90, 0, 122, 153));
        canvas.drawLine(cx, cy - r - 10f * d, cx, cy - r + 5f * d, p);
        p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(11f * d);
        p.setColor(Color.rgb(67, 94, 104)); canvas.drawText("С", cx, cy - r - 12f * d, p);

        fan.rewind();
        boolean fullCircle = sweep >= 359.999f;
        if (fullCircle) {
            fan.addCircle(cx, cy, r, Path.Direction.CW);
        } else {
            // About one point per 5 degrees, at least 4 steps. A 135-degree sweep gives 27 steps;
            // the remaining 225 degrees give 45 steps at the inner radius, running from end back
            // to start before the path closes.
            int steps = Math.max(4, Math.round(sweep * 72f / 360f));
            float skippedSweep = 360f - sweep;
            int skippedSteps = Math.max(4, Math.round(skippedSweep * 72f / 360f));
            for (int i = 0; i <= steps; i++) {
                addArcPoint(cx, cy, r, startNorm + sweep * i / steps, i == 0);
            }
            float skippedStart = startNorm + sweep;
            for (int i = 0; i <= skippedSteps; i++) {
                addArcPoint(cx, cy, inner, skippedStart + skippedSweep * i / skippedSteps, false);
            }
            fan.close();
        }

        p.setStyle(Paint.Style.FILL); p.setColor(Color.argb(36, 0, 122, 153));
        canvas.drawPath(fan, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.2f * d); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(Color.rgb(0, 122, 153)); canvas.drawPath(fan, p);

        p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(205, 47, 42)); canvas.drawCircle(cx, cy, 2.5f * d, p);
    }
}
