/*
 * Checks that a UDP receiver passes a datagram to its NMEA parser or drops it depending on the
 * sender given to listen. The test fakes a connected Wi-Fi network in Robolectric's
 * ConnectivityManager whose only route is the subnet of this machine's real LAN address. It then
 * sends a depth sentence from a socket bound to that LAN address to the receiver's loopback port.
 * With an empty sender the sentence is parsed and counted. After listening again with a different
 * host address of that subnet, the same datagram is dropped and the parser stays empty.
 */
package app.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import app.actions.NewsFeed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.lordevio.navigation.MainActivity;

/**
 * The instrument sends from this machine's own LAN address to the receiver on 127.0.0.1: the
 * receiver accepts only senders inside the Wi-Fi network's on-link routes, never loopback ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowResolvingNetwork.class)
public class UdpReceiverTest {
    /**
     * Returns the first non-loopback IPv4 interface address with a prefix length from 1 to 30,
     * skipping /0, /31 and /32 subnets. Returns null when there is none, which the test turns into
     * an assertion failure.
     */
    private static InterfaceAddress lanAddress() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : nic.getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address && !a.getAddress().isLoopbackAddress()
                        && a.getNetworkPrefixLength() > 0 && a.getNetworkPrefixLength() < 31) {
                    return a;
                }
            }
        }
        return null;
    }

    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds in all, because the socket
        // opens and parsing happens asynchronously. The final check asserts with the label, so a
        // timeout fails the test instead of passing silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void datagramReachesTheParserUnlessATrustedSenderIsSet() throws Exception {
        InterfaceAddress lan = lanAddress();
        assertNotNull("no LAN address", lan);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(7);
        // Removing Robolectric's default networks first makes this Wi-Fi network, with id 7, the
        // only one registered.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties links = new LinkProperties();
        // The route's prefix is the LAN address with its own prefix length; a /24 address, for
        // example, covers every host sharing its first three bytes. No gateway or interface is
        // given.
        links.addRoute(new RouteInfo(new IpPrefix(lan.getAddress(), lan.getNetworkPrefixLength()), null, null, RouteInfo.RTN_UNICAST));
        shadowOf(cm).setLinkProperties(wifi, links);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        NmeaParser parser = new NmeaParser();
        UdpReceiver receiver = new UdpReceiver(activity, parser, new NewsFeed(activity, 1L));
        int port;
        // A throwaway socket finds a free port, and closing it releases that port before listen
        // binds it.
        try (DatagramSocket probe = new DatagramSocket()) {
            port = probe.getLocalPort();
        }
        byte[] depth = "$SDDBT,036.1,f,011.0,M,006.0,F*04\r\n".getBytes(StandardCharsets.US_ASCII);
        // Binding to the LAN address on an ephemeral port makes that address the datagram's
        // source, even though the destination is loopback.
        try (DatagramSocket instrument = new DatagramSocket(new InetSocketAddress(lan.getAddress(), 0))) {
            assertTrue(receiver.listen(port, ""));
            // listen returns before the socket is open, so the test waits for the inner session
            // before sending anything.
            await("socket open", () -> receiver.session != null && receiver.session.session != null);
            instrument.send(new DatagramPacket(depth, depth.length, InetAddress.getLoopbackAddress(), port));
            // DBT's metres field reads 011.0, hence 11.0.
            await("depth parsed", () -> parser.snapshot().measurement.value1 == 11.0);
            assertEquals(1L, receiver.acceptedPackets);

            byte[] lan4 = lan.getAddress().getAddress();
            // Builds another host on the same subnet by setting the last byte to 1, or to 2 when
            // it already is 1, so the address always differs from the instrument's.
            lan4[3] = (byte) ((lan4[3] & 0xff) == 1 ? 2 : 1);
            assertTrue(receiver.listen(port, InetAddress.getByAddress(lan4).getHostAddress()));
            await("socket open", () -> receiver.session != null && receiver.session.session != null);
            // Clearing the depth left by the first send means the NaN check below can pass only if
            // the second datagram was not parsed.
            parser.reset();
            instrument.send(new DatagramPacket(depth, depth.length, InetAddress.getLoopbackAddress(), port));
            // The test treats this counter reaching 1 as the signal that the dropped datagram has
            // been handled.
            await("datagram dropped", () -> receiver.session.oversizedCount.get() == 1L);
            assertTrue(Double.isNaN(parser.snapshot().measurement.value1));
            assertEquals(0L, receiver.packetCount);
        } finally {
            // Closing in finally releases the port and the receiver even when an assertion above
            // fails.
            receiver.close();
        }
    }
}
