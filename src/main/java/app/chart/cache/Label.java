/*
 * Code and text pair. The two-argument constructor turns null text into "", while the
 * four-argument one stores text as given and reads neither of its other two arguments.
 */
package app.chart.cache;

public final class Label {

    public final int code;
    public final String text;

    public Label(int code, String text) {
        this.code = code;
        this.text = text == null ? "" : text;
    }

    public Label(int code, long ignoredNumber, String text, String ignoredText) {
        this.code = code;
        this.text = text;
    }
}
