/*
 * Holds an immutable style record. The constructor masks type, palette and gate20 to 8 bits and
 * base, min and inset to 16 bits, while flags and dash keep all 32 bits.
 */
package app.chart;

public final class StyleDescriptor {
    public final int flags;
    public final int type;
    public final int base;
    public final int min;
    public final int inset;
    public final int palette;
    public final int dash;
    public final int gate20;

    public StyleDescriptor(int flags,
             int type,
             int base,
             int min,
             int inset,
             int palette,
             int dash,
             int gate20,
             int variant) {
        // Both variants store the same fields.
        switch (variant) {
            // Every variant value stores identical masked fields; for example, a base of 0x10005
            // is stored as 0x0005 and a type of 0x1FF as 0xFF.
            case 1:
                this.flags = flags;
                this.type = type & 0xFF;
                this.base = base & 0xFFFF;
                this.min = min & 0xFFFF;
                this.inset = inset & 0xFFFF;
                this.palette = palette & 0xFF;
                this.dash = dash;
                this.gate20 = gate20 & 0xFF;
                return;
            default:
                this.flags = flags;
                this.type = type & 0xFF;
                this.base = base & 0xFFFF;
                this.min = min & 0xFFFF;
                this.inset = inset & 0xFFFF;
                this.palette = palette & 0xFF;
                this.dash = dash;
                this.gate20 = gate20 & 0xFF;
                return;
        }
    }

    /**
     * Every field is zero except palette, which is 255, the largest value an 8-bit field can hold.
     */
    public static StyleDescriptor defaultStyle() {
        return new StyleDescriptor(0, 0, 0, 0, 0, 255, 0, 0, 1);
    }
}
