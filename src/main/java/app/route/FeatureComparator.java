/*
 * Orders Bounds by RouteGrid.heuristic toward a fixed target cell, smallest estimate first.
 */
package app.route;

import java.util.Comparator;

public final class FeatureComparator implements Comparator {
   /**
    * Target column and row passed to the heuristic for every comparison.
    */
   public final int endCol;
   public final int endRow;

   public FeatureComparator(int endCol, int endRow) {
      this.endCol = endCol;
      this.endRow = endRow;
   }

   @Override
   public final int compare(Object first, Object second) {
      Bounds firstBounds = (Bounds) first;
      Bounds secondBounds = (Bounds) second;
      int first_heuristic = RouteGrid.heuristic(firstBounds, this.endCol, this.endRow);
      int second_heuristic = RouteGrid.heuristic(secondBounds, this.endCol, this.endRow);

      // Integer.compare avoids the overflow that subtracting two large heuristics could cause.
      return Integer.compare(first_heuristic, second_heuristic);
   }
}
