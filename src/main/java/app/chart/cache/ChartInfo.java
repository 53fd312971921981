/*
 * Immutable record of eleven public final fields describing a chart. The constructor sets each
 * field once with no checks or defaults, so null strings or a null Bounds pass straight through.
 */
package app.chart.cache;

import app.chart.Bounds;

public final class ChartInfo {
    public final String name;
    public final String title;
    public final boolean visible;
    public final double scale;
    public final double limit;
    public final boolean enabled;
    public final String label;
    public final boolean active;
    public final double weight;
    public final Bounds meta;
    public final String detail;

    /**
     * The parameters take enabled before limit, so positional calls must follow this order rather
     * than the order the fields are declared in.
     */
    public ChartInfo(String name, String title, boolean visible, double scale, boolean enabled, double limit, String label, boolean active, double weight, Bounds meta, String detail) {
        this.name = name;
        this.title = title;
        this.visible = visible;
        this.scale = scale;
        this.limit = limit;
        this.enabled = enabled;
        this.label = label;
        this.active = active;
        this.weight = weight;
        this.meta = meta;
        this.detail = detail;
    }
}
