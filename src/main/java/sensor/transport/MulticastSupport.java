/*
 * Shares one Wi-Fi multicast lock and a lease counter across the process, and tests whether an
 * address lies in a usable local subnet. acquire creates the lock and a shared ChartReader on
 * first use; the reader's position counts open leases, and TransportLease.close decrements it.
 * matchesPrefix drops unusable addresses, then looks for a prefix containing the address. For IPv4
 * prefixes shorter than /31, it also excludes the all-zero and all-ones host addresses.
 */
package sensor.transport;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.actions.TrackFileFilter;

import app.route.ChartReader;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public abstract class MulticastSupport {

    /**
     * Guards the lazy creation of sharedTransport and multicastLock.
     */
    public static final Object LOCK = new Object();
    public static ChartReader sharedTransport;
    public static WifiManager.MulticastLock multicastLock;

    /**
     * A null context and a missing Wi-Fi service fail with the same IOException message.
     */
    public static TransportLease acquire(final Context context) throws IOException {
        if (context == null) {
            throw new IOException("SENSOR_MULTICAST_LOCK_UNAVAILABLE");
        }
        synchronized (LOCK) {
            if (sharedTransport == null) {
                final Context applicationContext = context.getApplicationContext();
                final WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    throw new IOException("SENSOR_MULTICAST_LOCK_UNAVAILABLE");
                }
                multicastLock = wifiManager.createMulticastLock("NorthwindSensorTransport");
                // With reference counting off, a single release frees the lock however many times
                // it was acquired, so leases are counted through position instead.
                multicastLock.setReferenceCounted(false);
                sharedTransport = new ChartReader(new TrackFileFilter(12), new TrackFileFilter(13));
            }
            // Locks are nested LOCK then the shared object; TransportLease.close takes only the
            // inner lock, so the two paths cannot acquire the locks in opposite orders.
            final ChartReader lock = sharedTransport;
            synchronized (lock) {
                // Only the step from zero to one lease calls acquireWakeLock on data; for example,
                // three acquires leave position at 3 after a single call.
                if (lock.position == 0) {
                    ((TrackFileFilter) lock.data).acquireWakeLock();
                }
                lock.position++;
                return new TransportLease(lock);
            }
        }
    }

    /**
     * Returns true only for a unicast address that falls inside at least one usable prefix; a null
     * or empty list gives false.
     */
    public static boolean matchesPrefix(final InetAddress address, final List<NetworkPrefix> prefixes) {
        if (address == null
            || address.isAnyLocalAddress()
            || address.isLoopbackAddress()
            || address.isMulticastAddress()) {
            return false;
        }
        final byte[] address4 = address.getAddress();
        if (address4.length == 4) {
            final int first = address4[0] & 0xff;
            // IPv4 addresses whose first octet is 0, or 224 and above, are rejected, for example
            // 239.1.2.3.
            if (first == 0 || first >= 224) {
                return false;
            }
        } else if (address4.length != 16) {
            return false;
        }
        if (prefixes != null) {
            for (final NetworkPrefix prefix : prefixes) {
                // Skips prefixes that are null, flagged linkLocal or siteLocal, of zero length,
                // missing an address, or of the other address family.
                if (prefix == null
                    || prefix.linkLocal
                    || prefix.siteLocal
                    || prefix.prefixLength <= 0
                    || prefix.prefixAddress == null
                    || address.getAddress().length != prefix.prefixAddress.getAddress().length) {
                    continue;
                }
                final byte[] candidate = address.getAddress();
                final byte[] network = prefix.prefixAddress.getAddress();
                if (candidate.length != network.length) {
                    continue;
                }
                final int bits = prefix.prefixLength;
                if (bits < 0 || bits > candidate.length * 8) {
                    continue;
                }
                boolean sameNetwork = true;
                // Whole bytes are compared first, then the leftover bits under a mask; for
                // example, /20 compares 2 full bytes, then the high 4 bits with mask 0xF0.
                final int fullBytes = bits / 8;
                for (int byteIndex = 0; byteIndex < fullBytes; byteIndex++) {
                    if (candidate[byteIndex] != network[byteIndex]) {
                        sameNetwork = false;
                        break;
                    }
                }
                final int remainingBits = bits % 8;
                if (sameNetwork && remainingBits != 0) {
                    final int mask = (0xff << (8 - remainingBits)) & 0xff;
                    sameNetwork = (candidate[fullBytes] & mask) == (network[fullBytes] & mask);
                }
                if (!sameNetwork) {
                    continue;
                }
                final byte[] bytes = address.getAddress();
                if (bytes.length == 4 && bits < 31) {
                    // Each byte is masked with 0xff and the result built in a long, so bytes with
                    // the high bit set don't turn negative.
                    final long value = ((long) (bytes[0] & 0xff) << 24)
                        | ((long) (bytes[1] & 0xff) << 16)
                        | ((long) (bytes[2] & 0xff) << 8)
                        | (bytes[3] & 0xff);
                    final long hostMask = (1L << (32 - bits)) - 1L;
                    final long host = value & hostMask;
                    if (host == 0L || host == hostMask) {
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
