/*
 * Loads and verifies a premium license, either from a fixed 224-byte signed binary or, when the
 * commercial magic is present, from a commercial entitlement. load reads at most 4096 bytes and
 * checks the header fields and flag rules. It then requires a canonical ECDSA signature and
 * verifies it, with the issuer key from the registry, over SIGN_TAG followed by the file with its
 * signature bytes zeroed. Callers then check the result against the running app with verifyBinding
 * and verifyChannel. The DER helpers turn the raw 64-byte signature into the form the JCA verifier
 * accepts.
 */
package license;

import app.actions.IssuerRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

public final class PremiumLicense {
   private static final int F_TIME = 0x0004;
   public static final byte[] MAGIC = {'D', 'C', 'P', 'R', 'E', 'M', '1', 0}, SIGN_TAG =
    "LORDEVIO-PREMIUM-SIGN-1".getBytes(StandardCharsets.US_ASCII);
   public static final BigInteger CURVE_ORDER = new BigInteger(
    "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

   /**
    * flags carries channel and binding bits checked by load and verifyChannel; policy may use only
    * its low 4 bits.
    */
   public final int flags, policy;
   public final byte[] deviceId, deviceIdHash, certHash, issuerKey;
   public final long validFrom, issuedAt, expiresAt;

   public PremiumLicense(
    int flags,
    int policy,
    byte[] deviceId,
    byte[] deviceIdHash,
    byte[] certHash,
    long validFrom,
    long issuedAt,
    long expiresAt,
    byte[] issuerKey
   ) {
      this.flags = flags;
      this.policy = policy;
      this.deviceId = deviceId;
      this.deviceIdHash = deviceIdHash;
      this.certHash = certHash;
      this.validFrom = validFrom;
      this.issuedAt = issuedAt;
      this.expiresAt = expiresAt;
      this.issuerKey = issuerKey;
    }

   // Converts a raw r||s signature into an ASN.1 DER sequence.
   public static byte[] toDerSignature(byte[] raw) throws IOException {
      if (raw.length != 64) throw new IOException("Raw ECDSA signature must contain 64 bytes");
      // r comes from bytes 0 to 31 and s from bytes 32 to 63. Each encoded integer is at most 35
      // bytes, so the sequence length is at most 70 and fits the one-byte short form.
      byte[] r = encodeDerInteger(0, raw), s = encodeDerInteger(32, raw), der = new byte[2 + r.length + s.length];
      der[0] = 0x30;
      der[1] = (byte) (r.length + s.length);
      System.arraycopy(r, 0, der, 2, r.length);
      System.arraycopy(s, 0, der, 2 + r.length, s.length);
      return der;
    }

   public static byte[] encodeDerInteger(int offset, byte[] raw) {
      int start = offset, end = offset + 32;
      while (start < offset + 31 && raw[start] == 0) start++;
      // A leading byte with its top bit set gets a 0x00 pad so DER reads the integer as positive:
      // 0x80 followed by 31 bytes gives content length 33.
      int pad = (raw[start] & 0x80) != 0 ? 1 : 0, length = end - start + pad;
      byte[] out = new byte[2 + length];
      out[0] = 0x02;
      out[1] = (byte) length;
      int target = 2;
      if (pad != 0) out[target++] = 0;
      System.arraycopy(raw, start, out, target, end - start);
      return out;
    }

   public static boolean isPremiumFormat(byte[] data) {
      if (CommercialLicenseParser.hasLicenseMagic(data)) return true;
      if (data == null || data.length < MAGIC.length) return false;
      int diff = 0;
      // ORs every byte difference instead of returning at the first mismatch.
      for (int i = 0; i < MAGIC.length; i++) diff |= (data[i] ^ MAGIC[i]) & 0xFF;
      return diff == 0;
    }

   public static PremiumLicense load(File source, IssuerRegistry trustedIssuers)
    throws IOException, GeneralSecurityException {
      if (source == null) throw new NullPointerException("source");
      if (trustedIssuers == null) throw new NullPointerException("trustedIssuers");
      byte[] encoded = readFile(source);
      try {
         // The commercial format is detected first; the fixed-size checks below apply only to the
         // binary format.
         if (CommercialLicenseParser.hasLicenseMagic(encoded)) return fromCommercial(encoded, trustedIssuers);
         // Layout, big-endian: 8-byte magic, version and declared length (2 bytes each), flags and
         // policy (4 each), deviceId 16, deviceIdHash 32, certHash 32, validFrom and expiresAt (8
         // each), issuerKey 32, signature 64 at offset 148, and 12 reserved bytes, totalling 224.
         if (encoded.length != 224) throw new IOException("Premium license size is invalid");
         ByteBuffer input = ByteBuffer.wrap(encoded).order(ByteOrder.BIG_ENDIAN);
         byte[] magic = new byte[MAGIC.length];
         input.get(magic);
         int formatVersion = input.getShort() & 0xFFFF, declaredLength = input.getShort() & 0xFFFF, flags = input.getInt(),
          policy = input.getInt();
         byte[] deviceId = new byte[16], deviceIdHash = new byte[32], certHash =
          new byte[32];
         input.get(deviceId);
         input.get(deviceIdHash);
         input.get(certHash);
         long validFrom = input.getLong(), expiresAt = input.getLong();
         byte[] issuerKey = new byte[32], signature =
          new byte[64], reserved = new byte[12];
         input.get(issuerKey);
         input.get(signature);
         input.get(reserved);
         int reservedBits = 0;
         for (byte b : reserved) reservedBits |= b & 0xFF;
         // Flags may use only the low 13 bits, and policy only the low 4 and must not be zero. The
         // term must be positive and increasing, and every reserved byte must be zero.
         if (!Arrays.equals(magic, MAGIC) || formatVersion != 1 ||
          declaredLength != 224 || (flags & ~0x1FFF) != 0 || (policy & ~0xF) != 0 ||
          policy == 0 || validFrom <= 0 || expiresAt <= validFrom || reservedBits != 0)
          throw new IOException("Premium license header is invalid");
         DeviceLicense.checkPolicy(flags, expiresAt);
         // A set F_TIME bit is refused, and at least one of the bits in 0x42 must be set.
         if ((flags & F_TIME) != 0) throw new GeneralSecurityException(
          "Premium license must have a finite subscription term");
         if ((flags & 0x42) == 0) throw new GeneralSecurityException(
          "Premium license is not bound to an enrolled device");
         BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
          s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
         // r must lie in 1 to CURVE_ORDER-1 and s in 1 to CURVE_ORDER/2, so only the low-s form of
         // a signature is accepted.
         if (r.signum() <= 0 || r.compareTo(CURVE_ORDER) >= 0 || s.signum() <= 0 ||
          s.compareTo(CURVE_ORDER.shiftRight(1)) > 0)
          throw new GeneralSecurityException("Premium license signature is not canonical");
         PublicKey trustedIssuer = trustedIssuers.requireKey("Premium license", issuerKey);
         byte[] signed = encoded.clone();
         // The signature field itself is zeroed in the signed data.
         Arrays.fill(signed, 148, 212, (byte) 0);
         Signature verifier = Signature.getInstance("SHA256withECDSA");
         verifier.initVerify(trustedIssuer);
         // The signed message is SIGN_TAG followed by all 224 file bytes, with the signature range
         // 148 to 211 zeroed.
         verifier.update(SIGN_TAG);
         verifier.update(signed);
         // The raw r||s bytes are rewrapped as DER because the SHA256withECDSA verifier expects a
         // DER sequence.
         if (!verifier.verify(toDerSignature(signature)))
            throw new GeneralSecurityException("Premium license signature verification failed");
         // The binary format carries no issue time, so validFrom is passed as issuedAt as well.
         return new PremiumLicense(flags, policy, deviceId, deviceIdHash, certHash, validFrom, validFrom, expiresAt,
          issuerKey);
      } finally {
         // Wipes the read bytes whether parsing succeeds or throws.
         Arrays.fill(encoded, (byte) 0);
      }
    }

   public static PremiumLicense fromCommercial(byte[] encoded, IssuerRegistry trustedIssuers)
    throws GeneralSecurityException {
      Entitlement e =
       CommercialLicenseParser.parseLicense(encoded, trustedIssuers);
      // Only an entitlement with features equal to 2 and no key-pair entries is accepted as
      // premium.
      if (e.features != 2 || !e.entries.isEmpty())
         throw new GeneralSecurityException("Commercial entitlement is not a premium license");
      // Commercial channels 1, 2 and 3 map to flag bits 0x0008, 0x0020 and 0x1000; any other
      // channel is refused.
      int policyChannel = switch (e.channel) {
         case 1 -> 0x0008;
         case 2 -> 0x0020;
         case 3 -> 0x1000;
         default -> throw new GeneralSecurityException("Commercial distribution channel is unsupported");
      };
      // The result always has flag 0x0040 and policy 15. Argument order matters: signatureKey
      // fills deviceId, certHash fills deviceIdHash, proofKey fills certHash and the entitlement's
      // deviceId fills issuerKey.
      return new PremiumLicense(policyChannel | 0x0040, 15, e.signatureKey.clone(), e.certHash.clone(),
       e.proofKey.clone(), e.validFrom, e.issuedAt, e.validUntil, e.deviceId.clone());
    }

   public static byte[] readFile(File source) throws IOException {
      long length = source.length();
      // Files over 4096 bytes are refused before any read; the loop then fills exactly the length
      // reported.
      if (length < 0 || length > 4096) throw new IOException("Premium license exceeds the size limit");
      byte[] out = new byte[(int) length];
      try (FileInputStream input = new FileInputStream(source)) {
         int read = 0;
         while (read < out.length) {
            int next = input.read(out, read, out.length - read);
            if (next < 0) throw new IOException("Premium license is truncated");
            read += next;
         }
         // A byte past the expected end means the file grew after length() was taken, so the read
         // is rejected.
         if (input.read() >= 0) throw new IOException("Premium license changed while reading");
      }
      return out;
   }

   public static void requireHash32(String name, byte[] value) {
      if (value == null || value.length != 32) throw new IllegalArgumentException(
       name.concat(" must contain exactly 32 bytes"));
   }

   /**
    * Checks, in order, the device hash, that at least one certificate hash matches, the time
    * window and the hardware requirement, and throws on the first failure. Every certificate hash
    * must be 32 bytes, and all of them are compared even after a match.
    */
   public final void verifyBinding(byte[] actualDeviceId, List certHashes, long now, boolean requireHardware)
    throws GeneralSecurityException {
      requireHash32("device binding id", actualDeviceId);
      // MessageDigest.isEqual does not stop at the first differing byte.
      if (!MessageDigest.isEqual(deviceIdHash, actualDeviceId))
         throw new GeneralSecurityException("Premium license belongs to a different device");
      if (certHashes == null || certHashes.isEmpty())
         throw new GeneralSecurityException("Application signing certificate is unavailable");
      boolean signingMatches = false;
      for (byte[] actualCert : (List<byte[]>) certHashes) {
         requireHash32("package certificate hash", actualCert);
         signingMatches |= MessageDigest.isEqual(certHash, actualCert);
      }
      if (!signingMatches)
         throw new GeneralSecurityException("Premium license belongs to a differently signed application");
      // Allows a tolerance of 300000 before issuedAt: with issuedAt 1000000, a now of 700000
      // passes and 699999 fails. Expiry has no tolerance, though now equal to expiresAt still
      // passes.
      if (now < issuedAt - 300000L)
         throw new GeneralSecurityException("Premium license is not valid yet");
      if (now > expiresAt) throw new GeneralSecurityException("Premium license has expired");
      // When flag bit 0x1 is set, the caller must pass requireHardware as true.
      if ((flags & 1) != 0 && !requireHardware)
         throw new GeneralSecurityException("Premium license requires a hardware-backed device key");
    }

   public final void verifyChannel() throws GeneralSecurityException {
      // Masks bits 0x0008, 0x0010, 0x0020 and 0x1000 and passes only when 0x0020 alone among them
      // is set, as for a commercial channel-2 license.
      int selected = flags & 0x1038;
      if (Integer.bitCount(32) > 1 || selected != 32)
         throw new GeneralSecurityException("Premium license belongs to a different distribution channel");
    }
}
