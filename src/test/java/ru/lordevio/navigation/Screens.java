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
import java.util.function.BooleanSupplier;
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
        returningUser();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The safety notice, the location consent and the vessel setup are done. */
    public static void returningUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0).edit()
                .putInt("safety_notice_version", 2).putInt("location_consent_version", 1)
                .putInt("initial_setup_version", 1).commit();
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
        return texts(dialog.getWindow().getDecorView());
    }

    public static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** Runs the main looper until {@code done} holds (work on other threads posts back to it); 20 s at most. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The first view of the given type in the tree. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View v, ArrayList<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static View find(View v, String label) {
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
