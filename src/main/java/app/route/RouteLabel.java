/*
 * Holds one label with its rank, tag and visible and required flags.
 */
package app.route;

public final class RouteLabel {
   public final String label;
   public final int rank;
   public final boolean required;
   public final boolean visible;
   public final String tag;

   public RouteLabel(boolean visible, String label, String tag, int rank, boolean required) {
      this.visible = visible;
      // A null label becomes empty so label is never null; tag may stay null.
      this.label = label != null ? label : "";
      this.tag = tag;
      this.rank = rank;
      this.required = required;
   }
}
