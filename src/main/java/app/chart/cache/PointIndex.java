/*
 * Indexes glyph records by a 64-bit hash of ten key fields so that a drawn point can find its
 * matching record. build filters entries through ChartUtils.collectLineGeometries and stores each
 * record whose x is 1 with insert. A slot holds one GlyphDebugInfo, or an ArrayList when different
 * records share a hash. find recomputes the hash from a FeatureStyle, PointHeader, index and
 * selector and confirms with matchesRecord, so the field order in hashKey calls, sameRecord and
 * matchesRecord must stay aligned.
 */
package app.chart.cache;

import android.util.LongSparseArray;

import app.chart.ChartUtils;
import app.chart.GlyphDebugInfo;
import app.chart.PointHeader;
import app.chart.FeatureStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PointIndex {

    /**
     * Values are a single GlyphDebugInfo or an ArrayList of them.
     */
    public final LongSparseArray index;
    public final int count;

    public PointIndex(LongSparseArray index, int count) {
        this.index = index;
        this.count = Math.max(0, count);
    }

    public static PointIndex build(List entries, double scale) {
        // The validity result from ChartUtils.isValidScale is passed along with scale; a null or
        // empty filtered list yields an empty index with count 0.
        List filtered = ChartUtils.collectLineGeometries(entries, scale, ChartUtils.isValidScale(scale, 1.0f));
        if ((filtered == null || filtered.isEmpty())) {
            return new PointIndex(new LongSparseArray(), 0);
        }
        LongSparseArray index = new LongSparseArray(filtered.size());
        Iterator it = filtered.iterator();
        while (it.hasNext()) {
            GlyphDebugInfo entry = (GlyphDebugInfo) it.next();
            if ((entry == null) || (entry.x != 1)) continue;
            insert(index, entry);
        }
        // count is the filtered list's size, including entries skipped for being null or having x
        // other than 1, so it can exceed the number of stored records.
        return new PointIndex(index, filtered.size());
    }

    // FNV-1a style hash over the point key fields
    public static long hashKey(int feature, int category, int cell, int index, int x, int y, int level, int scale, int flags, int selector) {
        long h = 0xCBF29CE484222325L;
        h = mixLong(feature, h);
        h = mixLong(category, h);
        h = mixLong(cell, h);
        h = mixLong(index, h);
        h = mixLong(x, h);
        h = mixLong(y, h);
        // level adds only its low 8 bits and scale its low 16, so level 0x101 and 0x01 hash alike;
        // sameRecord and matchesRecord still compare the full values.
        h = mixLong(0xFF & level, h);
        h = mixLong(0xFFFF & scale, h);
        h = mixLong(flags, h);
        h = mixLong(selector, h);
        return h;
    }

    public static long mixLong(int value, long h) {
        // The int is widened as unsigned, so -1 becomes 0xFFFFFFFF, and XORed whole into h; the
        // multiply wraps at 64 bits.
        long v = value & 0xFFFFFFFFL;
        h ^= v;
        return h * 1099511628211L;
    }

    public static void insert(LongSparseArray index, GlyphDebugInfo entry) {
        // Arguments follow the same order as the hashKey call in find, so glyph.y lines up with
        // type.slotZ and so on through featureType and selector.
        long key = hashKey(entry.y, entry.z, entry.level, entry.scale, entry.flags, entry.cell, entry.selector, entry.selectorBranch, entry.sourceIndex, entry.featureType);
        Object existing = index.get(key);
        if (existing == null) {
            index.put(key, entry);
            return;
        }
        // A different record with the same hash turns the slot into a two-element list; an
        // identical record leaves the slot unchanged, so duplicates are not stored.
        if (existing instanceof GlyphDebugInfo) {
            GlyphDebugInfo existingLine = (GlyphDebugInfo) existing;
            if (!sameRecord(existingLine, entry)) {
                ArrayList list = new ArrayList(2);
                list.add(existingLine);
                list.add(entry);
                index.put(key, list);
            }
            return;
        }
        // The new entry is appended unless an equal record is already in the list.
        if (existing instanceof ArrayList) {
            ArrayList list = (ArrayList) existing;
            int i = 0;
            while (i < list.size()) {
                if (sameRecord((GlyphDebugInfo) list.get(i), entry)) {
                    return;
                }
                i++;
            }
            list.add(entry);
        }
    }

    public static boolean sameRecord(GlyphDebugInfo header, GlyphDebugInfo point) {
        // A null header gives false; point must be non-null.
        return (header != null) && (header.x == point.x) &&
                (header.y == point.y) && (header.z == point.z) &&
                (header.level == point.level) && (header.scale == point.scale) &&
                (header.flags == point.flags) && (header.cell == point.cell) &&
                (header.selector == point.selector) && (header.selectorBranch == point.selectorBranch) &&
                (header.sourceIndex == point.sourceIndex) && (header.featureType == point.featureType);
    }

    public final boolean hasEntries() {
        return this.index.size() > 0;
    }

    public final GlyphDebugInfo find(FeatureStyle type, PointHeader header, int index, int selector) {
        long key = hashKey(type.slotZ, type.slotY, type.stride, index, header.x, header.y, header.byte17, header.word18, header.flags, selector);
        // Records with different fields can share a hash, so each candidate is confirmed field by
        // field; null is returned when the slot is empty or nothing matches.
        Object existing = this.index.get(key);
        if (existing instanceof GlyphDebugInfo) {
            GlyphDebugInfo line = (GlyphDebugInfo) existing;
            if (matchesRecord(line, type, header, index, selector)) {
                return line;
            }
            return null;
        }
        if (!(existing instanceof List)) {
            return null;
        }
        List list = (List) existing;
        int i = 0;
        while (i < list.size()) {
            Object value = list.get(i);
            if (value instanceof GlyphDebugInfo) {
                GlyphDebugInfo line = (GlyphDebugInfo) value;
                if (matchesRecord(line, type, header, index, selector)) {
                    return line;
                }
            }
            i++;
        }
        return null;
    }

    /**
     * Mirrors the key layout of insert: the stored glyph's y, z, level and scale must equal slotZ,
     * slotY, stride and index, and the remaining six fields must equal the header's x, y, byte17,
     * word18 and flags, then selector.
     */
    public static boolean matchesRecord(GlyphDebugInfo line, FeatureStyle type, PointHeader header, int index, int selector) {
        return (line != null) && (line.y == type.slotZ) &&
                (line.z == type.slotY) && (line.level == type.stride) &&
                (line.scale == index) && (line.flags == header.x) &&
                (line.cell == header.y) && (line.selector == header.byte17) &&
                (line.selectorBranch == header.word18) && (line.sourceIndex == header.flags) &&
                (line.featureType == selector);
    }
}
