package app.ais;

/** MSB-first bit reader over an array of six-bit values. */
public final class BitReader {
    public int[] data;

    public int bitLength;

    public boolean inRange(int bitPos, int bitCount) {
        // Bits bitPos through bitPos + bitCount - 1 must lie below bitLength.
        return bitPos >= 0 && bitCount >= 0 && bitPos + bitCount <= bitLength;
    }

    /**
     * Reads {@code bitCount} bits MSB-first starting at {@code bitPos}. Out-of-range reads and reads wider
     * than 63 bits return 0.
     */
    public long getBits(int bitPos, int bitCount) {
        // Capping at 63 bits keeps the result non-negative in a long.
        if (!inRange(bitPos, bitCount) || bitCount > 63) {
            return 0;
        }
        long value = 0;
        for (int position = bitPos; position < bitPos + bitCount; position++) {
            // Each element holds six bits. Position 7 reads data[1], bit 4 counted from the low
            // end.
            int bit = data[position / 6] >> (5 - position % 6) & 1;
            value = value << 1 | bit;
        }
        return value;
    }

    /** Like {@link #getBits}, sign-extended as a two's-complement value. */
    public long getSignedBits(int bitPos, int bitCount) {
        long value = getBits(bitPos, bitCount);
        // Example: four bits 1111 read as 15 become 15 - 16 = -1. A 63-bit read is not extended.
        if (bitCount > 0 && bitCount < 63 && (value & 1L << bitCount - 1) != 0) {
            value -= 1L << bitCount;
        }
        return value;
    }

    /** Six-bit character table; {@code '@'} (index 0) is read as a space. */
    private static final String SIXBIT = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_ !\"#$%&'()*+,-./0123456789:;<=>?";

    /** Reads {@code bitCount / 6} six-bit characters, {@code '@'} becoming a space, and trims the result;
     *  an out-of-range or unaligned read yields the empty string. */
    public String getSixBitText(int bitPos, int bitCount) {
        if (!inRange(bitPos, bitCount) || bitCount % 6 != 0) {
            return "";
        }
        StringBuilder out = new StringBuilder(bitCount / 6);
        for (int pos = bitPos; pos < bitPos + bitCount; pos += 6) {
            // A six-bit read is 0 to 63, which always indexes inside the 64-character table.
            char c = SIXBIT.charAt((int) getBits(pos, 6));
            if (c == '@') {
                c = ' ';
            }
            out.append(c);
        }
        // Trimming drops the spaces produced by '@' padding at either end.
        return out.toString().trim();
    }
}
