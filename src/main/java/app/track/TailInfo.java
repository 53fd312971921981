/*
 * Offset, length and CRC32 of a file's last bytes, as produced by GpxTrackFiles.readTail.
 */
package app.track;

public final class TailInfo {
    public final long offset;
    public final int length;
    public final int checksum;

    public TailInfo(long offset, int length, int checksum) {
        this.offset = offset;
        this.length = length;
        this.checksum = checksum;
    }
}
