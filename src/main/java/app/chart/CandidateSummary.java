/*
 * Holds the result of a candidate lookup and turns it into one log line. A null language or reason
 * is stored as an empty string, so describe can test their length.
 */
package app.chart;

import java.util.Locale;

public final class CandidateSummary {
    public final boolean candidate;
    public final boolean failed;
    public final int candidateId;
    public final String language;
    public final String text;
    public final String reason;

    public CandidateSummary(boolean candidate, boolean failed, int candidateId,
                     String language, String text, String reason) {
        this.candidate = candidate;
        this.failed = failed;
        this.candidateId = candidateId;
        this.language = language == null ? "" : language;
        this.text = text;
        this.reason = reason == null ? "" : reason;
    }

    /**
     * A candidate prints its id, language and text, each quoted through quoteForLog. Otherwise it
     * prints ERR or none, followed by the reason in parentheses or a dash, e.g. none(-).
     */
    public final String describe() {
        return candidate
                ? String.format(Locale.US, "candidateOnly id=%d lang=%s text=%s",
                candidateId, ChartTextLibraryReader.quoteForLog(language),
                ChartTextLibraryReader.quoteForLog(text))
                : (failed ? "ERR" : "none") + "(" + (reason.length() == 0 ? "-" : reason) + ")";
    }
}
