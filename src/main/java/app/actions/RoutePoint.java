/*
 * Immutable triple of type, name and description, where a null description becomes empty;
 * isDetailed is true only for type 4 with non-empty text.
 */
package app.actions;

public final class RoutePoint {
    public final int type;
    public final String name;
    public final String description;

    public RoutePoint(int type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description == null ? "" : description;
    }

    public final boolean isDetailed() {
        return type == 4
                && description.length() > 0;
    }
}
