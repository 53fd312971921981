package nav;

/**
 * Navigation settings arithmetic.
 */
public final class NavMath {

    // Cross-track full scale in meters: 50 when unset (0 or less), otherwise kept within 10..10000.
    public static int normalizeFullScale(int meters) {
        if (meters <= 0) {
            return 50;
        }
        return Math.max(10, Math.min(10000, meters));
    }
}
