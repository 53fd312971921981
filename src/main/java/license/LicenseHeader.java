package license;

/** The 224-byte header of a device map license, as parsed before its signature is checked. */
public final class LicenseHeader {
    public final int flags;
    public final byte[] installationId;
    public final byte[] deviceKeyId;
    public final byte[] packageCertHash;
    public final long startTime;
    public final long expiryTime;
    public final int entitlementCount;
    public final byte[] signingKeyId;
    public final byte[] signature;

    public LicenseHeader(int flags, byte[] installationId, byte[] deviceKeyId, byte[] packageCertHash,
            long startTime, long expiryTime, int entitlementCount, byte[] signingKeyId, byte[] signature) {
        this.flags = flags;
        this.installationId = installationId;
        this.deviceKeyId = deviceKeyId;
        this.packageCertHash = packageCertHash;
        this.startTime = startTime;
        this.expiryTime = expiryTime;
        this.entitlementCount = entitlementCount;
        this.signingKeyId = signingKeyId;
        this.signature = signature;
    }
}
