/*
 * Reads a compact table of fixed-width records from a chart source, starting at a given byte
 * offset, and returns it as a mode 0 DefinitionTable. read first checks that the stream fits in
 * int offsets. It then positions a StreamReader, reads a count through ChartUtils.readVarUint and
 * decodes that many records in order. The end offset is wherever the last record stopped. describe
 * returns a fixed text summary and reads no state.
 */
package app.chart;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import license.ChartSource;

/** Reader for PC 228C530 compact record tables. */
public abstract class DefinitionTableReader {
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * Throws IllegalArgumentException if the stream is longer than Integer.MAX_VALUE bytes or if
     * startPosition lies outside 0..length. startPosition may equal length.
     */
    public static DefinitionTable read(ChartSource stream, int startPosition, String source) {
        final long byteCount = stream.length();
        if (byteCount > Integer.MAX_VALUE) throw new IllegalArgumentException("PC 228C530 stream reader currently needs 32-bit offsets: bytes=" + byteCount + " source=" + (source == null ? "-" : source));
        final int length = (int) byteCount;
        if (startPosition < 0 || startPosition > length) throw new IllegalArgumentException("PC 228C530 offset outside file: offset=" + startPosition + " bytes=" + length);
        StreamReader input = new StreamReader(stream, length);
        if (startPosition < 0 || startPosition > length) throw new IllegalStateException("PC 228C530 stream seek outside source: target=" + startPosition + " bytes=" + length);
        // The reader's position counter and its cursor are moved together. position supplies each
        // record's base and the end offset, so moving only one of them would misreport offsets.
        input.position = startPosition;
        input.cursor.seek(startPosition);
        final int tableCount = ChartUtils.readVarUint(input);
        // Math.max stops a negative count from making the ArrayList constructor throw. The loop
        // then adds nothing. The initial capacity is limited to the records the remaining bytes can hold.
        final ArrayList<TableRecord> records = new ArrayList<TableRecord>(Math.max(0, Math.min(tableCount, (length - input.position) / 7)));
        // Each record takes 7 bytes: a big-endian 16-bit field, a second big-endian 16-bit field,
        // one byte, then a third 16-bit field. Java evaluates the left operand first, so the first
        // byte read is the high byte. For example, bytes 0x01 0x02 give 0x0102 = 258.
        for (int i = 0; i < tableCount; i++) {
            final int base = input.position;
            final int objectType = input.value() << 8 | input.value();
            final int style = input.value() << 8 | input.value();
            final int role = input.value();
            final int textId = input.value() << 8 | input.value();
            records.add(new TableRecord(i, base, objectType, style, role, textId));
        }
        // This is the position after the last record: the count's bytes plus 7 per record past
        // startPosition. Three records end 21 bytes after the count.
        final int endOffset = input.position;
        return new DefinitionTable(startPosition, tableCount, endOffset, records, source == null ? "" : source, 0);
    }
    public static String describe() {
        return String.format(Locale.US,
                "PcRender2DChartCompactRecordReader ports the confirmed current file-open branch of PC 228C530: 22830D0 calls 228C530(stream, object+0x110, 0, 0) after 228CC60 and before table seeks. 228C530 reads record count through 227D180, grows a 0x%X-byte QArray via 2286E50/2294A90, then for each record reads two big-endian u16 fields, one u8 field, and one big-endian u16 field. PC stores record body at qarrayData+0x%X and advances by 0x%X. The optional a3/a4 doubles/strings branches are not used by this selected file-open path and are therefore blockers until their caller is selected. pcFunctions=0x%08X/0x%08X/0x%08X/0x%08X",
                Integer.valueOf(128), Integer.valueOf(10),
                Integer.valueOf(128), Integer.valueOf(0x022830D0), Integer.valueOf(0x0228C530), Integer.valueOf(0x0227D180), Integer.valueOf(0x02294A90));
    }
}
