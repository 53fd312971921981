/*
 * Opens a numeric input dialog for one vessel setting, chosen by a selector fixed at construction.
 * When run, it reads that setting's current value from the shared VesselSettings object. It then
 * hands MainActivity.showNumberInputDialog a Russian title, a hint text with the allowed range, a
 * sign flag and a SettingSetter built with a per-setting code, along with the completion callback.
 * Nothing is edited here; the dialog and the setter do the work.
 */
package app.actions;

import app.route.VesselSettings;
import ru.lordevio.navigation.MainActivity;

public final class ParamInfoRunnable implements Runnable {
    // Selects which vessel setting the input dialog edits.
    public final int which;
    public final MainActivity activity;
    /**
     * Read only when run() executes, so the dialog shows whatever value the object holds at that
     * moment, not at construction.
     */
    public final VesselSettings limits;
    /**
     * Passed through unchanged to every dialog, whichever setting is selected.
     */
    public final Runnable onDone;

    public ParamInfoRunnable(MainActivity activity, VesselSettings vesselSettings, Runnable runnable, int i) {
        this.which = i;
        this.activity = activity;
        this.limits = vesselSettings;
        this.onDone = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VesselSettings vesselSettings = this.limits;
        // Selector values do not match SettingSetter codes: selector 0 edits draft with
        // SettingSetter(6), and selector 2 edits underKeelClearance with SettingSetter(0), so
        // changing one mapping means editing both numbers together.
        switch (this.which) {
            case 0:
                this.activity.showNumberInputDialog("Осадка судна", "Допустимое значение: от 0 до 50 м.", vesselSettings.draft, false, new SettingSetter(6), this.onDone);
                return;
            case 1:
                this.activity.showNumberInputDialog("Коридор подсветки", "Точечные и линейные объекты карты в пределах этого расстояния от маршрута подсвечиваются красным. Значение не влияет на расчет безопасного запаса. Допустимо от 0 до 150 м.", vesselSettings.corridorLight, false, new SettingSetter(9), this.onDone);
                return;
            case 2:
                this.activity.showNumberInputDialog("Запас под килем", "Допустимое значение: от 0 до 50 м.", vesselSettings.underKeelClearance, false, new SettingSetter(0), this.onDone);
                return;
            case 3:
                // Only this branch passes true for the flag, and it is the one setting whose hint
                // allows negative values (-20 to 20 m).
                this.activity.showNumberInputDialog("Поправка уровня воды", "Допустимое значение: от -20 до 20 м. Если точной поправки нет, оставьте 0.", vesselSettings.waterLevel, true, new SettingSetter(2), this.onDone);
                return;
            case 4:
                this.activity.showNumberInputDialog("Ширина судна", "Допустимое значение: от 0,1 до 200 м.", vesselSettings.beam, false, new SettingSetter(8), this.onDone);
                return;
            case 5:
                this.activity.showNumberInputDialog("Высота судна над водой", "Укажите максимальную высоту от поверхности воды до самой высокой неподвижной точки судна. Допустимое значение: от 0,1 до 200 м.", vesselSettings.airDraft, false, new SettingSetter(1), this.onDone);
                return;
            case 6:
                this.activity.showNumberInputDialog("Запас по высоте", "Допустимое значение: от 0 до 50 м. Он прибавляется к высоте судна при проверке мостов и воздушных линий.", vesselSettings.heightMargin, false, new SettingSetter(7), this.onDone);
                return;
            case 7:
                this.activity.showNumberInputDialog("Боковой запас", "Допустимое значение: от 0 до 5000 м.", vesselSettings.sideMargin, false, new SettingSetter(3), this.onDone);
                return;
            case 8:
                this.activity.showNumberInputDialog("Погрешность позиции", "Допустимое значение: от 0 до 1000 м. Фактическая погрешность GPS при расчете может увеличить этот запас.", vesselSettings.positionError, false, new SettingSetter(4), this.onDone);
                return;
            // Any selector outside 0 to 8, including negatives, lands here and edits turnRadius
            // with SettingSetter(5).
            default:
                this.activity.showNumberInputDialog("Радиус поворота", "Допустимое значение: от 0 до 5000 м.", vesselSettings.turnRadius, false, new SettingSetter(5), this.onDone);
                return;
        }
    }
}
