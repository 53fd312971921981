package license;

import app.actions.IssuerRegistry;
import app.route.CommerceApi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * License issued by the commerce server (restore answer). Layout, big-endian: magic 0-7, version
 * 8, reserved 10, features 12, channel 13, entry count 14, core id 16-31, device binding 32-63,
 * package certificate hash 64-95, valid from 96, issued at 104, expires at 112, signing key id
 * 120-151, then per entry a 16-byte container id, a 2-byte length and the wrapped key, and last a
 * 64-byte raw r||s ECDSA P-256 signature over the label and every byte before it.
 */
public abstract class CommercialLicenseParser {
    public static final byte[] MAGIC = {'L', 'D', 'C', 'L', 'I', 'C', '1', 0};
    public static final byte[] SIGN_LABEL = "LORDEVIO-COMMERCIAL-LICENSE-1".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_SIZE = 152;

    public static boolean hasLicenseMagic(byte[] data) {
        return data != null && data.length >= MAGIC.length
                && Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
    }

    /** The signing key id, read only to pick the keyring; parseLicense verifies the signature. */
    public static byte[] extractCoreDigest(byte[] data) throws IOException {
        if (!hasLicenseMagic(data) || data.length < HEADER_SIZE + 64) {
            throw new IOException("Commercial license is truncated");
        }
        return Arrays.copyOfRange(data, 120, HEADER_SIZE);
    }

    public static Entitlement parseLicense(byte[] data, IssuerRegistry trustedIssuers)
            throws GeneralSecurityException {
        try {
            byte[] signingKeyId = extractCoreDigest(data);
            int signedLength = data.length - 64;
            byte[] signature = Arrays.copyOfRange(data, signedLength, data.length);
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
            if (r.signum() <= 0 || r.compareTo(PremiumLicense.CURVE_ORDER) >= 0 || s.signum() <= 0
                    || s.compareTo(PremiumLicense.CURVE_ORDER.shiftRight(1)) > 0) {
                throw new GeneralSecurityException("Commercial license signature is not canonical");
            }
            PublicKey issuer = trustedIssuers.requireKey("Commercial license", signingKeyId);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(issuer);
            verifier.update(SIGN_LABEL);
            verifier.update(data, 0, signedLength);
            if (!verifier.verify(PremiumLicense.toDerSignature(signature))) {
                throw new GeneralSecurityException("Commercial license signature verification failed");
            }
            // Fields are read only after the signature over them has verified.
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(data, MAGIC.length, signedLength - MAGIC.length));
            int version = input.readUnsignedShort();
            int reserved = input.readUnsignedShort();
            int features = input.readUnsignedByte();
            int channel = input.readUnsignedByte();
            int count = input.readUnsignedShort();
            byte[] coreId = new byte[16];
            byte[] binding = new byte[32];
            byte[] packageCertHash = new byte[32];
            input.readFully(coreId);
            input.readFully(binding);
            input.readFully(packageCertHash);
            long validFrom = input.readLong();
            long issuedAt = input.readLong();
            long expiresAt = input.readLong();
            input.skipBytes(32);
            if (version != 1 || reserved != 0 || count > 128 || validFrom <= 0
                    || expiresAt <= validFrom || issuedAt < validFrom) {
                throw new IOException("Commercial license header is invalid");
            }
            ArrayList entries = new ArrayList(count);
            for (int i = 0; i < count; i++) {
                byte[] containerId = new byte[16];
                input.readFully(containerId);
                int length = input.readUnsignedShort();
                if (length < 128 || length > 1024 || length > input.available()) {
                    throw new IOException("Commercial license entry is invalid");
                }
                byte[] wrapped = new byte[length];
                input.readFully(wrapped);
                entries.add(new KeyPair2(containerId, wrapped));
            }
            if (input.available() != 0) throw new IOException("Unexpected bytes in commercial license");
            return new Entitlement(new EntitlementCore(coreId, validFrom, expiresAt, issuedAt, channel,
                    features, signingKeyId), new CommerceApi(binding, packageCertHash, entries));
        } catch (IOException e) {
            throw new GeneralSecurityException("Commercial license is malformed", e);
        }
    }
}
