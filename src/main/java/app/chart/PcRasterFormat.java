/*
 * Static little-endian readers over a ByteStreamReader, combined by readFeatureRecord to parse one
 * record. Every call advances the stream, so fields must be read in exactly the order they are
 * stored. Coordinates use a 24-bit fixed-point form or a 64-bit double depending on version.
 * Strings carry an 8-bit or 16-bit length, and byte blobs carry a 32-bit length. sanitizeField is
 * a separate helper that fits text onto one line.
 */
package app.chart;

import app.actions.Helpers;
import app.route.ByteStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

public abstract class PcRasterFormat {
    public static final Charset latin1Charset = Charset.forName("ISO-8859-1");

    /**
     * Null or empty gives -. Line breaks become spaces and | becomes /, so the text cannot split a
     * line or a |-delimited field. Text over 64 characters is cut to 64 plus ..., 67 in all.
     */
    public static String sanitizeField(String value) {
        if (value == null || value.length() == 0) return "-";
        String text = value.replace('\n', ' ').replace('\r', ' ').replace('|', '/');
        if (text.length() <= 64) return text;
        return text.substring(0, 64) + "...";
    }

    public static RasterFeature readFeatureRecord(ByteStreamReader stream, String sourceName, int version) {
        int pcStart = stream.offset;
        int recordType = readUInt16(stream);
        String sourceId = readString(stream);
        String label = readString(stream);
        // Unused header values are still read so that the stream stays aligned with the next
        // field.
        readInt32(stream);
        readInt32(stream);
        readUInt16(stream);
        readUInt16(stream);
        int flags = readUInt16(stream);
        int color = stream.value();
        stream.value();
        stream.value();
        // The type is checked only after the common header has been read, so the stream has
        // already moved past that header when this throws.
        if (recordType != 6) {
            throw new IllegalArgumentException(String.format(Locale.US, "PC raster 227F380 reader got feature type %d, expected 6", recordType));
        }
        int code = readInt32(stream);
        int geometryMask = readInt32(stream);
        int originX = 0;
        boolean hasOriginX = false;
        if ((geometryMask & 0x00000001) != 0) {
            originX = readInt32(stream);
            hasOriginX = true;
        }
        int originY = 0;
        boolean hasOriginY = false;
        if ((geometryMask & 0x00000002) != 0) {
            originY = readInt32(stream);
            hasOriginY = true;
        }
        int originZ = 0;
        boolean hasOriginZ = false;
        if ((geometryMask & 0x00000004) != 0) {
            originZ = readInt32(stream);
            hasOriginZ = true;
        }
        int originProjection = 0;
        boolean hasOriginProjection = false;
        if ((geometryMask & 0x00000008) != 0) {
            // Two 16-bit halves, low half first, form one 32-bit value.
            originProjection = (readUInt16(stream) & 0xffff) | ((readUInt16(stream) & 0xffff) << 16);
            hasOriginProjection = true;
        }
        // Six optional coordinates are read only to advance the stream; each one takes 3 or 8
        // bytes, depending on version.
        if ((geometryMask & 0x00000010) != 0) readCoordinate(stream, version);
        if ((geometryMask & 0x00000020) != 0) readCoordinate(stream, version);
        if ((geometryMask & 0x00000040) != 0) readCoordinate(stream, version);
        if ((geometryMask & 0x00000080) != 0) readCoordinate(stream, version);
        if ((geometryMask & 0x00000100) != 0) readCoordinate(stream, version);
        if ((geometryMask & 0x00000200) != 0) readCoordinate(stream, version);
        // Each optional blob is skipped and only its length is kept; the length is 0 when its bit
        // is clear.
        int skippedGeometryData0000 = (geometryMask & 0x00000400) != 0 ? skipBytes(stream) : 0;
        int skippedGeometryData0001 = (geometryMask & 0x00000800) != 0 ? skipBytes(stream) : 0;
        int skippedGeometryData0002 = (geometryMask & 0x00001000) != 0 ? skipBytes(stream) : 0;
        // Bytes used by this record, measured from the stream offset at entry.
        int consumed = stream.offset - pcStart;
        return new RasterFeature(recordType, geometryMask, code, originX, originY, originZ, originProjection, hasOriginX, hasOriginY, hasOriginZ, hasOriginProjection, skippedGeometryData0000, skippedGeometryData0001, skippedGeometryData0002, consumed, sourceName, sourceId, label, flags, color);
    }

    public static int readInt32(ByteStreamReader stream) {
        return (stream.value()) | (stream.value() << 8) | (stream.value() << 16) | (stream.value() << 24);
    }

    public static int skipBytes(ByteStreamReader stream) {
        int length = PcRasterFormat.readInt32(stream);
        if (length < 0) {
            throw new IllegalStateException(Helpers.appendInt(length, "PC raster QByteArray length is negative: "));
        }
        if (length < 0) {
            throw new IllegalArgumentException("PC raster skip count is negative");
        }
        for (int index = 0; index < length; ++index) {
            stream.value();
        }
        return length;
    }

    /**
     * Below version 12 the value is a signed 24-bit number scaled by 1/256. Bytes 00 01 00 give
     * 256, so 1.0, and FF FF FF sign-extends through the shift pair to -1, so -0.00390625. From
     * version 12 on, eight bytes, low word first, form the IEEE bits of a double.
     */
    public static double readCoordinate(ByteStreamReader stream, int version) {
        if ((version & 0xffff) < 12) {
            int value24 = stream.value()
                    | (stream.value() << 8)
                    | (stream.value() << 16);
            value24 = value24 << 8 >> 8;
            return value24 * 0.00390625d;
        }
        long low = PcRasterFormat.readInt32(stream) & 0xffffffffL;
        long high = PcRasterFormat.readInt32(stream) & 0xffffffffL;
        long bits = (high << 32) | low;
        return Double.longBitsToDouble(bits);
    }

    /**
     * Reads a Latin-1 string with an 8-bit length, or a 16-bit length when the
     * first length byte is 0xff.
     */
    public static String readString(ByteStreamReader stream) {
        // A first byte of 255 means a 16-bit length follows, so lengths of 255 and over take three
        // bytes; for example, FF 2C 01 means 300 bytes.
        int length = stream.value();
        if (length >= 255) {
            length = PcRasterFormat.readUInt16(stream);
        }
        if (length == 0) return "";
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; ++index) {
            bytes[index] = (byte) (stream.value() & 0xFF);
        }
        return new String(bytes, latin1Charset);
    }

    public static int readUInt16(ByteStreamReader stream) {
        return stream.value()
                | (stream.value() << 8);
    }
}
