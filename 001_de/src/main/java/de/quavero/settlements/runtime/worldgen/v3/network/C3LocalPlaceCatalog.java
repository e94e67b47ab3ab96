package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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

}
