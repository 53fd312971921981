/*
 * Supplies the summary text shown for a settings row.
 */
package app.actions;

public interface LabelProvider {
   String getSummary();
}
