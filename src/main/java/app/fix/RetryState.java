package app.fix;

/** Состояние ограничителя частоты уведомлений о новых данных. */
public final class RetryState {
    /**
     * All cleared on reset; lastMillis holds the elapsedRealtime of the last notification sent.
     */
    public boolean armed;
    public boolean throttled;
    public long lastMillis;
}
