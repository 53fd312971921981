/*
 * Holds two untyped slots whose contents depend on the constructor, and each method casts them to
 * the types it expects, so an instance must only be used through the methods that match how it was
 * built. Built from a key list, it is a trusted keyring of up to eight distinct EC keys with
 * parallel SHA-256 fingerprints, queried by findKeyByDigest and requireKey. Built from a Context
 * and such a keyring, it installs delegated issuer certificates in a private directory. It also
 * verifies device and premium license files, accepting a license whose key id is in the keyring or
 * one covered by a delegated issuer loaded with that keyring. Other constructors back a map gate,
 * a chart opener, an enrollment request, a track-point writer and an aggregate over sorted value
 * sets.
 */
package app.actions;

import android.content.Context;

import app.ais.RecordComparator;
import app.chart.Gate;
import app.chart.cache.ChartLoader;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.Fetcher;
import app.diagnostics.DiagnosticsLog;
import app.gauge.MapView;
import app.gauge.TileSelection;
import app.route.ImportResult;
import app.route.Rasterizer;
import app.route.RouteUtils;
import app.track.TrackPoint;
import license.ChartSource;
import license.ChartType;
import license.CommercialLicenseParser;
import license.DelegatedIssuer;
import license.DeviceLicense;
import license.PremiumLicense;
import license.ProtectedMapCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class IssuerRegistry implements Fetcher, ChartLoader, Gate {
    /**
     * Meaning depends on the constructor: a key list, a Context, a decimal formatter, a
     * label-keyed map, a chart type, a tile selection and so on; secondary is paired with it the
     * same way.
     */
    public final Object primary;
    public final Object secondary;

    /**
     * Parameters arrive in secondary, primary order, the reverse of the field order.
     */
    public IssuerRegistry(Object secondary, Object primary) {
        this.secondary = secondary;
        this.primary = primary;
    }

    public IssuerRegistry(List primaryList, List secondaryList) {
        primary = primaryList != null ? primaryList : Collections.emptyList();
        secondary = secondaryList != null ? secondaryList : Collections.emptyList();
    }

    public IssuerRegistry(Context context, IssuerRegistry master) {
        if (context == null || master == null) {
            throw new NullPointerException();
        }
        primary = context.getApplicationContext();
        secondary = master;
    }

    @Override
    public boolean isReady() {
        // Reports ready while the map view does not treat the stored tile selection as selected.
        return !((MapView) secondary).isSelected((TileSelection) primary);
    }

    @Override
    public ChartSource open() throws IOException {
        ProtectedMapCache cache = (ProtectedMapCache) secondary;
        ChartType type = (ChartType) primary;
        // Locking the cache makes the closed check and openChart one step for any other code that
        // synchronizes on the same cache, so a close made under that lock cannot fall between
        // them.
        synchronized (cache) {
            if (cache.closed) {
                throw new IOException("Protected map container is closed");
            }
            return cache.store.openChart(type);
        }
    }

    @Override
    public Object fetch(String body) throws java.io.IOException, JSONException {
        ((DeviceEnroller) secondary).store.requestJson("POST", "/device/enroll", body, null, (JSONObject) primary);
        return null;
    }

    public IssuerRegistry(String primaryText, String secondaryText, String thirdText, String fourthText) {
        primary = primaryText;
        secondary = secondaryText;
    }

    /**
     * The keyring needs 1 to 8 keys, each non-null with algorithm name EC. Keys and fingerprints
     * share indices, so findKeyByDigest can map a matching fingerprint back to its key.
     */
    public IssuerRegistry(List keys) throws GeneralSecurityException {
        if (keys == null || keys.isEmpty()) {
            throw new GeneralSecurityException("Trusted issuer keyring must not be empty");
        }
        if (keys.size() > 8) {
            throw new GeneralSecurityException("Trusted issuer keyring exceeds the size limit");
        }
        ArrayList copy = new ArrayList(keys.size());
        byte[][] fingerprints = new byte[keys.size()][];
        // One digest instance serves every key, because digest() resets it after each call.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < keys.size(); i++) {
            PublicKey key = (PublicKey) keys.get(i);
            if (key == null || !"EC".equalsIgnoreCase(key.getAlgorithm())) {
                throw new GeneralSecurityException("Trusted issuer key must be EC P-256");
            }
            // The fingerprint is the 32-byte SHA-256 of the key's encoded form, so two key objects
            // with the same encoding count as duplicates.
            byte[] fp = md.digest(key.getEncoded());
            // Each new fingerprint is checked against all earlier ones, at most 28 comparisons for
            // eight keys.
            for (int j = 0; j < i; j++) {
                if (MessageDigest.isEqual(fingerprints[j], fp)) {
                    throw new GeneralSecurityException("Trusted issuer keyring contains a duplicate key");
                }
            }
            copy.add(key);
            fingerprints[i] = fp;
        }
        // The copy is wrapped unmodifiable, so later changes to the caller's list do not alter the
        // keyring.
        primary = Collections.unmodifiableList(copy);
        secondary = fingerprints;
    }

    /**
     * Needs the Context construction. A missing directory makes listFiles return null, giving an
     * empty list, and the temporary issuer-import.new file is left out by the .issuer suffix test.
     */
    public ArrayList listIssuerFiles() {
        ArrayList files = new ArrayList();
        java.io.File[] children = new java.io.File(((Context) primary).getFilesDir(),
                "mfd-delegated-issuers").listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                if (child != null && child.isFile()
                        && child.getName().toLowerCase(Locale.US).endsWith(".issuer")) {
                    files.add(child);
                }
            }
        }
        // Order comes from RecordComparator(9), and loadIssuersFor returns its matches in this
        // order.
        java.util.Collections.sort(files, new RecordComparator(9));
        return files;
    }

    /**
     * Returns null for a null digest or any length other than 32, the size of the stored SHA-256
     * fingerprints.
     */
    public PublicKey findKeyByDigest(byte[] digest) {
        if (digest == null || digest.length != 32) {
            return null;
        }
        int trustedIndex = -1;
        // Every fingerprint is compared with MessageDigest.isEqual and the loop does not stop at a
        // match; since the constructor rejects duplicates, at most one index can match.
        for (int i = 0; i < ((byte[][]) secondary).length; i++) {
            if (MessageDigest.isEqual(((byte[][]) secondary)[i], digest)) {
                trustedIndex = i;
            }
        }
        return trustedIndex < 0 ? null : (PublicKey) ((List) primary).get(trustedIndex);
    }

    /**
     * Synchronized on this registry, as is loadIssuersFor, so the two never run together on one
     * instance. The certificate is staged in a temporary file and loaded through
     * DelegatedIssuer.loadFile with the master keyring. It is then matched against an identical
     * installed copy or renamed into place.
     */
    public synchronized ImportResult importIssuer(java.io.ByteArrayInputStream rawInput)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        java.io.File importing = null;
        byte[] bytes = null;
        try {
            int total = 0;
            int read;
            while ((read = rawInput.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                total += read;
                // The cap counts every byte read: 8192 bytes pass, while an 8193-byte input fails
                // on the read that crosses the limit, before that chunk is copied.
                if (total > 8192) {
                    throw new IOException("Delegated issuer certificate is too large");
                }
                value.write(buffer, 0, read);
            }
            bytes = value.toByteArray();
        } finally {
            // The read buffer is zeroed even when reading fails.
            Arrays.fill(buffer, (byte) 0);
        }
        java.io.File dir = new java.io.File(((android.content.Context) primary).getFilesDir(),
                "mfd-delegated-issuers");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // bytes is zeroed here because the try whose finally clears it has not started yet.
            Arrays.fill(bytes, (byte) 0);
            throw new IOException("Cannot create delegated issuer directory");
        }
        importing = new java.io.File(dir, "issuer-import.new");
        byte[] ownerDigest = null;
        try {
            if (importing.exists() && !importing.delete()) {
                throw new IOException("Cannot clear stale issuer import");
            }
            java.io.FileOutputStream out = new java.io.FileOutputStream(importing);
            try {
                out.write(bytes);
                out.flush();
                // The data is flushed and synced to disk before loadFile reads it back from the
                // file.
                out.getFD().sync();
            } finally {
                out.close();
            }
            DelegatedIssuer issuer = DelegatedIssuer.loadFile(importing, (IssuerRegistry) secondary);
            // Only certificates whose features value is exactly 32 are accepted by this install
            // path.
            if (issuer.features != 32) {
                throw new GeneralSecurityException("Delegated issuer belongs to another distribution channel");
            }
            ownerDigest = issuer.ownerId.clone();
            // The owner id becomes lowercase hex in the file name, two characters per byte; owner
            // bytes 0x0A 0xFF give issuer-0aff.issuer.
            char[] hex = "0123456789abcdef".toCharArray();
            char[] chars = new char[ownerDigest.length * 2];
            for (int b = 0; b < ownerDigest.length; b++) {
                int v = ownerDigest[b] & 0xff;
                chars[b * 2] = hex[v >>> 4];
                chars[b * 2 + 1] = hex[v & 0x0f];
            }
            java.io.File target = new java.io.File(dir, "issuer-"
                    + new String(chars).toLowerCase(Locale.US) + ".issuer");
            if (target.isFile()) {
                // An already installed issuer is accepted only if it is byte-for-byte identical.
                boolean same = target.length() == bytes.length;
                int diff = 0;
                if (same) {
                    java.io.FileInputStream existing = new java.io.FileInputStream(target);
                    try {
                        for (int i = 0; same && i < bytes.length; i++) {
                            int next = existing.read();
                            if (next < 0) {
                                same = false;
                            } else {
                                // The mask applies to bytes[i] before the XOR, so each step
                                // compares two values from 0 to 255. Any difference leaves diff
                                // nonzero without ending the loop early.
                                diff |= next ^ bytes[i] & 0xff;
                            }
                        }
                        // A further readable byte means the file is longer than the length checked
                        // above, so it counts as different.
                        if (same && existing.read() >= 0) {
                            same = false;
                        }
                    } finally {
                        existing.close();
                    }
                }
                if (!same || diff != 0) {
                    throw new GeneralSecurityException(
                            "A different delegated issuer uses this identity");
                }
                // An identical reinstall leaves the installed file as it is and returns a plain
                // ImportResult, just as a fresh install does.
                if (!importing.delete()) {
                    DiagnosticsLog.logMessage("DELEGATED_ISSUER_IMPORT_CLEANUP_FAILED");
                }
                return new ImportResult();
            }
            // The count is taken before this file is added, so this path lets at most 64
            // certificates exist.
            if (listIssuerFiles().size() >= 64) {
                throw new GeneralSecurityException("Delegated issuer certificate limit is reached");
            }
            // Renaming within the directory publishes the finished file under its final name; on
            // failure the finally block removes the temporary file.
            if (!importing.renameTo(target)) {
                throw new IOException("Cannot publish delegated issuer certificate");
            }
            // Permissions are first cleared for everyone, then read and write are granted back to
            // the owner only.
            target.setReadable(false, false);
            target.setWritable(false, false);
            target.setReadable(true, true);
            target.setWritable(true, true);
            DiagnosticsLog.logMessage("DELEGATED_ISSUER_INSTALLED");
            return new ImportResult();
        } finally {
            // After a failure this removes the temporary file; after success it is already gone,
            // renamed or deleted. The certificate bytes and owner id copy are zeroed on every
            // exit.
            if (importing != null && importing.exists() && !importing.delete()) {
                DiagnosticsLog.logMessage("DELEGATED_ISSUER_TEMP_CLEANUP_FAILED");
            }
            Arrays.fill(bytes, (byte) 0);
            if (ownerDigest != null) {
                Arrays.fill(ownerDigest, (byte) 0);
            }
        }
    }

    /**
     * Every installed certificate is reloaded with the master keyring on each call, and those
     * whose keyId equals signingDigest are returned in file order.
     */
    public synchronized java.util.ArrayList loadIssuersFor(byte[] signingDigest) {
        java.util.ArrayList result = new java.util.ArrayList();
        java.util.ArrayList files = listIssuerFiles();
        for (Object item : files) {
            java.io.File file = (java.io.File) item;
            try {
                DelegatedIssuer issuer = DelegatedIssuer.loadFile(
                        file, (IssuerRegistry) secondary);
                // The comparison uses a clone of keyId, which is zeroed afterward so the issuer's
                // own array is left untouched.
                byte[] binding = issuer.keyId.clone();
                try {
                    if (MessageDigest.isEqual(binding, signingDigest)) {
                        result.add(issuer);
                    }
                } finally {
                    Arrays.fill(binding, (byte) 0);
                }
            } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
                // A damaged or stale delegation file never grants authority.
                DiagnosticsLog.logMessage("DELEGATED_ISSUER_REJECTED");
            }
        }
        return result;
    }

    /**
     * Needs the Context-and-master construction. The signing key id is read from the file before
     * any verification, only to pick a verifier, and the file is then loaded and verified through
     * DeviceLicense.load.
     */
    public DeviceLicense loadDeviceLicense(
            java.io.File file, boolean checkInstallationWindow, long nowMillis)
            throws IOException, GeneralSecurityException {
        IssuerRegistry master = (IssuerRegistry) secondary;
        byte[] data = DeviceLicense.readFile(file);
        byte[] signingDigest;
        try {
            // Files with the commercial magic get their digest from CommercialLicenseParser;
            // otherwise the first 224 bytes are parsed as the header, and shorter files are
            // rejected as truncated.
            if (CommercialLicenseParser.hasLicenseMagic(data)) {
                signingDigest = CommercialLicenseParser.extractCoreDigest(data);
            } else if (data.length >= 224) {
                byte[] core = Arrays.copyOfRange(data, 0, 224);
                try {
                    signingDigest = DeviceLicense.parseHeader(
                            data.length, core).signingKeyId.clone();
                } finally {
                    Arrays.fill(core, (byte) 0);
                }
            } else {
                throw new IOException("Device license is truncated");
            }
        } finally {
            // The raw file bytes are zeroed once the digest is taken, whichever branch ran.
            Arrays.fill(data, (byte) 0);
        }
        try {
            // A key id found in the master keyring is verified with it directly, without delegated
            // issuers or the installation window.
            if (master.findKeyByDigest(signingDigest) != null) {
                return DeviceLicense.load(file, master);
            }
            java.util.ArrayList authorities = loadIssuersFor(signingDigest);
            if (authorities.isEmpty()) {
                throw new GeneralSecurityException(
                        "Map license delegated issuer is not authorized");
            }
            // The license is verified once with the first matching authority's key, and every
            // authority is then tried in turn for scope.
            PublicKey key = ((DelegatedIssuer) authorities.get(0)).publicKey;
            DeviceLicense license = DeviceLicense.load(
                    file, new IssuerRegistry(Collections.singletonList(key)));
            GeneralSecurityException last = null;
            for (Object item : authorities) {
                DelegatedIssuer issuer = (DelegatedIssuer) item;
                try {
                    // With the window check, an authority must pass checkMapLicense and the
                    // current time must fall inside its validity widened by 300000 ms; for
                    // validFrom 1000000 the earliest accepted nowMillis is 700000.
                    if (checkInstallationWindow) {
                        issuer.checkMapLicense(license);
                        // Five minutes of clock skew are tolerated on both ends.
                        if (nowMillis < issuer.validFrom - 300000L
                                || nowMillis > issuer.validUntil
                                        + 300000L) {
                            throw new GeneralSecurityException(
                                    "Delegated issuer authority is not active at installation");
                        }
                    } else {
                        issuer.checkMapLicense(license);
                    }
                    // The first authority that passes returns the license; each failure is kept,
                    // so the final exception carries the last one as its cause.
                    return license;
                } catch (GeneralSecurityException ex) {
                    last = ex;
                }
            }
            throw new GeneralSecurityException(
                    "Map license exceeds delegated issuer authority", last);
        } finally {
            // The digest is zeroed on every exit, returns and exceptions alike.
            Arrays.fill(signingDigest, (byte) 0);
        }
    }

    /**
     * Follows the same flow as loadDeviceLicense, with premium scope checks, but a non-commercial
     * premium file must be exactly 224 bytes long.
     */
    public PremiumLicense loadPremiumLicense(
            java.io.File file, boolean checkInstallationWindow, long nowMillis)
            throws IOException, GeneralSecurityException {
        IssuerRegistry master = (IssuerRegistry) secondary;
        byte[] data = PremiumLicense.readFile(file);
        byte[] signingDigest;
        try {
            if (CommercialLicenseParser.hasLicenseMagic(data)) {
                signingDigest = CommercialLicenseParser.extractCoreDigest(data);
            } else if (data.length == 224
                    && PremiumLicense.isPremiumFormat(data)) {
                ByteBuffer buffer = ByteBuffer.wrap(data)
                        .order(java.nio.ByteOrder.BIG_ENDIAN);
                // The big-endian unsigned shorts at offsets 8 and 10 must be 1 and 224; the second
                // equals the required file size.
                if ((buffer.getShort(8) & 0xffff) != 1
                        || (buffer.getShort(10) & 0xffff) != 224) {
                    throw new IOException("Premium license header is invalid");
                }
                // The signing key id is the 32 bytes at offsets 116 through 147, the length
                // findKeyByDigest accepts.
                signingDigest = java.util.Arrays.copyOfRange(
                        data, 116, 148);
            } else {
                throw new IOException("Premium license size or magic is invalid");
            }
        } finally {
            Arrays.fill(data, (byte) 0);
        }
        try {
            if (master.findKeyByDigest(signingDigest) != null) {
                return PremiumLicense.load(file, master);
            }
            java.util.ArrayList authorities = loadIssuersFor(signingDigest);
            if (authorities.isEmpty()) {
                throw new GeneralSecurityException(
                        "Premium license delegated issuer is not authorized");
            }
            PublicKey key = ((DelegatedIssuer) authorities.get(0)).publicKey;
            PremiumLicense license = PremiumLicense.load(
                    file, new IssuerRegistry(java.util.Collections.singletonList(key)));
            GeneralSecurityException last = null;
            for (Object item : authorities) {
                DelegatedIssuer issuer = (DelegatedIssuer) item;
                try {
                    if (checkInstallationWindow) {
                        issuer.checkPremiumLicense(license);
                        if (nowMillis < issuer.validFrom - 300000L
                                || nowMillis > issuer.validUntil
                                        + 300000L) {
                            throw new GeneralSecurityException(
                                    "Delegated issuer authority is not active at installation");
                        }
                    } else {
                        issuer.checkPremiumLicense(license);
                    }
                    return license;
                } catch (GeneralSecurityException ex) {
                    last = ex;
                }
            }
            throw new GeneralSecurityException(
                    "Premium license exceeds delegated issuer authority", last);
        } finally {
            Arrays.fill(signingDigest, (byte) 0);
        }
    }

    /**
     * Needs the instance built with code 7. A time of zero or less is replaced by the current
     * clock, so every point gets a timestamp.
     */
    public byte[] formatTrackPoint(TrackPoint p) {
        // Coordinates come out with exactly eight decimals; latitude 59.5, for example, is written
        // as 59.50000000.
        StringBuilder sb = new StringBuilder(128)
                .append("    <trkpt lat=\"")
                .append(((DecimalFormat) primary).format(p.position.lat))
                .append("\" lon=\"")
                .append(((DecimalFormat) primary).format(p.position.lng))
                .append("\"><time>");
        long t = p.time > 0 ? p.time : System.currentTimeMillis();
        sb.append(((SimpleDateFormat) secondary).format(new java.util.Date(t)))
                .append("</time></trkpt>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * label names the file kind in messages, and an empty label shows as Signed file. Both
     * failures are checked GeneralSecurityExceptions passed through rethrow, so the method
     * declares no throws clause.
     */
    public PublicKey requireKey(String label, byte[] keyId) {
        try {
            if (keyId == null || keyId.length != 32) {
                throw new GeneralSecurityException(
                        (label.length() == 0 ? "Signed file" : label)
                                + " issuer key id is invalid");
            }
            PublicKey key = findKeyByDigest(keyId);
            if (key == null) {
                throw new GeneralSecurityException(
                        (label.length() == 0 ? "Signed file" : label)
                                + " issuer key id is not trusted");
            }
            return key;
        } catch (Throwable __) {
            throw rethrow(__);
        }
    }

    /**
     * Code 7 builds the formatters that formatTrackPoint needs; any other value builds two empty
     * LinkedHashMaps.
     */
    public IssuerRegistry(int initialCapacity) {
        switch (initialCapacity) {
            case 7:
                // US symbols and no grouping keep a dot as the decimal separator and no thousands
                // separators, whatever the device locale.
                DecimalFormat decimalFormat = new DecimalFormat("0.00000000", 
                        DecimalFormatSymbols.getInstance(Locale.US));
                primary = decimalFormat;
                decimalFormat.setGroupingUsed(false);
                java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                secondary = simpleDateFormat;
                // The pattern writes a literal Z, so the formatter must use UTC for the text to be
                // right.
                simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                break;
            default:
                primary = new LinkedHashMap<>();
                secondary = new LinkedHashMap<>();
                break;
        }
    }

    /**
     * Each non-empty set is copied to an array in TreeSet ascending order and passed with
     * threshold to Rasterizer.smallestAtLeast. The results are folded with RouteUtils.maxValid,
     * starting from NaN, so a map with no non-empty sets returns NaN.
     */
    public double computeAggregate(double threshold) {
        double smallest = Double.NaN;
        for (Map.Entry<String, TreeSet<Double>> entry : ((LinkedHashMap<String, TreeSet<Double>>) primary).entrySet()) {
            TreeSet<Double> values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }
            double[] samples = new double[values.size()];
            int i = 0;
            for (double value : values) {
                samples[i++] = value;
            }
            double value = Rasterizer.smallestAtLeast(samples, threshold);
            smallest = RouteUtils.maxValid(smallest, value);
        }
        return smallest;
    }

    public IssuerRegistry(Object primaryValue, Object secondaryValue, boolean flag) {
        primary = primaryValue;
        secondary = secondaryValue;
    }

    /**
     * Kind 11 stores the copy from Helpers.unmodifiableCopy and the label as given; any other kind
     * keeps the list itself and turns a null label into an empty string.
     */
    public IssuerRegistry(int kind, String label, ArrayList items) {
        switch (kind) {
            case 11:
                primary = Helpers.unmodifiableCopy(items);
                secondary = label;
                break;
            default:
                primary = items;
                secondary = label != null ? label : "";
                break;
        }
    }

    public static IssuerRegistry forLabel(String label) {
        // Kind 4 takes the default branch, so the stored label is never null.
        return new IssuerRegistry(4, label, new ArrayList());
    }

    public static IssuerRegistry empty() {
        // Holds an empty list and an empty set through the three-argument constructor.
        return new IssuerRegistry(
                Collections.emptyList(), Collections.emptySet(), false);
    }

    /**
     * The cast to the inferred type T, a RuntimeException at the call site, lets a checked
     * exception escape undeclared. The return type lets callers write throw rethrow(e), so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
