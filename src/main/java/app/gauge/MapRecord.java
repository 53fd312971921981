package app.gauge;

/**
 * One chapter of the user guide: its numbered title, heading, HTML body and lowercased search text.
 */
public final class MapRecord {
    public final String title;
    public final String heading;
    public final String body;
    public final String searchText;

    public MapRecord(String title, String heading, String body, String searchText) {
        this.title = title;
        this.heading = heading;
        this.body = body;
        this.searchText = searchText;
    }
}
