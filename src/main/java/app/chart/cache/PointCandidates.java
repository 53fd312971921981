/*
 * Finds which type-1 point keys appear in a publication summary but not among a deletion summary's
 * surviving candidates, and answers whether a given point falls in that erased set. collect builds
 * string keys with formatKey and keeps the source keys that did not survive. It exposes them as
 * keys only when a suppress switch is on; otherwise keys stays empty and label records the
 * outcome. contains and describe rebuild the same key shape with formatPoint.
 */
package app.chart.cache;

import app.chart.DeletionSummary;
import app.chart.GlyphDebugInfo;
import app.chart.PointHeader;
import app.chart.PublicationSummary;
import app.chart.FeatureStyle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class PointCandidates {

    /**
     * Holds a Set from the first constructor, a String from the second or an int[] from the last,
     * so readers test its type before use.
     */
    public final Object keys;
    public final int input;
    public final int surviving;
    public final int erased;
    public final String label;

    public PointCandidates(Set keys, int input, int surviving, int erased, String label) {
        this.keys = keys == null ? Collections.EMPTY_SET : keys;
        this.input = Math.max(0, input);
        this.surviving = Math.max(0, surviving);
        this.erased = Math.max(0, erased);
        // label must be non-null; an empty label is stored as "none".
        this.label = label.length() == 0 ? "none" : label;
    }

    public PointCandidates(int input, int surviving, int erased, String label, String keys) {
        this.input = input;
        // This constructor trims label, turns null into "", and does not floor the counts.
        this.label = label == null ? "" : label.trim();
        this.keys = keys;
        this.surviving = surviving;
        this.erased = erased;
    }

    public static PointCandidates of(String label, boolean firstFlag, boolean secondFlag) {
        // Goes through the int[] constructor with null keys and zero counts; neither flag is
        // stored.
        return new PointCandidates(0, null, 0, 0, label, firstFlag, secondFlag);
    }

    public static PointCandidates collect(SourcePair filterInfo) {
        DeletionSummary meta = filterInfo.meta;
        // meta must be non-null with positive erasedCandidates and erasedPairs, and source must be
        // non-null; otherwise the result has empty keys, zero counts and label "none".
        if ((meta != null) && (meta.erasedCandidates > 0) && (meta.erasedPairs > 0)) {
            PublicationSummary source = filterInfo.source;
            if (source != null) {
                Set sourceKeys = new HashSet();
                Iterator sourceIt = source.pc470370List.iterator();
                while (sourceIt.hasNext()) {
                    GlyphDebugInfo glyph = (GlyphDebugInfo) sourceIt.next();
                    // Only glyphs whose x is 1 produce keys; a HashSet keeps one copy of each
                    // repeated key.
                    if ((glyph == null) || (glyph.x != 1)) continue;
                    sourceKeys.add(formatKey(glyph));
                }
                Set survivingKeys = new HashSet();
                Iterator survivingIt = meta.survivingCandidates.iterator();
                while (survivingIt.hasNext()) {
                    GlyphDebugInfo glyph = (GlyphDebugInfo) survivingIt.next();
                    if ((glyph == null) || (glyph.x != 1)) continue;
                    survivingKeys.add(formatKey(glyph));
                }
                Set erasedSet = new HashSet();
                Iterator sourceIt2 = sourceKeys.iterator();
                while (sourceIt2.hasNext()) {
                    String key = (String) sourceIt2.next();
                    // erasedSet holds the source keys minus the surviving ones: source {A,B,C} and
                    // surviving {B} give erased {A,C}.
                    if (!survivingKeys.contains(key)) erasedSet.add(key);
                }
                // When every source key survived, the result has zero erased and empty keys.
                if (erasedSet.isEmpty()) {
                    return new PointCandidates(Collections.EMPTY_SET, sourceKeys.size(), survivingKeys.size(), 0, "empty-4699E0-erased-key-set");
                }
                // reading the counter makes sure ChartRuntime is initialized
                AtomicLong sequence = ChartRuntime.SEQUENCE;
                // Boolean.getBoolean is true when the property equals "true" ignoring case, and
                // the environment variable must be exactly "1". Without either, the counts are
                // reported but keys stay empty, so contains returns false.
                if (!(Boolean.getBoolean("mfd.pc.suppressDirectB16430PointsWith4699E0") || "1".equals(System.getenv("MFD_PC_SUPPRESS_DIRECT_B16430_POINTS_WITH_4699E0")))) {
                    return new PointCandidates(Collections.EMPTY_SET, sourceKeys.size(), survivingKeys.size(), erasedSet.size(), "not-applied-direct-B16430-not-469F10-paired-list");
                }
                return new PointCandidates(Collections.unmodifiableSet(erasedSet), sourceKeys.size(), survivingKeys.size(), erasedSet.size(), "applied-erased-469F10-type1-candidate-keys");
            }
        }
        return new PointCandidates(Collections.EMPTY_SET, 0, 0, 0, "none");
    }

    /**
     * The order pairs with formatPoint: glyph.y matches type.slotZ, z matches slotY, level matches
     * stride, scale matches index, flags matches header.x, cell matches header.y, selector matches
     * byte17, selectorBranch matches word18, sourceIndex matches header.flags, and featureType
     * matches selector.
     */
    public static String formatKey(GlyphDebugInfo glyph) {
        return String.format(Locale.US,
                "1|feature=%d|cat=%d|cell=%d|index=%d|x=%d|y=%d|level=%d|scale=%d|flags=0x%X|selector=%d",
                glyph.y, glyph.z, glyph.level, glyph.scale,
                glyph.flags, glyph.cell, glyph.selector, glyph.selectorBranch,
                glyph.sourceIndex, glyph.featureType);
    }

    public static String formatPoint(FeatureStyle type, PointHeader header, int index, int selector) {
        return String.format(Locale.US,
                "1|feature=%d|cat=%d|cell=%d|index=%d|x=%d|y=%d|level=%d|scale=%d|flags=0x%X|selector=%d",
                type.slotZ, type.slotY, type.stride, index,
                header.x, header.y, header.byte17, header.word18, header.flags, selector);
    }

    /**
     * True when keys is an int[] whose length equals surviving times erased; for example,
     * surviving 2 and erased 3 need an int[6]. Results from collect hold a Set, so this returns
     * false for them.
     */
    public boolean isUsable() {
        int surviving = this.surviving;
        if (surviving > 0) {
            int erased = this.erased;
            if (erased > 0) {
                int[] grid = this.keys instanceof int[] ? (int[]) this.keys : null;
                if (grid != null && grid.length == surviving * erased) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(FeatureStyle type, PointHeader header, int index, int selector) {
        // Keys that are an int[] or a String count as an empty set, so contains returns false for
        // them.
        Set keySet = this.keys instanceof Set ? (Set) this.keys : Collections.EMPTY_SET;
        return !keySet.isEmpty() && keySet.contains(formatPoint(type, header, index, selector));
    }

    public String describe(FeatureStyle type, PointHeader header, int index, int selector) {
        Locale locale = Locale.US;
        return "pc4699E0-erased-point-candidate key=" + formatPoint(type, header, index, selector) + " input=" + this.input
                + " surviving=" + this.surviving + " erased=" + this.erased + " pcPath=469F10->470370/46FFB0->4699E0";
    }

    public PointCandidates(int input, int[] keys, int surviving, int erased, String label, boolean firstFlag, boolean secondFlag) {
        this.input = input;
        this.keys = keys;
        this.surviving = Math.max(0, surviving);
        this.erased = Math.max(0, erased);
        this.label = label;
    }
}
