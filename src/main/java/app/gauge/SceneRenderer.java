/*
 * Final, memberless class; its instances carry no data.
 */
package app.gauge;

public final class SceneRenderer {
}
