/*
 * Builds and reads the binary payloads of the activation frames. buildEnrollmentRequest writes
 * through a DataOutputStream into a memory buffer, so every multi-byte number is big-endian.
 * parseActivationDelivery reads the same way, checks each declared length against its bound
 * through readBytes before allocating, and turns a premature end of data into one truncation
 * error. The status helpers only check the UTF-8 byte length of a message, and the class holds no
 * state and cannot be instantiated.
 */
package activation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Payloads of the activation frames, big-endian.
 * Frame 2, enrollment request: u32 length + activation request; then issuers, map licences and premium
 * licences, each as u16 count + (u16 name length + UTF-8 name + u32 length + bytes); then map headers as
 * u16 count + (u16 length + bytes).
 * Frame 3, delivery: u16 length + issuer certificate (1..8192); u32 length + map licence (0..2 MiB) + i64 expiry;
 * u32 length + premium licence (0..4 KiB) + i64 expiry; u8 map flag, and with a map: i64 size (1 B..2 GiB),
 * 32-byte SHA-256 and 16-byte container id. Nothing may follow.
 * Frame 5, status: UTF-8 text of 1..1024 bytes.
 */
public final class ActivationCodec {
    private static final int MAX_ISSUER = 8192;
    private static final int MAX_MAP_LICENSE = 2 * 1024 * 1024;
    private static final int MAX_PREMIUM_LICENSE = 4096;
    /**
     * Exactly 2^31 bytes, one more than Integer.MAX_VALUE, so a map of exactly 2 GiB is still
     * accepted.
     */
    private static final long MAX_MAP = 0x80000000L;
    private static final int MAX_STATUS = 1024;

    private ActivationCodec() {
    }

    public static byte[] buildEnrollmentRequest(byte[] request, List issuers, List maps, List premium,
            List mapHeaders) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(request.length);
        out.write(request);
        writeItems(out, issuers);
        writeItems(out, maps);
        writeItems(out, premium);
        out.writeShort(mapHeaders.size());
        for (Object header : mapHeaders) {
            // Each header must be a byte[]; any other element fails here with ClassCastException
            // after the earlier parts are already in the buffer.
            byte[] bytes = (byte[]) header;
            out.writeShort(bytes.length);
            out.write(bytes);
        }
        out.flush();
        return buffer.toByteArray();
    }

    private static void writeItems(DataOutputStream out, List items) throws IOException {
        out.writeShort(items.size());
        for (Object value : items) {
            ActivationItem item = (ActivationItem) value;
            // The length prefix counts UTF-8 bytes, not characters: a three-letter Cyrillic name
            // gives 6.
            byte[] name = item.name.getBytes(StandardCharsets.UTF_8);
            out.writeShort(name.length);
            out.write(name);
            out.writeInt(item.data.length);
            out.write(item.data);
        }
    }

    public static ActivationDelivery parseActivationDelivery(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        try {
            byte[] issuer = readBytes(in, in.readUnsignedShort(), 1, MAX_ISSUER);
            // readInt is signed, so a declared length of 0x80000000 or more arrives negative and
            // fails the lower bound of 0.
            byte[] mapLicense = readBytes(in, in.readInt(), 0, MAX_MAP_LICENSE);
            long mapExpiry = in.readLong();
            byte[] premiumLicense = readBytes(in, in.readInt(), 0, MAX_PREMIUM_LICENSE);
            long premiumExpiry = in.readLong();
            int flag = in.readUnsignedByte();
            if (flag > 1) {
                throw new IOException("Некорректный ответ телефона");
            }
            long size = 0L;
            byte[] checksum = new byte[0];
            byte[] containerId = new byte[0];
            if (flag == 1) {
                size = in.readLong();
                if (size < 1L || size > MAX_MAP) {
                    throw new IOException("Некорректный размер карты");
                }
                // Passing the same value as length, min and max makes this an exact read of 32
                // bytes.
                checksum = readBytes(in, 32, 32, 32);
                containerId = readBytes(in, 16, 16, 16);
            }
            // On a ByteArrayInputStream, available() is the exact count of unread bytes, so a
            // single trailing byte rejects the frame.
            if (in.available() != 0) {
                throw new IOException("Некорректный ответ телефона");
            }
            return new ActivationDelivery(issuer, mapLicense, mapExpiry, premiumLicense, premiumExpiry,
                    flag == 1, size, checksum, containerId);
        } catch (EOFException e) {
            throw new IOException("Ответ телефона обрезан", e);
        }
    }

    private static byte[] readBytes(DataInputStream in, int length, int min, int max) throws IOException {
        // The bound is checked before allocation, so an out-of-range length never allocates an
        // array.
        if (length < min || length > max) {
            throw new IOException("Некорректный ответ телефона");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    public static byte[] encodeStatusMessage(String status) throws IOException {
        byte[] bytes = status.getBytes(StandardCharsets.UTF_8);
        // The bound is on encoded bytes: 512 Cyrillic letters at 2 bytes each already fill the
        // 1024-byte limit.
        if (bytes.length < 1 || bytes.length > MAX_STATUS) {
            throw new IOException("Некорректное сообщение о состоянии");
        }
        return bytes;
    }

    public static String decodeStatusMessage(byte[] payload) throws IOException {
        if (payload.length < 1 || payload.length > MAX_STATUS) {
            throw new IOException("Некорректное сообщение о состоянии");
        }
        // trim() drops leading and trailing characters up to U+0020, so a payload of only spaces
        // decodes to an empty string.
        return new String(payload, StandardCharsets.UTF_8).trim();
    }
}
