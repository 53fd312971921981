/*
 * Immutable description of a map style: its size, two TraceStamp layers, a palette range, a scale
 * and a list of ScalePair entries. Byte and word fields are masked to their width when it is
 * built.
 */
package app.chart;

import app.commerce.fetch.IntRange;
import app.route.TextUtils2;
import java.util.Collections;
import java.util.List;

public final class MapDescriptor {
    public final int width;
    public final int height;
    public final TraceStamp fillLayer;
    public final TraceStamp strokeLayer;
    public final IntRange palette;
    public final int baseIndex;
    public final int baseCount;
    public final double scale;
    public final int styleByte;
    public final int styleWord;
    public final List<ScalePair> entries;
    public final int entryCount;
    public final int minCount;
    public final int maskWord;
    public final int kindByte;
    public final int rule;
    public final int flagByte;
    public final String styleName;

    public MapDescriptor(int width, int height, TraceStamp fillLayer,
                  TraceStamp strokeLayer, IntRange palette, int baseIndex,
                  int baseCount, double scale, int styleByte, int styleWord,
                  List<ScalePair> entries, int entryCount, int minCount, int maskWord,
                  int kindByte, int rule, int flagByte, String styleName) {
        this.width = width;
        this.height = height;
        this.fillLayer = fillLayer;
        this.strokeLayer = strokeLayer;
        this.palette = palette;
        this.baseIndex = baseIndex;
        this.baseCount = baseCount;
        this.scale = scale;
        // Only the low 8 bits of each byte field and the low 16 bits of each word field are kept.
        // So 0x1FF passed as styleByte is stored as 0xFF, and -1 passed as styleWord is stored as
        // 65535.
        this.styleByte = styleByte & 255;
        this.styleWord = styleWord & 65535;
        // A null list becomes an empty list. Otherwise the list returned by
        // TextUtils2.unmodifiableCopy is stored.
        this.entries = entries == null ? Collections.<ScalePair>emptyList()
                : TextUtils2.unmodifiableCopy(entries);
        // entryCount always equals the size of the stored list; the entryCount argument does not
        // change it.
        this.entryCount = this.entries.size();
        Math.max(0, entryCount);
        // A negative minCount is raised to 0.
        this.minCount = Math.max(0, minCount);
        this.maskWord = 65535 & maskWord;
        this.kindByte = kindByte & 255;
        this.rule = rule & 255;
        this.flagByte = flagByte & 255;
        this.styleName = styleName;
    }

}
