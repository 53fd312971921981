/*
 * One handler type whose kind code picks what it does: getSummary returns the row's label text,
 * and onValue stores an edited number into the activity. apply clears the current route, refreshes
 * the map and hides the panel regardless of kind.
 */
package app.actions;

import java.util.Collections;

import ru.lordevio.navigation.MainActivity;

public final class SettingsItemHandler implements LabelProvider, DoubleCallback, IndexCallback {
   public final int kind;
   public final MainActivity activity;

   public SettingsItemHandler(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public void apply(int index) {
      MainActivity activity = this.activity;
      activity.route.clearRoute();
      activity.refreshMapView();
      activity.setPanelVisible(false);
   }

   @Override
   public void onValue(double value) {
      switch(this.kind) {
      // Kind 2 stores the value directly; every other kind updates centerLat and accuracyMeters
      // together.
      case 2:
         this.activity.accuracy = value;
         return;
      default:
         MainActivity activity = this.activity;
         // Keep the half ratio if it was still at its default relation.
         boolean wasHalf = Math.abs(activity.accuracyMeters - activity.centerLat * 0.5) < 0.01;
         activity.centerLat = value;
         // Example: centerLat 10 and accuracyMeters 5 count as half, so a new value of 20 gives
         // 10; with accuracyMeters 3 and a new value of 2, the result is capped at 2.
         activity.accuracyMeters = wasHalf ? value * 0.5 : Math.min(activity.accuracyMeters, value);
      }
   }

   @Override
   public String getSummary() {
      String selectedLabel = "Выбрано";
      String expandLabel = "Развернуть";
      MainActivity activity = this.activity;
      switch(this.kind) {
      case 0:
         return MainActivity.getVisibilityLabel(activity.route.routesEnabled);
      case 1:
         return activity.describeShownTracks();
      case 3:
         // Id 0 in the enabled set yields the plain selected label instead of a description.
         return !activity.enabledPoiIds.contains(Long.valueOf(0L)) ? activity.describeRoute() : selectedLabel;
      case 4:
         return !activity.enabledTrackIds.contains(Long.valueOf(0L)) ? activity.describeTrack() : selectedLabel;
      case 5:
         return activity.formatShownCount();
      case 9:
         // Kinds 9 and 10 show an expand or collapse word followed by the number of tracks or
         // routes.
         return new StringBuilder().append(activity.altSettings ? "Свернуть" : expandLabel).append(", ").append(Collections.unmodifiableList(activity.route.tracks).size()).append(" шт.").toString();
      case 10:
         return new StringBuilder().append(activity.isAnchorSet ? "Свернуть" : expandLabel).append(", ").append(Collections.unmodifiableList(activity.route.routes).size()).append(" шт.").toString();
      case 13:
         return activity.route.mode == 3 ? "Включено: касайтесь нужных мест на карте" : "Выключено";
      default:
         return activity.describeRoute();
      }
   }
}
