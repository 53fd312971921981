/*
 * Derives SHA-256 identifiers for the app's signing certificates through PackageManager.
 * computeSignerDigest gives one 32-byte value: the certificate digest itself for a single signer,
 * or a tagged hash over the sorted digests for several. getSigningHistory returns the digests of
 * the signing certificate lineage on Android P and later when there is one signer. In every other
 * case it falls back to a one-element list holding computeSignerDigest.
 */
package license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import app.ais.RecordComparator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class SigningCertificates {
    public static final byte[] MULTI_SIGNER_TAG =
        "MFD-APK-MULTI-SIGNER-1".getBytes(StandardCharsets.US_ASCII);

    public static byte[] computeSignerDigest(Context context)
        throws PackageManager.NameNotFoundException, GeneralSecurityException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        PackageManager pm = context.getPackageManager();
        String name = context.getPackageName();
        Signature[] signers;
        // On API 28 (P) and later signingInfo is used; older releases read the deprecated
        // signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES);
            signers = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo info = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
            @SuppressWarnings("deprecation")
            Signature[] legacy = info.signatures;
            signers = legacy;
        }
        // Having no signers is an error rather than a reason to return an empty digest.
        if (signers == null || signers.length == 0) {
            throw new GeneralSecurityException("Application signing certificate is unavailable");
        }
        ArrayList entries = new ArrayList(signers.length);
        // One MessageDigest is reused, since digest(byte[]) resets it after each certificate.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signer : signers)
            entries.add(digest.digest(signer.toByteArray()));
        // The digests are sorted before they are combined, so the multi-signer hash follows the
        // comparator's order rather than the order PackageManager lists them in.
        Collections.sort(entries, new RecordComparator(8));
        if (entries.size() == 1) {
            return (byte[]) entries.get(0);
        }
        // Several signers: hash the tag, the count and the sorted digests together.
        digest.reset();
        digest.update(MULTI_SIGNER_TAG);
        // The count is hashed as a 4-byte big-endian int, so two signers add the bytes 00 00 00
        // 02.
        digest.update(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(entries.size()).array());
        for (byte[] entry : (List<byte[]>) entries)
            digest.update(entry);
        return digest.digest();
    }

    public static List getSigningHistory(Context context)
        throws PackageManager.NameNotFoundException, GeneralSecurityException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        Signature[] signers = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
            // With multiple signers the history is not read, and the fallback digest list is
            // returned instead.
            signers = info.signingInfo != null && !info.signingInfo.hasMultipleSigners() ?
                info.signingInfo.getSigningCertificateHistory() : null;
        }
        if (signers == null || signers.length == 0) {
            return Collections.singletonList(computeSignerDigest(context));
        }
        ArrayList digests = new ArrayList(signers.length);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signer : signers) {
            byte[] value = digest.digest(signer.toByteArray());
            boolean duplicate = false;
            for (byte[] known : (List<byte[]>) digests)
                duplicate |= MessageDigest.isEqual(known, value);
            if (duplicate) {
                Arrays.fill(value, (byte) 0);
            } else {
                digests.add(value);
            }
        }
        // Both return paths give an unmodifiable list.
        return Collections.unmodifiableList(digests);
    }
}
