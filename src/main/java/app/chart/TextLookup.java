/*
 * Records one indexed text lookup and formats it for logs in one of three shapes. It uses an error
 * form when the lookup is not valid, a language-only form when offset is negative, and a form with
 * the offset in hex otherwise.
 */
package app.chart;

import java.util.Locale;

public final class TextLookup {
    public final int index;
    public final boolean valid;
    public final String lang;
    public final String label;
    public final long offset;
    public final boolean cached;

    public TextLookup(int index, boolean valid, String lang, String label, long offset, boolean cached) {
        this.index = index;
        this.valid = valid;
        this.lang = lang;
        // label defaults to empty so describe can call length on it; lang is kept as given.
        this.label = label == null ? "" : label;
        this.offset = offset;
        this.cached = cached;
    }

    /**
     * Builds an invalid entry with offset -1 and no cache, so describe renders the error form. For
     * example, index 3 with label "bad" gives 3:ERR(bad), and an empty label gives 3:ERR(-).
     */
    public static TextLookup create(int index, String label) {
        return new TextLookup(index, false, "", label, -1L, false);
    }

    public String describe() {
        if (!valid) {
            final Locale locale = Locale.US;
            return String.format(
                    locale,
                    "%d:ERR(%s)",
                    Integer.valueOf(index),
                    label.length() == 0 ? "-" : label);
        } else {
            // A negative offset means no position is known, so only the index, the quoted language
            // and an optional :cache suffix are printed.
            if (offset < 0L) {
                final Locale locale1 = Locale.US;
                return String.format(
                        locale1,
                        "%d:%s%s",
                        Integer.valueOf(index),
                        ChartTextLibraryReader.quoteForLog(lang),
                        cached ? ":cache" : "");
            } else {
                // The offset prints in upper-case hex, so index 2 with offset 255 and cached set
                // ends in @0xFF:cache.
                return String.format(
                        Locale.US,
                        "%d:%s@0x%X%s",
                        Integer.valueOf(index),
                        ChartTextLibraryReader.quoteForLog(lang),
                        Long.valueOf(offset),
                        cached ? ":cache" : "");
            }
        }
    }
}
