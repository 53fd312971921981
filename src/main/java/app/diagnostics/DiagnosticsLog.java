/*
 * Keeps a local diagnostics store under the no-backup directory and packs it into a support zip on
 * request. Events are appended to events.log, which rotates into events.previous.log before a
 * write would pass 512 KiB. Crash lines go to crash.pending through a temporary file.
 * exportSupportBundle holds the shared lock while it logs, prunes old bundles and writes the zip.
 * appContext, lock and exporting are shared with CrashHandler, and events are dropped until
 * appContext is set.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.actions.SortComparator;
import app.ais.MapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.lordevio.navigation.sharing.NavigationShareProvider;

/** Local observability store and explicit support-bundle exporter. */
public abstract class DiagnosticsLog {
    /** File size cap. */
    private static final long MAX_BYTES = 512L * 1024L;
    /** Retained backup count. */
    private static final int MAX_ARCHIVES = 2;
    /** Token length ceiling. */
    private static final int MAX_TOKEN_LENGTH = 48;
    /** Zip entry timestamp. */
    private static final long FIXED_ZIP_TIME = 0L;
    /** Stored application context. */
    public static volatile Context appContext;
    public static volatile boolean enabled;
    public static volatile boolean ready;
    /** Serialization lock. */
    public static final Object lock = new Object();
    /** Crash export recursion guard. */
    public static final AtomicBoolean exporting = new AtomicBoolean();

    /** Writes crash artifacts in a stable order and publishes the pending marker atomically. */
    public static void writePendingCrashes(Context context, List<String> lines) {
        // The legacy crash file is removed first, so after a write only crash.pending holds the
        // latest crash.
        File directory = diagnosticsDir(context);
        File pending = new File(directory, "crash.pending");
        File legacy = new File(directory, "last-crash.txt");
        deleteFile(legacy);
        File temporary = new File(directory, "crash.pending.tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temporary, false);
            for (String item : lines) {
                // Each line goes to the temporary file and is also copied into the event log. A
                // null entry becomes a fixed unknown-type line.
                String line = item == null ? "CRASH type=unknown" : item;
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.write('\n');
                appendLog(context, line + "\n");
            }
            out.flush();
            // The stream is closed and nulled before the rename, so the file is complete on disk
            // and the finally block does not close it again.
            closeQuietly(out);
            out = null;
            // The old marker is deleted before the rename. If the rename still fails, the
            // temporary file is removed and no crash.pending remains.
            deleteFile(pending);
            if (!temporary.renameTo(pending)) deleteFile(temporary);
        } catch (IOException ignored) {
            // A write error happens before the old marker is deleted, so the partial file is
            // discarded and any earlier crash.pending is kept.
            deleteFile(temporary);
        } finally {
            closeQuietly(out);
        }
    }

    /** Adds one file entry when present. */
    public static void addZipEntry(ZipOutputStream zip, File file, String name) throws IOException {
        // A missing file or a directory adds no entry, so the bundle simply lacks it.
        if (!file.isFile()) return;
        ZipEntry entry = new ZipEntry(name);
        // Every entry gets the same fixed time, so no file modification times end up in the zip.
        entry.setTime(FIXED_ZIP_TIME);
        zip.putNextEntry(entry);
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file), 16 * 1024);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) if (read > 0) zip.write(buffer, 0, read);
        } finally {
            closeQuietly(in);
            zip.closeEntry();
        }
    }

    /** Stamped event label restricted to a compact token. */
    public static void logEvent(long valueA, long valueB, String label) {
        // Not synchronized; logEventSynchronized and exportSupportBundle call it under lock.
        Context context = appContext;
        if (context == null) return;
        StringBuilder line = new StringBuilder();
        // A new formatter is made on each call because SimpleDateFormat instances must not be
        // shared across threads. Times are written in UTC with milliseconds.
        DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        line.append(iso.format(new Date())).append(' ');
        String token = "INVALID_EVENT";
        if (label != null) {
            // The label is trimmed and upper-cased, then kept only if it has 1 to 48 characters
            // drawn from A-Z, 0-9, underscore, dot and hyphen. Any other label logs INVALID_EVENT.
            // For example, "map.open-2" logs MAP.OPEN-2, while "gps fix" is rejected for its
            // space.
            token = label.trim().toUpperCase(Locale.US);
            if (token.length() != 0 && token.length() <= MAX_TOKEN_LENGTH) {
                StringBuilder safe = new StringBuilder(token.length());
                boolean valid = true;
                for (int i = 0; i < token.length(); i++) {
                    char c = token.charAt(i);
                    if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-') safe.append(c);
                    else {
                        valid = false;
                        break;
                    }
                }
                token = valid ? safe.toString() : "INVALID_EVENT";
            } else token = "INVALID_EVENT";
        }
        line.append(token);
        String partA = " a=" + valueA;
        line.append(partA);
        String partB = " b=" + valueB;
        line.append(partB);
        line.append('\n');
        appendLog(context, line.toString());
    }

    /** Appends to main log and rotates at the configured bound. */
    public static void appendLog(Context context, String line) {
        File directory = diagnosticsDir(context);
        File main = new File(directory, "events.log");
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        // A missing file has length 0, so it never rotates. With 524,000 bytes stored and a
        // 300-byte line, 524,300 exceeds 524,288, so the log moves to events.previous.log and
        // replaces the older backup.
        if (main.length() + bytes.length > MAX_BYTES) {
            File previous = new File(directory, "events.previous.log");
            deleteFile(previous);
            // If the rename fails, the main log is deleted instead, so the next write starts a
            // fresh file either way. A single line larger than the cap is still written whole.
            if (!main.renameTo(previous)) deleteFile(main);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(main, true);
            out.write(bytes);
            out.flush();
        } catch (IOException ignored) {
        } finally {
            closeQuietly(out);
        }
    }

    /** Closes, ignoring I/O errors. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Exports a local support bundle. */
    public static File exportSupportBundle(Context context) throws IOException {
        if (context == null) throw new IOException("Missing context");
        // The application context is stored so appContext does not keep a short-lived context
        // alive.
        Context application = context.getApplicationContext();
        // The lock keeps event and crash writes off the files while they are pruned and zipped.
        synchronized (lock) {
            if (appContext == null) appContext = application;
            // Logged before the zip is built, so the bundled events.log records this export.
            logEvent(0L, 0L, "SUPPORT_EXPORT");
            File directory = NavigationShareProvider.ensureShareDirectory(application);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Share directory unavailable");
            File[] existing = directory.listFiles(new SupportBundleFilter());
            // Pruning starts at three bundles and deletes all but the last MAX_ARCHIVES in
            // SortComparator(10) order. With five bundles, indexes 0 to 2 go. Files ending in
            // .zip.tmp are not matched by the filter.
            if (existing != null && existing.length >= 3) {
                Arrays.sort(existing, new SortComparator(10));
                for (int i = 0; i < existing.length - MAX_ARCHIVES; i++) deleteFile(existing[i]);
            }
            DateFormat stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The UTC stamp has one-second resolution, so two exports in the same second share a
            // name, and the older bundle is replaced below.
            String name = "bluewave-support-" + stamp.format(new Date()) + ".zip";
            File result = new File(directory, name);
            File temporary = new File(directory, name + ".tmp");
            if (temporary.exists() && !temporary.delete()) throw new IOException("Temporary bundle unavailable");
            // The zip is built under a .tmp name and renamed only when it is complete, so the
            // final name never points at a partial file.
            writeBundle(application, temporary);
            if (result.exists() && !result.delete()) {
                temporary.delete();
                throw new IOException("Bundle replacement failed");
            }
            if (!temporary.renameTo(result)) {
                temporary.delete();
                throw new IOException("Bundle publication failed");
            }
            return result;
        }
    }

    /** Deletes the file if it is a regular file. */
    public static void deleteFile(File file) {
        // Null, missing paths and directories are ignored, and a failed delete is not reported.
        if (file != null && file.isFile()) file.delete();
    }

    /** Diagnostics directory. */
    public static File diagnosticsDir(Context context) {
        // The no-backup files directory is excluded from Android automatic backup. The
        // subdirectory is created on demand, and a failed mkdirs shows up only as a later write
        // failure.
        File directory = new File(context.getNoBackupFilesDir(), "diagnostics");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /** Records an event under the lock once a context is available. */
    public static void logEventSynchronized(long valueA, long valueB, String label) {
        // Checked before locking so calls made before setup skip the lock. logEvent checks the
        // context again inside the lock.
        if (appContext == null) return;
        synchronized (lock) {
            logEvent(valueA, valueB, label);
        }
    }

    /** Public event entry point. */
    public static void logMessage(String value) {
        logEventSynchronized(0L, 0L, value);
    }

    /** Human-readable privacy summary. */
    public static String buildSummary(Context context) {
        String version = "unknown";
        long build = -1L;
        try {
            // If the package lookup fails, the version stays unknown and the code stays -1.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) version = MapUtils.sanitizeForLog(info.versionName);
            // getLongVersionCode exists from API 28, so older releases read the int versionCode
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) build = info.getLongVersionCode();
            else build = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        StringBuilder out = new StringBuilder(512);
        out.append("Bluewave local support bundle\n");
        out.append("schema=1\n");
        out.append("created_utc=");
        DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.append(iso.format(new Date())).append('\n');
        out.append("app_version=").append(version).append('\n');
        out.append("app_version_code=").append(build).append('\n');
        out.append("security_profile=").append(MapUtils.sanitizeForLog("rustore")).append('\n');
        out.append("android_sdk=").append(Build.VERSION.SDK_INT).append('\n');
        out.append("android_release=").append(MapUtils.sanitizeForLog(Build.VERSION.RELEASE)).append('\n');
        out.append("device_manufacturer=").append(MapUtils.sanitizeForLog(Build.MANUFACTURER)).append('\n');
        out.append("device_model=").append(MapUtils.sanitizeForLog(Build.MODEL)).append('\n');
        boolean pending = new File(diagnosticsDir(context), "crash.pending").isFile() ||
                new File(diagnosticsDir(context), "last-crash.txt").isFile();
        out.append("previous_crash=").append(pending).append('\n');
        out.append("automatic_upload=false\n");
        out.append("contains_logcat=false\n");
        out.append("contains_coordinates=false\n");
        out.append("contains_credentials=false\n");
        out.append("contains_chart_or_license_ids=false\n");
        out.append("contains_raw_network_packets=false\n");
        return out.toString();
    }

    /** Builds the filtered ZIP document. */
    public static void writeBundle(Context context, File destination) throws IOException {
        ZipOutputStream zip = null;
        try {
            // Entries are written in a fixed order: summary.txt, events.log, events.previous.log,
            // then the crash file.
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination), 16 * 1024));
            String summary = buildSummary(context);
            ZipEntry entry = new ZipEntry("summary.txt");
            entry.setTime(FIXED_ZIP_TIME);
            zip.putNextEntry(entry);
            zip.write(summary.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            File directory = diagnosticsDir(context);
            addZipEntry(zip, new File(directory, "events.log"), "events.log");
            addZipEntry(zip, new File(directory, "events.previous.log"), "events.previous.log");
            File crash = new File(directory, "crash.pending");
            // crash.pending is preferred over the legacy file, and whichever is used is stored as
            // last-crash.txt.
            if (!crash.isFile()) crash = new File(directory, "last-crash.txt");
            addZipEntry(zip, crash, "last-crash.txt");
        } finally {
            if (zip != null) zip.close();
        }
    }
}
