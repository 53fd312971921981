/*
 * Signs an enrollment proof with a P-256 key and returns 64 raw bytes: r then s, each 32 bytes
 * big-endian, with s reduced to its low half. signRaw gets a DER signature from the JCA signer and
 * walks it with readDerByte, readDerLength and readDerInteger. These share a one-element position
 * array that each read advances. writeUnsigned32 then packs each value into the output. The curve
 * constants are the public P-256 domain parameters.
 */
package license;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * Canonical raw P-256 ECDSA signatures.
 */
public abstract class EcdsaSignatures {
    /**
     * Prefixed to every message signed by signRaw; a verifier must hash the same label first.
     */
    public static final byte[] ENROLLMENT_PROOF_LABEL =
            "MFD-ENROLLMENT-PROOF-2".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] INSTALLATION_ID_LABEL =
            "MFD-INSTALLATION-ID-2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Group order n: r and s must lie in 1..n-1, and an s above n/2 is replaced by n - s.
     */
    public static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
            16);
    /** P-256 curve domain parameters. */
    public static final BigInteger P256_PRIME = new BigInteger(
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",
            16);
    /**
     * Equal to P256_PRIME minus 3.
     */
    public static final BigInteger P256_A = new BigInteger(
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",
            16);
    public static final BigInteger P256_B = new BigInteger(
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",
            16);
    public static final BigInteger P256_GX = new BigInteger(
            "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",
            16);
    public static final BigInteger P256_GY = new BigInteger(
            "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",
            16);

    /** Signs an enrollment proof as canonical low-S raw IEEE P1363 r||s. */
    public static byte[] signRaw(PrivateKey privateKey, byte[] message) {
        // Any failure, checked or not, leaves through sneakyThrow unchanged, which lets the method
        // declare no exceptions.
        try {
            // throw null raises a NullPointerException for a null message.
            if (message == null) throw null;
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(ENROLLMENT_PROOF_LABEL);
            signer.update(message);
            byte[] der = signer.sign();
            // Single-element array used as a shared cursor that each read helper advances.
            int[] position = new int[]{0};
            if (readDerByte(der, position) != 0x30) {
                throw new IOException("ECDSA signature is not a DER sequence");
            }
            // The sequence length must cover exactly the rest of the array.
            if (readDerLength(der, position) != der.length - position[0]) {
                throw new IOException("ECDSA signature sequence length is invalid");
            }
            // Array initializer elements are evaluated left to right, so r is read before s.
            BigInteger[] values = new BigInteger[] {
                    readDerInteger(der, position),
                    readDerInteger(der, position),
            };
            if (position[0] != der.length) {
                throw new IOException("ECDSA signature has trailing data");
            }
            if (values[0].signum() <= 0 || values[0].compareTo(P256_ORDER) >= 0
                    || values[1].signum() <= 0 || values[1].compareTo(P256_ORDER) >= 0) {
                throw new GeneralSecurityException("ECDSA signature value is outside P-256");
            }
            byte[] raw = new byte[64];
            BigInteger half = P256_ORDER.shiftRight(1);
            // n - s also verifies for the same message, so taking the smaller of the two leaves
            // one encoding per signature; for s = n - 1 the result is 1.
            if (values[1].compareTo(half) > 0) values[1] = P256_ORDER.subtract(values[1]);
            if (values[0].signum() <= 0 || values[0].compareTo(P256_ORDER) >= 0
                    || values[1].signum() <= 0 || values[1].compareTo(P256_ORDER) >= 0) {
                throw new GeneralSecurityException("ECDSA signature value is outside P-256");
            }
            // new byte[64] starts zeroed, and writeUnsigned32 relies on that for its left padding.
            writeUnsigned32(values[0], raw, 0);
            writeUnsigned32(values[1], raw, 32);
            return raw;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the next byte as 0 to 255 and advances the cursor; reading past the end throws
     * IOException.
     */
    public static int readDerByte(byte[] value, int[] position) throws IOException {
        if (position[0] >= value.length) {
            throw new IOException("DER value is truncated");
        }
        return value[position[0]++] & 0xff;
    }

    /**
     * Short-form values below 0x80 are returned directly. The long form allows one or two length
     * bytes and rejects results below 0x80, which the short form could hold. For example, 81 80
     * gives 128, but 81 7F is refused.
     */
    public static int readDerLength(byte[] value, int[] position) throws IOException {
        int first = readDerByte(value, position);
        if (first < 0x80) return first;
        int count = first & 0x7f;
        if (count < 1 || count > 2 || position[0] + count > value.length) {
            throw new IOException("DER length is invalid");
        }
        int result = 0;
        for (int i = 0; i < count; i++) {
            result = (result << 8) | readDerByte(value, position);
        }
        if (result < 0x80) throw new IOException("DER length is not minimally encoded");
        return result;
    }

    /**
     * Accepts tag 2 with 1 to 33 content bytes in minimal two's-complement form and never a
     * negative value; a leading 0x00 is allowed only before a byte with its top bit set. For
     * example, 00 9A is accepted, but 00 1A and 9A are refused.
     */
    public static BigInteger readDerInteger(byte[] value, int[] position) throws IOException {
        if (readDerByte(value, position) != 2) {
            throw new IOException("ECDSA signature value is not an integer");
        }
        int length = readDerLength(value, position);
        if (length < 1 || length > 33 || position[0] + length > value.length) {
            throw new IOException("ECDSA signature integer length is invalid");
        }
        byte[] encoded = Arrays.copyOfRange(
                value, position[0], position[0] + length);
        if ((encoded[0] & 0x80) != 0
                || (length > 1 && encoded[0] == 0 && (encoded[1] & 0x80) == 0)) {
            throw new IOException("ECDSA signature integer is not canonical");
        }
        // The cursor moves past the content only after every check has passed.
        position[0] += length;
        return new BigInteger(encoded);
    }

    /**
     * Writes value right-aligned in 32 bytes at offset and leaves the leading bytes untouched, so
     * target must already be zero there. A value with its top bit set gets a 0x00 sign byte from
     * toByteArray, making 33 bytes, and that byte is skipped. A 31-byte value lands at offset+1.
     */
    public static void writeUnsigned32(BigInteger value, byte[] target, int offset)
            throws GeneralSecurityException {
        byte[] encoded = value.toByteArray();
        int source = encoded.length > 32 && encoded[0] == 0 ? 1 : 0;
        int length = encoded.length - source;
        if (length > 32) {
            throw new GeneralSecurityException("ECDSA signature value exceeds P-256");
        }
        System.arraycopy(encoded, source, target, offset + 32 - length, length);
        // Clears the temporary encoding once it has been copied.
        Arrays.fill(encoded, (byte) 0);
    }

    /** Rethrows any exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
