/*
 * Turns the six-bit armored payload of an AIS sentence into an AisMessage, and keeps the
 * per-source fragment buffers and counters that SentenceTask updates while holding this object's
 * lock. decodePayload maps each character to a 6-bit symbol and wraps the symbols in a BitReader.
 * It then checks the common header, dispatches on the message type and reads each field at a fixed
 * bit offset after a length check for that type. Every rejection returns null instead of throwing.
 * readPos and readSlotInfo hold the coordinate and dimension layouts that several types share.
 */
package app.ais;

import app.geo.LatLng;
import java.util.LinkedHashMap;

/**
 * Per-source AIS state (fragment buffers and counters) and the payload decoder for
 * AIVDM/AIVDO message types 1, 2, 3 (positions), 5 (static), 18, 19 and 24 (part A/B static) and 27.
 */
public final class AisDecoder {
    /**
     * Partial multi-sentence payloads keyed by tag, sequence id, channel and total. Insertion
     * order lets SentenceTask evict the oldest entry once 64 are held.
     */
    public final LinkedHashMap<String, TextBuffer> fragments = new LinkedHashMap<>();
    public long decodedCount;
    public long errorCount;
    /**
     * droppedCount rises together with errorCount when a payload or fragment set exceeds 4096
     * characters or its key is too long.
     */
    public long droppedCount;

    public static AisMessage decodePayload(String payload, int fillBits, boolean ownShip, long timestamp) {
        // Unpack the six-bit armored characters; any invalid character rejects the payload.
        BitReader r = null;
        // An empty payload or fill bits outside 0..5 leave the reader null, so the method returns
        // null below.
        if (payload != null && payload.length() != 0 && fillBits >= 0 && fillBits <= 5) {
            int length = payload.length();
            int[] symbols = new int[length];
            boolean valid = true;
            for (int i = 0; i < payload.length(); i++) {
                char c = payload.charAt(i);
                // Examples: '0' (48) gives 0, 'W' (87) gives 39, '`' (96) gives 40 and 'w' (119)
                // gives 63. Characters below '0' or above 'w' fall outside 0..63, and 'X'..'_'
                // (88..95), between the two ranges, are refused.
                int value = c - 48;
                if (value > 39 && value < 48) {
                    valid = false;
                    break;
                }
                if (value > 40) {
                    value = c - 56;
                }
                if (value < 0 || value > 63) {
                    valid = false;
                    break;
                }
                symbols[i] = value;
            }
            // Fill bits pad the last symbol. For example, 28 symbols with 0 fill give 168 bits,
            // and 1 symbol with 5 fill gives 1 bit.
            int bitCount = length * 6 - fillBits;
            if (valid && bitCount > 0) {
                r = new BitReader();
                r.data = symbols;
                r.bitLength = bitCount;
            }
        }
        // The header needs the type in bits 0-5 and the MMSI in bits 8-37, 38 bits in all.
        if (r == null || !r.inRange(0, 38)) {
            return null; // too short for the common header fields
        }
        int type = (int) r.getBits(0, 6);
        int mmsi = (int) r.getBits(8, 30);
        // A 30-bit field cannot be negative, so this rejects only an MMSI of 0.
        if (mmsi <= 0) {
            return null;
        }
        AisMessage m = new AisMessage(type, mmsi, ownShip, timestamp);
        switch (type) {
            case 1, 2, 3 -> {
                // Each branch checks its own length before reading, so no field read lies past the
                // end.
                if (!r.inRange(0, 143)) {
                    return null;
                }
                m.navStatus = (int) r.getBits(38, 4);
                long sog = r.getBits(50, 10);
                // Speed is in tenths, so raw 123 gives 12.3. A raw value of 1023 marks the speed
                // as unknown (NaN).
                m.speed = sog >= 1023 ? Double.NaN : sog / 10.0;
                // Longitude is 28 signed bits from bit 61 and latitude is 27 bits from bit 89,
                // both in 1/600000 of a degree.
                m.position = readPos(r, 61, 89, 28, 27, 600000.0);
                long cog = r.getBits(116, 12);
                // Course is in tenths, so raw 2745 gives 274.5, and 3600 or more is NaN. Heading
                // is in whole degrees, and 360 or more, such as 511, is NaN.
                m.course = cog >= 3600 ? Double.NaN : cog / 10.0;
                long hdg = r.getBits(128, 9);
                m.heading = hdg >= 360 ? Double.NaN : hdg;
            }
            // Uses the type 1-3 fields shifted four bits earlier, with no navigation status.
            case 18 -> {
                if (!r.inRange(0, 139)) {
                    return null;
                }
                long sog = r.getBits(46, 10);
                m.speed = sog >= 1023 ? Double.NaN : sog / 10.0;
                m.position = readPos(r, 57, 85, 28, 27, 600000.0);
                long cog = r.getBits(112, 12);
                m.course = cog >= 3600 ? Double.NaN : cog / 10.0;
                long hdg = r.getBits(124, 9);
                m.heading = hdg >= 360 ? Double.NaN : hdg;
            }
            case 19 -> {
                if (!r.inRange(0, 301)) {
                    return null;
                }
                long sog = r.getBits(46, 10);
                m.speed = sog >= 1023 ? Double.NaN : sog / 10.0;
                m.position = readPos(r, 57, 85, 28, 27, 600000.0);
                long cog = r.getBits(112, 12);
                m.course = cog >= 3600 ? Double.NaN : cog / 10.0;
                long hdg = r.getBits(124, 9);
                m.heading = hdg >= 360 ? Double.NaN : hdg;
                // Adds a 20-character name (120 bits of 6-bit text), an 8-bit code kept in
                // destinationCode, and the dimension block at bit 271.
                m.name = r.getSixBitText(143, 120);
                m.destinationCode = (int) r.getBits(263, 8);
                readSlotInfo(m, r, 271);
            }
            case 5 -> {
                if (!r.inRange(0, 424)) {
                    return null;
                }
                m.imo = r.getBits(40, 30);
                m.callsign = r.getSixBitText(70, 42);
                m.name = r.getSixBitText(112, 120);
                m.destinationCode = (int) r.getBits(232, 8);
                readSlotInfo(m, r, 240);
                m.shipType = (int) r.getBits(274, 4);
                m.etaMonth = (int) r.getBits(278, 5);
                m.rateOfTurn = (int) r.getBits(283, 5);
                m.positionAccuracy = (int) r.getBits(288, 6);
                long draught = r.getBits(294, 8);
                // A raw draught of 0 means unknown, and 52 gives 5.2.
                m.draught = draught == 0 ? Double.NaN : draught / 10.0;
                m.destination = r.getSixBitText(302, 120);
            }
            case 24 -> {
                if (!r.inRange(0, 40)) {
                    return null;
                }
                // Part 0 carries the name and part 1 the code, callsign and dimensions. Parts 2
                // and 3 are rejected.
                int part = (int) r.getBits(38, 2);
                if (part == 0) {
                    if (!r.inRange(40, 120)) {
                        return null;
                    }
                    m.name = r.getSixBitText(40, 120);
                } else if (part == 1) {
                    if (!r.inRange(40, 122)) {
                        return null;
                    }
                    m.destinationCode = (int) r.getBits(40, 8);
                    m.callsign = r.getSixBitText(90, 42);
                    // readSlotInfo checks its own 30 bits, so a short part B leaves the dimensions
                    // unset.
                    readSlotInfo(m, r, 132);
                } else {
                    return null;
                }
            }
            case 27 -> {
                if (!r.inRange(0, 96)) {
                    return null;
                }
                m.navStatus = (int) r.getBits(40, 4);
                // Coordinates are 18 and 17 bits in tenths of a minute, so raw 600 gives 1 degree.
                // Speed is in whole knots with 63 as unknown, and course is in whole degrees with
                // 511 as unknown.
                m.position = readPos(r, 44, 62, 18, 17, 600.0);
                long sog = r.getBits(79, 6);
                m.speed = sog == 63 ? Double.NaN : sog;
                long cog = r.getBits(85, 9);
                m.course = cog == 511 ? Double.NaN : cog;
            }
            // Any other type gives null, which SentenceTask counts as an error.
            default -> {
                return null;
            }
        }
        return new AisMessage(m);
    }

    /** Reads signed longitude and latitude fields; null when they are out of range. */
    public static LatLng readPos(BitReader r, int lonStart, int latStart, int lonBits, int latBits, double divisor) {
        // Negative raw values give west and south. A longitude of 181 degrees (raw 108600000 at
        // divisor 600000) fails the 180 check below and gives null, as does a latitude of 91.
        double lon = r.getSignedBits(lonStart, lonBits) / divisor;
        double lat = r.getSignedBits(latStart, latBits) / divisor;
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    /**
     * Reads bow and stern as 9 bits each, then port and starboard as 6 bits each, from 30
     * consecutive bits. If those bits are not present, the message keeps the dimensions it already
     * had.
     */
    public static void readSlotInfo(AisMessage m, BitReader r, int start) {
        if (!r.inRange(start, 30)) {
            return;
        }
        m.dimensionBow = (int) r.getBits(start, 9);
        m.dimensionStern = (int) r.getBits(start + 9, 9);
        m.dimensionPort = (int) r.getBits(start + 18, 6);
        m.dimensionStarboard = (int) r.getBits(start + 24, 6);
    }
}
