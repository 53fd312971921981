/*
 * Mutable render settings with public, defaulted fields. copy returns a normalized snapshot,
 * passing each value through the static helpers or other validators, while the original keeps
 * whatever was assigned to it. resolveTheme turns themeMode 2 into a day or night value taken from
 * the clock.
 */
package app.chart;

import app.geo.GeoUtils;
import java.util.Calendar;

public final class RenderOptions {
    public int detailLimit = -1;
    public int themeMode = 2;
    public boolean showLabels = true;
    public boolean showSymbols = true;
    public boolean showOutlines = true;
    public boolean showFills = true;
    public boolean showTiles = true;
    public boolean showRoads = true;
    public float labelScale = 3.0f;
    public float symbolScale = 2.5f;
    public float lineScale = 2.0f;
    public float textScale = 1.5f;
    public int scaleMode = 1;
    public float maxSize = -1f;
    public int colorMode = 0;
    public int labelMode = 1;
    public int densityMode = 1;

    /**
     * Values outside 0..2 fall back to 1, so 5 becomes 1.
     */
    public static int clampMode(int value) {
        if (value < 0 || value > 2) return 1;
        return value;
    }

    /**
     * NaN, infinities and values at or below zero become -1; all other values are capped at 300.
     */
    public static float clampMaxSize(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0f) return -1f;
        return Math.min(300f, value);
    }

    /**
     * Invalid values take the fallback, and valid ones are bounded to 0.25..6, so 10 becomes 6 and
     * 0.1 becomes 0.25.
     */
    public static float clampScale(float value, float fallback) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0f) return fallback;
        return Math.max(0.25f, Math.min(6f, value));
    }

    public RenderOptions copy() {
        RenderOptions copy = new RenderOptions();
        copy.detailLimit = ChartSource.clampDetailLimit(detailLimit);
        copy.themeMode = themeMode < 0 || themeMode > 2 ? 2 : themeMode;
        copy.showLabels = showLabels;
        copy.showSymbols = showSymbols;
        copy.showOutlines = showOutlines;
        copy.showFills = showFills;
        copy.showTiles = showTiles;
        copy.showRoads = showRoads;
        copy.labelScale = clampScale(labelScale, 3f);
        copy.symbolScale = clampScale(symbolScale, 2.5f);
        copy.lineScale = clampScale(lineScale, 2f);
        copy.textScale = clampScale(textScale, 1.5f);
        copy.scaleMode = clampMode(scaleMode);
        copy.maxSize = clampMaxSize(maxSize);
        copy.colorMode = GeoUtils.validHeightUnit(colorMode);
        copy.labelMode = GeoUtils.validSpeedUnit(labelMode);
        copy.densityMode = GeoUtils.validDistanceUnit(densityMode);
        return copy;
    }

    /**
     * Out-of-range modes act as 2, and modes 0 and 1 are returned as they are. For mode 2 the hour
     * in the default time zone decides: 8:00 through 20:59 gives 0, and any other hour gives 1.
     */
    public int resolveTheme(long timeMillis) {
        int mode = themeMode;
        if (mode < 0 || mode > 2) mode = 2;
        if (mode != 2) return mode;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= 8 && hour < 21 ? 0 : 1;
    }
}
