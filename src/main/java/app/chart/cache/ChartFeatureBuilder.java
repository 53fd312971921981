/*
 * Converts decoded chart cache data into route-planning objects on a Chart. Polygons become zone
 * segments and depth areas; lines become depth contours, overhead clearances and bridge
 * candidates; points become soundings, hazards and bridge-support records. buildChartData runs
 * these three passes in that order, then hands the support records and bridge lines to
 * addBridgeFeatures, and only if that returns true releases held-back zones through
 * flushBridgeFeatures. Per-object interpretations are memoised in WeakLruCache instances carried
 * by the CommerceApi argument, and a shared SnapshotBudget caps points, soundings and hazards. A
 * RouteChangeChecker is polled throughout, and a changed route ends the build with stats.cancelled
 * set.
 */
package app.chart.cache;

import app.actions.RouteChangeChecker;

import app.chart.Bounds;
import app.chart.Cell;
import app.chart.CellInfo;
import app.chart.ChartEntry;
import app.chart.ChartHeader;
import app.chart.ChartUtils;
import app.chart.ColorMapper;
import app.chart.FeatureRecord;
import app.chart.FeatureSet2;
import app.chart.GlyphSource;
import app.chart.GlyphSpec;
import app.chart.IconDecoder;
import app.chart.ImageList;
import app.chart.ItemSet;
import app.chart.CellDetail;
import app.chart.PcLayout;
import app.chart.PointHeader;
import app.chart.CacheSummary;
import app.chart.StyleEntry;
import app.chart.TableHeader;
import app.chart.FeatureStyle;

import app.route.BoundingBox;
import app.route.BridgeRegistry;
import app.route.BuoyShape;
import app.route.Chart;
import app.route.Clearance;
import app.route.CommerceApi;
import app.route.Contour;
import app.route.DepthArea;
import app.route.Hazard2;
import app.route.HazardType;
import app.route.IntQuad;
import app.route.Landmark;
import app.route.Polyline;
import app.route.Sample;
import app.route.ZoneSegment;
import app.route.ZoneType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and the class holds no state of its own; the name and suffix arrays below
 * feed matchesAnyName during polygon zone classification.
 */
public abstract class ChartFeatureBuilder {

    /**
     * Whole tag names for no-go areas, compared ignoring case against the trimmed tag. Because of
     * the test order in buildChartData, mariculture and protected-area matches win over these.
     */
    public static final String[] NO_GO_NAMES = {
            "RESTR_PROHIBITED",
            "MARINE_MISC_AREA",
            "CUSTOMIZABLE_AREA_9"
    };

    public static final String[] MARICULTURE_NAMES = {
            "CUSTOMIZABLE_AREA_1"
    };

    public static final String[] PROTECTED_AREA_NAMES = {
            "NATIONAL_PARK"
    };

    /**
     * Tag endings compared case-sensitively against the trimmed tag; each suffix array pairs with
     * the name array of the same zone kind.
     */
    public static final String[] NO_GO_SUFFIXES = {
            "(-l#\u00ed+#l",
            "(-l#?+#l"
    };

    public static final String[] MARICULTURE_SUFFIXES = {
            "0[l#\u00ed+#l",
            "0[l#?+#l"
    };

    public static final String[] PROTECTED_AREA_SUFFIXES = {
            "=(l#\u00ed)#l",
            "=(l#?)#l"
    };

    /**
     * Builds a dedupe and cache key "source:label", reading null parts as empty and cutting the
     * result to 128 chars; makeKey(null, "X") gives ":X". Because of the cut, two long inputs that
     * share their first 128 characters map to the same key.
     */
    public static String makeKey(String source, String label) {
        String value = (source == null ? "" : source) + ':' + (label == null ? "" : label);
        return value.length() > 128 ? value.substring(0, 128) : value;
    }

    /**
     * Extends the formatId text with the box count and a hash of every box coordinate, so
     * instances with equal ids but different geometry get different signatures. For tag "L", name
     * "n", height 1, payloadA 2, styleIndex 3 and five boxes, the result is "L|n|1|2|3|5|"
     * followed by the hex hash.
     */
    public static String describeSignature(String tag, GlyphSpec spec) {
        String name = spec.name;
        String base = formatId(spec.height, spec.payloadA, spec.styleIndex, tag, name);

        List<Cell> boxes = spec.boxes;
        // FNV-1a style hash over the path coordinates
        long hash = -3750763034362895579L;
        // Each non-null cell mixes in its column and then its row as unsigned 32-bit values. A
        // null cell mixes in one fixed marker instead, so a gap in the path still changes the
        // hash.
        for (Cell point : boxes) {
            long next;
            if (point == null) {
                next = -7046029254386353131L;
            } else {
                hash = (hash ^ (long) point.col & 4294967295L) * 1099511628211L;
                next = (long) point.row & 4294967295L;
            }
            hash = (hash ^ next) * 1099511628211L;
        }
        return base + '|' + boxes.size() + '|' + Long.toHexString(hash);
    }

    /**
     * Turns bridge-support records gathered from point features into Clearance barriers along
     * nearby bridge lines. Each pending record is compared with bridge lines whose bounds lie
     * within 60 units, and the four closest by squared segment distance are kept. Every kept line
     * within 15 units of the closest is converted once, charged to the shared point budget, and
     * tagged with the record's label and clearance. Returns false only on cancellation or on a
     * line that cannot be built within budget, which stops buildChartData from calling
     * flushBridgeFeatures.
     */
    public static boolean addBridgeFeatures(Chart chart, ArrayList<SampleRecord> samples, ArrayList<ChartBinding> bridgeNames, BuildStats stats, SnapshotBudget budget, RouteChangeChecker cancelCheck) {
        if (!samples.isEmpty()) {
            // Path keys of bridge lines already converted. A line near several supports yields one
            // barrier, while later supports near it are still marked as used.
            HashSet<String> addedLandmarkKeys = new HashSet<>();
            boolean skippedSoundingFallback = false;
            boolean hasKnownClearance = false;

            for (SampleRecord sample : samples) {
                // Polled once per record; a changed route sets stats.cancelled and returns false,
                // so no held zone is flushed.
                if (cancelCheck.isChanged()) {
                    stats.cancelled = true;
                    return false;
                }
                stats.checked++;

                // Only records whose missing flag is set are matched. The rest count as skipped,
                // and any skip later adds the manual-check blocker.
                if (!sample.missing) {
                    stats.skipped++;
                    continue;
                }

                // Keeps up to four nearest bridge lines, ordered by squared distance to the sample
                ArrayList<WeightedBinding> localParts = new ArrayList<>();
                // x, taken from sample.row, is compared with bounds X and cell col; y, from
                // sample.column, is compared with bounds Y and cell row. The same pairing is used
                // in the distance maths below.
                for (ChartBinding instance : bridgeNames) {
                    double x = sample.row;
                    double y = sample.column;
                    Bounds bounds = instance.format;
                    // A cheap bounding-box rejection with a 60-unit margin runs before the
                    // per-segment work; missing or empty bounds never match.
                    if (bounds != null && !bounds.empty
                            && (x >= bounds.minX - 60.0 && x <= bounds.maxX + 60.0
                            && y >= bounds.minY - 60.0 && y <= bounds.maxY + 60.0)) {
                        GlyphSpec spec = instance.source;
                        double nearestWeight = Double.POSITIVE_INFINITY;
                        // Projects the sample onto each segment, clamping t to [0,1] so the
                        // nearest point stays on the segment. Example: start (col 0, row 0), end
                        // (col 10, row 0), x 5, y 3 gives t 0.5, offset (0, 3) and weight 9.
                        // Zero-length segments keep t at 0 and measure to the start; segments
                        // touching a null cell are skipped.
                        for (int segment = 1; segment < spec.boxes.size(); segment++) {
                            Cell start = (Cell) spec.boxes.get(segment - 1);
                            Cell end = (Cell) spec.boxes.get(segment);
                            if (start == null || end == null) {
                                continue;
                            }
                            double dx = end.col - start.col;
                            double dy = end.row - start.row;
                            double lengthSquared = dy * dy + dx * dx;
                            double t = 0.0;
                            if (!(lengthSquared <= 0.0)) {
                                t = ((y - start.row) * dy + (x - start.col) * dx) / lengthSquared;
                            }
                            double clamped = Math.max(0.0, Math.min(1.0, t));
                            double offsetX = x - (dx * clamped + start.col);
                            double offsetY = y - (dy * clamped + start.row);
                            nearestWeight = Math.min(nearestWeight, offsetY * offsetY + offsetX * offsetX);
                        }
                        // 3600 is 60 squared, matching the box margin. A line with no usable
                        // segment keeps an infinite weight and is dropped here.
                        if (!(nearestWeight > 3600.0)) {
                            WeightedBinding candidate = new WeightedBinding(instance, nearestWeight);
                            // Insertion keeps localParts sorted by ascending weight, placing equal
                            // weights after existing ones. Trimming the tail caps the list at four
                            // entries.
                            int position = 0;
                            while (position < localParts.size() && localParts.get(position).weight <= candidate.weight) {
                                position++;
                            }
                            localParts.add(position, candidate);
                            if (localParts.size() > 4) {
                                localParts.remove(localParts.size() - 1);
                            }
                        }
                    }
                }
                if (localParts.isEmpty()) {
                    stats.skipped++;
                    continue;
                }
                stats.matched++;
                // The accept window is the nearest distance plus 15 units, squared. A nearest
                // weight of 9 gives sqrt 3 + 15 = 18 and a window of 324, so a line at weight 400
                // ends the loop through the break.
                double localAccept = Math.sqrt(localParts.get(0).weight) + 15.0;
                double localAcceptWeight = localAccept * localAccept;
                boolean sampleWasUsed = false;

                for (WeightedBinding part : localParts) {
                    if (part.weight > localAcceptWeight) break;
                    ChartBinding instance = part.binding;
                    GlyphSpec spec = instance.source;
                    // Set.add returns false for a path already converted, so the record is marked
                    // used without adding a second barrier.
                    if (!addedLandmarkKeys.add(instance.path)) {
                        sampleWasUsed = true;
                        continue;
                    }

                    // Remaining room under the 1,500,000-point cap. buildCoordinates gets no
                    // bounds here, so the whole bridge line is kept even where it leaves the
                    // requested area.
                    int limit = Math.max(0, 1500000 - budget.points);
                    LoadResult sc = buildCoordinates(spec.boxes, limit, cancelCheck, null);
                    // In results built by buildCoordinates, complete is the flag its cancellation
                    // path sets and valid the one its over-limit path sets. A null shape below
                    // therefore means the line passed the limit.
                    if (sc.complete) {
                        stats.cancelled = true;
                        return false;
                    }

                    Polyline shape = !sc.valid ? (Polyline) sc.items : null;
                    // A line too long for the remaining budget, or one the budget refuses, aborts
                    // the whole build with a chart error rather than dropping only that bridge.
                    if (shape == null
                            || !budget.consume(shape.pointCount())) {
                        chart.setError("Участок содержит слишком сложную геометрию мостов. Разделите переход на части");
                        stats.failed++;
                        return false;
                    }
                    String label = sample.label;
                    double clearance = sample.value;
                    chart.addBarrier(new Clearance(shape, 25.0, clearance, Double.NaN, label));
                    // These two flags choose the blockers added after the loop. A NaN clearance
                    // leads to the closed-for-autorouting blocker and a known one to the
                    // clearance-margin blocker; both can be added.
                    if (Double.isNaN(sample.value)) skippedSoundingFallback = true; else hasKnownClearance = true;
                    stats.vertices += shape.pointCount();
                    stats.clearances++;
                    sampleWasUsed = true;
                }
                // Once set, valid stays set; flushBridgeFeatures uses it to hide navigable zones
                // next to used supports.
                sample.valid = sample.valid || sampleWasUsed;
            }

            if (skippedSoundingFallback) {
                chart.addDecodeBlocker("Мосты с неподтвержденным габаритом закрыты для автопрокладки.");
            }
            if (hasKnownClearance) {
                chart.addDecodeBlocker("Проход под известным мостом разрешается только при достаточном габарите судна с запасом.");
            }

            // Skips include records that were not pending and pending ones with no line in range.
            // Either way the pass still returns true after adding the blocker.
            if (stats.skipped > 0) {
                chart.addDecodeBlocker("Для части мостов подробная линия пролета отсутствует. Проверьте маршрут вручную.");
                return true;
            }
        }

        return true;
    }

    /**
     * Runs the full build for one requested area and returns the counters, adding areas, depth
     * areas, contours, barriers, soundings and hazards to the Chart as it goes. Early returns
     * leave whatever was already added, with an error text, a blocker count, failed increments or
     * stats.cancelled showing why. A null semantics argument gets a fresh CommerceApi(2), so
     * nothing is memoised beyond this call.
     */
    public static BuildStats buildChartData(Chart chart, CacheSummary diagnostics, ImageList images, String chartName, BoundingBox requestedBounds, RouteChangeChecker cancelCheck, SnapshotBudget budget, CommerceApi semantics) {
        BuildStats stats = new BuildStats();
        CommerceApi safeSemantics = semantics != null
                ? semantics
                : new CommerceApi(2);

        // requestedBounds is read here, so it must be non-null; an empty area fails at once.
        if (diagnostics == null || requestedBounds.isEmpty) {
            stats.failed++;
            chart.setError("Не удалось подготовить подробные данные карты");
            return stats;
        }

        // Any decode blocker, missing definition or missing key mapping aborts before geometry is
        // added. The sum goes into chart.blockerCount instead of an error text.
        int decoderBlocks = diagnostics.decodeBlockers
                + diagnostics.missingDefinitions
                + diagnostics.missingFeatureKeyMappings;
        if (decoderBlocks > 0) {
            chart.blockerCount += Math.max(0, decoderBlocks);
            stats.failed += decoderBlocks;
            return stats;
        }

        // When the summary has not yet decided whether all polygons matched, matchedPolygons is
        // called to fill allPolygonsMatched. If it stays null, Boolean.TRUE.equals reads that as
        // not matched.
        boolean allMatched;
        if (diagnostics.allPolygonsMatched != null) {
            allMatched = diagnostics.allPolygonsMatched;
        } else {
            diagnostics.matchedPolygons();
            allMatched = Boolean.TRUE.equals(diagnostics.allPolygonsMatched);
        }
        // An unconfirmed summary fails only when it actually has polygons; an empty polygon list
        // passes.
        if (!allMatched && !diagnostics.polygons.isEmpty()) {
            stats.failed++;
            chart.setError("Не подтверждена публикация всех полигонов подробной карты");
            return stats;
        }

        List<ChartHeader> polygons = diagnostics.sortedPolygons(false);
        HashSet<String> seenPolygons = new HashSet<>();
        // seenPolygons dedupes polygons by the cached key. bridgedZones collects zones whose
        // cached entry is hidden, and these reach the chart only through flushBridgeFeatures after
        // the bridge pass.
        ArrayList<ZoneSegment> bridgedZones = new ArrayList<>();
        for (ChartHeader snap : polygons) {
            if (cancelCheck.isChanged()) {
                stats.cancelled = true;
                return stats;
            }
            if (snap == null) {
                continue;
            }
            // Each polygon header's interpretation is memoised in the store cache, so the
            // classification below runs once per header for a given cache.
            WeakLruCache polygonCache = (WeakLruCache) safeSemantics.store;
            ChartRef semantic = (ChartRef) polygonCache.get2(snap);
            if (semantic == null) {
                String nameUpper = snap.tag == null ? "" : snap.tag.toUpperCase(Locale.US);
                // Upper-casing uses Locale.US so the substring matches do not depend on the device
                // locale.
                boolean isDepthArea = containsAnyOf(nameUpper, "DEPARE", "DEPTH_AREA", "DEPTH AREA");
                // fromFlag is the fallback ratio: the header's own scale, taken only for flagged
                // depth-area headers whose scale passes isValidRange.
                double fromFlag = snap.flagged && isValidRange(snap.scale) && isDepthArea ? snap.scale : Double.NaN;
                double semanticRatio;
                // Exact tag matches map to the fixed ratios 0, 2, 5, 10 and 15. Any other tag
                // leaves NaN, so the fallback can apply.
                if (snap.tag == null || snap.tag.length() == 0) {
                    semanticRatio = Double.NaN;
                } else if ("a$)(l!U!#l".equals(snap.tag) || "a$)\u00eal!U!#l".equals(snap.tag)) {
                    semanticRatio = 0.0;
                } else if ("a$)!l!^!#l".equals(snap.tag) || "a$)!l!^\u00db#l".equals(snap.tag)) {
                    semanticRatio = 2.0;
                } else if ("a$(\u00eal#+!#l".equals(snap.tag)) {
                    semanticRatio = 5.0;
                } else if ("a$(\u00e6l#[!#l".equals(snap.tag)) {
                    semanticRatio = 10.0;
                } else if ("a$(\u00e2l#\u00c8\u00db#l".equals(snap.tag) || "a$(\u00e2l#\u00c8!#l".equals(snap.tag)) {
                    semanticRatio = 15.0;
                } else {
                    semanticRatio = Double.NaN;
                }
                if (!isValidRange(semanticRatio)) semanticRatio = fromFlag;
                // drying is used only by the first zone test, which also needs a flagged header
                // with a finite scale at or below zero.
                boolean drying = isDepthArea || isValidRange(semanticRatio);

                String sourceName = snap.name;
                String role = formatId(snap.widthHint, snap.mask, snap.slotStride, "P", sourceName);
                String classText = nameUpper == null ? "" : nameUpper;

                TableHeader nameTable = snap.table;

                // Tests run in priority order and the first hit wins: drying, land, mariculture,
                // protected area, no-go, then fill colours. A class text containing both BRIDGE
                // and DRYARE therefore becomes DRYING, not NO_GO.
                ZoneType zoneKind;
                if ((drying && snap.flagged && !Double.isNaN(snap.scale) && !Double.isInfinite(snap.scale) && snap.scale <= 0.0)
                        || containsAnyOf(classText, "INTERTIDAL", "ITDARE", "DRYARE", "DRYING")) {
                    zoneKind = ZoneType.DRYING;
                } else if (containsAnyOf(classText, "LNDARE", "LAND_AREA", "LAND AREA", "BUAARE", "BUILT_UP", "BUILT UP", "URBAN", "SLOGRD", "LNDRGN")) {
                    zoneKind = ZoneType.LAND;
                } else if (matchesAnyName(snap.tag, MARICULTURE_NAMES, MARICULTURE_SUFFIXES)) {
                    zoneKind = ZoneType.MARICULTURE;
                } else if (matchesAnyName(snap.tag, PROTECTED_AREA_NAMES, PROTECTED_AREA_SUFFIXES)) {
                    zoneKind = ZoneType.PROTECTED_AREA;
                } else if (matchesAnyName(snap.tag, NO_GO_NAMES, NO_GO_SUFFIXES)
                        || containsAnyOf(classText, "RESARE", "RESTRICT", "DNGARE", "CTNARE", "MIPARE", "CBLARE", "PIPARE", "OBSTRN", "FOULGND", "WRECK", "BRIDGE", "HULK", "DAMCON", "DYKCON")) {
                    zoneKind = ZoneType.NO_GO;
                } else {
                    // Falls back to the fill colours of the style table
                    boolean tableHasExposedZone = false;
                    boolean tableHasLandZone = false;
                    if (nameTable != null) {
                        // Entries whose colour has a zero top byte are ignored. Among the rest,
                        // one listed colour marks drying and another land, and a drying colour
                        // anywhere wins over land regardless of entry order. No match leaves
                        // zoneKind null.
                        for (CellInfo entry : nameTable.entries) {
                            if (entry == null) {
                                continue;
                            }
                            int zoneId = entry.resolveColor((ColorMapper) null);
                            int rgb = (zoneId & 16777215);
                            // zoneId >>> 24 & 255 isolates the top byte of the packed colour; the
                            // low 24 bits are compared as RGB.
                            if ((zoneId >>> 24 & 255) == 0) {
                                continue;
                            }
                            if (rgb == 16777056 || rgb == 12381879) {
                                tableHasExposedZone = true;
                            } else if (rgb == 10053171) {
                                tableHasLandZone = true;
                            }
                        }
                    }
                    zoneKind = tableHasExposedZone ? ZoneType.DRYING
                            : (tableHasLandZone ? ZoneType.LAND : null);
                }

                // depthAccepted becomes true when any table entry has a nested double96 that is
                // present and nonzero.
                boolean depthAccepted = false;
                if (nameTable != null) {
                    for (CellInfo line : nameTable.entries) {
                        CellDetail attr;
                        if (line == null) {
                            attr = null;
                        } else {
                            attr = line.nested;
                        }
                        if (attr == null || !attr.hasDouble96 || attr.double96 == 0.0) continue;
                        depthAccepted = true;
                        break;
                    }
                }

                boolean itemCode = "a$(!l#K!#l".equals(snap.tag);
                // The cache key combines source name and tag, so separate headers with the same
                // pair share one seenPolygons entry.
                String cacheItemKey = makeKey(sourceName, snap.tag);
                semantic = new ChartRef(role, zoneKind, semanticRatio, depthAccepted, itemCode, cacheItemKey);
                polygonCache.put(snap, semantic);
            }

            // Dedupe comes after the cache lookup, so a repeated key costs only a lookup.
            if (!seenPolygons.add(semantic.key)) {
                continue;
            }
            double depthRatio = semantic.ratio;
            ZoneType zoneKind = semantic.data;
            // A polygon is kept only if it has a zone kind or a depth ratio within isValidRange;
            // flagged cached entries are skipped entirely.
            if (zoneKind == null && !isValidRange(depthRatio)) {
                continue;
            }
            if (semantic.flagged) {
                continue;
            }

            // A kept polygon whose body yields no features fails the whole build rather than being
            // skipped.
            FeatureSet2 withContours = snap.getBodies().getBody();
            if (!withContours.hasFeatures()) {
                chart.setError("Не удалось материализовать полигон карты");
                stats.failed++;
                return stats;
            }

            for (FeatureRecord feature : (List<FeatureRecord>) withContours.features) {
                if (feature == null) {
                    continue;
                }
                Bounds bounds = feature.bounds;
                // Only features whose bounds overlap the requested area, edges included, are
                // built.
                if (bounds == null
                        || bounds.empty
                        || requestedBounds.isEmpty
                        || !(bounds.maxX >= requestedBounds.minX && bounds.minX <= requestedBounds.maxX
                        && bounds.maxY >= requestedBounds.minY && bounds.minY <= requestedBounds.maxY)) {
                    continue;
                }

                ArrayList<Polyline> featureContours = new ArrayList<>();
                ArrayList<IntQuad> featureEdges = new ArrayList<>();
                // Each outer group is one ring assembled from its parts. The budget limit is
                // recomputed for each ring because earlier rings have consumed points.
                for (List<ItemSet> contourList : (List<List<ItemSet>>) feature.outerGroups) {
                    int limit = Math.max(0, 1500000 - budget.points);
                    LoadResult contour = null;
                    if (contourList == null || contourList.isEmpty()) {
                        contour = LoadResult.empty();
                    } else if (limit < 3) {
                        contour = new LoadResult(null, true, false);
                    } else {
                        // First pass counts distinct consecutive points over all parts of the ring
                        int count = 0;
                        // The ring is read twice: once to count distinct consecutive points,
                        // stopping at the limit, and once to fill an exact-sized array. Duplicates
                        // are dropped across part boundaries, so a part that starts where the last
                        // one ended adds no point. Null parts and cells are skipped.
                        int scanned = 0;
                        boolean hasLast = false;
                        int lastColumn = 0;
                        int lastRow = 0;
                        countLoop:
                        for (ItemSet part : contourList) {
                            if (part == null) {
                                continue;
                            }
                            for (Cell point : part.items) {
                                // (scanned++ & 4095) == 0 polls cancellation on the first cell and
                                // then every 4096 cells, keeping the check cheap on long rings.
                                if ((scanned++ & 4095) == 0 && cancelCheck.isChanged()) {
                                    contour = new LoadResult(null, false, true);
                                    break countLoop;
                                }
                                if (point == null) {
                                    continue;
                                }
                                if (hasLast && point.col == lastColumn && point.row == lastRow) {
                                    continue;
                                }
                                count++;
                                if (count > limit) {
                                    contour = new LoadResult(null, true, false);
                                    break countLoop;
                                }
                                lastColumn = point.col;
                                lastRow = point.row;
                                hasLast = true;
                            }
                        }
                        // contour is still null only when the count pass ended without
                        // cancellation or overflow.
                        if (contour == null) {
                            // Fewer than three distinct points cannot enclose an area, so the ring
                            // is treated as empty.
                            if (count < 3) {
                                contour = LoadResult.empty();
                            } else {
                                int[] raw = new int[count * 2];
                                int index = 0;
                                scanned = 0;
                                hasLast = false;
                                lastColumn = 0;
                                lastRow = 0;
                                fillLoop:
                                for (ItemSet part : contourList) {
                                    if (part == null) {
                                        continue;
                                    }
                                    for (Cell point : part.items) {
                                        if ((scanned++ & 4095) == 0 && cancelCheck.isChanged()) {
                                            contour = new LoadResult(null, false, true);
                                            break fillLoop;
                                        }
                                        if (point == null) {
                                            continue;
                                        }
                                        if (hasLast && point.col == lastColumn && point.row == lastRow) {
                                            continue;
                                        }
                                        raw[index++] = point.col;
                                        raw[index++] = point.row;
                                        lastColumn = point.col;
                                        lastRow = point.row;
                                        hasLast = true;
                                    }
                                }
                                if (contour == null) {
                                    // index counts ints, two per point, so a value below 6 means
                                    // fewer than three points.
                                    contour = index < 6
                                            ? LoadResult.empty()
                                            : new LoadResult(new Polyline(raw, true), false, false);
                                }
                            }
                        }
                    }
                    // Cancellation here and the over-limit result below both end the build; only a
                    // ring that is too small is silently skipped.
                    if (contour.complete) {
                        stats.cancelled = true;
                        return stats;
                    }
                    if (contour.valid) {
                        chart.setError("Участок слишком насыщен объектами. Разделите переход на части");
                        stats.failed++;
                        return stats;
                    }
                    Polyline shape = (Polyline) contour.items;
                    if (shape == null || shape.pointCount() < 3) {
                        continue;
                    }
                    // A refusal from budget.consume is treated like overflow: an error text is set
                    // and the build stops.
                    if (!budget.consume(shape.pointCount())) {
                        chart.setError("Участок слишком насыщен объектами. Разделите переход на части");
                        stats.failed++;
                        return stats;
                    }
                    featureContours.add(shape);
                    stats.vertices += shape.pointCount();
                    // Edges come from every active part with at least two points, as one segment
                    // from its first to its last non-null cell. Parts whose ends coincide add no
                    // edge.
                    if (contourList != null) {
                        for (ItemSet lineSet : contourList) {
                            if (lineSet == null || !lineSet.active || lineSet.items == null || lineSet.items.size() < 2) {
                                continue;
                            }
                            Cell first = null;
                            Cell last = null;
                            for (Cell point : lineSet.items) {
                                if (point == null) {
                                    continue;
                                }
                                if (first == null) {
                                    first = point;
                                }
                                last = point;
                            }
                            if (first != null && last != null) {
                                // The IntQuad receives first col, first row, last col and last row
                                // in that order, whatever the local variable names suggest.
                                int firstColumn = first.row;
                                int lastColumn = last.row;
                                int firstRow = first.col;
                                int lastRow = last.col;
                                if (firstRow == lastRow && firstColumn == lastColumn) {
                                    continue;
                                }
                                featureEdges.add(new IntQuad(firstRow, firstColumn, lastRow, lastColumn));
                            }
                        }
                    }
                }

                // A feature inside the area that yields no ring fails the build.
                if (featureContours.isEmpty()) {
                    chart.setError("Полигон карты не содержит полного контура");
                    stats.failed++;
                    return stats;
                }

                // One feature can produce both a zone and a depth area over the same contours and
                // edges.
                if (zoneKind != null) {
                    String text = semantic.note;
                    ZoneSegment zone = new ZoneSegment(zoneKind, featureContours, featureEdges, text);
                    // Hidden zones are held back. flushBridgeFeatures adds them later unless a
                    // navigable one lies near a used bridge support.
                    if (semantic.hidden) {
                        bridgedZones.add(zone);
                    } else {
                        chart.addArea(zone);
                        stats.zones++;
                    }
                }

                if (isValidRange(depthRatio)) {
                    double usableDepth = semantic.ratio;
                    String semanticText = semantic.note;
                    chart.addDepthArea(new DepthArea(usableDepth, featureContours, featureEdges, semanticText));
                    stats.depthAreas++;
                }
            }
        }

        // contourLabels dedupes line instances by their cached name. bridgeNames gathers bridge
        // lines for addBridgeFeatures.
        HashSet<String> contourLabels = new HashSet<>();
        ArrayList<ChartBinding> bridgeNames = new ArrayList<>();
        for (GlyphSpec instance : (List<GlyphSpec>) diagnostics.instances) {
            if (cancelCheck.isChanged()) {
                stats.cancelled = true;
                return stats;
            }
            // An instance with fewer than two boxes cannot form a line.
            if (instance == null || instance.boxes.size() < 2) {
                continue;
            }

            // Line interpretations are memoised in the meta cache, keyed by instance.
            WeakLruCache lineCache = (WeakLruCache) safeSemantics.meta;
            ChartInfo meta = (ChartInfo) lineCache.get2(instance);
            if (meta == null) {
                GlyphSource attribute = ChartUtils.resolveDepthValue(instance);
                // A numeric depth needs an attribute with index 1 and a finite scale of zero or
                // more.
                boolean hasNumeric = attribute != null
                        && attribute.index == 1
                        && !Double.isNaN(attribute.scale)
                        && !Double.isInfinite(attribute.scale)
                        && attribute.scale >= 0.0;
                String rawLabel = instance.label;
                double waterHeight = Double.NaN;
                // Exact label matches give a fixed water height. For the second label, the
                // description is searched first for a number near 57 and then near 15, giving 47
                // or 15; no match leaves NaN.
                if ("l,()\u00e2lk\u00ce[!C!,\u00de".equals(rawLabel)) {
                    waterHeight = 15.0;
                } else if ("l,(P+-k\u00ce[!C!,\u00de".equals(rawLabel)) {
                    if (hasNumberNear(57.0, instance.description)) {
                        waterHeight = 47.0;
                    } else if (hasNumberNear(15.0, instance.description)) {
                        waterHeight = 15.0;
                    }
                }
                boolean overhead = "l,()\u00e2lk\u00ce[!C!,\u00de".equals(rawLabel)
                        || "l,(P+-k\u00ce[!C!,\u00de".equals(rawLabel)
                        || containsIgnoreCase(rawLabel, "OVERHEAD_CABLE")
                        || containsIgnoreCase(rawLabel, "OVERHEAD CABLE")
                        || containsIgnoreCase(rawLabel, "OVERHEAD_POWER")
                        || containsIgnoreCase(rawLabel, "POWERLINE")
                        || containsIgnoreCase(rawLabel, "POWER_LINE")
                        || containsIgnoreCase(rawLabel, "CBLOHD");
                // familyType 1 marks a bridge and 2 a recognised non-bridge family. The exact
                // labels are checked before the BRIDGE and BRGSPAN substrings.
                int familyType = "l$(#!!\u00ed\u00ce[!C!,\u00de".equals(rawLabel) ? 1 : ("l$(!!!\u00ed\u00ce[!C!,l".equals(rawLabel) ? 2 : (containsIgnoreCase(rawLabel, "BRIDGE") || containsIgnoreCase(rawLabel, "BRGSPAN") ? 1 : 0));
                boolean bridge = familyType == 1;
                boolean resolved = hasNumeric || overhead || familyType != 0;

                int tableIndex = instance.styleIndex;
                int ruleIndex = instance.payloadA;
                int flags = instance.height;
                String resource = instance.name;
                String fineTag;
                String coarseTag;
                // Recognised lines get geometry-hashed signatures from describeSignature; all
                // others use the formatId text alone.
                if (resolved) {
                    fineTag = describeSignature("L", instance);
                    coarseTag = describeSignature("B", instance);
                } else {
                    fineTag = formatId(flags, ruleIndex, tableIndex, "L", resource);
                    coarseTag = formatId(flags, ruleIndex, tableIndex, "B", resource);
                }

                double summerScale = hasNumeric ? attribute.scale : Double.NaN;
                String title;
                // The title follows the water height within a 0.01 tolerance; any other value, NaN
                // included, gets the generic title.
                if (isClose(waterHeight, 47.0, 0.01)) {
                    title = "ЛЭП, предельная высота судна 47 м";
                } else if (isClose(waterHeight, 15.0, 0.01)) {
                    title = "ЛЭП, предельная высота судна 15 м";
                } else {
                    title = "Воздушный переход";
                }
                double bridgeLength = 0.0;
                // Bridge length is the sum of segment lengths over consecutive non-null cells;
                // cells (0,0), (3,4), (6,8) give 5 + 5 = 10. Offsets are widened to double before
                // squaring so large values do not overflow int.
                if (bridge) {
                    for (int segment = 1; segment < instance.boxes.size(); segment++) {
                        Cell left = (Cell) instance.boxes.get(segment - 1);
                        Cell right = (Cell) instance.boxes.get(segment);
                        if (left == null || right == null) {
                            continue;
                        }
                        int leftColumn = right.col - left.col;
                        int leftRow = right.row - left.row;
                        bridgeLength += Math.sqrt((double) leftColumn * leftColumn + (double) leftRow * leftRow);
                    }
                }
                Bounds bridgeMeta = bridge ? instance.getBounds() : null;
                // An empty chartName falls back to the resource name in the cache key; chartName
                // itself must be non-null.
                String cacheKey = makeKey(chartName.length() == 0 ? resource : chartName, rawLabel);
                meta = new ChartInfo(
                        fineTag,
                        coarseTag,
                        hasNumeric,
                        summerScale,
                        overhead,
                        waterHeight,
                        title,
                        bridge,
                        bridgeLength,
                        bridgeMeta,
                        cacheKey
                );
                lineCache.put(instance, meta);
            }

            boolean hasDepth = meta.active;
            boolean overhead = meta.enabled;
            boolean bridge = meta.visible;

            // Lines carrying none of the three cached flags are dropped before any area test or
            // dedupe.
            if (!bridge && !overhead && !hasDepth) {
                continue;
            }

            // Bridges are kept even outside the requested area
            Bounds instanceBounds = instance.getBounds();
            // Non-bridge lines must overlap the requested area. Bridges pass regardless, so
            // supports near the edge can still find them.
            if ((instanceBounds.empty || !intersectsArea(requestedBounds, instanceBounds.minX, instanceBounds.minY, instanceBounds.maxX, instanceBounds.maxY)) && !bridge) {
                continue;
            }

            // Dedupe by cached name comes after the area test, so an out-of-area non-bridge copy
            // never claims the name.
            if (!contourLabels.add(meta.name)) {
                continue;
            }

            // Only bridges whose summed length lies between 20 and 8000 units become candidates
            // for addBridgeFeatures. A bridge line is drawn as a contour or barrier only if it
            // also carries the depth or overhead flag.
            if (bridge && meta.weight >= 20.0 && meta.weight <= 8000.0) {
                String title = meta.title;
                Bounds bridgeBounds = meta.meta;
                bridgeNames.add(new ChartBinding(instance, bridgeBounds, title));
            }
            if (!hasDepth && !overhead) {
                continue;
            }

            int limit = Math.max(0, 1500000 - budget.points);
            // Passing requestedBounds lets buildCoordinates return an empty result, without
            // allocating the array, for lines whose extent misses the area.
            LoadResult contour = buildCoordinates(instance.boxes, limit, cancelCheck, requestedBounds);
            if (contour.complete) {
                stats.cancelled = true;
                return stats;
            }
            if (contour.valid) {
                chart.setError("Участок слишком насыщен линиями глубин. Разделите переход на части");
                stats.failed++;
                return stats;
            }

            Polyline shape = (Polyline) contour.items;
            // The intersects test on the built shape also drops null and single-point shapes that
            // buildCoordinates let through.
            if (shape == null || shape.pointCount() < 2 || !requestedBounds.intersects(shape.bounds)) {
                continue;
            }
            if (!budget.consume(shape.pointCount())) {
                chart.setError("Участок слишком насыщен линиями глубин. Разделите переход на части");
                stats.failed++;
                return stats;
            }
            stats.vertices += shape.pointCount();

            // A line can produce both a depth contour and an overhead barrier that share one shape
            // and one budget charge.
            if (hasDepth) {
                double depth = meta.scale;
                String cacheTag = meta.detail;
                chart.addContour(new Contour(depth, shape, cacheTag));
                stats.contours++;
            }

            if (overhead) {
                double depth = meta.limit;
                String note = meta.label;
                // Overhead barriers put NaN in the third argument and the cached limit in the
                // fourth; bridge barriers in addBridgeFeatures fill only the third.
                chart.addBarrier(new Clearance(shape, 10.0, Double.NaN, depth, note));
                stats.clearances++;
            }
        }

        // bridgeTraversals collects one record per bridge-abutment point for addBridgeFeatures.
        // acceptedPoints and landmarkMarkers dedupe soundings and hazards within this build.
        ArrayList<SampleRecord> bridgeTraversals = new ArrayList<>();
        HashSet<String> acceptedPoints = new HashSet<>();
        HashSet<Long> landmarkMarkers = new HashSet<>();

        for (FeatureStyle feature : (List<FeatureStyle>) diagnostics.points) {
            if (cancelCheck.isChanged()) {
                stats.cancelled = true;
                return stats;
            }
            // Points without a header carry no symbol data and are skipped.
            if (feature == null || feature.header == null) {
                continue;
            }

            // Point interpretations are memoised in the tag cache, keyed by feature.
            WeakLruCache pointCache = (WeakLruCache) safeSemantics.tag;
            ScalePoint point = (ScalePoint) pointCache.get2(feature);
            if (point == null) {
                formatId(feature.stride, feature.offsetA, feature.tag, "Q", feature.name);
                // The text joins the alternate name and every resolvable icon base path with '|'.
                // Later tests then see all names at once, and containsToken can match whole
                // segments.
                StringBuilder text = new StringBuilder();
                if (feature.altName != null && feature.altName.length() != 0) {
                    if (text.length() != 0) text.append('|');
                    text.append(feature.altName);
                }
                ChartEntry icon = IconDecoder.findEntry(feature.header.span, images);
                if (icon != null) {
                    String resource = icon.basePath();
                    if (resource != null && resource.length() != 0) {
                        if (text.length() != 0) text.append('|');
                        text.append(resource);
                    }
                }
                for (StyleEntry style : (List<StyleEntry>) feature.header.items) {
                    if (style == null || !style.hasResource()) continue;
                    ChartEntry stored = IconDecoder.findEntry(style.getResourceId(), images);
                    if (stored == null) continue;
                    String resource = stored.basePath();
                    if (resource == null || resource.length() == 0) continue;
                    if (text.length() != 0) text.append('|');
                    text.append(resource);
                }
                String upper = text.toString();
                String iconUpper = upper == null ? "" : upper.toUpperCase(Locale.US);
                CommerceApi identity;
                // Fuel-dock symbols never become hazards, even when another name in the text
                // contains a hazard word.
                if (containsAnyOf(iconUpper, "FHS_FUEL_DOCK", "FUEL_DOCK")) {
                    identity = null;
                } else {
                    // The hazard type comes from the first matching group in this order. Text
                    // "ROCK|BUOY" gives ROCK, and "X|OBS" gives OBSTRUCTION through the
                    // whole-token test, while a segment such as OBSX does not match that group.
                    HazardType hazardType;
                    if (containsAnyOf(iconUpper, "ROCK", "UWTROC", "AWASH")) {
                        hazardType = HazardType.ROCK;
                    } else if (containsAnyOf(iconUpper, "WRECK", "WRECKS", "HULK")) {
                        hazardType = HazardType.WRECK;
                    } else if (containsAnyOf(iconUpper, "OBSTR", "FOUL", "REEF", "SHOAL", "SNAG", "DANGER") || containsToken(iconUpper, "OBS")) {
                        hazardType = HazardType.OBSTRUCTION;
                    } else if (containsToken(iconUpper, "WDS", "WRV")) {
                        hazardType = HazardType.WRECK;
                    } else if (containsAnyOf(iconUpper, "BRIDGE", "ABUTMENT")) {
                        hazardType = HazardType.BRIDGE_ABUTMENT;
                    } else if (containsAnyOf(iconUpper, "PILE", "PILPNT")) {
                        hazardType = HazardType.PILE;
                    } else if (containsAnyOf(iconUpper, "PLATFORM", "OILRIG", "RIG", "FISHFARM", "WINDTURB")) {
                        hazardType = HazardType.PLATFORM;
                    } else if (containsAnyOf(iconUpper, "MORFAC", "MOORING", "MOOR")) {
                        hazardType = HazardType.MOORING;
                    } else if (containsAnyOf(iconUpper, "BUOY", "BOY")) {
                        hazardType = HazardType.BUOY;
                    } else if (containsAnyOf(iconUpper, "BEACON", "BCN")) {
                        hazardType = HazardType.BEACON;
                    } else {
                        // A placeholder symbol without any resource-backed style is not a hazard
                        boolean hasSymbol = true;
                        // Headers whose span is 65535 or 65536 count as a symbol only when some
                        // style entry has a resource; otherwise no hazard is made.
                        if (feature.header.span == 65535 || feature.header.span == 65536) {
                            hasSymbol = false;
                            for (StyleEntry style : (List<StyleEntry>) feature.header.items) {
                                if (style != null && style.hasResource()) {
                                    hasSymbol = true;
                                    break;
                                }
                            }
                        }
                        hazardType = hasSymbol ? HazardType.OTHER_HARD : null;
                    }
                    if (hazardType == null) {
                        identity = null;
                    } else {
                        // The label keeps at most 96 characters, and a buoy shape is parsed only
                        // for buoys and beacons.
                        String label = iconUpper.length() > 96 ? iconUpper.substring(0, 96) : iconUpper;
                        BuoyShape shape = hazardType == HazardType.BUOY || hazardType == HazardType.BEACON
                                ? BuoyShape.parse(iconUpper)
                                : BuoyShape.NONE;
                        identity = new CommerceApi(hazardType, label, shape);
                    }
                }
                double soundingDepth = Double.NaN;
                // A flagged feature with masked index 0 takes its depth from the absolute ratio.
                // Otherwise the description is parsed, but only for a named sounding attribute
                // drawn without any resource-backed symbol.
                if (feature.isFlagged() && feature.getMaskedIndex() == 0) {
                    soundingDepth = Math.abs(feature.ratio);
                } else {
                    StyleEntry soundingStyle = feature.header.items.size() == 1
                            ? (StyleEntry) feature.header.items.get(0)
                            : null;
                    int styleAttribute = soundingStyle == null ? -1 : soundingStyle.styleFlags;
                    // A span in [0, 65535) counts as a resource symbol directly; otherwise any
                    // style entry with a resource does.
                    boolean symbolHasResource = (feature.header.span >= 0 && feature.header.span < 65535);
                    if (!symbolHasResource) {
                        for (StyleEntry style : (List<StyleEntry>) feature.header.items) {
                            if (style != null && style.hasResource()) {
                                symbolHasResource = true;
                                break;
                            }
                        }
                    }
                    int lowFlag = soundingStyle == null ? -1 : soundingStyle.nested.lowFlag;
                    int highFlag = soundingStyle == null ? -1 : soundingStyle.nested.highFlag;
                    boolean soundingAttribute = (feature.altName != null && feature.altName.length() != 0)
                            && !symbolHasResource
                            && (ChartUtils.isPolygonAttributeKey(feature.altName, feature.altId, feature.header.id, feature.header.kind, feature.header.itemCount, styleAttribute, false, lowFlag, highFlag)
                                || containsIgnoreCase(feature.altName, ChartUtils.soundingAcronyms[0])
                                || containsIgnoreCase(feature.altName, ChartUtils.soundingAcronyms[1])
                                || containsIgnoreCase(feature.altName, ChartUtils.soundingAcronyms[2]));
                    if (soundingAttribute && feature.description != null) {
                        // Commas are read as decimal points, so " 4,5 " gives 4.5. Negative or
                        // unparseable text leaves the depth NaN.
                        String trimmed = feature.description.trim().replace(',', '.');
                        if (trimmed.length() != 0) {
                            try {
                                double parsed = Double.parseDouble(trimmed);
                                if (parsed >= 0.0) {
                                    soundingDepth = parsed;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
                String cacheKey = makeKey(feature.name, feature.altName);
                point = new ScalePoint(identity, soundingDepth, cacheKey);
                pointCache.put(feature, point);
            }

            // Points with neither a valid depth nor a hazard identity are dropped before their
            // members are read.
            double depth = point.distance;
            boolean hasDepth = isValidRange(depth);
            CommerceApi pointSemantic = point.position;
            boolean isObstacle = pointSemantic != null;
            if (!isObstacle && !hasDepth) {
                continue;
            }

            for (PointHeader coordinate : (List<PointHeader>) feature.getMembers()) {
                if (coordinate == null) {
                    continue;
                }
                // Member coordinates are multiplied by word18 before they are compared with
                // requestedBounds.
                int column = coordinate.x * coordinate.word18;
                int row = coordinate.y * coordinate.word18;
                if (hasDepth) {
                    if (requestedBounds.contains((double) column, (double) row)) {
                        // Packs the column into the high 32 bits and the row as unsigned low bits.
                        // The sounding key adds the depth in hundredths (3.456 becomes 346), so
                        // one spot with two different depths yields two samples.
                        long key = (long) column << 32 ^ (long) row & 4294967295L;
                        String pointKey = key + ":" + Math.round(depth * 100.0);
                        if (acceptedPoints.add(pointKey)) {
                            // The 150,000 cap is counted in the shared budget, so it spans every
                            // build using that budget, not only this one.
                            if (budget.samples >= 150000) {
                                chart.setError("Участок содержит слишком много промеров глубины. Разделите переход на части");
                                stats.failed++;
                                return stats;
                            }
                            budget.samples++;
                            chart.addSample(new Sample(depth, (double) column, (double) row));
                            stats.samples++;
                        }
                    }
                }

                // Hazards are accepted up to 500 units outside the area, whereas soundings must
                // lie inside it.
                if (pointSemantic != null && isNearArea(requestedBounds, 500.0, column, row)) {
                    // In the point pass, store is read as the hazard type, meta as the buoy shape
                    // and tag as the label.
                    HazardType hazardType = (HazardType) pointSemantic.store;
                    BuoyShape buoyShape = (BuoyShape) pointSemantic.meta;
                    // The marker key mixes position, hazard ordinal and buoy ordinal with factor
                    // 31, so two different hazards at one spot are both kept. The 75,000 hazard
                    // cap is again counted in the shared budget.
                    long key = (long) column << 32 ^ (long) row & 4294967295L;
                    long markerKey = key * 31L + hazardType.ordinal();
                    markerKey = markerKey * 31L + buoyShape.ordinal();
                    if (!landmarkMarkers.add(markerKey)) {
                        continue;
                    }
                    boolean accepted = true;
                    boolean isBridge = hazardType == HazardType.BRIDGE_ABUTMENT;
                    // Abutments that match a registered bridge add no hazard point and become a
                    // support record with that bridge's name, height and draw flag. Unmatched
                    // abutments become hazards plus a record with NaN clearance and the hazard
                    // label.
                    Landmark landmark = isBridge ? BridgeRegistry.nearestBridge(column, row) : null;
                    if (landmark == null) {
                        if (budget.hazards >= 75000) {
                            accepted = false;
                        } else {
                            budget.hazards++;
                        }
                        if (!accepted) {
                            chart.setError("Участок содержит слишком много точечных опасностей. Разделите переход на части");
                            stats.failed++;
                            return stats;
                        }
                        String text = (String) pointSemantic.tag;
                        chart.addHazard(new Hazard2(hazardType, column, row, 0.0, text, buoyShape));
                        stats.hazards++;
                    }
                    if (isBridge) {
                        String name = landmark == null ? (String) pointSemantic.tag : landmark.name;
                        double clearance = landmark == null ? Double.NaN : landmark.height;
                        boolean hasDraw = landmark == null || landmark.hasDraw;
                        bridgeTraversals.add(new SampleRecord(column, row, name, clearance, hasDraw));
                        // The check follows the add, so the build fails on the 10,001st support.
                        if (bridgeTraversals.size() > 10000) {
                            chart.setError("Участок содержит слишком много опор мостов. Разделите переход на части");
                            stats.failed++;
                            return stats;
                        }
                    }
                }
            }
        }

        // flushBridgeFeatures runs only when the bridge pass returns true, so a cancelled or
        // failed bridge pass leaves every held zone off the chart.
        if (addBridgeFeatures(chart, bridgeTraversals, bridgeNames, stats, budget, cancelCheck)) {
            flushBridgeFeatures(chart, bridgedZones, bridgeTraversals, stats);
        }
        return stats;
    }

    /**
     * True when source contains any non-empty token, case-sensitively, so callers upper-case
     * first. A null or empty source gives false, and null or empty tokens are ignored.
     */
    public static boolean containsAnyOf(String source, String... tokens) {
        if (source == null || source.length() == 0) {
            return false;
        }
        for (String token : tokens) {
            if (token == null || token.length() == 0) {
                continue;
            }
            if (source.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive box test with the margin added on every side. Negative margins are treated as
     * zero, and a null or empty area always gives false.
     */
    public static boolean isNearArea(BoundingBox requestedBounds, double marginMeters, int col, int row) {
        if (requestedBounds == null || requestedBounds.isEmpty) {
            return false;
        }
        double safeMargin = Math.max(0.0, marginMeters);
        return (double) col >= requestedBounds.minX - safeMargin
                && (double) col <= requestedBounds.maxX + safeMargin
                && (double) row >= requestedBounds.minY - safeMargin
                && (double) row <= requestedBounds.maxY + safeMargin;
    }

    /**
     * Case-insensitive substring test that slides regionMatches over every offset. A text shorter
     * than the needle gives a negative last offset and no iterations; an empty needle gives false.
     */
    public static boolean containsIgnoreCase(String text, String needle) {
        if (text == null || needle.length() == 0) {
            return false;
        }
        for (int offset = 0, lastOffset = text.length() - needle.length(); offset <= lastOffset; ++offset) {
            if (text.regionMatches(true, offset, needle, 0, needle.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans for runs that start with a digit and continue over digits, '.' and ','. Each run is
     * parsed with commas as decimal points and compared with target within 0.5, so "height 57,2 m"
     * yields 57.2 and matches 57. Runs that do not parse, such as "1.2.3", are skipped, and a
     * leading dot is never part of a run.
     */
    public static boolean hasNumberNear(double target, String source) {
        if (source == null || source.length() == 0) {
            return false;
        }
        int length = source.length();
        int i = 0;
        while (i < length) {
            char digit = source.charAt(i);
            if (digit < '0' || digit > '9') {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < length) {
                digit = source.charAt(end);
                if (!((digit >= '0' && digit <= '9') || digit == '.' || digit == ',')) {
                    break;
                }
                end++;
            }
            try {
                double value = Double.parseDouble(source.substring(i, end).replace(',', '.'));
                if (isClose(value, target, 0.5)) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
            // Moves past the run so its digits are not reparsed as shorter numbers.
            i = Math.max(i, end - 1);
            i++;
        }
        return false;
    }

    /**
     * Splits source on '|' and returns true when a segment equals a token exactly and
     * case-sensitively. For "ROCK|WDS", token "WDS" matches but "WD" does not.
     */
    public static boolean containsToken(String source, String... tokens) {
        if (source == null || source.length() == 0) {
            return false;
        }
        int start = 0;
        // start can equal the length after a trailing '|', so the final empty segment is still
        // examined before the separator test returns false.
        while (start <= source.length()) {
            int separator = source.indexOf('|', start);
            int end = separator < 0 ? source.length() : separator;
            for (String token : tokens) {
                if (token == null || end - start != token.length()) {
                    continue;
                }
                if (source.regionMatches(start, token, 0, token.length())) {
                    return true;
                }
            }
            if (separator < 0) {
                return false;
            }
            start = separator + 1;
        }
        return false;
    }

    /**
     * Joins the fields as key|asset|height|adjust|define. formatId(1, 2, 3, "P", "x") gives
     * "P|x|1|2|3", and a null asset prints as "null".
     */
    public static String formatId(int height, int adjust, int define, String key, String asset) {
        return key + '|' + asset + '|' + height + '|' + adjust + '|' + define;
    }

    /**
     * Accepts finite values from 0 to 12000 inclusive. NaN, infinities and negatives fail, which
     * is how the build treats a depth or ratio as absent.
     */
    public static boolean isValidRange(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0.0 && value <= 12000.0;
    }

    /**
     * Inclusive overlap test, so boxes that only share an edge still intersect. A null or empty
     * area gives false.
     */
    public static boolean intersectsArea(BoundingBox requestedBounds, int minCol, int minRow, int maxCol, int maxRow) {
        if (requestedBounds == null || requestedBounds.isEmpty) {
            return false;
        }
        return maxCol >= requestedBounds.minX
                && minCol <= requestedBounds.maxX
                && maxRow >= requestedBounds.minY
                && minRow <= requestedBounds.maxY;
    }

    /**
     * The trimmed tag matches when it equals a direct name ignoring case, or ends with a suffix
     * case-sensitively. Null or blank tags never match.
     */
    public static boolean matchesAnyName(String tag, String[] directNames, String[] suffixes) {
        if (tag == null) {
            return false;
        }
        String trimmed = tag.trim();
        if (trimmed.length() == 0) {
            return false;
        }
        for (String name : directNames) {
            if (trimmed.equalsIgnoreCase(name)) {
                return true;
            }
        }
        for (String suffix : suffixes) {
            if (trimmed.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * NaN or infinite actual values never match, so an absent water height never selects a titled
     * case.
     */
    public static boolean isClose(double actual, double expected, double tolerance) {
        return !Double.isNaN(actual) && !Double.isInfinite(actual) && Math.abs(actual - expected) <= tolerance;
    }

    /**
     * Builds a polyline from a path in two passes: the first counts distinct consecutive cells and
     * their extent, and the second fills an exact-sized array. A path under two cells, fewer than
     * two distinct points, or an extent missing requestedBounds gives LoadResult.empty(). More
     * distinct points than maxPoints, or maxPoints under 2, gives the over-limit result, and a
     * changed route gives the cancelled one. A null requestedBounds skips the area test.
     */
    public static LoadResult buildCoordinates(List<Cell> path, int maxPoints, RouteChangeChecker cancelCheck, BoundingBox requestedBounds) {
        if (path != null && path.size() >= 2) {
            if (maxPoints < 2) {
                return new LoadResult(null, true, false);
            }

            int count = 0;
            int scanned = 0;
            boolean hasLast = false;
            int lastColumn = 0;
            int lastRow = 0;
            int requiredMinX = Integer.MAX_VALUE;
            int requiredMinY = Integer.MAX_VALUE;
            int requiredMaxX = Integer.MIN_VALUE;
            int requiredMaxY = Integer.MIN_VALUE;
            for (Cell segment : path) {
                // Polls cancellation on the first cell and then every 4096 cells.
                if ((scanned++ & 4095) == 0 && cancelCheck.isChanged()) {
                    return new LoadResult(null, false, true);
                }
                if (segment == null) {
                    continue;
                }
                int coordinateColumn = segment.col;
                int coordinateRow = segment.row;
                if (hasLast && coordinateColumn == lastColumn && coordinateRow == lastRow) {
                    continue;
                }
                count++;
                // Counting stops as soon as the limit is passed, so an oversized path is never
                // scanned to its end.
                if (count > maxPoints) {
                    return new LoadResult(null, true, false);
                }
                requiredMinX = Math.min(requiredMinX, coordinateColumn);
                requiredMinY = Math.min(requiredMinY, coordinateRow);
                requiredMaxX = Math.max(requiredMaxX, coordinateColumn);
                requiredMaxY = Math.max(requiredMaxY, coordinateRow);
                lastColumn = coordinateColumn;
                lastRow = coordinateRow;
                hasLast = true;
            }
            if (count < 2) {
                return LoadResult.empty();
            }
            // The extent test comes before allocation, so paths outside the area cost one pass and
            // no array.
            if (requestedBounds != null
                    && !intersectsArea(requestedBounds, requiredMinX, requiredMinY, requiredMaxX, requiredMaxY)) {
                return LoadResult.empty();
            }

            int index = 0;
            int[] raw = new int[count * 2];
            scanned = 0;
            hasLast = false;
            lastColumn = 0;
            for (Cell segment : path) {
                if ((scanned++ & 4095) == 0 && cancelCheck.isChanged()) {
                    return new LoadResult(null, false, true);
                }
                if (segment == null) {
                    continue;
                }
                int coordinateRow = segment.row;
                int coordinateColumn = segment.col;
                // Uses the same dedupe rule as the first pass, so exactly count points are written
                // and raw is filled completely.
                if (!hasLast || coordinateColumn != lastColumn || coordinateRow != lastRow) {
                    raw[index++] = coordinateColumn;
                    raw[index++] = coordinateRow;
                    lastRow = coordinateRow;
                    hasLast = true;
                    lastColumn = coordinateColumn;
                }
            }

            Polyline polyline = new Polyline(raw, true);
            return new LoadResult(polyline, false, false);
        } else {
            return LoadResult.empty();
        }
    }

    /**
     * Releases the zones held back in buildChartData. A navigable zone is dropped when a support
     * record marked valid by addBridgeFeatures lies within 150 units of its bounds; all other
     * zones, non-navigable ones included, are added and counted. Null zones are skipped.
     */
    public static void flushBridgeFeatures(Chart chart, ArrayList<ZoneSegment> bridgedZones, ArrayList<SampleRecord> bridgeTraversals, BuildStats stats) {
        if (bridgedZones.isEmpty()) {
            return;
        }

        for (ZoneSegment zone : bridgedZones) {
            // A navigable zone is dropped when a used bridge support lies near it
            boolean hidden = false;
            if (zone != null && zone.isNavigable()) {
                for (SampleRecord signal : bridgeTraversals) {
                    // signal.row is passed as the X coordinate and signal.column as Y, the same
                    // pairing addBridgeFeatures uses.
                    if (signal != null && signal.valid && isNearArea(zone.bounds, 150.0D, signal.row, signal.column)) {
                        hidden = true;
                        break;
                    }
                }
            }
            if (!hidden) {
                if (zone != null) {
                    chart.addArea(zone);
                    ++stats.zones;
                }
            }
        }
    }
}
