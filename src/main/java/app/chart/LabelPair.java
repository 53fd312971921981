package app.chart;

import java.nio.charset.Charset;

/** Pair of strings, with null replaced by the empty string. */
public final class LabelPair {
    public String text;
    public String label;

    public LabelPair(String text, String label) {
        Charset LATIN1 = ChartTextLibraryReader.LATIN1;
        // Null inputs become empty strings; the fields stay mutable afterwards.
        this.text = text == null ? "" : text;
        this.label = label == null ? "" : label;
    }

}
