/*
 * Exposes a navigation index (kind 0) or a map payload bundle (any other kind) as a random-access
 * chart source read through MapContainer. Reads and close take this instance's lock, so reads run
 * one at a time and close waits for a read in progress. After close, every read fails with
 * IOException.
 */
package license;

import app.actions.SourceHolder;

import java.io.IOException;

import app.track.TailInfo;

public final class SegmentSource implements ChartSource {
    public final MapContainer reader;
    public final Object source;
    public final int kind;
    /**
     * Read and written only while holding this instance's lock.
     */
    public boolean closed;

    public SegmentSource(MapContainer reader, Object source, int kind) {
        this.reader = reader;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public final long length() {
        switch (kind) {
            case 0:
                // For kind 0, the length is the offset stored in the tail info, not a bundle size.
                return ((TailInfo) ((SourceHolder) source).holder).offset;
            default:
                return ((PayloadBundle) source).info.logicalSize;
        }
    }

    @Override
    public final int readAt(long offset, byte[] target, int offset2, int length) throws IOException {
        switch (kind) {
            case 0:
            synchronized(this){
                if (closed) throw new IOException("Navigation index source is closed");
                return MapContainer.readMetadata(reader, (SourceHolder) source, offset, target,
                        offset2, length);
            }
            default:
            synchronized(this){
                if (closed) throw new IOException("Map segment source is closed");
                // Holding the lock during the read keeps close from taking effect until this read
                // returns.
                return MapContainer.readAt(reader, (PayloadBundle) source, offset, target,
                        offset2, length);
            }
        }
    }

    @Override
    public final void close() {
        switch (kind) {
            case 0:
            synchronized(this){
                closed = true;
            }
            return;
            default:
            synchronized(this){
                closed = true;
            }
        }
    }
}
