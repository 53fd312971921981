/*
 * Decodes AIS payloads directly and merges each result into a vessel registry, then checks the
 * published snapshot. merge does the registry bookkeeping: find or create the state for the
 * message's MMSI, update it, then publish a snapshot stamped with the message time. A second test
 * checks that malformed payloads decode to null.
 */
package app.ais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Payloads of "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C" and of the two fragments
 * "!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C" and
 * "!AIVDM,2,2,1,A,88888888880,2*25", merged into the registry as SentenceTask merges them.
 */
@RunWith(RobolectricTestRunner.class)
public class AisDecoderTest {
    private final VesselRegistry registry = new VesselRegistry();

    private void merge(AisMessage message) {
        // A vessel state is created on the first message for an MMSI and reused for later ones.
        VesselState state = registry.vessels.get(message.mmsi);
        if (state == null) {
            state = new VesselState(message.mmsi);
            registry.vessels.put(message.mmsi, state);
        }
        state.update(message);
        // Publishing after every merge means the final snapshot holds both vessels.
        registry.publishSnapshot(message.timestamp);
    }

    @Test
    public void positionAndStaticReportsBecomeVessels() {
        merge(AisDecoder.decodePayload("177KQJ5000G?tO`K>RA1wUbN0TKH", 0, false, 1000L));
        // The two fragment payloads are joined into one string, and the fill bits 2 come from the
        // last fragment.
        merge(AisDecoder.decodePayload(
                "55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8" + "88888888880", 2, false, 2000L));

        assertEquals(2, registry.snapshot.size());
        // The position-report vessel sits at index 1 and the static-report vessel at index 0.
        VesselSnapshot moving = registry.snapshot.get(1);
        assertEquals(477553000, moving.mmsi);
        assertEquals(47.582833, moving.position.lat, 1e-6);
        assertEquals(-122.345833, moving.position.lng, 1e-6);
        assertEquals(51.0, moving.courseOverGround, 1e-9);
        assertEquals(181.0, moving.heading, 1e-9);
        assertFalse(moving.classB);
        VesselSnapshot named = registry.snapshot.get(0);
        assertEquals(351759000, named.mmsi);
        assertEquals("EVER DIADEM", named.shipName);
        assertEquals("3FOF8", named.callSign);
        assertEquals("NEW YORK", named.destination);
        assertEquals(9134270L, named.imo);
        assertEquals(70, named.shipType);
        assertEquals(12.2, named.draught, 1e-9);
        // A static report carries no position, so this vessel has none.
        assertNull(named.position);
    }

    @Test
    public void malformedPayloadsAreRefused() {
        // A character outside the six-bit armoring, fill bits above 5, and a static report cut short.
        assertNull(AisDecoder.decodePayload("177KQJ5000G?tO`K>RA1wUbN0TK~", 0, false, 1L));
        assertNull(AisDecoder.decodePayload("177KQJ5000G?tO`K>RA1wUbN0TKH", 6, false, 1L));
        assertNull(AisDecoder.decodePayload("55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8", 0, false, 1L));
    }
}
