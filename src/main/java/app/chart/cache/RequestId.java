/*
 * Wraps a single long request identifier value.
 */
package app.chart.cache;

public final class RequestId {
    public final long value;
    public RequestId(long value) {
        this.value = value;
    }
}
