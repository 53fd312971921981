/*
 * Captures one text-cache lookup or insertion as an immutable value and turns it into a single log
 * line. The constructor normalizes its inputs. describe picks one of three line shapes from the
 * hit and evicted flags, quoting values through ChartTextLibraryReader.quoteForLog.
 */
package app.chart;

import app.actions.Helpers;
import app.route.TextUtils2;

/** Text cache lookup or insertion event. */
public final class CacheEvent {
    public final boolean hit;
    public final boolean front;
    public final String key;
    public final String text;
    public final int cacheSize;
    public final boolean inserted;
    public final boolean evicted;
    /** Evicted max key. */
    public final String evictedKey;

    public CacheEvent(boolean hit, boolean front, String key, String text, int size,
                      boolean inserted, boolean evicted, String evictedKey) {
        this.hit = hit;
        this.front = front;
        // Null key, text and evictedKey become empty strings, so describe can quote them and test
        // evictedKey's length without null checks.
        this.key = key != null ? key : "";
        this.text = text != null ? text : "";
        // Negative sizes are stored as 0, so a size of -3 logs cache=0.
        this.cacheSize = Math.max(0, size);
        this.inserted = inserted;
        this.evicted = evicted;
        this.evictedKey = evictedKey != null ? evictedKey : "";
    }

    /** Produces a log line for this value. */
    public String describe() {
        StringBuilder suffix;
        String updateFlag;
        if (hit) {
            String side = front ? "+0x10" : "+0x14";
            suffix = TextUtils2.concatStrings("AEC9F0-hit side=", side, " key=", ChartTextLibraryReader.quoteForLog(key), " text=");
            return suffix.append(ChartTextLibraryReader.quoteForLog(text)).append(" cache=").append(cacheSize).toString();
        }
        // Only evicting events reach the insert/update line below, and inserted is read nowhere
        // else.
        if (!evicted) {
            String side = front ? "+0x10" : "+0x14";
            return TextUtils2.concatStrings("AEC9F0-miss side=", side, " key=", ChartTextLibraryReader.quoteForLog(key),
                    " cache=").append(cacheSize).toString();
        }
        String action = inserted ? "AEC4A0-insert" : "AEC4A0-update";
        String side = front ? "+0x10" : "+0x14";
        // The update marker and the evicted key go in as separate suffixes, and each is an empty
        // string when it does not apply.
        updateFlag = inserted ? "" : " update=true";
        String evictedSuffix = this.evictedKey.length() != 0 ?
                " evictedMaxKey=" + ChartTextLibraryReader.quoteForLog(this.evictedKey) : "";
        return Helpers.appendTwo(new StringBuilder().append(action).append(" side=").append(side).
                append(" key=").append(ChartTextLibraryReader.quoteForLog(key)).append(" text=").
                append(ChartTextLibraryReader.quoteForLog(text)).append(" cache=").append(cacheSize),
                updateFlag, evictedSuffix);
    }
}
