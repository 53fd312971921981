/*
 * Runnable with two roles picked by kind. Kind 0 follows a premium-licence write: unless the
 * activity is finishing, it refreshes encryption state, shows a long toast built from the
 * WriteResult, the licence status and a result message, and rechecks activation. Any other kind
 * places an open AlertDialog inside the activity's dialog area. It converts that area to screen
 * coordinates, clips it to the visible window frame, sizes the dialog from maxWidth and padding,
 * and centers it. Per-dialog state in the activity's WeakHashMap keeps the tallest measured height
 * and skips window updates when nothing changed.
 */
package app.actions;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.WeakHashMap;

import app.gauge.DialogWindowHelper;
import app.track.WriteResult;
import ru.lordevio.navigation.MainActivity;

public final class PopupPositioner implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object data;
    public final int maxWidth;
    public final int padding;

    @Override
    public void run() {
        int margin = maxWidth;
        int finalMessage = padding;
        Object result = data;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // A finishing activity gets no refresh, toast or activation check.
                if (activity.isFinishing()) {
                    return;
                }
                // State is refreshed only when an encryption object exists; the toast and
                // checkActivation run either way.
                if (activity.encryption != null) {
                    activity.encryption.refreshState();
                    // In this role maxWidth carries the value given to applyStateFlags, and
                    // padding is the code given to getDeleteResultMessage.
                    activity.applyStateFlags(margin);
                    activity.schedulePremiumCheck();
                }
                // The success flag chooses which of two opening sentences the toast starts with.
                Toast.makeText(activity, new StringBuilder(
                        (((WriteResult) result).success
                                ? "Премиум-лицензия уже установлена. "
                                : "Премиум-доступ активирован. "))
                                .append(activity.getLicenseStatus())
                                .append(MainActivity.getDeleteResultMessage(finalMessage))
                                .toString(), 1)
                        .show();
                activity.checkActivation();
                return;
            }
            default: {
                AlertDialog dialog = (AlertDialog) result;
                // Positioning needs a showing dialog that has a window and a dialog host;
                // otherwise nothing happens.
                if (dialog != null && dialog.isShowing() && dialog.getWindow() != null
                        && activity.dialogHost != null) {
                    Window window = dialog.getWindow();
                    View decorView = window.getDecorView();
                    // The host layout is refreshed before its screen position and dialog area are
                    // read, so both reflect the current layout.
                    DialogWindowHelper.refreshLayout(activity, activity.dialogHost);
                    int[] location = new int[2];
                    activity.dialogHost.getLocationOnScreen(location);
                    Rect area = activity.getDialogArea();
                    // The area is relative to the host, so adding the host's screen position
                    // converts it: host at (0,100) and area (10,20,710,1220) give bounds
                    // (10,120,710,1320).
                    int hostLeft = location[0];
                    int areaLeft = area.left + hostLeft;
                    int hostTop = location[1];
                    int areaTop = area.top + hostTop;
                    int areaRight = hostLeft + area.right;
                    int areaBottom = hostTop + area.bottom;
                    Rect bounds = new Rect(areaLeft, areaTop, areaRight, areaBottom);
                    View rootView;
                    if (activity.getWindow() == null) {
                        rootView = null;
                    } else {
                        rootView = activity.getWindow().getDecorView();
                    }
                    // x and y below are offsets from this origin, which is the host position
                    // unless a non-empty visible frame supplies its top-left.
                    int originX = location[0];
                    int originY = location[1];
                    if (rootView != null) {
                        // Keep the dialog inside the visible part of the activity window.
                        Rect visible = new Rect();
                        rootView.getWindowVisibleDisplayFrame(visible);
                        if (!visible.isEmpty()) {
                            originX = visible.left;
                            originY = visible.top;
                        }
                        Rect clipped = new Rect(bounds);
                        // intersect clips in place, so the copy replaces bounds only when it
                        // overlaps the visible frame and stays non-empty.
                        if (!visible.isEmpty() && clipped.intersect(visible) && !clipped.isEmpty()) {
                            bounds = clipped;
                        }
                    }
                    int width = bounds.width();
                    int doublePadding = finalMessage * 2;
                    // Both available sizes are at least 1 even when padding exceeds the area; for
                    // example width 700, padding 20 and maxWidth 600 give availableWidth 660 and
                    // dialogWidth 600.
                    int availableWidth = Math.max(1, width - doublePadding);
                    int dialogWidth = Math.min(margin, availableWidth);
                    int availableHeight = Math.max(1, bounds.height() - doublePadding);
                    WeakHashMap sizes = activity.dialogSizes;
                    DialogSizeState state = (DialogSizeState) sizes.get(dialog);
                    // The first pass for a dialog records its initial width; the WeakHashMap entry
                    // is dropped once the dialog itself is no longer referenced.
                    if (state == null) {
                        state = new DialogSizeState();
                        state.initialized = true;
                        state.initialWidth = dialogWidth;
                        sizes.put(dialog, state);
                    }
                    DialogWindowHelper.measureDialog(activity, dialog, availableHeight);
                    int measuredHeight = decorView.getMeasuredHeight();
                    // knownHeight keeps the tallest height measured so far; until one is known the
                    // full available height is used, and the result is always capped at
                    // availableHeight.
                    if (measuredHeight > 0) {
                        state.maxMeasuredHeight = Math.max(state.maxMeasuredHeight, measuredHeight);
                    }
                    int knownHeight = state.maxMeasuredHeight;
                    int dialogHeight = Math.min(knownHeight <= 0 ? availableHeight : knownHeight, availableHeight);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    int left = bounds.left - originX + finalMessage;
                    // Centers within the padded area: availableWidth 660, dialogWidth 600 and left
                    // 30 give x = 30 + 30 = 60.
                    int x = Math.max(0, (availableWidth - dialogWidth) / 2) + left;
                    int top = bounds.top - originY + finalMessage;
                    int y = Math.max(0, (availableHeight - dialogHeight) / 2) + top;
                    // Attributes and layout are written only when they differ from the current or
                    // last applied values, so repeated runs do not cause needless window updates.
                    if (attributes.gravity != 51 || attributes.x != x || attributes.y != y) {
                        attributes.gravity = 51;
                        attributes.x = x;
                        attributes.y = y;
                        window.setAttributes(attributes);
                    }
                    if (state.appliedWidth != dialogWidth || state.appliedHeight != dialogHeight) {
                        state.appliedWidth = dialogWidth;
                        state.appliedHeight = dialogHeight;
                        window.setLayout(dialogWidth, dialogHeight);
                    }
                }
            }
        }
    }

    public PopupPositioner(
            MainActivity activity,
            Object result,
            int margin,
            int finalMessage,
            int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = result;
        this.maxWidth = margin;
        this.padding = finalMessage;
    }
}
