package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    interface FineCspShellStage {
        void append(int shellIndex, int physicalCapacity, int candidate);
        int size();
        int candidate(int index);
        void rank(int index, int secondaryKey, long stablePoint);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();
        LocalPlaceEnvelope envelopeAtDepth(int depth);
        int candidateX(int candidateIndex);
        int candidateZ(int candidateIndex);
        void requireExactPlacement(int[] candidates, int requiredDecisions);
        long selectedPrefixRevision(int[] candidates, int requiredDecisions);
    }

    record C3Coverage(
            int maximumDistanceBlocks,
            RegionalSettlementPlan.Point farthest) {
    }

    /**
     * A complete band holds 7 to 15 placements. List.copyOf makes the list unmodifiable and
     * rejects null elements.
     */
    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7
                    || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }

        /**
         * Shell index -1 means no shell was found, and then stagedCount must also be -1. A
         * stagedCount of -1 otherwise means nothing was staged.
         */
        FineCspShellCursor {
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                    || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    /**
     * The per-depth arrays are indexed by search depth. traderIndexByDepth is negative for depths
     * that use directory shells instead of a trader sequence.
     */
    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMaximumTargetCount;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] traderIndexByDepth;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private int[] coverageFailureCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final long[] stagedReachabilityKeys;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        /**
         * One reused visitor per search. begin() and finish() bracket each group, and abort()
         * resets it on failure.
         */
        private final class FineStagedGroupSink implements FinePrimaryGroupCandidateSink {
            private boolean active;
            private int depth;
            private int shell;
            private int physicalSize;
            private int[] selectedCandidates;
            private int selectedDepth;
            private boolean geometryDomainPrepared;
            private FineCspShellStage stage;
            private FineCspWorkCharger work;
            private long geometryConflictUnion;
            private boolean geometryGroupChecked;
            private boolean geometryGroupClear;

            private void begin(
                    int depth,
                    int shell,
                    int checkedPhysicalSize,
                    int[] selectedCandidates,
                    int selectedDepth,
                    boolean geometryDomainPrepared,
                    FineCspShellStage stage,
                    FineCspWorkCharger work) {
                // The sink is a single reused instance. A second begin() before finish() or
                // abort() would mix two groups' state, so it is rejected.
                if (this.active) {
                    throw new IllegalStateException("C3 fine staged group visitor overlapped");
                }
                this.active = true;
                this.depth = depth;
                this.shell = shell;
                this.physicalSize = checkedPhysicalSize;
                this.selectedCandidates = selectedCandidates;
                this.selectedDepth = selectedDepth;
                this.geometryDomainPrepared = geometryDomainPrepared;
                this.stage = stage;
                this.work = work;
                this.geometryConflictUnion = 0L;
                this.geometryGroupChecked = false;
                this.geometryGroupClear = false;
            }

            @Override
            public void accept(int candidate) {
                if (!this.active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                long conflicts;
                // Without a prepared geometry domain, every candidate is tested directly against
                // the selected prefix, with no group shortcut.
                if (!this.geometryDomainPrepared) {
                    conflicts = fineGeometryConflictMask(
                            this.depth,
                            candidate,
                            this.selectedCandidates,
                            this.selectedDepth,
                            this.work);
                } else if (this.geometryGroupClear) {
                    conflicts = 0L;
                } else if (!this.geometryGroupChecked) {
                    conflicts = geometryDomains.conflictCauseOrClearGroup(
                            this.depth,
                            candidate,
                            this.work);
                    this.geometryGroupChecked = true;
                    // A result of -1L means the whole group is free of geometry conflicts. Every
                    // later candidate in the same group then skips the check entirely. Only the
                    // first candidate of a group pays for this group-level test.
                    if (conflicts == -1L) {
                        this.geometryGroupClear = true;
                        conflicts = 0L;
                    }
                } else {
                    // After a group test that did not clear the group, each remaining candidate is
                    // checked on its own against the prepared domain.
                    conflicts = geometryDomainConflict(this.depth, candidate, this.work);
                }
                // A conflicting candidate is recorded in the arena and in the union returned by
                // finish(), and is never staged.
                if (conflicts != 0L) {
                    arena.addConflict(this.depth, conflicts);
                    this.geometryConflictUnion |= conflicts;
                    return;
                }
                this.stage.append(this.shell, this.physicalSize, candidate);
            }

            private long finish() {
                if (!this.active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                // The union is read before clear() resets it to zero.
                long conflicts = this.geometryConflictUnion;
                clear();
                return conflicts;
            }

            private void abort() {
                if (this.active) {
                    clear();
                }
            }

            private void clear() {
                this.active = false;
                this.selectedCandidates = null;
                this.stage = null;
                this.work = null;
                this.geometryConflictUnion = 0L;
                this.geometryGroupChecked = false;
                this.geometryGroupClear = false;
            }
        }

        private FineCspShellCursor stageNextSupportedShell(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspShellStage stage,
                FineCspWorkCharger work) {
            // The key for this depth is reset before staging. An earlier shell's reachability key
            // then cannot survive a call that stages nothing or runs without the reachability
            // filter.
            this.stagedReachabilityKeys[depth] = 0L;
            // Prefix preparation is attempted only when geometry domains exist. If it returns
            // false, candidates fall back to per-candidate conflict masks.
            boolean geometryDomainPrepared = this.geometryDomains != null
                    && this.geometryDomains.preparePrefix(
                    selectedCandidates,
                    selectedDepth,
                    this.arena.selectedPrefixRevision(selectedCandidates, selectedDepth),
                    work);
            return stageNextSupportedShellAfterGeometryPreparation(
                    depth,
                    shellIndex,
                    selectedCandidates,
                    selectedDepth,
                    checkedPhysicalSize,
                    stage,
                    work,
                    geometryDomainPrepared);
        }

        private FineCspShellCursor stageNextSupportedShellAfterPreparedForward(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspShellStage stage,
                FineCspWorkCharger work) {
            // Same reset as in stageNextSupportedShell, for the same reason.
            this.stagedReachabilityKeys[depth] = 0L;
            if (this.geometryDomains == null) {
                throw new IllegalStateException(
                        "C3 fine prepared-prefix handoff lost its geometry authority");
            }
            // This entry skips preparePrefix. It requires that a successful forward step has
            // already prepared the geometry domains for exactly selectedDepth.
            this.geometryDomains.requirePreparedPrefixFromSuccessfulForward(selectedDepth);
            return stageNextSupportedShellAfterGeometryPreparation(
                    depth,
                    shellIndex,
                    selectedCandidates,
                    selectedDepth,
                    checkedPhysicalSize,
                    stage,
                    work,
                    true);
        }

        private FineCspShellCursor stageNextSupportedShellAfterGeometryPreparation(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspShellStage stage,
                FineCspWorkCharger work,
                boolean geometryDomainPrepared) {
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int requiredReachabilityLabel = selectedReachabilityComponentLabel(
                    selectedCandidates,
                    selectedDepth,
                    reachabilityGeneration);
            // A negative label means the prefix imposes no reachability component, so no candidate
            // is filtered by reachability.
            boolean filterReachability = requiredReachabilityLabel >= 0;
            int traderIndex = this.traderIndexByDepth[depth];
            int skipped = 0;
            if (traderIndex >= 0) {
                int[] sequence = this.traderCandidateOrders[traderIndex];
                for (int shell = shellIndex; shell < sequence.length; shell++) {
                    int candidate = sequence[shell];
                    if (filterReachability && !placements.fineReachabilityComponentOrUnknown(
                            catalog.template(this.ordinalByDepth[depth]),
                            candidate,
                            reachabilityGeneration,
                            requiredReachabilityLabel)) {
                        // A reachability rejection is recorded as conflict mask 1L.
                        this.arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    long conflicts = geometryDomainPrepared
                            ? this.geometryDomains.conflictCauseForTraderStage(depth, candidate, work)
                            : fineGeometryConflictMask(
                            depth,
                            candidate,
                            selectedCandidates,
                            selectedDepth,
                            work);
                    if (conflicts == 0L) {
                        stage.append(shell, 1, candidate);
                        // A trader shell stages exactly one candidate, so it is ranked with zero
                        // keys and no distance work.
                        stage.rank(0, 0, 0L);
                        if (filterReachability) {
                            this.stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                    reachabilityGeneration,
                                    requiredReachabilityLabel);
                        }
                        return new FineCspShellCursor(shell, skipped, 1);
                    }
                    this.arena.addConflict(depth, conflicts);
                    skipped = Math.incrementExact(skipped);
                }
                // Shell index -1 signals that the trader sequence is exhausted. The two-argument
                // cursor sets stagedCount to -1.
                return new FineCspShellCursor(-1, skipped);
            }

            int ordinal = this.ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(this.authority, ordinal, this.catalog.coarseAnchor(ordinal), sharedWork);
            // A missing directory aborts the search with a performance blocker; there is no
            // uncached scan.
            if (directory == null) {
                throw FineCspArena.performanceBlocker(
                        "persistent_directory_preflight",
                        this.arena.work(),
                        64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            int shell = shellIndex;
            while (true) {
                long prepared = directory.prepareGroupForProductionVisitAndReplay(
                        shell,
                        checkedPhysicalSize,
                        sharedWork,
                        this.geometryEmptyGroups,
                        depth,
                        this.arena,
                        selectedCandidates,
                        selectedDepth,
                        work);
                // The directory packs two values into one long: the low 32 bits are the group size
                // and the high 32 bits carry extra state. A negative size ends the shell walk. The
                // single exception is exactly -2L, which skips this shell and moves on to the
                // next.
                int size = (int) prepared;
                if (size < 0) {
                    if (prepared != -2L) {
                        return new FineCspShellCursor(-1, skipped);
                    }
                    skipped = Math.incrementExact(skipped);
                    shell = Math.incrementExact(shell);
                    continue;
                }
                int retained;
                long conflictUnion;
                // A non-negative size with the whole long negative marks a group that was already
                // prepared. It is visited through the prepared path. A non-negative long is a
                // fresh group, whose reserve sits in the high half.
                if (prepared < 0L) {
                    this.stagedGroupSink.begin(
                            depth,
                            shell,
                            size,
                            selectedCandidates,
                            selectedDepth,
                            geometryDomainPrepared,
                            stage,
                            work);
                    try {
                        if (filterReachability) {
                            retained = directory.visitPreparedComponentProductionGroup(
                                    shell,
                                    size,
                                    sharedWork,
                                    placements.fineReachabilityLabels,
                                    reachabilityGeneration,
                                    requiredReachabilityLabel,
                                    this.stagedGroupSink);
                        } else {
                            retained = directory.visitPreparedPublishedRawProductionGroup(
                                    shell,
                                    size,
                                    sharedWork,
                                    this.stagedGroupSink);
                        }
                        conflictUnion = this.stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        // abort() resets the sink before the exception is rethrown. Without it,
                        // the next begin() would fail as an overlap.
                        this.stagedGroupSink.abort();
                        throw failure;
                    }
                } else if (filterReachability) {
                    this.stagedGroupSink.begin(
                            depth,
                            shell,
                            size,
                            selectedCandidates,
                            selectedDepth,
                            geometryDomainPrepared,
                            stage,
                            work);
                    try {
                        retained = directory.visitPreparedComponentProductionGroup(
                                shell,
                                size,
                                sharedWork,
                                placements.fineReachabilityLabels,
                                reachabilityGeneration,
                                requiredReachabilityLabel,
                                this.stagedGroupSink);
                        conflictUnion = this.stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        this.stagedGroupSink.abort();
                        throw failure;
                    }
                } else {
                    this.stagedGroupSink.begin(
                            depth,
                            shell,
                            size,
                            selectedCandidates,
                            selectedDepth,
                            geometryDomainPrepared,
                            stage,
                            work);
                    try {
                        // Arithmetic shift of the high half. This branch is reached only when
                        // prepared is non-negative, so freshReserve is never negative here.
                        int freshReserve = (int) (prepared >> 32);
                        retained = directory.visitFreshProductionGroup(
                                shell,
                                size,
                                freshReserve,
                                sharedWork,
                                this.stagedGroupSink);
                        conflictUnion = this.stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        this.stagedGroupSink.abort();
                        throw failure;
                    }
                }
                // The visitor must report between 0 and size retained candidates. Anything else
                // means the directory visit is inconsistent.
                if (retained < 0 || retained > size) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                // Candidates dropped by the reachability filter add conflict bit 1L once per
                // group, not once per candidate.
                if (filterReachability && retained < size) {
                    this.arena.addConflict(depth, 1L);
                }
                if (stage.size() == 0) {
                    // Empty groups are published to the memo only when no reachability filter ran.
                    // A memoized empty group therefore reflects geometry conflicts alone.
                    if (!filterReachability && this.geometryEmptyGroups != null) {
                        this.geometryEmptyGroups.publishProductionGroup(
                                depth,
                                shell,
                                conflictUnion,
                                this.arena,
                                selectedCandidates,
                                work);
                    }
                    // An emptied group counts as skipped, and the walk moves on to the next shell.
                    skipped = Math.incrementExact(skipped);
                    shell = Math.incrementExact(shell);
                    continue;
                }
                int retainedCount = stage.size();
                // A single retained candidate needs no ordering, so the distance ranking is
                // skipped.
                if (retainedCount == 1) {
                    stage.rank(0, 0, 0L);
                    if (filterReachability) {
                        this.stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                reachabilityGeneration,
                                requiredReachabilityLabel);
                    }
                    return new FineCspShellCursor(shell, skipped, retainedCount);
                }

                // When no memo is available, each candidate's distance is computed directly
                // against the prefix envelopes. That work is charged per candidate through
                // recordGroupRankingKeyEvaluations.
                FineBranchDistanceMemo rankingMemo = prepareRankingPrefix(selectedCandidates, selectedDepth);
                for (int candidatePosition = 0; candidatePosition < retainedCount; candidatePosition++) {
                    int candidate = stage.candidate(candidatePosition);
                    int candidateX = this.authority.x(candidate);
                    int candidateZ = this.authority.z(candidate);
                    long squaredDistance;
                    if (rankingMemo == null) {
                        sharedWork.recordGroupRankingKeyEvaluations(selectedDepth);
                        squaredDistance = c3SquaredDistanceToNearestEnvelope(
                                candidateX,
                                candidateZ,
                                this.rankingPrefixEnvelopes,
                                selectedDepth);
                    } else {
                        squaredDistance = rankingMemo.nearestSquaredForGroupKey(
                                candidate,
                                candidateX,
                                candidateZ,
                                sharedWork);
                    }
                    // Candidates are ordered by the rounded-up distance to the nearest placed
                    // envelope. tie() supplies a stable point for equal distances.
                    stage.rank(
                            candidatePosition,
                            ceilDistance(squaredDistance),
                            tie(this.input, candidateX, candidateZ, ordinal));
                }
                if (filterReachability) {
                    this.stagedReachabilityKeys[depth] = reachabilityComponentKey(
                            reachabilityGeneration,
                            requiredReachabilityLabel);
                }
                return new FineCspShellCursor(shell, skipped, retainedCount);
            }
        }

        /**
         * Unlike the staging variants, this only proves that a shell holds at least one supported
         * candidate. It stops at the first one and stages nothing.
         */
        private FineCspShellCursor nextSupportedShell(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspWorkCharger work) {
            boolean geometryDomainPrepared = this.geometryDomains != null
                    && this.geometryDomains.preparePrefix(
                    selectedCandidates,
                    selectedDepth,
                    this.arena.selectedPrefixRevision(selectedCandidates, selectedDepth),
                    work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int requiredReachabilityLabel = selectedReachabilityComponentLabel(
                    selectedCandidates,
                    selectedDepth,
                    reachabilityGeneration);
            boolean filterReachability = requiredReachabilityLabel >= 0;
            int traderIndex = this.traderIndexByDepth[depth];
            int skipped = 0;
            if (traderIndex >= 0) {
                int[] sequence = this.traderCandidateOrders[traderIndex];
                for (int shell = shellIndex; shell < sequence.length; shell++) {
                    int candidate = sequence[shell];
                    if (filterReachability && !placements.fineReachabilityComponentOrUnknown(
                            catalog.template(this.ordinalByDepth[depth]),
                            candidate,
                            reachabilityGeneration,
                            requiredReachabilityLabel)) {
                        this.arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    long conflicts = geometryDomainPrepared
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(
                            depth,
                            candidate,
                            selectedCandidates,
                            selectedDepth,
                            work);
                    if (conflicts == 0L) {
                        return new FineCspShellCursor(shell, skipped);
                    }
                    this.arena.addConflict(depth, conflicts);
                    skipped = Math.incrementExact(skipped);
                }
                return new FineCspShellCursor(-1, skipped);
            }

            int ordinal = this.ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(this.authority, ordinal, this.catalog.coarseAnchor(ordinal), sharedWork);
            if (directory == null) {
                throw FineCspArena.performanceBlocker(
                        "persistent_directory_preflight",
                        this.arena.work(),
                        64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            int shell = shellIndex;
            while (true) {
                int size = directory.groupSize(shell, sharedWork);
                if (size < 0) {
                    return new FineCspShellCursor(-1, skipped);
                }
                // A group larger than the checked physical size would overrun the row bound the
                // caller relies on, so it fails rather than truncating.
                if (size > checkedPhysicalSize) {
                    throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
                }
                // A memo hit means this shell was already found empty for the same prefix. It is
                // skipped without reading the directory.
                if (this.geometryEmptyGroups != null
                        && this.geometryEmptyGroups.replay(
                        depth,
                        shell,
                        this.arena,
                        selectedCandidates,
                        selectedDepth,
                        work)) {
                    skipped = Math.incrementExact(skipped);
                    shell = Math.incrementExact(shell);
                    continue;
                }
                int start = directory.groupStart(shell);
                int end = directory.groupEnd(shell);
                boolean hasSupportedCandidate = false;
                long geometryConflicts = 0L;
                for (int position = start; position < end; position++) {
                    sharedWork.recordDirectoryCacheRead();
                    int candidate = directory.candidate(position);
                    if (filterReachability && !placements.fineReachabilityComponentOrUnknown(
                            template,
                            candidate,
                            reachabilityGeneration,
                            requiredReachabilityLabel)) {
                        this.arena.addConflict(depth, 1L);
                        continue;
                    }
                    long candidateConflict = geometryDomainPrepared
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(
                            depth,
                            candidate,
                            selectedCandidates,
                            selectedDepth,
                            work);
                    if (candidateConflict == 0L) {
                        hasSupportedCandidate = true;
                        break;
                    }
                    this.arena.addConflict(depth, candidateConflict);
                    geometryConflicts |= candidateConflict;
                }
                if (hasSupportedCandidate) {
                    return new FineCspShellCursor(shell, skipped);
                }
                // Same publish rule as in the staging path: only geometry-only emptiness is
                // memoized.
                if (!filterReachability && this.geometryEmptyGroups != null) {
                    this.geometryEmptyGroups.publish(
                            depth,
                            shell,
                            geometryConflicts,
                            this.arena,
                            selectedCandidates,
                            selectedDepth,
                            work);
                }
                skipped = Math.incrementExact(skipped);
                shell = Math.incrementExact(shell);
            }
        }

        /**
         * Returns 1 for each trader shell until the sequence ends and -1 after it. For other
         * depths it returns the directory group size, which is checked against the same row bound.
         */
        private int productionShellSize(
                int depth,
                int shellIndex,
                int checkedPhysicalSize) {
            int traderIndex = this.traderIndexByDepth[depth];
            if (traderIndex >= 0) {
                return shellIndex < this.traderCandidateOrders[traderIndex].length
                        ? 1
                        : -1;
            }
            int ordinal = this.ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(this.authority, ordinal, this.catalog.coarseAnchor(ordinal), sharedWork);
            if (directory == null) {
                throw FineCspArena.performanceBlocker(
                        "persistent_directory_preflight",
                        this.arena.work(),
                        64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            int size = directory.groupSize(shellIndex, sharedWork);
            if (size > checkedPhysicalSize) {
                throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
            }
            return size;
        }

        private C3BandPlacement search() {
            // The result is cleared before nextSolution(). A band placement left from an earlier
            // call can then never be returned for a new solution.
            this.pendingResult = null;
            int[] candidates = this.solver.nextSolution();
            if (candidates == null) {
                finalizeRememberedCoverageFailure();
                return null;
            }
            // An accepted solution must come with a band result of the same length. Otherwise the
            // solver and the result have drifted apart.
            if (this.pendingResult == null
                    || candidates.length != this.pendingResult.ordered().size()) {
                throw new IllegalStateException(
                        "C3 fine CSP accepted without its exact band result");
            }
            // Stored as a copy, detached from the array nextSolution() returned.
            this.winningCandidates = Arrays.copyOf(candidates, candidates.length);
            return this.pendingResult;
        }

        private void finalizeRememberedCoverageFailure() {
            // A null array or a negative first entry means no coverage failure was remembered, so
            // there is nothing to finalize.
            if (this.coverageFailureCandidates == null || this.coverageFailureCandidates[0] < 0) {
                return;
            }
            int maximumTargetCount = this.activeMaximumTargetCount;
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            // Work charged is coverage cells times the target count, for example 400 cells × 15 =
            // 6000 units. multiplyExact throws rather than wrapping on overflow.
            sharedWork.recordCspWork(
                    Math.multiplyExact(
                            (long) this.coverageCells.size(),
                            maximumTargetCount),
                    "csp_coverage_failure_finalize");
            C3Coverage coverage = c3CoverageByDecision(
                    this.coverageCells,
                    this.coverageFailureCandidates,
                    maximumTargetCount);
            this.lastExactFailure = coverageFailure(maximumTargetCount, coverage);
            // lastExactFailure is always updated, but lastFailure changes only when the coverage
            // failure was the most recent failure.
            if (this.coverageFailureWasLast) {
                this.lastFailure = this.lastExactFailure.code() + ":"
                        + this.lastExactFailure.getMessage();
            }
        }
    }

}
