/*
 * Builds a scrollable form inside a secure window with a host field, a one-time code field, a
 * connect button, a progress bar, status text and a back button; both buttons hand this activity
 * to ActivationClickListener. Static helpers collect local map container headers and license
 * files, wipe sensitive byte arrays, check free space and hash files. Instance helpers install a
 * received ActivationDelivery into ProtectedMapRepository and PremiumLicenseManager, and publish a
 * map file under a name derived from its hash. The session, busy and state fields are volatile and
 * are shared with code outside the activity, which changes them while the screen is open.
 */
package ru.lordevio.navigation.securemap;

import activation.ActivationDelivery;
import activation.ActivationItem;
import activation.ActivationSession;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StatFs;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.commerce.fetch.PendingOrderStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import license.ActivationClickListener;
import license.NameExtractor;
import license.PremiumLicenseManager;
import license.ProtectedMapRepository;
import license.DeviceEnrollment;

import app.gauge.DialogWindowHelper;

import repository.RepositoryChecks;

public final class PhoneActivationClientActivity extends Activity {
    /**
     * Serves two roles: a zero top margin for the title, and the mode argument to
     * getSharedPreferences (0 is the private mode).
     */
    public static final int NO_VALUE = 0;

    /**
     * Starts at -1. Volatile, like session and busy, so a write made on one thread is seen by
     * reads on any other.
     */
    public volatile int state = -1;
    /**
     * Closed and cleared in onDestroy, so a live session does not outlive the activity.
     */
    public volatile ActivationSession session;
    public volatile boolean busy;
    public EditText hostInput;
    public EditText codeInput;
    public Button connectButton;
    public ProgressBar progressBar;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE keeps the window, including the typed code, out of screenshots and screen
        // recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Resizing on keyboard show lets the ScrollView shrink, so the lower fields and buttons
        // stay reachable while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation( LinearLayout.VERTICAL);
        content.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(24));
        content.setBackgroundColor(Color.rgb(243, 247, 248));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        TextView tv = createTextView("\u0410\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u043f\u043e Wi-Fi", 22, true);
        tv.setTextColor(Color.rgb(7, 59, 76));
        content.addView(tv, paramsWithTopMargin(NO_VALUE));
        tv = createTextView("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0430\u0434\u0440\u0435\u0441 \u0438 \u043e\u0434\u043d\u043e\u0440\u0430\u0437\u043e\u0432\u044b\u0439 \u043a\u043e\u0434, \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0435 \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430. \u041e\u0431\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u0432 \u043e\u0434\u043d\u043e\u0439 \u0441\u0435\u0442\u0438 Wi-Fi.", 15, false);
        tv.setTextColor(Color.rgb(65, 83, 89));
        content.addView(tv, paramsWithTopMargin(10));
        tv = createTextView("\u0410\u0434\u0440\u0435\u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430", 14, true);
        tv.setTextColor(Color.rgb(83, 99, 104));
        content.addView(tv, paramsWithTopMargin(18));
        hostInput = createInputField(8195);
        hostInput.setHint("192.168.1.10");
        // Prefills the host from the "last-owner-host" key in the "phone-activation-client"
        // preferences, read through PendingOrderStore; the default is an empty string, so a first
        // launch shows only the hint.
        hostInput.setText(new PendingOrderStore(this.getSharedPreferences("phone-activation-client", NO_VALUE)).getString("last-owner-host", ""));
        content.addView(hostInput, paramsWithTopMargin(5));
        tv = createTextView("\u041e\u0434\u043d\u043e\u0440\u0430\u0437\u043e\u0432\u044b\u0439 \u043a\u043e\u0434", 14, true);
        tv.setTextColor(Color.rgb(83, 99, 104));
        content.addView(tv, paramsWithTopMargin(14));
        codeInput = createInputField(2);
        codeInput.setHint("0000 0000 0000");
        content.addView(codeInput, paramsWithTopMargin(5));
        connectButton = createButton("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c");
        // The second constructor argument differs per button (0 here, 1 for back), letting one
        // listener class serve both buttons.
        connectButton.setOnClickListener(new ActivationClickListener(this, 0));
        content.addView(connectButton, paramsWithTopMargin(18));
        progressBar = new ProgressBar(this, null, 16842872);
        progressBar.setMax(100);
        progressBar.setVisibility(8);
        content.addView(progressBar, paramsWithTopMargin(14));
        statusText = createTextView("\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f", 15, false);
        statusText.setGravity(1);
        statusText.setTextColor(Color.rgb(65, 83, 89));
        content.addView(statusText, paramsWithTopMargin(10));
        Button back = createButton("\u041d\u0430\u0437\u0430\u0434");
        back.setOnClickListener(new ActivationClickListener(this, 1));
        content.addView(back, paramsWithTopMargin(18));
        setContentView(scroll);
        DialogWindowHelper.applyInsetsPadding(this, scroll);
    }

    @Override
    public final void onDestroy() {
        // The field is read once into a local, so the null check and close() act on the same
        // object even if another thread replaces session in between.
        ActivationSession old = session;
        if (old != null) {
            old.close();
        }
        session = null;
        super.onDestroy();
    }

    /**
     * Static and takes the activity explicitly, so callers holding only a reference can undo the
     * busy state: clears busy, re-enables the button and both inputs, and drops keep-screen-on.
     */
    public static void restoreControls(PhoneActivationClientActivity phoneActivationClientActivity) {
        phoneActivationClientActivity.busy = false;
        phoneActivationClientActivity.connectButton.setEnabled(true);
        phoneActivationClientActivity.hostInput.setEnabled(true);
        phoneActivationClientActivity.codeInput.setEnabled(true);
        phoneActivationClientActivity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Varargs wipe; null slots are skipped, so callers can pass arrays that were never allocated.
     */
    public static void zeroizeArrays(byte[]... bs) {
        int n = bs.length;
        for (int i = 0; i < n; i = i + 1) {
            byte[] data = bs[i];
            if (data == null) continue;
            Arrays.fill(data, (byte)0);
        }
    }

    /**
     * Unlike zeroizeArrays, there is no null check: a null element throws NullPointerException.
     */
    public static void zeroizeByteLists(List<byte[]> list) {
        for (byte[] data : list) {
            Arrays.fill(data, (byte)0);
        }
    }

    /**
     * Overwrites each item's data array in place; the items stay in the list with zeroed contents.
     */
    public static void zeroizeEntries(List<ActivationItem> list) {
        for (ActivationItem activationItem : list) {
            Arrays.fill(activationItem.data, (byte)0);
        }
    }

    public static void checkFreeSpace(File file, long n) throws IOException {
        StatFs statFs = new StatFs(file.getAbsolutePath());
        long n2 = statFs.getAvailableBytes();
        // Rejects a non-positive size, any size above 2 GiB (0x80000000), and any case leaving
        // under 32 MiB (33554432) spare. Example: n = 100 MiB needs at least 132 MiB available;
        // with 120 MiB free it throws.
        if (n <= 0L || n > 0x80000000L || n2 < n + 33554432L) {
            throw new IOException("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430 \u0434\u043b\u044f \u043a\u0430\u0440\u0442\u044b");
        }
    }

    public static String describeLicense(ActivationDelivery activationDelivery) {
        ArrayList<String> parts = new ArrayList<String>();
        // mapLicenseId and premiumLicenseId are passed to new Date(long), so they are read as
        // epoch milliseconds and shown as day.month.year in the default locale.
        if (activationDelivery.mapLicense.length != 0) {
            parts.add("\u043a\u0430\u0440\u0442\u0430 \u0434\u043e " + String.format(Locale.getDefault(), "%1$td.%1$tm.%1$tY", new Date(activationDelivery.mapLicenseId)));
        }
        if (activationDelivery.premiumLicense.length != 0) {
            parts.add("\u043f\u0440\u0435\u043c\u0438\u0443\u043c \u0434\u043e " + String.format(Locale.getDefault(), "%1$td.%1$tm.%1$tY", new Date(activationDelivery.premiumLicenseId)));
        }
        // With neither license present, a fixed message is returned instead of an empty list.
        if (parts.isEmpty()) {
            return "\u041f\u043e\u043b\u043d\u043e\u043c\u043e\u0447\u0438\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String string : parts) {
            // A separator is added only before the second and later parts, so two parts come out
            // as "A, B" and one part as "A".
            if (stringBuilder.length() != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(string);
        }
        return "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e: " + stringBuilder;
    }

    public static ArrayList<byte[]> loadMapFiles(File file) {
        ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
        // A missing path or a plain file yields a null listing, and the method returns an empty
        // list.
        File[] fileArray = file.isDirectory() ? file.listFiles() : null;
        if (fileArray != null) {
            // Sorting by NameExtractor(0) fixes the scan order, so of two files with equal headers
            // the first in that order is kept.
            Arrays.sort(fileArray, Comparator.comparing(new NameExtractor(0)));
            for (File file2 : fileArray) {
                // The suffix check lowercases with Locale.US, so ".MFDMAP" matches and the default
                // locale cannot change the comparison.
                if (!(file2.isFile() && file2.getName().toLowerCase(Locale.US).endsWith(".mfdmap")))
                    continue;
                try {
                    byte[] byArray = DeviceEnrollment.readContainerHeader(file2);
                    boolean bl = false;
                    for (byte[] byArray2 : arrayList) {
                        // MessageDigest.isEqual compares in constant time; a duplicate header is
                        // zeroed and dropped, so each distinct header appears once.
                        if (!MessageDigest.isEqual(byArray2, byArray)) continue;
                        Arrays.fill(byArray, (byte)0);
                        bl = true;
                        break;
                    }
                    if (bl) continue;
                    arrayList.add(byArray);
                } catch (Exception exception) {
                    // unreadable map files are skipped
                }
            }
        }
        return arrayList;
    }

    public static ArrayList<ActivationItem> readLicenseFiles(File file, String string) throws IOException {
        ArrayList<ActivationItem> arrayList = new ArrayList<ActivationItem>();
        long n = 0L;
        File[] fileArray = file.isDirectory() ? file.listFiles() : null;
        if (fileArray != null) {
            Arrays.sort(fileArray, Comparator.comparing(new NameExtractor(0)));
            for (File file2 : fileArray) {
                if (!(file2.isFile() && file2.getName().toLowerCase(Locale.US).endsWith(string)))
                    continue;
                // Limits: at most 64 matching files, each 1 byte to 2 MiB (0x200000). Finding a
                // 65th match throws instead of truncating the list.
                if (arrayList.size() >= 64 || file2.length() < 1L || file2.length() > 0x200000L) {
                    throw new IOException("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u043e\u0432 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f");
                }
                // The running total covers every accepted file and must stay within 7 MiB
                // (0x700000); for example, four 2 MiB files reach 8 MiB and the fourth one throws.
                if ((n += file2.length()) > 0x700000L) {
                    throw new IOException("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0439 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u0430\u044f");
                }
                long fileLength = file2.length();
                if (fileLength < 1L || fileLength > 0x200000L) {
                    throw new IOException("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0440\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u0430 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438");
                }
                // The cast is exact because the length was just bounded to 2 MiB.
                int size = (int) fileLength;
                byte[] byArray = new byte[size];
                FileInputStream fileInputStream = new FileInputStream(file2);
                try {
                    int offset = 0;
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // buffer is full; an early end of stream (the file shrank) wipes the partial
                    // buffer and throws.
                    while (offset < size) {
                        int read = fileInputStream.read(byArray, offset, size - offset);
                        if (read < 0) {
                            Arrays.fill(byArray, (byte)0);
                            throw new IOException("\u0424\u0430\u0439\u043b \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d");
                        }
                        offset += read;
                    }
                }
                finally {
                    fileInputStream.close();
                }
                arrayList.add(new ActivationItem(file2.getName(), byArray));
                Arrays.fill(byArray, (byte)0);
            }
        }
        return arrayList;
    }

    public static byte[] sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        // Streams the file through a 128 KiB buffer (0x20000), so memory use does not grow with
        // file size.
        byte[] byArray = new byte[0x20000];
        try {
            int n;
            while ((n = fileInputStream.read(byArray)) >= 0) {
                messageDigest.update(byArray, 0, n);
            }
        }
        finally {
            // The buffer is wiped and the stream closed whether hashing finishes or a read throws.
            Arrays.fill(byArray, (byte)0);
            fileInputStream.close();
        }
        return messageDigest.digest();
    }

    public final Button createButton(String string) {
        Button button = new Button(this);
        button.setText(string);
        button.setTextSize(16.0f);
        // -1 as a color int is opaque white.
        button.setTextColor(-1);
        button.setBackgroundColor(Color.rgb(8, 127, 140));
        button.setMinHeight(dpToPx(50));
        return button;
    }

    public final TextView createTextView(String string, int n, boolean bl) {
        TextView textView = new TextView(this);
        textView.setText(string);
        textView.setTextSize((float)n);
        textView.setLineSpacing(0.0f, 1.08f);
        if (bl) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    public final int dpToPx(int n) {
        // Math.round rounds half up: 18 dp at density 2.75 is 49.5 and becomes 50 px.
        return Math.round((float)n * this.getResources().getDisplayMetrics().density);
    }

    public final EditText createInputField(int n) {
        EditText editText = new EditText(this);
        editText.setInputType(n);
        editText.setTextSize(18.0f);
        editText.setSingleLine(true);
        // 12 dp of horizontal and 8 dp of vertical padding, converted once and reused for both
        // sides.
        int n2 = dpToPx(12);
        int n3 = dpToPx(8);
        editText.setPadding(n2, n3, n2, n3);
        editText.setBackgroundColor(-1);
        return editText;
    }

    public final void installLicense(ActivationDelivery activationDelivery) throws PackageManager.NameNotFoundException, IOException, GeneralSecurityException {
        // The repository is closed in the finally block even if a check or an import throws.
        ProtectedMapRepository repo = ProtectedMapRepository.open(this);
        try {
            ByteArrayInputStream issuerStream = new ByteArrayInputStream(activationDelivery.issuerCertificate);
            // Locking on repo serialises the closed check, the directory check and the issuer
            // import with other code that locks the same repository.
            synchronized (repo) {
                if (repo.closed) {
                    throw new IllegalStateException("Protected map repository is closed");
                }
                RepositoryChecks.verify(ProtectedMapRepository.licenseDirectory(this));
                repo.licenseLoader.importIssuer(issuerStream);
            }
            // The map license is imported only after the issuer certificate, within the same open
            // repository; an empty array means no map license was delivered.
            if (activationDelivery.mapLicense.length != 0) {
                repo.importLicense(new ByteArrayInputStream(activationDelivery.mapLicense));
            }
        }
        finally {
            repo.close();
        }
        // The premium license goes through PremiumLicenseManager after the repository is already
        // closed, so a failure here leaves the issuer and map license already imported.
        if (activationDelivery.premiumLicense.length != 0) {
            PremiumLicenseManager.create(this).importLicense(new ByteArrayInputStream(activationDelivery.premiumLicense));
        }
    }

    public final LinearLayout.LayoutParams paramsWithTopMargin(int n) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = dpToPx(n);
        return layoutParams;
    }

    public final File getMapsDir() throws IOException {
        File maps;
        File base = this.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; maps then go under
        // internal storage.
        if (base == null) {
            maps = new File(this.getFilesDir(), "maps");
        } else {
            maps = new File(base, "maps");
        }
        // Succeeds if the directory exists or mkdirs creates it; otherwise it throws.
        if (!(maps.isDirectory() || maps.mkdirs())) {
            throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u043a\u0430\u0440\u0442");
        }
        return maps;
    }

    public final void publishMap(File pendingFile, byte[] expectedHash) throws IOException, GeneralSecurityException {
        File mapsDir = this.getMapsDir();
        // The target name is the lowercase hex of expectedHash. For bytes 0x0A, 0xFF the file is
        // "map-0aff.mfdmap", which loadMapFiles' suffix filter then picks up.
        StringBuilder hex = new StringBuilder(expectedHash.length * 2);
        for (byte value : expectedHash) {
            hex.append(String.format(Locale.US, "%02X", value & 0xff));
        }
        File finalFile = new File(mapsDir, "map-" + hex.toString().toLowerCase(Locale.US) + ".mfdmap");
        // An existing file with that name is kept only if its SHA-256 matches the pending file's;
        // a mismatch throws, and a match deletes the pending copy.
        if (finalFile.isFile()) {
            byte[] byArray = PhoneActivationClientActivity.sha256(finalFile);
            byte[] byArray2 = PhoneActivationClientActivity.sha256(pendingFile);
            try {
                if (!MessageDigest.isEqual(byArray, byArray2)) {
                    throw new GeneralSecurityException("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u0430\u044f \u043a\u0430\u0440\u0442\u0430 \u0441 \u0442\u0435\u043c \u0436\u0435 \u043d\u043e\u043c\u0435\u0440\u043e\u043c \u043e\u0442\u043b\u0438\u0447\u0430\u0435\u0442\u0441\u044f");
                }
            }
            finally {
                // Both digests are wiped whether or not the comparison throws.
                Arrays.fill(byArray, (byte)0);
                Arrays.fill(byArray2, (byte)0);
            }
            if (!pendingFile.delete()) {
                throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u0443\u044e \u043a\u0430\u0440\u0442\u0443");
            }
            return;
        }
        // With no existing target, the pending file is renamed into place; a false result from
        // renameTo throws so the caller does not treat the map as published.
        if (!pendingFile.renameTo(finalFile)) {
            throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043d\u0443\u044e \u043a\u0430\u0440\u0442\u0443");
        }
    }
}
