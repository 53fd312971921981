/*
 * Reads a device license file, checks its format and signature, and keeps the container keys it
 * grants, along with the checks a caller runs before using them. load reads at most 1 MiB through
 * readFile and takes one of two paths. A commercial license is parsed elsewhere and mapped to
 * flags and key blobs. The native format goes through parseHeader, then an ECDSA check over a
 * label, the header with its signature field zeroed, and the payload, then a parse of fixed-size
 * entitlement records. Callers then run verify against the running device and package, and call
 * unwrapDek for each container to recover a 32-byte key.
 */
package license;

import app.actions.Helpers;
import app.actions.IssuerRegistry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Signed entitlement that binds wrapped container keys to one device.
 *
 * <p>The generic license carries one 128-1024 byte RSA-OAEP wrapped
 * DEK per container. Runtime code can unwrap only the keys whose container
 * ids are present. Commercial map entitlements are also accepted.</p>
 */
public final class DeviceLicense {
    /**
     * Eight-byte marker at offset 0 of a native license; the trailing zero byte is part of the
     * compared value.
     */
    public static final byte[] MAGIC = {'M', 'F', 'D', 'L', 'I', 'C', '1', 0};
    /**
     * Fed to the verifier before the header and payload, so the signer must hash the same label
     * first.
     */
    public static final byte[] SIGN_LABEL =
            "MFD-LICENSE-SIGN-1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Order n of the P-256 group, used to bound r and s in the canonical-signature check in load.
     */
    public static final BigInteger CURVE_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
            16);
    private static final int ALGORITHM_ID_VERSION_1 = 1;
    /**
     * Header layout by offset: magic 0-7, version 8-9, size 10-11, flags 12-15, installation
     * 16-31, device key id 32-63, certificate hash 64-95, start 96-103, expiry 104-111, count
     * 112-113, algorithm 114-115, payload size 116-119, signer id 120-151, signature 152-215,
     * reserved 216-223.
     */
    private static final int HEADER_SIZE = 224;
    /**
     * Minimum bytes per entitlement record: 16-byte container id, algorithm byte, wrapping byte
     * and a 2-byte wrapped-key length.
     */
    private static final int ENTITLEMENT_RECORD_OVERHEAD = 20;
    private static final int MAX_WRAPPED_DEK_SIZE = 1024;
    private static final int MAX_REPEATED_ENTITLEMENTS = 128;
    /**
     * Five minutes, 300000 ms, allowed before issueTime when verify checks a non-permanent
     * license.
     */
    private static final long MAX_CLOCK_SKEW_MILLIS = 5L * 60L * 1_000L;

    /**
     * Policy bit set read by checkPolicy, verify and checkDistributionChannel; bits 0x8, 0x10,
     * 0x20 and 0x1000 are distribution channels.
     */
    public final int flags;
    public final byte[] installationId;
    public final byte[] deviceKeyId;
    public final byte[] packageCertHash;
    public final long startTime;
    /**
     * issueTime and expiryTime are compared with nowMillis in verify; an expiryTime of 0 means no
     * expiry.
     */
    public final long issueTime;
    public final long expiryTime;
    public final byte[] signingKeyId;
    /**
     * Raw list of KeyBlob, one per container in file order; findEntitlement and getContainerIds
     * cast each element.
     */
    public final ArrayList entitlements;

    /**
     * Stores every argument as given, arrays and list included, with no copying or checking.
     */
    public DeviceLicense(int flags, byte[] installation, byte[] keyId,
                          byte[] packageCertHash, long startTime, long issueTime, long expiryTime,
                          byte[] signingKeyId, ArrayList entitlements) {
        this.flags = flags;
        this.installationId = installation;
        this.deviceKeyId = keyId;
        this.packageCertHash = packageCertHash;
        this.startTime = startTime;
        this.issueTime = issueTime;
        this.expiryTime = expiryTime;
        this.signingKeyId = signingKeyId;
        this.entitlements = entitlements;
    }

    /**
     * Reads the header fields in order, big-endian, then rejects the whole header at once if any
     * field is out of range. actualLength is the full file length, so the declared payload size
     * can be tied to it. bytes must hold at least 224 bytes, or the buffer read throws an
     * unchecked BufferUnderflowException.
     */
    public static LicenseHeader parseHeader(int actualLength, byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("Device license magic mismatch");
        }
        int version = buffer.getShort() & 0xFFFF;
        int declaredSize = buffer.getShort() & 0xFFFF;
        int requestedFlags = buffer.getInt();
        byte[] installation = new byte[16];
        buffer.get(installation);
        byte[] keyId = new byte[32];
        buffer.get(keyId);
        byte[] certHash = new byte[32];
        buffer.get(certHash);
        long startTime = buffer.getLong();
        long expiryTime = buffer.getLong();
        int count = buffer.getShort() & 0xFFFF;
        int algorithm = buffer.getShort() & 0xFFFF;
        int payloadSize = buffer.getInt();
        byte[] signerKeyId = new byte[32];
        buffer.get(signerKeyId);
        byte[] signature = new byte[64];
        buffer.get(signature);
        long reserved = buffer.getLong();
        // Only the low 13 flag bits may be set. The count must be 1 to 128 and the header
        // algorithm 0. The payload needs at least 20 bytes per record, at most 1048576 - 224 =
        // 1048352 bytes, and must fill the file exactly. For example, a count of 3 needs
        // payloadSize of at least 60, and a 1000-byte file must declare 776.
        if (version != 1
                || declaredSize != HEADER_SIZE
                || (requestedFlags & ~0x1FFF) != 0
                || count < 1
                || count > MAX_REPEATED_ENTITLEMENTS
                || algorithm != 0
                || payloadSize < count * ENTITLEMENT_RECORD_OVERHEAD
                || payloadSize > 1024 * 1024 - HEADER_SIZE
                || actualLength != HEADER_SIZE + payloadSize
                || startTime < 0
                || (0L != expiryTime && expiryTime < startTime)
                || reserved != 0) {
            throw new IOException("Invalid device license header");
        }
        return new LicenseHeader(requestedFlags, installation, keyId, certHash, startTime,
                expiryTime, count, signerKeyId, signature);
    }

    /**
     * The native path checks the signature here, while device binding, policy and the time window
     * are left to verify. Both arguments must be non-null.
     */
    public static DeviceLicense load(File source, IssuerRegistry trustedIssuers)
            throws IOException, GeneralSecurityException {
        if (null == source) throw new NullPointerException("source");
        if (null == trustedIssuers) throw new NullPointerException("trustedIssuers");
        byte[] license = readFile(source);
        // Commercial files are recognised by their own magic and skip parseHeader and the ECDSA
        // check below; the parser gets the same issuer registry.
        if (CommercialLicenseParser.hasLicenseMagic(license)) {
            Entitlement legacy = CommercialLicenseParser.parseLicense(license, trustedIssuers);
            // Only an entitlement with exactly one entry and features equal to 1 is accepted as a
            // map license.
            if (legacy.features != 1
                    || legacy.entries.size() != 1) throw new GeneralSecurityException("Commercial entitlement is not a map license");
            int paymentFlag;
            // Maps the commercial channel to exactly one distribution-channel bit, which satisfies
            // the single-channel rule in checkPolicy; for example, channel 2 gives flags 0x40 |
            // 0x20 = 0x60.
            switch (legacy.channel) {
                case 1: paymentFlag = 0x8; break;
                case 2: paymentFlag = 0x20; break;
                case 3: paymentFlag = 0x1000; break;
                default: throw new GeneralSecurityException("Commercial distribution channel is unsupported");
            }
            // Clones each id and key array so the returned license shares no arrays with the
            // parsed entitlement; each blob gets version 1 and wrapping 0, which unwrapDek
            // requires.
            ArrayList copied = new ArrayList(legacy.entries.size());
            for (int i = 0; i < legacy.entries.size(); i++) {
                KeyPair2 pair = (KeyPair2) legacy.entries.get(i);
                copied.add(new KeyBlob(pair.first.clone(),
                        ALGORITHM_ID_VERSION_1, 0, pair.second.clone()));
            }
            return new DeviceLicense(0x40 | paymentFlag,
                    legacy.signatureKey.clone(), legacy.certHash.clone(),
                    legacy.proofKey.clone(), legacy.validFrom, legacy.issuedAt, legacy.validUntil,
                    legacy.deviceId.clone(), copied);
        }
        // copyOfRange would pad a short file with zeros, so the length is checked before the
        // header is copied.
        if (license.length < HEADER_SIZE) throw new IOException("Device license is truncated");
        byte[] header = Arrays.copyOfRange(license, 0, HEADER_SIZE);
        LicenseHeader parsed = parseHeader(license.length, header);
        // When any of bits 0x2 to 0x40 or 0x1000 is set, the signature must be canonical: r in
        // 1..n-1 and s in 1..n/2, so only the low-S form is accepted.
        if ((parsed.flags & 0x107E) != 0) {
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(parsed.signature, 0, 32));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(parsed.signature, 32, 64));
            BigInteger halfOrder = CURVE_ORDER.shiftRight(1);
            if (r.signum() <= 0 || r.compareTo(CURVE_ORDER) >= 0
                    || s.signum() <= 0 || s.compareTo(halfOrder) > 0) {
                throw new GeneralSecurityException("Production license signature is not canonical");
            }
        }
        byte[] signerKeyId = parsed.signingKeyId;
        // Looks up the issuer key by the signer id carried in the header, under the "License"
        // name.
        PublicKey signer = trustedIssuers.requireKey("License", signerKeyId);
        byte[] payload = Arrays.copyOfRange(license, HEADER_SIZE, license.length);
        // The signed form of the header has the 64 signature bytes, offsets 152 to 215, set to
        // zero; the copy keeps the parsed header intact.
        byte[] unsignedHeader = header.clone();
        Arrays.fill(unsignedHeader, 152, 216, (byte) 0);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(signer);
        // Order matters: label, then zeroed header, then payload; any other order produces a
        // different digest.
        verifier.update(SIGN_LABEL);
        verifier.update(unsignedHeader);
        verifier.update(payload);
        // The verifier expects a DER SEQUENCE of two INTEGERs, so raw r (bytes 0-31) and s (bytes
        // 32-63) are each DER-encoded and wrapped. Each INTEGER is at most 35 bytes, so the
        // sequence length of at most 70 fits the single length byte at index 1.
        byte[] derSignature = toDerInteger(0, parsed.signature);
        byte[] derS = toDerInteger(32, parsed.signature);
        byte[] encodedSignature = new byte[derSignature.length + derS.length + 2];
        encodedSignature[0] = 0x30;
        encodedSignature[1] = (byte) (encodedSignature.length - 2);
        System.arraycopy(derSignature, 0, encodedSignature, 2, derSignature.length);
        System.arraycopy(derS, 0, encodedSignature, 2 + derSignature.length, derS.length);
        if (!verifier.verify(encodedSignature)) {
            throw new GeneralSecurityException("Device license signature verification failed");
        }

        // Records are parsed only after the signature over the payload has been verified.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        HashSet unique = new HashSet();
        ArrayList entitlements = new ArrayList(parsed.entitlementCount);
        for (int i = 0; i < parsed.entitlementCount; i++) {
            byte[] containerId = new byte[16];
            input.readFully(containerId);
            int algorithm = input.readUnsignedByte();
            int wrapping = input.readUnsignedByte();
            int dekLength = input.readUnsignedShort();
            // Each record must name algorithm 1 and wrapping 0 and carry 128 to 1024 wrapped-key
            // bytes. The available() check rejects a length that would run past the end of the
            // payload.
            if (algorithm != ALGORITHM_ID_VERSION_1 || wrapping != 0
                    || dekLength < 128 || dekLength > MAX_WRAPPED_DEK_SIZE
                    || dekLength > input.available()) {
                throw new IOException(Helpers.appendInt(i, "Invalid license entitlement "));
            }
            byte[] wrappedDek = new byte[dekLength];
            input.readFully(wrappedDek);
            // The 32-character uppercase hex form of the id serves as the duplicate key, because
            // arrays in a HashSet compare by identity, not content.
            StringBuilder idText = new StringBuilder(32);
            for (int j = 0; j < containerId.length; j++) {
                idText.append(String.format("%02X", containerId[j] & 0xFF));
            }
            String id = idText.toString();
            if (!unique.add(id)) throw new IOException(Helpers.concat("Duplicate container entitlement ", id));
            entitlements.add(new KeyBlob(containerId, algorithm, wrapping, wrappedDek));
        }
        // Leftover bytes after the declared count mean payload size and records disagree, so the
        // file is rejected.
        if (input.available() != 0) {
            throw new IOException("Unexpected bytes after license entitlements");
        }
        // The header has no separate issue-time field, so parsed.startTime is passed for both
        // start and issue time; verify's not-yet-valid check reads the latter.
        return new DeviceLicense(parsed.flags, parsed.installationId, parsed.deviceKeyId,
                parsed.packageCertHash, parsed.startTime, parsed.startTime,
                parsed.expiryTime, parsed.signingKeyId, entitlements);
    }

    /**
     * Encodes the 32 bytes at value[offset..offset+31] as a DER INTEGER. Leading zero bytes are
     * stripped, keeping at least one byte, and a 0x00 is prepended when the top bit is set so the
     * value stays positive. For example, 00 00 9A followed by 29 bytes gives start offset+2,
     * length 30 + 1 = 31, and output 02 1F 00 9A and so on.
     */
    public static byte[] toDerInteger(int offset, byte[] value) {
        int start = offset;
        int end = offset + 32;
        while (start < offset + 31 && value[start] == 0) {
            start++;
        }
        boolean padding = (value[start] & 0x80) != 0;
        int length = end - start + (padding ? 1 : 0);
        byte[] output = new byte[length + 2];
        output[0] = 2;
        output[1] = (byte) length;
        int position = 2;
        if (padding) output[position++] = 0;
        System.arraycopy(value, start, output, position, end - start);
        return output;
    }

    /**
     * Reads the whole file into an array sized from File.length and capped at 1 MiB, looping
     * because read may return fewer bytes than asked. A file that shrinks during the read fails as
     * truncated, and one that grows fails on the extra byte.
     */
    public static byte[] readFile(File source) throws IOException {
        long length = source.length();
        if (length < 0 || length > 1024 * 1024) {
            throw new IOException("Device license exceeds the size limit");
        }
        byte[] bytes = new byte[(int) length];
        FileInputStream input = new FileInputStream(source);
        try {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) throw new IOException("Device license is truncated");
                offset += read;
            }
            if (input.read() >= 0) {
                throw new IOException("Device license changed while reading");
            }
        } finally {
            input.close();
        }
        return bytes;
    }

    /**
     * Throws an unchecked IllegalArgumentException, not a GeneralSecurityException, for a null or
     * wrong-length value; name only labels the message.
     */
    public static void checkSha256Length(String name, byte[] value) {
        if (value == null || value.length != 32) {
            throw new IllegalArgumentException(
                    name.concat(" must contain exactly 32 bytes"));
        }
    }

    /**
     * Enforces dependencies between policy bits and the expiry, throwing on the first rule broken.
     * Bits as named locally: 0x1 hardware, 0x2 verified boot, 0x4 permanent, 0x40 server
     * enrollment, 0x80 to 0x400 attestation evidence, 0x800 composite binding.
     */
    public static void checkPolicy(int flags, long expiryTime) throws GeneralSecurityException {
        boolean hardware = (flags & 0x1) != 0;
        boolean verifiedBoot = (flags & 0x2) != 0;
        boolean serverEnrollment = (flags & 0x40) != 0;
        boolean permanent = (flags & 0x4) != 0;
        boolean trustedRoot = (flags & 0x80) != 0;
        boolean revocation = (flags & 0x100) != 0;
        boolean tee = (flags & 0x200) != 0;
        boolean strongBox = (flags & 0x400) != 0;
        boolean compositeInstallationBinding =
                (flags & 0x800) != 0;
        // Channel bits 0x8, 0x10, 0x20 and 0x1000.
        int entitlements = flags & 0x1038;
        // Either server enrollment or verified boot counts as enforcement for the hardware,
        // permanent and channel rules.
        boolean enforced = serverEnrollment || verifiedBoot;
        if (expiryTime < 0) {
            throw new GeneralSecurityException("License expiry is invalid");
        }
        if (hardware && !enforced) {
            throw new GeneralSecurityException("Hardware policy requires server enrollment");
        }
        if (verifiedBoot && !hardware) {
            throw new GeneralSecurityException("Verified boot requires a hardware-backed key");
        }
        // 0x780 covers the trusted root, revocation, TEE and StrongBox bits.
        if ((flags & 0x780) != 0 && !serverEnrollment) {
            throw new GeneralSecurityException("Attestation evidence requires explicit server enrollment");
        }
        if (compositeInstallationBinding && !serverEnrollment) {
            throw new GeneralSecurityException("Composite installation binding requires server enrollment");
        }
        if (revocation && !trustedRoot) {
            throw new GeneralSecurityException("Revocation evidence requires a trusted attestation root");
        }
        if (tee && !hardware) {
            throw new GeneralSecurityException("TEE evidence requires a hardware-backed key");
        }
        if (strongBox && !tee) {
            throw new GeneralSecurityException("StrongBox evidence requires TEE evidence");
        }
        if (verifiedBoot && serverEnrollment && (!trustedRoot || !revocation || !tee)) {
            throw new GeneralSecurityException("Verified boot requires complete trusted attestation evidence");
        }
        if (verifiedBoot && expiryTime == 0 && !permanent) {
            throw new GeneralSecurityException("Verified-boot attestation requires an expiring license");
        }
        // A permanent license needs enforcement, no expiry and exactly one channel bit. Flags 0x4C
        // (0x40 | 0x8 | 0x4) with expiry 0 pass every rule. Flags 0x48 with expiry 0 fail the last
        // rule, as they are neither permanent nor expiring.
        if (permanent && (!enforced || expiryTime != 0
                || Integer.bitCount(entitlements) != 1)) {
            throw new GeneralSecurityException("Permanent offline license has an invalid policy combination");
        }
        if (entitlements != 0 && (!enforced || Integer.bitCount(entitlements) != 1)) {
            throw new GeneralSecurityException("License distribution channel is invalid");
        }
        if (serverEnrollment && !permanent && expiryTime == 0) {
            throw new GeneralSecurityException("Server-enrolled license requires an expiry or offline grant");
        }
    }

    /**
     * Wraps a clone of each container id, so the list cannot reach the stored arrays, and returns
     * it unmodifiable in entitlement order.
     */
    public final List getContainerIds() {
        ArrayList ids = new ArrayList(entitlements.size());
        for (int i = 0; i < entitlements.size(); i++) {
            ids.add(new ContainerId(((KeyBlob) entitlements.get(i)).key.clone()));
        }
        return Collections.unmodifiableList(ids);
    }

    /**
     * Decrypts one container's wrapped key with the device's RSA private key. An id that is not 16
     * bytes gives IllegalArgumentException. An absent container, a version other than 1, or a
     * result that is not 32 bytes gives GeneralSecurityException. The caller owns the returned
     * array.
     */
    public final byte[] unwrapDek(PrivateKey privateKey, byte[] containerId)
            throws GeneralSecurityException {
        if (containerId.length != 16) {
            throw new IllegalArgumentException("Container id must contain exactly 16 bytes");
        }
        KeyBlob entitlement = findEntitlement(containerId);
        if (entitlement == null) {
            throw new GeneralSecurityException("License does not contain this map container");
        }
        if (entitlement.version != ALGORITHM_ID_VERSION_1) {
            throw new GeneralSecurityException("Unsupported wrapped DEK algorithm");
        }
        // OAEP here uses SHA-256 for the digest but SHA-1 for MGF1; the wrapping side must use the
        // same pair or doFinal fails.
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
        unwrap.init(Cipher.DECRYPT_MODE, privateKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                        PSource.PSpecified.DEFAULT));
        byte[] dek = unwrap.doFinal(entitlement.payload);
        // The wrong-length result is zeroed before throwing, so the decrypted bytes do not stay in
        // memory through this array.
        if (dek.length != 32) {
            Arrays.fill(dek, (byte) 0);
            throw new GeneralSecurityException("Unwrapped DEK length is invalid");
        }
        return dek;
    }

    /**
     * Linear scan with a constant-time byte comparison; returns the first match, or null when
     * nothing matches or the id is not 16 bytes.
     */
    public final KeyBlob findEntitlement(byte[] containerId) {
        if (containerId.length != 16) return null;
        for (int i = 0; i < entitlements.size(); i++) {
            KeyBlob entitlement = (KeyBlob) entitlements.get(i);
            if (MessageDigest.isEqual(entitlement.key, containerId)) return entitlement;
        }
        return null;
    }

    /**
     * Returns a copy, so caller changes do not reach the stored id.
     */
    public final byte[] getInstallationId() {
        return installationId.clone();
    }

    public final boolean isCompositeInstallationBound() {
        return (flags & 0x800) != 0;
    }

    /**
     * Checks the license against the running app and device. The certificate hash must match one
     * trusted hash, the device key id must match, the flags must pass checkPolicy, and nowMillis
     * must fall in the validity window. Every trusted hash is compared instead of stopping at the
     * first match, and each must be 32 bytes or IllegalArgumentException is thrown.
     */
    public final void verify(byte[] deviceKeyId, List trustedPackageCertificateHashes, long nowMillis,
                       boolean androidEnrollmentVerified)
            throws GeneralSecurityException {
        if (trustedPackageCertificateHashes == null || trustedPackageCertificateHashes.isEmpty()) {
            throw new GeneralSecurityException("Application signing certificate is unavailable");
        }
        boolean trustedPackage = false;
        Iterator iterator = trustedPackageCertificateHashes.iterator();
        while (iterator.hasNext()) {
            byte[] trustedHash = (byte[]) iterator.next();
            checkSha256Length("package certificate hash", trustedHash);
            trustedPackage |= MessageDigest.isEqual(packageCertHash, trustedHash);
        }
        if (!trustedPackage) {
            throw new GeneralSecurityException("License belongs to a differently signed application");
        }
        checkSha256Length("device key id", deviceKeyId);
        checkSha256Length("package certificate hash", packageCertHash);
        if (!MessageDigest.isEqual(this.deviceKeyId, deviceKeyId)) {
            throw new GeneralSecurityException("License belongs to a different device key");
        }
        if (!MessageDigest.isEqual(this.packageCertHash, packageCertHash)) {
            throw new GeneralSecurityException("License belongs to a differently signed application");
        }
        boolean permanent = (flags & 0x4) != 0;
        checkPolicy(flags, expiryTime);
        // Non-permanent licenses allow five minutes of skew before issueTime; for issueTime
        // 1000000, any nowMillis from 700000 on passes. Permanent licenses skip this check.
        if (!permanent && nowMillis < issueTime - MAX_CLOCK_SKEW_MILLIS) {
            throw new GeneralSecurityException("License is not valid yet");
        }
        // Expiry 0 means no end; otherwise the bound is inclusive, so nowMillis equal to
        // expiryTime still passes.
        if (expiryTime != 0 && nowMillis > expiryTime) {
            throw new GeneralSecurityException("License has expired");
        }
        // The hardware bit requires the caller to pass androidEnrollmentVerified as true.
        if ((flags & 0x1) != 0
                && !androidEnrollmentVerified) {
            throw new GeneralSecurityException("License requires a hardware-backed device key");
        }
    }

    /**
     * Accepts only channel bits exactly equal to 0x20. For example, 0x28 fails because two bits
     * are set, and 0x8 or 0x1000 fail the equality.
     */
    public final void checkDistributionChannel() throws GeneralSecurityException {
        int channels = flags & 0x1038;
        if (Integer.bitCount(channels) > 1
                || channels != 32) {
            throw new GeneralSecurityException("License belongs to a different distribution channel");
        }
    }

}
