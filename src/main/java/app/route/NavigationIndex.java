/*
 * Opens a binary navigation index from a ChartSource and answers window queries by decoding the
 * chart features stored in it. The constructor reads a fixed 144-byte header. It checks that the
 * extent, record, tile directory, tile reference and payload zones follow one another with no
 * gaps, and that the payloads end exactly at the end of the source. It then keeps the extents, the
 * per-record metadata and the sorted tile directory in memory. query maps a bounding box onto grid
 * cells of cellSize units, binary-searches the directory for each cell, and reads and decodes the
 * payloads of only the selected records into a Chart. The index owns its source: open closes it
 * when construction fails, and close closes it once; query and close are synchronized on the
 * instance.
 */
package app.route;

import app.actions.RouteChangeChecker;
import license.ChartSource;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public final class NavigationIndex implements Closeable {
    /**
     * Eight-byte signature compared against the first bytes of the source before any other header
     * field is read.
     */
    public static final byte[] SIGNATURE = new byte[]{68, 67, 78, 65, 86, 73, 48, 49};
    private static final int VERSION = 1;
    /**
     * Fixed entry sizes. An extent is four doubles (32 bytes). A record is a kind byte, three
     * skipped bytes, four ints, a long offset and an int length (32 bytes). A tile entry is two
     * ints, a long and two ints (24 bytes).
     */
    private static final int EXTENT_BYTES = 32;
    private static final int RECORD_BYTES = 32;
    private static final int TILE_RECORD_BYTES = 24;
    /**
     * Header counts above these limits are rejected before any array is allocated; readPaths,
     * readPath and readHiddenBoundaries reuse two of them as limits on counts inside payloads.
     */
    private static final int MAX_TILE_REFERENCES = 50000000;
    private static final int MAX_DETAIL_SEGMENTS = 100000;
    private static final int MAX_RECORDS = 2000000;
    private static final int MAX_DIRECTORY = 1000000;
    /**
     * Inclusive limit, through checkRange, on the byte length of hazard labels and barrier
     * messages.
     */
    private static final int MAX_STRING_BYTES = 1048576;
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final ChartSource source;
    public final BoundingBox coverage;
    public final int cellSize;
    /**
     * Extent objects in file order, wrapped unmodifiable; every query result receives all of them
     * as coverage.
     */
    public final List segmentBounds;
    /**
     * Parallel per-record arrays indexed by record number: kind (1 to 6, choosing the decodeRecord
     * case), first and last column and row of the record's span, and payload offset and length.
     * Payloads lie back to back, so recordOffsets[i + 1] equals recordOffsets[i] +
     * recordLengths[i].
     */
    public final byte[] kinds;
    public final int[] firstColumns;
    public final int[] firstRows;
    public final int[] lastColumns;
    public final int[] lastRows;
    public final long[] recordOffsets;
    public final int[] recordLengths;
    /**
     * Parallel tile directory arrays, sorted strictly by column and then by row so that query can
     * binary-search them; entry i points to a run of directoryCounts[i] four-byte record indices
     * starting at directoryOffsets[i].
     */
    public final int[] directoryColumns;
    public final int[] directoryRows;
    public final long[] directoryOffsets;
    public final int[] directoryCounts;
    /**
     * Set once by close and checked by query; both methods are synchronized, so a query never runs
     * while close is releasing the source.
     */
    public boolean closed;

    /**
     * Reads and validates the whole index structure up front, so a query only touches the tile
     * reference zone and the payloads; any inconsistency throws IOException. The constructor does
     * not close source on failure; open does that.
     */
    public NavigationIndex(ChartSource source) throws IOException {
        this.source = source;
        NavigationIndexReader reader = new NavigationIndexReader(source, 0L, source.length());
        byte[] signature = new byte[SIGNATURE.length];
        for (int index = 0; index < signature.length; index++) {
            signature[index] = (byte) reader.readByte();
        }
        // ORs together the XOR of every byte pair, so all eight bytes are compared and any single
        // mismatch leaves a nonzero result.
        int difference = 0;
        for (int index = 0; index < signature.length; index++) {
            difference |= SIGNATURE[index] ^ signature[index];
        }
        if (difference != 0) {
            throw new IOException("Unknown navigation index signature");
        }
        int version = reader.readInt();
        int headerLength = reader.readInt();
        int flags = reader.readInt();
        this.cellSize = reader.readInt();
        // 32 header bytes that are read but not used
        for (int index = 0; index < 32; index++) {
            reader.readByte();
        }
        // The header adds up to 144 bytes: 8 signature, four ints (16), 32 skipped, four doubles
        // (32), four ints (16) and five longs (40). The headerLength check below demands exactly
        // that.
        double minX = reader.readDouble();
        double minY = reader.readDouble();
        double maxX = reader.readDouble();
        double maxY = reader.readDouble();
        int extentCount = reader.readInt();
        int tileCount = reader.readInt();
        int recordCount = reader.readInt();
        int tileReferenceCount = reader.readInt();
        long extentOffset = reader.readLong();
        long recordOffset = reader.readLong();
        long directoryOffset = reader.readLong();
        long tileReferenceOffset = reader.readLong();
        long payloadZoneOffset = reader.readLong();
        // Rejects an unknown version, a flags value other than VERSION, a non-positive cellSize
        // (query divides by it) and any count that is negative or above its limit.
        if (version != VERSION || flags != VERSION || headerLength != 144 || cellSize <= 0
                || extentCount < 0 || extentCount > MAX_DETAIL_SEGMENTS
                || recordCount < 0 || recordCount > MAX_RECORDS
                || tileCount < 0 || tileCount > MAX_DIRECTORY
                || tileReferenceCount < 0 || tileReferenceCount > MAX_TILE_REFERENCES) {
            throw new IOException("Unsupported navigation index header");
        }
        // Each zone must start exactly where the previous one ends. For example, with headerLength
        // 144 and 2 extents, recordOffset must be 144 + 2 * 32 = 208. checkedAdd and
        // checkedMultiply throw instead of wrapping when corrupt values would overflow.
        long recordZoneOffset = checkedAdd(extentOffset, checkedMultiply(extentCount, EXTENT_BYTES));
        long directoryZoneOffset = checkedAdd(recordOffset, checkedMultiply(recordCount, RECORD_BYTES));
        long tileReferenceZoneOffset = checkedAdd(directoryOffset, checkedMultiply(tileCount, TILE_RECORD_BYTES));
        long referenceZoneEnd = checkedAdd(tileReferenceOffset, checkedMultiply(tileReferenceCount, 4));
        if (extentOffset != headerLength
                || recordOffset != recordZoneOffset
                || directoryOffset != directoryZoneOffset
                || tileReferenceOffset != tileReferenceZoneOffset
                || payloadZoneOffset != referenceZoneEnd
                || payloadZoneOffset > source.length()) {
            throw new IOException("Broken navigation index layout");
        }
        this.coverage = new BoundingBox(minX, minY, maxX, maxY);
        // A non-empty coverage box is required, because query relies on intersects against it to
        // skip windows outside the data.
        if (this.coverage.isEmpty) {
            throw new IOException("Navigation index has empty coverage bounds");
        }
        List parsedExtents = new ArrayList(extentCount);
        // Each zone gets its own reader, built with the zone's start offset and the next zone's
        // offset.
        NavigationIndexReader extentReader = new NavigationIndexReader(source, extentOffset, recordOffset);
        for (int index = 0; index < extentCount; index++) {
            Extent extent = new Extent(extentReader.readDouble(), extentReader.readDouble(),
                    extentReader.readDouble(), extentReader.readDouble());
            // Every stored extent must be non-empty; one bad extent fails the whole open.
            if (extent.empty) {
                throw new IOException("Navigation index has invalid coverage");
            }
            parsedExtents.add(extent);
        }
        this.segmentBounds = Collections.unmodifiableList(parsedExtents);

        this.kinds = new byte[recordCount];
        this.firstColumns = new int[recordCount];
        this.firstRows = new int[recordCount];
        this.lastColumns = new int[recordCount];
        this.lastRows = new int[recordCount];
        this.recordOffsets = new long[recordCount];
        this.recordLengths = new int[recordCount];
        NavigationIndexReader recordReader = new NavigationIndexReader(source, recordOffset, directoryOffset);
        long expectedPayload = payloadZoneOffset;
        // Payloads must be in record order with no gaps. The first starts at payloadZoneOffset; a
        // record at offset 500 with length 20 forces the next record's offset to 520.
        for (int index = 0; index < recordCount; index++) {
            int kind = recordReader.readByte();
            // The three bytes after the kind are read only to advance to the span fields.
            recordReader.readByte();
            recordReader.readByte();
            recordReader.readByte();
            int firstColumn = recordReader.readInt();
            int firstRow = recordReader.readInt();
            int lastColumn = recordReader.readInt();
            int lastRow = recordReader.readInt();
            long offset = recordReader.readLong();
            int length = recordReader.readInt();
            // A kind outside 1 to 6 would reach decodeRecord's default case. Spans need first <=
            // last on both axes. Each payload is capped at 67108864 bytes, which bounds the array
            // that query allocates for it.
            if (kind < 1 || kind > 6 || firstColumn > lastColumn || firstRow > lastRow
                    || length < 0 || length > 67108864 || offset != expectedPayload
                    || checkedAdd(offset, length) > source.length()) {
                throw new IOException("Broken navigation index record");
            }
            this.kinds[index] = (byte) kind;
            this.firstColumns[index] = firstColumn;
            this.firstRows[index] = firstRow;
            this.lastColumns[index] = lastColumn;
            this.lastRows[index] = lastRow;
            this.recordOffsets[index] = offset;
            this.recordLengths[index] = length;
            expectedPayload = checkedAdd(offset, length);
        }
        // The last payload must end exactly at the end of the source; with zero records this means
        // payloadZoneOffset itself must equal source.length().
        if (expectedPayload != source.length()) {
            throw new IOException("Navigation index payload length mismatch");
        }
        this.directoryColumns = new int[tileCount];
        this.directoryRows = new int[tileCount];
        this.directoryOffsets = new long[tileCount];
        this.directoryCounts = new int[tileCount];
        NavigationIndexReader tileReader = new NavigationIndexReader(source,
                directoryOffset, tileReferenceOffset);
        // Reference runs are also contiguous from tileReferenceOffset, at four bytes per record
        // index, and referenceTotal sums their lengths.
        long expectedReference = tileReferenceOffset;
        int referenceTotal = 0;
        for (int index = 0; index < tileCount; index++) {
            int column = tileReader.readInt();
            int row = tileReader.readInt();
            long offset = tileReader.readLong();
            int count = tileReader.readInt();
            // The fifth int of each tile entry is read only to advance to the next entry.
            tileReader.readInt();
            // tiles must be strictly ascending by column, then by row
            if (count <= 0 || offset != expectedReference
                    || (index > 0 && (directoryColumns[index - 1] != column
                    ? directoryColumns[index - 1] >= column
                    : directoryRows[index - 1] >= row))) {
                throw new IOException("Broken navigation index tile directory");
            }
            // The check above also needs count > 0 and each run to start where the previous one
            // ended. For example, offset 1000 with count 3 requires the next tile's offset to be
            // 1012.
            expectedReference = checkedAdd(offset, checkedMultiply(count, 4));
            referenceTotal = checkedIntAdd(referenceTotal, count);
            this.directoryColumns[index] = column;
            this.directoryRows[index] = row;
            this.directoryOffsets[index] = offset;
            this.directoryCounts[index] = count;
        }
        // The counts must sum to the header's tileReferenceCount, and the last run must end at
        // payloadZoneOffset, so the runs cover the reference zone exactly. The record indices
        // inside the runs are range-checked only later, in query.
        if (referenceTotal != tileReferenceCount || expectedReference != payloadZoneOffset) {
            throw new IOException("Navigation index tile references mismatch");
        }
    }

    /**
     * On success the returned index owns source. If the constructor throws an IOException or a
     * RuntimeException, source is closed and that original exception is rethrown; any failure
     * while closing is discarded.
     */
    public static NavigationIndex open(ChartSource source) throws IOException {
        if (source == null) {
            throw new NullPointerException("source");
        }
        try {
            return new NavigationIndex(source);
        } catch (IOException failure) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            throw failure;
        } catch (RuntimeException failure) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            throw failure;
        }
    }

    @Override
    public final synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        source.close();
    }

    @SneakyThrows
    public final synchronized Chart query(BoundingBox bounds, RouteChangeChecker checker) {
        if (closed) {
            throw new IOException("Navigation index is closed");
        }
        if (bounds.isEmpty) {
            throw new IOException("Navigation index window is empty");
        }
        Chart chart = new Chart();
        chart.bounds = bounds;
        chart.source = "navigation-index";
        // Coverage extents are added before the intersection test, so a window that misses the
        // data still returns a chart carrying every extent.
        for (int index = 0; index < segmentBounds.size(); index++) {
            chart.addCoverage((Extent) segmentBounds.get(index));
        }
        if (!coverage.intersects(bounds)) {
            return new Chart(chart);
        }
        // Cell range example with cellSize 10: minX -0.5 floors to -1 and floorDiv gives column
        // -1; maxX 25.2 ceils to 26 and floorDiv gives 2. Columns -1 to 2 inclusive are visited,
        // and floorDiv keeps negative coordinates in the correct cell.
        int startColumn = Math.floorDiv(toFloorIndex(bounds.minX), cellSize);
        int startRow = Math.floorDiv(toFloorIndex(bounds.minY), cellSize);
        int endColumn = Math.floorDiv(toCeilIndex(bounds.maxX), cellSize);
        int endRow = Math.floorDiv(toCeilIndex(bounds.maxY), cellSize);
        // The bit set removes duplicates when several tiles reference the same record. Iterating
        // it later decodes records in ascending record index, not in tile order.
        BitSet selected = new BitSet(kinds.length);
        for (int column = startColumn; column <= endColumn; column++) {
            for (int row = startRow; row <= endRow; row++) {
                if (checker.isChanged()) {
                    chart.setError("Расчет маршрута отменен");
                    return new Chart(chart);
                }
                // binary search for the tile in the directory
                int tileIndex = 0;
                int low = 0;
                int high = directoryColumns.length - 1;
                boolean found = false;
                while (low <= high && !found) {
                    // Using >>> 1 halves the sum correctly even if low + high exceeds
                    // Integer.MAX_VALUE.
                    int middle = (low + high) >>> 1;
                    int compareColumn = directoryColumns[middle];
                    int compareRow = directoryRows[middle];
                    int result;
                    // Compares with the same column-then-row order that the constructor enforced
                    // on the directory.
                    if (compareColumn != column) {
                        result = compareColumn < column ? -1 : 1;
                    } else if (compareRow != row) {
                        result = compareRow < row ? -1 : 1;
                    } else {
                        result = 0;
                    }
                    if (result == 0) {
                        tileIndex = middle;
                        found = true;
                    } else if (result < 0) {
                        low = middle + 1;
                    } else {
                        high = middle - 1;
                    }
                }
                // A cell with no directory entry holds no records and adds nothing.
                if (!found) {
                    continue;
                }
                // Reads this tile's run of four-byte record indices, using the offset and count
                // validated at construction.
                NavigationIndexReader reader = new NavigationIndexReader(source, directoryOffsets[tileIndex],
                        checkedAdd(directoryOffsets[tileIndex], checkedMultiply(directoryCounts[tileIndex], 4)));
                for (int position = 0; position < directoryCounts[tileIndex]; position++) {
                    int recordIndex = reader.readInt();
                    // The constructor never read these indices, so each one is range-checked here
                    // before it is used as a bit position and as an array index.
                    if (recordIndex < 0 || recordIndex >= kinds.length) {
                        throw new IOException("Broken navigation index tile reference");
                    }
                    selected.set(recordIndex);
                }
            }
        }
        for (int recordIndex = selected.nextSetBit(0); recordIndex >= 0; recordIndex = selected.nextSetBit(recordIndex + 1)) {
            if (checker.isChanged()) {
                chart.setError("Расчет маршрута отменен");
                break;
            }
            // Skips a record when its stored first-to-last span lies entirely outside bounds on
            // either axis, even though a visited tile referenced it.
            if (lastColumns[recordIndex] < bounds.minX || firstColumns[recordIndex] > bounds.maxX
                    || lastRows[recordIndex] < bounds.minY || firstRows[recordIndex] > bounds.maxY) {
                continue;
            }
            // Payload bytes are read only here, so a query loads nothing but the selected records
            // that survive the span test.
            byte[] payload = new byte[recordLengths[recordIndex]];
            source.readFully(recordOffsets[recordIndex], payload, 0, payload.length);
            // Kinds are stored as bytes; & 255 turns the value back into the unsigned kind 1 to 6
            // that decodeRecord expects.
            decodeRecord(kinds[recordIndex] & 255, payload, chart);
        }
        return new Chart(chart);
    }

    /**
     * Decodes one payload into a chart feature according to kind, reading big-endian values as
     * DataInputStream does. Running out of bytes throws EOFException, and leftover bytes also
     * throw, so each payload must match its layout exactly.
     */
    public static void decodeRecord(int kind, byte[] payload, Chart chart) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        switch (kind) {
            case 1: {
                // Kind 1: an int ZoneType ordinal, then a path list, then hidden boundaries.
                ZoneType zoneType = (ZoneType) checkedElement(ZoneType.values(), input.readInt(), "area kind");
                ArrayList paths = readPaths(input);
                ArrayList hidden = readHiddenBoundaries(input);
                chart.addArea(new ZoneSegment(zoneType, paths, hidden, "navigation-index"));
                break;
            }
            case 2: {
                // Kind 2: a double depth, then a path list, then hidden boundaries.
                double depth = input.readDouble();
                ArrayList paths = readPaths(input);
                ArrayList hidden = readHiddenBoundaries(input);
                chart.addDepthArea(new DepthArea(depth, paths, hidden, "navigation-index"));
                break;
            }
            case 3: {
                // Kind 3: a double depth followed by a single path.
                double depth = input.readDouble();
                Polyline path = readPath(input);
                chart.addContour(new Contour(depth, path, "navigation-index"));
                break;
            }
            case 4: {
                // Kind 4: three doubles, passed to Sample in the order read.
                chart.addSample(new Sample(input.readDouble(), input.readDouble(), input.readDouble()));
                break;
            }
            case 5: {
                // Kind 5: HazardType and BuoyShape ordinals, x, y and depth doubles, then a
                // length-prefixed UTF-8 label; a length of zero yields an empty label.
                HazardType type = (HazardType) checkedElement(HazardType.values(), input.readInt(), "hazard kind");
                BuoyShape shape = (BuoyShape) checkedElement(BuoyShape.values(), input.readInt(), "navigation mark kind");
                double x = input.readDouble();
                double y = input.readDouble();
                double depth = input.readDouble();
                int labelBytes = input.readInt();
                checkRange(labelBytes, MAX_STRING_BYTES, "string length");
                byte[] labelBuffer = new byte[labelBytes];
                input.readFully(labelBuffer);
                String label = new String(labelBuffer, UTF8);
                chart.addHazard(new Hazard2(type, x, y, depth, label, shape));
                break;
            }
            case 6: {
                // Kind 6: a path, then clearance, limitX and limitY doubles, then a
                // length-prefixed UTF-8 message.
                Polyline path = readPath(input);
                double clearance = input.readDouble();
                double limitX = input.readDouble();
                double limitY = input.readDouble();
                int messageBytes = input.readInt();
                checkRange(messageBytes, MAX_STRING_BYTES, "string length");
                byte[] messageBuffer = new byte[messageBytes];
                input.readFully(messageBuffer);
                String message = new String(messageBuffer, UTF8);
                chart.addBarrier(new Clearance(path, clearance, limitX, limitY, message));
                break;
            }
            default:
                throw new IOException("Unknown navigation semantic record");
        }
        // The stream wraps a ByteArrayInputStream, so available() reports exactly the unread bytes
        // left in the payload.
        if (input.available() != 0) {
            throw new IOException("Trailing bytes in navigation record");
        }
    }

    /**
     * Reads an int count from 0 to MAX_DETAIL_SEGMENTS inclusive, then that many paths; a count of
     * zero returns an empty list.
     */
    public static ArrayList readPaths(DataInputStream input) throws IOException {
        int count = input.readInt();
        checkRange(count, MAX_DETAIL_SEGMENTS, "path count");
        ArrayList result = new ArrayList(count);
        for (int index = 0; index < count; index++) {
            result.add(readPath(input));
        }
        return result;
    }

    /**
     * Reads an int point count from 2 to MAX_RECORDS, then interleaved x,y int pairs; for example,
     * 3 points consume 6 ints after the count.
     */
    public static Polyline readPath(DataInputStream input) throws IOException {
        int points = input.readInt();
        checkRange(points, MAX_RECORDS, "path point count");
        if (points < 2) {
            throw new IOException("Navigation path is too short");
        }
        long valueCount = (long) points * 2L;
        if (valueCount > Integer.MAX_VALUE) {
            throw new IOException("Navigation array is too large");
        }
        int[] values = new int[(int) valueCount];
        for (int index = 0; index < values.length; index++) {
            values[index] = input.readInt();
        }
        return new Polyline(values, true);
    }

    /**
     * Reads an int count from 0 to MAX_RECORDS, then four ints per IntQuad, which is 16 bytes
     * each.
     */
    public static ArrayList readHiddenBoundaries(DataInputStream input) throws IOException {
        int count = input.readInt();
        checkRange(count, MAX_RECORDS, "hidden boundary count");
        ArrayList result = new ArrayList(count);
        for (int index = 0; index < count; index++) {
            result.add(new IntQuad(input.readInt(), input.readInt(), input.readInt(), input.readInt()));
        }
        return result;
    }

    /**
     * Rejects NaN, infinities and values outside int range before the cast, which would otherwise
     * clamp silently; for example, -0.5 becomes -1.
     */
    public static int toFloorIndex(double value) throws IOException {
        if (Double.isNaN(value) || Double.isInfinite(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException("Navigation coordinate is outside int range");
        }
        return (int) Math.floor(value);
    }

    /**
     * Same guard as toFloorIndex but rounds up; for example, 25.2 becomes 26.
     */
    public static int toCeilIndex(double value) throws IOException {
        if (Double.isNaN(value) || Double.isInfinite(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException("Navigation coordinate is outside int range");
        }
        return (int) Math.ceil(value);
    }

    /**
     * Negative operands are rejected too, so a negative offset or length read from the file fails
     * here instead of producing a wrong position.
     */
    public static long checkedAdd(long left, long right) throws IOException {
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) {
            throw new IOException("Navigation index size overflow");
        }
        return left + right;
    }

    /**
     * Tests against Long.MAX_VALUE / value before multiplying; a zero value always passes and
     * yields 0.
     */
    public static long checkedMultiply(long value, long count) throws IOException {
        if (value < 0 || count < 0 || (value != 0 && count > Long.MAX_VALUE / value)) {
            throw new IOException("Navigation index size overflow");
        }
        return value * count;
    }

    /**
     * Int version of checkedAdd, used to sum tile reference counts.
     */
    private static int checkedIntAdd(int left, int right) throws IOException {
        if (left < 0 || right < 0 || left > Integer.MAX_VALUE - right) {
            throw new IOException("Navigation index count overflow");
        }
        return left + right;
    }

    /**
     * The upper bound is inclusive: with size 100000, an index of 100000 passes and 100001 throws.
     */
    public static void checkRange(int index, int size, String label) throws IOException {
        if (index < 0 || index > size) {
            throw new IOException("Invalid navigation ".concat(label));
        }
    }

    /**
     * The upper bound is exclusive, unlike checkRange, because the ordinal indexes values
     * directly; an ordinal equal to values.length throws.
     */
    public static Object checkedElement(Object[] values, int ordinal, String label) throws IOException {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IOException("Invalid navigation ".concat(label));
        }
        return values[ordinal];
    }
}
