/*
 * Groups the socket, group membership, network callback and lock lease of one multicast connection
 * so that they are released together. close is idempotent and tears down in a fixed order:
 * unregister the callback, leave the group if it was joined, close the socket, then release the
 * lease.
 */
package sensor.transport;

import android.net.ConnectivityManager;

import app.actions.LicenseRestoreRequest;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.atomic.AtomicBoolean;

/** Resources that must be closed for one multicast connection. */
public final class MulticastChannel implements Closeable {

    public final LicenseRestoreRequest network;
    public final DatagramSocket socket;
    public final InetAddress group;
    public final int port;
    public final NetworkInterface iface;
    public final TransportLease lease;
    public final boolean joinedGroup;
    public final NetworkLossWatcher networkCallback;
    /**
     * compareAndSet lets exactly one caller perform the teardown, even if close is called from
     * several threads.
     */
    public final AtomicBoolean closed = new AtomicBoolean();

    public MulticastChannel(
        final LicenseRestoreRequest selectedNetwork,
        final DatagramSocket datagramSocket,
        final InetAddress groupAddress,
        final int groupPort,
        final NetworkInterface networkInterface,
        final TransportLease transportLease,
        final boolean groupJoined,
        final NetworkLossWatcher callback
    ) {
        network = selectedNetwork;
        socket = datagramSocket;
        group = groupAddress;
        port = groupPort;
        iface = networkInterface;
        lease = transportLease;
        joinedGroup = groupJoined;
        networkCallback = callback;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The callback is unregistered before the socket closes. The cast requires the selected
        // network's licenseId to hold the ConnectivityManager.
        WifiMulticastListener.unregisterCallback((ConnectivityManager) network.licenseId, networkCallback, true);
        // Leaving the group is attempted only after a successful join on a MulticastSocket. Errors
        // are ignored so that the socket close and the lease release still run.
        if (joinedGroup && socket instanceof MulticastSocket) {
            try {
                ((MulticastSocket) socket).leaveGroup(new InetSocketAddress(group, port), iface);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        socket.close();
        // The lease is optional for a channel.
        if (lease != null) {
            lease.close();
        }
    }

}
