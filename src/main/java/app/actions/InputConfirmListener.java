/*
 * Dialog click handler that reads an EditText and stores the value in a MainActivity setting
 * chosen by mode. Mode 0 sets the multicast group, mode 1 the UDP port and mode 2 the optional
 * local peer; any other mode sets the quick-point prefix. In modes 0 to 2 a valid value is stored,
 * settings are saved and cancelTimer is called. An invalid value only shows a toast. In both cases
 * the NMEA settings screen is shown again.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import ru.lordevio.navigation.MainActivity;

public final class InputConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final android.widget.EditText inputField;

    public InputConfirmListener(MainActivity activity, android.widget.EditText inputField, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.inputField = inputField;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int buttonIndex) {
        final android.widget.EditText inputField = this.inputField;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                // Surrounding spaces are trimmed before validation, so " host " is checked and
                // stored as "host".
                String host = inputField.getText().toString().trim();
                if (!MainActivity.isValidHost(host)) {
                    Toast.makeText(activity, "Введите корректный multicast-адрес", Toast.LENGTH_SHORT).show();
                } else {
                    activity.nmeaUdpGroup = host;
                    activity.saveSettings();
                    activity.cancelTimer();
                }
                // Runs whether or not the value was accepted.
                activity.showNmeaSettings();
                return;
            case 1:
                float[] playbackSpeeds2 = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                // -1 survives a failed parse, so empty or non-numeric text falls into the range
                // check below. For example "70000" parses but is rejected, while " 4001 " is
                // trimmed and accepted.
                int port = -1;
                try {
                    port = Integer.parseInt(inputField.getText().toString().trim());
                } catch (NumberFormatException e) {
                }
                if (port < 1 || port > 65535) {
                    Toast.makeText(activity, "Порт должен быть от 1 до 65535", Toast.LENGTH_SHORT).show();
                } else {
                    activity.nmeaUdpPort = port;
                    activity.saveSettings();
                    activity.cancelTimer();
                }
                activity.showNmeaSettings();
                return;
            case 2:
                float[] playbackSpeeds3 = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                String peer = inputField.getText().toString().trim();
                // Empty text is accepted and clears the peer; non-empty text must pass
                // isValidHost.
                if (peer.length() > 0 && !MainActivity.isValidHost(peer)) {
                    Toast.makeText(activity, "Введите корректный локальный адрес", Toast.LENGTH_SHORT).show();
                } else {
                    activity.nmeaUdpPeer = peer;
                    // With no peer, full navigation is switched off as well.
                    if (peer.length() == 0) {
                        activity.nmeaUdpFullNavigation = false;
                    }
                    // Called for its effect; its return value is ignored.
                    activity.hasNetworkTask();
                    activity.saveSettings();
                    activity.cancelTimer();
                }
                activity.showNmeaSettings();
                return;
            default:
                float[] playbackSpeeds4 = MainActivity.PLAYBACK_SPEEDS;
                activity.getClass();
                // No validation here. shortenTitle gets the untrimmed text, and the quick-point
                // settings are saved before their menu is reopened.
                activity.quickPointPrefix = MainActivity.shortenTitle(inputField.getText().toString());
                activity.saveQuickWaypointSettings();
                activity.showQuickPointMenu();
                return;
        }
    }
}
