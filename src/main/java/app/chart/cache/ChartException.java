/*
 * Unchecked exception that carries no message, cause or data.
 */
package app.chart.cache;

public final class ChartException extends RuntimeException { }
