/*
 * An immutable route instruction of type ROUTE, MESSAGE or CLEAR, with name, arrow and waypoint
 * lists, a pivot index, title texts, a start position, a bearing and an accuracy. The constructor
 * normalizes its inputs so that readers never see null lists or texts. The two factories build
 * message and cancellation instructions with fixed defaults.
 */
package app.route;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteInstruction {
    static final int ROUTE = 1;
    static final int MESSAGE = 2;
    static final int CLEAR = 3;

    public final int type;
    public final List primaryNames;
    public final List arrows;
    public final List secondaryNames;
    public final List waypoints;
    public final int pivotIndex;
    public final boolean isDirectional;
    public final String title;
    public final String subtitle;
    public final boolean isRecalculating;
    public final double startLatitude;
    public final double startLongitude;
    public final double startBearing;
    public final double accuracy;

    public RouteInstruction(int type, ArrayList list, List arrows, ArrayList secondaryNames,
                     int pivotIndex, boolean isDirectional, List waypoints,
                     String title, String subtitle, boolean isRecalculating,
                     double startLatitude, double startLongitude, double startBearing, double accuracy) {
        // A type of 0 is stored as MESSAGE; any other value is kept unchanged.
        this.type = type == 0 ? MESSAGE : type;
        // Null lists become Collections.EMPTY_LIST; non-null lists pass through the helpers'
        // unmodifiableCopy.
        this.primaryNames = list == null ? Collections.EMPTY_LIST : Helpers.unmodifiableCopy(list);
        this.arrows = arrows == null ? Collections.EMPTY_LIST : TextUtils2.unmodifiableCopy(arrows);
        this.secondaryNames = secondaryNames == null
                ? Collections.EMPTY_LIST : Helpers.unmodifiableCopy(secondaryNames);
        // The pivot is kept only when 0 <= pivotIndex < list.size() - 1, so it never points at the
        // last name. With three names, pivot 0 or 1 is kept and pivot 2 becomes -1; a null list
        // always gives -1.
        this.pivotIndex = pivotIndex < 0 || list == null || pivotIndex >= list.size() - 1
                ? -1 : pivotIndex;
        this.isDirectional = isDirectional;
        this.waypoints = waypoints == null ? Collections.EMPTY_LIST : TextUtils2.unmodifiableCopy(waypoints);
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.isRecalculating = isRecalculating;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.startBearing = startBearing;
        this.accuracy = accuracy;
    }

    /**
     * Builds a MESSAGE instruction with isRecalculating set, the given start position and
     * accuracy, and a bearing of 0.0.
     */
    public static RouteInstruction of(String title, String subtitle,
                               double startLatitude, double startLongitude, double accuracy) {
        return new RouteInstruction(MESSAGE, null, null, null, -1, false, null,
                title, subtitle, true, startLatitude, startLongitude, 0.0, accuracy);
    }

    /**
     * Builds a CLEAR instruction with a fixed title and the given subtitle; isRecalculating is
     * false.
     */
    public static RouteInstruction cancelled(String subtitle) {
        return new RouteInstruction(CLEAR, null, null, null, -1, false, null,
                "Расчет отменен", subtitle, false, 0.0, Double.NaN, 0.0, 0.0);
    }

    /**
     * True only for ROUTE instructions that carry at least two primary names.
     */
    public final boolean isComplexTurn() {
        return type == ROUTE && primaryNames.size() >= 2;
    }

    public final boolean hasTwoArrows() {
        return arrows.size() == 2;
    }
}
