/*
 * Robolectric tests that drive MainActivity through the first run, a returning start, the main
 * menu and the crash notice shown on the next start. The "mfd_clean" shared preferences tie the
 * tests together: three version keys there decide whether the safety notice, the location consent
 * and the initial setup dialogs appear, and finishedFirstRun writes them so the map opens at once.
 * Click, then idle the main looper, then assert on the newest dialog: each step follows that
 * order, because dismissing one dialog and showing the next is posted work. The private helpers
 * walk view trees depth-first to gather visible texts, input fields and spinners, or to find a
 * view by its content description.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import app.diagnostics.DiagnosticsLog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the preferences file the activity writes its first-run versions and setup values to,
     * as the assertions below show; mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0);
    }

    /**
     * Writes the same numbers the first run leaves behind (2, 1 and 1, as the first test asserts),
     * so the activity skips all three dialogs; commit finishes the write before the activity is
     * created.
     */
    private static void finishedFirstRun() {
        prefs().edit().putInt("safety_notice_version", 2).putInt("location_consent_version", 1)
                .putInt("initial_setup_version", 1).commit();
    }

    @Test
    public void firstStartLeadsFromTheSafetyNoticeThroughConsentAndSetupToTheMap() {
        // setupActivity carries the activity through create, start and resume, so the safety
        // notice is already showing and the main UI has not been built.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).contains("Перед началом"));
        assertFalse(activity.mainUiReady);

        // Without idling the looper, the dismissal and the consent dialog that follows would not
        // have run yet.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(notice.isShowing());
        assertEquals(2, prefs().getInt("safety_notice_version", 0));
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(consent.getWindow().getDecorView()).contains("Местоположение и данные"));

        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs().getInt("location_consent_version", 0));
        // Accepting consent leads to a runtime permission request, which the shadow activity
        // records instead of asking anyone.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(setup.getWindow().getDecorView()).contains("Начальная настройка"));

        ArrayList<EditText> fields = new ArrayList<>();
        ArrayList<Spinner> spinners = new ArrayList<>();
        collect(setup.getWindow().getDecorView(), fields, spinners);
        // Fields are filled in tree order. The first value, 600, is outside the 1 to 500 m length
        // range and must be refused. "3,2" uses a decimal comma; it reaches the preferences as
        // 3.2f under auto_guide_beam_meters, so the comma is accepted.
        String[] values = {"600", "3,2", "1.4", "12", "0.5"};
        // Relies on the setup dialog having at least five EditTexts in this order; collect keeps
        // view order, so moving a field in the layout changes which value lands where.
        for (int i = 0; i < 5; i++) fields.get(i).setText(values[i]);
        spinners.get(0).setSelection(1);
        View save = setup.getButton(AlertDialog.BUTTON_POSITIVE);

        // Validation runs before the folder check: 600 puts the range error on the first field,
        // and the dialog stays open.
        save.performClick();
        assertEquals("Длина должна быть от 1 до 500 м", fields.get(0).getError().toString());
        // With a valid length, the next failure is the missing data folder, reported by a toast
        // rather than a field error.
        fields.get(0).setText("9.5");
        save.performClick();
        assertEquals("Выберите папку пользовательских данных", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isShowing());

        assertTrue(texts(setup.getWindow().getDecorView()).contains("Папка не выбрана"));
        Screens.tap("Выбрать папку");
        // The folder button starts the system document-tree picker for a result, with request code
        // 55. Only a result delivered under that code updates the dialog.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(55, picker.requestCode);
        // Feeds back RESULT_OK with the Uri from FolderProvider.install. The dialog then labels
        // the chosen folder "root" while it is still open.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FolderProvider.install()));
        assertTrue(texts(setup.getWindow().getDecorView()).contains("Папка выбрана: root"));
        // All checks now pass. Saving closes the dialog, builds the map and stores the setup
        // version, so the next start skips first-run.
        save.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(setup.isShowing());
        assertTrue(activity.mainUiReady);
        assertNotNull(activity.mapView);
        assertEquals(1, prefs().getInt("initial_setup_version", 0));
        assertEquals(3.2f, prefs().getFloat("auto_guide_beam_meters", 0), 0f);
        // The vessel page shows the saved length as "9.5 м", with a decimal point even though a
        // comma was accepted on input.
        Screens.bar(activity, "Меню");
        Screens.tap("Главный экран");
        Screens.tap("Судно");
        assertTrue(Screens.texts(Screens.latest()).contains("9.5 м"));
        Screens.bar(activity, "Меню");
        Screens.tap("Единицы измерения");
        assertTrue(Screens.texts(Screens.latest()).contains("Футы"));
    }

    @Test
    public void secondStartOpensTheMapDirectly() {
        finishedFirstRun();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A returning start shows no dialog at all; getLatestDialog is null because none has been
        // created.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.mainUiReady);
        assertNotNull(activity.mapView);
        assertEquals(View.VISIBLE, activity.panelLayout.getVisibility());
    }

    @Test
    public void mainMenuOpensFromTheBarWithItsSections() {
        finishedFirstRun();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Bar buttons are found by content description, not text, so this search succeeds only if
        // the menu button carries exactly that description.
        View menu = find(activity.getWindow().getDecorView(), "Меню");
        assertNotNull(menu);
        menu.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        ArrayList<String> shown = texts(page.getWindow().getDecorView());
        for (String section : new String[]{"НАВИГАЦИЯ", "КАРТА", "ПРИБОРЫ И ПОГОДА", "НАСТРОЙКИ И ДАННЫЕ", "СПРАВКА"}) {
            // Passing the section name as the message identifies which heading is missing when the
            // assertion fails.
            assertTrue(section, shown.contains(section));
        }
        assertTrue(shown.contains("Маршруты"));
        assertTrue(shown.contains("Погода"));
    }

    @Test
    public void aStoredCrashIsShownOnceOnTheNextStart() throws Exception {
        finishedFirstRun();
        File dir = DiagnosticsLog.diagnosticsDir(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        // A pending crash report is planted in the diagnostics directory before start, as if the
        // previous process had died.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "crash.pending"))) {
            out.write("java.lang.IllegalStateException: test".getBytes(StandardCharsets.UTF_8));
        }
        // On the first start the report turns into a toast; crash.pending is removed and
        // last-crash.txt is kept as a file.
        try (ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup()) {
            ShadowLooper.idleMainLooper();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Предыдущий запуск завершился с ошибкой"));
            assertFalse(new File(dir, "crash.pending").exists());
            assertTrue(new File(dir, "last-crash.txt").isFile());
        }
        // Clears recorded toasts so the second start is judged only by what it shows itself.
        ShadowToast.reset();
        try (ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup()) {
            ShadowLooper.idleMainLooper();
            String latest = ShadowToast.getTextOfLatestToast();
            // A null toast means nothing was shown at all, which also proves the report is not
            // repeated.
            assertTrue(latest == null || !latest.startsWith("Предыдущий запуск"));
        }
    }

    private static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }

    private static void collectTexts(View v, ArrayList<String> out) {
        // Only the view's own visibility is checked. A visible TextView under a hidden parent is
        // still collected, as are EditTexts and buttons, which are TextViews too.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    private static View find(View v, String label) {
        // A null description is compared as "", so an empty label would match the first view
        // without one. The search is pre-order, and the first match wins.
        if (label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fields and spinners are appended in depth-first view order; the first test indexes these
     * lists by that order.
     */
    private static void collect(View v, ArrayList<EditText> fields, ArrayList<Spinner> spinners) {
        if (v instanceof EditText) fields.add((EditText) v);
        if (v instanceof Spinner) spinners.add((Spinner) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), fields, spinners);
        }
    }
}
