/*
 * Bundles page and section lists with the summed byte count of the pages. Callers go through
 * create, which refuses empty input.
 */
package app.gauge;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.List;

public final class PageSet {
    public boolean dirty;
    public final List pages;
    public final List sections;
    public final long totalLength;

    public PageSet(ArrayList pages, ArrayList sections) {
        this.pages = Helpers.unmodifiableCopy(pages);
        this.sections = Helpers.unmodifiableCopy(sections);
        int size = pages.size();
        long totalLength = 0;
        // Null page entries count as zero. The sum is kept in a long so many large pages cannot
        // overflow an int.
        for (int i = 0; i < size; i++) {
            BitmapHolder holder = (BitmapHolder) pages.get(i);
            if (holder != null) {
                totalLength += holder.byteCount;
            }
        }
        this.totalLength = totalLength;
    }

    public static PageSet create(ArrayList pages, ArrayList sections) {
        // When either list is empty, the pages go to MapView.releaseSharedBitmaps and null is
        // returned, so callers must handle null.
        if (pages.isEmpty() || sections.isEmpty()) {
            MapView.releaseSharedBitmaps(pages);
            return null;
        }
        return new PageSet(pages, sections);
    }
}
