/*
 * Stateless helpers: builders that append fixed sequences of values, code-to-name lookups that
 * throw on unknown codes, an unmodifiable list snapshot, and a setter that makes a Path a single
 * line segment.
 */
package app.route;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TextUtils2 {

    /**
     * new StringBuilder(String) throws NullPointerException when text1 is null, while a null in
     * any later position appends the text "null".
     */
    public static StringBuilder concatStrings(
            String text1, String text2, String text3, String text4, String text5) {
        return new StringBuilder(text1).append(text2).append(text3).append(text4).append(text5);
    }

    /**
     * Only 1 and 2 have names, and any other value throws NullPointerException rather than
     * returning a fallback.
     */
    public static String layerName(int layer) {
        switch (layer) {
            case 1:
                return "BASE";
            case 2:
                return "BATHYMETRY";
            default:
                throw new NullPointerException();
        }
    }

    /**
     * The list is copied first, so the result stays fixed when the source list changes. A null
     * list throws.
     */
    public static List unmodifiableCopy(List list) {
        return Collections.unmodifiableList(new ArrayList(list));
    }

    /**
     * Codes 1 to 24 map to names. Zero, negative values and anything above 24 throw
     * NullPointerException.
     */
    public static String errorName(int code) {
        switch (code) {
            case 1:
                return "NONE";
            case 2:
                return "WIFI_UNAVAILABLE";
            case 3:
                return "WIFI_ROUTE_UNAVAILABLE";
            case 4:
                return "NAME_NOT_FOUND_ON_WIFI";
            case 5:
                return "ENDPOINT_NOT_ON_LINK";
            case 6:
                return "MULTICAST_GROUP_INVALID";
            case 7:
                return "WIFI_INTERFACE_UNAVAILABLE";
            case 8:
                return "MULTICAST_LOCK_FAILED";
            case 9:
                return "PERMISSION_DENIED";
            case 10:
                return "NETWORK_SOCKET_BIND_FAILED";
            case 11:
                return "LOCAL_SOCKET_BIND_FAILED";
            case 12:
                return "MULTICAST_SOCKET_CONFIG_FAILED";
            case 13:
                return "MULTICAST_JOIN_FAILED";
            case 14:
                return "SOCKET_OPEN_FAILED";
            case 15:
                return "RECEIVE_FAILED";
            case 16:
                return "INTERNAL_FAILED";
            case 17:
                return "SEND_DESTINATION_MISSING";
            case 18:
                return "SEND_REJECTED_SIZE";
            case 19:
                return "SEND_REJECTED_ENDPOINT";
            case 20:
                return "SEND_FAILED";
            case 21:
                return "DATAGRAM_REJECTED_SIZE";
            case 22:
                return "DATAGRAM_REJECTED_SOURCE";
            case 23:
                return "BACKPRESSURE_DROP";
            case 24:
                return "LISTENER_FAILED";
            default:
                throw new NullPointerException();
        }
    }

    /**
     * rewind clears earlier contours but keeps the Path's internal storage, leaving exactly one
     * straight segment from the first point to the second.
     */
    public static void setLine(Path out, float fromX, float fromY, float toX, float toY) {
        out.rewind();
        out.moveTo(fromX, fromY);
        out.lineTo(toX, toY);
    }

    /**
     * This helper and the three after it append their four arguments in declared parameter order,
     * whatever the parameter names suggest. Ints are written in decimal and a null String appends
     * "null".
     */
    public static void appendStringInts(
            StringBuilder sb, String to, int value, String from, int max) {
        sb.append(to);
        sb.append(value);
        sb.append(from);
        sb.append(max);
    }

    public static void appendInts(StringBuilder sb, int value, String to, int from, String max) {
        sb.append(value);
        sb.append(to);
        sb.append(from);
        sb.append(max);
    }

    public static void appendStrings(
            StringBuilder sb, String to, String from, String value, String max) {
        sb.append(to);
        sb.append(from);
        sb.append(value);
        sb.append(max);
    }

    public static void appendIntStrings(
            StringBuilder sb, int to, String from, String value, String max) {
        sb.append(to);
        sb.append(from);
        sb.append(value);
        sb.append(max);
    }

    /**
     * Both ints are written as unsigned lowercase hex, so -1 becomes "ffffffff". The strings go
     * between them unchanged.
     */
    public static void appendHex(int value, StringBuilder out, String digits, int kind, String suffix) {
        out.append(Integer.toHexString(value));
        out.append(digits);
        out.append(Integer.toHexString(kind));
        out.append(suffix);
    }
}
