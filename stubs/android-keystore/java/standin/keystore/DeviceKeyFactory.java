package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Stand-in for KeyFactory.getInstance("EC" or "RSA", "AndroidKeyStore") (test classpath only): the KeyInfo of a
 * stored private key, read from the spec it was made with. It is a software key: generated, not inside secure
 * hardware, security level software (no StrongBox).
 */
final class DeviceKeyFactory extends KeyFactorySpi {

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        if (!(key instanceof DeviceKeyPairGenerator.StoredKey) || !keySpec.isAssignableFrom(KeyInfo.class)) {
            throw new InvalidKeySpecException("Only the KeyInfo of a key of this store is available");
        }
        DeviceKeyPairGenerator.StoredKey stored = (DeviceKeyPairGenerator.StoredKey) key;
        KeyGenParameterSpec spec = stored.spec;
        // Every KeyInfo from this stub reports a software key that is not inside secure hardware,
        // with unrestricted usage, whatever the spec asked. The device's store reports the level
        // where the key actually lives.
        return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, stored.bits(),
                spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), spec.getEncryptionPaddings(),
                spec.getSignaturePaddings(), spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(), false,
                spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                KeyProperties.UNRESTRICTED_USAGE_COUNT));
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("The device key store makes its keys; it does not import them");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("The device key store makes its keys; it does not import them");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        throw new InvalidKeyException("The device key store makes its keys; it does not import them");
    }
}
