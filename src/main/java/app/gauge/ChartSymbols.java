/*
 * Draws small chart symbols by name onto an Android Canvas. drawSymbol shifts and scales the
 * canvas so each symbol is laid out in a 24-unit box centred on the origin. It then takes the one
 * branch matching the normalized name, or falls back to a blue circle marker. Branches build
 * outlines in the caller's Path and paint them through the helpers below, which stack a colour
 * with white and navy borders. The caller's Paint is changed along the way and partly reset at the
 * end, and the canvas matrix is restored.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Holds only static members; being abstract it cannot be instantiated.
 */
public abstract class ChartSymbols {

    /**
     * Palette shared by the branches and helpers; colorNavy gives outlines and outer rings, and
     * colorBlue gives the fallback marker.
     */
    public static final int colorBlue = Color.rgb(34, 112, 211);
    public static final int colorRed = Color.rgb(213, 54, 48);
    public static final int colorYellow = Color.rgb(244, 190, 34);
    public static final int colorTeal = Color.rgb(15, 145, 155);
    public static final int colorGreen = Color.rgb(43, 145, 82);
    public static final int colorOrange = Color.rgb(232, 126, 30);
    public static final int colorPurple = Color.rgb(112, 77, 184);
    public static final int colorNavy = Color.rgb(28, 42, 48);

    /**
     * Draws the symbol centred at (cx, cy), with its 24-unit design box scaled to sizePx pixels.
     * paint and path belong to the caller and are used as scratch objects, so their contents are
     * overwritten.
     */
    public static void drawSymbol(Canvas canvas, String symbol, float cx, float cy, float sizePx, Paint paint, Path path) {
        // A null canvas, paint or path, or a size of zero or less, draws nothing and leaves canvas
        // and paint untouched.
        if (canvas == null || paint == null || path == null || sizePx <= 0f) {
            return;
        }
        // The normalized name is compared with exact, case-sensitive constants below, and a value
        // matching none of them gets the fallback marker.
        String key = app.track.NavigationJournal.normalizeIconName(symbol);
        // Keeping the save count lets restoreToCount at the end undo this translate and scale,
        // plus any state saved later, restoring the caller's matrix.
        int save = canvas.save();
        canvas.translate(cx, cy);
        // Coordinates below stay roughly within -11..11 of the centre. For sizePx 48 the scale is
        // 2, so a radius of 10.5 becomes 21 pixels.
        float scale = sizePx / 24f;
        canvas.scale(scale, scale);
        // Round caps and joins apply to every branch and are set back to butt and miter after
        // drawing.
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        if ("Circle, Red".equals(key)) {
            drawCircleMarker(canvas, paint, colorRed);
        } else if ("Circle, Yellow".equals(key)) {
            drawCircleMarker(canvas, paint, colorYellow);
        } else if ("Flag, Blue".equals(key)) {
            drawFlag(canvas, paint, path, colorBlue);
        } else if ("Flag, Red".equals(key)) {
            drawFlag(canvas, paint, path, colorRed);
        } else if ("Flag, Yellow".equals(key)) {
            drawFlag(canvas, paint, path, colorYellow);
        } else if ("Star".equals(key)) {
            // Five-point star from 10 vertices that alternate between radius 10.5 (points) and 4.5
            // (notches), stepping 36 degrees from straight up. For i = 0 the angle is -90 degrees,
            // giving (0, -10.5). For i = 1 it is -54 degrees at radius 4.5, giving about (2.65,
            // -3.64).
            path.rewind();
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2f + i * Math.PI / 5f;
                float radius = (i % 2 == 0) ? 10.5f : 4.5f;
                float vertexX = (float) Math.cos(angle) * radius;
                float vertexY = (float) Math.sin(angle) * radius;
                if (i == 0) {
                    path.moveTo(vertexX, vertexY);
                } else {
                    path.lineTo(vertexX, vertexY);
                }
            }
            path.close();
            drawOutlinedPath(canvas, paint, path, colorYellow);
        } else if ("Anchor".equals(key)) {
            // Each anchor stroke is drawn twice, wider in white and then narrower in blue, so it
            // keeps a white halo on any background. The ring at (0, -8) is the anchor's top.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.4f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, -8f, 2.7f, paint);
            paint.setStrokeWidth(1.4f);
            paint.setColor(colorBlue);
            canvas.drawCircle(0f, -8f, 2.7f, paint);
            drawStrokeLine(canvas, paint, 0f, -5f, 0f, 8.5f, colorBlue, 2.0f);
            drawStrokeLine(canvas, paint, -6f, -2f, 6f, -2f, colorBlue, 2.0f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5.0f);
            paint.setColor(Color.WHITE);
            // The arc uses the oval from (-9, -3) to (9, 10) and sweeps 144 degrees from 18
            // degrees. Canvas angles run clockwise from the positive x axis with y pointing down,
            // so this is the oval's lower curve, forming the arms.
            canvas.drawArc(-9f, -3f, 9f, 10f, 18f, 144f, false, paint);
            paint.setStrokeWidth(2.2f);
            paint.setColor(colorBlue);
            canvas.drawArc(-9f, -3f, 9f, 10f, 18f, 144f, false, paint);
        } else if ("Danger Area".equals(key)) {
            // Red triangle using the points (0, -11), (10, 8) and (-10, 8), filled and bordered by
            // drawOutlinedPath.
            app.route.TextUtils2.setLine(path, 0f, -11f, 10f, 8f);
            path.lineTo(-10f, 8f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorRed);
            // White exclamation mark inside: a bar from y -5 to 2 and a dot centred at y 5.2.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f);
            canvas.drawLine(0f, -5f, 0f, 2f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(0f, 5.2f, 1.4f, paint);
        } else if ("Fishing Area".equals(key)) {
            // Fish body from two cubic curves meeting at (-9.5, 0) and (7, 0). The tail is a
            // separate triangle from (6, 0) to (11, ±6), so its border overlaps the body's tip.
            path.rewind();
            path.moveTo(-9.5f, 0f);
            path.cubicTo(-5.5f, -7f, 3.5f, -7f, 7f, 0f);
            path.cubicTo(3.5f, 7f, -5.5f, 7f, -9.5f, 0f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorTeal);
            path.rewind();
            path.moveTo(6f, 0f);
            path.lineTo(11f, -6f);
            path.lineTo(11f, 6f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorTeal);
            // Eye: a white dot with a smaller navy pupil at (-5, -1.5).
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(-5f, -1.5f, 1.3f, paint);
            paint.setColor(colorNavy);
            canvas.drawCircle(-5f, -1.5f, 0.6f, paint);
        } else if ("Boat".equals(key)) {
            // Blue hull, then a white cabin rectangle outlined in navy, with a navy mast rising to
            // y -9.
            app.route.TextUtils2.setLine(path, -10f, 2f, 10f, 2f);
            path.lineTo(6f, 8f);
            path.lineTo(-6.5f, 8f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorBlue);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(-4.5f, -4f, 5f, 1.8f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setColor(colorNavy);
            canvas.drawRect(-4.5f, -4f, 5f, 1.8f, paint);
            drawStrokeLine(canvas, paint, 0f, -4f, 0f, -9f, colorNavy, 1.2f);
        } else if ("Marina".equals(key)) {
            // Teal disk with a white mark of lines and two arcs. Each arc sweeps 140 degrees from
            // 200 degrees, which with y pointing down covers the upper part of its oval.
            drawDisk(canvas, paint, colorTeal);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(-5f, -6f, -5f, 4f, paint);
            canvas.drawLine(-5f, -2f, 4f, -2f, paint);
            canvas.drawLine(4f, -2f, 4f, 4f, paint);
            canvas.drawArc(-8f, 1f, 0f, 7f, 200f, 140f, false, paint);
            canvas.drawArc(0f, 1f, 8f, 7f, 200f, 140f, false, paint);
        } else if ("Gas Station".equals(key)) {
            drawDisk(canvas, paint, colorGreen);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setColor(Color.WHITE);
            canvas.drawRect(-6f, -7f, 2f, 7f, paint);
            canvas.drawRect(-4f, -5f, 0f, -1.5f, paint);
            // The hose is an open cubic path drawn as a stroke only, so it is never closed or
            // filled.
            path.rewind();
            path.moveTo(2f, -4f);
            path.cubicTo(7f, -4f, 4f, 5f, 7f, 6f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        } else if ("Residence".equals(key)) {
            // Purple house with its roof peak at (0, -10) and walls at x ±7.5 down to y 9. The
            // white rectangle drawn afterwards is the door.
            app.route.TextUtils2.setLine(path, -10f, -1f, 0f, -10f);
            path.lineTo(10f, -1f);
            path.lineTo(7.5f, -1f);
            path.lineTo(7.5f, 9f);
            path.lineTo(-7.5f, 9f);
            path.lineTo(-7.5f, -1f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorPurple);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(-2f, 2f, 2f, 9f, paint);
        } else if ("Diving Area".equals(key)) {
            // Red rectangle spanning -10..10 by -8..8, crossed by a white diagonal bar from lower
            // left to upper right.
            app.route.TextUtils2.setLine(path, -10f, -8f, 10f, -8f);
            path.lineTo(10f, 8f);
            path.lineTo(-10f, 8f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorRed);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(-8f, 7f, 7f, -7f, paint);
        } else if ("Shipwreck".equals(key)) {
            // Brown hull with a navy mast and spar, then two blue upper arcs drawn last so they
            // lie over the hull's base.
            app.route.TextUtils2.setLine(path, -10f, 1f, 8f, 1f);
            path.lineTo(4f, 6f);
            path.lineTo(-6f, 6f);
            path.close();
            drawOutlinedPath(canvas, paint, path, Color.rgb(104, 91, 76));
            drawStrokeLine(canvas, paint, -1f, 0f, -1f, -9f, colorNavy, 1.2f);
            drawStrokeLine(canvas, paint, -1f, -8f, 7f, -3f, colorNavy, 1.2f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setColor(colorBlue);
            canvas.drawArc(-10f, 4f, 0f, 10f, 200f, 140f, false, paint);
            canvas.drawArc(0f, 4f, 10f, 10f, 200f, 140f, false, paint);
        } else if ("Man Overboard".equals(key)) {
            // Stacked filled circles: navy 10.5, white 9, orange 7.5 and a white centre of 3.7.
            // The orange shows as a band between radii 3.7 and 7.5, and four white diagonal
            // strokes then cut it into segments.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorNavy);
            canvas.drawCircle(0f, 0f, 10.5f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0f, 9f, paint);
            paint.setColor(colorOrange);
            canvas.drawCircle(0f, 0f, 7.5f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0f, 3.7f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(-7f, -7f, -3f, -3f, paint);
            canvas.drawLine(7f, -7f, 3f, -3f, paint);
            canvas.drawLine(-7f, 7f, -3f, 3f, paint);
            canvas.drawLine(7f, 7f, 3f, 3f, paint);
        } else if ("Lighthouse".equals(key)) {
            // Red tapered tower with a white band, a yellow lamp room outlined in navy at the top,
            // and yellow rays from x ±8 to ±11.
            app.route.TextUtils2.setLine(path, -5.5f, 9f, -3.8f, -5f);
            path.lineTo(3.8f, -5f);
            path.lineTo(5.5f, 9f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorRed);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(-4.6f, 0f, 4.6f, 3.2f, paint);
            paint.setColor(colorYellow);
            canvas.drawRect(-5.5f, -9f, 5.5f, -4.5f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            paint.setColor(colorNavy);
            canvas.drawRect(-5.5f, -9f, 5.5f, -4.5f, paint);
            drawStrokeLine(canvas, paint, -8f, -7f, -11f, -7f, colorYellow, 1.5f);
            drawStrokeLine(canvas, paint, 8f, -7f, 11f, -7f, colorYellow, 1.5f);
        } else if ("Repair".equals(key)) {
            // Orange disk with a white tool: a diagonal handle, a ring at its lower end, and an
            // open stroked path at the upper end.
            drawDisk(canvas, paint, colorOrange);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(-5f, 6f, 5f, -4f, paint);
            canvas.drawCircle(-6f, 7f, 2.2f, paint);
            app.route.TextUtils2.setLine(path, 4f, -5f, 8f, -8f);
            path.lineTo(7f, -3f);
            path.lineTo(3f, -2f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        } else if ("Target".equals(key)) {
            // Starts from the red circle marker and adds a white ring and a red centre. Navy
            // crosshairs spanning -11..11 then reach past the marker's radius of 10.
            drawCircleMarker(canvas, paint, colorRed);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0f, 4.3f, paint);
            paint.setColor(colorRed);
            canvas.drawCircle(0f, 0f, 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f);
            paint.setColor(colorNavy);
            canvas.drawLine(-11f, 0f, 11f, 0f, paint);
            canvas.drawLine(0f, -11f, 0f, 11f, paint);
        } else if ("Flounder".equals(key)) {
            // Brown body from two cubics and a triangular tail. Both eyes sit on the upper left of
            // the body, each a white dot with a navy pupil.
            path.rewind();
            path.moveTo(-10.5f, 1f);
            path.cubicTo(-7.5f, -8f, 4.5f, -9.5f, 8f, -1f);
            path.cubicTo(5.5f, 7.5f, -6f, 9f, -10.5f, 1f);
            path.close();
            drawOutlinedPath(canvas, paint, path, Color.rgb(166, 112, 56));
            app.route.TextUtils2.setLine(path, 7f, -1f, 11f, -6f);
            path.lineTo(11f, 5f);
            path.close();
            drawOutlinedPath(canvas, paint, path, Color.rgb(166, 112, 56));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(-5.7f, -2.2f, 1.25f, paint);
            canvas.drawCircle(-2.7f, -3.0f, 1.25f, paint);
            paint.setColor(colorNavy);
            canvas.drawCircle(-5.7f, -2.2f, 0.55f, paint);
            canvas.drawCircle(-2.7f, -3.0f, 0.55f, paint);
        } else if ("Crab".equals(key)) {
            // Red shell with curved top and bottom and four legs drawn with drawStrokeLine. Two
            // navy eye stalks end in filled dots at (±4.3, -9).
            path.rewind();
            path.moveTo(-7.5f, -3f);
            path.cubicTo(-5f, -8f, 5f, -8f, 7.5f, -3f);
            path.lineTo(6f, 5.5f);
            path.cubicTo(2.5f, 8f, -2.5f, 8f, -6f, 5.5f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorRed);
            drawStrokeLine(canvas, paint, -6f, 2f, -11f, 7.5f, colorRed, 1.7f);
            drawStrokeLine(canvas, paint, 6f, 2f, 11f, 7.5f, colorRed, 1.7f);
            drawStrokeLine(canvas, paint, -7f, 0f, -11f, -4f, colorRed, 1.7f);
            drawStrokeLine(canvas, paint, 7f, 0f, 11f, -4f, colorRed, 1.7f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setColor(colorNavy);
            canvas.drawLine(-3f, -5.5f, -4.3f, -9f, paint);
            canvas.drawLine(3f, -5.5f, 4.3f, -9f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(-4.3f, -9f, 1.15f, paint);
            canvas.drawCircle(4.3f, -9f, 1.15f, paint);
        } else if ("Squid".equals(key)) {
            // Purple mantle from three cubics that start and end at the top point (0, -10.5). Two
            // fins are separate triangles, the eyes sit at (±2.4, 0), and four tentacles below are
            // drawn with drawStrokeLine.
            path.rewind();
            path.moveTo(0f, -10.5f);
            path.cubicTo(7f, -7f, 8f, 1f, 4.5f, 5f);
            path.cubicTo(2f, 7.4f, -2f, 7.4f, -4.5f, 5f);
            path.cubicTo(-8f, 1f, -7f, -7f, 0f, -10.5f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorPurple);
            app.route.TextUtils2.setLine(path, -4.8f, -1f, -10f, 3.5f);
            path.lineTo(-5.2f, 4.8f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorPurple);
            path.rewind();
            path.moveTo(4.8f, -1f);
            path.lineTo(10f, 3.5f);
            path.lineTo(5.2f, 4.8f);
            path.close();
            drawOutlinedPath(canvas, paint, path, colorPurple);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(-2.4f, 0f, 1.45f, paint);
            canvas.drawCircle(2.4f, 0f, 1.45f, paint);
            paint.setColor(colorNavy);
            canvas.drawCircle(-2.4f, 0f, 0.65f, paint);
            canvas.drawCircle(2.4f, 0f, 0.65f, paint);
            drawStrokeLine(canvas, paint, -3f, 5f, -7.5f, 10f, colorPurple, 1.4f);
            drawStrokeLine(canvas, paint, -1f, 5.8f, -2.5f, 11f, colorPurple, 1.4f);
            drawStrokeLine(canvas, paint, 1f, 5.8f, 2.5f, 11f, colorPurple, 1.4f);
            drawStrokeLine(canvas, paint, 3f, 5f, 7.5f, 10f, colorPurple, 1.4f);
        } else {
            // Any name without a branch falls back to a blue circle marker.
            drawCircleMarker(canvas, paint, colorBlue);
        }

        // Restores style, stroke width, cap and join to Paint's defaults, so a reused paint
        // carries no round caps into later drawing. The colour is left as the last one used.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
        canvas.restoreToCount(save);
    }

    /**
     * Three concentric filled circles at the origin: navy 10.5, white 9.2 and fillColor 7.8. This
     * leaves a navy edge 1.3 wide and a white ring 1.4 wide. It expects the canvas already centred
     * and scaled, and leaves the paint in FILL with fillColor.
     */
    public static void drawDisk(Canvas canvas, Paint paint, int fillColor) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorNavy);
        canvas.drawCircle(0f, 0f, 10.5f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(0f, 0f, 9.2f, paint);
        paint.setColor(fillColor);
        canvas.drawCircle(0f, 0f, 7.8f, paint);
    }

    /**
     * Same layering as drawDisk at slightly smaller radii (10, 8.7, 7.0), used for the plain
     * markers and the fallback.
     */
    public static void drawCircleMarker(Canvas canvas, Paint paint, int fillColor) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorNavy);
        canvas.drawCircle(0f, 0f, 10.0f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(0f, 0f, 8.7f, paint);
        paint.setColor(fillColor);
        canvas.drawCircle(0f, 0f, 7.0f, paint);
    }

    /**
     * Navy pole from (-4.5, 10) to (-4.5, -10) with a white halo, drawn first so the pennant in
     * fillColor overlaps it. A navy ring with a white centre marks the pole's foot.
     */
    public static void drawFlag(Canvas canvas, Paint paint, Path path, int fillColor) {
        drawStrokeLine(canvas, paint, -4.5f, 10f, -4.5f, -10f, colorNavy, 1.3f);
        app.route.TextUtils2.setLine(path, -4f, -9.5f, 9f, -6f);
        path.lineTo(-4f, -1.2f);
        path.close();
        drawOutlinedPath(canvas, paint, path, fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorNavy);
        canvas.drawCircle(-4.5f, 10f, 2.2f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(-4.5f, 10f, 1.1f, paint);
    }

    /**
     * Draws the line twice: first white at width plus 3, then in the given colour, leaving a white
     * border of 1.5 on each side (width 2 gives a white stroke of 5). Leaves the paint in STROKE,
     * so later fills must set their own style.
     */
    public static void drawStrokeLine(Canvas canvas, Paint paint, float startX, float startY, float stopX, float stopY, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width + 3.0f);
        paint.setColor(Color.WHITE);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * Fills the path, then strokes it white at 3.2 and navy at 1.2. Strokes centre on the edge, so
     * 1.0 of white stays visible on each side of the navy line. The path is not reset here.
     */
    public static void drawOutlinedPath(Canvas canvas, Paint paint, Path path, int fillColor) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.2f);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1.2f);
        paint.setColor(colorNavy);
        canvas.drawPath(path, paint);
    }
}
