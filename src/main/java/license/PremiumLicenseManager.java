/*
 * Installs and evaluates signed premium license files kept in the app's private license directory.
 * importLicense reads at most 4096 bytes, stages them in a temporary file, and checks them against
 * the issuer registry, the device enrollment key and the app signing history. It then publishes
 * the file under a name made from the license device id, removes older files it supersedes and
 * calls refreshState. refreshState re-checks every stored file and rebuilds the public feature,
 * expiry and status fields. The synchronized methods share those fields. Every byte array holding
 * license or certificate data is zeroed once it is no longer needed.
 */
package license;

import android.content.Context;
import android.content.pm.PackageManager;

import app.actions.IssuerRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ais.RecordComparator;
import app.diagnostics.DiagnosticsLog;
import app.track.WriteResult;
import security.integrity.IntegrityGuard;

import ru.lordevio.navigation.R;

public final class PremiumLicenseManager {
    public final Context context;
    /**
     * Always a fresh IssuerRegistry built by the constructor around the registry that was passed
     * in, bound to the application context.
     */
    public final IssuerRegistry verifier;
    public final String keyAlias;

    /**
     * Bitwise OR of the policy bits of every license accepted by the last refreshState, or 0 when
     * none was accepted.
     */
    public int features;
    /**
     * Earliest expiresAt among the accepted licenses, set together with activeUntil and
     * remainingMillis, and all three are reset to 0 at the start of each refresh.
     */
    public long licenseExpiry;
    public long activeUntil;
    public long remainingMillis;
    public String statusText = "премиум не активирован";

    public PremiumLicenseManager(Context context, IssuerRegistry verifier) {
        this.context = context.getApplicationContext();
        this.verifier = new IssuerRegistry(this.context, verifier);
        this.keyAlias = "mfd_map_device_rsa_v1";
    }

    public static PremiumLicenseManager create(Context context) {
        // The integrity check runs before the keyring resource is loaded or any manager is built.
        IntegrityGuard.enforce(context);
        return new PremiumLicenseManager(context,
                ProtectedMapRepository.loadKeyring(context, R.raw.mfd_license_issuer_keyring));
    }

    public synchronized int getFeatures() {
        return features;
    }

    /**
     * Returns WriteResult(true) when a file with identical bytes is already installed, and
     * WriteResult(false) after a new file is published. It throws if the input is too large, is
     * not in premium format or fails any verification step.
     */
    public synchronized WriteResult importLicense(InputStream source)
            throws IOException, GeneralSecurityException, PackageManager.NameNotFoundException {
        IntegrityGuard.enforce(context);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        final byte[] value;
        try {
            int count;
            int total = 0;
            while ((count = source.read(buffer)) >= 0) {
                if (count == 0) continue;
                total += count;
                // The limit counts the bytes actually read, so exactly 4096 bytes pass. With full
                // 2048-byte reads, a 4097-byte input fails on the third read, when total reaches
                // 4097.
                if (total > 4096) throw new IOException("Premium license exceeds the size limit");
                output.write(buffer, 0, count);
            }
            value = output.toByteArray();
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
        File directory = ProtectedMapRepository.licenseDirectory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Arrays.fill(value, (byte) 0);
            throw new IOException("Cannot create private license directory");
        }
        File temporary = new File(directory, "premium-import.new");
        byte[] deviceHash = null;
        List<byte[]> installedRoots = null;
        try {
            if (!PremiumLicense.isPremiumFormat(value)) {
                throw new GeneralSecurityException("Selected file is not a premium license");
            }
            // A leftover staging file from an earlier import is removed first, and the import
            // stops if it cannot be removed.
            if (temporary.exists() && !temporary.delete()) throw new IOException("Cannot clear stale premium import");
            FileOutputStream sink = new FileOutputStream(temporary);
            try {
                sink.write(value);
                sink.flush();
                // The staged bytes are forced to storage before the verifier reads them back from
                // this file.
                sink.getFD().sync();
            } finally {
                sink.close();
            }
            EnrollmentData data = DeviceEnrollment.loadDeviceKeyInfo(keyAlias);
            installedRoots = SigningCertificates.getSigningHistory(context);
            long now = DeviceEnrollment.recordDeviceTime(context, System.currentTimeMillis());
            // The verifier is handed the staged file with the strict flag true and the time from
            // recordDeviceTime. refreshState makes the same call with false and 0.
            PremiumLicense license = verifier.loadPremiumLicense(temporary, true, now);
            license.verifyChannel();
            DeviceEnrollment.checkRetainedNotRevoked(context, license.deviceId.clone());
            // Bit 0x800 of the license flags chooses which enrolled key selectKey returns for the
            // binding check.
            byte[] expectedCertificate = data.selectKey((license.flags & 0x800) != 0);
            license.verifyBinding(expectedCertificate, installedRoots, now, data.enrolled);
            deviceHash = license.deviceId.clone();
            StringBuilder name = new StringBuilder(deviceHash.length * 2);
            // Each id byte becomes two hex digits, which are lowercased next. For example, bytes
            // 0x0A and 0xFF give premium-0aff.premium, so one device id maps to one destination
            // name.
            for (byte b : deviceHash) name.append(String.format("%02X", b & 0xFF));
            File destination = new File(directory,
                    "premium-" + name.toString().toLowerCase(Locale.US) + ".premium");
            if (destination.isFile()) {
                // The same name holding different bytes is refused, so an installed license is
                // never overwritten here.
                if (!contentMatches(destination, value)) {
                    throw new GeneralSecurityException("A different premium license uses this identity");
                }
                if (!temporary.delete()) DiagnosticsLog.logMessage("PREMIUM_IMPORT_CLEANUP_FAILED");
                refreshState();
                return new WriteResult(true);
            }
            if (!temporary.renameTo(destination)) throw new IOException("Cannot publish verified premium license");
            // The first two calls clear read and write access for everyone, and the next two
            // restore it for the owner only.
            destination.setReadable(false, false);
            destination.setWritable(false, false);
            destination.setReadable(true, true);
            destination.setWritable(true, true);
            pruneSuperseded(destination, license);
            refreshState();
            DiagnosticsLog.logMessage("PREMIUM_LICENSE_INSTALLED");
            return new WriteResult(false);
        } finally {
            // On success after renameTo the staging file no longer exists, so this cleanup only
            // matters when an earlier step failed or after the identical-file return.
            if (temporary.exists() && !temporary.delete()) {
                DiagnosticsLog.logMessage("PREMIUM_TEMP_CLEANUP_FAILED");
            }
            Arrays.fill(value, (byte) 0);
            if (deviceHash != null) Arrays.fill(deviceHash, (byte) 0);
            clearSecrets(installedRoots);
        }
    }

    public ArrayList<File> listLicenseFiles() {
        File directory = ProtectedMapRepository.licenseDirectory(context);
        File[] candidates = directory.listFiles();
        ArrayList<File> files = new ArrayList<>();
        if (candidates != null) {
            for (File file : candidates) {
                if (file != null && file.isFile()
                        && file.getName().toLowerCase(Locale.US).endsWith(".premium")) {
                    files.add(file);
                }
            }
        }
        // Files are ordered by RecordComparator with argument 10, and both refreshState and
        // pruneSuperseded walk this order.
        Collections.sort(files, new RecordComparator(10));
        return files;
    }

    /**
     * Deletes each other stored license that the newly published one supersedes. Such a file must
     * pass the same load and channel check and have the same device id hash and certificate hash.
     * It must also have equal flags, policy bits that the new license contains, and an issue time
     * and expiry no later than the new one's.
     */
    public void pruneSuperseded(File keep, PremiumLicense current) {
        byte[] identity = current.deviceIdHash.clone();
        byte[] certificate = current.certHash.clone();
        try {
            for (File candidate : listLicenseFiles()) {
                if (candidate.equals(keep)) continue;
                byte[] candidateIdentity = null;
                byte[] candidateCertificate = null;
                try {
                    PremiumLicense previous = verifier.loadPremiumLicense(candidate, false, 0L);
                    previous.verifyChannel();
                    candidateIdentity = previous.deviceIdHash.clone();
                    candidateCertificate = previous.certHash.clone();
                    boolean sameIdentity = MessageDigest.isEqual(identity, candidateIdentity)
                            && MessageDigest.isEqual(certificate, candidateCertificate);
                    boolean sameIssuer = current.flags == previous.flags;
                    // Coverage means every bit of the old policy is also in the new one. For
                    // example, new 0b0111 and old 0b0101 give 0b0101 and the old file is deleted.
                    // Old 0b1001 gives 0b0001 and that file is kept.
                    boolean coveredPolicy = (current.policy & previous.policy) == previous.policy;
                    boolean nonDecreasingExpiry = current.issuedAt >= previous.issuedAt
                            && current.expiresAt >= previous.expiresAt;
                    if (sameIdentity && sameIssuer && coveredPolicy && nonDecreasingExpiry) {
                        if (candidate.delete()) {
                            DiagnosticsLog.logMessage("PREMIUM_LICENSE_SUPERSEDED");
                        } else DiagnosticsLog.logMessage("PREMIUM_SUPERSEDED_CLEANUP_FAILED");
                    }
                } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
                    DiagnosticsLog.logMessage("PREMIUM_CLEANUP_SKIPPED");
                } finally {
                    if (candidateIdentity != null) Arrays.fill(candidateIdentity, (byte) 0);
                    if (candidateCertificate != null) Arrays.fill(candidateCertificate, (byte) 0);
                }
            }
        } finally {
            Arrays.fill(identity, (byte) 0);
            Arrays.fill(certificate, (byte) 0);
        }
    }

    public static boolean contentMatches(File file, byte[] value) throws IOException {
        // A length mismatch rejects the file before it is opened. After the chunked comparison,
        // the final read must hit end of stream, so data added after the length check also counts
        // as a mismatch.
        if (file.length() != value.length) return false;
        FileInputStream input = new FileInputStream(file);
        byte[] buffer = new byte[2048];
        try {
            int offset = 0;
            while (offset < value.length) {
                int want = Math.min(buffer.length, value.length - offset);
                int count = input.read(buffer, 0, want);
                if (count < 0) return false;
                for (int i = 0; i < count; i++) if (buffer[i] != value[offset + i]) return false;
                offset += count;
            }
            return input.read() < 0;
        } finally {
            Arrays.fill(buffer, (byte) 0);
            input.close();
        }
    }

    /**
     * Every stored file is verified the same way importLicense verifies a new one. A file that
     * fails is counted as rejected and skipped, while a failure to load enrollment data or the
     * signing history puts the whole state into the unavailable status.
     */
    public synchronized void refreshState() {
        features = 0;
        licenseExpiry = 0;
        activeUntil = 0;
        remainingMillis = 0;
        ArrayList<File> files = listLicenseFiles();
        if (files.isEmpty()) {
            statusText = "премиум не активирован";
            return;
        }
        long[] newest = new long[4];
        EnrollmentData data = null;
        List<byte[]> installedRoots = null;
        try {
            data = DeviceEnrollment.loadDeviceKeyInfo(keyAlias);
            installedRoots = SigningCertificates.getSigningHistory(context);
            int rejected = 0;
            long now = DeviceEnrollment.recordDeviceTime(context, System.currentTimeMillis());
            for (File file : files) {
                try {
                    PremiumLicense license = verifier.loadPremiumLicense(file, false, 0);
                    license.verifyChannel();
                    DeviceEnrollment.checkRetainedNotRevoked(context, license.deviceId.clone());
                    byte[] expectedCertificate = data.selectKey((license.flags & 0x800) != 0);
                    license.verifyBinding(expectedCertificate, installedRoots, now, data.enrolled);
                    features |= license.policy;
                    long expiry = license.expiresAt;
                    // newest records, for each policy bit 0 to 3, the latest expiry among the
                    // licenses that grant that bit. Higher bits still go into features but are not
                    // tracked here.
                    for (int bit = 0; bit < 4; bit++) {
                        if ((license.policy & (1 << bit)) == 1 << bit) {
                            newest[bit] = Math.max(newest[bit], expiry);
                        }
                    }
                    if (licenseExpiry == 0 || expiry < licenseExpiry) licenseExpiry = expiry;
                } catch (IOException | GeneralSecurityException | RuntimeException ex) {
                    rejected++;
                    DiagnosticsLog.logMessage("PREMIUM_LICENSE_REJECTED");
                }
            }
            if (features == 0) {
                statusText = rejected == 0 ? "премиум не активирован" : "премиум-лицензия отклонена";
            } else {
                for (int bit = 0; bit < 4; bit++) {
                    // activeUntil becomes the earliest of those per-bit latest expiries. For
                    // example, license A with policy 0b0011 expiring at 100 and license B with
                    // 0b0001 expiring at 200 give newest 200 and 100, so activeUntil is 100.
                    // licenseExpiry is also 100.
                    if ((features & (1 << bit)) != 0 && (activeUntil == 0 || newest[bit] < activeUntil)) {
                        activeUntil = newest[bit];
                    }
                }
                // The floor of 1 keeps remainingMillis above zero whenever some feature is active,
                // even when licenseExpiry is not after now.
                remainingMillis = Math.max(1, licenseExpiry - now);
                statusText = "активен до " + String.format(
                        Locale.getDefault(), "%1$td.%1$tm.%1$tY %1$tH:%1$tM", new Date(activeUntil));
            }
        } catch (IOException | GeneralSecurityException | PackageManager.NameNotFoundException
                 | RuntimeException ex) {
            statusText = "премиум-лицензия недоступна";
            DiagnosticsLog.logMessage("PREMIUM_LICENSE_UNAVAILABLE");
        } finally {
            clearSecrets(installedRoots);
        }
    }

    /**
     * Zeroes each array in place and skips a null list or null entries. The list itself and its
     * size are left unchanged.
     */
    public static void clearSecrets(List<byte[]> values) {
        if (values == null) return;
        for (byte[] value : values) {
            if (value != null) Arrays.fill(value, (byte) 0);
        }
    }
}
