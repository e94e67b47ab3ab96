package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * shellIndex -1 means the source is exhausted and stagedCount -1 means nothing was staged. An
     * exhausted cursor cannot report staged values.
     */
    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        /**
         * Builds a cursor for the path where the shell is loaded through shellSize and loadShell
         * instead of being staged.
         */
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }
        FineCspShellCursor {
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                || shellIndex < 0 && stagedCount >= 0) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int shellIndex, int physicalCapacity, int candidate);
        int size();
        int candidate(int index);
        void rank(int index, int secondaryKey, long stableTie);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String phase);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        /**
         * An accepted value has no conflict, and a rejected value may carry an empty mask.
         */
        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    record FineCspForwardCheck(boolean wipeout, long conflictMask) {
        private static final FineCspForwardCheck SUPPORTED = new FineCspForwardCheck(false, 0L);
        /**
         * Holds the same values as SUPPORTED and is told apart only by reference identity, so a
         * freshly built (false, 0) check never counts as a prepared prefix, even though record
         * equals() calls the two equal.
         */
        private static final FineCspForwardCheck SUPPORTED_WITH_PREPARED_PREFIX =
                new FineCspForwardCheck(false, 0L);

        FineCspForwardCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP forward conflict");
            }
            if (!wipeout && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "supported C3 fine CSP domain cannot carry a conflict");
            }
        }

        static FineCspForwardCheck supported() {
            return SUPPORTED;
        }

        static FineCspForwardCheck supportedWithPreparedPrefix() {
            return SUPPORTED_WITH_PREPARED_PREFIX;
        }

        /**
         * Compares by identity on purpose; equals() cannot separate this instance from SUPPORTED.
         */
        boolean prefixPreparedForInitialChildStage() {
            return this == SUPPORTED_WITH_PREPARED_PREFIX;
        }

        static FineCspForwardCheck wipedOut(long conflictMask) {
            return new FineCspForwardCheck(true, conflictMask);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(
                int depth,
                int candidate,
                int[] assignments,
                int depthCount,
                FineCspWorkCharger work);

        /**
         * By default no domain is wiped out, and the result is never the prepared-prefix instance.
         */
        default FineCspForwardCheck forwardCheck(
                int nextDepth,
                int[] assignments,
                int depthCount,
                FineCspWorkCharger work) {
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(
                int[] assignments,
                int depthCount,
                FineCspWorkCharger work);

        /**
         * By default retainedPrefixDepth is ignored and the full depth is checked.
         */
        default FineCspTerminalCheck terminalAtRetainedPrefix(
                int[] assignments,
                int fullDepthCount,
                int retainedPrefixDepth,
                FineCspWorkCharger work) {
            return terminalAtDepth(assignments, fullDepthCount, work);
        }
    }

    enum FineCspTerminalStatus {
        ACCEPT,
        CONTINUE,
        REJECT
    }

    record FineCspTerminalCheck(FineCspTerminalStatus status, long conflictMask) {
        private static final FineCspTerminalCheck ACCEPTED =
                new FineCspTerminalCheck(FineCspTerminalStatus.ACCEPT, 0L);
        private static final FineCspTerminalCheck CONTINUE =
                new FineCspTerminalCheck(FineCspTerminalStatus.CONTINUE, 0L);

        /**
         * Only ACCEPT is forced to an empty mask. CONTINUE and REJECT may carry any non-negative
         * mask.
         */
        FineCspTerminalCheck {
            Objects.requireNonNull(status, "C3 fine CSP terminal status");
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP terminal conflict");
            }
            if (status == FineCspTerminalStatus.ACCEPT && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP terminal cannot carry a conflict");
            }
        }

        static FineCspTerminalCheck accept() {
            return ACCEPTED;
        }

        /**
         * A non-terminal branch without a reusable prefix clause.
         */
        static FineCspTerminalCheck continueSearch() {
            return CONTINUE;
        }

        static FineCspTerminalCheck continueSearch(long conflictMask) {
            return new FineCspTerminalCheck(FineCspTerminalStatus.CONTINUE, conflictMask);
        }

        static FineCspTerminalCheck rejected(long conflictMask) {
            return new FineCspTerminalCheck(FineCspTerminalStatus.REJECT, conflictMask);
        }
    }

    /**
     * Keeps one candidate heap per depth in shared pool arrays, and tracks modeled bytes, work,
     * and shell-load statistics against fixed caps.
     */
    static final class FineCspArena implements FineCspWorkCharger, FineCspShellStage {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int[] EMPTY_INTS = {};
        private static final long[] EMPTY_LONGS = {};

        private final int depthCount;
        private final long maximumModeledBytes;
        private final long fixedModeledBytes;
        private final long maximumWork;
        private final FineCspWorkCharger cumulativeWork;
        private final int[] maximumShellSizes;
        private final int[] selectedCandidates;
        private final int[] nextShellIndexes;
        private final int[] heapSizes;
        private final int[] heapOffsets;
        private final int[] heapSlots;
        private final long[] conflictUnions;
        // One revision per selected prefix length; index 0 is the empty prefix.
        private final long[] selectedPrefixRevisions;

        private int[] heapCandidates = EMPTY_INTS;
        private int[] heapSecondaryKeys = EMPTY_INTS;
        private long[] heapStableTies = EMPTY_LONGS;
        private int poolTop;
        private long modeledBytes;
        private long maximumModeledPeakBytes;
        private long work;
        private long shellLoads;
        private long candidatePops;
        private long heapComparisons;
        private long monotoneResumes;
        private long hardResets;
        private long constraintGeneration;
        private long resetEpoch = 1L;
        private long nextSelectedPrefixRevision = 1L;
        private int stagingDepth = -1;
        private int stagingShell = -1;
        private int stagingCapacity;
        private int stagingOffset = -1;
        private int stagingSize;
        private int stagingRanked;

        FineCspArena(int[] maximumShellSizes, long maximumModeledBytes, long maximumWork) {
            this(maximumShellSizes, 0L, maximumModeledBytes, maximumWork, null);
        }

        FineCspArena(
                int[] maximumShellSizes,
                long maximumModeledBytes,
                long maximumWork,
                FineCspWorkCharger cumulativeWork) {
            this(maximumShellSizes, 0L, maximumModeledBytes, maximumWork, cumulativeWork);
        }

        /**
         * An overflow of the modeled byte sum is reported as a performance blocker rather than
         * as an {@code ArithmeticException}.
         */
        FineCspArena(
                int[] maximumShellSizes,
                long additionalModeledBytes,
                long maximumModeledBytes,
                long maximumWork,
                FineCspWorkCharger cumulativeWork) {
            Objects.requireNonNull(maximumShellSizes, "C3 fine CSP shell bounds");
            // Conflict masks keep one bit per earlier depth in a signed long.
            if (maximumShellSizes.length < 1 || maximumShellSizes.length > 62) {
                throw new IllegalArgumentException("C3 fine CSP depth must be in [1,62]");
            }
            if (maximumModeledBytes < 1L || maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP memory and work bounds must be positive");
            }
            if (additionalModeledBytes < 0L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP additional modeled bytes are negative");
            }
            final long required;
            try {
                for (int maximumShellSize : maximumShellSizes) {
                    if (maximumShellSize < 1) {
                        throw new IllegalArgumentException(
                                "C3 fine CSP frame must hold one shell value");
                    }
                }
                // Only the byte sum can throw ArithmeticException here. The
                // IllegalArgumentException from the loop is not caught and passes through
                // unchanged.
                required = Math.addExact(
                        modeledMetadataBytes(maximumShellSizes.length),
                        additionalModeledBytes);
            } catch (ArithmeticException overflow) {
                throw performanceBlocker(
                        "arena_preflight",
                        0L,
                        maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            if (required > maximumModeledBytes) {
                throw performanceBlocker(
                        "arena_preflight",
                        0L,
                        maximumWork,
                        ";modeled_bytes=" + required + ";byte_cap=" + maximumModeledBytes);
            }

            depthCount = maximumShellSizes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            fixedModeledBytes = required;
            modeledBytes = required;
            maximumModeledPeakBytes = required;
            this.maximumWork = maximumWork;
            this.cumulativeWork = cumulativeWork;
            // The bounds are cloned so later changes to the caller's array cannot widen or shrink
            // a frame.
            this.maximumShellSizes = maximumShellSizes.clone();
            selectedCandidates = new int[depthCount];
            nextShellIndexes = new int[depthCount];
            heapSizes = new int[depthCount];
            heapOffsets = new int[depthCount];
            heapSlots = new int[depthCount];
            conflictUnions = new long[depthCount];
            selectedPrefixRevisions = new long[depthCount + 1];
            selectedPrefixRevisions[0] = 1L;
            // -1 means no candidate is selected, no frame is opened, or no heap is placed.
            Arrays.fill(selectedCandidates, -1);
            Arrays.fill(nextShellIndexes, -1);
            Arrays.fill(heapOffsets, -1);
        }

        private int nextCandidate(int depth, FineCspShellSource source) {
            requireDepth(depth);
            Objects.requireNonNull(source, "C3 fine CSP shell source");
            // A negative next-shell index means this frame has not been opened since the last
            // reset.
            if (nextShellIndexes[depth] < 0) {
                openFrame(depth);
            }

            while (heapSizes[depth] == 0) {
                releaseEmptyShell(depth);
                // One work unit is charged for each load attempt, including attempts that find the
                // source exhausted.
                reserve(1L, "shell_load");
                int requestedShell = nextShellIndexes[depth];
                beginShellStage(depth);
                FineCspShellCursor cursor;
                try {
                    cursor = Objects.requireNonNull(
                            source.stageNextShell(
                                    depth,
                                    requestedShell,
                                    selectedCandidates,
                                    depth,
                                    maximumShellSizes[depth],
                                    this,
                                    this),
                            "C3 fine source staged no physical-shell cursor");
                } catch (RuntimeException failure) {
                    // Releases any pool slots that append acquired before the failure, so no
                    // half-staged shell stays reserved.
                    abortShellStage();
                    throw failure;
                }
                int shell = cursor.shellIndex();
                long cursorShellLoads;
                int nextPhysicalShell;
                try {
                    // A cursor may skip physical shells but may never go back to one before the
                    // requested shell.
                    if (shell >= 0 && shell < requestedShell) {
                        throw new IllegalStateException(
                                "C3 fine source moved its physical shell cursor backwards");
                    }
                    // skippedShells must equal the exact gap from the requested shell. For
                    // example, requesting 4 and returning 7 requires 3.
                    if (shell >= 0 && cursor.skippedShells() != shell - requestedShell) {
                        throw new IllegalStateException(
                                "C3 fine source misreported skipped physical shells");
                    }
                    validateStagedCursor(cursor);
                    // The new count is built in locals so that a rejected cursor or an overflow
                    // leaves shellLoads as it was.
                    cursorShellLoads = Math.addExact(
                            shellLoads,
                            cursor.skippedShells());
                    nextPhysicalShell = shell >= 0 ? Math.addExact(shell, 1) : -1;
                    if (cursor.stagedCount() >= 0) {
                        cursorShellLoads = Math.incrementExact(cursorShellLoads);
                    }
                } catch (RuntimeException failure) {
                    abortShellStage();
                    throw failure;
                }
                shellLoads = cursorShellLoads;
                if (shell < 0) {
                    clearShellStage();
                    return -1;
                }

                if (cursor.stagedCount() >= 0) {
                    int loaded = cursor.stagedCount();
                    int offset = stagingOffset;
                    // A single staged value is returned directly, with no heap built. Its shell
                    // slot is released at once and the cursor still advances.
                    if (loaded == 1) {
                        int candidate = heapCandidates[offset];
                        nextShellIndexes[depth] = nextPhysicalShell;
                        clearShellStage();
                        releaseEmptyShell(depth);
                        candidatePops++;
                        return candidate;
                    }
                    // Shrinks the reservation from the declared physical capacity down to the
                    // number of values actually staged.
                    if (loaded < stagingCapacity) {
                        heapSlots[depth] = loaded;
                        poolTop = Math.addExact(offset, loaded);
                    }
                    nextShellIndexes[depth] = nextPhysicalShell;
                    heapSizes[depth] = loaded;
                    clearShellStage();
                    // Builds the heap bottom-up from the last parent. With 5 values, indices 1 and
                    // then 0 are sifted.
                    for (int parent = loaded / 2 - 1; parent >= 0; parent--) {
                        siftDown(depth, parent);
                    }
                    continue;
                }

                clearShellStage();
                // This is the unstaged path. The source first preflights a size, and a negative
                // size means the source is exhausted.
                int planned = source.shellSize(
                        depth,
                        shell,
                        selectedCandidates,
                        depth,
                        maximumShellSizes[depth],
                        this);
                if (planned < 0) {
                    return -1;
                }
                if (planned < 1 || planned > maximumShellSizes[depth]) {
                    throw new IllegalStateException(
                            "C3 fine CSP source preflighted an invalid shell size");
                }
                // Exactly the preflighted size is reserved before loading, so loadShell writes
                // into slots offset up to offset + planned - 1.
                int offset = acquireShell(depth, planned);
                int loaded;
                try {
                    loaded = source.loadShell(
                            depth,
                            shell,
                            selectedCandidates,
                            depth,
                            heapCandidates,
                            heapSecondaryKeys,
                            heapStableTies,
                            offset,
                            planned,
                            this);
                } catch (RuntimeException failure) {
                    releaseEmptyShell(depth);
                    throw failure;
                }
                if (loaded < 0) {
                    releaseEmptyShell(depth);
                    return -1;
                }
                if (loaded < 0 || loaded > planned) {
                    releaseEmptyShell(depth);
                    throw new IllegalStateException(
                            "C3 fine CSP source published an invalid shell size");
                }
                shellLoads++;
                if (loaded < planned) {
                    // Shrink the preflighted reservation to the loaded size.
                    heapSlots[depth] = loaded;
                    poolTop = Math.addExact(offset, loaded);
                }
                nextShellIndexes[depth] = Math.addExact(shell, 1);
                heapSizes[depth] = loaded;
                // An empty shell is released and the loop moves on to the next physical shell,
                // whose index has already been advanced.
                if (loaded == 0) {
                    releaseEmptyShell(depth);
                    continue;
                }

                for (int parent = loaded / 2 - 1; parent >= 0; parent--) {
                    siftDown(depth, parent);
                }
            }

            reserve(1L, "candidate_pop");
            int offset = heapOffsets[depth];
            int candidate = heapCandidates[offset];
            // Pops the heap root by moving the last entry into the root and sifting it down.
            int remaining = --heapSizes[depth];
            if (remaining > 0) {
                copyHeapEntry(offset + remaining, offset);
                siftDown(depth, 0);
            }
            heapSlots[depth] = remaining;
            // Sets the pool top just past the remaining entries, which drops the popped slot from
            // the modeled pool.
            poolTop = Math.addExact(offset, remaining);
            // An emptied heap releases its slots, so the next call loads a fresh shell.
            if (remaining == 0) {
                releaseEmptyShell(depth);
            }
            candidatePops++;
            return candidate;
        }

        /**
         * Consumes a forward-check frame after its initial child stage has already been fused into
         * that check.
         */
        private int nextCandidateAfterPreparedForward(
                int depth,
                FineCspShellSource source) {
            // Work is charged before the frame checks, so a rejected handoff still costs one unit.
            reserve(1L, "shell_load");
            requireDepth(depth);
            Objects.requireNonNull(source, "C3 fine CSP shell source");
            // Only a frame that is open at shell 0, has an empty heap and has no selection can
            // take the fused child stage.
            if (nextShellIndexes[depth] != 0
                || heapSizes[depth] != 0
                || selectedCandidates[depth] >= 0) {
                throw new IllegalStateException(
                        "C3 fine prepared-prefix handoff escaped its fresh child frame");
            }

            releaseEmptyShell(depth);
            int requestedShell = nextShellIndexes[depth];
            beginShellStage(depth);
            FineCspShellCursor cursor;
            try {
                cursor = Objects.requireNonNull(
                        source.stageNextShellAfterPreparedForward(
                                depth,
                                requestedShell,
                                selectedCandidates,
                                depth,
                                maximumShellSizes[depth],
                                this,
                                this),
                        "C3 fine source staged no prepared-prefix cursor");
            } catch (RuntimeException failure) {
                abortShellStage();
                throw failure;
            }

            int shell = cursor.shellIndex();
            long cursorShellLoads;
            int nextPhysicalShell;
            try {
                if (shell >= 0 && shell < requestedShell) {
                    throw new IllegalStateException(
                            "C3 fine source moved its physical shell cursor backwards");
                }
                if (shell >= 0 && cursor.skippedShells() != shell - requestedShell) {
                    throw new IllegalStateException(
                            "C3 fine source misreported skipped physical shells");
                }
                validateStagedCursor(cursor);
                // A prepared-prefix source must stage at least one value unless it reports
                // exhaustion.
                if (shell >= 0 && cursor.stagedCount() <= 0) {
                    throw new IllegalStateException(
                            "C3 fine prepared-prefix source did not fuse its child stage");
                }

                // Account exactly the shell-advancement decisions this source reported.
                cursorShellLoads = Math.addExact(shellLoads, cursor.skippedShells());
                nextPhysicalShell = shell >= 0 ? Math.addExact(shell, 1) : -1;
                if (cursor.stagedCount() >= 0) {
                    // A staged child is one additional physical shell load.
                    cursorShellLoads = Math.incrementExact(cursorShellLoads);
                }
            } catch (RuntimeException failure) {
                abortShellStage();
                throw failure;
            }
            shellLoads = cursorShellLoads;
            if (shell < 0) {
                clearShellStage();
                return -1;
            }

            int loaded = cursor.stagedCount();
            int offset = stagingOffset;
            if (loaded == 1) {
                int candidate = heapCandidates[offset];
                nextShellIndexes[depth] = nextPhysicalShell;
                clearShellStage();
                releaseEmptyShell(depth);
                candidatePops++;
                return candidate;
            }

            if (loaded < stagingCapacity) {
                heapSlots[depth] = loaded;
                poolTop = Math.addExact(offset, loaded);
            }
            nextShellIndexes[depth] = nextPhysicalShell;
            heapSizes[depth] = loaded;
            clearShellStage();
            for (int parent = loaded / 2 - 1; parent >= 0; parent--) {
                siftDown(depth, parent);
            }
            // The heap was just built from two or more values, so popping cannot find it empty.
            return popCandidate(depth);
        }

        /** Pops from a frame whose first shell cursor and heap are already initialized. */
        private int popCandidate(int depth) {
            reserve(1L, "candidate_pop");
            int offset = heapOffsets[depth];
            int candidate = heapCandidates[offset];
            int remaining = --heapSizes[depth];
            if (remaining > 0) {
                copyHeapEntry(offset + remaining, offset);
                siftDown(depth, 0);
            }
            heapSlots[depth] = remaining;
            poolTop = Math.addExact(offset, remaining);
            if (remaining == 0) {
                releaseEmptyShell(depth);
            }
            candidatePops++;
            return candidate;
        }

        private void beginShellStage(int depth) {
            // Only one shell stage may be active at a time, because staging state is held in
            // single fields and not per depth.
            if (stagingDepth >= 0) {
                throw new IllegalStateException("C3 fine CSP shell stage overlapped");
            }
            stagingDepth = depth;
            stagingShell = -1;
            stagingCapacity = 0;
            stagingOffset = -1;
            stagingSize = 0;
            stagingRanked = 0;
        }

        private void validateStagedCursor(FineCspShellCursor cursor) {
            if (cursor.stagedCount() < 0) {
                // A source that appended values must publish them through stagedCount. It cannot
                // leave them staged without reporting them.
                if (stagingSize != 0 || stagingOffset >= 0) {
                    throw new IllegalStateException("C3 fine source staged values without publishing them");
                }
                return;
            }
            // Every appended value must be ranked exactly once, and the cursor must name the same
            // shell that the values were appended to.
            if (cursor.stagedCount() < 1
                || cursor.stagedCount() != stagingSize
                || cursor.shellIndex() != stagingShell
                || stagingOffset < 0
                || stagingCapacity < stagingSize
                || stagingRanked != stagingSize) {
                throw new IllegalStateException("C3 fine source published an invalid staged shell");
            }
        }

        private void abortShellStage() {
            if (stagingOffset >= 0) {
                releaseEmptyShell(stagingDepth);
            }
            clearShellStage();
        }

        private void clearShellStage() {
            stagingDepth = -1;
            stagingShell = -1;
            stagingCapacity = 0;
            stagingOffset = -1;
            stagingSize = 0;
            stagingRanked = 0;
        }

        @Override
        public void append(int shellIndex, int physicalCapacity, int candidate) {
            // A negative candidate is refused because -1 means "no candidate" throughout the
            // arena.
            if (stagingDepth < 0
                || shellIndex < 0
                || physicalCapacity < 1
                || physicalCapacity > maximumShellSizes[stagingDepth]
                || candidate < 0) {
                throw new IllegalArgumentException(
                        "C3 fine source escaped its staged-shell authority");
            }
            // The first append reserves pool slots for the declared physical capacity. Later
            // appends must name that same shell and capacity.
            if (stagingOffset < 0) {
                stagingShell = shellIndex;
                stagingCapacity = physicalCapacity;
                stagingOffset = acquireShell(stagingDepth, physicalCapacity);
            } else if (stagingShell != shellIndex || stagingCapacity != physicalCapacity) {
                throw new IllegalStateException(
                        "C3 fine source merged physical staged shells");
            }
            if (stagingSize >= stagingCapacity) {
                throw new IllegalStateException("C3 fine source overflowed its staged shell");
            }
            heapCandidates[stagingOffset + stagingSize++] = candidate;
        }

        @Override
        public int size() {
            if (stagingDepth < 0) {
                throw new IllegalStateException("C3 fine shell stage is not active");
            }
            return stagingSize;
        }

        @Override
        public int candidate(int index) {
            // Outside an active stage, stagingSize is 0, so every index is refused.
            if (index < 0 || index >= stagingSize) {
                throw new IllegalArgumentException(
                        "C3 fine staged candidate index escaped its shell");
            }
            return heapCandidates[stagingOffset + index];
        }

        @Override
        public void rank(int index, int secondaryKey, long stableTie) {
            // Ranks must be supplied in index order, once per staged value.
            if (index < 0 || index >= stagingSize || index != stagingRanked) {
                throw new IllegalArgumentException(
                        "C3 fine staged rank index escaped its shell");
            }
            heapSecondaryKeys[stagingOffset + index] = secondaryKey;
            heapStableTies[stagingOffset + index] = stableTie;
            stagingRanked++;
        }

        private void select(int depth, int candidate) {
            requireDepth(depth);
            // Selection needs an opened frame that has no current selection. Call
            // rejectSelectedValue before selecting again at the same depth.
            if (nextShellIndexes[depth] < 0 || selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine CSP selection escaped its open frame");
            }
            // The revision is computed with incrementExact before any state changes, so an
            // overflow leaves the selection, the suffix and the counter untouched.
            long prefixRevision = Math.incrementExact(nextSelectedPrefixRevision);
            // Deeper frames were built on the previous value at this depth, so they are reset
            // before the new candidate is recorded.
            resetSuffix(depth + 1);
            selectedCandidates[depth] = candidate;
            nextSelectedPrefixRevision = prefixRevision;
            // Slot depth + 1 is the revision of the prefix of length depth + 1. Slot 0 and the
            // counter both start at 1, so the first selection gets revision 2.
            selectedPrefixRevisions[depth + 1] = prefixRevision;
        }

        private void rejectSelectedValue(int depth) {
            requireDepth(depth);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            // This revision is released; the next selection allocates a fresh one.
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        void addConflict(int depth, long conflictMask) {
            requireDepth(depth);
            // Only bits of strictly earlier depths are allowed. At depth 3 the mask is 0b111, and
            // at depth 0 only a zero mask passes.
            long allowed = (1L << depth) - 1L;
            if (conflictMask < 0L || (conflictMask & ~allowed) != 0L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP conflict escaped earlier depths");
            }
            conflictUnions[depth] |= conflictMask;
        }

        private void seedOpenFrameConflict(int depth, long conflictMask) {
            requireDepth(depth);
            // Opens the frame when needed, so a child conflict can be recorded before any
            // candidate is drawn at that depth.
            if (nextShellIndexes[depth] < 0) {
                openFrame(depth);
            }
            // Conflicts from children belong to an unselected frame. Seeding one into a selected
            // frame is refused.
            if (selectedCandidates[depth] >= 0) {
                throw new IllegalStateException(
                        "C3 fine CSP child conflict escaped into a selected frame");
            }
            addConflict(depth, conflictMask);
        }

        /**
         * Returns the union of every conflict recorded at this depth, for use once the depth is
         * exhausted.
         */
        private long exhaustedConflict(int depth) {
            requireDepth(depth);
            return conflictUnions[depth];
        }
    }
}
