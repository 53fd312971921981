package app.track;

/**
 * Checkpoint of a GPX file written from the track journal (see GpxTrackFiles): the journal session
 * and generation it follows, how many records it holds, where the data ends before the footer, the
 * file length, the CRC32 of its tail and whether a track segment is still open.
 */
public final class TrackJournalHeader {
    public final long sessionId;
    public final int generation;
    public final long recordCount;
    public final long dataEnd;
    public final long fileLength;
    public final long tailOffset;
    public final int tailLength;
    public final int tailChecksum;
    public final boolean segmentOpen;

    public TrackJournalHeader(long sessionId, int generation, long recordCount, long dataEnd,
                              long fileLength, long tailOffset, int tailLength, int tailChecksum,
                              boolean segmentOpen) {
        this.sessionId = sessionId;
        this.generation = generation;
        this.recordCount = recordCount;
        this.dataEnd = dataEnd;
        this.fileLength = fileLength;
        this.tailOffset = tailOffset;
        this.tailLength = tailLength;
        this.tailChecksum = tailChecksum;
        this.segmentOpen = segmentOpen;
    }
}
