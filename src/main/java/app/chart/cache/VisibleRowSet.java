/*
 * Groups the ActiveRow results chosen for one view detail, recording at construction whether every
 * row is present, and renders them as a diagnostic line. describe builds that line from the stored
 * rows, the files visibleFiles collects and the candidates text fixed in the constructor.
 */
package app.chart.cache;

import java.util.ArrayList;
import java.util.Iterator;

public final class VisibleRowSet {
    public final ArrayList visibleRows;
    public final String detail;
    public final String candidates;
    public final boolean allPresent;

    public VisibleRowSet(String detail, String candidates, ArrayList rows) {
        this.detail = detail;
        // The rows are copied, so later changes to the caller's list do not affect allPresent or
        // describe.
        this.visibleRows = new ArrayList(rows);
        this.candidates = candidates == null || candidates.length() == 0 ? "-" : candidates;
        // An empty set starts false, so allPresent is true only for a non-empty list in which
        // every row is non-null and present.
        boolean present = !this.visibleRows.isEmpty();
        Iterator iterator = this.visibleRows.iterator();

        while(iterator.hasNext()) {
            ActiveRow row = (ActiveRow)iterator.next();
            if (row == null || !row.present) {
                present = false;
                break;
            }
        }

        this.allPresent = present;
    }

    public String describe() {
        // With no rows, only the detail and a missing-state marker are printed; allPresent, files
        // and candidates are left out.
        if (this.visibleRows.isEmpty()) {
            return "provider0VisibleRows detail=" + this.detail + " state=missing-visible-source-set";
        } else {
            StringBuilder out = new StringBuilder();
            out.append("provider0VisibleRows detail=").append(this.detail).append(" allPresent=").append(Boolean.toString(this.allPresent)).append(" files=");
            ArrayList files = this.visibleFiles();
            String fileText;
            if (files.isEmpty()) {
                fileText = "-";
            } else {
                // Join the file names with '+'
                StringBuilder sb = new StringBuilder();
                Iterator fileIterator = files.iterator();

                while(fileIterator.hasNext()) {
                    String item = (String)fileIterator.next();
                    if (sb.length() != 0) {
                        sb.append('+');
                    }

                    sb.append(item);
                }

                fileText = sb.toString();
            }
            // The candidates text was normalized in the constructor, so a null or empty value
            // shows as '-'.
            out.append(fileText).append(" policy=pc-runtime-source-gate-accepted-visible-set candidates=").append(this.candidates);
            Iterator iterator = this.visibleRows.iterator();

            while(iterator.hasNext()) {
                ActiveRow row = (ActiveRow)iterator.next();
                // Each row follows '; ', with a null row written as resolution=null instead of
                // being described.
                out.append("; ").append(row == null ? "resolution=null" : row.describe());
            }

            return out.toString();
        }
    }

    public ArrayList visibleFiles() {
        ArrayList files = new ArrayList();
        Iterator iterator = this.visibleRows.iterator();

        while(iterator.hasNext()) {
            ActiveRow row = (ActiveRow)iterator.next();
            // Rows with an empty file are skipped, order is kept and duplicates stay; row.file
            // must be non-null here.
            if (row != null && row.file.length() != 0) {
                files.add(row.file);
            }
        }

        return files;
    }
}
