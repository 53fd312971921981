/*
 * Groups a load result, account info, an item list and a license list into one value; the lists
 * are stored as given, not copied.
 */
package app.commerce.tasks;

import app.chart.cache.LoadResult;
import app.commerce.fetch.AccountInfo;

import java.util.List;

public final class CommerceSnapshot {
    public final LoadResult store;
    public final AccountInfo source;
    public final List items;
    public final List licenses;

    public CommerceSnapshot(LoadResult store, AccountInfo source, List items, List licenses) {
        this.store = store;
        this.source = source;
        this.items = items;
        this.licenses = licenses;
    }
}
