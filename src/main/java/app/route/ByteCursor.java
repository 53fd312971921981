/*
 * Wraps a source object with a mutable position: over a byte array, value() returns one unsigned
 * byte per call and advances position. Over a ResultForwarder, reportProgress raises position and
 * forwards it with the report. Which method works depends on the constructor used, because value()
 * casts source to byte[] and reportProgress casts it to ResultForwarder.
 */
package app.route;

import app.actions.ResultForwarder;
import app.chart.Valued;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ByteCursor implements Valued {
    public final Object source;

    public int position;

    public ByteCursor(byte[] value) {
        // The array is copied, so later changes by the caller do not affect reads, and null
        // becomes an empty array.
        this.source = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
    }

    public ByteCursor(List<?> values, int offset) {
        List<?> bytes = values == null ? Collections.emptyList() : values;
        this.source = bytes;
        this.position = Math.max(0, offset);
    }

    public ByteCursor(int maxFlows, RouteBounds frame) {
        this.source = frame;
        this.position = maxFlows;
    }

    public ByteCursor(ResultForwarder forwarder) {
        this.source = forwarder;
    }

    @Override
    public int value() {
        byte[] value = (byte[]) source;
        if (position >= value.length) {
            throw new IllegalStateException("PC iterator 227C410 read past QByteArray");
        }
        // Masking with 0xff turns a signed byte such as -1 into 255.
        return value[position++] & 0xff;
    }

    /** Progress never goes backwards and is clamped to 0..100. */
    public synchronized void reportProgress(int stepCount, int index, int total, String message) {
        // With position 40, a stepCount of 30 keeps 40 and a stepCount of 150 gives 100.
        position = Math.max(position, Math.max(0, Math.min(100, stepCount)));
        ((ResultForwarder) source)
                .report(position, index, total, message);
    }
}
