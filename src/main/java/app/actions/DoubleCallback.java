/*
 * Single-method callback that receives one double value.
 */
package app.actions;

public interface DoubleCallback {
    void onValue(double value);
}
