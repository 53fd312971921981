package standin.keystore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for what a device tells an installed app where Robolectric tells nothing (test classpath only): the
 * certificate the app is signed with (package manager), a self-signed one of a key made here and thrown away, and
 * the device's ANDROID_ID (Settings.Secure), 64 random bits in hex. The certificate is not the release signer, so
 * the app's integrity check still refuses it.
 */
public final class DeviceIdentity {
    private DeviceIdentity() {
    }

    public static void give(Context context) throws GeneralSecurityException {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Signature[] signers = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        if (signers == null || signers.length == 0) {
            long now = System.currentTimeMillis();
            byte[] certificate = SelfSignedCertificate.make(KeyPairGenerator.getInstance("EC").generateKeyPair(),
                    new X500Principal("CN=Stand-in app signer"), BigInteger.valueOf(now),
                    new Date(now - 86_400_000L), new Date(now + 31_536_000_000L)).getEncoded();
            SigningInfo signing = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(certificate)});
            info.signingInfo = signing;
        }
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                    String.format("%016x", new SecureRandom().nextLong()));
        }
    }
}
