/*
 * Collects the counters and decoded point, line, polygon and raster lists from one pass over chart
 * cells, then derives three kinds of result from them: a pairing of decoded polygons with polygon
 * output records, ordered polygon lists, and one long diagnostic string. Pairing builds a GlyphKey
 * for each decoded ChartHeader and each GlyphBuilder record of kind 3 and matches them through a
 * hash map, keeping the first header for a repeated key. The counts and lists are fixed once the
 * constructor returns. The lazy results sit in volatile fields filled under the object's own lock.
 * allPolygonsMatched stays null until matchPolygons has run, directly or through matchedPolygons
 * or sortedPolygons(true).
 */
package app.chart;

import app.ais.RecordComparator;
import app.chart.cache.BlockGrid;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Súhrn priechodu bunkami mapy: počty dekódovaných prvkov, párovanie dekódovaných polygónov
 * s výstupnými záznamami a diagnostický text.
 */
public final class CacheSummary {

    /**
     * Each int counter from here to pc49AA30Duplicate is stored exactly as passed and printed by
     * buildDiagnostic under its own label; only payloadRead is adjusted on the way in.
     */
    public final int visitedCells;
    public final int nonEmptyCells;
    public final int featureLists;
    public final int featureInfos;
    public final int missingFeatureKeyMappings;
    public final int missingDefinitions;
    public final int nonLine;
    public final int type4;
    public final int line;
    public final int polygon;
    public final int decodedLine;
    public final int decodedPoints;
    public final int decodedPolygon;
    public final int polygonRings;
    public final int polygonPoints;
    public final int decodeBlockers;
    public final int descOk;
    public final int descFail;
    public final int cells;
    public final int nestedFeatureLists;
    public final int pc499A60AcceptedScale;
    public final int pc499A60RejectedScale;
    public final int pc499A60PendingScale;
    public final int pc499A60AcceptedMode;
    public final int pc499A60RejectedMode;
    public final int pc499A60PendingMode;
    public final int pc49AA30Inserted;
    public final int pc49AA30Duplicate;
    public final int payloadRead;
    /**
     * Only the size of this set is read here, as pc49AA30TreeKeys in the diagnostic.
     */
    public final Set recordKeys;
    /**
     * Elements are cast to GlyphBuilder wherever they are read; null elements are skipped, and
     * those of kind 3 are the polygon records that pairing tries to match.
     */
    public final List records;
    public final Map featureKeyMap;
    /**
     * Unlike the lists, these two maps are shallow copies, so later changes to the caller's maps
     * do not show through here.
     */
    public final LinkedHashMap indexedPolygons;
    public final LinkedHashMap indexedRecords;
    public final List sampleKeys;
    public final List featureTypeKeys;
    public final String firstBlocker;
    public final String firstPc499A60Reject;
    public final String firstPc49AA30Duplicate;
    public final String window;
    public final String source;
    public final ImageList decoder;
    public final GridWindow callerRangeTree;
    public final Diagnostics sourcePublicationTree;
    public final List instances;
    public final List points;
    public final List polygons;
    public final List rasters;
    /**
     * Filled at most once by buildDiagnostic with the text of summarizeMatches, then reused by
     * every later call.
     */
    public volatile String summaryCache;
    /**
     * Written by every run of matchPolygons; a null value means no pairing has been attempted yet.
     */
    public volatile Boolean allPolygonsMatched;
    /**
     * Each of these three caches is filled once under the object's lock; volatile lets a thread
     * see a filled value without taking the lock.
     */
    public volatile List matchedPolygonCache;
    public volatile List sortedPolygonCache;
    public volatile List sortedMatchedCache;

    public CacheSummary(int visitedCells, int nonEmptyCells, int featureLists, int featureInfos, int missingFeatureKeyMappings, int missingDefinitions, int nonLine, int type4, int line, int polygon, int decodedLine, int decodedPoints, int decodedPolygon, int polygonRings, int polygonPoints, int decodeBlockers, int descOk, int descFail, int cells, int nestedFeatureLists, int pc499A60AcceptedScale, int pc499A60RejectedScale, int pc499A60PendingScale, int pc499A60AcceptedMode, int pc499A60RejectedMode, int pc499A60PendingMode, int pc49AA30Inserted, int pc49AA30Duplicate, int payloadRead, Set recordKeys, List records, Map featureKeyMap, Map indexedPolygons, Map indexedRecords, List sampleKeys, List featureTypeKeys, String firstBlocker, String firstPc499A60Reject, String firstPc49AA30Duplicate, String window, String source, ImageList decoder, GridWindow callerRangeTree, Diagnostics sourcePublicationTree, List instances, List points, List polygons, List rasters) {

        this.visitedCells = visitedCells;
        this.nonEmptyCells = nonEmptyCells;
        this.featureLists = featureLists;
        this.featureInfos = featureInfos;
        this.missingFeatureKeyMappings = missingFeatureKeyMappings;
        this.missingDefinitions = missingDefinitions;
        this.nonLine = nonLine;
        this.type4 = type4;
        this.line = line;
        this.polygon = polygon;
        this.decodedLine = decodedLine;
        this.decodedPoints = decodedPoints;
        this.decodedPolygon = decodedPolygon;
        this.polygonRings = polygonRings;
        this.polygonPoints = polygonPoints;
        this.decodeBlockers = decodeBlockers;
        this.descOk = descOk;
        this.descFail = descFail;
        this.cells = cells;
        this.nestedFeatureLists = nestedFeatureLists;
        this.pc499A60AcceptedScale = pc499A60AcceptedScale;
        this.pc499A60RejectedScale = pc499A60RejectedScale;
        this.pc499A60PendingScale = pc499A60PendingScale;
        this.pc499A60AcceptedMode = pc499A60AcceptedMode;
        this.pc499A60RejectedMode = pc499A60RejectedMode;
        this.pc499A60PendingMode = pc499A60PendingMode;
        this.pc49AA30Inserted = pc49AA30Inserted;
        this.pc49AA30Duplicate = pc49AA30Duplicate;
        // A negative count is clamped, so -5 is stored as 0 and the diagnostic never prints a
        // negative payloadRead.
        this.payloadRead = Math.max(0, payloadRead);
        // Null becomes a shared empty collection; otherwise an unmodifiable view is kept, so later
        // changes made through the caller's set still show through.
        this.recordKeys = recordKeys == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(recordKeys);
        this.records = records == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(records);
        this.featureKeyMap = featureKeyMap == null ? Collections.EMPTY_MAP : Collections.unmodifiableMap(featureKeyMap);
        // A null map becomes a new empty map, so these fields are never null.
        this.indexedPolygons = indexedPolygons == null ? new LinkedHashMap() : new LinkedHashMap(indexedPolygons);
        this.indexedRecords = indexedRecords == null ? new LinkedHashMap() : new LinkedHashMap(indexedRecords);
        this.sampleKeys = sampleKeys == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(sampleKeys);
        this.featureTypeKeys = featureTypeKeys == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(featureTypeKeys);
        // Null strings become "", which lets the diagnostic code test length() == 0 and print "-"
        // instead.
        this.firstBlocker = firstBlocker == null ? "" : firstBlocker;
        this.firstPc499A60Reject = firstPc499A60Reject == null ? "" : firstPc499A60Reject;
        this.firstPc49AA30Duplicate = firstPc49AA30Duplicate == null ? "" : firstPc49AA30Duplicate;
        this.window = window == null ? "" : window;
        this.source = source != null ? source : "";
        // These three references are kept as passed, even when null; buildDiagnostic calls
        // describe() on callerRangeTree and sourcePublicationTree, so it needs both to be
        // non-null.
        this.decoder = decoder;
        this.callerRangeTree = callerRangeTree;
        this.sourcePublicationTree = sourcePublicationTree;
        this.instances = instances == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(instances);
        this.points = points == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(points);
        this.polygons = polygons == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(polygons);
        this.rasters = rasters == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(rasters);
    }

    /**
     * With preferMatched the sorted list is built from matchedPolygons(), otherwise from all
     * polygons, and each variant has its own cache. For example, when pairing is not ready,
     * sortedPolygons(true) caches and returns an empty list.
     */
    public final List sortedPolygons(boolean preferMatched) {

        if (preferMatched) {
            // The volatile field is read once into a local, so the fast path returns without
            // taking the lock.
            List cached = sortedMatchedCache;
            if (cached != null) {
                return cached;
            }
            synchronized (this) {
                // The field is checked again under the lock, because another thread may have
                // filled it between the first check and the lock.
                if (sortedMatchedCache == null) {
                    sortedMatchedCache = sortByOrder(matchedPolygons());
                }
                return sortedMatchedCache;
            }
        }
        List cached = sortedPolygonCache;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (sortedPolygonCache == null) {
                sortedPolygonCache = sortByOrder(polygons);
            }
            return sortedPolygonCache;
        }
    }

    /**
     * Returns the cached result of matchPolygons, computing it at most once per object; concurrent
     * first callers wait on the lock instead of computing it twice.
     */
    public final List matchedPolygons() {
        List cached = matchedPolygonCache;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (matchedPolygonCache == null) {
                matchedPolygonCache = matchPolygons();
            }
            return matchedPolygonCache;
        }
    }

    /**
     * Builds the key map from the decoded polygons, checks that every polygon record finds a
     * header, and only then collects the matches. Calling it directly always recomputes and
     * overwrites allPolygonsMatched without touching matchedPolygonCache.
     */
    public final List matchPolygons() {

        // Capacity is twice the polygon count, but never below 16; for 30 polygons it is 60.
        HashMap bySourceKey = new HashMap(Math.max(16, polygons.size() * 2));
        int decodedKeyCollisions = 0;
        int n = polygons.size();
        for (int i = 0; i < n; i++) {
            ChartHeader h = (ChartHeader) polygons.get(i);
            if (h != null) {
                GlyphKey key = new GlyphKey(h);
                // The first header with a given key stays in the map, and each later one only
                // raises the collision count.
                if (bySourceKey.containsKey(key)) {
                    ++decodedKeyCollisions;
                } else {
                    bySourceKey.put(key, h);
                }
            }
        }

        int polygonRecords = 0;
        int ringListMatchable = 0;
        int ringListMissing = 0;
        n = records.size();
        for (int i = 0; i < n; i++) {
            GlyphBuilder r = (GlyphBuilder) records.get(i);
            if (r != null) {
                // Only records of kind 3 take part in pairing; records of any other kind are
                // ignored by both loops.
                if (r.kind == 3) {
                    ++polygonRecords;
                    if (bySourceKey.containsKey(new GlyphKey(r))) {
                        ++ringListMatchable;
                    } else {
                        ++ringListMissing;
                    }
                }
            }
        }

        // All the conditions must hold together. With 4 polygon records, 0 collisions and 1 record
        // missing a header, ready is false. With 0 polygon records it is also false, so an empty
        // record list never counts as fully matched.
        final boolean ready = polygonRecords > 0
                && decodedKeyCollisions == 0
                && ringListMissing == 0
                && ringListMatchable == polygonRecords;

        // The outcome is stored before returning, so callers can tell an empty result caused by
        // failed pairing from one that was never computed.
        allPolygonsMatched = Boolean.valueOf(ready);
        if (!ready) {
            return Collections.EMPTY_LIST;
        }

        // Matches follow record order, not polygon order, and when ready there is one entry for
        // each polygon record.
        ArrayList matched = new ArrayList();
        n = records.size();
        for (int i = 0; i < n; i++) {
            GlyphBuilder r = (GlyphBuilder) records.get(i);
            if (r != null) {
                if (r.kind == 3) {
                    ChartHeader decoded = (ChartHeader) bySourceKey.get(new GlyphKey(r));
                    if (decoded != null) {
                        matched.add(decoded);
                    }
                }
            }
        }
        return Collections.unmodifiableList(matched);
    }

    /**
     * Drops null headers and sorts the rest with RecordComparator(7). Each header is wrapped with
     * its index in the input list.
     */
    public static List sortByOrder(List input) {

        // A null input yields an empty list. A list of zero or one element is returned as the same
        // object, without a copy.
        if (input == null || input.size() < 2) {
            return input == null ? Collections.EMPTY_LIST : input;
        }
        ArrayList wrappers = new ArrayList(input.size());
        int n = input.size();
        for (int i = 0; i < n; i++) {
            ChartHeader h = (ChartHeader) input.get(i);
            if (h != null) {
                // The wrapper keeps the header's position i in the input list.
                wrappers.add(new GlyphRef(h, i));
            }
        }
        // With fewer than two non-null headers nothing needs sorting, so the survivors are
        // returned in their input order.
        if (wrappers.size() < 2) {
            ArrayList out = new ArrayList(wrappers.size());
            n = wrappers.size();
            for (int i = 0; i < n; i++) {
                out.add(((GlyphRef) wrappers.get(i)).raw);
            }
            return Collections.unmodifiableList(out);
        }
        // Collections.sort is stable, so headers that compare equal keep their relative order from
        // the input.
        Collections.sort(wrappers, new RecordComparator(7));
        ArrayList out = new ArrayList(wrappers.size());
        n = wrappers.size();
        for (int i = 0; i < n; i++) {
            out.add(((GlyphRef) wrappers.get(i)).raw);
        }
        return Collections.unmodifiableList(out);
    }


    /**
     * Sorts each polygon by comparing its declared length endY with its consumed body count, and
     * reports the totals, the largest gaps and the first example of each kind of mismatch.
     */
    public final String summarizeMatches() {

        int known = 0;
        int exact = 0;
        int under = 0;
        int over = 0;
        int unknown = 0;
        int maxUnder = 0;
        int maxOver = 0;
        String firstUnder = "";
        String firstOver = "";

        for (int i = 0, n = polygons.size(); i < n; ++i) {
            ChartHeader h = (ChartHeader) polygons.get(i);
            if (h == null) {
                continue;
            }
            // A negative endY means the length is unknown, so the polygon is counted apart and
            // takes no part in the delta checks.
            if (h.endY < 0) {
                ++unknown;
                continue;
            }
            ++known;
            // For endY 40 and bodyCount 36, delta is 4 and the polygon counts as under; for endY
            // 30 and bodyCount 33, delta is -3, it counts as over, and maxOver becomes at least 3.
            int delta = h.endY - h.bodyCount;
            if (delta == 0) {
                ++exact;
            } else if (delta > 0) {
                ++under;
                maxUnder = Math.max(maxUnder, delta);
                // Only the first polygon of each kind is described, which keeps the text short
                // however many polygons mismatch.
                if (firstUnder.length() == 0) {
                    firstUnder = describeMismatch(h, delta);
                }
            } else {
                ++over;
                maxOver = Math.max(maxOver, -delta);
                if (firstOver.length() == 0) {
                    firstOver = describeMismatch(h, delta);
                }
            }
        }

        StringBuilder out = new StringBuilder();
        // The largest positive delta is printed under the label maxTail. Each description is cut
        // to 260 characters, and "-" is printed when there is none.
        out.append("known:").append(known)
                .append(" exact:").append(exact)
                .append(" under:").append(under)
                .append(" over:").append(over)
                .append(" unknown:").append(unknown)
                .append(" maxTail:").append(maxUnder)
                .append(" maxOver:").append(maxOver)
                .append(" firstUnder:").append(firstUnder.length() == 0 ? "-" : truncate(260, firstUnder))
                .append(" firstOver:").append(firstOver.length() == 0 ? "-" : truncate(260, firstOver));
        return out.toString();
    }

    /**
     * Several labels differ from the field names they print; for example, cat is widthHint, rel is
     * startY, len is endY and consumed is bodyCount. h.name, h.tag and h.summary must be non-null.
     */
    public static String describeMismatch(ChartHeader h, int delta) {
        return "source=" + (h.name.length() == 0 ? "-" : h.name)
                + " cat=" + h.widthHint
                + " raw=" + h.slotCount
                + " global=" + h.slotStride
                + " name=" + (h.tag.length() == 0 ? "-" : h.tag)
                + " cell=" + h.declaredCount
                + " tile=" + h.pointOffset + "," + h.pointContext
                + " rel=" + h.startY
                + " abs=" + h.endX
                + " len=" + h.endY
                + " consumed=" + h.bodyCount
                + " delta=" + delta
                + " rings=" + h.summary.blockCount
                + " points=" + h.summary.cellCount
                + " type4=" + h.hasPayload
                + " route=" + h.sourceTag;
    }

    /**
     * Empty text becomes "-". Otherwise the characters the diagnostic uses as separators are
     * replaced, and the text is cut when a positive max is given.
     */
    public static String truncate(int max, String text) {
        if (text.length() == 0) {
            return "-";
        }
        // Newlines, ';' and '|' are swapped for space, ',' and '/', so embedded text cannot be
        // confused with the '|' separators used in buildDiagnostic.
        String clean = text.replace('\n', ' ').replace(';', ',').replace('|', '/');
        // A max of zero or less means no limit. With max 5, "abcdefg" becomes "abcde...", which is
        // 8 characters, because the suffix is not counted.
        if (max > 0 && clean.length() > max) {
            return clean.substring(0, max) + "...";
        }
        return clean;
    }

    /**
     * Builds one long space-separated line of label=value pairs from the counters, the record and
     * polygon lists, the pairing and the helper summaries. owner only changes how readiness is
     * evaluated.
     */
    public final String buildDiagnostic(SourceSession owner) {
        StringBuilder keys = new StringBuilder();
        // The sample keys are joined with '|'; each element is cast to String.
        for (int i = 0, n = sampleKeys.size(); i < n; ++i) {
            if (keys.length() != 0) {
                keys.append('|');
            }
            keys.append((String) sampleKeys.get(i));
        }
        StringBuilder types = new StringBuilder();
        for (int i = 0, n = featureTypeKeys.size(); i < n; ++i) {
            if (types.length() != 0) {
                types.append('|');
            }
            types.append((String) featureTypeKeys.get(i));
        }
        // The secondary polygon summary is computed once here and read later when the
        // pc49F100SecondaryCache text is built.
        SecondaryCacheSummary polygonSummary = ChartUtils.summarize(polygons);
        String sourceText = source.length() == 0 ? "-" : source;

        int indexedByTypeKind = 0;
        int indexedByType = 0;
        String firstRecordKey = "";
        for (int i = 0, n = records.size(); i < n; ++i) {
            GlyphBuilder r = (GlyphBuilder) records.get(i);
            if (r == null) {
                continue;
            }
            // A record can count both as a polygon by kind and as flagged, because the two tests
            // are independent.
            if (r.kind == 3) {
                ++indexedByTypeKind;
            }
            if (r.flag) {
                ++indexedByType;
            }
            if (firstRecordKey.length() == 0) {
                firstRecordKey = r.describe();
            }
        }
        String recordCacheText = "records:" + records.size()
                + " polygons:" + indexedByTypeKind
                + " type4:" + indexedByType
                + " first:" + (firstRecordKey.length() == 0 ? "-" : firstRecordKey);

        // Kľúč páruje dekódovaný polygón s výstupným záznamom podľa zdroja, poradia, payloadu a bunky.
        LinkedHashMap materialized = new LinkedHashMap();
        int materializedReady = 0;
        int materializedDuplicateKeys = 0;
        // The same first-wins key map as in matchPolygons, but insertion ordered, and it neither
        // reads nor fills the pairing caches.
        for (int i = 0, n = polygons.size(); i < n; ++i) {
            ChartHeader h = (ChartHeader) polygons.get(i);
            if (h == null) {
                continue;
            }
            materializedReady++;
            // The header's key has kind 3, and hasPayload sits where the record key has its flag.
            GlyphKey key = new GlyphKey(h);
            if (materialized.containsKey(key)) {
                ++materializedDuplicateKeys;
            } else {
                materialized.put(key, h);
            }
        }

        String firstMissingMaterialized = "";
        String firstRingListEntry = "";
        int materializedCount = 0;
        int areaCount = 0;
        int ringListEntries = 0;
        int nonPolygonCount = 0;
        int matchedRecordCount = 0;
        int recordCount = 0;
        int missingMaterializedCount = 0;
        int polygonRecordCount = 0;
        int ringListPoints = 0;
        // Each non-null record is counted, and non-polygon records stop at the kind test. Polygon
        // records are looked up in the map, and matches add up their ring and point counts from
        // the header's summary.
        for (int i = 0, n = records.size(); i < n; ++i) {
            GlyphBuilder r = (GlyphBuilder) records.get(i);
            if (r == null) {
                continue;
            }
            recordCount++;
            if (r.kind != 3) {
                nonPolygonCount++;
                continue;
            }
            polygonRecordCount++;
            // r.kind is always 3 here, so this key can equal a polygon key built above.
            GlyphKey key = new GlyphKey(r);
            ChartHeader h = (ChartHeader) materialized.get(key);
            if (h == null) {
                ++missingMaterializedCount;
                if (firstMissingMaterialized.length() == 0) {
                    firstMissingMaterialized = "missing-decoded-polygon-for-output-record ".concat(r.describe());
                }
                continue;
            }
            ++matchedRecordCount;
            BlockGrid s = h.summary;
            ringListEntries += s.blockCount;
            ringListPoints += s.cellCount;
            // A header can match a record and still have a body without features; that case is
            // counted as matched but not as materialized.
            FeatureSet2 geometry = h.getBodies().getBody();
            if (geometry.hasFeatures()) {
                ++materializedCount;
                areaCount = geometry.features.size() + areaCount;
                if (firstRingListEntry.length() == 0) {
                    firstRingListEntry = "record={" + r.describe() + "} ringList={"
                            + h.describe() + "} cache={"
                            + geometry.describeSummary() + "}";
                }
            } else if (firstMissingMaterialized.length() == 0) {
                firstMissingMaterialized = geometry.sourceName;
            }
        }
        // This local shadows the field of the same name, and the field is not written here. It
        // applies the same rule as matchPolygons, over the map filled above.
        boolean allPolygonsMatched = polygonRecordCount > 0
                && materializedDuplicateKeys == 0
                && missingMaterializedCount == 0
                && matchedRecordCount == polygonRecordCount;
        String matchedMaterializedSummary = "records:" + recordCount
                + " polygonRecords:" + polygonRecordCount
                + " nonPolygon:" + nonPolygonCount
                + " decodedPolygons:" + materializedReady
                + " matched:" + matchedRecordCount
                + " missing:" + missingMaterializedCount
                + " duplicatePolygonKeys:" + materializedDuplicateKeys
                + " materialized49F100:" + materializedCount
                + " areas:" + areaCount
                + " ringListEntries:" + ringListEntries
                + " ringListPoints:" + ringListPoints
                + " ready:" + allPolygonsMatched
                + " join=source+order+payload+cell+type4+49AA30Keys pcPath=499A60->49AA30/4985C0->49BF80->4A0000/49F100"
                + " first:" + (firstRingListEntry.length() == 0 ? "-" : truncate(420, firstRingListEntry))
                + " blocker:" + (firstMissingMaterialized.length() == 0 ? "-" : truncate(260, firstMissingMaterialized));

        // Every text part uses "-" for an empty value, so no label is ever printed with an empty
        // value.
        String windowText = window.length() == 0 ? "-" : window;
        // The two trees are dereferenced without a null check, so a summary built with either one
        // null fails here.
        String callerRangeText = callerRangeTree.describe();
        String publicationText = sourcePublicationTree.describe();
        String typesText = types.length() == 0 ? "-" : types.toString();
        String featureTypesText;
        if (featureKeyMap.isEmpty()) {
            featureTypesText = "-";
        } else {
            StringBuilder mapping = new StringBuilder();
            // Keys and values must both be Integer and are printed as key:value pairs joined by
            // ','. The order follows the iteration order of the map passed to the constructor.
            for (Map.Entry entry : (Set<Map.Entry>) featureKeyMap.entrySet()) {
                if (mapping.length() != 0) {
                    mapping.append(',');
                }
                mapping.append(((Integer) entry.getKey()).intValue());
                mapping.append(':');
                mapping.append(((Integer) entry.getValue()).intValue());
            }
            featureTypesText = mapping.toString();
        }
        String keysText = keys.length() == 0 ? "-" : keys.toString();

        String lineSamples = "-";
        if (!instances.isEmpty()) {
            StringBuilder lines = new StringBuilder();
            // At most the first 8 list slots are examined; a null in those slots uses up a slot,
            // so fewer than 8 samples can appear.
            int limit = Math.min(instances.size(), 8);
            for (int i = 0; i < limit; i++) {
                LineFeature lineFeature = (LineFeature) instances.get(i);
                if (lineFeature != null) {
                    if (lines.length() != 0) {
                        lines.append('|');
                    }
                    FeatureDefinition definition = lineFeature.definition;
                    // Locale.US fixes the number format, and the flags are printed in hex. A null
                    // definition prints 0 for each of its five fields.
                    lines.append(String.format(Locale.US,
                            "i=%d cell=%d instanceFlags=0x%X defaultFlags=0x%X styles=%d variants=%d children=%d points=%d consumed=%d",
                            i, lineFeature.cell,
                            definition == null ? 0 : definition.instanceFlags,
                            definition == null ? 0 : definition.defaultFlags,
                            definition == null ? 0 : definition.styles.size(),
                            definition == null ? 0 : definition.variantCount,
                            definition == null ? 0 : definition.children.length,
                            lineFeature.points.size(), lineFeature.consumed));
                }
            }
            if (lines.length() != 0) {
                lineSamples = lines.toString();
            }
        }
        String firstBlockerText = firstBlocker.length() == 0 ? "-" : firstBlocker;
        String firstRejectText = firstPc499A60Reject.length() == 0 ? "-" : firstPc499A60Reject;
        String firstDuplicateText = firstPc49AA30Duplicate.length() == 0 ? "-" : firstPc49AA30Duplicate;

        String firstPoint = "";
        int pointReady = 0;
        for (int i = 0, n = points.size(); i < n; ++i) {
            PointFeature point = (PointFeature) points.get(i);
            // A point counts as ready only when all four offsets are non-negative, and only the
            // first ready point is described.
            if (point != null && point.featureInfo >= 0 && point.relOffset >= 0
                    && point.absOffset >= 0 && point.length >= 0) {
                pointReady++;
                if (firstPoint.length() == 0) {
                    firstPoint = "point featureInfo=" + point.featureInfo
                            + " rel=" + point.relOffset
                            + " abs=" + point.absOffset
                            + " len=" + point.length
                            + " cat=" + point.category
                            + " cell=" + point.cell
                            + " points=" + point.points
                            + " placements=" + point.placements;
                }
            }
        }
        String firstLine = "";
        int lineReady = 0;
        for (int i = 0, n = instances.size(); i < n; ++i) {
            LineFeature lineFeature = (LineFeature) instances.get(i);
            if (lineFeature != null && lineFeature.featureInfo >= 0 && lineFeature.relOffset >= 0
                    && lineFeature.absOffset >= 0 && lineFeature.length >= 0) {
                lineReady++;
                if (firstLine.length() == 0) {
                    firstLine = "line featureInfo=" + lineFeature.featureInfo
                            + " rel=" + lineFeature.relOffset
                            + " abs=" + lineFeature.absOffset
                            + " len=" + lineFeature.length
                            + " cat=" + lineFeature.category
                            + " cell=" + lineFeature.cell
                            + " points=" + lineFeature.points.size();
                }
            }
        }
        String firstPolygon = "";
        int polygonReady = 0;
        for (int i = 0, n = polygons.size(); i < n; ++i) {
            ChartHeader h = (ChartHeader) polygons.get(i);
            // For polygons, mask is printed as featureInfo, startY as rel, endX as abs and endY as
            // len, matching the labels used for points and lines.
            if (h != null && h.mask >= 0 && h.startY >= 0 && h.endX >= 0 && h.endY >= 0) {
                polygonReady++;
                if (firstPolygon.length() == 0) {
                    BlockGrid s = h.summary;
                    firstPolygon = "polygon featureInfo=" + h.mask
                            + " rel=" + h.startY
                            + " abs=" + h.endX
                            + " len=" + h.endY
                            + " cat=" + h.widthHint
                            + " cell=" + h.declaredCount
                            + " rings=" + s.blockCount
                            + " points=" + s.cellCount;
                }
            }
        }
        String firstRaster = "";
        int rasterReady = 0;
        for (int i = 0, n = rasters.size(); i < n; ++i) {
            RasterRecord raster = (RasterRecord) rasters.get(i);
            // A raster also needs non-null data to count as ready.
            if (raster != null && raster.data != null && raster.featureInfo >= 0 && raster.relOffset >= 0
                    && raster.absOffset >= 0 && raster.length >= 0) {
                rasterReady++;
                if (firstRaster.length() == 0) {
                    firstRaster = ChartUtils.describeCell("raster", raster, -1, raster.cell);
                }
            }
        }
        // Each ready count is printed over the full list size, nulls included. For example,
        // pointReady=3/5 means two entries were null or had a negative offset.
        String candidateOrigin = "pointReady=" + pointReady + "/" + points.size()
                + " lineReady=" + lineReady + "/" + instances.size()
                + " polygonReady=" + polygonReady + "/" + polygons.size()
                + " rasterReady=" + rasterReady + "/" + rasters.size()
                + " firstPoint=" + (firstPoint.length() == 0 ? "-" : firstPoint)
                + " firstLine=" + (firstLine.length() == 0 ? "-" : firstLine)
                + " firstPolygon=" + (firstPolygon.length() == 0 ? "-" : firstPolygon)
                + " firstRaster=" + (firstRaster.length() != 0 ? firstRaster : "-");

        // The same double-checked pattern as sortedPolygons, so summarizeMatches runs at most once
        // per object.
        String consumption = summaryCache;
        if (consumption == null) {
            synchronized (this) {
                consumption = summaryCache;
                if (consumption == null) {
                    consumption = summarizeMatches();
                    summaryCache = consumption;
                }
            }
        }
        String secondaryBlocker = polygonSummary.blocker;
        String secondaryFirst = polygonSummary.firstEntry;
        // After the fifteen counts come fourteen fixed constants printed in hex; 52, for example,
        // prints as 0x34. The placeholders and arguments are matched by position, so they must be
        // changed together. The blocker and first entries of polygonSummary must be non-null.
        String secondaryCache = String.format(Locale.US,
                "4A0000/4A0080->49F100 materialized:%d/%d areas:%d sourceRings:%d scaledRings:%d sourcePoints:%d scaledPoints:%d subpaths:%d pairedStringEntries:%d levelGroups:%d levelSlots:%d levelPairs:%d hiddenLevelSlots:%d hiddenSubpaths:%d duplicateBreakMarkers:%d cacheSize=0x%X areaNodeSize=0x%X recordPair+0x%X/+0x%X areaList+0x%X/+0x%X pairedQStringList+0x%X/+0x%X entrySize=0x%X areaLevelArray+0x%X qarrayCount+0x%X qarrayData+0x%X slotPtrSize=0x%X innerPairStride=0x%X blocker=%s first=%s",
                polygonSummary.materializedCount, polygonSummary.polygonCount, polygonSummary.areaCount,
                polygonSummary.sourceRingCount, polygonSummary.scaledRingCount, polygonSummary.sourcePointCount,
                polygonSummary.scaledPointCount, polygonSummary.subpathCount, polygonSummary.pairedStringEntryCount,
                polygonSummary.levelGroupCount, polygonSummary.levelSlotCount, polygonSummary.levelPairCount,
                polygonSummary.hiddenLevelSlotCount, polygonSummary.hiddenSubpathCount,
                polygonSummary.duplicateBreakMarkerCount,
                52, 56, 40, 44, 8, 12, 16, 20, 4, 24, 4, 12, 4, 8,
                secondaryBlocker.length() == 0 ? "-" : secondaryBlocker,
                secondaryFirst.length() == 0 ? "-" : secondaryFirst);
        // Without an owner, evaluateReadiness receives null and false; with one, the owner and
        // true. Both calls pass NaN and two nulls first.
        String readiness;
        if (owner == null) {
            readiness = ChartUtils.evaluateReadiness(Double.NaN, null, null, this, false).describe();
        } else {
            readiness = ChartUtils.evaluateReadiness(Double.NaN, null, owner, this, true).describe();
        }

        StringBuilder out = new StringBuilder();
        // The label featureLists= appears twice, with featureLists first and nestedFeatureLists
        // second. samples= also appears twice, with the feature type keys first and the sample
        // keys second.
        out.append("pcB09A60Diagnostic source=")
                .append(sourceText)
                .append(" visitedCells=").append(visitedCells)
                .append(" nonEmptyCells=").append(nonEmptyCells)
                .append(" featureLists=").append(featureLists)
                .append(" featureInfos=").append(featureInfos)
                .append(" missingFeatureKeyMappings=").append(missingFeatureKeyMappings)
                .append(" missingDefinitions=").append(missingDefinitions)
                .append(" nonLine=").append(nonLine)
                .append(" type4=").append(type4)
                .append(" line=").append(line)
                .append(" polygon=").append(polygon)
                .append(" decodedLine=").append(decodedLine)
                .append(" decodedPoints=").append(decodedPoints)
                .append(" decodedPolygon=").append(decodedPolygon)
                .append(" polygonRings=").append(polygonRings)
                .append(" polygonPoints=").append(polygonPoints)
                .append(" rasterRecords=").append(rasters.size())
                .append(" decodeBlockers=").append(decodeBlockers)
                .append(" pc499A60Scale=accepted:").append(pc499A60AcceptedScale)
                .append(" rejected:").append(pc499A60RejectedScale)
                .append(" pending:").append(pc499A60PendingScale)
                .append(" pc499A60Mode=accepted:").append(pc499A60AcceptedMode)
                .append(" rejected:").append(pc499A60RejectedMode)
                .append(" pending:").append(pc499A60PendingMode)
                .append(" pc49AA30Output=inserted:").append(pc49AA30Inserted)
                .append(" duplicate:").append(pc49AA30Duplicate)
                .append(" pc49AA30TreeKeys=").append(recordKeys.size())
                .append(" pc49AA30Records=").append(recordCacheText)
                .append(" pc49AA30OwnerBinding=").append(matchedMaterializedSummary)
                .append(" pc499A60Post2292490=payloadRead:").append(payloadRead)
                .append(" window=").append(windowText)
                .append(" callerRangeTree46AC20=").append(callerRangeText)
                .append(" sourcePublicationTree4691E0=").append(publicationText)
                .append(" type4Nested=descOk=").append(descOk)
                .append(" descFail=").append(descFail)
                .append(" cells=").append(cells)
                .append(" featureLists=").append(nestedFeatureLists)
                .append(" samples=").append(typesText)
                .append(" featureTypes=").append(featureTypesText)
                .append(" samples=").append(keysText)
                .append(" lineSamples=").append(lineSamples)
                .append(" firstBlocker=").append(firstBlockerText)
                .append(" firstPc499A60Reject=").append(firstRejectText)
                .append(" firstPc49AA30Duplicate=").append(firstDuplicateText)
                .append(" candidateOrigin=").append(candidateOrigin)
                .append(" polygonPayloadConsumption=").append(consumption)
                .append(" pc49F100SecondaryCache=").append(secondaryCache)
                .append(" pc469F10Readiness=").append(readiness)
                .append(" pcPath=AFA210->2282DD0->B01CC0->B0AA30->2282490->229B460/2299E00"
                        + " plus type4 227EC70/B08BB0/22836B0/2967DA0/AFA930 pointPath=B16430->B148F0->B175C0/B17810->B17160/B15010");
        // The result is built again on each call. Only the summarizeMatches part is cached, so
        // changes made through the caller's list views show up in every other part.
        return out.toString();
    }

}
