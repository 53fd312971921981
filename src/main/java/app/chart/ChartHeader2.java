/*
 * Immutable header record. The constructor narrows the numeric fields and copies both maps,
 * describeHeader formats them into one line, and objectValue looks up integer-keyed entries of
 * objectValues. describeHeader needs objectValues to hold keys 80 and 88, because objectValue
 * throws for a missing key.
 */
package app.chart;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Parsed PC chart header with the object fields read for it.
 */
public final class ChartHeader2 {
    public final String source;
    public final int magicA;
    public final int magicB;
    public final int word2;
    public final int chartVersion;
    public final int minorVersion;
    public final int afterOffset;
    public final String nameA;
    public final String nameB;
    public final String nameC;
    public final LinkedHashMap fieldValues;
    /**
     * Keyed by Integer offset; objectValue casts each value to Integer.
     */
    public final LinkedHashMap objectValues;
    public final int baseOffset;
    public final long byteCount;

    public ChartHeader2(String source, int magicA, int magicB, int word2, int chartVersion,
            int minorVersion, int afterOffset, String nameA, String nameB, String nameC,
            LinkedHashMap fieldValues, LinkedHashMap objectValues, int baseOffset,
            long byteCount) {
        this.source = source == null ? "" : source;
        // Keeps only the low 8 bits, so 0x1A7 is stored as 0xA7; the next three fields keep the
        // low 16 bits.
        this.magicA = magicA & 0xFF;
        this.magicB = magicB & 0xFF;
        this.word2 = word2 & 0xFFFF;
        this.chartVersion = chartVersion & 0xFFFF;
        this.minorVersion = minorVersion & 0xFFFF;
        this.afterOffset = afterOffset;
        this.nameA = nameA;
        this.nameB = nameB;
        this.nameC = nameC;
        // Shallow copies keep insertion order and detach the record from later changes to the
        // caller's maps.
        this.fieldValues = new LinkedHashMap(fieldValues);
        this.objectValues = new LinkedHashMap(objectValues);
        this.baseOffset = baseOffset;
        this.byteCount = byteCount;
    }

    /**
     * Offsets 80, 88 and 96 are 0x50, 0x58 and 0x60. The first two are also passed with baseOffset
     * and a label to ChartHeaders.checkedAdd. A missing 96 prints as 0 instead of throwing, and
     * empty names print as -.
     */
    public String describeHeader() {
        return String.format(Locale.US,
            "pcChartHeader source=%s bytes=%d magic=%02X/%02X word2=0x%04X"
                + " chartVersion=%d minor=%d after228F2B0=0x%X baseAfter228CC60=0x%X"
                + " names=%s|%s|%s object+0x50=0x%X abs=0x%X"
                + " object+0x58=0x%X abs=0x%X object+0x60=0x%X pcPath=228F2B0->228CC60->base+0x50->22A8240",
            source.length() == 0 ? "-" : source, byteCount, magicA, magicB, word2,
            chartVersion, minorVersion, afterOffset, baseOffset,
            nameA.length() == 0 ? "-" : nameA,
            nameB.length() == 0 ? "-" : nameB,
            nameC.length() == 0 ? "-" : nameC,
            objectValue(80),
            ChartHeaders.checkedAdd(baseOffset, objectValue(80), "PC 22830D0 base+object+0x50"),
            objectValue(88),
            ChartHeaders.checkedAdd(baseOffset, objectValue(88), "PC 22830D0 base+object+0x58"),
            objectValues.containsKey(96) ? objectValue(96) : 0);
    }

    /**
     * The int offset boxes to Integer and so matches Integer keys. An absent key or a null value
     * both throw, with chartVersion in the message.
     */
    public int objectValue(int offset) {
        Integer value = (Integer) objectValues.get(offset);
        if (value == null) {
            throw new IllegalArgumentException(String.format(
                Locale.US, "PC 228CC60 did not read object+0x%X for chartVersion=%d",
                offset, chartVersion));
        }
        return value;
    }
}
