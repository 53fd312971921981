/*
 * Immutable holder of an int kind and a latitude/longitude box given by its minimum and maximum
 * corners; values are stored without checking their order.
 */
package app.route;

public final class RouteBounds {
    public final int kind;
    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;

    public RouteBounds(int kind, double minLatitude, double minLongitude,
                double maxLatitude, double maxLongitude) {
        this.kind = kind;
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }
}
