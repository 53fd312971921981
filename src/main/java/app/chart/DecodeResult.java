package app.chart;

/** Outcome of a decode: ok with its value, or not ok with the reason in note. */
public final class DecodeResult {
    public final boolean ok;
    public final Object value;
    public final String note;

    public DecodeResult(boolean ok, Object value, String note) {
        this.ok = ok;
        this.value = value;
        this.note = note == null ? "" : note;
    }

    public String describe() {
        return (ok ? "decoded:" : "decode-failed:") + (note.length() == 0 ? "-" : note);
    }
}
