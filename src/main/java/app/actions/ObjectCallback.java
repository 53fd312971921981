/*
 * Single-method callback that receives one NavAlert result.
 */
package app.actions;

import app.route.NavAlert;

public interface ObjectCallback {
    void onResult(NavAlert value);
}
