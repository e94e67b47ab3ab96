package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

	record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
		RegionalSettlementPlan.Point anchor) {
	}

	/**
	 * Repairs the broad prefix in place and returns the coverage witness floor once one is
	 * reached, or a negative value when the repair stops without one. Partitions are indexed by
	 * ordinal minus 2, so ordinals 0 and 1 are never replaced.
	 */
	private static int v8RepairBroadPrefixCoverage(List<DynamicRegionalPlanner.UsableCell> usable,
			List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
			V8CoverageGapIndex coverageGapIndex,
			V8CoverageDistanceIndex coverageDistanceIndex,
			List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads,
			ArrayList<BroadPlacement> placements) {
		// With exactly 15 placements, ordinals 2 to 14 map to partitions 0 to 12.
		if (placements.size() != 15) {
			throw new IllegalArgumentException("v8 broad-prefix repair requires the complete prefix");
		}
		// A single targeted replacement is tried first. When it succeeds, the result must reach a
		// floor at once, and the step-by-step search is skipped.
		if (v8CoverageRepairCandidateIndex(usable, prebuiltBroadPartitions, coverageGapIndex, originalRoads,
				placements)) {
			List<LocalPlaceEnvelope.PlacedEnvelope> publishedPrefix = placements.stream()
				.map(placement -> placement.template().envelope()
					.at(placement.anchor().x(), placement.anchor().z()))
				.toList();
			int repairedFloor = coverageDistanceIndex.coverageWitnessFloor(publishedPrefix, 2);
			// A value of -1 means no floor. After a targeted repair this is an error; it does not
			// fall back to the search.
			if (repairedFloor == -1) {
				throw new IllegalStateException("v8 broad-prefix repair failed to publish exact coverage");
			}
			return repairedFloor;
		}
		// Improve coverage step by step, with a budget of 26 moves; each accepted
		// move must strictly lower the maximum squared witness distance.
		int coverageWitnessFloor = -1;
		// This starts at Long.MAX_VALUE, so any first move with a finite maximum counts as strict.
		long previousMaximum = Long.MAX_VALUE;
		int repairStep = 0;
		while (repairStep < 26) {
			Optional<V8AppliedCoverageImprovement> optionalImprovement = v8CoverageImprovementCandidate(usable,
					prebuiltBroadPartitions, coverageGapIndex, originalRoads, placements);
			if (optionalImprovement.isEmpty()) {
				// No single move improves coverage: try a pair of moves if the
				// remaining budget allows two more steps.
				if (repairStep + 2 > 26) {
					// The floor here is still -1 or the last negative value, since any nonnegative
					// floor returns at once below. Both early returns report that no floor was
					// reached.
					return coverageWitnessFloor;
				}
				Optional<V8AppliedCoveragePair> optionalPair = v8CoverageTwoStepImprovementCandidate(usable,
						prebuiltBroadPartitions, coverageGapIndex, originalRoads, placements);
				if (optionalPair.isEmpty()) {
					return coverageWitnessFloor;
				}
				V8AppliedCoveragePair pair = optionalPair.orElseThrow();
				// A pair that does not strictly improve is an error, not a stopping point. Strict
				// decrease on every accepted move keeps later moves from undoing earlier ones.
				if (pair.maximumSquaredDistance() >= previousMaximum) {
					throw new IllegalStateException("v8 broad-prefix two-step improvement is not strict");
				}
				MinimumPrefixCandidate firstReplacement = prebuiltBroadPartitions
					.get(pair.firstOrdinal() - 2).get(pair.firstCandidateIndex());
				MinimumPrefixCandidate secondReplacement = prebuiltBroadPartitions
					.get(pair.secondOrdinal() - 2).get(pair.secondCandidateIndex());
				// Both ordinals are written in order, so if they are the same ordinal, the second
				// replacement is the one kept.
				placements.set(pair.firstOrdinal(), new BroadPlacement(
					firstReplacement.template(), firstReplacement.anchor()));
				placements.set(pair.secondOrdinal(), new BroadPlacement(
					secondReplacement.template(), secondReplacement.anchor()));
				previousMaximum = pair.maximumSquaredDistance();
				System.err.println("DTC_V8_COVERAGE_PAIR first=" + pair.firstOrdinal() + ":"
					+ pair.firstCandidateIndex() + ";second=" + pair.secondOrdinal() + ":"
					+ pair.secondCandidateIndex() + ";maximum_squared=" + pair.maximumSquaredDistance());
				// A pair consumes two moves of the 26-move budget.
				repairStep += 2;
			} else {
				V8AppliedCoverageImprovement improvement = optionalImprovement.orElseThrow();
				if (improvement.maximumSquaredDistance() >= previousMaximum) {
					throw new IllegalStateException("v8 broad-prefix coverage improvement is not strict");
				}
				previousMaximum = improvement.maximumSquaredDistance();
				MinimumPrefixCandidate replacement = prebuiltBroadPartitions
					.get(improvement.ordinal() - 2).get(improvement.candidateIndex());
				placements.set(improvement.ordinal(), new BroadPlacement(
					replacement.template(), replacement.anchor()));
				System.err.println("DTC_V8_COVERAGE_SINGLE move=" + repairStep
					+ ";ordinal=" + improvement.ordinal()
					+ ";candidate=" + improvement.candidateIndex()
					+ ";maximum_squared=" + improvement.maximumSquaredDistance());
				repairStep++;
			}
			// The floor is recomputed after every move. Any nonnegative floor ends the repair with
			// the current placements.
			coverageWitnessFloor = coverageDistanceIndex.coverageWitnessFloor(placements.stream()
				.map(placement -> placement.template().envelope()
					.at(placement.anchor().x(), placement.anchor().z()))
				.toList(), 2);
			if (coverageWitnessFloor >= 0) {
				return coverageWitnessFloor;
			}
		}
		return coverageWitnessFloor;
	}

	/**
	 * Returns true only if the proposed envelope keeps a minimum gap of 96 to every placed
	 * envelope. An empty list passes, and a null proposed envelope or list element throws.
	 */
	private static boolean v8PrefixGapClear(LocalPlaceEnvelope.PlacedEnvelope proposed,
			List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes) {
		Objects.requireNonNull(proposed, "C3 v8 proposed prefix envelope");
		for (LocalPlaceEnvelope.PlacedEnvelope placed : placedEnvelopes) {
			if (!proposed.hasMinimumGap(Objects.requireNonNull(placed, "C3 v8 placed prefix envelope"), 96)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries to cover the farthest uncovered witness by replacing one placement. Ordinals are
	 * scanned from the last down to 2, so later placements are replaced first, and the first
	 * ordinal yielding a candidate wins. Returns false when no witness is uncovered or no ordinal
	 * yields one.
	 */
	private static boolean v8CoverageRepairCandidateIndex(List<DynamicRegionalPlanner.UsableCell> usable,
			List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
			V8CoverageGapIndex coverageGapIndex,
			List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads,
			ArrayList<BroadPlacement> placements) {
		// The envelopes are snapshotted before any change, so the blocking and road checks for
		// every ordinal see the unmodified prefix.
		List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix = placements.stream()
			.map(placement -> placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()))
			.toList();
		Optional<RegionalSettlementPlan.Point> optionalWitness = v8FarthestUncoveredWitness(usable, frozenPrefix);
		if (optionalWitness.isEmpty()) {
			return false;
		}
		RegionalSettlementPlan.Point witness = optionalWitness.orElseThrow();
		// Candidates farther than 1500 from the witness are excluded. Comparing squared values
		// (1500 * 1500 = 2,250,000) avoids a square root.
		long maximumSquared = 1500L * 1500L;
		for (int replaceOrdinal = placements.size() - 1; replaceOrdinal >= 2; replaceOrdinal--) {
			List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(replaceOrdinal - 2);
			int[] variants = new int[partition.size()];
			ArrayList<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes = new ArrayList<>(partition.size());
			ArrayList<RegionalSettlementPlan.Point> candidateAnchors = new ArrayList<>(partition.size());
			ArrayList<Integer> externallyAdmissible = new ArrayList<>();
			BitSet blocked = coverageGapIndex.blockedCandidateIndexes(
				replaceOrdinal - 2, frozenPrefix, replaceOrdinal, -1);
			for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
				MinimumPrefixCandidate candidate = partition.get(candidateIndex);
				variants[candidateIndex] = candidate.variantOrdinal();
				candidateEnvelopes.add(candidate.placedEnvelope());
				candidateAnchors.add(candidate.anchor());
				if (!blocked.get(candidateIndex)
						&& candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z()) <= maximumSquared
						&& v8RepairKeepsGatewayRoad(originalRoads, frozenPrefix, replaceOrdinal,
								candidate.placedEnvelope())) {
					// Admissible: not blocked by the frozen prefix, close enough to
					// the witness, and leaves at least one gateway road clear.
					externallyAdmissible.add(candidateIndex);
				}
			}
			// The full partition arrays are passed so their indexes line up with candidateIndex. A
			// negative result means this ordinal offers no replacement.
			int replacement = v8CoverageRepairCandidateIndex(usable, frozenPrefix, replaceOrdinal,
					candidateEnvelopes, variants, candidateAnchors, externallyAdmissible);
			if (replacement >= 0) {
				MinimumPrefixCandidate candidate = partition.get(replacement);
				placements.set(replaceOrdinal, new BroadPlacement(candidate.template(), candidate.anchor()));
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when at least one original road's envelope overlaps none of the prefix
	 * envelopes from ordinal 2 on, with the replacement substituted at replaceOrdinal. Ordinals 0
	 * and 1 are not checked, and an empty road list yields false.
	 */
	private static boolean v8RepairKeepsGatewayRoad(
			List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads,
			List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
			int replaceOrdinal,
			LocalPlaceEnvelope.PlacedEnvelope replacement) {
		for (C3PrimaryTraderGatewayPlanner.GatewayCandidate road : originalRoads) {
			boolean compatible = true;
			for (int ordinal = 2; ordinal < frozenPrefix.size(); ordinal++) {
				LocalPlaceEnvelope.PlacedEnvelope envelope = ordinal == replaceOrdinal
					? replacement
					: frozenPrefix.get(ordinal);
				if (road.gatewayRoadEnvelope().overlaps(envelope)) {
					compatible = false;
					break;
				}
			}
			if (compatible) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ordinals below 2 are rejected because they have no partition to draw a replacement from.
	 */
	private record V8AppliedCoverageImprovement(int ordinal, int candidateIndex,
			long maximumSquaredDistance, long witnessSquaredDistance) {
		private V8AppliedCoverageImprovement {
			if (ordinal < 2 || candidateIndex < 0
					|| maximumSquaredDistance < 0L || witnessSquaredDistance < 0L) {
				throw new IllegalArgumentException("invalid applied C3 v8 coverage improvement");
			}
		}
	}

	private record V8AppliedCoveragePair(int firstOrdinal, int firstCandidateIndex,
			int secondOrdinal, int secondCandidateIndex, long maximumSquaredDistance,
			long firstWitnessSquaredDistance) {
		private V8AppliedCoveragePair {
			if (firstOrdinal < 2 || secondOrdinal < 2 || firstCandidateIndex < 0 || secondCandidateIndex < 0
					|| maximumSquaredDistance < 0L || firstWitnessSquaredDistance < 0L) {
				throw new IllegalArgumentException("invalid applied C3 v8 coverage pair");
			}
		}
	}

	private record V8CoverageFirstStep(int ordinal, int candidateIndex, long witnessSquaredDistance,
			MinimumPrefixCandidate candidate) {
		private V8CoverageFirstStep {
			if (ordinal < 2 || candidateIndex < 0 || witnessSquaredDistance < 0L) {
				throw new IllegalArgumentException("invalid C3 v8 coverage first step");
			}
			Objects.requireNonNull(candidate, "C3 v8 coverage first-step candidate");
		}
	}

	/**
	 * Searches for a two-move improvement without touching placements; each trial runs on a copy.
	 * Returns empty when no witness is uncovered or no first step leads to a strictly better
	 * second step.
	 */
	private static Optional<V8AppliedCoveragePair> v8CoverageTwoStepImprovementCandidate(
			List<DynamicRegionalPlanner.UsableCell> usable,
			List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
			V8CoverageGapIndex coverageGapIndex,
			List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads,
			ArrayList<BroadPlacement> placements) {
		List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix = placements.stream()
			.map(placement -> placement.template().envelope()
				.at(placement.anchor().x(), placement.anchor().z()))
			.toList();
		Optional<RegionalSettlementPlan.Point> optionalWitness = v8FarthestUncoveredWitness(usable, frozenPrefix);
		if (optionalWitness.isEmpty()) {
			return Optional.empty();
		}
		RegionalSettlementPlan.Point witness = optionalWitness.orElseThrow();
		// This is the witness's current distance to its nearest envelope; a pair must beat it to
		// count.
		long currentMaximum = Long.MAX_VALUE;
		for (LocalPlaceEnvelope.PlacedEnvelope envelope : frozenPrefix) {
			currentMaximum = Math.min(currentMaximum, envelope.squaredDistanceTo(witness.x(), witness.z()));
		}
		ArrayList<V8CoverageFirstStep> firstSteps = new ArrayList<>();
		for (int firstOrdinal = 2; firstOrdinal < placements.size(); firstOrdinal++) {
			List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(firstOrdinal - 2);
			int[] variants = new int[partition.size()];
			ArrayList<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes = new ArrayList<>(partition.size());
			ArrayList<RegionalSettlementPlan.Point> candidateAnchors = new ArrayList<>(partition.size());
			ArrayList<Integer> externallyAdmissible = new ArrayList<>();
			BitSet blocked = coverageGapIndex.blockedCandidateIndexes(
				firstOrdinal - 2, frozenPrefix, firstOrdinal, -1);
			BroadPlacement existingPlacement = placements.get(firstOrdinal);
			for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
				MinimumPrefixCandidate candidate = partition.get(candidateIndex);
				variants[candidateIndex] = candidate.variantOrdinal();
				candidateEnvelopes.add(candidate.placedEnvelope());
				candidateAnchors.add(candidate.anchor());
				// A first step must change the existing template or anchor. Re-picking the current
				// placement would reduce the pair to a single move. Unlike the targeted repair, no
				// distance limit to the witness applies here.
				if ((!candidate.template().equals(existingPlacement.template())
					|| !candidate.anchor().equals(existingPlacement.anchor()))
						&& !blocked.get(candidateIndex)
						&& v8RepairKeepsGatewayRoad(originalRoads, frozenPrefix, firstOrdinal,
								candidate.placedEnvelope())) {
					externallyAdmissible.add(candidateIndex);
				}
			}
			if (!externallyAdmissible.isEmpty()) {
				// Only one candidate per ordinal is kept as a first step.
				int firstCandidateIndex = v8CoverageCandidateIndex(witness, candidateEnvelopes, variants,
					candidateAnchors, externallyAdmissible);
				MinimumPrefixCandidate firstCandidate = partition.get(firstCandidateIndex);
				long witnessDistance = firstCandidate.placedEnvelope()
					.squaredDistanceTo(witness.x(), witness.z());
				firstSteps.add(new V8CoverageFirstStep(firstOrdinal, firstCandidateIndex,
					witnessDistance, firstCandidate));
			}
		}
		// The full tie-break order makes the top-four selection deterministic when witness
		// distances are equal.
		firstSteps.sort((left, right) -> compareV8CoverageFirstSteps(left, right));
		V8AppliedCoveragePair best = null;
		// Only the four best-ranked first steps are tried.
		for (int stepIndex = 0; stepIndex < Math.min(4, firstSteps.size()); stepIndex++) {
			V8CoverageFirstStep first = firstSteps.get(stepIndex);
			ArrayList<BroadPlacement> working = new ArrayList<>(placements);
			working.set(first.ordinal(), new BroadPlacement(first.candidate().template(), first.candidate().anchor()));
			Optional<V8AppliedCoverageImprovement> optionalSecond = v8CoverageImprovementCandidate(
				usable, prebuiltBroadPartitions, coverageGapIndex, originalRoads, working);
			if (optionalSecond.isEmpty()) {
				continue;
			}
			V8AppliedCoverageImprovement second = optionalSecond.orElseThrow();
			// This compares against the witness's current nearest-envelope distance, not the
			// caller's previous maximum; the caller checks that separately.
			if (second.maximumSquaredDistance() >= currentMaximum) {
				continue;
			}
			V8AppliedCoveragePair pair = new V8AppliedCoveragePair(first.ordinal(), first.candidateIndex(),
				second.ordinal(), second.candidateIndex(), second.maximumSquaredDistance(),
				first.witnessSquaredDistance());
			// A lower maximum wins. Ties go to the first step nearer the witness, then to lower
			// ordinals and candidate indexes.
			if (best == null || betterV8AppliedCoveragePair(pair, best)) {
				best = pair;
			}
		}
		return Optional.ofNullable(best);
	}

	/**
	 * Orders by witness distance ascending, then by variant ordinal, anchor x, anchor z, ordinal
	 * and candidate index. Two steps compare equal only if all six match.
	 */
	private static int compareV8CoverageFirstSteps(V8CoverageFirstStep left, V8CoverageFirstStep right) {
		int compared = Long.compare(left.witnessSquaredDistance(), right.witnessSquaredDistance());
		if (compared != 0) return compared;
		compared = Integer.compare(left.candidate().variantOrdinal(), right.candidate().variantOrdinal());
		if (compared != 0) return compared;
		compared = Integer.compare(left.candidate().anchor().x(), right.candidate().anchor().x());
		if (compared != 0) return compared;
		compared = Integer.compare(left.candidate().anchor().z(), right.candidate().anchor().z());
		if (compared != 0) return compared;
		compared = Integer.compare(left.ordinal(), right.ordinal());
		return compared != 0 ? compared : Integer.compare(left.candidateIndex(), right.candidateIndex());
	}

	/**
	 * The comparison is strict: it returns false when every field is equal, so the pair found
	 * earlier is kept on a full tie.
	 */
	private static boolean betterV8AppliedCoveragePair(V8AppliedCoveragePair candidate,
			V8AppliedCoveragePair incumbent) {
		int compared = Long.compare(candidate.maximumSquaredDistance(), incumbent.maximumSquaredDistance());
		if (compared != 0) return compared < 0;
		compared = Long.compare(candidate.firstWitnessSquaredDistance(), incumbent.firstWitnessSquaredDistance());
		if (compared != 0) return compared < 0;
		compared = Integer.compare(candidate.firstOrdinal(), incumbent.firstOrdinal());
		if (compared != 0) return compared < 0;
		compared = Integer.compare(candidate.firstCandidateIndex(), incumbent.firstCandidateIndex());
		if (compared != 0) return compared < 0;
		compared = Integer.compare(candidate.secondOrdinal(), incumbent.secondOrdinal());
		return compared != 0 ? compared < 0 : candidate.secondCandidateIndex() < incumbent.secondCandidateIndex();
	}
}
