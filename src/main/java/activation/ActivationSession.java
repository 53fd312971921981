/*
 * Sends and receives authenticated frames over the socket that ActivationHandshake connected. Each
 * frame's HMAC starts from frameMac, which binds the direction, that direction's sequence number,
 * the type and the length, and then takes in the payload; checkTag reads the 32-byte tag and
 * compares it. The sent and received counters must stay in step with the phone's, so frames have
 * to be sent and received in protocol order. readHeader turns a status frame from the phone into
 * an exception carrying its text.
 */
package activation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.IntConsumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A connected activation session. Frame: u8 type, u32 length, payload, then a 32-byte HMAC-SHA256 over
 * direction (0 to the phone, 1 from it), u64 sequence number of that direction, type, length and payload.
 * Types: 1 challenge, 2 enrollment request, 3 delivery, 4 map file, 5 status. A status frame from the phone
 * where another frame is expected is its refusal and ends the session with its text.
 */
public final class ActivationSession {
    public static final int STATUS = 5;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final byte[] frameKey;
    /**
     * Count of frames sent so far, which is also the next frame's sequence number; it advances
     * even if the write then fails.
     */
    private long sent;
    private long received;

    ActivationSession(Socket socket, DataInputStream in, DataOutputStream out, byte[] frameKey) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.frameKey = frameKey;
    }

    public void sendBytes(int type, byte[] payload) throws IOException {
        // sent++ passes the current count and then advances it, so the first frame uses sequence
        // 0.
        Mac mac = frameMac(0, sent++, type, payload.length);
        mac.update(payload);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.write(mac.doFinal());
        out.flush();
    }

    public byte[] receiveFrameBytes(int type, int maxLength) throws IOException {
        long length = readHeader(type, maxLength);
        // The cast is exact because readHeader refused any length above maxLength, which is an
        // int.
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        Mac mac = frameMac(1, received++, type, payload.length);
        mac.update(payload);
        checkTag(mac);
        return payload;
    }

    /** Streams a frame of exactly expectedLength bytes into output, reporting whole percents. */
    public void receiveFrame(int type, OutputStream output, long expectedLength, IntConsumer progress)
            throws IOException {
        long length = readHeader(type, expectedLength);
        // readHeader allowed any length up to expectedLength; only an exact match is accepted
        // here.
        if (length != expectedLength) {
            throw new IOException("Размер карты не совпал");
        }
        Mac mac = frameMac(1, received++, type, length);
        byte[] buffer = new byte[64 * 1024];
        long done = 0L;
        int percent = -1;
        try {
            while (done < length) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                if (count < 0) {
                    throw new IOException("Соединение с телефоном прервано");
                }
                mac.update(buffer, 0, count);
                // Bytes reach output before the tag is checked, so after a failed checkTag the
                // output already holds the unverified data.
                output.write(buffer, 0, count);
                done += count;
                // For a 1,000,000-byte map, a first chunk of 65,536 bytes gives 6; progress hears
                // each new value once.
                int now = (int) (done * 100L / length);
                if (now != percent) {
                    percent = now;
                    progress.accept(now);
                }
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
        checkTag(mac);
    }

    /** Safe to call from any thread and more than once; a blocked read then fails. */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private long readHeader(int type, long maxLength) throws IOException {
        int actual = in.readUnsignedByte();
        // Masking reads the length as unsigned 32-bit, so values up to 4 GiB compare correctly
        // against maxLength.
        long length = in.readInt() & 0xFFFFFFFFL;
        // A status frame of up to 1024 bytes, arriving where another type is expected, is read,
        // verified and counted before its text is thrown; a longer one falls through to the order
        // error.
        if (actual == STATUS && type != STATUS && length <= 1024) {
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            Mac mac = frameMac(1, received++, actual, length);
            mac.update(payload);
            checkTag(mac);
            throw new IOException(ActivationCodec.decodeStatusMessage(payload));
        }
        if (actual != type) {
            throw new IOException("Телефон нарушил порядок обмена");
        }
        if (length > maxLength) {
            throw new IOException("Слишком большой ответ телефона");
        }
        return length;
    }

    private Mac frameMac(int direction, long sequence, int type, long length) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(frameKey, "HmacSHA256"));
            // 14 bytes: direction, 8-byte big-endian sequence, type byte and 4-byte big-endian
            // length.
            byte[] header = new byte[14];
            header[0] = (byte) direction;
            for (int i = 0; i < 8; i++) {
                header[1 + i] = (byte) (sequence >>> (56 - 8 * i));
            }
            header[9] = (byte) type;
            for (int i = 0; i < 4; i++) {
                header[10 + i] = (byte) (length >>> (24 - 8 * i));
            }
            mac.update(header);
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void checkTag(Mac mac) throws IOException {
        byte[] tag = new byte[32];
        in.readFully(tag);
        // isEqual takes time that does not depend on where the tags differ.
        if (!MessageDigest.isEqual(tag, mac.doFinal())) {
            throw new IOException("Нарушена целостность данных активации");
        }
    }
}
