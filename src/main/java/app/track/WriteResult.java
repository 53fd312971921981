/*
 * Outcome of GpxTrackFiles.writeJournal. Only the success flag is kept, and failure() builds an
 * unsuccessful result.
 */
package app.track;

public final class WriteResult {
    public final boolean success;

    public WriteResult(boolean success) {
        this.success = success;
    }

    public static WriteResult failure() {
        return new WriteResult(false);
    }

    public WriteResult(boolean success, String detail) {
        this.success = success;
    }
}
