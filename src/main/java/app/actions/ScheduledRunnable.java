package app.actions;

import ru.lordevio.navigation.MainActivity;

public final class ScheduledRunnable implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final RouteChangeChecker state;
    public final RouteCalcRunnable task;

    public ScheduledRunnable(MainActivity activity, int token, RouteChangeChecker state, RouteCalcRunnable task) {
        this.activity = activity;
        this.token = token;
        this.state = state;
        this.task = task;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // The pending reference is cleared only if it still points at this runnable, so a newer
        // scheduled one is kept.
        if (activity.autoRouteStart == this) {
            activity.autoRouteStart = null;
        }
        // Only the most recent, still-valid request is submitted
        boolean isLatestEvent = this.token == activity.eventCounter;
        if (isLatestEvent) {
            RouteChangeChecker activeState = activity.autoRouteChecker;
            RouteChangeChecker capturedState = this.state;
            boolean isActive = capturedState == activeState;
            // The task is submitted only while this state is still autoRouteChecker and unchanged.
            // Otherwise the run is dropped without notice.
            if (isActive && !capturedState.isChanged()) {
                activity.pendingFuture = activity.ioExecutor.submit(this.task);
            }
        }
    }
}
