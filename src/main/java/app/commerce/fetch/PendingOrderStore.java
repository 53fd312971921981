/*
 * Keeps one pending order UUID, plus the wall-clock time it was saved, in a private
 * SharedPreferences file, and returns it only while it is canonical and less than a day old.
 * savePendingOrder writes both keys with a blocking commit, and getPendingOrderId checks them and
 * clears the file on any mismatch. The typed getters read through readEntry and decode with
 * GeoUtils/ParsedValue. They then remove values that fail decoding or rewrite values flagged as
 * changed. Their writes use apply() and ignore runtime errors. Only the order methods and clear
 * are synchronized.
 */
package app.commerce.fetch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import app.geo.GeoUtils;
import app.geo.ParsedValue;
import app.geo.Result;
import ru.lordevio.navigation.commerce.CommerceActivity;

/**
 * Stores the pending order UUID with its creation time, and offers typed preference reads that
 * repair or drop malformed stored values.
 */
public final class PendingOrderStore {
    private static final String PREFERENCES = "commercial.pending.order.v1";
    private static final String ORDER_ID = "order_id";
    private static final String CREATED_AT = "created_at";
    /**
     * 24 × 60 × 60 × 1,000 = 86,400,000 ms, so an order saved longer ago than this is discarded on
     * read.
     */
    private static final long MAXIMUM_PENDING_AGE_MS = 24L * 60L * 60L * 1_000L;
    public final SharedPreferences preferences;

    /**
     * Opens the file through the application context, and the store keeps only the
     * SharedPreferences, not the activity.
     */
    public PendingOrderStore(@NonNull CommerceActivity activity) {
        preferences = activity.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public PendingOrderStore(@NonNull SharedPreferences preferences) {
        // @NonNull is not enforced at runtime, so a null is rejected here rather than failing
        // later on the first read or write.
        if (preferences == null) throw new IllegalArgumentException("preferences == null");
        this.preferences = preferences;
    }

    public synchronized void savePendingOrder(@NonNull String orderId)
            throws IOException {
        // Validating first means a malformed id throws IOException before anything is written.
        String canonical = parseOrderId(orderId);
        // commit() blocks and reports success, so a failed disk write surfaces as IOException
        // instead of passing unnoticed.
        if (!preferences.edit().putString(ORDER_ID, canonical)
                .putLong(CREATED_AT, System.currentTimeMillis()).commit()) {
            throw new IOException("Cannot persist pending payment");
        }
    }

    public synchronized @Nullable String getPendingOrderId() {
        String raw = preferences.getString(ORDER_ID, null);
        long createdAt = preferences.getLong(CREATED_AT, 0L);
        long now = System.currentTimeMillis();
        // A missing id, a missing or non-positive timestamp, a timestamp in the future, or one
        // past the limit all count as stale. Example: saved at 1,000 and read at 86,401,001 gives
        // an age of 86,400,001 ms, just over the limit.
        if (raw == null || createdAt <= 0L
                || now < createdAt
                || now - createdAt > MAXIMUM_PENDING_AGE_MS) {
            // clear() empties the whole preferences file, so keys written by the typed getters and
            // put methods are dropped too.
            clear();
            return null;
        }
        try {
            // The stored text is checked again because it may have changed since it was saved; a
            // failure clears the file just as expiry does.
            return parseOrderId(raw);
        } catch (IOException ignored) {
            clear();
            return null;
        }
    }

    public int getInt(int fallback, String key) {
        Result entry = readEntry(key);
        // The integer decoder gets presence, raw value and fallback. When its write flag is set,
        // an invalid entry is removed and a valid but changed one is stored back as an int.
        ParsedValue result = GeoUtils.parseIntegerResult(entry.ok, entry.value, fallback, false);
        if (result.write) {
            if (!result.valid) remove(key);
            else if (!result.unchanged) putInt((Integer) result.value, key);
        }
        return (Integer) result.value;
    }

    public static @NonNull String parseOrderId(String value) throws IOException {
        try {
            // UUID.fromString also accepts loose forms such as short groups, and comparing its
            // canonical string with the lower-cased input rejects those. Uppercase input passes
            // and is returned in lower case. A null value fails inside the try and also becomes
            // IOException.
            String canonical = UUID.fromString(value).toString();
            if (!canonical.equals(value.toLowerCase())) {
                throw new IllegalArgumentException();
            }
            return canonical;
        } catch (Exception invalid) {
            throw new IOException("Order identity is invalid", invalid);
        }
    }

    public String getString(String key, String fallback) {
        Result result = readEntry(key);
        ParsedValue decoded;
        if (!result.ok) {
            decoded = new ParsedValue(fallback, false, true, false);
        } else if (result.value instanceof String) {
            decoded = new ParsedValue(result.value, true, true, true);
        } else {
            // Any value that is not a String is replaced by the fallback through the
            // invalid-result path.
            decoded = GeoUtils.invalidResult(fallback);
        }
        if (decoded.write && !decoded.valid) {
            remove(key);
        }
        return (String) decoded.value;
    }

    public boolean getBoolean(String key, boolean fallback) {
        Result result = readEntry(key);
        ParsedValue decoded;
        // Numbers 0/1 and "true"/"false" text are accepted and rewritten as booleans.
        if (!result.ok) {
            decoded = new ParsedValue(fallback, false, true, false);
        } else if (result.value instanceof Boolean) {
            decoded = new ParsedValue(result.value, true, true, true);
        } else if (result.value instanceof Byte || result.value instanceof Short
                || result.value instanceof Integer || result.value instanceof Long) {
            long number = ((Number) result.value).longValue();
            // Only exactly 0 or 1 convert. A stored Integer 1 becomes true and is written back as
            // a Boolean, while 2 falls back.
            decoded = (number == 0L || number == 1L)
                    ? GeoUtils.wrapValid(number == 1L) : GeoUtils.invalidResult(fallback);
        } else if (result.value instanceof Float || result.value instanceof Double) {
            double number = ((Number) result.value).doubleValue();
            // 1.0 maps to true, while 0.5 falls back.
            decoded = Double.isFinite(number) && (number == 0D || number == 1D)
                    ? GeoUtils.wrapValid(number == 1D) : GeoUtils.invalidResult(fallback);
        } else if (result.value instanceof String) {
            // Trimming and the case-insensitive match mean " TRUE " reads as true and is stored
            // back as a Boolean.
            String text = ((String) result.value).trim();
            if ("true".equalsIgnoreCase(text)) decoded = GeoUtils.wrapValid(true);
            else if ("false".equalsIgnoreCase(text))
                decoded = GeoUtils.wrapValid(false);
            else decoded = GeoUtils.invalidResult(fallback);
        } else {
            decoded = GeoUtils.invalidResult(fallback);
        }
        if (decoded.write) {
            if (!decoded.valid) {
                remove(key);
            } else if (!decoded.unchanged) {
                try {
                    // A runtime failure here is ignored and the converted value is still returned,
                    // so the conversion simply happens again on the next read.
                    preferences.edit().putBoolean(key, (Boolean) decoded.value).apply();
                } catch (RuntimeException ignored) {
                }
            }
        }
        return (Boolean) decoded.value;
    }

    public int getClampedInt(int fallback, int min, int max, String key) {
        int parsed = getInt(fallback, key);
        // If min exceeds max the result is always min. Example: min 1, max 10 and stored 42 give
        // 10, which is also written back.
        int clamped = Math.max(min, Math.min(max, parsed));
        if (clamped != parsed) putInt(clamped, key);
        return clamped;
    }

    public int getIntIn(String key, int fallback, int... allowed) {
        // Example: with allowed {1, 2, 4} and stored 3, the fallback is stored and returned. With
        // no allowed values, every call stores the fallback.
        int stored = getInt(fallback, key);
        for (int allowedValue : allowed) {
            if (stored == allowedValue) return stored;
        }
        putInt(fallback, key);
        return fallback;
    }

    public float getClampedFloat(String key, float fallback, float min, float max) {
        float parsed = getFloat(key, fallback);
        float clamped = Math.max(min, Math.min(max, parsed));
        // Example: range 0.5 to 2.0 with stored 3.5 returns 2.0 and writes it back.
        if (Float.compare(clamped, parsed) != 0) putFloat(key, clamped);
        return clamped;
    }

    public int getIntUpTo(int maximum, String key) {
        Result entry = readEntry(key);
        // Any result that is not valid or lies outside 0..maximum removes the key and reads as 0.
        // For example, maximum 5 with stored 7 gives 0, not 5 as a clamp would.
        ParsedValue result = GeoUtils.parseIntegerResult(entry.ok, entry.value, 0, true);
        if (result.valid) {
            int value = (Integer) result.value;
            if (value >= 0 && value <= maximum)
                return value;
        }
        remove(key);
        return 0;
    }

    public float getFloat(String key, float fallback) {
        Result result = readEntry(key);
        ParsedValue decoded;
        if (!result.ok) {
            decoded = new ParsedValue(fallback, false, true, false);
        } else if (result.value instanceof Float) {
            float number = (Float) result.value;
            decoded = Float.isFinite(number)
                    ? new ParsedValue(number, true, true, true)
                    : GeoUtils.invalidResult(fallback);
        } else {
            // Values that are not Floats must also stay finite after narrowing. A stored Double
            // 1e300 is finite, but its floatValue is infinity, so it falls back.
            Double number = GeoUtils.asFiniteDouble(result.value);
            decoded = number == null
                    ? GeoUtils.invalidResult(fallback)
                    : (Float.isFinite(number.floatValue())
                    ? GeoUtils.wrapValid(number.floatValue())
                    : GeoUtils.invalidResult(fallback));
        }
        if (decoded.write) {
            if (!decoded.valid) remove(key);
            else if (!decoded.unchanged) putFloat(key, (Float) decoded.value);
        }
        return (Float) decoded.value;
    }

    /**
     * The write helpers use apply() and drop runtime errors. putInt takes the value before the
     * key, while putFloat and putString take the key first.
     */
    public void putFloat(String key, float value) {
        try {
            preferences.edit().putFloat(key, value).apply();
        } catch (RuntimeException ignored) {
        }
    }

    public void putString(String key, String value) {
        try {
            preferences.edit().putString(key, value).apply();
        } catch (RuntimeException ignored) {
        }
    }

    public void putInt(int value, String key) {
        try {
            preferences.edit().putInt(key, value).apply();
        } catch (RuntimeException ignored) {
        }
    }

    public void remove(String key) {
        try {
            preferences.edit().remove(key).apply();
        } catch (RuntimeException ignored) {
        }
    }

    public Result readEntry(String key) {
        Map<String, ?> all;
        try {
            // The getAll() snapshot lets containsKey tell a missing key apart from one stored with
            // another type. A runtime failure reads as an empty store, so every key then appears
            // missing.
            all = preferences.getAll();
        } catch (RuntimeException ignored) {
            all = Collections.emptyMap();
        }
        return all != null && all.containsKey(key) ? new Result(true, all.get(key))
                : Result.EMPTY;
    }

    public synchronized void clear() {
        // The blocking commit wipes every key in this file, and its result is not checked.
        preferences.edit().clear().commit();
    }
}
