package app.chart;

import java.util.Locale;

/**
 * One output record of a chart source cache (kind 3 is a polygon). GlyphKey takes its key from
 * these fields; a polygon ChartHeader gives the same key when both describe the same feature.
 */
public final class GlyphBuilder {
    public final String key;
    public final int id;
    public final int kind;
    public final int x;
    public final int y;
    public final int label;
    public final String name;
    public final int size;
    public final boolean flag;
    public final int depth;
    public final int maxDepth;
    public final int declaredCount;
    public final int pointOffset;
    public final int pointContext;
    public final int pointFlags;
    public final int qlistEntry;
    public final int entryLimit;
    public final int unitA;
    public final int unitB;
    public final int unitC;
    public final int unitD;
    public final int unitE;
    public final int startY;
    public final int endX;
    public final int endY;

    /** Null key and name become "", since GlyphKey's equals and hashCode use both. */
    public GlyphBuilder(String key, int id, int kind, int x, int y, int label, String name, int size,
                        boolean flag, int depth, int maxDepth, int declaredCount, int pointOffset,
                        int pointContext, int pointFlags, int qlistEntry, int entryLimit, int unitA,
                        int unitB, int unitC, int unitD, int unitE, int startY, int endX, int endY) {
        this.key = key == null ? "" : key;
        this.id = id;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.label = label;
        this.name = name == null ? "" : name;
        this.size = size;
        this.flag = flag;
        this.depth = depth;
        this.maxDepth = maxDepth;
        this.declaredCount = declaredCount;
        this.pointOffset = pointOffset;
        this.pointContext = pointContext;
        this.pointFlags = pointFlags;
        this.qlistEntry = qlistEntry;
        this.entryLimit = entryLimit;
        this.unitA = unitA;
        this.unitB = unitB;
        this.unitC = unitC;
        this.unitD = unitD;
        this.unitE = unitE;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    /** The key fields on one line; empty strings print as "-". */
    public String describe() {
        return String.format(Locale.US,
                "source=%s kind=%d id=%d cat=%d raw=%d global=%d name=%s type4=%s depth=%d/%d cell=%d tile=%d,%d rel=%d abs=%d len=%d",
                key.length() == 0 ? "-" : key, kind, id, x, label, y, name.length() == 0 ? "-" : name,
                Boolean.toString(flag), depth, maxDepth, declaredCount, pointOffset, pointContext,
                startY, endX, endY);
    }
}
