package standin.keystore;

import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

/**
 * Stand-in for the device key store's SHA256withECDSA signing (test classpath only): signs with a stored EC key the
 * spec made for signing with SHA-256, through the JDK's own ECDSA. Verifying is left to the JDK's providers.
 */
final class DeviceSignature extends SignatureSpi {
    private Signature signer;

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof DeviceKeyPairGenerator.EcKey)) throw new InvalidKeyException("Not a key of this store");
        DeviceKeyPairGenerator.EcKey key = (DeviceKeyPairGenerator.EcKey) privateKey;
        if ((key.spec.getPurposes() & KeyProperties.PURPOSE_SIGN) == 0 || !key.spec.isDigestsSpecified()
                || !Arrays.asList(key.spec.getDigests()).contains(KeyProperties.DIGEST_SHA256)) {
            throw new InvalidKeyException("The key is not authorized to sign with SHA-256");
        }
        // Signing here never checks user authentication, an unlocked device or the spec's validity
        // dates. The device's store refuses such a key until those conditions hold.
        try {
            signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key.key);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("Verify with the certificate's public key");
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        signer().update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        signer().update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return signer().sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        throw new SignatureException("Verify with the certificate's public key");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }

    private Signature signer() throws SignatureException {
        if (signer == null) throw new SignatureException("Not initialized for signing");
        return signer;
    }
}
