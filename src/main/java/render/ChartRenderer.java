package render;

import app.chart.RenderOptions;
import style.RenderStyle;

/**
 * The chart renderer's style and settings.
 */
public final class ChartRenderer {
    public final RenderStyle style = new RenderStyle();
    public RenderOptions settings = new RenderOptions();

    public RenderOptions settings() {
        return settings;
    }
}
