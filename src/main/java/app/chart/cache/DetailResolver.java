/*
 * Decides which chart file supplies a requested ChartRow. resolve gives every non-null ChartFile a
 * type token, taken from its type field or derived from its header and raw text, and drops files
 * whose token comes out empty. It then gathers the distinct detail strings of the kept files and
 * the files whose token equals the spec's token, and turns the match count into an ActiveRow
 * outcome. appendSpec calls resolve for one spec and appends a one-entry summary to a shared
 * builder, so repeated calls build a comma-separated list.
 */
package app.chart.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class DetailResolver {
    /**
     * Predefined ChartRow specs for the detail, regional, overview and tides-currents views, for
     * callers to hand to resolve or appendSpec.
     */
    public static final ChartRow DETAIL_BASE = new ChartRow("BASE_DETAIL", "BASE_DETAIL", -1, -1, -1, "runtime-source-gate-pass-detail-base");
    public static final ChartRow DETAIL_BATHYMETRY = new ChartRow("BASE_DETAIL", "BATHYMETRY_DETAIL", 1, 0, 0, "runtime-source-gate-pass-detail-bathymetry");
    public static final ChartRow REGIONAL_BASE = new ChartRow("BASE_REGIONAL", "BASE_REGIONAL", 6, 5, -1, "pc-runtime-source-gate-pass-regional-base");
    public static final ChartRow REGIONAL_BATHYMETRY = new ChartRow("BASE_REGIONAL", "BATHYMETRY_REGIONAL", 5, 4, 0, "runtime-source-gate-pass-regional-bathymetry");
    public static final ChartRow OVERVIEW_BATHYMETRY = new ChartRow("BASE_OVERVIEW", "BATHYMETRY_OVERVIEW", 9, 8, 0, "active-detail-overview");
    public static final ChartRow OVERVIEW_BASE = new ChartRow("BASE_OVERVIEW", "BASE_OVERVIEW", -1, -1, -1, "pc-runtime-source-gate-pass-overview-base");
    public static final ChartRow TIDESCURRENTS_BATHYMETRY = new ChartRow("TIDESCURRENTS", "BATHYMETRY_TIDESCURRENTS", 11, 10, -1, "tides-off-current-settings");

    /**
     * files may be null, which resolves like an empty list; its elements are cast to ChartFile and
     * null elements are skipped. spec and its token must be non-null, because spec.token is always
     * read when the outcome is chosen.
     */
    public static ActiveRow resolve(ArrayList files, ChartRow spec) {
        ArrayList resolvedFiles = new ArrayList();
        if (files != null) {
            Iterator fileIterator = files.iterator();

            while(fileIterator.hasNext()) {
                ChartFile file = (ChartFile)fileIterator.next();
                if (file == null) {
                    continue;
                }

                String name = file.displayName();
                String header = file.header;
                String token = file.type;
                // A non-empty explicit type is used as the token verbatim, without the
                // normalization applied to derived tokens.
                if (token == null || token.length() == 0) {
                    // No explicit type: derive it from the header name and the raw header flags
                    String headerKey = header == null ? "" : header.trim().toUpperCase(Locale.US).replace(".CHART", "").replace('-', '_').replace(' ', '_');
                    // The raw text keeps its punctuation and only has spaces turned into
                    // underscores, so the flag tests below match substrings such as 'GEN=TRUE'
                    // anywhere in it.
                    String rawKey = file.rawText == null ? "" : file.rawText.trim().toUpperCase(Locale.US).replace(' ', '_');
                    if (headerKey.length() != 0) {
                        // A header mentioning TIDESCURRENT is settled before any view suffix is
                        // checked, so it always maps to the tides-currents bathymetry token.
                        if (headerKey.contains("TIDESCURRENT")) {
                            token = "BATHYMETRY_TIDESCURRENTS";
                        } else {
                            String view = "";
                            // The view comes from the header alone, trying DETAIL, then REGIONAL,
                            // then OVERVIEW, each as the whole key or an underscore-prefixed
                            // suffix; a header such as 'DETAILS' matches none and yields no token.
                            if (!headerKey.equals("DETAIL") && !headerKey.endsWith("_DETAIL")) {
                                if (!headerKey.equals("REGIONAL") && !headerKey.endsWith("_REGIONAL")) {
                                    if (!headerKey.equals("OVERVIEW") && !headerKey.endsWith("_OVERVIEW")) {
                                        view = "";
                                    } else {
                                        view = "OVERVIEW";
                                    }
                                } else {
                                    view = "REGIONAL";
                                }
                            } else {
                                view = "DETAIL";
                            }

                            if (view.length() != 0) {
                                // With a view known, the family is chosen in fixed priority: GEN,
                                // then BATHYMETRY, then DEPTH, else BASE, each test accepting a
                                // header pattern or a raw-text flag; a header
                                // 'GEN_BATHYMETRY_DETAIL' therefore becomes 'GEN_DETAIL'.
                                if (!headerKey.contains("_GEN_") && !headerKey.startsWith("GEN_") && !rawKey.contains("GEN=TRUE")) {
                                    if (!headerKey.contains("BATHYMETRY") && !rawKey.contains("MTYP=STD,HRB")) {
                                        if (!headerKey.contains("_DEPTH_") && !headerKey.startsWith("DEPTH_") && !rawKey.contains("MTYP=HRB")) {
                                            token = "BASE_".concat(view);
                                        } else {
                                            token = "DEPTH_".concat(view);
                                        }
                                    } else {
                                        token = "BATHYMETRY_".concat(view);
                                    }
                                } else {
                                    token = "GEN_".concat(view);
                                }
                            } else {
                                token = "";
                            }
                        }
                    } else {
                        token = "";
                    }
                }

                if (token.length() != 0) {
                    // The detail is the first non-blank of code, description, title and header,
                    // trimmed, falling back to 'content-chart'; it is the value compared in the
                    // de-duplication below.
                    String detail = file.code != null && file.code.trim().length() != 0 ? file.code.trim() : (file.description != null && file.description.trim().length() != 0 ? file.description.trim() : (file.title != null && file.title.trim().length() != 0 ? file.title.trim() : (header != null && header.trim().length() != 0 ? header.trim() : "content-chart")));
                    // Files with an empty token never reach this list, so they count neither as
                    // candidates nor as distinct files.
                    resolvedFiles.add(new ChartLabel(name, detail, token));
                }
            }
        }

        // supportedFiles keeps candidates whose token matches the spec; rowFiles keeps each
        // distinct detail string once, across all tokens.
        ArrayList supportedFiles = new ArrayList();
        ArrayList rowFiles = new ArrayList();
        Iterator candidateIterator = resolvedFiles.iterator();

        while(candidateIterator.hasNext()) {
            ChartLabel candidate = (ChartLabel)candidateIterator.next();
            String fileName = candidate.detail;
            boolean seen = false;
            Iterator rowIterator = rowFiles.iterator();

            while(rowIterator.hasNext()) {
                String existing = (String)rowIterator.next();
                // Distinctness is case-insensitive and the first spelling seen is kept, so
                // 'A.chart' and 'a.CHART' count as one file.
                if (fileName.equalsIgnoreCase(existing)) {
                    seen = true;
                    break;
                }
            }

            if (!seen) {
                rowFiles.add(candidate.detail);
            }

            // Token matching is exact and case-sensitive and ignores the duplicate check above, so
            // two files with the same detail and token still give two matches.
            if (spec.token.equals(candidate.token)) {
                supportedFiles.add(candidate);
            }
        }

        // An empty spec token is reported as unknown before the match count is considered, with
        // zero supported files.
        if (spec.token.length() == 0) {
            return new ActiveRow(spec, "", "", false, "unknown-detail", false, rowFiles.size(), 0);
        } else if (supportedFiles.size() == 1) {
            // Exactly one match is the only case that passes true together with the matched file's
            // name and detail.
            ChartLabel file = (ChartLabel)supportedFiles.get(0);
            return new ActiveRow(spec, file.name, file.detail, true, "pc-provider0-active-row-exact-file", false, rowFiles.size(), supportedFiles.size());
        } else if (supportedFiles.size() > 1) {
            // Two or more matches leave name and detail blank and set the ambiguity flag rather
            // than picking one.
            return new ActiveRow(spec, "", "", false, "ambiguous-active-row-files", true, rowFiles.size(), supportedFiles.size());
        } else {
            // With no match, a list holding exactly one distinct detail passes it along as a hint;
            // with zero or several, detail stays empty.
            String detail = "";
            if (rowFiles.size() == 1) {
                detail = (String)rowFiles.get(0);
            }

            return new ActiveRow(spec, "", detail, false, "missing-active-row-file", false, rowFiles.size(), 0);
        }
    }

    /**
     * A separator is added only when out already holds text, so callers can reuse one builder
     * across specs.
     */
    public static void appendSpec(StringBuilder out, ArrayList files, ChartRow spec) {
        if (out.length() != 0) {
            out.append(',');
        }

        ActiveRow row = resolve(files, spec);
        // Each entry is the spec detail, '=', the matched file or 'missing' for any row not
        // present, then the token, 'r' plus pcRow and '#' plus rowIndex inside brackets.
        out.append(spec.detail).append('=').append(row.present ? row.file : "missing").append('[').append(spec.token).append("/r").append(spec.pcRow).append("#").append(spec.rowIndex).append(']');
    }
}
