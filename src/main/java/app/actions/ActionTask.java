/*
 * Runs one settings or navigation command on the main activity, chosen by the integer action code
 * given at construction. Most cases flip a boolean or advance a value through a fixed cycle, then
 * persist it through the activity's matching save call (route-assist, MFD, chart or range-ring
 * settings) or reload display settings. The four route-alert cases also reset IntervalSnapper
 * alert state, stop the alarm and recompute the map's two-bit overlay state. Other cases build
 * settings screens, switch the location source, open GNSS diagnostics or refresh license state,
 * and any code above 28 cycles the coordinate format.
 */
package app.actions;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.commerce.fetch.PendingOrderStore;
import app.gauge.MapView;
import app.gauge.SkyView;
import app.track.GeoUtils;
import app.track.IntervalSnapper;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

public final class ActionTask implements Runnable {
   /**
    * Selects the case in run; codes 0 to 28 have their own case, and anything else, negatives
    * included, goes to the default coordinate-format cycle.
    */
   public final int action;
   public final MainActivity activity;

   public ActionTask(MainActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch(this.action) {
      case 0:
         this.activity.showPremiumDialog("Шифрование и расшифровка данных");
         return;
      case 1: {
         // XOR with true flips the flag, which is saved before the snapper state is cleared.
         this.activity.routeXteAlertEnabled ^= true;
         this.activity.saveRouteAssistSettings();
         IntervalSnapper options = this.activity.defaultOptions;
         // Clearing lastTime and active drops the alert state the snapper held under the old
         // setting, so active is always false when the overlay state is computed below.
         options.lastTime = 0L;
         options.active = false;
         this.activity.stopAlarm();
         MapView mapView = this.activity.mapView;
         if(mapView != null) {
            // Bit 0 carries active and bit 1 carries fixed, masked to two bits; for example,
            // active false and fixed true gives 2.
            int state = options.active ? 1 : 0;
            state = (options.fixed ? state | 2 : state) & 3;
            // The view is redrawn only when the overlay state actually changes.
            if(mapView.overlayState != state) {
               mapView.overlayState = state;
               mapView.invalidate();
            }
         }

         return;
      }
      case 2: {
         // Snaps the stored height to the nearest of the four distance steps and moves to the
         // following one, wrapping from the last back to the first; if the snapped value matches
         // no step, 100 is used.
         int current = IntervalSnapper.nearestDistanceInterval(this.activity.cellHeight);
         int next = 100;
         for(int i = 0; i < 4; i++) {
            if(IntervalSnapper.distanceSteps[i] == current) {
               next = IntervalSnapper.distanceSteps[(i + 1) % 4];
               break;
            }
         }

         this.activity.cellHeight = next;
         this.activity.saveRouteAssistSettings();
         IntervalSnapper options = this.activity.defaultOptions;
         options.lastTime = 0L;
         options.active = false;
         this.activity.stopAlarm();
         MapView mapView = this.activity.mapView;
         if(mapView != null) {
            int state = options.active ? 1 : 0;
            state = (options.fixed ? state | 2 : state) & 3;
            if(mapView.overlayState != state) {
               mapView.overlayState = state;
               mapView.invalidate();
            }
         }

         return;
      }
      case 3: {
         this.activity.routeApproachAlertEnabled ^= true;
         this.activity.saveRouteAssistSettings();
         IntervalSnapper options = this.activity.defaultOptions;
         // The approach alert clears the pending flag and fixed instead, so bit 1 of the overlay
         // state below ends up 0.
         options.hasPending = false;
         options.fixed = false;
         this.activity.stopAlarm();
         MapView mapView = this.activity.mapView;
         if(mapView != null) {
            int state = options.active ? 1 : 0;
            state = (options.fixed ? state | 2 : state) & 3;
            if(mapView.overlayState != state) {
               mapView.overlayState = state;
               mapView.invalidate();
            }
         }

         return;
      }
      case 4: {
         // Same four-step cycle as the distance case, but over timeSteps, with 120 as the fallback
         // when no step matches.
         int current = IntervalSnapper.nearestTimeInterval(this.activity.routeApproachLeadSeconds);
         int next = 120;
         for(int i = 0; i < 4; i++) {
            if(IntervalSnapper.timeSteps[i] == current) {
               next = IntervalSnapper.timeSteps[(i + 1) % 4];
               break;
            }
         }

         this.activity.routeApproachLeadSeconds = next;
         this.activity.saveRouteAssistSettings();
         IntervalSnapper options = this.activity.defaultOptions;
         options.hasPending = false;
         options.fixed = false;
         this.activity.stopAlarm();
         MapView mapView = this.activity.mapView;
         if(mapView != null) {
            int state = options.active ? 1 : 0;
            state = (options.fixed ? state | 2 : state) & 3;
            if(mapView.overlayState != state) {
               mapView.overlayState = state;
               mapView.invalidate();
            }
         }

         return;
      }
      case 5:
         this.activity.routeAlertFeedbackEnabled ^= true;
         this.activity.saveRouteAssistSettings();
         // The alarm is stopped only when feedback is switched off; switching it on leaves the
         // alarm alone.
         if(!this.activity.routeAlertFeedbackEnabled) {
            this.activity.stopAlarm();
         }

         return;
      case 6:
         this.activity.navigationVmgVisible ^= true;
         this.activity.saveMfdSettings();
         return;
      case 7:
         this.activity.autoSave ^= true;
         this.activity.saveRouteAssistSettings();
         return;
      case 8:
         this.activity.corridorAlerts ^= true;
         this.activity.saveRouteAssistSettings();
         return;
      case 9: {
         // Cycles through the seven accuracy levels after snapping the current width to the
         // nearest one; the last wraps to the first, and 50 is the fallback.
         int current = GeoUtils.nearestAccuracyLevel(this.activity.cellWidth);
         int next = 50;
         for(int i = 0; i < 7; i++) {
            if(GeoUtils.ACCURACY_LEVELS[i] == current) {
               next = GeoUtils.ACCURACY_LEVELS[(i + 1) % 7];
               break;
            }
         }

         this.activity.cellWidth = next;
         this.activity.saveRouteAssistSettings();
         return;
      }
      case 10:
         this.activity.isDragging ^= true;
         this.activity.saveRouteAssistSettings();
         return;
      case 11:
         // Toggles between 0 and 1; any value other than 1 becomes 1.
         this.activity.chartSurfaceMode = this.activity.chartSurfaceMode != 1 ? 1 : 0;
         this.activity.saveChartPrefs();
         if(this.activity.mapView != null) {
            // Surface mode 1 draws the chart as the tilted 3D surface (the view's cursorIndex).
            this.activity.mapView.cursorIndex = this.activity.chartSurfaceMode == 1 ? 1 : 0;
            this.activity.mapView.invalidateAll();
         }

         this.activity.showMapSurfaceSettings();
         return;
      case 12:
         // Value 1 becomes 0 and anything else becomes 1; the map's orientation is then set to
         // match.
         this.activity.cameraInteractionMode = this.activity.cameraInteractionMode == 1 ? 0 : 1;
         this.activity.saveChartPrefs();
         if(this.activity.mapView != null) {
            this.activity.mapView.orientation = this.activity.cameraInteractionMode == 1 ? 1 : 0;
         }

         return;
      case 13: {
         // Builds the positioning-warnings screen: two setting rows whose SettingRow and
         // ActionRunnable5 codes pair up (8 with 11, 9 with 12), a read-only current-state line
         // and a fixed notice.
         LinearLayout layout = this.activity.createContentLayout();
         this.activity.addHeader(layout, "Предупреждения позиционирования");
         this.activity.addListRow(layout, "Переход на координаты по сети", new SettingRow(this.activity, 8), new ActionRunnable5(this.activity, 11));
         this.activity.addListRow(layout, "Полная потеря координат", new SettingRow(this.activity, 9), new ActionRunnable5(this.activity, 12));
         int status = this.activity.computeGpsStatus();
         // Status 1 reads as network coordinates in use, 2 as no current coordinates, and any
         // other value as a satellite position.
         this.activity.addDetailItem(layout, "Текущее состояние", status != 1?(status != 2?"Спутниковая позиция":"Актуальных координат нет"):"Используются координаты по сети", (Runnable)null);
         this.activity.addDetailItem(layout, "Важно", "Сетевые координаты не заменяют спутниковую позицию для точного определения местоположения и контроля якорной стоянки. При использовании координат по сети ошибка может достигать сотен метров, поэтому точки, треки, маршруты и другие функции, связанные с GPS, могут не соответствовать реальной позиции.", (Runnable)null);
         this.activity.addSection("Предупреждения GPS", layout, new ActionRunnable4(this.activity, 13), (Runnable)null);
         return;
      }
      case 14:
         this.activity.buildCourseSourceScreen();
         return;
      case 15:
         // Cases 15 to 18 select location sources 0 to 3 in order.
         this.activity.setLocationSource(0);
         return;
      case 16:
         this.activity.setLocationSource(1);
         return;
      case 17:
         this.activity.setLocationSource(2);
         return;
      case 18:
         this.activity.setLocationSource(3);
         return;
      case 19:
         // Request code 49 identifies this launch when the result comes back to the activity.
         this.activity.startActivityForResult(new Intent(this.activity, GnssDiagnosticsActivity.class), 49);
         return;
      case 20:
         // License and premium state are both refreshed with the same string argument.
         this.activity.refreshMapLicense("server-sync");
         this.activity.refreshPremiumState("server-sync");
         return;
      case 21: {
         LinearLayout layout = this.activity.createContentLayout();
         this.activity.addHeader(layout, "Системы в диагностике");
         this.activity.addDetailItem(layout, "Назначение", "Фильтр круга неба и графика; системный расчёт координат Android не изменяется", (Runnable)null);
         PendingOrderStore store = this.activity.getPreferenceStore();
         // The mask defaults to 127, one bit for each of seven systems; higher bits are dropped,
         // and the result is written back only when it differs, so a stored 0 is saved as 127.
         int stored = store.getInt(127, "gnss_diagnostics_displayed_systems");
         int systems = stored & 127;
         // An empty selection falls back to all systems.
         if(systems == 0) {
            systems = 127;
         }

         if(systems != stored) {
            store.putInt(systems, "gnss_diagnostics_displayed_systems");
         }

         // A one-element array gives every checkbox listener the same mutable mask, so a change
         // made through one box is seen by the others.
         int[] selected = new int[]{systems};

         // Iterates over a copy of the flag table; each flag's label is the name at the same index
         // among the first seven entries, or the fallback label if none matches.
         for(int flag : SkyView.constellationFlags.clone()) {
            CheckBox box = new CheckBox(this.activity);
            String name = "Прочие";

            for(int i = 0; i < 7; i++) {
               if(SkyView.constellationFlags[i] == flag) {
                  name = SkyView.constellationNames[i];
                  break;
               }
            }

            box.setText(name);
            box.setTextColor(Color.rgb(26, 43, 49));
            box.setTextSize(15.0F);
            // 16 is Gravity.CENTER_VERTICAL.
            box.setGravity(16);
            box.setPadding(this.activity.dpToPx(12), 0, this.activity.dpToPx(12), 0);
            box.setBackground(this.activity.createDialogBackground());
            // A box starts checked when its flag's bit is set in the mask.
            box.setChecked((selected[0] & flag) != 0);
            box.setOnCheckedChangeListener(new SystemFlagCheckListener(this.activity, selected, flag));
            // -1 is MATCH_PARENT width; each row is 52 dp tall, with 3 dp above and below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, this.activity.dpToPx(52));
            params.setMargins(0, this.activity.dpToPx(3), 0, this.activity.dpToPx(3));
            layout.addView(box, params);
         }

         this.activity.addSection("Спутниковые системы", layout, new ActionRunnable4(this.activity, 13), (Runnable)null);
         return;
      }
      case 22:
         // Turning the overlay on feeds an immediate fix with the current wall-clock time and
         // elapsed-realtime nanoseconds; turning it off resets the counters instead.
         this.activity.driftOverlayVisible = !this.activity.driftOverlayVisible;
         this.activity.reloadDisplaySettings();
         if(this.activity.driftOverlayVisible) {
            this.activity.processGpsFix(this.activity.formatter, System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos());
            return;
         }

         this.activity.resetCounters(false);
         return;
      case 23: {
         int offset = this.activity.offsetX;
         // Cycles 0 to 1 to 2 and back to 0; any other stored value is treated as 0 and so becomes
         // 1.
         this.activity.offsetX = ((offset == 1 || offset == 2 ? offset : 0) + 1) % 3;
         this.activity.saveRangeRingSettings();
         return;
      }
      case 24: {
         // The count is clamped to 1..4 and then advanced, with 4 wrapping to 1; a stored 7 clamps
         // to 4 and becomes 1.
         int index = Math.max(1, Math.min(4, this.activity.rangeRingCount));
         this.activity.rangeRingCount = index < 4 ? index + 1 : 1;
         this.activity.saveRangeRingSettings();
         return;
      }
      case 25: {
         int unitIndex = MainActivity.unitToIndex(this.activity.displaySettings.densityMode);
         int step = this.activity.distanceStep;
         double[] table = app.geo.GeoUtils.getTable(unitIndex);
         // A null table counts as empty, which leaves next at -1.
         int count = table == null ? 0 : table.length;
         int next = -1;
         if(count > 0) {
            // An index of -1 restarts at entry 0; after the last entry next stays -1, so with
            // three entries index 2 gives -1.
            int index = app.geo.GeoUtils.checkedIndex(unitIndex, step);
            if(index == -1) {
               next = 0;
            } else if(index + 1 < count) {
               next = index + 1;
            }
         }

         this.activity.distanceStep = next;
         this.activity.saveRangeRingSettings();
         return;
      }
      case 26: {
         int spacing = this.activity.dialogSpacing;
         // Cycles 0 through 8 and wraps to 0; values outside 0..8 are treated as 2 and become 3.
         this.activity.dialogSpacing = ((spacing >= 0 && spacing < 9 ? spacing : 2) + 1) % 9;
         this.activity.saveRangeRingSettings();
         return;
      }
      case 27:
         this.activity.gpsEnabledFlag = !this.activity.gpsEnabledFlag;
         this.activity.reloadDisplaySettings();
         return;
      case 28: {
         // The current value is looked up among the ten interval steps; if it is absent, or
         // matches a zero entry, 180 becomes the starting point.
         int current = this.activity.errorCount;
         int[] steps = GeoUtils.INTERVAL_STEPS;
         int matched = 180;
         for(int i = 0; i < 10; i++) {
            if(current == steps[i]) {
               matched = steps[i];
               break;
            }
         }

         if(matched == 0) {
            matched = 180;
         }

         // Move to the next non-zero step after the current one.
         for(int i = 0; i < 10; i++) {
            if(steps[i] == matched) {
               // Tries up to ten later positions with wraparound and takes the first non-zero one,
               // so a zero right after the matched step is passed over.
               for(int shift = 1; shift <= 10; shift++) {
                  int candidate = steps[(i + shift) % 10];
                  if(candidate != 0) {
                     this.activity.errorCount = candidate;
                     this.activity.reloadDisplaySettings();
                     return;
                  }
               }
            }
         }

         // Reached only when the starting value is not in the table or every entry is zero.
         this.activity.errorCount = 180;
         this.activity.reloadDisplaySettings();
         return;
      }
      default: {
         // A clamped level below 6 advances by one, and 6 or above wraps to 1.
         int level = GeoUtils.clampLevel(this.activity.coordinateFormat);
         this.activity.coordinateFormat = level < 6 ? level + 1 : 1;
         this.activity.reloadDisplaySettings();
      }
      }
   }
}
