/*
 * Click handler for an offer row on a CommerceActivity. Kind 0 selects the offer and rebuilds the
 * UI. Any other kind starts a purchase, but only when the store config is complete and a session
 * exists.
 */
package app.commerce.tasks;

import android.view.View;

import app.actions.ActionDispatcher;
import app.chart.cache.LoadResult;
import app.commerce.fetch.PurchaseOption;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class PurchaseClickListener implements View.OnClickListener {
    public final CommerceActivity activity;
    public final PurchaseOption option;
    public final int kind;

    public PurchaseClickListener(CommerceActivity commerceActivity, PurchaseOption option, int kind) {
        this.kind = kind;
        this.activity = commerceActivity;
        this.option = option;
    }

    @Override
    public final void onClick(View view) {
        PurchaseOption option = this.option;
        CommerceActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                int i = CommerceActivity.bgColor;
                // Only the selection changes; no request is made here.
                activity.offerId = option.id;
                activity.buildUi();
                return;
            default:
                LoadResult result = activity.config;
                // A missing or incomplete config blocks purchases and shows a message instead.
                if (result == null || !result.complete) {
                    activity.showMessageDialog("Магазин", "Покупки станут доступны позднее.");
                    return;
                } else if (!activity.hasSession()) {
                    activity.tab = 2;
                    activity.productId = null;
                    activity.buildUi();
                    activity.showLoginDialog();
                    return;
                } else {
                    // Starts the payment in the background with ActionDispatcher mode 6, then
                    // follows with MapLoadTask mode 4.
                    activity.runInBackground("Создаём платёж...", new ActionDispatcher(activity, option, 6), new MapLoadTask(activity, 4), null);
                    return;
                }
        }
    }
}
