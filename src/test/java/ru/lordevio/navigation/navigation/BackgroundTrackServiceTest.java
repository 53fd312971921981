/*
 * Starts BackgroundTrackService under Robolectric with a journal handed over through the static
 * pendingJournal field, then feeds GPS fixes through the shadow location manager and checks the
 * service's alarmState. One test sets an anchor with a 50 m radius and expects alarm 1 once a fix
 * falls outside it. The other enables the no-fix alert and expects alarm 3 after fixes stop.
 * Fine-location permission is granted and pendingJournal is set before each service is built. The
 * main-looper clock is moved with idleFor, which sets how far apart fixes arrive and when the
 * watchdog runs.
 */
package ru.lordevio.navigation.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import app.geo.LatLng;
import app.track.NavigationJournal;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTrackServiceTest {

    private static Location gpsFix(double latitude, double longitude) {
        // Each fix has 5 m accuracy and carries the current wall-clock and elapsed-realtime times
        // of the simulated clock.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void startsInForegroundAndRaisesTheAnchorAlarmForAFixOutsideTheRadius() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationJournal journal = new NavigationJournal();
        // The anchor point, the automatic watch and the 50 m radius define the circle that fixes
        // are measured against.
        journal.referencePoint = new LatLng(43.1, 131.9);
        journal.autoEnabled = true;
        journal.defaultRadius = 50f;
        BackgroundTrackService.pendingJournal = journal;
        Intent start = new Intent(app, BackgroundTrackService.class)
                .putExtra(BackgroundTrackService.EXTRA_LOCATION_SOURCE, 1);
        BackgroundTrackService service = Robolectric.buildService(BackgroundTrackService.class, start)
                .create().startCommand(0, 1).get();

        ShadowService shadow = shadowOf(service);
        // Starting puts the service in the foreground with its recording notification on the
        // background_track_recording channel.
        assertEquals(BackgroundTrackService.NOTIFICATION_ID, shadow.getLastForegroundNotificationId());
        assertEquals("background_track_recording", shadow.getLastForegroundNotification().getChannelId());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 22 m from the anchor: inside the 50 m radius.
        shadowOf(locations).simulateLocation(gpsFix(43.1002, 131.9));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.alarmState);

        // About 200 m north of the anchor, a second later (the location manager keeps the 1 s interval).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(locations).simulateLocation(gpsFix(43.1018, 131.9));
        shadowOf(Looper.getMainLooper()).idle();
        // The fix at 43.1018 lies outside the 50 m radius, so the alarm state moves to 1.
        assertEquals(1, service.alarmState);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(BackgroundTrackService.NOTIFICATION_ID);
        // The alarm reuses the foreground notification id, so the recording notification is
        // replaced by one on the alarm channel.
        assertEquals("anchor_watch_alarm", shown.getChannelId());
        assertEquals("Якорная тревога", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void lossOfGpsDuringARecordedTrackRaisesTheNoFixAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BackgroundTrackService.pendingJournal = new NavigationJournal();
        Intent start = new Intent(app, BackgroundTrackService.class)
                .putExtra(BackgroundTrackService.EXTRA_NO_FIX_ALERT, true);
        BackgroundTrackService service = Robolectric.buildService(BackgroundTrackService.class, start)
                .create().startCommand(0, 1).get();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(gpsFix(43.1, 131.9));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Eight seconds after the only fix, the alarm state is still 0.
        assertEquals(0, service.alarmState);

        // No fix for 30 s: the watchdog marks the loss and raises alarm 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // By now 38 s have passed since the only fix, 8 plus 30, and the loss stays latched.
        assertEquals(3, service.alarmState);
        assertTrue(service.lossAlertLatched);
    }
}
