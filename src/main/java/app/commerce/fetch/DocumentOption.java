package app.commerce.fetch;

/** A legal document offered at registration; a required one must be accepted. */
public final class DocumentOption {
    public final String key;
    public final String version;
    public final String sha256;
    public final String title;
    public final String url;
    public final boolean required;

    public DocumentOption(String key, String version, String sha256, String title, String url,
            boolean required) {
        this.key = key;
        this.version = version;
        this.sha256 = sha256;
        this.title = title;
        this.url = url;
        this.required = required;
    }
}
