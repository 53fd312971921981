/*
 * Runs one of the main activity's many menu actions, picked by an integer id fixed when the object
 * is built. run() switches on that id, and each case does one of three things: calls a single
 * activity method, builds a settings panel out of headers, rows and detail items, or changes
 * activity state and sometimes saves it. Several panels give addSection or showDepthSettings a new
 * instance with id 26, whose run() hides the bottom sheet. Ids 0 to 28 have their own cases. Every
 * other value, negatives included, goes to the default case, which builds the routes section.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chart.RenderOptions;
import app.gauge.MapView;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.ui.UserGuideActivity;

/**
 * Runs one of the main activity's menu actions, selected by id.
 */
public final class ActionRunnable4 implements Runnable {

    /**
     * Selects the switch case in run(). The constructor never checks it, so an unknown id goes to
     * the default case instead of failing.
     */
    public final int actionId;
    /**
     * The activity that every case reads or changes. run() copies it to a local and uses only that
     * local.
     */
    public final MainActivity activity;

    public ActionRunnable4(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.actionId) {
            case 0: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Gathers the items to save under a name made of "Navigation-" and the current
                // time formatted by formatDate. It passes the same three true flags as the share
                // action, so both actions work on the same set.
                LicenseRestoreRequest itemsToExport = activity.collectFilteredItems("Navigation-" + MainActivity.formatDate(System.currentTimeMillis()), true, true, true);
                // An empty result never reaches startExport. The user sees a toast and is sent
                // back to the data management screen.
                if (itemsToExport.size2() == 0) {
                    Toast.makeText(activity, "Нет данных для сохранения", 0).show();
                    activity.showDataManagement();
                } else {
                    activity.startExport(itemsToExport);
                }
                return;
            }
            case 1: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // The same collection as the export case, but the non-empty result goes to
                // shareGpx instead.
                LicenseRestoreRequest itemsToExport2 = activity.collectFilteredItems("Navigation-" + MainActivity.formatDate(System.currentTimeMillis()), true, true, true);
                if (itemsToExport2.size2() == 0) {
                    Toast.makeText(activity, "Нет данных для отправки", 0).show();
                    activity.showDataManagement();
                } else {
                    activity.shareGpx(itemsToExport2);
                }
                return;
            }
            case 2: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // The confirmation dialog appears only when countListItems is non-zero. With
                // nothing to delete, the user sees a toast and goes back to data management.
                if (activity.countListItems() == 0) {
                    Toast.makeText(activity, "Нет данных для удаления", 0).show();
                    activity.showDataManagement();
                } else {
                    // Both buttons use DialogActionListener. Cancel passes id 3 and the
                    // destructive "delete all" passes id 4, so the real deletion happens only
                    // through the positive button.
                    activity.showDialog(new AlertDialog.Builder(activity).setTitle("Удалить все пользовательские данные?").setMessage("Будут удалены все точки, треки и маршруты. Это действие нельзя отменить.").setNegativeButton("Отмена", new DialogActionListener(activity, 3)).setPositiveButton("Удалить всё", new DialogActionListener(activity, 4)));
                }
                return;
            }
            case 3: {
                MainActivity.buildDataMenu(activity);
                return;
            }
            case 4: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/vnd.lordevio.userdata-vault", "application/octet-stream"});
                MainActivity.addInitialUri(intent);
                try {
                    // Request code 54 marks this picker's result when it comes back to the
                    // activity.
                    activity.startActivityForResult(intent, 54);
                } catch (Throwable e) {
                    Toast.makeText(activity, "На устройстве нет доступного проводника", 1).show();
                }
                return;
            }
            case 5: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showEncryptionMenu();
                return;
            }
            case 6: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                try {
                    // Request code 56 marks the guide activity's result. If the launch fails with
                    // a RuntimeException, the user gets a toast instead of a crash.
                    activity.startActivityForResult(new Intent(activity, UserGuideActivity.class), 56);
                    return;
                } catch (RuntimeException e) {
                    Toast.makeText(activity, "Не удалось открыть руководство", 1).show();
                    return;
                }
            }
            case 7: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                LinearLayout linearLayout = new LinearLayout(activity);
                // Orientation 1 is vertical. The padding is 18 dp on the sides, 2 dp on top and 4
                // dp at the bottom, each converted by dpToPx.
                linearLayout.setOrientation(1);
                linearLayout.setPadding(activity.dpToPx(18), activity.dpToPx(2), activity.dpToPx(18), activity.dpToPx(4));
                TextView textView = new TextView(activity);
                textView.setText("Приложение хранит во внутренней памяти ограниченный кольцевой журнал стабильных кодов событий и безопасный стек последней аварии. В ZIP входят версия приложения, модель устройства и версия Android.\n\nВ отчёт не включаются logcat, координаты, SSID, пароли, CID карты, номера лицензий, имена и пути карт, токены или сырые сетевые пакеты. Ничего не отправляется автоматически: получателя выбираете вы.");
                textView.setTextColor(Color.rgb(38, 52, 58));
                textView.setTextSize(15.0f);
                textView.setLineSpacing(0.0f, 1.12f);
                textView.setPadding(0, 0, 0, activity.dpToPx(8));
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text fills the width and
                // grows with its content.
                linearLayout.addView(textView, new LinearLayout.LayoutParams(-1, -2));
                // The close, clear and create buttons get null listeners here. The dialog is built
                // with create() instead of shown, so its buttons can be wired once it appears.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Диагностический отчёт").setView(activity.wrapInScrollView(linearLayout)).setNegativeButton("Закрыть", null).setNeutralButton("Очистить", null).setPositiveButton("Создать и поделиться", null).create();
                // DialogShowListener with id 0 gets the dialog when it is shown. Only then does
                // getButton return real buttons for the clear and create actions.
                dialog.setOnShowListener(new DialogShowListener(activity, dialog, 0));
                activity.presentDialog(dialog, 540);
                return;
            }
            case 8: {
                // listOffset holds a scroll position saved by case 18, or -1 when none is saved.
                // The max turns -1 into 0, so saved 250 gives selectedIndex 250 and unset gives 0.
                // Resetting listOffset to -1 afterwards means the saved position is used only
                // once.
                activity.selectedIndex = Math.max(0, activity.listOffset);
                activity.selectedName = "Навигационная карта";
                activity.listOffset = -1;
                activity.hideBottomSheet();
                return;
            }
            case 9: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showDestinationChoice();
                return;
            }
            case 10: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.refreshDialogs();
                return;
            }
            case 11: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Each row takes a ToolOptionCallback and an ActionTask with separate ids that do
                // not match, such as 8 and 6 for VMG. A new row needs the right id for each of the
                // two.
                LinearLayout layout = activity.createContentLayout();
                activity.addHeader(layout, "Удержание активного участка");
                activity.addListRow(layout, "Показывать VMG", new ToolOptionCallback(activity, 8), new ActionTask(activity, 6));
                activity.addListRow(layout, "Линия отклонения XTE / CDI", new ToolOptionCallback(activity, 14), new ActionTask(activity, 7));
                activity.addListRow(layout, "Границы коридора", new ToolOptionCallback(activity, 15), new ActionTask(activity, 8));
                activity.addListRow(layout, "Допуск от оси маршрута", new ToolOptionCallback(activity, 16), new ActionTask(activity, 9));
                activity.addListRow(layout, "Круг прибытия", new ToolOptionCallback(activity, 17), new ActionTask(activity, 10));
                activity.addHeader(layout, "Оповещения ведения");
                activity.addListRow(layout, "Уход за допуск XTE", new ToolOptionCallback(activity, 9), new ActionTask(activity, 1));
                activity.addListRow(layout, "Порог тревоги XTE", new ToolOptionCallback(activity, 10), new ActionTask(activity, 2));
                activity.addListRow(layout, "Подход к точке или повороту", new ToolOptionCallback(activity, 11), new ActionTask(activity, 3));
                activity.addListRow(layout, "Время упреждения", new ToolOptionCallback(activity, 12), new ActionTask(activity, 4));
                activity.addListRow(layout, "Звук и вибрация", new ToolOptionCallback(activity, 13), new ActionTask(activity, 5));
                activity.addHeader(layout, "Как это работает");
                activity.addDetailItem(layout, "VMG и время прибытия", "VMG показывает составляющую скорости прямо к активной точке. Время до неё считается по VMG; если судно идёт поперёк цели или от неё, ложная ETA не показывается. Переключатель скрывает только число VMG, безопасный расчёт ETA сохраняется.", null);
                activity.addDetailItem(layout, "XTE / CDI", "Показывает боковое отклонение только от текущего активного участка. Допуск задаёт масштаб CDI и половину ширины коридора.", null);
                activity.addDetailItem(layout, "Радиус прибытия", "Круг точно соответствует автоматическому переходу на следующую точку: от 30 до 120 м с учётом точности позиционирования.", null);
                activity.addDetailItem(layout, "Защита от ложных сигналов", "Тревога XTE срабатывает только после устойчивого выхода за допуск с учётом точности GPS и повторно взводится только после возврата в коридор. Предупреждение о точке выдаётся не более одного раза после входа в зону упреждения снаружи.", null);
                // The id-26 runnable passed here is the one whose run() hides the bottom sheet.
                activity.addSection("Ведение по маршруту", layout, new ActionRunnable4(activity, 26), null);
                return;
            }
            case 12: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                LinearLayout layout = activity.createContentLayout();
                // Holds the speed-interval row so the vector-length handler can update it.
                TextView[] intervalRow = new TextView[1];
                // One callback instance is shared. It supplies the interval row's value and is
                // also given to the length row's BackgroundTask, so both refer to the same object.
                ToolOptionCallback toolOptionCallback = new ToolOptionCallback(activity, 23);
                activity.addHeader(layout, "Вектор направления");
                activity.addListRow(layout, "Показывать вектор", new ToolOptionCallback(activity, 29), new ActionTask(activity, 27));
                // The length row sits above the interval row but needs that row's TextView, which
                // does not exist yet. BackgroundTask gets the one-element array now, and the array
                // is filled on the next line.
                activity.addListRow(layout, "Длина вектора", new SettingsLabel(activity, 0), new BackgroundTask(activity, intervalRow, toolOptionCallback, 2));
                // addListRow returns the row's TextView, and storing it finishes the link set up
                // for BackgroundTask. Moving this row above the length row would break the order
                // the array depends on.
                intervalRow[0] = activity.addListRow(layout, "Интервал по скорости", toolOptionCallback, new ActionTask(activity, 28));
                activity.addListRow(layout, "Толщина линии", new SettingsLabel(activity, 1), new ActionTask(activity, 29));
                activity.addListRow(layout, "Числовой угол COG−Heading", new SettingsLabel(activity, 2), new ActivityAction(activity, 0));
                activity.addListRow(layout, "Расчётное течение (Set/Drift)", new ToolOptionCallback(activity, 24), new ActionTask(activity, 22));
                activity.addDetailItem(layout, "Как работает вектор", "Направление берётся из выбранного в приложении источника: GPS, компаса устройства или прибора NMEA 0183. Короткий вектор и вектор до края показывают направление. В режиме по скорости используется картплоттерный расчёт: длина равна расстоянию, которое судно пройдёт с текущей скоростью за выбранный интервал.", null);
                activity.addDetailItem(layout, "Данные Set/Drift", "Нужны одновременно свежие SOG, COG, скорость по воде (STW) и истинный курс HDT. Это векторная оценка без учёта бокового сноса корпуса (leeway), а не независимое измерение течения.", null);
                activity.addHeader(layout, "Кольца вокруг судна");
                activity.addListRow(layout, "Режим колец", new ToolOptionCallback(activity, 25), new ActionTask(activity, 23));
                activity.addListRow(layout, "Максимум колец", new ToolOptionCallback(activity, 26), new ActionTask(activity, 24));
                activity.addListRow(layout, "Шаг расстояния", new ToolOptionCallback(activity, 27), new ActionTask(activity, 25));
                activity.addListRow(layout, "Первое временное кольцо", new ToolOptionCallback(activity, 28), new ActionTask(activity, 26));
                activity.addDetailItem(layout, "Подписи колец", "Кольца расстояния подписываются их радиусом в выбранных единицах. Временные кольца показывают время. При остановке судна или устаревших данных GPS временные кольца скрываются.", null);
                // Like the route guidance panel, this section is given the id-26 runnable.
                activity.addSection("Вектор и кольца расстояния", layout, new ActionRunnable4(activity, 26), null);
                return;
            }
            case 13: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showDiagnostics();
                return;
            }
            case 14: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // The depth settings get the same id-26 runnable as the sections, while the rest
                // of their layout is built inside showDepthSettings.
                activity.showDepthSettings(new ActionRunnable4(activity, 26));
                return;
            }
            case 15: {
                MainActivity.buildAisMenu(activity);
                return;
            }
            case 16: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showNmeaSettings();
                return;
            }
            case 17: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showWeatherPanel();
                return;
            }
            case 18: {
                // Remember the current scroll position before switching sections.
                View scrollView = activity.scrollView;
                // Without a scroll view the saved position is 0. Case 8 later reads this value
                // back, and -1 is kept as its "nothing saved" marker.
                activity.listOffset = scrollView != null ? scrollView.getScrollY() : 0;
                activity.buildAboutSection();
                return;
            }
            case 19: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.openCommerce();
                return;
            }
            case 20: {
                // Cycle the theme mode 0 -> 1 -> 2 -> 0; out-of-range values are treated as 2.
                RenderOptions renderOptions = activity.displaySettings;
                int mode = renderOptions.themeMode;
                if (mode < 0 || mode > 2) {
                    mode = 2;
                }
                if (mode == 0) {
                    renderOptions.themeMode = 1;
                } else if (mode != 1) {
                    renderOptions.themeMode = 0;
                } else {
                    renderOptions.themeMode = 2;
                }
                // The overlay is refreshed after the new mode is written, so it draws with the
                // updated themeMode before the menus close.
                activity.refreshOverlay();
                activity.closeMenus();
                return;
            }
            case 21: {
                // Cycle the map orientation mode 0 -> 1 -> 2 -> 0 and persist it.
                int mode = activity.mapOrientationMode;
                if (mode == 0) {
                    activity.mapOrientationMode = 1;
                } else if (mode != 1) {
                    activity.mapOrientationMode = 0;
                } else {
                    activity.mapOrientationMode = 2;
                }
                // commit() writes to the "mfd_clean" preferences at once. The save comes before
                // the map update, so the choice is kept even when no map view exists yet.
                activity.getSharedPreferences("mfd_clean", 0).edit().putInt("map_orientation_mode", activity.mapOrientationMode).commit();
                MapView mapView = activity.mapView;
                // With no map view, the new mode is only saved and is applied when the map is set
                // up from the stored preference.
                if (mapView != null) {
                    // setOrientationMode turns 1 (along the track) into course up and 2 (along the
                    // heading) into heading up, and redraws.
                    mapView.setOrientationMode(activity.mapOrientationMode);
                    return;
                }
                return;
            }
            case 22: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showMapSurfaceSettings();
                return;
            }
            case 23: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                LinearLayout layout = activity.createContentLayout();
                activity.addHeader(layout, "Единицы для всех функций");
                // The three unit rows use ActionTask2 with ids 8, 9 and 10, and SettingsLabel ids
                // 27, 28 and 29 for the values shown.
                activity.addListRow(layout, "Глубина и высота", new SettingsLabel(activity, 27), new ActionTask2(activity, 8));
                activity.addListRow(layout, "Скорость", new SettingsLabel(activity, 28), new ActionTask2(activity, 9));
                activity.addListRow(layout, "Расстояние", new SettingsLabel(activity, 29), new ActionTask2(activity, 10));
                activity.addSection("Единицы измерения", layout, new ActionRunnable4(activity, 26), null);
                return;
            }
            case 24: {
                // Like the data, AIS and track menus, this uses a static builder that takes the
                // activity instead of an instance method.
                MainActivity.buildInterfaceSection(activity);
                return;
            }
            case 25: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showDataExchangeMenu();
                return;
            }
            case 26: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // This is the close action given to the panels above. It only hides the bottom
                // sheet.
                activity.hideBottomSheet();
                return;
            }
            case 27: {
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.showPointsMenu();
                return;
            }
            case 28: {
                MainActivity.buildTracksMenu(activity);
                return;
            }
            default: {
                // Reached by id 29 and by any id without its own case, including negatives and
                // values above 29.
                MainActivity.buildRoutesSection(activity);
                return;
            }
        }
    }
}
