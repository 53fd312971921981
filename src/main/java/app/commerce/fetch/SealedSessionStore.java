/*
 * Persists one AccountSession, encrypted under an AES-GCM key held in Android Keystore, as a
 * Base64 string in a private SharedPreferences file. save runs encodeSession (length-prefixed
 * UTF-8 fields plus the expiry), then encrypt (fresh IV, fixed associated data, versioned frame),
 * then a blocking commit. load reverses this through Base64 decoding, decrypt and decodeSession,
 * and removes the stored entry on any failure. Intermediate byte arrays are zeroed with wipe once
 * used. getOrCreateKey creates the Keystore key on first use and finds it again by alias
 * afterwards.
 */
package app.commerce.fetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores a canonical session blob sealed by an AES-GCM key held in Android Keystore.
 *
 * <p>An abandoned Keystore key cannot decrypt previously sealed data; the affected session is cleared
 * and treated as signed out.
 */
public final class SealedSessionStore {
    private static final String PREFERENCES = "commercial.session.v2";

    private static final String SEALED_SESSION = "sealed_session";

    private static final int FORMAT_VERSION = 2;

    /**
     * The upper bound for both the plain encoding and the sealed frame. load allows twice this
     * many Base64 characters as a coarse filter before the exact byte checks.
     */
    private static final int MAXIMUM_SEALED_BYTES = 16_384;

    /**
     * The per-field UTF-8 limit, well inside the unsigned 16-bit length prefix. A 2,048-char token
     * of three-byte characters (6,144 bytes) exceeds it and is rejected.
     */
    private static final int MAXIMUM_FIELD_BYTES = 4_096;

    /**
     * These bytes are bound into every GCM tag, and decrypting with different bytes fails
     * authentication, so changing them makes all stored sessions unreadable.
     */
    public static final byte[] ASSOCIATED_DATA = "LORDEVIO-COMMERCIAL-SESSION-V2".getBytes(StandardCharsets.US_ASCII);

    public final SharedPreferences preferences;

    public SealedSessionStore(
            @NonNull Context context) {
        if (context == null) {
            throw new NullPointerException(
                    "context");
        }
        this.preferences =
                context.getApplicationContext()
                        .getSharedPreferences(
                                PREFERENCES,
                                Context.MODE_PRIVATE);
    }

    public final synchronized @Nullable AccountSession load() {
        String encoded =
                preferences.getString(
                        SEALED_SESSION,
                        null);
        // 16,384 bytes encode to 21,848 Base64 characters, so the 32,768 limit only filters
        // grossly oversized values; decrypt applies the exact byte bounds.
        if (encoded == null || encoded.length()
                == 0
                || encoded.length() >
                MAXIMUM_SEALED_BYTES * 2) {
            return null;
        }
        byte[] sealed = null;
        byte[] canonical = null;
        try {
            sealed = Base64.decode(
                    encoded,
                    Base64.NO_WRAP);
            canonical = decrypt(sealed);
            return decodeSession(canonical);
        } catch (Exception invalidSession) {
            // Bad Base64, a lost or replaced key, a failed GCM tag and rejected fields all land
            // here. The entry is removed, so later loads report signed out without trying again.
            clear();
            return null;
        } finally {
            wipe(sealed);
            wipe(canonical);
        }
    }

    public final synchronized void save(
            @NonNull AccountSession session)
            throws IOException,
            GeneralSecurityException {
        // Encoding happens before the try, and encodeSession wipes its own buffer if it rejects
        // the size.
        byte[] canonical =
                encodeSession(session);
        byte[] sealed = null;
        try {
            sealed = encrypt(canonical);
            String encoded = Base64.encodeToString(
                    sealed,
                    Base64.NO_WRAP);
            // If encryption throws, the previously saved entry is left as it was.
            if (!preferences.edit()
                    .putString(
                            SEALED_SESSION,
                            encoded)
                    .commit()) {
                throw new IOException(
                        "Account session could not be saved");
            }
        } finally {
            wipe(canonical);
            wipe(sealed);
        }
    }

    /**
     * Only the sealed entry is removed; the Keystore key stays, and the commit result is not
     * checked.
     */
    public final synchronized void clear() {
        preferences.edit()
                .remove(SEALED_SESSION)
                .commit();
    }

    public static
    @NonNull byte[] encodeSession(
            @NonNull AccountSession session)
            throws IOException {
        ByteArrayOutputStream bytes =
                new ByteArrayOutputStream();
        DataOutputStream output =
                new DataOutputStream(bytes);
        // This order must match decodeSession: four fields, each a 2-byte length plus UTF-8 bytes,
        // then an 8-byte big-endian expiry.
        writeField(output, session.accountId);
        writeField(output, session.email);
        writeField(output, session.accessToken);
        writeField(output, session.refreshToken);
        output.writeLong(
                session
                        .accessTokenExpiresAtUnixMilliseconds);
        output.flush();
        byte[] decoded = bytes.toByteArray();
        // Four maximal fields take 4 × (2 + 4,096) + 8 = 16,400 bytes, so this cap can reject a
        // session whose fields each passed their own check.
        if (decoded.length > MAXIMUM_SEALED_BYTES) {
            wipe(decoded);
            throw new IOException(
                    "Account session is too large");
        }
        return decoded;
    }

    public static @NonNull AccountSession decodeSession(byte[] canonical)
            throws IOException {
        ByteArrayInputStream bytes =
                new ByteArrayInputStream(canonical);
        DataInputStream input =
                new DataInputStream(bytes);
        String accountId = readField(input);
        String email = readField(input);
        String accessToken = readField(input);
        String refreshToken = readField(input);
        long expiresAt = input.readLong();
        // The constructor checks lengths, NUL characters and expiry again, so a decrypted blob
        // with out-of-range fields is rejected like a damaged one.
        AccountSession session =
                new AccountSession(
                        expiresAt,
                        accountId,
                        email,
                        accessToken,
                        refreshToken);
        // Bytes left after the expiry mean the layout does not match. Truncated input has already
        // failed with EOFException from readLong or readFully.
        if (input.available() != 0) {
            throw new IOException(
                    "Unexpected session data");
        }
        return session;
    }

    public static
    @NonNull byte[] encrypt(byte[] canonical)
            throws IOException,
            GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(
                "AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption, so the provider makes a
        // fresh IV on each call and getIV returns it.
        cipher.init(
                Cipher.ENCRYPT_MODE,
                getOrCreateKey());
        cipher.updateAAD(ASSOCIATED_DATA);
        byte[] ciphertext =
                cipher.doFinal(canonical);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length < 12
                || iv.length > 32) {
            wipe(ciphertext);
            throw new GeneralSecurityException(
                    "Invalid session IV");
        }
        ByteArrayOutputStream bytes =
                new ByteArrayOutputStream();
        DataOutputStream output =
                new DataOutputStream(bytes);
        // Frame layout: version byte, IV length byte, IV, 4-byte ciphertext length, then the
        // ciphertext with its 16-byte tag. Example: a 12-byte IV and a 200-byte encoding give 216
        // bytes of ciphertext and a 234-byte frame.
        output.writeByte(FORMAT_VERSION);
        output.writeByte(iv.length);
        output.write(iv);
        output.writeInt(ciphertext.length);
        output.write(ciphertext);
        output.flush();
        wipe(ciphertext);
        wipe(iv);
        return bytes.toByteArray();
    }

    public static
    @NonNull byte[] decrypt(byte[] sealed)
            throws IOException,
            GeneralSecurityException {
        // This is a coarse bound before parsing; the checks below then reject anything that does
        // not fit the frame written by encrypt.
        if (sealed == null || sealed.length < 32
                || sealed.length >
                MAXIMUM_SEALED_BYTES) {
            throw new IOException(
                    "Session data is invalid");
        }
        DataInputStream input =
                new DataInputStream(
                        new ByteArrayInputStream(
                                sealed));
        int version =
                input.readUnsignedByte();
        if (version != FORMAT_VERSION) {
            throw new IOException(
                    "Session version is unsupported");
        }
        int ivLength =
                input.readUnsignedByte();
        if (ivLength < 12 || ivLength > 32) {
            throw new IOException(
                    "Session IV is invalid");
        }
        byte[] iv = new byte[ivLength];
        input.readFully(iv);
        int ciphertextLength = input.readInt();
        // The length must cover at least the 16-byte tag and equal the bytes left, so the frame is
        // neither truncated nor followed by extra data; a negative readInt also fails here.
        if (ciphertextLength < 16 ||
                ciphertextLength
                        > MAXIMUM_SEALED_BYTES ||
                ciphertextLength
                        != input.available()) {
            wipe(iv);
            throw new IOException(
                    "Session ciphertext is invalid");
        }
        byte[] ciphertext =
                new byte[ciphertextLength];
        input.readFully(ciphertext);
        try {
            Cipher cipher = Cipher.getInstance(
                    "AES/GCM/NoPadding");
            // A 128-bit tag matches the 16-byte minimum above, and the IV must come from the frame
            // because decryption cannot generate one.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    new GCMParameterSpec(
                            128,
                            iv));
            cipher.updateAAD(
                    ASSOCIATED_DATA);
            // doFinal checks the tag over the ciphertext and associated data before returning
            // plaintext; a mismatch throws, and load then clears the session.
            return cipher.doFinal(ciphertext);
        } finally {
            wipe(iv);
            wipe(ciphertext);
        }
    }

    public static
    @NonNull SecretKey getOrCreateKey()
            throws GeneralSecurityException {
        KeyStore keyStore =
                KeyStore.getInstance(
                        "AndroidKeyStore");
        try {
            // AndroidKeyStore needs load(null) before use, and its checked IOException is wrapped
            // so callers handle a single exception type.
            keyStore.load(null);
        } catch (IOException keystore) {
            throw new GeneralSecurityException(
                    "Android Keystore is unavailable",
                    keystore);
        }
        Key existing = keyStore.getKey(
                "lordevio.commercial.session.v2",
                null);
        // The key is found again by alias so that sessions saved earlier stay decryptable. If the
        // key is gone, a new one is generated, and older blobs then fail in load.
        if (existing instanceof SecretKey key) {
            return key;
        }
        KeyGenerator generator =
                KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
        // The key is limited to GCM with no padding, for encrypt and decrypt only, and needs no
        // user authentication, so it works without an unlock prompt.
        generator.init(new KeyGenParameterSpec.Builder(
                "lordevio.commercial.session.v2",
                KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    public static void writeField(DataOutputStream output,
                                  String value) throws IOException {
        byte[] encoded =
                value.getBytes(
                        StandardCharsets.UTF_8);
        try {
            if (encoded.length > MAXIMUM_FIELD_BYTES) {
                throw new IOException(
                        "Account field is too long");
            }
            // writeShort keeps only the low 16 bits, and the 4,096 cap above keeps the length
            // exact.
            output.writeShort(encoded.length);
            output.write(encoded);
        } finally {
            wipe(encoded);
        }
    }

    public static @NonNull String readField(DataInputStream input)
            throws IOException {
        int length =
                input.readUnsignedShort();
        // Checking against the bytes left rejects a corrupt length before the buffer is allocated.
        if (length > MAXIMUM_FIELD_BYTES ||
                length > input.available()) {
            throw new IOException(
                    "Account field is invalid");
        }
        byte[] encoded = new byte[length];
        input.readFully(encoded);
        try {
            return new String(
                    encoded,
                    StandardCharsets.UTF_8);
        } finally {
            // The byte copy is zeroed, but the returned String itself cannot be wiped.
            wipe(encoded);
        }
    }

    /**
     * The null check lets finally blocks call this on buffers that were never assigned.
     */
    public static void wipe(byte[] value) {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
    }
}
