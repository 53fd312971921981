/*
 * Describes a raster payload's read offsets and image metadata for diagnostics. fromRecord builds
 * one from a RasterPayload and its RasterFeature, optionally rebasing the first read offset, and
 * describe renders all values and derived flags into one formatted line.
 */
package app.chart;

import java.util.Locale;

public final class PayloadDescriptor {
    public final int sourceReadFirst;
    public final int sourceReadSecond;
    public final int kind;
    public final int level;
    public final int dimensions;
    public final int width;
    public final int height;
    public final int rawByteCount;
    public final String source;
    public final String header0;
    public final String header1;

    public PayloadDescriptor(
            int sourceReadFirst,
            int sourceReadSecond,
            int kind,
            int level,
            int dimensions,
            int rawByteCount,
            String source,
            String header0,
            String header1
    ) {
        this.sourceReadFirst = sourceReadFirst;
        this.sourceReadSecond = sourceReadSecond;
        this.kind = kind;
        this.level = level;
        this.dimensions = dimensions;
        // Dimensions pack width in the high 16 bits and height in the low 16; for example
        // 0x01000080 gives width 256 and height 128.
        width = dimensions >>> 16 & 0xFFFF;
        height = dimensions & 0xFFFF;
        // Negative byte counts become 0 and null strings become "".
        this.rawByteCount = Math.max(0, rawByteCount);
        this.source = source == null ? "" : source;
        this.header0 = header0 == null ? "" : header0;
        this.header1 = header1 == null ? "" : header1;
    }

    /**
     * Throws when the payload has no RasterFeature, since kind, level, dimensions and headers all
     * come from it.
     */
    public static PayloadDescriptor fromRecord(RasterPayload payload, boolean compatibilityEnabled) {
        RasterFeature feature = payload.feature;
        if (feature == null) {
            throw new IllegalArgumentException("PC source-cache record is missing tRasterFeature metadata");
        }
        int sourceReadHigh = payload.firstReadOffset;
        // With compatibility on, a first offset at or after a non-negative payloadBase becomes
        // relative to it; for example 0x1200 with base 0x1000 gives 0x200. The suffix appended to
        // sourceKey records which path was taken.
        if (compatibilityEnabled && payload.payloadBase >= 0 && sourceReadHigh >= payload.payloadBase) {
            sourceReadHigh -= payload.payloadBase;
        }
        return new PayloadDescriptor(
                sourceReadHigh,
                payload.secondReadOffset,
                feature.metaKind,
                feature.metaLevel,
                feature.dims,
                payload.payload.length,
                payload.sourceKey
                        + (compatibilityEnabled
                        ? "|TEST_DIAG_featurePayloadBaseOffsetFallback"
                        : "|pcB1B620DirectPayloadOffset"),
                feature.header0,
                feature.header1
        );
    }

    public final String describe() {
        // Decoded size in 4x4 blocks of 8 bytes each.
        int byteCount = 0;
        if (width > 0 && height > 0) {
            // Ceiling division by 4: width 10 gives (9 >> 2) + 1 = 3 blocks and height 4 gives 1,
            // so 3 * 1 * 8 = 24 bytes. A zero dimension leaves 0.
            int widthBlocks = (width - 1 >> 2) + 1;
            int heightBlocks = (height - 1 >> 2) + 1;
            byteCount = widthBlocks * heightBlocks * 8;
        }
        // qUncompress is true only for kind 1, and the metadata gate needs kind 0 or 1 with level
        // 1. hasSourceRead needs a positive second offset, hasRawCache is always false, and an
        // empty source prints as "-".
        return String.format(
                Locale.US,
                "payloadImageObject sourceRead+0x%X/+0x%X=%d/%d sourceObject+0x%X cache+0x%X=0x%08X "
                        + "kind+0x%X=%d level+0x%X=%d dimensions+0x%X=0x%08X qimage=%dx%d format=%d "
                        + "rawBytes=%d decodeBytes=%d qUncompress=%s metadataGateAccepted=%s hasSourceRead=%s "
                        + "hasRawCache=%s ffb9f0SourceKeyCandidate=%s header0=%s header1=%s source=%s",
                0,
                4,
                sourceReadFirst,
                sourceReadSecond,
                12,
                8,
                0,
                24,
                kind,
                28,
                level,
                36,
                dimensions,
                width,
                height,
                5,
                rawByteCount,
                byteCount,
                Boolean.toString(kind == 1),
                Boolean.toString((kind == 0 || kind == 1) && level == 1),
                Boolean.toString(sourceReadSecond > 0),
                Boolean.toString(false),
                PcRasterFormat.sanitizeField(source),
                PcRasterFormat.sanitizeField(header0),
                PcRasterFormat.sanitizeField(header1),
                source.length() == 0 ? "-" : source
        );
    }
}
