/*
 * Process-wide static state for a license sync that reacts to network availability.
 * startMonitoring registers a NetworkAvailableCallback for the default network. stopMonitoring
 * unregisters it, drops the ActionTask and removes a queued retry. The timestamps and the pending
 * flag are shared with tasks such as RetryBackoffTask, which read and update them. Work is posted
 * to the main-looper handler and run on a single background executor thread.
 */
package app.commerce.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.actions.ActionTask;
import app.actions.NetworkSyncTask;
import ru.lordevio.navigation.MainActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ConnectivityState {
    public static ActionTask apiClient;
    public static Context appContext;
    public static ConnectivityManager connectivityManager;
    public static NetworkAvailableCallback networkCallback;
    public static boolean active;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    // Single background thread, released after 30 seconds idle
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue());
    /**
     * Cleared by RetryBackoffTask when it runs.
     */
    public static boolean pending = false;
    /**
     * SystemClock.elapsedRealtime time in milliseconds before which no retry is due; 0 means no
     * wait.
     */
    public static long retryAt = 0;
    /**
     * -1 means no attempt recorded yet.
     */
    public static long lastAttempt = -1;
    public static long lastSuccess = -1;
    public static final NetworkSyncTask retryTask = new NetworkSyncTask(1);

    /**
     * Starts the background licence sync: each available network runs NetworkSyncTask, and
     * a sync that changed the licence state has ActionTask 20 re-check them. A second call does nothing.
     */
    public static void startMonitoring(MainActivity activity) {
        if (active) {
            return;
        }
        appContext = activity.getApplicationContext();
        apiClient = new ActionTask(activity, 20);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before registration, so monitoring counts as active even when no callback could be
        // registered.
        active = true;
        if (connectivityManager != null) {
            networkCallback = new NetworkAvailableCallback();
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                // With the callback left null, stopMonitoring skips unregistering.
                networkCallback = null;
            }
        }
    }

    public static void stopMonitoring() {
        active = false;
        apiClient = null;
        // Removes any queued retryTask, so a retry cannot fire after stopping.
        handler.removeCallbacks(retryTask);
        ConnectivityManager connectivityManager = ConnectivityState.connectivityManager;
        if (connectivityManager != null) {
            NetworkAvailableCallback networkCallback = ConnectivityState.networkCallback;
            if (networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException e) {
                }
            }
        }
        // Reset even if unregistering threw, so the next startMonitoring registers a new callback.
        networkCallback = null;
    }
}
