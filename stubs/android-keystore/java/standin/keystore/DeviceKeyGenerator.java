package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for KeyGenerator.getInstance("AES" or "HmacSHA256", "AndroidKeyStore") (test classpath only): a random
 * secret key of the spec's size (AES 128 and HMAC 256 bits unless set), kept under the spec's alias.
 */
final class DeviceKeyGenerator extends KeyGeneratorSpi {
    private final Map<String, AndroidKeyStoreProvider.KeyEntry> entries;
    private final String algorithm;
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    DeviceKeyGenerator(Map<String, AndroidKeyStoreProvider.KeyEntry> entries, String algorithm) {
        this.entries = entries;
        this.algorithm = algorithm;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        int bits = spec.getKeySize();
        boolean aes = "AES".equals(algorithm);
        if (bits != -1 && (aes ? bits != 128 && bits != 192 && bits != 256 : bits < 64 || bits > 512 || bits % 8 != 0)) {
            throw new InvalidAlgorithmParameterException("Unsupported key size " + bits);
        }
        this.spec = spec;
        if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) throw new IllegalStateException("Not initialized");
        int bits = spec.getKeySize() != -1 ? spec.getKeySize() : "AES".equals(algorithm) ? 128 : 256;
        byte[] material = new byte[bits / 8];
        random.nextBytes(material);
        // The device's store returns a key whose getEncoded is null and binds it to the spec's
        // purposes, modes and paddings. This stub returns a plain SecretKeySpec with readable
        // bytes that JDK ciphers and MACs accept for any use.
        SecretKey key = new SecretKeySpec(material, algorithm);
        entries.put(spec.getKeystoreAlias(), new AndroidKeyStoreProvider.KeyEntry(key, null));
        return key;
    }
}
