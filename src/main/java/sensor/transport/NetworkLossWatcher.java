/*
 * A registered network callback that closes the connection's socket when exactly the selected
 * network is lost, which makes a receive blocked on that socket fail.
 */
package sensor.transport;

import android.net.ConnectivityManager;
import android.net.Network;

import app.actions.LicenseRestoreRequest;

import java.net.DatagramSocket;

/** Closes the socket when the exact selected network disappears. */
public final class NetworkLossWatcher extends ConnectivityManager.NetworkCallback {

    public final LicenseRestoreRequest network;
    public final DatagramSocket socket;

    public NetworkLossWatcher(final LicenseRestoreRequest selectedNetwork, final DatagramSocket activeSocket) {
        network = selectedNetwork;
        socket = activeSocket;
    }

    @Override
    public void onLost(final Network lostNetwork) {
        // idempotencyKey must hold the selected Network; the loss of any other network is ignored.
        if (((Network) network.idempotencyKey).equals(lostNetwork)) {
            socket.close();
        }
    }

}
