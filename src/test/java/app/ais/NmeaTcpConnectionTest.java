/*
 * Feeds NMEA lines through a real loopback socket into NmeaTcpConnection.readNmeaLines, then
 * checks that the AIS sentences reach the vessel registry and the heading sentence reaches the
 * NMEA parser. The generation and current session are set by hand to match the session handed to
 * the read loop.
 */
package app.ais;

import static org.junit.Assert.assertEquals;

import app.fix.NmeaParser;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.lordevio.navigation.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NmeaTcpConnectionTest {
    @Test
    public void aisLinesFromTheInstrumentBecomeVessels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        VesselRegistry registry = new VesselRegistry();
        NmeaParser parser = new NmeaParser();
        NmeaTcpConnection connection = new NmeaTcpConnection(activity, registry, parser, null);
        SourceState session = new SourceState(1);
        // Generation 1 is enabled and made to match the SourceState built with 1, which is also
        // the session passed to readNmeaLines.
        connection.generation.index = 1;
        connection.generation.enabled = true;
        connection.currentSession = session;
        String lines = "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C\r\n"
                + "!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C\r\n"
                + "!AIVDM,2,2,1,A,88888888880,2*25\r\n"
                + "$HEHDT,274.07,T*19\r\n";
        // Port 0 picks a free loopback port with a backlog of 1; the accepted socket acts as the
        // instrument side.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket instrument = server.accept()) {
            // Closing the instrument's stream after writing sends end of stream, so the read loop
            // can return after the last line.
            try (OutputStream out = instrument.getOutputStream()) {
                out.write(lines.getBytes(StandardCharsets.US_ASCII));
            }
            connection.readNmeaLines(session, socket);
        }
        // The first vessel is published at once; later ones wait for the next publish, 250 ms on.
        assertEquals(1, registry.snapshot.size());
        // Both vessels are in the registry map even though only one is in the published snapshot.
        assertEquals(2, registry.vessels.size());
        VesselSnapshot moving = registry.vessels.get(477553000).snapshot;
        assertEquals(47.582833, moving.position.lat, 1e-6);
        assertEquals(-122.345833, moving.position.lng, 1e-6);
        VesselSnapshot named = registry.vessels.get(351759000).snapshot;
        assertEquals("EVER DIADEM", named.shipName);
        assertEquals("NEW YORK", named.destination);
        assertEquals(2L, connection.lastWriteMillis);
        // The $HEHDT sentence sets the parser's true heading to 274.07.
        assertEquals(274.07, parser.snapshot().coordinates.trueHeading, 1e-9);
        connection.close();
    }
}
