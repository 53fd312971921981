/*
 * Collects the counters and outcome of a deletion pass over candidate records and paired records,
 * then renders them as one space-separated key=value line. The constructor clamps every count at
 * zero and freezes the surviving lists, and describe reads only these fields, so one instance can
 * be printed any number of times with the same result. The three string fields print as a dash
 * when empty and must be non-null, because describe calls length() on them.
 */
package app.chart;

import app.route.TextUtils2;
import java.util.Collections;
import java.util.List;

public final class DeletionSummary {
    public final boolean legalInputReady;
    public final int inputCandidates;
    public final int inputPairs;
    public final int category8Items;
    public final int materializedCaches;
    public final int areaVisits;
    public final int pairedAreaEntries;
    public final int candidateTests;
    public final int qbitSkips;
    public final int missingPointSkips;
    public final int matches;
    public final int areaOutOfRangeSkips;
    public final int pairedIndexSkips;
    public final int erasedCandidates;
    public final int erasedPairs;
    public final List survivingCandidates;
    public final List survivingPairs;
    public final String firstErase;
    public final String firstMatch;
    public final String blocker;

    /**
     * Parameters map to fields by position rather than by name, for example categoryIndex becomes
     * inputCandidates and requiredFlags becomes erasedCandidates; a negative count such as -3 is
     * stored as 0.
     */
    public DeletionSummary(
            boolean categoryTable,
            int categoryIndex,
            int cursorPosition,
            int flagValue,
            int cursor,
            int valueFlags,
            int vector,
            int count,
            int tailValue,
            int pos,
            int totalCount,
            int categoryValue,
            int after,
            int requiredFlags,
            int index,
            List layerStack,
            List failureLog,
            String layerList,
            String normalOverride,
            String staleOverridePath) {
        this.legalInputReady = categoryTable;
        this.inputCandidates = Math.max(0, categoryIndex);
        this.inputPairs = Math.max(0, cursorPosition);
        this.category8Items = Math.max(0, flagValue);
        this.materializedCaches = Math.max(0, cursor);
        this.areaVisits = Math.max(0, valueFlags);
        this.pairedAreaEntries = Math.max(0, vector);
        this.candidateTests = Math.max(0, count);
        this.qbitSkips = Math.max(0, tailValue);
        this.missingPointSkips = Math.max(0, pos);
        this.matches = Math.max(0, totalCount);
        this.areaOutOfRangeSkips = Math.max(0, categoryValue);
        this.pairedIndexSkips = Math.max(0, after);
        this.erasedCandidates = Math.max(0, requiredFlags);
        this.erasedPairs = Math.max(0, index);
        // Both lists must be non-null since isEmpty() is called on them; an empty list is replaced
        // by the shared Collections.emptyList() instead of being passed to the copy helper.
        this.survivingCandidates = layerStack.isEmpty() ? Collections.emptyList() : TextUtils2.unmodifiableCopy(layerStack);
        this.survivingPairs = failureLog.isEmpty() ? Collections.emptyList() : TextUtils2.unmodifiableCopy(failureLog);
        this.firstErase = layerList;
        this.firstMatch = normalOverride;
        this.blocker = staleOverridePath;
    }

    /**
     * The surviving counts printed later come from the list sizes, not from a separate counter, so
     * they always agree with the lists held.
     */
    public final String describe() {
        String legalText = Boolean.toString(this.legalInputReady);
        int candidateCount = this.survivingCandidates.size();
        int pairCount = this.survivingPairs.size();
        int erasedPairCount = this.erasedPairs;
        int erasedCandidateCount = this.erasedCandidates;
        // The effect flag is true only when both candidates and pairs were erased:
        // erasedCandidates 2 with erasedPairs 0 prints effect=false.
        String effectText = Boolean.toString(erasedCandidateCount > 0 && erasedPairCount > 0);
        String blockerText = this.blocker.length() == 0 ? "-" : this.blocker;
        String firstEraseText = this.firstErase.length() == 0 ? "-" : this.firstErase;
        String firstMatchText = this.firstMatch.length() == 0 ? "-" : this.firstMatch;
        // The prefix text is fixed; keys follow in the order they are appended, and each label
        // carries the leading space that separates it from the previous value.
        StringBuilder builder = new StringBuilder(
                "pc4699E0Deletion scope=469F10-type1-type2-candidate-records notRender2DAreaFilter=true pcCall=469F10-v64-local-list-and-a2-paired-list legalInputReady=");
        builder.append(legalText).append(" inputCandidates470370=").append(this.inputCandidates).append(" inputPairs46FFB0=")
                .append(this.inputPairs).append(" category8Items=").append(this.category8Items)
                .append(" materializedCaches=").append(this.materializedCaches).append(" areaVisits49BEC0_4A0080=")
                .append(this.areaVisits).append(" pairedAreaEntries49F100=").append(this.pairedAreaEntries)
                .append(" candidateTests483A80=").append(this.candidateTests).append(" qbitProtectedSkips=")
                .append(this.qbitSkips).append(" missingPointSkips=").append(this.missingPointSkips)
                .append(" matches483A80=").append(this.matches).append(" areaIndexOutOfPairRangeSkips=")
                .append(this.areaOutOfRangeSkips).append(" pairedIndexMissingSkips=");
        // Each helper call is handed alternating values and labels, so the label passed last in
        // one call must be the key for the first value of the next call.
        TextUtils2.appendInts(builder, this.pairedIndexSkips, " erasedCandidates=", erasedCandidateCount, " erasedPairs=");
        TextUtils2.appendInts(builder, erasedPairCount, " survivingCandidates=", candidateCount, " survivingPairs=");
        TextUtils2.appendIntStrings(builder, pairCount, " effect=", effectText, " blocker=");
        TextUtils2.appendStrings(builder, blockerText, " firstErase=", firstEraseText, " firstMatchNoErase=");
        // The last value closes the line with no trailing label.
        return builder.append(firstMatchText).toString();
    }
}
