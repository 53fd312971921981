/*
 * Static helpers for the map: spherical Mercator conversion between degrees and projected meters,
 * ground length at a latitude, parsing of loose numeric input, and formatting of distances,
 * heights and speeds. Unit codes that fall outside their group fall back to a default. Projection
 * methods clamp latitude and projected Y so the poles never yield infinities. Formatters turn bad
 * input into zero or into a placeholder. Fixed step-length tables are picked by table number
 * through getTable.
 */
package app.geo;

import java.util.Locale;

public abstract class GeoUtils {
    /**
     * Sphere radius for ground distances, used by LatLng.distance and by groundLength.
     */
    static final double EARTH_RADIUS_METERS = 6_371_008.8;
    // Radius used by the map's Mercator projection.
    private static final double MERCATOR_RADIUS_METERS = 6.356752314245179E06;
    private static final double MAX_MERCATOR_LAT = 85.05112878;
    private static final double MAX_MERCATOR_MERC = 3.0139579668291993E07;
    private static final double METERS_PER_MILE = 1_609.344;
    private static final double METERS_PER_FOOT = 0.3048;
    private static final double METERS_PER_FATHOM = 1.8288;
    private static final double METERS_PER_NAUTICAL_MILE = 1_852.0;
    // Meters per second in one knot.
    private static final double METERS_PER_KNOT = 0.5144444444444445;

    /**
     * Degrees per radian; dividing degrees by it gives radians.
     */
    private static final double RAD_TO_DEG = 57.295779;

    // Height unit codes
    private static final int HEIGHT_METERS = 0;
    private static final int HEIGHT_FEET = 1;
    private static final int HEIGHT_FATHOMS = 2;

    // Distance unit codes
    private static final int DISTANCE_NAUTICAL = 0;
    private static final int DISTANCE_METRIC = 1;
    private static final int DISTANCE_IMPERIAL = 2;

    // Speed unit codes
    private static final int SPEED_KNOTS = 0;
    private static final int SPEED_KMH = 1;
    private static final int SPEED_MPH = 2;

    /**
     * Longitude in radians times the projection radius; 180 maps to about 19.97 million meters.
     */
    public static double lngToMercatorX(double lng) {
        return lng * MERCATOR_RADIUS_METERS / RAD_TO_DEG;
    }

    public static double xToLng(double x) {
        return x * RAD_TO_DEG / MERCATOR_RADIUS_METERS;
    }

    /**
     * Latitude is clamped before tan so that ±90 never reaches log(0) or log(infinity); y =
     * R·ln(tan(π/4 + lat/2)), so latitude 0 gives 0.
     */
    public static double latToMercatorY(double lat) {
        if (!isFinite(lat)) return Double.NaN;
        lat = Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat));
        double radLat = lat / RAD_TO_DEG;
        double mercN = Math.tan(0.5 * (Math.PI / 2 + radLat));
        double y = MERCATOR_RADIUS_METERS * Math.log(mercN);
        return Math.max(-MAX_MERCATOR_MERC, Math.min(MAX_MERCATOR_MERC, y));
    }

    /**
     * Inverse of latToMercatorY: lat = 2·atan(e^(y/R)) − π/2 in degrees, with input and output
     * clamped to the same limits; NaN or infinite input gives NaN.
     */
    public static double mercatorYToLat(double mercY) {
        if (!isFinite(mercY)) return Double.NaN;
        mercY = Math.max(-MAX_MERCATOR_MERC, Math.min(MAX_MERCATOR_MERC, mercY));
        double y = mercY / MERCATOR_RADIUS_METERS;
        double lat = RAD_TO_DEG * (2 * Math.atan(Math.exp(y)) - Math.PI / 2);
        return Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat));
    }

    /**
     * Converts Mercator meters to ground meters by multiplying by cos(lat) and by the ratio of the
     * sphere radius to the projection radius. At 60°, 1,000 map meters give about 0.5 × 1.00224 ×
     * 1,000 ≈ 501 m. Latitudes outside [-90, 90], non-positive lengths and non-positive results
     * give NaN.
     */
    public static double groundLength(double mapMeters, double lat) {
        if (!isPositive(mapMeters) || !isPositive(MERCATOR_RADIUS_METERS) ||
                !isFinite(lat) || lat < -90 || lat > 90) return Double.NaN;
        // Latitudes past the Mercator limit but still within ±90 are clamped rather than rejected.
        double clampedLat = Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat));
        double ratio = Math.cos(Math.toRadians(clampedLat)) * EARTH_RADIUS_METERS / MERCATOR_RADIUS_METERS;
        double result = ratio * mapMeters;
        return isPositive(result) ? result : Double.NaN;
    }

    /**
     * Fifteen ascending step lengths in meters; getTable returns this array for table 0.
     */
    public static final double[] METRIC_DISTANCES = {
            5, 10, 20, 50, 100, 200, 500, 1000,
            2000, 5000, 10000, 20000, 50000, 100000, 200000
    };

    /**
     * After 100 m these are 0.1, 0.2, 0.5, 1, 2, 5 and so on up to 200 nautical miles at 1,852 m
     * each; getTable returns this array for table 1.
     */
    public static final double[] NAUTICAL_DISTANCES = {
            5, 10, 20, 50, 100, 185.20000000000002, 370.40000000000003, 926,
            1852, 3704, 9260, 18520, 37040, 92600, 185200, 370400
    };

    /**
     * The values 1.524 to 152.4 are 5 to 500 feet at 0.3048 m each, then 0.1 mile (160.9344 m) up
     * to 200 miles; getTable returns this array for table 2.
     */
    public static final double[] IMPERIAL_DISTANCES = {
            1.524, 3.048, 6.096, 15.24, 30.48, 60.96, 152.4,
            160.9344, 321.8688,
            804.672, 1609.344,
            3218.688, 8046.72,
            16093.44, 32186.88,
            80467.2, 160934.4,
            321868.8
    };

    public static final int[] TIME_INTERVALS = {
            10, 30, 60, 180, 360, 720, 1440, 1800, 3600
    };

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Rejects zero, negatives, NaN and both infinities.
     */
    public static boolean isPositive(double value) {
        return value > 0 && !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Returns NaN unless both operands and the quotient are positive and finite. Underflow to 0
     * (1e-300 / 1e300) and overflow to infinity also give NaN.
     */
    public static double safeDivide(double numerator, double denominator) {
        if (!isPositive(numerator) || !isPositive(denominator)) return Double.NaN;
        double result = numerator / denominator;
        return isPositive(result) ? result : Double.NaN;
    }

    /**
     * Accepts only the six boxed primitive number types or a string. Other Number subclasses,
     * blank or unparsable text, and NaN or infinite results give null. Double.parseDouble also
     * reads text such as "1e3" or "NaN", and the finiteness check then rejects "NaN".
     */
    public static Double asFiniteDouble(Object raw) {
        double value;
        if (raw instanceof Byte || raw instanceof Short || raw instanceof Integer ||
                raw instanceof Long || raw instanceof Float || raw instanceof Double) {
            value = ((Number) raw).doubleValue();
        } else if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.length() == 0) return null;
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else {
            return null;
        }
        return Double.isFinite(value) ? value : null;
    }

    /**
     * Stricter than parseDouble: after trimming it allows one leading sign, then digits with at
     * most one '.' or ',' as the decimal point. So "-12,5" gives -12.5, while "1e3", "1.2.3" and
     * "12 5" give NaN. Null, blank or digitless input such as "+" or "." also gives NaN.
     */
    public static double parseCoordinate(String input) {
        if (input == null) return Double.NaN;
        String source = input.trim();
        if (source.length() == 0) return Double.NaN;

        boolean hasDigit = false;
        boolean hasSeparator = false;
        int index = 0;
        char first = source.charAt(0);
        if (first == '+' || first == '-') {
            index = 1;
            // A lone sign has nothing after it to parse.
            if (index >= source.length()) return Double.NaN;
        }

        // Accept only digits with at most one '.' or ',' separator.
        for (; index < source.length(); index++) {
            char current = source.charAt(index);
            if (current >= '0' && current <= '9') {
                hasDigit = true;
            } else if ((current == '.' || current == ',') && !hasSeparator) {
                hasSeparator = true;
            } else {
                return Double.NaN;
            }
        }
        if (!hasDigit) return Double.NaN;

        try {
            // The comma is replaced because parseDouble accepts only '.'. A digit string long
            // enough to overflow becomes infinity and is turned into NaN.
            double value = Double.parseDouble(source.replace(',', '.'));
            return isFinite(value) ? value : Double.NaN;
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /**
     * These three validators return an out-of-range code as the first code of its group, so
     * validDistanceUnit(7) gives 0 (nautical).
     */
    public static int validDistanceUnit(int unit) {
        return unit >= DISTANCE_NAUTICAL && unit <= DISTANCE_IMPERIAL ? unit : DISTANCE_NAUTICAL;
    }

    public static int validHeightUnit(int unit) {
        return unit >= HEIGHT_METERS && unit <= HEIGHT_FATHOMS ? unit : HEIGHT_METERS;
    }

    public static int validSpeedUnit(int unit) {
        return unit >= SPEED_KNOTS && unit <= SPEED_MPH ? unit : SPEED_KNOTS;
    }

    /**
     * Gives NaN for an unknown table number or for an index outside that table.
     */
    public static double getTableValue(int table, int index) {
        double[] values = getTable(table);
        return values != null && index >= 0 && index < values.length
                ? values[index]
                : Double.NaN;
    }

    /**
     * Maps table 0 to metric, 1 to nautical and 2 to imperial; any other number gives null, which
     * the callers here check.
     */
    public static double[] getTable(int table) {
        switch (table) {
            case 0:
                return METRIC_DISTANCES;
            case 1:
                return NAUTICAL_DISTANCES;
            case 2:
                return IMPERIAL_DISTANCES;
            default:
                return null;
        }
    }

    /**
     * Returns the index unchanged when it falls inside the chosen table, otherwise -1, including
     * when the table number is unknown.
     */
    public static int checkedIndex(int table, int index) {
        double[] array = getTable(table);
        int size = array == null ? 0 : array.length;
        return index == -1 || size <= 0 || index < 0 || index >= size ? -1 : index;
    }

    /**
     * Invalid or negative meters print as zero. Imperial and nautical switch to their large unit
     * at a tenth of it, and metric switches at 1,000 m. All three drop from two decimals to one at
     * ten large units. So 1,234 m metric gives "1.23 км", 12,345 m gives "12.3 км", and 2,000 m
     * nautical gives 2000 / 1852 = "1.08 NM". Locale.US keeps '.' as the decimal point.
     */
    public static String formatDistance(double meters, int unit) {
        meters = nonNegative(meters);
        switch (validDistanceUnit(unit)) {
            case DISTANCE_METRIC: {
                if (meters < 1000.0)
                    return String.format(Locale.US, "%.0f м", meters);
                return String.format(Locale.US, meters >= 10000.0 ? "%.1f км" : "%.2f км",
                        meters / 1000.0);
            }
            case DISTANCE_IMPERIAL: {
                if (meters < 160.9344)
                    return String.format(Locale.US, "%.0f ft", meters / METERS_PER_FOOT);
                return String.format(Locale.US, meters >= 16093.44 ? "%.1f mi" : "%.2f mi",
                        meters / METERS_PER_MILE);
            }
            case DISTANCE_NAUTICAL:
            default: {
                if (meters < 185.20000000000002)
                    return String.format(Locale.US, "%.0f м", meters);
                return String.format(Locale.US, meters >= 18520.0 ? "%.1f NM" : "%.2f NM",
                        meters / METERS_PER_NAUTICAL_MILE);
            }
        }
    }

    /**
     * Uses the same unit fallback as formatDistance, but prints only feet or meters, through
     * formatDecimal.
     */
    public static String formatShortDistance(double meters, int unit) {
        meters = nonNegative(meters);
        return validDistanceUnit(unit) == DISTANCE_IMPERIAL
                ? formatDecimal(meters / METERS_PER_FOOT) + " ft"
                : formatDecimal(meters) + " м";
    }

    /**
     * Prints a whole number when the value is within about 0.05 of one, one decimal below 100 in
     * magnitude, and a rounded integer otherwise. So 3.04 gives "3", 3.26 gives "3.3" and 150.4
     * gives "150".
     */
    public static String formatDecimal(double value) {
        double nearest = Math.rint(value);
        if (Math.abs(value - nearest) < 0.049999) return Long.toString(Math.round(nearest));
        if (Math.abs(value) < 100) return formatOneDecimal(value);
        return Long.toString(Math.round(value));
    }

    /**
     * Works on the value times ten as a long. Integer division truncates toward zero, so -0.3
     * (scaled -3) would lose its sign in scaled / 10; that is why there is an explicit "-0."
     * branch. -2.5 scales to -25 and prints "-2.5".
     */
    public static String formatOneDecimal(double value) {
        long scaled = Math.round(value * 10);
        long fraction = Math.abs(scaled % 10);
        if (fraction == 0) return Long.toString(scaled / 10);
        if (scaled < 0 && scaled > -10) return "-0." + fraction;
        return scaled / 10 + "." + fraction;
    }

    /**
     * Clamps invalid or negative heights to zero, converts to feet or fathoms, and formats with
     * formatDecimal; 10 m in feet is 32.808, which prints "32.8 ft".
     */
    public static String formatHeight(double meters, int unit) {
        StringBuilder out = new StringBuilder();
        switch (validHeightUnit(unit)) {
            case HEIGHT_FEET:
                out.append(formatDecimal(nonNegative(meters) / METERS_PER_FOOT))
                        .append(" ").append("ft");
                break;
            case HEIGHT_FATHOMS:
                out.append(formatDecimal(nonNegative(meters) / METERS_PER_FATHOM))
                        .append(" ").append("саж");
                break;
            case HEIGHT_METERS:
            default:
                out.append(formatDecimal(nonNegative(meters)))
                        .append(" ").append("м");
        }
        return out.toString();
    }

    /**
     * Knots are turned into meters per second so that formatSpeedValue can convert to any unit.
     * For example, 10 knots becomes 5.144 m/s, then 18.52 in the km/h case, printed as "18.5".
     */
    public static String formatSpeed(double knots, int unit) {
        if (!isFinite(knots) || knots < 0)
            return "-- " + speedUnitLabel(unit);
        return formatSpeedValue(knots * METERS_PER_KNOT, unit);
    }

    /**
     * Invalid or negative input prints a placeholder with the unit label. validSpeedUnit runs both
     * in the value switch and in speedUnitLabel, so an out-of-range code yields knots for both.
     */
    public static String formatSpeedValue(double metersPerSecond, int unit) {
        if (!isFinite(metersPerSecond) || metersPerSecond < 0)
            return "-- " + speedUnitLabel(unit);
        double value;
        switch (validSpeedUnit(unit)) {
            case SPEED_KMH:
                value = metersPerSecond * 3.6;
                break;
            case SPEED_MPH:
                // One mile per hour is 1,609.344 / 3,600 = 0.44704 m/s; this factor is its
                // reciprocal.
                value = metersPerSecond * 2.2369362920544;
                break;
            case SPEED_KNOTS:
            default:
                value = metersPerSecond / METERS_PER_KNOT;
        }
        return String.format(Locale.US, "%.1f %s", value, speedUnitLabel(unit));
    }

    public static double nonNegative(double value) {
        return isFinite(value) && value >= 0 ? value : 0;
    }

    public static String speedUnitLabel(int unit) {
        switch (validSpeedUnit(unit)) {
            case SPEED_MPH:
                return "mph";
            case SPEED_KMH:
                return "км/ч";
            case SPEED_KNOTS:
            default:
                return "уз";
        }
    }

    /**
     * Not found gives the fallback with the second flag false. An Integer is taken as is with the
     * last flag true. Any other input is invalid when ignoreUpperLimit is set. Otherwise,
     * whole-number types, integral finite floats and trimmed strings that Long.parseLong accepts
     * become a long, which is valid only within int range. So 3.0 gives 3, while 3.5 and
     * "2147483648" give the fallback marked invalid.
     */
    public static ParsedValue parseIntegerResult(boolean found, Object raw,
                                                 int fallback, boolean ignoreUpperLimit) {
        if (!found) {
            return new ParsedValue(fallback, false, true, false);
        }
        if (raw instanceof Integer) {
            return new ParsedValue((Integer) raw, true, true, true);
        }
        if (ignoreUpperLimit) {
            return invalidResult(fallback);
        }

        Long value = null;
        if (raw instanceof Byte || raw instanceof Short ||
                raw instanceof Integer || raw instanceof Long) {
            value = ((Number) raw).longValue();
        } else if (raw instanceof Float || raw instanceof Double) {
            // Only whole doubles within long range convert, so the cast never drops a fraction.
            double number = ((Number) raw).doubleValue();
            if (Double.isFinite(number)
                    && number >= Long.MIN_VALUE
                    && number <= Long.MAX_VALUE
                    && number == Math.rint(number)) {
                value = (long) number;
            }
        } else if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.length() != 0) {
                try {
                    value = Long.parseLong(text);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        if (value != null && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return wrapValid(value.intValue());
        }
        return invalidResult(fallback);
    }

    /**
     * Differs from invalidResult only in its third flag, which is true here and false there.
     */
    public static ParsedValue wrapValid(Object value) {
        return new ParsedValue(value, true, true, false);
    }

    public static ParsedValue invalidResult(Object value) {
        return new ParsedValue(value, true, false, false);
    }
}
