/*
 * Immutable bundle of a session's cache summary, theme, renderer, tile API and options; null name
 * and label are stored as empty strings.
 */
package app.chart.cache;

import app.chart.ImageList;
import app.chart.CacheSummary;
import app.chart.SourceSession;
import app.chart.TextLibraryInfo;
import app.route.CommerceApi;

public final class SessionRecord {

    public final CacheSummary source;
    public final ImageList theme;
    public final TextLibraryInfo renderer;
    public final CommerceApi tiles;
    public final SourceSession options;
    public final String name;
    public final String label;

    public SessionRecord(CacheSummary source, ImageList theme, TextLibraryInfo renderer, CommerceApi tiles, SourceSession options, String name, String label) {
        this.source = source;
        this.theme = theme;
        this.renderer = renderer;
        this.tiles = tiles;
        this.options = options;
        this.name = name != null ? name : "";
        this.label = label != null ? label : "";
    }

    /**
     * Every reference stays null and name is empty, so callers must check source, theme, renderer,
     * tiles and options for null.
     */
    public static SessionRecord placeholder(String label) {
        return new SessionRecord(null, null, null, null, null, "", label);
    }
}
