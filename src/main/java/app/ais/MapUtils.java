package app.ais;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.util.Patterns;

import app.actions.ServiceTask;
import app.actions.SourceHolder;
import app.basemap.MapFeature;
import app.basemap.Ring;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.LicenseRecord;
import app.commerce.fetch.MapDescriptor;
import app.commerce.fetch.ProgressReporter;
import app.commerce.tasks.ActivityRunnable;
import app.commerce.tasks.ProgressUpdater;
import app.geo.GeoUtils;
import license.DeviceEnrollment;
import license.PremiumLicenseManager;
import license.ProtectedMapRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import ru.lordevio.navigation.commerce.CommerceActivity;

import org.json.JSONException;

public abstract class MapUtils {
    public static boolean isValidDegrees(double value) {
        return !Double.isNaN(value)
                && !Double.isInfinite(value)
                && value >= 0d
                && value < 360d;
    }

    public static void checkContentRange(long offset, long expected, String header)
            throws IOException {
        String prefix = "bytes " + offset + '-';
        if (header == null || !header.startsWith(prefix)) {
            throw new IOException("Map server returned an invalid range");
        }

        int slash = header.indexOf('/', prefix.length());
        if (slash <= prefix.length() || !String.valueOf(expected).equals(header.substring(slash + 1))) {
            throw new IOException("Map server returned an invalid range");
        }

        try {
            long start = Long.parseLong(header.substring(prefix.length(), slash));
            if (start < offset || start >= expected) {
                throw new IOException("Map server returned an invalid range");
            }
        } catch (NumberFormatException exception) {
            throw new IOException("Map server returned an invalid range", exception);
        }
    }

    public static int toBoundedInt(long value, int maximum, String name) throws IOException {
        if (value < 0L || value > maximum) {
            throw new IOException("Invalid ".concat(name));
        }
        return (int) value;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Closing is best-effort.
            }
        }
    }

    public static List describeCrash(Throwable throwable, boolean mainThread) {
        if (throwable == null) {
            return Collections.singletonList("CRASH type=unknown thread="
                    + (mainThread ? "main" : "worker"));
        }
        ArrayList lines = new ArrayList();
        int causes = 0;
        int frames = 0;
        while (throwable != null && causes < 4 && frames < 32) {
            lines.add("CRASH cause=" + causes
                    + " type=" + sanitizeForLog(throwable.getClass().getName())
                    + " thread=" + (mainThread ? "main" : "worker"));
            StackTraceElement[] stack = throwable.getStackTrace();
            if (stack != null) {
                for (int i = 0; i < stack.length && frames < 32; ++i) {
                    StackTraceElement frame = stack[i];
                    if (frame == null) {
                        continue;
                    }
                    lines.add("FRAME class=" + sanitizeForLog(frame.getClassName())
                            + " method=" + sanitizeForLog(frame.getMethodName())
                            + " line=" + Math.max(-1, frame.getLineNumber()));
                    ++frames;
                }
            }
            Throwable next = throwable.getCause();
            if (next == throwable) {
                break;
            }
            throwable = next;
            ++causes;
        }
        if (lines.isEmpty()) {
            lines.add("CRASH type=unknown thread=" + (mainThread ? "main" : "worker"));
        }
        return Collections.unmodifiableList(lines);
    }

    public static byte[] decodeHex(int bytes, String value, String name) throws IOException {
        if (value == null || value.length() != bytes * 2) {
            throw new IOException(name.concat(" has an invalid length"));
        }
        byte[] decoded = new byte[bytes];
        for (int i = 0; i < decoded.length; ++i) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                Arrays.fill(decoded, (byte) 0);
                throw new IOException(name.concat(" is not hexadecimal"));
            }
            decoded[i] = (byte) ((high << 4) | low);
        }
        return decoded;
    }

    public static MapFeature parseGeometry(byte[] blob) throws IOException {
        if (blob == null
                || blob.length < 17
                || blob[0] != 'G'
                || blob[1] != 'P'
                || blob[2] != 0) {
            throw new IOException("Invalid base-map GeoPackage geometry");
        }
        int flags = blob[3] & 0xff;
        ByteOrder headerOrder = (flags & 0x01) == 0
                ? ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN;
        int envelopeSize;
        switch ((flags >>> 1) & 0x07) {
            case 0:
                envelopeSize = 0;
                break;
            case 1:
                envelopeSize = 32;
                break;
            case 2:
            case 3:
                envelopeSize = 48;
                break;
            case 4:
                envelopeSize = 64;
                break;
            default:
                throw new IOException("Unsupported base-map envelope");
        }
        if ((flags & 0x10) != 0) {
            throw new IOException("Empty base-map geometry");
        }

        ByteBuffer reader = ByteBuffer.wrap(blob).order(headerOrder);
        reader.position(4);
        if (reader.getInt() != 4326) {
            throw new IOException("Base map must use WGS84");
        }
        int wkbOffset = 8 + envelopeSize;
        if (envelopeSize + 17 > blob.length) {
            throw new IOException("Truncated base-map geometry");
        }

        ByteBuffer wkb = ByteBuffer.wrap(blob);
        wkb.position(wkbOffset);
        int order = wkb.get() & 0xff;
        if (order == 0) {
            wkb.order(ByteOrder.BIG_ENDIAN);
        } else if (order == 1) {
            wkb.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            throw new IOException("Invalid base-map WKB byte order");
        }
        if (readUnsignedInt(wkb) != 3L) {
            throw new IOException("Base map geometry is not a polygon");
        }
        int ringCount = toBoundedInt(readUnsignedInt(wkb), 100_000, "base-map ring count");
        ArrayList rings = new ArrayList(ringCount);
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < ringCount; ++i) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Base-map loading cancelled");
            }
            int pointCount = toBoundedInt(readUnsignedInt(wkb), 2_000_000,
                    "base-map point count");
            if (pointCount < 4 || wkb.remaining() < (long) pointCount * 16L) {
                throw new IOException("Invalid base-map polygon ring");
            }
            float[] x = new float[pointCount];
            float[] y = new float[pointCount];
            for (int point = 0; point < pointCount; ++point) {
                if ((point & 2047) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new IOException("Base-map loading cancelled");
                }
                double longitude = wkb.getDouble();
                double latitude = wkb.getDouble();
                if (!Double.isFinite(longitude)
                        || !Double.isFinite(latitude)
                        || longitude < -180.000001d
                        || longitude > 180.000001d
                        || latitude < -90.000001d
                        || latitude > 90.000001d) {
                    throw new IOException("Invalid base-map coordinate");
                }
                x[point] = (float) GeoUtils.lngToMercatorX(longitude);
                y[point] = (float) GeoUtils.latToMercatorY(latitude);
                minX = Math.min(minX, x[point]);
                minY = Math.min(minY, y[point]);
                maxX = Math.max(maxX, x[point]);
                maxY = Math.max(maxY, y[point]);
            }
            rings.add(new Ring(x, y));
        }
        if (wkb.hasRemaining()) {
            throw new IOException("Unexpected bytes after base-map polygon");
        }
        return new MapFeature(rings, minX, minY, maxX, maxY);
    }

    public static int readApplicationId(SQLiteDatabase database) throws IOException {
        Cursor cursor = database.rawQuery("PRAGMA application_id", null);
        try {
            if (!cursor.moveToFirst()) {
                throw new IOException("Missing base-map pragma application_id");
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public static ArrayList readLayer(SQLiteDatabase database, String table) throws IOException {
        ArrayList features = new ArrayList();
        // The table name is quoted as an SQL identifier.
        Cursor cursor = database.rawQuery("SELECT geom FROM \"" + table.replace("\"", "\"\"")
                + "\" ORDER BY fid", null);
        try {
            while (cursor.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Base-map loading cancelled");
                }
                features.add(parseGeometry(cursor.getBlob(0)));
            }
        } finally {
            cursor.close();
        }
        if (features.isEmpty()) {
            throw new IOException("Empty base-map layer ".concat(table));
        }
        return features;
    }

    public static void checkLayer(SQLiteDatabase database, String table) throws IOException {
        Cursor cursor = database.rawQuery("SELECT geometry_type_name, srs_id FROM gpkg_geometry_columns WHERE table_name = ? AND column_name = 'geom'",
                new String[]{table});
        try {
            if (!cursor.moveToFirst() || !"POLYGON".equalsIgnoreCase(cursor.getString(0))
                    || cursor.getInt(1) != 4326) {
                throw new IOException("Invalid base-map layer ".concat(table));
            }
        } finally {
            cursor.close();
        }
    }

    public static void deleteOrThrow(File file, String description) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot remove ".concat(description));
        }
    }

    public static void downloadMap(
            String rawUrl,
            File out,
            long expectedBytes,
            byte[] expectedDigest,
            SourceHolder reporter
    ) throws IOException, GeneralSecurityException {
        URL source = new URL(rawUrl);
        if (!"https".equalsIgnoreCase(source.getProtocol())) {
            throw new GeneralSecurityException("Map download requires HTTPS");
        }
        if (expectedBytes <= 0 || expectedDigest.length != 32) {
            throw new IOException("Map download metadata is invalid");
        }

        if (out.isFile() && out.length() == expectedBytes) {
            if (hasMatchingDigest(out, expectedBytes, expectedDigest)) {
                if (reporter != null) {
                    ((ProgressReporter) reporter.holder).dispatch(expectedBytes, expectedBytes);
                }
                return;
            }
            deleteOrThrow(out, "invalid completed download");
        } else if (out.exists() && (!out.isFile() || out.length() > expectedBytes)) {
            deleteOrThrow(out, "invalid partial download");
        }

        long offset = out.isFile() ? out.length() : 0L;
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=" + offset + '-');
        }

        InputStream input = null;
        FileOutputStream output = null;
        byte[] buffer = new byte[64 * 1024];
        try {
            int code = connection.getResponseCode();
            boolean resumed = offset > 0L && code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !resumed) {
                closeQuietly(connection.getErrorStream());
                throw new IOException("Map server returned HTTP " + code);
            }
            if (resumed) {
                try {
                    checkContentRange(offset, expectedBytes,
                            connection.getHeaderField("Content-Range"));
                } catch (IOException invalidRange) {
                    deleteOrThrow(out, "invalid ranged download");
                    throw invalidRange;
                }
            } else {
                offset = 0L;
            }
            long declaredBytes = connection.getHeaderFieldLong("Content-Length", -1L);
            if (declaredBytes >= 0L && declaredBytes != expectedBytes - offset) {
                if (out.exists()) {
                    deleteOrThrow(out, "incompatible map download");
                }
                throw new IOException("Map server returned a wrong size");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (offset > 0L) {
                digestPartial(out, digest, offset);
            }

            input = connection.getInputStream();
            output = new FileOutputStream(out, offset > 0L);
            long total = offset;
            if (reporter != null) {
                ((ProgressReporter) reporter.holder).dispatch(total, expectedBytes);
            }
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                total += read;
                if (total > expectedBytes) {
                    throw new IOException("Downloaded map exceeds its grant");
                }
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
                if (reporter != null) {
                    ((ProgressReporter) reporter.holder).dispatch(total, expectedBytes);
                }
            }
            output.flush();
            output.getFD().sync();

            byte[] actual = digest.digest();
            try {
                if (total != expectedBytes
                        || !MessageDigest.isEqual(expectedDigest, actual)) {
                    closeQuietly(output);
                    output = null;
                    deleteOrThrow(out, "failed map download");
                    throw new GeneralSecurityException(
                            "Downloaded map integrity check failed");
                }
            } finally {
                Arrays.fill(actual, (byte) 0);
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
            closeQuietly(output);
            closeQuietly(input);
            connection.disconnect();
        }
    }

    /** Downloads, verifies and publishes one commercial map in the app map directory. */
    public static void installCommercialMap(Context context, MapDescriptor descriptor,
            byte[] verifiedLicense, ProgressReporter reporter) throws PackageManager.NameNotFoundException,
            GeneralSecurityException, IOException {
        if (descriptor == null || verifiedLicense == null) {
            throw new NullPointerException();
        }
        if (descriptor.size < 192L || descriptor.size > 4294967296L) {
            throw new IOException("Map size is outside the supported range");
        }
        byte[] expectedDigest = decodeHex(32, descriptor.hash, "map hash");
        byte[] expectedContainer = decodeHex(16, descriptor.containerId, "container id");
        Context appContext = context.getApplicationContext();
        File externalDirectory = appContext.getExternalFilesDir(null);
        File mapDirectory = externalDirectory == null
                ? new File(appContext.getFilesDir(), "maps")
                : new File(externalDirectory, "maps");
        if (!mapDirectory.isDirectory() && !mapDirectory.mkdirs()) {
            throw new IOException("Cannot create app map directory");
        }
        String containerKey = descriptor.containerId.toLowerCase(Locale.US);
        if (descriptor.productCode == null
                || !descriptor.productCode.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}")) {
            throw new IOException("Map product code is invalid");
        }
        String productKey = descriptor.productCode.toLowerCase(Locale.US);
        File output = new File(mapDirectory, "commercial-" + productKey + ".mfdmap");
        File partial = new File(mapDirectory, ".commercial-" + containerKey + ".part");
        try {
            // An installed map with the expected digest only needs the full verification.
            if (hasMatchingDigest(output, descriptor.size, expectedDigest)) {
                verifyMapPackage(appContext, output, verifiedLicense);
                reporter.dispatch(descriptor.size, descriptor.size);
                return;
            }
            // Only the bytes not yet downloaded need free space.
            long resumable = partial.isFile() && partial.length() < descriptor.size
                    ? partial.length() : 0L;
            long required = descriptor.size - resumable;
            long reserve = Math.max(1L << 20, Math.min(16L << 20, descriptor.size / 100L));
            long available = mapDirectory.getUsableSpace();
            if (available > 0L && available - required < reserve) {
                throw new IOException("Not enough free space to install the map");
            }
            downloadMap(descriptor.url, partial, descriptor.size, expectedDigest,
                    new SourceHolder(reporter, 5));
            // Check the container id before the full package verification.
            byte[] packageContainer = DeviceEnrollment.readContainerHeader(partial);
            try {
                if (!MessageDigest.isEqual(expectedContainer, packageContainer)) {
                    throw new GeneralSecurityException(
                            "Downloaded map has a different container id");
                }
            } finally {
                Arrays.fill(packageContainer, (byte) 0);
            }
            verifyMapPackage(appContext, partial, verifiedLicense);
            try {
                Os.rename(partial.getAbsolutePath(), output.getAbsolutePath());
            } catch (Exception exception) {
                throw new IOException("Cannot publish verified map atomically", exception);
            }
            output.setReadable(false, false);
            output.setWritable(false, false);
            output.setReadable(true, true);
            output.setWritable(true, true);
            FileDescriptor directory = null;
            try {
                directory = Os.open(mapDirectory.getAbsolutePath(),
                        OsConstants.O_RDONLY, 0);
                Os.fsync(directory);
            } catch (Exception exception) {
                Log.w("LordevioCommerce", "Map directory sync is unavailable", exception);
            } finally {
                try {
                    if (directory != null) {
                        Os.close(directory);
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            if (partial.length() == 0L || partial.length() >= descriptor.size) {
                if (partial.exists() && !partial.delete()) {
                    Log.w("LordevioCommerce", "Cannot clear unfinished map download");
                }
            }
            Arrays.fill(expectedDigest, (byte) 0);
            Arrays.fill(expectedContainer, (byte) 0);
        }
    }

    public static void verifyMapPackage(Context context, File source, byte[] license)
            throws IOException, GeneralSecurityException {
        try {
            ProtectedMapRepository repository = ProtectedMapRepository.open(context);
            try {
                repository.importLicense(new ByteArrayInputStream(license));
                List imported = (List) repository.reload(Collections.singletonList(source)).primary;
                if (imported.isEmpty() || !repository.hasMaps()) {
                    throw new GeneralSecurityException(
                            "Downloaded map did not pass full verification");
                }
            } finally {
                repository.close();
            }
        } catch (PackageManager.NameNotFoundException exception) {
            throw new GeneralSecurityException("Installed application identity is unavailable", exception);
        }
    }

    public static boolean hasMatchingDigest(File testedFile, long size, byte[] expectedDigest)
            throws IOException {
        if (!testedFile.isFile() || testedFile.length() != size) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
        FileInputStream input = new FileInputStream(testedFile);
        byte[] buffer = new byte[64 * 1024];
        try {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
            input.close();
        }
        byte[] actual = digest.digest();
        try {
            return MessageDigest.isEqual(expectedDigest, actual);
        } finally {
            Arrays.fill(actual, (byte) 0);
        }
    }

    public static long readUnsignedInt(ByteBuffer reader) throws IOException {
        if (reader.remaining() < 4) {
            throw new IOException("Truncated base-map WKB");
        }
        return reader.getInt() & 0xffff_ffffL;
    }

    public static void digestPartial(File partial, MessageDigest digest, long size)
            throws IOException {
        FileInputStream input = new FileInputStream(partial);
        byte[] buffer = new byte[64 * 1024];
        long digested = 0L;
        try {
            while (digested < size) {
                int read = input.read(buffer, 0,
                        (int) Math.min(buffer.length, size - digested));
                if (read < 0) {
                    throw new IOException("Partial map changed during resume");
                }
                if (read == 0) {
                    continue;
                }
                digest.update(buffer, 0, read);
                digested += read;
            }
            if (input.read() >= 0) {
                throw new IOException("Partial map changed during resume");
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
            input.close();
        }
    }

    /** Returns whether the first timestamp is preferred: a valid one wins, else the later or equal one. */
    public static boolean isPreferred(long fetchedIssued, long storedIssued, long now) {
        boolean fetchedValid = isValidTimestamp(fetchedIssued, now);
        boolean storedValid = isValidTimestamp(storedIssued, now);
        if (fetchedValid != storedValid) {
            return fetchedValid;
        }
        return !storedValid || fetchedIssued >= storedIssued;
    }

    /** Returns the later of the valid timestamps, or 0 when neither is valid. */
    public static long pickValidTimestamp(long first, long second, long now) {
        boolean firstValid = isValidTimestamp(first, now);
        boolean secondValid = isValidTimestamp(second, now);
        if (firstValid && secondValid) {
            return Math.max(first, second);
        }
        if (firstValid) {
            return first;
        }
        if (secondValid) {
            return second;
        }
        return 0L;
    }

    public static boolean isValidTimestamp(long timestamp, long now) {
        return timestamp > 0L
                && (now == Long.MAX_VALUE || now <= 0L
                || (timestamp <= now || timestamp - now <= 2_000L));
    }

    public static boolean isValidEmail(String value) {
        return value != null && value.length() <= 254 && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    public static String sanitizeForLog(String value) {
        if (value == null || value.length() == 0) {
            return "unknown";
        }
        int length = Math.min(value.length(), 96);
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char character = value.charAt(i);
            if ((character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '_' || character == '$' || character == '.') {
                out.append(character);
            } else {
                out.append('_');
            }
        }
        return out.length() == 0 ? "unknown" : out.toString();
    }

    /** Returns the upper-cased last three characters of the first field of a line starting with '$' or '!'. */
    public static String extractRegionCode(String placename) {
        String value = placename.trim();
        if (value.length() < 4 || (value.charAt(0) != '$' && value.charAt(0) != '!')) {
            return "";
        }
        int separator = value.indexOf(',');
        int star = value.indexOf('*');
        int end = value.length();
        if (separator >= 0) {
            end = Math.min(end, separator);
        }
        if (star >= 0) {
            end = Math.min(end, star);
        }
        if (end < 4) {
            return "";
        }
        String name = value.substring(1, end);
        if (name.length() < 3) {
            return "";
        }
        return name.substring(name.length() - 3).toUpperCase(Locale.US);
    }

    public static long maxOf(long... values) {
        long max = 0L;
        for (long value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    public static ArrayList activeLicenses(List licenses) {
        LinkedHashMap active = new LinkedHashMap();
        int size = licenses.size();
        for (int i = 0; i < size; ++i) {
            LicenseRecord record = (LicenseRecord) licenses.get(i);
            if (record == null || !record.valid || !"active".equals(record.status)) {
                continue;
            }
            String key = record.product + '\u0000' + record.deviceId;
            LicenseRecord existing = (LicenseRecord) active.get(key);
            if (existing == null || record.expiry.compareTo(existing.expiry) > 0) {
                active.put(key, record);
            }
        }
        return new ArrayList(active.values());
    }

    public static void applyLicenses(Context context, DeviceEnroller enroller,
            List licenses, ActivityRunnable refresh)
            throws PackageManager.NameNotFoundException,
            IOException, GeneralSecurityException, JSONException {
        ArrayList activeLicenses = activeLicenses(licenses);
        int activeSize = activeLicenses.size();
        for (int i = 0; i < activeSize; ++i) {
            LicenseRecord record = (LicenseRecord) activeLicenses.get(i);
            boolean premium = "premium".equals(record.product);
            byte[] alreadyStored = readStoredLicense(context, record, premium);
            if (alreadyStored != null) {
                Arrays.fill(alreadyStored, (byte) 0);
                continue;
            }
            byte[] license = enroller.restoreLicense(record.licenseToken);
            try {
                if (premium) {
                    PremiumLicenseManager.create(context).importLicense(new ByteArrayInputStream(license));
                } else if ("map".equals(record.product)) {
                    ProtectedMapRepository repository = ProtectedMapRepository.open(context);
                    try {
                        repository.importLicense(new ByteArrayInputStream(license));
                    } finally {
                        repository.close();
                    }
                }
                refresh.run();
            } finally {
                Arrays.fill(license, (byte) 0);
            }
        }
    }

    /** Returns the stored license file contents, or null when none is stored. */
    public static byte[] readStoredLicense(Context context, LicenseRecord record, boolean premium)
            throws IOException {
        String compactIdentity = record.identity == null ? ""
                : record.identity.replace("-", "").toLowerCase(Locale.US);
        if (!compactIdentity.matches("[0-9a-f]{32}")) {
            throw new IOException("License identity is invalid");
        }
        File licenseFile = new File(new File(context.getFilesDir(), "mfd-licenses"), (premium ?
                "premium-" : "license-") + compactIdentity + (premium ? ".premium" : ".license"));
        if (!licenseFile.isFile()) {
            return null;
        }
        FileInputStream input = new FileInputStream(licenseFile);
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(
                licenseFile.length(), 8192L));
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                if (output.size() > 4_194_304 - read) {
                    throw new IOException("Stored license is too large");
                }
                output.write(buffer, 0, read);
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
            input.close();
        }
        return output.toByteArray();
    }

    public static void postProgress(ServiceTask task, LicenseRecord item, int current, int total,
            long downloaded, long size) {
        long now = System.currentTimeMillis();
        int percent = size > 0L ? (int) Math.min(100L, downloaded * 100L / size) : -1;
        if (percent != ((int[]) task.payload)[0] || now - ((long[]) task.label)[0] >= 250L) {
            ((int[]) task.payload)[0] = percent;
            ((long[]) task.label)[0] = now;
            CommerceActivity commerceActivity = (CommerceActivity) task.context;
            commerceActivity.runOnUiThread(new ProgressUpdater(commerceActivity, item, current, total,
                    percent));
        }
    }
}
