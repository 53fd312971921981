/*
 * Pairs a value with an index. The two constructors differ only in argument order, and a negative
 * index marks the measurement as not indexed.
 */
package app.route;

public final class Measurement {
    public final double value;
    public final int index;

    public Measurement(double value, int index) {
        this.value = value;
        this.index = index;
    }

    public Measurement(int index, double value) {
        this.index = index;
        this.value = value;
    }

    public boolean isIndexed() {
        return this.index >= 0;
    }
}
