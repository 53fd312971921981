/*
 * On each newly available network, posts a new NetworkSyncTask(2) to the main-looper handler
 * instead of doing the work inside the callback.
 */
package app.commerce.tasks;

import android.net.ConnectivityManager;
import android.net.Network;

import app.actions.NetworkSyncTask;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        ConnectivityState.handler.post(new NetworkSyncTask(2));
    }
}
