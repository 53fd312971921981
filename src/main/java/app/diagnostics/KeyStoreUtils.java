/*
 * Marks a key generation spec builder as requiring StrongBox-backed key storage.
 */
package app.diagnostics;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyStoreUtils {
    public static void enableStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
