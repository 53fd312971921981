package app.chart;

/**
 * The chart index the map view draws from.
 */
public final class ChartIndex {
}
