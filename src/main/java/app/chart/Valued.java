/*
 * Contract for types that expose a single int through value().
 */
package app.chart;

public interface Valued {
    int value();
}
