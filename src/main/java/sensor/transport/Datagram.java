/*
 * Holds a private copy of one received payload slice together with its receive time, after
 * checking the slice bounds.
 */
package sensor.transport;

import java.net.InetSocketAddress;
import java.util.Arrays;

/** One validated datagram copied by value into bounded queue ownership. */
public final class Datagram {

    public final byte[] payload;
    public final long receivedAtMillis;

    public Datagram(
        final byte[] source,
        final int offset,
        final int length,
        final InetSocketAddress sender,
        final long elapsedMillis
    ) {
        // Testing offset > source.length - length avoids the int overflow that offset + length
        // could cause; for example, offset 95 and length 10 on a 100-byte source fail, because 95
        // > 90.
        if (offset < 0
            || length < 0
            || offset > source.length - length
            || length > 65507) {
            throw new IllegalArgumentException("payload");
        }
        payload = Arrays.copyOfRange(source, offset, offset + length);
        receivedAtMillis = elapsedMillis;
    }

}
