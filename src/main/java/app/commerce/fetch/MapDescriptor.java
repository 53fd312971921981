package app.commerce.fetch;

/** A download grant for a licensed map container: its size, URL, SHA-256 and container id. */
public final class MapDescriptor {
    public final long size;
    public final String url;
    public final String hash;
    public final String containerId;
    public final String productCode;

    public MapDescriptor(long size, String url, String hash, String containerId, String productCode) {
        this.size = size;
        this.url = url;
        this.hash = hash;
        this.containerId = containerId;
        this.productCode = productCode;
    }
}
