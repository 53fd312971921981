/*
 * Toggles the item key in the activity's shared expandedKeys set and shows or hides the container
 * to match. The container is filled with the items only on its first expansion.
 */
package app.actions;

import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.List;

import ru.lordevio.navigation.MainActivity;

/**
 * Toggles a key in the activity's expanded set and shows or hides the container,
 * filling it with the items on the first expansion.
 */
public final class ToggleRunnable implements Runnable {
    public final MainActivity activity;
    public final String item;
    /**
     * A one-element array whose reference is held by the creator, so the filled state persists
     * across runs. Later expansions only change visibility.
     */
    public final boolean[] addedFlag;
    public final LinearLayout container;
    public final List items;

    public ToggleRunnable(MainActivity activity, String item, boolean[] addedFlag,
            LinearLayout container, List items) {
        this.activity = activity;
        this.item = item;
        this.addedFlag = addedFlag;
        this.container = container;
        this.items = items;
    }

    @Override
    public void run() {
        HashSet<String> keys = activity.expandedKeys;
        boolean show;
        if (keys.contains(item)) {
            keys.remove(item);
            show = false;
        } else {
            keys.add(item);
            show = true;
        }
        if (show && !addedFlag[0]) {
            activity.fillRouteList(container, items);
            addedFlag[0] = true;
        }
        container.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
