/*
 * Indexes a directory tree for chart sources, map files and licence files, and holds the chart
 * groups together with the entries of the selected group. scanDirectory recurses into
 * subdirectories, reads a header preview from each .CHART file and adds a ChartFile to charts; map
 * and licence files are only collected as File objects. selectGroup copies a group's entries into
 * entries, which findChart, selectRows and describe then read; selectRows resolves provider rows
 * against them through DetailResolver. closeHandles and resetLayers act on the shared
 * ProtectedMapRepository while holding its monitor.
 */
package app.chart.cache;

import app.actions.LicenseRestoreRequest;
import app.actions.SourceHolder;
import app.chart.ChartHeader2;
import app.chart.ChartHeaders;
import app.diagnostics.DiagnosticsLog;
import license.ProtectedMapCache;
import license.ProtectedMapRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Chart, map and licence files found by a directory scan, with the chart groups available for selection.
 */
public final class ChartIndex {

    /**
     * Latin-1 maps each byte to exactly one char, so decoding header bytes never fails and keeps
     * byte offsets as char offsets.
     */
    public static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    /**
     * ChartFile objects appended by scanDirectory; this class never clears the list, so a repeated
     * scan appends the same files again.
     */
    public final ArrayList charts = new ArrayList();
    /**
     * Entries of the active group; selectGroup replaces the whole contents, and findChart casts
     * each element to ChartFile.
     */
    public final ArrayList entries = new ArrayList();
    /**
     * ChartGroup objects searched by findGroup.
     */
    public final ArrayList groups = new ArrayList();
    /**
     * File objects whose names end in .MFDMAP, in any case.
     */
    public final ArrayList mapFiles = new ArrayList();
    /**
     * File objects whose names end in .MFDLICENSE or .LICENSE, in any case.
     */
    public final ArrayList licenseFiles = new ArrayList();
    /**
     * Key of the group last chosen by selectGroup; empty until the first successful selection.
     */
    public String activeGroup = "";
    public String lastKey = "";

    public final File root;

    /**
     * May be null, in which case closeHandles and resetLayers do nothing.
     */
    public final ProtectedMapRepository store;

    /**
     * No scanning happens here, and scanDirectory takes its directory as an argument, so root is
     * not walked automatically.
     */
    public ChartIndex(File root, ProtectedMapRepository store) {
        this.root = root;
        this.store = store;
    }

    /**
     * Reads the value of {@code key=} from a '|'-separated header text. A value may be quoted with
     * ' or "; otherwise it ends at the next '|' or control character.
     */
    public static String readAttribute(String text, String key) {
        // An empty key returns empty at once; text and key must not be null.
        if (key.length() != 0) {
            String prefix = key.concat("=");
            boolean quoted = false;
            int from = 0;
            while (from < text.length()) {
                int at = text.indexOf(prefix, from);
                if (at < 0) {
                    return "";
                }
                // A match counts only at the start of text or directly after '|', so a search for
                // 'Name' skips 'FullName='; the search then resumes just past the rejected match.
                if (at != 0 && text.charAt(at - 1) != '|') {
                    from = at + prefix.length();
                    continue;
                }
                int start = prefix.length() + at;
                // A key with nothing after its '=' at the very end of text yields empty.
                if (start >= 0 && start < text.length()) {
                    char quote = text.charAt(start);
                    // After an opening ' or " the quote is skipped, and the value then ends only
                    // at the same quote character, so a quoted value may contain '|'. An unclosed
                    // quote runs to the end of the text.
                    if (quote == '"' || quote == '\'') {
                        quoted = true;
                    }
                    if (quoted) {
                        start++;
                    }
                    int end;
                    for (end = start; end < text.length(); end++) {
                        char current = text.charAt(end);
                        // An unquoted value stops at '|' or at any control character below space,
                        // NUL included. For example, key D in 'D=Baltic|Name=X' gives 'Baltic'.
                        if (quoted ? current == quote
                                : current == '|' || current == '\0' || current < ' ' && current != ' ') {
                            break;
                        }
                    }
                    // The first accepted match decides the result and later occurrences are
                    // ignored; the value is trimmed of surrounding spaces.
                    return text.substring(start, end).trim();
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Walks dir depth-first, sorting each file into charts, mapFiles or licenseFiles. If listFiles
     * returns null because dir is not a directory or cannot be read, the call ends silently.
     */
    public final void scanDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name;
            // The .CHART test ignores case, and a file that passes it is never also tested for map
            // or licence suffixes.
            if (child.isFile() && (name = child.getName()) != null && name.toUpperCase(Locale.US).endsWith(".CHART")) {
                LicenseRestoreRequest diagnostics;
                if (!child.isFile()) {
                    diagnostics = new LicenseRestoreRequest("", "", "", "", "");
                } else {
                    // Only the first 8192 bytes of the file are read as the header preview.
                    byte[] headBytes;
                    try (FileInputStream stream = new FileInputStream(child)) {
                        // Capping the buffer at the file length keeps it no larger than the file.
                        // A loop is needed because a single read may return fewer bytes than
                        // requested.
                        int remaining = (int) Math.min(8192L, child.length());
                        headBytes = new byte[remaining];
                        int total = 0;
                        while (total < remaining) {
                            int count = stream.read(headBytes, total, remaining - total);
                            // If the stream ends early, for example because the file shrank after
                            // length() was read, the loop stops with fewer bytes.
                            if (count < 0) {
                                break;
                            }
                            total += count;
                        }
                        // The buffer is cut down to the bytes actually read, so neither the parser
                        // nor the Latin-1 fallback sees trailing zero bytes.
                        if (total != remaining) {
                            byte[] exactBytes = new byte[total];
                            System.arraycopy(headBytes, 0, exactBytes, 0, total);
                            headBytes = exactBytes;
                        }
                    } catch (IOException error) {
                        // A read error yields a holder of five empty strings, so the chart is
                        // still listed, with the default title.
                        headBytes = null;
                    }
                    if (headBytes == null) {
                        diagnostics = new LicenseRestoreRequest("", "", "", "", "");
                    } else {
                        String head = "";
                        String text;
                        try {
                            // parseChart supplies the head and the header text. If it throws an
                            // unchecked exception, head stays empty and the whole preview is
                            // decoded as Latin-1 instead.
                            ChartHeader2 item = ChartHeaders.parseChart(headBytes, child.getName(), child.length());
                            head = item.nameA;
                            text = item.nameC;
                        } catch (RuntimeException error) {
                            text = new String(headBytes, LATIN_1);
                        }
                        if (text.length() == 0) {
                            // Fall back to the raw header bytes when no header text was parsed.
                            text = new String(headBytes, LATIN_1);
                        }
                        // The D, Name and Code attributes are read from the header text; a key
                        // that is absent gives an empty string.
                        String levelOne = readAttribute(text, "D");
                        String nameB = readAttribute(text, "Name");
                        String code = readAttribute(text, "Code");
                        // The five strings travel in a LicenseRestoreRequest, and the fields read
                        // back below become the title, description, code, header and raw text of
                        // the ChartFile, in that order.
                        diagnostics = new LicenseRestoreRequest(head, text, levelOne, nameB, code);
                    }
                }
                String title = (String) diagnostics.candidates;
                // An empty title falls back to a fixed default title.
                if (title.length() == 0) {
                    title = "Базовый список карт";
                }
                String fileName = child.getName();
                String filePath = child.getAbsolutePath();
                long length = child.length();
                // Every scanned chart gets a SourceHolder over the file as its loader, an empty
                // type and extra, external set to false and a null layer.
                SourceHolder loader = new SourceHolder(child, 1);
                charts.add(new ChartFile(child, fileName, filePath, length, false, loader, "", title,
                        (String) diagnostics.samples, (String) diagnostics.items,
                        (String) diagnostics.licenseId, (String) diagnostics.idempotencyKey, "", null));
            } else {
                if (child.isFile()) {
                    String entryName = child.getName();
                    // Map and licence files are only collected here; their contents are not read
                    // during the scan.
                    if (entryName != null && entryName.toUpperCase(Locale.US).endsWith(".MFDMAP")) {
                        mapFiles.add(child);
                        continue;
                    }
                }
                if (child.isFile()) {
                    String entryName = child.getName();
                    if (entryName != null) {
                        String upper = entryName.toUpperCase(Locale.US);
                        if (upper.endsWith(".MFDLICENSE") || upper.endsWith(".LICENSE")) {
                            licenseFiles.add(child);
                            continue;
                        }
                    }
                }
                // Subdirectories are scanned into the same lists, so files from the whole tree
                // accumulate in this one index.
                if (child.isDirectory()) scanDirectory(child);
            }
        }
    }

    /**
     * Builds a one-line log summary. DetailResolver.appendSpec is given entries and each of seven
     * provider rows in a fixed order, from detail through regional and overview to tides and
     * currents. The settings and suppressed-row text around them is fixed and does not depend on
     * the index.
     */
    public final String describe() {
        StringBuilder active = new StringBuilder();
        DetailResolver.appendSpec(active, entries, DetailResolver.DETAIL_BASE);
        DetailResolver.appendSpec(active, entries, DetailResolver.DETAIL_BATHYMETRY);
        DetailResolver.appendSpec(active, entries, DetailResolver.REGIONAL_BATHYMETRY);
        DetailResolver.appendSpec(active, entries, DetailResolver.REGIONAL_BASE);
        DetailResolver.appendSpec(active, entries, DetailResolver.OVERVIEW_BATHYMETRY);
        DetailResolver.appendSpec(active, entries, DetailResolver.OVERVIEW_BASE);
        DetailResolver.appendSpec(active, entries, DetailResolver.TIDESCURRENTS_BATHYMETRY);
        return "pcProvider0ScaleMatrix settings=HighResBathy:false,NoContours:false,GenesisLayer:false,"
                + "DisplayCategoryList:TidesAndCurrents-category-only,sourceRowTidesCurrents:off "
                + "activeRows=" + active
                + " suppressedRows=DEPTH_DETAIL:bty-off,AUX_DETAIL:gen-off,"
                + "DEPTH_REGIONAL:bty-off,AUX_REGIONAL:gen-off,AUX_OVERVIEW:gen-off,"
                + "BATHYMETRY_TIDESCURRENTS:tides-off";
    }

    /**
     * Resolves the provider rows for one base level and keeps the present rows that apply to it;
     * if none apply, the first resolved row is kept.
     */
    public final VisibleRowSet selectRows(String base) {
        // Each known base level maps to two specs, with bathymetry first. Any other base yields no
        // specs and returns an empty selection with summary '-'.
        ChartRow[] specs;
        if ("BASE_DETAIL".equals(base)) {
            specs = new ChartRow[]{DetailResolver.DETAIL_BATHYMETRY, DetailResolver.DETAIL_BASE};
        } else if ("BASE_REGIONAL".equals(base)) {
            specs = new ChartRow[]{DetailResolver.REGIONAL_BATHYMETRY, DetailResolver.REGIONAL_BASE};
        } else if ("BASE_OVERVIEW".equals(base)) {
            specs = new ChartRow[]{DetailResolver.OVERVIEW_BATHYMETRY, DetailResolver.OVERVIEW_BASE};
        } else {
            specs = new ChartRow[0];
        }
        ArrayList rows = new ArrayList();
        for (ChartRow spec : specs) {
            // Each spec is resolved against the active group's entries, so the result depends on
            // the last selectGroup call.
            rows.add(DetailResolver.resolve(entries, spec));
        }
        ArrayList selected = new ArrayList();
        for (Object raw : rows) {
            ActiveRow row = (ActiveRow) raw;
            // Only rows that are present and have a spec can be selected.
            if (row == null || !row.present || row.row == null) {
                continue;
            }
            ChartRow spec = row.row;
            // A row qualifies when its spec has a non-negative slot, or when both its detail and
            // its token equal the requested base name, which marks it as the base row of that
            // level.
            boolean regionalBase = "BASE_REGIONAL".equals(base) && "BASE_REGIONAL".equals(spec.detail)
                    && "BASE_REGIONAL".equals(spec.token);
            boolean overviewBase = base.equals(spec.detail) && "BASE_OVERVIEW".equals(base)
                    && "BASE_OVERVIEW".equals(spec.token);
            boolean detailBase = base.equals(spec.detail) && "BASE_DETAIL".equals(base)
                    && "BASE_DETAIL".equals(spec.token);
            if (spec.slot >= 0 || regionalBase || overviewBase || detailBase) {
                selected.add(row);
            }
        }
        // If nothing qualified, the first resolved row, the bathymetry spec, is kept even when it
        // is missing, so the selection is never empty for a known base.
        if (selected.isEmpty() && !rows.isEmpty()) {
            selected.add((ActiveRow) rows.get(0));
        }
        String summary = "-";
        if (!rows.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Each non-null row adds token:state:file to the summary, comma-separated, with '-'
            // for an empty token or file. For example, a present row with token T and file f adds
            // 'T:row-present:f'.
            for (Object raw : rows) {
                ActiveRow row = (ActiveRow) raw;
                if (row == null) {
                    continue;
                }
                if (builder.length() != 0) {
                    builder.append(',');
                }
                ChartRow spec = row.row;
                builder.append(spec.token.length() == 0 ? "-" : spec.token);
                builder.append(':');
                builder.append(row.present ? "row-present" : "missing");
                builder.append(':');
                String file = row.file;
                if (file.length() == 0) {
                    file = "-";
                }
                builder.append(file);
            }
            // If every resolved row was null the builder stays empty and the summary remains '-'.
            if (builder.length() != 0) {
                summary = builder.toString();
            }
        }
        return new VisibleRowSet(base, summary, selected);
    }

    /**
     * Compares key case-insensitively with each displayName in entries of the active group, not in
     * charts. The first match is returned, and a null key or no match gives null.
     */
    public final ChartFile findChart(String key) {
        if (key == null) return null;
        for (Object raw : entries) {
            ChartFile item = (ChartFile) raw;
            if (item != null && key.equalsIgnoreCase(item.displayName())) return item;
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive match on group keys; a null or empty key returns null without
     * searching.
     */
    public final ChartGroup findGroup(String key) {
        if (key == null || key.length() == 0) return null;
        for (Object raw : groups) {
            ChartGroup group = (ChartGroup) raw;
            if (group != null && key.equals(group.key)) return group;
        }
        return null;
    }

    /**
     * Returns whether the active key changed. Entries are replaced even when it did not, so
     * selecting the same group again reloads them from the group. An unknown key leaves
     * activeGroup and entries untouched and returns false.
     */
    public final boolean selectGroup(String key) {
        ChartGroup next = findGroup(key);
        if (next == null) return false;
        boolean changed = !next.key.equals(activeGroup);
        activeGroup = next.key;
        entries.clear();
        entries.addAll(next.entries);
        return changed;
    }

    /**
     * While holding the repository's monitor, closes each retired ProtectedMapCache and skips null
     * elements. A failed close is logged and the loop continues, so the remaining maps are still
     * closed before the retired list is emptied.
     */
    public final void closeHandles() {
        ProtectedMapRepository repository = store;
        if (repository != null) {
            synchronized (repository) {
                ArrayList handles = repository.retiredMaps;
                int size = handles.size();
                for (int index = 0; index < size; index++) {
                    ProtectedMapCache cache = (ProtectedMapCache) handles.get(index);
                    if (cache == null) {
                        continue;
                    }
                    try {
                        cache.close();
                    } catch (IOException error) {
                        DiagnosticsLog.logMessage("PROTECTED_MAP_CLOSE_FAILED");
                    }
                }
                repository.retiredMaps.clear();
            }
        }
    }

    /**
     * While holding the repository's monitor, calls clearSafely on every map in mapsByPath and on
     * every retired map; nothing is closed or removed from either collection.
     */
    public final void resetLayers() {
        ProtectedMapRepository repository = store;
        if (repository != null) {
            synchronized (repository) {
                for (Object raw : repository.mapsByPath.values()) {
                    ((ProtectedMapCache) raw).clearSafely();
                }
                ArrayList handles = repository.retiredMaps;
                int size = handles.size();
                for (int index = 0; index < size; index++) {
                    ((ProtectedMapCache) handles.get(index)).clearSafely();
                }
            }
        }
    }
}
