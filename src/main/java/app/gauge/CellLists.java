/*
 * Four public, untyped, mutable lists that callers fill; the class itself has no behaviour.
 */
package app.gauge;

import java.util.ArrayList;

public final class CellLists {

    public final ArrayList cells = new ArrayList<>();
    public final ArrayList borders = new ArrayList<>();
    public final ArrayList paths = new ArrayList<>();
    public final ArrayList labels = new ArrayList<>();
}
