/*
 * Binds a task, a license record and an index range, so later progress callbacks only need to
 * supply the progress and the total.
 */
package app.commerce.fetch;

import app.actions.ServiceTask;
import app.ais.MapUtils;

// Captures the reporting context and posts progress updates; both kinds post the same update.
public final class ProgressReporter {
    /**
     * Chooses the dispatch branch; the kind is passed last to the constructor.
     */
    public final int kind;
    public final ServiceTask target;
    public final LicenseRecord listener;
    public final int startIndex;
    public final int endIndex;

    public ProgressReporter(ServiceTask target, LicenseRecord listener, int startIndex, int endIndex, int kind) {
        this.kind = kind;
        this.target = target;
        this.listener = listener;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Each call forwards the fixed target, listener and range together with the new counts, so one
     * reporter serves one task and one range.
     */
    public void dispatch(long progress, long total) {
        switch(this.kind) {
        case 0:
            MapUtils.postProgress(target, listener, startIndex, endIndex, progress, total);
            return;
        default:
            MapUtils.postProgress(target, listener, startIndex, endIndex, progress, total);
            return;
        }
    }
}
