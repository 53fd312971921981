/*
 * Final class with no declared members; it cannot be subclassed.
 */
package app.data;

public final class DataSource {
}
