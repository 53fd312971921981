/*
 * Immutable record of a named, weighted entry with a path, a count, hidden and enabled flags and
 * its own item list. The constructor copies the given list, or starts an empty one on null. of()
 * builds a disabled entry with no items.
 */
package app.route;

import java.util.ArrayList;

public final class Descriptor {
    public final boolean enabled;
    public final String name;
    public final String path;
    public final double weight;
    public final int count;
    public final boolean hidden;
    public final ArrayList items;

    public Descriptor(boolean enabled, String name, String path, double weight, int count,
            boolean hidden, ArrayList items) {
        this.enabled = enabled;
        this.name = name;
        this.path = path;
        this.weight = weight;
        this.count = count;
        this.hidden = hidden;
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public static Descriptor of(String name, String path, double weight, int count, boolean hidden) {
        return new Descriptor(false, name, path, weight, count, hidden, null);
    }
}
