/*
 * Finds four-neighbour routes between two block positions with A* over a lattice whose spacing is
 * the grid step. Each move costs the step plus eight per block of surface-height change, and the
 * estimate is the Manhattan block distance. One search works over a RoutingGridView with caches
 * that last only for that call. The other works over a GraphObservationWorkspace, which shares
 * surface heights and edge costs between searches up to a modeled byte budget and fails if the
 * grid's revision or step changes. Both searches break ties by coordinates, so results are
 * deterministic, and both rebuild the path from a parent map. An exhausted search on a monotone
 * undirected grid turns its reached points into a ReachabilityCutWitness that the workspace can
 * keep to answer later disconnection queries without searching.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

public final class RegionalGridRoutePlanner {
	/**
	 * Height change is weighted by this factor. With step 16 and heights 64 then 67, a move costs
	 * 16 + 3 * 8 = 40.
	 */
	private static final int RELIEF_COST_PER_BLOCK = 8;
	/**
	 * Modeled size charged by admitFact for each surface height or edge cost cached in a
	 * workspace.
	 */
	private static final long MODELED_OBSERVATION_BYTES = 32L;
	/**
	 * Once this many cuts are held, retainCompleteSourceComponent closes cut admission for the
	 * rest of the workspace's life.
	 */
	private static final int MAXIMUM_RETAINED_REACHABILITY_CUTS = 128;
	/**
	 * A retained cut is modeled as this entry cost plus MODELED_REACHABILITY_CUT_POINT_BYTES per
	 * point, so a 10-point cut counts 256 + 160 = 416 bytes.
	 */
	private static final long MODELED_REACHABILITY_CUT_ENTRY_BYTES = 256L;
	private static final long MODELED_REACHABILITY_CUT_POINT_BYTES = 16L;
	/**
	 * Default return of the surface maps, meaning no observation yet. It differs from
	 * MISSING_SURFACE_Y, which is a recorded observation that the point has no usable cell.
	 */
	private static final long UNOBSERVED_SURFACE_Y = Long.MAX_VALUE;
	/**
	 * Default return of the edge maps, meaning the edge has not been evaluated. UNUSABLE_EDGE_COST
	 * records an evaluated edge that cannot be walked. Real costs are at least the step, so they
	 * cannot collide with either marker.
	 */
	private static final long UNOBSERVED_EDGE_COST = Long.MIN_VALUE;
	private static final long UNUSABLE_EDGE_COST = Long.MIN_VALUE + 1L;
	private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER = Comparator
			.comparingInt(RegionalSettlementPlan.Point::x)
			.thenComparingInt(RegionalSettlementPlan.Point::z);
	/**
	 * Pops the lowest estimated total first. On a tie it prefers the node with less remaining
	 * distance, then the smaller x, then the smaller z, so equal-cost searches always expand in
	 * the same order.
	 */
	private static final Comparator<Node> NODE_ORDER = Comparator
			.comparingLong(Node::estimatedTotalCost)
			.thenComparingLong(Node::remainingCost)
			.thenComparing(Node::point, POINT_ORDER);
	/**
	 * Same order as NODE_ORDER for packed keys. It decodes x and z because the raw packed long
	 * does not sort negative z below positive z.
	 */
	private static final Comparator<ObservedNode> OBSERVED_NODE_ORDER = Comparator
			.comparingLong(ObservedNode::estimatedTotalCost)
			.thenComparingLong(ObservedNode::remainingCost)
			.thenComparingInt(node -> keyX(node.pointKey()))
			.thenComparingInt(node -> keyZ(node.pointKey()));

	/**
	 * Only static entry points; the class is not instantiated.
	 */
	private RegionalGridRoutePlanner() {
	}

	public enum RouteFailureCode {
		ENDPOINT_OUTSIDE_USABLE_GRID,
		EXPANSION_BUDGET_EXCEEDED,
		NO_USABLE_ROUTE
	}

	public interface RoutingGridView {
		/**
		 * Returned by sampleSurfaceY for a point with no usable cell. The observed search treats
		 * it as an impassable endpoint.
		 */
		long MISSING_SURFACE_Y = Long.MIN_VALUE;

		int gridStepBlocks();

		DynamicRegionalPlanner.UsableCell sample(RegionalSettlementPlan.Point point);

		/**
		 * Compared by GraphObservationWorkspace against the value captured at construction. The
		 * default constant means such a grid only trips the check through a change of step.
		 */
		default long routingAuthorityRevision() {
			return 0L;
		}

		/**
		 * Default derives the height from sample, so one point costs one Point allocation and one
		 * cell lookup.
		 */
		default long sampleSurfaceY(int blockX, int blockZ) {
			DynamicRegionalPlanner.UsableCell cell = sample(new RegionalSettlementPlan.Point(blockX, blockZ));
			return cell == null ? MISSING_SURFACE_Y : cell.surfaceY();
		}

		/**
		 * Default permits every move. Both searches only ask about moves between lattice
		 * neighbours.
		 */
		default boolean allowsStep(RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to) {
			return true;
		}

		default boolean allowsStep(int fromX, int fromZ, int toX, int toZ) {
			return allowsStep(new RegionalSettlementPlan.Point(fromX, fromZ), new RegionalSettlementPlan.Point(toX, toZ));
		}

		/**
		 * Default reports no certified components.
		 */
		default CertifiedSiteComponents certifiedSiteComponents(
				List<DynamicRegionalPlanner.UsableCell> candidates,
				int maximumStepReliefBlocks,
				int completeScheduleProofSites
		) {
			return null;
		}

		/**
		 * Default accepts every route unchanged.
		 */
		default RouteSeal seal(Route route) {
			return RouteSeal.accepted(route);
		}
	}

	/**
	 * Marker for grids whose routing predicates are undirected; an exhausted
	 * search on such a grid yields a reachability cut for its source component.
	 */
	public interface MonotoneUndirectedRoutingGridView extends RoutingGridView {
	}

	/**
	 * Marker for monotone undirected grids whose cached routing facts stay
	 * valid while the authority revision and grid step are unchanged.
	 */
	public interface RevisionStableUndirectedRoutingGridView extends MonotoneUndirectedRoutingGridView {
	}

	public interface CertifiedSiteComponents {
		/**
		 * Zero is reserved as "unknown", so real component identifiers must differ from it.
		 */
		int MISSING_COMPONENT_ID = 0;

		/**
		 * Returns the component identifier for a site, or
		 * {@link #MISSING_COMPONENT_ID} when none is known.
		 */
		int componentId(int blockX, int blockZ);

		boolean exhaustive();
	}

	/**
	 * Accepts or rejects one exact route; a rejection names the offending
	 * nodes and a non-blank reason.
	 */
	public record RouteSeal(
			Route route,
			boolean accepted,
			List<RegionalSettlementPlan.Point> rejectedNodes,
			String rejectionReason,
			boolean authorityChanged
	) {
		/**
		 * Enforces the seal's shape: accepted exactly when no nodes are rejected, an accepted seal
		 * has an empty reason and no authority change, and a rejection has a non-blank reason. A
		 * null list or reason is normalised first.
		 */
		public RouteSeal {
			Objects.requireNonNull(route, "regional route seal route");
			// Defensive immutable copy, so a caller's later edits cannot turn a valid seal
			// invalid.
			rejectedNodes = rejectedNodes == null ? List.of() : List.copyOf(rejectedNodes);
			rejectionReason = rejectionReason == null ? "" : rejectionReason;
			if (accepted != rejectedNodes.isEmpty()
					|| (accepted && !rejectionReason.isEmpty())
					|| (accepted && authorityChanged)
					|| (!accepted && rejectionReason.isBlank())) {
				throw new IllegalArgumentException("invalid regional route seal");
			}
		}

		public static RouteSeal accepted(Route route) {
			return new RouteSeal(route, true, List.of(), "", false);
		}

		public static RouteSeal rejected(
				Route route,
				List<RegionalSettlementPlan.Point> rejectedNodes,
				String reason,
				boolean authorityChanged
		) {
			return new RouteSeal(route, false, rejectedNodes, reason, authorityChanged);
		}
	}

	public record Route(
			List<RegionalSettlementPlan.Point> centerLine,
			List<Integer> naturalFirstAirY,
			int centerlineLengthBlocks,
			long weightedCost,
			int expansions
	) {
		/**
		 * A route has at least two points, one height per point, positive length and at least one
		 * expansion. The weighted cost cannot be below the length because each move costs at least
		 * its step in blocks.
		 */
		public Route {
			centerLine = centerLine == null ? List.of() : List.copyOf(centerLine);
			naturalFirstAirY = naturalFirstAirY == null ? List.of() : List.copyOf(naturalFirstAirY);
			if (centerLine.size() < 2
					|| naturalFirstAirY.size() != centerLine.size()
					|| centerlineLengthBlocks <= 0
					|| weightedCost < centerlineLengthBlocks
					|| expansions < 1) {
				throw new IllegalArgumentException("invalid regional grid route");
			}
			// Only forbids a move that changes both coordinates. The spacing of the points is not
			// checked here.
			for (int index = 1; index < centerLine.size(); index++) {
				RegionalSettlementPlan.Point previous = centerLine.get(index - 1);
				RegionalSettlementPlan.Point current = centerLine.get(index);
				if (previous.x() != current.x() && previous.z() != current.z()) {
					throw new IllegalArgumentException("regional route contains a diagonal step");
				}
			}
		}
	}

	/**
	 * Sorted point keys of an exhausted source component. Two points split
	 * by the component are known to be disconnected.
	 */
	public static final class ReachabilityCutWitness {
		/**
		 * Strictly ascending canonical keys, so contains can binary-search and equals can compare
		 * arrays directly.
		 */
		private final long[] canonicalPointKeys;
		/**
		 * Cached because the array never changes after construction.
		 */
		private final int hashCode;

		/**
		 * Rejects an empty, unsorted or duplicated key array; the array is cloned so the witness
		 * owns its own copy.
		 */
		private ReachabilityCutWitness(long[] canonicalPointKeys) {
			if (canonicalPointKeys.length == 0) {
				throw new IllegalArgumentException("regional reachability cut needs a non-empty source component");
			}
			for (int index = 1; index < canonicalPointKeys.length; index++) {
				if (canonicalPointKeys[index - 1] >= canonicalPointKeys[index]) {
					throw new IllegalArgumentException("regional reachability cut keys must be canonical and unique");
				}
			}
			this.canonicalPointKeys = canonicalPointKeys.clone();
			this.hashCode = Arrays.hashCode(this.canonicalPointKeys);
		}

		/**
		 * Builds a cut from the points the object-based search reached. The final check requires
		 * that the source is inside the cut and the failed target is outside it, which is what
		 * later lets knownDisconnected call them apart.
		 */
		private static ReachabilityCutWitness fromCompleteSourceComponent(
				Collection<RegionalSettlementPlan.Point> component,
				RegionalSettlementPlan.Point source,
				RegionalSettlementPlan.Point unreachableTarget
		) {
			long[] keys = new long[component.size()];
			int index = 0;
			for (RegionalSettlementPlan.Point point : component) {
				keys[index++] = canonicalPointKey(point.x(), point.z());
			}
			Arrays.sort(keys);
			ReachabilityCutWitness witness = new ReachabilityCutWitness(keys);
			if (!witness.contains(source) || witness.contains(unreachableTarget)) {
				throw new IllegalStateException("exhausted regional source component does not split failed endpoints");
			}
			return witness;
		}

		/**
		 * Same as fromCompleteSourceComponent for packed point keys. Each key is unpacked and
		 * re-encoded, because pointKey and canonicalPointKey lay out z differently.
		 */
		private static ReachabilityCutWitness fromPrimitiveSourceComponent(
				LongSet component,
				RegionalSettlementPlan.Point source,
				RegionalSettlementPlan.Point unreachableTarget
		) {
			long[] keys = new long[component.size()];
			int index = 0;
			LongIterator iterator = component.iterator();
			while (iterator.hasNext()) {
				long pointKey = iterator.nextLong();
				keys[index++] = canonicalPointKey(keyX(pointKey), keyZ(pointKey));
			}
			Arrays.sort(keys);
			ReachabilityCutWitness witness = new ReachabilityCutWitness(keys);
			if (!witness.contains(source) || witness.contains(unreachableTarget)) {
				throw new IllegalStateException("exhausted regional source component does not split failed endpoints");
			}
			return witness;
		}

		/**
		 * Returns a clone, so callers cannot disturb the sort order contains depends on.
		 */
		public long[] canonicalPointKeys() {
			return canonicalPointKeys.clone();
		}

		public int pointCount() {
			return canonicalPointKeys.length;
		}

		public boolean contains(RegionalSettlementPlan.Point point) {
			Objects.requireNonNull(point, "regional reachability-cut query point");
			return contains(point.x(), point.z());
		}

		/**
		 * A non-negative binarySearch index means the exact key is present.
		 */
		public boolean contains(int blockX, int blockZ) {
			return Arrays.binarySearch(canonicalPointKeys, canonicalPointKey(blockX, blockZ)) >= 0;
		}

		/**
		 * Puts x in the high word and z with its sign bit flipped in the low word, so signed long
		 * order equals (x, z) order. For example z = -1 maps to 0x7FFFFFFF and z = 0 maps to
		 * 0x80000000.
		 */
		static long canonicalPointKey(int blockX, int blockZ) {
			return (((long) blockX) << 32) | ((blockZ ^ Integer.MIN_VALUE) & 0xFFFF_FFFFL);
		}

		/**
		 * Raw indexed access without the defensive copy; the index must lie in [0, pointCount()).
		 */
		long pointKeyAt(int index) {
			return canonicalPointKeys[index];
		}

		/**
		 * Two witnesses are equal when their key sets are equal. retainCompleteSourceComponent
		 * relies on this to skip duplicate cuts.
		 */
		@Override
		public boolean equals(Object other) {
			return this == other
					|| other instanceof ReachabilityCutWitness witness
					&& Arrays.equals(canonicalPointKeys, witness.canonicalPointKeys);
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}

	/**
	 * Search failure carrying a failure code, the expansions used and the budget. A reachability
	 * cut is attached only when the search exhausted its open set.
	 */
	public static final class RouteException extends IllegalStateException {
		private final RouteFailureCode code;
		private final int expansions;
		private final int maximumExpansions;
		private final ReachabilityCutWitness reachabilityCutWitness;

		private RouteException(
				RouteFailureCode code,
				int expansions,
				int maximumExpansions,
				RegionalSettlementPlan.Point from,
				RegionalSettlementPlan.Point to,
				ReachabilityCutWitness reachabilityCutWitness
		) {
			// The message reads as the code name, both endpoints and expansions/maximum, for
			// example NO_USABLE_ROUTE: from=0,0; to=32,16; expansions=5/100.
			super(Objects.requireNonNull(code, "route failure code").name()
					+ ": from=" + from.x() + "," + from.z()
					+ "; to=" + to.x() + "," + to.z()
					+ "; expansions=" + expansions + "/" + maximumExpansions);
			this.code = code;
			this.expansions = expansions;
			this.maximumExpansions = maximumExpansions;
			// Checked after the message is built, so a null endpoint fails with a
			// NullPointerException before this rule is applied.
			if (reachabilityCutWitness != null && code != RouteFailureCode.NO_USABLE_ROUTE) {
				throw new IllegalArgumentException("only an exhausted no-route failure may carry a reachability cut");
			}
			this.reachabilityCutWitness = reachabilityCutWitness;
		}

		public RouteFailureCode code() {
			return code;
		}

		public int expansions() {
			return expansions;
		}

		public int maximumExpansions() {
			return maximumExpansions;
		}

		public ReachabilityCutWitness reachabilityCutWitness() {
			return reachabilityCutWitness;
		}
	}

	/**
	 * Thrown when the grid's revision or step no longer matches what a workspace captured. Any
	 * facts cached under the old values can no longer be used.
	 */
	static final class RoutingAuthorityChangedException extends IllegalStateException {
		private RoutingAuthorityChangedException(
				long expectedRevision,
				long currentRevision,
				int expectedStep,
				int currentStep
		) {
			super("regional routing observation authority changed: revision="
					+ expectedRevision + "->" + currentRevision
					+ "; step=" + expectedStep + "->" + currentStep);
		}
	}

	/**
	 * Adapts a ZoneGrid to the RoutingGridView search by indexing its cells by point. A point
	 * without a cell samples as null and so cannot be walked.
	 */
	public static Route plan(
			DynamicRegionalPlanner.ZoneGrid grid,
			RegionalSettlementPlan.Point from,
			RegionalSettlementPlan.Point to,
			int maximumExpansions
	) {
		Objects.requireNonNull(grid, "regional route grid");
		// Sized at twice the cell count so the default load factor leaves room without rehashing.
		HashMap<RegionalSettlementPlan.Point, DynamicRegionalPlanner.UsableCell> cells = new HashMap<>(grid.cells().size() * 2);
		for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
			cells.put(cell.point(), cell);
		}
		return plan(new RoutingGridView() {
			@Override
			public int gridStepBlocks() {
				return grid.gridStepBlocks();
			}

			@Override
			public DynamicRegionalPlanner.UsableCell sample(RegionalSettlementPlan.Point point) {
				return cells.get(point);
			}
		}, from, to, maximumExpansions);
	}

	/**
	 * Object-based A*. It validates the request, samples both endpoints, then expands nodes until
	 * the target is popped, the budget is spent or the open set runs dry. Each failure is thrown
	 * as a RouteException; arithmetic overflow in cost sums surfaces as ArithmeticException.
	 */
	public static Route plan(
			RoutingGridView grid,
			RegionalSettlementPlan.Point from,
			RegionalSettlementPlan.Point to,
			int maximumExpansions
	) {
		Objects.requireNonNull(grid, "regional route grid");
		Objects.requireNonNull(from, "regional route start");
		Objects.requireNonNull(to, "regional route target");
		int step = grid.gridStepBlocks();
		// The step must lie in [8, 512], the endpoints must differ, and the budget must lie in [1,
		// 65536].
		if (step < 8
				|| step > 512
				|| from.equals(to)
				|| maximumExpansions < 1
				|| maximumExpansions > 65536) {
			throw new IllegalArgumentException("invalid regional route request");
		}

		// Also records null results, so a point without a cell is sampled from the grid at most
		// once per search.
		HashMap<RegionalSettlementPlan.Point, DynamicRegionalPlanner.UsableCell> sampled = new HashMap<>();
		DynamicRegionalPlanner.UsableCell fromCell = sample(grid, sampled, from);
		DynamicRegionalPlanner.UsableCell toCell = sample(grid, sampled, to);
		if (fromCell == null || toCell == null) {
			throw new RouteException(
					RouteFailureCode.ENDPOINT_OUTSIDE_USABLE_GRID,
					0,
					maximumExpansions,
					from,
					to,
					null
			);
		}

		// best holds the cheapest known cost per point, and parent holds the predecessor that
		// achieved it. Together they form the search tree route walks back through.
		HashMap<RegionalSettlementPlan.Point, Long> best = new HashMap<>();
		HashMap<RegionalSettlementPlan.Point, RegionalSettlementPlan.Point> parent = new HashMap<>();
		PriorityQueue<Node> open = new PriorityQueue<>(NODE_ORDER);
		long initialRemaining = heuristic(from, to);
		best.put(from, 0L);
		open.add(new Node(from, 0L, initialRemaining));

		int expansions = 0;
		while (!open.isEmpty()) {
			Node current = open.remove();
			// Lazy deletion: a node pushed before its point got a cheaper cost is stale and
			// skipped without counting as an expansion.
			if (current.cost() != best.getOrDefault(current.point(), Long.MAX_VALUE)) {
				continue;
			}
			// The count is raised before the target test, so with budget 3 a target popped as the
			// fourth expansion still fails with EXPANSION_BUDGET_EXCEEDED.
			if (++expansions > maximumExpansions) {
				throw new RouteException(
						RouteFailureCode.EXPANSION_BUDGET_EXCEEDED,
						expansions,
						maximumExpansions,
						from,
						to,
						null
				);
			}
			if (current.point().equals(to)) {
				return route(step, sampled, parent, from, to, current.cost(), expansions);
			}
			// neighbours returns points in POINT_ORDER, so pushes happen in a fixed order.
			for (RegionalSettlementPlan.Point next : neighbours(current.point(), step)) {
				if (!grid.allowsStep(current.point(), next)) {
					continue;
				}
				DynamicRegionalPlanner.UsableCell nextCell = sample(grid, sampled, next);
				if (nextCell == null) {
					continue;
				}
				// Present and non-null, because current was sampled successfully before it was
				// pushed, or is the start.
				DynamicRegionalPlanner.UsableCell currentCell = sampled.get(current.point());
				long reliefCost = (long) Math.abs(nextCell.surfaceY() - currentCell.surfaceY())
						* RELIEF_COST_PER_BLOCK;
				long tentative = Math.addExact(
						current.cost(),
						Math.addExact(step, reliefCost)
				);
				long previous = best.getOrDefault(next, Long.MAX_VALUE);
				// On an equal cost, the parent with the smaller (x, z) wins. This makes the
				// reconstructed path independent of the order in which equal-cost nodes were
				// expanded.
				if (tentative < previous
						|| tentative == previous
						&& POINT_ORDER.compare(current.point(), parent.getOrDefault(next, current.point())) < 0) {
					best.put(next, tentative);
					parent.put(next, current.point());
					long remaining = heuristic(next, to);
					open.add(new Node(next, tentative, remaining));
				}
			}
		}
		// An exhausted open set means best holds every point reachable from the start. The cut is
		// built only for grid types marked monotone undirected; for other grids the exception
		// carries no cut.
		ReachabilityCutWitness reachabilityCutWitness = grid instanceof MonotoneUndirectedRoutingGridView
				? ReachabilityCutWitness.fromCompleteSourceComponent(best.keySet(), from, to)
				: null;
		throw new RouteException(
				RouteFailureCode.NO_USABLE_ROUTE,
				expansions,
				maximumExpansions,
				from,
				to,
				reachabilityCutWitness
		);
	}

	/**
	 * Gives a cut budget of zero. Since a cut costs at least 256 + 16 bytes, every retain attempt
	 * on such a workspace closes cut admission instead of storing the cut.
	 */
	static GraphObservationWorkspace observations(
			RevisionStableUndirectedRoutingGridView grid,
			long maximumModeledBytes
	) {
		return observations(grid, maximumModeledBytes, 0L);
	}

	static GraphObservationWorkspace observations(
			RevisionStableUndirectedRoutingGridView grid,
			long maximumModeledBytes,
			long maximumReachabilityCutModeledBytes
	) {
		return new GraphObservationWorkspace(grid, maximumModeledBytes, maximumReachabilityCutModeledBytes);
	}

	/**
	 * Answers from retained cuts only. The authority is checked before the lookup and again
	 * afterwards, even if the lookup throws, and the counters are updated only when both checks
	 * pass.
	 */
	static boolean knownDisconnected(
			GraphObservationWorkspace observations,
			RegionalSettlementPlan.Point first,
			RegionalSettlementPlan.Point second
	) {
		Objects.requireNonNull(observations, "regional route observations");
		Objects.requireNonNull(first, "regional route first cut endpoint");
		Objects.requireNonNull(second, "regional route second cut endpoint");
		observations.requireCurrentAuthority();
		boolean disconnected;
		try {
			disconnected = observations.knownDisconnected(first, second);
		} finally {
			observations.requireCurrentAuthority();
		}
		observations.recordReachabilityCutLookup(disconnected);
		return disconnected;
	}

	/**
	 * Runs the observed search and, on an exhausted failure, keeps its cut in the workspace before
	 * rethrowing. Other failures are rethrown after the same authority check.
	 */
	static Route planRetainingCompleteSourceComponent(
			GraphObservationWorkspace observations,
			RegionalSettlementPlan.Point from,
			RegionalSettlementPlan.Point to,
			int maximumExpansions
	) {
		try {
			return plan(observations, from, to, maximumExpansions);
		} catch (RouteException failure) {
			if (failure.code() == RouteFailureCode.NO_USABLE_ROUTE) {
				observations.retainCompleteSourceComponent(Objects.requireNonNull(
						failure.reachabilityCutWitness(),
						"exhausted regional route lost its reachability cut"
				));
			}
			observations.requireCurrentAuthority();
			throw failure;
		}
	}

	/**
	 * Primitive-key A* over a workspace. It mirrors the object-based search, but heights and edge
	 * costs come through the shared workspace caches.
	 */
	static Route plan(
			GraphObservationWorkspace observations,
			RegionalSettlementPlan.Point from,
			RegionalSettlementPlan.Point to,
			int maximumExpansions
	) {
		Objects.requireNonNull(observations, "regional route observations");
		Objects.requireNonNull(from, "regional route start");
		Objects.requireNonNull(to, "regional route target");
		int step = observations.gridStepBlocks;
		if (step < 8
				|| step > 512
				|| from.equals(to)
				|| maximumExpansions < 1
				|| maximumExpansions > 65536) {
			throw new IllegalArgumentException("invalid regional route request");
		}
		// Fails fast before any sampling. The matching check in the finally block catches a change
		// that happens during the search.
		observations.requireCurrentAuthority();
		try {
			// Per-search heights. route reads every path height from here, so the path stays
			// complete even after the shared cache stops admitting facts.
			Long2LongOpenHashMap sampled = new Long2LongOpenHashMap();
			sampled.defaultReturnValue(Long.MAX_VALUE);
			long fromSurfaceY = observations.surfaceY(sampled, from.x(), from.z());
			long toSurfaceY = observations.surfaceY(sampled, to.x(), to.z());
			// Long.MIN_VALUE is MISSING_SURFACE_Y, meaning an endpoint has no usable cell.
			if (fromSurfaceY == Long.MIN_VALUE || toSurfaceY == Long.MIN_VALUE) {
				throw new RouteException(
						RouteFailureCode.ENDPOINT_OUTSIDE_USABLE_GRID,
						0,
						maximumExpansions,
						from,
						to,
						null
				);
			}
			// Counts only searches that got past the endpoint check.
			observations.recordObservedAStarSearch();

			Long2LongOpenHashMap best = new Long2LongOpenHashMap();
			best.defaultReturnValue(Long.MAX_VALUE);
			Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
			PriorityQueue<ObservedNode> open = new PriorityQueue<>(OBSERVED_NODE_ORDER);
			long fromKey = pointKey(from.x(), from.z());
			long toKey = pointKey(to.x(), to.z());
			long initialRemaining = heuristic(from, to);
			best.put(fromKey, 0L);
			open.add(new ObservedNode(fromKey, 0L, initialRemaining));

			int expansions = 0;
			while (!open.isEmpty()) {
				ObservedNode current = open.remove();
				// Stale entry check; best returns Long.MAX_VALUE for an absent key, as set above.
				if (current.cost() != best.get(current.pointKey())) {
					continue;
				}
				if (++expansions > maximumExpansions) {
					throw new RouteException(
							RouteFailureCode.EXPANSION_BUDGET_EXCEEDED,
							expansions,
							maximumExpansions,
							from,
							to,
							null
					);
				}
				if (current.pointKey() == toKey) {
					return route(step, sampled, parent, fromKey, toKey, current.cost(), expansions);
				}
				int currentX = keyX(current.pointKey());
				int currentZ = keyZ(current.pointKey());
				// Already in sampled, because the point was reached through edgeCost or is an
				// endpoint. toIntExact asserts that the height fits an int.
				int currentSurfaceY = Math.toIntExact(observations.surfaceY(sampled, currentX, currentZ));
				// Neighbours are relaxed as -x, -z, +z, +x, which is ascending (x, z) order and
				// matches neighbours() in the object-based search.
				relaxObservedNeighbour(
						observations,
						sampled,
						best,
						parent,
						open,
						current,
						to,
						currentSurfaceY,
						(long) currentX - step,
						currentZ
				);
				relaxObservedNeighbour(
						observations,
						sampled,
						best,
						parent,
						open,
						current,
						to,
						currentSurfaceY,
						currentX,
						(long) currentZ - step
				);
				relaxObservedNeighbour(
						observations,
						sampled,
						best,
						parent,
						open,
						current,
						to,
						currentSurfaceY,
						currentX,
						(long) currentZ + step
				);
				relaxObservedNeighbour(
						observations,
						sampled,
						best,
						parent,
						open,
						current,
						to,
						currentSurfaceY,
						(long) currentX + step,
						currentZ
				);
			}
			// Always built here, because a workspace's grid is revision-stable, which is a
			// monotone undirected type.
			ReachabilityCutWitness reachabilityCutWitness = ReachabilityCutWitness.fromPrimitiveSourceComponent(
					best.keySet(),
					from,
					to
			);
			throw new RouteException(
					RouteFailureCode.NO_USABLE_ROUTE,
					expansions,
					maximumExpansions,
					from,
					to,
					reachabilityCutWitness
			);
		} finally {
			// An authority change detected here throws and replaces any route or RouteException
			// the search produced.
			observations.requireCurrentAuthority();
		}
	}

	/**
	 * Relaxes one move from current. It skips coordinates outside the int range and unusable
	 * edges, then applies the same cost and equal-cost parent rule as the object-based search.
	 */
	private static void relaxObservedNeighbour(
			GraphObservationWorkspace observations,
			Long2LongOpenHashMap sampled,
			Long2LongOpenHashMap best,
			Long2LongOpenHashMap parent,
			PriorityQueue<ObservedNode> open,
			ObservedNode current,
			RegionalSettlementPlan.Point target,
			int currentSurfaceY,
			long nextX,
			long nextZ
	) {
		if (nextX < Integer.MIN_VALUE || nextX > Integer.MAX_VALUE
				|| nextZ < Integer.MIN_VALUE || nextZ > Integer.MAX_VALUE) {
			return;
		}
		int blockX = (int) nextX;
		int blockZ = (int) nextZ;
		int currentX = keyX(current.pointKey());
		int currentZ = keyZ(current.pointKey());
		long edgeCost = observations.edgeCost(
				sampled,
				currentX,
				currentZ,
				blockX,
				blockZ,
				currentSurfaceY
		);
		if (edgeCost == UNUSABLE_EDGE_COST) {
			return;
		}
		long nextKey = pointKey(blockX, blockZ);
		long tentative = Math.addExact(current.cost(), edgeCost);
		long previous = best.get(nextKey);
		// With no parent yet, current stands in for it. The comparison then yields 0, so a first
		// discovery is taken only through tentative < previous, where previous is Long.MAX_VALUE.
		long previousParent = parent.containsKey(nextKey) ? parent.get(nextKey) : current.pointKey();
		if (tentative < previous
				|| tentative == previous && comparePointKeys(current.pointKey(), previousParent) < 0) {
			best.put(nextKey, tentative);
			parent.put(nextKey, current.pointKey());
			long remaining = heuristic(blockX, blockZ, target);
			open.add(new ObservedNode(nextKey, tentative, remaining));
		}
	}

	/**
	 * Observation cache for one regional grid, grid step and authority
	 * revision. Absence means unobserved, never blocked.
	 */
	static final class GraphObservationWorkspace {
		/**
		 * Fixed at construction; the grid type requires its routing facts to stay valid while
		 * revision and step match.
		 */
		private final RevisionStableUndirectedRoutingGridView grid;
		private final int gridStepBlocks;
		private final long routingRevision;
		private final long maximumModeledBytes;
		private final long maximumReachabilityCutModeledBytes;
		/**
		 * Holds real heights and also MISSING_SURFACE_Y results, so a point without a cell is not
		 * resampled by later searches.
		 */
		private final Long2LongOpenHashMap surfaceByPoint = new Long2LongOpenHashMap();
		/**
		 * An edge is keyed by its endpoint with the smaller varying coordinate, in a map per axis.
		 * Both directions of a move share one entry; for example (16,0)->(32,0) and (32,0)->(16,0)
		 * both use key (16,0) in the horizontal map.
		 */
		private final Long2LongOpenHashMap horizontalCostByLowerPoint = new Long2LongOpenHashMap();
		private final Long2LongOpenHashMap verticalCostByLowerPoint = new Long2LongOpenHashMap();
		private final ArrayList<ReachabilityCutWitness> completeSourceComponents = new ArrayList<>();
		/**
		 * Running total charged by admitFact against maximumModeledBytes.
		 */
		private long modeledPayloadBytes;
		private long reachabilityCutModeledPayloadBytes;
		private long reachabilityCutLookups;
		private long reachabilityCutHits;
		private long observedAStarSearches;
		/**
		 * Closes the first time a fact would exceed the budget and never reopens. Facts already
		 * cached stay usable.
		 */
		private boolean admissionOpen = true;
		private boolean reachabilityCutAdmissionOpen = true;

		private GraphObservationWorkspace(
				RevisionStableUndirectedRoutingGridView grid,
				long maximumModeledBytes,
				long maximumReachabilityCutModeledBytes
		) {
			this.grid = Objects.requireNonNull(grid, "revision-stable routing grid");
			if (maximumModeledBytes < 0L || maximumReachabilityCutModeledBytes < 0L) {
				throw new IllegalArgumentException("regional graph-workspace payload limits must be non-negative");
			}
			this.gridStepBlocks = grid.gridStepBlocks();
			this.routingRevision = grid.routingAuthorityRevision();
			this.maximumModeledBytes = maximumModeledBytes;
			this.maximumReachabilityCutModeledBytes = maximumReachabilityCutModeledBytes;
			surfaceByPoint.defaultReturnValue(UNOBSERVED_SURFACE_Y);
			horizontalCostByLowerPoint.defaultReturnValue(UNOBSERVED_EDGE_COST);
			verticalCostByLowerPoint.defaultReturnValue(UNOBSERVED_EDGE_COST);
		}

		long modeledPayloadBytes() {
			return modeledPayloadBytes;
		}

		int cachedSurfaceCount() {
			return surfaceByPoint.size();
		}

		int cachedEdgeCount() {
			return Math.addExact(horizontalCostByLowerPoint.size(), verticalCostByLowerPoint.size());
		}

		int retainedReachabilityCutCount() {
			return completeSourceComponents.size();
		}

		long reachabilityCutModeledPayloadBytes() {
			return reachabilityCutModeledPayloadBytes;
		}

		long reachabilityCutLookups() {
			return reachabilityCutLookups;
		}

		long reachabilityCutHits() {
			return reachabilityCutHits;
		}

		long observedAStarSearches() {
			return observedAStarSearches;
		}

		private boolean knownDisconnected(
				RegionalSettlementPlan.Point first,
				RegionalSettlementPlan.Point second
		) {
			// A cut is a complete source component, so if it holds exactly one of the two points,
			// no route joins them.
			for (ReachabilityCutWitness component : completeSourceComponents) {
				if (component.contains(first) != component.contains(second)) {
					return true;
				}
			}
			return false;
		}

		private void recordReachabilityCutLookup(boolean hit) {
			// Counters saturate at Long.MAX_VALUE instead of wrapping.
			if (reachabilityCutLookups != Long.MAX_VALUE) {
				reachabilityCutLookups++;
			}
			if (hit && reachabilityCutHits != Long.MAX_VALUE) {
				reachabilityCutHits++;
			}
		}

		private void recordObservedAStarSearch() {
			if (observedAStarSearches != Long.MAX_VALUE) {
				observedAStarSearches++;
			}
		}

		/**
		 * Skips duplicates and does nothing once cut admission is closed. Hitting the count cap or
		 * the byte budget closes admission permanently, so later, smaller cuts are also refused.
		 */
		private void retainCompleteSourceComponent(ReachabilityCutWitness component) {
			if (completeSourceComponents.contains(component) || !reachabilityCutAdmissionOpen) {
				return;
			}
			if (completeSourceComponents.size() >= MAXIMUM_RETAINED_REACHABILITY_CUTS) {
				reachabilityCutAdmissionOpen = false;
				return;
			}
			long modeledBytes = Math.addExact(
					MODELED_REACHABILITY_CUT_ENTRY_BYTES,
					Math.multiplyExact(MODELED_REACHABILITY_CUT_POINT_BYTES, component.pointCount())
			);
			long nextPayloadBytes = Math.addExact(reachabilityCutModeledPayloadBytes, modeledBytes);
			if (nextPayloadBytes > maximumReachabilityCutModeledBytes) {
				reachabilityCutAdmissionOpen = false;
				return;
			}
			completeSourceComponents.add(component);
			reachabilityCutModeledPayloadBytes = nextPayloadBytes;
		}

		/**
		 * Looks up the per-search map first, then the shared cache, and only then samples the
		 * grid. Every answer is written to the per-search map so route can read it back.
		 */
		private long surfaceY(Long2LongOpenHashMap localSurfaces, int blockX, int blockZ) {
			long key = pointKey(blockX, blockZ);
			long value = localSurfaces.get(key);
			if (value != UNOBSERVED_SURFACE_Y) {
				return value;
			}
			value = surfaceByPoint.get(key);
			if (value == UNOBSERVED_SURFACE_Y) {
				value = grid.sampleSurfaceY(blockX, blockZ);
				if (value != RoutingGridView.MISSING_SURFACE_Y) {
					// Called for its ArithmeticException alone, rejecting a real height outside
					// the int range before it is cached.
					Math.toIntExact(value);
				}
				if (admitFact()) {
					surfaceByPoint.put(key, value);
				}
			}
			localSurfaces.put(key, value);
			return value;
		}

		private long edgeCost(
				Long2LongOpenHashMap localSurfaces,
				int fromX,
				int fromZ,
				int toX,
				int toZ,
				int fromSurfaceY
		) {
			// Callers only pass lattice neighbours, so equal z means a move along x and otherwise
			// along z.
			boolean horizontal = fromZ == toZ;
			long lowerPointKey = horizontal
					? pointKey(Math.min(fromX, toX), fromZ)
					: pointKey(fromX, Math.min(fromZ, toZ));
			Long2LongOpenHashMap costs = horizontal ? horizontalCostByLowerPoint : verticalCostByLowerPoint;
			long observed = costs.get(lowerPointKey);
			if (observed != UNOBSERVED_EDGE_COST) {
				// A cached usable edge still resolves the target's height, so that this search's
				// local map holds it for the next expansion and for route.
				if (observed != UNUSABLE_EDGE_COST) {
					long toSurfaceY = surfaceY(localSurfaces, toX, toZ);
					if (toSurfaceY == RoutingGridView.MISSING_SURFACE_Y) {
						throw new IllegalStateException("cached regional edge lost its endpoint surface");
					}
				}
				return observed;
			}
			// Refused moves are cached as unusable under the shared undirected key, which covers
			// the reverse move as well.
			if (!grid.allowsStep(fromX, fromZ, toX, toZ)) {
				cacheEdge(costs, lowerPointKey, UNUSABLE_EDGE_COST);
				return UNUSABLE_EDGE_COST;
			}
			long toSurface = surfaceY(localSurfaces, toX, toZ);
			if (toSurface == RoutingGridView.MISSING_SURFACE_Y) {
				cacheEdge(costs, lowerPointKey, UNUSABLE_EDGE_COST);
				return UNUSABLE_EDGE_COST;
			}
			// Same formula as the object-based search: step + |dy| * 8.
			long reliefCost = (long) Math.abs(Math.toIntExact(toSurface) - fromSurfaceY)
					* RELIEF_COST_PER_BLOCK;
			long cost = Math.addExact(gridStepBlocks, reliefCost);
			if (cost == UNOBSERVED_EDGE_COST || cost == UNUSABLE_EDGE_COST) {
				throw new IllegalStateException("regional edge cost aliases an observation marker");
			}
			cacheEdge(costs, lowerPointKey, cost);
			return cost;
		}

		private void cacheEdge(Long2LongOpenHashMap costs, long lowerPointKey, long cost) {
			if (admitFact()) {
				costs.put(lowerPointKey, cost);
			}
		}

		/**
		 * Charges MODELED_OBSERVATION_BYTES for one fact. It returns false, and closes admission,
		 * as soon as the charge would exceed maximumModeledBytes.
		 */
		private boolean admitFact() {
			if (!admissionOpen) {
				return false;
			}
			long nextPayloadBytes = Math.addExact(modeledPayloadBytes, MODELED_OBSERVATION_BYTES);
			if (nextPayloadBytes > maximumModeledBytes) {
				admissionOpen = false;
				return false;
			}
			modeledPayloadBytes = nextPayloadBytes;
			return true;
		}

		/**
		 * Compares the grid's current revision and step with the values captured at construction.
		 */
		private void requireCurrentAuthority() {
			long currentRevision = grid.routingAuthorityRevision();
			int currentStep = grid.gridStepBlocks();
			if (currentRevision != routingRevision || currentStep != gridStepBlocks) {
				throw new RoutingAuthorityChangedException(
						routingRevision,
						currentRevision,
						gridStepBlocks,
						currentStep
				);
			}
		}
	}

	/**
	 * Walks parent from the target back to the start, prepending each point, so the list runs
	 * start to target. Each point on the path was sampled non-null, so cells.get finds a height
	 * for all of them.
	 */
	private static Route route(
			int step,
			Map<RegionalSettlementPlan.Point, DynamicRegionalPlanner.UsableCell> cells,
			Map<RegionalSettlementPlan.Point, RegionalSettlementPlan.Point> parent,
			RegionalSettlementPlan.Point from,
			RegionalSettlementPlan.Point to,
			long weightedCost,
			int expansions
	) {
		ArrayDeque<RegionalSettlementPlan.Point> reversed = new ArrayDeque<>();
		RegionalSettlementPlan.Point cursor = to;
		reversed.addFirst(cursor);
		while (!cursor.equals(from)) {
			cursor = parent.get(cursor);
			if (cursor == null) {
				throw new IllegalStateException("regional A* parent chain broke");
			}
			reversed.addFirst(cursor);
		}
		List<RegionalSettlementPlan.Point> centerLine = List.copyOf(reversed);
		List<Integer> surfaceYs = centerLine.stream()
				.map(point -> cells.get(point).surfaceY())
				.toList();
		return new Route(
				centerLine,
				surfaceYs,
				Math.multiplyExact(step, centerLine.size() - 1),
				weightedCost,
				expansions
		);
	}

	/**
	 * Packed-key counterpart of route. It collects keys target-first, then emits them in reverse,
	 * reading each height from the search's local map.
	 */
	private static Route route(
			int step,
			Long2LongOpenHashMap surfaces,
			Long2LongOpenHashMap parent,
			long fromKey,
			long toKey,
			long weightedCost,
			int expansions
	) {
		LongArrayList reversed = new LongArrayList();
		long cursor = toKey;
		reversed.add(cursor);
		while (cursor != fromKey) {
			if (!parent.containsKey(cursor)) {
				throw new IllegalStateException("regional A* parent chain broke");
			}
			cursor = parent.get(cursor);
			reversed.add(cursor);
		}
		ArrayList<RegionalSettlementPlan.Point> centerLine = new ArrayList<>(reversed.size());
		ArrayList<Integer> surfaceYs = new ArrayList<>(reversed.size());
		for (int index = reversed.size() - 1; index >= 0; index--) {
			long pointKey = reversed.getLong(index);
			centerLine.add(new RegionalSettlementPlan.Point(keyX(pointKey), keyZ(pointKey)));
			long surfaceY = surfaces.get(pointKey);
			// Each path point was recorded by surfaceY during this search, and only cells with a
			// surface were walked, so either marker here means the search state is inconsistent.
			if (surfaceY == UNOBSERVED_SURFACE_Y || surfaceY == RoutingGridView.MISSING_SURFACE_Y) {
				throw new IllegalStateException("regional A* route lost an observed surface height");
			}
			surfaceYs.add(Math.toIntExact(surfaceY));
		}
		return new Route(
				List.copyOf(centerLine),
				List.copyOf(surfaceYs),
				Math.multiplyExact(step, centerLine.size() - 1),
				weightedCost,
				expansions
		);
	}

	/**
	 * Memoises grid.sample per search, including null results, through a containsKey check.
	 */
	private static DynamicRegionalPlanner.UsableCell sample(
			RoutingGridView grid,
			Map<RegionalSettlementPlan.Point, DynamicRegionalPlanner.UsableCell> sampled,
			RegionalSettlementPlan.Point point
	) {
		if (sampled.containsKey(point)) {
			return sampled.get(point);
		}
		DynamicRegionalPlanner.UsableCell value = grid.sample(point);
		sampled.put(point, value);
		return value;
	}

	/**
	 * Builds up to four axis neighbours one step away and sorts them by (x, z) for a deterministic
	 * expansion order.
	 */
	private static List<RegionalSettlementPlan.Point> neighbours(
			RegionalSettlementPlan.Point point,
			int step
	) {
		ArrayList<RegionalSettlementPlan.Point> values = new ArrayList<>(4);
		addNeighbour(values, (long) point.x() - step, point.z());
		addNeighbour(values, (long) point.x() + step, point.z());
		addNeighbour(values, point.x(), (long) point.z() - step);
		addNeighbour(values, point.x(), (long) point.z() + step);
		values.sort(POINT_ORDER);
		return values;
	}

	/**
	 * Neighbours are computed in long, and any coordinate outside the int range is dropped instead
	 * of wrapping.
	 */
	private static void addNeighbour(
			List<RegionalSettlementPlan.Point> target,
			long blockX,
			long blockZ
	) {
		if (blockX < Integer.MIN_VALUE || blockX > Integer.MAX_VALUE
				|| blockZ < Integer.MIN_VALUE || blockZ > Integer.MAX_VALUE) {
			return;
		}
		target.add(new RegionalSettlementPlan.Point((int) blockX, (int) blockZ));
	}

	/**
	 * Manhattan distance in blocks. Every move covers step blocks at a cost of at least step, so
	 * the estimate never exceeds the true remaining cost.
	 */
	private static long heuristic(
			RegionalSettlementPlan.Point point,
			RegionalSettlementPlan.Point target
	) {
		return Math.abs((long) point.x() - target.x())
				+ Math.abs((long) point.z() - target.z());
	}

	private static long heuristic(int blockX, int blockZ, RegionalSettlementPlan.Point target) {
		return Math.abs((long) blockX - target.x()) + Math.abs((long) blockZ - target.z());
	}

	/**
	 * Packs z as its raw low 32 bits. Unlike canonicalPointKey, the long order here does not match
	 * (x, z) order.
	 */
	private static long pointKey(int blockX, int blockZ) {
		return (((long) blockX) << 32) | (blockZ & 0xFFFF_FFFFL);
	}

	private static int keyX(long pointKey) {
		// The arithmetic shift restores a negative x with its sign.
		return (int) (pointKey >> 32);
	}

	private static int keyZ(long pointKey) {
		return (int) pointKey;
	}

	/**
	 * Orders packed keys by decoded x and then decoded z, matching POINT_ORDER.
	 */
	private static int comparePointKeys(long first, long second) {
		int x = Integer.compare(keyX(first), keyX(second));
		return x != 0 ? x : Integer.compare(keyZ(first), keyZ(second));
	}

	/**
	 * One queued search entry: cost so far plus the heuristic remaining. The point's best entry in
	 * the map decides whether this entry is stale.
	 */
	private record Node(RegionalSettlementPlan.Point point, long cost, long remainingCost) {
		private long estimatedTotalCost() {
			return cost + remainingCost;
		}
	}

	private record ObservedNode(long pointKey, long cost, long remainingCost) {
		private long estimatedTotalCost() {
			return cost + remainingCost;
		}
	}

}
