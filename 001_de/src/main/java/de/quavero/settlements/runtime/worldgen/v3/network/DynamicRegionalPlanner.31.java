package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class DynamicRegionalPlanner {

public enum FailureCode {
    DENSITY_CAP_INSUFFICIENT,
    INSUFFICIENT_USABLE_SITE_CANDIDATES,
    TRADER_ENVELOPE_SEPARATION,
    LOCAL_ENVELOPE_CERTIFICATION,
    REGIONAL_GRAPH_DISCONNECTED,
    REGIONAL_ROUTE_BUDGET_EXCEEDED
}

enum ExactPlacementFailureStage {
    /**
     * The serialized names appear verbatim in detail() strings, so renaming one changes the
     * diagnostic output.
     */
    NONE("none"),
    SPATIAL_FILTER("spatial_filter"),
    PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
    EXACT_LOCATION("exact_location"),
    SURFACE_PREFLIGHT("surface_preflight"),
    GATEWAY("gateway"),
    FINAL_ENVELOPE("final_envelope"),
    FLEET_TRADER("fleet_trader"),
    WORLD_COORDINATE("world_coordinate"),
    COVERAGE("coverage"),
    UNKNOWN("unknown");

    private final String serializedName;

    ExactPlacementFailureStage(String serializedName) {
        this.serializedName = serializedName;
    }

    String serializedName() {
        return serializedName;
    }
}

record ExactFailureWitness(
        long combination,
        int rank,
        int ordinal,
        RegionalSettlementPlan.Point anchor,
        String templateHash,
        ExactPlacementFailureStage stage,
        ExactPlacementFailureReason reason) {
    ExactFailureWitness {
        // -1 is allowed for rank and ordinal, and means "none" in detail(). A trader failure has
        // no rank, and a failure without evidence has neither.
        if (combination < 0L || rank < -1 || ordinal < -1) {
            throw new IllegalArgumentException("invalid exact failure witness index");
        }
        // Null or blank hashes become "unknown", so detail() always prints a value.
        templateHash = templateHash == null || templateHash.isBlank() ? "unknown" : templateHash;
        Objects.requireNonNull(stage, "exact failure witness stage");
        Objects.requireNonNull(reason, "exact failure witness reason");
        // A witness records a failure, so the NONE stage or reason is rejected.
        if (stage == ExactPlacementFailureStage.NONE || reason == ExactPlacementFailureReason.NONE) {
            throw new IllegalArgumentException("exact failure witness cannot be successful");
        }
    }

    /**
     * Copies the witness with every other field unchanged; only the combination number is
     * replaced.
     */
    ExactFailureWitness withCombination(long exactCombination) {
        return new ExactFailureWitness(
                exactCombination,
                rank,
                ordinal,
                anchor,
                templateHash,
                stage,
                reason);
    }

    String detail() {
        // Combination 0 is printed as "none". Combinations handed out by the trader accumulator
        // start at 1, so 0 is never one of them.
        return "combination=" + (combination == 0L ? "none" : combination)
                + ",rank=" + (rank < 0 ? "none" : rank)
                + ",ordinal=" + (ordinal < 0 ? "none" : ordinal)
                + ",anchor=" + (anchor == null ? "none" : anchor.x() + "," + anchor.z())
                + ",template_hash=" + templateHash
                + ",stage=" + stage.serializedName()
                + ",reason=" + reason.serializedName();
    }
}

/**
 * Frozen candidate-scan evidence for one non-trader settlement slot: how many
 * domain candidates were filtered spatially or attempted exactly, per-stage and
 * per-reason failure histograms, and the first recorded failure.
 */
static final class ExactNonTraderFailureEvidence {
    private static final ExactPlacementFailureStage[] STAGES = ExactPlacementFailureStage.values();
    private static final ExactPlacementFailureReason[] REASONS = ExactPlacementFailureReason.values();

    private final int ordinal;
    private final int domainCandidates;
    private final int spatiallyFilteredCandidates;
    private final int exactAttempts;
    private final long[] stageCounts;
    private final long[] reasonCounts;
    private final ExactFailureWitness firstCanonicalFailure;

    private ExactNonTraderFailureEvidence(
            int ordinal,
            int domainCandidates,
            int spatiallyFilteredCandidates,
            int exactAttempts,
            long[] stageCounts,
            long[] reasonCounts,
            ExactFailureWitness firstCanonicalFailure) {
        this.ordinal = ordinal;
        this.domainCandidates = domainCandidates;
        this.spatiallyFilteredCandidates = spatiallyFilteredCandidates;
        this.exactAttempts = exactAttempts;
        // The arrays are cloned so that later changes to the accumulator's counters do not alter
        // frozen evidence.
        this.stageCounts = stageCounts.clone();
        this.reasonCounts = reasonCounts.clone();
        this.firstCanonicalFailure = Objects.requireNonNull(
                firstCanonicalFailure,
                "first canonical exact-nontrader failure");
        // Every domain candidate must be counted exactly once, either as spatially filtered or as
        // an exact attempt. With 10 candidates, 7 filtered and 3 attempted pass; 7 and 2 throw.
        // Math.addExact throws on overflow instead of wrapping to a value that might happen to
        // match.
        if (ordinal < 0
                || domainCandidates < 1
                || spatiallyFilteredCandidates < 0
                || exactAttempts < 0
                || Math.addExact(spatiallyFilteredCandidates, exactAttempts)
                        != domainCandidates
                || this.stageCounts.length != STAGES.length
                || this.reasonCounts.length != REASONS.length
                || this.stageCounts[ExactPlacementFailureStage.NONE.ordinal()] != 0L
                || this.reasonCounts[ExactPlacementFailureReason.NONE.ordinal()] != 0L) {
            throw new IllegalArgumentException("invalid exact-nontrader failure evidence");
        }
    }

    int ordinal() {
        return ordinal;
    }

    int domainCandidates() {
        return domainCandidates;
    }

    int spatiallyFilteredCandidates() {
        return spatiallyFilteredCandidates;
    }

    int exactAttempts() {
        return exactAttempts;
    }

    long stageCount(ExactPlacementFailureStage stage) {
        return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
    }

    long reasonCount(ExactPlacementFailureReason reason) {
        return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
    }

    ExactFailureWitness firstCanonicalFailure() {
        return firstCanonicalFailure;
    }

    String detail() {
        return "ordinal=" + ordinal
                + ",domain=" + domainCandidates
                + ",spatial_filtered=" + spatiallyFilteredCandidates
                + ",exact_attempts=" + exactAttempts
                + ",stage_counts=" + stageHistogram(stageCounts)
                + ",reason_counts=" + reasonHistogram(reasonCounts)
                + ",first={" + firstCanonicalFailure.detail() + "}";
    }

    /**
     * Zero buckets are skipped and the others are joined with '|', for example
     * "spatial_filter:3|gateway:1". An all-zero histogram prints "none".
     */
    private static String stageHistogram(long[] counts) {
        StringBuilder detail = new StringBuilder();
        for (ExactPlacementFailureStage stage : STAGES) {
            long count = counts[stage.ordinal()];
            if (count == 0L) {
                continue;
            }
            if (!detail.isEmpty()) {
                detail.append('|');
            }
            detail.append(stage.serializedName()).append(':').append(count);
        }
        return detail.isEmpty() ? "none" : detail.toString();
    }

    private static String reasonHistogram(long[] counts) {
        StringBuilder detail = new StringBuilder();
        for (ExactPlacementFailureReason reason : REASONS) {
            long count = counts[reason.ordinal()];
            if (count == 0L) {
                continue;
            }
            if (!detail.isEmpty()) {
                detail.append('|');
            }
            detail.append(reason.serializedName()).append(':').append(count);
        }
        return detail.isEmpty() ? "none" : detail.toString();
    }
}

static final class ExactNonTraderFailureAccumulator {
    private final int ordinal;
    private final int domainCandidates;
    private final String templateHash;
    private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
    private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];

    private int spatiallyFilteredCandidates;
    private int exactAttempts;
    private ExactFailureWitness firstSpatialFailure;
    private ExactFailureWitness firstExactFailure;

    ExactNonTraderFailureAccumulator(int ordinal, int domainCandidates, String templateHash) {
        if (ordinal < 0 || domainCandidates < 1) {
            throw new IllegalArgumentException(
                    "exact-nontrader diagnostics need a non-empty candidate domain");
        }
        this.ordinal = ordinal;
        this.domainCandidates = domainCandidates;
        this.templateHash = templateHash == null || templateHash.isBlank()
                ? "unknown"
                : templateHash;
    }

    /**
     * A spatial conflict always counts as SPATIAL_FILTER / ENVELOPE_SEPARATION, and only the first
     * one becomes a witness. Its combination is 0 because no trader combination is known at this
     * level.
     */
    void recordSpatialConflict(int rank, RegionalSettlementPlan.Point anchor) {
        validateRank(rank);
        spatiallyFilteredCandidates = Math.incrementExact(spatiallyFilteredCandidates);
        increment(
                stageCounts,
                ExactPlacementFailureStage.SPATIAL_FILTER.ordinal());
        increment(
                reasonCounts,
                ExactPlacementFailureReason.ENVELOPE_SEPARATION.ordinal());
        // The null check on anchor runs only for the first conflict; later calls are counted
        // without it.
        if (firstSpatialFailure == null) {
            firstSpatialFailure = new ExactFailureWitness(
                    0L,
                    rank,
                    ordinal,
                    Objects.requireNonNull(anchor, "spatial candidate"),
                    templateHash,
                    ExactPlacementFailureStage.SPATIAL_FILTER,
                    ExactPlacementFailureReason.ENVELOPE_SEPARATION);
        }
    }

    void recordExactFailure(
            int rank,
            RegionalSettlementPlan.Point anchor,
            PlacementAttempt attempt) {
        validateRank(rank);
        Objects.requireNonNull(anchor, "exact candidate");
        Objects.requireNonNull(attempt, "exact placement attempt");
        // Only a failed attempt may be recorded. The first one recorded becomes the witness,
        // whatever its rank.
        if (attempt.placement() != null) {
            throw new IllegalArgumentException("successful placement is not failure evidence");
        }
        exactAttempts = Math.incrementExact(exactAttempts);
        increment(stageCounts, attempt.failureStage().ordinal());
        increment(reasonCounts, attempt.failureReason().ordinal());
        if (firstExactFailure == null) {
            firstExactFailure = new ExactFailureWitness(
                    0L,
                    rank,
                    ordinal,
                    anchor,
                    templateHash,
                    attempt.failureStage(),
                    attempt.failureReason());
        }
    }

    /**
     * freeze() is valid only after every candidate in the domain has been recorded. If nothing was
     * recorded it throws NullPointerException; if the counts do not add up to domainCandidates,
     * the evidence constructor throws.
     */
    ExactNonTraderFailureEvidence freeze() {
        // An exact failure takes precedence over a spatial one as the reported witness.
        ExactFailureWitness first = firstExactFailure != null
                ? firstExactFailure
                : firstSpatialFailure;
        return new ExactNonTraderFailureEvidence(
                ordinal,
                domainCandidates,
                spatiallyFilteredCandidates,
                exactAttempts,
                stageCounts,
                reasonCounts,
                Objects.requireNonNull(first, "exhausted nontrader scan has no evidence"));
    }

    private void validateRank(int rank) {
        // Rank must index into the candidate domain, in the range [0, domainCandidates).
        if (rank < 0 || rank >= domainCandidates) {
            throw new IllegalArgumentException(
                    "exact-nontrader failure rank escaped its candidate domain");
        }
    }
}

/**
 * Aggregate evidence for an exact trader-combination domain.  Every rejected
 * combination is counted either as a trader placement failure or as a
 * non-trader prefix failure, and the first recorded failure is kept as the
 * witness.
 */
static final class ExactTraderCombinationFailureAccumulator {
    private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
    private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];

    private long combinationsRejected;
    private long traderPlacementFailures;
    private long nonTraderPrefixFailures;
    private long otherFailures;
    private ExactFailureWitness firstCanonicalFailure;

    void recordTraderPlacementFailure(
            int ordinal,
            RegionalSettlementPlan.Point anchor,
            String templateHash,
            PlacementAttempt attempt) {
        Objects.requireNonNull(anchor, "trader failure anchor");
        Objects.requireNonNull(attempt, "trader placement failure");
        if (attempt.placement() != null) {
            throw new IllegalArgumentException("accepted trader is not failure evidence");
        }
        long combination = nextRejectedCombination();
        traderPlacementFailures = Math.incrementExact(traderPlacementFailures);
        increment(stageCounts, attempt.failureStage().ordinal());
        increment(reasonCounts, attempt.failureReason().ordinal());
        // A trader failure has no nontrader rank, so the witness stores -1.
        if (firstCanonicalFailure == null) {
            firstCanonicalFailure = new ExactFailureWitness(
                    combination,
                    -1,
                    ordinal,
                    anchor,
                    templateHash,
                    attempt.failureStage(),
                    attempt.failureReason());
        }
    }

    void recordNonTraderPrefixFailure(PlanningException failure) {
        Objects.requireNonNull(failure, "nontrader prefix failure");
        recordNonTraderPrefixFailure(
                failure.exactNonTraderFailureEvidence(),
                failure.code());
    }

    void recordNonTraderPrefixFailure(
            ExactNonTraderFailureEvidence evidence,
            FailureCode failureCode) {
        Objects.requireNonNull(failureCode, "nontrader prefix failure code");
        long combination = nextRejectedCombination();
        nonTraderPrefixFailures = Math.incrementExact(nonTraderPrefixFailures);
        // Without per-candidate evidence, the code can only classify the failure. A density-cap
        // failure maps to COVERAGE/DENSITY_CAP and anything else to UNKNOWN/UNKNOWN. These
        // failures are also counted in otherFailures, which is a subset of
        // nonTraderPrefixFailures.
        if (evidence == null) {
            ExactPlacementFailureStage stage = failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT
                    ? ExactPlacementFailureStage.COVERAGE
                    : ExactPlacementFailureStage.UNKNOWN;
            ExactPlacementFailureReason reason = failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT
                    ? ExactPlacementFailureReason.DENSITY_CAP
                    : ExactPlacementFailureReason.UNKNOWN;
            increment(stageCounts, stage.ordinal());
            increment(reasonCounts, reason.ordinal());
            otherFailures = Math.incrementExact(otherFailures);
            if (firstCanonicalFailure == null) {
                firstCanonicalFailure = new ExactFailureWitness(
                        combination,
                        -1,
                        -1,
                        null,
                        "unknown",
                        stage,
                        reason);
            }
            return;
        }
        // A merged evidence adds counts for all of its candidates. The stage and reason histograms
        // can therefore sum to more than combinationsRejected; one combination may carry many
        // candidate failures.
        mergeStageCounts(stageCounts, evidence);
        mergeReasonCounts(reasonCounts, evidence);
        if (firstCanonicalFailure == null) {
            // The nontrader witness has combination 0. It is renumbered here so it points to the
            // trader combination that was rejected.
            firstCanonicalFailure = evidence.firstCanonicalFailure()
                    .withCombination(combination);
        }
    }

    long combinationsRejected() {
        return combinationsRejected;
    }

    long traderPlacementFailures() {
        return traderPlacementFailures;
    }

    long nonTraderPrefixFailures() {
        return nonTraderPrefixFailures;
    }

    long stageCount(ExactPlacementFailureStage stage) {
        return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
    }

    long reasonCount(ExactPlacementFailureReason reason) {
        return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
    }

    ExactFailureWitness firstCanonicalFailure() {
        return firstCanonicalFailure;
    }

    /**
     * Every recorded failure, of either kind, uses exactly one combination number. Equality
     * therefore means every checked combination has a recorded rejection; a negative count is
     * never accounted for.
     */
    boolean accountsFor(long exactCheckedCombinations) {
        return exactCheckedCombinations >= 0L
                && combinationsRejected == exactCheckedCombinations;
    }

    String detail() {
        return "combinations_rejected=" + combinationsRejected
                + ",trader_placement_failures=" + traderPlacementFailures
                + ",nontrader_prefix_failures=" + nonTraderPrefixFailures
                + ",other_failures=" + otherFailures
                + ",stage_counts=" + ExactNonTraderFailureEvidence.stageHistogram(stageCounts)
                + ",reason_counts=" + ExactNonTraderFailureEvidence.reasonHistogram(reasonCounts)
                + ",first={"
                + (firstCanonicalFailure == null ? "none" : firstCanonicalFailure.detail())
                + "}";
    }

    /**
     * Combination numbers start at 1 because the counter is incremented before it is returned.
     * That keeps 0 free to mean "none" in ExactFailureWitness.detail().
     */
    private long nextRejectedCombination() {
        combinationsRejected = Math.incrementExact(combinationsRejected);
        return combinationsRejected;
    }
}

    private static void increment(long[] counts, int index) {
        // incrementExact makes a counter overflow throw instead of silently wrapping to a negative
        // count.
        counts[index] = Math.incrementExact(counts[index]);
    }

    private static void mergeStageCounts(long[] target, ExactNonTraderFailureEvidence source) {
        // Guards against a target array sized for a different enum than the one being iterated.
        if (target.length != ExactPlacementFailureStage.values().length) {
            throw new IllegalArgumentException("failure-stage histogram shape changed");
        }
        for (ExactPlacementFailureStage stage : ExactPlacementFailureStage.values()) {
            target[stage.ordinal()] = Math.addExact(target[stage.ordinal()], source.stageCount(stage));
        }
    }

    private static void mergeReasonCounts(long[] target, ExactNonTraderFailureEvidence source) {
        if (target.length != ExactPlacementFailureReason.values().length) {
            throw new IllegalArgumentException("failure-reason histogram shape changed");
        }
        for (ExactPlacementFailureReason reason : ExactPlacementFailureReason.values()) {
            target[reason.ordinal()] = Math.addExact(target[reason.ordinal()], source.reasonCount(reason));
        }
    }

    /**
     * Bounded fine-placement memo: an open-addressing table with linear probing,
     * keyed by non-zero longs, that stores each placement attempt together with
     * the routing-authority revision it was stamped with.  A hard entry cap keeps
     * the table at most half full.
     */
    static final class FinePlacementCache {
        private final long[] keys;
        private final PlacementAttempt[] attempts;
        private final long[] routingAuthorityRevisions;
        private final int maximumEntries;
        private int size;

        FinePlacementCache(int capacity) {
            // The default cap is half the capacity; for example, capacity 1024 allows 512 entries.
            this(capacity, capacity / 2);
        }

        /**
         * Zero marks an empty slot, so keys must be non-zero. Capacity must be a power of two so
         * that masking with capacity - 1 stands in for modulo: capacity 8 masks with 7. Capping
         * entries at capacity / 2 leaves at least one empty slot, which every probe loop needs in
         * order to stop.
         */
        FinePlacementCache(int capacity, int maximumEntries) {
            if (capacity < 2 || Integer.bitCount(capacity) != 1
                    || maximumEntries < 1 || maximumEntries > capacity / 2) {
                throw new IllegalArgumentException(
                        "fine placement cache needs a power-of-two table at <=0.5 load");
            }
            keys = new long[capacity];
            attempts = new PlacementAttempt[capacity];
            routingAuthorityRevisions = new long[capacity];
            this.maximumEntries = maximumEntries;
        }

        /**
         * Returns null for an absent key, whereas routingAuthorityRevision() and restamp() throw.
         */
        PlacementAttempt get(long key) {
            requireKey(key);
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return attempts[slot];
                }
            }
            return null;
        }

        void put(long key, PlacementAttempt attempt) {
            // An entry stored without a revision is stamped with revision 0.
            put(key, attempt, 0L);
        }

        void put(long key, PlacementAttempt attempt, long routingAuthorityRevision) {
            requireKey(key);
            requireRevision(routingAuthorityRevision);
            int slot = slot(key);
            // Entries are never removed one at a time (only clear() empties the table), so a probe
            // chain is never broken and a key is either on its chain or absent.
            while (keys[slot] != 0L && keys[slot] != key) {
                slot = (slot + 1) & (keys.length - 1);
            }
            // Only a new key counts against the cap; overwriting a key already present always
            // succeeds, even when the table is full.
            if (keys[slot] == 0L) {
                if (size >= maximumEntries) {
                    throw new IllegalStateException(
                            "C3 fine placement memo exceeded its exact-evaluation authority");
                }
                keys[slot] = key;
                size++;
            }
            attempts[slot] = Objects.requireNonNull(attempt, "fine placement attempt");
            routingAuthorityRevisions[slot] = routingAuthorityRevision;
        }

        long routingAuthorityRevision(long key) {
            requireKey(key);
            for (int slot = slot(key);
                    keys[slot] != 0L;
                    slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return routingAuthorityRevisions[slot];
                }
            }
            throw new IllegalArgumentException("fine placement cache revision key is absent");
        }

        void restamp(long key, long routingAuthorityRevision) {
            requireRevision(routingAuthorityRevision);
            // No requireKey() check here: a zero key never matches a stored key, so it reaches an
            // empty slot and throws the "absent" exception.
            for (int slot = slot(key);
                    keys[slot] != 0L;
                    slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    routingAuthorityRevisions[slot] = routingAuthorityRevision;
                    return;
                }
            }
            throw new IllegalArgumentException("fine placement cache restamp key is absent");
        }

        void clear() {
            // All three arrays are reset so no attempt object outlives the clear and no old
            // revision remains on a reused slot.
            Arrays.fill(keys, 0L);
            Arrays.fill(attempts, null);
            Arrays.fill(routingAuthorityRevisions, 0L);
            size = 0;
        }

        int slot(long key) {
            // The key is mixed and masked to pick its starting slot, which then needs only the low
            // bits.
            return ((int) mix64(key)) & (keys.length - 1);
        }

        int capacity() {
            return keys.length;
        }

        int size() {
            return size;
        }

        private static void requireKey(long key) {
            if (key == 0L) {
                throw new IllegalArgumentException("fine placement cache key must be non-zero");
            }
        }

        private static void requireRevision(long routingAuthorityRevision) {
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException(
                        "fine placement cache routing-authority revision is negative");
            }
        }
    }

    enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /**
     * Decides what to do with a memo entry stamped under an older or equal
     * routing-authority revision.  Rejections and entries stamped with the
     * current revision are reused directly; an accepted entry from an older
     * revision is restamped if the current authority still allows it and
     * rejected otherwise.
     */
    static RoutingAuthorityCacheDecision routingAuthorityCacheDecision(
            boolean accepted,
            long stampedRevision,
            long currentRevision,
            BooleanSupplier currentAuthorityAllowsValue) {
        // Revisions may only stay the same or grow; a stamp newer than the current revision is an
        // error, not a cache miss.
        if (stampedRevision < 0L || currentRevision < stampedRevision) {
            throw new IllegalArgumentException(
                    "routing-authority cache revisions must be monotone");
        }
        Objects.requireNonNull(
                currentAuthorityAllowsValue,
                "routing-authority value recheck");
        // The supplier is evaluated only for an accepted entry from an older revision; rejections
        // and current-revision entries never run the recheck.
        if (!accepted || stampedRevision == currentRevision) {
            return RoutingAuthorityCacheDecision.REUSE;
        }
        return currentAuthorityAllowsValue.getAsBoolean()
                ? RoutingAuthorityCacheDecision.RESTAMP
                : RoutingAuthorityCacheDecision.REJECT;
    }

}
