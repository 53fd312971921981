/*
 * Point hazard with a kind, position, radius and label. It includes a rule for which hazards block
 * a route and a key shared by hazards of the same kind at nearly the same spot.
 */
package app.route;

import java.util.Locale;

public final class Hazard {

    public final HazardType kind;
    public final double x;
    public final double y;
    public final double radius;
    public final String label;

    public Hazard(HazardType kind, double x, double y, double radius, String label) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        // A NaN or infinite radius falls back to 50, and a negative radius becomes 0.
        this.radius = Double.isNaN(radius) || Double.isInfinite(radius) ? 50.0 : Math.max(0.0, radius);
        this.label = label == null ? "" : label;
    }

    public final boolean isValid() {
        if (!hasFiniteCoordinates()) return false;
        return true;
    }

    public final boolean hasFiniteCoordinates() {
        return !Double.isNaN(x)
                && !Double.isInfinite(x)
                && !Double.isNaN(y)
                && !Double.isInfinite(y);
    }

    // Decided by the declaration position of the hazard type.
    public static boolean isBlocking(HazardType kind, String label) {
        // Because the switch uses ordinal(), reordering or inserting HazardType constants changes
        // which kinds block, and a null kind throws NullPointerException. Kinds at ordinals 7 and
        // 9 block only when the upper-cased label contains one of the listed markers, so the match
        // ignores case.
        switch (kind.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                return true;
            case 7:
                String b = label == null ? "" : label.toUpperCase(Locale.US);
                return b.contains("MORFAC_SMALL_7")
                        || b.contains("BOYMOR")
                        || b.contains("MOORING_BUOY")
                        || b.contains("MOORINGBUOY");
            case 9:
                String p = label == null ? "" : label.toUpperCase(Locale.US);
                return p.contains("SMCFAC_8") || p.contains("PONTOON") || p.contains("PONTON");
            default:
                return false;
        }
    }

    public final String key() {
        // Coordinates are quantised to quarter units. For example, x = 10.1 gives round(40.4) = 40
        // and x = 10.2 gives round(40.8) = 41. Only hazards of one kind that fall in the same
        // quarter step share a key.
        long qx = Math.round(x * 4.0), qy = Math.round(y * 4.0);
        return kind.name() + ":" + qx + ":" + qy;
    }
}
