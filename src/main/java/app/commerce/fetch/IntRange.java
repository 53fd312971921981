/*
 * Immutable pair of int bounds, stored exactly as passed to the constructor.
 */
package app.commerce.fetch;

public final class IntRange {
    public final int maxValue;
    public final int minValue;
    
    public IntRange(int minValue, int maxValue) {
        super();
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
