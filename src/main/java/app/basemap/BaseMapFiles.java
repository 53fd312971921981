/*
 * Names the bundled database file and decides whether a file on disk is an intact copy of it.
 * isValidFile accepts a file only if it is exactly 32,768 bytes long, starts with the SQLite
 * header bytes, and hashes under SHA-256 to expectedDigest. load uses it both for the installed
 * file and for a freshly unpacked one, and deletes legacyFileNames.
 */
package app.basemap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class BaseMapFiles {
    static final String CURRENT_FILE_NAME = "world_land_full_v4.gpkg";

    // SHA-256 of the installed base map.
    public static final byte[] expectedDigest;

    static {
        String hex = "2b55ad7fdb365eecceb6a506f1260ff852bb7429ea3513a0a60b3391e73fb5f3";
        byte[] digest = new byte[32];
        // Two hex characters make each byte; shift binds tighter than |, so a pair "f0" gives
        // 0xF0. A non-hex character throws during class initialization.
        for (int i = 0; i < 32; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid base-map digest");
            }
            digest[i] = (byte) (low | high << 4);
        }
        expectedDigest = digest;
    }

    public static final String[] legacyFileNames = {
            "world_land_v1.gpkg",
            "world_land_v2.gpkg",
            "world_land_v3.gpkg"
    };

    // SQLite file header magic: "SQLite format 3" followed by a NUL byte.
    public static final byte[] expectedHeader = {
            'S', 'Q', 'L', 'i', 't', 'e', ' ', 'f', 'o', 'r',
            'm', 'a', 't', ' ', '3', 0
    };

    public static boolean isValidFile(File file) {
        // The size test runs before any hashing, so a file of the wrong length is never read.
        if (!file.isFile() || file.length() != 32_768L) return false;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            return false;
        }
        byte[] header = new byte[expectedHeader.length];
        int headerLength = 0;
        try (BufferedInputStream input =
                     new BufferedInputStream(new FileInputStream(file), 64 * 1024)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // An interrupt makes the file count as invalid.
                if (Thread.currentThread().isInterrupted()) return false;
                if (read == 0) continue;
                // The header is gathered across reads, so it is still complete if the first read
                // returns fewer than 16 bytes.
                if (headerLength < header.length) {
                    int copied = Math.min(read, header.length - headerLength);
                    System.arraycopy(buffer, 0, header, headerLength, copied);
                    headerLength += copied;
                }
                digest.update(buffer, 0, read);
            }
            // MessageDigest.isEqual compares every byte rather than stopping at the first
            // difference.
            return headerLength == header.length
                    && Arrays.equals(header, expectedHeader)
                    && MessageDigest.isEqual(expectedDigest, digest.digest());
        } catch (IOException error) {
            return false;
        }
    }
}
