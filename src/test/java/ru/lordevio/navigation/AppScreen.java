package ru.lordevio.navigation;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Run by {@link AppLauncher} for a person (the name matches no surefire pattern): starts MainActivity for a user who
 * finished the first-run flow on an earlier start, so the map opens with its bars; taps "Меню" on the bar, prints the
 * view tree of the screen and of every open dialog, and writes target/screenshots/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class AppScreen {

    /** The device's key store, the app's signing certificate and the device id (stubs/android-keystore). */
    @Rule
    public final TestRule device = Screens.device();

    @Test
    public void showMainActivity() throws Exception {
        // The safety notice and the vessel setup were done on an earlier start: the map opens directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0).edit()
                .putInt("safety_notice_version", 2).putInt("initial_setup_version", 1).commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // The free base map loads on its own thread; the screen is shown once it is drawn (or after 20 s).
            for (int i = 0; i < 200 && activity.cachedBaseMap == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            ShadowLooper.idleMainLooper();
            System.out.println("base map " + (activity.cachedBaseMap != null ? "loaded" : "not loaded"));
            // No position fix under Robolectric: the map is shown over Peter the Great Gulf, zoomed out to the coast.
            activity.mapView.setCenter(new app.geo.LatLng(43.05, 131.85));
            for (int i = 0; i < 9; i++) activity.mapView.changeZoom(false);
            for (int i = 0; i < 30; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            View menu = find(activity.getWindow().getDecorView(), "Меню");
            if (menu != null) menu.performClick();
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            System.out.println("== MainActivity " + decor.getWidth() + "x" + decor.getHeight());
            dump(decor, 0, activity.getResources());
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) drawDialog(dialog, canvas, activity.getResources());
            }
            File out = new File("target/screenshots/MainActivity.png");
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
            }
            System.out.println("screenshot " + out.getAbsolutePath());
        }
    }

    /** Draws a dialog's window where its gravity puts it on the screen, and prints its views. */
    private static void drawDialog(Dialog dialog, Canvas canvas, Resources res) {
        View decor = dialog.getWindow().getDecorView();
        WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        int width = attrs.width > 0 ? Math.min(attrs.width, canvas.getWidth()) : canvas.getWidth() * 9 / 10;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        int left = (canvas.getWidth() - decor.getWidth()) / 2;
        int vertical = attrs.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int top = vertical == Gravity.BOTTOM ? canvas.getHeight() - decor.getHeight() - attrs.y
                : vertical == Gravity.TOP ? 0 : (canvas.getHeight() - decor.getHeight()) / 2;
        System.out.println("== dialog " + decor.getWidth() + "x" + decor.getHeight() + " at " + left + "," + top);
        dump(decor, 0, res);
        canvas.save();
        canvas.translate(left, top);
        decor.draw(canvas);
        canvas.restore();
    }

    /** The view whose content description is {@code label}. */
    private static View find(View v, String label) {
        if (label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void dump(View v, int depth, Resources res) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        int id = v.getId();
        if (id != View.NO_ID && (id >>> 24) != 0) {
            try {
                line.append(" id=").append(res.getResourceEntryName(id));
            } catch (Resources.NotFoundException e) {
                line.append(String.format(" id=0x%08x", id));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v.getContentDescription() != null) {
            line.append(" [").append(v.getContentDescription()).append(']');
        }
        line.append(" (").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(')');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, res);
        }
    }
}
