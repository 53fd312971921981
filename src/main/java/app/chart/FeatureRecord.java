/*
 * Immutable feature record whose constructor builds read-only copies of its group lists, so later
 * edits by the caller do not reach it. FeatureSet2 flattens outerGroups and reads levels and
 * bounds for its summary.
 */
package app.chart;

import app.route.TextUtils2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeatureRecord {
    public final int featureId;
    public final int category;
    public final int cellSize;
    public final int payloadOffset;
    public final int payloadCount;
    public final int groupCount;
    public final List outerGroups;
    public final List levels;
    public final Bounds bounds;

    public FeatureRecord(int featureId, int category, int cellSize, int payloadOffset,
            int payloadCount, int groupCount, ArrayList groups, List levels, Bounds bounds) {
        this.featureId = featureId; this.category = category;
        this.cellSize = cellSize; this.payloadOffset = payloadOffset;
        this.payloadCount = payloadCount; this.groupCount = groupCount;
        // An empty input shares Collections.emptyList. Otherwise the output keeps one slot per
        // input group, in order, so indices still line up with the input.
        if (groups.isEmpty()) {
            this.outerGroups = Collections.emptyList();
        } else {
            // Each group is copied; missing or empty groups become the empty list.
            ArrayList copies = new ArrayList(groups.size());
            for (Object item : groups) {
                List group = (List) item;
                if (group != null && !group.isEmpty()) {
                    copies.add(Collections.unmodifiableList(new ArrayList(group)));
                } else {
                    copies.add(Collections.emptyList());
                }
            }
            this.outerGroups = Collections.unmodifiableList(copies);
        }
        // Null levels become an empty list; bounds is stored as passed.
        this.levels = levels == null ? Collections.emptyList() : TextUtils2.unmodifiableCopy(levels);
        this.bounds = bounds;
    }
}
