package app.commerce.fetch;

/**
 * One licence from the signed /licenses/status answer. licenseToken is the licence id used for a
 * restore, identity the licence core id, deviceId the product code and product the product type
 * ("map" or "premium"); valid means the licence is available on this device.
 */
public final class LicenseRecord {
    public final String licenseToken;
    public final String identity;
    public final String deviceId;
    public final String productName;
    public final String product;
    public final String expiry;
    public final String status;
    public final boolean valid;

    public LicenseRecord(String licenseToken, String identity, String deviceId, String productName,
            String product, String expiry, String status, boolean valid) {
        this.licenseToken = licenseToken;
        this.identity = identity;
        this.deviceId = deviceId;
        this.productName = productName;
        this.product = product;
        this.expiry = expiry;
        this.status = status;
        this.valid = valid;
    }
}
