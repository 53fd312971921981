/*
 * Draws boat and arrow markers as vector paths. drawMarker clamps the symbol index, reduces the
 * color to a palette entry and picks a dark or light outline by brightness. It then moves, rotates
 * and scales the canvas so each shape can be written in fixed units between y = -32 at the nose
 * and y = 32. Shapes are filled, then stroked, through fillAndStroke, with drawHullWithLine shared
 * by two symbols. The canvas transform is restored afterwards, but the caller's Paint and Path
 * stay changed.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.route.TextUtils2;

/**
 * Программно отрисовываемые стрелки-маркеры. Форма масштабируется по размеру
 * маркера, а параметр массы влияет на ширину силуэта.
 */
public abstract class MarkerSymbols
{
    public static final int COLOR_DARK = Color.rgb(18, 34, 40);
    public static final int COLOR_BLUE = Color.rgb(16, 103, 184);
    public static final int COLOR_CYAN = Color.rgb(0, 171, 196);
    public static final int COLOR_RED = Color.rgb(211, 42, 37);
    public static final int COLOR_ORANGE = Color.rgb(236, 112, 20);
    public static final int COLOR_YELLOW = Color.rgb(244, 194, 24);
    public static final int COLOR_GREEN = Color.rgb(22, 145, 82);
    public static final int COLOR_LIGHT = Color.rgb(246, 248, 244);
    public static final int COLOR_WHITE = COLOR_LIGHT;

    // Symbols 0..6, the range clampSymbolIndex keeps.
    public static final int MARKER_SYMBOL_COUNT = 7;

    /**
     * COLOR_WHITE equals COLOR_LIGHT, so the last entry matches both.
     */
    public static final int[] PALETTE = {COLOR_DARK, COLOR_BLUE, COLOR_CYAN, COLOR_RED, COLOR_ORANGE, COLOR_YELLOW, COLOR_GREEN, COLOR_WHITE};

    /**
     * Out-of-range values become 0, not the nearest bound: 9 and -1 both give symbol 0.
     */
    public static int clampSymbolIndex ( int index ) {
        // Допустимый диапазон параметра: 0..6.
        return index >= 0 && index < 7 ? index : 0;
    }

    public static String symbolName ( int index ) {
        switch (clampSymbolIndex(index)) {
            case 1: return "Узкая стрелка";
            case 2: return "Навигационная стрелка";
            case 3: return "Моторная лодка";
            case 4: return "Катер с рубкой";
            case 5: return "Парусная яхта";
            case 6: return "Моторная яхта";
            default: return "Стрелка";
        }
    }

    public static String colorName ( int color ) {
        // Unmatched colors fall back to COLOR_DARK and so share its name.
        int c = nearestPaletteColor(color, COLOR_DARK);

        if (c == COLOR_BLUE) return "Синий";
        if (c == COLOR_CYAN) return "Голубой";
        if (c == COLOR_RED) return "Красный";
        if (c == COLOR_ORANGE) return "Оранжевый";
        if (c == COLOR_YELLOW) return "Жёлтый";
        if (c == COLOR_GREEN) return "Зелёный";
        if (c == COLOR_LIGHT) return "Белый";
        return "Тёмный";
    }

    /**
     * Alpha is dropped by rebuilding from red, green and blue; the result must equal a palette
     * entry exactly, and any other color, however close, returns fallback.
     */
    public static int nearestPaletteColor ( int color, int fallback ) {
        int requested = Color.rgb(
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
        for (int candidate : PALETTE)
            if (candidate == requested)
                return candidate;
        return fallback;
    }

    /**
     * Fills and strokes a closed seven-point hull from (0, -32) to a flat stern at y = 31, then
     * adds a crosswise line at y = 9; the paint is left in stroke style with lineColor.
     */
    public static void drawHullWithLine ( float strokeWidth, int hullColor, int lineColor, Canvas canvas, Paint paint, Path path ) {
        TextUtils2.setLine(path, 0f, -32f, 14f, -8f);
        path.lineTo(13f, 22f);
        path.lineTo(7f, 31f);
        path.lineTo(-7f, 31f);
        path.lineTo(-13f, 22f);
        path.lineTo(-14f, -8f);
        path.close();
        fillAndStroke(strokeWidth, hullColor, lineColor, canvas, paint, path);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(lineColor);
        canvas.drawLine(-8, 9, 8, 9, paint);
    }

    /**
     * Fill before stroke keeps the outline fully visible over the fill.
     */
    public static void fillAndStroke ( float strokeWidth, int fillColor, int strokeColor, Canvas canvas, Paint paint, Path path ) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawPath(path, paint);
    }

    public static void drawMarker (
            Canvas canvas,
            int symbol,
            float x,
            float y,
            float headingDeg,
            float sizePx,
            float mass,
            int color,
            Paint paint,
            Path path ) {
        if (canvas == null || paint == null || path == null
                || !Float.isFinite(x) || !Float.isFinite(y))
            return;

        // Shapes span 64 units, so scale maps them to sizePx, with sizes below 8 treated as 8;
        // sizePx 48 gives 0.75.
        float scale = Math.max(8f, sizePx) / 64f;
        // Значение по умолчанию даёт коэффициент 1: ширина силуэта не изменится.
        float normalizedMass = Float.isFinite(mass) ? Math.max(0.08f, Math.min(1f, mass)) : 0.4375f;
        // Ranges from about 0.18 at mass 0.08 to about 2.29 at mass 1. Example: mass 0.875 gives
        // 2, so at sizePx 48 the canvas scales 1.5 across and 0.75 along the heading.
        float strokeScale = normalizedMass / 0.4375f;
        int fill = nearestPaletteColor(color, COLOR_DARK);
        // Weighted brightness per thousand. COLOR_YELLOW gives 189 and gets the dark outline;
        // COLOR_BLUE gives 86 and gets the light one.
        int luminance = (Color.red(fill) * 299 + Color.green(fill) * 587 + Color.blue(fill) * 114) / 1000;
        int contrast = luminance >= 150 ? Color.rgb(20, 31, 35) : Color.rgb(247, 249, 245);
        // Width is in shape units, so dividing by scale keeps strokes near 1.5 pixels along the
        // heading; above scale 1.5 the floor of 1 unit thickens them, e.g. 2 pixels at scale 2.
        float strokeWidth = Math.max(1f, 1.5f / Math.max(0.01f, scale));

        // Applied in this order, the shape is scaled and rotated about its own origin, then placed
        // at (x, y).
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(headingDeg);
        // Масса влияет только на поперечную толщину силуэта.
        canvas.scale(scale * strokeScale, scale);
        // Shader and color filter are cleared so drawing uses exactly the chosen colors.
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        switch (clampSymbolIndex(symbol)) {
            default:
                TextUtils2.setLine(path, 0f, -32f, 16f, 32f);
                path.lineTo(0f, 0f);
                path.lineTo(-16f, 32f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);
                break;

            case 1:
                TextUtils2.setLine(path, 0f, -32f, 10f, 27f);
                path.lineTo(0f, 17f);
                path.lineTo(-10f, 27f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);
                break;

            case 2:
                TextUtils2.setLine(path, 0f, -32f, 15f, 17f);
                path.lineTo(5f, 13f);
                path.lineTo(0f, 29f);
                path.lineTo(-5f, 13f);
                path.lineTo(-15f, 17f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);
                break;

            case 3:
                drawHullWithLine(strokeWidth, fill, contrast, canvas, paint, path);
                break;

            // The cabin's base matches the crossbar at y = 9; its colors are swapped, filled with
            // the outline color and outlined with the hull color.
            case 4:
                drawHullWithLine(strokeWidth, fill, contrast, canvas, paint, path);
                TextUtils2.setLine(path, -8f, 9f, -6f, -10f);
                path.lineTo(0f, -18f);
                path.lineTo(6f, -10f);
                path.lineTo(8f, 9f);
                path.close();
                fillAndStroke(strokeWidth, contrast, fill, canvas, paint, path);
                break;

            // Three separate pieces: a trapezoid at the stern and two triangles on either side of
            // x = 0, three units apart.
            case 5:
                TextUtils2.setLine(path, -15f, 19f, 15f, 19f);
                path.lineTo(9f, 31f);
                path.lineTo(-9f, 31f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);

                TextUtils2.setLine(path, -1f, -31f, -1f, 16f);
                path.lineTo(-15f, 12f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);

                TextUtils2.setLine(path, 2f, -25f, 14f, 13f);
                path.lineTo(2f, 16f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);
                break;

            // A hull without the crossbar, then a cabin with swapped colors as in symbol 4.
            case 6:
                TextUtils2.setLine(path, 0f, -32f, 14f, 5f);
                path.lineTo(12f, 25f);
                path.lineTo(6f, 32f);
                path.lineTo(-6f, 32f);
                path.lineTo(-12f, 25f);
                path.lineTo(-14f, 5f);
                path.close();
                fillAndStroke(strokeWidth, fill, contrast, canvas, paint, path);

                TextUtils2.setLine(path, -8f, 6f, -5f, -10f);
                path.lineTo(0f, -15f);
                path.lineTo(5f, -10f);
                path.lineTo(8f, 6f);
                path.close();
                fillAndStroke(strokeWidth, contrast, fill, canvas, paint, path);
                break;
        }

        // Only the canvas is restored; style, color, stroke width, cap and join keep the values
        // set here.
        canvas.restoreToCount(save);
    }
}
