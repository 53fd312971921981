/*
 * Holds enrollment keys, flags and a certificate chain. The constructor clones every array it
 * keeps and wraps a copy of the chain as an unmodifiable list, so later changes to the caller's
 * arrays do not reach this object.
 */
package license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EnrollmentData {
    public final byte[] primaryKey, secondaryKey, proofKey, proofSecret, proofKeyPrivate;
    public final List certChain;
    public final boolean enrolled, trusted;
    public final int channel;

    public EnrollmentData(byte[] keyHandle, byte[] hardwareHandle, ArrayList certChain, boolean leaf, boolean channel,
                   int provisioning, byte[] tag, byte[] actualCert, byte[] vrify) {
        this.primaryKey = keyHandle.clone();
        this.secondaryKey = hardwareHandle.clone();
        ArrayList copy = new ArrayList(certChain.size());
        // Each chain element must be a byte[]; any other type fails the cast with
        // ClassCastException.
        for (Object item : certChain)
            copy.add(((byte[]) item).clone());
        this.certChain = Collections.unmodifiableList(copy);
        this.enrolled = leaf;
        this.trusted = channel;
        this.channel = provisioning;
        this.proofKey = tag == null ? null : tag.clone();
        this.proofSecret = actualCert == null ? null : actualCert.clone();
        this.proofKeyPrivate = vrify.clone();
    }

    public final byte[] selectKey(boolean rsa) {
        // For rsa, both proofKey and proofSecret must be present before proofKeyPrivate is
        // returned; the non-rsa branch returns secondaryKey without that check.
        if (rsa && (proofKey == null || proofSecret == null)) {
            throw new IllegalStateException("Enrollment proof key is unavailable");
        }
        return rsa ? proofKeyPrivate : secondaryKey;
    }
}
