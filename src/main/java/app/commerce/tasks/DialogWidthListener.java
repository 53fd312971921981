/*
 * On every layout change, computes the width the dialog's outer layout should have from the
 * activity and the inner layout. It applies that width only when it differs from the current one.
 * It then repositions the activity's current dialog if that dialog is showing. Skipping an
 * unchanged width avoids a setLayoutParams call, which requests another layout pass and would fire
 * this listener again.
 */
package app.commerce.tasks;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.gauge.DialogWindowHelper;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class DialogWidthListener implements View.OnLayoutChangeListener {
   public final CommerceActivity activity;
   public final LinearLayout outerLayout;
   public final LinearLayout innerLayout;

   public DialogWidthListener(CommerceActivity activity, LinearLayout outerLayout, LinearLayout innerLayout) {
      this.activity = activity;
      this.outerLayout = outerLayout;
      this.innerLayout = innerLayout;
   }

   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      CommerceActivity activity = this.activity;
      View outer = this.outerLayout;
      // The cast requires the outer layout's parent to be a FrameLayout.
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)outer.getLayoutParams();
      LinearLayout inner = this.innerLayout;
      int width = DialogWindowHelper.computeDialogWidth(activity, inner);
      if (params.width != width) {
         params.width = width;
         outer.setLayoutParams(params);
      }

      // The dialog is read from the activity at each change, so this listener follows whichever
      // dialog is current.
      Dialog dialog = activity.dialog;
      if (dialog != null && dialog.isShowing()) {
         DialogWindowHelper.positionDialog(activity, inner, activity.dialog, 520, null);
      }

   }
}
