/*
 * Carries a 16-bit code; EMPTY and NONE both have code 0 but are separate instances, so identity
 * comparison tells them apart.
 */
package app.chart;

import java.util.Arrays;

public final class Marker {
    public static final Marker EMPTY = new Marker(0, new int[0]);

    public static final Marker NONE = new Marker(0, new int[0]);

    public final int code;

    public Marker(int flags, int[] bytes) {
        this.code = flags & 65535;
        Arrays.copyOf(bytes, bytes.length);
    }
}
