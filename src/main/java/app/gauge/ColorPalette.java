/*
 * Holds a fixed nine-colour palette and helpers that match a colour against it, name it, pick a
 * readable text colour over it and replace its alpha. In colorName and contrastTextColor, a colour
 * not found in the palette is handled as PRIMARY_BLUE.
 */
package app.gauge;

import android.graphics.Color;

public abstract class ColorPalette {

    public static final int PRIMARY_BLUE = Color.rgb(0, 118, 168);
    public static final int PRIMARY_ORANGE = Color.rgb(230, 116, 20);

    /**
     * PALETTE[0] equals PRIMARY_BLUE and PALETTE[3] equals PRIMARY_ORANGE.
     */
    public static final int[] PALETTE = new int[] {
            Color.rgb(0, 118, 168),
            Color.rgb(0, 155, 170),
            Color.rgb(202, 42, 39),
            Color.rgb(230, 116, 20),
            Color.rgb(225, 177, 16),
            Color.rgb(25, 137, 75),
            Color.rgb(119, 75, 181),
            Color.rgb(28, 42, 48),
            Color.rgb(246, 248, 244)
    };

    public static String colorName(int color) {
        // A colour not in the palette and PALETTE[0] both reach the final return.
        color = nearestPaletteColor(color, PRIMARY_BLUE);
        if (color == PALETTE[1]) return "Бирюзовый";
        if (color == PALETTE[2]) return "Красный";
        if (color == PALETTE[3]) return "Оранжевый";
        if (color == PALETTE[4]) return "Жёлтый";
        if (color == PALETTE[5]) return "Зелёный";
        if (color == PALETTE[6]) return "Фиолетовый";
        if (color == PALETTE[7]) return "Тёмный";
        if (color == PALETTE[8]) return "Белый";
        return "Синий";
    }

    public static int nearestPaletteColor(int color, int fallback) {
        // Alpha is forced to opaque before an exact RGB comparison, so a translucent palette
        // colour still matches; there is no distance measure.
        color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        for (int value : PALETTE) {
            if (value == color) return value;
        }
        return fallback;
    }

    public static int contrastTextColor(int color, int alpha) {
        color = nearestPaletteColor(color, PRIMARY_BLUE);
        // Weighted brightness from 0 to 255. In the palette only the last, light entry reaches 205
        // (it gives 246) and gets dark text; the yellow (225, 177, 16) gives 173 and gets white.
        int brightness = (299 * Color.red(color)
                + 587 * Color.green(color)
                + 114 * Color.blue(color)) / 1000;
        int text = brightness >= 205 ? Color.rgb(24, 35, 39) : Color.WHITE;
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(text), Color.green(text), Color.blue(text));
    }


    // The colour with its alpha replaced, for example withAlpha(0xFF0076A8, 230) is 0xE60076A8.
    public static int withAlpha(int color, int alpha) {
        // Alpha outside 0 to 255 is clamped, so 300 gives 0xFF.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }
}
