package app.gauge;

/** One chapter of the offline user guide, as HtmlSectionParser reads it from a section. */
public final class MapRecord {
    /** Chapter label from the chapter-number block, or "Раздел N". */
    public final String title;
    /** Plain text of the section's h2. */
    public final String heading;
    /** The section's inner HTML, rendered block by block by UserGuideActivity. */
    public final String body;
    /** Heading and body as lowercased plain text, searched by UserGuideActivity. */
    public final String searchText;

    public MapRecord(String title, String heading, String body, String searchText) {
        this.title = title;
        this.heading = heading;
        this.body = body;
        this.searchText = searchText;
    }
}
