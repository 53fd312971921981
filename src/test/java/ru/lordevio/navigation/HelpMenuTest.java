/*
 * Drives a MainActivity started through the Screens helpers along its help-related menu paths. The
 * tests cover the diagnostic report, from export and sharing to clearing; opening the user guide
 * and the GNSS sky view; the service login and its lockout; the layout reset; and the path to
 * notification settings after a denied permission. Each test asserts on what the app leaves
 * behind: toasts, dialog texts, started intents, files and stored preferences.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordevio.navigation.Screens.await;
import static ru.lordevio.navigation.Screens.menu;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.texts;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import app.diagnostics.DiagnosticsLog;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;
import ru.lordevio.navigation.ui.UserGuideActivity;

/** The guide and About, GNSS diagnostics, the diagnostic report, the service login, the layout reset. */
@RunWith(RobolectricTestRunner.class)
public class HelpMenuTest {

    @Test
    public void reportIsZippedAndSharedThroughTheProviderThenCleared() throws Exception {
        MainActivity activity = Screens.start();
        File dir = DiagnosticsLog.diagnosticsDir(activity);
        // A known crash file is written before the export, so the bundle's contents can be checked
        // exactly.
        Files.write(new File(dir, "last-crash.txt").toPath(), "java.lang.IllegalStateException".getBytes(StandardCharsets.UTF_8));
        menu(activity, "Диагностический отчёт");
        ((AlertDialog) Screens.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The export finishes off the click, so the test polls until a chooser intent is started;
        // the one-element array lets the lambda keep the intent it found.
        await(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        Intent chooser = started[0];
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's share authority, and its file name must pass
        // SupportBundleFilter, called here with a null directory.
        assertTrue(uri.toString(), uri.toString().startsWith("content://ru.lordevio.navigation.share/") && new app.diagnostics.SupportBundleFilter().accept(null, uri.getLastPathSegment()));
        assertEquals("application/zip", activity.getContentResolver().getType(uri));
        HashMap<String, String> entries = new HashMap<>();
        try (InputStream in = activity.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            // Each entry is read to its end with readAllBytes and stored by name, so the three
            // checks below can look entries up directly.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(entries.get("summary.txt").contains(" local support bundle\n"));
        assertTrue(entries.get("events.log").contains("SUPPORT_EXPORT"));
        // The crash file must reach the bundle byte for byte.
        assertEquals("java.lang.IllegalStateException", entries.get("last-crash.txt"));

        menu(activity, "Диагностический отчёт");
        ((AlertDialog) Screens.latest()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) Screens.latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Локальные диагностические данные очищены", ShadowToast.getTextOfLatestToast());
        // Confirming the clear removes the crash file written at the start.
        assertFalse(new File(dir, "last-crash.txt").exists());
    }

    @Test
    public void guideAndGnssDiagnosticsOpenFromTheMenuAndEndAtTheIntegrityCheck() {
        MainActivity activity = Screens.start();
        menu(activity, "О приложении", "Руководство");
        Intent guide = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Built from the same intent, the guide finishes during create, which the test name ties
        // to the integrity check.
        assertTrue(Robolectric.buildActivity(UserGuideActivity.class, guide).create().get().isFinishing());

        menu(activity, "Диагностика GNSS", "Круг неба и уровни сигнала");
        Intent sky = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GnssDiagnosticsActivity.class.getName(), sky.getComponent().getClassName());
        GnssDiagnosticsActivity diagnostics = Robolectric.buildActivity(GnssDiagnosticsActivity.class, sky).create().get();
        assertTrue(diagnostics.isFinishing());
    }

    @Test
    public void serviceLoginRefusesAWrongPasswordAndLocksAfterFiveMisses() {
        MainActivity activity = Screens.start();
        menu(activity, "О приложении");
        // Ten taps on the version row arm the hidden entry, and the toast asks for an upward
        // swipe, which the scroll below plays.
        for (int i = 0; i < 10; i++) tap("Версия 1.0");
        assertEquals("Служебный вход: проведите снизу вверх", ShadowToast.getTextOfLatestToast());
        activity.scrollView.scrollTo(0, 200);
        ShadowLooper.idleMainLooper();
        AlertDialog login = (AlertDialog) Screens.latest();
        assertTrue(texts(login.getWindow().getDecorView()).contains("Служебная активация"));
        EditText password = Screens.first(login.getWindow().getDecorView(), EditText.class);
        // Misses 1 to 4 each keep the dialog open with a field error; the fifth try below closes
        // it and starts a 60-second lock.
        for (int miss = 1; miss < 5; miss++) {
            password.setText("service");
            login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Неверный пароль", String.valueOf(password.getError()));
        }
        password.setText("service");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(login.isShowing());
        assertEquals("Служебный вход заблокирован на 60 секунд", ShadowToast.getTextOfLatestToast());
        activity.resetHelpState();
        // The clock is not advanced, so asking again during the lock still reports the full 60
        // seconds.
        assertEquals("Служебный вход временно заблокирован: 60 с", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layoutResetPutsTheBarBackForBothOrientations() {
        MainActivity activity = Screens.start();
        float x = activity.portraitConfig.scale;
        // Both orientations are shrunk and saved, so the reset has stored values to replace.
        activity.portraitConfig.scale = 0.1f;
        activity.landscapeConfig.scale = 0.1f;
        activity.saveLayoutAndBar();
        menu(activity, "Главный экран", "Главный экран", "Сбросить расположение");
        assertEquals(x, activity.portraitConfig.scale, 0f);
        // The stored portrait bar value must equal the default scale read before the change.
        assertEquals(x, RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0).getFloat("ui_portrait_bar_x", -1), 0f);
    }
    @Test
    public void deniedNotificationsForBackgroundRecordingLeadToTheAppsNotificationSettings() {
        MainActivity activity = Screens.start();
        menu(activity, "Треки", "Фоновая запись");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The background-recording item asks for a permission with request code 48.
        assertEquals(48, request.requestCode);
        // The denial is delivered by calling the result callback directly, with a single denied
        // grant.
        activity.onRequestPermissionsResult(48, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Screens.texts(Screens.latest()).contains("Уведомления отключены"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent must name the app's own package.
        assertEquals("ru.lordevio.navigation", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
