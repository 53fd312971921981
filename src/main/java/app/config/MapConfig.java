/*
 * Final class with no declared members, so its instances carry no state.
 */
package app.config;

public final class MapConfig {
}
