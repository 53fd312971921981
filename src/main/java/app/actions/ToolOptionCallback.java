/*
 * Acts as both a summary provider and an index-choice receiver for a tool or settings row, with
 * kind choosing the behaviour. In apply, kind 2 ends a measurement. Kind 3 starts a ruler from the
 * vessel (choice 0) or from a tapped point. Kind 4 starts picking a destination on the map (choice
 * 0) or opens saved points. Every other kind opens depth settings. getSummary turns activity and
 * display-setting fields into labels, first clamping out-of-range modes and indexes to defaults.
 */
package app.actions;

import android.widget.Toast;

import app.chart.RenderOptions;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.track.IntervalSnapper;
import app.track.NavigationJournal;
import app.track.SpeedState;
import ru.lordevio.navigation.MainActivity;

public final class ToolOptionCallback implements LabelProvider, IndexCallback {
  public final MainActivity activity;
  public final int kind;

  
  public ToolOptionCallback(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void apply(int choice) {
    switch (kind) {
    case 2:
      // The journal's measure state is cleared before the redraw and before the panel is hidden.
      activity.route.clearMeasure();
      Toast.makeText(activity, "Измерение завершено", 0).show();
      activity.refreshMapView();
      activity.setPanelVisible(false);
      return;
    case 3:
      if (choice == 0) {
        // Choice 0 needs the vessel position from anchorState. A missing state or sensor point
        // ends with a long toast, leaving the journal, map and panel untouched.
        SpeedState anchorState = activity.anchorState;
        LatLng point = anchorState == null ? null : anchorState.sensor;
        if (point == null) {
          Toast.makeText(activity, "Значок судна ещё не установлен", 1).show();
          return;
        } else {
          NavigationJournal journal = activity.route;
          // The journal is cleared first and then seeded with the vessel point, both as start
          // point and as the first measure point, before mode 2 is set.
          journal.clearMeasure();
          journal.startPoint = point;
          journal.keepFirst = true;
          journal.measurePoints.add(point);
          journal.mode = 2;
          Toast.makeText(activity, "Линейка начата от судна. Касайтесь следующих точек.", 1).show();
        }
      } else {
        NavigationJournal journal = activity.route;
        journal.clearMeasure();
        // No start point is added here; keepFirst is false and, as the toast says, the first map
        // tap gives the start.
        journal.keepFirst = false;
        journal.mode = 2;
        Toast.makeText(activity, "Коснитесь начальной точки линейки, затем следующих точек.", 1).show();
      }
      // Both ruler branches end here with a redraw and a hidden panel; the early return above
      // skips this.
      activity.refreshMapView();
      activity.setPanelVisible(false);
      return;
    case 4:
      if (choice == 0) {
        // Choice 0 sets journal mode 0 and raises awaitingPlacePick before closing menus, so the
        // map can take the destination tap.
        activity.route.setMode(0);
        activity.awaitingPlacePick = true;
        activity.setPanelVisible(false);
        activity.closeMenus();
        Toast.makeText(activity, "Выберите место назначения на карте", 0).show();
      } else {
        activity.showSavedPoints();
      }
      return;
    case 0:
    case 1:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    default:
      // Kinds other than 2, 3 and 4 ignore choice and open depth settings with a kind-29 callback.
      activity.showDepthSettings(new ActionRunnable4(activity, 29));
    }
  }

  @Override
	public String getSummary() {
    switch (kind) {
    case 2:
    case 3:
    case 4:
    case 7:
    default:
      // Kinds 0-4, 7 and any unlisted kind show the GPS flag.
      return MainActivity.getOnOffLabel(activity.gpsEnabledFlag);
    case 5:
      RenderOptions options = activity.displaySettings;
      int themeMode = options.themeMode;
      // Theme modes outside 0..2 count as 2, which is auto. Auto resolves the theme for the
      // current time, where 1 means night.
      if (themeMode < 0 || themeMode > 2) {
        themeMode = 2;
      }
      return themeMode == 0 ? "День" : themeMode == 1 ? "Ночь" : options.resolveTheme(System.currentTimeMillis()) == 1 ? "Авто, сейчас ночь" : "Авто, сейчас день";
    case 6:
      int mapOrientationMode = activity.mapOrientationMode;
      // Mode 1 is by track and 2 is by course. Mode 0 or any other value shows north up.
      return mapOrientationMode == 1 ? "По треку" : mapOrientationMode != 2 ? "Север сверху" : "По курсу";
    case 8:
      return MainActivity.getOnOffLabel(activity.navigationVmgVisible);
    case 9:
      return MainActivity.getOnOffLabel(activity.routeXteAlertEnabled);
    case 10:
      // The distance is formatted in the unit from densityMode and prefixed with ±. Kind 16 does
      // the same with cellWidth.
      return "±".concat(GeoUtils.formatDistance(activity.cellHeight, activity.displaySettings.densityMode));
    case 11:
      return MainActivity.getOnOffLabel(activity.routeApproachAlertEnabled);
    case 12:
      // The lead time is snapped to the nearest interval before formatting. Integer division then
      // turns a snapped 90 into "1 мин", while 45 stays "45 с".
      int seconds = IntervalSnapper.nearestTimeInterval(activity.routeApproachLeadSeconds);
      return seconds < 60 ? seconds + " с" : seconds / 60 + " мин";
    case 13:
      return MainActivity.getOnOffLabel(activity.extraRouteAlertEnabled);
    case 14:
      return MainActivity.getOnOffLabel(activity.autoSave);
    case 15:
      return MainActivity.getOnOffLabel(activity.corridorAlerts);
    case 16:
      return "±".concat(GeoUtils.formatDistance(activity.cellWidth, activity.displaySettings.densityMode));
    case 17:
      return MainActivity.getOnOffLabel(activity.corridorOptionEnabled);
    case 18:
      int interactionMode = activity.cameraInteractionMode;
      return interactionMode == 1 ? "Вращение и наклон" : "Перемещение";
    case 19:
      // Kinds 19 to 21 each read locationMode and mark their own value, 0, 1 or 2, as selected.
      // Kind 22 does the same for 3.
      int checkedSlot = activity.locationMode;
      return checkedSlot == 0 ? "Выбрано: спутники с резервом по сети" : "Спутники с автоматическим резервом по сети";
    case 20:
      int mode = activity.locationMode;
      return mode == 1 ? "Выбрано" : "Без координат по сотовым вышкам и Wi-Fi";
    case 21:
      int networkMode = activity.locationMode;
      return networkMode == 2 ? "Выбрано" : "Сотовые вышки и Wi-Fi; точность обычно ниже";
    case 22:
      int sourceMode = activity.locationMode;
      return sourceMode == 3 ? "Выбрано: координаты от судового прибора" : activity.describeFix();
    case 23:
      int fixes = activity.fixCount;
      // The interval label appears only when fixCount is 2; any other value gives the speed-mode
      // note.
      return fixes == 2 ? MainActivity.formatIntervalLabel(activity.errorCount) : "Используется только в режиме по скорости";
    case 24:
      return MainActivity.getOnOffLabel(activity.driftOverlayVisible);
    case 25:
      int offset = activity.offsetX;
      // offsetX values other than 1 and 2 are shown as off.
      if (offset != 1 && offset != 2) {
        offset = 0;
      }
      return offset == 1 ? "По расстоянию" : offset == 2 ? "По времени" : "Выкл.";
    case 26:
      return "до " + activity.rangeRingCount + " шт.";
    case 27:
      // The unit is validated and turned into a table index, and distanceStep is checked against
      // that table. A result of -1 shows as auto; any other result picks that unit's table value.
      int unit = GeoUtils.validDistanceUnit(activity.displaySettings.densityMode);
      int unitIndex = MainActivity.unitToIndex(unit);
      int dialogSt = GeoUtils.checkedIndex(unitIndex, activity.distanceStep);
      return dialogSt == -1 ? "Авто" : GeoUtils.formatDistance(GeoUtils.getTableValue(unitIndex, dialogSt), unit);
    case 28:
      int intervalIndex = activity.dialogSpacing;
      // Spacing indexes outside 0..8 fall back to index 2 of TIME_INTERVALS. The interval then
      // shows as seconds under 60 and as whole minutes otherwise.
      if (intervalIndex < 0 || intervalIndex >= 9) {
        intervalIndex = 2;
      }
      int time = (intervalIndex < 0 || intervalIndex >= 9) ? -1 : GeoUtils.TIME_INTERVALS[intervalIndex];
      return time < 60 ? time + " с" : time / 60 + " мин";
    }
  }
}
