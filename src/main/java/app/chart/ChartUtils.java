package app.chart;

import app.chart.cache.ChartRuntime;
import app.commerce.fetch.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shared helpers of the chart readers and reports. */
public abstract class ChartUtils {

    /**
     * Unsigned LEB128: seven bits per byte, low group first, high bit set on every byte but the
     * last. At most five bytes; a value past Integer.MAX_VALUE is refused.
     */
    public static int readVarUint(Valued reader) {
        long value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = reader.value();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                if (value > Integer.MAX_VALUE) {
                    throw new IllegalStateException("PC 227D180 varint exceeds 31 bits: " + value);
                }
                return (int) value;
            }
        }
        throw new IllegalStateException("PC 227D180 varint longer than five bytes");
    }

    /** Signed 32-bit little-endian value. */
    public static int readLittleEndianInt(ByteSourceReader reader) {
        return reader.readInt32();
    }

    /**
     * Legacy palette: index 0..255 is an opaque grey of that level, so 0 is black and 255 white.
     * Values outside the byte range give 0, no colour.
     */
    public static int colorToLevel(int index) {
        if (index < 0 || index > 255) {
            return 0;
        }
        return 0xFF000000 | index << 16 | index << 8 | index;
    }

    /** Swaps the red and blue channels, turning ABGR into ARGB and back. */
    public static int swapChannelOrder(int color) {
        return (color & 0xFF00FF00) | (color & 0xFF) << 16 | (color >>> 16) & 0xFF;
    }

    /** RGBA of the legacy palette colour named by the low byte of raw. */
    public static int decodeColor(int raw) {
        int c = colorToLevel(raw & 0xFF);
        return ((c >>> 16) & 255) << 24 | ((c >>> 8) & 255) << 16 | (c & 255) << 8 | (c >>> 24) & 255;
    }

    /** Opaque ARGB from RGB565, each channel widened by repeating its high bits. */
    public static int rgb565ToArgb(int rgb565) {
        int r = (rgb565 >>> 11) & 0x1F;
        int g = (rgb565 >>> 5) & 0x3F;
        int b = rgb565 & 0x1F;
        return 0xFF000000 | (r << 3 | r >>> 2) << 16 | (g << 2 | g >>> 4) << 8 | (b << 3 | b >>> 2);
    }

    /** Channel-wise weighted mean (a * weightA + b * weightB) / (weightA + weightB). */
    public static int blendColor(int a, int b, int weightA, int weightB) {
        int total = weightA + weightB;
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int channel = (((a >>> shift) & 0xFF) * weightA + ((b >>> shift) & 0xFF) * weightB) / total;
            result |= channel << shift;
        }
        return result;
    }

    /** "-" for a negative index, otherwise the index with its 16-bit hex form. */
    public static String formatIndexLabel(int index) {
        return index < 0 ? "-" : String.format(Locale.US, "%d(0x%04X)", index, index & 0xFFFF);
    }

    /** The value when bit is set in mask, otherwise "-". */
    public static String flagValueOrDash(int mask, int bit, int value) {
        return (mask & bit) == 0 ? "-" : Integer.toString(value);
    }

    /**
     * Line width in pixels of a style at scale: the base width scaled, never below min, plus the
     * inset on both sides when style flag 0x20 is set. Type 0 draws no line and gives 0.
     */
    public static int computeScaledExtent(int type, int base, int min, int inset, int flags, float scale) {
        if (type == 0) {
            return 0;
        }
        int width = Math.max(min, Math.round(base * scale));
        return (flags & 0x20) != 0 ? width + 2 * inset : width;
    }

    /** A negative byte value prints "-", otherwise its low 8 bits. */
    public static String formatOptionalByte(int value) {
        return value < 0 ? "-" : Integer.toString(value & 0xFF);
    }

    /** Adds each count of source to the count under the same key in target. */
    public static void accumulateCounts(LinkedHashMap target, LinkedHashMap source) {
        for (Object raw : source.entrySet()) {
            Map.Entry entry = (Map.Entry) raw;
            Integer current = (Integer) target.get(entry.getKey());
            int added = ((Integer) entry.getValue()).intValue();
            target.put(entry.getKey(), current == null ? added : current + added);
        }
    }

    /** Puts the entries of source whose key target does not hold yet; existing values stay. */
    public static void mergeCounts(LinkedHashMap target, LinkedHashMap source) {
        for (Object raw : source.entrySet()) {
            Map.Entry entry = (Map.Entry) raw;
            if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Appends the non-null, non-empty items of source until target holds limit items. */
    public static void addNonEmptyUpTo(ArrayList target, ArrayList source, int limit) {
        for (Object item : source) {
            if (target.size() >= limit) {
                return;
            }
            if (item != null && item.toString().length() != 0) {
                target.add(item);
            }
        }
    }

    /** A finite scale above zero and not below minimum. */
    public static boolean isValidScale(double scale, float minimum) {
        return !Double.isNaN(scale) && !Double.isInfinite(scale) && scale > 0 && scale >= minimum;
    }

    /**
     * Chooses the scale band of a scene scale (metres per pixel): BASE_DETAIL 0.0625..64,
     * BASE_REGIONAL 128..1177.83425414, BASE_OVERVIEW 1294.01841621..8192. A scale in a gap goes
     * to the nearer band and one outside all bands to the first or last; its effective scale is
     * then clamped into that band. An unusable scale (0, NaN) gives BASE_DETAIL with scale 0.
     */
    public static ScaleBand resolveScaleBand(double scale) {
        if (!(scale > 0) || Double.isInfinite(scale)) {
            return new ScaleBand(0.0, "BASE_DETAIL", "unusable-scale", 0.0, false, "none");
        }
        double[][] bands = {{0.0625, 64.0}, {128.0, 1177.83425414}, {1294.01841621, 8192.0}};
        String[] groups = {"BASE_DETAIL", "BASE_REGIONAL", "BASE_OVERVIEW"};
        int chosen = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < bands.length; i++) {
            double distance = scale < bands[i][0] ? bands[i][0] / scale : scale > bands[i][1] ? scale / bands[i][1] : 1.0;
            if (distance < bestDistance) {
                bestDistance = distance;
                chosen = i;
            }
        }
        double effective = Math.max(bands[chosen][0], Math.min(bands[chosen][1], scale));
        boolean clamped = effective != scale;
        String bridge = clamped ? "clamped-to-" + groups[chosen] : "inside-" + groups[chosen];
        return new ScaleBand(effective, groups[chosen], bridge, effective, clamped,
                clamped ? "cell-extract-at-band-edge" : "cell-extract-at-scene-scale");
    }

    /** True when the glyph has a ready style, a placement and a valid palette record. */
    public static boolean hasFullState(GlyphDebugInfo glyph) {
        return glyph != null && glyph.style.ready && glyph.point != null && glyph.range.valid;
    }

    /** Names the first part the glyph lacks for a full state, or "ready". */
    public static String describeMissingFullState(GlyphDebugInfo glyph) {
        if (glyph == null) return "missing-glyph";
        if (!glyph.style.ready) {
            return "style:" + (glyph.style.blocker.length() == 0 ? "not-ready" : glyph.style.blocker);
        }
        if (glyph.point == null) return "placement:missing";
        if (!glyph.range.valid) return "palette:invalid";
        return "ready";
    }

    /** Prepared blocks and candidate sets so far (ChartRuntime.SEQUENCE). */
    public static String buildBuildDiagnostic() {
        return "preparedSequence=" + ChartRuntime.SEQUENCE.get();
    }

    /** The chart runtime counters in one line. */
    public static String describeFunctionLayout() {
        return "preparedSequence=" + ChartRuntime.SEQUENCE.get() + " billboards="
                + ChartRuntime.BILLBOARDS.get() + " batches=" + ChartRuntime.BATCHES.get();
    }

    /** Point icons and labels rendered so far (ChartRuntime.BILLBOARDS). */
    public static String describeBillboardState() {
        return "billboards=" + ChartRuntime.BILLBOARDS.get();
    }

    /** Frames rendered with features so far (ChartRuntime.BATCHES). */
    public static String describeBatchState() {
        return "batches=" + ChartRuntime.BATCHES.get();
    }

    /**
     * The header every feature definition starts with (PC 227F380): u16 type, source id and label
     * strings, i32 scaleX and scaleY (1/256 units), u16 mask, u16 reserved, u16 flags, u8 colour,
     * u8 selector, u8 reserved. width is the type (1 point, 2 line, 3 polygon, 6 raster), channels
     * the header's byte count, name the source id, label the label, data the two scales.
     */
    public static ChartHeader3 decodeRecord(Valued bytes, String source, int version) {
        int[] count = {0};
        int type = u16(bytes, count);
        String sourceId = text(bytes, count);
        String label = text(bytes, count);
        int scaleX = i32(bytes, count);
        int scaleY = i32(bytes, count);
        int mask = u16(bytes, count);
        u16(bytes, count);
        int flags = u16(bytes, count);
        int color = u8(bytes, count);
        int selector = u8(bytes, count);
        int reserved = u8(bytes, count);
        return new ChartHeader3(type, 0, 0, null, 0, count[0], sourceId,
                new int[]{scaleX, scaleY}, null, flags, color, selector, reserved, mask, true,
                version, label);
    }

    /**
     * A point (symbol) definition: the common header, then u16 width and height, u16 first icon
     * and u16 icon count, u8 style byte, u16 style word, u16 mask word, u8 kind, u8 rule, u8 flags,
     * the style name, and a u8 count of scale ranges, each i32 min and max scale.
     */
    public static MapDescriptor decodePointFeature(Valued bytes, String source) {
        ChartHeader3 header = decodeRecord(bytes, source, 0);
        if (header.width != 1) {
            throw new IllegalArgumentException("PC 227E590 point reader got feature type " + header.width);
        }
        int[] read = {0};
        int width = u16(bytes, read);
        int height = u16(bytes, read);
        int baseIndex = u16(bytes, read);
        int baseCount = u16(bytes, read);
        int styleByte = u8(bytes, read);
        int styleWord = u16(bytes, read);
        int maskWord = u16(bytes, read);
        int kind = u8(bytes, read);
        int rule = u8(bytes, read);
        int flagByte = u8(bytes, read);
        String styleName = text(bytes, read);
        int count = u8(bytes, read);
        ArrayList<ScalePair> ranges = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ranges.add(new ScalePair(i32(bytes, read), i32(bytes, read)));
        }
        return new MapDescriptor(width, height, null, null,
                new IntRange(baseIndex, baseIndex + Math.max(0, baseCount - 1)), baseIndex, baseCount,
                header.data[0] / 256.0, styleByte, styleWord, ranges, count, count, maskWord, kind, rule,
                flagByte, styleName);
    }

    static int u8(Valued bytes, int[] count) {
        count[0]++;
        return bytes.value();
    }

    static int u16(Valued bytes, int[] count) {
        return u8(bytes, count) | u8(bytes, count) << 8;
    }

    static int i32(Valued bytes, int[] count) {
        return u16(bytes, count) | u16(bytes, count) << 16;
    }

    /** The chart string form: u8 length, 255 followed by a u16 length, then Latin-1 bytes. */
    static String text(Valued bytes, int[] count) {
        int length = u8(bytes, count);
        if (length == 0xFF) length = u16(bytes, count);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = (char) u8(bytes, count);
        return new String(chars);
    }

    /**
     * Cells of a body divided by stride (1 when stride is not positive), rounding down, with
     * consecutive repeats dropped: nearby points merge at coarser strides.
     */
    public static List<ChartEntry> toScaledPoints(List<ChartEntry> source, int stride) {
        int step = stride > 0 ? stride : 1;
        ArrayList scaled = new ArrayList(source.size());
        Cell last = null;
        for (Object item : source) {
            Cell cell = (Cell) item;
            if (cell == null) continue;
            Cell point = new Cell(Math.floorDiv(cell.col, step), Math.floorDiv(cell.row, step));
            if (last != null && last.col == point.col && last.row == point.row) continue;
            scaled.add(point);
            last = point;
        }
        return scaled;
    }

    /**
     * One area feature from the scaled bodies of a chart record: each body is one contour of one
     * drawn part, and the bounds are their union.
     */
    public static FeatureSet2 buildAreaGroups(ChartHeader header, List<List<ChartEntry>> groups, int bodyCount,
                                              int entryCount) {
        if (groups.isEmpty()) {
            return FeatureSet2.emptySet(header.name);
        }
        Bounds bounds = Bounds.emptyBounds();
        for (List group : groups) {
            bounds = bounds.union(Bounds.fromCells(group));
        }
        ArrayList contours = new ArrayList(groups.size());
        for (List group : groups) {
            contours.add(Collections.singletonList(new ItemSet(true, group)));
        }
        FeatureRecord record = new FeatureRecord(header.pointOffset, header.depth, header.table.stride,
                header.pointContext, entryCount, bodyCount, contours, null, bounds);
        ArrayList features = new ArrayList(1);
        features.add(record);
        return new FeatureSet2(features, 0, 0, 0, 0, bounds.maxX - bounds.minX, bounds.maxY - bounds.minY,
                0, 0, header.table.stride, 0, 0, groups.size(), bounds, header.name);
    }

    /**
     * The glyph records of entries that show at scale: every glyph when the scale is not usable,
     * otherwise those whose minimum scale (GlyphDebugInfo.scale, 0 for any) is not above it.
     */
    public static List collectLineGeometries(List entries, double scale, boolean usableScale) {
        ArrayList glyphs = new ArrayList();
        if (entries == null) return glyphs;
        for (Object item : entries) {
            if (!(item instanceof GlyphDebugInfo)) continue;
            GlyphDebugInfo glyph = (GlyphDebugInfo) item;
            if (!usableScale || glyph.scale <= 0 || glyph.scale <= scale) glyphs.add(glyph);
        }
        return glyphs;
    }

    /** Object classes whose text value is a depth sounding. */
    public static final String[] soundingAcronyms = {"SOUNDG", "VALSOU", "SOUNDING"};

    /**
     * Whether key, the alternate name of a point feature, is the key of a value attribute of the
     * area its layout belongs to (owner kind 3): the key id is the owner's own or, unless strict,
     * lies in the style's attribute range low..high. A point without members or, when strict, a
     * point without a single style (styleFlags -1) has no such value.
     */
    public static boolean isPolygonAttributeKey(String key, int keyId, int ownerId, int ownerKind, int memberCount,
                                                int styleFlags, boolean strict, int low, int high) {
        if (key == null || key.length() == 0 || keyId < 0 || ownerKind != 3 || memberCount <= 0) {
            return false;
        }
        if (strict && styleFlags < 0) {
            return false;
        }
        return keyId == ownerId || !strict && low >= 0 && low <= high && keyId >= low && keyId <= high;
    }

    /**
     * The depth value a line carries, kept in the spec's sourceCache: index 1 with the depth when
     * the spec has one, otherwise index 0 with NaN.
     */
    public static GlyphSource resolveDepthValue(GlyphSpec spec) {
        GlyphSource cached = spec.sourceCache;
        if (cached != null) return cached;
        GlyphSource resolved = spec.hasDepth ? new GlyphSource(1, null, spec.depth) : new GlyphSource(0, null, Double.NaN);
        spec.sourceCache = resolved;
        return resolved;
    }

    /** A record's place in its source: kind, index (when not negative), feature, offsets, cell and size. */
    public static String describeCell(String kind, RasterRecord raster, int index, int cell) {
        return kind + (index < 0 ? "" : " index=" + index)
                + " featureInfo=" + raster.featureInfo
                + " rel=" + raster.relOffset
                + " abs=" + raster.absOffset
                + " len=" + raster.length
                + " cell=" + cell
                + " size=" + raster.rasterWidth + "x" + raster.rasterHeight
                + " at=" + raster.offsetX + "," + raster.offsetY;
    }

    /**
     * Builds the area cache counts of the polygon records (ChartHeader) of a summary. Each polygon
     * is materialized through its bodies; the first that yields no area is the blocker.
     */
    public static SecondaryCacheSummary summarize(List polygons) {
        int materialized = 0, count = 0, areas = 0, sourceRings = 0, scaledRings = 0, sourcePoints = 0;
        int scaledPoints = 0, subpaths = 0, paired = 0, levelSlots = 0, levelPairs = 0, hiddenLevels = 0;
        int hiddenSubpaths = 0, droppedPoints = 0;
        HashSet levels = new HashSet();
        String blocker = "";
        String first = "";
        for (Object item : polygons) {
            ChartHeader header = (ChartHeader) item;
            if (header == null) continue;
            count++;
            if (header.name.length() != 0 && header.tag.length() != 0) paired++;
            sourceRings += header.summary.blockCount;
            sourcePoints += header.summary.cellCount;
            ChartBodies bodies = header.getBodies();
            scaledRings += bodies.groups.size();
            int scaled = 0;
            for (List group : bodies.groups) scaled += group.size();
            scaledPoints += scaled;
            hiddenSubpaths += Math.max(0, bodies.bodyCount - bodies.groups.size());
            droppedPoints += Math.max(0, bodies.entryCount - scaled);
            FeatureSet2 geometry = bodies.getBody();
            if (geometry.hasFeatures()) {
                materialized++;
                areas += geometry.featureCount();
                subpaths += geometry.allGroups.size();
                if (header.hasPayload) {
                    levelSlots++;
                    levels.add(Integer.valueOf(header.depth));
                    if (header.maxDepth > 0) levelPairs++;
                }
                if (first.length() == 0) first = header.describe();
            } else {
                if (header.hasPayload) hiddenLevels++;
                if (blocker.length() == 0) blocker = geometry.sourceName;
            }
        }
        return new SecondaryCacheSummary(materialized, count, areas, sourceRings, scaledRings, sourcePoints,
                scaledPoints, subpaths, paired, levels.size(), levelSlots, levelPairs, hiddenLevels,
                hiddenSubpaths, droppedPoints, blocker, first);
    }

    /**
     * The readiness of a source session for a decoded summary: ready when the summary has no
     * decode blockers and every polygon record found its decoded polygon. The owner's gates and
     * key carry over; without an owner the session is built from the summary's source, unbound.
     * A NaN scale keeps the owner's scale.
     */
    public static SourceSession evaluateReadiness(double scale, String key, SourceSession owner, CacheSummary summary,
                                                  boolean bound) {
        boolean decoded = summary != null && summary.decodeBlockers == 0 && summary.missingDefinitions == 0
                && summary.missingFeatureKeyMappings == 0;
        boolean matched = decoded && (summary.polygons.isEmpty() || !summary.matchedPolygons().isEmpty());
        String reason = summary == null ? "no-summary" : !decoded ? "decode-blocked"
                : !matched ? "polygon-records-unmatched" : "ready";
        String source = owner != null ? owner.source : summary == null ? "" : summary.source;
        String sessionKey = key != null ? key : owner != null ? owner.key : "";
        boolean blockedA = owner != null && owner.blockedA;
        boolean blockedB = owner != null && owner.blockedB;
        boolean sessionBound = bound && owner != null && owner.bound;
        double sessionScale = Double.isNaN(scale) && owner != null ? owner.scale : scale;
        return new SourceSession(source, sessionKey, owner != null && owner.locked, owner != null && owner.cached,
                blockedA, blockedB, sessionBound, matched, matched && !blockedB, sessionScale, reason,
                sessionBound && !blockedA, matched && !blockedB);
    }
}
