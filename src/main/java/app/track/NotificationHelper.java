/*
 * Wraps the notification APIs used by the background track service: two channel ids, one for
 * ongoing track recording and one for alarms, plus builders, channel setters and a
 * foreground-service start call. Channels made here carry only id, name and importance; the
 * separate setters add description, badge, sound and vibration settings. Sound and vibration take
 * effect only if set before the channel is registered with NotificationManager, and a builder's
 * channel id must match a registered channel for its notification to show.
 */
package app.track;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.navigation.BackgroundTrackService;

public abstract class NotificationHelper {
    static final String TRACK_CHANNEL_ID = "background_track_recording";
    static final String ALARM_CHANNEL_ID = "anchor_watch_alarm";

    public static Notification.Builder createTrackBuilder(BackgroundTrackService service) {
        return new Notification.Builder(service, TRACK_CHANNEL_ID);
    }

    public static Notification.Builder createAnchorAlarmBuilder(BackgroundTrackService service) {
        return new Notification.Builder(service, ALARM_CHANNEL_ID);
    }

    public static NotificationChannel createTrackChannel() {
        // IMPORTANCE_LOW shows the recording notice without sound.
        return new NotificationChannel(
                TRACK_CHANNEL_ID,
                "Фоновая навигация",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void describeTrackChannel(NotificationChannel channel) {
        channel.setDescription("Запись трека и контроль якорной стоянки");
    }

    public static NotificationChannel createAlarmChannel() {
        // IMPORTANCE_HIGH lets alarms make sound and appear as heads-up notifications.
        return new NotificationChannel(
                ALARM_CHANNEL_ID,
                "Навигационные тревоги",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void describeAlarmChannel(NotificationChannel channel) {
        channel.setDescription("Якорная тревога и предупреждение о потере GPS");
    }

    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void showBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void startForegroundService(MainActivity context, Intent intent) {
        context.startForegroundService(intent);
    }
}
