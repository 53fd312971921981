package app.actions;

/** One weather model offered in the settings: its id, name, description and provider model code. */
public final class MoshiAddress {
    public final String primary;
    public final String title;
    public final String description;
    /** Empty for the gateway's own choices. */
    public final String model;

    public MoshiAddress(String primary, String title, String description, String model) {
        this.primary = primary;
        this.title = title;
        this.description = description;
        this.model = model;
    }
}
