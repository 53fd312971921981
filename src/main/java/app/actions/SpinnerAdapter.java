/*
 * ArrayAdapter over strings using the platform simple_spinner_item layout. Each view the base
 * class builds is passed to MainActivity.applyIconDrawable with its position, using 30 for
 * drop-down rows and 28 for the closed spinner's view, and the returned view is used.
 */
package app.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.lordevio.navigation.MainActivity;

public final class SpinnerAdapter extends ArrayAdapter {
    public final MainActivity activity;

    /**
     * context is what the base adapter uses to build views, while activity is what
     * applyIconDrawable receives; the two are separate parameters.
     */
    public SpinnerAdapter(MainActivity activity, MainActivity context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View dropDownView = super.getDropDownView(position, convertView, parent);
        final MainActivity activity = this.activity;
        return MainActivity.applyIconDrawable(activity, dropDownView, position, 30);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        final MainActivity activity = this.activity;
        return MainActivity.applyIconDrawable(activity, itemView, position, 28);
    }
}
