/*
 * Builds licence and chart files by hand and checks that the loaders refuse them with a specific
 * message. Licences are laid out in a ByteBuffer and signed by sign() with a freshly generated
 * P-256 key that the bundled keyring does not hold. write() puts each file in the cache folder,
 * and assertRefused runs the loader and compares the IOException or GeneralSecurityException
 * message. Chart containers are refused on their header alone: first a wrong magic, then a right
 * magic with an unsupported version.
 */
package license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import app.actions.IssuerRegistry;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.lordevio.navigation.R;

/** Licence and chart files made here: signed with a key of the test's own, or with a broken header. */
@RunWith(RobolectricTestRunner.class)
public class LicenceFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licencesSignedByAKeyTheKeyringsDoNotHoldAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair issuer = generator.generateKeyPair();
        // The issuer id is the SHA-256 of the public key's encoded form, 32 bytes, written after
        // the validity times in both records.
        byte[] issuerId = MessageDigest.getInstance("SHA-256").digest(issuer.getPublic().getEncoded());
        long now = System.currentTimeMillis();
        IssuerRegistry licences = new IssuerRegistry(context,
                ProtectedMapRepository.loadKeyring(context, R.raw.mfd_license_issuer_keyring));

        // MFDLIC1: a 224-byte header and room for one key record (20 bytes and a 128-byte wrapped key).
        ByteBuffer map = ByteBuffer.allocate(224 + 148);
        // Validity runs from now to now plus 86400000 ms, one day.
        map.put(DeviceLicense.MAGIC).putShort((short) 1).putShort((short) 224).putInt(0x20)
                .put(new byte[16]).put(new byte[32]).put(new byte[32]).putLong(now).putLong(now + 86400000L)
                .putShort((short) 1).putShort((short) 0).putInt(148).put(issuerId);
        byte[] mapBytes = map.array();
        // The signature is taken over the whole 372-byte array while its 64-byte slot at offset
        // 152 is still zero, and only then copied into that slot.
        System.arraycopy(sign(issuer, DeviceLicense.SIGN_LABEL, mapBytes), 0, mapBytes, 152, 64);
        assertRefused("Map license delegated issuer is not authorized",
                () -> licences.loadDeviceLicense(write("map.license", mapBytes), false, 0L));

        // DCPREM1: 224 bytes, NMEA feature (policy 1), bound to an enrolled device, a one-day term.
        ByteBuffer premium = ByteBuffer.allocate(224);
        premium.put(PremiumLicense.MAGIC).putShort((short) 1).putShort((short) 224).putInt(0x62).putInt(1)
                .put(new byte[16]).put(new byte[32]).put(new byte[32]).putLong(now).putLong(now + 86400000L)
                .put(issuerId);
        byte[] premiumBytes = premium.array();
        // As with the map licence, this is signed over all 224 bytes while the slot at 148 is
        // still zero.
        System.arraycopy(sign(issuer, PremiumLicense.SIGN_TAG, premiumBytes), 0, premiumBytes, 148, 64);
        assertRefused("Premium license delegated issuer is not authorized",
                () -> licences.loadPremiumLicense(write("a.premium", premiumBytes), true, now));
    }

    @Test
    public void chartContainersWithABrokenHeaderAreRefused() throws Exception {
        byte[] header = new byte[192];
        System.arraycopy("MFDMAP2".getBytes(), 0, header, 0, 7);
        File wrongMagic = write("wrong.mfdmap", header);
        // This file keeps the wrong magic, because Files.write copied the bytes before the header
        // is overwritten below.
        assertRefused("Map container magic mismatch", () -> DeviceEnrollment.readContainerHeader(wrongMagic));

        ByteBuffer.wrap(header).put(MapContainer.MAGIC).putShort((short) 3).putShort((short) 192);
        File wrongVersion = write("version.mfdmap", header);
        // The container is opened against the chart keyring, and the expected message shows it
        // must be refused on its header.
        IssuerRegistry charts = ProtectedMapRepository.loadKeyring(context, R.raw.mfd_map_issuer_keyring);
        assertRefused("Unsupported container header", () -> MapContainer.open(wrongVersion, charts, new byte[32], 1));
    }

    /** An ECDSA P-256 signature over the label and the data, as raw r||s with the low s the parsers demand. */
    private static byte[] sign(KeyPair key, byte[] label, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(label);
        signer.update(data);
        byte[] der = signer.sign();
        // DER layout: 0x30, total length, 0x02, the length of r at index 3 and r from index 4,
        // then 0x02, the length of s, and s from index 6 + rLength; a P-256 signature is short
        // enough for one-byte lengths.
        int rLength = der[3];
        BigInteger r = new BigInteger(Arrays.copyOfRange(der, 4, 4 + rLength));
        BigInteger s = new BigInteger(Arrays.copyOfRange(der, 6 + rLength, der.length));
        // Low-s form: an s above half the curve order is replaced by the order minus s, which
        // gives an equivalent signature.
        if (s.compareTo(PremiumLicense.CURVE_ORDER.shiftRight(1)) > 0) s = PremiumLicense.CURVE_ORDER.subtract(s);
        byte[] raw = new byte[64];
        byte[] rb = r.toByteArray();
        byte[] sb = s.toByteArray();
        // BigInteger may add a leading zero byte or give fewer than 32 bytes; either way the last
        // up to 32 bytes are right-aligned in a 32-byte half, so 33 bytes copy from offset 1 and
        // 31 bytes land at offset 1.
        System.arraycopy(rb, Math.max(0, rb.length - 32), raw, 32 - Math.min(32, rb.length), Math.min(32, rb.length));
        System.arraycopy(sb, Math.max(0, sb.length - 32), raw, 64 - Math.min(32, sb.length), Math.min(32, sb.length));
        return raw;
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private interface Load {
        Object run() throws Exception;
    }

    private static void assertRefused(String reason, Load load) throws Exception {
        try {
            load.run();
            // fail throws AssertionError, which the catch below does not take, so an accepted file
            // fails the test.
            fail("accepted");
        } catch (java.io.IOException | GeneralSecurityException refused) {
            assertEquals(reason, refused.getMessage());
        }
    }
}
