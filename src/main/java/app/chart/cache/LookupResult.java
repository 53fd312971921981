/*
 * Immutable lookup result whose lists are never null: a null list becomes the shared empty list,
 * and a negative count becomes zero.
 */
package app.chart.cache;

import java.util.Collections;
import java.util.List;

public final class LookupResult {
        public final List items;
        public final List extra;
        public final int count;
        public final String name;
        public final String label;

        public LookupResult(List items, List extra, int count, String name, String label) {
            this.items = items == null ? Collections.EMPTY_LIST : items;
            this.extra = extra == null ? Collections.EMPTY_LIST : extra;
            this.count = Math.max(0, count);
            this.name = name;
            this.label = label;
        }

        /**
         * Every empty result shares Collections.EMPTY_LIST, which rejects changes, so callers must
         * not add to these lists.
         */
        public static LookupResult empty(String name, String label) {
            List empty = Collections.EMPTY_LIST;
            return new LookupResult(empty, empty, 0, name, label);
        }
    }
