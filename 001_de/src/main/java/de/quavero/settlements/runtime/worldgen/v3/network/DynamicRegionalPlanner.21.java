package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int ordinal;
        private final RegionalSettlementPlan.Point coarseAnchor;
        private final int[] cachedCandidates;
        private final int[] groupEnds;
        private final int[] frontierCandidates;
        // Each entry packs the row in the upper bits and the scan direction in the lowest bit.
        private final int[] frontierRowDirections;
        /**
         * Squared distance from each frontier entry to coarseAnchor, kept in step with
         * frontierCandidates.
         */
        private final long[] frontierCoarseSquared;
        /**
         * One bit per group, set once that group's component view has been written.
         */
        private final long[] retainedComponentPublishedGroups;
        /**
         * Indexed by candidate slot, not by group; each group's slice holds its header and packed
         * triples.
         */
        private final long[] retainedComponentGroups;
        private FineReachabilityLabelMemo componentPositionMemo;
        private int componentPositionGeneration;
        private int componentPositionRequiredLabel = -1;
        private int componentPositionEpoch;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;
        private boolean terminallyFailed;
        private int[] loadDestination;
        private int loadOffset;
        private int loadRetained;

        /**
         * Replaces the just-emitted root with the next supported candidate in the same row and
         * direction. Direction bit 0 scans downward from emittedCandidate - 1, and bit 1 scans
         * upward from emittedCandidate + 1. An exhausted row is dropped by moving the last entry
         * into the root. For example, label 11 is row 5 scanning upward.
         */
        private void advanceRoot(int emittedCandidate, FineNonTraderWorkBudget workBudget) {
            int label = frontierRowDirections[0];
            int row = label >>> 1;
            int outward = label & 1;
            int next = supportedCandidate(row, outward, outward == 0 ? emittedCandidate - 1 : emittedCandidate + 1, workBudget);
            if (next >= 0) {
                setFrontierEntry(0, next, label);
            } else if (--frontierSize == 0) {
                return;
            } else {
                copyFrontierEntry(frontierSize, 0);
            }
            // Sifting is needed in both cases, since a replaced or moved root can be larger than
            // its children.
            siftDown(0, workBudget);
        }

        private int supportedCandidate(
                int row,
                int outward,
                int start,
                FineNonTraderWorkBudget workBudget
        ) {
            // Every row probe is charged, and a promotion is charged only when the row yields a
            // candidate.
            workBudget.recordCursorProbe();
            int candidate = outward == 0
                    ? authority.previousSupportedCandidateInRow(ordinal, row, start)
                    : authority.nextSupportedCandidateInRow(ordinal, row, start);
            if (candidate >= 0) {
                workBudget.recordCandidatePromotion();
            }
            return candidate;
        }

        private void setFrontierEntry(int rootOrigin, int search, int label) {
            frontierCandidates[rootOrigin] = search;
            frontierRowDirections[rootOrigin] = label;
            // The distance key is computed once per entry, so comparisons never query the
            // authority.
            frontierCoarseSquared[rootOrigin] =
                    squaredDistance(authority.x(search), authority.z(search), coarseAnchor);
        }

        /**
         * Restores min-heap order from index downward, so slot 0 holds the entry nearest to
         * coarseAnchor. The children of i are 2i + 1 and 2i + 2; slot 1, for example, has children
         * 3 and 4.
         */
        private void siftDown(int index, FineNonTraderWorkBudget workBudget) {
            while (true) {
                int request = index * 2 + 1;
                if (request >= frontierSize) {
                    return;
                }
                // packedMaximumCoordinate ends up as the smaller child. On equal keys the left
                // child is kept.
                int packedMaximumCoordinate = request;
                int outward = request + 1;
                if (outward < frontierSize && compareFrontier(outward, request, workBudget) < 0) {
                    packedMaximumCoordinate = outward;
                }
                if (compareFrontier(packedMaximumCoordinate, index, workBudget) >= 0) {
                    return;
                }
                swapFrontier(packedMaximumCoordinate, index);
                index = packedMaximumCoordinate;
            }
        }

        /**
         * Orders by squared distance to coarseAnchor, then by candidate number, so entries at
         * equal distance always leave the heap in the same order. Every comparison is charged to
         * the work budget.
         */
        private int compareFrontier(int searchLeft, int searchRight, FineNonTraderWorkBudget workBudget) {
            workBudget.recordStaticHeapComparison();
            int coarse = Long.compare(frontierCoarseSquared[searchLeft], frontierCoarseSquared[searchRight]);
            return coarse != 0 ? coarse : Integer.compare(
                    frontierCandidates[searchLeft],
                    frontierCandidates[searchRight]
            );
        }

        private void swapFrontier(int left, int right) {
            int reachabilityLabel = frontierCandidates[left];
            frontierCandidates[left] = frontierCandidates[right];
            frontierCandidates[right] = reachabilityLabel;
            reachabilityLabel = frontierRowDirections[left];
            frontierRowDirections[left] = frontierRowDirections[right];
            frontierRowDirections[right] = reachabilityLabel;
            long coarse = frontierCoarseSquared[left];
            frontierCoarseSquared[left] = frontierCoarseSquared[right];
            frontierCoarseSquared[right] = coarse;
        }

        private void copyFrontierEntry(int source, int target) {
            frontierCandidates[target] = frontierCandidates[source];
            frontierRowDirections[target] = frontierRowDirections[source];
            frontierCoarseSquared[target] = frontierCoarseSquared[source];
        }

        /**
         * groupEnds holds exclusive end offsets into cachedCandidates, and group g covers
         * [groupEnds[g-1], groupEnds[g]) with group 0 starting at 0. Ends {3, 5}, for example,
         * make group 1 the slots 3 and 4.
         */
        int groupStart(int group) {
            if (group < 0 || group >= groupCount) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance group is not materialized"
                );
            }
            return group == 0 ? 0 : groupEnds[group - 1];
        }

        int groupEnd(int group) {
            if (group < 0 || group >= groupCount) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance group is not materialized"
                );
            }
            return groupEnds[group];
        }

        /**
         * Only the first publishedSize slots of cachedCandidates are readable.
         */
        int candidate(int material) {
            if (material < 0 || material >= publishedSize) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance candidate is not materialized"
                );
            }
            return cachedCandidates[material];
        }

        int loadGroup(
                int group,
                int[] destination,
                int destinationOffset,
                int physicalCapacity,
                FineNonTraderWorkBudget workBudget
        ) {
            return loadGroup(
                    group,
                    destination,
                    destinationOffset,
                    physicalCapacity,
                    workBudget,
                    null,
                    0,
                    -1
            );
        }

        /**
         * Copies the retained candidates of one group into destination from destinationOffset,
         * with this directory acting as the sink. Returns -1 when the group cannot be produced.
         * Only one load may run at a time; loadDestination, loadOffset and loadRetained hold its
         * state.
         */
        int loadGroup(
                int group,
                int[] destination,
                int destinationOffset,
                int physicalCapacity,
                FineNonTraderWorkBudget workBudget,
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel
        ) {
            int physicalCount = groupSize(group, workBudget);
            if (physicalCount < 0) {
                return -1;
            }
            // The capacity check uses the unfiltered group size, so physicalCapacity slots must be
            // free from destinationOffset even if fewer candidates are retained.
            if (physicalCount > physicalCapacity) {
                throw new IllegalArgumentException(
                        "C3 fine primary shell exceeds its CSP frame authority"
                );
            }
            if (loadDestination != null) {
                throw new IllegalStateException("C3 fine primary-group loads overlapped");
            }
            loadDestination = Objects.requireNonNull(destination, "C3 fine primary-group destination");
            loadOffset = destinationOffset;
            loadRetained = 0;
            try {
                int retained = visitGroup(
                        group,
                        workBudget,
                        reachabilityLabels,
                        reachabilityGeneration,
                        requiredReachabilityLabel,
                        this
                );
                // The visit's reported count must equal the number of accept calls it made.
                if (retained != loadRetained || retained > physicalCount) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                return retained;
            } finally {
                loadDestination = null;
                loadOffset = 0;
                loadRetained = 0;
            }
        }

        @Override
        public void accept(int candidate) {
            if (loadDestination == null) {
                throw new IllegalStateException("C3 fine primary-group load is not active");
            }
            loadDestination[loadOffset + loadRetained++] = candidate;
        }

        int visitGroup(
                int group,
                FineNonTraderWorkBudget workBudget,
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel,
                FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(workBudget, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            if (!ensureGroup(group, workBudget)) {
                return -1;
            }
            int start = groupStart(group);
            int end = groupEnd(group);
            int physicalCount = end - start;
            int retained = 0;
            // The cached view applies only to the prepared generation of this memo with a
            // non-negative required label. Any other combination falls through to the dense filter
            // below, which asks the memo about every candidate on each visit.
            if (reachabilityLabels != null
                    && requiredReachabilityLabel >= 0
                    && retainedComponentPublishedGroups != null
                    && reachabilityLabels.preparedGeneration() == reachabilityGeneration) {
                prepareComponentPositionKey(
                        reachabilityLabels,
                        reachabilityGeneration,
                        requiredReachabilityLabel,
                        workBudget
                );
                long markedCache = retainedComponentGroups[start];
                // A cached view is used only when the header's epoch in the upper 32 bits matches
                // the current key and the group's published bit is set. Published bits are never
                // cleared when the epoch changes, so the epoch check is what rejects old views.
                // Either miss reclassifies the group and rewrites its cache.
                if ((int) (markedCache >>> 32) != componentPositionEpoch) {
                    return classifyComponentGroupAndVisit(
                            group,
                            start,
                            end,
                            sink,
                            reachabilityLabels,
                            reachabilityGeneration,
                            requiredReachabilityLabel,
                            workBudget
                    );
                }
                int published = group >>> 6;
                long publishedBit = 1L << (group & 63);
                if ((retainedComponentPublishedGroups[published] & publishedBit) == 0L) {
                    return classifyComponentGroupAndVisit(
                            group,
                            start,
                            end,
                            sink,
                            reachabilityLabels,
                            reachabilityGeneration,
                            requiredReachabilityLabel,
                            workBudget
                    );
                }
                // The lower 32 bits hold the retained count. Zero means the whole group was
                // filtered out, so no slot is read.
                retained = (int) markedCache;
                if (retained == 0) {
                    return 0;
                }
                return visitRetainedComponentCandidates(start, end, retained, sink, workBudget);
            }
            for (int material = start; material < end; material++) {
                workBudget.recordDirectoryCacheRead();
                int coordinate = candidate(material);
                // Without a memo every candidate is retained.
                if (reachabilityLabels == null
                        || reachabilityLabels.retainsComponentOrUnknown(
                        reachabilityGeneration,
                        ordinal,
                        coordinate,
                        requiredReachabilityLabel
                )) {
                    sink.accept(coordinate);
                    retained++;
                }
            }
            return retained;
        }

        /**
         * Returns -1 when no further group exists, -2 when the published group was replayed,
         * and otherwise the fresh tail candidate (or -1) in the upper half and the group size
         * in the lower half.
         */
        private long prepareGroupForProductionVisitAndReplay(
                int group,
                int maximumSize,
                FineNonTraderWorkBudget workBudget,
                FineGeometryEmptyGroupMemo emptyGroups,
                int depth,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work
        ) {
            if (terminallyFailed) {
                throw new IllegalStateException(
                        "C3 fine primary-distance directory previously failed terminally"
                );
            }
            // group may equal groupCount, which means the next group to extend. Anything larger
            // would skip a group.
            if (group < 0 || group > groupCount) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance groups must be consumed monotonically"
                );
            }
            int freshTail = -1;
            if (group < groupCount) {
                int end = groupEnds[group];
                int start = group == 0 ? 0 : groupEnds[group - 1];
                int physicalCount = end - start;
                if (physicalCount < 1) {
                    throw new IllegalStateException(
                            "C3 fine primary-distance group escaped its positive authority"
                    );
                }
                if (physicalCount > maximumSize) {
                    throw new IllegalStateException(
                            "C3 fine primary shell exceeds its proven row bound"
                    );
                }
                // Replay is tried only for groups that already exist. A freshly extended group
                // always returns its size.
                if (emptyGroups != null
                        && emptyGroups.replayPublishedProductionGroup(
                        depth,
                        group,
                        arena,
                        selectedCandidates,
                        selectedDepth,
                        work
                )) {
                    return -2L;
                }
                // Existing groups carry freshTail -1 in the upper half, so a count of 3 packs to
                // 0xFFFFFFFF_00000003L. The lower half stays positive here, while -1L and -2L have
                // a negative lower half, which is how decoders tell them apart.
                return ((long) freshTail << 32) | (physicalCount & 0xFFFF_FFFFL);
            }
            if (frontierSize == 0) {
                return -1L;
            }
            try {
                freshTail = extendOneGroupWithFreshTail(workBudget);
            } catch (RuntimeException failure) {
                terminallyFailed = true;
                throw failure;
            }
            // After a successful extension, groupEnds[group] is the new group's end.
            int end = groupEnds[group];
            int start = group == 0 ? 0 : groupEnds[group - 1];
            int physicalCount = end - start;
            if (physicalCount < 1) {
                throw new IllegalStateException(
                        "C3 fine primary-distance group escaped its positive authority"
                );
            }
            if (physicalCount > maximumSize) {
                throw new IllegalStateException(
                        "C3 fine primary shell exceeds its proven row bound"
                );
            }
            return ((long) freshTail << 32) | (physicalCount & 0xFFFF_FFFFL);
        }

        /**
         * Same as the replay variant, but without the size bound or the replay memo.
         */
        private long prepareGroupForProductionVisit(
                int group,
                FineNonTraderWorkBudget workBudget
        ) {
            if (terminallyFailed) {
                throw new IllegalStateException(
                        "C3 fine primary-distance directory previously failed terminally"
                );
            }
            if (group < 0 || group > groupCount) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance groups must be consumed monotonically"
                );
            }
            int freshTail = -1;
            if (group == groupCount) {
                if (frontierSize == 0) {
                    return -1L;
                }
                try {
                    freshTail = extendOneGroupWithFreshTail(workBudget);
                } catch (RuntimeException failure) {
                    terminallyFailed = true;
                    throw failure;
                }
            }
            int end = groupEnds[group];
            int start = group == 0 ? 0 : groupEnds[group - 1];
            int physicalCount = end - start;
            if (physicalCount < 1) {
                throw new IllegalStateException(
                        "C3 fine primary-distance group escaped its positive authority"
                );
            }
            return ((long) freshTail << 32) | (physicalCount & 0xFFFF_FFFFL);
        }

        private int visitPreparedProductionGroup(
                int group,
                int physicalCount,
                int freshTail,
                FineNonTraderWorkBudget workBudget,
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel,
                FinePrimaryGroupCandidateSink sink
        ) {
            // With a memo the component path is taken even for a freshly extended group, so
            // freshTail is not used there.
            if (reachabilityLabels != null) {
                return visitPreparedComponentProductionGroup(
                        group,
                        physicalCount,
                        workBudget,
                        reachabilityLabels,
                        reachabilityGeneration,
                        requiredReachabilityLabel,
                        sink
                );
            }
            // freshTail -1 marks a group that was already built before this prepare.
            if (freshTail < 0) {
                return visitPreparedPublishedRawProductionGroup(
                        group,
                        physicalCount,
                        workBudget,
                        sink
                );
            }
            return visitFreshProductionGroup(group, physicalCount, freshTail, workBudget, sink);
        }

        private int visitFreshProductionGroup(
                int group,
                int physicalCount,
                int freshTail,
                FineNonTraderWorkBudget workBudget,
                FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(workBudget, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int end = groupEnds[group];
            int start = end - physicalCount;
            // The last slot is not read from the cache; the tail found by the extension arrives in
            // freshTail instead. Every candidate is delivered, so the result is physicalCount.
            for (int material = start; material < end - 1; material++) {
                workBudget.recordFreshRawDirectoryCacheRead();
                sink.accept(candidate(material));
            }
            sink.accept(freshTail);
            return physicalCount;
        }

        private int visitPreparedPublishedRawProductionGroup(
                int group,
                int physicalCount,
                FineNonTraderWorkBudget workBudget,
                FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(workBudget, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int end = groupEnds[group];
            int start = end - physicalCount;
            int retained = 0;
            for (int material = start; material < end; material++) {
                workBudget.recordPublishedRawDirectoryCacheRead();
                int coordinate = candidate(material);
                sink.accept(coordinate);
                retained++;
            }
            return retained;
        }

        private int visitPreparedComponentProductionGroup(
                int group,
                int physicalCount,
                FineNonTraderWorkBudget workBudget,
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel,
                FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(workBudget, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int end = groupEnds[group];
            int start = end - physicalCount;
            int physicalEnd = end;
            int retained = 0;
            if (requiredReachabilityLabel >= 0
                    && retainedComponentPublishedGroups != null
                    && reachabilityLabels.preparedGeneration() == reachabilityGeneration) {
                prepareComponentPositionKey(
                        reachabilityLabels,
                        reachabilityGeneration,
                        requiredReachabilityLabel,
                        workBudget
                );
                long markedCache = retainedComponentGroups[start];
                if ((int) (markedCache >>> 32) != componentPositionEpoch) {
                    return classifyComponentGroupAndVisit(
                            group,
                            start,
                            physicalEnd,
                            sink,
                            reachabilityLabels,
                            reachabilityGeneration,
                            requiredReachabilityLabel,
                            workBudget
                    );
                }
                int published = group >>> 6;
                long publishedBit = 1L << (group & 63);
                if ((retainedComponentPublishedGroups[published] & publishedBit) == 0L) {
                    return classifyComponentGroupAndVisit(
                            group,
                            start,
                            physicalEnd,
                            sink,
                            reachabilityLabels,
                            reachabilityGeneration,
                            requiredReachabilityLabel,
                            workBudget
                    );
                }
                retained = (int) markedCache;
                if (retained == 0) {
                    return 0;
                }
                return visitRetainedComponentProductionCandidates(
                        start,
                        physicalEnd,
                        retained,
                        sink,
                        workBudget
                );
            }
            for (int material = start; material < physicalEnd; material++) {
                workBudget.recordComponentDenseDirectoryCacheRead();
                int coordinate = candidate(material);
                if (reachabilityLabels.retainsComponentOrUnknown(
                        reachabilityGeneration,
                        ordinal,
                        coordinate,
                        requiredReachabilityLabel
                )) {
                    sink.accept(coordinate);
                    retained++;
                }
            }
            return retained;
        }

        long prepareGroupForProductionVisitForTest(
                int group,
                FineNonTraderWorkBudget workBudget
        ) {
            return prepareGroupForProductionVisit(group, workBudget);
        }

        static long prepareGroupForProductionVisitAndReplayForTest(
                FinePrimaryDistanceDirectory directory,
                int group,
                int maximumSize,
                FineNonTraderWorkBudget workBudget,
                FineGeometryEmptyGroupMemo emptyGroups,
                int depth,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work
        ) {
            return directory.prepareGroupForProductionVisitAndReplay(
                    group,
                    maximumSize,
                    workBudget,
                    emptyGroups,
                    depth,
                    arena,
                    selectedCandidates,
                    selectedDepth,
                    work
            );
        }

        int visitPreparedProductionGroupForTest(
                int group,
                long prepared,
                FineNonTraderWorkBudget workBudget,
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel,
                FinePrimaryGroupCandidateSink sink
        ) {
            // The lower half is negative only for the -1 and -2 results, which end here with -1.
            // The arithmetic shift keeps freshTail's sign, so an upper half of 0xFFFFFFFF gives
            // -1.
            int physicalCount = (int) prepared;
            if (physicalCount < 0) {
                return -1;
            }
            return visitPreparedProductionGroup(
                    group,
                    physicalCount,
                    (int) (prepared >> 32),
                    workBudget,
                    reachabilityLabels,
                    reachabilityGeneration,
                    requiredReachabilityLabel,
                    sink
            );
        }

        private void prepareComponentPositionKey(
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel,
                FineNonTraderWorkBudget workBudget
        ) {
            // Repeating the same memo, generation and required label keeps the epoch, so group
            // views classified under that key stay valid.
            if (componentPositionMemo == reachabilityLabels
                    && componentPositionGeneration == reachabilityGeneration
                    && componentPositionRequiredLabel == requiredReachabilityLabel) {
                return;
            }
            // A new epoch invalidates every cached group view; on wrap-around the cache is cleared.
            if (componentPositionEpoch == Integer.MAX_VALUE) {
                workBudget.recordCspWork(
                        retainedComponentGroups.length,
                        "directory_component_view_epoch_clear"
                );
                Arrays.fill(retainedComponentGroups, 0L);
                componentPositionEpoch = 1;
            } else {
                componentPositionEpoch++;
            }
            componentPositionMemo = reachabilityLabels;
            componentPositionGeneration = reachabilityGeneration;
            componentPositionRequiredLabel = requiredReachabilityLabel;
        }

        /**
         * Filters a group by reachability and caches the result: the group's first slot holds the
         * epoch and retained count, the following slots hold up to three retained candidates each,
         * stored as candidate + 1 in 21-bit fields.
         */
        private int classifyComponentGroupAndVisit(
                int group,
                int start,
                int physicalEnd,
                FinePrimaryGroupCandidateSink sink,
                FineReachabilityLabelMemo reachabilityLabels,
                int reachabilityGeneration,
                int requiredReachabilityLabel,
                FineNonTraderWorkBudget workBudget
        ) {
            // The cache reuses the group's own slots in retainedComponentGroups. Slot start is the
            // header, and slots start+1 up to physicalEnd-1 take packed triples. A group of n >= 2
            // candidates has n - 1 spare slots and needs at most ceil(n / 3) of them: n = 2 needs
            // 1 of 1, and n = 7 needs 3 of 6. A group of one has no spare slot, which is why it is
            // handled separately.
            int physicalCount = physicalEnd - start;
            workBudget.recordDirectoryComponentClassifications(physicalCount);
            if (physicalCount == 1) {
                int coordinate = cachedCandidates[start];
                int retained = reachabilityLabels.retainsComponentOrUnknown(
                        reachabilityGeneration,
                        ordinal,
                        coordinate,
                        requiredReachabilityLabel
                ) ? 1 : 0;
                if (retained == 1) {
                    sink.accept(coordinate);
                }
                int published = group >>> 6;
                long publishedBit = 1L << (group & 63);
                // For a single-candidate group only the count is stored. A later replay with count
                // 1 reads the candidate straight from cachedCandidates.
                retainedComponentGroups[start] =
                        ((long) componentPositionEpoch << 32) | Integer.toUnsignedLong(retained);
                retainedComponentPublishedGroups[published] |= publishedBit;
                return retained;
            }
            int retained = 0;
            int packedStart = start + 1;
            int packedSize = 0;
            long packedCoordinates = 0L;
            for (int material = start; material < physicalEnd; material++) {
                int coordinate = cachedCandidates[material];
                if (reachabilityLabels.retainsComponentOrUnknown(
                        reachabilityGeneration,
                        ordinal,
                        coordinate,
                        requiredReachabilityLabel
                )) {
                    sink.accept(coordinate);
                    // Each field is 21 bits wide, so candidate + 1 must stay below 2^21 or it
                    // spills into the next field. For example, retaining candidates 4, 9 and 12
                    // writes 5 | 10 << 21 | 13 << 42 into one slot.
                    long encoded = coordinate + 1L;
                    packedCoordinates |= encoded << (packedSize * 21);
                    packedSize++;
                    retained++;
                    if (packedSize == 3) {
                        retainedComponentGroups[packedStart++] = packedCoordinates;
                        packedCoordinates = 0L;
                        packedSize = 0;
                    }
                }
            }
            if (packedSize != 0) {
                retainedComponentGroups[packedStart] = packedCoordinates;
            }
            int published = group >>> 6;
            long publishedBit = 1L << (group & 63);
            // The header is written only after the loop. If the sink throws partway, the header
            // keeps its old epoch and the half-written slice is reclassified next time.
            retainedComponentGroups[start] =
                    ((long) componentPositionEpoch << 32) | Integer.toUnsignedLong(retained);
            retainedComponentPublishedGroups[published] |= publishedBit;
            return retained;
        }

        private int visitRetainedComponentCandidates(
                int start,
                int physicalEnd,
                int retained,
                FinePrimaryGroupCandidateSink sink,
                FineNonTraderWorkBudget workBudget
        ) {
            // A single-candidate group has no packed slot, and its count can only be 1 here.
            if (physicalEnd - start == 1) {
                workBudget.recordDirectoryCacheRead();
                sink.accept(cachedCandidates[start]);
                return 1;
            }
            int remaining = retained;
            // Fields are read in order until retained candidates have been delivered. Running out
            // of slots first means the header count does not fit the group's slice.
            for (int packedIndex = start + 1; packedIndex < physicalEnd; packedIndex++) {
                workBudget.recordDirectoryCacheRead();
                long packedCoordinates = retainedComponentGroups[packedIndex];
                sink.accept((int) (packedCoordinates & 0x1F_FFFFL) - 1);
                if (--remaining == 0) {
                    return retained;
                }
                sink.accept((int) ((packedCoordinates >>> 21) & 0x1F_FFFFL) - 1);
                if (--remaining == 0) {
                    return retained;
                }
                sink.accept((int) ((packedCoordinates >>> 42) & 0x1F_FFFFL) - 1);
                if (--remaining == 0) {
                    return retained;
                }
            }
            throw new IllegalStateException(
                    "C3 fine component-candidate view escaped its packed group slice"
            );
        }

        /**
         * Same decoding as visitRetainedComponentCandidates, charged to the production cached-read
         * counter.
         */
        private int visitRetainedComponentProductionCandidates(
                int start,
                int physicalEnd,
                int retained,
                FinePrimaryGroupCandidateSink sink,
                FineNonTraderWorkBudget workBudget
        ) {
            if (physicalEnd - start == 1) {
                workBudget.recordComponentCachedDirectoryCacheRead();
                sink.accept(cachedCandidates[start]);
                return 1;
            }
            int remaining = retained;
            for (int packedIndex = start + 1; packedIndex < physicalEnd; packedIndex++) {
                workBudget.recordComponentCachedDirectoryCacheRead();
                long packedCoordinates = retainedComponentGroups[packedIndex];
                sink.accept((int) (packedCoordinates & 0x1F_FFFFL) - 1);
                if (--remaining == 0) {
                    return retained;
                }
                sink.accept((int) ((packedCoordinates >>> 21) & 0x1F_FFFFL) - 1);
                if (--remaining == 0) {
                    return retained;
                }
                sink.accept((int) ((packedCoordinates >>> 42) & 0x1F_FFFFL) - 1);
                if (--remaining == 0) {
                    return retained;
                }
            }
            throw new IllegalStateException(
                    "C3 fine production component-candidate view escaped its packed group slice"
            );
        }

        /**
         * Returns -1 when ensureGroup cannot provide the group.
         */
        int groupSize(int group, FineNonTraderWorkBudget workBudget) {
            if (!ensureGroup(group, workBudget)) {
                return -1;
            }
            return groupEnd(group) - groupStart(group);
        }

        int cachedCandidateCount() {
            return publishedSize;
        }

        int cachedGroupCount() {
            return groupCount;
        }

        /**
         * Number of rows still feeding candidates into the frontier heap.
         */
        int liveStreamCount() {
            return frontierSize;
        }
    }
}
