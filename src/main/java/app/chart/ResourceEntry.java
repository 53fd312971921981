/*
 * Records the outcome of one text resource lookup, with its language, mapped name and optional
 * cache and language-scan details, and formats it as one log line. describe has two shapes: a
 * short error line when ok is false and a full line otherwise, with absent parts printed as "-".
 */
package app.chart;

import java.util.Locale;

public final class ResourceEntry {
    public final boolean ok;
    public final String text;
    public final String baseName;
    public final String label;
    public final int entryId;
    public final String lang;
    public final String mapped;
    public final String errorName;
    public final CacheEvent cacheLookup;
    public final CacheEvent cacheStore;
    public final CandidateSummary languageScan;

    /**
     * Only text and label are defaulted to empty. errorName must be non-null whenever ok is false,
     * because the error line calls length on it.
     */
    public ResourceEntry(boolean ok, String text, String baseName, String label, int entryId, String lang, String mapped, String errorName, CacheEvent cacheLookup, CacheEvent cacheStore, CandidateSummary languageScan) {
        this.ok = ok;
        this.text = text == null ? "" : text;
        this.baseName = baseName;
        this.label = label == null ? "" : label;
        this.entryId = entryId;
        this.lang = lang;
        this.mapped = mapped;
        this.errorName = errorName;
        this.cacheLookup = cacheLookup;
        this.cacheStore = cacheStore;
        this.languageScan = languageScan;
    }

    /**
     * Missing pieces print as "-": an empty label or errorName, a negative entryId, and a null
     * languageScan, cacheLookup or cacheStore. Locale.US gives the same output under any default
     * locale.
     */
    public String describe() {
        if (!ok) {
            final Locale locale = Locale.US;
            return String.format(
                    locale,
                    "ERR(%s) lang=%s mapped=%s",
                    errorName.length() == 0 ? "-" : errorName,
                    ChartTextLibraryReader.quoteForLog(lang),
                    ChartTextLibraryReader.quoteForLog(mapped));
        } else {
            final Locale locale1 = Locale.US;
            return String.format(
                    locale1,
                    "%s id=%s lang=%s mapped=%s base=%s text=%s languageScan=%s cacheLookup=%s cacheStore=%s",
                    label.length() == 0 ? "-" : label,
                    entryId < 0 ? "-" : Integer.toString(entryId),
                    ChartTextLibraryReader.quoteForLog(lang),
                    ChartTextLibraryReader.quoteForLog(mapped),
                    ChartTextLibraryReader.quoteForLog(baseName),
                    ChartTextLibraryReader.quoteForLog(text),
                    languageScan == null ? "-" : languageScan.describe(),
                    cacheLookup == null ? "-" : cacheLookup.describe(),
                    cacheStore == null ? "-" : cacheStore.describe());
        }
    }
}
