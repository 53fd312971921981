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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import ru.lordevio.navigation.commerce.CommerceActivity;
import standin.keystore.AndroidKeyStoreProvider;
import standin.keystore.DeviceIdentity;

/** Drives the main screen as a returning user: its menu pages, their rows and the dialogs they open. */
public final class Screens {

    private Screens() {
    }

    /** The controller of the screen {@link #start} opened (to hide and show it again). */
    public static ActivityController<MainActivity> controller;

    /**
     * The device part Robolectric lacks (stubs/android-keystore): an empty key store, the app's signing certificate
     * and the device id; the key store is taken away after the test.
     */
    public static TestRule device() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                AndroidKeyStoreProvider.install();
                DeviceIdentity.give(RuntimeEnvironment.getApplication());
            }

            @Override
            protected void after() {
                AndroidKeyStoreProvider.remove();
            }
        };
    }

    /**
     * A new account on the store screen (stubs/commerce-api, with {@link #device}): registered with every consent, then
     * signed in. The screen is left showing the refused licence status (its signer is not trusted).
     */
    public static CommerceActivity signIn() {
        CommerceActivity store = Robolectric.buildActivity(CommerceActivity.class).setup().get();
        String email = "sailor-" + UUID.randomUUID() + "@example.org";
        for (String form : new String[] {"Создать аккаунт", "Войти"}) {
            await(() -> !store.loading);
            if (store.dialog != null) store.dialog.dismiss();
            find(store.getWindow().getDecorView(), "Аккаунт").performClick();
            find(store.getWindow().getDecorView(), form).performClick();
            fill(store.dialog.getWindow().getDecorView(), email);
            store.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        await(() -> !store.loading);
        return store;
    }

    private static void fill(View v, String email) {
        if (v instanceof CheckBox) ((CheckBox) v).setChecked(true);
        if (v instanceof EditText) ((EditText) v).setText("E-mail".contentEquals(((EditText) v).getHint()) ? email : "correct horse battery");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fill(((ViewGroup) v).getChildAt(i), email);
        }
    }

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

    /** Clicks the row, button or list item showing {@code label} (or, failing that, starting with it) in the newest dialog. */
    public static void tap(String label) {
        Dialog dialog = latest();
        View row = dialog == null ? null : find(dialog.getWindow().getDecorView(), label);
        if (row == null) throw new AssertionError("no \"" + label + "\" in " + (dialog == null ? "no dialog" : texts(dialog)));
        while (!row.hasOnClickListeners() && !row.isClickable() && row.getParent() instanceof View) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
            row = (View) row.getParent();
        }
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

    /** The visible view showing {@code label}; failing that, the first whose text starts with it or that it describes. */
    public static View find(View v, String label) {
        View exact = find(v, label, true);
        return exact != null ? exact : find(v, label, false);
    }

    private static View find(View v, String label, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (exact ? label.contentEquals(((TextView) v).getText())
                : ((TextView) v).getText().toString().startsWith(label))) return v;
        if (!exact && v.getContentDescription() != null && label.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label, exact);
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

    /** A network position with 40 m accuracy, as the location manager hands it on now. */
    public static void networkFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(40f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0);
    }

    /** A satellite fix a second after the last one; NaN speed or bearing leave them out. */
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

    /** The newest dialog still showing, as an AlertDialog. */
    public static AlertDialog shown() {
        return (AlertDialog) latest();
    }

    /** Types into the first input field of the newest dialog. */
    public static void type(String text) {
        EditText field = first(latest().getWindow().getDecorView(), EditText.class);
        if (field == null) throw new AssertionError("no input field in " + texts(latest()));
        field.setText(text);
    }

    /** Taps a button of the bottom bar or the tool panel by its description. */
    public static void bar(MainActivity activity, String description) {
        View button = find(activity.getWindow().getDecorView(), description);
        if (button == null) throw new AssertionError("no bar button " + description);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A short tap on the map at a place (the map not turned or tilted). */
    public static void tapMap(MainActivity activity, double latitude, double longitude) {
        app.geo.LatLng place = new app.geo.LatLng(latitude, longitude);
        float x = activity.mapView.projection.latLngToScreenX(place);
        float y = activity.mapView.projection.latLngToScreenY(place);
        long t = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
