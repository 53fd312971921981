/*
 * readFromFile reads sourceReadSecond bytes at the unsigned offset sourceReadFirst and keeps them
 * as cacheInput. It derives rawBytes by inflating a 4-byte size header plus zlib stream for kind
 * 1, or by copying for any other kind. validate() then checks the descriptor's dimensions, kind
 * and level, and compares the byte counts with the request length and with 8 bytes per 4x4 block.
 * validate and describe cast owner and both byte fields to PayloadDescriptor and byte[], so they
 * expect an instance built by the PayloadDescriptor constructor.
 */
package app.route;

import app.chart.CacheSummary;
import app.chart.ImageList;
import app.chart.PayloadDescriptor;
import app.chart.cache.GridSession;
import app.track.TailInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Bytes read for a B1B620 payload: the cache input read from the file and the
 * raw bytes derived from it (qUncompress-decoded for kind 1, copied otherwise).
 */
public final class PayloadSource {

    public final Object owner;
    public final Object cacheInput;
    public final Object rawBytes;
    public final Object label;

    public PayloadSource(Object owner, Object cacheInput, Serializable rawBytes, Object label) {
        this.owner = owner;
        this.cacheInput = cacheInput;
        this.rawBytes = rawBytes;
        this.label = label;
    }

    public PayloadSource(PayloadDescriptor descriptor, byte[] cacheInput, byte[] rawBytes,
            String label) {
        this.owner = descriptor;
        // Both arrays are cloned, so later caller edits do not alter the stored read. cacheInput
        // must not be null, while a null rawBytes becomes empty.
        this.cacheInput = cacheInput.clone();
        this.rawBytes = rawBytes == null ? new byte[0] : rawBytes.clone();
        this.label = label;
    }

    public PayloadSource(String first, String second, ArrayList items, TailInfo tail) {
        this.cacheInput = first;
        this.rawBytes = second;
        this.owner = items;
        this.label = tail;
    }

    public PayloadSource(ImageList images, CacheSummary diagnostics, GridSession session,
            String label) {
        this.owner = images;
        this.cacheInput = diagnostics;
        this.rawBytes = session;
        // A null label is stored as an empty string.
        this.label = label == null ? "" : label;
    }

    public static PayloadSource readFromFile(PayloadDescriptor descriptor, File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("PC file-backed B1B620 source file missing");
        }
        int requestedLength = descriptor.sourceReadSecond;
        if (requestedLength <= 0) {
            throw new IOException("PC file-backed B1B620 source length is not positive: " + descriptor.describe());
        }
        // The offset is read as unsigned 32-bit, so an int of -1 becomes 4294967295 and fails the
        // bounds check instead of seeking backwards.
        long offset = descriptor.sourceReadFirst & 0xffffffffL;
        long available = file.length();
        // For a 100-byte file, offset 90 with length 20 is rejected because the read would end at
        // byte 110.
        if (offset > available || offset + requestedLength > available) {
            throw new IOException(String.format(Locale.US,
                    "PC file-backed B1B620 source read outside file: offset=%d length=%d file=%d object=%s",
                    offset, requestedLength, available, descriptor.describe()));
        }
        byte[] compressed = new byte[requestedLength];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            raf.readFully(compressed);
        } finally {
            // The file is closed even when readFully throws because the file ended early.
            if (raf != null) {
                raf.close();
            }
        }
        byte[] result;
        if (descriptor.kind == 1) {
            if (requestedLength < 4) {
                throw new IOException("PC qUncompress input is shorter than Qt size header");
            }
            // Qt qCompress format: 4-byte big-endian uncompressed size, then a zlib stream
            int declaredLength = ((compressed[0] & 0xff) << 24)
                    | ((compressed[1] & 0xff) << 16)
                    | ((compressed[2] & 0xff) << 8)
                    | (compressed[3] & 0xff);
            // A header whose top bit is set reads as a negative int and is rejected.
            if (declaredLength < 0) {
                throw new IOException("PC qUncompress negative Qt size header: " + declaredLength);
            }
            Inflater inflater = new Inflater();
            // The zlib stream starts right after the 4-byte size header.
            inflater.setInput(compressed, 4, requestedLength - 4);
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    Math.max(32, Math.min(declaredLength, requestedLength)));
            byte[] buffer = new byte[8192];
            try {
                while (!inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        // With a nonzero declared size, inflation stops with an error as soon as
                        // output passes that size. A header of 0 skips both this check and the
                        // final length check.
                        if (declaredLength > 0 && out.size() > declaredLength) {
                            throw new IOException("PC qUncompress produced more bytes than Qt header");
                        }
                        continue;
                    }
                    if (inflater.needsDictionary()) {
                        throw new IOException("PC qUncompress needs dictionary");
                    }
                    // When inflate yields nothing and wants more input, the stream ended early.
                    // The loop stops, and the bytes so far go to the length check below.
                    if (inflater.needsInput()) {
                        break;
                    }
                }
            } catch (DataFormatException ex) {
                throw new IOException("PC qUncompress zlib stream failed", ex);
            } finally {
                // end() releases the Inflater's native memory whether inflation succeeds or fails.
                inflater.end();
            }
            result = out.toByteArray();
            if (declaredLength != 0 && result.length != declaredLength) {
                throw new IOException(String.format(Locale.US,
                        "PC qUncompress length mismatch: expected=%d actual=%d",
                        declaredLength, result.length));
            }
        } else {
            result = Arrays.copyOf(compressed, compressed.length);
        }
        PayloadSource source = new PayloadSource(descriptor, compressed, result,
                nonEmpty("confirmed-current-B1B620-file-backed-read", "B1B620-result"));
        // Validation runs before returning, so a read that passed the file checks can still fail
        // with IllegalStateException.
        source.validate();
        return source;
    }

    public void validate() {
        PayloadDescriptor descriptor = state();
        if (descriptor.width <= 0 || descriptor.height <= 0) {
            throw new IllegalStateException("PC B1B620 source read has no payload dimensions: "
                    + descriptor.describe());
        }
        // Only kinds 0 and 1 at level 1 pass this check.
        boolean level1 = (descriptor.kind == 0 || descriptor.kind == 1)
                && descriptor.level == 1;
        if (!level1) {
            throw new IllegalStateException("PC B1B620 source read rejected by current metadata gate: kind="
                    + descriptor.kind + " level=" + descriptor.level
                    + " object=" + descriptor.describe());
        }
        if (descriptor.sourceReadSecond <= 0) {
            throw new IllegalStateException("PC B1B620 source read needs a positive object+0x04 request length: "
                    + descriptor.describe());
        }
        byte[] cacheInput = cacheInput();
        if (cacheInput.length == 0) {
            throw new IllegalStateException("PC B1B620 source read did not receive cache input bytes: "
                    + descriptor.describe());
        }
        if (cacheInput.length != descriptor.sourceReadSecond) {
            throw new IllegalStateException(String.format(Locale.US,
                    "PC B1B620 source read length mismatch: request=%d cacheInput=%d object=%s",
                    descriptor.sourceReadSecond, cacheInput.length, descriptor.describe()));
        }
        // 8 bytes per 4x4 block
        int expectedBytes = descriptor.width > 0 && descriptor.height > 0
                ? (((descriptor.width - 1) >> 2) + 1) * (((descriptor.height - 1) >> 2) + 1) * 8
                : 0;
        byte[] rawBytes = rawBytes();
        if (rawBytes.length < expectedBytes) {
            throw new IllegalStateException(String.format(Locale.US,
                    "PC B1B620 raw bytes cannot feed payload decoder: required=%d actual=%d read=%s",
                    expectedBytes, rawBytes.length, describe()));
        }
        // In the copy branch, raw and cache bytes must have equal length; kind 1 is exempt because
        // inflating changes the size.
        if (descriptor.kind != 1
                && cacheInput.length > 0
                && rawBytes.length != cacheInput.length) {
            throw new IllegalStateException(String.format(Locale.US,
                    "PC B1B620 direct-copy branch changed byte count: cacheInput=%d raw=%d read=%s",
                    cacheInput.length, rawBytes.length, describe()));
        }
    }

    public String describe() {
        PayloadDescriptor descriptor = state();
        // Same block count as in validate with the factors swapped, so the product is the same.
        int expectedBytes = descriptor.width > 0 && descriptor.height > 0
                ? (((descriptor.height - 1) >> 2) + 1) * (((descriptor.width - 1) >> 2) + 1) * 8
                : 0;
        return String.format(Locale.US,
                "payloadSourceRead state=%s cacheHit=%s request+0x%X/+0x%X=%d/%d sourceObject+0x%X store+0x%X sourcePtr/ref/mutex=+0x%X/+0x%X/+0x%X sourceReadFunc=0x%X sourceCtx=+0x%X prepareFunc=+0x%X readVfunc=+0x%X fileBind/read/seek=0x%X/0x%X/0x%X qioDevice/path/mode=+0x%X/+0x%X/+0x%X postReadMemoryBind=0x%X memorySeek=0x%X memoryRead=0x%X cursor/qbytearrayPtr=+0x%X/+0x%X requestQByteArray/offset/length=+0x%X/+0x%X/+0x%X cacheInputBytes=%d rawBfb620Bytes=%d decodeBytes=%d qUncompress=%s object=[%s]",
                ((String) label).length() == 0 ? "-" : label,
                Boolean.toString(false),
                0, 4, descriptor.sourceReadFirst, descriptor.sourceReadSecond,
                0x0c, 0x08,
                0x24, 0x28, 0x2c,
                0x1d32490, 0x408, 0x450,
                0x40, 0x1d2d7f0, 0x1d2c500,
                0x1d2c970, 0x28, 0x24,
                0x20, 0x1d2d760, 0x1d2c890,
                0x1d2c410, 0x18, 0x2c,
                4, 12, 16,
                ((byte[]) cacheInput).length, rawBytes().length, expectedBytes,
                Boolean.toString(descriptor.kind == 1), descriptor.describe());
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    private PayloadDescriptor state() {
        return (PayloadDescriptor) owner;
    }

    private byte[] cacheInput() {
        return (byte[]) cacheInput;
    }

    private byte[] rawBytes() {
        return (byte[]) rawBytes;
    }
}
