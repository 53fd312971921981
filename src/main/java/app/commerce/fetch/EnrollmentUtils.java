package app.commerce.fetch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import license.EnrollmentData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public abstract class EnrollmentUtils {
    // Domain separator hashed in front of the platform device id inputs.
    public static final byte[] PLATFORM_DEVICE_ID_SEED =
        "LORDEVIO-PLATFORM-DEVICE-ID-V1\u0000".getBytes(StandardCharsets.US_ASCII);

    public static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte current : value) {
            builder.append(Character.forDigit((current >>> 4) & 0x0F, 16));
            builder.append(Character.forDigit(current & 0x0F, 16));
        }
        return builder.toString();
    }

    public static String appVersion(Context context) throws IOException {
        if (context == null) throw new NullPointerException("context");
        Context app = context.getApplicationContext();
        try {
            String value = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            validateField(value, 1, 40, "app version");
            return value;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("Installed application is unavailable", exception);
        }
    }

    public static String platformDeviceId(Context context) throws IOException, NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.trim().length() < 4) {
            throw new IOException("Stable Android device identity is unavailable");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(PLATFORM_DEVICE_ID_SEED);
        updateLengthPrefixed(digest, context.getPackageName());
        updateLengthPrefixed(digest, androidId.trim());
        byte[] hash = digest.digest();
        try {
            return toHex(hash);
        } finally {
            Arrays.fill(hash, (byte) 0);
        }
    }

    // Joins the fields with NUL separators; a null field or one containing NUL is rejected.
    public static byte[] canonicalBytes(String... values) throws IOException {
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) w.append('\u0000');
            String v = values[i];
            if (v == null || v.indexOf('\u0000') >= 0) throw new IOException("Canonical request field is invalid");
            w.append(v);
        }
        return w.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static void validateField(String m, int minLength, int maxLength, String description)
            throws IOException {
        if (m == null || m.length() < minLength || m.length() > maxLength
                || m.indexOf('\u0000') >= 0) throw new IOException(description.concat(" is invalid"));
    }

    // Feeds the UTF-8 length as a big-endian 32-bit prefix, then the bytes.
    public static void updateLengthPrefixed(MessageDigest gen, String value) {
        byte[] current = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        try {
            gen.update((byte) ((current.length >>> 24) & 0xFF));
            gen.update((byte) ((current.length >>> 16) & 0xFF));
            gen.update((byte) ((current.length >>> 8) & 0xFF));
            gen.update((byte) (current.length & 0xFF));
            gen.update(current);
        } finally {
            Arrays.fill(current, (byte) 0);
        }
    }

    public static void zeroize(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    public static void zeroizeKeys(EnrollmentData k) {
        if (k == null) return;
        zeroize(k.primaryKey);
        zeroize(k.secondaryKey);
        zeroize(k.proofKey);
        zeroize(k.proofSecret);
        zeroize(k.proofKeyPrivate);
        for (byte[] value : (List<byte[]>) k.certChain) zeroize(value);
    }
}
