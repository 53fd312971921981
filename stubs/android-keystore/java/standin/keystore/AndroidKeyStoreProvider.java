package standin.keystore;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's key store, the JCA provider "AndroidKeyStore" that Robolectric does not have (test
 * classpath only). It offers what the app calls: KeyStore, KeyGenerator AES and HmacSHA256, KeyPairGenerator EC and
 * RSA taking a KeyGenParameterSpec, KeyFactory giving a KeyInfo, and SHA256withECDSA signing with a stored EC key.
 * Keys are made by the JDK's own providers and kept in memory, as software keys: not inside secure hardware, no
 * StrongBox and no attestation, so a request that insists on either fails as on a phone without them.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The entries by alias, as the device keeps them for the app. */
    final Map<String, KeyEntry> entries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android key store: software keys kept in memory");
        putService(new Engine("KeyStore", NAME));
        putService(new Engine("KeyGenerator", "AES"));
        putService(new Engine("KeyGenerator", "HmacSHA256"));
        putService(new Engine("KeyPairGenerator", "EC"));
        putService(new Engine("KeyPairGenerator", "RSA"));
        putService(new Engine("KeyFactory", "EC"));
        putService(new Engine("KeyFactory", "RSA"));
        putService(new Engine("Signature", "SHA256withECDSA"));
    }

    /** Installs an empty key store in place of an earlier one, as a newly installed app finds it. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static void remove() {
        Security.removeProvider(NAME);
    }

    /** One entry: its key, the certificate of a key pair (null for a secret key). */
    static final class KeyEntry {
        final java.security.Key key;
        final java.security.cert.Certificate certificate;

        KeyEntry(java.security.Key key, java.security.cert.Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    private final class Engine extends Service {
        Engine(String type, String algorithm) {
            super(AndroidKeyStoreProvider.this, type, algorithm, AndroidKeyStoreProvider.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) {
            switch (getType()) {
                case "KeyStore":
                    return new DeviceKeyStore(entries);
                case "KeyGenerator":
                    return new DeviceKeyGenerator(entries, getAlgorithm());
                case "KeyPairGenerator":
                    return new DeviceKeyPairGenerator(entries, getAlgorithm());
                case "KeyFactory":
                    return new DeviceKeyFactory();
                default:
                    return new DeviceSignature();
            }
        }

        /** Signing takes only this store's EC keys; other keys go to the JDK's providers. */
        @Override
        public boolean supportsParameter(Object parameter) {
            return !"Signature".equals(getType()) || parameter instanceof DeviceKeyPairGenerator.EcKey;
        }
    }
}
