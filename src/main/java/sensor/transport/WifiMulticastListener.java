/*
 * Receives UDP datagrams over a Wi-Fi network on Android, either from a multicast group or on a
 * plain bound port, and passes accepted packets to a bounded queue. selectNetwork picks a Wi-Fi,
 * non-VPN network with a qualifying route and an optional peer. openSocket builds a
 * MulticastChannel on that network, and receiveLoop filters each packet by source, peer and size
 * before queueing it. The Ticket in state holds a lifecycle code and a stamp; the loop and failure
 * handling act only while their ticket equals that stamp, so close, which bumps the stamp, retires
 * them. Counters and status codes reach the current UI session through notifyStatus.
 */
package sensor.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.SystemClock;

import app.actions.LicenseRestoreRequest;
import app.actions.NewsFeed;
import app.actions.TrackingSettingsTask;
import app.ais.Ticket;
import app.diagnostics.DiagnosticsLog;
import app.fix.SessionToken;
import app.fix.UdpReceiver;
import app.route.TextUtils2;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import ru.lordevio.navigation.MainActivity;

public final class WifiMulticastListener implements Closeable {
    public final Context context;
    public final TransportConfig config;
    public final SessionToken controller;
    public final Ticket state;
    /**
     * The counters are atomic because the receive thread increments them while other threads may
     * read them.
     */
    public final AtomicLong receivedCount = new AtomicLong();
    /**
     * oversizedCount is raised in three cases in receiveLoop: datagrams over
     * config.maxDatagramBytes, bad queue bounds, and packets that fail the source or peer filter.
     * rejectedCount covers both queue-overflow outcomes.
     */
    public final AtomicLong droppedCount = new AtomicLong(); public final AtomicLong rejectedCount = new AtomicLong(); public final AtomicLong oversizedCount = new AtomicLong(); public final AtomicLong errorCount = new AtomicLong();
    /**
     * Holds the last non-refresh code passed to notifyStatus and starts at 1; it is volatile so a
     * refresh on any thread sees the latest value.
     */
    public volatile int status = 1;
    public BoundedDatagramQueue packetQueue;
    public Thread receiveThread, watchdogThread;
    public MulticastChannel session;
    public WifiMulticastListener(Context applicationContext, TransportConfig configuration, SessionToken tokenHandle) {
        // The Ticket starts in state 1 and is also the lock guarding state and stamp. It is
        // created before the argument check and is never replaced.
        Ticket initial=new Ticket(); initial.state=1; this.state=initial;
        if(applicationContext==null) throw new IllegalArgumentException("transport argument");
        // Keeps the application context rather than the context that was passed in.
        this.context=applicationContext.getApplicationContext();
        this.config=configuration; this.controller=tokenHandle;
    }
    /**
     * The first call moves state to 4 and bumps the stamp; any call made while the state is
     * already 4 or 5 returns without doing anything.
     */
    @Override public final void close() {
        long epoch;
        MulticastChannel activeSession;
        BoundedDatagramQueue outgoing;
        Thread incoming,watchdog;
        // Locks this before state, then snapshots and clears the session under this; the slower
        // teardown below runs outside both locks.
        synchronized(this) {
            synchronized(state) {
                int currentStatus=state.state;
                // 4 = closing, 5 = closed
                if(currentStatus!=4&&currentStatus!=5){ epoch=state.stamp+1L; state.stamp=epoch; state.state=4; }
                else epoch=-1L;
            }
            // An epoch of -1 means a close was already under way or finished.
            if(epoch<0L) return;
            activeSession=session; session=null;
            outgoing=packetQueue; incoming=receiveThread; watchdog=watchdogThread;
        }
        // Passing 1 leaves status unchanged, so this only republishes the new lifecycle state to
        // the listener.
        notifyStatus(1);
        // Once the queue is closed, a receiveLoop that delivers another packet sees it closed and
        // returns; after that the session is closed and both threads are interrupted.
        if(outgoing!=null) outgoing.close();
        closeSession(activeSession);
        if(incoming!=null) incoming.interrupt();
        if(watchdog!=null) watchdog.interrupt();
        // Moves to 5 only if the stamp is still the one set above and the state is still 4.
        synchronized(state) { if(epoch==state.stamp&&state.state==4) state.state=5; }
        notifyStatus(1);
    }
    /**
     * A value of 1 means refresh only: the stored status is kept and a snapshot of status and
     * lifecycle state is pushed. Any other value is stored first, so notifyStatus(21) makes 21 the
     * status shown from then on.
     */
    public final void notifyStatus(int value) {
        if(value!=1) status=value;
        // Any RuntimeException on this path, such as a failed cast, is logged as
        // SENSOR_WIFI_LISTENER_FAILED and swallowed so the receive and close paths keep running.
        try {
            final SessionToken dispatch=controller;
            final int currentStatus=status;
            int socketState;
            // state is read under its own lock, but it is not read atomically together with
            // status.
            synchronized(state) { socketState=state.state; }
            receivedCount.get(); droppedCount.get(); rejectedCount.get(); oversizedCount.get(); errorCount.get();
            final UdpReceiver receiver=dispatch.owner;
            // Holding the receiver's lock keeps the isCurrent check and the hand-off of the task
            // together.
            synchronized(receiver) {
                // only the session that is still current gets the update, delivered on the UI thread
                if(receiver.isCurrent(dispatch)) {
                    final NewsFeed listener=receiver.manager; final long sessionId=dispatch.sessionId;
                    final MainActivity activity=(MainActivity)listener.items;
                    activity.runOnUiThread(new TrackingSettingsTask(activity,listener.retrievedAtMs,sessionId,socketState,currentStatus));
                }
            }
        } catch(RuntimeException callbackFailed) { DiagnosticsLog.logMessage("SENSOR_WIFI_LISTENER_FAILED"); }
    }
    /**
     * Acts only for the live run: the ticket must equal the current stamp and the state must be 2
     * or 3, otherwise it returns silently. On success the state becomes 6, the mailbox is closed,
     * and the code is logged and published as status.
     */
    public final void handleFailure(long ticket,BoundedDatagramQueue mailbox,int errorCode) {
        synchronized(state){if(ticket!=state.stamp||state.state!=2&&state.state!=3)return;state.state=6;}
        mailbox.close(); DiagnosticsLog.logMessage("SENSOR_WIFI_".concat(TextUtils2.errorName(errorCode))); notifyStatus(errorCode);
    }
    /**
     * Runs until state.isAwaiting(ticket) turns false or the mailbox reports closed. Any
     * IOException other than a timeout propagates to the caller.
     */
    public final void receiveLoop(long ticket,MulticastChannel socket,BoundedDatagramQueue mailbox) throws IOException {
        // A single 65535-byte buffer, the largest size the UDP length field allows, is reused for
        // every receive.
        final byte[] wirePacket=new byte[65535]; final DatagramPacket envelope=new DatagramPacket(wirePacket,65535);
        while(state.isAwaiting(ticket)) {
            // receive shrinks the packet length to the last datagram's size, so it must be reset
            // or a later, larger datagram would be truncated.
            envelope.setLength(65535);
            // The timeout set in openSocket makes receive return periodically so the ticket is
            // checked again.
            try { socket.socket.receive(envelope);} catch(SocketTimeoutException idleWindow){continue;}
            receivedCount.incrementAndGet(); final InetAddress wireSource=envelope.getAddress();
            if(MulticastSupport.matchesPrefix(wireSource,(ArrayList)socket.network.candidates)) {
                final int port=envelope.getPort(); final InetAddress expectedPeer=(InetAddress)socket.network.items;
                if(expectedPeer==null||wireSource!=null&&expectedPeer.equals(wireSource)&&port>=1&&port<=65535) {
                    int length=envelope.getLength();
                    // For example, with a limit of 1500, a 2000-byte datagram is counted and never
                    // queued.
                    if(length>config.maxDatagramBytes){reportIfPowerOfTwo(21,oversizedCount.incrementAndGet());continue;}
                    final int offset=envelope.getOffset();
                    final InetSocketAddress sender=new InetSocketAddress(wireSource,envelope.getPort());
                    final long receivedAt=SystemClock.elapsedRealtime();
                    // 1 = queued, 2 = queued after dropping the oldest, 3 = rejected while full, 4 = bad bounds, 5 = queue closed
                    int mailboxResult;
                    // The mailbox's monitor guards its queue and closed flag; notifyAll wakes any
                    // thread waiting on it.
                    synchronized(mailbox) {
                        if(mailbox.closed) mailboxResult=5;
                        else if(offset>=0&&length>=0&&offset<=65535-length&&length<=mailbox.maximumDatagramBytes) {
                            // When the queue is full, overflow policy 2 rejects the new packet;
                            // any other policy evicts the oldest. With capacity 3 and three
                            // packets queued, a fourth replaces the first.
                            if(mailbox.queue.size()>=mailbox.capacity&&mailbox.overflowPolicy==2) mailboxResult=3;
                            else {
                                if(mailbox.queue.size()>=mailbox.capacity){mailbox.queue.removeFirst();mailboxResult=2;}
                                else mailboxResult=1;
                                mailbox.queue.addLast(new Datagram(wirePacket,offset,length,sender,receivedAt));
                                mailbox.notifyAll();
                            }
                        } else mailboxResult=4;
                    }
                    // Both overflow outcomes count as rejected with code 23, and bad bounds count
                    // as oversized with code 21; a closed mailbox ends the loop.
                    if(mailboxResult==3||mailboxResult==2)reportIfPowerOfTwo(23,rejectedCount.incrementAndGet());
                    else if(mailboxResult==4)reportIfPowerOfTwo(21,oversizedCount.incrementAndGet());
                    else if(mailboxResult==5)return;
                    continue;
                }
            }
            // Packets that fail the route-prefix or peer check arrive here and are counted in
            // oversizedCount with code 22.
            reportIfPowerOfTwo(22,oversizedCount.incrementAndGet());
        }
    }
    /**
     * The local flags record each resource as it is acquired, so the catch block undoes only what
     * was actually done.
     */
    public final MulticastChannel openSocket(LicenseRestoreRequest target) throws IOException {
        final ConnectivityManager manager=(ConnectivityManager)target.licenseId; final NetworkInterface intf=(NetworkInterface)target.samples;
        DatagramSocket rawSocket=null; InetAddress group=null; TransportLease lease=null; boolean joined=false; NetworkLossWatcher watcher=null; boolean registered=false;
        try {
            final int mode=config.mode;
            final Network network=(Network)target.idempotencyKey; final int receiveTimeout=config.timeoutMillis,bindPort=config.localPort;
            if(mode==2){
                group=resolveMulticastAddress(network);
                // The socket is created unbound so SO_REUSEADDR can be set before bind, since it
                // has no effect once the socket is bound.
                final MulticastSocket multicastSocket=new MulticastSocket(null); rawSocket=multicastSocket;
                rawSocket.setReuseAddress(true);
                try{rawSocket.bind(new InetSocketAddress(bindPort));}catch(IOException cause){throw new SensorTransportException(11);}
                // In multicast mode a failed Network bind is only logged and setup continues; in
                // the unicast branch the same failure raises error 10.
                if(network!=null)try { network.bindSocket(rawSocket);}catch(IOException cause){DiagnosticsLog.logMessage("SENSOR_WIFI_NETWORK_BIND_INTERFACE_FALLBACK");}
                // A TTL of 1 keeps any datagram sent on this socket from leaving the local link.
                try { rawSocket.setSoTimeout(receiveTimeout); multicastSocket.setTimeToLive(1); multicastSocket.setNetworkInterface(intf);}catch(IOException cause){throw new SensorTransportException(12);}
                try { lease=MulticastSupport.acquire(context);}catch(IOException cause){throw new SensorTransportException(8);}
                try{multicastSocket.joinGroup(new InetSocketAddress(group,config.multicastGroupPort),intf); joined=true;}catch(IOException cause){throw new SensorTransportException(13);}
            } else {
                rawSocket=new DatagramSocket(null);
                // without a Network handle, bind to the local address on the peer's subnet
                final InetAddress peer=(InetAddress)target.items;
                // The interface address is looked up only when there is no Network handle. If a
                // peer is set but no local address on its subnet is found, the result is error 7.
                final InetAddress expectedLocalAddress=network==null?findInterfaceAddress(intf,peer):null;
                if(network==null&&peer!=null&&expectedLocalAddress==null) throw new SensorTransportException(7);
                // With no local address found, the socket binds to the wildcard address on the
                // configured port.
                try{rawSocket.bind(expectedLocalAddress==null?new InetSocketAddress(bindPort):new InetSocketAddress(expectedLocalAddress,bindPort));}catch(IOException cause){throw new SensorTransportException(11);}
                if(network!=null)try{network.bindSocket(rawSocket);}catch(IOException cause){throw new SensorTransportException(10);}
                rawSocket.setSoTimeout(receiveTimeout);
            }
            // A NetworkLossWatcher is registered for Wi-Fi network callbacks only when a Network
            // handle exists.
            if(network!=null){watcher=new NetworkLossWatcher(target,rawSocket);manager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),watcher);registered=true;}
            return new MulticastChannel(target,rawSocket,group,config.multicastGroupPort,(NetworkInterface)target.samples,lease,joined,watcher);
        } catch(IOException|RuntimeException cause){
            unregisterCallback(manager,watcher,registered);
            closeSocket(rawSocket,group,intf,lease,joined);
            throw cause;
        }
    }

    /**
     * Resolves the host through the Network when one is given, otherwise through the system
     * resolver, and returns the first multicast result. IPv4 is accepted as is; IPv6 needs scope 1
     * or 2, so ff02::1 (wire[1]=0x02) passes and ff05::1 is skipped. No match, or a lookup
     * failure, gives error 6.
     */
    public final InetAddress resolveMulticastAddress(Network network) throws SensorTransportException {
        try {
            for(InetAddress candidate:network==null?InetAddress.getAllByName(config.multicastGroupHost):network.getAllByName(config.multicastGroupHost)) {
                if(candidate==null||!candidate.isMulticastAddress()) continue;
                final byte[] wire=candidate.getAddress();
                if(wire.length!=4) {
                    if(wire.length!=16) continue;
                    // IPv6 multicast scope: interface-local or link-local only
                    final int scope=wire[1]&0x0f; if(scope!=1&&scope!=2) continue;
                }
                return candidate;
            }
        } catch(UnknownHostException cause){}
        throw new SensorTransportException(6);
    }
    /**
     * Returns the first Wi-Fi, non-VPN network with a qualifying route, a usable multicast
     * interface in mode 2, and, when expectedPeerHost is set, a resolved peer that matches its
     * routes. When none qualifies, the flags choose the error: 2 with no Wi-Fi, 3 with no route, 7
     * for an unusable interface, then 5 if a peer resolved outside the routes, otherwise 4.
     */
    public final LicenseRestoreRequest selectNetwork() {
        try {
            final ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(manager==null) throw new SensorTransportException(2);
            boolean sawWifiNetwork=false,sawPrivateRoute=false,interfaceUnavailable=false,peerOutsideRoutes=false;
            for(final Network network:manager.getAllNetworks()){
                final NetworkCapabilities capabilities=manager.getNetworkCapabilities(network); if(capabilities==null||!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)||capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue; sawWifiNetwork=true;
                final LinkProperties links=manager.getLinkProperties(network); if(links==null) continue;
                final ArrayList<NetworkPrefix> candidates=new ArrayList<NetworkPrefix>();
                // Each route becomes a NetworkPrefix built from its destination and prefix length,
                // plus flags for whether it has a non-wildcard gateway and whether it is the
                // default route.
                for(final RouteInfo route:links.getRoutes()) { if(route==null)continue; final IpPrefix destination=route.getDestination(); if(destination==null||destination.getAddress()==null)continue; final InetAddress gateway=route.getGateway(); candidates.add(new NetworkPrefix(destination.getAddress(),destination.getPrefixLength(),gateway!=null&&!gateway.isAnyLocalAddress(),route.isDefaultRoute())); }
                // A network qualifies if any candidate has both linkLocal and siteLocal false and
                // a positive prefix length.
                boolean privateRoute=false; for(final NetworkPrefix candidate:candidates) if(candidate!=null&&!candidate.linkLocal&&!candidate.siteLocal&&candidate.prefixLength>0) { privateRoute=true; break; }
                if(!privateRoute) continue; sawPrivateRoute=true;
                NetworkInterface localInterface=null;
                if(config.mode==2){
                    final String interfaceName=links.getInterfaceName();
                    if(interfaceName!=null&&interfaceName.length()!=0){
                        // The interface must exist, be up and support multicast; a SocketException
                        // counts as unavailable.
                        try{localInterface=NetworkInterface.getByName(interfaceName); if(localInterface==null||!localInterface.isUp()||!localInterface.supportsMulticast())localInterface=null;}catch(SocketException cause){localInterface=null;}
                    }
                    if(localInterface==null){interfaceUnavailable=true;continue;}
                }
                final String peerHost=config.expectedPeerHost; InetAddress peer=null;
                if(peerHost.length()>0) {
                    // A lookup failure skips the network without setting peerOutsideRoutes, so if
                    // that is the only failure the result is error 4 rather than 5.
                    InetAddress[] resolved; try { resolved=network.getAllByName(peerHost); } catch(UnknownHostException ignored){continue;}
                    if(resolved!=null) for(final InetAddress address:resolved) if(MulticastSupport.matchesPrefix(address,candidates)) { peer=address; break; }
                    if(peer==null){peerOutsideRoutes=true;continue;}
                }
                return new LicenseRestoreRequest(manager,network,candidates,localInterface,peer);
            }
            if(!sawWifiNetwork) throw new SensorTransportException(2);
            if(!sawPrivateRoute) throw new SensorTransportException(3);
            if(interfaceUnavailable) throw new SensorTransportException(7);
            if(config.expectedPeerHost.length()>0) throw new SensorTransportException(peerOutsideRoutes?5:4);
            throw new SensorTransportException(3);
        } catch(Throwable failure) {
            // Rethrows the caught throwable unchanged, including the SensorTransportException
            // codes above, even though the method declares no checked exceptions.
            throw sneakyThrow(failure);
        }
    }
    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
    /**
     * Reports only at counts 1, 2, 4, 8 and so on, because a power of two has a single set bit and
     * so n&(n-1) is zero. For example, 8&7 is 0 and reports, while 6&5 is 4 and does not, which
     * keeps logs and status updates logarithmic in the number of bad packets.
     */
    public final void reportIfPowerOfTwo(int errorCode,long eventCount){if(eventCount>0L&&(eventCount&(eventCount-1L))==0L){DiagnosticsLog.logMessage("SENSOR_WIFI_".concat(TextUtils2.errorName(errorCode)));notifyStatus(errorCode);}}
    public static void closeSession(MulticastChannel target) { if(target!=null){ target.close(); } }
    /**
     * Leaves the group only if it was joined on a MulticastSocket, and ignores failures so the
     * socket is still closed and the lease is still released.
     */
    public static void closeSocket(DatagramSocket rawSocket,InetAddress group,NetworkInterface localInterface,TransportLease lease,boolean joined){if(joined&&rawSocket instanceof MulticastSocket){try{((MulticastSocket)rawSocket).leaveGroup(new InetSocketAddress(group,rawSocket.getLocalPort()),localInterface);}catch(IOException|RuntimeException cleanupFailed){}}if(rawSocket!=null)rawSocket.close();if(lease!=null)lease.close();}
    /**
     * Unregisters only when registration succeeded, and ignores a RuntimeException from the
     * manager.
     */
    public static void unregisterCallback(ConnectivityManager manager,NetworkLossWatcher callback,boolean needed){if(needed&&callback!=null){try{manager.unregisterNetworkCallback(callback);}catch(RuntimeException cleanupFailed){}}}
    /**
     * Considers only an IPv4 peer and a non-null interface. IPv4 interface addresses with prefixes
     * from 1 to 32 become candidates, and the first one whose prefix
     * MulticastSupport.matchesPrefix accepts for the peer supplies the returned address. An IPv6
     * peer returns null, which makes openSocket fail with error 7 when there is no Network handle.
     */
    public static InetAddress findInterfaceAddress(NetworkInterface localInterface,InetAddress peer){if(localInterface==null||!(peer instanceof Inet4Address))return null;ArrayList<NetworkPrefix>candidates=new ArrayList<NetworkPrefix>();if(localInterface!=null)for(InterfaceAddress address:localInterface.getInterfaceAddresses()){if(address==null||!(address.getAddress() instanceof Inet4Address))continue;short length=address.getNetworkPrefixLength();if(length<1||length>32)continue;candidates.add(new NetworkPrefix(address.getAddress(),length,false,false));}for(NetworkPrefix candidate:candidates)if(MulticastSupport.matchesPrefix(peer,Collections.singletonList(candidate)))return candidate.prefixAddress;return null;}
}
