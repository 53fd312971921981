package activation;

/**
 * What the owner's phone delivers in frame 3: the delegated issuer certificate, the map and premium licences
 * (empty when none) with their expiry times, and, when a map file follows in frame 4, its size, SHA-256 and
 * container id.
 */
public final class ActivationDelivery {
    public final byte[] issuerCertificate;
    public final byte[] mapLicense;
    /** Expiry of the map licence in epoch milliseconds. */
    public final long mapLicenseId;
    public final byte[] premiumLicense;
    /** Expiry of the premium licence in epoch milliseconds. */
    public final long premiumLicenseId;
    public final boolean mapPayload;
    public final long mapPayloadSize;
    /** SHA-256 of the map file; empty without a map. */
    public final byte[] checksum;
    /** Container id (16 bytes) that the map file's header must carry; empty without a map. */
    public final byte[] nonce;

    public ActivationDelivery(byte[] issuerCertificate, byte[] mapLicense, long mapLicenseId,
            byte[] premiumLicense, long premiumLicenseId, boolean mapPayload, long mapPayloadSize,
            byte[] checksum, byte[] nonce) {
        this.issuerCertificate = issuerCertificate;
        this.mapLicense = mapLicense;
        this.mapLicenseId = mapLicenseId;
        this.premiumLicense = premiumLicense;
        this.premiumLicenseId = premiumLicenseId;
        this.mapPayload = mapPayload;
        this.mapPayloadSize = mapPayloadSize;
        this.checksum = checksum;
        this.nonce = nonce;
    }
}
