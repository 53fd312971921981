/*
 * Turns an instrument and position state into up to four display rows, each with a label, a
 * formatted value, a unit and a status. get packs the requested ids into a key and derives a fix
 * level from the foreground flag and the position age. It then reads each id's value and timestamp
 * through rawDoubleValue and rawLongValue, grades the value with validate and formats it with
 * formatScaled. Results are kept in the instance fields: a call with unchanged inputs inside the
 * expiry window returns the cached group at once, and a changed call whose row inputs hash the
 * same keeps the existing rows.
 */
package app.gauge;

import app.fix.FixStatus;
import app.fix.GpsState;
import app.fix.MeasurementData;
import app.fix.WindData;
import app.route.IndexedHeap;

public final class Checks {

    /**
     * Row statuses returned by validate and stored in each row; OK needs both a fix level of 2 and
     * a timestamp within tolerance.
     */
    private static final int VALUE_OK = 0;
    private static final int VALUE_STALE = 1;
    private static final int VALUE_INVALID = 2;

    // Packed key: 4 six-bit flag ids in the low 24 bits, 4-bit flag count at bit 60.
    private static final long FLAG_MASK = 63;
    /**
     * Caps the key at four ids, so ids fill 24 bits; every supported id, 1 to 21, fits in a
     * six-bit field.
     */
    private static final int MAX_FLAGS = 4;

    /**
     * Covers every id from 1 to 21, so isSupported accepts exactly that range; bit 0 stays clear
     * because flagBit maps id 0 to 0.
     */
    public static final long SUPPORTED_MASK =
            flagBit(1) | flagBit(2) | flagBit(3) | flagBit(4) | flagBit(5) | flagBit(18) | flagBit(19)
                    | (flagBit(6) | flagBit(7) | flagBit(8) | flagBit(9))
                    | (flagBit(10) | flagBit(11) | flagBit(12) | flagBit(13) | flagBit(14) | flagBit(15) | flagBit(16))
                    | flagBit(17) | flagBit(20) | flagBit(21);

    /**
     * Used by get when the state is null; as one shared instance, repeated null calls match
     * lastState by identity.
     */
    public static final GpsState DEFAULT_STATE = GpsState.empty();

    /**
     * get reads and writes these under its lock: the last returned group with its packed key and
     * row hash, plus the inputs and expiry that decide whether the next call may reuse it.
     */
    public ReadingGroup cachedGroup;
    public long lastKey;
    public long lastHash;
    public long lastRevision;
    public long lastTolerance;
    public long lastMaxAge;
    /**
     * Earliest time at which the cached group may be out of date, when a fresh row turns stale or
     * the fix level leaves 2; Long.MAX_VALUE when nothing can age.
     */
    public long nextExpiry;
    public long lastTime;
    public boolean lastForeground;
    public GpsState lastState;

    public static long flagBit(int flag) {
        // For example flagBit(5) is 32; ids at or below 0 or at or above 64 give 0 instead of
        // letting the shift wrap around.
        return flag <= 0 || flag >= 64 ? 0L : 1L << flag;
    }

    public static boolean isSupported(int flag) {
        // The range check runs first, so the mask test only ever sees ids 1 to 21.
        if (flag <= 0 || flag > 21) return false;
        return (SUPPORTED_MASK & flagBit(flag)) != 0L;
    }

    public static String labelFor(int flag) {
        // Display label per id; unknown ids get the empty label.
        switch (flag) {
            case 1:  return "Глубина от датчика";
            case 2:  return "Глубина от поверхности";
            case 3:  return "Глубина под килем";
            case 4:  return "Температура воды";
            case 5:  return "Скорость по воде";
            case 6:  return "Истинный ветер";
            case 7:  return "Направление ветра";
            case 8:  return "Кажущийся ветер";
            case 9:  return "Угол кажущегося ветра";
            case 10: return "Обороты двигателя";
            case 11: return "Напряжение";
            case 12: return "Ток";
            case 13: return "Угол руля";
            case 14: return "Давление";
            case 15: return "Температура воздуха";
            case 16: return "Влажность";
            case 17: return "Скорость поворота";
            case 18: return "Путь за рейс";
            case 19: return "Общий путь";
            case 20: return "Спутники в решении";
            case 21: return "Спутники в поле зрения";
            default: return "";
        }
    }

    /** Time at which the value for {@code flag} was last updated. */
    public static long rawLongValue(GpsState state, int flag) {
        FixStatus status = state.status;
        WindData wind = state.wind;
        MeasurementData external = state.lastMeasurement;
        MeasurementData internal = state.measurement;
        // Ids 1 to 5, 18 and 19 read measurement, 6 to 9 the wind data, 10 to 16 lastMeasurement,
        // 17 the coordinates, and 20 and 21 the fix status; an unknown id gives 0, which validate
        // treats as never updated.
        switch (flag) {
            case 1:  return internal.time1;
            case 2:  return internal.time2;
            case 3:  return internal.time3;
            case 4:  return internal.time4;
            case 5:  return internal.time5;
            case 6:  return wind.trueSpeedTime;
            case 7:  return wind.trueDirectionTime;
            case 8:  return wind.apparentSpeedTime;
            case 9:  return wind.apparentAngleTime;
            case 10: return external.time2;
            case 11: return external.time6;
            case 12: return external.time7;
            case 13: return external.time1;
            case 14: return external.time3;
            case 15: return external.time4;
            case 16: return external.time5;
            case 17: return state.coordinates.rateOfTurnTime;
            case 18: return internal.time7;
            case 19: return internal.time6;
            case 20: return status.satellitesUsedTime;
            case 21: return status.satellitesInViewTime;
            default: return 0L;
        }
    }

    public static double rawDoubleValue(GpsState state, int flag) {
        FixStatus status = state.status;
        WindData wind = state.wind;
        MeasurementData external = state.lastMeasurement;
        MeasurementData internal = state.measurement;
        // Uses the same id-to-source mapping as rawLongValue, so each value pairs with its own
        // timestamp; unknown ids give NaN.
        switch (flag) {
            case 1:  return internal.value1;
            case 2:  return internal.value2;
            case 3:  return internal.value3;
            case 4:  return internal.value4;
            case 5:  return internal.value5;
            case 6:  return wind.trueSpeed;
            case 7:  return wind.trueDirection;
            case 8:  return wind.apparentSpeed;
            case 9:  return wind.apparentAngle;
            case 10: return external.value2;
            case 11: return external.value6;
            case 12: return external.value7;
            case 13: return external.value1;
            case 14: return external.value3;
            case 15: return external.value4;
            case 16: return external.value5;
            case 17: return state.coordinates.rateOfTurn;
            case 18: return internal.value7;
            case 19: return internal.value6;
            case 20: return status.satellitesUsed;
            case 21: return status.satellitesInView;
            default: return Double.NaN;
        }
    }

    /**
     * Returns 2 for a missing or out-of-range value, 0 for a value that is fresh while the
     * fix level is 2, and 1 otherwise.
     */
    public static int validate(int flag, double value, long updated, long now, int status,
                               long tolerance) {
        // A timestamp of 0 or less means never set. Each range check is written as !(in range), so
        // NaN fails it too.
        if (updated <= 0 || !GpsState.isValid(value)) return VALUE_INVALID;
        switch (flag) {
            case 1:
            case 2:
            case 3:
                if (!(value >= 0.0 && value <= 12000.0)) return VALUE_INVALID;
                break;
            case 4:
                if (!(value >= -10.0 && value <= 100.0)) return VALUE_INVALID;
                break;
            case 5:
                if (!(value >= 0.0 && value <= 200.0)) return VALUE_INVALID;
                break;
            case 6:
            case 8:
                if (!(value >= 0.0 && value <= 300.0)) return VALUE_INVALID;
                break;
            case 7:
                // Direction must stay below 360: 359.9 passes and 360.0 is invalid. Apparent angle
                // allows -360 up to just under 360.
                if (!(value >= 0.0 && value < 360.0)) return VALUE_INVALID;
                break;
            case 9:
                if (!(value >= -360.0 && value < 360.0)) return VALUE_INVALID;
                break;
            case 10:
                if (!(value >= 0.0 && value <= 200000.0)) return VALUE_INVALID;
                break;
            case 11:
                if (!(value >= 0.0 && value <= 1000.0)) return VALUE_INVALID;
                break;
            case 12:
                if (!(value >= -10000.0 && value <= 10000.0)) return VALUE_INVALID;
                break;
            case 13:
                if (!(value >= -180.0 && value <= 180.0)) return VALUE_INVALID;
                break;
            case 14:
                if (!(value >= 0.0 && value <= 2000.0)) return VALUE_INVALID;
                break;
            case 15:
                if (!(value >= -100.0 && value <= 100.0)) return VALUE_INVALID;
                break;
            case 16:
                if (!(value >= 0.0 && value <= 100.0)) return VALUE_INVALID;
                break;
            case 17:
                if (!(value >= -7200.0 && value <= 7200.0)) return VALUE_INVALID;
                break;
            case 18:
            case 19:
                if (!(value >= 0.0 && value <= 1000000000.0)) return VALUE_INVALID;
                break;
            case 20:
            case 21:
                if (!(value >= 0.0 && value <= 999.0)) return VALUE_INVALID;
                break;
            // Ids outside 1 to 21 are invalid whatever their value.
            default:
                return VALUE_INVALID;
        }
        // status is the fix level from get; any level other than 2 (background, no fix, old fix)
        // limits a valid value to stale.
        if (status != 2) return VALUE_STALE;
        // A timestamp later than now counts as endlessly old. For example updated 3000, now 8000
        // and tolerance 5000 give age 5000, still OK, while updated 9000 with now 8000 is stale.
        long age = now < updated ? Long.MAX_VALUE : now - updated;
        return age > tolerance ? VALUE_STALE : VALUE_OK;
    }

    /** Formats {@code value} rounded to 0, 1 or 2 decimals without java.util.Formatter. */
    public static String formatScaled(double value, int decimals) {
        // Any decimals value other than 1 or 2 rounds to a whole number. Math.round rounds halves
        // upward, so -1.25 at one decimal becomes -12 and prints as -1.2.
        long scale = decimals == 2 ? 100L : decimals == 1 ? 10L : 1L;
        long scaled = Math.round(value * scale);
        if (scale == 1L) return Long.toString(scaled);
        // Sign and magnitude are split so the fraction never carries a minus; a value that rounds
        // to zero, such as -0.04 at one decimal, prints 0.0 without a sign.
        boolean negative = scaled < 0;
        long absolute = Math.abs(scaled);
        long whole = absolute / scale;
        long fraction = absolute % scale;
        StringBuilder out = new StringBuilder(decimals + 12);
        if (negative) out.append('-');
        out.append(whole).append('.');
        // Only two decimals can need a leading zero: 2.07 scales to 207, giving whole 2 and
        // fraction 7, padded to 2.07.
        if (decimals == 2 && fraction < 10L) out.append('0');
        return out.append(fraction).toString();
    }

    /**
     * Builds display rows for up to four distinct supported ids. The previous group is
     * returned while the selection, state, settings and time window are unchanged, and
     * reused while the rows' inputs hash the same.
     */
    public final synchronized ReadingGroup get(GpsState state, int[] ids, long now, boolean foreground) {
        GpsState current;
        if (state == null) {
            current = DEFAULT_STATE;
        } else {
            current = state;
        }
        // Negative times clamp to 0. tolerance and maxAge are both fixed at 5000, yet they still
        // take part in the cache check.
        long time = Math.max(0L, now);
        long tolerance = Math.max(0L, 5000L);
        long maxAge = Math.max(0L, 5000L);
        long key;
        if (ids != null && ids.length != 0) {
            // Only the first 64 ids are scanned, and the scan stops once four distinct supported
            // ids are packed. For example {4, 4, 9, 0, 1, 2, 3} packs 4, 9, 1 and 2, skipping the
            // repeated 4 and the unsupported 0 and dropping 3, which gives 4 | 9<<6 | 1<<12 |
            // 2<<18 | 4<<60.
            int limit = Math.min(ids.length, 64);
            long packed = 0L;
            int packedCount = 0;
            for (int index = 0; index < limit && packedCount < MAX_FLAGS; index++) {
                int flag = ids[index];
                if (isSupported(flag)) {
                    int slot = 0;
                    while (true) {
                        if (slot >= packedCount) {
                            packed |= (flag & FLAG_MASK) << packedCount * 6;
                            packedCount++;
                            break;
                        }
                        // skip ids that are already packed
                        if ((int) (packed >>> slot * 6 & FLAG_MASK) == flag) {
                            break;
                        }
                        slot++;
                    }
                }
            }
            // An array with no supported ids packs to key 0, the same key as a null or empty
            // array, meaning no rows.
            key = packed | (long) packedCount << 60;
        } else {
            key = 0L;
        }
        long revision = current.updateCount;
        // Fast path: same selection, the same state object with the same updateCount, the same
        // settings, and a time that has not gone back and is before nextExpiry; only lastTime
        // moves.
        if (key == lastKey && current == lastState && revision == lastRevision
                && foreground == lastForeground && tolerance == lastTolerance
                && maxAge == lastMaxAge && time >= lastTime && time < nextExpiry) {
            lastTime = time;
            return cachedGroup;
        }
        // 0: background, 1: no update yet, 2: recent update, 3: old update
        int level;
        if (!foreground) {
            level = 0;
        } else {
            // The level depends only on the position timestamp, not on the per-row timestamps; an
            // age equal to maxAge still counts as recent.
            long updated = current.status.positionTime;
            if (updated <= 0L) {
                level = 1;
            } else if ((time < updated ? Long.MAX_VALUE : time - updated) <= maxAge) {
                level = 2;
            } else {
                level = 3;
            }
        }
        int rowCount = (int) (key >>> 60 & 0xfL);
        // FNV-1a style hash over everything the rows are built from
        long hash = (0xcbf29ce484222325L ^ level) * 1099511628211L;
        long expiry;
        // Only level 2 changes on its own over time, turning into 3 at positionTime + maxAge + 1;
        // the comparison against 9223372036854775806 minus maxAge keeps that sum from overflowing.
        if (level != 2) {
            expiry = Long.MAX_VALUE;
        } else {
            long updated = current.status.positionTime;
            if (updated >= 9223372036854775806L - maxAge) {
                expiry = Long.MAX_VALUE;
            } else {
                expiry = updated + maxAge + 1L;
            }
            // Keeps the expiry from falling before the current time.
            if (expiry <= time) {
                expiry = time;
            }
        }
        // Each fresh row lowers the expiry to the moment it turns stale, updated + tolerance + 1,
        // with the same overflow guard; for example a depth updated at 10000 with tolerance 5000
        // caps the expiry at 15001.
        for (int index = 0; index < rowCount; index++) {
            int flag = (int) (key >>> index * 6 & FLAG_MASK);
            double value = rawDoubleValue(current, flag);
            long updated = rawLongValue(current, flag);
            int status = validate(flag, value, updated, time, level, tolerance);
            // Folds each row's id, value bits, timestamp and status into the hash in row order, so
            // a change to any of them changes the hash.
            hash = ((((hash ^ flag) * 1099511628211L ^ Double.doubleToLongBits(value)) * 1099511628211L
                    ^ updated) * 1099511628211L ^ status) * 1099511628211L;
            if (status == VALUE_OK) {
                expiry = Math.min(expiry,
                        updated >= 9223372036854775806L - tolerance ? Long.MAX_VALUE : updated + tolerance + 1L);
            }
        }
        // Rows are rebuilt only when the selection or the hash differs; otherwise cachedGroup is
        // kept even though the state or time changed, and only the fields below are refreshed.
        if (key != lastKey || hash != lastHash) {
            IndexedHeap[] rows = new IndexedHeap[rowCount];
            for (int index = 0; index < rowCount; index++) {
                int flag = (int) (key >>> index * 6 & FLAG_MASK);
                double value = rawDoubleValue(current, flag);
                int status = validate(flag, value, rawLongValue(current, flag), time, level, tolerance);
                String label = labelFor(flag);
                String text;
                // Invalid values show a dash; stale values still show their number and differ only
                // by the row status.
                if (status == VALUE_INVALID) {
                    text = "\u2014";
                } else if (flag != 8 && flag != 15 && flag != 11 && flag != 12) {
                    if (flag == 18 || flag == 19) {
                        text = value < 10.0 ? formatScaled(value, 2) : formatScaled(value, 1);
                    } else {
                        switch (flag) {
                            case 1:
                            case 2:
                            case 3:
                                text = value < 100.0 ? formatScaled(value, 1) : formatScaled(value, 0);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                text = formatScaled(value, 1);
                                break;
                            default:
                                text = formatScaled(value, 0);
                                break;
                        }
                    }
                } else {
                    text = formatScaled(value, 1);
                }
                String unit;
                // Each id has a fixed unit; ids 20 and 21 fall to the empty default.
                switch (flag) {
                    case 1:
                    case 2:
                    case 3:
                        unit = "м";
                        break;
                    case 4:
                    case 15:
                        unit = "°C";
                        break;
                    case 5:
                    case 6:
                    case 8:
                        unit = "уз";
                        break;
                    case 7:
                    case 9:
                    case 13:
                        unit = "°";
                        break;
                    case 10:
                        unit = "об/мин";
                        break;
                    case 11:
                        unit = "В";
                        break;
                    case 12:
                        unit = "А";
                        break;
                    case 14:
                        unit = "гПа";
                        break;
                    case 16:
                        unit = "%";
                        break;
                    case 17:
                        unit = "°/мин";
                        break;
                    case 18:
                    case 19:
                        unit = "м. мили";
                        break;
                    default:
                        unit = "";
                        break;
                }
                rows[index] = new IndexedHeap(label, text, unit, status);
            }
            // lastHash changes only together with a new group, so the hash always describes the
            // rows being returned.
            cachedGroup = new ReadingGroup(rows, level);
            lastHash = hash;
        }
        // All inputs and the new expiry are stored even when the rows were kept, so the next call
        // compares against this one.
        lastKey = key;
        lastState = current;
        lastRevision = revision;
        lastForeground = foreground;
        lastTolerance = tolerance;
        lastMaxAge = maxAge;
        nextExpiry = expiry;
        lastTime = time;
        return cachedGroup;
    }
}
