package app.actions;

/**
 * One auto-route parameter of the depth settings, by field number: 0 under-keel clearance, 1 air draft, 2 water level,
 * 3 side margin, 4 position error, 5 turn radius, 6 draft, 7 height margin, 8 beam, 9 highlight corridor.
 */
public final class SettingSetter {
    public final int field;

    public SettingSetter(int field) {
        this.field = field;
    }

    /** The same parameter as the kind the input dialog's save handler (DialogActionListener2 mode 1) stores. */
    public TrackFileFilter filter() {
        return new TrackFileFilter((field + 1) % 10);
    }
}
