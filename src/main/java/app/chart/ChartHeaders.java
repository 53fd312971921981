package app.chart;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Parses the head of a CHART file. Layout, little-endian: two magic bytes 'C' 'H', u16 word2,
 * u16 chartVersion, u16 minorVersion; then three names in the chart string form (u8 length,
 * 255 followed by a u16 length, Latin-1 bytes); then a u8 count of object fields, each a u8 object
 * offset and an i32 value. The object values are relative to baseOffset, the position after the
 * head: 0x50 the feature definition table, 0x58 the icon master table, 0x60 the map-definition
 * table and 0x64 its version.
 */
public abstract class ChartHeaders {
    public static final int MAGIC_A = 'C';
    public static final int MAGIC_B = 'H';

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    public static int checkedAdd(int left, int right, String label) {
        long sum = (long) left + right;
        if (sum < 0 || sum > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(label + " overflow: " + left + " + " + right);
        }
        return (int) sum;
    }

    /**
     * head holds the first bytes of the file and byteCount the whole file length. A wrong magic is
     * refused with IllegalArgumentException, a head that ends inside a field with
     * IllegalStateException.
     */
    public static ChartHeader2 parseChart(byte[] head, String source, long byteCount) {
        int[] position = {0};
        int magicA = u8(head, position);
        int magicB = u8(head, position);
        if (magicA != MAGIC_A || magicB != MAGIC_B) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "PC 228F2B0 rejected chart magic %02X/%02X in %s", magicA, magicB,
                    source == null || source.length() == 0 ? "-" : source));
        }
        LinkedHashMap<Integer, Integer> fieldValues = new LinkedHashMap<>();
        int word2 = u16(head, position);
        int chartVersion = u16(head, position);
        int minorVersion = u16(head, position);
        fieldValues.put(0, magicA | magicB << 8);
        fieldValues.put(2, word2);
        fieldValues.put(4, chartVersion);
        fieldValues.put(6, minorVersion);
        int afterOffset = position[0];
        String nameA = string(head, position);
        String nameB = string(head, position);
        String nameC = string(head, position);
        int objectCount = u8(head, position);
        LinkedHashMap<Integer, Integer> objectValues = new LinkedHashMap<>();
        for (int i = 0; i < objectCount; i++) {
            int key = u8(head, position);
            int value = u16(head, position) | u16(head, position) << 16;
            objectValues.put(key, value);
        }
        return new ChartHeader2(source, magicA, magicB, word2, chartVersion, minorVersion,
                afterOffset, nameA, nameB, nameC, fieldValues, objectValues, position[0], byteCount);
    }

    private static int u8(byte[] head, int[] position) {
        if (position[0] >= head.length) {
            throw new IllegalStateException("PC 228F2B0 chart header truncated: offset=" + position[0]
                    + " bytes=" + head.length);
        }
        return head[position[0]++] & 0xFF;
    }

    private static int u16(byte[] head, int[] position) {
        return u8(head, position) | u8(head, position) << 8;
    }

    private static String string(byte[] head, int[] position) {
        int length = u8(head, position);
        if (length == 0xFF) {
            length = u16(head, position);
        }
        if (head.length - position[0] < length) {
            throw new IllegalStateException("PC 227CF50 chart header string truncated: offset="
                    + position[0] + " length=" + length + " bytes=" + head.length);
        }
        String text = new String(head, position[0], length, LATIN1);
        position[0] += length;
        return text;
    }
}
