/*
 * Records the outcome of a sync attempt in ConnectivityState and sets when the next attempt is
 * due. When monitoring is active and notify is set, it then runs the stored ActionTask.
 */
package app.commerce.tasks;

import android.content.SharedPreferences;
import android.os.SystemClock;

import app.actions.ActionTask;

public final class RetryBackoffTask implements Runnable {
    public final boolean immediate;
    public final boolean notify;
    public final boolean resetBackoff;
    public final SharedPreferences prefs;

    public RetryBackoffTask(boolean resetBackoff, boolean immediate, SharedPreferences sharedPreferences, boolean notify) {
        this.resetBackoff = resetBackoff;
        this.immediate = immediate;
        this.prefs = sharedPreferences;
        this.notify = notify;
    }

    @Override
    public final void run() {
        // Clears the pending flag on every path.
        ConnectivityState.pending = false;
        if (this.resetBackoff) {
            // A success removes the wait, but the stored failure count is not reset here.
            ConnectivityState.retryAt = 0;
            ConnectivityState.lastSuccess = SystemClock.elapsedRealtime();
        } else if (this.immediate) {
            // An immediate retry waits a fixed 60 s and does not count as a failure.
            ConnectivityState.retryAt = SystemClock.elapsedRealtime() + 60000;
        } else {
            SharedPreferences sharedPreferences = this.prefs;
            // The failure count grows by one and stops at 10.
            int i = Math.min(10, sharedPreferences.getInt("failures", 0) + 1);
            sharedPreferences.edit().putInt("failures", i).apply();
            ConnectivityState.retryAt = SystemClock.elapsedRealtime()
                    + (i <= 1 ? 60000 : i == 2 ? 300000 : i == 3 ? 900000 : 3600000);
        }
        // Nothing runs after stopMonitoring, because active is false and apiClient is null.
        if (ConnectivityState.active && this.notify) {
            ActionTask task = ConnectivityState.apiClient;
            if (task != null) {
                task.run();
            }
        }
    }
}
