package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /** Position in a physical-shell walk; a staged count of -1 means nothing was staged. */
    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            // The two-argument form records that no candidates were staged.
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            // A shell index of -1 is allowed only with nothing staged; a real index may have -1 or
            // a non-negative staged count, and skipped shells never go negative.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1 || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int candidate, int secondaryKey, int tieBreak);

        int size();

        int candidate(int index);

        void rank(int index, int secondaryKey, long stableTie);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long cost, String phase);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        /**
         * One shared instance serves every accepted result, so acceptance allocates nothing.
         */
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            // An accepted value carries no conflict; a rejected value may have an empty mask but
            // never a negative one.
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException("accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(int decisionDepth, int candidate, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work);

        default FineCspForwardCheck forwardCheck(int depth, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work) {
            // Without an override, forward checking never prunes.
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int selectedDepth, FineCspWorkCharger work);

        default FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int selectedDepth,
                int retainedPrefixDepth, FineCspWorkCharger work) {
            // Without an override, the retained prefix depth is ignored and the full terminal
            // check runs.
            return terminalAtDepth(selectedCandidates, selectedDepth, work);
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    /**
     * Production search: it fixes the decision order, sizes optional accelerations against the
     * byte cap and wires the solver to its shells and constraints.
     */
    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;

        @Override
        public LocalPlaceEnvelope envelopeAtDepth(int depth) {
            // The depth is mapped to its ordinal through the decision schedule before the template
            // is looked up.
            return catalog.template(ordinalByDepth[depth]).envelope();
        }

        @Override
        public int candidateX(int candidate) {
            return authority.x(candidate);
        }

        @Override
        public int candidateZ(int candidate) {
            return authority.z(candidate);
        }

        private FineCspProductionSearch(ZoneGrid input, List<UsableCell> coverageCells, long usableArea,
                C3LocalPlaceCatalog catalog, PlacementContext placements, int minimumTargetCount,
                int maximumTargetCount) {
            this.input = Objects.requireNonNull(input, "C3 fine CSP input");
            // List.copyOf rejects a null list or null elements and keeps an unmodifiable copy, so
            // later changes to the caller's list are not seen.
            this.coverageCells = List.copyOf(coverageCells);
            this.usableArea = usableArea;
            this.catalog = Objects.requireNonNull(catalog, "C3 fine CSP catalog");
            this.placements = Objects.requireNonNull(placements, "C3 fine CSP placements");
            // The candidate authority is fetched once and must not be null.
            authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine CSP authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            activeMinimumTargetCount = minimumTargetCount;
            activeMaximumTargetCount = maximumTargetCount;
            traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            // Every trader ordinal must lie below the band minimum, so traders are part of every
            // accepted count and can be scheduled at the first depths.
            if (traderOrdinals.stream().anyMatch(traderOrdinal -> traderOrdinal >= minimumTargetCount)) {
                throw new IllegalArgumentException("C3 fine CSP band minimum must contain every frozen trader variable");
            }
            traderCandidateOrders = new int[traderOrdinals.size()][];
            int[] traderCounts = new int[traderCandidateOrders.length];
            for (int trader = 0; trader < traderCandidateOrders.length; trader++) {
                int ordinal = traderOrdinals.get(trader);
                traderCounts[trader] = authority.supportedCandidateCount(ordinal);
            }
            // Product of the per-trader supported counts; counts 3 and 4 give 12 combinations.
            possibleTraderCombinations = DynamicRegionalPlanner.fineExactCombinationCount(traderCounts);
            ordinalByDepth = new int[maximumTargetCount];
            depthByOrdinal = new int[maximumTargetCount];
            traderIndexByDepth = new int[maximumTargetCount];
            // -1 marks an ordinal with no depth yet and a depth that holds no trader.
            Arrays.fill(depthByOrdinal, -1);
            Arrays.fill(traderIndexByDepth, -1);
            rankingPrefixCandidates = new int[maximumTargetCount];
            rankingPrefixEnvelopes = new LocalPlaceEnvelope.PlacedEnvelope[maximumTargetCount];
            Arrays.fill(rankingPrefixCandidates, -1);
            exactPlacementCandidates = new int[maximumTargetCount];
            exactPlacements = new C3Placement[maximumTargetCount];
            Arrays.fill(exactPlacementCandidates, -1);
            // Traders are decided first, then the remaining ordinals in ascending order.
            int depth = 0;
            for (int trader = 0; trader < traderOrdinals.size(); trader++) {
                int ordinal = traderOrdinals.get(trader);
                ordinalByDepth[depth] = ordinal;
                depthByOrdinal[ordinal] = depth;
                traderIndexByDepth[depth] = trader;
                depth++;
            }
            for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
                if (depthByOrdinal[ordinal] < 0) {
                    ordinalByDepth[depth] = ordinal;
                    depthByOrdinal[ordinal] = depth++;
                }
            }
            // Each ordinal must receive exactly one depth; any other count means the trader list
            // and the ascending fill did not cover the ordinals between them.
            if (depth != maximumTargetCount) {
                throw new IllegalStateException("C3 fine CSP decision schedule is incomplete");
            }
            int[] maximumShellSizes = new int[maximumTargetCount];
            for (int decision = 0; decision < maximumTargetCount; decision++) {
                // Trader depths get one-candidate shells; other depths get twice the supported row
                // count, never below 1. An overflow here throws ArithmeticException directly,
                // since it is outside the preflight conversion below.
                maximumShellSizes[decision] = traderIndexByDepth[decision] >= 0 ? 1
                        : Math.max(1, Math.multiplyExact(authority.supportedRowCount(ordinalByDepth[decision]), 2));
            }
            // Cache hits are captured before any search work runs.
            cacheHitsBeforeSearch = placements.cacheHits();
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            // The reachability handoff array is charged one unit per depth before it is allocated.
            sharedWork.recordCspWork(maximumTargetCount, "csp_reachability_handoff_allocation");
            stagedReachabilityKeys = new long[maximumTargetCount];
            long productionStateModeledBytes = 2048L;
            long geometryDomainModeledBytes = 0L;
            long coverageMemoModeledBytes = 0L;
            long geometryEmptyGroupModeledBytes = 0L;
            long pairNogoodEndpointGuardModeledBytes = 0L;
            boolean geometryDirectIndexEnabled = false;
            // Optional accelerations are admitted only while the conservative peak stays within the byte cap.
            try {
                long depthArrayBytes = FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 4);
                // Required state: seven int arrays and one long array sized by depth, the trader
                // count array, 96 bytes per depth and one int array per trader candidate order.
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.multiplyExact(7L, depthArrayBytes));
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 8));
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        FinePrimaryDistanceCache.primitiveArrayBytes(traderCandidateOrders.length, 4));
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.multiplyExact(96L, maximumTargetCount));
                for (int traderCount : traderCounts) {
                    productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                            FinePrimaryDistanceCache.primitiveArrayBytes(traderCount, 4));
                }
                // Sum of every depth's maximum shell size; the peak counts two shell arrays of
                // this many slots.
                int maximumLiveShellSlots = 0;
                for (int maximumShellSize : maximumShellSizes) {
                    maximumLiveShellSlots = Math.addExact(maximumLiveShellSlots, maximumShellSize);
                }
                try {
                    long requestedGeometryBytes = FineStaticGeometryDomains.modeledBytes(maximumTargetCount,
                            authority.candidateCount());
                    long stateWithGeometry = Math.addExact(productionStateModeledBytes, requestedGeometryBytes);
                    long conservativePeakWithGeometry = Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount),
                            stateWithGeometry),
                            Math.multiplyExact(2L, FineCspArena.shellArrayBytes(maximumLiveShellSlots)));
                    // Geometry domains are kept only if the peak with them, including two live
                    // shell arrays, stays within the 8388608-byte cap; otherwise they are left out
                    // and the search runs without them.
                    if (conservativePeakWithGeometry <= 8388608L) {
                        geometryDomainModeledBytes = requestedGeometryBytes;
                        productionStateModeledBytes = stateWithGeometry;
                    }
                } catch (ArithmeticException optionalGeometryOverflow) {
                    geometryDomainModeledBytes = 0L;
                }
                long requestedCoverageMemoBytes = 0L;
                try {
                    requestedCoverageMemoBytes = FineCoveragePrefixMemo.modeledBytes(maximumTargetCount,
                            this.coverageCells.size());
                } catch (ArithmeticException optionalMemoOverflow) {
                    // An overflowing memo size is treated as a request for no memo.
                    requestedCoverageMemoBytes = 0L;
                }
                long conservativePeakBeforeOptionalAcceleration = Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount),
                        productionStateModeledBytes),
                        Math.multiplyExact(2L, FineCspArena.shellArrayBytes(maximumLiveShellSlots)));
                // The spare budget is the cap minus the peak, or zero when the peak already
                // exceeds it; a peak of 6,000,000 leaves 2,388,608 bytes for optional structures.
                long remainingOptionalBytes = conservativePeakBeforeOptionalAcceleration <= 8388608L
                        ? Math.subtractExact(8388608L, conservativePeakBeforeOptionalAcceleration) : 0L;
                FineStaticGeometryDomains.OptionalMemoryPlan optionalMemory = FineStaticGeometryDomains.optionalMemoryPlan(authority,
                        remainingOptionalBytes, requestedCoverageMemoBytes, geometryDomainModeledBytes != 0L,
                        sharedWork::recordCspWork);
                coverageMemoModeledBytes = optionalMemory.coverageMemoBytes();
                long directIndexBytes = optionalMemory.directIndexBytes();
                if (directIndexBytes != 0L) {
                    // Direct index bytes are folded into the geometry total, so the geometry
                    // domains are built whenever either part was admitted.
                    geometryDomainModeledBytes = Math.addExact(geometryDomainModeledBytes, directIndexBytes);
                    geometryDirectIndexEnabled = true;
                }
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.addExact(coverageMemoModeledBytes, directIndexBytes));
                // The pair guard and empty-group memo only get what is left after the coverage
                // memo and direct index, so those two take priority for the spare bytes.
                long remainingAfterPreferred = Math.subtractExact(Math.subtractExact(remainingOptionalBytes,
                        coverageMemoModeledBytes), directIndexBytes);
                FinePairNogoodEndpointGuard.OptionalMemoryPlan pairGuardPlan = FinePairNogoodEndpointGuard.optionalMemoryPlan(maximumTargetCount,
                        authority.candidateCount(), remainingAfterPreferred, geometryDomainModeledBytes != 0L);
                pairNogoodEndpointGuardModeledBytes = pairGuardPlan.endpointGuardBytes();
                geometryEmptyGroupModeledBytes = pairGuardPlan.emptyGroupBytes();
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.addExact(pairNogoodEndpointGuardModeledBytes, geometryEmptyGroupModeledBytes));
            } catch (ArithmeticException overflow) {
                // Overflow in the required sizing cannot be absorbed, so it becomes an arena
                // preflight performance blocker marked as overflow.
                throw FineCspArena.performanceBlocker("arena_preflight", 0L, 64000000L,
                        ";modeled_bytes=overflow;byte_cap=8388608");
            }
            arena = new FineCspArena(maximumShellSizes, productionStateModeledBytes, 8388608L, 64000000L,
                    sharedWork::recordCspWork);
            // A zero modeled size means the structure was not admitted and the field stays null,
            // so every use must allow for null. These are built after the arena because they take
            // their memory from it.
            if (geometryDomainModeledBytes == 0L) {
                geometryDomains = null;
            } else {
                geometryDomains = new FineStaticGeometryDomains(authority, placements.fineForbiddenDeltas,
                        ordinalByDepth, traderIndexByDepth, catalog, arena, geometryDirectIndexEnabled);
            }
            if (geometryEmptyGroupModeledBytes == 0L) {
                geometryEmptyGroups = null;
            } else {
                geometryEmptyGroups = new FineGeometryEmptyGroupMemo(maximumTargetCount, authority.candidateCount(),
                        arena);
            }
            if (pairNogoodEndpointGuardModeledBytes == 0L) {
                pairNogoodEndpointGuard = null;
            } else {
                pairNogoodEndpointGuard = new FinePairNogoodEndpointGuard(maximumTargetCount,
                        authority.candidateCount(), placements.routePairNogoods.size(), arena);
            }
            if (coverageMemoModeledBytes == 0L) {
                coverageMemo = null;
                coverageFailureCandidates = null;
            } else {
                // Entries charged are depth times cells, depth times memo words, plus five per
                // depth; with 4 depths, 100 cells and a word count of 2 that is 400 + 8 + 20 =
                // 428.
                long allocationEntries = Math.addExact(Math.addExact(Math.multiplyExact((long) maximumTargetCount,
                        this.coverageCells.size()),
                        Math.multiplyExact((long) maximumTargetCount,
                        FineCoveragePrefixMemo.wordCount(this.coverageCells.size()))),
                        Math.multiplyExact(5L, maximumTargetCount));
                sharedWork.recordCspWork(allocationEntries, "csp_coverage_memo_allocation");
                coverageMemo = new FineCoveragePrefixMemo(maximumTargetCount, this.coverageCells.size());
                // -1 marks a depth with no recorded coverage failure.
                coverageFailureCandidates = new int[maximumTargetCount];
                Arrays.fill(coverageFailureCandidates, -1);
            }
            // Trader candidate orders are built after the memory plan; their sizes were already
            // counted from traderCounts.
            for (int trader = 0; trader < traderCandidateOrders.length; trader++) {
                int ordinal = traderOrdinals.get(trader);
                traderCandidateOrders[trader] = DynamicRegionalPlanner.fineTraderCandidateOrder(input, authority,
                        ordinal, catalog.coarseAnchor(ordinal), sharedWork::recordCspWork);
            }
            FineCspShellSource productionShells = new FineCspShellSource() {
                @Override
                public FineCspShellCursor stageNextShell(int depth, int shellIndex, int[] selectedCandidates,
                        int selectedDepth, int maximumSize, FineCspShellStage stage, FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.stageNextSupportedShell(depth, shellIndex, selectedCandidates,
                            selectedDepth, maximumSize, stage, work);
                }

                @Override
                public FineCspShellCursor stageNextShellAfterPreparedForward(int depth, int shellIndex,
                        int[] selectedCandidates, int selectedDepth, int maximumSize, FineCspShellStage stage,
                        FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.stageNextSupportedShellAfterPreparedForward(depth, shellIndex,
                            selectedCandidates, selectedDepth, maximumSize, stage, work);
                }

                @Override
                public FineCspShellCursor nextShell(int depth, int shellIndex, int[] selectedCandidates,
                        int selectedDepth, int maximumSize, FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.nextSupportedShell(depth, shellIndex, selectedCandidates,
                            selectedDepth, maximumSize, work);
                }

                @Override
                public int shellSize(int depth, int shellIndex, int[] selectedCandidates, int selectedDepth,
                        int maximumSize, FineCspWorkCharger work) {
                    // Shell size depends only on depth, shell index and the maximum, not on the
                    // selected prefix.
                    return FineCspProductionSearch.this.productionShellSize(depth, shellIndex, maximumSize);
                }

                @Override
                public int loadShell(int depth, int shellIndex, int[] selectedCandidates, int selectedDepth,
                        int[] candidates, int[] secondaryKeys, long[] stableTies, int offset, int capacity,
                        FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.loadShell(depth, shellIndex, selectedCandidates, selectedDepth,
                            candidates, secondaryKeys, stableTies, offset, capacity, work);
                }
            };
            solver = new FineCspSolver(arena, productionShells, new FineCspConstraint() {
                @Override
                public FineCspValueCheck checkValue(int decisionDepth, int candidate, int[] selectedCandidates,
                        int selectedDepth, FineCspWorkCharger work) {
                    // The reachability key staged for this depth is passed along with the value.
                    FineCspValueCheck cheap = FineCspProductionSearch.this.pureValueCheck(decisionDepth, candidate,
                            selectedCandidates, selectedDepth, true,
                            FineCspProductionSearch.this.stagedReachabilityKeys[decisionDepth], work);
                    // A rejected value returns before the cache is touched, so the placement
                    // cached for this depth stays as it was.
                    if (!cheap.accepted()) {
                        return cheap;
                    }
                    // A newly accepted value invalidates any exact placement cached for this depth.
                    FineCspProductionSearch.this.exactPlacementCandidates[decisionDepth] = -1;
                    FineCspProductionSearch.this.exactPlacements[decisionDepth] = null;
                    return FineCspValueCheck.acceptedValue();
                }

                @Override
                public FineCspForwardCheck forwardCheck(int decisionDepth, int[] selectedCandidates, int selectedDepth,
                        FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.forwardCheckDomains(selectedCandidates, selectedDepth, work);
                }

                @Override
                public FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int selectedDepth,
                        FineCspWorkCharger work) {
                    // -1 marks a terminal check with no retained prefix.
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, selectedDepth, -1, work);
                }

                @Override
                public FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int selectedDepth,
                        int retainedPrefixDepth, FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, selectedDepth,
                            retainedPrefixDepth, work);
                }
            });
        }
    }
}
