/*
 * Holds one resolved provider row: its ChartRow spec, the file and prefix it was matched with, the
 * resolver reason, whether it was present and whether the match was ambiguous, plus group and
 * candidate counts. describe renders all of it as a single log line.
 */
package app.chart.cache;

import java.util.Locale;

/** A resolved provider row together with the details of how it was resolved. */
public final class ActiveRow {
    public final ChartRow row;
    public final String file, prefix, reason;
    public final boolean present, ambiguous;
    public final int groupCount, candidates;
    public ActiveRow(ChartRow row,String file,String prefix,boolean present,String reason,boolean ambiguous,int groupCount,int candidates){
        this.row=row;
        this.file=file;
        // Only prefix is turned from null into empty; describe calls length() on file and reason,
        // so callers must pass non-null strings for both.
        this.prefix=prefix==null?"":prefix;
        this.present=present;
        this.reason=reason;
        this.ambiguous=ambiguous;
        this.groupCount=groupCount;
        this.candidates=candidates;
    }
    /**
     * An empty token, prefix, file or reason prints as '-', and Locale.US keeps the numbers the
     * same on every device locale; row must not be null.
     */
    public final String describe(){ return String.format(Locale.US,
            "provider0ActiveRow detail=%s rowToken=%s pcRow=r%d rowIndex0=%d slot=%d reason=%s chartPrefix=%s file=%s present=%s candidates=%d groups=%d ambiguous=%s resolver=%s",
            row.detail, row.token.length()==0?"-":row.token, row.pcRow, row.rowIndex, row.slot, row.reason, prefix.length()==0?"-":prefix, file.length()==0?"-":file, Boolean.toString(present), candidates, groupCount, Boolean.toString(ambiguous), reason.length()==0?"-":reason); }
}
