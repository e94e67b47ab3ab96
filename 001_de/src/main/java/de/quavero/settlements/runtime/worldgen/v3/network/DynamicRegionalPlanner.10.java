package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    /**
     * Outcome of testing one candidate value against the current prefix. Bit i of conflictMask
     * blames the selection at depth i. A rejection may carry an empty mask when the value fails on
     * its own, but an accepted value never carries one.
     */
    record FineCspValueCheck(boolean accepted, long conflictMask) {
        /**
         * Acceptance has only one valid state, so a single instance is shared.
         */
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);
        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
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

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();
        LocalPlaceEnvelope envelopeAtDepth(int depth);
        int candidateX(int candidate);
        int candidateZ(int candidate);
        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);
        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    /**
     * Search over fine candidates where each depth maps to a catalog ordinal, and trader depths
     * also to a fixed candidate order.
     */
    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMinimumTargetCount;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] traderIndexByDepth;
        private final FineCspArena arena;
        private final FineStaticGeometryDomains geometryDomains;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;

        // Returns the number of candidates loaded for the shell, or -1 when the shell is past the end.
        private int loadShell(int depth, int shellIndex, int[] selectedCandidates, int selectedDepth, int[] candidates,
                int[] secondaryKeys, long[] stableTies, int offset, int capacity, FineCspWorkCharger work) {
            // Without geometry domains, or when preparing the prefix fails, conflicts come from
            // the pairwise scan instead.
            boolean geometryDomainPrepared = geometryDomains != null
                    && geometryDomains.preparePrefix(selectedCandidates, selectedDepth,
                    arena.selectedPrefixRevision(selectedCandidates, selectedDepth), work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int requiredReachabilityLabel = selectedReachabilityComponentLabel(selectedCandidates, selectedDepth,
                    reachabilityGeneration);
            boolean filterReachability = requiredReachabilityLabel >= 0;
            int traderIndex = traderIndexByDepth[depth];
            if (traderIndex >= 0) {
                int[] order = traderCandidateOrders[traderIndex];
                // A trader depth's shells are the single entries of its candidate order.
                if (shellIndex >= order.length) {
                    return -1;
                }
                int candidate = order[shellIndex];
                if (filterReachability
                        && !placements.fineReachabilityComponentOrUnknown(catalog.template(ordinalByDepth[depth]),
                        candidate, reachabilityGeneration, requiredReachabilityLabel)) {
                    // Reachability misses are blamed on depth zero, bit 0, because the required
                    // label comes from the depth-zero selection.
                    arena.addConflict(depth, 1L);
                    // 0 means this shell yielded nothing usable; -1 is kept for running past the
                    // end of the order.
                    return 0;
                }
                long geometryConflicts = geometryDomainPrepared ? geometryDomainConflict(depth, candidate, work)
                        : fineGeometryConflictMask(depth, candidate, selectedCandidates, selectedDepth, work);
                if (geometryConflicts != 0L) {
                    arena.addConflict(depth, geometryConflicts);
                    return 0;
                }
                candidates[offset] = candidate;
                // A one-candidate shell needs no ranking, so its keys are zero.
                secondaryKeys[offset] = 0;
                stableTies[offset] = 0L;
                return 1;
            }
            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), sharedWork);
            // A missing directory aborts the search as a performance blocker instead of falling
            // back.
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight", arena.work(), 64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            // With the filter on, capacity must equal the shell's physical size measured in
            // preflight; any difference means the shell changed since then.
            int physicalGroupSize = filterReachability ? directory.groupSize(shellIndex, sharedWork) : -1;
            if (filterReachability && physicalGroupSize != capacity) {
                throw new IllegalStateException("C3 fine filtered shell changed after its exact preflight");
            }
            int loaded = filterReachability
                    ? directory.loadGroup(shellIndex, candidates, offset, capacity, sharedWork,
                    placements.fineReachabilityLabels, reachabilityGeneration, requiredReachabilityLabel)
                    : directory.loadGroup(shellIndex, candidates, offset, capacity, sharedWork);
            if (loaded < 0) {
                return -1;
            }
            // Fewer loaded than the physical size means the reachability filter dropped some,
            // which is blamed on depth zero.
            if (filterReachability && loaded < physicalGroupSize) {
                arena.addConflict(depth, 1L);
            }
            // Compact the loaded candidates in place, keeping only those without geometry conflicts.
            int geometryRetained = 0;
            // The write index never passes the read index, so survivors keep their relative order.
            for (int index = 0; index < loaded; index++) {
                int candidate = candidates[offset + index];
                long geometryConflicts = geometryDomainPrepared ? geometryDomainConflict(depth, candidate, work)
                        : fineGeometryConflictMask(depth, candidate, selectedCandidates, selectedDepth, work);
                if (geometryConflicts != 0L) {
                    arena.addConflict(depth, geometryConflicts);
                } else {
                    candidates[offset + geometryRetained++] = candidate;
                }
            }
            loaded = geometryRetained;
            // Candidates are ranked by the ceiling distance to the nearest envelope already in the
            // prefix, with the stable tie as a deterministic tiebreak. Without a memo each
            // candidate is scanned against all selectedDepth envelopes, and that work is recorded.
            FineBranchDistanceMemo memo = prepareRankingPrefix(selectedCandidates, selectedDepth);
            for (int index = 0; index < loaded; index++) {
                int candidate = candidates[offset + index];
                int x = authority.x(candidate);
                int z = authority.z(candidate);
                long nearestSquared;
                if (memo == null) {
                    sharedWork.recordGroupRankingKeyEvaluations(selectedDepth);
                    nearestSquared = DynamicRegionalPlanner.c3SquaredDistanceToNearestEnvelope(x, z,
                            rankingPrefixEnvelopes, selectedDepth);
                } else {
                    nearestSquared = memo.nearestSquaredForGroupKey(candidate, x, z, sharedWork);
                }
                secondaryKeys[offset + index] = DynamicRegionalPlanner.ceilDistance(nearestSquared);
                stableTies[offset + index] = DynamicRegionalPlanner.tie(input, x, z, ordinal);
            }
            return loaded;
        }

        private long geometryDomainConflict(int depth, int candidate, FineCspWorkCharger work) {
            return Objects.requireNonNull(geometryDomains, "fine static-geometry domain is absent")
                    .conflictCause(depth, candidate, work);
        }

        // Label of the depth-zero selection's reachability component, or -1 when no filter applies.
        private int selectedReachabilityComponentLabel(int[] selectedCandidates, int selectedDepth,
                int reachabilityGeneration) {
            // Generation 0 turns reachability filtering off, and with nothing selected there is no
            // representative yet.
            if (reachabilityGeneration != 0 && selectedDepth != 0) {
                int representativeCandidate = selectedCandidates[0];
                // Depth zero must be filled whenever a deeper selection exists.
                if (representativeCandidate < 0) {
                    throw new IllegalStateException("C3 fine reachability filter has no depth-zero representative");
                }
                return placements.fineReachabilityLabelCached(catalog.template(ordinalByDepth[0]),
                        representativeCandidate, reachabilityGeneration);
            }
            return -1;
        }

        private long fineGeometryConflictMask(int depth, int candidate, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work) {
            // With no earlier selection there is nothing to collide with.
            if (selectedDepth == 0) {
                return 0L;
            }
            int ordinal = ordinalByDepth[depth];
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // Trader templates need a gap of 1000, all others 96.
            int minimumGap = template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE ? 96 : 1000;
            long conflicts = 0L;
            for (int earlierDepth = 0; earlierDepth < selectedDepth; earlierDepth++) {
                int earlierCandidate = selectedCandidates[earlierDepth];
                // Negative slots are unselected and blame nothing.
                if (earlierCandidate >= 0) {
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate earlier = catalog.template(ordinalByDepth[earlierDepth]);
                    if (!placements.fineGeometryAllowedPure(template, x, z, earlier, authority.x(earlierCandidate),
                            authority.z(earlierCandidate), minimumGap, work)) {
                        conflicts |= 1L << earlierDepth;
                    }
                }
            }
            return conflicts;
        }

        private FineCspValueCheck pureValueCheck(int depth, int candidate, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work) {
            return pureValueCheck(depth, candidate, selectedCandidates, selectedDepth, false, 0L, work);
        }

        private FineCspValueCheck pureValueCheck(int depth, int candidate, int[] selectedCandidates, int selectedDepth,
                boolean candidateAndGeometryPrechecked, long reachabilityPrecheckedKey, FineCspWorkCharger work) {
            int ordinal = ordinalByDepth[depth];
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            DynamicRegionalPlanner.requireFineCandidateAuthority(authority, ordinal, candidate,
                    candidateAndGeometryPrechecked, work);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // Work for the anchor scan is reserved before scanning, one unit per rejected anchor
            // plus one; addExact throws instead of wrapping on overflow.
            work.reserve(Math.addExact(placements.routeRejectedAnchors.size(), 1L), "unary_anchor_scan");
            if (placements.fineRouteRejected(template, x, z)) {
                // Unary rejections carry an empty mask because no earlier selection is to blame.
                return FineCspValueCheck.rejected(0L);
            }
            if (template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE
                    && !placements.separatedFromEarlierFleetTradersPure(template, x, z, work)) {
                return FineCspValueCheck.rejected(0L);
            }
            long conflicts = 0L;
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            boolean componentFastPath = false;
            if (reachabilityGeneration != 0 && selectedDepth > 0) {
                int representativeReachabilityLabel = -1;
                boolean componentPrechecked = false;
                int candidateReachabilityLabel;
                // The high half of the prechecked key carries the reachability generation it was made for.
                if (reachabilityPrecheckedKey != 0L
                        && (int) (reachabilityPrecheckedKey >>> 32) == reachabilityGeneration) {
                    candidateReachabilityLabel = placements.fineReachabilityLabelCached(template, candidate,
                            reachabilityGeneration);
                    componentPrechecked = DynamicRegionalPlanner.reachabilityComponentHandoffKnown(reachabilityPrecheckedKey,
                            reachabilityGeneration, candidateReachabilityLabel);
                    // When the cached label does not confirm the handoff, both labels are
                    // recomputed with charged work, exactly as if no key had been given.
                    if (!componentPrechecked) {
                        int representativeCandidate = selectedCandidates[0];
                        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate representative = catalog.template(ordinalByDepth[0]);
                        candidateReachabilityLabel = placements.fineReachabilityLabel(template, candidate, x, z, work);
                        representativeReachabilityLabel = placements.fineReachabilityLabel(representative,
                                representativeCandidate, authority.x(representativeCandidate),
                                authority.z(representativeCandidate), work);
                    }
                } else {
                    int representativeCandidate = selectedCandidates[0];
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate representative = catalog.template(ordinalByDepth[0]);
                    candidateReachabilityLabel = placements.fineReachabilityLabel(template, candidate, x, z, work);
                    representativeReachabilityLabel = placements.fineReachabilityLabel(representative,
                            representativeCandidate, authority.x(representativeCandidate),
                            authority.z(representativeCandidate), work);
                }
                // A negative label means unknown. The per-pair route-cut checks below can be
                // skipped only when both labels are known or the component was already confirmed.
                componentFastPath = componentPrechecked
                        || candidateReachabilityLabel >= 0 && representativeReachabilityLabel >= 0;
                // A confirmed handoff means the caller already settled the component test, so no
                // component mask is computed.
                if (componentFastPath && !componentPrechecked) {
                    long componentConflicts = DynamicRegionalPlanner.reachabilityComponentConflictMask(candidateReachabilityLabel,
                            representativeReachabilityLabel, selectedDepth, work);
                    if (componentConflicts != 0L) {
                        return FineCspValueCheck.rejected(componentConflicts);
                    }
                }
            }
            int minimumGap = template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE ? 96 : 1000;
            boolean pairNogoodDefinitelyClear = pairNogoodEndpointGuard != null
                    && pairNogoodEndpointGuard.definitelyClear(depth, candidate, selectedDepth, work);
            for (int earlierDepth = 0; earlierDepth < selectedDepth; earlierDepth++) {
                int earlierCandidate = selectedCandidates[earlierDepth];
                if (earlierCandidate >= 0) {
                    int earlierOrdinal = ordinalByDepth[earlierDepth];
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate earlier = catalog.template(earlierOrdinal);
                    int earlierX = authority.x(earlierCandidate);
                    int earlierZ = authority.z(earlierCandidate);
                    // Checks stop at the first failure: the pair nogood unless the guard cleared
                    // it, then the route cut unless the component fast path covers it, then
                    // geometry unless the caller already tested it.
                    boolean pairAllowed = pairNogoodDefinitelyClear
                            || placements.finePairNogoodAllowedPure(template, x, z, earlier, earlierX, earlierZ, work);
                    if (pairAllowed && !componentFastPath) {
                        pairAllowed = placements.fineRouteCutAllowedPure(template, x, z, earlier, earlierX, earlierZ,
                                work);
                    }
                    if (pairAllowed && !candidateAndGeometryPrechecked) {
                        pairAllowed = placements.fineGeometryAllowedPure(template, x, z, earlier, earlierX, earlierZ,
                                minimumGap, work);
                    }
                    if (!pairAllowed) {
                        // Depth 63 would set the sign bit, which the FineCspValueCheck constructor
                        // rejects, so a rejected value can only blame depths 0 to 62.
                        conflicts |= 1L << earlierDepth;
                    }
                }
            }
            return conflicts == 0L ? FineCspValueCheck.acceptedValue() : FineCspValueCheck.rejected(conflicts);
        }

        // Checks that every future depth in the active window still has at least one supported candidate.
        private FineCspForwardCheck forwardCheckDomains(int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work) {
            // From two selections on, the domains are extended from the prefix one selection
            // shorter, so both revisions are passed; shorter prefixes are prepared whole.
            boolean geometryDomainPrepared = geometryDomains != null && (selectedDepth > 1
                    ? geometryDomains.prepareExtendedPrefix(selectedCandidates, selectedDepth,
                    arena.selectedPrefixRevision(selectedCandidates, selectedDepth - 1),
                    arena.selectedPrefixRevision(selectedCandidates, selectedDepth), work)
                    : geometryDomains.preparePrefix(selectedCandidates, selectedDepth,
                    arena.selectedPrefixRevision(selectedCandidates, selectedDepth), work));
            // The window covers every depth up to the active minimum target count while the prefix
            // is still below it, and afterwards only the next depth, with both ends clamped to the
            // number of depths. With a target of 5, eight depths and two selections it checks
            // depths 2, 3 and 4; with six selections it checks depth 6 only.
            int endDepthExclusive = selectedDepth < activeMinimumTargetCount
                    ? Math.min(activeMinimumTargetCount, ordinalByDepth.length)
                    : Math.min(selectedDepth + 1, ordinalByDepth.length);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int requiredReachabilityLabel = selectedReachabilityComponentLabel(selectedCandidates, selectedDepth,
                    reachabilityGeneration);
            for (int futureDepth = selectedDepth; futureDepth < endDepthExclusive; futureDepth++) {
                int ordinal = ordinalByDepth[futureDepth];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                int traderIndex = traderIndexByDepth[futureDepth];
                long geometryDomainState = -1L;
                if (geometryDomainPrepared) {
                    // A non-negative result is the empty domain's conflict cause; a negative one
                    // is kept as probe state for the per-candidate lookups below.
                    long emptyCause = geometryDomains.emptyCause(futureDepth, work);
                    if (emptyCause >= 0L) {
                        return FineCspForwardCheck.wipedOut(emptyCause);
                    }
                    geometryDomainState = emptyCause;
                    // When no route, trader, reachability-cut or pair-nogood constraint can apply,
                    // a non-empty geometry domain already proves support and the candidate scan is
                    // skipped.
                    if (DynamicRegionalPlanner.fineForwardDomainOnlyProof(placements.routeRejectedAnchors.isEmpty(),
                            template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE,
                            placements.earlierFleetTraders.isEmpty(), placements.routeReachabilityCuts.size() == 0,
                            placements.routePairNogoods.size(), pairNogoodEndpointGuard, futureDepth, selectedDepth,
                            work)) {
                        continue;
                    }
                }
                long union = 0L;
                boolean supported = false;
                if (traderIndex < 0) {
                    int fromRow = 0;
                    // Rows are tried in order until one yields a candidate that passes every
                    // check; each row stops at its first accepted candidate or when it runs out.
                    while (!supported) {
                        work.reserve(1L, "forward_row_cursor");
                        int row = authority.nextSupportedRow(ordinal, fromRow);
                        if (row < 0) {
                            break;
                        }
                        int fromCandidate = authority.rowStartCandidate(row);
                        while (true) {
                            work.reserve(1L, "forward_candidate_cursor");
                            int candidate = authority.nextSupportedCandidateInRow(ordinal, row, fromCandidate);
                            if (candidate >= 0) {
                                if (requiredReachabilityLabel >= 0
                                        && !placements.fineReachabilityComponentOrUnknown(template, candidate,
                                        reachabilityGeneration, requiredReachabilityLabel)) {
                                    // Reachability failures are blamed on depth zero.
                                    union |= 1L;
                                    fromCandidate = candidate + 1;
                                    continue;
                                }
                                work.reserve(1L, "forward_candidate");
                                long geometryConflicts = geometryDomainPrepared
                                        ? geometryDomains.conflictCauseAfterEmptyProbe(futureDepth, candidate,
                                        geometryDomainState, work)
                                        : fineGeometryConflictMask(futureDepth, candidate, selectedCandidates,
                                        selectedDepth, work);
                                if (geometryConflicts != 0L) {
                                    union |= geometryConflicts;
                                    fromCandidate = candidate + 1;
                                    continue;
                                }
                                // Geometry has already passed here, so the check skips it, and the
                                // component key lets it reuse the reachability test.
                                FineCspValueCheck check = pureValueCheck(futureDepth, candidate, selectedCandidates,
                                        selectedDepth, true,
                                        requiredReachabilityLabel >= 0
                                        ? DynamicRegionalPlanner.reachabilityComponentKey(reachabilityGeneration,
                                        requiredReachabilityLabel) : 0L, work);
                                if (!check.accepted()) {
                                    union |= check.conflictMask();
                                    fromCandidate = candidate + 1;
                                    continue;
                                }
                                supported = true;
                            }
                            fromRow = row + 1;
                            break;
                        }
                    }
                } else {
                    for (int candidate : traderCandidateOrders[traderIndex]) {
                        work.reserve(1L, "forward_candidate");
                        if (requiredReachabilityLabel >= 0 && !placements.fineReachabilityComponentOrUnknown(template,
                                candidate, reachabilityGeneration, requiredReachabilityLabel)) {
                            union |= 1L;
                        } else {
                            long geometryConflicts = geometryDomainPrepared
                                    ? geometryDomains.conflictCauseAfterEmptyProbe(futureDepth, candidate,
                                    geometryDomainState, work)
                                    : fineGeometryConflictMask(futureDepth, candidate, selectedCandidates,
                                    selectedDepth, work);
                            if (geometryConflicts != 0L) {
                                union |= geometryConflicts;
                            } else {
                                FineCspValueCheck check = pureValueCheck(futureDepth, candidate, selectedCandidates,
                                        selectedDepth, true,
                                        requiredReachabilityLabel >= 0
                                        ? DynamicRegionalPlanner.reachabilityComponentKey(reachabilityGeneration,
                                        requiredReachabilityLabel) : 0L, work);
                                if (check.accepted()) {
                                    supported = true;
                                    break;
                                }
                                union |= check.conflictMask();
                            }
                        }
                    }
                }
                // The union of every failed candidate's conflict causes explains the wiped-out
                // domain.
                if (!supported) {
                    return FineCspForwardCheck.wipedOut(union);
                }
            }
            // The result tells the caller whether the geometry prefix was prepared.
            return geometryDomainPrepared ? FineCspForwardCheck.supportedWithPreparedPrefix()
                    : FineCspForwardCheck.supported();
        }
    }
}
