package ru.lordevio.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the main screen as a returning user: its menu pages, their rows and the dialogs they open. */
public final class Screens {

    private Screens() {
    }

    /** The controller of the screen {@link #start} opened (to hide and show it again). */
    public static ActivityController<MainActivity> controller;

    /** The map screen after the first run, with location allowed. */
    public static MainActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0).edit()
                .putInt("safety_notice_version", 2).putInt("location_consent_version", 1)
                .putInt("initial_setup_version", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Opens the main menu and then each named row in turn. */
    public static Dialog menu(MainActivity activity, String... rows) {
        activity.hideBottomSheet();
        for (String row : rows) tap(row);
        return latest();
    }

    public static Dialog latest() {
        ShadowLooper.idleMainLooper();
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Clicks the row (or button) showing {@code label} in the newest dialog. */
    public static void tap(String label) {
        Dialog dialog = latest();
        View row = find(dialog.getWindow().getDecorView(), label);
        if (row == null) throw new AssertionError("no \"" + label + "\" in " + texts(dialog));
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the newest dialog. */
    public static void press(int which) {
        ((AlertDialog) latest()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static ArrayList<String> texts(Dialog dialog) {
        ArrayList<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, ArrayList<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Seconds the fixes' wall clock has moved on (the looper's clock moves, System.currentTimeMillis does not). */
    private static long passed;

    /** A satellite fix delivered through the location manager, then {@code seconds} pass. */
    public static void fix(double latitude, double longitude, int seconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis() + passed * 1000L);
        passed += seconds;
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }
}
