/*
 * Handles media player errors by releasing the failed player when it is still the activity's siren
 * player.
 */
package app.actions;

import android.media.MediaPlayer;

import ru.lordevio.navigation.MainActivity;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;

    public PlayerErrorListener(MainActivity act) { activity = act; }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        MainActivity act = activity; MediaPlayer active = mp;
        // Only the player still held as sirenPlayer is cleared and released.
        if (active != null && act.sirenPlayer == active) {
            act.sirenPlayer = null;
            try { active.release(); } catch (RuntimeException ignored) { }
        }
        // Returning true marks the error as handled, so Android does not go on to call the
        // completion listener.
        return true;
    }
}
