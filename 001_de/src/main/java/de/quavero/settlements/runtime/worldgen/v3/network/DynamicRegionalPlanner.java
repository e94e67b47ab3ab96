package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    private static final int CANDIDATE_K = 6;
    /**
     * The preferred trader gap runs from 1,500 to 2,500 blocks, and 2,000 is its midpoint. Gaps
     * below 1,000 blocks fall under the hard minimum.
     */
    private static final int MINIMUM_TRADER_ENVELOPE_GAP = 1000;
    private static final int PREFERRED_TRADER_GAP_MINIMUM = 1500;
    private static final int PREFERRED_TRADER_GAP_MAXIMUM = 2500;
    private static final int PREFERRED_TRADER_GAP_MIDDLE = 2000;
    private static final int MINIMUM_LOCATION_ENVELOPE_GAP = 96;
    private static final int ROUTING_CACHE_STEP_BLOCKS = 16;
    private static final int CAPITAL_TRIPLET_CANDIDATE_LIMIT = 64;
    private static final int TRADER_PAIR_CANDIDATE_LIMIT = 512;
    private static final int MAXIMUM_TARGETED_REPLANS = 8;
    /**
     * Each modeled budget of 8L × 1024L × 1024L equals 8 MiB; the 4L variants equal 4 MiB.
     */
    static final long MAXIMUM_ROUTE_PAIR_NOGOOD_MODELED_BYTES = 8L * 1024L * 1024L;
    static final long MAXIMUM_ROUTE_REACHABILITY_CUT_MODELED_BYTES = 8L * 1024L * 1024L;
    static final long MAXIMUM_ACCEPTED_ROUTE_CACHE_MODELED_BYTES = 8L * 1024L * 1024L;
    static final int TRANSLATION_RELATIVE_SEPARATION_CACHE_CAPACITY = 16_384;
    static final int FINE_TRANSLATION_RELATIVE_SEPARATION_CACHE_CAPACITY = 131_072;
    static final long MAXIMUM_FINE_TRANSLATION_RELATIVE_SEPARATION_CACHE_MODELED_BYTES
            = 4L * 1024L * 1024L;
    static final long MAXIMUM_FINE_REACHABILITY_LABEL_MEMO_MODELED_BYTES = 4L * 1024L * 1024L;
    static final int FINE_PLACEMENT_CACHE_CAPACITY = 65_536;
    private static final long MAXIMUM_FINE_EXACT_PREFIX_STATES = 30_000_000L;
    /**
     * 1L << 15 is 32,768 evaluations.
     */
    static final long MAXIMUM_FINE_EXACT_EVALUATIONS = 1L << 15;
    static final long MAXIMUM_FINE_PRIMARY_DISTANCE_CACHE_MODELED_BYTES
            = 8L * 1024L * 1024L;
    static final long MAXIMUM_FINE_BRANCH_DISTANCE_MEMO_MODELED_BYTES
            = 8L * 1024L * 1024L;
    static final long MAXIMUM_FINE_CSP_ARENA_MODELED_BYTES = 8L * 1024L * 1024L;
    static final long MAXIMUM_FINE_NONTRADER_RANK_HEAP_WORK = 64_000_000L;
    private static final int MAXIMUM_FINE_EXACT_CANDIDATES_PER_GROUP = 1286400;
    private static final long MAXIMUM_REQUIRED_NONTRADER_FALLBACK_STATES = 250_000L;
    private static final long MAXIMUM_REQUIRED_NONTRADER_FALLBACK_WORK = 64_000_000L;
    private static final long MAXIMUM_REQUIRED_NONTRADER_FALLBACK_ORDER_ENTRIES = 262_144L;
    private static final int MAXIMUM_REQUIRED_NONTRADER_FALLBACK_CACHE_ENTRIES = 32_768;
    /**
     * Long.MIN_VALUE is the smallest long, so this marker orders below every other value it is
     * compared with.
     */
    static final long REQUIRED_NONTRADER_FIXED_SPATIAL_CONFLICT = Long.MIN_VALUE;
    private static final ThreadLocal<RequiredNonTraderFallbackProbe>
            REQUIRED_NONTRADER_FALLBACK_PROBE = new ThreadLocal<>();
    static final int C3_COARSE_EDGE_CONTRACT_VERSION = 1;
    static final int C3_COARSE_EDGE_MAXIMUM_RELIEF_BLOCKS = 10;
    /**
     * Four required non-traders in this order, with HAMLET listed twice.
     */
    private static final RegionalSettlementPlan.LocationRole[] REQUIRED_NON_TRADERS = {
            RegionalSettlementPlan.LocationRole.VILLAGE, RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET, RegionalSettlementPlan.LocationRole.SMALL_TOWN
    };
    private static final RegionalSettlementPlan.LocationRole[] ADDITIONAL_NON_TRADERS = {
            RegionalSettlementPlan.LocationRole.HAMLET, RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN
    };

    private enum C3PlanningMode {
        ORDINARY,
        FINE,
        LAZY
    }

    /**
     * The owner thread is captured at construction. Closing is allowed only once, only on that
     * thread, and only while this probe is still the one installed in the thread-local.
     */
    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        private void begin() {
            // incrementExact throws on overflow instead of wrapping, so the counter never silently
            // turns negative.
            invocations = Math.incrementExact(invocations);
        }

        private void complete(long additionalStates) {
            // addExact likewise turns an overflowing state total into an ArithmeticException.
            states = Math.addExact(states, additionalStates);
        }

        long invocations() {
            return invocations;
        }

        long states() {
            return states;
        }

        @Override
        public void close() {
            if (closed || Thread.currentThread() != owner
                    || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            // Removing the thread-local entry before marking closed lets a second close fail on
            // the closed flag.
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Cells must lie within the world border of +/-30,000,000 blocks.
            if (Math.abs((long) point.x()) > 30000000L || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is allowed for both clearance and suitability; only negative values are
            // rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private DynamicRegionalPlanner() {}

    /**
     * Uses the coarse routing view derived from the same grid.
     */
    public static RegionalSettlementPlan plan(ZoneGrid input) {
        return plan(input, coarseRoutingView(input));
    }

    public static RegionalSettlementPlan plan(ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(input, "regional zone grid");
        Objects.requireNonNull(routingGrid, "regional routing grid");
        // The routing step must divide the usable-grid step exactly. A 256-block grid over a
        // 16-block routing grid passes; a 24-block routing grid would not.
        if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0) {
            throw new IllegalArgumentException(
                    "regional routing grid must divide the A_usable grid exactly");
        }
        LocationSelection selection = selectLocations(input);
        RegionalSettlementPlan.RegionalRoadGraph regionalRoadGraph = roadGraph(input, routingGrid,
                selection.locations());
        // Diagnostics carry zero counters apart from the candidate and connected-cell counts from
        // selection.
        return new RegionalSettlementPlan(
                2, input.worldSeed(), input.zone(),
                input.gridStepBlocks(), selection.usableAreaBlocks(), selection.locations(),
                regionalRoadGraph, selection.maximumUnservedDistanceBlocks(),
                new RegionalSettlementPlan.PlanningDiagnostics(0, 0, 0, 0, 0,
                        selection.candidateCells(), selection.usableConnectedCells()));
    }

    public static RegionalSettlementPlan plan(ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            C3LocalPlaceCatalog catalog,
            GeneratorNativeRegionalGridFactory.BuildResult gridBuild) {
        // Defaults to no earlier fleet traders.
        return plan(input, routingGrid, catalog, gridBuild, List.of());
    }

    static RegionalSettlementPlan plan(ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            C3LocalPlaceCatalog catalog,
            GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
            List<FleetTraderEnvelope> earlierFleetTraders) {
        return beginC3PlanningSession(input, routingGrid, catalog, gridBuild,
                earlierFleetTraders).plan();
    }

    static C3PlanningSession beginC3PlanningSession(ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            C3LocalPlaceCatalog catalog,
            GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
            List<FleetTraderEnvelope> earlierFleetTraders) {
        return new C3PlanningSession(input, routingGrid, catalog, gridBuild, earlierFleetTraders);
    }

    static C3PlanningSession beginLazyC3PlanningSession(ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            C3LocalPlaceCatalog.LazyPreparation preparation,
            GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
            List<FleetTraderEnvelope> earlierFleetTraders) {
        return new C3PlanningSession(input, routingGrid, preparation, gridBuild,
                earlierFleetTraders);
    }

    static C3PlanningSession beginCapacityC3PlanningSession(ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            C3V7Preparation.BoundLazyObjective objective,
            GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
            List<FleetTraderEnvelope> earlierFleetTraders) {
        return new C3PlanningSession(input, routingGrid, objective,
                gridBuild, earlierFleetTraders);
    }

    /**
     * A session runs in exactly one of ORDINARY, FINE or LAZY mode, chosen by the constructor that
     * built it.
     */
    static final class C3PlanningSession implements AutoCloseable {
        private final ZoneGrid input;
        private C3LocalPlaceCatalog catalog;
        private final List<UsableCell> frozenUsableCells;
        private final long frozenUsableArea;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private final C3PlanningMode planningMode;
        private final int regionalPlanVersion;
        private final int zonalCapacity;
        private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
        private final ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> lazyRoutePairNogoods
                = new ArrayList<>();
        private final ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> lazyReachabilityCuts
                = new ArrayList<>();
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private PlacementContext finalPlacements;
        private PlacementContext minimumPlacements;
        private LocationSelection minimumSelection;
        private LocationSelection pendingMinimumSelection;
        private LocationSelection boundTargetSelection;
        private int minimumLocationCount = -1;
        private int frozenLocationCount = -1;
        private RouteAttemptContext routeAttempts;
        private int routeCombinationReplans;
        private RegionalSettlementPlan currentPlan;
        private boolean currentPlanComplete;
        private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
        private int lazyTargetedReplans;
        private long lazyRoutingAuthorityRevision;
        private String lazyLastFailure = "none";

        private C3PlanningSession(ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog catalog,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> earlierFleetTraders) {
            Objects.requireNonNull(input, "regional zone grid");
            Objects.requireNonNull(routingGrid, "regional routing grid");
            Objects.requireNonNull(catalog, "C3 local-place catalog");
            Objects.requireNonNull(gridBuild, "generator-native regional grid build");
            // C3 sessions accept only a 16-block routing grid, in addition to the divisibility
            // rule.
            if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0
                    || routingGrid.gridStepBlocks() != ROUTING_CACHE_STEP_BLOCKS) {
                throw new IllegalArgumentException(
                        "C3 regional routing requires the exact 16-block grid");
            }
            if (catalog.worldSeed() != input.worldSeed() || catalog.zone() != input.zone()) {
                throw new IllegalArgumentException("C3 local-place catalog belongs to another zone");
            }
            // A null fleet list is treated as empty. The copy keeps later changes to the caller's
            // list out of this session.
            earlierFleetTraders = earlierFleetTraders == null ? List.of() : List.copyOf(earlierFleetTraders);
            C3LocalPlaceCatalog.FineCandidateAuthority fineAuthority
                    = catalog.fineCandidateAuthority();
            if (fineAuthority == null) {
                List<UsableCell> erodedCandidates = input.cells().stream()
                        .filter(cell -> catalog.coarseUsable(cell.point()))
                        .toList();
                // CANDIDATE_K + 1 is 7, the minimum count quoted in the message.
                if (erodedCandidates.size() < CANDIDATE_K + 1) {
                    throw new PlanningException(
                            FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                            "the template-eroded grid contains fewer than seven C3 candidates");
                }
                ZoneGrid erodedGrid = new ZoneGrid(input.worldSeed(), input.zone(),
                        input.gridStepBlocks(), erodedCandidates, input.preferredCapital());
                // The connected component can be smaller than the eroded set, so the
                // seven-candidate minimum is checked again on the component.
                frozenUsableCells = selectC3ConnectedComponent(erodedGrid, routingGrid);
                if (frozenUsableCells.size() < CANDIDATE_K + 1) {
                    throw new PlanningException(
                            FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                            "the connected coarse component contains fewer than seven points proven"
                                    + " large enough for an allowed frozen hamlet and access");
                }
                // The area is cells × step². For example, 10 cells on a 256-block grid give 10 ×
                // 65,536 = 655,360 square blocks. multiplyExact throws rather than overflowing.
                frozenUsableArea = Math.multiplyExact(frozenUsableCells.size(), Math.multiplyExact(
                        (long) input.gridStepBlocks(), input.gridStepBlocks()));
                planningMode = C3PlanningMode.ORDINARY;
            } else {
                // Fine coverage cells are used only when the authority was built from this same
                // source grid.
                if (!fineAuthority.matchesSourceGrid(input)) {
                    throw new IllegalArgumentException(
                            "C3 fine candidate authority belongs to different 256-grid evidence");
                }
                frozenUsableCells = fineAuthority.coverageCells();
                frozenUsableArea = Math.multiplyExact(frozenUsableCells.size(), Math.multiplyExact(
                        (long) input.gridStepBlocks(), input.gridStepBlocks()));
                planningMode = C3PlanningMode.FINE;
            }
            this.input = input;
            this.catalog = catalog;
            this.routingGrid = routingGrid;
            this.gridBuild = gridBuild;
            this.earlierFleetTraders = earlierFleetTraders;
            // Version 4 with capacity -1 is the only legacy schedule that
            // requireExclusivePlanningMode accepts.
            regionalPlanVersion = 4;
            zonalCapacity = -1;
            lazyContinuation = null;
            lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
            // Validation runs last, after every mode-defining field has been assigned.
            requireExclusivePlanningMode();
        }

        private C3PlanningSession(ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog.LazyPreparation preparation,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> earlierFleetTraders) {
            this(input, routingGrid, preparation, null, gridBuild, earlierFleetTraders);
        }

        private C3PlanningSession(ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3V7Preparation.BoundLazyObjective objective,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> earlierFleetTraders) {
            this(input, routingGrid, Objects.requireNonNull(objective,
                    "C3 bound capacity objective").preparation(),
                    objective, gridBuild, earlierFleetTraders);
        }

        private C3PlanningSession(ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog.LazyPreparation preparation,
                C3V7Preparation.BoundLazyObjective capacityObjective,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> earlierFleetTraders) {
            Objects.requireNonNull(input, "lazy regional zone grid");
            Objects.requireNonNull(routingGrid, "lazy regional routing grid");
            Objects.requireNonNull(preparation, "C3 lazy preparation");
            Objects.requireNonNull(gridBuild, "lazy generator-native regional grid build");
            boolean currentCapacityObjective = capacityObjective != null;
            // Operator precedence makes this "(objective present) differs from (trigger is
            // PRIMARY_COARSE_READY)", or "objective present and bound to a different preparation
            // object". A capacity objective is required exactly for that trigger and must
            // reference this very preparation.
            if (currentCapacityObjective != (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY)
                    || currentCapacityObjective
                    && capacityObjective.preparation() != preparation) {
                throw new IllegalArgumentException(
                        "C3 current primary preparation requires its bound capacity objective");
            }
            if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0
                    || routingGrid.gridStepBlocks() != ROUTING_CACHE_STEP_BLOCKS
                    || preparation.worldSeed() != input.worldSeed()
                    || !preparation.grid().equals(input)
                    || preparation.routingGrid() != routingGrid) {
                throw new IllegalArgumentException(
                        "C3 lazy preparation belongs to another exact zone authority");
            }
            earlierFleetTraders = earlierFleetTraders == null ? List.of() : List.copyOf(earlierFleetTraders);
            long initialRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
            // A negative starting revision is rejected here, before the continuation is opened.
            if (initialRoutingAuthorityRevision < 0L) {
                throw new IllegalArgumentException(
                        "C3 lazy routing-authority revision must be non-negative");
            }
            this.input = input;
            this.catalog = null;
            this.routingGrid = routingGrid;
            this.gridBuild = gridBuild;
            frozenUsableCells = List.copyOf(preparation.coverageCells());
            frozenUsableArea = Math.multiplyExact(frozenUsableCells.size(), Math.multiplyExact(
                    (long) input.gridStepBlocks(), input.gridStepBlocks()));
            planningMode = C3PlanningMode.LAZY;
            // Stores the copied list, so the continuation constraints and the session see the same
            // snapshot.
            this.earlierFleetTraders = earlierFleetTraders;
            regionalPlanVersion = preparation.roleSchedulePlanVersion();
            zonalCapacity = currentCapacityObjective ? capacityObjective.capacity().capacityLocations()
                    : -1;
            lazyContinuation = preparation.openContinuation(
                    new C3LocalPlaceCatalog.LazySessionConstraints(earlierFleetTraders));
            lazyRoutingAuthorityRevision = initialRoutingAuthorityRevision;
            try {
                requireExclusivePlanningMode();
                // Only capacity sessions fix the minimum and target location counts and create the
                // route-attempt context up front.
                if (currentCapacityObjective) {
                    minimumLocationCount = capacityObjective.capacity().minimumTargetLocations();
                    frozenLocationCount = capacityObjective.targetLocations();
                    routeAttempts = new RouteAttemptContext(frozenLocationCount);
                }
            } catch (RuntimeException | Error failure) {
                try {
                    lazyContinuation.close();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }

        /**
         * Exactly one mode must match its fields. ORDINARY needs a catalog without fine authority,
         * FINE needs a catalog with fine authority, and LAZY needs no catalog but an open
         * continuation.
         */
        private void requireExclusivePlanningMode() {
            boolean ordinary = planningMode == C3PlanningMode.ORDINARY && catalog != null
                    && catalog.fineCandidateAuthority() == null && lazyContinuation == null;
            boolean fine = planningMode == C3PlanningMode.FINE && catalog != null
                    && catalog.fineCandidateAuthority() != null && lazyContinuation == null;
            boolean lazy = planningMode == C3PlanningMode.LAZY && catalog == null
                    && lazyContinuation != null;
            if (!ordinary && !fine && !lazy) {
                throw new IllegalStateException("C3 planning session modes must be mutually exclusive");
            }
            // Version 4 always pairs with capacity -1. Version 5 needs a capacity from the zone's
            // minimum target up to 15. Any other combination is rejected.
            boolean legacySchedule = regionalPlanVersion == 4
                    && zonalCapacity == -1;
            boolean capacitySchedule = regionalPlanVersion == 5
                    && zonalCapacity >= C3RegionalRoleSchedule.minimumTarget(
                    regionalPlanVersion, input.zone()) && zonalCapacity <= 15;
            if (!legacySchedule && !capacitySchedule) {
                throw new IllegalStateException(
                        "C3 planning session has no valid versioned role/capacity schedule");
            }
        }

        RegionalSettlementPlan plan() {
            return plan(true);
        }

        /** Plans with the required routes only, leaving optional routing for {@link #completeRouting()}. */
        RegionalSettlementPlan planRequiredRoutes() {
            return plan(false);
        }

        /**
         * Requires a prior required-route plan. Once routing is complete, repeated calls return
         * the same plan without rerouting.
         */
        RegionalSettlementPlan completeRouting() {
            if (currentPlan == null) {
                throw new IllegalStateException(
                        "C3 optional routing completion has no current required-route plan");
            }
            if (currentPlanComplete) {
                return currentPlan;
            }
            try {
                RegionalSettlementPlan.RegionalRoadGraph regionalRoadGraph = roadGraph(input,
                        activeRoutingGrid(), currentPlan.locations(), true,
                        Objects.requireNonNull(routeAttempts), true);
                currentPlan = withRoadGraph(currentPlan, regionalRoadGraph);
                currentPlanComplete = true;
                return currentPlan;
            } catch (RequiredRouteFailure rejected) {
                // Only a changed endpoint authority can be recovered from; every other
                // required-route failure propagates unchanged.
                if (rejected.reason() != RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED) {
                    throw rejected;
                }
                List<RegionalSettlementPlan.Location> locations = currentPlan.locations();
                // If the changed endpoint cannot be rejected, the failure is reported as an
                // exceeded route budget, carrying the last failure text.
                if (!rejectChangedRoutingEndpoint(rejected, locations)) {
                    throw new PlanningException(
                            FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1, activeLastFailure());
                }
                // The replan count is incremented, the plan is cleared, and planning restarts with
                // full routing.
                routeCombinationReplans++;
                currentPlan = null;
                currentPlanComplete = false;
                return plan(true);
            }
        }

        /**
         * Dropping the current plan forces the next plan call to search again. This is allowed
         * only for capacity-objective sessions.
         */
        void restartRequiredRoutingCandidate() {
            if (!usesCapacityObjective()) {
                throw new IllegalStateException(
                        "only current capacity planning may restart optional routing");
            }
            currentPlan = null;
            currentPlanComplete = false;
        }
    }

    /**
     * The location id must be non-blank; the envelope and anchor must be non-null.
     */
    record FleetTraderEnvelope(String locationId,
            LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }
}
