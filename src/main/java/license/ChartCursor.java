/*
 * Random-access reader over a ChartSource that keeps one 8192-byte window cached in buffer,
 * aligned down to a 4096-byte page. position is the logical read offset, and bufferStart and
 * bufferLength describe the cached window. Callers move position with seek or by reading.
 * fillBuffer reloads only when position falls outside the window, so consecutive small reads share
 * one source read.
 */
package license;

import java.io.IOException;

public final class ChartCursor {
    public final ChartSource source;
    public final String name;
    public final long length;
    public final byte[] buffer = new byte[8192];
    /**
     * bufferStart starts at -1 with bufferLength 0, so no position can count as cached before the
     * first fill.
     */
    public long position, bufferStart = -1;
    public int bufferLength;

    public ChartCursor(ChartSource source, String sourceName) {
        if ((this.source = source) == null) {
            throw new NullPointerException("source");
        }
        this.length = source.length();
        // An empty name is replaced with a generic label, which then prefixes every error message.
        this.name = sourceName.length() == 0 ? "CHART stream" : sourceName;
    }

    // Refills the buffer starting at the 4096-byte page that holds the position.
    public final void fillBuffer() {
        // Returns at once while position is inside the cached window, so repeated reads in one
        // page cost no source access.
        if (position >= bufferStart && position < bufferStart + bufferLength) {
            return;
        }
        // Aligns down to a page: position 10000 gives start 8192 (10000 minus 10000 % 4096 =
        // 1808), so the window covers 8192 to 16383 when the source is long enough.
        long start = position - position % 4096L;
        // Clipped to the bytes left in the source: with length 9000 and start 8192, only 808 bytes
        // are read.
        int toRead = (int) Math.min(buffer.length, length - start);
        try {
            source.readFully(start, buffer, 0, toRead);
        } catch (IOException error) {
            throw new IllegalStateException(name + " page read failed: " + error.getMessage(), error);
        }
        bufferStart = start;
        bufferLength = toRead;
    }

    public final int getPositionAsInt() {
        // Rejects offsets past Integer.MAX_VALUE rather than letting the cast wrap to a negative
        // value.
        if (position > Integer.MAX_VALUE) {
            throw new IllegalStateException(name + " position exceeds 32-bit CHART range");
        }
        return (int) position;
    }

    public final byte[] readBlock(int length) {
        byte[] result = new byte[length];
        if (length < 0) {
            throw new IndexOutOfBoundsException("Invalid CHART cursor target range");
        }
        // The bounds test subtracts instead of adding, so position plus length cannot overflow a
        // long.
        if (position > this.length || this.length - position < length) {
            throw new IllegalStateException(name + " block outside source: offset=" + position +
                    " length=" + length + " bytes=" + this.length);
        }
        int copied = 0;
        while (copied < length) {
            // Copies whatever part of the request the cached window already holds, then loops for
            // the rest.
            if (position >= bufferStart && position < bufferStart + bufferLength) {
                int bufferOffset = (int) (position - bufferStart);
                int copy = Math.min(length - copied, bufferLength - bufferOffset);
                System.arraycopy(buffer, bufferOffset, result, copied, copy);
                position += copy;
                copied += copy;
                continue;
            }
            // Large remainders bypass the buffer and are read directly.
            if (length - copied >= 8192) {
                try {
                    source.readFully(position, result, copied, length - copied);
                } catch (IOException error) {
                    throw new IllegalStateException(name + " block read failed: " + error.getMessage(), error);
                }
                position += length - copied;
                return result;
            }
            // A short remainder outside the window reloads the page that holds position, and the
            // next pass copies from it.
            fillBuffer();
        }
        return result;
    }

    public final int readUnsignedByte() {
        if (position >= length) {
            throw new IllegalStateException(name + " read past source");
        }
        fillBuffer();
        // position is below length and fillBuffer has made the window cover it, so the index stays
        // below bufferLength.
        int value = buffer[(int) (position++ - bufferStart)] & 255;
        return value;
    }

    public final void seek(long requested) {
        // Seeking to exactly length is allowed and marks the end of the source; a later
        // readUnsignedByte then fails.
        if (requested < 0 || requested > length) {
            throw new IllegalStateException(name + " seek outside source: target=" + requested +
                    " bytes=" + length);
        }
        position = requested;
    }
}
