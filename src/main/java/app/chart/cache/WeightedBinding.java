/*
 * Pairs a ChartBinding with a numeric weight, both fixed at construction.
 */
package app.chart.cache;

public final class WeightedBinding {
    public final ChartBinding binding;
    public final double weight;

    public WeightedBinding(ChartBinding binding, double weight) {
        this.binding = binding;
        this.weight = weight;
    }
}
