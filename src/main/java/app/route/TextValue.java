/*
 * Holds text with a flag, and the constructor's argument order sets kind: (flagged, text) gives 0
 * and (text, flagged) gives 1. toString returns the text only for kind 1; kind 0, including values
 * from of(), uses Object's default.
 */
package app.route;

public final class TextValue {
    public final int kind;
    public final String text;
    public final boolean flagged;

    public TextValue(boolean flagged, String text) {
        this.kind = 0;
        this.flagged = flagged;
        // Null text is stored as an empty string in both constructors.
        this.text = text == null ? "" : text;
    }

    public TextValue(String text, boolean flagged) {
        this.kind = 1;
        this.text = text == null ? "" : text;
        this.flagged = flagged;
    }

    public static TextValue of(String text) {
        return new TextValue(false, text);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return text;
            default:
                return super.toString();
        }
    }
}
