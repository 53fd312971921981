/*
 * Installs device licenses and opens license-protected map containers for an Android app.
 * importLicense stages an incoming license file and verifies it against the device enrollment key,
 * the app's signing history and, for timed licenses, a recorded device time. It then publishes the
 * file under a name derived from its installation id and deletes older licenses it covers. reload
 * verifies every stored license, pairs each container header with the best license entitling it,
 * and reuses unchanged cached maps before returning an IssuerRegistry built from the status and
 * collected entries. Replaced or dropped caches wait in retiredMaps until close releases them, and
 * key, identity and certificate buffers are zero-filled in finally blocks.
 */
package license;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import app.actions.IssuerRegistry;
import app.ais.RecordComparator;
import app.diagnostics.DiagnosticsLog;
import app.track.WriteResult;
import security.integrity.IntegrityGuard;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.lordevio.navigation.R;

/**
 * Holds the two keyrings, the device key alias and the state that reload rewrites on each call;
 * importLicense and reload refuse to run once close has set closed.
 */
public final class ProtectedMapRepository implements Closeable {
    public final Context appContext;
    /**
     * Passed to MapContainer.open when a container is opened.
     */
    public final IssuerRegistry mapKeyring;
    /**
     * Builds licenseLoader in the constructor and the fresh loader used inside openMap.
     */
    public final IssuerRegistry licenseKeyring;
    public final IssuerRegistry licenseLoader;
    public final String deviceKeyAlias;
    /**
     * Passed to MapContainer.open as its parallelism argument.
     */
    public final int parallelism;
    /**
     * Maps the canonical container path to its open cache as of the last reload, in sorted
     * container order.
     */
    public final LinkedHashMap<String, ProtectedMapCache> mapsByPath = new LinkedHashMap<>();
    /**
     * Keyed by the uppercase hex container id from toHex; a value of 0 means the selected license
     * has no expiry.
     */
    public final LinkedHashMap<String, Long> expiryByIdentity = new LinkedHashMap<>();
    /**
     * Caches replaced or dropped by reload are not closed there; this list only grows until
     * close() closes and clears it.
     */
    public final ArrayList<ProtectedMapCache> retiredMaps = new ArrayList<>();
    /**
     * Earliest nonzero expiry among licenses chosen for containers that opened during the last
     * reload, or 0 when none.
     */
    public long nextExpiry;
    /**
     * Earliest nonzero expiry among all timed licenses that verifyLicenses accepted, or 0 when
     * none.
     */
    public long earliestExpiry;
    /**
     * Despite the name, this holds the smallest remaining time among accepted timed licenses, at
     * least 1, or 0 when there are none.
     */
    public long maxRemainingTime;
    public boolean closed;
    /**
     * Initial text that reload replaces with its summary counts.
     */
    public String statusMessage = "защищенные карты: не проверялись";

    /**
     * Runs the integrity check before anything is loaded; a failure in loadKeyring escapes
     * unchecked through sneakyThrow.
     */
    public static ProtectedMapRepository open(Context context) {
        IntegrityGuard.enforce(context);
        IssuerRegistry mapKeys = loadKeyring(context, R.raw.mfd_map_issuer_keyring);
        IssuerRegistry licenseKeys = loadKeyring(context, R.raw.mfd_license_issuer_keyring);
        return new ProtectedMapRepository(context, mapKeys, licenseKeys);
    }

    /**
     * The directory sits under the app's private files dir and is not created here; importLicense
     * creates it on demand.
     */
    public static File licenseDirectory(Context context) {
        if (context == null) throw new NullPointerException("context");
        return new File(context.getApplicationContext().getFilesDir(), "mfd-licenses");
    }

    /**
     * Returns WriteResult(true) when byte-identical license data is already installed under the
     * same identity, and WriteResult(false) when a new file was published. Every check runs on the
     * staged copy, so the published name only ever holds a file that passed verification.
     */
    public synchronized WriteResult importLicense(InputStream input)
            throws PackageManager.NameNotFoundException,
            IOException, GeneralSecurityException {
        if (closed) throw new IllegalStateException("Protected map repository is closed");
        IntegrityGuard.enforce(appContext);
        // Reads at most 1048576 bytes; anything larger fails before a file is written.
        byte[] candidate = readLimited(1024 * 1024, input,
                "License file exceeds the size limit");
        File directory = licenseDirectory(appContext);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            // The try/finally below has not started yet, so the buffer is zeroed here on this
            // early exit.
            Arrays.fill(candidate, (byte) 0);
            throw new IOException("Cannot create private license directory");
        }
        // The staging name is fixed, so a leftover from an interrupted import is removed first;
        // the method is synchronized, so calls on this instance take turns using it.
        File staged = new File(directory, "license-import.new");
        byte[] identity = null;
        List<byte[]> history = null;
        try {
            if (staged.exists() && !staged.delete()) {
                throw new IOException("Cannot clear stale license import");
            }
            FileOutputStream output = new FileOutputStream(staged);
            try {
                output.write(candidate);
                output.flush();
                // Syncing puts the bytes on disk before the loader reads the file and before it is
                // renamed into place.
                output.getFD().sync();
            } finally {
                output.close();
            }
            // The first pass loads the license and verifies it against the current wall clock.
            DeviceLicense parsed = licenseLoader.loadDeviceLicense(staged,
                    false, 0L);
            EnrollmentData enrollment =
                    DeviceEnrollment.loadDeviceKeyInfo(deviceKeyAlias);
            history = SigningCertificates.getSigningHistory(appContext);
            DeviceEnrollment.checkRetainedNotRevoked(appContext,
                    parsed.getInstallationId());
            parsed.verify(enrollment.selectKey(parsed.isCompositeInstallationBound()),
                    history, System.currentTimeMillis(), enrollment.enrolled);
            parsed.checkDistributionChannel();
            // A timed license is loaded again with the time returned by recordDeviceTime, then
            // re-checked for revocation and re-verified at that time.
            if (parsed.expiryTime != 0L) {
                long trustedTime = DeviceEnrollment.recordDeviceTime(appContext,
                        System.currentTimeMillis());
                parsed = licenseLoader.loadDeviceLicense(staged,
                        true, trustedTime);
                DeviceEnrollment.checkRetainedNotRevoked(appContext,
                        parsed.getInstallationId());
                parsed.verify(enrollment.selectKey(parsed.isCompositeInstallationBound()),
                        history, trustedTime, enrollment.enrolled);
            }
            identity = parsed.getInstallationId();
            // The file name comes from the installation id in lowercase hex, e.g. id bytes 0x0A
            // 0xFF give "license-0aff.license".
            File target = new File(directory, "license-" +
                    toHex(identity).toLowerCase(Locale.US) + ".license");
            // Same identity already stored: identical bytes count as a repeat import, while
            // different bytes are rejected and the existing file is kept.
            if (target.isFile()) {
                if (!fileMatches(target, candidate)) {
                    throw new GeneralSecurityException(
                            "A different license already uses this identity");
                }
                if (!staged.delete()) {
                    DiagnosticsLog.logMessage("PROTECTED_IMPORT_CLEANUP_FAILED");
                }
                return new WriteResult(true);
            }
            if (!staged.renameTo(target)) {
                throw new IOException("Cannot publish verified license");
            }
            // Clearing read and write for everyone and then granting them to the owner leaves the
            // file readable and writable by the owner only.
            target.setReadable(false, false);
            target.setWritable(false, false);
            target.setReadable(true, true);
            target.setWritable(true, true);
            // Runs only after the new file is in place, so an older license is never deleted
            // before its replacement exists.
            removeSuperseded(target, parsed);
            DiagnosticsLog.logMessage("PROTECTED_LICENSE_INSTALLED");
            return new WriteResult(false);
        } finally {
            // After a successful rename the staging file no longer exists; on any failure it is
            // deleted here.
            if (staged.exists() && !staged.delete()) {
                DiagnosticsLog.logMessage("PROTECTED_TEMP_CLEANUP_FAILED");
            }
            Arrays.fill(candidate, (byte) 0);
            if (identity != null) {
                Arrays.fill(identity, (byte) 0);
            }
            if (history != null) {
                for (byte[] certificate : history) Arrays.fill(certificate, (byte) 0);
            }
        }
    }

    /**
     * Rebuilds the set of opened maps from the given container files and the stored licenses. It
     * returns IssuerRegistry(11, statusMessage, entries).
     */
    public synchronized IssuerRegistry reload(List<File> containerFiles) {
        if (closed) throw new IllegalStateException("Protected map repository is closed");
        // Drops null and non-file entries and sorts the rest; a null list yields no containers.
        ArrayList<File> sortedContainers = sortLicenseFiles(containerFiles);
        ArrayList<File> licenseFiles = listLicenseFiles();
        // Reset before verifyLicenses; if that returns early because there are no license files or
        // the device key is unavailable, these stay 0.
        maxRemainingTime = 0L;
        earliestExpiry = 0L;
        nextExpiry = 0L;
        expiryByIdentity.clear();
        ArrayList<FileRef> refs = verifyLicenses(licenseFiles);
        LinkedHashMap<String, ProtectedMapCache> opened =
                new LinkedHashMap<>();
        ArrayList<RouteSegment> indexes = new ArrayList<>();
        int locked = 0;
        int rejected = 0;
        for (File containerFile : sortedContainers) {
            try {
                // A header read failure, like any other failure for this container, counts as
                // rejected and the loop moves on.
                byte[] identity = DeviceEnrollment.readContainerHeader(containerFile);
                FileRef ref = selectBest(refs, identity);
                // No accepted license entitles this id, so the container is counted as locked
                // rather than rejected.
                if (ref == null) {
                    locked++;
                    DiagnosticsLog.logMessage("PROTECTED_MAP_LOCKED");
                    continue;
                }
                String key = canonicalPath(containerFile);
                ProtectedMapCache cache = mapsByPath.get(key);
                // A cache is reused only when isUnchanged holds for both the container and the
                // license file; otherwise a new one is opened and the old one is retired rather
                // than closed.
                if (cache == null || !cache.isUnchanged(containerFile, ref.file)) {
                    ProtectedMapCache replacement = openMap(containerFile,
                            ref.file, identity);
                    if (cache != null) retiredMaps.add(cache);
                    cache = replacement;
                }
                long expiry = ref.store.expiryTime;
                expiryByIdentity.put(toHex(identity), expiry);
                if (expiry != 0L && (nextExpiry == 0L ||
                        expiry < nextExpiry)) nextExpiry = expiry;
                opened.put(key, cache);
                indexes.addAll(cache.entries());
            } catch (IOException | GeneralSecurityException |
                    RuntimeException ignored) {
                rejected++;
                DiagnosticsLog.logMessage("PROTECTED_MAP_REJECTED");
            }
        }
        // Caches from the previous reload whose path was not opened this time are retired; the
        // contains check keeps each cache listed once.
        for (Map.Entry<String, ProtectedMapCache> entry : mapsByPath.entrySet()) {
            if (!opened.containsKey(entry.getKey()) && !retiredMaps.contains(
                    entry.getValue())) {
                retiredMaps.add(entry.getValue());
            }
        }
        mapsByPath.clear();
        mapsByPath.putAll(opened);
        // The counts come from this pass, e.g. 5 containers with 3 opened, 1 locked and 1
        // rejected; the container count is taken after filtering.
        statusMessage = "защищенные карты: контейнеров " +
                sortedContainers.size() + ", открыто " + mapsByPath.size() +
                ", без лицензии " + locked + ", отклонено " + rejected;
        return new IssuerRegistry(11, statusMessage, indexes);
    }

    /**
     * Verifies the license on its own at the current wall clock and unwraps the data key with the
     * device private key from AndroidKeyStore. It then opens the container and checks its id
     * against the header read here and against expectedIdentity. The method is not synchronized;
     * reload calls it while holding the lock.
     */
    public ProtectedMapCache openMap(File containerFile, File licenseFile,
                                     byte[] expectedIdentity)
            throws IOException, GeneralSecurityException {
        IntegrityGuard.enforce(appContext);
        byte[] dataKey = null;
        byte[] identity = null;
        List<byte[]> history = null;
        MapContainer container;
        try {
            EnrollmentData enrollment =
                    DeviceEnrollment.loadDeviceKeyInfo(deviceKeyAlias);
            try {
                // NameNotFoundException is converted so the method only throws its declared
                // exception types.
                history = SigningCertificates.getSigningHistory(appContext);
            } catch (PackageManager.NameNotFoundException cause) {
                throw new GeneralSecurityException(
                        "Installed application identity is unavailable", cause);
            }
            DeviceLicense verifiedLicense = new IssuerRegistry(appContext,
                    licenseKeyring).loadDeviceLicense(licenseFile, false, 0L);
            verifiedLicense.verify(
                    enrollment.selectKey(verifiedLicense.isCompositeInstallationBound()),
                    history, System.currentTimeMillis(), enrollment.enrolled);
            verifiedLicense.checkDistributionChannel();
            // The header is re-read so the data key is unwrapped for the id currently in the file.
            identity = DeviceEnrollment.readContainerHeader(containerFile);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null initializes the Android key store, which needs no input stream.
            keyStore.load(null);
            dataKey = verifiedLicense.unwrapDek(
                    DeviceEnrollment.loadPrivateKey(keyStore,
                    DeviceEnrollment.normalizeAlias(deviceKeyAlias)), identity);
            container = MapContainer.open(containerFile,
                    mapKeyring, dataKey, parallelism);
            // The container's own id must equal the header just read; on a mismatch the container
            // is closed before throwing.
            if (!MessageDigest.isEqual(identity, container.header.containerId.clone())) {
                container.close();
                throw new GeneralSecurityException("Licensed container id changed during open");
            }
        } finally {
            // The data key, id and certificates are zeroed once MapContainer.open returns or
            // fails.
            if (dataKey != null) Arrays.fill(dataKey, (byte) 0);
            if (identity != null) Arrays.fill(identity, (byte) 0);
            if (history != null) {
                for (byte[] certificate : history) Arrays.fill(certificate, (byte) 0);
            }
        }
        // Until the cache is built, any failure closes the container; after that the returned
        // cache owns it.
        boolean ownershipTransferred = false;
        try {
            if (!MessageDigest.isEqual(expectedIdentity, container.header.containerId.clone())) {
                throw new GeneralSecurityException("Container identity changed during catalog open");
            }
            ProtectedMapCache cache =
                    new ProtectedMapCache(containerFile, licenseFile, container);
            ownershipTransferred = true;
            DiagnosticsLog.logEventSynchronized(container.infos().size(), 0L,
                    "PROTECTED_MAP_VERIFIED");
            return cache;
        } finally {
            if (!ownershipTransferred) container.close();
        }
    }

    /**
     * First pass: load each license, check revocation, verify at the wall clock and check the
     * distribution channel, logging and skipping failures. If any license is timed,
     * recordDeviceTime supplies the time for a second pass that re-verifies only timed licenses,
     * while untimed ones pass straight through. Returns an empty list for no input or an
     * unavailable device key.
     */
    public final ArrayList<FileRef> verifyLicenses(
            ArrayList<File> licenseFiles) {
        ArrayList<FileRef> accepted = new ArrayList<>();
        if (licenseFiles.isEmpty()) return accepted;
        EnrollmentData enrollment;
        List<byte[]> history;
        try {
            enrollment = DeviceEnrollment.loadDeviceKeyInfo(deviceKeyAlias);
            history = SigningCertificates.getSigningHistory(appContext);
        } catch (IOException | GeneralSecurityException |
                PackageManager.NameNotFoundException |
                RuntimeException ignored) {
            DiagnosticsLog.logMessage("PROTECTED_DEVICE_KEY_UNAVAILABLE");
            return accepted;
        }
        try {
            ArrayList<FileRef> loaded = new ArrayList<>();
            long now = System.currentTimeMillis();
            boolean timedLicenses = false;
            for (File file : licenseFiles) {
                try {
                    DeviceLicense store = licenseLoader.loadDeviceLicense(file,
                            false, 0L);
                    DeviceEnrollment.checkRetainedNotRevoked(appContext,
                            store.getInstallationId());
                    store.verify(enrollment.selectKey(
                            store.isCompositeInstallationBound()), history, now,
                            enrollment.enrolled);
                    store.checkDistributionChannel();
                    loaded.add(new FileRef(file, store));
                    // Records whether the second pass needs a recorded device time at all.
                    timedLicenses |= store.expiryTime != 0L;
                } catch (IOException | GeneralSecurityException |
                        RuntimeException ignored) {
                    DiagnosticsLog.logMessage("PROTECTED_LICENSE_REJECTED");
                }
            }
            boolean trustedClock = true;
            if (timedLicenses) {
                try {
                    now = DeviceEnrollment.recordDeviceTime(appContext, now);
                } catch (IOException | GeneralSecurityException |
                        RuntimeException ignored) {
                    DiagnosticsLog.logMessage("PROTECTED_OFFLINE_CLOCK_REJECTED");
                    // Without a recorded time, every timed license is dropped below.
                    trustedClock = false;
                }
            }
            long shortest = 0L;
            long nearestExpiry = 0L;
            for (FileRef ref : loaded) {
                DeviceLicense store = ref.store;
                long expiry = store.expiryTime;
                if (expiry != 0L) {
                    // Timed licenses are only kept when they verify against the trusted clock.
                    if (!trustedClock) continue;
                    try {
                        DeviceEnrollment.checkRetainedNotRevoked(appContext,
                                store.getInstallationId());
                        store.verify(enrollment.selectKey(
                                store.isCompositeInstallationBound()), history, now,
                                enrollment.enrolled);
                    } catch (GeneralSecurityException ignored) {
                        DiagnosticsLog.logMessage("PROTECTED_LICENSE_SIGNATURE_REJECTED");
                        continue;
                    }
                    // Clamped to at least 1 because 0 means "no timed license"; e.g. expiry 1000
                    // and now 1500 give 1.
                    long remaining = Math.max(1L, expiry - now);
                    if (shortest == 0L || remaining < shortest) shortest = remaining;
                    if (nearestExpiry == 0L || expiry < nearestExpiry) {
                        nearestExpiry = expiry;
                    }
                }
                accepted.add(ref);
            }
            maxRemainingTime = shortest;
            earliestExpiry = nearestExpiry;
            return accepted;
        } finally {
            // Certificate bytes are zeroed on every exit, including early ones from the loops.
            if (history != null) {
                for (byte[] certificate : history) Arrays.fill(certificate, (byte) 0);
            }
        }
    }

    // Prefers non-expiring licenses, then the later expiry, later start and higher installation id.
    public static FileRef selectBest(
            ArrayList<FileRef> refs,
            byte[] identity) {
        // Only licenses whose findEntitlement returns non-null for the id are considered, and null
        // is returned when none do. A non-expiring best is never displaced by an expiring
        // candidate, because the else branch needs the chosen one to expire. For example, with
        // both expiring at 2000, start 500 beats start 300. Ids compare unsigned, so a leading
        // 0x80 beats 0x7F.
        FileRef best = null;
        for (FileRef candidate : refs) {
            if (candidate.store.findEntitlement(identity) == null) continue;
            if (best == null) {
                best = candidate;
                continue;
            }
            DeviceLicense current = candidate.store;
            DeviceLicense chosen = best.store;
            boolean take;
            if (current.expiryTime == 0L) {
                take = chosen.expiryTime != 0L ||
                        (current.startTime != chosen.startTime
                        ? current.startTime > chosen.startTime
                        : compareBytes(current.getInstallationId(),
                        chosen.getInstallationId()) > 0);
            } else {
                take = chosen.expiryTime != 0L &&
                        (current.expiryTime != chosen.expiryTime
                        ? current.expiryTime > chosen.expiryTime
                        : current.startTime != chosen.startTime
                        ? current.startTime > chosen.startTime
                        : compareBytes(current.getInstallationId(),
                        chosen.getInstallationId()) > 0);
            }
            if (take) best = candidate;
        }
        return best;
    }

    /**
     * Deletes other stored licenses with the same device key id, package certificate hash and
     * flags whose entitlements all appear in the accepted license. A non-expiring accepted license
     * covers any old one; an expiring one covers only expiring licenses that end no later, e.g.
     * accepted 5000 covers old 4000 but not old 0. Per-file failures are logged and skipped.
     */
    public void removeSuperseded(File acceptedFile, DeviceLicense accepted) {
        byte[] acceptedKeyId = accepted.deviceKeyId.clone();
        byte[] acceptedCert = accepted.packageCertHash.clone();
        try {
            for (File candidate : listLicenseFiles()) {
                if (candidate.equals(acceptedFile)) continue;
                byte[] candidateKeyId = null;
                byte[] candidateCert = null;
                try {
                    DeviceLicense old = licenseLoader.loadDeviceLicense(
                            candidate, false, 0L);
                    candidateKeyId = old.deviceKeyId.clone();
                    candidateCert = old.packageCertHash.clone();
                    boolean sameSigner = MessageDigest.isEqual(acceptedKeyId,
                            candidateKeyId) && MessageDigest.isEqual(acceptedCert,
                            candidateCert);
                    boolean sameFlags = accepted.flags == old.flags;
                    boolean newerOrEqual = accepted.expiryTime == 0L ||
                            (old.expiryTime != 0L &&
                            accepted.expiryTime >= old.expiryTime);
                    boolean sameEntitlements = true;
                    // Every entitlement of the old license must be found in the accepted one; a
                    // single miss keeps the old file.
                    for (ContainerId entitlement : (List<ContainerId>) old.getContainerIds()) {
                        if (accepted.findEntitlement(
                                entitlement.id) == null) {
                            sameEntitlements = false;
                            break;
                        }
                    }
                    if (sameSigner && sameFlags && newerOrEqual &&
                            sameEntitlements && candidate.delete()) {
                        DiagnosticsLog.logMessage("PROTECTED_LICENSE_SUPERSEDED");
                    }
                } catch (IOException | GeneralSecurityException |
                        RuntimeException ignored) {
                    DiagnosticsLog.logMessage("PROTECTED_LICENSE_CLEANUP_SKIPPED");
                } finally {
                    if (candidateKeyId != null) {
                        Arrays.fill(candidateKeyId, (byte) 0);
                    }
                    if (candidateCert != null) {
                        Arrays.fill(candidateCert, (byte) 0);
                    }
                }
            }
        } finally {
            Arrays.fill(acceptedKeyId, (byte) 0);
            Arrays.fill(acceptedCert, (byte) 0);
        }
    }

    /**
     * Keeps regular files whose names end in ".license" in any letter case, so the staging file
     * "license-import.new" is never listed. A missing directory makes listFiles return null and
     * gives an empty list. Duplicates by canonical path collapse, the later entry winning, before
     * sorting.
     */
    public ArrayList<File> listLicenseFiles() {
        ArrayList<File> files = new ArrayList<>();
        File[] children = licenseDirectory(appContext).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child != null && child.isFile() &&
                        child.getName()
                        .toLowerCase(Locale.US).endsWith(".license")) {
                    files.add(child);
                }
            }
        }
        LinkedHashMap<String, File> unique = new LinkedHashMap<>();
        for (File file : files) unique.put(canonicalPath(file), file);
        return sortLicenseFiles(new ArrayList<>(unique.values()));
    }

    /**
     * Used for both container and license files: null entries and non-regular files are dropped,
     * and a null list gives an empty result.
     */
    public static ArrayList<File> sortLicenseFiles(List<File> candidates) {
        ArrayList<File> files = new ArrayList<>();
        if (candidates != null) {
            for (File file : candidates) {
                if (file != null && file.isFile()) files.add(file);
            }
        }
        Collections.sort(files, new RecordComparator(11));
        return files;
    }

    /**
     * Used as the map key so two paths to the same file share one entry; a null file gives "" and
     * a canonicalization failure falls back to the absolute path.
     */
    public static String canonicalPath(File file) {
        if (file == null) return "";
        try {
            return file.getCanonicalPath();
        } catch (IOException ignored) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Reflects the outcome of the last reload.
     */
    public synchronized boolean hasMaps() { return !mapsByPath.isEmpty(); }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (ProtectedMapCache cache : mapsByPath.values()) {
            if (cache == null) continue;
            try {
                cache.close();
            } catch (IOException ignored) {
                DiagnosticsLog.logMessage("PROTECTED_MAP_CLOSE_FAILED");
            }
        }
        for (ProtectedMapCache cache : retiredMaps) {
            if (cache == null) continue;
            try {
                cache.close();
            } catch (IOException ignored) {
                DiagnosticsLog.logMessage("PROTECTED_MAP_CLOSE_FAILED");
            }
        }
        mapsByPath.clear();
        expiryByIdentity.clear();
        retiredMaps.clear();
    }

    public ProtectedMapRepository(Context context, IssuerRegistry mapKeys,
                                  IssuerRegistry licenseKeys) {
        if (context == null) throw new NullPointerException("context");
        // Only the application context is kept, so an activity context passed in is not retained.
        appContext = context.getApplicationContext();
        mapKeyring = mapKeys;
        licenseKeyring = licenseKeys;
        licenseLoader = new IssuerRegistry(appContext,
                licenseKeyring);
        deviceKeyAlias = "mfd_map_device_rsa_v1";
        // Evaluates to 8.
        parallelism = Math.max(1, Math.min(64, 8));
    }

    /**
     * Reads the raw resource up to 32768 bytes as US-ASCII. Each non-blank line, split on LF or
     * CRLF, is one Base64 X.509-encoded EC public key. Any failure, including bad Base64 or a bad
     * key spec, is rethrown unchanged through sneakyThrow.
     */
    public static IssuerRegistry loadKeyring(Context context, int resourceId) {
        try {
            byte[] bytes;
            try (InputStream input =
                         context.getResources().openRawResource(resourceId)) {
                bytes = readLimited(32 * 1024, input,
                        "Trusted issuer keyring exceeds the size limit");
            }
            String text = new String(bytes, StandardCharsets.US_ASCII);
            ArrayList<PublicKey> keys = new ArrayList<>();
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                for (String line : text.split("\\r?\\n")) {
                    String trimmed = line.trim();
                    if (trimmed.length() == 0) continue;
                    byte[] encoded = Base64.decode(trimmed, Base64.DEFAULT);
                    try {
                        keys.add(keyFactory.generatePublic(
                                new X509EncodedKeySpec(encoded)));
                    } finally {
                        Arrays.fill(encoded, (byte) 0);
                    }
                }
                return new IssuerRegistry(keys);
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (Throwable cause) {
            // sneakyThrow never returns; the throw here lets the compiler see that this path ends.
            throw sneakyThrow(cause);
        }
    }

    /**
     * Reads to end of stream and fails on the read that pushes the total past maxBytes, so exactly
     * maxBytes is allowed. The buffer is 8192 bytes for both the 1 MiB and 32 KiB limits, and 512
     * for limits under 512. The stream is not closed here.
     */
    public static byte[] readLimited(int maxBytes, InputStream input,
                                     String overflowMessage) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(8192, Math.max(512, maxBytes))];
        try {
            int count;
            int total = 0;
            while ((count = input.read(buffer)) >= 0) {
                total += count;
                if (total > maxBytes) throw new IOException(overflowMessage);
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Compares lengths first, then reads no more than expected.length bytes and returns false at
     * the first differing byte. A short read throws EOFException, and true requires that no extra
     * byte follows.
     */
    public static boolean fileMatches(File file, byte[] expected)
            throws IOException {
        if (file.length() != expected.length) return false;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int offset = 0;
            try {
                while (offset < expected.length) {
                    int count = input.read(buffer, 0, Math.min(buffer.length,
                            expected.length - offset));
                    if (count < 0) throw new EOFException(
                            "Stored license is truncated");
                    for (int index = 0; index < count; index++) {
                        if (buffer[index] != expected[offset + index]) return false;
                    }
                    offset += count;
                }
                return input.read() < 0;
            } finally {
                Arrays.fill(buffer, (byte) 0);
            }
        }
    }

    /**
     * Unsigned lexicographic order in which a shorter prefix sorts first: {0x01} against
     * {0x01,0x00} gives -1, and {0x80} against {0x7F} gives 1.
     */
    public static int compareBytes(byte[] first, byte[] second) {
        int shared = Math.min(first.length, second.length);
        for (int index = 0; index < shared; index++) {
            int left = first[index] & 0xFF;
            int right = second[index] & 0xFF;
            if (left != right) return left - right;
        }
        return first.length - second.length;
    }

    /**
     * Two uppercase digits per byte, e.g. {0x0A,0xFF} gives "0AFF"; importLicense lowercases this
     * for file names, while expiryByIdentity uses it as is.
     */
    public static String toHex(byte[] value) {
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            output.append(String.format(Locale.US, "%02X",
                    (int) item & 0xFF));
        }
        return output.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged whether checked or
        // not.
        throw (T) thrown;
    }
}
