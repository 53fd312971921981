package ru.lordevio.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives MainActivity through its screens as a user does: the returning user's start, fixes, taps on menu rows. */
public final class Screens {

    private Screens() {
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0);
    }

    /** A user who finished the first run on an earlier start, with the location permission granted. */
    public static MainActivity start() {
        prefs().edit().putInt("safety_notice_version", 2).putInt("location_consent_version", 1)
                .putInt("initial_setup_version", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A satellite fix from the location manager a second after the last one; NaN speed or bearing leave them out. */
    public static void fix(double lat, double lng, float speed, float bearing) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        if (!Float.isNaN(speed)) fix.setSpeed(speed);
        if (!Float.isNaN(bearing)) fix.setBearing(bearing);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last that is still showing. */
    public static AlertDialog shown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing()) return (AlertDialog) latest;
        java.util.List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).isShowing()) return (AlertDialog) all.get(i);
        return null;
    }

    /** Taps the row, button or item of the open dialog whose text starts with {@code label}. */
    public static void tap(String label) {
        AlertDialog dialog = shown();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no \"" + label + "\" in " + (dialog == null ? "no dialog" : texts(dialog)));
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the first input field of the open dialog. */
    public static void type(String text) {
        View field = firstField(shown().getWindow().getDecorView());
        if (field == null) throw new AssertionError("no input field in " + texts(shown()));
        ((EditText) field).setText(text);
    }

    static View firstField(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstField(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button of the bottom bar or the tool panel by its description. */
    public static void bar(MainActivity activity, String description) {
        View button = find(activity.getWindow().getDecorView(), description);
        if (button == null) throw new AssertionError("no bar button " + description);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static ArrayList<String> texts(Dialog dialog) {
        ArrayList<String> out = new ArrayList<>();
        if (dialog != null) collectTexts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    static void collectTexts(View v, ArrayList<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence description = v.getContentDescription();
        if (description != null && label.contentEquals(description)) return v;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
