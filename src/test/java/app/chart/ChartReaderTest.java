/*
 * Builds a small CHART file in memory with a little-endian byte writer and reads it back through
 * the header parser, the icon decoder and the definition table reader. chart(groups) writes a
 * head, then an icon master with that many groups, then a compact table of two records; source
 * wraps the bytes as a ChartSource. The first test checks names, version, icon pixels under two
 * lookups, record fields and the table end. The second checks that a wrong magic, a truncated head
 * and an icon master cut short are each refused with their own message.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import license.ChartSource;
import org.junit.Test;

public class ChartReaderTest {

    /** A CHART head naming an icon master at base+0x58 and a compact record table after it. */
    static byte[] chart(int groups) {
        Bytes icons = new Bytes().i32(0).u8(1).i32(groups);
        // Group 0 is written with a trailing space, and the test expects the name BOYLAT back, so
        // the reader drops it.
        for (int g = 0; g < groups; g++) icons.str(g == 0 ? "BOYLAT " : "LIGHTS").i32(1).i32(2).i32(2);
        // Each group's image record ends in the bytes 0, 64, 128, 255; the test reads pixel 2 back
        // as 0xFF808080 under lookup 0, matching the value 128.
        for (int g = 0; g < groups; g++) icons.u8(0).u16(2).u16(2).u16(1).u16(1).u8(1).raw(0, 64, 128, 255);
        // A count byte and two 7-byte records, written high byte first unlike u16: 0x01,0x2C reads
        // as objectType 0x012C, 0x00,0x07 as style 7, 0x00,0x05 as textId 5.
        Bytes records = new Bytes().u8(2).raw(0x01, 0x2C, 0x00, 0x07, 1, 0x00, 0x05).raw(0x00, 0x4B, 0x01, 0x02, 2, 0x00, 0x00);
        byte[] body = new Bytes().raw(icons.toByteArray()).raw(records.toByteArray()).toByteArray();
        // After the 'C','H' magic, the second 16-bit field is the chart version 12. The head ends
        // with key 0x58 paired with 0 and key 0x60 paired with icons.size(), which the test adds
        // to baseOffset to find the record table right after the icon master.
        Bytes head = new Bytes().u8('C').u8('H').u16(0).u16(12).u16(0)
                .str("Test chart").str("").str("D=BASE_DETAIL|Name=Test|Code=T1")
                .u8(2).u8(0x58).i32(0).u8(0x60).i32(icons.size());
        return new Bytes().raw(head.toByteArray()).raw(body).toByteArray();
    }

    @Test
    public void chartMadeByTheTestReadsBackIntoIconsAndRecordsWithTheirStyles() {
        byte[] bytes = chart(2);
        ChartHeader2 header = ChartHeaders.parseChart(bytes, "test.chart", bytes.length);
        assertEquals("Test chart", header.nameA);
        assertEquals(12, header.chartVersion);

        ChartSource source = source(bytes);
        IconTable icons = IconDecoder.readIconMaster(source, header, "test.chart");
        assertEquals(2, icons.groups.size());
        assertEquals("BOYLAT", icons.groups.get(0).name);
        ImageList index = IconDecoder.buildIndex(icons);
        ChartEntry lights = IconDecoder.findEntry(1, index);
        assertEquals("LIGHTS", lights.basePath());
        ImageSlot day = IconDecoder.decodeBitmap(lights, app.chart.ChartSource.lookup(0));
        assertEquals(0xFF808080, day.pixels[2]);
        ImageSlot night = IconDecoder.decodeBitmap(lights, app.chart.ChartSource.lookup(2));
        assertEquals(0xFF262626, night.pixels[2]);

        DefinitionTable table = DefinitionTableReader.read(source,
                header.baseOffset + header.objectValue(0x60), "test.chart");
        TableRecord first = (TableRecord) table.entries.get(0);
        TableRecord second = (TableRecord) table.entries.get(1);
        assertEquals(0x012C, first.objectType);
        assertEquals(0x0007, first.style);
        assertEquals(5, first.textId);
        assertEquals(0x004B, second.objectType);
        assertEquals(0x0102, second.style);
        // The table ends after one count byte plus two 7-byte records, so at offset + 15.
        assertEquals(table.offset + 1 + 14, table.endOffset);
    }

    @Test
    public void wrongMagicAndTruncatedTablesAreRefused() {
        byte[] bytes = chart(1);
        byte[] wrong = bytes.clone();
        // Turning 'H' into 'X' gives the magic bytes 0x43/0x58 quoted in the message.
        wrong[1] = 'X';
        try {
            ChartHeaders.parseChart(wrong, "bad.chart", wrong.length);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("PC 228F2B0 rejected chart magic 43/58"));
        }
        try {
            // Nine bytes hold the magic, three 16-bit fields and only the length byte of the name,
            // so the head is truncated and IllegalStateException is thrown instead of
            // IllegalArgumentException.
            ChartHeaders.parseChart(Arrays.copyOf(bytes, 9), "short.chart", 9);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("truncated"));
        }
        ChartHeader2 header = ChartHeaders.parseChart(bytes, "cut.chart", bytes.length);
        // With one group the icon master takes 43 bytes: 9 of header, 20 for the name and three
        // ints, and 14 for the image. Cutting at 30 therefore ends inside the image record.
        byte[] cut = Arrays.copyOf(bytes, header.baseOffset + 30);
        try {
            IconDecoder.readIconMaster(source(cut), header, "cut.chart");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("PC 22971B0 icon master read past source", expected.getMessage());
        }
    }

    /**
     * Each read clamps its count to the bytes left after offset, so a read near the end returns
     * fewer bytes than asked.
     */
    static ChartSource source(byte[] bytes) {
        return new ChartSource() {
            @Override
            public long length() {
                return bytes.length;
            }

            @Override
            public int readAt(long offset, byte[] target, int targetOffset, int length) {
                int count = (int) Math.min(length, bytes.length - offset);
                System.arraycopy(bytes, (int) offset, target, targetOffset, count);
                return count;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * u16 writes the low byte first and i32 the low 16 bits first. str writes a one-byte length,
     * then ISO-8859-1 bytes, so a string must fit 255 bytes.
     */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes u16(int v) { return u8(v & 0xFF).u8(v >>> 8 & 0xFF); }
        Bytes i32(int v) { return u16(v & 0xFFFF).u16(v >>> 16); }
        Bytes raw(int... values) { for (int v : values) u8(v); return this; }
        Bytes raw(byte[] b) { write(b, 0, b.length); return this; }
        Bytes str(String s) { byte[] b = s.getBytes(StandardCharsets.ISO_8859_1); return u8(b.length).raw(b); }
    }
}
