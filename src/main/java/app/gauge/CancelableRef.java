/*
 * Cancellation flag around a RequestScope target: cancel marks the ref cancelled, closes the
 * current target if there is one, and drops the reference.
 */
package app.gauge;

import app.chart.cache.RequestScope;

public final class CancelableRef {

    public RequestScope target;
    public boolean pending;
    public boolean cancelled;

    public final synchronized void cancel() {
        // Later calls return here, so cancel closes a target at most once.
        if (this.cancelled) {
            return;
        }
        this.cancelled = true;
        RequestScope request = this.target;
        if (request != null) {
            request.closeRequest();
            this.target = null;
        }
    }
}
