/*
 * Holds mutable counters, three text fields and several collections, and folds another instance
 * into this one. Fields are public and unsynchronized. accumulate reads the other instance and
 * changes only this one. It adds the counters directly and appends the lists, and it hands map
 * merging and capped list merging to ChartUtils helpers.
 */
package app.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ChartCounters {
    public int sampleCount;
    public int pointCount;
    public int dayCount;
    public int minCount;
    public int maxCount;
    public int sumCount;
    public int errorCount;
    public int retryCount;
    public int skipCount;
    public int hitCount;
    public int missCount;
    public int lineCount;
    public int markerCount;
    public int nodeCount;
    public int edgeCount;
    public int pathCount;
    public int ringCount;
    public int regionCount;
    public int segmentCount;
    public int tileCount;
    public int vertexCount;
    public int indexCount;
    public int widthCount;
    public int xCount;
    public int yCount;
    public int zCount;
    /**
     * The text fields start empty rather than null. accumulate calls length() on the text fields
     * of both instances, so a null in any of them makes the merge throw.
     */
    public String nameText = "";
    public String titleText = "";
    public String noteText = "";
    public final ArrayList tags = new ArrayList();
    public final LinkedHashMap labels = new LinkedHashMap();
    public final LinkedHashMap attributes = new LinkedHashMap();
    public final LinkedHashMap properties = new LinkedHashMap();
    public final ArrayList sectionsA = new ArrayList();
    public final ArrayList sectionsB = new ArrayList();
    public final ArrayList nodes = new ArrayList();
    public final ArrayList edges = new ArrayList();
    public final ArrayList paths = new ArrayList();
    public final ArrayList holes = new ArrayList();

    /**
     * A null argument does nothing. Counters are added with int arithmetic, so a sum past
     * Integer.MAX_VALUE wraps to a negative number. Passing this same instance doubles every
     * counter.
     */
    public final void accumulate(ChartCounters other) {
        if (other == null) {
            return;
        }
        sampleCount += other.sampleCount;
        pointCount += other.pointCount;
        dayCount += other.dayCount;
        minCount += other.minCount;
        maxCount += other.maxCount;
        sumCount += other.sumCount;
        errorCount += other.errorCount;
        retryCount += other.retryCount;
        skipCount += other.skipCount;
        hitCount += other.hitCount;
        missCount += other.missCount;
        lineCount += other.lineCount;
        markerCount += other.markerCount;
        nodeCount += other.nodeCount;
        edgeCount += other.edgeCount;
        pathCount += other.pathCount;
        ringCount += other.ringCount;
        regionCount += other.regionCount;
        segmentCount += other.segmentCount;
        tileCount += other.tileCount;
        vertexCount += other.vertexCount;
        indexCount += other.indexCount;
        widthCount += other.widthCount;
        xCount += other.xCount;
        yCount += other.yCount;
        zCount += other.zCount;
        // tags, nodes, edges, paths and holes are appended in full, and duplicates are kept.
        tags.addAll(other.tags);
        // labels go through accumulateCounts, while attributes and properties go through
        // mergeCounts. Keep this split when adding another map field.
        ChartUtils.accumulateCounts(labels, other.labels);
        ChartUtils.mergeCounts(attributes, other.attributes);
        ChartUtils.mergeCounts(properties, other.properties);
        // The last argument is the limit handed to addNonEmptyUpTo: 4 for sectionsA and 6 for
        // sectionsB.
        ChartUtils.addNonEmptyUpTo(sectionsA, other.sectionsA, 4);
        ChartUtils.addNonEmptyUpTo(sectionsB, other.sectionsB, 6);
        nodes.addAll(other.nodes);
        edges.addAll(other.edges);
        paths.addAll(other.paths);
        holes.addAll(other.holes);
        // The first non-empty text wins. A text is taken from other only while this one is still
        // empty. After merging A and then B, nameText keeps A's value if A had one, and otherwise
        // takes B's.
        if (nameText.length() == 0 && other.nameText.length() != 0) nameText = other.nameText;
        if (titleText.length() == 0 && other.titleText.length() != 0) titleText = other.titleText;
        if (noteText.length() == 0 && other.noteText.length() != 0) noteText = other.noteText;
    }
}
