/*
 * Declares an empty final class with no fields or methods.
 */
package app.chart;

public final class ChartData {
}
