/*
 * Declares a final class in the util package with no fields or methods.
 */
package util;

public final class Listener {
}
