/*
 * Holds a list of items together with an IntRange; both references are final.
 */
package app.commerce.tasks;

import app.commerce.fetch.IntRange;

import java.util.List;

public final class CatalogBundle {
    public final List items;
    public final IntRange source;

    public CatalogBundle(List items, IntRange source) {
        this.items = items;
        this.source = source;
    }
}
