/*
 * Supplies a label on demand by asking the activity for the selected-count text at the stored
 * position. Both branches return the same text, so kind does not affect the result.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

/**
 * Deferred label built from an item position.
 */
public final class PositionLabelSupplier implements LabelProvider {
    public final MainActivity activity;
    public final int position;
    public final int kind;

    public PositionLabelSupplier(MainActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public String getSummary() {
        switch (kind) {
            case 0:
                return activity.selectedCountText(position);
            default:
                return activity.selectedCountText(position);
        }
    }
}
