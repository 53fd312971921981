/*
 * Final, memberless class; its instances carry no state.
 */
package app.gauge;

public final class FrameState {
}
