/*
 * Parses and verifies a binary delegation certificate signed by a key held in an IssuerRegistry,
 * then checks map and premium licenses against the limits it grants. loadFile reads the whole file
 * and hands the bytes to parse. parse validates the fixed 176-byte header and policy, decodes and
 * checks the delegate's EC public key, collects unique 16-byte container ids, and verifies the
 * trailing 64-byte r||s signature with the parent key. The returned object holds the granted
 * feature bit, extra flag bits, time limits and container allowlist, which checkMapLicense and
 * checkPremiumLicense enforce through the shared checkLicense.
 */
package license;

import app.actions.IssuerRegistry;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Offline certificate delegating license issuance authority from a root issuer key. */
public final class DelegatedIssuer {
  public static final byte[] magic = {'D', 'C', 'I', 'S', 'S', '1', 0, 0};
  public static final byte[] signatureContext = "ACMEMAPS-DELEGATED-ISSUER-1".getBytes(StandardCharsets.US_ASCII);
  /**
   * Upper bound for r, and for s after halving, in the canonical-signature check in parse.
   */
  public static final BigInteger curveOrder =
      new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
  /**
   * Exactly one bit inside mask 0x1038; checkLicense requires a license's bits under that mask to
   * equal it.
   */
  public final int features;
  /**
   * Only the low four bits may be set; premium license policy bits must be a subset of these.
   */
  public final int extraFlags;
  public final byte[] ownerId;
  public final byte[] keyId;
  public final long validFrom;
  public final long validUntil;
  public final long maxDuration;
  public final long maxExpiry;
  public final PublicKey publicKey;
  /**
   * Raw 16-byte container ids, unique by content, that map licenses may reference.
   */
  public final ArrayList containers;

  public DelegatedIssuer(int features, int extraFlags, byte[] ownerId, byte[] keyId, long notBefore, long notAfter,
                         long maxDuration, long maxExpiry, PublicKey key, ArrayList containers) {
    this.features = features;
    this.extraFlags = extraFlags;
    this.ownerId = ownerId;
    this.keyId = keyId;
    this.validFrom = notBefore;
    this.validUntil = notAfter;
    this.maxDuration = maxDuration;
    this.maxExpiry = maxExpiry;
    this.publicKey = key;
    this.containers = containers;
  }

  /**
   * Zeroes each id before clearing, so ids already collected do not linger when parse fails
   * partway.
   */
  public static void wipeContainers(ArrayList containers) {
    for (Object container : containers) Arrays.fill((byte[]) container, (byte) 0);
    containers.clear();
  }

  /**
   * Turns a fixed-width unsigned big-endian value into DER INTEGER content: it strips leading
   * zeros but keeps at least one byte, then prepends 0x00 if the top bit is set. For example, 00
   * 00 85 ... (32 bytes) gives offset 2 and pad 1, so 31 bytes result. The input is wiped, so
   * callers pass a copy.
   */
  public static byte[] toDerInteger(byte[] unsigned) {
    int offset = 0;
    while (offset < unsigned.length - 1 && unsigned[offset] == 0) offset++;
    int pad = (unsigned[offset] & 0x80) != 0 ? 1 : 0;
    byte[] der = new byte[unsigned.length - offset + pad];
    System.arraycopy(unsigned, offset, der, pad, unsigned.length - offset);
    Arrays.fill(unsigned, (byte) 0);
    return der;
  }

  public static DelegatedIssuer parse(byte[] bytes, IssuerRegistry root) throws IOException, GeneralSecurityException {
    // 304 is the smallest valid size: a 176-byte header, a 64-byte key and a 64-byte signature,
    // with no containers.
    if (bytes.length < 304 || bytes.length > 8192 || root == null)
      throw new IOException("Delegated issuer certificate is invalid");
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
    byte[] incomingMagic = new byte[8];
    buffer.get(incomingMagic);
    int version = buffer.getShort() & 0xffff;
    int headerLength = buffer.getShort() & 0xffff;
    int features = buffer.getInt();
    int extraFlags = buffer.getInt();
    byte[] ownerId = new byte[16]; buffer.get(ownerId);
    byte[] keyId = new byte[32]; buffer.get(keyId);
    // 32 bytes are skipped and not checked or covered by any field.
    buffer.get(new byte[32]);
    long notBefore = buffer.getLong();
    long notAfter = buffer.getLong();
    long maxExpiry = buffer.getLong();
    int containerCount = buffer.getShort() & 0xffff;
    int publicKeyLength = buffer.getShort() & 0xffff;
    byte[] parentKeyId = new byte[32]; buffer.get(parentKeyId);
    long maxDuration = buffer.getLong();
    byte[] reserved = new byte[8]; buffer.get(reserved);
    // Times are in milliseconds: the validity window may span at most 366 days, and both the
    // license duration and the extension of maxExpiry past notAfter at most 1830 days. A
    // certificate must grant containers or extra flags.
    if (notBefore <= 0 || notAfter <= notBefore || notAfter - notBefore > 366L * 86_400_000L
        || maxDuration <= 0 || maxDuration > 1830L * 86_400_000L
        || maxExpiry < notAfter || maxExpiry - notAfter > 1830L * 86_400_000L
        || Integer.bitCount(features) != 1 || (features & ~0x1038) != 0
        || (extraFlags & ~0xf) != 0 || containerCount < 0 || containerCount > 128
        || (containerCount == 0 && extraFlags == 0))
      throw new IllegalArgumentException("Delegated issuer policy is invalid");
    // Total length must match exactly. For example, a 91-byte key and 2 containers need 176 + 91 +
    // 32 + 64 = 363 bytes, which also guarantees the later reads stay in bounds.
    int expectedLength = 176 + publicKeyLength + 16 * containerCount + 64;
    int nonZeroReserved = 0;
    for (byte b : reserved) nonZeroReserved |= b & 0xff;
    if (!MessageDigest.isEqual(incomingMagic, magic) || version != 1 || headerLength != 176
        || nonZeroReserved != 0 || publicKeyLength < 64 || publicKeyLength > 512
        || expectedLength != bytes.length)
      throw new IOException("Delegated issuer certificate header is invalid");
    byte[] keyBytes = new byte[publicKeyLength]; buffer.get(keyBytes);
    PublicKey key;
    try {
      key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(keyBytes));
      // Construction is used as an extra acceptance check of the key; any failure there or in
      // decoding becomes a GeneralSecurityException.
      new IssuerRegistry(Collections.singletonList(key));
    } catch (Exception e) {
      throw new GeneralSecurityException("Delegated issuer public key is invalid", e);
    }
    // keyId must be the SHA-256 of the encoded key, which is what licenses name as their signer.
    if (!MessageDigest.isEqual(keyId, MessageDigest.getInstance("SHA-256").digest(key.getEncoded())))
      throw new GeneralSecurityException("Delegated issuer key id does not match public key");
    ArrayList containers = new ArrayList(containerCount);
    HashSet seen = new HashSet();
    for (int i = 0; i < containerCount; i++) {
      byte[] containerId = new byte[16]; buffer.get(containerId);
      // Byte arrays compare by identity, so each id is turned into an uppercase hex string for the
      // duplicate set; for example, bytes 0A FF give "0AFF".
      char[] hash = "0123456789ABCDEF".toCharArray(), text = new char[32];
      for (int j = 0; j < 16; j++) {
        int value = containerId[j] & 0xff; text[j * 2] = hash[value >>> 4]; text[j * 2 + 1] = hash[value & 15];
      }
      if (!seen.add(new String(text))) { wipeContainers(containers); throw new IOException("Delegated issuer contains duplicate containers"); }
      containers.add(containerId);
    }
    byte[] raw = new byte[64]; buffer.get(raw);
    if (buffer.hasRemaining()) {
      wipeContainers(containers);
      throw new GeneralSecurityException("Delegated issuer signature is not canonical");
    }
    BigInteger r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32));
    BigInteger s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64));
    // Rejects zero or out-of-range r and any s above half the order, so each signature has one
    // accepted form.
    if (r.signum() <= 0 || r.compareTo(curveOrder) >= 0 || s.signum() <= 0 || s.compareTo(curveOrder.shiftRight(1)) > 0) {
      wipeContainers(containers);
      throw new GeneralSecurityException("Delegated issuer signature is not canonical");
    }
    PublicKey parent = root.requireKey("Delegated issuer certificate", parentKeyId);
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(parent);
    verifier.update(signatureContext);
    // The signed data is the context string followed by every byte except the 64-byte signature.
    verifier.update(bytes, 0, bytes.length - 64);
    // The signature API expects a DER SEQUENCE of two INTEGERs, so the raw r and s are re-encoded
    // here.
    byte[] rDer = toDerInteger(Arrays.copyOfRange(raw, 0, 32));
    byte[] sDer = toDerInteger(Arrays.copyOfRange(raw, 32, 64));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(2); writeDerLength(body, rDer.length); body.write(rDer);
    body.write(2); writeDerLength(body, sDer.length); body.write(sDer);
    ByteArrayOutputStream der = new ByteArrayOutputStream();
    der.write(0x30); writeDerLength(der, body.size()); body.writeTo(der);
    if (!verifier.verify(der.toByteArray())) {
      wipeContainers(containers);
      throw new GeneralSecurityException("Delegated issuer certificate signature is invalid");
    }
    return new DelegatedIssuer(features, extraFlags, ownerId, keyId, notBefore, notAfter,
        maxDuration, maxExpiry, key, containers);
  }

  public static DelegatedIssuer loadFile(File file, IssuerRegistry root) throws IOException, GeneralSecurityException {
    if (file == null || !file.isFile()) throw new IOException("Delegated issuer certificate is not a file");
    long size = file.length();
    if (size < 304 || size > 8192) throw new IOException("Delegated issuer certificate size is invalid");
    // The size was bounded above, so the int cast cannot overflow.
    byte[] bytes = new byte[(int) size]; FileInputStream input = new FileInputStream(file);
    try {
      // read may return fewer bytes than requested, so the loop continues until the buffer is
      // full.
      for (int offset = 0; offset < bytes.length; ) {
        int read = input.read(bytes, offset, bytes.length - offset);
        if (read < 0) throw new EOFException("Delegated issuer certificate is truncated");
        offset += read;
      }
      // A further byte means the file grew after its length was taken.
      if (input.read() >= 0) throw new IOException("Delegated issuer certificate changed while reading");
    } finally { input.close(); }
    // The buffer is zeroed whether parse succeeds or throws.
    try { return parse(bytes, root); } finally { Arrays.fill(bytes, (byte) 0); }
  }

  public static void writeDerLength(ByteArrayOutputStream output, int length) {
    // Short form below 128, otherwise 0x81 with one length byte, which covers up to 255.
    if (length < 128) output.write(length);
    else { output.write(0x81); output.write(length); }
  }

  /**
   * For example, with validFrom 1000, validUntil 5000, maxDuration 6000 and maxExpiry 10000, a
   * license from 4000 to 9000 passes, while one from 4000 to 10001 fails both the duration and the
   * expiry limits.
   */
  public final void checkLicense(int flags, long notBefore, long notAfter)
      throws GeneralSecurityException {
    // Bit 4 must be clear whatever the certificate grants.
    if ((flags & 0x1038) != features || (flags & 4) != 0 || notBefore < validFrom
        || notBefore > validUntil || notAfter <= notBefore || notAfter - notBefore > maxDuration
        || notAfter > maxExpiry)
      throw new GeneralSecurityException("Delegated license exceeds issuer authorization");
  }

  public final void checkMapLicense(DeviceLicense license) throws GeneralSecurityException {
    byte[] signerKeyId = license.signingKeyId.clone();
    if (!MessageDigest.isEqual(keyId, signerKeyId))
      throw new GeneralSecurityException("Map license was signed by another delegated issuer");
    checkLicense(license.flags, license.startTime, license.expiryTime);
    for (ContainerId container : (List<ContainerId>) license.getContainerIds()) {
      byte[] id = container.id;
      boolean listed = false;
      // The comparison is accumulated with |= instead of stopping at the first match; a license
      // listing no containers passes this loop.
      for (Object allowed : containers) listed |= MessageDigest.isEqual((byte[]) allowed, id);
      if (!listed)
        throw new GeneralSecurityException("Delegated issuer is not allowed to license this map");
    }
  }

  public final void checkPremiumLicense(PremiumLicense license) throws GeneralSecurityException {
    byte[] signerKeyId = license.issuerKey.clone();
    if (!MessageDigest.isEqual(keyId, signerKeyId))
      throw new GeneralSecurityException("Premium license was signed by another delegated issuer");
    checkLicense(license.flags, license.validFrom, license.expiresAt);
    // For example, extraFlags 0101 allows policy 0100 but rejects 0010.
    if ((license.policy & ~extraFlags) != 0)
      throw new GeneralSecurityException("Delegated issuer is not allowed to grant these features");
  }
}
