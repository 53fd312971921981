package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Map;

/**
 * Stand-in for KeyPairGenerator.getInstance("EC" or "RSA", "AndroidKeyStore") (test classpath only): a key pair made
 * by the JDK's own providers as the spec asks (P-256 unless a curve is given, RSA 2048 unless a size is), with a
 * certificate for it signed by the new key, kept under the spec's alias. The private key stays in the store (it has
 * no encoding). A spec asking for StrongBox or for an attestation fails as on a phone without them.
 */
final class DeviceKeyPairGenerator extends KeyPairGeneratorSpi {
    private final Map<String, AndroidKeyStoreProvider.KeyEntry> entries;
    private final String algorithm;
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    DeviceKeyPairGenerator(Map<String, AndroidKeyStoreProvider.KeyEntry> entries, String algorithm) {
        this.entries = entries;
        this.algorithm = algorithm;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        this.spec = (KeyGenParameterSpec) params;
        if (random != null) this.random = random;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) throw new IllegalStateException("Not initialized");
        // Here every StrongBox request fails, as does every attestation challenge below. A device
        // that has StrongBox or attestation would make the key.
        if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("This device has no StrongBox");
        if (spec.getAttestationChallenge() != null) {
            throw new ProviderException("Key attestation is not available on this device");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(parameters(), random);
            KeyPair pair = generator.generateKeyPair();
            // This stub offers no signing or decrypting service for an RsaKey, while the device's
            // store signs and decrypts with its RSA keys.
            PrivateKey stored = "EC".equals(algorithm) ? new EcKey(pair.getPrivate(), spec)
                    : new RsaKey(pair.getPrivate(), spec);
            entries.put(spec.getKeystoreAlias(), new AndroidKeyStoreProvider.KeyEntry(stored,
                    SelfSignedCertificate.make(pair, spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                            spec.getCertificateNotBefore(), spec.getCertificateNotAfter())));
            return new KeyPair(pair.getPublic(), stored);
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Failed to generate key pair", e);
        }
    }

    private AlgorithmParameterSpec parameters() throws InvalidAlgorithmParameterException {
        AlgorithmParameterSpec given = spec.getAlgorithmParameterSpec();
        int bits = spec.getKeySize();
        if ("EC".equals(algorithm)) {
            if (given instanceof ECGenParameterSpec) return given;
            // A key size of 224, 384 or 521 bits, which the device's store accepts for EC, is
            // refused here. Only P-256 is made from a size.
            if (bits == -1 || bits == 256) return new ECGenParameterSpec("secp256r1");
            throw new InvalidAlgorithmParameterException("Unsupported EC key size " + bits);
        }
        if (given instanceof RSAKeyGenParameterSpec) return given;
        return new RSAKeyGenParameterSpec(bits == -1 ? 2048 : bits, RSAKeyGenParameterSpec.F4);
    }

    /** A private key kept in the store: usable through the store's services, never exported. */
    abstract static class StoredKey implements PrivateKey {
        final transient PrivateKey key;
        final transient KeyGenParameterSpec spec;

        StoredKey(PrivateKey key, KeyGenParameterSpec spec) {
            this.key = key;
            this.spec = spec;
        }

        abstract int bits();

        @Override
        public String getAlgorithm() {
            return key.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    static final class EcKey extends StoredKey implements ECKey {
        EcKey(PrivateKey key, KeyGenParameterSpec spec) {
            super(key, spec);
        }

        @Override
        public ECParameterSpec getParams() {
            return ((ECKey) key).getParams();
        }

        @Override
        int bits() {
            return getParams().getOrder().bitLength();
        }
    }

    static final class RsaKey extends StoredKey implements RSAKey {
        RsaKey(PrivateKey key, KeyGenParameterSpec spec) {
            super(key, spec);
        }

        @Override
        public BigInteger getModulus() {
            return ((RSAKey) key).getModulus();
        }

        @Override
        int bits() {
            return getModulus().bitLength();
        }
    }
}
