/*
 * Checks at run time that the app runs as its expected package, is not debuggable and carries an
 * accepted signer, and that no debugger, tracer or listed hook library is present. Any failure
 * ends in reject, which logs and throws an undeclared GeneralSecurityException. enforce first runs
 * ensureVerified, which computes verifyInstall once under LOCK and keeps the result in
 * cachedResult, including a failed one. It then runs checkTampering, which repeats its scans on
 * every call.
 */
package security.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import app.track.WriteResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import license.SigningCertificates;

public abstract class IntegrityGuard {

    /**
     * Lowercase substrings searched for in each line of the process memory map.
     */
    public static final String[] HOOK_FRAMEWORKS = {"frida", "libxposed", "lsposed", "substrate"};
    /**
     * Each entry must be exactly 64 hex digits; parseHex turns it into 32 bytes that are compared
     * with each entry of the signing history.
     */
    public static final String[] SIGNER_HASHES = {"5df19db8cc13ff3915f63166d89bd2d34af11c3bd32899850455607e6406424f"};
    public static final Object LOCK = new Object();
    /**
     * Volatile, so the unlocked first read in ensureVerified sees a fully built result.
     */
    public static volatile WriteResult cachedResult;

    public static void closeQuietly(final BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Reports failure as a result with a short reason instead of throwing. The checks run in the
     * order package name, debuggable flag, signer, so the first failing check decides the reason.
     */
    public static WriteResult verifyInstall(final Context context) {
        if (context == null) {
            return new WriteResult(false, "missing-context");
        }
        try {
            if (!"com.example.northwind".equals(context.getPackageName())) {
                return new WriteResult(false, "package-mismatch");
            }
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return new WriteResult(false, "debuggable-state-mismatch");
            }
            final List<byte[]> signers = SigningCertificates.getSigningHistory(context);
            boolean accepted = false;
            // accepted is OR-ed over every expected and signer pair with no early break.
            // MessageDigest.isEqual takes the same time wherever the bytes differ.
            for (final String expectedHashHex : SIGNER_HASHES) {
                final byte[] expected = parseHex(expectedHashHex);
                try {
                    for (final byte[] signer : signers) {
                        accepted |= MessageDigest.isEqual(expected, signer);
                    }
                } finally {
                    // The parsed expected bytes are zeroed even when the comparison throws.
                    Arrays.fill(expected, (byte) 0);
                }
            }
            for (final byte[] signer : signers) {
                Arrays.fill(signer, (byte) 0);
            }
            if (!accepted) {
                return new WriteResult(false, "signer-mismatch");
            }
            // The installer is used only in the log line; null is logged as "manual".
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            Log.i("MfdClean", "app-security profile=rustore signer=accepted installer=" + (installer == null ? "manual" : installer));
            return new WriteResult(true, "");
        } catch (final PackageManager.NameNotFoundException | GeneralSecurityException | RuntimeException ignored) {
            return new WriteResult(false, "identity-unavailable");
        }
    }

    public static void reject() {
        Log.e("MfdClean", "app-security rejected");
        // sneakyThrow throws before it can return, so this outer throw is never reached. It only
        // tells the compiler that reject does not complete normally, while callers receive a
        // checked exception that is never declared.
        throw sneakyThrow(new GeneralSecurityException("Application integrity verification failed"));
    }

    /**
     * Requires exactly 64 characters and decodes two digits per byte, high digit first; for
     * example, "a3" becomes 0xA3. If a digit is not hex, the bytes decoded so far are zeroed
     * before the throw.
     */
    public static byte[] parseHex(final String hex) throws GeneralSecurityException {
        if (hex == null || hex.length() != 64) {
            throw new GeneralSecurityException("Invalid embedded signer hash");
        }
        final byte[] bytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            final int high = Character.digit(hex.charAt(i * 2), 16);
            final int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                Arrays.fill(bytes, (byte) 0);
                throw new GeneralSecurityException("Invalid embedded signer hash");
            }
            // Shift binds tighter than OR, so this equals (high << 4) | low; for example, high 10
            // and low 3 give 0xA3.
            bytes[i] = (byte) (low | high << 4);
        }
        return bytes;
    }

    /**
     * Runs three checks in order and rejects at the first hit: an attached Java debugger, a
     * nonzero TracerPid in /proc/self/status, then a hook-library name in /proc/self/maps.
     */
    public static void checkTampering() {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            reject();
        }
        int tracerPid = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            int lines = 0;
            // The counter rises only after readLine returns a line, so the loop body runs at most
            // 256 times.
            while ((line = reader.readLine()) != null && lines++ < 256) {
                if (line.startsWith("TracerPid:")) {
                    // "TracerPid:" is 10 characters long, so the rest is the number; for example,
                    // "TracerPid:\t1234" gives 1234.
                    tracerPid = Integer.parseInt(line.substring(10).trim());
                    break;
                }
            }
        } catch (final IOException | NumberFormatException ignored) {
            // An unreadable status file or an unparsable value counts as not traced.
            tracerPid = 0;
        } finally {
            closeQuietly(reader);
        }
        if (tracerPid > 0) {
            reject();
        }

        reader = null;
        String markerHit = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            int totalChars = 0;
            scan:
            while ((line = reader.readLine()) != null) {
                totalChars += line.length();
                // 8 << 20 is 8,388,608 characters; scanning stops once the lines read so far
                // exceed that total.
                if (totalChars > 8 << 20) {
                    break;
                }
                for (final String marker : HOOK_FRAMEWORKS) {
                    // Each line is lowercased before matching, and the labeled break leaves both
                    // loops at the first match.
                    if (line.toLowerCase(Locale.US).contains(marker)) {
                        markerHit = marker;
                        break scan;
                    }
                }
            }
        } catch (final IOException ignored) {
            // A read error counts as no match.
            markerHit = null;
        } finally {
            closeQuietly(reader);
        }

        if (markerHit != null) {
            reject();
        }
    }

    public static void enforce(final Context context) {
        ensureVerified(context);
        checkTampering();
    }

    /**
     * Double-checked locking: an unlocked read, then a recheck inside LOCK, so concurrent first
     * callers run verifyInstall only once. A failed result is cached too, so later calls reject
     * without checking again.
     */
    public static void ensureVerified(final Context context) {
        WriteResult result = cachedResult;
        if (result == null) {
            synchronized (LOCK) {
                result = cachedResult;
                if (result == null) {
                    result = verifyInstall(context);
                    cachedResult = result;
                }
            }
        }
        if (!result.success) {
            reject();
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at run time, so the original Throwable propagates unchanged.
        throw (T) thrown;
    }
}
