/*
 * Keeps a series of track points in one binary journal file: a 48-byte checksummed header followed
 * by 56-byte checksummed records numbered from 1. The locked instance methods first take the
 * LockFile guard and check that this process owns it. They then call probeReady, which repairs or
 * recovers the file before any read. Writers build a .tmp sibling, sync it, check it with a
 * non-repairing scanJournal and swap it in through replaceFile, which uses a .bak sibling.
 * scanJournal is the shared record walker used for validation, repair and tail reads, while
 * readSummary checks only the header and last record. The ready flag caches a good probe; the two
 * probe constructors instead reuse the fields to carry a target and a detail string for describe.
 */
package app.chart;

import app.actions.Helpers;
import app.actions.SourceHolder;
import app.actions.TrackFileFilter;
import app.ais.Ticket;
import app.geo.LatLng;
import app.track.GeoUtils;
import app.track.IndexedPoint;
import app.track.JournalHead;
import app.track.LockFile;
import app.track.LockGuard;
import app.track.TrackPoint;
import app.track.TrackingOptions;
import app.track.TrackingRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public final class TrackJournal {
    /**
     * Holds the journal File for the lock-based constructor, or the probe host or target for the
     * probe constructors; the journal methods cast it to File.
     */
    public final Object file;
    /**
     * Holds the LockFile in journal mode and the detail string in probe mode; the locked methods
     * cast it to LockFile and describe casts it to String.
     */
    public final Object lock;
    /**
     * Set after a successful probe or write and cleared when readRecords meets a record that fails
     * to parse, so probeReady skips recovery only while the file is believed good.
     */
    public boolean ready;

    /**
     * Only lock is checked for null here; file is used unchecked by the methods that follow.
     */
    public TrackJournal(final File file, final LockFile lock) {
        if (lock == null) throw new IllegalArgumentException("Track journal arguments missing");
        this.file = file;
        this.lock = lock;
    }

    /**
     * Probe-mode constructor; a null detail becomes the empty string, which describe prints as a
     * dash.
     */
    public TrackJournal(final boolean ready, final ProbeHost file, final String detail) {
        this.ready = ready;
        this.file = file;
        this.lock = detail == null ? "" : detail;
    }

    /**
     * Same as the ProbeHost form, for a ProbeTarget.
     */
    public TrackJournal(final boolean ready, final ProbeTarget file, final String detail) {
        this.ready = ready;
        this.file = file;
        this.lock = detail == null ? "" : detail;
    }

    /**
     * Fast path: a ready journal whose header and last record still read back is accepted at once.
     * Otherwise a repairing scan cuts any damaged tail, and GeoUtils.recoverWithBackups is asked
     * to recover the file with the filter built from MAIN_MAGIC.
     */
    public boolean probeReady() {
        final File file = (File) this.file;
        if (ready && readSummary(file) != null) return true;
        final File temp = tempFile(file);
        final File backup = new File(file.getParentFile(), Helpers
                .appendFileName(file, new StringBuilder(), ".bak"));
        // Truncates a damaged tail before recovery is attempted.
        if (file.isFile()) scanJournal(file, true, 0);
        boolean ok = GeoUtils.recoverWithBackups(file, new TrackFileFilter(MAIN_MAGIC));
        // Second chance: with no main file and no backup, a leftover temp that is not a valid
        // journal is deleted, and recovery is retried only if the delete really removed it.
        if (!ok && !file.exists() && !backup.exists() && temp.isFile() && !isValidJournal(temp)) {
            deleteIfExists(temp);
            ok = !temp.exists() && GeoUtils.recoverWithBackups(file, new TrackFileFilter(MAIN_MAGIC));
        }
        // The outcome is cached, so a failed probe forces a full probe again on the next call.
        ready = ok;
        return ok;
    }

    /**
     * The && chain stops at the first false, so without lock ownership or a good probe nothing is
     * written. The guard is closed by try-with-resources even if writeAll throws.
     */
    public boolean writeIfEnabled(final List<TrackPoint> points) {
        try (LockGuard authority = ((LockFile) lock).acquire()) {
            return authority.ownsLock && probeReady() && writeAll(points);
        }
    }

    public JournalHead readStatus() {
        final File file = (File) this.file;
        try (LockGuard authority = ((LockFile) lock).acquire()) {
            // A lost lock or failed probe gives an all-false head; a good probe with no file gives
            // the first flag true and the second false.
            if (!authority.ownsLock || !probeReady()) return new JournalHead(false, false, 0L, 0, 0L, null);
            if (!file.isFile()) return new JournalHead(true, false, 0L, 0, 0L, null);
            final IndexedPoint value = readSummary(file);
            // A null summary yields the same all-false head as a failed probe.
            return value == null ? new JournalHead(false, false, 0L, 0, 0L, null) : new JournalHead(
                    true, true, value.offset, value.length, value.time, value.point);
        }
    }

    public TrackingRequest readRecords(final int maxCount, final long stamp, final long cursor) {
        final File file = (File) this.file;
        // Clamps the batch to 0..MAX_REPLAY_BATCH; for example, maxCount 20000 becomes 8192 and -5
        // becomes 0.
        final int maximum = Math.max(0, Math.min(MAX_REPLAY_BATCH, maxCount));
        try (LockGuard authority = ((LockFile) lock).acquire()) {
            if (!authority.ownsLock || !probeReady()) return TrackingRequest.empty();
            if (!file.isFile()) {
                return new TrackingRequest(true, false, false, 0L, 0, 0L, 1L, Collections.emptyList());
            }
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                final byte[] raw = new byte[HEADER_SIZE];
                input.readFully(raw);
                final Ticket header = parseHeader(raw);
                // parseHeader stores the header's identifier long in Ticket.stamp, and buildHeader
                // makes a new identifier on each write. A stamp taken before the last rewrite
                // therefore gets an empty list with the cursor reset to 1.
                if (header == null || header.stamp != stamp) {
                    return new TrackingRequest(true, true, false, 0L, 0, 0L, 1L, Collections.emptyList());
                }
                final long available = input.length() - HEADER_SIZE;
                // A partial trailing record makes this read give up rather than repair; truncation
                // is left to probeReady and scanJournal.
                if (available < 0L || available % RECORD_SIZE != 0L) return TrackingRequest.empty();
                final long total = available / RECORD_SIZE;
                // Cursor is 1-based; total + 1 means "nothing new yet".
                if (cursor < 1L || cursor > total + 1L) {
                    return new TrackingRequest(true, true, false, 0L, 0, 0L, 1L, Collections.emptyList());
                }
                // Example: total 5, cursor 3 and maxCount 10 give count min(10, 3) = 3, which
                // reads records 3 to 5. Cursor 6 gives count 0 and a successful empty batch.
                final int count = (int) Math.min(maximum, total - cursor + 1L);
                final ArrayList<TrackPoint> points = new ArrayList<>(count);
                if (count > 0) {
                    // Record n starts at HEADER_SIZE + (n - 1) * RECORD_SIZE, so cursor 3 seeks to
                    // 48 + 2 * 56 = 160.
                    input.seek(HEADER_SIZE + (cursor - 1L) * RECORD_SIZE);
                    final byte[] item = new byte[RECORD_SIZE];
                    for (int i = 0; i < count; i++) {
                        input.readFully(item);
                        // parseRecord also requires the stored sequence to equal cursor + i, so a
                        // misplaced record fails like a bad checksum.
                        final SourceHolder value = parseRecord(item, cursor + i);
                        if (value == null) {
                            // Clearing ready makes the next locked call run the full probe, whose
                            // repairing scan truncates at this record.
                            ready = false;
                            return TrackingRequest.empty();
                        }
                        points.add((TrackPoint) value.holder);
                    }
                }
                return new TrackingRequest(true, true, true, header.stamp, header.state, total, cursor, points);
            } catch (final Exception ignored) {
                return TrackingRequest.empty();
            }
        }
    }

    /**
     * Validates every point before touching disk, so one bad point, or more than MAX_RECORDS
     * points, leaves the existing journal as it was. It takes no lock itself; writeIfEnabled is
     * the locked entry point.
     */
    public boolean writeAll(final List<TrackPoint> points) {
        final ArrayList<TrackPoint> journalPoints = new ArrayList<>();
        if (points != null) for (final TrackPoint point : points) {
            if (!isValidRecord(point)) return false;
            journalPoints.add(point);
            // Checked after adding, so exactly MAX_RECORDS points pass and one more fails.
            if (journalPoints.size() > MAX_RECORDS) return false;
        }
        // The date stamp comes from the first point's time in the default time zone. An empty list
        // writes stamp 0, which scanJournal accepts only when there are no records.
        final int stamp = journalPoints.isEmpty() ? 0 : dateStamp(journalPoints.get(0).time);
        final File file = (File) this.file;
        final File temp = tempFile(file);
        deleteIfExists(temp);
        final File parent = file.getParentFile();
        // mkdirs also returns false when the directory appeared meanwhile, hence the second
        // isDirectory check.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(buildHeader(stamp));
            long sequence = 0L;
            for (TrackPoint point : journalPoints) {
                sequence++;
                // The first record always starts a new segment.
                if (sequence == 1L && !point.isPaused) {
                    // Rebuilds the first point with the pause flag set, because scanJournal treats
                    // a first record without it as damage; only the local variable is replaced.
                    point = new TrackPoint(point.position, point.time, point.speed, true);
                }
                output.write(buildRecord(sequence, point));
            }
            output.flush();
            // Syncing the temp before the rename asks the OS to put the data on storage before it
            // replaces the old journal.
            output.getFD().sync();
        } catch (final Exception ignored) {
            deleteIfExists(temp);
            return false;
        }
        // The temp is re-read with a non-repairing scan before the swap, so only a journal that
        // parses end to end replaces the old one.
        if (!isValidJournal(temp) || !replaceFile(temp, file)) {
            deleteIfExists(temp);
            return false;
        }
        ready = true;
        return true;
    }

    /**
     * Only rewrites a file that holds just a header, replacing it with a fresh header that has the
     * given stamp and a new identifier. Like writeAll, it takes no lock of its own.
     */
    public boolean writeEmpty(final int stamp) {
        final File file = (File) this.file;
        if (!file.isFile() || file.length() != HEADER_SIZE) return false;
        final File temp = tempFile(file);
        deleteIfExists(temp);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(buildHeader(stamp));
            output.flush();
            output.getFD().sync();
        } catch (final Exception ignored) {
            deleteIfExists(temp);
            return false;
        }
        if (!isValidJournal(temp) || !replaceFile(temp, file)) {
            deleteIfExists(temp);
            return false;
        }
        ready = true;
        return true;
    }

    /**
     * Returns the whole-journal summary plus up to maxPoints of the newest points, repairing the
     * file in the same pass when needed.
     */
    public TrackingOptions readTrack(final int maxPoints) {
        final File file = (File) this.file;
        try (LockGuard authority = ((LockFile) lock).acquire()) {
            if (!authority.ownsLock || !probeReady()) return TrackingOptions.empty();
            if (!file.isFile()) {
                return new TrackingOptions(true, false, 0, 0L, 0.0, 0L, Collections.emptyList());
            }
            // A negative maxPoints is treated as 0, which gives the summary with an empty point
            // list.
            final int limit = Math.max(0, maxPoints);
            ReadSession read = scanJournal(file, true, limit);
            if (read == null) {
                return TrackingOptions.empty();
            }
            // A repaired journal is read again without repair to get the complete tail.
            if (read.closed) {
                read = scanJournal(file, false, limit);
                if (read == null) return TrackingOptions.empty();
            }
            final TrackingOptions candidate = (TrackingOptions) read.source;
            return candidate;
        }
    }

    /**
     * Walks the records in order, checking checksums, sequence numbers and that record 1 starts a
     * segment, and stops at the first bad one. Distance is summed between consecutive points
     * except into a paused point. With repair set, the file is truncated at the damage. Returns
     * null for an unreadable file; otherwise closed marks that damage was found.
     */
    public static ReadSession scanJournal(
            final File file, final boolean repair, final int tail) {
        // Rejects files shorter than a header or longer than MAX_RECORDS records before opening. A
        // trailing partial record is allowed here and counted as damage below.
        if (file == null || !file.isFile()
                || file.length() < HEADER_SIZE
                || file.length() > HEADER_SIZE + MAX_RECORDS * RECORD_SIZE) {
            return null;
        }
        // Read-write access is requested only for repair, since setLength needs it.
        try (RandomAccessFile input = new RandomAccessFile(file, repair ? "rw" : "r")) {
            final byte[] raw = new byte[HEADER_SIZE];
            input.readFully(raw);
            final Ticket header = parseHeader(raw);
            if (header == null) return null;
            final long available = input.length() - HEADER_SIZE;
            final long total = available / RECORD_SIZE;
            // Records under a header without a date stamp make the whole file invalid rather than
            // damaged, so no repair is tried.
            if (total > 0L && header.state <= 0) return null;
            boolean damaged = available % RECORD_SIZE != 0L;
            final ArrayList<TrackPoint> points = new ArrayList<>((int) Math.min(Math.max(0L, tail), total));
            // Records after this index are kept: total 10 and tail 3 give first 7, keeping records
            // 8 to 10. With tail 0, first equals total and nothing is kept.
            final long first = Math.max(0L, total - tail);
            TrackPoint previous = null;
            TrackPoint snapshot = null;
            long sequence = 0L;
            double distance = 0.0;
            final byte[] item = new byte[RECORD_SIZE];
            // valid and validBytes follow the last good record and the length to truncate to,
            // starting from the header alone.
            long valid = sequence;
            long validBytes = HEADER_SIZE;
            while (sequence < total) {
                input.readFully(item);
                final SourceHolder value = parseRecord(item, ++sequence);
                if (value == null) {
                    damaged = true;
                    break;
                }
                final TrackPoint point = (TrackPoint) value.holder;
                if (sequence == 1L && !point.isPaused) {
                    damaged = true;
                    break;
                }
                if (snapshot == null) snapshot = point;
                // A paused point starts a new segment, so the gap from the previous point is not
                // added.
                if (previous != null && !point.isPaused) {
                    distance += LatLng.distance(previous.position, point.position);
                }
                previous = point;
                valid = sequence;
                validBytes += RECORD_SIZE;
                if (tail > 0 && sequence > first) points.add(point);
            }
            if (damaged) {
                // Without repair, damage yields no data, which is how isValidJournal rejects the
                // file.
                if (!repair) return new ReadSession(null, true);
                // Cut the file after the last valid record.
                input.setLength(validBytes);
                input.getFD().sync();
                // The kept points were chosen against the old total, so they can miss the new
                // tail. With total 10, tail 3 and valid 8 only record 8 was kept, not 6 to 8, so
                // readTrack is told to rescan.
                if (tail > 0 && valid < total) return new ReadSession(null, true);
            }
            // The count and distance cover only records before any damage; the start time is
            // record 1's.
            return new ReadSession(new TrackingOptions(true, true,
                    header.state, valid, distance,
                    snapshot == null ? 0L : snapshot.time, points), damaged);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Compares time, position and speed by raw bits, so NaN matches NaN but 0.0 and -0.0 differ;
     * the pause flag is not compared.
     */
    public static boolean sameSnapshot(final TrackPoint left, final TrackPoint right) {
        return left != null && right != null
                && left.position != null && right.position != null
                && left.time == right.time
                && Double.doubleToLongBits(left.position.lat) == Double.doubleToLongBits(right.position.lat)
                && Double.doubleToLongBits(left.position.lng) == Double.doubleToLongBits(right.position.lng)
                && Float.floatToIntBits(left.speed) == Float.floatToIntBits(right.speed);
    }

    /**
     * A cheap check for probeReady's fast path that validates the header and only the last record.
     * Unlike scanJournal, it rejects a trailing partial record outright.
     */
    public static IndexedPoint readSummary(final File file) {
        if (file == null || !file.isFile()) return null;
        final long length = file.length();
        if (length < HEADER_SIZE || length > HEADER_SIZE + MAX_RECORDS * RECORD_SIZE
                || (length - HEADER_SIZE) % RECORD_SIZE != 0L) {
            return null;
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            final byte[] raw = new byte[HEADER_SIZE];
            input.readFully(raw);
            final Ticket header = parseHeader(raw);
            if (header == null) return null;
            final long total = (input.length() - HEADER_SIZE) / RECORD_SIZE;
            if (total > 0L && header.state <= 0) return null;
            TrackPoint last = null;
            if (total > 0L) {
                final byte[] item = new byte[RECORD_SIZE];
                // The last record must carry sequence total, so shifted records fail here as well.
                input.seek(HEADER_SIZE + (total - 1L) * RECORD_SIZE);
                input.readFully(item);
                final SourceHolder value = parseRecord(item, total);
                if (value == null) return null;
                last = (TrackPoint) value.holder;
            }
            return new IndexedPoint(header.stamp, header.state, total, last);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Big-endian layout: magic, version, header size, record size, date stamp, an identifier mixed
     * from the clock, nanoTime and thread id, creation time, a zero int, then a CRC32 of the first
     * 44 bytes, 8+4+4+4+4+8+8+4+4 = 48.
     */
    public static byte[] buildHeader(final int stamp) {
        final byte[] raw = new byte[HEADER_SIZE];
        final ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        // The CRC argument is evaluated after the earlier puts in the chain have filled raw, so it
        // covers the finished bytes.
        buffer.putLong(HEADER_MAGIC).putInt(VERSION)
                .putInt(HEADER_SIZE).putInt(RECORD_SIZE).putInt(stamp)
                .putLong(System.currentTimeMillis() * 31L ^ System.nanoTime()
                        ^ Thread.currentThread().getId())
                .putLong(System.currentTimeMillis()).putInt(0)
                .putInt(crc32(HEADER_SIZE - 4, raw));
        return raw;
    }

    /**
     * Layout: magic, record size, sequence, time, speed, pause flag as 0 or 1, latitude,
     * longitude, a zero int, then a CRC32 of the first 52 bytes, 4+4+8+8+4+4+8+8+4+4 = 56.
     */
    public static byte[] buildRecord(final long sequence, final TrackPoint point) {
        final byte[] raw = new byte[RECORD_SIZE];
        final ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(RECORD_MAGIC).putInt(RECORD_SIZE).putLong(sequence)
                .putLong(point.time).putFloat(point.speed)
                .putInt(point.isPaused ? 1 : 0).putDouble(point.position.lat)
                .putDouble(point.position.lng).putInt(0)
                .putInt(crc32(RECORD_SIZE - 4, raw));
        return raw;
    }

    public static Ticket parseHeader(final byte[] raw) {
        // The checksum is checked before any field is trusted; the stored value is the last 4
        // bytes read as a big-endian int.
        if (raw.length != HEADER_SIZE || crc32(HEADER_SIZE - 4, raw)
                != ByteBuffer.wrap(raw, HEADER_SIZE - 4, 4).order(ByteOrder.BIG_ENDIAN).getInt()) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getLong() != HEADER_MAGIC || buffer.getInt() != VERSION
                || buffer.getInt() != HEADER_SIZE || buffer.getInt() != RECORD_SIZE) return null;
        // Fields are read in build order: first the date stamp, then the identifier; the creation
        // time and zero int are not read.
        final int stamp = buffer.getInt();
        final long time = buffer.getLong();
        // A non-zero stamp must be a real calendar date in yyyyMMdd form.
        if (stamp != 0) {
            if (stamp < 10000000 || stamp > 99991231) return null;
            final String value = String.format(Locale.US, "%08d", stamp);
            final java.text.SimpleDateFormat date = new java.text.SimpleDateFormat(
                    "yyyyMMdd", Locale.US);
            date.setLenient(false);
            try {
                final java.util.Date parsed = date.parse(value);
                // Requires format(parse(value)) to give back value exactly under strict parsing.
                if (parsed == null || !value.equals(date.format(parsed))) return null;
            } catch (final Exception ignored) {
                return null;
            }
        }
        final Ticket header = new Ticket();
        // Ticket.stamp receives the identifier long and Ticket.state the date stamp, which is how
        // the readers above use them.
        header.stamp = time;
        header.state = stamp;
        return header;
    }

    /**
     * Besides the checksum and magic, the stored sequence must equal the expected one. Values must
     * stay in the ranges isValidRecord enforces, and the pause field must be exactly 0 or 1.
     */
    public static SourceHolder parseRecord(final byte[] raw, final long sequence) {
        if (raw.length != RECORD_SIZE || crc32(RECORD_SIZE - 4, raw)
                != ByteBuffer.wrap(raw, RECORD_SIZE - 4, 4).order(ByteOrder.BIG_ENDIAN).getInt()) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != RECORD_MAGIC || buffer.getInt() != RECORD_SIZE
                || buffer.getLong() != sequence) return null;
        final long time = buffer.getLong();
        final float speed = buffer.getFloat();
        final int paused = buffer.getInt();
        final double lat = buffer.getDouble();
        final double lng = buffer.getDouble();
        if (!Double.isFinite(lat) || !Double.isFinite(lng)
                || lat < -90.0 || lat > 90.0
                || lng < -180.0 || lng > 180.0 || time < 0L
                || !Float.isFinite(speed) || speed < 0f || (paused & ~1) != 0) {
            return null;
        }
        final TrackPoint point = new TrackPoint(new LatLng(lat, lng), time, speed, (paused & 1) != 0);
        return new SourceHolder(point, 8);
    }

    /**
     * Pads to eight digits and inserts dashes, so 12345678 becomes 1234-56-78; negative stamps
     * print as 0000-00-00.
     */
    public static String formatStamp(final int stamp) {
        final String value = String.format(Locale.US, "%08d", Math.max(0, stamp));
        return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8);
    }

    /**
     * Formats the time as yyyyMMdd in the default time zone and parses it as an int; a zero or
     * negative time uses the current clock.
     */
    public static int dateStamp(final long time) {
        final SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.US);
        date.setTimeZone(TimeZone.getDefault());
        return Integer.parseInt(date.format(new Date(time > 0L ? time : System.currentTimeMillis())));
    }

    /**
     * Valid only if a non-repairing scan reads all records as good; a trailing partial record
     * makes it invalid.
     */
    public static boolean isValidJournal(final File file) {
        final ReadSession read = scanJournal(file, false, 0);
        return read != null && !read.closed;
    }

    /**
     * Matches parseRecord's range checks, so any point accepted here reads back after writing.
     */
    public static boolean isValidRecord(final TrackPoint point) {
        return point != null && point.position != null
                && Double.isFinite(point.position.lat) && Double.isFinite(point.position.lng)
                && point.position.lat >= -90.0 && point.position.lat <= 90.0
                && point.position.lng >= -180.0 && point.position.lng <= 180.0
                && point.time >= 0L && Float.isFinite(point.speed) && point.speed >= 0f;
    }

    /**
     * The .tmp sibling that writers fill before swapping it in.
     */
    public static File tempFile(final File file) {
        return new File(file.getParentFile(), Helpers.appendFileName(
                file, new StringBuilder(), ".tmp"));
    }

    /**
     * Swaps with three renames: destination to .bak, temp to destination, then .bak is dropped. A
     * stale .bak is removed first so the first rename has a free target.
     */
    public static boolean replaceFile(final File temp, final File destination) {
        final File backup = new File(destination.getParentFile(), Helpers
                .appendFileName(destination, new StringBuilder(), ".bak"));
        deleteIfExists(backup);
        if (destination.exists() && !destination.renameTo(backup)) return false;
        if (temp.renameTo(destination)) {
            deleteIfExists(backup);
            return true;
        }
        // Put the previous file back if the swap failed.
        if (backup.exists()) backup.renameTo(destination);
        return false;
    }

    /**
     * The delete result is ignored; probeReady checks exists afterwards where it matters.
     */
    public static void deleteIfExists(final File file) {
        if (file.exists()) file.delete();
    }

    /**
     * Casting keeps the low 32 bits of the CRC, matching the signed int stored in the file.
     */
    public static int crc32(final int length, final byte[] raw) {
        final CRC32 crc = new CRC32();
        crc.update(raw, 0, length);
        return (int) crc.getValue();
    }

    /**
     * Reads lock as the detail string, so it fits probe-mode instances.
     */
    public String describe() {
        final String detail = (String) lock;
        return String.format(Locale.US, "payloadPatchProbe ready=%s detail=%s",
                Boolean.toString(ready), detail.isEmpty() ? "-" : detail);
    }

    /**
     * Handed to TrackFileFilter for recovery in probeReady.
     */
    private static final int MAIN_MAGIC = 11;
    /**
     * Sizes are written into every header and record and must match on read, so changing them
     * makes existing journals unreadable.
     */
    private static final int HEADER_SIZE = 48;
    private static final int RECORD_SIZE = 56;
    private static final long HEADER_MAGIC = 4918296193106922033L;
    private static final int RECORD_MAGIC = 1414680625;
    private static final int VERSION = 1;
    /**
     * Caps both writeAll input and accepted file length, at 48 + 1,000,000 * 56 bytes.
     */
    private static final int MAX_RECORDS = 1_000_000;
    /**
     * Upper bound on the points one readRecords call returns.
     */
    private static final int MAX_REPLAY_BATCH = 8192;
}
