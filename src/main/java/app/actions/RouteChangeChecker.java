package app.actions;

import app.chart.cache.BottomSheet;

/**
 * Records a sheet's revision at creation. A null sheet gives -1 and counts as changed only when
 * cancelled or interrupted.
 */
public final class RouteChangeChecker {
    public final BottomSheet route;
    public final int version;

    public volatile boolean cancelled;

    // True once cancelled, interrupted, or the route revision moved on
    public final boolean isChanged() {

        if (cancelled
                || Thread.currentThread()
                .isInterrupted()) {

            return true;
        }

        if (route == null) {

            return false;
        }

        int current;

        // The generation is read under route.sessionLock, the same way the constructor reads it.
        synchronized (route.sessionLock) {
            current = route.sessionGeneration;
        }

        return current
                != version;
    }

    public RouteChangeChecker(
            BottomSheet route
    ) {

        this.route = route;

        int current;

        if (route == null) {
            current = -1;
        } else {
            synchronized (route.sessionLock) {
                current = route.sessionGeneration;
            }
        }

        version = current;
    }
}
