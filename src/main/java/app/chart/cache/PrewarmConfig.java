/*
 * Holds prewarm limits and text settings normalised so that no field is null or negative: a null
 * entry list becomes the empty list, each int limit is clamped at zero, and null strings become
 * empty.
 */
package app.chart.cache;

import app.route.TextUtils2;

import java.util.Collections;
import java.util.List;

public final class PrewarmConfig {
        public final List entries;
        public final int limit;
        public final int maxItems;
        public final int maxRecords;
        public final int maxDepth;
        public final int maxAreas;
        public final int maxLines;
        public final int maxPoints;
        public final int maxIcons;
        public final String text;
        public final String source;

        public PrewarmConfig(List entries,
                      int limit,
                      int maxItems,
                      int maxRecords,
                      int maxDepth,
                      int maxAreas,
                      int maxLines,
                      int maxPoints,
                      int maxIcons,
                      String text,
                      String source) {
            // A non-null entries list is passed through TextUtils2.unmodifiableCopy rather than
            // stored directly; a null list maps to the shared empty list.
            this.entries = entries == null ? Collections.EMPTY_LIST : TextUtils2.unmodifiableCopy(entries);
            // Clamping stores a negative limit such as -5 as 0, and the same holds for every max
            // field below.
            this.limit = Math.max(0, limit);
            this.maxItems = Math.max(0, maxItems);
            this.maxRecords = Math.max(0, maxRecords);
            this.maxDepth = Math.max(0, maxDepth);
            this.maxAreas = Math.max(0, maxAreas);
            this.maxLines = Math.max(0, maxLines);
            this.maxPoints = Math.max(0, maxPoints);
            this.maxIcons = Math.max(0, maxIcons);
            this.text = text == null ? "" : text;
            this.source = source == null ? "" : source;
        }
    }
