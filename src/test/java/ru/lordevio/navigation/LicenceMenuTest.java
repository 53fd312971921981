/*
 * Follows the chart, licence and activation menu paths of MainActivity, with Screens.device() set
 * as a rule. Installs are refused because the protected stores are absent, and a catalog group can
 * be chosen as the current chart set. Activation from a challenge file or over Wi-Fi fails at
 * integrity verification. Licence resyncs are triggered by a clock change and by a returning
 * network. Those resyncs run through the process-wide ConnectivityState, so the sync tests stop
 * its monitoring first; networkReturns() triggers a sync and waits for it, and log() reads the
 * events file.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordevio.navigation.Screens.await;
import static ru.lordevio.navigation.Screens.menu;
import static ru.lordevio.navigation.Screens.tap;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.net.Uri;
import app.chart.cache.BottomSheet;
import app.chart.cache.ChartFile;
import app.chart.cache.ChartGroup;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.ServerRequestFetcher;
import app.commerce.tasks.ConnectivityState;
import app.diagnostics.DiagnosticsLog;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;

/** Charts, licences and device activation end where the integrity check leaves no licence store. */
@RunWith(RobolectricTestRunner.class)
public class LicenceMenuTest {

    @Rule
    public final TestRule device = Screens.device();

    @Test
    public void chartAndLicenceInstallsEndWithoutTheProtectedStores() {
        MainActivity activity = Screens.start();
        assertNull(activity.licenseManager);
        assertNull(activity.encryption);
        // Earlier intents are cleared so the null check below sees only what these three items
        // started.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        String[][] rows = {{"Установить карту (.mfdmap)", "Защищённые карты недоступны в этой сборке"},
                {"Установить лицензию карты (.license)", "Хранилище защищённых карт недоступно"},
                {"Установить премиум-лицензию (.premium)", "Хранилище премиум-лицензий недоступно"}};
        for (String[] row : rows) {
            menu(activity, "Карты", row[0]);
            assertEquals(row[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the install items started an activity; each stopped at its toast.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        // The last message also stays on screen in the latest dialog.
        assertTrue(Screens.texts(Screens.latest().getWindow().getDecorView()).contains("Хранилище премиум-лицензий недоступно"));
    }

    @Test
    public void theMapsPageListsTheCatalogsChartSetsAndTheChosenOneBecomesTheCurrentSet() {
        MainActivity activity = Screens.start();
        // Two chart sets as an installed container and its licence leave them in the catalog.
        BottomSheet sheet = activity.routeState;
        for (String name : new String[]{"Север", "Юг"}) {
            File file = new File(activity.getFilesDir(), name + ".nav");
            java.util.ArrayList<ChartFile> charts = new java.util.ArrayList<>();
            charts.add(new ChartFile(file, file.getName(), file.getPath(), 0L, true, null, "BASE_DETAIL", name,
                    "", "", "", "", "", null));
            // Groups are added while holding sheet.sessionLock, the lock this catalog is guarded
            // by in the test.
            synchronized (sheet.sessionLock) {
                sheet.catalog.groups.add(new ChartGroup(name, name, "", "", charts));
            }
        }
        java.util.ArrayList<String> rows = Screens.texts(menu(activity, "Карты"));
        assertTrue(rows.toString(), rows.contains("Север") && rows.contains("Юг"));
        tap("Юг");
        // The switch completes asynchronously, so the test waits for activeGroup and then idles
        // the looper for the UI update.
        await(() -> "Юг".equals(sheet.catalog.activeGroup));
        ShadowLooper.idleMainLooper();
        assertEquals("Юг", activity.currentMapGroup(sheet).name);
        rows = Screens.texts(menu(activity));
        // Reopening the menu shows the chosen set together with the note that its licences are
        // unavailable.
        assertTrue(rows.toString(), rows.contains("Юг — лицензии недоступны"));
    }

    @Test
    public void activationRequestFromAChallengeFileEndsAtTheIntegrityCheck() throws Exception {
        MainActivity activity = Screens.start();
        menu(activity, "Карты", "Создать запрос по файлу вызова");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File challenge = new File(activity.getCacheDir(), "challenge.bin");
        Files.write(challenge.toPath(), new byte[32]);
        // The picked file comes back as an OK result whose data is the file URI of a 32-byte
        // challenge.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(challenge)));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось создать запрос активации: Application integrity verification failed",
                ShadowToast.getTextOfLatestToast());

        // The toast is reset so the next await waits for a new one rather than the previous
        // failure.
        ShadowToast.reset();
        menu(activity, "Карты", "Сохранить текущий запрос");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Текущий запрос активации недоступен: Application integrity verification failed",
                ShadowToast.getTextOfLatestToast());
        // After both failures no pending enrollment is kept.
        assertNull(activity.pendingEnrollment);
    }

    @Test
    public void wifiActivationFromThePhoneEndsAtTheIntegrityCheck() {
        MainActivity activity = Screens.start();
        menu(activity, "Карты", "Активация по Wi-Fi");
        Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup() runs the activity through create, start and resume, so its inputs and button
        // exist.
        PhoneActivationClientActivity phone = Robolectric.buildActivity(PhoneActivationClientActivity.class, start).setup().get();
        phone.hostInput.setText("192.168.1.10");
        phone.codeInput.setText("1234 5678 9012");
        phone.connectButton.performClick();
        // The click sets busy at once; the connection then runs until busy clears, which await
        // polls for.
        assertTrue(phone.busy);
        await(() -> !phone.busy);
        assertEquals("Не выполнено", phone.statusText.getText().toString());
        assertEquals("Application integrity verification failed",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The host is remembered even though the activation failed.
        assertEquals("192.168.1.10", phone.getSharedPreferences("phone-activation-client", 0).getString("last-owner-host", ""));
    }

    @Test
    public void clockChangeAndNetworkReturnRecheckTheLicencesUntilTheMissingAccount() throws Exception {
        // Main screens of earlier tests were never destroyed and keep the process-wide sync started.
        ConnectivityState.stopMonitoring();
        // The returning-user state lets the activity start straight to the main screen.
        Screens.returningUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A clock-change broadcast starts both the map and premium licence refreshes, each logged
        // with the reason.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(log(activity).contains("MAP_LICENSE_REFRESH.DEVICE-TIME-CHANGE"));
        assertTrue(log(activity).contains("PREMIUM_REFRESH.DEVICE-TIME-CHANGE"));

        long start = networkReturns(activity);
        // Without an account session nothing is asked of the server; the next try waits a minute.
        assertEquals(start, ConnectivityState.lastAttempt);
        // 60000 ms is the one-minute wait before the next attempt.
        assertEquals(start + 60000, ConnectivityState.retryAt);
        assertFalse(log(activity).contains("SERVER-SYNC"));
        controller.destroy();
        // Destroying the activity must unregister its network callback and stop monitoring.
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertFalse(ConnectivityState.active);
    }

    @Test
    public void theLicenceSyncWithASessionEndsAtTheRefusedStatusAnswer() throws Exception {
        ConnectivityState.stopMonitoring();
        // With a session, this sync does contact the server, unlike the previous test.
        Screens.signIn();
        MainActivity activity = Screens.start();
        // Past the retry time an earlier sync of this process has set.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        long start = networkReturns(activity);
        assertEquals(start, ConnectivityState.lastAttempt);
        // The server's licence status is signed by a key the app does not trust: a failed sync, tried again in a minute.
        assertEquals(1, activity.getSharedPreferences("license_sync_state", 0).getInt("failures", 0));
        assertEquals(start + 60000, ConnectivityState.retryAt);
        DeviceEnroller account = new DeviceEnroller(activity);
        // Calling the fetcher directly reproduces the refusal the sync met; the test passes 3 to
        // ServerRequestFetcher.
        IOException refused = assertThrows(IOException.class, () -> account.withAccessToken(new ServerRequestFetcher(account, 3)));
        assertEquals("Licence status signer is not trusted", refused.getMessage());
        // Monitoring is stopped so this sync does not carry into later tests.
        ConnectivityState.stopMonitoring();
    }

    /** A network with internet comes back; returns when the sync it starts has ended (at that time). */
    private static long networkReturns(MainActivity activity) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Exactly one callback is expected, the one registered by the started activity.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network gets the INTERNET capability before the callbacks run, so they see a
        // usable network.
        shadowOf(connectivity).setNetworkCapabilities(network, internet);
        // Taken before the callbacks, this equals lastAttempt as long as the clock does not move
        // during the sync.
        long start = SystemClock.elapsedRealtime();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        ShadowLooper.idleMainLooper();
        // Polls until the sync started by the callbacks is no longer pending.
        await(() -> !ConnectivityState.pending);
        return start;
    }

    private static String log(MainActivity activity) throws Exception {
        // Reads the whole events log as UTF-8 text, so checks can search it with contains.
        return new String(Files.readAllBytes(new File(DiagnosticsLog.diagnosticsDir(activity), "events.log").toPath()),
                StandardCharsets.UTF_8);
    }
}
