/*
 * Combines a parsed EntitlementCore with the certificate hash, proof key and key-pair entries held
 * by a CommerceApi object, cloning each array it keeps.
 */
package license;

import app.route.CommerceApi;

import java.util.ArrayList;

public final class Entitlement {
    public final byte[] signatureKey, certHash, proofKey, deviceId;
    public final long validFrom, validUntil, issuedAt;
    public final int channel, features;
    public final ArrayList entries;

    public Entitlement(EntitlementCore manifest, CommerceApi device) {
        signatureKey = manifest.signatureKey.clone();
        validFrom = manifest.validFrom;
        validUntil = manifest.validUntil;
        issuedAt = manifest.issuedAt;
        channel = manifest.channel;
        features = manifest.features;
        deviceId = manifest.deviceId.clone();
        // device.store, tag and meta are untyped here and are cast to byte[], byte[] and an
        // ArrayList of KeyPair2; any other type throws ClassCastException.
        certHash = ((byte[]) device.store).clone();
        proofKey = ((byte[]) device.tag).clone();
        entries = new ArrayList(((ArrayList) device.meta).size());
        for (Object entry : (ArrayList) device.meta) {
            KeyPair2 value = (KeyPair2) entry;
            entries.add(new KeyPair2(value.first.clone(), value.second.clone()));
        }
    }
}
