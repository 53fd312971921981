package app.actions;

import android.media.MediaPlayer;

import ru.lordevio.navigation.MainActivity;

/**
 * Mode 0 releases the player only while it is still sirenPlayer, mode 1 handles preview playback,
 * and any other mode stops the alarm sound.
 */
public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final MainActivity activity;

    public PlayerCompletionListener(MainActivity act, int m) { mode = m; activity = act; }

    @Override public void onCompletion(MediaPlayer mp) {
        MainActivity act = activity;
        switch (mode) {
            case 0: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                MediaPlayer p = mp;
                if (p == null) break;
                // The reference is cleared before release, so sirenPlayer never points at a
                // released player; a player already replaced is left alone.
                if (act.sirenPlayer == p) {
                    act.sirenPlayer = null;
                    try { p.release(); } catch (RuntimeException ignored) { }
                }
                break;
            }
            case 1: {
                MediaPlayer p = mp;
                // The current preview player is stopped through stopPreviewAudio; any other
                // finished player is released directly.
                if (act.melodyPlayer == p) act.stopPreviewAudio();
                else p.release();
                break;
            }
            default: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                act.stopAlarmSound();
                break;
            }
        }
    }
}
