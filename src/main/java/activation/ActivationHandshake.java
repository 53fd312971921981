/*
 * Runs the client side of a mutual proof of the one-time code and returns a session keyed for
 * frame authentication. connect derives a key from the code and exchanges hellos and nonces with
 * the phone. It verifies the phone's proof before sending its own, then derives the frame key from
 * both nonces; label and hmac are the shared helpers. On a failure the socket is closed, and the
 * code-derived key is zeroed on every path.
 */
package activation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a session with the owner's phone over TCP and proves on both sides that the one-time code is known.
 * Client hello: "LDPA1" + 32-byte nonce. Phone hello: "LDPA1" + 32-byte nonce + HMAC(K, "server" + both nonces).
 * Client proof: HMAC(K, "client" + both nonces). K is HMAC-SHA256 keyed with the code's 12 ASCII digits over
 * "LORDEVIO-PHONE-ACTIVATION-V1"; the frames are then authenticated with HMAC(K, "frames" + both nonces).
 */
public final class ActivationHandshake {
    public static final int PORT = 47416;
    static final byte[] MAGIC = "LDPA1".getBytes(StandardCharsets.US_ASCII);
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** The owner confirms the device on the phone between frames 2 and 3, so reads wait long. */
    private static final int READ_TIMEOUT_MS = 180_000;

    private ActivationHandshake() {
    }

    public static ActivationSession connect(String host, String code) throws IOException, GeneralSecurityException {
        // matches() requires the whole string to be exactly 12 ASCII digits; a null code is
        // refused before any network work.
        if (code == null || !code.matches("[0-9]{12}")) {
            throw new IllegalArgumentException("Одноразовый код должен содержать 12 цифр");
        }
        byte[] key = hmac(code.getBytes(StandardCharsets.US_ASCII),
                "LORDEVIO-PHONE-ACTIVATION-V1".getBytes(StandardCharsets.US_ASCII));
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT_MS);
            // The read timeout is set after connecting, so it applies to every later blocking
            // read, including those of the returned session on the same socket.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] clientNonce = new byte[32];
            new SecureRandom().nextBytes(clientNonce);
            out.write(MAGIC);
            out.write(clientNonce);
            out.flush();
            byte[] magic = new byte[MAGIC.length];
            byte[] serverNonce = new byte[32];
            byte[] serverProof = new byte[32];
            in.readFully(magic);
            // The magic is checked before the nonce and proof are read, so a peer speaking another
            // protocol is refused without waiting for 64 more bytes.
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Устройство по этому адресу не поддерживает активацию");
            }
            in.readFully(serverNonce);
            in.readFully(serverProof);
            byte[] expected = hmac(key, label("server", clientNonce, serverNonce));
            try {
                // MessageDigest.isEqual takes time that does not depend on where the bytes differ;
                // the expected tag is wiped whether or not it matches.
                if (!MessageDigest.isEqual(expected, serverProof)) {
                    throw new GeneralSecurityException("Неверный одноразовый код или чужой телефон");
                }
            } finally {
                Arrays.fill(expected, (byte) 0);
            }
            // The client proof is sent only after the phone has proved the code, so a phone
            // without the code never receives it.
            byte[] clientProof = hmac(key, label("client", clientNonce, serverNonce));
            out.write(clientProof);
            out.flush();
            Arrays.fill(clientProof, (byte) 0);
            return new ActivationSession(socket, in, out, hmac(key, label("frames", clientNonce, serverNonce)));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            socket.close();
            throw e;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    static byte[] label(String name, byte[] clientNonce, byte[] serverNonce) {
        byte[] prefix = name.getBytes(StandardCharsets.US_ASCII);
        // copyOf pads the prefix with zeros to the full size, and the two copies then fill that
        // space: "server" gives 6 + 32 + 32 = 70 bytes.
        byte[] result = Arrays.copyOf(prefix, prefix.length + clientNonce.length + serverNonce.length);
        System.arraycopy(clientNonce, 0, result, prefix.length, clientNonce.length);
        System.arraycopy(serverNonce, 0, result, prefix.length + clientNonce.length, serverNonce.length);
        return result;
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
