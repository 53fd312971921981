/*
 * Builds an X.509 certificate in DER whose issuer and subject are the same name, signs its
 * to-be-signed part with the pair's own private key (SHA-256 with ECDSA for EC keys, otherwise
 * RSA), and parses the result with the JDK's certificate factory.
 */
package standin.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the certificate the device key store gives each key pair (test classpath only): an X.509 v3
 * certificate of the public key, built here in DER and signed with SHA-256 by the pair's own private key.
 */
public final class SelfSignedCertificate {
    private static final byte[] SHA256_WITH_RSA = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00};
    private static final byte[] SHA256_WITH_ECDSA = {0x30, 0x0a, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce,
            0x3d, 0x04, 0x03, 0x02};

    private SelfSignedCertificate() {
    }

    public static X509Certificate make(KeyPair pair, X500Principal subject, BigInteger serial, Date notBefore,
                                       Date notAfter) throws GeneralSecurityException {
        boolean ec = "EC".equals(pair.getPublic().getAlgorithm());
        byte[] algorithm = ec ? SHA256_WITH_ECDSA : SHA256_WITH_RSA;
        byte[] name = subject.getEncoded();
        byte[] tbs = der(0x30, new byte[] {(byte) 0xa0, 0x03, 0x02, 0x01, 0x02}, der(0x02, serial.toByteArray()),
                algorithm, name, der(0x30, time(notBefore), time(notAfter)), name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        // A DER BIT STRING starts with a count of unused bits, zero here, so the signature moves
        // one byte along.
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] certificate = der(0x30, tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** UTCTime up to 2049, GeneralizedTime from 2050 on. */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTime(date);
        boolean utc = calendar.get(Calendar.YEAR) >= 1950 && calendar.get(Calendar.YEAR) < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: the tag, the definite length and the parts' bytes one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) out.write(length >>> (8 * i));
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }
}
