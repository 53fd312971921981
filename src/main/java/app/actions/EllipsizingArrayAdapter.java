/*
 * Extends ArrayAdapter so that each row view it returns is set to one line with an ellipsis at the
 * end.
 */
package app.actions;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Keeps item labels on one line, ellipsized at the end. */
public final class EllipsizingArrayAdapter extends ArrayAdapter<Object> {
    public EllipsizingArrayAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only TextView rows are changed; any other view type built from the resource is returned
        // as is. The settings are reapplied on every bind, so recycled views keep them as well.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        return view;
    }
}
