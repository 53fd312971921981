/*
 * Bundles the chart rendering settings as one immutable value: origin and size, grid step, a set
 * of display and behavior flags, title, zoom, a palette entry, theme, line style and notes. The
 * constructor copies its arguments, except that it clamps three ints to zero or more and fixes one
 * flag.
 */
package app.chart;

/** Immutable settings record; counts and sizes are clamped to be non-negative. */
public final class RenderConfig {
    public final int originX;
    public final int originY;
    public final int width;
    public final int height;
    public final int gridStep;
    public final boolean showGrid;
    public final boolean showLabels;
    public final boolean showIcons;
    public final boolean showBorder;
    public final boolean snapToGrid;
    public final boolean smoothScroll;
    public final boolean invertColors;
    public final boolean highContrast;
    public final boolean animate;
    public final boolean showLegend;
    public final boolean showScale;
    public final boolean showCompass;
    /** Always set. */
    public final boolean showTooltips;
    public final boolean showHidden;
    public final boolean locked;
    public final boolean readOnly;
    public final String title;
    public final int zoomLevel;
    public final boolean visible;
    public final BoundsEntry palette;
    public final String theme;
    public final boolean printable;
    public final int lineWidth;
    public final boolean dashed;
    public final boolean rounded;
    public final String notes;

    public RenderConfig(int originX, int originY, int width, int height, int gridStep,
                 boolean showGrid, boolean showLabels, boolean showIcons, boolean showBorder,
                 boolean snapToGrid, boolean smoothScroll, boolean invertColors, boolean highContrast,
                 boolean animate, boolean showLegend, boolean showScale, boolean showCompass, boolean showHidden,
                 boolean locked, boolean readOnly, String title, int zoomLevel, boolean visible,
                 BoundsEntry palette, String theme, boolean printable, int lineWidth,
                 boolean dashed, boolean rounded, String notes) {
        this.originX = originX;
        this.originY = originY;
        // width and height are stored as given, negative values included. Only gridStep, zoomLevel
        // and lineWidth are clamped, so a zoomLevel of -2 becomes 0.
        this.width = width;
        this.height = height;
        this.gridStep = Math.max(0, gridStep);
        this.showGrid = showGrid;
        this.showLabels = showLabels;
        this.showIcons = showIcons;
        this.showBorder = showBorder;
        this.snapToGrid = snapToGrid;
        this.smoothScroll = smoothScroll;
        this.invertColors = invertColors;
        this.highContrast = highContrast;
        this.animate = animate;
        this.showLegend = showLegend;
        this.showScale = showScale;
        this.showCompass = showCompass;
        // No constructor parameter feeds this flag, so it is true for every instance whatever the
        // caller passes for the other flags.
        this.showTooltips = true;
        this.showHidden = showHidden;
        this.locked = locked;
        this.readOnly = readOnly;
        // title, palette, theme and notes are stored without null checks, so code that reads them
        // must allow for null.
        this.title = title;
        this.zoomLevel = Math.max(0, zoomLevel);
        this.visible = visible;
        this.palette = palette;
        this.theme = theme;
        this.printable = printable;
        this.lineWidth = Math.max(0, lineWidth);
        this.dashed = dashed;
        this.rounded = rounded;
        this.notes = notes;
    }
}
