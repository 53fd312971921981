/*
 * Acts as a value key for glyphs. Two constructors fill the same 25 final fields, one from a
 * GlyphBuilder and one from a ChartHeader, and equals and hashCode both cover every one of them.
 * Because nothing can change after construction, a key's hash stays stable inside hash-based
 * collections. Keys built from a ChartHeader always have kind 3, so they equal a builder-made key
 * only when that builder's kind is also 3.
 */
package app.chart;

public final class GlyphKey {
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




    /**
     * Copies each builder field as it is. Because equals and hashCode call methods on key and
     * name, the builder must set both to non-null values.
     */
    public GlyphKey(GlyphBuilder builder) {
        this.key = builder.key;
        this.id = builder.id;
        this.kind = builder.kind;
        this.x = builder.x;
        this.y = builder.y;
        this.label = builder.label;
        this.name = builder.name;
        this.size = builder.size;
        this.flag = builder.flag;
        this.depth = builder.depth;
        this.maxDepth = builder.maxDepth;
        this.declaredCount = builder.declaredCount;
        this.pointOffset = builder.pointOffset;
        this.pointContext = builder.pointContext;
        this.pointFlags = builder.pointFlags;
        this.qlistEntry = builder.qlistEntry;
        this.entryLimit = builder.entryLimit;
        this.unitA = builder.unitA;
        this.unitB = builder.unitB;
        this.unitC = builder.unitC;
        this.unitD = builder.unitD;
        this.unitE = builder.unitE;
        this.startY = builder.startY;
        this.endX = builder.endX;
        this.endY = builder.endY;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GlyphKey)) return false;
        GlyphKey that = (GlyphKey) other;
        // The integer and boolean fields are compared first, and the two strings only when all of
        // those match.
        if (this.id != that.id
                || this.kind != that.kind
                || this.x != that.x
                || this.y != that.y
                || this.label != that.label
                || this.size != that.size
                || this.flag != that.flag
                || this.depth != that.depth
                || this.maxDepth != that.maxDepth
                || this.declaredCount != that.declaredCount
                || this.pointOffset != that.pointOffset
                || this.pointContext != that.pointContext
                || this.pointFlags != that.pointFlags
                || this.qlistEntry != that.qlistEntry
                || this.entryLimit != that.entryLimit
                || this.unitA != that.unitA
                || this.unitB != that.unitB
                || this.unitC != that.unitC
                || this.unitD != that.unitD
                || this.unitE != that.unitE
                || this.startY != that.startY
                || this.endX != that.endX
                || this.endY != that.endY
                )
            return false;

        // Both strings are compared with equals, so equal text held in different String instances
        // still matches.
        return this.key.equals(that.key) && this.name.equals(that.name);
    }

    @Override
    public final int hashCode() {
        // Starting from key's hash h, the next step gives h*31 + id, then (h*31 + id)*31 + kind,
        // and so on in the same field order as equals, with int overflow wrapping. The closing
        // step multiplies by 31 once more and adds 3. Equal keys therefore always give equal
        // hashes.
        int result = this.key.hashCode();
        result = result * 31 + this.id;
        result = result * 31 + this.kind;
        result = result * 31 + this.x;
        result = result * 31 + this.y;
        result = result * 31 + this.label;
        result = result * 31 + this.name.hashCode();
        result = result * 31 + this.size;
        // The boolean contributes 1 for true and 0 for false.
        result = result * 31 + (this.flag ? 1 : 0);
        result = result * 31 + this.depth;
        result = result * 31 + this.maxDepth;
        result = result * 31 + this.declaredCount;
        result = result * 31 + this.pointOffset;
        result = result * 31 + this.pointContext;
        result = result * 31 + this.pointFlags;
        result = result * 31 + this.qlistEntry;
        result = result * 31 + this.entryLimit;
        result = result * 31 + this.unitA;
        result = result * 31 + this.unitB;
        result = result * 31 + this.unitC;
        result = result * 31 + this.unitD;
        result = result * 31 + this.unitE;
        result = result * 31 + this.startY;
        result = result * 31 + this.endX;
        result = result * 31 + this.endY;
        return result * 31 + 3;
    }

    /**
     * Builds a key from a chart header. Kind is not read from the header: every key built here
     * gets 3.
     */
    public GlyphKey(ChartHeader params) {
        this.key = params.name;
        this.id = params.mask;
        this.kind = 3;
        // Several fields take differently named header values: id from mask, x from widthHint, y
        // from slotStride, label from slotCount, size from heightHint and flag from hasPayload.
        this.x = params.widthHint;
        this.y = params.slotStride;
        this.label = params.slotCount;
        String tag = params.tag;
        // A null tag is stored as "", so a header without a tag gives the same name as one whose
        // tag is empty, and name is non-null on this path.
        if (tag == null) {
            tag = "";
        }

        this.name = tag;
        this.size = params.heightHint;
        this.flag = params.hasPayload;
        this.depth = params.depth;
        this.maxDepth = params.maxDepth;
        this.declaredCount = params.declaredCount;
        this.pointOffset = params.pointOffset;
        this.pointContext = params.pointContext;
        this.pointFlags = params.pointFlags;
        this.qlistEntry = params.qlistEntry;
        this.entryLimit = params.entryLimit;
        this.unitA = params.unitA;
        this.unitB = params.unitB;
        this.unitC = params.unitC;
        this.unitD = params.unitD;
        this.unitE = params.unitE;
        this.startY = params.startY;
        this.endX = params.endX;
        this.endY = params.endY;
    }
}
