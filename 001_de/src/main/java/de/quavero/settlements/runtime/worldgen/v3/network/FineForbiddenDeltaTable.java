/*
 * Precomputes, for each ordered pair of envelopes and one minimum gap per pair, which placement
 * offsets on a 16-block lattice would bring the two shapes closer than that gap, and answers
 * separation queries from those bitsets. preparePair builds a pair lazily: it sweeps every Z
 * difference of the two envelopes' geometry rows, merges the X spans of row differences into runs,
 * dilates each run by a disc of radius just under the gap into a Z-major scratch bitset, then
 * transposes it into the retained X-major layout. Each build is charged to the caller's work
 * charger and is admitted only if its modeled peak bytes fit the remaining byte budget; a pair
 * that cannot be represented or does not fit is marked for exact fallback permanently.
 * separatedAtLeast tries a bounding-box test, then the table for lattice-aligned offsets, and
 * otherwise delegates to the envelope's own exact gap check; the other accessors require the pair
 * to already be prepared for the same gap.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

/** Retained forbidden deltas in lattice units for each ordered pair of frozen envelopes. Rows are X, words encode Z. */
final class FineForbiddenDeltaTable {
    /**
     * Blocks per delta unit. Table indices count offsets in steps of 16 blocks, so only offsets
     * divisible by 16 on both axes can be answered from the table.
     */
    static final int LATTICE_STEP_BLOCKS = 16;
    /**
     * Upper limit for any per-table byte budget, 4194304 bytes, checked by the two-argument
     * constructor.
     */
    static final long MAXIMUM_MODELED_BYTES = 4194304L;

    /**
     * Zero, so a freshly allocated states array starts with every pair unprepared.
     */
    private static final byte UNPREPARED = 0;
    private static final byte READY = 1;
    /**
     * Once a pair takes this state, preparePair never retries it, and every table query for it
     * goes through the envelope's exact check.
     */
    private static final byte EXACT_FALLBACK = 2;
    /**
     * Fixed allowance added to the modeled metadata before any per-pair arrays are counted.
     */
    private static final long MODELED_BASE_BYTES = 2048L;
    /**
     * Modeled per-array header size; primitiveArrayBytes adds it before rounding up to a multiple
     * of 8.
     */
    private static final long PRIMITIVE_ARRAY_HEADER_BYTES = 16L;
    /**
     * Shared zero-length bitset for pairs whose prepared rectangle is empty, so such pairs cost no
     * retained bytes.
     */
    private static final long[] EMPTY_WORDS = new long[0];

    private final LocalPlaceEnvelope[] envelopes;
    private final int ordinalCount;
    private final long maximumModeledBytes;
    /**
     * Per pair: null until prepared, EMPTY_WORDS for an empty rectangle, otherwise width ×
     * wordsPerX longs. Bit (z & 63) of word x·wordsPerX + z/64 is set when delta unit
     * (minimumDeltaX + x, minimumDeltaZ + z) is forbidden.
     */
    private final long[][] forbiddenWords;
    /**
     * Lower corner of each pair's prepared rectangle in lattice units; table index 0 on each axis
     * corresponds to this delta.
     */
    private final int[] minimumDeltaXUnits;
    private final int[] minimumDeltaZUnits;
    private final int[] widths;
    private final int[] heights;
    /**
     * The single gap each READY pair was built for; queries with another gap cannot use its bits.
     */
    private final int[] minimumGaps;
    /**
     * Per-pair UNPREPARED, READY or EXACT_FALLBACK, indexed by pairIndex.
     */
    private final byte[] states;
    /**
     * Modeled bytes held by this table: the metadata at construction plus the retained bitset of
     * each successful build. Nothing in this class lowers it.
     */
    private long retainedModeledBytes;
    /**
     * Number of times a query was answered by the envelope's exact gap check instead of the
     * bitset.
     */
    private long exactFallbackQueries;

    /**
     * Uses the full 4 MiB modeled budget.
     */
    FineForbiddenDeltaTable(LocalPlaceEnvelope[] frozenEnvelopes) {
        this(frozenEnvelopes, MAXIMUM_MODELED_BYTES);
    }

    /**
     * Accepts 1 to 15 envelopes, matching modeledMetadataBytes, and a budget in [1,
     * MAXIMUM_MODELED_BYTES] that must cover the metadata modeled for that many envelopes.
     */
    FineForbiddenDeltaTable(LocalPlaceEnvelope[] frozenEnvelopes, long maximumModeledBytes) {
        if (frozenEnvelopes == null
                || frozenEnvelopes.length < 1
                || frozenEnvelopes.length > 15) {
            throw new IllegalArgumentException("invalid fine forbidden-delta envelope authority");
        }
        if (maximumModeledBytes < 1L || maximumModeledBytes > MAXIMUM_MODELED_BYTES) {
            throw new IllegalArgumentException("fine forbidden-delta byte authority must be in [1,4 MiB]");
        }
        final int requestedOrdinalCount = frozenEnvelopes.length;
        final long metadata = modeledMetadataBytes(requestedOrdinalCount);
        // With 15 envelopes the metadata models 8848 bytes, so a smaller budget is rejected here
        // instead of leaving no room for any pair.
        if (metadata > maximumModeledBytes) {
            throw new IllegalArgumentException("fine forbidden-delta byte authority cannot hold metadata");
        }
        // Copies the array so that later changes to the caller's array do not change which
        // envelope an ordinal refers to; each element must be non-null.
        envelopes = Arrays.copyOf(frozenEnvelopes, requestedOrdinalCount);
        for (LocalPlaceEnvelope envelope : envelopes) {
            Objects.requireNonNull(envelope, "fine forbidden-delta frozen envelope");
        }
        ordinalCount = requestedOrdinalCount;
        this.maximumModeledBytes = maximumModeledBytes;
        // Ordered pairs, at most 15 × 15 = 225. Pairs (a, b) and (b, a) are separate entries
        // because deltas are taken as second minus first.
        final int pairCount = Math.multiplyExact(ordinalCount, ordinalCount);
        forbiddenWords = new long[pairCount][];
        minimumDeltaXUnits = new int[pairCount];
        minimumDeltaZUnits = new int[pairCount];
        widths = new int[pairCount];
        heights = new int[pairCount];
        minimumGaps = new int[pairCount];
        states = new byte[pairCount];
        // The metadata is charged up front; pair builds then compete for the remaining
        // maximumModeledBytes minus metadata.
        retainedModeledBytes = metadata;
    }

    /**
     * Builds the forbidden-delta bitset for one ordered pair at one gap if it is not built yet,
     * and returns true only when the pair is READY for exactly this gap. The first successful gap
     * wins: a later call with a different gap returns false without rebuilding. Any failure to
     * represent or afford the table marks the pair EXACT_FALLBACK permanently.
     */
    boolean preparePair(int firstOrdinal,
            int secondOrdinal,
            int minimumGap,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            String exactWorkPhase) {
        Objects.requireNonNull(work, "fine forbidden-delta work authority");
        requireWorkPhase(exactWorkPhase);
        requireMinimumGap(minimumGap);
        final int pair = pairIndex(firstOrdinal, secondOrdinal);
        final byte state = states[pair];
        if (state == READY) {
            return minimumGaps[pair] == minimumGap;
        }
        if (state == EXACT_FALLBACK) {
            return false;
        }
        final LocalPlaceEnvelope first = envelopes[firstOrdinal];
        final LocalPlaceEnvelope second = envelopes[secondOrdinal];
        final PreparedRange range;
        try {
            // preparedRange throws ArithmeticException when the gap-widened span, or any placed
            // second bound, leaves int range; such a pair can only be checked exactly.
            range = preparedRange(first.bounds(), second.bounds(), minimumGap);
        } catch (ArithmeticException unrepresentable) {
            states[pair] = EXACT_FALLBACK;
            return false;
        }
        // An empty rectangle, which includes every gap of 0, is recorded as READY with no words
        // and without touching the byte budget.
        if (range.wordCount() == 0) {
            minimumDeltaXUnits[pair] = range.minimumDeltaXUnits();
            minimumDeltaZUnits[pair] = range.minimumDeltaZUnits();
            widths[pair] = range.width();
            heights[pair] = range.height();
            minimumGaps[pair] = minimumGap;
            forbiddenWords[pair] = EMPTY_WORDS;
            states[pair] = READY;
            return true;
        }
        final int scratchWordsPerZ;
        final int scratchWordCount;
        final DifferenceRange differenceRange;
        final long differenceSweepEntries;
        final long retainedAllocationBytes;
        final long constructionPeakBytes;
        try {
            // Scratch is laid out Z-major, one row per Z unit holding ceil(width / 64) words of X
            // bits, because dilation sets contiguous X ranges per Z. For example, width 70 needs 2
            // words per row.
            scratchWordsPerZ = Math.toIntExact((Math.addExact(
                    range.width(),
                    Long.SIZE - 1L) >>> 6));
            scratchWordCount = Math.multiplyExact(range.height(), scratchWordsPerZ);
            differenceRange = differenceRange(first.bounds(), second.bounds());
            // The sweep tags entries with epoch = Z index + 1, which must still fit an int for the
            // last row.
            if (differenceRange.height() == Integer.MAX_VALUE) {
                throw new ArithmeticException("fine difference-sweep epoch overflow");
            }
            // Counts the entries of the two int arrays indexed by difference-X; this is the work
            // charge for the sweep buffers.
            differenceSweepEntries = Math.multiplyExact(2L, differenceRange.width());
            retainedAllocationBytes = primitiveArrayBytes(range.wordCount(), Long.BYTES);
            final long scratchAllocationBytes = primitiveArrayBytes(scratchWordCount, Long.BYTES);
            final long differenceAllocationBytes = Math.multiplyExact(
                    2L,
                    primitiveArrayBytes(differenceRange.width(), Integer.BYTES));
            // The peak is the retained bitset plus the temporary scratch and the two difference-X
            // arrays, each modeled with header and 8-byte rounding. Only the retained part stays
            // charged after success.
            constructionPeakBytes = Math.addExact(
                    retainedAllocationBytes,
                    Math.addExact(scratchAllocationBytes, differenceAllocationBytes));
        } catch (ArithmeticException unrepresentablePeak) {
            states[pair] = EXACT_FALLBACK;
            return false;
        }
        // Compared against the room left, so pairs prepared earlier reduce what later pairs can
        // afford. A pair that does not fit falls back instead of evicting anything.
        if (constructionPeakBytes > maximumModeledBytes - retainedModeledBytes) {
            states[pair] = EXACT_FALLBACK;
            return false;
        }
        // Charges one unit per element of the four arrays before they are allocated.
        work.reserve(
                Math.addExact(Math.addExact((long) range.wordCount(), (long) scratchWordCount), differenceSweepEntries),
                "forbidden_delta_allocation");
        // For the current difference-Z, maximumEndAtStart[i] holds the largest span end among
        // spans starting at difference-X index i; startEpoch marks which entries belong to the
        // current row.
        final int[] maximumEndAtStart = new int[differenceRange.width()];
        final int[] startEpoch = new int[differenceRange.width()];
        final long[] scratchByZ = new long[scratchWordCount];
        final long[] preparedForbidden = new long[range.wordCount()];
        // A squared distance of at most gap² - 1 is strictly closer than the gap on integer
        // coordinates. For example, gap 5 gives 24, so a distance of exactly 5 is not forbidden.
        // The gap is at least 1 here because gap 0 took the empty path.
        final long strictSquaredThreshold = Math.subtractExact(
                Math.multiplyExact((long) minimumGap, minimumGap),
                1L);
        // Each difference-Z is a Z offset between a first-envelope row and a second-envelope row
        // in local coordinates; the rows of the two envelopes with that offset contribute X spans.
        for (int differenceZIndex = 0; differenceZIndex < differenceRange.height(); differenceZIndex++) {
            work.reserve(1L, "forbidden_delta_base_z_cursor");
            final long differenceZ = Math.addExact(differenceRange.minimumZ(), differenceZIndex);
            // Using index + 1 as the epoch avoids clearing the two arrays between rows. A
            // zero-filled entry never matches epoch 1 or later, and entries left from an earlier
            // row carry an older epoch.
            final int epoch = Math.addExact(differenceZIndex, 1);
            int firstRow = 0;
            int secondRow = 0;
            // Two-pointer merge over the row Z lists. A difference below the target advances the
            // first envelope's row, one above it advances the second's, and a match consumes both.
            // This finds every matching row pair when each envelope's rows are in ascending order
            // of distinct Z.
            while (firstRow < first.geometryRowCount() && secondRow < second.geometryRowCount()) {
                work.reserve(1L, "forbidden_delta_base_row_cursor");
                final long rowDifference = Math.subtractExact(
                        (long) first.geometryRowZ(firstRow),
                        (long) second.geometryRowZ(secondRow));
                if (rowDifference < differenceZ) {
                    firstRow++;
                } else if (rowDifference > differenceZ) {
                    secondRow++;
                } else {
                    // Every interval pair of the two matched rows yields the X difference span
                    // [firstMin - secondMax, firstMax - secondMin], stored as indices relative to
                    // differenceRange.minimumX. Only its start index and the widest end at that
                    // start are kept.
                    for (int firstInterval = 0;
                            firstInterval < first.geometryIntervalCount(firstRow);
                            firstInterval++) {
                        for (int secondInterval = 0;
                                secondInterval < second.geometryIntervalCount(secondRow);
                                secondInterval++) {
                            work.reserve(1L, "forbidden_delta_base_interval_pair");
                            final int firstXIndex = Math.toIntExact(Math.subtractExact(
                                    Math.subtractExact(
                                            (long) first.geometryIntervalMinimum(firstRow, firstInterval),
                                            (long) second.geometryIntervalMaximum(secondRow, secondInterval)),
                                    differenceRange.minimumX()));
                            final int lastXIndex = Math.toIntExact(Math.subtractExact(
                                    Math.subtractExact(
                                            (long) first.geometryIntervalMaximum(firstRow, firstInterval),
                                            (long) second.geometryIntervalMinimum(secondRow, secondInterval)),
                                    differenceRange.minimumX()));
                            work.reserve(1L, "forbidden_delta_base_event");
                            // A stale epoch means this start has no span yet for the current row,
                            // so the end is overwritten instead of compared.
                            if (startEpoch[firstXIndex] != epoch) {
                                startEpoch[firstXIndex] = epoch;
                                maximumEndAtStart[firstXIndex] = lastXIndex;
                            } else if (lastXIndex > maximumEndAtStart[firstXIndex]) {
                                maximumEndAtStart[firstXIndex] = lastXIndex;
                            }
                        }
                    }
                    firstRow++;
                    secondRow++;
                }
            }
            // Scans starts in ascending X to union the spans into disjoint runs. It keeps one open
            // run [runStart, runEnd] and dilates it when the next start cannot join.
            int runStart = -1;
            int runEnd = -1;
            for (int xIndex = 0; xIndex < differenceRange.width(); xIndex++) {
                work.reserve(1L, "forbidden_delta_base_x_cursor");
                if (startEpoch[xIndex] == epoch) {
                    final int eventEnd = maximumEndAtStart[xIndex];
                    if (runStart < 0) {
                        runStart = xIndex;
                        runEnd = eventEnd;
                    } else if (xIndex <= runEnd + 1L) {
                        runEnd = Math.max(runEnd, eventEnd);
                    } else {
                        work.reserve(1L, "forbidden_delta_base_run");
                        dilateDifferenceRun(
                                differenceZ,
                                Math.addExact(differenceRange.minimumX(), runStart),
                                Math.addExact(differenceRange.minimumX(), runEnd),
                                minimumGap,
                                strictSquaredThreshold,
                                range,
                                scratchByZ,
                                scratchWordsPerZ,
                                work);
                        runStart = xIndex;
                        runEnd = eventEnd;
                    }
                }
            }
            // Flushes the run still open after the scan; when this row had no starts, nothing is
            // dilated.
            if (runStart >= 0) {
                work.reserve(1L, "forbidden_delta_base_run");
                dilateDifferenceRun(
                        differenceZ,
                        Math.addExact(differenceRange.minimumX(), runStart),
                        Math.addExact(differenceRange.minimumX(), runEnd),
                        minimumGap,
                        strictSquaredThreshold,
                        range,
                        scratchByZ,
                        scratchWordsPerZ,
                        work);
            }
        }
        // Transposes the Z-major scratch into the retained X-major layout, so one long of the
        // result covers 64 consecutive Z units of one X unit.
        final int wordsPerX = range.wordsPerX();
        for (int zIndex = 0; zIndex < range.height(); zIndex++) {
            final int scratchOffset = Math.multiplyExact(zIndex, scratchWordsPerZ);
            for (int xWord = 0; xWord < scratchWordsPerZ; xWord++) {
                work.reserve(1L, "forbidden_delta_transpose_word");
                long forbidden = scratchByZ[scratchOffset + xWord];
                // Visits set bits lowest first: numberOfTrailingZeros gives the bit, and forbidden
                // &= forbidden - 1 clears it.
                while (forbidden != 0L) {
                    final int bit = Long.numberOfTrailingZeros(forbidden);
                    final int xIndex = Math.addExact(Math.multiplyExact(xWord, Long.SIZE), bit);
                    // setWordRange only receives X ranges clipped to the prepared width, so the
                    // padding bits of each scratch row stay clear; this check enforces that before
                    // any bit is placed past the X rows.
                    if (xIndex >= range.width()) {
                        throw new IllegalStateException(
                                "fine forbidden-delta scratch padding bit was set");
                    }
                    final int finalWord = Math.addExact(
                            Math.multiplyExact(xIndex, wordsPerX),
                            (zIndex >>> 6));
                    work.reserve(1L, "forbidden_delta_transpose_bit");
                    preparedForbidden[finalWord] |= 1L << (zIndex & 63);
                    forbidden &= forbidden - 1L;
                }
            }
        }
        minimumDeltaXUnits[pair] = range.minimumDeltaXUnits();
        minimumDeltaZUnits[pair] = range.minimumDeltaZUnits();
        widths[pair] = range.width();
        heights[pair] = range.height();
        minimumGaps[pair] = minimumGap;
        forbiddenWords[pair] = preparedForbidden;
        // Only the retained bitset is added to the budget; the scratch and sweep arrays are not
        // counted once this method returns.
        retainedModeledBytes = Math.addExact(retainedModeledBytes, retainedAllocationBytes);
        states[pair] = READY;
        return true;
    }

    /**
     * Reports whether the two envelopes, placed at their block offsets, are at least minimumGap
     * apart. Gap 0 and a bounding-box proof answer at once. Otherwise a lattice-aligned offset
     * inside the prepared rectangle is read from the bitset, and every other case goes to the
     * envelope's exact check and is counted in exactFallbackQueries. It may prepare the pair on
     * demand, charging the build to work.
     */
    boolean separatedAtLeast(int firstOrdinal,
            int firstX,
            int firstZ,
            int secondOrdinal,
            int secondX,
            int secondZ,
            int minimumGap,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            String exactWorkPhase) {
        Objects.requireNonNull(work, "fine forbidden-delta query work authority");
        requireWorkPhase(exactWorkPhase);
        requireMinimumGap(minimumGap);
        final int pair = pairIndex(firstOrdinal, secondOrdinal);
        final LocalPlaceEnvelope first = envelopes[firstOrdinal];
        final LocalPlaceEnvelope second = envelopes[secondOrdinal];
        // Throws ArithmeticException when a placed bound overflows int, before any table or exact
        // work is charged.
        validatePlacedBounds(first.bounds(), firstX, firstZ);
        validatePlacedBounds(second.bounds(), secondX, secondZ);
        work.reserve(1L, "forbidden_delta_lookup");
        // Gap 0 is always met, and the bounding-box proof avoids touching the table at all.
        if (minimumGap == 0
                || boundsProveSeparated(
                        first.bounds(),
                        firstX,
                        firstZ,
                        second.bounds(),
                        secondX,
                        secondZ,
                        minimumGap)) {
            return true;
        }
        // Offsets are taken as second minus first in long, so opposite extremes of int do not
        // overflow.
        final long deltaX = (long) secondX - firstX;
        final long deltaZ = (long) secondZ - firstZ;
        // Offsets that are not multiples of 16 on both axes fall between lattice entries, and a
        // pair that cannot be READY for this gap has no usable bits.
        if (Math.floorMod(deltaX, LATTICE_STEP_BLOCKS) != 0L
                || Math.floorMod(deltaZ, LATTICE_STEP_BLOCKS) != 0L
                || !preparePair(firstOrdinal, secondOrdinal, minimumGap, work, exactWorkPhase)
                || minimumGaps[pair] != minimumGap) {
            return exactFallback(
                    first,
                    firstX,
                    firstZ,
                    second,
                    secondX,
                    secondZ,
                    minimumGap,
                    work,
                    exactWorkPhase);
        }
        // Both deltas are divisible by 16 here, so truncating division is exact for negative
        // values too. For example, deltaX -32 is unit -2, and with a rectangle starting at unit -3
        // it is X index 1.
        final long xIndex = deltaX / LATTICE_STEP_BLOCKS - minimumDeltaXUnits[pair];
        final long zIndex = deltaZ / LATTICE_STEP_BLOCKS - minimumDeltaZUnits[pair];
        if (xIndex < 0L || xIndex >= widths[pair] || zIndex < 0L || zIndex >= heights[pair]) {
            return exactFallback(
                    first,
                    firstX,
                    firstZ,
                    second,
                    secondX,
                    secondZ,
                    minimumGap,
                    work,
                    exactWorkPhase);
        }
        final int wordsPerX = wordsPerX(pair);
        final int word = Math.addExact(
                Math.multiplyExact(Math.toIntExact(xIndex), wordsPerX),
                (Math.toIntExact(zIndex) >>> 6));
        // A clear bit means no geometry difference of the pair lies strictly within minimumGap of
        // this offset, so the placements are separated.
        return (forbiddenWords[pair][word] & (1L << (Math.toIntExact(zIndex) & 63))) == 0L;
    }

    /**
     * Returns one raw word of a prepared pair: bit b covers Z index deltaZWordIndex·64 + b at X
     * index deltaXIndex, and bits at or above height in the last word are clear. It throws if the
     * pair is not READY for this gap or the indices fall outside its rectangle.
     */
    long forbiddenWord(int firstOrdinal,
            int secondOrdinal,
            int minimumGap,
            int deltaXIndex,
            int deltaZWordIndex,
            DynamicRegionalPlanner.FineCspWorkCharger work) {
        Objects.requireNonNull(work, "fine forbidden-delta word work authority");
        final int pair =
                requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap);
        final int wordsPerX = wordsPerX(pair);
        if (deltaXIndex < 0
                || deltaXIndex >= widths[pair]
                || deltaZWordIndex < 0
                || deltaZWordIndex >= wordsPerX) {
            throw new IllegalArgumentException(
                    "fine forbidden-delta word escaped its prepared rectangle");
        }
        work.reserve(1L, "forbidden_delta_word");
        return forbiddenWords[pair][
                Math.addExact(Math.multiplyExact(deltaXIndex, wordsPerX), deltaZWordIndex)];
    }

    /**
     * Looks up a delta given directly in lattice units for a pair already prepared at this gap.
     * Unlike separatedAtLeast, it never prepares and never falls back, and it returns true when
     * the delta is forbidden.
     */
    boolean forbiddenAtPreparedDeltaUnits(int firstOrdinal,
            int secondOrdinal,
            int minimumGap,
            int deltaXUnits,
            int deltaZUnits,
            DynamicRegionalPlanner.FineCspWorkCharger work) {
        Objects.requireNonNull(work, "fine forbidden-delta candidate lookup work authority");
        final int pair =
                requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap);
        work.reserve(1L, "forbidden_delta_candidate_lookup");
        final long xIndex = (long) deltaXUnits - minimumDeltaXUnits[pair];
        final long zIndex = (long) deltaZUnits - minimumDeltaZUnits[pair];
        // Outside the rectangle, the offset lies on or beyond the gap-widened span of bound
        // differences on at least one axis, so it is reported as not forbidden.
        if (xIndex < 0L
                || xIndex >= widths[pair]
                || zIndex < 0L
                || zIndex >= heights[pair]) {
            return false;
        }
        final int word = Math.addExact(
                Math.multiplyExact((int) xIndex, wordsPerX(pair)),
                ((int) zIndex >>> 6));
        return (forbiddenWords[pair][word] & (1L << ((int) zIndex & 63))) != 0L;
    }

    /**
     * Receives each forbidden delta as absolute lattice units, not rectangle indices.
     */
    @FunctionalInterface
    interface ForbiddenDeltaConsumer {
        void accept(int deltaXUnits, int deltaZUnits);
    }

    /**
     * Prepares the pair if needed and passes every forbidden delta to consumer in ascending X
     * units, then ascending Z units within each X. It returns false, emitting nothing, when the
     * pair cannot be READY for this gap.
     */
    boolean forEachForbiddenDelta(int firstOrdinal,
            int secondOrdinal,
            int minimumGap,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            ForbiddenDeltaConsumer consumer) {
        Objects.requireNonNull(work, "fine forbidden-delta iteration work authority");
        Objects.requireNonNull(consumer, "fine forbidden-delta consumer");
        // During preparation the phase name is only checked to be non-blank, so this fixed name
        // does not affect the build.
        if (!preparePair(firstOrdinal, secondOrdinal, minimumGap, work, "pair_gap")) {
            return false;
        }
        final int pair =
                requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap);
        final int wordsPerX = wordsPerX(pair);
        for (int xIndex = 0; xIndex < widths[pair]; xIndex++) {
            for (int zWord = 0; zWord < wordsPerX; zWord++) {
                long forbidden = forbiddenWord(
                        firstOrdinal,
                        secondOrdinal,
                        minimumGap,
                        xIndex,
                        zWord,
                        work);
                while (forbidden != 0L) {
                    work.reserve(1L, "forbidden_delta_emit");
                    final int bit = Long.numberOfTrailingZeros(forbidden);
                    final int zIndex = Math.addExact(Math.multiplyExact(zWord, Long.SIZE), bit);
                    // The transpose only sets bits below height, so the padding bits of each X
                    // row's last word stay clear; this check enforces that before emitting.
                    if (zIndex >= heights[pair]) {
                        throw new IllegalStateException(
                                "fine forbidden-delta padding bit was published");
                    }
                    consumer.accept(
                            Math.addExact(minimumDeltaXUnits[pair], xIndex),
                            Math.addExact(minimumDeltaZUnits[pair], zIndex));
                    forbidden &= forbidden - 1L;
                }
            }
        }
        return true;
    }

    /**
     * Reads the rectangle's lower X unit. Like the accessors below it, it throws unless the pair
     * is READY for exactly this gap.
     */
    int minimumDeltaXUnits(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return minimumDeltaXUnits[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int minimumDeltaZUnits(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return minimumDeltaZUnits[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int width(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return widths[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int height(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return heights[requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap)];
    }

    int wordsPerX(int firstOrdinal, int secondOrdinal, int minimumGap) {
        return wordsPerX(requirePreparedPair(firstOrdinal, secondOrdinal, minimumGap));
    }

    /**
     * Unlike the accessors, it returns false instead of throwing when the pair is unprepared,
     * fallen back, or built for another gap.
     */
    boolean prepared(int firstOrdinal, int secondOrdinal, int minimumGap) {
        final int pair = pairIndex(firstOrdinal, secondOrdinal);
        return states[pair] == READY && minimumGaps[pair] == minimumGap;
    }

    /**
     * True once preparation has given up on this pair, whatever gap was requested.
     */
    boolean exactFallback(int firstOrdinal, int secondOrdinal) {
        return states[pairIndex(firstOrdinal, secondOrdinal)] == EXACT_FALLBACK;
    }

    long retainedModeledBytes() {
        return retainedModeledBytes;
    }

    long maximumModeledBytes() {
        return maximumModeledBytes;
    }

    long exactFallbackQueries() {
        return exactFallbackQueries;
    }

    /**
     * Counts READY pairs by scanning all states, so it costs one step per ordered pair.
     */
    int preparedPairCount() {
        int count = 0;
        for (byte state : states) {
            if (state == READY) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the query, then leaves the whole decision to the first envelope's own gap check,
     * using the caller's work charger and phase.
     */
    private boolean exactFallback(LocalPlaceEnvelope first,
            int firstX,
            int firstZ,
            LocalPlaceEnvelope second,
            int secondX,
            int secondZ,
            int minimumGap,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            String exactWorkPhase) {
        exactFallbackQueries = Math.addExact(exactFallbackQueries, 1L);
        return first.hasMinimumGapAt(firstX, firstZ, second, secondX, secondZ, minimumGap, work, exactWorkPhase);
    }

    /**
     * Shared guard for the accessors: it rejects a negative gap, out-of-range ordinals, and any
     * pair that is not READY for exactly this gap.
     */
    private int requirePreparedPair(int firstOrdinal, int secondOrdinal, int minimumGap) {
        requireMinimumGap(minimumGap);
        final int pair = pairIndex(firstOrdinal, secondOrdinal);
        if (states[pair] != READY || minimumGaps[pair] != minimumGap) {
            throw new IllegalStateException(
                    "fine forbidden-delta pair is not prepared for this gap");
        }
        return pair;
    }

    /**
     * Row-major index over ordered pairs. For example, with 15 envelopes, ordinals (2, 3) map to
     * 2·15 + 3 = 33.
     */
    private int pairIndex(int firstOrdinal, int secondOrdinal) {
        if (firstOrdinal < 0
                || firstOrdinal >= ordinalCount
                || secondOrdinal < 0
                || secondOrdinal >= ordinalCount) {
            throw new IllegalArgumentException(
                    "fine forbidden-delta ordinal escaped its frozen authority");
        }
        return Math.addExact(
                Math.multiplyExact(firstOrdinal, ordinalCount),
                secondOrdinal);
    }

    /**
     * Words per X row is ceil(height / 64), computed as (height + 63) >>> 6, so height 0 gives 0
     * and height 65 gives 2.
     */
    private int wordsPerX(int pair) {
        return Math.toIntExact((Math.addExact(
                heights[pair],
                Long.SIZE - 1L) >>> 6));
    }

    /**
     * Computes the rectangle of lattice deltas whose bounding boxes could come closer than the
     * gap. deltaX·16 must lie strictly between first.minX - second.maxX - gap and first.maxX -
     * second.minX + gap, and likewise in Z. For example, first X [0, 31], second X [0, 15] and gap
     * 8 give the open interval (-23, 39), which is units -1 to 2 and width 4.
     */
    private static PreparedRange preparedRange(LocalPlaceEnvelope.Bounds first,
            LocalPlaceEnvelope.Bounds second,
            int minimumGap) {
        if (minimumGap == 0) {
            return new PreparedRange(0, 0, 0, 0, 0, 0);
        }
        final long exclusiveMinimumX = Math.subtractExact(
                Math.subtractExact((long) first.minX(), (long) second.maxX()),
                minimumGap);
        final long exclusiveMaximumX = Math.addExact(
                Math.subtractExact((long) first.maxX(), (long) second.minX()),
                minimumGap);
        final long exclusiveMinimumZ = Math.subtractExact(
                Math.subtractExact((long) first.minZ(), (long) second.maxZ()),
                minimumGap);
        final long exclusiveMaximumZ = Math.addExact(
                Math.subtractExact((long) first.maxZ(), (long) second.minZ()),
                minimumGap);
        // floorDiv(min, 16) + 1 is the smallest unit whose block offset is strictly above min, and
        // floorDiv(max - 1, 16) is the largest strictly below max. floorDiv keeps this right for
        // negative values, e.g. floorDiv(-23, 16) + 1 = -1.
        final int minimumXUnit = Math.toIntExact(
                Math.floorDiv(exclusiveMinimumX, LATTICE_STEP_BLOCKS) + 1L);
        final int maximumXUnit = Math.toIntExact(
                Math.floorDiv((exclusiveMaximumX - 1L), LATTICE_STEP_BLOCKS));
        final int minimumZUnit = Math.toIntExact(
                Math.floorDiv(exclusiveMinimumZ, LATTICE_STEP_BLOCKS) + 1L);
        final int maximumZUnit = Math.toIntExact(
                Math.floorDiv((exclusiveMaximumZ - 1L), LATTICE_STEP_BLOCKS));
        // No lattice delta fits inside the open interval on some axis, so nothing can be
        // forbidden; the lower corner is kept but the size is zero.
        if (minimumXUnit > maximumXUnit || minimumZUnit > maximumZUnit) {
            return new PreparedRange(minimumXUnit, minimumZUnit, 0, 0, 0, 0);
        }
        final int width = Math.addExact(Math.subtractExact(maximumXUnit, minimumXUnit), 1);
        final int height = Math.addExact(Math.subtractExact(maximumZUnit, minimumZUnit), 1);
        final int wordsPerX = Math.toIntExact(Math.addExact(
                height,
                Long.SIZE - 1L) >>> 6);
        final int wordCount = Math.multiplyExact(width, wordsPerX);
        final int minimumX = Math.multiplyExact(minimumXUnit, LATTICE_STEP_BLOCKS);
        final int maximumX = Math.multiplyExact(maximumXUnit, LATTICE_STEP_BLOCKS);
        final int minimumZ = Math.multiplyExact(minimumZUnit, LATTICE_STEP_BLOCKS);
        final int maximumZ = Math.multiplyExact(maximumZUnit, LATTICE_STEP_BLOCKS);
        // Placed second bounds must stay representable across the whole prepared range.
        Math.addExact(second.minX(), minimumX);
        Math.addExact(second.maxX(), maximumX);
        Math.addExact(second.minZ(), minimumZ);
        Math.addExact(second.maxZ(), maximumZ);
        return new PreparedRange(
                minimumXUnit,
                minimumZUnit,
                width,
                height,
                wordsPerX,
                wordCount);
    }

    /**
     * Gap test on the axis-aligned bounding boxes alone: the per-axis distances between the placed
     * boxes are combined as a Euclidean distance and compared with gap², with no square root. For
     * gap 5, dx 3 and dz 4 give 9 ≥ 25 - 16, so the boxes are separated. dx 3 and dz 3 give 9 <
     * 16, so the table or the exact check must decide.
     */
    private static boolean boundsProveSeparated(LocalPlaceEnvelope.Bounds first,
            int firstX,
            int firstZ,
            LocalPlaceEnvelope.Bounds second,
            int secondX,
            int secondZ,
            int minimumGap) {
        final long dx = intervalDistance(
                (long) first.minX() + firstX,
                (long) first.maxX() + firstX,
                (long) second.minX() + secondX,
                (long) second.maxX() + secondX);
        final long dz = intervalDistance(
                (long) first.minZ() + firstZ,
                (long) first.maxZ() + firstZ,
                (long) second.minZ() + secondZ,
                (long) second.maxZ() + secondZ);
        if (dx >= minimumGap || dz >= minimumGap) {
            return true;
        }
        // dx and dz are both below the gap here, so the squares stay far from long overflow.
        final long thresholdSquared = (long) minimumGap * minimumGap;
        return dx * dx >= thresholdSquared - dz * dz;
    }

    /**
     * Distance between two closed intervals on one axis, which is 0 when they overlap or touch.
     * For example, [0, 4] and [7, 9] are 3 apart.
     */
    private static long intervalDistance(long firstMinimum,
            long firstMaximum,
            long secondMinimum,
            long secondMaximum) {
        if (firstMaximum < secondMinimum) {
            return secondMinimum - firstMaximum;
        }
        return secondMaximum < firstMinimum ? firstMinimum - secondMaximum : 0L;
    }

    /**
     * Box of all local differences first - second, taken from the bounds. X spans first.minX -
     * second.maxX to first.maxX - second.minX, with inclusive width and height. It sizes the sweep
     * arrays and sets the number of difference-Z rows.
     */
    private static DifferenceRange differenceRange(LocalPlaceEnvelope.Bounds first,
            LocalPlaceEnvelope.Bounds second) {
        final long minimumX = Math.subtractExact((long) first.minX(), (long) second.maxX());
        final long maximumX = Math.subtractExact((long) first.maxX(), (long) second.minX());
        final long minimumZ = Math.subtractExact((long) first.minZ(), (long) second.maxZ());
        final long maximumZ = Math.subtractExact((long) first.maxZ(), (long) second.minZ());
        final int width = Math.toIntExact(Math.addExact(
                Math.subtractExact(maximumX, minimumX),
                1L));
        final int height = Math.toIntExact(Math.addExact(
                Math.subtractExact(maximumZ, minimumZ),
                1L));
        return new DifferenceRange(minimumX, minimumZ, width, height);
    }

    /**
     * Marks in scratch every lattice delta within strict distance of the run from
     * (differenceMinimumX, differenceZ) to (differenceMaximumX, differenceZ). For each Z unit
     * within gap - 1 blocks of the run's Z, it takes the largest X reach r with r² + relativeZ² ≤
     * gap² - 1. It then sets the X units whose block offset lies in [min - r, max + r], clipped to
     * the prepared rectangle.
     */
    private static void dilateDifferenceRun(long differenceZ,
            long differenceMinimumX,
            long differenceMaximumX,
            int minimumGap,
            long strictSquaredThreshold,
            PreparedRange range,
            long[] scratchByZ,
            int scratchWordsPerZ,
            DynamicRegionalPlanner.FineCspWorkCharger work) {
        final long strictRadius = minimumGap - 1L;
        final long firstDeltaZUnit = Math.max(
                range.minimumDeltaZUnits(),
                ceilDiv(Math.subtractExact(differenceZ, strictRadius), LATTICE_STEP_BLOCKS));
        final long lastDeltaZUnit = Math.min(
                Math.addExact(range.minimumDeltaZUnits(), range.height() - 1L),
                Math.floorDiv(
                        Math.addExact(differenceZ, strictRadius),
                        LATTICE_STEP_BLOCKS));
        for (long deltaZUnit = firstDeltaZUnit;
                deltaZUnit <= lastDeltaZUnit;
                deltaZUnit++) {
            work.reserve(1L, "forbidden_delta_z_cursor");
            final long relativeZ = Math.subtractExact(
                    Math.multiplyExact(deltaZUnit, LATTICE_STEP_BLOCKS),
                    differenceZ);
            // This cannot go negative in the loop range, since |relativeZ| ≤ gap - 1 still leaves
            // at least 2·gap - 2; the check guards floorSquareRoot.
            final long remainingSquared = Math.subtractExact(
                    strictSquaredThreshold,
                    Math.multiplyExact(relativeZ, relativeZ));
            if (remainingSquared < 0L) {
                continue;
            }
            final long horizontalRadius = floorSquareRoot(remainingSquared);
            // Example: gap 5 (threshold 24), differenceZ 3, run X [10, 20] and deltaZ unit 0 give
            // relativeZ -3, remaining 15 and reach 3. X units ceil(7 / 16) = 1 to floor(23 / 16) =
            // 1 are then set.
            final long firstDeltaXUnit = Math.max(
                    range.minimumDeltaXUnits(),
                    ceilDiv(
                            Math.subtractExact(differenceMinimumX, horizontalRadius),
                            LATTICE_STEP_BLOCKS));
            final long lastDeltaXUnit = Math.min(
                    Math.addExact(range.minimumDeltaXUnits(), range.width() - 1L),
                    Math.floorDiv(
                            Math.addExact(differenceMaximumX, horizontalRadius),
                            LATTICE_STEP_BLOCKS));
            if (firstDeltaXUnit > lastDeltaXUnit) {
                continue;
            }
            work.reserve(1L, "forbidden_delta_range");
            setWordRange(
                    scratchByZ,
                    scratchWordsPerZ,
                    Math.toIntExact(Math.subtractExact(deltaZUnit, range.minimumDeltaZUnits())),
                    Math.toIntExact(Math.subtractExact(firstDeltaXUnit, range.minimumDeltaXUnits())),
                    Math.toIntExact(Math.subtractExact(lastDeltaXUnit, range.minimumDeltaXUnits())),
                    work,
                    "forbidden_delta_range_word");
        }
    }

    /**
     * Ceiling division for a positive divisor, built from floorDiv and floorMod. For example,
     * ceilDiv(-7, 16): floorDiv gives -1 and the remainder 9 is non-zero, so the result is 0.
     */
    private static long ceilDiv(long value, int divisor) {
        final long floor = Math.floorDiv(value, divisor);
        return Math.floorMod(value, divisor) == 0L ? floor : Math.addExact(floor, 1L);
    }

    /**
     * Largest r with r² ≤ value.
     */
    private static long floorSquareRoot(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("negative fine forbidden-delta squared radius");
        }
        if (value == 0L) {
            return 0L;
        }
        long root = (long) Math.sqrt((double) value);
        // The double estimate can be off by one either way for large values. Both loops compare
        // through division, so r² is never formed and cannot overflow. For example, value 15: the
        // estimate is 3, 3 > 15 / 3 is false, and 4 ≤ 15 / 4 is false, so the result is 3.
        while (root > value / root) {
            root--;
        }
        while (root < Integer.MAX_VALUE && root + 1L <= value / (root + 1L)) {
            root++;
        }
        return root;
    }

    /**
     * Sets the inclusive X bits firstXIndex to lastXIndex in Z row zIndex of a Z-major scratch,
     * word by word, charging one work unit per word touched.
     */
    private static void setWordRange(long[] words,
            int wordsPerZ,
            int zIndex,
            int firstXIndex,
            int lastXIndex,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            String workPhase) {
        if (zIndex < 0 || firstXIndex < 0 || firstXIndex > lastXIndex) {
            throw new IllegalArgumentException(
                    "invalid fine forbidden-delta scratch range");
        }
        final int firstWord = firstXIndex >>> 6;
        final int lastWord = lastXIndex >>> 6;
        if (lastWord >= wordsPerZ) {
            throw new IllegalArgumentException(
                    "fine forbidden-delta scratch range escaped its row");
        }
        final int rowOffset = Math.multiplyExact(zIndex, wordsPerZ);
        for (int wordIndex = firstWord; wordIndex <= lastWord; wordIndex++) {
            work.reserve(1L, workPhase);
            final int firstBit = wordIndex == firstWord ? firstXIndex & 63 : 0;
            final int lastBit = wordIndex == lastWord ? lastXIndex & 63 : 63;
            // (-1L << firstBit) keeps bits at or above firstBit, and (-1L >>> (63 - lastBit))
            // keeps bits at or below lastBit. For example, firstBit 3 and lastBit 5 give binary
            // 111000.
            final long mask = (-1L << firstBit) & (-1L >>> (63 - lastBit));
            final int index = Math.addExact(rowOffset, wordIndex);
            final long previous = words[index];
            final long merged = previous | mask;
            // A word that already contains the whole mask is left unwritten.
            if (merged != previous) {
                words[index] = merged;
            }
        }
    }

    /**
     * Throws ArithmeticException if placing the bounds at (x, z) moves any edge out of int range;
     * the sums themselves are not used.
     */
    private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds,
            int x,
            int z) {
        Math.addExact(bounds.minX(), x);
        Math.addExact(bounds.maxX(), x);
        Math.addExact(bounds.minZ(), z);
        Math.addExact(bounds.maxZ(), z);
    }

    private static void requireMinimumGap(int minimumGap) {
        if (minimumGap < 0) {
            throw new IllegalArgumentException("fine forbidden-delta minimum gap is negative");
        }
    }

    private static void requireWorkPhase(String workPhase) {
        if (workPhase == null || workPhase.isBlank()) {
            throw new IllegalArgumentException("fine forbidden-delta exact work phase is blank");
        }
    }

    /**
     * Lattice rectangle of one pair, with its word layout. A zero width or height is allowed and
     * means no deltas, while wordCount must equal width × wordsPerX.
     */
    private record PreparedRange(int minimumDeltaXUnits,
            int minimumDeltaZUnits,
            int width,
            int height,
            int wordsPerX,
            int wordCount) {
        private PreparedRange {
            if (width < 0 || height < 0 || wordsPerX < 0 || wordCount < 0
                    || wordCount != Math.multiplyExact(width, wordsPerX)) {
                throw new IllegalArgumentException(
                        "invalid fine forbidden-delta prepared range");
            }
        }
    }

    /**
     * Inclusive span of local first - second differences. Width and height are at least 1, so the
     * sweep arrays are never empty and the row loop runs at least once.
     */
    private record DifferenceRange(long minimumX, long minimumZ, int width, int height) {
        private DifferenceRange {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException(
                        "invalid fine forbidden-delta difference range");
            }
        }
    }

    /**
     * Models the bytes of the per-table arrays: the fixed base, one 8-byte slot per envelope, one
     * 8-byte reference per pair for the bitsets, five int arrays and one byte array per pair. For
     * 15 envelopes (225 pairs) this is 2048 + 136 + 1816 + 5 × 920 + 248 = 8848; for one envelope
     * it is 2240.
     */
    static long modeledMetadataBytes(int ordinalCount) {
        if (ordinalCount < 1 || ordinalCount > 15) {
            throw new IllegalArgumentException("invalid fine forbidden-delta ordinal count");
        }
        final int pairs = Math.multiplyExact(ordinalCount, ordinalCount);
        long bytes = MODELED_BASE_BYTES;
        bytes = Math.addExact(bytes, primitiveArrayBytes(ordinalCount, Long.BYTES));
        bytes = Math.addExact(bytes, primitiveArrayBytes(pairs, Long.BYTES));
        bytes = Math.addExact(
                bytes,
                Math.multiplyExact(5L, primitiveArrayBytes(pairs, Integer.BYTES)));
        return Math.addExact(bytes, primitiveArrayBytes(pairs, Byte.BYTES));
    }

    /**
     * Header plus payload, rounded up to a multiple of 8. For example, 3 ints give 16 + 12 = 28,
     * rounded to 32, and an empty array costs 16.
     */
    static long primitiveArrayBytes(int length, int elementBytes) {
        if (length < 0 || elementBytes < 1) {
            throw new IllegalArgumentException("invalid fine forbidden-delta primitive array");
        }
        final long raw = Math.addExact(
                PRIMITIVE_ARRAY_HEADER_BYTES,
                Math.multiplyExact((long) length, elementBytes));
        return Math.addExact(raw, Long.BYTES - 1L) & ~(Long.BYTES - 1L);
    }
}
