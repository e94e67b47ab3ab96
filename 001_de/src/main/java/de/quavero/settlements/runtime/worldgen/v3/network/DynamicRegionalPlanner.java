package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.Comparator;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.LinkedHashMap;
import java.util.BitSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.PriorityQueue;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.function.BooleanSupplier;
import java.util.Set;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import java.util.Iterator;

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

        private RegionalSettlementPlan plan(boolean completeRouting) {
            // A cached plan is reused; a request for complete routing is delegated instead of
            // reselecting locations.
            if (currentPlan != null) return completeRouting ? completeRouting() : currentPlan;
            // Non-capacity modes discover the minimum here and freeze the target to it on the
            // first call.
            requireTargetBoundBeforeSearch();
            // Each pass selects, routes and either returns the plan or learns from a route
            // failure; every other path throws.
            while (true) {
                LocationSelection selection;
                try {
                    if (usesCapacityObjective()) {
                        selection = resolveBoundTargetSelection();
                    } else if (pendingMinimumSelection != null) {
                        // Outside lazy mode a pending minimum may only be replayed through the
                        // very placement context that produced it, which freezeTargetLocationCount
                        // guarantees by aliasing finalPlacements to minimumPlacements.
                        if (!usesLazyContinuation() && finalPlacements != minimumPlacements)
                            throw new IllegalStateException(
                                    "C3 fine minimum lost its incremental placement context");
                        // The pending minimum is consumed once, so a retry after a learned failure
                        // selects afresh.
                        selection = pendingMinimumSelection;
                        pendingMinimumSelection = null;
                    } else {
                        selection = selectC3Locations(input, catalog(), finalPlacements, this,
                                frozenUsableCells, frozenUsableArea, frozenLocationCount);
                    }
                } catch (PlanningException targetFailure) {
                    // Rethrow with the frozen target's identity in the diagnostic message.
                    throw new PlanningException(targetFailure.code(),
                            targetFailure.maximumUnservedDistanceBlocks(),
                            targetFailure.farthestUnservedPoint().orElse(null), frozenUsableArea,
                            "C3_FLEET_DENSITY_TARGET_UNPLACEABLE:seed=" + input.worldSeed()
                                    + ";zone=" + input.zone().serializedName()
                                    + ";minimum_locations=" + minimumLocationCount
                                    + ";target_locations=" + frozenLocationCount
                                    + ";usable_area_blocks=" + frozenUsableArea
                                    + ";candidate_budget=15;cause=" + targetFailure.getMessage(),
                            targetFailure.exactNonTraderFailureEvidence(),
                            targetFailure.completeOrdinaryAuthorityExhausted(),
                            targetFailure.completeRequiredNonTraderAuthorityExhausted());
                }
                try {
                    RegionalSettlementPlan.RegionalRoadGraph regionalRoadGraph = roadGraph(input,
                            activeRoutingGrid(), selection.locations(), true, Objects.requireNonNull(routeAttempts),
                            completeRouting);
                    currentPlan = new RegionalSettlementPlan(regionalPlanVersion, input.worldSeed(),
                            input.zone(), input.gridStepBlocks(), selection.usableAreaBlocks(),
                            zonalCapacity,
                            selection.locations(), regionalRoadGraph,
                            selection.maximumUnservedDistanceBlocks(),
                            new RegionalSettlementPlan.PlanningDiagnostics(0, 0, 0, 0, 0,
                                    selection.candidateCells(), selection.usableConnectedCells(),
                                    selection.exactLocalEnvelopeSealAttempts(),
                                    selection.targetedLocalReplans(),
                                    selection.exactEnvelopeDistanceChecks(),
                                    selection.localPlanProposals(),
                                    selection.acceptedLocalEnvelopeSeals(),
                                    selection.rejectedExactLocationCandidates(),
                                    selection.rejectedGatewayCandidates(),
                                    selection.rejectedNativeEnvelopeCandidates()));
                    // Records whether the cached plan was built with complete routing.
                    currentPlanComplete = completeRouting;
                    return currentPlan;
                } catch (RequiredRouteFailure rejected) {
                    // A changed endpoint authority is recoverable: the endpoint is rejected and
                    // the loop selects and routes again. Only a refused rejection ends planning.
                    if (rejected.reason() == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED) {
                        if (!rejectChangedRoutingEndpoint(rejected, selection.locations())) {
                            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                                    -1, activeLastFailure());
                        }
                        routeCombinationReplans++;
                        continue;
                    }
                    // Exhausting the routing work budget is terminal and is never retried.
                    if (rejected.reason() == RequiredRouteFailureReason.WORK_LIMIT)
                        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                                "C3_REQUIRED_ROUTE_WORK_LIMIT:seed=" + input.worldSeed()
                                        + ";zone=" + input.zone().serializedName()
                                        + ";route=" + rejected.fromId() + "->" + rejected.toId()
                                        + ";attempt=" + (routeCombinationReplans + 1)
                                        + ";searches=" + routeAttempts.searches()
                                        + ";fast_threshold=" + routeAttempts.nominalExactBudget()
                                        + ";expansions=" + routeAttempts.totalExpansions() + "/"
                                        + routeAttempts.expansionBudget()
                                        + ";reason=" + rejected.reason()
                                        + activeRouteLearningTelemetry());
                    // Any other failure, such as a disconnected graph, is handed to whichever
                    // component owns the selection so the next pass avoids it. A failure it cannot
                    // learn from ends planning.
                    boolean routeLearned = usesLazyContinuation()
                            ? rejectLazyRequiredRoute(rejected, selection.locations())
                            : Objects.requireNonNull(finalPlacements).rejectRequiredRoute(rejected,
                            selection.locations());
                    if (!routeLearned)
                        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                                activeLastFailure());
                    // This counter feeds the attempt number in the work-limit diagnostic.
                    routeCombinationReplans++;
                }
            }
        }

        private boolean rejectChangedRoutingEndpoint(RequiredRouteFailure rejected,
                                                     List<RegionalSettlementPlan.Location> locations) {
            int ordinal = rejected.rejectedEndpointOrdinal();
            if (rejected.reason() != RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED
                    || ordinal < 0 || ordinal >= locations.size())
                throw new IllegalArgumentException("invalid changed routing endpoint failure");
            RegionalSettlementPlan.Location location = locations.get(ordinal);
            if (usesLazyContinuation()) {
                C3LocalPlaceCatalog.LazyResolvedSelection selected = Objects.requireNonNull(
                        lazyContinuation).currentSelection();
                // The catalog's current selection must still hold the anchor that was routed;
                // otherwise the rejection would land on a different placement.
                if (selected == null || !selected.placements().get(ordinal).anchor()
                        .equals(location.center()))
                    throw new IllegalStateException(
                            "C3 lazy routing mutation lost its current endpoint selection");
                lazyLastFailure = "C3_LAZY_ROUTING_AUTHORITY_CHANGED:seed="
                        + input.worldSeed() + ";zone=" + input.zone().serializedName()
                        + ";route=" + rejected.fromId() + "->" + rejected.toId()
                        + ";ordinal=" + ordinal;
                lazyContinuation.routingAuthorityChanged();
                // Record the revision now so synchronizeBoundRoutingAuthority does not notify the
                // continuation a second time for the same change.
                lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
                lazyTraderSelectionEvidence = null;
                boundTargetSelection = null;
                return true;
            }
            return Objects.requireNonNull(finalPlacements).rejectAcceptedAnchor(ordinal,
                    location.center(),
                    "route_gateway_authority_mutation:route=" + rejected.fromId() + "->"
                            + rejected.toId());
        }

        private static RegionalSettlementPlan withRoadGraph(RegionalSettlementPlan plan,
                                                            RegionalSettlementPlan.RegionalRoadGraph regionalRoadGraph) {
            return new RegionalSettlementPlan(plan.planVersion(), plan.worldSeed(), plan.zone(),
                    plan.analyticalGridStepBlocks(), plan.usableAreaBlocks(), plan.zonalCapacity(), plan.locations(),
                    regionalRoadGraph, plan.maximumUnservedDistanceBlocks(), plan.diagnostics());
        }

        /**
         * A frozenLocationCount of -1 means no target yet. The capacity objective must never reach
         * that state, because it cannot negotiate a minimum.
         */
        private void requireTargetBoundBeforeSearch() {
            if (frozenLocationCount >= 0) return;
            if (usesCapacityObjective())
                throw new IllegalStateException("C3 v8 capacity objective lost its immutable target");
            LocationSelection discovered = discoverMinimumSelection();
            freezeTargetLocationCount(discovered.locations().size());
        }

        /**
         * The routing revision is synchronized first, so a cached selection built against an older
         * revision is dropped before it is returned.
         */
        LocationSelection resolveBoundTargetSelection() {
            if (!usesCapacityObjective())
                throw new IllegalStateException(
                        "only a bound v8 capacity objective has a direct target selection");
            synchronizeBoundRoutingAuthority();
            if (boundTargetSelection == null) {
                // No placement context is passed; the bound target is resolved from the catalog
                // alone.
                boundTargetSelection = selectC3Locations(input, catalog, null, this,
                        frozenUsableCells, frozenUsableArea, frozenLocationCount);
            }
            // The resolved selection must have exactly the frozen size, or routing would run
            // against the wrong target.
            if (boundTargetSelection.locations().size() != frozenLocationCount)
                throw new IllegalStateException(
                        "C3 v8 resolved selection differs from its immutable target");
            return boundTargetSelection;
        }

        /**
         * Any revision change since the last check invalidates cached trader evidence and the
         * bound selection.
         */
        private void synchronizeBoundRoutingAuthority() {
            long revision = routingGrid.routingAuthorityRevision();
            if (revision == lazyRoutingAuthorityRevision) return;
            Objects.requireNonNull(lazyContinuation).routingAuthorityChanged();
            lazyRoutingAuthorityRevision = revision;
            lazyTraderSelectionEvidence = null;
            boundTargetSelection = null;
        }

        /**
         * Minimum discovery runs at most once per session: minimumLocationCount stays set after
         * updateEarlierFleetTraders clears minimumSelection, so a later call rebuilds the
         * selection from the current plan only when that plan still has exactly the minimum count,
         * and otherwise throws.
         */
        LocationSelection discoverMinimumSelection() {
            if (usesCapacityObjective())
                throw new IllegalStateException(
                        "C3 v8 capacity objective cannot discover or negotiate a minimum");
            if (minimumSelection == null && minimumLocationCount < 0) {
                MinimumDiscovery discovery = discoverC3MinimumSelection(input, this,
                        frozenUsableCells, frozenUsableArea);
                minimumSelection = discovery.selection();
                minimumPlacements = discovery.placements();
                minimumLocationCount = minimumSelection.locations().size();
            }
            if (minimumSelection != null) return minimumSelection;
            if (currentPlan != null && currentPlan.locations().size() == minimumLocationCount) {
                return new LocationSelection(currentPlan.locations(), currentPlan.usableAreaBlocks(),
                        currentPlan.maximumUnservedDistanceBlocks(),
                        currentPlan.diagnostics().candidateCells(),
                        currentPlan.diagnostics().usableConnectedCells(),
                        currentPlan.diagnostics().exactLocalEnvelopeSealAttempts(),
                        currentPlan.diagnostics().targetedLocalReplans(),
                        currentPlan.diagnostics().exactEnvelopeDistanceChecks(),
                        currentPlan.diagnostics().localPlanProposals(),
                        currentPlan.diagnostics().acceptedLocalEnvelopeSeals(),
                        currentPlan.diagnostics().rejectedExactLocationCandidates(),
                        currentPlan.diagnostics().rejectedGatewayCandidates(),
                        currentPlan.diagnostics().rejectedNativeEnvelopeCandidates());
            }
            throw new IllegalStateException("minimum C3 density selection is no longer available");
        }

        void freezeTargetLocationCount(int targetLocationCount) {
            // The capacity target is set before this point; re-freezing accepts only the identical
            // count and does nothing.
            if (usesCapacityObjective()) {
                if (targetLocationCount != frozenLocationCount)
                    throw new IllegalArgumentException(
                            "C3 v8 capacity target is immutable after allocator binding");
                return;
            }
            // The -1 sentinel also fails this check, so an undiscovered minimum is rejected the
            // same way as a minimum below 7.
            int minimum = minimumLocationCount;
            if (minimum < 7)
                throw new IllegalStateException(
                        "legacy C3 target freezing requires completed minimum discovery");
            // Lazy planning cannot raise the target above the discovered minimum.
            if (usesLazyContinuation() && targetLocationCount != minimum)
                throw new IllegalArgumentException(
                        "C3 lazy density target is frozen to its exact discovered minimum");
            if (targetLocationCount < minimum
                    || targetLocationCount > catalog().maximumSupportedTargetCount())
                throw new IllegalArgumentException(
                        "C3 density target must remain between exact minimum and the immutable catalog prefix");
            // Route attempts are sized to the target, so the target cannot change once routing has
            // started or a plan is cached.
            if (routeAttempts != null || currentPlan != null)
                throw new IllegalStateException("C3 density target must be frozen before regional routing");
            frozenLocationCount = targetLocationCount;
            // Lazy mode keeps no placement context; it replays the discovered minimum through the
            // continuation.
            if (usesLazyContinuation()) {
                finalPlacements = null;
                pendingMinimumSelection = minimumSelection;
                routeAttempts = new RouteAttemptContext(targetLocationCount);
                return;
            }
            // Only an eligible minimum is replayed with its own placements. For example, minimum 9
            // and target 9 with fine authority replays; target 10 starts a fresh context.
            if (minimumReplayEligible(catalog().fineCandidateAuthority() != null,
                    minimum, targetLocationCount)
                    && minimumSelection != null
                    && minimumPlacements != null) {
                minimumPlacements.freezeFineAcceptedTarget(targetLocationCount);
                finalPlacements = minimumPlacements;
                pendingMinimumSelection = minimumSelection;
            } else {
                finalPlacements = newPlacementContext();
            }
            routeAttempts = new RouteAttemptContext(targetLocationCount);
        }

        /**
         * The discovered minimum selection is replayed as the frozen target only with a fine candidate
         * authority, a minimum of 7 to 15 locations, and a target equal to that minimum.
         */
        static boolean minimumReplayEligible(boolean fineAuthorityPresent, int discoveredMinimum,
                                            int frozenTarget) {
            // For example, (true, 9, 9) is eligible, while (true, 9, 10) and (true, 16, 16) are
            // not.
            return fineAuthorityPresent
                    && discoveredMinimum >= 7
                    && discoveredMinimum <= 15
                    && frozenTarget == discoveredMinimum;
        }

        long usableAreaBlocks() { return frozenUsableArea; }

        /**
         * A null list counts as empty and the list is copied. An unchanged list returns early, so
         * cached selections and plans survive.
         */
        void updateEarlierFleetTraders(List<FleetTraderEnvelope> earlierFleetTraders) {
            List<FleetTraderEnvelope> normalized = earlierFleetTraders == null
                    ? List.of() : List.copyOf(earlierFleetTraders);
            if (this.earlierFleetTraders.equals(normalized)) return;
            // In lazy mode every cached selection, the minimum and the plan are dropped, so the
            // next plan call starts from the continuation's new trader state.
            if (usesLazyContinuation()) {
                lazyContinuation.replaceEarlierFleetTraders(normalized);
                this.earlierFleetTraders = normalized;
                lazyTraderSelectionEvidence = null;
                pendingMinimumSelection = null;
                minimumSelection = null;
                minimumPlacements = null;
                boundTargetSelection = null;
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            this.earlierFleetTraders = normalized;
            // Without a plan, the minimum's placements were computed against the old traders and
            // are discarded. With a plan, the placement context reconciles the traders against the
            // plan's locations.
            if (currentPlan == null) {
                pendingMinimumSelection = null;
                if (finalPlacements != null)
                    finalPlacements.replaceEarlierFleetTraders(this.earlierFleetTraders);
                minimumSelection = null;
                minimumPlacements = null;
                pendingMinimumSelection = null;
            } else {
                finalPlacements.updateEarlierFleetTraders(this.earlierFleetTraders,
                        currentPlan.locations());
                currentPlan = null;
                currentPlanComplete = false;
            }
        }

        /**
         * The rejection must name the sealed location exactly: same ordinal, id and anchor in the
         * current plan.
         */
        void rejectAcceptedAnchor(String locationId, int ordinal, RegionalSettlementPlan.Point anchor, String reason) {
            if (currentPlan == null)
                throw new IllegalStateException("C3 materialization rejection has no current zone plan");
            if (ordinal < 0 || ordinal >= currentPlan.locations().size())
                throw new IllegalArgumentException("C3 materialization rejection ordinal is outside the sealed zone plan");
            RegionalSettlementPlan.Location location = currentPlan.locations().get(ordinal);
            if (!location.id().equals(locationId) || !location.center().equals(anchor))
                throw new IllegalArgumentException("C3 materialization rejection does not match the sealed location");
            if (usesLazyContinuation()) {
                // Lazy acceptance replans share a fixed budget of 8. The failure carries the
                // ordinal in its distance slot.
                if (lazyTargetedReplans >= 8) {
                    lazyLastFailure = "C3_LAZY_ACCEPTANCE_REPLAN_BUDGET_EXHAUSTED:ordinal="
                            + ordinal + ";budget=8";
                    throw new PlanningException(
                            FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, ordinal, lazyLastFailure);
                }
                C3LocalPlaceCatalog.LazyResolvedSelection selection = Objects.requireNonNull(
                        lazyContinuation).currentSelection();
                if (selection == null || selection.targetCount() != currentPlan.locations().size()
                        || !selection.placements().get(ordinal).anchor().equals(anchor))
                    throw new IllegalStateException(
                            "C3 lazy materialization rejection lost its current selection");
                C3LocalPlaceCatalog.LazyResolvedPlacement rejected = selection.placements().get(ordinal);
                String rejectionProof = "C3_LAZY_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                        + ";zone=" + input.zone().serializedName()
                        + ";location=" + locationId + ";ordinal=" + ordinal
                        + ";anchor=" + anchor.x() + "," + anchor.z()
                        + ";reason=" + ((reason != null && !reason.isBlank()) ? reason : "unknown")
                        + ";attempt=" + (lazyTargetedReplans + 1)
                        + ";replan_budget=8";
                // The counter and caches change only after the continuation accepts the rejection,
                // so a throw leaves them untouched.
                lazyContinuation.rejectSelected(ordinal, rejected.candidateId(), rejectionProof);
                lazyLastFailure = rejectionProof;
                lazyTargetedReplans++;
                lazyTraderSelectionEvidence = null;
                boundTargetSelection = null;
                // Dropping the plan forces the next plan call to reselect around the rejected
                // anchor.
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            // A refused rejection in the placement context is reported with its own last failure
            // text.
            if (!Objects.requireNonNull(finalPlacements).rejectAcceptedAnchor(ordinal, anchor, reason))
                throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                        ordinal, finalPlacements.lastFailure());
            currentPlan = null;
            currentPlanComplete = false;
        }

        /**
         * Remaining budget out of 8. For example, after 3 targeted replans this returns 5.
         */
        int remainingTargetedReplans() {
            if (usesLazyContinuation()) return 8 - lazyTargetedReplans;
            return 8 - Objects.requireNonNull(finalPlacements).targetedReplans();
        }

        /**
         * The lazy evidence is null after any authority change, trader update or rejection until a
         * new selection sets it.
         */
        TraderCombinationSelectionEvidence traderCombinationSelectionEvidence() {
            if (usesLazyContinuation())
                return Objects.requireNonNull(lazyTraderSelectionEvidence,
                        "C3 lazy zone has no trader-combination selection evidence");
            return Objects.requireNonNull(finalPlacements).traderCombinationSelectionEvidence();
        }

        /**
         * The outpost pair must be the first two placements: the owning city at index 0 and the
         * outpost at index 1.
         */
        C3LocalPlaceCatalog.LazyPrimaryTraderOutpostSelection primaryTraderOutpostSelection() {
            if (!usesCapacityObjective())
                throw new IllegalStateException(
                        "only current capacity planning has a primary-trader outpost selection");
            C3LocalPlaceCatalog.LazyResolvedSelection resolved = Objects.requireNonNull(
                    Objects.requireNonNull(lazyContinuation).currentSelection(),
                    "C3 primary-trader outpost selection has no resolved lazy pair");
            C3LocalPlaceCatalog.LazyPrimaryTraderOutpostSelection outpost =
                    resolved.primaryTraderOutpostSelection()
                            .orElseThrow(() -> new IllegalStateException(
                                    "current C3 selection lacks its primary-trader outpost"));
            // A target below 2 cannot hold the pair.
            if (resolved.targetCount() < 2
                    || resolved.placements().getFirst().candidateId()
                    != outpost.owningCityCandidateId()
                    || resolved.placements().get(1).candidateId()
                    != outpost.outpostCandidateId()) {
                throw new IllegalStateException(
                        "C3 primary-trader outpost selection differs from its TOTAL0/TOTAL1 pair");
            }
            return outpost;
        }

        /**
         * Only ordinary and fine modes own a placement context.
         */
        private PlacementContext newPlacementContext() {
            if (usesLazyContinuation())
                throw new IllegalStateException(
                        "C3 lazy planning may not allocate an ordinary/fine placement context");
            return new PlacementContext(input, routingGrid, catalog(), gridBuild, earlierFleetTraders);
        }

        /**
         * The catalog field is not final and may still be unset, so every access goes through this
         * check.
         */
        C3LocalPlaceCatalog catalog() { return Objects.requireNonNull(catalog,
                "C3 lazy catalog is not frozen before exact target selection"); }
        boolean usesLazyContinuation() { return planningMode == C3PlanningMode.LAZY; }

        /**
         * The capacity objective applies only to lazy planning with plan version 5 and a zonal
         * capacity at or above the zone's scheduled minimum target; other lazy sessions use
         * minimum discovery.
         */
        boolean usesCapacityObjective() {
            return planningMode == C3PlanningMode.LAZY
                    && regionalPlanVersion == 5
                    && zonalCapacity >= C3RegionalRoleSchedule.minimumTarget(
                            regionalPlanVersion, input.zone());
        }

        /**
         * Only lazy sessions hold a continuation to release.
         */
        @Override
        public void close() {
            if (lazyContinuation != null) lazyContinuation.close();
        }

        private void acceptLazySelection(C3LocalPlaceCatalog.LazyResolvedSelection selection,
                                         TraderCombinationSelectionEvidence evidence) {
            if (!usesLazyContinuation()) {
                throw new IllegalStateException("ordinary/fine C3 session cannot accept a lazy selection");
            }
            Objects.requireNonNull(selection, "C3 lazy resolved selection");
            C3LocalPlaceCatalog selectedCatalog = selection.frozenCatalog();
            // The catalog is bound by the first lazy selection. Later selections must return the
            // same catalog instance.
            if (catalog == null) {
                catalog = selectedCatalog;
            } else if (catalog != selectedCatalog) {
                throw new IllegalStateException(
                        "C3 lazy frozen catalog changed after its first selection");
            }
            lazyTraderSelectionEvidence = Objects.requireNonNull(
                    evidence, "C3 lazy trader-combination evidence");
            // Records the routing authority revision current at acceptance, together with the
            // evidence.
            lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
        }

        private RegionalGridRoutePlanner.RoutingGridView activeRoutingGrid() {
            // Outside lazy mode, finalPlacements must already be set, otherwise this throws
            // NullPointerException.
            return usesLazyContinuation() ? routingGrid : Objects.requireNonNull(finalPlacements).routingGrid();
        }

        private String activeLastFailure() {
            return usesLazyContinuation() ? lazyLastFailure
                    : Objects.requireNonNull(finalPlacements).lastFailure();
        }

        private String activeRouteLearningTelemetry() {
            if (!usesLazyContinuation()) {
                return Objects.requireNonNull(finalPlacements).routeLearningTelemetry();
            }
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics =
                    Objects.requireNonNull(lazyContinuation).diagnostics();
            return ";lazy_route_pair_nogoods=" + diagnostics.routePairNogoods()
                    + ";lazy_reachability_cuts=" + diagnostics.reachabilityCuts()
                    + ";lazy_reachability_cut_modeled_bytes="
                    + diagnostics.reachabilityCutModeledBytes()
                    + ";lazy_reachability_cut_oversize_bypasses="
                    + diagnostics.reachabilityCutOversizeBypasses()
                    + ";lazy_states=" + diagnostics.search().statesVisited()
                    + ";lazy_exact_calls=" + diagnostics.search().exactCalls()
                    + ";lazy_accepted_seals=" + diagnostics.acceptedSeals()
                    + ";lazy_exact_location_rejects=" + diagnostics.exactLocationRejects()
                    + ";lazy_gateway_rejects=" + diagnostics.gatewayRejects()
                    + ";lazy_native_envelope_rejects=" + diagnostics.nativeEnvelopeRejects()
                    + ";lazy_coverage_distance_checks=" + diagnostics.coverageDistanceChecks()
                    + ";lazy_support_work=" + diagnostics.supportWork()
                    + ";lazy_scanned_points=" + diagnostics.scannedPoints()
                    + ";lazy_conflict_checks=" + diagnostics.conflictChecks()
                    + ";lazy_rank_work=" + diagnostics.rankWork();
        }

        /**
         * Returns true only when this failure added a new route-pair nogood or a retained
         * reachability cut. False means it added no new constraint.
         */
        private boolean rejectLazyRequiredRoute(RequiredRouteFailure failure,
                                                List<RegionalSettlementPlan.Location> locations) {
            if (!usesLazyContinuation()
                    || failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException(
                        "only a complete lazy disconnection may become route authority");
            }
            C3LocalPlaceCatalog.LazyResolvedSelection selected = Objects.requireNonNull(lazyContinuation).currentSelection();
            // The continuation's current selection must match the locations being routed. A
            // missing or differently sized selection is an error.
            if (selected == null || selected.targetCount() != locations.size()) {
                throw new IllegalStateException("C3 lazy route rejection lost its current selection");
            }
            RegionalSettlementPlan.Location left = locations.get(failure.left());
            RegionalSettlementPlan.Location right = locations.get(failure.right());
            C3LocalPlaceCatalog.LazyRoutePairNogood pair = new C3LocalPlaceCatalog.LazyRoutePairNogood(
                    failure.left(), left.center(), failure.right(), right.center());
            // Work on copies so the session lists change only after the continuation accepts the
            // new constraints. If replaceRouteConstraints throws, the session state is left as it
            // was.
            ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> nextPairs =
                    new ArrayList<>(lazyRoutePairNogoods);
            boolean pairAdded = !nextPairs.contains(pair);
            if (pairAdded) {
                nextPairs.add(pair);
            }
            ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> nextCuts =
                    new ArrayList<>(lazyReachabilityCuts);
            boolean cutAdded = false;
            C3LocalPlaceCatalog.LazyReachabilityCut oversizeCut = null;
            RegionalGridRoutePlanner.ReachabilityCutWitness witness = failure.reachabilityCutWitness();
            if (witness != null) {
                RegionalSettlementPlan.Point leftPort = routePort(routingGrid, left);
                RegionalSettlementPlan.Point rightPort = routePort(routingGrid, right);
                // The witness must separate the two failed route ports before it may become a cut.
                DynamicRegionalPlanner.requireFailedPortsSplit(witness, leftPort, rightPort);
                C3LocalPlaceCatalog.LazyReachabilityCut cut =
                        C3LocalPlaceCatalog.LazyReachabilityCut.fromWitness(witness);
                if (cut.retainable()) {
                    cutAdded = !nextCuts.contains(cut);
                    if (cutAdded) {
                        nextCuts.add(cut);
                    }
                } else {
                    // A cut that is not retainable is never added to the mirror list. It is only
                    // offered to the continuation, which must refuse to keep it.
                    oversizeCut = cut;
                }
            }
            // Even when nothing new was added, an oversized cut is still offered, and its
            // retention is an error.
            if (!pairAdded && !cutAdded) {
                if (oversizeCut != null
                        && lazyContinuation.addReachabilityCut(oversizeCut)) {
                    throw new IllegalStateException(
                            "C3 lazy oversized reachability marker was retained");
                }
                return false;
            }
            try {
                lazyContinuation.replaceRouteConstraints(nextPairs, nextCuts);
            } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "C3_LAZY_ROUTE_CONSTRAINT_WORK_LIMIT_UNKNOWN:seed="
                                + input.worldSeed() + ";zone=" + input.zone().serializedName()
                                + ";route=" + failure.fromId() + "->" + failure.toId()
                                + ";detail=" + unknown.getMessage());
            }
            if (oversizeCut != null && lazyContinuation.addReachabilityCut(oversizeCut)) {
                throw new IllegalStateException(
                        "C3 lazy oversized reachability marker was retained");
            }
            C3LocalPlaceCatalog.LazyContinuationDiagnostics routeDiagnostics = lazyContinuation.diagnostics();
            int retainedCuts = routeDiagnostics.reachabilityCuts();
            // The continuation may decline a cut it was just given. The mirror accepts only that
            // case, exactly one fewer cut than just added, and drops its last cut so both lists
            // stay equal. Any other mismatch is a hard error.
            if (retainedCuts != nextCuts.size()) {
                if (!cutAdded || retainedCuts != nextCuts.size() - 1) {
                    throw new IllegalStateException(
                            "C3 lazy retained-cut mirror drifted from its continuation");
                }
                nextCuts.removeLast();
                cutAdded = false;
            }
            if (!pairAdded && !cutAdded) {
                return false;
            }
            // The constraints changed, so the current selection, its trader evidence and any bound
            // target selection are discarded. This forces the next attempt to select again.
            lazyContinuation.invalidateSelection();
            lazyRoutePairNogoods.clear();
            lazyRoutePairNogoods.addAll(nextPairs);
            lazyReachabilityCuts.clear();
            lazyReachabilityCuts.addAll(nextCuts);
            lazyTraderSelectionEvidence = null;
            boundTargetSelection = null;
            lazyLastFailure = "C3_LAZY_REQUIRED_ROUTE_CONSTRAINT:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName() + ";route=" + failure.fromId()
                    + "->" + failure.toId() + ";pairs=" + lazyRoutePairNogoods.size()
                    + ";cuts=" + lazyReachabilityCuts.size() + ";pair_added=" + pairAdded
                    + ";cut_added=" + cutAdded
                    + ";cut_modeled_bytes=" + routeDiagnostics.reachabilityCutModeledBytes()
                    + ";cut_oversize_bypasses=" + routeDiagnostics.reachabilityCutOversizeBypasses()
                    + ";cut_oversize_bypassed=" + (oversizeCut != null);
            return true;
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

    /**
     * Placements may be null; freezeTargetLocationCount then builds a fresh context instead of
     * replaying.
     */
    private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
        private MinimumDiscovery {
            Objects.requireNonNull(selection, "minimum C3 location selection");
        }
    }

    private record Coverage(int maximumDistanceBlocks,
                            RegionalSettlementPlan.Point farthest) {
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band placement always holds between 7 and 15 locations. List.copyOf makes
            // the list immutable and rejects null elements.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    private record TraderSites(UsableCell capital, UsableCell firstRegional,
                               UsableCell secondRegional) {
    }

    public static LocationSelection selectLocations(ZoneGrid input) {
        Objects.requireNonNull(input, "regional zone grid");
        List<UsableCell> component = selectConnectedComponent(input);
        // Coverage is measured only over cells that could carry a hamlet. Requiring seven of them
        // matches the three traders plus four required non-traders.
        List<UsableCell> coverageCells = component.stream()
                .filter(cell -> siteEligible(cell, RegionalSettlementPlan.LocationRole.HAMLET))
                .toList();
        if (coverageCells.size() < 7) {
            throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1, "the connected dry component contains fewer than seven points capable of carrying a compliant hamlet and access");
        }
        // Usable area is cell count times step squared, for example 7 cells at step 64 giving 7 ×
        // 4096 = 28672. multiplyExact throws ArithmeticException on overflow rather than wrapping.
        long usableArea = Math.multiplyExact(coverageCells.size(), Math.multiplyExact((long) input.gridStepBlocks(), input.gridStepBlocks()));
        ArrayList<RegionalSettlementPlan.Location> locations = new ArrayList<>(15);
        TraderSites traderSites = chooseTraderSites(input, component);
        // Trader sites take indices 0 to 2: the capital first, then two regional trader towns.
        locations.add(location(input, traderSites.capital(), RegionalSettlementPlan.LocationRole.CAPITAL, RegionalSettlementPlan.TraderRole.PRIMARY, 0));
        locations.add(location(input, traderSites.firstRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN, RegionalSettlementPlan.TraderRole.REGIONAL, 1));
        locations.add(location(input, traderSites.secondRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN, RegionalSettlementPlan.TraderRole.REGIONAL, 2));
        for (int index = 0; index < REQUIRED_NON_TRADERS.length; index++) {
            RegionalSettlementPlan.LocationRole role = REQUIRED_NON_TRADERS[index];
            // Each required non-trader is placed at the site farthest from the locations chosen so
            // far, and its index is the current list size, 3 to 6.
            UsableCell cell = chooseFarthestSite(input, component, locations, role, locations.size());
            locations.add(location(input, cell, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
        }

        Coverage coverage = coverage(coverageCells, locations);
        // Locations are added until every coverage cell is within 1500 blocks or the cap of 15 is
        // reached, at most 8 beyond the first 7.
        while (coverage.maximumDistanceBlocks() > 1500 && locations.size() < 15) {
            // The additional roles cycle from the seventh location: size 7 gives HAMLET, 8 gives
            // VILLAGE, 9 gives SMALL_TOWN, and 10 gives HAMLET again.
            RegionalSettlementPlan.LocationRole role = ADDITIONAL_NON_TRADERS[Math.floorMod(locations.size() - 7, ADDITIONAL_NON_TRADERS.length)];
            UsableCell cell = chooseFarthestSite(input, component, locations, role, locations.size());
            locations.add(location(input, cell, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
            coverage = coverage(coverageCells, locations);
        }
        // Still over 1500 blocks at 15 locations means the density cap cannot cover this
        // component.
        if (coverage.maximumDistanceBlocks() > 1500) {
            throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                    coverage.maximumDistanceBlocks(), coverage.farthest(), usableArea,
                    densityFailureDetail(input, 15, locations.size(), coverage.farthest(), usableArea, 15));
        }
        return new LocationSelection(locations, usableArea, coverage.maximumDistanceBlocks(), input.cells().size(), component.size());
    }

    private static LocationSelection selectC3Locations(ZoneGrid input,
                                                       C3LocalPlaceCatalog catalog,
                                                       PlacementContext placements,
                                                       C3PlanningSession session,
                                                       List<UsableCell> usableCells,
                                                       long usableArea,
                                                       int frozenLocationCount) {
        int minimumTarget = C3RegionalRoleSchedule.minimumTarget(session.regionalPlanVersion, input.zone());
        int maximumTarget = session.usesCapacityObjective() ? session.zonalCapacity
                : Objects.requireNonNull(catalog, "legacy C3 exact-target catalog").maximumSupportedTargetCount();
        // The frozen count must lie within the role schedule's minimum and the capacity or catalog
        // maximum. It is then used as both band bounds, so the band holds exactly one target.
        if (frozenLocationCount < minimumTarget || frozenLocationCount > maximumTarget) {
            throw new IllegalArgumentException("C3 target is outside the immutable supported catalog prefix");
        }
        return selectC3LocationsInBand(input, catalog, placements, session, usableCells, usableArea, frozenLocationCount, frozenLocationCount);
    }
    private static MinimumDiscovery discoverC3MinimumSelection(ZoneGrid input,
                                                               C3PlanningSession session,
                                                               List<UsableCell> usableCells,
                                                               long usableArea) {
        PlanningException bandFailure = null;
        boolean allAttemptedBandsExhausted = true;
        // Bands are tried from smallest to largest location count. The first band that yields a
        // selection wins.
        for (int[] band : List.of(new int[]{7, 10}, new int[]{11, 14}, new int[]{15, 15})) {
            int availableMaximum = session.usesLazyContinuation() ? 15 : session.catalog().maximumSupportedTargetCount();
            if (band[0] > availableMaximum) {
                break;
            }
            int supportedMaximum = Math.min(band[1], availableMaximum);
            // Each band gets a fresh placement context, so placements recorded by a failed band do
            // not carry into the next one. Lazy sessions use none.
            PlacementContext placements = session.usesLazyContinuation() ? null : session.newPlacementContext();
            try {
                LocationSelection selection = selectC3LocationsInBand(input, session.catalog, placements,
                        session, usableCells, usableArea, band[0], supportedMaximum);
                return new MinimumDiscovery(selection, placements);
            } catch (PlanningException failure) {
                // The exhaustion flag is an AND over every attempted band. One band that did not
                // exhaust its ordinary authority makes the final flag false.
                allAttemptedBandsExhausted = accumulateOrdinaryAuthorityExhaustion(
                        allAttemptedBandsExhausted, failure);
                // Only density and trader-separation failures may move on to a larger band. Any
                // other failure, or a performance blocker, is rethrown at once.
                if (!mayEscalateC3Band(failure.code(), failure.getMessage())) {
                    throw failure.withCompleteOrdinaryAuthorityExhausted(allAttemptedBandsExhausted);
                }
                bandFailure = failure;
            }
        }
        // bandFailure is null only when no band was attempted, that is when even the first band's
        // start of 7 exceeds the available maximum.
        throw Objects.requireNonNull(bandFailure, "C3 minimum discovery exhausted without a typed failure")
                .withCompleteOrdinaryAuthorityExhausted(allAttemptedBandsExhausted);
    }

    interface FineCartesianVisitor {
        boolean enter(int item, int selectedCount);

        void leave(int item, int selectedCount);

        boolean complete();
    }


    static boolean accumulateOrdinaryAuthorityExhaustion(boolean allEarlierBandsExhausted,
                                                         PlanningException currentBandFailure) {
        Objects.requireNonNull(currentBandFailure, "ordinary C3 band failure");
        return allEarlierBandsExhausted
                && currentBandFailure.completeOrdinaryAuthorityExhausted();
    }

    static boolean mayEscalateC3Band(FailureCode code, String detail) {
        Objects.requireNonNull(code, "C3 band failure code");
        return (code == FailureCode.DENSITY_CAP_INSUFFICIENT
                || code == FailureCode.TRADER_ENVELOPE_SEPARATION)
                && !isPerformanceBlocker(detail);
    }

    /**
     * Exhaustion is complete only for a rejected outcome in which every tuple authority is
     * complete. The full cheap graph must also be built, the search must be complete with no
     * artificial top-K cut, and every compatible combination must have been exactly checked.
     */
    static boolean completeOrdinaryAuthorityExhausted(boolean outcomeAccepted,
                                                      TraderCombinationSearchDiagnostics diagnostics,
                                                      boolean allClassifiedTupleAuthoritiesComplete) {
        Objects.requireNonNull(diagnostics, "ordinary trader-search diagnostics");
        return !outcomeAccepted && allClassifiedTupleAuthoritiesComplete
                && diagnostics.completeCheapGraphBuilt()
                && diagnostics.searchComplete() && !diagnostics.artificialTopK()
                && diagnostics.exactCheckedCombinations() == diagnostics.compatibleCombinations();
    }

    static boolean accumulateClassifiedTupleAuthorityExhaustion(boolean allEarlierTupleAuthoritiesComplete,
                                                                PlanningException currentTupleFailure) {
        Objects.requireNonNull(currentTupleFailure, "ordinary C3 tuple failure");
        return allEarlierTupleAuthoritiesComplete
                && currentTupleFailure.completeRequiredNonTraderAuthorityExhausted();
    }

    private static boolean isPerformanceBlocker(String detail) {
        // Performance blockers are detected only by this marker substring in the failure message.
        return detail != null && detail.contains("PERFORMANCE_BLOCKER");
    }

    static void rethrowFineExactPerformanceBlocker(PlanningException failure) {
        Objects.requireNonNull(failure, "C3 fine exact failure");
        if (isPerformanceBlocker(failure.getMessage())) {
            throw failure;
        }
    }

    private static LocationSelection selectC3LocationsInBand(ZoneGrid input,
                                                             C3LocalPlaceCatalog catalog,
                                                             PlacementContext placements,
                                                             C3PlanningSession session,
                                                             List<UsableCell> usableCells,
                                                             long usableArea,
                                                             int minimumTargetCount,
                                                             int maximumTargetCount) {
        if (session.usesLazyContinuation()) {
            return selectLazyC3LocationsInBand(input, session, usableCells, usableArea, minimumTargetCount,
                    maximumTargetCount);
        }
        Objects.requireNonNull(catalog, "ordinary/fine C3 catalog");
        Objects.requireNonNull(placements, "ordinary/fine C3 placement context");
        // Catalogs carrying a fine candidate authority use the fine band search.
        if (catalog.fineCandidateAuthority() != null) {
            return selectFineC3LocationsInBand(input, catalog, placements, usableCells, usableArea,
                    minimumTargetCount, maximumTargetCount);
        }

        int arity = C3RegionalRoleSchedule.traderCount(minimumTargetCount);
        // A band must not span a change in trader count, since the search is run for a single
        // arity.
        if (maximumTargetCount < minimumTargetCount
                || C3RegionalRoleSchedule.traderCount(maximumTargetCount) != arity) {
            throw new IllegalArgumentException("C3 target band must have one trader arity");
        }
        C3TraderCombinationSearch.Outcome<C3BandPlacement> outcome =
                selectC3TraderPlacements(input, usableCells, usableArea, catalog, placements,
                        minimumTargetCount, maximumTargetCount);
        C3BandPlacement selected = outcome.result();
        placements.recordTraderCombinationSelection(new TraderCombinationSelectionEvidence(input.worldSeed(), input.zone(), selected.ordered().size(), arity,
                outcome.selectedCandidateIds(), outcome.selectionFingerprint(), outcome.diagnostics()), selected.ordered());
        return c3LocationSelection(input, usableCells, usableArea, selected.ordered(), selected.coverage(), placements);
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private static LocationSelection selectLazyC3LocationsInBand(
            ZoneGrid input,
            C3PlanningSession session,
            List<UsableCell> coverageCells,
            long usableArea,
            int minimumTargetCount,
            int maximumTargetCount
    ) {
        var continuation = Objects.requireNonNull(
                session.lazyContinuation, "C3 lazy continuation");
        // The start time is taken once, before the retry loop, so the elapsed time given to the
        // trader evidence includes every repeated band search.
        long startedNanos = System.nanoTime();
        C3LocalPlaceCatalog.LazyResolvedSelection resolved;
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts;
        // Repeat the band search until no receipt predates a routing authority change.
        while (true) {
            // This catches a routing authority change since the last accepted selection before
            // searching again. Skipping it would let the continuation resume on outdated state.
            long currentRevision = session.routingGrid.routingAuthorityRevision();
            if (currentRevision != session.lazyRoutingAuthorityRevision) {
                continuation.routingAuthorityChanged();
                session.lazyRoutingAuthorityRevision = currentRevision;
                session.lazyTraderSelectionEvidence = null;
            }
            try {
                resolved = continuation.searchBand(minimumTargetCount, maximumTargetCount);
            } catch (LazyC3CandidateSearch.CompleteSearchExhaustedException exhausted) {
                // Exhaustion is reported as insufficient density, with both trailing flags set. An
                // unknown outcome below is reported as a certification failure, with both flags
                // cleared.
                throw new PlanningException(
                        FailureCode.DENSITY_CAP_INSUFFICIENT, -1, null, usableArea,
                        "C3_LAZY_BAND_EXHAUSTED:seed=" + input.worldSeed()
                                + ";zone=" + input.zone().serializedName()
                                + ";minimum=" + minimumTargetCount
                                + ";maximum=" + maximumTargetCount
                                + ";detail=" + exhausted.getMessage(),
                        null, true, true);
            } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
                var diagnostics = continuation.diagnostics();
                throw new PlanningException(
                        FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, null, usableArea,
                        "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + input.worldSeed()
                                + ";zone=" + input.zone().serializedName()
                                + ";minimum=" + minimumTargetCount
                                + ";maximum=" + maximumTargetCount
                                + ";detail=" + unknown.getMessage()
                                + ";diagnostics=" + diagnostics,
                        null, false, false);
            }
            receipts = resolved.receipts();
            long resolvedRevision = session.routingGrid.routingAuthorityRevision();
            // The revision is read again after the search. If any receipt was issued under a
            // different routing authority revision, the whole band search is repeated, so the
            // returned receipts always share the revision seen at the end.
            boolean staleReceipt = receipts.stream().anyMatch(
                    receipt -> receipt.routingAuthorityRevision() != resolvedRevision);
            if (!staleReceipt) {
                break;
            }
            // This is the same reset as before the search. The continuation is told about the
            // change and cached trader evidence is dropped, so the next pass cannot reuse either.
            continuation.routingAuthorityChanged();
            session.lazyRoutingAuthorityRevision = resolvedRevision;
            session.lazyTraderSelectionEvidence = null;
        }
        ArrayList<C3Placement> placements =
                new ArrayList<>(resolved.targetCount());
        // Receipts are indexed by the same ordinal as the resolved placements, so both lists must
        // line up position for position.
        for (int ordinal = 0; ordinal < resolved.targetCount(); ordinal++) {
            placements.add(lazyC3Placement(
                    input, resolved.placements().get(ordinal), receipts.get(ordinal)));
        }
        C3Coverage coverage = c3Coverage(coverageCells, placements);
        // A terminal placement set whose farthest coverage cell is more than 1500 blocks away is
        // treated as an internal inconsistency, not as a planning failure.
        if (coverage.maximumDistanceBlocks()
                > 1500) {
            throw new IllegalStateException(
                    "C3 lazy terminal coverage escaped its complete authority");
        }
        TraderCombinationSelectionEvidence evidence;
        try {
            evidence = lazyTraderSelectionEvidence(
                    input, session.regionalPlanVersion, continuation, placements,
                    System.nanoTime() - startedNanos);
        } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
            // The pending selection is invalidated before the failure propagates, so the
            // continuation does not keep a selection that has no trader evidence.
            continuation.invalidateSelection();
            throw new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, null, usableArea,
                    "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + input.worldSeed()
                            + ";zone=" + input.zone().serializedName()
                            + ";minimum=" + minimumTargetCount
                            + ";maximum=" + maximumTargetCount
                            + ";detail=" + unknown.getMessage(),
                    null, false, false);
        }
        var diagnostics = continuation.diagnostics();
        LocationSelection selection = lazyC3LocationSelection(
                input, coverageCells, usableArea, placements, coverage, diagnostics,
                session.lazyTargetedReplans);
        // The selection is accepted into the session only after every check and conversion above
        // has passed. Any earlier throw leaves the session's accepted state untouched.
        session.acceptLazySelection(resolved, evidence);
        return selection;
    }

    private static LocationSelection lazyC3LocationSelection(
            ZoneGrid input,
            List<UsableCell> coverageCells,
            long usableArea,
            List<C3Placement> selected,
            C3Coverage coverage,
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics,
            int targetedReplans
    ) {
        // Every exact call must end as exactly one seal or one of the three reject kinds. The sum
        // is checked against the physical call count, and addExact throws rather than wrapping.
        long exactAttempts = Math.addExact(
                Math.addExact(diagnostics.acceptedSeals(), diagnostics.exactLocationRejects()),
                Math.addExact(diagnostics.gatewayRejects(), diagnostics.nativeEnvelopeRejects()));
        if (!diagnostics.selectionPresent()
                || exactAttempts != diagnostics.search().exactCalls()) {
            throw new IllegalStateException(
                    "C3 lazy selection diagnostics differ from physical exact search");
        }
        return new LocationSelection(selected.stream()
                .map(C3Placement::location).toList(), usableArea,
                coverage.maximumDistanceBlocks(), input.cells().size(),
                coverageCells.size(), Math.toIntExact(exactAttempts),
                targetedReplans, Math.toIntExact(diagnostics.coverageDistanceChecks()),
                Math.incrementExact(targetedReplans),
                Math.toIntExact(diagnostics.acceptedSeals()),
                Math.toIntExact(diagnostics.exactLocationRejects()),
                Math.toIntExact(diagnostics.gatewayRejects()),
                Math.toIntExact(diagnostics.nativeEnvelopeRejects()));
    }

    private static C3Placement lazyC3Placement(
            ZoneGrid input,
            C3LocalPlaceCatalog.LazyResolvedPlacement placement,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt
    ) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = placement.template();
        UsableCell candidate = placement.candidate();
        int ordinal = placement.ordinal();
        // A placement is used only if its receipt was accepted and matches the zone, ordinal,
        // template hash and candidate point. A receipt for another slot would otherwise silently
        // supply the anchor and gateway heights.
        if (!receipt.accepted() || !receipt.matches(
                input.zone(), ordinal, template.evidence().templateHash(), candidate.point())) {
            throw new IllegalStateException(
                    "C3 lazy placement differs from its terminal exact receipt");
        }
        C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
        RegionalRouteAnchor routeAnchor = new RegionalRouteAnchor(
                receipt.gatewayPoint(), receipt.gatewaySample().surfaceY());
        var location = new RegionalSettlementPlan.Location(
                identity.locationId(), candidate.point(), receipt.anchorSample().surfaceY(),
                identity.role().envelopeRadiusBlocks(), candidate.inlandClearanceBlocks(),
                identity.role(), identity.traderRole(), identity.plotCount(),
                template.evidence(), template.gateway(), routeAnchor,
                template.envelope(), receipt.certificate());
        return new C3Placement(template, location);
    }

    private static TraderCombinationSelectionEvidence lazyTraderSelectionEvidence(
            ZoneGrid input,
            int planVersion,
            C3LocalPlaceCatalog.LazyContinuation continuation,
            List<C3Placement> placements,
            long elapsedNanos
    ) {
        int targetCount = placements.size();
        List<Integer> traderOrdinals = C3RegionalRoleSchedule.totalTraderOrdinals(
                planVersion, input.zone(), targetCount);
        ArrayList<String> selectedIds = new ArrayList<>(traderOrdinals.size());
        ArrayList<Integer> candidateCounts = new ArrayList<>(traderOrdinals.size());
        long possibleCombinations = 1L;
        long fullGraphCandidates = 0L;
        for (int ordinal : traderOrdinals) {
            C3Placement placement = placements.get(ordinal);
            selectedIds.add(exactTraderCandidateId(
                    input, placement.template(), placement.location().center()));
            int candidates = continuation.logicalCandidateCount(ordinal);
            // Every trader ordinal needs at least one logical candidate. This also keeps the
            // combination product above zero.
            if (candidates < 1) {
                throw new IllegalStateException(
                        "C3 lazy selected trader has an empty logical authority");
            }
            candidateCounts.add(candidates);
            // The candidate total throws on overflow, while the combination product below
            // saturates at Long.MAX_VALUE.
            fullGraphCandidates = Math.addExact(fullGraphCandidates, candidates);
            possibleCombinations = saturatingDiagnosticProduct(
                    possibleCombinations, candidates);
        }
        var search = continuation.diagnostics().search();
        // Proposals can exceed the number of distinct combinations, so the checked count is capped
        // at the saturated product.
        long exactChecked = Math.min(search.terminalProposals(), possibleCombinations);
        var diagnostics = new TraderCombinationSearchDiagnostics(
                List.of(), traderOrdinals.size(), candidateCounts,
                fullGraphCandidates, 0L, 0L,
                possibleCombinations, possibleCombinations, 0L, exactChecked,
                search.cacheHits(), false, true, false,
                elapsedNanos, -1L, "none");
        return new TraderCombinationSelectionEvidence(
                input.worldSeed(), input.zone(), targetCount,
                traderOrdinals.size(), selectedIds,
                C3TraderCombinationSearch.selectionFingerprint(selectedIds), diagnostics);
    }

    /**
     * This is a non-negative product that clamps instead of overflowing. For example, 3 and 4 give
     * 12, any zero factor gives 0, and 2^62 with 4 gives Long.MAX_VALUE.
     */
    static long saturatingDiagnosticProduct(long left, long right) {
        if (left < 0L || right < 0L) {
            throw new IllegalArgumentException("diagnostic factors must be non-negative");
        }
        if (left == 0L || right == 0L) {
            return 0L;
        }
        // Dividing MAX_VALUE by right tests for overflow without multiplying. For example, with
        // right = 4, any left above 2305843009213693951 saturates.
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static LocationSelection selectFineC3LocationsInBand(
            ZoneGrid input,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<UsableCell> coverageCells,
            long usableArea,
            int minimumTargetCount,
            int maximumTargetCount
    ) {
        int arity = C3RegionalRoleSchedule.traderCount(minimumTargetCount);
        // One band may not span two trader counts. The search and the trader evidence assume a
        // single arity.
        if (maximumTargetCount < minimumTargetCount
                || C3RegionalRoleSchedule.traderCount(maximumTargetCount) != arity) {
            throw new IllegalArgumentException("C3 target band must have one trader arity");
        }
        FineCspProductionSearch search = placements.fineCspSearch(
                coverageCells, usableArea, minimumTargetCount, maximumTargetCount);
        C3BandPlacement selected = search.search();
        // A null result means the search ran out. The search itself builds the failure to throw.
        if (selected == null) {
            throw search.exhaustedFailure();
        }
        // The trader combination is recorded before the location selection is built from the same
        // ordered placements.
        placements.recordTraderCombinationSelection(
                search.selectionEvidence(selected.ordered().size()), selected.ordered());
        return c3LocationSelection(
                input, coverageCells, usableArea, selected.ordered(),
                selected.coverage(), placements);
    }

    static boolean searchFineCartesianProduct(int[][] candidateOrders, FineCartesianVisitor visitor) {
        // This overload has no practical work bound.
        return searchFineCartesianProduct(candidateOrders, Long.MAX_VALUE, visitor);
    }

    static boolean searchFineCartesianProduct(
            int[][] candidateOrders, long maximumPrefixStates, FineCartesianVisitor visitor) {
        Objects.requireNonNull(candidateOrders, "C3 fine Cartesian candidate orders");
        Objects.requireNonNull(visitor, "C3 fine Cartesian visitor");
        if (maximumPrefixStates < 1) {
            throw new IllegalArgumentException("C3 fine Cartesian work bound must be positive");
        }
        for (int[] candidates : candidateOrders) {
            if (candidates == null || candidates.length == 0) {
                throw new IllegalArgumentException("C3 fine Cartesian partition must be non-empty");
            }
        }
        return searchFineCartesianProduct(candidateOrders, 0, maximumPrefixStates,
                new long[1], visitor);
    }

    private static boolean searchFineCartesianProduct(
            int[][] candidateOrders, int group, long maximumPrefixStates,
            long[] visitedPrefixStates, FineCartesianVisitor visitor) {
        // With zero groups, complete is called once immediately. Empty groups are rejected up
        // front, so they never reach this point.
        if (group == candidateOrders.length) {
            return visitor.complete();
        }
        // The counter is shared through a one-element array across all recursion levels. It counts
        // every candidate tried, including those enter rejects, and is checked before enter.
        for (int candidate : candidateOrders[group]) {
            visitedPrefixStates[0] += 1L;
            if (visitedPrefixStates[0] > maximumPrefixStates) {
                throw new PlanningException(
                        FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                        "C3_FINE_EXACT_PERFORMANCE_BLOCKER:prefix_states="
                                + visitedPrefixStates[0] + ";bound=" + maximumPrefixStates);
            }
            if (!visitor.enter(group, candidate)) {
                continue;
            }
            if (searchFineCartesianProduct(candidateOrders, group + 1, maximumPrefixStates,
                    visitedPrefixStates, visitor)) {
                // On success the recursion unwinds without calling leave, so the visitor still
                // holds the complete assignment.
                return true;
            }
            visitor.leave(group, candidate);
        }
        return false;
    }

    interface FineCspShellSource {
        /**
         * By default the stage is ignored and the plain nextShell is used.
         */
        default FineCspShellCursor stageNextShell(int depth, int shellIndex,
                                                  int[] selectedCandidates, int selectedDepth, int maximumSize,
                                                  FineCspShellStage stage, FineCspWorkCharger work) {
            return nextShell(depth, shellIndex, selectedCandidates,
                    selectedDepth, maximumSize, work);
        }

        /**
         * Sources that do not override this refuse a prepared-prefix handoff.
         */
        default FineCspShellCursor stageNextShellAfterPreparedForward(int depth, int shellIndex,
                int[] selectedCandidates, int selectedDepth, int maximumSize, FineCspShellStage stage,
                FineCspWorkCharger work) {
            throw new IllegalStateException(
                    "C3 fine shell source cannot consume a prepared-prefix handoff");
        }

        default FineCspShellCursor nextShell(
                int depth, int shellIndex, int[] selectedCandidates,
                int selectedDepth, int maximumSize, FineCspWorkCharger work) {
            // The default returns the requested shell with no skipped shells and no staged count.
            return new FineCspShellCursor(shellIndex, 0);
        }

        default int shellSize(
                int depth, int shellIndex, int[] selectedCandidates,
                int selectedDepth, int maximumSize, FineCspWorkCharger work) {
            // The default treats every shell as holding the full maximumSize.
            return maximumSize;
        }

        int loadShell(int group, int physicalShellIndex, int[] primaryValuesByGroup,
                      int selectedSize, int[] destination, int[] validValueMask,
                      long[] failedValueConflicts, int valueCount, int limit, FineCspWorkCharger work);
    }

    /**
     * A shellIndex of -1 means no shell, and a stagedCount of -1 means nothing was staged. A
     * missing shell can never carry a staged count.
     */
    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        /**
         * This two-argument form always yields an unstaged cursor.
         */
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                    || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int candidate, int inheritedRank, int adjacentTotal);

        int size();

        int candidate(int index);

        void rank(int index, int inheritedRank, long edgeKey);
    }

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String stage);
    }

    @FunctionalInterface
    interface FineCspSelectedPairAllowed {
        boolean allowed(int firstGroup, int secondGroup);
    }

    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        FineCspResumeCause {
            // The mask may only name decisions before affectedDepth. For example, affectedDepth 3
            // allows bits within 0b111. Capping the depth at 62 keeps 1L << affectedDepth clear of
            // the sign bit.
            if (affectedDepth < 1 || affectedDepth > 62 || conflictMask <= 0L
                    || (conflictMask & ~((1L << affectedDepth) - 1L)) != 0L) {
                throw new IllegalArgumentException("invalid C3 fine CSP resume cause");
            }
        }
    }

    /**
     * Charges one work unit for every pair inspected. Returns the smallest later decision that
     * conflicts with an earlier one, together with the mask of the earlier decisions it
     * conflicts with, or null when every pair is allowed.
     */
    static FineCspResumeCause earliestInvalidSelectedPair(
            int selectedGroups,
            FineCspSelectedPairAllowed allowed,
            FineCspWorkCharger work
    ) {
        // Every pair is charged, with no early exit, so n decisions cost n(n-1)/2 units, for
        // example 1891 for 62. The pair order is fixed, so the result is deterministic.
        if (selectedGroups < 2 || selectedGroups > 62) {
            throw new IllegalArgumentException("C3 fine CSP selected pair scan needs 2..62 decisions");
        }
        Objects.requireNonNull(allowed, "C3 fine CSP selected pair authority");
        Objects.requireNonNull(work, "C3 fine CSP selected pair work authority");
        int affected = -1;
        long conflict = 0L;
        for (int first = 0; first < selectedGroups; first++) {
            for (int second = first + 1; second < selectedGroups; second++) {
                work.reserve(1L, "broad_cut_pair_cursor");
                if (allowed.allowed(first, second)) {
                    continue;
                }
                // A smaller conflicting later index replaces the current cause, and an equal one
                // adds another earlier bit. For example, if (0,3), (1,2) and (2,3) are disallowed,
                // the result is depth 2 with mask 0b10.
                if (affected < 0 || second < affected) {
                    affected = second;
                    conflict = 1L << first;
                } else if (second == affected) {
                    conflict |= 1L << first;
                }
            }
        }
        return affected < 0 ? null : new FineCspResumeCause(affected, conflict);
    }

    static long reachabilityComponentConflictMask(
            int candidateComponent, int representativeComponent, int selectedGroups) {
        if (selectedGroups < 1 || selectedGroups > 62) {
            throw new IllegalArgumentException("C3 fine component conflict needs 1..62 selected decisions");
        }
        // A negative label counts as unknown and never conflicts. A known mismatch always reports
        // bit 0, and selectedGroups is only range-checked.
        return candidateComponent >= 0 && representativeComponent >= 0
                && candidateComponent != representativeComponent ? 1L : 0L;
    }

    /**
     * The generation must be at least 1, so a valid key is never 0L. For example, generation 2
     * with label 5 gives 0x0000000200000005.
     */
    static long reachabilityComponentKey(int treeGeneration, int component) {
        if (treeGeneration < 1 || component < 0) {
            throw new IllegalArgumentException(
                    "C3 fine reachability handoff needs a positive generation and label");
        }
        // Generation in the high 32 bits, component label in the low 32 bits.
        return (((long) treeGeneration) << 32) | Integer.toUnsignedLong(component);
    }

    static boolean reachabilityComponentHandoffKnown(
            long preparedComponentKey, int treeGeneration, int candidateComponent) {
        // A zero key means no prepared handoff. The handoff is usable only when the key's
        // generation equals the current tree generation and both labels are non-negative.
        return preparedComponentKey != 0L
                && treeGeneration > 0
                && (int) (preparedComponentKey >>> 32) == treeGeneration
                && (int) preparedComponentKey >= 0
                && candidateComponent >= 0;
    }

    /**
     * Charges one work unit when both component labels are known, then compares them.
     */
    static long reachabilityComponentConflictMask(
            int candidateComponent, int representativeComponent, int selectedGroups,
            FineCspWorkCharger work) {
        Objects.requireNonNull(work, "C3 fine component work authority");
        // Work is charged only for the case where a comparison actually happens, matching the
        // two-known-labels condition in the overload above.
        if (candidateComponent >= 0 && representativeComponent >= 0) {
            work.reserve(1L, "reachability_component_compare");
        }
        return reachabilityComponentConflictMask(
                candidateComponent, representativeComponent, selectedGroups);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            // An accepted value always has a zero mask. acceptedValue returns one shared instance.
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

        private void closeExhaustedFrame(int depth) {
            requireDepth(depth);
            // Deeper frames are cleared first because their shells lie above this one in the pool.
            resetSuffix(depth + 1);
            selectedCandidates[depth] = -1;
            // Removing the selection at this depth invalidates the prefix of length depth + 1.
            selectedPrefixRevisions[depth + 1] = 0L;
            nextShellIndexes[depth] = -1;
            // The size must be zero before releaseEmptyShell, or the release throws.
            heapSizes[depth] = 0;
            releaseEmptyShell(depth);
            conflictUnions[depth] = 0L;
        }

        private void unwindTo(int depth) {
            requireDepth(depth);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            // The frame's own heap is kept so that its remaining candidates can still be popped.
            // Only the selection and the deeper frames are cleared.
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        /**
         * Resumes after a learned conflict rejected the value selected at the given depth: records the
         * conflict, which may only involve earlier depths, bumps the constraint generation and clears
         * that selection and every deeper frame.
         */
        void resumeAfterMonotoneConstraint(int deepestAffectedDepth, FineCspForwardCheck learnedConflict) {
            requireDepth(deepestAffectedDepth);
            Objects.requireNonNull(learnedConflict, "C3 fine CSP learned conflict");
            // A monotone resume is allowed only when the learned check wiped out the selected
            // value.
            if (!learnedConflict.wipeout()) {
                throw new IllegalArgumentException("C3 fine CSP monotone resume needs a rejected selected value");
            }
            // Bits 0 to depth-1 only, so the learned conflict may name only earlier depths. For
            // depth 3 the mask is 0b111, and a conflict on depth 3 or deeper is rejected.
            long allowed = (1L << deepestAffectedDepth) - 1L;
            if ((learnedConflict.conflictMask() & ~allowed) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP learned conflict escaped earlier depths");
            }
            addConflict(deepestAffectedDepth, learnedConflict.conflictMask());
            // addExact throws rather than wrapping, so the generation only ever increases.
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            monotoneResumes = Math.addExact(monotoneResumes, 1L);
            selectedCandidates[deepestAffectedDepth] = -1;
            resetSuffix(deepestAffectedDepth + 1);
            selectedPrefixRevisions[deepestAffectedDepth + 1] = 0L;
        }

        /**
         * Bumps the constraint generation and the reset epoch and clears every frame.
         */
        void hardReset() {
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            resetEpoch = Math.addExact(resetEpoch, 1L);
            hardResets = Math.addExact(hardResets, 1L);
            // Clears every frame but keeps the work counters and the pool's grown capacity.
            resetSuffix(0);
        }

        private void openFrame(int depth) {
            // A nextShellIndex of 0 marks a fresh open frame and -1 a closed one. Opening a frame
            // acquires no shell.
            nextShellIndexes[depth] = 0;
            heapSizes[depth] = 0;
            conflictUnions[depth] = 0L;
        }

        private void resetSuffix(int firstDepth) {
            // Runs from the deepest depth upward because shells are stacked by depth and each
            // release must pop the current top of the pool.
            for (int d = depthCount - 1; d >= firstDepth; d--) {
                selectedCandidates[d] = -1;
                selectedPrefixRevisions[d + 1] = 0L;
                nextShellIndexes[d] = -1;
                heapSizes[d] = 0;
                releaseEmptyShell(d);
                conflictUnions[d] = 0L;
            }
        }

        /** Reserves a contiguous block of pool slots on top of the pool for the depth's shell. */
        private int acquireShell(int depth, int slots) {
            // A depth holds at most one shell. An offset of -1 with 0 slots means it has none.
            if (this.heapOffsets[depth] >= 0 || this.heapSlots[depth] != 0) {
                throw new IllegalStateException("C3 fine CSP frame attempted two simultaneous shells");
            }
            int requiredTop;
            try {
                // Overflow of the pool top is reported as a performance blocker, not as an
                // ArithmeticException.
                requiredTop = Math.addExact(this.poolTop, slots);
            }
            catch (ArithmeticException exception) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
            }
            this.ensurePoolCapacity(requiredTop);
            int offset = this.poolTop;
            this.heapOffsets[depth] = offset;
            this.heapSlots[depth] = slots;
            this.poolTop = requiredTop;
            return offset;
        }

        /** Pops the depth's shell, which must be empty and on top of the pool. */
        private void releaseEmptyShell(int depth) {
            int offset = this.heapOffsets[depth];
            if (offset < 0) {
                return;
            }
            // A shell can only be popped when it holds no entries and ends exactly at poolTop. Any
            // other order of release would break the stack.
            if (this.heapSizes[depth] != 0 || offset + this.heapSlots[depth] != this.poolTop) {
                throw new IllegalStateException("C3 fine CSP shell pool escaped its depth stack");
            }
            this.poolTop = offset;
            this.heapOffsets[depth] = -1;
            this.heapSlots[depth] = 0;
        }

        private void ensurePoolCapacity(int requiredCapacity) {
            if (requiredCapacity <= this.heapCandidates.length) {
                return;
            }
            int grown;
            try {
                // The first growth is exact. Later growths add half the current length, at least
                // 1, so a length of 10 grows to max(required, 15).
                grown = this.heapCandidates.length == 0 ? requiredCapacity : Math.max(requiredCapacity, Math.addExact(this.heapCandidates.length, Math.max(1, this.heapCandidates.length >>> 1)));
            }
            catch (ArithmeticException exception) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
            }
            long newArrays;
            long requestedPeak;
            long newRetained;
            try {
                newArrays = DynamicRegionalPlanner.FineCspArena.shellArrayBytes(grown);
                // The peak counts the old arrays and the new arrays together, since both are live
                // while the copy runs. Afterwards only the fixed part and the new arrays are
                // retained.
                requestedPeak = Math.addExact(this.modeledBytes, newArrays);
                newRetained = Math.addExact(this.fixedModeledBytes, newArrays);
            }
            catch (ArithmeticException exception) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
            }
            // If geometric growth would exceed the byte cap, it falls back to exactly the required
            // capacity before giving up.
            if (requestedPeak > this.maximumModeledBytes && grown != requiredCapacity) {
                grown = requiredCapacity;
                try {
                    newArrays = DynamicRegionalPlanner.FineCspArena.shellArrayBytes(grown);
                    requestedPeak = Math.addExact(this.modeledBytes, newArrays);
                    newRetained = Math.addExact(this.fixedModeledBytes, newArrays);
                }
                catch (ArithmeticException exception) {
                    throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
                }
            }
            if (requestedPeak > this.maximumModeledBytes) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";retained_bytes=" + this.modeledBytes + ";allocation_bytes=" + newArrays + ";requested_peak_bytes=" + requestedPeak + ";byte_cap=" + this.maximumModeledBytes);
            }
            long oldArrays = Math.multiplyExact(this.heapCandidates.length, 3L);
            // Charges three units per slot for the new arrays and for the old ones, which covers
            // the allocation and the copy of all three parallel arrays.
            this.reserve(Math.addExact(Math.multiplyExact(grown, 3L), oldArrays), "shell_pool_growth_allocation_copy");
            int[] grownCandidates = Arrays.copyOf(this.heapCandidates, grown);
            int[] grownSecondary = Arrays.copyOf(this.heapSecondaryKeys, grown);
            long[] grownTies = Arrays.copyOf(this.heapStableTies, grown);
            this.heapCandidates = grownCandidates;
            this.heapSecondaryKeys = grownSecondary;
            this.heapStableTies = grownTies;
            this.modeledBytes = newRetained;
            this.maximumModeledPeakBytes = Math.max(this.maximumModeledPeakBytes, requestedPeak);
        }

        private static long shellArrayBytes(int slots) {
            // Each pool slot is modeled as two int arrays plus one long array.
            long intArrays = Math.multiplyExact(2L, DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(slots, 4));
            return Math.addExact(intArrays, DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(slots, 8));
        }

        private void siftDown(int depth, int parent) {
            int offset = this.heapOffsets[depth];
            int size = this.heapSizes[depth];
            while (true) {
                int child = parent * 2 + 1;
                if (child >= size) {
                    return;
                }
                int best = child;
                int right = child + 1;
                // The child that ranks first is chosen for promotion.
                if (right < size && this.compare(offset + right, offset + child) < 0) {
                    best = right;
                }
                if (this.compare(offset + best, offset + parent) >= 0) {
                    return;
                }
                this.swapHeapEntry(offset + best, offset + parent);
                parent = best;
            }
        }

        private int compare(int leftPosition, int rightPosition) {
            // Every comparison costs one unit of work, so a sift can throw a performance blocker
            // partway through.
            this.reserve(1L, "shell_heap_comparison");
            this.heapComparisons += 1L;
            // The arguments are reversed so that a larger secondary key ranks first. Ties fall to
            // the larger stable tie, then to the smaller candidate. A negative result means the
            // left entry ranks first, so the heap root is the best-ranked entry.
            int compared = Integer.compare(this.heapSecondaryKeys[rightPosition], this.heapSecondaryKeys[leftPosition]);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(this.heapStableTies[rightPosition], this.heapStableTies[leftPosition]);
            return compared != 0 ? compared : Integer.compare(this.heapCandidates[leftPosition], this.heapCandidates[rightPosition]);
        }

        private void swapHeapEntry(int leftPosition, int rightPosition) {
            int candidate = this.heapCandidates[leftPosition];
            this.heapCandidates[leftPosition] = this.heapCandidates[rightPosition];
            this.heapCandidates[rightPosition] = candidate;
            int secondary = this.heapSecondaryKeys[leftPosition];
            this.heapSecondaryKeys[leftPosition] = this.heapSecondaryKeys[rightPosition];
            this.heapSecondaryKeys[rightPosition] = secondary;
            long tie = this.heapStableTies[leftPosition];
            this.heapStableTies[leftPosition] = this.heapStableTies[rightPosition];
            this.heapStableTies[rightPosition] = tie;
        }

        private void copyHeapEntry(int sourcePosition, int targetPosition) {
            this.heapCandidates[targetPosition] = this.heapCandidates[sourcePosition];
            this.heapSecondaryKeys[targetPosition] = this.heapSecondaryKeys[sourcePosition];
            this.heapStableTies[targetPosition] = this.heapStableTies[sourcePosition];
        }

        @Override
        public void reserve(long additional, String phase) {
            if (additional < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP work");
            }
            // Compares against the remaining budget rather than work plus additional, so that the
            // check itself cannot overflow.
            if (additional > this.maximumWork - this.work) {
                // The attempted total saturates at Long.MAX_VALUE for the report.
                long attempted = additional > Long.MAX_VALUE - this.work ? Long.MAX_VALUE : this.work + additional;
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker(phase, attempted, this.maximumWork, ";shell_loads=" + this.shellLoads + ";candidate_pops=" + this.candidatePops + ";heap_comparisons=" + this.heapComparisons);
            }
            // The outer charger runs before local work is increased. If it throws, this arena's
            // work stays unchanged. Its phase is prefixed with "csp_".
            if (this.cumulativeWork != null) {
                this.cumulativeWork.reserve(additional, "csp_" + phase);
            }
            this.work += additional;
        }

        private void requireDepth(int depth) {
            if (depth < 0 || depth >= this.depthCount) {
                throw new IllegalArgumentException("C3 fine CSP depth escaped its arena");
            }
        }

        static long modeledBytes(int depthCount, int totalShellSlots) {
            if (depthCount < 1 || totalShellSlots < 0) {
                throw new IllegalArgumentException("invalid C3 fine CSP arena authority");
            }
            return Math.addExact(FineCspArena.modeledMetadataBytes(depthCount), FineCspArena.shellArrayBytes(totalShellSlots));
        }

        private static long modeledMetadataBytes(int depthCount) {
            long a4Depth = DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 4);
            long a8Depth = DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 8);
            // Six int-array terms and one long array of depthCount entries.
            long arrays = Math.addExact(Math.multiplyExact(6, a4Depth), a8Depth);
            // The prefix revisions need depthCount + 1 longs, one for each prefix length from 0
            // through depthCount.
            arrays = Math.addExact(arrays, DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(Math.addExact(depthCount, 1), 8));
            // Adds a fixed 512-byte base on top of the arrays.
            return Math.addExact(512L, arrays);
        }

        /**
         * Every budget failure surfaces as LOCAL_ENVELOPE_CERTIFICATION with -1.
         */
        private static DynamicRegionalPlanner.PlanningException performanceBlocker(String phase, long attemptedWork, long maximumWork, String detail) {
            return new DynamicRegionalPlanner.PlanningException(DynamicRegionalPlanner.FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, "C3_FINE_CSP_PERFORMANCE_BLOCKER:phase=" + phase + ";work=" + attemptedWork + ";work_bound=" + maximumWork + detail);
        }

        int depthCount() {
            return this.depthCount;
        }

        int selectedCandidate(int depth) {
            this.requireDepth(depth);
            return this.selectedCandidates[depth];
        }

        int nextShellIndex(int depth) {
            this.requireDepth(depth);
            return this.nextShellIndexes[depth];
        }

        int retainedHeapSize(int depth) {
            this.requireDepth(depth);
            return this.heapSizes[depth];
        }

        long modeledBytes() {
            return this.modeledBytes;
        }

        long maximumModeledBytes() {
            return this.maximumModeledBytes;
        }

        long maximumModeledPeakBytes() {
            return this.maximumModeledPeakBytes;
        }

        int poolCapacity() {
            return this.heapCandidates.length;
        }

        int poolTop() {
            return this.poolTop;
        }

        long work() {
            return this.work;
        }

        long shellLoads() {
            return this.shellLoads;
        }

        long candidatePops() {
            return this.candidatePops;
        }

        long heapComparisons() {
            return this.heapComparisons;
        }

        long monotoneResumes() {
            return this.monotoneResumes;
        }

        long hardResets() {
            return this.hardResets;
        }

        long constraintGeneration() {
            return this.constraintGeneration;
        }

        long resetEpoch() {
            return this.resetEpoch;
        }

        /**
         * Returns the published revision of the selected prefix of the given length without charging
         * work. The vector passed in must be the arena's own selection vector.
         */
        long selectedPrefixRevision(int[] selected, int selectedDepth) {
            // This is an identity check. A copy with equal contents is rejected.
            if (selected != this.selectedCandidates) {
                throw new IllegalArgumentException("C3 fine CSP revision escaped its selected-vector authority");
            }
            // depthCount itself is accepted, because it addresses the full-length prefix.
            if (selectedDepth < 0 || selectedDepth > this.depthCount) {
                throw new IllegalArgumentException("C3 fine CSP revision depth escaped its authority");
            }
            long revision = this.selectedPrefixRevisions[selectedDepth];
            // Zero means no revision has been published. Every unwind or reset clears the revision
            // to zero.
            if (revision < 1L) {
                throw new IllegalStateException("C3 fine CSP selected prefix has no published revision");
            }
            return revision;
        }

        int[] selectedCopy() {
            // Returns a copy so that callers cannot alter the arena's selections.
            return Arrays.copyOf(this.selectedCandidates, this.depthCount);
        }
    }

    /**
     * Upper bound on candidates in one trader group. It also keeps the three-group product within
     * a long: 1,286,400³ is about 2.13e18, below Long.MAX_VALUE (about 9.22e18).
     */
    private static final long MAX_LOCAL_PLACEMENT_CANDIDATES_PER_ENVELOPE = 1_286_400L;

    /**
     * Accepts one to three groups, each holding 1..MAX_LOCAL_PLACEMENT_CANDIDATES_PER_ENVELOPE
     * candidates, and returns the size of their Cartesian product. For example, {2, 3, 4} gives
     * 24. A null, empty or over-long array, or any count out of range, throws instead of returning
     * 0.
     */
    static long fineExactCombinationCount(int[] candidateCounts) {
        if (candidateCounts == null
                || candidateCounts.length < 1
                || candidateCounts.length > 3) {
            throw new IllegalArgumentException("invalid C3 fine exact candidate groups");
        }
        long combinations = 1L;
        for (int candidateCount : candidateCounts) {
            if (candidateCount < 1 || candidateCount > MAX_LOCAL_PLACEMENT_CANDIDATES_PER_ENVELOPE) {
                throw new IllegalArgumentException(
                        "C3 fine exact candidate group exceeds its bounded authority");
            }
            // With at most three groups inside the per-group bound, this cannot overflow.
            // multiplyExact still fails loudly if the bounds are ever widened.
            combinations = Math.multiplyExact(combinations, candidateCount);
        }
        return combinations;
    }

    /**
     * Returns the evaluation count after one more evaluation, and refuses to go past the bound.
     * With completed 9 and maximum 10 it returns 10. With completed 10 it throws, reporting
     * exact_evaluations=11.
     */
    static long nextFineExactEvaluation(long completedExactEvaluations, long maximumEvaluations) {
        if (completedExactEvaluations < 0L || maximumEvaluations < 1L) {
            throw new IllegalArgumentException("invalid C3 fine exact evaluation budget");
        }
        if (completedExactEvaluations >= maximumEvaluations) {
            throw new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                    -1,
                    "C3_FINE_EXACT_PERFORMANCE_BLOCKER:exact_evaluations="
                            + (completedExactEvaluations + 1L)
                            + ";bound="
                            + maximumEvaluations);
        }
        return completedExactEvaluations + 1L;
    }

    /**
     * Conflict-directed backjumping search over arena frames. Each call to nextSolution resumes
     * where the previous one stopped, so reported solutions come out one at a time without
     * repeats.
     */
    static final class FineCspSolver {
        private final FineCspArena arena;
        private final FineCspShellSource source;
        private final FineCspConstraint constraint;
        private int depth;
        private boolean solutionPending;
        private boolean exhausted;
        private int solutionLength;
        private long completeTuplesChecked;
        private long backjumps;

        FineCspSolver(FineCspArena arena, FineCspShellSource source, FineCspConstraint constraint) {
            this.arena = Objects.requireNonNull(arena, "C3 fine CSP arena");
            this.source = Objects.requireNonNull(source, "C3 fine CSP shell source");
            this.constraint = Objects.requireNonNull(constraint, "C3 fine CSP constraint");
        }

        /**
         * Returns a copy of the selected prefix for the next accepted solution, or null once the
         * search is exhausted. After it returns null, it keeps returning null until hardReset.
         */
        int[] nextSolution() {
            if (exhausted) {
                return null;
            }
            if (solutionPending) {
                // Reject the last reported solution's deepest value before searching on.
                depth = solutionLength - 1;
                arena.rejectSelectedValue(depth);
                solutionPending = false;
                solutionLength = 0;
            }
            // The depth up to which the selected prefix is known unchanged since the last terminal
            // rejection, or -1. It is handed to terminalAtRetainedPrefix and dropped whenever the
            // search leaves that prefix.
            int retainedTerminalPrefixDepth = -1;
            while (true) {
                if (retainedTerminalPrefixDepth >= 0 && depth < retainedTerminalPrefixDepth) {
                    retainedTerminalPrefixDepth = -1;
                }
                int candidate = arena.nextCandidate(depth, source);
                while (true) {
                    if (candidate < 0) {
                        long failure = arena.exhaustedConflict(depth);
                        arena.closeExhaustedFrame(depth);
                        // At depth 0, or with an empty conflict set, no earlier choice can be
                        // blamed, so no alternative remains anywhere.
                        if (depth != 0 && failure != 0L) {
                            // Backjump to the deepest depth named in the conflict set.
                            int target = 63 - Long.numberOfLeadingZeros(failure);
                            // The retained prefix survives a backjump only when the jump lands one
                            // level up and the prefix depth was the level just left or the landing
                            // level.
                            boolean retainedAdjacentPrefix = target == depth - 1
                                    && (retainedTerminalPrefixDepth == depth
                                            || retainedTerminalPrefixDepth == target);
                            // The highest blamed depth becomes the new frame, and it inherits the
                            // remaining blame. A failure mask of 0b0101 at depth 3 jumps to depth
                            // 0b0101's top bit, depth 2, and adds 0b0001 to depth 2's conflict
                            // set.
                            arena.addConflict(target, failure & ~(1L << target));
                            arena.unwindTo(target);
                            depth = target;
                            retainedTerminalPrefixDepth = retainedAdjacentPrefix ? target : -1;
                            backjumps += 1L;
                            break;
                        }
                        exhausted = true;
                        return null;
                    }
                    FineCspValueCheck valueCheck = Objects.requireNonNull(
                            constraint.checkValue(depth, candidate, arena.selectedCandidates, depth, arena),
                            "C3 fine CSP value check");
                    long conflicts = valueCheck.conflictMask();
                    validateConflictMask(conflicts, depth);
                    if (!valueCheck.accepted()) {
                        arena.addConflict(depth, conflicts);
                        break;
                    }
                    arena.select(depth, candidate);
                    int selectedDepth = depth + 1;
                    FineCspTerminalCheck terminal = Objects.requireNonNull(
                            constraint.terminalAtRetainedPrefix(
                                    arena.selectedCandidates,
                                    selectedDepth,
                                    retainedTerminalPrefixDepth,
                                    arena),
                            "C3 fine CSP terminal check");
                    long terminalConflict = terminal.conflictMask();
                    // Once the value is selected, the terminal mask may include the current depth,
                    // so it follows the forward rule rather than the value rule.
                    validateForwardConflictMask(terminalConflict, depth);
                    if (terminal.status() == FineCspTerminalStatus.ACCEPT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        retainedTerminalPrefixDepth = -1;
                        solutionPending = true;
                        solutionLength = selectedDepth;
                        // The copy keeps the caller's array independent of later arena changes.
                        // The pending flag makes the next call reject this solution's deepest
                        // value first.
                        return Arrays.copyOf(arena.selectedCandidates, selectedDepth);
                    }
                    if (terminal.status() == FineCspTerminalStatus.REJECT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        // A rejection that blames no depth cannot be escaped by changing any
                        // choice, so the whole search ends.
                        if (terminalConflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        long currentBit = 1L << depth;
                        // If the current depth is to blame, only its value is dropped and the next
                        // sibling is tried. The prefix below stays as it was, which is why it is
                        // retained.
                        if ((terminalConflict & currentBit) != 0L) {
                            arena.addConflict(depth, terminalConflict & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            retainedTerminalPrefixDepth = depth;
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(terminalConflict);
                        arena.addConflict(target, terminalConflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        retainedTerminalPrefixDepth = -1;
                        backjumps += 1L;
                        break;
                    }
                    // CONTINUE is only meaningful while deeper depths remain. At full length the
                    // constraint has to accept or reject.
                    if (selectedDepth >= arena.depthCount()) {
                        throw new IllegalStateException(
                                "C3 fine CSP terminal continued beyond its complete authority");
                    }
                    FineCspForwardCheck forwardCheck = Objects.requireNonNull(
                            constraint.forwardCheck(depth, arena.selectedCandidates, selectedDepth, arena),
                            "C3 fine CSP forward check");
                    long forward = forwardCheck.conflictMask();
                    validateForwardConflictMask(forward, depth);
                    if (forwardCheck.wipeout()) {
                        // A wipeout is blamed on both the forward conflict and whatever the
                        // terminal check already named.
                        forward |= terminalConflict;
                        if (forward == 0L) {
                            exhausted = true;
                            return null;
                        }
                        long currentBit = 1L << depth;
                        if ((forward & currentBit) != 0L) {
                            arena.addConflict(depth, forward & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(forward);
                        arena.addConflict(target, forward & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        retainedTerminalPrefixDepth = -1;
                        backjumps += 1L;
                        break;
                    }
                    // The child frame starts with the terminal conflict, so if the child runs out
                    // of values, the backjump still blames these depths.
                    arena.seedOpenFrameConflict(selectedDepth, terminalConflict);
                    depth++;
                    if (retainedTerminalPrefixDepth >= 0 && depth > retainedTerminalPrefixDepth + 1) {
                        retainedTerminalPrefixDepth = -1;
                    }
                    // When the forward check has already prepared the child stage, its first
                    // candidate is taken here directly, without going round the outer loop.
                    if (!forwardCheck.prefixPreparedForInitialChildStage()) {
                        break;
                    }
                    candidate = arena.nextCandidateAfterPreparedForward(depth, source);
                }
            }
        }

        /**
         * Only valid while a solution is pending, and only for a depth inside it whose value is
         * still selected. Any other call throws rather than silently rewinding.
         */
        void resumeAfterMonotoneConstraint(int deepestAffectedDepth, FineCspForwardCheck learnedConflict) {
            if (exhausted) {
                return;
            }
            if (!solutionPending
                    || deepestAffectedDepth >= solutionLength
                    || arena.selectedCandidate(deepestAffectedDepth) < 0) {
                throw new IllegalStateException("C3 fine CSP resume needs an affected pending solution value");
            }
            arena.resumeAfterMonotoneConstraint(deepestAffectedDepth, learnedConflict);
            depth = deepestAffectedDepth;
            solutionPending = false;
            solutionLength = 0;
        }

        /**
         * Clears the arena, the position and both counters, so the same solver can start over from
         * depth 0.
         */
        void hardReset() {
            arena.hardReset();
            depth = 0;
            solutionPending = false;
            solutionLength = 0;
            exhausted = false;
            completeTuplesChecked = 0L;
            backjumps = 0L;
        }

        private static void validateConflictMask(long conflicts, int depth) {
            // Only depths 0..depth-1 are allowed. At depth 3 that is 0b111; at depth 0 the mask
            // must be 0. A negative mask would mean bit 63.
            long allowed = (1L << depth) - 1L;
            if (conflicts < 0L || (conflicts & ~allowed) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP value conflict escaped earlier depths");
            }
        }

        private static void validateForwardConflictMask(long conflicts, int depth) {
            // Depths 0..depth are allowed. At depth 3 that is 0b1111.
            long allowed = (1L << (depth + 1)) - 1L;
            if (conflicts < 0L || (conflicts & ~allowed) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP forward conflict escaped selected depths");
            }
        }

        long completeTuplesChecked() {
            return completeTuplesChecked;
        }

        long backjumps() {
            return backjumps;
        }

        int solutionLength() {
            return solutionLength;
        }

        boolean hasPendingSolution() {
            return solutionPending;
        }

        boolean exhausted() {
            return exhausted;
        }
    }

    /**
     * Exhaustive visitor over the trader candidate product. exactChecked counts every combination
     * decided so far, whether it was pruned or fully evaluated.
     */
    private static final class FineExactSearch implements FineCartesianVisitor {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final List<Integer> traderOrdinals;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates;
        private final int[][] candidateOrders;
        private final C3Placement[] selectedTraders;
        private final int[] selectedCandidateIndexes;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private final long possibleCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private long exactChecked;
        private C3BandPlacement result;
        private int[] winningCandidateIndexes;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";

        private FineExactSearch(
                ZoneGrid input,
                List<UsableCell> coverageCells,
                long usableArea,
                C3LocalPlaceCatalog catalog,
                PlacementContext placements,
                int minimumTargetCount,
                int maximumTargetCount) {
            this.input = input;
            this.coverageCells = coverageCells;
            this.usableArea = usableArea;
            this.catalog = catalog;
            this.placements = placements;
            authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine candidate authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            traderTemplates = traderOrdinals.stream().map(catalog::template).toList();
            candidateOrders = new int[traderOrdinals.size()][];
            int[] candidateCounts = new int[candidateOrders.length];
            for (int index = 0; index < candidateOrders.length; index++) {
                candidateCounts[index] = authority.supportedCandidateCount(traderOrdinals.get(index));
            }
            // Computed before candidate orders are built, so an empty or oversized group fails
            // before any ordering work is done.
            possibleCombinations = fineExactCombinationCount(candidateCounts);
            for (int index = 0; index < candidateOrders.length; index++) {
                int ordinal = traderOrdinals.get(index);
                candidateOrders[index] = fineTraderCandidateOrder(
                        input,
                        authority,
                        ordinal,
                        catalog.coarseAnchor(ordinal));
            }
            selectedTraders = new C3Placement[traderOrdinals.size()];
            selectedCandidateIndexes = new int[traderOrdinals.size()];
            // -1 marks a trader depth with no candidate selected, which is what leave checks
            // against.
            Arrays.fill(selectedCandidateIndexes, -1);
            // Baseline for reporting this search's own cache hits as a difference.
            cacheHitsBeforeSearch = placements.cacheHits();
        }

        private C3BandPlacement search() {
            searchFineCartesianProduct(candidateOrders, MAXIMUM_FINE_EXACT_PREFIX_STATES, this);
            return result;
        }

        @Override
        public boolean enter(int traderIndex, int candidateIndex) {
            traderOrdinals.get(traderIndex);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(traderIndex);
            int x = authority.x(candidateIndex);
            int z = authority.z(candidateIndex);
            if (!placements.availableForFineTrader(template, x, z)
                    || !fineTraderSeparated(placements, template, x, z, selectedTraders, traderIndex)) {
                // A rejected trader prunes every combination below it. With group sizes {4, 5, 6},
                // a rejection at trader 0 counts 5 × 6 = 30 combinations as checked.
                classifyCombinations(suffixCombinationCount(traderIndex + 1));
                return false;
            }
            C3Placement placement = placements
                    .placeForCombinationSearch(template, authority, candidateIndex)
                    .orElse(null);
            if (placement == null) {
                lastFailure = placements.lastFailure();
                classifyCombinations(suffixCombinationCount(traderIndex + 1));
                return false;
            }
            selectedTraders[traderIndex] = placement;
            selectedCandidateIndexes[traderIndex] = candidateIndex;
            return true;
        }

        @Override
        public void leave(int traderIndex, int candidateIndex) {
            // Enter and leave calls must nest. A mismatch means the visitor state no longer
            // matches the traversal.
            if (selectedCandidateIndexes[traderIndex] != candidateIndex) {
                throw new IllegalStateException("C3 fine Cartesian backtrack differs from its selected candidate");
            }
            selectedTraders[traderIndex] = null;
            selectedCandidateIndexes[traderIndex] = -1;
        }

        @Override
        public boolean complete() {
            // Exactly one combination is classified per complete tuple, whether or not it
            // succeeds.
            classifyCombinations(1L);
            try {
                result = completeFineC3BandPlacement(
                        input,
                        coverageCells,
                        usableArea,
                        catalog,
                        placements,
                        traderOrdinals,
                        Arrays.asList(selectedTraders),
                        authority,
                        minimumTargetCount,
                        maximumTargetCount);
                // Copied because leave resets selectedCandidateIndexes while the traversal
                // unwinds.
                winningCandidateIndexes = Arrays.copyOf(selectedCandidateIndexes, selectedCandidateIndexes.length);
                return true;
            } catch (PlanningException failure) {
                // Performance blockers end the whole search. Any other planning failure is
                // recorded and the next combination is tried.
                rethrowFineExactPerformanceBlocker(failure);
                lastExactFailure = failure;
                lastFailure = failure.code() + ":" + failure.getMessage();
                return false;
            }
        }

        /**
         * Counts use the built candidate orders. classifyCombinations throws if they ever add up
         * to more than possibleCombinations, which comes from the authority's supported counts.
         */
        private long suffixCombinationCount(int firstGroup) {
            long result = 1L;
            for (int group = firstGroup; group < candidateOrders.length; group++) {
                result = Math.multiplyExact(result, candidateOrders[group].length);
            }
            return result;
        }

        /**
         * Only callable after complete has succeeded.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int targetCount) {
            if (result == null || winningCandidateIndexes == null) {
                throw new IllegalStateException("fine trader search has no selection");
            }
            ArrayList<String> selectedIds = new ArrayList<>(traderOrdinals.size());
            ArrayList<Integer> counts = new ArrayList<>(traderOrdinals.size());
            for (int group = 0; group < traderOrdinals.size(); group++) {
                int candidateIndex = winningCandidateIndexes[group];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(group);
                selectedIds.add(exactTraderCandidateId(
                        input,
                        template,
                        new RegionalSettlementPlan.Point(authority.x(candidateIndex), authority.z(candidateIndex))));
                counts.add(candidateOrders[group].length);
            }
            long fullCandidates = counts.stream().mapToLong(Integer::longValue).sum();
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(
                    List.of(),
                    traderOrdinals.size(),
                    counts,
                    fullCandidates,
                    0L,
                    0L,
                    possibleCombinations,
                    possibleCombinations,
                    0L,
                    exactChecked,
                    placements.cacheHits() - cacheHitsBeforeSearch,
                    false,
                    true,
                    false,
                    System.nanoTime() - startedNanos,
                    -1L,
                    "none");
            return new TraderCombinationSelectionEvidence(
                    input.worldSeed(),
                    input.zone(),
                    targetCount,
                    traderOrdinals.size(),
                    selectedIds,
                    C3TraderCombinationSearch.selectionFingerprint(selectedIds),
                    diagnostics);
        }

        private String lastFailure() {
            return lastFailure;
        }

        private void classifyCombinations(long classified) {
            exactChecked = Math.addExact(exactChecked, classified);
            if (exactChecked > possibleCombinations) {
                throw new IllegalStateException("C3 fine exact classification exceeded its Cartesian authority");
            }
        }

        /**
         * Keeps the code and distance evidence of the last exact failure when there is one.
         * Otherwise it falls back to LOCAL_ENVELOPE_CERTIFICATION.
         */
        private PlanningException exhaustedFailure() {
            String detail = "C3_FINE_EXACT_TRADER_COMBINATION_EXHAUSTED:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";detail=" + lastFailure;
            if (lastExactFailure == null) {
                return new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, detail);
            }
            return new PlanningException(
                    lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    detail + ";last_exact_failure=" + lastExactFailure.getMessage());
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidateIndex);

        int candidateZ(int candidateIndex);

        void requireExactPlacement(int[] selected, int selectedPrefixLength);

        long selectedPrefixRevision(int[] selected, int selectedPrefixLength);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        @Override
        public List<UsableCell> coverageCells() {
            return coverageCells;
        }

        @Override
        public LocalPlaceEnvelope envelopeAtDepth(int depth) {
            // The depth is mapped to its ordinal through the decision schedule before the template
            // is looked up.
            return catalog.template(ordinalByDepth[depth]).envelope();
        }

        @Override
        public int candidateX(int candidate) {
            return authority.x(candidate);
        }

        @Override
        public int candidateZ(int candidate) {
            return authority.z(candidate);
        }

        private FineCspProductionSearch(ZoneGrid input, List<UsableCell> coverageCells, long usableArea,
                C3LocalPlaceCatalog catalog, PlacementContext placements, int minimumTargetCount,
                int maximumTargetCount) {
            this.input = Objects.requireNonNull(input, "C3 fine CSP input");
            // List.copyOf rejects a null list or null elements and keeps an unmodifiable copy, so
            // later changes to the caller's list are not seen.
            this.coverageCells = List.copyOf(coverageCells);
            this.usableArea = usableArea;
            this.catalog = Objects.requireNonNull(catalog, "C3 fine CSP catalog");
            this.placements = Objects.requireNonNull(placements, "C3 fine CSP placements");
            // The candidate authority is fetched once and must not be null.
            authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine CSP authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            activeMinimumTargetCount = minimumTargetCount;
            activeMaximumTargetCount = maximumTargetCount;
            traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            // Every trader ordinal must lie below the band minimum, so traders are part of every
            // accepted count and can be scheduled at the first depths.
            if (traderOrdinals.stream().anyMatch(traderOrdinal -> traderOrdinal >= minimumTargetCount)) {
                throw new IllegalArgumentException("C3 fine CSP band minimum must contain every frozen trader variable");
            }
            traderCandidateOrders = new int[traderOrdinals.size()][];
            int[] traderCounts = new int[traderCandidateOrders.length];
            for (int trader = 0; trader < traderCandidateOrders.length; trader++) {
                int ordinal = traderOrdinals.get(trader);
                traderCounts[trader] = authority.supportedCandidateCount(ordinal);
            }
            // Product of the per-trader supported counts; counts 3 and 4 give 12 combinations.
            possibleTraderCombinations = DynamicRegionalPlanner.fineExactCombinationCount(traderCounts);
            ordinalByDepth = new int[maximumTargetCount];
            depthByOrdinal = new int[maximumTargetCount];
            traderIndexByDepth = new int[maximumTargetCount];
            // -1 marks an ordinal with no depth yet and a depth that holds no trader.
            Arrays.fill(depthByOrdinal, -1);
            Arrays.fill(traderIndexByDepth, -1);
            rankingPrefixCandidates = new int[maximumTargetCount];
            rankingPrefixEnvelopes = new LocalPlaceEnvelope.PlacedEnvelope[maximumTargetCount];
            Arrays.fill(rankingPrefixCandidates, -1);
            exactPlacementCandidates = new int[maximumTargetCount];
            exactPlacements = new C3Placement[maximumTargetCount];
            Arrays.fill(exactPlacementCandidates, -1);
            // Traders are decided first, then the remaining ordinals in ascending order.
            int depth = 0;
            for (int trader = 0; trader < traderOrdinals.size(); trader++) {
                int ordinal = traderOrdinals.get(trader);
                ordinalByDepth[depth] = ordinal;
                depthByOrdinal[ordinal] = depth;
                traderIndexByDepth[depth] = trader;
                depth++;
            }
            for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
                if (depthByOrdinal[ordinal] < 0) {
                    ordinalByDepth[depth] = ordinal;
                    depthByOrdinal[ordinal] = depth++;
                }
            }
            // Each ordinal must receive exactly one depth; any other count means the trader list
            // and the ascending fill did not cover the ordinals between them.
            if (depth != maximumTargetCount) {
                throw new IllegalStateException("C3 fine CSP decision schedule is incomplete");
            }
            int[] maximumShellSizes = new int[maximumTargetCount];
            for (int decision = 0; decision < maximumTargetCount; decision++) {
                // Trader depths get one-candidate shells; other depths get twice the supported row
                // count, never below 1. An overflow here throws ArithmeticException directly,
                // since it is outside the preflight conversion below.
                maximumShellSizes[decision] = traderIndexByDepth[decision] >= 0 ? 1
                        : Math.max(1, Math.multiplyExact(authority.supportedRowCount(ordinalByDepth[decision]), 2));
            }
            // Cache hits are captured before any search work runs.
            cacheHitsBeforeSearch = placements.cacheHits();
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            // The reachability handoff array is charged one unit per depth before it is allocated.
            sharedWork.recordCspWork(maximumTargetCount, "csp_reachability_handoff_allocation");
            stagedReachabilityKeys = new long[maximumTargetCount];
            long productionStateModeledBytes = 2048L;
            long geometryDomainModeledBytes = 0L;
            long coverageMemoModeledBytes = 0L;
            long geometryEmptyGroupModeledBytes = 0L;
            long pairNogoodEndpointGuardModeledBytes = 0L;
            boolean geometryDirectIndexEnabled = false;
            // Optional accelerations are admitted only while the conservative peak stays within the byte cap.
            try {
                long depthArrayBytes = FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 4);
                // Required state: seven int arrays and one long array sized by depth, the trader
                // count array, 96 bytes per depth and one int array per trader candidate order.
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.multiplyExact(7L, depthArrayBytes));
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 8));
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        FinePrimaryDistanceCache.primitiveArrayBytes(traderCandidateOrders.length, 4));
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.multiplyExact(96L, maximumTargetCount));
                for (int traderCount : traderCounts) {
                    productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                            FinePrimaryDistanceCache.primitiveArrayBytes(traderCount, 4));
                }
                // Sum of every depth's maximum shell size; the peak counts two shell arrays of
                // this many slots.
                int maximumLiveShellSlots = 0;
                for (int maximumShellSize : maximumShellSizes) {
                    maximumLiveShellSlots = Math.addExact(maximumLiveShellSlots, maximumShellSize);
                }
                try {
                    long requestedGeometryBytes = FineStaticGeometryDomains.modeledBytes(maximumTargetCount,
                            authority.candidateCount());
                    long stateWithGeometry = Math.addExact(productionStateModeledBytes, requestedGeometryBytes);
                    long conservativePeakWithGeometry = Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount),
                            stateWithGeometry),
                            Math.multiplyExact(2L, FineCspArena.shellArrayBytes(maximumLiveShellSlots)));
                    // Geometry domains are kept only if the peak with them, including two live
                    // shell arrays, stays within the 8388608-byte cap; otherwise they are left out
                    // and the search runs without them.
                    if (conservativePeakWithGeometry <= MAXIMUM_FINE_CSP_ARENA_MODELED_BYTES) {
                        geometryDomainModeledBytes = requestedGeometryBytes;
                        productionStateModeledBytes = stateWithGeometry;
                    }
                } catch (ArithmeticException optionalGeometryOverflow) {
                    geometryDomainModeledBytes = 0L;
                }
                long requestedCoverageMemoBytes = 0L;
                try {
                    requestedCoverageMemoBytes = FineCoveragePrefixMemo.modeledBytes(maximumTargetCount,
                            this.coverageCells.size());
                } catch (ArithmeticException optionalMemoOverflow) {
                    // An overflowing memo size is treated as a request for no memo.
                    requestedCoverageMemoBytes = 0L;
                }
                long conservativePeakBeforeOptionalAcceleration = Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount),
                        productionStateModeledBytes),
                        Math.multiplyExact(2L, FineCspArena.shellArrayBytes(maximumLiveShellSlots)));
                // The spare budget is the cap minus the peak, or zero when the peak already
                // exceeds it; a peak of 6,000,000 leaves 2,388,608 bytes for optional structures.
                long remainingOptionalBytes = conservativePeakBeforeOptionalAcceleration <= MAXIMUM_FINE_CSP_ARENA_MODELED_BYTES
                        ? Math.subtractExact(MAXIMUM_FINE_CSP_ARENA_MODELED_BYTES, conservativePeakBeforeOptionalAcceleration) : 0L;
                FineStaticGeometryDomains.OptionalMemoryPlan optionalMemory = FineStaticGeometryDomains.optionalMemoryPlan(authority,
                        remainingOptionalBytes, requestedCoverageMemoBytes, geometryDomainModeledBytes != 0L,
                        sharedWork::recordCspWork);
                coverageMemoModeledBytes = optionalMemory.coverageMemoBytes();
                long directIndexBytes = optionalMemory.directIndexBytes();
                if (directIndexBytes != 0L) {
                    // Direct index bytes are folded into the geometry total, so the geometry
                    // domains are built whenever either part was admitted.
                    geometryDomainModeledBytes = Math.addExact(geometryDomainModeledBytes, directIndexBytes);
                    geometryDirectIndexEnabled = true;
                }
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.addExact(coverageMemoModeledBytes, directIndexBytes));
                // The pair guard and empty-group memo only get what is left after the coverage
                // memo and direct index, so those two take priority for the spare bytes.
                long remainingAfterPreferred = Math.subtractExact(Math.subtractExact(remainingOptionalBytes,
                        coverageMemoModeledBytes), directIndexBytes);
                FinePairNogoodEndpointGuard.OptionalMemoryPlan pairGuardPlan = FinePairNogoodEndpointGuard.optionalMemoryPlan(maximumTargetCount,
                        authority.candidateCount(), remainingAfterPreferred, geometryDomainModeledBytes != 0L);
                pairNogoodEndpointGuardModeledBytes = pairGuardPlan.endpointGuardBytes();
                geometryEmptyGroupModeledBytes = pairGuardPlan.emptyGroupBytes();
                productionStateModeledBytes = Math.addExact(productionStateModeledBytes,
                        Math.addExact(pairNogoodEndpointGuardModeledBytes, geometryEmptyGroupModeledBytes));
            } catch (ArithmeticException overflow) {
                // Overflow in the required sizing cannot be absorbed, so it becomes an arena
                // preflight performance blocker marked as overflow.
                throw FineCspArena.performanceBlocker("arena_preflight", 0L, 64000000L,
                        ";modeled_bytes=overflow;byte_cap=8388608");
            }
            arena = new FineCspArena(maximumShellSizes, productionStateModeledBytes, MAXIMUM_FINE_CSP_ARENA_MODELED_BYTES, 64000000L,
                    sharedWork::recordCspWork);
            // A zero modeled size means the structure was not admitted and the field stays null,
            // so every use must allow for null. These are built after the arena because they take
            // their memory from it.
            if (geometryDomainModeledBytes == 0L) {
                geometryDomains = null;
            } else {
                geometryDomains = new FineStaticGeometryDomains(authority, placements.fineForbiddenDeltas,
                        ordinalByDepth, traderIndexByDepth, catalog, arena, geometryDirectIndexEnabled);
            }
            if (geometryEmptyGroupModeledBytes == 0L) {
                geometryEmptyGroups = null;
            } else {
                geometryEmptyGroups = new FineGeometryEmptyGroupMemo(maximumTargetCount, authority.candidateCount(),
                        arena);
            }
            if (pairNogoodEndpointGuardModeledBytes == 0L) {
                pairNogoodEndpointGuard = null;
            } else {
                pairNogoodEndpointGuard = new FinePairNogoodEndpointGuard(maximumTargetCount,
                        authority.candidateCount(), placements.routePairNogoods.size(), arena);
            }
            if (coverageMemoModeledBytes == 0L) {
                coverageMemo = null;
                coverageFailureCandidates = null;
            } else {
                // Entries charged are depth times cells, depth times memo words, plus five per
                // depth; with 4 depths, 100 cells and a word count of 2 that is 400 + 8 + 20 =
                // 428.
                long allocationEntries = Math.addExact(Math.addExact(Math.multiplyExact((long) maximumTargetCount,
                        this.coverageCells.size()),
                        Math.multiplyExact((long) maximumTargetCount,
                        FineCoveragePrefixMemo.wordCount(this.coverageCells.size()))),
                        Math.multiplyExact(5L, maximumTargetCount));
                sharedWork.recordCspWork(allocationEntries, "csp_coverage_memo_allocation");
                coverageMemo = new FineCoveragePrefixMemo(maximumTargetCount, this.coverageCells.size());
                // -1 marks a depth with no recorded coverage failure.
                coverageFailureCandidates = new int[maximumTargetCount];
                Arrays.fill(coverageFailureCandidates, -1);
            }
            // Trader candidate orders are built after the memory plan; their sizes were already
            // counted from traderCounts.
            for (int trader = 0; trader < traderCandidateOrders.length; trader++) {
                int ordinal = traderOrdinals.get(trader);
                traderCandidateOrders[trader] = DynamicRegionalPlanner.fineTraderCandidateOrder(input, authority,
                        ordinal, catalog.coarseAnchor(ordinal), sharedWork::recordCspWork);
            }
            FineCspShellSource productionShells = new FineCspShellSource() {
                @Override
                public FineCspShellCursor stageNextShell(int depth, int shellIndex, int[] selectedCandidates,
                        int selectedDepth, int maximumSize, FineCspShellStage stage, FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.stageNextSupportedShell(depth, shellIndex, selectedCandidates,
                            selectedDepth, maximumSize, stage, work);
                }

                @Override
                public FineCspShellCursor stageNextShellAfterPreparedForward(int depth, int shellIndex,
                        int[] selectedCandidates, int selectedDepth, int maximumSize, FineCspShellStage stage,
                        FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.stageNextSupportedShellAfterPreparedForward(depth, shellIndex,
                            selectedCandidates, selectedDepth, maximumSize, stage, work);
                }

                @Override
                public FineCspShellCursor nextShell(int depth, int shellIndex, int[] selectedCandidates,
                        int selectedDepth, int maximumSize, FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.nextSupportedShell(depth, shellIndex, selectedCandidates,
                            selectedDepth, maximumSize, work);
                }

                @Override
                public int shellSize(int depth, int shellIndex, int[] selectedCandidates, int selectedDepth,
                        int maximumSize, FineCspWorkCharger work) {
                    // Shell size depends only on depth, shell index and the maximum, not on the
                    // selected prefix.
                    return FineCspProductionSearch.this.productionShellSize(depth, shellIndex, maximumSize);
                }

                @Override
                public int loadShell(int depth, int shellIndex, int[] selectedCandidates, int selectedDepth,
                        int[] candidates, int[] secondaryKeys, long[] stableTies, int offset, int capacity,
                        FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.loadShell(depth, shellIndex, selectedCandidates, selectedDepth,
                            candidates, secondaryKeys, stableTies, offset, capacity, work);
                }
            };
            solver = new FineCspSolver(arena, productionShells, new FineCspConstraint() {
                @Override
                public FineCspValueCheck checkValue(int decisionDepth, int candidate, int[] selectedCandidates,
                        int selectedDepth, FineCspWorkCharger work) {
                    // The reachability key staged for this depth is passed along with the value.
                    FineCspValueCheck cheap = FineCspProductionSearch.this.pureValueCheck(decisionDepth, candidate,
                            selectedCandidates, selectedDepth, true,
                            FineCspProductionSearch.this.stagedReachabilityKeys[decisionDepth], work);
                    // A rejected value returns before the cache is touched, so the placement
                    // cached for this depth stays as it was.
                    if (!cheap.accepted()) {
                        return cheap;
                    }
                    // A newly accepted value invalidates any exact placement cached for this depth.
                    FineCspProductionSearch.this.exactPlacementCandidates[decisionDepth] = -1;
                    FineCspProductionSearch.this.exactPlacements[decisionDepth] = null;
                    return FineCspValueCheck.acceptedValue();
                }

                @Override
                public FineCspForwardCheck forwardCheck(int decisionDepth, int[] selectedCandidates, int selectedDepth,
                        FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.forwardCheckDomains(selectedCandidates, selectedDepth, work);
                }

                @Override
                public FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int selectedDepth,
                        FineCspWorkCharger work) {
                    // -1 marks a terminal check with no retained prefix.
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, selectedDepth, -1, work);
                }

                @Override
                public FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int selectedDepth,
                        int retainedPrefixDepth, FineCspWorkCharger work) {
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, selectedDepth,
                            retainedPrefixDepth, work);
                }
            });
        }

        /**
         * One reused visitor per search. begin() and finish() bracket each group, and abort()
         * resets it on failure.
         */
        private final class FineStagedGroupSink implements FinePrimaryGroupCandidateSink {
            private boolean active;
            private int depth;
            private int shell;
            private int physicalSize;
            private int[] selectedCandidates;
            private int selectedDepth;
            private boolean geometryDomainPrepared;
            private FineCspShellStage stage;
            private FineCspWorkCharger work;
            private long geometryConflictUnion;
            private boolean geometryGroupChecked;
            private boolean geometryGroupClear;

            private void begin(
                    int depth,
                    int shell,
                    int checkedPhysicalSize,
                    int[] selectedCandidates,
                    int selectedDepth,
                    boolean geometryDomainPrepared,
                    FineCspShellStage stage,
                    FineCspWorkCharger work) {
                // The sink is a single reused instance. A second begin() before finish() or
                // abort() would mix two groups' state, so it is rejected.
                if (this.active) {
                    throw new IllegalStateException("C3 fine staged group visitor overlapped");
                }
                this.active = true;
                this.depth = depth;
                this.shell = shell;
                this.physicalSize = checkedPhysicalSize;
                this.selectedCandidates = selectedCandidates;
                this.selectedDepth = selectedDepth;
                this.geometryDomainPrepared = geometryDomainPrepared;
                this.stage = stage;
                this.work = work;
                this.geometryConflictUnion = 0L;
                this.geometryGroupChecked = false;
                this.geometryGroupClear = false;
            }

            @Override
            public void accept(int candidate) {
                if (!this.active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                long conflicts;
                // Without a prepared geometry domain, every candidate is tested directly against
                // the selected prefix, with no group shortcut.
                if (!this.geometryDomainPrepared) {
                    conflicts = fineGeometryConflictMask(
                            this.depth,
                            candidate,
                            this.selectedCandidates,
                            this.selectedDepth,
                            this.work);
                } else if (this.geometryGroupClear) {
                    conflicts = 0L;
                } else if (!this.geometryGroupChecked) {
                    conflicts = geometryDomains.conflictCauseOrClearGroup(
                            this.depth,
                            candidate,
                            this.work);
                    this.geometryGroupChecked = true;
                    // A result of -1L means the whole group is free of geometry conflicts. Every
                    // later candidate in the same group then skips the check entirely. Only the
                    // first candidate of a group pays for this group-level test.
                    if (conflicts == -1L) {
                        this.geometryGroupClear = true;
                        conflicts = 0L;
                    }
                } else {
                    // After a group test that did not clear the group, each remaining candidate is
                    // checked on its own against the prepared domain.
                    conflicts = geometryDomainConflict(this.depth, candidate, this.work);
                }
                // A conflicting candidate is recorded in the arena and in the union returned by
                // finish(), and is never staged.
                if (conflicts != 0L) {
                    arena.addConflict(this.depth, conflicts);
                    this.geometryConflictUnion |= conflicts;
                    return;
                }
                this.stage.append(this.shell, this.physicalSize, candidate);
            }

            private long finish() {
                if (!this.active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                // The union is read before clear() resets it to zero.
                long conflicts = this.geometryConflictUnion;
                clear();
                return conflicts;
            }

            private void abort() {
                if (this.active) {
                    clear();
                }
            }

            private void clear() {
                this.active = false;
                this.selectedCandidates = null;
                this.stage = null;
                this.work = null;
                this.geometryConflictUnion = 0L;
                this.geometryGroupChecked = false;
                this.geometryGroupClear = false;
            }
        }

        private FineCspShellCursor stageNextSupportedShell(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspShellStage stage,
                FineCspWorkCharger work) {
            // The key for this depth is reset before staging. An earlier shell's reachability key
            // then cannot survive a call that stages nothing or runs without the reachability
            // filter.
            this.stagedReachabilityKeys[depth] = 0L;
            // Prefix preparation is attempted only when geometry domains exist. If it returns
            // false, candidates fall back to per-candidate conflict masks.
            boolean geometryDomainPrepared = this.geometryDomains != null
                    && this.geometryDomains.preparePrefix(
                    selectedCandidates,
                    selectedDepth,
                    this.arena.selectedPrefixRevision(selectedCandidates, selectedDepth),
                    work);
            return stageNextSupportedShellAfterGeometryPreparation(
                    depth,
                    shellIndex,
                    selectedCandidates,
                    selectedDepth,
                    checkedPhysicalSize,
                    stage,
                    work,
                    geometryDomainPrepared);
        }

        private FineCspShellCursor stageNextSupportedShellAfterPreparedForward(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspShellStage stage,
                FineCspWorkCharger work) {
            // Same reset as in stageNextSupportedShell, for the same reason.
            this.stagedReachabilityKeys[depth] = 0L;
            if (this.geometryDomains == null) {
                throw new IllegalStateException(
                        "C3 fine prepared-prefix handoff lost its geometry authority");
            }
            // This entry skips preparePrefix. It requires that a successful forward step has
            // already prepared the geometry domains for exactly selectedDepth.
            this.geometryDomains.requirePreparedPrefixFromSuccessfulForward(selectedDepth);
            return stageNextSupportedShellAfterGeometryPreparation(
                    depth,
                    shellIndex,
                    selectedCandidates,
                    selectedDepth,
                    checkedPhysicalSize,
                    stage,
                    work,
                    true);
        }

        private FineCspShellCursor stageNextSupportedShellAfterGeometryPreparation(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspShellStage stage,
                FineCspWorkCharger work,
                boolean geometryDomainPrepared) {
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int requiredReachabilityLabel = selectedReachabilityComponentLabel(
                    selectedCandidates,
                    selectedDepth,
                    reachabilityGeneration);
            // A negative label means the prefix imposes no reachability component, so no candidate
            // is filtered by reachability.
            boolean filterReachability = requiredReachabilityLabel >= 0;
            int traderIndex = this.traderIndexByDepth[depth];
            int skipped = 0;
            if (traderIndex >= 0) {
                int[] sequence = this.traderCandidateOrders[traderIndex];
                for (int shell = shellIndex; shell < sequence.length; shell++) {
                    int candidate = sequence[shell];
                    if (filterReachability && !placements.fineReachabilityComponentOrUnknown(
                            catalog.template(this.ordinalByDepth[depth]),
                            candidate,
                            reachabilityGeneration,
                            requiredReachabilityLabel)) {
                        // A reachability rejection is recorded as conflict mask 1L.
                        this.arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    long conflicts = geometryDomainPrepared
                            ? this.geometryDomains.conflictCauseForTraderStage(depth, candidate, work)
                            : fineGeometryConflictMask(
                            depth,
                            candidate,
                            selectedCandidates,
                            selectedDepth,
                            work);
                    if (conflicts == 0L) {
                        stage.append(shell, 1, candidate);
                        // A trader shell stages exactly one candidate, so it is ranked with zero
                        // keys and no distance work.
                        stage.rank(0, 0, 0L);
                        if (filterReachability) {
                            this.stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                    reachabilityGeneration,
                                    requiredReachabilityLabel);
                        }
                        return new FineCspShellCursor(shell, skipped, 1);
                    }
                    this.arena.addConflict(depth, conflicts);
                    skipped = Math.incrementExact(skipped);
                }
                // Shell index -1 signals that the trader sequence is exhausted. The two-argument
                // cursor sets stagedCount to -1.
                return new FineCspShellCursor(-1, skipped);
            }

            int ordinal = this.ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(this.authority, ordinal, this.catalog.coarseAnchor(ordinal), sharedWork);
            // A missing directory aborts the search with a performance blocker; there is no
            // uncached scan.
            if (directory == null) {
                throw FineCspArena.performanceBlocker(
                        "persistent_directory_preflight",
                        this.arena.work(),
                        64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            int shell = shellIndex;
            while (true) {
                long prepared = directory.prepareGroupForProductionVisitAndReplay(
                        shell,
                        checkedPhysicalSize,
                        sharedWork,
                        this.geometryEmptyGroups,
                        depth,
                        this.arena,
                        selectedCandidates,
                        selectedDepth,
                        work);
                // The directory packs two values into one long: the low 32 bits are the group size
                // and the high 32 bits carry extra state. A negative size ends the shell walk. The
                // single exception is exactly -2L, which skips this shell and moves on to the
                // next.
                int size = (int) prepared;
                if (size < 0) {
                    if (prepared != -2L) {
                        return new FineCspShellCursor(-1, skipped);
                    }
                    skipped = Math.incrementExact(skipped);
                    shell = Math.incrementExact(shell);
                    continue;
                }
                int retained;
                long conflictUnion;
                // A non-negative size with the whole long negative marks a group that was already
                // prepared. It is visited through the prepared path. A non-negative long is a
                // fresh group, whose reserve sits in the high half.
                if (prepared < 0L) {
                    this.stagedGroupSink.begin(
                            depth,
                            shell,
                            size,
                            selectedCandidates,
                            selectedDepth,
                            geometryDomainPrepared,
                            stage,
                            work);
                    try {
                        if (filterReachability) {
                            retained = directory.visitPreparedComponentProductionGroup(
                                    shell,
                                    size,
                                    sharedWork,
                                    placements.fineReachabilityLabels,
                                    reachabilityGeneration,
                                    requiredReachabilityLabel,
                                    this.stagedGroupSink);
                        } else {
                            retained = directory.visitPreparedPublishedRawProductionGroup(
                                    shell,
                                    size,
                                    sharedWork,
                                    this.stagedGroupSink);
                        }
                        conflictUnion = this.stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        // abort() resets the sink before the exception is rethrown. Without it,
                        // the next begin() would fail as an overlap.
                        this.stagedGroupSink.abort();
                        throw failure;
                    }
                } else if (filterReachability) {
                    this.stagedGroupSink.begin(
                            depth,
                            shell,
                            size,
                            selectedCandidates,
                            selectedDepth,
                            geometryDomainPrepared,
                            stage,
                            work);
                    try {
                        retained = directory.visitPreparedComponentProductionGroup(
                                shell,
                                size,
                                sharedWork,
                                placements.fineReachabilityLabels,
                                reachabilityGeneration,
                                requiredReachabilityLabel,
                                this.stagedGroupSink);
                        conflictUnion = this.stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        this.stagedGroupSink.abort();
                        throw failure;
                    }
                } else {
                    this.stagedGroupSink.begin(
                            depth,
                            shell,
                            size,
                            selectedCandidates,
                            selectedDepth,
                            geometryDomainPrepared,
                            stage,
                            work);
                    try {
                        // Arithmetic shift of the high half. This branch is reached only when
                        // prepared is non-negative, so freshReserve is never negative here.
                        int freshReserve = (int) (prepared >> 32);
                        retained = directory.visitFreshProductionGroup(
                                shell,
                                size,
                                freshReserve,
                                sharedWork,
                                this.stagedGroupSink);
                        conflictUnion = this.stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        this.stagedGroupSink.abort();
                        throw failure;
                    }
                }
                // The visitor must report between 0 and size retained candidates. Anything else
                // means the directory visit is inconsistent.
                if (retained < 0 || retained > size) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                // Candidates dropped by the reachability filter add conflict bit 1L once per
                // group, not once per candidate.
                if (filterReachability && retained < size) {
                    this.arena.addConflict(depth, 1L);
                }
                if (stage.size() == 0) {
                    // Empty groups are published to the memo only when no reachability filter ran.
                    // A memoized empty group therefore reflects geometry conflicts alone.
                    if (!filterReachability && this.geometryEmptyGroups != null) {
                        this.geometryEmptyGroups.publishProductionGroup(
                                depth,
                                shell,
                                conflictUnion,
                                this.arena,
                                selectedCandidates,
                                work);
                    }
                    // An emptied group counts as skipped, and the walk moves on to the next shell.
                    skipped = Math.incrementExact(skipped);
                    shell = Math.incrementExact(shell);
                    continue;
                }
                int retainedCount = stage.size();
                // A single retained candidate needs no ordering, so the distance ranking is
                // skipped.
                if (retainedCount == 1) {
                    stage.rank(0, 0, 0L);
                    if (filterReachability) {
                        this.stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                reachabilityGeneration,
                                requiredReachabilityLabel);
                    }
                    return new FineCspShellCursor(shell, skipped, retainedCount);
                }

                // When no memo is available, each candidate's distance is computed directly
                // against the prefix envelopes. That work is charged per candidate through
                // recordGroupRankingKeyEvaluations.
                FineBranchDistanceMemo rankingMemo = prepareRankingPrefix(selectedCandidates, selectedDepth);
                for (int candidatePosition = 0; candidatePosition < retainedCount; candidatePosition++) {
                    int candidate = stage.candidate(candidatePosition);
                    int candidateX = this.authority.x(candidate);
                    int candidateZ = this.authority.z(candidate);
                    long squaredDistance;
                    if (rankingMemo == null) {
                        sharedWork.recordGroupRankingKeyEvaluations(selectedDepth);
                        squaredDistance = c3SquaredDistanceToNearestEnvelope(
                                candidateX,
                                candidateZ,
                                this.rankingPrefixEnvelopes,
                                selectedDepth);
                    } else {
                        squaredDistance = rankingMemo.nearestSquaredForGroupKey(
                                candidate,
                                candidateX,
                                candidateZ,
                                sharedWork);
                    }
                    // Candidates are ordered by the rounded-up distance to the nearest placed
                    // envelope. tie() supplies a stable point for equal distances.
                    stage.rank(
                            candidatePosition,
                            ceilDistance(squaredDistance),
                            tie(this.input, candidateX, candidateZ, ordinal));
                }
                if (filterReachability) {
                    this.stagedReachabilityKeys[depth] = reachabilityComponentKey(
                            reachabilityGeneration,
                            requiredReachabilityLabel);
                }
                return new FineCspShellCursor(shell, skipped, retainedCount);
            }
        }

        /**
         * Unlike the staging variants, this only proves that a shell holds at least one supported
         * candidate. It stops at the first one and stages nothing.
         */
        private FineCspShellCursor nextSupportedShell(
                int depth,
                int shellIndex,
                int[] selectedCandidates,
                int selectedDepth,
                int checkedPhysicalSize,
                FineCspWorkCharger work) {
            boolean geometryDomainPrepared = this.geometryDomains != null
                    && this.geometryDomains.preparePrefix(
                    selectedCandidates,
                    selectedDepth,
                    this.arena.selectedPrefixRevision(selectedCandidates, selectedDepth),
                    work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int requiredReachabilityLabel = selectedReachabilityComponentLabel(
                    selectedCandidates,
                    selectedDepth,
                    reachabilityGeneration);
            boolean filterReachability = requiredReachabilityLabel >= 0;
            int traderIndex = this.traderIndexByDepth[depth];
            int skipped = 0;
            if (traderIndex >= 0) {
                int[] sequence = this.traderCandidateOrders[traderIndex];
                for (int shell = shellIndex; shell < sequence.length; shell++) {
                    int candidate = sequence[shell];
                    if (filterReachability && !placements.fineReachabilityComponentOrUnknown(
                            catalog.template(this.ordinalByDepth[depth]),
                            candidate,
                            reachabilityGeneration,
                            requiredReachabilityLabel)) {
                        this.arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    long conflicts = geometryDomainPrepared
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(
                            depth,
                            candidate,
                            selectedCandidates,
                            selectedDepth,
                            work);
                    if (conflicts == 0L) {
                        return new FineCspShellCursor(shell, skipped);
                    }
                    this.arena.addConflict(depth, conflicts);
                    skipped = Math.incrementExact(skipped);
                }
                return new FineCspShellCursor(-1, skipped);
            }

            int ordinal = this.ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(this.authority, ordinal, this.catalog.coarseAnchor(ordinal), sharedWork);
            if (directory == null) {
                throw FineCspArena.performanceBlocker(
                        "persistent_directory_preflight",
                        this.arena.work(),
                        64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            int shell = shellIndex;
            while (true) {
                int size = directory.groupSize(shell, sharedWork);
                if (size < 0) {
                    return new FineCspShellCursor(-1, skipped);
                }
                // A group larger than the checked physical size would overrun the row bound the
                // caller relies on, so it fails rather than truncating.
                if (size > checkedPhysicalSize) {
                    throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
                }
                // A memo hit means this shell was already found empty for the same prefix. It is
                // skipped without reading the directory.
                if (this.geometryEmptyGroups != null
                        && this.geometryEmptyGroups.replay(
                        depth,
                        shell,
                        this.arena,
                        selectedCandidates,
                        selectedDepth,
                        work)) {
                    skipped = Math.incrementExact(skipped);
                    shell = Math.incrementExact(shell);
                    continue;
                }
                int start = directory.groupStart(shell);
                int end = directory.groupEnd(shell);
                boolean hasSupportedCandidate = false;
                long geometryConflicts = 0L;
                for (int position = start; position < end; position++) {
                    sharedWork.recordDirectoryCacheRead();
                    int candidate = directory.candidate(position);
                    if (filterReachability && !placements.fineReachabilityComponentOrUnknown(
                            template,
                            candidate,
                            reachabilityGeneration,
                            requiredReachabilityLabel)) {
                        this.arena.addConflict(depth, 1L);
                        continue;
                    }
                    long candidateConflict = geometryDomainPrepared
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(
                            depth,
                            candidate,
                            selectedCandidates,
                            selectedDepth,
                            work);
                    if (candidateConflict == 0L) {
                        hasSupportedCandidate = true;
                        break;
                    }
                    this.arena.addConflict(depth, candidateConflict);
                    geometryConflicts |= candidateConflict;
                }
                if (hasSupportedCandidate) {
                    return new FineCspShellCursor(shell, skipped);
                }
                // Same publish rule as in the staging path: only geometry-only emptiness is
                // memoized.
                if (!filterReachability && this.geometryEmptyGroups != null) {
                    this.geometryEmptyGroups.publish(
                            depth,
                            shell,
                            geometryConflicts,
                            this.arena,
                            selectedCandidates,
                            selectedDepth,
                            work);
                }
                skipped = Math.incrementExact(skipped);
                shell = Math.incrementExact(shell);
            }
        }

        /**
         * Returns 1 for each trader shell until the sequence ends and -1 after it. For other
         * depths it returns the directory group size, which is checked against the same row bound.
         */
        private int productionShellSize(
                int depth,
                int shellIndex,
                int checkedPhysicalSize) {
            int traderIndex = this.traderIndexByDepth[depth];
            if (traderIndex >= 0) {
                return shellIndex < this.traderCandidateOrders[traderIndex].length
                        ? 1
                        : -1;
            }
            int ordinal = this.ordinalByDepth[depth];
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(this.authority, ordinal, this.catalog.coarseAnchor(ordinal), sharedWork);
            if (directory == null) {
                throw FineCspArena.performanceBlocker(
                        "persistent_directory_preflight",
                        this.arena.work(),
                        64000000L,
                        ";ordinal=" + ordinal + ";modeled_bytes=uncacheable");
            }
            int size = directory.groupSize(shellIndex, sharedWork);
            if (size > checkedPhysicalSize) {
                throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
            }
            return size;
        }

        private C3BandPlacement search() {
            // The result is cleared before nextSolution(). A band placement left from an earlier
            // call can then never be returned for a new solution.
            this.pendingResult = null;
            int[] candidates = this.solver.nextSolution();
            if (candidates == null) {
                finalizeRememberedCoverageFailure();
                return null;
            }
            // An accepted solution must come with a band result of the same length. Otherwise the
            // solver and the result have drifted apart.
            if (this.pendingResult == null
                    || candidates.length != this.pendingResult.ordered().size()) {
                throw new IllegalStateException(
                        "C3 fine CSP accepted without its exact band result");
            }
            // Stored as a copy, detached from the array nextSolution() returned.
            this.winningCandidates = Arrays.copyOf(candidates, candidates.length);
            return this.pendingResult;
        }

        private void finalizeRememberedCoverageFailure() {
            // A null array or a negative first entry means no coverage failure was remembered, so
            // there is nothing to finalize.
            if (this.coverageFailureCandidates == null || this.coverageFailureCandidates[0] < 0) {
                return;
            }
            int maximumTargetCount = this.activeMaximumTargetCount;
            FineNonTraderWorkBudget sharedWork = placements.fineNonTraderWorkBudget();
            // Work charged is coverage cells times the target count, for example 400 cells × 15 =
            // 6000 units. multiplyExact throws rather than wrapping on overflow.
            sharedWork.recordCspWork(
                    Math.multiplyExact(
                            (long) this.coverageCells.size(),
                            maximumTargetCount),
                    "csp_coverage_failure_finalize");
            C3Coverage coverage = c3CoverageByDecision(
                    this.coverageCells,
                    this.coverageFailureCandidates,
                    maximumTargetCount);
            this.lastExactFailure = coverageFailure(maximumTargetCount, coverage);
            // lastExactFailure is always updated, but lastFailure changes only when the coverage
            // failure was the most recent failure.
            if (this.coverageFailureWasLast) {
                this.lastFailure = this.lastExactFailure.code() + ":"
                        + this.lastExactFailure.getMessage();
            }
        }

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
            int minimumGap = template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE ? MINIMUM_LOCATION_ENVELOPE_GAP : MINIMUM_TRADER_ENVELOPE_GAP;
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
            int minimumGap = template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE ? MINIMUM_LOCATION_ENVELOPE_GAP : MINIMUM_TRADER_ENVELOPE_GAP;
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

        /**
         * Decides what the solver does with the current assignment: keep searching, reject with a
         * conflict mask of decision depths, or accept. Reaching at least the minimum target count
         * is measured as the run of template ordinals, starting at 0, whose decisions are already
         * selected.
         */
        private FineCspTerminalCheck terminalCheck(
                int[] selectedCandidates,
                int selectedDepth,
                int retainedPrefixDepth,
                FineCspWorkCharger work
        ) {
            // Length of the ordinal prefix whose decisions are all selected.
            int covered = 0;
            // Stops at the first ordinal whose decision is missing, lies at or beyond
            // selectedDepth, or is still negative, so covered never counts past a gap.
            while (covered < activeMaximumTargetCount) {
                int decision = depthByOrdinal[covered];
                if (decision < 0 || decision >= selectedDepth || selectedCandidates[decision] < 0) {
                    break;
                }
                covered++;
            }
            if (covered < activeMinimumTargetCount) {
                return FineCspTerminalCheck.continueSearch();
            }
            // The memo assumes decisions are made in ordinal order, so every selected depth must
            // fall inside the covered ordinal prefix.
            if (coverageMemo != null && covered != selectedDepth) {
                throw new IllegalStateException("C3 fine coverage decision prefix is not contiguous by ordinal");
            }
            C3Coverage coverage;
            if (coverageMemo == null) {
                // Charges cells times covered places before the full scan. For example, 400 cells
                // and 9 places reserve 3600 units; multiplyExact throws instead of wrapping.
                work.reserve(Math.multiplyExact((long) coverageCells.size(), covered), "coverage_scan");
                coverage = c3Coverage(coverageCells, selectedCandidates, covered);
            } else if (selectedDepth == activeMaximumTargetCount) {
                coverage = coverageMemo.completeExactlyWithCandidate(
                        this,
                        selectedCandidates,
                        selectedDepth - 1,
                        selectedCandidates[selectedDepth - 1],
                        retainedPrefixDepth,
                        work
                );
                if (coverage == null) {
                    // A null result from the memo rejects the whole vector. For example,
                    // selectedDepth 4 gives the mask 0b1111, naming all four decisions.
                    return FineCspTerminalCheck.rejected((1L << selectedDepth) - 1L);
                }
            } else {
                coverage = coverageMemo.evaluate(
                        this,
                        selectedCandidates,
                        covered,
                        work
                );
            }
            // Coverage within 1500 blocks is accepted only after every covered template gets an
            // exact placement.
            if (coverage.maximumDistanceBlocks() <= 1500) {
                int failedDepth = ensureExactPlacements(selectedCandidates, covered);
                if (failedDepth >= 0) {
                    // Only the decision whose exact placement failed is named, so the solver can
                    // back up to that depth alone.
                    return FineCspTerminalCheck.rejected(1L << failedDepth);
                }
                coverageFailureWasLast = false;
                ArrayList<C3Placement> ordered = placementsForAcceptedPrefix(
                        selectedCandidates,
                        covered
                );
                pendingResult = new C3BandPlacement(ordered, coverage);
                return FineCspTerminalCheck.accept();
            }
            // A band that is too sparse but not yet full keeps searching deeper, with all selected
            // depths recorded as the cause.
            if (covered < activeMaximumTargetCount) {
                return FineCspTerminalCheck.continueSearch((1L << selectedDepth) - 1L);
            }
            // Only a full band that still misses coverage becomes the density failure that
            // exhaustedFailure reports later.
            lastExactFailure = coverageFailure(covered, coverage);
            lastFailure = lastExactFailure.code() + ":" + lastExactFailure.getMessage();
            coverageFailureWasLast = true;
            return FineCspTerminalCheck.rejected((1L << selectedDepth) - 1L);
        }

        private PlanningException coverageFailure(int locations, C3Coverage coverage) {
            return new PlanningException(
                    FailureCode.DENSITY_CAP_INSUFFICIENT,
                    coverage.maximumDistanceBlocks(),
                    coverage.farthest(),
                    usableArea,
                    densityFailureDetail(
                            input,
                            activeMaximumTargetCount,
                            locations,
                            coverage.farthest(),
                            usableArea,
                            15
                    )
            );
        }

        /**
         * Returns the largest per-cell distance to the nearest selected envelope, walking places
         * by ordinal. cells must not be empty, because getFirst throws on an empty list.
         * subtractExact throws on coordinate overflow.
         */
        private C3Coverage c3Coverage(
                List<UsableCell> cells,
                int[] selectedCandidates,
                int selectedCount
        ) {
            int maximum = 0;
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long best = Long.MAX_VALUE;
                for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                    int depth = depthByOrdinal[ordinal];
                    requireExactPlacement(selectedCandidates, depth);
                    int candidateValue = selectedCandidates[depth];
                    LocalPlaceEnvelope body = catalog.template(ordinal).envelope();
                    best = Math.min(
                            best,
                            body.squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(), authority.x(candidateValue)),
                                    Math.subtractExact(cell.point().z(), authority.z(candidateValue))
                            )
                    );
                }
                // Ties keep the smallest point by x then z, so the reported farthest point does
                // not depend on cell order. If every distance is 0, it is the smallest cell.
                int distance = ceilDistance(best);
                if (distance > maximum
                        || (distance == maximum
                                && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                    maximum = distance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(maximum, farthest);
        }

        /**
         * Returns the first depth, in ordinal order, whose template cannot be placed, or -1.
         * Depths placed before the failure keep their retained placement and candidate.
         */
        private int ensureExactPlacements(
                int[] selectedCandidates,
                int selectedCount
        ) {
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                int candidateValue = selectedCandidates[depth];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                C3Placement placed = placements.placeForCombinationSearch(
                        template,
                        authority,
                        candidateValue
                ).orElse(null);
                if (placed == null) {
                    // Clearing the slot makes requireRetainedExactPlacement fail for this depth
                    // until a later call places it again.
                    exactPlacementCandidates[depth] = -1;
                    exactPlacements[depth] = null;
                    coverageFailureWasLast = false;
                    lastFailure = placements.lastFailure();
                    return depth;
                }
                exactPlacementCandidates[depth] = candidateValue;
                exactPlacements[depth] = placed;
            }
            return -1;
        }

        /**
         * Same measurement as c3Coverage, but it walks decision depths, and every depth below
         * selectedCount must already be selected.
         */
        private C3Coverage c3CoverageByDecision(
                List<UsableCell> cells,
                int[] selectedCandidates,
                int selectedCount
        ) {
            int maximum = 0;
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long best = Long.MAX_VALUE;
                for (int depth = 0; depth < selectedCount; depth++) {
                    int candidateValue = selectedCandidates[depth];
                    if (candidateValue < 0) {
                        throw new IllegalStateException("C3 fine coverage failure lost a selected decision");
                    }
                    int ordinal = ordinalByDepth[depth];
                    LocalPlaceEnvelope body = catalog.template(ordinal).envelope();
                    best = Math.min(
                            best,
                            body.squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(), authority.x(candidateValue)),
                                    Math.subtractExact(cell.point().z(), authority.z(candidateValue))
                            )
                    );
                }
                int distance = ceilDistance(best);
                if (distance > maximum
                        || (distance == maximum
                                && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                    maximum = distance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(maximum, farthest);
        }

        /**
         * Builds the accepted band in ordinal order from the placements that ensureExactPlacements
         * retained for exactly these candidates.
         */
        private ArrayList<C3Placement> placementsForAcceptedPrefix(
                int[] selectedCandidates,
                int selectedCount
        ) {
            ArrayList<C3Placement> ordered = new ArrayList<>(selectedCount);
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                requireRetainedExactPlacement(selectedCandidates, depth);
                C3Placement placed = exactPlacements[depth];
                ordered.add(placed);
            }
            return ordered;
        }

        @Override
        public void requireExactPlacement(int[] selectedCandidates, int depth) {
            if (selectedCandidates == null
                    || depth < 0
                    || depth >= activeMaximumTargetCount
                    || selectedCandidates[depth] < 0) {
                throw new IllegalStateException("C3 fine CSP coverage lost its selected value");
            }
            int candidateValue = selectedCandidates[depth];
            if (!authority.supports(ordinalByDepth[depth], candidateValue)) {
                throw new IllegalStateException("C3 fine CSP coverage selected value escaped ordinal support");
            }
            authority.x(candidateValue);
        }

        /**
         * A retained placement counts only if it was made for the very candidate now selected at
         * that depth.
         */
        private void requireRetainedExactPlacement(int[] selectedCandidates, int depth) {
            if (depth < 0
                    || exactPlacementCandidates[depth] != selectedCandidates[depth]
                    || exactPlacements[depth] == null) {
                throw new IllegalStateException("C3 fine CSP selected value has no retained exact placement");
            }
        }

        @Override
        public long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth) {
            return arena.selectedPrefixRevision(selectedCandidates, selectedDepth);
        }

        /**
         * Keeps the ranking envelopes as a prefix shared with the previous call and rebuilds only
         * the depths after the first difference. An unchanged prefix of the same length reuses
         * everything and charges no work.
         */
        private FineBranchDistanceMemo prepareRankingPrefix(
                int[] selectedCandidates,
                int selectedCount
        ) {
            int sharedPrefix = 0;
            int retained = Math.min(rankingPrefixDepth, selectedCount);
            while (sharedPrefix < retained
                    && rankingPrefixCandidates[sharedPrefix] == selectedCandidates[sharedPrefix]) {
                sharedPrefix++;
            }
            if (sharedPrefix == selectedCount && rankingPrefixDepth == selectedCount) {
                return placements.prepareFineBranchDistanceMemoStable(
                        rankingPrefixEnvelopes,
                        selectedCount,
                        selectedCount
                );
            }
            // Charges the rebuilt depths plus the stale ones to drop. For example, an old depth of
            // 6, a new depth of 4 and 3 shared depths cost 3 units.
            long work = (long) Math.max(rankingPrefixDepth, selectedCount) - sharedPrefix;
            placements.fineNonTraderWorkBudget().recordCspWork(work, "csp_prefix_rebuild");
            for (int depth = sharedPrefix; depth < selectedCount; depth++) {
                int ordinal = ordinalByDepth[depth];
                int candidateValue = selectedCandidates[depth];
                if (candidateValue < 0) {
                    throw new IllegalStateException("C3 fine CSP rank prefix has an unselected decision");
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                rankingPrefixCandidates[depth] = candidateValue;
                rankingPrefixEnvelopes[depth] = template.envelope().at(
                        authority.x(candidateValue),
                        authority.z(candidateValue)
                );
            }
            // Stale entries beyond the new depth are cleared so a later shorter or longer prefix
            // never reuses them.
            for (int depth = selectedCount; depth < rankingPrefixDepth; depth++) {
                rankingPrefixCandidates[depth] = -1;
                rankingPrefixEnvelopes[depth] = null;
            }
            rankingPrefixDepth = selectedCount;
            rankingPrefixBuilds = Math.addExact(rankingPrefixBuilds, 1L);
            return placements.prepareFineBranchDistanceMemoStable(
                    rankingPrefixEnvelopes,
                    selectedCount,
                    sharedPrefix
            );
        }

        /**
         * Needs both a winning vector and a pending result. Each trader's position in its
         * canonical candidate order becomes one digit of a mixed-radix rank.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int selectedTemplateCount) {
            if (winningCandidates == null || pendingResult == null) {
                throw new IllegalStateException("fine CSP has no selection evidence");
            }
            ArrayList<String> ids = new ArrayList<>(traderOrdinals.size());
            ArrayList<Integer> counts = new ArrayList<>(traderOrdinals.size());
            long rank = 0L;
            long possible = 0L;
            for (int index = 0; index < traderOrdinals.size(); index++) {
                int ordinal = traderOrdinals.get(index);
                int candidateValue = winningCandidates[depthByOrdinal[ordinal]];
                int [] ordered = traderCandidateOrders[index];
                int candidateIndex = indexOf(ordered, candidateValue);
                if (candidateIndex < 0) {
                    throw new IllegalStateException("C3 fine CSP trader escaped its canonical order");
                }
                // For example, with order lengths 3 and 4 and indices 2 and 1, rank = (0·3+2)·4+1
                // = 9. possible sums the lengths, here 7, rather than multiplying them.
                rank = Math.addExact(
                        Math.multiplyExact(rank, ordered.length),
                        candidateIndex
                );
                possible = Math.addExact(possible, ordered.length);
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                ids.add(exactTraderCandidateId(
                        input,
                        template,
                        new RegionalSettlementPlan.Point(authority.x(candidateValue), authority.z(candidateValue))
                ));
                counts.add(ordered.length);
            }
            // Counts combinations up to and including the winner in canonical order, here 10.
            long checked = Math.addExact(rank, 1L);
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(
                    List.of(), traderOrdinals.size(), counts, possible, 0L, 0L,
                    possibleTraderCombinations, possibleTraderCombinations, 0L, checked,
                    placements.cacheHits() - cacheHitsBeforeSearch,
                    false, true, false, System.nanoTime() - startedNanos,
                    -1L, "none"
            );
            return new TraderCombinationSelectionEvidence(
                    input.worldSeed(), input.zone(), selectedTemplateCount, traderOrdinals.size(), ids,
                    C3TraderCombinationSearch.selectionFingerprint(ids), diagnostics
            );
        }

        private static int indexOf(int[] values, int wanted) {
            for (int index = 0; index < values.length; index++) {
                if (values[index] == wanted) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Without a recorded coverage failure the code is LOCAL_ENVELOPE_CERTIFICATION with
         * distance -1. Otherwise the last coverage failure's code, distance, point and area are
         * kept, and its message is appended.
         */
        private PlanningException exhaustedFailure() {
            String failure = "C3_FINE_CSP_EXHAUSTED:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";detail=" + lastFailure
                    + ";rank_heap_work=" + placements.fineNonTraderWorkBudget().work()
                    + ";csp_work=" + arena.work()
                    + ";shell_loads=" + arena.shellLoads()
                    + ";candidate_pops=" + arena.candidatePops()
                    + ";backjumps=" + solver.backjumps()
                    + ";prefix_builds=" + rankingPrefixBuilds
                    + ";arena_retained_bytes=" + arena.modeledBytes()
                    + ";arena_peak_bytes=" + arena.maximumModeledPeakBytes()
                    + ";arena_byte_cap=" + arena.maximumModeledBytes();
            if (lastExactFailure == null) {
                return new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, failure);
            }
            return new PlanningException(
                    lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    failure + ";last_exact_failure=" + lastExactFailure.getMessage()
            );
        }

        /**
         * Reopens the search at this ordinal's decision depth with an empty conflict mask. A hard
         * reset happens instead when there is no pending solution or the depth lies beyond it.
         */
        private void resumeUnaryOrdinal(int ordinal) {
            int depth = decisionDepth(ordinal);
            if (!solver.hasPendingSolution() || depth >= solver.solutionLength()) {
                hardReset();
                return;
            }
            solver.resumeAfterMonotoneConstraint(
                    depth,
                    FineCspForwardCheck.wipedOut(0L)
            );
            // Clears the accepted band so it cannot outlive the resumed search.
            pendingResult = null;
            winningCandidates = null;
        }

        /**
         * Does nothing while the guard is absent or disabled. Any mismatch between the reported
         * endpoints and the current winning vector poisons the guard instead of recording the
         * pair.
         */
        private void recordRoutePairNogood(
                int firstOrdinal,
                RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint
        ) {
            if (pairNogoodEndpointGuard == null || !pairNogoodEndpointGuard.enabled()) {
                return;
            }
            Objects.requireNonNull(firstPoint, "first fine route-nogood point");
            Objects.requireNonNull(secondPoint, "second fine route-nogood point");
            // The winning vector, the pending result and the solver's pending solution must all
            // describe the same assignment.
            if (winningCandidates == null
                    || pendingResult == null
                    || !solver.hasPendingSolution()
                    || solver.solutionLength() != winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            if (firstOrdinal < 0
                    || firstOrdinal >= depthByOrdinal.length
                    || secondOrdinal < 0
                    || secondOrdinal >= depthByOrdinal.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstDepth = decisionDepth(firstOrdinal);
            int secondDepth = decisionDepth(secondOrdinal);
            if (firstDepth >= winningCandidates.length || secondDepth >= winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstCandidate = winningCandidates[firstDepth];
            int secondCandidate = winningCandidates[secondDepth];
            // Both candidates must still be selected in the arena, be supported for their
            // ordinals, and sit exactly at the reported points.
            if (firstCandidate < 0
                    || secondCandidate < 0
                    || firstCandidate >= authority.candidateCount()
                    || secondCandidate >= authority.candidateCount()
                    || arena.selectedCandidates[firstDepth] != firstCandidate
                    || arena.selectedCandidates[secondDepth] != secondCandidate
                    || !authority.supports(firstOrdinal, firstCandidate)
                    || !authority.supports(secondOrdinal, secondCandidate)
                    || authority.x(firstCandidate) != firstPoint.x()
                    || authority.z(firstCandidate) != firstPoint.z()
                    || authority.x(secondCandidate) != secondPoint.x()
                    || authority.z(secondCandidate) != secondPoint.z()) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            pairNogoodEndpointGuard.recordPair(
                    firstDepth,
                    firstCandidate,
                    secondDepth,
                    secondCandidate,
                    arena
            );
        }

        /**
         * Finds the depth and cause that the new route knowledge invalidates, then resumes the
         * solver there. Without a pending solution it falls back to a hard reset.
         */
        private void resumeAfterRouteLearning(
                int firstOrdinal,
                int secondOrdinal,
                boolean broadNogoodRetained
        ) {
            if (!solver.hasPendingSolution()) {
                hardReset();
                return;
            }
            int affectedDepth = -1;
            long conflict = 0L;
            // With a broad nogood, every selected pair is rechecked and the earliest failing pair
            // decides the resume point.
            if (broadNogoodRetained) {
                int length = solver.solutionLength();
                int[] selected = arena.selectedCandidates;
                FineCspWorkCharger work = placements.fineNonTraderWorkBudget()::recordCspWork;
                FineCspResumeCause cause = earliestInvalidSelectedPair(
                        length,
                        (first, second) -> {
                            int firstCandidate = selected[first];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate firstTemplate = catalog.template(
                                    ordinalByDepth[first]
                            );
                            int secondCandidate = selected[second];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate secondTemplate = catalog.template(
                                    ordinalByDepth[second]
                            );
                            return placements.routePairAllowedPure(
                                    firstTemplate,
                                    authority.x(firstCandidate),
                                    authority.z(firstCandidate),
                                    secondTemplate,
                                    authority.x(secondCandidate),
                                    authority.z(secondCandidate),
                                    work
                            );
                        },
                        work
                );
                if (cause != null) {
                    affectedDepth = cause.affectedDepth();
                    conflict = cause.conflictMask();
                }
            } else {
                int firstDepth = decisionDepth(firstOrdinal);
                int secondDepth = decisionDepth(secondOrdinal);
                // Narrow case: resumes at the later of the two depths and names the earlier one.
                // For example, depths 2 and 5 give affectedDepth 5 and the mask 0b100.
                affectedDepth = Math.max(firstDepth, secondDepth);
                conflict = 1L << Math.min(firstDepth, secondDepth);
            }
            // A broad scan that finds no invalid pair leaves affectedDepth at -1, which is treated
            // as an error.
            if (affectedDepth < 0) {
                throw new IllegalStateException("C3 fine route learning did not invalidate its selected vector");
            }
            solver.resumeAfterMonotoneConstraint(
                    affectedDepth,
                    FineCspForwardCheck.wipedOut(conflict)
            );
            pendingResult = null;
            winningCandidates = null;
        }

        private int decisionDepth(int ordinal) {
            // An ordinal outside the target prefix fails loudly instead of being mapped to a
            // depth.
            if (ordinal < 0 || ordinal >= depthByOrdinal.length) {
                throw new IllegalArgumentException(
                        "C3 fine CSP ordinal escaped its target prefix");
            }
            return depthByOrdinal[ordinal];
        }

        /**
         * This returns every per-search field to its unset state. -1 marks an empty candidate
         * slot, and null marks an unset envelope, placement or result.
         */
        private void hardReset() {
            solver.hardReset();
            if (geometryDomains != null) {
                geometryDomains.reset();
            }
            Arrays.fill(rankingPrefixCandidates, -1);
            Arrays.fill(rankingPrefixEnvelopes, null);
            rankingPrefixDepth = 0;
            Arrays.fill(exactPlacementCandidates, -1);
            Arrays.fill(exactPlacements, null);
            placements.resetFineBranchDistanceMemo();
            pendingResult = null;
            winningCandidates = null;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            // The coverage memo is present only together with its failure candidates, so both are
            // reset together.
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        private void freezeAcceptedTarget(int targetCount) {
            // Freezing needs a pending solution whose length and ordered result both equal the
            // target, within the configured band.
            if (targetCount < minimumTargetCount
                    || targetCount > maximumTargetCount
                    || pendingResult == null
                    || !solver.hasPendingSolution()
                    || pendingResult.ordered().size() != targetCount
                    || solver.solutionLength() != targetCount) {
                throw new IllegalStateException(
                        "C3 fine target freeze requires its pending accepted prefix");
            }
            // The band narrows to a single count, so matchesBand then accepts only this exact
            // target.
            activeMinimumTargetCount = targetCount;
            activeMaximumTargetCount = targetCount;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            // Coverage revisions and failure candidates from searches at other counts are dropped,
            // so none of them carries over into the frozen target.
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        private boolean matchesBand(int minimum, int maximum) {
            return activeMinimumTargetCount == minimum
                    && activeMaximumTargetCount == maximum;
        }
    }

    /**
     * Tie-break order for farthest points: x first, then z.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    /**
     * True, after charging one unit of work, when the future depth's domain alone settles
     * the proof: no route-rejected anchors, no trader conflict, no reachability cuts and no
     * pair nogood reaching into the selected prefix.
     */
    static boolean fineForwardDomainOnlyProof(
            boolean routeRejectedAnchorsEmpty,
            boolean targetTrader,
            boolean earlierFleetTradersEmpty,
            boolean reachabilityCutsEmpty,
            int pairNogoodCount,
            FinePairNogoodEndpointGuard pairGuard,
            int futureDepth,
            int selectedDepth,
            FineCspWorkCharger work)
    {
        Objects.requireNonNull(work, "fine forward-domain proof work");
        // The selected prefix can't extend past the depth being proven.
        if (futureDepth < 0 || selectedDepth < 0 || selectedDepth > futureDepth
                || pairNogoodCount < 0) {
            throw new IllegalArgumentException(
                    "fine forward-domain proof escaped its authority");
        }
        // Any route-rejected anchor, a trader target with earlier fleet traders, or a reachability
        // cut rules out the shortcut. Pair nogoods rule it out unless a guard exists and reports
        // no pair reaching the selected prefix. A missing guard counts as unknown.
        if (!routeRejectedAnchorsEmpty || (targetTrader && !earlierFleetTradersEmpty)
                || !reachabilityCutsEmpty
                || (pairNogoodCount != 0 && (pairGuard == null
                        || !pairGuard.noRelevantScope(futureDepth, selectedDepth)))) {
            return false;
        }
        // The unit is charged only when the proof succeeds; a rejected call costs nothing.
        work.reserve(1L, "forward_domain_only_proof");
        return true;
    }

    /**
     * Per depth and group, a stored conflict mask with the proof that the group is empty
     * for a given selected prefix; a bit index per depth marks which groups hold a proof.
     */
    static final class FineGeometryEmptyGroupMemo {

        private static final long MODELED_BASE_BYTES = 512L;

        private final int depthCount;
        private final int groupCapacity;
        private final int wordsPerDepth;
        private final long[] prefixRevisions;
        private final long[] conflictMasks;

        private final long[] publishedGroups;

        /**
         * Last index word read per depth, so repeated probes within the same word skip
         * the index-word charge.
         */
        private final int[] cachedPublishedWordIndexes;
        private final long[] cachedPublishedWords;

        FineGeometryEmptyGroupMemo(
                int depthCount,
                int groupCapacity,
                FineCspWorkCharger work)
        {
            // At most 62 depths, so every depth bit of a conflict mask stays below the sign bit,
            // and 1L << depth never reaches it.
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException(
                        "invalid fine geometry empty-group authority");
            }
            Objects.requireNonNull(work, "fine geometry empty-group work");
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            // Rounds up to whole 64-bit words: 64 groups give 1 word and 65 give 2.
            int wordsPerDepth = Math.addExact(groupCapacity, Long.SIZE - 1) >>> 6;
            int wordEntries = Math.multiplyExact(depthCount, wordsPerDepth);
            // This charges one unit per array slot allocated: two per entry, one per index word
            // and two per depth for the caches. For 3 depths and 65 groups that is 390 + 6 + 6 =
            // 402.
            work.reserve(
                    Math.addExact(Math.addExact(
                            Math.multiplyExact(2L, entries),
                            wordEntries),
                            Math.multiplyExact(2L, depthCount)),
                    "geometry_empty_group_allocation");
            this.depthCount = depthCount;
            this.groupCapacity = groupCapacity;
            this.wordsPerDepth = wordsPerDepth;
            prefixRevisions = new long[entries];
            conflictMasks = new long[entries];
            publishedGroups = new long[wordEntries];
            cachedPublishedWordIndexes = new int[depthCount];
            cachedPublishedWords = new long[depthCount];
            // Word indexes are never negative, so the first probe at each depth always reads and
            // charges the index word.
            Arrays.fill(cachedPublishedWordIndexes, -1);
        }

        /** Reapplies a stored conflict when the selected prefix still has its recorded revision. */
        boolean replay(
                int depth,
                int group,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work)
        {
            Objects.requireNonNull(arena, "fine geometry empty-group arena");
            Objects.requireNonNull(work, "fine geometry empty-group replay work");

            int entry = entry(depth, group);
            int wordIndex = group >>> 6;
            long publishedWord;
            // A probe of a group whose presence word is already cached costs nothing here. Only a
            // change of word at this depth is charged.
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                publishedWord = cachedPublishedWords[depth];
            } else {
                work.reserve(1L, "geometry_empty_group_index_word");
                publishedWord = publishedGroups[wordEntry(depth, wordIndex)];
                cachedPublishedWords[depth] = publishedWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            // group & 0x3f is the group's bit within its 64-bit presence word.
            if ((publishedWord & (1L << (group & 0x3f))) == 0L) {
                return false;
            }

            work.reserve(1L, "geometry_empty_group_probe");
            long revision = prefixRevisions[entry];
            // The arrays start zeroed, so a zero revision is read as "nothing stored for this
            // group".
            if (revision == 0L) {
                return false;
            }
            long conflict = conflictMasks[entry];
            // publish only stores positive masks, so a published bit with a non-positive mask
            // breaks the memo's own invariant.
            if (conflict <= 0L) {
                throw new IllegalStateException(
                        "fine geometry empty-group proof has no conflict cause");
            }

            // The highest set bit names the deepest earlier depth in the conflict, so the revision
            // covers the prefix up to it. Conflict 0b101 gives 3, which checks candidates at
            // depths 0 to 2.
            int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
            // A proof that needs more selected depths than are chosen now can't be confirmed, so
            // it is skipped rather than replayed.
            if (prefixLength > selectedDepth
                    || arena.selectedPrefixRevision(selectedCandidates, prefixLength)
                    != revision) {
                return false;
            }
            arena.addConflict(depth, conflict);
            return true;
        }

        /**
         * Replays a production group proof. A negative proof holds the packed candidate of
         * the single selected deposit in the conflict; otherwise it is a prefix revision.
         */
        boolean replayPublishedProductionGroup(
                int depth,
                int group,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work)
        {
            int wordIndex = group >>> 6;
            long publishedWord;
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                publishedWord = cachedPublishedWords[depth];
            } else {
                work.reserve(1L, "geometry_empty_group_index_word");
                publishedWord = publishedGroups[depth * wordsPerDepth + wordIndex];
                cachedPublishedWords[depth] = publishedWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            if ((publishedWord & (1L << (group & 0x3f))) == 0L) {
                return false;
            }

            work.reserve(1L, "geometry_empty_group_probe");
            int entry = depth * groupCapacity + group;
            long proof = prefixRevisions[entry];
            if (proof == 0L) {
                return false;
            }

            long conflict = conflictMasks[entry];
            // Negative proofs come from the single-owner branch of publishProductionGroup;
            // positive ones are prefix revisions.
            if (proof < 0L) {
                // The only set bit is the owning depth. Only that depth's current candidate is
                // compared, so the proof still holds when other prefix entries changed.
                int owner = Long.numberOfTrailingZeros(conflict);
                if (selectedCandidates[owner] != (int) proof) {
                    return false;
                }
            } else {
                int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
                if (arena.selectedPrefixRevision(selectedCandidates, prefixLength)
                        != proof) {
                    return false;
                }
            }
            arena.addConflict(depth, conflict);
            return true;
        }

        /**
         * Publishes a production group proof. Only a conflict made of one selected earlier
         * deposit is stored by that deposit's candidate, with the high bit set.
         */
        void publishProductionGroup(
                int depth,
                int group,
                long conflict,
                FineCspArena arena,
                int[] selectedCandidates,
                FineCspWorkCharger work)
        {
            int entry = depth * groupCapacity + group;
            long proof;
            // True only when the conflict has a single set bit, meaning one earlier depth causes
            // it. That depth's candidate is stored instead of a prefix revision.
            if ((conflict & (conflict - 1L)) == 0L) {
                int owner = Long.numberOfTrailingZeros(conflict);
                proof = Long.MIN_VALUE | Integer.toUnsignedLong(selectedCandidates[owner]);
            } else {
                int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
                proof = arena.selectedPrefixRevision(selectedCandidates, prefixLength);
            }

            int wordIndex = group >>> 6;
            int wordEntry = depth * wordsPerDepth + wordIndex;
            long bit = 1L << (group & 0x3f);
            boolean publishPresence = (publishedGroups[wordEntry] & bit) == 0L;
            // Three units when the presence bit is newly set and two when only the mask and proof
            // are rewritten. publish charges the same way.
            work.reserve(publishPresence ? 3L : 2L, "geometry_empty_group_publish");

            // A later publish for the same group overwrites the earlier proof; only the last one
            // is replayed.
            conflictMasks[entry] = conflict;
            prefixRevisions[entry] = proof;
            if (publishPresence) {
                long publishedWord = publishedGroups[wordEntry] | bit;
                publishedGroups[wordEntry] = publishedWord;
                // This keeps the per-depth cache in step with the new bit. Otherwise a later
                // replay in the same word would miss this group.
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = publishedWord;
                }
            }
        }

        /** Records a prefix-revision proof for one group. */
        void publish(
                int depth,
                int group,
                long conflict,
                FineCspArena arena,
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work)
        {
            // The conflict may only name depths before this one. For depth 3 the allowed bits are
            // 0b111, and any higher bit is rejected. A zero or negative mask is rejected too.
            if (conflict <= 0L
                    || (conflict & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group conflict escaped earlier depths");
            }
            int prefixLength = Long.SIZE - Long.numberOfLeadingZeros(conflict);
            if (prefixLength > selectedDepth) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group prefix escaped selected depth");
            }

            int entry = entry(depth, group);
            long revision = arena.selectedPrefixRevision(selectedCandidates, prefixLength);
            int wordIndex = group >>> 6;
            int wordEntry = wordEntry(depth, wordIndex);
            long bit = 1L << (group & 0x3f);
            boolean publishPresence = (publishedGroups[wordEntry] & bit) == 0L;
            work.reserve(publishPresence ? 3L : 2L, "geometry_empty_group_publish");
            conflictMasks[entry] = conflict;
            prefixRevisions[entry] = revision;
            if (publishPresence) {
                long publishedWord = publishedGroups[wordEntry] | bit;
                publishedGroups[wordEntry] = publishedWord;
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = publishedWord;
                }
            }
        }

        private int entry(int depth, int group) {
            if (depth < 0 || depth >= depthCount
                    || group < 0 || group >= groupCapacity) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group index escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, groupCapacity), group);
        }

        private int wordEntry(int depth, int wordIndex) {
            if (depth < 0 || depth >= depthCount
                    || wordIndex < 0 || wordIndex >= wordsPerDepth) {
                throw new IllegalArgumentException(
                        "fine geometry empty-group word escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, wordsPerDepth), wordIndex);
        }

        /** Modeled memory footprint of a memo with the given dimensions. */
        static long modeledBytes(int depthCount, int groupCapacity) {
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException(
                        "invalid fine geometry empty-group modeled authority");
            }
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            int wordsPerDepth = Math.addExact(groupCapacity, Long.SIZE - 1) >>> 6;
            int wordEntries = Math.multiplyExact(depthCount, wordsPerDepth);
            // This mirrors the constructor's arrays: two long arrays per entry, the long presence
            // words, and the int and long per-depth caches, on top of a fixed base.
            long bytes = Math.addExact(
                    MODELED_BASE_BYTES,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(entries, Long.BYTES)));
            bytes = Math.addExact(
                    bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(wordEntries, Long.BYTES));
            bytes = Math.addExact(
                    bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES));
            return Math.addExact(
                    bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Long.BYTES));
        }
    }

    /**
     * Marks, per depth, the candidates that are the later endpoint of a recorded pair
     * nogood, and keeps the earliest paired depth for each later depth.
     */
    static final class FinePairNogoodEndpointGuard {

        private static final long MODELED_BASE_BYTES = 512L;

        private final int depthCount;
        private final int candidateCount;
        private final int wordsPerDepth;
        private final long[] markedCandidates;

        /** Earliest earlier depth paired with each later depth; depthCount when none. */
        private final int[] minimumEarlierDepthByLaterDepth;
        private boolean enabled;

        static record OptionalMemoryPlan(
                long endpointGuardBytes,
                long emptyGroupBytes)
        {
            OptionalMemoryPlan {
                if (endpointGuardBytes < 0L || emptyGroupBytes < 0L) {
                    throw new IllegalArgumentException(
                            "negative fine pair-nogood optional-memory plan");
                }
            }
        }

        FinePairNogoodEndpointGuard(
                int depthCount,
                int candidateCount,
                int existingPairNogoods,
                FineCspWorkCharger work)
        {
            if (depthCount < 1 || depthCount > 62
                    || candidateCount < 1
                    || existingPairNogoods < 0) {
                throw new IllegalArgumentException(
                        "invalid fine pair-nogood endpoint-guard authority");
            }
            Objects.requireNonNull(work, "fine pair-nogood endpoint-guard work");
            this.depthCount = depthCount;
            this.candidateCount = candidateCount;
            wordsPerDepth = wordCount(candidateCount);
            int words = Math.multiplyExact(depthCount, wordsPerDepth);
            work.reserve(
                    Math.addExact((long) words, (long) depthCount),
                    "pair_nogood_endpoint_guard_allocation");
            markedCandidates = new long[words];
            minimumEarlierDepthByLaterDepth = new int[depthCount];
            Arrays.fill(minimumEarlierDepthByLaterDepth, depthCount);
            // The guard can only vouch for pairs it has seen all of. If nogoods already exist, it
            // starts disabled. Nothing in this class sets it back to true except after its own
            // mark, so it stays disabled for good.
            enabled = existingPairNogoods == 0;
        }

        void recordPair(
                int firstDepth,
                int firstCandidate,
                int secondDepth,
                int secondCandidate,
                FineCspWorkCharger work)
        {
            Objects.requireNonNull(work, "fine pair-nogood endpoint-guard mark work");
            if (!enabled) {
                return;
            }
            if (!validEntry(firstDepth, firstCandidate)
                    || !validEntry(secondDepth, secondCandidate)
                    || firstDepth == secondDepth) {
                // A bad pair is not thrown. Instead the guard stops giving positive answers, and
                // callers fall back to their full checks.
                poison();
                return;
            }

            // Only the later endpoint is marked. The earlier depth just lowers the scope bound for
            // that later depth.
            int laterDepth = Math.max(firstDepth, secondDepth);
            int laterCandidate = firstDepth > secondDepth
                    ? firstCandidate
                    : secondCandidate;
            int earlierDepth = Math.min(firstDepth, secondDepth);
            int word = word(laterDepth, laterCandidate);
            long bit = 1L << (laterCandidate & 0x3f);
            boolean newCandidate = (markedCandidates[word] & bit) == 0L;
            boolean earlierScope = earlierDepth < minimumEarlierDepthByLaterDepth[laterDepth];
            if (!newCandidate && !earlierScope) {
                // Nothing changes, so nothing is charged.
                return;
            }

            // Disabled while marking, so a failed reservation leaves the guard poisoned.
            enabled = false;
            work.reserve(1L, "pair_nogood_endpoint_guard_mark");
            if (newCandidate) {
                markedCandidates[word] |= bit;
            }
            if (earlierScope) {
                minimumEarlierDepthByLaterDepth[laterDepth] = earlierDepth;
            }
            enabled = true;
        }

        /** Positive evidence that the candidate has no relevant recorded pair now. */
        boolean definitelyClear(
                int depth,
                int candidate,
                int selectedDepth,
                FineCspWorkCharger work) {
            Objects.requireNonNull(work, "fine pair-nogood endpoint-guard probe work");
            requireEntry(depth, candidate);
            if (selectedDepth < 0 || selectedDepth > depth) {
                throw new IllegalArgumentException(
                        "fine pair-nogood selected prefix escaped its target depth");
            }
            if (!enabled) {
                return false;
            }
            if (minimumEarlierDepthByLaterDepth[depth] >= selectedDepth) {
                // No recorded pair at this depth reaches into the selected prefix.
                return true;
            }
            // The probe is charged only when the scope bound alone can't settle it and the
            // candidate bit must be read.
            work.reserve(1L, "pair_nogood_endpoint_guard_probe");
            long bit = 1L << (candidate & 0x3f);
            // A clear bit means no recorded pair ends at this candidate, whatever the earlier
            // depth.
            return (markedCandidates[word(depth, candidate)] & bit) == 0L;
        }

        boolean noRelevantScope(int depth, int selectedDepth) {
            if (depth < 0 || depth >= depthCount
                    || selectedDepth < 0 || selectedDepth > depth) {
                throw new IllegalArgumentException(
                        "fine pair-nogood scope escaped its selected prefix");
            }
            // False whenever the guard is disabled, so callers never skip pair checks on an
            // incomplete guard.
            return enabled && minimumEarlierDepthByLaterDepth[depth] >= selectedDepth;
        }

        void poison() {
            enabled = false;
        }

        boolean enabled() {
            return enabled;
        }

        /** Number of marked candidates at one depth. */
        int markedCount(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException(
                        "fine pair-nogood endpoint-guard depth escaped its authority");
            }
            int count = 0;
            int offset = Math.multiplyExact(depth, wordsPerDepth);
            for (int word = 0; word < wordsPerDepth; word++) {
                count = Math.addExact(count, Long.bitCount(markedCandidates[offset + word]));
            }
            return count;
        }

        private int word(int depth, int candidate) {
            return Math.addExact(
                    Math.multiplyExact(depth, wordsPerDepth),
                    candidate >>> 6);
        }

        private void requireEntry(int depth, int candidate) {
            if (!validEntry(depth, candidate)) {
                throw new IllegalArgumentException(
                        "fine pair-nogood endpoint escaped its guard authority");
            }
        }

        private boolean validEntry(int depth, int candidate) {
            return depth >= 0 && depth < depthCount
                    && candidate >= 0 && candidate < candidateCount;
        }

        private static int wordCount(int candidateCount) {
            // This is computed in long so candidate counts near Integer.MAX_VALUE don't overflow
            // before rounding up. toIntExact throws if the word count doesn't fit.
            return Math.toIntExact(Math.floorDiv(
                    Math.addExact(candidateCount, 63L),
                    64L));
        }

        /** Modeled memory footprint of a guard with the given dimensions. */
        static long modeledBytes(int depthCount, int candidateCount) {
            if (depthCount < 1 || depthCount > 62 || candidateCount < 1) {
                throw new IllegalArgumentException(
                        "invalid fine pair-nogood endpoint-guard modeled authority");
            }
            int words = Math.multiplyExact(depthCount, wordCount(candidateCount));
            return Math.addExact(
                    MODELED_BASE_BYTES,
                    Math.addExact(
                            FinePrimaryDistanceCache.primitiveArrayBytes(words, Long.BYTES),
                            FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES)));
        }

        /**
         * Splits the remaining bytes between the endpoint guard and, if eligible, the
         * empty-group memo; the guard is admitted first.
         */
        static OptionalMemoryPlan optionalMemoryPlan(
                int depthCount,
                int candidateCount,
                long remainingBytes,
                boolean emptyGroupEligible)
        {
            if (remainingBytes < 0L) {
                throw new IllegalArgumentException(
                        "negative fine pair-nogood optional-memory remainder");
            }
            long endpointGuardBytes =
                    FinePairNogoodEndpointGuard.modeledBytes(depthCount, candidateCount);
            // The guard is admitted whole or not at all. The memo gets only what is left, with
            // candidateCount as its group capacity. With 1000 bytes left, a 700-byte guard and a
            // 400-byte memo, only the guard is admitted.
            long admittedGuardBytes =
                    endpointGuardBytes <= remainingBytes ? endpointGuardBytes : 0L;
            long remainingAfterGuard = Math.subtractExact(
                    remainingBytes,
                    admittedGuardBytes);

            long emptyGroupBytes = 0L;
            if (emptyGroupEligible) {
                long requestedEmptyGroupBytes = FineGeometryEmptyGroupMemo
                        .modeledBytes(depthCount, candidateCount);
                if (requestedEmptyGroupBytes <= remainingAfterGuard) {
                    emptyGroupBytes = requestedEmptyGroupBytes;
                }
            }
            return new OptionalMemoryPlan(
                    admittedGuardBytes,
                    emptyGroupBytes);
        }
    }

    static final class FineStaticGeometryDomains {

        private static final long MODELED_BASE_BYTES = 512L;
        private static final int[] EMPTY_INDEX = new int[0];
        private static final int REMOVAL_OWNER_BITS = 6;
        /**
         * The mask is (1 << REMOVAL_OWNER_BITS) - 1, so the two constants must change together.
         */
        private static final int REMOVAL_OWNER_MASK = 63;
        private static final int MAXIMUM_PACKED_CANDIDATE = 33554430;
        /**
         * The two geometry sentinels must differ: -1 marks a clear group and -2 a clear domain.
         */
        private static final long GROUP_GEOMETRY_CLEAR = -1L;
        static final long DOMAIN_GEOMETRY_CLEAR = -2L;
        /**
         * Minimum above maximum marks an empty primary interval.
         */
        private static final long EMPTY_PRIMARY_MINIMUM = Long.MAX_VALUE;
        private static final long EMPTY_PRIMARY_MAXIMUM = -1L;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        private final int[] removalTags;
        private final int[] removedByOwner;
        private final int[] removedTotals;
        private final int[] activeCandidates;
        private final int[] stagedRemovedByFuture;
        private final long[] minimumPrimaryByOwnerPrefix;
        private final long[] maximumPrimaryByOwnerPrefix;
        private final long[] stagedMinimumPrimaryByFuture;
        private final long[] stagedMaximumPrimaryByFuture;
        private final long[] packedCoarseAnchorByDepth;
        private final boolean primaryIntervalsEnabled;
        private final int directMinimumXUnit;
        private final int[] directRowByXUnit;
        private final int[] directMinimumZUnits;
        private final int[] directRowOffsets;
        private final int[] directCandidatePlusOne;
        private int activeDepth;
        private int trailSize;
        private boolean enabled = true;
        /**
         * -1 means nothing is prepared yet, so the first prepare never matches a stored revision
         * or depth.
         */
        private long preparedSelectedRevision = -1L;
        private int preparedPrimaryDepth = -1;
        private long preparedPrimaryMinimum = EMPTY_PRIMARY_MINIMUM;
        private long preparedPrimaryMaximum = EMPTY_PRIMARY_MAXIMUM;

        private record DirectIndexShape(
                int minimumXUnit,
                int xSpanUnits,
                int rowCount,
                int latticeEntries) {

            /**
             * Rejecting empty shapes keeps an enabled index's arrays non-empty, which
             * directIndexEnabled relies on.
             */
            private DirectIndexShape {
                if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
                    throw new IllegalArgumentException(
                            "invalid fine geometry direct index shape");
                }
            }
        }

        /**
         * The direct index is off and there are no coarse anchors, so primary intervals stay
         * disabled.
         */
        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                FineCspWorkCharger work) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    null, null, work, false);
        }

        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    null, null, work, enableDirectIndex);
        }

        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                C3LocalPlaceCatalog catalog,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    catalog, null, work, enableDirectIndex);
        }

        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                RegionalSettlementPlan.Point[] coarseAnchorsByDepth,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    null, coarseAnchorsByDepth, work, enableDirectIndex);
        }

        private FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                C3LocalPlaceCatalog catalog,
                RegionalSettlementPlan.Point[] coarseAnchorsByDepth,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this.authority = Objects.requireNonNull(authority,
                    "fine static-geometry candidate authority");
            this.forbiddenDeltas = Objects.requireNonNull(forbiddenDeltas,
                    "fine static-geometry forbidden deltas");
            Objects.requireNonNull(ordinalByDepth, "fine static-geometry schedule");
            Objects.requireNonNull(traderIndexByDepth,
                    "fine static-geometry trader schedule");
            Objects.requireNonNull(work, "fine static-geometry work authority");
            // Schedules must have between 1 and 62 depths.
            if (ordinalByDepth.length < 1
                    || ordinalByDepth.length > 62) {
                throw new IllegalArgumentException(
                        "fine static-geometry depth must be in [1,62]");
            }
            if (traderIndexByDepth.length != ordinalByDepth.length) {
                throw new IllegalArgumentException(
                        "fine static-geometry schedules differ in length");
            }
            if (coarseAnchorsByDepth != null
                    && coarseAnchorsByDepth.length != ordinalByDepth.length) {
                throw new IllegalArgumentException(
                        "fine static-geometry coarse anchors differ in length");
            }
            this.depthCount = ordinalByDepth.length;
            this.candidateCount = authority.candidateCount();
            // Authorities with more than 33554430 candidates are rejected.
            if (candidateCount > MAXIMUM_PACKED_CANDIDATE) {
                throw new IllegalArgumentException(
                        "fine static-geometry candidate authority cannot be packed");
            }
            DirectIndexShape directShape = enableDirectIndex
                    ? directIndexShape(authority, work)
                    : null;
            int domainEntries = Math.multiplyExact(depthCount,
                    candidateCount);
            int causeEntries = Math.multiplyExact(depthCount,
                    depthCount);
            // Charged before any array is allocated, at one unit per slot. That covers
            // domainEntries for removalTags, three depth-by-depth tables and eight per-depth
            // arrays, including the ordinal copy and the trader flags. Example: 4 depths and 100
            // candidates give 400 + 3 * 16 + 8 * 4 = 480 units.
            long allocationEntries = Math.addExact(domainEntries, Math.addExact(
                    Math.multiplyExact(3L, causeEntries),
                    Math.multiplyExact(8L, depthCount)));
            work.reserve(allocationEntries, "geometry_domain_allocation");
            if (directShape != null) {
                // One unit per slot of the four index arrays built below: xSpanUnits + rowCount +
                // (rowCount + 1) + latticeEntries. Example: a span of 5, 3 rows and 20 slots give
                // 5 + 3 + 4 + 20 = 32.
                long directZeroFill = Math.addExact(
                        Math.addExact(directShape.xSpanUnits(),
                                directShape.rowCount()),
                        Math.addExact(Math.addExact(
                                directShape.rowCount(), 1L),
                                directShape.latticeEntries()));
                work.reserve(directZeroFill,
                        "geometry_domain_index_allocation");
                work.reserve(Math.addExact(Math.multiplyExact(
                        3L, directShape.rowCount()), 1L),
                        "geometry_domain_index_row_metadata");
                work.reserve(candidateCount,
                        "geometry_domain_index_candidate_store");
            }
            // The schedule is copied, so later changes to the caller's array do not reach this
            // object.
            this.ordinalByDepth = ordinalByDepth.clone();
            this.traderByDepth = new byte[depthCount];
            for (int depth = 0; depth < depthCount; depth++) {
                // A negative trader index leaves the depth flagged 0. Any non-negative index
                // becomes 1.
                if (traderIndexByDepth[depth] >= 0) {
                    traderByDepth[depth] = 1;
                }
            }
            this.removalTags = new int[domainEntries];
            this.removedByOwner = new int[causeEntries];
            this.removedTotals = new int[depthCount];
            this.activeCandidates = new int[depthCount];
            this.stagedRemovedByFuture = new int[depthCount];
            this.minimumPrimaryByOwnerPrefix = new long[causeEntries];
            this.maximumPrimaryByOwnerPrefix = new long[causeEntries];
            this.stagedMinimumPrimaryByFuture = new long[depthCount];
            this.stagedMaximumPrimaryByFuture = new long[depthCount];
            this.packedCoarseAnchorByDepth = new long[depthCount];
            this.primaryIntervalsEnabled = catalog != null
                    || coarseAnchorsByDepth != null;
            // -1 marks a depth with no active candidate. The staged intervals start empty, with
            // the minimum above the maximum.
            Arrays.fill(activeCandidates, -1);
            Arrays.fill(stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
            Arrays.fill(stagedMaximumPrimaryByFuture, -1L);
            for (int decisionDepth = 0;
                    decisionDepth < depthCount;
                    decisionDepth++) {
                if (primaryIntervalsEnabled) {
                    // When a catalog is given, it supplies each depth's anchor by ordinal and the
                    // explicit anchors are ignored. Without a catalog, a null anchor fails
                    // construction. Without either, packedCoarseAnchorByDepth stays all zero.
                    RegionalSettlementPlan.Point anchor = catalog != null
                            ? catalog.coarseAnchor(
                                    ordinalByDepth[decisionDepth])
                            : Objects.requireNonNull(
                                    coarseAnchorsByDepth[decisionDepth],
                                    "fine static-geometry coarse anchor");
                    packedCoarseAnchorByDepth[decisionDepth] = packPoint(
                            anchor.x(), anchor.z());
                }
            }
            // The shared empty array marks a disabled index, and directIndexEnabled reads its
            // length.
            if (directShape == null) {
                this.directMinimumXUnit = 0;
                this.directRowByXUnit = EMPTY_INDEX;
                this.directMinimumZUnits = EMPTY_INDEX;
                this.directRowOffsets = EMPTY_INDEX;
                this.directCandidatePlusOne = EMPTY_INDEX;
            } else {
                this.directMinimumXUnit = directShape.minimumXUnit();
                this.directRowByXUnit = new int[directShape.xSpanUnits()];
                this.directMinimumZUnits = new int[directShape.rowCount()];
                this.directRowOffsets = new int[directShape.rowCount() + 1];
                this.directCandidatePlusOne = new int[directShape.latticeEntries()];
                buildDirectIndex(directShape);
            }
        }

        private void buildDirectIndex(DirectIndexShape shape) {
            int latticeOffset = 0;
            for (int row = 0; row < shape.rowCount(); row++) {
                int start = authority.rowStartCandidate(row);
                int end = authority.rowEndCandidate(row);
                // A row's X unit comes from its first candidate alone, and its Z span from its
                // first and last candidates. Each row's candidates must therefore be in ascending
                // Z order. floorDiv keeps negative coordinates on the grid: -1 and -16 both map to
                // unit -1.
                int xUnit = Math.floorDiv(authority.x(start), 16);
                int xIndex = Math.toIntExact(
                        Math.subtractExact((long) xUnit,
                                (long) shape.minimumXUnit()));
                if (directRowByXUnit[xIndex] != 0) {
                    throw new IllegalStateException(
                            "fine geometry direct index repeated an X row");
                }
                // Stored as row plus one so that zero means no row at this X unit.
                directRowByXUnit[xIndex] = row + 1;
                int minimumZUnit = Math.floorDiv(authority.z(start), 16);
                int maximumZUnit = Math.floorDiv(
                        authority.z(end - 1), 16);
                directMinimumZUnits[row] = minimumZUnit;
                directRowOffsets[row] = latticeOffset;
                // Example: Z values 32, 48 and 96 are units 2, 3 and 6, which gives five slots.
                // The candidates fill slots 0, 1 and 4, and slots 2 and 3 stay zero.
                int rowEntries = Math.addExact(Math.subtractExact(
                        maximumZUnit, minimumZUnit), 1);
                for (int candidate = start; candidate < end; candidate++) {
                    int zUnit = Math.floorDiv(authority.z(candidate), 16);
                    int index = Math.addExact(latticeOffset,
                            Math.subtractExact(zUnit, minimumZUnit));
                    if (directCandidatePlusOne[index] != 0) {
                        throw new IllegalStateException(
                                "fine geometry direct index repeated a candidate point");
                    }
                    directCandidatePlusOne[index] = candidate + 1;
                }
                latticeOffset = Math.addExact(latticeOffset, rowEntries);
            }
            directRowOffsets[shape.rowCount()] = latticeOffset;
            // The rows must fill exactly the lattice size measured for the shape, or construction
            // fails.
            if (latticeOffset != shape.latticeEntries()) {
                throw new IllegalStateException(
                        "fine geometry direct index shape changed during construction");
            }
        }

        int candidateIndexAt(int x, int z, FineCspWorkCharger work) {
            Objects.requireNonNull(work,
                    "fine geometry direct index work");
            // Without the direct index the authority does the lookup and charges one unit for each
            // probe it reports.
            if (directRowByXUnit.length == 0) {
                return authority.indexOf(x, z, () ->
                        work.reserve(1L,
                                "geometry_domain_index_probe"));
            }
            // With the direct index a lookup always costs exactly one unit, whether it hits or
            // misses.
            work.reserve(1L, "geometry_domain_index_probe");
            // Only points on the 16-block grid can be candidates here. floorMod makes -16 count as
            // on the grid.
            if (Math.floorMod(x, 16) != 0
                    || Math.floorMod(z, 16) != 0) {
                return -1;
            }
            int xUnit = Math.floorDiv(x, 16);
            // Widened to long so that a unit far below directMinimumXUnit cannot wrap around into
            // range.
            long xIndex = (long) xUnit - directMinimumXUnit;
            if (xIndex < 0L || xIndex >= directRowByXUnit.length) {
                return -1;
            }
            int rowPlusOne = directRowByXUnit[(int) xIndex];
            if (rowPlusOne == 0) {
                return -1;
            }
            int row = rowPlusOne - 1;
            int zUnit = Math.floorDiv(z, 16);
            long zIndex = (long) zUnit - directMinimumZUnits[row];
            int rowLength = directRowOffsets[row + 1]
                    - directRowOffsets[row];
            if (zIndex < 0L || zIndex >= rowLength) {
                return -1;
            }
            // An empty slot holds zero, so a grid point with no candidate returns -1.
            return directCandidatePlusOne[Math.addExact(
                    directRowOffsets[row], (int) zIndex)] - 1;
        }

        boolean directIndexEnabled() {
            return directRowByXUnit.length != 0;
        }

        boolean preparePrefix(
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work) {
            // Without a revision the result can't be reused. Any cached revision is dropped and no
            // primary interval is published.
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
            return preparePrefixUncached(
                    selectedCandidates, selectedDepth, work);
        }

        boolean preparePrefix(
                int[] selectedCandidates,
                int selectedDepth,
                long selectedRevision,
                FineCspWorkCharger work) {
            Objects.requireNonNull(work,
                    "fine static-geometry prefix work");
            // Revisions start at 1 because -1 marks that no revision is prepared.
            if (selectedRevision < 1L) {
                throw new IllegalArgumentException(
                        "fine static-geometry revision escaped its authority");
            }
            // The probe is charged even when the cached revision matches.
            work.reserve(1L, "geometry_domain_revision_probe");
            if (enabled && preparedSelectedRevision == selectedRevision
                    && activeDepth == selectedDepth) {
                return true;
            }
            // Cleared before any work, so an exception or failure partway through leaves no stale
            // revision behind.
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
            boolean prepared = preparePrefixUncached(
                    selectedCandidates, selectedDepth, work);
            if (prepared) {
                publishPreparedPrimaryInterval(selectedDepth);
                preparedSelectedRevision = selectedRevision;
            }
            return prepared;
        }

        void requirePreparedPrefixFromSuccessfulForward(int selectedDepth) {
            // Only a prefix prepared through a revisioned call passes. selectedDepth must also be
            // below depthCount, so a complete prefix never passes.
            if (selectedDepth < 0 || selectedDepth >= depthCount
                    || !enabled || preparedSelectedRevision < 1L
                    || activeDepth != selectedDepth
                    || (primaryIntervalsEnabled
                            && preparedPrimaryDepth != selectedDepth)) {
                throw new IllegalStateException(
                        "fine static-geometry forward handoff escaped its exact prefix");
            }
        }

        boolean prepareExtendedPrefix(
                int[] selectedCandidates,
                int selectedDepth,
                long parentRevision,
                long selectedRevision,
                FineCspWorkCharger work) {
            Objects.requireNonNull(work,
                    "fine static-geometry prefix work");
            if (parentRevision < 1L || selectedRevision < 1L) {
                throw new IllegalArgumentException(
                        "fine static-geometry revision escaped its authority");
            }
            work.reserve(1L, "geometry_domain_revision_probe");
            if (enabled && activeDepth == selectedDepth
                    && preparedSelectedRevision == selectedRevision) {
                return true;
            }
            boolean exactParent = enabled && selectedDepth > 0
                    && activeDepth == selectedDepth - 1
                    && preparedSelectedRevision == parentRevision;
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
            boolean prepared;
            // Fast path: the active state already holds the parent prefix at depth selectedDepth -
            // 1, so only the last selected candidate is applied. The earlier entries of
            // selectedCandidates are not compared, so the caller must pass the parent's prefix
            // unchanged in them.
            if (exactParent) {
                if (selectedDepth > depthCount || selectedCandidates == null
                        || selectedCandidates.length < selectedDepth) {
                    throw new IllegalArgumentException(
                            "fine static-geometry prefix escaped its authority");
                }
                int selectedCandidate = selectedCandidates[selectedDepth - 1];
                if (selectedCandidate < 0 || selectedCandidate >= candidateCount) {
                    throw new IllegalArgumentException(
                            "fine static-geometry selected candidate is absent");
                }
                prepared = applySelected(
                        selectedDepth - 1, selectedCandidate, work);
                if (!prepared) {
                    // A failed extension disables the domains. After that, preparePrefixUncached
                    // returns false at once and the revision fast paths never match.
                    enabled = false;
                    return false;
                }
            } else {
                prepared = preparePrefixUncached(
                        selectedCandidates, selectedDepth, work);
            }
            if (prepared) {
                publishPreparedPrimaryInterval(selectedDepth);
                preparedSelectedRevision = selectedRevision;
            }
            return prepared;
        }

        private void publishPreparedPrimaryInterval(int selectedDepth) {
            invalidatePreparedPrimaryInterval();
            // A full-depth prefix, or one that doesn't match the active depth, publishes nothing
            // and leaves the interval invalid.
            if (!primaryIntervalsEnabled || selectedDepth >= depthCount
                    || activeDepth != selectedDepth) {
                return;
            }
            long minimum = Long.MAX_VALUE;
            long maximum = -1L;
            if (selectedDepth > 0) {
                // Element (selectedDepth, selectedDepth - 1) of the depth-by-depth prefix tables.
                // Example: with 4 depths, selected depth 2 reads index 2 * 4 + 1 = 9.
                int interval = selectedDepth * depthCount + selectedDepth - 1;
                minimum = minimumPrimaryByOwnerPrefix[interval];
                maximum = maximumPrimaryByOwnerPrefix[interval];
                // A negative maximum marks an empty interval. A non-empty interval needs 0 <=
                // minimum <= maximum.
                if (maximum >= 0L && (minimum < 0L || minimum > maximum)) {
                    throw new IllegalStateException(
                            "fine static-geometry prepared primary interval escaped authority");
                }
            }
            this.preparedPrimaryMinimum = minimum;
            this.preparedPrimaryMaximum = maximum;
            this.preparedPrimaryDepth = selectedDepth;
        }

        private void invalidatePreparedPrimaryInterval() {
            preparedPrimaryDepth = -1;
            preparedPrimaryMinimum = Long.MAX_VALUE;
            preparedPrimaryMaximum = -1L;
        }

        private boolean preparedPrimaryIntervalMatches(int depth) {
            return primaryIntervalsEnabled && preparedSelectedRevision >= 1L
                    && preparedPrimaryDepth == depth && activeDepth == depth;
        }

        private boolean preparePrefixUncached(
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work) {
            Objects.requireNonNull(selectedCandidates,
                    "fine static-geometry selected candidates");
            Objects.requireNonNull(work,
                    "fine static-geometry prefix work");
            if (!enabled) {
                return false;
            }
            if (selectedDepth < 0 || selectedDepth > depthCount
                    || selectedCandidates.length < selectedDepth) {
                throw new IllegalArgumentException(
                        "fine static-geometry prefix escaped its authority");
            }
            // Finds the longest common prefix of the active and selected candidates, charging one
            // unit per comparison, so only the differing tail is applied.
            int common = Math.min(activeDepth, selectedDepth);
            int matching = 0;
            while (matching < common) {
                work.reserve(1L,
                        "geometry_domain_lcp_probe");
                if (activeCandidates[matching] != selectedCandidates[matching]) {
                    break;
                }
                matching++;
            }
            rollbackTo(matching, work);
            for (int selected = matching;
                    selected < selectedDepth;
                    selected++) {
                int candidate = selectedCandidates[selected];
                if (candidate < 0 || candidate >= candidateCount) {
                    throw new IllegalArgumentException(
                            "fine static-geometry selected candidate is absent");
                }
                // A candidate that can't be applied disables the domains for good and drops the
                // cached revision.
                if (!applySelected(selected, candidate, work)) {
                    enabled = false;
                    preparedSelectedRevision = -1L;
                    return false;
                }
            }
            return true;
        }

        private boolean applySelected(int selectedDepth, int selectedCandidate, FineCspWorkCharger work) {
            if (activeDepth != selectedDepth || activeCandidates[selectedDepth] != -1)
                throw new IllegalStateException("fine static-geometry application escaped its unpublished suffix");
            // Staged counts are zeroed, but staged min/max are not; stageRemoval overwrites them
            // when a depth's count is still 0.
            int futureCount = depthCount - selectedDepth - 1;
            if (futureCount > 0) {
                work.reserve(futureCount, "geometry_domain_stage_clear");
                Arrays.fill(stagedRemovedByFuture, selectedDepth + 1, depthCount, 0);
            }
            int selectedOrdinal = ordinalByDepth[selectedDepth];
            int selectedX = authority.x(selectedCandidate);
            int selectedZ = authority.z(selectedCandidate);
            int removalTag = packedRemovalTag(selectedDepth, selectedCandidate);
            for (int futureDepth = selectedDepth + 1; futureDepth < depthCount; futureDepth++) {
                work.reserve(1L, "geometry_domain_future_depth_cursor");
                int filteredDepth = futureDepth;
                int futureOrdinal = ordinalByDepth[filteredDepth];
                int minimumGap = minimumGap(filteredDepth);
                boolean prepared;
                if (directIndexEnabled()) {
                    prepared = forbiddenDeltas.preparePair(futureOrdinal, selectedOrdinal, minimumGap,
                            work, "pair_gap");
                    if (prepared) {
                        stageCandidateWindowRemovals(filteredDepth, futureOrdinal, selectedOrdinal,
                                selectedX, selectedZ, minimumGap, removalTag, work);
                    }
                } else {
                    prepared = forbiddenDeltas.forEachForbiddenDelta(futureOrdinal, selectedOrdinal,
                            minimumGap, work, (deltaXUnits, deltaZUnits) -> {
                                int candidate;
                                // Deltas are in units of 16. A product or coordinate that
                                // overflows an int lies outside the authority and is skipped.
                                try {
                                    int futureX = Math.toIntExact(Math.subtractExact(selectedX,
                                            Math.multiplyExact((long)deltaXUnits, 16)));
                                    int futureZ = Math.toIntExact(Math.subtractExact(selectedZ,
                                            Math.multiplyExact((long)deltaZUnits, 16)));
                                    candidate = candidateIndexAt(futureX, futureZ, work);
                                } catch (ArithmeticException outsideAuthority) {
                                    candidate = -1;
                                }
                                if (candidate < 0)
                                    return;
                                work.reserve(1L, "geometry_domain_support_probe");
                                if (authority.supports(futureOrdinal, candidate))
                                    stageRemoval(filteredDepth, candidate, removalTag, work);
                            });
                }
                if (!prepared)
                    return false;
            }
            if (futureCount > 0)
                work.reserve(Math.multiplyExact(4L, futureCount), "geometry_domain_count_commit");
            // All checks run before any count is written, so a thrown check leaves removedByOwner,
            // removedTotals and trailSize untouched. Each owner column must already be zero, which
            // a rollback past this owner guarantees.
            int stagedTotal = 0;
            for (int futureDepth = selectedDepth + 1; futureDepth < depthCount; futureDepth++) {
                int cause = futureDepth * depthCount + selectedDepth;
                if (removedByOwner[cause] != 0)
                    throw new IllegalStateException("fine static-geometry owner column was not invalidated");
                int staged = stagedRemovedByFuture[futureDepth];
                if (staged < 0 || removedTotals[futureDepth] > Integer.MAX_VALUE - staged)
                    throw new IllegalStateException("fine static-geometry staged count escaped its authority");
                long stagedMinimum = stagedMinimumPrimaryByFuture[futureDepth];
                long stagedMaximum = stagedMaximumPrimaryByFuture[futureDepth];
                if (staged > 0 && (stagedMinimum < 0L || stagedMaximum < stagedMinimum))
                    throw new IllegalStateException("fine static-geometry staged primary interval escaped its authority");
                stagedTotal = Math.addExact(stagedTotal, staged);
            }
            if (trailSize > Integer.MAX_VALUE - stagedTotal)
                throw new IllegalStateException("fine static-geometry live removal count overflowed");
            for (int futureDepth = selectedDepth + 1; futureDepth < depthCount; futureDepth++) {
                int staged = stagedRemovedByFuture[futureDepth];
                removedByOwner[futureDepth * depthCount + selectedDepth] = staged;
                removedTotals[futureDepth] += staged;
                int interval = futureDepth * depthCount + selectedDepth;
                long minimum = staged == 0 ? Long.MAX_VALUE : stagedMinimumPrimaryByFuture[futureDepth];
                long maximum = staged == 0 ? -1L : stagedMaximumPrimaryByFuture[futureDepth];
                // Each prefix cell holds the min and max squared primary distance over removals by
                // owners 0..selectedDepth. The cell for the previous owner is still valid because
                // activeDepth equals selectedDepth. A maximum of -1 marks an empty prefix, and
                // Long.MAX_VALUE / -1 are the empty sentinels.
                if (selectedDepth > 0) {
                    int previous = interval - 1;
                    long previousMaximum = maximumPrimaryByOwnerPrefix[previous];
                    if (previousMaximum >= 0L) {
                        minimum = Math.min(minimum, minimumPrimaryByOwnerPrefix[previous]);
                        maximum = Math.max(maximum, previousMaximum);
                    }
                }
                minimumPrimaryByOwnerPrefix[interval] = minimum;
                maximumPrimaryByOwnerPrefix[interval] = maximum;
            }
            trailSize += stagedTotal;
            // Publishing the candidate is what makes every tag staged above live at once. Before
            // this line the new tags decode as stale because activeCandidates[selectedDepth] is
            // still -1. An early false return therefore leaves no visible removal and no change to
            // activeDepth.
            activeCandidates[selectedDepth] = selectedCandidate;
            activeDepth = selectedDepth + 1;
            return true;
        }

        private void stageCandidateWindowRemovals(int futureDepth, int futureOrdinal,
                int selectedOrdinal, int selectedX, int selectedZ, int minimumGap,
                int removalTag, FineCspWorkCharger work) {
            int minimumDeltaX = forbiddenDeltas.minimumDeltaXUnits(futureOrdinal, selectedOrdinal, minimumGap);
            int minimumDeltaZ = forbiddenDeltas.minimumDeltaZUnits(futureOrdinal, selectedOrdinal, minimumGap);
            int preparedWidth = forbiddenDeltas.width(futureOrdinal, selectedOrdinal, minimumGap);
            int preparedHeight = forbiddenDeltas.height(futureOrdinal, selectedOrdinal, minimumGap);
            // A future candidate is forbidden when selected - future lies in the prepared delta
            // window. For example, with selectedXUnit 10, minimumDeltaX -2 and width 5, the future
            // x units run from 8 to 12.
            long maximumDeltaX = Math.addExact(minimumDeltaX, (long)preparedWidth - 1L);
            long maximumDeltaZ = Math.addExact(minimumDeltaZ, (long)preparedHeight - 1L);
            int selectedXUnit = Math.floorDiv(selectedX, 16);
            int selectedZUnit = Math.floorDiv(selectedZ, 16);
            long minimumFutureXUnit = Math.subtractExact(selectedXUnit, maximumDeltaX);
            long maximumFutureXUnit = Math.subtractExact((long)selectedXUnit, (long)minimumDeltaX);
            long minimumFutureZUnit = Math.subtractExact(selectedZUnit, maximumDeltaZ);
            long maximumFutureZUnit = Math.subtractExact((long)selectedZUnit, (long)minimumDeltaZ);
            long firstXIndex = Math.max(0L, Math.subtractExact(minimumFutureXUnit, (long)directMinimumXUnit));
            long lastXIndex = Math.min((long)directRowByXUnit.length - 1L,
                    Math.subtractExact(maximumFutureXUnit, (long)directMinimumXUnit));
            if (firstXIndex > lastXIndex)
                return;
            for (long xIndex = firstXIndex; xIndex <= lastXIndex; xIndex++) {
                work.reserve(1L, "geometry_domain_window_x_cursor");
                int rowPlusOne = directRowByXUnit[(int)xIndex];
                // A stored value of 0 means no candidate row exists at this x unit; other values
                // are row + 1.
                if (rowPlusOne == 0)
                    continue;
                int row = rowPlusOne - 1;
                int rowStart = authority.rowStartCandidate(row);
                int rowEnd = authority.rowEndCandidate(row);
                int rowMinimumZUnit = Math.floorDiv(authority.z(rowStart), 16);
                int rowMaximumZUnit = Math.floorDiv(authority.z(rowEnd - 1), 16);
                // A row's z range comes from its first and last candidates, so rows are expected
                // to be ordered by z.
                if (maximumFutureZUnit < rowMinimumZUnit || minimumFutureZUnit > rowMaximumZUnit)
                    continue;
                int firstZUnit = Math.toIntExact(Math.max(minimumFutureZUnit, (long)rowMinimumZUnit));
                int firstZ = Math.multiplyExact(firstZUnit, 16);
                int fromCandidate = authority.firstCandidateAtOrAfterZ(row, firstZ,
                        () -> work.reserve(1L, "geometry_domain_window_z_split_probe"));
                int futureXUnit = Math.addExact(directMinimumXUnit, (int)xIndex);
                int deltaX = Math.toIntExact(Math.subtractExact((long)selectedXUnit, (long)futureXUnit));
                long preparedXIndex = (long)deltaX - minimumDeltaX;
                int cachedZWord = -1;
                long cachedForbiddenWord = 0L;
                rowWords:
                while (true) {
                    work.reserve(1L, "geometry_domain_window_support_word_cursor");
                    int firstCandidate = authority.nextSupportedCandidateInRow(futureOrdinal, row, fromCandidate);
                    if (firstCandidate < 0)
                        break;
                    int candidateWordIndex = firstCandidate >>> 6;
                    int candidateWordStart = candidateWordIndex << 6;
                    int candidateWordEnd = Math.min(rowEnd, Math.addExact(candidateWordStart, 64));
                    long candidates = authority.supportedCandidateWord(futureOrdinal, candidateWordIndex);
                    // Support words index candidates globally in groups of 64. Bits below the
                    // cursor and bits past the row end are masked off so only this row's remaining
                    // candidates are visited.
                    candidates &= (-1L) << (firstCandidate & 63);
                    int retainedBits = candidateWordEnd - candidateWordStart;
                    if (retainedBits < 64)
                        candidates &= (1L << retainedBits) - 1L;
                    while (candidates != 0L) {
                        int candidate = Math.addExact(candidateWordStart, Long.numberOfTrailingZeros(candidates));
                        int futureZUnit = Math.floorDiv(authority.z(candidate), 16);
                        // Candidates in a row are ordered by z, so the rest of this row is out of the window.
                        if (futureZUnit > maximumFutureZUnit)
                            break rowWords;
                        int deltaZ = Math.toIntExact(Math.subtractExact((long)selectedZUnit, (long)futureZUnit));
                        long preparedZIndex = (long)deltaZ - minimumDeltaZ;
                        boolean forbidden;
                        if (preparedXIndex >= 0L && preparedXIndex < preparedWidth
                                && preparedZIndex >= 0L && preparedZIndex < preparedHeight) {
                            int zIndex = (int)preparedZIndex;
                            int zWord = zIndex >>> 6;
                            // z only grows along the row, so one forbidden-table word serves
                            // consecutive candidates until zIndex crosses into the next 64-bit
                            // word.
                            if (zWord != cachedZWord) {
                                cachedForbiddenWord = forbiddenDeltas.forbiddenWord(futureOrdinal,
                                        selectedOrdinal, minimumGap, (int)preparedXIndex, zWord, work);
                                cachedZWord = zWord;
                            }
                            forbidden = (cachedForbiddenWord & (1L << (zIndex & 63))) != 0L;
                        } else {
                            forbidden = forbiddenDeltas.forbiddenAtPreparedDeltaUnits(futureOrdinal,
                                    selectedOrdinal, minimumGap, deltaX, deltaZ, work);
                        }
                        if (forbidden)
                            stageRemoval(futureDepth, candidate, removalTag, work);
                        candidates &= candidates - 1L;
                    }
                    // The next pass restarts at the following word of the same row.
                    if (candidateWordEnd >= rowEnd)
                        break;
                    fromCandidate = candidateWordEnd;
                }
            }
        }

        /**
         * The first live owner keeps the entry, so each removal counts once and removedTotals
         * cannot pass the supported count. With primary intervals disabled every distance is 0.
         */
        private void stageRemoval(int futureDepth, int candidate, int removalTag, FineCspWorkCharger work) {
            int entry = Math.addExact(Math.multiplyExact(futureDepth, candidateCount), candidate);
            if (removalOwner(entry) >= 0)
                return;
            work.reserve(1L, "geometry_domain_removal");
            int staged = stagedRemovedByFuture[futureDepth];
            long primarySquared = primaryIntervalsEnabled
                    ? squaredDistanceToPackedPoint(authority.x(candidate), authority.z(candidate),
                    packedCoarseAnchorByDepth[futureDepth]) : 0L;
            removalTags[entry] = removalTag;
            stagedRemovedByFuture[futureDepth] = Math.incrementExact(staged);
            if (staged == 0) {
                stagedMinimumPrimaryByFuture[futureDepth] = primarySquared;
                stagedMaximumPrimaryByFuture[futureDepth] = primarySquared;
            } else {
                stagedMinimumPrimaryByFuture[futureDepth] = Math.min(
                        stagedMinimumPrimaryByFuture[futureDepth], primarySquared);
                stagedMaximumPrimaryByFuture[futureDepth] = Math.max(
                        stagedMaximumPrimaryByFuture[futureDepth], primarySquared);
            }
        }

        /**
         * Every count is validated before any is cleared, so a failing restore leaves the state
         * intact. Prefix interval cells of rolled-back owners are left as they are. They are read
         * only for owner activeDepth - 1 and are rewritten when that owner is applied again.
         */
        private void rollbackTo(int retainedDepth, FineCspWorkCharger work) {
            if (retainedDepth < 0 || retainedDepth > activeDepth)
                throw new IllegalArgumentException("fine static-geometry rollback escaped its active prefix");
            int previousActiveDepth = activeDepth;
            long ownerFutureCells = 0L;
            for (int owner = retainedDepth; owner < previousActiveDepth; owner++)
                ownerFutureCells = Math.addExact(ownerFutureCells, (long)depthCount - owner - 1L);
            int clearedOwners = previousActiveDepth - retainedDepth;
            long restoreWork = Math.addExact(Math.multiplyExact(2L, ownerFutureCells), clearedOwners);
            if (restoreWork > 0L)
                work.reserve(restoreWork, "geometry_domain_restore");
            int restored = 0;
            for (int owner = retainedDepth; owner < previousActiveDepth; owner++) {
                for (int futureDepth = owner + 1; futureDepth < depthCount; futureDepth++) {
                    int count = removedByOwner[futureDepth * depthCount + owner];
                    if (count < 0 || count > removedTotals[futureDepth])
                        throw new IllegalStateException("fine static-geometry restore count escaped its authority");
                    restored = Math.addExact(restored, count);
                }
            }
            if (restored > trailSize)
                throw new IllegalStateException("fine static-geometry restore exceeded live removals");
            for (int owner = retainedDepth; owner < previousActiveDepth; owner++) {
                for (int futureDepth = owner + 1; futureDepth < depthCount; futureDepth++) {
                    int cause = futureDepth * depthCount + owner;
                    int count = removedByOwner[cause];
                    removedTotals[futureDepth] -= count;
                    removedByOwner[cause] = 0;
                }
            }
            trailSize -= restored;
            Arrays.fill(activeCandidates, retainedDepth, previousActiveDepth, -1);
            activeDepth = retainedDepth;
        }

        boolean removed(int depth, int candidate) {
            return removalOwner(depth, candidate) >= 0;
        }

        int removalOwner(int depth, int candidate) {
            requireDepthAndCandidate(depth, candidate);
            return removalOwner(depth * candidateCount + candidate);
        }

        /**
         * A tag is live only while its owner depth is still inside the active prefix and that
         * depth still holds the same selected candidate. Rollback and reset therefore never clear
         * removalTags: lowering activeDepth or writing -1 into activeCandidates makes the old tags
         * read as "not removed". A zero tag decodes to owner -1, which is never live.
         */
        private int removalOwner(int entry) {
            int tag = removalTags[entry];
            int owner = (tag & 63) - 1;
            if (owner < 0 || owner >= activeDepth)
                return -1;
            int selectedCandidate = (tag >>> 6) - 1;
            return activeCandidates[owner] == selectedCandidate ? owner : -1;
        }

        /**
         * When the prepared interval applies to this depth and is empty, returns 0 without
         * charging work. An out-of-range candidate skips this and is rejected by the checked
         * lookup.
         */
        long conflictCause(int depth, int candidate, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "fine static-geometry conflict work");
            if (candidate >= 0 && candidate < candidateCount
                    && preparedPrimaryIntervalMatches(depth)) {
                if (preparedPrimaryMaximum < 0L)
                    return 0L;
            }
            work.reserve(1L, "geometry_domain_owner_probe");
            int owner = removalOwner(depth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        long conflictCauseForTraderStage(int depth, int candidate, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "fine static-geometry trader-stage conflict work");
            if (candidate >= 0 && candidate < candidateCount
                    && preparedPrimaryIntervalMatches(depth)) {
                if (preparedPrimaryMaximum < 0L)
                    return 0L;
            }
            work.reserve(1L, "geometry_domain_owner_probe_trader_stage");
            int owner = removalOwner(depth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * Returns -1 when the primary interval proves no live owner removed anything at this
         * distance, 0 when the probe found no owner, and otherwise the owner's bit. Without
         * primary intervals the probe always runs.
         */
        long conflictCauseOrClearGroup(int depth, int candidate, FineCspWorkCharger work) {
            requireDepthAndCandidate(depth, candidate);
            Objects.requireNonNull(work, "fine static-geometry group conflict work");
            if (preparedPrimaryIntervalMatches(depth)) {
                long maximum = preparedPrimaryMaximum;
                if (maximum < 0L)
                    return -1L;
                long primarySquared = squaredDistanceToPackedPoint(
                        authority.x(candidate), authority.z(candidate), packedCoarseAnchorByDepth[depth]);
                if (primarySquared < preparedPrimaryMinimum || primarySquared > maximum)
                    return -1L;
                work.reserve(1L, "geometry_domain_owner_probe_group_first");
                int owner = removalOwner(depth * candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            work.reserve(1L, "geometry_domain_owner_probe_group_first");
            if (!primaryIntervalsEnabled) {
                int owner = removalOwner(depth * candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            if (activeDepth == 0)
                return -1L;
            if (depth < activeDepth)
                throw new IllegalArgumentException("fine static-geometry group escaped its active suffix");
            // This cell spans removals by all live owners 0..activeDepth-1. That is why depth must
            // not lie inside the active prefix.
            int interval = depth * depthCount + activeDepth - 1;
            long maximum = maximumPrimaryByOwnerPrefix[interval];
            if (maximum < 0L)
                return -1L;
            long packedAnchor = packedCoarseAnchorByDepth[depth];
            long primarySquared = squaredDistanceToPackedPoint(authority.x(candidate),
                    authority.z(candidate), packedAnchor);
            if (primarySquared < minimumPrimaryByOwnerPrefix[interval]
                    || primarySquared > maximum)
                return -1L;
            int owner = removalOwner(depth * candidateCount + candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * Returns -2 when nothing at this depth is removed and -1 when some but not all supported
         * candidates are removed. When the domain is empty, returns the mask of owners that
         * removed anything. A depth with no supported candidates returns mask 0.
         */
        long emptyCause(int depth, FineCspWorkCharger work) {
            requireDepth(depth);
            Objects.requireNonNull(work, "fine static-geometry empty work");
            work.reserve(1L, "geometry_domain_empty_probe");
            int removed = removedTotals[depth];
            int supported = authority.supportedCandidateCount(ordinalByDepth[depth]);
            if (removed != supported)
                return removed == 0 ? -2L : -1L;
            long cause = 0L;
            for (int owner = 0; owner < depth; owner++) {
                work.reserve(1L, "geometry_domain_cause_probe");
                if (removedByOwner[depth * depthCount + owner] > 0)
                    cause |= 1L << owner;
            }
            return cause;
        }

        long conflictCauseAfterEmptyProbe(int depth, int candidate, long domainState,
                FineCspWorkCharger work) {
            // -2 from emptyCause means nothing at this depth is removed, so no owner can conflict.
            if (domainState == -2L)
                return 0L;
            Objects.requireNonNull(work, "fine static-geometry forward conflict work");
            if (candidate >= 0 && candidate < candidateCount
                    && preparedPrimaryIntervalMatches(depth)) {
                if (preparedPrimaryMaximum < 0L)
                    return 0L;
            }
            work.reserve(1L, "geometry_domain_owner_probe_forward");
            int owner = removalOwner(depth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * removalTags is not cleared; activeDepth 0 makes every tag stale.
         */
        void reset() {
            Arrays.fill(removedByOwner, 0);
            Arrays.fill(removedTotals, 0);
            Arrays.fill(activeCandidates, -1);
            Arrays.fill(stagedRemovedByFuture, 0);
            Arrays.fill(stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
            Arrays.fill(stagedMaximumPrimaryByFuture, -1L);
            activeDepth = 0;
            trailSize = 0;
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
        }

        boolean enabled() {
            return enabled;
        }

        int activeDepth() {
            return activeDepth;
        }

        int trailSize() {
            return trailSize;
        }

        private int minimumGap(int depth) {
            // Trader depths use the larger gap.
            return traderByDepth[depth] == 0 ? MINIMUM_LOCATION_ENVELOPE_GAP : MINIMUM_TRADER_ENVELOPE_GAP;
        }

        private void requireDepth(int depth) {
            if (depth < 0 || depth >= depthCount)
                throw new IllegalArgumentException("fine static-geometry depth escaped its authority");
        }

        private void requireDepthAndCandidate(int depth, int candidate) {
            requireDepth(depth);
            if (candidate < 0 || candidate >= candidateCount)
                throw new IllegalArgumentException("fine static-geometry candidate escaped its authority");
        }

        /**
         * The owner is capped below 63 so that owner + 1 fits the 6-bit field and 1L << owner fits
         * a long cause mask. The candidate cap keeps (candidate + 1) << 6 inside an int. For
         * example, owner 2 with candidate 5 packs to (6 << 6) | 3 = 387.
         */
        private static int packedRemovalTag(int ownerDepth, int selectedCandidate) {
            if (ownerDepth < 0 || ownerDepth >= 63 || selectedCandidate < 0
                    || selectedCandidate > (Integer.MAX_VALUE >>> 6) - 1)
                throw new IllegalArgumentException("fine static-geometry removal tag escaped its authority");
            return ((selectedCandidate + 1) << 6) | (ownerDepth + 1);
        }

        record OptionalMemoryPlan(long coverageMemoBytes, long directIndexBytes) {
            OptionalMemoryPlan {
                if (coverageMemoBytes < 0L || directIndexBytes < 0L) {
                    throw new IllegalArgumentException(
                            "negative fine optional-memory selection");
                }
            }
        }

        private static DirectIndexShape directIndexShape(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineCspWorkCharger work) {
            Objects.requireNonNull(authority, "fine geometry direct index authority");
            int rowCount = authority.rowCount();
            // Only the first candidate of row 0 and the last candidate of the last row set the x
            // span. The span is therefore right only when candidates run in ascending x across
            // rows.
            int firstCandidate = authority.rowStartCandidate(0);
            int lastCandidate = authority.rowEndCandidate(rowCount - 1) - 1;
            // floorDiv rounds toward negative infinity, so x = -1 lands in unit -1, not 0. For x
            // from -32 to 48 the units run from -2 to 3, giving a span of 6.
            int minimumXUnit = Math.floorDiv(authority.x(firstCandidate), 16);
            int maximumXUnit = Math.floorDiv(authority.x(lastCandidate), 16);
            int xSpanUnits = Math.toIntExact(Math.addExact(
                    Math.subtractExact((long) maximumXUnit, (long) minimumXUnit),
                    1L));
            long latticeEntries = 0L;
            for (int row = 0; row < rowCount; row++) {
                // Public callers pass null, so work is charged here only on the optional-memory
                // path.
                if (work != null) {
                    work.reserve(1L, "geometry_domain_index_shape_probe");
                }
                int start = authority.rowStartCandidate(row);
                int end = authority.rowEndCandidate(row);
                // Each row must be non-empty and start on the 16-block grid in x and z. Its last z
                // must also be on the grid, so the z unit range below counts whole lattice steps.
                if (start >= end
                        || Math.floorMod(authority.x(start), 16) != 0
                        || Math.floorMod(authority.z(start), 16) != 0
                        || Math.floorMod(authority.z(end - 1), 16) != 0) {
                    throw new IllegalStateException(
                            "fine geometry direct index escaped its 16-block rows");
                }
                // A row covering z from 0 to 48 spans units 0 to 3 and adds 4 lattice entries.
                int minimumZUnit = Math.floorDiv(authority.z(start), 16);
                int maximumZUnit = Math.floorDiv(authority.z(end - 1), 16);
                latticeEntries = Math.addExact(
                        latticeEntries,
                        Math.addExact(
                                Math.subtractExact((long) maximumZUnit, (long) minimumZUnit),
                                1L));
            }
            return new DirectIndexShape(
                    minimumXUnit,
                    xSpanUnits,
                    rowCount,
                    Math.toIntExact(latticeEntries));
        }

        /**
         * This overload charges no work for the shape probe.
         */
        static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumAdditionalBytes) {
            return directIndexModeledBytesIfFit(authority, maximumAdditionalBytes, null);
        }

        /**
         * Four int arrays are modeled, sized by the x span, the row count, the row count plus one,
         * and the lattice entries.
         */
        private static long directIndexModeledBytes(DirectIndexShape shape) {
            long bytes = FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.xSpanUnits(),
                    4);
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.rowCount(),
                    4));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.rowCount() + 1,
                    4));
            return Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.latticeEntries(),
                    4));
        }

        static long directIndexModeledBytes(
                C3LocalPlaceCatalog.FineCandidateAuthority authority) {
            // Unlike the fitting variant, shape overflow and shape violations propagate to the
            // caller here.
            return directIndexModeledBytes(directIndexShape(authority, null));
        }

        /**
         * Grants the requested coverage memo bytes first if they fit, then the direct index
         * bytes from what remains, when geometry domains are available.
         */
        static OptionalMemoryPlan optionalMemoryPlan(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long remainingArenaBytes,
                long requestedCoverageMemoBytes,
                boolean geometryDomainsAvailable,
                FineCspWorkCharger work) {
            Objects.requireNonNull(authority, "fine optional-memory candidate authority");
            Objects.requireNonNull(work, "fine optional-memory work authority");
            if (remainingArenaBytes < 0L || requestedCoverageMemoBytes < 0L) {
                throw new IllegalArgumentException("negative fine optional-memory authority");
            }
            // The coverage memo is all or nothing: it gets the full request or 0, never part of
            // it. With 1000 bytes left, a request of 600 is granted and the direct index is
            // weighed against 400. A request of 1200 gets 0 and the direct index is weighed
            // against all 1000.
            long coverageBytes = requestedCoverageMemoBytes <= remainingArenaBytes
                    ? requestedCoverageMemoBytes
                    : 0L;
            long remainingAfterCoverage = Math.subtractExact(
                    remainingArenaBytes,
                    coverageBytes);
            long directBytes = geometryDomainsAvailable
                    ? directIndexModeledBytesIfFit(
                            authority,
                            remainingAfterCoverage,
                            work)
                    : 0L;
            return new OptionalMemoryPlan(coverageBytes, directBytes);
        }

        /**
         * A result of 0 means the index is not granted. That happens when it does not fit or its
         * size cannot be represented. Shape violations still throw IllegalStateException or
         * IllegalArgumentException.
         */
        private static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumAdditionalBytes,
                FineCspWorkCharger work) {
            if (maximumAdditionalBytes < 0L) {
                throw new IllegalArgumentException(
                        "negative fine geometry direct index byte authority");
            }
            try {
                DirectIndexShape shape = directIndexShape(authority, work);
                long requested = directIndexModeledBytes(shape);
                return requested <= maximumAdditionalBytes ? requested : 0L;
            } catch (ArithmeticException unrepresentable) {
                return 0L;
            }
        }

        static long modeledBytes(int depthCount, int candidateCount) {
            // int multiplication of depth by candidate count and of depth by depth throws
            // ArithmeticException on overflow. It is not caught here.
            if (depthCount < 1 || depthCount > 62
                    || candidateCount < 1) {
                throw new IllegalArgumentException(
                        "invalid fine static-geometry modeled authority");
            }
            int domainEntries = Math.multiplyExact(depthCount, candidateCount);
            int causeEntries = Math.multiplyExact(depthCount, depthCount);
            // The total is a 512-byte base, a depth-by-candidate int array, a depth-squared int
            // array, and two depth-squared long arrays. On top come four int arrays, one byte
            // array and three long arrays, each sized by depth.
            long bytes = 512L;
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    domainEntries,
                    4));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    causeEntries,
                    4));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            causeEntries,
                            8)));
            bytes = Math.addExact(bytes, Math.multiplyExact(4L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            depthCount,
                            4)));
            bytes = Math.addExact(bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            depthCount,
                            1));
            return Math.addExact(bytes, Math.multiplyExact(3L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            depthCount,
                            8)));
        }

        /**
         * x fills the high 32 bits and z the low 32; masking z stops a negative z from
         * sign-extending over x. For x = 1 and z = -1 the result is 0x00000001_FFFFFFFF.
         */
        private static long packPoint(int x, int z) {
            return (((long) x) << 32) | (z & 0xffffffffL);
        }

        private static int unpackPointX(long packed) {
            // The arithmetic shift restores the sign of x.
            return (int) (packed >> 32);
        }

        private static int unpackPointZ(long packed) {
            // Narrowing keeps only the low 32 bits, which gives back z with its sign.
            return (int) packed;
        }

        private static long squaredDistanceToPackedPoint(int x, int z, long packed) {
            // Differences are taken in long so that subtracting coordinates at opposite ends of
            // the int range cannot wrap. An overflow in the squares throws ArithmeticException.
            long dx = (long) x - unpackPointX(packed);
            long dz = (long) z - unpackPointZ(packed);
            return Math.addExact(
                    Math.multiplyExact(dx, dx),
                    Math.multiplyExact(dz, dz));
        }
    }

    /**
     * Coverage state per prefix depth, kept in flat slices indexed by decision depth.
     */
    static final class FineCoveragePrefixMemo {
        /**
         * 1500 blocks squared is 2,250,000. A cell counts as uncovered only when its minimum is
         * strictly greater, so a cell at exactly 1500 is covered.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1_500L, 1_500);
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int SPARSE_COMPLETION_BASE_PREFIX_DEPTH = 5;

        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private int[] queryCandidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        // Completion witness cell and its coordinates; -1 means no witness.
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        FineCoveragePrefixMemo(int depthCount, int cellCount) {
            // Depth is capped at 15 here, while modeledBytes accepts up to 62.
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            this.depthCount = depthCount;
            this.cellCount = cellCount;
            this.wordCount = FineCoveragePrefixMemo.wordCount(cellCount);
            // Slices are depth-major. Depth d (1-based) starts at (d - 1) * cellCount in the
            // minimum array and at (d - 1) * wordCount in the bitmap.
            int entries = Math.multiplyExact(depthCount, cellCount);
            this.minimumSquaredBySlice = new long[entries];
            this.uncoveredWordsBySlice = new long[Math.multiplyExact(depthCount, wordCount)];
            this.candidateByDecision = new int[depthCount];
            this.queryCandidateByDecision = new int[depthCount];
            this.maximumDistanceBySlice = new int[depthCount];
            this.farthestCellBySlice = new int[depthCount];
        }

        void prepareCompletionPrefixForTest(
                int[] prefixCandidates, int prefixDepth, long prefixRevision) {
            prepareCompletionPrefixForTest(
                    prefixCandidates,
                    prefixDepth,
                    prefixRevision,
                    (amount, phase) -> {
                    });
        }

        void prepareCompletionPrefixForTest(
                int[] prefixCandidates,
                int prefixDepth,
                long prefixRevision,
                FineCspWorkCharger work) {
            // The prefix must leave at least one decision after it, and revision 0 is reserved for
            // queries without a prepared prefix.
            if (prefixCandidates == null
                    || prefixCandidates.length < prefixDepth
                    || prefixDepth < 1
                    || prefixDepth >= depthCount
                    || prefixRevision < 1L) {
                throw new IllegalArgumentException("invalid C3 fine coverage test prefix");
            }
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            // Work is charged before any state changes, so a failed charge leaves the memo
            // untouched.
            work.reserve(1L, "coverage_completion_witness_prepare");
            System.arraycopy(prefixCandidates, 0, candidateByDecision, 0, prefixDepth);
            publishedDepth = prefixDepth;
            System.arraycopy(prefixCandidates, 0, queryCandidateByDecision, 0, prefixDepth);
            queryScratchPrefixDepth = prefixDepth;
            queryScratchPrefixRevision = prefixRevision;
            // A new completion prefix invalidates any earlier witness and the cached uncovered
            // count.
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            cachedUncoveredPrefixDepth = 0;
            cachedUncoveredCount = 0;
            completionPrefixDepth = prefixDepth;
            completionPrefixRevision = prefixRevision;
        }

        void rotateScratchForTest() {
            // After this, no query can match the scratch claim until it is prepared again.
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
        }

        boolean completionPrefixHitForTest(
                int prefixDepth, long prefixRevision, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            work.reserve(1L, "coverage_memo_revision_probe");
            return completionPrefixMatches(prefixDepth, prefixRevision);
        }

        void invalidateCompletionPrefixForTest(int prefixLength, int common) {
            invalidateCompletionPrefixBeforeUpdate(prefixLength, common);
        }

        /**
         * Seeds a synthetic sparse state whose only populated slice is at depth 5, checking
         * that the supplied bitmap agrees with the supplied minimum squared distances.
         */
        void prepareSparseBasePrefixForTest(
                List<UsableCell> coverageCells,
                int[] prefixCandidates,
                long[] baseMinimumSquared,
                long[] baseUncoveredWords) {
            int baseDepth = SPARSE_COMPLETION_BASE_PREFIX_DEPTH;
            // depthCount must be at least 7, leaving the base prefix of 5 plus room for more than
            // one decision after it.
            if (depthCount <= baseDepth + 1
                    || coverageCells == null
                    || coverageCells.size() != cellCount
                    || prefixCandidates == null
                    || prefixCandidates.length < baseDepth
                    || baseMinimumSquared == null
                    || baseMinimumSquared.length != cellCount
                    || baseUncoveredWords == null
                    || baseUncoveredWords.length != wordCount) {
                throw new IllegalArgumentException("invalid C3 fine sparse D5 test authority");
            }

            // A zero remainder means the last word is full. With 70 cells there are 2 words, and
            // the last has 6 valid bits, mask 0x3F.
            int finalWordBits = cellCount & 63;
            int uncoveredCount = 0;
            int maximum = -1;
            int farthestIndex = -1;
            RegionalSettlementPlan.Point farthest = null;
            for (int word = 0; word < wordCount; word++) {
                long validBits = word == wordCount - 1 && finalWordBits != 0
                        ? (1L << finalWordBits) - 1L
                        : -1L;
                // Padding bits must be clear so that bitCount counts only real cells.
                if ((baseUncoveredWords[word] & ~validBits) != 0L) {
                    throw new IllegalArgumentException(
                            "C3 fine sparse D5 test bitmap exposes padding bits");
                }
                uncoveredCount = Math.addExact(
                        uncoveredCount, Long.bitCount(baseUncoveredWords[word]));
            }
            for (int localCell = 0; localCell < cellCount; localCell++) {
                long minimumSquared = baseMinimumSquared[localCell];
                boolean uncovered = (baseUncoveredWords[localCell >>> 6]
                        & (1L << (localCell & 63))) != 0L;
                // A bit is set exactly when the minimum exceeds the radius squared, matching the
                // strict comparison the memo uses.
                if (minimumSquared < 0L
                        || uncovered != minimumSquared > COVERAGE_RADIUS_SQUARED) {
                    throw new IllegalArgumentException(
                            "C3 fine sparse D5 test minimum contradicts its bitmap");
                }
                RegionalSettlementPlan.Point point = coverageCells.get(localCell).point();
                int distance = ceilDistance(minimumSquared);
                // Equal distances go to the point that sorts first by x and then z. maximum starts
                // at -1 and farthest at null, so the first cell sets the maximum.
                if (distance > maximum
                        || distance == maximum
                        && (farthest == null
                        || POINT_ORDER.compare(point, farthest) < 0)) {
                    maximum = distance;
                    farthestIndex = localCell;
                    farthest = point;
                }
            }

            // Every slice other than depth 5 is left at Long.MIN_VALUE or -1, so only the base
            // slice holds values.
            Arrays.fill(minimumSquaredBySlice, Long.MIN_VALUE);
            Arrays.fill(uncoveredWordsBySlice, 0L);
            Arrays.fill(candidateByDecision, -1);
            Arrays.fill(queryCandidateByDecision, -1);
            Arrays.fill(maximumDistanceBySlice, -1);
            Arrays.fill(farthestCellBySlice, -1);
            int baseMinimumOffset = (baseDepth - 1) * cellCount;
            int baseUncoveredOffset = (baseDepth - 1) * wordCount;
            System.arraycopy(
                    baseMinimumSquared, 0, minimumSquaredBySlice, baseMinimumOffset, cellCount);
            System.arraycopy(
                    baseUncoveredWords, 0, uncoveredWordsBySlice, baseUncoveredOffset, wordCount);
            System.arraycopy(prefixCandidates, 0, candidateByDecision, 0, baseDepth);
            maximumDistanceBySlice[baseDepth - 1] = maximum;
            farthestCellBySlice[baseDepth - 1] = farthestIndex;
            // Completion, scratch and failure claims are cleared. Only the uncovered count
            // survives, tied to the base depth.
            completionPrefixDepth = 0;
            completionPrefixRevision = 0L;
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            failurePrefixDepth = 0;
            failurePrefixRevision = 0L;
            cachedUncoveredCount = uncoveredCount;
            cachedUncoveredPrefixDepth = baseDepth;
            publishedDepth = baseDepth;
        }

        void invalidateCoverageStateForTest(int prefixLength, int common) {
            invalidateCompletionPrefixBeforeUpdate(prefixLength, common);
            invalidateCachedUncoveredBeforeUpdate(common);
        }

        int publishedDepthForTest() {
            return publishedDepth;
        }

        int cachedUncoveredPrefixDepthForTest() {
            return cachedUncoveredPrefixDepth;
        }

        int cachedUncoveredCountForTest() {
            return cachedUncoveredCount;
        }

        long minimumSquaredForTest(int prefixDepth, int cellIndex) {
            if (prefixDepth < 1
                    || prefixDepth > depthCount
                    || cellIndex < 0
                    || cellIndex >= cellCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test cell");
            }
            // Reads the depth-major slice layout described at construction.
            return minimumSquaredBySlice[(prefixDepth - 1) * cellCount + cellIndex];
        }

        long uncoveredWordForTest(int prefixDepth, int wordIndex) {
            if (prefixDepth < 1
                    || prefixDepth > depthCount
                    || wordIndex < 0
                    || wordIndex >= wordCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test word");
            }
            return uncoveredWordsBySlice[(prefixDepth - 1) * wordCount + wordIndex];
        }

        int candidateForTest(int decision) {
            if (decision < 0 || decision >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test decision");
            }
            return candidateByDecision[decision];
        }

        int queryCandidateForTest(int decision) {
            if (decision < 0 || decision >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine query test decision");
            }
            return queryCandidateByDecision[decision];
        }

        int maximumDistanceForTest(int prefixDepth) {
            if (prefixDepth < 1 || prefixDepth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return maximumDistanceBySlice[prefixDepth - 1];
        }

        int farthestCellForTest(int prefixDepth) {
            if (prefixDepth < 1 || prefixDepth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return farthestCellBySlice[prefixDepth - 1];
        }

        /**
         * Evaluates coverage of the selected prefix without a prepared prefix revision.
         */
        private C3Coverage evaluate(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int prefixLength,
                FineCspWorkCharger work) {
            return evaluate(search, selectedCandidates, prefixLength, 0L, work);
        }

        /**
         * Probes the shared published prefix, then evaluates the query with the given
         * prepared prefix revision.
         */
        private C3Coverage evaluate(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int prefixLength,
                long preparedPrefixRevision,
                FineCspWorkCharger work) {
            Objects.requireNonNull(search, "C3 fine coverage memo search");
            Objects.requireNonNull(selectedCandidates, "C3 fine coverage selected values");
            Objects.requireNonNull(work, "C3 fine coverage work authority");
            // The revision may be 0, which the shorter overload passes when no prefix was
            // prepared.
            if (prefixLength < 1
                    || prefixLength > depthCount
                    || search.coverageCells.size() != cellCount
                    || preparedPrefixRevision < 0L) {
                throw new IllegalArgumentException("C3 fine coverage memo query escaped authority");
            }
            int common = probeQueryPrefix(search, selectedCandidates, prefixLength, work);
            return evaluatePreparedQuery(
                    search,
                    selectedCandidates,
                    prefixLength,
                    common,
                    preparedPrefixRevision,
                    work);
        }

        /**
         * Checks every query decision and returns the length of the leading prefix that
         * matches the published candidates.
         */
        int probeQueryPrefix(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int prefixLength,
                FineCspWorkCharger work) {
            if (prefixLength < 1
                    || prefixLength > depthCount) {
                throw new IllegalArgumentException(
                        "C3 fine coverage probe escaped its prefix authority");
            }
            int common = 0;
            // Every decision is checked and charged, even after the first mismatch, so placement
            // is always validated across the whole query. common only grows while the match stays
            // unbroken from decision 0. For published [4, 7, 9] and query [4, 8, 9] it stops at 1.
            for (int decision = 0; decision < prefixLength; decision++) {
                work.reserve(1L, "coverage_memo_prefix_probe");
                search.requireExactPlacement(selectedCandidates, decision);
                int candidate = selectedCandidates[decision];
                if (decision == common
                        && decision < publishedDepth
                        && candidateByDecision[decision] == candidate) {
                    common += 1;
                }
            }
            return common;
        }

        /**
         * Checks only the last decision of a query that extends the retained prefix by one,
         * after a recorded failure at that prefix length. Returns the full prefix length if
         * that decision is already published, otherwise the retained depth.
         */
        int probeAdjacentQueryPrefix(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int prefixLength,
                int retainedPrefixDepth,
                FineCspWorkCharger work) {
            Objects.requireNonNull(search, "C3 fine adjacent coverage authority");
            Objects.requireNonNull(selectedCandidates, "C3 fine adjacent coverage selected values");
            Objects.requireNonNull(work, "C3 fine adjacent coverage work authority");
            // An adjacent handoff needs a prefix of at least 3, and the retained depth must be
            // exactly one shorter.
            if (prefixLength <= 2
                    || prefixLength > depthCount
                    || retainedPrefixDepth != prefixLength - 1) {
                throw new IllegalArgumentException(
                        "C3 fine adjacent coverage handoff escaped its prefix authority");
            }
            // Work is charged before the state checks, so a rejected handoff is still paid for.
            work.reserve(2L, "coverage_memo_adjacent_prefix_handoff");
            // The handoff is only valid right after a recorded failure at exactly this prefix
            // length, and when the published prefix still covers the retained depth.
            if (failurePrefixDepth != prefixLength
                    || failurePrefixRevision < 1L
                    || publishedDepth < retainedPrefixDepth) {
                throw new IllegalStateException(
                        "C3 fine adjacent coverage handoff lost its failed-prefix authority");
            }
            int decision = prefixLength - 1;
            search.requireExactPlacement(selectedCandidates, decision);
            int candidate = selectedCandidates[decision];
            // Earlier decisions are not rechecked here. The caller's retained depth stands for
            // them, and only the last decision is compared against the published candidates.
            return publishedDepth >= prefixLength
                    && candidateByDecision[decision] == candidate
                    ? prefixLength
                    : retainedPrefixDepth;
        }

        /**
         * Returns the revision of the selected prefix; a retained failed
         * prefix reuses its stored revision.
         */
        long probeCompletionPrefixRevision(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int retainedPrefixDepth,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(search, "C3 fine completion revision authority");
            Objects.requireNonNull(selectedCandidates, "C3 fine completion revision selected values");
            Objects.requireNonNull(workCharger, "C3 fine completion revision work authority");
            if (selectedPrefixLength < 1 || selectedPrefixLength > depthCount
                    || retainedPrefixDepth < -1 || retainedPrefixDepth > selectedPrefixLength) {
                throw new IllegalArgumentException("C3 fine completion revision escaped its prefix authority");
            }
            // A retained failed prefix at full length reuses its stored revision, with no probe
            // and no charge.
            if (retainedPrefixDepth == selectedPrefixLength) {
                return requireRetainedFailurePrefixRevision(selectedPrefixLength);
            }
            workCharger.reserve(1L, "coverage_memo_revision_probe");
            return search.selectedPrefixRevision(selectedCandidates, selectedPrefixLength);
        }

        /**
         * Uses the adjacent prefix probe when the retained prefix is the
         * direct parent of a prefix longer than two, otherwise the full
         * prefix probe.
         */
        int probeQueryPrefixAfterRevisionMiss(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int retainedPrefixDepth,
                FineCspWorkCharger workCharger
        ) {
            // The adjacent probe needs the retained prefix to be the direct parent of a prefix
            // longer than two.
            return selectedPrefixLength > 2 && retainedPrefixDepth == selectedPrefixLength - 1
                    ? probeAdjacentQueryPrefix(search, selectedCandidates, selectedPrefixLength,
                    retainedPrefixDepth, workCharger)
                    : probeQueryPrefix(search, selectedCandidates, selectedPrefixLength, workCharger);
        }

        /**
         * Recomputes the coverage slices from the common prefix up to the
         * selected prefix length and returns the coverage of the last slice.
         */
        private C3Coverage evaluatePreparedQuery(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int common,
                long preparedPrefixRevision,
                FineCspWorkCharger workCharger
        ) {
            if (selectedPrefixLength < 1 || selectedPrefixLength > depthCount
                    || common < 0 || common > selectedPrefixLength || preparedPrefixRevision < 0L) {
                throw new IllegalArgumentException("C3 fine prepared coverage query escaped authority");
            }
            // Work is charged up front at one unit per cell per rewritten slice. For example, 1000
            // cells, prefix length 5 and common 2 give 3000 units. The cast comes before the
            // subtraction, and multiplyExact throws on overflow.
            long reference = Math.multiplyExact(cellCount, (long) selectedPrefixLength - common);
            workCharger.reserve(reference, "coverage_memo_update");
            // The markers that describe the slices about to be rewritten are dropped before any
            // slice changes. If a reservation throws inside the loop, no stale revision still
            // claims those slices.
            invalidateCompletionPrefixBeforeUpdate(selectedPrefixLength, common);
            if (preparedPrefixRevision != 0L) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
            invalidateCachedUncoveredBeforeUpdate(common);
            if (preparedPrefixRevision != 0L) {
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(selectedCandidates, 0, queryCandidateByDecision, 0,
                        selectedPrefixLength);
            }
            // publishedDepth drops to common first and advances only after each slice is fully
            // written. It never counts a half-written slice.
            publishedDepth = common;
            for (int depth = common; depth < selectedPrefixLength; depth++) {
                int candidate = selectedCandidates[depth];
                LocalPlaceEnvelope envelope = search.catalog.template(search.ordinalByDepth[depth]).envelope();
                int candidateX = search.authority.x(candidate);
                int candidateZ = search.authority.z(candidate);
                int offset = depth * cellCount;
                int parentOffset = offset - cellCount;
                int uncoveredBase = depth * wordCount;
                workCharger.reserve(wordCount, "coverage_memo_uncovered_clear");
                // Bits are only ever set in the loop, so the slice's words are cleared first.
                Arrays.fill(uncoveredWordsBySlice, uncoveredBase, uncoveredBase + wordCount, 0L);
                int maximum = 0;
                int farthest = 0;
                // Ties at distance zero are compared against the first cell. An empty cell list
                // throws here.
                RegionalSettlementPlan.Point farthestPoint = search.coverageCells.getFirst().point();
                // Only the depth-five slice counts its uncovered cells. That count later gates the
                // sparse depth-six preparation.
                boolean finalDecision = depth + 1 == 5;
                int uncovered = 0;
                for (int cell = 0; cell < cellCount; cell++) {
                    UsableCell usableCell = search.coverageCells.get(cell);
                    long squared = envelope.squaredDistanceTo(
                            Math.subtractExact(usableCell.point().x(), candidateX),
                            Math.subtractExact(usableCell.point().z(), candidateZ)
                    );
                    // Each slice holds, per cell, the smallest squared distance to any candidate
                    // of the prefix so far. Depth zero has no parent slice, and parentOffset is
                    // negative there.
                    long minimum = depth == 0 ? squared : Math.min(minimumSquaredBySlice[parentOffset + cell], squared);
                    minimumSquaredBySlice[offset + cell] = minimum;
                    if (minimum > COVERAGE_RADIUS_SQUARED) {
                        // Cell c sets bit c & 63 of word c >>> 6. For example, cell 130 sets bit 2
                        // of word 2.
                        uncoveredWordsBySlice[uncoveredBase + (cell >>> 6)] |= 1L << (cell & 63);
                        if (finalDecision) {
                            uncovered++;
                        }
                    }
                    int distance = ceilDistance(minimum);
                    // Equal distances go to the smaller point by x, then z. The result therefore
                    // does not depend on cell order. Exact duplicate points keep the first cell.
                    if (distance > maximum
                            || (distance == maximum
                            && POINT_ORDER.compare(usableCell.point(), farthestPoint) < 0)) {
                        maximum = distance;
                        farthest = cell;
                        farthestPoint = usableCell.point();
                    }
                }
                maximumDistanceBySlice[depth] = maximum;
                farthestCellBySlice[depth] = farthest;
                if (finalDecision) {
                    // Only the depth-five slice keeps its uncovered-cell count.
                    cachedUncoveredCount = uncovered;
                    cachedUncoveredPrefixDepth = depth + 1;
                }
                candidateByDecision[depth] = candidate;
                publishedDepth = depth + 1;
            }
            // The scratch copy is marked with its revision only after every slice up to the prefix
            // length is written.
            if (preparedPrefixRevision != 0L) {
                queryScratchPrefixDepth = selectedPrefixLength;
                queryScratchPrefixRevision = preparedPrefixRevision;
            }
            int slice = selectedPrefixLength - 1;
            return new C3Coverage(maximumDistanceBySlice[slice],
                    search.coverageCells.get(farthestCellBySlice[slice]).point());
        }

        /**
         * Completes the final decision with the given candidate. A null
         * result publishes a failure snapshot of the prefix and candidate.
         */
        private C3Coverage completeExactlyWithCandidate(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int selectedCandidate,
                int retainedSameParentPrefixDepth,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(search, "C3 fine coverage memo search");
            Objects.requireNonNull(selectedCandidates, "C3 fine coverage selected values");
            Objects.requireNonNull(workCharger, "C3 fine coverage work authority");
            // Completion applies only to the last decision of the active target, so the prefix is
            // one short of activeMaximumTargetCount.
            if (selectedPrefixLength < 1 || selectedPrefixLength >= depthCount
                    || selectedPrefixLength != search.activeMaximumTargetCount - 1
                    || search.coverageCells.size() != cellCount
                    || retainedSameParentPrefixDepth < -1
                    || retainedSameParentPrefixDepth > selectedPrefixLength) {
                throw new IllegalArgumentException("C3 fine coverage completion escaped its final decision");
            }
            boolean preparedSameParentCache = retainedSameParentPrefixDepth == selectedPrefixLength;
            long preparedPrefixRevision = probeCompletionPrefixRevision(search, selectedCandidates,
                    selectedPrefixLength, retainedSameParentPrefixDepth, workCharger);
            boolean preparedCompletionPrefix = preparedSameParentCache
                    || completionPrefixMatches(selectedPrefixLength, preparedPrefixRevision);
            if (!preparedCompletionPrefix) {
                int common = probeQueryPrefixAfterRevisionMiss(
                        search,
                        selectedCandidates,
                        selectedPrefixLength,
                        preparedSameParentCache ? -1 : retainedSameParentPrefixDepth,
                        workCharger
                );
                if (canPrepareSparseCompletionParent(selectedPrefixLength, common)) {
                    prepareSparseCompletionParent(search, selectedCandidates, selectedPrefixLength,
                            common, preparedPrefixRevision, workCharger);
                } else {
                    evaluatePreparedQuery(search, selectedCandidates, selectedPrefixLength,
                            common, preparedPrefixRevision, workCharger);
                    publishCompletionPrefix(search.coverageCells, selectedPrefixLength,
                            preparedPrefixRevision, workCharger);
                }
            }
            int uncoveredBase = (selectedPrefixLength - 1) * wordCount;
            int ordinal = search.ordinalByDepth[selectedPrefixLength];
            LocalPlaceEnvelope envelope = search.catalog.template(ordinal).envelope();
            int candidateX = search.authority.x(selectedCandidate);
            int candidateZ = search.authority.z(selectedCandidate);
            C3Coverage coverage;
            // The sparse path writes the depth-six slice but leaves publishedDepth at common, one
            // below the prefix length. This branch therefore catches exactly that case. In that
            // slice only the entries of cells still uncovered at depth five hold current minima,
            // so the dense completion below must not read it.
            if (publishedDepth == selectedPrefixLength - 1) {
                // The parent slice was prepared sparsely.
                coverage = completeSparsePreparedCoverageSliceExactly(
                        search,
                        selectedCandidates,
                        selectedPrefixLength,
                        preparedPrefixRevision,
                        envelope,
                        candidateX,
                        candidateZ,
                        workCharger
                );
            } else if (publishedDepth < selectedPrefixLength) {
                throw new IllegalStateException("C3 fine exact completion has no prepared parent authority");
            } else {
                // selectedPrefixLength is below depthCount, so the parent slice read at
                // selectedPrefixLength - 1 never overlaps the region at depthCount - 1 passed
                // after it.
                coverage = completePreparedCoverageSliceExactly(
                        search.coverageCells,
                        minimumSquaredBySlice,
                        (selectedPrefixLength - 1) * cellCount,
                        minimumSquaredBySlice,
                        (depthCount - 1) * cellCount,
                        uncoveredWordsBySlice,
                        uncoveredBase,
                        wordCount,
                        completionWitnessCell,
                        completionWitnessX,
                        completionWitnessZ,
                        envelope,
                        candidateX,
                        candidateZ,
                        workCharger
                );
            }
            // A failed completion publishes the prefix plus this candidate, so the snapshot length
            // is selectedPrefixLength + 1.
            if (coverage == null) {
                search.coverageFailureCandidates = publishFailureCandidates(
                        search.coverageFailureCandidates,
                        selectedPrefixLength + 1,
                        preparedPrefixRevision,
                        selectedCandidate,
                        workCharger
                );
                search.coverageFailureWasLast = true;
            }
            return coverage;
        }

        private boolean completionPrefixMatches(int prefixDepth, long prefixRevision) {
            // Revision zero means no prefix is held, so it never matches. Depth six is also
            // accepted with publishedDepth one short, because the sparse preparation leaves
            // publishedDepth at five.
            return prefixRevision >= 1L && completionPrefixRevision == prefixRevision
                    && completionPrefixDepth == prefixDepth
                    && (publishedDepth >= prefixDepth
                    || prefixDepth == 6
                    && publishedDepth == prefixDepth - 1);
        }

        /**
         * Returns the revision of the retained failed prefix, which must
         * still match the prepared completion prefix.
         */
        long requireRetainedFailurePrefixRevision(int prefixDepth) {
            long prefixRevision = failurePrefixRevision;
            // Both the failure markers and the completion prefix must still name this prefix and
            // revision.
            if (failurePrefixDepth == prefixDepth
                    && completionPrefixMatches(prefixDepth, prefixRevision)) {
                return prefixRevision;
            }
            throw new IllegalStateException(
                    "C3 fine retained sibling lost its failed-prefix authority"
            );
        }

        /**
         * The sparse depth-six preparation applies only when the depth-five
         * uncovered count is cached for the common prefix and its work does
         * not exceed a full slice.
         */
        boolean canPrepareSparseCompletionParent(int prefixDepth, int common) {
            // The sparse cost must not exceed a full slice: one unit per uncovered cell, one per
            // word, plus one, against cellCount. For example, 4096 cells in 64 words with 100
            // uncovered gives 165 ≤ 4096. cachedUncoveredPrefixDepth == common ties the count to
            // slice common - 1, the depth-five slice.
            return prefixDepth == 6
                    && common == prefixDepth - 1
                    && publishedDepth >= common
                    && cachedUncoveredPrefixDepth == common
                    && cachedUncoveredCount >= 0
                    && cachedUncoveredCount <= cellCount
                    && Math.addExact(
                    Math.addExact((long) cachedUncoveredCount, wordCount), 1L
            ) <= cellCount;
        }

        /**
         * Builds the depth-six slice from the depth-five slice, visiting only
         * the cells that are still uncovered there.
         */
        void prepareSparseCompletionParent(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int common,
                long preparedPrefixRevision,
                FineCspWorkCharger workCharger
        ) {
            List<UsableCell> coverageCells = Objects.requireNonNull(
                    search.coverageCells(),
                    "C3 fine sparse completion cells"
            );
            // The gate is checked again here because this method can be called directly, and a
            // revision must exist.
            if (!canPrepareSparseCompletionParent(selectedPrefixLength, common)
                    || preparedPrefixRevision < 1L || coverageCells.size() != cellCount) {
                throw new IllegalStateException("C3 fine sparse completion escaped its D5 authority");
            }
            int parentCandidate = selectedCandidates[selectedPrefixLength - 1];
            // Charges exactly the amount the gate bounded.
            long preparationWork = Math.addExact(Math.addExact(
                    (long) cachedUncoveredCount, wordCount), 1L);
            workCharger.reserve(preparationWork, "coverage_memo_sparse_parent_prepare");
            invalidateCompletionPrefixBeforeUpdate(
                    selectedPrefixLength,
                    common
            );
            invalidateCachedUncoveredBeforeUpdate(common);
            // The scratch is marked invalid before the candidates are copied and marked valid
            // again only at the end.
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            System.arraycopy(selectedCandidates, 0, queryCandidateByDecision, 0,
                    selectedPrefixLength);
            publishedDepth = common;
            LocalPlaceEnvelope parentEnvelope = search.envelopeAtDepth(selectedPrefixLength - 1);
            int parentX = search.candidateX(parentCandidate);
            int parentZ = search.candidateZ(parentCandidate);
            int parentOffset = (common - 1) * cellCount;
            int offset = (selectedPrefixLength - 1) * cellCount;
            int parentUncoveredBase = (common - 1) * wordCount;
            int uncoveredBase = (selectedPrefixLength - 1) * wordCount;
            // For example, 100 cells give two words and 36 valid bits in the last word. A multiple
            // of 64 keeps the full mask.
            int trailingBits = cellCount & 63;
            int baseUncovered = 0;
            int uncovered = 0;
            // If no cell stays uncovered, maximum and farthest remain -1, and the witness becomes
            // -1 with zero coordinates.
            int maximum = -1;
            int farthest = -1;
            int farthestX = 0;
            int farthestZ = 0;
            for (int word = 0; word < wordCount; word++) {
                long validBits = word == wordCount - 1 && trailingBits != 0
                        ? (1L << trailingBits) - 1L : 0xffff_ffff_ffff_ffffL;
                long candidateBits = uncoveredWordsBySlice[parentUncoveredBase + word];
                // Bits past the last cell must stay clear.
                if ((candidateBits & ~validBits) != 0L) {
                    throw new IllegalStateException("C3 fine D5 uncovered bitmap exposes padding bits");
                }
                candidateBits &= validBits;
                baseUncovered = Math.addExact(baseUncovered, Long.bitCount(candidateBits));
                long kept = 0L;
                while (candidateBits != 0L) {
                    int bit = Long.numberOfTrailingZeros(candidateBits);
                    // Clears the lowest set bit, so each uncovered cell is visited once.
                    candidateBits &= candidateBits - 1;
                    int cell = (word << 6) + bit;
                    UsableCell usableCell = coverageCells.get(cell);
                    long parentSquared = parentEnvelope.squaredDistanceTo(
                            Math.subtractExact(usableCell.point().x(), parentX),
                            Math.subtractExact(usableCell.point().z(), parentZ)
                    );
                    // Cells whose bit is clear at depth five are already within the radius. A
                    // running minimum can only shrink, so they stay covered and are skipped. Their
                    // depth-six entries are not written.
                    long minimum = Math.min(minimumSquaredBySlice[parentOffset + cell], parentSquared);
                    minimumSquaredBySlice[offset + cell] = minimum;
                    if (minimum > COVERAGE_RADIUS_SQUARED) {
                        kept |= 1L << bit;
                        int distance = ceilDistance(minimum);
                        int pointX = usableCell.point().x();
                        int pointZ = usableCell.point().z();
                        // Same tie rule as POINT_ORDER, using the cached coordinates.
                        if (distance > maximum
                                || (distance == maximum && (farthest < 0
                                || pointX < farthestX
                                || pointX == farthestX && pointZ < farthestZ))) {
                            maximum = distance;
                            farthest = cell;
                            farthestX = pointX;
                            farthestZ = pointZ;
                        }
                    }
                }
                uncovered = Math.addExact(uncovered, Long.bitCount(kept));
                uncoveredWordsBySlice[uncoveredBase + word] = kept;
            }
            // The bitmap recount must equal the cached count, and a nonzero kept count must have
            // produced a farthest cell.
            if (baseUncovered != cachedUncoveredCount
                    || farthest < 0 && uncovered != 0) {
                throw new IllegalStateException("C3 fine cached D5 uncovered count contradicted its exact bitmap");
            }
            maximumDistanceBySlice[selectedPrefixLength - 1] = maximum;
            farthestCellBySlice[selectedPrefixLength - 1] = farthest;
            int witnessCell = uncovered == 0 ? -1 : farthest;
            int witnessX = witnessCell < 0 ? 0 : farthestX;
            int witnessZ = witnessCell < 0 ? 0 : farthestZ;
            queryScratchPrefixDepth = selectedPrefixLength;
            queryScratchPrefixRevision = preparedPrefixRevision;
            completionWitnessCell = witnessCell;
            completionWitnessX = witnessX;
            completionWitnessZ = witnessZ;
            completionPrefixDepth = selectedPrefixLength;
            completionPrefixRevision = preparedPrefixRevision;
        }

        /**
         * Records the farthest uncovered cell of the prepared prefix as the
         * completion witness, then publishes the prefix revision.
         */
        private void publishCompletionPrefix(
                List<UsableCell> coverageCells,
                int selectedPrefixLength,
                long preparedPrefixRevision,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(coverageCells, "C3 fine coverage completion cells");
            Objects.requireNonNull(workCharger, "C3 fine coverage completion-prefix work authority");
            if (selectedPrefixLength < 1 || selectedPrefixLength >= depthCount
                    || preparedPrefixRevision < 1L
                    || publishedDepth < selectedPrefixLength
                    || coverageCells.size() != cellCount) {
                throw new IllegalStateException("C3 fine coverage completion prefix escaped its prepared slice");
            }
            workCharger.reserve(1L, "coverage_completion_witness_prepare");
            int witnessCell = -1;
            int witnessX = 0;
            int witnessZ = 0;
            int slice = selectedPrefixLength - 1;
            // A witness is recorded only when some cell of the slice lies beyond 1500 blocks, the
            // same coverage radius. Otherwise the witness cell is -1.
            if (maximumDistanceBySlice[slice] > 1500) {
                witnessCell = farthestCellBySlice[slice];
                if (witnessCell < 0 || witnessCell >= cellCount) {
                    throw new IllegalStateException("C3 fine coverage completion witness escaped its prepared slice");
                }
                RegionalSettlementPlan.Point point = coverageCells.get(witnessCell).point();
                witnessX = point.x();
                witnessZ = point.z();
            }
            completionWitnessCell = witnessCell;
            completionWitnessX = witnessX;
            completionWitnessZ = witnessZ;
            completionPrefixDepth = selectedPrefixLength;
            completionPrefixRevision = preparedPrefixRevision;
        }

        /**
         * Forgets the completion prefix when an update rewrites one of its
         * slices.
         */
        private void invalidateCompletionPrefixBeforeUpdate(
                int commonParentPrefixLength,
                int updateStart
        ) {
            if (commonParentPrefixLength < 1 || commonParentPrefixLength > depthCount
                    || updateStart < 0 || updateStart > commonParentPrefixLength) {
                throw new IllegalArgumentException("C3 fine coverage update escaped its prefix authority");
            }
            // Dropped only when the update starts below the completion depth and reaches at least
            // that depth, meaning one of its slices is rewritten.
            if (completionPrefixRevision != 0L
                    && commonParentPrefixLength >= completionPrefixDepth
                    && updateStart < completionPrefixDepth) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
        }

        /**
         * Drops the cached uncovered count when its slice is about to be
         * rewritten.
         */
        private void invalidateCachedUncoveredBeforeUpdate(int updateStart) {
            if (updateStart < 0 || updateStart > depthCount) {
                throw new IllegalArgumentException(
                        "C3 fine uncovered-count update escaped its prefix authority"
                );
            }
            // The cached count belongs to slice cachedUncoveredPrefixDepth - 1. For example, with
            // depth 5, updateStart 4 drops it and updateStart 5 keeps it.
            if (cachedUncoveredPrefixDepth > updateStart) {
                cachedUncoveredPrefixDepth = 0;
                cachedUncoveredCount = 0;
            }
        }

        /**
         * Publishes the failed prefix plus the failing candidate as a
         * snapshot. Unless the same failed prefix is already held, the query
         * buffer is handed out and the recycled array becomes the new query
         * buffer.
         */
        int[] publishFailureCandidates(
                int[] fallbackFailureCandidates,
                int selectedPrefixLength,
                long completedPrefixRevision,
                int failedCandidate,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(workCharger, "C3 fine coverage failure work authority");
            // The caller's array must be a separate full-length array, and the failed prefix must
            // be the prepared completion prefix.
            if (fallbackFailureCandidates == null
                    || fallbackFailureCandidates == queryCandidateByDecision
                    || fallbackFailureCandidates.length != depthCount
                    || selectedPrefixLength < 2 || selectedPrefixLength > depthCount
                    || completedPrefixRevision < 1L || failedCandidate < 0) {
                throw new IllegalStateException("C3 fine coverage failure escaped its active target");
            }
            int failedPrefixLength = selectedPrefixLength - 1;
            if (!completionPrefixMatches(failedPrefixLength, completedPrefixRevision)) {
                throw new IllegalStateException("C3 fine coverage failure escaped its prepared prefix");
            }
            // Same failed prefix: only the final candidate changes.
            if (failurePrefixRevision == completedPrefixRevision
                    && failurePrefixDepth == failedPrefixLength) {
                workCharger.reserve(1L, "coverage_failure_snapshot_publish");
                fallbackFailureCandidates[failedPrefixLength] = failedCandidate;
                return fallbackFailureCandidates;
            }
            if (queryScratchPrefixRevision != completedPrefixRevision
                    || queryScratchPrefixDepth != failedPrefixLength) {
                // Rebuild the query snapshot from the published candidates.
                if (publishedDepth < failedPrefixLength) {
                    throw new IllegalStateException(
                            "C3 fine sparse coverage failure lost its query snapshot"
                    );
                }
                // One unit per copied candidate.
                workCharger.reserve(failedPrefixLength, "coverage_failure_snapshot_rebuild");
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(candidateByDecision, 0, queryCandidateByDecision, 0,
                        failedPrefixLength);
                queryScratchPrefixDepth = failedPrefixLength;
                queryScratchPrefixRevision = completedPrefixRevision;
            }
            workCharger.reserve(1L, "coverage_failure_snapshot_publish");
            queryCandidateByDecision[failedPrefixLength] = failedCandidate;
            int[] newFailureCandidates = queryCandidateByDecision;
            // Captured before the failure fields are overwritten. The recycled array still holds
            // the previous failed prefix, so the scratch markers take over that prefix's depth and
            // revision.
            int rehydratedPrefixDepth = failurePrefixDepth;
            long rehydratedRevision = failurePrefixRevision;
            // Ownership swap. The filled query buffer is handed out as the snapshot, and the
            // caller's previous snapshot array becomes the new query buffer. That is why the
            // caller's array must not already be the query buffer.
            queryCandidateByDecision = fallbackFailureCandidates;
            // The recycled array takes over the previous failure prefix.
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = rehydratedPrefixDepth;
            queryScratchPrefixRevision = rehydratedRevision;
            failurePrefixDepth = failedPrefixLength;
            failurePrefixRevision = completedPrefixRevision;
            return newFailureCandidates;
        }

        /**
         * Only the revisions and depths of the completion, scratch and failure prefixes are
         * cleared. The published depth, cached counts and witness are left as they are.
         */
        void resetRevisions() {
            completionPrefixRevision = 0L;
            completionPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            failurePrefixRevision = 0L;
            failurePrefixDepth = 0;
        }

        /**
         * Decides completion from the prefix's farthest cell alone. The probe costs one more unit
         * after the witness unit.
         */
        static boolean completesCoverageSlice(
                List<UsableCell> coverageCells,
                long[] uncoveredWords,
                int uncoveredOffset,
                int wordCount,
                int prefixMaximumDistance,
                int prefixFarthestCell,
                LocalPlaceEnvelope candidateEnvelope,
                int x,
                int z,
                FineCspWorkCharger work) {
            validateCoverageSlice(coverageCells, uncoveredWords, uncoveredOffset, wordCount, prefixFarthestCell,
                    candidateEnvelope, work);
            work.reserve(1L, "coverage_completion_witness");
            // A prefix whose farthest cell is already within 1500 blocks is complete for any
            // candidate, so only the witness unit is charged.
            if (prefixMaximumDistance <= 1500) return true;

            work.reserve(1L, "coverage_completion_probe");
            UsableCell witnessCell = coverageCells.get(prefixFarthestCell);
            return completesAfterWitnessProbe(coverageCells, uncoveredWords, uncoveredOffset, wordCount,
                    prefixFarthestCell, witnessCell.point().x(), witnessCell.point().z(), candidateEnvelope,
                    x, z, work);
        }

        /**
         * Same as completesCoverageSlice, but uses a witness cell and coordinates prepared earlier
         * instead of reading them from the cell list.
         */
        static boolean completesPreparedCoverageSlice(
                List<UsableCell> coverageCells,
                long[] uncoveredWords,
                int uncoveredOffset,
                int wordCount,
                int completionWitnessCell,
                int completionWitnessX,
                int completionWitnessZ,
                LocalPlaceEnvelope candidateEnvelope,
                int x,
                int z,
                FineCspWorkCharger work) {
            validateCoverageAuthority(coverageCells, uncoveredWords, uncoveredOffset, wordCount, candidateEnvelope, work);
            // The witness is either -1 or a valid index into coverageCells.
            if (completionWitnessCell < -1 || completionWitnessCell >= coverageCells.size()) {
                throw new IllegalArgumentException("C3 fine prepared coverage witness escaped its authority");
            }
            // Witness -1 means the prepared prefix left no cell uncovered, so no probe is charged.
            if (completionWitnessCell < 0) return true;

            work.reserve(1L, "coverage_completion_probe");
            return completesAfterWitnessProbe(coverageCells, uncoveredWords, uncoveredOffset, wordCount,
                    completionWitnessCell, completionWitnessX, completionWitnessZ, candidateEnvelope,
                    x, z, work);
        }

        /**
         * Completes the depth-6 prefix with the given candidate. It returns the exact maximum
         * distance and farthest cell, or null when some cell is left beyond 1500 blocks. As a side
         * effect it reduces and publishes the depth-5 parent slice.
         */
        C3Coverage completeSparsePreparedCoverageSliceExactly(
                FineSparseCoverageAuthority search,
                int[] candidates,
                int prefixDepth,
                long prefixRevision,
                LocalPlaceEnvelope candidateEnvelope,
                int x,
                int z,
                FineCspWorkCharger work) {
            java.util.Objects.requireNonNull(search, "C3 fine sparse completion search");
            java.util.Objects.requireNonNull(candidates, "C3 fine sparse completion selected values");
            java.util.Objects.requireNonNull(candidateEnvelope, "C3 fine sparse completion candidate envelope");
            java.util.Objects.requireNonNull(work, "C3 fine sparse completion work authority");
            List<UsableCell> coverageCells = java.util.Objects.requireNonNull(
                    search.coverageCells(),
                    "C3 fine sparse completion cells");

            // Recheck the published depth, cached uncovered count and completion prefix before touching any slice.
            int parentDepth = prefixDepth - 1;
            // Only a depth-6 prefix over a published depth-5 parent is accepted. Because
            // publishedDepth is advanced at the end, a second call for the same prefix fails here
            // instead of reducing the parent slice twice.
            if (prefixDepth != 6 || publishedDepth != parentDepth
                    || cachedUncoveredPrefixDepth != parentDepth
                    || cachedUncoveredCount < 0 || cachedUncoveredCount > cellCount
                    || !completionPrefixMatches(prefixDepth, prefixRevision)
                    || coverageCells.size() != cellCount) {
                throw new IllegalStateException("C3 fine sparse exact completion escaped its prepared authority");
            }

            // Rows are cellCount wide. With 100 cells and depthCount 8, the base row starts at
            // 400, the parent row at 500 and the candidate scratch row at 700.
            int baseMinimumOffset = (parentDepth - 1) * cellCount;
            int parentMinimumOffset = (prefixDepth - 1) * cellCount;
            int candidateScratchOffset = (depthCount - 1) * cellCount;
            int baseUncoveredOffset = (parentDepth - 1) * wordCount;
            int parentUncoveredOffset = (prefixDepth - 1) * wordCount;
            validateCoverageAuthority(coverageCells, uncoveredWordsBySlice, parentUncoveredOffset, wordCount,
                    candidateEnvelope, work);
            if (completionWitnessCell < -1 || completionWitnessCell >= cellCount) {
                throw new IllegalStateException("C3 fine sparse completion witness escaped its U6 bitmap");
            }

            // Probe every cell still uncovered after the parent prefix against the candidate, witness first, and
            // keep the squared distances in the scratch row. Any cell out of range fails the completion.
            int parentUncoveredCount = 0;
            // With no witness, the parent left nothing uncovered, so no probe runs and
            // parentUncoveredCount stays 0, which is checked again after the partition scan.
            if (completionWitnessCell >= 0) {
                work.reserve(1L, "coverage_completion_probe");
                // subtractExact throws instead of wrapping when the candidate coordinate is far
                // from the cell.
                long squared = candidateEnvelope.squaredDistanceTo(
                        java.lang.Math.subtractExact(completionWitnessX, x),
                        java.lang.Math.subtractExact(completionWitnessZ, z));
                // A null return means some uncovered cell stays beyond the radius. It happens
                // before the tail work is reserved and before any field or reduction is published,
                // though scratch entries already written stay in the array.
                if (squared > COVERAGE_RADIUS_SQUARED) return null;
                minimumSquaredBySlice[candidateScratchOffset + completionWitnessCell] = squared;
                parentUncoveredCount = 1;
                for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
                    work.reserve(1L, "coverage_completion_word");
                    long bits = uncoveredWordsBySlice[parentUncoveredOffset + wordIndex];
                    while (bits != 0L) {
                        int bit = java.lang.Long.numberOfTrailingZeros(bits);
                        bits &= bits - 1L;
                        // wordIndex << 6 is wordIndex * 64. Word 2, bit 5 is cell 133.
                        int cellIndex = (wordIndex << 6) + bit;
                        // The witness was already probed and counted above, so it is skipped here
                        // to avoid counting it twice.
                        if (cellIndex == completionWitnessCell) continue;
                        // A set bit past cellCount in the last word would index a cell that does
                        // not exist.
                        if (cellIndex >= cellCount) {
                            throw new IllegalStateException("C3 fine sparse U6 bitmap exposes padding bits");
                        }

                        work.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = coverageCells.get(cellIndex);
                        squared = candidateEnvelope.squaredDistanceTo(
                                java.lang.Math.subtractExact(cell.point().x(), x),
                                java.lang.Math.subtractExact(cell.point().z(), z));
                        if (squared > COVERAGE_RADIUS_SQUARED) return null;
                        minimumSquaredBySlice[candidateScratchOffset + cellIndex] = squared;
                        parentUncoveredCount = java.lang.Math.incrementExact(parentUncoveredCount);
                    }
                }
            }

            int baseUncoveredCount = cachedUncoveredCount;
            // Cells uncovered after the parent are a subset of those uncovered at the base, so
            // their count cannot exceed the cached base count.
            if (parentUncoveredCount > baseUncoveredCount) {
                throw new IllegalStateException("C3 fine sparse U6 count escaped its U5 parent");
            }

            // Charge the remaining tail: one unit per cell uncovered only at the base prefix, two per cell
            // already covered at the base prefix, and one per bitmap word.
            int baseOnlyCount = java.lang.Math.subtractExact(baseUncoveredCount, parentUncoveredCount);
            int baseCoveredCount = java.lang.Math.subtractExact(cellCount, baseUncoveredCount);
            long exactTailWork = java.lang.Math.addExact(
                    java.lang.Math.addExact(baseOnlyCount, java.lang.Math.multiplyExact(2L, baseCoveredCount)),
                    wordCount);
            work.reserve(exactTailWork, "coverage_completion_sparse_exact_tail");

            int parentCandidate = candidates[prefixDepth - 1];
            LocalPlaceEnvelope parentEnvelope = search.envelopeAtDepth(parentDepth);
            int parentX = search.candidateX(parentCandidate);
            int parentZ = search.candidateZ(parentCandidate);
            int parentMaximum = maximumDistanceBySlice[parentDepth];
            int parentFarthest = farthestCellBySlice[parentDepth];
            int parentFarthestX = 0;
            int parentFarthestZ = 0;
            if (parentFarthest >= 0) {
                if (parentFarthest >= cellCount) {
                    throw new IllegalStateException("C3 fine sparse D6 farthest escaped its partial slice");
                }
                var point = coverageCells.get(parentFarthest).point();
                parentFarthestX = point.x();
                parentFarthestZ = point.z();
            } else if (parentUncoveredCount != 0 || parentMaximum != -1) {
                throw new IllegalStateException("C3 fine sparse D6 reduction contradicted its U5 partition");
            }

            // When the parent prefix left no cell uncovered, its maximum and farthest cell are reduced below.
            // Otherwise the completion witness must be the parent's farthest cell, lying beyond the radius.
            boolean reduceCoveredParent = parentUncoveredCount == 0;
            // If the parent still leaves cells uncovered, its stored maximum must exceed the
            // radius and the prepared witness must be that farthest cell, so probing the witness
            // first is the cheapest rejection.
            if (!reduceCoveredParent && (parentMaximum <= 1500
                    || completionWitnessCell != parentFarthest)) {
                throw new IllegalStateException("C3 fine sparse D6 witness contradicted its U6 maximum");
            }

            int maximum = -1;
            int farthest = -1;
            int farthestX = 0;
            int farthestZ = 0;
            int observedBaseUncovered = 0;
            int observedParentUncovered = 0;
            // cellCount & 63 is cellCount % 64. With 100 cells the second word keeps 36 valid
            // bits, and 0 means the last word is full.
            int finalWordBits = cellCount & 63;
            for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
                long validBits = wordIndex == wordCount - 1 && finalWordBits != 0
                        ? (1L << finalWordBits) - 1L
                        : -1L;
                long rawBaseBits = uncoveredWordsBySlice[baseUncoveredOffset + wordIndex];
                long rawParentBits = uncoveredWordsBySlice[parentUncoveredOffset + wordIndex];
                // Padding bits past cellCount must be clear, and every parent-uncovered bit must
                // also be set at the base, because coverage only grows with depth.
                if (((rawBaseBits | rawParentBits) & ~validBits) != 0L
                        || (rawParentBits & ~rawBaseBits) != 0L) {
                    throw new IllegalStateException("C3 fine sparse U5/U6 partition escaped its exact bitmaps");
                }
                long baseBits = rawBaseBits & validBits;
                long parentBits = rawParentBits & validBits;
                observedBaseUncovered = java.lang.Math.addExact(
                        observedBaseUncovered, java.lang.Long.bitCount(baseBits));
                observedParentUncovered = java.lang.Math.addExact(
                        observedParentUncovered, java.lang.Long.bitCount(parentBits));

                // Cells still uncovered after the parent prefix use the candidate distances from the scratch row.
                long bits = parentBits;
                while (bits != 0L) {
                    int bit = java.lang.Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (wordIndex << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long minimumSquared = minimumSquaredBySlice[candidateScratchOffset + cellIndex];
                    int distance = ceilDistance(minimumSquared);
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    // Ties on distance go to the smaller x, then the smaller z, so the farthest
                    // cell does not depend on the order the bits are visited. && binds tighter
                    // than ||.
                    if (distance > maximum
                            || distance == maximum
                            && (farthest < 0
                            || pointX < farthestX
                            || pointX == farthestX && pointZ < farthestZ)) {
                        maximum = distance;
                        farthest = cellIndex;
                        farthestX = pointX;
                        farthestZ = pointZ;
                    }
                }

                // Cells uncovered at the base prefix but covered by the parent combine the stored parent minimum
                // with one candidate probe.
                bits = baseBits & ~parentBits;
                while (bits != 0L) {
                    int bit = java.lang.Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (wordIndex << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long parentMinimumSquared = minimumSquaredBySlice[parentMinimumOffset + cellIndex];
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    // The parent's maximum is rebuilt from all cells only when the parent left
                    // nothing uncovered. Otherwise the stored maximum above 1500 and its witness
                    // are kept as they are.
                    if (reduceCoveredParent) {
                        int parentDistance = ceilDistance(parentMinimumSquared);
                        if (parentDistance > parentMaximum
                                || parentDistance == parentMaximum
                                && (parentFarthest < 0
                                || pointX < parentFarthestX
                                || pointX == parentFarthestX && pointZ < parentFarthestZ)) {
                            parentMaximum = parentDistance;
                            parentFarthest = cellIndex;
                            parentFarthestX = pointX;
                            parentFarthestZ = pointZ;
                        }
                    }

                    long candidateSquared = candidateEnvelope.squaredDistanceTo(
                            java.lang.Math.subtractExact(cell.point().x(), x),
                            java.lang.Math.subtractExact(cell.point().z(), z));
                    long minimumSquared = java.lang.Math.min(parentMinimumSquared, candidateSquared);
                    int distance = ceilDistance(minimumSquared);
                    if (distance > maximum
                            || distance == maximum
                            && (farthest < 0
                            || pointX < farthestX
                            || pointX == farthestX && pointZ < farthestZ)) {
                        maximum = distance;
                        farthest = cellIndex;
                        farthestX = pointX;
                        farthestZ = pointZ;
                    }
                }

                // Cells already covered at the base prefix get a fresh parent minimum from the base minimum and
                // the parent envelope, which is stored before the candidate is considered.
                bits = validBits & ~baseBits;
                while (bits != 0L) {
                    int bit = java.lang.Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (wordIndex << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    int deltaX = java.lang.Math.subtractExact(cell.point().x(), parentX);
                    int deltaZ = java.lang.Math.subtractExact(cell.point().z(), parentZ);
                    long parentSquared = parentEnvelope.squaredDistanceTo(deltaX, deltaZ);
                    long parentMinimumSquared = java.lang.Math.min(
                            minimumSquaredBySlice[baseMinimumOffset + cellIndex],
                            parentSquared);
                    // This overwrites the parent row only for cells covered at the base. Base-only
                    // cells keep the parent minimum already stored there, which the previous loop
                    // reads.
                    minimumSquaredBySlice[parentMinimumOffset + cellIndex] = parentMinimumSquared;
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    if (reduceCoveredParent) {
                        int parentDistance = ceilDistance(parentMinimumSquared);
                        if (parentDistance > parentMaximum
                                || parentDistance == parentMaximum
                                && (parentFarthest < 0
                                || pointX < parentFarthestX
                                || pointX == parentFarthestX && pointZ < parentFarthestZ)) {
                            parentMaximum = parentDistance;
                            parentFarthest = cellIndex;
                            parentFarthestX = pointX;
                            parentFarthestZ = pointZ;
                        }
                    }

                    long candidateSquared = candidateEnvelope.squaredDistanceTo(
                            java.lang.Math.subtractExact(cell.point().x(), x),
                            java.lang.Math.subtractExact(cell.point().z(), z));
                    long minimumSquared = java.lang.Math.min(parentMinimumSquared, candidateSquared);
                    int distance = ceilDistance(minimumSquared);
                    if (distance > maximum
                            || distance == maximum
                            && (farthest < 0
                            || pointX < farthestX
                            || pointX == farthestX && pointZ < farthestZ)) {
                        maximum = distance;
                        farthest = cellIndex;
                        farthestX = pointX;
                        farthestZ = pointZ;
                    }
                }
            }

            // The popcounts must match the cached counts, and a witness must exist exactly when
            // the parent left cells uncovered. An empty cell list ends here with farthest still
            // -1.
            if (observedBaseUncovered != baseUncoveredCount
                    || observedParentUncovered != parentUncoveredCount
                    || (parentUncoveredCount == 0) != (completionWitnessCell < 0)
                    || parentFarthest < 0
                    || farthest < 0
                    || maximum > 1500) {
                throw new IllegalStateException("C3 fine sparse exact completion contradicted its partition");
            }

            // Results are written back only after every consistency check has passed, so a thrown
            // check leaves the published maxima, farthest cells, decisions and depth as they were.
            C3Coverage coverage = new C3Coverage(maximum, coverageCells.get(farthest).point());
            maximumDistanceBySlice[parentDepth] = parentMaximum;
            farthestCellBySlice[parentDepth] = parentFarthest;
            candidateByDecision[parentDepth] = parentCandidate;
            publishedDepth = prefixDepth;
            return coverage;
        }

        // Finishes the coverage of a parent slice with one more candidate envelope. Returns null as soon as an
        // uncovered cell stays out of the coverage radius.
        static C3Coverage completePreparedCoverageSliceExactly(List<UsableCell> coverageCells,
                                                               long[] minimumSquaredBySlice, int minimumSquaredOffset,
                                                               long[] candidateSquaredScratch,
                                                               int candidateSquaredScratchOffset,
                                                               long[] uncoveredWords, int uncoveredOffset,
                                                               int wordCount, int completionWitnessCell,
                                                               int completionWitnessX, int completionWitnessZ,
                                                               LocalPlaceEnvelope candidateEnvelope, int anchorX,
                                                               int anchorZ, FineCspWorkCharger work) {
            validateCoverageAuthority(coverageCells, uncoveredWords, uncoveredOffset, wordCount, candidateEnvelope,
                    work);
            Objects.requireNonNull(minimumSquaredBySlice, "C3 fine parent coverage distances");
            Objects.requireNonNull(candidateSquaredScratch, "C3 fine terminal coverage scratch");
            // Bounds are written as offset > length - size rather than offset + size > length, so
            // a large offset cannot overflow into a passing check. Both arrays must hold one slot
            // per coverage cell from their offsets.
            if (minimumSquaredOffset < 0 || minimumSquaredOffset > minimumSquaredBySlice.length - coverageCells.size()
                    || candidateSquaredScratchOffset < 0
                    || candidateSquaredScratchOffset > candidateSquaredScratch.length - coverageCells.size()
                    || completionWitnessCell < -1 || completionWitnessCell >= coverageCells.size()) {
                throw new IllegalArgumentException("C3 fine exact completion escaped its parent slice");
            }
            // A witness of -1 means the slice has no uncovered cells. The count then stays 0, no
            // probes run, and every cell is scored as covered.
            int uncoveredCount = 0;
            if (completionWitnessCell >= 0) {
                work.reserve(1L, "coverage_completion_probe");
                long squared = candidateEnvelope.squaredDistanceTo(Math.subtractExact(completionWitnessX, anchorX),
                        Math.subtractExact(completionWitnessZ, anchorZ));
                if (squared > COVERAGE_RADIUS_SQUARED) {
                    return null;
                }
                // The witness is written here because the scan below skips it. The second pass
                // reads every uncovered cell's distance from this scratch instead of probing
                // again.
                candidateSquaredScratch[candidateSquaredScratchOffset + completionWitnessCell] = squared;
                uncoveredCount = 1;
                // First pass: probe every uncovered cell against the candidate and give up with
                // null at the first one beyond the radius, before any full scoring work is
                // charged.
                for (int word = 0; word < wordCount; word++) {
                    work.reserve(1L, "coverage_completion_word");
                    long values = uncoveredWords[uncoveredOffset + word];
                    while (values != 0L) {
                        int bit = Long.numberOfTrailingZeros(values);
                        values &= values - 1L;
                        int cellIndex = (word << 6) + bit;
                        if (cellIndex == completionWitnessCell) {
                            continue;
                        }
                        // Bits at or past the cell count must be clear in the uncovered words;
                        // otherwise get() would index outside the cell list.
                        if (cellIndex >= coverageCells.size()) {
                            throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                        }
                        work.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = coverageCells.get(cellIndex);
                        squared = candidateEnvelope.squaredDistanceTo(
                                Math.subtractExact(cell.point().x(), anchorX),
                                Math.subtractExact(cell.point().z(), anchorZ));
                        if (squared > COVERAGE_RADIUS_SQUARED) {
                            return null;
                        }
                        candidateSquaredScratch[candidateSquaredScratchOffset + cellIndex] = squared;
                        uncoveredCount = Math.incrementExact(uncoveredCount);
                    }
                }
            }
            int complementCount = Math.subtractExact(coverageCells.size(), uncoveredCount);
            // The remaining charge covers one probe per covered cell plus one unit per word for
            // the scoring pass.
            work.reserve(Math.addExact((long) complementCount, (long) wordCount),
                    "coverage_completion_exact_complement");
            int maximum = -1;
            int farthestIndex = -1;
            int farthestX = 0;
            int farthestZ = 0;
            // Example: 70 cells use 2 words, and the last word keeps only its low 6 bits, mask
            // 0x3f. With exactly 64 cells this is 0 and the whole word is valid.
            int finalWordBits = coverageCells.size() & 0x3f;
            for (int word = 0; word < wordCount; word++) {
                // Padding bits past the last cell are masked off in the final word.
                long validBits = word == wordCount - 1 && finalWordBits != 0 ? (1L << finalWordBits) - 1L : -1L;
                long uncoveredBits = completionWitnessCell < 0 ? 0L
                        : uncoveredWords[uncoveredOffset + word] & validBits;
                // The witness bit is forced on, so the witness is scored as uncovered even if the
                // caller's bitmap omits it.
                if (completionWitnessCell >= 0 && word == completionWitnessCell >>> 6) {
                    uncoveredBits |= 1L << (completionWitnessCell & 0x3f);
                }
                // Uncovered cells take their distance from the candidate alone.
                long values = uncoveredBits;
                while (values != 0L) {
                    int bit = Long.numberOfTrailingZeros(values);
                    values &= values - 1L;
                    int cellIndex = (word << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long minimumSquared = candidateSquaredScratch[candidateSquaredScratchOffset + cellIndex];
                    int distance = DynamicRegionalPlanner.ceilDistance(minimumSquared);
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    // A larger distance always wins. On equal distance the smaller x, then the
                    // smaller z, wins, so the reported farthest cell does not depend on bit order.
                    if (distance <= maximum && (distance != maximum || farthestIndex >= 0 && pointX >= farthestX
                            && (pointX != farthestX || pointZ >= farthestZ))) {
                        continue;
                    }
                    maximum = distance;
                    farthestIndex = cellIndex;
                    farthestX = pointX;
                    farthestZ = pointZ;
                }
                // Covered cells keep the nearer of the parent distance and the candidate distance.
                values = validBits & ~uncoveredBits;
                while (values != 0L) {
                    int bit = Long.numberOfTrailingZeros(values);
                    values &= values - 1L;
                    int cellIndex = (word << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long candidateSquared = candidateEnvelope.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), anchorX),
                            Math.subtractExact(cell.point().z(), anchorZ));
                    long minimumSquared = Math.min(minimumSquaredBySlice[minimumSquaredOffset + cellIndex],
                            candidateSquared);
                    int distance = DynamicRegionalPlanner.ceilDistance(minimumSquared);
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    if (distance <= maximum && (distance != maximum || farthestIndex >= 0 && pointX >= farthestX
                            && (pointX != farthestX || pointZ >= farthestZ))) {
                        continue;
                    }
                    maximum = distance;
                    farthestIndex = cellIndex;
                    farthestX = pointX;
                    farthestZ = pointZ;
                }
            }
            // Every uncovered cell passed the radius test, and covered cells can only get nearer.
            // A maximum above 1500 therefore means a parent slice distance was already outside the
            // radius.
            if (farthestIndex < 0 || maximum > 1500) {
                throw new IllegalStateException("C3 fine exact completion contradicted its parent coverage slice");
            }
            return new C3Coverage(maximum, coverageCells.get(farthestIndex).point());
        }

        private static void validateCoverageSlice(List<UsableCell> coverageCells, long[] uncoveredWords,
                                                  int uncoveredOffset, int wordCount, int prefixFarthestCell,
                                                  LocalPlaceEnvelope candidateEnvelope, FineCspWorkCharger work) {
            validateCoverageAuthority(coverageCells, uncoveredWords, uncoveredOffset, wordCount, candidateEnvelope,
                    work);
            if (prefixFarthestCell < 0 || prefixFarthestCell >= coverageCells.size()) {
                throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
            }
        }

        private static void validateCoverageAuthority(List<UsableCell> coverageCells, long[] uncoveredWords,
                                                      int uncoveredOffset, int wordCount,
                                                      LocalPlaceEnvelope candidateEnvelope,
                                                      FineCspWorkCharger work) {
            Objects.requireNonNull(coverageCells, "C3 fine coverage cells");
            Objects.requireNonNull(uncoveredWords, "C3 fine uncovered coverage words");
            Objects.requireNonNull(candidateEnvelope, "C3 fine coverage candidate envelope");
            Objects.requireNonNull(work, "C3 fine coverage work authority");
            // The slice needs at least one cell and exactly ceil(cells / 64) words, for example 2
            // words for 70 cells.
            if (coverageCells.isEmpty() || wordCount != wordCount(coverageCells.size()) || uncoveredOffset < 0
                    || uncoveredOffset > uncoveredWords.length - wordCount) {
                throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
            }
        }

        /**
         * Same early-exit radius test as the first pass of the exact completion, but without
         * filling scratch or scoring. True means every uncovered cell lies within the radius of
         * the candidate.
         */
        private static boolean completesAfterWitnessProbe(List<UsableCell> coverageCells, long[] uncoveredWords,
                                                          int uncoveredOffset, int wordCount, int witness,
                                                          int witnessX, int witnessZ,
                                                          LocalPlaceEnvelope candidateEnvelope, int anchorX,
                                                          int anchorZ, FineCspWorkCharger work) {
            long witnessSquared = candidateEnvelope.squaredDistanceTo(Math.subtractExact(witnessX, anchorX),
                    Math.subtractExact(witnessZ, anchorZ));
            if (witnessSquared > COVERAGE_RADIUS_SQUARED) {
                return false;
            }
            for (int word = 0; word < wordCount; word++) {
                work.reserve(1L, "coverage_completion_word");
                long values = uncoveredWords[uncoveredOffset + word];
                while (values != 0L) {
                    int bit = Long.numberOfTrailingZeros(values);
                    values &= values - 1L;
                    int cellIndex = (word << 6) + bit;
                    if (cellIndex == witness) {
                        continue;
                    }
                    if (cellIndex >= coverageCells.size()) {
                        throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                    }
                    work.reserve(1L, "coverage_completion_probe");
                    UsableCell cell = coverageCells.get(cellIndex);
                    long squared = candidateEnvelope.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), anchorX),
                            Math.subtractExact(cell.point().z(), anchorZ));
                    if (squared > COVERAGE_RADIUS_SQUARED) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * The depth limit of 15 matches the largest C3 band. The model is a fixed 512 bytes plus
         * one long per depth and cell, one long per depth and bitmap word, and five int arrays of
         * depth length.
         */
        static long modeledBytes(int depthCount, int cellCount) {
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            int values = Math.multiplyExact(depthCount, cellCount);
            long bytes = Math.addExact(512L, FinePrimaryDistanceCache.primitiveArrayBytes(values, Long.BYTES));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    Math.multiplyExact(depthCount, wordCount(cellCount)), Long.BYTES));
            return Math.addExact(bytes, Math.multiplyExact(5L, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount,
                    Integer.BYTES)));
        }

        private static int wordCount(int cellCount) {
            if (cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage cell count");
            }
            // The sum is taken in long so a cell count near Integer.MAX_VALUE cannot overflow. For
            // example, 64 cells give 1 word and 65 give 2.
            return Math.toIntExact(Math.addExact(cellCount, 63L) >>> 6);
        }

        int publishedDepth() {
            return publishedDepth;
        }

    }

    private static int[] fineTraderCandidateOrder(ZoneGrid input,
                                                  C3LocalPlaceCatalog.FineCandidateAuthority authority,
                                                  int ordinal, RegionalSettlementPlan.Point coarseAnchor) {
        return fineTraderCandidateOrder(input, authority, ordinal, coarseAnchor, null);
    }

    static int[] fineTraderCandidateOrder(ZoneGrid input,
                                          C3LocalPlaceCatalog.FineCandidateAuthority authority,
                                          int ordinal, RegionalSettlementPlan.Point coarseAnchor,
                                          FineCspWorkCharger work) {
        int supportedCount = authority.supportedCandidateCount(ordinal);
        // A null charger means ordering runs without any work accounting.
        if (work != null) {
            work.reserve(supportedCount, "csp_trader_order_allocation");
        }
        int[] order = new int[supportedCount];
        int output = 0;
        for (int candidate = 0; ; ) {
            if (work != null) {
                work.reserve(1L, "csp_trader_support_cursor");
            }
            candidate = authority.nextSupportedCandidate(ordinal, candidate);
            if (candidate < 0) {
                break;
            }
            if (work != null) {
                work.reserve(1L, "csp_trader_support_scan");
            }
            order[output++] = candidate;
            // The cursor is moved past the returned candidate before the next lookup.
            candidate++;
        }
        // The support count must stay stable during the scan. More candidates would already fail
        // on the array store, and fewer are caught here.
        if (output != order.length) {
            throw new IllegalStateException("C3 fine trader support count changed during canonical ordering");
        }
        // Sort order is squared distance to the coarse anchor, then tie, then x, then z. These
        // keys give a total order, so the result is fixed even though quicksort is not stable.
        IntArrays.quickSort(order, (left, right) -> {
            if (work != null) {
                work.reserve(1L, "csp_trader_order_comparison");
            }
            long leftDistance = squaredDistance(authority.x(left), authority.z(left), coarseAnchor);
            long rightDistance = squaredDistance(authority.x(right), authority.z(right), coarseAnchor);
            int compared = Long.compare(leftDistance, rightDistance);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(tie(input, authority.x(left), authority.z(left), ordinal),
                    tie(input, authority.x(right), authority.z(right), ordinal));
            if (compared != 0) return compared;
            compared = Integer.compare(authority.x(left), authority.x(right));
            return compared != 0 ? compared : Integer.compare(authority.z(left), authority.z(right));
        });
        return order;
    }

    static void requireFineCandidateAuthority(C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
                                              int candidate, boolean candidateAndGeometryPrechecked,
                                              FineCspWorkCharger work) {
        // Prechecked callers skip both the support probe and its charge. Otherwise work must be
        // non-null.
        if (candidateAndGeometryPrechecked) {
            return;
        }
        work.reserve(1L, "candidate_authority_probe");
        if (!authority.supports(ordinal, candidate)) {
            throw new IllegalArgumentException("C3 fine CSP candidate escaped ordinal support");
        }
    }

    private static C3BandPlacement completeFineC3BandPlacement(
            ZoneGrid input, List<UsableCell> coverageCells, long usableArea,
            C3LocalPlaceCatalog catalog, PlacementContext placements, List<Integer> traderOrdinals,
            List<C3Placement> traders, C3LocalPlaceCatalog.FineCandidateAuthority authority, int minimumTargetCount,
            int maximumTargetCount) {
        // Traders are paired with ordinals by list position, so traderOrdinals and traders must
        // line up index for index.
        LinkedHashMap<Integer, C3Placement> traderByOrdinal = new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            traderByOrdinal.put(traderOrdinals.get(index), traders.get(index));
        }
        // All traders occupy their sites from the start, so each additional site keeps clear of
        // traders at later ordinals too.
        ArrayList<C3Placement> occupied = new ArrayList<>(traders);
        ArrayList<C3Placement> ordered = new ArrayList<>(maximumTargetCount);
        C3Coverage coverage = null;
        // Ordinals are filled in ascending order, using the trader where one exists and otherwise
        // the best fine site.
        for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
            C3Placement trader = traderByOrdinal.get(ordinal);
            if (trader != null) {
                ordered.add(trader);
            } else {
                C3Placement additional = chooseFineC3FarthestSite(
                        input, authority, occupied, catalog.template(ordinal), catalog.coarseAnchor(ordinal),
                        placements);
                ordered.add(additional);
                occupied.add(additional);
            }
            // Coverage is only measured once the minimum count is reached. The first count whose
            // farthest cell is within 1500 blocks is returned, so the band uses as few places as
            // the catalog order allows.
            if (ordered.size() >= minimumTargetCount) {
                coverage = c3Coverage(coverageCells, ordered);
                if (coverage.maximumDistanceBlocks() <= 1500) {
                    return new C3BandPlacement(List.copyOf(ordered), coverage);
                }
            }
        }
        // Coverage is still null only if the loop never reached the minimum count.
        coverage = Objects.requireNonNull(coverage, "C3 fine band never reached its minimum");
        throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                coverage.maximumDistanceBlocks(), coverage.farthest(), usableArea,
                densityFailureDetail(input, maximumTargetCount, ordered.size(), coverage.farthest(), usableArea,
                        15));
    }

    private static C3Placement chooseFineC3FarthestSite(
            ZoneGrid input, C3LocalPlaceCatalog.FineCandidateAuthority authority, List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point coarseAnchor,
            PlacementContext placements) {
        int ordinal = template.identity().ordinal();
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        FineFarthestRowBrowser ranked = fineFarthestRowBrowser(input, authority, ordinal, coarseAnchor,
                selectedEnvelopes, placements.fineNonTraderWorkBudget(), placements.fineNonTraderWorkspace(),
                placements.finePrimaryDistanceCache(), placements.prepareFineBranchDistanceMemo(selectedEnvelopes));
        try {
            // Candidates are taken in the browser's ranked order. The first one that passes
            // separation and is placed wins, and running out fails local envelope certification.
            for (;;) {
                int candidateIndex = ranked.nextCandidate();
                if (candidateIndex < 0) {
                    throw new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1,
                            "no exact fine asset-envelope candidate survived for ordinal="
                                    + ordinal + "; last=" + placements.lastFailure());
                }
                int x = authority.x(candidateIndex);
                int z = authority.z(candidateIndex);
                if (!fineLocationSeparated(placements, template, x, z, selected)) {
                    continue;
                }
                C3Placement placement = placements.placeForCombinationSearch(
                        template, authority, candidateIndex).orElse(null);
                if (placement != null) {
                    return placement;
                }
            }
        } finally {
            ranked.close();
        }
    }

    static FineFarthestRowBrowser fineFarthestRowBrowser(
            ZoneGrid input, C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal, RegionalSettlementPlan.Point coarseAnchor,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            FineNonTraderWorkBudget workBudget,
            FineRowStreamWorkspace workspace) {
        return fineFarthestRowBrowser(input, authority, ordinal, coarseAnchor, selectedEnvelopes, workBudget,
                workspace, null, null);
    }

    static FineFarthestRowBrowser fineFarthestRowBrowser(
            ZoneGrid input, C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal, RegionalSettlementPlan.Point coarseAnchor,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            FineNonTraderWorkBudget workBudget,
            FineRowStreamWorkspace workspace,
            FinePrimaryDistanceCache primaryDistanceCache) {
        Objects.requireNonNull(input, "C3 fine farthest-site input");
        Objects.requireNonNull(authority, "C3 fine farthest-site authority");
        Objects.requireNonNull(coarseAnchor, "C3 fine coarse anchor");
        Objects.requireNonNull(selectedEnvelopes, "selected fine C3 envelopes");
        Objects.requireNonNull(workBudget, "C3 fine nontrader work budget");
        Objects.requireNonNull(workspace, "C3 fine nontrader workspace");
        // Farthest-site ranking measures against already selected envelopes, so at least one is
        // required.
        if (selectedEnvelopes.length == 0) {
            throw new IllegalArgumentException("C3 fine farthest-site ranking requires a selected envelope");
        }
        // Without a cache there is no primary distance directory, and the browser is built with
        // null.
        FinePrimaryDistanceDirectory directory = primaryDistanceCache == null ? null :
                primaryDistanceCache.directory(authority, ordinal, coarseAnchor, workBudget);
        return new FineFarthestRowBrowser(input, authority, ordinal, coarseAnchor, selectedEnvelopes,
                workBudget, workspace, directory, null);
    }

    private static FineFarthestRowBrowser fineFarthestRowBrowser(
            ZoneGrid input,
            C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal,
            RegionalSettlementPlan.Point coarseAnchor,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            FineNonTraderWorkBudget workBudget,
            FineRowStreamWorkspace workspace,
            FinePrimaryDistanceCache primaryDistanceCache,
            FineBranchDistanceMemo branchDistanceMemo) {
        Objects.requireNonNull(input, "C3 fine farthest-site input");
        Objects.requireNonNull(authority, "C3 fine farthest-site authority");
        Objects.requireNonNull(coarseAnchor, "C3 fine coarse anchor");
        Objects.requireNonNull(selectedEnvelopes, "selected fine C3 envelopes");
        Objects.requireNonNull(workBudget, "C3 fine nontrader work budget");
        Objects.requireNonNull(workspace, "C3 fine nontrader workspace");
        if (selectedEnvelopes.length == 0) {
            throw new IllegalArgumentException("C3 fine farthest-site ranking requires a selected envelope");
        }
        // With no cache there is no directory and the browser seeds row streams. The cache itself
        // may also return null for an ordinal it will not cache.
        FinePrimaryDistanceDirectory directory = primaryDistanceCache == null
                ? null
                : primaryDistanceCache.directory(authority, ordinal, coarseAnchor, workBudget);
        return new FineFarthestRowBrowser(
                input,
                authority,
                ordinal,
                coarseAnchor,
                selectedEnvelopes,
                workBudget,
                workspace,
                directory,
                branchDistanceMemo);
    }

    /**
     * Streams fine candidates in farthest-site order. Without a cached directory, each
     * supported row contributes two streams (towards lower and higher indexes from the
     * coarse anchor's z split) whose heads are kept in a heap; when a head is emitted, only
     * that row and direction advances. With a cached primary-distance directory, candidates
     * are loaded one directory group at a time and emitted from a heap over that group.
     */
    static final class FineFarthestRowBrowser {
        private static final int LEFT = 0;
        private static final int RIGHT = 1;

        private final ZoneGrid input;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int ordinal;
        private final RegionalSettlementPlan.Point coarseAnchor;
        private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
        private final FineNonTraderWorkBudget workBudget;
        private final FineRowStreamWorkspace workspace;
        private final FinePrimaryDistanceDirectory primaryDistanceDirectory;
        private final FineBranchDistanceMemo branchDistanceMemo;
        private final Runnable cursorProbe;
        private final int[] candidateIndexes;
        private final int[] rowDirections;
        private final long[] coarseSquared;
        private final int[] nearestEnvelopeDistance;
        private final long[] stableTie;
        private int size;
        private int directoryGroup;
        private boolean emittedRootPending;
        private int emittedCandidate = -1;
        private boolean closed;

        private FineFarthestRowBrowser(
                ZoneGrid input,
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                int ordinal,
                RegionalSettlementPlan.Point coarseAnchor,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
                FineNonTraderWorkBudget workBudget,
                FineRowStreamWorkspace workspace,
                FinePrimaryDistanceDirectory primaryDistanceDirectory,
                FineBranchDistanceMemo branchDistanceMemo) {
            this.input = input;
            this.authority = authority;
            this.ordinal = ordinal;
            this.coarseAnchor = coarseAnchor;
            this.selectedEnvelopes = selectedEnvelopes;
            this.workBudget = workBudget;
            this.workspace = workspace;
            this.primaryDistanceDirectory = primaryDistanceDirectory;
            this.branchDistanceMemo = branchDistanceMemo;
            // Bound once so every cursor probe inside the authority is charged to this budget.
            this.cursorProbe = workBudget::recordCursorProbe;
            // Two streams per supported row. multiplyExact throws rather than wrapping, and a
            // result below 2 means the ordinal has no supported row at all.
            int maximumStreams = Math.multiplyExact(authority.supportedRowCount(ordinal), 2);
            if (maximumStreams < 2) {
                throw new IllegalStateException("C3 fine supported authority has no row stream");
            }
            workspace.acquire(maximumStreams, workBudget);
            this.candidateIndexes = workspace.candidateIndexes();
            this.rowDirections = workspace.rowDirections();
            this.coarseSquared = workspace.coarseSquared();
            this.nearestEnvelopeDistance = workspace.nearestEnvelopeDistance();
            this.stableTie = workspace.stableTie();
            // The workspace is already acquired here. If seeding fails, the constructor throws and
            // no caller ever gets a browser to close, so the workspace is released here instead.
            try {
                if (primaryDistanceDirectory == null) {
                    initializeRows();
                }
            } catch (RuntimeException failure) {
                // closed is set first, so a later close() cannot release the workspace a second
                // time.
                closed = true;
                workspace.release();
                throw failure;
            }
        }

        /**
         * Seeds one stream per supported row and direction, split at the coarse anchor's z,
         * then heapifies the stream heads.
         */
        private void initializeRows() {
            for (int row = authority.nextSupportedRow(ordinal, 0); row >= 0;
                    row = authority.nextSupportedRow(ordinal, row + 1)) {
                workBudget.recordRowInitialization();
                int split = authority.firstCandidateAtOrAfterZ(row, coarseAnchor.z(), cursorProbe);
                // The left stream starts one index below the split and the right stream starts at
                // the split, so a candidate at the anchor's z belongs to exactly one stream and is
                // never emitted twice.
                appendFirstSurvivor(row, LEFT, split - 1);
                appendFirstSurvivor(row, RIGHT, split);
            }
            // Bottom-up heapify: only indexes below size / 2 have children. For example, five
            // heads sift parents 1 and then 0.
            for (int parent = (size / 2) - 1; parent >= 0; parent--) {
                siftDown(parent);
            }
        }

        /**
         * Returns the next candidate in order, or -1 once every stream is exhausted.
         */
        int nextCandidate() {
            requireOpen();
            // Advancing is deferred to the next call, so the emitted candidate stays at the root
            // until then. advanceEmittedRoot relies on this and checks that the root is unchanged.
            if (emittedRootPending) {
                advanceEmittedRoot();
            }
            // In directory mode a new group is loaded only once the current one is fully drained,
            // and this can happen in the same call that popped its last entry. If ensureGroup
            // refuses, size stays 0 and the browser reports exhaustion.
            if (primaryDistanceDirectory != null && size == 0) {
                loadNextDirectoryGroup();
            }
            if (size == 0) {
                return -1;
            }
            // The root is the minimum under compare, so a negative comparison result means that
            // entry is emitted earlier.
            emittedRootPending = true;
            emittedCandidate = candidateIndexes[0];
            return emittedCandidate;
        }

        int liveStreamCount() {
            return size;
        }

        void close() {
            // Close is idempotent, and the workspace is released at most once.
            if (closed) {
                return;
            }
            closed = true;
            workspace.release();
        }

        private void advanceEmittedRoot() {
            if (size < 1 || candidateIndexes[0] != emittedCandidate) {
                throw new IllegalStateException("C3 fine row browser changed its emitted stream head");
            }
            if (primaryDistanceDirectory != null) {
                // Directory group entries have no successor stream; the popped slot is
                // filled from the heap's tail.
                emittedRootPending = false;
                emittedCandidate = -1;
                size--;
                if (size == 0) {
                    return;
                }
                copyEntry(size, 0);
                siftDown(0);
                return;
            }
            // The row is packed in the upper bits, the direction in the lowest bit.
            int rowDirection = rowDirections[0];
            // For example, row 5 in the RIGHT direction is stored as 11. Rows must stay below 2^30
            // for the shift in appendFirstSurvivor to stay positive.
            int row = rowDirection >>> 1;
            int direction = rowDirection & 1;
            // The search resumes one index past the emitted candidate in the stream's direction,
            // so the same candidate is never found again.
            int from = direction == LEFT ? emittedCandidate - 1 : emittedCandidate + 1;
            int successor = firstSurvivor(row, direction, from);
            emittedRootPending = false;
            emittedCandidate = -1;
            if (successor >= 0) {
                // The root is replaced by the successor and sifted down. An exhausted stream is
                // removed by moving the tail entry to the root instead.
                setEntry(0, successor, rowDirection);
            } else {
                size--;
                if (size == 0) {
                    return;
                }
                copyEntry(size, 0);
            }
            siftDown(0);
        }

        private void appendFirstSurvivor(int row, int direction, int from) {
            int candidate = firstSurvivor(row, direction, from);
            if (candidate < 0) {
                return;
            }
            workBudget.recordStreamInsertion();
            setEntry(size++, candidate, (row << 1) | direction);
        }

        /**
         * Returns the stream's next supported candidate, recording its promotion and
         * ranking-key work, or -1 when the stream is exhausted.
         */
        private int firstSurvivor(int row, int direction, int from) {
            int candidate = supportedCandidate(row, direction, from);
            if (candidate >= 0) {
                workBudget.recordCandidatePromotion();
                // With a memo, only envelopes the memo has not yet applied count as ranking-key
                // work. Without one, every selected envelope is charged.
                int envelopeEvaluations = branchDistanceMemo == null
                        ? selectedEnvelopes.length
                        : branchDistanceMemo.unappliedEnvelopeCount(candidate);
                workBudget.recordRankingKeyEvaluations(envelopeEvaluations);
                return candidate;
            }
            return -1;
        }

        private int supportedCandidate(int row, int direction, int from) {
            // A probe is charged even when the stream turns out to be exhausted.
            workBudget.recordCursorProbe();
            return direction == LEFT
                    ? authority.previousSupportedCandidateInRow(ordinal, row, from)
                    : authority.nextSupportedCandidateInRow(ordinal, row, from);
        }

        private void setEntry(int entry, int candidate, int rowDirection) {
            candidateIndexes[entry] = candidate;
            rowDirections[entry] = rowDirection;
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            coarseSquared[entry] = squaredDistance(x, z, coarseAnchor);
            nearestEnvelopeDistance[entry] = nearestEnvelopeDistance(candidate, x, z);
            stableTie[entry] = tie(input, x, z, ordinal);
        }

        private void loadNextDirectoryGroup() {
            if (!primaryDistanceDirectory.ensureGroup(directoryGroup, workBudget)) {
                return;
            }
            int start = primaryDistanceDirectory.groupStart(directoryGroup);
            int end = primaryDistanceDirectory.groupEnd(directoryGroup);
            int groupSize = end - start;
            // A group must be non-empty and must fit in the arrays acquired for the row streams.
            if (groupSize < 1 || groupSize > candidateIndexes.length) {
                throw new IllegalStateException(
                        "C3 fine primary-distance group escaped its row-stream bound");
            }
            for (int entry = 0; entry < groupSize; entry++) {
                workBudget.recordDirectoryCacheRead();
                int candidate = primaryDistanceDirectory.candidate(start + entry);
                // Group entries leave rowDirections and coarseSquared unset. Directory-mode
                // comparison reads neither, and the directory branch of advanceEmittedRoot never
                // reads rowDirections.
                candidateIndexes[entry] = candidate;
                int x = authority.x(candidate);
                int z = authority.z(candidate);
                int envelopeEvaluations = branchDistanceMemo == null
                        ? selectedEnvelopes.length
                        : branchDistanceMemo.unappliedEnvelopeCount(candidate);
                workBudget.recordGroupRankingKeyEvaluations(envelopeEvaluations);
                nearestEnvelopeDistance[entry] = nearestEnvelopeDistance(candidate, x, z);
                stableTie[entry] = tie(input, x, z, ordinal);
            }
            size = groupSize;
            // The group counter moves on only after a group has loaded, so a refused group is
            // asked for again on a later call.
            directoryGroup++;
            for (int parent = (size / 2) - 1; parent >= 0; parent--) {
                siftDown(parent);
            }
        }

        private void siftDown(int parent) {
            while (true) {
                int left = (parent * 2) + 1;
                if (left >= size) {
                    return;
                }
                int best = left;
                int right = left + 1;
                // When both children compare equal, the left child wins.
                if (right < size && compare(right, left) < 0) {
                    best = right;
                }
                // The sift stops as soon as the parent is not worse than its better child, which
                // keeps the heap property.
                if (compare(best, parent) >= 0) {
                    return;
                }
                swap(best, parent);
                parent = best;
            }
        }

        private int compare(int left, int right) {
            // The mode is fixed for the browser's lifetime by whether a directory was supplied, so
            // one heap never mixes the two key layouts.
            if (primaryDistanceDirectory != null) {
                workBudget.recordGroupHeapComparison();
                return compareFineGroupKeys(
                        candidateIndexes[left],
                        nearestEnvelopeDistance[left],
                        stableTie[left],
                        candidateIndexes[right],
                        nearestEnvelopeDistance[right],
                        stableTie[right]);
            }
            workBudget.recordHeapComparison();
            return compareFineFarthestKeys(
                    candidateIndexes[left],
                    coarseSquared[left],
                    nearestEnvelopeDistance[left],
                    stableTie[left],
                    candidateIndexes[right],
                    coarseSquared[right],
                    nearestEnvelopeDistance[right],
                    stableTie[right]);
        }

        private void swap(int left, int right) {
            int candidate = candidateIndexes[left];
            candidateIndexes[left] = candidateIndexes[right];
            candidateIndexes[right] = candidate;
            int rowDirection = rowDirections[left];
            rowDirections[left] = rowDirections[right];
            rowDirections[right] = rowDirection;
            long coarse = coarseSquared[left];
            coarseSquared[left] = coarseSquared[right];
            coarseSquared[right] = coarse;
            int nearest = nearestEnvelopeDistance[left];
            nearestEnvelopeDistance[left] = nearestEnvelopeDistance[right];
            nearestEnvelopeDistance[right] = nearest;
            long tied = stableTie[left];
            stableTie[left] = stableTie[right];
            stableTie[right] = tied;
        }

        private void copyEntry(int source, int target) {
            candidateIndexes[target] = candidateIndexes[source];
            rowDirections[target] = rowDirections[source];
            coarseSquared[target] = coarseSquared[source];
            nearestEnvelopeDistance[target] = nearestEnvelopeDistance[source];
            stableTie[target] = stableTie[source];
        }

        private void requireOpen() {
            if (closed) {
                throw new IllegalStateException("fine farthest row browser is closed");
            }
        }

        private int nearestEnvelopeDistance(int candidate, int x, int z) {
            long squared = branchDistanceMemo == null
                    ? c3SquaredDistanceToNearestEnvelope(x, z, selectedEnvelopes)
                    : branchDistanceMemo.nearestSquared(candidate);
            return ceilDistance(squared);
        }
    }

    /**
     * Orders by descending nearest-envelope distance, then descending stable tie, then
     * ascending candidate index.
     */
    static int compareFineGroupKeys(
            int leftCandidate,
            int leftNearestEnvelopeDistance,
            long leftStableTie,
            int rightCandidate,
            int rightNearestEnvelopeDistance,
            long rightStableTie) {
        // The operands are reversed, so larger distances sort first.
        int compared = Integer.compare(
                rightNearestEnvelopeDistance,
                leftNearestEnvelopeDistance);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compare(rightStableTie, leftStableTie);
        return compared != 0 ? compared : Integer.compare(leftCandidate, rightCandidate);
    }

    /**
     * Orders by ascending squared distance to the coarse anchor, then descending nearest-envelope
     * distance, then descending stable tie, then ascending candidate index. The final index
     * comparison makes the order total for distinct candidates.
     */
    static int compareFineFarthestKeys(
            int leftCandidate,
            long leftCoarseSquared,
            int leftNearestEnvelopeDistance,
            long leftStableTie,
            int rightCandidate,
            long rightCoarseSquared,
            int rightNearestEnvelopeDistance,
            long rightStableTie) {
        int compared = Long.compare(leftCoarseSquared, rightCoarseSquared);
        if (compared != 0) {
            return compared;
        }
        compared = Integer.compare(
                rightNearestEnvelopeDistance,
                leftNearestEnvelopeDistance);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compare(rightStableTie, leftStableTie);
        return compared != 0 ? compared : Integer.compare(leftCandidate, rightCandidate);
    }

    static final class FinePrimaryDistanceCache {
        private static final long MODELED_BASE_BYTES = 2L * 1024L;

        private static final long DIRECTORY_MODELED_BASE_BYTES = 256L;
        private static final long PRIMITIVE_ARRAY_HEADER_BYTES = 16L;

        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final long maximumModeledBytes;
        private final FinePrimaryDistanceDirectory[] directories;
        private final BitSet uncacheableOrdinals;
        private final BitSet boundOrdinals;
        private final int[] anchorXs;
        private final int[] anchorZs;
        private final boolean componentPositionViewsEnabled;
        private long retainedModeledBytes = MODELED_BASE_BYTES;

        FinePrimaryDistanceCache(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumModeledBytes) {
            this.authority = Objects.requireNonNull(
                    authority, "C3 fine primary-distance authority");
            // The base must fit, otherwise retainedModeledBytes would start above the limit.
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance cache cannot retain its base authority");
            }
            this.maximumModeledBytes = maximumModeledBytes;
            int ordinalCount = authority.supportedOrdinalCount();
            this.directories = new FinePrimaryDistanceDirectory[ordinalCount];
            this.uncacheableOrdinals = new BitSet(ordinalCount);
            this.boundOrdinals = new BitSet(ordinalCount);
            this.anchorXs = new int[ordinalCount];
            this.anchorZs = new int[ordinalCount];
            this.componentPositionViewsEnabled = allDirectoriesWithComponentViewsFit(
                    authority, maximumModeledBytes);
        }

        private FinePrimaryDistanceDirectory directory(
                C3LocalPlaceCatalog.FineCandidateAuthority requestedAuthority,
                int ordinal,
                RegionalSettlementPlan.Point coarseAnchor,
                FineNonTraderWorkBudget workBudget) {
            // Compares by identity, so an equal but distinct authority is rejected.
            if (requestedAuthority != authority) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance cache belongs to another authority");
            }
            Objects.requireNonNull(coarseAnchor, "C3 fine primary-distance anchor");
            Objects.requireNonNull(workBudget, "C3 fine primary-distance work budget");
            authority.supportedCandidateCount(ordinal);
            // The first request binds the ordinal to its anchor, even when no directory ends up
            // cached. Any later request with a different anchor is rejected, because the cached
            // order depends on that anchor.
            if (boundOrdinals.get(ordinal)) {
                if (anchorXs[ordinal] != coarseAnchor.x()
                        || anchorZs[ordinal] != coarseAnchor.z()) {
                    throw new IllegalArgumentException(
                            "C3 fine primary-distance ordinal changed its coarse anchor");
                }
            } else {
                boundOrdinals.set(ordinal);
                anchorXs[ordinal] = coarseAnchor.x();
                anchorZs[ordinal] = coarseAnchor.z();
            }
            FinePrimaryDistanceDirectory existing = directories[ordinal];
            if (existing != null) {
                return existing;
            }
            // Refusal is permanent for the ordinal, since retained bytes never decrease.
            if (uncacheableOrdinals.get(ordinal)) {
                return null;
            }
            int candidateCount = authority.supportedCandidateCount(ordinal);
            int maximumStreams = Math.multiplyExact(
                    authority.supportedRowCount(ordinal), 2);
            long modeledBytes = directoryModeledBytes(
                    candidateCount, maximumStreams);
            // Component views are all or nothing. They were enabled at construction only if every
            // ordinal's directory and view fit together.
            if (componentPositionViewsEnabled) {
                modeledBytes = Math.addExact(
                        modeledBytes,
                        componentPositionViewModeledBytes(candidateCount));
            }
            // Written as a subtraction so the sum cannot overflow. retained never exceeds maximum,
            // because the constructor guarantees the base fits.
            if (modeledBytes > maximumModeledBytes - retainedModeledBytes) {
                uncacheableOrdinals.set(ordinal);
                return null;
            }
            FinePrimaryDistanceDirectory created =
                    new FinePrimaryDistanceDirectory(
                            authority,
                            ordinal,
                            coarseAnchor,
                            candidateCount,
                            maximumStreams,
                            componentPositionViewsEnabled,
                            workBudget);
            // Bytes are charged only after the directory has been constructed, so a failed
            // construction charges nothing.
            retainedModeledBytes = Math.addExact(retainedModeledBytes, modeledBytes);
            directories[ordinal] = created;
            return created;
        }

        /**
         * Models a directory's size: a fixed base, two int arrays per candidate, and two int
         * arrays plus one long array per stream.
         */
        static long directoryModeledBytes(int candidates, int streams) {
            if (candidates < 1 || streams < 2) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance directory has empty authority");
            }
            long bytes = DIRECTORY_MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, primitiveArrayBytes(candidates, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(candidates, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(streams, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(streams, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(streams, Long.BYTES));
            return bytes;
        }

        static long componentPositionViewModeledBytes(int candidates) {
            if (candidates < 1) {
                throw new IllegalArgumentException(
                        "C3 fine component-position view has empty authority");
            }
            // One bit per candidate, rounded up to whole longs. For example, 100 candidates give
            // (100 + 63) >>> 6 = 2 words.
            int words = Math.toIntExact((Math.addExact(candidates, 63L)) >>> 6);
            return Math.addExact(
                    primitiveArrayBytes(words, Long.BYTES),
                    Math.multiplyExact(2L, primitiveArrayBytes(candidates, Integer.BYTES)));
        }

        private static boolean allDirectoriesWithComponentViewsFit(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumModeledBytes) {
            // Overflow is treated as not fitting. The IllegalArgumentException for an ordinal with
            // no candidates or rows is not caught, so such an authority fails the cache
            // constructor.
            try {
                long requested = MODELED_BASE_BYTES;
                for (int ordinal = 0; ordinal < authority.supportedOrdinalCount(); ordinal++) {
                    int candidates = authority.supportedCandidateCount(ordinal);
                    int streams = Math.multiplyExact(authority.supportedRowCount(ordinal), 2);
                    requested = Math.addExact(
                            requested,
                            directoryModeledBytes(candidates, streams));
                    requested = Math.addExact(
                            requested,
                            componentPositionViewModeledBytes(candidates));
                    // The loop stops at the first ordinal that pushes the total past the limit.
                    if (requested > maximumModeledBytes) {
                        return false;
                    }
                }
                return true;
            } catch (ArithmeticException overflow) {
                return false;
            }
        }

        // Array header plus payload, rounded up to a multiple of eight bytes.
        private static long primitiveArrayBytes(int length, int elementBytes) {
            long raw = Math.addExact(
                    PRIMITIVE_ARRAY_HEADER_BYTES,
                    Math.multiplyExact((long) length, elementBytes));
            // Example: three ints take 16 + 12 = 28 bytes, which rounds up to 32.
            return Math.addExact(raw, 7L) & ~7L;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static long modeledBaseBytes() {
            return MODELED_BASE_BYTES;
        }

        boolean componentPositionViewsEnabled() {
            return componentPositionViewsEnabled;
        }

        boolean cacheable(int ordinal) {
            return !uncacheableOrdinals.get(ordinal);
        }

        FinePrimaryDistanceDirectory cachedDirectory(int ordinal) {
            return directories[ordinal];
        }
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

        boolean initialized() {
            return !initializing;
        }

        /**
         * Arrays and sizes return to zero, but initializing is left set, so initialized() keeps
         * returning false.
         */
        private void clearAfterInitializationFailure() {
            Arrays.fill(frontierCandidates, 0);
            Arrays.fill(frontierRowDirections, 0);
            Arrays.fill(frontierCoarseSquared, 0L);
            frontierSize = 0;
            cachedSize = 0;
            publishedSize = 0;
            groupCount = 0;
        }

	}

    /**
     * These are reusable parallel buffers, grown on demand and held by at most one browser at a
     * time between acquire and release.
     */
    static final class FineRowStreamWorkspace {
        private final int maximumCapacity;
        private int[] candidateIndexes = new int[0];
        private int[] rowDirections = new int[0];
        private long[] coarseSquared = new long[0];
        private int[] nearestEnvelopeDistance = new int[0];
        private long[] stableTie = new long[0];
        private boolean acquired;

        FineRowStreamWorkspace(int maximumCapacity) {
            if (maximumCapacity < 2) {
                throw new IllegalArgumentException(
                        "C3 fine row-stream workspace bound must hold two half-rays");
            }
            this.maximumCapacity = maximumCapacity;
        }

        private void acquire(int required, FineNonTraderWorkBudget workBudget) {
            // required must lie between 2 and maximumCapacity inclusive.
            if (required < 2 || required > maximumCapacity) {
                throw new IllegalArgumentException(
                        "C3 fine row-stream workspace escaped its row authority");
            }
            // acquire is not reentrant; a second acquire before release is rejected.
            if (acquired) {
                throw new IllegalStateException(
                        "C3 fine row-stream workspace has overlapping browsers");
            }
            Objects.requireNonNull(workBudget, "C3 fine row-stream allocation work");
            int target = targetCapacity(required);
            if (target > candidateIndexes.length) {
                // Growing the workspace is charged against the work budget.
                workBudget.recordWorkspaceAllocation(target);
                // Allocation follows the charge, so a budget failure leaves the old arrays in
                // place.
                allocate(target);
            }
            // This is set only after any growth succeeds, so a failed acquire needs no release.
            acquired = true;
        }

        private void release() {
            if (!acquired) {
                throw new IllegalStateException(
                        "C3 fine row-stream workspace was released without a browser");
            }
            acquired = false;
        }

        private int targetCapacity(int required) {
            if (required <= candidateIndexes.length) {
                return candidateIndexes.length;
            }
            // Start at 16 (or the current capacity) and double, never beyond the maximum.
            int target = candidateIndexes.length == 0
                    ? Math.min(maximumCapacity, Math.max(16, required))
                    : candidateIndexes.length;
            // If doubling falls short of required, the target jumps straight to required: at
            // capacity 16 with 40 required the result is 40, then 80 when 50 is required. Doubling
            // is done in long, and the min with maximumCapacity keeps toIntExact in range.
            while (target < required) {
                target = Math.toIntExact(Math.min(maximumCapacity,
                        Math.max(required, Math.multiplyExact(target, 2L))));
            }
            return target;
        }

        /**
         * The arrays are replaced, not copied, so their contents are lost and come back zeroed.
         * All five are swapped together so they always share one length, and capacity() relies on
         * that.
         */
        private void allocate(int target) {
            int[] newCandidateIndexes = new int[target];
            int[] newRowDirections = new int[target];
            long[] newCoarseSquared = new long[target];
            int[] newNearestEnvelopeDistance = new int[target];
            long[] newStableTie = new long[target];
            candidateIndexes = newCandidateIndexes;
            rowDirections = newRowDirections;
            coarseSquared = newCoarseSquared;
            nearestEnvelopeDistance = newNearestEnvelopeDistance;
            stableTie = newStableTie;
        }

        private int[] candidateIndexes() { return candidateIndexes; }

        private int[] rowDirections() { return rowDirections; }

        private long[] coarseSquared() { return coarseSquared; }

        private int[] nearestEnvelopeDistance() { return nearestEnvelopeDistance; }

        private long[] stableTie() { return stableTie; }

        /**
         * These return the live arrays, so a caller can compare identities to tell whether an
         * acquire reallocated.
         */
        Object candidateStorageIdentity() { return candidateIndexes; }

        Object rowDirectionStorageIdentity() { return rowDirections; }

        Object coarseStorageIdentity() { return coarseSquared; }

        Object nearestStorageIdentity() { return nearestEnvelopeDistance; }

        Object tieStorageIdentity() { return stableTie; }

        int capacity() { return candidateIndexes.length; }

        boolean acquired() { return acquired; }
    }

    /**
     * This is one work cap shared by all fine nontrader phases. The separate counters are
     * diagnostics and appear in the failure message.
     */
    static final class FineNonTraderWorkBudget {
        private final long maximumWork;
        private long work;
        private long rowsInitialized;
        private long candidatesPromoted;
        private long heapComparisons;
        private long directoryExtensions;
        private long staticHeapComparisons;
        private long groupRankingKeys;
        private long groupHeapComparisons;
        private long directoryCacheReads;

        FineNonTraderWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine nontrader work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        void recordHeapComparison() {
            reserve(1L, "heap_comparison");
            heapComparisons += 1L;
        }

        /**
         * Static and group comparisons also count toward heapComparisons, which stays the total of
         * all heap comparisons.
         */
        void recordStaticHeapComparison() {
            reserve(1L, "static_heap_comparison");
            staticHeapComparisons += 1L;
            heapComparisons += 1L;
        }

        void recordGroupHeapComparison() {
            reserve(1L, "group_heap_comparison");
            groupHeapComparisons += 1L;
            heapComparisons += 1L;
        }

        void recordDirectoryExtension() {
            reserve(1L, "directory_extension");
            directoryExtensions += 1L;
        }

        void recordDirectoryCacheRead() {
            reserve(1L, "directory_cache_read");
            directoryCacheReads += 1L;
        }

        void recordFreshRawDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_fresh_raw");
            directoryCacheReads += 1L;
        }

        void recordPublishedRawDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_published_raw");
            directoryCacheReads += 1L;
        }

        void recordComponentDenseDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_component_dense");
            directoryCacheReads += 1L;
        }

        void recordComponentCachedDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_component_cached");
            directoryCacheReads += 1L;
        }

        void recordDirectoryComponentClassifications(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("negative C3 fine component-view classification work");
            }
            // A count of zero reserves nothing and still succeeds.
            reserve(count, "directory_component_view_build");
            directoryCacheReads = Math.addExact(directoryCacheReads, count);
        }

        void recordGroupRankingKey(int selectedEnvelopeCount) {
            recordGroupRankingKeyEvaluations(selectedEnvelopeCount);
        }

        void recordGroupRankingKeyEvaluations(int envelopeEvaluations) {
            if (envelopeEvaluations < 0) {
                throw new IllegalArgumentException("C3 fine group ranking key has negative envelope work");
            }
            // One unit is added for the key itself, so 3 envelopes cost 4 units.
            reserve(Math.addExact(envelopeEvaluations, 1L), "group_key");
            groupRankingKeys += 1L;
        }

        void recordRowInitialization() {
            reserve(1L, "row_init");
            rowsInitialized += 1L;
        }

        void recordStreamInsertion() {
            // This is charged under the row_init phase but leaves rowsInitialized alone, so that
            // counter tracks only real row initializations.
            reserve(1L, "row_init");
        }

        void recordWorkspaceAllocation(int entries) {
            if (entries < 1) {
                throw new IllegalArgumentException("C3 fine workspace allocation entries must be positive");
            }
            reserve(entries, "workspace_allocation");
        }

        void recordCandidatePromotion() {
            reserve(1L, "promotion");
            candidatesPromoted += 1L;
        }

        void recordCursorProbe() {
            reserve(1L, "cursor_probe");
        }

        void recordRankingKey(int selectedEnvelopeCount) {
            recordRankingKeyEvaluations(selectedEnvelopeCount);
        }

        void recordRankingKeyEvaluations(int envelopeEvaluations) {
            if (envelopeEvaluations < 0) {
                throw new IllegalArgumentException("C3 fine ranking key has negative envelope work");
            }
            // This is reported as promotion but leaves candidatesPromoted unchanged; 3 envelopes
            // cost 5 units.
            reserve(Math.addExact(envelopeEvaluations, 2L), "promotion");
        }

        void recordCspWork(long additional, String phase) {
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("C3 fine CSP work phase is blank");
            }
            reserve(additional, phase);
        }

        long work() { return work; }

        long rowsInitialized() { return rowsInitialized; }

        long candidatesPromoted() { return candidatesPromoted; }

        long heapComparisons() { return heapComparisons; }

        long directoryExtensions() { return directoryExtensions; }

        long staticHeapComparisons() { return staticHeapComparisons; }

        long groupRankingKeys() { return groupRankingKeys; }

        long groupHeapComparisons() { return groupHeapComparisons; }

        long directoryCacheReads() { return directoryCacheReads; }

        void exhaustForTest() {
            // After this, any positive reserve fails, while a zero reserve still passes.
            work = maximumWork;
        }

        /**
         * Callers increment their counters only after this returns, so a failed reserve leaves
         * work and every counter unchanged. Comparing against maximumWork - work cannot overflow,
         * because work never exceeds maximumWork.
         */
        private void reserve(long additional, String phase) {
            if (additional < 0L) {
                throw new IllegalArgumentException("negative C3 fine nontrader work");
            }
            if (additional > maximumWork - work) {
                // Report the attempted total, saturated instead of overflowing.
                long attempted = additional > Long.MAX_VALUE - work
                        ? Long.MAX_VALUE : work + additional;
                // Any budget overrun is reported as LOCAL_ENVELOPE_CERTIFICATION, with every
                // diagnostic counter in the message.
                throw new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1,
                        "C3_FINE_NONTRADER_PERFORMANCE_BLOCKER:phase=" + phase
                        + ";rank_heap_work=" + attempted
                        + ";bound=" + maximumWork
                        + ";rows_initialized=" + rowsInitialized
                        + ";candidates_promoted=" + candidatesPromoted
                        + ";heap_comparisons=" + heapComparisons
                        + ";directory_extensions=" + directoryExtensions
                        + ";static_heap_comparisons=" + staticHeapComparisons
                        + ";group_keys=" + groupRankingKeys
                        + ";group_heap_comparisons=" + groupHeapComparisons
                        + ";directory_cache_reads=" + directoryCacheReads);
            }
            work += additional;
        }
    }

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    // Exhaustion is complete only when the search ran out of candidates without a terminal failure.
    static boolean completeRequiredNonTraderAuthorityExhausted(
            RequiredNonTraderFallbackStatus status,
            boolean terminalFailureObserved) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        return !terminalFailureObserved
                && (status == RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED);
    }

    static RequiredNonTraderFallbackProbe observeRequiredNonTraderFallbackForTest() {
        // Only one probe may be open per thread, and it must be closed before another opens.
        if (REQUIRED_NONTRADER_FALLBACK_PROBE.get() != null) {
            throw new IllegalStateException("required nontrader fallback probe is already active");
        }
        RequiredNonTraderFallbackProbe probe = new RequiredNonTraderFallbackProbe();
        REQUIRED_NONTRADER_FALLBACK_PROBE.set(probe);
        return probe;
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    /**
     * The selection is cloned on the way in and again in the accessor, so callers cannot change
     * the stored array. A null selection fails on clone.
     */
    record RequiredNonTraderFallbackOutcome(
            RequiredNonTraderFallbackStatus status,
            int[] selectedCandidateIndexes,
            long visitedStates,
            long work,
            int exactCacheEntries,
            int deepestFailureDepth,
            RequiredNonTraderFallbackLimit exhaustedLimit) {
        RequiredNonTraderFallbackOutcome {
            status = Objects.requireNonNull(status, "required nontrader fallback status");
            selectedCandidateIndexes =
                    selectedCandidateIndexes.clone();
            exhaustedLimit = Objects.requireNonNull(
                    exhaustedLimit, "required nontrader fallback limit");
            if (visitedStates < 0L || work < 0L || exactCacheEntries < 0
                    || deepestFailureDepth < -1
                    || status == RequiredNonTraderFallbackStatus.SUCCESS
                            != (selectedCandidateIndexes.length > 0)
                    || (status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                            || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED)
                            != (exhaustedLimit != RequiredNonTraderFallbackLimit.NONE)) {
                throw new IllegalArgumentException("invalid required nontrader fallback outcome");
            }
        }

        public int[] selectedCandidateIndexes() {
            return selectedCandidateIndexes.clone();
        }

        String detail() {
            return "status=" + status + ",states=" + visitedStates + ",work=" + work
                    + ",exact_cache_entries=" + exactCacheEntries
                    + ",deepest_failure_depth=" + deepestFailureDepth
                    + ",exhausted_limit=" + exhaustedLimit;
        }
    }

    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {
        int[] order(int depth, int[] selectedIndexes,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {
        long conflictMask(int candidateIndex, int depth, int[] selectedIndexes,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {
        boolean accepted(int candidateIndex, int depth, int[] selectedIndexes,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {
        boolean accepted(int[] completeSelection,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    static RequiredNonTraderFallbackOutcome searchRequiredNonTraderFallback(
            int requiredDepthCount,
            int candidateCount,
            long maximumOrderEntries,
            RequiredNonTraderFallbackWorkBudget budget,
            RequiredNonTraderCandidateOrder candidateOrder,
            RequiredNonTraderConflictEvaluator conflictEvaluator,
            RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
            RequiredNonTraderTerminalValidator terminalValidator) {
        Objects.requireNonNull(budget, "required nontrader fallback budget");
        Objects.requireNonNull(candidateOrder, "required nontrader candidate order");
        Objects.requireNonNull(conflictEvaluator, "required nontrader conflict evaluator");
        Objects.requireNonNull(intrinsicEvaluator, "required nontrader intrinsic evaluator");
        Objects.requireNonNull(terminalValidator, "required nontrader terminal validator");
        // Depth is limited to 1 through 15, and every count must be positive.
        if (requiredDepthCount < 1 || requiredDepthCount > 15
                || candidateCount < 1 || maximumOrderEntries < 1L) {
            throw new IllegalArgumentException("invalid required nontrader fallback domain");
        }
        // The search retains one candidate order per depth.
        long retainedOrderEntries = Math.multiplyExact(
                (long) requiredDepthCount, candidateCount);
        // This check runs before any state is entered, so the outcome repeats the budget's
        // counters unchanged. For example, 4 depths by 1000 candidates is 4000 entries, which
        // exceeds a bound of 3000.
        if (retainedOrderEntries > maximumOrderEntries) {
            return new RequiredNonTraderFallbackOutcome(
                    RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED, new int[0],
                    budget.visitedStates(), budget.work(),
                    budget.exactCacheEntries(), -1,
                    RequiredNonTraderFallbackLimit.ORDER_ENTRIES);
        }
        return new RequiredNonTraderFallbackSearch(
                requiredDepthCount, candidateCount, budget, candidateOrder,
                conflictEvaluator, intrinsicEvaluator, terminalValidator).search();
    }

    /**
     * States, work and new exact-cache entries are capped separately. Crossing any cap throws with
     * that limit named.
     */
    static final class RequiredNonTraderFallbackWorkBudget {
        private final long maximumStates;
        private final long maximumWork;
        private final int maximumExactCacheEntries;
        private long visitedStates;
        private long work;
        private int exactCacheEntries;

        RequiredNonTraderFallbackWorkBudget(
                long maximumStates, long maximumWork, int maximumExactCacheEntries) {
            if (maximumStates < 1L || maximumWork < 1L
                    || maximumExactCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "required nontrader fallback bounds must be positive");
            }
            this.maximumStates = maximumStates;
            this.maximumWork = maximumWork;
            this.maximumExactCacheEntries = maximumExactCacheEntries;
        }

        void enterState() {
            // The check runs before the increment, so at most maximumStates states are ever
            // entered.
            if (visitedStates >= maximumStates) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.STATES);
            }
            visitedStates += 1L;
        }

        /**
         * Charges each candidate with its envelope evaluations, ceil(log2(N)) merge
         * passes and a fixed overhead of four.
         */
        void chargeRanking(int candidateCount, int selectedEnvelopeCount) {
            if (candidateCount < 1 || selectedEnvelopeCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader ranking work");
            }
            // This is ceil(log2(N)). For N = 1000, 999 needs 10 bits, so there are 10 passes; with
            // 3 envelopes each candidate costs 3 + 10 + 4 = 17, and the charge is 17000. For N = 1
            // there are 0 passes and the cost is envelopes + 4.
            int mergePasses = candidateCount <= 1 ? 0
                    : 32 - Integer.numberOfLeadingZeros(candidateCount - 1);
            long perCandidate = Math.addExact(
                    selectedEnvelopeCount, Math.addExact(mergePasses, 4L));
            // multiplyExact(int, long) works in long and throws rather than wrapping.
            chargeWork(Math.multiplyExact(candidateCount, perCandidate));
        }

        void chargeCoverage(int candidateCount, int selectedEnvelopeCount) {
            if (candidateCount < 1 || selectedEnvelopeCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader coverage work");
            }
            chargeWork(Math.multiplyExact((long) candidateCount, selectedEnvelopeCount));
        }

        void chargeWork(long additional) {
            if (additional < 0L) {
                throw new IllegalArgumentException(
                        "negative required nontrader fallback work");
            }
            // work never exceeds maximumWork, so the subtraction cannot overflow; a rejected
            // charge leaves work unchanged.
            if (additional > maximumWork - work) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.WORK);
            }
            work += additional;
        }

        /**
         * Every lookup costs one work unit, hit or miss, and only a new entry counts against the
         * cache cap. The unit is charged first, so a cache-cap failure has already spent it.
         */
        void recordExactLookup(boolean newCacheEntry) {
            chargeWork(1L);
            if (!newCacheEntry) {
                return;
            }
            if (exactCacheEntries >= maximumExactCacheEntries) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.EXACT_CACHE_ENTRIES);
            }
            exactCacheEntries += 1;
        }

        long visitedStates() { return visitedStates; }

        long work() { return work; }

        int exactCacheEntries() { return exactCacheEntries; }
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded
        extends RuntimeException {
        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(
            RequiredNonTraderFallbackLimit limit) {
        // Suppression and the stack trace are disabled, so throwing this to unwind the search
        // costs little. The limit field carries which cap was hit.
        super(null, null, false, false);
        this.limit = Objects.requireNonNull(
            limit, "required nontrader fallback limit");
        }
    }

    /**
     * Backtracking search for the required nontrader fallback. It picks one candidate per depth,
     * and every callback sees the shared selection array as it is being filled.
     */
    private static final class RequiredNonTraderFallbackSearch {

        // A visit result carries failure kinds in the top bits and blocking depths in the low bits.
        private static final long SEARCH_SUCCESS = Long.MIN_VALUE;
        private static final long SPATIAL_FAILURE = 1L << 62;
        private static final long INTRINSIC_FAILURE = 1L << 61;
        private static final long TERMINAL_FAILURE = 1L << 60;
        private static final long FAILURE_FLAGS = SPATIAL_FAILURE | INTRINSIC_FAILURE | TERMINAL_FAILURE;
        private final int depthCount;
        private final int candidateCount;
        private final long allDepthsMask;
        private final RequiredNonTraderFallbackWorkBudget budget;
        private final RequiredNonTraderCandidateOrder candidateOrder;
        private final RequiredNonTraderConflictEvaluator conflictEvaluator;
        private final RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator;
        private final RequiredNonTraderTerminalValidator terminalValidator;
        private final int[] selectedCandidateIndexes;
        private int deepestFailureDepth = -1;

        private RequiredNonTraderFallbackSearch(
                int depthCount,
                int candidateCount,
                RequiredNonTraderFallbackWorkBudget budget,
                RequiredNonTraderCandidateOrder candidateOrder,
                RequiredNonTraderConflictEvaluator conflictEvaluator,
                RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
                RequiredNonTraderTerminalValidator terminalValidator) {
            this.depthCount = depthCount;
            this.candidateCount = candidateCount;
            // Bit d stands for depth d, so depthCount 5 gives 0b11111. depthCount must stay below
            // 60 so these bits never reach the failure flags in bits 60 to 63.
            allDepthsMask = (1L << depthCount) - 1L;
            this.budget = budget;
            this.candidateOrder = candidateOrder;
            this.conflictEvaluator = conflictEvaluator;
            this.intrinsicEvaluator = intrinsicEvaluator;
            this.terminalValidator = terminalValidator;
            selectedCandidateIndexes = new int[depthCount];
            // -1 marks a depth without a chosen candidate.
            Arrays.fill(selectedCandidateIndexes, -1);
        }

        private RequiredNonTraderFallbackOutcome search() {
            try {
                long result = visit(0);
                if (result == SEARCH_SUCCESS) {
                    return outcome(
                            RequiredNonTraderFallbackStatus.SUCCESS,
                            selectedCandidateIndexes,
                            RequiredNonTraderFallbackLimit.NONE);
                }
                // Depth bits are dropped. SPATIAL_EXHAUSTED is reported only when spatial
                // conflicts were the sole failure kind, and any intrinsic or terminal rejection,
                // or no recorded kind at all, gives SEARCH_EXHAUSTED.
                long failureKinds = result & FAILURE_FLAGS;
                RequiredNonTraderFallbackStatus status = failureKinds == SPATIAL_FAILURE
                        ? RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                        : RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED;
                return outcome(status, new int[0], RequiredNonTraderFallbackLimit.NONE);
            } catch (RequiredNonTraderFallbackBudgetExceeded exhausted) {
                return outcome(
                        RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED,
                        new int[0],
                        exhausted.limit);
            }
        }

        /**
         * Depth-first search with conflict-directed backjumping. Each depth picks one candidate,
         * and a failed subtree reports which earlier depths caused it, so depths that did not
         * contribute are skipped instead of retried.
         */
        private long visit(int depth) {
            // Every visited state is counted, full assignments included. The budget may throw here
            // or inside any callback that receives it.
            budget.enterState();
            if (depth == depthCount) {
                if (terminalValidator.accepted(selectedCandidateIndexes, budget)) {
                    return SEARCH_SUCCESS;
                }
                deepestFailureDepth = Math.max(deepestFailureDepth, depth);
                // A rejected full assignment cannot name a single culprit, so every depth is
                // blamed and each may still try its next candidate.
                return TERMINAL_FAILURE | allDepthsMask;
            }
            int[] order = Objects.requireNonNull(
                    candidateOrder.order(depth, selectedCandidateIndexes, budget),
                    "required nontrader candidate order");
            // The order must hold exactly candidateCount entries, and each entry must lie in [0,
            // candidateCount).
            if (order.length != candidateCount) {
                throw new IllegalArgumentException("required nontrader order does not cover its candidate domain");
            }
            long accumulatedFailure = 0L;
            // At depth 3 this is 0b111, the only depths a conflict may blame. Blaming the current
            // or a later depth is rejected below.
            long earlierDepthMask = (1L << depth) - 1L;
            long currentDepthBit = 1L << depth;
            for (int candidate : order) {
                if (candidate < 0 || candidate >= candidateCount) {
                    throw new IllegalArgumentException("required nontrader candidate escaped its domain");
                }
                long conflicts = conflictEvaluator.conflictMask(
                        depth,
                        candidate,
                        selectedCandidateIndexes,
                        budget);
                // Long.MIN_VALUE marks a spatial conflict without specific blocking depths.
                if (conflicts == Long.MIN_VALUE) {
                    accumulatedFailure |= SPATIAL_FAILURE;
                    continue;
                }
                // Only Long.MIN_VALUE may be negative, because any other value with the sign bit
                // set would read as SEARCH_SUCCESS higher up.
                if (conflicts < 0L || (conflicts & ~earlierDepthMask) != 0L) {
                    throw new IllegalArgumentException("required nontrader conflict mask escaped earlier depths");
                }
                if (conflicts != 0L) {
                    // The blocking depths travel up with the failure so an ancestor can tell
                    // whether changing its own choice could help.
                    accumulatedFailure |= SPATIAL_FAILURE | conflicts;
                    continue;
                }
                if (!intrinsicEvaluator.accepted(depth, candidate, selectedCandidateIndexes, budget)) {
                    accumulatedFailure |= INTRINSIC_FAILURE;
                    continue;
                }

                selectedCandidateIndexes[depth] = candidate;
                long childFailure = visit(depth + 1);
                if (childFailure == SEARCH_SUCCESS) {
                    return SEARCH_SUCCESS;
                }
                long childBlockers = childFailure & allDepthsMask;
                // A child failure not blocked by this depth cannot be fixed here, so jump back past it.
                if ((childBlockers & currentDepthBit) != 0L) {
                    // This depth takes the blame by trying its next candidate, so its bit is
                    // cleared and only the remaining blockers and failure kinds are passed on.
                    accumulatedFailure |= childFailure & ~currentDepthBit;
                } else {
                    // Returning the child's result unchanged makes every level between here and
                    // the nearest blocker return as well, without trying further candidates.
                    return childFailure;
                }
            }
            selectedCandidateIndexes[depth] = -1;
            // This is a diagnostic only. It holds the deepest depth at which all candidates ran
            // out or a full assignment was rejected, and it does not steer the search.
            deepestFailureDepth = Math.max(deepestFailureDepth, depth);
            // Without recorded blockers, as with an empty order or only intrinsic rejections, the
            // result has no depth bits, so every ancestor passes it straight to the root.
            return accumulatedFailure;
        }

        private RequiredNonTraderFallbackOutcome outcome(
                RequiredNonTraderFallbackStatus status,
                int[] selectedCandidates,
                RequiredNonTraderFallbackLimit limit) {
            return new RequiredNonTraderFallbackOutcome(
                    status,
                    selectedCandidates,
                    budget.visitedStates(),
                    budget.work(),
                    budget.exactCacheEntries(),
                    deepestFailureDepth,
                    limit);
        }
    }

    /**
     * Checks a trader candidate against the first selectedCount entries of selected. Route pairing
     * must be allowed, and the envelopes must keep a minimum gap of 1,000, whereas other locations
     * need only 96.
     */
    private static boolean fineTraderSeparated(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int x,
            int z,
            C3Placement[] selected,
            int selectedCount) {
        LocalPlaceEnvelope.PlacedEnvelope proposed = template.envelope().at(x, z);
        RegionalSettlementPlan.Point proposedPoint = new RegionalSettlementPlan.Point(x, z);
        for (int index = 0; index < selectedCount; index++) {
            C3Placement placement = selected[index];
            RegionalSettlementPlan.Point anchor = placement.location().center();
            // The route check runs first, so the other envelope is placed only when the pair is
            // allowed.
            if (!placements.routePairAllowed(template, proposedPoint, placement.template(), anchor)
                    || !proposed.hasMinimumGap(
                    placement.template().envelope().at(anchor.x(), anchor.z()),
                    MINIMUM_TRADER_ENVELOPE_GAP)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Checks a candidate against every selected placement. Route pairing must be allowed, and the
     * envelopes must keep a minimum gap of 96.
     */
    private static boolean fineLocationSeparated(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int x,
            int z,
            List<C3Placement> selected) {
        LocalPlaceEnvelope.PlacedEnvelope proposed = template.envelope().at(x, z);
        RegionalSettlementPlan.Point proposedPoint = new RegionalSettlementPlan.Point(x, z);
        for (C3Placement placement : selected) {
            RegionalSettlementPlan.Point anchor = placement.location().center();
            if (!placements.routePairAllowed(template, proposedPoint, placement.template(), anchor)
                    || !proposed.hasMinimumGap(
                            placement.template().envelope().at(anchor.x(), anchor.z()),
                            MINIMUM_LOCATION_ENVELOPE_GAP)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the set bit positions in ascending order, so {1, 4, 7} gives [1, 4, 7]. An empty set
     * gives an empty array.
     */
    private static int[] bitIndexes(BitSet bits) {
        int[] result = new int[bits.cardinality()];
        int output = 0;
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            result[output++] = index;
        }
        return result;
    }

    /**
     * Exact arithmetic throws ArithmeticException instead of wrapping. Inside the world border dx
     * and dz are at most 60,000,000, so the sum is at most 7.2e15 and fits a long.
     */
    private static long squaredDistance(int x, int z, RegionalSettlementPlan.Point point) {
        long dx = (long) x - point.x();
        long dz = (long) z - point.z();
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    private static LocationSelection c3LocationSelection(
            ZoneGrid input,
            List<UsableCell> usableCells,
            long usableAreaBlocks,
            List<C3Placement> selected,
            C3Coverage coverage,
            PlacementContext placements) {
        return new LocationSelection(
                selected.stream().map(C3Placement::location).toList(),
                usableAreaBlocks,
                coverage.maximumDistanceBlocks(),
                input.cells().size(),
                usableCells.size(),
                placements.sealAttempts(),
                placements.targetedReplans(),
                placements.exactDistanceChecks(),
                placements.proposalCount(),
                placements.acceptedSeals(),
                placements.exactLocationRejects(),
                placements.gatewayRejects(),
                placements.nativeEnvelopeRejects());
    }

    private static String densityFailureDetail(
            ZoneGrid input,
            int expectedLocations,
            int reachedLocations,
            RegionalSettlementPlan.Point farthestPoint,
            long usableAreaBlocks,
            int candidateBudget) {
        // The detail is a list of semicolon-separated key=value pairs, and coverage_radius is
        // fixed text.
        return "C3_DENSITY_CAP:seed=" + input.worldSeed()
                + ";zone=" + input.zone().serializedName()
                + ";expected_locations=" + expectedLocations
                + ";reached_locations=" + reachedLocations
                + ";witness=" + farthestPoint.x() + "," + farthestPoint.z()
                + ";pocket_area_blocks=" + usableAreaBlocks
                + ";farthest=" + farthestPoint.x() + "," + farthestPoint.z()
                + ";usable_area_blocks=" + usableAreaBlocks
                + ";candidate_budget=" + candidateBudget
                + ";coverage_radius=1500";
    }

    /**
     * Picks trader placements for one to three trader ordinals and completes each accepted
     * combination into a full band. Any other arity is an IllegalStateException.
     */
    private static C3TraderCombinationSearch.Outcome<C3BandPlacement> selectC3TraderPlacements(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            int minimumTargetCount,
            int maximumTargetCount) {
        List<Integer> traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = traderOrdinals.stream()
                .map(catalog::template).toList();
        int[] maximumTemplateRadii = templates.stream()
                .mapToInt(DynamicRegionalPlanner::maximumTemplateRadius)
                .toArray();
        List<List<C3TraderCombinationSearch.Candidate<UsableCell>>> candidateGroups = templates.stream()
                .map(template -> exactTraderCandidates(input, cells, template, catalog, placements))
                .toList();
        // One-element arrays act as mutable cells that the validator lambda updates across calls.
        long cacheHitsBeforeSearch = placements.cacheHits();
        long[] reportedCacheHits = {cacheHitsBeforeSearch};
        PlanningException[] lastExactFailure = {null};
        boolean[] allClassifiedTupleAuthoritiesComplete = {true};
        ExactTraderCombinationFailureAccumulator exactFailureEvidence = new ExactTraderCombinationFailureAccumulator();
        C3TraderCombinationSearch.ExactValidator<UsableCell, C3BandPlacement> validator =
                combination -> validateExactTraderCombination(
                        input,
                        cells,
                        usableArea,
                        catalog,
                        placements,
                        traderOrdinals,
                        templates,
                        combination,
                        minimumTargetCount,
                        maximumTargetCount,
                        reportedCacheHits,
                        lastExactFailure,
                        exactFailureEvidence,
                        allClassifiedTupleAuthoritiesComplete);
        C3TraderCombinationSearch.Outcome<C3BandPlacement> outcome = switch (traderOrdinals.size()) {
            case 1 -> C3TraderCombinationSearch.searchSinglePrimitive(
                    candidateGroups.get(0),
                    DynamicRegionalPlanner::exactSingleTraderCombinationRank,
                    validator);
            case 2 -> C3TraderCombinationSearch.searchPairPrimitive(
                    candidateGroups.get(0),
                    candidateGroups.get(1),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(0),
                            left.value(),
                            templates.get(1),
                            right.value()),
                    (first, second, target) -> exactTraderCombinationRank(
                            first,
                            maximumTemplateRadii[0],
                            second,
                            maximumTemplateRadii[1],
                            target),
                    validator);
            case 3 -> C3TraderCombinationSearch.searchTriplePrimitivePairCached(
                    candidateGroups.get(0),
                    candidateGroups.get(1),
                    candidateGroups.get(2),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(0),
                            left.value(),
                            templates.get(1),
                            right.value()),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(0),
                            left.value(),
                            templates.get(2),
                            right.value()),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(1),
                            left.value(),
                            templates.get(2),
                            right.value()),
                    (leftRole, rightRole, left, right, target) -> exactTraderPairFeatures(
                            left,
                            maximumTemplateRadii[leftRole],
                            right,
                            maximumTemplateRadii[rightRole],
                            target),
                    DynamicRegionalPlanner::exactTraderCombinationRankPairCached,
                    validator);
            default -> throw new IllegalStateException("unsupported C3 trader arity");
        };
        if (!outcome.accepted()) {
            String detail = traderCombinationFailureDetail(input, outcome, exactFailureEvidence);
            boolean completeOrdinaryAuthorityExhausted = completeOrdinaryAuthorityExhausted(
                    outcome.accepted(),
                    outcome.diagnostics(),
                    allClassifiedTupleAuthoritiesComplete[0]);
            // If any combination reached non-trader completion and failed, the code and distance
            // evidence of the last such failure are rethrown, with its message appended to the
            // combination-search detail.
            if (lastExactFailure[0] != null) {
                PlanningException exact = lastExactFailure[0];
                throw new PlanningException(
                        exact.code(),
                        exact.maximumUnservedDistanceBlocks(),
                        exact.farthestUnservedPoint().orElse(null),
                        exact.usableAreaBlocks(),
                        detail + ";last_exact_failure=" + exact.getMessage(),
                        exact.exactNonTraderFailureEvidence(),
                        completeOrdinaryAuthorityExhausted,
                        exact.completeRequiredNonTraderAuthorityExhausted());
            }
            // Without such a failure, only NO_COMPATIBLE_TRADER_COMBINATION maps to trader
            // separation, and every other reason counts as local envelope certification.
            FailureCode code = outcome.failureReason().equals("NO_COMPATIBLE_TRADER_COMBINATION")
                    ? FailureCode.TRADER_ENVELOPE_SEPARATION
                    : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
            throw new PlanningException(
                    code,
                    -1,
                    null,
                    -1L,
                    detail,
                    null,
                    completeOrdinaryAuthorityExhausted);
        }
        return outcome;
    }

    private static C3TraderCombinationSearch.Validation<C3BandPlacement> validateExactTraderCombination(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> traderOrdinals,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            C3TraderCombinationSearch.Combination<UsableCell> combination,
            int minimumTargetCount,
            int maximumTargetCount,
            long[] reportedCacheHits,
            PlanningException[] lastExactFailure,
            ExactTraderCombinationFailureAccumulator exactFailureEvidence,
            boolean[] allClassifiedTupleAuthoritiesComplete) {
        // Traders are placed in template order. The first one that cannot be placed rejects the
        // whole combination and records evidence for that ordinal and cell.
        ArrayList<C3Placement> traders = new ArrayList<>(combination.arity());
        for (int index = 0; index < combination.arity(); index++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = templates.get(index);
            UsableCell candidate = combination.candidate(index).value();
            PlacementAttempt attempt = placements.attemptForCombinationSearch(template, candidate);
            if (attempt.placement() == null) {
                exactFailureEvidence.recordTraderPlacementFailure(
                        template.identity().ordinal(),
                        candidate.point(),
                        template.evidence().templateHash(),
                        attempt);
                return rejectedTraderCombinationValidation(
                        placements,
                        reportedCacheHits,
                        attempt.failure());
            }
            traders.add(attempt.placement());
        }

        C3BandPlacement selected;
        try {
            selected = completeC3BandPlacement(
                    input,
                    cells,
                    usableArea,
                    catalog,
                    placements,
                    traderOrdinals,
                    traders,
                    minimumTargetCount,
                    maximumTargetCount);
        } catch (PlanningException failure) {
            // Performance blockers abort the whole combination search rather than rejecting only
            // this combination.
            if (isPerformanceBlocker(failure.getMessage())) {
                throw failure;
            }
            allClassifiedTupleAuthoritiesComplete[0] =
                    accumulateClassifiedTupleAuthorityExhaustion(
                            allClassifiedTupleAuthoritiesComplete[0],
                            failure);
            lastExactFailure[0] = failure;
            exactFailureEvidence.recordNonTraderPrefixFailure(failure);
            return rejectedTraderCombinationValidation(
                    placements,
                    reportedCacheHits,
                    failure.code() + ":" + failure.getMessage());
        }
        long now = placements.cacheHits();
        // Only the cache hits since the previous report are reported. A counter at 40 after a last
        // report at 25 gives 15.
        long hits = now - reportedCacheHits[0];
        reportedCacheHits[0] = now;
        return C3TraderCombinationSearch.Validation.accepted(selected, hits);
    }

    private static C3BandPlacement completeC3BandPlacement(
            ZoneGrid input,
            List<UsableCell> usableCells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> satisfiedTraderOrdinals,
            List<C3Placement> selected,
            int minimumTargetCount,
            int maximumTargetCount) {
        // Greedy completion runs first. The required nontrader fallback runs only for greedy
        // failures that trigger it, and it receives the greedy failure.
        try {
            return completeC3BandPlacementGreedy(
                    input,
                    usableCells,
                    usableAreaBlocks,
                    catalog,
                    placements,
                    satisfiedTraderOrdinals,
                    selected,
                    minimumTargetCount,
                    maximumTargetCount);
        } catch (PlanningException greedyFailure) {
            if (!requiredNonTraderFallbackTriggered(greedyFailure, minimumTargetCount)) {
                throw greedyFailure;
            }
            return completeC3BandPlacementWithRequiredFallback(
                    input,
                    usableCells,
                    usableAreaBlocks,
                    catalog,
                    placements,
                    satisfiedTraderOrdinals,
                    selected,
                    minimumTargetCount,
                    maximumTargetCount,
                    greedyFailure);
        }
    }

    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    private static C3BandPlacement completeC3BandPlacementGreedy(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> traderOrdinals,
            List<C3Placement> traders,
            int minimumTargetCount,
            int maximumTargetCount
    ) {
        // Ordinals and traders are paired by index, so both lists must have the same length. A
        // repeated ordinal keeps only the later trader.
        LinkedHashMap<Integer, C3Placement> traderByOrdinal = new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            traderByOrdinal.put(traderOrdinals.get(index), traders.get(index));
        }
        // Every trader counts as occupied from the start, even those whose ordinal comes later, so
        // additional sites keep away from them too.
        ArrayList<C3Placement> occupied = new ArrayList<>(traderByOrdinal.values());
        ArrayList<C3Placement> ordered = new ArrayList<>(maximumTargetCount);
        C3Coverage coverage = null;
        for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
            C3Placement trader = traderByOrdinal.get(ordinal);
            if (trader != null) {
                ordered.add(trader);
            } else {
                C3Placement additional = chooseC3FarthestSite(
                        input,
                        cells,
                        occupied,
                        catalog.template(ordinal),
                        placements
                );
                ordered.add(additional);
                occupied.add(additional);
            }
            // Coverage is evaluated only once the minimum count is reached. The first prefix whose
            // farthest usable cell lies within 1500 blocks is accepted.
            if (ordered.size() >= minimumTargetCount) {
                coverage = c3Coverage(cells, ordered);
                if (coverage.maximumDistanceBlocks() <= 1500) {
                    return new C3BandPlacement(List.copyOf(ordered), coverage);
                }
            }
        }
        // Coverage is still null only when the loop never reached the minimum, that is, when the
        // minimum exceeds the maximum.
        coverage = Objects.requireNonNull(coverage, "C3 target band never reached its minimum");
        throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                coverage.maximumDistanceBlocks(),
                coverage.farthest(),
                usableArea,
                densityFailureDetail(
                        input,
                        maximumTargetCount,
                        ordered.size(),
                        coverage.farthest(),
                        usableArea,
                        15
                )
        );
    }

    static boolean requiredNonTraderFallbackTriggered(PlanningException failure, int minimumTargetCount) {
        Objects.requireNonNull(failure, "ordinary C3 greedy failure");
        return requiredNonTraderFallbackTriggered(
                failure.code(), failure.exactNonTraderFailureEvidence(), minimumTargetCount
        );
    }

    static boolean requiredNonTraderFallbackTriggered(
            FailureCode code, ExactNonTraderFailureEvidence evidence, int minimumTargetCount
    ) {
        Objects.requireNonNull(code, "ordinary C3 greedy failure code");
        // The fallback runs only when a required ordinal (below the minimum) failed certification
        // before any exact attempt, because every domain candidate was removed by the spatial
        // filter for envelope separation. If any candidate reached another stage or another
        // reason, the ordinary failure stands.
        return code == FailureCode.LOCAL_ENVELOPE_CERTIFICATION
                && evidence != null
                && evidence.ordinal() < minimumTargetCount
                && evidence.exactAttempts() == 0L
                && evidence.spatiallyFilteredCandidates() == evidence.domainCandidates()
                && evidence.stageCount(ExactPlacementFailureStage.SPATIAL_FILTER)
                        == evidence.domainCandidates()
                && evidence.reasonCount(ExactPlacementFailureReason.ENVELOPE_SEPARATION)
                        == evidence.domainCandidates();
    }

    static FailureCode requiredNonTraderFallbackFailureCode(
            RequiredNonTraderFallbackStatus status, boolean witnessedCompletePrefixWithInsufficientCoverage
    ) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        if (status == RequiredNonTraderFallbackStatus.SUCCESS) {
            throw new IllegalArgumentException("successful required fallback has no failure code");
        }
        boolean performanceBlocker = status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        // A density failure is reported only if some complete required prefix actually reached the
        // coverage check and fell short, and the search did not stop on work or memory limits.
        // Every other outcome is reported as local envelope certification.
        return witnessedCompletePrefixWithInsufficientCoverage && !performanceBlocker
                ? FailureCode.DENSITY_CAP_INSUFFICIENT
                : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
    }

    private static C3BandPlacement completeC3BandPlacementWithRequiredFallback(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> traderOrdinals,
            List<C3Placement> traders,
            int minimumTargetCount,
            int maximumTargetCount,
            PlanningException greedyFailure
    ) {
        LinkedHashMap<Integer, C3Placement> traderByOrdinal = new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            traderByOrdinal.put(traderOrdinals.get(index), traders.get(index));
        }
        // Example: with minimum 7 and traders at ordinals 0 and 3, the required non-trader
        // ordinals are 1, 2, 4, 5 and 6, so the count is 5. A trader ordinal at or beyond the
        // minimum makes this count too small, and the check below rejects it.
        int requiredNonTraderCount = minimumTargetCount - traderByOrdinal.size();
        int[] requiredOrdinals = new int[requiredNonTraderCount];
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] requiredTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[requiredNonTraderCount];
        int requiredIndex = 0;
        for (int ordinal = 0; ordinal < minimumTargetCount; ordinal++) {
            if (!traderByOrdinal.containsKey(ordinal)) {
                requiredOrdinals[requiredIndex] = ordinal;
                requiredTemplates[requiredIndex] = catalog.template(ordinal);
                requiredIndex++;
            }
        }
        if (requiredIndex != requiredNonTraderCount || requiredNonTraderCount < 1) {
            throw new IllegalStateException("invalid required C3 nontrader prefix");
        }
        RequiredNonTraderFallbackWorkBudget budget = placements.requiredNonTraderFallbackWorkBudget();
        C3Placement[] selectedNonTraders = new C3Placement[requiredNonTraderCount];
        // Sized for all traders plus every required non-trader. The array is refilled from index 0
        // on each ranking call, and only the first selectedCount entries are valid.
        LocalPlaceEnvelope.PlacedEnvelope[] rankingEnvelopes = new LocalPlaceEnvelope.PlacedEnvelope[
                Math.addExact(traders.size(), requiredNonTraderCount)
                ];
        // ORDINAL BINDING: prefix depth is compact, but canonical completion is by place ordinal.
        C3Placement[] requiredByOrdinal = new C3Placement[minimumTargetCount];
        for (Map.Entry<Integer, C3Placement> trader : traderByOrdinal.entrySet()) {
            if (trader.getKey() < minimumTargetCount) {
                requiredByOrdinal[trader.getKey()] = trader.getValue();
            }
        }
        // Single-element arrays let the search callbacks write results back, since lambdas can
        // capture only effectively final locals.
        C3BandPlacement[] accepted = new C3BandPlacement[1];
        PlanningException[] lastTerminalFailure = new PlanningException[1];
        PlanningException[] firstDensityFailure = new PlanningException[1];
        RequiredNonTraderFallbackProbe probe = REQUIRED_NONTRADER_FALLBACK_PROBE.get();
        // The probe receives only the states visited by this call. It is charged in the finally
        // block, so the count is kept even when the search throws.
        long statesBefore = budget.visitedStates();
        if (probe != null) {
            probe.begin();
        }
        RequiredNonTraderFallbackOutcome outcome;
        try {
            outcome = searchRequiredNonTraderFallback(
                requiredNonTraderCount,
                cells.size(),
                MAXIMUM_REQUIRED_NONTRADER_FALLBACK_ORDER_ENTRIES,
                budget,
                (depth, selectedCandidates, work) -> {
                    // Ranking is rebuilt from scratch at each depth: traders first, then the
                    // non-traders chosen at shallower depths. Slots at or past the current depth
                    // are stale from earlier branches.
                    int selectedCount = 0;
                    for (C3Placement selectedTrader : traders) {
                        rankingEnvelopes[selectedCount++] = c3PlacedEnvelope(selectedTrader);
                    }
                    for (int earlier = 0; earlier < depth; earlier++) {
                        rankingEnvelopes[selectedCount++] = c3PlacedEnvelope(
                                Objects.requireNonNull(selectedNonTraders[earlier], "selected required C3 nontrader")
                        );
                    }
                    work.chargeRanking(cells.size(), selectedCount);
                    return c3FarthestCandidateOrder(
                            input,
                            cells,
                            rankingEnvelopes,
                            selectedCount,
                            placements.coarseAnchor(requiredOrdinals[depth]),
                            requiredOrdinals[depth]
                    );
                },
                (depth, candidateIndex, selectedCandidates, work) -> requiredNonTraderConflictMask(
                        cells.get(candidateIndex).point(),
                        requiredTemplates[depth],
                        traders,
                        selectedNonTraders,
                        depth,
                        placements,
                        work
                ),
                (depth, candidateIndex, selectedCandidates, work) -> {
                    // The fallback uses its own attempt path, which charges work against the same
                    // budget as the search.
                    PlacementAttempt attempt = placements.attemptForRequiredNonTraderFallback(
                            requiredTemplates[depth],
                            cells.get(candidateIndex),
                            work
                    );
                    // The slot is written even when the attempt fails (null). Later depths only
                    // read slots below their own depth, which were set on the current branch.
                    selectedNonTraders[depth] = attempt.placement();
                    return attempt.placement() != null;
                },
                (selectedCandidates, work) -> {
                    // Traders already sit in their ordinal slots, so only the non-trader picks are
                    // bound to their place ordinals before completion.
                    for (int depth = 0; depth < requiredNonTraderCount; depth++) {
                        requiredByOrdinal[requiredOrdinals[depth]] = Objects.requireNonNull(
                                selectedNonTraders[depth],
                                "required C3 nontrader terminal"
                        );
                    }
                    try {
                        accepted[0] = completeC3BandPlacementFromRequiredPrefix(
                                input,
                                cells,
                                usableArea,
                                catalog,
                                placements,
                                traderByOrdinal,
                                traders,
                                requiredByOrdinal,
                                minimumTargetCount,
                                maximumTargetCount,
                                work
                        );
                        return true;
                    } catch (PlanningException failure) {
                        // Performance-blocker failures are rethrown to abort the whole search. Any
                        // other terminal failure is recorded, and returning false lets the search
                        // try another prefix.
                        if (isPerformanceBlocker(failure.getMessage())) {
                            throw failure;
                        }
                        lastTerminalFailure[0] = failure;
                        // The first density failure is kept for reporting, while the last terminal
                        // failure is overwritten on each rejected prefix.
                        if (failure.code() == FailureCode.DENSITY_CAP_INSUFFICIENT
                                && firstDensityFailure[0] == null) {
                            firstDensityFailure[0] = failure;
                        }
                        return false;
                    }
                }
                );
        } finally {
            if (probe != null) {
                probe.complete(Math.subtractExact(budget.visitedStates(), statesBefore));
            }
        }
        if (outcome.status() == RequiredNonTraderFallbackStatus.SUCCESS) {
            return Objects.requireNonNull(
                    accepted[0], "successful required C3 fallback has no terminal result"
            );
        }
        boolean performanceBlocker = outcome.status() == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || outcome.status() == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        String detail = (performanceBlocker ? "PERFORMANCE_BLOCKER:" : "")
                + "C3_REQUIRED_NONTRADER_FALLBACK_" + outcome.status().name()
                + ":seed=" + input.worldSeed() + ";zone=" + input.zone().serializedName()
                + ";minimum=" + minimumTargetCount
                + ";candidates=" + cells.size()
                + ";stats=" + outcome.detail()
                + ";greedy_failure=" + greedyFailure.getMessage()
                + (lastTerminalFailure[0] == null
                   ? ""
                   : ";last_terminal_failure=" + lastTerminalFailure[0].getMessage());
        FailureCode failureCode = requiredNonTraderFallbackFailureCode(
                outcome.status(), firstDensityFailure[0] != null
        );
        // The density failure carries the distance, point and area from the first density failure,
        // not from the last.
        if (failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT) {
            PlanningException density = firstDensityFailure[0];
            throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                    density.maximumUnservedDistanceBlocks(),
                    density.farthestUnservedPoint().orElse(null),
                    density.usableAreaBlocks(),
                    detail + ";first_density_failure=" + density.getMessage());
        }
        boolean completeRequiredNonTraderAuthorityExhausted =
                completeRequiredNonTraderAuthorityExhausted(
                    outcome.status(), lastTerminalFailure[0] != null
                );
        // Non-density failures carry -1 and null for distance, point and area, since no coverage
        // figure applies.
        throw new PlanningException(
                failureCode,
                -1,
                null,
                -1L,
                detail,
                null,
                false,
                completeRequiredNonTraderAuthorityExhausted
        );
    }

    // Long.MIN_VALUE marks a hard conflict with a trader; otherwise bit i marks a conflict with earlier depth i.
    private static long requiredNonTraderConflictMask(
            RegionalSettlementPlan.Point point,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            List<C3Placement> traders,
            C3Placement[] selectedNonTraders,
            int depth,
            PlacementContext placements,
            RequiredNonTraderFallbackWorkBudget budget
    ) {
        // Trader conflicts are checked first and end the test at once. Non-traders must keep 96
        // blocks from every placement, and each separation test costs one unit of work.
        for (C3Placement trader : traders) {
            budget.chargeWork(1L);
            if (!placements.separatedAtLeast(template, point, trader.template(), trader.location().center(), MINIMUM_LOCATION_ENVELOPE_GAP)) {
                return Long.MIN_VALUE;
            }
        }
        long conflictMask = 0L;
        for (int earlier = 0; earlier < depth; earlier++) {
            C3Placement selected = Objects.requireNonNull(
                    selectedNonTraders[earlier], "earlier required C3 nontrader"
            );
            budget.chargeWork(1L);
            if (!placements.separatedAtLeast(
                    template, point, selected.template(), selected.location().center(), MINIMUM_LOCATION_ENVELOPE_GAP
            )) {
                conflictMask |= 1L << earlier;
            }
        }
        return conflictMask;
    }

    private static C3BandPlacement completeC3BandPlacementFromRequiredPrefix(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            Map<Integer, C3Placement> traderByOrdinal,
            List<C3Placement> traders,
            C3Placement[] requiredByOrdinal,
            int minimumTargetCount,
            int maximumTargetCount,
            RequiredNonTraderFallbackWorkBudget budget
    ) {
        // Traders are occupied from the start, including those with ordinals beyond the minimum.
        // Required non-traders are added separately so no trader appears twice.
        ArrayList<C3Placement> occupied = new ArrayList<>(traders);
        ArrayList<C3Placement> ordered = new ArrayList<>(maximumTargetCount);
        for (int ordinal = 0; ordinal < minimumTargetCount; ordinal++) {
            C3Placement placement = Objects.requireNonNull(
                    requiredByOrdinal[ordinal], "complete required C3 prefix"
            );
            ordered.add(placement);
            if (!traderByOrdinal.containsKey(ordinal)) {
                occupied.add(placement);
            }
        }
        // The minimum prefix is checked for coverage before any optional place is added, so a
        // sufficient prefix is never extended.
        budget.chargeCoverage(cells.size(), ordered.size());
        C3Coverage coverage = c3Coverage(cells, ordered);
        if (coverage.maximumDistanceBlocks() <= 1500) {
            return new C3BandPlacement(List.copyOf(ordered), coverage);
        }
        for (int ordinal = minimumTargetCount; ordinal < maximumTargetCount; ordinal++) {
            C3Placement trader = traderByOrdinal.get(ordinal);
            if (trader != null) {
                ordered.add(trader);
            } else {
                C3Placement additional = chooseC3FarthestSite(
                        input,
                        cells,
                        occupied,
                        catalog.template(ordinal),
                        placements,
                        budget
                );
                ordered.add(additional);
                occupied.add(additional);
            }
            budget.chargeCoverage(cells.size(), ordered.size());
            coverage = c3Coverage(cells, ordered);
            if (coverage.maximumDistanceBlocks() <= 1500) {
                return new C3BandPlacement(List.copyOf(ordered), coverage);
            }
        }
        throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                coverage.maximumDistanceBlocks(),
                coverage.farthest(),
                usableArea,
                densityFailureDetail(
                        input,
                        maximumTargetCount,
                        ordered.size(),
                        coverage.farthest(),
                        usableArea,
                        15
                )
        );
    }

    /**
     * Reports only the cache hits since the last report and advances the cursor. Example: the
     * cursor is at 10 and the context shows 14, so 4 hits are reported and the cursor becomes 14.
     */
    private static <R> C3TraderCombinationSearch.Validation<R> rejectedTraderCombinationValidation(
            PlacementContext placements, long[] reportedCacheHits, String reason
    ) {
        long now = placements.cacheHits();
        long hits = now - reportedCacheHits[0];
        reportedCacheHits[0] = now;
        return C3TraderCombinationSearch.Validation.rejected(reason, hits);
    }

    private static List<C3TraderCombinationSearch.Candidate<UsableCell>> exactTraderCandidates(
            ZoneGrid input,
            List<UsableCell> cells,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements
    ) {
        int ordinal = template.identity().ordinal();
        ArrayList<C3TraderCombinationSearch.Candidate<UsableCell>> candidates = new ArrayList<>(cells.size());
        for (UsableCell cell : cells) {
            if (!placements.availableForTraderGraph(template, cell.point())) {
                continue;
            }
            // Surface preflight is applied here only when the catalog enables it and has no fine
            // candidate authority.
            if (catalog.exactSurfacePreflight()
                    && catalog.fineCandidateAuthority() == null
                    && !placements.exactLocalEnvelopeSurfacePreflightClear(template, cell.point())) {
                continue;
            }
            // Rank fields are given as squared distance to the coarse anchor, then the negated
            // suitability (so higher suitability gives a smaller value), then the tie value, then
            // x and z.
            candidates.add(new C3TraderCombinationSearch.Candidate<>(
                    exactTraderCandidateId(input, template, cell.point()),
                    new C3TraderCombinationSearch.StableRank(
                            cell.point().squaredDistance(catalog.coarseAnchor(ordinal)),
                            -cell.suitabilityScore(),
                            tie(input, cell.point(), ordinal),
                            cell.point().x(),
                            cell.point().z()
                    ),
                    cell
            ));
        }
        return List.copyOf(candidates);
    }

    private static String exactTraderCandidateId(
            ZoneGrid input,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point point
    ) {
        // Example id: seed, zone, ordinal 2 and cell 100,-40 give
        // "c3-exact|<seed>|<zone>|2|100,-40|<template hash>", so the same cell under another
        // template hash yields a distinct id.
        return "c3-exact|" + input.worldSeed() + "|" + input.zone().serializedName()
                + "|" + template.identity().ordinal()
                + "|" + point.x() + "," + point.z()
                + "|" + template.evidence().templateHash();
    }

    private static boolean exactTraderCompatible(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate firstTemplate,
            UsableCell first,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate secondTemplate,
            UsableCell second
    ) {
        // Two traders on the same point are never compatible. Distinct points must keep 1000
        // blocks of separation, far more than the 96 used between non-traders.
        return !first.point().equals(second.point())
                && placements.separatedAtLeast(
                firstTemplate,
                first.point(),
                secondTemplate,
                second.point(),
                MINIMUM_TRADER_ENVELOPE_GAP
        );
    }

    private static void exactSingleTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.PrimitiveRank target
    ) {
        // A single-trader combination ranks by its own coarse distance and negated suitability.
        // The remaining rank slots are zero.
        long totalCoarseSquared = Math.addExact(0L, first.rank().primary());
        long suitability = Math.subtractExact(0L, first.value().suitabilityScore());
        target.set(totalCoarseSquared, 0L, 0L, suitability, 0L);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondMaximumTemplateRadius,
            C3TraderCombinationSearch.PrimitiveRank target) {
        long totalCoarseSquared = 0L;
        long suitability = 0L;
        long preference = 0L;
        long totalMiddle = 0L;
        long maximumMiddle = 0L;

        totalCoarseSquared = Math.addExact(totalCoarseSquared, first.rank().primary());
        // Subtracting suitability makes higher-scoring cells lower this component. Every sum uses
        // exact arithmetic and throws ArithmeticException instead of wrapping.
        suitability = Math.subtractExact(suitability, first.value().suitabilityScore());

        int gap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                second.value().point(), secondMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(gap));
        // Deviation of the gap from 2000 blocks. A gap of 2000 gives 0, and gaps of 1500 and 2500
        // both give 500.
        long middle = Math.abs(gap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, middle);
        maximumMiddle = Math.max(maximumMiddle, middle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, second.rank().primary());
        suitability = Math.subtractExact(suitability, second.value().suitabilityScore());
        // The argument order passed to set must be the same in all three rank builders, or ranks
        // from different builders stop lining up field for field.
        target.set(totalCoarseSquared, preference, totalMiddle, suitability, maximumMiddle);
    }

    /**
     * Computes the two features one pair contributes to a rank, for reuse by the pair-cached rank.
     */
    private static void exactTraderPairFeatures(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondMaximumTemplateRadius,
            C3TraderCombinationSearch.PrimitivePairFeatures target) {
        int gap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                second.value().point(), secondMaximumTemplateRadius);
        long preference = preferencePenalty(gap);
        long middle = Math.abs(gap - 2000L);
        target.set(preference, middle);
    }

    private static void exactTraderCombinationRankPairCached(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            long firstSecondPreference,
            long firstSecondMiddle,
            long firstThirdPreference,
            long firstThirdMiddle,
            long secondThirdPreference,
            long secondThirdMiddle,
            C3TraderCombinationSearch.PrimitiveRank target) {
        // Same aggregation as the three-candidate rank, with the pairwise features precomputed.
        long totalCoarseSquared = 0L;
        long suitability = 0L;
        long preference = 0L;
        long totalMiddle = 0L;
        long maximumMiddle = 0L;

        totalCoarseSquared = Math.addExact(totalCoarseSquared, first.rank().primary());
        suitability = Math.subtractExact(suitability, first.value().suitabilityScore());
        // Each cached pair value must come from the same gap, preferencePenalty and |gap - 2000|
        // steps used in exactTraderPairFeatures. Otherwise cached ranks differ from the directly
        // computed three-candidate rank.
        preference = Math.addExact(preference, firstSecondPreference);
        totalMiddle = Math.addExact(totalMiddle, firstSecondMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstSecondMiddle);
        preference = Math.addExact(preference, firstThirdPreference);
        totalMiddle = Math.addExact(totalMiddle, firstThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, second.rank().primary());
        suitability = Math.subtractExact(suitability, second.value().suitabilityScore());
        preference = Math.addExact(preference, secondThirdPreference);
        totalMiddle = Math.addExact(totalMiddle, secondThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, secondThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, third.rank().primary());
        suitability = Math.subtractExact(suitability, third.value().suitabilityScore());
        target.set(totalCoarseSquared, preference, totalMiddle, suitability, maximumMiddle);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            int thirdMaximumTemplateRadius,
            C3TraderCombinationSearch.PrimitiveRank target) {
        long totalCoarseSquared = 0L;
        long suitability = 0L;
        long preference = 0L;
        long totalMiddle = 0L;
        long maximumMiddle = 0L;

        totalCoarseSquared = Math.addExact(totalCoarseSquared, first.rank().primary());
        suitability = Math.subtractExact(suitability, first.value().suitabilityScore());
        int firstSecondGap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                second.value().point(), secondMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(firstSecondGap));
        long firstSecondMiddle = Math.abs(firstSecondGap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, firstSecondMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstSecondMiddle);
        int firstThirdGap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                third.value().point(), thirdMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(firstThirdGap));
        long firstThirdMiddle = Math.abs(firstThirdGap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, firstThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, second.rank().primary());
        suitability = Math.subtractExact(suitability, second.value().suitabilityScore());
        int secondThirdGap = approximateEnvelopeGap(
                second.value().point(), secondMaximumTemplateRadius,
                third.value().point(), thirdMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(secondThirdGap));
        long secondThirdMiddle = Math.abs(secondThirdGap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, secondThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, secondThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, third.rank().primary());
        suitability = Math.subtractExact(suitability, third.value().suitabilityScore());
        target.set(totalCoarseSquared, preference, totalMiddle, suitability, maximumMiddle);
    }

    private static String traderCombinationFailureDetail(
            ZoneGrid input,
            C3TraderCombinationSearch.Outcome<?> outcome,
            ExactTraderCombinationFailureAccumulator exactFailureEvidence) {
        TraderCombinationSearchDiagnostics diagnostics = outcome.diagnostics();
        // Diagnostics are flattened into one semicolon-separated key=value string, with the
        // failure reason first.
        return outcome.failureReason()
                + ":seed=" + input.worldSeed()
                + ";zone=" + input.zone().serializedName()
                + ";arity=" + diagnostics.arity()
                + ";candidate_counts=" + diagnostics.candidateCounts()
                + ";candidates=" + diagnostics.fullGraphCandidates()
                + ";pairs=" + diagnostics.compatiblePairs()
                + "/" + diagnostics.fullGraphPairs()
                + ";combinations=" + diagnostics.compatibleCombinations()
                + "/" + diagnostics.possibleCombinations()
                + ";pre_pruned=" + diagnostics.prePrunedCombinations()
                + ";exact_checked=" + diagnostics.exactCheckedCombinations()
                + ";cache_hits=" + diagnostics.cacheHits()
                + ";time_nanos=" + diagnostics.elapsedNanos()
                + ";allocated_bytes=" + diagnostics.allocatedBytes()
                + ";complete_graph=" + diagnostics.completeCheapGraphBuilt()
                + ";search_complete=" + diagnostics.searchComplete()
                + ";artificial_top_k=" + diagnostics.artificialTopK()
                + ";exact_failure_evidence=" + exactFailureEvidence.detail()
                + ",accounts_for_exact_checked=" + exactFailureEvidence.accountsFor(diagnostics.exactCheckedCombinations())
                + ";detail=" + diagnostics.failureReason();
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid input,
            List<UsableCell> cells,
            List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PlacementContext placements) {
        return chooseC3FarthestSite(input, cells, selected, template, placements, null);
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid input,
            List<UsableCell> cells,
            List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PlacementContext placements,
            RequiredNonTraderFallbackWorkBudget fallbackBudget) {
        int ordinal = template.identity().ordinal();
        // selected must be non-empty, because the ranking rejects an empty envelope array with
        // IllegalArgumentException.
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        // Without a budget this path uses the combination-search attempt and charges nothing. With
        // a budget, the ranking is charged before it runs, and each candidate is charged by the
        // number of separation checks it needs.
        if (fallbackBudget != null) {
            fallbackBudget.chargeRanking(cells.size(), selectedEnvelopes.length);
        }
        int[] ranked = c3FarthestCandidateOrder(
                input, cells, selectedEnvelopes,
                placements.coarseAnchor(ordinal), ordinal);
        ExactNonTraderFailureAccumulator failures = new ExactNonTraderFailureAccumulator(
                ordinal, ranked.length, template.evidence().templateHash());
        // Candidates are tried in rank order. The first one that is at least 96 blocks from every
        // selected place and passes the exact attempt wins. Each rejection is recorded against its
        // rank.
        for (int rank = 0; rank < ranked.length; rank++) {
            int candidateIndex = ranked[rank];
            UsableCell cell = cells.get(candidateIndex);
            if (fallbackBudget != null) {
                fallbackBudget.chargeWork(selected.size());
            }
            if (!c3LocationSeparated(placements, template, cell.point(), selected)) {
                failures.recordSpatialConflict(rank, cell.point());
                continue;
            }
            PlacementAttempt attempt = fallbackBudget == null
                    ? placements.attemptForCombinationSearch(template, cell)
                    : placements.attemptForRequiredNonTraderFallback(template, cell, fallbackBudget);
            if (attempt.placement() != null) {
                return attempt.placement();
            }
            failures.recordExactFailure(rank, cell.point(), attempt);
        }
        ExactNonTraderFailureEvidence evidence = failures.freeze();
        // Reached only when every ranked candidate failed, which includes an empty cells list.
        throw new PlanningException(
                FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                -1,
                "no exact asset-envelope candidate survived for ordinal="
                        + template.identity().ordinal()
                        + "; exact_nontrader_evidence=" + evidence.detail()
                        + "; last=" + placements.lastFailure(),
                evidence);
    }

    private static boolean c3LocationSeparated(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point point,
            List<C3Placement> selected) {
        for (C3Placement existing : selected) {
            if (!placements.separatedAtLeast(template, point,
                    existing.template(), existing.location().center(),
                    MINIMUM_LOCATION_ENVELOPE_GAP)) {
                return false;
            }
        }
        return true;
    }

    private static C3Coverage c3Coverage(List<UsableCell> cells, List<C3Placement> locations) {
        int maximum = 0;
        // Throws NoSuchElementException when cells is empty.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        LocalPlaceEnvelope.PlacedEnvelope[] placedEnvelopes = c3PlacedEnvelopes(locations);
        for (UsableCell cell : cells) {
            int distance = c3DistanceToNearestEnvelope(cell.point(), placedEnvelopes);
            // Ties on distance go to the lowest point by x then z, so the result does not depend
            // on list order. With no placements every distance is Integer.MAX_VALUE, and that
            // lowest point is returned.
            if (distance > maximum || (distance == maximum && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                maximum = distance;
                farthest = cell.point();
            }
        }
        return new C3Coverage(maximum, farthest);
    }

    private static LocalPlaceEnvelope.PlacedEnvelope[] c3PlacedEnvelopes(List<C3Placement> locations) {
        // Each array index matches the list index of its placement.
        LocalPlaceEnvelope.PlacedEnvelope[] result = new LocalPlaceEnvelope.PlacedEnvelope[locations.size()];
        for (int index = 0; index < locations.size(); index++) {
            C3Placement location = locations.get(index);
            RegionalSettlementPlan.Point anchor = location.location().center();
            result[index] = location.template().envelope().at(anchor.x(), anchor.z());
        }
        return result;
    }

    private static LocalPlaceEnvelope.PlacedEnvelope c3PlacedEnvelope(C3Placement location) {
        RegionalSettlementPlan.Point anchor = location.location().center();
        return location.template().envelope().at(anchor.x(), anchor.z());
    }

    private static int c3DistanceToNearestEnvelope(
            RegionalSettlementPlan.Point point,
            LocalPlaceEnvelope.PlacedEnvelope[] locations) {
        return c3DistanceToNearestEnvelope(point.x(), point.z(), locations);
    }

    private static int c3DistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations) {
        return c3DistanceToNearestEnvelope(x, z, locations, locations.length);
    }

    private static int c3DistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations, int locationCount) {
        return ceilDistance(c3SquaredDistanceToNearestEnvelope(x, z, locations, locationCount));
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations) {
        return c3SquaredDistanceToNearestEnvelope(x, z, locations, locations.length);
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations, int locationCount) {
        // With locationCount 0 this stays Long.MAX_VALUE, which ceilDistance maps to
        // Integer.MAX_VALUE.
        long minimum = Long.MAX_VALUE;
        for (int index = 0; index < locationCount; index++) {
            long squared = locations[index].squaredDistanceTo(x, z);
            minimum = Math.min(minimum, squared);
        }
        return minimum;
    }

    static int[] c3FarthestCandidateOrder(
            ZoneGrid input,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            RegionalSettlementPlan.Point coarseAnchor,
            int ordinal) {
        return c3FarthestCandidateOrder(input, cells, selectedEnvelopes,
                selectedEnvelopes.length, coarseAnchor, ordinal);
    }

    private static int[] c3FarthestCandidateOrder(
            ZoneGrid input,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            int selectedEnvelopeCount,
            RegionalSettlementPlan.Point coarseAnchor,
            int ordinal) {
        Objects.requireNonNull(input, "C3 farthest-site input");
        Objects.requireNonNull(cells, "C3 farthest-site candidates");
        Objects.requireNonNull(selectedEnvelopes, "selected C3 envelopes");
        Objects.requireNonNull(coarseAnchor, "C3 coarse anchor");
        // Only the first selectedEnvelopeCount entries are used, and there must be at least one.
        if (selectedEnvelopeCount < 1 || selectedEnvelopeCount > selectedEnvelopes.length) {
            throw new IllegalArgumentException("C3 farthest-site ranking requires a selected envelope");
        }
        int size = cells.size();
        // Keys are computed once per cell, so the sort compares array entries instead of
        // recomputing distances.
        long[] coarseSquared = new long[size];
        int[] nearestEnvelopeDistance = new int[size];
        int[] suitability = new int[size];
        long[] stableTie = new long[size];
        for (int index = 0; index < size; index++) {
            UsableCell cell = Objects.requireNonNull(cells.get(index), "C3 farthest-site candidate");
            RegionalSettlementPlan.Point point = cell.point();
            coarseSquared[index] = point.squaredDistance(coarseAnchor);
            nearestEnvelopeDistance[index] = c3DistanceToNearestEnvelope(
                    point.x(), point.z(), selectedEnvelopes, selectedEnvelopeCount);
            suitability[index] = cell.suitabilityScore();
            stableTie[index] = tie(input, point, ordinal);
        }
        return stableC3FarthestIndexSort(
                coarseSquared, nearestEnvelopeDistance, suitability, stableTie);
    }

    // Bottom-up merge sort of candidate indices; equal keys keep their index order.
    private static int[] stableC3FarthestIndexSort(
            long[] coarseSquared,
            int[] nearestEnvelopeDistance,
            int[] suitability,
            long[] stableTie) {
        int size = coarseSquared.length;
        int[] order = new int[size];
        int[] scratch = new int[size];
        for (int index = 0; index < size; index++) {
            order[index] = index;
        }
        // Width jumps straight to size once doubling would pass it, so width never overflows int.
        // Each pass merges runs of width into runs of twice that width; with size 5 the widths run
        // 1, 2, 4.
        for (int width = 1; width < size; width = width > size / 2 ? size : width * 2) {
            for (int left = 0; left < size; left = (int) Math.min(
                    size, (long) left + ((long) width * 2L))) {
                int middle = (int) Math.min(size, (long) left + width);
                int right = (int) Math.min(size, (long) middle + width);
                int first = left;
                int second = middle;
                for (int output = left; output < right; output++) {
                    // On a tie (<= 0) the merge takes from the left run, which keeps it stable.
                    // The right run is used once the left run is spent or the right head compares
                    // lower.
                    if (second >= right || (first < middle
                            && c3FarthestIndexCompare(order[first], order[second],
                            coarseSquared, nearestEnvelopeDistance,
                            suitability, stableTie) <= 0)) {
                        scratch[output] = order[first++];
                    } else {
                        scratch[output] = order[second++];
                    }
                }
            }
            // Each pass writes every index in [0, size) to scratch, so swapping the buffers makes
            // order the merged result. A size of 0 or 1 skips the loop and returns the identity
            // order.
            int[] swap = order;
            order = scratch;
            scratch = swap;
        }
        return order;
    }

    /**
     * Ranking order is smaller squared distance to the coarse anchor first, then larger distance
     * to the nearest selected envelope, then higher suitability, then larger tie value, then lower
     * index. Two distinct indices never compare equal.
     */
    private static int c3FarthestIndexCompare(
            int left,
            int right,
            long[] coarseSquared,
            int[] nearestEnvelopeDistance,
            int[] suitability,
            long[] stableTie) {
        int compared = Long.compare(coarseSquared[left], coarseSquared[right]);
        if (compared != 0) {
            return compared;
        }
        compared = Integer.compare(nearestEnvelopeDistance[right], nearestEnvelopeDistance[left]);
        if (compared != 0) {
            return compared;
        }
        compared = Integer.compare(suitability[right], suitability[left]);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compare(stableTie[right], stableTie[left]);
        return compared != 0 ? compared : Integer.compare(left, right);
    }

    private static int approximateEnvelopeGap(
            RegionalSettlementPlan.Point firstPoint,
            int firstMaximumTemplateRadius,
            RegionalSettlementPlan.Point secondPoint,
            int secondMaximumTemplateRadius) {
        // Center distance minus both radii, floored. It is negative when the radius circles
        // overlap. Points 3000 apart with radii 400 and 600 give 2000.
        return (int) Math.floor(firstPoint.distance(secondPoint)
                - firstMaximumTemplateRadius
                - secondMaximumTemplateRadius);
    }

    /**
     * Radius of the circle around the anchor that holds the envelope bounds, measured at the
     * farthest corner. Bounds x -3..5 and z -4..2 give corner squares 25, 13, 41 and 29, so the
     * radius is ceil(sqrt 41) = 7.
     */
    private static int maximumTemplateRadius(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        LocalPlaceEnvelope.Bounds bounds = template.envelope().bounds();
        long maximumSquared = 0L;
        for (int x : new int[]{bounds.minX(), bounds.maxX()}) {
            for (int z : new int[]{bounds.minZ(), bounds.maxZ()}) {
                maximumSquared = Math.max(
                        maximumSquared,
                        Math.addExact((long) x * x, (long) z * z));
            }
        }
        return ceilDistance(maximumSquared);
    }

    // Exact integer ceiling of the square root; Long.MAX_VALUE stands for "no envelope".
    private static int ceilDistance(long squaredDistance) {
        if (squaredDistance == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long floor = (long) Math.sqrt(squaredDistance);
        // The double square root can be off by one for large inputs, so these loops settle floor
        // on the exact integer root.
        while (Math.multiplyExact(floor, floor) > squaredDistance) {
            floor--;
        }
        // The bound stops floor + 1 from going past int range before it is squared.
        while (floor < Integer.MAX_VALUE && Math.multiplyExact(floor + 1L, floor + 1L) <= squaredDistance) {
            floor++;
        }
        // Rounds up unless the root is exact: 16 gives 4 and 17 gives 5. toIntExact throws if the
        // result does not fit an int.
        return Math.toIntExact(Math.multiplyExact(floor, floor) == squaredDistance ? floor : floor + 1L);
    }

    private static RegionalGridRoutePlanner.RoutingGridView coarseRoutingView(ZoneGrid input) {
        Objects.requireNonNull(input, "regional zone grid");
        // toUnmodifiableMap throws IllegalStateException if two cells share a point. sample
        // returns null for points with no usable cell.
        Map<RegionalSettlementPlan.Point, UsableCell> cells = input.cells().stream()
                .collect(Collectors.toUnmodifiableMap(UsableCell::point, Function.identity()));
        return new RegionalGridRoutePlanner.RoutingGridView() {
            @Override
            public int gridStepBlocks() {
                return input.gridStepBlocks();
            }

            @Override
            public UsableCell sample(RegionalSettlementPlan.Point point) {
                return cells.get(point);
            }
        };
    }

    private static List<UsableCell> selectConnectedComponent(ZoneGrid input) {
        return selectConnectedComponent(input, null);
    }

    /**
     * Behaves the same as selectConnectedComponent: both pass no routing grid.
     */
    static List<UsableCell> selectC3ConnectedComponent(ZoneGrid input) {
        return selectConnectedComponent(input, null);
    }

    static List<UsableCell> selectC3ConnectedComponent(
            ZoneGrid input, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return selectC3ConnectedComponentWithEvidence(input, routingGrid).cells();
    }

    private record Component(List<UsableCell> cells, long nearestAnchorSquared, RegionalSettlementPlan.Point firstPoint) {}

    /**
     * A selected C3 connected component of at least seven cells, together with whether it came
     * from the certified routing fallback and whether the evidence behind it is exhaustive.
     */
    record C3ConnectedComponentSelection(List<UsableCell> cells, boolean certifiedRoutingFallback, boolean exhaustive) {
        C3ConnectedComponentSelection {
            cells = cells == null ? List.of() : List.copyOf(cells);
            // A selection that did not come from the certified fallback must rest on exhaustive
            // evidence. Every selection needs at least seven cells.
            if (cells.size() < 7 || !certifiedRoutingFallback && !exhaustive) {
                throw new IllegalArgumentException("invalid C3 connected-component selection evidence");
            }
        }
    }

    private record TraderCandidate(
            UsableCell cell,
            int preferencePenalty,
            int middlePenalty,
            long tie
    ) {}

    private record TraderPair(
            TraderCandidate first,
            TraderCandidate second,
            int preferencePenalty,
            int middlePenalty,
            int suitabilityScore,
            long tie
    ) {}

    private record CoarseEdgeKey(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            first = Objects.requireNonNull(first, "first coarse edge point");
            second = Objects.requireNonNull(second, "second coarse edge point");
            // Points are put in POINT_ORDER so that (a, b) and (b, a) give the same cache key, and
            // each coarse edge is sampled only once.
            if (POINT_ORDER.compare(first, second) > 0) {
                RegionalSettlementPlan.Point swap = first;
                first = second;
                second = swap;
            }
            if (first.equals(second)) {
                throw new IllegalArgumentException("coarse edge needs two points");
            }
        }
    }
    private static final Comparator<UsableCell> CELL_ORDER = Comparator.comparing(UsableCell::point, POINT_ORDER);
    /**
     * Ranks more cells first, then the smaller squared distance to the preferred capital, then the
     * smaller first point. Both reversals make "smaller" rank higher, so max() picks the best and
     * a reversed sort puts the best first.
     */
    private static final Comparator<Component> C3_COMPONENT_SELECTION_ORDER =
            Comparator.comparingInt((Component value) -> value.cells().size())
                    .thenComparing(Comparator.comparingLong(Component::nearestAnchorSquared).reversed())
                    .thenComparing(Component::firstPoint, POINT_ORDER.reversed());


    static C3ConnectedComponentSelection selectC3ConnectedComponentWithEvidence(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        input = Objects.requireNonNull(input, "C3 connected-component grid");
        if (routingGrid == null) {
            return new C3ConnectedComponentSelection(selectConnectedComponent(input, null), false, true);
        }
        // The routing step must divide the grid step so that walking from a cell to its neighbour
        // in routing steps lands exactly on it. For example, 64 and 16 give four samples per edge.
        // With 64 and 24, safeC3CoarseEdge would step past the neighbour and keep going until
        // addExact throws.
        if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0) {
            throw new IllegalArgumentException("C3 coarse connectivity requires a routing step that divides the grid");
        }
        Component direct = largestConnectedComponent(input, routingGrid);
        if (direct.cells().size() >= 7) {
            return new C3ConnectedComponentSelection(direct.cells(), false, true);
        }
        RegionalGridRoutePlanner.CertifiedSiteComponents certified =
                routingGrid.certifiedSiteComponents(input.cells(), 10, 15);
        if (certified == null) {
            throw insufficientConnectedCandidates();
        }
        Component curved = largestCertifiedSiteComponent(input, certified);
        if (curved == null || curved.cells().size() < 7) {
            throw insufficientConnectedCandidates();
        }
        // The certified flag lets the record accept evidence that is not exhaustive. The flag from
        // the evidence is passed through unchanged.
        return new C3ConnectedComponentSelection(curved.cells(), true, certified.exhaustive());
    }

    private static List<UsableCell> selectConnectedComponent(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Component selected = largestConnectedComponent(input, routingGrid);
        if (selected.cells().size() < 7) {
            throw insufficientConnectedCandidates();
        }
        return selected.cells();
    }

    private static Component largestConnectedComponent(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        HashMap<RegionalSettlementPlan.Point, UsableCell> remaining = new HashMap<>();
        for (UsableCell cell : input.cells()) {
            remaining.put(cell.point(), cell);
        }
        ArrayList<Component> components = new ArrayList<>();
        // The edge cache is shared across all components because an edge's safety does not depend
        // on which search reaches it.
        HashMap<CoarseEdgeKey, Boolean> safeEdges = new HashMap<>();
        while (!remaining.isEmpty()) {
            // Starting each search from the smallest remaining point makes the components
            // independent of HashMap iteration order.
            RegionalSettlementPlan.Point start = remaining.keySet().stream().min(POINT_ORDER).orElseThrow();
            ArrayDeque<RegionalSettlementPlan.Point> open = new ArrayDeque<>();
            ArrayList<UsableCell> cells = new ArrayList<>();
            open.add(start);
            while (!open.isEmpty()) {
                RegionalSettlementPlan.Point point = open.removeFirst();
                UsableCell cell = remaining.remove(point);
                // A point can be queued twice before it is removed, so the second visit is
                // skipped.
                if (cell == null) {
                    continue;
                }
                cells.add(cell);
                int step = input.gridStepBlocks();
                for (RegionalSettlementPlan.Point neighbour : List.of(
                        new RegionalSettlementPlan.Point(point.x() - step, point.z()),
                        new RegionalSettlementPlan.Point(point.x() + step, point.z()),
                        new RegionalSettlementPlan.Point(point.x(), point.z() - step),
                        new RegionalSettlementPlan.Point(point.x(), point.z() + step)
                )) {
                    if (remaining.containsKey(neighbour)
                            && (routingGrid == null || safeEdges.computeIfAbsent(
                                    new CoarseEdgeKey(point, neighbour),
                                    ignored -> safeC3CoarseEdge(routingGrid, point, neighbour)))) {
                        open.add(neighbour);
                    }
                }
            }
            // Sorting makes the first point the smallest, which is the last tie-break in
            // C3_COMPONENT_SELECTION_ORDER.
            cells.sort(CELL_ORDER);
            long nearestAnchor = cells.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(input.preferredCapital()))
                    .min()
                    .orElseThrow();
            components.add(new Component(List.copyOf(cells), nearestAnchor, cells.getFirst().point()));
        }
        // With no input cells there is no component, and orElseThrow raises NoSuchElementException
        // rather than a PlanningException.
        return selectLargestComponent(components);
    }

    private static Component largestCertifiedSiteComponent(
            ZoneGrid input,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified) {
        List<Component> components = certifiedSiteComponents(input, certified);
        return components.isEmpty() ? null : components.getFirst();
    }

    static List<List<UsableCell>> orderedC3CertifiedSiteComponents(
            ZoneGrid input,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified) {
        certified = Objects.requireNonNull(certified, "certified C3 site components");
        List<Component> components = certifiedSiteComponents(input, certified);
        // Evidence that is not exhaustive is accepted only when a single component holds every
        // input cell.
        boolean allRequestedSitesUnified = components.size() == 1
                && components.getFirst().cells().size() == input.cells().size();
        if (!certified.exhaustive() && !allRequestedSitesUnified) {
            throw new IllegalArgumentException(
                    "ordered C3 component enumeration requires exhaustive or all-unified evidence");
        }
        return components.stream()
                .filter(component -> component.cells().size() >= 7)
                .map(Component::cells)
                .toList();
    }

    private static List<Component> certifiedSiteComponents(
            ZoneGrid input,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified) {
        // LinkedHashMap keeps components in first-seen order, and the stable sort below leaves
        // equally ranked ones in that order. Cells with id 0 belong to no component.
        LinkedHashMap<Integer, ArrayList<UsableCell>> grouped = new LinkedHashMap<>();
        for (UsableCell cell : input.cells()) {
            int componentId = certified.componentId(cell.point().x(), cell.point().z());
            if (componentId < 0) {
                throw new IllegalStateException("negative certified routing component id");
            }
            if (componentId == 0) {
                continue;
            }
            grouped.computeIfAbsent(componentId, ignored -> new ArrayList<>()).add(cell);
        }
        ArrayList<Component> components = new ArrayList<>(grouped.size());
        for (ArrayList<UsableCell> cells : grouped.values()) {
            cells.sort(CELL_ORDER);
            long nearestAnchor = cells.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(input.preferredCapital()))
                    .min()
                    .orElseThrow();
            components.add(new Component(List.copyOf(cells), nearestAnchor, cells.getFirst().point()));
        }
        // After the reversed sort, the best-ranked component comes first.
        components.sort(C3_COMPONENT_SELECTION_ORDER.reversed());
        return List.copyOf(components);
    }

    private static Component selectLargestComponent(List<Component> components) {
        return components.stream().max(C3_COMPONENT_SELECTION_ORDER).orElseThrow();
    }

    private static PlanningException insufficientConnectedCandidates() {
        return new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                "the largest connected analytical land component has fewer than seven cells");
    }

    static boolean safeC3CoarseEdge(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
        int dx = Integer.compare(second.x(), first.x());
        int dz = Integer.compare(second.z(), first.z());
        // dx and dz are each -1, 0 or 1, so only axis-aligned edges can be walked.
        if (dx != 0 && dz != 0) {
            return false;
        }
        int step = routingGrid.gridStepBlocks();
        RegionalSettlementPlan.Point cursor = first;
        UsableCell previous = routingGrid.sample(cursor);
        if (previous == null) {
            return false;
        }
        while (!cursor.equals(second)) {
            cursor = new RegionalSettlementPlan.Point(
                    Math.addExact(cursor.x(), Math.multiplyExact(dx, step)),
                    Math.addExact(cursor.z(), Math.multiplyExact(dz, step)));
            UsableCell current = routingGrid.sample(cursor);
            // An edge is rejected when a routing sample is missing or when two consecutive samples
            // differ in surface height by more than 10 blocks. For example, heights of 64 and 75
            // differ by 11 and fail.
            if (current == null || Math.abs((long) current.surfaceY() - previous.surfaceY()) > 10L) {
                return false;
            }
            previous = current;
        }
        return true;
    }

    private static TraderSites chooseTraderSites(ZoneGrid input, List<UsableCell> cells) {
        // Up to 64 capital candidates are taken: nearest to the preferred capital first, then
        // higher suitability, then the seeded tie value. Each is tried against at most 512
        // traders.
        List<UsableCell> capitals = cells.stream()
                .filter(cell -> siteEligible(cell, RegionalSettlementPlan.LocationRole.CAPITAL))
                .sorted(Comparator.comparingLong((UsableCell cell) ->
                                cell.point().squaredDistance(input.preferredCapital()))
                        .thenComparing(Comparator.comparingInt(UsableCell::suitabilityScore).reversed())
                        .thenComparingLong(cell -> tie(input, cell.point(), 0)))
                .limit(CAPITAL_TRIPLET_CANDIDATE_LIMIT)
                .toList();
        if (capitals.isEmpty()) {
            throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                    "no capital candidate carries its local envelope and 384-block halo");
        }
        for (UsableCell capital : capitals) {
            TraderPair pair = chooseTraderPair(input, cells, capital);
            if (pair != null) {
                return new TraderSites(capital, pair.first().cell(), pair.second().cell());
            }
        }
        throw new PlanningException(FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                "no feasible capital plus two regional traders was found within the fixed 64x512 triplet candidate budget");
    }

    private static TraderPair chooseTraderPair(ZoneGrid input, List<UsableCell> cells, UsableCell capital) {
        ArrayList<TraderCandidate> candidates = new ArrayList<>();
        for (UsableCell cell : cells) {
            if (!siteEligible(cell, RegionalSettlementPlan.LocationRole.TRADER_TOWN) || capital.point().equals(cell.point())) {
                continue;
            }
            int gap = envelopeGap(cell.point(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                    capital.point(), RegionalSettlementPlan.LocationRole.CAPITAL);
            // Trader envelopes must be at least 1,000 blocks apart from the capital envelope and
            // from each other.
            if (gap < MINIMUM_TRADER_ENVELOPE_GAP) {
                continue;
            }
            candidates.add(new TraderCandidate(cell, preferencePenalty(gap), Math.abs(gap - PREFERRED_TRADER_GAP_MIDDLE), tie(input, cell.point(), 1)));
        }
        candidates.sort(TRADER_CANDIDATE_ORDER);
        // Candidates are cut to 512 after sorting, which bounds the pair loop to 512*511/2 =
        // 130,816 pairs per capital.
        if (candidates.size() > TRADER_PAIR_CANDIDATE_LIMIT) {
            candidates.subList(TRADER_PAIR_CANDIDATE_LIMIT, candidates.size()).clear();
        }
        TraderPair best = null;
        for (int left = 0; left < candidates.size(); left++) {
            for (int right = left + 1; right < candidates.size(); right++) {
                TraderCandidate first = candidates.get(left);
                TraderCandidate second = candidates.get(right);
                int pairGap = envelopeGap(first.cell().point(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                        second.cell().point(), RegionalSettlementPlan.LocationRole.TRADER_TOWN);
                if (pairGap < MINIMUM_TRADER_ENVELOPE_GAP) {
                    continue;
                }
                // The penalties are summed with addExact, so an overflow throws
                // ArithmeticException instead of wrapping.
                TraderPair value = new TraderPair(first, second,
                        Math.addExact(Math.addExact(first.preferencePenalty(), second.preferencePenalty()), preferencePenalty(pairGap)),
                        Math.addExact(Math.addExact(first.middlePenalty(), second.middlePenalty()), Math.abs(pairGap - PREFERRED_TRADER_GAP_MIDDLE)),
                        Math.addExact(first.cell().suitabilityScore(), second.cell().suitabilityScore()),
                        first.tie() ^ Long.rotateLeft(second.tie(), 17));
                // Only a strictly better pair replaces the current one, so among equal pairs the
                // earliest found is kept.
                if (best == null || TRADER_PAIR_ORDER.compare(value, best) < 0) {
                    best = value;
                }
            }
        }
        return best;
    }

    /**
     * The penalty is zero for gaps from 1,500 to 2,500 and grows linearly outside that band. For
     * example, a gap of 1,200 gives 300, and a gap of 2,800 also gives 300.
     */
    private static int preferencePenalty(int gap) {
        if (gap < PREFERRED_TRADER_GAP_MINIMUM) {
            return PREFERRED_TRADER_GAP_MINIMUM - gap;
        }
        return gap > PREFERRED_TRADER_GAP_MAXIMUM ? gap - PREFERRED_TRADER_GAP_MAXIMUM : 0;
    }

    private static UsableCell chooseFarthestSite(ZoneGrid input,
                                                 List<UsableCell> cells,
                                                 List<RegionalSettlementPlan.Location> selected,
                                                 RegionalSettlementPlan.LocationRole role,
                                                 int ordinal) {
        return cells.stream()
                .filter(cell -> siteEligible(cell, role))
                .filter(cell -> locationSeparated(cell.point(), role, selected))
                .max(Comparator.comparingInt((UsableCell cell) -> distanceToNearestEnvelope(cell.point(), selected))
                        .thenComparingInt(UsableCell::suitabilityScore)
                        .thenComparingLong(cell -> tie(input, cell.point(), ordinal)))
                .orElseThrow(() -> new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                        "no additional role-eligible location candidate remains"));
    }

    private static boolean siteEligible(UsableCell cell, RegionalSettlementPlan.LocationRole role) {
        // The envelope must be clear of water plus a 384-block halo.
        return cell.inlandClearanceBlocks() >= role.envelopeRadiusBlocks() + 384;
    }

    private static boolean locationSeparated(RegionalSettlementPlan.Point point,
                                             RegionalSettlementPlan.LocationRole role,
                                             List<RegionalSettlementPlan.Location> locations) {
        for (RegionalSettlementPlan.Location existing : locations) {
            int gap = envelopeGap(point, role, existing.center(), existing.role());
            // Envelopes of different locations must be at least 96 blocks apart.
            if (gap < MINIMUM_LOCATION_ENVELOPE_GAP) {
                return false;
            }
        }
        return true;
    }

    private static int envelopeGap(RegionalSettlementPlan.Point a,
                                   RegionalSettlementPlan.LocationRole aRole,
                                   RegionalSettlementPlan.Point b,
                                   RegionalSettlementPlan.LocationRole bRole) {
        // The result is negative when envelopes overlap. For example, a center distance of 1,500.7
        // with radii 200 and 100 gives floor(1,200.7) = 1,200.
        return (int) Math.floor(a.distance(b) - aRole.envelopeRadiusBlocks() - bRole.envelopeRadiusBlocks());
    }

    private static RegionalSettlementPlan.Location location(ZoneGrid input,
                                                            UsableCell cell,
                                                            RegionalSettlementPlan.LocationRole role,
                                                            RegionalSettlementPlan.TraderRole traderRole,
                                                            int ordinal) {
        // Multiplication binds tighter than ^, so each term is scaled before mixing. The identity
        // depends only on the seed, the zone progression index, the ordinal and the point.
        long identity = mix64(input.worldSeed() ^ input.zone().progressionIndex() * -7046029254386353131L
                ^ ordinal * -3335678366873096957L
                ^ pointSalt(cell.point()));
        int plotRange = role.maximumPlots() - role.minimumPlots() + 1;
        // floorMod keeps the offset non-negative, so the count stays between the minimum and the
        // maximum. For example, minimum 3 and maximum 6 give a range of 4 and a count from 3 to 6.
        int plotCount = role.minimumPlots() + Math.floorMod((int) (identity >>> 32), plotRange);
        // The identity is printed unsigned in base 36, so negative longs still give a digit
        // string.
        String id = input.zone().serializedName() + "_location_" + ordinal + "_" + Long.toUnsignedString(identity, 36);
        return new RegionalSettlementPlan.Location(id, cell.point(), cell.surfaceY(),
                role.envelopeRadiusBlocks(), cell.inlandClearanceBlocks(), role, traderRole, plotCount);
    }

    private static Coverage coverage(List<UsableCell> cells, List<RegionalSettlementPlan.Location> locations) {
        int maximum = 0;
        // The cell list must not be empty. If several cells share the maximum distance, including
        // the case where all are 0, the smallest point by POINT_ORDER is reported.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        for (UsableCell cell : cells) {
            int distance = distanceToNearestEnvelope(cell.point(), locations);
            if (distance > maximum || distance == maximum && POINT_ORDER.compare(cell.point(), farthest) < 0) {
                maximum = distance;
                farthest = cell.point();
            }
        }
        return new Coverage(maximum, farthest);
    }

    private static int distanceToNearestEnvelope(RegionalSettlementPlan.Point point,
                                                 List<RegionalSettlementPlan.Location> locations) {
        // An empty location list yields Integer.MAX_VALUE.
        int minimum = Integer.MAX_VALUE;
        for (RegionalSettlementPlan.Location location : locations) {
            // Points inside an envelope count as 0. For example, a center distance of 250.2 with
            // radius 200 gives ceil(250.2) - 200 = 51.
            int distance = Math.max(0, (int) Math.ceil(point.distance(location.center())) - location.envelopeRadiusBlocks());
            minimum = Math.min(minimum, distance);
        }
        return minimum;
    }

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        return roadGraph(input, routingGrid, locations, false, new RouteAttemptContext(locations.size()), true);
    }

    static RegionalSettlementPlan.RegionalRoadGraph requiredRoadGraphForTest(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        // The test entry passes a null zone grid and false as the last argument.
        return roadGraph(null, routingGrid, locations, false, new RouteAttemptContext(locations.size()), false);
    }

    /**
     * left is always below right, and key comes from pairKey(left, right).
     */
    private record CandidateEdge(
            int left,
            int right,
            int length,
            long key
    ) {
    }

    record RouteCacheKey(
            RegionalSettlementPlan.Point fromGateway,
            RegionalSettlementPlan.Point fromPort,
            RegionalSettlementPlan.Point toGateway,
            RegionalSettlementPlan.Point toPort
    ) {
        /**
         * Null points are rejected when the key is built, so every cache lookup compares complete
         * endpoint sets.
         */
        RouteCacheKey {
            Objects.requireNonNull(fromGateway, "cached route start gateway");
            Objects.requireNonNull(fromPort, "cached route start port");
            Objects.requireNonNull(toGateway, "cached route end gateway");
            Objects.requireNonNull(toPort, "cached route end port");
        }
    }

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    /**
     * detourPermille is the current tree path over the edge length, times 1000.
     */
    private record LoopEdge(CandidateEdge edge, int detourPermille) {
    }

    private record RoutedEdge(
            CandidateEdge edge,
            RegionalGridRoutePlanner.Route route,
            boolean loop,
            int detourPermille
    ) {
    }

    private static final Comparator<CandidateEdge> CANDIDATE_ORDER = Comparator.comparingInt(CandidateEdge::length)
            .thenComparingInt(CandidateEdge::left)
            .thenComparingInt(CandidateEdge::right);

    // Largest detour first, then shortest edge, then stable key order.
    private static final Comparator<LoopEdge> LOOP_ORDER = Comparator.comparingInt(LoopEdge::detourPermille).reversed()
            .thenComparingInt(value -> value.edge().length())
            .thenComparingLong(value -> value.edge().key());

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            boolean retryRequiredRouteFailure,
            RouteAttemptContext routeAttempts,
            boolean includeOptionalLoops
    ) {
        int count = locations.size();
        // Neighbour count per location, clamped to 1..6. For example, 4 locations give k = 3 and
        // 10 locations give k = 6.
        int k = Math.max(1, Math.min(6, count - 1));
        // Candidate graph: each location is joined to its k nearest neighbours.
        LinkedHashMap<Long, CandidateEdge> candidateEdges = new LinkedHashMap<>();
        for (int from = 0; from < count; from++) {
            int source = from;
            ArrayList<Integer> nearest = new ArrayList<>(count - 1);
            for (int to = 0; to < count; to++) {
                if (to != from) {
                    nearest.add(to);
                }
            }
            // Ties in distance are broken by location id, so the same input always yields the same
            // candidate set.
            nearest.sort(Comparator.comparingInt((Integer other) -> length(routePoint(locations.get(source)),
                    routePoint(locations.get(other)))).thenComparing(other -> locations.get(other).id()));
            for (int index = 0; index < Math.min(k, nearest.size()); index++) {
                putCandidate(candidateEdges, locations, from, nearest.get(index));
            }
        }
        ArrayList<CandidateEdge> candidates = new ArrayList<>(candidateEdges.values());
        candidates.sort(CANDIDATE_ORDER);
        // Budgets scale with the location count and are capped. For example, 10 locations give
        // 20000 paved and 12000 trail blocks, and 20 locations hit the caps of 30000 and 18000.
        int pavedBudget = Math.min(30000, 2000 * count);
        int trailBudget = Math.min(18000, 1200 * count);
        int nominalExactBudget = routeAttempts.nominalExactBudget();
        int expansionBudget = routeAttempts.expansionBudget();
        ArrayList<RoutedEdge> selectedRoutes = requiredRoutedTree(routingGrid, locations, candidates,
                retryRequiredRouteFailure, routeAttempts);
        assignRouteTypes(selectedRoutes, locations, pavedBudget, trailBudget);
        if (includeOptionalLoops) {
            HashSet<Long> selectedKeys = new HashSet<>();
            for (RoutedEdge routed : selectedRoutes) {
                selectedKeys.add(routed.edge().key());
            }
            Map<Long, RegionalGridRoutePlanner.Route> evaluatedLoopRoutes = new HashMap<>();
            // At most two optional loop edges are added, each one the best remaining shortcut.
            for (int iteration = 0; iteration < 2; iteration++) {
                ArrayList<LoopEdge> promising = new ArrayList<>();
                for (CandidateEdge candidate : candidates) {
                    if (selectedKeys.contains(candidate.key())) {
                        continue;
                    }
                    int existingPath = shortestRoutedPathLength(count, selectedRoutes, candidate.left(),
                            candidate.right());
                    // Skips pairs that the selected routes do not yet join.
                    if (existingPath == Integer.MAX_VALUE) {
                        continue;
                    }
                    // Detour in permille is the current tree path divided by the straight
                    // candidate length. For example, a path of 500 against a length of 200 gives
                    // 2500. The long arithmetic and the clamp keep a long path from overflowing
                    // int.
                    int estimatedDetour = (int) Math.min(Integer.MAX_VALUE, existingPath * 1000L / candidate.length());
                    // Only pairs whose current path is more than 1.6 times their straight length
                    // count as loop shortcuts.
                    if (estimatedDetour > 1600) {
                        promising.add(new LoopEdge(candidate, estimatedDetour));
                    }
                }
                promising.sort(LOOP_ORDER);
                RoutedEdge best = null;
                for (LoopEdge estimate : promising) {
                    CandidateEdge candidate = estimate.edge();
                    RegionalGridRoutePlanner.Route route = evaluatedLoopRoutes.get(candidate.key());
                    if (route == null) {
                        // New loop searches stop once the nominal exact budget is used up. Routes
                        // already evaluated in earlier iterations are still reconsidered, because
                        // the cache is checked first.
                        if (routeAttempts.searches() >= nominalExactBudget) {
                            break;
                        }
                        RouteResolution resolution = resolveRoute(routingGrid, locations, candidate, routeAttempts,
                                false);
                        // Running out of work ends this iteration's scan. A changed endpoint
                        // authority aborts the whole plan.
                        if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                            break;
                        }
                        if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                            throw endpointAuthorityFailure(candidate, locations, resolution.rejectedEndpointOrdinal());
                        }
                        route = resolution.route();
                        // A loop pair with no route is skipped and not cached here. Its rejection
                        // is remembered in the attempt context instead.
                        if (route == null) {
                            continue;
                        }
                        evaluatedLoopRoutes.put(candidate.key(), route);
                    }
                    int existingPath = shortestRoutedPathLength(count, selectedRoutes, candidate.left(),
                            candidate.right());
                    // The real routed length replaces the straight estimate. Because that length
                    // is usually longer, a promising candidate can fall back to 1600 permille or
                    // below and be dropped.
                    int actualDetour = (int) Math.min(Integer.MAX_VALUE,
                            existingPath * 1000L / route.centerlineLengthBlocks());
                    if (actualDetour <= 1600) {
                        continue;
                    }
                    RoutedEdge value = new RoutedEdge(candidate, route, true, actualDetour);
                    // The loop has to fit the budgets together with the routes already selected.
                    // Among the loops that fit, only one ordered strictly before the current best
                    // replaces it.
                    if (!fitsRouteBudgetsWithOptionalLoop(selectedRoutes, value, locations, pavedBudget, trailBudget)
                            || best != null && routedLoopOrder(value, best) >= 0) {
                        continue;
                    }
                    best = value;
                }
                // When no loop qualifies, the second iteration is skipped.
                if (best == null) {
                    break;
                }
                selectedRoutes.add(best);
                selectedKeys.add(best.edge().key());
            }
        }
        // Route types are assigned again after the loops are added, so the used totals below
        // reflect the final selection.
        Map<Long, RegionalSettlementPlan.RegionalRouteType> routeTypes = assignRouteTypes(selectedRoutes, locations,
                pavedBudget, trailBudget);
        int pavedUsed = 0;
        int trailUsed = 0;
        ArrayList<RegionalSettlementPlan.RegionalRoadEdge> output = new ArrayList<>(selectedRoutes.size());
        for (RoutedEdge routed : selectedRoutes) {
            RegionalSettlementPlan.RegionalRouteType routeType = routeTypes.get(routed.edge().key());
            if (routeType == RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD) {
                // addExact throws on int overflow instead of wrapping the used length.
                pavedUsed = Math.addExact(pavedUsed, routed.route().centerlineLengthBlocks());
            } else {
                trailUsed = Math.addExact(trailUsed, routed.route().centerlineLengthBlocks());
            }
            output.add(toOutput(routed, locations, routeType));
        }
        // Output is ordered by location ids, not by the order in which edges were selected.
        output.sort(Comparator.comparing(RegionalSettlementPlan.RegionalRoadEdge::fromLocationId)
                .thenComparing(RegionalSettlementPlan.RegionalRoadEdge::toLocationId));
        int publishedExactBudget = routeAttempts.publishedExactBudget();
        // The budgets are checked only after all routing is done. Exceeding either the search
        // count or the total expansions discards the finished graph.
        if (routeAttempts.searches() <= publishedExactBudget && routeAttempts.totalExpansions() <= expansionBudget) {
            return new RegionalSettlementPlan.RegionalRoadGraph(
                    k,
                    routingGrid.gridStepBlocks(),
                    output,
                    (int) selectedRoutes.stream().filter(RoutedEdge::loop).count(),
                    pavedBudget,
                    pavedUsed,
                    trailBudget,
                    trailUsed,
                    publishedExactBudget,
                    routeAttempts.searches(),
                    routeAttempts.maximumExpansions(),
                    expansionBudget,
                    routeAttempts.totalExpansions());
        }
        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                "regional exact-route or A-star budget exceeded");
    }

    // Prim-style spanning tree over the candidate graph, routing each frontier edge exactly.
    private static ArrayList<RoutedEdge> requiredRoutedTree(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            List<CandidateEdge> candidates,
            boolean retryRequiredRouteFailure,
            RouteAttemptContext routeAttempts
    ) {
        int count = locations.size();
        ArrayList<RoutedEdge> selected = new ArrayList<>(count - 1);
        boolean[] connected = new boolean[count];
        connected[0] = true;
        for (int connectedCount = 1; connectedCount < count; connectedCount++) {
            RoutedEdge next = null;
            boolean primaryFrontierSeen = false;
            for (CandidateEdge candidate : candidates) {
                // An edge crosses the cut only when exactly one of its endpoints is already
                // connected.
                if (connected[candidate.left()] == connected[candidate.right()]) {
                    continue;
                }
                primaryFrontierSeen = true;
                // Candidates are sorted shortest first, and the first crossing edge is decisive.
                // Any resolution other than a verified route throws; the next candidate is never
                // tried.
                RouteResolution resolution = resolveRoute(routingGrid, locations, candidate, routeAttempts, true);
                if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                    throw requiredRouteFailure(candidate, locations, RequiredRouteFailureReason.WORK_LIMIT, null);
                }
                if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                    throw endpointAuthorityFailure(candidate, locations, resolution.rejectedEndpointOrdinal());
                }
                if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "regional route authority rejected a sealed endpoint: route="
                            + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id()
                            + ";detail=" + resolution.detail());
                }
                RegionalGridRoutePlanner.Route route = resolution.route();
                if (route == null) {
                    // With the retry flag set, the failure carries the reachability cut witness so
                    // the caller can react. Without it, the plan fails outright.
                    if (retryRequiredRouteFailure) {
                        throw requiredRouteFailure(candidate, locations,
                                RequiredRouteFailureReason.COMPLETE_DISCONNECTED, resolution.reachabilityCutWitness());
                    }
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "a required endpoint pair is completely disconnected: route="
                            + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id());
                }
                // Tree edges are recorded with a detour of 1000 permille, meaning no detour.
                next = new RoutedEdge(candidate, route, false, 1000);
                break;
            }
            // When a crossing candidate was seen, the loop above either set next or threw, so this
            // fallback runs only when the k-nearest graph does not cross the cut at all.
            if (next == null && !primaryFrontierSeen) {
                // No k-nearest edge crosses the cut: fall back to the shortest edge of the complete cut.
                for (CandidateEdge candidate : completeCrossCutCandidates(locations, connected)) {
                    RouteResolution resolution = resolveRoute(routingGrid, locations, candidate, routeAttempts, true);
                    if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                        throw requiredRouteFailure(candidate, locations, RequiredRouteFailureReason.WORK_LIMIT, null);
                    }
                    if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                        throw endpointAuthorityFailure(candidate, locations, resolution.rejectedEndpointOrdinal());
                    }
                    if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                        throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "regional route authority rejected a sealed endpoint: route="
                                + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id()
                                + ";detail=" + resolution.detail());
                    }
                    RegionalGridRoutePlanner.Route route = resolution.route();
                    if (route == null) {
                        if (retryRequiredRouteFailure) {
                            throw requiredRouteFailure(candidate, locations,
                                    RequiredRouteFailureReason.COMPLETE_DISCONNECTED,
                                    resolution.reachabilityCutWitness());
                        }
                        throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "a required complete-cut endpoint pair is completely disconnected: route="
                                + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id());
                    }
                    next = new RoutedEdge(candidate, route, false, 1000);
                    break;
                }
            }
            if (next == null) {
                throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                        "the k-nearest candidate graph has no bounded routed frontier edge");
            }
            selected.add(next);
            CandidateEdge edge = next.edge();
            // The endpoint that was not yet connected joins the tree.
            int added = connected[edge.left()] ? edge.right() : edge.left();
            connected[added] = true;
        }
        return selected;
    }

    /**
     * Every pair split by the cut, sorted in the same order as the k-nearest candidates. This is
     * quadratic in the location count.
     */
    private static List<CandidateEdge> completeCrossCutCandidates(
            List<RegionalSettlementPlan.Location> locations,
            boolean[] connected
    ) {
        ArrayList<CandidateEdge> result = new ArrayList<>();
        for (int left = 0; left < locations.size(); left++) {
            for (int right = left + 1; right < locations.size(); right++) {
                if (connected[left] != connected[right]) {
                    result.add(new CandidateEdge(left, right,
                            length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                            pairKey(left, right)));
                }
            }
        }
        result.sort(CANDIDATE_ORDER);
        return List.copyOf(result);
    }

    private static RequiredRouteFailure requiredRouteFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            RequiredRouteFailureReason reason,
            RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness
    ) {
        return new RequiredRouteFailure(edge.left(), edge.right(), locations.get(edge.left()).id(),
                locations.get(edge.right()).id(), reason, -1, reachabilityCutWitness);
    }

    private static RequiredRouteFailure endpointAuthorityFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            int rejectedEndpointOrdinal
    ) {
        return new RequiredRouteFailure(edge.left(), edge.right(), locations.get(edge.left()).id(),
                locations.get(edge.right()).id(), RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED,
                rejectedEndpointOrdinal, null);
    }

    private static void putCandidate(
            Map<Long, CandidateEdge> candidates,
            List<RegionalSettlementPlan.Location> locations,
            int first,
            int second
    ) {
        // Endpoints are normalized to left < right, so both orders share one key. putIfAbsent
        // keeps the first edge stored.
        int left = Math.min(first, second);
        int right = Math.max(first, second);
        long key = pairKey(left, right);
        candidates.putIfAbsent(key, new CandidateEdge(left, right,
                length(routePoint(locations.get(left)), routePoint(locations.get(right))), key));
    }

    private static RegionalSettlementPlan.RegionalRoadEdge toOutput(
            RoutedEdge routed,
            List<RegionalSettlementPlan.Location> locations,
            RegionalSettlementPlan.RegionalRouteType routeType
    ) {
        CandidateEdge edge = routed.edge();
        return new RegionalSettlementPlan.RegionalRoadEdge(
                locations.get(edge.left()).id(),
                locations.get(edge.right()).id(),
                routeType,
                routed.route().centerLine(),
                routed.route().naturalFirstAirY(),
                routed.route().centerlineLengthBlocks(),
                routed.loop(),
                routed.detourPermille());
    }

    private static RouteResolution resolveRoute(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            CandidateEdge edge,
            RouteAttemptContext attempts,
            boolean requiredRoute
    ) {
        RegionalSettlementPlan.Location fromLocation = locations.get(edge.left());
        RegionalSettlementPlan.Location toLocation = locations.get(edge.right());
        RegionalSettlementPlan.Point from = routePoint(fromLocation);
        RegionalSettlementPlan.Point to = routePoint(toLocation);
        RouteCacheKey cacheKey = new RouteCacheKey(from, routePort(routingGrid, fromLocation), to,
                routePort(routingGrid, toLocation));
        // An accepted route is reused without a new search or any expansion accounting.
        RegionalGridRoutePlanner.Route cached = attempts.accepted(cacheKey);
        if (cached != null) {
            return RouteResolution.verified(cached);
        }
        // Optional pairs that were already found disconnected are not searched again. Required
        // routes always search, even after an optional rejection.
        if (!requiredRoute && attempts.optionalRejected(cacheKey)) {
            return RouteResolution.completeDisconnected();
        }
        int rejectedEndpointOrdinal;
        // A seal rejected by a routing-authority change is retried while every gateway stays authorized.
        do {
            int maximumExpansions = attempts.beginSearch(requiredRoute);
            // A zero expansion allowance means the attempt context grants no further search.
            if (maximumExpansions == 0) {
                return RouteResolution.workLimit();
            }
            RegionalGridRoutePlanner.Route route;
            try {
                route = gatewayAwareRoute(routingGrid, fromLocation, toLocation, maximumExpansions);
                if (route == null) {
                    return RouteResolution.authorityError("gateway or outward port is outside the routing authority");
                }
                attempts.accountExpansions(route.expansions());
            } catch (RegionalGridRoutePlanner.RouteException rejected) {
                // The charged expansions never exceed the allowance for this search.
                attempts.accountExpansions(Math.min(maximumExpansions, rejected.expansions()));
                return switch (routeFailureResolutionStatus(rejected.code())) {
                    // These two statuses are never produced by routeFailureResolutionStatus, so
                    // reaching either is an internal error.
                    case VERIFIED_ROUTE -> throw new IllegalStateException("a failed route cannot classify as verified");
                    case COMPLETE_DISCONNECTED -> {
                        if (!requiredRoute) {
                            attempts.rejectOptional(cacheKey);
                        }
                        yield RouteResolution.completeDisconnected(rejected.reachabilityCutWitness());
                    }
                    case WORK_LIMIT -> RouteResolution.workLimit();
                    case ENDPOINT_AUTHORITY_CHANGED ->
                            throw new IllegalStateException("a RouteException cannot classify an endpoint mutation");
                    case AUTHORITY_ERROR -> RouteResolution.authorityError(rejected.getMessage());
                };
            }
            // Only a sealed route is cached and returned. The route stored is the seal's route,
            // not the raw search result.
            RegionalGridRoutePlanner.RouteSeal seal = routingGrid.seal(route);
            if (seal.accepted()) {
                attempts.accept(cacheKey, seal.route());
                return RouteResolution.verified(seal.route());
            }
            // A rejection without an authority change is final and is not retried.
            if (!seal.authorityChanged()) {
                return RouteResolution.authorityError("route seal rejected without a novel routing-authority mutation: "
                        + seal.rejectionReason());
            }
            // Each retry starts a new counted search. The loop therefore ends either when a
            // gateway loses authorization or when beginSearch returns 0.
            rejectedEndpointOrdinal = firstUnauthorizedGatewayEndpoint(routingGrid, locations);
        } while (rejectedEndpointOrdinal < 0);
        return RouteResolution.endpointAuthorityChanged(rejectedEndpointOrdinal);
    }

    private static int firstUnauthorizedGatewayEndpoint(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations
    ) {
        for (int ordinal = 0; ordinal < locations.size(); ordinal++) {
            RegionalSettlementPlan.Location location = locations.get(ordinal);
            // Locations with an empty gateway are never reported.
            if (!location.gateway().isEmpty() && !gatewayStillAuthorized(routingGrid, location)) {
                return ordinal;
            }
        }
        return -1;
    }

    private static boolean gatewayStillAuthorized(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RegionalSettlementPlan.Location location
    ) {
        Objects.requireNonNull(routingGrid, "current gateway routing authority");
        Objects.requireNonNull(location, "current gateway location");
        RegionalSettlementPlan.Point gateway = routePoint(location);
        RegionalSettlementPlan.Point port = outwardPort(location, routingGrid.gridStepBlocks());
        // A gateway stays authorized only if both the gateway and its outward port sample on the
        // grid and the step between them is allowed.
        return routingGrid.sample(gateway) != null && routingGrid.sample(port) != null
                && routingGrid.allowsStep(gateway, port);
    }

    static RouteResolutionStatus routeFailureResolutionStatus(RegionalGridRoutePlanner.RouteFailureCode code) {
        // The switch is exhaustive, so adding a failure code fails compilation until it is mapped
        // here.
        return switch (Objects.requireNonNull(code, "regional route failure code")) {
            case NO_USABLE_ROUTE -> RouteResolutionStatus.COMPLETE_DISCONNECTED;
            case EXPANSION_BUDGET_EXCEEDED -> RouteResolutionStatus.WORK_LIMIT;
            case ENDPOINT_OUTSIDE_USABLE_GRID -> RouteResolutionStatus.AUTHORITY_ERROR;
        };
    }

    static RegionalGridRoutePlanner.Route resolveRouteForTest(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            int left,
            int right
    ) {
        Objects.requireNonNull(locations, "test regional route locations");
        // Requires 0 <= left < right < size. Uses a fresh attempt context with no shared cache and
        // resolves the pair as a required route.
        if (left >= 0 && right > left && right < locations.size()) {
            RouteResolution resolution = resolveRoute(
                    Objects.requireNonNull(routingGrid, "test regional routing grid"),
                    locations,
                    new CandidateEdge(left, right,
                            length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                            pairKey(left, right)),
                    new RouteAttemptContext(locations.size()),
                    true);
            if (resolution.status() != RouteResolutionStatus.VERIFIED_ROUTE) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "TEST_ROUTE_RESOLUTION:" + resolution.status() + ";detail=" + resolution.detail());
            }
            return resolution.route();
        }
        throw new IllegalArgumentException("invalid test regional route endpoints");
    }
    static int rejectedEndpointOrdinalAfterSealMutationForTest(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        List<RegionalSettlementPlan.Location> locations,
        int left,
        int right,
        boolean requiredRoute) {
        Objects.requireNonNull(locations, "test regional route locations");
        // Endpoints must satisfy 0 <= left < right < size, the same order pairKey is built with
        // below.
        if (left < 0 || right <= left || right >= locations.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        // A fresh attempt context keeps earlier attempts from affecting the outcome; any status
        // other than an endpoint authority change fails the test.
        RouteResolution resolution = resolveRoute(
            Objects.requireNonNull(routingGrid, "test regional routing grid"), locations,
            new CandidateEdge(left, right,
                length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                pairKey(left, right)),
            new RouteAttemptContext(locations.size()), requiredRoute);
        if (resolution.status() != RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
            throw new AssertionError(
                "test route did not expose an endpoint authority mutation: " + resolution.status());
        }
        return resolution.rejectedEndpointOrdinal();
    }

    static int negativeRouteCacheEntriesForTest(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        List<RegionalSettlementPlan.Location> locations,
        int left,
        int right,
        boolean requiredRoute) {
        Objects.requireNonNull(locations, "test regional route locations");
        if (left < 0 || right <= left || right >= locations.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        // The context is read only through its rejected-optional count; the resolution itself is
        // discarded.
        RouteAttemptContext attempts = new RouteAttemptContext(locations.size());
        resolveRoute(Objects.requireNonNull(routingGrid, "test regional routing grid"), locations,
            new CandidateEdge(left, right,
                length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                pairKey(left, right)),
            attempts, requiredRoute);
        return attempts.optionalRejectedCount();
    }

    private static RegionalGridRoutePlanner.Route gatewayAwareRoute(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        RegionalSettlementPlan.Location from,
        RegionalSettlementPlan.Location to,
        int maximumExpansions) {
        // Without gateways on both ends the route runs directly between the route points, with no
        // stubs or stub costs.
        if (from.gateway().isEmpty() || to.gateway().isEmpty()) {
            return RegionalGridRoutePlanner.plan(routingGrid, routePoint(from), routePoint(to),
                maximumExpansions);
        }
        int step = routingGrid.gridStepBlocks();
        RegionalSettlementPlan.Point fromGateway = routePoint(from);
        RegionalSettlementPlan.Point toGateway = routePoint(to);
        RegionalSettlementPlan.Point fromPort = outwardPort(from, step);
        RegionalSettlementPlan.Point toPort = outwardPort(to, step);
        UsableCell fromGatewayCell = routingGrid.sample(fromGateway);
        UsableCell fromPortCell = routingGrid.sample(fromPort);
        UsableCell toPortCell = routingGrid.sample(toPort);
        UsableCell toGatewayCell = routingGrid.sample(toGateway);
        // An unsampled stub cell or a blocked gateway-to-port step yields null rather than a
        // route, so no partial route is built through a closed gateway.
        if (fromGatewayCell == null || fromPortCell == null || toPortCell == null
            || toGatewayCell == null || !routingGrid.allowsStep(fromGateway, fromPort)
            || !routingGrid.allowsStep(toPort, toGateway)) {
            return null;
        }
        // The search runs only between the two outward ports; each gateway is joined to its port
        // by a one-step stub added around it below.
        RegionalGridRoutePlanner.Route middle = RegionalGridRoutePlanner.plan(routingGrid,
            fromPort, toPort, maximumExpansions);
        ArrayList<RegionalSettlementPlan.Point> centerLine =
            new ArrayList<>(middle.centerLine().size() + 2);
        centerLine.add(fromGateway);
        centerLine.addAll(middle.centerLine());
        centerLine.add(toGateway);
        // Heights line up with the center line: gateway surface heights at both ends, the middle
        // route's heights between.
        ArrayList<Integer> heights = new ArrayList<>(middle.naturalFirstAirY().size() + 2);
        heights.add(fromGatewayCell.surfaceY());
        heights.addAll(middle.naturalFirstAirY());
        heights.add(toGatewayCell.surfaceY());
        // The long casts keep the height differences from overflowing int before the absolute
        // value is taken.
        long stubRelief = Math.abs((long) fromGatewayCell.surfaceY() - fromPortCell.surfaceY())
            + Math.abs((long) toGatewayCell.surfaceY() - toPortCell.surfaceY());
        // Cost is the middle route plus one grid step per stub and eight per block of height
        // change across both stubs. For example, step 8 with stub rises of 2 and 0 adds 16 + 16 to
        // the middle cost.
        long weighted = Math.addExact(middle.weightedCost(), Math.addExact(
            Math.multiplyExact(2L, step), Math.multiplyExact(stubRelief, 8L)));
        return new RegionalGridRoutePlanner.Route(centerLine, heights,
            Math.addExact(middle.centerlineLengthBlocks(), Math.multiplyExact(2, step)),
            weighted, middle.expansions());
    }

    /**
     * One grid step beyond the route point along the gateway's outward direction; point (100,
     * 200), outward (1, 0) and step 8 give (108, 200). Throws when the location has no gateway.
     */
    private static RegionalSettlementPlan.Point outwardPort(
        RegionalSettlementPlan.Location location, int step) {
        LocalPlaceGateway.Outward outward = location.gateway().orElseThrow().outward();
        RegionalSettlementPlan.Point gateway = routePoint(location);
        return new RegionalSettlementPlan.Point(
            Math.addExact(gateway.x(), Math.multiplyExact(outward.stepX(), step)),
            Math.addExact(gateway.z(), Math.multiplyExact(outward.stepZ(), step)));
    }

    /**
     * Returns the key of the point sixteen blocks outward from the template's
     * gateway, placed at the given anchor.
     */
    private static long templateOutwardPortKey(
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
        RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(template, "regional route template");
        return outwardPortKey(template.gateway(), anchor);
    }

    static long outwardPortKeyForTest(
        LocalPlaceGateway gateway, RegionalSettlementPlan.Point anchor) {
        return outwardPortKey(gateway, anchor);
    }

    private static long outwardPortKey(
        LocalPlaceGateway gateway, RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        Objects.requireNonNull(anchor, "regional route template anchor");
        return outwardPortKey(gateway, anchor.x(), anchor.z());
    }

    /**
     * The port sits a fixed 16 blocks beyond the gateway, whatever the grid step. For example,
     * anchor (100, 50), relative gateway (3, -2) and outward (0, 1) give gateway (103, 48) and the
     * key of port (103, 64).
     */
    private static long outwardPortKey(
        LocalPlaceGateway gateway, int anchorX, int anchorZ) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        RegionalSettlementPlan.Point relativeGateway = gateway.relativePoint();
        LocalPlaceGateway.Outward outward = gateway.outward();
        int gatewayX = Math.addExact(anchorX, relativeGateway.x());
        int gatewayZ = Math.addExact(anchorZ, relativeGateway.z());
        int portX = Math.addExact(gatewayX,
            Math.multiplyExact(outward.stepX(), 16));
        int portZ = Math.addExact(gatewayZ,
            Math.multiplyExact(outward.stepZ(), 16));
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(portX, portZ);
    }

    private static RegionalSettlementPlan.Point routePort(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        RegionalSettlementPlan.Location location) {
        // Without a gateway the port is the route point itself.
        return location.gateway().isPresent()
            ? outwardPort(location, routingGrid.gridStepBlocks())
            : routePoint(location);
    }

    static void requireFailedPortsSplit(
        RegionalGridRoutePlanner.ReachabilityCutWitness witness,
        RegionalSettlementPlan.Point sourcePort,
        RegionalSettlementPlan.Point unreachableTargetPort) {
        Objects.requireNonNull(witness, "failed-route reachability cut");
        Objects.requireNonNull(sourcePort, "failed-route source outward port");
        Objects.requireNonNull(unreachableTargetPort,
            "failed-route target outward port");
        // The cut must hold the source port and exclude the unreachable target port; otherwise the
        // failure evidence is inconsistent and this throws.
        if (!witness.contains(sourcePort) || witness.contains(unreachableTargetPort)) {
            throw new IllegalStateException(
                "exhausted reachability cut does not split its failed outward ports");
        }
    }

    private static RegionalSettlementPlan.Point routePoint(
        RegionalSettlementPlan.Location location) {
        // The route anchor wins over the location's center when present.
        return location.routeAnchor().map(RegionalRouteAnchor::worldPoint)
            .orElse(location.center());
    }

    /**
     * Assigns every route not touching a hamlet to the paved budget first. Hamlet
     * routes then use remaining paved budget, else the rural trail budget, by
     * their center-line length.
     */
    private static Map<Long, RegionalSettlementPlan.RegionalRouteType> assignRouteTypes(
        List<RoutedEdge> routes, List<RegionalSettlementPlan.Location> locations,
        int pavedBudget, int trailBudget) {
        // Pass order matters: every non-hamlet route claims paved budget before any hamlet route,
        // and hamlet routes are then served greedily in list order. For example, with paved 100
        // and trail 50, a non-hamlet 60 followed by hamlet routes 30, 20 and 40 gives: 30 paved
        // (90), 20 trail, and 40 fits neither and throws.
        HashMap<Long, RegionalSettlementPlan.RegionalRouteType> result = new HashMap<>();
        int paved = 0;
        int trail = 0;
        for (RoutedEdge routed : routes) {
            if (!touchesHamlet(routed.edge(), locations)) {
                int length = routed.route().centerlineLengthBlocks();
                paved = Math.addExact(paved, length);
                if (paved > pavedBudget) {
                    throw new PlanningException(
                        FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "required paved city/village routes exceed the regional budget");
                }
                result.put(routed.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
            }
        }
        for (RoutedEdge routed : routes) {
            if (touchesHamlet(routed.edge(), locations)) {
                int length = routed.route().centerlineLengthBlocks();
                if (paved + length <= pavedBudget) {
                    paved += length;
                    result.put(routed.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
                } else if (trail + length <= trailBudget) {
                    trail += length;
                    result.put(routed.edge().key(), RegionalSettlementPlan.RegionalRouteType.RURAL_TRAIL);
                } else {
                    throw new PlanningException(
                        FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "hamlet route fits neither paved nor rural centerline budget");
                }
            }
        }
        // Returns an unmodifiable copy; a key that appears twice is charged to the budget twice
        // and keeps the type of its last occurrence.
        return Map.copyOf(result);
    }

    /**
     * Reports whether the selected routes together with the optional loop still
     * fit the paved and trail budgets.
     */
    private static boolean fitsRouteBudgetsWithOptionalLoop(
        List<RoutedEdge> selectedRoutes, RoutedEdge optionalLoop,
        List<RegionalSettlementPlan.Location> locations, int pavedBudget, int trailBudget) {
        // Dry run of the assignment. A non-hamlet loop is charged in the first pass, so it can
        // push an existing hamlet route from paved to trail or make the whole set fail.
        ArrayList<RoutedEdge> prospective = new ArrayList<>(selectedRoutes.size() + 1);
        prospective.addAll(selectedRoutes);
        prospective.add(optionalLoop);
        try {
            assignRouteTypes(prospective, locations, pavedBudget, trailBudget);
            return true;
        } catch (PlanningException rejected) {
            // Only a budget overrun means the loop does not fit; any other planning failure
            // propagates.
            if (rejected.code() != FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED) {
                throw rejected;
            }
            return false;
        }
    }

    private static boolean touchesHamlet(
        CandidateEdge edge, List<RegionalSettlementPlan.Location> locations) {
        return locations.get(edge.left()).role() == RegionalSettlementPlan.LocationRole.HAMLET
            || locations.get(edge.right()).role() == RegionalSettlementPlan.LocationRole.HAMLET;
    }

    /** Higher detour first; shorter length and then the edge key break ties. */
    private static int routedLoopOrder(RoutedEdge left, RoutedEdge right) {
        // Arguments are swapped so larger detours sort first; the edge key makes the order total
        // when keys are distinct, keeping sorts deterministic.
        int detour = Integer.compare(right.detourPermille(), left.detourPermille());
        if (detour != 0) {
            return detour;
        }
        int length = Integer.compare(left.route().centerlineLengthBlocks(), right.route().centerlineLengthBlocks());
        if (length != 0) {
            return length;
        }
        return Long.compare(left.edge().key(), right.edge().key());
    }

    private static int shortestRoutedPathLength(
        int count, List<RoutedEdge> routes, int from, int to) {
        // Dijkstra over the routed edges as undirected links weighted by center-line length. Edge
        // endpoints must be below count.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (RoutedEdge routed : routes) {
            CandidateEdge edge = routed.edge();
            int length = routed.route().centerlineLengthBlocks();
            adjacency.get(edge.left()).add(new PathStep(edge.right(), length));
            adjacency.get(edge.right()).add(new PathStep(edge.left(), length));
        }
        int[] distances = new int[count];
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[from] = 0;
        PriorityQueue<PathStep> open = new PriorityQueue<>(
            Comparator.comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        open.add(new PathStep(from, 0));
        while (!open.isEmpty()) {
            PathStep current = open.remove();
            // Entries superseded by a shorter distance stay in the queue and are skipped here.
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            if (current.node() == to) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int distance = Math.addExact(current.distance(), next.distance());
                if (distance < distances[next.node()]) {
                    distances[next.node()] = distance;
                    open.add(new PathStep(next.node(), distance));
                }
            }
        }
        // An unreachable target yields Integer.MAX_VALUE; from equal to to yields 0.
        return Integer.MAX_VALUE;
    }

    private static int shortestPathLength(
        int count, List<CandidateEdge> tree, List<LoopEdge> loops, int from, int to) {
        // Same search, but over tree and loop candidate edges weighted by their candidate length
        // rather than routed length.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (CandidateEdge edge : tree) {
            addPathEdge(adjacency, edge);
        }
        for (LoopEdge loop : loops) {
            addPathEdge(adjacency, loop.edge());
        }
        int[] distances = new int[count];
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[from] = 0;
        PriorityQueue<PathStep> open = new PriorityQueue<>(
            Comparator.comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        open.add(new PathStep(from, 0));
        while (!open.isEmpty()) {
            PathStep current = open.remove();
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            if (current.node() == to) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int distance = current.distance() + next.distance();
                if (distance < distances[next.node()]) {
                    distances[next.node()] = distance;
                    open.add(new PathStep(next.node(), distance));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static void addPathEdge(List<List<PathStep>> adjacency, CandidateEdge edge) {
        adjacency.get(edge.left()).add(new PathStep(edge.right(), edge.length()));
        adjacency.get(edge.right()).add(new PathStep(edge.left(), edge.length()));
    }

    private static int length(RegionalSettlementPlan.Point left, RegionalSettlementPlan.Point right) {
        // Rounds the distance up and never returns less than 1, so coincident points still get a
        // positive length; 10.2 gives 11.
        return Math.max(1, (int) Math.ceil(left.distance(right)));
    }

    /**
     * Rounds up only for a non-negative value and positive divisor; ceilDiv(17, 16) is 2.
     */
    private static int ceilDiv(int value, int divisor) { return (value + divisor - 1) / divisor; }

    private static long pairKey(int left, int right) {
        // Left fills the high 32 bits and right the low 32; the mask stops a negative right from
        // sign-extending over left. pairKey(2, 5) is 0x0000000200000005.
        return ((long) left << 32) ^ (right & 0xFFFFFFFFL);
    }

    private static long tie(ZoneGrid input, RegionalSettlementPlan.Point point, int ordinal) {
        return tie(input, point.x(), point.z(), ordinal);
    }

    static long tie(ZoneGrid input, int x, int z, int ordinal) {
        // Seed, zone progression, ordinal and point are each spread by a multiplier before
        // xor-ing, so the same inputs always give the same tie value.
        return mix64(input.worldSeed() ^ input.zone().progressionIndex() * -7046029254386353131L
            ^ ordinal * -3335678366873096957L ^ pointSalt(x, z));
    }

    private static long pointSalt(RegionalSettlementPlan.Point point) {
        return pointSalt(point.x(), point.z());
    }

    private static long pointSalt(int x, int z) {
        return x * -7723592293110705685L ^ z * 3935559000370003845L;
    }

    private static long mix64(long value) {
        // Each xor-shift and each multiplication by an odd constant is invertible, so distinct
        // inputs stay distinct while their bits are spread.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private record PathStep(int node, int distance) {
    }

    public static final class PlanningException extends IllegalStateException {
        private final FailureCode code;
        private final int maximumUnservedDistanceBlocks;
        private final RegionalSettlementPlan.Point farthestUnservedPoint;
        private final long usableAreaBlocks;
        private final String detail;
        private final ExactNonTraderFailureEvidence exactNonTraderFailureEvidence;
        private final boolean completeOrdinaryAuthorityExhausted;
        private final boolean completeRequiredNonTraderAuthorityExhausted;

        private PlanningException(FailureCode code, int maximumUnservedDistanceBlocks, String detail) {
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail, null);
        }

        private PlanningException(FailureCode code, int maximumUnservedDistanceBlocks,
            String detail, ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail,
                exactNonTraderFailureEvidence);
        }

        private PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint,
                usableAreaBlocks, detail, null);
        }

        private PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail,
            ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint,
                usableAreaBlocks, detail, exactNonTraderFailureEvidence, false);
        }

        PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail,
            ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
            boolean completeOrdinaryAuthorityExhausted) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint,
                usableAreaBlocks, detail, exactNonTraderFailureEvidence,
                completeOrdinaryAuthorityExhausted, false);
        }

        PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail,
            ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
            boolean completeOrdinaryAuthorityExhausted,
            boolean completeRequiredNonTraderAuthorityExhausted) {
            // The message is the code name, a colon and the detail. Chained constructors default
            // the point to null, the area to -1, the evidence to null and both flags to false.
            super(Objects.requireNonNull(code, "failure code").name() + ": " + detail);
            this.code = code;
            this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
            this.farthestUnservedPoint = farthestUnservedPoint;
            this.usableAreaBlocks = usableAreaBlocks;
            this.detail = detail;
            this.exactNonTraderFailureEvidence = exactNonTraderFailureEvidence;
            this.completeOrdinaryAuthorityExhausted = completeOrdinaryAuthorityExhausted;
            this.completeRequiredNonTraderAuthorityExhausted =
                completeRequiredNonTraderAuthorityExhausted;
        }

        public FailureCode code() { return code; }
        public int maximumUnservedDistanceBlocks() { return maximumUnservedDistanceBlocks; }
        /**
         * Absent when the failure carried no point.
         */
        public Optional<RegionalSettlementPlan.Point> farthestUnservedPoint() {
            return Optional.ofNullable(farthestUnservedPoint);
        }
        public long usableAreaBlocks() { return usableAreaBlocks; }

        ExactNonTraderFailureEvidence exactNonTraderFailureEvidence() {
            return exactNonTraderFailureEvidence;
        }

        boolean completeOrdinaryAuthorityExhausted() {
            return completeOrdinaryAuthorityExhausted;
        }

        boolean completeRequiredNonTraderAuthorityExhausted() {
            return completeRequiredNonTraderAuthorityExhausted;
        }

        private PlanningException withCompleteOrdinaryAuthorityExhausted(boolean exhausted) {
            // Returns this when the flag already matches; otherwise a copy differing only in that
            // flag, so the other exhaustion flag and all evidence carry over.
            if (completeOrdinaryAuthorityExhausted == exhausted) {
                return this;
            }
            return new PlanningException(code, maximumUnservedDistanceBlocks,
                farthestUnservedPoint, usableAreaBlocks, detail, exactNonTraderFailureEvidence,
                exhausted, completeRequiredNonTraderAuthorityExhausted);
        }
    }

    /** Chosen regional locations together with the search evidence that produced them. */
    public record LocationSelection(List<RegionalSettlementPlan.Location> locations, long usableAreaBlocks,
            int maximumUnservedDistanceBlocks, int candidateCells, int usableConnectedCells,
            int exactLocalEnvelopeSealAttempts, int targetedLocalReplans, int exactEnvelopeDistanceChecks,
            int localPlanProposals, int acceptedLocalEnvelopeSeals, int rejectedExactLocationCandidates,
            int rejectedGatewayCandidates, int rejectedNativeEnvelopeCandidates) {
        public LocationSelection(List<RegionalSettlementPlan.Location> locations, long usableAreaBlocks,
                int maximumUnservedDistanceBlocks, int candidateCells, int usableConnectedCells) {
            // Leaves every search counter at zero, which the checks in the canonical constructor
            // accept.
            this(locations, usableAreaBlocks, maximumUnservedDistanceBlocks, candidateCells, usableConnectedCells,
                    0, 0, 0, 0, 0, 0, 0, 0);
        }

        public LocationSelection {
            // A null list becomes empty, and an empty list fails the check below.
            locations = locations == null ? List.of() : List.copyOf(locations);
            // Requires 1 to 15 locations, a distance of at most 1500 blocks, at most 8 targeted
            // replans, and no more replans than seal attempts.
            if (!(!locations.isEmpty() && locations.size() <= 15 && usableAreaBlocks >= 1L
                    && maximumUnservedDistanceBlocks >= 0 && maximumUnservedDistanceBlocks <= 1500
                    && candidateCells >= 1 && usableConnectedCells >= 1 && usableConnectedCells <= candidateCells
                    && exactLocalEnvelopeSealAttempts >= 0 && targetedLocalReplans >= 0 && targetedLocalReplans <= 8
                    && exactEnvelopeDistanceChecks >= 0 && exactLocalEnvelopeSealAttempts >= targetedLocalReplans
                    && localPlanProposals >= 0 && acceptedLocalEnvelopeSeals >= 0
                    && rejectedExactLocationCandidates >= 0 && rejectedGatewayCandidates >= 0
                    && rejectedNativeEnvelopeCandidates >= 0))
                throw new IllegalArgumentException("invalid regional location selection");
        }
    }

    public record ZoneGrid(long worldSeed, MacroZone zone, int gridStepBlocks, List<UsableCell> cells,
            RegionalSettlementPlan.Point preferredCapital) {
        public ZoneGrid {
            zone = Objects.requireNonNull(zone, "macro zone");
            preferredCapital = Objects.requireNonNull(preferredCapital, "preferred capital");
            if (gridStepBlocks < 16 || gridStepBlocks > 512)
                throw new IllegalArgumentException("analytical grid step must be in [16,512]");
            // Sorting by point makes cell order independent of input order. A null list becomes
            // empty and is rejected just below.
            cells = cells == null ? List.of()
                    : cells.stream().sorted(CELL_ORDER).toList();
            if (cells.isEmpty())
                throw new IllegalArgumentException("analytical grid is empty");
            HashSet<RegionalSettlementPlan.Point> unique = new HashSet<>();
            // Cells are identified by point alone. Two cells at one point are rejected even if
            // their other evidence differs.
            for (UsableCell cell : cells)
                if (!unique.add(cell.point()))
                    throw new IllegalArgumentException("duplicate analytical grid cell");
        }
    }

    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {
    }

    private record RoutingStampedPlacementAttempt(PlacementAttempt attempt,
            long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Revision zero is accepted. Only negative revisions are rejected.
            if (routingAuthorityRevision < 0L)
                throw new IllegalArgumentException("negative placement routing-authority revision");
        }
    }

    /**
     * Bounded no-good index for C3 route pairs. A scope is an unordered pair of
     * catalog template ordinals; each active scope holds an open-addressing
     * table of the two locations' packed anchor points. Every scope and table
     * growth is charged against a modelled byte budget.
     */
    static final class RoutePairNogoodIndex {
        /** Modelled bytes per table slot. */
        private static final long MODELED_SLOT_BYTES = 24L;
        private static final long MODELED_SCOPE_BYTES = 256L;
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final int INITIAL_SCOPE_CAPACITY = 4;

        private final String[] templateHashes;
        private final LongPairSet[] conflictsByScope;
        private final long maximumModeledBytes;
        private long retainedModeledBytes = MODELED_BASE_BYTES;
        private int activeScopes;
        private int size;

        RoutePairNogoodIndex(List<String> templateHashes, long maximumModeledBytes) {
            Objects.requireNonNull(templateHashes, "regional route template hashes");
            // 7 to 15 templates gives between 21 and 105 pair scopes.
            if (templateHashes.size() < 7 || templateHashes.size() > 15)
                throw new IllegalArgumentException("regional route pair-nogood index needs 7..15 catalog templates");
            // The budget must cover the base cost plus one scope at initial capacity: 2048 + 256 +
            // 4 * 24 = 2400 modelled bytes.
            if (maximumModeledBytes < MODELED_BASE_BYTES + MODELED_SCOPE_BYTES + INITIAL_SCOPE_CAPACITY
                    * MODELED_SLOT_BYTES)
                throw new IllegalArgumentException("regional route pair-nogood byte budget cannot hold one scope");
            // Ordinals index this array. The hash-taking add and allows overloads reject a hash
            // that differs from the one fixed here for that ordinal.
            this.templateHashes = templateHashes.toArray(String[]::new);
            for (int ordinal = 0; ordinal < this.templateHashes.length; ordinal++) {
                String template = this.templateHashes[ordinal];
                if (template == null || template.isBlank())
                    throw new IllegalArgumentException("regional route pair-nogood index needs frozen template hashes");
            }
            this.maximumModeledBytes = maximumModeledBytes;
            this.conflictsByScope = new LongPairSet[triangularScopeCount(
                    this.templateHashes.length)];
        }

        /** Default budget: eight mebibytes of modelled bytes. */
        RoutePairNogoodIndex(List<String> templateHashes) {
            // 8388608 bytes is 8 * 1024 * 1024.
            this(templateHashes, MAXIMUM_ROUTE_PAIR_NOGOOD_MODELED_BYTES);
        }

        /** Adds one undirected, anchor-exact route conflict; returns false if it was already known. */
        boolean add(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, String firstTemplateHash,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint, String secondTemplateHash) {
            requireFrozenTemplate(firstOrdinal, firstTemplateHash);
            requireFrozenTemplate(secondOrdinal, secondTemplateHash);
            return add(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
        }

        boolean add(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int low = Math.min(firstOrdinal, secondOrdinal);
            int high = Math.max(firstOrdinal, secondOrdinal);
            int scope = scopeIndex(low, high);
            LongPairSet conflicts = conflictsByScope[scope];
            // Keys are stored in ordinal order, so the conflict between ordinal A at p and ordinal
            // B at q is the same entry whichever argument order the caller uses.
            long firstKey = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long secondKey = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            // A conflict that is already known returns here, before any allocation is charged, so
            // repeats never use up budget.
            if (conflicts != null && conflicts.contains(firstKey, secondKey))
                return false;
            if (conflicts == null) {
                long allocationBytes = MODELED_SCOPE_BYTES
                        + INITIAL_SCOPE_CAPACITY * MODELED_SLOT_BYTES;
                // The budget is checked before anything changes, so an exceeded budget throws and
                // leaves the index exactly as it was.
                requireAllocation(allocationBytes, retainedModeledBytes + allocationBytes, activeScopes + 1);
                conflicts = new LongPairSet(INITIAL_SCOPE_CAPACITY);
                conflictsByScope[scope] = conflicts;
                retainedModeledBytes += allocationBytes;
                activeScopes++;
            } else if (conflicts.needsGrowth()) {
                int currentCapacity = conflicts.capacity();
                // Doubling a capacity that would overflow int throws instead of wrapping.
                int grownCapacity = Math.multiplyExact(currentCapacity, 2);
                // The peak holds the old and the new table at the same time.
                long growthBytes = (long) grownCapacity * MODELED_SLOT_BYTES;
                requireAllocation(growthBytes, retainedModeledBytes + growthBytes, activeScopes);
                conflicts.grow(grownCapacity);
                retainedModeledBytes = Math.addExact(
                        retainedModeledBytes,
                        ((long) grownCapacity - currentCapacity) * MODELED_SLOT_BYTES);
            }
            conflicts.add(firstKey, secondKey);
            // Counts distinct conflicts across all scopes, not active scopes.
            size++;
            return true;
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, String firstTemplateHash,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint, String secondTemplateHash) {
            requireFrozenTemplate(firstOrdinal, firstTemplateHash);
            requireFrozenTemplate(secondOrdinal, secondTemplateHash);
            return allows(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int low = Math.min(firstOrdinal, secondOrdinal);
            int high = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet conflicts = conflictsByScope[scopeIndex(low, high)];
            if (conflicts == null)
                return true;
            long firstKey = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long secondKey = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            return !conflicts.contains(firstKey, secondKey);
        }

        /** Check one pair while charging each key probe immediately. */
        boolean allowsPure(int firstOrdinal, int firstX, int firstZ, int secondOrdinal,
                int secondX, int secondZ, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "regional route pair work authority");
            // Same pair rules as requirePair, but the points arrive as raw coordinates, so there
            // is nothing to null-check.
            if (firstOrdinal == secondOrdinal)
                throw new IllegalArgumentException("regional route nogood needs two distinct location ordinals");
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
            int low = Math.min(firstOrdinal, secondOrdinal);
            int high = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet conflicts = conflictsByScope[scopeIndex(low, high)];
            if (conflicts == null)
                return true;
            // Only scopes that already hold conflicts are charged. A pair whose scope was never
            // used is allowed at no cost.
            work.reserve(1L, "pair_nogood_active_scope_probe");
            long firstKey = pointKey(firstOrdinal < secondOrdinal ? firstX : secondX,
                    firstOrdinal < secondOrdinal ? firstZ : secondZ);
            long secondKey = pointKey(firstOrdinal < secondOrdinal ? secondX : firstX,
                    firstOrdinal < secondOrdinal ? secondZ : firstZ);
            return !conflicts.contains(firstKey, secondKey, work);
        }

        int size() {
            return size;
        }

        int activeScopes() {
            return activeScopes;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static int pairSlotForTest(RegionalSettlementPlan.Point firstPoint,
                RegionalSettlementPlan.Point secondPoint, int capacity) {
            // Slot selection masks with capacity - 1, so the result is only meaningful for a power
            // of two.
            if (capacity < 2 || Integer.bitCount(capacity) != 1)
                throw new IllegalArgumentException("test route pair table capacity must be a power of two");
            return LongPairSet.slot(pointKey(Objects.requireNonNull(firstPoint, "test first point")),
                    pointKey(Objects.requireNonNull(secondPoint, "test second point")), capacity);
        }

        private void requirePair(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            if (firstOrdinal == secondOrdinal)
                throw new IllegalArgumentException("regional route nogood needs two distinct location ordinals");
            Objects.requireNonNull(firstPoint, "first route-nogood point");
            Objects.requireNonNull(secondPoint, "second route-nogood point");
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= templateHashes.length)
                throw new IllegalArgumentException("regional route pair-nogood ordinal is outside its catalog");
        }

        private void requireFrozenTemplate(int ordinal, String templateHash) {
            requireOrdinal(ordinal);
            if (!templateHashes[ordinal].equals(templateHash))
                throw new IllegalArgumentException("regional route pair-nogood scope changed its catalog template");
        }

        private void requireAllocation(long allocationBytes, long requestedPeakBytes,
                int requestedActiveScopes) {
            if (requestedPeakBytes > maximumModeledBytes)
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                        -1, "C3_ROUTE_PAIR_NOGOOD_PERFORMANCE_BLOCKER:entries=" + (size + 1L)
                        + ";active_scopes=" + activeScopes
                        + ";requested_active_scopes=" + requestedActiveScopes
                        + ";retained_bytes=" + retainedModeledBytes
                        + ";allocation_bytes=" + allocationBytes
                        + ";requested_peak_bytes=" + requestedPeakBytes
                        + ";budget_bytes=" + maximumModeledBytes);
        }

        // Index of the unordered pair (low < high) in an upper-triangular layout.
        private int scopeIndex(int low, int high) {
            int templateCount = templateHashes.length;
            // Maps each unordered pair with low < high onto 0..n(n-1)/2-1 without gaps. With seven
            // templates, (0,1) gives 0, (0,6) gives 5, (1,2) gives 1*12/2+0 = 6, and (5,6) gives
            // 5*8/2+0 = 20, the last of 21 scopes.
            return low * (2 * templateCount - low - 1) / 2
                    + high - low - 1;
        }

        private static int triangularScopeCount(int templateCount) {
            return templateCount * (templateCount - 1) / 2;
        }

        private static long pointKey(RegionalSettlementPlan.Point point) {
            return pointKey(point.x(), point.z());
        }

        // Packs x into the high and z into the low 32 bits.
        private static long pointKey(int x, int z) {
            // Without the mask, a negative z would sign-extend and overwrite x. For x = 1 and z =
            // -1 the key is 0x00000001_FFFFFFFF.
            return ((long) x << 32) | (z & 0xffff_ffffL);
        }

        /**
         * Growable open-addressing set of packed point-key pairs with linear
         * probing; the capacity is always a power of two.
         */
        private static final class LongPairSet {
            private long[] firstKeys;
            private long[] secondKeys;
            private byte[] states;
            private int size;

            private LongPairSet(int capacity) {
                this.firstKeys = new long[capacity];
                this.secondKeys = new long[capacity];
                this.states = new byte[capacity];
            }

            private boolean contains(long firstKey, long secondKey) {
                int slot = slot(firstKey, secondKey, firstKeys.length);
                while (states[slot] != 0) {
                    if (firstKeys[slot] == firstKey && secondKeys[slot] == secondKey)
                        return true;
                    // Linear probing wraps from the last slot to slot 0.
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
                return false;
            }

            private boolean contains(long firstKey, long secondKey, FineCspWorkCharger work) {
                int slot = slot(firstKey, secondKey, firstKeys.length);
                while (true) {
                    // Every inspected slot is charged, including the empty slot that ends the
                    // search. A miss at the home slot costs one unit, and each collision costs one
                    // more.
                    work.reserve(1L, "pair_nogood_hash_probe");
                    if (states[slot] == 0)
                        return false;
                    if (firstKeys[slot] == firstKey && secondKeys[slot] == secondKey)
                        return true;
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private void add(long firstKey, long secondKey) {
                int slot = slot(firstKey, secondKey, firstKeys.length);
                while (states[slot] != 0) {
                    if (firstKeys[slot] == firstKey && secondKeys[slot] == secondKey)
                        return;
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
                // Entries are never removed, so a nonzero state always means occupied and no
                // deletion markers are needed.
                states[slot] = 1;
                firstKeys[slot] = firstKey;
                secondKeys[slot] = secondKey;
                size++;
            }

            private boolean needsGrowth() {
                // Growth happens before an insert once the table is half full, so the table is
                // never more than half occupied. Every probe loop therefore reaches an empty slot
                // and ends. Capacity 4 holds two entries and grows to 8 before the third.
                return size >= firstKeys.length / 2;
            }

            private int capacity() {
                return firstKeys.length;
            }

            private void grow(int newCapacity) {
                long[] oldFirstKeys = firstKeys;
                long[] oldSecondKeys = secondKeys;
                byte[] oldStates = states;
                firstKeys = new long[newCapacity];
                secondKeys = new long[newCapacity];
                states = new byte[newCapacity];
                // The count starts again from zero because add counts each entry it moves into the
                // new table.
                size = 0;
                for (int slot = 0; slot < oldStates.length; slot++)
                    if (oldStates[slot] != 0)
                        add(oldFirstKeys[slot], oldSecondKeys[slot]);
            }

            private static int slot(long firstKey, long secondKey, int tableCapacity) {
                long mixed = mix64(firstKey ^ Long.rotateLeft(secondKey, 29));
                // The mask equals a modulo only because the capacity is a power of two. It also
                // clears the sign bit, so the slot is never negative.
                return (int) mixed & (tableCapacity - 1);
            }

        }
    }

    @FunctionalInterface
    interface FineReachabilityLabelSource {
        int label(int ordinal, int candidate, FineCspWorkCharger work);
    }

    static final class ReachabilityCutIndex {
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final long MODELED_ENTRY_BYTES = 256L;
        private static final long MODELED_POINT_SLOT_BYTES = 24L;
        private static final long MODELED_LABEL_SLOT_BYTES = 4L;
        private static final int INITIAL_POINT_CAPACITY = 4;
        private final long maximumModeledBytes;
        private PointPartitionMap partitions = new PointPartitionMap(INITIAL_POINT_CAPACITY);
        // Base index plus the initial point table and the initial label table.
        private long retainedModeledBytes = 2160L;
        private int retainedCuts;
        private int nextLabel = 1;
        private long checks;
        private long rejections;
        private long oversizeBypasses;

        ReachabilityCutIndex(long maximumModeledBytes) {
            // The budget must at least cover the starting modeled bytes.
            if (maximumModeledBytes < 2160L) {
                throw new IllegalArgumentException("regional reachability-cut byte budget cannot hold its base index");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        ReachabilityCutIndex() {
            // 8 MiB of modeled bytes.
            this(MAXIMUM_ROUTE_REACHABILITY_CUT_MODELED_BYTES);
        }

        boolean add(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int oldLabel = partitions.get(witness.pointKeyAt(0));
            int alreadyRetained = 0;
            for (int index = 0; index < witness.pointCount(); index++) {
                int label = partitions.get(witness.pointKeyAt(index));
                if (label != oldLabel) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_NONLAMINAR_AUTHORITY:old_label=" + oldLabel
                                    + ";mixed_label=" + label + ";point_index=" + index
                                    + ";retained_cuts=" + retainedCuts);
                }
                if (label != 0) {
                    alreadyRetained++;
                }
            }
            int oldLabelSize = oldLabel == 0 ? 0 : partitions.labelSize(oldLabel);
            if (oldLabel != 0) {
                // A tracked label count below the witness count means the label table disagrees
                // with the point table. This is treated as corrupt state, not as a bypass.
                if (oldLabelSize < alreadyRetained) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_LABEL_COUNT_AUTHORITY:label=" + oldLabel
                                    + ";tracked=" + oldLabelSize + ";witness=" + alreadyRetained
                                    + ";retained_cuts=" + retainedCuts);
                }
                // All witness points share oldLabel here, so alreadyRetained is either 0 or the
                // full point count. Equality means the witness is exactly the existing cut, so
                // nothing is refined and no counter changes.
                if (oldLabelSize == alreadyRetained) {
                    return false;
                }
            }
            if (nextLabel <= 0 || nextLabel == Integer.MAX_VALUE) {
                oversizeBypasses = incrementSaturated(oversizeBypasses);
                return false;
            }
            // Points under label 0 are absent from the map, and points under a nonzero label are
            // already present. Duplicate points in a new witness only overstate the size, which is
            // harmless.
            int novelPoints = oldLabel == 0 ? witness.pointCount() : 0;
            int requiredSize;
            try {
                requiredSize = Math.addExact(partitions.size(), novelPoints);
            } catch (ArithmeticException ignored) {
                oversizeBypasses = incrementSaturated(oversizeBypasses);
                return false;
            }
            int requiredCapacity = partitions.capacity();
            // Keeps the point table at most half full, which is what lets probe loops always reach
            // an empty slot. Example: size 2, capacity 4, three novel points gives required size
            // 5, so capacity goes 4 to 8 to 16. Capacity stops at 2^30.
            while (requiredSize > requiredCapacity / 2) {
                if (requiredCapacity > 536870912) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                requiredCapacity *= 2;
            }
            int requiredLabelCapacity = partitions.labelCapacity();
            // Labels index labelSizes directly, so the label capacity must exceed nextLabel.
            // Example: nextLabel 4 with capacity 4 grows it to 8.
            while (nextLabel >= requiredLabelCapacity) {
                if (requiredLabelCapacity > 536870912) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                requiredLabelCapacity *= 2;
            }
            // Modeled bytes after commit. Example: the first cut with point capacity 16 and label
            // capacity 4 gives 2048 + 384 + 16 + 256 = 2704.
            long retainedAfterCommit = Math.addExact(MODELED_BASE_BYTES, Math.addExact(
                    Math.addExact(requiredCapacity * MODELED_POINT_SLOT_BYTES,
                            requiredLabelCapacity * MODELED_LABEL_SLOT_BYTES),
                    (retainedCuts + 1L) * MODELED_ENTRY_BYTES));
            long requestedPeak = retainedAfterCommit;
            boolean pointGrowth = requiredCapacity != partitions.capacity();
            boolean labelGrowth = requiredLabelCapacity != partitions.labelCapacity();
            // While rehashing, the old and new tables coexist, so the peak is the current retained
            // bytes plus the new tables plus one entry. For the example above that is 2160 + 384 +
            // 16 + 256 = 2816.
            if (pointGrowth) {
                requestedPeak = Math.addExact(retainedModeledBytes, Math.addExact(
                        Math.addExact(requiredCapacity * MODELED_POINT_SLOT_BYTES,
                                requiredLabelCapacity * MODELED_LABEL_SLOT_BYTES),
                        MODELED_ENTRY_BYTES));
            } else if (labelGrowth) {
                requestedPeak = Math.addExact(retainedModeledBytes, Math.addExact(
                        requiredLabelCapacity * MODELED_LABEL_SLOT_BYTES, MODELED_ENTRY_BYTES));
            }
            // Every bypass is decided before any mutation, so a false return leaves the index
            // exactly as it was.
            if (requestedPeak > maximumModeledBytes) {
                oversizeBypasses = incrementSaturated(oversizeBypasses);
                return false;
            }
            PointPartitionMap prepared;
            if (pointGrowth) {
                prepared = partitions.grown(requiredCapacity, requiredLabelCapacity);
            } else {
                if (labelGrowth) {
                    partitions.growLabels(requiredLabelCapacity);
                }
                prepared = partitions;
            }
            int label = nextLabel;
            // The witness points move to the fresh label and the old label keeps the remainder.
            // This relies on the witness being a strict subset of the old cut, which the checks
            // above establish.
            for (int index = 0; index < witness.pointCount(); index++) {
                prepared.put(witness.pointKeyAt(index), label);
            }
            prepared.setLabelSize(label, witness.pointCount());
            if (oldLabel != 0) {
                prepared.setLabelSize(oldLabel, oldLabelSize - witness.pointCount());
            }
            partitions = prepared;
            nextLabel++;
            retainedCuts++;
            // Drops the transient rehash peak; only the post-commit model is retained.
            retainedModeledBytes = retainedAfterCommit;
            return true;
        }

        boolean separates(RegionalSettlementPlan.Point firstOutwardPort,
                          RegionalSettlementPlan.Point secondOutwardPort) {
            Objects.requireNonNull(firstOutwardPort, "first regional outward port");
            Objects.requireNonNull(secondOutwardPort, "second regional outward port");
            return separates(firstOutwardPort.x(), firstOutwardPort.z(),
                    secondOutwardPort.x(), secondOutwardPort.z());
        }

        boolean separates(int firstOutwardPortX, int firstOutwardPortZ,
                          int secondOutwardPortX, int secondOutwardPortZ) {
            return separates(RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                            firstOutwardPortX, firstOutwardPortZ),
                    RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                            secondOutwardPortX, secondOutwardPortZ));
        }

        boolean separates(long firstOutwardPortKey, long secondOutwardPortKey) {
            checks = incrementSaturated(checks);
            if (separatesPure(firstOutwardPortKey, secondOutwardPortKey)) {
                rejections = incrementSaturated(rejections);
                return true;
            }
            return false;
        }

        boolean separatesPure(long firstOutwardPortKey, long secondOutwardPortKey) {
            // Absent keys read as label 0. Two uncovered ports are therefore never separated, but
            // a covered port and an uncovered one always are.
            return partitions.get(firstOutwardPortKey) != partitions.get(secondOutwardPortKey);
        }

        /**
         * Like {@link #separatesPure(long, long)}, but charges every hash probe to the work
         * authority. Without retained cuts no two ports are separated.
         */
        boolean separatesPure(long firstOutwardPortKey, long secondOutwardPortKey,
                              FineCspWorkCharger work) {
            Objects.requireNonNull(work, "regional reachability-cut work authority");
            // With no cuts, no probe runs and nothing is charged.
            if (retainedCuts == 0) {
                return false;
            }
            return labelPure(firstOutwardPortKey, work) != labelPure(secondOutwardPortKey, work);
        }

        /**
         * Return the cut label of one outward port. Zero means no retained cut covers the port.
         */
        int labelPure(long outwardPortKey, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "regional reachability-cut work authority");
            if (retainedCuts == 0) {
                return 0;
            }
            return partitions.get(outwardPortKey, work);
        }

        /**
         * Standalone estimate for one witness: an entry plus a half-load point table plus 16
         * bytes. Example: 5 points need capacity 16, giving 256 + 384 + 16 = 656.
         */
        static long modeledWeight(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int capacity = INITIAL_POINT_CAPACITY;
            while (witness.pointCount() > capacity / 2) {
                capacity *= 2;
            }
            return Math.addExact(MODELED_ENTRY_BYTES, Math.addExact(capacity * MODELED_POINT_SLOT_BYTES, 16L));
        }

        int size() {
            return retainedCuts;
        }

        /**
         * Matches size(). It is 0 before the first retained cut, and FineReachabilityLabelMemo
         * rejects generation 0.
         */
        int generation() {
            return retainedCuts;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long checks() {
            return checks;
        }

        long rejections() {
            return rejections;
        }

        long oversizeBypasses() {
            return oversizeBypasses;
        }

        /**
         * Counters stop at Long.MAX_VALUE instead of wrapping negative.
         */
        private static long incrementSaturated(long value) {
            return value == Long.MAX_VALUE ? value : value + 1L;
        }

        /**
         * Open-addressing map from a canonical point key to the label of the most recent
         * retained cut holding that point, with a point count per label.
         */
        private static final class PointPartitionMap {
            private final long[] keys;
            private final int[] labels;
            private final byte[] states;
            /**
             * Four label slots, matching the initial label table counted in the starting 2160
             * bytes.
             */
            private int[] labelSizes = new int[4];
            private int size;

            private PointPartitionMap(int capacity) {
                if (capacity < 4 || Integer.bitCount(capacity) != 1) {
                    throw new IllegalArgumentException("regional point-cut table capacity must be a power of two");
                }
                keys = new long[capacity];
                labels = new int[capacity];
                states = new byte[capacity];
            }

            private int get(long key) {
                // Entries are never removed and the table stays at most half full, so probing from
                // the home slot ends at the key or at an empty slot. The mask wraps the index:
                // (slot + 1) & (length - 1).
                for (int slot = slot(key, keys.length); states[slot] != 0; slot = slot + 1 & (keys.length - 1)) {
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                }
                return 0;
            }

            /**
             * Same probe as {@link #get(long)}, charging one work unit per probed slot.
             */
            private int get(long key, FineCspWorkCharger work) {
                int slot = slot(key, keys.length);
                while (true) {
                    // Charged before the slot is read, so a lookup that stops at its first slot
                    // still costs one unit.
                    work.reserve(1L, "reachability_cut_hash_probe");
                    if (states[slot] == 0) {
                        return 0;
                    }
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                    slot = slot + 1 & (keys.length - 1);
                }
            }

            private void put(long key, int label) {
                int slot = slot(key, keys.length);
                while (states[slot] != 0) {
                    if (keys[slot] == key) {
                        // An existing key only takes the new label; size counts distinct keys.
                        labels[slot] = label;
                        return;
                    }
                    slot = slot + 1 & (keys.length - 1);
                }
                states[slot] = 1;
                keys[slot] = key;
                labels[slot] = label;
                size++;
            }

            private int labelSize(int label) {
                return label < labelSizes.length ? labelSizes[label] : 0;
            }

            private void setLabelSize(int label, int labelSize) {
                if (label < 0 || label >= labelSizes.length || labelSize < 0) {
                    throw new IllegalArgumentException("invalid regional point-partition label size");
                }
                labelSizes[label] = labelSize;
            }

            /**
             * An equal capacity is accepted and copies nothing.
             */
            private void growLabels(int capacity) {
                if (capacity < labelSizes.length || Integer.bitCount(capacity) != 1) {
                    throw new IllegalArgumentException("regional label table capacity must be a growing power of two");
                }
                if (capacity != labelSizes.length) {
                    labelSizes = Arrays.copyOf(labelSizes, capacity);
                }
            }

            private PointPartitionMap grown(int capacity, int labelCapacity) {
                PointPartitionMap grown = new PointPartitionMap(capacity);
                // The label table is grown first so the copy of the old label sizes fits.
                grown.growLabels(labelCapacity);
                System.arraycopy(labelSizes, 0, grown.labelSizes, 0, labelSizes.length);
                for (int slot = 0; slot < states.length; slot++) {
                    if (states[slot] != 0) {
                        grown.put(keys[slot], labels[slot]);
                    }
                }
                return grown;
            }

            private int size() {
                return size;
            }

            private int capacity() {
                return keys.length;
            }

            private int labelCapacity() {
                return labelSizes.length;
            }

            /**
             * Masking requires a power-of-two capacity, which the constructor enforces.
             */
            private static int slot(long key, int capacity) {
                return (int) DynamicRegionalPlanner.mix64(key) & (capacity - 1);
            }
        }
    }

    /**
     * Per-generation table of reachability labels for every ordinal and candidate pair. The
     * table stays disabled when it would exceed its modeled byte budget.
     */
    static final class FineReachabilityLabelMemo {
        private static final long MODELED_BASE_BYTES = 256L;
        private static final int MISS = -1;
        private final int ordinalCount;
        private final int candidateCount;
        private final int entryCount;
        private final long retainedModeledBytes;
        private int[] entries;
        private int preparedGeneration;

        FineReachabilityLabelMemo(int ordinalCount, int candidateCount, long maximumModeledBytes) {
            if (ordinalCount < 1 || candidateCount < 1 || maximumModeledBytes < 1L) {
                throw new IllegalArgumentException("invalid C3 fine reachability-label memo authority");
            }
            this.ordinalCount = ordinalCount;
            this.candidateCount = candidateCount;
            int requestedEntries;
            long requestedBytes;
            // An overflowing entry or byte count is treated as over budget, which disables the
            // memo instead of failing.
            try {
                requestedEntries = Math.multiplyExact(ordinalCount, candidateCount);
                requestedBytes = Math.addExact(MODELED_BASE_BYTES,
                        FinePrimaryDistanceCache.primitiveArrayBytes(requestedEntries, Integer.BYTES));
            } catch (ArithmeticException overflow) {
                requestedEntries = 0;
                requestedBytes = Long.MAX_VALUE;
            }
            // A disabled memo models only its base bytes and never allocates.
            if (requestedBytes > maximumModeledBytes) {
                entryCount = 0;
                retainedModeledBytes = MODELED_BASE_BYTES;
            } else {
                entryCount = requestedEntries;
                retainedModeledBytes = requestedBytes;
            }
        }

        /**
         * Fill the table once per generation, charging allocation and every entry to the work
         * authority. Returns whether lookups are authoritative afterwards.
         */
        boolean materialize(int generation, FineCspWorkCharger work, FineReachabilityLabelSource source) {
            requireGeneration(generation);
            Objects.requireNonNull(work, "C3 fine reachability-label work authority");
            Objects.requireNonNull(source, "C3 fine reachability-label source");
            // A disabled memo charges nothing and never calls the source.
            if (entryCount == 0) {
                return false;
            }
            // The same generation is never refilled or charged again.
            if (preparedGeneration == generation) {
                return true;
            }
            // The array is allocated and charged once, then reused across generations.
            int[] active = entries;
            if (active == null) {
                work.reserve(entryCount, "reachability_label_materialization_allocation");
                active = new int[entryCount];
            }
            // Cleared before filling, so if the source or work charge throws midway, find reports
            // MISS rather than a partly filled table. Generations are at least 1, so 0 never
            // matches.
            preparedGeneration = 0;
            for (int ordinal = 0; ordinal < ordinalCount; ordinal++) {
                for (int candidate = 0; candidate < candidateCount; candidate++) {
                    work.reserve(1L, "reachability_label_materialization_entry");
                    active[index(ordinal, candidate)] = source.label(ordinal, candidate, work);
                }
            }
            entries = active;
            preparedGeneration = generation;
            return true;
        }

        int find(int generation, int ordinal, int candidate) {
            requireGeneration(generation);
            requireLookup(ordinal, candidate);
            // MISS until the table is materialized for this exact generation.
            return entries == null || preparedGeneration != generation
                    ? MISS
                    : entries[index(ordinal, candidate)];
        }

        /**
         * A negative required label, a missing entry or a matching label all count as retained.
         */
        boolean retainsComponentOrUnknown(int generation, int ordinal, int candidate,
                                          int requiredLabel) {
            if (requiredLabel < 0) {
                return true;
            }
            int label = find(generation, ordinal, candidate);
            // Only a known label that differs from the required one excludes a candidate; MISS or
            // any negative label keeps it.
            return label < 0 || label == requiredLabel;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        boolean cacheable() {
            return entryCount != 0;
        }

        boolean allocated() {
            return entries != null;
        }

        int preparedGeneration() {
            return preparedGeneration;
        }

        private int index(int ordinal, int candidate) {
            // Always in range once requireLookup or the materialize loops bound the arguments; the
            // exact arithmetic only guards the int product.
            return Math.addExact(Math.multiplyExact(ordinal, candidateCount), candidate);
        }

        private void requireGeneration(int generation) {
            if (generation < 1) {
                throw new IllegalArgumentException("C3 fine reachability-label generation must be positive");
            }
        }

        private void requireLookup(int ordinal, int candidate) {
            if (ordinal < 0 || ordinal >= ordinalCount
                    || candidate < 0 || candidate >= candidateCount) {
                throw new IllegalArgumentException("C3 fine reachability-label lookup escaped its authority");
            }
        }
    }

    enum ExactPlacementFailureReason {
        NONE("none"),
        ENVELOPE_SEPARATION("envelope_separation"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION_UNSUITABLE("exact_location_unsuitable"),
        DRY_CORE_SURFACE_FLUID("dry_core_surface_fluid"),
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO("ocean_biome_in_envelope_or_halo"),
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO("rejected_large_water_in_envelope_or_halo"),
        OUTSIDE_REQUIRED_MACRO_ZONE("outside_required_macro_zone"),
        FOREIGN_STRUCTURE_PROTECTION("foreign_structure_protection"),
        LAYOUT_ENVELOPE_HASH_MISMATCH("layout_envelope_hash_mismatch"),
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL("unsupported_local_bridge_channel"),
        GATEWAY_OUTWARD_PORT_NOT_ROUTABLE("gateway_outward_port_not_routable"),
        FLEET_TRADER_ENVELOPE_GAP("fleet_trader_envelope_gap"),
        WORLD_COORDINATE_OVERFLOW("world_coordinate_overflow"),
        DENSITY_CAP("density_cap"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureReason(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }

        static ExactPlacementFailureReason fromSealFailure(
                GeneratorNativeRegionalGridFactory.LocalEnvelopeSealFailure failure) {
            // The switch has no default, so every seal failure constant must be mapped here.
            return switch (Objects.requireNonNull(failure, "local-envelope seal failure")) {
                case NONE -> NONE;
                case OUTSIDE_REQUIRED_MACRO_ZONE -> OUTSIDE_REQUIRED_MACRO_ZONE;
                case FOREIGN_STRUCTURE_PROTECTION -> FOREIGN_STRUCTURE_PROTECTION;
                case LAYOUT_ENVELOPE_HASH_MISMATCH -> LAYOUT_ENVELOPE_HASH_MISMATCH;
                case DRY_CORE_SURFACE_FLUID -> DRY_CORE_SURFACE_FLUID;
                case OCEAN_BIOME_IN_ENVELOPE_OR_HALO -> OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
                case REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO -> REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
                case UNSUPPORTED_LOCAL_BRIDGE_CHANNEL -> UNSUPPORTED_LOCAL_BRIDGE_CHANNEL;
            };
        }
    }

    record PlacementAttempt(C3Placement placement, String failure,
                            ExactPlacementFailureStage failureStage,
                            ExactPlacementFailureReason failureReason) {
        PlacementAttempt {
            // Null checks run first so failure.equals cannot throw.
            failure = Objects.requireNonNull(failure, "placement failure");
            failureStage = Objects.requireNonNull(failureStage, "placement failure stage");
            failureReason = Objects.requireNonNull(failureReason, "placement failure reason");
            boolean accepted = placement != null;
            // Acceptance must agree with all three failure fields: failure text "none", stage NONE
            // and reason NONE together, or none of them.
            if (accepted != failure.equals("none")
                    || accepted != (failureStage == ExactPlacementFailureStage.NONE)
                    || accepted != (failureReason == ExactPlacementFailureReason.NONE)) {
                throw new IllegalArgumentException("inconsistent exact placement attempt");
            }
        }

        static PlacementAttempt accepted(C3Placement placement) {
            return new PlacementAttempt(Objects.requireNonNull(placement, "accepted C3 placement"),
                    "none", ExactPlacementFailureStage.NONE, ExactPlacementFailureReason.NONE);
        }

        /**
         * A failure text of "none" is rejected by the record constructor.
         */
        static PlacementAttempt rejected(String failure) {
            return rejected(ExactPlacementFailureStage.UNKNOWN,
                    ExactPlacementFailureReason.UNKNOWN, failure);
        }

        static PlacementAttempt rejected(ExactPlacementFailureStage stage,
                                         ExactPlacementFailureReason reason,
                                         String failure) {
            // A null stage or reason passes this check and then fails the null checks below.
            if (stage == ExactPlacementFailureStage.NONE
                    || reason == ExactPlacementFailureReason.NONE) {
                throw new IllegalArgumentException("rejected placement needs a failure stage and reason");
            }
            return new PlacementAttempt(null, Objects.requireNonNull(failure, "failure"),
                    Objects.requireNonNull(stage, "failure stage"),
                    Objects.requireNonNull(reason, "failure reason"));
        }

        PlacementAttempt withFailureContext(String contextualFailure) {
            if (placement != null) {
                throw new IllegalStateException("accepted placement cannot acquire rejection context");
            }
            // Keeps the stage and reason and replaces only the failure text; valid for rejections
            // only.
            return rejected(failureStage, failureReason, contextualFailure);
        }
    }

record ExactFailureWitness(
        long combination,
        int rank,
        int ordinal,
        RegionalSettlementPlan.Point anchor,
        String templateHash,
        ExactPlacementFailureStage stage,
        ExactPlacementFailureReason reason) {
    ExactFailureWitness {
        // -1 is allowed for rank and ordinal, and means "none" in detail(). A trader failure has
        // no rank, and a failure without evidence has neither.
        if (combination < 0L || rank < -1 || ordinal < -1) {
            throw new IllegalArgumentException("invalid exact failure witness index");
        }
        // Null or blank hashes become "unknown", so detail() always prints a value.
        templateHash = templateHash == null || templateHash.isBlank() ? "unknown" : templateHash;
        Objects.requireNonNull(stage, "exact failure witness stage");
        Objects.requireNonNull(reason, "exact failure witness reason");
        // A witness records a failure, so the NONE stage or reason is rejected.
        if (stage == ExactPlacementFailureStage.NONE || reason == ExactPlacementFailureReason.NONE) {
            throw new IllegalArgumentException("exact failure witness cannot be successful");
        }
    }

    /**
     * Copies the witness with every other field unchanged; only the combination number is
     * replaced.
     */
    ExactFailureWitness withCombination(long exactCombination) {
        return new ExactFailureWitness(
                exactCombination,
                rank,
                ordinal,
                anchor,
                templateHash,
                stage,
                reason);
    }

    String detail() {
        // Combination 0 is printed as "none". Combinations handed out by the trader accumulator
        // start at 1, so 0 is never one of them.
        return "combination=" + (combination == 0L ? "none" : combination)
                + ",rank=" + (rank < 0 ? "none" : rank)
                + ",ordinal=" + (ordinal < 0 ? "none" : ordinal)
                + ",anchor=" + (anchor == null ? "none" : anchor.x() + "," + anchor.z())
                + ",template_hash=" + templateHash
                + ",stage=" + stage.serializedName()
                + ",reason=" + reason.serializedName();
    }
}

/**
 * Frozen candidate-scan evidence for one non-trader settlement slot: how many
 * domain candidates were filtered spatially or attempted exactly, per-stage and
 * per-reason failure histograms, and the first recorded failure.
 */
static final class ExactNonTraderFailureEvidence {
    private static final ExactPlacementFailureStage[] STAGES = ExactPlacementFailureStage.values();
    private static final ExactPlacementFailureReason[] REASONS = ExactPlacementFailureReason.values();

    private final int ordinal;
    private final int domainCandidates;
    private final int spatiallyFilteredCandidates;
    private final int exactAttempts;
    private final long[] stageCounts;
    private final long[] reasonCounts;
    private final ExactFailureWitness firstCanonicalFailure;

    private ExactNonTraderFailureEvidence(
            int ordinal,
            int domainCandidates,
            int spatiallyFilteredCandidates,
            int exactAttempts,
            long[] stageCounts,
            long[] reasonCounts,
            ExactFailureWitness firstCanonicalFailure) {
        this.ordinal = ordinal;
        this.domainCandidates = domainCandidates;
        this.spatiallyFilteredCandidates = spatiallyFilteredCandidates;
        this.exactAttempts = exactAttempts;
        // The arrays are cloned so that later changes to the accumulator's counters do not alter
        // frozen evidence.
        this.stageCounts = stageCounts.clone();
        this.reasonCounts = reasonCounts.clone();
        this.firstCanonicalFailure = Objects.requireNonNull(
                firstCanonicalFailure,
                "first canonical exact-nontrader failure");
        // Every domain candidate must be counted exactly once, either as spatially filtered or as
        // an exact attempt. With 10 candidates, 7 filtered and 3 attempted pass; 7 and 2 throw.
        // Math.addExact throws on overflow instead of wrapping to a value that might happen to
        // match.
        if (ordinal < 0
                || domainCandidates < 1
                || spatiallyFilteredCandidates < 0
                || exactAttempts < 0
                || Math.addExact(spatiallyFilteredCandidates, exactAttempts)
                        != domainCandidates
                || this.stageCounts.length != STAGES.length
                || this.reasonCounts.length != REASONS.length
                || this.stageCounts[ExactPlacementFailureStage.NONE.ordinal()] != 0L
                || this.reasonCounts[ExactPlacementFailureReason.NONE.ordinal()] != 0L) {
            throw new IllegalArgumentException("invalid exact-nontrader failure evidence");
        }
    }

    int ordinal() {
        return ordinal;
    }

    int domainCandidates() {
        return domainCandidates;
    }

    int spatiallyFilteredCandidates() {
        return spatiallyFilteredCandidates;
    }

    int exactAttempts() {
        return exactAttempts;
    }

    long stageCount(ExactPlacementFailureStage stage) {
        return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
    }

    long reasonCount(ExactPlacementFailureReason reason) {
        return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
    }

    ExactFailureWitness firstCanonicalFailure() {
        return firstCanonicalFailure;
    }

    String detail() {
        return "ordinal=" + ordinal
                + ",domain=" + domainCandidates
                + ",spatial_filtered=" + spatiallyFilteredCandidates
                + ",exact_attempts=" + exactAttempts
                + ",stage_counts=" + stageHistogram(stageCounts)
                + ",reason_counts=" + reasonHistogram(reasonCounts)
                + ",first={" + firstCanonicalFailure.detail() + "}";
    }

    /**
     * Zero buckets are skipped and the others are joined with '|', for example
     * "spatial_filter:3|gateway:1". An all-zero histogram prints "none".
     */
    private static String stageHistogram(long[] counts) {
        StringBuilder detail = new StringBuilder();
        for (ExactPlacementFailureStage stage : STAGES) {
            long count = counts[stage.ordinal()];
            if (count == 0L) {
                continue;
            }
            if (!detail.isEmpty()) {
                detail.append('|');
            }
            detail.append(stage.serializedName()).append(':').append(count);
        }
        return detail.isEmpty() ? "none" : detail.toString();
    }

    private static String reasonHistogram(long[] counts) {
        StringBuilder detail = new StringBuilder();
        for (ExactPlacementFailureReason reason : REASONS) {
            long count = counts[reason.ordinal()];
            if (count == 0L) {
                continue;
            }
            if (!detail.isEmpty()) {
                detail.append('|');
            }
            detail.append(reason.serializedName()).append(':').append(count);
        }
        return detail.isEmpty() ? "none" : detail.toString();
    }
}

static final class ExactNonTraderFailureAccumulator {
    private final int ordinal;
    private final int domainCandidates;
    private final String templateHash;
    private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
    private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];

    private int spatiallyFilteredCandidates;
    private int exactAttempts;
    private ExactFailureWitness firstSpatialFailure;
    private ExactFailureWitness firstExactFailure;

    ExactNonTraderFailureAccumulator(int ordinal, int domainCandidates, String templateHash) {
        if (ordinal < 0 || domainCandidates < 1) {
            throw new IllegalArgumentException(
                    "exact-nontrader diagnostics need a non-empty candidate domain");
        }
        this.ordinal = ordinal;
        this.domainCandidates = domainCandidates;
        this.templateHash = templateHash == null || templateHash.isBlank()
                ? "unknown"
                : templateHash;
    }

    /**
     * A spatial conflict always counts as SPATIAL_FILTER / ENVELOPE_SEPARATION, and only the first
     * one becomes a witness. Its combination is 0 because no trader combination is known at this
     * level.
     */
    void recordSpatialConflict(int rank, RegionalSettlementPlan.Point anchor) {
        validateRank(rank);
        spatiallyFilteredCandidates = Math.incrementExact(spatiallyFilteredCandidates);
        increment(
                stageCounts,
                ExactPlacementFailureStage.SPATIAL_FILTER.ordinal());
        increment(
                reasonCounts,
                ExactPlacementFailureReason.ENVELOPE_SEPARATION.ordinal());
        // The null check on anchor runs only for the first conflict; later calls are counted
        // without it.
        if (firstSpatialFailure == null) {
            firstSpatialFailure = new ExactFailureWitness(
                    0L,
                    rank,
                    ordinal,
                    Objects.requireNonNull(anchor, "spatial candidate"),
                    templateHash,
                    ExactPlacementFailureStage.SPATIAL_FILTER,
                    ExactPlacementFailureReason.ENVELOPE_SEPARATION);
        }
    }

    void recordExactFailure(
            int rank,
            RegionalSettlementPlan.Point anchor,
            PlacementAttempt attempt) {
        validateRank(rank);
        Objects.requireNonNull(anchor, "exact candidate");
        Objects.requireNonNull(attempt, "exact placement attempt");
        // Only a failed attempt may be recorded. The first one recorded becomes the witness,
        // whatever its rank.
        if (attempt.placement() != null) {
            throw new IllegalArgumentException("successful placement is not failure evidence");
        }
        exactAttempts = Math.incrementExact(exactAttempts);
        increment(stageCounts, attempt.failureStage().ordinal());
        increment(reasonCounts, attempt.failureReason().ordinal());
        if (firstExactFailure == null) {
            firstExactFailure = new ExactFailureWitness(
                    0L,
                    rank,
                    ordinal,
                    anchor,
                    templateHash,
                    attempt.failureStage(),
                    attempt.failureReason());
        }
    }

    /**
     * freeze() is valid only after every candidate in the domain has been recorded. If nothing was
     * recorded it throws NullPointerException; if the counts do not add up to domainCandidates,
     * the evidence constructor throws.
     */
    ExactNonTraderFailureEvidence freeze() {
        // An exact failure takes precedence over a spatial one as the reported witness.
        ExactFailureWitness first = firstExactFailure != null
                ? firstExactFailure
                : firstSpatialFailure;
        return new ExactNonTraderFailureEvidence(
                ordinal,
                domainCandidates,
                spatiallyFilteredCandidates,
                exactAttempts,
                stageCounts,
                reasonCounts,
                Objects.requireNonNull(first, "exhausted nontrader scan has no evidence"));
    }

    private void validateRank(int rank) {
        // Rank must index into the candidate domain, in the range [0, domainCandidates).
        if (rank < 0 || rank >= domainCandidates) {
            throw new IllegalArgumentException(
                    "exact-nontrader failure rank escaped its candidate domain");
        }
    }
}

/**
 * Aggregate evidence for an exact trader-combination domain.  Every rejected
 * combination is counted either as a trader placement failure or as a
 * non-trader prefix failure, and the first recorded failure is kept as the
 * witness.
 */
static final class ExactTraderCombinationFailureAccumulator {
    private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
    private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];

    private long combinationsRejected;
    private long traderPlacementFailures;
    private long nonTraderPrefixFailures;
    private long otherFailures;
    private ExactFailureWitness firstCanonicalFailure;

    void recordTraderPlacementFailure(
            int ordinal,
            RegionalSettlementPlan.Point anchor,
            String templateHash,
            PlacementAttempt attempt) {
        Objects.requireNonNull(anchor, "trader failure anchor");
        Objects.requireNonNull(attempt, "trader placement failure");
        if (attempt.placement() != null) {
            throw new IllegalArgumentException("accepted trader is not failure evidence");
        }
        long combination = nextRejectedCombination();
        traderPlacementFailures = Math.incrementExact(traderPlacementFailures);
        increment(stageCounts, attempt.failureStage().ordinal());
        increment(reasonCounts, attempt.failureReason().ordinal());
        // A trader failure has no nontrader rank, so the witness stores -1.
        if (firstCanonicalFailure == null) {
            firstCanonicalFailure = new ExactFailureWitness(
                    combination,
                    -1,
                    ordinal,
                    anchor,
                    templateHash,
                    attempt.failureStage(),
                    attempt.failureReason());
        }
    }

    void recordNonTraderPrefixFailure(PlanningException failure) {
        Objects.requireNonNull(failure, "nontrader prefix failure");
        recordNonTraderPrefixFailure(
                failure.exactNonTraderFailureEvidence(),
                failure.code());
    }

    void recordNonTraderPrefixFailure(
            ExactNonTraderFailureEvidence evidence,
            FailureCode failureCode) {
        Objects.requireNonNull(failureCode, "nontrader prefix failure code");
        long combination = nextRejectedCombination();
        nonTraderPrefixFailures = Math.incrementExact(nonTraderPrefixFailures);
        // Without per-candidate evidence, the code can only classify the failure. A density-cap
        // failure maps to COVERAGE/DENSITY_CAP and anything else to UNKNOWN/UNKNOWN. These
        // failures are also counted in otherFailures, which is a subset of
        // nonTraderPrefixFailures.
        if (evidence == null) {
            ExactPlacementFailureStage stage = failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT
                    ? ExactPlacementFailureStage.COVERAGE
                    : ExactPlacementFailureStage.UNKNOWN;
            ExactPlacementFailureReason reason = failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT
                    ? ExactPlacementFailureReason.DENSITY_CAP
                    : ExactPlacementFailureReason.UNKNOWN;
            increment(stageCounts, stage.ordinal());
            increment(reasonCounts, reason.ordinal());
            otherFailures = Math.incrementExact(otherFailures);
            if (firstCanonicalFailure == null) {
                firstCanonicalFailure = new ExactFailureWitness(
                        combination,
                        -1,
                        -1,
                        null,
                        "unknown",
                        stage,
                        reason);
            }
            return;
        }
        // A merged evidence adds counts for all of its candidates. The stage and reason histograms
        // can therefore sum to more than combinationsRejected; one combination may carry many
        // candidate failures.
        mergeStageCounts(stageCounts, evidence);
        mergeReasonCounts(reasonCounts, evidence);
        if (firstCanonicalFailure == null) {
            // The nontrader witness has combination 0. It is renumbered here so it points to the
            // trader combination that was rejected.
            firstCanonicalFailure = evidence.firstCanonicalFailure()
                    .withCombination(combination);
        }
    }

    long combinationsRejected() {
        return combinationsRejected;
    }

    long traderPlacementFailures() {
        return traderPlacementFailures;
    }

    long nonTraderPrefixFailures() {
        return nonTraderPrefixFailures;
    }

    long stageCount(ExactPlacementFailureStage stage) {
        return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
    }

    long reasonCount(ExactPlacementFailureReason reason) {
        return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
    }

    ExactFailureWitness firstCanonicalFailure() {
        return firstCanonicalFailure;
    }

    /**
     * Every recorded failure, of either kind, uses exactly one combination number. Equality
     * therefore means every checked combination has a recorded rejection; a negative count is
     * never accounted for.
     */
    boolean accountsFor(long exactCheckedCombinations) {
        return exactCheckedCombinations >= 0L
                && combinationsRejected == exactCheckedCombinations;
    }

    String detail() {
        return "combinations_rejected=" + combinationsRejected
                + ",trader_placement_failures=" + traderPlacementFailures
                + ",nontrader_prefix_failures=" + nonTraderPrefixFailures
                + ",other_failures=" + otherFailures
                + ",stage_counts=" + ExactNonTraderFailureEvidence.stageHistogram(stageCounts)
                + ",reason_counts=" + ExactNonTraderFailureEvidence.reasonHistogram(reasonCounts)
                + ",first={"
                + (firstCanonicalFailure == null ? "none" : firstCanonicalFailure.detail())
                + "}";
    }

    /**
     * Combination numbers start at 1 because the counter is incremented before it is returned.
     * That keeps 0 free to mean "none" in ExactFailureWitness.detail().
     */
    private long nextRejectedCombination() {
        combinationsRejected = Math.incrementExact(combinationsRejected);
        return combinationsRejected;
    }
}

    private static void increment(long[] counts, int index) {
        // incrementExact makes a counter overflow throw instead of silently wrapping to a negative
        // count.
        counts[index] = Math.incrementExact(counts[index]);
    }

    private static void mergeStageCounts(long[] target, ExactNonTraderFailureEvidence source) {
        // Guards against a target array sized for a different enum than the one being iterated.
        if (target.length != ExactPlacementFailureStage.values().length) {
            throw new IllegalArgumentException("failure-stage histogram shape changed");
        }
        for (ExactPlacementFailureStage stage : ExactPlacementFailureStage.values()) {
            target[stage.ordinal()] = Math.addExact(target[stage.ordinal()], source.stageCount(stage));
        }
    }

    private static void mergeReasonCounts(long[] target, ExactNonTraderFailureEvidence source) {
        if (target.length != ExactPlacementFailureReason.values().length) {
            throw new IllegalArgumentException("failure-reason histogram shape changed");
        }
        for (ExactPlacementFailureReason reason : ExactPlacementFailureReason.values()) {
            target[reason.ordinal()] = Math.addExact(target[reason.ordinal()], source.reasonCount(reason));
        }
    }

    /**
     * Bounded fine-placement memo: an open-addressing table with linear probing,
     * keyed by non-zero longs, that stores each placement attempt together with
     * the routing-authority revision it was stamped with.  A hard entry cap keeps
     * the table at most half full.
     */
    static final class FinePlacementCache {
        private final long[] keys;
        private final PlacementAttempt[] attempts;
        private final long[] routingAuthorityRevisions;
        private final int maximumEntries;
        private int size;

        FinePlacementCache(int capacity) {
            // The default cap is half the capacity; for example, capacity 1024 allows 512 entries.
            this(capacity, capacity / 2);
        }

        /**
         * Zero marks an empty slot, so keys must be non-zero. Capacity must be a power of two so
         * that masking with capacity - 1 stands in for modulo: capacity 8 masks with 7. Capping
         * entries at capacity / 2 leaves at least one empty slot, which every probe loop needs in
         * order to stop.
         */
        FinePlacementCache(int capacity, int maximumEntries) {
            if (capacity < 2 || Integer.bitCount(capacity) != 1
                    || maximumEntries < 1 || maximumEntries > capacity / 2) {
                throw new IllegalArgumentException(
                        "fine placement cache needs a power-of-two table at <=0.5 load");
            }
            keys = new long[capacity];
            attempts = new PlacementAttempt[capacity];
            routingAuthorityRevisions = new long[capacity];
            this.maximumEntries = maximumEntries;
        }

        /**
         * Returns null for an absent key, whereas routingAuthorityRevision() and restamp() throw.
         */
        PlacementAttempt get(long key) {
            requireKey(key);
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return attempts[slot];
                }
            }
            return null;
        }

        void put(long key, PlacementAttempt attempt) {
            // An entry stored without a revision is stamped with revision 0.
            put(key, attempt, 0L);
        }

        void put(long key, PlacementAttempt attempt, long routingAuthorityRevision) {
            requireKey(key);
            requireRevision(routingAuthorityRevision);
            int slot = slot(key);
            // Entries are never removed one at a time (only clear() empties the table), so a probe
            // chain is never broken and a key is either on its chain or absent.
            while (keys[slot] != 0L && keys[slot] != key) {
                slot = (slot + 1) & (keys.length - 1);
            }
            // Only a new key counts against the cap; overwriting a key already present always
            // succeeds, even when the table is full.
            if (keys[slot] == 0L) {
                if (size >= maximumEntries) {
                    throw new IllegalStateException(
                            "C3 fine placement memo exceeded its exact-evaluation authority");
                }
                keys[slot] = key;
                size++;
            }
            attempts[slot] = Objects.requireNonNull(attempt, "fine placement attempt");
            routingAuthorityRevisions[slot] = routingAuthorityRevision;
        }

        long routingAuthorityRevision(long key) {
            requireKey(key);
            for (int slot = slot(key);
                    keys[slot] != 0L;
                    slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return routingAuthorityRevisions[slot];
                }
            }
            throw new IllegalArgumentException("fine placement cache revision key is absent");
        }

        void restamp(long key, long routingAuthorityRevision) {
            requireRevision(routingAuthorityRevision);
            // No requireKey() check here: a zero key never matches a stored key, so it reaches an
            // empty slot and throws the "absent" exception.
            for (int slot = slot(key);
                    keys[slot] != 0L;
                    slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    routingAuthorityRevisions[slot] = routingAuthorityRevision;
                    return;
                }
            }
            throw new IllegalArgumentException("fine placement cache restamp key is absent");
        }

        void clear() {
            // All three arrays are reset so no attempt object outlives the clear and no old
            // revision remains on a reused slot.
            Arrays.fill(keys, 0L);
            Arrays.fill(attempts, null);
            Arrays.fill(routingAuthorityRevisions, 0L);
            size = 0;
        }

        int slot(long key) {
            // The key is mixed and masked to pick its starting slot, which then needs only the low
            // bits.
            return ((int) mix64(key)) & (keys.length - 1);
        }

        int capacity() {
            return keys.length;
        }

        int size() {
            return size;
        }

        private static void requireKey(long key) {
            if (key == 0L) {
                throw new IllegalArgumentException("fine placement cache key must be non-zero");
            }
        }

        private static void requireRevision(long routingAuthorityRevision) {
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException(
                        "fine placement cache routing-authority revision is negative");
            }
        }
    }

    enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /**
     * Decides what to do with a memo entry stamped under an older or equal
     * routing-authority revision.  Rejections and entries stamped with the
     * current revision are reused directly; an accepted entry from an older
     * revision is restamped if the current authority still allows it and
     * rejected otherwise.
     */
    static RoutingAuthorityCacheDecision routingAuthorityCacheDecision(
            boolean accepted,
            long stampedRevision,
            long currentRevision,
            BooleanSupplier currentAuthorityAllowsValue) {
        // Revisions may only stay the same or grow; a stamp newer than the current revision is an
        // error, not a cache miss.
        if (stampedRevision < 0L || currentRevision < stampedRevision) {
            throw new IllegalArgumentException(
                    "routing-authority cache revisions must be monotone");
        }
        Objects.requireNonNull(
                currentAuthorityAllowsValue,
                "routing-authority value recheck");
        // The supplier is evaluated only for an accepted entry from an older revision; rejections
        // and current-revision entries never run the recheck.
        if (!accepted || stampedRevision == currentRevision) {
            return RoutingAuthorityCacheDecision.REUSE;
        }
        return currentAuthorityAllowsValue.getAsBoolean()
                ? RoutingAuthorityCacheDecision.RESTAMP
                : RoutingAuthorityCacheDecision.REJECT;
    }

    /**
     * Memoizes minimum-gap decisions keyed by the ordered template pair, the required gap and the
     * relative translation between the two anchors, in a four-way set-associative table.
     */
    static final class TranslationRelativeSeparationCache {
        /**
         * This is the fixed overhead in the byte model. It is also the smallest budget accepted.
         */
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        /**
         * Both states are nonzero because 0 marks an empty slot.
         */
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;

        private final int capacity;
        private final int setMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private Table table;
        private long hits;
        private long misses;
        private long evictions;
        private long pureHits;
        private long pureMisses;
        private int occupiedEntries;
        private int logicalExactDistanceChecks;
        private int computedExactDistanceChecks;
        TranslationRelativeSeparationCache(int capacity) {
            this(capacity, Long.MAX_VALUE);
        }

        TranslationRelativeSeparationCache(int capacity, long maximumModeledBytes) {
            int sets = capacity / WAYS;
            // Sets must be a power of two so that masking the hash picks a set. For example, 64
            // gives 16 sets and mask 15, while 48 gives 12 sets and is rejected.
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException("translation-relative separation capacity must be four times a power of two");
            }
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException("translation-relative separation byte budget is too small");
            }
            this.capacity = capacity;
            this.setMask = sets - 1;
            this.modeledBytes = modeledBytes(capacity);
            this.maximumModeledBytes = maximumModeledBytes;
            // The budget is checked against the full modeled table before any table exists.
            if (modeledBytes > maximumModeledBytes) {
                throw new IllegalArgumentException("translation-relative separation table exceeds its modeled byte budget");
            }
        }

        boolean separatedAtLeast(
                int firstTemplateOrdinal,
                LocalPlaceEnvelope firstEnvelope,
                RegionalSettlementPlan.Point firstPoint,
                int secondTemplateOrdinal,
                LocalPlaceEnvelope secondEnvelope,
                RegionalSettlementPlan.Point secondPoint,
                int minimumBlocks) {
            Objects.requireNonNull(firstEnvelope, "first local-place envelope");
            Objects.requireNonNull(firstPoint, "first local-place anchor");
            Objects.requireNonNull(secondEnvelope, "second local-place envelope");
            Objects.requireNonNull(secondPoint, "second local-place anchor");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }

            int pairKey = templatePairKey(firstTemplateOrdinal, secondTemplateOrdinal);

            // Rejects anchors whose translated bounds would overflow int coordinates.
            validatePlacedBounds(firstEnvelope.bounds(), firstPoint);
            validatePlacedBounds(secondEnvelope.bounds(), secondPoint);
            boolean provenByBounds = boundsHaveMinimumGap(
                    firstEnvelope.bounds(), firstPoint,
                    secondEnvelope.bounds(), secondPoint,
                    minimumBlocks);
            if (!provenByBounds) {
                // Counts every check that needs exact geometry, whether or not the cache answers it.
                logicalExactDistanceChecks++;
            }

            /*
             * The key uses the ordered relative translation, so swapping the two places
             * yields a different key.
             */
            long deltaX = (long) secondPoint.x() - firstPoint.x();
            long deltaZ = (long) secondPoint.z() - firstPoint.z();
            Table active = table();
            // The cache key omits the envelopes, so within one table each template pair must keep
            // the same two envelope instances. Otherwise a cached answer could belong to different
            // geometry.
            active.registerEnvelopePair(pairKey, firstEnvelope, secondEnvelope);
            // The mask is non-negative, so the set index stays within 0 to sets − 1 whatever the
            // hash's sign.
            int set = (int) relativeKeyHash(pairKey, minimumBlocks, deltaX, deltaZ) & setMask;
            int firstSlot = set * WAYS;
            int emptySlot = -1;
            for (int way = 0; way < WAYS; way++) {
                int slot = firstSlot + way;
                byte state = active.states[slot];
                // Occupied slots hold 1 or 2, so the zero-filled array of a new table reads as
                // empty.
                if (state == 0) {
                    if (emptySlot < 0) {
                        emptySlot = slot;
                    }
                    continue;
                }
                if (active.pairKeys[slot] == pairKey
                        && active.minimumBlocks[slot] == minimumBlocks
                        && active.deltaX[slot] == deltaX
                        && active.deltaZ[slot] == deltaZ) {
                    hits++;
                    return state == SEPARATED_TRUE;
                }
            }

            misses++;
            var placedFirst = firstEnvelope.at(firstPoint.x(), firstPoint.z());
            var placedSecond = secondEnvelope.at(secondPoint.x(), secondPoint.z());
            boolean separated;
            // Unlike the pure variant, this one still caches results proven by the bounds.
            if (provenByBounds) {
                // The gap between the bounds alone already proves the separation.
                separated = true;
            } else {
                computedExactDistanceChecks++;
                separated = placedFirst.hasMinimumGap(placedSecond, minimumBlocks);
            }
            // The first empty way in the set is filled before anything is evicted. occupiedEntries
            // only grows and never exceeds capacity.
            int targetSlot = emptySlot;
            if (targetSlot < 0) {
                // Set is full: evict round-robin.
                int victimWay = active.nextVictim[set] & (WAYS - 1);
                active.nextVictim[set] = (byte) ((victimWay + 1) & (WAYS - 1));
                targetSlot = firstSlot + victimWay;
                evictions++;
            } else {
                occupiedEntries++;
            }
            active.pairKeys[targetSlot] = pairKey;
            active.minimumBlocks[targetSlot] = minimumBlocks;
            active.deltaX[targetSlot] = deltaX;
            active.deltaZ[targetSlot] = deltaZ;
            active.states[targetSlot] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        /**
         * Variant taking raw anchor coordinates that charges its work and counts its own hits and
         * misses; a gap proven by the bounds alone bypasses the cache.
         */
        boolean separatedAtLeastPure(
                int firstTemplateOrdinal,
                LocalPlaceEnvelope firstEnvelope,
                int firstX,
                int firstZ,
                int secondTemplateOrdinal,
                LocalPlaceEnvelope secondEnvelope,
                int secondX,
                int secondZ,
                int minimumBlocks,
                FineCspWorkCharger work,
                String workPhase) {
            Objects.requireNonNull(firstEnvelope, "first local-place envelope");
            Objects.requireNonNull(secondEnvelope, "second local-place envelope");
            Objects.requireNonNull(work, "fine separation work authority");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            if (workPhase == null || workPhase.isBlank()) {
                throw new IllegalArgumentException("fine separation work phase is blank");
            }
            int pairKey = templatePairKey(firstTemplateOrdinal, secondTemplateOrdinal);
            validatePlacedBounds(firstEnvelope.bounds(), firstX, firstZ);
            validatePlacedBounds(secondEnvelope.bounds(), secondX, secondZ);
            // One unit is charged before the bounds test and one more before the lookup. A
            // bounds-proven answer costs 1 unit, a cache lookup 2, and a miss adds whatever
            // hasMinimumGapAt charges.
            work.reserve(1L, workPhase);
            // Bounds-proven answers return before the table is touched. They change no counter and
            // do not allocate the table.
            if (boundsHaveMinimumGap(firstEnvelope.bounds(), firstX, firstZ,
                    secondEnvelope.bounds(), secondX, secondZ, minimumBlocks)) {
                return true;
            }

            long deltaX = (long) secondX - firstX;
            long deltaZ = (long) secondZ - firstZ;
            Table active = table();
            active.registerEnvelopePair(pairKey, firstEnvelope, secondEnvelope);
            work.reserve(1L, workPhase);
            int set = (int) relativeKeyHash(pairKey, minimumBlocks, deltaX, deltaZ) & setMask;
            int firstSlot = set * WAYS;
            int emptySlot = -1;
            for (int way = 0; way < WAYS; way++) {
                int slot = firstSlot + way;
                byte state = active.states[slot];
                if (state == 0) {
                    if (emptySlot < 0) {
                        emptySlot = slot;
                    }
                    continue;
                }
                if (active.pairKeys[slot] == pairKey
                        && active.minimumBlocks[slot] == minimumBlocks
                        && active.deltaX[slot] == deltaX
                        && active.deltaZ[slot] == deltaZ) {
                    pureHits++;
                    return state == SEPARATED_TRUE;
                }
            }

            pureMisses++;
            boolean separated = firstEnvelope.hasMinimumGapAt(
                    firstX, firstZ, secondEnvelope, secondX, secondZ,
                    minimumBlocks, work, workPhase);
            int targetSlot = emptySlot;
            if (targetSlot < 0) {
                int victimWay = active.nextVictim[set] & (WAYS - 1);
                active.nextVictim[set] = (byte) ((victimWay + 1) & (WAYS - 1));
                targetSlot = firstSlot + victimWay;
                evictions++;
            } else {
                occupiedEntries++;
            }
            active.pairKeys[targetSlot] = pairKey;
            active.minimumBlocks[targetSlot] = minimumBlocks;
            active.deltaX[targetSlot] = deltaX;
            active.deltaZ[targetSlot] = deltaZ;
            active.states[targetSlot] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        int capacity() {
            return capacity;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long evictions() {
            return evictions;
        }

        long pureHits() {
            return pureHits;
        }

        long pureMisses() {
            return pureMisses;
        }

        int exactDistanceChecks() {
            return logicalExactDistanceChecks;
        }

        int computedExactDistanceChecks() {
            return computedExactDistanceChecks;
        }

        /**
         * The table is allocated lazily on the first query that reaches the cache, and it is kept
         * afterwards.
         */
        private Table table() {
            if (table == null) {
                table = new Table(capacity, capacity / WAYS);
            }
            return table;
        }

        /**
         * Keys run from 0 to 224 and depend on order. For example, (2, 7) gives 37 and (7, 2)
         * gives 107.
         */
        private static int templatePairKey(int firstOrdinal, int secondOrdinal) {
            // Number of templates in the C3 catalog.
            int count = 15;
            if (firstOrdinal < 0 || firstOrdinal >= count || secondOrdinal < 0 || secondOrdinal >= count) {
                throw new IllegalArgumentException("translation-relative separation ordinal is outside the C3 catalog");
            }
            return firstOrdinal * count + secondOrdinal;
        }

        private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, RegionalSettlementPlan.Point point) {
            validatePlacedBounds(bounds, point.x(), point.z());
        }

        /**
         * Each sum is discarded. Math.addExact throws ArithmeticException if any translated corner
         * overflows int.
         */
        private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, int x, int z) {
            Math.addExact(bounds.minX(), x);
            Math.addExact(bounds.minZ(), z);
            Math.addExact(bounds.maxX(), x);
            Math.addExact(bounds.maxZ(), z);
        }

        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first,
                RegionalSettlementPlan.Point firstPoint,
                LocalPlaceEnvelope.Bounds second,
                RegionalSettlementPlan.Point secondPoint,
                int minimumBlocks) {
            // A zero gap is always satisfied, even by overlapping places.
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance((long) first.minX() + firstPoint.x(), (long) first.maxX() + firstPoint.x(),
                    (long) second.minX() + secondPoint.x(), (long) second.maxX() + secondPoint.x());
            long dz = intervalDistance((long) first.minZ() + firstPoint.z(), (long) first.maxZ() + firstPoint.z(),
                    (long) second.minZ() + secondPoint.z(), (long) second.maxZ() + secondPoint.z());
            // If one axis alone reaches the minimum, the Euclidean gap between the boxes does too.
            if (dx >= minimumBlocks || dz >= minimumBlocks) {
                return true;
            }
            // This checks dx² + dz² ≥ minimum² without a square root. For minimum 5, dx 3 and dz 4
            // it gives 9 ≥ 25 − 16, which is true. Both gaps are below minimum here, so every
            // square fits in a long.
            long thresholdSquared = (long) minimumBlocks * minimumBlocks;
            long dzSquared = dz * dz;
            return dx * dx >= thresholdSquared - dzSquared;
        }

        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first, int firstX, int firstZ,
                LocalPlaceEnvelope.Bounds second, int secondX, int secondZ,
                int minimumBlocks) {
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance((long) first.minX() + firstX, (long) first.maxX() + firstX,
                    (long) second.minX() + secondX, (long) second.maxX() + secondX);
            long dz = intervalDistance((long) first.minZ() + firstZ, (long) first.maxZ() + firstZ,
                    (long) second.minZ() + secondZ, (long) second.maxZ() + secondZ);
            if (dx >= minimumBlocks || dz >= minimumBlocks) {
                return true;
            }
            long thresholdSquared = (long) minimumBlocks * minimumBlocks;
            long dzSquared = dz * dz;
            return dx * dx >= thresholdSquared - dzSquared;
        }

        /**
         * This mirrors Table's layout. It counts two int arrays (pairKeys, minimumBlocks), two
         * long arrays (deltaX, deltaZ), the state bytes, one victim byte per set, and the two
         * 225-entry envelope arrays sized at Long.BYTES per element. Exact arithmetic throws
         * instead of wrapping.
         */
        static long modeledBytes(int capacity) {
            int sets = capacity / WAYS;
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException("translation-relative separation capacity must be four times a power of two");
            }
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(sets, Byte.BYTES));
            int pairScopes = Math.multiplyExact(15, 15);
            return Math.addExact(bytes,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(pairScopes, Long.BYTES)));
        }

        /**
         * Gap between two closed coordinate intervals; overlapping intervals have a gap of zero.
         */
        private static long intervalDistance(long firstMinimum, long firstMaximum, long secondMinimum, long secondMaximum) {
            // The intervals are closed, so touching intervals such as [0, 4] and [4, 6] give 0.
            // [0, 4] and [7, 9] give 3.
            if (firstMaximum < secondMinimum) {
                return secondMinimum - firstMaximum;
            }
            return secondMaximum < firstMinimum ? firstMinimum - secondMaximum : 0L;
        }

        /**
         * This mixes every key component into all bits, because only the low bits survive the set
         * mask.
         */
        private static long relativeKeyHash(int pairKey, int minimumBlocks, long deltaX, long deltaZ) {
            long value = deltaX * 0x9E3779B97F4A7C15L;
            value ^= Long.rotateLeft(deltaZ * 0xD1B54A32D192ED03L, 27);
            value ^= pairKey * 0x94D049BB133111EBL;
            value ^= minimumBlocks * 0x369DEA0F31A53F85L;
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            return value ^ (value >>> 31);
        }

        private static final class Table {
            private final int[] pairKeys;
            private final int[] minimumBlocks;
            private final long[] deltaX;
            private final long[] deltaZ;
            private final byte[] states;
            private final byte[] nextVictim;
            // One slot per ordered pair of the 15 catalog templates.
            private final LocalPlaceEnvelope[] firstEnvelopeByPair = new LocalPlaceEnvelope[225];
            private final LocalPlaceEnvelope[] secondEnvelopeByPair = new LocalPlaceEnvelope[firstEnvelopeByPair.length];

            private Table(int capacity, int sets) {
                this.pairKeys = new int[capacity];
                this.minimumBlocks = new int[capacity];
                this.deltaX = new long[capacity];
                this.deltaZ = new long[capacity];
                this.states = new byte[capacity];
                this.nextVictim = new byte[sets];
            }

            private void registerEnvelopePair(
                    int pairKey,
                    LocalPlaceEnvelope first,
                    LocalPlaceEnvelope second) {
                LocalPlaceEnvelope registeredFirst = firstEnvelopeByPair[pairKey];
                if (registeredFirst == null) {
                    firstEnvelopeByPair[pairKey] = first;
                    secondEnvelopeByPair[pairKey] = second;
                    return;
                }
                // This compares instances by identity, not with equals. An equal but distinct
                // envelope for the same pair is rejected.
                if (registeredFirst != first || secondEnvelopeByPair[pairKey] != second) {
                    throw new IllegalArgumentException(
                            "translation-relative cache template pair changed within one context");
                }
            }
        }
    }

    /**
     * Exact geometry-separation stencil for one frozen template set.
     *
     * <p>The stencil is keyed by catalog ordinal pair. A pair result is cached on
     * the 16-block lattice only when the relative offset of both placements lies
     * on that lattice; off-lattice or out-of-window offsets, and pairs whose
     * stencil cannot be allocated within the byte budget, fall back to the exact
     * envelope check and are not retained.
     */
    static final class FineTranslationSeparationStencil {
        private static final int STEP_BLOCKS = 16;
        /**
         * UNPREPARED is 0 so that a freshly allocated state array starts with every pair
         * unprepared.
         */
        private static final byte UNPREPARED = 0;
        private static final byte READY = 1;
        private static final byte EXACT_FALLBACK = 2;
        private static final long MODELED_BASE_BYTES = 2048L;

        private final LocalPlaceEnvelope[] envelopes;
        private final int ordinalCount;
        private final long maximumModeledBytes;
        private final long[][] knownWords;
        private final long[][] separatedWords;
        private final int[] minimumDeltaXUnits;
        private final int[] minimumDeltaZUnits;
        private final int[] widths;
        private final int[] heights;
        private final int[] minimumGaps;
        private final byte[] states;
        private long retainedModeledBytes;

        FineTranslationSeparationStencil(LocalPlaceEnvelope[] envelopes, long maximumModeledBytes) {
            if (envelopes == null || envelopes.length < 1
                    || envelopes.length > 15) {
                throw new IllegalArgumentException("invalid C3 fine geometry-stencil template authority");
            }
            // The array is copied so that later changes to the caller's array cannot move an
            // ordinal onto another envelope.
            this.envelopes = Arrays.copyOf(envelopes, envelopes.length);
            for (LocalPlaceEnvelope envelope : this.envelopes) {
                Objects.requireNonNull(envelope, "C3 fine geometry-stencil envelope");
            }
            this.ordinalCount = envelopes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            // Every ordered ordinal pair, including a template paired with itself, gets a slot.
            int pairCount = Math.multiplyExact(ordinalCount, ordinalCount);
            long metadata = modeledMetadataBytes(ordinalCount);
            // The budget must at least cover the fixed arrays. Retained bytes start at that
            // metadata cost, so pair bitsets can only use the remainder.
            if (maximumModeledBytes < metadata) {
                throw new IllegalArgumentException("C3 fine geometry-stencil byte budget cannot hold metadata");
            }
            this.knownWords = new long[pairCount][];
            this.separatedWords = new long[pairCount][];
            this.minimumDeltaXUnits = new int[pairCount];
            this.minimumDeltaZUnits = new int[pairCount];
            this.widths = new int[pairCount];
            this.heights = new int[pairCount];
            this.minimumGaps = new int[pairCount];
            this.states = new byte[pairCount];
            this.retainedModeledBytes = metadata;
        }

        boolean separatedAtLeastPure(int firstOrdinal, LocalPlaceEnvelope first, int firstX, int firstZ,
                int secondOrdinal, LocalPlaceEnvelope second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work, String workPhase) {
            Objects.requireNonNull(work, "fine geometry-stencil work authority");
            if (workPhase == null || workPhase.isBlank()) {
                throw new IllegalArgumentException("fine geometry-stencil work phase is blank");
            }
            requirePair(firstOrdinal, first, secondOrdinal, second);
            if (minimumGap < 0) {
                throw new IllegalArgumentException("fine geometry-stencil minimum gap is negative");
            }
            TranslationRelativeSeparationCache.validatePlacedBounds(first.bounds(), firstX, firstZ);
            TranslationRelativeSeparationCache.validatePlacedBounds(second.bounds(), secondX, secondZ);
            // Charge one probe even when a zero gap or the bounds check answers early.
            work.reserve(1L, "geometry_stencil_probe");
            // A zero gap counts as separated without any geometry test.
            if (minimumGap == 0) {
                return true;
            }
            // When the bounds alone already keep the gap, no pair state is prepared.
            if (TranslationRelativeSeparationCache.boundsHaveMinimumGap(first.bounds(), firstX, firstZ,
                    second.bounds(), secondX, secondZ, minimumGap)) {
                return true;
            }

            long deltaX = (long) secondX - firstX;
            long deltaZ = (long) secondZ - firstZ;
            // Only offsets on the 16-block lattice map to a stencil bit. Any other offset goes
            // straight to the exact envelope check and is not retained.
            if (Math.floorMod(deltaX, STEP_BLOCKS) != 0L || Math.floorMod(deltaZ, STEP_BLOCKS) != 0L) {
                return exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            }

            int pair = pairIndex(firstOrdinal, secondOrdinal);
            if (!preparePair(pair, first, second, minimumGap, work, workPhase)) {
                return exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            }
            // A pair keeps the gap it was prepared with. Querying a READY pair with another gap is
            // rejected rather than answered from bits computed for the old gap.
            if (minimumGaps[pair] != minimumGap) {
                throw new IllegalArgumentException("C3 fine geometry-stencil pair changed its minimum gap");
            }
            long deltaXUnit = deltaX / STEP_BLOCKS;
            long deltaZUnit = deltaZ / STEP_BLOCKS;
            long relativeX = deltaXUnit - minimumDeltaXUnits[pair];
            long relativeZ = deltaZUnit - minimumDeltaZUnits[pair];
            // Lattice offsets outside the prepared window have no bit and are answered by the
            // exact check.
            if (relativeX < 0L || relativeX >= widths[pair] || relativeZ < 0L || relativeZ >= heights[pair]) {
                return exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            }

            // Bits are laid out row-major over the window, Z by width plus X. A 5 by 5 window has
            // 25 entries, which fit into one 64-bit word.
            int bit = Math.toIntExact(Math.addExact(
                    Math.multiplyExact(relativeZ, widths[pair]), relativeX));
            int word = bit >>> 6;
            long mask = 1L << (bit & 63);
            // A set known bit means the separated bit is authoritative. A set separated bit
            // without its known bit never occurs, because both are written together below.
            if ((knownWords[pair][word] & mask) != 0L) {
                return (separatedWords[pair][word] & mask) != 0L;
            }
            // Only offsets evaluated here are memoised. Each lattice offset pays for the exact
            // check once per prepared pair.
            boolean separated = exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            if (separated) {
                separatedWords[pair][word] |= mask;
            }
            knownWords[pair][word] |= mask;
            return separated;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int preparedPairs() {
            int prepared = 0;
            for (byte state : states) {
                if (state == READY) {
                    prepared++;
                }
            }
            return prepared;
        }

        private boolean preparePair(int pair, LocalPlaceEnvelope first, LocalPlaceEnvelope second,
                int minimumGap, FineCspWorkCharger work, String workPhase) {
            byte state = states[pair];
            if (state == READY) {
                return true;
            }
            if (state == EXACT_FALLBACK) {
                return false;
            }

            LocalPlaceEnvelope.Bounds firstBounds = first.bounds();
            LocalPlaceEnvelope.Bounds secondBounds = second.bounds();
            int minimumXUnit;
            int minimumZUnit;
            int width;
            int height;
            int words;
            long allocationBytes;
            try {
                // The window covers every offset of second relative to first at which the two
                // bounds come within minimumGap of each other. Both ends are exclusive. Long
                // arithmetic with exact operations turns any overflow into the EXACT_FALLBACK
                // state below rather than producing a wrapped window.
                long exclusiveMinimumX = Math.subtractExact(
                        Math.subtractExact((long) firstBounds.minX(), (long) secondBounds.maxX()), minimumGap);
                long exclusiveMaximumX = Math.addExact(
                        Math.subtractExact((long) firstBounds.maxX(), (long) secondBounds.minX()), minimumGap);
                long exclusiveMinimumZ = Math.subtractExact(
                        Math.subtractExact((long) firstBounds.minZ(), (long) secondBounds.maxZ()), minimumGap);
                long exclusiveMaximumZ = Math.addExact(
                        Math.subtractExact((long) firstBounds.maxZ(), (long) secondBounds.minZ()), minimumGap);
                // The first unit strictly above the exclusive minimum is the smallest cacheable
                // offset. For example, an exclusive minimum of -40 gives floorDiv(-40, 16) + 1 =
                // -2, which is -32 blocks, and an exclusive maximum of 40 gives floorDiv(39, 16) =
                // 2. The window is then 5 units wide.
                minimumXUnit = Math.toIntExact(Math.floorDiv(exclusiveMinimumX, STEP_BLOCKS) + 1L);
                int maximumXUnit = Math.toIntExact(Math.floorDiv(exclusiveMaximumX - 1L, STEP_BLOCKS));
                minimumZUnit = Math.toIntExact(Math.floorDiv(exclusiveMinimumZ, STEP_BLOCKS) + 1L);
                int maximumZUnit = Math.toIntExact(Math.floorDiv(exclusiveMaximumZ - 1L, STEP_BLOCKS));
                width = Math.addExact(Math.subtractExact(maximumXUnit, minimumXUnit), 1);
                height = Math.addExact(Math.subtractExact(maximumZUnit, minimumZUnit), 1);
                int entries = Math.multiplyExact(width, height);
                // Rounds up to whole 64-bit words, so ceil(entries / 64).
                words = Math.toIntExact(Math.addExact(entries, 63L) >>> 6);
                // Both bitsets have the same size, so one array's modeled cost is counted twice.
                allocationBytes = Math.multiplyExact(2L,
                        FinePrimaryDistanceCache.primitiveArrayBytes(words, Long.BYTES));
            } catch (ArithmeticException uncacheable) {
                // EXACT_FALLBACK is sticky. A pair whose window overflows int or long arithmetic
                // is never prepared again and always uses the exact check.
                states[pair] = EXACT_FALLBACK;
                return false;
            }
            // The check is written as a subtraction so that adding retainedModeledBytes cannot
            // overflow. A pair that does not fit is marked EXACT_FALLBACK permanently, even if the
            // budget would allow it later.
            if (allocationBytes > maximumModeledBytes - retainedModeledBytes) {
                states[pair] = EXACT_FALLBACK;
                return false;
            }

            // Allocation work is charged before the arrays are created. If the charger throws, no
            // state has changed and the pair stays UNPREPARED.
            work.reserve(Math.multiplyExact(2L, (long) words), "geometry_stencil_allocation");
            long[] preparedKnown = new long[words];
            long[] preparedSeparated = new long[words];
            minimumDeltaXUnits[pair] = minimumXUnit;
            minimumDeltaZUnits[pair] = minimumZUnit;
            widths[pair] = width;
            heights[pair] = height;
            minimumGaps[pair] = minimumGap;
            knownWords[pair] = preparedKnown;
            separatedWords[pair] = preparedSeparated;
            // Retained bytes only grow. Nothing in this class releases a prepared pair.
            retainedModeledBytes = Math.addExact(retainedModeledBytes, allocationBytes);
            states[pair] = READY;
            return true;
        }

        private boolean exact(LocalPlaceEnvelope first, int firstX, int firstZ,
                LocalPlaceEnvelope second, int secondX, int secondZ, int minimumGap,
                FineCspWorkCharger work, String workPhase) {
            return first.hasMinimumGapAt(firstX, firstZ, second, secondX, secondZ, minimumGap,
                    work, workPhase);
        }

        private void requirePair(int firstOrdinal, LocalPlaceEnvelope first, int secondOrdinal,
                LocalPlaceEnvelope second) {
            if (firstOrdinal < 0 || firstOrdinal >= ordinalCount
                    || secondOrdinal < 0 || secondOrdinal >= ordinalCount
                    || envelopes[firstOrdinal] != first || envelopes[secondOrdinal] != second) {
                throw new IllegalArgumentException("C3 fine geometry-stencil query escaped its frozen templates");
            }
        }

        private int pairIndex(int firstOrdinal, int secondOrdinal) {
            // The index is row-major over ordered pairs, so (a, b) and (b, a) have separate
            // stencils. With 15 ordinals the largest index is 224.
            return firstOrdinal * ordinalCount + secondOrdinal;
        }

        /**
         * Models the fixed arrays of one stencil: the two outer bitset arrays and the envelope
         * array at eight bytes per slot, five int arrays and the state byte array, plus a
         * 2048-byte base.
         */
        static long modeledMetadataBytes(int ordinalCount) {
            // The ordinal limit of 1 to 15 matches the constructor, so there are at most 225
            // pairs.
            if (ordinalCount < 1 || ordinalCount > 15) {
                throw new IllegalArgumentException("invalid C3 fine geometry-stencil ordinal count");
            }
            int pairs = Math.multiplyExact(ordinalCount, ordinalCount);
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(pairs, Long.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(5L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(pairs, Integer.BYTES)));
            bytes = Math.addExact(bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(pairs, Byte.BYTES));
            return Math.addExact(bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(ordinalCount, Long.BYTES));
        }
    }

    private static final class PlacementContext {

        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache = new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache =
                new TranslationRelativeSeparationCache(TRANSLATION_RELATIVE_SEPARATION_CACHE_CAPACITY);
        private final FineForbiddenDeltaTable fineForbiddenDeltas;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private final RoutePairNogoodIndex routePairNogoods;
        private final ReachabilityCutIndex routeReachabilityCuts = new ReachabilityCutIndex();
        private final FineReachabilityLabelMemo fineReachabilityLabels;
        private final Map<Integer, PlacementKey> committedSelection = new HashMap<>();
        private int sealAttempts;
        private int targetedReplans;
        private int exactDistanceChecks;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private boolean pendingRouteReselection;
        private long cacheHits;
        private long fineExactEvaluations;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        private String lastFailure = "none";

        private PlacementContext(
                ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog catalog,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> earlierFleetTraders) {
            this.input = input;
            this.routingGrid = routingGrid;
            this.catalog = catalog;
            this.gridBuild = gridBuild;
            this.earlierFleetTraders = List.copyOf(earlierFleetTraders);
            // Nogoods are indexed by template hash in catalog order.
            this.routePairNogoods = new RoutePairNogoodIndex(catalog.templates().stream()
                    .map(template -> template.evidence().templateHash())
                    .toList());
            // Every fine structure exists only when the catalog has a fine candidate authority.
            // Otherwise it stays null, and users must check for null, as the resets below do.
            this.fineReachabilityLabels = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineReachabilityLabelMemo(
                    catalog.templates().size(),
                    catalog.fineCandidateAuthority().candidateCount(),
                    MAXIMUM_FINE_REACHABILITY_LABEL_MEMO_MODELED_BYTES);
            this.fineCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePlacementCache(
                    FINE_PLACEMENT_CACHE_CAPACITY,
                    32_768);
            this.fineNonTraderWorkBudget = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineNonTraderWorkBudget(MAXIMUM_FINE_NONTRADER_RANK_HEAP_WORK);
            this.fineForbiddenDeltas = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineForbiddenDeltaTable(
                    catalog.templates().stream()
                            .map(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate::envelope)
                            .toArray(LocalPlaceEnvelope[]::new));
            this.fineNonTraderWorkspace = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineRowStreamWorkspace(
                    Math.multiplyExact(catalog.fineCandidateAuthority().rowCount(), 2));
            this.finePrimaryDistanceCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePrimaryDistanceCache(
                    catalog.fineCandidateAuthority(),
                    MAXIMUM_FINE_PRIMARY_DISTANCE_CACHE_MODELED_BYTES);
            this.fineBranchDistanceMemo = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineBranchDistanceMemo(
                    catalog.fineCandidateAuthority(),
                    MAXIMUM_FINE_BRANCH_DISTANCE_MEMO_MODELED_BYTES);
        }

        private RegionalGridRoutePlanner.RoutingGridView routingGrid() {
            return routingGrid;
        }

        private void replaceEarlierFleetTraders(List<FleetTraderEnvelope> updated) {
            // Behaves like updateEarlierFleetTraders but does not check existing locations against
            // the new set.
            List<FleetTraderEnvelope> normalized = updated == null ? List.of() : List.copyOf(updated);
            if (earlierFleetTraders.equals(normalized)) {
                return;
            }
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = normalized;
        }

        private boolean updateEarlierFleetTraders(List<FleetTraderEnvelope> updated,
                                                  List<RegionalSettlementPlan.Location> locations) {
            // A null list counts as empty. An unchanged list returns false without clearing any
            // search state.
            updated = updated == null ? List.of() : List.copyOf(updated);
            if (earlierFleetTraders.equals(updated)) {
                return false;
            }
            // A different set of earlier traders invalidates every cached placement and selection,
            // so all of them are dropped before the revalidation below.
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = updated;
            boolean invalidated = false;
            // Location indexes are taken as catalog ordinals. The method returns true if any
            // trader location no longer keeps its separation, and non-trader locations are
            // skipped.
            for (int ordinal = 0; ordinal < locations.size(); ordinal++) {
                RegionalSettlementPlan.Location location = locations.get(ordinal);
                if (location.traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                    continue;
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                if (!separatedFromEarlierFleetTraders(template, location.center())) {
                    invalidated = true;
                }
            }
            return invalidated;
        }

        private boolean rejectAcceptedAnchor(int ordinal, RegionalSettlementPlan.Point anchor, String reason) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            PlacementKey key = new PlacementKey(ordinal, anchor,
                    template.evidence().templateHash());
            lastFailure = "C3_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";location=" + template.identity().locationId()
                    + ";ordinal=" + ordinal
                    + ";anchor=" + anchor.x() + "," + anchor.z()
                    + ";reason=" + (reason == null || reason.isBlank() ? "unknown" : reason)
                    + ";attempt=" + (targetedReplans + 1)
                    + ";replan_budget=8"
                    + ";template_hash=" + template.evidence().templateHash();
            // The failure text is built before the budget check so that an exhausted budget still
            // reports the anchor and attempt. At 8 targeted replans the anchor is neither recorded
            // nor resumed.
            if (targetedReplans >= 8) {
                lastFailure = lastFailure + ";status=budget_exhausted";
                return false;
            }
            // Each ordinal, anchor and template hash may be rejected only once. A repeat is
            // treated as a caller error rather than ignored.
            if (!routeRejectedAnchors.add(key)) {
                throw new IllegalArgumentException("C3 acceptance rejected an already rejected placement key");
            }
            // The search is resumed only for this ordinal, and only if a fine search exists.
            if (fineCspSearch != null) {
                fineCspSearch.resumeUnaryOrdinal(ordinal);
            }
            return true;
        }

        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, UsableCell candidate) {
            // Gives an empty result when the attempt produced no placement.
            return Optional.ofNullable(attemptForCombinationSearch(template, candidate).placement());
        }

        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, UsableCell candidate) {
            // A null budget marks the ordinary combination search. Only the required non-trader
            // fallback passes a budget, and it must not be null.
            return attemptForCombinationSearch(template, candidate, null);
        }

        private PlacementAttempt attemptForRequiredNonTraderFallback(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate,
                RequiredNonTraderFallbackWorkBudget budget) {
            return attemptForCombinationSearch(
                    template,
                    candidate,
                    Objects.requireNonNull(budget, "required nontrader fallback budget"));
        }

        /**
         * Lookup order is route-rejected set, then cache, then a fresh evaluation. The fallback
         * budget records a lookup as false for the first two and as true only when real evaluation
         * work happens.
         */
        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate,
                RequiredNonTraderFallbackWorkBudget fallbackBudget) {
            int ordinal = template.identity().ordinal();
            // Compared by reference: the template must be the very instance the catalog holds for
            // its ordinal, not an equal copy.
            if (catalog.template(ordinal) != template) {
                throw new IllegalArgumentException(
                        "placement template is outside its catalog");
            }
            // The template hash is part of the key, so two templates with the same ordinal and
            // anchor never share a cached outcome.
            PlacementKey key = new PlacementKey(
                    ordinal,
                    candidate.point(),
                    template.evidence().templateHash());
            if (routeRejectedAnchors.contains(key)) {
                if (fallbackBudget != null) {
                    fallbackBudget.recordExactLookup(false);
                }
                PlacementAttempt rejected = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.PREVIOUS_ACCEPTANCE_REJECTION,
                        ExactPlacementFailureReason.PREVIOUS_ACCEPTANCE_REJECTION,
                        "C3_ACCEPTANCE_ANCHOR_PREVIOUSLY_REJECTED:ordinal=" + ordinal);
                lastFailure = rejected.failure();
                return rejected;
            }
            RoutingStampedPlacementAttempt cachedEntry = cache.get(key);
            if (cachedEntry != null) {
                if (fallbackBudget != null) {
                    fallbackBudget.recordExactLookup(false);
                }
                PlacementAttempt cached = cachedEntry.attempt();
                long currentRevision = routingGrid.routingAuthorityRevision();
                // The gateway re-check is passed as a lambda because cached.placement() is null
                // for a rejected attempt and must not be dereferenced eagerly.
                RoutingAuthorityCacheDecision cacheDecision =
                        routingAuthorityCacheDecision(
                                cached.placement() != null,
                                cachedEntry.routingAuthorityRevision(),
                                currentRevision,
                                () -> gatewayStillAuthorized(
                                        cached.placement().location()));
                // The rejection is stored under the current revision, so later lookups at that
                // revision reuse it without re-checking the gateway.
                if (cacheDecision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    PlacementAttempt rejected =
                            gatewayAuthorityRejection(template, candidate.point());
                    cache.put(key, new RoutingStampedPlacementAttempt(
                            rejected, currentRevision));
                    lastFailure = rejected.failure();
                    return rejected;
                }
                // Restamping keeps the same attempt object; only its revision stamp moves forward.
                if (cacheDecision == RoutingAuthorityCacheDecision.RESTAMP) {
                    cache.put(key, new RoutingStampedPlacementAttempt(
                            cached, currentRevision));
                }
                // Reused and restamped entries count as hits, but REJECT does not.
                cacheHits++;
                lastFailure = cached.failure();
                return cached;
            }
            if (fallbackBudget != null) {
                fallbackBudget.recordExactLookup(true);
            }
            PlacementAttempt result = evaluateExactPlacement(
                    template, candidate);
            // The stamp is read after evaluation, so it is the revision current when the attempt
            // is stored.
            cache.put(key, new RoutingStampedPlacementAttempt(
                    result, routingGrid.routingAuthorityRevision()));
            lastFailure = result.failure();
            return result;
        }

        private PlacementAttempt evaluateExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate) {
            // When the catalog carries fine candidate authority, all exact work goes through unary
            // receipts, and nothing below, including the cache-miss record, runs.
            if (catalog.fineCandidateAuthority() != null) {
                return evaluateFineExactPlacement(template, candidate);
            }
            gridBuild.recordOrdinaryExactPlacementCacheMiss(input.zone());
            int ordinal = template.identity().ordinal();
            sealAttempts++;
            PlacementAttempt result;
            // Every addExact or multiplyExact below can overflow. The catch turns that into a
            // WORLD_COORDINATE rejection instead of letting it escape.
            try {
                TerrainOracle.ColumnSample anchorSample =
                        gridBuild.exactLocationSample(candidate.point());
                // Stages run in a fixed order: location, surface preflight, gateway and port,
                // envelope seal, fleet-trader separation. Each rejection stops the chain and
                // raises exactly one counter.
                if (!suitableExactLocation(anchorSample)) {
                    exactLocationRejects++;
                    result = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.EXACT_LOCATION,
                            ExactPlacementFailureReason.EXACT_LOCATION_UNSUITABLE,
                            "EXACT_LOCATION_UNSUITABLE:ordinal=" + ordinal);
                } else {
                    // If the catalog turns exact surface preflight off, CLEAR stands in and this
                    // stage always passes.
                    GeneratorNativeRegionalGridFactory.LocalSurfacePreflight
                            surfacePreflight = catalog.exactSurfacePreflight()
                                    ? gridBuild.exactLocalEnvelopeSurfacePreflight(
                                            template.envelope(), candidate.point())
                                    : GeneratorNativeRegionalGridFactory
                                            .LocalSurfacePreflight.CLEAR;
                    if (!surfacePreflight.clear()) {
                        nativeEnvelopeRejects++;
                        result = PlacementAttempt.rejected(
                                ExactPlacementFailureStage.SURFACE_PREFLIGHT,
                                ExactPlacementFailureReason.fromSealFailure(
                                        surfacePreflight.sealFailure()),
                                surfacePreflight.sealFailure().name()
                                        + ":ordinal=" + ordinal);
                    } else {
                        RegionalSettlementPlan.Point relative =
                                template.gateway().relativePoint();
                        RegionalSettlementPlan.Point gatewayPoint =
                                new RegionalSettlementPlan.Point(
                                        Math.addExact(candidate.point().x(),
                                                relative.x()),
                                        Math.addExact(candidate.point().z(),
                                                relative.z()));
                        // A null routing sample means the gateway is not on the routing grid. The
                        // exact column is then not sampled, and the gateway check below rejects.
                        UsableCell routedGateway = routingGrid.sample(gatewayPoint);
                        TerrainOracle.ColumnSample gatewaySample =
                                routedGateway == null
                                        ? null
                                        : gridBuild.exactLocationSample(gatewayPoint);
                        LocalPlaceGateway.Outward outward =
                                template.gateway().outward();
                        // The outward port lies 16 times the outward step from the gateway. For
                        // example, gateway (100, 200) with step (1, 0) gives port (116, 200).
                        RegionalSettlementPlan.Point outwardPort =
                                new RegionalSettlementPlan.Point(
                                        Math.addExact(gatewayPoint.x(),
                                                Math.multiplyExact(
                                                        outward.stepX(), 16)),
                                        Math.addExact(gatewayPoint.z(),
                                                Math.multiplyExact(
                                                        outward.stepZ(), 16)));
                        UsableCell routedPort = routingGrid.sample(outwardPort);
                        TerrainOracle.ColumnSample portSample = routedPort == null
                                ? null
                                : gridBuild.exactLocationSample(outwardPort);
                        // Both gateway and port must be on the grid and routable, and the grid
                        // must allow the direct step between them; otherwise the template cannot
                        // join the network.
                        if (gatewaySample == null || !routableExactLocation(
                                gatewaySample)
                                || portSample == null || !routableExactLocation(
                                        portSample)
                                || !routingGrid.allowsStep(
                                        gatewayPoint, outwardPort)) {
                            gatewayRejects++;
                            result = PlacementAttempt.rejected(
                                    ExactPlacementFailureStage.GATEWAY,
                                    ExactPlacementFailureReason
                                            .GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                                    "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal="
                                            + ordinal);
                        } else {
                            GeneratorNativeRegionalGridFactory
                                    .LocalEnvelopeSealResult seal =
                                    gridBuild.sealLocalEnvelope(
                                            input.zone(), template.evidence(),
                                    template.envelope(), candidate.point());
                            if (!seal.certified()) {
                                nativeEnvelopeRejects++;
                                result = PlacementAttempt.rejected(
                                        ExactPlacementFailureStage.FINAL_ENVELOPE,
                                        ExactPlacementFailureReason.fromSealFailure(
                                                seal.failure()),
                                        seal.failure().name()
                                                + ":ordinal=" + ordinal);
                            } else {
                                // The route anchor takes the gateway's surface height, while the
                                // Location below takes the anchor column's height.
                                RegionalRouteAnchor routeAnchor =
                                        new RegionalRouteAnchor(
                                                gatewayPoint, gatewaySample.surfaceY());
                                C3LocalPlaceTemplatePlanner.TemplateIdentity identity =
                                        template.identity();
                                // Separation from earlier fleet traders is checked only for trader
                                // roles and only after sealing succeeds. Its failures are counted
                                // as exact-location rejects.
                                if (identity.traderRole()
                                        != RegionalSettlementPlan.TraderRole.NONE
                                        && !separatedFromEarlierFleetTraders(
                                                template, candidate.point())) {
                                    exactLocationRejects++;
                                    result = PlacementAttempt.rejected(
                                            ExactPlacementFailureStage.FLEET_TRADER,
                                            ExactPlacementFailureReason
                                                    .FLEET_TRADER_ENVELOPE_GAP,
                                            "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal="
                                                    + ordinal);
                                } else {
                                    // The envelope radius comes from the role, not from the
                                    // template's envelope.
                                    RegionalSettlementPlan.Location location =
                                            new RegionalSettlementPlan.Location(
                                                    identity.locationId(),
                                            candidate.point(),
                                            anchorSample.surfaceY(),
                                            identity.role()
                                                    .envelopeRadiusBlocks(),
                                            candidate.inlandClearanceBlocks(),
                                            identity.role(),
                                            identity.traderRole(),
                                            identity.plotCount(),
                                            template.evidence(),
                                            template.gateway(),
                                            routeAnchor,
                                            template.envelope(),
                                            seal.certificate());
                                    acceptedSeals++;
                                    result = PlacementAttempt.accepted(
                                            new C3Placement(template, location));
                                }
                            }
                        }
                    }
                }
            } catch (ArithmeticException invalidWorldCoordinate) {
                gatewayRejects++;
                result = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.WORLD_COORDINATE,
                        ExactPlacementFailureReason.WORLD_COORDINATE_OVERFLOW,
                        "C3_GATEWAY_WORLD_COORDINATE_OVERFLOW:ordinal=" + ordinal);
            }
            // Only rejections get the context suffix. The proposal number is targetedReplans + 1,
            // and the maximum of 9 is fixed text.
            if (result.placement() == null) {
                result = result.withFailureContext(result.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + candidate.point().x()
                        + "," + candidate.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return result;
        }

        /**
         * Fine path: the receipt comes from the catalog's witness when it has one, and otherwise
         * from the routing grid's unary preflight. Either way it must describe exactly this zone,
         * ordinal, hash and anchor.
         */
        private PlacementAttempt evaluateFineExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate) {
            int ordinal = template.identity().ordinal();
            sealAttempts++;
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                    catalog.fineWitnessUnaryReceipt(
                            ordinal, template, candidate.point());
            if (receipt == null) {
                // Without a witness, the routing grid must provide unary preflight authority; its
                // absence is a state error, not a placement rejection.
                if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority
                        primitive)
                        || !primitive
                                .hasExactLocalPlacementUnaryPreflightAuthority()) {
                    throw new IllegalStateException(
                            "C3 fine placement lost exact unary authority");
                }
                receipt = Objects.requireNonNull(primitive
                                .exactLocalPlacementUnaryPreflight(input.zone(),
                                        ordinal,
                                        template.evidence(),
                                        template.envelope(),
                                        template.gateway(),
                                        candidate.point()),
                        "C3 fine exact unary receipt");
            }
            // A receipt for another placement is a state error rather than a rejection, so it
            // cannot be cached as an ordinary failure.
            if (!receipt.matches(input.zone(), ordinal,
                    template.evidence().templateHash(), candidate.point())) {
                throw new IllegalStateException(
                        "C3 fine exact unary receipt differs from its placement");
            }
            PlacementAttempt result;
            if (!receipt.accepted()) {
                // A rejected receipt may only carry stages the ordinary path can produce before
                // the fleet-trader check; any other stage, including NONE and FLEET_TRADER,
                // throws.
                switch (receipt.failureStage()) {
                    case EXACT_LOCATION -> exactLocationRejects++;
                    case SURFACE_PREFLIGHT, FINAL_ENVELOPE -> nativeEnvelopeRejects++;
                    case GATEWAY, WORLD_COORDINATE -> gatewayRejects++;
                    default -> throw new IllegalStateException(
                            "invalid rejected C3 fine unary stage: "
                                    + receipt.failureStage());
                }
                result = PlacementAttempt.rejected(receipt.failureStage(),
                        receipt.failureReason(), receipt.failure());
            } else if (receipt.routingAuthorityRevision()
                            != routingGrid.routingAuthorityRevision()
                    && !receipt.gatewayStillAuthorized(routingGrid)) {
                gatewayRejects++;
                result = PlacementAttempt.rejected(ExactPlacementFailureStage.GATEWAY,
                        ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                        "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal);
            } else {
                C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
                if (identity.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                        && !separatedFromEarlierFleetTraders(template,
                                candidate.point())) {
                    exactLocationRejects++;
                    result = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.FLEET_TRADER,
                            ExactPlacementFailureReason.FLEET_TRADER_ENVELOPE_GAP,
                            "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal=" + ordinal);
                } else {
                    RegionalRouteAnchor routeAnchor = new RegionalRouteAnchor(
                            receipt.gatewayPoint(),
                            receipt.gatewaySample().surfaceY());
                    RegionalSettlementPlan.Location location =
                            new RegionalSettlementPlan.Location(identity.locationId(),
                                    candidate.point(),
                                    receipt.anchorSample().surfaceY(),
                                    identity.role().envelopeRadiusBlocks(),
                                    candidate.inlandClearanceBlocks(),
                                    identity.role(), identity.traderRole(), identity.plotCount(),
                                    template.evidence(), template.gateway(), routeAnchor,
                                    template.envelope(), receipt.certificate());
                    acceptedSeals++;
                    result = PlacementAttempt.accepted(new C3Placement(template, location));
                }
            }
            if (result.placement() == null) {
                result = result.withFailureContext(result.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + candidate.point().x()
                        + "," + candidate.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return result;
        }

        private boolean exactLocalEnvelopeSurfacePreflightClear(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            return gridBuild.exactLocalEnvelopeSurfacePreflight(
                    template.envelope(), anchor).clear();
        }

        /**
         * This method refuses any authority other than the catalog's and any index the authority
         * does not support for this ordinal. A route-rejected anchor returns empty without
         * touching lastFailure or the cache.
         */
        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                int candidateIndex) {
            int ordinal = template.identity().ordinal();
            if (authority != catalog.fineCandidateAuthority()
                    || catalog.template(ordinal) != template
                    || !authority.supports(ordinal, candidateIndex)) {
                throw new IllegalArgumentException(
                        "C3 fine placement escaped its ordinal authority");
            }
            int x = authority.x(candidateIndex);
            int z = authority.z(candidateIndex);
            if (fineRouteRejected(template, x, z)) {
                return Optional.empty();
            }
            // The key depends on ordinal and candidate index only. The index fixes the anchor, and
            // the reference check above fixes the template.
            long cacheKey = finePlacementCacheKey(ordinal, candidateIndex);
            FinePlacementCache bounded = Objects.requireNonNull(
                    fineCache, "C3 fine placement cache");
            PlacementAttempt cached = bounded.get(cacheKey);
            if (cached != null) {
                PlacementAttempt cachedValue = cached;
                long currentRevision = routingGrid.routingAuthorityRevision();
                RoutingAuthorityCacheDecision cacheDecision =
                        routingAuthorityCacheDecision(
                                cachedValue.placement() != null,
                                bounded.routingAuthorityRevision(cacheKey),
                                currentRevision,
                                () -> gatewayStillAuthorized(
                                        cachedValue.placement().location()));
                if (cacheDecision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    cached = gatewayAuthorityRejection(template,
                            new RegionalSettlementPlan.Point(x, z));
                    bounded.put(cacheKey, cached, currentRevision);
                    lastFailure = cached.failure();
                    return Optional.empty();
                }
                if (cacheDecision == RoutingAuthorityCacheDecision.RESTAMP) {
                    bounded.restamp(cacheKey, currentRevision);
                }
                cacheHits++;
                lastFailure = cached.failure();
                return Optional.ofNullable(cached.placement());
            }
            // Only fresh evaluations advance this count, with 32768 passed as the limit; cache
            // hits do not.
            fineExactEvaluations = nextFineExactEvaluation(
                    fineExactEvaluations,
                    MAXIMUM_FINE_EXACT_EVALUATIONS);
            // Fine candidates carry zero clearance and zero score, so accepted fine Locations
            // record zero inland clearance.
            PlacementAttempt result = evaluateExactPlacement(template,
                    new UsableCell(new RegionalSettlementPlan.Point(x, z),
                            authority.surfaceY(candidateIndex), 0, 0));
            bounded.put(cacheKey, result, routingGrid.routingAuthorityRevision());
            lastFailure = result.failure();
            return Optional.ofNullable(result.placement());
        }

        private boolean gatewayStillAuthorized(
                RegionalSettlementPlan.Location location) {
            return DynamicRegionalPlanner.gatewayStillAuthorized(
                    routingGrid, Objects.requireNonNull(location,
                            "cached placement location"));
        }

        /**
         * The message is repeated inside the context because this rejection is new and has no
         * earlier failure text to extend.
         */
        private PlacementAttempt gatewayAuthorityRejection(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            int ordinal = template.identity().ordinal();
            return PlacementAttempt.rejected(
                    ExactPlacementFailureStage.GATEWAY,
                    ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                    "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal)
                    .withFailureContext(
                            "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal
                            + ";zone=" + input.zone().serializedName()
                            + ";anchor=" + anchor.x() + "," + anchor.z()
                            + ";template_hash="
                            + template.evidence().templateHash()
                            + ";proposal=" + (targetedReplans + 1)
                            + ";maximum_proposals=9");
        }

        /**
         * The key is (ordinal << 32 | unsigned index) + 1. For example, ordinal 2 and index 5 give
         * 8589934597 + 1 = 8589934598, and ordinal 0 with index 0 gives 1, not 0. addExact throws
         * only for ordinal Integer.MAX_VALUE with index -1.
         */
        private static long finePlacementCacheKey(int ordinal, int candidateIndex) {
            return Math.addExact(
                    ((long) ordinal << 32)
                            | (candidateIndex & 0xffffffffL),
                    1L);
        }

        private String lastFailure() {
            return lastFailure;
        }

        private FineNonTraderWorkBudget fineNonTraderWorkBudget() {
            return Objects.requireNonNull(fineNonTraderWorkBudget,
                    "C3 fine nontrader ranking escaped its fine placement context");
        }

        /**
         * The search is created on first use and kept. Later calls must ask for the same target
         * band, and their cells and area arguments are ignored.
         */
        private FineCspProductionSearch fineCspSearch(
                List<UsableCell> coverageCells,
                long usableArea,
                int minimumTargetCount,
                int maximumTargetCount) {
            if (catalog.fineCandidateAuthority() == null) {
                throw new IllegalStateException(
                        "fine CSP escaped into ordinary placement authority");
            }
            if (fineCspSearch == null) {
                fineCspSearch = new FineCspProductionSearch(
                        input, coverageCells, usableArea, catalog, this,
                        minimumTargetCount, maximumTargetCount);
            } else if (!fineCspSearch.matchesBand(
                    minimumTargetCount, maximumTargetCount)) {
                throw new IllegalStateException(
                        "one fine placement context cannot change its CSP target band");
            }
            return fineCspSearch;
        }

        /**
         * Freezing is only valid in fine mode after fineCspSearch has been created by an earlier
         * search.
         */
        private void freezeFineAcceptedTarget(int targetCount) {
            if (catalog.fineCandidateAuthority() == null || fineCspSearch == null) {
                throw new IllegalStateException(
                        "C3 fine target freeze escaped its successful placement search");
            }
            fineCspSearch.freezeAcceptedTarget(targetCount);
        }

        private FineRowStreamWorkspace fineNonTraderWorkspace() {
            return Objects.requireNonNull(fineNonTraderWorkspace,
                    "C3 fine nontrader workspace escaped its fine placement context");
        }

        private FinePrimaryDistanceCache finePrimaryDistanceCache() {
            // A null cache means this context was built without fine authority. Failing here stops
            // fine-only state from being used outside it.
            return Objects.requireNonNull(finePrimaryDistanceCache,
                    "C3 fine primary-distance cache escaped its fine placement context");
        }

        private FineBranchDistanceMemo prepareFineBranchDistanceMemo(LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes) {
            return Objects.requireNonNull(fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").prepare(
                    catalog.fineCandidateAuthority(), selectedEnvelopes);
        }

        private FineBranchDistanceMemo prepareFineBranchDistanceMemoStable(
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes, int selectedDepth, int firstChangedDepth) {
            // Passes the selected depth and the first changed depth so the memo can work from the
            // unchanged prefix.
            return Objects.requireNonNull(fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").prepareStablePrefix(
                    catalog.fineCandidateAuthority(), selectedEnvelopes, selectedDepth, firstChangedDepth);
        }

        private void resetFineBranchDistanceMemo() {
            Objects.requireNonNull(fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").resetActiveBranch();
        }

        /** Non-trader fallback budget, created lazily; only available without a fine candidate authority. */
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget() {
            // This fallback belongs only to the ordinary path. In a fine context it throws before
            // creating a budget.
            if (catalog.fineCandidateAuthority() != null) {
                throw new IllegalStateException("ordinary required-nontrader fallback escaped into fine authority");
            }
            // The budget is created once with fixed limits and reused for the rest of this
            // context.
            if (requiredNonTraderFallbackWorkBudget == null) {
                requiredNonTraderFallbackWorkBudget = new RequiredNonTraderFallbackWorkBudget(
                        MAXIMUM_REQUIRED_NONTRADER_FALLBACK_STATES, MAXIMUM_REQUIRED_NONTRADER_FALLBACK_WORK, MAXIMUM_REQUIRED_NONTRADER_FALLBACK_CACHE_ENTRIES);
            }
            return requiredNonTraderFallbackWorkBudget;
        }

        private long cacheHits() {
            return cacheHits;
        }

        private void recordTraderCombinationSelection(TraderCombinationSelectionEvidence evidence,
                List<C3Placement> selected) {
            // Keys are indexed by position in the selected list, not by template ordinal, so
            // reordering the same placements also counts as a change.
            LinkedHashMap<Integer, PlacementKey> selectedKeys = new LinkedHashMap<>();
            for (int ordinal = 0; ordinal < selected.size(); ordinal++) {
                C3Placement placement = selected.get(ordinal);
                selectedKeys.put(ordinal, new PlacementKey(ordinal, placement.location().center(),
                        placement.template().evidence().templateHash()));
            }
            // Map equality compares entries only, so this LinkedHashMap matches the HashMap when
            // both hold the same positions and keys. The first selection never counts as a replan.
            // A changed selection that follows a new pair nogood only clears the pending flag. Any
            // other change counts against the limit of 8 replans, and the ninth such change
            // throws.
            if (!committedSelection.isEmpty() && !committedSelection.equals(selectedKeys)) {
                if (pendingRouteReselection) {
                    pendingRouteReselection = false;
                } else {
                    if (targetedReplans >= 8) {
                        throw new IllegalStateException("post-selection trader replan exceeded the fixed zone budget");
                    }
                    targetedReplans++;
                }
            } else if (pendingRouteReselection) {
                throw new IllegalStateException("required-route pair nogood did not change the selected anchor vector");
            }
            committedSelection.clear();
            committedSelection.putAll(selectedKeys);
            traderCombinationSelectionEvidence = Objects.requireNonNull(evidence, "selected trader-combination evidence");
        }

        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence() {
            return Objects.requireNonNull(traderCombinationSelectionEvidence,
                    "C3 zone has no successful trader-combination selection evidence");
        }

        private boolean availableForTraderGraph(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point point) {
            int ordinal = template.identity().ordinal();
            PlacementKey key = new PlacementKey(ordinal, point, template.evidence().templateHash());
            return !routeRejectedAnchors.contains(key)
                    && separatedFromEarlierFleetTraders(template, point);
        }

        /** Primitive-coordinate availability check for one fine trader candidate. */
        private boolean availableForFineTrader(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int x, int z) {
            return !fineRouteRejected(template, x, z) && separatedFromEarlierFleetTraders(template, x, z);
        }

        private boolean fineRouteRejected(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int x, int z) {
            // Linear scan that matches ordinal, coordinates and template hash without building a
            // Point. This is the same match as the PlacementKey lookup in availableForTraderGraph.
            for (PlacementKey key : routeRejectedAnchors) {
                if (key.ordinal() == template.identity().ordinal()
                        && key.point().x() == x && key.point().z() == z
                        && key.templateHash().equals(template.evidence().templateHash())) {
                    return true;
                }
            }
            return false;
        }

        private boolean rejectRequiredRoute(RequiredRouteFailure failure, List<RegionalSettlementPlan.Location> locations) {
            // WORK_LIMIT and ENDPOINT_AUTHORITY_CHANGED do not prove the pair can never connect,
            // so they must not be learned as nogoods.
            if (failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only a completely disconnected route may become a pair nogood");
            }
            RegionalSettlementPlan.Location left = locations.get(failure.left());
            RegionalSettlementPlan.Location right = locations.get(failure.right());
            boolean added = routePairNogoods.add(failure.left(), left.center(), failure.right(), right.center());
            // The fine search is told only about nogoods that are new, so a duplicate does not
            // re-record or resume it.
            if (added && fineCspSearch != null) {
                fineCspSearch.recordRoutePairNogood(failure.left(), left.center(), failure.right(), right.center());
            }
            boolean cutRetained = false;
            RegionalGridRoutePlanner.ReachabilityCutWitness witness = failure.reachabilityCutWitness();
            if (witness != null) {
                RegionalSettlementPlan.Point leftPort = routePort(routingGrid, left);
                RegionalSettlementPlan.Point rightPort = routePort(routingGrid, right);
                // The witness must split the two failed ports before it is kept as a cut. Labels
                // are rebuilt only when the cut was actually retained.
                requireFailedPortsSplit(witness, leftPort, rightPort);
                cutRetained = routeReachabilityCuts.add(witness);
                if (cutRetained) {
                    materializeFineReachabilityLabels();
                }
            }
            // Failure text is built before the fine search resumes, so it reflects the state that
            // produced the nogood.
            lastFailure = "C3_REQUIRED_ROUTE_PAIR_NOGOOD:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";route=" + failure.fromId() + "->" + failure.toId()
                    + ";left_anchor=" + left.center().x() + "," + left.center().z()
                    + ";right_anchor=" + right.center().x() + "," + right.center().z()
                    + ";entries=" + routePairNogoods.size()
                    + ";active_scopes=" + routePairNogoods.activeScopes()
                    + ";retained_bytes=" + routePairNogoods.retainedModeledBytes()
                    + ";budget_bytes=" + routePairNogoods.maximumModeledBytes()
                    + ";cut_points=" + (witness == null ? 0 : witness.pointCount())
                    + ";cut_retained=" + cutRetained
                    + ";cuts=" + routeReachabilityCuts.size()
                    + ";cut_retained_bytes=" + routeReachabilityCuts.retainedModeledBytes()
                    + ";added=" + added;
            if (added && fineCspSearch != null) {
                fineCspSearch.resumeAfterRouteLearning(failure.left(), failure.right(), cutRetained);
            }
            // A duplicate nogood leaves no pending reselection, so the next selection may repeat
            // the current one.
            pendingRouteReselection = added;
            return added;
        }

        private int sealAttempts() {
            return sealAttempts;
        }

        private int targetedReplans() {
            return targetedReplans;
        }

        private int exactDistanceChecks() {
            // The total includes the separation cache's own exact checks. addExact throws rather
            // than wrapping past int range.
            return Math.addExact(exactDistanceChecks, separationCache.exactDistanceChecks());
        }

        private int proposalCount() {
            // Returns 0 before any seal attempt. After that it counts the first proposal plus one
            // per targeted replan, so 3 replans give 4 proposals.
            return sealAttempts == 0 ? 0 : targetedReplans + 1;
        }

        private int acceptedSeals() {
            return acceptedSeals;
        }

        private int exactLocationRejects() {
            return exactLocationRejects;
        }

        private int gatewayRejects() {
            return gatewayRejects;
        }

        private int nativeEnvelopeRejects() {
            return nativeEnvelopeRejects;
        }

        private RegionalSettlementPlan.Point coarseAnchor(int ordinal) {
            return catalog.coarseAnchor(ordinal);
        }

        private boolean separatedAtLeast(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstPoint, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondPoint,
                int minimumBlocks) {
            return routePairAllowed(first, firstPoint, second, secondPoint)
                    && separationCache.separatedAtLeast(first.identity().ordinal(), first.envelope(), firstPoint,
                            second.identity().ordinal(), second.envelope(), secondPoint, minimumBlocks);
        }

        private boolean routePairAllowed(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstPoint, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondPoint) {
            if (!routePairNogoods.allows(first.identity().ordinal(), firstPoint, second.identity().ordinal(), secondPoint)) {
                return false;
            }
            // Nogoods are checked first, so a learned pair is rejected without computing port
            // keys.
            try {
                // Rejects pairs whose outward ports are separated by a retained reachability cut.
                return !routeReachabilityCuts.separates(
                        templateOutwardPortKey(first, firstPoint), templateOutwardPortKey(second, secondPoint));
            } catch (ArithmeticException outsideWorldCoordinates) {
                // Ports that cannot be keyed are not checked against the cuts.
                return true;
            }
        }

        private boolean routePairAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstPoint, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondPoint) {
            if (!routePairNogoods.allows(first.identity().ordinal(), firstPoint, second.identity().ordinal(), secondPoint)) {
                return false;
            }
            try {
                return !routeReachabilityCuts.separatesPure(
                        templateOutwardPortKey(first, firstPoint), templateOutwardPortKey(second, secondPoint));
            } catch (ArithmeticException outsideWorldCoordinates) {
                return true;
            }
        }

        /** Same check from primitive coordinates, charging its work to the given charger. */
        private boolean routePairAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                FineCspWorkCharger work) {
            if (!routePairNogoods.allowsPure(first.identity().ordinal(), firstX, firstZ,
                    second.identity().ordinal(), secondX, secondZ, work)) {
                return false;
            }
            return fineRouteCutAllowedPure(first, firstX, firstZ, second, secondX, secondZ, work);
        }

        private boolean fineRouteCutAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX,
                int firstZ, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                FineCspWorkCharger work) {
            // With no cuts retained, this returns before charging any work.
            if (routeReachabilityCuts.size() == 0) {
                return true;
            }
            try {
                // Two units cover the two port keys. The cut test charges its own work.
                work.reserve(2L, "route_port_key");
                return !routeReachabilityCuts.separatesPure(outwardPortKey(first.gateway(), firstX, firstZ),
                        outwardPortKey(second.gateway(), secondX, secondZ), work);
            } catch (ArithmeticException outsideWorldCoordinates) {
                return true;
            }
        }

        private int routeReachabilityGeneration() {
            return routeReachabilityCuts.generation();
        }

        private int fineReachabilityLabelCached(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate, int generation) {
            // Only labels of the current generation, which must be at least 1, may be read.
            // Without a memo the answer is -1, meaning unknown.
            if (generation < 1 || generation != routeReachabilityCuts.generation()) {
                throw new IllegalArgumentException("C3 fine cached reachability label escaped its current generation");
            }
            return fineReachabilityLabels == null
                    ? -1
                    : fineReachabilityLabels.find(generation, template.identity().ordinal(), candidate);
        }

        private boolean fineReachabilityComponentOrUnknown(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate,
                int generation, int requiredLabel) {
            // Without a memo every candidate is treated as possibly in the required component.
            return fineReachabilityLabels == null
                    || fineReachabilityLabels.retainsComponentOrUnknown(
                    generation, template.identity().ordinal(), candidate, requiredLabel);
        }

        /** Computes the fine reachability labels for the current cut generation when the memo is cacheable. */
        private void materializeFineReachabilityLabels() {
            if (fineReachabilityLabels == null || !fineReachabilityLabels.cacheable()) {
                return;
            }
            C3LocalPlaceCatalog.FineCandidateAuthority authority =
                    Objects.requireNonNull(catalog.fineCandidateAuthority());
            // Label materialization is charged to the non-trader fine work budget, 1 unit per port
            // key. Unkeyable ports get -1.
            FineCspWorkCharger work = fineNonTraderWorkBudget()::recordCspWork;
            fineReachabilityLabels.materialize(
                    routeReachabilityCuts.generation(), work, (ordinal, candidate, labelWork) -> {
                        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                        try {
                            labelWork.reserve(1L, "route_port_key");
                            return routeReachabilityCuts.labelPure(
                                    outwardPortKey(template.gateway(), authority.x(candidate), authority.z(candidate)),
                                    labelWork);
                        } catch (ArithmeticException outsideWorldCoordinates) {
                            return -1;
                        }
                    });
        }

        private int fineReachabilityLabel(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate,
                int x, int z, FineCspWorkCharger work) {
            int generation = routeReachabilityCuts.generation();
            // Generation 0 means no cut exists yet, so every port shares label 0.
            if (generation == 0) {
                return 0;
            }
            int ordinal = template.identity().ordinal();
            int cached = fineReachabilityLabels == null
                    ? -1
                    : fineReachabilityLabels.find(generation, ordinal, candidate);
            // A cached label is returned without charging work. A freshly computed label is not
            // stored here.
            if (cached >= 0) {
                return cached;
            }
            try {
                work.reserve(1L, "route_port_key");
                return routeReachabilityCuts.labelPure(
                        outwardPortKey(template.gateway(), x, z), work);
            } catch (ArithmeticException outsideWorldCoordinates) {
                // -1 marks a port outside keyable coordinates, meaning its label is unknown.
                return -1;
            }
        }

        /** Checks route legality first, then the geometric gap. */
        private boolean finePairAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work) {
            if (!routePairAllowedPure(first, firstX, firstZ, second, secondX, secondZ, work)) {
                return false;
            }
            return fineGeometryAllowedPure(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work);
        }

        /** Checks pair nogoods and the geometric gap, without consulting reachability cuts. */
        private boolean finePairNogoodAndGeometryAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work) {
            if (!finePairNogoodAllowedPure(first, firstX, firstZ, second, secondX, secondZ, work)) {
                return false;
            }
            return fineGeometryAllowedPure(
                    first, firstX, firstZ, second, secondX, secondZ, minimumGap, work);
        }

        private boolean finePairNogoodAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ, FineCspWorkCharger work) {
            return routePairNogoods.allowsPure(first.identity().ordinal(), firstX, firstZ,
                    second.identity().ordinal(), secondX, secondZ, work);
        }

        private boolean fineGeometryAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work) {
            // Forbidden deltas exist only in a fine context. The gap work is charged under
            // "pair_gap".
            return Objects.requireNonNull(fineForbiddenDeltas,
                    "C3 fine forbidden deltas escaped its fine placement context").separatedAtLeast(
                    first.identity().ordinal(), firstX, firstZ,
                    second.identity().ordinal(), secondX, secondZ, minimumGap, work, "pair_gap");
        }

        /** Charged variant of the gap check against earlier fleet traders. */
        private boolean separatedFromEarlierFleetTradersPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int x, int z, FineCspWorkCharger work) {
            // Unlike the unpriced check, this has no bounding-box shortcut. It charges 1 unit per
            // earlier trader plus the gap work, and it neither counts checks nor sets lastFailure.
            for (FleetTraderEnvelope earlier : earlierFleetTraders) {
                work.reserve(1L, "earlier_fleet_cursor");
                if (!template.envelope().hasMinimumGapAt(x, z, earlier.envelope(),
                        earlier.anchor().x(), earlier.anchor().z(), MINIMUM_TRADER_ENVELOPE_GAP, work, "earlier_fleet_gap")) {
                    return false;
                }
            }
            return true;
        }

        private String routeLearningTelemetry() {
            // Starts with ";" so it can be appended to a failure string.
            return ";pair_nogoods=" + routePairNogoods.size()
                    + ";pair_nogood_bytes=" + routePairNogoods.retainedModeledBytes()
                    + ";reachability_cuts=" + routeReachabilityCuts.size()
                    + ";cut_checks=" + routeReachabilityCuts.checks()
                    + ";cut_rejections=" + routeReachabilityCuts.rejections()
                    + ";cut_oversize_bypasses=" + routeReachabilityCuts.oversizeBypasses()
                    + ";cut_retained_bytes=" + routeReachabilityCuts.retainedModeledBytes();
        }

        private boolean separatedFromEarlierFleetTraders(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point point) {
            return separatedFromEarlierFleetTraders(template, point.x(), point.z());
        }

        /** Checks the template envelope translated to (x, z) against every earlier fleet trader. */
        private boolean separatedFromEarlierFleetTraders(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int x, int z) {
            LocalPlaceEnvelope.PlacedEnvelope placed = template.envelope().at(x, z);
            // Bounding-box prefilter: if the boxes are already at least 1,000 apart, the envelopes
            // are too, and the exact check is skipped. For example, boxes 600 apart in x and 800
            // in z give 360,000 + 640,000 = 1,000,000, which meets the threshold. Only exact
            // checks are counted. An empty fleet list always passes.
            long thresholdSquared = 1_000L * 1_000L;
            for (FleetTraderEnvelope earlier : earlierFleetTraders) {
                LocalPlaceEnvelope.PlacedEnvelope other = earlier.envelope().at(
                        earlier.anchor().x(), earlier.anchor().z());
                if (boundsSquaredMinimumDistance(placed.bounds(), other.bounds()) >= thresholdSquared) {
                    continue;
                }
                exactDistanceChecks++;
                if (!placed.hasMinimumGap(other, MINIMUM_TRADER_ENVELOPE_GAP)) {
                    // Records the first conflicting trader only, then stops.
                    lastFailure = "C3_FLEET_TRADER_ENVELOPE_GAP:seed=" + input.worldSeed()
                            + ";zone=" + input.zone().serializedName()
                            + ";ordinal=" + template.identity().ordinal()
                            + ";anchor=" + x + "," + z
                            + ";conflicts_with=" + earlier.locationId();
                    return false;
                }
            }
            return true;
        }

    }

    private static long boundsSquaredMinimumDistance(
            LocalPlaceEnvelope.Bounds first, LocalPlaceEnvelope.Bounds second) {
        long dx = intervalDistance(first.minX(), first.maxX(), second.minX(), second.maxX());
        long dz = intervalDistance(first.minZ(), first.maxZ(), second.minZ(), second.maxZ());
        // Exact arithmetic throws on overflow instead of wrapping. A wrapped value could wrongly
        // pass or skip the prefilter.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /**
     * Returns the gap between two closed intervals, or 0 when they overlap or touch. For example,
     * [0, 5] and [8, 10] give 3. Widening to long keeps extreme int bounds from overflowing.
     */
    private static long intervalDistance(int firstMinimum, int firstMaximum, int secondMinimum, int secondMaximum) {
        if (firstMaximum < secondMinimum) return (long) secondMinimum - firstMaximum;
        if (secondMaximum < firstMinimum) return (long) firstMinimum - secondMaximum;
        return 0L;
    }

    /**
     * Unlike routableExactLocation, this also rejects mountain biomes.
     */
    private static boolean suitableExactLocation(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && !sample.mountainBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    // Like suitableExactLocation, but mountain biomes are allowed for routing.
    private static boolean routableExactLocation(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    /**
     * Lower penalties win, then higher suitability, then the tie value. The cell point ends the
     * chain, so distinct cells never compare equal.
     */
    private static final Comparator<TraderCandidate> TRADER_CANDIDATE_ORDER =
            Comparator.comparingInt(TraderCandidate::preferencePenalty)
                    .thenComparingInt(TraderCandidate::middlePenalty)
                    .thenComparing(Comparator.comparingInt(
                                    (TraderCandidate value) -> value.cell().suitabilityScore())
                            .reversed())
                    .thenComparingLong(TraderCandidate::tie)
                    .thenComparing(value -> value.cell().point(), POINT_ORDER);
    /**
     * Same order as single candidates, with both points as the last tie-breakers.
     */
    private static final Comparator<TraderPair> TRADER_PAIR_ORDER =
            Comparator.comparingInt(TraderPair::preferencePenalty)
                    .thenComparingInt(TraderPair::middlePenalty)
                    .thenComparing(Comparator.comparingInt(TraderPair::suitabilityScore)
                            .reversed())
                    .thenComparingLong(TraderPair::tie)
                    .thenComparing(value -> value.first().cell().point(), POINT_ORDER)
                    .thenComparing(value -> value.second().cell().point(), POINT_ORDER);

    private static final class RequiredRouteFailure extends RuntimeException {
        private final int left;
        private final int right;
        private final String fromId;
        private final String toId;
        private final RequiredRouteFailureReason reason;
        private final int rejectedEndpointOrdinal;
        private final RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness;

        private RequiredRouteFailure(
                int left,
                int right,
                String fromId,
                String toId,
                RequiredRouteFailureReason reason,
                int rejectedEndpointOrdinal,
                RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
            // The pair must have left < right, so each failing pair has one form; both ids must be
            // non-blank.
            if (left < 0 || right <= left || fromId == null || fromId.isBlank()
                    || toId == null || toId.isBlank()) {
                throw new IllegalArgumentException("invalid required-route failure");
            }
            this.left = left;
            this.right = right;
            this.fromId = fromId;
            this.toId = toId;
            this.reason = Objects.requireNonNull(reason, "required route failure reason");
            // A non-negative endpoint ordinal must appear with ENDPOINT_AUTHORITY_CHANGED and only
            // with it. Every other reason must pass a negative value such as -1.
            if ((reason == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority failure may identify an endpoint");
            }
            this.rejectedEndpointOrdinal = rejectedEndpointOrdinal;
            // A reachability cut is kept only for COMPLETE_DISCONNECTED.
            if (reachabilityCutWitness != null
                    && reason != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        private int left() { return left; }
        private int right() { return right; }
        private String fromId() { return fromId; }
        private String toId() { return toId; }
        private RequiredRouteFailureReason reason() { return reason; }
        private int rejectedEndpointOrdinal() { return rejectedEndpointOrdinal; }
        private RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness() {
            return reachabilityCutWitness;
        }
    }

    private record RouteResolution(RouteResolutionStatus status,
                                   RegionalGridRoutePlanner.Route route,
                                   String detail,
                                   int rejectedEndpointOrdinal,
                                   RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
        private RouteResolution {
            Objects.requireNonNull(status, "regional route resolution status");
            // A null detail becomes an empty string, so detail is never null.
            detail = detail == null ? "" : detail;
            // A route is present exactly when the status is VERIFIED_ROUTE.
            if ((status == RouteResolutionStatus.VERIFIED_ROUTE) != (route != null)) {
                throw new IllegalArgumentException("only a verified regional route may carry route evidence");
            }
            if (reachabilityCutWitness != null
                    && status != RouteResolutionStatus.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            // Same pairing as in RequiredRouteFailure: a non-negative ordinal only with
            // ENDPOINT_AUTHORITY_CHANGED.
            if ((status == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority result may identify an endpoint");
            }
        }

        private static RouteResolution verified(RegionalGridRoutePlanner.Route route) {
            return new RouteResolution(
                    RouteResolutionStatus.VERIFIED_ROUTE,
                    Objects.requireNonNull(route, "verified regional route"),
                    "",
                    -1,
                    null);
        }

        private static RouteResolution completeDisconnected() {
            return completeDisconnected(null);
        }

        private static RouteResolution completeDisconnected(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            return new RouteResolution(
                    RouteResolutionStatus.COMPLETE_DISCONNECTED,
                    null,
                    "",
                    -1,
                    witness);
        }

        private static RouteResolution workLimit() {
            return new RouteResolution(RouteResolutionStatus.WORK_LIMIT, null, "", -1, null);
        }

        /**
         * The ordinal must be non-negative, or the constructor throws.
         */
        private static RouteResolution endpointAuthorityChanged(int rejectedEndpointOrdinal) {
            return new RouteResolution(
                    RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED,
                    null,
                    "routing seal invalidated a selected gateway stub",
                    rejectedEndpointOrdinal,
                    null);
        }

        private static RouteResolution authorityError(String detail) {
            return new RouteResolution(RouteResolutionStatus.AUTHORITY_ERROR, null, detail, -1, null);
        }
    }

    /**
     * Byte-bounded cache of accepted routes that evicts the oldest entries first.
     * A single route heavier than the entire budget is not cached rather than
     * allowed to evict everything else.
     */
    static final class AcceptedRouteCache {
        private static final long MODELED_ENTRY_BYTES = 512L;
        private static final long MODELED_POINT_BYTES = 96L;

        private final long maximumModeledBytes;
        private final LinkedHashMap<RouteCacheKey, WeightedRoute> routes = new LinkedHashMap<>();
        private long retainedModeledBytes;

        AcceptedRouteCache(long maximumModeledBytes) {
            if (maximumModeledBytes < 1L) {
                throw new IllegalArgumentException("accepted regional route cache byte budget must be positive");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        RegionalGridRoutePlanner.Route get(RouteCacheKey key) {
            WeightedRoute cached = routes.get(Objects.requireNonNull(key, "accepted regional route cache key"));
            return cached == null ? null : cached.route();
        }

        void putIfAbsent(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            Objects.requireNonNull(key, "accepted regional route cache key");
            Objects.requireNonNull(route, "accepted regional route");
            // A repeated key keeps the existing route and its place in eviction order.
            if (routes.containsKey(key)) return;

            long weight = modeledWeight(route);
            // A route heavier than the whole budget is skipped, so it never empties the cache.
            if (weight > maximumModeledBytes) return;
            // Eviction follows insertion order, because get never reorders this map. The loop
            // always ends: weight is at most the budget, so emptying the map is enough, and next()
            // is never called on an empty map.
            while (retainedModeledBytes + weight > maximumModeledBytes) {
                Iterator<Map.Entry<RouteCacheKey, WeightedRoute>> oldestIterator = routes.entrySet().iterator();
                Map.Entry<RouteCacheKey, WeightedRoute> oldest = oldestIterator.next();
                retainedModeledBytes -= oldest.getValue().modeledBytes();
                oldestIterator.remove();
            }
            routes.put(key, new WeightedRoute(route, weight));
            retainedModeledBytes += weight;
        }

        int size() { return routes.size(); }
        long retainedModeledBytes() { return retainedModeledBytes; }
        long maximumModeledBytes() { return maximumModeledBytes; }

        /**
         * A route with 10 center-line points weighs 512 + 96 * 10 = 1,472 modeled bytes. The exact
         * arithmetic throws ArithmeticException rather than wrapping on overflow.
         */
        static long modeledWeight(RegionalGridRoutePlanner.Route route) {
            return Math.addExact(
                    MODELED_ENTRY_BYTES,
                    Math.multiplyExact(
                            MODELED_POINT_BYTES,
                            Objects.requireNonNull(route, "accepted regional route").centerLine().size()));
        }

        private record WeightedRoute(RegionalGridRoutePlanner.Route route, long modeledBytes) {
        }
    }

    private static final class RouteAttemptContext {
        private final int nominalExactBudget;
        private final int expansionBudget;
        private final AcceptedRouteCache accepted =
                new AcceptedRouteCache(AcceptedRouteCache.MODELED_ENTRY_BYTES * 16_384L);
        private final Set<RouteCacheKey> optionalRejected = new HashSet<>();
        private int searches;
        private int maximumExpansions;
        private int totalExpansions;

        private RouteAttemptContext(int locationCount) {
            // Both budgets below scale with this count, so it is bounded to 1..15.
            if (locationCount < 1 || locationCount > 15) {
                throw new IllegalArgumentException("route attempt context needs 1..15 locations");
            }
            // For example, 5 locations allow 19 nominal searches and 750,000 expansions. At 15
            // locations, 3 * 15 + 4 = 49 is capped to 48, and 150,000 * 15 reaches the 2,250,000
            // cap exactly.
            this.nominalExactBudget = Math.min(48, 3 * locationCount + 4);
            this.expansionBudget = Math.min(2_250_000, 150_000 * locationCount);
        }

        // Returns the expansion allowance for the next search, or 0 when the budget is spent;
        // optional routes are also limited by the nominal search count.
        private int beginSearch(boolean requiredRoute) {
            // Required routes skip the nominal search count and stop only on spent expansions.
            // searches can therefore exceed nominalExactBudget, which publishedExactBudget
            // reports.
            if (!requiredRoute && searches >= nominalExactBudget) return 0;
            int remainingExpansions = expansionBudget - totalExpansions;
            // When the expansion budget is spent, required routes get 0 as well.
            if (remainingExpansions <= 0) return 0;
            searches++;
            // A single search gets at most 65,536 expansions, even when more of the total budget
            // remains.
            return Math.min(65_536, remainingExpansions);
        }

        private void accountExpansions(int expansions) {
            maximumExpansions = Math.max(maximumExpansions, expansions);
            // addExact throws rather than letting the running total wrap negative.
            totalExpansions = Math.addExact(totalExpansions, expansions);
        }

        private RegionalGridRoutePlanner.Route accepted(RouteCacheKey key) { return accepted.get(key); }
        private boolean optionalRejected(RouteCacheKey key) { return optionalRejected.contains(key); }
        private void accept(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            accepted.putIfAbsent(key, route);
        }
        private void rejectOptional(RouteCacheKey key) { optionalRejected.add(key); }
        private int optionalRejectedCount() { return optionalRejected.size(); }
        private int nominalExactBudget() { return nominalExactBudget; }
        private int publishedExactBudget() { return Math.max(nominalExactBudget, searches); }
        private int expansionBudget() { return expansionBudget; }
        private int searches() { return searches; }
        private int maximumExpansions() { return maximumExpansions; }
        private int totalExpansions() { return totalExpansions; }
    }
}
