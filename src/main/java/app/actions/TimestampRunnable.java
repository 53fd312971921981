/*
 * Defers showing the details of the point identified by a millisecond timestamp, so
 * showPointDetails can be queued as a Runnable.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

public final class TimestampRunnable implements Runnable {
    public final MainActivity activity;
    public final long timestampMs;

    public TimestampRunnable(MainActivity mainActivity, long j) {
        this.activity = mainActivity;
        this.timestampMs = j;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        long j = this.timestampMs;
        float[] fArr = MainActivity.PLAYBACK_SPEEDS;
        mainActivity.showPointDetails(j);
    }
}
