/*
 * Holds an immutable glyph specification: a header, four wrapped lists and many integer fields,
 * with a few values normalized in the constructor. Each with method builds a new instance through
 * the same constructor, copying every field except the ones it replaces. As a result the
 * normalization rules apply again, and the volatile cache fields start empty on the copy.
 * getBounds() fills boundsCache lazily, while ready and sourceCache start as false and null.
 */
package app.chart;

import java.util.Collections;
import java.util.List;

public final class GlyphSpec {

    public final GlyphHeader header;
    public final String name;
    public final List layers;
    public final List boxes;
    public final List contours;
    public final List anchors;
    public final int width;
    public final int height;
    public final int level;
    public final int scale;
    public final int flagsA;
    public final int flagsB;
    public final int cellX;
    public final int cellY;
    public final int cellZ;
    public final int styleIndex;
    public final String label;
    public final int featureInfo;
    public final int sourceIndex;
    public final int payloadA;
    public final int payloadB;
    public final int payloadC;
    public final boolean payloadFlag;
    public final int extraA;
    public final int extraB;
    public final int extraC;
    public final int extraD;
    public final int extraE;
    public final boolean hasDepth;
    public final double depth;
    public final int shortFlags;
    public final String description;
    /**
     * Written by getBounds() on first use and read back on later calls. It is volatile, so a
     * stored result is visible to other threads.
     */
    public volatile Bounds boundsCache;
    public volatile boolean ready;
    public volatile GlyphSource sourceCache;

    public GlyphSpec(GlyphHeader header,
              String name,
              List layers,
              List boxes,
              List contours,
              List anchors,
              int width,
              int height,
              int level,
              int scale,
              int flagsA,
              int flagsB,
              int cellX,
              int cellY,
              int cellZ,
              int sourceIndex,
              int payloadA,
              int payloadB,
              int payloadC,
              boolean payloadFlag,
              int extraA,
              int extraB,
              int extraC,
              int extraD,
              int extraE,
              int styleIndex,
              String label,
              int featureInfo,
              boolean hasDepth,
              double depth,
              int shortFlags,
              String description) {
        this.header = header;
        this.name = name == null ? "" : name;
        // Lists are wrapped with Collections.unmodifiableList. This blocks writes through this
        // object, but later changes made through the caller's list still show. A null list becomes
        // an empty list.
        this.layers = layers == null ? Collections.emptyList() : Collections.unmodifiableList(layers);
        this.boxes = boxes == null ? Collections.emptyList() : Collections.unmodifiableList(boxes);
        this.contours = contours == null ? Collections.emptyList() : Collections.unmodifiableList(contours);
        this.anchors = anchors == null ? Collections.emptyList() : Collections.unmodifiableList(anchors);
        this.width = width;
        this.height = height;
        this.level = level;
        this.scale = scale;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellZ = cellZ;
        this.styleIndex = styleIndex;
        this.label = label == null ? "" : label;
        // A negative featureInfo becomes -1; any other value keeps its low 16 bits, so 0x1FFFF
        // becomes 0xFFFF.
        this.featureInfo = featureInfo < 0 ? -1 : (featureInfo & 0xFFFF);
        this.sourceIndex = sourceIndex;
        this.payloadA = payloadA;
        this.payloadB = payloadB;
        this.payloadC = payloadC;
        this.payloadFlag = payloadFlag;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
        this.extraD = extraD;
        this.extraE = extraE;

        // Depth is kept only when hasDepth is true and the value is finite. For hasDepth true with
        // depth Infinity, hasDepth is stored as false and depth as NaN.
        this.hasDepth = hasDepth && !Double.isNaN(depth) && !Double.isInfinite(depth);
        this.depth = this.hasDepth ? depth : Double.NaN;
        // Only the low 8 bits of shortFlags are stored, so 0x1FF becomes 0xFF.
        this.shortFlags = shortFlags & 0xFF;
        this.description = description == null ? "" : description;
    }

    /**
     * Returns the column and row extent of all non-null boxes and caches it after the first call.
     * No boxes, or only null ones, gives Bounds.emptyBounds(). Every element must be a Cell, or the
     * cast in the loop throws ClassCastException.
     */
    public final Bounds getBounds() {
        Bounds cached = this.boundsCache;
        if (cached != null) return cached;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // This pass only decides whether any non-null Cell exists; the returned bounds come from
        // Bounds.fromCells over the whole boxes list.
        for(Cell cell : (List<Cell>) this.boxes) {
            if(cell == null) continue;
            minX = Math.min(minX, cell.col);
            minY = Math.min(minY, cell.row);
            maxX = Math.max(maxX, cell.col);
            maxY = Math.max(maxY, cell.row);
        }
        Bounds bounds = minX == Integer.MAX_VALUE ? Bounds.emptyBounds() : Bounds.fromCells(this.boxes);
        // There is no locking, so two threads making the first call at the same time may each
        // compute and store a result; the last write wins.
        this.boundsCache = bounds;
        return bounds;
    }

    /**
     * Returns a copy with height, level, scale, flagsA, flagsB and cellX replaced. Width and every
     * other field stay as they are, and the copy has no cached bounds.
     */
    public final GlyphSpec withOffsets(int height, int level, int scale, int flagsA, int flagsB, int cellX) {
        return new GlyphSpec(
                this.header,
                this.name,
                this.layers,
                this.boxes,
                this.contours,
                this.anchors,
                this.width,
                height,
                level,
                scale,
                flagsA,
                flagsB,
                cellX,
                this.cellY,
                this.cellZ,
                this.sourceIndex,
                this.payloadA,
                this.payloadB,
                this.payloadC,
                this.payloadFlag,
                this.extraA,
                this.extraB,
                this.extraC,
                this.extraD,
                this.extraE,
                this.styleIndex,
                this.label,
                this.featureInfo,
                this.hasDepth,
                this.depth,
                this.shortFlags,
                this.description
        );
    }

    /**
     * Returns a copy with cellZ, styleIndex, featureInfo and label replaced. featureInfo and label
     * pass through the constructor again, so -5 becomes -1 and a null label becomes "".
     */
    public final GlyphSpec withSelector(int cellZ, int styleIndex, int featureInfo, String label) {
        return new GlyphSpec(
                this.header,
                this.name,
                this.layers,
                this.boxes,
                this.contours,
                this.anchors,
                this.width,
                this.height,
                this.level,
                this.scale,
                this.flagsA,
                this.flagsB,
                this.cellX,
                this.cellY,
                cellZ,
                this.sourceIndex,
                this.payloadA,
                this.payloadB,
                this.payloadC,
                this.payloadFlag,
                this.extraA,
                this.extraB,
                this.extraC,
                this.extraD,
                this.extraE,
                styleIndex,
                label,
                featureInfo,
                this.hasDepth,
                this.depth,
                this.shortFlags,
                this.description
        );
    }

    /**
     * Returns a copy with cellZ, sourceIndex, payloadA and payloadB replaced; payloadC and
     * payloadFlag are kept.
     */
    public final GlyphSpec withFlags(int cellZ, int sourceIndex, int payloadA, int payloadB) {
        return new GlyphSpec(
                this.header,
                this.name,
                this.layers,
                this.boxes,
                this.contours,
                this.anchors,
                this.width,
                this.height,
                this.level,
                this.scale,
                this.flagsA,
                this.flagsB,
                this.cellX,
                this.cellY,
                cellZ,
                sourceIndex,
                payloadA,
                payloadB,
                this.payloadC,
                this.payloadFlag,
                this.extraA,
                this.extraB,
                this.extraC,
                this.extraD,
                this.extraE,
                this.styleIndex,
                this.label,
                this.featureInfo,
                this.hasDepth,
                this.depth,
                this.shortFlags,
                this.description
        );
    }

    /**
     * Returns a copy with extraA to extraE replaced and payloadFlag set to true, whatever its
     * previous value.
     */
    public final GlyphSpec withPayload(int extraA, int extraB, int extraC, int extraD, int extraE) {
        return new GlyphSpec(
                this.header,
                this.name,
                this.layers,
                this.boxes,
                this.contours,
                this.anchors,
                this.width,
                this.height,
                this.level,
                this.scale,
                this.flagsA,
                this.flagsB,
                this.cellX,
                this.cellY,
                this.cellZ,
                this.sourceIndex,
                this.payloadA,
                this.payloadB,
                this.payloadC,
                true,
                extraA,
                extraB,
                extraC,
                extraD,
                extraE,
                this.styleIndex,
                this.label,
                this.featureInfo,
                this.hasDepth,
                this.depth,
                this.shortFlags,
                this.description
        );
    }

    /**
     * Returns a copy in which only payloadC changes; level keeps its current value.
     */
    public final GlyphSpec withLevel(int payloadC) {
        return new GlyphSpec(
                this.header,
                this.name,
                this.layers,
                this.boxes,
                this.contours,
                this.anchors,
                this.width,
                this.height,
                this.level,
                this.scale,
                this.flagsA,
                this.flagsB,
                this.cellX,
                this.cellY,
                this.cellZ,
                this.sourceIndex,
                this.payloadA,
                this.payloadB,
                payloadC,
                this.payloadFlag,
                this.extraA,
                this.extraB,
                this.extraC,
                this.extraD,
                this.extraE,
                this.styleIndex,
                this.label,
                this.featureInfo,
                this.hasDepth,
                this.depth,
                this.shortFlags,
                this.description
        );
    }

    /**
     * Returns a copy in which only cellY is replaced by the argument; cellZ keeps its current
     * value.
     */
    public final GlyphSpec withCellZ(int cellY) {
        return new GlyphSpec(
                this.header,
                this.name,
                this.layers,
                this.boxes,
                this.contours,
                this.anchors,
                this.width,
                this.height,
                this.level,
                this.scale,
                this.flagsA,
                this.flagsB,
                this.cellX,
                cellY,
                this.cellZ,
                this.sourceIndex,
                this.payloadA,
                this.payloadB,
                this.payloadC,
                this.payloadFlag,
                this.extraA,
                this.extraB,
                this.extraC,
                this.extraD,
                this.extraE,
                this.styleIndex,
                this.label,
                this.featureInfo,
                this.hasDepth,
                this.depth,
                this.shortFlags,
                this.description
        );
    }


}
