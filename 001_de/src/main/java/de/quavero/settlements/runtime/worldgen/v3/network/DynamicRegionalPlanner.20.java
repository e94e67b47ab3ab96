package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

	@FunctionalInterface
	interface FinePrimaryGroupCandidateSink {
		void accept(int candidate);
	}

	static final class FineBranchDistanceMemo {
		private static final long MODELED_BASE_BYTES = 256L;
		private static final int DEPTH_BITS = 6;
		private static final int DEPTH_MASK = 63;
		/**
		 * Depths up to 62 fit the 6-bit depth fields. The earliest argmin stays below the applied
		 * depth, so it also fits in 6 bits.
		 */
		private static final int MAXIMUM_PREFIX_DEPTH = 62;
		private static final int CANDIDATE_APPLIED_SHIFT = 6;
		private static final int CANDIDATE_EPOCH_SHIFT = 12;
		private static final int EPOCH_BITS = 26;
		private static final int EPOCH_MASK = 67108863;
		private static final int MAXIMUM_EPOCH = 67108863;
		private static final int TOKEN_PREVIOUS_COMMON_SHIFT = 26;
		private static final int WINDOW_AGE_BITS = 26;
		private static final int WINDOW_AGE_MASK = 67108863;
		private static final int PREFIX_WINDOW_AGE_SHIFT = 6;
		private static final int PREFIX_TOKEN_SHIFT = 32;
		private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
		private final int candidateCount;
		private final long maximumModeledBytes;
		private final long modeledBytes;
		private final long[] candidateStates;
		private final long[] nearestSquared;
		private LocalPlaceEnvelope.PlacedEnvelope[] activePrefix = new LocalPlaceEnvelope.PlacedEnvelope[0];
		private int activeDepth;
		/**
		 * Epoch 1 keeps the state non-zero, because 0 means disabled. Zero-filled candidate states
		 * hold epoch 0, so their token never matches.
		 */
		private long prefixState = packPrefixState(1, 0, 0, 0);
		private long prefixChanges;

		FineBranchDistanceMemo(C3LocalPlaceCatalog.FineCandidateAuthority authority, long maximumModeledBytes) {
			Objects.requireNonNull(authority, "C3 fine branch-distance authority");
			if (maximumModeledBytes < MODELED_BASE_BYTES) {
				throw new IllegalArgumentException("C3 fine branch-distance budget cannot retain its base authority");
			}
			this.authority = authority;
			candidateCount = authority.candidateCount();
			this.maximumModeledBytes = maximumModeledBytes;
			modeledBytes = modeledBytes(candidateCount);
			// Over budget: the memo stays uncacheable and keeps no per-candidate state.
			if (modeledBytes > maximumModeledBytes) {
				candidateStates = null;
				nearestSquared = null;
			} else {
				candidateStates = new long[candidateCount];
				nearestSquared = new long[candidateCount];
			}
		}

		FineBranchDistanceMemo prepare(C3LocalPlaceCatalog.FineCandidateAuthority requestedAuthority,
				LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes) {
			if (requestedAuthority != authority) {
				throw new IllegalArgumentException("C3 fine branch-distance memo belongs to another authority");
			}
			Objects.requireNonNull(selectedEnvelopes, "C3 fine branch-distance prefix");
			if (selectedEnvelopes.length < 1 || selectedEnvelopes.length > MAXIMUM_PREFIX_DEPTH) {
				throw new IllegalArgumentException("C3 fine branch-distance prefix depth must be in [1,62]");
			}
			if (!cacheable()) return null;
			int selectedDepth = selectedEnvelopes.length;
			if (selectedDepth == activeDepth) {
				boolean identical = true;
				for (int index = 0; identical && index < activeDepth; index++) {
					identical = sameEnvelope(activePrefix[index], selectedEnvelopes[index]);
				}
				// An identical prefix returns early and does not count as a change.
				if (identical) return this;
			}
			// Pure growth keeps the token. Each candidate resumes from its applied depth and scans
			// only the new entries.
			boolean appendOnly = selectedDepth >= activeDepth;
			for (int index = 0; appendOnly && index < activeDepth; index++) {
				appendOnly = sameEnvelope(activePrefix[index], selectedEnvelopes[index]);
			}
			// After construction or a reset there is no prefix to share, so a window starts at the
			// current epoch with every entry stable.
			if (activeDepth == 0) {
				startCurrentWindow(selectedDepth);
			} else if (!appendOnly && !advanceChangedPrefix(0, selectedDepth)) {
				return null;
			}
			// The copy stops later edits to the caller's array from changing the prefix that the
			// candidate states describe.
			activePrefix = selectedEnvelopes.clone();
			activeDepth = selectedDepth;
			prefixChanges = Math.addExact(prefixChanges, 1L);
			return this;
		}

		FineBranchDistanceMemo prepareStablePrefix(C3LocalPlaceCatalog.FineCandidateAuthority requestedAuthority,
				LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes, int selectedDepth, int firstChangedDepth) {
			if (requestedAuthority != authority) {
				throw new IllegalArgumentException("C3 fine branch-distance memo belongs to another authority");
			}
			Objects.requireNonNull(selectedEnvelopes, "C3 fine branch-distance prefix");
			if (selectedDepth < 1 || selectedDepth > MAXIMUM_PREFIX_DEPTH || selectedDepth > selectedEnvelopes.length
					|| firstChangedDepth < 0 || firstChangedDepth > selectedDepth) {
				throw new IllegalArgumentException("C3 fine branch-distance stable prefix is invalid");
			}
			if (!cacheable()) return null;
			// The common prefix cannot be deeper than either the old or the new prefix.
			if (firstChangedDepth > Math.min(activeDepth, selectedDepth)) {
				throw new IllegalArgumentException("C3 fine branch-distance stable common prefix is invalid");
			}
			boolean unchanged = activePrefix == selectedEnvelopes && activeDepth == selectedDepth
					&& firstChangedDepth == selectedDepth;
			if (unchanged) return this;
			// The caller's common prefix is only trusted when it edits the same array in place.
			boolean sameStorage = activePrefix == selectedEnvelopes;
			// With a different array the caller's count cannot describe what changed, so no entry
			// is treated as shared.
			int common = sameStorage ? Math.min(firstChangedDepth, Math.min(activeDepth, selectedDepth)) : 0;
			// Growing the same array without touching active entries keeps the current token, so
			// every candidate state stays exact.
			boolean appendOnly = sameStorage && selectedDepth >= activeDepth && common == activeDepth;
			if (activeDepth == 0) {
				startCurrentWindow(selectedDepth);
			} else if (!appendOnly && !advanceChangedPrefix(common, selectedDepth)) {
				return null;
			}
			// The caller's array is kept, not copied. Later in-place edits must be reported
			// through `firstChangedDepth` on the next call.
			activePrefix = selectedEnvelopes;
			activeDepth = selectedDepth;
			prefixChanges = Math.addExact(prefixChanges, 1L);
			return this;
		}

		int unappliedEnvelopeCount(int candidateIndex) {
			requireCandidate(candidateIndex);
			long activePrefixState = prefixState;
			requireActivePrefixState(activePrefixState);
			int activePrefixToken = prefixToken(activePrefixState);
			long candidateState = candidateStates[candidateIndex];
			int applied = candidatePrefixToken(candidateState) == activePrefixToken
					? candidateAppliedDepth(candidateState) : 0;
			// Applied depth can only come from a matching token, and that token was packed with a
			// depth no larger than the current one.
			if (applied < 0 || applied > activeDepth) {
				throw new IllegalStateException("C3 fine branch-distance depth escaped its exact prefix");
			}
			return activeDepth - applied;
		}

		long nearestSquared(int candidateIndex) {
			requireCandidate(candidateIndex);
			int x = authority.x(candidateIndex);
			int z = authority.z(candidateIndex);
			long activePrefixState = prefixState;
			requireActivePrefixState(activePrefixState);
			int activePrefixToken = prefixToken(activePrefixState);
			long candidateState = candidateStates[candidateIndex];
			boolean current = candidatePrefixToken(candidateState) == activePrefixToken;
			int applied = current ? candidateAppliedDepth(candidateState) : 0;
			int earliest = current ? candidateEarliestArgmin(candidateState) : -1;
			if (current) requirePublishedCandidateState(applied, earliest);
			long minimum = current ? nearestSquared[candidateIndex] : Long.MAX_VALUE;
			for (int index = applied; index < activeDepth; index++) {
				long squared = activePrefix[index].squaredDistanceTo(x, z);
				if (squared < minimum) {
					minimum = squared;
					earliest = index;
				}
			}
			if (minimum == Long.MAX_VALUE || earliest < 0 || earliest >= activeDepth) {
				throw new IllegalStateException("C3 fine branch-distance memo has no selected envelope");
			}
			nearestSquared[candidateIndex] = minimum;
			candidateStates[candidateIndex] = packCandidateState(activePrefixToken, activeDepth, earliest);
			return minimum;
		}

		long nearestSquaredForGroupKey(int candidateIndex, int x, int z, FineNonTraderWorkBudget workBudget) {
			requireCandidate(candidateIndex);
			Objects.requireNonNull(workBudget, "C3 fine group-key work budget");
			long activePrefixState = prefixState;
			requireActivePrefixState(activePrefixState);
			int activePrefixToken = prefixToken(activePrefixState);
			long candidateState = candidateStates[candidateIndex];
			int retainedPrefixToken = candidatePrefixToken(candidateState);
			int start = 0;
			int earliest = -1;
			// Zero-filled or older states carry another token and fall through to the epoch
			// checks. A zero state has applied depth 0, so it is never reused.
			if (retainedPrefixToken == activePrefixToken) {
				start = candidateAppliedDepth(candidateState);
				earliest = candidateEarliestArgmin(candidateState);
				requirePublishedCandidateState(start, earliest);
			} else {
				int epoch = prefixTokenEpoch(activePrefixToken);
				int retainedEpoch = prefixTokenEpoch(retainedPrefixToken);
				int previousCommon = prefixTokenPreviousCommon(activePrefixToken);
				if (previousCommon > 0 && epoch - retainedEpoch == 1) {
					// State from the directly preceding epoch stays valid up to the shared prefix.
					int retainedApplied = candidateAppliedDepth(candidateState);
					int retainedEarliest = candidateEarliestArgmin(candidateState);
					int retainedCommon = Math.min(retainedApplied, previousCommon);
					// The stored minimum covers entries [0, retainedApplied). It equals the
					// minimum over the shared part only when the first argmin lies inside that
					// part. Otherwise the scan restarts from zero.
					if (retainedCommon > 0 && retainedEarliest < retainedCommon) {
						start = retainedCommon;
						earliest = retainedEarliest;
					}
				} else {
					// State from inside the current window stays valid up to the stable depth.
					int stable = prefixStableDepth(activePrefixState);
					int windowStart = epoch - prefixWindowAge(activePrefixState);
					// Epochs only grow and stop at the maximum, so a retained epoch at or after
					// the window start was recorded inside this window. Every change since then
					// kept the first `stable` entries.
					if (retainedEpoch >= windowStart && stable > 0) {
						int retainedApplied = candidateAppliedDepth(candidateState);
						int retainedEarliest = candidateEarliestArgmin(candidateState);
						if (retainedApplied >= stable && retainedEarliest < stable) {
							start = stable;
							earliest = retainedEarliest;
						}
					}
				}
			}
			// The budget is charged for every envelope evaluation before the scan runs.
			workBudget.recordGroupRankingKeyEvaluations(activeDepth - start);
			// When `start` is above zero, the stored value is already the minimum over entries [0,
			// start), so the scan only covers the tail.
			long minimum = start == 0 ? Long.MAX_VALUE : nearestSquared[candidateIndex];
			for (int index = start; index < activeDepth; index++) {
				long squared = activePrefix[index].squaredDistanceTo(x, z);
				// The strict comparison keeps `earliest` at the first index that reaches the
				// minimum. The reuse checks rely on that earliest-argmin rule.
				if (squared < minimum) {
					minimum = squared;
					earliest = index;
				}
			}
			if (minimum == Long.MAX_VALUE || earliest < 0 || earliest >= activeDepth) {
				throw new IllegalStateException("C3 fine branch-distance memo has no selected envelope");
			}
			nearestSquared[candidateIndex] = minimum;
			candidateStates[candidateIndex] = packCandidateState(activePrefixToken, activeDepth, earliest);
			return minimum;
		}

		void resetActiveBranch() {
			if (!cacheable()) return;
			advanceResetPrefix();
			activePrefix = new LocalPlaceEnvelope.PlacedEnvelope[0];
			activeDepth = 0;
			prefixChanges = Math.addExact(prefixChanges, 1L);
		}

		private void startCurrentWindow(int selectedDepth) {
			prefixState = packPrefixState(currentEpoch(), 0, 0, selectedDepth);
		}

		/** Moves to the next epoch; returns false and disables the memo once epochs are exhausted. */
		private boolean advanceChangedPrefix(int common, int selectedDepth) {
			long activePrefixState = prefixState;
			int epoch = prefixEpoch(activePrefixState);
			// Epochs are never reused. A saturated epoch turns prefixState to 0, which disables
			// the memo for good because cacheable() then stays false.
			if (epoch == MAXIMUM_EPOCH) {
				prefixState = 0L;
				return false;
			}
			int age = prefixWindowAge(activePrefixState);
			int nextEpoch = epoch + 1;
			int nextAge;
			int nextStable;
			// A change that keeps a common prefix extends the window and narrows the stable depth.
			// A change with no common prefix, or a saturated age, starts a new window whose stable
			// depth is the whole new prefix.
			if (common != 0 && age != WINDOW_AGE_MASK) {
				nextAge = age + 1;
				nextStable = Math.min(prefixStableDepth(activePrefixState), common);
			} else {
				nextAge = 0;
				nextStable = selectedDepth;
			}
			prefixState = packPrefixState(nextEpoch, common, nextAge, nextStable);
			return true;
		}

		private void advanceResetPrefix() {
			int epoch = prefixEpoch(prefixState);
			// A reset also moves to a new epoch, so no candidate state from the old branch matches
			// the token.
			prefixState = epoch == MAXIMUM_EPOCH ? 0L : packPrefixState(epoch + 1, 0, 0, 0);
		}

		private void requirePublishedCandidateState(int applied, int earliest) {
			// Published states always cover at least one entry, and their argmin lies inside the
			// entries they cover.
			if (applied < 1 || applied > activeDepth || earliest < 0 || earliest >= applied) {
				throw new IllegalStateException("C3 fine branch-distance state escaped its exact prefix");
			}
		}

		private void requireCandidate(int candidateIndex) {
			if (candidateStates == null || candidateIndex < 0 || candidateIndex >= candidateCount) {
				throw new IllegalArgumentException("C3 fine branch-distance candidate escaped its cached authority");
			}
		}

		private static void requireActivePrefixState(long state) {
			if (state == 0L) {
				throw new IllegalStateException("C3 fine branch-distance memo is permanently disabled");
			}
		}

		private static boolean sameEnvelope(LocalPlaceEnvelope.PlacedEnvelope first,
				LocalPlaceEnvelope.PlacedEnvelope second) {
			return first.envelope() == second.envelope() && first.translation().equals(second.translation());
		}

		// Candidate state: prefix token from bit 12, applied depth in bits 6-11, earliest argmin in bits 0-5.
		private static long packCandidateState(int prefixToken, int applied, int earliest) {
			return Integer.toUnsignedLong(prefixToken) << CANDIDATE_EPOCH_SHIFT
					| (long) applied << CANDIDATE_APPLIED_SHIFT | earliest;
		}

		private static int candidatePrefixToken(long state) {
			return (int) (state >>> CANDIDATE_EPOCH_SHIFT);
		}

		private static int candidateAppliedDepth(long state) {
			return (int) (state >>> CANDIDATE_APPLIED_SHIFT) & DEPTH_MASK;
		}

		private static int candidateEarliestArgmin(long state) {
			return (int) state & DEPTH_MASK;
		}

		// Prefix state: prefix token in the upper 32 bits, window age in bits 6-31, stable depth in bits 0-5.
		private static long packPrefixState(int epoch, int previousCommon, int windowAge, int stableDepth) {
			return Integer.toUnsignedLong(packPrefixToken(epoch, previousCommon)) << PREFIX_TOKEN_SHIFT
					| (long) windowAge << PREFIX_WINDOW_AGE_SHIFT | stableDepth;
		}

		// Prefix token: previous common depth above bit 26, epoch in bits 0-25.
		private static int packPrefixToken(int epoch, int previousCommon) {
			return previousCommon << TOKEN_PREVIOUS_COMMON_SHIFT | epoch;
		}

		private static int prefixToken(long state) {
			return (int) (state >>> PREFIX_TOKEN_SHIFT);
		}

		private static int prefixTokenEpoch(int token) {
			return token & EPOCH_MASK;
		}

		private static int prefixTokenPreviousCommon(int token) {
			return token >>> TOKEN_PREVIOUS_COMMON_SHIFT;
		}

		private static int prefixEpoch(long state) {
			return prefixTokenEpoch(prefixToken(state));
		}

		private static int prefixPreviousCommon(long state) {
			return prefixTokenPreviousCommon(prefixToken(state));
		}

		private static int prefixWindowAge(long state) {
			return (int) (state >>> PREFIX_WINDOW_AGE_SHIFT) & WINDOW_AGE_MASK;
		}

		private static int prefixStableDepth(long state) {
			return (int) state & DEPTH_MASK;
		}

		private int currentEpoch() {
			return prefixEpoch(prefixState);
		}

		private int windowAge() {
			return prefixWindowAge(prefixState);
		}

		private int stablePrefixDepth() {
			return prefixStableDepth(prefixState);
		}

		static long modeledBytes(int candidateCount) {
			if (candidateCount < 1) {
				throw new IllegalArgumentException("C3 fine branch-distance memo needs candidate authority");
			}
			// For example, 1000 candidates give 256 bytes of base plus two modeled long arrays of
			// 1000 entries each.
			return Math.addExact(MODELED_BASE_BYTES,
					Math.addExact(FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Long.BYTES),
							FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Long.BYTES)));
		}

		boolean cacheable() {
			return candidateStates != null && prefixState != 0L;
		}

		long modeledBytes() {
			return modeledBytes;
		}

		long maximumModeledBytes() {
			return maximumModeledBytes;
		}

		int activeDepth() {
			return activeDepth;
		}

		int epoch() {
			return currentEpoch();
		}

		long prefixChanges() {
			return prefixChanges;
		}

		Object activePrefixStorageIdentity() {
			return activePrefix;
		}

		long candidateStateForTest(int candidateIndex) {
			requireCandidate(candidateIndex);
			return candidateStates[candidateIndex];
		}

		int stablePrefixDepthForTest() {
			return stablePrefixDepth();
		}

		int windowStartEpochForTest() {
			return currentEpoch() - windowAge();
		}

		int previousCommonDepthForTest() {
			return prefixPreviousCommon(prefixState);
		}

		static int maximumEpochForTest() {
			return MAXIMUM_EPOCH;
		}

		void forceEpochForTest(int forcedEpoch) {
			if (candidateStates == null || forcedEpoch < 1 || forcedEpoch > MAXIMUM_EPOCH) {
				throw new IllegalArgumentException("C3 fine branch-distance forced epoch is invalid");
			}
			// The states are cleared so that old tokens cannot match the forced epoch.
			Arrays.fill(candidateStates, 0L);
			prefixState = packPrefixState(forcedEpoch, 0, 0, activeDepth);
		}
	}

	static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
		private static final int LEFT = 0;
		private static final int RIGHT = 1;
		private static final int COMPONENT_CANDIDATE_BITS = 21;
		private static final long COMPONENT_CANDIDATE_MASK = 2097151L;
		private static final long PRODUCTION_GROUP_REPLAYED = -2L;
		private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
		private final int ordinal;
		private final RegionalSettlementPlan.Point coarseAnchor;
		private final int[] cachedCandidates;
		private final int[] groupEnds;
		private final int[] frontierCandidates;
		private final int[] frontierRowDirections;
		private final long[] frontierCoarseSquared;
		private final long[] retainedComponentPublishedGroups;
		private final long[] retainedComponentGroups;
		private FineReachabilityLabelMemo componentPositionMemo;
		private int componentPositionGeneration;
		private int componentPositionRequiredLabel = -1;
		private int componentPositionEpoch;
		private int cachedSize;
		private int publishedSize;
		private int groupCount;
		private int frontierSize;
		private boolean initializing = true;
		private boolean terminallyFailed;
		private int[] loadDestination;
		private int loadOffset;
		private int loadRetained;

		private FinePrimaryDistanceDirectory(C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
				RegionalSettlementPlan.Point coarseAnchor, int candidateCount, int maximumStreams,
				boolean retainComponentPositions, FineNonTraderWorkBudget workBudget) {
			this.authority = authority;
			this.ordinal = ordinal;
			this.coarseAnchor = coarseAnchor;
			cachedCandidates = new int[candidateCount];
			groupEnds = new int[candidateCount];
			frontierCandidates = new int[maximumStreams];
			frontierRowDirections = new int[maximumStreams];
			frontierCoarseSquared = new long[maximumStreams];
			if (retainComponentPositions) {
				// This rounds up to whole 64-bit words, for example 100 candidates give (100 + 63)
				// >>> 6 = 2 words.
				int words = Math.toIntExact(Math.addExact(candidateCount, Long.SIZE - 1L)
						>>> Long.numberOfTrailingZeros(Long.SIZE));
				// Charged as one word per bitset entry plus two units per candidate.
				workBudget.recordCspWork(Math.addExact(words, Math.multiplyExact(2L, candidateCount)),
						"directory_component_view_allocation");
				retainedComponentPublishedGroups = new long[words];
				retainedComponentGroups = new long[candidateCount];
			} else {
				retainedComponentPublishedGroups = null;
				retainedComponentGroups = null;
			}
			try {
				initializeRows(workBudget);
				initializing = false;
			} catch (RuntimeException failure) {
				// Failure during construction clears partial state before rethrowing, so the
				// directory is never used half-built.
				clearAfterInitializationFailure();
				throw failure;
			}
		}

		private void initializeRows(FineNonTraderWorkBudget workBudget) {
			Runnable cursorProbe = workBudget::recordCursorProbe;
			for (int row = authority.nextSupportedRow(ordinal, 0); row >= 0;
					row = authority.nextSupportedRow(ordinal, row + 1)) {
				workBudget.recordRowInitialization();
				// The LEFT stream walks down from just below the anchor's z and the RIGHT stream
				// walks up from the first candidate at or after it.
				int split = authority.firstCandidateAtOrAfterZ(row, coarseAnchor.z(), cursorProbe);
				appendFirst(row, LEFT, split - 1, workBudget);
				appendFirst(row, RIGHT, split, workBudget);
			}
			// appendFirst does not sift, so the whole frontier is heapified bottom-up once after
			// every row is added.
			for (int parent = frontierSize / 2 - 1; parent >= 0; parent--) siftDown(parent, workBudget);
		}

		private boolean ensureGroup(int requestedGroup, FineNonTraderWorkBudget workBudget) {
			if (terminallyFailed) {
				throw new IllegalStateException(
						"C3 fine primary-distance directory previously failed terminally");
			}
			if (requestedGroup < 0 || requestedGroup > groupCount) {
				throw new IllegalArgumentException(
						"C3 fine primary-distance groups must be consumed monotonically");
			}
			// Groups that are already published are replayed. Only the next group index can extend
			// the directory.
			if (requestedGroup < groupCount) return true;
			// An empty frontier means every supported candidate is already grouped.
			if (frontierSize == 0) return false;
			try {
				extendOneGroup(workBudget);
				return true;
			} catch (RuntimeException failure) {
				// A failed extension can leave the heap and prefix half updated, so every later
				// request is refused.
				terminallyFailed = true;
				throw failure;
			}
		}

		private void extendOneGroup(FineNonTraderWorkBudget workBudget) {
			workBudget.recordDirectoryExtension();
			// One group is the full shell of candidates that share the smallest coarse squared
			// distance. Ties are drained together.
			long shell = frontierCoarseSquared[0];
			do {
				int candidate = frontierCandidates[0];
				// Each candidate leaves the frontier once, so passing capacity means a stream
				// produced more candidates than the authority supports.
				if (cachedSize >= cachedCandidates.length) {
					throw new IllegalStateException(
							"C3 fine primary-distance prefix exceeded its support authority");
				}
				cachedCandidates[cachedSize++] = candidate;
				advanceRoot(candidate, workBudget);
			} while (frontierSize > 0 && frontierCoarseSquared[0] == shell);
			publishedSize = cachedSize;
			groupEnds[groupCount++] = publishedSize;
		}

		private int extendOneGroupWithFreshTail(FineNonTraderWorkBudget workBudget) {
			workBudget.recordDirectoryExtension();
			long shell = frontierCoarseSquared[0];
			do {
				int tailCandidate = frontierCandidates[0];
				if (cachedSize >= cachedCandidates.length) {
					throw new IllegalStateException(
							"C3 fine primary-distance prefix exceeded its support authority");
				}
				cachedCandidates[cachedSize++] = tailCandidate;
				advanceRoot(tailCandidate, workBudget);
				// The group is published as soon as the shell ends, and its last candidate is
				// returned.
				if (frontierSize == 0 || frontierCoarseSquared[0] != shell) {
					publishedSize = cachedSize;
					groupEnds[groupCount++] = publishedSize;
					return tailCandidate;
				}
			} while (true);
		}

		private void appendFirst(int row, int direction, int from, FineNonTraderWorkBudget workBudget) {
			int candidate = supportedCandidate(row, direction, from, workBudget);
			// A direction with no supported candidate adds no stream.
			if (candidate < 0) return;
			workBudget.recordStreamInsertion();
			// The row is shifted left and the direction is kept in bit 0.
			setFrontierEntry(frontierSize++, candidate, row << 1 | direction);
		}

	}
}
