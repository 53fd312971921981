/*
 * Keeps a GPX file on disk in step with a track journal, using an 80-byte checkpoint file stored
 * beside it. writeJournal reads the journal status and the checkpoint. If the checkpoint matches
 * the session and the GPX file's length, tail CRC32 and footer bytes, it cuts off the footer and
 * appends only the new records. Otherwise it rebuilds the whole file into a temporary file and
 * swaps it in with replaceFile. Both paths end by writing a fresh checkpoint through
 * writeJournalHeader, which also uses replaceFile and reads the result back with
 * readJournalHeader. GPX and checkpoint sizes are capped at 268435456 bytes (256 MiB).
 */
package app.track;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.chart.TrackJournal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public final class GpxTrackFiles {

    /**
     * The checkpoint is a sibling of the GPX file, named by Helpers.appendFileName from the GPX
     * file and the suffix. deleteAuxiliaryFiles derives its temporary and backup names from this
     * same path.
     */
    public static File checkpointFile(File gpxFile) {
        return new File(gpxFile.getParentFile(), Helpers.appendFileName(gpxFile, new StringBuilder(), ".track-checkpoint"));
    }

    /**
     * Puts source in destination's place: any existing destination is moved aside to a .bak
     * sibling, source is renamed over it, and if that rename fails the backup is moved back. It
     * returns false, leaving source where it was, when destination can't be moved aside or source
     * can't be renamed; callers then delete source themselves.
     */
    public static boolean replaceFile(File source, File destination) {
        File backup = new File(destination.getParentFile(), Helpers.appendFileName(destination, new StringBuilder(), ".bak"));
        // A leftover backup is removed first, because File.renameTo onto an existing file can fail
        // depending on the platform.
        deleteIfExists(backup);
        if (destination.exists() && !destination.renameTo(backup)) {
            return false;
        }
        if (!source.renameTo(destination)) {
            if (backup.exists()) {
                backup.renameTo(destination);
            }
            return false;
        }
        // The backup is dropped only after the new file is in place.
        deleteIfExists(backup);
        return true;
    }

    /**
     * The result of delete is ignored, so a file that can't be removed stays and no signal is
     * given.
     */
    public static void deleteIfExists(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * These are fixed UTF-8 fragments: the track opening with a fixed name, segment open, segment
     * close, and the closing of the track and document. footerBytes joins the last two when a
     * segment is still open.
     */
    public static final byte[] trackHeader = "  <trk><name>Активный трек</name>\n".getBytes(StandardCharsets.UTF_8);
    public static final byte[] trksegOpen = "  <trkseg>\n".getBytes(StandardCharsets.UTF_8);
    public static final byte[] trksegClose = "  </trkseg>\n".getBytes(StandardCharsets.UTF_8);
    public static final byte[] trackFooter = "  </trk>\n</gpx>\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Succeeds once the GPX file holds every journal record of the current session and a
     * checkpoint describing the file has been written and verified. Any mismatch, I/O error or
     * size overflow gives failure().
     */
    public static WriteResult writeJournal(TrackJournal trackJournal, File gpxFile) {
        if (trackJournal == null) {
            return WriteResult.failure();
        }
        JournalHead status = trackJournal.readStatus();
        // A journal that isn't ready or valid, or that reports session id 0, is never exported.
        // readJournalHeader also rejects session id 0.
        if (!status.ready || !status.valid || status.sessionId == 0L) {
            return WriteResult.failure();
        }
        TrackJournalHeader checkpoint = readJournalHeader(checkpointFile(gpxFile));
        JournalHead journalHead = status;
        byte[] footerOpen = trksegOpen;
        byte[] footerClose = trksegClose;
        long total = journalHead.recordCount;
        // The checkpoint counts only if it has the same session id, has a generation equal to the
        // date stamp, and claims no more records than the journal now holds. Otherwise writing
        // starts again from record 0.
        boolean matchingCheckpoint = checkpoint != null && checkpoint.sessionId == journalHead.sessionId && checkpoint.generation == journalHead.dateStamp && checkpoint.recordCount <= total;
        long offset = matchingCheckpoint ? checkpoint.recordCount : 0L;
        boolean trustedCheckpoint = false;
        // segmentOpen and validLength are taken from any checkpoint, but validLength is used only
        // on the trusted path, and the rebuild resets segmentOpen.
        boolean segmentOpen = checkpoint != null && checkpoint.segmentOpen;
        long validLength = checkpoint != null ? checkpoint.dataEnd : 0L;
        // Trust requires the file to be exactly as long as when the checkpoint was written, with
        // dataEnd inside the file and the file within the 256 MiB cap.
        if (matchingCheckpoint && gpxFile.isFile() && gpxFile.length() == checkpoint.fileLength && validLength >= 0L && validLength <= checkpoint.fileLength && checkpoint.fileLength <= 268435456L) {
            byte[] expectedFooter = footerBytes(segmentOpen);
            // The bytes after dataEnd must be exactly the footer for the recorded segment state.
            // For example, with an open segment, dataEnd plus the lengths of trksegClose and
            // trackFooter must equal the file length.
            if (validLength + expectedFooter.length == checkpoint.fileLength) {
                // First the CRC32 of the last (up to 4096) bytes must match the checkpoint, then
                // the footer bytes themselves are compared. A file changed after its checkpoint
                // therefore falls through to a rebuild.
                TailInfo tail = readTail(gpxFile);
                if (tail != null && tail.offset == checkpoint.tailOffset && tail.length == checkpoint.tailLength && tail.checksum == checkpoint.tailChecksum) {
                    try {
                        try (RandomAccessFile tailReader = new RandomAccessFile(gpxFile, "r")) {
                            byte[] actualFooter = new byte[expectedFooter.length];
                            tailReader.seek(validLength);
                            tailReader.readFully(actualFooter);
                            trustedCheckpoint = Arrays.equals(actualFooter, expectedFooter);
                        }
                    } catch (Exception ignored) {
                        trustedCheckpoint = false;
                    }
                } else {
                    trustedCheckpoint = false;
                }
            } else {
                trustedCheckpoint = false;
            }
        }
        // No records have arrived since the checkpoint, so the file is already complete and is
        // left untouched.
        if (trustedCheckpoint && offset == journalHead.recordCount) {
            return new WriteResult(true);
        } else {
            if (trustedCheckpoint) {
                IssuerRegistry formatters = new IssuerRegistry(7);
                try {
                    try (RandomAccessFile output = new RandomAccessFile(gpxFile, "rw")) {
                        // Cutting the file back to dataEnd removes the old footer, so new points
                        // continue the existing content; a matching footer is written again at the
                        // end.
                        output.setLength(validLength);
                        output.seek(validLength);
                        while(true) {
                            if (offset >= total) {
                                // All records are appended. The position before the new footer
                                // becomes the checkpoint's dataEnd, and the file is synced before
                                // the checkpoint that describes it is written.
                                long recoveredDataEnd = output.getFilePointer();
                                byte[] completedFooter = footerBytes(segmentOpen);
                                output.write(completedFooter);
                                int recoveredFooterLength = completedFooter.length;
                                output.getFD().sync();
                                JournalHead journalStatus = journalHead;
                                long recoveredSessionId = journalStatus.sessionId;
                                int recoveredGeneration = journalStatus.dateStamp;
                                // The tail is read after the footer is written and synced, so the
                                // checkpoint records the final length and CRC.
                                TailInfo recoveredTail = readTail(gpxFile);
                                TrackJournalHeader recoveredCheckpoint;
                                if (recoveredTail == null) {
                                    recoveredCheckpoint = null;
                                } else {
                                    long recoveredFileLength = gpxFile.length();
                                    int recoveredChecksum = recoveredTail.checksum;
                                    long recoveredTailOffset = recoveredTail.offset;
                                    int recoveredTailLength = recoveredTail.length;
                                    recoveredCheckpoint = new TrackJournalHeader(
                                            recoveredSessionId,
                                            recoveredGeneration,
                                            offset,
                                            recoveredDataEnd,
                                            recoveredFileLength,
                                            recoveredTailOffset,
                                            recoveredTailLength,
                                            recoveredChecksum,
                                            segmentOpen);
                                }
                                if (recoveredCheckpoint == null || !writeJournalHeader(checkpointFile(gpxFile), recoveredCheckpoint)) {
                                    return WriteResult.failure();
                                }
                                return new WriteResult(true);
                            }
                            // Records are requested in chunks of at most 4096, using 1-based
                            // indexes. For example, offset 5000 with total 9000 asks for 4000
                            // records starting at index 5001.
                            int chunk = (int)Math.min(4096L, total - offset);
                            TrackingRequest result = trackJournal.readRecords(chunk, status.sessionId, offset + 1L);
                            List<TrackPoint> items = result.items;
                            // Each chunk must still match the snapshot and contain exactly the
                            // requested count. A journal that changed during the append ends it
                            // with failure.
                            if (!matchesSnapshot(result, status, offset + 1L, chunk)) {
                                return WriteResult.failure();
                            }
                            // The buffer starts at about 112 bytes per point and never below 256
                            // bytes; it grows only if points format longer.
                            int initialCapacity = Math.max(256, items.size() * 112);
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream(initialCapacity);

                            for (TrackPoint point: items) {
                                // A trkseg is opened before the first point when none is open, and
                                // before every paused point after closing the previous one, so
                                // pauses split the track into segments.
                                if (!segmentOpen || point.isPaused) {
                                    if (segmentOpen) {
                                        buffer.write(footerClose);
                                    }

                                    buffer.write(footerOpen);
                                    segmentOpen = true;
                                }

                                buffer.write(formatters.formatTrackPoint(point));
                            }

                            byte[] outputBytes = buffer.toByteArray();
                            // The limit check includes the footer still to be written, so the
                            // finished file stays within 256 MiB. On overflow this returns failure
                            // and does not fall through to a rebuild.
                            if (output.getFilePointer() + outputBytes.length + footerBytes(segmentOpen).length > 268435456L) {
                                return WriteResult.failure();
                            }

                            output.write(outputBytes);
                            offset += items.size();
                        }
                    }
                } catch (Exception ignored) {
                    // An I/O error during the append also returns failure without trying a
                    // rebuild, and the checkpoint is left as it was.
                    return WriteResult.failure();
                }
            }
            // This full rebuild runs when no checkpoint is trusted. Writing into a .rebuild
            // sibling keeps the current GPX file intact until replaceFile swaps the new file in.
            File parent = gpxFile.getParentFile();
            File temp = new File(parent, Helpers.appendFileName(gpxFile, new StringBuilder(), ".rebuild"));
            deleteIfExists(temp);
            File parentDir = gpxFile.getParentFile();
            // The second isDirectory check accepts a directory that appeared between the first
            // check and mkdirs.
            if (parentDir != null && !parentDir.isDirectory() && !parentDir.mkdirs() && !parentDir.isDirectory()) {
                return WriteResult.failure();
            } else {
                IssuerRegistry formatters = new IssuerRegistry(7);
                // A rebuild always starts from the first journal record.
                offset = 0L;
                segmentOpen = false;
                long recoveredDataEnd;

                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    try (GpxWriter output = new GpxWriter(stream)) {
                        // GpxWriter counts every byte it accepts, so bytesWritten equals the file
                        // offset and supplies dataEnd.
                        output.writeChunk(buildHeader());
                        output.writeChunk(trackHeader);

                        while(true) {
                            if (offset >= total) {
                                // dataEnd is taken before the footer is written. Flushing the
                                // buffer and syncing the descriptor make the bytes durable before
                                // the swap.
                                recoveredDataEnd = output.bytesWritten;
                                output.writeChunk(footerBytes(segmentOpen));
                                output.out.flush();
                                output.file.getFD().sync();
                                // GpxWriter.writeChunk already throws IllegalStateException past
                                // the cap. The catch below handles that exception and IOException
                                // the same way, by deleting the temporary file.
                                if (output.bytesWritten > 268435456L) {
                                    throw new IOException("GPX size limit exceeded");
                                }
                                break;
                            }

                            int chunk = (int)Math.min(4096L, total - offset);
                            TrackingRequest result = trackJournal.readRecords(chunk, status.sessionId, offset + 1L);
                            List<TrackPoint> items = result.items;
                            // A changed journal stops the rebuild, and the previous GPX file is
                            // kept unchanged.
                            if (!matchesSnapshot(result, status, offset + 1L, chunk)) {
                                throw new IOException("Journal changed during GPX rebuild");
                            }

                            for (TrackPoint point : items) {
                                if (!segmentOpen || point.isPaused) {
                                    if (segmentOpen) {
                                        output.writeChunk(trksegClose);
                                    }

                                    output.writeChunk(trksegOpen);
                                    segmentOpen = true;
                                }

                                output.writeChunk(formatters.formatTrackPoint(point));
                            }

                            offset += items.size();
                            if (output.bytesWritten > 268435456L) {
                                throw new IOException("GPX size limit exceeded");
                            }
                        }
                    }
                } catch (Exception ignored) {
                    deleteIfExists(temp);
                    return WriteResult.failure();
                }

                // The swap happens only after the temporary file is complete and synced.
                if (!replaceFile(temp, gpxFile)) {
                    deleteIfExists(temp);
                    return WriteResult.failure();
                }

                TailInfo recoveredTail = readTail(gpxFile);
                TrackJournalHeader recoveredCheckpoint;
                if (recoveredTail == null) {
                    recoveredCheckpoint = null;
                } else {
                    long recoveredFileLength = gpxFile.length();
                    long recoveredSessionId = status.sessionId;
                    int recoveredGeneration = status.dateStamp;
                    long recoveredTailOffset = recoveredTail.offset;
                    int recoveredTailLength = recoveredTail.length;
                    int recoveredChecksum = recoveredTail.checksum;
                    // The rebuilt checkpoint records the total read at the start, because every
                    // chunk was checked against that same snapshot.
                    recoveredCheckpoint = new TrackJournalHeader(
                            recoveredSessionId,
                            recoveredGeneration,
                            total,
                            recoveredDataEnd,
                            recoveredFileLength,
                            recoveredTailOffset,
                            recoveredTailLength,
                            recoveredChecksum,
                            segmentOpen);
                }

                // Success needs the checkpoint to be written and read back intact. Otherwise
                // failure is returned even though the GPX file has already been replaced.
                if (recoveredCheckpoint != null && writeJournalHeader(checkpointFile(gpxFile), recoveredCheckpoint)) {
                    gpxFile.length();
                    return new WriteResult(true);
                }

                return WriteResult.failure();
            }
        }
    }

    /**
     * Compares a chunk from readRecords with the status snapshot. All three flags must be set,
     * durationMillis must equal the session id, priority must equal the date stamp, minTime must
     * equal the requested start index, minDistance must be at least the snapshot's record count,
     * and the item count must be exactly the number requested.
     */
    public static boolean matchesSnapshot(TrackingRequest result, JournalHead status, long expectedMin, int expectedCount) {
        return result.enabled
                && result.singleShot
                && result.persistent
                && result.durationMillis == status.sessionId
                && result.priority == status.dateStamp
                && result.minTime == expectedMin
                && result.minDistance >= status.recordCount
                && result.items.size() == expectedCount;
    }

    /**
     * With an open segment, the segment close comes before the track and document closing tags.
     * writeJournal compares the file's tail with this exact byte sequence to recognise a file it
     * wrote.
     */
    public static byte[] footerBytes(boolean segmentOpen) {
        return !segmentOpen ? trackFooter : concatenate(trksegClose, trackFooter);
    }

    private static byte[] concatenate(byte[] first, byte[] second) {
        byte[] output = new byte[first.length + second.length];
        System.arraycopy(first, 0, output, 0, first.length);
        System.arraycopy(second, 0, output, first.length, second.length);
        return output;
    }

    /**
     * Builds the XML declaration, the gpx root element with its namespace and schema location, and
     * a metadata block with a fixed name and the current time, as UTF-8 bytes.
     */
    public static byte[] buildHeader() {
        StringBuilder builder = new StringBuilder(512)
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"MFD Navigation\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
                .append("  <metadata><name>Трек</name><time>");

        long time = System.currentTimeMillis();
        if (time <= 0L) {
            time = System.currentTimeMillis();
        }

        // Locale.US and UTC keep the timestamp, in milliseconds with a literal Z, independent of
        // the device's locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        builder.append(formatter.format(new Date(time))).append("</time></metadata>\n");
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Removes the checkpoint and the .tmp, .bak and .rebuild siblings this class creates while
     * writing. The GPX file and its own .bak are not touched.
     */
    public static void deleteAuxiliaryFiles(File gpxFile) {
        deleteIfExists(checkpointFile(gpxFile));
        deleteIfExists(new File(checkpointFile(gpxFile).getParentFile(),
                Helpers.appendFileName(checkpointFile(gpxFile), new StringBuilder(), ".tmp")));
        deleteIfExists(new File(checkpointFile(gpxFile).getParentFile(),
                Helpers.appendFileName(checkpointFile(gpxFile), new StringBuilder(), ".bak")));
        deleteIfExists(new File(gpxFile.getParentFile(),
                Helpers.appendFileName(gpxFile, new StringBuilder(), ".rebuild")));
    }

    // Checkpoint layout: magic, version, size, fields, then the CRC32 of the first 76 bytes.
    public static TrackJournalHeader readJournalHeader(File file) {
        // Any file that isn't exactly 80 bytes returns null before reading, so a truncated or
        // padded checkpoint leads to a rebuild.
        if (file.isFile() && file.length() == 80L) {
            byte[] headerData = new byte[80];
            try {
                int offset = 0;

                try (FileInputStream stream = new FileInputStream(file)) {
                    // read may return fewer bytes than asked for, so the loop continues until the
                    // buffer is full. Reaching end of file first gives null.
                    while(offset < headerData.length) {
                        int read = stream.read(headerData, offset, headerData.length - offset);
                        if (read < 0) {
                            return null;
                        }
                        offset += read;
                    }
                }
            } catch (Exception ignored) {
                return null;
            }

            CRC32 crc32 = new CRC32();
            crc32.update(headerData, 0, 76);
            // The CRC is checked before any field is parsed, so a torn or corrupted checkpoint is
            // rejected as a whole.
            if ((int)crc32.getValue() != ByteBuffer.wrap(headerData, 76, 4).order(ByteOrder.BIG_ENDIAN).getInt()) {
                return null;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(headerData).order(ByteOrder.BIG_ENDIAN);
                // Fields are read from offset 0 in write order: magic, version 1, length 80, then
                // the values. The reserved int at offset 72 is not examined.
                if (buffer.getLong() != 4918296192922703921L) {
                    return null;
                } else if (buffer.getInt() != 1) {
                    return null;
                } else if (buffer.getInt() != headerData.length) {
                    return null;
                } else {
                    long sessionId = buffer.getLong();
                    int generation = buffer.getInt();
                    int flags = buffer.getInt();
                    long recordCount = buffer.getLong();
                    long dataEnd = buffer.getLong();
                    long fileLength = buffer.getLong();
                    long tailOffset = buffer.getLong();
                    int tailLength = buffer.getInt();
                    int tailChecksum = buffer.getInt();
                    // Only bit 0 of flags, the open-segment state, may be set. The bounds keep the
                    // values consistent: at most 1,000,000 records, dataEnd inside the file, the
                    // file within 256 MiB, and a tail of at most 4096 bytes ending exactly at the
                    // file's end, as readTail produces.
                    if (sessionId != 0L && (flags & -2) == 0 && recordCount >= 0L && recordCount <= 1000000L && dataEnd >= 0L && fileLength >= dataEnd && fileLength <= 268435456L && tailOffset >= 0L && tailOffset <= fileLength && tailLength >= 0 && tailLength <= 4096 && tailOffset + tailLength == fileLength) {
                        return new TrackJournalHeader(sessionId, generation, recordCount, dataEnd, fileLength, tailOffset, tailLength, tailChecksum, (flags & 1) != 0);
                    } else {
                        return null;
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Writes the header big-endian in the layout readJournalHeader expects into a synced .tmp
     * sibling, then moves it into place with replaceFile. It returns true only if reading the file
     * back gives every field unchanged.
     */
    public static boolean writeJournalHeader(File file, TrackJournalHeader header) {
        byte[] buffer = new byte[80];
        ByteBuffer writeBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
        writeBuffer.putLong(4918296192922703921L);
        writeBuffer.putInt(1);
        writeBuffer.putInt(buffer.length);
        writeBuffer.putLong(header.sessionId);
        writeBuffer.putInt(header.generation);
        writeBuffer.putInt(header.segmentOpen ? 1 : 0);
        writeBuffer.putLong(header.recordCount);
        writeBuffer.putLong(header.dataEnd);
        writeBuffer.putLong(header.fileLength);
        writeBuffer.putLong(header.tailOffset);
        writeBuffer.putInt(header.tailLength);
        writeBuffer.putInt(header.tailChecksum);
        // A reserved zero int brings the data to 76 bytes, the range covered by the CRC in the
        // final 4 bytes.
        writeBuffer.putInt(0);
        CRC32 crc32 = new CRC32();
        crc32.update(buffer, 0, 76);
        writeBuffer.putInt((int)crc32.getValue());
        File temp = new File(file.getParentFile(), Helpers.appendFileName(file, new StringBuilder(), ".tmp"));
        deleteIfExists(temp);
        try {
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(buffer);
                stream.flush();
                stream.getFD().sync();
            }
        } catch (Exception ignored) {
            deleteIfExists(temp);
            return false;
        }

        if (!replaceFile(temp, file)) {
            deleteIfExists(temp);
            return false;
        }

        // Reading back catches a replace that left another file in place or a write that didn't
        // land intact.
        TrackJournalHeader verified = readJournalHeader(file);
        return verified != null
                && header.sessionId == verified.sessionId
                && header.generation == verified.generation
                && header.recordCount == verified.recordCount
                && header.dataEnd == verified.dataEnd
                && header.fileLength == verified.fileLength
                && header.tailOffset == verified.tailOffset
                && header.tailLength == verified.tailLength
                && header.tailChecksum == verified.tailChecksum
                && header.segmentOpen == verified.segmentOpen;
    }

    /**
     * Describes the last min(length, 4096) bytes by offset, length and CRC32. For example, a
     * 10,000-byte file gives offset 5904 and length 4096, and a 1,000-byte file gives offset 0 and
     * length 1000. It returns null when the file is missing, larger than 256 MiB or unreadable.
     */
    public static TailInfo readTail(File file) {
        if (!file.isFile() || file.length() < 0L || file.length() > 268435456L) {
            return null;
        }
        long offset = Math.max(0L, file.length() - 4096L);
        // The length is at most 4096, so the int cast can't overflow.
        byte[] tail = new byte[(int)(file.length() - offset)];

        try {
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.seek(offset);
                input.readFully(tail);
                CRC32 crc32 = new CRC32();
                crc32.update(tail, 0, tail.length);
                int checksum = (int)crc32.getValue();
                return new TailInfo(offset, tail.length, checksum);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

}
