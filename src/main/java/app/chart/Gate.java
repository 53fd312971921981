/*
 * Defines a single readiness check, which implementers answer through isReady.
 */
package app.chart;

public interface Gate {
    boolean isReady();
}
