/*
 * Snaps requested recording intervals to fixed steps (30, 60, 120 or 300 seconds, and 25, 50, 100
 * or 250 meters) by binary search over the sorted tables. The two static methods don't touch the
 * instance fields.
 */
package app.track;

public final class IntervalSnapper {

    public static final int[] timeSteps = {30, 60, 120, 300};
    public static final int[] distanceSteps = {25, 50, 100, 250};

    public boolean active;
    public boolean fixed;
    public int level;
    public long pendingDistance;
    public long lastDistance;
    public long lastTime;
    public boolean hasPending;

    // Returns the allowed step closest to the value; ties go to the lower step.
    public static int nearestTimeInterval(int seconds) {
        if (seconds <= 0) {
            return 120;
        }
        int idx = 0;
        int hi = 3;
        // The expression idx + hi >>> 1 parses as (idx + hi) >>> 1. On a miss, idx ends at the
        // first step above the value: 90 gives idx 2, between 60 and 120, and the 30-versus-30 tie
        // returns 60.
        while (idx <= hi) {
            int mid = idx + hi >>> 1;
            int value = timeSteps[mid];
            if (value < seconds) {
                idx = mid + 1;
            } else if (value > seconds) {
                hi = mid - 1;
            } else {
                return value;
            }
        }
        // Values below the first step clamp to it and values above the last step clamp to it. The
        // bounds 3 and 4 assume a table of four steps.
        if (idx <= 0) {
            return timeSteps[0];
        }
        if (idx >= 4) {
            return timeSteps[3];
        }
        int lower = timeSteps[idx - 1];
        int upper = timeSteps[idx];
        return seconds - lower <= upper - seconds ? lower : upper;
    }

    // Returns the allowed step closest to the value; ties go to the lower step.
    public static int nearestDistanceInterval(int meters) {
        // Non-positive distances default to 100 meters. For example, 175 lies 75 from both 100 and
        // 250, so 100 is returned.
        if (meters <= 0) {
            return 100;
        }
        int idx = 0;
        int hi = 3;
        while (idx <= hi) {
            int mid = idx + hi >>> 1;
            int value = distanceSteps[mid];
            if (value < meters) {
                idx = mid + 1;
            } else if (value > meters) {
                hi = mid - 1;
            } else {
                return value;
            }
        }
        if (idx <= 0) {
            return distanceSteps[0];
        }
        if (idx >= 4) {
            return distanceSteps[3];
        }
        int lower = distanceSteps[idx - 1];
        int upper = distanceSteps[idx];
        return meters - lower <= upper - meters ? lower : upper;
    }
}
