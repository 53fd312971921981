package app.actions;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.provider.Settings;

import app.commerce.tasks.ConnectivityState;

/**
 * Starts the background licence restore (MainActivityTask2's default kind) when it is due: kind 1
 * is the retry timer, kind 2 a network that became available. Runs on ConnectivityState.handler.
 */
public final class NetworkSyncTask implements Runnable {
    public final int kind;

    public NetworkSyncTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!ConnectivityState.active || ConnectivityState.pending || ConnectivityState.appContext == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Within the backoff window only the retry timer is set; it runs this check again.
        if (now < ConnectivityState.retryAt) {
            ConnectivityState.handler.removeCallbacks(ConnectivityState.retryTask);
            ConnectivityState.handler.postDelayed(ConnectivityState.retryTask, ConnectivityState.retryAt - now);
            return;
        }
        ConnectivityManager manager = ConnectivityState.connectivityManager;
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return;
        }
        ConnectivityState.pending = true;
        ConnectivityState.lastAttempt = now;
        SharedPreferences state = ConnectivityState.appContext.getSharedPreferences("license_sync_state", 0);
        int boot = Settings.Global.getInt(ConnectivityState.appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        ConnectivityState.executor.execute(new MainActivityTask2(ConnectivityState.appContext, state, boot, 3));
    }
}
