/*
 * Declares a final class in the track package with no fields or methods.
 */
package track;

public final class TrackLayer {
}
