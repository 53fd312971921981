/*
 * Builds an immutable transport configuration from the fields of a WeakLruCache. It fixes a 1000
 * ms timeout, a queue capacity of 8 and a retry limit of 1, then validates the rest, throwing
 * IllegalArgumentException named after the first bad field. Mode 2 also requires a nonzero local
 * port, a group host and a group port; the expected peer host is optional in every mode.
 */
package sensor.transport;

import app.chart.cache.WeakLruCache;

/** Validated immutable transport configuration. */
public final class TransportConfig {

    public final int mode;
    public final int localPort;
    public final String multicastGroupHost;
    public final int multicastGroupPort;
    public final String expectedPeerHost;
    public final int timeoutMillis;
    public final int queueCapacity;
    public final int maxDatagramBytes;
    public final int retryLimit;

    public TransportConfig(final WeakLruCache configuration) {
        mode = configuration.capacity;
        localPort = configuration.hits;
        // A missing group host becomes empty, which fails validation only in mode 2.
        multicastGroupHost = configuration.map != null
            ? ((String) configuration.map).trim()
            : "";
        multicastGroupPort = configuration.misses;
        // order has no null fallback, so it must hold a String; trim removes surrounding blanks
        // before validation.
        expectedPeerHost = ((String) configuration.order).trim();
        timeoutMillis = 1000;
        queueCapacity = 8;
        maxDatagramBytes = configuration.evictions;
        retryLimit = 1;
        // The local port must be 0 to 65535; 0 is rejected only in mode 2.
        if (localPort < 0 || localPort > 65535
            || (mode == 2 && localPort == 0)) {
            throw new IllegalArgumentException("localPort");
        }
        if (mode == 2) {
            validateHost(multicastGroupHost, "multicastGroupHost");
            if (multicastGroupPort < 1
                || multicastGroupPort > 65535) {
                throw new IllegalArgumentException("multicastGroupPort");
            }
        }
        // An empty peer host means none is expected; any other value must pass validateHost.
        if (expectedPeerHost.length() != 0) {
            validateHost(expectedPeerHost, "expectedPeerHost");
        }
        if (maxDatagramBytes < 1 || maxDatagramBytes > 65507) {
            throw new IllegalArgumentException("maxDatagramBytes");
        }
    }

    /**
     * Rejects an empty host, one longer than 253 characters, or one containing a control or
     * whitespace character; no further syntax is checked.
     */
    public static void validateHost(final String host, final String field) {
        if (host.length() == 0 || host.length() > 253) {
            throw new IllegalArgumentException(field);
        }
        for (int i = 0; i < host.length(); i++) {
            final char value = host.charAt(i);
            if (Character.isISOControl(value) || Character.isWhitespace(value)) {
                throw new IllegalArgumentException(field);
            }
        }
    }

}
