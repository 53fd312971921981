package app.chart;

import java.nio.charset.Charset;

/** Text helpers shared by the chart text library classes. */
public abstract class ChartTextLibraryReader {
    /** Text library strings are Latin-1: every byte is one char. */
    public static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Single-quoted text for one log line: line breaks become spaces and text over 80 chars keeps
     * 80 plus "...". null gives "-".
     */
    public static String quoteForLog(String text) {
        if (text == null) {
            return "-";
        }
        String compact = text.replace('\n', ' ').replace('\r', ' ');
        return "'" + (compact.length() > 80 ? compact.substring(0, 80) + "..." : compact) + "'";
    }
}
