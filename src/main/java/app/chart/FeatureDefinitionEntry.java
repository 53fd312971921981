/*
 * Immutable holder for one decoded feature definition. It keeps an index, name, type, byte size
 * and label, four optional geometry objects of different types, and an optional pair of values
 * with a flag byte. A null name or label becomes an empty string. The constructor keeps only the
 * low 8 bits of flag28 and the low 16 bits of header36, so 0x1FF is stored as 0xFF. toString
 * reports each geometry only as present or absent.
 */
package app.chart;

import java.util.Arrays;
import java.util.Locale;

/** Decoded feature definition entry. */
public final class FeatureDefinitionEntry {
    public final int index;
    public final String name;
    public final int type;
    public final ChartHeader3 lineGeometry;
    public final MapDescriptor pointGeometry;
    public final ChartSummary polygonGeometry;
    public final RasterFeature rasterGeometry;
    public final int bytes;
    public final String label;
    public final int flag28;
    public final double upper;
    public final double lower;
    public final boolean hasValues;
    public final int header36;

    public FeatureDefinitionEntry(int index, String name, int type, int bytes, String label,
            ChartHeader3 lineGeometry, MapDescriptor pointGeometry,
            ChartSummary polygonGeometry, RasterFeature rasterGeometry,
            double upper, double lower, int flag28, boolean hasValues, int header36) {
        this.index = index;
        this.name = name == null ? "" : name;
        this.type = type;
        this.bytes = bytes;
        this.label = label == null ? "" : label;
        this.lineGeometry = lineGeometry;
        this.pointGeometry = pointGeometry;
        this.polygonGeometry = polygonGeometry;
        this.rasterGeometry = rasterGeometry;
        this.upper = upper;
        this.lower = lower;
        this.flag28 = flag28 & 0xFF;
        this.hasValues = hasValues;
        this.header36 = header36 & 0xFFFF;
    }
    public boolean hasPoint() {
        return pointGeometry != null;
    }
    @Override
    public String toString() {
        // When hasValues is false, upper, lower and flag28 are replaced by "pending". idxLE lists
        // index as four bytes, lowest first, so index 258 prints [2, 1, 0, 0].
        return String.format(Locale.US,
                "FeatureDefinitionEntry{index=%d,type=%d,line=%s,point=%s,polygon=%s,raster=%s,bytes=%d,pc499A60=%s,header36=0x%04X,idxLE=%s}",
                index, type, Boolean.toString(lineGeometry != null),
                Boolean.toString(hasPoint()), Boolean.toString(polygonGeometry != null),
                Boolean.toString(rasterGeometry != null), bytes,
                hasValues ? String.format(Locale.US, "upperRaw=%.6f lowerRaw=%.6f flag28=0x%02X", Double.valueOf(upper), Double.valueOf(lower), flag28) : "pending",
                header36,
                Arrays.toString(new byte[]{(byte) index, (byte) (index >>> 8),
                (byte) (index >>> 16), (byte) (index >>> 24)}));
    }
}
