/*
 * Exercises the NMEA, Wi-Fi instrument and AIS menu items of a MainActivity started through
 * Screens. Input dialogs are answered by type(), which fills the first text field of the latest
 * dialog and confirms it. UDP reception and the Wi-Fi instrument stop at the premium-licence
 * dialog, while the settings typed on the way are kept and read back by a second activity. The AIS
 * test places two vessels near a fix and follows the collision warning through look-ahead changes
 * and clearing.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.lordevio.navigation.Screens.fix;
import static ru.lordevio.navigation.Screens.latest;
import static ru.lordevio.navigation.Screens.menu;
import static ru.lordevio.navigation.Screens.press;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.texts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.ais.VesselSnapshot;
import app.geo.LatLng;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** From the main menu: NMEA over UDP, the Wi-Fi instrument over TCP, AIS targets (premium bit 1). */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest {

    private static void type(String text) {
        Dialog dialog = latest();
        // This assumes the latest dialog holds a text field; input() returns null otherwise and
        // the call fails.
        input(dialog.getWindow().getDecorView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static EditText input(View v) {
        // Depth-first search in child order that returns the first EditText found, or null; the
        // loop condition also stops at views that are not groups.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = input(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void endsAtThePremiumCheck() {
        String shown = texts(latest()).toString();
        // The dialog's text list must begin with the NMEA title followed by the premium notice.
        assertTrue(shown, shown.startsWith("[Приборы NMEA 0183, Функция доступна с премиум-лицензией."));
    }

    @Test
    public void udpReceptionEndsAtThePremiumCheckWhileItsSettingsAreKept() {
        // The preferences are written before start so the activity sees autostart and the AIS host
        // at launch; the checks that follow show that neither produced an ad controller or a
        // track.
        RuntimeEnvironment.getApplication().getSharedPreferences("mfd_clean", 0).edit()
                .putBoolean("nmea_udp_autostart", true).putBoolean("ais_auto_connect", true)
                .putString("ais_host", "192.168.4.1").commit();
        MainActivity a = start();
        assertNull(a.adController);
        assertNull(a.currentTrack);

        menu(a, "Приборы NMEA 0183");
        tap("Приём NMEA по UDP");
        endsAtThePremiumCheck();
        assertFalse(a.appVisible);
        assertNull(a.adController);

        menu(a, "Приборы NMEA 0183", "Порт");
        // 70000 is outside 1 to 65535 and is refused with a toast; the port dialog is then
        // reopened and 2000 is accepted.
        type("70000");
        assertEquals("Порт должен быть от 1 до 65535", ShadowToast.getTextOfLatestToast());
        tap("Порт");
        type("2000");
        tap("Навигация из UDP");
        // Turning on full navigation first asks for a trusted sender; the peer is typed into the
        // dialog this opens, and the toggle is then repeated and confirmed.
        assertEquals("Сначала укажите доверенный IP или имя отправителя", ShadowToast.getTextOfLatestToast());
        type("192.168.1.20");
        tap("Навигация из UDP");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.nmeaUdpFullNavigation);
        // A new activity reads back port, peer and flag, which shows all three were stored.
        MainActivity again = Screens.start();
        assertEquals(2000, again.nmeaUdpPort);
        assertEquals("192.168.1.20", again.nmeaUdpPeer);
        assertTrue(again.nmeaUdpFullNavigation);
    }

    @Test
    public void theWifiInstrumentConnectsOnlyBehindThePremiumCheck() {
        MainActivity a = start();
        menu(a, "AIS", "Адрес");
        // The last octet, 300, is above 255, so the address is refused.
        type("192.168.4.300");
        assertEquals("Введите корректный адрес", ShadowToast.getTextOfLatestToast());
        tap("Адрес");
        type("192.168.4.1");
        assertEquals("192.168.4.1", a.aisHost);
        tap("Прибор Wi-Fi");
        endsAtThePremiumCheck();
        assertNull(a.currentTrack);
    }

    private static VesselSnapshot target(int mmsi, double lat, double lng, double knots, double course) {
        // Course is passed for two fields; the timestamp is the current time and every other field
        // is zero or empty.
        return new VesselSnapshot(mmsi, false, new LatLng(lat, lng), knots, course, course, 0, "", "", 0, 0, "", 0,
                0, 0, 0, 0, 0, 0, 0, 0, System.currentTimeMillis());
    }

    @Test
    public void targetsClosingWithinTheLookAheadRaiseTheCollisionWarning() {
        MainActivity a = start();
        fix(43.1, 131.9, 1);
        // 3 km north coming south at 10 kn (closest approach 0 m in about 10 min); 3 km east going east.
        a.vesselRegistry.snapshot = Arrays.asList(target(1, 43.127, 131.9, 10, 180), target(2, 43.1, 131.937, 10, 90));
        a.onMapRefresh();
        // After a map refresh, the map's alarm layer must be the vessel registry itself.
        assertSame(a.vesselRegistry, a.mapView.alarmLayer);

        menu(a, "AIS", "Предупреждение");
        assertFalse(a.aisCollisionAlert);
        tap("Предупреждение");
        // Only target 1 closes within the default window; target 2 moves east, away from the fix.
        assertEquals("[Опасное сближение, Целей ближе допустимого: 1, Понятно]", texts(latest()).toString());
        assertEquals(Arrays.asList(1), Arrays.asList(a.mapView.alertIds.toArray()));
        press(AlertDialog.BUTTON_POSITIVE);

        menu(a, "AIS");
        // 15 -> 30 -> 60 -> 5 min; while the target is still dangerous each change shows the warning again.
        for (int i = 0; i < 3; i++) {
            tap("Упреждение");
            // collisionDialog is non-null only when a warning was shown, so the dialog is
            // dismissed only in that case.
            if (a.collisionDialog != null) press(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(5, a.aisLookAheadMinutes);
        // With 5 minutes, the approach about 10 minutes away falls outside the window and no ids
        // are flagged.
        assertTrue(a.mapView.alertIds.isEmpty());

        tap("Очистить цели");
        assertTrue(a.vesselRegistry.snapshot.isEmpty());
    }
}
