package app.chart;

/**
 * Runtime colour palette chosen by RenderOptions.detailLimit: -1 keeps the legacy palette
 * (ChartUtils.colorToLevel, no ChartSource), 0 day, 1 dusk and 2 night, which dim the legacy colours.
 */
public final class ChartSource implements IconPalette, ColorMapper {
    public static final ChartSource[] PALETTES = {
            new ChartSource(0, "day", 1.0f),
            new ChartSource(1, "dusk", 0.6f),
            new ChartSource(2, "night", 0.3f)
    };

    public final int id;
    public final String name;
    public final float brightness;

    public ChartSource(int id, String name, float brightness) {
        this.id = id;
        this.name = name;
        this.brightness = brightness;
    }

    /** Negative values give -1 and values past the last palette give the last one. */
    public static int clampDetailLimit(int value) {
        return value < 0 ? -1 : Math.min(value, PALETTES.length - 1);
    }

    /** Any value that names no palette gives -1. */
    public static int normalize(int value) {
        return value >= 0 && value < PALETTES.length ? value : -1;
    }

    public static ChartSource lookup(int id) {
        return id >= 0 && id < PALETTES.length ? PALETTES[id] : null;
    }

    public String describe() {
        return "pal=" + name;
    }

    @Override
    public int mapIndex(int value) {
        int color = ChartUtils.colorToLevel(value);
        int red = Math.round(((color >>> 16) & 0xFF) * brightness);
        int green = Math.round(((color >>> 8) & 0xFF) * brightness);
        int blue = Math.round((color & 0xFF) * brightness);
        return (color & 0xFF000000) | red << 16 | green << 8 | blue;
    }

    @Override
    public int mapColor(int paletteIndex) {
        return mapIndex(paletteIndex);
    }

    @Override
    public String label() {
        return name;
    }
}
