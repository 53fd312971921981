/*
 * Reads the map-definition table and the map records from a ChartSource, using values from
 * ChartHeader2. readMapDefinitions comes first. It reads the entry table starting at the header's
 * base offset plus object value 0x60 and returns a DefinitionTable. readMapRecord adds that
 * table's endOffset to one entry's offset to find a record and parses it. readAllMapRecords runs
 * readMapRecord over every entry and collects the results.
 */
package app.chart;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import license.ChartSource;

public abstract class RecordParser {
    /**
     * Latin-1 maps each byte to exactly one char, so decoding the name bytes cannot fail.
     */
    public static final Charset latin1Charset = Charset.forName("ISO-8859-1");

    /**
     * The sum is taken in long so int overflow is caught. 2000000000 + 500000000 exceeds
     * Integer.MAX_VALUE and throws, and a negative sum throws too. Results therefore always fall
     * in 0..Integer.MAX_VALUE.
     */
    public static int addChecked(int left, int right, String label) {
        long sum = (long) left + right;
        if (sum < 0 || sum > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(label + " overflow: " + left + " + " + right);
        }
        return (int) sum;
    }

    public static DefinitionTable readMapDefinitions(ChartSource source, ChartHeader2 header,
                                               String label) {
        // count holds the table's start offset, not an entry count; it is also handed to the
        // DefinitionTable.
        int count = addChecked(header.baseOffset, header.objectValue(0x60),
                "PC 2283A20 base+object+0x60");
        int version = header.objectValue(0x64);
        ByteSourceReader cursor = new ByteSourceReader(source, source.length(),
                "PC 2283850 map-definition entry table");
        cursor.seek(count);
        int size = ChartUtils.readVarUint(cursor);
        // The entry count is checked before the list is allocated, so an oversized value read from
        // the source cannot force a huge allocation.
        if (size > 100_000) {
            throw new IllegalStateException(String.format(Locale.US,
                    "PC 2283850 rejected map-definition count %d above 0x%X",
                    size, 100_000));
        }
        ArrayList<DefinitionRecord> out = new ArrayList<>(Math.max(0, size));
        for (int i = 0; i < size; i++) {
            // offset is the absolute source position where this entry begins, taken before any of
            // its values are read.
            int offset = cursor.position;
            // From chart version 13 the first value is a 4-byte little-endian int; earlier
            // versions store it in the readVarUint encoding.
            int x = header.chartVersion < 13 ? ChartUtils.readVarUint(cursor)
                    : cursor.readInt32();
            int y = ChartUtils.readVarUint(cursor);
            out.add(new DefinitionRecord(i, offset, x, y));
        }
        // The position after the last entry is passed along with the entries; a null label becomes
        // "".
        return new DefinitionTable(count, version, cursor.position, out, label == null ? "" : label, 1);
    }

    public static Bounds2 readMapRecord(ChartSource source, ChartHeader2 header,
                                         DefinitionTable definitionTable, int index,
                                         String label) {
        List<DefinitionRecord> definitions = definitionTable.entries;
        // index must lie in 0..size-1; anything else throws before the source is touched.
        if (index < 0 || index >= definitions.size()) {
            throw new IllegalArgumentException("PC 22821B0 index outside map-definition table: index=" + index
                    + " count=" + definitions.size());
        }
        DefinitionRecord definition = definitions.get(index);
        int recordOffset = addChecked(definitionTable.endOffset, definition.offset,
                "PC 2282F30 sourceBody+0x460 + entry.offset");
        long bytes = source.length();
        ByteSourceReader cursor = new ByteSourceReader(source, bytes,
                "PC 2282F30 map-definition record");
        cursor.seek(recordOffset);
        // The fixed record head is read in this exact order only to advance the cursor. Only the
        // selector, read from chart version 12 on and 0 before, and the flags byte are kept.
        cursor.value();
        int selector = header.chartVersion >= 12 ? cursor.value() : 0;
        cursor.value();
        int flags = cursor.value();
        cursor.readInt32();
        cursor.readInt32();
        cursor.readInt32();
        cursor.readInt32();
        cursor.value();
        cursor.value();
        // A one-byte name length of 255 means a two-byte big-endian length follows. For example,
        // 255, 0x01, 0x02 gives 258.
        int nameLength = cursor.value();
        if (nameLength >= 255) nameLength = (cursor.value() << 8) | cursor.value();
        if (nameLength != 0) {
            if (nameLength < 0 || cursor.position > bytes || bytes - cursor.position < nameLength) {
                throw new IllegalStateException("PC 227CF50 string read outside source: offset="
                        + cursor.position + " length=" + nameLength + " bytes=" + bytes);
            }
            // The name is read from the inner cursor directly, bypassing value(), so position is
            // advanced by hand to stay in step.
            byte[] nameBytes = cursor.cursor.readBlock(nameLength);
            cursor.position += nameLength;
            new String(nameBytes, latin1Charset);
        }
        int borderCount = ChartUtils.readVarUint(cursor);
        // Each border entry is 8 bytes, so the remaining bytes are divided by 8 rather than
        // borderCount multiplied. With 20 bytes left, at most 2 entries pass.
        if (borderCount < 0 || cursor.position > bytes
                || (bytes - cursor.position) / 8 < borderCount) {
            throw new IllegalStateException("PC 2282F30 border count outside source: offset="
                    + cursor.position + " count=" + borderCount + " bytes=" + bytes);
        }
        int[] borderX = new int[borderCount];
        int[] borderY = new int[borderCount];
        for (int i = 0; i < borderCount; i++) {
            borderX[i] = cursor.readInt32();
            borderY[i] = cursor.readInt32();
        }
        ChartUtils.readVarUint(cursor);
        int nestedCount = ChartUtils.readVarUint(cursor);
        int segmentCount = ChartUtils.readVarUint(cursor);
        // Each segment is an 8-byte pair, skipped with bounds checking.
        for (int i = 0; i < segmentCount; i++) {
            cursor.skip(8, "PC 228E210 descriptor+0x2C pair");
        }
        ArrayList<CurvePoint> closedPoints = new ArrayList<>(Math.max(0, borderCount));
        // A second block with one entry per border follows: four coordinates, then a count of
        // 3-byte tails that are skipped. For example, a raw coordinate of 512 becomes 2.0.
        for (int i = 0; i < borderCount; i++) {
            // coordinates are stored in 1/256 units
            double startX = ChartUtils.readLittleEndianInt(cursor)
                    * 0.00390625d;
            double startY = ChartUtils.readLittleEndianInt(cursor)
                    * 0.00390625d;
            double endX = ChartUtils.readLittleEndianInt(cursor)
                    * 0.00390625d;
            double endY = ChartUtils.readLittleEndianInt(cursor)
                    * 0.00390625d;
            int branch = ChartUtils.readVarUint(cursor);
            for (int j = 0; j < branch; j++) cursor.skip(3, "PC 228E210 direct-branch nested u16/u8 tail");
            int deltaX = borderX[i];
            int deltaY = borderY[i];
            closedPoints.add(new CurvePoint(startX, startY, endX, endY));
        }
        // cursor.position, the offset just past the record, goes into the result.
        return new Bounds2(definition.index, cursor.position, selector,
                flags, borderCount, closedPoints, nestedCount);
    }

    public static List<Bounds2> readAllMapRecords(ChartSource source, ChartHeader2 header,
                                                   DefinitionTable table, String label) {
        List<DefinitionRecord> definitions = table.entries;
        // An empty table throws at once, before any record is read.
        if (definitions.isEmpty()) throw new IllegalArgumentException("PC B036D0 needs a non-empty 2283850 table");
        ArrayList<Bounds2> out = new ArrayList<>(definitions.size());
        RuntimeException first = null;
        // Each entry is read independently. A RuntimeException from one entry does not stop the
        // loop, and only the first such error is kept.
        for (DefinitionRecord definition : definitions) {
            try {
                Bounds2 descriptor = readMapRecord(source, header, table, definition.index, label);
                // Descriptors whose sequence is 0 are dropped without counting as failures.
                if (descriptor.sequence != 0) out.add(descriptor);
            } catch (RuntimeException error) {
                if (first == null) first = error;
            }
        }
        // With nothing collected, the first failure is rethrown wrapped with its message. If no
        // read failed, a separate error reports that every sequence was zero. Otherwise the result
        // is returned as an unmodifiable list.
        if (out.isEmpty()) {
            if (first != null) throw new IllegalStateException("PC B036D0 did not prepare any renderable map-record descriptor; first failure: " + first.getMessage(), first);
            throw new IllegalStateException("PC B036D0 read descriptors, but descriptor+0x6C gate was zero for all");
        }
        return Collections.unmodifiableList(out);
    }
}
