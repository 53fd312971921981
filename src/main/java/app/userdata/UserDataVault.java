/*
 * Packs a fixed set of user files into one Deflate-compressed payload, seals that payload in a
 * password-protected vault file, and reverses both steps. packUserData writes the records, and
 * encryptVault encrypts the result under a random 32-byte key. That key is stored twice: wrapped
 * with AES-GCM under a PBKDF2 password key, and wrapped with RSA-OAEP under a recovery public key.
 * unlockUserData and decryptVault check and decrypt the container, and extractUserData unpacks the
 * records into a directory that must end up holding the navigation state. Every file is written to
 * a ".part" sibling first and moved into place by replaceFile, and key material is zeroed in
 * finally blocks.
 */
package app.userdata;

import app.actions.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import license.NameExtractor;

public abstract class UserDataVault {

    /**
     * Format identifiers written into the header; readHeader rejects any value other than these.
     */
    private static final int CONTAINER_VERSION = 1;
    private static final int PAYLOAD_ENCODING_DEFLATE = 1;
    private static final int KDF_PBKDF2_HMAC_SHA256 = 1;
    private static final int RECOVERY_RSA_OAEP_SHA256 = 1;
    /**
     * Count used when encrypting. readHeader accepts any count from MIN to MAX, so a vault written
     * with another count in that range still opens.
     */
    private static final int PBKDF2_ITERATIONS = 180000;
    private static final int MIN_PBKDF2_ITERATIONS = 100000;
    private static final int MAX_PBKDF2_ITERATIONS = 2000000;
    private static final int PASSWORD_SALT_BYTES = 16;
    private static final int KEY_ID_BYTES = 16;
    private static final int HEADER_NONCE_BYTES = 16;
    private static final int GCM_NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BYTES = 32;
    /**
     * Per-record and total size caps. Both packUserData and extractUserData test total >
     * MAX_PAYLOAD_BYTES - length, so the running sum never overflows a long. For example, with 500
     * MiB already counted, a 20 MiB record fails because 500 > 512 - 20.
     */
    private static final long MAX_RECORD_BYTES = 256L * 1024L * 1024L;
    private static final long MAX_PAYLOAD_BYTES = 512L * 1024L * 1024L;
    private static final int MAX_RECORDS = 10_000;
    private static final int MAX_RECORD_NAME_BYTES = 512;
    /**
     * Upper bound on the header length that readHeader measures through the counting stream.
     */
    private static final int MAX_DYNAMIC_BYTES = 16_384;

    /**
     * Leading bytes that readHeader and extractUserData compare exactly before reading anything
     * else.
     */
    public static final byte[] CONTAINER_MAGIC = {'D', 'C', 'U', 'D', 'V', 'L', 'T', '1'};
    public static final byte[] PAYLOAD_MAGIC = {'D', 'C', 'U', 'D', 'P', 'A', 'Y', '1'};
    /**
     * Fixed prefix of the envelope AAD, so the password-wrapped key only unwraps within this
     * container format.
     */
    public static final byte[] ENVELOPE_LABEL =
            "Northpine user data password envelope v1".getBytes(StandardCharsets.US_ASCII);
    /**
     * One shared generator supplies the key, salt and all nonces for every vault.
     */
    public static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Payload layout: magic, record count, then for each record its name length, UTF-8 name,
     * content length, 32-byte SHA-256 and raw content, all inside one Deflate stream. Validation
     * runs over every record before any byte is written.
     */
    public static void packUserData(File payloadFile, ArrayList<ArchiveEntry> records)
            throws IOException, GeneralSecurityException {
        File parent = payloadFile.getParentFile();
        if (parent == null) throw new IOException("Payload target is invalid");
        ArrayList<ArchiveEntry> ordered = new ArrayList<ArchiveEntry>(records);
        if (ordered.isEmpty() || ordered.size() > MAX_RECORDS)
            throw new IOException("Unexpected user data record count");
        // The duplicate check below compares each name only with the one before it, so it relies
        // on this sort placing equal names next to each other.
        Collections.sort(ordered, Comparator.comparing(new NameExtractor(1)));
        long total = 0L;
        String previous = null;
        for (int index = 0, size = ordered.size(); index < size; ++index) {
            ArchiveEntry record = ordered.get(index);
            if (record == null || !isValidRecordName(record.name) || record.file == null
                    || !record.file.isFile())
                throw new IOException("Invalid user data record");
            if (record.name.equals(previous)) throw new IOException("Duplicate user data record");
            long length = record.file.length();
            // A negative length, an oversized record, or a running total past 512 MiB rejects the
            // whole set before anything is written.
            if (length < 0L || length > MAX_RECORD_BYTES || total > MAX_PAYLOAD_BYTES - length)
                throw new IOException("User data is too large");
            total = total + length;
            previous = record.name;
        }

        // The payload is built in a ".part" sibling and only moved over payloadFile after it has
        // been synced.
        File temp = tempFileFor(payloadFile);
        byte[] buffer = new byte[65536];
        deleteQuietly(temp);
        Deflater compressor = new Deflater(Deflater.BEST_SPEED);
        try (FileOutputStream file = new FileOutputStream(temp);
             BufferedOutputStream stream = new BufferedOutputStream(file, 65536);
             DeflaterOutputStream deflater = new DeflaterOutputStream(stream,
                     compressor, 65536);
             DataOutputStream output = new DataOutputStream(deflater)) {
            output.write(PAYLOAD_MAGIC);
            output.writeInt(ordered.size());
            for (int index = 0, size = ordered.size(); index < size; ++index) {
                ArchiveEntry record = ordered.get(index);
                byte[] nameBytes = record.name.getBytes(StandardCharsets.UTF_8);
                if (nameBytes.length == 0 || nameBytes.length > MAX_RECORD_NAME_BYTES)
                    throw new IOException("User data record name is too long");
                // Length and hash are read again at write time. A file that shrank since then
                // makes copyExact throw EOFException, and one that grew is caught by the read()
                // check after the copy.
                long length = record.file.length();
                byte[] expectedHash = digestFile(record.file);
                try {
                    output.writeInt(nameBytes.length);
                    output.write(nameBytes);
                    output.writeLong(length);
                    output.write(expectedHash);
                    // copyExact copies exactly the recorded length, so the reader can find the
                    // next record boundary from that length alone.
                    try (BufferedInputStream input = new BufferedInputStream(
                            new FileInputStream(record.file), 65536)) {
                        copyExact(input, output, length, buffer, null);
                        if (input.read() >= 0) throw new IOException("User data changed during archive");
                    }
                } finally {
                    wipeBytes(expectedHash);
                }
            }
            // finish() must run before sync so that the last compressed block and the stream
            // trailer reach the file on disk.
            output.flush();
            deflater.finish();
            stream.flush();
            file.getFD().sync();
        } catch (Throwable error) {
            deleteQuietly(temp);
            rethrowFailure(error);
        } finally {
            Arrays.fill(buffer, (byte) 0);
            // Releases the native Deflater memory; the stream does not end a Deflater that is
            // passed in from outside.
            compressor.end();
        }
        replaceFile(temp, payloadFile);
    }

    /**
     * Builds the container: the header from writeHeader, then the AES-GCM ciphertext of the
     * payload followed by a 16-byte tag. The payload AAD is encodeHeader, so changing any field it
     * covers makes decryption fail.
     */
    public static void encryptVault(File payloadFile, File vaultFile, char[] password,
                                    PublicKey recoveryPublicKey) throws IOException, GeneralSecurityException {
        // Length is counted in chars. The same 8 to 256 range is checked again in decryptVault.
        if (password == null || password.length < 8 || password.length > 256)
            throw new GeneralSecurityException(
                    "Password must contain from 8 to 256 characters");
        if (!payloadFile.isFile() || payloadFile.length() <= 0L
                || payloadFile.length() > MAX_PAYLOAD_BYTES)
            throw new IOException("User data payload is invalid");
        if (vaultFile.getParentFile() == null) throw new IOException("Vault target is invalid");
        if (recoveryPublicKey == null) throw new GeneralSecurityException("Recovery public key is missing");

        byte[] key = new byte[KEY_BYTES];
        byte[] passwordSalt = new byte[PASSWORD_SALT_BYTES];
        byte[] headerNonce = new byte[HEADER_NONCE_BYTES];
        byte[] wrapNonce = new byte[GCM_NONCE_BYTES];
        byte[] payloadNonce = new byte[GCM_NONCE_BYTES];
        byte[] passwordKey = null;
        byte[] payloadHash = null;
        byte[] wrappedKey = null;
        byte[] recoveryWrappedKey = null;
        File temp = tempFileFor(vaultFile);
        deleteQuietly(temp);
        try {
            long createdAtMillis = System.currentTimeMillis();
            SECURE_RANDOM.nextBytes(key);
            SECURE_RANDOM.nextBytes(passwordSalt);
            SECURE_RANDOM.nextBytes(wrapNonce);
            SECURE_RANDOM.nextBytes(payloadNonce);
            SECURE_RANDOM.nextBytes(headerNonce);
            payloadHash = digestFile(payloadFile);
            // The recovery key id is the first 16 bytes of the SHA-256 of the encoded public key,
            // stored so the matching private key can be identified.
            byte[] recoveryHash = MessageDigest.getInstance("SHA-256")
                    .digest(recoveryPublicKey.getEncoded());
            byte[] recoveryKeyId = Arrays.copyOf(recoveryHash, KEY_ID_BYTES);
            wipeBytes(recoveryHash);
            passwordKey = derivePasswordKey(password, passwordSalt, PBKDF2_ITERATIONS);
            // The random key is wrapped under the password key. The AAD binds the wrap to this
            // vault's creation time and header nonce. A 32-byte key plus a 16-byte tag gives 48
            // bytes, inside the 32 to 128 range that readHeader accepts.
            wrappedKey = createAesGcmCipher(Cipher.ENCRYPT_MODE, passwordKey, wrapNonce,
                    buildEnvelopeAad(createdAtMillis, headerNonce)).doFinal(key);
            // The second copy of the key, readable only with the matching RSA private key. Its
            // length equals the RSA modulus size and must fall between 128 and 1024 bytes for
            // readHeader.
            Cipher recoveryCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            recoveryCipher.init(Cipher.ENCRYPT_MODE, recoveryPublicKey, new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            recoveryWrappedKey = recoveryCipher.doFinal(key);
            ContainerHeader header = new ContainerHeader(PAYLOAD_ENCODING_DEFLATE, createdAtMillis,
                    headerNonce, KDF_PBKDF2_HMAC_SHA256, PBKDF2_ITERATIONS, passwordSalt, wrapNonce,
                    wrappedKey, RECOVERY_RSA_OAEP_SHA256, recoveryKeyId, recoveryWrappedKey,
                    payloadNonce, payloadFile.length(), payloadHash);
            // The same bytes that decryptVault rebuilds from the parsed header. Both sides must
            // produce identical AAD, or the payload tag check fails.
            byte[] containerHeader = encodeHeader(header);
            try {
                try (FileOutputStream file = new FileOutputStream(temp);
                     BufferedOutputStream stream = new BufferedOutputStream(file, 65536);
                     DataOutputStream output = new DataOutputStream(stream)) {
                    try (BufferedInputStream input = new BufferedInputStream(
                            new FileInputStream(payloadFile), 65536)) {
                        // The header goes first and the ciphertext follows directly, so the file
                        // length is header length + payload length + 16, as readHeader requires.
                        writeHeader(output, header);
                        encryptPayloadStream(input, output, key, payloadNonce, containerHeader);
                        output.flush();
                        stream.flush();
                        file.getFD().sync();
                    }
                }
            } finally {
                wipeBytes(containerHeader);
            }
            // The written vault must open with the password before it replaces the target.
            decryptVault(temp, null, password);
            replaceFile(temp, vaultFile);
            payloadFile.length();
        } catch (Throwable error) {
            deleteQuietly(temp);
            rethrowFailure(error);
        } finally {
            // Runs on success and on failure, so the key, salt, nonces and wrapped copies never
            // outlive this call.
            Arrays.fill(key, (byte) 0);
            Arrays.fill(passwordSalt, (byte) 0);
            Arrays.fill(headerNonce, (byte) 0);
            Arrays.fill(wrapNonce, (byte) 0);
            Arrays.fill(payloadNonce, (byte) 0);
            wipeBytes(passwordKey);
            wipeBytes(payloadHash);
            wipeBytes(wrappedKey);
            wipeBytes(recoveryWrappedKey);
        }
    }

    /**
     * Decrypts into a ".part" sibling and replaces payloadFile only after decryptVault has
     * finished every check. Any failure deletes the temp file, including a full-length output
     * whose hash did not match.
     */
    public static void unlockUserData(File vaultFile, File payloadFile, char[] password)
            throws IOException, GeneralSecurityException {
        File parent = payloadFile.getParentFile();
        if (parent == null) throw new IOException("Payload target is invalid");
        File temp = tempFileFor(payloadFile);
        deleteQuietly(temp);
        try {
            decryptVault(vaultFile, temp, password);
            replaceFile(temp, payloadFile);
        } catch (Throwable error) {
            deleteQuietly(temp);
            rethrowFailure(error);
        }
    }

    /**
     * With a null payloadFile, the vault is fully decrypted and checked but nothing is written.
     * encryptVault uses this to test a fresh vault before committing it.
     */
    public static void decryptVault(File vaultFile, File payloadFile, char[] password)
            throws IOException, GeneralSecurityException {
        if (password == null || password.length < 8 || password.length > 256)
            throw new GeneralSecurityException(
                    "Password must contain from 8 to 256 characters");
        if (!vaultFile.isFile()) throw new IOException("User data vault is missing");
        byte[] passwordKey = null;
        byte[] key = null;
        try (CountingInputStream counter = new CountingInputStream(new BufferedInputStream(
                new FileInputStream(vaultFile), 65536));
             DataInputStream input = new DataInputStream(counter)) {
            // readHeader also confirms that the file length matches header + payload + tag before
            // any key derivation runs.
            ContainerHeader header = readHeader(input, vaultFile.length(), counter);
            passwordKey = derivePasswordKey(password, header.passwordSalt, header.iterations);
            byte[] envelopeAad = buildEnvelopeAad(header.createdAtMillis, header.headerNonce);
            // A wrong password or a tampered envelope makes GCM doFinal throw AEADBadTagException.
            key = createAesGcmCipher(Cipher.DECRYPT_MODE, passwordKey, header.wrapNonce,
                    envelopeAad).doFinal(header.wrappedKey);
            if (key.length != KEY_BYTES) throw new GeneralSecurityException("Invalid password envelope");
            byte[] containerHeader = encodeHeader(header);
            try {
                decryptPayload(input, payloadFile, key, header.payloadNonce, containerHeader,
                        header.payloadLength, header.payloadSha256);
            } finally {
                wipeBytes(containerHeader);
            }
            // The counter now has to equal the file length. Any byte left after the tag means the
            // file is not exactly one container.
            if (counter.bytesRead != vaultFile.length())
                throw new IOException("Unexpected data after encrypted payload");
        } finally {
            wipeBytes(passwordKey);
            wipeBytes(key);
        }
    }

    public static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            try {
                file.delete();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Children are deleted depth-first, so each directory is empty when its own delete runs. A
     * null from listFiles skips the children, and that directory's delete then has no effect.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            deleteQuietly(file);
        }
    }

    // PBKDF2 with HMAC-SHA256 over the UTF-8 password, producing a 32-byte key.
    public static byte[] derivePasswordKey(char[] password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        byte[] passwordBytes;
        try {
            // REPORT makes unpaired surrogates throw instead of being replaced, so two different
            // char arrays never derive the same key.
            CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            ByteBuffer encoded = encoder.onMalformedInput(action).onUnmappableCharacter(action)
                    .encode(CharBuffer.wrap(password));
            passwordBytes = new byte[encoded.remaining()];
            encoded.get(passwordBytes);
            // The encoder's backing array can be larger than the key and still holds password
            // bytes, so it is cleared as well.
            if (encoded.hasArray()) wipeBytes(encoded.array());
        } catch (CharacterCodingException e) {
            throw new GeneralSecurityException("Password encoding failed", e);
        }
        byte[] derived = new byte[KEY_BYTES];
        byte[] saltBlock = new byte[20];
        System.arraycopy(salt, 0, saltBlock, 0, salt.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(passwordBytes, "HmacSHA256"));
            int blockIndex = 1;
            int offset = 0;
            // Each HMAC-SHA256 block gives 32 bytes, equal to KEY_BYTES. So the loop runs once,
            // with blockIndex 1: the first HMAC output is XORed with every later one across all
            // iterations, and length comes out as min(32, 32 - 0) = 32.
            while (offset < KEY_BYTES) {
                saltBlock[16] = (byte) (blockIndex >>> 24);
                saltBlock[17] = (byte) (blockIndex >>> 16);
                saltBlock[18] = (byte) (blockIndex >>> 8);
                saltBlock[19] = (byte) blockIndex;
                byte[] round = mac.doFinal(saltBlock);
                byte[] block = round.clone();
                for (int count = 1; count < iterations; count++) {
                    byte[] next = mac.doFinal(round);
                    wipeBytes(round);
                    for (int index = 0; index < block.length; index++) {
                        block[index] ^= next[index];
                    }
                    round = next;
                }
                int length = Math.min(block.length, KEY_BYTES - offset);
                System.arraycopy(block, 0, derived, offset, length);
                offset += length;
                blockIndex++;
                wipeBytes(round);
                Arrays.fill(block, (byte) 0);
            }
        } finally {
            Arrays.fill(passwordBytes, (byte) 0);
            Arrays.fill(saltBlock, (byte) 0);
        }
        return derived;
    }

    /**
     * The output directory is deleted and recreated first, so files from an earlier extraction
     * never mix with these records.
     */
    public static void extractUserData(File payloadFile, File outputDirectory)
            throws IOException, GeneralSecurityException {
        if (!payloadFile.isFile()) throw new IOException("Payload extraction arguments are invalid");
        deleteRecursively(outputDirectory);
        if (!outputDirectory.mkdirs() && !outputDirectory.isDirectory())
            throw new IOException("Cannot create extraction directory");
        ArrayList<String> names = new ArrayList<String>();
        byte[] buffer = new byte[65536];
        try (DataInputStream input = new DataInputStream(new InflaterInputStream(
                new BufferedInputStream(new FileInputStream(payloadFile), 65536)))) {
            byte[] magic = new byte[PAYLOAD_MAGIC.length];
            input.readFully(magic);
            if (!Arrays.equals(magic, PAYLOAD_MAGIC)) throw new IOException("Invalid user data payload");
            int count = input.readInt();
            // The same count, name, size and total limits as packUserData are enforced here on
            // untrusted bytes, because the payload may not come from this class.
            if (count <= 0 || count > MAX_RECORDS)
                throw new IOException("Unexpected user data record count");
            long total = 0L;
            for (int index = 0; index < count; ++index) {
                int nameLength = input.readInt();
                if (nameLength <= 0 || nameLength > MAX_RECORD_NAME_BYTES)
                    throw new IOException("Invalid user data record name");
                byte[] nameBytes = new byte[nameLength];
                input.readFully(nameBytes);
                String name = new String(nameBytes, StandardCharsets.UTF_8);
                if (!isValidRecordName(name) || names.contains(name))
                    throw new IOException("Invalid or duplicate user data record");
                names.add(name);
                long size = input.readLong();
                if (size < 0L || size > MAX_RECORD_BYTES || total > MAX_PAYLOAD_BYTES - size)
                    throw new IOException("User data record is too large");
                total = total + size;
                byte[] expectedHash = new byte[32];
                input.readFully(expectedHash);
                // resolveRecordFile throws if the canonical path leaves outputDirectory.
                // isValidRecordName has already ruled out separators and "..", and this is a
                // second check on the resulting path.
                File output = resolveRecordFile(outputDirectory, name);
                File parent = output.getParentFile();
                if (!parent.mkdirs() && !parent.isDirectory())
                    throw new IOException("Cannot create extraction directory");
                File temp = tempFileFor(output);
                deleteQuietly(temp);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    // Reads exactly size bytes from the shared stream, so the next readInt lands
                    // on the next record's name length.
                    copyExact(input, out, size, buffer, digest);
                    out.flush();
                    out.getFD().sync();
                }
                byte[] actualHash = digest.digest();
                boolean matches = MessageDigest.isEqual(expectedHash, actualHash);
                Arrays.fill(expectedHash, (byte) 0);
                wipeBytes(actualHash);
                // A mismatched record is deleted and the whole extraction fails. The catch block
                // then removes the directory, including records that were already committed.
                if (!matches) {
                    deleteQuietly(temp);
                    throw new GeneralSecurityException("User data record integrity check failed");
                }
                replaceFile(temp, output);
            }
            // Any decompressed byte after the last record makes the payload invalid.
            if (input.read() >= 0) throw new IOException("Unexpected data after user records");
        } catch (Throwable error) {
            deleteRecursively(outputDirectory);
            rethrowFailure(error);
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
        // Checked after the loop because the name can be at any position. Without it, the
        // extraction counts as failed and the directory is removed.
        if (!names.contains("state/navigation-state.json")) {
            deleteRecursively(outputDirectory);
            throw new IOException("Navigation state is missing");
        }
    }

    /**
     * Output is the ciphertext followed by the 16-byte tag that doFinal adds, so its length is
     * always input length + 16.
     */
    public static void encryptPayloadStream(BufferedInputStream input, DataOutputStream output,
                                            byte[] key, byte[] nonce, byte[] aad)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createAesGcmCipher(Cipher.ENCRYPT_MODE, key, nonce, aad);
        byte[] buffer = new byte[65536];
        try {
            for (int read; (read = input.read(buffer)) >= 0; ) {
                // A zero-length read is skipped, so cipher.update only ever sees real data.
                if (read == 0) continue;
                byte[] data = cipher.update(buffer, 0, read);
                try {
                    if (data != null && data.length > 0) output.write(data);
                } finally {
                    wipeBytes(data);
                }
            }
            byte[] finalData = cipher.doFinal();
            try {
                output.write(finalData);
            } finally {
                wipeBytes(finalData);
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Reads exactly expectedLength + 16 bytes and no more, so the caller can then confirm that the
     * stream is at end of file. Plaintext is hashed and counted as it comes, but GCM only confirms
     * authenticity at doFinal.
     */
    public static void decryptPayload(DataInputStream input, File outputFile, byte[] key, byte[] nonce,
                                      byte[] aad, long expectedLength, byte[] expectedHash)
            throws IOException, GeneralSecurityException {
        if (expectedLength <= 0L || expectedLength > MAX_PAYLOAD_BYTES)
            throw new IOException("Encrypted payload length is invalid");
        // TAG_BITS / 8 = 16 tag bytes follow the ciphertext. For example, a 1000-byte payload
        // needs 1016 bytes read.
        long remaining = expectedLength + TAG_BITS / 8;
        Cipher cipher = createAesGcmCipher(Cipher.DECRYPT_MODE, key, nonce, aad);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long written = 0L;
        OutputStream stream = null;
        try {
            if (outputFile != null)
                stream = new BufferedOutputStream(new FileOutputStream(outputFile), 65536);
            while (remaining > 0L) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new EOFException("Encrypted payload is truncated");
                if (read == 0) continue;
                remaining = remaining - read;
                byte[] plain = cipher.update(buffer, 0, read);
                try {
                    if (plain != null && plain.length > 0) {
                        digest.update(plain);
                        written = written + plain.length;
                        if (stream != null) stream.write(plain);
                    }
                } finally {
                    wipeBytes(plain);
                }
            }
            byte[] finalPlain = cipher.doFinal();
            try {
                if (finalPlain != null && finalPlain.length > 0) {
                    digest.update(finalPlain);
                    written = written + finalPlain.length;
                    if (stream != null) stream.write(finalPlain);
                }
            } finally {
                wipeBytes(finalPlain);
            }
            // Length and SHA-256 are checked against the header values after the tag. The header
            // is covered by the AAD, so these expected values are themselves authenticated.
            if (written != expectedLength) throw new GeneralSecurityException("Encrypted payload length check failed");
            byte[] actualHash = digest.digest();
            boolean matches = MessageDigest.isEqual(expectedHash, actualHash);
            wipeBytes(actualHash);
            if (!matches) throw new GeneralSecurityException("Encrypted payload integrity check failed");
            if (stream != null) stream.flush();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            Arrays.fill(buffer, (byte) 0);
            // An output whose length differs from expectedLength is removed here. A full-length
            // file that failed the hash check is left for the caller to delete.
            if (outputFile != null && outputFile.isFile() && outputFile.length() != expectedLength)
                deleteQuietly(outputFile);
        }
    }

    /**
     * Field order must match readHeader exactly. Only wrappedKey and recoveryWrappedKey carry a
     * length prefix; every other field has a fixed size. With a 256-byte RSA block the header is
     * 460 bytes.
     */
    public static void writeHeader(DataOutputStream output, ContainerHeader header) throws IOException {
        output.write(CONTAINER_MAGIC);
        output.writeInt(CONTAINER_VERSION);
        output.writeInt(header.payloadEncoding);
        output.writeLong(header.createdAtMillis);
        output.write(header.headerNonce);
        output.writeInt(header.kdfId);
        output.writeInt(header.iterations);
        output.write(header.passwordSalt);
        output.write(header.wrapNonce);
        output.writeInt(header.wrappedKey.length);
        output.write(header.wrappedKey);
        output.writeInt(header.recoveryKdfId);
        output.write(header.recoveryKeyId);
        output.writeInt(header.recoveryWrappedKey.length);
        output.write(header.recoveryWrappedKey);
        output.write(header.payloadNonce);
        output.writeLong(header.payloadLength);
        output.write(header.payloadSha256);
    }

    /**
     * counter must wrap the same stream as input and start at zero, because its bytesRead after
     * the last field is taken as the header length.
     */
    public static ContainerHeader readHeader(DataInputStream input, long fileLength, CountingInputStream counter)
            throws IOException {
        byte[] magic = new byte[CONTAINER_MAGIC.length];
        input.readFully(magic);
        if (!Arrays.equals(magic, CONTAINER_MAGIC)) throw new IOException("Invalid user data container");
        if (input.readInt() != CONTAINER_VERSION) throw new IOException("Unsupported user data container version");
        int encoding = input.readInt();
        if (encoding != PAYLOAD_ENCODING_DEFLATE) throw new IOException("Unsupported user data payload encoding");
        long createdAt = input.readLong();
        byte[] headerNonce = new byte[HEADER_NONCE_BYTES];
        input.readFully(headerNonce);
        int kdf = input.readInt();
        int iterations = input.readInt();
        if (kdf != KDF_PBKDF2_HMAC_SHA256 || iterations < MIN_PBKDF2_ITERATIONS
                || iterations > MAX_PBKDF2_ITERATIONS)
            throw new IOException("Unsupported password protection settings");
        byte[] passwordSalt = new byte[PASSWORD_SALT_BYTES];
        input.readFully(passwordSalt);
        byte[] wrapNonce = new byte[GCM_NONCE_BYTES];
        input.readFully(wrapNonce);
        int wrappedKeyLength = input.readInt();
        // Bounds are checked before allocating, so a corrupt length cannot force a huge array.
        if (wrappedKeyLength < 32 || wrappedKeyLength > 128)
            throw new IOException("Invalid protected field length");
        byte[] wrappedKey = new byte[wrappedKeyLength];
        input.readFully(wrappedKey);
        int recoveryKdfId = input.readInt();
        if (recoveryKdfId != RECOVERY_RSA_OAEP_SHA256)
            throw new IOException("Unsupported recovery protection settings");
        byte[] recoveryKeyId = new byte[KEY_ID_BYTES];
        input.readFully(recoveryKeyId);
        int recoveryWrappedLength = input.readInt();
        if (recoveryWrappedLength < 128 || recoveryWrappedLength > 1024)
            throw new IOException("Invalid protected field length");
        byte[] recoveryWrappedKey = new byte[recoveryWrappedLength];
        input.readFully(recoveryWrappedKey);
        byte[] payloadNonce = new byte[GCM_NONCE_BYTES];
        input.readFully(payloadNonce);
        long payloadLength = input.readLong();
        byte[] payloadHash = new byte[32];
        input.readFully(payloadHash);
        long headerLength = counter.bytesRead;
        // Worked check: a 460-byte header with a 1000-byte payload requires a file of exactly 460
        // + 1000 + 16 = 1476 bytes.
        if (payloadLength <= 0L || payloadLength > MAX_PAYLOAD_BYTES || headerLength <= 0L
                || headerLength > MAX_DYNAMIC_BYTES
                || fileLength != headerLength + payloadLength + TAG_BITS / 8)
            throw new IOException("Invalid encrypted payload length");
        return new ContainerHeader(encoding, createdAt, headerNonce, kdf, iterations,
                passwordSalt, wrapNonce, wrappedKey, recoveryKdfId, recoveryKeyId,
                recoveryWrappedKey, payloadNonce, payloadLength, payloadHash);
    }

    // Header bytes used as payload AAD; the password envelope fields are left out.
    public static byte[] encodeHeader(ContainerHeader header) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.write(CONTAINER_MAGIC);
        output.writeInt(CONTAINER_VERSION);
        output.writeInt(header.payloadEncoding);
        output.writeLong(header.createdAtMillis);
        output.write(header.headerNonce);
        output.writeInt(header.recoveryKdfId);
        output.write(header.recoveryKeyId);
        output.writeInt(header.recoveryWrappedKey.length);
        output.write(header.recoveryWrappedKey);
        output.write(header.payloadNonce);
        output.writeLong(header.payloadLength);
        output.write(header.payloadSha256);
        output.flush();
        return bytes.toByteArray();
    }

    /**
     * AAD has to be supplied before any data is processed, so it is set here, before the cipher is
     * returned.
     */
    public static Cipher createAesGcmCipher(int mode, byte[] key, byte[] nonce, byte[] aad)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(aad);
        return cipher;
    }

    /**
     * Never reads past length bytes, even when the buffer is larger, and throws EOFException if
     * the stream ends early. The digest, when given, sees exactly the bytes written.
     */
    public static void copyExact(FilterInputStream input, OutputStream output, long length,
                                 byte[] buffer, MessageDigest digest) throws IOException {
        long remaining = length;
        while (remaining > 0L) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) throw new EOFException("User data record is truncated");
            if (read == 0) continue;
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * Layout: label bytes, the 16-byte header nonce, then createdAtMillis as 8 big-endian bytes.
     */
    private static byte[] buildEnvelopeAad(long createdAtMillis, byte[] headerNonce) {
        ByteBuffer buffer = ByteBuffer.allocate(ENVELOPE_LABEL.length + headerNonce.length + Long.BYTES);
        buffer.put(ENVELOPE_LABEL);
        buffer.put(headerNonce);
        buffer.putLong(createdAtMillis);
        return buffer.array();
    }

    /**
     * The existing target is first moved to a ".backup" sibling. If the rename of source then
     * fails, the backup is moved back and an IOException is thrown, and the source file is left in
     * place for the caller to delete.
     */
    public static void replaceFile(File source, File target) throws IOException {
        File backup = new File(target.getParentFile(), Helpers.appendFileName(target,
                new StringBuilder(), ".backup"));
        deleteQuietly(backup);
        if (target.exists() && !target.renameTo(backup))
            throw new IOException("Cannot replace existing user data file");
        if (source.renameTo(target)) {
            deleteQuietly(backup);
            return;
        }
        if (backup.exists()) backup.renameTo(target);
        throw new IOException("Cannot commit user data file");
    }

    // Rethrows checked and runtime failures as they are; anything else is wrapped in an IOException.
    public static void rethrowFailure(Throwable error) throws IOException, GeneralSecurityException {
        if (error instanceof GeneralSecurityException) throw (GeneralSecurityException) error;
        if (error instanceof IOException) throw (IOException) error;
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        throw new IOException("User data operation failed", error);
    }

    /**
     * Streams the whole file through SHA-256, returning 32 bytes. It hashes whatever is on disk at
     * call time.
     */
    public static byte[] digestFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file), 65536)) {
            for (int read; (read = input.read(buffer)) >= 0; ) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
        return digest.digest();
    }

    /**
     * Accepts the two fixed state files, or "gpx/<name>.gpx" where the name is 1 to 240 chars. The
     * name may contain no slash, backslash, "..", control char or any of : * ? " < > |. For
     * example, "gpx/morning.gpx" passes, and "gpx/a/b.gpx" fails on the slash.
     */
    public static boolean isValidRecordName(String name) {
        if ("state/navigation-state.json".equals(name)
                || "state/active-track.journal".equals(name)) return true;
        if (name == null || !name.startsWith("gpx/") || !name.endsWith(".gpx")) return false;
        String child = name.substring(4);
        if (child.length() == 0 || child.length() > 240 || child.contains("/") || child.contains("\\")
                || child.contains("..")) return false;
        for (int index = 0; index < child.length(); ++index) {
            char value = child.charAt(index);
            if (value < 0x20 || value == ':' || value == '*' || value == '?' || value == '"'
                    || value == '<' || value == '>' || value == '|') return false;
        }
        return true;
    }

    public static File resolveRecordFile(File outputDirectory, String recordName) throws IOException {
        // The record name always uses '/', and it is mapped to the platform separator before
        // resolving.
        File file = new File(outputDirectory, recordName.replace('/', File.separatorChar));
        String root = outputDirectory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(root))
            throw new IOException("User data record path escapes storage");
        return file;
    }

    /**
     * The ".part" file sits in the same directory as the target, so the later rename in
     * replaceFile stays within one directory.
     */
    public static File tempFileFor(File target) {
        File parent = target.getParentFile();
        return new File(parent, Helpers.appendFileName(target, new StringBuilder(), ".part"));
    }

    public static void wipeBytes(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    public static void wipeChars(char[] chars) {
        if (chars != null) Arrays.fill(chars, '\0');
    }
}
