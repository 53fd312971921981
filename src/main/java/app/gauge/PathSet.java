/*
 * Immutable holder of four lists: points, lines, areas and markers. Each null argument becomes an
 * empty list, and each other one is passed through TextUtils2.unmodifiableCopy. EMPTY is a shared
 * instance whose four lists are all empty.
 */
package app.gauge;

import app.route.TextUtils2;
import java.util.Collections;
import java.util.List;

public final class PathSet {

    public static final PathSet EMPTY = new PathSet(Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    public final List points;
    public final List lines;
    public final List areas;
    public final List markers;

    public PathSet(List points, List lines, List areas, List markers) {
        this.points = points == null? Collections.EMPTY_LIST: TextUtils2.unmodifiableCopy(points);
        this.lines = lines == null? Collections.EMPTY_LIST: TextUtils2.unmodifiableCopy(lines);
        this.areas = areas == null? Collections.EMPTY_LIST: TextUtils2.unmodifiableCopy(areas);
        this.markers = markers == null? Collections.EMPTY_LIST: TextUtils2.unmodifiableCopy(markers);
    }

}
