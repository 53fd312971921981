/*
 * Promotes the background track service to a foreground service under a fixed notification id,
 * declaring the location foreground service type.
 */
package app.track;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import ru.lordevio.navigation.navigation.BackgroundTrackService;

public abstract class ForegroundNotifier {
    public static final int NOTIFICATION_ID = 1842;

    public static void startForeground(BackgroundTrackService service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
