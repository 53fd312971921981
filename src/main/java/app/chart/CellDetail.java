package app.chart;

/**
 * Nested attributes of a chart cell: flags, a palette index, an optional pattern resource, an
 * optional value (double96) and an optional direct colour, plus the line style.
 */
public final class CellDetail {
    public final int flags;
    public final int palette;
    public final int patternResource;
    public final boolean hasDouble96;
    public final double double96;
    public final boolean hasDirect;
    public final int direct;
    public final StyleDescriptor style;

    public CellDetail(int flags, int palette, int patternResource, boolean hasDouble96,
                      double double96, boolean hasDirect, int direct, StyleDescriptor style) {
        this.flags = flags;
        // The palette index keeps its low 8 bits; 0xFF means no palette colour.
        this.palette = palette & 0xFF;
        this.patternResource = patternResource;
        this.hasDouble96 = hasDouble96;
        this.double96 = hasDouble96 ? double96 : Double.NaN;
        this.hasDirect = hasDirect;
        this.direct = direct;
        this.style = style == null ? StyleDescriptor.defaultStyle() : style;
    }
}
