/*
 * Collects counts from decoding chart profile objects: points, lines, polygons and category-8
 * items with their totals, plus the builder's state. describeSummary renders them as one
 * diagnostic line. substringBetween cuts a bounded excerpt out of a larger text.
 */
package app.chart;

import java.util.Locale;

public final class ProfileSummary {
    public final int decodedCount;
    public final int originReadyCount;
    public final int type1PointCount;
    public final int type1Total;
    public final int type2LineCount;
    public final int type2Total;
    public final int type3PolygonCount;
    public final int type3Total;
    public final int category8Count;
    public final int category8Total;
    public final int candidateSize;
    public final int qbitOffset;
    public final int coordSourceOffset;
    public final String candidateList;
    public final String buildState;
    public final int pairedEntryCount;
    public final int levelPairCount;
    public final boolean ready;
    public final String firstPayload;

    public ProfileSummary(int decodedCount, int originReadyCount, int type1PointCount,
                   int type1Total, int type2LineCount, int type2Total,
                   int type3PolygonCount, int type3Total, int category8Count,
                   int category8Total, int candidateSize, int qbitOffset,
                   int coordSourceOffset, String candidateList, String buildState,
                   int pairedEntryCount, int levelPairCount, boolean ready,
                   String firstPayload) {
        this.decodedCount = decodedCount;
        this.originReadyCount = originReadyCount;
        this.type1PointCount = type1PointCount;
        this.type1Total = type1Total;
        this.type2LineCount = type2LineCount;
        this.type2Total = type2Total;
        this.type3PolygonCount = type3PolygonCount;
        this.type3Total = type3Total;
        this.category8Count = category8Count;
        this.category8Total = category8Total;
        this.candidateSize = candidateSize;
        this.qbitOffset = qbitOffset;
        this.coordSourceOffset = coordSourceOffset;
        this.candidateList = candidateList;
        this.buildState = buildState;
        // The paired and level counts are clamped to at least 0, because describeSummary picks its
        // blocker text by testing them for values above zero.
        this.pairedEntryCount = Math.max(0, pairedEntryCount);
        this.levelPairCount = Math.max(0, levelPairCount);
        this.ready = ready;
        this.firstPayload = firstPayload;
    }

    /**
     * Returns the text after the first occurrence of start, up to the next occurrence of end after
     * it. It runs to the end of text when end is empty or not found. An empty start means from the
     * beginning; empty text or a missing start gives "".
     */
    public static String substringBetween(String text, String start, String end, int maxLength) {
        if (text.length() == 0) return "";
        int first = start.length() == 0 ? 0 : text.indexOf(start);
        if (first < 0) return "";
        first = first + start.length();
        int last = end.length() == 0 ? text.length() : text.indexOf(end, first);
        if (last < 0) last = text.length();
        String out = text.substring(first, last);
        // maxLength is raised to at least 32, and a longer result keeps its first maxLength-3
        // characters plus "...". For example, a 50-character excerpt with maxLength 10 becomes its
        // first 29 characters followed by "...", 32 in total.
        maxLength = Math.max(32, maxLength);
        return out.length() <= maxLength ? out : out.substring(0, maxLength - 3) + "...";
    }

    /**
     * candidateList, buildState and firstPayload must be non-null, because length() is called on
     * each; empty values print as "-", "not-built" and "-". The first number is decodedCount +
     * type1PointCount + type2LineCount, and the fixed offsets are literal ints in the argument
     * list. The two long texts near the end are chosen the same way. When ready, both read
     * "ready"; otherwise they depend on whether pairedEntryCount, then levelPairCount, is above
     * zero. For example, ready false with 3 paired entries and 0 level pairs picks the two
     * variants that end in level-array.
     */
    public final String describeSummary() {
        return String.format(Locale.US,
                "decoded=%d originReady=%d type1PointReady=%d/%d type2LineReady=%d/%d type3PolygonPayloadOrigin=%d/%d type3Category8PayloadOrigin=%d/%d type3Category8UsesExistingType12List=true candidateSize468C30=0x%X qbitArrayOffset=0x%X coordSourceOffsets=0x%X/0x%X/0x%X/0x%X/0x%X coordPayloadOffsets=0x%X/0x%X/0x%X/0x%X coordPayload468640Mode=0 coordConverter90EF70=pc-rounding-mode0/1/2 coordProbeReady=%d point/line/polygon=%d/%d/%d coordProbeFirst=%s candidateList46AC20=%s runtimeSecondary49F100PairedStringEntries=%d runtimeSecondary49F100LevelPairs=%d type2RuntimeCandidateBuilderReady=%s publication470370_4700B0_46FFB0=ready-local-list-not-visible-filter deletion4699E0=%s blocker=%s firstType3Category8Payload=%s",
                decodedCount + type1PointCount + type2LineCount, category8Count,
                originReadyCount, decodedCount, type1Total, type1PointCount,
                type2Total, type2LineCount, type3Total, type3PolygonCount, 120,
                112, 0, 4, 8, 17, 18,
                0, 8, 16, 24, coordSourceOffset, category8Total, candidateSize,
                qbitOffset,
                candidateList.length() == 0 ? "-" : candidateList,
                buildState.length() == 0 ? "not-built" : buildState, pairedEntryCount,
                levelPairCount, Boolean.toString(ready),
                ready ? "ready" : pairedEntryCount > 0
                        ? (levelPairCount > 0
                        ? "blocked-full-470370-state-or-type2-46AC20-468C30-candidate-builder"
                        : "blocked-full-470370-state-or-type2-runtime-49F100-level-array")
                        : "blocked-runtime-secondary-area-paired-count-or-full-470370-state",
                ready ? "ready"
                        : pairedEntryCount > 0
                        ? (levelPairCount > 0
                        ? "missing-confirmed-46AC20-468C30-builder-from-49F100-level-array-and-full-470370-state"
                        : "missing-confirmed-46AC20-accumulated-list-full-470370-state-and-49F100-level-array")
                        : "missing-confirmed-46AC20-accumulated-list-full-470370-state-runtime-secondary-area-paired-count-and-type2-runtime-shared-pair-path",
                firstPayload.length() == 0 ? "-" : firstPayload);
    }

}
