/*
 * An immutable address and prefix-length pair, plus two flags that MulticastSupport uses to skip
 * prefixes.
 */
package sensor.transport;

import java.net.InetAddress;

/** Network address prefix used to match local subnets. */
public final class NetworkPrefix {

    public final InetAddress prefixAddress;
    public final int prefixLength;
    public final boolean linkLocal;
    public final boolean siteLocal;

    public NetworkPrefix(
        final InetAddress address,
        final int bits,
        final boolean global,
        final boolean site
    ) {
        // A null address is rejected before getAddress is called. The length is bounded by the
        // address size: 0 to 32 bits for IPv4, 0 to 128 for IPv6.
        if (address == null) {
            throw new IllegalArgumentException("prefixAddress");
        }
        final int maximum = address.getAddress().length * 8;
        if (bits < 0 || bits > maximum) {
            throw new IllegalArgumentException("prefixLength");
        }
        prefixAddress = address;
        prefixLength = bits;
        // linkLocal takes the third constructor argument and siteLocal the fourth.
        linkLocal = global;
        siteLocal = site;
    }

}
