/*
 * Acts as both a summary provider and a numeric value receiver for one settings row, with kind
 * choosing which activity field is read or written. getSummary maps each kind to a label built
 * from activity flags, modes and numbers. Kind 22, and any kind without its own case, falls back
 * to the shown-points description. onValue writes kind 25 values to longitude and keeps accuracy
 * tied to it. Every other kind writes accuracyMeters.
 */
package app.actions;

import java.util.Collections;

import ru.lordevio.navigation.MainActivity;

public final class SettingRow implements LabelProvider, DoubleCallback {
  public final MainActivity activity;
  public final int kind;

  
  public SettingRow(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
	public void onValue(double value) {
    switch (kind) {
    case 25:
      // the second distance follows half of this one until it was changed by hand
      boolean sameAsHalf = Math.abs(activity.accuracy - activity.longitude * 0.5D) < 0.01D;
      activity.longitude = value;
      // Example: with longitude 20 and accuracy 10 the two count as linked, so a new value 30 sets
      // accuracy to 15. With accuracy 7 they are not linked; accuracy stays 7, or drops to the new
      // value when that is smaller.
      activity.accuracy = sameAsHalf ? value * 0.5D : Math.min(activity.accuracy, value);
      break;
    default:
      // Every kind other than 25 writes this same field.
      activity.accuracyMeters = value;
    }
  }

  @Override
	public String getSummary() {
    switch (kind) {
    case 0:
      // Three texts: off, on while connectionState 2 gives TCP priority, or on for the configured
      // sender.
      return !activity.nmeaUdpFullNavigation ? "Выкл. — только данные приборов" : activity.connectionState == 2 ? "Вкл.; пока подключён TCP, приоритет у TCP" : "Вкл. для указанного отправителя";
    case 1:
      return MainActivity.getOnOffLabel(activity.nmeaUdpAutoStart);
    case 2:
      return MainActivity.getOnOffLabel(activity.nmeaWindOnHud);
    case 3:
      return MainActivity.getOnOffLabel(activity.nmeaInstrumentPanelVisible);
    case 4:
      return MainActivity.getOnOffLabel(activity.appVisible);
    case 5:
      return activity.nmeaUdpMulticast ? "Multicast" : "Unicast";
    case 6:
      // Kinds 6 and 7 both read headingSourceMode. Kind 6 marks mode 0 as selected; kind 7 marks
      // mode 2 and otherwise shows the activity's course description.
      return activity.headingSourceMode == 0 ? "Выбрано: направление движения" : "Курс по последовательным координатам GPS";
    case 7:
      return activity.headingSourceMode == 2 ? "Выбрано: истинный или магнитный курс прибора" : activity.describeCourse();
    case 8:
      return MainActivity.getOnOffLabel(activity.alarmEnabled);
    case 9:
      return MainActivity.getOnOffLabel(activity.compactMode);
    case 10:
      // A true compassVisible shows the request-in-progress text instead of the load prompt. Kind
      // 13 does the same with keepScreenOn.
      return !activity.compassVisible ? "Загрузить последние сообщения" : "Запрос выполняется";
    case 11:
      String label = activity.describeRecording();
      return label;
    case 12:
      return activity.backgroundTrackRecording ? "Включена при свёрнутом приложении" : "Выключена";
    case 13:
      return !activity.keepScreenOn ? "До 7 дней, только вручную" : "Запрос выполняется";
    case 14:
      return activity.forecast == null ? "Данных нет" : "Освободить локальный кеш";
    case 15:
      return activity.maxSpeed == 1 ? "Ниже центра, больше карты впереди" : "По центру";
    case 16:
      return MainActivity.formatNumber(activity.accuracyMeters) + " м";
    case 17:
      return MainActivity.formatNumber(activity.accuracy) + " м";
    case 18:
      int iconSize = activity.iconSize;
      // Sizes outside 1..4 are shown as 1, so 0 or 5 gives "x1".
      if (iconSize < 1 || iconSize > 4) {
        iconSize = 1;
      }
      return iconSize == 2 ? "x1.5" : iconSize == 3 ? "x2" : iconSize == 4 ? "По размеру судна" : "x1";
    case 19:
      return MainActivity.formatNumber(activity.centerLat) + " м";
    case 20:
      return MainActivity.formatNumber(activity.longitude) + " м";
    case 21:
      return MainActivity.getOnOffLabel(activity.gpsOffsetEnabled);
    case 22:
    // Case 22 shares the default branch, so kind 25, which has no summary case of its own, also
    // gets the shown-points description.
    default:
      return activity.describeShownPoints();
    case 23:
      return activity.quickWaypointEnabled ? "Быстрая: сохранить сразу" : "Обычная: открыть редактор";
    case 24:
      return activity.route.mode == 3 ? "Включено" : "Выключено";
    case 26:
      String label2 = activity.paused ? "Свернуть" : "Развернуть";
      // The count comes from an unmodifiable view of the waypoint list. Example: paused with three
      // waypoints gives "Свернуть, 3 шт.".
      return label2 + ", " + Collections.unmodifiableList(activity.route.waypoints).size() + " шт.";
    case 27:
      return MainActivity.getVisibilityLabel(activity.route.tracksEnabled);
    }
  }
}
