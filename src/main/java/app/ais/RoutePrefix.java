/*
 * Holds one route's destination prefix together with its gateway and default flags, which
 * connectViaWifi uses to decide whether an address is on-link.
 */
package app.ais;

import java.net.InetAddress;

/**
 * Маршрут сети: адрес и длина префикса назначения, наличие шлюза и признак маршрута по умолчанию.
 */
public final class RoutePrefix {
    public final InetAddress prefixAddress;
    public final int prefixLength;
    public final boolean hasGateway;
    public final boolean isDefault;

    public RoutePrefix(InetAddress prefixAddress, int prefixLength, boolean hasGateway, boolean isDefault) {
        if (prefixAddress == null) {
            throw new IllegalArgumentException("prefixAddress");
        }
        // The prefix length is bounded by the address size: 32 bits for IPv4 and 128 for IPv6.
        int maxLength = prefixAddress.getAddress().length * 8;
        if (prefixLength < 0 || prefixLength > maxLength) {
            throw new IllegalArgumentException("prefixLength");
        }
        this.prefixAddress = prefixAddress;
        this.prefixLength = prefixLength;
        this.hasGateway = hasGateway;
        this.isDefault = isDefault;
    }
}
