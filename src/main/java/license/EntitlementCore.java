package license;

/**
 * The signed core of a commercial license, in the roles Entitlement's users read it: signatureKey
 * is the license core id, validUntil the expiry, issuedAt the issue time and deviceId the signing
 * key id. features is 1 for a map license and 2 for premium; channel is the payment channel.
 */
public final class EntitlementCore {
    public final byte[] signatureKey;
    public final long validFrom;
    public final long validUntil;
    public final long issuedAt;
    public final int channel;
    public final int features;
    public final byte[] deviceId;

    public EntitlementCore(byte[] signatureKey, long validFrom, long validUntil, long issuedAt, int channel,
            int features, byte[] deviceId) {
        this.signatureKey = signatureKey;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.issuedAt = issuedAt;
        this.channel = channel;
        this.features = features;
        this.deviceId = deviceId;
    }
}
