/*
 * Turns one header string of KEY=value parts separated by '|' into a sorted map from numeric slot
 * to value. Parts it cannot match, keys it does not know and repeated slots go into separate
 * lists, along with counts. parse() builds the record and fills in MTYP when absent; describe()
 * renders it through keysSummary, preview and escape, which turn empty values into "-" and spaces
 * into underscores.
 */
package app.chart;

import app.actions.Helpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecordHeader {
    /**
     * Splits on '|' and drops the whitespace around it, so "D = 1 | F=2" yields "D = 1" and "F=2".
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s*\\|\\s*");
    /**
     * The key must be letters only and the value is everything after '=', possibly empty, so
     * "A1=x" does not match.
     */
    public static final Pattern LINE_PATTERN = Pattern.compile("^([A-Z]+)\\s*=\\s*(.*)$", Pattern.CASE_INSENSITIVE);
    public final String source;
    public final Map values;
    public final Map names;
    public final List unknownKeys;
    public final List duplicates;
    public final int parts;
    public final int matched;
    public final int recognized;
    public final boolean defaultedMtyp;

    public RecordHeader(String source,
                        TreeMap values,
                        TreeMap names,
                        ArrayList unknownKeysInput,
                        ArrayList duplicatesInput,
                        int parts,
                        int matched,
                        int recognized,
                        boolean defaultedMtyp) {
        this.source = source == null ? "" : source;
        // Both maps are copied into new TreeMaps and wrapped read-only, so the record keeps slot
        // order and ignores later changes to the inputs.
        this.values = Collections.unmodifiableMap(new TreeMap(values));
        this.names = Collections.unmodifiableMap(new TreeMap(names));
        this.unknownKeys = Helpers.unmodifiableCopy(unknownKeysInput);
        this.duplicates = Helpers.unmodifiableCopy(duplicatesInput);
        this.parts = Math.max(0, parts);
        this.matched = Math.max(0, matched);
        this.recognized = Math.max(0, recognized);
        this.defaultedMtyp = defaultedMtyp;
    }

    public static RecordHeader parse(String headerUtf8, String source) {
        // Trimming first means a header of only spaces is treated as empty and produces zero
        // parts.
        String header = headerUtf8.trim();
        TreeMap parsed = new TreeMap();
        TreeMap names = new TreeMap();
        ArrayList unknownKeysInput = new ArrayList();
        ArrayList duplicatesInput = new ArrayList();
        LinkedHashMap headerKeys = new LinkedHashMap();
        // Keys map to slot numbers; M and MANUFACTURER share slot 6, so giving both records a
        // duplicate.
        headerKeys.put("D", 0);
        headerKeys.put("DVOR", 1);
        headerKeys.put("END", 3);
        headerKeys.put("M", 6);
        headerKeys.put("MANUFACTURER", 6);
        headerKeys.put("PRES", 7);
        headerKeys.put("F", 4);
        headerKeys.put("HRB", 5);
        headerKeys.put("GEN", 8);
        headerKeys.put("MTYP", 9);
        headerKeys.put("REQ", 10);
        int partCount = 0;
        int matchedCount = 0;
        int recognizedCount = 0;
        if (header.length() != 0) {
            // Limit -1 keeps trailing empty strings, so "D=1||" counts 3 parts even though the two
            // empty ones are skipped.
            String[] parts = SEPARATOR_PATTERN.split(header, -1);
            partCount = parts.length;
            for (int iPart = 0; iPart < parts.length; ++iPart) {
                String part = parts[iPart];
                if (part == null || part.length() == 0) continue;
                Matcher matcher = LINE_PATTERN.matcher(part);
                // An unmatched part goes into unknownKeys whole, while a matched but unknown key
                // is added only by its upper-cased name.
                if (!matcher.matches()) {
                    unknownKeysInput.add(part);
                    continue;
                }
                ++matchedCount;
                String key = matcher.group(1).toUpperCase(Locale.US);
                String value = matcher.group(2);
                Integer number = (Integer)headerKeys.get(key);
                if (number == null) {
                    unknownKeysInput.add(key);
                    continue;
                }
                ++recognizedCount;
                // The first value for a slot wins and both occurrences count as recognized;
                // "D=1|D=2" keeps 1 and records "D->0".
                if (parsed.containsKey(number)) {
                    duplicatesInput.add(key + "->" + number);
                    continue;
                }
                parsed.put(number, value == null ? "" : value);
                names.put(number, key);
            }
        }
        boolean defaultedMtyp = false;
        // Without MTYP, slot 9 gets "HRB" if an HRB key was present and "STD" otherwise, and
        // defaultedMtyp is set.
        if (!parsed.containsKey(9)) {
            String fallback = parsed.containsKey(5) ? "HRB" : "STD";
            parsed.put(9, fallback);
            names.put(9, "MTYP");
            defaultedMtyp = true;
        }
        return new RecordHeader(source, parsed, names, unknownKeysInput, duplicatesInput, partCount, matchedCount, recognizedCount, defaultedMtyp);
    }

    public String describe() {
        // The includeER field always prints false; mtyp and req come from slots 9 and 10.
        return String.format(
                Locale.US,
                "pcSourceAcceptMarker1C26540 source=%s reader+0x34 includeER=%s parts=%d matched=%d recognized=%d keys=%s mtyp=%s req=%s defaultMTYP=%s ignored=%s duplicates=%s pcPath=1C13B60->1C26540",
                source.isEmpty() ? "-" : source,
                Boolean.toString(false),
                parts,
                matched,
                recognized,
                keysSummary(),
                escape(valueFor(9)),
                escape(valueFor(10)),
                Boolean.toString(defaultedMtyp),
                preview(unknownKeys),
                preview(duplicates)
        );
    }

    // number:name=value pairs for every recognized key
    private String keysSummary() {
        // Entries come out in ascending slot order; a value "a b" in slot 0 named D prints as
        // 0:D=a_b, and a missing name prints as ?.
        if (values.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            Integer key = (Integer)entry.getKey();
            String name = (String)names.get(key);
            builder.append(key.intValue());
            builder.append(':');
            if (name == null || name.length() == 0) {
                name = "?";
            }
            builder.append(name);
            builder.append('=');
            builder.append(escape((String)entry.getValue()));
        }
        return builder.toString();
    }

    public static String preview(List values) {
        if (values == null || values.isEmpty()) {
            return "-";
        }
        // Math.max(1, 8) is always 8, so at most eight entries are shown and ",..." marks that
        // more exist.
        int max = Math.min(Math.max(1, 8), values.size());
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < max; ++index) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(escape((String)values.get(index)));
        }
        if (max < values.size()) {
            builder.append(",...");
        }
        return builder.toString();
    }

    public static String escape(String value) {
        // Null and empty both print "-", so an empty value cannot be told apart from an absent one
        // in the output.
        if (value == null || value.length() == 0) {
            return "-";
        }
        return value.replace(' ', '_');
    }

    public String valueFor(int key) {
        // An absent slot yields an empty string, which describe() then prints as "-".
        String value = (String)values.get(key);
        return value == null ? "" : value;
    }
}
