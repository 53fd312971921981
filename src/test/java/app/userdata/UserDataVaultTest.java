/*
 * Checks the user-data vault end to end: files are packed into a payload, the payload is encrypted
 * under a password and an RSA public key, and the vault is then unlocked and extracted again. A
 * wrong password must raise GeneralSecurityException and leave no output file, and the right one
 * must restore every file byte for byte.
 */
package app.userdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDataVaultTest {
    private static final String[] NAMES = {
            "state/navigation-state.json", "gpx/points.gpx", "gpx/tracks.gpx", "gpx/routes.gpx"};

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void vaultRestoresTheFolderOnlyUnderItsPassword() throws Exception {
        File source = folder.newFolder("data");
        ArrayList<ArchiveEntry> records = new ArrayList<>();
        for (String name : NAMES) {
            File file = new File(source, name);
            file.getParentFile().mkdirs();
            // Each file holds its own name in angle brackets, so files swapped during extraction
            // would fail the byte comparison.
            Files.write(file.toPath(), ("<" + name + ">").getBytes(StandardCharsets.UTF_8));
            records.add(new ArchiveEntry(file, name));
        }
        File payload = new File(folder.getRoot(), "payload.bin");
        File vault = new File(folder.getRoot(), "navigation.dcvault");
        // Only the public half of the fresh 2048-bit RSA pair is passed on; the test keeps no
        // private key.
        KeyPairGenerator recovery = KeyPairGenerator.getInstance("RSA");
        recovery.initialize(2048);
        UserDataVault.packUserData(payload, records);
        UserDataVault.encryptVault(payload, vault, "correct-password".toCharArray(),
                recovery.generateKeyPair().getPublic());

        File unlocked = new File(folder.getRoot(), "unlocked.bin");
        try {
            UserDataVault.unlockUserData(vault, unlocked, "wrong-password".toCharArray());
            fail("a wrong password opened the vault");
        } catch (GeneralSecurityException expected) {
            assertFalse(unlocked.exists());
        }

        File restored = new File(folder.getRoot(), "restored");
        // The same output file is reused, which the earlier check allows because the failed
        // attempt left none behind.
        UserDataVault.unlockUserData(vault, unlocked, "correct-password".toCharArray());
        UserDataVault.extractUserData(unlocked, restored);
        for (String name : NAMES) {
            assertArrayEquals(Files.readAllBytes(new File(source, name).toPath()),
                    Files.readAllBytes(new File(restored, name).toPath()));
        }
    }
}
