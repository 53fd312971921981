/*
 * Holds one nested attribute block as immutable values; the constructor stores each argument
 * unchanged except resource.
 */
package app.chart;

/**
 * Nested attribute block of a style entry. nestedFlags tells which fields hold values: 1 byte0,
 * 0x100 resource, 0x800 the two offsets. A resource of 0xFFFF means none.
 */
public final class AttributeField {
    public final int nestedFlags;
    public final int first;
    public final int byte0;
    public final boolean reset4;
    public final int byte8;
    public final int byte12;
    public final int byte13;
    public final int word18;
    public final int word20;
    public final int resource;
    public final int firstOffset;
    public final int secondOffset;
    public final int byte44;
    public final int lowFlag;
    public final int highFlag;

    public AttributeField(int nestedFlags, int first, int byte0, boolean reset4, int byte8,
                          int byte12, int byte13, int word18, int word20, int resource,
                          int firstOffset, int secondOffset, int byte44, int lowFlag,
                          int highFlag) {
        this.nestedFlags = nestedFlags;
        this.first = first;
        this.byte0 = byte0;
        this.reset4 = reset4;
        this.byte8 = byte8;
        this.byte12 = byte12;
        this.byte13 = byte13;
        this.word18 = word18;
        this.word20 = word20;
        // Only the low 16 bits of resource are kept, so both -1 and 0x1FFFF are stored as 0xFFFF.
        this.resource = resource & 0xFFFF;
        this.firstOffset = firstOffset;
        this.secondOffset = secondOffset;
        this.byte44 = byte44;
        this.lowFlag = lowFlag;
        this.highFlag = highFlag;
    }
}
