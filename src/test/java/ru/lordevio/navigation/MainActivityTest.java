package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0);
    }

    @Test
    public void secondStartOpensTheMapDirectly() {
        prefs().edit().putInt("safety_notice_version", 2).putInt("initial_setup_version", 1).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.mainUiReady);
        assertEquals(View.VISIBLE, activity.panelLayout.getVisibility());
    }

    @Test
    public void vesselSetupIsCheckedThenSavedAndOpensTheMap() {
        prefs().edit().putInt("safety_notice_version", 2).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        assertFalse(activity.mainUiReady);
        ArrayList<EditText> fields = new ArrayList<>();
        ArrayList<Spinner> spinners = new ArrayList<>();
        collect(setup.getWindow().getDecorView(), fields, spinners);
        String[] values = {"600", "3,2", "1.4", "12", "0.5"};
        for (int i = 0; i < 5; i++) fields.get(i).setText(values[i]);
        spinners.get(0).setSelection(1);
        View save = setup.getButton(AlertDialog.BUTTON_POSITIVE);

        save.performClick();
        assertEquals("Длина должна быть от 1 до 500 м", fields.get(0).getError().toString());
        fields.get(0).setText("9.5");
        save.performClick();
        assertEquals("Выберите папку пользовательских данных", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isShowing());

        activity.folderPrepared = true;
        save.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(setup.isShowing());
        assertTrue(activity.mainUiReady);
        assertEquals(1, prefs().getInt("initial_setup_version", 0));
        assertEquals(9.5f, prefs().getFloat("vessel_length_meters", 0), 0f);
        assertEquals(3.2f, prefs().getFloat("auto_guide_beam_meters", 0), 0f);
        assertEquals(1, prefs().getInt("depth_unit", 0));
    }

    private static void collect(View v, ArrayList<EditText> fields, ArrayList<Spinner> spinners) {
        if (v instanceof EditText) fields.add((EditText) v);
        if (v instanceof Spinner) spinners.add((Spinner) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), fields, spinners);
        }
    }
}
