package app.commerce.fetch;

/** A device bound to the account; forceRefresh is set for the current device. */
public final class DeviceInfo {
    public final String deviceId;
    public final String name;
    public final String status;
    public final boolean forceRefresh;

    public DeviceInfo(String deviceId, String name, String status, boolean forceRefresh) {
        this.deviceId = deviceId;
        this.name = name;
        this.status = status;
        this.forceRefresh = forceRefresh;
    }
}
