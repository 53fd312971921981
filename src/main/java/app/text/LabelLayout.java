/*
 * Final, memberless class; it declares no fields or methods.
 */
package app.text;

public final class LabelLayout {
}
