/*
 * Gathers counts and lists about a publication pass into one immutable summary and renders it as a
 * single log line. The constructor clamps each numeric argument to zero or more, keeps only some
 * of them, and stores each non-empty list through Helpers.unmodifiableCopy, using an empty list
 * otherwise. isPairedReady combines several kept values into one readiness test. describe reports
 * that result, its separate parts, the first candidate lacking a full state, and the first pair.
 */
package app.chart;

import app.actions.Helpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PublicationSummary {
    public final int type1;
    public final int type2;
    public final boolean paired;
    public final int full470370Key;
    public final List copiedCandidates;
    public final List pc470370List;
    public final int duplicateHits;
    public final int full470370;
    public final int prepared4700B0;
    public final int paired46FFB0;
    public final List pairs;
    public final int runtimeSecondaryPairs49F100;
    public final int category8WaitingFor4699E0;
    public final String firstCandidate470370State;

    /**
     * The three list arguments and firstCandidate470370State must be non-null: isEmpty is called
     * on each list here, and describe calls length on the state string. describe casts the items,
     * so copiedCandidates must hold GlyphDebugInfo items and pairs must hold Holder items.
     */
    public PublicationSummary(int type1, int type2, boolean paired,
            int full470370Key, ArrayList copiedCandidates,
            int accepted470370List, ArrayList pc470370List,
            int duplicateHits, int full470370, int full470370List,
            int duplicateKey, int missing470370Key, int markerSuccessSynthesized,
            int prepared4700B0Candidates, int fullScannedSecondary, int fullReady,
            int fullMissingSelector, int fullMissingType1,
            int fullMissingCategory, int fullMissing470370,
            int compatiblePairs, int orderedSecondary, int markerHits,
            int prepared4700B0, int paired46FFB0,
            ArrayList pairs, int runtimeSecondaryPairs49F100,
            int firstCandidate470370StateStatus,
            int category8WaitingFor4699E0, String firstCandidate470370State) {
        this.type1 = type1;
        this.type2 = type2;
        this.paired = paired;
        // Negative counts become 0, so -3 is stored as 0 while 5 stays 5. Size comparisons in
        // isPairedReady and describe therefore never meet a negative value.
        this.full470370Key = Math.max(0, full470370Key);
        this.copiedCandidates = copiedCandidates.isEmpty()
                ? Collections.<GlyphDebugInfo>emptyList()
                : Helpers.unmodifiableCopy(copiedCandidates);
        // The clamped value is discarded because accepted470370List has no field; describe reports
        // the size of pc470370List instead.
        Math.max(0, accepted470370List);
        this.pc470370List = pc470370List.isEmpty()
                ? Collections.EMPTY_LIST
                : Helpers.unmodifiableCopy(pc470370List);
        this.duplicateHits = Math.max(0, duplicateHits);
        this.full470370 = Math.max(0, full470370);
        // These counters are clamped but not kept.
        Math.max(0, full470370List);
        Math.max(0, duplicateKey);
        Math.max(0, missing470370Key);
        Math.max(0, markerSuccessSynthesized);
        Math.max(0, prepared4700B0Candidates);
        Math.max(0, fullScannedSecondary);
        Math.max(0, fullReady);
        Math.max(0, fullMissingSelector);
        Math.max(0, fullMissingType1);
        Math.max(0, fullMissingCategory);
        Math.max(0, fullMissing470370);
        Math.max(0, compatiblePairs);
        Math.max(0, orderedSecondary);
        Math.max(0, markerHits);
        this.prepared4700B0 =
                Math.max(0, prepared4700B0);
        this.paired46FFB0 =
                Math.max(0, paired46FFB0);
        this.pairs = pairs.isEmpty()
                ? Collections.<Holder>emptyList()
                : Helpers.unmodifiableCopy(pairs);
        this.runtimeSecondaryPairs49F100 =
                Math.max(0, runtimeSecondaryPairs49F100);
        Math.max(0, firstCandidate470370StateStatus);
        this.category8WaitingFor4699E0 =
                Math.max(0, category8WaitingFor4699E0);
        // Stored without a null default, unlike the strings in the other records.
        this.firstCandidate470370State =
                firstCandidate470370State;
    }

    /**
     * True only when paired is set, the sizes of pairs and pc470370List both equal paired46FFB0,
     * runtimeSecondaryPairs49F100 is positive unless pairs is empty, and full470370 matches
     * full470370Key whenever that key is non-zero. For example, two pairs, two pc470370List
     * entries, paired46FFB0 of 2, a runtime count of 1 and key 0 give true once paired is set. A
     * key of 4 with full470370 of 3 gives false.
     */
    public boolean isPairedReady() {
        return (!copiedCandidates.isEmpty() || paired)
                && pairs.size() == paired46FFB0
                && pairs.size() == pc470370List.size()
                && (runtimeSecondaryPairs49F100 > 0 || pairs.isEmpty())
                && (full470370Key == 0
                    || full470370 == full470370Key)
                && paired;
    }

    public String describe() {
        final Locale locale = Locale.US;
        final int copied = copiedCandidates.size();
        final int accepted = pc470370List.size();
        final int pcCount = pairs.size();
        // These flags split isPairedReady into its parts so a log line shows which condition
        // failed. pairedReadyBool repeats the size checks, and runtimeReadyBool repeats the
        // positive-or-empty rule.
        final boolean pairedReadyBool =
                pcCount == paired46FFB0 && pairs.size() == pc470370List.size();
        final boolean runtimeReadyBool =
                runtimeSecondaryPairs49F100 > 0 || pairs.isEmpty();
        // type2BuilderReady simply reports paired.
        final boolean type2Ready = paired;
        final boolean fullKeyReady = full470370Key == 0 || full470370 == full470370Key;
        // The combined isPairedReady result is printed under the name legalInputReadyFor4699E0.
        final boolean observedSecondary = isPairedReady();
        String firstMissingState;
        if (copiedCandidates.isEmpty()) {
            firstMissingState = "-";
        } else {
            // First candidate without a full state, or "ready" when every candidate has one.
            firstMissingState = "ready";
            for (Object item : copiedCandidates) {
                final GlyphDebugInfo candidate = (GlyphDebugInfo) item;
                if (!ChartUtils.hasFullState(candidate)) {
                    firstMissingState = ChartUtils.describeMissingFullState(candidate);
                    break;
                }
            }
        }
        // Only the first pair is described; a pair whose node is null prints just its size as
        // index. Each label in the format takes the field in the same position, and the second
        // qbit value is always false.
        final String pcSummary;
        if (pairs.isEmpty()) {
            pcSummary = "-";
        } else {
            final Holder firstPc = (Holder) pairs.get(0);
            final GlyphDebugInfo candidate = firstPc.node;
            pcSummary = candidate == null
                    ? String.format(locale, "index=%d candidate=-", firstPc.size)
                    : String.format(
                            locale,
                            "index=%d type=%d cat=%d featureInfo=%d cell=%d src=%d,%d qbit=%s/%s selector=%d",
                            firstPc.size,
                            candidate.x,
                            candidate.z,
                            candidate.y,
                            candidate.level,
                            candidate.flags,
                            candidate.cell,
                            Boolean.toString(candidate.normalized),
                            Boolean.toString(false),
                            candidate.featureType);
        }
        // Locale.US keeps number formatting independent of the default locale. An empty
        // firstCandidate470370State prints as "-".
        return String.format(
                locale,
                "pc469F10PublicationList copiedCandidates=%d accepted470370=%d duplicateHits=%d prepared4700B0=%d paired46FFB0=%d pairedListReady=%s runtimeSecondaryPairs49F100=%d runtimeSecondaryCountReady=%s type1=%d type2Runtime=%d type2BuilderReady=%s category8WaitingFor4699E0=%d full470370Ready=%d/%d fullKeyReady=%s legalInputReadyFor4699E0=%s firstMissingFullState470370=%s firstPaired=%s firstCandidate=%s",
                copied,
                accepted,
                duplicateHits,
                prepared4700B0,
                paired46FFB0,
                Boolean.toString(pairedReadyBool),
                runtimeSecondaryPairs49F100,
                Boolean.toString(runtimeReadyBool),
                type1,
                type2,
                Boolean.toString(type2Ready),
                category8WaitingFor4699E0,
                full470370,
                full470370Key,
                Boolean.toString(fullKeyReady),
                Boolean.toString(observedSecondary),
                firstMissingState,
                pcSummary,
                firstCandidate470370State.length() == 0 ? "-" : firstCandidate470370State);
    }
}
