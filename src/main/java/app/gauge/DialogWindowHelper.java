/*
 * Sizes and places AlertDialog windows over an activity so they stay inside the visible,
 * unobstructed part of the screen. positionDialog is the central path: it builds the usable area
 * from the anchor's visible bounds (getLayoutMetrics, then getVisibleBounds), an optional overlay
 * area and the activity's visible display frame, caps content height through limitDialogHeight,
 * styleButtons and setMaxHeightRecursive, and then sizes the window. It works in two passes keyed
 * on per-dialog state in stateByDialog. A first call sets the width with wrapped height and posts
 * a follow-up; a later call with the same width and no pending pass uses the measured height and
 * pins the window with TOP|LEFT gravity. findLargestFreeRect picks free space around obstacle
 * rectangles, and applyInsetsPadding attaches a padding updater to a view group.
 */
package app.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import app.actions.SettingsItemHandler;

import license.WindowCorners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;

public abstract class DialogWindowHelper {

    /**
     * Per-dialog placement state shared by positionDialog and limitDialogHeight. Weak keys let an
     * entry disappear once its dialog is no longer strongly reachable, so nothing here keeps a
     * dismissed dialog alive.
     */
    public static final WeakHashMap<AlertDialog, DialogState> stateByDialog = new WeakHashMap<>();

    /**
     * Captures the group's current padding once as the base values for PaddingUpdater. The same
     * updater instance is handed to both listeners and is also posted once to run after the
     * current message. setOnApplyWindowInsetsListener replaces any insets listener the group
     * already had.
     */
    public static void applyInsetsPadding(Activity activity, ViewGroup group) {
        if (group == null) return;
        int paddingLeft = group.getPaddingLeft();
        int paddingTop = group.getPaddingTop();
        int paddingRight = group.getPaddingRight();
        int paddingBottom = group.getPaddingBottom();
        PaddingUpdater updater = new PaddingUpdater(activity, group,
                paddingLeft, paddingTop, paddingRight, paddingBottom);
        group.setOnApplyWindowInsetsListener(new InsetsPostListener(updater));
        group.addOnAttachStateChangeListener(new AttachStateListener(updater, 1));
        group.post(updater);
    }

    /**
     * Width is the visible width minus a margin of clampTextSize(10, 24) on each side, capped at
     * 720dp and never below 1. Example: rectWidth 1080 and margin 40 give min(1000,
     * dpToPixels(720)).
     */
    public static int computeDialogWidth(Activity activity, LinearLayout layout) {
        ScreenMetrics metrics = getLayoutMetrics(activity, layout);
        int margins = metrics.clampTextSize(10, 24) * 2;
        return Math.max(1, Math.min(metrics.rectWidth - margins, metrics.dpToPixels(720)));
    }

    /**
     * Each call either starts a new sizing pass or finishes one. When the width is new, it sets
     * that width with wrapped height, marks the state pending and posts a DialogPositionRunnable
     * tagged with a fresh generation, then returns. When the width matches and nothing is pending,
     * it reads the decor's measured height, clamps it to the available height and writes gravity,
     * position and size. activity must be non-null, because its resources and window are read
     * unconditionally further down.
     */
    public static void positionDialog(Activity activity, View anchor, AlertDialog dlg, int reservedW, SettingsItemHandler contextMenu) {
        if (dlg == null || dlg.getWindow() == null) return;
        ScreenMetrics targetSearchBounds = getLayoutMetrics(activity, anchor);
        Window window = dlg.getWindow();
        View decor = window.getDecorView();
        int[] anchorXY = new int[2];
        if (anchor != null) anchor.getLocationOnScreen(anchorXY);
        // An optional dialog area from the context menu's activity narrows the target. It is used
        // only when it overlaps the metrics bounds; otherwise the metrics bounds are kept.
        Rect overlay = contextMenu ==
                null ? null : contextMenu.activity.getDialogArea();
        Rect screenBounds = new Rect(targetSearchBounds.left,
                targetSearchBounds.top,
                targetSearchBounds.right,
                targetSearchBounds.bottom);
        Rect targetBounds = screenBounds;
        if (overlay != null && !overlay.isEmpty()) {
            targetBounds = new Rect(overlay);
            // Rect.intersect leaves targetBounds unchanged when there is no overlap, so both
            // outcomes are checked before falling back to screenBounds.
            if (!targetBounds.intersect(screenBounds) || targetBounds.isEmpty()) targetBounds = screenBounds;
        }
        // Offsets targetBounds by the anchor's on-screen position. With no anchor, anchorXY stays
        // (0,0) and the rectangle is unchanged.
        Rect anchorScreenBounds = new Rect(targetBounds.left + anchorXY[0],
                targetBounds.top + anchorXY[1],
                targetBounds.right + anchorXY[0],
                targetBounds.bottom + anchorXY[1]);
        Rect availableDisplay = anchorScreenBounds;
        Window rootw = activity == null ? null : activity.getWindow();
        View rootv = rootw == null ? null : rootw.getDecorView();
        if (rootv != null) {
            Rect windowedDisplay = new Rect();
            // The visible display frame excludes areas such as the soft keyboard. Intersecting
            // with it keeps the dialog above the keyboard, and the method falls back to the
            // unclipped bounds if the two do not overlap.
            rootv.getWindowVisibleDisplayFrame(windowedDisplay);
            if (!windowedDisplay.isEmpty()) {
                availableDisplay = new Rect(anchorScreenBounds);
                if (!availableDisplay.intersect(windowedDisplay) ||
                        availableDisplay.isEmpty()) {
                    availableDisplay = anchorScreenBounds;
                }
            }
        }

        // Below 280dp of usable height the margin shrinks to at most 4dp so short screens keep
        // room for content. Vertical space reserves three margins, horizontal space two.
        int margin = targetSearchBounds.clampTextSize(14, 26);
        boolean cramped = (availableDisplay.height() <
                targetSearchBounds.dpToPixels(280.0F));
        if (cramped) margin = Math.min(margin,
                targetSearchBounds.dpToPixels(4.0F));
        int availW = Math.max(1, availableDisplay.width() - (margin * 2)),
                availH = Math.max(1, availableDisplay.height() - (margin * 3));
        // The width floor is 260dp or the whole available width if that is smaller. The ceiling is
        // reservedW dp (at least 260dp), limited to the available width.
        int minusW = Math.min(availW, targetSearchBounds.dpToPixels(260.0F));
        int maxWidthPx = targetSearchBounds.dpToPixels(Math.max(260, reservedW));
        int targetW = Math.min(availW, maxWidthPx);
        boolean isLandscape = (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE);
        // Preferred width is 56% of the metrics width in landscape and 90% in portrait, then held
        // between the floor and targetW. Example: rectWidth 1080 in portrait gives 972; with a
        // floor of 780 and targetW 900, clamp yields 900.
        int idealW = Math.round(targetSearchBounds.rectWidth * (isLandscape ? 0.56f : 0.9f));
        idealW = clamp(idealW, Math.min(minusW, targetW), targetW);
        // ADJUST_RESIZE lets the window resize around the keyboard, and the visible-frame clipping
        // above depends on that.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DialogState state = stateByDialog.get(dlg);
        if (state == null) stateByDialog.put(dlg, state = new DialogState());
        // Listeners are registered only once per dialog, guarded by state.forced. Repeated calls
        // from those same listeners would otherwise stack duplicate listeners on the decor and the
        // anchor.
        if (!state.forced && dlg.getWindow() != null) {
            View dv = dlg.getWindow().getDecorView();
            state.forced = true;
            dv.addOnLayoutChangeListener(new DialogLayoutListener(dlg,
                    activity, anchor, reservedW,
                    contextMenu, 0));
            if (anchor != null) {
                // The anchor and its listener are kept in the state, so other code working with
                // this dialog's state can reach and remove them.
                state.anchorView = anchor;
                DialogLayoutListener anchorLayoutListener =
                        new DialogLayoutListener(dlg, activity,
                                anchor, reservedW, contextMenu,
                                1);
                state.layoutListener = anchorLayoutListener;
                anchor.addOnLayoutChangeListener(anchorLayoutListener);
            }

            dv.addOnAttachStateChangeListener(new AttachStateListener(dlg, 0));
        }

        // Height caps are applied on every call, before the sizing pass, so the scroll content is
        // limited even on the first wrap-content pass.
        limitDialogHeight(activity, dlg, availH);

        // lastWidth equal to idealW means a first pass already ran at this width. While it is
        // pending the call returns early. Otherwise the measured decor height is folded in with
        // max, so lastHeight never shrinks within a width.
        if (state.attached && state.lastWidth == idealW) {
            if (!state.pending) {
                int targetHeight = decor.getMeasuredHeight();
                if (targetHeight > 0) {
                    state.lastHeight = Math.max(state.lastHeight, targetHeight);
                }
            } else return;
        } else {
            // First pass: wrap the height and finish placement on the next frame.
            state.attached = true;
            state.lastWidth = idealW;
            state.lastHeight = 0;
            // lastLeft and lastTop hold the width and height last passed to setLayout. Here the
            // pair is set to match the wrap-content layout below, so the final pass sees a change
            // and applies the concrete height.
            state.lastLeft = idealW;
            state.lastTop = ViewGroup.LayoutParams.WRAP_CONTENT;
            state.pending = true;
            // Increments the generation and hands it to the posted runnable as its ticket. Each
            // new first pass therefore gets a different ticket.
            final int expectedTicket = ++state.generation;
            window.setLayout(idealW, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (dlg.getWindow() != null) {
                Runnable adjustmentsRunnable = new DialogPositionRunnable(dlg,
                        expectedTicket, 2, activity, anchor,
                        reservedW, contextMenu);
                dlg.getWindow().getDecorView().postOnAnimation(adjustmentsRunnable);
            }
            return;
        }
        // Without a measured height the full available height is used. The result is always kept
        // between 1 and availH.
        int finalHeight = state.lastHeight > 0 ? state.lastHeight : availH;
        finalHeight = Math.min(availH, Math.max(1, finalHeight));
        Rect screenRect = new Rect();
        View activityDecor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (activityDecor != null) activityDecor.getWindowVisibleDisplayFrame(screenRect);

        // Window x/y with TOP|LEFT gravity are measured from the activity's visible frame, so its
        // origin is subtracted. An empty frame is treated as origin (0,0).
        int screenLeft = screenRect.isEmpty() ? 0 : screenRect.left;
        int screenTop = screenRect.isEmpty() ? 0 : screenRect.top;
        // Centers the dialog in the free space after the margin. Example: available left 0, margin
        // 40, availW 1000, idealW 900 gives x = 40 + 50 = 90.
        int safeX = (availableDisplay.left - screenLeft) + margin + Math.max(0,
                (availW - idealW) / 2);

        int safeY = (availableDisplay.top - screenTop) + margin + Math.max(0, (availH - finalHeight) / 2);

        WindowManager.LayoutParams p = window.getAttributes();

        // Attributes are written only when gravity or position differ, so a repeated call with the
        // same result triggers no window update.
        if (p.gravity != (Gravity.TOP | Gravity.LEFT) || p.x != safeX || p.y != safeY) {

            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.x = safeX;
            p.y = safeY;
            window.setAttributes(p);

        }

        // setLayout runs only when the size changed since the last call. This avoids an extra
        // relayout, and with it another round through the layout listeners.
        if (state.lastLeft != idealW || state.lastTop != finalHeight) {
            state.lastLeft = idealW;
            state.lastTop = finalHeight;
            window.setLayout(idealW, finalHeight);
        }
    }

    /**
     * Computes the height left for scrollable content after the title, the button bar and margins,
     * and applies it to every ClampedScrollView in the dialog. Below 200dp of available height the
     * layout switches to compact spacing. Example at density 2 with availH 1000: a 104px title, a
     * 124px button bar and 44px of margins leave 728px.
     */
    public static void limitDialogHeight(Activity activity, AlertDialog dlg, int availH) {
        if (activity == null || dlg == null || dlg.getWindow() == null) return;
        float density = getDensity(activity);
        int compactThreshold = Math.round(200f * density);
        boolean compact = availH < compactThreshold;
        DialogState state = stateByDialog.get(dlg);
        int custId = dlg.getContext().getResources().getIdentifier("customPanel", "id",
                "android");
        View custPanel = custId == 0 ? null : dlg.findViewById(custId);
        // The custom panel's original padding is saved once in state.bounds. Compact mode can then
        // zero the top and bottom padding, and a later non-compact call restores the saved values
        // rather than the zeroed ones.
        if (custPanel != null && hasCustomChild(custPanel)) {
            if (state == null) stateByDialog.put(dlg, state = new DialogState());
            if (state.bounds == null) state.bounds = new Rect(custPanel.getPaddingLeft(),
                    custPanel.getPaddingTop(), custPanel.getPaddingRight(),
                    custPanel.getPaddingBottom());
            Rect saved = state.bounds;
            custPanel.setPadding(saved.left,
                    compact ? 0 : saved.top,
                    saved.right,
                    compact ? 0 : saved.bottom);
        }

        int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        View titleView = titleId ==
                0 ? null : dlg.findViewById(titleId);
        // A visible title counts as at least 52dp even if it has not been measured yet. A hidden
        // or missing title counts as 0.
        int titleHeight = (titleView == null || !titleView.isShown()) ? 0 :
                Math.max(titleView.getMeasuredHeight(), Math.round(52f * density));
        int bph = styleButtons(dlg, density, compact);
        int margins = Math.round((compact ? 4 : 22) * density);
        int height = Math.max(1, availH - titleHeight - bph - margins);
        setMaxHeightRecursive(dlg.getWindow().getDecorView(), height);
    }

    /**
     * Depth-first search that returns true as soon as any ClampedScrollView is found in the
     * subtree, including the view itself.
     */
    public static boolean hasCustomChild(View v) {
        if (v instanceof ClampedScrollView) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasCustomChild(g.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Walks the whole subtree, including the children of a ClampedScrollView. The cap is kept at 1
     * or more, and layout is requested only when the cap changes, so calls with an unchanged cap
     * start no layout pass.
     */
    public static void setMaxHeightRecursive(View v, int max) {
        if (v == null) return;
        if (v instanceof ClampedScrollView) {
            ClampedScrollView sv = (ClampedScrollView) v;
            int maxDC = Math.max(1, max);
            if (sv.heightCap != maxDC) {
                sv.heightCap = maxDC;
                sv.requestLayout();
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                setMaxHeightRecursive(g.getChildAt(i), max);
            }
        }
    }

    /**
     * Uses the anchor's size, falling back to the display size when there is no anchor or it has
     * not been laid out yet (size 0). In that fallback activity must be non-null.
     */
    public static ScreenMetrics getLayoutMetrics(Activity activity, View anchor) {
        float d = getDensity(activity);
        int w = anchor == null ? 0 : anchor.getWidth();
        int h = anchor == null ? 0 : anchor.getHeight();
        if (w <= 0) w = activity.getResources().getDisplayMetrics().widthPixels;
        if (h <= 0) h = activity.getResources().getDisplayMetrics().heightPixels;
        Rect visibleBounds = getVisibleBounds(activity, anchor, w, h);
        return new ScreenMetrics(w, h, visibleBounds, d);
    }

    /**
     * Full width, wrapped height and zero weight stop a parent LinearLayout from stretching the
     * view vertically. setLayoutParams schedules a relayout.
     */
    public static void wrapContentLayout(ViewGroup view) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).weight = 0;
        view.setLayoutParams(lp);
    }

    /**
     * Falls back to a density of 1 for a null activity or a non-finite or non-positive value, so
     * callers can multiply by it safely.
     */
    public static float getDensity(Activity activity) {
        if (activity == null) return 1f;
        float density = activity.getResources().getDisplayMetrics().density;
        return Float.isFinite(density) && density > 0f ? density : 1f;
    }

    // Restyles the visible dialog buttons and returns the height reserved for the button bar.
    public static int styleButtons(AlertDialog dlg, float d, boolean compactBand) {
        // Buttons are gathered in negative, neutral, positive order. panel ends up as the parent
        // of the last visible button found.
        int[] ids = new int[]{Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL,
                Dialog.BUTTON_POSITIVE};
        ArrayList<Button> visible = new ArrayList<>(3);
        ViewGroup panel = null;
        for (int id : ids) {
            Button b = dlg.getButton(id);
            if (b == null || b.getVisibility() != View.VISIBLE) continue;
            CharSequence text = b.getText();
            // Buttons with blank text are treated like hidden ones: they are left out of both the
            // layout and the height estimate.
            if (text == null || text.toString().trim().isEmpty()) continue;
            visible.add(b);
            b.setMinHeight(Math.round(42 * d));
            b.setMinimumHeight(Math.round(42
                    * d));
            ViewParent raw = b.getParent();
            if (raw instanceof ViewGroup) panel = (ViewGroup) raw;
        }

        // Returns 0 reserved height when no button qualifies, so limitDialogHeight then subtracts
        // nothing for the bar.
        if (visible.isEmpty() || panel == null) return 0;

        boolean horizontal = true;
        if (panel instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) panel;
            int rowWidth = row.getWidth();
            if (rowWidth <= 0 && dlg.getWindow() != null) {
                rowWidth = dlg.getWindow().getDecorView().getWidth();
            }
            // Estimates the single-row width: 16dp of slack plus, for each button, the larger of
            // 72dp and its text width plus 30dp. The row stacks vertically when the estimate
            // exceeds the row width minus 12dp. If the width is still unknown, it stacks only with
            // more than two buttons.
            int requiredWidth = Math.round(16f * d);
            for (Button b : visible) {
                int minButtonWidth = Math.round(72f * d);
                int textWidth = Math.round(b.getPaint().measureText(b.getText().toString()));
                int horizontalContent = textWidth + Math.round(30f * d);
                requiredWidth += Math.max(minButtonWidth, horizontalContent);
            }
            boolean stackByWidth = rowWidth <= 0 ? visible.size() > 2 :
                    requiredWidth > rowWidth - Math.round(12f * d);
            horizontal = !stackByWidth;
            row.setOrientation(stackByWidth ?
                    LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setBaselineAligned(false);
            int hMargin = Math.round(8f * d);
            row.setPadding(hMargin, Math.round(compactBand ? 2f * d : 3f * d),
                    hMargin, Math.round(compactBand ? 2f * d : 7f * d));
            // Every child of the row that is not a qualifying button is hidden (GONE). Spacers or
            // blank buttons therefore take no room in either orientation.
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                child.setVisibility(child instanceof Button && visible.contains(child) ?
                        View.VISIBLE : View.GONE);
            }
            wrapContentLayout(row);
        }

        int inset = Math.round((compactBand ? 2f * d : 3f * d));
        for (Button b : visible) {
            b.setAllCaps(false);
            b.setGravity(Gravity.CENTER);
            // In a horizontal row each button gets a single line and an equal share of the width
            // (width 0, weight 1). When stacked, each button fills the width and may wrap to two
            // lines.
            b.setSingleLine(horizontal);
            b.setMaxLines(horizontal ? 1 : 2);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setMinHeight(Math.round(44 * d));
            b.setMinimumHeight(Math.round(44
                    * d));
            b.setPadding(Math.round(10 * d), Math.round(6
                    * d), Math.round(10 * d), Math.round(6 * d));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(horizontal ?
                            0 : ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, horizontal ? 1 : 0);
            lp.gravity = Gravity.CENTER;
            lp.setMargins(inset, inset, inset, inset);
            b.setLayoutParams(lp);
        }

        // Prefers the platform's buttonPanel container when it exists and is a ViewGroup.
        // Otherwise it uses the buttons' direct parent.
        int panelId = dlg.getContext().getResources().getIdentifier("buttonPanel", "id",
                "android");
        View idPanel = panelId == 0 ? null : dlg.findViewById(panelId);
        ViewGroup buttonPanel = idPanel instanceof ViewGroup ?
                (ViewGroup) idPanel : panel;
        wrapContentLayout(buttonPanel);
        buttonPanel.setClipChildren(false);
        buttonPanel.setClipToPadding(false);
        buttonPanel.bringToFront();
        // Reserved height is a base of 12dp (4dp compact) plus 50dp (48dp compact) per row.
        // Example at density 2, non-compact: one row gives 124px, three stacked buttons give
        // 324px. A larger measured height wins.
        float rows = horizontal ? 1f : visible.size();
        float vAllowance = compactBand ? 48f : 50f;
        int minPanelHeight = Math.round(((compactBand ? 4f : 12f)
                + rows * vAllowance) * d);
        buttonPanel.setMinimumHeight(minPanelHeight);
        panel.setMinimumHeight(minPanelHeight);
        return Math.max(buttonPanel.getMeasuredHeight(), minPanelHeight);
    }

    /**
     * Returns the part of the anchor not covered by system bars, display cutouts, mandatory
     * gesture areas or rounded corners, in the anchor's own coordinates. A missing or unsized
     * anchor yields (0,0,width,height), with each dimension at least 1.
     */
    public static Rect getVisibleBounds(Activity activity, View anchor, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        Rect fallback = new Rect(0, 0, safeWidth, safeHeight);
        if (anchor == null || anchor.getWidth() <= 0 || anchor.getHeight() <= 0) return fallback;

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorBounds = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        Window window = activity == null ? null : activity.getWindow();
        View root = window == null ? null : window.getDecorView();
        int sdk = Build.VERSION.SDK_INT;
        WindowInsets insets = anchor.getRootWindowInsets();

        // Without a root view or insets, only the visible display frame clips the anchor.
        if (root == null || insets == null) {
            Rect frame = new Rect();
            anchor.getWindowVisibleDisplayFrame(frame);
            if (!frame.isEmpty()) anchorBounds.intersect(frame);
        } else {
            int[] rootLocation = new int[2];
            root.getLocationOnScreen(rootLocation);
            Margins insetsMargins;
            // From API 30, getInsetsIgnoringVisibility counts bars even while they are hidden, so
            // the result does not change when bars toggle. Corner radii are applied only from API
            // 31.
            if (sdk >= Build.VERSION_CODES.R) {
                Insets systemInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.mandatorySystemGestures());
                Margins cornerMargins;
                if (sdk >= Build.VERSION_CODES.S) {
                    RoundedCorner topLeft = WindowCorners.getTopLeftCorner(insets);
                    RoundedCorner topRight = WindowCorners.getTopRightCorner(insets);
                    RoundedCorner bottomRight = WindowCorners.getBottomRightCorner(insets);
                    RoundedCorner bottomLeft = WindowCorners.getBottomLeftCorner(insets);
                    int topLeftRadius = topLeft == null ? 0 : Math.max(0, topLeft.getRadius());
                    int topRightRadius = topRight == null ? 0 : Math.max(0, topRight.getRadius());
                    int bottomRightRadius = bottomRight == null ? 0 : Math.max(0, bottomRight.getRadius());
                    int bottomLeftRadius = bottomLeft == null ? 0 : Math.max(0, bottomLeft.getRadius());
                    // Each side is kept clear of the larger radius of its two corners.
                    Padding cornerEdges = new Padding(Math.max(topLeftRadius, bottomLeftRadius),
                            Math.max(topLeftRadius, topRightRadius),
                            Math.max(topRightRadius, bottomRightRadius),
                            Math.max(bottomLeftRadius, bottomRightRadius));
                    cornerMargins = new Margins(cornerEdges.left, cornerEdges.top,
                            cornerEdges.right, cornerEdges.bottom);
                } else {
                    cornerMargins = new Margins(0, 0, 0, 0);
                }
                Padding systemEdges = new Padding(systemInsets.left, systemInsets.top,
                        systemInsets.right, systemInsets.bottom);
                Padding cornerEdges = new Padding(cornerMargins.left, cornerMargins.top,
                        cornerMargins.right, cornerMargins.bottom);
                Padding combined = new Padding(Math.max(systemEdges.left, cornerEdges.left),
                        Math.max(systemEdges.top, cornerEdges.top),
                        Math.max(systemEdges.right, cornerEdges.right),
                        Math.max(systemEdges.bottom, cornerEdges.bottom));
                insetsMargins = new Margins(combined.left, combined.top, combined.right, combined.bottom);
            } else {
                // Before API 30, each side takes the larger of the system-window and stable
                // insets, then widens for cutout safe insets (API 28+) and mandatory gesture
                // insets (API 29+).
                int left = Math.max(insets.getSystemWindowInsetLeft(), insets.getStableInsetLeft());
                int top = Math.max(insets.getSystemWindowInsetTop(), insets.getStableInsetTop());
                int right = Math.max(insets.getSystemWindowInsetRight(), insets.getStableInsetRight());
                int bottom = Math.max(insets.getSystemWindowInsetBottom(),
                        insets.getStableInsetBottom());
                if (sdk >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    Margins cutoutMargins = cutout == null ? new Margins(0, 0, 0, 0)
                            : new Margins(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                            cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                    left = Math.max(left, cutoutMargins.left);
                    top = Math.max(top, cutoutMargins.top);
                    right = Math.max(right, cutoutMargins.right);
                    bottom = Math.max(bottom, cutoutMargins.bottom);
                }
                if (sdk >= Build.VERSION_CODES.Q) {
                    Insets mandatoryGestures = insets.getMandatorySystemGestureInsets();
                    left = Math.max(left, Math.max(0, mandatoryGestures.left));
                    top = Math.max(top, Math.max(0, mandatoryGestures.top));
                    right = Math.max(right, Math.max(0, mandatoryGestures.right));
                    bottom = Math.max(bottom, Math.max(0, mandatoryGestures.bottom));
                }
                insetsMargins = new Margins(left, top, right, bottom);
            }
            // Insets are relative to the root window, so they are applied inside the root view's
            // on-screen rectangle.
            Rect screenBounds = new Rect(rootLocation[0] + insetsMargins.left,
                    rootLocation[1] + insetsMargins.top,
                    rootLocation[0] + root.getWidth() - insetsMargins.right,
                    rootLocation[1] + root.getHeight() - insetsMargins.bottom);
            // When the rectangles do not overlap, intersect leaves anchorBounds untouched, and the
            // whole anchor is then treated as visible.
            if (!screenBounds.isEmpty()) anchorBounds.intersect(screenBounds);
        }

        // Converts back to anchor-local coordinates and clamps each edge into the anchor. right
        // and bottom never fall below left and top. An empty result falls back to the full
        // fallback rectangle.
        Rect visibleBounds = new Rect(anchorBounds.left - location[0],
                anchorBounds.top - location[1],
                anchorBounds.right - location[0],
                anchorBounds.bottom - location[1]);
        visibleBounds.left = clamp(visibleBounds.left, 0, anchor.getWidth());
        visibleBounds.top = clamp(visibleBounds.top, 0, anchor.getHeight());
        visibleBounds.right = clamp(visibleBounds.right, visibleBounds.left, anchor.getWidth());
        visibleBounds.bottom = clamp(visibleBounds.bottom, visibleBounds.top, anchor.getHeight());
        return visibleBounds.isEmpty() ? fallback : visibleBounds;
    }

    /**
     * When value is at least min, the result is max, limited to the range [min, value]. When value
     * is below min, value is returned as is. Example: clamp(-5, 0, 300) gives 0, and clamp(350, 0,
     * 300) gives 300.
     */
    public static int clamp(int max, int min, int value) {
        return value < min ? value : Math.max(min, Math.min(value, max));
    }

    // Searches the grid formed by the obstacle edges for the free rectangle that best fits
    // the preferred size, preferring larger raw area and then closeness to the center.
    public static Rect findLargestFreeRect(Rect screen, ArrayList<Rect> unsafeRegions,
                                           int hMargin, int minW, int minH,
                                           int preferredW, int preferredH) {
        if (screen.isEmpty()) return new Rect(screen);
        Rect screenRect = new Rect(screen);
        int innerSafeMargin = Math.max(0, hMargin);
        ArrayList<Rect> obstacles = new ArrayList<>();
        ArrayList<Integer> verticalNotches = new ArrayList<>();
        ArrayList<Integer> horizontalNotches = new ArrayList<>();
        int frameLeft = screenRect.left;
        verticalNotches.add(frameLeft);
        verticalNotches.add(screenRect.right);
        horizontalNotches.add(screenRect.top);
        horizontalNotches.add(screenRect.bottom);

        for (Rect region : unsafeRegions) {
            if (region == null || region.isEmpty()) continue;
            // Each obstacle grows by the margin on all sides and is clipped to the screen.
            // Obstacles that end up off-screen or empty are dropped, and their edges are not added
            // to the grid.
            Rect expanded = new Rect(region.left - innerSafeMargin, region.top - innerSafeMargin, region.right + innerSafeMargin, region.bottom + innerSafeMargin);
            if (!expanded.intersect(screenRect) || expanded.isEmpty()) continue;
            obstacles.add(expanded);
            verticalNotches.add(expanded.left);
            verticalNotches.add(expanded.right);
            horizontalNotches.add(expanded.top);
            horizontalNotches.add(expanded.bottom);
        }

        // With no obstacle left, the whole screen is free and a copy is returned.
        if (obstacles.isEmpty()) return new Rect(screen);
        sortAndDedupe(verticalNotches);
        sortAndDedupe(horizontalNotches);
        int targetW = Math.max(1, Math.min(screenRect.width(), minW));
        int targetH = Math.max(1, Math.min(screenRect.height(), minH));
        int width = Math.max(targetW, preferredW);
        int height = Math.max(targetH, preferredH);
        int centerX = screenRect.centerX();
        int centerY = screenRect.centerY();
        long bestArea = Long.MIN_VALUE;
        long bestDistance = Long.MAX_VALUE;
        Rect best = null;
        long bestRawArea = Long.MIN_VALUE;

        // Every pair of distinct vertical and horizontal edges forms a candidate rectangle. The
        // cost grows with the fourth power of the edge count times the number of obstacles.
        for (int i = 0; i < verticalNotches.size() - 1; i++) {
            for (int j = i + 1; j < verticalNotches.size(); j++) {
                int left = verticalNotches.get(i);
                int right = verticalNotches.get(j);
                int candidateW = right - left;
                if (candidateW < targetW) continue;
                for (int k = 0; k < horizontalNotches.size() - 1; k++) {
                    for (int m = k + 1; m < horizontalNotches.size(); m++) {
                        int top = horizontalNotches.get(k);
                        int bottom = horizontalNotches.get(m);
                        int candidateH = bottom - top;
                        if (candidateH < targetH) continue;
                        Rect candidate = new Rect(left, top, right, bottom);
                        boolean blocked = false;
                        for (Rect obstacle : obstacles) {
                            // Rect.intersects is strict, so a candidate that only shares an edge
                            // with an obstacle is not blocked. That lets candidates end exactly on
                            // obstacle edges.
                            if (Rect.intersects(candidate, obstacle)) {
                                blocked = true;
                                break;
                            }
                        }
                        if (blocked) continue;
                        // The scored area is capped at the preferred size, so all candidates at
                        // least that large tie on it and the tie is broken by raw area, then
                        // distance to the screen center. Example: screen 1000x2000 with an
                        // obstacle over the top 300px leaves (0,300,1000,2000) as the only free
                        // candidate.
                        int excessWidth = Math.min(candidateW, width);
                        int excessHeight = Math.min(candidateH, height);
                        long area = (long) excessWidth * excessHeight;
                        long rawArea = (long) candidateH * candidateW;
                        long diffX = (long) candidate.centerX() - centerX;
                        long diffY = (long) candidate.centerY() - centerY;
                        long distance = diffY * diffY + diffX * diffX;
                        boolean better = best == null || (area > bestArea || (area == bestArea && rawArea > bestRawArea) || (area == bestArea && rawArea == bestRawArea && distance < bestDistance));
                        if (better) {
                            bestDistance = distance;
                            best = candidate;
                            bestArea = area;
                            bestRawArea = rawArea;
                        }
                    }
                }
            }
        }

        // If no candidate meets the minimum size, the search runs once more with a 1x1 minimum and
        // the same preferred size. That retry cannot recurse again, so a failed retry returns the
        // whole screen.
        if (best == null && (targetW > 1 || targetH > 1)) {
            return findLargestFreeRect(screenRect, unsafeRegions, innerSafeMargin, 1, 1, width, height);
        }
        return best == null ? new Rect(screenRect) : best;
    }

    public static void sortAndDedupe(ArrayList<Integer> values) {
        Collections.sort(values);
        // Walking backwards lets duplicates be removed without skipping unchecked indices.
        // remove(int) removes by index here, not by value.
        for (int i = values.size() - 1; i > 0; i--) {
            if (values.get(i).equals(values.get(i - 1))) values.remove(i);
        }
    }

    /**
     * Lays the dialog host out again at its current size when a layout is still pending, so its
     * screen position and size are current before a dialog is placed over it.
     */
    public static void refreshLayout(Activity activity, View host) {
        // Runs only when a layout is pending and the host already has a size. Exact measure specs
        // at the current size keep its bounds unchanged while bringing child positions up to date.
        if (host == null || !host.isLayoutRequested() || host.getWidth() <= 0 || host.getHeight() <= 0) return;
        host.measure(View.MeasureSpec.makeMeasureSpec(host.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(host.getHeight(), View.MeasureSpec.EXACTLY));
        host.layout(host.getLeft(), host.getTop(), host.getRight(), host.getBottom());
    }

    /**
     * Caps the dialog's scroll content to the available height (limitDialogHeight), then measures
     * its window at the window's current width so the decor view's measured height is current.
     */
    public static void measureDialog(Activity activity, AlertDialog dlg, int availH) {
        if (dlg == null || dlg.getWindow() == null) return;
        limitDialogHeight(activity, dlg, availH);
        View decor = dlg.getWindow().getDecorView();
        // Before the first layout the decor width is 0, so the display width stands in. Height is
        // measured AT_MOST availH, with at least 1.
        int width = decor.getWidth() > 0 ? decor.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(1, availH), View.MeasureSpec.AT_MOST));
    }
}
