package app.ais;

/** Результат чтения одной строки NMEA: строка, признак переполнения буфера или конец потока. */
public final class ReadResult {
    /**
     * Only END_OF_STREAM is terminal. OVERFLOWED carries no line, and reading continues after it.
     */
    public static final ReadResult END_OF_STREAM = new ReadResult(null, false, true);
    public static final ReadResult OVERFLOWED = new ReadResult(null, true, false);
    public final String line;
    public final boolean overflowed;
    public final boolean terminal;

    public ReadResult(String line, boolean overflowed, boolean terminal) {
        this.line = line;
        this.overflowed = overflowed;
        this.terminal = terminal;
    }
}
