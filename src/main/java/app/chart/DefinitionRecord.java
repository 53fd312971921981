package app.chart;

import java.util.Locale;

/** One entry of a map-definition table: its position and the two values stored with it. */
public final class DefinitionRecord {
    public final int index;
    public final int offset;
    public final int x;
    public final int y;

    public DefinitionRecord(int index, int offset, int x, int y) {
        this.index = index;
        this.offset = offset;
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "#%d@0x%X x=%d y=%d", index, offset, x, y);
    }
}
