package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import java.util.Comparator;
import java.util.Map;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.nio.charset.StandardCharsets;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongArrays;
import java.util.Collections;
import java.util.stream.IntStream;
import java.util.function.Supplier;
import java.util.function.IntFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.IdentityHashMap;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate;

/**
 * This is a validated catalog of one local-place template per role ordinal within one zone. The
 * constructor rejects any mismatch between templates, coarse anchors, fine authority, witness
 * receipts and the versioned role schedule. Every list and set it holds is a copy.
 */
public final class C3LocalPlaceCatalog {
    private static final int V8_REGIONAL_PLAN_VERSION = 5;
    private static final int ANALYTICAL_TILE_BLOCKS = 256;
    private static final int FINE_ANCHOR_STEP_BLOCKS = 16;
    /**
     * Fine anchors span one 256-block tile around its centre. Offsets run from -128 to 112 in
     * 16-block steps, giving 16 positions per axis, and the last step ends exactly at +128.
     */
    private static final int FINE_TILE_MINIMUM_OFFSET = -ANALYTICAL_TILE_BLOCKS / 2;
    private static final int FINE_TILE_MAXIMUM_OFFSET = ANALYTICAL_TILE_BLOCKS / 2 - FINE_ANCHOR_STEP_BLOCKS;
    private static final int MAXIMUM_PRODUCTION_ANALYTICAL_CELLS = 5_025;
    /**
     * There are 256 fine anchors per analytical cell (16 per axis at 16-block steps), so the cap
     * is 5,025 * 256 = 1,286,400 anchors.
     */
    private static final int MAXIMUM_PRODUCTION_FINE_ANCHORS = MAXIMUM_PRODUCTION_ANALYTICAL_CELLS * 256;
    private static final long MAXIMUM_FINE_PREFIX_SEARCH_STATES = 2_000_000L;
    private static final long MAXIMUM_FINE_PREFIX_CONFLICT_CHECKS = 50_000_000L;
    private static final long MAXIMUM_FINE_PREFIX_RANK_WORK = 20_000_000L;
    private static final long MAXIMUM_FINE_PREFIX_SCANNED_POINTS = 50_000_000L;
    private static final long MAXIMUM_FINE_SUPPORT_WORK = 50_000_000L;
    private static final long MAXIMUM_FINE_ROUTE_COMPONENT_WORK = 50_000_000L;
    private static final int MAXIMUM_FINE_GATEWAY_PORT_SIGNATURES = 480;
    private static final int MAXIMUM_V8_GAP_CACHE_ENTRIES_PER_PARTITION = 4_096;
    private static final int MAXIMUM_V8_COVERAGE_DISTANCE_CACHE_ENTRIES = 4_096;
    private static final int MAXIMUM_V8_CANDIDATE_DISTANCE_CACHE_ENTRIES = 4_096;
    private static final int MAXIMUM_V8_PRIMARY_OUTPOST_CACHED_CANDIDATES = 256;
    private static final int MAXIMUM_V8_PRIMARY_OUTPOST_DESCRIPTORS = 192;
    /**
     * Each 8L * 1024L * 1024L payload cap is 8,388,608 bytes, and each 32 MiB cap is 33,554,432
     * bytes. Long arithmetic is used so the products cannot overflow int.
     */
    private static final long MAXIMUM_V8_PRIMARY_ROAD_ROUTE_MEMO_PAYLOAD_BYTES =
            8L * 1024L * 1024L;
    private static final long MAXIMUM_V8_PRIMARY_ROAD_GRAPH_OBSERVATION_PAYLOAD_BYTES =
            8L * 1024L * 1024L;
    private static final long MAXIMUM_V8_PRIMARY_ROAD_REACHABILITY_CUT_PAYLOAD_BYTES =
            8L * 1024L * 1024L;
    private static final long MAXIMUM_V8_COVERAGE_DISTANCE_CACHE_PAYLOAD_BYTES =
            32L * 1024L * 1024L;
    private static final long MAXIMUM_V8_CANDIDATE_DISTANCE_CACHE_PAYLOAD_BYTES =
            32L * 1024L * 1024L;
    private static final long MAXIMUM_V8_COVERAGE_MASK_PAYLOAD_BYTES = 8L * 1024L * 1024L;
    private static final long MAXIMUM_V8_COVERAGE_MASK_CELL_PROBES = 64_000_000L;
    private static final int MAXIMUM_V8_COVERAGE_BEAM_WIDTH = 32;
    private static final int MAXIMUM_V8_COVERAGE_BEAM_BRANCHES = 8;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_WORK = 50_000_000L;
    private static final int V8_COVERAGE_EXACT_SEPARATION_CACHE_ENTRIES = 8_192;
    private static final int V8_COVERAGE_EXACT_SEPARATION_CACHE_SHAPES = 256;
    /**
     * 8,192 entries at 32 modelled bytes each cap this cache at 262,144 bytes.
     */
    private static final long MAXIMUM_V8_COVERAGE_EXACT_SEPARATION_CACHE_MODELED_BYTES =
            V8_COVERAGE_EXACT_SEPARATION_CACHE_ENTRIES * 32L;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_SUPPORT_MODELED_BYTES =
            8L * 1024L * 1024L;
    private static final long MAXIMUM_V8_COVERAGE_EXACT_CONFLICT_PAYLOAD_BYTES =
            8L * 1024L * 1024L;
    private static final int MAXIMUM_V8_COVERAGE_EXACT_CONFLICT_ENTRIES = 4_096;
    private static final int MAXIMUM_V8_COVERAGE_REPAIR_MOVES = 26;
    private static final int MAXIMUM_V8_COVERAGE_PAIR_FIRST_STEPS = 4;
    static final boolean V8_COVERAGE_EXPERIMENTS_ENABLED = false;
    private static final long MAXIMUM_EXACT_TRADER_SURFACE_PREFLIGHTS = 65_536L;
    private static final long MAXIMUM_LAZY_FINE_STATES = 30_000_000L;
    private static final long MAXIMUM_LAZY_FINE_EXACT_CALLS = 1_024L;
    private static final int LAZY_FINE_EXACT_CACHE_CAPACITY = 2_048;
    private static final int LAZY_SUPPORT_CACHE_CAPACITY = 4_096;
    private static final int PRIMARY_TRADER_ROAD_WIDTH_BLOCKS = 5;
    private static final String PRIMARY_TRADER_ROAD_MATERIAL_PROFILE =
            "b7_settlements:road/asphalt_damaged";
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE =
            {64, 72, 80, 50, 56, 88, 96, 100};
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE =
            {0, -16, 16};
    private static final int MAXIMUM_LAZY_EARLIER_FLEET_TRADERS = 75;
    private static final int MAXIMUM_LAZY_ROUTE_PAIR_NOGOODS = 128;
    private static final int MAXIMUM_LAZY_REACHABILITY_CUTS = 128;
    private static final long LAZY_REACHABILITY_CUT_MODELED_BASE_BYTES = 2L * 1024L;
    private static final long LAZY_REACHABILITY_CUT_MODELED_ENTRY_BYTES = 256L;
    private static final long LAZY_REACHABILITY_CUT_MODELED_POINT_SLOT_BYTES = 24L;
    private static final long LAZY_REACHABILITY_CUT_MODELED_LABEL_BYTES = 16L;

    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;
    private final List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>
            fineWitnessUnaryReceipts;
    private final boolean exactSurfacePreflight;
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;
    private final int roleSchedulePlanVersion;

    private C3LocalPlaceCatalog(
            long worldSeed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints) {
        // This builds an ordinary catalog with no fine authority, receipts, preflight or source
        // grid. The chain ends at plan version 4.
        this(
                worldSeed,
                zone,
                assetCatalogHash,
                templates,
                coarseAnchors,
                coarseUsablePoints,
                null,
                List.of(),
                false,
                null);
    }

    private C3LocalPlaceCatalog(
            long worldSeed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints,
            FineCandidateAuthority fineCandidateAuthority,
            boolean exactSurfacePreflight,
            DynamicRegionalPlanner.ZoneGrid sourceGrid) {
        // Receipts are passed empty, so the main constructor accepts this overload only with a
        // null authority. A non-null authority always fails the seven-receipt check.
        this(
                worldSeed,
                zone,
                assetCatalogHash,
                templates,
                coarseAnchors,
                coarseUsablePoints,
                fineCandidateAuthority,
                List.of(),
                exactSurfacePreflight,
                sourceGrid,
                4);
    }

    private C3LocalPlaceCatalog(
            long worldSeed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints,
            FineCandidateAuthority fineCandidateAuthority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>
                    fineWitnessUnaryReceipts,
            boolean exactSurfacePreflight,
            DynamicRegionalPlanner.ZoneGrid sourceGrid) {
        // Plan version 4 is the version used for roles and trader counts whenever no version is
        // given.
        this(
                worldSeed,
                zone,
                assetCatalogHash,
                templates,
                coarseAnchors,
                coarseUsablePoints,
                fineCandidateAuthority,
                fineWitnessUnaryReceipts,
                exactSurfacePreflight,
                sourceGrid,
                4);
    }

    private C3LocalPlaceCatalog(
            long worldSeed,
            MacroZone zone,
            String assetCatalogHash,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            List<RegionalSettlementPlan.Point> coarseAnchors,
            Set<RegionalSettlementPlan.Point> coarseUsablePoints,
            FineCandidateAuthority fineCandidateAuthority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>
                    fineWitnessUnaryReceipts,
            boolean exactSurfacePreflight,
            DynamicRegionalPlanner.ZoneGrid sourceGrid,
            int roleSchedulePlanVersion) {
        this.worldSeed = worldSeed;
        this.zone = Objects.requireNonNull(zone, "C3 local-place catalog zone");
        this.assetCatalogHash = requireHash(assetCatalogHash);
        // List.copyOf rejects a null list or null elements with NullPointerException. Unlike the
        // coarse inputs, templates have no empty default.
        this.templates = List.copyOf(templates);
        // A null coarse input is treated as an absent coarse simulation and becomes an empty
        // collection.
        this.coarseAnchors = coarseAnchors == null ? List.of() : List.copyOf(coarseAnchors);
        this.coarseUsablePoints = coarseUsablePoints == null
                ? Set.of()
                : Set.copyOf(coarseUsablePoints);
        this.fineCandidateAuthority = fineCandidateAuthority;
        // A null receipt list is treated the same as an empty one.
        this.fineWitnessUnaryReceipts = fineWitnessUnaryReceipts == null
                ? List.of()
                : List.copyOf(fineWitnessUnaryReceipts);
        this.exactSurfacePreflight = exactSurfacePreflight;
        this.sourceGrid = sourceGrid;
        this.roleSchedulePlanVersion = roleSchedulePlanVersion;
        // The expected count depends on the plan version and zone as well as the number of
        // templates. It is checked last, after all per-template identities have been validated.
        int expectedTraderCount = C3RegionalRoleSchedule.traderCount(
                roleSchedulePlanVersion,
                zone,
                this.templates.size());
        for (int ordinal = 0; ordinal < this.templates.size(); ordinal++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                    this.templates.get(ordinal);
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            // Each template must carry this catalog's seed and zone, and its own list position as
            // its ordinal. Its role and trader role must be the ones the versioned schedule
            // assigns to that ordinal. The template hash and the evidence hash must both equal the
            // catalog hash.
            if (identity.worldSeed() != worldSeed
                    || identity.zone() != zone
                    || identity.ordinal() != ordinal
                    || identity.role() != C3RegionalRoleSchedule.totalRole(
                    roleSchedulePlanVersion,
                    zone,
                    ordinal)
                    || identity.traderRole() != C3RegionalRoleSchedule
                    .totalTraderRole(roleSchedulePlanVersion, zone, ordinal)
                    || !template.assetCatalogHash().equals(this.assetCatalogHash)
                    || !template.evidence().assetCatalogHash().equals(this.assetCatalogHash)) {
                throw new IllegalArgumentException("C3 local-place catalog identity drifted");
            }
        }
        // Coarse anchors are optional. When present there must be exactly one per template,
        // indexed by ordinal.
        if (!this.coarseAnchors.isEmpty()
                && this.coarseAnchors.size() != this.templates.size()) {
            throw new IllegalArgumentException(
                    "C3 coarse-pocket anchors differ from the template schedule");
        }
        // Anchors and usable points come as a pair: either both are empty or both are filled.
        if (this.coarseAnchors.isEmpty() != this.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 coarse simulation must carry both anchors and A_usable points");
        }
        // Fine authority is only valid on top of a coarse simulation. It must cover exactly one
        // ordinal per template and must match the source grid it was built from.
        if (fineCandidateAuthority != null) {
            if (this.coarseAnchors.isEmpty()
                    || fineCandidateAuthority.supportedOrdinalCount() != templates.size()
                    || sourceGrid == null
                    || !fineCandidateAuthority.matchesSourceGrid(sourceGrid)) {
                throw new IllegalArgumentException(
                        "C3 fine candidate authority differs from its template schedule");
            }
        }
        // A source grid supplied without fine authority must still belong to the same seed and
        // zone.
        if (sourceGrid != null
                && (sourceGrid.worldSeed() != worldSeed
                || sourceGrid.zone() != zone)) {
            throw new IllegalArgumentException(
                    "C3 local-place source grid belongs to another catalog");
        }
        if (fineCandidateAuthority != null) {
            for (int ordinal = 0; ordinal < this.coarseAnchors.size(); ordinal++) {
                RegionalSettlementPlan.Point anchor =
                        this.coarseAnchors.get(ordinal);
                // A negative index means the anchor is not a fine candidate at all. The anchor
                // must also be one that this ordinal is permitted to use.
                int candidateIndex = fineCandidateAuthority.indexOf(anchor.x(), anchor.z());
                if (candidateIndex < 0
                        || !fineCandidateAuthority.supports(ordinal, candidateIndex)) {
                    throw new IllegalArgumentException(
                            "C3 fine broad anchor is outside its ordinal authority");
                }
            }
        }
        if (fineCandidateAuthority == null) {
            // An ordinary catalog carries no fine authority and therefore cannot keep receipts.
            if (!this.fineWitnessUnaryReceipts.isEmpty()) {
                throw new IllegalArgumentException(
                        "ordinary C3 catalog cannot retain fine unary receipts");
            }
        } else {
            // A fine catalog needs exactly seven receipts, and receipt i must match template i and
            // coarse anchor i. With fewer than seven templates the lookups below throw
            // IndexOutOfBoundsException instead of this IllegalArgumentException.
            if (this.fineWitnessUnaryReceipts.size() != 7) {
                throw new IllegalArgumentException(
                        "fine C3 catalog needs seven exact unary witness receipts");
            }
            for (int ordinal = 0; ordinal < 7; ordinal++) {
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                        this.fineWitnessUnaryReceipts.get(ordinal);
                if (!receipt.accepted()
                        || !receipt.matches(
                        zone,
                        ordinal,
                        this.templates.get(ordinal).evidence().templateHash(),
                        this.coarseAnchors.get(ordinal))) {
                    throw new IllegalArgumentException(
                            "fine C3 unary witness receipt drifted at ordinal " + ordinal);
                }
            }
        }
        long traderLocations = this.templates.stream()
                .filter(candidate -> candidate.identity().traderRole()
                        != RegionalSettlementPlan.TraderRole.NONE)
                .count();
        if (traderLocations != expectedTraderCount) {
            throw new IllegalArgumentException(
                    "C3 local-place trader count differs from its target-count schedule");
        }
    }

    /**
     * Plans the C3 local-place catalog for the full canonical schedule of fifteen roles.
     */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets) {
        // The fifteen roles are taken from the canonical schedule in ordinal order, so this is the
        // full canonical prefix.
        ArrayList<RegionalSettlementPlan.LocationRole> roles =
                new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            roles.add(C3RegionalRoleSchedule.role(ordinal));
        }
        return create(worldSeed, zone, roles, assets);
    }

    /**
     * Plans one template per role of the supplied schedule, which must be a prefix of the
     * canonical role schedule.
     */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            MacroZone zone,
            List<RegionalSettlementPlan.LocationRole> roleSchedule,
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(zone, "C3 local-place catalog zone");
        Objects.requireNonNull(assets, "C3 local-place catalog assets");
        // Assets are adapted before planning because this path builds the catalog at plan version
        // 4, the version that replays against legacy-adapted assets.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        roleSchedule = roleSchedule == null ? List.of() : List.copyOf(roleSchedule);
        // The returned count is discarded; only the call itself matters here.
        C3RegionalRoleSchedule.traderCount(roleSchedule.size());
        for (int ordinal = 0; ordinal < roleSchedule.size(); ordinal++) {
            // The supplied schedule must match the canonical role at every position, so only a
            // prefix of the canonical schedule is accepted.
            if (roleSchedule.get(ordinal) != C3RegionalRoleSchedule.role(ordinal)) {
                throw new IllegalArgumentException(
                        "C3 role schedule differs from its canonical target-count prefix");
            }
        }
        ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                new ArrayList<>(roleSchedule.size());
        for (int ordinal = 0; ordinal < roleSchedule.size(); ordinal++) {
            templates.add(C3LocalPlaceTemplatePlanner.plan(
                    worldSeed,
                    zone,
                    ordinal,
                    roleSchedule.get(ordinal),
                    assets));
        }
        // An empty or null schedule fails here, because getFirst throws NoSuchElementException on
        // an empty list. The catalog hash is taken from the first template, and the identity check
        // then requires every other template to share it.
        return new C3LocalPlaceCatalog(
                worldSeed,
                zone,
                templates.getFirst().assetCatalogHash(),
                templates,
                List.of(),
                Set.of());
    }

    /**
     * Rebuilds a template catalog for replay at plan version 4. Each persisted location selects
     * its own persisted layout variant from the reconstructed asset-bound variant set.
     */
    public static C3LocalPlaceCatalog createForReplay(
            long worldSeed,
            MacroZone zone,
            List<RegionalSettlementPlan.Location> persistedLocations,
            RuntimeAssetCatalog.Snapshot assets) {
        // Plan version 4 is the default replay version.
        return createForReplay(
                4,
                worldSeed,
                zone,
                persistedLocations,
                assets);
    }

    /** Version-bound variant; plan version 4 replays against the legacy-adapted assets. */
    public static C3LocalPlaceCatalog createForReplay(
            int planVersion,
            long worldSeed,
            MacroZone zone,
            List<RegionalSettlementPlan.Location> persistedLocations,
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(zone, "C3 replay zone");
        Objects.requireNonNull(assets, "C3 replay assets");
        // Only plan version 4 replays against the legacy-adapted assets. Any other version plans
        // against the snapshot as given.
        if (planVersion == 4) {
            assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        }
        persistedLocations = persistedLocations == null
                ? List.of()
                : List.copyOf(persistedLocations);
        // The returned count is discarded; only the call itself matters here.
        C3RegionalRoleSchedule.traderCount(
                planVersion,
                zone,
                persistedLocations.size());
        ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                new ArrayList<>(persistedLocations.size());
        for (int ordinal = 0; ordinal < persistedLocations.size(); ordinal++) {
            RegionalSettlementPlan.Location location = persistedLocations.get(ordinal);
            RegionalSettlementPlan.LocationRole expectedRole = C3RegionalRoleSchedule
                    .totalRole(planVersion, zone, ordinal);
            RegionalSettlementPlan.TraderRole expectedTraderRole = C3RegionalRoleSchedule
                    .totalTraderRole(planVersion, zone, ordinal);
            if (location == null
                    || location.role() != expectedRole
                    || location.traderRole() != expectedTraderRole) {
                throw new IllegalArgumentException(
                        "persisted C3 roles or traders differ from the versioned canonical target-count prefix");
            }
            // Primary outpost ordinals select from the primary trader outpost variants. All other
            // ordinals select from the variants for their expected role and trader role.
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> replayVariants =
                    C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(planVersion, zone, ordinal)
                            ? C3LocalPlaceTemplatePlanner.planPrimaryTraderOutpostVariants(
                            worldSeed, zone, ordinal, assets)
                            : C3LocalPlaceTemplatePlanner.planVariants(
                            worldSeed, zone, ordinal, expectedRole, expectedTraderRole, assets);
            // A persisted location is matched on its id, its trader role and its persisted
            // template hash, and the first match is used. A location without layout evidence never
            // matches, so it fails here.
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                    replayVariants.stream()
                            .filter(candidate -> candidate.identity().locationId()
                                    .equals(location.id())
                                    && candidate.identity().traderRole() == location.traderRole()
                                    && location.localLayoutEvidence()
                                    .map(evidence -> evidence.templateHash()
                                            .equals(candidate.evidence().templateHash()))
                                    .orElse(false))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "persisted C3 layout variant is absent from its asset-bound catalog: "
                                            + location.id()));
            templates.add(template);
        }
        // A replay catalog carries no coarse simulation or fine authority. Its identity and trader
        // checks run against the requested plan version.
        return new C3LocalPlaceCatalog(
                worldSeed,
                zone,
                templates.getFirst().assetCatalogHash(),
                templates,
                List.of(),
                Set.of(),
                null,
                List.of(),
                false,
                null,
                planVersion);
    }

    /** Plans the catalog from a zone grid without a routing grid. */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RuntimeAssetCatalog.Snapshot assets) {
        // Planning proceeds without a routing grid, so no workspace is released afterwards.
        return create(worldSeed, grid, null, assets);
    }

    /** Plans the catalog and afterwards releases a primitive routing grid's certified site workspace. */
    public static C3LocalPlaceCatalog create(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        try {
            return createWithRoutingWorkspace(worldSeed, grid, routingGrid, assets);
        } finally {
            if (routingGrid instanceof PrimitiveRoutingComponentAuthority primitive) {
                primitive.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * Route source for primary outpost roads. Callers may pass null to route uncached.
     */
    @FunctionalInterface
    private interface PrimaryRoadRouteLookup {
        RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView grid,
                WorldBlueprintV3.EntranceSpec source,
                WorldBlueprintV3.EntranceSpec target,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier forcedTier);
    }

    private record V8BroadPrefixAttempt(
            List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A broad prefix needs at least two placements and a coverage witness floor from 2 up
            // to the placement count. Otherwise there is no owner/outpost interval to cover.
            if (placements.size() < 2 || coverageWitnessFloor < 2 || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        private IllegalStateException externalFailure() {
            // Valid ordinals are 0 to 6. The external failure is a plain IllegalStateException
            // with the same message, so the private subtype never escapes.
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    /**
     * Seals the primary coarse capacity of a zone. The routing workspace is
     * released unless it was handed over to the returned preparation.
     */
    static C3V7Preparation.LazyReady prepareV8(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        // Ownership flag for the routing workspace. It turns true only after the ready result is
        // built, so every throw on the way out releases the workspace in the finally block.
        boolean transferredWorkspace = false;
        try {
            Objects.requireNonNull(grid, "C3 v8 cheap-capacity grid");
            Objects.requireNonNull(assets, "C3 v8 cheap-capacity assets");
            if (grid.worldSeed() != worldSeed) {
                throw new IllegalArgumentException("C3 v8 cheap-capacity grid seed drifted");
            }
            var primitive = requireV8PrimitiveAuthority(grid, routingGrid);
            // The revision is read before selection so a change made during selection can be
            // detected afterwards.
            long routingRevision = routingGrid.routingAuthorityRevision();
            if (routingRevision < 0L) {
                throw new IllegalArgumentException("C3 v8 cheap-capacity routing revision is negative");
            }
            var completeVariants = completeV8AuthoredVariants(worldSeed, grid.zone(), assets);
            int routingStep = routingGrid.gridStepBlocks();
            var completeStencils = lazySupportStencils(completeVariants, routingStep);
            // Every variant was planned eagerly above, so all loaded flags start true.
            boolean[] authoredVariantsLoaded = new boolean[completeVariants.size()];
            Arrays.fill(authoredVariantsLoaded, true);
            // Owner and coverage cells are separate copies of the same grid cells and are passed
            // separately below.
            List<DynamicRegionalPlanner.UsableCell> ownerCells = List.copyOf(grid.cells());
            List<DynamicRegionalPlanner.UsableCell> coverageCells = List.copyOf(grid.cells());
            Set<RegionalSettlementPlan.Point> dryPoints = ownerCells.stream()
                    .map(DynamicRegionalPlanner.UsableCell::point)
                    .collect(Collectors.toUnmodifiableSet());
            // A zone with fewer usable cells than required locations is rejected before any
            // placement search.
            int requiredLocations = C3RegionalRoleSchedule.minimumTarget(5, grid.zone());
            if (ownerCells.size() < requiredLocations) {
                throw new C3V7Preparation.ZoneCapacityUnavailableException(grid.zone(), requiredLocations,
                        "owner_cells=" + ownerCells.size());
            }
            // Selection gets mutable copies. The complete variant and stencil lists handed to the
            // preparation stay as planned.
            var mutableVariants = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(
                    completeVariants);
            var mutableStencils = new ArrayList<List<CoarseStencil>>(completeStencils);
            V8BroadPrefixAttempt primaryAttempt;
            try {
                primaryAttempt = selectBroadPlacements(C3V7Preparation.Trigger.PRIMARY_COARSE_READY,
                        requiredLocations, worldSeed, grid, coverageCells, dryPoints, routingGrid, assets,
                        mutableVariants, mutableStencils, authoredVariantsLoaded, routingStep, routingStep,
                        BroadStencilMode.SUPPORT_REQUIRED);
            } catch (MinimumPrefixMissing missing) {
                // The revision is checked even when no prefix was found. A routing change then
                // surfaces as planning-unknown rather than as missing zone capacity.
                requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
                throw new C3V7Preparation.ZoneCapacityUnavailableException(grid.zone(), requiredLocations,
                        missing.getMessage());
            }
            var primaryPrefix = primaryAttempt.placements();
            int capacityLocations = primaryPrefix.size();
            int coverageWitnessFloor = primaryAttempt.coverageWitnessFloor();
            // Capacity must lie between the required count and 15, the number of total ordinals.
            // The witness floor must lie between the required count and the capacity.
            if (capacityLocations < requiredLocations || capacityLocations > 15
                    || coverageWitnessFloor < requiredLocations || coverageWitnessFloor > capacityLocations) {
                throw new C3V7Preparation.ZoneCapacityUnavailableException(grid.zone(), requiredLocations,
                        "canonical_prefix=" + capacityLocations + ";coverage_witness_floor=" + coverageWitnessFloor);
            }
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> primaryTemplates = primaryPrefix.stream()
                    .map(BroadPlacement::template).toList();
            List<RegionalSettlementPlan.Point> primaryAnchors = primaryPrefix.stream()
                    .map(BroadPlacement::anchor).toList();
            int[] primaryOwnerIndexes = primaryOwnerIndexes(ownerCells, primaryAnchors);
            int[] primaryCandidateIds = primaryCandidateIds(ownerCells, completeVariants, primaryPrefix,
                    primaryOwnerIndexes, primaryAttempt.primaryOutpost());
            // The site grid step is always 256 here, so 10 coverage cells give 10 * 256 * 256 =
            // 655,360 blocks. multiplyExact throws ArithmeticException on overflow instead of
            // wrapping.
            long usableAreaBlocks = Math.multiplyExact(coverageCells.size(),
                    Math.multiplyExact((long) grid.gridStepBlocks(), grid.gridStepBlocks()));
            String inputFingerprint = v8CapacityInputFingerprint(worldSeed, grid, routingRevision, completeVariants);
            var preparation = new LazyPreparation(C3V7Preparation.Trigger.PRIMARY_COARSE_READY, 5,
                    requiredLocations, coverageWitnessFloor, capacityLocations, inputFingerprint, worldSeed, grid,
                    routingGrid, assets, completeVariants, completeStencils, authoredVariantsLoaded, routingStep,
                    routingStep, primitive, null, null, primaryTemplates, primaryAnchors, ownerCells,
                    primaryOwnerIndexes, primaryCandidateIds, coverageCells, true, null);
            var capacity = new C3V7Preparation.ZoneCapacity(2, worldSeed, grid.zone(),
                    inputFingerprint, requiredLocations, coverageWitnessFloor, capacityLocations, usableAreaBlocks);
            var result = new C3V7Preparation.LazyReady(C3V7Preparation.Trigger.PRIMARY_COARSE_READY,
                    preparation, capacity);
            transferredWorkspace = true;
            return result;
        } finally {
            if (!transferredWorkspace && routingGrid instanceof PrimitiveRoutingComponentAuthority primitive) {
                primitive.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /** Requires the monotone primitive routing authority on a 256-block site grid. */
    private static PrimitiveRoutingComponentAuthority requireV8PrimitiveAuthority(
            DynamicRegionalPlanner.ZoneGrid cells,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(routingGrid, "C3 v8 cheap-capacity routing grid");
        // The routing step must divide the 256-block site step. 64 or 128 pass, while 96 is
        // rejected.
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitive)
                || !(routingGrid instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView)
                || cells.gridStepBlocks() != 256
                || cells.gridStepBlocks() % routingGrid.gridStepBlocks() != 0) {
            throw new IllegalArgumentException(
                    "C3 v8 cheap capacity requires the monotone primitive analytical authority");
        }
        return primitive;
    }

    /** Fails as planning-unknown when the routing authority revision has changed. */
    static void requireUnchangedV8RoutingAuthority(long before, long after) {
        // Any difference fails, including a larger revision.
        if (after != before) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=capacity-witness-routing-authority-changed");
        }
    }

    /** Plans the authored variants for all 15 total ordinals of the zone. */
    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeV8AuthoredVariants(
            long worldSeed,
            MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets) {
        var result = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
        // Each total ordinal 0 to 14 is planned either as a primary trader outpost or through its
        // normal ordinal, which fixes its role and trader role.
        for (int total = 0; total < 15; total++) {
            if (C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(5, zone, total)) {
                result.add(List.copyOf(C3LocalPlaceTemplatePlanner.planPrimaryTraderOutpostVariants(
                        worldSeed, zone, total, assets)));
            } else {
                int normalOrdinal = C3RegionalRoleSchedule.normalOrdinal(5, zone, total);
                result.add(List.copyOf(C3LocalPlaceTemplatePlanner.planVariants(
                        worldSeed, zone, total,
                        C3RegionalRoleSchedule.role(5, zone, normalOrdinal),
                        C3RegionalRoleSchedule.traderRole(5, zone, normalOrdinal),
                        assets)));
            }
        }
        return List.copyOf(result);
    }

    private static PrimaryOutpostProposal primaryOutpostProposal(
            long worldSeed,
            MacroZone zone,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimaryRoadRouteLookup primaryRoadRoutes,
            int cityCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate city,
            RegionalSettlementPlan.Point cityAnchor,
            int outpostCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            RegionalSettlementPlan.Point outpostAnchor,
            WorldBlueprintV3.Direction roadsideDirection,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectedTier) {
        // Only the ordinal-0 city with no trader role can pair with a primary trader outpost. Null
        // means no proposal for this pair, not an error.
        if (city.identity().ordinal() != 0
                || city.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE
                || !C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(outpostTemplate)) {
            return null;
        }
        var cityBounds = primaryTranslatedBounds(city.builtBounds(), cityAnchor);
        var outpostBounds = primaryTranslatedBounds(outpostTemplate.builtBounds(), outpostAnchor);
        int exactDistance = C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                cityBounds, outpostBounds);
        // The pair is dropped unless the bounds gap equals the exact horizontal distance and that
        // distance is legal.
        if (cityBounds.gap(outpostBounds) != exactDistance
                || !C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)) {
            return null;
        }
        var cityAuthored = primaryCityTraderGateway(city, cityAnchor);
        if (cityAuthored == null) {
            return null;
        }
        var cityGateway = primaryTranslatedEntrance(city.materializerGateway(), cityAnchor);
        var outpostGateway = primaryTranslatedEntrance(outpostTemplate.materializerGateway(), outpostAnchor);
        var outpostEnvelope = outpostTemplate.envelope().at(outpostAnchor.x(), outpostAnchor.z());
        // Only START_FOREST proposals carry a spawn portal and corridor.
        var startGatewayPortal = zone == MacroZone.START_FOREST
                ? Optional.of(cityGateway)
                : Optional.<WorldBlueprintV3.EntranceSpec>empty();
        var startCorridor = zone == MacroZone.START_FOREST
                ? Optional.of(primarySpawnCorridor(cityGateway))
                : Optional.<LocalPlaceEnvelope.PlacedEnvelope>empty();
        var includedEdge = new ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate>();
        var includedRoad = new ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate>();
        var geometries = new HashMap<String, PrimaryOutpostGeometry>();
        var authoredIdentities = new HashSet<WorldBlueprintV3.EntranceSpec>();
        // The authored gateway counts as a separate candidate only when it differs from the
        // materializer gateway. Its identity is recorded even when the tier filter skips it, so an
        // identical roadside gate is not added twice.
        if (!cityAuthored.equals(cityGateway)) {
            if (selectedTier == null
                    || selectedTier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE) {
                addPrimaryOutpostGatewayCandidate(routingGrid, primaryRoadRoutes,
                        cityCandidateId, outpostCandidateId, cityBounds, outpostAnchor,
                        outpostTemplate, outpostBounds, outpostEnvelope, cityAuthored,
                        outpostGateway, WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE,
                        "authored", includedEdge, geometries);
            }
            authoredIdentities.add(cityAuthored);
        }
        var roadside = primaryRoadsideTraderGateway(cityBounds, outpostBounds,
                roadsideDirection, routingGrid.gridStepBlocks());
        // add returns false for a duplicate, so a roadside gate equal to the authored one is
        // skipped.
        if ((selectedTier == null
                || selectedTier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE)
                && !roadside.equals(cityGateway) && authoredIdentities.add(roadside)) {
            addPrimaryOutpostGatewayCandidate(routingGrid, primaryRoadRoutes,
                    cityCandidateId, outpostCandidateId, cityBounds, outpostAnchor,
                    outpostTemplate, outpostBounds, outpostEnvelope, roadside, outpostGateway,
                    WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE,
                    roadsideDirection.name().toLowerCase(Locale.ROOT),
                    includedRoad, geometries);
        }
        // Unsigned formatting keeps ids non-negative as text, so -1 becomes "4294967295".
        var proposal = new C3PrimaryTraderGatewayPlanner.CityProposal(
                Integer.toUnsignedString(cityCandidateId), zone, cityBounds,
                startGatewayPortal, startCorridor, includedEdge, includedRoad);
        var included = C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal);
        if (included.isEmpty()) {
            return null;
        }
        var includedGeometries = new HashMap<String, PrimaryOutpostGeometry>();
        // Every ranked candidate must have geometry recorded under its id. An id that was never
        // added fails requireNonNull.
        for (var candidate : included) {
            includedGeometries.put(candidate.candidateId(), Objects.requireNonNull(
                    geometries.get(candidate.candidateId()), "primary outpost ranked geometry"));
        }
        return new PrimaryOutpostProposal(proposal, includedGeometries);
    }

    private static void addPrimaryOutpostGatewayCandidate(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimaryRoadRouteLookup primaryRoadRoutes,
            int cityCandidateId,
            int outpostCandidateId,
            WorldBlueprintV3.Bounds cityBounds,
            RegionalSettlementPlan.Point outpostAnchor,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope,
            WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier,
            String suffix,
            ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate> candidatesByTier,
            HashMap<String, PrimaryOutpostGeometry> geometries) {
        // With no lookup supplied, each route is computed uncached.
        var route = primaryRoadRoutes == null
                ? uncachedPrimaryRoadRoute(
                        routingGrid, cityGateway, outpostGateway, tier)
                : primaryRoadRoutes.route(
                        routingGrid, cityGateway, outpostGateway, tier);
        // Without a route the candidate is left out and nothing is recorded.
        if (route == null) {
            return;
        }
        var relativeRoad = primaryRoadEnvelope(route.centerLine(), outpostAnchor);
        // The id is the pair id plus the suffix, either "authored" or the lowercased direction
        // such as "-north". The same id overwrites an earlier geometry.
        var candidateId = primaryOutpostCandidateId(cityCandidateId, outpostCandidateId)
                + "-" + suffix;
        var transfer = new C3PrimaryTraderGatewayPlanner.GatewayCandidate(
                candidateId, cityGateway, outpostBounds, outpostEnvelope,
                relativeRoad.at(outpostAnchor.x(), outpostAnchor.z()), true);
        var geometry = new PrimaryOutpostGeometry(
                tier, cityGateway, outpostTemplate.gateway(), outpostBounds,
                outpostTemplate.envelope(), relativeRoad, route,
                C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                        cityBounds, outpostBounds));
        geometries.put(candidateId, geometry);
        candidatesByTier.add(transfer);
    }

    private static WorldBlueprintV3.EntranceSpec primaryRoadsideTraderGateway(
            WorldBlueprintV3.Bounds cityBounds,
            WorldBlueprintV3.Bounds outpostBounds,
            WorldBlueprintV3.Direction preferredDirection,
            int routingStep) {
        if (routingStep <= 0) {
            throw new IllegalArgumentException("primary outpost roadside routing step must be positive");
        }
        // Summing in long avoids int overflow, and division truncates toward zero. For minX -3 and
        // maxX 0 the target is -1. toIntExact throws if the midpoint does not fit in an int.
        int targetX = Math.toIntExact(
                ((long) outpostBounds.minX() + outpostBounds.maxX()) / 2L);
        int targetZ = Math.toIntExact(
                ((long) outpostBounds.minZ() + outpostBounds.maxZ()) / 2L);
        // The outpost center is clamped onto the chosen city edge. For city x 0..100 and target x
        // 150, a NORTH gate sits at x 100 on minZ.
        var center = switch (preferredDirection) {
            case NORTH -> new WorldBlueprintV3.Point(Math.max(cityBounds.minX(), Math.min(cityBounds.maxX(), targetX)), cityBounds.minZ());
            case SOUTH -> new WorldBlueprintV3.Point(Math.max(cityBounds.minX(), Math.min(cityBounds.maxX(), targetX)), cityBounds.maxZ());
            case EAST -> new WorldBlueprintV3.Point(cityBounds.maxX(), Math.max(cityBounds.minZ(), Math.min(cityBounds.maxZ(), targetZ)));
            case WEST -> new WorldBlueprintV3.Point(cityBounds.minX(), Math.max(cityBounds.minZ(), Math.min(cityBounds.maxZ(), targetZ)));
        };
        // The returned entrance uses the point from primaryGridPort at the routing step, not the
        // raw clamped center.
        var gate = primaryGridPort(
                new WorldBlueprintV3.EntranceSpec(center, preferredDirection,
                        preferredDirection.axis()), routingStep);
        return new WorldBlueprintV3.EntranceSpec(gate, preferredDirection, preferredDirection.axis());
    }
    private record PrimaryOutpostGeometry(WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier,
                                          WorldBlueprintV3.EntranceSpec cityTraderGateway,
                                          LocalPlaceGateway outpostGateway,
                                          WorldBlueprintV3.Bounds outpostBounds,
                                          LocalPlaceEnvelope reservedOutpostEnvelope,
                                          LocalPlaceEnvelope gatewayRoadEnvelope,
                                          RegionalGridRoutePlanner.Route route,
                                          int shortestBoundsGapBlocks) {
        /**
         * Every component except the gap distance must be non-null.
         */
        private PrimaryOutpostGeometry {
            Objects.requireNonNull(selectionTier, "primary outpost selection tier");
            Objects.requireNonNull(cityTraderGateway, "primary outpost city gateway");
            Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            Objects.requireNonNull(outpostBounds, "primary outpost built bounds");
            Objects.requireNonNull(reservedOutpostEnvelope, "primary outpost reservation");
            Objects.requireNonNull(gatewayRoadEnvelope, "primary outpost road envelope");
            Objects.requireNonNull(route, "primary outpost exact road candidate");
        }
    }

    private record PrimaryOutpostProposal(C3PrimaryTraderGatewayPlanner.CityProposal proposal,
                                          Map<String, PrimaryOutpostGeometry> geometries) {
        /**
         * Ranks the proposal with seed 0 and requires a geometry for every ranked candidate. An
         * empty map is rejected even if nothing is ranked. Map.copyOf also rejects null keys and
         * values.
         */
        private PrimaryOutpostProposal {
            Objects.requireNonNull(proposal, "primary outpost city proposal");
            geometries = Map.copyOf(Objects.requireNonNull(geometries, "primary outpost proposal geometries"));
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> ranked =
                    C3PrimaryTraderGatewayPlanner.rankedCandidates(0L, proposal);
            if (geometries.isEmpty()) {
                throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
            }
            for (C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate : ranked) {
                if (!geometries.containsKey(candidate.candidateId())) {
                    throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
                }
            }
        }

        /**
         * Throws if the candidate has no geometry in this proposal.
         */
        private PrimaryOutpostGeometry geometry(C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate) {
            return Objects.requireNonNull(geometries.get(candidate.candidateId()), "primary outpost selected geometry");
        }
    }

    private static WorldBlueprintV3.EntranceSpec primaryCityTraderGateway(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        List<CityDistrictLayout.ExpansionSocket> sockets =
                template.settlementPlan().cityLayout().expansionSockets().stream()
                        .filter(candidate -> candidate.role()
                                == CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE)
                        .sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id))
                        .toList();
        // Zero or several large external sockets leave no single city gateway, so the result is
        // null.
        if (sockets.size() != 1) {
            return null;
        }
        CityDistrictLayout.ExpansionSocket socket = sockets.getFirst();
        int grid = template.settlementPlan().gridCellSize();
        GridPos road = socket.roadCell();
        // Centre of the road cell in world blocks. Example: originX 100, road.x 3, grid 8 gives
        // 100 + 24 + 4 = 128.
        int roadCenterX = Math.addExact(
                template.originX(),
                Math.addExact(Math.multiplyExact(road.x(), grid), grid / 2));
        int roadCenterZ = Math.addExact(
                template.originZ(),
                Math.addExact(Math.multiplyExact(road.z(), grid), grid / 2));
        WorldBlueprintV3.Bounds built = template.builtBounds();
        // Project the road cell center onto the built edge facing the socket's outward direction.
        WorldBlueprintV3.Point local = switch (socket.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(Math.max(
                    built.minX(), Math.min(built.maxX(), roadCenterX)), built.minZ());
            case EAST -> new WorldBlueprintV3.Point(built.maxX(), Math.max(
                    built.minZ(), Math.min(built.maxZ(), roadCenterZ)));
            case SOUTH -> new WorldBlueprintV3.Point(Math.max(
                    built.minX(), Math.min(built.maxX(), roadCenterX)), built.maxZ());
            case WEST -> new WorldBlueprintV3.Point(built.minX(), Math.max(
                    built.minZ(), Math.min(built.maxZ(), roadCenterZ)));
        };
        WorldBlueprintV3.Direction outward = primaryDirection(socket.outward());
        return new WorldBlueprintV3.EntranceSpec(
                new WorldBlueprintV3.Point(
                        Math.addExact(anchor.x(), local.x()), Math.addExact(anchor.z(), local.z())),
                outward,
                outward.axis());
    }

    private static WorldBlueprintV3.Direction primaryDirection(CardinalDirection direction) {
        return switch (Objects.requireNonNull(direction, "primary outpost direction")) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
    }

    private static WorldBlueprintV3.EntranceSpec primaryTranslatedEntrance(
            WorldBlueprintV3.EntranceSpec entrance,
            RegionalSettlementPlan.Point candidatePosition) {
        return new WorldBlueprintV3.EntranceSpec(
                new WorldBlueprintV3.Point(
                        Math.addExact(candidatePosition.x(), entrance.point().x()),
                        Math.addExact(candidatePosition.z(), entrance.point().z())),
                entrance.outward(),
                entrance.axis());
    }

    private static WorldBlueprintV3.Bounds primaryTranslatedBounds(
            WorldBlueprintV3.Bounds bounds,
            RegionalSettlementPlan.Point candidatePosition) {
        return new WorldBlueprintV3.Bounds(
                Math.addExact(candidatePosition.x(), bounds.minX()),
                Math.addExact(candidatePosition.z(), bounds.minZ()),
                Math.addExact(candidatePosition.x(), bounds.maxX()),
                Math.addExact(candidatePosition.z(), bounds.maxZ()));
    }

    /**
     * Plans without a graph observation workspace, so there is no disconnection shortcut and
     * nothing is retained.
     */
    private static RegionalGridRoutePlanner.Route uncachedPrimaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView grid,
            WorldBlueprintV3.EntranceSpec source,
            WorldBlueprintV3.EntranceSpec destination,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier) {
        return primaryRoadRoute(grid, source, destination, selectionTier, null);
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView grid,
            WorldBlueprintV3.EntranceSpec source,
            WorldBlueprintV3.EntranceSpec destination,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier,
            RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations) {
        int step = grid.gridStepBlocks();
        // A non-positive step would make every grid alignment below divide by zero.
        if (step <= 0) {
            return null;
        }
        // ROAD_SIDE sources start routing from the gateway point itself. Every other tier, and
        // every destination, first snaps to a grid port beyond the gateway.
        WorldBlueprintV3.Point sourcePort = selectionTier
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE
                ? source.point() : primaryGridPort(source, step);
        WorldBlueprintV3.Point destinationPort = primaryGridPort(destination, step);
        RegionalGridRoutePlanner.Route core = null;
        try {
            // When both ports coincide the planner is skipped, but the shared port must still have
            // a routing sample.
            if (!sourcePort.equals(destinationPort)) {
                RegionalSettlementPlan.Point sourcePoint = new RegionalSettlementPlan.Point(
                        sourcePort.x(), sourcePort.z());
                RegionalSettlementPlan.Point destinationPoint = new RegionalSettlementPlan.Point(
                        destinationPort.x(), destinationPort.z());
                // A pair already observed as disconnected is answered without planning again. This
                // shortcut exists only when a workspace is supplied.
                if (graphObservations != null
                        && RegionalGridRoutePlanner.knownDisconnected(
                        graphObservations, sourcePoint, destinationPoint)) {
                    return null;
                }
                core = graphObservations == null
                        ? RegionalGridRoutePlanner.plan(
                        grid, sourcePoint, destinationPoint, 65_536)
                        : RegionalGridRoutePlanner
                        .planRetainingCompleteSourceComponent(
                                graphObservations,
                                sourcePoint,
                                destinationPoint,
                                65_536);
            } else if (grid.sample(new RegionalSettlementPlan.Point(
                    sourcePort.x(), sourcePort.z())) == null) {
                return null;
            }
        } catch (RegionalGridRoutePlanner.RouteException noRoute) {
            // Only an exhausted expansion budget becomes PlanningUnknownException, because it
            // means the search stopped before proving the ports are unconnected. Every other route
            // failure is a definite "no road", reported as null.
            if (noRoute.code()
                    == RegionalGridRoutePlanner.RouteFailureCode.EXPANSION_BUDGET_EXCEEDED) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason="
                                + "primary-outpost-route-work");
            }
            return null;
        } catch (RegionalGridRoutePlanner.RoutingAuthorityChangedException
                authorityChanged) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason="
                            + "capacity-witness-routing-authority-changed");
        } catch (ArithmeticException outsideWorld) {
            return null;
        }
        ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>();
        primaryAppendPoint(points, source.point());
        primaryAppendGatewayStub(points, source, sourcePort, true);
        if (core != null) {
            for (RegionalSettlementPlan.Point point : core.centerLine()) {
                primaryAppendPoint(points, new WorldBlueprintV3.Point(point.x(), point.z()));
            }
        }
        primaryAppendGatewayStub(points, destination, destinationPort, false);
        // Consecutive duplicates were dropped, so fewer than two points means there is no segment
        // to build.
        if (points.size() < 2) {
            return null;
        }
        int length = 0;
        for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
            WorldBlueprintV3.Point previous = points.get(pointIndex - 1);
            WorldBlueprintV3.Point next = points.get(pointIndex);
            // Routes must be axis-aligned. A diagonal step would break the Manhattan length and
            // the row-based road envelope.
            if (previous.x() != next.x() && previous.z() != next.z()) {
                return null;
            }
            length = Math.addExact(length, Math.toIntExact(
                    Math.abs((long) previous.x() - next.x())
                            + Math.abs((long) previous.z() - next.z())));
        }
        ArrayList<Integer> heights = new ArrayList<>(points.size());
        for (WorldBlueprintV3.Point point : points) {
            // Surface heights prefer the gateway stub authority when the grid provides one.
            // Long.MIN_VALUE marks a missing surface and rejects the whole route.
            long height = grid instanceof GatewayStubSurfaceAuthority authority
                    ? authority.gatewayStubSurfaceY(point.x(), point.z())
                    : grid.sampleSurfaceY(point.x(), point.z());
            if (height == Long.MIN_VALUE) {
                return null;
            }
            heights.add(Math.toIntExact(height));
        }
        // Steps steeper than 10 blocks are only allowed on edges the routing grid itself already vetted.
        for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
            if (!primaryReusableRoutingGridEdge(
                    points.get(pointIndex - 1), points.get(pointIndex), step)
                    && Math.abs(
                    (long) heights.get(pointIndex) - heights.get(pointIndex - 1)) > 10L) {
                return null;
            }
        }
        // The weighted cost is never below the geometric length. With no core search, expansions
        // count as 1.
        return new RegionalGridRoutePlanner.Route(
                points.stream().map(point -> new RegionalSettlementPlan.Point(
                                point.x(), point.z()))
                        .toList(),
                heights,
                length,
                Math.max(length, core == null ? length : core.weightedCost()),
                core == null ? 1 : core.expansions());
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView grid,
            WorldBlueprintV3.EntranceSpec source,
            WorldBlueprintV3.EntranceSpec destination,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier) {
        return primaryRoadRoute(grid, source, destination, selectionTier, null);
    }

    /**
     * True only when both endpoints lie on grid lines and are exactly one step apart. Example with
     * step 16: (32, 48) to (48, 48) qualifies, while (32, 48) to (64, 48) does not.
     */
    private static boolean primaryReusableRoutingGridEdge(
            WorldBlueprintV3.Point previous,
            WorldBlueprintV3.Point next,
            int step) {
        return Math.floorMod(previous.x(), step) == 0
                && Math.floorMod(previous.z(), step) == 0
                && Math.floorMod(next.x(), step) == 0
                && Math.floorMod(next.z(), step) == 0
                && Math.abs((long) previous.x() - next.x())
                + Math.abs((long) previous.z() - next.z()) == step;
    }

    /**
     * The corner takes the port's coordinate along the outward axis and the gateway's other
     * coordinate. The stub therefore leaves the gateway straight outward, then turns once toward
     * the port. Source stubs run gateway to corner to port. Destination stubs run the reverse and
     * also close on the gateway point itself.
     */
    private static void primaryAppendGatewayStub(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.EntranceSpec gateway,
            WorldBlueprintV3.Point port,
            boolean gatewayToPort) {
        WorldBlueprintV3.Point corner = switch (gateway.outward().axis()) {
            case X -> new WorldBlueprintV3.Point(port.x(), gateway.point().z());
            case Z -> new WorldBlueprintV3.Point(gateway.point().x(), port.z());
        };
        if (gatewayToPort) {
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, port);
        } else {
            primaryAppendPoint(points, port);
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, gateway.point());
        }
    }

    /**
     * Skips a point equal to the last one, so no zero-length segments appear.
     */
    private static void primaryAppendPoint(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.Point point) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Snaps one step outward along the gateway's facing and to the nearest grid line across it.
     * Example with step 16: a north-facing gateway at (37, 64) gives port (32, 48). The port lies
     * strictly past the gateway even when the gateway sits on a grid line, so 64 becomes 48, not
     * 64.
     */
    private static WorldBlueprintV3.Point primaryGridPort(
            WorldBlueprintV3.EntranceSpec gateway,
            int step) {
        int nearX = primaryNearestAligned(gateway.point().x(), step);
        int nearZ = primaryNearestAligned(gateway.point().z(), step);
        return switch (gateway.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(
                    nearX, primaryAlignedBefore(gateway.point().z(), step));
            case EAST -> new WorldBlueprintV3.Point(
                    primaryAlignedAfter(gateway.point().x(), step), nearZ);
            case SOUTH -> new WorldBlueprintV3.Point(
                    nearX, primaryAlignedAfter(gateway.point().z(), step));
            case WEST -> new WorldBlueprintV3.Point(
                    primaryAlignedBefore(gateway.point().x(), step), nearZ);
        };
    }

    /**
     * Ties go to the lower grid line: value 8 with step 16 returns 0. Long arithmetic keeps the
     * upper candidate from overflowing before toIntExact.
     */
    private static int primaryNearestAligned(int value, int step) {
        long before = Math.multiplyExact((long) Math.floorDiv(value, step), step);
        long after = Math.addExact(before, step);
        return Math.toIntExact(value - before <= after - value ? before : after);
    }

    /**
     * Always strictly less than value: 32 with step 16 gives 16.
     */
    private static int primaryAlignedBefore(int value, int step) {
        return Math.toIntExact(Math.multiplyExact(
                (long) Math.floorDiv(Math.subtractExact(value, 1), step), step));
    }

    /**
     * Always strictly greater than value: 32 with step 16 gives 48.
     */
    private static int primaryAlignedAfter(int value, int step) {
        return Math.toIntExact(Math.multiplyExact(
                Math.addExact(Math.floorDiv(value, step), 1L), step));
    }

    private static WorldBlueprintV3.Point primaryStep(
            WorldBlueprintV3.Point point,
            WorldBlueprintV3.Direction direction,
            int distance) {
        return new WorldBlueprintV3.Point(
                Math.addExact(point.x(), Math.multiplyExact(direction.stepX(), distance)),
                Math.addExact(point.z(), Math.multiplyExact(direction.stepZ(), distance)));
    }

    /**
     * Each segment is widened by halfWidth on both sides, giving a 5-block road. Rows are stored
     * relative to outpostOrigin. A centre line with fewer than two points yields an empty
     * envelope.
     */
    private static LocalPlaceEnvelope primaryRoadEnvelope(
            List<RegionalSettlementPlan.Point> centerLine,
            RegionalSettlementPlan.Point outpostOrigin) {
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        int halfWidth = 2;
        for (int pointIndex = 1; pointIndex < centerLine.size(); pointIndex++) {
            RegionalSettlementPlan.Point previous = centerLine.get(pointIndex - 1);
            RegionalSettlementPlan.Point next = centerLine.get(pointIndex);
            if (previous.z() == next.z()) {
                int minX = Math.min(previous.x(), next.x());
                int maxX = Math.max(previous.x(), next.x());
                // The loop ends by equality rather than <=, so a bound at Integer.MAX_VALUE cannot
                // wrap the counter.
                for (int z = Math.subtractExact(previous.z(), halfWidth); ; z++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(z, outpostOrigin.z()),
                            Math.subtractExact(minX, outpostOrigin.x()),
                            Math.subtractExact(maxX, outpostOrigin.x()),
                            LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (z == Math.addExact(previous.z(), halfWidth)) {
                        break;
                    }
                }
            } else if (previous.x() == next.x()) {
                int minZ = Math.min(previous.z(), next.z());
                int maxZ = Math.max(previous.z(), next.z());
                int minX = Math.subtractExact(previous.x(), halfWidth);
                int maxX = Math.addExact(previous.x(), halfWidth);
                for (int z = minZ; ; z++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(z, outpostOrigin.z()),
                            Math.subtractExact(minX, outpostOrigin.x()),
                            Math.subtractExact(maxX, outpostOrigin.x()),
                            LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (z == maxZ) {
                        break;
                    }
                }
            } else {
                throw new IllegalArgumentException("primary outpost road contains a diagonal segment");
            }
        }
        return new LocalPlaceEnvelope(rows);
    }

    /**
     * Covers 50 blocks outward from the gateway, padded by 1 on every side. That gives a
     * 3-block-wide strip 53 blocks long in world coordinates, since it is placed at (0, 0).
     */
    private static LocalPlaceEnvelope.PlacedEnvelope primarySpawnCorridor(
            WorldBlueprintV3.EntranceSpec gateway) {
        WorldBlueprintV3.Point start = gateway.point();
        WorldBlueprintV3.Point end = primaryStep(start, gateway.outward(), 50);
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        int minX = Math.subtractExact(Math.min(start.x(), end.x()), 1);
        int maxX = Math.addExact(Math.max(start.x(), end.x()), 1);
        int minZ = Math.subtractExact(Math.min(start.z(), end.z()), 1);
        int maxZ = Math.addExact(Math.max(start.z(), end.z()), 1);
        for (int z = minZ; ; z++) {
            rows.add(LocalPlaceEnvelope.RowSpan.of(
                    z, minX, maxX, LocalPlaceEnvelope.Category.DRY_CORE));
            if (z == maxZ) {
                break;
            }
        }
        return new LocalPlaceEnvelope(rows).at(0, 0);
    }

    /**
     * Unsigned base 36, so negative ids still render without a sign. Example: (35, 36) gives
     * "z-10".
     */
    private static String primaryOutpostCandidateId(int cityCandidateId, int outpostCandidateId) {
        return Integer.toUnsignedString(cityCandidateId, 36)
                + "-"
                + Integer.toUnsignedString(outpostCandidateId, 36);
    }

    /**
     * Narrows a proposal to the one chosen road. A CITY_EDGE geometry puts the road in the first
     * candidate list, any other tier in the second. The single geometry must match so the
     * re-ranking check in PrimaryOutpostProposal passes.
     */
    private static PrimaryOutpostProposal primaryOutpostSingletonProposal(
            PrimaryOutpostProposal window,
            C3PrimaryTraderGatewayPlanner.GatewayCandidate road) {
        PrimaryOutpostGeometry selectedGeometry = window.geometry(road);
        boolean cityEdge = selectedGeometry.selectionTier()
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE;
        C3PrimaryTraderGatewayPlanner.CityProposal source = window.proposal();
        C3PrimaryTraderGatewayPlanner.CityProposal singleton =
                new C3PrimaryTraderGatewayPlanner.CityProposal(
                        source.candidateId(),
                        source.zone(),
                        source.cityBuiltBounds(),
                        source.startSpawnGateway(),
                        source.drySpawnCorridor(),
                        cityEdge ? List.of(road) : List.of(),
                        cityEdge ? List.of() : List.of(road));
        return new PrimaryOutpostProposal(singleton, Map.of(road.candidateId(), selectedGeometry));
    }

    /**
     * Tries every direction, gap and lateral offset around the city. Each valid anchor adds one
     * entry per ranked gateway, and the entries come back sorted for lazy paging.
     */
    private static PrimaryOutpostDomain primaryOutpostDomain(
            long worldSeed, MacroZone zone, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimaryRoadRouteMemo primaryRoadRouteMemo, int cityCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate, RegionalSettlementPlan.Point cityAnchor,
            int outpostVariant, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            CoarseStencil outpostStencil) {
        var entries = new ArrayList<PrimaryOutpostDomainEntry>();
        var visited = new HashSet<RegionalSettlementPlan.Point>();
        var cityBounds = primaryTranslatedBounds(cityTemplate.builtBounds(), cityAnchor);
        for (var direction : WorldBlueprintV3.Direction.values()) {
            for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                    var anchor = primaryScheduledOutpostAnchor(
                            cityBounds, outpostTemplate.builtBounds(), direction, gap, lateral,
                            routingGrid.gridStepBlocks());
                    // Snapping to the routing grid can map different gap and lateral pairs to the
                    // same anchor. The set is shared across directions, so an anchor reached from
                    // two directions keeps only the first direction in enum order.
                    if (!visited.add(anchor)) {
                        continue;
                    }
                    var outpostBounds = primaryTranslatedBounds(outpostTemplate.builtBounds(), anchor);
                    // The distance checks run on the grid-aligned anchor, not the raw one, because
                    // alignment can shift the scheduled gap. A candidate also needs its bounds gap
                    // to equal the horizontal bounds distance, and a stencil fit with no
                    // exclusions.
                    if (!C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)
                            || cityBounds.gap(outpostBounds)
                                    != C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                                            cityBounds, outpostBounds)
                            || !supports(anchor, outpostStencil, Set.of(), routingGrid)) {
                        continue;
                    }
                    int outpostCandidateId = primaryOutpostStableCandidateId(outpostVariant, anchor);
                    var proposal = primaryOutpostProposal(
                            worldSeed, zone, routingGrid, primaryRoadRouteMemo, cityCandidateId,
                            cityTemplate, cityAnchor, outpostCandidateId, outpostTemplate, anchor,
                            direction, null);
                    if (proposal == null) {
                        continue;
                    }
                    for (var gateway : C3PrimaryTraderGatewayPlanner.rankedCandidates(
                            worldSeed, proposal.proposal())) {
                        entries.add(new PrimaryOutpostDomainEntry(
                                anchor, primaryOutpostSingletonProposal(proposal, gateway),
                                C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(cityBounds, outpostBounds),
                                primaryOutpostDomainTie(
                                        worldSeed, outpostTemplate, anchor, gateway.candidateId())));
                        // The limit matches the 256-entry page that PrimaryOutpostDomain enforces.
                        // Exceeding it aborts with a planning-unknown result instead of truncating
                        // the list.
                        if (entries.size() > 256) {
                            throw new LazyC3CandidateSearch.PlanningUnknownException(
                                    "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow");
                        }
                    }
                }
            }
        }
        // Total order: CITY_EDGE tier first, then preferred entries, then the unsigned stable tie,
        // then anchor x and z. The result does not depend on the order of the loops above.
        entries.sort((left, right) -> {
            int compared = Integer.compare(left.tierRank(worldSeed), right.tierRank(worldSeed));
            if (compared != 0) {
                return compared;
            }
            compared = Boolean.compare(right.preferred(), left.preferred());
            if (compared != 0) {
                return compared;
            }
            compared = Long.compareUnsigned(left.stableTie(), right.stableTie());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(left.anchor().x(), right.anchor().x());
            return compared != 0 ? compared : Integer.compare(left.anchor().z(), right.anchor().z());
        });
        return new PrimaryOutpostDomain(entries);
    }

    private static RegionalSettlementPlan.Point primaryScheduledOutpostAnchor(
            WorldBlueprintV3.Bounds cityBounds, WorldBlueprintV3.Bounds relativeOutpostBounds,
            WorldBlueprintV3.Direction direction, int gap, int lateral, int routingStep) {
        if (routingStep <= 0) {
            throw new IllegalArgumentException("primary outpost routing step must be positive");
        }
        // The sum is done in long so min plus max cannot overflow int. Division truncates toward
        // zero, e.g. min -3 and max 0 give center -1.
        int cityCenterX = Math.toIntExact(
                ((long) cityBounds.minX() + cityBounds.maxX()) / 2L);
        int cityCenterZ = Math.toIntExact(
                ((long) cityBounds.minZ() + cityBounds.maxZ()) / 2L);
        int outpostCenterX = Math.toIntExact(
                ((long) relativeOutpostBounds.minX() + relativeOutpostBounds.maxX()) / 2L);
        int outpostCenterZ = Math.toIntExact(
                ((long) relativeOutpostBounds.minZ() + relativeOutpostBounds.maxZ()) / 2L);
        // The anchor translates relative outpost bounds into world space. For NORTH, city minZ
        // 100, gap 64 and outpost maxZ 20 give anchor z 16, so the outpost's world maxZ is 36,
        // which is 64 blocks north of the city. Lateral shifts along the city edge.
        var raw = switch (direction) {
            case NORTH -> new RegionalSettlementPlan.Point(
                    Math.addExact(Math.subtractExact(cityCenterX, outpostCenterX), lateral),
                    Math.subtractExact(
                            Math.subtractExact(cityBounds.minZ(), gap),
                            relativeOutpostBounds.maxZ()));
            case EAST -> new RegionalSettlementPlan.Point(
                    Math.subtractExact(Math.addExact(cityBounds.maxX(), gap), relativeOutpostBounds.minX()),
                    Math.addExact(Math.subtractExact(cityCenterZ, outpostCenterZ), lateral));
            case SOUTH -> new RegionalSettlementPlan.Point(
                    Math.addExact(Math.subtractExact(cityCenterX, outpostCenterX), lateral),
                    Math.subtractExact(Math.addExact(cityBounds.maxZ(), gap), relativeOutpostBounds.minZ()));
            case WEST -> new RegionalSettlementPlan.Point(
                    Math.subtractExact(
                            Math.subtractExact(cityBounds.minX(), gap), relativeOutpostBounds.maxX()),
                    Math.addExact(Math.subtractExact(cityCenterZ, outpostCenterZ), lateral));
        };
        return new RegionalSettlementPlan.Point(
                primaryNearestAligned(raw.x(), routingStep), primaryNearestAligned(raw.z(), routingStep));
    }

    private static int primaryOutpostStableCandidateId(
            int outpostVariant, RegionalSettlementPlan.Point anchor) {
        // The variant sits in the high bits and x in bits 32 to 63, combined by XOR, with z
        // unsigned in the low 32 bits. Masking after the int cast keeps the id non-negative, which
        // V8PrimaryOutpostDescriptor requires.
        long mixed = CityWorldV3Math.mix64(
                ((long) outpostVariant << 48)
                        ^ ((long) anchor.x() << 32)
                        ^ Integer.toUnsignedLong(anchor.z()));
        return (int) mixed & Integer.MAX_VALUE;
    }

    /**
     * The gateway id hash is mixed in so that entries for the same anchor and template still get
     * distinct tie values.
     */
    private static long primaryOutpostDomainTie(
            long worldSeed, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor, String gatewayCandidateId) {
        return CityWorldV3Math.mix64(
                worldSeed
                        ^ Long.rotateLeft(Integer.toUnsignedLong(anchor.x()), 17)
                        ^ Long.rotateLeft(Integer.toUnsignedLong(anchor.z()), 41)
                        ^ ((long) template.identity().layoutVariantOrdinal() << 7)
                        ^ Integer.toUnsignedLong(Objects.requireNonNull(
                                gatewayCandidateId, "primary outpost gateway candidate id").hashCode()));
    }

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            // The list is copied so the sorted order stays fixed after construction.
            entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            if (entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int child) {
            // An out-of-range child index gives null instead of throwing.
            return child >= 0 && child < entries.size() ? entries.get(child) : null;
        }
    }

    private record PrimaryOutpostDomainEntry(
            RegionalSettlementPlan.Point anchor, PrimaryOutpostProposal proposal, boolean preferred,
            long stableTie) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        /**
         * This recomputes the ranked gateways on every call, including every comparison during
         * sorting. Rank 0 (CITY_EDGE) sorts ahead of every other tier.
         */
        private int tierRank(long worldSeed) {
            var first = C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal()).getFirst();
            return proposal.geometry(first).selectionTier()
                            == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

    private record V8PrimaryOutpostCandidate(
            int variantOrdinal, int childIndex, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // childIndex must fit in the same 256-entry page as PrimaryOutpostDomain.
            if (variantOrdinal < 0
                    || childIndex < 0
                    || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8PrimaryOutpostDescriptor(
            int variantOrdinal, int outpostCandidateId, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor, WorldBlueprintV3.Direction roadsideDirection,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier, boolean preferred, long stableTie) {
        private V8PrimaryOutpostDescriptor {
            Objects.requireNonNull(template, "v8 primary outpost descriptor template");
            Objects.requireNonNull(anchor, "v8 primary outpost descriptor anchor");
            Objects.requireNonNull(roadsideDirection, "v8 primary outpost descriptor direction");
            Objects.requireNonNull(tier, "v8 primary outpost descriptor tier");
            if (variantOrdinal < 0 || outpostCandidateId < 0) {
                throw new IllegalArgumentException("v8 primary outpost descriptor identity is invalid");
            }
        }
    }

    private static final class V8PrimaryOutpostCursor {
        private final long worldSeed;
        private final MacroZone zone;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final PrimaryRoadRouteStage primaryRoadRouteStage;
        private final int cityCandidateId;
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate;
        private final RegionalSettlementPlan.Point cityAnchor;
        private final List<V8PrimaryOutpostDescriptor> descriptors;
        private final int[] nextSuccessfulChildByVariant;
        private final ArrayList<V8PrimaryOutpostCandidate> materialized = new ArrayList<>();
        private int nextDescriptor;
        private boolean exhausted;

        private V8PrimaryOutpostCursor(
                long worldSeed, MacroZone zone, RegionalGridRoutePlanner.RoutingGridView routingGrid,
                PrimaryRoadRouteStage primaryRoadRouteStage, int cityCandidateId,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate, RegionalSettlementPlan.Point cityAnchor,
                List<V8PrimaryOutpostDescriptor> descriptors, int variantCount) {
            this.worldSeed = worldSeed;
            this.zone = Objects.requireNonNull(zone, "v8 primary outpost cursor zone");
            this.routingGrid = Objects.requireNonNull(routingGrid, "v8 primary outpost cursor routing grid");
            this.primaryRoadRouteStage = Objects.requireNonNull(
                    primaryRoadRouteStage, "v8 primary outpost cursor route stage");
            this.cityCandidateId = cityCandidateId;
            this.cityTemplate = Objects.requireNonNull(cityTemplate, "v8 primary outpost cursor city template");
            this.cityAnchor = Objects.requireNonNull(cityAnchor, "v8 primary outpost cursor city anchor");
            this.descriptors = List.copyOf(
                    Objects.requireNonNull(descriptors, "v8 primary outpost cursor descriptors"));
            // At least one variant is required, because child counters are indexed by variant
            // ordinal. The descriptor list is capped at 192.
            if (variantCount < 1 || this.descriptors.size() > MAXIMUM_V8_PRIMARY_OUTPOST_DESCRIPTORS) {
                throw new IllegalArgumentException("v8 primary outpost cursor descriptor authority is invalid");
            }
            nextSuccessfulChildByVariant = new int[variantCount];
        }

        /**
         * Descriptors are consumed strictly in list order and are never revisited. Rejected
         * descriptors use no child index, so each variant's child indexes run densely from 0 over
         * successes only.
         */
        private V8PrimaryOutpostCandidate nextOrNull() {
            while (nextDescriptor < descriptors.size()) {
                var descriptor = descriptors.get(nextDescriptor++);
                var proposal = primaryOutpostProposal(
                        worldSeed, zone, routingGrid, primaryRoadRouteStage, cityCandidateId,
                        cityTemplate, cityAnchor, descriptor.outpostCandidateId(),
                        descriptor.template(), descriptor.anchor(), descriptor.roadsideDirection(),
                        descriptor.tier());
                if (proposal == null) {
                    continue;
                }
                List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> gateways =
                        C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal());
                // A descriptor must reproduce exactly one gateway. Zero or several means the
                // routing state no longer matches the one the descriptor was built from.
                if (gateways.size() != 1) {
                    throw new IllegalStateException("v8 primary outpost descriptor lost its singleton route");
                }
                int child = nextSuccessfulChildByVariant[descriptor.variantOrdinal()];
                // This hits the same 256-per-variant limit as the eager domain and reports it the
                // same way.
                if (child >= 256) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow");
                }
                nextSuccessfulChildByVariant[descriptor.variantOrdinal()] = Math.incrementExact(child);
                var gateway = gateways.getFirst();
                var entry = new PrimaryOutpostDomainEntry(
                        descriptor.anchor(),
                        primaryOutpostSingletonProposal(proposal, gateway),
                        descriptor.preferred(),
                        descriptor.stableTie());
                var candidate = new V8PrimaryOutpostCandidate(
                        descriptor.variantOrdinal(), child, descriptor.template(), entry);
                materialized.add(candidate);
                return candidate;
            }
            // The flag is set only after every descriptor has been tried. completedCandidates
            // depends on it so it never returns a partial list.
            exhausted = true;
            return null;
        }

        private boolean exhausted() {
            return exhausted;
        }

        private List<V8PrimaryOutpostCandidate> completedCandidates() {
            // Calling this before the cursor is exhausted is a state error, because later
            // descriptors could still add candidates.
            if (!exhausted) {
                throw new IllegalStateException("v8 primary outpost cursor is not exhausted");
            }
            return List.copyOf(materialized);
        }
    }

    private record V8PrimaryOutpostCandidateCache(
            long routingRevision, List<V8PrimaryOutpostCandidate> candidates) {
        private V8PrimaryOutpostCandidateCache {
            // The list is copied so a cached revision's candidates cannot change afterwards.
            candidates = List.copyOf(
                    Objects.requireNonNull(candidates, "v8 primary outpost cached candidates"));
        }
    }

    private record PrimaryRoadRouteKey(
            long routingRevision, int gridStep, WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostEntrance, WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
        private PrimaryRoadRouteKey {
            Objects.requireNonNull(cityGateway, "primary road-route memo city gateway");
            Objects.requireNonNull(outpostEntrance, "primary road-route memo outpost entrance");
            Objects.requireNonNull(tier, "primary road-route memo gateway tier");
        }
    }

    // Memoizes routes (including misses) per routing revision until the payload byte budget would be exceeded.
    private static final class PrimaryRoadRouteMemo implements PrimaryRoadRouteLookup {
        private final HashMap<PrimaryRoadRouteKey, Optional<RegionalGridRoutePlanner.Route>> routes = new HashMap<>();
        private final RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations;
        private long payloadBytes;
        private boolean admissionOpen = true;

        private PrimaryRoadRouteMemo(RegionalGridRoutePlanner.RoutingGridView routingGrid) {
            Objects.requireNonNull(routingGrid, "primary road-route memo routing grid");
            // The observation workspace exists only for revision-stable undirected grids. For any
            // other grid view, null is passed to the route search.
            graphObservations =
                    routingGrid instanceof RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stable
                            ? RegionalGridRoutePlanner.observations(stable, 8_388_608L, 8_388_608L)
                            : null;
        }

        @Override
        public RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway, WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
            long routingRevision = routingGrid.routingAuthorityRevision();
            var key = new PrimaryRoadRouteKey(
                    routingRevision, routingGrid.gridStepBlocks(), cityGateway, outpostEntrance, tier);
            // get returns null when nothing is cached. Optional.empty is a memoized miss and is
            // returned as null without routing again.
            var cached = routes.get(key);
            if (cached != null) {
                return cached.orElse(null);
            }
            var computed = primaryRoadRoute(routingGrid, cityGateway, outpostEntrance, tier, graphObservations);
            // The revision is read again after computing. The result is stored under the key built
            // from the starting revision, so a change in between must not leave a route filed
            // under a stale revision.
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
            var memoized = Optional.ofNullable(computed);
            // Once one insertion would push the payload past 8_388_608 bytes (8 MiB), admission
            // closes for good. Later routes are computed but never stored, even small ones that
            // would fit. Entries already stored are still served.
            if (admissionOpen) {
                long weight = primaryRoadRouteMemoPayloadBytes(computed);
                long nextPayloadBytes = Math.addExact(payloadBytes, weight);
                if (nextPayloadBytes <= 8_388_608L) {
                    routes.put(key, memoized);
                    payloadBytes = nextPayloadBytes;
                } else {
                    admissionOpen = false;
                }
            }
            return memoized.orElse(null);
        }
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
		return new V8CoverageDistanceIndex(coverageCells, MAXIMUM_V8_COVERAGE_DISTANCE_CACHE_ENTRIES);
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
					requestedMaximumCacheEntries, MAXIMUM_V8_COVERAGE_DISTANCE_CACHE_PAYLOAD_BYTES / bytesPerEntry));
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

    /**
     * These overloads only fill in defaults; all argument checks happen in the constructor.
     */
    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions
    ) {
        // Defaults are 4096 gap-conflict entries per partition, a 33554432-byte (32 MiB) distance
        // payload bound and 4096 cached distance vectors.
        return new V8CoverageGapIndex(prebuiltPartitions, MAXIMUM_V8_GAP_CACHE_ENTRIES_PER_PARTITION, 33554432L, 4096);
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions,
            int maximumGapConflictCacheEntriesPerPartition
    ) {
        return new V8CoverageGapIndex(
                prebuiltPartitions,
                maximumGapConflictCacheEntriesPerPartition,
                33554432L,
                4096
        );
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions,
            int maximumGapConflictCacheEntriesPerPartition,
            long maximumCandidateDistanceCachePayloadBytes,
            int maximumCandidateDistanceCacheEntries
    ) {
        return new V8CoverageGapIndex(
                prebuiltPartitions,
                maximumGapConflictCacheEntriesPerPartition,
                maximumCandidateDistanceCachePayloadBytes,
                maximumCandidateDistanceCacheEntries
        );
    }

    /**
     * The v8 admission layer for a partitioned candidate source.
     *
     * <p>Each partition is a frozen candidate list. Candidate-distance vectors
     * are cached per partition and witness in an access-ordered LRU bounded by
     * entry count and by payload bytes; a vector larger than the payload bound
     * is returned without being cached.</p>
     */
    static final class V8CoverageGapIndex {
        private static final int MINIMUM_GAP_BLOCKS = 96;
        private final List<Partition> partitions;
        private final long maximumCandidateDistanceCachePayloadBytes;
        private final int maximumCandidateDistanceCacheEntries;
        /**
         * One LRU is shared by all partitions, so the entry and payload bounds are global rather
         * than per partition; access order true makes the iterator start at the least recently
         * used entry.
         */
        private final LinkedHashMap<
                CandidateDistanceKey,
                CandidateDistanceCacheEntry
        > candidateDistancesByKey = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * The sum of payloadBytes over the cached entries; the eviction loop keeps it at or below
         * the payload bound.
         */
        private long candidateDistanceCachePayloadBytes;
        private long candidateDistanceCacheHits;
        private long candidateDistanceCacheMisses;
        private long candidateDistanceCacheEvictions;
        private long physicalCandidateDistanceChecks;
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;

        /**
         * Record equality on partition index and witness: the same witness in two partitions gets
         * two separate vectors.
         */
        private record CandidateDistanceKey(int partitionIndex, RegionalSettlementPlan.Point witness) {
            private CandidateDistanceKey {
                Objects.requireNonNull(witness, "C3 v8 candidate-distance cache witness");
            }
        }

        /**
         * The payload is stored with the vector so that eviction subtracts exactly what admission
         * added.
         */
        private record CandidateDistanceCacheEntry(V8CoverageCandidateDistances distances, long payloadBytes) {
            private CandidateDistanceCacheEntry {
                Objects.requireNonNull(distances, "C3 v8 candidate-distance cache vector");
                if (payloadBytes < 0L) {
                    throw new IllegalArgumentException("C3 v8 candidate-distance cache payload drifted");
                }
            }
        }

        /**
         * An empty partition list is rejected, and so are non-positive entry capacities. A payload
         * bound of zero is allowed and admits only zero-byte vectors.
         */
        private V8CoverageGapIndex(
                List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions,
                int maximumGapConflictCacheEntriesPerPartition,
                long maximumCandidateDistanceCachePayloadBytes,
                int maximumCandidateDistanceCacheEntries
        ) {
            Objects.requireNonNull(prebuiltPartitions, "C3 v8 coverage-gap partitions");
            if (prebuiltPartitions.isEmpty()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap index requires partitions");
            }
            if (maximumGapConflictCacheEntriesPerPartition < 1) {
                throw new IllegalArgumentException("C3 v8 coverage-gap cache requires a positive capacity");
            }
            if (maximumCandidateDistanceCachePayloadBytes < 0L) {
                throw new IllegalArgumentException("C3 v8 candidate-distance cache requires a non-negative payload");
            }
            if (maximumCandidateDistanceCacheEntries < 1) {
                throw new IllegalArgumentException("C3 v8 candidate-distance cache requires a positive capacity");
            }
            ArrayList<Partition> frozen = new ArrayList<>(prebuiltPartitions.size());
            for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : prebuiltPartitions) {
                // Each partition is copied, so later changes to the caller's lists do not reach
                // the index, and List.copyOf rejects null candidates.
                frozen.add(new Partition(
                        List.copyOf(Objects.requireNonNull(
                                partition,
                                "C3 v8 coverage-gap partition"
                        )),
                        maximumGapConflictCacheEntriesPerPartition
                ));
            }
            this.partitions = List.copyOf(frozen);
            this.maximumCandidateDistanceCachePayloadBytes = maximumCandidateDistanceCachePayloadBytes;
            this.maximumCandidateDistanceCacheEntries = maximumCandidateDistanceCacheEntries;
        }

        int partitionCount() {
            return partitions.size();
        }

        /**
         * Out-of-range indexes throw IllegalArgumentException here, like every partition lookup in
         * this class.
         */
        int partitionSize(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partitionIndex).candidates().size();
        }

        V8CoverageCandidateDistances candidateDistances(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 candidate-distance partition index drifted");
            }
            Objects.requireNonNull(witness, "C3 v8 candidate-distance witness");
            Partition partition = partitions.get(partitionIndex);
            CandidateDistanceKey key = new CandidateDistanceKey(partitionIndex, witness);
            // Because the map is access-ordered, a hit moves the entry to the most recent end,
            // which keeps the eldest entry the least recently used one. A hit returns the same
            // vector instance to every caller.
            CandidateDistanceCacheEntry cached = candidateDistancesByKey.get(key);
            if (cached != null) {
                // Counters use exact arithmetic so they throw rather than wrap.
                candidateDistanceCacheHits = Math.incrementExact(candidateDistanceCacheHits);
                return cached.distances();
            }
            candidateDistanceCacheMisses = Math.incrementExact(candidateDistanceCacheMisses);
            V8CoverageCandidateDistances distances = new V8CoverageCandidateDistances(
                    this,
                    partition.candidates(),
                    witness
            );
            // Zero-candidate vectors cost 0 bytes, so with a payload bound of 0 only empty vectors
            // are ever cached.
            long vectorBytes = candidateDistanceVectorPayloadBytes(distances.size());
            // A vector whose own payload exceeds the bound is returned uncached and never counted
            // against the cache. This check also keeps maximumCandidateDistanceCachePayloadBytes -
            // vectorBytes non-negative, so the eviction test below cannot overflow and always ends
            // once the cache is empty.
            if (vectorBytes > maximumCandidateDistanceCachePayloadBytes) {
                return distances;
            }
            // Evict least recently used vectors until both the entry and payload bounds admit this one.
            while (candidateDistancesByKey.size() >= maximumCandidateDistanceCacheEntries
                    || candidateDistanceCachePayloadBytes
                    > maximumCandidateDistanceCachePayloadBytes - vectorBytes) {
                Iterator<Map.Entry<CandidateDistanceKey, CandidateDistanceCacheEntry>> eldest =
                        candidateDistancesByKey.entrySet().iterator();
                // With at least one entry allowed, an empty map can only fail the bound test if
                // the payload counter no longer matches the cached entries.
                if (!eldest.hasNext()) {
                    throw new IllegalStateException("C3 v8 candidate-distance LRU lost its eldest entry");
                }
                CandidateDistanceCacheEntry evicted = eldest.next().getValue();
                // The new total is computed before the entry is removed, so an arithmetic failure
                // leaves the map and the payload counter still in step.
                long retainedPayloadBytes = Math.subtractExact(
                        candidateDistanceCachePayloadBytes,
                        evicted.payloadBytes()
                );
                eldest.remove();
                candidateDistanceCachePayloadBytes = retainedPayloadBytes;
                candidateDistanceCacheEvictions = Math.incrementExact(candidateDistanceCacheEvictions);
            }
            // Computed before the put so an overflow throws with the map unchanged; after the loop
            // the sum is at most the payload bound.
            long admittedPayloadBytes = Math.addExact(candidateDistanceCachePayloadBytes, vectorBytes);
            CandidateDistanceCacheEntry previous = candidateDistancesByKey.put(
                    key,
                    new CandidateDistanceCacheEntry(distances, vectorBytes)
            );
            // The lookup above missed and eviction only removes entries, so an existing value here
            // means the map and the key equality disagree.
            if (previous != null) {
                throw new IllegalStateException("C3 v8 candidate-distance LRU duplicated a key");
            }
            candidateDistanceCachePayloadBytes = admittedPayloadBytes;
            return distances;
        }

        // 8 bytes per candidate plus one 64-bit word per 64 candidates.
        private static long candidateDistanceVectorPayloadBytes(int candidateCount) {
            if (candidateCount < 0) {
                throw new IllegalArgumentException("C3 v8 candidate-distance vector size drifted");
            }
            // Computed in long so the rounding add cannot overflow int. For example, 100
            // candidates take 800 bytes plus two words (16 bytes), giving 816; zero candidates
            // take 0 bytes.
            return Math.addExact(
                    Math.multiplyExact((long) candidateCount, 8),
                    Math.multiplyExact((candidateCount + 64L - 1L) / 64L, 8)
            );
        }

        long candidateDistanceCachePayloadBytes() {
            return candidateDistanceCachePayloadBytes;
        }

        long candidateDistanceCacheHits() {
            return candidateDistanceCacheHits;
        }

        long candidateDistanceCacheMisses() {
            return candidateDistanceCacheMisses;
        }

        long candidateDistanceCacheEvictions() {
            return candidateDistanceCacheEvictions;
        }

        int cachedCandidateDistanceEntries() {
            return candidateDistancesByKey.size();
        }

        long physicalCandidateDistanceChecks() {
            return physicalCandidateDistanceChecks;
        }

        private void recordCandidateDistanceCheck() {
            physicalCandidateDistanceChecks = Math.incrementExact(physicalCandidateDistanceChecks);
        }

        /**
         * Returns a fresh set the caller owns. It holds the union of the conflicts of every prefix
         * envelope except the one in replaceSlot, plus identicalCandidateIndex. A value of -1
         * disables either of these; an empty prefix yields at most the identical candidate.
         */
        BitSet blockedCandidateIndexes(
                int partitionIndex,
                List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
                int replaceSlot,
                int identicalCandidateIndex
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            Objects.requireNonNull(frozenPrefix, "C3 v8 coverage-gap prefix");
            // The prefix is copied once so the slot check and the loop see the same list.
            frozenPrefix = List.copyOf(frozenPrefix);
            if (replaceSlot < -1 || replaceSlot >= frozenPrefix.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap replacement slot drifted");
            }
            Partition partition = partitions.get(partitionIndex);
            if (identicalCandidateIndex < -1
                    || identicalCandidateIndex >= partition.candidates().size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap candidate identity drifted");
            }
            BitSet blocked = new BitSet(partition.candidates().size());
            if (identicalCandidateIndex >= 0) {
                blocked.set(identicalCandidateIndex);
            }
            for (int prefixSlot = 0; prefixSlot < frozenPrefix.size(); prefixSlot++) {
                if (prefixSlot == replaceSlot) {
                    continue;
                }
                LocalPlaceEnvelope.PlacedEnvelope selected = Objects.requireNonNull(
                        frozenPrefix.get(prefixSlot),
                        "C3 v8 coverage-gap selected envelope"
                );
                // or only reads the partition's set, so its contents are not changed by this
                // union.
                blocked.or(partition.conflictingCandidateIndexes(this, selected));
            }
            return blocked;
        }

        BitSet overlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 road-overlap partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .overlappingCandidateIndexes(Objects.requireNonNull(
                            selected,
                            "C3 v8 road-overlap selected envelope"
                    ));
        }

        LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope(int partitionIndex, int candidateIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 exact-conflict partition index drifted");
            }
            List<LocalPlaceEnvelope.PlacedEnvelope> candidates = partitions.get(partitionIndex).candidates();
            if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
                throw new IllegalArgumentException("C3 v8 exact-conflict candidate index drifted");
            }
            return candidates.get(candidateIndex);
        }

        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work
        ) {
            // A null separation cache is passed when the caller supplies none.
            return exactConflictingCandidateIndexes(partitionIndex, selected, work, null);
        }

        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work,
                V8CoverageExactSeparationCache separationCache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 exact-conflict partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .exactConflictingCandidateIndexes(
                            Objects.requireNonNull(selected, "C3 v8 exact-conflict selected envelope"),
                            Objects.requireNonNull(work, "C3 v8 exact-conflict work authority"),
                            separationCache
                    );
        }

        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work
        ) {
            // A null separation cache is passed when the caller supplies none.
            return exactOverlappingCandidateIndexes(partitionIndex, selected, work, null);
        }

        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work,
                V8CoverageExactSeparationCache separationCache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 exact-overlap partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .exactOverlappingCandidateIndexes(
                            Objects.requireNonNull(selected, "C3 v8 exact-overlap selected envelope"),
                            Objects.requireNonNull(work, "C3 v8 exact-overlap work authority"),
                            separationCache
                    );
        }

        long gapConflictCacheHits() {
            return gapConflictCacheHits;
        }

        long gapConflictCacheMisses() {
            return gapConflictCacheMisses;
        }

        long gapConflictCacheEvictions() {
            return gapConflictCacheEvictions;
        }

        int cachedGapConflictEntries(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partitionIndex).gapConflictsBySelected.size();
        }

        BitSet zeroDistanceCandidateIndexes(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-zero partition index drifted");
            }
            BitSet candidates = partitions.get(partitionIndex)
                    .zeroDistanceCandidateIndexes(Objects.requireNonNull(
                            witness,
                            "C3 v8 coverage-zero witness"
                    ));
            // A copy is returned so that changes made by the caller do not reach the set the
            // partition returned.
            return (BitSet) candidates.clone();
        }

        /**
         * One group of candidate envelopes, with an index ordered by minimum X so neighbour
         * queries can binary-search a window of candidates instead of scanning all of them.
         */
        private static final class Partition {
            private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
            private final int[] indexesByMinimumX;
            private final long maximumXSpan;
            private final int maximumGapConflictCacheEntries;
            /**
             * Access order makes iteration start at the least recently used entry, which is what
             * eviction takes.
             */
            private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, BitSet> gapConflictsBySelected =
                    new LinkedHashMap<>(16, 0.75F, true);
            private final Map<RegionalSettlementPlan.Point, BitSet> zeroDistanceCandidatesByWitness =
                    new HashMap<>();

            private Partition(
                    List<LocalPlaceEnvelope.PlacedEnvelope> candidates,
                    int maximumGapConflictCacheEntries
            ) {
                this.candidates = List.copyOf(candidates);
                this.maximumGapConflictCacheEntries = maximumGapConflictCacheEntries;
                // Ties on minimum X are broken by the original index, so the order is the same on
                // every run.
                Integer[] sorted = new Integer[candidates.size()];
                long maximumSpan = 0L;
                for (int index = 0; index < candidates.size(); index++) {
                    LocalPlaceEnvelope.Bounds bounds = Objects.requireNonNull(
                            candidates.get(index),
                            "C3 v8 coverage-gap candidate envelope"
                    ).bounds();
                    sorted[index] = index;
                    // Widened to long so that an extreme maxX - minX cannot overflow int. The
                    // largest span bounds how far left of a query a candidate's minimum X can lie
                    // and still reach it.
                    maximumSpan = Math.max(
                            maximumSpan,
                            (long) bounds.maxX() - bounds.minX()
                    );
                }
                Arrays.sort(sorted, Comparator.comparingInt(
                        (Integer index) -> candidates.get(index).bounds().minX())
                        .thenComparingInt(Integer::intValue));
                this.indexesByMinimumX = new int[sorted.length];
                for (int index = 0; index < sorted.length; index++) {
                    indexesByMinimumX[index] = sorted[index];
                }
                this.maximumXSpan = maximumSpan;
            }

            private List<LocalPlaceEnvelope.PlacedEnvelope> candidates() {
                return candidates;
            }

            private int[] indexesByMinimumX() {
                return indexesByMinimumX;
            }

            private long maximumXSpan() {
                return maximumXSpan;
            }

            /**
             * Candidates closer than 96 blocks to selected. The returned set stays owned by the
             * cache: a later miss can evict it, clear it and refill it for another envelope, so
             * callers must read it before the next call and never change it.
             */
            private BitSet conflictingCandidateIndexes(
                    V8CoverageGapIndex owner,
                    LocalPlaceEnvelope.PlacedEnvelope selected
            ) {
                BitSet cached = gapConflictsBySelected.get(selected);
                if (cached != null) {
                    // incrementExact throws ArithmeticException rather than letting a counter
                    // wrap.
                    owner.gapConflictCacheHits =
                            Math.incrementExact(owner.gapConflictCacheHits);
                    return cached;
                }
                owner.gapConflictCacheMisses =
                        Math.incrementExact(owner.gapConflictCacheMisses);
                BitSet conflicts;
                // The cache limit must be at least 1; with 0 the map is empty here and the check
                // below throws.
                if (gapConflictsBySelected.size() == maximumGapConflictCacheEntries) {
                    // Evict the least recently used entry and reuse its bitset.
                    Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, BitSet>> eldest =
                            gapConflictsBySelected.entrySet().iterator();
                    if (!eldest.hasNext()) {
                        throw new IllegalStateException(
                                "C3 v8 coverage-gap LRU lost its eldest entry"
                        );
                    }
                    conflicts = eldest.next().getValue();
                    eldest.remove();
                    conflicts.clear();
                    owner.gapConflictCacheEvictions =
                            Math.incrementExact(owner.gapConflictCacheEvictions);
                } else {
                    conflicts = new BitSet(candidates.size());
                }
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                // A candidate can conflict only if its maxX reaches selected.minX - 95, and maxX
                // is at most minX + span. For minX 1000, maxX 1100 and span 40 the window of
                // candidate minimum X is 865 to 1195.
                long minimumCandidateX = (long) selectedBounds.minX() - 95L - maximumXSpan;
                long maximumCandidateX = (long) selectedBounds.maxX() + 96L - 1L;
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                long minimumCandidateZ = (long) selectedBounds.minZ() - 95L;
                long maximumCandidateZ = (long) selectedBounds.maxZ() + 96L - 1L;
                for (int ordered = from; ordered < to; ordered++) {
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    // The bounding boxes are at least 96 apart on an axis, so the exact gap test
                    // is skipped. Candidates beyond the right edge are already cut off by the
                    // window.
                    if (candidateBounds.maxX() < selectedBounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumCandidateZ
                            || candidateBounds.minZ() > maximumCandidateZ) {
                        continue;
                    }
                    if (!candidate.hasMinimumGap(selected, 96)) {
                        conflicts.set(candidateIndex);
                    }
                }
                gapConflictsBySelected.put(selected, conflicts);
                return conflicts;
            }

            /**
             * Unlike the gap variant, this builds a new set on every call and caches nothing.
             */
            private BitSet overlappingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope selected
            ) {
                BitSet overlaps = new BitSet(candidates.size());
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                // Only candidates whose minimum X lies between selected.minX - span and
                // selected.maxX can share an X column with selected.
                long minimumCandidateX = (long) selectedBounds.minX() - maximumXSpan;
                long maximumCandidateX = selectedBounds.maxX();
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                for (int ordered = from; ordered < to; ordered++) {
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < selectedBounds.minX()
                            || candidateBounds.maxZ() < selectedBounds.minZ()
                            || candidateBounds.minZ() > selectedBounds.maxZ()) {
                        continue;
                    }
                    if (candidate.overlaps(selected)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            /**
             * Same search as conflictingCandidateIndexes, but every step is charged to the work
             * budget and nothing is cached.
             */
            private BitSet exactConflictingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope selected,
                    LazyCumulativeWorkBudget work,
                    V8CoverageExactSeparationCache separationCache
            ) {
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                long minimumCandidateX = (long) selectedBounds.minX() - 95L - maximumXSpan;
                long maximumCandidateX = (long) selectedBounds.maxX() + 96L - 1L;
                recordExactBinarySearchWork(work);
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                long minimumCandidateZ = (long) selectedBounds.minZ() - 95L;
                long maximumCandidateZ = (long) selectedBounds.maxZ() + 96L - 1L;
                // Charges the result set's size, scaled by candidate count, before the scan.
                work.record(
                        C3LocalPlaceCatalog.v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet conflicts = new BitSet(candidates.size());
                for (int ordered = from; ordered < to; ordered++) {
                    // Charged per visited ordinal, including ones the bounding check then skips.
                    work.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < selectedBounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumCandidateZ
                            || candidateBounds.minZ() > maximumCandidateZ) {
                        continue;
                    }
                    if (!exactHasMinimumGap(candidate, selected, 96, work, separationCache)) {
                        conflicts.set(candidateIndex);
                    }
                }
                return conflicts;
            }

            private BitSet exactOverlappingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope selected,
                    LazyCumulativeWorkBudget work,
                    V8CoverageExactSeparationCache separationCache
            ) {
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                long minimumCandidateX = (long) selectedBounds.minX() - maximumXSpan;
                long maximumCandidateX = selectedBounds.maxX();
                recordExactBinarySearchWork(work);
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                work.record(
                        C3LocalPlaceCatalog.v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet overlaps = new BitSet(candidates.size());
                for (int ordered = from; ordered < to; ordered++) {
                    work.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < selectedBounds.minX()
                            || candidateBounds.maxZ() < selectedBounds.minZ()
                            || candidateBounds.minZ() > selectedBounds.maxZ()) {
                        continue;
                    }
                    // Lacking a minimum gap of one block means the envelopes overlap.
                    if (!exactHasMinimumGap(candidate, selected, 1, work, separationCache)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            /**
             * Charges 2 * ceil(log2(n + 1)) for n ordinals. For n = 7, remaining goes 8, 4, 2, 1,
             * so 3 steps and 6 units. An empty partition charges 0.
             */
            private void recordExactBinarySearchWork(LazyCumulativeWorkBudget work) {
                int steps = 0;
                int remaining = Math.addExact(indexesByMinimumX.length, 1);
                while (remaining > 1) {
                    // Lower+upper search over the partition costs at most two log-depth chains.
                    remaining = (remaining + 1) >>> 1;
                    steps = Math.incrementExact(steps);
                }
                work.record(Math.multiplyExact(2L, steps), V8CoverageExactWorkKind.GEOMETRY);
            }

            private static boolean exactHasMinimumGap(
                    LocalPlaceEnvelope.PlacedEnvelope first,
                    LocalPlaceEnvelope.PlacedEnvelope second,
                    int minimumGapBlocks,
                    LazyCumulativeWorkBudget work,
                    V8CoverageExactSeparationCache separationCache
            ) {
                // With a separation cache the test and its work charges go through it. Without one
                // the envelopes are compared directly and charge GEOMETRY.
                if (separationCache != null) {
                    return separationCache.separatedAtLeast(first, second, minimumGapBlocks, work);
                }
                LocalPlaceEnvelope.Translation firstTranslation = first.translation();
                LocalPlaceEnvelope.Translation secondTranslation = second.translation();
                return first.envelope().hasMinimumGapAt(
                        firstTranslation.deltaX(),
                        firstTranslation.deltaZ(),
                        second.envelope(),
                        secondTranslation.deltaX(),
                        secondTranslation.deltaZ(),
                        minimumGapBlocks,
                        (additional, phase) -> work.record(
                                additional,
                                V8CoverageExactWorkKind.GEOMETRY
                        ),
                        "v8-broad-coverage-work"
                );
            }

            /**
             * Candidates whose envelope contains the witness point exactly. Results are kept per
             * witness for the life of the partition with no limit.
             */
            private BitSet zeroDistanceCandidateIndexes(RegionalSettlementPlan.Point witness) {
                BitSet cached = zeroDistanceCandidatesByWitness.get(witness);
                if (cached != null) {
                    return cached;
                }
                // Only candidates with minimum X in [witness.x - span, witness.x] can cover
                // witness.x.
                long minimumX = (long) witness.x() - maximumXSpan;
                int from = lowerBoundMinimumX(minimumX);
                int to = upperBoundMinimumX(witness.x());
                BitSet exact = new BitSet(candidates.size());
                for (int ordered = from; ordered < to; ordered++) {
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
                    // The bounds check is a cheap filter; squaredDistanceTo decides.
                    if (bounds.maxX() >= witness.x()
                            && bounds.minZ() <= witness.z()
                            && bounds.maxZ() >= witness.z()
                            && candidate.squaredDistanceTo(witness.x(), witness.z()) == 0L) {
                        exact.set(candidateIndex);
                    }
                }
                // Cache a copy; later lookups for the same witness return it.
                BitSet frozen = (BitSet) exact.clone();
                zeroDistanceCandidatesByWitness.put(witness, frozen);
                return frozen;
            }

            /** Smallest dense ordinal whose minimum X is >= {@code minimumX}. */
            private int lowerBoundMinimumX(long minimumX) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    // The unsigned shift halves low + high without int overflow.
                    int middle = (low + high) >>> 1;
                    // The int minimum X widens to long, so query bounds below Integer.MIN_VALUE
                    // compare correctly.
                    int value = candidates.get(indexesByMinimumX[middle]).bounds().minX();
                    if (value < minimumX) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }

            /** Smallest dense ordinal whose minimum X is > {@code maximumX}. */
            private int upperBoundMinimumX(long maximumX) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    int value = candidates.get(indexesByMinimumX[middle]).bounds().minX();
                    if (value <= maximumX) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    /**
     * Bounded four-way diagnostic memo for v8 placed-envelope separation.
     *
     * <p>A hit is free, but every query first charges one map-operation unit. Setup is prepaid, cached
     * results are only returned for exactly matching keys, and set eviction is deterministic. The cache is
     * mutable and not thread-safe.</p>
     */
    static final class V8CoverageExactSeparationCache {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;

        private final int capacity;
        private final int setMask;
        private final int maximumShapes;
        private final int shapeSetMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private final long setupWork;
        private final LazyCumulativeWorkBudget workAuthority;
        private final LocalPlaceEnvelope[] shapes;
        private final int[] shapePairs;
        private final int[] minimumBlocks;
        private final long[] deltaX;
        private final long[] deltaZ;
        private final byte[] states;
        private final byte[] nextVictim;

        private long hits;
        private long misses;
        private long admissions;
        private long bypasses;
        private long evictions;
        private int occupiedEntries;
        private int registeredShapes;

        private V8CoverageExactSeparationCache(
                int capacity,
                int maximumShapes,
                long maximumModeledBytes,
                LazyCumulativeWorkBudget work) {
            final int sets = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            final int shapeSets = requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            // Shape ids must fit in sixteen bits for the pair packing in separatedAtLeast.
            if (maximumShapes > 65536) {
                throw new IllegalArgumentException("v8 exact-separation shape ids exceed sixteen bits");
            }

            final long requiredBytes = modeledBytes(capacity, maximumShapes);
            if (maximumModeledBytes < requiredBytes) {
                throw new IllegalArgumentException(
                        "v8 exact-separation table exceeds its modeled byte budget");
            }
            final LazyCumulativeWorkBudget requiredWork = Objects.requireNonNull(
                    work,
                    "v8 exact-separation work authority");
            final long requiredSetupWork = setupWork(capacity, maximumShapes);
            this.capacity = capacity;
            this.setMask = sets - 1;
            this.maximumShapes = maximumShapes;
            this.shapeSetMask = shapeSets - 1;
            this.modeledBytes = requiredBytes;
            this.maximumModeledBytes = maximumModeledBytes;
            this.setupWork = requiredSetupWork;
            this.workAuthority = requiredWork;
            // Setup work is charged only after all arguments are validated, and the whole setup is
            // prepaid here.
            requiredWork.record(requiredSetupWork, V8CoverageExactWorkKind.MEMO);
            this.shapes = new LocalPlaceEnvelope[maximumShapes];
            this.shapePairs = new int[capacity];
            this.minimumBlocks = new int[capacity];
            this.deltaX = new long[capacity];
            this.deltaZ = new long[capacity];
            this.states = new byte[capacity];
            // One round-robin victim pointer per set.
            this.nextVictim = new byte[sets];
        }

        boolean separatedAtLeast(
                LocalPlaceEnvelope.PlacedEnvelope first,
                LocalPlaceEnvelope.PlacedEnvelope second,
                int requestedMinimumBlocks,
                LazyCumulativeWorkBudget work) {
            final LocalPlaceEnvelope.PlacedEnvelope firstPlacement = Objects.requireNonNull(
                    first,
                    "v8 exact-separation first envelope");
            final LocalPlaceEnvelope.PlacedEnvelope secondPlacement = Objects.requireNonNull(
                    second,
                    "v8 exact-separation second envelope");
            if (requestedMinimumBlocks < 0) {
                throw new IllegalArgumentException("v8 exact-separation minimum gap is negative");
            }
            requireWorkAuthority(work);
            // Throws ArithmeticException if a translated bound overflows int, before any work is
            // charged.
            validatePlacedBounds(firstPlacement);
            validatePlacedBounds(secondPlacement);
            // Every query is charged one unit before lookup, so even a hit costs work.
            work.record(1L, V8CoverageExactWorkKind.MEMO);

            final LocalPlaceEnvelope firstShape = firstPlacement.envelope();
            final LocalPlaceEnvelope secondShape = secondPlacement.envelope();
            int firstShapeId = findShape(firstShape);
            int secondShapeId = findShape(secondShape);
            int stagedFirstShapeId = -1;
            int stagedSecondShapeId = -1;
            int newShapeCount = 0;
            boolean cacheable = true;
            if (firstShapeId < 0) {
                firstShapeId = firstEmptyShapeSlot(firstShape, -1);
                if (firstShapeId < 0) {
                    cacheable = false;
                } else {
                    stagedFirstShapeId = firstShapeId;
                    newShapeCount = 1;
                }
            }
            if (secondShapeId < 0) {
                // An unregistered shape paired with itself reuses the first id and is staged only
                // once. If the first shape found no slot, this id stays -1 and the query is
                // bypassed.
                if (firstShape.equals(secondShape)) {
                    secondShapeId = firstShapeId;
                } else if (cacheable) {
                    // Staged slots are not written until admission, so the slot already staged for
                    // the first shape is excluded here; otherwise both shapes could claim the same
                    // empty slot.
                    secondShapeId = firstEmptyShapeSlot(secondShape, stagedFirstShapeId);
                    if (secondShapeId < 0) {
                        cacheable = false;
                    } else {
                        stagedSecondShapeId = secondShapeId;
                        newShapeCount = Math.incrementExact(newShapeCount);
                    }
                }
            }
            // This also catches the case where the second shape reused a first id of -1.
            if (firstShapeId < 0 || secondShapeId < 0) {
                cacheable = false;
            }

            final LocalPlaceEnvelope.Translation firstTranslation = firstPlacement.translation();
            final LocalPlaceEnvelope.Translation secondTranslation = secondPlacement.translation();
            // The difference of two ints is taken in long so it cannot overflow, and the later
            // negation stays in range for the same reason.
            long canonicalDeltaX = (long) secondTranslation.deltaX() - firstTranslation.deltaX();
            long canonicalDeltaZ = (long) secondTranslation.deltaZ() - firstTranslation.deltaZ();
            int canonicalFirstShapeId = firstShapeId;
            int canonicalSecondShapeId = secondShapeId;
            // Order the pair so that (A, B, d) and (B, A, -d) share one cache key.
            if (cacheable && (canonicalFirstShapeId > canonicalSecondShapeId
                    || canonicalFirstShapeId == canonicalSecondShapeId
                    && (canonicalDeltaX < 0L
                    || canonicalDeltaX == 0L && canonicalDeltaZ < 0L))) {
                final int swappedShapeId = canonicalFirstShapeId;
                canonicalFirstShapeId = canonicalSecondShapeId;
                canonicalSecondShapeId = swappedShapeId;
                canonicalDeltaX = -canonicalDeltaX;
                canonicalDeltaZ = -canonicalDeltaZ;
            }

            int shapePair = -1;
            int firstTableSlot = -1;
            int emptyTableSlot = -1;
            if (cacheable) {
                // Shape ids are at most 65535 because the constructor caps maximumShapes at 65536,
                // so two ids pack into one int without overlap. The packed value may be negative,
                // which is fine because it is only compared for equality.
                shapePair = (canonicalFirstShapeId << 16) | (canonicalSecondShapeId & 0xffff);
                final int set = (int) relativeKeyHash(
                        shapePair,
                        requestedMinimumBlocks,
                        canonicalDeltaX,
                        canonicalDeltaZ) & setMask;
                firstTableSlot = set * WAYS;
                for (int way = 0; way < WAYS; way++) {
                    final int slot = firstTableSlot + way;
                    final byte state = states[slot];
                    // Zero marks an empty slot; both result codes are nonzero, so a fresh array
                    // starts fully empty.
                    if (state == 0) {
                        if (emptyTableSlot < 0) {
                            emptyTableSlot = slot;
                        }
                        continue;
                    }
                    // The whole key is compared, so two keys colliding in one set never share a
                    // result.
                    if (shapePairs[slot] == shapePair
                            && minimumBlocks[slot] == requestedMinimumBlocks
                            && deltaX[slot] == canonicalDeltaX
                            && deltaZ[slot] == canonicalDeltaZ) {
                        hits = incrementV8Diagnostic(hits);
                        return state == SEPARATED_TRUE;
                    }
                }
            }

            // Bypassed queries are counted as misses as well as bypasses.
            misses = incrementV8Diagnostic(misses);
            final boolean separated = firstShape.hasMinimumGapAt(
                    firstTranslation.deltaX(),
                    firstTranslation.deltaZ(),
                    secondShape,
                    secondTranslation.deltaX(),
                    secondTranslation.deltaZ(),
                    requestedMinimumBlocks,
                    (additional, phase) -> work.record(additional, V8CoverageExactWorkKind.GEOMETRY),
                    "v8-broad-coverage-work");
            if (!cacheable) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }

            final long admissionWork = Math.addExact(1L, (long) newShapeCount);
            // Admission is skipped rather than overrunning the budget. Because staged shapes are
            // written only after this charge, a bypass leaves the shape table unchanged.
            if (admissionWork > work.maximumWork() - work.work()) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }
            work.record(admissionWork, V8CoverageExactWorkKind.MEMO);
            if (stagedFirstShapeId >= 0) {
                shapes[stagedFirstShapeId] = firstShape;
                // registeredShapes only grows, because slots are never cleared.
                registeredShapes++;
            }
            if (stagedSecondShapeId >= 0) {
                shapes[stagedSecondShapeId] = secondShape;
                registeredShapes++;
            }
            int targetSlot = emptyTableSlot;
            if (targetSlot < 0) {
                final int set = firstTableSlot / WAYS;
                // Eviction is round-robin per set. Masking with WAYS - 1 keeps the victim way in
                // 0..3.
                final int victimWay = nextVictim[set] & (WAYS - 1);
                targetSlot = firstTableSlot + victimWay;
                nextVictim[set] = (byte) ((victimWay + 1) & (WAYS - 1));
                evictions = incrementV8Diagnostic(evictions);
            } else {
                // occupiedEntries grows only when an empty slot is used, never on eviction.
                occupiedEntries++;
            }
            shapePairs[targetSlot] = shapePair;
            minimumBlocks[targetSlot] = requestedMinimumBlocks;
            deltaX[targetSlot] = canonicalDeltaX;
            deltaZ[targetSlot] = canonicalDeltaZ;
            states[targetSlot] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            admissions = incrementV8Diagnostic(admissions);
            return separated;
        }

        int capacity() {
            return capacity;
        }

        int maximumShapes() {
            return maximumShapes;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long setupWork() {
            return setupWork;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long admissions() {
            return admissions;
        }

        long bypasses() {
            return bypasses;
        }

        long evictions() {
            return evictions;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        int registeredShapes() {
            return registeredShapes;
        }

        /**
         * Example: capacity 64 with 16 shapes gives 512 + 2*272 + 2*528 + 80 + 32 + 144 = 2368
         * bytes.
         */
        static long modeledBytes(int capacity, int maximumShapes) {
            final int sets = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(sets, Byte.BYTES));
            // Shape references are modeled at eight bytes each.
            return Math.addExact(bytes, primitiveArrayBytes(maximumShapes, Long.BYTES));
        }

        /**
         * Example: capacity 64 with 16 shapes has 16 sets, giving 192 + 8 + 2 + 16 = 218 work
         * units.
         */
        static long setupWork(int capacity, int maximumShapes) {
            final int sets = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long work = Math.multiplyExact(3L, (long) capacity);
            work = Math.addExact(work, ((long) capacity + 7L) / 8L);
            work = Math.addExact(work, ((long) sets + 7L) / 8L);
            return Math.addExact(work, maximumShapes);
        }

        private int findShape(LocalPlaceEnvelope shape) {
            final int firstSlot = shapeSet(shape) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int slot = firstSlot + way;
                final LocalPlaceEnvelope registered = shapes[slot];
                // Shapes are never removed, so once all four ways of a shape set are filled, any
                // new shape hashing there is always bypassed.
                if (registered != null && registered.equals(shape)) {
                    return slot;
                }
            }
            return -1;
        }

        private int firstEmptyShapeSlot(LocalPlaceEnvelope shape, int excludedSlot) {
            final int firstSlot = shapeSet(shape) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int slot = firstSlot + way;
                if (slot != excludedSlot && shapes[slot] == null) {
                    return slot;
                }
            }
            return -1;
        }

        /**
         * Equal envelopes must have equal hash codes, or findShape will not find an already
         * registered shape.
         */
        private int shapeSet(LocalPlaceEnvelope shape) {
            long value = (long) shape.hashCode() * -7046029254386353131L;
            value = (value ^ (value >>> 30)) * -4658895280553007687L;
            value = (value ^ (value >>> 27)) * -7723592293110705685L;
            return (int) (value ^ (value >>> 31)) & shapeSetMask;
        }

        /**
         * Identity check: callers must pass the same budget object the cache was built with.
         */
        private void requireWorkAuthority(LazyCumulativeWorkBudget work) {
            if (work != workAuthority) {
                throw new IllegalArgumentException("v8 exact-separation work authority drifted");
            }
        }

        private static void validatePlacedBounds(LocalPlaceEnvelope.PlacedEnvelope placed) {
            final LocalPlaceEnvelope.Bounds bounds = placed.envelope().bounds();
            final LocalPlaceEnvelope.Translation translation = placed.translation();
            Math.addExact(bounds.minX(), translation.deltaX());
            Math.addExact(bounds.maxX(), translation.deltaX());
            Math.addExact(bounds.minZ(), translation.deltaZ());
            Math.addExact(bounds.maxZ(), translation.deltaZ());
        }

        /**
         * Entries must be 4 * 2^k. For example, 12 is rejected because it gives 3 sets, and 16
         * gives 4 sets. Zero and negative counts are rejected too.
         */
        private static int requireFourWaySets(int entries, String description) {
            final int sets = entries / WAYS;
            if (entries < WAYS || entries % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException(description + " must be four times a power of two");
            }
            return sets;
        }

        /**
         * A 16-byte header plus the elements, rounded up to a multiple of eight. For example, five
         * bytes give 21, which rounds to 24.
         */
        private static long primitiveArrayBytes(int length, int elementBytes) {
            final long raw = Math.addExact(16L, Math.multiplyExact((long) length, elementBytes));
            return Math.addExact(raw, 7L) & ~7L;
        }

        /**
         * Only the low bits selected by setMask are used, so every key field is mixed into them.
         */
        private static long relativeKeyHash(
                int shapePair,
                int requestedMinimumBlocks,
                long relativeX,
                long relativeZ) {
            long value = relativeX * -7046029254386353131L;
            value ^= Long.rotateLeft(relativeZ * -3335678366873096957L, 27);
            value ^= (long) shapePair * -7723592293110705685L;
            value ^= (long) requestedMinimumBlocks * 3935559000370003845L;
            value = (value ^ (value >>> 30)) * -4658895280553007687L;
            value = (value ^ (value >>> 27)) * -7723592293110705685L;
            return value ^ (value >>> 31);
        }
    }

    static V8CoverageExactSeparationCache v8CoverageExactSeparationCache(
            int capacity,
            int maximumShapes,
            long maximumModeledBytes,
            LazyCumulativeWorkBudget work) {
        return new V8CoverageExactSeparationCache(capacity, maximumShapes, maximumModeledBytes, work);
    }

    /**
     * Precomputes, for each candidate partition, the candidates compatible with the fixed city,
     * outpost and gateway road. It also memoizes pairwise conflict sets between partitions, all
     * charged against one work budget.
     */
    private static final class V8CoverageExactGeometryAuthority implements V8CoverageExactDomainAuthority {

        private final V8CoverageGapIndex gapIndex;
        private final V8CoverageMaskIndex maskIndex;
        private final LazyCumulativeWorkBudget workAuthority;
        private final V8CoverageExactSeparationCache separationCache;
        private final BitSet[] initialDomains;
        private final Map<V8CoverageExactConflictKey, BitSet> conflictsByKey = new HashMap<>();
        private long conflictPayloadBytes;
        private long conflictMemoLookups;
        private long conflictMemoHits;
        private long conflictMemoMisses;
        private long conflictMemoAdmissions;
        private long conflictMemoBypasses;

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
                LazyCumulativeWorkBudget work
        ) {
            // Uses default separation-cache limits: 8192 entries, 256 shapes and 262144 modeled
            // bytes.
            this(
                    gapIndex,
                    maskIndex,
                    city,
                    outpost,
                    gatewayRoad,
                    work,
                    8192,
                    256,
                    262144L
            );
        }

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
                LazyCumulativeWorkBudget work,
                int separationCapacity,
                int maximumSeparationShapes,
                long maximumSeparationModeledBytes
        ) {
            this.gapIndex = Objects.requireNonNull(gapIndex, "v8 exact-coverage gap authority");
            this.maskIndex = Objects.requireNonNull(maskIndex, "v8 exact-coverage mask authority");
            this.workAuthority = Objects.requireNonNull(work, "v8 exact-coverage work authority");
            Objects.requireNonNull(city, "v8 exact-coverage city envelope");
            Objects.requireNonNull(outpost, "v8 exact-coverage outpost envelope");
            Objects.requireNonNull(gatewayRoad, "v8 exact-coverage gateway-road envelope");
            // Candidate indexes are shared between the gap and mask indexes, so both must agree on
            // the partition count and on the size of each partition.
            if (gapIndex.partitionCount() != maskIndex.partitionCount()) {
                throw new IllegalArgumentException("v8 exact-coverage partition authority drifted");
            }
            for (int partitionIndex = 0; partitionIndex < maskIndex.partitionCount(); partitionIndex++) {
                if (gapIndex.partitionSize(partitionIndex) != maskIndex.partitionSize(partitionIndex)) {
                    throw new IllegalArgumentException("v8 exact-coverage partition size drifted");
                }
            }
            this.separationCache = new V8CoverageExactSeparationCache(
                    separationCapacity,
                    maximumSeparationShapes,
                    maximumSeparationModeledBytes,
                    work);
            this.initialDomains = new BitSet[maskIndex.partitionCount()];
            for (int partitionIndex = 0; partitionIndex < initialDomains.length; partitionIndex++) {
                int partitionSize = maskIndex.partitionSize(partitionIndex);
                long words = v8CoverageExactCandidateWords(partitionSize);
                work.record(words, V8CoverageExactWorkKind.STRUCTURE);
                BitSet domain = new BitSet(partitionSize);
                domain.set(0, partitionSize);
                BitSet cityConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partitionIndex,
                        city,
                        work,
                        separationCache);
                BitSet outpostConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partitionIndex,
                        outpost,
                        work,
                        separationCache);
                BitSet roadOverlaps = gapIndex.exactOverlappingCandidateIndexes(
                        partitionIndex,
                        gatewayRoad,
                        work,
                        separationCache);
                // Each of the three andNot passes below touches every word of the domain, so three
                // times the word count is charged.
                work.record(Math.multiplyExact(3L, words), V8CoverageExactWorkKind.STRUCTURE);
                // Candidates that conflict with the city, conflict with the outpost or overlap the
                // gateway road are removed. The order of the three removals does not change the
                // result.
                domain.andNot(cityConflicts);
                domain.andNot(outpostConflicts);
                domain.andNot(roadOverlaps);
                initialDomains[partitionIndex] = domain;
            }
        }

        @Override
        public BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget work) {
            // Only the budget given at construction is accepted, because the precomputed domains
            // and the memo were charged to that budget.
            requireWorkAuthority(work);
            // Candidate partitions start at ordinal 2.
            int partitionIndex = ordinal - 2;
            // Ordinal 2 maps to partition 0, so valid ordinals run from 2 to partitionCount + 1.
            if (partitionIndex < 0 || partitionIndex >= initialDomains.length) {
                throw new IllegalArgumentException("v8 exact-coverage root ordinal drifted");
            }
            work.record(1L, V8CoverageExactWorkKind.MEMO);
            // The same BitSet instance is returned on every call. Callers must treat it as
            // read-only, because changing it would alter the domain seen by every later search.
            return initialDomains[partitionIndex];
        }

        @Override
        public BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedCandidateIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget work
        ) {
            requireWorkAuthority(work);
            int sourcePartition = assignedOrdinal - 2;
            int targetPartition = targetOrdinal - 2;
            // A candidate is never checked against its own partition, and its index must lie
            // inside the source partition.
            if (sourcePartition < 0
                    || sourcePartition >= maskIndex.partitionCount()
                    || targetPartition < 0
                    || targetPartition >= maskIndex.partitionCount()
                    || sourcePartition == targetPartition
                    || assignedCandidateIndex < 0
                    || assignedCandidateIndex >= maskIndex.partitionSize(sourcePartition)) {
                throw new IllegalArgumentException("v8 exact-coverage pair authority drifted");
            }
            V8CoverageExactConflictKey key = new V8CoverageExactConflictKey(
                    sourcePartition,
                    assignedCandidateIndex,
                    targetPartition);
            // One unit is charged for every lookup, whether it hits or misses. A second unit is
            // charged below when an entry is admitted.
            work.record(1L, V8CoverageExactWorkKind.MEMO);
            conflictMemoLookups = incrementV8Diagnostic(conflictMemoLookups);
            BitSet cached = conflictsByKey.get(key);
            // A memo hit hands back the stored set itself, so it is read-only for the caller just
            // like the initial domains.
            if (cached != null) {
                conflictMemoHits = incrementV8Diagnostic(conflictMemoHits);
                return cached;
            }
            conflictMemoMisses = incrementV8Diagnostic(conflictMemoMisses);
            BitSet conflicts = gapIndex.exactConflictingCandidateIndexes(
                    targetPartition,
                    gapIndex.candidateEnvelope(sourcePartition, assignedCandidateIndex),
                    work,
                    separationCache);
            // This is the word count times 8 bytes per long word. For example, a target partition
            // needing 2 words adds 16 bytes to the memo total.
            long payloadBytes = Math.multiplyExact(
                    v8CoverageExactCandidateWords(maskIndex.partitionSize(targetPartition)),
                    8L);
            // The memo is bounded by entry count, payload size and remaining work.
            if (conflictsByKey.size() >= MAXIMUM_V8_COVERAGE_EXACT_CONFLICT_ENTRIES
                    || conflictPayloadBytes > MAXIMUM_V8_COVERAGE_EXACT_CONFLICT_PAYLOAD_BYTES - payloadBytes
                    || work.work() >= work.maximumWork()) {
                conflictMemoBypasses = incrementV8Diagnostic(conflictMemoBypasses);
                return conflicts;
            }
            work.record(1L, V8CoverageExactWorkKind.MEMO);
            // The get above has just returned null for this key, so a previous value here means
            // the map changed in between.
            BitSet previous = conflictsByKey.put(key, conflicts);
            if (previous != null) {
                throw new IllegalStateException("v8 exact-coverage conflict memo duplicated a key");
            }
            conflictPayloadBytes = Math.addExact(conflictPayloadBytes, payloadBytes);
            conflictMemoAdmissions = incrementV8Diagnostic(conflictMemoAdmissions);
            return conflicts;
        }

        /**
         * The counters below are only incremented and read for diagnostics; no decision in this
         * class depends on them.
         */
        private long conflictMemoLookups() {
            return conflictMemoLookups;
        }

        private long conflictMemoHits() {
            return conflictMemoHits;
        }

        private long conflictMemoMisses() {
            return conflictMemoMisses;
        }

        private long conflictMemoAdmissions() {
            return conflictMemoAdmissions;
        }

        private long conflictMemoBypasses() {
            return conflictMemoBypasses;
        }

        private int retainedConflictMemoEntries() {
            return conflictsByKey.size();
        }

        private long retainedConflictMemoPayloadBytes() {
            return conflictPayloadBytes;
        }

        private long separationCacheHits() {
            return separationCache.hits();
        }

        private long separationCacheMisses() {
            return separationCache.misses();
        }

        private long separationCacheAdmissions() {
            return separationCache.admissions();
        }

        private long separationCacheBypasses() {
            return separationCache.bypasses();
        }

        private long separationCacheEvictions() {
            return separationCache.evictions();
        }

        private int retainedSeparationCacheEntries() {
            return separationCache.occupiedEntries();
        }

        private int retainedSeparationCacheShapes() {
            return separationCache.registeredShapes();
        }

        private void requireWorkAuthority(LazyCumulativeWorkBudget work) {
            if (work != workAuthority) {
                throw new IllegalArgumentException("v8 exact-coverage work authority drifted");
            }
        }
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope city,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
            LazyCumulativeWorkBudget work
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                city,
                outpost,
                gatewayRoad,
                work);
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope city,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
            LazyCumulativeWorkBudget work,
            int separationCapacity,
            int maximumSeparationShapes,
            long maximumSeparationModeledBytes
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                city,
                outpost,
                gatewayRoad,
                work,
                separationCapacity,
                maximumSeparationShapes,
                maximumSeparationModeledBytes);
    }

    /**
     * The key itself checks only signs and that the two partitions differ; upper bounds are
     * checked by conflictsFrom before a key is built.
     */
    private record V8CoverageExactConflictKey(
            int sourcePartition,
            int sourceCandidate,
            int targetPartition
    ) {

        private V8CoverageExactConflictKey {
            if (sourcePartition < 0
                    || sourceCandidate < 0
                    || targetPartition < 0
                    || sourcePartition == targetPartition) {
                throw new IllegalArgumentException("invalid v8 exact-coverage conflict key");
            }
        }
    }

    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {

        List<Integer> admissible(int ordinal, int[] assignedCandidateIndexes);
    }

    @FunctionalInterface
    interface V8CoverageExactAdmissibility {

        BitSet admissible(int ordinal, int[] assignedCandidateIndexes);
    }

    interface V8CoverageExactDomainAuthority {

        /**
         * Returns the admissible candidates of the partition for the given ordinal
         * before any other candidate has been assigned.
         */
        BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget work);

        /**
         * Returns the candidates of the target partition that conflict with the given candidate of
         * the assigned partition.
         */
        BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedCandidateIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget work);
    }

    /**
     * Returns the smallest prefix length k, with k at least requiredLocations, such that every
     * cell lies within 1500 blocks of one of the first k envelopes; returns -1 if no such prefix
     * exists. For example, with requiredLocations 2 and four envelopes, if the first three already
     * cover every cell, the result is 3.
     */
    static int coverageWitnessFloor(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> nestedPrefix,
            int requiredLocations
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-witness cells"));
        nestedPrefix = List.copyOf(Objects.requireNonNull(nestedPrefix, "C3 v8 coverage-witness prefix"));
        if (requiredLocations < 1
                || requiredLocations > nestedPrefix.size()
                || coverageCells.size() < requiredLocations) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-witness domain");
        }
        // This is 1500 squared, the same coverage radius used by the uncovered-cell set.
        long maximumSquared = 2250000L;
        long[] nearest = new long[coverageCells.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        // Distances are folded in for every prefix entry, including those before
        // requiredLocations, because later prefixes need the minimum over all earlier envelopes.
        for (int prefixIndex = 0; prefixIndex < nestedPrefix.size(); prefixIndex++) {
            LocalPlaceEnvelope.PlacedEnvelope envelope = nestedPrefix.get(prefixIndex);
            boolean complete = prefixIndex + 1 >= requiredLocations;
            for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
                RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
                nearest[cellIndex] = Math.min(
                        nearest[cellIndex],
                        envelope.squaredDistanceTo(point.x(), point.z()));
                // The comparison is strict, so a cell at exactly 1500 blocks counts as covered.
                if (nearest[cellIndex] > maximumSquared) {
                    complete = false;
                }
            }
            if (complete) {
                return prefixIndex + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the coverage cell farthest from all placed envelopes among the cells
     * that lie beyond the 1500-block coverage radius, or an empty result when every
     * cell is covered. Distances are squared Euclidean distances; ties are broken
     * by the point order.
     */
    static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-selector cells"));
        placedEnvelopes = List.copyOf(Objects.requireNonNull(
                placedEnvelopes,
                "C3 v8 coverage-selector envelopes"));
        if (placedEnvelopes.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector needs a non-empty prefix");
        }
        long[] nearest = new long[coverageCells.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        Optional<RegionalSettlementPlan.Point> witness = Optional.empty();
        // Each call rescans every cell after folding in one envelope, so only the result after the
        // last envelope is kept. An empty cell list yields an empty result.
        for (LocalPlaceEnvelope.PlacedEnvelope envelope : placedEnvelopes) {
            witness = updateV8CoverageDistances(coverageCells, nearest, envelope);
        }
        return witness;
    }

    /**
     * Updates nearest in place with this envelope's distances, then returns the farthest cell
     * still beyond the radius.
     */
    private static Optional<RegionalSettlementPlan.Point> updateV8CoverageDistances(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            long[] nearest,
            LocalPlaceEnvelope.PlacedEnvelope envelope
    ) {
        Objects.requireNonNull(coverageCells, "C3 v8 coverage-selector cells");
        Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        Objects.requireNonNull(envelope, "C3 v8 coverage-selector envelope");
        if (nearest.length != coverageCells.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long maximumSquared = 2250000L;
        RegionalSettlementPlan.Point witness = null;
        long witnessDistance = maximumSquared;
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            RegionalSettlementPlan.Point point = Objects.requireNonNull(
                    coverageCells.get(cellIndex),
                    "C3 v8 coverage-selector cell").point();
            long distance = Math.min(nearest[cellIndex], envelope.squaredDistanceTo(point.x(), point.z()));
            nearest[cellIndex] = distance;
            // A cell must be strictly farther than the radius, or farther than the current
            // witness, to be chosen. Because witness is null at first, a cell at exactly the
            // radius is never selected and counts as covered.
            if (distance > witnessDistance
                    || distance == witnessDistance && witness != null && pointBefore(point, witness)) {
                witness = point;
                witnessDistance = distance;
            }
        }
        return Optional.ofNullable(witness);
    }

    /**
     * Same selection as the updating overload, but it reads nearest as it stands and leaves it
     * unchanged.
     */
    private static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            long[] nearest
    ) {
        Objects.requireNonNull(coverageCells, "C3 v8 coverage-selector cells");
        Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        if (nearest.length != coverageCells.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long maximumSquared = 2250000L;
        RegionalSettlementPlan.Point witness = null;
        long witnessDistance = maximumSquared;
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = coverageCells.get(cellIndex);
            RegionalSettlementPlan.Point point = Objects.requireNonNull(cell, "C3 v8 coverage-selector cell").point();
            long distance = nearest[cellIndex];
            if (distance > witnessDistance
                    || distance == witnessDistance && witness != null && pointBefore(point, witness)) {
                witness = point;
                witnessDistance = distance;
            }
        }
        return Optional.ofNullable(witness);
    }

    /**
     * A cell is uncovered only when its nearest distance is strictly greater than 1500 squared.
     */
    private static BitSet v8UncoveredCoverageCells(long[] nearest) {
        Objects.requireNonNull(nearest, "C3 v8 coverage-set distances");
        long radius = 1500L;
        long maximumSquared = Math.multiplyExact(radius, radius);
        BitSet uncovered = new BitSet(nearest.length);
        for (int cellIndex = 0; cellIndex < nearest.length; cellIndex++) {
            if (nearest[cellIndex] > maximumSquared) {
                uncovered.set(cellIndex);
            }
        }
        return uncovered;
    }

    static Optional<V8CoverageMaskIndex> v8CoverageMaskIndex(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> candidateEnvelopePartitions
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-mask cells"));
        List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionReferences = List.copyOf(
                Objects.requireNonNull(candidateEnvelopePartitions, "C3 v8 coverage-mask partitions"));
        if (coverageCells.isEmpty() || partitionReferences.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage-mask domain is empty");
        }
        long candidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitionReferences) {
            candidateCount = Math.addExact(candidateCount, Objects.requireNonNull(
                    partition,
                    "C3 v8 coverage-mask partition").size());
        }
        long payloadBytes = V8CoverageMaskIndex.payloadBytes(coverageCells.size(), candidateCount);
        long cellProbes = Math.multiplyExact(coverageCells.size(), candidateCount);
        // Domains that are too large for the mask index are declined rather than built.
        if (payloadBytes > MAXIMUM_V8_COVERAGE_MASK_PAYLOAD_BYTES
                || cellProbes > MAXIMUM_V8_COVERAGE_MASK_CELL_PROBES) {
            return Optional.empty();
        }
        ArrayList<List<LocalPlaceEnvelope.PlacedEnvelope>> frozenPartitions =
                new ArrayList<>(partitionReferences.size());
        long frozenCandidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitionReferences) {
            // Inner lists are copied only after the size limits pass, so declined domains are
            // never copied.
            List<LocalPlaceEnvelope.PlacedEnvelope> frozen = List.copyOf(partition);
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : frozen) {
                Objects.requireNonNull(envelope, "C3 v8 coverage-mask candidate envelope");
            }
            frozenPartitions.add(frozen);
            frozenCandidateCount = Math.addExact(frozenCandidateCount, frozen.size());
        }
        // Recounting after copying catches inner lists whose size changed between the two passes.
        if (frozenCandidateCount != candidateCount) {
            throw new IllegalArgumentException("C3 v8 coverage-mask partition size drifted");
        }
        return Optional.of(new V8CoverageMaskIndex(
                coverageCells,
                frozenPartitions,
                payloadBytes));
    }

    /**
     * Partition p asks the domain authority for family p + 2, so partition indexes and domain
     * families are offset by this base.
     */
    private static final int V8_PARTITION_DOMAIN_FAMILY_BASE = 2;

    /**
     * The masks are laid out candidate-major: coverageWordCount words per candidate, and candidate
     * c starts at word c * coverageWordCount. The length of masks is not checked here.
     */
    private record V8CoverageMaskPartition(int candidateCount, long[] masks, int[] servedCellCounts) {
        private V8CoverageMaskPartition {
            if (candidateCount < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-mask partition size");
            }
            Objects.requireNonNull(masks, "C3 v8 coverage-mask words");
            Objects.requireNonNull(servedCellCounts, "C3 v8 coverage-mask served-cell counts");
            // Every candidate needs exactly one served-cell count, because adjustCandidates uses
            // it to price per-cell updates.
            if (servedCellCounts.length != candidateCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask served-count domain drifted");
            }
        }
    }

    /**
     * Per-partition cell support counts and coverage unions for exact-coverage planning.
     */
    static final class V8CoverageExactSupportState {
        /**
         * Both sentinels are negative, so they can never collide with a real partition index.
         */
        private static final int NO_SUPPORTING_PARTITION = -1;
        private static final int MULTIPLE_SUPPORTING_PARTITIONS = -2;
        /**
         * Invariant: supportCountsByPartition[p][cell] is the number of candidates in p's tracked
         * domain that cover cell. The union bit for that cell is set exactly when that count is
         * nonzero.
         */
        private final V8CoverageMaskIndex index;
        private final long[][] unionWordsByPartition;
        private final int[][] supportCountsByPartition;
        private final long modeledBytes;

        private V8CoverageExactSupportState(V8CoverageMaskIndex index, BitSet[] domains,
            LazyCumulativeWorkBudget work) {
            this.index = Objects.requireNonNull(index,
                "C3 v8 exact support-state mask index");
            Objects.requireNonNull(domains, "C3 v8 exact support-state domains");
            Objects.requireNonNull(work, "C3 v8 exact support-state work authority");
            int partitionCount = index.partitionCount();
            if (domains.length != partitionCount) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state partition domain drifted");
            }
            // The size is modeled before allocation. An arithmetic overflow is reported as a
            // payload of Long.MAX_VALUE bytes, so it is rejected like any oversized state.
            try {
                this.modeledBytes = modeledBytes(partitionCount, index.coverageWordCount(),
                    index.cellCount());
            } catch (ArithmeticException oversized) {
                throw supportPayloadUnknown(Long.MAX_VALUE);
            }
            // The cap is 8 MiB. For example, 4 partitions with 2 coverage words and 100 cells
            // model 1920 bytes.
            if (this.modeledBytes > 8388608L) {
                throw supportPayloadUnknown(this.modeledBytes);
            }
            long setupWork = Math.addExact(
                Math.multiplyExact((long) partitionCount, index.coverageWordCount()),
                Math.multiplyExact((long) partitionCount, index.cellCount()));
            work.record(setupWork, V8CoverageExactWorkKind.UNION);
            this.unionWordsByPartition = new long[partitionCount][index.coverageWordCount()];
            this.supportCountsByPartition = new int[partitionCount][index.cellCount()];
            // Counts start at zero, so adding every root candidate builds both the counts and the
            // unions from scratch. An expected count of -1 skips the cardinality check.
            for (int partitionIndex = 0; partitionIndex < partitionCount; partitionIndex++) {
                adjustCandidates(partitionIndex, Objects.requireNonNull(domains[partitionIndex],
                    "C3 v8 exact support-state partition domain"), -1, true, work,
                    V8CoverageExactWorkKind.UNION);
            }
        }

        int supportCount(int partitionIndex, int cellIndex) {
            requirePartition(partitionIndex);
            if (cellIndex < 0 || cellIndex >= index.cellCount()) {
                throw new IllegalArgumentException("C3 v8 exact support-state cell drifted");
            }
            return supportCountsByPartition[partitionIndex][cellIndex];
        }

        BitSet unionSnapshot(int partitionIndex) {
            requirePartition(partitionIndex);
            // BitSet.valueOf copies the words, so callers cannot change the tracked union through
            // the snapshot.
            return BitSet.valueOf(unionWordsByPartition[partitionIndex]);
        }

        long modeledBytes() {
            return modeledBytes;
        }

        /**
         * Only remove candidates that are currently counted in this partition's domain. Removing
         * one twice would push support counts below zero.
         */
        void removeCandidates(int partitionIndex, BitSet removed,
                LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, removed, -1, false, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Only restore candidates that an earlier remove took out. Restoring twice would overcount
         * support.
         */
        void restoreCandidates(int partitionIndex, BitSet restored,
                LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, restored, -1, true, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        private void removeCandidates(int partitionIndex, BitSet removed,
                int expectedCandidateCount, LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, removed, expectedCandidateCount, false, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        private void restoreCandidates(int partitionIndex, BitSet restored,
                int expectedCandidateCount, LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, restored, expectedCandidateCount, true, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Returns the only unassigned partition that still supports the witness cell,
         * NO_SUPPORTING_PARTITION if none does, or MULTIPLE_SUPPORTING_PARTITIONS.
         */
        private int soleSupportingPartition(int witnessCell, int[] assignments,
                LazyCumulativeWorkBudget work) {
            // An assignment below zero means the partition is still unassigned. Assigned
            // partitions never count as supporters.
            if (witnessCell < 0 || witnessCell >= index.cellCount()
                || assignments.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state witness domain drifted");
            }
            int sole = NO_SUPPORTING_PARTITION;
            for (int partitionIndex = 0; partitionIndex < assignments.length; partitionIndex++) {
                work.record(1L, V8CoverageExactWorkKind.UNION);
                if (assignments[partitionIndex] < 0
                    && supportCountsByPartition[partitionIndex][witnessCell] != 0) {
                    // The scan stops at the second supporter, so MULTIPLE_SUPPORTING_PARTITIONS
                    // does not report how many partitions support the cell.
                    if (sole != NO_SUPPORTING_PARTITION) {
                        return MULTIPLE_SUPPORTING_PARTITIONS;
                    }
                    sole = partitionIndex;
                }
            }
            return sole;
        }

        /**
         * Filters the given domain down to the candidates that cover the witness cell,
         * checking the result against the tracked support count.
         */
        private BitSet witnessSupporters(int partitionIndex, int witnessCell, BitSet domain,
                int expectedDomainSize, LazyCumulativeWorkBudget work) {
            requirePartition(partitionIndex);
            Objects.requireNonNull(domain, "C3 v8 exact support-state witness domain");
            if (witnessCell < 0 || witnessCell >= index.cellCount()
                || expectedDomainSize < 0) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state witness drifted");
            }
            int partitionSize = index.partitionSize(partitionIndex);
            long candidateWords = v8CoverageExactCandidateWords(partitionSize);
            work.record(Math.addExact(Math.multiplyExact(2L, candidateWords),
                expectedDomainSize), V8CoverageExactWorkKind.UNION);
            // The caller's domain must match the tracked state. That means no candidate at or
            // beyond the partition size, and exactly the expected number of members.
            if (domain.nextSetBit(partitionSize) >= 0
                || domain.cardinality() != expectedDomainSize) {
                throw new IllegalStateException(
                    "C3 v8 exact support-state witness domain drifted");
            }
            BitSet supporters = new BitSet(partitionSize);
            int supporterCount = 0;
            for (int candidateIndex = domain.nextSetBit(0); candidateIndex >= 0;
                    candidateIndex = domain.nextSetBit(candidateIndex + 1)) {
                if (index.coversCell(partitionIndex, candidateIndex, witnessCell)) {
                    supporters.set(candidateIndex);
                    supporterCount++;
                }
            }
            // The supporters must agree with the incrementally maintained count. A mismatch means
            // the domain and the support state have diverged.
            if (supporterCount != supportCountsByPartition[partitionIndex][witnessCell]) {
                throw new IllegalStateException(
                    "C3 v8 exact support-state witness count drifted");
            }
            return supporters;
        }

        /**
         * This is a necessary condition only. It returns false when some cell is neither covered
         * already nor in the union of any unassigned partition. A true result does not promise
         * that an exact cover exists.
         */
        private boolean optimisticallyCovers(long[] coveredWords, int[] assignments,
                LazyCumulativeWorkBudget work) {
            if (coveredWords.length != index.coverageWordCount()
                || assignments.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state union domain drifted");
            }
            work.record(assignments.length, V8CoverageExactWorkKind.UNION);
            int unassignedCount = 0;
            for (int assignment : assignments) {
                if (assignment < 0) {
                    unassignedCount++;
                }
            }
            for (int word = 0; word < coveredWords.length; word++) {
                work.record(Math.addExact(1L, unassignedCount), V8CoverageExactWorkKind.UNION);
                long possible = coveredWords[word];
                for (int partitionIndex = 0; partitionIndex < assignments.length; partitionIndex++) {
                    if (assignments[partitionIndex] < 0) {
                        possible |= unionWordsByPartition[partitionIndex][word];
                    }
                }
                // Bits above cellCount in the last word are padding and must not count as
                // uncovered. For example, with 100 cells, 100 & 63 = 36, so only the low 36 bits
                // of the last word are checked. When cellCount is a multiple of 64, the whole word
                // counts.
                long valid = -1L;
                if (word == coveredWords.length - 1 && (index.cellCount() & 63) != 0) {
                    valid = (1L << (index.cellCount() & 63)) - 1L;
                }
                if ((valid & ~possible) != 0L) {
                    return false;
                }
            }
            return true;
        }

        private void adjustCandidates(int partitionIndex, BitSet candidates,
                int expectedCandidateCount, boolean add,
                LazyCumulativeWorkBudget work, V8CoverageExactWorkKind kind) {
            requirePartition(partitionIndex);
            Objects.requireNonNull(candidates, "C3 v8 exact support-state candidate adjustment");
            Objects.requireNonNull(work, "C3 v8 exact support-state adjustment work authority");
            int partitionSize = index.partitionSize(partitionIndex);
            long candidateWords = v8CoverageExactCandidateWords(partitionSize);
            // The scan of the candidate set is charged before the range check and before the
            // empty-set return, so even rejected or empty adjustments cost work.
            work.record(candidateWords, kind);
            if (candidates.nextSetBit(partitionSize) >= 0) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state adjustment domain drifted");
            }
            int candidateCount = candidates.cardinality();
            // A negative expected count disables this check. The public remove and restore always
            // pass -1.
            if (expectedCandidateCount >= 0 && candidateCount != expectedCandidateCount) {
                throw new IllegalStateException(
                    "C3 v8 exact support-state adjustment count drifted");
            }
            if (candidateCount == 0) {
                return;
            }
            int coverageWords = index.coverageWordCount();
            long maskWords = Math.multiplyExact((long) candidateCount, coverageWords);
            work.record(Math.addExact(candidateWords, candidateCount), kind);
            V8CoverageMaskPartition partition = index.partition(partitionIndex);
            long transitionCount = 0L;
            for (int candidateIndex = candidates.nextSetBit(0); candidateIndex >= 0;
                    candidateIndex = candidates.nextSetBit(candidateIndex + 1)) {
                transitionCount = Math.addExact(transitionCount,
                    partition.servedCellCounts()[candidateIndex]);
            }
            // Work is charged for the set scan, every mask word visited, and every per-cell
            // update, and all of it is charged before any count changes.
            work.record(
                Math.addExact(Math.addExact(candidateWords, maskWords), transitionCount), kind);
            int[] supports = supportCountsByPartition[partitionIndex];
            long[] union = unionWordsByPartition[partitionIndex];
            for (int candidateIndex = candidates.nextSetBit(0); candidateIndex >= 0;
                    candidateIndex = candidates.nextSetBit(candidateIndex + 1)) {
                int maskOffset = candidateIndex * coverageWords;
                for (int word = 0; word < coverageWords; word++) {
                    long bits = partition.masks()[maskOffset + word];
                    while (bits != 0L) {
                        int bit = Long.numberOfTrailingZeros(bits);
                        // Each set bit in word w, position b, is cell w * 64 + b. Clearing the
                        // lowest set bit below visits each covered cell exactly once.
                        int cellIndex = word * 64 + bit;
                        int previous = supports[cellIndex];
                        if (add) {
                            supports[cellIndex] = previous + 1;
                            // The union bit changes only on the 0-to-1 and 1-to-0 transitions of
                            // the count, which keeps the union equal to "count is nonzero".
                            if (previous == 0) {
                                union[word] |= 1L << bit;
                            }
                        } else {
                            int next = previous - 1;
                            supports[cellIndex] = next;
                            if (next == 0) {
                                union[word] &= ~(1L << bit);
                            }
                        }
                        bits &= bits - 1L;
                    }
                }
            }
        }

        private void requirePartition(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= unionWordsByPartition.length) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state partition drifted");
            }
        }

        private static long modeledBytes(int partitionCount, int coverageWordCount,
                int cellCount) {
            // The two outer arrays are modeled at 8 bytes per element, the same as a long slot.
            long outerArrays = Math.multiplyExact(2L,
                primitiveArrayBytes(partitionCount, Long.BYTES));
            long partitionArrays = Math.multiplyExact(partitionCount,
                Math.addExact(primitiveArrayBytes(coverageWordCount, Long.BYTES),
                    primitiveArrayBytes(cellCount, Integer.BYTES)));
            return Math.addExact(32L,
                Math.addExact(outerArrays, partitionArrays));
        }

        private static long primitiveArrayBytes(int length, int elementBytes) {
            // The model uses a 16-byte header plus the payload, rounded up to a multiple of 8. For
            // example, 3 ints give 16 + 12 = 28, which rounds to 32.
            long raw = Math.addExact(16L,
                Math.multiplyExact((long) length, elementBytes));
            return Math.addExact(raw, 7L) & ~7L;
        }

        private static LazyC3CandidateSearch.PlanningUnknownException supportPayloadUnknown(
                long requestedBytes) {
            return new LazyC3CandidateSearch.PlanningUnknownException(
                "LAZY_C3_PLANNING_UNKNOWN:reason=v8-coverage-exact-support-payload;bytes="
                    + requestedBytes + ";bound=8388608");
        }
    }

    static V8CoverageExactSupportState v8CoverageExactSupportState(
            V8CoverageMaskIndex index, BitSet[] domains, LazyCumulativeWorkBudget work) {
        return new V8CoverageExactSupportState(index, domains, work);
    }

    /**
     * Returns one candidate index per partition, in partition order, as an unmodifiable list. It
     * is empty when no exact cover exists.
     */
    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
        V8CoverageMaskIndex index,
        BitSet initialCovered,
        LazyCumulativeWorkBudget work,
        V8CoverageExactAdmissibility admissibility
    ) {
        Objects.requireNonNull(index, "C3 v8 exact-coverage mask index");
        // The caller's BitSet is cloned, so the search never changes it.
        initialCovered = (BitSet) Objects.requireNonNull(initialCovered,
            "C3 v8 exact-coverage initial coverage").clone();
        Objects.requireNonNull(work, "C3 v8 exact-coverage work authority");
        Objects.requireNonNull(admissibility, "C3 v8 exact-coverage admissibility");
        // Initial coverage may only name cells below cellCount.
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 exact-coverage initial domain");
        }
        int[] assignments = new int[index.partitionCount()];
        // -1 marks a partition as unassigned. The search must replace every -1 before reporting
        // success.
        Arrays.fill(assignments, -1);
        long[] coveredWords = index.words(initialCovered);
        if (!v8CoverageExactDepthFirst(index, coveredWords, initialCovered.cardinality(),
            assignments, 0, work, admissibility)) {
            return Optional.empty();
        }
        ArrayList<Integer> result = new ArrayList<>(assignments.length);
        for (int candidateIndex : assignments) {
            if (candidateIndex < 0) {
                throw new IllegalStateException(
                    "v8 exact-coverage success lost an ordinal assignment");
            }
            result.add(candidateIndex);
        }
        return Optional.of(List.copyOf(result));
    }

    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
            V8CoverageMaskIndex index, BitSet initialCovered,
            LazyCumulativeWorkBudget work,
            V8CoverageExactDomainAuthority authority) {
        Objects.requireNonNull(index, "C3 v8 incremental exact-coverage mask index");
        Objects.requireNonNull(work, "C3 v8 incremental exact-coverage work authority");
        BitSet callerInitialCovered = Objects.requireNonNull(initialCovered,
            "C3 v8 incremental exact-coverage initial coverage");
        // Charges the copy of the caller's coverage before the clone is made.
        work.record(Math.multiplyExact(2L, index.coverageWordCount()),
            V8CoverageExactWorkKind.STRUCTURE);
        initialCovered = (BitSet) callerInitialCovered.clone();
        Objects.requireNonNull(authority, "C3 v8 incremental exact-coverage domain authority");
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException(
                "invalid C3 v8 incremental exact-coverage initial domain");
        }
        int partitionCount = index.partitionCount();
        int[] assignments = new int[partitionCount];
        int[] domainSizes = new int[partitionCount];
        BitSet[] domains = new BitSet[partitionCount];
        Arrays.fill(assignments, -1);
        for (int partitionIndex = 0; partitionIndex < partitionCount; partitionIndex++) {
            int partitionSize = index.partitionSize(partitionIndex);
            BitSet initial = Objects.requireNonNull(
                authority.initialAdmissible(
                    partitionIndex + V8_PARTITION_DOMAIN_FAMILY_BASE, work),
                "C3 v8 incremental exact-coverage root domain");
            long words = v8CoverageExactCandidateWords(partitionSize);
            work.record(Math.multiplyExact(2L, words),
                V8CoverageExactWorkKind.STRUCTURE);
            if (initial.nextSetBit(partitionSize) >= 0) {
                throw new IllegalArgumentException(
                    "C3 v8 incremental exact-coverage root domain drifted");
            }
            // Root domains are cloned, so later pruning never writes into the authority's sets.
            domains[partitionIndex] = (BitSet) initial.clone();
            domainSizes[partitionIndex] = initial.cardinality();
            // If any partition has no admissible candidate, no assignment can exist. Returning
            // here skips building the support state.
            if (domainSizes[partitionIndex] == 0) {
                return Optional.empty();
            }
        }
        V8CoverageExactSupportState supportState =
            v8CoverageExactSupportState(index, domains, work);
        // Charges the conversion of the initial coverage into words.
        work.record(Math.multiplyExact(2L, index.coverageWordCount()),
            V8CoverageExactWorkKind.STRUCTURE);
        long[] coveredWords = index.words(initialCovered);
        if (!v8CoverageExactIncrementalDepthFirst(index, coveredWords, initialCovered.cardinality(),
                assignments, domains, domainSizes, supportState, 0, work, authority)) {
            return Optional.empty();
        }
        ArrayList<Integer> result = new ArrayList<>(assignments.length);
        for (int candidateIndex : assignments) {
            if (candidateIndex < 0) {
                throw new IllegalStateException(
                    "v8 incremental exact-coverage success lost an ordinal assignment");
            }
            result.add(candidateIndex);
        }
        return Optional.of(List.copyOf(result));
    }

    /**
     * Beam node: the candidate indexes chosen so far, the coverage they give as bitset words, its
     * cell count, and the expected uncovered cells used as the primary sort key.
     */
    private record V8CoverageBeamState(
            int[] candidateIndexes,
            long[] coveredWords,
            int coveredCount,
            int futureResidual) {
        private V8CoverageBeamState {
            candidateIndexes = Objects.requireNonNull(
                    candidateIndexes,
                    "C3 v8 coverage-beam prefix");
            coveredWords = Objects.requireNonNull(
                    coveredWords,
                    "C3 v8 coverage-beam covered words");
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException(
                        "negative C3 v8 coverage-beam coverage");
            }
        }
    }

    private record V8CoverageBeamExpansion(
            int candidateIndex,
            int gain) {
        private V8CoverageBeamExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                        "invalid C3 v8 coverage-beam expansion");
            }
        }
    }

    private record V8CoverageExactExpansion(
            int candidateIndex,
            boolean coversWitness,
            int gain) {
        private V8CoverageExactExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                        "invalid v8 exact-coverage expansion");
            }
        }
    }

    /**
     * Exact cover search that prunes domains and support state incrementally and undoes the
     * pruning on backtrack. Returns true once every ordinal is assigned and every cell is covered.
     */
    private static boolean v8CoverageExactIncrementalDepthFirst(
            V8CoverageMaskIndex index,
            long[] coveredWords,
            int coveredCount,
            int[] assignments,
            BitSet[] domains,
            int[] domainSizes,
            V8CoverageExactSupportState supportState,
            int assignedCount,
            LazyCumulativeWorkBudget work,
            V8CoverageExactDomainAuthority authority
    ) {
        work.record(1L, V8CoverageExactWorkKind.STRUCTURE);
        // Completion requires every cell to be covered, not just every ordinal assigned.
        if (assignedCount == assignments.length) {
            return coveredCount == index.cellCount();
        }
        int selectedPartition = -1;
        int selectedCardinality = Integer.MAX_VALUE;
        // Picks the unassigned ordinal with the smallest domain, the lowest index on ties. Any
        // empty domain ends this branch at once.
        for (int partitionIndex = 0; partitionIndex < assignments.length;
                partitionIndex++) {
            if (assignments[partitionIndex] >= 0) {
                continue;
            }
            work.record(1L, V8CoverageExactWorkKind.STRUCTURE);
            int cardinality = domainSizes[partitionIndex];
            if (cardinality == 0) {
                return false;
            }
            if (cardinality < selectedCardinality) {
                selectedPartition = partitionIndex;
                selectedCardinality = cardinality;
            }
        }
        if (selectedPartition < 0) {
            throw new IllegalStateException(
                    "v8 incremental exact-coverage search lost an unassigned ordinal");
        }

        // The rarest uncovered cell is the witness. A negative value means every cell is already
        // covered, and the branch only has to assign the remaining ordinals.
        int witnessCell = index.rarestUncoveredCell(coveredWords, work);
        BitSet selectedAvailable = domains[selectedPartition];
        if (witnessCell >= 0) {
            int soleSupportingPartition = supportState
                    .soleSupportingPartition(witnessCell, assignments, work);
            // -1 means no unassigned ordinal can still cover the witness cell, so this branch
            // cannot be completed. A non-negative value names the only ordinal that can. Any other
            // negative value keeps the smallest-domain choice.
            if (soleSupportingPartition == -1) {
                return false;
            }
            if (!supportState.optimisticallyCovers(
                    coveredWords,
                    assignments,
                    work)) {
                return false;
            }
            if (soleSupportingPartition >= 0) {
                // Only one ordinal can still cover the witness cell: branch through its
                // candidates that support that cell.
                selectedPartition = soleSupportingPartition;
                selectedAvailable = supportState.witnessSupporters(
                        selectedPartition,
                        witnessCell,
                        domains[selectedPartition],
                        domainSizes[selectedPartition],
                        work);
                selectedCardinality = selectedAvailable.cardinality();
            }
        }

        long selectedWords = v8CoverageExactCandidateWords(
                index.partitionSize(selectedPartition));
        // Charges one unit per 64-candidate word of the selected partition plus one per candidate
        // to expand. For example, 130 candidates with 5 available cost 3 + 5 = 8.
        work.record(Math.addExact(selectedWords, selectedCardinality),
                V8CoverageExactWorkKind.EXPANSION);
        ArrayList<V8CoverageExactExpansion> expansions =
                new ArrayList<>(selectedCardinality);
        for (int candidateIndex = selectedAvailable.nextSetBit(0);
                candidateIndex >= 0;
                candidateIndex = selectedAvailable
                        .nextSetBit(candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(
                    candidateIndex,
                    witnessCell >= 0 && index.coversCell(
                            selectedPartition,
                            candidateIndex,
                            witnessCell),
                    index.gain(
                            selectedPartition,
                            candidateIndex,
                            coveredWords,
                            work)));
        }
        // Witness-covering candidates come first, then larger gain, then smaller index. Each
        // comparison is charged to the work budget.
        expansions.sort((left, right) -> {
            work.record(1L, V8CoverageExactWorkKind.EXPANSION);
            if (left.coversWitness() != right.coversWitness()) {
                return left.coversWitness() ? -1 : 1;
            }
            int byGain = Integer.compare(right.gain(), left.gain());
            return byGain != 0 ? byGain
                    : Integer.compare(
                    left.candidateIndex(),
                    right.candidateIndex());
        });

        for (V8CoverageExactExpansion expansion : expansions) {
            work.record(1L, V8CoverageExactWorkKind.EXPANSION);
            int candidateIndex = expansion.candidateIndex();
            // Removals are recorded per target ordinal so this expansion's pruning can be undone
            // exactly. A target skipped by the early break keeps a null entry and is not restored.
            BitSet[] removedByPartition = new BitSet[assignments.length];
            int[] removedCounts = new int[assignments.length];
            boolean viable = true;
            for (int targetPartition = 0; targetPartition < assignments.length;
                    targetPartition++) {
                if (targetPartition == selectedPartition
                        || assignments[targetPartition] >= 0) {
                    continue;
                }
                int targetSize = index.partitionSize(targetPartition);
                long targetWords = v8CoverageExactCandidateWords(targetSize);
                // Each target costs four units per 64-candidate word. For example, 100 candidates
                // cost 4 * 2 = 8.
                work.record(Math.multiplyExact(4L, targetWords),
                        V8CoverageExactWorkKind.PROPAGATION);
                // Authority calls take ordinals, which are partition index plus 2, as the
                // admissibility callbacks do.
                BitSet conflicts = Objects.requireNonNull(
                        authority.conflictsFrom(
                                selectedPartition + 2,
                                candidateIndex,
                                targetPartition + 2,
                                work),
                        "C3 v8 incremental exact-coverage pair conflicts");
                // Conflict bits must lie below the target partition size. A bit at or beyond it
                // means the authority and the index disagree on the candidate domain.
                if (conflicts.nextSetBit(targetSize) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 v8 incremental exact-coverage conflict domain drifted");
                }
                BitSet removed = (BitSet) domains[targetPartition].clone();
                removed.and(conflicts);
                int removedCount = removed.cardinality();
                removedByPartition[targetPartition] = removed;
                removedCounts[targetPartition] = removedCount;
                if (removedCount == 0) {
                    continue;
                }
                int nextDomainSize =
                        Math.subtractExact(domainSizes[targetPartition], removedCount);
                // The support state gets the same removed set and count as the domain, and is
                // restored the same way below, so the two stay in step.
                supportState.removeCandidates(
                        targetPartition,
                        removed,
                        removedCount,
                        work);
                domains[targetPartition].andNot(removed);
                domainSizes[targetPartition] = nextDomainSize;
                // An emptied domain makes this candidate unviable. Later targets are left
                // untouched, and the emptied one is still restored below because its removal was
                // recorded first.
                if (nextDomainSize == 0) {
                    viable = false;
                    break;
                }
            }

            boolean solved = false;
            if (viable) {
                long[] nextCovered = index.coveredWith(
                        selectedPartition,
                        candidateIndex,
                        coveredWords,
                        work);
                assignments[selectedPartition] = candidateIndex;
                solved = v8CoverageExactIncrementalDepthFirst(
                        index,
                        nextCovered,
                        Math.addExact(coveredCount, expansion.gain()),
                        assignments,
                        domains,
                        domainSizes,
                        supportState,
                        Math.addExact(assignedCount, 1),
                        work,
                        authority);
                // On success the method returns without undoing any pruning, so domains,
                // domainSizes and the support state stay pruned along with the filled assignments.
                if (solved) {
                    return true;
                }
                assignments[selectedPartition] = -1;
            }

            // Undo this expansion's domain removals before the next expansion is tried.
            for (int targetPartition = assignments.length - 1; targetPartition >= 0;
                    targetPartition--) {
                BitSet removed = removedByPartition[targetPartition];
                if (removed == null || removedCounts[targetPartition] == 0) {
                    continue;
                }
                work.record(
                        v8CoverageExactCandidateWords(
                                index.partitionSize(targetPartition)),
                        V8CoverageExactWorkKind.PROPAGATION);
                int restoredDomainSize =
                        Math.addExact(domainSizes[targetPartition],
                                removedCounts[targetPartition]);
                supportState.restoreCandidates(
                        targetPartition,
                        removed,
                        removedCounts[targetPartition],
                        work);
                domains[targetPartition].or(removed);
                domainSizes[targetPartition] = restoredDomainSize;
            }
        }
        return false;
    }

    private static long v8CoverageExactCandidateWords(int candidateCount) {
        if (candidateCount < 0) {
            throw new IllegalArgumentException(
                    "negative v8 incremental exact-coverage candidate domain");
        }
        // Rounds up to whole 64-bit words: 0 candidates give 0, 64 give 1, and 65 give 2.
        return (candidateCount + 64L - 1L) / 64L;
    }


    private static long incrementV8Diagnostic(long value) {
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative count.
        return value == Long.MAX_VALUE ? value : value + 1L;
    }


    /**
     * Exact cover search that asks the admissibility callback for each free ordinal's domain at
     * every node, with the same completion rule as the incremental search.
     */
    private static boolean v8CoverageExactDepthFirst(
            V8CoverageMaskIndex index,
            long[] coveredWords,
            int coveredCount,
            int[] assignments,
            int assignedCount,
            LazyCumulativeWorkBudget work,
            V8CoverageExactAdmissibility admissibility
    ) {
        if (assignedCount == assignments.length) {
            return coveredCount == index.cellCount();
        }

        // Domains are recomputed from the callback at every node. Entries for assigned ordinals
        // stay null.
        BitSet[] availableByPartition = new BitSet[assignments.length];
        int selectedPartition = -1;
        int selectedCardinality = Integer.MAX_VALUE;
        for (int partitionIndex = 0; partitionIndex < assignments.length;
                partitionIndex++) {
            if (assignments[partitionIndex] >= 0) {
                continue;
            }
            // The callback gets a copy of the assignments, and its result is copied, so neither
            // side can alter the other's array or set.
            BitSet available = (BitSet) Objects.requireNonNull(
                    admissibility.admissible(
                            partitionIndex + 2, (int[]) assignments.clone()),
                    "C3 v8 exact-coverage admissible candidates").clone();
            // Admissible bits at or beyond the partition size are rejected.
            if (available.nextSetBit(index.partitionSize(partitionIndex)) >= 0) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-coverage admissible domain drifted");
            }
            int cardinality = available.cardinality();
            work.record(cardinality);
            if (cardinality == 0) {
                return false;
            }
            availableByPartition[partitionIndex] = available;
            if (cardinality < selectedCardinality) {
                selectedPartition = partitionIndex;
                selectedCardinality = cardinality;
            }
        }
        if (selectedPartition < 0) {
            throw new IllegalStateException(
                    "v8 exact-coverage search lost an unassigned ordinal");
        }

        int witnessCell = index.rarestUncoveredCell(coveredWords);
        if (witnessCell >= 0) {
            // possibleCoverage unions what every available candidate of every unassigned ordinal
            // could cover. If some cell stays uncovered even then, or no ordinal can cover the
            // witness, the branch is pruned.
            long[] possibleCoverage = coveredWords.clone();
            int supportingPartitionCount = 0;
            int soleSupportingPartition = -1;
            BitSet soleWitnessSupporters = null;
            for (int partitionIndex = 0; partitionIndex < assignments.length;
                    partitionIndex++) {
                BitSet available = availableByPartition[partitionIndex];
                if (available == null) {
                    continue;
                }
                BitSet witnessSupporters =
                        new BitSet(index.partitionSize(partitionIndex));
                index.accumulatePotentialCoverage(
                        partitionIndex,
                        available,
                        witnessCell,
                        possibleCoverage,
                        witnessSupporters);
                if (!witnessSupporters.isEmpty()) {
                    supportingPartitionCount = Math.incrementExact(
                            supportingPartitionCount);
                    soleSupportingPartition = partitionIndex;
                    soleWitnessSupporters = witnessSupporters;
                }
            }
            if (index.firstUncoveredCell(possibleCoverage) >= 0
                    || supportingPartitionCount == 0) {
                return false;
            }
            // With exactly one supporting ordinal, branching is limited to its candidates that
            // cover the witness.
            if (supportingPartitionCount == 1) {
                selectedPartition = soleSupportingPartition;
                selectedCardinality = Objects.requireNonNull(
                        soleWitnessSupporters,
                        "v8 exact-coverage sole witness supporters").cardinality();
                availableByPartition[selectedPartition] = soleWitnessSupporters;
            }
        }

        ArrayList<V8CoverageExactExpansion> expansions =
                new ArrayList<>(selectedCardinality);
        BitSet selectedAvailable = availableByPartition[selectedPartition];
        for (int candidateIndex = selectedAvailable.nextSetBit(0);
                candidateIndex >= 0;
                candidateIndex = selectedAvailable.nextSetBit(
                        candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(
                    candidateIndex,
                    witnessCell >= 0 && index.coversCell(
                            selectedPartition,
                            candidateIndex,
                            witnessCell),
                    index.gain(
                            selectedPartition,
                            candidateIndex,
                            coveredWords)));
        }
        // Witness-covering candidates first, then larger gain, then smaller index.
        expansions.sort(Comparator
                .comparing(V8CoverageExactExpansion::coversWitness).reversed()
                .thenComparing(Comparator
                        .comparingInt(V8CoverageExactExpansion::gain)
                        .reversed())
                .thenComparingInt(V8CoverageExactExpansion::candidateIndex));
        for (V8CoverageExactExpansion expansion : expansions) {
            long[] nextCovered = index.coveredWith(
                    selectedPartition,
                    expansion.candidateIndex(),
                    coveredWords);
            assignments[selectedPartition] = expansion.candidateIndex();
            if (v8CoverageExactDepthFirst(
                    index,
                    nextCovered,
                    Math.addExact(coveredCount, expansion.gain()),
                    assignments,
                    Math.addExact(assignedCount, 1),
                    work,
                    admissibility)) {
                return true;
            }
            assignments[selectedPartition] = -1;
        }
        return false;
    }


    /** Beam search over partitions for candidate indexes that together cover every cell. */
    static Optional<List<Integer>> v8CoverageBeamCandidateIndexes(
            V8CoverageMaskIndex index,
            BitSet initialCovered,
            int beamWidth,
            V8CoverageBeamAdmissibility admissibility
    ) {
        Objects.requireNonNull(index, "C3 v8 coverage-beam mask index");
        // Cloned so the caller's set is never modified.
        initialCovered = (BitSet) Objects.requireNonNull(
                initialCovered, "C3 v8 coverage-beam initial coverage").clone();
        Objects.requireNonNull(admissibility, "C3 v8 coverage-beam admissibility");
        // The beam width must be 1 to 32, and the initial coverage may not set any cell at or
        // beyond cellCount.
        if (beamWidth < 1 || beamWidth > 32
                || initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-beam bounds");
        }
        long[] initialWords = index.words(initialCovered);
        ArrayList<V8CoverageBeamState> states = new ArrayList<>();
        states.add(new V8CoverageBeamState(
                new int[0],
                initialWords,
                initialCovered.cardinality(),
                Math.subtractExact(index.cellCount(),
                        initialCovered.cardinality())));
        // Each layer assigns one partition, with ordinal partitionIndex + 2. The prefix handed to
        // the callback is a copy.
        for (int partitionIndex = 0; partitionIndex < index.partitionCount();
                partitionIndex++) {
            int ordinal = partitionIndex + 2;
            ArrayList<V8CoverageBeamState> successors = new ArrayList<>();
            for (V8CoverageBeamState state : states) {
                int[] callbackPrefix = state.candidateIndexes().clone();
                List<Integer> admissible = List.copyOf(Objects.requireNonNull(
                        admissibility.admissible(ordinal, callbackPrefix),
                        "C3 v8 coverage-beam admissible candidates"));
                BitSet seen =
                        new BitSet(index.partitionSize(partitionIndex));
                ArrayList<V8CoverageBeamExpansion> expansions =
                        new ArrayList<>();
                for (Integer boxedIndex : admissible) {
                    int candidateIndex =
                            Objects.requireNonNull(boxedIndex, "C3 v8 coverage-beam candidate index");
                    // Each candidate index must lie within the partition and appear only once per
                    // admissible list; otherwise the search stops.
                    if (candidateIndex < 0
                            || candidateIndex >= index.partitionSize(partitionIndex)
                            || seen.get(candidateIndex)) {
                        throw new IllegalArgumentException(
                                "invalid C3 v8 coverage-beam candidate index");
                    }
                    seen.set(candidateIndex);
                    // Candidates that do not cover what is required at this step are skipped
                    // before scoring.
                    if (!index.coversRequiredNow(
                            partitionIndex,
                            candidateIndex,
                            state.coveredWords())) {
                        continue;
                    }
                    int gain = index.gain(
                            partitionIndex,
                            candidateIndex,
                            state.coveredWords());
                    expansions.add(new V8CoverageBeamExpansion(
                            candidateIndex, gain));
                }
                // Best gain first; per state at most eight expansions with distinct coverage
                // are kept.
                expansions.sort(Comparator
                        .comparingInt(V8CoverageBeamExpansion::gain)
                        .reversed()
                        .thenComparingInt(
                                V8CoverageBeamExpansion::candidateIndex));
                ArrayList<long[]> retainedCoveredWords = new ArrayList<>();
                for (int expansionIndex = 0;
                        expansionIndex < expansions.size()
                                && retainedCoveredWords.size() < 8;
                        expansionIndex++) {
                    V8CoverageBeamExpansion expansion =
                            expansions.get(expansionIndex);
                    long[] coveredWords = index.coveredWith(
                            partitionIndex,
                            expansion.candidateIndex(),
                            state.coveredWords());
                    boolean duplicateCoverage = false;
                    for (long[] retainedWords : retainedCoveredWords) {
                        // A candidate whose resulting coverage matches one already retained from
                        // this state is dropped. Skipped duplicates do not count toward the limit
                        // of eight.
                        if (Arrays.equals(retainedWords, coveredWords)) {
                            duplicateCoverage = true;
                            break;
                        }
                    }
                    if (duplicateCoverage) continue;
                    // copyOf extends the prefix to partitionIndex + 1 entries, so its length
                    // always equals the number of assigned partitions.
                    int[] candidateIndexes = Arrays.copyOf(
                            state.candidateIndexes(), partitionIndex + 1);
                    candidateIndexes[partitionIndex] =
                            expansion.candidateIndex();
                    retainedCoveredWords.add(coveredWords);
                    int coveredCount =
                            Math.addExact(state.coveredCount(), expansion.gain());
                    // By default the residual is the number of cells still uncovered.
                    int futureResidual =
                            Math.subtractExact(
                                    index.cellCount(), coveredCount);
                    // At the second-to-last partition, the lookahead uses the next ordinal's
                    // admissible candidates. For example, with 5 partitions, index 3 asks the
                    // callback for ordinal 6, while indexes 2 and 4 use the lookahead without a
                    // candidate list.
                    if (partitionIndex == index.partitionCount() - 2) {
                        List<Integer> nextAdmissible = List.copyOf(Objects.requireNonNull(
                                admissibility.admissible(
                                        ordinal + 1, candidateIndexes.clone()),
                                "C3 v8 coverage-beam next admissible candidates"));
                        futureResidual = index.minimumResidualAfterNext(
                                partitionIndex + 1,
                                coveredWords,
                                coveredCount,
                                nextAdmissible);
                    } else if (partitionIndex >= index.partitionCount() - 3) {
                        futureResidual = index.minimumResidualAfterNext(
                                partitionIndex + 1,
                                coveredWords,
                                coveredCount);
                    }
                    successors.add(new V8CoverageBeamState(
                            candidateIndexes,
                            coveredWords,
                            coveredCount,
                            futureResidual));
                }
            }
            // states.getFirst() is the best state of the previous layer, or the initial state at
            // the first partition. The logged remainder is its uncovered cell count.
            if (successors.isEmpty()) {
                System.err.println(
                        "DTC_V8_COVERAGE_BEAM dead_ordinal="
                                + ordinal
                                + ";remaining="
                                + Math.subtractExact(
                                        index.cellCount(),
                                        states.getFirst().coveredCount()));
                return Optional.empty();
            }
            // Fewest residual cells first, then most coverage, then the lexicographically smaller
            // prefix, then the shorter one. This is a total order, so the retained beam is
            // deterministic.
            successors.sort((left, right) -> {
                int compared = Integer.compare(
                        left.futureResidual(), right.futureResidual());
                if (compared != 0) return compared;
                compared = Integer.compare(
                        right.coveredCount(), left.coveredCount());
                if (compared != 0) return compared;
                int length = Math.min(
                        left.candidateIndexes().length,
                        right.candidateIndexes().length);
                for (int indexInPrefix = 0;
                        indexInPrefix < length;
                        indexInPrefix++) {
                    compared = Integer.compare(
                            left.candidateIndexes()[indexInPrefix],
                            right.candidateIndexes()[indexInPrefix]);
                    if (compared != 0) return compared;
                }
                return Integer.compare(
                        left.candidateIndexes().length,
                        right.candidateIndexes().length);
            });
            states = new ArrayList<>(successors.subList(
                    0, Math.min(beamWidth, successors.size())));
        }
        // States are in beam order, so the first fully covering one is returned. With no
        // partitions, the initial state is checked and yields an empty list only when the initial
        // coverage is complete.
        for (V8CoverageBeamState state : states) {
            if (state.coveredCount() != index.cellCount()) continue;
            ArrayList<Integer> result =
                    new ArrayList<>(state.candidateIndexes().length);
            for (int candidateIndex : state.candidateIndexes()) {
                result.add(Integer.valueOf(candidateIndex));
            }
            return Optional.of(List.copyOf(result));
        }
        System.err.println(
                "DTC_V8_COVERAGE_BEAM remaining="
                        + Math.subtractExact(
                                index.cellCount(),
                                states.getFirst().coveredCount()));
        return Optional.empty();
    }
    /**
     * Bit index over coverage cells. Each partition keeps, per candidate, wordCount longs in which
     * bit i is set when that candidate serves cell i, in the order of coverageCells.
     */
    static final class V8CoverageMaskIndex {
        private static final int WITNESS_WORK = 1;

        private final int cellCount;
        private final int wordCount;
        private final List<V8CoverageMaskPartition> partitions;
        private final long[] suffixUnions;
        private final int[] rareCellOrder;
        private final long payloadBytes;

        private V8CoverageMaskIndex(
            final List<DynamicRegionalPlanner.UsableCell> coverageCells,
            final List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> candidateEnvelopePartitions,
            final long payloadBytes
        ) {
            this.cellCount = coverageCells.size();
            // Rounds up to whole longs, so 130 cells take 3 words and 0 cells take 0 words.
            this.wordCount = Math.toIntExact((this.cellCount + Long.SIZE - 1L) / Long.SIZE);
            final RegionalSettlementPlan.Point[] points =
                new RegionalSettlementPlan.Point[this.cellCount];
            for (int index = 0; index < this.cellCount; index++) {
                points[index] = Objects.requireNonNull(
                    coverageCells.get(index),
                    "C3 v8 coverage-mask cell"
                ).point();
            }
            final long influence = 1500L;
            // A cell is served when its squared distance to the candidate is at most 1500 * 1500 =
            // 2,250,000.
            final long influenceSquared = Math.multiplyExact(influence, influence);
            final int[] partitionSupportCounts = new int[this.cellCount];
            final int[] candidateSupportCounts = new int[this.cellCount];
            final boolean[] partitionSupports = new boolean[this.cellCount];
            final ArrayList<V8CoverageMaskPartition> built =
                new ArrayList<>(candidateEnvelopePartitions.size());
            for (final List<LocalPlaceEnvelope.PlacedEnvelope> rawPartition
                : candidateEnvelopePartitions) {
                // Cleared for each partition so that partitionSupportCounts grows by at most one
                // per partition, however many of its candidates reach a cell.
                Arrays.fill(partitionSupports, false);
                // Throws ArithmeticException rather than wrapping when candidates times words
                // leaves the int range.
                final long[] masks = new long[Math.toIntExact(
                    Math.multiplyExact((long) rawPartition.size(), this.wordCount)
                )];
                final int[] servedCellCounts = new int[rawPartition.size()];
                for (int candidateIndex = 0; candidateIndex < rawPartition.size(); candidateIndex++) {
                    final LocalPlaceEnvelope.PlacedEnvelope candidate =
                        rawPartition.get(candidateIndex);
                    final LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
                    final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
                    for (int cellIndex = 0; cellIndex < points.length; cellIndex++) {
                        final RegionalSettlementPlan.Point point = points[cellIndex];
                        // The box grown by the influence on every side rejects far cells cheaply;
                        // only cells inside it reach the exact squaredDistanceTo test.
                        if (point.x() < bounds.minX() - influence
                            || point.x() > bounds.maxX() + influence
                            || point.z() < bounds.minZ() - influence
                            || point.z() > bounds.maxZ() + influence
                            || candidate.squaredDistanceTo(point.x(), point.z()) > influenceSquared) {
                            continue;
                        }
                        // Cell 70 lands in word 1, bit 6 of this candidate's slice.
                        masks[maskOffset + cellIndex / Long.SIZE]
                            |= 1L << (cellIndex & (Long.SIZE - 1));
                        // Counts supporting candidates across all partitions, not just this one.
                        candidateSupportCounts[cellIndex] =
                            Math.incrementExact(candidateSupportCounts[cellIndex]);
                        partitionSupports[cellIndex] = true;
                    }
                    int servedCellCount = 0;
                    for (int word = 0; word < this.wordCount; word++) {
                        servedCellCount = Math.addExact(
                            servedCellCount,
                            Long.bitCount(masks[maskOffset + word])
                        );
                    }
                    servedCellCounts[candidateIndex] = servedCellCount;
                }
                for (int cellIndex = 0; cellIndex < this.cellCount; cellIndex++) {
                    if (partitionSupports[cellIndex]) {
                        partitionSupportCounts[cellIndex] =
                            Math.incrementExact(partitionSupportCounts[cellIndex]);
                    }
                }
                built.add(new V8CoverageMaskPartition(
                    rawPartition.size(),
                    masks,
                    servedCellCounts
                ));
            }
            this.partitions = List.copyOf(built);
            // Cells reached by the fewest partitions come first, then those reached by the fewest
            // candidates, then lower index, so the order is fully deterministic. Cells no
            // candidate reaches sort to the front.
            final Integer[] orderedCells = new Integer[this.cellCount];
            for (int cellIndex = 0; cellIndex < this.cellCount; cellIndex++) {
                orderedCells[cellIndex] = cellIndex;
            }
            Arrays.sort(
                orderedCells,
                Comparator
                    .comparingInt((Integer cellIndex) -> partitionSupportCounts[cellIndex])
                    .thenComparingInt(cellIndex -> candidateSupportCounts[cellIndex])
                    .thenComparingInt(Integer::intValue)
            );
            this.rareCellOrder = new int[this.cellCount];
            for (int orderIndex = 0; orderIndex < this.cellCount; orderIndex++) {
                this.rareCellOrder[orderIndex] = orderedCells[orderIndex];
            }
            // Row p holds the union of every mask in partitions p and later. The extra row at
            // partitions.size() is never written, so it stays empty.
            this.suffixUnions = new long[Math.multiplyExact(this.partitions.size() + 1, this.wordCount)];
            for (int partitionIndex = this.partitions.size() - 1; partitionIndex >= 0; partitionIndex--) {
                final int currentOffset = Math.multiplyExact(partitionIndex, this.wordCount);
                final int nextOffset = Math.addExact(currentOffset, this.wordCount);
                // Starts row p as a copy of row p + 1. This only works because rows are filled
                // from the last partition backwards.
                System.arraycopy(this.suffixUnions, nextOffset, this.suffixUnions, currentOffset, this.wordCount);
                final V8CoverageMaskPartition partition = this.partitions.get(partitionIndex);
                for (int candidateIndex = 0; candidateIndex < partition.candidateCount(); candidateIndex++) {
                    final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
                    for (int word = 0; word < this.wordCount; word++) {
                        this.suffixUnions[currentOffset + word] |= partition.masks()[maskOffset + word];
                    }
                }
            }
            this.payloadBytes = payloadBytes;
        }

        /**
         * Byte estimate of the mask and served-count arrays. For 100 cells and 10 candidates: 2
         * words * 10 * 8 = 160, plus 10 * 4 = 40, giving 200. The constructor stores its
         * payloadBytes argument as given and does not recompute it.
         */
        static long payloadBytes(final int coverageCellCount, final long candidateCount) {
            if (coverageCellCount < 0 || candidateCount < 0L) {
                throw new IllegalArgumentException(
                    "negative C3 v8 coverage-mask payload domain"
                );
            }
            // Holds the cell count plus 63. It is divided down to whole words below.
            final long words = (long) coverageCellCount + Long.SIZE - 1L;
            final long maskBytes = Math.multiplyExact(
                Math.multiplyExact(
                    words / Long.SIZE,
                    candidateCount
                ),
                Long.BYTES
            );
            final long servedCountBytes = Math.multiplyExact(candidateCount, Integer.BYTES);
            return Math.addExact(maskBytes, servedCountBytes);
        }

        long payloadBytes() {
            return this.payloadBytes;
        }

        int cellCount() {
            return this.cellCount;
        }

        int partitionCount() {
            return this.partitions.size();
        }

        int partitionSize(final int partitionIndex) {
            return this.partition(partitionIndex).candidateCount();
        }

        int coverageWordCount() {
            return this.wordCount;
        }

        /**
         * Takes a partition index as is, with no ordinal offset.
         */
        int servedCellCount(final int partitionIndex, final int candidateIndex) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask served-count candidate drifted"
                );
            }
            return partition.servedCellCounts()[candidateIndex];
        }

        BitSet servedCells(final int ordinal, final int candidateIndex) {
            // ordinals are offset by two from partition indexes
            final int partitionIndex = ordinal - 2;
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask candidate index drifted"
                );
            }
            // Returns a copy, so callers may change the BitSet freely. BitSet.valueOf drops
            // trailing zero words.
            final long[] words = new long[this.wordCount];
            System.arraycopy(
                partition.masks(),
                Math.multiplyExact(candidateIndex, this.wordCount),
                words,
                0,
                this.wordCount
            );
            return BitSet.valueOf(words);
        }

        private V8CoverageMaskPartition partition(final int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= this.partitions.size()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask partition index drifted"
                );
            }
            return this.partitions.get(partitionIndex);
        }

        /**
         * Fits a BitSet to exactly wordCount longs. Bits past the last word are dropped, and a
         * shorter array, which toLongArray gives when high words are zero, is padded with zeros.
         */
        private long[] words(final BitSet covered) {
            final long[] source = covered.toLongArray();
            final long[] result = new long[this.wordCount];
            System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
            return result;
        }

        /**
         * Lowest-index uncovered cell, or -1 when every cell is covered or there are no cells.
         */
        private int firstUncoveredCell(final long[] coveredWords) {
            if (coveredWords.length != this.wordCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask word domain drifted"
                );
            }
            for (int word = 0; word < this.wordCount; word++) {
                // Masks the padding bits of a partial last word. With 70 cells the last word keeps
                // only bits 0 to 5, so unused bits never count as uncovered.
                final long valid = word == this.wordCount - 1 && (this.cellCount & (Long.SIZE - 1)) != 0
                    ? (1L << (this.cellCount & (Long.SIZE - 1))) - 1L
                    : -1L;
                final long uncovered = valid & ~coveredWords[word];
                if (uncovered != 0L) {
                    return Math.addExact(
                        Math.multiplyExact(word, Long.SIZE),
                        Long.numberOfTrailingZeros(uncovered)
                    );
                }
            }
            return -1;
        }

        private int firstUncoveredCell(
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            // Charges a full scan of wordCount up front, even when the scan stops at the first
            // word.
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage union work authority"
            ).record(this.wordCount, V8CoverageExactWorkKind.UNION);
            return this.firstUncoveredCell(coveredWords);
        }

        /**
         * Returns the uncovered cell that the fewest partitions can serve, or -1. Only real cells
         * are in rareCellOrder, so padding bits are never examined.
         */
        private int rarestUncoveredCell(final long[] coveredWords) {
            if (coveredWords.length != this.wordCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask word domain drifted"
                );
            }
            for (final int cellIndex : this.rareCellOrder) {
                if ((coveredWords[cellIndex / Long.SIZE]
                    & (1L << (cellIndex & (Long.SIZE - 1)))) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        private int rarestUncoveredCell(
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            if (coveredWords.length != this.wordCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask word domain drifted"
                );
            }
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage witness work authority"
            );
            for (final int cellIndex : this.rareCellOrder) {
                // Charges one unit for every cell inspected, including the one returned.
                work.record(WITNESS_WORK, V8CoverageExactWorkKind.WITNESS);
                if ((coveredWords[cellIndex / Long.SIZE]
                    & (1L << (cellIndex & (Long.SIZE - 1)))) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        /**
         * ORs the masks of every available candidate into possibleCoverage and marks in
         * witnessSupporters those that serve witnessCell. Neither output is cleared first, so
         * results add to what the caller passes in. available must hold no index at or beyond the
         * partition's candidate count.
         */
        private void accumulatePotentialCoverage(
            final int partitionIndex,
            final BitSet available,
            final int witnessCell,
            final long[] possibleCoverage,
            final BitSet witnessSupporters
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            Objects.requireNonNull(
                available,
                "C3 v8 exact-coverage available candidates"
            );
            Objects.requireNonNull(
                witnessSupporters,
                "C3 v8 exact-coverage witness supporters"
            );
            if (possibleCoverage.length != this.wordCount
                || witnessCell < 0
                || witnessCell >= this.cellCount
                || available.nextSetBit(partition.candidateCount()) >= 0) {
                throw new IllegalArgumentException(
                    "C3 v8 exact-coverage potential domain drifted"
                );
            }
            final int witnessWord = witnessCell / Long.SIZE;
            final long witnessBit = 1L << (witnessCell & (Long.SIZE - 1));
            for (int candidateIndex = available.nextSetBit(0);
                candidateIndex >= 0;
                candidateIndex = available.nextSetBit(candidateIndex + 1)) {
                final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
                if ((partition.masks()[maskOffset + witnessWord] & witnessBit) != 0L) {
                    witnessSupporters.set(candidateIndex);
                }
                for (int word = 0; word < this.wordCount; word++) {
                    possibleCoverage[word] |= partition.masks()[maskOffset + word];
                }
            }
        }

        private void accumulatePotentialCoverage(
            final int partitionIndex,
            final BitSet available,
            final int availableCardinality,
            final int witnessCell,
            final long[] possibleCoverage,
            final BitSet witnessSupporters,
            final LazyCumulativeWorkBudget work
        ) {
            if (availableCardinality < 0) {
                throw new IllegalArgumentException(
                    "negative C3 v8 exact-coverage available domain"
                );
            }
            // Each candidate costs wordCount ORs plus one witness test. For 5 candidates and 3
            // words that is 5 * 4 = 20. The cardinality is taken from the caller and not compared
            // with available.
            final long maskWork = Math.multiplyExact(
                availableCardinality,
                Math.addExact(this.wordCount, 1L)
            );
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage potential work authority"
            ).record(maskWork, V8CoverageExactWorkKind.UNION);
            accumulatePotentialCoverage(
                partitionIndex,
                available,
                witnessCell,
                possibleCoverage,
                witnessSupporters
            );
        }

        private boolean coversCell(
            final int partitionIndex,
            final int candidateIndex,
            final int cellIndex
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (candidateIndex < 0
                || candidateIndex >= partition.candidateCount()
                || cellIndex < 0
                || cellIndex >= this.cellCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask cell domain drifted"
                );
            }
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            return (partition.masks()[maskOffset + cellIndex / Long.SIZE]
                & (1L << (cellIndex & (Long.SIZE - 1)))) != 0L;
        }

        private int gain(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (coveredWords.length != this.wordCount
                || candidateIndex < 0
                || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask gain domain drifted"
                );
            }
            int gain = 0;
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            for (int word = 0; word < this.wordCount; word++) {
                gain = Math.addExact(
                    gain,
                    Long.bitCount(
                        partition.masks()[maskOffset + word] & ~coveredWords[word]
                    )
                );
            }
            return gain;
        }

        private int gain(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage gain work authority"
            ).record(this.wordCount, V8CoverageExactWorkKind.EXPANSION);
            return this.gain(partitionIndex, candidateIndex, coveredWords);
        }

        /**
         * True when the candidate serves every cell that is not yet covered and cannot be served
         * by any later partition, since such cells can only be served now. This relies on
         * partitions being chosen in index order. For the last partition the suffix row is empty,
         * so every uncovered cell is required.
         */
        private boolean coversRequiredNow(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (coveredWords.length != this.wordCount
                || candidateIndex < 0
                || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask required domain drifted"
                );
            }
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            final int nextSuffixOffset = Math.multiplyExact(partitionIndex + 1, this.wordCount);
            for (int word = 0; word < this.wordCount; word++) {
                final long valid = word == this.wordCount - 1
                    && (this.cellCount & (Long.SIZE - 1)) != 0
                    ? (1L << (this.cellCount & (Long.SIZE - 1))) - 1L
                    : -1L;
                final long required = valid
                    & ~coveredWords[word]
                    & ~this.suffixUnions[nextSuffixOffset + word];
                if ((required & ~partition.masks()[maskOffset + word]) != 0L) {
                    return false;
                }
            }
            return true;
        }

        private long[] coveredWith(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (coveredWords.length != this.wordCount
                || candidateIndex < 0
                || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask update domain drifted"
                );
            }
            // Works on a clone, so the caller's array is never changed and earlier states can keep
            // theirs.
            final long[] result = coveredWords.clone();
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            for (int word = 0; word < this.wordCount; word++) {
                result[word] |= partition.masks()[maskOffset + word];
            }
            return result;
        }

        private long[] coveredWith(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            // Charges two passes over the words: one for the clone and one for the OR.
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage update work authority"
            ).record(Math.multiplyExact(2L, this.wordCount), V8CoverageExactWorkKind.EXPANSION);
            return this.coveredWith(partitionIndex, candidateIndex, coveredWords);
        }

        /**
         * Lower bound on cells left uncovered after one more choice from the next partition:
         * remaining minus the best single gain. With 100 cells, 60 covered and a best gain of 25,
         * it returns 15. coveredCount is trusted to match coveredWords. Past the last partition,
         * and for an empty next partition, the result is just remaining.
         */
        private int minimumResidualAfterNext(
            final int nextPartitionIndex,
            final long[] coveredWords,
            final int coveredCount
        ) {
            if (coveredWords.length != this.wordCount
                || coveredCount < 0
                || coveredCount > this.cellCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask lookahead domain drifted"
                );
            }
            final int remaining = Math.subtractExact(this.cellCount, coveredCount);
            if (nextPartitionIndex >= this.partitions.size()) {
                return remaining;
            }
            final V8CoverageMaskPartition next = this.partition(nextPartitionIndex);
            int bestGain = 0;
            for (int candidateIndex = 0; candidateIndex < next.candidateCount(); candidateIndex++) {
                bestGain = Math.max(
                    bestGain,
                    this.gain(nextPartitionIndex, candidateIndex, coveredWords)
                );
            }
            return Math.subtractExact(remaining, bestGain);
        }

        /**
         * Same bound limited to the listed candidates. Null, out-of-range or repeated indexes
         * throw, and an empty list yields remaining.
         */
        private int minimumResidualAfterNext(
            final int nextPartitionIndex,
            final long[] coveredWords,
            final int coveredCount,
            final List<Integer> admissibleCandidateIndexes
        ) {
            Objects.requireNonNull(
                admissibleCandidateIndexes,
                "C3 v8 coverage-mask admissible lookahead"
            );
            if (coveredWords.length != this.wordCount
                || coveredCount < 0
                || coveredCount > this.cellCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask lookahead domain drifted"
                );
            }
            final int remaining = Math.subtractExact(this.cellCount, coveredCount);
            if (nextPartitionIndex >= this.partitions.size()) {
                return remaining;
            }
            final V8CoverageMaskPartition next = this.partition(nextPartitionIndex);
            final BitSet seen = new BitSet(next.candidateCount());
            int bestGain = 0;
            for (final Integer boxedIndex : admissibleCandidateIndexes) {
                final int candidateIndex = Objects.requireNonNull(
                    boxedIndex,
                    "C3 v8 coverage-mask admissible lookahead candidate"
                );
                if (candidateIndex < 0
                    || candidateIndex >= next.candidateCount()
                    || seen.get(candidateIndex)) {
                    throw new IllegalArgumentException(
                        "invalid C3 v8 coverage-mask lookahead candidate"
                    );
                }
                seen.set(candidateIndex);
                bestGain = Math.max(
                    bestGain,
                    this.gain(nextPartitionIndex, candidateIndex, coveredWords)
                );
            }
            return Math.subtractExact(remaining, bestGain);
        }
    }
    /**
     * Selects the candidate that reaches the most unserved cells, preferring the one nearest the farthest
     * witness on ties.
     */
    static int v8CoverageSetCandidateIndex(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            BitSet unservedCells,
            RegionalSettlementPlan.Point farthestWitness,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> admissibleCandidateIndexes
    ) {
        // Works on snapshots of the inputs. List.copyOf also rejects null elements.
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-set cells"));
        unservedCells = (BitSet) Objects.requireNonNull(unservedCells, "C3 v8 coverage-set unserved cells").clone();
        Objects.requireNonNull(farthestWitness, "C3 v8 coverage-set farthest witness");
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-set candidate envelopes"));
        variantOrdinals = Objects.requireNonNull(variantOrdinals, "C3 v8 coverage-set variants").clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-set candidate anchors"));
        admissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                admissibleCandidateIndexes,
                "C3 v8 coverage-set admissible candidates"
        ));
        // Every set bit of the unserved set must index a coverage cell, so no set bit may sit at
        // or beyond the cell count.
        if (candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()
                || unservedCells.nextSetBit(coverageCells.size()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate domain");
        }
        // Reach limit of 1500 blocks, compared in squared form: 1500 * 1500 = 2,250,000.
        long radius = 1500L;
        long maximumSquared = Math.multiplyExact(radius, radius);
        BitSet seen = new BitSet(candidateEnvelopes.size());
        int best = -1;
        int bestGain = 0;
        long bestWitnessDistance = Long.MAX_VALUE;
        for (Integer boxedIndex : admissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-set candidate index");
            // Indexes must lie in range, appear only once and refer to a non-negative variant
            // ordinal. Any violation fails the whole call.
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size() || seen.get(candidateIndex)
                    || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate index");
            }
            seen.set(candidateIndex);
            LocalPlaceEnvelope.PlacedEnvelope candidate = Objects.requireNonNull(
                    candidateEnvelopes.get(candidateIndex),
                    "C3 v8 coverage-set candidate envelope"
            );
            LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
            int gain = 0;
            for (int cellIndex = unservedCells.nextSetBit(0); cellIndex >= 0;
                    cellIndex = unservedCells.nextSetBit(cellIndex + 1)) {
                RegionalSettlementPlan.Point point = Objects.requireNonNull(
                        coverageCells.get(cellIndex),
                        "C3 v8 coverage-set cell"
                ).point();
                // The box test is a cheap pre-filter. A cell outside the bounds widened by the
                // radius on every side is treated as out of reach without computing its exact
                // squared distance.
                if (point.x() >= bounds.minX() - radius && point.x() <= bounds.maxX() + radius
                        && point.z() >= bounds.minZ() - radius && point.z() <= bounds.maxZ() + radius
                        && candidate.squaredDistanceTo(point.x(), point.z()) <= maximumSquared) {
                    // The gain cannot exceed the cell count. incrementExact throws instead of
                    // wrapping on overflow.
                    gain = Math.incrementExact(gain);
                }
            }
            // A candidate that reaches no unserved cell is never chosen. The method returns -1
            // when no candidate gains anything, and also when the admissible list is empty.
            if (gain == 0) {
                continue;
            }
            long witnessDistance = candidate.squaredDistanceTo(farthestWitness.x(), farthestWitness.z());
            // Candidates are ranked by the most unserved cells reached, then the smaller squared
            // distance to the farthest witness, then the shared tie-break. The result does not
            // depend on the order of the admissible list.
            if (best < 0 || gain > bestGain || gain == bestGain && (
                    witnessDistance < bestWitnessDistance || witnessDistance == bestWitnessDistance
                            && betterV8CoverageCandidate(candidateIndex, best, variantOrdinals, candidateAnchors)
            )) {
                best = candidateIndex;
                bestGain = gain;
                bestWitnessDistance = witnessDistance;
            }
        }
        return best;
    }

    /** Selects the admissible candidate nearest one coverage witness. */
    static int v8CoverageCandidateIndex(
            RegionalSettlementPlan.Point witness,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> admissibleCandidateIndexes
    ) {
        Objects.requireNonNull(witness, "C3 v8 coverage-selector witness");
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(
                candidateEnvelopes,
                "C3 v8 coverage-selector candidate envelopes"
        ));
        variantOrdinals = Objects.requireNonNull(
                variantOrdinals,
                "C3 v8 coverage-selector variants"
        ).clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(
                candidateAnchors,
                "C3 v8 coverage-selector anchors"
        ));
        admissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                admissibleCandidateIndexes,
                "C3 v8 coverage-selector admissible candidates"
        ));
        // Unlike the coverage-set selector, an empty admissible list is rejected here. A valid
        // call therefore never returns -1.
        if (candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()
                || admissibleCandidateIndexes.isEmpty()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate domain");
        }
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        BitSet remaining = new BitSet(candidateEnvelopes.size());
        for (Integer boxedIndex : admissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-selector candidate index");
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size()
                    || remaining.get(candidateIndex) || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
            }
            remaining.set(candidateIndex);
            long distance = candidateEnvelopes.get(candidateIndex)
                    .squaredDistanceTo(witness.x(), witness.z());
            // Ranks candidates by the smaller squared distance to the witness, then the shared
            // tie-break.
            if (best < 0 || distance < bestDistance || distance == bestDistance
                    && betterV8CoverageCandidate(
                            candidateIndex,
                            best,
                            variantOrdinals,
                            candidateAnchors
                    )) {
                best = candidateIndex;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Same selection over records that carry their own envelope, variant ordinal and anchor. This
     * overload does not check variant ordinals for negative values.
     */
    private static int v8CoverageCandidateIndex(
            RegionalSettlementPlan.Point witness,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> admissibleCandidateIndexes
    ) {
        Objects.requireNonNull(witness, "C3 v8 coverage-selector witness");
        Objects.requireNonNull(candidates, "C3 v8 coverage-selector candidates");
        Objects.requireNonNull(admissibleCandidateIndexes, "C3 v8 coverage-selector admissible candidates");
        if (admissibleCandidateIndexes.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector requires an admissible candidate");
        }
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        BitSet seen = new BitSet(candidates.size());
        for (Integer boxedIndex : admissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-selector candidate index");
            if (candidateIndex < 0 || candidateIndex >= candidates.size() || seen.get(candidateIndex)) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
            }
            seen.set(candidateIndex);
            MinimumPrefixCandidate candidate = candidates.get(candidateIndex);
            long distance = candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z());
            if (best < 0 || distance < bestDistance || distance == bestDistance && betterV8CoverageCandidate(
                    candidate,
                    candidateIndex,
                    candidates.get(best),
                    best
            )) {
                best = candidateIndex;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Same order as the index-based tie-break: lower variant ordinal, then lower anchor x, then
     * lower anchor z, then lower index.
     */
    private static boolean betterV8CoverageCandidate(
            MinimumPrefixCandidate candidate,
            int candidateIndex,
            MinimumPrefixCandidate incumbent,
            int incumbentIndex
    ) {
        int compared = Integer.compare(candidate.variantOrdinal(), incumbent.variantOrdinal());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Integer.compare(candidate.anchor().x(), incumbent.anchor().x());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Integer.compare(candidate.anchor().z(), incumbent.anchor().z());
        return compared != 0 ? compared < 0 : candidateIndex < incumbentIndex;
    }

    /**
     * Finds a replacement for one prefix place that keeps every coverage cell within range, preferring the one
     * nearest the farthest uncovered witness.
     */
    static int v8CoverageRepairCandidateIndex(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
            int replaceOrdinal,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> externallyAdmissibleCandidateIndexes
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-repair cells"));
        frozenPrefix = List.copyOf(Objects.requireNonNull(frozenPrefix, "C3 v8 coverage-repair prefix"));
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-repair candidates"));
        variantOrdinals = Objects.requireNonNull(variantOrdinals, "C3 v8 coverage-repair variants").clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-repair anchors"));
        externallyAdmissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                externallyAdmissibleCandidateIndexes,
                "C3 v8 coverage-repair admissible candidates"
        ));
        // The replaced ordinal must index the prefix, and all three candidate views must have the
        // same length.
        if (replaceOrdinal < 0 || replaceOrdinal >= frozenPrefix.size()
                || candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-repair domain");
        }
        Optional<RegionalSettlementPlan.Point> optionalWitness = v8FarthestUncoveredWitness(
                coverageCells,
                frozenPrefix
        );
        // The method returns -1 when no uncovered witness is reported or when no candidate is
        // admissible. An empty admissible list is not an error here.
        if (optionalWitness.isEmpty() || externallyAdmissibleCandidateIndexes.isEmpty()) {
            return -1;
        }
        RegionalSettlementPlan.Point witness = optionalWitness.orElseThrow();
        long maximumSquared = 1_500L * 1_500L;
        // Nearest squared distance from each cell to the prefix without the replaced place. The
        // value is Long.MAX_VALUE when the prefix holds only that place. Precomputing it makes
        // each candidate cost one pass over the cells.
        long[] nearestWithoutReplacement = new long[coverageCells.size()];
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
            long nearest = Long.MAX_VALUE;
            for (int prefixIndex = 0; prefixIndex < frozenPrefix.size(); prefixIndex++) {
                if (prefixIndex != replaceOrdinal) {
                    nearest = Math.min(nearest, frozenPrefix.get(prefixIndex)
                            .squaredDistanceTo(point.x(), point.z()));
                }
            }
            nearestWithoutReplacement[cellIndex] = nearest;
        }
        int best = -1;
        long bestWitnessDistance = Long.MAX_VALUE;
        BitSet seen = new BitSet(candidateEnvelopes.size());
        for (Integer boxedIndex : externallyAdmissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-repair candidate index");
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size() || seen.get(candidateIndex)
                    || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-repair candidate index");
            }
            seen.set(candidateIndex);
            LocalPlaceEnvelope.PlacedEnvelope candidate = candidateEnvelopes.get(candidateIndex);
            long witnessDistance = candidate.squaredDistanceTo(witness.x(), witness.z());
            // A candidate that cannot itself reach the witness is rejected before the full scan of
            // all cells.
            if (witnessDistance > maximumSquared) {
                continue;
            }
            boolean complete = true;
            // Every cell must end up within reach, including cells the rest of the prefix already
            // covered. One out-of-range cell stops the scan.
            for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
                RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
                long nearest = Math.min(
                        nearestWithoutReplacement[cellIndex],
                        candidate.squaredDistanceTo(point.x(), point.z())
                );
                if (nearest > maximumSquared) {
                    complete = false;
                    break;
                }
            }
            // Among complete replacements, the one nearest the witness wins, then the shared
            // tie-break.
            if (complete && (best < 0 || witnessDistance < bestWitnessDistance || witnessDistance
                    == bestWitnessDistance && betterV8CoverageCandidate(
                            candidateIndex,
                            best,
                            variantOrdinals,
                            candidateAnchors
                    ))) {
                best = candidateIndex;
                bestWitnessDistance = witnessDistance;
            }
        }
        return best;
    }

    /**
     * Candidate index and squared maximum are both non-negative by construction.
     */
    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    /** Finds a replacement for one prefix place that lowers the worst squared distance of any coverage cell. */
    static Optional<V8CoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
            int replaceOrdinal,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> externallyAdmissibleCandidateIndexes
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(
                coverageCells,
                "C3 v8 coverage-improvement cells"
        ));
        frozenPrefix = List.copyOf(Objects.requireNonNull(
                frozenPrefix,
                "C3 v8 coverage-improvement prefix"
        ));
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(
                candidateEnvelopes,
                "C3 v8 coverage-improvement candidates"
        ));
        variantOrdinals = Objects.requireNonNull(
                variantOrdinals,
                "C3 v8 coverage-improvement variants"
        ).clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(
                candidateAnchors,
                "C3 v8 coverage-improvement anchors"
        ));
        externallyAdmissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                externallyAdmissibleCandidateIndexes,
                "C3 v8 coverage-improvement admissible candidates"
        ));
        if (replaceOrdinal < 0 || replaceOrdinal >= frozenPrefix.size()
                || candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-improvement domain");
        }
        long[] nearestWithoutReplacement = new long[coverageCells.size()];
        long currentMaximum = 0L;
        RegionalSettlementPlan.Point witness = null;
        // One pass finds, for each cell, its nearest distance to the full prefix and its nearest
        // distance without the replaced place. The current maximum is the worst full-prefix
        // distance. Ties for the witness go to the point that pointBefore orders first.
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
            long withAll = Long.MAX_VALUE;
            long withoutReplacement = Long.MAX_VALUE;
            for (int prefixIndex = 0; prefixIndex < frozenPrefix.size(); prefixIndex++) {
                long distance = frozenPrefix.get(prefixIndex).squaredDistanceTo(point.x(), point.z());
                withAll = Math.min(withAll, distance);
                if (prefixIndex != replaceOrdinal) {
                    withoutReplacement = Math.min(withoutReplacement, distance);
                }
            }
            nearestWithoutReplacement[cellIndex] = withoutReplacement;
            if (witness == null || withAll > currentMaximum || withAll == currentMaximum
                    && pointBefore(point, witness)) {
                currentMaximum = withAll;
                witness = point;
            }
        }
        // The witness is null only when there are no coverage cells.
        if (witness == null || externallyAdmissibleCandidateIndexes.isEmpty()) {
            return Optional.empty();
        }
        int[] coverageOrder = new int[coverageCells.size()];
        for (int index = 0; index < coverageOrder.length; index++) {
            coverageOrder[index] = index;
        }
        // Sorts cell indexes by descending distance to the rest of the prefix, with ties going to
        // the lower index. This order is what allows the early exit in the scan below.
        IntArrays.quickSort(coverageOrder, (left, right) -> {
            int compared = Long.compare(
                    nearestWithoutReplacement[right],
                    nearestWithoutReplacement[left]
            );
            return compared != 0 ? compared : Integer.compare(left, right);
        });
        int best = -1;
        // The best maximum starts at the current maximum, so pruning applies from the first
        // candidate on.
        long bestMaximum = currentMaximum;
        long bestWitnessDistance = Long.MAX_VALUE;
        int equalMaximumCandidates = 0;
        BitSet seen = new BitSet(candidateEnvelopes.size());
        for (Integer boxedIndex : externallyAdmissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(
                    boxedIndex,
                    "C3 v8 coverage-improvement candidate index"
            );
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size()
                    || seen.get(candidateIndex) || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-improvement candidate index");
            }
            seen.set(candidateIndex);
            LocalPlaceEnvelope.PlacedEnvelope candidate = candidateEnvelopes.get(candidateIndex);
            long witnessDistance = candidate.squaredDistanceTo(witness.x(), witness.z());
            // The witness is never closer to the rest of the prefix than the current maximum. A
            // candidate that does not beat that distance at the witness therefore cannot lower the
            // worst cell, and it is skipped without being counted toward the plateau.
            if (witnessDistance >= currentMaximum) {
                continue;
            }
            long resultingMaximum = 0L;
            for (int cellIndex : coverageOrder) {
                // Every later cell is no farther from the rest of the prefix than this one. Taking
                // the minimum with the candidate can only lower that distance, so no later cell
                // can raise the resulting maximum.
                if (nearestWithoutReplacement[cellIndex] <= resultingMaximum) {
                    break;
                }
                RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
                long repairedDistance = Math.min(
                        nearestWithoutReplacement[cellIndex],
                        candidate.squaredDistanceTo(point.x(), point.z())
                );
                resultingMaximum = Math.max(resultingMaximum, repairedDistance);
                // Once the result exceeds the best so far, this candidate cannot win, so the value
                // left here is only a lower bound. No best exists whenever the plateau count is
                // reported, and in that case the bound is above the current maximum and is not
                // counted. The chosen candidate never stops here, so its returned maximum is
                // exact.
                if (resultingMaximum > bestMaximum) {
                    break;
                }
            }
            // Candidates that exactly match the current maximum are counted only for the
            // diagnostic line below.
            if (resultingMaximum == currentMaximum) {
                equalMaximumCandidates++;
            }
            // Only a strict improvement on the current maximum is accepted. Among those, the
            // lowest resulting maximum wins, then the smaller witness distance, then the shared
            // tie-break.
            if (resultingMaximum < currentMaximum && (best < 0
                    || resultingMaximum < bestMaximum
                    || resultingMaximum == bestMaximum && (witnessDistance < bestWitnessDistance
                        || witnessDistance == bestWitnessDistance && betterV8CoverageCandidate(
                                candidateIndex,
                                best,
                                variantOrdinals,
                                candidateAnchors
                        )))) {
                best = candidateIndex;
                bestMaximum = resultingMaximum;
                bestWitnessDistance = witnessDistance;
            }
        }
        if (best < 0 && equalMaximumCandidates > 0) {
            // Diagnostic written to stderr as semicolon-separated key=value pairs. It is emitted
            // only when nothing improved but some candidates tied the current maximum.
            System.err.println("DTC_V8_COVERAGE_PLATEAU ordinal=" + replaceOrdinal
                    + ";maximum_squared=" + currentMaximum
                    + ";equal_candidates=" + equalMaximumCandidates);
        }
        return best < 0 ? Optional.empty() : Optional.of(new V8CoverageImprovement(best, bestMaximum));
    }

    /**
     * Tie-break order: lower variant ordinal, then lower anchor x, then lower anchor z, then lower
     * index. Indexes are distinct, so this is a total order and selection is deterministic.
     */
    private static boolean betterV8CoverageCandidate(
            int candidate,
            int incumbent,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> anchors
    ) {
        int compared = Integer.compare(variantOrdinals[candidate], variantOrdinals[incumbent]);
        if (compared != 0) {
            return compared < 0;
        }
        RegionalSettlementPlan.Point candidateAnchor = anchors.get(candidate);
        RegionalSettlementPlan.Point incumbentAnchor = anchors.get(incumbent);
        if (candidateAnchor.x() != incumbentAnchor.x()) {
            return candidateAnchor.x() < incumbentAnchor.x();
        }
        if (candidateAnchor.z() != incumbentAnchor.z()) {
            return candidateAnchor.z() < incumbentAnchor.z();
        }
        return candidate < incumbent;
    }

    /**
     * For each primary anchor, the result holds the first owner cell, in list order, whose
     * lazyChildIndex for that anchor is non-negative. An anchor with no such owner fails the call.
     */
    private static int[] primaryOwnerIndexes(
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            List<RegionalSettlementPlan.Point> primaryAnchors
    ) {
        int[] indexes = new int[primaryAnchors.size()];
        for (int primary = 0; primary < primaryAnchors.size(); primary++) {
            RegionalSettlementPlan.Point anchor = primaryAnchors.get(primary);
            int owner = -1;
            for (int candidate = 0; candidate < ownerCells.size(); candidate++) {
                if (lazyChildIndex(ownerCells, candidate, anchor) >= 0) {
                    owner = candidate;
                    break;
                }
            }
            if (owner < 0) {
                throw new IllegalArgumentException(
                        "C3 primary coarse owner escaped its full owner domain"
                );
            }
            indexes[primary] = owner;
        }
        return indexes;
    }

    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired preparation) {
            // The four-argument super constructor leaves out the message, cause, suppression and
            // stack trace, so throwing this signal only carries the lazy preparation up the stack.
            super(null, null, false, false);
            this.preparation = Objects.requireNonNull(preparation, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

    private static int[] primaryCandidateIds(List<DynamicRegionalPlanner.UsableCell> ownerCells,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<BroadPlacement> primaryPrefix, int[] primaryOwnerIndexes, V8PrimaryOutpostCandidate primaryOutpost) {
        // The prefix must hold at least the capital (ordinal 0) and the primary outpost (ordinal
        // 1), with exactly one owner index per placement.
        if (primaryPrefix.size() != primaryOwnerIndexes.length || primaryPrefix.size() < 2) {
            throw new IllegalArgumentException("C3 v8 primary candidate identity differs from its prefix");
        }
        int[] candidateIds = new int[primaryPrefix.size()];
        for (int ordinal = 0; ordinal < primaryPrefix.size(); ordinal++) {
            BroadPlacement placement = primaryPrefix.get(ordinal);
            int variant = authoredVariantIndex(scheduledVariants.get(ordinal), placement.template());
            int spatialOwner;
            int child;
            if (ordinal == 1) {
                // The primary outpost shares the capital's owner cell and keeps its pre-chosen child.
                if (variant != primaryOutpost.variantOrdinal()
                        || !placement.template().equals(primaryOutpost.template())
                        || !placement.anchor().equals(primaryOutpost.entry().anchor())) {
                    throw new IllegalArgumentException("C3 v8 primary outpost identity drifted from its broad prefix");
                }
                // Uses the capital's owner index, not primaryOwnerIndexes[1], so the outpost's
                // slot in that array does not affect its candidate id.
                spatialOwner = primaryOwnerIndexes[0];
                child = primaryOutpost.childIndex();
            } else {
                spatialOwner = primaryOwnerIndexes[ordinal];
                child = lazyChildIndex(ownerCells, spatialOwner, placement.anchor());
            }
            // A child of -1 means no fine point of the owner matched the anchor. A negative
            // variant is rejected the same way.
            if (variant < 0 || child < 0) {
                throw new IllegalArgumentException("C3 v8 primary candidate escaped its lazy authority");
            }
            // Packs variant and spatial owner into one index as variant * ownerCells.size() +
            // owner. For example, variant 2 with 40 owner cells and owner 7 gives 87. The exact
            // arithmetic throws ArithmeticException instead of wrapping on overflow.
            int encodedOwner = Math.addExact(Math.multiplyExact(variant, ownerCells.size()), spatialOwner);
            candidateIds[ordinal] = LazyC3CandidateSearch.candidateId(encodedOwner, child);
        }
        return candidateIds;
    }

    private static int lazyChildIndex(List<DynamicRegionalPlanner.UsableCell> ownerCells, int owner,
            RegionalSettlementPlan.Point anchor) {
        // Scans the same 256 children the outpost candidate allows. The first child whose fine
        // point equals the anchor wins, and -1 means none matched.
        for (int child = 0; child < 256; child++) {
            if (lazyFinePoint(ownerCells, owner, child).equals(anchor)) {
                return child;
            }
        }
        return -1;
    }

    /**
     * Hashes a canonical text of seed, zone, grid step, preferred capital, routing revision, every
     * cell and every variant template. Cell order, variant order and the text layout all change
     * the result.
     */
    private static String v8CapacityInputFingerprint(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            long routingRevision,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeVariants) {
        // 16384 is only the starting buffer capacity and does not limit the input.
        StringBuilder canonical = new StringBuilder(16384);
        canonical.append("c3-v8-cheap-capacity-v1\n").append(worldSeed).append('|').append(grid.zone().serializedName())
                .append('|').append(grid.gridStepBlocks()).append('|').append(grid.preferredCapital().x()).append('|')
                .append(grid.preferredCapital().z()).append('|').append(routingRevision).append('\n');
        for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
            canonical.append(cell.point().x()).append('|').append(cell.point().z()).append('|').append(cell.surfaceY())
                    .append('|').append(cell.inlandClearanceBlocks()).append('|').append(cell.suitabilityScore())
                    .append('\n');
        }
        for (int ordinal = 0; ordinal < completeVariants.size(); ordinal++) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : completeVariants.get(ordinal)) {
                canonical.append(ordinal).append('|').append(template.identity().layoutVariantOrdinal()).append('|')
                        .append(template.identity().role().serializedName()).append('|')
                        .append(template.identity().traderRole().serializedName()).append('|')
                        .append(template.evidence().templateHash()).append('|').append(template.assetCatalogHash())
                        .append('\n');
            }
        }
        return CityWorldV3Math.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    static C3V7Preparation prepareV7(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets) {
        boolean transferredWorkspace = false;
        try {
            C3LocalPlaceCatalog ordinary = prepareOrdinaryWithRoutingWorkspace(worldSeed, grid, routingGrid, assets);
            return new C3V7Preparation.OrdinaryReady(ordinary);
        } catch (LazyPreparationSignal transition) {
            // The lazy preparation takes over the routing workspace, so it must not be released here.
            transferredWorkspace = true;
            return transition.preparation();
        } finally {
            // Runs on normal return and on every other exception, so the workspace is released
            // unless the lazy path took it over. A null routing grid fails the instanceof test and
            // releases nothing.
            if (!transferredWorkspace && routingGrid instanceof PrimitiveRoutingComponentAuthority primitive) {
                primitive.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * Unlike prepareV7, this does not release the routing workspace, and it resolves a lazy
     * transition straight into a dense catalog.
     */
    private static C3LocalPlaceCatalog createWithRoutingWorkspace(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets) {
        try {
            return prepareOrdinaryWithRoutingWorkspace(worldSeed, grid, routingGrid, assets);
        } catch (LazyPreparationSignal transition) {
            return resolveDenseReference(transition.preparation().preparation());
        }
    }

    private static C3LocalPlaceCatalog prepareOrdinaryWithRoutingWorkspace(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(grid, "C3 coarse-pocket zone grid");
        Objects.requireNonNull(assets, "C3 local-place catalog assets");
        // Reassigned after the null check, so all template planning uses the adapted catalog.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        if (grid.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("C3 coarse-pocket grid seed drifted");
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants = new ArrayList<>(15);
        boolean[] authoredVariantsLoaded = new boolean[15];
        // Each mask is null unless the routing grid is a primitive authority with that preflight.
        // A null grid never matches.
        ExactTraderSurfaceMask exactSurfaceMask = routingGrid instanceof PrimitiveRoutingComponentAuthority surfaceAuthority
                && surfaceAuthority.hasExactLocalEnvelopeSurfacePreflightAuthority()
                ? new ExactTraderSurfaceMask(surfaceAuthority) : null;
        ExactLocalPlacementUnaryMask exactUnaryMask = routingGrid instanceof PrimitiveRoutingComponentAuthority unaryAuthority
                && unaryAuthority.hasExactLocalPlacementUnaryPreflightAuthority()
                ? new ExactLocalPlacementUnaryMask(unaryAuthority) : null;
        // Plans one template for each of the 15 scheduled ordinals.
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            scheduledVariants.add(List.of(C3LocalPlaceTemplatePlanner.plan(worldSeed, grid.zone(), ordinal,
                    C3RegionalRoleSchedule.role(ordinal), assets)));
        }
        // pocketSelection stays null without a routing grid. The fallback check at the erosion
        // source allows for that.
        DynamicRegionalPlanner.C3ConnectedComponentSelection pocketSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(grid, routingGrid);
        List<DynamicRegionalPlanner.UsableCell> pocket = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(grid) : pocketSelection.cells();
        Set<RegionalSettlementPlan.Point> dryPoints = new HashSet<>();
        for (DynamicRegionalPlanner.UsableCell cell : pocket) {
            dryPoints.add(cell.point());
        }
        // With routing, the stencil step is capped at 64 blocks. For example, a grid step of 128
        // gives 64. Without routing, both steps equal the grid step.
        int stencilStep = routingGrid == null ? grid.gridStepBlocks() : Math.min(64, grid.gridStepBlocks());
        int routingStep = routingGrid == null ? stencilStep : routingGrid.gridStepBlocks();
        ArrayList<List<CoarseStencil>> scheduledStencils = new ArrayList<>(scheduledVariants.size());
        for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants : scheduledVariants) {
            scheduledStencils.add(variants.stream().map(template -> coarseStencil(template, stencilStep, routingStep))
                    .toList());
        }
        // Variants 4 and 5 are the hamlet templates that decide which cells survive erosion.
        List<CoarseStencil> hamletStencils = List.of(4, 5).stream()
                .flatMap(ordinal -> scheduledStencils.get(ordinal).stream()).toList();
        BroadStencilMode broadStencilMode = BroadStencilMode.ORDINARY;
        // Effectively final copy for the lambda, because hamletStencils is reassigned by the
        // fallbacks below.
        List<CoarseStencil> ordinaryHamletStencils = hamletStencils;
        // After a certified routing fallback, erosion tests every grid cell. dryPoints still comes
        // only from the pocket.
        List<DynamicRegionalPlanner.UsableCell> erosionSource = pocketSelection != null
                && pocketSelection.certifiedRoutingFallback() ? grid.cells() : pocket;
        List<DynamicRegionalPlanner.UsableCell> erodedCandidates = erosionSource.stream()
                .filter(cell -> ordinaryHamletStencils.stream()
                        .anyMatch(stencil -> supports(cell.point(), stencil, dryPoints, routingGrid))).toList();
        // Fallback chain: authored hamlet variants first, then support-only stencils for all
        // variants. Each step runs only while fewer than seven cells survive and a routing grid
        // exists.
        if (erodedCandidates.size() < 7 && routingGrid != null) {
            for (int ordinal : List.of(4, 5)) {
                loadAuthoredVariants(worldSeed, grid.zone(), ordinal, assets, scheduledVariants, scheduledStencils,
                        authoredVariantsLoaded, stencilStep, routingStep, BroadStencilMode.ORDINARY);
            }
            hamletStencils = List.of(4, 5).stream()
                    .flatMap(ordinal -> scheduledStencils.get(ordinal).stream()).toList();
            List<CoarseStencil> completeHamletStencils = hamletStencils;
            erodedCandidates = erosionSource.stream()
                    .filter(cell -> completeHamletStencils.stream()
                            .anyMatch(stencil -> supports(cell.point(), stencil, dryPoints, routingGrid))).toList();
        }
        if (erodedCandidates.size() < 7 && routingGrid != null) {
            // Fall back to support-only stencils for every scheduled variant.
            broadStencilMode = BroadStencilMode.SUPPORT_REQUIRED;
            for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
                scheduledStencils.set(ordinal,
                        scheduledVariants.get(ordinal).stream()
                                .map(template -> coarseSupportStencil(template.envelope(), stencilStep)).toList());
            }
            hamletStencils = List.of(4, 5).stream()
                    .flatMap(ordinal -> scheduledStencils.get(ordinal).stream()).toList();
            List<CoarseStencil> supportHamletStencils = hamletStencils;
            erodedCandidates = erosionSource.stream()
                    .filter(cell -> supportHamletStencils.stream()
                            .anyMatch(stencil -> supports(cell.point(), stencil, dryPoints, routingGrid))).toList();
        }
        // Without a routing grid no fallback ran, so the first erosion result is final.
        if (erodedCandidates.size() < 7) {
            throw new IllegalStateException("C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                    + grid.zone().serializedName() + ";usable=" + erodedCandidates.size() + ";hamlet_templates="
                    + hamletStencils.size());
        }
        // The preferred capital is carried over unchanged, whether or not its cell survived
        // erosion.
        DynamicRegionalPlanner.ZoneGrid erodedGrid = new DynamicRegionalPlanner.ZoneGrid(worldSeed, grid.zone(),
                grid.gridStepBlocks(), erodedCandidates, grid.preferredCapital());
        DynamicRegionalPlanner.C3ConnectedComponentSelection erodedSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(erodedGrid, routingGrid);
        List<DynamicRegionalPlanner.UsableCell> usable = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(erodedGrid) : erodedSelection.cells();
        // Erosion can split the pocket, so the connected component is chosen again and its size
        // checked again.
        if (usable.size() < 7) {
            throw new IllegalStateException("C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                    + grid.zone().serializedName() + ";usable=" + usable.size() + ";hamlet_templates="
                    + hamletStencils.size());
        }
        // The mode is fixed here so that every retry uses the same stencil mode.
        BroadStencilMode selectedBroadStencilMode = broadStencilMode;
        List<DynamicRegionalPlanner.UsableCell> selectedUsable = usable;
        List<BroadPlacement> selected;
        try {
            selected = selectBroadPlacements(worldSeed, grid, usable, dryPoints, routingGrid, assets, scheduledVariants,
                    scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, selectedBroadStencilMode);
        } catch (MinimumPrefixMissing firstFailure) {
            // Without a routing grid there is no component retry. The private failure becomes a
            // plain IllegalStateException with the same message.
            if (routingGrid == null) {
                throw firstFailure.externalFailure();
            }
            RegionalGridRoutePlanner.CertifiedSiteComponents complete = routingGrid.certifiedSiteComponents(
                    erodedGrid.cells(), 10, erodedGrid.cells().size());
            if (complete == null) {
                throw firstFailure.externalFailure();
            }
            // Retry on the other certified components before escalating to lazy preparation.
            selected = null;
            for (List<DynamicRegionalPlanner.UsableCell> component
                    : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(erodedGrid, complete)) {
                // Skips the component that just failed. Lists are compared element by element.
                if (component.equals(usable)) {
                    continue;
                }
                try {
                    selected = selectBroadPlacements(worldSeed, grid, component, dryPoints, routingGrid, assets,
                            scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                            selectedBroadStencilMode);
                    selectedUsable = component;
                } catch (MinimumPrefixMissing missing) {
                    continue;
                }
                // Reached only after a successful selection. A failure moves on to the next
                // component.
                break;
            }
            if (selected == null) {
                throw broadPrefixLazyTransition(worldSeed, grid, routingGrid, assets, scheduledVariants,
                        scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, exactSurfaceMask,
                        exactUnaryMask);
            }
        }
        boolean exactSurfacePreflight = exactSurfaceMask != null;
        // Runs only when an exact surface mask exists, which also means routingGrid is a non-null
        // PrimitiveRoutingComponentAuthority.
        if (exactSurfaceMask != null && !allSelectedTraderPartitionsHaveSurfaceSurvivor(selected, selectedUsable,
                scheduledVariants, scheduledStencils, dryPoints, routingGrid, exactSurfaceMask)) {
            // Keeps the failing selection before the retries overwrite selected and
            // selectedUsable. The trader-surface lazy transition receives it.
            List<RegionalSettlementPlan.Point> surfacePreferredAnchors = selected.stream().map(BroadPlacement::anchor)
                    .toList();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> surfacePreferredTemplates = selected.stream()
                    .map(BroadPlacement::template).toList();
            List<DynamicRegionalPlanner.UsableCell> surfacePreferredCoverage = List.copyOf(selectedUsable);
            RegionalGridRoutePlanner.CertifiedSiteComponents complete = routingGrid.certifiedSiteComponents(
                    erodedGrid.cells(), 10, erodedGrid.cells().size());
            if (complete == null) {
                throw new IllegalStateException("C3_EXACT_TRADER_SURFACE_COMPONENT_PROOF_MISSING:zone="
                        + grid.zone().serializedName());
            }
            // The current component is tried first, then the remaining certified components in order.
            ArrayList<List<DynamicRegionalPlanner.UsableCell>> surfaceComponents = new ArrayList<>();
            surfaceComponents.add(selectedUsable);
            for (List<DynamicRegionalPlanner.UsableCell> component
                    : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(erodedGrid, complete)) {
                if (!component.equals(selectedUsable)) {
                    surfaceComponents.add(component);
                }
            }
            selected = null;
            for (List<DynamicRegionalPlanner.UsableCell> component : surfaceComponents) {
                try {
                    // This retry passes the surface mask, which the first selection did not.
                    selected = selectBroadPlacements(worldSeed, grid, component, dryPoints, routingGrid, assets,
                            scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                            selectedBroadStencilMode, exactSurfaceMask);
                    selectedUsable = component;
                } catch (MinimumPrefixMissing missing) {
                    continue;
                }
                break;
            }
            if (selected == null) {
                throw traderSurfacePrefixLazyTransition(worldSeed, grid, routingGrid, assets, scheduledVariants,
                        scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, exactSurfaceMask,
                        exactUnaryMask, surfacePreferredTemplates, surfacePreferredAnchors, surfacePreferredCoverage);
            }
            exactSurfacePreflight = true;
        }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = selected.stream()
                .map(BroadPlacement::template).toList();
        List<RegionalSettlementPlan.Point> anchors = selected.stream().map(BroadPlacement::anchor).toList();
        // getFirst throws on an empty selection. The catalog's asset hash is taken from the first
        // template only.
        return new C3LocalPlaceCatalog(worldSeed, grid.zone(), templates.getFirst().assetCatalogHash(), templates,
                anchors,
                selectedUsable.stream().map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()), null, exactSurfacePreflight, grid);
    }

    private record FineBroadResult(List<BroadPlacement> selected, FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        FineBroadResult(List<BroadPlacement> selected, FineCandidateAuthority authority,
                List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
            // Copies make the record immune to later changes in the caller's lists, and they
            // reject null elements.
            selected = List.copyOf(selected);
            authority = Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // A fine result must carry exactly seven unary receipts, and every one must be
            // accepted; anything else is rejected at construction.
            if (unaryReceipts.size() != 7
                    || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
            this.selected = selected;
            this.authority = authority;
            this.unaryReceipts = unaryReceipts;
        }
    }

    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Parses as (result == null) == (failure == null), so it throws when both are null or
            // both are set: an attempt holds exactly one of a result or a failure.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    private static C3LocalPlaceCatalog resolveDenseReference(LazyPreparation preparation) {
        preparation = Objects.requireNonNull(preparation, "C3 dense-reference preparation");
        DenseReferencePreparation dense = Objects.requireNonNull(preparation.denseReference(),
                "C3 dense-reference transition state");
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants =
                new ArrayList<>(dense.scheduledVariants());
        ArrayList<List<CoarseStencil>> stencils = new ArrayList<>(dense.scheduledStencils());
        // The lists are copied into fresh ArrayLists because the record holds unmodifiable ones.
        // authoredVariantsLoaded() hands out a clone, so refinement cannot alter the stored
        // reference state.
        var refined = refineMinimumPrefixAtSixteenBlocks(dense.worldSeed(), dense.grid(),
                dense.routingGrid(), dense.assets(), variants, stencils, dense.authoredVariantsLoaded(),
                dense.stencilStep(), dense.routingStep(), dense.exactSurfaceMask(), dense.exactUnaryMask(), true);
        // Without a result the attempt holds a failure, so refined.failure() is non-null here.
        if (refined.result() == null) {
            throw new IllegalStateException(refined.failure().detail(dense.grid().zone()));
        }
        var result = refined.result();
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = result.selected().stream()
                .map(BroadPlacement::template).toList();
        List<RegionalSettlementPlan.Point> anchors = result.selected().stream()
                .map(BroadPlacement::anchor).toList();
        return new C3LocalPlaceCatalog(dense.worldSeed(), dense.grid().zone(),
                templates.getFirst().assetCatalogHash(), templates, anchors,
                result.authority().coverageCells().stream().map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()), result.authority(), result.unaryReceipts(),
                true, dense.grid());
    }

    /**
     * This signal fires before any broad placement exists, so the lists of broad templates and
     * anchors are empty and coverage is the whole grid.
     */
    private static LazyPreparationSignal broadPrefixLazyTransition(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask) {
        LazyPreparation preparation = snapshotLazyPreparation(C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED,
                worldSeed, grid, routingGrid, assets, scheduledVariants, scheduledStencils,
                authoredVariantsLoaded, stencilStep, routingStep, exactSurfaceMask, exactUnaryMask,
                List.of(), List.of(), grid.cells());
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED, preparation));
    }

    /**
     * Unlike the broad case, this one carries the broad templates, anchor origins and coverage
     * found so far.
     */
    private static LazyPreparationSignal traderSurfacePrefixLazyTransition(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
            List<RegionalSettlementPlan.Point> broadAnchorOrigins,
            List<DynamicRegionalPlanner.UsableCell> coverageCells) {
        LazyPreparation preparation = snapshotLazyPreparation(
                C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, worldSeed, grid, routingGrid,
                assets, scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep,
                routingStep, exactSurfaceMask, exactUnaryMask, broadTemplates, broadAnchorOrigins,
                coverageCells);
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, preparation));
    }

    private static LazyPreparation snapshotLazyPreparation(C3V7Preparation.Trigger trigger,
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
            List<RegionalSettlementPlan.Point> broadAnchorOrigins,
            List<DynamicRegionalPlanner.UsableCell> coverageCells) {
        // The schedule must have 15 partitions, one stencil list and one loaded flag per
        // partition, and a stencil step no finer than the routing step.
        if (scheduledVariants.size() != 15
                || scheduledStencils.size() != scheduledVariants.size()
                || authoredVariantsLoaded.length != scheduledVariants.size()
                || stencilStep < routingStep) {
            throw new IllegalArgumentException("C3 lazy preparation schedule is incomplete");
        }
        for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
            // Within a partition, the variants and stencils are parallel lists and must have equal
            // length.
            if (scheduledVariants.get(ordinal).size() != scheduledStencils.get(ordinal).size()) {
                throw new IllegalArgumentException("C3 lazy preparation variant/stencil state drifted");
            }
        }
        PrimitiveRoutingComponentAuthority primitive = exactUnaryAuthority(routingGrid);
        // The dense reference copies the schedule as it stood before completion.
        // resolveDenseReference can then rerun refinement from that exact state.
        DenseReferencePreparation denseReference = new DenseReferencePreparation(worldSeed, grid,
                routingGrid, assets, copyTemplateSchedule(scheduledVariants),
                copyStencilSchedule(scheduledStencils), authoredVariantsLoaded, stencilStep, routingStep,
                exactSurfaceMask, exactUnaryMask);
        // Each of the 15 ordinals gets its full authored variant list, with already prepared
        // templates swapped in where identity and template hash match.
        List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeVariants =
                completeAuthoredVariants(worldSeed, grid.zone(), assets, scheduledVariants);
        // Stencils are rebuilt at the routing step, and routingStep is passed for both step
        // arguments below. The lazy state therefore works at routing resolution even when
        // stencilStep was coarser.
        List<List<CoarseStencil>> completeStencils = lazySupportStencils(completeVariants, routingStep);
        boolean[] completeAuthoredVariants = new boolean[completeVariants.size()];
        Arrays.fill(completeAuthoredVariants, true);
        // Existing masks are reused so that work already recorded in them carries over; only a
        // missing mask is built fresh.
        ExactTraderSurfaceMask retainedSurfaceMask = exactSurfaceMask == null
                ? new ExactTraderSurfaceMask(primitive) : exactSurfaceMask;
        ExactLocalPlacementUnaryMask retainedUnaryMask = exactUnaryMask == null
                ? new ExactLocalPlacementUnaryMask(primitive) : exactUnaryMask;
        return new LazyPreparation(trigger, 4, 7, 7, 15, null, worldSeed, grid, routingGrid, assets,
                completeVariants, completeStencils, completeAuthoredVariants, routingStep, routingStep,
                primitive, retainedSurfaceMask, retainedUnaryMask,
                broadTemplates,
                broadAnchorOrigins,
                grid.cells(), primaryOwnerIndexes(grid.cells(), broadAnchorOrigins), new int[0],
                coverageCells, true, denseReference);
    }

    /**
     * Builds the lazy preparation for the case where an ordinary catalog ran out of exact
     * candidates.
     */
    static LazyPreparation lazyPreparationAfterOrdinary(C3LocalPlaceCatalog ordinaryCatalog,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(ordinaryCatalog, "ordinary C3 lazy source catalog");
        Objects.requireNonNull(grid, "ordinary C3 lazy source grid");
        Objects.requireNonNull(assets, "ordinary C3 lazy source assets");
        // Adapt before the hash comparison below, since that comparison plans from these adapted
        // assets.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        // The catalog must come from this same seed, zone and grid, must be an ordinary one (no
        // fine authority), and must pair each anchor with a template. Its asset hash must match
        // the hash planned for ordinal 0 from the adapted assets.
        if (ordinaryCatalog.worldSeed != grid.worldSeed() || ordinaryCatalog.zone != grid.zone()
                || ordinaryCatalog.sourceGrid == null || !ordinaryCatalog.sourceGrid.equals(grid)
                || ordinaryCatalog.fineCandidateAuthority != null
                || ordinaryCatalog.coarseAnchors.isEmpty()
                || ordinaryCatalog.coarseAnchors.size() != ordinaryCatalog.templates.size()
                || !ordinaryCatalog.assetCatalogHash.equals(C3LocalPlaceTemplatePlanner.planVariants(
                ordinaryCatalog.worldSeed, ordinaryCatalog.zone, 0,
                C3RegionalRoleSchedule.role(0), assets).getFirst().assetCatalogHash())) {
            throw new IllegalArgumentException("ordinary C3 lazy preparation differs from its catalog");
        }
        PrimitiveRoutingComponentAuthority primitive = exactUnaryAuthority(routingGrid);
        // The catalog must have been built with exact surface preflight.
        if (!ordinaryCatalog.exactSurfacePreflight
                || !primitive.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException("ordinary C3 lazy preparation requires exact surface authority");
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeVariants =
                new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authored =
                    new ArrayList<>(C3LocalPlaceTemplatePlanner.planVariants(ordinaryCatalog.worldSeed,
                            ordinaryCatalog.zone, ordinal, C3RegionalRoleSchedule.role(ordinal), assets));
            // Templates are indexed by ordinal. Ordinals past the catalog's template count keep
            // only the freshly authored variants.
            if (ordinal < ordinaryCatalog.templates.size()) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate retained =
                        ordinaryCatalog.templates.get(ordinal);
                int retainedIndex = authoredVariantIndex(authored, retained);
                if (retainedIndex < 0) {
                    throw new IllegalArgumentException("ordinary C3 template is absent from its authored variants");
                }
                // The retained template replaces its authored twin in place, so the list order
                // stays the authored order.
                authored.set(retainedIndex, retained);
            }
            completeVariants.add(List.copyOf(authored));
        }
        int routingStep = routingGrid.gridStepBlocks();
        boolean[] completeAuthoredVariants = new boolean[completeVariants.size()];
        Arrays.fill(completeAuthoredVariants, true);
        List<DynamicRegionalPlanner.UsableCell> coverageCells = grid.cells().stream()
                .filter(cell -> ordinaryCatalog.coarseUsablePoints.contains(cell.point())).toList();
        // Filtering keeps cells in grid order. A count mismatch means the catalog's usable points
        // and this grid's cells do not line up one to one.
        if (coverageCells.size() != ordinaryCatalog.coarseUsablePoints.size()) {
            throw new IllegalArgumentException("ordinary C3 lazy coverage escaped its source grid");
        }
        // Unlike the snapshot path, this starts from fresh masks, passes false for the surface
        // flag and carries no dense-reference state.
        return new LazyPreparation(C3V7Preparation.Trigger.ORDINARY_EXACT_EXHAUSTED, 4, 7, 7, 15, null,
                ordinaryCatalog.worldSeed, grid, routingGrid, assets, completeVariants,
                lazySupportStencils(completeVariants, routingStep), completeAuthoredVariants, routingStep,
                routingStep, primitive, new ExactTraderSurfaceMask(primitive),
                new ExactLocalPlacementUnaryMask(primitive), ordinaryCatalog.templates,
                ordinaryCatalog.coarseAnchors,
                grid.cells(), primaryOwnerIndexes(grid.cells(), ordinaryCatalog.coarseAnchors), new int[0],
                coverageCells, false, null);
    }

    /**
     * The routing grid must be both a primitive authority and monotone undirected, and must have
     * both the unary and the surface preflight authority.
     */
    private static PrimitiveRoutingComponentAuthority exactUnaryAuthority(
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        if (!(Objects.requireNonNull(routingGrid, "C3 lazy preparation routing grid")
                instanceof PrimitiveRoutingComponentAuthority primitive)
                || !(routingGrid instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView)
                || !primitive.hasExactLocalPlacementUnaryPreflightAuthority()
                || !primitive.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException("C3 lazy preparation requires monotone primitive exact unary and surface authority");
        }
        return primitive;
    }

    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeAuthoredVariants(
            long worldSeed, MacroZone zone, RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> existingSchedule) {
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> complete =
                new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> existing = List.copyOf(existingSchedule.get(ordinal));
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authored =
                    new ArrayList<>(C3LocalPlaceTemplatePlanner.planVariants(worldSeed, zone, ordinal,
                            C3RegionalRoleSchedule.role(ordinal), assets));
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate retained : existing) {
                int retainedIndex = authoredVariantIndex(authored, retained);
                if (retainedIndex < 0) {
                    throw new IllegalStateException("C3 prepared variant is absent from its authored schedule");
                }
                authored.set(retainedIndex, retained);
            }
            complete.add(List.copyOf(authored));
        }
        return List.copyOf(complete);
    }

    /**
     * A variant matches only when both identity and template hash agree. The first such index is
     * returned, or -1 when none matches.
     */
    private static int authoredVariantIndex(List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authored,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate retained) {
        for (int index = 0; index < authored.size(); index++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidate = authored.get(index);
            if (candidate.identity().equals(retained.identity())
                    && candidate.evidence().templateHash().equals(retained.evidence().templateHash())) {
                return index;
            }
        }
        return -1;
    }

    private static List<List<CoarseStencil>> lazySupportStencils(
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            int routingStep) {
        return variants.stream().map(partition -> partition.stream()
                .map(template -> coarseSupportStencil(template.envelope(), routingStep)).toList()).toList();
    }

    /**
     * Builds a new Snapshot record from the same component values, passed through as they are.
     */
    private static RuntimeAssetCatalog.Snapshot copyAssetSnapshot(RuntimeAssetCatalog.Snapshot assets) {
        assets = Objects.requireNonNull(assets, "C3 lazy preparation assets");
        return new RuntimeAssetCatalog.Snapshot(assets.buildingDefinitions(), assets.roadDefinitions(),
                assets.roadProfiles(), assets.plannerBuildings(), assets.plannerRoads(),
                assets.worldgenConfiguration(), assets.generation(), assets.materializationReadiness());
    }

    private static List<List<CoarseStencil>> copyStencilSchedule(
            List<? extends List<CoarseStencil>> scheduledStencils) {
        return scheduledStencils.stream()
                .map(partition -> partition.stream().map(C3LocalPlaceCatalog::copyStencil).toList())
                .toList();
    }

    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> copyTemplateSchedule(
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants) {
        return scheduledVariants.stream().map(List::copyOf).toList();
    }

    /**
     * Builds a new stencil record from the same component values.
     */
    private static CoarseStencil copyStencil(CoarseStencil stencil) {
        stencil = Objects.requireNonNull(stencil, "C3 lazy preparation stencil");
        return new CoarseStencil(stencil.checks(), stencil.routingPoints(), stencil.stepBlocks(),
                stencil.routingStepBlocks(), stencil.envelope(), stencil.placementSupportSurface());
    }

    /**
     * This is the state needed to rerun the dense refinement. Lists are copied on entry, and the
     * flag array is cloned both in and out, so callers cannot change it through this record.
     */
    private record DenseReferencePreparation(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask) {
        private DenseReferencePreparation {
            grid = Objects.requireNonNull(grid, "C3 dense-reference grid");
            routingGrid = Objects.requireNonNull(routingGrid, "C3 dense-reference routing grid");
            assets = copyAssetSnapshot(assets);
            // List.copyOf rejects null elements, so a partition holding a null template fails
            // here.
            scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
            scheduledStencils = copyStencilSchedule(scheduledStencils);
            authoredVariantsLoaded = Objects.requireNonNull(authoredVariantsLoaded,
                    "C3 dense-reference authored-variant state").clone();
        }

        @Override
        public boolean[] authoredVariantsLoaded() {
            return authoredVariantsLoaded.clone();
        }
    }

    /**
     * Immutable snapshot of one lazy C3 preparation. Inputs are copied and checked against their
     * source grid, and the routing workspace is released at most once, either here or by the
     * single continuation that takes it over.
     */
    static final class LazyPreparation implements AutoCloseable {
        private final C3V7Preparation.Trigger trigger;
        private final int roleSchedulePlanVersion;
        private final int minimumTargetCount;
        private final int minimumTargetLocations;
        private final int capacityTargetCount;
        private final String capacityInputFingerprint;
        private final long worldSeed;
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final RuntimeAssetCatalog.Snapshot assets;
        private final List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants;
        private final List<List<CoarseStencil>> scheduledStencils;
        private final boolean[] authoredVariantsLoaded;
        private final int stencilStep;
        private final int routingStep;
        private final PrimitiveRoutingComponentAuthority exactUnaryAuthority;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates;
        private final List<RegionalSettlementPlan.Point> broadAnchorOrigins;
        private final List<DynamicRegionalPlanner.UsableCell> ownerCells;
        private final int[] primaryOwnerIndexes;
        private final int[] primaryCandidateIds;
        private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
        private final boolean ownsRoutingWorkspace;
        private final DenseReferencePreparation denseReference;
        private boolean continuationOpened;
        private boolean continuationOwnsWorkspace;
        private boolean routingWorkspaceReleased;
        private boolean closed;
        private int boundTargetCount;

        private LazyPreparation(C3V7Preparation.Trigger trigger, int roleSchedulePlanVersion,
                                int minimumTargetCount, int minimumTargetLocations, int capacityTargetCount,
                                String capacityInputFingerprint, long worldSeed,
                                DynamicRegionalPlanner.ZoneGrid grid,
                                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                                RuntimeAssetCatalog.Snapshot assets,
                                List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
                                List<? extends List<CoarseStencil>> scheduledStencils,
                                boolean[] authoredVariantsLoaded, int stencilStep, int routingStep,
                                PrimitiveRoutingComponentAuthority exactUnaryAuthority,
                                ExactTraderSurfaceMask exactSurfaceMask,
                                ExactLocalPlacementUnaryMask exactUnaryMask,
                                List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
                                List<RegionalSettlementPlan.Point> broadAnchorOrigins,
                                List<DynamicRegionalPlanner.UsableCell> ownerCells,
                                int[] primaryOwnerIndexes,
                                int[] primaryCandidateIds,
                                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                                boolean ownsRoutingWorkspace,
                                DenseReferencePreparation denseReference) {
            this.trigger = Objects.requireNonNull(trigger, "C3 lazy preparation trigger");
            this.roleSchedulePlanVersion = roleSchedulePlanVersion;
            this.minimumTargetCount = minimumTargetCount;
            this.minimumTargetLocations = minimumTargetLocations;
            this.capacityTargetCount = capacityTargetCount;
            this.capacityInputFingerprint = capacityInputFingerprint;
            this.worldSeed = worldSeed;
            var sourceGrid = Objects.requireNonNull(grid, "C3 lazy preparation grid");
            // Rebuilt from the source grid's components, so this holder keeps its own ZoneGrid
            // instance rather than the caller's.
            this.grid = new DynamicRegionalPlanner.ZoneGrid(
                    sourceGrid.worldSeed(), sourceGrid.zone(), sourceGrid.gridStepBlocks(),
                    sourceGrid.cells(), sourceGrid.preferredCapital());
            this.routingGrid = Objects.requireNonNull(routingGrid, "C3 lazy preparation routing grid");
            this.assets = copyAssetSnapshot(assets);
            this.scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
            this.scheduledStencils = copyStencilSchedule(scheduledStencils);
            this.authoredVariantsLoaded =
                    Objects.requireNonNull(authoredVariantsLoaded, "C3 lazy preparation authored-variant state")
                            .clone();
            this.stencilStep = stencilStep;
            this.routingStep = routingStep;
            this.exactUnaryAuthority = Objects.requireNonNull(exactUnaryAuthority,
                    "C3 lazy exact unary authority");
            this.exactSurfaceMask = exactSurfaceMask;
            this.exactUnaryMask = exactUnaryMask;
            this.broadTemplates = List.copyOf(Objects.requireNonNull(broadTemplates,
                    "C3 lazy broad templates"));
            this.broadAnchorOrigins = List.copyOf(Objects.requireNonNull(broadAnchorOrigins,
                    "C3 lazy broad anchor origins"));
            // Owner indexes are positions in the source grid's cell order, so the caller's list
            // must match it element for element, in the same order.
            this.ownerCells = List.copyOf(sourceGrid.cells());
            if (!this.ownerCells.equals(List.copyOf(Objects.requireNonNull(ownerCells,
                    "C3 lazy owner cells")))) {
                throw new IllegalArgumentException(
                        "C3 lazy owner cells must be the complete source grid");
            }
            this.primaryOwnerIndexes = Objects.requireNonNull(primaryOwnerIndexes,
                    "C3 lazy primary owner indexes").clone();
            this.primaryCandidateIds = Objects.requireNonNull(primaryCandidateIds,
                    "C3 lazy primary candidate ids").clone();
            this.coverageCells = List.copyOf(Objects.requireNonNull(coverageCells,
                    "C3 lazy coverage cells"));
            this.ownsRoutingWorkspace = ownsRoutingWorkspace;
            this.denseReference = denseReference;
            validate();
        }

        private void validate() {
            // A 256-block grid, 15 scheduled ordinals and 1 <= minimumTargetCount <=
            // minimumTargetLocations <= capacityTargetCount <= 15 always hold. The primary trigger
            // needs plan version 5, its own workspace, no dense reference or exact masks, and a
            // 64-character fingerprint. The legacy trigger needs version 4, both masks, a fixed
            // 7/7/15 target shape, no candidate ids, and a dense reference exactly when it owns
            // the workspace.
            boolean currentPrimary = trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
            // routingGrid must be the very same object as exactUnaryAuthority, not just an equal
            // one, so routing and exact checks read one workspace.
            if (grid.worldSeed() != worldSeed || routingGrid != exactUnaryAuthority
                    || grid.gridStepBlocks() != 256
                    || routingStep != routingGrid.gridStepBlocks() || stencilStep != routingStep
                    || scheduledVariants.size() != 15
                    || scheduledStencils.size() != scheduledVariants.size()
                    || authoredVariantsLoaded.length != scheduledVariants.size()
                    || !allAuthoredVariantsLoaded(authoredVariantsLoaded)
                    || roleSchedulePlanVersion != (currentPrimary ? 5 : 4)
                    || minimumTargetCount < 1
                    || minimumTargetCount > minimumTargetLocations
                    || minimumTargetLocations > capacityTargetCount
                    || capacityTargetCount > 15
                    || (currentPrimary && minimumTargetCount
                    != C3RegionalRoleSchedule.minimumTarget(roleSchedulePlanVersion, grid.zone()))
                    || (currentPrimary && (!ownsRoutingWorkspace || denseReference != null
                    || exactSurfaceMask != null || exactUnaryMask != null
                    || capacityInputFingerprint == null
                    || capacityInputFingerprint.length() != 64
                    || broadTemplates.size() != capacityTargetCount
                    || primaryCandidateIds.length != capacityTargetCount))
                    || (!currentPrimary && (ownsRoutingWorkspace != (denseReference != null)
                    || exactSurfaceMask == null || exactUnaryMask == null
                    || capacityInputFingerprint != null
                    || minimumTargetCount != 7
                    || minimumTargetLocations != minimumTargetCount
                    || primaryCandidateIds.length != 0
                    || capacityTargetCount != 15))
                    || broadTemplates.size() != broadAnchorOrigins.size()
                    || primaryOwnerIndexes.length != broadAnchorOrigins.size()
                    || ownerCells.size() != grid.cells().size()
                    || coverageCells.size() < minimumTargetCount) {
                throw new IllegalArgumentException("invalid C3 lazy preparation state");
            }
            var sourcePoints = grid.cells().stream()
                    .map(DynamicRegionalPlanner.UsableCell::point)
                    .collect(Collectors.toUnmodifiableSet());
            for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
                var variants = scheduledVariants.get(ordinal);
                var stencils = scheduledStencils.get(ordinal);
                // Every ordinal needs at least one variant and exactly one stencil per variant.
                // Each stencil must sit on the support surface at the routing step.
                if (variants.isEmpty() || stencils.size() != variants.size()) {
                    throw new IllegalArgumentException("C3 lazy variant/stencil schedule drifted");
                }
                for (var template : variants) {
                    if (template.identity().worldSeed() != worldSeed
                            || template.identity().zone() != grid.zone()
                            || template.identity().ordinal() != ordinal
                            || template.identity().role() != C3RegionalRoleSchedule.totalRole(
                            roleSchedulePlanVersion, grid.zone(), ordinal)
                            || template.identity().traderRole()
                            != C3RegionalRoleSchedule.totalTraderRole(
                            roleSchedulePlanVersion, grid.zone(), ordinal)) {
                        throw new IllegalArgumentException(
                                "C3 lazy template schedule identity drifted");
                    }
                }
                for (var stencil : stencils) {
                    if (!stencil.placementSupportSurface() || stencil.stepBlocks() != stencilStep
                            || stencil.routingStepBlocks() != stencilStep) {
                        throw new IllegalArgumentException("C3 lazy support stencil drifted");
                    }
                }
            }
            for (int ordinal = 0; ordinal < broadAnchorOrigins.size(); ordinal++) {
                var anchor = broadAnchorOrigins.get(ordinal);
                int primaryOwner = primaryOwnerIndexes[ordinal];
                // Primary anchors must be a child point of their owner cell. Legacy anchors must
                // be a source cell point themselves.
                boolean authorized = currentPrimary
                        ? primaryOwner >= 0 && primaryOwner < ownerCells.size()
                        && lazyChildIndex(ownerCells, primaryOwner, anchor) >= 0
                        : sourcePoints.contains(anchor);
                if (!authorized) {
                    throw new IllegalArgumentException("C3 lazy broad anchor escaped its source grid");
                }
            }
            var seenPrimaryOwners = new BitSet(ownerCells.size());
            for (int primary = 0; primary < primaryOwnerIndexes.length; primary++) {
                int owner = primaryOwnerIndexes[primary];
                // Duplicate owners are rejected only on the legacy path. Primary anchors are fine
                // points, so several of them may share one coarse owner cell.
                boolean duplicateLegacyOwner = !currentPrimary && owner >= 0 && seenPrimaryOwners.get(owner);
                boolean anchorOwned = currentPrimary
                        ? owner >= 0 && owner < ownerCells.size()
                        && lazyChildIndex(ownerCells, owner, broadAnchorOrigins.get(primary)) >= 0
                        : owner >= 0 && owner < ownerCells.size()
                        && ownerCells.get(owner).point().equals(broadAnchorOrigins.get(primary));
                if (!anchorOwned || duplicateLegacyOwner) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary owner subset drifted from its broad anchors");
                }
                // A negative or out-of-range owner has already thrown above, so only valid owner
                // indexes reach the BitSet.
                seenPrimaryOwners.set(owner);
            }
            for (var cell : coverageCells) {
                if (!sourcePoints.contains(cell.point())) {
                    throw new IllegalArgumentException("C3 lazy coverage escaped its source grid");
                }
            }
            // Each broad template must be one of the authored variants scheduled for the same
            // ordinal.
            for (int ordinal = 0; ordinal < broadTemplates.size(); ordinal++) {
                if (authoredVariantIndex(scheduledVariants.get(ordinal), broadTemplates.get(ordinal)) < 0) {
                    throw new IllegalArgumentException(
                            "C3 lazy broad template escaped its authored schedule");
                }
            }
            if (currentPrimary) {
                validatePrimaryCandidateIds();
            }
        }

        /**
         * A candidate's owner index packs variant * ownerCells.size() + spatial owner. With 40
         * owner cells, owner index 85 is variant 2 at spatial cell 5, and the variant must be the
         * authored index of this ordinal's broad template.
         */
        private void validatePrimaryCandidateIds() {
            for (int ordinal = 0; ordinal < primaryCandidateIds.length; ordinal++) {
                int candidateId = primaryCandidateIds[ordinal];
                if (candidateId < 0) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary candidate identity is negative");
                }
                int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
                int spatialOwner = Math.floorMod(owner, ownerCells.size());
                int variant = Math.floorDiv(owner, ownerCells.size());
                int authored = authoredVariantIndex(scheduledVariants.get(ordinal), broadTemplates.get(ordinal));
                if (authored < 0 || variant != authored || spatialOwner < 0
                        || spatialOwner >= ownerCells.size()) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary candidate escaped its template/owner authority");
                }
                // Ordinal 1 is checked only against ordinal 0's spatial owner cell, not against
                // its own anchor point. Every other ordinal must resolve, through its child index,
                // to exactly its broad anchor.
                if (ordinal == 1) {
                    int cityOwner = LazyC3CandidateSearch.ownerIndex(primaryCandidateIds[0]);
                    if (spatialOwner != Math.floorMod(cityOwner, ownerCells.size())) {
                        throw new IllegalArgumentException(
                                "C3 lazy primary outpost is not owned by its city candidate");
                    }
                } else {
                    var candidatePoint = lazyFinePoint(ownerCells, spatialOwner,
                            LazyC3CandidateSearch.childIndex(candidateId));
                    if (!candidatePoint.equals(broadAnchorOrigins.get(ordinal))) {
                        throw new IllegalArgumentException(
                                "C3 lazy primary candidate drifted from its broad anchor");
                    }
                }
            }
        }

        C3V7Preparation.Trigger trigger() { return trigger; }
        int roleSchedulePlanVersion() { return roleSchedulePlanVersion; }
        int minimumTargetCount() { return minimumTargetCount; }
        int minimumTargetLocations() { return minimumTargetLocations; }
        int capacityTargetCount() { return capacityTargetCount; }
        String capacityInputFingerprint() { return capacityInputFingerprint; }

        /**
         * Coverage area is cells × step². With the fixed 256 step, each cell is 65,536 blocks, so
         * 10 cells give 655,360. multiplyExact throws ArithmeticException instead of wrapping.
         */
        long usableAreaBlocks() {
            return Math.multiplyExact(coverageCells.size(),
                    Math.multiplyExact((long) grid.gridStepBlocks(), grid.gridStepBlocks()));
        }

        /**
         * Only the primary trigger binds a target, and it must lie in [minimumTargetLocations,
         * capacityTargetCount]. Zero means unbound, which cannot clash with a real target because
         * the minimum is at least 1. Binding the same value again is accepted; binding a different
         * one throws.
         */
        synchronized void bindTargetCount(int targetCount) {
            if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY || targetCount < minimumTargetLocations
                    || targetCount > capacityTargetCount) {
                throw new IllegalArgumentException("C3 lazy target escaped its pre-search capacity");
            }
            if (boundTargetCount != 0 && boundTargetCount != targetCount) {
                throw new IllegalStateException(
                        "C3 lazy target is already bound to another allocator decision");
            }
            boundTargetCount = targetCount;
        }

        synchronized int boundTargetCount() { return boundTargetCount; }
        private static boolean allAuthoredVariantsLoaded(boolean[] loaded) {
            for (boolean current : loaded) {
                if (!current) {
                    return false;
                }
            }
            return true;
        }
        long worldSeed() { return worldSeed; }
        DynamicRegionalPlanner.ZoneGrid grid() { return grid; }
        RegionalGridRoutePlanner.RoutingGridView routingGrid() { return routingGrid; }
        RuntimeAssetCatalog.Snapshot assets() { return assets; }
        List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants() {
            return scheduledVariants;
        }
        List<List<CoarseStencil>> scheduledStencils() { return scheduledStencils; }
        /**
         * The arrays below are cloned on the way in and on the way out, so callers never change
         * the validated state.
         */
        boolean[] authoredVariantsLoaded() { return authoredVariantsLoaded.clone(); }
        int stencilStep() { return stencilStep; }
        int routingStep() { return routingStep; }
        PrimitiveRoutingComponentAuthority exactUnaryAuthority() { return exactUnaryAuthority; }
        ExactTraderSurfaceMask exactSurfaceMask() { return exactSurfaceMask; }
        ExactLocalPlacementUnaryMask exactUnaryMask() { return exactUnaryMask; }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates() {
            return broadTemplates;
        }
        List<RegionalSettlementPlan.Point> broadAnchorOrigins() { return broadAnchorOrigins; }
        List<DynamicRegionalPlanner.UsableCell> ownerCells() { return ownerCells; }
        int[] primaryOwnerIndexes() { return primaryOwnerIndexes.clone(); }
        int[] primaryCandidateIds() { return primaryCandidateIds.clone(); }
        List<DynamicRegionalPlanner.UsableCell> coverageCells() { return coverageCells; }

        /**
         * Only one continuation is ever opened, and never after close. The primary trigger also
         * needs a bound target and terminal exact preflight authority first.
         */
        synchronized LazyContinuation openContinuation(LazySessionConstraints constraints) {
            if (closed || continuationOpened) {
                throw new IllegalStateException("C3 lazy preparation permits exactly one continuation");
            }
            if (trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY && (boundTargetCount == 0
                    || !exactUnaryAuthority.hasExactLocalPlacementUnaryPreflightAuthority())) {
                throw new IllegalStateException(
                        "C3 v8 lazy continuation requires a bound target and terminal Exact");
            }
            continuationOpened = true;
            // Ownership moves to the continuation before it is built. If construction fails, the
            // workspace is released and this preparation is closed before the failure is rethrown.
            continuationOwnsWorkspace = true;
            try {
                return new LazyContinuation(this, constraints);
            } catch (RuntimeException | Error failure) {
                releaseFromContinuation();
                throw failure;
            }
        }

        boolean ownsRoutingWorkspace() { return ownsRoutingWorkspace; }

        private DenseReferencePreparation denseReference() { return denseReference; }

        /**
         * Repeated calls do nothing. While a continuation holds the workspace, close leaves it to
         * that continuation.
         */
        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (!continuationOwnsWorkspace) {
                releaseOwnedRoutingWorkspace();
            }
        }

        /**
         * Does nothing unless an opened continuation still holds the workspace. Otherwise it gives
         * up that hold, marks this preparation closed and releases the workspace.
         */
        private synchronized void releaseFromContinuation() {
            if (!continuationOpened || !continuationOwnsWorkspace) {
                return;
            }
            continuationOwnsWorkspace = false;
            closed = true;
            releaseOwnedRoutingWorkspace();
        }

        /**
         * The flag makes the release happen at most once. The authority is only told to release
         * when this preparation owns the workspace. Callers already hold the monitor.
         */
        private void releaseOwnedRoutingWorkspace() {
            if (routingWorkspaceReleased) {
                return;
            }
            routingWorkspaceReleased = true;
            if (ownsRoutingWorkspace) {
                exactUnaryAuthority.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * Failed route pair between two ordinal/anchor endpoints, stored in canonical endpoint order.
     */
    record LazyRoutePairNogood(int leftOrdinal, RegionalSettlementPlan.Point leftAnchor,
                               int rightOrdinal, RegionalSettlementPlan.Point rightAnchor) {
        /**
         * Ordinals must be distinct and within [0, 15). Endpoints are swapped into
         * compareLazyEndpoint order, so (a, b) and (b, a) build equal records.
         */
        LazyRoutePairNogood {
            Objects.requireNonNull(leftAnchor, "C3 lazy route-pair left anchor");
            Objects.requireNonNull(rightAnchor, "C3 lazy route-pair right anchor");
            if (leftOrdinal < 0 || rightOrdinal < 0 || leftOrdinal >= 15 || rightOrdinal >= 15
                    || leftOrdinal == rightOrdinal) {
                throw new IllegalArgumentException("invalid C3 lazy route-pair scope");
            }
            if (compareLazyEndpoint(leftOrdinal, leftAnchor, rightOrdinal, rightAnchor) > 0) {
                int ordinal = leftOrdinal;
                RegionalSettlementPlan.Point anchor = leftAnchor;
                leftOrdinal = rightOrdinal;
                leftAnchor = rightAnchor;
                rightOrdinal = ordinal;
                rightAnchor = anchor;
            }
        }

        /**
         * The query is put into the same canonical order first, so a match does not depend on the
         * order of the arguments.
         */
        private boolean blocks(int firstOrdinal, RegionalSettlementPlan.Point firstAnchor,
                               int secondOrdinal, RegionalSettlementPlan.Point secondAnchor) {
            if (compareLazyEndpoint(firstOrdinal, firstAnchor, secondOrdinal, secondAnchor) > 0) {
                int ordinal = firstOrdinal;
                RegionalSettlementPlan.Point anchor = firstAnchor;
                firstOrdinal = secondOrdinal;
                firstAnchor = secondAnchor;
                secondOrdinal = ordinal;
                secondAnchor = anchor;
            }
            return leftOrdinal == firstOrdinal
                    && rightOrdinal == secondOrdinal
                    && leftAnchor.equals(firstAnchor)
                    && rightAnchor.equals(secondAnchor);
        }
    }

    /** Exact retained/final unary receipt paired with an accepted template. */
    record LazyResolvedPlacement(
            int ordinal,
            int candidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            DynamicRegionalPlanner.UsableCell candidate,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt) {
        LazyResolvedPlacement {
            Objects.requireNonNull(template, "C3 lazy resolved template");
            Objects.requireNonNull(candidate, "C3 lazy resolved candidate");
            Objects.requireNonNull(receipt, "C3 lazy resolved unary receipt");
            // The ordinal range 0..14 matches the 15-place limit of a resolved selection. The
            // receipt must be accepted and must match the zone, ordinal, template hash and anchor
            // point. The candidate's surface Y must also equal the sampled anchor's.
            if (ordinal < 0 || ordinal >= 15
                    || !receipt.accepted()
                    || !receipt.matches(
                    template.identity().zone(),
                    ordinal,
                    template.evidence().templateHash(),
                    candidate.point())
                    || candidate.surfaceY() != receipt.anchorSample().surfaceY()) {
                throw new IllegalArgumentException(
                        "C3 lazy resolved placement escaped its exact receipt");
            }
        }

        RegionalSettlementPlan.Point anchor() {
            return candidate.point();
        }
    }

    /** Validated primary-trader outpost selection together with its sealed route. */
    record LazyPrimaryTraderOutpostSelection(
            int owningCityCandidateId,
            int outpostCandidateId,
            String outpostId,
            String edgeId,
            int rotationQuarterTurns,
            WorldBlueprintV3.EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            RegionalGridRoutePlanner.Route route,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks) {

        LazyPrimaryTraderOutpostSelection {
            // A valid selection has a 5-block, vehicle-eligible road and a quarter-turn count of
            // 0..3. The gap between bounds must be 50 to 100 blocks inclusive.
            if (owningCityCandidateId < 0
                    || outpostCandidateId < 0
                    || outpostId == null
                    || outpostId.isBlank()
                    || edgeId == null
                    || edgeId.isBlank()
                    || rotationQuarterTurns < 0
                    || rotationQuarterTurns > 3
                    || widthBlocks != 5
                    || materialProfile == null
                    || materialProfile.isBlank()
                    || !vehicleEligible
                    || shortestBoundsGapBlocks < 50
                    || shortestBoundsGapBlocks > 100) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy primary-trader outpost selection");
            }
            Objects.requireNonNull(cityTraderGateway, "primary outpost owner gateway");
            Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            Objects.requireNonNull(gatewaySelectionTier, "primary outpost gateway tier");
            Objects.requireNonNull(route, "primary outpost sealed route");
            Objects.requireNonNull(
                    gatewayRoadEnvelope, "primary outpost road envelope");
        }
    }

    /** Fully validated C3 lazy local-place schedule. */
    record LazyResolvedSelection(
            int targetCount,
            List<LazyResolvedPlacement> placements,
            C3LocalPlaceCatalog frozenCatalog,
            Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection) {
        LazyResolvedSelection {
            placements = List.copyOf(
                    Objects.requireNonNull(placements, "C3 lazy resolved placements"));
            Objects.requireNonNull(frozenCatalog, "C3 lazy frozen catalog");
            primaryTraderOutpostSelection = Objects.requireNonNull(
                    primaryTraderOutpostSelection, "C3 lazy primary-trader outpost selection");
            // The placements, the target count and the frozen catalog's templates must all have
            // the same size, from 1 to 15.
            if (targetCount < 1
                    || targetCount > 15
                    || placements.size() != targetCount
                    || frozenCatalog.templates().size() != targetCount) {
                throw new IllegalArgumentException("invalid C3 lazy resolved selection");
            }
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                LazyResolvedPlacement placement = placements.get(ordinal);
                // The placement at index i must carry ordinal i. Its template must be the very
                // instance the catalog holds for i, compared by reference.
                if (placement.ordinal() != ordinal
                        || placement.template() != frozenCatalog.template(ordinal)) {
                    throw new IllegalArgumentException(
                            "C3 lazy frozen template identity drifted");
                }
            }
            // Only the template at ordinal 1 decides the primary-trader schedule, so a one-place
            // schedule never carries an outpost selection.
            boolean primaryOutpostSchedule = targetCount > 1
                    && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(placements.get(1).template());
            if (primaryOutpostSchedule != primaryTraderOutpostSelection.isPresent()) {
                throw new IllegalArgumentException(
                        "C3 lazy primary-trader authority differs from its TOTAL1 template");
            }
            if (primaryTraderOutpostSelection.isPresent()) {
                LazyPrimaryTraderOutpostSelection selection =
                        primaryTraderOutpostSelection.orElseThrow();
                // The owning city must be placement 0 and the outpost placement 1.
                if (placements.getFirst().candidateId() != selection.owningCityCandidateId()
                        || placements.get(1).candidateId()
                        != selection.outpostCandidateId()) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary-trader authority differs from its selected pair");
                }
            }
        }

        /**
         * The result is indexed by ordinal, in the same order as placements.
         */
        int[] candidateIds() {
            int[] result = new int[placements.size()];
            for (int ordinal = 0; ordinal < result.length; ordinal++) {
                result[ordinal] = placements.get(ordinal).candidateId();
            }
            return result;
        }

        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts() {
            return placements.stream()
                    .map(LazyResolvedPlacement::receipt)
                    .toList();
        }
    }

    /** Upper bound (8 MiB) on the modeled bytes of retained reachability cuts. */
    private static final long LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES = 8L * 1024L * 1024L;

    /**
     * Port partition that makes two ports unreachable from each other: either an explicit
     * pair of disjoint partitions, or one component checked against its complement.
     */
    static final class LazyReachabilityCut {
        private final long[] firstPortKeys;
        private final long[] secondPortKeys;
        private final boolean firstComponentAgainstComplement;
        private final long modeledBytes;
        private final int hashCode;

        LazyReachabilityCut(List<RegionalSettlementPlan.Point> firstPorts,
                            List<RegionalSettlementPlan.Point> secondPorts) {
            Objects.requireNonNull(firstPorts, "C3 lazy reachability first ports");
            Objects.requireNonNull(secondPorts, "C3 lazy reachability second ports");
            if (firstPorts.isEmpty() || secondPorts.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability cut needs two non-empty partitions");
            }
            long requested = lazyReachabilityCutModeledBytes(
                    Math.addExact(firstPorts.size(), secondPorts.size()));
            // An oversized cut skips canonicalization and the disjointness check. It keeps no
            // keys, and Long.MAX_VALUE makes retainable() false.
            if (requested > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES) {
                // Oversized cuts keep no keys and are never retained.
                firstPortKeys = new long[0];
                secondPortKeys = new long[0];
                firstComponentAgainstComplement = false;
                modeledBytes = Long.MAX_VALUE;
                hashCode = 0;
                return;
            }
            firstPortKeys = canonicalLazyPortKeys(firstPorts, "first");
            secondPortKeys = canonicalLazyPortKeys(secondPorts, "second");
            requireDisjointLazyPortKeys(firstPortKeys, secondPortKeys);
            firstComponentAgainstComplement = false;
            modeledBytes = requested;
            // The keys are fixed after construction, so the hash is computed once. It agrees with
            // equals, which compares the mode flag and both key arrays.
            hashCode = lazyReachabilityCutHash(firstPortKeys, secondPortKeys, false);
        }

        private LazyReachabilityCut(long[] firstPortKeys, long modeledBytes) {
            this.firstPortKeys = firstPortKeys;
            this.secondPortKeys = new long[0];
            this.firstComponentAgainstComplement = true;
            this.modeledBytes = modeledBytes;
            this.hashCode = lazyReachabilityCutHash(firstPortKeys, secondPortKeys, true);
        }

        static LazyReachabilityCut fromWitness(
                RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "C3 lazy reachability-cut witness");
            long requested = lazyReachabilityCutModeledBytes(witness.pointCount());
            if (requested > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES) {
                return new LazyReachabilityCut(new long[0], Long.MAX_VALUE);
            }
            // Complement mode with the witness keys as returned; there is no second partition.
            return new LazyReachabilityCut(witness.canonicalPointKeys(), requested);
        }

        boolean retainable() {
            return modeledBytes <= LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES;
        }

        private long modeledBytes() {
            return modeledBytes;
        }

        /**
         * In complement mode, two ports are separated when exactly one is in the component. In
         * pair mode, one must be in the first partition and the other in the second, in either
         * order. A cut with no keys separates nothing.
         */
        private boolean separates(RegionalSettlementPlan.Point first,
                                  RegionalSettlementPlan.Point second) {
            long firstKey = lazyReachabilityPortKey(first);
            long secondKey = lazyReachabilityPortKey(second);
            boolean firstInComponent = containsLazyPortKey(firstPortKeys, firstKey);
            // This tests membership in the first partition; the second partition is only read in
            // pair mode.
            boolean secondInComponent = containsLazyPortKey(firstPortKeys, secondKey);
            if (firstComponentAgainstComplement) {
                return firstInComponent != secondInComponent;
            }
            return firstInComponent && containsLazyPortKey(secondPortKeys, secondKey)
                    || secondInComponent && containsLazyPortKey(secondPortKeys, firstKey);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || other instanceof LazyReachabilityCut cut
                    && firstComponentAgainstComplement == cut.firstComponentAgainstComplement
                    && Arrays.equals(firstPortKeys, cut.firstPortKeys)
                    && Arrays.equals(secondPortKeys, cut.secondPortKeys);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /** Per-session route constraints and retained reachability cuts. */
    static final class LazySessionConstraints {
        private List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders;
        private List<LazyRoutePairNogood> routePairNogoods = List.of();
        private List<LazyReachabilityCut> reachabilityCuts = List.of();
        // Fixed baseline charged before any cut is retained.
        private long reachabilityCutModeledBytes = LAZY_REACHABILITY_CUT_MODELED_BASE_BYTES;
        private long reachabilityCutOversizeBypasses;
        private long revision;

        LazySessionConstraints(List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders) {
            this.earlierFleetTraders = normalizeEarlierFleetTraders(earlierFleetTraders);
        }

        private void replaceEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> updated) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> normalized =
                    normalizeEarlierFleetTraders(updated);
            // An equal list leaves the revision alone; the revision moves only when content
            // changes.
            if (earlierFleetTraders.equals(normalized)) {
                return;
            }
            // The revision is computed first, so an overflow throws before the trader list is
            // replaced.
            long nextRevision = Math.incrementExact(revision);
            earlierFleetTraders = normalized;
            revision = nextRevision;
        }

        private boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            Objects.requireNonNull(nogood, "C3 lazy route-pair nogood");
            if (routePairNogoods.contains(nogood)) {
                return false;
            }
            // The duplicate check runs first, so re-adding a known nogood at the cap returns false
            // instead of throwing.
            if (routePairNogoods.size() >= MAXIMUM_LAZY_ROUTE_PAIR_NOGOODS) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=route-pair-nogood-cap");
            }
            ArrayList<LazyRoutePairNogood> expanded =
                    new ArrayList<>(routePairNogoods.size() + 1);
            expanded.addAll(routePairNogoods);
            expanded.add(nogood);
            long nextRevision = Math.incrementExact(revision);
            routePairNogoods = List.copyOf(expanded);
            revision = nextRevision;
            return true;
        }

        private boolean addReachabilityCut(LazyReachabilityCut cut) {
            Objects.requireNonNull(cut, "C3 lazy reachability cut");
            if (reachabilityCuts.contains(cut)) {
                return false;
            }
            // The subtraction form keeps the check from overflowing. With only the 2048-byte
            // baseline charged, a cut fits if it models at most 8388608 - 2048 = 8386560 bytes. A
            // cut that is too big is counted as a bypass and dropped, never an error.
            if (!cut.retainable()
                    || cut.modeledBytes()
                    > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES - reachabilityCutModeledBytes) {
                long nextBypasses = Math.incrementExact(reachabilityCutOversizeBypasses);
                reachabilityCutOversizeBypasses = nextBypasses;
                return false;
            }
            // The cap is checked after the bypass test. At 128 retained cuts an oversized cut
            // still only counts a bypass, while a retainable one throws.
            if (reachabilityCuts.size() >= MAXIMUM_LAZY_REACHABILITY_CUTS) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap");
            }
            ArrayList<LazyReachabilityCut> expanded =
                    new ArrayList<>(reachabilityCuts.size() + 1);
            expanded.addAll(reachabilityCuts);
            expanded.add(cut);
            // Every exact increment runs before any field is assigned. On overflow the
            // ArithmeticException leaves cuts, bytes and revision all unchanged.
            long nextModeledBytes =
                    Math.addExact(reachabilityCutModeledBytes, cut.modeledBytes());
            long nextRevision = Math.incrementExact(revision);
            reachabilityCuts = List.copyOf(expanded);
            reachabilityCutModeledBytes = nextModeledBytes;
            revision = nextRevision;
            return true;
        }

        private void replaceRouteConstraints(List<LazyRoutePairNogood> pairs,
                                             List<LazyReachabilityCut> cuts) {
            List<LazyRoutePairNogood> normalizedPairs = boundedDistinctList(
                    pairs,
                    128,
                    "C3 lazy route-pair constraints",
                    "route-pair-nogood-cap");
            // Both lists are normalized before any field changes, so a cap or null failure leaves
            // the session unchanged.
            LazyCutNormalization cutNormalization = normalizeLazyCuts(cuts);
            List<LazyReachabilityCut> normalizedCuts = cutNormalization.cuts();
            long nextBypasses = Math.addExact(
                    reachabilityCutOversizeBypasses,
                    cutNormalization.oversizeBypasses());
            // An unchanged replacement does not bump the revision, but its bypasses are still
            // added.
            if (routePairNogoods.equals(normalizedPairs)
                    && reachabilityCuts.equals(normalizedCuts)) {
                reachabilityCutOversizeBypasses = nextBypasses;
                return;
            }
            long nextRevision = Math.incrementExact(revision);
            routePairNogoods = normalizedPairs;
            reachabilityCuts = normalizedCuts;
            // Bytes are recomputed from the 2048 baseline, not added to the current total.
            reachabilityCutModeledBytes = cutNormalization.modeledBytes();
            reachabilityCutOversizeBypasses = nextBypasses;
            revision = nextRevision;
        }

        private boolean routePairAllowed(
                int firstOrdinal,
                RegionalSettlementPlan.Point firstAnchor,
                int secondOrdinal,
                RegionalSettlementPlan.Point secondAnchor,
                LazyCumulativeWorkBudget conflictWork) {
            for (LazyRoutePairNogood nogood : routePairNogoods) {
                // One unit of work is charged per nogood examined, including the one that blocks.
                conflictWork.record();
                if (nogood.blocks(firstOrdinal, firstAnchor, secondOrdinal, secondAnchor)) {
                    return false;
                }
            }
            return true;
        }

        private boolean reachabilityAllowed(
                RegionalSettlementPlan.Point firstPort,
                RegionalSettlementPlan.Point secondPort,
                LazyCumulativeWorkBudget conflictWork) {
            for (LazyReachabilityCut cut : reachabilityCuts) {
                // One unit of work is charged per cut examined; with no cuts every pair is
                // allowed.
                conflictWork.record();
                if (cut.separates(firstPort, secondPort)) {
                    return false;
                }
            }
            return true;
        }

        private static List<DynamicRegionalPlanner.FleetTraderEnvelope> normalizeEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> traders) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> normalized =
                    traders == null ? List.of() : List.copyOf(traders);
            if (normalized.size() > MAXIMUM_LAZY_EARLIER_FLEET_TRADERS
                    || normalized.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("invalid C3 lazy earlier-fleet Trader scope");
            }
            return normalized;
        }

        private static <T> List<T> boundedDistinctList(List<T> values, int maximum,
                                                       String authority, String unknownReason) {
            // A null list is treated as empty and a null element is rejected. Duplicates are
            // dropped, keeping the first occurrence's order. Only distinct values count toward the
            // maximum.
            List<T> normalized = values == null ? List.of() : values;
            ArrayList<T> distinct = new ArrayList<>(normalized.size());
            for (T value : normalized) {
                if (value == null) {
                    throw new IllegalArgumentException(authority + " escaped its bound");
                }
                if (distinct.contains(value)) {
                    continue;
                }
                if (distinct.size() >= maximum) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=" + unknownReason);
                }
                distinct.add(value);
            }
            return List.copyOf(distinct);
        }

        private static LazyCutNormalization normalizeLazyCuts(List<LazyReachabilityCut> values) {
            List<LazyReachabilityCut> normalized = values == null ? List.of() : values;
            ArrayList<LazyReachabilityCut> retained = new ArrayList<>(normalized.size());
            // This baseline must match the field initializer, or replacing and adding cuts would
            // charge different totals.
            long modeledBytes = LAZY_REACHABILITY_CUT_MODELED_BASE_BYTES;
            long oversizeBypasses = 0L;
            for (LazyReachabilityCut cut : normalized) {
                if (cut == null) {
                    throw new IllegalArgumentException(
                            "C3 lazy reachability-cut constraints escaped their bound");
                }
                if (retained.contains(cut)) {
                    continue;
                }
                if (!cut.retainable()
                        || cut.modeledBytes()
                        > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES - modeledBytes) {
                    oversizeBypasses = Math.incrementExact(oversizeBypasses);
                    continue;
                }
                if (retained.size() >= MAXIMUM_LAZY_REACHABILITY_CUTS) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap");
                }
                retained.add(cut);
                modeledBytes = Math.addExact(modeledBytes, cut.modeledBytes());
            }
            return new LazyCutNormalization(
                    List.copyOf(retained), modeledBytes, oversizeBypasses);
        }

        private record LazyCutNormalization(
                List<LazyReachabilityCut> cuts,
                long modeledBytes,
                long oversizeBypasses) {
        }
    }

    record LazyContinuationDiagnostics(
            LazyC3CandidateSearch.Diagnostics search,
            long acceptedSeals,
            long exactLocationRejects,
            long gatewayRejects,
            long nativeEnvelopeRejects,
            long coverageDistanceChecks,
            long supportWork,
            long scannedPoints,
            long conflictChecks,
            long rankWork,
            int earlierFleetTraders,
            int routePairNogoods,
            int reachabilityCuts,
            long reachabilityCutModeledBytes,
            long reachabilityCutOversizeBypasses,
            boolean selectionPresent) {
        LazyContinuationDiagnostics {
            Objects.requireNonNull(search, "C3 lazy search diagnostics");
            // Besides non-negativity, the work counters have upper caps. The modeled
            // reachability-cut bytes must lie between 2,048 and 8,388,608.
            if (acceptedSeals < 0L || exactLocationRejects < 0L
                    || gatewayRejects < 0L || nativeEnvelopeRejects < 0L
                    || coverageDistanceChecks < 0L || supportWork < 0L
                    || supportWork > 50_000_000L
                    || scannedPoints < 0L
                    || scannedPoints > 50_000_000L
                    || conflictChecks < 0L
                    || conflictChecks > 50_000_000L
                    || rankWork < 0L
                    || rankWork > 20_000_000L
                    || earlierFleetTraders < 0
                    || routePairNogoods < 0 || reachabilityCuts < 0
                    || reachabilityCutModeledBytes < LAZY_REACHABILITY_CUT_MODELED_BASE_BYTES
                    || reachabilityCutModeledBytes > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES
                    || reachabilityCutOversizeBypasses < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 lazy continuation diagnostics");
            }
            // The four outcome counts must add up exactly to the search's exact calls. addExact
            // throws if the sum overflows.
            long classifiedExactCalls = Math.addExact(
                    Math.addExact(acceptedSeals, exactLocationRejects),
                    Math.addExact(gatewayRejects, nativeEnvelopeRejects));
            if (classifiedExactCalls != search.exactCalls()) {
                throw new IllegalArgumentException(
                        "C3 lazy physical exact diagnostics drifted from search authority");
            }
        }
    }

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity) {
        LazySupportDiagnostics {
            // Capacity must be positive and entries cannot exceed it.
            if (hits < 0L || misses < 0L || evictions < 0L
                    || entries < 0 || capacity <= 0
                    || entries > capacity) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    interface LazyWorkRecorder {
        void record();
    }

    /**
     * One unit of work is recorded per cell-envelope pair, and a budget may throw partway through.
     * With no envelopes, every cell stays at Long.MAX_VALUE.
     */
    static long[] fullNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] placed,
            LazyWorkRecorder work) {
        Objects.requireNonNull(cells, "C3 lazy nearest-distance cells");
        Objects.requireNonNull(placed, "C3 lazy nearest-distance envelopes");
        Objects.requireNonNull(work, "C3 lazy nearest-distance work");
        long[] result = new long[cells.size()];
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(cellIndex);
            long nearest = Long.MAX_VALUE;
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                work.record();
                nearest = Math.min(nearest, envelope.squaredDistanceTo(
                        cell.point().x(), cell.point().z()));
            }
            result[cellIndex] = nearest;
        }
        return result;
    }

    /**
     * This costs one unit per cell instead of one per pair. It returns a new array and leaves
     * previous unchanged.
     */
    static long[] extendNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope newest,
            long[] previous,
            LazyWorkRecorder work) {
        Objects.requireNonNull(cells, "C3 lazy extended-distance cells");
        Objects.requireNonNull(newest, "C3 lazy extended-distance envelope");
        Objects.requireNonNull(previous, "C3 lazy previous nearest distances");
        Objects.requireNonNull(work, "C3 lazy extended-distance work");
        if (previous.length != cells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy previous distances differ from coverage cells");
        }
        long[] result = new long[cells.size()];
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(cellIndex);
            work.record();
            result[cellIndex] = Math.min(
                    previous[cellIndex],
                    newest.squaredDistanceTo(cell.point().x(), cell.point().z()));
        }
        return result;
    }

    static int[] rankOwnerSubset(
            int spatialOwnerCount,
            int variantCount,
            BitSet includedSpatialOwners,
            long[] spatialTargetDistances,
            long[] spatialNearestDistances,
            long[] spatialStableTies) {
        Objects.requireNonNull(spatialTargetDistances, "C3 lazy owner target distances");
        Objects.requireNonNull(spatialNearestDistances, "C3 lazy owner nearest distances");
        Objects.requireNonNull(spatialStableTies, "C3 lazy owner stable ties");
        if (spatialOwnerCount < 1 || variantCount < 1
                || spatialTargetDistances.length != spatialOwnerCount
                || spatialNearestDistances.length != spatialOwnerCount
                || spatialStableTies.length != spatialOwnerCount
                || includedSpatialOwners != null
                && includedSpatialOwners.length() > spatialOwnerCount) {
            throw new IllegalArgumentException(
                    "invalid C3 lazy owner ranking domain");
        }
        // A null bit set means every spatial owner is included.
        int includedCount = includedSpatialOwners == null
                ? spatialOwnerCount
                : includedSpatialOwners.cardinality();
        // Ids are laid out as variant * spatialOwnerCount + spatialOwner. For example, with 4
        // spatial owners and 3 variants, variant 2 owner 1 is id 9. multiplyExact throws rather
        // than wrapping, and an empty bit set yields an empty array.
        int[] owners = new int[Math.multiplyExact(includedCount, variantCount)];
        int output = 0;
        for (int variant = 0; variant < variantCount; variant++) {
            if (includedSpatialOwners == null) {
                for (int spatialOwner = 0;
                     spatialOwner < spatialOwnerCount;
                     spatialOwner++) {
                    owners[output++] = Math.addExact(
                            Math.multiplyExact(variant, spatialOwnerCount),
                            spatialOwner);
                }
            } else {
                for (int spatialOwner = includedSpatialOwners.nextSetBit(0);
                     spatialOwner >= 0;
                     spatialOwner = includedSpatialOwners.nextSetBit(
                             spatialOwner + 1)) {
                    owners[output++] = Math.addExact(
                            Math.multiplyExact(variant, spatialOwnerCount),
                            spatialOwner);
                }
            }
        }
        if (output != owners.length) {
            throw new IllegalStateException(
                    "C3 lazy owner subset size drifted");
        }
        // Sorts by ascending target distance, then descending nearest distance, then descending
        // stable tie. The owner id breaks the last tie, so the order is total and repeatable.
        // Because ids are variant-major, the same spatial owner sorts lower variants first.
        // floorMod recovers the spatial owner from an id.
        IntArrays.quickSort(owners, (left, right) -> {
            int leftSpatial = Math.floorMod(left, spatialOwnerCount);
            int rightSpatial = Math.floorMod(right, spatialOwnerCount);
            int compared = Long.compare(
                    spatialTargetDistances[leftSpatial],
                    spatialTargetDistances[rightSpatial]);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(
                    spatialNearestDistances[rightSpatial],
                    spatialNearestDistances[leftSpatial]);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(
                    spatialStableTies[rightSpatial],
                    spatialStableTies[leftSpatial]);
            return compared != 0 ? compared : Integer.compare(left, right);
        });
        return owners;
    }

    /**
     * Returns the index of the last envelope if any coverage cell lies beyond 1,500 blocks of
     * every envelope, otherwise -1. If no cells are given, it returns -1.
     */
    static int terminalCoverageConflictDepth(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            LocalPlaceEnvelope.PlacedEnvelope[] placed,
            long[] reusablePrefixNearestDistances,
            LazyWorkRecorder scanWork,
            LazyWorkRecorder coverageWork) {
        Objects.requireNonNull(coverageCells, "C3 lazy terminal coverage cells");
        Objects.requireNonNull(placed, "C3 lazy terminal placed envelopes");
        Objects.requireNonNull(scanWork, "C3 lazy terminal scan work");
        Objects.requireNonNull(coverageWork, "C3 lazy terminal coverage work");
        if (placed.length < 1) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal coverage requires at least one envelope");
        }
        if (reusablePrefixNearestDistances != null
                && reusablePrefixNearestDistances.length != coverageCells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal prefix distances differ from coverage cells");
        }
        long maximumSquared = 1_500L * 1_500L;
        int terminalOrdinal = placed.length - 1;
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = coverageCells.get(cellIndex);
            // With prefix distances, only the terminal envelope is measured. The prefix must
            // already hold each cell's minimum to placed[0..n-2]. Without it, all envelopes are
            // scanned from Long.MAX_VALUE.
            long minimumSquared = reusablePrefixNearestDistances == null
                    ? Long.MAX_VALUE : reusablePrefixNearestDistances[cellIndex];
            int firstEnvelope = reusablePrefixNearestDistances == null
                    ? 0 : terminalOrdinal;
            for (int ordinal = firstEnvelope; ordinal < placed.length; ordinal++) {
                scanWork.record();
                coverageWork.record();
                minimumSquared = Math.min(
                        minimumSquared,
                        placed[ordinal].squaredDistanceTo(
                                cell.point().x(), cell.point().z()));
            }
            // The bound is squared. A cell whose nearest envelope is 1,600 away gives 2,560,000,
            // which exceeds 2,250,000 and flags the terminal envelope.
            if (minimumSquared > maximumSquared) {
                return terminalOrdinal;
            }
        }
        return -1;
    }

    static final class LazyCumulativeWorkBudget implements LazyWorkRecorder {
        private final String reason;
        private final long maximumWork;
        private long work;
        private long[] categorizedWork;

        LazyCumulativeWorkBudget(String reason, long maximumWork) {
            this.reason = requireNonBlankLazyReason(reason);
            if (maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            record(1L);
        }

        void record(long additional) {
            if (additional < 0L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work is negative");
            }
            // work never exceeds maximumWork, so the subtraction cannot overflow. On failure work
            // is left unchanged. For example, with a bound of 10, work 8 and additional 3, the
            // exception reports work=11.
            if (additional > maximumWork - work) {
                // The reported request saturates at Long.MAX_VALUE instead of wrapping.
                long requested = additional > Long.MAX_VALUE - work
                        ? Long.MAX_VALUE : work + additional;
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=" + reason
                                + ";work=" + requested
                                + ";bound=" + maximumWork);
            }
            work += additional;
        }

        void record(long additional, V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // The total is checked first, so a rejected amount is never added to its category. The
            // category array is allocated on first use.
            record(additional);
            if (categorizedWork == null) {
                categorizedWork = new long[V8CoverageExactWorkKind.values().length];
            }
            categorizedWork[kind.ordinal()] = Math.addExact(
                    categorizedWork[kind.ordinal()], additional);
        }

        long categorizedWork(V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // Before any categorized record, every category reads as zero.
            return categorizedWork == null ? 0L : categorizedWork[kind.ordinal()];
        }

        long work() {
            return work;
        }

        long maximumWork() {
            return maximumWork;
        }

        private static String requireNonBlankLazyReason(String reason) {
            Objects.requireNonNull(reason, "C3 lazy work reason");
            if (reason.isBlank()) {
                throw new IllegalArgumentException(
                        "C3 lazy work reason is blank");
            }
            return reason;
        }
    }

    static final class LazyContinuation implements AutoCloseable {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final PersistentLazyAuthority authority;
        private final LazyC3CandidateSearch<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> search;
        private LazyResolvedSelection currentSelection;
        private long currentSelectionConstraintRevision = -1L;
        private C3LocalPlaceCatalog frozenCatalog;
        private int frozenTargetCount;
        private boolean released;

        private LazyContinuation(LazyPreparation preparation, LazySessionConstraints constraints) {
            this.preparation = Objects.requireNonNull(preparation,
                    "C3 lazy continuation preparation");
            this.constraints = Objects.requireNonNull(constraints,
                    "C3 lazy continuation constraints");
            this.authority = new PersistentLazyAuthority(preparation, constraints);
            // The search key joins the first scheduled template's asset hash, the world seed and
            // the zone name. getFirst throws if either schedule list is empty.
            this.search = new LazyC3CandidateSearch<>(preparation.scheduledVariants()
                            .getFirst().getFirst().assetCatalogHash()
                            + ":" + preparation.worldSeed()
                            + ":" + preparation.grid().zone().serializedName()
                            + ":persistent",
                    authority.ownerCount(), 15,
                    MAXIMUM_LAZY_FINE_STATES,
                    MAXIMUM_LAZY_FINE_EXACT_CALLS,
                    LAZY_FINE_EXACT_CACHE_CAPACITY, authority);
        }

        LazyResolvedSelection searchBand(int minimumTargetCount, int maximumTargetCount) {
            requireOpen();
            requireCanonicalLazyBand(minimumTargetCount, maximumTargetCount);
            int boundTarget = preparation.boundTargetCount();
            // A primary-coarse-ready preparation searches only its bound target, so any other band
            // is refused instead of being silently narrowed.
            if (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && (minimumTargetCount != boundTarget
                    || maximumTargetCount != boundTarget)) {
                throw new IllegalArgumentException(
                        "C3 v8 lazy search must request its one immutable bound target");
            }
            // Frozen templates can only grow. Raising the minimum to the frozen count keeps every
            // earlier ordinal in later results.
            if (frozenTargetCount > maximumTargetCount) {
                throw new IllegalArgumentException(
                        "C3 lazy target band would shrink its frozen catalog");
            }
            int effectiveMinimum = Math.max(minimumTargetCount, frozenTargetCount);
            // The revision is captured before the search so that a constraint change made during
            // it is detected below. The selection is then stamped with this pre-search revision.
            long constraintRevision = constraints.revision;
            LazyC3CandidateSearch.SearchResult<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> result =
                    preparation.trigger()
                            == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                            ? search.search(boundTarget)
                            : search.searchBand(effectiveMinimum, maximumTargetCount);
            if (constraints.revision != constraintRevision) {
                throw new IllegalStateException(
                        "C3 lazy session constraints changed during search");
            }
            int[] candidateIds = result.candidateIds();
            // Templates must be frozen before freezeCatalog, which reads them back by ordinal.
            authority.freezeTemplates(candidateIds, result.targetCount());
            C3LocalPlaceCatalog selectedCatalog = freezeCatalog(result.targetCount());
            ArrayList<LazyResolvedPlacement> placements = new ArrayList<>(result.targetCount());
            for (int ordinal = 0; ordinal < result.targetCount(); ordinal++) {
                int candidateId = candidateIds[ordinal];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = authority.template(ordinal, candidateId);
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                        result.receipts().get(ordinal);
                placements.add(new LazyResolvedPlacement(ordinal, candidateId,
                        template, authority.candidate(
                        ordinal, candidateId, candidateIds, result.targetCount(), receipt),
                        receipt));
            }
            LazyResolvedSelection resolved = new LazyResolvedSelection(
                    result.targetCount(), placements, selectedCatalog,
                    authority.primaryTraderOutpostSelection(
                            candidateIds, result.targetCount()));
            this.currentSelection = resolved;
            this.currentSelectionConstraintRevision = constraintRevision;
            return resolved;
        }

        LazyResolvedSelection currentSelection() {
            requireOpen();
            // A selection made under an older constraint revision is dropped on read, not returned
            // stale.
            if (currentSelection != null
                    && currentSelectionConstraintRevision != constraints.revision) {
                invalidateSelection();
            }
            return currentSelection;
        }

        void rejectSelected(int ordinal, int candidateId, String proof) {
            requireOpen();
            String stableProof = Objects.requireNonNull(proof,
                    "C3 lazy selected-candidate reject proof");
            // A reject is accepted only against the live selection at the current revision, with a
            // matching ordinal and candidate.
            if (stableProof.isBlank() || currentSelection == null
                    || currentSelectionConstraintRevision != constraints.revision
                    || ordinal < 0 || ordinal >= currentSelection.targetCount()
                    || currentSelection.placements().get(ordinal).candidateId()
                    != candidateId) {
                throw new IllegalArgumentException(
                        "C3 lazy reject differs from the current ordinal/candidate selection");
            }
            search.rejectSelected(ordinal, candidateId, currentSelection.candidateIds(),
                    currentSelection.targetCount(), stableProof);
            // After a reject the old selection no longer holds, so the caller must search again.
            invalidateSelection();
        }

        void invalidateSelection() {
            requireOpen();
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
        }

        void routingAuthorityChanged() {
            invalidateSelection();
        }

        void replaceEarlierFleetTraders(List<DynamicRegionalPlanner.FleetTraderEnvelope> updated) {
            requireOpen();
            long priorRevision = constraints.revision;
            constraints.replaceEarlierFleetTraders(updated);
            // A replacement that leaves the revision unchanged keeps the current selection.
            if (constraints.revision != priorRevision) {
                invalidateSelection();
            }
        }

        void replaceRouteConstraints(
                List<LazyRoutePairNogood> pairNogoods,
                List<LazyReachabilityCut> reachabilityCuts) {
            requireOpen();
            long priorRevision = constraints.revision;
            constraints.replaceRouteConstraints(pairNogoods, reachabilityCuts);
            if (constraints.revision != priorRevision) {
                invalidateSelection();
            }
        }

        boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            requireOpen();
            boolean added = constraints.addRoutePairNogood(nogood);
            // Only a newly added nogood invalidates the selection. Duplicates leave it in place.
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        boolean addReachabilityCut(LazyReachabilityCut cut) {
            requireOpen();
            boolean added = constraints.addReachabilityCut(cut);
            // Only a newly added cut invalidates the selection.
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        RegionalSettlementPlan.Point point(int candidateId) {
            requireOpen();
            return authority.point(candidateId);
        }

        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal, int candidateId) {
            requireOpen();
            return authority.template(ordinal, candidateId);
        }

        int logicalCandidateCount(int ordinal) {
            requireOpen();
            return authority.logicalCandidateCount(ordinal);
        }

        /**
         * No open check is made, so diagnostics stay readable after close. selectionPresent is
         * then false.
         */
        LazyContinuationDiagnostics diagnostics() {
            return new LazyContinuationDiagnostics(
                    search.diagnostics(), authority.acceptedSeals(),
                    authority.exactLocationRejects(), authority.gatewayRejects(),
                    authority.nativeEnvelopeRejects(),
                    authority.coverageDistanceChecks(), authority.supportWork.work(),
                    authority.scanWork.work(),
                    authority.conflictWork.work(), authority.rankWork.work(),
                    constraints.earlierFleetTraders.size(),
                    constraints.routePairNogoods.size(),
                    constraints.reachabilityCuts.size(),
                    constraints.reachabilityCutModeledBytes,
                    constraints.reachabilityCutOversizeBypasses,
                    currentSelection != null);
        }

        LazySupportDiagnostics supportDiagnostics() {
            return authority.supportDiagnostics();
        }

        void releaseRoutingWorkspace() {
            close();
        }

        @Override
        public void close() {
            if (released) {
                return;
            }
            released = true;
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
            preparation.releaseFromContinuation();
        }

        private C3LocalPlaceCatalog freezeCatalog(int targetCount) {
            if (targetCount < frozenTargetCount) {
                throw new IllegalStateException(
                        "C3 lazy frozen catalog target regressed");
            }
            // An equal target count returns the catalog already built. Repeated searches at one
            // size therefore share one instance.
            if (targetCount == frozenTargetCount) {
                return Objects.requireNonNull(
                        frozenCatalog, "C3 lazy frozen catalog");
            }
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = new ArrayList<>(targetCount);
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                templates.add(authority.frozenTemplate(ordinal));
            }
            // This requires targetCount of at least 1. The catalog's asset hash is taken from
            // ordinal 0.
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first = templates.getFirst();
            frozenCatalog = new C3LocalPlaceCatalog(
                    preparation.worldSeed(), preparation.grid().zone(),
                    first.assetCatalogHash(), templates,
                    List.of(), Set.of(), null,
                    List.of(), false, null, preparation.roleSchedulePlanVersion());
            frozenTargetCount = targetCount;
            return frozenCatalog;
        }

        private void requireOpen() {
            if (released) {
                throw new IllegalStateException("C3 lazy continuation is released");
            }
        }
    }
    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        private final java.util.BitSet primarySpatialOwners;
        private final LazySupportCache supportCache = new LazySupportCache(LAZY_SUPPORT_CACHE_CAPACITY);
        private final LazyCumulativeWorkBudget supportWork = new LazyCumulativeWorkBudget("support-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget scanWork = new LazyCumulativeWorkBudget("scan-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget conflictWork =
                new LazyCumulativeWorkBudget("conflict-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget("rank-work-budget", 20_000_000L);
        /**
         * There is one slot per ordinal 0..14, which matches the 1..15 targets accepted by
         * expansionOwnerOrder.
         */
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
        private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain> primaryOutpostDomains =
                new HashMap<>();
        private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection>
                acceptedPrimaryOutposts = new HashMap<>();
        private final HashMap<PrimaryOutpostExactContext, Long> primaryOutpostExactContexts =
                new HashMap<>();
        private long nextPrimaryOutpostExactContext = -1L;
        private record PrimaryOutpostDomainKey(
                int owningCityCandidateId,
                int outpostVariant,
                long routingRevision) {}
        private record PrimaryOutpostSelectionKey(
                int owningCityCandidateId,
                int outpostCandidateId,
                long routingRevision) {}
        private record PrimaryOutpostExactContext(
                int owningCityCandidateId,
                long routingRevision) {}
        private long acceptedSeals;
        private long exactLocationRejects;
        private long gatewayRejects;
        private long nativeEnvelopeRejects;
        private long coverageDistanceChecks;
        private record TargetRanking(
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances,
                long routingRevision,
                long constraintRevision) {}
        private record PrefixRanking(
                int[] candidateIds,
                long routingRevision,
                long constraintRevision,
                long[] nearestDistances) {
            private PrefixRanking {
                Objects.requireNonNull(candidateIds, "C3 lazy prefix candidates");
                Objects.requireNonNull(nearestDistances, "C3 lazy prefix distances");
            }

            private static PrefixRanking capture(
                    int[] selected,
                    int selectedDepth,
                    long routingRevision,
                    long constraintRevision,
                    long[] nearestDistances) {
                // The candidate prefix is copied, so later changes to the caller's array cannot
                // alter the key. The distance array is stored as given.
                return new PrefixRanking(
                        Arrays.copyOf(selected, selectedDepth),
                        routingRevision,
                        constraintRevision,
                        nearestDistances);
            }

            private boolean matchesPrefix(
                    int[] selected,
                    int selectedDepth,
                    long currentRoutingRevision,
                    long currentConstraintRevision,
                    int coverageCellCount) {
                // The null check on selected comes before its length is read. A cached ranking
                // applies only when the prefix, both revisions and the coverage cell count all
                // match.
                if (selectedDepth != candidateIds.length
                        || selected == null
                        || selected.length < selectedDepth
                        || routingRevision != currentRoutingRevision
                        || constraintRevision != currentConstraintRevision
                        || nearestDistances.length != coverageCellCount) {
                    return false;
                }
                for (int ordinal = 0; ordinal < candidateIds.length; ordinal++) {
                    if (selected[ordinal] != candidateIds[ordinal]) {
                        return false;
                    }
                }
                return true;
            }
        }
        /**
         * Rankings are indexed by prefix depth, so a depth must stay below 15.
         */
        private final PrefixRanking[] prefixRankings = new PrefixRanking[15];
        /**
         * The counter throws on overflow instead of wrapping.
         */
        private final LazyWorkRecorder coverageWork = () ->
                coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

        private PersistentLazyAuthority(
                LazyPreparation preparation, LazySessionConstraints constraints) {
            this.preparation = Objects.requireNonNull(preparation, "C3 persistent lazy preparation");
            this.constraints = Objects.requireNonNull(constraints, "C3 persistent lazy constraints");
            spatialOwnerCount = preparation.ownerCells().size();
            ownerCoverageOrderIdentical =
                    preparation.ownerCells().equals(preparation.coverageCells());
            int variants = 0;
            // Every scheduled template envelope is measured up front. A bad envelope then fails
            // construction with its ordinal, not later during search. The widest partition sets
            // the variant count shared by all ordinals.
            for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> partition : preparation.scheduledVariants()) {
                variants = Math.max(variants, partition.size());
                for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate end : partition) {
                    try {
                        LocalEnvelopeCertificate.measureGeometry(end.envelope(), 0);
                    } catch (IllegalArgumentException invalidEnvelope) {
                        throw new IllegalStateException(
                                "C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal="
                                        + end.identity().ordinal(),
                                invalidEnvelope);
                    }
                }
            }
            maximumVariantCount = variants;
            // Each spatial owner takes one slot per variant of the widest partition, so 1,000
            // cells and 8 variants give 8,000 owners. multiplyExact throws rather than wrapping
            // before the cap check can run.
            ownerCount = Math.multiplyExact(spatialOwnerCount, maximumVariantCount);
            primarySpatialOwners = new java.util.BitSet(spatialOwnerCount);
            if (preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                for (int primaryOwner : preparation.primaryOwnerIndexes()) {
                    primarySpatialOwners.set(primaryOwner);
                }
            }
            // The cap is 2^23 owners, the largest domain the candidate encoding accepts. Zero
            // owners is also rejected, which happens when there are no owner cells or every
            // variant partition is empty.
            long maximumOwners = 8_388_608L;
            if (ownerCount <= 0 || ownerCount > maximumOwners) {
                throw new IllegalArgumentException(
                        "C3 lazy authored owner domain exceeds candidate encoding");
            }
        }

        private int ownerCount() {
            return ownerCount;
        }

        private LazySupportDiagnostics supportDiagnostics() {
            return supportCache.diagnostics();
        }

        private long acceptedSeals() { return acceptedSeals; }
        private long exactLocationRejects() { return exactLocationRejects; }
        private long gatewayRejects() { return gatewayRejects; }
        private long nativeEnvelopeRejects() { return nativeEnvelopeRejects; }
        private long coverageDistanceChecks() { return coverageDistanceChecks; }

        @Override
        public int[] ownerOrder(int ordinal, int[] selected, int selectedDepth) {
            requirePrefix(ordinal, selected, selectedDepth);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // The city is read from selected[0], so the prefix must already contain the city.
                // Only that city's cell is offered, once per variant of this ordinal.
                int cityOwner = spatialOwner(candidateOwner(selected[0]));
                rankWork.record(variantCount);
                int[] owners = new int[variantCount];
                for (int outpostVariant = 0; outpostVariant < variantCount; outpostVariant++) {
                    owners[outpostVariant] = encodeOwner(outpostVariant, cityOwner);
                }
                return owners;
            }
            return rankedOwnerOrder(ordinal, selected, selectedDepth, null);
        }

        private int[] rankedOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth,
                BitSet spatialSubset) {
            requirePrefix(ordinal, selected, selectedDepth);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            int spatialSubsetCount = spatialSubset == null
                    ? spatialOwnerCount
                    : spatialSubset.cardinality();
            int count = Math.multiplyExact(spatialSubsetCount, variantCount);
            rankWork.record(count);
            TargetRanking targetRanking = targetRanking(selected, selectedDepth, true);
            RegionalSettlementPlan.Point target = targetRanking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = targetRanking.placed();
            long[] reusableNearestDistances = targetRanking.ownerNearestDistances();
            long[] spatialTargetDistances = new long[spatialOwnerCount];
            // Distances from an earlier ranking are reused when available. Otherwise every owner
            // cell is measured against every placed envelope, and that work is charged to the
            // conflict budget.
            long[] spatialNearestDistances =
                    reusableNearestDistances == null
                            ? fullNearestDistances(preparation.ownerCells(), placed, conflictWork)
                            : reusableNearestDistances;
            long[] spatialStableTies = new long[spatialOwnerCount];
            for (int spatialOwner = 0; spatialOwner < spatialOwnerCount; spatialOwner++) {
                RegionalSettlementPlan.Point point =
                        preparation.ownerCells().get(spatialOwner).point();
                spatialTargetDistances[spatialOwner] = squaredDistance(point, target);
                spatialStableTies[spatialOwner] = DynamicRegionalPlanner.tie(
                        preparation.grid(), point.x(), point.z(), ordinal);
            }
            int[] comparatorOrder = rankOwnerSubset(
                    spatialOwnerCount,
                    variantCount,
                    spatialSubset,
                    spatialTargetDistances,
                    spatialNearestDistances,
                    spatialStableTies);
            int[] ranked = comparatorOrder;
            // With a primary coarse trigger, the full ranking is split into two passes. All
            // primary spatial owners come first, then the overflow owners, and each tier keeps the
            // comparator order. The length check below requires the ranker to return exactly one
            // entry per counted owner.
            if (spatialSubset == null
                    && preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                ranked = new int[count];
                int output = 0;
                for (int tier = 0; tier < 2; tier++) {
                    boolean primaryTier = tier == 0;
                    for (int encodedOwner : comparatorOrder) {
                        if (primarySpatialOwners.get(spatialOwner(encodedOwner)) == primaryTier) {
                            ranked[output++] = encodedOwner;
                        }
                    }
                }
                if (output != ranked.length) {
                    throw new IllegalStateException(
                            "C3 lazy primary/overflow owner tiers lost candidates");
                }
            }
            // The ranking is cached only when its distances were reused and both revisions are
            // still the ones it was computed under. Depth 0 is never cached.
            if (reusableNearestDistances != null
                    && selectedDepth > 0
                    && revision() == targetRanking.routingRevision()
                    && constraints.revision == targetRanking.constraintRevision()) {
                prefixRankings[selectedDepth] = PrefixRanking.capture(
                        selected,
                        selectedDepth,
                        targetRanking.routingRevision(),
                        targetRanking.constraintRevision(),
                        reusableNearestDistances);
            }
            return ranked;
        }

        @Override
        public int[] primaryCoarseWitness(int targetCount) {
            // Outside the primary coarse trigger, or outside the minimum..capacity range, the
            // witness is empty.
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    || targetCount < preparation.minimumTargetLocations()
                    || targetCount > preparation.capacityTargetCount()) {
                return new int[0];
            }
            return Arrays.copyOf(preparation.primaryCandidateIds(), targetCount);
        }

        @Override
        public int[] primaryCoarseOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return new int[0];
            }
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // Outpost ordinals keep every variant of the selected city's owner.
                return ownerOrder(ordinal, selected, selectedDepth);
            }
            // The ranking is limited to primary owners, so the tier split in rankedOwnerOrder does
            // not apply here.
            return rankedOwnerOrder(ordinal, selected, selectedDepth, primarySpatialOwners);
        }

        @Override
        public int[] activatedOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth,
                int[] activatedOwners) {
            return ownerOrder(ordinal, selected, selectedDepth);
        }

        @Override
        public int[] expansionOwnerOrder(int targetCount) {
            if (targetCount < 1
                    || targetCount > 15) {
                throw new IllegalArgumentException(
                        "C3 lazy expansion target escaped its schedule");
            }
            rankWork.record(ownerCount);
            int[] spatialOrder = spatialExpansionOrder();
            // Every spatial owner is expanded with all maximumVariantCount variants, variants
            // varying fastest, giving exactly ownerCount entries.
            int[] expanded = new int[ownerCount];
            int index = 0;
            for (int spatialOwner : spatialOrder) {
                for (int variant = 0; variant < maximumVariantCount; variant++) {
                    expanded[index++] = encodeOwner(variant, spatialOwner);
                }
            }
            return expanded;
        }

        @Override
        public int initialOwnerPageCount(int targetCount) {
            // The first page never asks for more owners than exist.
            return Math.min(targetCount, ownerCount);
        }

        @Override
        public boolean finePagesBeforeCoarseCenters() {
            return preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public boolean upstreamCoarsePhaseComplete() {
            // This switch has no default, so adding a trigger constant forces a decision here at
            // compile time.
            return switch (preparation.trigger()) {
                case PRIMARY_COARSE_READY -> false;
                case BROAD_PREFIX_EXHAUSTED,
                        TRADER_SURFACE_PREFIX_EXHAUSTED,
                        ORDINARY_EXACT_EXHAUSTED -> true;
            };
        }

        @Override
        public boolean coarseTerminalPhaseRequired() {
            return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public int[] coarseChildOrder(
                int owner,
                int ordinal,
                int[] selected,
                int selectedDepth) {
            requirePrefix(ordinal, selected, selectedDepth);
            requireOwnerForOrdinal(ordinal, owner);
            // An ordinary ordinal has exactly one coarse child, 0. An outpost ordinal has one
            // child per domain entry, and only for the owner of the city chosen at depth 0.
            if (!isPrimaryOutpostOrdinal(ordinal)) {
                return new int[] {0};
            }
            int cityOwner = spatialOwner(candidateOwner(selected[0]));
            if (spatialOwner(owner) != cityOwner) {
                return new int[0];
            }
            PrimaryOutpostDomain domain = primaryOutpostDomain(
                    selected[0],
                    variantIndexFromOwner(owner));
            rankWork.record(domain.entries().size());
            int[] children = new int[domain.entries().size()];
            for (int index = 0; index < children.length; index++) {
                children[index] = index;
            }
            return children;
        }

        @Override
        public long coarsePhaseRevision() {
            // The constraint revision is rotated before the XOR so equal revisions do not cancel.
            // If both were 5, a plain XOR would give 0 for every such pair.
            return CityWorldV3Math.mix64(
                    revision() ^ Long.rotateLeft(constraints.revision, 29));
        }

        @Override
        public int[] fineChildOrder(
                int owner,
                int ordinal,
                int[] selected,
                int selectedDepth) {
            requirePrefix(ordinal, selected, selectedDepth);
            requireOwnerForOrdinal(ordinal, owner);
            // Outpost children are returned in plain order 1..255 without ranking. This matches
            // the 256-entry page checked in cheapSupported.
            if (isPrimaryOutpostOrdinal(ordinal)) {
                int cityOwner = spatialOwner(candidateOwner(selected[0]));
                if (spatialOwner(owner) != cityOwner) {
                    return new int[0];
                }
                rankWork.record(255L);
                int[] children = new int[255];
                for (int index = 0; index < children.length; index++) {
                    children[index] = index + 1;
                }
                return children;
            }
            rankWork.record(255L);
            TargetRanking targetRanking = targetRanking(selected, selectedDepth, false);
            RegionalSettlementPlan.Point target = targetRanking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = targetRanking.placed();
            int[] order = new int[255];
            long[] targetDistances = new long[order.length];
            long[] nearestDistances = new long[order.length];
            long[] stableTies = new long[order.length];
            for (int index = 0; index < order.length; index++) {
                int child = index + 1;
                order[index] = index;
                RegionalSettlementPlan.Point point = point(
                        LazyC3CandidateSearch.candidateId(owner, child));
                targetDistances[index] = squaredDistance(point, target);
                // With nothing placed, every child keeps Long.MAX_VALUE, so this key never
                // separates them.
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    conflictWork.record();
                    nearest = Math.min(nearest, envelope.squaredDistanceTo(
                            point.x(), point.z()));
                }
                nearestDistances[index] = nearest;
                stableTies[index] = DynamicRegionalPlanner.tie(
                        preparation.grid(), point.x(), point.z(), ordinal);
            }
            // Children nearer the target come first. Ties go to the child farther from every
            // placed envelope, then to the higher stable tie. Index order breaks any remaining
            // tie, so the result is deterministic.
            IntArrays.quickSort(
                    order,
                    (left, right) -> {
                        int compared = Long.compare(targetDistances[left], targetDistances[right]);
                        if (compared != 0) {
                            return compared;
                        }
                        compared = Long.compare(nearestDistances[right], nearestDistances[left]);
                        if (compared != 0) {
                            return compared;
                        }
                        compared = Long.compare(stableTies[right], stableTies[left]);
                        return compared != 0 ? compared : Integer.compare(left, right);
                    });
            // The sort ran over zero-based indexes, and this maps them back to the child numbers
            // 1..255.
            int[] ranked = new int[order.length];
            for (int index = 0; index < order.length; index++) {
                ranked[index] = order[index] + 1;
            }
            return ranked;
        }

        @Override
        public boolean cheapSupported(int ordinal, int candidateId) {
            if (!validCandidateForOrdinal(ordinal, candidateId)) {
                return false;
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                    template(ordinal, candidateId);
            // Once a template is frozen for an ordinal, candidates that map to any other template
            // are refused.
            if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != template) {
                return false;
            }
            // Outposts skip terrain probing here and are bounded only by their page size.
            if (isPrimaryOutpostOrdinal(ordinal)) {
                return LazyC3CandidateSearch.childIndex(candidateId)
                        < 256;
            }
            // Cache entries are keyed by routing revision, so a new revision forces the terrain to
            // be probed again.
            long routingRevision = revision();
            int cached = supportCache.lookup(
                    ordinal, candidateId, routingRevision, supportWork);
            // The lookup returns a negative value on a miss, 1 for supported and any other
            // non-negative value for unsupported.
            if (cached >= 0) {
                return cached == 1;
            }
            RegionalSettlementPlan.Point anchor = point(candidateId);
            CoarseStencil stencil = preparation.scheduledStencils()
                    .get(ordinal)
                    .get(variantIndex(candidateId));
            // The probes run in order from cheapest to most costly: anchor surface, stencil
            // support, gateway surface, outward port surface, and finally the gateway-to-port
            // step. Each probe is charged to the support budget before it runs. Long.MIN_VALUE
            // marks a column with no surface.
            boolean supported;
            try {
                supportWork.record();
                supported = preparation.routingGrid().sampleSurfaceY(
                        anchor.x(), anchor.z()) != Long.MIN_VALUE
                        && supports(
                                anchor.x(),
                                anchor.z(),
                                stencil,
                                Set.of(),
                                preparation.routingGrid(),
                                supportWork);
                if (supported) {
                    RegionalSettlementPlan.Point gateway = gatewayPoint(template, anchor);
                    RegionalSettlementPlan.Point outward = outwardPort(template, anchor);
                    supportWork.record();
                    if (preparation.routingGrid().sampleSurfaceY(gateway.x(), gateway.z()) == Long.MIN_VALUE) {
                        supported = false;
                    } else {
                        supportWork.record();
                        if (preparation.routingGrid().sampleSurfaceY(
                                outward.x(), outward.z()) == Long.MIN_VALUE) {
                            supported = false;
                        } else {
                            supportWork.record();
                            supported = preparation.routingGrid()
                                    .allowsStep(gateway, outward);
                        }
                    }
                }
            } catch (ArithmeticException outsideWorldCoordinates) {
                supported = false;
            }
            supportCache.put(
                    ordinal, candidateId, routingRevision, supported, supportWork);
            return supported;
        }

		@Override
		public boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth) {
			// A candidate is only judged as the next ordinal directly after the selected prefix.
			// Any other depth is treated as incompatible.
			if (validCandidateForOrdinal(ordinal, candidateId) && selected != null && selectedDepth == ordinal) {
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate proposedTemplate = template(ordinal, candidateId);
				// Templates are compared by identity. After a freeze, only the exact frozen
				// template instance passes for that ordinal.
				if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != proposedTemplate) {
					return false;
				}
				// Primary outposts are only checked against earlier fleet traders here. Their fit
				// with the owning city comes from the domain entry, and later places check the
				// outpost road in primaryOutpostRoadCompatible.
				if (isPrimaryOutpostOrdinal(ordinal)) {
					PrimaryOutpostDomainEntry entry = primaryOutpostEntry(candidateId, selected[0]);
					if (entry == null) {
						return false;
					}
					LocalPlaceEnvelope.PlacedEnvelope proposed = proposedTemplate.envelope()
							.at(entry.anchor().x(), entry.anchor().z());
					for (DynamicRegionalPlanner.FleetTraderEnvelope earlier : constraints.earlierFleetTraders) {
						LocalPlaceEnvelope.PlacedEnvelope other = earlier.envelope()
								.at(earlier.anchor().x(), earlier.anchor().z());
						conflictWork.record();
						if (!proposed.hasMinimumGap(other, 1000)) {
							return false;
						}
					}
					return true;
				}
				RegionalSettlementPlan.Point proposedAnchor = point(ordinal, candidateId, selected, selectedDepth);
				LocalPlaceEnvelope.PlacedEnvelope proposed = proposedTemplate.envelope()
						.at(proposedAnchor.x(), proposedAnchor.z());
				if (C3LocalPlaceCatalog.isTrader(proposedTemplate)) {
					for (DynamicRegionalPlanner.FleetTraderEnvelope earlier : constraints.earlierFleetTraders) {
						LocalPlaceEnvelope.PlacedEnvelope other = earlier.envelope()
								.at(earlier.anchor().x(), earlier.anchor().z());
						conflictWork.record();
						if (!proposed.hasMinimumGap(other, 1000)) {
							return false;
						}
					}
				}
				RegionalSettlementPlan.Point proposedPort = C3LocalPlaceCatalog.outwardPort(proposedTemplate,
						proposedAnchor);
				// Each earlier ordinal is checked in turn: envelope gap, then route pair, then
				// reachability between outward ports. The cheap gap test short-circuits the route
				// checks.
				for (int previous = 0; previous < selectedDepth; previous++) {
					int previousCandidate = selected[previous];
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate existingTemplate = template(previous,
							previousCandidate);
					RegionalSettlementPlan.Point existingAnchor = point(previous, previousCandidate, selected,
							selectedDepth);
					LocalPlaceEnvelope.PlacedEnvelope existing = existingTemplate.envelope()
							.at(existingAnchor.x(), existingAnchor.z());
					// Two traders keep the wide trader gap; every other pair keeps the ordinary place gap.
					int minimumGap = C3LocalPlaceCatalog.isTrader(proposedTemplate)
							&& C3LocalPlaceCatalog.isTrader(existingTemplate) ? 1000 : 96;
					conflictWork.record();
					if (!proposed.hasMinimumGap(existing, minimumGap) || !constraints.routePairAllowed(previous,
							existingAnchor, ordinal, proposedAnchor, conflictWork)
							|| !constraints.reachabilityAllowed(C3LocalPlaceCatalog.outwardPort(existingTemplate,
							existingAnchor), proposedPort, conflictWork)) {
						return false;
					}
				}
				// With depth above 1, ordinals 0 (city) and 1 (outpost) are both present, so
				// selected[1] exists.
				if (selectedDepth > 1 && !primaryOutpostRoadCompatible(selected, selectedDepth, proposed)) {
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public int terminalConflictDepth(int[] complete, int targetCount) {
			// Coverage is only judged on a full proposal of 1 to 15 ordinals; anything else
			// throws.
			if (complete != null && complete.length == targetCount && targetCount >= 1 && targetCount <= 15) {
				LocalPlaceEnvelope.PlacedEnvelope[] placed = new LocalPlaceEnvelope.PlacedEnvelope[targetCount];
				for (int ordinal = 0; ordinal < targetCount; ordinal++) {
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, complete[ordinal]);
					RegionalSettlementPlan.Point anchor = point(ordinal, complete[ordinal], complete, targetCount);
					placed[ordinal] = template.envelope().at(anchor.x(), anchor.z());
				}
				// Distances already computed for a matching prefix are reused so coverage only
				// scans the changed suffix.
				long[] reusablePrefixNearestDistances = matchesTerminalPrefix(complete, targetCount);
				return C3LocalPlaceCatalog.terminalCoverageConflictDepth(preparation.coverageCells(), placed,
						reusablePrefixNearestDistances, scanWork, coverageWork);
			}
			throw new IllegalArgumentException("C3 lazy coverage received an incomplete proposal");
		}

		@Override
		public long revision() {
			return preparation.exactUnaryAuthority().exactLocalPlacementUnaryAuthorityRevision();
		}

		@Override
		public LazyC3CandidateSearch.ExactDecision<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(int ordinal,
				int candidateId, int[] complete, int targetCount) {
			C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidateId);
			RegionalSettlementPlan.Point anchor = point(ordinal, candidateId, complete, targetCount);
			GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result = Objects.requireNonNull(preparation.exactUnaryAuthority()
					.exactLocalPlacementUnaryPreflight(preparation.grid().zone(), ordinal, template.evidence(),
					template.envelope(), template.gateway(), anchor), "C3 persistent lazy exact unary result");
			long currentRevision = revision();
			// The preflight must answer for exactly this zone, ordinal, template hash and anchor,
			// and the revision is read after the preflight. A revision change during the preflight
			// therefore ends in the IllegalStateException below.
			if (result.matches(preparation.grid().zone(), ordinal, template.evidence().templateHash(), anchor)
					&& result.routingAuthorityRevision() == currentRevision) {
				if (isPrimaryOutpostOrdinal(ordinal)) {
					// A physically rejected outpost is counted like any other place. An accepted
					// one skips that counting and adds its seal at the end instead.
					if (!result.accepted()) {
						recordPhysicalExactDecision(result);
						return LazyC3CandidateSearch.ExactDecision.reject(currentRevision, result.failure());
					}
					PrimaryOutpostDomainEntry entry = Objects.requireNonNull(primaryOutpostEntry(candidateId,
							complete[0]), "C3 exact primary-outpost domain entry");
					PrimaryOutpostProposal proposal = entry.proposal();
					HashMap<String, RegionalGridRoutePlanner.RouteSeal> acceptedSealsByCandidate = new HashMap<>();
					// Each gateway candidate is sealed; a changed authority revision makes the outcome unknown.
					C3PrimaryTraderGatewayPlanner.SelectionOutcome outcome = C3PrimaryTraderGatewayPlanner.selectCandidates(preparation.worldSeed(),
							proposal.proposal(), (city, gatewayCandidate) -> {
						PrimaryOutpostGeometry geometry = proposal.geometry(gatewayCandidate);
						// The seal is bracketed by two revision reads, so an authority change
						// during sealing, whether reported by the seal or seen as a revision
						// change, yields UNKNOWN instead of a reject that might not hold.
						long beforeSeal = revision();
						RegionalGridRoutePlanner.RouteSeal seal = Objects.requireNonNull(preparation.routingGrid()
								.seal(geometry.route()), "primary outpost route seal");
						long afterSeal = revision();
						if (!seal.authorityChanged() && beforeSeal == afterSeal) {
							if (!seal.accepted()) {
								return C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT;
							}
							// An accepted seal must keep the proposed center line, since the
							// outpost geometry and gateway envelope were derived from it.
							if (!seal.route().centerLine().equals(geometry.route().centerLine())) {
								throw new IllegalStateException("primary outpost seal changed its road geometry");
							}
							// The road profile planner signals an unprofileable route with
							// IllegalArgumentException. That gateway is rejected and the next
							// ranked candidate is tried.
							try {
								PrimaryTraderRoadProfilePlanner.plan(primaryTraderSegmentLengths(seal.route()
										.centerLine()), seal.route().naturalFirstAirY());
							} catch (IllegalArgumentException unprofileable) {
								return C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT;
							}
							// Seals are kept by gateway candidate id so the route of whichever
							// candidate the selector finally picks can be recovered below.
							acceptedSealsByCandidate.put(gatewayCandidate.candidateId(), seal);
							return C3PrimaryTraderGatewayPlanner.ExactStatus.ACCEPT;
						}
						return C3PrimaryTraderGatewayPlanner.ExactStatus.UNKNOWN;
					});
					if (outcome.status() == C3PrimaryTraderGatewayPlanner.ExactStatus.UNKNOWN) {
						// Unknown outcomes carry the revision read now, not the one captured
						// before the gateway seals, because sealing may have moved it.
						return LazyC3CandidateSearch.ExactDecision.unknown(revision(),
								"primary-outpost-route-authority-unknown");
					}
					if (outcome.status() == C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT) {
						gatewayRejects = Math.incrementExact(gatewayRejects);
						return LazyC3CandidateSearch.ExactDecision.reject(currentRevision,
								"PRIMARY_TRADER_OUTPOST_GATEWAYS_EXACT_REJECTED");
					}
					C3PrimaryTraderGatewayPlanner.GatewayCandidate selectedGateway = Objects.requireNonNull(outcome.selectedCandidate(),
							"accepted primary outpost gateway candidate");
					PrimaryOutpostGeometry selectedGeometry = proposal.geometry(selectedGateway);
					RegionalGridRoutePlanner.Route sealedRoute = Objects.requireNonNull(acceptedSealsByCandidate.get(selectedGateway.candidateId()),
							"accepted primary outpost route").route();
					LazyPrimaryTraderOutpostSelection selection = new LazyPrimaryTraderOutpostSelection(complete[0],
							candidateId, primaryOutpostId(template, candidateId),
							primaryOutpostEdgeId(template, candidateId), primaryOutpostRotation(template),
							selectedGeometry.cityTraderGateway(), selectedGeometry.outpostGateway(),
							selectedGeometry.selectionTier(), sealedRoute, selectedGeometry.gatewayRoadEnvelope(), 5,
							primaryOutpostRoadMaterialProfile(template), true,
							selectedGeometry.shortestBoundsGapBlocks());
					// Keyed by routing revision too, so a selection made under an older authority
					// is never returned for a newer one.
					acceptedPrimaryOutposts.put(new PrimaryOutpostSelectionKey(complete[0], candidateId,
							currentRevision), selection);
					// Counted only after the selection is stored, so a reject or unknown above
					// leaves the counters unchanged.
					acceptedSeals = Math.incrementExact(acceptedSeals);
					return LazyC3CandidateSearch.ExactDecision.accept(currentRevision, result);
				}
				recordPhysicalExactDecision(result);
				return result.accepted() ? LazyC3CandidateSearch.ExactDecision.accept(currentRevision, result)
						: LazyC3CandidateSearch.ExactDecision.reject(currentRevision, result.failure());
			}
			throw new IllegalStateException("C3 persistent lazy exact unary result escaped its request");
		}

		/**
		 * An accepted result must carry failure stage NONE. Stages outside the unary set throw
		 * rather than being miscounted.
		 */
		private void recordPhysicalExactDecision(GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result) {
			if (result.accepted()) {
				if (result.failureStage() != DynamicRegionalPlanner.ExactPlacementFailureStage.NONE) {
					throw new IllegalStateException("accepted C3 lazy exact result carries a failure stage");
				}
				acceptedSeals = Math.incrementExact(acceptedSeals);
				return;
			}
			switch (result.failureStage()) {
				case EXACT_LOCATION:
				case FLEET_TRADER:
					exactLocationRejects = Math.incrementExact(exactLocationRejects);
					break;
				case GATEWAY:
				case WORLD_COORDINATE:
					gatewayRejects = Math.incrementExact(gatewayRejects);
					break;
				case SURFACE_PREFLIGHT:
				case FINAL_ENVELOPE:
					nativeEnvelopeRejects = Math.incrementExact(nativeEnvelopeRejects);
					break;
				default:
					throw new IllegalStateException("C3 lazy primitive exact result carries a non-unary failure stage: "
							+ result.failureStage());
			}
		}

		/**
		 * The whole selection is frozen at once. Refreezing an ordinal with a different template
		 * instance throws.
		 */
		private void freezeTemplates(int[] candidateIds, int targetCount) {
			if (candidateIds != null && candidateIds.length == targetCount) {
				for (int ordinal = 0; ordinal < targetCount; ordinal++) {
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate selected = template(ordinal, candidateIds[ordinal]);
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen = frozenTemplates[ordinal];
					if (frozen != null && frozen != selected) {
						throw new IllegalStateException("C3 lazy authored template changed after freeze");
					}
					frozenTemplates[ordinal] = selected;
				}
				return;
			}
			throw new IllegalArgumentException("C3 lazy template freeze escaped its selection");
		}

		private C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozenTemplate(int ordinal) {
			// Throws when the ordinal is out of range or has not been frozen yet.
			C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen = ordinal >= 0 && ordinal < frozenTemplates.length
					? frozenTemplates[ordinal] : null;
			return Objects.requireNonNull(frozen, "C3 lazy frozen template");
		}

		private C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal, int candidateId) {
			if (!validCandidateForOrdinal(ordinal, candidateId)) {
				throw new IllegalArgumentException("C3 lazy candidate escaped its authored variant partition");
			}
			return preparation.scheduledVariants().get(ordinal).get(variantIndex(candidateId));
		}

		private RegionalSettlementPlan.Point point(int candidateId) {
			int encodedOwner = candidateOwner(candidateId);
			return C3LocalPlaceCatalog.lazyFinePoint(preparation.ownerCells(), spatialOwner(encodedOwner),
					LazyC3CandidateSearch.childIndex(candidateId));
		}

		/** Primary outposts take their anchor from the owning city's domain; other places from their owner cell. */
		private RegionalSettlementPlan.Point point(int ordinal, int candidateId, int[] selected, int selectedDepth) {
			// Primary outposts take their anchor from the owning city's domain; other places from
			// their owner cell.
			if (!isPrimaryOutpostOrdinal(ordinal)) {
				return point(candidateId);
			}
			if (selected != null && selectedDepth >= 1 && selected.length >= selectedDepth) {
				PrimaryOutpostDomainEntry entry = primaryOutpostEntry(candidateId, selected[0]);
				if (entry == null) {
					throw new IllegalArgumentException("C3 primary outpost candidate escaped its owning-city domain");
				}
				return entry.anchor();
			}
			throw new IllegalArgumentException("C3 primary outpost point lacks its owning-city prefix");
		}

		private boolean isPrimaryOutpostOrdinal(int ordinal) {
			return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
					&& C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(preparation.roleSchedulePlanVersion(),
					preparation.grid().zone(), ordinal);
		}

		/** Builds or reuses the outpost domain, cached per routing revision. */
		private PrimaryOutpostDomain primaryOutpostDomain(int owningCityCandidateId, int outpostVariant) {
			// The owning city must be valid for ordinal 0 and the outpost variant must index the
			// ordinal-1 variant list.
			if (validCandidateForOrdinal(0, owningCityCandidateId) && outpostVariant >= 0
					&& outpostVariant < preparation.scheduledVariants().get(1).size()) {
				long routingRevision = preparation.routingGrid().routingAuthorityRevision();
				PrimaryOutpostDomainKey key = new PrimaryOutpostDomainKey(owningCityCandidateId, outpostVariant,
						routingRevision);
				PrimaryOutpostDomain cached = primaryOutpostDomains.get(key);
				if (cached != null) {
					return cached;
				}
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate = template(0, owningCityCandidateId);
				RegionalSettlementPlan.Point cityAnchor = point(owningCityCandidateId);
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate = preparation.scheduledVariants()
						.get(1).get(outpostVariant);
				PrimaryOutpostDomain created = C3LocalPlaceCatalog.primaryOutpostDomain(preparation.worldSeed(),
						preparation.grid().zone(), preparation.routingGrid(), null, owningCityCandidateId, cityTemplate,
						cityAnchor, outpostVariant, outpostTemplate,
						preparation.scheduledStencils().get(1).get(outpostVariant));
				// If the routing revision moved while the domain was built, the result may mix two
				// authorities, so planning turns unknown and nothing is cached under the old key.
				if (preparation.routingGrid().routingAuthorityRevision() != routingRevision) {
					throw new LazyC3CandidateSearch.PlanningUnknownException("LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-authority-changed");
				}
				primaryOutpostDomains.put(key, created);
				return created;
			}
			throw new IllegalArgumentException("C3 primary outpost domain escaped its city/template authority");
		}

		private PrimaryOutpostDomainEntry primaryOutpostEntry(int outpostCandidateId, int owningCityCandidateId) {
			if (validCandidateForOrdinal(1, outpostCandidateId) && validCandidateForOrdinal(0, owningCityCandidateId)) {
				int outpostOwner = candidateOwner(outpostCandidateId);
				// An outpost candidate belongs to a city's domain only when both share a spatial
				// owner cell; otherwise there is no entry.
				if (spatialOwner(outpostOwner) != spatialOwner(candidateOwner(owningCityCandidateId))) {
					return null;
				}
				return primaryOutpostDomain(owningCityCandidateId, variantIndexFromOwner(outpostOwner))
						.entry(LazyC3CandidateSearch.childIndex(outpostCandidateId));
			}
			return null;
		}

		/** True when at least one ranked gateway road stays clear of the proposed and all later placed envelopes. */
		private boolean primaryOutpostRoadCompatible(int[] selected, int selectedDepth,
				LocalPlaceEnvelope.PlacedEnvelope proposed) {
			// selected[0] is the owning city and selected[1] the outpost, matching the argument
			// order of primaryOutpostEntry.
			PrimaryOutpostDomainEntry entry = primaryOutpostEntry(selected[1], selected[0]);
			if (entry == null) {
				return false;
			}
			for (C3PrimaryTraderGatewayPlanner.GatewayCandidate road : C3PrimaryTraderGatewayPlanner.rankedCandidates(preparation.worldSeed(),
					entry.proposal().proposal())) {
				// A gateway road crossing the proposed place is skipped. Only one fully clear
				// ranked road is needed.
				if (road.gatewayRoadEnvelope().overlaps(proposed)) {
					continue;
				}
				boolean clear = true;
				// Ordinals 0 and 1 are the road's own endpoints, so only placed envelopes from
				// ordinal 2 up are tested.
				for (int ordinal = 2; ordinal < selectedDepth; ordinal++) {
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, selected[ordinal]);
					RegionalSettlementPlan.Point anchor = point(ordinal, selected[ordinal], selected, selectedDepth);
					if (road.gatewayRoadEnvelope().overlaps(template.envelope().at(anchor.x(), anchor.z()))) {
						clear = false;
						break;
					}
				}
				if (clear) {
					return true;
				}
			}
			return false;
		}

        /** Returns the accepted primary outpost selection of a complete target, or empty outside primary coarse planning. */
        private Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection(
                int[] candidateIds,
                int targetCount) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return Optional.empty();
            }
            if (candidateIds == null || candidateIds.length != targetCount || targetCount < 2) {
                throw new IllegalArgumentException(
                        "C3 primary outpost selection lacks its complete bound target");
            }
            // The owning city is candidateIds[0] and its outpost is candidateIds[1]. The lookup
            // uses the current routing revision.
            LazyPrimaryTraderOutpostSelection selection =
                    acceptedPrimaryOutposts.get(new PrimaryOutpostSelectionKey(candidateIds[0],
                    candidateIds[1], revision()));
            // Under primary coarse planning, a missing accepted outpost is an error rather than an
            // empty result.
            return Optional.of(Objects.requireNonNull(selection,
                    "C3 resolved primary outpost exact authority"));
        }

        @Override
        public long exactContextKey(
                int candidateOrdinal,
                int candidateId,
                int[] selected,
                int selectedDepth,
                int requestedCityTargetCount) {
            if (!isPrimaryOutpostOrdinal(candidateOrdinal)) {
                return 0L;
            }
            if (selected == null || selectedDepth < 1) {
                return 0L;
            }
            // The key is scoped to the owning city (first selected candidate) and the routing
            // authority revision, so a new routing revision allocates a new key.
            PrimaryOutpostExactContext context = new PrimaryOutpostExactContext(
                    selected[0], preparation.routingGrid().routingAuthorityRevision());
            Long known = primaryOutpostExactContexts.get(context);
            if (known != null) {
                return known.longValue();
            }
            // Context keys are allocated downward from -1 and never reach 0. That keeps them apart
            // from the 0 returned for candidates that have no exact context.
            long allocated = nextPrimaryOutpostExactContext;
            // Long.MIN_VALUE is the last key that can be handed out before subtraction would
            // overflow, so allocation stops there.
            if (allocated == Long.MIN_VALUE) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-exact-context-overflow");
            }
            nextPrimaryOutpostExactContext = Math.subtractExact(allocated, 1L);
            primaryOutpostExactContexts.put(context, allocated);
            return allocated;
        }

        private static String primaryOutpostId(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateId) {
            // The candidate id is rendered as unsigned base 36, so ids stay free of a sign in the
            // path.
            return template.identity().locationId() + "/outpost/"
                    + Integer.toUnsignedString(candidateId, 36);
        }

        private static String primaryOutpostEdgeId(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateId) {
            return template.identity().locationId() + "/trader_gateway/"
                    + Integer.toUnsignedString(candidateId, 36);
        }

        /** Primary outposts are always placed unrotated. */
        private static int primaryOutpostRotation(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
            Objects.requireNonNull(template, "primary outpost template");
            return 0;
        }

        private static String primaryOutpostRoadMaterialProfile(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
            // Uses the material of the first road path at least 3 blocks wide, in graph order, and
            // falls back to the fixed profile when none exists.
            return template.localRoadGraph().paths().stream()
                    .filter(path -> path.widthBlocks() >= 3)
                    .map(WorldBlueprintV3.RoadPath::materialProfile)
                    .findFirst()
                    .orElse("b7_settlements:road/asphalt_damaged");
        }

        /** Manhattan length of each segment of the center line. */
        private static List<Integer> primaryTraderSegmentLengths(
                List<RegionalSettlementPlan.Point> centerLine) {
            Objects.requireNonNull(centerLine, "primary outpost exact route");
            // A route of zero or one point yields an empty list. Points (0,0) then (3,4) yield
            // [7]. Exact arithmetic throws instead of wrapping on extreme coordinates.
            ArrayList<Integer> result = new ArrayList<>(
                    Math.max(0, centerLine.size() - 1));
            for (int index = 1; index < centerLine.size(); index++) {
                RegionalSettlementPlan.Point previous = centerLine.get(index - 1);
                RegionalSettlementPlan.Point next = centerLine.get(index);
                int dx = Math.abs(Math.subtractExact(next.x(), previous.x()));
                int dz = Math.abs(Math.subtractExact(next.z(), previous.z()));
                result.add(Math.addExact(dx, dz));
            }
            return List.copyOf(result);
        }

        private DynamicRegionalPlanner.UsableCell candidate(
                int ordinal,
                int candidateId,
                int[] complete,
                int targetCount,
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt) {
            int encodedOwner = candidateOwner(candidateId);
            DynamicRegionalPlanner.UsableCell owner =
                    preparation.ownerCells().get(spatialOwner(encodedOwner));
            // The anchor surface height comes from the placement receipt. Clearance and
            // suitability are inherited from the candidate's spatial owner cell.
            return new DynamicRegionalPlanner.UsableCell(
                    point(ordinal, candidateId, complete, targetCount),
                    receipt.anchorSample().surfaceY(),
                    owner.inlandClearanceBlocks(),
                    owner.suitabilityScore());
        }

        private int logicalCandidateCount(int ordinal) {
            if (ordinal < 0 || ordinal >= 15) {
                throw new IllegalArgumentException("C3 lazy logical candidate ordinal escaped its schedule");
            }
            // Computed in long with exact multiplication before narrowing. For example, 3 variants
            // times 100 spatial owners times 256 gives 76800.
            long logicalCount = Math.multiplyExact(
                    Math.multiplyExact((long) preparation.scheduledVariants().get(ordinal).size(),
                            spatialOwnerCount),
                    256L);
            if (logicalCount > Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "C3 lazy logical candidate count exceeds its checked int API: " + logicalCount);
            }
            return (int) logicalCount;
        }

        private int[] spatialExpansionOrder() {
            int[] result = new int[spatialOwnerCount];
            boolean[] seen = new boolean[spatialOwnerCount];
            int output = 0;
            // Primary owners come first in their given order and the remaining owners follow in
            // ascending order, so each owner appears exactly once. Every step is charged to the
            // rank budget.
            for (int owner : preparation.primaryOwnerIndexes()) {
                rankWork.record();
                if (owner < 0 || owner >= spatialOwnerCount) {
                    throw new IllegalStateException(
                            "C3 lazy primary owner order escaped its full owner domain");
                }
                // A repeated primary owner is tolerated only under primary coarse planning. Any
                // other trigger treats it as corrupt input.
                if (seen[owner]) {
                    if (preparation.trigger()
                            != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                        throw new IllegalStateException(
                                "C3 lazy primary owner order duplicated a legacy owner");
                    }
                    continue;
                }
                seen[owner] = true;
                result[output++] = owner;
            }
            for (int owner = 0; owner < spatialOwnerCount; owner++) {
                rankWork.record();
                if (!seen[owner]) {
                    result[output++] = owner;
                }
            }
            if (output != result.length) {
                throw new IllegalStateException(
                        "C3 lazy spatial expansion order drifted");
            }
            return result;
        }

        private int encodeOwner(int variantIndex, int spatialOwner) {
            if (variantIndex < 0 || variantIndex >= maximumVariantCount
                    || spatialOwner < 0 || spatialOwner >= spatialOwnerCount) {
                throw new IllegalArgumentException("invalid C3 lazy authored owner");
            }
            // Owners are packed variant-major. With 10 spatial owners, variant 2 and spatial owner
            // 3 encode to 23, and floorDiv and floorMod below recover 2 and 3.
            return Math.addExact(Math.multiplyExact(variantIndex, spatialOwnerCount), spatialOwner);
        }

        private int candidateOwner(int candidateId) {
            // Negative ids are rejected before the owner index is derived from them.
            if (candidateId < 0) {
                throw new IllegalArgumentException("negative C3 lazy candidate");
            }
            int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
            if (owner >= ownerCount) {
                throw new IllegalArgumentException("C3 lazy candidate escaped its owner authority");
            }
            return owner;
        }

        private int variantIndex(int candidateId) {
            return variantIndexFromOwner(candidateOwner(candidateId));
        }

        private int variantIndexFromOwner(int owner) {
            return Math.floorDiv(owner, spatialOwnerCount);
        }

        private int spatialOwner(int owner) {
            return Math.floorMod(owner, spatialOwnerCount);
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] selected, int selectedDepth) {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedDepth];
            for (int ordinal = 0; ordinal < selectedDepth; ordinal++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        template(ordinal, selected[ordinal]);
                RegionalSettlementPlan.Point anchor =
                        point(ordinal, selected[ordinal], selected, selectedDepth);
                result[ordinal] = template.envelope().at(anchor.x(), anchor.z());
            }
            return result;
        }

        private TargetRanking targetRanking(int[] selected, int selectedDepth,
                boolean retainOwnerNearestDistances) {
            long routingRevision = revision();
            long constraintRevision = constraints.revision;
            // An empty selection targets the preferred capital and carries no distances.
            if (selectedDepth == 0) {
                return new TargetRanking(preparation.grid().preferredCapital(),
                        new LocalPlaceEnvelope.PlacedEnvelope[0], null,
                        routingRevision, constraintRevision);
            }
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            RegionalSettlementPlan.Point best = preparation.coverageCells().getFirst().point();
            // Starting below zero lets any non-negative nearest distance replace the placeholder
            // first cell.
            long bestDistance = -1L;
            // Nearest distances are cached only when owner and coverage order are identical. They
            // start from the prefix one shorter than this selection, if one matches the current
            // revisions.
            long[] ownerNearestDistances = retainOwnerNearestDistances && ownerCoverageOrderIdentical
                    ? matchingPrefixNearestDistances(selected, selectedDepth - 1) : null;
            if (retainOwnerNearestDistances && ownerCoverageOrderIdentical) {
                // With no matching prefix, every placed envelope is scanned. Otherwise only the
                // newest envelope is folded into the prefix distances.
                ownerNearestDistances = ownerNearestDistances == null
                        ? fullNearestDistances(preparation.coverageCells(), placed, scanWork)
                        : extendNearestDistances(preparation.coverageCells(),
                                placed[selectedDepth - 1], ownerNearestDistances, scanWork);
            }
            for (int cellIndex = 0; cellIndex < preparation.coverageCells().size(); cellIndex++) {
                DynamicRegionalPlanner.UsableCell cell =
                        preparation.coverageCells().get(cellIndex);
                long nearest;
                if (ownerNearestDistances != null) {
                    nearest = ownerNearestDistances[cellIndex];
                } else {
                    nearest = Long.MAX_VALUE;
                    for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                        scanWork.record();
                        nearest = Math.min(nearest, envelope.squaredDistanceTo(
                                cell.point().x(), cell.point().z()));
                    }
                }
                RegionalSettlementPlan.Point point = cell.point();
                // Picks the coverage cell farthest from its nearest placed envelope. Ties go to
                // the smaller x, then the smaller z, so the result does not depend on iteration
                // accidents.
                if (nearest > bestDistance || nearest == bestDistance
                        && compareLazyPoints(point, best) < 0) {
                    best = point;
                    bestDistance = nearest;
                }
            }
            return new TargetRanking(best, placed, ownerNearestDistances,
                    routingRevision, constraintRevision);
        }

        /**
         * Returns the cached nearest distances of the matching prefix, or null when no
         * prefix matches the current revisions and coverage cells.
         */
        private long[] matchingPrefixNearestDistances(int[] selected, int prefixDepth) {
            // Prefix depths are only cached from 1 to 14, matching the 15 prefix slots.
            if (!ownerCoverageOrderIdentical || prefixDepth < 1
                    || prefixDepth >= prefixRankings.length) {
                return null;
            }
            PrefixRanking prefix = prefixRankings[prefixDepth];
            if (prefix == null || !prefix.matchesPrefix(selected, prefixDepth, revision(),
                    constraints.revision, preparation.coverageCells().size())) {
                return null;
            }
            return prefix.nearestDistances();
        }

        private long[] matchesTerminalPrefix(int[] complete,
                int targetCount) {
            long[] reusablePrefixNearestDistances = null;
            // The cached prefix is the complete target minus its last element.
            long[] matchedPrefix = matchingPrefixNearestDistances(complete, targetCount - 1);
            if (matchedPrefix != null) {
                reusablePrefixNearestDistances = matchedPrefix;
            }
            return reusablePrefixNearestDistances;
        }

        private boolean validCandidateForOrdinal(int ordinal, int candidateId) {
            if (ordinal < 0 || ordinal >= 15 || candidateId < 0) {
                return false;
            }
            // Reports an owner outside this ordinal's scheduled variants as invalid instead of
            // throwing, unlike requireOwnerForOrdinal.
            int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
            return owner >= 0 && owner < ownerCount
                    && variantIndexFromOwner(owner)
                            < preparation.scheduledVariants().get(ordinal).size();
        }

        private void requireOwnerForOrdinal(int ordinal, int owner) {
            if (ordinal < 0 || ordinal >= 15 || owner < 0 || owner >= ownerCount
                    || variantIndexFromOwner(owner)
                            >= preparation.scheduledVariants().get(ordinal).size()) {
                throw new IllegalArgumentException(
                        "C3 lazy owner escaped its authored ordinal partition");
            }
        }

        private void requirePrefix(int ordinal, int[] selected, int selectedDepth) {
            // A candidate for position ordinal needs exactly ordinal earlier selections.
            if (ordinal < 0 || ordinal >= 15 || selected == null || selectedDepth != ordinal) {
                throw new IllegalArgumentException(
                        "C3 lazy prefix escaped its ordinal authority");
            }
        }
    }

    /**
     * Fixed-capacity FIFO cache of support decisions. Entries are indexed by an
     * open-addressing hash table whose slots hold entry + 1, 0 when empty and
     * TOMBSTONE after an eviction.
     */
    private static final class LazySupportCache {
        private static final int TOMBSTONE = -1;
        private final int capacity;
        private final long[] keys;
        private final long[] revisions;
        private final byte[] decisions;
        private final boolean[] occupied;
        private final int[] slots;
        private int entries;
        private int nextWrite;
        private long hits;
        private long misses;
        private long evictions;

        private LazySupportCache(int capacity) {
            if (capacity <= 0 || Integer.bitCount(capacity) != 1) {
                throw new IllegalArgumentException(
                        "C3 lazy support-cache capacity must be a power of two");
            }
            this.capacity = capacity;
            keys = new long[capacity];
            revisions = new long[capacity];
            decisions = new byte[capacity];
            occupied = new boolean[capacity];
            // The index has twice as many slots as entries, so at most half of them hold live
            // entries. Its length is a power of two, which makes masking with length - 1 valid.
            slots = new int[Math.multiplyExact(capacity, 2)];
        }

        /** Returns the cached decision, or -1; a supported decision only holds for its own revision. */
        private int lookup(int ordinal, int candidateId, long revision,
                LazyCumulativeWorkBudget supportWork) {
            int entry = findEntry(key(ordinal, candidateId), supportWork);
            // A decision of 0 (unsupported) is reused under any revision. A decision of 1
            // (supported) counts as a hit only for the revision it was stored with. A miss returns
            // -1, which stored decisions never take.
            if (entry >= 0 && (decisions[entry] != 1 || revisions[entry] == revision)) {
                hits += 1L;
                return decisions[entry];
            }
            misses += 1L;
            return -1;
        }

        private void put(int ordinal, int candidateId, long revision, boolean supported,
                LazyCumulativeWorkBudget supportWork) {
            long key = key(ordinal, candidateId);
            int existing = findEntry(key, supportWork);
            // A key already cached is updated in place and keeps its FIFO position, so rewriting a
            // decision never delays its eviction.
            if (existing >= 0) {
                supportWork.record(2L);
                revisions[existing] = revision;
                decisions[existing] = supported ? (byte) 1 : (byte) 0;
                return;
            }
            int entry = nextWrite;
            // The slot of the entry about to be overwritten is found before insertion, so that
            // insertionSlot can treat it as free and reuse it within the same probe chain.
            int removedSlot = occupied[entry] ? slotForEntry(keys[entry], entry, supportWork) : -1;
            int insertedSlot = insertionSlot(key, removedSlot, supportWork);
            supportWork.record(occupied[entry] ? 7L : 6L);
            // Advances the FIFO cursor with a mask, which needs a power-of-two capacity: with
            // capacity 8, cursor 7 wraps to 0.
            nextWrite = nextWrite + 1 & capacity - 1;
            // A found slot means a live entry is being replaced: its index slot becomes a
            // tombstone and the entry count stays the same. Only an unused entry raises the count.
            if (removedSlot >= 0) {
                slots[removedSlot] = TOMBSTONE;
                evictions += 1L;
            } else {
                occupied[entry] = true;
                entries++;
            }
            keys[entry] = key;
            revisions[entry] = revision;
            decisions[entry] = supported ? (byte) 1 : (byte) 0;
            slots[insertedSlot] = entry + 1;
        }

        private LazySupportDiagnostics diagnostics() {
            return new LazySupportDiagnostics(hits, misses, evictions, entries, capacity);
        }

        private int findEntry(long key, LazyCumulativeWorkBudget supportWork) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probes = 0; probes < slots.length; probes++) {
                supportWork.record();
                int encoded = slots[slot];
                // An empty slot ends the probe chain. Tombstones are stepped over, so keys stored
                // past an evicted slot can still be found.
                if (encoded == 0) {
                    return -1;
                }
                if (encoded != TOMBSTONE) {
                    int entry = encoded - 1;
                    if (occupied[entry] && keys[entry] == key) {
                        return entry;
                    }
                }
                slot = slot + 1 & mask;
            }
            return -1;
        }

        /** Finds the slot for a new key, treating the slot being evicted as a tombstone. */
        private int insertionSlot(long key, int removedSlot, LazyCumulativeWorkBudget supportWork) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            int firstTombstone = -1;
            for (int probes = 0; probes < slots.length; probes++) {
                supportWork.record();
                int encoded = slot == removedSlot ? TOMBSTONE : slots[slot];
                if (encoded == TOMBSTONE && firstTombstone < 0) {
                    firstTombstone = slot;
                } else if (encoded == 0) {
                    // The first tombstone seen is preferred over the empty slot that ends the
                    // chain, which keeps probe chains short.
                    return firstTombstone >= 0 ? firstTombstone : slot;
                }
                slot = slot + 1 & mask;
            }
            if (firstTombstone < 0) {
                throw new IllegalStateException("C3 lazy support-cache index exhausted");
            }
            return firstTombstone;
        }

        private int slotForEntry(long key, int entry, LazyCumulativeWorkBudget supportWork) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probes = 0; probes < slots.length; probes++) {
                supportWork.record();
                int encoded = slots[slot];
                // Reaching an empty slot means the entry is not in its own probe chain, so the
                // index and the FIFO arrays disagree.
                if (encoded == 0) {
                    break;
                }
                if (encoded == entry + 1) {
                    return slot;
                }
                slot = slot + 1 & mask;
            }
            throw new IllegalStateException("C3 lazy support-cache FIFO lost its hash entry");
        }

        private static long key(int ordinal, int candidateId) {
            // The candidate id is masked to its unsigned low 32 bits so a negative id cannot
            // sign-extend into the ordinal half: ordinal 2, id 5 gives 0x0000000200000005.
            return (long) ordinal << 32 | candidateId & 0xffffffffL;
        }

        /** 64-bit finalizer mix of the key, masked to a slot index. */
        private static int hashSlot(long key, int mask) {
            long mixed = key;
            mixed = (mixed ^ mixed >>> 33) * -49064778989728563L;
            mixed = (mixed ^ mixed >>> 33) * -4265267296055464877L;
            return (int) (mixed ^ mixed >>> 33) & mask;
        }
    }

    private static void requireCanonicalLazyBand(int minimumTargetCount, int maximumTargetCount) {
        // The band is limited to the 15 ordinal slots used by the schedule and prefix arrays.
        if (minimumTargetCount < 1 || maximumTargetCount < minimumTargetCount
                || maximumTargetCount > 15) {
            throw new IllegalArgumentException("C3 lazy target band must remain inside 1..15");
        }
    }

    private static int compareLazyEndpoint(
            int firstOrdinal,
            RegionalSettlementPlan.Point firstAnchor,
            int secondOrdinal,
            RegionalSettlementPlan.Point secondAnchor) {
        // Endpoints are ordered by ordinal first and by anchor point only within the same ordinal.
        int compared = Integer.compare(firstOrdinal, secondOrdinal);
        return compared != 0 ? compared : compareLazyPoints(firstAnchor, secondAnchor);
    }

    private static int compareLazyPoints(
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
        int compared = Integer.compare(first.x(), second.x());
        return compared != 0 ? compared : Integer.compare(first.z(), second.z());
    }

    private static long[] canonicalLazyPortKeys(
            List<RegionalSettlementPlan.Point> ports,
            String side) {
        Objects.requireNonNull(ports, "C3 lazy reachability " + side + " ports");
        // An empty side is rejected, so a reachability cut always has ports on both sides.
        if (ports.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 lazy reachability " + side + " partition is empty");
        }
        long[] canonical = new long[ports.size()];
        for (int index = 0; index < ports.size(); index++) {
            canonical[index] = lazyReachabilityPortKey(
                    Objects.requireNonNull(ports.get(index),
                            "C3 lazy reachability " + side + " port"));
        }
        // Sorting makes the keys usable by the duplicate check, the binary search in
        // containsLazyPortKey and the merge in requireDisjointLazyPortKeys.
        Arrays.sort(canonical);
        for (int index = 1; index < canonical.length; index++) {
            if (canonical[index - 1] == canonical[index]) {
                throw new IllegalArgumentException(
                        "duplicate C3 lazy reachability port");
            }
        }
        return canonical;
    }

    private static void requireDisjointLazyPortKeys(long[] first, long[] second) {
        int firstIndex = 0;
        int secondIndex = 0;
        // A linear merge that is only correct when both arrays are sorted ascending, as
        // canonicalLazyPortKeys returns them.
        while (firstIndex < first.length && secondIndex < second.length) {
            int compared = Long.compare(first[firstIndex], second[secondIndex]);
            if (compared == 0) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability-cut partitions overlap");
            }
            if (compared < 0) {
                firstIndex++;
            } else {
                secondIndex++;
            }
        }
    }

    private static boolean containsLazyPortKey(long[] keys, long requested) {
        // Requires keys sorted ascending.
        return Arrays.binarySearch(keys, requested) >= 0;
    }

    private static long lazyReachabilityPortKey(RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 lazy reachability port");
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                point.x(), point.z());
    }

    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
        private LazyFineDomain {
            // The arrays are cloned so later changes by the caller cannot reach the domain. The
            // three arrays run in parallel by index and must be non-empty.
            pointKeys = pointKeys.clone();
            surfaceYs = surfaceYs.clone();
            ownerIndexes = ownerIndexes.clone();
            if (pointKeys.length == 0
                    || pointKeys.length != surfaceYs.length
                    || pointKeys.length != ownerIndexes.length) {
                throw new IllegalArgumentException("invalid C3 lazy compact domain");
            }
        }
    }

    private static long lazyReachabilityCutModeledBytes(int pointCount) {
        if (pointCount <= 0) {
            throw new IllegalArgumentException(
                    "C3 lazy reachability cut needs a positive point count");
        }
        int capacity = 4;
        // Capacity doubles from 4 until it is at least twice the point count. For example, 3
        // points give capacity 8 and 256 + 8 * 24 + 16 = 464 bytes. Capacity never passes 1 << 30,
        // so the int cannot overflow. Any count that would need more returns Long.MAX_VALUE.
        while (pointCount > capacity / 2) {
            if (capacity > (1 << 29)) {
                return Long.MAX_VALUE;
            }
            capacity *= 2;
        }
        return Math.addExact(
                LAZY_REACHABILITY_CUT_MODELED_ENTRY_BYTES,
                Math.addExact(capacity * LAZY_REACHABILITY_CUT_MODELED_POINT_SLOT_BYTES, LAZY_REACHABILITY_CUT_MODELED_LABEL_BYTES));
    }

    /**
     * Order-sensitive: swapping the two arrays changes the hash in general. The complement flag is
     * mixed in last.
     */
    private static int lazyReachabilityCutHash(long[] first, long[] second, boolean complement) {
        int result = Arrays.hashCode(first);
        result = 31 * result + Arrays.hashCode(second);
        return 31 * result + Boolean.hashCode(complement);
    }

    private static boolean isTrader(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        // Any role other than NONE counts as a trader.
        return template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE;
    }

    private static RegionalSettlementPlan.Point gatewayPoint(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        // addExact throws on int overflow instead of wrapping the gateway coordinate.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), template.gateway().relativePoint().x()),
                Math.addExact(anchor.z(), template.gateway().relativePoint().z()));
    }

    private static RegionalSettlementPlan.Point outwardPort(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        RegionalSettlementPlan.Point gateway = gatewayPoint(template, anchor);
        LocalPlaceGateway.Outward outward = template.gateway().outward();
        // The port lies 16 blocks per outward step beyond the gateway. For example, gateway (100,
        // 200) with step (1, 0) gives (116, 200).
        return new RegionalSettlementPlan.Point(
                Math.addExact(gateway.x(), Math.multiplyExact(outward.stepX(), 16)),
                Math.addExact(gateway.z(), Math.multiplyExact(outward.stepZ(), 16)));
    }

    private static long squaredDistance(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        // Differences are taken in long so int coordinates cannot wrap. multiplyExact still throws
        // for differences near 2^32, whose square exceeds the long range.
        long dx = Math.subtractExact((long) first.x(), (long) second.x());
        long dz = Math.subtractExact((long) first.z(), (long) second.z());
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /**
     * Returns the ceiling of the square root, and 0 for 0. For example, 50 gives 8 and 49 gives 7.
     * A result above Integer.MAX_VALUE throws ArithmeticException.
     */
    private static int persistentLazyCeilDistance(long squaredDistance) {
        if (squaredDistance < 0L) {
            throw new IllegalArgumentException("negative C3 persistent lazy squared distance");
        }
        long floor = (long) Math.sqrt(squaredDistance);
        while (Math.multiplyExact(floor, floor) > squaredDistance) {
            floor--;
        }
        // Correct rounding error of the floating-point square root; the upward
        // correction stops at 5656.
        while (floor < 5656L && Math.multiplyExact(floor + 1L, floor + 1L) <= squaredDistance) {
            floor++;
        }
        return Math.toIntExact(Math.multiplyExact(floor, floor) == squaredDistance
                ? floor
                : floor + 1L);
    }

    static C3LocalPlaceCatalog refineAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinaryCatalog) {
        Objects.requireNonNull(grid, "C3 fine replacement source grid");
        Objects.requireNonNull(routingGrid, "C3 fine replacement routing grid");
        Objects.requireNonNull(assets, "C3 fine replacement assets");
        Objects.requireNonNull(ordinaryCatalog, "ordinary C3 local-place catalog");
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitiveAuthority)) {
            throw new IllegalArgumentException("C3 fine replacement requires primitive routing component authority");
        }
        // Both refinement entry points require a 256-block source grid and a 16-block routing
        // grid. The ordinary catalog must come from this same seed, zone and grid.
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinaryCatalog.worldSeed
                || grid.zone() != ordinaryCatalog.zone
                || grid.gridStepBlocks() != 256
                || routingGrid.gridStepBlocks() != 16
                || ordinaryCatalog.sourceGrid == null
                || !ordinaryCatalog.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 fine replacement source differs from its ordinary catalog");
        }
        // The ordinary catalog must not already carry fine authority and must have coarse anchors
        // and usable points.
        if (ordinaryCatalog.fineCandidateAuthority != null
                || ordinaryCatalog.coarseAnchors.isEmpty()
                || ordinaryCatalog.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 fine replacement requires an ordinary production catalog");
        }
        if (!ordinaryCatalog.exactSurfacePreflight
                || !primitiveAuthority.hasExactLocalEnvelopeSurfacePreflightAuthority()
                || !primitiveAuthority.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException(
                    "C3 fine replacement requires exact local-placement unary authority");
        }
        // The outer finally releases the certified site-component workspace on every exit,
        // including the validation and refinement failures below.
        try {
            try {
                assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
            } catch (IllegalStateException drift) {
                throw new IllegalArgumentException(
                        "C3 fine replacement assets differ from the ordinary catalog", drift);
            }
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants =
                    new ArrayList<>(15);
            ArrayList<List<CoarseStencil>> scheduledStencils = new ArrayList<>(15);
            // No authored variants are loaded at the start. Each ordinal begins with only its
            // primary template.
            boolean[] authoredVariantsLoaded = new boolean[15];
            for (int ordinal = 0; ordinal < 15; ordinal++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate primary = C3LocalPlaceTemplatePlanner.plan(
                        worldSeed,
                        grid.zone(),
                        ordinal,
                        C3RegionalRoleSchedule.role(ordinal),
                        assets);
                // Every planned template must carry the ordinary catalog's asset hash. This is why
                // the first selected template's hash can stand for the catalog.
                if (!primary.assetCatalogHash().equals(ordinaryCatalog.assetCatalogHash)) {
                    throw new IllegalArgumentException(
                            "C3 fine replacement assets differ from the ordinary catalog");
                }
                scheduledVariants.add(List.of(primary));
                // With the grid step fixed at 256 above, the stencil step is always 64.
                scheduledStencils.add(List.of(coarseSupportStencil(primary.envelope(),
                        Math.min(64, grid.gridStepBlocks()))));
            }
            ExactTraderSurfaceMask exactSurfaceMask = new ExactTraderSurfaceMask(primitiveAuthority);
            ExactLocalPlacementUnaryMask exactUnaryMask = new ExactLocalPlacementUnaryMask(primitiveAuthority);
            // Refinement runs with a coarse step of 64 and a fine step of the routing grid's 16.
            FineRefinementAttempt refined = refineMinimumPrefixAtSixteenBlocks(
                    worldSeed,
                    grid,
                    routingGrid,
                    assets,
                    scheduledVariants,
                    scheduledStencils,
                    authoredVariantsLoaded,
                    Math.min(64, grid.gridStepBlocks()),
                    routingGrid.gridStepBlocks(),
                    exactSurfaceMask,
                    exactUnaryMask,
                    true);
            // A failed attempt surfaces as IllegalStateException with the zone-specific failure
            // detail.
            if (refined.result() == null) {
                throw new IllegalStateException(refined.failure().detail(grid.zone()));
            }
            FineBroadResult result = refined.result();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = result.selected().stream()
                    .map(BroadPlacement::template)
                    .toList();
            List<RegionalSettlementPlan.Point> anchors = result.selected().stream()
                    .map(BroadPlacement::anchor)
                    .toList();
            List<DynamicRegionalPlanner.UsableCell> coverageCells = result.authority().coverageCells();
            return new C3LocalPlaceCatalog(
                    worldSeed,
                    grid.zone(),
                    templates.getFirst().assetCatalogHash(),
                    templates,
                    anchors,
                    coverageCells.stream()
                            .map(DynamicRegionalPlanner.UsableCell::point)
                            .collect(Collectors.toUnmodifiableSet()),
                    result.authority(),
                    result.unaryReceipts(),
                    true,
                    grid);
        } finally {
            primitiveAuthority.releaseCertifiedSiteComponentWorkspace();
        }
    }

    static C3LocalPlaceCatalog refineLazyAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinaryCatalog) {
        Objects.requireNonNull(grid, "C3 lazy replacement source grid");
        Objects.requireNonNull(routingGrid, "C3 lazy replacement routing grid");
        Objects.requireNonNull(assets, "C3 lazy replacement assets");
        Objects.requireNonNull(ordinaryCatalog, "ordinary C3 lazy replacement catalog");
        // Unlike the non-lazy path, an adapter IllegalStateException propagates here untranslated.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitive)
                || !primitive.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException(
                    "C3 lazy replacement requires exact unary routing authority");
        }
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinaryCatalog.worldSeed
                || grid.zone() != ordinaryCatalog.zone
                || grid.gridStepBlocks() != 256
                || routingGrid.gridStepBlocks() != 16
                || ordinaryCatalog.sourceGrid == null
                || !ordinaryCatalog.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 lazy replacement source differs from its ordinary catalog");
        }
        if (ordinaryCatalog.fineCandidateAuthority != null
                || ordinaryCatalog.coarseAnchors.isEmpty()
                || ordinaryCatalog.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 lazy replacement requires an ordinary production catalog");
        }
        ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                new ArrayList<>(15);
        ArrayList<CoarseStencil> stencils = new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = C3LocalPlaceTemplatePlanner.plan(
                    worldSeed,
                    grid.zone(),
                    ordinal,
                    C3RegionalRoleSchedule.role(ordinal),
                    assets);
            if (!template.assetCatalogHash().equals(ordinaryCatalog.assetCatalogHash)) {
                throw new IllegalArgumentException("C3 lazy replacement assets differ from the ordinary catalog");
            }
            templates.add(template);
            // Stencils are sampled at the 16-block routing step here, while the non-lazy path uses
            // min(64, 256) = 64.
            stencils.add(coarseSupportStencil(template.envelope(), routingGrid.gridStepBlocks()));
        }
        LazyFineSearchAuthority searchAuthority = new LazyFineSearchAuthority(
                grid,
                routingGrid,
                primitive,
                templates,
                stencils,
                ordinaryCatalog.coarseAnchors);
        LazyC3CandidateSearch<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> search =
                new LazyC3CandidateSearch<>(
                        ordinaryCatalog.assetCatalogHash
                                + ":"
                                + worldSeed
                                + ":"
                                + grid.zone().serializedName(),
                        grid.cells().size(),
                        15,
                        MAXIMUM_LAZY_FINE_STATES,
                        MAXIMUM_LAZY_FINE_EXACT_CALLS,
                        LAZY_FINE_EXACT_CACHE_CAPACITY,
                        searchAuthority);
        LazyC3CandidateSearch.SearchResult<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> witness =
                search.search(7);
        // The compact domain is built from the owners activated during the search.
        LazyFineDomain compact = lazyFineDomain(grid, routingGrid, search.activatedOwnerIndexes());
        // One work budget is shared by every ordinal's support scan and is then handed to the
        // candidate authority.
        FineSupportWorkBudget supportWork = new FineSupportWorkBudget(MAXIMUM_FINE_SUPPORT_WORK);
        BitSet[] supported = new BitSet[templates.size()];
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            BitSet partition = new BitSet(compact.pointKeys().length);
            CoarseStencil stencil = stencils.get(ordinal);
            for (int candidate = 0; candidate < compact.pointKeys().length; candidate++) {
                long key = compact.pointKeys()[candidate];
                // Support is tested with an empty exclusion set, so anchors of other ordinals do
                // not block a candidate.
                if (supports(keyX(key), keyZ(key), stencil, Set.of(), routingGrid, supportWork)) {
                    partition.set(candidate);
                }
            }
            // Every ordinal needs at least one supported compact point, optional ones included, so
            // the fallback below has something to pick.
            if (partition.isEmpty()) {
                throw new IllegalStateException("C3_LAZY_FINE_REQUIRED_SUPPORT_EMPTY:ordinal=" + ordinal);
            }
            supported[ordinal] = partition;
        }
        int[] witnessIds = witness.candidateIds();
        ArrayList<RegionalSettlementPlan.Point> anchors = new ArrayList<>(templates.size());
        for (int ordinal = 0; ordinal < witnessIds.length; ordinal++) {
            RegionalSettlementPlan.Point anchor = searchAuthority.point(witnessIds[ordinal]);
            int candidate = indexOfPointKey(
                    compact.pointKeys(),
                    pointKey(anchor.x(), anchor.z()));
            // A witness anchor must be a point of the compact domain and supported for its own
            // ordinal, otherwise the catalog is rejected.
            if (candidate < 0 || !supported[ordinal].get(candidate)) {
                throw new IllegalStateException(
                        "C3 lazy witness escaped its compact support authority");
            }
            anchors.add(anchor);
        }
        // Ordinals after the witnesses keep the ordinary catalog's coarse anchor when the compact
        // domain supports it there.
        for (int ordinal = witnessIds.length; ordinal < templates.size(); ordinal++) {
            RegionalSettlementPlan.Point preferred = ordinaryCatalog.coarseAnchors.get(ordinal);
            int candidate = indexOfPointKey(
                    compact.pointKeys(),
                    pointKey(preferred.x(), preferred.z()));
            if (candidate < 0 || !supported[ordinal].get(candidate)) {
                // Select the first supported point in the compact, canonical
                // domain rather than admitting an unsupported map coordinate.
                candidate = supported[ordinal].nextSetBit(0);
                if (candidate < 0) {
                    throw new IllegalStateException(
                            "C3 lazy optional ordinal lost its compact support: " + ordinal);
                }
                long key = compact.pointKeys()[candidate];
                preferred = new RegionalSettlementPlan.Point(keyX(key), keyZ(key));
            }
            anchors.add(preferred);
        }
        FineCandidateAuthority authority = new FineCandidateAuthority(
                grid,
                grid.cells(),
                compact.pointKeys(),
                compact.surfaceYs(),
                compact.ownerIndexes(),
                supported,
                supportWork);
        // subList throws if the search returned fewer than seven receipts.
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts =
                List.copyOf(witness.receipts().subList(0, 7));
        return new C3LocalPlaceCatalog(
                worldSeed,
                grid.zone(),
                ordinaryCatalog.assetCatalogHash,
                templates,
                anchors,
                grid.cells().stream()
                        .map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                authority,
                receipts,
                true,
                grid);
    }

    private static LazyFineDomain lazyFineDomain(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            int[] activatedOwners) {
        BitSet activated = new BitSet(grid.cells().size());
        for (int owner : activatedOwners) {
            // Duplicate owner indexes collapse in the bit set. Indexes outside the grid throw.
            if (owner < 0 || owner >= grid.cells().size()) {
                throw new IllegalArgumentException("C3 lazy activated owner escaped its grid");
            }
            activated.set(owner);
        }
        LongArrayList keys = new LongArrayList();
        IntArrayList ys = new IntArrayList();
        IntArrayList owners = new IntArrayList();
        for (int owner = 0; owner < grid.cells().size(); owner++) {
            DynamicRegionalPlanner.UsableCell cell = grid.cells().get(owner);
            keys.add(pointKey(cell.point().x(), cell.point().z()));
            ys.add(cell.surfaceY());
            owners.add(owner);
            if (!activated.get(owner)) {
                continue;
            }
            // Only activated owners are expanded, into children 1 to 255. A child whose sampled
            // surface is Long.MIN_VALUE is skipped. Every cell's own point is added above,
            // activated or not.
            for (int child = 1; child < 256; child++) {
                RegionalSettlementPlan.Point point = lazyFinePoint(grid, owner, child);
                long surfaceY = routingGrid.sampleSurfaceY(point.x(), point.z());
                if (surfaceY != Long.MIN_VALUE) {
                    keys.add(pointKey(point.x(), point.z()));
                    // toIntExact throws if a sampled surface Y does not fit in an int.
                    ys.add(Math.toIntExact(surfaceY));
                    owners.add(owner);
                }
            }
        }
        // Sorts an index permutation rather than the keys, so the key, Y and owner lists stay
        // aligned after reordering.
        int[] order = new int[keys.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        IntArrays.quickSort(order, (left, right) -> comparePointKeys(
                keys.getLong(left),
                keys.getLong(right)));
        long[] canonicalKeys = new long[order.length];
        int[] canonicalYs = new int[order.length];
        int[] canonicalOwners = new int[order.length];
        long previous = 0L;
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            long key = keys.getLong(source);
            // Keys must be strictly increasing after the sort. A fine point that lands on another
            // point throws rather than being merged. The initial value of previous is never
            // compared.
            if (index > 0 && comparePointKeys(previous, key) >= 0) {
                throw new IllegalStateException("C3 lazy compact domain contains duplicate points");
            }
            canonicalKeys[index] = key;
            canonicalYs[index] = ys.getInt(source);
            canonicalOwners[index] = owners.getInt(source);
            previous = key;
        }
        return new LazyFineDomain(canonicalKeys, canonicalYs, canonicalOwners);
    }

    private static RegionalSettlementPlan.Point lazyFinePoint(
            DynamicRegionalPlanner.ZoneGrid grid,
            int owner,
            int child) {
        return lazyFinePoint(grid.cells(), owner, child);
    }

    /**
     * Materializes one fine C3 point without the complete grid page.  Child zero is the owner center;
     * the remaining indexes name the 16-block offsets of a 16x16 lattice around the center, skipping
     * the lattice cell that coincides with the center itself.
     */
    private static RegionalSettlementPlan.Point lazyFinePoint(
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            int owner,
            int child
    ) {
        Objects.requireNonNull(ownerCells, "C3 lazy fine owner cells");
        if (owner < 0 || owner >= ownerCells.size() || child < 0 || child >= 256) {
            throw new IllegalArgumentException("invalid C3 lazy fine candidate");
        }
        RegionalSettlementPlan.Point center = ownerCells.get(owner).point();
        if (child == 0) {
            return center;
        }
        int index = child - 1;
        // Lattice cell 136 (row 8, column 8) has offset (0, 0) and would repeat the center, so
        // indexes from 136 on shift up by one. For example, child 1 maps to (-128, -128), child
        // 137 to (0, 16) and child 255 to (112, 112). The center plus 255 lattice points use up
        // child ids 0 to 255.
        int unitIndex = index < 136 ? index : index + 1;
        int xOffset = -128 + (unitIndex >>> 4) * 16;
        int zOffset = -128 + (unitIndex & 0xF) * 16;
        return new RegionalSettlementPlan.Point(
                Math.addExact(center.x(), xOffset),
                Math.addExact(center.z(), zOffset));
    }

    /** Bridges the generic lazy selector to the existing exact C3 geometry primitive. */
    private static final class LazyFineSearchAuthority
            implements LazyC3CandidateSearch.Authority<
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final PrimitiveRoutingComponentAuthority primitive;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
        private final List<CoarseStencil> stencils;
        private final int[] expansionOrder;
        private final Long2ByteOpenHashMap[] supported;

        private LazyFineSearchAuthority(
                DynamicRegionalPlanner.ZoneGrid grid,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                PrimitiveRoutingComponentAuthority primitive,
                List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
                List<CoarseStencil> stencils,
                List<RegionalSettlementPlan.Point> priorAnchors
        ) {
            this.grid = Objects.requireNonNull(grid, "C3 lazy search grid");
            this.routingGrid = Objects.requireNonNull(routingGrid, "C3 lazy search routing grid");
            this.primitive = Objects.requireNonNull(primitive, "C3 lazy search exact authority");
            this.templates = List.copyOf(templates);
            this.stencils = List.copyOf(stencils);
            // The full schedule is 15 templates, with one stencil per template at the same
            // ordinal.
            if (this.templates.size() != 15 || this.stencils.size() != this.templates.size()) {
                throw new IllegalArgumentException("C3 lazy search needs the complete role schedule");
            }
            for (int ordinal = 0; ordinal < this.templates.size(); ordinal++) {
                try {
                    // Every envelope is measured once up front, so a bad template fails here with
                    // its ordinal instead of later during the search.
                    LocalEnvelopeCertificate.measureGeometry(this.templates.get(ordinal).envelope(), 0);
                } catch (IllegalArgumentException invalidEnvelope) {
                    throw new IllegalStateException(
                            "C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal=" + ordinal,
                            invalidEnvelope);
                }
            }
            supported = new Long2ByteOpenHashMap[this.templates.size()];
            for (int ordinal = 0; ordinal < supported.length; ordinal++) {
                supported[ordinal] = new Long2ByteOpenHashMap();
                // -1 marks a candidate that has not been evaluated yet. The cache only ever stores
                // 0 or 1.
                supported[ordinal].defaultReturnValue((byte) -1);
            }
            HashMap<RegionalSettlementPlan.Point, Integer> ownerByPoint = new HashMap<>();
            for (int owner = 0; owner < grid.cells().size(); owner++) {
                // If two cells share a point, the later owner index wins the entry.
                ownerByPoint.put(grid.cells().get(owner).point(), owner);
            }
            IntArrayList order = new IntArrayList(grid.cells().size());
            BitSet seen = new BitSet(grid.cells().size());
            // Owners of earlier anchors come first, in anchor order. Anchors that match no cell,
            // and repeated owners, are dropped. The remaining owners follow in ascending index, so
            // the result is always a permutation of all owners.
            for (RegionalSettlementPlan.Point anchor : priorAnchors) {
                Integer owner = ownerByPoint.get(anchor);
                if (owner != null && !seen.get(owner)) {
                    seen.set(owner);
                    order.add(owner.intValue());
                }
            }
            for (int owner = 0; owner < grid.cells().size(); owner++) {
                if (!seen.get(owner)) {
                    order.add(owner);
                }
            }
            expansionOrder = order.toIntArray();
        }

        @Override
        public int[] ownerOrder(int ordinal, int[] selected, int selectedDepth) {
            int[] allOwners = new int[grid.cells().size()];
            for (int owner = 0; owner < allOwners.length; owner++) {
                allOwners[owner] = owner;
            }
            return rankedOwners(ordinal, selected, selectedDepth, allOwners);
        }

        @Override
        public int[] activatedOwnerOrder(int ordinal, int[] selected, int selectedDepth,
                                         int[] activatedOwners) {
            return rankedOwners(ordinal, selected, selectedDepth, activatedOwners);
        }

        private int[] rankedOwners(int ordinal, int[] selected, int selectedDepth,
                                   int[] offeredOwners) {
            // selectedDepth must equal ordinal: the prefix holds exactly the templates before this
            // ordinal.
            if (ordinal < 0 || ordinal >= templates.size()
                    || selected == null || selectedDepth != ordinal || offeredOwners == null) {
                throw new IllegalArgumentException("C3 lazy owner order escaped its ordinal prefix");
            }
            RegionalSettlementPlan.Point target = target(selected, selectedDepth);
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            int count = offeredOwners.length;
            int[] order = new int[count];
            long[] targetDistance = new long[count];
            long[] nearestDistance = new long[count];
            long[] stableTie = new long[count];
            for (int index = 0; index < count; index++) {
                int owner = offeredOwners[index];
                if (owner < 0 || owner >= grid.cells().size()) {
                    throw new IllegalArgumentException("C3 lazy owner order escaped its source grid");
                }
                order[index] = index;
                RegionalSettlementPlan.Point point = grid.cells().get(owner).point();
                targetDistance[index] = squaredDistance(point, target);
                // At depth zero nothing is placed, so every candidate keeps Long.MAX_VALUE and the
                // second key never separates them.
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    nearest = Math.min(nearest,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                nearestDistance[index] = nearest;
                stableTie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal);
            }
            // Uses the same keys as the fine child order, but the last fallback is the owner index
            // rather than the slot. The order therefore does not depend on how the caller arranged
            // offeredOwners.
            IntArrays.quickSort(order, (left, right) -> {
                int compared = Long.compare(targetDistance[left], targetDistance[right]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(nearestDistance[right], nearestDistance[left]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(stableTie[right], stableTie[left]);
                return compared != 0 ? compared : Integer.compare(offeredOwners[left], offeredOwners[right]);
            });
            int[] ranked = new int[count];
            for (int index = 0; index < count; index++) {
                ranked[index] = offeredOwners[order[index]];
            }
            return ranked;
        }

        @Override
        public int[] expansionOwnerOrder(int targetCount) {
            if (targetCount < 1 || targetCount > templates.size()) {
                throw new IllegalArgumentException("C3 lazy expansion target escaped its schedule");
            }
            // A copy is returned so callers cannot reorder the shared expansion order.
            return expansionOrder.clone();
        }

        @Override
        public int initialOwnerPageCount(int targetCount) {
            // Never asks for more pages than there are owners.
            return Math.min(targetCount, expansionOrder.length);
        }

        @Override
        public boolean finePagesBeforeCoarseCenters() {
            return true;
        }

        @Override
        public boolean upstreamCoarsePhaseComplete() {
            return true;
        }

        @Override
        public int[] fineChildOrder(int owner, int ordinal, int[] selected, int selectedDepth) {
            if (owner < 0 || owner >= grid.cells().size()
                    || ordinal < 0 || ordinal >= templates.size()
                    || selected == null || selectedDepth != ordinal) {
                throw new IllegalArgumentException("C3 lazy child order escaped its prefix authority");
            }
            RegionalSettlementPlan.Point target = target(selected, selectedDepth);
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            // Only the 255 lattice children are ranked here. Child zero, the owner center, never
            // appears in this order.
            int[] order = new int[255];
            long[] targetDistance = new long[order.length];
            long[] nearestDistance = new long[order.length];
            long[] stableTie = new long[order.length];
            for (int index = 0; index < order.length; index++) {
                int child = index + 1;
                order[index] = index;
                RegionalSettlementPlan.Point point = lazyFinePoint(grid, owner, child);
                targetDistance[index] = squaredDistance(point, target);
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    nearest = Math.min(nearest,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                nearestDistance[index] = nearest;
                stableTie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal);
            }
            // Ranking keys, in order: nearest to the target first, then farthest from the nearest
            // placed envelope, then the larger tie value, then the lower child id. This gives a
            // total order, so equal inputs always rank the same way.
            IntArrays.quickSort(order, (left, right) -> {
                int compared = Long.compare(targetDistance[left], targetDistance[right]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(nearestDistance[right], nearestDistance[left]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(stableTie[right], stableTie[left]);
                return compared != 0 ? compared : Integer.compare(left, right);
            });
            int[] ranked = new int[order.length];
            for (int index = 0; index < order.length; index++) {
                // Converts the sort slot back to a child id, undoing the child = index + 1 used
                // when filling the arrays.
                ranked[index] = order[index] + 1;
            }
            return ranked;
        }

        @Override
        public boolean cheapSupported(int ordinal, int candidateId) {
            // An ordinal outside the schedule counts as unsupported instead of throwing.
            if (ordinal < 0 || ordinal >= templates.size()) {
                return false;
            }
            Long2ByteOpenHashMap cache = supported[ordinal];
            byte cached = cache.get(candidateId);
            if (cached >= 0) {
                return cached == 1;
            }
            RegionalSettlementPlan.Point point = point(candidateId);
            // The result depends only on the candidate and the ordinal's stencil, not on the
            // selected prefix. That is why it can be cached for each ordinal across the whole
            // search.
            boolean result = supports(point.x(), point.z(), stencils.get(ordinal), Set.of(), routingGrid);
            cache.put(candidateId, result ? (byte) 1 : (byte) 0);
            return result;
        }

        @Override
        public boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth) {
            if (!cheapSupported(ordinal, candidateId) || selected == null || selectedDepth != ordinal) {
                return false;
            }
            RegionalSettlementPlan.Point anchor = point(candidateId);
            LocalPlaceEnvelope.PlacedEnvelope proposed = templates.get(ordinal).envelope()
                    .at(anchor.x(), anchor.z());
            // Each earlier selection is placed with the template of its own ordinal. The proposal
            // needs a minimum gap of 96 from every one of them.
            for (int previous = 0; previous < selectedDepth; previous++) {
                RegionalSettlementPlan.Point existingAnchor = point(selected[previous]);
                LocalPlaceEnvelope.PlacedEnvelope existing = templates.get(previous).envelope()
                        .at(existingAnchor.x(), existingAnchor.z());
                if (!proposed.hasMinimumGap(existing, 96)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int terminalConflictDepth(int[] complete, int targetCount) {
            if (complete == null || targetCount < 1 || targetCount > templates.size()
                    || complete.length < targetCount) {
                throw new IllegalArgumentException("C3 lazy terminal escaped its complete proposal");
            }
            // After validating the arguments, this never reports a terminal conflict.
            return -1;
        }

        @Override
        public long revision() {
            return primitive.exactLocalPlacementUnaryAuthorityRevision();
        }

        @Override
        public LazyC3CandidateSearch.ExactDecision<
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(
                int ordinal,
                int candidateId,
                int[] complete,
                int targetCount
        ) {
            RegionalSettlementPlan.Point anchor = point(candidateId);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = templates.get(ordinal);
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result =
                    Objects.requireNonNull(primitive.exactLocalPlacementUnaryPreflight(
                            grid.zone(), ordinal, template.evidence(), template.envelope(),
                            template.gateway(), anchor), "C3 lazy exact unary result");
            // The revision is read after the preflight, so a result computed under an older
            // routing revision fails this check instead of being accepted.
            long currentRevision = revision();
            if (!result.matches(grid.zone(), ordinal, template.evidence().templateHash(), anchor)
                    || result.routingAuthorityRevision() != currentRevision) {
                throw new IllegalStateException(
                        "C3 lazy exact unary result escaped its request revision");
            }
            return result.accepted()
                    ? LazyC3CandidateSearch.ExactDecision.accept(currentRevision, result)
                    : LazyC3CandidateSearch.ExactDecision.reject(currentRevision, result.failure());
        }

        private int owner(int candidateId) {
            int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
            if (owner < 0 || owner >= grid.cells().size()) {
                throw new IllegalArgumentException("C3 lazy candidate escaped its owner grid");
            }
            return owner;
        }

        private RegionalSettlementPlan.Point point(int candidateId) {
            return lazyFinePoint(grid, owner(candidateId), LazyC3CandidateSearch.childIndex(candidateId));
        }

        /**
         * With nothing placed, the target is the preferred capital. Otherwise it is the cell
         * farthest from every placed envelope, with ties going to the lower x and then the lower
         * z. getFirst throws if the grid has no cells.
         */
        private RegionalSettlementPlan.Point target(int[] selected, int selectedDepth) {
            if (selectedDepth == 0) {
                return grid.preferredCapital();
            }
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            RegionalSettlementPlan.Point best = grid.cells().getFirst().point();
            // Starting below any real squared distance means the first cell always replaces the
            // initial pick.
            long bestDistance = -1L;
            for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
                RegionalSettlementPlan.Point point = cell.point();
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    nearest = Math.min(nearest,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                if (nearest > bestDistance || nearest == bestDistance
                        && (point.x() < best.x()
                        || point.x() == best.x() && point.z() < best.z())) {
                    best = point;
                    bestDistance = nearest;
                }
            }
            return best;
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] selected, int selectedDepth) {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedDepth];
            for (int ordinal = 0; ordinal < selectedDepth; ordinal++) {
                RegionalSettlementPlan.Point anchor = point(selected[ordinal]);
                result[ordinal] = templates.get(ordinal).envelope().at(anchor.x(), anchor.z());
            }
            return result;
        }

        private static long squaredDistance(
                RegionalSettlementPlan.Point left,
                RegionalSettlementPlan.Point right
        ) {
            // Widening to long before subtracting, and using exact arithmetic, makes overflow
            // throw ArithmeticException instead of wrapping.
            long dx = Math.subtractExact((long) left.x(), right.x());
            long dz = Math.subtractExact((long) left.z(), right.z());
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

        /**
         * Integer ceiling of the square root. For example, 49 gives 7 and 50 gives 8. The two
         * loops correct rounding in the double square root, and the upward correction stops at a
         * floor of 5656.
         */
        private static int lazyCeilDistance(long squaredDistance) {
            if (squaredDistance < 0L) {
                throw new IllegalArgumentException("negative C3 lazy squared distance");
            }
            long floor = (long) Math.sqrt((double) squaredDistance);
            while (Math.multiplyExact(floor, floor) > squaredDistance) {
                floor--;
            }
            while (floor < 5_656L && Math.multiplyExact(floor + 1L, floor + 1L) <= squaredDistance) {
                floor++;
            }
            return Math.toIntExact(Math.multiplyExact(floor, floor) == squaredDistance
                    ? floor : floor + 1L);
        }
    }

    /**
     * Returns true when selected is empty or holds no trader templates. Otherwise it returns false
     * at the first trader template whose scheduled stencil has no exact surface survivor.
     */
    private static boolean allSelectedTraderPartitionsHaveSurfaceSurvivor(
            List<BroadPlacement> selected,
            List<DynamicRegionalPlanner.UsableCell> candidates,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        Objects.requireNonNull(selected, "selected C3 broad placements");
        Objects.requireNonNull(candidates, "selected C3 component candidates");
        Objects.requireNonNull(scheduledVariants, "scheduled C3 variants");
        Objects.requireNonNull(scheduledStencils, "scheduled C3 stencils");
        Objects.requireNonNull(dryPoints, "selected C3 dry points");
        Objects.requireNonNull(exactSurfaceMask, "exact trader-surface mask");
        for (BroadPlacement placement : selected) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = placement.template();
            if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                continue;
            }
            int ordinal = template.identity().ordinal();
            // The variant is found by list equality, so the first equal template in the schedule
            // decides which stencil is used.
            int variant = scheduledVariants.get(ordinal).indexOf(template);
            if (variant < 0) {
                throw new IllegalStateException("selected C3 trader template escaped its scheduled variants");
            }
            if (!exactSurfaceMask.hasSurvivor(template, candidates,
                    scheduledStencils.get(ordinal).get(variant), dryPoints, routingGrid)) {
                return false;
            }
        }
        return true;
    }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    private record FineSelectionAttempt(
            FineBroadResult result,
            C3LocalPlaceCatalog.FineFailureEvidence failure
    ) {
        private FineSelectionAttempt {
            // Exactly one of result and failure must be set: both null or both present is
            // rejected.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    /**
     * Tries the fine refinement at 16-block spacing and returns exactly one of a result or a
     * failure. A routing grid without primitive component authority, a null unary mask, or a
     * missing unary preflight authority yields AUTHORITY_MISSING rather than an exception. A
     * parent grid that is not 256 blocks or has too many parents throws.
     */
    private static FineRefinementAttempt refineMinimumPrefixAtSixteenBlocks(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<C3LocalPlaceCatalog.CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            C3LocalPlaceCatalog.ExactTraderSurfaceMask exactSurfaceMask,
            C3LocalPlaceCatalog.ExactLocalPlacementUnaryMask exactUnaryMask,
            boolean extendMaximum
    ) {
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitiveAuthority)) {
            return new FineRefinementAttempt(
                    null,
                    new C3LocalPlaceCatalog.FineFailureEvidence(
                            C3LocalPlaceCatalog.FineFailureStage.AUTHORITY_MISSING,
                            -1,
                            -1,
                            0,
                            0,
                            -1,
                            -1,
                            0L,
                            0L,
                            0L,
                            null
                    )
            );
        } else if (exactUnaryMask == null
                || !primitiveAuthority.hasExactLocalPlacementUnaryPreflightAuthority()) {
            return new FineRefinementAttempt(
                    null,
                    new C3LocalPlaceCatalog.FineFailureEvidence(
                            C3LocalPlaceCatalog.FineFailureStage.AUTHORITY_MISSING,
                            -1,
                            -1,
                            0,
                            0,
                            -1,
                            -1,
                            0L,
                            0L,
                            0L,
                            null
                    )
            );
        } else {
            if (grid.gridStepBlocks() != 256) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_REFINEMENT_REQUIRES_256_GRID:step=" + grid.gridStepBlocks()
                );
            }

            // 5025 parents times 256 points per parent gives 1,286,400, the same candidate bound
            // enforced during enumeration.
            if (grid.cells().size() > MAXIMUM_PRODUCTION_ANALYTICAL_CELLS) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents=" + grid.cells().size()
                                + ";bound=" + MAXIMUM_PRODUCTION_ANALYTICAL_CELLS
                );
            }

            // Stencils for every ordinal are rebuilt from template envelopes before authored
            // variants load in SUPPORT_REQUIRED mode. The probes and port offsets below are then
            // built from the lists as they stand after loading.
            for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
                scheduledStencils.set(
                        ordinal,
                        scheduledVariants.get(ordinal).stream()
                                .map(template -> coarseSupportStencil(template.envelope(), stencilStep))
                                .toList()
                );
                loadAuthoredVariants(worldSeed, grid.zone(), ordinal, assets, scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                        BroadStencilMode.SUPPORT_REQUIRED);
            }
            // A probe's gateway signature is its index in this array, so the array must be built
            // before the probes. fineHamletProbes throws if a variant's offset is missing from it.
            long[] gatewayPortOffsets = fineGatewayPortOffsets(scheduledVariants, routingStep);
            List<C3LocalPlaceCatalog.FineHamletProbe> hamletProbes = fineHamletProbes(scheduledVariants, scheduledStencils, gatewayPortOffsets, routingStep);
            // Both budgets are shared by enumeration, witness retention and selection for every
            // component, so work spent on early components reduces what later ones can use.
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork = new C3LocalPlaceCatalog.FineSupportWorkBudget(MAXIMUM_FINE_SUPPORT_WORK);
            C3LocalPlaceCatalog.FineRouteComponentWorkBudget componentWork = new C3LocalPlaceCatalog.FineRouteComponentWorkBudget(MAXIMUM_FINE_ROUTE_COMPONENT_WORK);
            C3LocalPlaceCatalog.FineRawDomain raw = enumerateFineAnchors(grid, routingGrid, hamletProbes, gatewayPortOffsets.length, supportWork);
            // Fewer than 7 raw anchors cannot pass the coverage check (also 7 cells), so the proof
            // request is skipped.
            if (raw.pointKeys().length < 7) {
                return new FineRefinementAttempt(
                        null,
                        new C3LocalPlaceCatalog.FineFailureEvidence(
                                C3LocalPlaceCatalog.FineFailureStage.RAW_DOMAIN_INSUFFICIENT,
                                -1,
                                -1,
                                raw.pointKeys().length,
                                0,
                                -1,
                                -1,
                                0L,
                                0L,
                                0L,
                                null
                        )
                );
            } else {
                long[] proofKeys = fineProofKeys(raw, grid.cells());
                RegionalGridRoutePlanner.CertifiedSiteComponents certified
                        = primitiveAuthority.certifiedSiteComponents(
                        proofKeys,
                        10,
                        proofKeys.length
                );
                if (certified == null) {
                    return new FineRefinementAttempt(
                            null,
                            new C3LocalPlaceCatalog.FineFailureEvidence(
                                    C3LocalPlaceCatalog.FineFailureStage.COMPONENT_PROOF_MISSING,
                                    -1,
                                    -1,
                                    raw.pointKeys().length,
                                    0,
                                    -1,
                                    -1,
                                    0L,
                                    0L,
                                    0L,
                                    null
                            )
                    );
                } else {
                    requireCompleteFineProof(proofKeys, certified);
                    // raw is replaced: Hamlet witnesses are narrowed to candidates whose gateway
                    // translation stays in the same positive certified component.
                    raw = retainFineHamletGatewayWitnesses(raw, gatewayPortOffsets, certified, primitiveAuthority, componentWork);
                    List<C3LocalPlaceCatalog.FineComponent> components
                            = orderedFineComponents(raw, grid.cells(), grid.preferredCapital(), certified);
                    C3LocalPlaceCatalog.FineFailureAccumulator failures = new C3LocalPlaceCatalog.FineFailureAccumulator();

                    // Components are tried in the order orderedFineComponents gives. The first
                    // successful selection wins, and later components are never examined.
                    for (int componentRank = 0; componentRank < components.size(); componentRank++) {
                        C3LocalPlaceCatalog.FineComponent component = components.get(componentRank);
                        C3LocalPlaceCatalog.FineComponentDomain domain
                                = C3LocalPlaceCatalog.FineComponentDomain.create(
                                raw,
                                component.rawIndexes(),
                                grid.cells()
                        );
                        if (domain.coverageCells().size() < 7) {
                            failures.record(new C3LocalPlaceCatalog.FineFailureEvidence(
                                    C3LocalPlaceCatalog.FineFailureStage.COVERAGE_INSUFFICIENT,
                                    componentRank,
                                    component.componentId(),
                                    domain.pointKeys().length,
                                    domain.coverageCells().size(),
                                    -1,
                                    -1,
                                    0L,
                                    0L,
                                    0L,
                                    null
                            ));
                        } else {
                            C3LocalPlaceCatalog.FineSelectionAttempt attempt = selectFineBroadPlacements(
                                    grid,
                                    routingGrid,
                                    primitiveAuthority,
                                    scheduledVariants,
                                    scheduledStencils,
                                    componentRank,
                                    component,
                                    domain,
                                    gatewayPortOffsets,
                                    supportWork,
                                    componentWork,
                                    exactSurfaceMask,
                                    exactUnaryMask,
                                    extendMaximum
                            );
                            if (attempt.result() != null) {
                                return new FineRefinementAttempt(attempt.result(), null);
                            }

                            failures.record(attempt.failure());
                        }
                    }

                    // Failures are empty only when there were no components at all; that case is
                    // reported as COVERAGE_INSUFFICIENT with rank and id -1.
                    if (!failures.isEmpty()) {
                        return new FineRefinementAttempt(null, failures.primaryEvidence());
                    } else {
                        return new FineRefinementAttempt(
                                null,
                                new C3LocalPlaceCatalog.FineFailureEvidence(
                                        C3LocalPlaceCatalog.FineFailureStage.COVERAGE_INSUFFICIENT,
                                        -1,
                                        -1,
                                        raw.pointKeys().length,
                                        0,
                                        -1,
                                        -1,
                                        0L,
                                        0L,
                                        0L,
                                        null
                                )
                        );
                    }
                }
            }
        }
    }

    /**
     * Convenience overload that starts a fresh 50,000,000-unit support budget.
     */
    static C3LocalPlaceCatalog.FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<CoarseStencil> hamletStencils
    ) {
        return enumerateFineAnchors(grid, routingGrid, hamletStencils, new C3LocalPlaceCatalog.FineSupportWorkBudget(50_000_000L));
    }

    static C3LocalPlaceCatalog.FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<CoarseStencil> hamletStencils,
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork
    ) {
        // A null list becomes empty, which the precondition in the core overload then rejects
        // because no probes exist.
        hamletStencils = hamletStencils == null ? List.of() : List.copyOf(hamletStencils);
        ArrayList<C3LocalPlaceCatalog.FineHamletProbe> probes = new ArrayList<>(hamletStencils.size());
        for (CoarseStencil stencil : hamletStencils) {
            // Without variant data every stencil shares gateway signature 0, so one signature is
            // declared.
            probes.add(new C3LocalPlaceCatalog.FineHamletProbe(stencil, 0));
        }

        return enumerateFineAnchors(grid, routingGrid, probes, 1, supportWork);
    }

    private static C3LocalPlaceCatalog.FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<C3LocalPlaceCatalog.FineHamletProbe> hamletProbes,
            int gatewaySignatureCount,
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork
    ) {
        Objects.requireNonNull(grid, "C3 fine parent grid");
        Objects.requireNonNull(routingGrid, "C3 fine routing grid");
        Objects.requireNonNull(supportWork, "C3 fine support work budget");
        hamletProbes = hamletProbes == null ? List.of() : List.copyOf(hamletProbes);
        // Preconditions: 256-block parents, a 16-block routing grid, at least one probe, and 1 to
        // 480 signatures, matching the FineHamletProbe range.
        if (grid.gridStepBlocks() != 256
                || routingGrid.gridStepBlocks() != 16
                || hamletProbes.isEmpty()
                || gatewaySignatureCount < 1
                || gatewaySignatureCount > MAXIMUM_FINE_GATEWAY_PORT_SIGNATURES) {
            throw new IllegalArgumentException("invalid C3 fine anchor source");
        }

        if (grid.cells().size() > MAXIMUM_PRODUCTION_ANALYTICAL_CELLS) {
            throw new IllegalStateException(
                    "C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents=" + grid.cells().size()
                            + ";bound=" + MAXIMUM_PRODUCTION_ANALYTICAL_CELLS
            );
        }

        requireFineParentLattice(grid.cells());
        // Upper bound on distinct sampled points, for example 5025 parents give 1,286,400.
        // multiplyExact throws on overflow instead of sizing the set wrongly.
        int maximumGenerated = Math.multiplyExact(grid.cells().size(), 256);
        LongOpenHashSet seen = new LongOpenHashSet(maximumGenerated);
        LongArrayList keys = new LongArrayList();
        IntArrayList surfaceYs = new IntArrayList();
        IntArrayList parentIndexes = new IntArrayList();
        BitSet hamletWitnesses = new BitSet();
        BitSet[] hamletWitnessesBySignature = new BitSet[gatewaySignatureCount];
        for (int signature = 0; signature < gatewaySignatureCount; signature++) {
            hamletWitnessesBySignature[signature] = new BitSet();
        }

        // Per-tile scratch buffers sized for the 16 x 16 points of one parent. They are reused
        // across parents.
        long[] tileKeys = new long[256];
        int[] tileSurfaceYs = new int[256];
        boolean[] tileHamletSupported = new boolean[256];
        // Ceiling division into 64-bit words: 1 signature needs 1 word, 480 need 8.
        int signatureWordCount = Math.floorDiv(gatewaySignatureCount + Long.SIZE - 1, Long.SIZE);
        long[] tileHamletSignatureWords = new long[Math.multiplyExact(256, signatureWordCount)];
        for (int parentIndex = 0; parentIndex < grid.cells().size(); parentIndex++) {
            DynamicRegionalPlanner.UsableCell parent = grid.cells().get(parentIndex);
            int parentX = parent.point().x();
            int parentZ = parent.point().z();
            int tileCandidateCount = 0;
            boolean tileHasHamletWitness = false;
            // Sample the 16x16 lattice of 16-block points covering this parent cell.
            for (int offsetX = -128; offsetX <= 112; offsetX += 16) {
                int worldX = Math.addExact(parentX, offsetX);
                for (int offsetZ = -128; offsetZ <= 112; offsetZ += 16) {
                    int worldZ = Math.addExact(parentZ, offsetZ);
                    long key = pointKey(worldX, worldZ);
                    // The lattice check makes tiles of distinct parents disjoint, so a key repeats
                    // only for duplicate parent points. The repeat is skipped before any budget is
                    // charged.
                    if (!seen.add(key)) {
                        continue;
                    }
                    supportWork.record();
                    long sampledY = routingGrid.sampleSurfaceY(worldX, worldZ);
                    // Long.MIN_VALUE marks a point without a surface. The point is still charged
                    // to the budget and stays in seen.
                    if (sampledY == Long.MIN_VALUE) {
                        continue;
                    }
                    boolean hamletSupported = false;
                    // Each buffered candidate owns signatureWordCount consecutive words in the
                    // flattened signature array.
                    int signatureWordOffset = Math.multiplyExact(tileCandidateCount, signatureWordCount);
                    for (C3LocalPlaceCatalog.FineHamletProbe probe : hamletProbes) {
                        if (supports(worldX, worldZ, probe.stencil(), Set.of(), routingGrid, supportWork)) {
                            hamletSupported = true;
                            int signature = probe.gatewaySignatureIndex();
                            // Signature 70, for example, sets bit 6 of the candidate's word 1.
                            tileHamletSignatureWords[signatureWordOffset + (signature >>> 6)]
                                    |= 1L << (signature & 63);
                        }
                    }
                    tileKeys[tileCandidateCount] = key;
                    // toIntExact throws if a sampled height does not fit in an int.
                    tileSurfaceYs[tileCandidateCount] = Math.toIntExact(sampledY);
                    tileHamletSupported[tileCandidateCount] = hamletSupported;
                    tileCandidateCount++;
                    tileHasHamletWitness |= hamletSupported;
                }
            }

            // Only tiles with at least one Hamlet witness contribute candidates.
            if (!tileHasHamletWitness) {
                continue;
            }
            // Checked in long before appending so the sum cannot overflow. The bound equals 5025 x
            // 256.
            if ((long) keys.size() + tileCandidateCount > MAXIMUM_PRODUCTION_FINE_ANCHORS) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_BOUND_EXCEEDED:candidates="
                                + ((long) keys.size() + tileCandidateCount)
                                + ";bound=" + MAXIMUM_PRODUCTION_FINE_ANCHORS
                );
            }

            // Bit positions use insertion order here and are remapped to canonical order after the
            // sort.
            for (int tileIndex = 0; tileIndex < tileCandidateCount; tileIndex++) {
                int candidateIndex = keys.size();
                keys.add(tileKeys[tileIndex]);
                surfaceYs.add(tileSurfaceYs[tileIndex]);
                parentIndexes.add(parentIndex);
                if (tileHamletSupported[tileIndex]) {
                    hamletWitnesses.set(candidateIndex);
                    int signatureWordOffset = Math.multiplyExact(tileIndex, signatureWordCount);
                    for (int word = 0; word < signatureWordCount; word++) {
                        long signatures = tileHamletSignatureWords[signatureWordOffset + word];
                        // Walks set bits from lowest to highest and clears each one after use.
                        while (signatures != 0L) {
                            int bit = Long.numberOfTrailingZeros(signatures);
                            int signature = (word << 6) + bit;
                            hamletWitnessesBySignature[signature].set(candidateIndex);
                            signatures &= signatures - 1L;
                        }
                    }
                }
            }
            // Signature words are ORed into, so they must be cleared per tile. The other tile
            // buffers are overwritten by index and need no reset.
            Arrays.fill(tileHamletSignatureWords, 0L);
        }

        int[] order = new int[keys.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }

        // Keys are unique because of the seen set, so sorting by comparePointKeys gives one
        // canonical order that does not depend on parent list order.
        IntArrays.quickSort(
                order,
                (left, right) -> comparePointKeys(keys.getLong(left), keys.getLong(right))
        );
        long[] canonicalKeys = new long[order.length];
        int[] canonicalSurfaceYs = new int[order.length];
        int[] canonicalParentIndexes = new int[order.length];
        BitSet canonicalHamletSupported = new BitSet(order.length);
        BitSet[] canonicalHamletBySignature = new BitSet[gatewaySignatureCount];
        for (int signature = 0; signature < gatewaySignatureCount; signature++) {
            canonicalHamletBySignature[signature] = new BitSet();
        }

        // Every parallel array and bitset is permuted with the same order so indexes stay aligned.
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            canonicalKeys[index] = keys.getLong(source);
            canonicalSurfaceYs[index] = surfaceYs.getInt(source);
            canonicalParentIndexes[index] = parentIndexes.getInt(source);
            if (hamletWitnesses.get(source)) {
                canonicalHamletSupported.set(index);
            }
            for (int signature = 0; signature < gatewaySignatureCount; signature++) {
                if (hamletWitnessesBySignature[signature].get(source)) {
                    canonicalHamletBySignature[signature].set(index);
                }
            }
        }
        return new C3LocalPlaceCatalog.FineRawDomain(
                canonicalKeys,
                canonicalSurfaceYs,
                canonicalParentIndexes,
                canonicalHamletSupported,
                canonicalHamletBySignature
        );
    }

    private static List<C3LocalPlaceCatalog.FineHamletProbe> fineHamletProbes(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            long[] gatewayPortOffsets,
            int routingStep
    ) {
        ArrayList<C3LocalPlaceCatalog.FineHamletProbe> probes = new ArrayList<>();
        // Only scheduled ordinals 4 and 5 contribute probes. Stencils are read at the same index
        // as their variants.
        for (int ordinal : List.of(4, 5)) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = scheduledVariants.get(ordinal);
            List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
            for (int variant = 0; variant < variants.size(); variant++) {
                int signature = indexOfPointKey(
                        gatewayPortOffsets,
                        fineGatewayPortOffset(variants.get(variant), routingStep)
                );
                if (signature < 0) {
                    throw new IllegalStateException(
                            "C3 fine Hamlet gateway escaped its signature authority"
                    );
                }
                probes.add(new C3LocalPlaceCatalog.FineHamletProbe(stencils.get(variant), signature));
            }
        }
        return List.copyOf(probes);
    }

    static C3LocalPlaceCatalog.FineRawDomain retainFineHamletGatewayWitnesses(
            C3LocalPlaceCatalog.FineRawDomain raw,
            long[] gatewayPortOffsets,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified,
            PrimitiveRoutingComponentAuthority primitiveAuthority,
            C3LocalPlaceCatalog.FineRouteComponentWorkBudget componentWork
    ) {
        Objects.requireNonNull(certified, "C3 fine Hamlet component proof");
        // Only candidates with a component id above 0 can be gateway witnesses.
        BitSet positiveAnchors = new BitSet();
        for (int candidate = 0; candidate < raw.pointKeys().length; candidate++) {
            long key = raw.pointKeys()[candidate];
            if (certified.componentId(keyX(key), keyZ(key)) > 0) {
                positiveAnchors.set(candidate);
            }
        }
        long requestedPairs = 0L;
        for (BitSet witnesses : raw.hamletSupportedBySignature()) {
            requestedPairs = Math.addExact(
                    requestedPairs,
                    cardinalityOfIntersection(witnesses, positiveAnchors)
            );
        }
        // Each witness and anchor pair costs two translations. Capacity is checked before any
        // work, and it is recorded only when there is something to prove.
        componentWork.requireAdditional(Math.multiplyExact(requestedPairs, 2L), "translations");
        BitSet[] requests = new BitSet[raw.hamletSupportedBySignature().length];
        for (int signature = 0; signature < requests.length; signature++) {
            BitSet requested = (BitSet) raw.hamletSupportedBySignature()[signature].clone();
            requested.and(positiveAnchors);
            requests[signature] = requested;
        }

        // With no pairs, the proof call is skipped. The per-signature array keeps its length so
        // signature indexes stay valid.
        if (requestedPairs == 0L) {
            BitSet[] empty = new BitSet[requests.length];
            Arrays.setAll(empty, ignored -> new BitSet());
            return raw.withHamletGatewayWitnesses(new BitSet(), empty);
        }
        componentWork.record(Math.multiplyExact(requestedPairs, 2L), "translations");
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof
                = certifiedFineGatewayComponents(
                primitiveAuthority,
                raw.pointKeys(),
                gatewayPortOffsets,
                requests,
                componentWork,
                true
        );
        BitSet retained = new BitSet();
        BitSet[] retainedBySignature = new BitSet[requests.length];
        for (int signature = 0; signature < requests.length; signature++) {
            BitSet witnesses = new BitSet();
            for (int candidate = requests[signature].nextSetBit(0);
                    candidate >= 0;
                    candidate = requests[signature].nextSetBit(candidate + 1)) {
                // A witness survives only when the proof puts its signature's translation in the
                // same positive component as the candidate.
                if (proof.samePositiveComponent(signature, candidate)) {
                    witnesses.set(candidate);
                    retained.set(candidate);
                }
            }
            retainedBySignature[signature] = witnesses;
        }
        return raw.withHamletGatewayWitnesses(retained, retainedBySignature);
    }

    /**
     * Distinct gateway port offsets of every scheduled variant, in canonical point-key order. The
     * index of an offset in this array is the gateway signature of every variant that has it.
     */
    private static long[] fineGatewayPortOffsets(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            int routingStep
    ) {
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayList offsets = new LongArrayList();
        for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants : scheduledVariants) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : variants) {
                long offset = fineGatewayPortOffset(template, routingStep);
                if (seen.add(offset)) {
                    offsets.add(offset);
                }
            }
        }
        // The signature range is the one FineRawDomain and FineHamletProbe accept.
        if (offsets.isEmpty() || offsets.size() > 80 * 6) {
            throw new IllegalStateException(
                    "C3_FINE_GATEWAY_SIGNATURE_BOUND_EXCEEDED:signatures=" + offsets.size()
                            + ";bound=" + 80 * 6
            );
        }
        long[] canonical = offsets.toLongArray();
        LongArrays.quickSort(canonical, C3LocalPlaceCatalog::comparePointKeys);
        return canonical;
    }

    /**
     * The keys whose routing components are proven: every raw fine anchor. They are already in
     * canonical order, and each must belong to one of the parent cells.
     */
    private static long[] fineProofKeys(
            C3LocalPlaceCatalog.FineRawDomain raw,
            List<DynamicRegionalPlanner.UsableCell> parentCells
    ) {
        long[] keys = raw.pointKeys();
        requireCanonicalPointKeys(keys, "C3 fine proof keys");
        for (int parentIndex : raw.parentIndexes()) {
            if (parentIndex < 0 || parentIndex >= parentCells.size()) {
                throw new IllegalArgumentException("C3 fine proof key escaped its parent cells");
            }
        }
        return keys;
    }

    /**
     * A proof is complete when the component search ran out of domain, or, stopping early, found
     * every proof key in one positive component. Anything else would leave component ids that a
     * later layer could still merge.
     */
    private static void requireCompleteFineProof(
            long[] proofKeys,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified
    ) {
        if (certified.exhaustive()) {
            return;
        }
        int component = RegionalGridRoutePlanner.CertifiedSiteComponents.MISSING_COMPONENT_ID;
        for (long key : proofKeys) {
            int id = certified.componentId(keyX(key), keyZ(key));
            if (id <= 0 || component > 0 && id != component) {
                throw new IllegalStateException(
                        "C3_FINE_COMPONENT_PROOF_INCOMPLETE:keys=" + proofKeys.length
                );
            }
            component = id;
        }
    }

    /**
     * Groups the raw anchors by positive certified component. Components with fewer than seven
     * anchors or seven owning parents cannot hold the minimum schedule and are left out. The rest
     * are ordered nearest to the preferred capital first, then by more owning parents, more
     * anchors and the first anchor key.
     */
    private static List<C3LocalPlaceCatalog.FineComponent> orderedFineComponents(
            C3LocalPlaceCatalog.FineRawDomain raw,
            List<DynamicRegionalPlanner.UsableCell> parentCells,
            RegionalSettlementPlan.Point preferredCapital,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified
    ) {
        long[] keys = raw.pointKeys();
        LinkedHashMap<Integer, IntArrayList> indexesByComponent = new LinkedHashMap<>();
        for (int candidate = 0; candidate < keys.length; candidate++) {
            int id = certified.componentId(keyX(keys[candidate]), keyZ(keys[candidate]));
            if (id > 0) {
                indexesByComponent.computeIfAbsent(id, ignored -> new IntArrayList()).add(candidate);
            }
        }
        ArrayList<C3LocalPlaceCatalog.FineComponent> components = new ArrayList<>();
        for (Map.Entry<Integer, IntArrayList> entry : indexesByComponent.entrySet()) {
            int[] rawIndexes = entry.getValue().toIntArray();
            BitSet owners = new BitSet(parentCells.size());
            long nearest = Long.MAX_VALUE;
            for (int rawIndex : rawIndexes) {
                owners.set(raw.parentIndexes()[rawIndex]);
                long dx = (long) keyX(keys[rawIndex]) - preferredCapital.x();
                long dz = (long) keyZ(keys[rawIndex]) - preferredCapital.z();
                nearest = Math.min(nearest, Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)));
            }
            if (rawIndexes.length < 7 || owners.cardinality() < 7) {
                continue;
            }
            components.add(new C3LocalPlaceCatalog.FineComponent(
                    entry.getKey(),
                    rawIndexes,
                    owners.cardinality(),
                    nearest,
                    keys[rawIndexes[0]]
            ));
        }
        components.sort(Comparator
                .comparingLong(C3LocalPlaceCatalog.FineComponent::nearestPreferredSquared)
                .thenComparing(Comparator.comparingInt(
                        C3LocalPlaceCatalog.FineComponent::coverageOwnerCount).reversed())
                .thenComparing(Comparator.comparingInt(
                        (C3LocalPlaceCatalog.FineComponent component) -> component.rawIndexes().length).reversed())
                .thenComparing((left, right) -> comparePointKeys(left.firstPointKey(), right.firstPointKey())));
        return List.copyOf(components);
    }

    /**
     * Selects a minimum prefix of seven places, and with extendMaximum the optional ordinals after
     * it, inside one certified component. Support is computed per ordinal and variant, then kept
     * only where the variant's gateway port lies in the anchor's positive component. An optional
     * ordinal whose support or gateway work no longer fits the budgets ends the schedule there.
     */
    private static C3LocalPlaceCatalog.FineSelectionAttempt selectFineBroadPlacements(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimitiveRoutingComponentAuthority primitiveAuthority,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            int componentRank,
            C3LocalPlaceCatalog.FineComponent component,
            C3LocalPlaceCatalog.FineComponentDomain domain,
            long[] gatewayPortOffsets,
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork,
            C3LocalPlaceCatalog.FineRouteComponentWorkBudget componentWork,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask,
            boolean extendMaximum
    ) {
        long[] keys = domain.pointKeys();
        int routingStep = routingGrid.gridStepBlocks();
        int ordinalCount = extendMaximum ? scheduledVariants.size() : Math.min(7, scheduledVariants.size());
        ArrayList<BitSet[]> supportByOrdinal = new ArrayList<>(ordinalCount);
        for (int ordinal = 0; ordinal < ordinalCount; ordinal++) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = scheduledVariants.get(ordinal);
            List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
            BitSet[] support = new BitSet[variants.size()];
            int[] signatures = new int[variants.size()];
            BitSet[] requests = new BitSet[gatewayPortOffsets.length];
            Arrays.setAll(requests, ignored -> new BitSet());
            try {
                for (int variant = 0; variant < variants.size(); variant++) {
                    support[variant] = new BitSet(keys.length);
                    for (int candidate = 0; candidate < keys.length; candidate++) {
                        if (supports(keyX(keys[candidate]), keyZ(keys[candidate]), stencils.get(variant), Set.of(),
                                routingGrid, supportWork)) {
                            support[variant].set(candidate);
                        }
                    }
                    signatures[variant] = indexOfPointKey(
                            gatewayPortOffsets,
                            fineGatewayPortOffset(variants.get(variant), routingStep)
                    );
                    if (signatures[variant] < 0) {
                        throw new IllegalStateException("C3 fine gateway escaped its signature authority");
                    }
                    requests[signatures[variant]].or(support[variant]);
                }
            } catch (IllegalStateException failure) {
                if (FineSupportWorkBudget.truncatesOptionalOrdinal(ordinal, failure)) {
                    break;
                }
                throw failure;
            }
            long pairs = 0L;
            for (BitSet requested : requests) {
                pairs = Math.addExact(pairs, requested.cardinality());
            }
            if (pairs > 0L) {
                // Optional ordinals over the translation budget end the schedule; required ones
                // throw inside the reservation.
                if (!reserveFineGatewayOrdinalPairs(ordinal, pairs, componentWork)) {
                    break;
                }
                PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof = certifiedFineGatewayComponents(
                        primitiveAuthority,
                        keys,
                        gatewayPortOffsets,
                        requests,
                        componentWork,
                        ordinal < 7
                );
                if (proof == null) {
                    break;
                }
                for (int variant = 0; variant < variants.size(); variant++) {
                    retainCertifiedFineGatewaySupport(support[variant], signatures[variant], proof);
                }
            }
            if (Arrays.stream(support).allMatch(BitSet::isEmpty)) {
                if (ordinal < 7) {
                    return new C3LocalPlaceCatalog.FineSelectionAttempt(
                            null,
                            new C3LocalPlaceCatalog.FineFailureEvidence(
                                    C3LocalPlaceCatalog.FineFailureStage.REQUIRED_SUPPORT_EMPTY,
                                    componentRank,
                                    component.componentId(),
                                    keys.length,
                                    domain.coverageCells().size(),
                                    ordinal,
                                    -1,
                                    0L,
                                    0L,
                                    0L,
                                    null
                            )
                    );
                }
                break;
            }
            supportByOrdinal.add(support);
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants =
                new ArrayList<>(scheduledVariants.subList(0, supportByOrdinal.size()));
        BitSet[][] support = supportByOrdinal.toArray(new BitSet[0][]);
        C3LocalPlaceCatalog.FineFailureEvidence surfaceFailure = requiredTraderSurfaceFailure(
                variants, support, domain, exactSurfaceMask, componentRank, component);
        if (surfaceFailure != null) {
            return new C3LocalPlaceCatalog.FineSelectionAttempt(null, surfaceFailure);
        }
        C3LocalPlaceCatalog.FinePrefixSearch search = new C3LocalPlaceCatalog.FinePrefixSearch(
                grid, variants, support, domain, exactSurfaceMask, exactUnaryMask);
        if (!search.completeMinimum()) {
            return new C3LocalPlaceCatalog.FineSelectionAttempt(
                    null,
                    new C3LocalPlaceCatalog.FineFailureEvidence(
                            C3LocalPlaceCatalog.FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING,
                            componentRank,
                            component.componentId(),
                            keys.length,
                            domain.coverageCells().size(),
                            -1,
                            -1,
                            0L,
                            0L,
                            search.exploredStates(),
                            null
                    )
            );
        }
        if (extendMaximum) {
            search.extendMaximum();
        }
        C3LocalPlaceCatalog.FineCandidateAuthority authority = new C3LocalPlaceCatalog.FineCandidateAuthority(
                grid,
                domain.coverageCells(),
                keys,
                domain.surfaceYs(),
                domain.ownerCoverageIndexes(),
                search.selectedSupport(),
                supportWork
        );
        return new C3LocalPlaceCatalog.FineSelectionAttempt(
                new FineBroadResult(search.selectedPlacements(), authority, search.selectedUnaryReceipts()),
                null
        );
    }

    /**
     * Asks the routing authority whether each requested anchor's gateway translation lies in the
     * anchor's positive component. A missing proof or a route-component performance blocker
     * throws for a required ordinal and returns null for an optional one.
     */
    private static PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedFineGatewayComponents(
            PrimitiveRoutingComponentAuthority primitiveAuthority,
            long[] anchorKeys,
            long[] gatewayPortOffsets,
            BitSet[] requests,
            C3LocalPlaceCatalog.FineRouteComponentWorkBudget componentWork,
            boolean required
    ) {
        Objects.requireNonNull(componentWork, "C3 fine gateway component work");
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof;
        try {
            proof = primitiveAuthority.certifiedSameComponentTranslations(anchorKeys, gatewayPortOffsets, requests, 10);
        } catch (IllegalStateException blocker) {
            if (required || blocker.getMessage() == null
                    || !blocker.getMessage().startsWith("C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:")) {
                throw blocker;
            }
            return null;
        }
        if (proof == null) {
            if (required) {
                throw new IllegalStateException("C3_FINE_GATEWAY_COMPONENT_PROOF_MISSING:anchors=" + anchorKeys.length);
            }
            return null;
        }
        if (proof.anchorCount() != anchorKeys.length || proof.signatureCount() != gatewayPortOffsets.length) {
            throw new IllegalStateException("C3 fine gateway proof escaped its request domain");
        }
        return proof;
    }

    private static int cardinalityOfIntersection(BitSet first, BitSet second) {
        // length() is the highest set bit plus one, so the loop walks the BitSet that ends sooner.
        BitSet smaller = first.length() <= second.length() ? first : second;
        BitSet larger = smaller == first ? second : first;
        int cardinality = 0;
        for (int bit = smaller.nextSetBit(0); bit >= 0; bit = smaller.nextSetBit(bit + 1)) {
            if (larger.get(bit)) {
                cardinality += 1;
            }
        }
        return cardinality;
    }

    /**
     * The signature index addresses a gateway offset and must lie in [0, 480), the same cap as the
     * enumeration accepts.
     */
    private record FineHamletProbe(CoarseStencil stencil, int gatewaySignatureIndex) {
        private FineHamletProbe {
            Objects.requireNonNull(stencil, "C3 fine Hamlet stencil");
            if (gatewaySignatureIndex < 0
                    || gatewaySignatureIndex >= MAXIMUM_FINE_GATEWAY_PORT_SIGNATURES) {
                throw new IllegalArgumentException("invalid C3 fine Hamlet gateway signature");
            }
        }
    }

    /**
     * Throws on an empty parent list. Otherwise every parent must be 16-aligned and share the
     * first parent's position modulo 256.
     */
    private static void requireFineParentLattice(List<DynamicRegionalPlanner.UsableCell> parents) {
        if (parents.isEmpty()) {
            throw new IllegalArgumentException("C3 fine anchor source has no parent cells");
        }
        RegionalSettlementPlan.Point first = parents.getFirst().point();
        // For example, a first parent at (384, -128) fixes the phase at (128, 128); a parent at
        // (640, 128) matches, and one at (400, 128) does not.
        int phaseX = Math.floorMod(first.x(), 256);
        int phaseZ = Math.floorMod(first.z(), 256);
        for (DynamicRegionalPlanner.UsableCell parent : parents) {
            int parentX = parent.point().x();
            int parentZ = parent.point().z();
            if (Math.floorMod(parentX, 16) != 0 || Math.floorMod(parentZ, 16) != 0) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_MISALIGNED:point=" + parentX + "," + parentZ
                );
            }
            if (Math.floorMod(parentX, 256) != phaseX
                    || Math.floorMod(parentZ, 256) != phaseZ) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_PHASE_MISMATCH:first=" + first.x() + ","
                                + first.z() + ";point=" + parentX + "," + parentZ
                );
            }
        }
    }

    /**
     * Narrows the caller's support set in place to candidates that the proof puts in the same
     * positive component as the signature. The signature must lie in [0, signatureCount), and no
     * bit may sit at or above anchorCount. A bad argument throws before any bit is cleared.
     */
    static void retainCertifiedFineGatewaySupport(
            BitSet support,
            int signatureIndex,
            PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof
    ) {
        Objects.requireNonNull(support, "C3 fine gateway support");
        Objects.requireNonNull(proof, "C3 fine gateway proof");
        if (signatureIndex < 0 || signatureIndex >= proof.signatureCount()
                || support.nextSetBit(proof.anchorCount()) >= 0) {
            throw new IllegalArgumentException("C3 fine gateway support escaped its proof domain");
        }
        // Clearing the current bit while walking is fine because the next search starts at
        // candidate + 1, so no set bit is skipped or visited twice.
        for (int candidate = support.nextSetBit(0);
                candidate >= 0;
                candidate = support.nextSetBit(candidate + 1)) {
            if (!proof.samePositiveComponent(signatureIndex, candidate)) {
                support.clear(candidate);
            }
        }
    }

    static boolean reserveFineGatewayOrdinalPairs(
            int ordinal,
            long addedPairs,
            FineRouteComponentWorkBudget work
    ) {
        // Argument checks run before the null check on work, so a bad ordinal reports
        // IllegalArgumentException even when work is null.
        if (ordinal < 0 || addedPairs < 0L) {
            throw new IllegalArgumentException("invalid C3 fine gateway ordinal work");
        }
        Objects.requireNonNull(work, "C3 fine gateway ordinal work");
        // Each pair costs two units of work, so 5 pairs reserve 10. multiplyExact throws
        // ArithmeticException rather than wrapping.
        long addedWork = Math.multiplyExact(addedPairs, 2L);
        if (work.canRecordAdditional(addedWork)) {
            work.record(addedWork, "translations");
            return true;
        }
        // Required ordinals (below 7) fail hard when over budget; optional ones are only skipped.
        if (ordinal < 7) {
            // The blocker reports the total that was requested, not just the increment. With work
            // 90, 20 added and bound 100, it says work=110. Optional ordinals return false and
            // record nothing.
            throw work.blocker("translations", Math.addExact(work.work(), addedWork));
        }
        return false;
    }

    /**
     * Steps routingStep cells outward from the gateway's template-relative point. For example,
     * point (3,0), step (1,0) and routingStep 2 give (5,0). All arithmetic throws on int overflow.
     */
    private static long fineGatewayPortOffset(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int routingStep
    ) {
        LocalPlaceGateway gateway = Objects.requireNonNull(template, "C3 fine gateway template").gateway();
        return pointKey(
                Math.addExact(
                        gateway.relativePoint().x(),
                        Math.multiplyExact(gateway.outward().stepX(), routingStep)
                ),
                Math.addExact(
                        gateway.relativePoint().z(),
                        Math.multiplyExact(gateway.outward().stepZ(), routingStep)
                )
        );
    }

    /**
     * Returns -1 when the key is absent, not an insertion point. Keys must be strictly ordered by
     * comparePointKeys, the same order requireCanonicalPointKeys enforces, or the search can miss
     * present keys.
     */
    private static int indexOfPointKey(long[] canonicalKeys, long key) {
        int low = 0;
        int high = canonicalKeys.length - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint from overflowing on large indexes.
            int middle = low + ((high - low) >>> 1);
            int compared = comparePointKeys(canonicalKeys[middle], key);
            if (compared < 0) {
                low = middle + 1;
            } else if (compared > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    private static void requireCanonicalPointKeys(
            long[] keys,
            String label
    ) {
        for (int index = 1; index < keys.length; index++) {
            // Using >= 0 rejects duplicates as well as descending pairs. Empty and single-key
            // arrays pass.
            if (comparePointKeys(keys[index - 1], keys[index]) >= 0) {
                throw new IllegalArgumentException(label + " are not canonical");
            }
        }
    }

    /**
     * Returns null when there is no surface mask or no required ordinal fails. Only the first
     * min(7, variants.size()) ordinals are checked, and variants whose trader role is NONE are
     * skipped. The evidence reports the first supported variant of the failing ordinal, not every
     * variant.
     */
    static FineFailureEvidence requiredTraderSurfaceFailure(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            int componentRank,
            FineComponent component
    ) {
        if (exactSurfaceMask == null) {
            return null;
        }
        int requiredOrdinals = Math.min(7, variants.size());
        for (int ordinal = 0; ordinal < requiredOrdinals; ordinal++) {
            long totalSupport = 0L;
            long totalClear = 0L;
            int firstSupportedVariant = -1;
            SurfacePartitionEvidence firstSupportedSurface = null;
            for (int variant = 0; variant < variants.get(ordinal).size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        variants.get(ordinal).get(variant);
                if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                    continue;
                }
                // retainClear gets a copy, so support[ordinal][variant] stays unchanged whatever
                // the call does to its argument.
                BitSet candidates = (BitSet) support[ordinal][variant].clone();
                SurfacePartitionEvidence surface =
                        exactSurfaceMask.retainClear(
                                template.envelope(),
                                domain.pointKeys(),
                                candidates
                        );
                totalSupport = Math.addExact(totalSupport, surface.supportCandidates());
                totalClear = Math.addExact(totalClear, surface.clearCandidates());
                if (surface.supportCandidates() > 0L && firstSupportedSurface == null) {
                    firstSupportedVariant = variant;
                    firstSupportedSurface = surface;
                }
            }
            // This stage fails only when trader variants had support but none of it was clear.
            // Zero support across all trader variants does not count as a failure here.
            if (totalSupport > 0L && totalClear == 0L) {
                SurfacePartitionEvidence reported =
                        Objects.requireNonNull(firstSupportedSurface, "first supported C3 surface variant");
                return new FineFailureEvidence(
                        FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY,
                        componentRank,
                        component.componentId(),
                        domain.pointKeys().length,
                        domain.coverageCells().size(),
                        ordinal,
                        firstSupportedVariant,
                        reported.supportCandidates(),
                        reported.clearCandidates(),
                        0L,
                        reported
                );
            }
        }
        return null;
    }

    record FineRawDomain(
            long[] pointKeys,
            int[] surfaceYs,
            int[] parentIndexes,
            BitSet hamletSupported,
            BitSet[] hamletSupportedBySignature
    ) {
        FineRawDomain {
            Objects.requireNonNull(pointKeys, "C3 raw fine points");
            Objects.requireNonNull(surfaceYs, "C3 raw fine surfaces");
            Objects.requireNonNull(parentIndexes, "C3 raw fine owners");
            Objects.requireNonNull(hamletSupported, "C3 raw fine Hamlet support");
            Objects.requireNonNull(
                    hamletSupportedBySignature,
                    "C3 raw fine Hamlet signature support"
            );
            // The three arrays are parallel and hold at most 1286400 points. There must be between
            // 1 and 480 signature sets, and no aggregate support bit may lie outside the point
            // range.
            if (pointKeys.length != surfaceYs.length
                    || pointKeys.length != parentIndexes.length
                    || pointKeys.length > MAXIMUM_PRODUCTION_FINE_ANCHORS
                    || hamletSupported.nextSetBit(pointKeys.length) >= 0
                    || hamletSupportedBySignature.length < 1
                    || hamletSupportedBySignature.length > 80 * 6) {
                throw new IllegalArgumentException("invalid C3 raw fine domain");
            }
            // The constructor copies every array and BitSet, so later changes to the caller's
            // inputs do not reach this record.
            pointKeys = Arrays.copyOf(pointKeys, pointKeys.length);
            surfaceYs = Arrays.copyOf(surfaceYs, surfaceYs.length);
            parentIndexes = Arrays.copyOf(parentIndexes, parentIndexes.length);
            hamletSupported = (BitSet) hamletSupported.clone();
            BitSet union = new BitSet(pointKeys.length);
            hamletSupportedBySignature =
                    Arrays.copyOf(hamletSupportedBySignature, hamletSupportedBySignature.length);
            for (int signature = 0; signature < hamletSupportedBySignature.length; signature++) {
                BitSet support = Objects.requireNonNull(
                        hamletSupportedBySignature[signature],
                        "C3 raw fine Hamlet signature support"
                );
                if (support.nextSetBit(pointKeys.length) >= 0) {
                    throw new IllegalArgumentException("C3 raw fine Hamlet signature escaped its domain");
                }
                support = (BitSet) support.clone();
                hamletSupportedBySignature[signature] = support;
                union.or(support);
            }
            // BitSet.equals compares only set bits, so a difference in capacity does not matter.
            // The aggregate must be exactly the union of the per-signature sets.
            if (!union.equals(hamletSupported)) {
                throw new IllegalArgumentException("C3 raw fine Hamlet signature union drifted");
            }
        }

        public BitSet hamletSupported() {
            return (BitSet) hamletSupported.clone();
        }

        public BitSet[] hamletSupportedBySignature() {
            BitSet[] result = new BitSet[hamletSupportedBySignature.length];
            for (int signature = 0; signature < result.length; signature++) {
                result[signature] = (BitSet) hamletSupportedBySignature[signature].clone();
            }
            return result;
        }

        /**
         * This goes back through the canonical constructor, so retained must equal the union of
         * retainedBySignature or construction throws.
         */
        private FineRawDomain withHamletGatewayWitnesses(
                BitSet retained,
                BitSet[] retainedBySignature
        ) {
            return new FineRawDomain(
                    pointKeys,
                    surfaceYs,
                    parentIndexes,
                    retained,
                    retainedBySignature
            );
        }
    }

    /**
     * Bounded work counter for fine support computation; exceeding the bound
     * throws a tagged performance-blocker failure.
     */
    static final class FineSupportWorkBudget implements LazyWorkRecorder {
        private final long maximumWork;
        private long work;

        FineSupportWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine support work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            record(1L);
        }

        void record(long additional) {
            if (additional < 0L) {
                throw new IllegalArgumentException("C3 fine support work is negative");
            }
            // Comparing against the remaining headroom avoids overflowing work + additional. Work
            // can reach the bound exactly, and a rejected call leaves work unchanged.
            if (additional > maximumWork - work) {
                throw new IllegalStateException(
                        "C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:work=" + Math.addExact(work, additional)
                                + ";bound=" + maximumWork
                );
            }
            work = Math.addExact(work, additional);
        }

        long work() {
            return work;
        }

        static boolean isPerformanceBlocker(IllegalStateException failure) {
            Objects.requireNonNull(failure, "C3 fine support failure");
            return failure.getMessage() != null
                    && failure.getMessage().startsWith("C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:");
        }

        /**
         * Only optional ordinals (7 and above) may be cut short by the work bound.
         */
        static boolean truncatesOptionalOrdinal(int ordinal, IllegalStateException failure) {
            // Any other IllegalStateException, or a blocker on a required ordinal, is not treated
            // as truncation.
            return ordinal >= 7 && isPerformanceBlocker(failure);
        }
    }

    /**
     * Bounded work counter for fine route-component checks; exceeding the
     * bound yields a tagged performance-blocker failure naming the phase.
     */
    static final class FineRouteComponentWorkBudget {
        private final long maximumWork;
        private long work;

        FineRouteComponentWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine route-component work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        void requireAdditional(long additional, String phase) {
            if (additional < 0L) {
                throw new IllegalArgumentException("C3 fine route-component work is negative");
            }
            if (additional > maximumWork - work) {
                throw blocker(phase, Math.addExact(work, additional));
            }
        }

        /**
         * Unlike requireAdditional, a negative amount returns false here instead of throwing.
         */
        boolean canRecordAdditional(long additional) {
            if (additional < 0L) {
                return false;
            }
            return additional <= maximumWork - work;
        }

        void record(String phase) {
            record(1L, phase);
        }

        void record(long additional, String phase) {
            requireAdditional(additional, phase);
            work = Math.addExact(work, additional);
        }

        long work() {
            return work;
        }

        /**
         * This only builds the exception; callers decide whether to throw it. Its prefix differs
         * from the fine-support tag, so FineSupportWorkBudget.isPerformanceBlocker does not match
         * it.
         */
        IllegalStateException blocker(String phase, long requestedWork) {
            return new IllegalStateException(
                    "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase="
                            + (phase == null || phase.isBlank() ? "unknown" : phase)
                            + ";work=" + requestedWork
                            + ";bound=" + maximumWork
            );
        }
    }

    record FineComponent(
            int componentId,
            int[] rawIndexes,
            int coverageOwnerCount,
            long nearestPreferredSquared,
            long firstPointKey
    ) {
        FineComponent {
            Objects.requireNonNull(rawIndexes, "C3 fine component indexes");
            // A component needs a positive id, at least 7 raw points and at least 7 coverage
            // owners. Coverage owners may not exceed 5025.
            if (componentId <= 0
                    || rawIndexes.length < 7
                    || rawIndexes.length > MAXIMUM_PRODUCTION_FINE_ANCHORS
                    || coverageOwnerCount < 7
                    || coverageOwnerCount > 5025
                    || nearestPreferredSquared < 0L) {
                throw new IllegalArgumentException("invalid C3 fine component");
            }
            rawIndexes = Arrays.copyOf(rawIndexes, rawIndexes.length);
        }
    }

    record FineComponentDomain(
            long[] pointKeys,
            int[] surfaceYs,
            int[] ownerCoverageIndexes,
            List<DynamicRegionalPlanner.UsableCell> coverageCells
    ) {
        /**
         * Coverage cells are ordered by ascending parent index, not by first appearance. For
         * example, used parents {4, 9} give coverage [cell 4, cell 9], and a point whose parent is
         * 9 gets owner 1.
         */
        private static FineComponentDomain create(
                FineRawDomain raw,
                int[] rawIndexes,
                List<DynamicRegionalPlanner.UsableCell> parentCells
        ) {
            BitSet usedParents = new BitSet(parentCells.size());
            // Every parent index in raw must be a valid index into parentCells, or this throws
            // IndexOutOfBoundsException.
            for (int rawIndex : rawIndexes) {
                usedParents.set(raw.parentIndexes()[rawIndex]);
            }
            ArrayList<DynamicRegionalPlanner.UsableCell> coverage =
                    new ArrayList<>(usedParents.cardinality());
            int[] coverageIndexByParent = new int[parentCells.size()];
            Arrays.fill(coverageIndexByParent, -1);
            for (int parent = usedParents.nextSetBit(0);
                    parent >= 0;
                    parent = usedParents.nextSetBit(parent + 1)) {
                coverageIndexByParent[parent] = coverage.size();
                coverage.add(parentCells.get(parent));
            }
            long[] keys = new long[rawIndexes.length];
            int[] ys = new int[rawIndexes.length];
            int[] owners = new int[rawIndexes.length];
            for (int index = 0; index < rawIndexes.length; index++) {
                int rawIndex = rawIndexes[index];
                keys[index] = raw.pointKeys()[rawIndex];
                ys[index] = raw.surfaceYs()[rawIndex];
                owners[index] = coverageIndexByParent[raw.parentIndexes()[rawIndex]];
            }
            return new FineComponentDomain(
                    keys,
                    ys,
                    owners,
                    List.copyOf(coverage)
            );
        }
    }

    record FineFailureEvidence(
            FineFailureStage stage,
            int componentRank,
            int componentId,
            int componentCandidates,
            int coverageOwners,
            int ordinal,
            int variantOrdinal,
            long supportCandidates,
            long clearCandidates,
            long spatialStates,
            SurfacePartitionEvidence surface,
            FineFailureSummary summary
    ) {
        FineFailureEvidence {
            Objects.requireNonNull(stage, "C3 fine failure stage");
            // A null surface or summary becomes its empty form, so detail() never has to test
            // either for null.
            surface = surface == null ? SurfacePartitionEvidence.empty() : surface;
            summary = summary == null ? FineFailureSummary.empty() : summary;
            // -1 is the lowest value allowed for rank, id, ordinal and variant. Ordinal stays
            // below 15, which is 7 + 8, and clear candidates may never exceed support candidates.
            if (componentRank < -1
                    || componentId < -1
                    || componentCandidates < 0
                    || coverageOwners < 0
                    || ordinal < -1
                    || ordinal >= 7 + 8
                    || variantOrdinal < -1
                    || supportCandidates < 0L
                    || clearCandidates < 0L
                    || clearCandidates > supportCandidates
                    || spatialStates < 0L) {
                throw new IllegalArgumentException("invalid C3 fine failure evidence");
            }
        }

        FineFailureEvidence(
                FineFailureStage stage,
                int componentRank,
                int componentId,
                int componentCandidates,
                int coverageOwners,
                int ordinal,
                int variantOrdinal,
                long supportCandidates,
                long clearCandidates,
                long spatialStates,
                SurfacePartitionEvidence surface
        ) {
            this(
                    stage,
                    componentRank,
                    componentId,
                    componentCandidates,
                    coverageOwners,
                    ordinal,
                    variantOrdinal,
                    supportCandidates,
                    clearCandidates,
                    spatialStates,
                    surface,
                    FineFailureSummary.empty()
            );
        }

        String detail(MacroZone zone) {
            Objects.requireNonNull(zone, "C3 fine failure zone");
            String code = switch (stage) {
                case AUTHORITY_MISSING -> "C3_FINE_COMPONENT_AUTHORITY_MISSING";
                case RAW_DOMAIN_INSUFFICIENT -> "C3_FINE_RAW_DOMAIN_INSUFFICIENT";
                case COMPONENT_PROOF_MISSING -> "C3_FINE_COMPONENT_PROOF_MISSING";
                case COVERAGE_INSUFFICIENT -> "C3_FINE_COVERAGE_INSUFFICIENT";
                case REQUIRED_SUPPORT_EMPTY -> "C3_FINE_REQUIRED_SUPPORT_EMPTY";
                // The code says EXHAUSTED while the stage name says EMPTY, and both appear in the
                // message.
                case REQUIRED_TRADER_SURFACE_EMPTY -> "C3_FINE_REQUIRED_TRADER_SURFACE_EXHAUSTED";
                case MINIMUM_SPATIAL_PREFIX_MISSING -> "C3_FINE_MINIMUM_SPATIAL_PREFIX_MISSING";
            };
            StringBuilder detail = new StringBuilder(code)
                    .append(":zone=").append(zone.serializedName())
                    .append(";stage=").append(stage.name())
                    .append(";component_rank=").append(componentRank)
                    .append(";component_id=").append(componentId)
                    .append(";component_candidates=").append(componentCandidates)
                    .append(";coverage_owners=").append(coverageOwners)
                    .append(";ordinal=").append(ordinal)
                    .append(";variant=").append(variantOrdinal)
                    .append(";support=").append(supportCandidates)
                    .append(";clear=").append(clearCandidates)
                    .append(";spatial_states=").append(spatialStates)
                    .append(";dry_core_water=").append(surface.dryCoreWaterCandidates())
                    .append(";envelope_lava=").append(surface.envelopeLavaCandidates())
                    .append(";envelope_ocean=").append(surface.envelopeOceanCandidates());
            // The first blocked coordinate is appended only when the surface recorded a blocked
            // witness.
            if (surface.hasBlockedWitness()) {
                detail.append(";first_blocked=")
                        .append(C3LocalPlaceCatalog.keyX(surface.firstBlockedKey()))
                        .append(',')
                        .append(C3LocalPlaceCatalog.keyZ(surface.firstBlockedKey()));
            }
            summary.appendDetail(detail);
            return detail.toString();
        }

        /**
         * This rebuilds through the canonical constructor, so the replacement summary gets the
         * same validation and null defaulting.
         */
        private FineFailureEvidence withSummary(FineFailureSummary replacement) {
            return new FineFailureEvidence(
                    stage,
                    componentRank,
                    componentId,
                    componentCandidates,
                    coverageOwners,
                    ordinal,
                    variantOrdinal,
                    supportCandidates,
                    clearCandidates,
                    spatialStates,
                    surface,
                    replacement
            );
        }
    }

    record FineFailureSummary(
        int componentsAttempted,
        int authorityMissing,
        int rawDomainInsufficient,
        int componentProofMissing,
        int coverageInsufficient,
        int requiredSupportEmpty,
        int requiredTraderSurfaceEmpty,
        int minimumSpatialPrefixMissing
    ) {
        private static final FineFailureSummary EMPTY =
            new FineFailureSummary(0, 0, 0, 0, 0, 0, 0, 0);

        FineFailureSummary {
            if (componentsAttempted < 0
                || authorityMissing < 0
                || rawDomainInsufficient < 0
                || componentProofMissing < 0
                || coverageInsufficient < 0
                || requiredSupportEmpty < 0
                || requiredTraderSurfaceEmpty < 0
                || minimumSpatialPrefixMissing < 0) {
                throw new IllegalArgumentException("invalid C3 fine failure summary");
            }
            // addExact throws ArithmeticException on overflow instead of wrapping. The stage
            // counts must add up to componentsAttempted, since the accumulator counts each
            // attempted component under exactly one stage.
            int total = Math.addExact(
                Math.addExact(
                    Math.addExact(authorityMissing, rawDomainInsufficient),
                    Math.addExact(componentProofMissing, coverageInsufficient)
                ),
                Math.addExact(
                    Math.addExact(requiredSupportEmpty, requiredTraderSurfaceEmpty),
                    minimumSpatialPrefixMissing
                )
            );
            if (componentsAttempted != total) {
                throw new IllegalArgumentException("invalid C3 fine failure summary");
            }
        }

        private static FineFailureSummary empty() {
            return EMPTY;
        }

        /**
         * The switch has no default, so a new stage without a case here fails to compile.
         */
        int count(FineFailureStage stage) {
            Objects.requireNonNull(stage, "C3 fine failure summary stage");
            return switch (stage) {
                case AUTHORITY_MISSING -> authorityMissing;
                case RAW_DOMAIN_INSUFFICIENT -> rawDomainInsufficient;
                case COMPONENT_PROOF_MISSING -> componentProofMissing;
                case COVERAGE_INSUFFICIENT -> coverageInsufficient;
                case REQUIRED_SUPPORT_EMPTY -> requiredSupportEmpty;
                case REQUIRED_TRADER_SURFACE_EMPTY -> requiredTraderSurfaceEmpty;
                case MINIMUM_SPATIAL_PREFIX_MISSING -> minimumSpatialPrefixMissing;
            };
        }

        /**
         * Writes nothing when no component was attempted. Otherwise all seven stages follow enum
         * declaration order, for example
         * ";components_attempted=2;stage_counts=AUTHORITY_MISSING=1,RAW_DOMAIN_INSUFFICIENT=0,...".
         */
        private void appendDetail(StringBuilder detail) {
            if (componentsAttempted == 0) {
                return;
            }
            detail.append(";components_attempted=")
                .append(componentsAttempted)
                .append(";stage_counts=");
            FineFailureStage[] stages = FineFailureStage.values();
            for (int index = 0; index < stages.length; ++index) {
                if (index != 0) {
                    detail.append(',');
                }
                FineFailureStage stage = stages[index];
                detail.append(stage.name()).append('=').append(count(stage));
            }
        }
    }

    /**
     * Keeps the first recorded failure as the reported evidence and counts every failure by stage.
     * stageCounts is indexed by enum ordinal, so a new FineFailureStage also needs a field in
     * FineFailureSummary and a case in count.
     */
    static final class FineFailureAccumulator {
        private final int[] stageCounts = new int[FineFailureStage.values().length];
        private FineFailureEvidence primary;
        private int componentsAttempted;

        void record(FineFailureEvidence failure) {
            Objects.requireNonNull(failure, "C3 fine component failure");
            if (primary == null) {
                primary = failure;
            }
            componentsAttempted = Math.addExact(componentsAttempted, 1);
            int ordinal = failure.stage().ordinal();
            stageCounts[ordinal] = Math.addExact(stageCounts[ordinal], 1);
        }

        boolean isEmpty() {
            return primary == null;
        }

        FineFailureEvidence primaryEvidence() {
            if (primary == null) {
                throw new IllegalStateException("C3 fine failure summary is empty");
            }
            // The summary constructor checks again that the stage counts add up to
            // componentsAttempted.
            return primary.withSummary(new FineFailureSummary(
                componentsAttempted,
                stageCounts[FineFailureStage.AUTHORITY_MISSING.ordinal()],
                stageCounts[FineFailureStage.RAW_DOMAIN_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.COMPONENT_PROOF_MISSING.ordinal()],
                stageCounts[FineFailureStage.COVERAGE_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_SUPPORT_EMPTY.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY.ordinal()],
                stageCounts[FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING.ordinal()]
            ));
        }
    }

    /**
     * Both failures must be at REQUIRED_TRADER_SURFACE_EMPTY, and current may be null. The earlier
     * failure is kept; the candidate only fills an empty slot.
     */
    static FineFailureEvidence retainFirstFineSurfaceFailure(
        FineFailureEvidence current,
        FineFailureEvidence candidate
    ) {
        Objects.requireNonNull(candidate, "C3 fine surface failure");
        if (candidate.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY
            || current != null && current.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY) {
            throw new IllegalArgumentException("invalid C3 fine surface failure stage");
        }
        return current == null ? candidate : current;
    }

    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] blocked;
        private final BitSet[][] exactBlocked;
        private final int[][] availableCount;
        private final LongArrayList blockedTrail = new LongArrayList();
        private final int[] rowXs;
        private final int[] rowStarts;
        /**
         * Slots are indexed by ordinal and hold -1 while empty; selectedCount gives how many
         * leading slots are filled.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;
        private int exactBackjumpOrdinal = -1;

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain
        ) {
            // The defaults are 2,000,000 search states, 50,000,000 conflict checks, 20,000,000
            // rank work and 50,000,000 scanned points, with both exact masks off.
            this(
                grid,
                variants,
                support,
                domain,
                MAXIMUM_FINE_PREFIX_SEARCH_STATES,
                MAXIMUM_FINE_PREFIX_CONFLICT_CHECKS,
                MAXIMUM_FINE_PREFIX_RANK_WORK,
                MAXIMUM_FINE_PREFIX_SCANNED_POINTS,
                null,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                MAXIMUM_FINE_PREFIX_SEARCH_STATES,
                MAXIMUM_FINE_PREFIX_CONFLICT_CHECKS,
                MAXIMUM_FINE_PREFIX_RANK_WORK,
                MAXIMUM_FINE_PREFIX_SCANNED_POINTS,
                exactSurfaceMask,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                MAXIMUM_FINE_PREFIX_SEARCH_STATES,
                MAXIMUM_FINE_PREFIX_CONFLICT_CHECKS,
                MAXIMUM_FINE_PREFIX_RANK_WORK,
                MAXIMUM_FINE_PREFIX_SCANNED_POINTS,
                exactSurfaceMask,
                exactUnaryMask
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                maximumSearchStates,
                maximumConflictChecks,
                MAXIMUM_FINE_PREFIX_RANK_WORK,
                MAXIMUM_FINE_PREFIX_SCANNED_POINTS,
                null,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                maximumSearchStates,
                maximumConflictChecks,
                maximumRankWork,
                MAXIMUM_FINE_PREFIX_SCANNED_POINTS,
                null,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork,
            long maximumScannedPoints
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                maximumSearchStates,
                maximumConflictChecks,
                maximumRankWork,
                maximumScannedPoints,
                null,
                null
            );
        }

        /**
         * Every work bound must be at least 1. A null surface or unary mask turns that exact check
         * off.
         */
        private FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork,
            long maximumScannedPoints,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this.grid = Objects.requireNonNull(grid, "C3 fine prefix grid");
            this.variants = Objects.requireNonNull(variants, "C3 fine prefix variants");
            this.support = Objects.requireNonNull(support, "C3 fine prefix support");
            this.domain = Objects.requireNonNull(domain, "C3 fine prefix domain");
            if (maximumSearchStates < 1L
                || maximumConflictChecks < 1L
                || maximumRankWork < 1L
                || maximumScannedPoints < 1L) {
                throw new IllegalArgumentException("C3 fine prefix work bounds must be positive");
            }
            this.maximumSearchStates = maximumSearchStates;
            this.maximumConflictChecks = maximumConflictChecks;
            this.maximumRankWork = maximumRankWork;
            this.maximumScannedPoints = maximumScannedPoints;
            this.exactSurfaceMask = exactSurfaceMask;
            this.exactUnaryMask = exactUnaryMask;
            // Only the minimum prefix ordinals track blocked points and available counts.
            this.blocked = new BitSet[7][];
            this.exactBlocked = new BitSet[support.length][];
            this.availableCount = new int[7][];
            // exactBlocked covers every ordinal in support. availableCount starts at each
            // variant's support cardinality and changes as points are blocked and restored.
            for (int ordinal = 0; ordinal < support.length; ++ordinal) {
                exactBlocked[ordinal] = new BitSet[support[ordinal].length];
                if (ordinal < blocked.length) {
                    blocked[ordinal] = new BitSet[support[ordinal].length];
                    availableCount[ordinal] = new int[support[ordinal].length];
                }
                for (int variant = 0; variant < support[ordinal].length; ++variant) {
                    // Bits are indexed by position in domain.pointKeys(); the constructor size is
                    // only a capacity hint.
                    exactBlocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                    if (ordinal < blocked.length) {
                        blocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                        availableCount[ordinal][variant] = support[ordinal][variant].cardinality();
                    }
                }
            }
            // Index the point keys by runs of equal x; rowStarts ends with a sentinel.
            IntArrayList xs = new IntArrayList();
            IntArrayList starts = new IntArrayList();
            int previousX = Integer.MIN_VALUE;
            // A row is a run of adjacent keys with the same x; equal x values that are not
            // adjacent start separate rows. Example: x values 3, 3, 5 give rowXs [3, 5] and
            // rowStarts [0, 2, 3], so row i spans rowStarts[i] to rowStarts[i + 1] - 1.
            for (int candidate = 0; candidate < domain.pointKeys().length; ++candidate) {
                int x = C3LocalPlaceCatalog.keyX(domain.pointKeys()[candidate]);
                // candidate == 0 starts the first row even when its x equals the Integer.MIN_VALUE
                // seed.
                if (candidate == 0 || x != previousX) {
                    xs.add(x);
                    starts.add(candidate);
                    previousX = x;
                }
            }
            starts.add(domain.pointKeys().length);
            this.rowXs = xs.toIntArray();
            this.rowStarts = starts.toIntArray();
            Arrays.fill(selectedCells, -1);
            Arrays.fill(selectedVariants, -1);
        }

        boolean completeMinimum() {
            return completeOrdinal(0);
        }

        private boolean completeOrdinal(int ordinal) {
            // All seven minimum ordinals are placed. The exact unary check runs only on the full
            // proposal, and a rejection names the first failing ordinal as the backjump target.
            if (ordinal == 7) {
                selectedCount = ordinal;
                exactBackjumpOrdinal = firstRejectedExactUnaryOrdinal();
                if (exactBackjumpOrdinal >= 0) {
                    return false;
                }
                return true;
            }
            // The ranked array is built once per frame and walked in order; the first candidate
            // whose subtree completes wins.
            long[] ranked = rankedCandidates(ordinal, true);
            for (long encoded : ranked) {
                // This runs once for each candidate tried, before any check on it.
                requireFineSearchStateBudget();
                int variant = encodedVariant(encoded);
                int candidate = encodedCandidate(encoded);
                if (!compatible(ordinal, variant, candidate)
                    || !exactSurfaceClear(ordinal, variant, candidate)) {
                    continue;
                }
                selectedVariants[ordinal] = variant;
                selectedCells[ordinal] = candidate;
                selectedCount = ordinal + 1;
                // Everything pushed to the trail after this size belongs to this choice, and
                // restoreBlockedDomains(checkpoint) pops exactly those entries.
                int checkpoint = blockedTrail.size();
                // False means some later minimum ordinal has no variant with an available point,
                // so this choice is dropped without recursing. Blocks added before that early
                // false are still on the trail and are undone from the checkpoint below.
                boolean futurePossible = blockFutureDomains(ordinal, variant, candidate);
                if (futurePossible && completeOrdinal(ordinal + 1)) {
                    return true;
                }
                restoreBlockedDomains(checkpoint);
                selectedVariants[ordinal] = -1;
                selectedCells[ordinal] = -1;
                selectedCount = ordinal;
                // Unwind until the ordinal rejected by the exact unary check is reached.
                if (exactBackjumpOrdinal >= 0) {
                    if (exactBackjumpOrdinal < ordinal) {
                        return false;
                    }
                    // A deeper frame would already have consumed a target above this ordinal, so
                    // reaching this point means the unwind went past its target.
                    if (exactBackjumpOrdinal != ordinal) {
                        throw new IllegalStateException("C3 fine exact backjump skipped its target ordinal");
                    }
                    exactBackjumpOrdinal = -1;
                }
            }
            return false;
        }

        /**
         * Checks the seven selected placements in ordinal order, reports the lowest rejected one
         * and marks it exactly blocked. Without a unary mask every proposal is accepted and the
         * result is -1.
         */
        private int firstRejectedExactUnaryOrdinal() {
            if (exactUnaryMask == null) {
                return -1;
            }
            for (int ordinal = 0; ordinal < 7; ++ordinal) {
                int variant = selectedVariants[ordinal];
                int candidate = selectedCells[ordinal];
                // This is only called with all seven ordinals filled, so an empty slot here breaks
                // that rule.
                if (variant < 0 || candidate < 0) {
                    throw new IllegalStateException("C3 fine terminal unary received a partial proposal");
                }
                var template = variants.get(ordinal).get(variant);
                long key = domain.pointKeys()[candidate];
                var result = exactUnaryMask.result(
                    grid.zone(),
                    template,
                    new RegionalSettlementPlan.Point(
                        C3LocalPlaceCatalog.keyX(key),
                        C3LocalPlaceCatalog.keyZ(key)
                    )
                );
                if (!result.accepted()) {
                    recordExactBlock(ordinal, variant, candidate);
                    return ordinal;
                }
            }
            return -1;
        }

        /**
         * Only the minimum prefix is forward checked. Ordinals from 7 up are never blocked here;
         * extendMaximum handles them greedily.
         */
        private boolean blockFutureDomains(int selectedOrdinal, int selectedVariant, int selectedCandidate) {
            long selectedKey = domain.pointKeys()[selectedCandidate];
            LocalPlaceEnvelope.PlacedEnvelope placed = variants.get(selectedOrdinal).get(selectedVariant).envelope()
                .at(keyX(selectedKey), keyZ(selectedKey));
            for (int ordinal = selectedOrdinal + 1; ordinal < 7; ++ordinal) {
                boolean any = false;
                for (int variant = 0; variant < support[ordinal].length; ++variant) {
                    blockLocalConflicts(placed, ordinal, variant, variants.get(ordinal).get(variant));
                    any |= availableCount[ordinal][variant] > 0;
                }
                if (!any) {
                    return false;
                }
            }
            return true;
        }

        private void restoreBlockedDomains(int checkpoint) {
            // Entries are popped newest first, so nested choices are undone in the reverse order
            // of their blocking.
            while (blockedTrail.size() > checkpoint) {
                // Trail entries pack ordinal (top 8 bits), variant (next 24 bits) and candidate (low 32 bits).
                long encoded = blockedTrail.removeLong(blockedTrail.size() - 1);
                // Example: ordinal 2, variant 5, candidate 9 is stored as (2L << 56) | (5L << 32)
                // | 9. The 24-bit mask limits variants to 16,777,215.
                int ordinal = (int) (encoded >>> 56);
                int variant = (int) (encoded >>> 32) & 0xffffff;
                int candidate = (int) encoded;
                // The trail and the blocked bits must stay in step. A trail entry whose bit is
                // already clear is treated as a fatal state.
                if (!blocked[ordinal][variant].get(candidate)) {
                    throw new IllegalStateException("C3 fine prefix trail lost a blocked point");
                }
                blocked[ordinal][variant].clear(candidate);
                ++availableCount[ordinal][variant];
            }
        }

        /**
         * Each ordinal past the minimum prefix takes the first compatible, surface-clear candidate
         * in ranked order, with no backtracking. Extension stops at the first ordinal without a
         * candidate or when rankedCandidates returns null, and selectedCount is left at the prefix
         * length reached.
         */
        void extendMaximum() {
            for (int ordinal = 7; ordinal < variants.size(); ++ordinal) {
                boolean found = false;
                long[] ranked = rankedCandidates(ordinal, false);
                if (ranked == null) {
                    break;
                }
                for (long encoded : ranked) {
                    int variant = encodedVariant(encoded);
                    int candidate = encodedCandidate(encoded);
                    if (compatible(ordinal, variant, candidate)) {
                        try {
                            if (!exactSurfaceClear(ordinal, variant, candidate)) {
                                continue;
                            }
                        } catch (IllegalStateException blocker) {
                            if (exactSurfaceMask == null
                                || !ExactTraderSurfaceMask.isPerformanceBlocker(blocker)) {
                                throw blocker;
                            }
                            return;
                        }
                        selectedVariants[ordinal] = variant;
                        selectedCells[ordinal] = candidate;
                        selectedCount = ordinal + 1;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return;
                }
            }
        }

        private boolean exactSurfaceClear(int ordinal, int variant, int candidate) {
            var template = variants.get(ordinal).get(variant);
            long key = domain.pointKeys()[candidate];
            var anchor = new RegionalSettlementPlan.Point(
                C3LocalPlaceCatalog.keyX(key),
                C3LocalPlaceCatalog.keyZ(key)
            );
            // Minimum prefix ordinals are checked by the terminal unary mask instead.
            if (ordinal < 7 && exactUnaryMask != null) {
                return true;
            }
            // Only templates with a trader role are checked against the surface mask. A rejected
            // anchor is recorded as an exact block so that it no longer counts as available.
            if (exactSurfaceMask != null
                && template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE) {
                boolean clear = exactSurfaceMask.clear(template.envelope(), anchor);
                if (!clear) {
                    recordExactBlock(ordinal, variant, candidate);
                }
                return clear;
            }
            return true;
        }

        /**
         * Exact blocks never go on blockedTrail, so backtracking does not undo them. A point
         * rejected once by an exact mask stays rejected for the rest of the search. A repeated
         * call for the same point is ignored, so availableCount drops only once.
         */
        private void recordExactBlock(int ordinal, int variant, int candidate) {
            if (exactBlocked[ordinal][variant].get(candidate)) {
                return;
            }
            exactBlocked[ordinal][variant].set(candidate);
            // availableCount has rows only for the seven minimum ordinals; later ordinals keep
            // just the bit.
            if (ordinal < availableCount.length) {
                --availableCount[ordinal][variant];
            }
        }

        int selectedCount() {
            return selectedCount;
        }

        long rankWork() {
            return rankWork;
        }

        long scannedPoints() {
            return scannedPoints;
        }

        long exploredStates() {
            return exploredStates;
        }

        private long[] rankedCandidates(int ordinal, boolean requiredMinimum) {
            int rankedCount = reserveFineRankWork(ordinal, requiredMinimum);
            // Null means an optional ranking was skipped because the rank budget was exhausted.
            if (rankedCount < 0) return null;
            var ranked = new LongArrayList(rankedCount);
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                var candidates = support[ordinal][variant];
                for (int candidate = candidates.nextSetBit(0); candidate >= 0;
                     candidate = candidates.nextSetBit(candidate + 1)) {
                    // Ordinals past blocked.length have no local-conflict masks, so only
                    // exactBlocked filters them. This must stay consistent with the count reserved
                    // in reserveFineRankWork.
                    if ((ordinal >= blocked.length || !blocked[ordinal][variant].get(candidate))
                            && !exactBlocked[ordinal][variant].get(candidate)) {
                        ranked.add(encodeFineCandidate(variant, candidate));
                    }
                }
            }
            var target = fineTarget();
            var placed = selectedEnvelopes();
            var rankedArray = ranked.toLongArray();
            if (rankedArray.length >= 64) {
                // Large candidate sets use precomputed distances instead of recomputing them per comparison.
                prepareRankDistances(rankedArray, target, placed);
                var targetDistances = rankedTargetDistances;
                var nearestDistances = rankedNearestDistances;
                // Order is variant priority, then nearer to the target, then farther from the
                // nearest placed envelope (arguments swapped), then point key. This is a total
                // order, so the result does not depend on the input order.
                LongArrays.quickSort(rankedArray, (left, right) -> {
                    int compared = compareFineVariantPriority(ordinal,
                            encodedVariant(left), encodedVariant(right));
                    if (compared != 0) return compared;
                    int leftCandidate = encodedCandidate(left);
                    int rightCandidate = encodedCandidate(right);
                    compared = Long.compare(targetDistances[leftCandidate],
                            targetDistances[rightCandidate]);
                    if (compared != 0) return compared;
                    compared = Long.compare(nearestDistances[rightCandidate],
                            nearestDistances[leftCandidate]);
                    if (compared != 0) return compared;
                    return comparePointKeys(domain.pointKeys()[leftCandidate],
                            domain.pointKeys()[rightCandidate]);
                });
                return rankedArray;
            }
            LongArrays.quickSort(rankedArray, (left, right) -> {
                int compared = compareFineVariantPriority(ordinal,
                        encodedVariant(left), encodedVariant(right));
                if (compared != 0) return compared;
                int leftCandidate = encodedCandidate(left);
                int rightCandidate = encodedCandidate(right);
                long leftKey = domain.pointKeys()[leftCandidate];
                long rightKey = domain.pointKeys()[rightCandidate];
                compared = Long.compare(squaredDistance(leftKey, target),
                        squaredDistance(rightKey, target));
                if (compared != 0) return compared;
                compared = Long.compare(nearestDistance(rightKey, placed),
                        nearestDistance(leftKey, placed));
                if (compared != 0) return compared;
                return comparePointKeys(leftKey, rightKey);
            });
            return rankedArray;
        }

        private void prepareRankDistances(long[] ranked, RegionalSettlementPlan.Point target,
                                          LocalPlaceEnvelope.PlacedEnvelope[] placed) {
            int candidateCount = domain.pointKeys().length;
            // These arrays are allocated once and sized to all domain points. Only entries for the
            // current ranked candidates are refreshed, and the comparator reads no others.
            if (rankedTargetDistances == null) {
                rankedTargetDistances = new long[candidateCount];
                rankedNearestDistances = new long[candidateCount];
            }
            rankedDistanceCandidates.clear();
            for (long encoded : ranked) rankedDistanceCandidates.set(encodedCandidate(encoded));
            for (int candidate = rankedDistanceCandidates.nextSetBit(0); candidate >= 0;
                 candidate = rankedDistanceCandidates.nextSetBit(candidate + 1)) {
                long key = domain.pointKeys()[candidate];
                rankedTargetDistances[candidate] = squaredDistance(key, target);
                rankedNearestDistances[candidate] = nearestDistance(key, placed);
            }
        }

        private int compareFineVariantPriority(int ordinal, int leftVariant, int rightVariant) {
            var left = variants.get(ordinal).get(leftVariant);
            var right = variants.get(ordinal).get(rightVariant);
            // Non-village roles keep list order. Villages prefer the smaller longest side, then
            // the smaller area, then index. Example: 30x30 sorts before 40x10 despite its larger
            // area.
            if (left.identity().role() != RegionalSettlementPlan.LocationRole.VILLAGE) {
                return Integer.compare(leftVariant, rightVariant);
            }
            var leftBounds = left.envelope().bounds();
            var rightBounds = right.envelope().bounds();
            // Bounds are inclusive, so minX 0 and maxX 9 give width 10. Exact arithmetic throws
            // instead of wrapping.
            long leftWidth = Math.addExact(Math.subtractExact(
                    (long) leftBounds.maxX(), leftBounds.minX()), 1L);
            long leftDepth = Math.addExact(Math.subtractExact(
                    (long) leftBounds.maxZ(), leftBounds.minZ()), 1L);
            long rightWidth = Math.addExact(Math.subtractExact(
                    (long) rightBounds.maxX(), rightBounds.minX()), 1L);
            long rightDepth = Math.addExact(Math.subtractExact(
                    (long) rightBounds.maxZ(), rightBounds.minZ()), 1L);
            int compared = Long.compare(Math.max(leftWidth, leftDepth),
                    Math.max(rightWidth, rightDepth));
            if (compared != 0) return compared;
            compared = Long.compare(Math.multiplyExact(leftWidth, leftDepth),
                    Math.multiplyExact(rightWidth, rightDepth));
            return compared != 0 ? compared : Integer.compare(leftVariant, rightVariant);
        }

        private int reserveFineRankWork(int ordinal, boolean requiredMinimum) {
            int rankedCount = 0;
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                // Ordinals tracked in availableCount use that live count. Later ordinals have no
                // local blocking, so their count is support minus exactBlocked, which is exact
                // only when exactBlocked bits lie inside support.
                rankedCount = Math.addExact(rankedCount, ordinal < availableCount.length
                        ? availableCount[ordinal][variant]
                        : Math.subtractExact(support[ordinal][variant].cardinality(),
                        exactBlocked[ordinal][variant].cardinality()));
            }
            // Written as a subtraction so that rankWork plus rankedCount cannot overflow. Optional
            // requests report -1 instead of throwing, and the caller then returns null.
            if (rankWork > maximumRankWork - rankedCount) {
                if (!requiredMinimum) return -1;
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:rank_work="
                        + (rankWork + rankedCount) + ";bound=" + maximumRankWork);
            }
            rankWork += rankedCount;
            return rankedCount;
        }

        private void blockLocalConflicts(LocalPlaceEnvelope.PlacedEnvelope selected,
                int ordinal, int variant, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate futureTemplate) {
            var bounds = selected.bounds();
            var relative = futureTemplate.envelope().bounds();
            // The window is the selected bounds widened by 95 and shifted by the future template's
            // relative extent, so every origin whose envelope could fall inside the 96 gap is
            // visited. Example: minX 1000 and relative maxX 20 give minimumX 885.
            int minimumX = clampWorldCoordinate(bounds.minX() - 95L - relative.maxX());
            int maximumX = clampWorldCoordinate(bounds.maxX() + 95L - relative.minX());
            int minimumZ = clampWorldCoordinate(bounds.minZ() - 95L - relative.maxZ());
            int maximumZ = clampWorldCoordinate(bounds.maxZ() + 95L - relative.minZ());
            // This needs rowXs sorted ascending, rowStarts one longer than rowXs, and keys sorted
            // by z within each row. A negative result is converted to the insertion point, which
            // is the first row with x at or above minimumX.
            int row = Arrays.binarySearch(rowXs, minimumX);
            if (row < 0) row = -row - 1;
            for (; row < rowXs.length && rowXs[row] <= maximumX; row++) {
                int start = rowStarts[row];
                int end = rowStarts[row + 1];
                for (int candidate = lowerBoundZ(start, end, minimumZ); candidate < end; candidate++) {
                    long key = domain.pointKeys()[candidate];
                    int z = keyZ(key);
                    if (z > maximumZ) break;
                    // Every visited point costs scan budget. Conflict budget is charged only for
                    // candidates that are still live.
                    requireFineScanBudget();
                    if (!support[ordinal][variant].get(candidate)
                            || blocked[ordinal][variant].get(candidate)
                            || exactBlocked[ordinal][variant].get(candidate)) continue;
                    requireFineConflictBudget();
                    var future = futureTemplate.envelope().at(rowXs[row], z);
                    if (!selected.hasMinimumGap(future, 96)) {
                        blocked[ordinal][variant].set(candidate);
                        // availableCount must stay equal to the unblocked support bits. The check
                        // above ensures each candidate is blocked and trailed at most once.
                        availableCount[ordinal][variant]--;
                        blockedTrail.add(encodeBlockedCandidate(ordinal, variant, candidate));
                    }
                }
            }
        }

        /**
         * Returns the first index in [start, end) whose z is at least the given z, or end if there
         * is none.
         */
        private int lowerBoundZ(int start, int end, int z) {
            int low = start;
            int high = end;
            while (low < high) {
                int middle = low + ((high - low) >>> 1);
                if (keyZ(domain.pointKeys()[middle]) < z) low = middle + 1;
                else high = middle;
            }
            return low;
        }

        // Packs ordinal (8 bits), variant (24 bits) and candidate (32 bits) into one trail entry.
        private static long encodeBlockedCandidate(int ordinal, int variant, int candidate) {
            // The ordinal must be below 7 so that it fits the top byte and keeps the packed value
            // non-negative. The variant must fit in 24 bits.
            if (ordinal < 0 || ordinal >= 7 || variant < 0
                    || variant > 0xffffff || candidate < 0) {
                throw new IllegalArgumentException("invalid C3 fine blocked-domain key");
            }
            return ((long) ordinal << 56) | ((long) variant << 32) | (candidate & 0xffffffffL);
        }

        private void requireFineSearchStateBudget() {
            exploredStates++;
            if (exploredStates > maximumSearchStates) {
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:states=" + exploredStates
                        + ";bound=" + maximumSearchStates);
            }
        }

        private void requireFineConflictBudget() {
            conflictChecks++;
            if (conflictChecks > maximumConflictChecks) {
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:conflicts=" + conflictChecks
                        + ";bound=" + maximumConflictChecks);
            }
        }

        private void requireFineScanBudget() {
            scannedPoints++;
            if (scannedPoints > maximumScannedPoints) {
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:scanned_points="
                        + scannedPoints + ";bound=" + maximumScannedPoints);
            }
        }

        private static int clampWorldCoordinate(long coordinate) {
            // After clamping, toIntExact cannot throw.
            return Math.toIntExact(Math.max(Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, coordinate)));
        }

        private static long squaredDistance(long key, RegionalSettlementPlan.Point target) {
            long dx = (long) keyX(key) - target.x();
            long dz = (long) keyZ(key) - target.z();
            // Throws ArithmeticException on overflow. This can happen when dx or dz reaches about
            // 2^31.5.
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

        private static long nearestDistance(long key,
                                            LocalPlaceEnvelope.PlacedEnvelope[] placed) {
            // With nothing placed this returns Long.MAX_VALUE for every key, so this ranking level
            // ties.
            long nearest = Long.MAX_VALUE;
            for (var envelope : placed) {
                nearest = Math.min(nearest, envelope.squaredDistanceTo(keyX(key), keyZ(key)));
            }
            return nearest;
        }

        // Picks the coverage cell farthest from all placed envelopes, ties going to the lowest x, then z.
        private RegionalSettlementPlan.Point fineTarget() {
            // The first placement aims at the preferred capital because no envelope exists yet to
            // measure from.
            if (selectedCount == 0) return grid.preferredCapital();
            var placed = selectedEnvelopes();
            // Needs a non-empty coverage list. A bestDistance of -1 lets the first cell replace
            // this placeholder.
            var best = domain.coverageCells().getFirst().point();
            long bestDistance = -1L;
            for (var coverageCell : domain.coverageCells()) {
                var point = coverageCell.point();
                long nearest = Long.MAX_VALUE;
                for (var placedEnvelope : placed) {
                    nearest = Math.min(nearest, placedEnvelope.squaredDistanceTo(point.x(),
                            point.z()));
                }
                // An equal distance replaces the best only when x is smaller, or when x is equal
                // and z is smaller. The pick therefore does not depend on the order of the
                // coverage cells.
                if (nearest <= bestDistance) {
                    if (nearest != bestDistance) continue;
                    if (point.x() > best.x() || point.x() == best.x()
                            && point.z() >= best.z()) continue;
                }
                best = point;
                bestDistance = nearest;
            }
            return best;
        }

        private boolean compatible(int ordinal, int variant, int candidate) {
            long key = domain.pointKeys()[candidate];
            var proposed = variants.get(ordinal).get(variant).envelope()
                    .at(keyX(key), keyZ(key));
            // Selections are indexed by ordinal, so ordinals 0 to selectedCount-1 are the placed
            // ones. A proposal must keep the 96 gap to each of them.
            for (int selectedOrdinal = 0; selectedOrdinal < selectedCount; selectedOrdinal++) {
                int selectedCandidate = selectedCells[selectedOrdinal];
                int selectedVariant = selectedVariants[selectedOrdinal];
                long selectedKey = domain.pointKeys()[selectedCandidate];
                var existing = variants.get(selectedOrdinal).get(selectedVariant).envelope()
                        .at(keyX(selectedKey), keyZ(selectedKey));
                if (!proposed.hasMinimumGap(existing, 96)) return false;
            }
            return true;
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes() {
            var result = new LocalPlaceEnvelope.PlacedEnvelope[selectedCount];
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                long key = domain.pointKeys()[selectedCells[ordinal]];
                result[ordinal] = variants.get(ordinal).get(selectedVariants[ordinal]).envelope()
                        .at(keyX(key), keyZ(key));
            }
            return result;
        }

        List<BroadPlacement> selectedPlacements() {
            var result = new ArrayList<BroadPlacement>(selectedCount);
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                long key = domain.pointKeys()[selectedCells[ordinal]];
                result.add(new BroadPlacement(variants.get(ordinal).get(selectedVariants[ordinal]),
                        new RegionalSettlementPlan.Point(keyX(key), keyZ(key))));
            }
            return List.copyOf(result);
        }

        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>
                selectedUnaryReceipts() {
            var unaryMask = exactUnaryMask;
            // Requires a mask and all seven ordinals selected. Each receipt is re-evaluated, and
            // any rejection throws.
            if (unaryMask == null || selectedCount < 7) {
                throw new IllegalStateException(
                        "C3 fine prefix lacks exact unary witness authority");
            }
            var result = new ArrayList<GeneratorNativeRegionalGridFactory
                    .ExactLocalPlacementUnaryResult>(7);
            for (int ordinal = 0; ordinal < 7; ordinal++) {
                var template = variants.get(ordinal).get(selectedVariants[ordinal]);
                long key = domain.pointKeys()[selectedCells[ordinal]];
                var receipt = unaryMask.result(grid.zone(), template,
                        new RegionalSettlementPlan.Point(keyX(key), keyZ(key)));
                if (!receipt.accepted()) {
                    throw new IllegalStateException(
                            "selected C3 fine witness lost exact unary validity");
                }
                result.add(receipt);
            }
            return List.copyOf(result);
        }

        BitSet[] selectedSupport() {
            var result = new BitSet[selectedCount];
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                // The clone keeps callers away from search state. Only exactBlocked is removed;
                // local blocks remain.
                result[ordinal] = (BitSet) support[ordinal][selectedVariants[ordinal]].clone();
                result[ordinal].andNot(exactBlocked[ordinal][selectedVariants[ordinal]]);
            }
            return result;
        }

        // Packs variant into the high and candidate into the low 32 bits.
        private static long encodeFineCandidate(int variant, int candidate) {
            // The candidate is masked so that a sign bit cannot spill into the variant half. The
            // decoders below reverse this by shifting and truncating.
            return ((long) variant << 32) | (candidate & 0xffff_ffffL);
        }

        private static int encodedVariant(long encoded) {
            return (int) (encoded >> 32);
        }

        private static int encodedCandidate(long encoded) {
            return (int) encoded;
        }
    }

    private static V8BroadPrefixAttempt selectBroadPlacements(
            C3V7Preparation.Trigger trigger,
            int requiredCount,
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode) {
        // This entry point accepts only the primary-coarse trigger, a required count of exactly 2
        // that matches the role schedule minimum for the zone, support-required stencils, and
        // fully loaded authored variants. Anything else is rejected.
        if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                || requiredCount != C3RegionalRoleSchedule.minimumTarget(5, grid.zone())
                || requiredCount != 2
                || broadStencilMode != BroadStencilMode.SUPPORT_REQUIRED
                || !LazyPreparation.allAuthoredVariantsLoaded(authoredVariantsLoaded)) {
            throw new IllegalArgumentException(
                    "invalid C3 v8 owner/outpost broad-prefix authority");
        }
        // Cities come from ordinal 0. An empty partition fails immediately with a missing-prefix
        // error for that ordinal.
        List<MinimumPrefixCandidate> cityPartition = v8BroadPartition(
                0, usable, dryPoints, routingGrid, scheduledVariants, scheduledStencils);
        if (cityPartition.isEmpty()) {
            throw minimumPrefixMissing(grid.zone(), 0);
        }
        List<Integer> cityOrder = rankMinimumPrefixCandidates(
                0, cityPartition,
                IntStream.range(0, cityPartition.size()).boxed().toList(), List.of(),
                grid, usable, routingGrid);
        List<List<MinimumPrefixCandidate>> prebuiltBroadPartitions =
                prebuildV8BroadPartitions(
                        usable, dryPoints, routingGrid,
                        scheduledVariants, scheduledStencils);
        List<List<LocalPlaceEnvelope.PlacedEnvelope>>
                prebuiltBroadEnvelopes = prebuiltBroadPartitions.stream()
                .map(partition -> partition.stream()
                        .map(MinimumPrefixCandidate::placedEnvelope)
                        .toList())
                .toList();
        V8CoverageGapIndex coverageGapIndex =
                v8CoverageGapIndex(prebuiltBroadEnvelopes);
        V8CoverageDistanceIndex coverageDistanceIndex =
                v8CoverageDistanceIndex(usable);
        V8BroadRoutingAdjacency broadRoutingAdjacency =
                v8BroadRoutingAdjacency(usable, routingGrid);
        // One slot per city index. A null slot means the outposts were never cached, or were
        // dropped to respect the 256 total.
        ArrayList<V8PrimaryOutpostCandidateCache> outpostCandidatesByCity =
                new ArrayList<>(Collections.nCopies(cityPartition.size(), null));
        PrimaryRoadRouteMemo primaryRoadRouteMemo =
                new PrimaryRoadRouteMemo(routingGrid);
        int cachedOutpostCandidateCount = 0;
        V8BroadPrefixAttempt best = null;
        boolean sawRoutedOutpost = false;
        boolean coverageSetAcceleratorAvailable = true;
        coverageSetAcceleratorAvailable = false;
        MinimumPrefixCandidate exactFallbackCity = null;
        V8PrimaryOutpostCandidate exactFallbackOutpost = null;
        long exactFallbackRoutingRevision = -1;
        Optional<V8CoverageMaskIndex> exactCoverageMaskIndex = Optional.empty();
        // One permit per selector pass, so each pass gets its own single repair.
        V8CoverageRepairPermit[] coverageRepairPermits = new V8CoverageRepairPermit[] {
                new V8CoverageRepairPermit(), new V8CoverageRepairPermit()};
        // Pass 0 runs with coverage first and pass 1 without. The second pass revisits every city,
        // reusing cached outposts when the routing revision is unchanged.
        for (int selectorPass = 0; selectorPass < 2; selectorPass++) {
            boolean coverageFirst = selectorPass == 0;
            for (int cityIndex : cityOrder) {
            MinimumPrefixCandidate city =
                    cityPartition.get(cityIndex);
            int citySpatialOwner = v8OwnerIndex(
                    usable, city.anchor());
            // Checked arithmetic keeps an overflow from silently changing the id. For example,
            // variant 2 with 100 usable cells and owner index 7 gives 2 × 100 + 7 = 207.
            int cityCandidateId = LazyC3CandidateSearch.candidateId(
                    Math.addExact(
                            Math.multiplyExact(city.variantOrdinal(), usable.size()),
                            citySpatialOwner),
                    0);
            long outpostRoutingRevision = routingGrid.routingAuthorityRevision();
            V8PrimaryOutpostCandidateCache outpostCache =
                    outpostCandidatesByCity.get(cityIndex);
            int previouslyCached = outpostCache == null
                    ? 0 : outpostCache.candidates().size();
            V8PrimaryOutpostCursor outpostCursor = null;
            PrimaryRoadRouteStage routeStage = null;
            List<V8PrimaryOutpostCandidate> cachedOutpostCandidates = List.of();
            // Cached outposts are reused only if they were built under the same routing revision.
            // Otherwise a new route stage and a lazy cursor rebuild them from the descriptors.
            if (outpostCache != null
                    && outpostCache.routingRevision() == outpostRoutingRevision) {
                cachedOutpostCandidates = outpostCache.candidates();
            } else {
                routeStage = new PrimaryRoadRouteStage(
                        primaryRoadRouteMemo, routingGrid, outpostRoutingRevision);
                List<V8PrimaryOutpostDescriptor> descriptors =
                        v8PrimaryOutpostDescriptors(
                                worldSeed, routingGrid, usable, cityCandidateId, city,
                                scheduledVariants, scheduledStencils);
                outpostCursor = new V8PrimaryOutpostCursor(
                        worldSeed, grid.zone(), routingGrid,
                        routeStage, cityCandidateId, city.template(),
                        city.anchor(), descriptors,
                        scheduledVariants.get(1).size());
            }
            // The next outpost comes from the lazy cursor when one exists, otherwise from the
            // cached list. A null result in either case ends this city.
            for (int outpostIndex = 0;;) {
                V8PrimaryOutpostCandidate outpost =
                        outpostCursor != null
                                ? outpostCursor.nextOrNull()
                                : outpostIndex < cachedOutpostCandidates.size()
                                        ? cachedOutpostCandidates.get(outpostIndex++) : null;
                if (outpost == null) {
                    break;
                }
                sawRoutedOutpost = true;
                if (coverageSetAcceleratorAvailable) {
                    coverageSetAcceleratorAvailable = false;
                    exactFallbackCity = city;
                    exactFallbackOutpost = outpost;
                    exactFallbackRoutingRevision = outpostRoutingRevision;
                    exactCoverageMaskIndex =
                            v8CoverageMaskIndex(usable, prebuiltBroadEnvelopes);
                    V8BroadPrefixAttempt accelerated =
                            v8CoverageSetAcceleratorAttempt(
                                    worldSeed, grid, usable, routingGrid,
                                    scheduledVariants,
                                    prebuiltBroadPartitions, city, outpost,
                                    coverageGapIndex, coverageDistanceIndex,
                                    exactCoverageMaskIndex);
                    if (accelerated != null) {
                        if (outpostCursor != null) {
                            // Reports how many descriptors were demanded, how many exist in total,
                            // and how many were materialized before returning early.
                            System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                    + outpostCursor.nextDescriptor + ";total="
                                    + outpostCursor.descriptors.size()
                                    + ";successful="
                                    + outpostCursor.materialized.size());
                        }
                        logV8RouteCutDiagnostics(
                                grid.zone(), primaryRoadRouteMemo);
                        return accelerated;
                    }
                }
                V8BroadPrefixAttempt attempt =
                        v8ExtendBroadPrefix(
                                worldSeed, grid, usable, dryPoints,
                                routingGrid, scheduledVariants,
                                scheduledStencils, prebuiltBroadPartitions,
                                city, outpost, coverageGapIndex,
                                coverageDistanceIndex, broadRoutingAdjacency,
                                coverageRepairPermits[selectorPass], coverageFirst);
                if (attempt == null) {
                    // This outpost produced no prefix, so move on to the next one.
                    continue;
                }
                // Only a strictly larger attempt replaces the best one, so among equal sizes the
                // earliest attempt is kept.
                if (best == null
                        || attempt.placements().size() > best.placements().size()) {
                    best = attempt;
                }
                // A full prefix has 15 placements: the city (ordinal 0), the outpost (ordinal 1)
                // and one place from each of the 13 broad ordinals 2 to 14. Reaching it ends the
                // whole search.
                if (attempt.placements().size() == 15) {
                    if (outpostCursor != null) {
                        System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                + outpostCursor.nextDescriptor + ";total="
                                + outpostCursor.descriptors.size()
                                + ";successful="
                                + outpostCursor.materialized.size());
                    }
                    logV8RouteCutDiagnostics(grid.zone(), primaryRoadRouteMemo);
                    return attempt;
                }
            }
            if (outpostCursor != null) {
                // The inner loop ends only when the cursor returns null. A cursor that still
                // reports unfinished work at this point is an inconsistent state.
                if (!outpostCursor.exhausted()) {
                    throw new IllegalStateException(
                            "v8 primary outpost cursor stopped before exhaustion");
                }
                List<V8PrimaryOutpostCandidate> completedCandidates =
                        outpostCursor.completedCandidates();
                V8PrimaryOutpostCandidateCache completedCache =
                        new V8PrimaryOutpostCandidateCache(
                                outpostRoutingRevision, completedCandidates);
                // This city's previous cache entry is removed from the running total so it is
                // replaced, not counted twice. For example, a total of 200 with 40 from this city
                // leaves 160, so up to 96 new candidates can be cached, giving 256.
                int retainedWithoutCity = Math.subtractExact(
                        cachedOutpostCandidateCount, previouslyCached);
                // Cache the completed candidates only while all cities together stay within 256.
                if (completedCandidates.size() <= 256 - retainedWithoutCity) {
                    routeStage.discard();
                    outpostCandidatesByCity.set(cityIndex, completedCache);
                    cachedOutpostCandidateCount = Math.addExact(
                            retainedWithoutCity,
                            completedCandidates.size());
                } else {
                    routeStage.commit();
                    outpostCandidatesByCity.set(cityIndex, null);
                    cachedOutpostCandidateCount = retainedWithoutCity;
                }
            }
            }
        }
        if (best != null) {
            logV8RouteCutDiagnostics(grid.zone(), primaryRoadRouteMemo);
            return best;
        }
        logV8RouteCutDiagnostics(grid.zone(), primaryRoadRouteMemo);
        int bestPlacementCount = 0;
        // Here best is null and the count passed is zero, so this check throws. It reports
        // planning-unknown if any outpost was routed, and a missing prefix for ordinal 1
        // otherwise.
        requireV8BroadPrefixOutcome(
                grid.zone(), requiredCount, sawRoutedOutpost,
                bestPlacementCount);
        return Objects.requireNonNull(best,
                "validated v8 broad-prefix result");
    }

    /**
     * The domain is fixed to exactly 2 required places and 0 to 15 placements. Reaching the
     * required count passes silently. A shortfall after a routed outpost means the search was
     * incomplete; with no routed outpost it means the outpost prefix is missing.
     */
    static void requireV8BroadPrefixOutcome(MacroZone zone, int requiredCount,
            boolean sawRoutedOutpost, int bestPlacementCount) {
        Objects.requireNonNull(zone, "v8 broad-prefix outcome zone");
        if (requiredCount != 2 || bestPlacementCount < 0 || bestPlacementCount > 15) {
            throw new IllegalArgumentException("invalid v8 broad-prefix outcome domain");
        }
        if (bestPlacementCount >= requiredCount) {
            return;
        }
        if (sawRoutedOutpost) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=v8-broad-coverage-search-incomplete");
        }
        throw minimumPrefixMissing(zone, 1);
    }

    private static void logV8RouteCutDiagnostics(
            MacroZone zone, PrimaryRoadRouteMemo primaryRoadRouteMemo) {
        RegionalGridRoutePlanner.GraphObservationWorkspace observations =
                primaryRoadRouteMemo.graphObservations;
        if (observations == null) {
            return;
        }
        System.err.println("DTC_V8_ROUTE_CUT zone=" + zone.serializedName()
                + ";lookups=" + observations.reachabilityCutLookups()
                + ";hits=" + observations.reachabilityCutHits()
                + ";astar=" + observations.observedAStarSearches()
                + ";retained=" + observations.retainedReachabilityCutCount());
    }

    private static List<List<MinimumPrefixCandidate>> prebuildV8BroadPartitions(
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
                    scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils) {
        ArrayList<List<MinimumPrefixCandidate>> partitions =
                new ArrayList<>(13);
        // Builds ordinals 2 to 14, 13 partitions in all. List index i holds ordinal i + 2.
        for (int ordinal = 2; ordinal < 15; ordinal++) {
            partitions.add(v8BroadPartition(
                    ordinal, usable, dryPoints, routingGrid,
                    scheduledVariants, scheduledStencils));
        }
        return List.copyOf(partitions);
    }

    private static List<MinimumPrefixCandidate> v8BroadPartition(int ordinal,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
                    scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils) {
        ArrayList<MinimumPrefixCandidate> partition = new ArrayList<>();
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants =
                scheduledVariants.get(ordinal);
        List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
        for (int variantOrdinal = 0; variantOrdinal < variants.size(); variantOrdinal++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                    variants.get(variantOrdinal);
            CoarseStencil stencil = stencils.get(variantOrdinal);
            for (DynamicRegionalPlanner.UsableCell cell : usable) {
                RegionalSettlementPlan.Point anchor = cell.point();
                if (!supports(anchor, stencil, dryPoints, routingGrid)) {
                    continue;
                }
                partition.add(new MinimumPrefixCandidate(
                        template, anchor, variantOrdinal,
                        template.envelope().at(anchor.x(), anchor.z()),
                        cell.suitabilityScore()));
            }
        }
        // Sorting by variant, then x, then z makes the result independent of the order of the
        // usable cells.
        partition.sort(Comparator
                .comparingInt(MinimumPrefixCandidate::variantOrdinal)
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return List.copyOf(partition);
    }

    private static List<V8PrimaryOutpostDescriptor> v8PrimaryOutpostDescriptors(
            long worldSeed,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            int cityCandidateId,
            MinimumPrefixCandidate city,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
                    scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils) {
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants =
                scheduledVariants.get(1);
        List<CoarseStencil> stencils = scheduledStencils.get(1);
        // Ordinal 1 must hold exactly one variant and one stencil. The cursor is sized from the
        // same list.
        if (variants.size() != 1 || stencils.size() != 1) {
            throw new IllegalStateException(
                    "current v8 primary outpost must have exactly one authored variant");
        }
        ArrayList<V8PrimaryOutpostDescriptor> descriptors = new ArrayList<>(MAXIMUM_V8_PRIMARY_OUTPOST_DESCRIPTORS);
        WorldBlueprintV3.Bounds cityBounds = primaryTranslatedBounds(
                city.template().builtBounds(), city.anchor());
        for (int variant = 0; variant < variants.size(); variant++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate =
                    variants.get(variant);
            CoarseStencil outpostStencil = stencils.get(variant);
            // Anchors already reached by an earlier direction, gap or lateral in this variant are
            // skipped.
            HashSet<RegionalSettlementPlan.Point> visited = new HashSet<>();
            for (WorldBlueprintV3.Direction direction : WorldBlueprintV3.Direction.values()) {
                for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                    for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                        RegionalSettlementPlan.Point anchor =
                                primaryScheduledOutpostAnchor(
                                        cityBounds, outpostTemplate.builtBounds(),
                                        direction, gap, lateral,
                                        routingGrid.gridStepBlocks());
                        if (!visited.add(anchor)) {
                            continue;
                        }
                        WorldBlueprintV3.Bounds outpostBounds =
                                primaryTranslatedBounds(
                                        outpostTemplate.builtBounds(), anchor);
                        // Keeps an anchor only if the bounds distance is legal, the bounds gap
                        // equals the horizontal distance, and the stencil is supported. The
                        // support check is given an empty dry-point set rather than the zone's.
                        if (!C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)
                                || cityBounds.gap(outpostBounds)
                                        != C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                                                cityBounds, outpostBounds)
                                || !supports(anchor, outpostStencil, Set.of(), routingGrid)) {
                            continue;
                        }
                        int stableOutpostId = primaryOutpostStableCandidateId(
                                variant, anchor);
                        boolean preferred = C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(
                                cityBounds, outpostBounds);
                        // Each surviving anchor yields one descriptor per tier. The city-edge tier
                        // takes the suffix "authored", and the other tiers take the lower-case
                        // direction name.
                        for (WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier :
                                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.values()) {
                            String suffix = tier
                                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                                    ? "authored"
                                    : direction.name().toLowerCase(Locale.ROOT);
                            String gatewayCandidateId =
                                    primaryOutpostCandidateId(
                                            cityCandidateId, stableOutpostId) + "-" + suffix;
                            descriptors.add(new V8PrimaryOutpostDescriptor(
                                    variant, stableOutpostId, outpostTemplate,
                                    anchor, direction, tier, preferred,
                                    primaryOutpostDomainTie(
                                            worldSeed, outpostTemplate,
                                            anchor, gatewayCandidateId)));
                        }
                    }
                }
            }
        }
        // The cap matches the initial capacity of 192. Exceeding it is an error, not a truncation.
        if (descriptors.size() > MAXIMUM_V8_PRIMARY_OUTPOST_DESCRIPTORS) {
            throw new IllegalStateException(
                    "current v8 primary outpost descriptor schedule overflowed");
        }
        // City-edge descriptors come first, then preferred distances. After that come the seeded
        // tie compared as unsigned, the variant, and x then z, so the order is total and
        // repeatable.
        descriptors.sort((left, right) -> {
            int compared = Integer.compare(
                    left.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                            ? 0 : 1,
                    right.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                            ? 0 : 1);
            if (compared != 0) {
                return compared;
            }
            compared = Boolean.compare(right.preferred(), left.preferred());
            if (compared != 0) {
                return compared;
            }
            // Compared unsigned so that ties with the top bit set sort after the smaller ones
            // instead of before them.
            compared = Long.compareUnsigned(left.stableTie(), right.stableTie());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(left.variantOrdinal(), right.variantOrdinal());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(left.anchor().x(), right.anchor().x());
            return compared != 0
                    ? compared
                    : Integer.compare(left.anchor().z(), right.anchor().z());
        });
        return List.copyOf(descriptors);
    }

    /**
     * Builds a fifteen-place prefix: city, outpost, then one pick from each of the thirteen
     * prebuilt partitions. A mask beam search is tried first, then a greedy per-partition pass.
     * Returns null when no admissible pick or coverage repair succeeds.
     */
    private static V8BroadPrefixAttempt v8CoverageSetAcceleratorAttempt(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
            MinimumPrefixCandidate city, V8PrimaryOutpostCandidate outpost,
            V8CoverageGapIndex coverageGapIndex, V8CoverageDistanceIndex coverageDistanceIndex,
            java.util.Optional<V8CoverageMaskIndex> coverageMaskIndex) {
        // Capacity 15 is city and outpost plus one placement per partition.
        java.util.ArrayList<BroadPlacement> placements = new java.util.ArrayList<>(15);
        placements.add(new BroadPlacement(city.template(), city.anchor()));
        placements.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
        long[] coverageDistances = new long[usable.size()];
        // Long.MAX_VALUE marks a cell no placement has reached yet, so it can never pass the
        // radius test below.
        java.util.Arrays.fill(coverageDistances, Long.MAX_VALUE);
        java.util.Optional<RegionalSettlementPlan.Point> coverageWitness = java.util.Optional.empty();
        for (BroadPlacement placement : placements) {
            coverageWitness = coverageDistanceIndex.updateAndFindWitness(coverageDistances,
                    placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
        }
        java.util.BitSet unservedCells = v8UncoveredCoverageCells(coverageDistances);
        long coverageRadius = 1_500L;
        // 1,500 squared is 2,250,000. multiplyExact throws instead of wrapping if the radius is
        // ever raised past the long range.
        long maximumCoverageSquared = Math.multiplyExact(coverageRadius, coverageRadius);
        java.util.BitSet initialCoveredCells = new java.util.BitSet(usable.size());
        for (int cellIndex = 0; cellIndex < coverageDistances.length; cellIndex++) {
            if (coverageDistances[cellIndex] <= maximumCoverageSquared) {
                initialCoveredCells.set(cellIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, outpost.entry().proposal().proposal());
        // Exactly one gateway road is expected. Its envelope is kept clear of every later
        // placement.
        if (originalRoads.size() != 1) {
            throw new IllegalStateException("v8 coverage-set accelerator lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad = originalRoads.getFirst();
        // The Optional itself must be non-null. An empty one skips the beam and goes straight to
        // the greedy pass.
        Objects.requireNonNull(coverageMaskIndex, "v8 coverage-set mask authority");
        if (coverageMaskIndex.isPresent()) {
            V8CoverageMaskIndex maskIndex = coverageMaskIndex.orElseThrow();
            // Beam search over the mask index; each depth admits only unblocked candidates clear of the gateway road.
            java.util.Optional<List<Integer>> beamCandidateIndexes =
            v8CoverageBeamCandidateIndexes(maskIndex, initialCoveredCells,
                    32, (depth, prefixCandidateIndexes) -> {
                        // Depth counts from 2 like placement ordinals, so the prefix holds one
                        // chosen index for each earlier partition.
                        if (prefixCandidateIndexes.length != depth - 2) {
                            throw new IllegalStateException("v8 coverage-beam prefix depth drifted");
                        }
                        ArrayList<BroadPlacement> prefix = new ArrayList<>();
                        prefix.add(new BroadPlacement(city.template(), city.anchor()));
                        prefix.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
                        for (int prefixIndex = 0; prefixIndex < prefixCandidateIndexes.length; prefixIndex++) {
                            // Prefix slot i always indexes into partition i.
                            MinimumPrefixCandidate prefixCandidate = prebuiltBroadPartitions.get(prefixIndex)
                                    .get(prefixCandidateIndexes[prefixIndex]);
                            prefix.add(new BroadPlacement(prefixCandidate.template(), prefixCandidate.anchor()));
                        }
                        List<LocalPlaceEnvelope.PlacedEnvelope> prefixEnvelopes = prefix.stream()
                                .map(placed -> placed.template().envelope()
                                        .at(placed.anchor().x(), placed.anchor().z()))
                                .toList();
                        List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(depth - 2);
                        BitSet blocked = coverageGapIndex.blockedCandidateIndexes(depth - 2, prefixEnvelopes,
                                -1, -1);
                        java.util.ArrayList<Integer> admissibleCandidates = new java.util.ArrayList<>();
                        for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
                            MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                            // Same admission rule as the greedy pass: not blocked by the gap index
                            // and clear of the gateway road.
                            if (!blocked.get(candidateIndex)
                                    && !gatewayRoad.gatewayRoadEnvelope().overlaps(candidate.placedEnvelope())) {
                                admissibleCandidates.add(candidateIndex);
                            }
                        }
                        return List.copyOf(admissibleCandidates);
                    });
            // An empty beam result falls through to the greedy pass rather than failing.
            if (beamCandidateIndexes.isPresent()) {
                ArrayList<BroadPlacement> accelerated = new ArrayList<>(placements);
                List<Integer> indexes = beamCandidateIndexes.orElseThrow();
                // The beam must pick from every partition, or the prefix would come out short of
                // fifteen.
                if (indexes.size() != prebuiltBroadPartitions.size()) {
                    throw new IllegalStateException("v8 coverage-beam result depth drifted");
                }
                for (int partitionIndex = 0; partitionIndex < indexes.size(); partitionIndex++) {
                    MinimumPrefixCandidate candidate = prebuiltBroadPartitions.get(partitionIndex)
                            .get(indexes.get(partitionIndex));
                    accelerated.add(new BroadPlacement(candidate.template(), candidate.anchor()));
                }
                int acceleratedFloor = coverageDistanceIndex.coverageWitnessFloor(
                        accelerated.stream()
                                .map(placed -> placed.template().envelope()
                                        .at(placed.anchor().x(), placed.anchor().z()))
                                .toList(), 2);
                // Mask acceptance is rechecked with exact distances. A mismatch throws instead of
                // falling back to the greedy pass.
                if (acceleratedFloor < 0) {
                    throw new IllegalStateException("v8 coverage-beam mask acceptance lost exact coverage");
                }
                return new V8BroadPrefixAttempt(accelerated, outpost, acceleratedFloor);
            }
        }
        // Ordinals 2..14 map to partitions 0..12. A full run therefore ends with fifteen
        // placements, the count requireV8ExactCoverageAttempt insists on.
        for (int ordinal = 2; ordinal < 15; ordinal++) {
            List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(ordinal - 2);
            // Envelopes are rebuilt each round so the blocked set includes the pick from the
            // previous ordinal.
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes = placements.stream()
                    .map(placed -> placed.template().envelope().at(placed.anchor().x(), placed.anchor().z()))
                    .toList();
            BitSet blocked = coverageGapIndex.blockedCandidateIndexes(ordinal - 2, placedEnvelopes, -1, -1);
            java.util.BitSet admissible = new java.util.BitSet(partition.size());
            java.util.ArrayList<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes =
                    new java.util.ArrayList<>(partition.size());
            java.util.ArrayList<RegionalSettlementPlan.Point> candidateAnchors =
                    new java.util.ArrayList<>(partition.size());
            int[] variantOrdinals = new int[partition.size()];
            ArrayList<Integer> admissibleCandidateIndexes = new ArrayList<>();
            for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
                MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                candidateEnvelopes.add(candidate.placedEnvelope());
                candidateAnchors.add(candidate.anchor());
                variantOrdinals[candidateIndex] = candidate.variantOrdinal();
                if (!blocked.get(candidateIndex)
                        && !gatewayRoad.gatewayRoadEnvelope().overlaps(candidate.placedEnvelope())) {
                    admissible.set(candidateIndex);
                    admissibleCandidateIndexes.add(candidateIndex);
                }
            }
            // No admissible candidate at any ordinal abandons the whole attempt.
            if (admissibleCandidateIndexes.isEmpty()) {
                return null;
            }
            int chosenIndex;
            // Once every cell is served, the choice falls back to general ranking instead of
            // coverage gain.
            if (unservedCells.isEmpty()) {
                // Already placed entries are rewrapped as candidates so the ranking can see them,
                // each with 0 as the last argument.
                List<MinimumPrefixCandidate> selected = placements.stream()
                        .map(placed -> new MinimumPrefixCandidate(placed.template(), placed.anchor(),
                                authoredVariantIndex(scheduledVariants.get(
                                        placed.template().identity().ordinal()), placed.template()),
                                placed.template().envelope().at(placed.anchor().x(), placed.anchor().z()),
                                0))
                        .toList();
                // The whole partition is ranked, and the first admissible entry in that order
                // wins.
                List<Integer> order = rankMinimumPrefixCandidates(ordinal, partition,
                        java.util.stream.IntStream.range(0, partition.size()).boxed().toList(),
                        selected, grid, usable, routingGrid);
                chosenIndex = -1;
                for (int candidateIndex : order) {
                    if (admissible.get(candidateIndex)) {
                        chosenIndex = candidateIndex;
                        break;
                    }
                }
                if (chosenIndex < 0) {
                    return null;
                }
            } else {
                // Cells are still unserved here, so a coverage witness is expected. orElseThrow
                // fails loudly if one is missing.
                chosenIndex = v8CoverageSetCandidateIndex(usable, unservedCells, coverageWitness.orElseThrow(),
                        candidateEnvelopes, variantOrdinals, candidateAnchors, admissibleCandidateIndexes);
                if (chosenIndex < 0) {
                    return null;
                }
            }
            MinimumPrefixCandidate chosen = partition.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            // Distances are updated with the new pick so the next round's unserved set and witness
            // reflect it.
            coverageWitness = coverageDistanceIndex.updateAndFindWitness(coverageDistances, chosen.placedEnvelope());
            unservedCells = v8UncoveredCoverageCells(coverageDistances);
        }
        int coverageWitnessFloor = coverageDistanceIndex.coverageWitnessFloor(
                placements.stream()
                        .map(placed -> placed.template().envelope()
                                .at(placed.anchor().x(), placed.anchor().z()))
                        .toList(), 2);
        // A negative floor means exact coverage was not reached with the greedy picks.
        if (coverageWitnessFloor < 0) {
            long maximumSquaredDistance = 0L;
            for (long distance : coverageDistances) {
                maximumSquaredDistance = Math.max(maximumSquaredDistance, distance);
            }
            // Repair is attempted only when the largest squared distance passes the eligibility
            // check. That value is Long.MAX_VALUE if some cell was never reached.
            if (v8CoverageRepairStartEligible(true, maximumSquaredDistance)) {
                coverageWitnessFloor = v8RepairBroadPrefixCoverage(usable, prebuiltBroadPartitions,
                        coverageGapIndex, coverageDistanceIndex, originalRoads, placements);
            }
            if (coverageWitnessFloor >= 0) {
                return new V8BroadPrefixAttempt(placements, outpost, coverageWitnessFloor);
            }
            // A diagnostic line goes to stderr before the attempt is dropped.
            System.err.println("DTC_V8_COVERAGE_SET unserved=" + unservedCells.cardinality()
                    + ";maximum_squared=" + maximumSquaredDistance);
            return null;
        }
        return new V8BroadPrefixAttempt(placements, outpost, coverageWitnessFloor);
    }

    /**
     * Verifies a finished prefix and returns its coverage floor. It throws on any broken rule
     * rather than returning a sentinel.
     */
    private static int requireV8ExactCoverageAttempt(List<BroadPlacement> placements,
            V8CoverageDistanceIndex coverageDistanceIndex,
            C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad) {
        if (placements.size() != 15) {
            throw new IllegalStateException("v8 exact-coverage result lost the fixed fifteen locations");
        }
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes = placements.stream()
                .map(placement -> placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()))
                .toList();
        for (int left = 0; left < envelopes.size(); left++) {
            for (int right = left + 1; right < envelopes.size(); right++) {
                // Only the city/outpost pair (0,1) is exempt from the 96-block gap. Each of them
                // must still keep it against every later placement.
                if ((left != 0 || right != 1)
                        && !envelopes.get(left).hasMinimumGap(
                        envelopes.get(right), 96)) {
                    throw new IllegalStateException("v8 exact-coverage result lost the 96-block gap");
                }
            }
        }
        // The check starts at index 2, so the city and outpost may touch the gateway road.
        for (int normalOrdinal = 2; normalOrdinal < envelopes.size(); normalOrdinal++) {
            if (gatewayRoad.gatewayRoadEnvelope().overlaps(envelopes.get(normalOrdinal))) {
                throw new IllegalStateException("v8 exact-coverage result overlaps the primary gateway road");
            }
        }
        int coverageFloor = coverageDistanceIndex.coverageWitnessFloor(
                envelopes, 2);
        // The floor must fall within 2..15, matching the range V8BroadPrefixAttempt accepts.
        if (coverageFloor < 2
                || coverageFloor > placements.size()) {
            throw new IllegalStateException("v8 exact-coverage result lost terminal coverage");
        }
        return coverageFloor;
    }

    private static V8BroadPrefixAttempt v8ExtendBroadPrefix(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable, Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils,
            List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions, MinimumPrefixCandidate city,
            V8PrimaryOutpostCandidate outpost, V8CoverageGapIndex coverageGapIndex,
            V8CoverageDistanceIndex coverageDistanceIndex, V8BroadRoutingAdjacency broadRoutingAdjacency,
            V8CoverageRepairPermit coverageRepairPermit,
            boolean coverageFirst) {
        // Room for 15 placements: the city, the outpost and thirteen broad slots, ordinals 2 to
        // 14.
        ArrayList<BroadPlacement> placements = new ArrayList<>(15);
        placements.add(new BroadPlacement(city.template(), city.anchor()));
        placements.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
        long[] coverageDistances = null;
        BroadDistanceWorkspace canonicalDistanceWorkspace = null;
        int incrementalCoverageFloor = -1;
        Optional<RegionalSettlementPlan.Point> nextCoverageWitness = Optional.empty();
        if (coverageFirst) {
            coverageDistances = new long[usable.size()];
            Arrays.fill(coverageDistances, Long.MAX_VALUE);
            for (BroadPlacement placement : placements) {
                nextCoverageWitness = coverageDistanceIndex.updateAndFindWitness(coverageDistances,
                        placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
            }
            // The last update saw both envelopes, so an empty result means the city and outpost
            // alone already cover every cell, giving a floor of 2.
            if (nextCoverageWitness.isEmpty()) {
                incrementalCoverageFloor = placements.size();
            }
        } else {
            canonicalDistanceWorkspace = BroadDistanceWorkspace.incremental(usable, 15);
            for (BroadPlacement placement : placements) {
                canonicalDistanceWorkspace.appendPlacedEnvelope(
                        placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()),
                        coverageDistanceIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, outpost.entry().proposal().proposal());
        // The outpost proposal must yield exactly one gateway road. Every later candidate is
        // tested against that road's envelope.
        if (originalRoads.size() != 1) {
            throw new IllegalStateException("v8 primary outpost broad prefix lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad = originalRoads.getFirst();
        for (int ordinal = 2; ordinal < 15; ordinal++) {
            // Partitions are indexed from the first broad slot, so ordinal 2 maps to partition 0.
            List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(ordinal - 2);
            BitSet roadBlocked = coverageGapIndex.overlappingCandidateIndexes(
                    ordinal - 2, gatewayRoad.gatewayRoadEnvelope());
            // Placed envelopes are rebuilt for every ordinal, so gap checks see every placement
            // added so far.
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes = placements.stream().map(placement -> placement
                    .template().envelope().at(placement.anchor().x(), placement.anchor().z())).toList();
            Optional<RegionalSettlementPlan.Point> coverageWitness =
                    coverageFirst ? nextCoverageWitness : Optional.empty();
            int coverageChosenIndex = -1;
            long coverageBestDistance = Long.MAX_VALUE;
            // This is the shortcut for the current witness. It takes the first zero-distance
            // candidate, in index order, that is gap-clear and not road-blocked, and it skips
            // building the full admissible set.
            if (coverageWitness.isPresent()) {
                BitSet zeroDistanceCandidates = coverageGapIndex.zeroDistanceCandidateIndexes(
                        ordinal - 2, coverageWitness.orElseThrow());
                int zeroDistanceChoice = -1;
                for (int candidateIndex = zeroDistanceCandidates.nextSetBit(0); candidateIndex >= 0;
                        candidateIndex = zeroDistanceCandidates.nextSetBit(candidateIndex + 1)) {
                    MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                    if (v8PrefixGapClear(candidate.placedEnvelope(), placedEnvelopes)
                            && !roadBlocked.get(candidateIndex)) {
                        zeroDistanceChoice = candidateIndex;
                        break;
                    }
                }
                if (zeroDistanceChoice >= 0) {
                    MinimumPrefixCandidate chosen = partition.get(zeroDistanceChoice);
                    placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
                    nextCoverageWitness = coverageDistanceIndex.updateAndFindWitness(
                            coverageDistances, chosen.placedEnvelope());
                    // The floor records only the first prefix size at which no uncovered witness
                    // remains. Later placements never move it.
                    if (incrementalCoverageFloor < 0 && nextCoverageWitness.isEmpty()) {
                        incrementalCoverageFloor = placements.size();
                    }
                    continue;
                }
            }
            BitSet gapBlocked = coverageGapIndex.blockedCandidateIndexes(
                    ordinal - 2, placedEnvelopes, -1, -1);
            // Admissible means every index in the partition that is neither gap-blocked nor
            // road-blocked.
            BitSet admissible = new BitSet(partition.size());
            admissible.set(0, partition.size());
            admissible.andNot(gapBlocked);
            admissible.andNot(roadBlocked);
            // With no admissible candidate the prefix stays shorter than 15. In coverage-first
            // mode its floor can then remain -1, and the attempt yields null.
            if (admissible.isEmpty()) {
                break;
            }
            if (coverageWitness.isPresent()) {
                V8CoverageCandidateDistances candidateDistances = coverageGapIndex.candidateDistances(
                        ordinal - 2, coverageWitness.orElseThrow());
                for (int candidateIndex = admissible.nextSetBit(0); candidateIndex >= 0;
                        candidateIndex = admissible.nextSetBit(candidateIndex + 1)) {
                    MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                    long distance = candidateDistances.distanceAt(candidateIndex);
                    // Ties on distance go to betterV8CoverageCandidate. A zero distance cannot be
                    // beaten, so the scan stops at the first one in index order, and later
                    // zero-distance candidates are never compared.
                    if (coverageChosenIndex < 0 || distance < coverageBestDistance
                            || distance == coverageBestDistance && betterV8CoverageCandidate(
                            candidate, candidateIndex, partition.get(coverageChosenIndex), coverageChosenIndex)) {
                        coverageChosenIndex = candidateIndex;
                        coverageBestDistance = distance;
                    }
                    if (distance == 0L) {
                        break;
                    }
                }
            }
            int chosenIndex;
            if (coverageWitness.isPresent()) {
                chosenIndex = coverageChosenIndex;
            } else {
                // In coverage-first mode the workspace is built lazily, only once no witness
                // remains. It replays every placement made so far so that ranking sees the whole
                // prefix.
                if (canonicalDistanceWorkspace == null) {
                    canonicalDistanceWorkspace = BroadDistanceWorkspace.incremental(usable, 15);
                    for (BroadPlacement placement : placements) {
                        canonicalDistanceWorkspace.appendPlacedEnvelope(
                                placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()),
                                coverageDistanceIndex);
                    }
                }
                chosenIndex = firstRankedMinimumPrefixCandidate(
                        ordinal, partition, admissible,
                        Objects.requireNonNull(canonicalDistanceWorkspace, "v8 canonical broad-distance workspace"),
                        grid, routingGrid, broadRoutingAdjacency);
            }
            // The admissible set was non-empty, so failing to rank any candidate means the inputs
            // are inconsistent.
            if (chosenIndex < 0) {
                throw new IllegalStateException("v8 broad prefix lost an admissible ranked candidate");
            }
            MinimumPrefixCandidate chosen = partition.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            if (coverageFirst) {
                nextCoverageWitness = coverageDistanceIndex.updateAndFindWitness(
                        coverageDistances, chosen.placedEnvelope());
                if (incrementalCoverageFloor < 0 && nextCoverageWitness.isEmpty()) {
                    incrementalCoverageFloor = placements.size();
                }
            }
            // Once the workspace exists, it must receive every new placement to stay in step with
            // the prefix.
            if (canonicalDistanceWorkspace != null) {
                canonicalDistanceWorkspace.appendPlacedEnvelope(chosen.placedEnvelope(), coverageDistanceIndex);
            }
        }
        // Coverage-first mode reuses the floor tracked during placement. Otherwise the floor is
        // recomputed from the full placement list, starting at size 2.
        int coverageWitnessFloor = coverageFirst
                ? incrementalCoverageFloor
                : coverageDistanceIndex.coverageWitnessFloor(placements.stream().map(placement -> placement
                .template().envelope().at(placement.anchor().x(), placement.anchor().z())).toList(), 2);
        // This is the largest squared distance to any usable cell. Cells that were never reached
        // keep Long.MAX_VALUE.
        long maximumCoverageSquared = 0L;
        if (coverageFirst) {
            for (long distance : coverageDistances) {
                maximumCoverageSquared = Math.max(maximumCoverageSquared, distance);
            }
        }
        boolean coverageRepairAvailable = v8CoverageRepairStartEligible(coverageFirst, maximumCoverageSquared)
                && coverageRepairPermit.tryAcquire(placements.size(), coverageWitnessFloor);
        // The permit is still consumed, but the repair itself is disabled.
        coverageRepairAvailable = false;
        if (coverageWitnessFloor == -1 && coverageRepairAvailable
                && placements.size() == 15) {
            coverageWitnessFloor = v8RepairBroadPrefixCoverage(
                    usable, prebuiltBroadPartitions, coverageGapIndex, coverageDistanceIndex,
                    originalRoads, placements);
        }
        // Without a coverage floor the attempt is discarded as null instead of being wrapped.
        return coverageWitnessFloor < 0 ? null
                : new V8BroadPrefixAttempt(placements, outpost, coverageWitnessFloor);
    }

    /**
     * Searches for an exact-coverage broad prefix from the city and primary outpost,
     * returning null when no mask index is available or the search is exhausted.
     */
    private static V8BroadPrefixAttempt v8CoverageExactFallbackAttempt(long worldSeed,
            List<DynamicRegionalPlanner.UsableCell> usable,
            List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
            MinimumPrefixCandidate city, V8PrimaryOutpostCandidate outpost,
            V8CoverageGapIndex coverageGapIndex, V8CoverageDistanceIndex coverageDistanceIndex,
            Optional<V8CoverageMaskIndex> coverageMaskIndex) {
        // The Optional itself must be non-null. Only an empty one means the search is unavailable.
        Objects.requireNonNull(coverageMaskIndex, "v8 exact-coverage mask authority");
        if (coverageMaskIndex.isEmpty()) {
            return null;
        }
        long[] initialDistances = new long[usable.size()];
        Arrays.fill(initialDistances, Long.MAX_VALUE);
        coverageDistanceIndex.updateAndFindWitness(initialDistances, city.placedEnvelope());
        LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope = outpost.template().envelope()
                .at(outpost.entry().anchor().x(), outpost.entry().anchor().z());
        coverageDistanceIndex.updateAndFindWitness(initialDistances, outpostEnvelope);
        // A cell counts as initially covered when its squared distance is at most 1500 × 1500 =
        // 2,250,000. multiplyExact makes an overflow throw instead of wrapping.
        long radius = 1500L;
        long maximumSquared = Math.multiplyExact(radius, radius);
        BitSet initialCoveredCells = new BitSet(usable.size());
        for (int cellIndex = 0; cellIndex < initialDistances.length; cellIndex++) {
            if (initialDistances[cellIndex] <= maximumSquared) {
                initialCoveredCells.set(cellIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, outpost.entry().proposal().proposal());
        if (originalRoads.size() != 1) {
            throw new IllegalStateException("v8 exact-coverage fallback lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad = originalRoads.getFirst();
        V8CoverageMaskIndex maskIndex = coverageMaskIndex.orElseThrow();
        // The whole search, including building the geometry authority, shares one budget of
        // 50,000,000 work units.
        LazyCumulativeWorkBudget exactWork = new LazyCumulativeWorkBudget(
                "v8-broad-coverage-work", 50_000_000L);
        // A value of -1 means the geometry authority was never finished. The failure log then
        // reports phase "root" instead of "search".
        long exactRootWork = -1L;
        long exactRootGeometryWork = -1L;
        V8CoverageExactGeometryAuthority exactDomains = null;
        Optional<List<Integer>> exactCandidateIndexes;
        try {
            exactDomains = new V8CoverageExactGeometryAuthority(
                    coverageGapIndex, maskIndex, city.placedEnvelope(), outpostEnvelope,
                    gatewayRoad.gatewayRoadEnvelope(), exactWork);
            exactRootWork = exactWork.work();
            exactRootGeometryWork = exactWork.categorizedWork(V8CoverageExactWorkKind.GEOMETRY);
            exactCandidateIndexes = v8CoverageExactCandidateIndexes(
                    maskIndex, initialCoveredCells, exactWork, exactDomains);
        } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
            logV8CoverageExactDiagnostics(
                    "unknown", exactRootWork < 0L ? "root" : "search", exactRootWork, exactRootGeometryWork, exactWork, exactDomains);
            throw unknown;
        }
        logV8CoverageExactDiagnostics(exactCandidateIndexes.isPresent() ? "success" : "exhausted",
                "search", exactRootWork, exactRootGeometryWork, exactWork, exactDomains);
        if (exactCandidateIndexes.isEmpty()) {
            return null;
        }
        ArrayList<BroadPlacement> exactPlacements = new ArrayList<>(2 + prebuiltBroadPartitions.size());
        exactPlacements.add(new BroadPlacement(city.template(), city.anchor()));
        exactPlacements.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
        List<Integer> indexes = exactCandidateIndexes.orElseThrow();
        // Index i selects from partition i, which is ordinal i + 2 after the city and outpost.
        for (int partitionIndex = 0; partitionIndex < indexes.size(); partitionIndex++) {
            MinimumPrefixCandidate candidate = prebuiltBroadPartitions.get(partitionIndex)
                    .get(indexes.get(partitionIndex).intValue());
            exactPlacements.add(new BroadPlacement(candidate.template(), candidate.anchor()));
        }
        // The assembled prefix is checked against the distance index and the gateway road before
        // it is returned.
        int exactFloor = requireV8ExactCoverageAttempt(exactPlacements, coverageDistanceIndex, gatewayRoad);
        return new V8BroadPrefixAttempt(exactPlacements, outpost, exactFloor);
    }

    /** Prints exact-coverage search accounting to standard error. */
    private static void logV8CoverageExactDiagnostics(String result, String phase,
            long rootWork, long rootGeometryWork, LazyCumulativeWorkBudget work,
            V8CoverageExactGeometryAuthority exactDomains) {
        // Everything is written as one semicolon-separated key=value line. Counters from the
        // geometry authority print as 0 when it was never built.
        System.err.println("DTC_V8_COVERAGE_EXACT result=" + result
                + ";phase=" + phase
                + ";root_work=" + rootWork
                + ";root_geometry=" + rootGeometryWork
                + ";work=" + work.work()
                + ";structure=" + work.categorizedWork(V8CoverageExactWorkKind.STRUCTURE)
                + ";witness=" + work.categorizedWork(V8CoverageExactWorkKind.WITNESS)
                + ";union=" + work.categorizedWork(V8CoverageExactWorkKind.UNION)
                + ";expansion=" + work.categorizedWork(V8CoverageExactWorkKind.EXPANSION)
                + ";propagation=" + work.categorizedWork(V8CoverageExactWorkKind.PROPAGATION)
                + ";geometry=" + work.categorizedWork(V8CoverageExactWorkKind.GEOMETRY)
                + ";memo=" + work.categorizedWork(V8CoverageExactWorkKind.MEMO)
                + ";conflict_memo_lookups="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoLookups())
                + ";conflict_memo_hits="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoHits())
                + ";conflict_memo_misses="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoMisses())
                + ";conflict_memo_admissions="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoAdmissions())
                + ";conflict_memo_bypasses="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoBypasses())
                + ";conflict_memo_entries="
                + (exactDomains == null ? 0 : exactDomains.retainedConflictMemoEntries())
                + ";conflict_memo_payload="
                + (exactDomains == null ? 0L : exactDomains.retainedConflictMemoPayloadBytes())
                + ";separation_cache_hits="
                + (exactDomains == null ? 0L : exactDomains.separationCacheHits())
                + ";separation_cache_misses="
                + (exactDomains == null ? 0L : exactDomains.separationCacheMisses())
                + ";separation_cache_admissions="
                + (exactDomains == null ? 0L : exactDomains.separationCacheAdmissions())
                + ";separation_cache_bypasses="
                + (exactDomains == null ? 0L : exactDomains.separationCacheBypasses())
                + ";separation_cache_evictions="
                + (exactDomains == null ? 0L : exactDomains.separationCacheEvictions())
                + ";separation_cache_entries="
                + (exactDomains == null ? 0 : exactDomains.retainedSeparationCacheEntries())
                + ";separation_cache_shapes="
                + (exactDomains == null ? 0 : exactDomains.retainedSeparationCacheShapes()));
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
		while (repairStep < MAXIMUM_V8_COVERAGE_REPAIR_MOVES) {
			Optional<V8AppliedCoverageImprovement> optionalImprovement = v8CoverageImprovementCandidate(usable,
					prebuiltBroadPartitions, coverageGapIndex, originalRoads, placements);
			if (optionalImprovement.isEmpty()) {
				// No single move improves coverage: try a pair of moves if the
				// remaining budget allows two more steps.
				if (repairStep + 2 > MAXIMUM_V8_COVERAGE_REPAIR_MOVES) {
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

    @FunctionalInterface
    interface PrefixResolver<T> {
        /// Resolves the value for the given ordinal after the frozen prefix; empty when none fits.
        Optional<T> resolve(int ordinal, List<T> frozenPrefix);
    }

    private static Optional<V8AppliedCoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> usable, List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
            V8CoverageGapIndex coverageGapIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads, ArrayList<BroadPlacement> placements
    ) {
        // Placed envelopes are listed in placement order, so index i is the envelope at ordinal i.
        List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix = placements.stream()
                .map(placement -> placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()))
                .toList();
        // The witness is taken once from the whole current prefix and shared by every replacement
        // ordinal. If nothing is left uncovered, no replacement is tried at all.
        Optional<RegionalSettlementPlan.Point> optionalWitness = v8FarthestUncoveredWitness(usable, frozenPrefix);
        if (optionalWitness.isEmpty()) {
            return Optional.empty();
        }
        RegionalSettlementPlan.Point witness = optionalWitness.orElseThrow();
        V8AppliedCoverageImprovement best = null;
        MinimumPrefixCandidate bestCandidate = null;
        // Ordinals 0 and 1 are never replaced, so the partition list is offset by two. Partition 0
        // holds the candidates for ordinal 2, and so on. This matches the ordinal >= 2 check in
        // V8AppliedCoverageImprovement.
        for (int replaceOrdinal = 2; replaceOrdinal < placements.size(); replaceOrdinal++) {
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
                // A candidate stays eligible only if the gap index does not block it and swapping
                // it in still keeps the gateway road.
                if (!blocked.get(candidateIndex) && v8RepairKeepsGatewayRoad(
                        originalRoads, frozenPrefix, replaceOrdinal, candidate.placedEnvelope())) {
                    externallyAdmissible.add(candidateIndex);
                }
            }

            Optional<V8CoverageImprovement> optional = v8CoverageImprovementCandidate(usable, frozenPrefix, replaceOrdinal,
                    candidateEnvelopes, variants, candidateAnchors, externallyAdmissible);
            if (optional.isEmpty()) {
                continue;
            }
            V8CoverageImprovement improvement = optional.orElseThrow();
            MinimumPrefixCandidate candidate = partition.get(improvement.candidateIndex());
            // Distance from the chosen candidate to the shared witness. It is used only as the
            // second tie-breaker.
            long witnessDistance = candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z());
            V8AppliedCoverageImprovement applied = new V8AppliedCoverageImprovement(
                    replaceOrdinal, improvement.candidateIndex(), improvement.maximumSquaredDistance(), witnessDistance);
            // Only the single best replacement across all ordinals is kept. The first one found
            // always seeds the comparison.
            if (best == null || betterV8AppliedCoverageImprovement(applied, candidate, best, bestCandidate)) {
                best = applied;
                bestCandidate = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Gives a strict order so the winner does not depend on loop order. Lower is better at each
     * step: worst-case squared distance, then distance to the witness, variant ordinal, anchor x,
     * anchor z, replacement ordinal, and finally candidate index.
     */
    private static boolean betterV8AppliedCoverageImprovement(
            V8AppliedCoverageImprovement candidate, MinimumPrefixCandidate candidatePlacement,
            V8AppliedCoverageImprovement incumbent, MinimumPrefixCandidate incumbentPlacement
    ) {
        int compared = Long.compare(candidate.maximumSquaredDistance(), incumbent.maximumSquaredDistance());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Long.compare(candidate.witnessSquaredDistance(), incumbent.witnessSquaredDistance());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Integer.compare(candidatePlacement.variantOrdinal(), incumbentPlacement.variantOrdinal());
        if (compared != 0) {
            return compared < 0;
        }
        if (candidatePlacement.anchor().x() != incumbentPlacement.anchor().x()) {
            return candidatePlacement.anchor().x() < incumbentPlacement.anchor().x();
        }
        if (candidatePlacement.anchor().z() != incumbentPlacement.anchor().z()) {
            return candidatePlacement.anchor().z() < incumbentPlacement.anchor().z();
        }
        if (candidate.ordinal() != incumbent.ordinal()) {
            return candidate.ordinal() < incumbent.ordinal();
        }
        return candidate.candidateIndex() < incumbent.candidateIndex();
    }

    private static int v8OwnerIndex(List<DynamicRegionalPlanner.UsableCell> ownerCells, RegionalSettlementPlan.Point anchor) {
        for (int owner = 0; owner < ownerCells.size(); owner++) {
            if (ownerCells.get(owner).point().equals(anchor)) {
                return owner;
            }
        }
        // The anchor must equal an owner cell point exactly. If none matches, this throws; if
        // several match, the first index is used.
        throw new IllegalArgumentException("v8 broad city escaped its owner cells");
    }

    private static List<BroadPlacement> selectBroadPlacements(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode
    ) {
        // Uses the default minimum of 7 placements and runs without an exact surface mask.
        return selectBroadPlacements(7, worldSeed, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                null);
    }

    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode
    ) {
        return selectBroadPlacements(requiredCount, worldSeed, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                null);
    }

    private static List<BroadPlacement> selectBroadPlacements(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode,
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        // Uses the default minimum of 7 placements with the given surface mask.
        return selectBroadPlacements(7, worldSeed, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                exactSurfaceMask);
    }

    /// Freezes the longest supported broad prefix; when the minimum schedule cannot be met greedily, the
    /// minimum prefix is completed first and then extended.
    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode,
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        PrefixResolver<BroadPlacement> unboundedResolver = (ordinal, frozenPrefix) -> resolveBroadPlacement(
                worldSeed, ordinal, frozenPrefix, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                broadStencilMode, exactSurfaceMask);
        // With a surface mask, the greedy pass wraps each resolution so a performance blocker past
        // the minimum prefix ends the prefix instead of failing. Without a mask, exceptions pass
        // through unchanged.
        PrefixResolver<BroadPlacement> greedyResolver = exactSurfaceMask == null ? unboundedResolver
                : (ordinal, frozenPrefix) -> {
                    return resolveOptionalExactSurfaceBound(
                            ordinal, () -> unboundedResolver.resolve(ordinal, frozenPrefix));
                };
        try {
            // Grows greedily up to 15 placements, and needs requiredCount of them. A gap inside
            // the required range is reported as MinimumPrefixMissing.
            return freezeMaximumSupportedPrefix(
                    requiredCount,
                    15,
                    greedyResolver,
                    ordinal -> minimumPrefixMissing(grid.zone(), ordinal));
        } catch (MinimumPrefixMissing failure) {
            // Fallback when the greedy pass cannot fill the required prefix. It completes the
            // minimum by another route, handing over the caught failure, and then extends greedily
            // up to 15 again.
            List<BroadPlacement> completedMinimum = completeMinimumSchedulePrefix(requiredCount,
                    worldSeed, grid, usable, dryPoints, routingGrid, assets, scheduledVariants,
                    scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                    exactSurfaceMask, () -> failure);
            return extendSupportedPrefix(
                    15, completedMinimum, greedyResolver);
        }
    }

    static <T> Optional<T> resolveOptionalExactSurfaceBound(
            int ordinal, Supplier<Optional<T>> resolver
    ) {
        Objects.requireNonNull(resolver, "C3 exact-surface optional resolver");
        try {
            return Objects.requireNonNull(resolver.get(), "C3 exact-surface optional resolution");
        } catch (IllegalStateException blocker) {
            // Only ordinals 7 and above may swallow a performance blocker, and then they resolve
            // to empty. Any other IllegalStateException, or any blocker below 7, is rethrown.
            if (ordinal >= 7 && ExactTraderSurfaceMask.isPerformanceBlocker(blocker)) {
                return Optional.empty();
            }
            throw blocker;
        }
    }

    private static Optional<BroadPlacement> resolveBroadPlacement(
            long worldSeed,
            int ordinal,
            List<BroadPlacement> frozenPrefix,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode,
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        BroadDistanceWorkspace distanceWorkspace = BroadDistanceWorkspace.create(usable, frozenPrefix);
        // Ordinal 0 aims at the zone's preferred capital. Every later ordinal aims at the witness
        // of the next unserved pocket, given the prefix frozen so far.
        RegionalSettlementPlan.Point preferred = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(grid, distanceWorkspace, routingGrid).witness();
        int variantOrdinal = 0;
        // Variants are tried in list order and the first one with an anchor wins. The lists are
        // read again on each pass because loadAuthoredVariants replaces them.
        while (true) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = scheduledVariants.get(ordinal);
            List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
            if (variantOrdinal >= variants.size()) {
                // Authored fallback variants are loaded lazily once the scheduled ones are exhausted.
                if (!authoredVariantsLoaded[ordinal]) {
                    loadAuthoredVariants(worldSeed, grid.zone(), ordinal, assets, scheduledVariants,
                            scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode);
                    // Retry only if the authored list is longer than what was already tried.
                    // Otherwise this ordinal has no placement.
                    if (variantOrdinal < scheduledVariants.get(ordinal).size()) {
                        continue;
                    }
                }
                return Optional.empty();
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate variant = variants.get(variantOrdinal);
            // Variants with no trader role, or a run without a mask, use the plain anchor search.
            // Trader variants under a mask need a surface-clear anchor.
            Optional<RegionalSettlementPlan.Point> anchor = exactSurfaceMask == null
                    || variant.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE
                    ? findBroadAnchor(grid, distanceWorkspace, dryPoints, variant.envelope(),
                            stencils.get(variantOrdinal), preferred, routingGrid)
                    : findBroadSurfaceClearAnchor(grid, distanceWorkspace, dryPoints, variant,
                            stencils.get(variantOrdinal), preferred, routingGrid, exactSurfaceMask);
            if (anchor.isPresent()) {
                return Optional.of(new BroadPlacement(variant, anchor.orElseThrow()));
            }
            variantOrdinal++;
        }
    }

    private static void loadAuthoredVariants(long worldSeed, MacroZone zone, int ordinal,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode
    ) {
        if (authoredVariantsLoaded[ordinal]) {
            return;
        }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authoredVariants = C3LocalPlaceTemplatePlanner
                .planVariants(worldSeed, zone, ordinal, C3RegionalRoleSchedule.role(ordinal), assets);
        // The first authored variant must match the scheduled ordinary variant in identity and
        // template hash. Variants already tried by index are not tried again, so a mismatch here
        // would skew the sequence and is treated as fatal.
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate ordinary = scheduledVariants.get(ordinal).getFirst();
        if (!authoredVariants.getFirst().identity().equals(ordinary.identity())
                || !authoredVariants.getFirst().evidence().templateHash()
                .equals(ordinary.evidence().templateHash())) {
            throw new IllegalStateException("C3 ordinary/fallback template sequence drifted");
        }
        // Variants and stencils are rebuilt in the same order, so stencils.get(i) always belongs
        // to variants.get(i).
        scheduledVariants.set(ordinal, List.copyOf(authoredVariants));
        scheduledStencils.set(ordinal, authoredVariants.stream()
                .map(template -> broadStencilMode == BroadStencilMode.ORDINARY
                        ? coarseStencil(template, stencilStep, routingStep)
                        : coarseSupportStencil(template.envelope(), stencilStep))
                .toList());
        // The flag is set only after both lists are replaced. A load that throws leaves it false.
        authoredVariantsLoaded[ordinal] = true;
    }

    private static MinimumPrefixMissing minimumPrefixMissing(MacroZone zone, int ordinal) {
        return new MinimumPrefixMissing(ordinal,
                "C3_COARSE_MINIMUM_SCHEDULE_PREFIX_MISSING:zone=" + zone.serializedName()
                        + ";ordinal=" + ordinal
                        + ";role=" + C3RegionalRoleSchedule.role(ordinal).serializedName());
    }

    private static <T> List<T> extendSupportedPrefix(
            int maximumCount, List<T> frozenPrefix, PrefixResolver<T> resolver
    ) {
        // Each step hands the resolver an immutable snapshot of the placements so far. The loop
        // stops at the first empty result. A prefix already at maximumCount comes back unchanged,
        // and null results are rejected.
        ArrayList<T> selected = new ArrayList<>(List.copyOf(frozenPrefix));
        for (int ordinal = selected.size(); ordinal < maximumCount; ordinal++) {
            Optional<T> next = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(selected)), "C3 prefix resolver result");
            if (next.isEmpty()) {
                break;
            }
            selected.add(Objects.requireNonNull(next.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(selected);
    }

    /*
     * Enumerates the supported candidates of every required slot, then selects one
     * pairwise-compatible candidate per slot.
     */
    private static List<BroadPlacement> completeMinimumSchedulePrefix(
            int required,
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode,
            ExactTraderSurfaceMask exactSurfaceMask,
            java.util.function.Supplier<? extends RuntimeException> noCompletePrefix) {
        // Matches the solver's limit of one to fifteen partitions.
        if (required < 1 || required > 15) {
            throw new IllegalArgumentException(
                    "C3 complete-prefix requirement must be in 1..15");
        }
        ArrayList<List<MinimumPrefixCandidate>> partitions =
                new ArrayList<>(required);
        // Must leave entries at index ordinal in both scheduledVariants and scheduledStencils,
        // since they are read right after. The two lists are parallel by variant index.
        for (int ordinal = 0; ordinal < required; ordinal++) {
            loadAuthoredVariants(
                    worldSeed,
                    grid.zone(),
                    ordinal,
                    assets,
                    scheduledVariants,
                    scheduledStencils,
                    authoredVariantsLoaded,
                    stencilStep,
                    routingStep,
                    broadStencilMode);
            ArrayList<MinimumPrefixCandidate> candidates = new ArrayList<>();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> candidateVariants =
                    scheduledVariants.get(ordinal);
            List<CoarseStencil> candidateStencils =
                    scheduledStencils.get(ordinal);
            for (int variant = 0; variant < candidateVariants.size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        candidateVariants.get(variant);
                CoarseStencil stencil = candidateStencils.get(variant);
                for (DynamicRegionalPlanner.UsableCell cell : usable) {
                    RegionalSettlementPlan.Point anchor = cell.point();
                    if (!supports(anchor, stencil, dryPoints, routingGrid)) {
                        continue;
                    }
                    // The exact surface check applies only to templates with a trader role, and
                    // only when a mask is supplied. A null mask admits every supported anchor.
                    if (exactSurfaceMask != null
                            && template.identity().traderRole()
                            != RegionalSettlementPlan.TraderRole.NONE
                            && !exactSurfaceMask.clear(
                            template.envelope(), anchor)) {
                        continue;
                    }
                    candidates.add(new MinimumPrefixCandidate(
                            template,
                            anchor,
                            variant,
                            template.envelope().at(anchor.x(), anchor.z()),
                            cell.suitabilityScore()));
                }
            }
            // Deterministic canonical order for each partition.
            candidates.sort(Comparator
                    .comparingInt(MinimumPrefixCandidate::variantOrdinal)
                    .thenComparingInt(candidate -> candidate.anchor().x())
                    .thenComparingInt(candidate -> candidate.anchor().z()));
            // A slot with no supported anchor fails before the solver runs. requireNonNull turns a
            // supplier that returns null into a NullPointerException.
            if (candidates.isEmpty()) {
                throw Objects.requireNonNull(noCompletePrefix.get(),
                        "C3 minimum-prefix failure");
            }
            partitions.add(List.copyOf(candidates));
        }
        List<MinimumPrefixCandidate> selected =
                completeOrderedMinimumPrefix(
                        partitions,
                        (partitionOrdinal, candidates, available, selectedCandidates) ->
                                rankMinimumPrefixCandidates(
                                        partitionOrdinal,
                                        candidates,
                                        available,
                                        selectedCandidates,
                                        grid,
                                        usable,
                                        routingGrid),
                        (left, right) -> left.placedEnvelope().hasMinimumGap(
                                right.placedEnvelope(),
                                96),
                        noCompletePrefix);
        // One placement per slot, in slot order. The list size always equals `required`.
        return selected.stream()
                .map(candidate -> new BroadPlacement(
                        candidate.template(), candidate.anchor()))
                .toList();
    }

    /**
     * Shared minimum-prefix solver.
     *
     * <p>Selects one candidate per partition so that every pair is compatible. A
     * depth-first search tries candidates in the ranker's order and narrows every
     * later partition to the candidates compatible with the choice. When no complete
     * prefix exists, the supplied failure is thrown.
     */
    static <T> List<T> completeOrderedMinimumPrefix(
            List<List<T>> partitions,
            PrefixRanker<T> ranker,
            PrefixCompatibility<T> compatibility,
            java.util.function.Supplier<? extends RuntimeException> noCompletePrefix) {
        Objects.requireNonNull(partitions, "C3 minimum-prefix partitions");
        Objects.requireNonNull(ranker, "C3 minimum-prefix ranker");
        Objects.requireNonNull(compatibility, "C3 minimum-prefix compatibility");
        Objects.requireNonNull(noCompletePrefix,
                "C3 minimum-prefix failure supplier");
        // List.copyOf rejects null elements and detaches the partitions from the caller's lists,
        // so indexes stay stable for the whole search.
        List<List<T>> frozen = partitions.stream().map(List::copyOf).toList();
        // Every pair is evaluated once before the search starts.
        MinimumPrefixCompatibilityGraph<T> graph =
                MinimumPrefixCompatibilityGraph.create(
                        frozen, compatibility);
        if (frozen.isEmpty() || frozen.size() > 15) {
            throw new IllegalArgumentException(
                    "C3 complete prefix needs between one and fifteen partitions");
        }
        BitSet[] available = new BitSet[frozen.size()];
        for (int ordinal = 0; ordinal < available.length; ordinal++) {
            // Every candidate starts available. Only forward narrowing removes options.
            available[ordinal] = new BitSet(graph.partition(ordinal).size());
            available[ordinal].set(
                    0, graph.partition(ordinal).size());
        }
        ArrayList<T> selected = new ArrayList<>(available.length);
        if (!searchMinimumSchedulePrefix(
                0, graph, available, selected, ranker)) {
            throw Objects.requireNonNull(noCompletePrefix.get(),
                    "C3 minimum-prefix failure");
        }
        return List.copyOf(selected);
    }

    private static <T> boolean searchMinimumSchedulePrefix(
            int ordinal,
            MinimumPrefixCompatibilityGraph<T> graph,
            BitSet[] available,
            ArrayList<T> selected,
            PrefixRanker<T> ranker) {
        // Every partition has a choice, and each was checked against all earlier choices when they
        // were narrowed.
        if (ordinal == available.length) {
            return true;
        }
        // Indexes come out in ascending order, which is the order the ranker receives them in.
        List<Integer> candidates =
                bitIndexes(available[ordinal]);
        List<Integer> ranked =
                List.copyOf(Objects.requireNonNull(
                        ranker.rank(ordinal,
                                graph.partition(ordinal),
                                candidates,
                                List.copyOf(selected)),
                        "C3 minimum-prefix ranked candidates"));
        // The ranker must return a permutation of the available indexes. The search trusts this to
        // cover every option, so an omission could turn a solvable prefix into a false failure.
        requireCompleteRanking(
                available[ordinal], ranked,
                graph.partition(ordinal).size());
        for (int candidate : ranked) {
            // Cloning the array copies only references. Each narrowed later partition gets a fresh
            // BitSet below, so the caller's sets are never changed and backtracking to the next
            // candidate starts from the unchanged `available`. For example, if partition 1 has
            // {0,1,2} available and this candidate's row is {0,3}, then next[1] becomes {0}.
            BitSet[] next = available.clone();
            boolean viable = true;
            // Forward check: a candidate that leaves any later partition with no compatible option
            // is skipped without recursing, so a dead end is found at the earliest ordinal that
            // causes it.
            for (int future = ordinal + 1;
                 future < available.length; future++) {
                BitSet compatible =
                        (BitSet) available[future].clone();
                compatible.and(graph.compatible(
                        ordinal, future, candidate));
                if (compatible.isEmpty()) {
                    viable = false;
                    break;
                }
                next[future] = compatible;
            }
            if (!viable) {
                continue;
            }
            selected.add(graph.partition(ordinal).get(candidate));
            if (searchMinimumSchedulePrefix(
                    ordinal + 1, graph, next, selected, ranker)) {
                return true;
            }
            // Undoes this ordinal's choice so that `selected` again holds exactly one value per
            // ordinal below the current one before the next ranked candidate is tried.
            selected.removeLast();
        }
        return false;
    }

    /**
     * Returns the set bit positions in ascending order as an immutable list.
     */
    private static List<Integer> bitIndexes(BitSet bits) {
        ArrayList<Integer> values = new ArrayList<>(
                bits.cardinality());
        for (int index = bits.nextSetBit(0);
             index >= 0;
             index = bits.nextSetBit(index + 1)) {
            values.add(index);
        }
        return List.copyOf(values);
    }

    private static void requireCompleteRanking(
            BitSet available,
            List<Integer> ranked,
            int partitionSize) {
        // Checking the size first catches extra or missing entries. The loop below catches
        // duplicates, out-of-range values and indexes that are not available.
        if (ranked.size() != available.cardinality()) {
            throw new IllegalArgumentException(
                    "C3 minimum-prefix ranker omitted or added candidates");
        }
        BitSet remaining = (BitSet) available.clone();
        for (Integer candidate : ranked) {
            int checkedCandidate = Objects.requireNonNull(
                    candidate, "C3 minimum-prefix ranked candidate");
            if (checkedCandidate < 0
                    || checkedCandidate >= partitionSize
                    || !remaining.get(checkedCandidate)) {
                throw new IllegalArgumentException(
                        "C3 minimum-prefix ranker duplicated or escaped candidates");
            }
            remaining.clear(checkedCandidate);
        }
        if (!remaining.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 minimum-prefix ranker omitted candidates");
        }
    }

    private static List<Integer> rankMinimumPrefixCandidates(
            int ordinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> available,
            List<MinimumPrefixCandidate> selected,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        List<BroadPlacement> placements =
                selected.stream()
                        .map(selectedCandidate -> new BroadPlacement(
                                selectedCandidate.template(),
                                selectedCandidate.anchor()))
                        .toList();
        // Rebuilt on every ranking call from the currently selected prefix, so nearest-placed
        // distances reflect exactly the choices made at earlier ordinals.
        BroadDistanceWorkspace distances =
                BroadDistanceWorkspace.create(usable, placements);
        return rankMinimumPrefixCandidates(
                ordinal, candidates, available, distances, grid, routingGrid);
    }

    private static List<Integer> rankMinimumPrefixCandidates(
            int ordinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> available,
            BroadDistanceWorkspace distances,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(
                distances, "C3 minimum-prefix distance workspace");
        // The first slot is pulled toward the preferred capital. Each later slot is pulled toward
        // the witness point of the next pocket that the placements so far leave unserved.
        RegionalSettlementPlan.Point target = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(grid, distances, routingGrid)
                        .witness();
        ArrayList<RankedMinimumPrefixCandidate> ranked =
                new ArrayList<>(available.size());
        for (int candidateIndex : available) {
            MinimumPrefixCandidate candidate =
                    candidates.get(candidateIndex);
            int cell = distances.indexAt(candidate.anchor().x(),
                    candidate.anchor().z());
            // A negative index means the anchor is not one of the usable cells the workspace was
            // built from.
            if (cell < 0) {
                throw new IllegalStateException(
                        "C3 minimum-prefix candidate escaped A_usable");
            }
            ranked.add(new RankedMinimumPrefixCandidate(
                    candidateIndex,
                    candidate.variantOrdinal(),
                    candidate.anchor().squaredDistance(target),
                    distances.distanceToNearestAt(cell),
                    candidate.suitabilityScore(),
                    candidate.anchor()));
        }
        // Variant ordinal dominates, so a lower variant anywhere wins over any distance. Within a
        // variant, nearness to the target comes first. Then come the largest distance from already
        // placed sites, higher suitability, and x then z to make the order total and
        // deterministic.
        ranked.sort(Comparator
                .comparingInt(
                        RankedMinimumPrefixCandidate::variantOrdinal)
                .thenComparingLong(
                        RankedMinimumPrefixCandidate::targetDistance)
                .thenComparing(Comparator
                        .comparingLong(
                                RankedMinimumPrefixCandidate::nearestDistance)
                        .reversed())
                .thenComparing(Comparator
                        .comparingInt(
                                RankedMinimumPrefixCandidate::suitabilityScore)
                        .reversed())
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return ranked.stream()
                .map(RankedMinimumPrefixCandidate::candidateIndex)
                .toList();
    }

    // Mirrors the first rank of rankMinimumPrefixCandidates(...): smaller
    // variant, then smaller target distance, larger nearest-placed distance,
    // larger stored suitability, smaller x, then smaller z. Returns -1 when no
    // candidate is available.
    private static int firstRankedMinimumPrefixCandidate(
            int ordinal,
            List<MinimumPrefixCandidate> candidates,
            BitSet available,
            BroadDistanceWorkspace distances,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency routingAdjacency) {
        Objects.requireNonNull(candidates, "C3 first-ranked partition");
        Objects.requireNonNull(available, "C3 first-ranked candidates");
        Objects.requireNonNull(
                distances, "C3 first-ranked distance workspace");
        // BitSet.length() is the highest set bit plus one, so this rejects any available index
        // past the end of the partition.
        if (available.length() > candidates.size()) {
            throw new IllegalArgumentException(
                    "C3 first-ranked candidates escaped their partition");
        }
        RegionalSettlementPlan.Point target = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(
                        grid, distances, routingGrid, routingAdjacency).witness();
        int bestIndex = -1;
        long bestTargetDistance = 0;
        long bestNearestDistance = 0;
        for (int candidateIndex = available.nextSetBit(0);
             candidateIndex >= 0;
             candidateIndex = available.nextSetBit(candidateIndex + 1)) {
            MinimumPrefixCandidate candidate =
                    candidates.get(candidateIndex);
            int cell = distances.indexAt(candidate.anchor().x(),
                    candidate.anchor().z());
            if (cell < 0) {
                throw new IllegalStateException(
                        "C3 minimum-prefix candidate escaped A_usable");
            }
            long targetDistance =
                    candidate.anchor().squaredDistance(target);
            long nearestDistance = distances.distanceToNearestAt(cell);
            // The first available candidate becomes the incumbent unconditionally, and a strict
            // "better" keeps the earlier one on a full tie. An empty set leaves -1.
            if (bestIndex < 0 || betterRankedMinimumPrefixCandidate(
                    candidate,
                    targetDistance,
                    nearestDistance,
                    candidates.get(bestIndex),
                    bestTargetDistance,
                    bestNearestDistance)) {
                bestIndex = candidateIndex;
                bestTargetDistance = targetDistance;
                bestNearestDistance = nearestDistance;
            }
        }
        return bestIndex;
    }

    private static boolean betterRankedMinimumPrefixCandidate(
            MinimumPrefixCandidate candidate,
            long targetDistance,
            long nearestDistance,
            MinimumPrefixCandidate incumbent,
            long incumbentTargetDistance,
            long incumbentNearestDistance) {
        // Must stay in step with the comparator in rankMinimumPrefixCandidates. Otherwise the
        // first-ranked pick would differ from the head of the full ranking.
        if (candidate.variantOrdinal() != incumbent.variantOrdinal()) {
            return candidate.variantOrdinal()
                    < incumbent.variantOrdinal();
        }
        if (targetDistance != incumbentTargetDistance) {
            return targetDistance < incumbentTargetDistance;
        }
        if (nearestDistance != incumbentNearestDistance) {
            return nearestDistance > incumbentNearestDistance;
        }
        if (candidate.suitabilityScore() != incumbent.suitabilityScore()) {
            return candidate.suitabilityScore()
                    > incumbent.suitabilityScore();
        }
        if (candidate.anchor().x() != incumbent.anchor().x()) {
            return candidate.anchor().x() < incumbent.anchor().x();
        }
        return candidate.anchor().z() < incumbent.anchor().z();
    }

    private record MinimumPrefixCandidate(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor,
            int variantOrdinal,
            LocalPlaceEnvelope.PlacedEnvelope placedEnvelope,
            int suitabilityScore) {
        private MinimumPrefixCandidate {
            Objects.requireNonNull(template, "C3 minimum-prefix template");
            Objects.requireNonNull(anchor, "C3 minimum-prefix anchor");
            Objects.requireNonNull(
                    placedEnvelope, "C3 minimum-prefix envelope");
            // Negative variant ordinals or suitability scores are rejected, so ranking never sees
            // them.
            if (variantOrdinal < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException(
                        "invalid C3 minimum-prefix candidate evidence");
            }
        }
    }

    private record RankedMinimumPrefixCandidate(
            int candidateIndex,
            int variantOrdinal,
            long targetDistance,
            long nearestDistance,
            int suitabilityScore,
            RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Compatibility between the candidates of every earlier partition and every
     * later partition.
     *
     * <p>Every pair is tested exactly once while the graph is constructed. Only
     * forward pairs are evaluated, so the declared rule is treated as symmetric.
     */
    private static final class MinimumPrefixCompatibilityGraph<T> {
        private final List<List<T>> partitions;
        /**
         * Indexed as [leftPartition][rightPartition][leftCandidate] and giving a BitSet over the
         * right partition's candidates. Only entries with left < right are filled, so callers must
         * pass the earlier partition first, as the search does.
         */
        private final BitSet[][][] forwardCompatibility;
        private final long possiblePairCount;
        private final long compatiblePairCount;

        private MinimumPrefixCompatibilityGraph(
                List<List<T>> partitions,
                BitSet[][][] forwardCompatibility,
                long possiblePairCount,
                long compatiblePairCount) {
            this.partitions = List.copyOf(partitions);
            this.forwardCompatibility = forwardCompatibility;
            this.possiblePairCount = possiblePairCount;
            this.compatiblePairCount = compatiblePairCount;
            // compatibleCount can never exceed possibleCount because each tested pair adds at most
            // one to it. This check guards that accounting.
            if (possiblePairCount < compatiblePairCount
                    || compatiblePairCount < 0) {
                throw new IllegalArgumentException(
                        "invalid C3 minimum-prefix compatibility accounting");
            }
        }

        private static <T> MinimumPrefixCompatibilityGraph<T> create(
                List<List<T>> partitions,
                PrefixCompatibility<T> compatibility) {
            Objects.requireNonNull(
                    compatibility,
                    "C3 minimum-prefix compatibility");
            int partitionCount = partitions.size();
            if (partitionCount < 1
                    || partitionCount > 15
                    || partitions.stream().anyMatch(List::isEmpty)) {
                throw new IllegalArgumentException(
                        "C3 minimum-prefix graph needs one to fifteen non-empty partitions");
            }
            BitSet[][][] forward =
                    new BitSet[partitionCount][partitionCount][];
            long possibleCount = 0;
            long compatibleCount = 0;
            for (int leftPartition = 0;
                 leftPartition < partitionCount - 1;
                 leftPartition++) {
                List<T> leftCandidates = partitions.get(leftPartition);
                for (int rightPartition = leftPartition + 1;
                     rightPartition < partitionCount;
                     rightPartition++) {
                    List<T> rightCandidates =
                            partitions.get(rightPartition);
                    // Counts every cross-partition pair, with overflow raising
                    // ArithmeticException. For example, partitions of sizes 2, 3 and 4 give 2*3 +
                    // 2*4 + 3*4 = 26 possible pairs.
                    possibleCount = Math.addExact(
                            possibleCount,
                            Math.multiplyExact(
                                    (long) leftCandidates.size(),
                                    rightCandidates.size()));
                    BitSet[] rows = new BitSet[leftCandidates.size()];
                    for (int left = 0;
                         left < leftCandidates.size();
                         left++) {
                        BitSet row = new BitSet(rightCandidates.size());
                        for (int right = 0;
                             right < rightCandidates.size();
                             right++) {
                            // The rule is evaluated only as (earlier, later). A compatibility that
                            // is not symmetric is therefore seen only in that direction.
                            if (compatibility.compatible(
                                    leftCandidates.get(left),
                                    rightCandidates.get(right))) {
                                row.set(right);
                                compatibleCount = Math.incrementExact(
                                        compatibleCount);
                            }
                        }
                        rows[left] = row;
                    }
                    forward[leftPartition][rightPartition] = rows;
                }
            }
            return new MinimumPrefixCompatibilityGraph<>(
                    partitions,
                    forward,
                    possibleCount,
                    compatibleCount);
        }

        private List<T> partition(int ordinal) {
            return partitions.get(ordinal);
        }

        private BitSet compatible(
                int leftPartition,
                int rightPartition,
                int leftCandidate) {
            return forwardCompatibility
                    [leftPartition][rightPartition][leftCandidate];
        }
    }

    /** Freezes a prefix that must hold at least seven values. */
    static <T> List<T> freezeMaximumSupportedPrefix(
            int maximumCount,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> minimumFailure) {
        // With a fixed requirement of seven, any maximumCount below seven fails the bounds check
        // in the overload below.
        return freezeMaximumSupportedPrefix(
                7, maximumCount, resolver, minimumFailure);
    }

    static <T> List<T> freezeMaximumSupportedPrefix(
            int requiredCount,
            int maximumCount,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> minimumFailure) {
        // For example, required 7 with maximum 5 throws, while 7 with 15 resolves up to fifteen
        // values.
        if (requiredCount < 1
                || requiredCount > maximumCount
                || maximumCount > 15) {
            throw new IllegalArgumentException(
                    "C3 prefix bounds must satisfy 1 <= required <= maximum <= 15");
        }
        Objects.requireNonNull(resolver, "C3 prefix resolver");
        Objects.requireNonNull(minimumFailure,
                "C3 minimum-prefix failure factory");
        ArrayList<T> selected = new ArrayList<>(maximumCount);
        // Greedy with no backtracking: each value is fixed once accepted. The resolver sees an
        // immutable snapshot of the accepted prefix.
        for (int ordinal = 0; ordinal < maximumCount; ordinal++) {
            Optional<T> next = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(selected)),
                    "C3 prefix resolver result");
            // An empty result before the required count is a failure for that ordinal. At or after
            // the required count it simply ends the prefix.
            if (next.isEmpty()) {
                if (ordinal < requiredCount) {
                    throw Objects.requireNonNull(
                            minimumFailure.apply(ordinal),
                            "C3 minimum-prefix failure");
                }
                break;
            }
            selected.add(Objects.requireNonNull(
                    next.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(selected);
    }

    /**
     * Orders the currently available candidate indexes of one partition.
     *
     * <p>The implementation must return exactly the available indexes; omissions
     * or duplicates are rejected.
     */
    @FunctionalInterface
    interface PrefixRanker<T> {
        List<Integer> rank(
                int ordinal,
                List<T> partition,
                List<Integer> available,
                List<T> selected);
    }

    @FunctionalInterface
    interface PrefixCompatibility<T> {
        boolean compatible(T left, T right);
    }

    /**
     * witness is the pocket cell farthest from any existing place. witnessDistance is its squared
     * distance to the nearest place.
     */
    record UnservedPocket(
            int cellCount,
            RegionalSettlementPlan.Point witness,
            long witnessDistance) {
    }

    record CoarseOffsetCheck(
            RegionalSettlementPlan.Point offset,
            int offsetIndex,
            List<StencilEdge> edges) {
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // A copy, so later changes to the caller's list do not reach the check. List.copyOf
            // also rejects null edges.
            edges = List.copyOf(edges);
        }
    }

    // Picks the supported, separated anchor closest to the preferred pocket
    // (or to the largest unserved pocket when none is given).
    static Optional<RegionalSettlementPlan.Point> findBroadAnchor(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, Set<RegionalSettlementPlan.Point> dryPoints,
            LocalPlaceEnvelope templateEnvelope, CoarseStencil stencil, RegionalSettlementPlan.Point preferredPocket,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        // The pocket search runs only when no preferred pocket is given.
        RegionalSettlementPlan.Point target = preferredPocket == null
                ? nextUnservedPocket(grid, distanceWorkspace, routingGrid).witness() : preferredPocket;
        int bestIndex = -1;
        long bestTargetDistance = Long.MAX_VALUE;
        for (int candidateIndex = 0; candidateIndex < distanceWorkspace.cellCount(); candidateIndex++) {
            DynamicRegionalPlanner.UsableCell cell = distanceWorkspace.cellAt(candidateIndex);
            RegionalSettlementPlan.Point point = cell.point();
            if (!supports(point, stencil, dryPoints, routingGrid)) {
                continue;
            }
            LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope = templateEnvelope.at(point.x(), point.z());
            boolean separated = true;
            for (int selectedIndex = 0; selectedIndex < distanceWorkspace.selectedEnvelopeCount(); selectedIndex++) {
                LocalPlaceEnvelope.PlacedEnvelope existing = distanceWorkspace.selectedEnvelopeAt(selectedIndex);
                // The candidate must keep a gap of at least 96 from every envelope already
                // selected. One violation rejects it.
                if (!candidateEnvelope.hasMinimumGap(existing, 96)) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            long targetDistance = point.squaredDistance(target);
            // Skips unless the candidate is strictly closer to the target, or equally close and
            // preferred by the tie rules. The first separated, supported cell is always kept.
            if (bestIndex >= 0 && targetDistance >= bestTargetDistance && (targetDistance != bestTargetDistance
                    || !betterBroadAnchorTie(distanceWorkspace, candidateIndex, bestIndex))) {
                continue;
            }
            bestIndex = candidateIndex;
            bestTargetDistance = targetDistance;
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(distanceWorkspace.cellAt(bestIndex).point());
    }

    // Same selection as findBroadAnchor, but the Trader template must also be
    // clear on the exact surface mask.
    static Optional<RegionalSettlementPlan.Point> findBroadSurfaceClearAnchor(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, Set<RegionalSettlementPlan.Point> dryPoints,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, CoarseStencil stencil,
            RegionalSettlementPlan.Point preferredPocket, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            ExactTraderSurfaceMask exactSurfaceMask) {
        Objects.requireNonNull(template, "C3 exact-surface broad template");
        Objects.requireNonNull(exactSurfaceMask, "C3 exact-surface broad mask");
        // Only Trader templates are accepted, since the exact-surface mask is checked against this
        // template's envelope.
        if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
            throw new IllegalArgumentException("exact-surface broad selection requires a Trader template");
        }
        RegionalSettlementPlan.Point target = preferredPocket == null
                ? nextUnservedPocket(grid, distanceWorkspace, routingGrid).witness() : preferredPocket;
        int bestIndex = -1;
        long bestTargetDistance = Long.MAX_VALUE;
        for (int candidateIndex = 0; candidateIndex < distanceWorkspace.cellCount(); candidateIndex++) {
            DynamicRegionalPlanner.UsableCell cell = distanceWorkspace.cellAt(candidateIndex);
            RegionalSettlementPlan.Point point = cell.point();
            // A cell must pass the coarse support check and also be clear on the exact mask for
            // this template's envelope.
            if (!supports(point, stencil, dryPoints, routingGrid)
                    || !exactSurfaceMask.clear(template.envelope(), point)) {
                continue;
            }
            LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope = template.envelope().at(point.x(), point.z());
            boolean separated = true;
            for (int selectedIndex = 0; selectedIndex < distanceWorkspace.selectedEnvelopeCount(); selectedIndex++) {
                LocalPlaceEnvelope.PlacedEnvelope existing = distanceWorkspace.selectedEnvelopeAt(selectedIndex);
                if (!candidateEnvelope.hasMinimumGap(existing, 96)) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            long targetDistance = point.squaredDistance(target);
            if (bestIndex >= 0 && targetDistance >= bestTargetDistance && (targetDistance != bestTargetDistance
                    || !betterBroadAnchorTie(distanceWorkspace, candidateIndex, bestIndex))) {
                continue;
            }
            bestIndex = candidateIndex;
            bestTargetDistance = targetDistance;
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(distanceWorkspace.cellAt(bestIndex).point());
    }

    // Ties prefer the cell farther from existing places, then the higher
    // suitability, then the lower x and z.
    private static boolean betterBroadAnchorTie(BroadDistanceWorkspace workspace, int candidateIndex,
            int incumbentIndex) {
        long candidateDistance = workspace.distanceToNearestAt(candidateIndex);
        long incumbentDistance = workspace.distanceToNearestAt(incumbentIndex);
        if (candidateDistance != incumbentDistance) {
            return candidateDistance > incumbentDistance;
        }
        DynamicRegionalPlanner.UsableCell candidateCell = workspace.cellAt(candidateIndex);
        DynamicRegionalPlanner.UsableCell incumbentCell = workspace.cellAt(incumbentIndex);
        if (candidateCell.suitabilityScore() != incumbentCell.suitabilityScore()) {
            return candidateCell.suitabilityScore() > incumbentCell.suitabilityScore();
        }
        if (candidateCell.point().x() != incumbentCell.point().x()) {
            return candidateCell.point().x() < incumbentCell.point().x();
        }
        return candidateCell.point().z() < incumbentCell.point().z();
    }

    /**
     * Without the cache, each pocket edge is checked pair by pair through DynamicRegionalPlanner.
     */
    static UnservedPocket nextUnservedPocket(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return nextUnservedPocket(grid, distanceWorkspace, routingGrid, null);
    }

    // Flood-fills connected groups of cells outside the coverage radius (or
    // all cells when every cell is covered) and returns the best group.
    static UnservedPocket nextUnservedPocket(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency broadRoutingAdjacency) {
        // A cache built for another routing grid would answer edge queries for the wrong cells.
        if (broadRoutingAdjacency != null && !broadRoutingAdjacency.owns(routingGrid)) {
            throw new IllegalArgumentException("C3 v8 broad-routing cache belongs to a different grid");
        }
        // Squared distance, so a cell counts as unserved only when its nearest place is more than
        // 1500 away (1500 × 1500 = 2,250,000). It must stay in the same squared units that
        // distanceToNearestAt returns.
        long coverageSquared = 2250000L;
        boolean hasUnserved = false;
        for (int index = 0; index < distanceWorkspace.cellCount(); index++) {
            if (distanceWorkspace.distanceToNearestAt(index) > coverageSquared) {
                hasUnserved = true;
                break;
            }
        }
        boolean[] remaining = new boolean[distanceWorkspace.cellCount()];
        int remainingCount = 0;
        for (int index = 0; index < distanceWorkspace.cellCount(); index++) {
            // When nothing is unserved, every cell is flood-filled, so a pocket still comes back.
            // Only the last index for each point enters, so a point held several times is counted
            // once.
            if ((!hasUnserved || distanceWorkspace.distanceToNearestAt(index) > coverageSquared)
                    && distanceWorkspace.isLastIndexForPoint(index)) {
                remaining[index] = true;
                remainingCount++;
            }
        }
        int step = grid.gridStepBlocks();
        UnservedPocket bestPocket = null;
        // The queue size is at least 1 because doubling a zero-length array at the growth step
        // would never make room.
        int[] open = new int[Math.max(1, remainingCount)];
        int pointOrderCursor = 0;
        // The cursor only moves forward. Cells are never put back once cleared, so each seed is
        // the first remaining cell in the workspace's point order, which makes the pocket order
        // deterministic.
        while (remainingCount != 0) {
            while (pointOrderCursor < distanceWorkspace.cellCount()
                    && !remaining[distanceWorkspace.pointIndexInOrder(pointOrderCursor)]) {
                pointOrderCursor++;
            }
            if (pointOrderCursor >= distanceWorkspace.cellCount()) {
                throw new IllegalStateException("C3 unserved-pocket order lost a remaining cell");
            }
            int firstIndex = distanceWorkspace.pointIndexInOrder(pointOrderCursor);
            int openHead = 0;
            int openTail = 1;
            open[0] = firstIndex;
            int cellCount = 0;
            int witnessIndex = -1;
            while (openHead < openTail) {
                int cellIndex = open[openHead++];
                // A cell can be queued from several neighbours before it is popped. This skip
                // keeps cellCount and remainingCount exact, which is why the queue may need to
                // grow.
                if (!remaining[cellIndex]) {
                    continue;
                }
                remaining[cellIndex] = false;
                remainingCount--;
                cellCount++;
                if (witnessIndex < 0 || betterPocketWitness(distanceWorkspace, cellIndex, witnessIndex)) {
                    witnessIndex = cellIndex;
                }
                RegionalSettlementPlan.Point point = distanceWorkspace.cellAt(cellIndex).point();
                // Directions: 0 = -x, 1 = +x, 2 = -z, 3 = +z.
                for (int direction = 0; direction < 4; direction++) {
                    int neighbourX = switch (direction) {
                        case 0 -> point.x() - step;
                        case 1 -> point.x() + step;
                        default -> point.x();
                    };
                    int neighbourZ = switch (direction) {
                        case 2 -> point.z() - step;
                        case 3 -> point.z() + step;
                        default -> point.z();
                    };
                    int neighbourIndex = distanceWorkspace.indexAt(neighbourX, neighbourZ);
                    if (neighbourIndex >= 0 && remaining[neighbourIndex] && safeC3PocketEdge(routingGrid,
                            broadRoutingAdjacency, distanceWorkspace, cellIndex, direction, neighbourIndex)) {
                        if (openTail == open.length) {
                            // multiplyExact throws on overflow instead of wrapping to a negative
                            // length.
                            open = Arrays.copyOf(open, Math.multiplyExact(open.length, 2));
                        }
                        open[openTail++] = neighbourIndex;
                    }
                }
            }
            // witnessIndex is always set here, because the seed is a remaining cell and is counted
            // first.
            UnservedPocket pocket = new UnservedPocket(cellCount, distanceWorkspace.cellAt(witnessIndex).point(),
                    distanceWorkspace.distanceToNearestAt(witnessIndex));
            if (bestPocket == null || betterUnservedPocket(pocket, bestPocket)) {
                bestPocket = pocket;
            }
        }
        // Throws when the workspace has no cells. findBroadAnchor reaches this whenever
        // preferredPocket is null.
        return Objects.requireNonNull(bestPocket, "C3 unserved pocket");
    }

    private static boolean safeC3PocketEdge(RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency broadRoutingAdjacency, BroadDistanceWorkspace distanceWorkspace, int fromIndex,
            int direction, int toIndex) {
        // Without a routing grid, every grid neighbour counts as connected.
        if (routingGrid == null) {
            return true;
        }
        // The cache is queried by direction index, so it relies on the 0..3 numbering used in the
        // flood fill.
        return broadRoutingAdjacency == null
                ? DynamicRegionalPlanner.safeC3CoarseEdge(routingGrid, distanceWorkspace.cellAt(fromIndex).point(),
                        distanceWorkspace.cellAt(toIndex).point())
                : broadRoutingAdjacency.safeEdge(distanceWorkspace, fromIndex, direction, toIndex);
    }

    private static boolean pointBefore(RegionalSettlementPlan.Point candidate, RegionalSettlementPlan.Point incumbent) {
        return candidate.x() < incumbent.x() || candidate.x() == incumbent.x() && candidate.z() < incumbent.z();
    }

    /**
     * The farther cell from existing places wins. Ties go to the lower x, then the lower z.
     */
    private static boolean betterPocketWitness(BroadDistanceWorkspace workspace, int candidateIndex, int incumbentIndex) {
        long candidateDistance = workspace.distanceToNearestAt(candidateIndex);
        long incumbentDistance = workspace.distanceToNearestAt(incumbentIndex);
        if (candidateDistance != incumbentDistance) {
            return candidateDistance > incumbentDistance;
        }
        return pointBefore(workspace.cellAt(candidateIndex).point(), workspace.cellAt(incumbentIndex).point());
    }

    /**
     * The larger pocket wins, then the farther witness, then the witness with the lower x, then
     * the lower z.
     */
    private static boolean betterUnservedPocket(UnservedPocket candidate, UnservedPocket incumbent) {
        if (candidate.cellCount() != incumbent.cellCount()) {
            return candidate.cellCount() > incumbent.cellCount();
        }
        if (candidate.witnessDistance() != incumbent.witnessDistance()) {
            return candidate.witnessDistance() > incumbent.witnessDistance();
        }
        if (candidate.witness().x() != incumbent.witness().x()) {
            return candidate.witness().x() < incumbent.witness().x();
        }
        return candidate.witness().z() < incumbent.witness().z();
    }

    private static CoarseStencil coarseStencil(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int gridStepBlocks, int routingStepBlocks) {
        return coarseStencil(template.envelope(), gridStepBlocks, routingStepBlocks);
    }

    // Grid offsets within the envelope's halo, each with edges to its +x and
    // +z neighbours that are also part of the stencil.
    static CoarseStencil coarseStencil(LocalPlaceEnvelope envelope, int gridStepBlocks, int routingStepBlocks) {
        Objects.requireNonNull(envelope, "C3 coarse stencil envelope");
        // The halo widens the envelope bounds on every side before the grid scan. It is the same
        // 384 used for edge sampling.
        int halo = 384;
        int minZ = alignDown(Math.subtractExact(envelope.bounds().minZ(), halo), gridStepBlocks);
        int maxZ = alignUp(Math.addExact(envelope.bounds().maxZ(), halo), gridStepBlocks);
        int minX = alignDown(Math.subtractExact(envelope.bounds().minX(), halo), gridStepBlocks);
        int maxX = alignUp(Math.addExact(envelope.bounds().maxX(), halo), gridStepBlocks);
        HashSet<RegionalSettlementPlan.Point> offsets = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, gridStepBlocks)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, gridStepBlocks)) {
                if (envelope.containsWithinDilation(x, z, halo)) {
                    offsets.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        // The anchor offset is always checked, even when the envelope's halo does not reach it.
        offsets.add(new RegionalSettlementPlan.Point(0, 0));
        // Sorting by x then z fixes the check order and the routing point indexes, independent of
        // HashSet iteration order.
        List<RegionalSettlementPlan.Point> canonical = offsets.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        HashMap<RegionalSettlementPlan.Point, Integer> routingPointIndexes = new HashMap<>();
        ArrayList<RegionalSettlementPlan.Point> routingPoints = new ArrayList<>();
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(canonical.size());
        for (RegionalSettlementPlan.Point offset : canonical) {
            // Each offset gets its index before its edges are sampled, so offsets and edge samples
            // share one index space. The indexes depend on the sorted order above.
            int offsetIndex = routingPointIndex(offset, routingPointIndexes, routingPoints);
            ArrayList<StencilEdge> edges = new ArrayList<>(2);
            // Only the +x and +z neighbours are used, so each pair of adjacent offsets gets
            // exactly one edge.
            for (RegionalSettlementPlan.Point neighbour : List.of(
                    new RegionalSettlementPlan.Point(offset.x() + gridStepBlocks, offset.z()),
                    new RegionalSettlementPlan.Point(offset.x(), offset.z() + gridStepBlocks))) {
                if (offsets.contains(neighbour)) {
                    edges.add(stencilEdge(envelope, offset, neighbour, routingStepBlocks, routingPointIndexes,
                            routingPoints));
                }
            }
            checks.add(new CoarseOffsetCheck(offset, offsetIndex, edges));
        }
        return new CoarseStencil(checks, routingPoints, gridStepBlocks, routingStepBlocks, envelope, false);
    }

    // Grid offsets inside the dry core or abutment; falls back to a single
    // 16-aligned sample when the grid misses them all.
    static CoarseStencil coarseSupportStencil(LocalPlaceEnvelope envelope, int gridStepBlocks) {
        Objects.requireNonNull(envelope, "C3 support stencil envelope");
        LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
        int minZ = alignDown(bounds.minZ(), gridStepBlocks);
        int maxZ = alignUp(bounds.maxZ(), gridStepBlocks);
        int minX = alignDown(bounds.minX(), gridStepBlocks);
        int maxX = alignUp(bounds.maxX(), gridStepBlocks);
        HashSet<RegionalSettlementPlan.Point> offsets = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, gridStepBlocks)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, gridStepBlocks)) {
                if (envelope.contains(x, z, LocalPlaceEnvelope.Category.DRY_CORE, LocalPlaceEnvelope.Category.ABUTMENT)) {
                    offsets.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        if (offsets.isEmpty()) {
            // Fallback: take the first row span, in rowSpans order, that has dry core or abutment
            // and a z that is a multiple of 16. Use its first 16-aligned x, and stop at the first
            // hit.
            for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
                if (!span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                        && !span.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT) || Math.floorMod(span.z(), 16) != 0) {
                    continue;
                }
                int x = alignUp(span.minX(), 16);
                if (x <= span.maxX()) {
                    offsets.add(new RegionalSettlementPlan.Point(x, span.z()));
                    break;
                }
            }
        }
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException("C3 support geometry has no 16-aligned dry/abutment sample");
        }
        List<RegionalSettlementPlan.Point> canonical = offsets.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(canonical.size());
        for (int index = 0; index < canonical.size(); index++) {
            checks.add(new CoarseOffsetCheck(canonical.get(index), index, List.of()));
        }
        // Offset indexes equal positions in the canonical list, which is also the routing point
        // list, so lookups line up. The support stencil has no edges, and its routing step never
        // exceeds 16.
        return new CoarseStencil(checks, canonical, gridStepBlocks, Math.min(16, gridStepBlocks), envelope, true);
    }

    // Samples the edge at routing-step intervals; each included sample is
    // marked when it starts a new run of included samples.
    private static StencilEdge stencilEdge(LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point firstOffset,
            RegionalSettlementPlan.Point secondOffset, int routingStepBlocks,
            HashMap<RegionalSettlementPlan.Point, Integer> routingPointIndexes,
            ArrayList<RegionalSettlementPlan.Point> routingPoints) {
        // Stencil edges join +x or +z neighbours, so dx and dz are each -1, 0 or 1 with only one
        // of them non-zero. The length is the span along that axis.
        int dx = Integer.compare(secondOffset.x(), firstOffset.x());
        int dz = Integer.compare(secondOffset.z(), firstOffset.z());
        long deltaX = Math.abs((long) secondOffset.x() - firstOffset.x());
        long deltaZ = Math.abs((long) secondOffset.z() - firstOffset.z());
        // toIntExact throws when an edge spans more than an int can hold.
        int length = Math.toIntExact(Math.max(deltaX, deltaZ));
        // Checked before the division below so that a zero step cannot divide by zero.
        if (routingStepBlocks < 1) {
            throw new IllegalArgumentException("C3 stencil routing step must be positive");
        }
        long maximumSampleCount = (long) length / routingStepBlocks + 1L;
        if (maximumSampleCount > Integer.MAX_VALUE) {
            throw new ArithmeticException("C3 coarse stencil edge is too large");
        }
        int[] encodedSamples = new int[Math.toIntExact(maximumSampleCount)];
        int sampleCount = 0;
        boolean previousIncluded = false;
        int distance = 0;
        while (true) {
            int relativeX = Math.addExact(firstOffset.x(), Math.multiplyExact(dx, distance));
            int relativeZ = Math.addExact(firstOffset.z(), Math.multiplyExact(dz, distance));
            // This dilation must equal the 384 halo in coarseStencil. Otherwise edge samples and
            // stencil offsets would disagree about which points are inside.
            boolean included = envelope.containsWithinDilation(relativeX, relativeZ, 384);
            if (included) {
                RegionalSettlementPlan.Point relativePoint = new RegionalSettlementPlan.Point(relativeX, relativeZ);
                // The flag is set when a sample follows an excluded one (or is first), marking the
                // start of a run. The pattern in, out, in gives two run starts.
                encodedSamples[sampleCount++] = StencilEdge.encode(routingPointIndex(relativePoint, routingPointIndexes,
                        routingPoints), !previousIncluded);
            }
            previousIncluded = included;
            // Stops once the next sample would pass the edge's end. For example, length 32 with
            // step 12 samples 0, 12 and 24, which is 32 / 12 + 1 = 3 samples. The far endpoint is
            // only sampled when the step divides the length.
            if (distance > length - routingStepBlocks) {
                return new StencilEdge(sampleCount == encodedSamples.length ? encodedSamples
                        : Arrays.copyOf(encodedSamples, sampleCount));
            }
            distance += routingStepBlocks;
        }
    }

    private static int routingPointIndex(RegionalSettlementPlan.Point point,
            HashMap<RegionalSettlementPlan.Point, Integer> indexes, ArrayList<RegionalSettlementPlan.Point> points) {
        // Points shared by several edges, or by an offset and an edge, reuse one index. The
        // routing point list therefore holds each point once.
        Integer existing = indexes.get(point);
        if (existing != null) {
            return existing;
        }
        int index = points.size();
        // Indexes above 0x3fff_ffff do not fit the primitive encoding used by StencilEdge.encode,
        // so they fail here instead of being truncated.
        if (index > 0x3fff_ffff) {
            throw new ArithmeticException("C3 routing point index exceeds its primitive encoding");
        }
        points.add(point);
        indexes.put(point, index);
        return index;
    }

    static boolean supports(RegionalSettlementPlan.Point anchor, CoarseStencil stencil,
            Set<RegionalSettlementPlan.Point> dryPoints, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(anchor, "C3 coarse stencil anchor");
        return supports(anchor.x(), anchor.z(), stencil, dryPoints, routingGrid);
    }

    private static boolean supports(int anchorX, int anchorZ, CoarseStencil stencil,
            Set<RegionalSettlementPlan.Point> dryPoints, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return supports(anchorX, anchorZ, stencil, dryPoints, routingGrid, null);
    }

    /**
     * Without a routing grid, support only needs every stencil offset to land on a dry point. With
     * one, every offset needs a surface sample and every edge of that offset must pass. A stencil
     * with no checks supports any anchor.
     */
    private static boolean supports(int anchorX, int anchorZ, CoarseStencil stencil,
                                    Set<RegionalSettlementPlan.Point> dryPoints,
                                    RegionalGridRoutePlanner.RoutingGridView routingGrid,
                                    LazyWorkRecorder supportWork) {
        // The workspace is reset to this anchor only when a grid exists, because only the grid
        // branch reads it.
        RoutingSampleWorkspace sampleCache = routingGrid == null ? null : stencil.resetWorkspace(anchorX, anchorZ);
        for (CoarseOffsetCheck check : stencil.checks()) {
            RegionalSettlementPlan.Point offset = check.offset();
            if (routingGrid == null) {
                // addExact throws rather than wrapping to a far-away point when anchor plus offset
                // leaves the int range.
                RegionalSettlementPlan.Point worldPoint = new RegionalSettlementPlan.Point(Math.addExact(anchorX, offset.x()),
                        Math.addExact(anchorZ, offset.z()));
                if (!dryPoints.contains(worldPoint)) {
                    return false;
                }
                continue;
            }
            if (supportWork != null) {
                supportWork.record();
            }
            // Long.MIN_VALUE is the "no surface here" result, which rejects the anchor.
            if (sampleCache.sampleSurfaceY(routingGrid, check.offsetIndex(), stencil.placementSupportSurface()) == Long.MIN_VALUE) {
                return false;
            }
            for (StencilEdge edge : check.edges()) {
                if (!safeStencilEdge(routingGrid, sampleCache, edge, supportWork)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the encoded samples in order. Within a segment, neighbouring samples may differ by at
     * most 10 in surface Y, and the grid must allow the step between them. An edge with no samples
     * passes.
     */
    private static boolean safeStencilEdge(RegionalGridRoutePlanner.RoutingGridView routingGrid,
                                           RoutingSampleWorkspace sampleCache,
                                           StencilEdge edge,
                                           LazyWorkRecorder supportWork) {
        boolean hasPrevious = false;
        int previousX = 0;
        int previousZ = 0;
        int previousSurfaceY = 0;
        for (int sampleIndex = 0; sampleIndex < edge.sampleCount(); sampleIndex++) {
            int encodedSample = edge.encodedSampleAt(sampleIndex);
            if (StencilEdge.startsSegment(encodedSample)) {
                // A new segment drops continuity, so its first sample is never compared with the
                // last sample of the previous segment.
                hasPrevious = false;
            }
            int pointIndex = StencilEdge.relativePointIndex(encodedSample);
            int worldX = sampleCache.worldX(pointIndex);
            int worldZ = sampleCache.worldZ(pointIndex);
            if (supportWork != null) {
                supportWork.record();
            }
            long sampledSurfaceY = sampleCache.sampleSurfaceY(routingGrid, pointIndex, false);
            if (sampledSurfaceY == Long.MIN_VALUE) {
                return false;
            }
            // Throws if a sampled height does not fit in an int.
            int surfaceY = Math.toIntExact(sampledSurfaceY);
            if (hasPrevious) {
                // Subtracting as long keeps extreme heights from overflowing. Heights 64 then 74
                // pass, 64 then 75 fail.
                if (Math.abs((long) surfaceY - previousSurfaceY) > 10L) {
                    return false;
                }
                // A second work unit is recorded for the step check, so a sample can count twice.
                if (supportWork != null) {
                    supportWork.record();
                }
                if (!routingGrid.allowsStep(previousX, previousZ, worldX, worldZ)) {
                    return false;
                }
            }
            hasPrevious = true;
            previousX = worldX;
            previousZ = worldZ;
            previousSurfaceY = surfaceY;
        }
        return true;
    }

    /**
     * floorDiv rounds toward negative infinity, so alignDown(-5, 4) is -8, not -4. A step of 0
     * throws ArithmeticException.
     */
    private static int alignDown(int value, int step) {
        return Math.floorDiv(value, step) * step;
    }

    /**
     * Already-aligned values are returned unchanged: alignUp(8, 4) is 8 and alignUp(-5, 4) is -4.
     */
    private static int alignUp(int value, int step) {
        int down = alignDown(value, step);
        return down == value ? value : Math.addExact(down, step);
    }

    // Packs x into the high and z into the low 32 bits.
    private static long pointKey(int x, int z) {
        // z is masked so a negative z does not sign-extend over x. For example, (1, -1) packs to
        // 0x00000001_FFFFFFFF.
        return ((long) x << 32) | ((long) z & 0xffff_ffffL);
    }

    private static int keyX(long key) {
        // The arithmetic shift restores a negative x.
        return (int) (key >> 32);
    }

    private static int keyZ(long key) {
        return (int) key;
    }

    /**
     * Orders by signed x, then signed z. Comparing the raw longs would put z = -1 after z = 0
     * because the low half is unsigned.
     */
    private static int comparePointKeys(long first, long second) {
        int firstX = keyX(first);
        int secondX = keyX(second);
        int compared = Integer.compare(firstX, secondX);
        return compared != 0 ? compared : Integer.compare(keyZ(first), keyZ(second));
    }

    /**
     * The support count must split exactly into clear, water, lava and ocean counts. A blocked
     * witness exists exactly when some support was not clear. For example, support 5 with clear 3,
     * water 1 and lava 1 requires hasBlockedWitness true.
     */
    record SurfacePartitionEvidence(
            long supportCandidates,
            long clearCandidates,
            long dryCoreWaterCandidates,
            long envelopeLavaCandidates,
            long envelopeOceanCandidates,
            boolean hasBlockedWitness,
            long firstBlockedKey) {

        SurfacePartitionEvidence {
            if (supportCandidates < 0L
                    || clearCandidates < 0L
                    || dryCoreWaterCandidates < 0L
                    || envelopeLavaCandidates < 0L
                    || envelopeOceanCandidates < 0L
                    || clearCandidates + dryCoreWaterCandidates + envelopeLavaCandidates + envelopeOceanCandidates
                    != supportCandidates
                    || hasBlockedWitness != supportCandidates > clearCandidates) {
                throw new IllegalArgumentException("invalid C3 surface-partition evidence");
            }
        }

        /**
         * No witness, so its key 0 is only a placeholder.
         */
        static SurfacePartitionEvidence empty() {
            return new SurfacePartitionEvidence(0L, 0L, 0L, 0L, 0L, false, 0L);
        }

        /**
         * Counts add with overflow checks. The first witness is kept, and the other's is used only
         * when this one has none.
         */
        SurfacePartitionEvidence plus(SurfacePartitionEvidence other) {
            Objects.requireNonNull(other, "C3 surface-partition evidence");
            return new SurfacePartitionEvidence(
                    Math.addExact(supportCandidates, other.supportCandidates),
                    Math.addExact(clearCandidates, other.clearCandidates),
                    Math.addExact(dryCoreWaterCandidates, other.dryCoreWaterCandidates),
                    Math.addExact(envelopeLavaCandidates, other.envelopeLavaCandidates),
                    Math.addExact(envelopeOceanCandidates, other.envelopeOceanCandidates),
                    hasBlockedWitness || other.hasBlockedWitness,
                    hasBlockedWitness ? firstBlockedKey : other.firstBlockedKey);
        }
    }

    /**
     * Caches exact unary placement preflights per template instance and anchor. Only first-time
     * pairs count toward the probe bound.
     */
    static final class ExactLocalPlacementUnaryMask {

        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        /**
         * Identity keys, so equal but distinct template instances are cached and probed
         * separately.
         */
        private final IdentityHashMap<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate,
                Long2ObjectOpenHashMap<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>> results =
                new IdentityHashMap<>();
        private long probes;

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, 65_536L);
        }

        ExactLocalPlacementUnaryMask(PrimitiveRoutingComponentAuthority authority, long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact local-placement unary authority");
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException("exact local-placement unary probe bound must be positive");
            }
            if (!authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
                throw new IllegalArgumentException("routing view lacks exact local-placement unary authority");
            }
            this.maximumProbes = maximumProbes;
        }

        GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(zone, "exact unary macro zone");
            Objects.requireNonNull(template, "exact unary C3 template");
            Objects.requireNonNull(anchor, "exact unary C3 anchor");
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            // The zone is compared by reference, not equals.
            if (identity.zone() != zone) {
                throw new IllegalArgumentException("exact unary C3 template belongs to another macro zone");
            }
            var byAnchor = results.get(template);
            long key = pointKey(anchor.x(), anchor.z());
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult cached = byAnchor == null
                    ? null
                    : byAnchor.get(key);
            long currentRevision = authority.exactLocalPlacementUnaryAuthorityRevision();
            // Rejections are reused for good. Acceptances are reused only while the authority
            // revision is unchanged.
            if (cached != null
                    && (!cached.accepted() || cached.routingAuthorityRevision() == currentRevision)) {
                return cached;
            }
            // A stale acceptance is re-requested without counting as a probe.
            if (cached != null) {
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult refreshed = request(
                        zone, template, anchor);
                byAnchor.put(key, refreshed);
                return refreshed;
            }
            // The counter grows before the check, so the call that exceeds the bound throws and
            // the message reports probes as bound + 1.
            probes++;
            if (probes > maximumProbes) {
                throw new IllegalStateException("C3_EXACT_LOCAL_PLACEMENT_UNARY_PERFORMANCE_BLOCKER:probes="
                        + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult computed = request(
                    zone, template, anchor);
            if (byAnchor == null) {
                byAnchor = new Long2ObjectOpenHashMap<>();
                results.put(template, byAnchor);
            }
            byAnchor.put(key, computed);
            return computed;
        }

        private GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult request(
                MacroZone zone,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult computed = Objects.requireNonNull(
                    authority.exactLocalPlacementUnaryPreflight(
                            zone,
                            identity.ordinal(),
                            template.evidence(),
                            template.envelope(),
                            template.gateway(),
                            anchor),
                    "exact local-placement unary result");
            // Throws if the authority answers for a different zone, template, hash or anchor than
            // requested.
            if (!computed.matches(zone, identity.ordinal(), template.evidence().templateHash(), anchor)) {
                throw new IllegalStateException("exact local-placement unary result escaped its request");
            }
            return computed;
        }

        long probes() {
            return probes;
        }
    }

    /**
     * Caches exact local-envelope surface preflights per envelope instance and anchor. Every cache
     * miss counts toward the probe bound.
     */
    static final class ExactTraderSurfaceMask {

        private static final GeneratorNativeRegionalGridFactory.LocalSurfacePreflight[]
                PREFLIGHT_VALUES = GeneratorNativeRegionalGridFactory.LocalSurfacePreflight.values();

        private final PrimitiveRoutingComponentAuthority authority;
        private final long maximumProbes;
        private final IdentityHashMap<LocalPlaceEnvelope, Long2ByteOpenHashMap> states =
                new IdentityHashMap<>();
        private long probes;

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority) {
            this(authority, MAXIMUM_EXACT_TRADER_SURFACE_PREFLIGHTS);
        }

        ExactTraderSurfaceMask(PrimitiveRoutingComponentAuthority authority, long maximumProbes) {
            this.authority = Objects.requireNonNull(authority, "exact trader-surface authority");
            if (maximumProbes < 1L) {
                throw new IllegalArgumentException("exact trader-surface probe bound must be positive");
            }
            this.maximumProbes = maximumProbes;
            if (!authority.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
                throw new IllegalArgumentException("routing view lacks exact local-envelope surface authority");
            }
        }

        boolean hasSurvivor(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                List<DynamicRegionalPlanner.UsableCell> candidates,
                CoarseStencil stencil,
                Set<RegionalSettlementPlan.Point> dryPoints,
                RegionalGridRoutePlanner.RoutingGridView routingGrid) {
            Objects.requireNonNull(template, "exact trader-surface template");
            Objects.requireNonNull(candidates, "exact trader-surface candidates");
            Objects.requireNonNull(stencil, "exact trader-surface stencil");
            Objects.requireNonNull(dryPoints, "exact trader-surface dry points");
            // Templates without a trader role pass without any probe.
            if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                return true;
            }
            // Stops at the first candidate that is both supported and clear. An empty candidate
            // list yields false.
            for (DynamicRegionalPlanner.UsableCell candidate : candidates) {
                if (C3LocalPlaceCatalog.supports(
                        candidate.point(), stencil, dryPoints, routingGrid)
                        && clear(template.envelope(), candidate.point())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Clears in place every supported bit whose anchor is not surface-clear, so the caller's
         * BitSet is changed.
         */
        SurfacePartitionEvidence retainClear(
                LocalPlaceEnvelope envelope,
                long[] canonicalPointKeys,
                BitSet supported) {

            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(canonicalPointKeys, "exact trader-surface points");
            Objects.requireNonNull(supported, "exact trader-surface support");
            // Each set bit indexes canonicalPointKeys, so no bit may lie at or beyond its length.
            if (supported.nextSetBit(canonicalPointKeys.length) >= 0) {
                throw new IllegalArgumentException(
                        "exact trader-surface support escaped its point authority");
            }
            // Taken before any bit is cleared, so it counts every supported candidate.
            long supportCount = supported.cardinality();
            long clearCount = 0L;
            long waterCount = 0L;
            long lavaCount = 0L;
            long oceanCount = 0L;
            boolean hasBlockedWitness = false;
            long firstBlockedKey = 0L;
            int next;
            for (int candidate = supported.nextSetBit(0); candidate >= 0; candidate = next) {
                // Clearing the current bit does not disturb iteration, because the next bit is
                // found from candidate + 1.
                next = supported.nextSetBit(candidate + 1);
                long key = canonicalPointKeys[candidate];
                var preflight = preflight(
                        envelope, keyX(key), keyZ(key));
                switch (preflight) {
                    case CLEAR -> clearCount++;
                    case DRY_CORE_SURFACE_WATER -> waterCount++;
                    case ENVELOPE_SURFACE_LAVA -> lavaCount++;
                    case ENVELOPE_OCEAN_BIOME -> oceanCount++;
                    // Any other preflight value leaves the counts short of supportCount, so the
                    // evidence constructor below throws.
                    default -> {
                    }
                }
                if (!preflight.clear()) {
                    if (!hasBlockedWitness) {
                        hasBlockedWitness = true;
                        // Bits are visited in ascending order, so this is the lowest-indexed
                        // blocked point.
                        firstBlockedKey = key;
                    }
                    supported.clear(candidate);
                }
            }
            return new SurfacePartitionEvidence(
                    supportCount,
                    clearCount,
                    waterCount,
                    lavaCount,
                    oceanCount,
                    hasBlockedWitness,
                    firstBlockedKey);
        }

        boolean clear(
                LocalPlaceEnvelope envelope,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(envelope, "exact trader-surface envelope");
            Objects.requireNonNull(anchor, "exact trader-surface anchor");
            return preflight(envelope, anchor.x(), anchor.z()).clear();
        }

        private GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight(
                LocalPlaceEnvelope envelope,
                int anchorX,
                int anchorZ) {
            Long2ByteOpenHashMap byAnchor = states.get(envelope);
            long key = pointKey(anchorX, anchorZ);
            // Zero marks an uncached anchor, because stored states are ordinal + 1.
            byte state = byAnchor == null ? 0 : byAnchor.get(key);
            if (state != 0) {
                return decodePreflight(state);
            }
            probes++;
            if (probes > maximumProbes) {
                throw new IllegalStateException("C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:probes="
                        + probes + ";bound=" + maximumProbes);
            }
            GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight = Objects.requireNonNull(
                    authority.exactLocalEnvelopeSurfacePreflight(envelope, anchorX, anchorZ),
                    "exact local-envelope surface preflight");
            if (byAnchor == null) {
                byAnchor = new Long2ByteOpenHashMap();
                // Makes a missing key read as 0, the uncached marker.
                byAnchor.defaultReturnValue((byte) 0);
                states.put(envelope, byAnchor);
            }
            byAnchor.put(key, encodePreflight(preflight));
            return preflight;
        }

        /**
         * Recognises budget exhaustion only by the trader-surface message prefix. The unary mask's
         * failure does not match.
         */
        static boolean isPerformanceBlocker(IllegalStateException failure) {
            Objects.requireNonNull(failure, "exact trader-surface failure");
            return failure.getMessage() != null
                    && failure.getMessage().startsWith("C3_EXACT_TRADER_SURFACE_PERFORMANCE_BLOCKER:");
        }

        // Stored as ordinal + 1 so that 0 means "not cached".
        private static byte encodePreflight(GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight) {
            // Decoding reads the byte unsigned, so only ordinals 0 through 254 round-trip.
            return (byte) Math.addExact(preflight.ordinal(), 1);
        }

        private static GeneratorNativeRegionalGridFactory.LocalSurfacePreflight decodePreflight(byte encoded) {
            int index = Byte.toUnsignedInt(encoded) - 1;
            if (index < 0 || index >= PREFLIGHT_VALUES.length) {
                throw new IllegalStateException("invalid cached C3 surface preflight");
            }
            return PREFLIGHT_VALUES[index];
        }
    }

    /**
     * Holds the usable cells, each cell's squared distance to the nearest selected envelope, the
     * selected envelopes as a non-null prefix followed by nulls, a hash index from coordinates to
     * cell index, and the cell indexes sorted by x, then z.
     */
    static final class BroadDistanceWorkspace {
        private final DynamicRegionalPlanner.UsableCell[] cells;
        private final long[] distancesToNearest;
        private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
        private final long[] coordinateKeys;
        private final int[] coordinateIndexes;
        private final int[] pointOrder;

        private BroadDistanceWorkspace(
                DynamicRegionalPlanner.UsableCell[] cells,
                long[] distancesToNearest,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes
        ) {
            this.cells = Objects.requireNonNull(cells, "C3 broad-distance cells");
            this.distancesToNearest = Objects.requireNonNull(
                    distancesToNearest,
                    "C3 broad-distance values"
            );
            this.selectedEnvelopes = Objects.requireNonNull(
                    selectedEnvelopes,
                    "C3 broad-distance selected envelopes"
            );
            // Distances are matched to cells by position, so the two arrays must have the same
            // length.
            if (cells.length != distancesToNearest.length) {
                throw new IllegalArgumentException("C3 broad-distance cell/value counts differ");
            }
            // The capacity is a power of two at least twice the cell count, so the table is never
            // more than half full and every probe reaches an empty slot. For example, 5 cells give
            // a target of 10 and a capacity of 16.
            int coordinateCapacity = coordinateCapacity(cells.length);
            this.coordinateKeys = new long[coordinateCapacity];
            this.coordinateIndexes = new int[coordinateCapacity];
            this.pointOrder = new int[cells.length];
            // When cells share a coordinate, a later put overwrites the earlier index, so the
            // index keeps the last cell for that point.
            for (int index = 0; index < cells.length; index++) {
                putCoordinate(cells[index].point(), index);
                pointOrder[index] = index;
            }
            // The final tie-break on the cell index makes the order total, so duplicate points
            // still get a repeatable order even though quickSort is not stable.
            IntArrays.quickSort(pointOrder, (left, right) -> {
                RegionalSettlementPlan.Point leftPoint = cells[left].point();
                RegionalSettlementPlan.Point rightPoint = cells[right].point();
                int compareX = Integer.compare(leftPoint.x(), rightPoint.x());
                if (compareX != 0) {
                    return compareX;
                }
                int compareZ = Integer.compare(leftPoint.z(), rightPoint.z());
                return compareZ != 0 ? compareZ : Integer.compare(left, right);
            });
        }

        private static BroadDistanceWorkspace create(
                List<DynamicRegionalPlanner.UsableCell> usable,
                List<BroadPlacement> selected
        ) {
            Objects.requireNonNull(selected, "C3 broad-distance selected placements");
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes =
                    new LocalPlaceEnvelope.PlacedEnvelope[selected.size()];
            for (int index = 0; index < selected.size(); index++) {
                BroadPlacement placement = Objects.requireNonNull(
                        selected.get(index),
                        "C3 broad-distance selected placement"
                );
                selectedEnvelopes[index] = placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z());
            }
            // The array was just built here, so it is handed over without another copy.
            return fromOwnedPlacedEnvelopes(usable, selectedEnvelopes);
        }

        static BroadDistanceWorkspace fromPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> usable,
                List<LocalPlaceEnvelope.PlacedEnvelope> selectedEnvelopes
        ) {
            Objects.requireNonNull(selectedEnvelopes, "C3 broad-distance selected envelopes");
            // Copying into a new array keeps later changes to the caller's list out of the
            // workspace and rejects null entries up front.
            LocalPlaceEnvelope.PlacedEnvelope[] ownedEnvelopes =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedEnvelopes.size()];
            for (int index = 0; index < selectedEnvelopes.size(); index++) {
                ownedEnvelopes[index] = Objects.requireNonNull(
                        selectedEnvelopes.get(index),
                        "C3 broad-distance selected envelope"
                );
            }
            return fromOwnedPlacedEnvelopes(usable, ownedEnvelopes);
        }

        /**
         * Starts with no envelopes selected. Every distance is Long.MAX_VALUE, and the fixed
         * capacity limits how many envelopes can be appended later.
         */
        static BroadDistanceWorkspace incremental(
                List<DynamicRegionalPlanner.UsableCell> usable,
                int maximumSelectedEnvelopeCount
        ) {
            Objects.requireNonNull(usable, "C3 incremental broad-distance usable cells");
            if (maximumSelectedEnvelopeCount < 1) {
                throw new IllegalArgumentException("C3 incremental broad-distance capacity must be positive");
            }
            DynamicRegionalPlanner.UsableCell[] cells = new DynamicRegionalPlanner.UsableCell[usable.size()];
            for (int index = 0; index < cells.length; index++) {
                cells[index] = Objects.requireNonNull(
                        usable.get(index),
                        "C3 incremental broad-distance usable cell"
                );
            }
            long[] distancesToNearest = new long[cells.length];
            Arrays.fill(distancesToNearest, Long.MAX_VALUE);
            return new BroadDistanceWorkspace(
                    cells,
                    distancesToNearest,
                    new LocalPlaceEnvelope.PlacedEnvelope[maximumSelectedEnvelopeCount]
            );
        }

        /**
         * Each cell gets the minimum squared distance over all envelopes, which costs cells times
         * envelopes. With no envelopes the distance stays Long.MAX_VALUE.
         */
        private static BroadDistanceWorkspace fromOwnedPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> usable,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes
        ) {
            Objects.requireNonNull(usable, "C3 broad-distance usable cells");
            DynamicRegionalPlanner.UsableCell[] cells = new DynamicRegionalPlanner.UsableCell[usable.size()];
            long[] distancesToNearest = new long[cells.length];
            for (int index = 0; index < cells.length; index++) {
                DynamicRegionalPlanner.UsableCell cell = Objects.requireNonNull(
                        usable.get(index),
                        "C3 broad-distance usable cell"
                );
                cells[index] = cell;
                long distance = Long.MAX_VALUE;
                RegionalSettlementPlan.Point point = cell.point();
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : selectedEnvelopes) {
                    distance = Math.min(distance, envelope.squaredDistanceTo(
                            point.x(),
                            point.z()
                    ));
                }
                distancesToNearest[index] = distance;
            }
            return new BroadDistanceWorkspace(cells, distancesToNearest, selectedEnvelopes);
        }

        private int cellCount() {
            return cells.length;
        }

        private DynamicRegionalPlanner.UsableCell cellAt(int index) {
            return cells[index];
        }

        private long distanceToNearestAt(int index) {
            return distancesToNearest[index];
        }

        /**
         * Counts the non-null prefix by scanning, so every call is linear in the capacity. This
         * relies on nulls only appearing after the last selected envelope.
         */
        private int selectedEnvelopeCount() {
            int count = 0;
            while (count < selectedEnvelopes.length && selectedEnvelopes[count] != null) {
                count++;
            }
            return count;
        }

        private LocalPlaceEnvelope.PlacedEnvelope selectedEnvelopeAt(int index) {
            LocalPlaceEnvelope.PlacedEnvelope envelope = selectedEnvelopes[index];
            // A null slot means the index lies past the selected prefix. An index beyond the array
            // length fails earlier, on the array access.
            if (envelope == null) {
                throw new IndexOutOfBoundsException(
                        "C3 broad-distance selected envelope index escaped prefix"
                );
            }
            return envelope;
        }

        void appendPlacedEnvelope(
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                V8CoverageDistanceIndex distanceIndex
        ) {
            Objects.requireNonNull(envelope, "C3 appended broad-distance envelope");
            Objects.requireNonNull(distanceIndex, "C3 appended broad-distance index");
            // Envelopes fill the next free slot, which keeps the selected slots a gap-free prefix.
            int appendIndex = selectedEnvelopeCount();
            if (appendIndex >= selectedEnvelopes.length) {
                throw new IllegalStateException(
                        "C3 incremental broad-distance prefix exceeded its capacity"
                );
            }
            // The live distance array is passed to the index before the envelope is recorded. The
            // witness the call returns is not used here.
            distanceIndex.updateAndFindWitness(distancesToNearest, envelope);
            selectedEnvelopes[appendIndex] = envelope;
        }

        /**
         * Only the highest index among cells with the same coordinates passes this check, so
         * duplicate points can be counted once.
         */
        private boolean isLastIndexForPoint(int index) {
            RegionalSettlementPlan.Point point = cells[index].point();
            return indexAt(point.x(), point.z()) == index;
        }

        private int indexAt(int x, int z) {
            long key = coordinateKey(x, z);
            // Masking is only a valid modulo because the capacity is a power of two.
            int mask = coordinateIndexes.length - 1;
            int slot = coordinateSlot(key, mask);
            // Linear probing stops at the first zero slot, which marks an empty entry and
            // therefore an absent key.
            while (coordinateIndexes[slot] != 0) {
                if (coordinateKeys[slot] == key) {
                    // Duplicate coordinates resolve to the last index stored for them.
                    return coordinateIndexes[slot] - 1;
                }
                slot = (slot + 1) & mask;
            }
            return -1;
        }

        private int pointIndexInOrder(int orderIndex) {
            return pointOrder[orderIndex];
        }

        private void putCoordinate(RegionalSettlementPlan.Point point, int index) {
            long key = coordinateKey(point.x(), point.z());
            int mask = coordinateIndexes.length - 1;
            int slot = coordinateSlot(key, mask);
            // Probing stops either at an empty slot or at the slot that already holds this key,
            // which is then overwritten.
            while (coordinateIndexes[slot] != 0 && coordinateKeys[slot] != key) {
                slot = (slot + 1) & mask;
            }
            coordinateKeys[slot] = key;
            // Stored one-based so that zero marks an empty slot.
            coordinateIndexes[slot] = Math.addExact(index, 1);
        }

        private static int coordinateCapacity(int cellCount) {
            // The product is done in long so large counts cannot overflow int. Capping the target
            // at 2^30 keeps the doubled capacity a positive int, so 2^29 + 1 cells are rejected.
            long target = Math.max(1L, (long) cellCount * 2L);
            if (target > 1L << 30) {
                throw new ArithmeticException("C3 broad-distance coordinate index is too large");
            }
            int capacity = 1;
            while (capacity < target) {
                capacity <<= 1;
            }
            return capacity;
        }

        private static long coordinateKey(int x, int z) {
            // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
            // sign-extending over x, so x=1, z=-1 packs to 0x00000001_FFFFFFFF.
            return ((long) x << 32) | (z & 0xFFFF_FFFFL);
        }

        // 64-bit avalanche mix (MurmurHash3 finalizer) before masking to a slot.
        private static int coordinateSlot(long key, int mask) {
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51afd7ed558ccdL;
            mixed ^= mixed >>> 33;
            mixed *= 0xc4ceb9fe1a85ec53L;
            mixed ^= mixed >>> 33;
            return (int) mixed & mask;
        }
    }

    /**
     * Each sample packs a relative routing-point index into the upper 31 bits and a segment-start
     * flag into bit 0.
     */
    static final class StencilEdge {
        private static final int STARTS_SEGMENT_BIT = 1;
        private static final int MAXIMUM_RELATIVE_POINT_INDEX = Integer.MAX_VALUE >>> 1;

        private final int[] encodedSamples;

        private StencilEdge(int[] encodedSamples) {
            this.encodedSamples = Objects.requireNonNull(
                    encodedSamples,
                    "C3 coarse stencil edge samples"
            );
            if (encodedSamples.length == 0) {
                throw new IllegalArgumentException("C3 coarse stencil edge is empty");
            }
        }

        private static int encode(int relativePointIndex, boolean startsSegment) {
            // Past 2^30 - 1, shifting left by one would reach the sign bit. For example, index 5
            // with a segment start encodes as 11.
            if (relativePointIndex < 0 || relativePointIndex > MAXIMUM_RELATIVE_POINT_INDEX) {
                throw new IllegalArgumentException(
                        "C3 routing sample index exceeds its primitive encoding"
                );
            }
            return (relativePointIndex << 1)
                    | (startsSegment ? STARTS_SEGMENT_BIT : 0);
        }

        private static int relativePointIndex(int encodedSample) {
            // An unsigned shift drops the flag bit without sign extension.
            return encodedSample >>> 1;
        }

        private static boolean startsSegment(int encodedSample) {
            return (encodedSample & STARTS_SEGMENT_BIT) != 0;
        }

        int sampleCount() {
            return encodedSamples.length;
        }

        int relativePointIndexAt(int sampleIndex) {
            return relativePointIndex(encodedSampleAt(sampleIndex));
        }

        boolean startsSegmentAt(int sampleIndex) {
            return startsSegment(encodedSampleAt(sampleIndex));
        }

        private int encodedSampleAt(int sampleIndex) {
            return encodedSamples[sampleIndex];
        }
    }

    static final class CoarseStencil {
        private final List<CoarseOffsetCheck> checks;
        private final List<RegionalSettlementPlan.Point> routingPoints;
        private final int stepBlocks;
        private final int routingStepBlocks;
        private final LocalPlaceEnvelope envelope;
        private final boolean placementSupportSurface;
        private final RoutingSampleWorkspace workspace;

        private CoarseStencil(
                List<CoarseOffsetCheck> checks,
                List<RegionalSettlementPlan.Point> routingPoints,
                int stepBlocks,
                int routingStepBlocks,
                LocalPlaceEnvelope envelope,
                boolean placementSupportSurface
        ) {
            this.checks = List.copyOf(checks);
            this.routingPoints = List.copyOf(routingPoints);
            this.stepBlocks = stepBlocks;
            this.routingStepBlocks = routingStepBlocks;
            this.envelope = Objects.requireNonNull(
                    envelope,
                    "C3 coarse stencil envelope"
            );
            this.placementSupportSurface = placementSupportSurface;
            // The step is bounded to 16..256 blocks, and the routing step may not exceed it.
            // Stencils that use the placement support surface must have no edges.
            if (this.checks.isEmpty()
                    || this.routingPoints.isEmpty()
                    || stepBlocks < 16
                    || stepBlocks > 256
                    || routingStepBlocks < 1
                    || routingStepBlocks > stepBlocks
                    || (placementSupportSurface && this.checks.stream()
                    .anyMatch(check -> !check.edges().isEmpty()))) {
                throw new IllegalArgumentException("invalid C3 coarse template stencil");
            }
            // A stencil owns a single workspace. Each resetWorkspace call invalidates everything
            // cached for the previous anchor, and it returns the same instance every time.
            workspace = new RoutingSampleWorkspace(this.routingPoints);
        }

        List<CoarseOffsetCheck> checks() {
            return checks;
        }

        List<RegionalSettlementPlan.Point> routingPoints() {
            return routingPoints;
        }

        int stepBlocks() {
            return stepBlocks;
        }

        int routingStepBlocks() {
            return routingStepBlocks;
        }

        LocalPlaceEnvelope envelope() {
            return envelope;
        }

        boolean placementSupportSurface() {
            return placementSupportSurface;
        }

        private RoutingSampleWorkspace resetWorkspace(RegionalSettlementPlan.Point anchor) {
            workspace.reset(anchor);
            return workspace;
        }

        private RoutingSampleWorkspace resetWorkspace(int anchorX, int anchorZ) {
            workspace.reset(anchorX, anchorZ);
            return workspace;
        }
    }

    /**
     * Computes world coordinates and surface heights lazily per anchor. Old entries are
     * invalidated by advancing a generation stamp instead of clearing the arrays.
     */
    private static final class RoutingSampleWorkspace {
        private final List<RegionalSettlementPlan.Point> relativePoints;
        private final int[] worldXs;
        private final int[] worldZs;
        private final int[] surfaceYs;
        // Per point: generationStamp = world point known, +1 = surface sampled, +2 = no surface sample.
        private final int[] stamps;
        private int anchorX;
        private int anchorZ;
        private int generationStamp;

        private RoutingSampleWorkspace(List<RegionalSettlementPlan.Point> relativePoints) {
            this.relativePoints = Objects.requireNonNull(
                    relativePoints,
                    "C3 stencil routing points"
            );
            this.worldXs = new int[relativePoints.size()];
            this.worldZs = new int[relativePoints.size()];
            this.surfaceYs = new int[relativePoints.size()];
            this.stamps = new int[relativePoints.size()];
        }

        private void reset(RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(anchor, "C3 stencil anchor");
            reset(anchor.x(), anchor.z());
        }

        private void reset(int anchorX, int anchorZ) {
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            // Each generation uses three stamp values, so the stamp advances by 3. Near overflow
            // the stamps are cleared and restart at 3, so a cleared zero never matches a live
            // generation and generationStamp + 2 never overflows.
            if (generationStamp >= Integer.MAX_VALUE - 5) {
                Arrays.fill(stamps, 0);
                generationStamp = 3;
            } else {
                generationStamp += 3;
            }
        }

        private void ensureWorldPoint(int index) {
            int stamp = stamps[index];
            // Any of the three values for this generation means the world point is already
            // computed for the current anchor.
            if (stamp == generationStamp
                    || stamp == generationStamp + 1
                    || stamp == generationStamp + 2) {
                return;
            }
            RegionalSettlementPlan.Point relative = relativePoints.get(index);
            // addExact throws on overflow instead of wrapping to a distant coordinate.
            int worldX = Math.addExact(anchorX, relative.x());
            int worldZ = Math.addExact(anchorZ, relative.z());
            worldXs[index] = worldX;
            worldZs[index] = worldZ;
            stamps[index] = generationStamp;
        }

        private int worldX(int index) {
            ensureWorldPoint(index);
            return worldXs[index];
        }

        private int worldZ(int index) {
            ensureWorldPoint(index);
            return worldZs[index];
        }

        private long sampleSurfaceY(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                int index,
                boolean placementSupportSurface
        ) {
            ensureWorldPoint(index);
            // The surface is read at most once per generation. A stamp equal to generationStamp
            // means the world point is known but no sample has been taken yet.
            if (stamps[index] == generationStamp) {
                long surfaceY;
                // The support probe is only used when it is requested and the grid implements it.
                // Otherwise the plain surface sample is used.
                if (placementSupportSurface
                        && routingGrid instanceof PlacementSupportSurfaceAuthority supportAuthority) {
                    surfaceY = supportAuthority.placementSupportProbe(
                            worldXs[index],
                            worldZs[index]
                    );
                } else {
                    surfaceY = routingGrid.sampleSurfaceY(worldXs[index], worldZs[index]);
                }
                // Long.MIN_VALUE marks a missing surface and is cached, so that point is not
                // sampled again for this anchor.
                if (surfaceY == Long.MIN_VALUE) {
                    stamps[index] = generationStamp + 2;
                    return surfaceY;
                }
                // toIntExact throws on out-of-range heights. The stamp is not advanced in that
                // case, so the next call samples again.
                surfaceYs[index] = Math.toIntExact(surfaceY);
                stamps[index] = generationStamp + 1;
            }
            return stamps[index] == generationStamp + 2
                    ? Long.MIN_VALUE
                    : surfaceYs[index];
        }
    }

    /**
     * This is an immutable, validated index of fine candidates. It holds their sorted point keys,
     * surface heights and owning coverage cells, a support bitset per ordinal, and a grouping of
     * candidates into rows of equal x.
     */
    static final class FineCandidateAuthority {
        private final int sourceGridStepBlocks;
        private final List<DynamicRegionalPlanner.UsableCell> sourceGridCells;
        private final RegionalSettlementPlan.Point sourcePreferredCapital;
        private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
        private final long[] pointKeys;
        private final int[] surfaceYs;
        private final int[] ownerCoverageIndexes;
        private final long[][] supportedWordsByOrdinal;
        private final int[] supportedCandidateCounts;
        private final int[] rowStarts;
        private final BitSet[] supportedRowsByOrdinal;

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedByOrdinal) {
            this(sourceGrid, coverageCells, pointKeys, surfaceYs, ownerCoverageIndexes,
                supportedByOrdinal, null);
        }

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedByOrdinal,
                FineSupportWorkBudget supportWork) {
            Objects.requireNonNull(sourceGrid, "C3 fine source grid");
            int coverageCount = coverageCells == null ? 0 : coverageCells.size();
            int candidateCount = pointKeys == null ? 0 : pointKeys.length;
            int surfaceCount = surfaceYs == null ? 0 : surfaceYs.length;
            int ownerCount = ownerCoverageIndexes == null ? 0 : ownerCoverageIndexes.length;
            int ordinalCount = supportedByOrdinal == null ? 0 : supportedByOrdinal.length;
            // The caps tie together: 1286400 is 5025 cells times 256 candidates, and a 256-block
            // cell holds 16 by 16 points on the 16-block lattice. At most 15 ordinals are
            // accepted, matching the limit in the two static work and memory helpers below.
            if (sourceGrid.gridStepBlocks() != 256
                    || sourceGrid.cells().size() > MAXIMUM_PRODUCTION_ANALYTICAL_CELLS
                    || coverageCount > 5025
                    || candidateCount > MAXIMUM_PRODUCTION_FINE_ANCHORS
                    || candidateCount != surfaceCount
                    || candidateCount != ownerCount
                    || ordinalCount > 15) {
                throw new IllegalArgumentException(
                    "C3 fine candidate authority exceeds its production bounds");
            }
            requireFineParentLattice(sourceGrid.cells());
            this.sourceGridStepBlocks = sourceGrid.gridStepBlocks();
            // Inputs are copied, so later changes by the caller cannot alter the validated
            // snapshot. List.copyOf also rejects null elements.
            this.sourceGridCells = List.copyOf(sourceGrid.cells());
            this.sourcePreferredCapital = sourceGrid.preferredCapital();
            this.coverageCells = coverageCells == null ? List.of() : List.copyOf(coverageCells);
            this.pointKeys = pointKeys == null ? new long[0] : Arrays.copyOf(pointKeys, candidateCount);
            this.surfaceYs = surfaceYs == null ? new int[0] : Arrays.copyOf(surfaceYs, surfaceCount);
            this.ownerCoverageIndexes = ownerCoverageIndexes == null
                    ? new int[0]
                    : Arrays.copyOf(ownerCoverageIndexes, ownerCount);
            if (supportedByOrdinal == null) {
                this.supportedWordsByOrdinal = new long[0][];
                this.supportedCandidateCounts = new int[0];
            } else {
                this.supportedWordsByOrdinal = new long[supportedByOrdinal.length][];
                // With a null budget, an unbounded one is used, so the recording below still runs.
                // The units recorded per ordinal are 1 for the ordinal, 1 for the freeze, the word
                // count, and 1 for the count. In total that is 3 × ordinals + all words, which is
                // the same as supportedCandidateCountBuildWork.
                FineSupportWorkBudget countWork = supportWork == null
                    ? new FineSupportWorkBudget(Long.MAX_VALUE)
                    : supportWork;
                countWork.record(supportedByOrdinal.length);
                this.supportedCandidateCounts = new int[supportedByOrdinal.length];
                for (int ordinal = 0; ordinal < supportedByOrdinal.length; ordinal++) {
                    BitSet supported = Objects.requireNonNull(
                        supportedByOrdinal[ordinal], "C3 fine ordinal support");
                    long[] frozenWords = supported.toLongArray();
                    this.supportedWordsByOrdinal[ordinal] = frozenWords;
                    countWork.record();
                    int cardinalityWords = frozenWords.length;
                    countWork.record(cardinalityWords);
                    int cardinality = 0;
                    for (long word : frozenWords) {
                        // addExact throws ArithmeticException instead of wrapping if a count ever
                        // overflows.
                        cardinality = Math.addExact(cardinality, Long.bitCount(word));
                    }
                    countWork.record();
                    this.supportedCandidateCounts[ordinal] = cardinality;
                }
            }
            // These checks run after the counting loop, so a null ordinal BitSet fails there with
            // NullPointerException first. The minimum of 7 matches the seven witness ordinals that
            // fineWitnessUnaryReceipt accepts.
            if (this.coverageCells.size() < 7
                    || this.pointKeys.length < 7
                    || supportedWordsByOrdinal.length < 7) {
                throw new IllegalArgumentException(
                    "invalid C3 fine candidate authority");
            }
            // Coverage must be strictly ascending by (x, z) and every cell must appear in the source grid.
            HashSet<RegionalSettlementPlan.Point> uniqueCoverage = new HashSet<>();
            RegionalSettlementPlan.Point previousCoverage = null;
            int sourceCellIndex = 0;
            for (DynamicRegionalPlanner.UsableCell coverageCell : this.coverageCells) {
                RegionalSettlementPlan.Point point = coverageCell.point();
                if (!uniqueCoverage.add(point)
                        || previousCoverage != null
                        && (previousCoverage.x() > point.x()
                        || previousCoverage.x() == point.x()
                        && previousCoverage.z() >= point.z())) {
                    throw new IllegalArgumentException(
                        "C3 fine coverage authority is not canonical");
                }
                // This is a merge walk that assumes the source cells are ascending by (x, z) like
                // the coverage. The match uses equals on the whole cell, not only on its point.
                while (sourceCellIndex < sourceGridCells.size()
                        && comparePoints(sourceGridCells.get(sourceCellIndex).point(), point)
                        < 0) {
                    sourceCellIndex++;
                }
                if (sourceCellIndex >= sourceGridCells.size()
                        || !sourceGridCells.get(sourceCellIndex).equals(coverageCell)) {
                    throw new IllegalArgumentException(
                        "C3 fine coverage escaped its source-grid evidence");
                }
                previousCoverage = point;
            }
            // Each candidate is a 16-block aligned point inside its owner's 256-block cell, in strictly ascending key order.
            BitSet representedOwners = new BitSet(this.coverageCells.size());
            for (int index = 0; index < this.pointKeys.length; index++) {
                long key = this.pointKeys[index];
                int ownerIndex = this.ownerCoverageIndexes[index];
                // The index is clamped only so that get() cannot throw before the range test below
                // rejects a bad owner index with IllegalArgumentException.
                RegionalSettlementPlan.Point owner = this.coverageCells.get(
                    Math.max(0, Math.min(ownerIndex, this.coverageCells.size() - 1))).point();
                // The allowed offsets from the owner, -128 through 112 in steps of 16, give
                // exactly 16 positions per axis. For example, an owner at x = 256 admits x = 128,
                // 144, ..., 368.
                if (Math.floorMod(keyX(key), 16) != 0
                        || Math.floorMod(keyZ(key), 16) != 0
                        || Math.abs((long) keyX(key)) > 30000000L
                        || Math.abs((long) keyZ(key)) > 30000000L
                        || ownerIndex < 0
                        || ownerIndex >= this.coverageCells.size()
                        || keyX(key) < owner.x() - 128L
                        || keyX(key) > owner.x() + 112L
                        || keyZ(key) < owner.z() - 128L
                        || keyZ(key) > owner.z() + 112L
                        || index > 0
                        && comparePointKeys(this.pointKeys[index - 1], key) >= 0) {
                    throw new IllegalArgumentException(
                        "C3 fine candidates are not canonical 16-block points");
                }
                representedOwners.set(ownerIndex);
            }
            // Every coverage cell must own at least one candidate.
            if (representedOwners.cardinality() != this.coverageCells.size()) {
                throw new IllegalArgumentException(
                    "C3 fine candidate authority has an unrepresented 256-block owner");
            }
            for (long[] supportedWords : supportedWordsByOrdinal) {
                // Each ordinal needs at least one supported candidate and no bit at or beyond the
                // candidate count.
                if (supportedWords.length == 0
                        || nextSetBit(supportedWords, this.pointKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                        "C3 fine ordinal support escaped its point authority");
                }
            }
            // Rows group consecutive candidates sharing the same x.
            int rowCount = 1;
            for (int candidate = 1; candidate < this.pointKeys.length; candidate++) {
                if (keyX(this.pointKeys[candidate - 1]) != keyX(this.pointKeys[candidate])) {
                    rowCount++;
                }
            }
            rowStarts = new int[rowCount + 1];
            int row = 0;
            rowStarts[0] = 0;
            for (int candidate = 1; candidate < this.pointKeys.length; candidate++) {
                if (keyX(this.pointKeys[candidate - 1]) != keyX(this.pointKeys[candidate])) {
                    rowStarts[++row] = candidate;
                }
            }
            rowStarts[rowCount] = this.pointKeys.length;
            supportedRowsByOrdinal = new BitSet[supportedWordsByOrdinal.length];
            for (int ordinal = 0; ordinal < supportedWordsByOrdinal.length; ordinal++) {
                BitSet supportedRows = new BitSet(rowCount);
                long[] supportedWords = supportedWordsByOrdinal[ordinal];
                row = 0;
                // After a row is marked, the scan jumps to the next row's first candidate. This
                // keeps the cost per ordinal proportional to the supported rows, not the supported
                // candidates.
                for (int candidate = nextSetBit(supportedWords, 0); candidate >= 0;
                     candidate = nextSetBit(supportedWords, rowStarts[row + 1])) {
                    while (candidate >= rowStarts[row + 1]) {
                        row++;
                    }
                    supportedRows.set(row);
                }
                supportedRowsByOrdinal[ordinal] = supportedRows;
            }
        }

        List<DynamicRegionalPlanner.UsableCell> coverageCells() {
            return coverageCells;
        }

        int candidateCount() {
            return pointKeys.length;
        }

        int supportedOrdinalCount() {
            return supportedWordsByOrdinal.length;
        }

        boolean supports(int ordinal, int candidateIndex) {
            requireOrdinalAndCandidate(ordinal, candidateIndex);
            long[] words = supportedWordsByOrdinal[ordinal];
            // toLongArray drops trailing zero words, so an index past the stored words means the
            // bit is clear, not that the request is invalid.
            int wordIndex = candidateIndex >>> 6;
            return wordIndex < words.length
                    && (words[wordIndex] & 1L << (candidateIndex & 63)) != 0L;
        }

        BitSet supportedCandidates(int ordinal) {
            requireOrdinal(ordinal);
            // The returned BitSet is built from the words, so changes to it do not reach the
            // stored support.
            return BitSet.valueOf(supportedWordsByOrdinal[ordinal]);
        }

        long supportedCandidateWord(int ordinal, int wordIndex) {
            requireOrdinal(ordinal);
            // The valid range is ceil(candidates / 64), not the stored length. For example, 130
            // candidates allow word indexes 0 to 2, and any trimmed word reads as 0.
            int wordCount = Math.toIntExact(
                Math.floorDiv(Math.addExact(pointKeys.length, 63L), 64L));
            if (wordIndex < 0 || wordIndex >= wordCount) {
                throw new IllegalArgumentException(
                    "C3 fine support word escaped its authority");
            }
            long[] words = supportedWordsByOrdinal[ordinal];
            return wordIndex < words.length ? words[wordIndex] : 0L;
        }

        int supportedCandidateCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedCandidateCounts[ordinal];
        }

        /**
         * This applies the same 15-ordinal bound as the constructor and models the int array of
         * per-ordinal counts.
         */
        static long supportedCandidateCountModeledBytes(int ordinalCount) {
            if (ordinalCount < 0 || ordinalCount > 15) {
                throw new IllegalArgumentException(
                    "invalid C3 fine supported-count memory authority");
            }
            return FineForbiddenDeltaTable.primitiveArrayBytes(ordinalCount, Integer.BYTES);
        }

        /**
         * This must stay equal to what the constructor records. For example, 7 ordinals whose
         * highest set bit is 100 give length 101, which is 2 words each, so the work is 21 + 14 =
         * 35.
         */
        static long supportedCandidateCountBuildWork(BitSet[] supportedByOrdinal) {
            Objects.requireNonNull(
                supportedByOrdinal, "C3 fine supported-count work authority");
            if (supportedByOrdinal.length > 15) {
                throw new IllegalArgumentException(
                    "invalid C3 fine supported-count work authority");
            }
            long work = Math.multiplyExact(3L, supportedByOrdinal.length);
            for (BitSet supported : supportedByOrdinal) {
                work = Math.addExact(work, supportedCandidateCountWordCount(Objects.requireNonNull(
                    supported, "C3 fine supported-count partition")));
            }
            return work;
        }

        private static int supportedCandidateCountWordCount(BitSet supported) {
            return Math.toIntExact(
                Math.floorDiv(Math.addExact(supported.length(), 63L), 64L));
        }

        int rowCount() {
            return rowStarts.length - 1;
        }

        int supportedRowCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedRowsByOrdinal[ordinal].cardinality();
        }

        int nextSupportedRow(int ordinal, int fromRow) {
            requireOrdinal(ordinal);
            // fromRow may equal rowCount, and then the result is -1 because no row bit is set that
            // far.
            if (fromRow < 0 || fromRow > rowCount()) {
                throw new IllegalArgumentException(
                    "C3 fine support-row iteration escaped its authority");
            }
            return supportedRowsByOrdinal[ordinal].nextSetBit(fromRow);
        }

        int rowStartCandidate(int row) {
            requireRow(row);
            return rowStarts[row];
        }

        int rowEndCandidate(int row) {
            requireRow(row);
            return rowStarts[row + 1];
        }

        /**
         * The search relies on z ascending within a row. It returns the row end when every z in
         * the row is smaller. The probe runs once per halving step.
         */
        int firstCandidateAtOrAfterZ(int row, int z, Runnable probe) {
            requireRow(row);
            Objects.requireNonNull(probe, "C3 fine row split probe");
            int low = rowStarts[row];
            int high = rowStarts[row + 1];
            while (low < high) {
                probe.run();
                int middle = low + ((high - low) >>> 1);
                if (keyZ(pointKeys[middle]) < z) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        int nextSupportedCandidateInRow(int ordinal, int row, int fromCandidateIndex) {
            requireOrdinal(ordinal);
            requireRow(row);
            // A start index before or after this row is clamped, so the answer always lies inside
            // the row or is -1.
            int start = Math.max(rowStarts[row], fromCandidateIndex);
            if (start >= rowStarts[row + 1]) {
                return -1;
            }
            int candidate = nextSetBit(supportedWordsByOrdinal[ordinal], start);
            return candidate >= 0 && candidate < rowStarts[row + 1] ? candidate : -1;
        }

        int previousSupportedCandidateInRow(int ordinal, int row, int fromCandidateIndex) {
            requireOrdinal(ordinal);
            requireRow(row);
            // An end index past this row is clamped to the row's last candidate.
            int end = Math.min(rowStarts[row + 1] - 1, fromCandidateIndex);
            if (end < rowStarts[row]) {
                return -1;
            }
            int candidate = previousSetBit(supportedWordsByOrdinal[ordinal], end);
            return candidate >= rowStarts[row] ? candidate : -1;
        }

        int nextSupportedCandidate(int ordinal, int fromCandidateIndex) {
            if (ordinal < 0
                    || ordinal >= supportedWordsByOrdinal.length
                    || fromCandidateIndex < 0
                    || fromCandidateIndex > pointKeys.length) {
                throw new IllegalArgumentException(
                    "C3 fine support iteration escaped its authority");
            }
            return nextSetBit(supportedWordsByOrdinal[ordinal], fromCandidateIndex);
        }

        int x(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyX(pointKeys[candidateIndex]);
        }

        int z(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyZ(pointKeys[candidateIndex]);
        }

        int surfaceY(int candidateIndex) {
            requireCandidate(candidateIndex);
            return surfaceYs[candidateIndex];
        }

        int ownerCoverageIndex(int candidateIndex) {
            requireCandidate(candidateIndex);
            return ownerCoverageIndexes[candidateIndex];
        }

        int indexOf(int x, int z) {
            return indexOf(x, z, () -> {
            });
        }

        /**
         * This is a binary search over the strictly ascending keys. It returns -1 when the point
         * is not a candidate, and the probe runs once per step.
         */
        int indexOf(int x, int z, Runnable probe) {
            Objects.requireNonNull(probe, "C3 fine candidate index probe");
            long key = pointKey(x, z);
            int low = 0;
            int high = pointKeys.length - 1;
            while (low <= high) {
                probe.run();
                int middle = low + ((high - low) >>> 1);
                int compared = comparePointKeys(pointKeys[middle], key);
                if (compared < 0) {
                    low = middle + 1;
                } else if (compared > 0) {
                    high = middle - 1;
                } else {
                    return middle;
                }
            }
            return -1;
        }

        /**
         * The comparison is against the values copied at construction.
         */
        boolean matchesSourceGrid(DynamicRegionalPlanner.ZoneGrid sourceGrid) {
            return sourceGrid != null
                    && sourceGrid.gridStepBlocks() == sourceGridStepBlocks
                    && sourceGrid.preferredCapital().equals(sourcePreferredCapital)
                    && sourceGrid.cells().equals(sourceGridCells);
        }

        private void requireOrdinalAndCandidate(int ordinal, int candidateIndex) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
            requireCandidate(candidateIndex);
        }

        private void requireCandidate(int candidateIndex) {
            if (candidateIndex < 0 || candidateIndex >= pointKeys.length) {
                throw new IllegalArgumentException("C3 fine candidate is outside its authority");
            }
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
        }

        /**
         * This mirrors BitSet.nextSetBit on the frozen words and returns -1 when no set bit is at
         * or after fromIndex.
         */
        private static int nextSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);
            }
            int wordIndex = fromIndex >>> 6;
            if (wordIndex >= words.length) {
                return -1;
            }
            long word = words[wordIndex] & (-1L << (fromIndex & 63));
            while (word == 0L) {
                if (++wordIndex >= words.length) {
                    return -1;
                }
                word = words[wordIndex];
            }
            return Math.addExact(
                Math.multiplyExact(wordIndex, Long.SIZE),
                Long.numberOfTrailingZeros(word));
        }

        /**
         * This mirrors BitSet.previousSetBit: -1 is accepted and answers -1.
         */
        private static int previousSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                if (fromIndex == -1) {
                    return -1;
                }
                throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
            }
            if (words.length == 0) {
                return -1;
            }
            int requestedWord = fromIndex >>> 6;
            int wordIndex = Math.min(requestedWord, words.length - 1);
            // If fromIndex lies past the last stored word, the whole last word is searched. The
            // words are trimmed of trailing zeros, so every later bit counts as clear.
            int bitIndex = requestedWord >= words.length ? 63 : fromIndex & 63;
            long word = words[wordIndex] & (
                bitIndex == 63 ? -1L : (1L << (bitIndex + 1)) - 1L);
            while (word == 0L) {
                if (--wordIndex < 0) {
                    return -1;
                }
                word = words[wordIndex];
            }
            return Math.addExact(
                Math.multiplyExact(wordIndex, Long.SIZE),
                Long.SIZE - 1 - Long.numberOfLeadingZeros(word));
        }

        private void requireRow(int row) {
            if (row < 0 || row >= rowCount()) {
                throw new IllegalArgumentException("C3 fine row is outside its authority");
            }
        }

        private static int comparePoints(
                RegionalSettlementPlan.Point left,
                RegionalSettlementPlan.Point right) {
            int compared = Integer.compare(left.x(), right.x());
            return compared != 0 ? compared : Integer.compare(left.z(), right.z());
        }
    }

    public long worldSeed() {
        return worldSeed;
    }

    FineCandidateAuthority fineCandidateAuthority() {
        return fineCandidateAuthority;
    }

    boolean exactSurfacePreflight() {
        return exactSurfacePreflight;
    }

    /**
     * An absent authority or a point that is not a candidate answers false without checking the
     * ordinal. Only a found candidate reaches the ordinal check in supports.
     */
    boolean fineSupports(int ordinal, RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 fine support point");
        if (fineCandidateAuthority == null) {
            return false;
        }
        int candidateIndex = fineCandidateAuthority.indexOf(point.x(), point.z());
        return candidateIndex >= 0 && fineCandidateAuthority.supports(ordinal, candidateIndex);
    }

    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult fineWitnessUnaryReceipt(
            int ordinal,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(template, "C3 fine unary witness template");
        Objects.requireNonNull(anchor, "C3 fine unary witness anchor");
        // A mismatched request answers null, and the template is compared by identity. A stored
        // receipt that no longer matches is treated as corruption and throws.
        if (fineCandidateAuthority == null
                || ordinal < 0
                || ordinal >= 7
                || template != templates.get(ordinal)
                || !anchor.equals(coarseAnchors.get(ordinal))) {
            return null;
        }
        GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
            fineWitnessUnaryReceipts.get(ordinal);
        if (!receipt.matches(
                zone,
                ordinal,
                template.evidence().templateHash(),
                anchor)
                || !receipt.accepted()) {
            throw new IllegalStateException(
                "C3 fine unary witness receipt drifted after publication");
        }
        return receipt;
    }

    public MacroZone zone() {
        return zone;
    }

    public String assetCatalogHash() {
        return assetCatalogHash;
    }

    public List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates() {
        return templates;
    }

    /**
     * Each template can serve one target, so the template count caps the targets.
     */
    public int maximumSupportedTargetCount() {
        return templates.size();
    }

    public boolean hasCoarseSimulation() {
        return !coarseAnchors.isEmpty();
    }

    public RegionalSettlementPlan.Point coarseAnchor(int ordinal) {
        // An ordinal indexes the coarse anchor list, so it is valid from zero to size minus one,
        // and only when a coarse simulation exists.
        if (!hasCoarseSimulation() || ordinal < 0 || ordinal >= coarseAnchors.size()) {
            throw new IllegalArgumentException("C3 catalog has no coarse anchor for ordinal");
        }
        return coarseAnchors.get(ordinal);
    }

    /** Membership predicate over the coarse A_usable point set. */
    public boolean coarseUsable(RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 coarse A_usable point");
        // A replay-only catalog throws here rather than answering false.
        if (!hasCoarseSimulation()) {
            throw new IllegalStateException("replay-only C3 catalog has no coarse simulation");
        }
        return coarseUsablePoints.contains(point);
    }

    public int coarseUsablePointCount() {
        return coarseUsablePoints.size();
    }

    public C3LocalPlaceTemplate template(int ordinal) {
        if (ordinal < 0 || ordinal >= templates.size()) {
            throw new IllegalArgumentException("C3 local-place ordinal is outside its schedule");
        }
        return templates.get(ordinal);
    }

    public C3LocalPlaceTemplate replay(int ordinal, RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(location, "persisted C3 location");
        C3LocalPlaceTemplate template = template(ordinal);
        C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
        // A persisted location is accepted only if its id, roles and plot count match the template
        // identity and its evidence, gateway and envelope are all present and equal to the
        // template's. Any missing or differing field throws instead of falling back to the
        // template.
        if (!location.id().equals(identity.locationId())
                || location.role() != identity.role()
                || location.traderRole() != identity.traderRole()
                || location.plotCount() != identity.plotCount()
                || location.localLayoutEvidence().isEmpty()
                || !location.localLayoutEvidence().orElseThrow().equals(template.evidence())
                || location.gateway().isEmpty()
                || !location.gateway().orElseThrow().equals(template.gateway())
                || location.localPlaceEnvelope().isEmpty()
                || !location.localPlaceEnvelope().orElseThrow().equals(template.envelope())) {
            throw new IllegalArgumentException("persisted C3 location differs from its template");
        }
        return template;
    }

    public static RegionalSettlementPlan.LocationRole role(int ordinal) {
        return C3RegionalRoleSchedule.role(ordinal);
    }

    public static long squaredMinimumDistance(
            C3LocalPlaceTemplate first, RegionalSettlementPlan.Point firstAnchor,
            C3LocalPlaceTemplate second, RegionalSettlementPlan.Point secondAnchor) {
        Objects.requireNonNull(first, "first C3 local-place template");
        Objects.requireNonNull(firstAnchor, "first C3 local-place anchor");
        Objects.requireNonNull(second, "second C3 local-place template");
        Objects.requireNonNull(secondAnchor, "second C3 local-place anchor");
        // Each envelope is moved to its anchor's x and z before measuring, so the distance is in
        // world space. It stays squared, so compare it against a squared limit.
        return first.envelope().at(firstAnchor.x(), firstAnchor.z())
                .squaredMinimumDistanceTo(second.envelope().at(secondAnchor.x(), secondAnchor.z()));
    }

    private static String requireHash(String hash) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("C3 local-place asset hash is invalid");
        }
        return hash;
    }

}
