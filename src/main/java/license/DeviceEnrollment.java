/*
 * Enrolls the device for licensing, keeps a local history of license revocations, and tracks an
 * offline clock that cannot be moved backwards. Enrollment makes or loads a hardware-backed RSA
 * device key and an EC install-proof key, then builds a binary request signed by the proof key and
 * saves it for readActivationRequest. Revocations are kept as signed account entries in an
 * AtomicFile; static fields cache the parsed set, and the cache is reused only while the file's
 * path, time and length are unchanged. The clock state is an HMAC-tagged record in
 * SharedPreferences, read by openSubscriptionClock and written by persistClockState while
 * clockLock is held.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import app.diagnostics.KeyStoreUtils;
import security.integrity.IntegrityGuard;
import app.route.PayloadSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; all shared state lives in the static fields below.
 */
public abstract class DeviceEnrollment {

    /**
     * Eight-byte marker that starts every enrollment request, with a trailing zero byte.
     */
    public static final byte[] enrollmentMagic =
            new byte[] { 'M', 'F', 'D', 'E', 'N', 'R', '1', 0 };
    /**
     * Eight-byte marker that readContainerHeader expects at the start of a map container.
     */
    public static final byte[] mapMagic =
            new byte[] { 'M', 'F', 'D', 'M', 'A', 'P', '1', 0 };
    /**
     * Union of the revoked ids from every stored account, with dashes removed; checkNotRevoked
     * looks up lowercase hex here.
     */
    public static HashSet revokedCoreIds;
    /**
     * The stored account entries as last read from disk, each holding only signed_payload_base64,
     * signing_key_id and signature.
     */
    public static JSONArray revokedAccounts;
    /**
     * Cap on stored account entries, checked both on write and on reload.
     */
    private static final int maxRevokedAccounts = 128;
    /**
     * 16 MiB cap on the revocation file and on its .bak copy.
     */
    private static final long maxRevocationFileBytes = 16_777_216L;
    /**
     * Five minutes of tolerated drift, used both for backward-time checks and for matching elapsed
     * offsets across boots.
     */
    private static final long maxClockSkewMillis = 300_000L;
    /**
     * Guards the read, check and write of the clock state in recordSignedServerTime and
     * recordDeviceTime, so two updates cannot both start from the same old state.
     */
    public static final Object clockLock = new Object();
    /**
     * The path, modification time and length of the revocation file at the last parse;
     * reloadRevocations reuses the cache only while all three match.
     */
    public static String revocationPath;
    public static long revocationModifiedTime;
    public static long revocationFileLength;
    /**
     * Incremented after each successful revocation write.
     */
    public static long revocationRevision;

    /**
     * Merges one account's signed status into the stored history. Entries for other accounts are
     * carried over, and any stored entry for this account is replaced by the new one. The write
     * happens only if the account is new with at least one revocation, or if its revoked set has
     * grown. A server status that drops an id already stored for the account is rejected. The file
     * is rewritten as a whole, then reloaded so the cached set matches the disk.
     */
    public static synchronized void updateRevocations(
            Context context,
            JSONObject account,
            String currentAccountId,
            String channel
    ) throws IOException, JSONException {
        // Parsed before the reload, so a malformed status fails before any local state is touched.
        JSONObject currentStatus =
                PublicConfigParser.parseLicenseStatus(context, account, currentAccountId, channel);
        // Refreshes revokedAccounts from disk so the merge starts from the current file and not
        // from a stale cache.
        reloadRevocations(context);
        HashSet currentRevocations = parseRevokedCoreIds(currentStatus);

        JSONArray nextAccounts = new JSONArray();
        boolean changed = false;
        boolean accountFound = false;

        // Each stored entry is parsed again to get its account_id; entries for other accounts go
        // to nextAccounts unchanged.
        for (int index = 0; index < revokedAccounts.length(); index++) {
            JSONObject stored = revokedAccounts.getJSONObject(index);

            JSONObject storedStatus =
                    PublicConfigParser.parseLicenseStatus(context, stored, null, null);
            if (!storedStatus.getString("account_id").equals(currentAccountId)) {
                nextAccounts.put(stored);
                continue;
            }
            HashSet storedRevocations = parseRevokedCoreIds(storedStatus);
            // Revocations only grow: if the stored set is {a, b} and the server now sends {a}, the
            // update is refused.
            if (!currentRevocations.containsAll(storedRevocations)) {
                throw new IOException("Server revocation history regressed");
            }

            accountFound = true;
            // Set from the last matching entry; reloadRevocations rejects duplicate account ids,
            // so at most one entry matches.
            changed = !storedRevocations.equals(currentRevocations);
        }
        // Returns with no write in two cases: the account has no stored entry and no revocations,
        // or its stored set equals the new one. For example, stored {a} and new {a, b} sets
        // changed and goes on to write.
        if (!accountFound && currentRevocations.isEmpty() || accountFound && !changed) return;

        // Keeps only the three signed fields of the account object, so each reload rebuilds the
        // status from them through parseLicenseStatus.
        JSONObject signedStatus = new JSONObject();
        for (String field : new String[] {
                "signed_payload_base64", "signing_key_id", "signature"
        }) signedStatus.put(field, account.getString(field));
        nextAccounts.put(signedStatus);
        // Checked after appending, so 128 entries is the most allowed.
        if (nextAccounts.length() > maxRevokedAccounts) {
            throw new IOException("Too many revocation accounts");
        }

        // The whole array is serialized into one payload and written in a single AtomicFile
        // transaction.
        byte[] payload = nextAccounts.toString().getBytes(StandardCharsets.UTF_8);
        if (payload.length > maxRevocationFileBytes) {
            throw new IOException("Revocation history exceeds safe size");
        }
        AtomicFile revocationFile =
                new AtomicFile(new File(context.getNoBackupFilesDir(),
                        "license-revocations.v1.json"));
        FileOutputStream output = null;
        try {
            output = revocationFile.startWrite();
            output.write(payload);
            revocationFile.finishWrite(output);
        } catch (IOException exception) {
            // failWrite discards the partial write so the previous file stays in place; output is
            // null only if startWrite itself failed.
            if (output != null) revocationFile.failWrite(output);
            throw exception;
        }
        // -1 can never equal a real modification time, so the next reload reparses the file
        // instead of trusting the cache.
        revocationModifiedTime = -1L;
        reloadRevocations(context);
        // Incremented only after the reload succeeded.
        ++revocationRevision;
    }

    /**
     * Trims whitespace and requires 1 through 128 characters; null becomes empty and is therefore
     * rejected.
     */
    public static String normalizeAlias(String raw) {
        final String alias = raw == null ? "" : raw.trim();
        if (alias.length() == 0 || alias.length() > 128)
            throw new IllegalArgumentException("Invalid device key alias");
        return alias;
    }

    /**
     * Returns the RSA device key's enrollment data, creating the key on first use. The challenge
     * must be 16 through 128 bytes and is copied first. If the key already exists, the challenge
     * is not used and the existing attestation is returned. The install-proof key is always made
     * or checked before returning.
     */
    public static EnrollmentData ensureDeviceKey(byte[] challenge)
            throws IOException, GeneralSecurityException {
        final String alias = normalizeAlias("mfd_map_device_rsa_v1");
        if (challenge.length < 16 || challenge.length > 128)
            throw new IllegalArgumentException("Attestation challenge must contain 16 through 128 bytes");
        challenge = challenge.clone();
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An existing key is kept as is, so a second call with a new challenge does not refresh
        // the attestation chain.
        final boolean exists = keyStore.containsAlias(alias);
        if (exists) {
            ensureInstallProofKey(keyStore);
            return loadDeviceKeyInfo(alias);
        }

        // Prefer StrongBox, then attested TEE, then an unattested key.
        boolean generated = false;
        // The StrongBox attempt runs only on API 28 and above.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                generateDeviceKey(alias, challenge, true, true);
                generated = true;
            } catch (GeneralSecurityException | ProviderException ignored) {
                // A failed generation may leave a partial entry under the alias; it is deleted so
                // the next attempt starts empty.
                if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
            }
        }

        // Fallback order: attested key without StrongBox, then, if that also fails, a key with no
        // attestation challenge. An error from the last attempt goes to the caller.
        if (!generated) {
            try {
                generateDeviceKey(alias, challenge, false, true);
            } catch (GeneralSecurityException | ProviderException ignored) {
                if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);

                // Attempted last, so a device that cannot attest still gets a usable key.
                generateDeviceKey(alias, challenge, false, false);
            }
        }
        // Runs after key creation so loadDeviceKeyInfo can read the proof certificate and compute
        // the binding.
        ensureInstallProofKey(keyStore);
        return loadDeviceKeyInfo(alias);
    }

    /**
     * Builds and saves the activation request for a server challenge of 16 through 128 bytes. The
     * challenge and the request are both written into the private mfd-enrollment directory, and a
     * copy of the request is returned. The caller's array is never changed, because the method
     * works on a clone and zeroes only that clone.
     */
    public static byte[] createActivationRequest(
            Context context,
            byte[] serverChallenge
    ) throws PackageManager.NameNotFoundException, IOException, GeneralSecurityException {
        if (context == null) throw new NullPointerException("context");
        // Runs before any key or file work, so its failure leaves nothing behind.
        IntegrityGuard.enforce(context);
        if (serverChallenge == null || serverChallenge.length < 16 || serverChallenge.length > 128) {
            throw new IllegalArgumentException("Activation challenge must contain 16 through 128 bytes");
        }
        // Cloned before use so the finally block zeroes the local copy and not the caller's array.
        serverChallenge = serverChallenge.clone();
        final Context app = context.getApplicationContext();
        final File directory = new File(app.getFilesDir(), "mfd-enrollment");
        byte[] signerDigest = null;
        byte[] request = null;
        byte[] output = null;
        try {
            // The directory may already exist; only a failed mkdirs on a missing directory is an
            // error.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create private enrollment directory");
            }

            final File challengeFile = new File(directory, "server-challenge.bin");

            final EnrollmentData enrollment;
            final KeyStore lifecycleStore = KeyStore.getInstance("AndroidKeyStore");
            lifecycleStore.load(null);
            // A fresh install generates the key with this challenge embedded in its attestation;
            // otherwise the stored key is loaded without regenerating it.
            if (!lifecycleStore.containsAlias(normalizeAlias("mfd_map_device_rsa_v1"))) {
                enrollment = ensureDeviceKey(serverChallenge);
            } else {
                final String alias = normalizeAlias("mfd_map_device_rsa_v1");
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (!keyStore.containsAlias(alias))
                    throw new GeneralSecurityException("Device map key is not enrolled");
                ensureInstallProofKey(keyStore);
                enrollment = loadDeviceKeyInfo(alias);
            }
            // The signer digest must be exactly 32 bytes or buildEnrollmentRequest throws.
            signerDigest = SigningCertificates.computeSignerDigest(app);
            final String packageName = app.getPackageName();
            final PackageInfo packageInfo = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices fall back to the int
            // versionCode.
            final long versionCode = Build.VERSION.SDK_INT >= 28
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            request = buildEnrollmentRequest(
                    enrollment, serverChallenge, signerDigest, packageName, versionCode);
            // Same 1 MiB bound that readActivationRequest enforces, so anything written here can
            // be read back.
            if (request.length > 1_048_576) {
                throw new GeneralSecurityException("Enrollment request exceeds the size limit");
            }
            // The challenge is saved before the request, so a saved request always has its
            // challenge saved next to it.
            writeFileAtomically(challengeFile, serverChallenge);
            writeFileAtomically(new File(directory, "enrollment-request.bin"), request);
            // Returns a clone because request is zeroed in the finally block.
            output = request.clone();
            return output;
        } finally {
            // Zeroing runs on both success and failure paths; signerDigest and request are null if
            // the failure happened before they were set.
            Arrays.fill(serverChallenge, (byte) 0);
            if (signerDigest != null) Arrays.fill(signerDigest, (byte) 0);
            if (request != null) Arrays.fill(request, (byte) 0);
        }
    }

    /**
     * Returns the saved activation request byte for byte, once the device key exists. The file
     * must be 1 byte through 1 MiB long.
     */
    public static byte[] readActivationRequest(Context context)
            throws IOException, GeneralSecurityException {
        if (context == null) throw new NullPointerException("context");
        IntegrityGuard.enforce(context);
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Refuses to return a request left over after the device key was deleted.
        if (!keyStore.containsAlias(normalizeAlias("mfd_map_device_rsa_v1"))) {
            throw new GeneralSecurityException("Device activation request has not been created");
        }

        final File file = new File(new File(context.getFilesDir(), "mfd-enrollment"), "enrollment-request.bin");
        if (!file.isFile()) throw new IOException("Activation state is incomplete");
        final long length = file.length();
        if (length < 1 || length > 1_048_576) {
            throw new IOException("Activation file has an invalid length");
        }
        final FileInputStream input = new FileInputStream(file);
        try {
            // The cast is safe because length was bounded to 1 MiB above.
            final byte[] request = new byte[(int) length];
            int offset = 0;
            // read can return fewer bytes than asked, so the loop continues until the buffer is
            // full; a -1 before that means the file shrank.
            while (offset < request.length) {
                final int read = input.read(request, offset, request.length - offset);
                if (read < 0) {
                    Arrays.fill(request, (byte) 0);
                    throw new EOFException("Activation file is truncated");
                }
                offset += read;
            }
            // Any byte beyond the recorded length means the file grew after length() was read; the
            // buffer is zeroed before throwing.
            if (input.read() >= 0) {
                Arrays.fill(request, (byte) 0);
                throw new IOException("Activation file changed while reading");
            }
            return request;
        } finally {
            input.close();
        }
    }

    /**
     * Serializes the request in big-endian order: magic (8), format 2 as short, SDK level as
     * short, flags as int, channel as int, versionCode as long, secondaryKey raw, packageDigest
     * (32), challenge and package name each with a 2-byte length prefix, a 2-byte certificate
     * count, then each certificate with a 4-byte length, then proofKey with a 2-byte prefix, then
     * proofSecret and proofKeyPrivate raw. An ECDSA signature by the install-proof key over all
     * earlier bytes is appended last.
     */
    public static byte[] buildEnrollmentRequest(
            EnrollmentData enrollment,
            byte[] challenge,
            byte[] packageDigest,
            String packageName,
            long versionCode
    ) throws IOException {
        if (challenge.length < 16 || challenge.length > 128) {
            throw new IllegalArgumentException("Attestation challenge must contain 16 through 128 bytes");
        }
        // Copied so the serialized bytes cannot change if the caller edits the array afterwards.
        challenge = challenge.clone();
        if (packageDigest == null || packageDigest.length != 32) {
            throw new IllegalArgumentException("package certificate hash must contain exactly 32 bytes");
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(bytes);
        output.write(enrollmentMagic);
        output.writeShort(2);
        output.writeShort(Build.VERSION.SDK_INT);
        // Two flag bits: trusted sets 2 and enrolled sets 1, so trusted and not enrolled gives 2,
        // and both gives 3.
        output.writeInt((enrollment.trusted ? 2 : 0)
                | (enrollment.enrolled ? 1 : 0));
        output.writeInt(enrollment.channel);
        output.writeLong(versionCode);
        // Written without a length prefix, so a reader has to know its size.
        output.write(enrollment.secondaryKey);
        output.write(packageDigest);
        // A challenge of 32 bytes is written as 00 20 followed by the 32 bytes.
        writeLengthPrefixed(output, challenge);
        writeLengthPrefixed(output, packageName == null ? new byte[0] : packageName.getBytes(StandardCharsets.UTF_8));
        // The count is written as a 16-bit short.
        output.writeShort(enrollment.certChain.size());
        for (byte[] certificate : (List<byte[]>) enrollment.certChain) {
            output.writeInt(certificate.length);
            output.write(certificate);
        }
        output.flush();
        // Checked here because a missing install-proof certificate leaves both values null.
        if (enrollment.proofKey == null || enrollment.proofSecret == null) {
            throw new IOException("Enrollment proof key is unavailable");
        }
        writeLengthPrefixed(output, enrollment.proofKey);
        output.write(enrollment.proofSecret);
        output.write(enrollment.proofKeyPrivate);
        output.flush();
        // Snapshot of everything before the signature; the signature covers exactly these bytes.
        final byte[] unsigned = bytes.toByteArray();
        final byte[] signature;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The signing key goes through loadPrivateKey, so a key that could be exported is
            // refused before signing.
            signature = EcdsaSignatures.signRaw(
                    loadPrivateKey(keyStore, normalizeAlias("mfd_install_proof_ec_v1")), unsigned);
        } catch (GeneralSecurityException exception) {
            throw new IOException("Cannot sign enrollment request", exception);
        }
        // The signature bytes are zeroed after being copied into the stream.
        output.write(signature);
        output.flush();
        Arrays.fill(signature, (byte) 0);
        return bytes.toByteArray();
    }

    /**
     * Makes sure the install-proof key exists. An existing key is only checked by loadPrivateKey,
     * which throws if it is missing or exportable. A new key is a P-256 EC key for signing with
     * SHA-256, needing no user authentication.
     */
    public static void ensureInstallProofKey(KeyStore keyStore)
            throws GeneralSecurityException {
        if (keyStore.containsAlias("mfd_install_proof_ec_v1")) {
            loadPrivateKey(keyStore, "mfd_install_proof_ec_v1");
            return;
        }
        // The certificate runs from one day before now (86,400,000 ms) to 30 times 31,536,000,000
        // ms, which is 30 × 365 days, after now.
        final long now = System.currentTimeMillis();
        final byte[] serial = new byte[16];
        new SecureRandom().nextBytes(serial);
        // BigInteger with signum 1 reads the 16 random bytes as a positive serial number.
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                "mfd_install_proof_ec_v1",
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .setCertificateSubject(new X500Principal("CN=MFD Installation Proof"))
                .setCertificateSerialNumber(new BigInteger(1, serial))
                .setCertificateNotBefore(new Date(now - 86_400_000L))
                .setCertificateNotAfter(new Date(now + 31_536_000_000L * 30L));
        // Zeroed once the BigInteger has been made from it.
        Arrays.fill(serial, (byte) 0);
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    /**
     * Generates a 2048-bit RSA key under alias that can only decrypt, using OAEP padding with
     * SHA-256 or SHA-1. The challenge is embedded only when withChallenge is true. When strongBox
     * is true, the builder is passed to KeyStoreUtils.enableStrongBox first. Errors go to
     * ensureDeviceKey, which tries the next option.
     */
    public static void generateDeviceKey(
            String alias,
            byte[] challenge,
            boolean strongBox,
            boolean withChallenge
    ) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        final long now = System.currentTimeMillis();
        final byte[] serial = new byte[16];
        new SecureRandom().nextBytes(serial);
        // setRandomizedEncryptionRequired makes the key usable only with randomized padding such
        // as OAEP.
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT
        )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .setCertificateSubject(new X500Principal("CN=MFD Map Device Key"))
                .setCertificateSerialNumber(new BigInteger(1, serial))
                .setCertificateNotBefore(new Date(now - 86_400_000L))
                .setCertificateNotAfter(new Date(now + 31_536_000_000L * 30L));
        // With no challenge, the key is made without attestation; this is ensureDeviceKey's last
        // fallback.
        if (withChallenge) builder.setAttestationChallenge(challenge);
        Arrays.fill(serial, (byte) 0);
        if (strongBox) KeyStoreUtils.enableStrongBox(builder);
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    /**
     * Reads revoked_core_ids and removes every dash, so 12-34 and 1234 become the same id. A
     * missing or non-array field throws JSONException.
     */
    public static HashSet parseRevokedCoreIds(JSONObject status)
            throws JSONException {
        HashSet revoked = new HashSet();
        final JSONArray array = status.getJSONArray("revoked_core_ids");
        for (int index = 0; index < array.length(); ++index) {
            revoked.add(array.getString(index).replace("-", ""));
        }
        return revoked;
    }

    /**
     * Loads the revocation history into the static cache, rejecting files that are too large,
     * invalid, or have duplicate accounts. It also rejects history that lost ids already cached
     * for the same path, and a file deleted after revocations were known. Parsing is skipped when
     * the file's path, modification time and length match the cache and no .bak copy exists.
     */
    public static void reloadRevocations(Context context)
            throws IOException {
        final AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "license-revocations.v1.json"));
        final File base = file.getBaseFile();
        final File backup = new File(base.getPath() + ".bak");
        final String path = base.getAbsolutePath();
        // An absent file counts as empty only on first load, or when the cached set for this path
        // is already empty.
        if (!base.exists() && !backup.exists()) {
            if (path.equals(revocationPath) && revokedCoreIds != null
                    && !revokedCoreIds.isEmpty()) {
                throw new IOException("Revocation history was removed");
            }
            // An empty history is cached with time and length 0.
            revokedAccounts = new JSONArray();
            revokedCoreIds = new HashSet();
            revocationPath = path;
            revocationModifiedTime = 0;
            revocationFileLength = 0;
            return;
        }
        // A .bak copy means an AtomicFile write may be in progress or interrupted, so the cache is
        // not trusted and the file is read again through readFully.
        if (!backup.exists() && path.equals(revocationPath)
                && revocationModifiedTime == base.lastModified()
                && revocationFileLength == base.length()) {
            return;
        }
        // Both files are checked, because readFully may read from the backup.
        if (base.length() > maxRevocationFileBytes
                || backup.length() > maxRevocationFileBytes) {
            throw new IOException("Revocation history exceeds safe size");
        }
        try {
            // readFully returns the committed contents, restoring from the .bak file if it is
            // present.
            final JSONArray accounts = new JSONArray(
                    new String(file.readFully(), StandardCharsets.UTF_8));
            if (accounts.length() > maxRevokedAccounts) {
                throw new IOException("Too many revocation accounts");
            }
            final HashSet revoked = new HashSet();
            final HashSet accountIds = new HashSet();
            for (int index = 0; index < accounts.length(); ++index) {
                final JSONObject status = PublicConfigParser.parseLicenseStatus(
                        context, accounts.getJSONObject(index), null, null);
                // A duplicate account_id would make the per-account replace in updateRevocations
                // ambiguous, so it fails the whole load.
                if (!accountIds.add(status.getString("account_id"))) {
                    throw new IOException("Duplicate revocation account");
                }
                revoked.addAll(parseRevokedCoreIds(status));
            }
            // The cached set must be a subset of the new one. For example, cached {a, b} and file
            // {a} throws, and the cache stays as it was.
            if (path.equals(revocationPath) && revokedCoreIds != null
                    && !revoked.containsAll(revokedCoreIds)) {
                throw new IOException("Local revocation history regressed");
            }
            revokedAccounts = accounts;
            revokedCoreIds = revoked;
            revocationPath = path;
            // The cache fields are set only after every check has passed.
            revocationModifiedTime = base.lastModified();
            revocationFileLength = base.length();
        } catch (JSONException exception) {
            throw new IOException("Revocation history is invalid", exception);
        }
    }
    /**
     * Collects the device key's attestation data and, if the install-proof key exists, its public
     * key and a binding hash. appId is the SHA-256 of the device public key's encoded form.
     * proofBinding falls back to appId when there is no proof certificate; then the proof fields
     * stay null, which buildEnrollmentRequest rejects.
     */
    public static EnrollmentData loadDeviceKeyInfo(String rawAlias) throws IOException, GeneralSecurityException {
        final String alias = normalizeAlias(rawAlias);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Certificate certificate = keyStore.getCertificate(alias);
        if (certificate == null)
            throw new GeneralSecurityException("Device map key is not enrolled");
        PrivateKey key = loadPrivateKey(keyStore, alias);
        KeyInfo info = KeyFactory.getInstance(key.getAlgorithm(),
                "AndroidKeyStore").getKeySpec(key, KeyInfo.class);
        // isInsideSecureHardware is reported as the keystore flag.
        boolean androidKeyStore = info.isInsideSecureHardware();
        // getSecurityLevel exists only from API 31, so StrongBox is reported as false on earlier
        // devices even if the key is StrongBox-backed.
        boolean strongBox = Build.VERSION.SDK_INT >= 31
                && info.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX;
        // For RSA the bit count comes from the modulus; for example, a 2048-bit key gives 2048.
        int bits = key instanceof RSAKey ? ((RSAKey) key).getModulus().bitLength()
                : info.getKeySize();
        Certificate[] source = keyStore.getCertificateChain(alias);
        // Keys made without attestation may have no chain; the key's own certificate is then used
        // alone.
        if (source == null || source.length == 0) {
            source = new Certificate[] { certificate };
        }
        ArrayList<byte[]> chain = new ArrayList<>(source.length);
        for (Certificate item : source) {
            chain.add(item.getEncoded());
        }
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        byte[] appId =
                MessageDigest.getInstance("SHA-256").digest(publicKey);

        byte[] proofPublicKey = null;
        byte[] proofDefaultAppId = null;
        // Keeps appId as the binding unless a proof certificate is found below.
        byte[] proofBinding = appId;
        Certificate proofCertificate =
                keyStore.getCertificate("mfd_install_proof_ec_v1");
        // Checks the key and the certificate separately, so a certificate whose private key is
        // missing or exportable still fails.
        if (proofCertificate != null) {
            PrivateKey proofKey = loadPrivateKey(keyStore, "mfd_install_proof_ec_v1");
            // A cheap algorithm-name check before the full curve comparison below.
            if (!KeyProperties.KEY_ALGORITHM_EC.equalsIgnoreCase(proofKey.getAlgorithm())
                    || !KeyProperties.KEY_ALGORITHM_EC.equalsIgnoreCase(
                    proofCertificate.getPublicKey().getAlgorithm())) {
                throw new GeneralSecurityException("Enrollment proof key is not P-256 EC");
            }

            final PublicKey proofPublic = proofCertificate.getPublicKey();
            final byte[] domain = EcdsaSignatures.ENROLLMENT_PROOF_LABEL;
            boolean exactP256 = false;
            // Only a key whose curve prime, a, b, generator, order and cofactor 1 all match the
            // P-256 constants in EcdsaSignatures counts. Its point coordinates must also lie in
            // [0, p). Any other EC curve fails.
            if (proofPublic instanceof ECPublicKey) {
                final ECPublicKey ecKey = (ECPublicKey) proofPublic;
                final ECParameterSpec spec = ecKey.getParams();
                if (spec != null && spec.getCurve() != null && spec.getGenerator() != null
                        && spec.getOrder() != null && ecKey.getW() != null
                        && spec.getCurve().getField() instanceof ECFieldFp) {
                    final ECFieldFp field = (ECFieldFp) spec.getCurve().getField();
                    final ECPoint generator = spec.getGenerator();
                    final ECPoint point = ecKey.getW();
                    exactP256 = EcdsaSignatures.P256_PRIME.equals(field.getP())
                            && EcdsaSignatures.P256_A.equals(spec.getCurve().getA())
                            && EcdsaSignatures.P256_B.equals(spec.getCurve().getB())
                            && EcdsaSignatures.P256_GX.equals(generator.getAffineX())
                            && EcdsaSignatures.P256_GY.equals(generator.getAffineY())
                            && EcdsaSignatures.P256_ORDER.equals(spec.getOrder())
                            && spec.getCofactor() == 1
                            && point.getAffineX() != null && point.getAffineY() != null
                            && point.getAffineX().signum() >= 0
                            && point.getAffineY().signum() >= 0
                            && point.getAffineX().compareTo(EcdsaSignatures.P256_PRIME) < 0
                            && point.getAffineY().compareTo(EcdsaSignatures.P256_PRIME) < 0;
                }
            }
            if (!exactP256) throw new GeneralSecurityException("Enrollment proof key is not P-256 EC");
            // Both encodings must be 64 through 8192 bytes; an uncompressed P-256 key in this form
            // is 91 bytes and passes.
            proofPublicKey = proofCertificate.getPublicKey().getEncoded();
            proofDefaultAppId = MessageDigest.getInstance("SHA-256").digest(proofPublicKey);
            if (publicKey == null || publicKey.length < 64 || publicKey.length > 8192
                    || proofPublicKey == null || proofPublicKey.length < 64
                    || proofPublicKey.length > 8192) {
                throw new GeneralSecurityException("Installation public key encoding is invalid");
            }
            // Binds the device key to the proof key: label, then each key with a length prefix.
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(domain);
            final int publicKeyLength = publicKey.length;
            messageDigest.update(ByteBuffer.allocate(4)
                    .order(ByteOrder.BIG_ENDIAN).putInt(publicKeyLength).array());
            messageDigest.update(publicKey);
            final int proofPublicKeyLength = proofPublicKey.length;
            messageDigest.update(ByteBuffer.allocate(4)
                    .order(ByteOrder.BIG_ENDIAN).putInt(proofPublicKeyLength).array());
            messageDigest.update(proofPublicKey);
            // The 4-byte prefixes keep key boundaries unambiguous; a 91-byte proof key is preceded
            // by 00 00 00 5b.
            proofBinding = messageDigest.digest();
        }
        return new EnrollmentData(publicKey, appId, chain,
                androidKeyStore, strongBox, bits,
                proofPublicKey, proofDefaultAppId, proofBinding);
    }

    /**
     * Returns the private key under alias, requiring that it cannot be exported. A missing entry,
     * or one that is not a private key, throws.
     */
    public static PrivateKey loadPrivateKey(KeyStore keyStore, String alias) throws GeneralSecurityException {
        Key key = keyStore.getKey(alias, null);
        if (!(key instanceof PrivateKey))
            throw new GeneralSecurityException("Device map private key is unavailable");
        PrivateKey privateKey = (PrivateKey) key;
        // Keystore keys normally return null from getEncoded; any actual bytes are zeroed before
        // throwing.
        byte[] encoded = privateKey.getEncoded();
        if (encoded != null) {
            Arrays.fill(encoded, (byte) 0);
            throw new GeneralSecurityException("Device map private key is exportable");
        }
        return privateKey;
    }

    /**
     * Records a signed server time as the new floor of trusted time. A time more than five minutes
     * below the current floor is refused. The stored state gets the later of the server time and
     * the floor, as both the wall time and the floor.
     */
    public static void recordSignedServerTime(
            Context context,
            long signedServerTimeMillis
    ) throws IOException, GeneralSecurityException {
        if (context == null) throw new NullPointerException("context");
        // Zero and negative times are refused before the clock is opened.
        if (signedServerTimeMillis <= 0) {
            throw new GeneralSecurityException("Signed server time is invalid");
        }
        // The whole read, check and persist runs under clockLock.
        synchronized (clockLock) {
            final PayloadSource clock = openSubscriptionClock(context);
            final long elapsedTime = SystemClock.elapsedRealtime();
            // Reads the context out of owner, which openSubscriptionClock filled with the
            // application context.
            final Context owner = (Context) clock.owner;
            int bootCount = -1;
            try {
                // Settings.Global.BOOT_COUNT gives -1 when the setting is absent.
                bootCount = Settings.Global.getInt(
                        owner.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            } catch (RuntimeException ignored) {
                // Without a boot count, epochs are compared by elapsed offset.
            }
            final ClockState current = (ClockState) clock.label;
            long trustedTime = signedServerTimeMillis;
            // With no state or no floor yet, the server time is taken as is.
            if (current != null && current.floorWall > 0) {
                long floor = current.floorWall;
                // currentOffset estimates when the device booted in wall time: server time minus
                // elapsed time, or 0 if that would be negative.
                final long currentOffset =
                        signedServerTimeMillis >= elapsedTime
                                ? signedServerTimeMillis - elapsedTime : 0;
                // Project the stored floor forward when still in the same boot.
                if (isSameClockEpoch(current.floorBoot, current.floorOffset, bootCount, currentOffset)
                        && elapsedTime >= current.floorElapsed) {
                    // Example: floorWall 1,000,000 set at elapsed 50,000 and elapsed now 80,000
                    // projects to a floor of 1,030,000.
                    floor = saturatingAdd(current.floorWall, elapsedTime - current.floorElapsed);
                }
                // With that floor 1,030,000, a signed time of 700,000 fails because 700,000 +
                // 300,000 < 1,030,000, while 800,000 passes.
                if (saturatingAdd(signedServerTimeMillis, maxClockSkewMillis) < floor) {
                    throw new GeneralSecurityException("Signed server time moved backwards");
                }
                // In the passing case, trustedTime becomes max(800,000, 1,030,000) = 1,030,000, so
                // accepted times never move below the floor.
                trustedTime = Math.max(signedServerTimeMillis, floor);
            }
            final long epochOffset =
                    trustedTime >= elapsedTime
                            ? trustedTime - elapsedTime : 0;
            // Wall time, server time and floor fields all take trustedTime, elapsedTime, bootCount
            // and epochOffset, so recordDeviceTime starts from this signed point.
            final ClockState next = new ClockState(
                    trustedTime, trustedTime, elapsedTime,
                    bootCount, epochOffset,
                    trustedTime, elapsedTime, bootCount, epochOffset);
            persistClockState((SharedPreferences) clock.cacheInput, (SecretKey) clock.rawBytes, next);
        }
    }

    /**
     * Opens the HMAC-protected clock record and its keystore key. It returns a PayloadSource whose
     * owner, cacheInput, rawBytes and label fields the callers read as the application context,
     * the preferences, the HMAC key and the decoded ClockState. On first use it creates the key
     * and leaves label null. SneakyThrows lets the checked keystore errors pass up without being
     * declared.
     */
    @SneakyThrows
    public static PayloadSource openSubscriptionClock(Context context) {
        final Context app = context.getApplicationContext();
        final SharedPreferences preferences = app.getSharedPreferences(
                "mfd_subscription_clock_v1", Context.MODE_PRIVATE);
        // state and tag are written together by persistClockState, so having one without the other
        // means outside edits.
        final boolean hasState = preferences.contains("state");
        final boolean hasTag = preferences.contains("tag");
        if (hasState != hasTag) {
            throw new GeneralSecurityException("Offline subscription clock state is incomplete");
        }
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException | GeneralSecurityException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new GeneralSecurityException("Cannot open offline subscription clock", exception);
        }
        // The key and the stored record must either both exist or both be absent.
        final boolean hasKey = keyStore.containsAlias("ru.lordevio.navigation.subscription-clock.v1");
        if (!hasState) {
            // A key with no state means the preferences were cleared, so a fresh record is
            // refused.
            if (hasKey) throw new GeneralSecurityException("Offline subscription clock state was removed");
            final KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "ru.lordevio.navigation.subscription-clock.v1",
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            ).setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256).build());
            // The key is created here but no state is written; recordDeviceTime stores the first
            // record when it sees a null state.
            return new PayloadSource(app, preferences, generator.generateKey(), null);
        }
        // Stored state with no key cannot be verified, so it is refused.
        if (!hasKey) throw new GeneralSecurityException("Offline subscription clock key is unavailable");
        final SecretKey key;
        try {
            key = (SecretKey) keyStore.getKey("ru.lordevio.navigation.subscription-clock.v1", null);
        } catch (Exception exception) {
            throw new GeneralSecurityException("Cannot read offline subscription clock key", exception);
        }
        if (key == null) throw new GeneralSecurityException("Offline subscription clock key is unavailable");
        final byte[] stateBytes;
        final byte[] tag;
        try {
            stateBytes = Base64.decode(preferences.getString("state", ""), Base64.NO_WRAP);
            tag = Base64.decode(preferences.getString("tag", ""), Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException("Offline subscription clock encoding is invalid", exception);
        }
        // The tag is computed over the decoded state bytes and compared with
        // MessageDigest.isEqual.
        final Mac verifier = Mac.getInstance("HmacSHA256");
        verifier.init(key);
        final byte[] expectedTag = verifier.doFinal(stateBytes);
        try {
            // Only 40-byte (version 1) or 68-byte (version 2) records with a 32-byte tag are
            // accepted.
            if ((stateBytes.length != 68 && stateBytes.length != 40) || tag.length != 32
                    || !MessageDigest.isEqual(tag, expectedTag)) {
                throw new GeneralSecurityException("Offline subscription clock was modified");
            }
            final DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(stateBytes));
            final int version = input.readInt();
            final ClockState state;
            // A version 1 record has only the first five fields; the floor fields default to 0, 0,
            // -1 and 0, meaning no signed floor.
            if (version == 1 && stateBytes.length == 40) {
                state = new ClockState(
                        input.readLong(), input.readLong(), input.readLong(),
                        input.readInt(), input.readLong(), 0, 0, -1, 0);
            } else if (version == 2 && stateBytes.length == 68) {
                state = new ClockState(
                        input.readLong(), input.readLong(), input.readLong(),
                        input.readInt(), input.readLong(), input.readLong(),
                        input.readLong(), input.readInt(), input.readLong());
            } else {
                throw new GeneralSecurityException("Offline subscription clock version is unsupported");
            }
            // The record is also checked for value rules after the tag has matched.
            validateClockState(state);
            return new PayloadSource(app, preferences, key, state);
        } catch (IOException exception) {
            throw new GeneralSecurityException("Offline subscription clock cannot be read", exception);
        } finally {
            // The decoded bytes and both tags are zeroed whether decoding succeeded or failed.
            Arrays.fill(stateBytes, (byte) 0);
            Arrays.fill(tag, (byte) 0);
            Arrays.fill(expectedTag, (byte) 0);
        }
    }

    /**
     * Writes the clock state as a version 2 record: int 2, then the nine fields in constructor
     * order, 4 + 8 + 8 + 8 + 4 + 8 + 8 + 8 + 4 + 8 = 68 bytes. It stores the record with its
     * HMAC-SHA256 tag, both in Base64 without line breaks.
     */
    public static void persistClockState(
            SharedPreferences preferences,
            SecretKey key,
            ClockState state
    ) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(68);
        try {
            final DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(2);
            output.writeLong(state.wallTime);
            output.writeLong(state.serverTime);
            output.writeLong(state.elapsedTime);
            output.writeInt(state.bootCount);
            output.writeLong(state.elapsedOffset);
            output.writeLong(state.floorWall);
            output.writeLong(state.floorElapsed);
            output.writeInt(state.floorBoot);
            output.writeLong(state.floorOffset);
            output.flush();
        } catch (IOException exception) {
            throw new IOException("Cannot encode offline subscription clock", exception);
        }
        final byte[] stateBytes = bytes.toByteArray();
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // The tag is computed over exactly the bytes being stored, as openSubscriptionClock
        // checks.
        final byte[] tag = mac.doFinal(stateBytes);
        try {
            // commit runs synchronously and returns false on failure, so a lost write becomes an
            // IOException and is not ignored.
            if (!preferences.edit()
                    .putString("state", Base64.encodeToString(stateBytes, Base64.NO_WRAP))
                    .putString("tag", Base64.encodeToString(tag, Base64.NO_WRAP))
                    .commit()) {
                throw new IOException("Cannot persist offline subscription clock");
            }
        } finally {
            Arrays.fill(stateBytes, (byte) 0);
            Arrays.fill(tag, (byte) 0);
        }
    }

    /**
     * Checks the 8-byte map magic at the start of the file, then returns the 16 bytes at offsets
     * 16 through 31. Bytes 8 through 15 are skipped. A file shorter than 32 bytes throws
     * EOFException from readFully.
     */
    public static byte[] readContainerHeader(File file) throws IOException {
        final RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            final byte[] magic = new byte[8];
            input.readFully(magic);
            if (!Arrays.equals(magic, mapMagic)) {
                throw new IOException("Map container magic mismatch");
            }
            // seek is absolute, so this jumps over the eight bytes that follow the magic.
            input.seek(16);
            final byte[] header = new byte[16];
            input.readFully(header);
            return header;
        } finally {
            input.close();
        }
    }

    /**
     * Throws if licenseId is in the revocation history, reloading the history from disk first.
     * Holds the class lock, the same one updateRevocations uses, so it never sees a half-applied
     * update.
     */
    public static synchronized void checkNotRevoked(
            Context context,
            byte[] licenseId
    ) throws IOException, GeneralSecurityException {
        reloadRevocations(context);
        // Encodes each byte as two lowercase hex digits, so {0x0a, 0xff} becomes 0aff, which is
        // then looked up in revokedCoreIds.
        final StringBuilder hex = new StringBuilder();
        for (byte value : licenseId) {
            hex.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        if (revokedCoreIds.contains(hex.toString())) {
            throw new GeneralSecurityException("License has been revoked");
        }
    }
    /**
     * Wraps checkNotRevoked so any failure to read the history, including a regression or a
     * removed file, becomes a GeneralSecurityException and not an IOException.
     */
    public static void checkRetainedNotRevoked(
            Context context,
            byte[] licenseId
    ) throws GeneralSecurityException {
        try {
            checkNotRevoked(context, licenseId);
        } catch (IOException exception) {
            throw new GeneralSecurityException("Cannot verify retained license status",
                    exception);
        }
    }

    /**
     * Decides whether two clock readings come from the same boot. When both boot counts are known,
     * they must be equal. Otherwise the wall-time boot estimates must differ by at most five
     * minutes, so offsets 1,000,000 and 1,200,000 match (difference 200,000) and 1,000,000 and
     * 1,400,000 do not.
     */
    public static boolean isSameClockEpoch(
            int storedBootCount,
            long storedElapsedOffset,
            int currentBootCount,
            long currentElapsedOffset
    ) {
        // Any negative boot count, such as the -1 of an unknown count, forces the offset
        // comparison.
        return (storedBootCount >= 0 && currentBootCount >= 0
                ? storedBootCount == currentBootCount
                : (storedElapsedOffset >= currentElapsedOffset
                        ? storedElapsedOffset - currentElapsedOffset
                        : currentElapsedOffset - storedElapsedOffset)
                        <= maxClockSkewMillis);
    }

    /**
     * Adds without wrapping: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE and not a negative
     * number, and the same clamp applies at Long.MIN_VALUE.
     */
    public static long saturatingAdd(long value, long delta) {
        if (delta > 0 && value > Long.MAX_VALUE - delta) return Long.MAX_VALUE;
        if (delta < 0 && value < Long.MIN_VALUE - delta) return Long.MIN_VALUE;
        return value + delta;
    }

    /**
     * Records the device's wall-clock time and returns the time to trust. The first call stores
     * the time as is. Later calls keep the result from falling below what is already known, and
     * refuse a time more than five minutes behind it. The signed floor fields are copied
     * unchanged, so only recordSignedServerTime moves the floor.
     */
    public static long recordDeviceTime(
            Context context,
            long displayedDeviceTimeMillis
    ) throws IOException, GeneralSecurityException {
        if (context == null) throw new NullPointerException("context");
        if (displayedDeviceTimeMillis <= 0) {
            throw new GeneralSecurityException("Device wall clock is invalid");
        }
        synchronized (clockLock) {
            final PayloadSource clock = openSubscriptionClock(context);
            final long elapsedTime = SystemClock.elapsedRealtime();
            final Context owner = (Context) clock.owner;
            int bootCount = -1;
            try {
                bootCount = Settings.Global.getInt(
                        owner.getContentResolver(),
                        Settings.Global.BOOT_COUNT,
                        -1
                );
            } catch (RuntimeException ignored) {
                // Without a boot count, epochs are compared by elapsed offset.
            }
            final ClockState current = (ClockState) clock.label;
            final long trustedTime;
            // The first record has no signed floor: floorWall 0 and floorBoot -1.
            if (current == null) {
                final long epochOffset =
                        displayedDeviceTimeMillis >= elapsedTime
                                ? displayedDeviceTimeMillis - elapsedTime
                                : 0;
                final ClockState next = new ClockState(
                        displayedDeviceTimeMillis, displayedDeviceTimeMillis, elapsedTime,
                        bootCount, epochOffset, 0, 0, -1, 0);
                persistClockState((SharedPreferences) clock.cacheInput, (SecretKey) clock.rawBytes, next);
                return displayedDeviceTimeMillis;
            }
            // Estimated boot time in wall time, used to match the epoch when boot counts are
            // unavailable.
            final long epochOffset =
                    displayedDeviceTimeMillis >= elapsedTime
                            ? displayedDeviceTimeMillis - elapsedTime
                            : 0;
            // When a signed floor exists in the same boot and elapsed time has not gone backwards,
            // the floor is projected forward and the device time is judged against it.
            if (current.floorWall > 0 && isSameClockEpoch(
                    current.floorBoot, current.floorOffset, bootCount, epochOffset)
                    && elapsedTime >= current.floorElapsed) {
                final long floor = saturatingAdd(current.floorWall,
                        elapsedTime - current.floorElapsed);
                // Example: projected floor 1,030,000 and displayed 1,500,000 differ by 470,000,
                // above 300,000, so trustedTime stays 1,030,000; a displayed time of 1,100,000
                // would be trusted.
                final long displayedDelta =
                        displayedDeviceTimeMillis >= floor
                                ? displayedDeviceTimeMillis - floor
                                : floor - displayedDeviceTimeMillis;
                // Trust the device clock only while it stays close to the signed floor.
                trustedTime = displayedDelta > maxClockSkewMillis
                        ? floor
                        : Math.max(displayedDeviceTimeMillis, floor);
            } else {
                final long serverReference;
                // Within the same boot, the last trusted time is moved forward by the elapsed
                // time; after a reboot, the stored wall time is the best reference left.
                if (isSameClockEpoch(current.bootCount, current.elapsedOffset,
                        bootCount, epochOffset) && elapsedTime >= current.elapsedTime) {
                    serverReference = saturatingAdd(
                            current.serverTime, elapsedTime - current.elapsedTime);
                } else {
                    serverReference = current.wallTime;
                }
                // currentContext is the largest of the stored wall time, the floor and the server
                // reference, so no earlier source is ever lost.
                final long currentContext =
                        Math.max(current.wallTime, Math.max(current.floorWall,
                                serverReference));
                // For example, with currentContext 2,000,000, a displayed time of 1,600,000 throws
                // since 1,900,000 < 2,000,000, while 1,750,000 is raised to 2,000,000.
                if (saturatingAdd(displayedDeviceTimeMillis, maxClockSkewMillis) < currentContext) {
                    throw new GeneralSecurityException("Device time was moved backwards");
                }
                trustedTime = Math.max(displayedDeviceTimeMillis, currentContext);
            }
            // wallTime only grows, keeping the rule wallTime ≥ serverTime that validateClockState
            // checks.
            final ClockState next = new ClockState(
                    Math.max(current.wallTime, trustedTime),
                    trustedTime,
                    elapsedTime, bootCount, trustedTime >= elapsedTime ? trustedTime - elapsedTime : 0,
                    current.floorWall, current.floorElapsed, current.floorBoot, current.floorOffset);
            persistClockState((SharedPreferences) clock.cacheInput, (SecretKey) clock.rawBytes, next);
            return trustedTime;
        }
    }

    /**
     * Enforces the rules every stored record must meet: positive wall and server times,
     * non-negative elapsed and floor values, wallTime at least serverTime, floorElapsed 0 whenever
     * floorWall is 0, and a positive floorWall not above wallTime.
     */
    public static void validateClockState(ClockState state) throws GeneralSecurityException {
        if (state.wallTime <= 0 || state.serverTime <= 0 || state.elapsedTime < 0
                || state.wallTime < state.serverTime || state.floorWall < 0 || state.floorElapsed < 0
                || state.floorWall == 0 && state.floorElapsed != 0
                || state.floorWall > 0 && state.floorWall > state.wallTime) {
            throw new GeneralSecurityException("Offline subscription clock state is invalid");
        }
    }
    /**
     * Writes bytes to a .new file and syncs it to disk, then removes the target and renames the
     * .new file into place. The result ends readable and writable only by its owner.
     */
    public static void writeFileAtomically(File file, byte[] bytes) throws IOException {
        final File temporary = new File(file.getPath() + ".new");
        // A .new file left by an earlier failed call is removed first; if it cannot be removed the
        // write stops.
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Cannot clear stale activation state");
        }
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            output.write(bytes);
            output.flush();
            // Syncing before the rename means the contents reach the disk before the new name
            // appears.
            output.getFD().sync();
        } finally {
            output.close();
        }
        // File.renameTo may not replace an existing target, so the old file is removed first.
        if (file.exists() && !file.delete()) {
            temporary.delete();
            throw new IOException("Cannot replace activation state");
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("Cannot publish activation state");
        }
        // Clears read and write access for everyone, then grants it back to the owner alone.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    /**
     * Writes a 2-byte length followed by the bytes. 65535 is the largest length a 16-bit prefix
     * can hold, so it is written as ff ff.
     */
    public static void writeLengthPrefixed(DataOutputStream output, byte[] bytes) throws IOException {
        if (bytes.length > 65535) {
            throw new IOException("Enrollment field exceeds the size limit");
        }
        output.writeShort(bytes.length);
        output.write(bytes);
    }
}
