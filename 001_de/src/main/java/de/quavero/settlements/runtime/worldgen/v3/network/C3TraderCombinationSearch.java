/*
 * Finds the best-ranked combination of one, two or three trader candidates that a caller-supplied
 * exact validator accepts, checking combinations in rank order. Entry points sort each candidate
 * group by rank and id and reject duplicate ids. The shared search then builds bitset
 * compatibility matrices for each pair of groups and counts compatible combinations, rejecting at
 * once when there are none or too many. It rescans the compatibility graph in stages; each scan
 * keeps only the next best batch after the last rejected combination in a bounded heap and passes
 * it to the validator in order, until one is accepted or all are checked. Every outcome carries
 * diagnostics with counts, stages, elapsed time and allocated bytes.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;

final class C3TraderCombinationSearch {
	/**
	 * Failure reason when no combination passes the cheap pairwise compatibility checks, so the
	 * validator is never called.
	 */
	static final String NO_COMPATIBLE_TRADER_COMBINATION = "NO_COMPATIBLE_TRADER_COMBINATION";
	/**
	 * Prefix of the failure reason when every compatible combination was validated and rejected;
	 * the search appends the last rejection reason after a colon.
	 */
	static final String EXACT_TRADER_COMBINATION_EXHAUSTED = "EXACT_TRADER_COMBINATION_EXHAUSTED";
	/**
	 * Failure reason for arity one or two when the compatible combination count exceeds
	 * MAXIMUM_COMPLETE_COMBINATIONS.
	 */
	static final String COMPLETE_TRADER_COMBINATION_SEARCH_PERFORMANCE_BLOCKER =
			"COMPLETE_TRADER_COMBINATION_SEARCH_PERFORMANCE_BLOCKER";
	/**
	 * Same ceiling failure, reported separately for arity three.
	 */
	static final String COMPLETE_TRIPLE_SEARCH_PERFORMANCE_BLOCKER =
			"COMPLETE_TRIPLE_SEARCH_PERFORMANCE_BLOCKER";

	/**
	 * Size of the first stage; later stages double from here until they cover every compatible
	 * combination.
	 */
	private static final int INITIAL_EXACT_BATCH = 8;
	/**
	 * Upper bound on combinations held in the heap for one stage, which also bounds the validator
	 * calls per stage.
	 */
	private static final int MAXIMUM_RETAINED_EXACT_BATCH = 4_096;
	/**
	 * Ceiling on combinations the complete search will take on; above it the search is rejected
	 * before any ranking.
	 */
	private static final long MAXIMUM_COMPLETE_COMBINATIONS = 2_147_483_639L;
	/**
	 * Shared row for left candidates with no compatible partner, so no feature array is allocated
	 * for them.
	 */
	private static final long[] EMPTY_LONGS = new long[0];
	/**
	 * Orders candidates by their own rank, then by id; with unique ids per group this is a total
	 * order within a group.
	 */
	private static final Comparator<Candidate<?>> CANDIDATE_ORDER =
			Comparator.<Candidate<?>, StableRank>comparing(Candidate::rank)
					.thenComparing(Candidate::candidateId);

	private C3TraderCombinationSearch() {
	}

	/**
	 * Arity-one search; the ranker adapter ignores the second and third slots, which stay null.
	 */
	static <T, R> Outcome<R> searchSingle(
			List<Candidate<T>> candidates, SingleRanker<T> ranker, ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(ranker, "single trader ranker");
		// No compatibility matrices are needed for a single group, so all three compatibility
		// arguments are null.
		return search(
				List.of(sortedCandidates(candidates, "primary trader")), null, null, null,
				(first, second, third) -> ranker.rank(first), exactValidator
		);
	}

	/**
	 * Arity-one search with a ranker that writes into a reused PrimitiveRank instead of returning
	 * a new StableRank per candidate.
	 */
	static <T, R> Outcome<R> searchSinglePrimitive(
			List<Candidate<T>> candidates, SinglePrimitiveRanker<T> ranker,
			ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(ranker, "primitive single trader ranker");
		return search(
				List.of(sortedCandidates(candidates, "primary trader")), null, null, null, null,
				(first, second, third, target) -> ranker.rank(first, target), exactValidator
		);
	}

	/**
	 * Arity-two search; only the first/second compatibility is consulted and the third slot stays
	 * null.
	 */
	static <T, R> Outcome<R> searchPair(
			List<Candidate<T>> firstCandidates, List<Candidate<T>> secondCandidates,
			PairCompatibility<T> compatibility, PairRanker<T> ranker, ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(compatibility, "trader-pair compatibility");
		Objects.requireNonNull(ranker, "trader-pair ranker");
		return search(List.of(
				sortedCandidates(firstCandidates, "primary trader"),
				sortedCandidates(secondCandidates, "regional trader")
		), compatibility, null, null, (first, second, third) -> ranker.rank(first, second), exactValidator);
	}

	/**
	 * Arity-two search with a primitive ranker writing into a reused target.
	 */
	static <T, R> Outcome<R> searchPairPrimitive(
			List<Candidate<T>> firstCandidates, List<Candidate<T>> secondCandidates,
			PairCompatibility<T> compatibility, PairPrimitiveRanker<T> ranker,
			ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(compatibility, "trader-pair compatibility");
		Objects.requireNonNull(ranker, "primitive trader-pair ranker");
		return search(List.of(
				sortedCandidates(firstCandidates, "primary trader"),
				sortedCandidates(secondCandidates, "regional trader")
		), compatibility, null, null, null,
				(first, second, third, target) -> ranker.rank(first, second, target), exactValidator);
	}

	/**
	 * Arity-three search; a triple is a candidate only when all three pairwise checks pass.
	 */
	static <T, R> Outcome<R> searchTriple(
			List<Candidate<T>> firstCandidates, List<Candidate<T>> secondCandidates,
			List<Candidate<T>> thirdCandidates, PairCompatibility<T> firstSecondCompatibility,
			PairCompatibility<T> firstThirdCompatibility, PairCompatibility<T> secondThirdCompatibility,
			TripleRanker<T> ranker, ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(firstSecondCompatibility, "first/second compatibility");
		Objects.requireNonNull(firstThirdCompatibility, "first/third compatibility");
		Objects.requireNonNull(secondThirdCompatibility, "second/third compatibility");
		Objects.requireNonNull(ranker, "trader-triple ranker");
		return search(List.of(
				sortedCandidates(firstCandidates, "primary trader"),
				sortedCandidates(secondCandidates, "first regional trader"),
				sortedCandidates(thirdCandidates, "second regional trader")
		), firstSecondCompatibility, firstThirdCompatibility, secondThirdCompatibility, ranker::rank,
				exactValidator);
	}

	/**
	 * Arity-three search with a primitive ranker; the object ranker slot is passed as null so
	 * exactly one rank function is set.
	 */
	static <T, R> Outcome<R> searchTriplePrimitive(
			List<Candidate<T>> firstCandidates, List<Candidate<T>> secondCandidates,
			List<Candidate<T>> thirdCandidates, PairCompatibility<T> firstSecondCompatibility,
			PairCompatibility<T> firstThirdCompatibility, PairCompatibility<T> secondThirdCompatibility,
			TriplePrimitiveRanker<T> ranker, ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(firstSecondCompatibility, "first/second compatibility");
		Objects.requireNonNull(firstThirdCompatibility, "first/third compatibility");
		Objects.requireNonNull(secondThirdCompatibility, "second/third compatibility");
		Objects.requireNonNull(ranker, "primitive trader-triple ranker");
		return search(List.of(
				sortedCandidates(firstCandidates, "primary trader"),
				sortedCandidates(secondCandidates, "first regional trader"),
				sortedCandidates(thirdCandidates, "second regional trader")
		), firstSecondCompatibility, firstThirdCompatibility, secondThirdCompatibility, null,
				ranker::rank, exactValidator);
	}

	/**
	 * Arity-three search where six pair features are computed once per compatible pair up front,
	 * then handed to the triple ranker so it does not recompute them for each triple.
	 */
	static <T, R> Outcome<R> searchTriplePrimitivePairCached(
			List<Candidate<T>> firstCandidates, List<Candidate<T>> secondCandidates,
			List<Candidate<T>> thirdCandidates, PairCompatibility<T> firstSecondCompatibility,
			PairCompatibility<T> firstThirdCompatibility, PairCompatibility<T> secondThirdCompatibility,
			PairFeaturePrimitiveRanker<T> pairFeatureRanker,
			PairCachedTriplePrimitiveRanker<T> ranker, ExactValidator<T, R> exactValidator
	) {
		Objects.requireNonNull(firstSecondCompatibility, "first/second compatibility");
		Objects.requireNonNull(firstThirdCompatibility, "first/third compatibility");
		Objects.requireNonNull(secondThirdCompatibility, "second/third compatibility");
		Objects.requireNonNull(pairFeatureRanker, "primitive trader-pair feature ranker");
		Objects.requireNonNull(ranker, "pair-cached primitive trader-triple ranker");
		return search(List.of(
				sortedCandidates(firstCandidates, "primary trader"),
				sortedCandidates(secondCandidates, "first regional trader"),
				sortedCandidates(thirdCandidates, "second regional trader")
		), firstSecondCompatibility, firstThirdCompatibility, secondThirdCompatibility, null, null,
				pairFeatureRanker, ranker, exactValidator);
	}

	/**
	 * Overload for the object ranker; fills the remaining rank slots with null.
	 */
	private static <T, R> Outcome<R> search(
			List<List<Candidate<T>>> groups, PairCompatibility<T> firstSecondCompatibility,
			PairCompatibility<T> firstThirdCompatibility, PairCompatibility<T> secondThirdCompatibility,
			RankFunction<T> ranker, ExactValidator<T, R> exactValidator) {
		return search(groups, firstSecondCompatibility, firstThirdCompatibility, secondThirdCompatibility,
				ranker, null, null, null, exactValidator);
	}

	/**
	 * Overload for either the object or the primitive ranker, without pair-cached ranking.
	 */
	private static <T, R> Outcome<R> search(
			List<List<Candidate<T>>> groups, PairCompatibility<T> firstSecondCompatibility,
			PairCompatibility<T> firstThirdCompatibility, PairCompatibility<T> secondThirdCompatibility,
			RankFunction<T> ranker, PrimitiveRankFunction<T> primitiveRanker,
			ExactValidator<T, R> exactValidator
	) {
		return search(groups, firstSecondCompatibility, firstThirdCompatibility, secondThirdCompatibility,
				ranker, primitiveRanker, null, null, exactValidator);
	}

	/**
	 * Core search shared by all entry points; groups are already sorted and free of duplicate ids.
	 */
	private static <T, R> Outcome<R> search(
			List<List<Candidate<T>>> groups, PairCompatibility<T> firstSecondCompatibility,
			PairCompatibility<T> firstThirdCompatibility, PairCompatibility<T> secondThirdCompatibility,
			RankFunction<T> ranker, PrimitiveRankFunction<T> primitiveRanker,
			PairFeaturePrimitiveRanker<T> pairFeatureRanker,
			PairCachedTriplePrimitiveRanker<T> pairCachedTripleRanker,
			ExactValidator<T, R> exactValidator
	) {
		// Timing and the allocation baseline start before matrix building so diagnostics cover the
		// whole search.
		long started = System.nanoTime();
		long allocatedBefore = currentThreadAllocatedBytes();
		Objects.requireNonNull(exactValidator, "trader-combination exact validator");
		// Exactly one rank function must be set, and the pair feature ranker must come together
		// with the pair-cached triple ranker; any other mix throws.
		int rankFunctionCount = (ranker == null ? 0 : 1)
				+ (primitiveRanker == null ? 0 : 1)
				+ (pairCachedTripleRanker == null ? 0 : 1);
		if (rankFunctionCount != 1 || (pairFeatureRanker == null) != (pairCachedTripleRanker == null)) {
			throw new IllegalArgumentException(
					"trader-combination search requires exactly one rank function");
		}
		int arity = groups.size();
		if (pairCachedTripleRanker != null && arity != 3) {
			throw new IllegalArgumentException(
					"pair-cached trader-combination rank requires arity three");
		}
		// Arity one uses empty matrices, which add zero to the pair totals below.
		CompatibilityMatrix firstSecond = arity >= 2
				? compatibility(groups.get(0), groups.get(1), firstSecondCompatibility)
				: CompatibilityMatrix.empty();
		CompatibilityMatrix firstThird = arity == 3
				? compatibility(groups.get(0), groups.get(2), firstThirdCompatibility)
				: CompatibilityMatrix.empty();
		CompatibilityMatrix secondThird = arity == 3
				? compatibility(groups.get(1), groups.get(2), secondThirdCompatibility)
				: CompatibilityMatrix.empty();
		// Totals for diagnostics; addExact and multiplyExact throw ArithmeticException on overflow
		// instead of wrapping.
		List<Integer> candidateCounts = groups.stream().map(List::size).toList();
		long fullGraphCandidates = candidateCounts.stream().mapToLong(Integer::longValue).sum();
		long fullGraphPairs = Math.addExact(
				firstSecond.possiblePairs(), Math.addExact(firstThird.possiblePairs(), secondThird.possiblePairs()));
		long compatiblePairs = Math.addExact(firstSecond.compatiblePairs(),
				Math.addExact(firstThird.compatiblePairs(),
						secondThird.compatiblePairs()));
		// Product of group sizes, e.g. 10, 20 and 30 candidates give 6000; any empty group makes
		// it zero.
		long possibleCombinations = possibleCombinations(candidateCounts);
		// Arity three within the ceiling counts compatible triples while ranking the first
		// batch instead of in a separate pass.
		boolean countBeforeRanking = arity != 3
				|| possibleCombinations > MAXIMUM_COMPLETE_COMBINATIONS;
		// -1 marks values not yet known when counting is folded into the first ranking scan.
		long compatibleCombinations = -1L;
		long prePruned = -1L;
		// Arity one and two counts come straight from group size or the pair matrix; arity three
		// above the ceiling needs an explicit triple count, because pruning may still bring it
		// below the ceiling.
		if (countBeforeRanking) {
			compatibleCombinations = switch (arity) {
				case 1 -> groups.get(0).size();
				case 2 -> firstSecond.compatiblePairs();
				case 3 -> countCompatibleTriples(
						firstSecond.rows(), firstThird.rows(), secondThird.rows());
				default -> throw new IllegalStateException("unsupported trader arity " + arity);
			};
			// Combinations removed by pairwise compatibility alone, before any ranking.
			prePruned = possibleCombinations - compatibleCombinations;
			if (compatibleCombinations == 0L) {
				TraderCombinationSearchDiagnostics diagnostics = diagnostics(List.of(), arity,
						candidateCounts, fullGraphCandidates, fullGraphPairs, compatiblePairs,
						possibleCombinations, 0L, prePruned, 0L, 0L, true, true,
						NO_COMPATIBLE_TRADER_COMBINATION, started, allocatedBefore);
				return Outcome.rejected(NO_COMPATIBLE_TRADER_COMBINATION, diagnostics);
			}
			// For arity three within the ceiling this check is skipped, since compatible triples
			// can never exceed the possible count.
			if (compatibleCombinations > MAXIMUM_COMPLETE_COMBINATIONS) {
				String reason = arity == 3
						? COMPLETE_TRIPLE_SEARCH_PERFORMANCE_BLOCKER
						: COMPLETE_TRADER_COMBINATION_SEARCH_PERFORMANCE_BLOCKER;
				TraderCombinationSearchDiagnostics diagnostics = diagnostics(List.of(), arity,
						candidateCounts, fullGraphCandidates, fullGraphPairs, compatiblePairs,
						possibleCombinations, compatibleCombinations, prePruned, 0L, 0L, true, false,
						reason, started, allocatedBefore);
				return Outcome.rejected(reason, diagnostics);
			}
		} else if (pairCachedTripleRanker != null
				&& !hasCompatibleTriple(firstSecond.rows(), firstThird.rows(), secondThird.rows())) {
			prePruned = possibleCombinations;
			TraderCombinationSearchDiagnostics diagnostics = diagnostics(List.of(), arity,
					candidateCounts, fullGraphCandidates, fullGraphPairs, compatiblePairs,
					possibleCombinations, 0L, prePruned, 0L, 0L, true, true,
					NO_COMPATIBLE_TRADER_COMBINATION, started, allocatedBefore);
			return Outcome.rejected(NO_COMPATIBLE_TRADER_COMBINATION, diagnostics);
		}
		// Pair features are computed only for compatible pairs, once per pair of groups, and
		// indexed by candidate positions in the sorted groups.
		TriplePairFeatureMatrices pairFeatures = pairCachedTripleRanker == null
				? TriplePairFeatureMatrices.empty()
				: new TriplePairFeatureMatrices(
						pairFeatures(groups.get(0), groups.get(1), firstSecond, 0, 1, pairFeatureRanker),
						pairFeatures(groups.get(0), groups.get(2), firstThird, 0, 2, pairFeatureRanker),
						pairFeatures(groups.get(1), groups.get(2), secondThird, 1, 2,
								pairFeatureRanker));

		RankedBatch<T> initialRankedBatch = null;
		if (!countBeforeRanking) {
			// Rank only a compact first batch while counting every compatible combination.
			initialRankedBatch = nextRankedBatch(groups, firstSecond, firstThird, secondThird,
					pairFeatures, ranker, primitiveRanker, pairCachedTripleRanker, null,
					INITIAL_EXACT_BATCH);
			compatibleCombinations = initialRankedBatch.compatibleCombinations();
			prePruned = possibleCombinations - compatibleCombinations;
			// Reached for arity three with zero compatible triples, including any empty group.
			if (compatibleCombinations == 0L) {
				TraderCombinationSearchDiagnostics diagnostics = diagnostics(List.of(), arity,
						candidateCounts, fullGraphCandidates, fullGraphPairs, compatiblePairs,
						possibleCombinations, 0L, prePruned, 0L, 0L, true, true,
						NO_COMPATIBLE_TRADER_COMBINATION, started, allocatedBefore);
				return Outcome.rejected(NO_COMPATIBLE_TRADER_COMBINATION, diagnostics);
			}
		}
		ArrayList<TraderCombinationSearchStage> stages = new ArrayList<>();
		long checked = 0L;
		long cacheHits = 0L;
		// First stage target; smaller than eight when fewer combinations are compatible.
		long desiredLimit = Math.min(INITIAL_EXACT_BATCH, compatibleCombinations);
		// Last rejected combination; each rescan keeps only combinations ranked strictly after it.
		RankedCombination<T> cursor = null;
		// Stays "none" until the validator rejects something.
		String lastRejection = "none";
		while (checked < compatibleCombinations) {
			// A stage runs to the desired limit but takes at most 4096 new combinations. For
			// 100000 compatible combinations, limits go 8, 16, ..., 8192, then 12288 because of
			// the cap, then 16384, then 32768.
			long stageLimit = Math.min(
					desiredLimit, Math.addExact(
							checked, Math.min(
									(long) MAXIMUM_RETAINED_EXACT_BATCH,
									compatibleCombinations - checked)));
			// At most MAXIMUM_RETAINED_EXACT_BATCH, so it always fits an int.
			int retained = Math.toIntExact(stageLimit - checked);
			List<RankedCombination<T>> batch;
			// The initial batch was ranked with INITIAL_EXACT_BATCH, which matches this first
			// stage's retained count, and is cleared so later stages rescan.
			if (initialRankedBatch != null) {
				batch = initialRankedBatch.combinations();
				initialRankedBatch = null;
			} else {
				batch = nextRankedBatch(groups, firstSecond, firstThird, secondThird, pairFeatures,
						ranker,
						primitiveRanker, pairCachedTripleRanker, cursor, retained).combinations();
			}
			// While checked is below the compatible total, a scan after the cursor must find at
			// least one combination; an empty batch means the count and the scan disagree.
			if (batch.isEmpty()) {
				throw new IllegalStateException(
						"complete trader graph scan lost an unchecked combination");
			}
			long stageStart = checked;
			RankedCombination<T> selectedCombination = null;
			R selected = null;
			for (RankedCombination<T> ranked : batch) {
				// Stops the stage at its limit even if the batch holds more entries.
				if (checked >= stageLimit) {
					break;
				}
				checked++;
				// The validator must return a Validation; its cache hits are summed over all calls
				// for diagnostics.
				Validation<R> validation = Objects.requireNonNull(
						exactValidator.validate(ranked.asCombination()),
						"trader-combination exact validation");
				cacheHits = Math.addExact(cacheHits, validation.cacheHits());
				if (validation.accepted()) {
					selectedCombination = ranked;
					selected = validation.result();
					break;
				}
				lastRejection = validation.rejectionReason();
				// Only rejected combinations advance the cursor; an accepted one returns
				// immediately below.
				cursor = ranked;
			}
			boolean found = selectedCombination != null;
			// Records stage index, limit, combinations validated in this stage, whether the limit
			// covered everything, and whether one was accepted.
			stages.add(new TraderCombinationSearchStage(stages.size(), stageLimit, checked - stageStart,
					stageLimit == compatibleCombinations, found));
			if (found) {
				TraderCombinationSearchDiagnostics diagnostics = diagnostics(stages, arity,
						candidateCounts, fullGraphCandidates, fullGraphPairs, compatiblePairs,
						possibleCombinations, compatibleCombinations, prePruned, checked, cacheHits,
						true, true, "none", started, allocatedBefore);
				return Outcome.accepted(selected, selectedCombination.candidateIds(), diagnostics);
			}
			// All compatible combinations were validated, so the loop ends with the exhausted
			// outcome.
			if (checked == compatibleCombinations) {
				break;
			}
			// The target grows only once it is reached; a stage cut short by the 4096 cap keeps
			// the same target. Past half the total it jumps to the total, e.g. 64 of 100 becomes
			// 100 rather than 128.
			if (checked == desiredLimit) {
				desiredLimit = desiredLimit > compatibleCombinations / 2L
						? compatibleCombinations : Math.multiplyExact(desiredLimit, 2L);
			}
		}
		// e.g. "EXACT_TRADER_COMBINATION_EXHAUSTED:" followed by the reason of the last rejected
		// combination.
		String reason = EXACT_TRADER_COMBINATION_EXHAUSTED + ":" + lastRejection;
		TraderCombinationSearchDiagnostics diagnostics = diagnostics(stages, arity, candidateCounts,
				fullGraphCandidates, fullGraphPairs, compatiblePairs, possibleCombinations,
				compatibleCombinations, prePruned, checked, cacheHits, true, true, reason, started,
				allocatedBefore);
		return Outcome.rejected(reason, diagnostics);
	}

	/**
	 * Scans every compatible combination once, counts them all, and returns the best `retained`
	 * combinations ranked strictly after the cursor, sorted best first. Each stage calls it again,
	 * so ranking work repeats per stage while memory stays bounded by `retained`.
	 */
	private static <T> RankedBatch<T> nextRankedBatch(
			List<List<Candidate<T>>> groups, CompatibilityMatrix firstSecond,
			CompatibilityMatrix firstThird, CompatibilityMatrix secondThird,
			TriplePairFeatureMatrices pairFeatures,
			RankFunction<T> ranker, PrimitiveRankFunction<T> primitiveRanker,
			PairCachedTriplePrimitiveRanker<T> pairCachedTripleRanker,
			RankedCombination<T> cursor,
			int retained) {
		// The comparator is reversed so the queue head is the worst retained combination and can
		// be evicted cheaply.
		PriorityQueue<RankedCombination<T>> best = new PriorityQueue<>(retained,
				(left, right) -> RANKED_ORDER.compare(right, left));
		// One mutable rank is shared by every combination in this scan; it is turned into a
		// StableRank only when a combination is kept.
		PrimitiveRank primitiveRank = primitiveRanker == null && pairCachedTripleRanker == null
				? null : new PrimitiveRank();
		int arity = groups.size();
		long compatibleCombinations = 0L;
		if (arity == 1) {
			for (Candidate<T> first : groups.get(0)) {
				// Every combination is counted, even those skipped for being at or before the
				// cursor, so the total matches the full graph.
				compatibleCombinations++;
				rankAndRetain(best, retained, ranker, primitiveRanker, primitiveRank, first, null,
						null, 1, cursor);
			}
		} else if (arity == 2) {
			List<Candidate<T>> firstGroup = groups.get(0);
			List<Candidate<T>> secondGroup = groups.get(1);
			for (int firstIndex = 0; firstIndex < firstGroup.size(); firstIndex++) {
				Candidate<T> first = firstGroup.get(firstIndex);
				// Walks only the set bits of this first candidate's row, i.e. the second
				// candidates compatible with it.
				for (int secondIndex = firstSecond.rows()[firstIndex].nextSetBit(0);
						secondIndex >= 0; secondIndex = firstSecond.rows()[firstIndex].nextSetBit(secondIndex + 1)) {
					compatibleCombinations++;
					Candidate<T> second = secondGroup.get(secondIndex);
					rankAndRetain(best, retained, ranker, primitiveRanker, primitiveRank, first,
							second, null, 2, cursor);
				}
			}
		} else {
			List<Candidate<T>> firstGroup = groups.get(0);
			List<Candidate<T>> secondGroup = groups.get(1);
			List<Candidate<T>> thirdGroup = groups.get(2);
			PairFeatureMatrix firstSecondFeatures = pairFeatures.firstSecond();
			PairFeatureMatrix firstThirdFeatures = pairFeatures.firstThird();
			PairFeatureMatrix secondThirdFeatures = pairFeatures.secondThird();
			for (int firstIndex = 0; firstIndex < firstGroup.size(); firstIndex++) {
				Candidate<T> first = firstGroup.get(firstIndex);
				// Thirds compatible with the first candidate; the loop below further filters by
				// compatibility with the second.
				BitSet compatibleThird = firstThird.rows()[firstIndex];
				// Pair feature rows are fetched once per first candidate and left null when pair
				// features are not in use.
				long[] firstSecondFirst = pairCachedTripleRanker == null
						? null : firstSecondFeatures.first()[firstIndex];
				long[] firstSecondSecond = pairCachedTripleRanker == null
						? null : firstSecondFeatures.second()[firstIndex];
				long[] firstThirdFirst = pairCachedTripleRanker == null
						? null : firstThirdFeatures.first()[firstIndex];
				long[] firstThirdSecond = pairCachedTripleRanker == null
						? null : firstThirdFeatures.second()[firstIndex];
				for (int secondIndex = firstSecond.rows()[firstIndex].nextSetBit(0);
						secondIndex >= 0; secondIndex = firstSecond.rows()[firstIndex].nextSetBit(secondIndex + 1)) {
					Candidate<T> second = secondGroup.get(secondIndex);
					BitSet compatibleWithSecond = secondThird.rows()[secondIndex];
					long[] secondThirdFirst = pairCachedTripleRanker == null
							? null : secondThirdFeatures.first()[secondIndex];
					long[] secondThirdSecond = pairCachedTripleRanker == null
							? null : secondThirdFeatures.second()[secondIndex];
					// Walks thirds compatible with the first and skips those incompatible with the
					// second, so only fully compatible triples are counted and ranked.
					for (int thirdIndex = compatibleThird.nextSetBit(0); thirdIndex >= 0;
							thirdIndex = compatibleThird.nextSetBit(thirdIndex + 1)) {
						if (!compatibleWithSecond.get(thirdIndex)) {
							continue;
						}
						compatibleCombinations++;
						Candidate<T> third = thirdGroup.get(thirdIndex);
						if (pairCachedTripleRanker == null) {
							rankAndRetain(best, retained, ranker, primitiveRanker, primitiveRank, first,
									second, third, 3, cursor);
						} else {
							// Each feature index read is a set bit of the matching compatibility
							// row, so it never falls into an EMPTY_LONGS row or an unassigned
							// slot.
							rankAndRetainPairCached(best, retained, pairCachedTripleRanker,
									primitiveRank, first, second, third,
									firstSecondFirst[secondIndex], firstSecondSecond[secondIndex],
									firstThirdFirst[thirdIndex], firstThirdSecond[thirdIndex],
									secondThirdFirst[thirdIndex], secondThirdSecond[thirdIndex],
									cursor);
						}
					}
				}
			}
		}
		// Queue iteration order is heap order, so the retained entries are sorted ascending before
		// returning.
		ArrayList<RankedCombination<T>> ordered = new ArrayList<>(best);
		ordered.sort(RANKED_ORDER);
		return new RankedBatch<>(List.copyOf(ordered), compatibleCombinations);
	}

	/**
	 * Resets the shared rank, lets the triple ranker fill it from the cached pair features, and
	 * fails if the ranker never called set.
	 */
	private static <T> void rankAndRetainPairCached(
			PriorityQueue<RankedCombination<T>> best, int retained,
			PairCachedTriplePrimitiveRanker<T> ranker, PrimitiveRank primitiveRank,
			Candidate<T> first, Candidate<T> second, Candidate<T> third,
			long firstSecondFirst, long firstSecondSecond, long firstThirdFirst,
			long firstThirdSecond, long secondThirdFirst, long secondThirdSecond,
			RankedCombination<T> cursor
	) {
		primitiveRank.reset();
		ranker.rank(first, second, third, firstSecondFirst, firstSecondSecond, firstThirdFirst,
				firstThirdSecond, secondThirdFirst, secondThirdSecond, primitiveRank);
		primitiveRank.requireAssigned();
		retain(best, retained, primitiveRank, first, second, third, 3, cursor);
	}

	/**
	 * Dispatches to the object ranker or the primitive ranker; in the primitive path the shared
	 * target is reset first so a ranker that skips set is caught instead of reusing the previous
	 * combination's rank.
	 */
	private static <T> void rankAndRetain(
			PriorityQueue<RankedCombination<T>> best, int retained, RankFunction<T> ranker,
			PrimitiveRankFunction<T> primitiveRanker, PrimitiveRank primitiveRank,
			Candidate<T> first, Candidate<T> second, Candidate<T> third, int arity,
			RankedCombination<T> cursor
	) {
		if (primitiveRanker == null) {
			retain(best, retained, ranker.rank(first, second, third), first, second, third, arity, cursor);
		} else {
			primitiveRank.reset();
			primitiveRanker.rank(first, second, third, primitiveRank);
			primitiveRank.requireAssigned();
			retain(best, retained, primitiveRank, first, second, third, arity, cursor);
		}
	}

	/**
	 * Offers one combination to the bounded heap. Combinations at or before the cursor were
	 * already validated in earlier stages and are dropped; once the heap is full, a newcomer must
	 * rank strictly better than the current worst to replace it.
	 */
	private static <T> void retain(
			PriorityQueue<RankedCombination<T>> best, int retained, StableRank rank,
			Candidate<T> first, Candidate<T> second, Candidate<T> third, int arity,
			RankedCombination<T> cursor
	) {
		rank = Objects.requireNonNull(rank, "trader-combination rank");
		// Ranked order is total because ids are unique per group, so "at or before the cursor"
		// matches exactly the combinations already validated.
		if (cursor != null && compare(rank, first, second, third, arity, cursor) <= 0) {
			return;
		}
		RankedCombination<T> worst = best.peek();
		if (worst != null && best.size() == retained
				&& compare(rank, first, second, third, arity, worst) >= 0) {
			return;
		}
		if (best.size() == retained) {
			best.remove();
		}
		best.add(new RankedCombination<>(first, second, third, arity, rank));
	}

	/**
	 * Same retention rule for a primitive rank; comparison runs on the mutable values so a
	 * StableRank is allocated only for combinations actually kept.
	 */
	private static <T> void retain(
			PriorityQueue<RankedCombination<T>> best, int retained, PrimitiveRank rank,
			Candidate<T> first, Candidate<T> second, Candidate<T> third, int arity,
			RankedCombination<T> cursor
	) {
		if (cursor != null && compare(rank, first, second, third, arity, cursor) <= 0) {
			return;
		}
		RankedCombination<T> worst = best.peek();
		if (worst != null && best.size() == retained
				&& compare(rank, first, second, third, arity, worst) >= 0) {
			return;
		}
		if (best.size() == retained) {
			best.remove();
		}
		best.add(new RankedCombination<>(first, second, third, arity, rank.materialize()));
	}

	/**
	 * Orders a not-yet-retained combination against a retained one: rank first, then first, second
	 * and third candidate by CANDIDATE_ORDER, stopping at the arity.
	 */
	private static int compare(
			StableRank rank, Candidate<?> first, Candidate<?> second, Candidate<?> third, int arity,
			RankedCombination<?> right
	) {
		int compared = rank.compareTo(right.rank());
		if (compared != 0) {
			return compared;
		}
		compared = CANDIDATE_ORDER.compare(first, right.first());
		if (compared != 0 || arity == 1) {
			return compared;
		}
		compared = CANDIDATE_ORDER.compare(second, right.second());
		return compared != 0 || arity == 2
				? compared
				: CANDIDATE_ORDER.compare(third, right.third());
	}

	/**
	 * Same ordering as the StableRank overload, reading rank fields from the mutable primitive
	 * rank.
	 */
	private static int compare(
			PrimitiveRank rank, Candidate<?> first, Candidate<?> second, Candidate<?> third, int arity,
			RankedCombination<?> right
	) {
		int compared = rank.compareTo(right.rank());
		if (compared != 0) {
			return compared;
		}
		compared = CANDIDATE_ORDER.compare(first, right.first());
		if (compared != 0 || arity == 1) {
			return compared;
		}
		compared = CANDIDATE_ORDER.compare(second, right.second());
		return compared != 0 || arity == 2
				? compared
				: CANDIDATE_ORDER.compare(third, right.third());
	}

	/**
	 * Copies the input, with null treated as empty, sorts by rank then id, and throws on a
	 * repeated id, since the cursor and ordering rely on ids being unique within a group.
	 */
	private static <T> List<Candidate<T>> sortedCandidates(List<Candidate<T>> input, String role) {
		input = input == null ? List.of() : List.copyOf(input);
		ArrayList<Candidate<T>> sorted = new ArrayList<>(input);
		sorted.sort((left, right) -> CANDIDATE_ORDER.compare(left, right));
		HashSet<String> ids = new HashSet<>();
		for (Candidate<T> candidate : sorted) {
			if (!ids.add(candidate.candidateId())) {
				throw new IllegalArgumentException(
						"duplicate " + role + " candidate id: " + candidate.candidateId());
			}
		}
		return List.copyOf(sorted);
	}

	/**
	 * Calls the compatibility predicate once for every left/right pair and stores the result as
	 * one bitset row per left candidate, indexed by right position. For 3 left and 4 right
	 * candidates there are 12 possible pairs.
	 */
	private static <T> CompatibilityMatrix compatibility(
			List<Candidate<T>> left, List<Candidate<T>> right, PairCompatibility<T> compatibility
	) {
		BitSet[] rows = new BitSet[left.size()];
		long compatible = 0L;
		for (int leftIndex = 0; leftIndex < left.size(); leftIndex++) {
			BitSet row = new BitSet(right.size());
			Candidate<T> leftCandidate = left.get(leftIndex);
			for (int rightIndex = 0; rightIndex < right.size(); rightIndex++) {
				if (compatibility.compatible(leftCandidate, right.get(rightIndex))) {
					row.set(rightIndex);
					compatible++;
				}
			}
			rows[leftIndex] = row;
		}
		return new CompatibilityMatrix(rows,
				Math.multiplyExact((long) left.size(), right.size()), compatible);
	}

	/**
	 * For each compatible pair, asks the feature ranker for two longs and stores them at
	 * [left][right]. Incompatible slots stay zero and are never read; role indices 0, 1 or 2 tell
	 * the ranker which groups the pair comes from.
	 */
	private static <T> PairFeatureMatrix pairFeatures(
			List<Candidate<T>> left, List<Candidate<T>> right,
			CompatibilityMatrix compatibility, int leftRoleIndex, int rightRoleIndex,
			PairFeaturePrimitiveRanker<T> ranker
	) {
		long[][] first = new long[left.size()][];
		long[][] second = new long[left.size()][];
		PrimitivePairFeatures target = new PrimitivePairFeatures();
		for (int leftIndex = 0; leftIndex < left.size(); leftIndex++) {
			BitSet compatibleRight = compatibility.rows()[leftIndex];
			if (compatibleRight.isEmpty()) {
				first[leftIndex] = EMPTY_LONGS;
				second[leftIndex] = EMPTY_LONGS;
				continue;
			}
			long[] firstRow = new long[right.size()];
			long[] secondRow = new long[right.size()];
			Candidate<T> leftCandidate = left.get(leftIndex);
			for (int rightIndex = compatibleRight.nextSetBit(0); rightIndex >= 0;
					rightIndex = compatibleRight.nextSetBit(rightIndex + 1)) {
				// The reused target is reset before each call so a ranker that does not call set
				// is detected.
				target.reset();
				ranker.rank(leftRoleIndex, rightRoleIndex, leftCandidate,
						right.get(rightIndex), target);
				target.requireAssigned();
				firstRow[rightIndex] = target.first;
				secondRow[rightIndex] = target.second;
			}
			first[leftIndex] = firstRow;
			second[leftIndex] = secondRow;
		}
		return new PairFeatureMatrix(first, second);
	}

	/**
	 * Multiplies group sizes with overflow checking; an empty list gives 1.
	 */
	private static long possibleCombinations(List<Integer> counts) {
		long possible = 1L;
		for (int count : counts) {
			possible = Math.multiplyExact(possible, count);
		}
		return possible;
	}

	/**
	 * Counts triples whose three pairs are all compatible, without ranking them; used when
	 * counting must precede ranking.
	 */
	private static long countCompatibleTriples(
			BitSet[] firstSecond, BitSet[] firstThird, BitSet[] secondThird
	) {
		long count = 0L;
		for (int first = 0; first < firstSecond.length; first++) {
			BitSet compatibleThird = firstThird[first];
			for (int second = firstSecond[first].nextSetBit(0); second >= 0;
					second = firstSecond[first].nextSetBit(second + 1)) {
				BitSet secondCompatibleThird = secondThird[second];
				for (int third = compatibleThird.nextSetBit(0); third >= 0;
						third = compatibleThird.nextSetBit(third + 1)) {
					if (secondCompatibleThird.get(third)) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Stops at the first first/second pair whose compatible-third sets overlap, which is enough to
	 * prove a triple exists.
	 */
	private static boolean hasCompatibleTriple(
			BitSet[] firstSecond, BitSet[] firstThird, BitSet[] secondThird) {
		for (int first = 0; first < firstSecond.length; first++) {
			BitSet compatibleThird = firstThird[first];
			for (int second = firstSecond[first].nextSetBit(0); second >= 0;
					second = firstSecond[first].nextSetBit(second + 1)) {
				if (compatibleThird.intersects(secondThird[second])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the diagnostics record, computing elapsed nanoseconds and allocated bytes at the
	 * moment the outcome is produced.
	 */
	private static TraderCombinationSearchDiagnostics diagnostics(
			List<TraderCombinationSearchStage> stages, int arity, List<Integer> candidateCounts,
			long fullGraphCandidates, long fullGraphPairs, long compatiblePairs,
			long possibleCombinations, long compatibleCombinations, long prePruned, long exactChecked,
			long cacheHits, boolean completeCheapGraph, boolean searchComplete,
			String failureReason, long started, long allocatedBefore
	) {
		long allocatedAfter = currentThreadAllocatedBytes();
		// -1 means allocation could not be measured before or after; otherwise the difference is
		// clamped to at least zero.
		long allocated = allocatedBefore < 0L || allocatedAfter < 0L
				? -1L : Math.max(0L, allocatedAfter - allocatedBefore);
		return new TraderCombinationSearchDiagnostics(stages, arity, candidateCounts,
				fullGraphCandidates, fullGraphPairs, compatiblePairs, possibleCombinations,
				compatibleCombinations, prePruned, exactChecked, cacheHits, completeCheapGraph,
				searchComplete, false, System.nanoTime() - started, allocated, failureReason);
	}

	/**
	 * Uses the com.sun.management extension when the running JVM supports and enables per-thread
	 * allocation tracking; otherwise returns -1.
	 */
	private static long currentThreadAllocatedBytes() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		if (bean instanceof com.sun.management.ThreadMXBean allocation
				&& allocation.isThreadAllocatedMemorySupported()
				&& allocation.isThreadAllocatedMemoryEnabled()) {
			return allocation.getThreadAllocatedBytes(Thread.currentThread().threadId());
		}
		return -1L;
	}

	/**
	 * SHA-256 over each id's UTF-8 bytes followed by a zero byte, as lowercase hex. The separator
	 * keeps ["ab","c"] and ["a","bc"] from hashing alike, and the result depends on id order.
	 */
	static String selectionFingerprint(List<String> candidateIds) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String candidateId : candidateIds) {
				digest.update(candidateId.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Five-part rank compared field by field; smaller values sort first, so the smallest rank is
	 * validated first.
	 */
	record StableRank(
			long primary, long secondary, long tertiary, long quaternary, long quinary
	) implements Comparable<StableRank> {
		@Override
		public int compareTo(StableRank other) {
			int compared = Long.compare(primary, other.primary);
			if (compared != 0) {
				return compared;
			}
			compared = Long.compare(secondary, other.secondary);
			if (compared != 0) {
				return compared;
			}
			compared = Long.compare(tertiary, other.tertiary);
			if (compared != 0) {
				return compared;
			}
			compared = Long.compare(quaternary, other.quaternary);
			return compared != 0 ? compared : Long.compare(quinary, other.quinary);
		}
	}

	/**
	 * A candidate needs a non-blank id, a rank used for ordering within its group, and a non-null
	 * value.
	 */
	record Candidate<T>(String candidateId, StableRank rank, T value) {
		Candidate {
			if (candidateId == null || candidateId.isBlank()) {
				throw new IllegalArgumentException("trader-combination candidate id must not be blank");
			}
			Objects.requireNonNull(rank, "trader-combination candidate rank");
			Objects.requireNonNull(value, "trader-combination candidate value");
		}
	}

	/**
	 * Immutable list of one to three non-null candidates in group order, as passed to the
	 * validator.
	 */
	record Combination<T>(List<Candidate<T>> candidates) {
		Combination {
			candidates = candidates == null ? List.of() : List.copyOf(candidates);
			if (candidates.isEmpty() || candidates.size() > 3
					|| candidates.stream().anyMatch(Objects::isNull)) {
				throw new IllegalArgumentException("trader combination must have arity 1..3");
			}
		}

		int arity() {
			return candidates.size();
		}

		Candidate<T> candidate(int index) {
			return candidates.get(index);
		}
	}

	/**
	 * Validator answer: a non-null result means accepted; otherwise the rejection reason is kept.
	 * A null reason becomes "none", and negative cache hits or a rejection with a blank reason
	 * throw.
	 */
	record Validation<R>(R result, String rejectionReason, long cacheHits) {
		Validation {
			rejectionReason = Objects.requireNonNullElse(rejectionReason, "none");
			if (cacheHits < 0L || (result == null && rejectionReason.isBlank())) {
				throw new IllegalArgumentException("invalid exact trader-combination validation");
			}
		}

		static <R> Validation<R> accepted(R result, long cacheHits) {
			return new Validation<>(Objects.requireNonNull(result, "accepted result"), "none",
					cacheHits);
		}

		/**
		 * Rejections must name a non-blank reason, which may become part of the exhausted failure
		 * reason.
		 */
		static <R> Validation<R> rejected(String reason, long cacheHits) {
			if (reason == null || reason.isBlank()) {
				throw new IllegalArgumentException("rejected trader combination needs an exact reason");
			}
			return new Validation<>(null, reason, cacheHits);
		}

		boolean accepted() {
			return result != null;
		}
	}

	/**
	 * Search result: an accepted outcome has a result, one id per group and a fingerprint; a
	 * rejected one has none of these, only a failure reason and diagnostics.
	 */
	record Outcome<R>(
			R result, List<String> selectedCandidateIds, String selectionFingerprint,
			TraderCombinationSearchDiagnostics diagnostics, String failureReason
	) {
		Outcome {
			selectedCandidateIds = selectedCandidateIds == null
					? List.of() : List.copyOf(selectedCandidateIds);
			Objects.requireNonNull(diagnostics, "trader-combination outcome diagnostics");
			failureReason = Objects.requireNonNullElse(failureReason, "none");
			// A rejected outcome may not carry ids or a fingerprint.
			if (result == null && (!selectedCandidateIds.isEmpty() || selectionFingerprint != null)) {
				throw new IllegalArgumentException("rejected outcome cannot select candidates");
			}
			// An accepted outcome needs one id per searched group, matching the arity recorded in
			// the diagnostics, and a non-blank fingerprint.
			if (result != null && (selectedCandidateIds.size() != diagnostics.arity()
					|| selectionFingerprint == null || selectionFingerprint.isBlank())) {
				throw new IllegalArgumentException("accepted outcome must identify its selection");
			}
		}

		/**
		 * Derives the fingerprint from the selected ids in group order.
		 */
		private static <R> Outcome<R> accepted(
				R result, List<String> candidateIds, TraderCombinationSearchDiagnostics diagnostics) {
			return new Outcome<>(Objects.requireNonNull(result), candidateIds,
					C3TraderCombinationSearch.selectionFingerprint(candidateIds), diagnostics, "none");
		}

		private static <R> Outcome<R> rejected(
				String reason, TraderCombinationSearchDiagnostics diagnostics) {
			return new Outcome<>(null, List.of(), null, diagnostics, reason);
		}

		boolean accepted() {
			return result != null;
		}
	}

	/**
	 * Pairwise check used only while building the compatibility matrices, called once per pair of
	 * candidates from two groups.
	 */
	@FunctionalInterface
	interface PairCompatibility<T> {
		boolean compatible(Candidate<T> left, Candidate<T> right);
	}

	@FunctionalInterface
	interface SingleRanker<T> {
		StableRank rank(Candidate<T> candidate);
	}

	@FunctionalInterface
	interface PairRanker<T> {
		StableRank rank(Candidate<T> first, Candidate<T> second);
	}

	@FunctionalInterface
	interface TripleRanker<T> {
		StableRank rank(Candidate<T> first, Candidate<T> second, Candidate<T> third);
	}

	/**
	 * Primitive rankers must call set on the target; the target is shared and reused across calls.
	 */
	@FunctionalInterface
	interface SinglePrimitiveRanker<T> {
		void rank(Candidate<T> candidate, PrimitiveRank target);
	}

	@FunctionalInterface
	interface PairPrimitiveRanker<T> {
		void rank(Candidate<T> first, Candidate<T> second, PrimitiveRank target);
	}

	@FunctionalInterface
	interface TriplePrimitiveRanker<T> {
		void rank(
				Candidate<T> first, Candidate<T> second, Candidate<T> third,
				PrimitiveRank target);
	}

	/**
	 * Produces two longs for a compatible pair; role indices identify the groups, 0 being the
	 * primary group.
	 */
	@FunctionalInterface
	interface PairFeaturePrimitiveRanker<T> {
		void rank(
				int leftRoleIndex, int rightRoleIndex, Candidate<T> left, Candidate<T> right,
				PrimitivePairFeatures target);
	}

	/**
	 * Ranks a triple from its three candidates plus the two cached features of each of its three
	 * pairs.
	 */
	@FunctionalInterface
	interface PairCachedTriplePrimitiveRanker<T> {
		void rank(
				Candidate<T> first, Candidate<T> second, Candidate<T> third,
				long firstSecondFirst, long firstSecondSecond, long firstThirdFirst,
				long firstThirdSecond, long secondThirdFirst, long secondThirdSecond,
				PrimitiveRank target);
	}

	/**
	 * Decides a combination exactly; called in rank order until it accepts or the compatible
	 * combinations run out.
	 */
	@FunctionalInterface
	interface ExactValidator<T, R> {
		Validation<R> validate(Combination<T> combination);
	}

	/**
	 * Internal adapter giving every arity one three-slot signature; unused slots receive null.
	 */
	@FunctionalInterface
	private interface RankFunction<T> {
		StableRank rank(Candidate<T> first, Candidate<T> second, Candidate<T> third);
	}

	/**
	 * Internal primitive adapter with the same three-slot shape.
	 */
	@FunctionalInterface
	private interface PrimitiveRankFunction<T> {
		void rank(Candidate<T> first, Candidate<T> second, Candidate<T> third, PrimitiveRank target);
	}

	/**
	 * Reusable mutable rank; the assigned flag lets the search detect a ranker that returned
	 * without calling set.
	 */
	static final class PrimitiveRank {
		private long primary;
		private long secondary;
		private long tertiary;
		private long quaternary;
		private long quinary;
		private boolean assigned;

		void set(
				long primary, long secondary, long tertiary, long quaternary, long quinary) {
			this.primary = primary;
			this.secondary = secondary;
			this.tertiary = tertiary;
			this.quaternary = quaternary;
			this.quinary = quinary;
			assigned = true;
		}

		/**
		 * Clears only the flag; old field values remain but are rejected by requireAssigned until
		 * set runs.
		 */
		private void reset() {
			assigned = false;
		}

		private void requireAssigned() {
			if (!assigned) {
				throw new IllegalStateException(
						"primitive trader ranker did not assign its target");
			}
		}

		/**
		 * Same field-by-field order as StableRank.compareTo, so mutable and materialized ranks
		 * order identically.
		 */
		private int compareTo(StableRank other) {
			int compared = Long.compare(primary, other.primary());
			if (compared != 0) {
				return compared;
			}
			compared = Long.compare(secondary, other.secondary());
			if (compared != 0) {
				return compared;
			}
			compared = Long.compare(tertiary, other.tertiary());
			if (compared != 0) {
				return compared;
			}
			compared = Long.compare(quaternary, other.quaternary());
			return compared != 0 ? compared : Long.compare(quinary, other.quinary());
		}

		/**
		 * Copies the current values into an immutable rank for a combination that is kept.
		 */
		private StableRank materialize() {
			requireAssigned();
			return new StableRank(primary, secondary, tertiary, quaternary, quinary);
		}
	}

	/**
	 * Reusable target for pair features, with the same assigned-flag check as PrimitiveRank.
	 */
	static final class PrimitivePairFeatures {
		private long first;
		private long second;
		private boolean assigned;

		void set(long first, long second) {
			this.first = first;
			this.second = second;
			assigned = true;
		}

		private void reset() {
			assigned = false;
		}

		private void requireAssigned() {
			if (!assigned) {
				throw new IllegalStateException(
						"primitive trader-pair feature ranker did not assign its target");
			}
		}
	}

	/**
	 * A ranked combination with unused slots null for arity one or two; rank is its retained
	 * StableRank.
	 */
	private record RankedCombination<T>(
			Candidate<T> first, Candidate<T> second, Candidate<T> third, int arity, StableRank rank
	) {
		private Combination<T> asCombination() {
			return switch (arity) {
				case 1 -> new Combination<>(List.of(first));
				case 2 -> new Combination<>(List.of(first, second));
				case 3 -> new Combination<>(List.of(first, second, third));
				default -> throw new IllegalStateException("unsupported trader arity " + arity);
			};
		}

		/**
		 * Ids in group order, used for the accepted outcome and its fingerprint.
		 */
		private List<String> candidateIds() {
			return asCombination().candidates().stream().map(Candidate::candidateId).toList();
		}
	}

	/**
	 * Batch sorted best first, plus the number of compatible combinations the scan visited.
	 */
	private record RankedBatch<T>(
			List<RankedCombination<T>> combinations, long compatibleCombinations
	) {
	}

	/**
	 * Rows indexed by left position, bits by right position; empty when the pair of groups does
	 * not exist for the arity.
	 */
	private record CompatibilityMatrix(BitSet[] rows, long possiblePairs, long compatiblePairs) {
		private static CompatibilityMatrix empty() {
			return new CompatibilityMatrix(new BitSet[0], 0L, 0L);
		}
	}

	/**
	 * Two feature values per compatible pair, indexed [left][right].
	 */
	private record PairFeatureMatrix(long[][] first, long[][] second) {
		private static PairFeatureMatrix empty() {
			return new PairFeatureMatrix(new long[0][], new long[0][]);
		}
	}

	private record TriplePairFeatureMatrices(
			PairFeatureMatrix firstSecond, PairFeatureMatrix firstThird,
			PairFeatureMatrix secondThird
	) {
		private static TriplePairFeatureMatrices empty() {
			PairFeatureMatrix empty = PairFeatureMatrix.empty();
			return new TriplePairFeatureMatrices(empty, empty, empty);
		}
	}

	/**
	 * Ascending ranked order: rank, then candidates in group order; declared last but only read
	 * when methods run after class initialisation.
	 */
	private static final Comparator<RankedCombination<?>> RANKED_ORDER =
			(left, right) -> compare(left.rank(), left.first(), left.second(), left.third(),
					left.arity(), right);

}
