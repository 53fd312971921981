/*
 * Reads a chart's definition table through a seekable ByteStreamReader and turns each entry into a
 * feature definition. loadTable seeks to the table, reads a header whose layout depends on the
 * version, and walks every entry's name and slot array. It then treats the stream position after
 * that pass as the base for slot offsets and decodes each entry's first slot. The family value
 * reported by ChartUtils.decodeRecord picks the decoder, and point, polygon and raster families
 * are re-read by their own decoders from the same offset. Per-entry failures become LoadIssue
 * records instead of aborting, and readString shares the reader's offset with loadTable, so every
 * read advances one common cursor.
 */
package app.chart;

import app.route.ByteStreamReader;
import app.route.CommerceApi;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import license.ChartCursor;
import license.ChartSource;

public abstract class DefinitionTableLoader {
    public static final Charset LATIN1_CHARSET = Charset.forName("ISO-8859-1");

    /**
     * Adds in long arithmetic so the sum cannot wrap, then rejects any result outside
     * 0..Integer.MAX_VALUE. For example Integer.MAX_VALUE + 1 gives 2147483648 and throws, and -5
     * + 2 gives -3 and also throws. Callers therefore get either a non-negative int offset or an
     * IllegalArgumentException carrying their message.
     */
    public static int addExact(int left, int right, String message) {
        long value = (long)left + (long)right;
        if (value < 0L || value > (long)Integer.MAX_VALUE) {
            throw new IllegalArgumentException(message + " overflow: " + left + " + " + right);
        }
        return (int)value;
    }

    /**
     * Returns a fixed diagnostic description; the numeric arguments are printed as hexadecimal,
     * and Locale.US keeps that formatting independent of the device locale.
     */
    public static String describe() {
        return String.format(
                Locale.US,
                "PcRender2DChartFeatureDefinitionTableLoader ports confirmed PC 22A8240 table loading: "
                        + "22830D0/22833E0 seek to base+object+0x50 before the call, pass chartVersion and mode 0, "
                        + "then 22A8240 reads little-endian recordStride/slotCount/definitionCount for version >=12 "
                        + "or legacy slotCount/definitionCount for version <12. Each outer entry is 0x%X bytes, "
                        + "contains a PC 227CF50 name at +0 and a nested 0x%X-byte definition slot array at +4; "
                        + "slot offsets live at +0x%X/+0x%X. After the metadata pass, PC stores the current stream "
                        + "position as definition body base, seeks to bodyBase+slot0.offset, and calls 227F380. "
                        + "Android also peeks the shared 227F380 header to preserve definition[2]/definition[3] scale "
                        + "absolutes and byte +0x28 for the confirmed 499A60 visibility gate. Raster/type6 definitions "
                        + "are decoded through the confirmed tRasterFeature slot2 metadata path. Unsupported definitions "
                        + "are reported as issues, never synthesized. The loader has both byte-buffer and "
                        + "RandomAccessFile-backed entry points; Android runtime uses the stream path so selected CHART "
                        + "files are decoded with PC-style seek/read instead of loading the whole file into memory. "
                        + "A lightweight header peek remains available for narrow diagnostics. "
                        + "pcFunctions=0x%08X/0x%08X/0x%08X",
                24,
                80,
                64,
                68,
                0x22A8240,
                0x22830D0,
                0x22833E0
        );
    }

    /**
     * Header problems throw and abort the whole load: an oversized source, an offset outside the
     * file, a definition count out of range, or a failed read while walking entries. Problems with
     * a single definition body are collected as issues and the loop moves on. The version is
     * masked for the layout choice but passed unmasked to the record decoders.
     */
    public static ChartSummary loadTable(ChartSource chartFile, int definitionTableOffset, int version, String source) {
        long fileLengthLong = chartFile.length();
        // The reader works with int offsets, so sources longer than Integer.MAX_VALUE bytes are
        // refused up front instead of having their offsets truncated.
        if (fileLengthLong > (long)Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    String.format(Locale.US,
                            "PC 22A8240 stream loader currently needs 32-bit offsets: bytes=%d source=%s",
                            fileLengthLong, source == null ? "-" : source));
        }
        int fileLength = (int)fileLengthLong;
        // An offset equal to fileLength still passes this check.
        if (definitionTableOffset < 0 || definitionTableOffset > fileLength) {
            throw new IllegalArgumentException(
                    String.format(Locale.US,
                            "PC 22A8240 table offset is outside file: offset=%d bytes=%d",
                            definitionTableOffset, fileLength));
        }

        ByteStreamReader bytes = new ByteStreamReader(chartFile, fileLength);
        String diagnosticsSource = source == null ? "" : source;
        // All header and entry reads start here and proceed strictly in sequence from this
        // position.
        bytes.seek(definitionTableOffset);
        // Only the low 16 bits choose the layout; for example version 0x1000C gives v = 12 and
        // takes the newer branch.
        int v = version & 0xFFFF;
        int recordStride;
        int slotCount;
        int definitionCount;
        if (v < 12) {
            // Legacy tables carry no stride field; it follows from the slot count.
            slotCount = bytes.value();
            definitionCount = bytes.readInt();
            // Example: 3 slots give 3 * 8 + 36 = 60. The stride is only reported in the summary;
            // the entry loop below advances by reading fields, not by stride.
            recordStride = slotCount * 8 + 36;
        } else {
            recordStride = bytes.readInt();
            slotCount = bytes.value();
            definitionCount = bytes.readInt();
        }
        // Negative counts are rejected as well, so the loop and the list capacity below never see
        // one.
        if (definitionCount < 0 || definitionCount > 100_000) {
            throw new IllegalStateException(String.format(Locale.US, "PC 22A8240 rejected definition count %d above 0x%X", definitionCount, 100_000));
        }

        int count = Math.max(0, definitionCount);
        ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>(count);
        ArrayList<LoadIssue> issues = new ArrayList<LoadIssue>();
        CommerceApi featureDefinitions = new CommerceApi(5);

        // Each entry is a length-prefixed name, 4 skipped bytes, then slotCount pairs of ints.
        for (int i = 0; i < definitionCount; ++i) {
            String textName = readString(bytes);
            // Legacy names have the top bit of their first character cleared, e.g. a first byte
            // 0xC1 becomes 0x41; the rest of the name is kept as read.
            if (v < 12 && textName.length() > 0) {
                textName = (char)(textName.charAt(0) & 0x7F) + textName.substring(1);
            }
            String cleanedName = textName.trim();
            // Moves 4 bytes past the name; addExact turns a wrapping offset into an exception that
            // aborts the load.
            bytes.seek(addExact(bytes.offset, 4, "PC 22A8240 post-name skip"));
            ArrayList<IntPoint> slots = new ArrayList<IntPoint>(slotCount);
            // Each slot's first int is its body offset relative to the base computed after this
            // pass. The second int is read only to keep the cursor aligned. IntPoint stores (slot
            // index, offset).
            for (int slot = 0; slot < slotCount; ++slot) {
                int id = bytes.readInt();
                bytes.readInt();
                slots.add(new IntPoint(slot, id));
            }
            groups.add(new RecordGroup(i, cleanedName, slots));
        }

        // Definition bodies begin right after the last entry's slot array, and every slot offset
        // is added to this position.
        int definitionBodyBase = bytes.offset;

        // Entries are processed in table order, and each iteration seeks explicitly, so a failed
        // decode leaves no stale position for the next one.
        for (RecordGroup group : groups) {
            // This happens for every entry when slotCount is 0.
            if (group.values.isEmpty()) {
                issues.add(new LoadIssue(group.index, -1, -1, "PC 22A8240 entry has no nested definition slots"));
                continue;
            }
            // Only the first slot is decoded; the remaining slots stay in the group for callers.
            IntPoint firstSlot = group.values.get(0);
            int slotOffset;
            try {
                // Example: base 1000 and slot offset 200 give absolute 1200. A sum that wraps is
                // logged as an issue for this entry only.
                slotOffset = addExact(definitionBodyBase, firstSlot.second, "PC 22A8240 definition body offset");
            } catch (IllegalArgumentException ex) {
                issues.add(new LoadIssue(group.index, firstSlot.first, firstSlot.second, ex.getMessage()));
                continue;
            }
            // addExact already excludes negatives, so this mainly rejects offsets at or past the
            // end of the file.
            if (slotOffset < 0 || slotOffset >= fileLength) {
                issues.add(new LoadIssue(
                        group.index,
                        firstSlot.first,
                        firstSlot.second,
                        String.format(Locale.US,
                                "definition offset outside source: absolute=%d bytes=%d",
                                slotOffset, fileLength)));
                continue;
            }

            try {
                int selectorKindForHeader;
                int selectorFlags;
                double scaleX;
                double scaleY;
                ChartHeader3 decoded;
                // Peek the shared definition header for scales and gate values, then rewind for the full decode.
                bytes.seek(slotOffset);
                bytes.readShort();
                readString(bytes);
                readString(bytes);
                int scaleXRaw = bytes.readInt();
                int scaleYRaw = bytes.readInt();
                bytes.readShort();
                bytes.readShort();
                int gateFlags = bytes.readShort();
                bytes.value();
                int selectorKind = bytes.value();
                bytes.value();
                // Raw scales are fixed point with 8 fractional bits; for example raw 384 gives
                // 1.5.
                scaleX = scaleXRaw * (1.0 / 256.0);
                scaleY = scaleYRaw * (1.0 / 256.0);
                // Only the low byte of the selector and the low 16 bits of the gate are kept, so
                // sign extension from the reads cannot reach the stored values.
                selectorKindForHeader = selectorKind & 0xFF;
                selectorFlags = gateFlags & 0xFFFF;
                bytes.seek(slotOffset);
                // decodeRecord reads the whole shared header again, and its width field selects
                // which decoder builds the stored entry.
                decoded = ChartUtils.decodeRecord(bytes, diagnosticsSource, version);
                int decodedFamily = decoded.width;
                // Family 1 is re-read from the start of the body by decodePointFeature; the entry
                // stores the map's mask word, style name and minCount.
                if (decodedFamily == 1) {
                    bytes.seek(slotOffset);
                    MapDescriptor map = ChartUtils.decodePointFeature(
                            bytes,
                            diagnosticsSource);
                    CommerceApi.checkIndex(group.index);
                    // Each branch stores its entry under the group index and then calls
                    // updateFeature with the same peeked scales and selector values, so every
                    // family carries the header peek.
                    featureDefinitions.putFeature(
                            group.index,
                            new FeatureDefinitionEntry(
                                    group.index,
                                    group.label,
                                    1,
                                    map.maskWord,
                                    map.styleName,
                                    null,
                                    map,
                                    null,
                                    null,
                                    Double.NaN,
                                    Double.NaN,
                                    0,
                                    false,
                                    map.minCount
                            )
                    );
                    featureDefinitions.updateFeature(
                            group.index,
                            scaleX,
                            scaleY,
                            selectorKindForHeader,
                            selectorFlags
                    );
                } else if (decodedFamily == 3) {
                    // Family 3 is re-read as a polygon summary; its bodyBase, source and
                    // recordStride fill the entry's numeric, name and trailing fields.
                    bytes.seek(slotOffset);
                    ChartSummary polygon = ChartSummary.decodePolygon(
                            bytes,
                            diagnosticsSource,
                            version);
                    CommerceApi.checkIndex(group.index);
                    featureDefinitions.putFeature(
                            group.index,
                            new FeatureDefinitionEntry(
                                    group.index,
                                    group.label,
                                    3,
                                    polygon.bodyBase,
                                    polygon.source,
                                    null,
                                    null,
                                    polygon,
                                    null,
                                    Double.NaN,
                                    Double.NaN,
                                    0,
                                    false,
                                    polygon.recordStride
                            )
                    );
                    featureDefinitions.updateFeature(
                            group.index,
                            scaleX,
                            scaleY,
                            selectorKindForHeader,
                            selectorFlags
                    );
                } else if (decodedFamily == 6) {
                    // Family 6 goes through the raster reader, and the stored family is
                    // raster.type as read rather than the constant 6.
                    bytes.seek(slotOffset);
                    RasterFeature raster = PcRasterFormat.readFeatureRecord(
                            bytes,
                            diagnosticsSource,
                            version);
                    CommerceApi.checkIndex(group.index);
                    featureDefinitions.putFeature(
                            group.index,
                            new FeatureDefinitionEntry(
                                    group.index,
                                    group.label,
                                    raster.type,
                                    raster.byteCount,
                                    raster.header1,
                                    null,
                                    null,
                                    null,
                                    raster,
                                    Double.NaN,
                                    Double.NaN,
                                    0,
                                    false,
                                    raster.header36
                            )
                    );
                    featureDefinitions.updateFeature(
                            group.index,
                            scaleX,
                            scaleY,
                            selectorKindForHeader,
                            selectorFlags
                    );
                } else {
                    // Any other family keeps the generic decode; the decoded header object and its
                    // flagsA are stored only for family 2, and other families store null and 0.
                    CommerceApi.checkIndex(group.index);
                    featureDefinitions.putFeature(
                            group.index,
                            new FeatureDefinitionEntry(
                                    group.index,
                                    group.label,
                                    decoded.width,
                                    decoded.channels,
                                    decoded.name,
                                    decodedFamily == 2 ? decoded : null,
                                    null,
                                    null,
                                    null,
                                    Double.NaN,
                                    Double.NaN,
                                    0,
                                    false,
                                    decodedFamily == 2 ? decoded.flagsA : 0
                            )
                    );
                    featureDefinitions.updateFeature(
                            group.index,
                            scaleX,
                            scaleY,
                            selectorKindForHeader,
                            selectorFlags
                    );
                }
            } catch (RuntimeException ex) {
                // A runtime failure in the peek or in any decoder is recorded with the entry index
                // and first slot, and the loop continues with the next group.
                issues.add(new LoadIssue(
                        group.index,
                        firstSlot.first,
                        firstSlot.second,
                        "227F380 decode blocked: " + ex.getMessage()));
            }
        }

        // The summary reports the masked version v, the header values as read and the body base,
        // together with all decoded definitions, groups and issues.
        return new ChartSummary(
                definitionTableOffset,
                v,
                recordStride,
                slotCount,
                definitionCount,
                definitionBodyBase,
                featureDefinitions,
                groups,
                issues,
                diagnosticsSource
        );
    }

    /**
     * Reads a length-prefixed Latin-1 string at the current offset. A prefix below 0xFF is the
     * length itself; 0xFF or more means a short follows with the real length. For example prefix 5
     * reads 5 bytes, while prefix 0xFF followed by 300 reads 300 bytes.
     */
    public static String readString(ByteStreamReader bytes) {
        int length = bytes.value();
        if (length >= 0xFF) {
            length = bytes.readShort();
        }
        // A zero length consumes only the prefix and returns an empty string.
        if (length == 0) {
            return "";
        }
        // Negative lengths, a cursor already past the limit, or too few remaining bytes throw
        // instead of reading. The subtraction form avoids overflowing offset + length.
        if (length < 0 || bytes.offset > bytes.limit || bytes.limit - bytes.offset < length) {
            throw new IllegalStateException(
                    "PC 22A8240 stream string read outside source: offset=" + bytes.offset
                            + " length=" + length + " bytes=" + bytes.limit);
        }
        // The block is read from the underlying cursor and the reader's offset is then advanced by
        // the same length here. The cast throws for sources that are not a ChartCursor.
        byte[] raw = ((ChartCursor) bytes.source).readBlock(length);
        bytes.offset += length;
        // Latin-1 maps each byte to exactly one char, so the string length equals the byte count.
        return new String(raw, LATIN1_CHARSET);
    }

}
