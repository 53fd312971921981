/*
 * Immutable route alert built through small factory methods. The constructor normalises its inputs
 * so that no field is ever null.
 */
package app.route;

import java.util.Collections;
import java.util.List;

public final class NavAlert {

    public final int code;
    public final List items;
    public final String message;
    public final String detail;
    public final int index;
    public final double value;

    public NavAlert(int code, List items, String message, String detail, int index, double value) {
        // Code 0 is replaced by 5, the same code that createDefault uses.
        this.code = code == 0 ? 5 : code;
        // A non-null list is copied into an unmodifiable snapshot, so later changes to the
        // caller's list do not show here.
        this.items =
                items == null
                        ? Collections.EMPTY_LIST
                        : TextUtils2.unmodifiableCopy(items);
        this.message = message == null ? "" : message;
        this.detail = detail == null ? "" : detail;
        this.index = index;
        this.value = value;
    }

    /**
     * Index -1 and a NaN value are the defaults these factories use when there is no index or
     * value.
     */
    public static NavAlert routeCancelled(String warning) {
        return create(4, "Проверка маршрута отменена", warning, -1, Double.NaN);
    }

    public static NavAlert create(int code, String message, String detail, int index, double value) {
        return new NavAlert(code, null, message, detail, index, value);
    }

    public static NavAlert createDefault(String message, String detail) {
        return create(5, message, detail, -1, Double.NaN);
    }

    /**
     * Only code 1 counts as a warning.
     */
    public final boolean isWarning() {
        return code == 1;
    }
}
