/*
 * Immutable outcome of choosing what to render: origin coordinates, detail and source text,
 * validity and presence flags, a file list and a few renderer values. The constructor normalizes
 * the file list through uniqueNonEmpty. If no file survives, it falls back to the source name.
 * joinedFiles and describe format the result. title is always the empty string.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Immutable render-selection result. */
public final class RenderSelection {
    public final double minX;
    public final double minY;
    public final String title;
    public final String detail;
    public final String source;
    public final boolean valid;
    public final List files;
    public final boolean present;
    public final String label;
    public final String note;
    public final boolean flagged;

    public RenderSelection(double minX, double minY, String detail,
            String source, boolean valid, List files, boolean present,
            String kind, double rendererSlot, boolean typeLikeB43, String label,
            String book, String note, boolean flagged) {
        this.title = "";
        this.minX = minX;
        this.minY = minY;
        this.detail = detail;
        this.source = source == null ? "" : source;
        this.valid = valid;
        // Files ["A.dat", "a.DAT", "", null, "B"] keep "A.dat" and "B". With no usable names and
        // source "S.dat", the list becomes ["S.dat"]. With an empty source it stays empty.
        final ArrayList<String> retained = uniqueNonEmpty(files);
        if (retained.isEmpty() && this.source.length() != 0) {
            retained.add(this.source);
        }
        this.files = Collections.unmodifiableList(retained);
        this.present = present;
        this.kind = kind;
        this.rendererSlot = rendererSlot;
        this.typeLikeB43 = typeLikeB43;
        this.label = label;
        this.note = note != null ? note : "";
        this.flagged = flagged;
    }

    public final String kind;
    public final double rendererSlot;
    public final boolean typeLikeB43;

    /**
     * Keeps the first spelling of each name, comparing without regard to case, and drops null or
     * empty entries. Every element must be a String, or the cast throws ClassCastException. A null
     * list gives an empty, mutable list. Each name is compared with every name already kept.
     */
    public static ArrayList uniqueNonEmpty(List files) {
        final ArrayList<String> retained = new ArrayList<String>();
        if (files == null) return retained;
        outer:
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            Object candidate = iterator.next();
            final String name = (String) candidate;
            if (name == null || name.length() == 0) continue;
            final int previous = retained.size();
            for (int retainedIndex = 0; retainedIndex < previous; retainedIndex++)
                if (retained.get(retainedIndex).equalsIgnoreCase(name)) continue outer;
            retained.add(name);
        }
        return retained;
    }
    public String joinedFiles() {
        // Names are joined with '+', as in "A.dat+B". An empty list gives "-".
        if (files.isEmpty()) return "-";
        final StringBuilder librarySet = new StringBuilder();
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            Object candidate = iterator.next();
            final String name = (String) candidate;
            if (librarySet.length() != 0) librarySet.append('+');
            librarySet.append(name);
        }
        return librarySet.toString();
    }
    public String describe() {
        final String joinedFiles = joinedFiles();
        // rendererSlot is printed as its raw 64-bit IEEE-754 bit pattern, so 1.0 shows as
        // 3FF0000000000000.
        return String.format(Locale.US, "detail=%s|rendererSlot=%016X|selectedFiles=%s:%s", detail, Long.valueOf(Double.doubleToLongBits(rendererSlot)), joinedFiles == null || joinedFiles.length() == 0 ? "-" : joinedFiles, present ? "present" : "missing");
    }
}
