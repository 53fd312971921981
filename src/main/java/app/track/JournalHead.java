package app.track;

/**
 * Summary of the track journal file from TrackJournal.readStatus. valid is false when the journal
 * could not be locked or checked; ready is false when no journal file exists yet. sessionId is the
 * value written with the header, which changes on every rewrite, and dateStamp the journal's day
 * as yyyyMMdd (0 while it holds no records).
 */
public final class JournalHead {
    public final boolean valid;
    public final boolean ready;
    public final long sessionId;
    public final int dateStamp;
    public final long recordCount;
    /** Last record, or null when there is none. */
    public final TrackPoint last;

    public JournalHead(boolean valid, boolean ready, long sessionId, int dateStamp,
                       long recordCount, TrackPoint last) {
        this.valid = valid;
        this.ready = ready;
        this.sessionId = sessionId;
        this.dateStamp = dateStamp;
        this.recordCount = recordCount;
        this.last = last;
    }
}
