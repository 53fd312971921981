package app.actions;

import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import ru.lordevio.navigation.MainActivity;

/**
 * Small wrappers around framework calls used by the main activity.
 */
public abstract class SystemHelper {
    /**
     * Builds a waveform vibration that plays once (repeat index -1).
     *
     * @param pattern Durations and patterns.
     * @return The vibration effect.
     */
    public static VibrationEffect oneShotVibration(long[] pattern) {
        // The pattern alternates off and on durations, starting with off. Repeat index -1 plays it
        // once.
        return VibrationEffect.createWaveform(pattern, -1);
    }

    /**
     * Registers the receiver for the given filter as not exported, so broadcasts from
     * other apps are not delivered to it.
     *
     * @param app The activity that registers the receiver.
     * @param receiver The receiver to register.
     * @param time The intent filter.
     */
    public static void registerReceiver(MainActivity app, TimeChangeReceiver receiver,
            IntentFilter time) {
        app.registerReceiver(receiver, time, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds a waveform vibration that repeats from the start (repeat index 0).
     *
     * @param pattern Durations and patterns.
     * @return The vibration effect.
     */
    public static VibrationEffect repeatingVibration(long[] pattern) {
        // Repeat index 0 loops the whole pattern until the vibration is cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }
}
