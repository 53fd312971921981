/*
 * Provides static helpers that other classes call for small formatting and arithmetic steps.
 * Several join strings or ints in a StringBuilder and return its text, one maps values linearly,
 * one reads from the end of a list, one makes a read-only snapshot and one shifts a 1-based number
 * to 0-based. No method keeps state between calls.
 */
package app.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shared string, list and arithmetic helpers.
 */
public abstract class Helpers {

    /** The values 1 to 24 in order. */
    public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24};

    /** Linear map: {@code (value - origin) * scale + base}. */
    public static double lerp(double value, double origin, double scale, double base) {
        // Example: value 15, origin 10, scale 2 and base 100 give (15 - 10) * 2 + 100 = 110.
        return (value - origin) * scale + base;
    }

    /** Returns {@code list.get(size - distanceFromEnd)}. */
    public static Object getFromEnd(ArrayList<?> list, int distanceFromEnd) {
        // A distanceFromEnd of 1 returns the last element; 0, or a value larger than the size,
        // gives an index outside the list and get throws IndexOutOfBoundsException.
        return list.get(list.size() - distanceFromEnd);
    }

    public static String appendInt(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendFileName(File file, StringBuilder sb, String suffix) {
        // Appends to the caller's builder, so the added text stays in it after the returned string
        // is taken; appendTwo and appendThree behave the same way.
        sb.append(file.getName()).append(suffix);
        return sb.toString();
    }

    public static String concat(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a).append(b);
        return sb.toString();
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        sb.append(a).append(b).append(c);
        return sb.toString();
    }

    public static StringBuilder buildString(String a, int b, String c, int d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder newBuilder(String dir, String name) {
        return new StringBuilder().append(dir).append(name);
    }

    /** Unmodifiable view of a copy of the list. */
    public static List unmodifiableCopy(ArrayList copy) {
        // The copy is taken first, so later changes to the passed list do not show in the returned
        // view.
        return Collections.unmodifiableList(new ArrayList<>(copy));
    }

    public static void appendFormatted(Locale locale, String fmt, Object[] args, StringBuilder sb, String tail) {
        sb.append(String.format(locale, fmt, args)).append(tail);
    }

    /** Maps a 1-based value to 0-based; 0 throws a NullPointerException. */
    public static int toZeroBased(int oneBased) {
        if (oneBased == 0) {
            throw null;
        }
        // Example: 5 becomes 4; negative values are not rejected, so -1 becomes -2.
        return oneBased - 1;
    }

}
