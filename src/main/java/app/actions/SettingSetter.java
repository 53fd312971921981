package app.actions;

import app.route.VesselSettings;

/**
 * One auto-route parameter of {@link VesselSettings}, picked by field number, with the range its input dialog
 * accepts: 0 under-keel clearance, 1 air draft, 2 water level, 3 side margin, 4 position error, 5 turn radius,
 * 6 draft, 7 height margin, 8 beam, 9 highlight corridor.
 */
public final class SettingSetter {
    private static final double[] MIN = {0, 0.1, -20, 0, 0, 0, 0, 0, 0.1, 0};
    private static final double[] MAX = {50, 200, 20, 5000, 1000, 5000, 50, 50, 200, 150};

    public final int field;

    public SettingSetter(int field) {
        this.field = field;
    }

    public double min() {
        return MIN[field];
    }

    public double max() {
        return MAX[field];
    }

    /** True when the value is in range and was stored. */
    public boolean set(VesselSettings settings, double value) {
        if (!VesselSettings.isInRange(value, min(), max())) return false;
        switch (field) {
            case 0: settings.underKeelClearance = value; break;
            case 1: settings.airDraft = value; break;
            case 2: settings.waterLevel = value; break;
            case 3: settings.sideMargin = value; break;
            case 4: settings.positionError = value; break;
            case 5: settings.turnRadius = value; break;
            case 6: settings.draft = value; break;
            case 7: settings.heightMargin = value; break;
            case 8: settings.beam = value; break;
            default: settings.corridorLight = value; break;
        }
        return true;
    }
}
