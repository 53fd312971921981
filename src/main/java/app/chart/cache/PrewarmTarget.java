/*
 * Pairs an owner, either a CellInfo or a ChartStyleReport, with a size, label and path; the owner
 * is stored as Object, so readers must check its type, and a negative width or height becomes
 * zero.
 */
package app.chart.cache;

import app.chart.CellInfo;
import app.chart.ChartStyleReport;

public final class PrewarmTarget {
        public final Object owner;
        public final int width;
        public final int height;
        public final String label;
        public final String path;

        public PrewarmTarget(CellInfo owner, int width, int height, String label, String path) {
            this.owner = owner;
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.label = label;
            this.path = path;
        }

        public PrewarmTarget(ChartStyleReport owner, int width, int height, String label, String path) {
            this.owner = owner;
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.label = label;
            this.path = path;
        }
    }
