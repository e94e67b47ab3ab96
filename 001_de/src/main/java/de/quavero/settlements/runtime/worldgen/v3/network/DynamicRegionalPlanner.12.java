package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long additional, String phase);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {

        private final PlacementContext placements;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final int[] depthByOrdinal;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private int rankingPrefixDepth;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;

        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        private int decisionDepth(int ordinal) {
            // An ordinal outside the target prefix fails loudly instead of being mapped to a
            // depth.
            if (ordinal < 0 || ordinal >= depthByOrdinal.length) {
                throw new IllegalArgumentException(
                        "C3 fine CSP ordinal escaped its target prefix");
            }
            return depthByOrdinal[ordinal];
        }

        /**
         * This returns every per-search field to its unset state. -1 marks an empty candidate
         * slot, and null marks an unset envelope, placement or result.
         */
        private void hardReset() {
            solver.hardReset();
            if (geometryDomains != null) {
                geometryDomains.reset();
            }
            Arrays.fill(rankingPrefixCandidates, -1);
            Arrays.fill(rankingPrefixEnvelopes, null);
            rankingPrefixDepth = 0;
            Arrays.fill(exactPlacementCandidates, -1);
            Arrays.fill(exactPlacements, null);
            placements.resetFineBranchDistanceMemo();
            pendingResult = null;
            winningCandidates = null;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            // The coverage memo is present only together with its failure candidates, so both are
            // reset together.
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        private void freezeAcceptedTarget(int targetCount) {
            // Freezing needs a pending solution whose length and ordered result both equal the
            // target, within the configured band.
            if (targetCount < minimumTargetCount
                    || targetCount > maximumTargetCount
                    || pendingResult == null
                    || !solver.hasPendingSolution()
                    || pendingResult.ordered().size() != targetCount
                    || solver.solutionLength() != targetCount) {
                throw new IllegalStateException(
                        "C3 fine target freeze requires its pending accepted prefix");
            }
            // The band narrows to a single count, so matchesBand then accepts only this exact
            // target.
            activeMinimumTargetCount = targetCount;
            activeMaximumTargetCount = targetCount;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            // Coverage revisions and failure candidates from searches at other counts are dropped,
            // so none of them carries over into the frozen target.
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        private boolean matchesBand(int minimum, int maximum) {
            return activeMinimumTargetCount == minimum
                    && activeMaximumTargetCount == maximum;
        }
    }

    /**
     * True, after charging one unit of work, when the future depth's domain alone settles
     * the proof: no route-rejected anchors, no trader conflict, no reachability cuts and no
     * pair nogood reaching into the selected prefix.
     */
    static boolean fineForwardDomainOnlyProof(
            boolean routeRejectedAnchorsEmpty,
            boolean targetTrader,
            boolean earlierFleetTradersEmpty,
            boolean reachabilityCutsEmpty,
            int pairNogoodCount,
            FinePairNogoodEndpointGuard pairGuard,
            int futureDepth,
            int selectedDepth,
            FineCspWorkCharger work)
    {
        Objects.requireNonNull(work, "fine forward-domain proof work");
        // The selected prefix can't extend past the depth being proven.
        if (futureDepth < 0 || selectedDepth < 0 || selectedDepth > futureDepth
                || pairNogoodCount < 0) {
            throw new IllegalArgumentException(
                    "fine forward-domain proof escaped its authority");
        }
        // Any route-rejected anchor, a trader target with earlier fleet traders, or a reachability
        // cut rules out the shortcut. Pair nogoods rule it out unless a guard exists and reports
        // no pair reaching the selected prefix. A missing guard counts as unknown.
        if (!routeRejectedAnchorsEmpty || (targetTrader && !earlierFleetTradersEmpty)
                || !reachabilityCutsEmpty
                || (pairNogoodCount != 0 && (pairGuard == null
                        || !pairGuard.noRelevantScope(futureDepth, selectedDepth)))) {
            return false;
        }
        // The unit is charged only when the proof succeeds; a rejected call costs nothing.
        work.reserve(1L, "forward_domain_only_proof");
        return true;
    }

    /**
     * Per depth and group, a stored conflict mask with the proof that the group is empty
     * for a given selected prefix; a bit index per depth marks which groups hold a proof.
     */
    static final class FineGeometryEmptyGroupMemo {

        private static final long MODELED_BASE_BYTES = 512L;

        private final int depthCount;
        private final int groupCapacity;
        private final int wordsPerDepth;
        private final long[] prefixRevisions;
        private final long[] conflictMasks;

        private final long[] publishedGroups;

        /**
         * Last index word read per depth, so repeated probes within the same word skip
         * the index-word charge.
         */
        private final int[] cachedPublishedWordIndexes;
        private final long[] cachedPublishedWords;

        FineGeometryEmptyGroupMemo(
                int depthCount,
                int groupCapacity,
                FineCspWorkCharger work)
        {
            // At most 62 depths, so every depth bit of a conflict mask stays below the sign bit,
            // and 1L << depth never reaches it.
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException(
                        "invalid fine geometry empty-group authority");
            }
            Objects.requireNonNull(work, "fine geometry empty-group work");
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            // Rounds up to whole 64-bit words: 64 groups give 1 word and 65 give 2.
            int wordsPerDepth = Math.addExact(groupCapacity, Long.SIZE - 1) >>> 6;
            int wordEntries = Math.multiplyExact(depthCount, wordsPerDepth);
            // This charges one unit per array slot allocated: two per entry, one per index word
            // and two per depth for the caches. For 3 depths and 65 groups that is 390 + 6 + 6 =
            // 402.
            work.reserve(
                    Math.addExact(Math.addExact(
                            Math.multiplyExact(2L, entries),
                            wordEntries),
                            Math.multiplyExact(2L, depthCount)),
                    "geometry_empty_group_allocation");
            this.depthCount = depthCount;
            this.groupCapacity = groupCapacity;
            this.wordsPerDepth = wordsPerDepth;
            prefixRevisions = new long[entries];
            conflictMasks = new long[entries];
            publishedGroups = new long[wordEntries];
            cachedPublishedWordIndexes = new int[depthCount];
            cachedPublishedWords = new long[depthCount];
            // Word indexes are never negative, so the first probe at each depth always reads and
            // charges the index word.
            Arrays.fill(cachedPublishedWordIndexes, -1);
        }

        /** Reapplies a stored conflict when the selected prefix still has its recorded revision. */
        boolean replay(
                int depth,
                int group,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work)
        {
            Objects.requireNonNull(arena, "fine geometry empty-group arena");
            Objects.requireNonNull(work, "fine geometry empty-group replay work");

            int entry = entry(depth, group);
            int wordIndex = group >>> 6;
            long publishedWord;
            // A probe of a group whose presence word is already cached costs nothing here. Only a
            // change of word at this depth is charged.
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                publishedWord = cachedPublishedWords[depth];
            } else {
                work.reserve(1L, "geometry_empty_group_index_word");
                publishedWord = publishedGroups[wordEntry(depth, wordIndex)];
                cachedPublishedWords[depth] = publishedWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            // group & 0x3f is the group's bit within its 64-bit presence word.
            if ((publishedWord & (1L << (group & 0x3f))) == 0L) {
                return false;
            }

            work.reserve(1L, "geometry_empty_group_probe");
            long revision = prefixRevisions[entry];
            // The arrays start zeroed, so a zero revision is read as "nothing stored for this
            // group".
            if (revision == 0L) {
                return false;
            }
            long conflict = conflictMasks[entry];
            // publish only stores positive masks, so a published bit with a non-positive mask
            // breaks the memo's own invariant.
            if (conflict <= 0L) {
                throw new IllegalStateException(
                        "fine geometry empty-group proof has no conflict cause");
            }

            // The highest set bit names the deepest earlier depth in the conflict, so the revision
            // covers the prefix up to it. Conflict 0b101 gives 3, which checks candidates at
            // depths 0 to 2.
            int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
            // A proof that needs more selected depths than are chosen now can't be confirmed, so
            // it is skipped rather than replayed.
            if (prefixLength > selectedDepth
                    || arena.selectedPrefixRevision(selectedCandidates, prefixLength)
                    != revision) {
                return false;
            }
            arena.addConflict(depth, conflict);
            return true;
        }

        /**
         * Replays a production group proof. A negative proof holds the packed candidate of
         * the single selected deposit in the conflict; otherwise it is a prefix revision.
         */
        boolean replayPublishedProductionGroup(
                int depth,
                int group,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work)
        {
            int wordIndex = group >>> 6;
            long publishedWord;
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                publishedWord = cachedPublishedWords[depth];
            } else {
                work.reserve(1L, "geometry_empty_group_index_word");
                publishedWord = publishedGroups[depth * wordsPerDepth + wordIndex];
                cachedPublishedWords[depth] = publishedWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            if ((publishedWord & (1L << (group & 0x3f))) == 0L) {
                return false;
            }

            work.reserve(1L, "geometry_empty_group_probe");
            int entry = depth * groupCapacity + group;
            long proof = prefixRevisions[entry];
            if (proof == 0L) {
                return false;
            }

            long conflict = conflictMasks[entry];
            // Negative proofs come from the single-owner branch of publishProductionGroup;
            // positive ones are prefix revisions.
            if (proof < 0L) {
                // The only set bit is the owning depth. Only that depth's current candidate is
                // compared, so the proof still holds when other prefix entries changed.
                int owner = Long.numberOfTrailingZeros(conflict);
                if (selectedCandidates[owner] != (int) proof) {
                    return false;
                }
            } else {
                int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
                if (arena.selectedPrefixRevision(selectedCandidates, prefixLength)
                        != proof) {
                    return false;
                }
            }
            arena.addConflict(depth, conflict);
            return true;
        }

        /**
         * Publishes a production group proof. Only a conflict made of one selected earlier
         * deposit is stored by that deposit's candidate, with the high bit set.
         */
        void publishProductionGroup(
                int depth,
                int group,
                long conflict,
                FineCspArena arena,
                int[] selectedCandidates,
                FineCspWorkCharger work)
        {
            int entry = depth * groupCapacity + group;
            long proof;
            // True only when the conflict has a single set bit, meaning one earlier depth causes
            // it. That depth's candidate is stored instead of a prefix revision.
            if ((conflict & (conflict - 1L)) == 0L) {
                int owner = Long.numberOfTrailingZeros(conflict);
                proof = Long.MIN_VALUE | Integer.toUnsignedLong(selectedCandidates[owner]);
            } else {
                int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
                proof = arena.selectedPrefixRevision(selectedCandidates, prefixLength);
            }

            int wordIndex = group >>> 6;
            int wordEntry = depth * wordsPerDepth + wordIndex;
            long bit = 1L << (group & 0x3f);
            boolean publishPresence = (publishedGroups[wordEntry] & bit) == 0L;
            // Three units when the presence bit is newly set and two when only the mask and proof
            // are rewritten. publish charges the same way.
            work.reserve(publishPresence ? 3L : 2L, "geometry_empty_group_publish");

            // A later publish for the same group overwrites the earlier proof; only the last one
            // is replayed.
            conflictMasks[entry] = conflict;
            prefixRevisions[entry] = proof;
            if (publishPresence) {
                long publishedWord = publishedGroups[wordEntry] | bit;
                publishedGroups[wordEntry] = publishedWord;
                // This keeps the per-depth cache in step with the new bit. Otherwise a later
                // replay in the same word would miss this group.
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = publishedWord;
                }
            }
        }

        /** Records a prefix-revision proof for one group. */
        void publish(
                int depth,
                int group,
                long conflict,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work)
        {
            // The conflict may only name depths before this one. For depth 3 the allowed bits are
            // 0b111, and any higher bit is rejected. A zero or negative mask is rejected too.
            if (conflict <= 0L
                    || (conflict & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group conflict escaped earlier depths");
            }
            int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
            if (prefixLength > selectedDepth) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group prefix escaped selected depth");
            }

            int entry = entry(depth, group);
            long revision = arena.selectedPrefixRevision(selectedCandidates, prefixLength);
            int wordIndex = group >>> 6;
            int wordEntry = wordEntry(depth, wordIndex);
            long bit = 1L << (group & 0x3f);
            boolean publishPresence = (publishedGroups[wordEntry] & bit) == 0L;
            work.reserve(publishPresence ? 3L : 2L, "geometry_empty_group_publish");
            conflictMasks[entry] = conflict;
            prefixRevisions[entry] = revision;
            if (publishPresence) {
                long publishedWord = publishedGroups[wordEntry] | bit;
                publishedGroups[wordEntry] = publishedWord;
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = publishedWord;
                }
            }
        }

        private int entry(int depth, int group) {
            if (depth < 0 || depth >= depthCount
                    || group < 0 || group >= groupCapacity) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group index escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, groupCapacity), group);
        }

        private int wordEntry(int depth, int wordIndex) {
            if (depth < 0 || depth >= depthCount
                    || wordIndex < 0 || wordIndex >= wordsPerDepth) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group word escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, wordsPerDepth), wordIndex);
        }

        /** Modeled memory footprint of a memo with the given dimensions. */
        static long modeledBytes(int depthCount, int groupCapacity) {
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException(
                        "invalid fine geometry empty-group modeled authority");
            }
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            int wordsPerDepth = Math.addExact(groupCapacity, Long.SIZE - 1) >>> 6;
            int wordEntries = Math.multiplyExact(depthCount, wordsPerDepth);
            // This mirrors the constructor's arrays: two long arrays per entry, the long presence
            // words, and the int and long per-depth caches, on top of a fixed base.
            long bytes = Math.addExact(
                    MODELED_BASE_BYTES,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(entries, Long.BYTES)));
            bytes = Math.addExact(
                    bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(wordEntries, Long.BYTES));
            bytes = Math.addExact(
                    bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES));
            return Math.addExact(
                    bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Long.BYTES));
        }
    }

    /**
     * Marks, per depth, the candidates that are the later endpoint of a recorded pair
     * nogood, and keeps the earliest paired depth for each later depth.
     */
    static final class FinePairNogoodEndpointGuard {

        private static final long MODELED_BASE_BYTES = 512L;

        private final int depthCount;
        private final int candidateCount;
        private final int wordsPerDepth;
        private final long[] markedCandidates;

        /** Earliest earlier depth paired with each later depth; depthCount when none. */
        private final int[] minimumEarlierDepthByLaterDepth;
        private boolean enabled;

        static record OptionalMemoryPlan(
                long endpointGuardBytes,
                long emptyGroupBytes)
        {
            OptionalMemoryPlan {
                if (endpointGuardBytes < 0L || emptyGroupBytes < 0L) {
                    throw new IllegalArgumentException(
                            "negative fine pair-nogood optional-memory plan");
                }
            }
        }

        FinePairNogoodEndpointGuard(
                int depthCount,
                int candidateCount,
                int existingPairNogoods,
                FineCspWorkCharger work)
        {
            if (depthCount < 1 || depthCount > 62
                    || candidateCount < 1
                    || existingPairNogoods < 0) {
                throw new IllegalArgumentException(
                        "invalid fine pair-nogood endpoint-guard authority");
            }
            Objects.requireNonNull(work, "fine pair-nogood endpoint-guard work");
            this.depthCount = depthCount;
            this.candidateCount = candidateCount;
            wordsPerDepth = wordCount(candidateCount);
            int words = Math.multiplyExact(depthCount, wordsPerDepth);
            work.reserve(
                    Math.addExact((long) words, (long) depthCount),
                    "pair_nogood_endpoint_guard_allocation");
            markedCandidates = new long[words];
            minimumEarlierDepthByLaterDepth = new int[depthCount];
            Arrays.fill(minimumEarlierDepthByLaterDepth, depthCount);
            // The guard can only vouch for pairs it has seen all of. If nogoods already exist, it
            // starts disabled. Nothing in this class sets it back to true except after its own
            // mark, so it stays disabled for good.
            enabled = existingPairNogoods == 0;
        }

        void recordPair(
                int firstDepth,
                int firstCandidate,
                int secondDepth,
                int secondCandidate,
                FineCspWorkCharger work)
        {
            Objects.requireNonNull(work, "fine pair-nogood endpoint-guard mark work");
            if (!enabled) {
                return;
            }
            if (!validEntry(firstDepth, firstCandidate)
                    || !validEntry(secondDepth, secondCandidate)
                    || firstDepth == secondDepth) {
                // A bad pair is not thrown. Instead the guard stops giving positive answers, and
                // callers fall back to their full checks.
                poison();
                return;
            }

            // Only the later endpoint is marked. The earlier depth just lowers the scope bound for
            // that later depth.
            int laterDepth = Math.max(firstDepth, secondDepth);
            int laterCandidate = firstDepth > secondDepth
                    ? firstCandidate
                    : secondCandidate;
            int earlierDepth = Math.min(firstDepth, secondDepth);
            int word = word(laterDepth, laterCandidate);
            long bit = 1L << (laterCandidate & 0x3f);
            boolean newCandidate = (markedCandidates[word] & bit) == 0L;
            boolean earlierScope = earlierDepth < minimumEarlierDepthByLaterDepth[laterDepth];
            if (!newCandidate && !earlierScope) {
                // Nothing changes, so nothing is charged.
                return;
            }

            // Disabled while marking, so a failed reservation leaves the guard poisoned.
            enabled = false;
            work.reserve(1L, "pair_nogood_endpoint_guard_mark");
            if (newCandidate) {
                markedCandidates[word] |= bit;
            }
            if (earlierScope) {
                minimumEarlierDepthByLaterDepth[laterDepth] = earlierDepth;
            }
            enabled = true;
        }

        /** Positive evidence that the candidate has no relevant recorded pair now. */
        boolean definitelyClear(
                int depth,
                int candidate,
                int selectedDepth,
                FineCspWorkCharger work) {
            Objects.requireNonNull(work, "fine pair-nogood endpoint-guard probe work");
            requireEntry(depth, candidate);
            if (selectedDepth < 0 || selectedDepth > depth) {
                throw new IllegalArgumentException(
                        "fine pair-nogood selected prefix escaped its target depth");
            }
            if (!enabled) {
                return false;
            }
            if (minimumEarlierDepthByLaterDepth[depth] >= selectedDepth) {
                // No recorded pair at this depth reaches into the selected prefix.
                return true;
            }
            // The probe is charged only when the scope bound alone can't settle it and the
            // candidate bit must be read.
            work.reserve(1L, "pair_nogood_endpoint_guard_probe");
            long bit = 1L << (candidate & 0x3f);
            // A clear bit means no recorded pair ends at this candidate, whatever the earlier
            // depth.
            return (markedCandidates[word(depth, candidate)] & bit) == 0L;
        }

        boolean noRelevantScope(int depth, int selectedDepth) {
            if (depth < 0 || depth >= depthCount
                    || selectedDepth < 0 || selectedDepth > depth) {
                throw new IllegalArgumentException(
                        "fine pair-nogood scope escaped its selected prefix");
            }
            // False whenever the guard is disabled, so callers never skip pair checks on an
            // incomplete guard.
            return enabled && minimumEarlierDepthByLaterDepth[depth] >= selectedDepth;
        }

        void poison() {
            enabled = false;
        }

        boolean enabled() {
            return enabled;
        }

        /** Number of marked candidates at one depth. */
        int markedCount(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException(
                        "fine pair-nogood endpoint-guard depth escaped its authority");
            }
            int count = 0;
            int offset = Math.multiplyExact(depth, wordsPerDepth);
            for (int word = 0; word < wordsPerDepth; word++) {
                count = Math.addExact(count, Long.bitCount(markedCandidates[offset + word]));
            }
            return count;
        }

        private int word(int depth, int candidate) {
            return Math.addExact(
                    Math.multiplyExact(depth, wordsPerDepth),
                    candidate >>> 6);
        }

        private void requireEntry(int depth, int candidate) {
            if (!validEntry(depth, candidate)) {
                throw new IllegalArgumentException(
                        "fine pair-nogood endpoint escaped its guard authority");
            }
        }

        private boolean validEntry(int depth, int candidate) {
            return depth >= 0 && depth < depthCount
                    && candidate >= 0 && candidate < candidateCount;
        }

        private static int wordCount(int candidateCount) {
            // This is computed in long so candidate counts near Integer.MAX_VALUE don't overflow
            // before rounding up. toIntExact throws if the word count doesn't fit.
            return Math.toIntExact(Math.floorDiv(
                    Math.addExact(candidateCount, 63L),
                    64L));
        }

        /** Modeled memory footprint of a guard with the given dimensions. */
        static long modeledBytes(int depthCount, int candidateCount) {
            if (depthCount < 1 || depthCount > 62 || candidateCount < 1) {
                throw new IllegalArgumentException(
                        "invalid fine pair-nogood endpoint-guard modeled authority");
            }
            int words = Math.multiplyExact(depthCount, wordCount(candidateCount));
            return Math.addExact(
                    MODELED_BASE_BYTES,
                    Math.addExact(
                            FinePrimaryDistanceCache.primitiveArrayBytes(words, Long.BYTES),
                            FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES)));
        }

        /**
         * Splits the remaining bytes between the endpoint guard and, if eligible, the
         * empty-group memo; the guard is admitted first.
         */
        static OptionalMemoryPlan optionalMemoryPlan(
                int depthCount,
                int candidateCount,
                long remainingBytes,
                boolean emptyGroupEligible)
        {
            if (remainingBytes < 0L) {
                throw new IllegalArgumentException(
                        "negative fine pair-nogood optional-memory remainder");
            }
            long endpointGuardBytes =
                    FinePairNogoodEndpointGuard.modeledBytes(depthCount, candidateCount);
            // The guard is admitted whole or not at all. The memo gets only what is left, with
            // candidateCount as its group capacity. With 1000 bytes left, a 700-byte guard and a
            // 400-byte memo, only the guard is admitted.
            long admittedGuardBytes =
                    endpointGuardBytes <= remainingBytes ? endpointGuardBytes : 0L;
            long remainingAfterGuard = Math.subtractExact(
                    remainingBytes,
                    admittedGuardBytes);

            long emptyGroupBytes = 0L;
            if (emptyGroupEligible) {
                long requestedEmptyGroupBytes = FineGeometryEmptyGroupMemo
                        .modeledBytes(depthCount, candidateCount);
                if (requestedEmptyGroupBytes <= remainingAfterGuard) {
                    emptyGroupBytes = requestedEmptyGroupBytes;
                }
            }
            return new OptionalMemoryPlan(
                    admittedGuardBytes,
                    emptyGroupBytes);
        }
    }

    static final class FineStaticGeometryDomains {

        private static final long MODELED_BASE_BYTES = 512L;
        private static final int[] EMPTY_INDEX = new int[0];
        private static final int REMOVAL_OWNER_BITS = 6;
        /**
         * The mask is (1 << REMOVAL_OWNER_BITS) - 1, so the two constants must change together.
         */
        private static final int REMOVAL_OWNER_MASK = 63;
        private static final int MAXIMUM_PACKED_CANDIDATE = 33554430;
        /**
         * The two geometry sentinels must differ: -1 marks a clear group and -2 a clear domain.
         */
        private static final long GROUP_GEOMETRY_CLEAR = -1L;
        static final long DOMAIN_GEOMETRY_CLEAR = -2L;
        /**
         * Minimum above maximum marks an empty primary interval.
         */
        private static final long EMPTY_PRIMARY_MINIMUM = Long.MAX_VALUE;
        private static final long EMPTY_PRIMARY_MAXIMUM = -1L;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        private final int[] removalTags;
        private final int[] removedByOwner;
        private final int[] removedTotals;
        private final int[] activeCandidates;
        private final int[] stagedRemovedByFuture;
        private final long[] minimumPrimaryByOwnerPrefix;
        private final long[] maximumPrimaryByOwnerPrefix;
        private final long[] stagedMinimumPrimaryByFuture;
        private final long[] stagedMaximumPrimaryByFuture;
        private final long[] packedCoarseAnchorByDepth;
        private final boolean primaryIntervalsEnabled;
        private final int directMinimumXUnit;
        private final int[] directRowByXUnit;
        private final int[] directMinimumZUnits;
        private final int[] directRowOffsets;
        private final int[] directCandidatePlusOne;
        private int activeDepth;
        private int trailSize;
        private boolean enabled = true;
        /**
         * -1 means nothing is prepared yet, so the first prepare never matches a stored revision
         * or depth.
         */
        private long preparedSelectedRevision = -1L;
        private int preparedPrimaryDepth = -1;
        private long preparedPrimaryMinimum = EMPTY_PRIMARY_MINIMUM;
        private long preparedPrimaryMaximum = EMPTY_PRIMARY_MAXIMUM;
    }

}
