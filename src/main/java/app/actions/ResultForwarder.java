/*
 * Forwards each progress report from a worker to the UI thread by posting a ProgressUpdateTask.
 * The task carries the activity, request id and route change checker along with the four reported
 * values. The request id and checker are fixed at construction, so every report from one forwarder
 * is tied to the same request.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

/** Posts progress reported by a background worker to the UI thread. */
public final class ResultForwarder {
    public final int mode;
    public final MainActivity activity;
    public final int requestId;
    public final RouteChangeChecker checker;

    public ResultForwarder(MainActivity activity, int requestId, RouteChangeChecker checker, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.checker = checker;
    }

    public final void report(int row, int column, int height, String category) {
        // Both branches post the same task, so the mode value does not change what a report does.
        switch (mode) {
            case 0:
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                RouteChangeChecker routeChangeChecker = checker;
                MainActivity activity = this.activity;
                // report may be called from any thread. runOnUiThread runs the task at once when
                // already on the UI thread and queues it otherwise.
                activity.runOnUiThread(new ProgressUpdateTask(activity, requestId, routeChangeChecker, row, column, height, category));
                return;
            default:
                float[] speeds2 = MainActivity.PLAYBACK_SPEEDS;
                RouteChangeChecker routeChangeChecker2 = checker;
                MainActivity activity2 = this.activity;
                activity2.runOnUiThread(new ProgressUpdateTask(activity2, requestId, routeChangeChecker2, row, column, height, category));
                return;
        }
    }
}
