/*
 * Searches for an ordered list of candidate ids, one per ordinal, that an external Authority
 * accepts, using depth-first backtracking with backjumps and lazily opened owner pages. Each id
 * packs an owner index above eight child bits: child 0 is the owner's coarse center, and children
 * 1..255 are fine children that the cursor yields only once the owner's page is activated. When
 * the authority requires a coarse terminal phase, search tries a supplied witness, then
 * coarse-only passes, then a fine repair traversal, keeping per-target phase state guarded by the
 * authority's coarse revision. Exact decisions pass through a bounded insertion-ordered cache, and
 * state and exact-call budgets turn runaway searches into PlanningUnknownException.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Instances are stateful: counters, budgets, activated pages, the cache and the phase states
 * persist across search and rejectSelected calls. Later searches therefore reuse earlier rejects
 * and opened pages, and statesVisited and exactCalls keep counting against the same maximums for
 * the instance's lifetime.
 */
final class LazyC3CandidateSearch<R> {
    /**
     * Eight low bits hold the child index, so each owner has 256 children (0..255) and CHILD_MASK
     * is 255.
     */
    private static final int CHILD_BITS = 8;
    private static final int CHILD_COUNT = 1 << CHILD_BITS;
    private static final int CHILD_MASK = CHILD_COUNT - 1;
    /**
     * Largest owner index that still fits a non-negative int after the shift: 2147483647 >>> 8 =
     * 8388607.
     */
    private static final int MAXIMUM_OWNER_INDEX = Integer.MAX_VALUE >>> CHILD_BITS;

    private final String planningInputsHash;
    private final int ownerCount;
    private final int maximumTargets;
    private final long maximumStates;
    private final long maximumExactCalls;
    private final int cacheCapacity;
    private final Authority<R> authority;
    /**
     * Per-ordinal counts of fresh, non-cached exact accepts and rejects, sized by maximumTargets
     * and reported only inside unknown messages.
     */
    private final long[] exactAcceptsByOrdinal;
    private final long[] exactRejectsByOrdinal;
    /**
     * Maps each reject reason to its count, in first-seen order, so the unknown message lists
     * reasons in the order they arose.
     */
    private final LinkedHashMap<String, Long> exactRejectReasons = new LinkedHashMap<>();
    /**
     * Indexed by owner; once set, an entry is never cleared, and activatedOwnerPageCount mirrors
     * the number of true entries.
     */
    private final boolean[] activatedOwnerPages;
    /**
     * Insertion order drives eviction in putCache: the oldest inserted key is dropped first.
     */
    private final LinkedHashMap<CacheKey, CachedDecision<R>> exactCache = new LinkedHashMap<>();
    /**
     * Keyed by target count; each entry records which coarse phases finished under one coarse
     * revision and which owners' pages were deferred.
     */
    private final LinkedHashMap<Integer, CoarsePhaseState> coarsePhaseStates = new LinkedHashMap<>();

    private long statesVisited;
    private long exactCalls;
    private long terminalProposals;
    private long cacheHits;
    private long cacheMisses;
    private long cacheEvictions;
    private int activatedOwnerPageCount;
    private long materializedChildren;
    /**
     * Target count whose result came from the witness or a coarse pass of the latest search call,
     * or -1; rejectSelected uses it to defer rather than open the rejected owner's page.
     */
    private int lastReturnedCoarseTarget = -1;

    LazyC3CandidateSearch(
            String planningInputsHash,
            int ownerCount,
            int maximumTargets,
            long maximumStates,
            long maximumExactCalls,
            int cacheCapacity,
            Authority<R> authority
    ) {
        this.planningInputsHash = requireNonBlank(planningInputsHash, "planningInputsHash");
        // Valid owners are 0..MAXIMUM_OWNER_INDEX, so at most 8388608 owners.
        if (ownerCount <= 0 || ownerCount > MAXIMUM_OWNER_INDEX + 1) {
            throw new IllegalArgumentException("ownerCount must be in 1..8388608");
        }
        if (maximumTargets <= 0) {
            throw new IllegalArgumentException("maximumTargets must be positive");
        }
        if (maximumStates <= 0L) {
            throw new IllegalArgumentException("maximumStates must be positive");
        }
        if (maximumExactCalls <= 0L) {
            throw new IllegalArgumentException("maximumExactCalls must be positive");
        }
        // Zero capacity disables caching entirely, including rejects recorded through
        // rejectSelected.
        if (cacheCapacity < 0) {
            throw new IllegalArgumentException("cacheCapacity must be non-negative");
        }
        this.ownerCount = ownerCount;
        this.maximumTargets = maximumTargets;
        this.maximumStates = maximumStates;
        this.maximumExactCalls = maximumExactCalls;
        this.cacheCapacity = cacheCapacity;
        this.authority = Objects.requireNonNull(authority, "authority");
        // Unless coarse centers are visible and scheduled before fine pages, the authority must
        // report the upstream coarse phase complete. For example, coarseCentersVisible false
        // together with upstreamCoarsePhaseComplete false is refused.
        if (!(authority.coarseCentersVisible()
                && !authority.finePagesBeforeCoarseCenters())
                && !authority.upstreamCoarsePhaseComplete()) {
            throw new IllegalArgumentException(
                    "coarse-domain transition requires a complete upstream phase proof");
        }
        // Sized once from the constructor bounds; validators later refuse owners at or above
        // ownerCount and ordinals at or above maximumTargets.
        this.activatedOwnerPages = new boolean[ownerCount];
        this.exactAcceptsByOrdinal = new long[maximumTargets];
        this.exactRejectsByOrdinal = new long[maximumTargets];
    }

    /**
     * Without a required coarse terminal phase this is a plain band search for exactly
     * targetCount. Otherwise the phases run in order, each skipped once recorded complete under
     * the current coarse revision: witness, primary coarse pass, all-coarse pass, then fine
     * repair. A result from the witness or a coarse pass sets lastReturnedCoarseTarget; a fine
     * result leaves it at -1.
     */
    SearchResult<R> search(int targetCount) {
        if (!authority.coarseTerminalPhaseRequired()) {
            return searchBand(targetCount, targetCount);
        }
        validateTargetBand(targetCount, targetCount);
        // Reset first, so a fine result or an exception leaves later rejectSelected calls opening
        // owner pages instead of deferring them.
        lastReturnedCoarseTarget = -1;
        // The stored state is reused only while the coarse revision matches; otherwise a fresh
        // state keeps the deferred owners but clears both completion flags, so both coarse passes
        // rerun.
        CoarsePhaseState phaseState = coarsePhaseState(targetCount);
        CoarsePhaseGuard guard = new CoarsePhaseGuard(targetCount, phaseState);
        // The witness is retried on every call until the primary pass has been recorded complete.
        if (!phaseState.primaryComplete) {
            SearchResult<R> witnessResult = searchPrimaryCoarseWitness(targetCount, guard);
            if (witnessResult != null) {
                lastReturnedCoarseTarget = targetCount;
                return witnessResult;
            }
            // Slots past the current ordinal hold -1, so the authority can tell filled positions
            // from unfilled ones.
            int[] selected = new int[targetCount];
            Arrays.fill(selected, -1);
            SearchResult<R> primaryResult = searchBandOrdinal(
                    0,
                    targetCount,
                    targetCount,
                    selected,
                    TraversalPhase.PRIMARY_COARSE,
                    guard
            );
            // Throws if the coarse revision moved during the traversal, so a result found under a
            // changed revision is never returned.
            verifyCoarsePhaseRevision(guard);
            if (primaryResult != null) {
                lastReturnedCoarseTarget = targetCount;
                return primaryResult;
            }
            // Recorded only after an exhaustive primary pass found nothing, so later calls under
            // the same revision go straight to the all-coarse pass.
            completePrimaryCoarsePhase(guard);
        }
        if (!phaseState.allCoarseComplete) {
            int[] selected = new int[targetCount];
            Arrays.fill(selected, -1);
            SearchResult<R> allCoarseResult = searchBandOrdinal(
                    0,
                    targetCount,
                    targetCount,
                    selected,
                    TraversalPhase.ALL_COARSE,
                    guard
            );
            verifyCoarsePhaseRevision(guard);
            if (allCoarseResult != null) {
                lastReturnedCoarseTarget = targetCount;
                return allCoarseResult;
            }
            // Completing this phase also opens every page deferred by coarse rejects, so the
            // following fine repair traversal sees those owners' fine children.
            completeAllCoarsePhase(guard);
        }
        // Passing the guard selects FINE_REPAIR ordering and keeps every step checking the coarse
        // revision.
        return searchMixedBand(targetCount, targetCount, guard);
    }

    /**
     * Tries the authority's offered full proposal directly, filling selected in ordinal order so
     * cheapCompatible sees the prefix. Each entry must name an in-range owner and pass the
     * cached-reject and cheap checks, and each costs one state from the shared budget. Any failed
     * check, a terminal conflict or an exact reject yields null, and the caller falls back to
     * traversal; an empty offer means no witness.
     */
    private SearchResult<R> searchPrimaryCoarseWitness(int targetCount, CoarsePhaseGuard coarseGuard) {
        verifyCoarsePhaseRevision(coarseGuard);
        // Cloned so later changes to the authority's array cannot alter the proposal under check.
        int[] offered = Objects.requireNonNull(authority.primaryCoarseWitness(targetCount), "primaryCoarseWitness").clone();
        if (offered.length == 0) {
            return null;
        }
        if (offered.length != targetCount) {
            throw new IllegalArgumentException("primaryCoarseWitness differs from its bound target");
        }
        int[] selected = new int[targetCount];
        Arrays.fill(selected, -1);
        for (int ordinal = 0; ordinal < targetCount; ++ordinal) {
            verifyCoarsePhaseRevision(coarseGuard);
            int candidateId = offered[ordinal];
            int owner = ownerIndex(candidateId);
            if (owner < 0 || owner >= ownerCount) {
                throw new IllegalArgumentException("primaryCoarseWitness contains an out-of-range owner " + owner);
            }
            if (statesVisited >= maximumStates) {
                throw unknown("state-budget", targetCount);
            }
            statesVisited += 1L;
            if (isCachedRejected(ordinal, candidateId, selected, ordinal, targetCount)
                    || !authority.cheapSupported(ordinal, candidateId)
                    || !authority.cheapCompatible(ordinal, candidateId, selected, ordinal)) {
                return null;
            }
            selected[ordinal] = candidateId;
        }
        int conflictDepth = authority.terminalConflictDepth(selected, targetCount);
        verifyCoarsePhaseRevision(coarseGuard);
        validateTerminalConflictDepth(conflictDepth, targetCount);
        // Any depth 0..targetCount-1 signals a conflict; only -1 means none.
        if (conflictDepth >= 0) {
            return null;
        }
        ++terminalProposals;
        try {
            // Passing true defers a rejected owner's page into the phase state instead of opening
            // it; the Backjump raised for that reject is absorbed here because no recursive frame
            // exists to receive it.
            return validateCompleteProposal(selected, targetCount, true, coarseGuard);
        } catch (Backjump rejectedWitness) {
            return null;
        }
    }

    /**
     * Looks for a proposal of any length within minimum..maximum, without coarse-phase guarding.
     */
    SearchResult<R> searchBand(int minimumTargetCount, int maximumTargetCount) {
        validateTargetBand(minimumTargetCount, maximumTargetCount);
        lastReturnedCoarseTarget = -1;
        return searchMixedBand(minimumTargetCount, maximumTargetCount, null);
    }

    /**
     * Restarts a full traversal each time one more owner page is activated, in expansion order.
     * Every restart counts against the same state budget. Exhaustion is reported only when no
     * unactivated owner remains in the expansion order and the last traversal opened no page.
     */
    private SearchResult<R> searchMixedBand(
            int minimumTargetCount,
            int maximumTargetCount,
            CoarsePhaseGuard coarseGuard
    ) {
        verifyCoarsePhaseRevision(coarseGuard);
        int[] expansionOwners = validatedOwnerOrder(
                authority.expansionOwnerOrder(maximumTargetCount),
                "expansionOwnerOrder"
        );
        // Activates a prefix of the expansion order; e.g. order [4,1,7] with 2 initial pages opens
        // owners 4 and 1.
        int initialPages = authority.initialOwnerPageCount(minimumTargetCount);
        if (initialPages < 0 || initialPages > expansionOwners.length) {
            throw new IllegalArgumentException("initialOwnerPageCount escaped expansionOwnerOrder: " + initialPages);
        }
        verifyCoarsePhaseRevision(coarseGuard);
        for (int index = 0; index < initialPages; ++index) {
            activateOwner(expansionOwners[index]);
        }
        int nextExpansionOwner = initialPages;
        // Each iteration restarts from ordinal 0 with a fresh selection, while cached rejects and
        // opened pages from earlier iterations carry over.
        while (true) {
            int activatedBeforeTraversal = activatedOwnerPageCount;
            int[] selected = new int[maximumTargetCount];
            Arrays.fill(selected, -1);
            // MIXED_FINE applies to plain band searches; FINE_REPAIR, used after the coarse
            // phases, makes the cursor offer fine children before centers.
            SearchResult<R> result = searchBandOrdinal(
                    0,
                    minimumTargetCount,
                    maximumTargetCount,
                    selected,
                    coarseGuard == null ? TraversalPhase.MIXED_FINE : TraversalPhase.FINE_REPAIR,
                    coarseGuard
            );
            if (result != null) {
                return result;
            }
            // Skips owners already open, whether opened by the initial prefix, by rejects during
            // traversal, or by completion of the all-coarse phase.
            while (nextExpansionOwner < expansionOwners.length
                    && activatedOwnerPages[expansionOwners[nextExpansionOwner]]) {
                ++nextExpansionOwner;
            }
            if (nextExpansionOwner >= expansionOwners.length) {
                // A page opened by a reject during this traversal may lie behind a cursor that had
                // already passed it, so exhaustion needs one more traversal that opens no page.
                if (activatedOwnerPageCount != activatedBeforeTraversal) {
                    continue;
                }
                String exhaustedTarget = minimumTargetCount == maximumTargetCount
                        ? "targetCount=" + minimumTargetCount
                        : "targetBand=" + minimumTargetCount + ".." + maximumTargetCount;
                throw new CompleteSearchExhaustedException(
                        "LAZY_C3_COMPLETE_CANDIDATE_EXHAUSTION:" + exhaustedTarget
                );
            }
            verifyCoarsePhaseRevision(coarseGuard);
            // Opens exactly one more page per failed traversal, then loops back to traverse again.
            activateOwner(expansionOwners[nextExpansionOwner++]);
        }
    }

    /**
     * Both bounds are counts in 1..maximumTargets with minimum not above maximum; e.g. with
     * maximumTargets 4 the band 2..4 passes, while 0..2 and 3..2 throw.
     */
    private void validateTargetBand(int minimumTargetCount, int maximumTargetCount) {
        if (minimumTargetCount <= 0 || minimumTargetCount > maximumTargets) {
            throw new IllegalArgumentException("minimumTargetCount must be in 1.." + maximumTargets);
        }
        if (maximumTargetCount < minimumTargetCount || maximumTargetCount > maximumTargets) {
            throw new IllegalArgumentException("maximumTargetCount must be in minimumTargetCount.." + maximumTargets);
        }
    }

    private CoarsePhaseState coarsePhaseState(int targetCount) {
        long currentRevision = authority.coarsePhaseRevision();
        CoarsePhaseState existing = coarsePhaseStates.get(targetCount);
        if (existing != null && existing.revision == currentRevision) {
            return existing;
        }
        BitSet deferredOwners = existing == null
                ? new BitSet(ownerCount)
                : (BitSet) existing.deferredOwnerPages.clone();
        CoarsePhaseState replacement = new CoarsePhaseState(currentRevision, deferredOwners);
        coarsePhaseStates.put(targetCount, replacement);
        return replacement;
    }

    /**
     * A null guard, as in plain band searches, skips the check. On a revision change the stored
     * state for the guard's target is replaced by one that keeps the deferred owners but has both
     * completion flags false, and then PlanningUnknownException is thrown, so a later search for
     * that target reruns both coarse passes under the new revision.
     */
    private void verifyCoarsePhaseRevision(CoarsePhaseGuard guard) {
        if (guard == null) {
            return;
        }
        long currentRevision = authority.coarsePhaseRevision();
        if (currentRevision == guard.state.revision) {
            return;
        }
        CoarsePhaseState replacement = new CoarsePhaseState(
                currentRevision,
                (BitSet) guard.state.deferredOwnerPages.clone()
        );
        coarsePhaseStates.put(guard.targetCount, replacement);
        throw unknown(
                "coarse-phase-revision-changed:expected=" + guard.state.revision
                        + ",actual=" + currentRevision,
                guard.targetCount
        );
    }

    private void completePrimaryCoarsePhase(CoarsePhaseGuard guard) {
        verifyCoarsePhaseRevision(guard);
        guard.state.primaryComplete = true;
    }

    /**
     * The primary pass must finish first; deferred owners whose pages are already open are not
     * counted twice, because activateOwner ignores them.
     */
    private void completeAllCoarsePhase(CoarsePhaseGuard guard) {
        verifyCoarsePhaseRevision(guard);
        if (!guard.state.primaryComplete) {
            throw new IllegalStateException("all-coarse phase cannot complete before its primary fast pass");
        }
        guard.state.allCoarseComplete = true;
        for (int owner = guard.state.deferredOwnerPages.nextSetBit(0);
                owner >= 0;
                owner = guard.state.deferredOwnerPages.nextSetBit(owner + 1)) {
            activateOwner(owner);
        }
        // Cleared so a state built later by a revision change does not carry these already-opened
        // owners forward again.
        guard.state.deferredOwnerPages.clear();
    }

    /**
     * Records a caller-proven reject under context key 0, which matches only lookups whose
     * authority context key is also 0, as the default exactContextKey returns.
     */
    void rejectSelected(int ordinal, int candidateId, String proof) {
        rejectSelected(ordinal, candidateId, 0L, proof);
    }

    /**
     * The key is derived from the whole proposal the candidate appeared in, so the reject applies
     * only where the authority computes the same key; complete must have length targetCount and
     * hold candidateId at ordinal.
     */
    void rejectSelected(int ordinal, int candidateId, int[] complete, int targetCount, String proof) {
        if (complete == null || complete.length != targetCount || targetCount < 1 || targetCount > maximumTargets) {
            throw new IllegalArgumentException("contextual selected reject requires its complete proposal");
        }
        if (ordinal < 0 || ordinal >= targetCount || complete[ordinal] != candidateId) {
            throw new IllegalArgumentException("contextual selected reject requires its complete proposal");
        }
        long exactContextKey = authority.exactContextKey(ordinal, candidateId, complete, targetCount, targetCount);
        rejectSelected(ordinal, candidateId, exactContextKey, proof);
    }

    /**
     * The reject carries the current revision, but lookups honor cached rejects at any revision,
     * so it stays effective until evicted.
     */
    private void rejectSelected(int ordinal, int candidateId, long exactContextKey, String proof) {
        if (ordinal < 0 || ordinal >= maximumTargets) {
            throw new IllegalArgumentException("ordinal must be in 0.." + (maximumTargets - 1));
        }
        validateCandidateId(candidateId);
        String stableProof = requireNonBlank(proof, "proof");
        putCache(
                new CacheKey(planningInputsHash, ordinal, candidateId, exactContextKey),
                CachedDecision.rejected(authority.revision(), stableProof)
        );
        // After a result from a coarse phase, the owner's page is deferred into that target's
        // phase state and opened only when the all-coarse phase completes; otherwise it opens at
        // once.
        if (authority.coarseTerminalPhaseRequired() && lastReturnedCoarseTarget >= 0) {
            coarsePhaseState(lastReturnedCoarseTarget).deferredOwnerPages.set(ownerIndex(candidateId));
            return;
        }
        activateOwner(ownerIndex(candidateId));
    }

    /**
     * Counters are cumulative over the instance, while cacheEntries is the cache's size at the
     * moment of the call.
     */
    Diagnostics diagnostics() {
        return new Diagnostics(
                statesVisited,
                exactCalls,
                terminalProposals,
                cacheHits,
                cacheMisses,
                cacheEvictions,
                exactCache.size(),
                activatedOwnerPageCount,
                materializedChildren
        );
    }

    /**
     * Owners are listed in ascending index order, not activation order.
     */
    int[] activatedOwnerIndexes() {
        int[] result = new int[activatedOwnerPageCount];
        int output = 0;
        for (int owner = 0; owner < activatedOwnerPages.length; ++owner) {
            if (activatedOwnerPages[owner]) {
                result[output++] = owner;
            }
        }
        // A mismatch means the counter and the page flags disagree, which activateOwner alone is
        // meant to keep in step.
        if (output != result.length) {
            throw new IllegalStateException("lazy C3 activated-owner count drifted from its page authority");
        }
        return result;
    }

    /**
     * Packs the owner above the eight child bits; e.g. owner 3 with child 5 gives 3 * 256 + 5 =
     * 773.
     */
    static int candidateId(int ownerIndex, int childIndex) {
        if (ownerIndex < 0 || ownerIndex > MAXIMUM_OWNER_INDEX) {
            throw new IllegalArgumentException("ownerIndex must be in 0..8388607");
        }
        if (childIndex < 0 || childIndex >= CHILD_COUNT) {
            throw new IllegalArgumentException("childIndex must be in 0..255");
        }
        return (ownerIndex << CHILD_BITS) | childIndex;
    }

    /**
     * The unsigned shift recovers the owner: 773 >>> 8 = 3.
     */
    static int ownerIndex(int candidateId) {
        if (candidateId < 0) {
            throw new IllegalArgumentException("candidateId must be non-negative");
        }
        return candidateId >>> CHILD_BITS;
    }

    /**
     * The mask keeps the low eight bits: 773 & 255 = 5.
     */
    static int childIndex(int candidateId) {
        if (candidateId < 0) {
            throw new IllegalArgumentException("candidateId must be non-negative");
        }
        return candidateId & CHILD_MASK;
    }

    private SearchResult<R> searchOrdinal(int ordinal, int targetCount, int[] selected) {
        int[] offeredOwners = authority.coarseCentersVisible() && !authority.finePagesBeforeCoarseCenters()
                ? authority.ownerOrder(ordinal, selected, ordinal)
                : authority.activatedOwnerOrder(ordinal, selected, ordinal, activatedOwnerIndexes());
        int[] owners = validatedOwnerOrder(offeredOwners, "ownerOrder");
        CandidateCursor cursor = new CandidateCursor(owners, ordinal, selected, ordinal);
        while (cursor.hasNext()) {
            if (statesVisited >= maximumStates) {
                throw unknown("state-budget", targetCount);
            }
            int candidateId = cursor.next();
            ++statesVisited;
            if (isCachedRejected(ordinal, candidateId, selected, ordinal, targetCount)
                    || !authority.cheapSupported(ordinal, candidateId)
                    || !authority.cheapCompatible(ordinal, candidateId, selected, ordinal)) {
                continue;
            }
            selected[ordinal] = candidateId;
            try {
                if (ordinal + 1 < targetCount) {
                    SearchResult<R> result = searchOrdinal(ordinal + 1, targetCount, selected);
                    if (result != null) {
                        return result;
                    }
                } else {
                    int conflictDepth = authority.terminalConflictDepth(selected, targetCount);
                    if (conflictDepth < -1 || conflictDepth >= targetCount) {
                        throw new IllegalStateException("terminalConflictDepth out of range: " + conflictDepth);
                    }
                    if (conflictDepth >= 0) {
                        throw new Backjump(conflictDepth);
                    }
                    ++terminalProposals;
                    return validateCompleteProposal(selected, targetCount);
                }
            } catch (Backjump backjump) {
                if (backjump.depth() < ordinal) {
                    throw backjump;
                }
                if (backjump.depth() > ordinal) {
                    throw new IllegalStateException(
                            "backjump skipped its target frame: target=" + backjump.depth() + ";frame=" + ordinal
                    );
                }
            } finally {
                selected[ordinal] = -1;
            }
        }
        return null;
    }

    /**
     * Band-aware recursive step for one ordinal. A prefix shorter than the minimum is always
     * extended; a longer one is checked by terminalConflictDepth and proposed if conflict-free,
     * otherwise extended until the maximum length, where the conflict becomes a Backjump. Example
     * with band 2..3: [a,b] conflicting at depth 0 is extended to [a,b,c]; if that conflicts at
     * depth 1, Backjump(1) unwinds to ordinal 1, which tries its next candidate.
     */
    private SearchResult<R> searchBandOrdinal(
            int ordinal,
            int minimumTargetCount,
            int maximumTargetCount,
            int[] selected,
            TraversalPhase traversalPhase,
            CoarsePhaseGuard coarseGuard
    ) {
        verifyCoarsePhaseRevision(coarseGuard);
        // Coarse passes take orders that ignore activation, since they visit only coarse children;
        // fine traversals use either the full order or the order filtered to activated owners,
        // depending on whether coarse centers come first.
        int[] owners = validatedOwnerOrder(
                switch (traversalPhase) {
                    case PRIMARY_COARSE -> authority.primaryCoarseOwnerOrder(ordinal, selected, ordinal);
                    case ALL_COARSE -> authority.ownerOrder(ordinal, selected, ordinal);
                    case MIXED_FINE, FINE_REPAIR -> authority.coarseCentersVisible() && !authority.finePagesBeforeCoarseCenters()
                            ? authority.ownerOrder(ordinal, selected, ordinal)
                            : authority.activatedOwnerOrder(ordinal, selected, ordinal, activatedOwnerIndexes());
                },
                "ownerOrder"
        );
        // Checked again because the owner-order call itself may coincide with a revision change.
        verifyCoarsePhaseRevision(coarseGuard);
        // Coarse passes use a coarse-only cursor; FINE_REPAIR forces fine children ahead of
        // centers.
        CandidateCursor cursor = new CandidateCursor(
                owners,
                ordinal,
                selected,
                ordinal,
                traversalPhase == TraversalPhase.PRIMARY_COARSE || traversalPhase == TraversalPhase.ALL_COARSE,
                traversalPhase == TraversalPhase.FINE_REPAIR
        );
        while (cursor.hasNext()) {
            verifyCoarsePhaseRevision(coarseGuard);
            // The budget is checked before taking a candidate, so statesVisited never exceeds
            // maximumStates; the message reports maximumTargetCount as its target.
            if (statesVisited >= maximumStates) {
                throw unknown("state-budget", maximumTargetCount);
            }
            int candidateId = cursor.next();
            ++statesVisited;
            // The cache check uses the prefix up to this ordinal as context, not a complete
            // proposal.
            if (isCachedRejected(ordinal, candidateId, selected, ordinal, maximumTargetCount)) {
                // In coarse passes a cached reject defers the owner's page instead of opening it,
                // so its fine children appear only after the all-coarse phase.
                if (traversalPhase == TraversalPhase.PRIMARY_COARSE || traversalPhase == TraversalPhase.ALL_COARSE) {
                    coarseGuard.state.deferredOwnerPages.set(ownerIndex(candidateId));
                }
                continue;
            }
            if (!authority.cheapSupported(ordinal, candidateId)
                    || !authority.cheapCompatible(ordinal, candidateId, selected, ordinal)) {
                continue;
            }
            selected[ordinal] = candidateId;
            try {
                int selectedCount = ordinal + 1;
                // A prefix below the minimum cannot be proposed, so it is only extended; the
                // continue below still runs the finally block that clears this slot.
                if (selectedCount < minimumTargetCount) {
                    SearchResult<R> result = searchBandOrdinal(
                            selectedCount,
                            minimumTargetCount,
                            maximumTargetCount,
                            selected,
                            traversalPhase,
                            coarseGuard
                    );
                    if (result != null) {
                        return result;
                    }
                    continue;
                }
                // A trimmed copy, so the authority and the result see exactly the chosen prefix
                // without trailing -1 slots.
                int[] complete = Arrays.copyOf(selected, selectedCount);
                int conflictDepth = authority.terminalConflictDepth(complete, selectedCount);
                verifyCoarsePhaseRevision(coarseGuard);
                validateTerminalConflictDepth(conflictDepth, selectedCount);
                if (conflictDepth < 0) {
                    ++terminalProposals;
                    return validateCompleteProposal(
                            complete,
                            selectedCount,
                            traversalPhase == TraversalPhase.PRIMARY_COARSE
                                    || traversalPhase == TraversalPhase.ALL_COARSE,
                            coarseGuard
                    );
                }
                // A conflicting prefix shorter than the maximum is not abandoned, because a longer
                // proposal may avoid the conflict.
                if (selectedCount < maximumTargetCount) {
                    SearchResult<R> result = searchBandOrdinal(
                            selectedCount,
                            minimumTargetCount,
                            maximumTargetCount,
                            selected,
                            traversalPhase,
                            coarseGuard
                    );
                    if (result != null) {
                        return result;
                    }
                    continue;
                }
                // This backjump is reached only for a full-length proposal, so its conflict depth
                // holds for every choice made after that depth.
                throw new Backjump(conflictDepth);
            } catch (Backjump backjump) {
                // A backjump aimed at an earlier ordinal passes upward; one aimed at this ordinal
                // is absorbed and the loop tries this ordinal's next candidate; a depth beyond
                // this frame cannot be honored.
                if (backjump.depth() < ordinal) {
                    throw backjump;
                }
                if (backjump.depth() > ordinal) {
                    throw new IllegalStateException(
                            "backjump skipped its target frame: target=" + backjump.depth() + ";frame=" + ordinal
                    );
                }
            } finally {
                // Runs on every exit, including continue, return and exceptions, so parent frames
                // and the authority never see a stale choice.
                selected[ordinal] = -1;
            }
        }
        return null;
    }

    /**
     * The phase chooses the owner-order source and the cursor mode, and whether exact rejects
     * defer or open owner pages.
     */
    private enum TraversalPhase {
        PRIMARY_COARSE,
        ALL_COARSE,
        MIXED_FINE,
        FINE_REPAIR
    }

    /**
     * -1 means no conflict; 0..targetCount-1 names the ordinal a conflict goes back to.
     */
    private static void validateTerminalConflictDepth(int conflictDepth, int targetCount) {
        if (conflictDepth < -1 || conflictDepth >= targetCount) {
            throw new IllegalStateException("terminalConflictDepth out of range: " + conflictDepth);
        }
    }

    private SearchResult<R> validateCompleteProposal(int[] selected, int targetCount) {
        return validateCompleteProposal(selected, targetCount, false, null);
    }

    /**
     * Resolves ordinals in turn and stops at the first non-accept, which saves exact calls for
     * later ordinals. A reject opens or defers the owner's page and raises Backjump at that
     * ordinal, sending the search back to try its next candidate; an unknown aborts the whole
     * search as PlanningUnknownException. In the callers shown, deferral is requested only
     * together with a non-null guard.
     */
    private SearchResult<R> validateCompleteProposal(
            int[] selected,
            int targetCount,
            boolean deferOwnerActivation,
            CoarsePhaseGuard coarseGuard
    ) {
        ArrayList<R> receipts = new ArrayList<>(targetCount);
        for (int ordinal = 0; ordinal < targetCount; ++ordinal) {
            verifyCoarsePhaseRevision(coarseGuard);
            int candidateId = selected[ordinal];
            ExactDecision<R> decision = resolveExact(ordinal, candidateId, selected, targetCount, coarseGuard);
            verifyCoarsePhaseRevision(coarseGuard);
            switch (decision.status()) {
                case ACCEPT -> receipts.add(decision.receipt());
                case REJECT -> {
                    if (deferOwnerActivation) {
                        coarseGuard.state.deferredOwnerPages.set(ownerIndex(candidateId));
                    } else {
                        activateOwner(ownerIndex(candidateId));
                    }
                    throw new Backjump(ordinal);
                }
                case UNKNOWN -> throw unknown(decision.reason(), targetCount);
            }
        }
        // Receipts are in ordinal order, one per candidate.
        return new SearchResult<>(targetCount, selected, receipts);
    }

    /**
     * Cached rejects are returned at any revision, while cached accepts are reused only under the
     * current revision; e.g. an accept stored at revision 3 is recomputed at revision 4. A fresh
     * decision must report the revision read before the call, or the call fails: as unknown under
     * a coarse guard, as IllegalStateException otherwise. Unknown decisions are never cached.
     */
    private ExactDecision<R> resolveExact(
            int ordinal,
            int candidateId,
            int[] complete,
            int targetCount,
            CoarsePhaseGuard coarseGuard
    ) {
        long exactContextKey = authority.exactContextKey(ordinal, candidateId, complete, targetCount, targetCount);
        CacheKey key = new CacheKey(planningInputsHash, ordinal, candidateId, exactContextKey);
        long currentRevision = authority.revision();
        CachedDecision<R> cached = exactCache.get(key);
        if (cached != null && (cached.status() == Status.REJECT || cached.revision() == currentRevision)) {
            ++cacheHits;
            return cached.toDecision();
        }
        ++cacheMisses;
        // The exact-call budget is charged only on misses, so cache hits cost nothing.
        if (exactCalls >= maximumExactCalls) {
            throw unknown("exact-call-budget", targetCount);
        }
        ++exactCalls;
        ExactDecision<R> decision = Objects.requireNonNull(authority.exact(ordinal, candidateId, complete, targetCount), "authority exact decision");
        if (decision.revision() != currentRevision) {
            if (coarseGuard != null) {
                throw unknown(
                        "exact-authority-revision-changed:expected=" + currentRevision
                                + ",actual=" + decision.revision(),
                        targetCount
                );
            }
            throw new IllegalStateException(
                    "exact authority revision changed during call: expected=" + currentRevision
                            + ";actual=" + decision.revision()
            );
        }
        verifyCoarsePhaseRevision(coarseGuard);
        if (decision.status() == Status.ACCEPT) {
            ++exactAcceptsByOrdinal[ordinal];
        } else if (decision.status() == Status.REJECT) {
            ++exactRejectsByOrdinal[ordinal];
            // Math::addExact makes a count overflow throw instead of wrapping.
            exactRejectReasons.merge(decision.reason(), 1L, Math::addExact);
        }
        if (decision.status() != Status.UNKNOWN) {
            putCache(key, CachedDecision.from(decision));
        }
        return decision;
    }

    /**
     * Only a cached reject counts as a hit; an absent entry is not counted as a miss, so
     * cacheMisses reflects resolveExact alone. The context key is computed from the first
     * selectedDepth choices.
     */
    private boolean isCachedRejected(
            int ordinal,
            int candidateId,
            int[] selected,
            int selectedDepth,
            int targetCount
    ) {
        long exactContextKey = authority.exactContextKey(ordinal, candidateId, selected, selectedDepth, targetCount);
        CachedDecision<R> cached = exactCache.get(new CacheKey(planningInputsHash, ordinal, candidateId, exactContextKey));
        if (cached != null && cached.status() == Status.REJECT) {
            ++cacheHits;
            return true;
        }
        return false;
    }

    /**
     * When a new key would exceed capacity, the oldest inserted entry is evicted; replacing an
     * existing key neither evicts nor changes its position. E.g. with capacity 2 holding A then B,
     * inserting C drops A.
     */
    private void putCache(CacheKey key, CachedDecision<R> decision) {
        if (cacheCapacity == 0) {
            return;
        }
        if (!exactCache.containsKey(key) && exactCache.size() >= cacheCapacity) {
            Iterator<Map.Entry<CacheKey, CachedDecision<R>>> iterator = exactCache.entrySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                ++cacheEvictions;
            }
        }
        exactCache.put(key, decision);
    }

    /**
     * Returns a clone after checking that each owner lies in 0..ownerCount-1 and appears at most
     * once; an empty order is allowed and yields no candidates.
     */
    private int[] validatedOwnerOrder(int[] offered, String source) {
        Objects.requireNonNull(offered, source);
        int[] owners = offered.clone();
        boolean[] seen = new boolean[ownerCount];
        for (int owner : owners) {
            if (owner < 0 || owner >= ownerCount) {
                throw new IllegalArgumentException(source + " contains out-of-range owner " + owner);
            }
            if (seen[owner]) {
                throw new IllegalArgumentException(source + " contains duplicate owner " + owner);
            }
            seen[owner] = true;
        }
        return owners;
    }

    /**
     * Negative ids fail inside ownerIndex; ids whose owner is at or above ownerCount fail here.
     */
    private void validateCandidateId(int candidateId) {
        int owner = ownerIndex(candidateId);
        if (owner >= ownerCount) {
            throw new IllegalArgumentException("candidate owner is outside this search: " + owner);
        }
    }

    /**
     * Repeat calls are harmless, so the count grows only for newly opened owners.
     */
    private void activateOwner(int owner) {
        if (!activatedOwnerPages[owner]) {
            activatedOwnerPages[owner] = true;
            ++activatedOwnerPageCount;
        }
    }

    /**
     * The message carries budget usage and per-ordinal exact counts to show why planning stopped.
     */
    private PlanningUnknownException unknown(String reason, int targetCount) {
        return new PlanningUnknownException(
                "LAZY_C3_PLANNING_UNKNOWN:reason=" + requireNonBlank(reason, "reason")
                        + ";targetCount=" + targetCount
                        + ";states=" + statesVisited + "/" + maximumStates
                        + ";exactCalls=" + exactCalls + "/" + maximumExactCalls
                        + ";acceptsByOrdinal=" + Arrays.toString(exactAcceptsByOrdinal)
                        + ";rejectsByOrdinal=" + Arrays.toString(exactRejectsByOrdinal)
                        + ";rejectReasons=" + exactRejectReasons
        );
    }

    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    /**
     * Supplies orderings, cheap filters, conflict analysis and exact decisions. The defaults
     * describe visible coarse centers placed ahead of fine pages, no coarse terminal phase, no
     * witness, and no expansion order.
     */
    interface Authority<R> {
        int[] ownerOrder(int ordinal, int[] selected, int selectedDepth);

        /**
         * Empty by default, so a primary coarse pass visits no owner.
         */
        default int[] primaryCoarseOwnerOrder(int ordinal, int[] selected, int selectedDepth) {
            return new int[0];
        }

        /**
         * An empty array means no witness is offered.
         */
        default int[] primaryCoarseWitness(int targetCount) {
            return new int[0];
        }

        default boolean coarseCentersVisible() {
            return true;
        }

        default boolean finePagesBeforeCoarseCenters() {
            return false;
        }

        default boolean upstreamCoarsePhaseComplete() {
            return false;
        }

        default boolean coarseTerminalPhaseRequired() {
            return false;
        }

        /**
         * By default only the center child 0 is offered.
         */
        default int[] coarseChildOrder(int owner, int ordinal, int[] selected, int selectedDepth) {
            return new int[]{0};
        }

        /**
         * By default the coarse revision follows the exact revision.
         */
        default long coarsePhaseRevision() {
            return revision();
        }

        /**
         * A constant 0 makes every cache key context-free for a given ordinal and candidate.
         */
        default long exactContextKey(int ordinal, int candidateId, int[] selected, int selectedDepth, int targetCount) {
            return 0L;
        }

        /**
         * Keeps the full order's sequence but drops owners that are not active; e.g. full [5,2,9]
         * with activated [2,5] gives [5,2].
         */
        default int[] activatedOwnerOrder(int ordinal, int[] selected, int selectedDepth, int[] activatedOwners) {
            int[] full = ownerOrder(ordinal, selected, selectedDepth);
            BitSet active = new BitSet();
            for (int owner : activatedOwners) {
                active.set(owner);
            }
            IntArrayList filtered = new IntArrayList(activatedOwners.length);
            for (int owner : full) {
                if (active.get(owner)) {
                    filtered.add(owner);
                }
            }
            return filtered.toIntArray();
        }

        /**
         * An empty order means searchMixedBand opens no page by expansion, so only pages opened by
         * rejects can change a second traversal.
         */
        default int[] expansionOwnerOrder(int targetCount) {
            return new int[0];
        }

        default int initialOwnerPageCount(int targetCount) {
            return 0;
        }

        /**
         * Default is children 1..255 in ascending order, matching the size and range
         * validatedFineChildOrder demands.
         */
        default int[] fineChildOrder(int owner, int ordinal, int[] selected, int selectedDepth) {
            int[] order = new int[CHILD_COUNT - 1];
            for (int index = 0; index < order.length; ++index) {
                order[index] = index + 1;
            }
            return order;
        }

        boolean cheapSupported(int ordinal, int candidateId);

        boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth);

        /**
         * Must return -1 for no conflict or an ordinal in 0..targetCount-1; other values throw
         * IllegalStateException.
         */
        int terminalConflictDepth(int[] selected, int targetCount);

        /**
         * Compared with each fresh exact decision's revision and used to expire cached accepts.
         */
        long revision();

        ExactDecision<R> exact(int ordinal, int candidateId, int[] complete, int targetCount);
    }

    enum Status {
        ACCEPT,
        REJECT,
        UNKNOWN
    }

    /**
     * An accept carries a receipt and no reason; a reject or unknown carries a non-blank reason
     * and no receipt.
     */
    record ExactDecision<R>(Status status, long revision, R receipt, String reason) {
        ExactDecision {
            Objects.requireNonNull(status, "status");
            switch (status) {
                case ACCEPT -> {
                    Objects.requireNonNull(receipt, "receipt");
                    if (reason != null) {
                        throw new IllegalArgumentException("accepted decision must not carry a reason");
                    }
                }
                case REJECT, UNKNOWN -> {
                    if (receipt != null) {
                        throw new IllegalArgumentException(status + " decision must not carry a receipt");
                    }
                    requireNonBlank(reason, "reason");
                }
            }
        }

        static <R> ExactDecision<R> accept(long revision, R receipt) {
            return new ExactDecision<>(Status.ACCEPT, revision, receipt, null);
        }

        static <R> ExactDecision<R> reject(long revision, String reason) {
            return new ExactDecision<>(Status.REJECT, revision, null, reason);
        }

        static <R> ExactDecision<R> unknown(long revision, String reason) {
            return new ExactDecision<>(Status.UNKNOWN, revision, null, reason);
        }
    }

    /**
     * Defensive copies on the way in and out keep the result's ids fixed; List.copyOf also refuses
     * null receipts. Both lengths must equal targetCount.
     */
    record SearchResult<R>(int targetCount, int[] candidateIds, List<R> receipts) {
        SearchResult {
            if (targetCount <= 0) {
                throw new IllegalArgumentException("targetCount must be positive");
            }
            candidateIds = candidateIds.clone();
            receipts = List.copyOf(receipts);
            if (candidateIds.length != targetCount || receipts.size() != targetCount) {
                throw new IllegalArgumentException("result cardinality must equal targetCount");
            }
        }

        @Override
        public int[] candidateIds() {
            return candidateIds.clone();
        }
    }

    record Diagnostics(
            long statesVisited,
            long exactCalls,
            long terminalProposals,
            long cacheHits,
            long cacheMisses,
            long cacheEvictions,
            int cacheEntries,
            int activatedOwnerPages,
            long materializedChildren
    ) {
    }

    static final class PlanningUnknownException extends RuntimeException {
        PlanningUnknownException(String message) {
            super(message);
        }
    }

    /**
     * Raised only after a traversal that opens no page finds nothing, with no expansion owner left
     * to open.
     */
    static final class CompleteSearchExhaustedException extends RuntimeException {
        CompleteSearchExhaustedException(String message) {
            super(message);
        }
    }

    private record CacheKey(String planningInputsHash, int ordinal, int candidateId, long exactContextKey) {
    }

    private record CoarsePhaseGuard(int targetCount, CoarsePhaseState state) {
    }

    /**
     * Revision is fixed per state; the completion flags are only ever set, and the deferred set is
     * shared through the guard, so traversals record deferrals directly into it.
     */
    private static final class CoarsePhaseState {
        private final long revision;
        private final BitSet deferredOwnerPages;
        private boolean primaryComplete;
        private boolean allCoarseComplete;

        private CoarsePhaseState(long revision, BitSet deferredOwnerPages) {
            this.revision = revision;
            this.deferredOwnerPages = deferredOwnerPages;
        }
    }

    /**
     * Performs no validation of its own; toDecision goes through ExactDecision's constructor,
     * which rechecks the receipt and reason rules.
     */
    private record CachedDecision<R>(Status status, long revision, R receipt, String reason) {
        private static <R> CachedDecision<R> from(ExactDecision<R> decision) {
            return new CachedDecision<>(decision.status(), decision.revision(), decision.receipt(), decision.reason());
        }

        private static <R> CachedDecision<R> rejected(long revision, String reason) {
            return new CachedDecision<>(Status.REJECT, revision, null, reason);
        }

        private ExactDecision<R> toDecision() {
            return new ExactDecision<>(status, revision, receipt, reason);
        }
    }

    /**
     * Lazily yields candidate ids for one ordinal from an owner order, computing at most one id
     * ahead in prepared. In coarse-only mode it walks each owner's coarse child order regardless
     * of activation. Otherwise it yields every owner's center, unless coarse centers are
     * invisible, plus fine children of activated owners only, centers first unless fineFirst.
     * Activation is read when the fine walk reaches an owner, so a page opened after the walk
     * passed it shows only in the next traversal.
     */
    private final class CandidateCursor {
        private final int[] owners;
        private final int ordinal;
        private final int[] selected;
        private final int selectedDepth;
        private final boolean fineFirst;
        private final boolean coarseOnly;
        private int coarseIndex;
        private int coarseChildIndex;
        private int[] coarseChildren;
        private int fineOwnerIndex;
        private int fineChildIndex;
        private int[] fineChildren;
        private Integer prepared;

        private CandidateCursor(int[] owners, int ordinal, int[] selected, int selectedDepth) {
            this(owners, ordinal, selected, selectedDepth, false, false);
        }

        private CandidateCursor(
                int[] owners,
                int ordinal,
                int[] selected,
                int selectedDepth,
                boolean coarseOnly,
                boolean forceFineFirst
        ) {
            this.owners = owners;
            this.ordinal = ordinal;
            this.selected = selected;
            this.selectedDepth = selectedDepth;
            this.fineFirst = forceFineFirst || authority.finePagesBeforeCoarseCenters();
            this.coarseOnly = coarseOnly;
            // Starting the center index at the end suppresses every center candidate.
            if (!coarseOnly && !authority.coarseCentersVisible()) {
                coarseIndex = owners.length;
            }
        }

        private boolean hasNext() {
            if (prepared != null) {
                return true;
            }
            if (coarseOnly) {
                while (coarseIndex < owners.length) {
                    int owner = owners[coarseIndex];
                    if (coarseChildren == null) {
                        coarseChildren = validatedCoarseChildOrder(
                                authority.coarseChildOrder(owner, ordinal, selected, selectedDepth)
                        );
                    }
                    if (coarseChildIndex < coarseChildren.length) {
                        int child = coarseChildren[coarseChildIndex++];
                        prepared = candidateId(owner, child);
                        // Only nonzero children count as materialized; centers do not.
                        if (child != 0) {
                            ++materializedChildren;
                        }
                        return true;
                    }
                    ++coarseIndex;
                    coarseChildIndex = 0;
                    coarseChildren = null;
                }
                return false;
            }
            if (!fineFirst && coarseIndex < owners.length) {
                prepared = candidateId(owners[coarseIndex++], 0);
                return true;
            }
            while (fineOwnerIndex < owners.length) {
                int owner = owners[fineOwnerIndex];
                // Owners whose page is not active are skipped without asking the authority for a
                // child order.
                if (!activatedOwnerPages[owner]) {
                    ++fineOwnerIndex;
                    fineChildIndex = 0;
                    fineChildren = null;
                    continue;
                }
                if (fineChildren == null) {
                    fineChildren = validatedFineChildOrder(
                            authority.fineChildOrder(owner, ordinal, selected, selectedDepth)
                    );
                }
                if (fineChildIndex < fineChildren.length) {
                    prepared = candidateId(owner, fineChildren[fineChildIndex++]);
                    ++materializedChildren;
                    return true;
                }
                ++fineOwnerIndex;
                fineChildIndex = 0;
                fineChildren = null;
            }
            if (fineFirst && coarseIndex < owners.length) {
                prepared = candidateId(owners[coarseIndex++], 0);
                return true;
            }
            return false;
        }

        /**
         * Returns the lookahead prepared by hasNext and clears it, so the next call prepares a new
         * id.
         */
        private int next() {
            if (!hasNext()) {
                throw new IllegalStateException("candidate cursor exhausted");
            }
            int value = prepared;
            prepared = null;
            return value;
        }

        /**
         * Must be a permutation of 1..255: exactly 255 distinct values, none zero.
         */
        private int[] validatedFineChildOrder(int[] offered) {
            Objects.requireNonNull(offered, "fineChildOrder");
            if (offered.length != CHILD_COUNT - 1) {
                throw new IllegalArgumentException("fineChildOrder must contain exactly 255 children");
            }
            int[] result = offered.clone();
            BitSet seen = new BitSet(CHILD_COUNT);
            for (int child : result) {
                if (child <= 0 || child >= CHILD_COUNT || seen.get(child)) {
                    throw new IllegalArgumentException("fineChildOrder contains invalid child " + child);
                }
                seen.set(child);
            }
            return result;
        }

        /**
         * Allows up to 256 distinct children in 0..255, including the center 0; an empty order
         * simply skips that owner.
         */
        private int[] validatedCoarseChildOrder(int[] offered) {
            Objects.requireNonNull(offered, "coarseChildOrder");
            if (offered.length > CHILD_COUNT) {
                throw new IllegalArgumentException("coarseChildOrder exceeds 256 children");
            }
            int[] result = offered.clone();
            BitSet seen = new BitSet(CHILD_COUNT);
            for (int child : result) {
                if (child < 0 || child >= CHILD_COUNT || seen.get(child)) {
                    throw new IllegalArgumentException("coarseChildOrder contains invalid child " + child);
                }
                seen.set(child);
            }
            return result;
        }
    }

    /**
     * Control-flow exception without stack trace or suppression, so throwing it is cheap; depth
     * names the ordinal whose current choice must change.
     */
    private static final class Backjump extends RuntimeException {
        private final int depth;

        private Backjump(int depth) {
            super(null, null, false, false);
            this.depth = depth;
        }

        private int depth() {
            return depth;
        }
    }
}
