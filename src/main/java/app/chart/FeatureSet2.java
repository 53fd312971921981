/*
 * Holds a list of FeatureRecord objects with grid, pixel and count settings, and precomputes
 * allGroups by concatenating each feature's outerGroups. The feature list is stored as passed, not
 * copied, so featureCount, hasFeatures and describeSummary see later changes to it, while
 * allGroups stays as built. describeSummary reports on the first feature only.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class FeatureSet2 {
    public final List features;
    /**
     * Flattened groups of all features, in feature order; each element is one group list taken
     * from a FeatureRecord.
     */
    public final List allGroups;
    public final int tileWidth;
    public final int tileHeight;
    public final int gridColumns;
    public final int gridRows;
    public final int pixelWidth;
    public final int pixelHeight;
    public final int zoomLevel;
    public final int rotation;
    public final int scale;
    public final int labelCount;
    public final int symbolCount;
    public final int lineCount;
    public final String sourceName;

    public FeatureSet2(List features, int tileWidth, int tileHeight, int gridColumns,
            int gridRows, int pixelWidth, int pixelHeight, int zoomLevel, int rotation,
            int scale, int labelCount, int symbolCount, int lineCount, Bounds bounds,
            String sourceName) {
        // A null list becomes the shared empty list, so the size and isEmpty calls below never
        // meet null.
        if (features == null) features = Collections.emptyList();
        this.features = features;
        if (features == null || features.isEmpty()) {
            this.allGroups = Collections.emptyList();
        } else {
            // Null features are skipped. Example: features with 2 and 3 outer groups give an
            // allGroups of size 5, the first two from the first feature.
            ArrayList groups = new ArrayList();
            for (Object item : features) {
                FeatureRecord feature = (FeatureRecord) item;
                if (feature == null) continue;
                List featureGroups = feature.outerGroups;
                if (!featureGroups.isEmpty()) groups.addAll(featureGroups);
            }
            this.allGroups = groups.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(groups);
        }
        // Every numeric setting is clamped to zero or more; a negative input such as -4 becomes 0.
        this.tileWidth = Math.max(0, tileWidth);
        this.tileHeight = Math.max(0, tileHeight);
        this.gridColumns = Math.max(0, gridColumns);
        this.gridRows = Math.max(0, gridRows);
        this.pixelWidth = Math.max(0, pixelWidth);
        this.pixelHeight = Math.max(0, pixelHeight);
        this.zoomLevel = Math.max(0, zoomLevel);
        this.rotation = Math.max(0, rotation);
        this.scale = Math.max(0, scale);
        this.labelCount = Math.max(0, labelCount);
        this.symbolCount = Math.max(0, symbolCount);
        this.lineCount = Math.max(0, lineCount);
        this.sourceName = sourceName;
    }

    /**
     * No features and all settings zero; allGroups is the empty list.
     */
    public static FeatureSet2 emptySet(String sourceName) {
        return new FeatureSet2(
            Collections.emptyList(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            Bounds.emptyBounds(), sourceName);
    }

    public int featureCount() { return features.size(); }

    /**
     * Returns - when there are no features or the first one is null. All counts come from the
     * first feature. subpaths sums the sizes of non-null outer groups, levelSlots sums the items
     * of each LevelGroup, levelPairs sums LevelGroup.countItems, and hiddenLevelSlots sums
     * LevelGroup.countFlagged, which counts entries whose enabled flag is set.
     */
    public String describeSummary() {
        if (features.isEmpty()) return "-";
        FeatureRecord feature = (FeatureRecord) features.get(0);
        if (feature == null) return "-";
        int groups = feature.outerGroups.size();
        int subgroups = 0;
        for (Object g : feature.outerGroups) {
            if (g != null) subgroups += ((List) g).size();
        }
        int levelGroups = feature.levels.size();
        int levelSlots = 0;
        for (Object lg : feature.levels) {
            if (lg != null) levelSlots += ((LevelGroup) lg).items.size();
        }
        int levelPairs = 0, hiddenSlots = 0;
        for (Object lg : feature.levels) if (lg != null) levelPairs += ((LevelGroup) lg).countItems();
        for (Object lg : feature.levels) if (lg != null) hiddenSlots += ((LevelGroup) lg).countFlagged();
        String bounds = "-";
        // Coordinates are printed only for non-empty bounds, since empty bounds hold placeholder
        // zeros.
        if (!feature.bounds.empty) {
            bounds = String.format(Locale.US, "%d,%d..%d,%d points=%d",
                feature.bounds.minX, feature.bounds.minY,
                feature.bounds.maxX, feature.bounds.maxY,
                feature.bounds.pointCount);
        }
        return "featureInfo=" + feature.featureId
            + " cat=" + feature.category + " cell=" + feature.cellSize
            + " payload=" + feature.payloadOffset + "/" + feature.payloadCount
            + "/" + feature.groupCount
            + " outerGroups=" + groups + " subpaths=" + subgroups
            + " levelGroups=" + levelGroups + " levelSlots=" + levelSlots
            + " levelPairs=" + levelPairs + " hiddenLevelSlots=" + hiddenSlots
            + " bounds=" + bounds;
    }

    public boolean hasFeatures() { return !features.isEmpty(); }
}
