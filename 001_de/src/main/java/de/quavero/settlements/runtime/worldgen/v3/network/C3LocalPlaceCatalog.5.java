package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

	/** One local-place template placed at an anchor point. */
	record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
			RegionalSettlementPlan.Point anchor) {}

	/** Identity of one v8 primary outpost candidate: variant, child index, template and domain entry. */
	private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
			C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
			PrimaryOutpostDomainEntry entry) {
		private V8PrimaryOutpostCandidate {
			Objects.requireNonNull(template, "v8 primary outpost template");
			Objects.requireNonNull(entry, "v8 primary outpost domain entry");
			// childIndex must fit in 0..255.
			if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
				throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
			}
		}
	}

	/** Memo key for one primary road route on a given routing revision and grid step. */
	private record PrimaryRoadRouteKey(long routingRevision, int gridStep,
			WorldBlueprintV3.EntranceSpec cityGateway,
			WorldBlueprintV3.EntranceSpec outpostEntrance,
			WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
		private PrimaryRoadRouteKey {
			Objects.requireNonNull(cityGateway, "primary road-route memo city gateway");
			Objects.requireNonNull(outpostEntrance, "primary road-route memo outpost entrance");
			Objects.requireNonNull(tier, "primary road-route memo gateway tier");
		}
	}

	@FunctionalInterface
	private interface PrimaryRoadRouteLookup {
		RegionalGridRoutePlanner.Route route(
				RegionalGridRoutePlanner.RoutingGridView routingGrid,
				WorldBlueprintV3.EntranceSpec cityGateway,
				WorldBlueprintV3.EntranceSpec outpostEntrance,
				WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier);
	}

	/**
	 * Stages primary road routes computed for one city on top of the shared memo;
	 * the staged entries are either committed to the memo or discarded.
	 */
	private static final class PrimaryRoadRouteStage implements PrimaryRoadRouteLookup {
		private final PrimaryRoadRouteMemo primaryRoadRouteMemo;
		private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
		private final long routingRevision;
		private final int gridStep;
		private final long basePayloadBytes;
		private final boolean baseAdmissionOpen;
		private final HashMap<PrimaryRoadRouteKey,
				Optional<RegionalGridRoutePlanner.Route>> routes = new HashMap<>();
		private final ArrayList<PrimaryRoadRouteKey> encounterOrder = new ArrayList<>();
		private long payloadBytes;
		private boolean admissionOpen;
		private boolean resolved;

		private PrimaryRoadRouteStage(
				PrimaryRoadRouteMemo primaryRoadRouteMemo,
				RegionalGridRoutePlanner.RoutingGridView routingGrid,
				long routingRevision) {
			this.primaryRoadRouteMemo = Objects.requireNonNull(
					primaryRoadRouteMemo, "primary road-route stage memo");
			this.routingGrid = Objects.requireNonNull(
					routingGrid, "primary road-route stage routing grid");
			requireUnchangedV8RoutingAuthority(
					routingRevision, routingGrid.routingAuthorityRevision());
			this.routingRevision = routingRevision;
			gridStep = routingGrid.gridStepBlocks();
			basePayloadBytes = primaryRoadRouteMemo.payloadBytes;
			baseAdmissionOpen = primaryRoadRouteMemo.admissionOpen;
			admissionOpen = baseAdmissionOpen;
		}

		@Override
		public RegionalGridRoutePlanner.Route route(
				RegionalGridRoutePlanner.RoutingGridView routingGrid,
				WorldBlueprintV3.EntranceSpec cityGateway,
				WorldBlueprintV3.EntranceSpec outpostEntrance,
				WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
			// A committed or discarded stage rejects every further lookup.
			requireUnresolved();
			// The stage only serves the exact grid instance and step it was opened on, because
			// those are baked into every key.
			if (routingGrid != this.routingGrid || routingGrid.gridStepBlocks() != gridStep) {
				throw new IllegalArgumentException(
						"primary road-route stage routing authority changed");
			}
			requireCurrentRevision();
			PrimaryRoadRouteKey key = new PrimaryRoadRouteKey(routingRevision, gridStep,
					cityGateway, outpostEntrance, tier);
			// The global memo is consulted before the stage, so a key is never staged if it is
			// already committed.
			Optional<RegionalGridRoutePlanner.Route> globallyMemoized =
					primaryRoadRouteMemo.routes.get(key);
			if (globallyMemoized != null) {
				return globallyMemoized.orElse(null);
			}
			Optional<RegionalGridRoutePlanner.Route> staged = routes.get(key);
			if (staged != null) {
				return staged.orElse(null);
			}
			RegionalGridRoutePlanner.Route computed = primaryRoadRoute(
					routingGrid, cityGateway, outpostEntrance, tier,
					primaryRoadRouteMemo.graphObservations);
			// Re-checked after the computation so a route computed while the routing revision
			// moved throws instead of being staged under the old revision key.
			requireCurrentRevision();
			// A failed route (null) is stored as an empty Optional so the failure is memoized too;
			// a null map lookup means only "not seen yet".
			Optional<RegionalGridRoutePlanner.Route> memoized = Optional.ofNullable(computed);
			if (admissionOpen) {
				long weight = primaryRoadRouteMemoPayloadBytes(computed);
				// Budget is checked against the shared memo plus everything this stage has already
				// admitted, so several stages cannot jointly pass 8 MiB once committed.
				long nextPayloadBytes = Math.addExact(payloadBytes, weight);
				long combinedPayloadBytes = Math.addExact(
						primaryRoadRouteMemo.payloadBytes, nextPayloadBytes);
				// Shared memo payload budget: 8 MiB.
				if (combinedPayloadBytes <= 8388608L) {
					routes.put(key, memoized);
					encounterOrder.add(key);
					payloadBytes = nextPayloadBytes;
				} else {
					// Once the budget is hit, admission stays closed for the rest of this stage;
					// later routes are still computed and returned but never staged.
					admissionOpen = false;
				}
			}
			return memoized.orElse(null);
		}

		private void commit() {
			requireUnresolved();
			requireCurrentRevision();
			// The memo must have the same payload and admission state as when this stage opened; a
			// commit by another stage in between makes this one throw.
			requireUnchangedMemoBase();
			long committedPayloadBytes = Math.addExact(
					primaryRoadRouteMemo.payloadBytes, payloadBytes);
			if (committedPayloadBytes > 8388608L) {
				throw new IllegalStateException(
						"primary road-route stage exceeded the shared payload budget");
			}
			// Fails on the first key already in the memo, after earlier keys of this stage were
			// already written.
			for (PrimaryRoadRouteKey key : encounterOrder) {
				if (primaryRoadRouteMemo.routes.containsKey(key)) {
					throw new IllegalStateException(
							"primary road-route stage duplicated a global memo entry");
				}
				// Staged entries are committed in their encounter order.
				primaryRoadRouteMemo.routes.put(key, routes.get(key));
			}
			primaryRoadRouteMemo.payloadBytes = committedPayloadBytes;
			// A closed stage admission is carried into the memo, where nothing in this class
			// reopens it.
			if (!admissionOpen) {
				primaryRoadRouteMemo.admissionOpen = false;
			}
			resolved = true;
		}

		private void discard() {
			requireUnresolved();
			requireCurrentRevision();
			requireUnchangedMemoBase();
			resolved = true;
		}

		private void requireCurrentRevision() {
			requireUnchangedV8RoutingAuthority(
					routingRevision, routingGrid.routingAuthorityRevision());
		}

		private void requireUnchangedMemoBase() {
			if (primaryRoadRouteMemo.payloadBytes != basePayloadBytes
					|| primaryRoadRouteMemo.admissionOpen != baseAdmissionOpen) {
				throw new IllegalStateException(
						"primary road-route memo changed while a city stage was open");
			}
		}

		private void requireUnresolved() {
			if (resolved) {
				throw new IllegalStateException("primary road-route stage was already resolved");
			}
		}
	}

	/** Memo weight of a route: 512 bytes per entry plus 96 bytes per center-line point. */
	private static long primaryRoadRouteMemoPayloadBytes(RegionalGridRoutePlanner.Route route) {
		// A failed route weighs 512; a route with 10 center-line points weighs 512 + 96 * 10 =
		// 1472.
		return route == null
				? 512L : Math.addExact(512L, Math.multiplyExact(96L, route.centerLine().size()));
	}

	/** A broad placement prefix with its primary outpost and coverage witness floor. */
	private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
			V8PrimaryOutpostCandidate primaryOutpost, int coverageWitnessFloor) {
		private V8BroadPrefixAttempt {
			placements = List.copyOf(Objects.requireNonNull(
					placements, "v8 broad prefix placements"));
			Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
			// The floor must be at least 2 and at most the number of placements.
			if (placements.size() < 2 || coverageWitnessFloor < 2
					|| coverageWitnessFloor > placements.size()) {
				throw new IllegalArgumentException(
						"v8 broad prefix lacks a covered owner/outpost interval");
			}
		}
	}

	/** One-shot permit for starting v8 coverage repair. */
	static final class V8CoverageRepairPermit {
		private boolean available = true;

		/**
		 * Consumes the permit only for 15 placements without a coverage witness floor,
		 * and only once.
		 */
		boolean tryAcquire(int placementCount, int coverageWitnessFloor) {
			// A floor of -1 is what coverageWitnessFloor returns when no prefix covers all cells.
			if (!available || placementCount != 15 || coverageWitnessFloor != -1) {
				return false;
			}
			available = false;
			return true;
		}
	}

	/**
	 * Determines whether exact v8 coverage repair may be started. Without coverage-first
	 * ranking it always may; otherwise the squared distance must not exceed (2R)² for
	 * the 1500-block coverage radius R.
	 */
	static boolean v8CoverageRepairStartEligible(
			boolean coverageFirst, long maximumSquaredDistance) {
		if (maximumSquaredDistance < 0L) {
			throw new IllegalArgumentException(
					"C3 v8 coverage-repair start distance is negative");
		}
		if (!coverageFirst) {
			return true;
		}
		// With R = 1500 the bound is (2 * 1500)^2 = 1500 * 1500 * 4 = 9,000,000.
		long radius = 1500L;
		long twoRadiusSquared = Math.multiplyExact(
				Math.multiplyExact(radius, radius), 4L);
		return maximumSquaredDistance <= twoRadiusSquared;
	}

	static V8BroadRoutingAdjacency v8BroadRoutingAdjacency(
			List<DynamicRegionalPlanner.UsableCell> usable,
			RegionalGridRoutePlanner.RoutingGridView routingGrid) {
		return new V8BroadRoutingAdjacency(usable, routingGrid);
	}

	/**
	 * Coarse-routing edge checks between usable cells; for a revision-stable routing
	 * grid each directed edge state (safe or blocked) is cached after its first check.
	 */
	static final class V8BroadRoutingAdjacency {
		private static final byte SAFE = 1;
		private static final byte BLOCKED = 2;

		private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
		private final RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView
				stableRoutingGrid;
		private final long routingRevision;
		private final long[] pointKeys;
		private final byte[] directedStates;

		private V8BroadRoutingAdjacency(
				List<DynamicRegionalPlanner.UsableCell> usable,
				RegionalGridRoutePlanner.RoutingGridView routingGrid) {
			usable = List.copyOf(Objects.requireNonNull(
					usable, "C3 v8 broad-routing usable cells"));
			this.routingGrid = Objects.requireNonNull(
					routingGrid, "C3 v8 broad-routing grid");
			stableRoutingGrid = routingGrid
					instanceof RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stable
					? stable : null;
			routingRevision = routingGrid.routingAuthorityRevision();
			pointKeys = new long[usable.size()];
			for (int index = 0; index < pointKeys.length; index++) {
				RegionalSettlementPlan.Point point = Objects.requireNonNull(
						usable.get(index), "C3 v8 broad-routing usable cell").point();
				pointKeys[index] = pointKey(point);
			}
			// Four directed slots per cell at index fromIndex * 4 + direction; 0 means not checked
			// yet. Without a revision-stable grid nothing is cached and the array stays empty.
			directedStates = stableRoutingGrid == null
					? new byte[0] : new byte[Math.multiplyExact(pointKeys.length, 4)];
		}

		/** Evaluates one neighbor edge in the given direction only. */
		boolean safeEdge(BroadDistanceWorkspace workspace, int fromIndex,
				int direction, int toIndex) {
			Objects.requireNonNull(workspace, "C3 v8 broad-routing workspace");
			if (fromIndex < 0 || fromIndex >= pointKeys.length
					|| toIndex < 0 || toIndex >= pointKeys.length
					|| direction < 0 || direction >= 4
					|| workspace.cellCount() != pointKeys.length) {
				throw new IllegalArgumentException(
						"C3 v8 broad-routing edge escaped its cell authority");
			}
			RegionalSettlementPlan.Point from = workspace.cellAt(fromIndex).point();
			RegionalSettlementPlan.Point to = workspace.cellAt(toIndex).point();
			// The workspace cells must be the same points, in the same order, as the cells
			// captured at construction, or the cached slot would belong to another edge.
			if (pointKey(from) != pointKeys[fromIndex]
					|| pointKey(to) != pointKeys[toIndex]
					|| !matchesDirection(from, to, direction)) {
				throw new IllegalArgumentException(
						"C3 v8 broad-routing edge escaped its directed authority");
			}
			if (stableRoutingGrid == null) {
				return DynamicRegionalPlanner.safeC3CoarseEdge(routingGrid, from, to);
			}
			// The revision is checked before trusting a cached state and again before storing a
			// new one, so a state from another revision is neither returned nor written.
			requireUnchangedV8RoutingAuthority(
					routingRevision, routingGrid.routingAuthorityRevision());
			int stateIndex = Math.addExact(Math.multiplyExact(fromIndex, 4), direction);
			byte state = directedStates[stateIndex];
			if (state != 0) {
				return state == SAFE;
			}
			boolean safe = DynamicRegionalPlanner.safeC3CoarseEdge(stableRoutingGrid, from, to);
			requireUnchangedV8RoutingAuthority(
					routingRevision, routingGrid.routingAuthorityRevision());
			directedStates[stateIndex] = safe ? SAFE : BLOCKED;
			return safe;
		}

		private boolean owns(RegionalGridRoutePlanner.RoutingGridView candidateRoutingGrid) {
			return routingGrid == candidateRoutingGrid;
		}

		int cachedDirectedEdgeCount() {
			int count = 0;
			for (byte state : directedStates) {
				if (state != 0) {
					count++;
				}
			}
			return count;
		}

		private static long pointKey(RegionalSettlementPlan.Point point) {
			// z is masked to its low 32 bits so a negative z does not sign-extend over x; x = 1, z
			// = -1 gives 0x00000001_FFFFFFFF.
			return (((long) point.x()) << 32) | (((long) point.z()) & 0xffff_ffffL);
		}

		private static boolean matchesDirection(
				RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to,
				int direction) {
			long dx = (long) to.x() - from.x();
			long dz = (long) to.z() - from.z();
			// Direction 0 is -x, 1 is +x, 2 is -z and 3 is +z; only the sign of the step is
			// checked, not its length.
			return switch (direction) {
				case 0 -> dx < 0L && dz == 0L;
				case 1 -> dx > 0L && dz == 0L;
				case 2 -> dx == 0L && dz < 0L;
				case 3 -> dx == 0L && dz > 0L;
				default -> false;
			};
		}
	}

	static V8CoverageDistanceIndex v8CoverageDistanceIndex(
			List<DynamicRegionalPlanner.UsableCell> coverageCells) {
		return new V8CoverageDistanceIndex(coverageCells, 4096);
	}

	static V8CoverageDistanceIndex v8CoverageDistanceIndex(
			List<DynamicRegionalPlanner.UsableCell> coverageCells, int maximumCacheEntries) {
		return new V8CoverageDistanceIndex(coverageCells, maximumCacheEntries);
	}

	/**
	 * Coverage distance table with a bounded access-ordered LRU.
	 *
	 * <p>A placed envelope contributes one distance for every coverage cell. On a miss
	 * the complete row is computed before it is cached. New rows are allocated only
	 * while the cache has free capacity, otherwise the eldest row is reused, and the
	 * total payload stays within 32 MiB.</p>
	 */
	static final class V8CoverageDistanceIndex {
		private final RegionalSettlementPlan.Point[] cellPoints;
		private final int maximumCacheEntries;
		private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, long[]> distancesByEnvelope =
				new LinkedHashMap<>(16, 0.75F, true);
		private long cacheHits;
		private long cacheMisses;
		private long cacheEvictions;
		private long physicalDistanceChecks;

		private V8CoverageDistanceIndex(
				List<DynamicRegionalPlanner.UsableCell> coverageCells,
				int requestedMaximumCacheEntries) {
			coverageCells = List.copyOf(Objects.requireNonNull(
					coverageCells, "C3 v8 coverage-distance cells"));
			if (coverageCells.isEmpty()) {
				throw new IllegalArgumentException(
						"C3 v8 coverage-distance index requires cells");
			}
			if (requestedMaximumCacheEntries < 1) {
				throw new IllegalArgumentException(
						"C3 v8 coverage-distance cache requires a positive capacity");
			}
			cellPoints = new RegionalSettlementPlan.Point[coverageCells.size()];
			for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
				cellPoints[cellIndex] = Objects.requireNonNull(
						coverageCells.get(cellIndex), "C3 v8 coverage-distance cell").point();
			}
			// Each row holds one long per coverage cell; with 4096 cells a row is 32,768 bytes and
			// the 32 MiB cap allows at most 1024 rows.
			long bytesPerEntry = Math.multiplyExact((long) cellPoints.length, Long.BYTES);
			maximumCacheEntries = Math.toIntExact(Math.min(
					requestedMaximumCacheEntries, 33554432L / bytesPerEntry));
			// Reached only when a single row alone exceeds 32 MiB, above 4,194,304 cells.
			if (maximumCacheEntries < 1) {
				throw new IllegalArgumentException(
						"C3 v8 coverage-distance domain exceeds the bounded cache payload");
			}
		}

		/**
		 * Updates the nearest-distance vector and returns the farthest cell beyond the
		 * coverage radius, ties broken by point order, if any.
		 */
		Optional<RegionalSettlementPlan.Point> updateAndFindWitness(long[] nearest,
				LocalPlaceEnvelope.PlacedEnvelope envelope) {
			Objects.requireNonNull(nearest, "C3 v8 coverage-distance nearest values");
			Objects.requireNonNull(envelope, "C3 v8 coverage-distance envelope");
			if (nearest.length != cellPoints.length) {
				throw new IllegalArgumentException("C3 v8 coverage-distance domain drifted");
			}
			long[] distances = distancesByEnvelope.get(envelope);
			if (distances == null) {
				cacheMisses = Math.incrementExact(cacheMisses);
				if (distancesByEnvelope.size() == maximumCacheEntries) {
					Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, long[]>> eldest =
							distancesByEnvelope.entrySet().iterator();
					if (!eldest.hasNext()) {
						throw new IllegalStateException(
								"C3 v8 coverage-distance LRU lost its eldest entry");
					}
					// The evicted row's array is reused; the loop below overwrites every slot
					// before it is cached again.
					distances = eldest.next().getValue();
					eldest.remove();
					cacheEvictions = Math.incrementExact(cacheEvictions);
				} else {
					distances = new long[cellPoints.length];
				}
				for (int cellIndex = 0; cellIndex < cellPoints.length; cellIndex++) {
					RegionalSettlementPlan.Point point = cellPoints[cellIndex];
					distances[cellIndex] = envelope.squaredDistanceTo(point.x(), point.z());
				}
				physicalDistanceChecks = Math.addExact(physicalDistanceChecks, cellPoints.length);
				distancesByEnvelope.put(envelope, distances);
			} else {
				cacheHits = Math.incrementExact(cacheHits);
			}

			// Squared coverage radius (1500 blocks).
			long maximumSquared = 2250000L;
			RegionalSettlementPlan.Point witness = null;
			// Starting at the squared radius means only cells strictly farther than 1500 blocks
			// can become witnesses.
			long witnessDistance = maximumSquared;
			for (int cellIndex = 0; cellIndex < cellPoints.length; cellIndex++) {
				RegionalSettlementPlan.Point point = cellPoints[cellIndex];
				long candidateDistance = distances[cellIndex];
				long distance = Math.min(nearest[cellIndex], candidateDistance);
				// The caller's vector is updated in place, so repeated calls accumulate the
				// minimum over all envelopes passed so far.
				nearest[cellIndex] = distance;
				// Ties use pointBefore only against an existing witness; a cell exactly at the
				// radius never starts one.
				if (distance > witnessDistance
						|| distance == witnessDistance && witness != null
						&& pointBefore(point, witness)) {
					witness = point;
					witnessDistance = distance;
				}
			}
			return Optional.ofNullable(witness);
		}

		/**
		 * Returns the first prefix length, at least requiredCount, whose nearest-distance
		 * vector leaves no uncovered coverage cell, or -1 if no such prefix exists.
		 */
		int coverageWitnessFloor(List<LocalPlaceEnvelope.PlacedEnvelope> nestedPrefix,
				int requiredCount) {
			nestedPrefix = List.copyOf(Objects.requireNonNull(
					nestedPrefix, "C3 v8 coverage-distance prefix"));
			// requiredCount must be between 1 and the prefix size and may not exceed the number of
			// coverage cells.
			if (requiredCount < 1 || requiredCount > nestedPrefix.size()
					|| cellPoints.length < requiredCount) {
				throw new IllegalArgumentException(
						"C3 v8 coverage-distance floor bounds drifted");
			}
			long[] nearest = new long[cellPoints.length];
			// Long.MAX_VALUE marks a cell not yet reached by any envelope, so the first envelope's
			// distance always replaces it.
			Arrays.fill(nearest, Long.MAX_VALUE);
			// Every envelope still updates the vector, even before requiredCount is reached,
			// because later prefixes build on it.
			for (int prefixIndex = 0; prefixIndex < nestedPrefix.size(); prefixIndex++) {
				Optional<RegionalSettlementPlan.Point> witness = updateAndFindWitness(
						nearest, nestedPrefix.get(prefixIndex));
				// Returns the first prefix length of at least requiredCount that leaves no cell
				// beyond the radius.
				if (prefixIndex + 1 >= requiredCount && witness.isEmpty()) {
					return prefixIndex + 1;
				}
			}
			return -1;
		}

		int maximumCacheEntries() {
			return maximumCacheEntries;
		}

		int cachedEnvelopeCount() {
			return distancesByEnvelope.size();
		}

		long cacheHits() {
			return cacheHits;
		}

		long cacheMisses() {
			return cacheMisses;
		}

		long cacheEvictions() {
			return cacheEvictions;
		}

		long physicalDistanceChecks() {
			return physicalDistanceChecks;
		}
	}

	/** Lazily computes and caches squared distances from each candidate envelope to one witness. */
	static final class V8CoverageCandidateDistances {
		private final V8CoverageGapIndex owner;
		private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
		private final RegionalSettlementPlan.Point witness;
		private final long[] distances;
		/**
		 * A separate bit marks computed slots because 0 is a valid squared distance.
		 */
		private final BitSet computed;

		private V8CoverageCandidateDistances(V8CoverageGapIndex owner,
				List<LocalPlaceEnvelope.PlacedEnvelope> candidates,
				RegionalSettlementPlan.Point witness) {
			this.owner = Objects.requireNonNull(owner, "C3 v8 candidate-distance owner");
			this.candidates = Objects.requireNonNull(candidates,
					"C3 v8 candidate-distance candidates");
			this.witness = Objects.requireNonNull(witness, "C3 v8 candidate-distance witness");
			distances = new long[candidates.size()];
			computed = new BitSet(candidates.size());
		}

		int size() {
			return candidates.size();
		}

		/** Returns and memoizes one squared distance from the candidate to the witness. */
		long distanceAt(int candidateIndex) {
			if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
				throw new IllegalArgumentException("C3 v8 candidate-distance index drifted");
			}
			if (!computed.get(candidateIndex)) {
				LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
				distances[candidateIndex] = candidate.squaredDistanceTo(witness.x(), witness.z());
				computed.set(candidateIndex);
				// The owner's counter is bumped only on the first computation of each candidate,
				// not on memoized reads.
				owner.recordCandidateDistanceCheck();
			}
			return distances[candidateIndex];
		}
	}
}
