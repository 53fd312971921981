/*
 * Holds an immutable snapshot of four feature lists (slots, definitions, features, records) and
 * derives filtered views from them once, in the constructor. Records are split into visible and
 * depth-path lists. Each list is filtered by kinds 1, 2, 3 and 8 through the static filter
 * methods, and definition views are put in compareEntries order when needed. Null or empty inputs
 * become Collections.EMPTY_LIST. listByKind and hasAny read only these precomputed fields.
 */
package app.chart;

import app.actions.IssuerRegistry;
import app.ais.RecordComparator;
import app.geo.MapView;
import app.route.TextUtils2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeatureSet {
    public final boolean enabled;
    public final int width;
    public final int height;
    public final int depth;
    public final int count;
    public final String name;
    public final String label;
    public final MapView metadata;
    /**
     * The lists are untyped. The constructor casts slots to GlyphShape, definitions to MapObject,
     * features to PcPointIcon and records to PointLabel, so other element types fail with
     * ClassCastException while the views are built.
     */
    public final List slots;
    public final List definitions;
    public final List features;
    public final List records;
    /**
     * visibleRecords holds the records without depthPath, and hiddenRecords holds the depth-path
     * records.
     */
    public final List visibleRecords;
    public final List hiddenRecords;
    public final List kind1Slots;
    public final List kind2Slots;
    public final List kind3Slots;
    public final List kind8Slots;
    public final List definitions1;
    public final List definitions2;
    public final List definitions3;
    public final List definitions8;
    public final List features1;
    public final List features2;
    public final List features3;
    public final List features8;
    public final List records1;
    public final List records2;
    public final List records3;
    public final List records8;
    public final List visible1;
    public final List visible2;
    public final List visible3;
    public final List visible8;
    /**
     * The reserved lists are always Collections.EMPTY_LIST.
     */
    public final List reserved1;
    public final List reserved2;
    public final List reserved3;
    public final List reserved4;
    public final List reserved5;
    public final List reserved6;
    public final List reserved7;
    public final List reserved8;
    /**
     * Sizes are clamped to zero, null strings become "", and copyInputs chooses between copying
     * the lists and wrapping them.
     */
    public FeatureSet(
            boolean enabled,
            int width,
            int height,
            int depth,
            int count,
            String name,
            String label,
            MapView metadata,
            List slots,
            List definitions,
            List features,
            List records,
            boolean copyInputs
    ) {
        this.enabled = enabled;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.depth = Math.max(0, depth);
        this.count = Math.max(0, count);
        this.name = name == null ? "" : name;
        this.label = label == null ? "" : label;
        this.metadata = metadata;
        this.slots = copyOrEmpty(slots, copyInputs);
        this.definitions = copyOrEmpty(definitions, copyInputs);
        this.features = copyOrEmpty(features, copyInputs);
        this.records = copyOrEmpty(records, copyInputs);
        IssuerRegistry partition;
        // No records means both partitions are empty.
        if (this.records == null || this.records.isEmpty()) {
            partition = new IssuerRegistry(Collections.EMPTY_LIST, Collections.EMPTY_LIST);
        } else {
            // Example: records [A, B(depth), C] give visible [A, C] and hidden [B]. Records before
            // the first depth-path record are skipped in the loop and copied into visible once
            // that record appears. Null records count as visible.
            ArrayList<PointLabel> hidden = null;
            ArrayList<PointLabel> visible = null;
            boolean depthStarted = false;
            for (int i = 0; i < this.records.size(); ++i) {
                PointLabel label2 = (PointLabel)this.records.get(i);
                if (label2 != null && label2.depthPath) {
                    if (hidden == null) {
                        hidden = new ArrayList<PointLabel>();
                    }
                    hidden.add(label2);
                    if (!depthStarted) {
                        // When the first depth-path record is at index 0, nothing precedes it, and
                        // visible stays null until a later non-depth record arrives.
                        if (i > 0) {
                            visible = new ArrayList<PointLabel>(Math.max(0, this.records.size() - 1));
                            for (int prior = 0; prior < i; ++prior) {
                                PointLabel prefix = (PointLabel)this.records.get(prior);
                                if (prefix == null || !prefix.depthPath) visible.add(prefix);
                            }
                        }
                        depthStarted = true;
                    }
                    continue;
                }
                if (!depthStarted) continue;
                if (visible == null) {
                    visible = new ArrayList<PointLabel>();
                }
                visible.add(label2);
            }
            // With no depth-path record at all, the whole record list is visible, in its original
            // order.
            if (hidden == null) {
                partition = new IssuerRegistry(this.records, Collections.EMPTY_LIST);
            } else {
                List<PointLabel> visibleList;
                List<PointLabel> depthList = Collections.unmodifiableList(hidden);
                // Depth-path records are split off; all other records stay visible.
                visibleList = visible == null || visible.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(visible);
                partition = new IssuerRegistry(visibleList, depthList);
            }
        }
        this.visibleRecords = (List) partition.primary;
        this.hiddenRecords = (List) partition.secondary;
        // The filters run once here. With copyInputs false, later changes to the caller's lists
        // show through slots or records but not through these filtered fields.
        this.kind1Slots = FeatureSet.filterSlotsByKind(this.slots, 1);
        this.kind2Slots = FeatureSet.filterSlotsByKind(this.slots, 2);
        this.kind3Slots = FeatureSet.filterSlotsByKind(this.slots, 3);
        this.kind8Slots = FeatureSet.filterSlotsByKind(this.slots, 8);
        this.definitions1 = FeatureSet.filterDefinitionsByKind(this.definitions, 1);
        this.definitions2 = FeatureSet.filterDefinitionsByKind(this.definitions, 2);
        this.definitions3 = FeatureSet.filterDefinitionsByKind(this.definitions, 3);
        this.definitions8 = FeatureSet.filterDefinitionsByKind(this.definitions, 8);
        this.features1 = FeatureSet.filterFeaturesByKind(this.features, 1);
        this.features2 = FeatureSet.filterFeaturesByKind(this.features, 2);
        this.features3 = FeatureSet.filterFeaturesByKind(this.features, 3);
        this.features8 = FeatureSet.filterFeaturesByKind(this.features, 8);
        this.records1 = FeatureSet.filterRecordsByKind(this.records, 1);
        this.records2 = FeatureSet.filterRecordsByKind(this.records, 2);
        this.records3 = FeatureSet.filterRecordsByKind(this.records, 3);
        this.records8 = FeatureSet.filterRecordsByKind(this.records, 8);
        // The visible kind views are taken from visibleRecords, so depth-path records never appear
        // in them.
        this.visible1 = FeatureSet.filterRecordsByKind(this.visibleRecords, 1);
        this.visible2 = FeatureSet.filterRecordsByKind(this.visibleRecords, 2);
        this.visible3 = FeatureSet.filterRecordsByKind(this.visibleRecords, 3);
        this.visible8 = FeatureSet.filterRecordsByKind(this.visibleRecords, 8);
        this.reserved1 = Collections.EMPTY_LIST;
        this.reserved2 = Collections.EMPTY_LIST;
        this.reserved3 = Collections.EMPTY_LIST;
        this.reserved4 = Collections.EMPTY_LIST;
        this.reserved5 = Collections.EMPTY_LIST;
        this.reserved6 = Collections.EMPTY_LIST;
        this.reserved7 = Collections.EMPTY_LIST;
        this.reserved8 = Collections.EMPTY_LIST;
    }

    /**
     * Builds a disabled, zero-sized set with no items; source becomes the name and diagnostics the
     * label.
     */
    public static FeatureSet empty(String source, String diagnostics) {
        return new FeatureSet(false, 0, 0, 0, 0, source, diagnostics, null, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, true);
    }

    /**
     * Null or empty input yields the shared EMPTY_LIST. Without copyInputs,
     * Collections.unmodifiableList returns a read-only view backed by the caller's list, so the
     * caller's later changes remain visible through it.
     */
    public static List copyOrEmpty(List values, boolean copyInputs) {
        if (values == null || values.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        if (copyInputs) {
            return TextUtils2.unmodifiableCopy(values);
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Keeps non-null slots whose lineJoin equals kind, in source order; no matches returns
     * EMPTY_LIST.
     */
    public static List filterSlotsByKind(List source, int kind) {
        if (source == null || source.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList<GlyphShape> matches = new ArrayList<GlyphShape>();
        for (int i = 0; i < source.size(); ++i) {
            GlyphShape shape = (GlyphShape)source.get(i);
            if (shape == null || shape.lineJoin != kind) continue;
            matches.add(shape);
        }
        if (matches.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(matches);
    }

    /**
     * Keeps non-null entries of the given kind, then checks adjacent pairs with compareEntries.
     * Only if some pair is out of order is the whole list sorted with RecordComparator(6);
     * otherwise source order is kept.
     */
    public static List filterDefinitionsByKind(List source, int kind) {
        if (source == null || source.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList<MapObject> matches = new ArrayList<MapObject>();
        for (int i = 0; i < source.size(); ++i) {
            MapObject entry = (MapObject)source.get(i);
            if (entry == null || entry.kind != kind) continue;
            matches.add(entry);
        }
        if (matches.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        if (matches.size() >= 2) {
            MapObject previous = matches.get(0);
            for (int i = 1; i < matches.size(); ++i) {
                MapObject current = matches.get(i);
                if (FeatureSet.compareEntries(previous, current) > 0) {
                    Collections.sort(matches, new RecordComparator(6));
                    break;
                }
                previous = current;
            }
        }
        return Collections.unmodifiableList(matches);
    }

    /**
     * Same filtering pattern, matching on the feature's mode.
     */
    public static List filterFeaturesByKind(List source, int kind) {
        if (source == null || source.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList<PcPointIcon> matches = new ArrayList<PcPointIcon>();
        for (int i = 0; i < source.size(); ++i) {
            PcPointIcon feature = (PcPointIcon)source.get(i);
            if (feature == null || feature.mode != kind) continue;
            matches.add(feature);
        }
        if (matches.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(matches);
    }

    /**
     * Same filtering pattern, matching on the record's mode; the constructor uses it for both full
     * and visible records.
     */
    public static List filterRecordsByKind(List source, int kind) {
        if (source == null || source.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList<PointLabel> matches = new ArrayList<PointLabel>();
        for (int i = 0; i < source.size(); ++i) {
            PointLabel record = (PointLabel)source.get(i);
            if (record == null || record.mode != kind) continue;
            matches.add(record);
        }
        if (matches.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(matches);
    }

    /**
     * Identical references compare equal, and null sorts after any entry. sortKey decides first:
     * left 3 against right 5 returns -1, left -1 against right 5 returns 1, and left 5 against
     * right -1 returns -1. Next, entries with useLongKeys come before those without.
     */
    public static int compareEntries(MapObject left, MapObject right) {
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }
        // Negative sort keys order after non-negative ones.
        int compared;
        if (left.sortKey == right.sortKey) {
            compared = 0;
        } else if (left.sortKey < 0 || right.sortKey >= 0 && left.sortKey >= right.sortKey) {
            compared = 1;
        } else {
            compared = -1;
        }
        if (compared != 0) {
            return compared;
        }
        if (left.useLongKeys != right.useLongKeys) {
            return left.useLongKeys ? -1 : 1;
        }
        // Long-key entries compare the high and then the low word as unsigned, so an int key of -1
        // (0xFFFFFFFF) ranks after 1. Ties fall through to priority, order and tieBreak in that
        // sequence.
        if (left.useLongKeys) {
            long leftSame = (long)left.longKeyHigh & 0xFFFFFFFFL;
            long rightSame = (long)right.longKeyHigh & 0xFFFFFFFFL;
            compared = leftSame == rightSame ? 0 : (leftSame < rightSame ? -1 : 1);
            if (compared != 0) {
                return compared;
            }
            leftSame = (long)left.longKeyLow & 0xFFFFFFFFL;
            rightSame = (long)right.longKeyLow & 0xFFFFFFFFL;
            compared = leftSame == rightSame ? 0 : (leftSame < rightSame ? -1 : 1);
            if (compared != 0) {
                return compared;
            }
            compared = left.priority == right.priority ? 0 : (left.priority < right.priority ? -1 : 1);
            if (compared != 0) {
                return compared;
            }
            compared = left.order == right.order ? 0 : (left.order < right.order ? -1 : 1);
            if (compared != 0) {
                return compared;
            }
            compared = left.tieBreak == right.tieBreak ? 0 : (left.tieBreak < right.tieBreak ? -1 : 1);
            return compared;
        }
        // Entries without long keys are ordered by kindKey alone.
        return left.kindKey == right.kindKey ? 0 : (left.kindKey < right.kindKey ? -1 : 1);
    }

    /**
     * Checks only the four base lists; the derived views hold nothing these lack.
     */
    public final boolean hasAny() {
        return !this.slots.isEmpty() || !this.definitions.isEmpty() || !this.features.isEmpty() || !this.records.isEmpty();
    }

    /**
     * Only definition views are exposed by kind; any kind other than 1, 2, 3 or 8 returns
     * EMPTY_LIST.
     */
    public final List listByKind(int kind) {
        switch (kind) {
            case 1: {
                return this.definitions1;
            }
            case 2: {
                return this.definitions2;
            }
            case 3: {
                return this.definitions3;
            }
            case 8: {
                return this.definitions8;
            }
        }
        return Collections.EMPTY_LIST;
    }
}
