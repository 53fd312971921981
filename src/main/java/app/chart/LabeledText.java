/*
 * Pairs trimmed text with a label; a null text throws NullPointerException.
 */
package app.chart;

public final class LabeledText {
    public final String text;
    public final String label;

    public LabeledText(String text, String label) {
        this.text = text.trim();
        this.label = label;
    }

}
