/*
 * Describes one adjacent prewarm job: a map file, its render selection, a level and a scale; this
 * constructor sets mode to "pan", so AdjacentPrewarmTask's zoom test never skips area geometry for
 * it.
 */
package app.chart.cache;

import app.chart.RenderSelection;
import app.geo.MapView;

public final class PrewarmRequest {
        public final MapView file;
        public final RenderSelection context;
        public final int level;
        public final double scale;
        public final String mode;

        public PrewarmRequest(MapView file, RenderSelection context, int level, double scale) {
            this.file = file;
            this.context = context;
            this.level = level;
            this.scale = scale;
            this.mode = "pan";
        }
    }
