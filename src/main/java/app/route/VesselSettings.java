/*
 * Mutable vessel and route-check parameters with defaults, plus a field-by-field copy and two
 * derived distances. A validator reports the first out-of-range value as a user-facing message.
 */
package app.route;

public final class VesselSettings {

    public double draft = 1.5;
    public double underKeelClearance;

    public double waterLevel;

    public double beam = 4.0;
    public double airDraft = 5.0;

    public double heightMargin = 2.0;

    public double sideMargin = 25.0;

    public boolean usePositionError = true;
    public double positionError = 15.0;

    public double turnRadius = 30.0;

    public double corridorLight = 50.0;

    public boolean allowMariculture = true;
    public boolean allowProtectedArea = true;
    public boolean allowRestricted = true;
    public boolean allowDrying = true;

    /**
     * Bounds are inclusive, and NaN or infinite values always fail.
     */
    public static boolean isInRange(double value, double min, double max) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= min && value <= max;
    }

    /**
     * Copies all fifteen fields. Any new field must also be copied here, or copies will keep that
     * field's default.
     */
    public final VesselSettings copy() {
        VesselSettings copy = new VesselSettings();
        copy.draft = draft;
        copy.underKeelClearance = underKeelClearance;
        copy.waterLevel = waterLevel;
        copy.beam = beam;
        copy.airDraft = airDraft;
        copy.heightMargin = heightMargin;
        copy.sideMargin = sideMargin;
        copy.usePositionError = usePositionError;
        copy.positionError = positionError;
        copy.turnRadius = turnRadius;
        copy.corridorLight = corridorLight;
        copy.allowMariculture = allowMariculture;
        copy.allowProtectedArea = allowProtectedArea;
        copy.allowRestricted = allowRestricted;
        copy.allowDrying = allowDrying;
        return copy;
    }

    /**
     * Half the beam plus sideMargin, plus positionError only when usePositionError is set, and
     * never below 1. The defaults give 4 * 0.5 + 25 + 15 = 42, or 27 with usePositionError off.
     */
    public final double requiredSwathWidth() {
        double base = beam * 0.5 + sideMargin;
        double error = usePositionError ? positionError : 0.0;
        return Math.max(1.0, error + base);
    }

    /**
     * draft plus underKeelClearance minus waterLevel, floored at 0. The defaults give 1.5, and a
     * water level of 2 gives 0.
     */
    public final double freeUnderKeel() {
        return Math.max(0.0, draft + underKeelClearance + 0.0 - waterLevel);
    }

    /**
     * Checks run in a fixed order and return the first failing message, so one call reports at
     * most one problem. An empty string means every check passed. usePositionError and the allow
     * flags are not checked.
     */
    public final String validationMessage() {
        if (!isInRange(draft, 0.0, 50.0)) return "Осадка должна быть от 0 до 50 м";
        if (!isInRange(underKeelClearance, 0.0, 50.0))
            return "Запас под килем должен быть от 0 до 50 м";
        if (!isInRange(0.0, 0.0, 50.0))
            return "Динамический запас должен быть от 0 до 50 м";
        if (!isInRange(waterLevel, -20.0, 20.0)) return "Уровень воды должен быть от -20 до 20 м";
        if (!isInRange(beam, 0.1, 200.0)) return "Ширина судна должна быть от 0,1 до 200 м";
        if (!isInRange(airDraft, 0.1, 200.0))
            return "Высота судна над водой должна быть от 0,1 до 200 м";
        if (!isInRange(heightMargin, 0.0, 50.0)) return "Запас по высоте должен быть от 0 до 50 м";
        if (!isInRange(sideMargin, 0.0, 5000.0))
            return "Боковой запас должен быть от 0 до 5000 м";
        if (!isInRange(positionError, 0.0, 1000.0))
            return "Погрешность позиции должна быть от 0 до 1000 м";
        if (!isInRange(turnRadius, 0.0, 5000.0))
            return "Радиус поворота должен быть от 0 до 5000 м";
        if (!isInRange(corridorLight, 0.0, 150.0))
            return "Коридор подсветки должен быть от 0 до 150 м";
        return "";
    }
}
