/*
 * One sample at a row and column, with a null label stored as an empty string.
 */
package app.chart.cache;

public final class SampleRecord {
    public final int row;
    public final int column;
    public final String label;
    public final double value;
    public final boolean missing;
    public boolean valid;

    public SampleRecord(int row, int column, String label, double value, boolean missing) {
        this.row = row;
        this.column = column;
        this.label = label == null ? "" : label;
        this.value = value;
        this.missing = missing;
        // valid starts true only for a present, finite value, so NaN or infinity count as invalid;
        // the field is not final and can be changed afterwards.
        this.valid = !missing && !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
