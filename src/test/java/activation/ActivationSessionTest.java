/*
 * Exercises the phone activation handshake over loopback, using a one-time code read from a file.
 * One test connects with the right code, takes a 32-byte challenge, sends an enrollment request
 * built on it, and expects the next read to fail with an IOException whose message reports the
 * owner's phone refusing. The other alters the code and expects connect itself to throw
 * GeneralSecurityException with a fixed message.
 */
package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;

import org.junit.Test;

/** Runs against the phone stand-in (stubs/phone-activation/start.sh), which refuses every activation. */
public class ActivationSessionTest {
    /**
     * The path comes from the phoneActivation.codeFile system property, else a fixed temp path;
     * trim drops surrounding whitespace such as a trailing newline.
     */
    private static String code() throws IOException {
        String file = System.getProperty("phoneActivation.codeFile", "/tmp/phone-activation/code");
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.US_ASCII).trim();
    }

    @Test
    public void phoneRefusesAfterTheEnrollmentRequest() throws Exception {
        ActivationSession session = ActivationHandshake.connect("127.0.0.1", code());
        try {
            byte[] challenge = session.receiveFrameBytes(1, 128);
            assertEquals(32, challenge.length);
            byte[] request = ActivationCodec.buildEnrollmentRequest(challenge,
                    Collections.singletonList(new ActivationItem("a.issuer", new byte[]{1, 2})),
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.singletonList(new byte[16]));
            session.sendBytes(2, request);
            // Any normal return here counts as delivery, so fail marks the test broken; a refusal
            // arrives as an IOException.
            session.receiveFrameBytes(3, 8 * 1024 * 1024);
            fail("the phone stand-in delivered");
        } catch (IOException refusal) {
            assertTrue(refusal.getMessage(), refusal.getMessage().startsWith("Телефон владельца отклонил активацию"));
        } finally {
            session.close();
        }
    }

    @Test
    public void wrongCodeFailsTheHandshake() throws Exception {
        // Only the first character changes: a leading '0' becomes '1' and anything else becomes
        // '0', so 4821 becomes 0821 and 0821 becomes 1821, and the code always differs.
        String wrong = code().charAt(0) == '0' ? "1" + code().substring(1) : "0" + code().substring(1);
        try {
            ActivationHandshake.connect("127.0.0.1", wrong).close();
            fail("handshake passed with a wrong code");
        } catch (GeneralSecurityException expected) {
            assertEquals("Неверный одноразовый код или чужой телефон", expected.getMessage());
        }
    }
}
