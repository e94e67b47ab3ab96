/*
 * Builds settlement plans from a seed with three planning paths that share one pattern. Each path
 * generates a road graph or district blueprint, places buildings on plots, finalizes the road
 * network and picks road modules, and retries with derived seeds until a candidate passes every
 * check. The size-tier path steps down from the requested size and can try compact packing
 * variants. The dynamic district city path makes up to 32 attempts for a layout variant. The C3
 * path fixes a district count from the role and plot target, then demands an exact building and
 * trader count. Each path adds per-stage nanosecond timings across all attempts and returns them
 * with the plan, or throws IllegalStateException with the last rejection reason.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Deterministic settlement planner. */
public final class SettlementPlanner
{
    /**
     * Salt for seeds of compact-packing layout variants and dynamic district attempts; changing it
     * changes every layout those paths derive.
     */
    private static final long COMPACT_LAYOUT_VARIANT_SALT = 0x434f4d5041435456L;
    /**
     * Salt for C3 attempt seeds; it is XORed with the layout version, plot target, district count
     * and attempt index.
     */
    private static final long C3_LOCAL_LAYOUT_SALT = 0x43335F4C4F43414CL;
    /**
     * Number of layout variants tried for a compact packing rule set; an unchanged rule set tries
     * only variant 0.
     */
    private static final int COMPACT_LAYOUT_VARIANTS = 32;
    /**
     * Attempt bound for the C3 path; it also appears in that path's failure message.
     */
    private static final int C3_LAYOUT_ATTEMPTS = 32;
    /**
     * The five collaborators are the only instance fields and are never reassigned; each planning
     * call builds its own district planner and local counters.
     */
    private final RoadGraphGenerator roadGraphGenerator;
    private final RoadModuleSelector roadModuleSelector;
    private final PlotAllocator plotAllocator;
    private final BuildingSelector buildingSelector;
    private final RoadNetworkPlanner roadNetworkPlanner;

    /**
     * Wires a fresh default instance of every collaborator.
     */
    public SettlementPlanner()
    {
        this(new RoadGraphGenerator(), new RoadModuleSelector(), new PlotAllocator(), new BuildingSelector(), new RoadNetworkPlanner());
    }

    /**
     * Keeps a default RoadNetworkPlanner for callers that supply only the other four
     * collaborators.
     */
    public SettlementPlanner(RoadGraphGenerator roadGraphGenerator, RoadModuleSelector roadModuleSelector, PlotAllocator plotAllocator, BuildingSelector buildingSelector)
    {
        this(roadGraphGenerator, roadModuleSelector, plotAllocator, buildingSelector, new RoadNetworkPlanner());
    }

    /**
     * Every collaborator is required; a null argument fails at once with a NullPointerException
     * naming that parameter.
     */
    public SettlementPlanner(RoadGraphGenerator roadGraphGenerator, RoadModuleSelector roadModuleSelector, PlotAllocator plotAllocator,
                             BuildingSelector buildingSelector, RoadNetworkPlanner roadNetworkPlanner)
    {
        this.roadGraphGenerator = Objects.requireNonNull(roadGraphGenerator, "roadGraphGenerator");
        this.roadModuleSelector = Objects.requireNonNull(roadModuleSelector, "roadModuleSelector");
        this.plotAllocator = Objects.requireNonNull(plotAllocator, "plotAllocator");
        this.buildingSelector = Objects.requireNonNull(buildingSelector, "buildingSelector");
        this.roadNetworkPlanner = Objects.requireNonNull(roadNetworkPlanner, "roadNetworkPlanner");
    }

    /**
     * String-profile overload: compatibilityProfile derives the RoadProfile, default rules are
     * used, buildings without authored connectors are kept, and no V2 entrance is reserved; only
     * the plan is returned and the timings are dropped.
     */
    public SettlementPlan plan(long seed, SettlementSize requestedSize, String roadProfile, int gridCellSize, List<RuntimeRoadAsset> roads, List<RuntimeBuildingAsset> buildings)
    {
        return planTimed(seed, requestedSize, compatibilityProfile(roadProfile, gridCellSize), roads, buildings,
            SettlementRules::defaults, false, false).plan();
    }

    /**
     * Same as the string-profile overload above, but the caller supplies the rules for each size
     * tier.
     */
    public SettlementPlan plan(long seed, SettlementSize requestedSize, String roadProfile, int gridCellSize, List<RuntimeRoadAsset> roads, List<RuntimeBuildingAsset> buildings,
                               Function<SettlementSize, SettlementRules> rulesForSize)
    {
        return planTimed(seed, requestedSize, compatibilityProfile(roadProfile, gridCellSize), roads, buildings,
            rulesForSize, false, false).plan();
    }

    /**
     * RoadProfile overload: buildings lacking an authored road connector are filtered out and each
     * rejected id is recorded in the plan notes.
     */
    public SettlementPlan plan(long seed, SettlementSize requestedSize, RoadProfile roadProfile, List<RuntimeRoadAsset> roads, List<RuntimeBuildingAsset> buildings)
    {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, SettlementRules::defaults, true, false).plan();
    }

    /**
     * Same as the RoadProfile overload above, with caller-supplied rules for each size tier.
     */
    public SettlementPlan plan(long seed, SettlementSize requestedSize, RoadProfile roadProfile, List<RuntimeRoadAsset> roads, List<RuntimeBuildingAsset> buildings,
                               Function<SettlementSize, SettlementRules> rulesForSize)
    {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, rulesForSize, true, false).plan();
    }

    /**
     * Same planning as the authored-connector RoadProfile overloads, but the stage timings are
     * returned alongside the plan.
     */
    public TimedPlan planTimed(long seed, SettlementSize requestedSize, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                               List<RuntimeBuildingAsset> buildings, Function<SettlementSize, SettlementRules> rulesForSize)
    {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, rulesForSize, true, false);
    }

    /**
     * V2 variant: for each layout seed it also removes the plot on the reserved entrance cell, and
     * asks road planning to keep that entrance.
     */
    public TimedPlan planTimedV2(long seed, SettlementSize requestedSize, RoadProfile roadProfile,
                                 List<RuntimeRoadAsset> roads, List<RuntimeBuildingAsset> buildings,
                                 Function<SettlementSize, SettlementRules> rulesForSize)
    {
        return planTimed(seed, requestedSize, roadProfile, roads, buildings, rulesForSize, true, true);
    }

    /**
     * Defaults to materialized layout version 8 with the current asset authority.
     */
    public TimedPlan planDynamicDistrictCity(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                             List<RuntimeBuildingAsset> buildings,
                                             Function<SettlementSize, SettlementRules> rulesForSize,
                                             int layoutVariant)
    {
        return planDynamicDistrictCity(seed, roadProfile, roads, buildings, rulesForSize, layoutVariant,
            8);
    }

    /**
     * Uses the current asset authority, so a successful plan always records layout version 8.
     */
    public TimedPlan planDynamicDistrictCity(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                             List<RuntimeBuildingAsset> buildings,
                                             Function<SettlementSize, SettlementRules> rulesForSize,
                                             int layoutVariant, int materializedLayoutVersion)
    {
        return planDynamicDistrictCity(seed, roadProfile, roads, buildings, rulesForSize, layoutVariant,
            materializedLayoutVersion, CityAssetAuthority.CURRENT_SCHEMA5);
    }

    /**
     * Frozen legacy entry: it rejects layout versions the frozen catalog does not support and
     * checks the buildings against the frozen planner projection before planning with the frozen
     * authority, which keeps the requested version in the plan.
     */
    public TimedPlan planFrozenLegacyDynamicDistrictCity(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                                         List<RuntimeBuildingAsset> buildings,
                                                         Function<SettlementSize, SettlementRules> rulesForSize,
                                                         int layoutVariant, int materializedLayoutVersion)
    {
        if (!FrozenLegacyCityAssetCatalog.supports(materializedLayoutVersion))
        {
            throw new IllegalArgumentException(
                "frozen legacy planning requires materialized layout version 3, 4 or 5");
        }
        FrozenLegacyCityAssetCatalog.requirePlannerProjection(buildings);
        return planDynamicDistrictCity(seed, roadProfile, roads, buildings, rulesForSize, layoutVariant,
            materializedLayoutVersion, CityAssetAuthority.FROZEN_SCHEMA4);
    }

    /**
     * Each attempt derives a seed, builds a blueprint for the layout version, and selects
     * buildings against rules sized from that blueprint. Trader placements must sit in district 0,
     * and road finalization must keep every connector road cell. The first attempt that passes
     * returns; a failed attempt records why and continues.
     */
    private TimedPlan planDynamicDistrictCity(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                              List<RuntimeBuildingAsset> buildings,
                                              Function<SettlementSize, SettlementRules> rulesForSize,
                                              int layoutVariant, int materializedLayoutVersion,
                                              CityAssetAuthority assetAuthority)
    {
        validateProfile(roadProfile);
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");
        // The variant is shifted into the upper 32 bits of the attempt salt, so it stays clear of
        // the attempt index in the low bits.
        if (layoutVariant < 0 || layoutVariant > 63)
        {
            throw new IllegalArgumentException("dynamic city layout variant is outside 0..63");
        }
        // The configured CITY rules supply only the commercial and residential minimums and the
        // landmark flag; building and road counts come from each blueprint.
        SettlementRules configured = Objects.requireNonNull(rulesForSize.apply(SettlementSize.CITY), "CITY rules");
        // Only buildings with an authored road connector can be placed in this path.
        List<RuntimeBuildingAsset> eligibleBuildings =
            buildings.stream().filter(asset -> asset.roadConnector().authored()).toList();
        // Collectors.toMap throws IllegalStateException on a duplicate asset id, so duplicate ids
        // abort before any attempt is made.
        Map<String, RuntimeBuildingAsset> assetsById = eligibleBuildings.stream()
            .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity()));
        DynamicCityDistrictPlanner districtPlanner = new DynamicCityDistrictPlanner();
        long graphNanos = 0L;
        long plotNanos = 0L;
        long buildingNanos = 0L;
        long roadNanos = 0L;
        String lastRejection = "";
        for (int attempt = 0; attempt < 32; attempt++)
        {
            // For example, variant 3 on attempt 5 gives salt COMPACT_LAYOUT_VARIANT_SALT ^ (3L <<
            // 32) ^ 5; equal inputs always reproduce the same sequence of attempt seeds.
            long attemptSeed = DeterministicRandom.derive(seed,
                COMPACT_LAYOUT_VARIANT_SALT ^ ((long) layoutVariant << 32) ^ attempt);
            long started = System.nanoTime();
            // Versions 3 and 4 use planC0 and planC1, while 5 and 8 both use plan. Any other
            // version throws on the first attempt, and because this switch sits outside the try
            // block, the exception leaves the method.
            DynamicCityDistrictPlanner.Blueprint blueprint = switch (materializedLayoutVersion)
            {
                case 3 -> districtPlanner.planC0(attemptSeed, roadProfile.gridCellSize(), true);
                case 4 -> districtPlanner.planC1(attemptSeed, roadProfile.gridCellSize(), true);
                case 5 ->
                    districtPlanner.plan(attemptSeed, roadProfile.gridCellSize(), true);
                case 8 ->
                    districtPlanner.plan(attemptSeed, roadProfile.gridCellSize(), true);
                default -> throw new IllegalArgumentException(
                    "unsupported materialized city layout version " + materializedLayoutVersion);
            };
            graphNanos += System.nanoTime() - started;
            // Plots come with the blueprint, so this counter is not a measured duration; it grows
            // by one per attempt.
            plotNanos += 1L;
            // Both building bounds equal the blueprint maximum, and both road bounds equal the
            // blueprint cell count. The commercial minimum is capped at buildingCount - 2:
            // configured 5 with 4 buildings gives 2. Residential stays at least 1, and a trader is
            // required.
            int buildingCount = blueprint.layout().maximumPlannedBuildings();
            SettlementRules dynamicRules = new SettlementRules(SettlementSize.CITY, buildingCount, buildingCount,
                blueprint.graph().cells().size(), blueprint.graph().cells().size(),
                Math.min(configured.minimumCommercial(), buildingCount - 2),
                Math.max(1, configured.minimumResidential()), true, configured.allowLandmark());
            started = System.nanoTime();
            // Every version other than 8, including 5, counts as legacy here.
            boolean legacyLayout = materializedLayoutVersion != 8;
            // The frozen authority always uses the frozen legacy selector. Otherwise legacy
            // versions use the exact legacy city selector and version 8 uses the exact C3 capital
            // selector.
            BuildingSelector.SelectionResult selection = assetAuthority == CityAssetAuthority.FROZEN_SCHEMA4
                ? buildingSelector.selectFrozenLegacyCity(blueprint.graph(), blueprint.plots(), eligibleBuildings,
                roadProfile, dynamicRules, attemptSeed)
                : legacyLayout
                ? buildingSelector.selectExactLegacyCity(blueprint.graph(), blueprint.plots(), eligibleBuildings,
                roadProfile, dynamicRules, attemptSeed)
                : buildingSelector.selectExactC3Capital(blueprint.graph(), blueprint.plots(), eligibleBuildings,
                roadProfile, dynamicRules, attemptSeed);
            buildingNanos += System.nanoTime() - started;
            // An invalid selection records its unmet guarantees, joined by commas, and moves on to
            // the next attempt seed.
            if (!selection.valid())
            {
                lastRejection = String.join(",", selection.unmetGuarantees());
                continue;
            }
            // allMatch on an empty stream is true, so this check passes when no trader is placed.
            // Placements whose asset id is not in the map are skipped.
            boolean traderInMain = selection.placements().stream()
                .filter(placement ->
                {
                    RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
                    return asset != null && asset.category() == BuildingCategory.TRADER;
                })
                .allMatch(placement -> placement.plot().id().startsWith("district_0_"));
            if (!traderInMain)
            {
                lastRejection = "trader_not_in_main_district";
                continue;
            }
            try
            {
                started = System.nanoTime();
                // The frozen authority keeps the requested version; the current authority records
                // 8 even when the blueprint came from planC0 or planC1.
                int planMaterializedLayoutVersion = assetAuthority == CityAssetAuthority.FROZEN_SCHEMA4
                    ? materializedLayoutVersion
                    : 8;
                // The entrance flag is always true on this path, and the planner receives the
                // version that will be stored in the plan.
                RoadNetworkPlanner.PlanningResult finalized = roadNetworkPlanner.plan(
                    attemptSeed, blueprint.graph(), selection.placements(), eligibleBuildings,
                    roadProfile, true, planMaterializedLayoutVersion);
                // If the finalized graph dropped any blueprint connector cell, districts could
                // lose their link, so the attempt is rejected and its road time is still counted.
                if (!finalized.graph().cells().containsAll(blueprint.layout().connectorRoadCells()))
                {
                    lastRejection = "district_connector_pruned";
                    roadNanos += System.nanoTime() - started;
                    continue;
                }
                // Road modules are chosen for the finalized graph, not the blueprint graph, using
                // the attempt seed.
                List<RoadPlacement> selectedRoads =
                    roadModuleSelector.select(finalized.graph(), roads, roadProfile.profileId(), SettlementSize.CITY, attemptSeed);
                roadNanos += System.nanoTime() - started;
                // Notes record the contract id, district count, variant and attempt, so a stored
                // plan can be traced back to its seed derivation; the per-district maximum note is
                // fixed text.
                List<String> notes = List.of(
                    "city layout contract=" + blueprint.layout().contractId(),
                    "dynamic district count=" + blueprint.layout().districts().size(),
                    "maximum buildings per district=12",
                    "dynamic layout variant=" + layoutVariant,
                    "dynamic layout attempt=" + attempt);
                // The plan id comes from the original seed and CITY rather than the attempt seed,
                // so the id does not depend on which attempt succeeded.
                SettlementPlan plan = new SettlementPlan(
                    SettlementPlan.deterministicId(seed, SettlementSize.CITY), seed, SettlementSize.CITY, SettlementSize.CITY,
                    roadProfile.profileId(), roadProfile.gridCellSize(), finalized.graph(), finalized.network(), selectedRoads,
                    blueprint.plots(), selection.placements(), blueprint.layout(), planMaterializedLayoutVersion, notes);
                // Timings include the time spent on every failed attempt before this one.
                return new TimedPlan(plan, new PlanningTimings(graphNanos, plotNanos, buildingNanos, roadNanos));
            }
            catch (IllegalArgumentException | IllegalStateException invalid)
            {
                // A road-stage exception only rejects this attempt; a null message is replaced
                // with default text so the final error still names a reason.
                roadNanos += System.nanoTime() - started;
                lastRejection = Objects.requireNonNullElse(invalid.getMessage(), "invalid dynamic road network");
            }
        }
        // Only the last attempt's rejection is reported; earlier reasons are overwritten.
        throw new IllegalStateException("No dynamic district layout satisfies the production assets after "
            + 32 + " attempts: " + lastRejection);
    }

    /**
     * Public C3 entry for any role; it never takes the primary-trader outpost branch.
     */
    public C3TimedPlan planC3LocalLayout(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                         List<RuntimeBuildingAsset> buildings,
                                         Function<SettlementSize, SettlementRules> rulesForSize,
                                         RegionalSettlementPlan.LocationRole role, int targetPlotCount,
                                         int minimumDistrictCount, int maximumDistrictCount,
                                         boolean reserveEntrance, boolean requireTrader,
                                         int materializedLayoutVersion)
    {
        return planC3LocalLayout(seed, roadProfile, roads, buildings, rulesForSize, role, targetPlotCount,
            minimumDistrictCount, maximumDistrictCount, reserveEntrance, requireTrader, materializedLayoutVersion,
            false);
    }

    /**
     * Fixes HAMLET geometry and a required trader, and turns on the outpost branch, which plans
     * with TOWN rules and an outpost-specific catalog filter.
     */
    public C3TimedPlan planPrimaryTraderOutpostLayout(long seed, RoadProfile roadProfile,
                                                      List<RuntimeRoadAsset> roads,
                                                      List<RuntimeBuildingAsset> buildings,
                                                      Function<SettlementSize, SettlementRules> rulesForSize,
                                                      int targetPlotCount, int minimumDistrictCount,
                                                      int maximumDistrictCount, boolean reserveEntrance,
                                                      int materializedLayoutVersion)
    {
        return planC3LocalLayout(seed, roadProfile, roads, buildings, rulesForSize,
            RegionalSettlementPlan.LocationRole.HAMLET, targetPlotCount, minimumDistrictCount,
            maximumDistrictCount, reserveEntrance, true, materializedLayoutVersion, true);
    }

    /**
     * The district count is chosen once and stays fixed across attempts. Buildings are filtered by
     * catalog role, and each attempt must place exactly targetPlotCount buildings with exactly the
     * required trader count. Connector cells must survive road finalization, and occupied cells
     * are rebased onto the finalized graph. The result record rechecks the plan against its
     * blueprint.
     */
    private C3TimedPlan planC3LocalLayout(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                          List<RuntimeBuildingAsset> buildings,
                                          Function<SettlementSize, SettlementRules> rulesForSize,
                                          RegionalSettlementPlan.LocationRole role, int targetPlotCount,
                                          int minimumDistrictCount, int maximumDistrictCount,
                                          boolean reserveEntrance, boolean requireTrader,
                                          int materializedLayoutVersion, boolean primaryTraderOutpost)
    {
        validateProfile(roadProfile);
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");
        Objects.requireNonNull(role, "C3 location role");
        // Only layout version 8 is accepted here; the result record enforces the same value again.
        if (materializedLayoutVersion != 8)
        {
            throw new IllegalArgumentException("unsupported C3 materialized layout version " + materializedLayoutVersion);
        }
        // The outpost branch needs HAMLET and a required trader; the public outpost entry always
        // passes both, so this guards only direct misuse.
        if (primaryTraderOutpost && (role != RegionalSettlementPlan.LocationRole.HAMLET || !requireTrader))
        {
            throw new IllegalArgumentException("the dedicated primary-trader outpost requires HAMLET geometry and trader");
        }
        // This throws IllegalArgumentException before any attempt when the plot target or district
        // interval cannot be met.
        int districtCount = selectC3DistrictCount(seed, role, targetPlotCount,
            minimumDistrictCount, maximumDistrictCount, materializedLayoutVersion);
        // The outpost plans HAMLET geometry but uses TOWN rules; other roles map through
        // c3SettlementSize.
        SettlementSize settlementSize = primaryTraderOutpost ? SettlementSize.TOWN : c3SettlementSize(role);
        SettlementRules configured = Objects.requireNonNull(rulesForSize.apply(settlementSize),
            settlementSize + " rules");
        // The rules provider must return rules for the size it was asked for; a mismatch aborts
        // the call.
        if (configured.size() != settlementSize)
        {
            throw new IllegalArgumentException("mismatched C3 rules for " + settlementSize);
        }
        // A building is kept only if it has an authored connector and fits the outpost catalog or
        // lists this role. Traders are dropped unless a trader is required. valueOf throws
        // IllegalArgumentException if the catalog enum has no constant with the role's name.
        List<RuntimeBuildingAsset> authoredBuildings = buildings.stream()
            .filter(asset -> asset.roadConnector().authored())
            .filter(asset -> primaryTraderOutpost
                ? primaryTraderOutpostCatalogCompatible(asset)
                : asset.catalogPolicy().allowedLocationRoles().contains(
                    de.quavero.settlements.common.model.BuildingCatalogPolicy.LocationRole.valueOf(
                        role.name())))
            .filter(asset -> requireTrader || asset.category() != BuildingCategory.TRADER)
            .toList();
        // The filter above already keeps only traders allowed for PRIMARY_TRADER_OUTPOST, so this
        // check fails exactly when no trader survived filtering.
        if (primaryTraderOutpost && authoredBuildings.stream().noneMatch(asset ->
            asset.category() == BuildingCategory.TRADER && asset.catalogPolicy().allowedLocationRoles()
                .contains(de.quavero.settlements.common.model.BuildingCatalogPolicy
                    .LocationRole.PRIMARY_TRADER_OUTPOST)))
        {
            throw new IllegalStateException("C3_PRIMARY_TRADER_OUTPOST_CATALOG_MISSING");
        }
        // A duplicate asset id makes toMap throw IllegalStateException before the first attempt.
        Map<String, RuntimeBuildingAsset> assetsById = authoredBuildings.stream()
            .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity()));
        DynamicCityDistrictPlanner districtPlanner = new DynamicCityDistrictPlanner();
        long graphNanos = 0L;
        long plotNanos = 0L;
        long buildingNanos = 0L;
        long roadNanos = 0L;
        String lastRejection = "";
        for (int attempt = 0; attempt < C3_LAYOUT_ATTEMPTS; attempt++)
        {
            // The fields do not overlap: version 8 sits from bit 48, the target (at most 56) from
            // bit 32, the district count (at most 12) from bit 16, and the attempt (under 32) in
            // the low bits. For example, target 20 with 3 districts puts 20 at bit 32 and 3 at bit
            // 16.
            long attemptSeed = DeterministicRandom.derive(seed, C3_LOCAL_LAYOUT_SALT
                ^ ((long) materializedLayoutVersion << 48)
                ^ ((long) targetPlotCount << 32)
                ^ ((long) districtCount << 16)
                ^ attempt);
            long started = System.nanoTime();
            // The spec carries role, target, district count and entrance flag; the result record
            // later compares the plan with this blueprint's spec.
            DynamicCityDistrictPlanner.C3Blueprint blueprint = districtPlanner.planC3(attemptSeed,
                roadProfile.gridCellSize(), new DynamicCityDistrictPlanner.C3LayoutSpec(
                    role, targetPlotCount, districtCount, reserveEntrance));
            graphNanos += System.nanoTime() - started;
            // As in the dynamic city path, plots come with the blueprint, so this counts attempts
            // rather than time.
            plotNanos += 1L;
            // exactC3Rules throws if the blueprint has no road cells or more than 96; that throw
            // is outside the try and ends the whole call.
            SettlementRules exactRules = exactC3Rules(configured, targetPlotCount,
                blueprint.graph().cells().size(), requireTrader);
            started = System.nanoTime();
            // Capitals use the exact C3 capital selector; every other role uses the general
            // selector with exact building bounds.
            BuildingSelector.SelectionResult selection = role
                == RegionalSettlementPlan.LocationRole.CAPITAL
                ? buildingSelector.selectExactC3Capital(blueprint.graph(), blueprint.plots(),
                authoredBuildings, roadProfile, exactRules, attemptSeed)
                : buildingSelector.select(blueprint.graph(), blueprint.plots(), authoredBuildings,
                roadProfile, exactRules, attemptSeed);
            // For roles other than HAMLET, a failed selection is retried with the role-size
            // catalog under CITY-sized rules. If any asset of that size does not also allow CITY,
            // exactCityCompatibleCatalog throws IllegalStateException, which is not caught here
            // and ends the call.
            if (!selection.valid() && role != RegionalSettlementPlan.LocationRole.HAMLET)
            {
                List<RuntimeBuildingAsset> exactCatalog =
                    exactCityCompatibleCatalog(authoredBuildings, settlementSize);
                selection = buildingSelector.selectExactC3Capital(blueprint.graph(), blueprint.plots(),
                    exactCatalog, roadProfile, exactCityCatalogRules(exactRules), attemptSeed);
            }
            buildingNanos += System.nanoTime() - started;
            // An invalid selection, after any fallback, records its unmet guarantees and moves to
            // the next attempt.
            if (!selection.valid())
            {
                lastRejection = String.join(",", selection.unmetGuarantees());
                continue;
            }
            // The selection may be valid and still place fewer or more buildings than the target;
            // this path needs exactly the target, for example rejecting 19/20.
            if (selection.placements().size() != targetPlotCount)
            {
                lastRejection = "exact_building_count:" + selection.placements().size()
                    + "/" + targetPlotCount;
                continue;
            }
            // Exactly one trader is needed when one is required and none otherwise; placements
            // with unknown asset ids are not counted.
            long traderCount = selection.placements().stream()
                .map(placement -> assetsById.get(placement.buildingAssetId()))
                .filter(Objects::nonNull)
                .filter(asset -> asset.category() == BuildingCategory.TRADER)
                .count();
            long requiredTraderCount = requireTrader ? 1L : 0L;
            if (traderCount != requiredTraderCount)
            {
                lastRejection = "trader_count:" + traderCount + "/" + requiredTraderCount;
                continue;
            }
            // As in the dynamic city path, an empty trader set passes allMatch, but the
            // trader-count check above already ensures one trader exists when required.
            boolean traderInMain = selection.placements().stream()
                .filter(placement ->
                {
                    RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
                    return asset != null && asset.category() == BuildingCategory.TRADER;
                })
                .allMatch(placement -> placement.plot().id().startsWith("district_0_"));
            if (requireTrader && !traderInMain)
            {
                lastRejection = "trader_not_in_main_district";
                continue;
            }
            try
            {
                started = System.nanoTime();
                // The caller's reserveEntrance flag goes to the road planner, unlike the dynamic
                // city path, which always passes true.
                RoadNetworkPlanner.PlanningResult finalized = roadNetworkPlanner.plan(
                    attemptSeed, blueprint.graph(), selection.placements(), authoredBuildings,
                    roadProfile, reserveEntrance);
                // Losing a district connector cell rejects the attempt, with a C3-specific reason.
                if (!finalized.graph().cells().containsAll(blueprint.connectorRoadCells()))
                {
                    lastRejection = "c3_district_connector_pruned";
                    roadNanos += System.nanoTime() - started;
                    continue;
                }
                List<RoadPlacement> selectedRoads = roadModuleSelector.select(finalized.graph(),
                    roads, roadProfile.profileId(), settlementSize, attemptSeed);
                // Occupied cells are resolved against the finalized graph, not the blueprint
                // graph, and the whole placement set is validated again; a failure there is caught
                // below as a rejection.
                List<BuildingPlacement> finalizedPlacements = rebaseOccupiedCells(
                    selection.placements(), authoredBuildings, finalized.graph(), roadProfile);
                roadNanos += System.nanoTime() - started;
                // The list is mutable so the outpost note can be appended after the fixed notes.
                List<String> notes = new ArrayList<>(List.of(
                    "C3 local layout role=" + role.serializedName(),
                    "C3 target plots=" + targetPlotCount,
                    "C3 district interval=" + minimumDistrictCount + ".." + maximumDistrictCount,
                    "C3 selected districts=" + districtCount,
                    "C3 reserve entrance=" + reserveEntrance,
                    "C3 require trader=" + requireTrader,
                    "C3 materialized layout version=" + materializedLayoutVersion));
                if (primaryTraderOutpost)
                {
                    notes.add("C3 primary trader outpost=true");
                }
                // The plan stores the blueprint's plots and city layout unchanged; the result
                // record requires them to be equal to the blueprint's.
                SettlementPlan plan = new SettlementPlan(
                    SettlementPlan.deterministicId(seed, settlementSize), seed, settlementSize, settlementSize,
                    roadProfile.profileId(), roadProfile.gridCellSize(), finalized.graph(), finalized.network(),
                    selectedRoads, blueprint.plots(), finalizedPlacements, blueprint.cityLayout(), notes);
                // The record constructor runs inside the try, so a plan that drifted from its
                // blueprint is rejected and the next attempt runs, rather than failing the call.
                return new C3TimedPlan(plan, blueprint, districtCount, requireTrader,
                    materializedLayoutVersion, new PlanningTimings(graphNanos, plotNanos,
                        buildingNanos, roadNanos));
            }
            catch (IllegalArgumentException | IllegalStateException invalid)
            {
                // Road-stage, rebasing and record-check exceptions are all rejected here; a null
                // message falls back to default text.
                roadNanos += System.nanoTime() - started;
                lastRejection = Objects.requireNonNullElse(invalid.getMessage(), "invalid C3 road network");
            }
        }
        // The message carries only the final attempt's rejection reason.
        throw new IllegalStateException("No C3 local layout satisfies the production assets after "
            + C3_LAYOUT_ATTEMPTS + " attempts: " + lastRejection);
    }

    /**
     * Overload that fixes materialized layout version 8 and the non-outpost branch.
     */
    public C3TimedPlan planC3LocalLayout(long seed, RoadProfile roadProfile, List<RuntimeRoadAsset> roads,
                                         List<RuntimeBuildingAsset> buildings,
                                         Function<SettlementSize, SettlementRules> rulesForSize,
                                         RegionalSettlementPlan.LocationRole role, int targetPlotCount,
                                         int minimumDistrictCount, int maximumDistrictCount,
                                         boolean reserveEntrance, boolean requireTrader)
    {
        return planC3LocalLayout(seed, roadProfile, roads, buildings, rulesForSize, role, targetPlotCount,
            minimumDistrictCount, maximumDistrictCount, reserveEntrance, requireTrader, 8);
    }

    /**
     * The interval is narrowed by role, the 4..12 plots-per-district bounds and role-specific
     * terrain rules, then a balanced count is clamped into it. For example, TRADER_TOWN with
     * target 24 and requested 2..6 gives min 2 and max 6; the fallback (minimum at most 2) caps
     * max at 5, and ceilDiv(24, 8) = 3 gives 3, provided the role minimum is at most 3.
     */
    private static int selectC3DistrictCount(long seed, RegionalSettlementPlan.LocationRole role,
                                             int targetPlotCount, int requestedMinimum, int requestedMaximum,
                                             int materializedLayoutVersion)
    {
        Objects.requireNonNull(role, "C3 location role");
        // The target must lie in 4..56 and within the role's own plot bounds.
        if (targetPlotCount < 4 || targetPlotCount > 56 || targetPlotCount < role.minimumPlots()
            || targetPlotCount > role.maximumPlots())
        {
            throw new IllegalArgumentException("C3 target plot count is invalid for "
                + role.serializedName());
        }
        // A requested interval must lie in 1..12 and must not be reversed.
        if (requestedMinimum < 1 || requestedMaximum > 12 || requestedMaximum < requestedMinimum)
        {
            throw new IllegalArgumentException("C3 district interval is invalid");
        }
        int minimum = Math.max(requestedMinimum,
            DynamicCityDistrictPlanner.C3LayoutSpec.minimumDistrictCount(role));
        int maximum = requestedMaximum;
        // At most 12 plots fit in a district, so at least ceil(target/12) districts are needed; at
        // least 4 plots per district caps districts at target/4.
        minimum = Math.max(minimum, ceilDiv(targetPlotCount, 12));
        maximum = Math.min(maximum, targetPlotCount / 4);
        boolean capitalTerrainFallback = false;
        if (role == RegionalSettlementPlan.LocationRole.CAPITAL)
        {
            // A capital with a requested minimum of at least 6 and maximum above 7 gets 6..12
            // districts with at most about 7 plots each. Otherwise it gets 4..7 districts with at
            // least 8 plots each: target 40 yields min 4 and max min(7, 5) = 5.
            capitalTerrainFallback = requestedMinimum >= 6 && requestedMaximum > 7;
            if (capitalTerrainFallback)
            {
                minimum = Math.max(minimum, Math.max(6, ceilDiv(targetPlotCount, 7)));
                maximum = Math.min(maximum, 12);
            }
            else
            {
                minimum = Math.max(minimum, Math.max(4, ceilDiv(targetPlotCount, 12)));
                maximum = Math.min(maximum, Math.min(7, targetPlotCount / 8));
            }
        }
        else if (role == RegionalSettlementPlan.LocationRole.TRADER_TOWN)
        {
            // The fallback applies for targets under 18, a minimum of at most 2, or a maximum
            // above 4, and allows 2..5 districts; otherwise the count is held to 3..4.
            boolean terrainFallback = targetPlotCount < 18 || requestedMinimum <= 2 || requestedMaximum > 4;
            if (terrainFallback)
            {
                minimum = Math.max(minimum, 2);
                maximum = Math.min(maximum, 5);
            }
            else
            {
                minimum = Math.max(minimum, 3);
                maximum = Math.min(maximum, 4);
            }
        }
        // An empty interval after all narrowing rejects the call before any layout attempt.
        if (minimum > maximum)
        {
            throw new IllegalArgumentException("C3 district interval cannot satisfy role, plot, and per-district bounds");
        }
        // Preferred density is 6 plots per district in the capital fallback, 10 for SMALL_TOWN and
        // 8 otherwise. The result is ceil(target/preferred) clamped into the interval: target 30
        // as SMALL_TOWN gives 3 before clamping.
        int preferredPlotsPerDistrict = capitalTerrainFallback ? 6
            : role == RegionalSettlementPlan.LocationRole.SMALL_TOWN ? 10 : 8;
        int balanced = ceilDiv(targetPlotCount, preferredPlotsPerDistrict);
        return Math.max(minimum, Math.min(maximum, balanced));
    }

    /**
     * The trader slot is reserved first, then residential, then commercial from what remains.
     * Target 5 with a trader and configured minimums of 3 and 3 gives remaining 4, residential 3,
     * then commercial 1. Building and road bounds are both pinned to exact values.
     */
    private static SettlementRules exactC3Rules(SettlementRules configured, int targetPlotCount,
                                                int roadCellCount, boolean requireTrader)
    {
        if (roadCellCount < 1 || roadCellCount > 96)
        {
            throw new IllegalArgumentException("C3 road cell count exceeds the planner ceiling");
        }
        int remaining = targetPlotCount - (requireTrader ? 1 : 0);
        int minimumResidential = Math.min(configured.minimumResidential(), remaining);
        remaining -= minimumResidential;
        int minimumCommercial = Math.min(configured.minimumCommercial(), remaining);
        return new SettlementRules(configured.size(), targetPlotCount, targetPlotCount,
            roadCellCount, roadCellCount, minimumCommercial, minimumResidential,
            requireTrader, configured.allowLandmark());
    }

    /**
     * Keeps the assets allowed for the role size and throws IllegalStateException listing, in
     * sorted order, any of them that does not also allow CITY.
     */
    private static List<RuntimeBuildingAsset> exactCityCompatibleCatalog(
        List<RuntimeBuildingAsset> buildings, SettlementSize roleSize)
    {
        List<RuntimeBuildingAsset> roleCatalog = buildings.stream()
            .filter(asset -> asset.allowedSettlementSizes().contains(roleSize))
            .toList();
        List<String> incompatible = roleCatalog.stream()
            .filter(asset -> !asset.allowedSettlementSizes().contains(SettlementSize.CITY))
            .map(RuntimeBuildingAsset::id)
            .sorted()
            .toList();
        if (!incompatible.isEmpty())
        {
            throw new IllegalStateException("C3 exact role catalogue is not CITY-compatible: "
                + String.join(",", incompatible));
        }
        return roleCatalog;
    }

    /**
     * Copies every bound and flag unchanged and only switches the size to CITY, matching the
     * CITY-compatible catalog used in the fallback.
     */
    private static SettlementRules exactCityCatalogRules(SettlementRules roleRules)
    {
        return new SettlementRules(SettlementSize.CITY, roleRules.minimumBuildings(),
            roleRules.maximumBuildings(), roleRules.minimumRoadCells(), roleRules.maximumRoadCells(),
            roleRules.minimumCommercial(), roleRules.minimumResidential(),
            roleRules.requireTrader(), roleRules.allowLandmark());
    }

    /**
     * The switch covers every role, so adding a role without a case here breaks compilation.
     */
    private static SettlementSize c3SettlementSize(RegionalSettlementPlan.LocationRole role)
    {
        return switch (role)
        {
            case CAPITAL -> SettlementSize.CITY;
            case TRADER_TOWN, SMALL_TOWN, VILLAGE -> SettlementSize.TOWN;
            case HAMLET -> SettlementSize.OUTPOST;
        };
    }

    /**
     * Traders must be allowed for PRIMARY_TRADER_OUTPOST; every other asset qualifies if it lists
     * SMALL_TOWN or VILLAGE.
     */
    private static boolean primaryTraderOutpostCatalogCompatible(RuntimeBuildingAsset asset)
    {
        Objects.requireNonNull(asset, "primary-trader outpost building asset");
        Set<BuildingCatalogPolicy.LocationRole> roles = asset.catalogPolicy().allowedLocationRoles();
        if (asset.category() == BuildingCategory.TRADER)
        {
            return roles.contains(
                de.quavero.settlements.common.model.BuildingCatalogPolicy
                    .LocationRole.PRIMARY_TRADER_OUTPOST);
        }
        return roles.contains(de.quavero.settlements.common.model.BuildingCatalogPolicy
                .LocationRole.SMALL_TOWN)
            || roles.contains(de.quavero.settlements.common.model.BuildingCatalogPolicy
                .LocationRole.VILLAGE);
    }

    /**
     * Each placement keeps its asset id, plot, rotation, mirror and seed, but takes the occupied
     * cells resolved against the finalized graph. An asset id missing from the list throws
     * NullPointerException with the id in its message, and the rebuilt set is then validated as a
     * whole.
     */
    private static List<BuildingPlacement> rebaseOccupiedCells(List<BuildingPlacement> placements,
                                                               List<RuntimeBuildingAsset> assets,
                                                               RoadGraph finalizedGraph,
                                                               RoadProfile roadProfile)
    {
        Map<String, RuntimeBuildingAsset> assetsById = assets.stream()
            .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity()));
        List<BuildingPlacement> result = placements.stream()
            .map(placement ->
            {
                RuntimeBuildingAsset asset = Objects.requireNonNull(
                    assetsById.get(placement.buildingAssetId()),
                    "missing finalized building asset " + placement.buildingAssetId());
                BuildingLotOccupancy.Resolved resolved = BuildingLotOccupancy.resolve(
                    asset, placement, finalizedGraph, roadProfile);
                return new BuildingPlacement(placement.buildingAssetId(), placement.plot(),
                    placement.rotation(), placement.mirror(), placement.placementSeed(),
                    resolved.occupiedCells());
            })
            .toList();
        BuildingLotOccupancy.validatePlacements(result, assets, finalizedGraph, roadProfile);
        return result;
    }

    /**
     * Ceiling division for a non-negative dividend and a positive divisor: 25 over 12 gives (25 +
     * 11) / 12 = 3.
     */
    private static int ceilDiv(int dividend, int divisor)
    {
        return (dividend + divisor - 1) / divisor;
    }

    /**
     * Tries each size tier from the requested size downward. Each tier may replace its rules with
     * a compact packing, try one or more layout variants, select buildings and finalize roads. The
     * first variant that passes returns. Road-stage failures and invalid selections move on to the
     * next variant, and rejection notes pile up in the shared notes list.
     */
    private TimedPlan planTimed(long seed, SettlementSize requestedSize, RoadProfile roadProfile,
                            List<RuntimeRoadAsset> roads, List<RuntimeBuildingAsset> buildings,
                            Function<SettlementSize, SettlementRules> rulesForSize,
                            boolean requireAuthoredConnectors, boolean reserveV2Entrance)
    {
        validateProfile(roadProfile);
        Objects.requireNonNull(requestedSize, "requestedSize");
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(rulesForSize, "rulesForSize");

        // Without the authored-connector requirement, every building is kept as an unmodifiable
        // copy.
        List<RuntimeBuildingAsset> eligibleBuildings = requireAuthoredConnectors
            ? buildings.stream().filter(asset -> asset.roadConnector().authored()).toList()
            : List.copyOf(buildings);
        // The same notes list gathers rejected ids and rejections from earlier tiers and variants;
        // a successful plan carries them, and a total failure puts them in its exception message.
        List<String> notes = new ArrayList<>();
        if (requireAuthoredConnectors)
        {
            buildings.stream().filter(asset -> !asset.roadConnector().authored())
                .map(RuntimeBuildingAsset::id).sorted()
                .forEach(id -> notes.add("building rejected: missing ROAD_CONNECTOR: " + id));
        }
        long roadGraphNanos = 0L;
        long plotAllocationNanos = 0L;
        long buildingSelectionNanos = 0L;
        long roadFinalizationNanos = 0L;
        // CITY falls back to TOWN, then OUTPOST; OUTPOST has no fallback.
        for (SettlementSize candidateSize : sizesFrom(requestedSize))
        {
            // Missing or mismatched rules abort the whole call at once instead of skipping to the
            // next tier.
            SettlementRules rules = rulesForSize.apply(candidateSize);
            if (rules == null || rules.size() != candidateSize)
            {
                throw new IllegalArgumentException("missing or mismatched rules for " + candidateSize);
            }
            // Each size tier derives its own child seed.
            long attemptSeed = DeterministicRandom.derive(seed, candidateSize.ordinal());
            // This start time is overwritten before any stage uses it.
            long stageStarted = System.nanoTime();
            // Only the default CITY shape is repacked; every other rule set is tried as given.
            List<SettlementRules> packingAttempts = packingAttempts(rules);
            for (SettlementRules packingRules : packingAttempts)
            {
                stageStarted = System.nanoTime();
                RoadGraph candidateGraph = roadGraphGenerator.generate(attemptSeed, packingRules);
                roadGraphNanos += System.nanoTime() - stageStarted;
                // Reference comparison: packing counts as compact only when packingAttempts built
                // a new rules object.
                boolean compactPacking = packingRules != rules;
                // Compact labels add the pinned road cell count, for example "CITY road_cells=19".
                String attemptLabel = !compactPacking
                    ? candidateSize.toString()
                    : candidateSize + " road_cells=" + packingRules.minimumRoadCells();
                // Compact packing tries several deterministic layout variants; plain rules try one.
                int layoutVariants =
                    !compactPacking ? 1 : COMPACT_LAYOUT_VARIANTS;
                String lastRejection = "";
                for (int layoutVariant = 0; layoutVariant < layoutVariants; layoutVariant++)
                {
                    // Variant 0 reuses the tier seed itself; later variants derive from it and the
                    // road cell count.
                    long layoutSeed = layoutVariantSeed(
                        attemptSeed, packingRules.minimumRoadCells(), layoutVariant);
                    stageStarted = System.nanoTime();
                    // CITY allocates extra frontage candidates: 25 buildings give min(72, max(25,
                    // 36)) = 36. Other sizes allocate up to their maximum building count.
                    int plotCandidateCount =
                        candidateSize == SettlementSize.CITY
                            ? exactCityCandidateCount(rules)
                            : rules.maximumBuildings();
                    List<Plot> plots =
                        candidateSize == SettlementSize.CITY
                            ? plotAllocator.allocateExactCityCandidates(
                                candidateGraph, roadProfile.gridCellSize(), plotCandidateCount, layoutSeed)
                            : plotAllocator.allocate(
                                candidateGraph, roadProfile.gridCellSize(), plotCandidateCount, layoutSeed);
                    // The reserved entrance plot is removed before selection so no building can
                    // claim that cell.
                    if (reserveV2Entrance)
                    {
                        Optional<GridPos> reserved = RoadNetworkPlanner.reservedV2PlotCell(
                            candidateGraph, layoutSeed);
                        if (reserved.isPresent())
                        {
                            GridPos reservedCell = reserved.orElseThrow();
                            plots = plots.stream().filter(plot -> !plot.cell().equals(reservedCell))
                                .toList();
                        }
                    }
                    plotAllocationNanos += System.nanoTime() - stageStarted;
                    stageStarted = System.nanoTime();
                    // CITY uses the exact C3 capital selector; smaller sizes use the general
                    // selector.
                    BuildingSelector.SelectionResult selection =
                        candidateSize == SettlementSize.CITY
                            ? buildingSelector.selectExactC3Capital(candidateGraph, plots,
                                eligibleBuildings, roadProfile, rules, layoutSeed)
                            : buildingSelector.select(candidateGraph, plots, eligibleBuildings, roadProfile,
                                rules, layoutSeed);
                    buildingSelectionNanos += System.nanoTime() - stageStarted;
                    if (selection.valid())
                    {
                        RoadNetworkPlanner.PlanningResult finalized;
                        List<BuildingPlacement> finalizedPlacements;
                        List<RoadPlacement> selectedRoads;
                        try
                        {
                            stageStarted = System.nanoTime();
                            // Road planning, occupancy rebasing and module selection form one
                            // stage; an exception in any of them rejects only this layout variant.
                            finalized = roadNetworkPlanner.plan(
                                layoutSeed, candidateGraph, selection.placements(), eligibleBuildings,
                                roadProfile, reserveV2Entrance);
                            finalizedPlacements = rebaseOccupiedCells(
                                selection.placements(), eligibleBuildings, finalized.graph(), roadProfile);
                            selectedRoads = roadModuleSelector.select(finalized.graph(), roads,
                                roadProfile.profileId(), candidateSize, layoutSeed);
                            roadFinalizationNanos += System.nanoTime() - stageStarted;
                        }
                        catch (IllegalArgumentException | IllegalStateException invalidNetwork)
                        {
                            roadFinalizationNanos += System.nanoTime() - stageStarted;
                            lastRejection = invalidNetwork.getMessage();
                            continue;
                        }
                        // Compact notes record which road cell count and variant succeeded.
                        if (compactPacking)
                        {
                            notes.add("compact best-fit candidate road cells=" + packingRules.minimumRoadCells());
                            notes.add("compact layout variant=" + layoutVariant);
                        }
                        // A note records any drop to a smaller size than requested.
                        if (candidateSize != requestedSize) notes.add("downgraded from " + requestedSize + " to " + candidateSize);
                        // CITY keeps only the plots that were actually used, sorted by id. Two
                        // placements sharing a plot id or cell throw IllegalStateException outside
                        // the try, which ends the call. Other sizes keep every allocated plot.
                        List<Plot> persistedPlots =
                            candidateSize == SettlementSize.CITY
                                ? selectedPhysicalPlots(finalizedPlacements)
                                : plots;
                        // The plan records both the requested and the achieved size, and its id
                        // comes from the achieved size.
                        SettlementPlan plan = new SettlementPlan(
                            SettlementPlan.deterministicId(seed, candidateSize), seed, requestedSize, candidateSize,
                            roadProfile.profileId(), roadProfile.gridCellSize(), finalized.graph(), finalized.network(),
                            selectedRoads, persistedPlots, finalizedPlacements, notes);
                        return new TimedPlan(plan, new PlanningTimings(roadGraphNanos, plotAllocationNanos,
                            buildingSelectionNanos, roadFinalizationNanos));
                    }
                    lastRejection = String.join(",", selection.unmetGuarantees());
                }
                // After every variant of a rule set fails, only the last variant's reason is
                // recorded, together with the number of variants tried.
                notes.add(attemptLabel + " rejected after " + layoutVariants
                    + " deterministic layout variants: " + lastRejection);
            }
        }
        // Reached only after every tier and variant failed; the message joins all the notes
        // gathered along the way.
        throw new IllegalStateException("No settlement size can satisfy available assets: " + String.join("; ", notes));
    }

    /** A settlement plan paired with its stage timings. */
    public record TimedPlan(SettlementPlan plan, PlanningTimings timings)
    {
        /**
         * Neither component may be null.
         */
        public TimedPlan
        {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(timings, "timings");
        }
    }

    /** A C3 plan checked against the blueprint it was built from. */
    public record C3TimedPlan(SettlementPlan plan, DynamicCityDistrictPlanner.C3Blueprint blueprint,
                              int districtCount, boolean requireTrader,
                              int materializedLayoutVersion, PlanningTimings timings)
    {
        /**
         * The plan must match its blueprint in district count, plot count, building count, exact
         * plots and city layout, and the version must be 8. Otherwise construction throws
         * IllegalArgumentException.
         */
        public C3TimedPlan
        {
            Objects.requireNonNull(plan, "C3 settlement plan");
            Objects.requireNonNull(blueprint, "C3 blueprint");
            Objects.requireNonNull(timings, "C3 planning timings");
            if (districtCount != blueprint.spec().districtCount()
                    || plan.plots().size() != blueprint.spec().frontageCandidateCount()
                    || plan.buildings().size() != blueprint.spec().targetPlotCount()
                    || !plan.plots().equals(blueprint.plots())
                    || !plan.cityLayout().equals(blueprint.cityLayout()))
            {
                throw new IllegalArgumentException("C3 materialized plan drifted from its blueprint");
            }
            if (materializedLayoutVersion != 8)
            {
                throw new IllegalArgumentException("C3 materialized layout version drifted");
            }
        }
    }

    /** Per-stage planning timings in nanoseconds. */
    public record PlanningTimings(long roadGraphNanos, long plotAllocationNanos,
                                  long buildingSelectionNanos, long roadFinalizationNanos)
    {
        /**
         * Sums each stage separately, so timings from several plans can be combined.
         */
        public PlanningTimings plus(PlanningTimings other)
        {
            Objects.requireNonNull(other, "other");
            return new PlanningTimings(
                roadGraphNanos + other.roadGraphNanos,
                plotAllocationNanos + other.plotAllocationNanos,
                buildingSelectionNanos + other.buildingSelectionNanos,
                roadFinalizationNanos + other.roadFinalizationNanos);
        }

        /**
         * Identity value for plus: every stage is zero.
         */
        public static PlanningTimings empty()
        {
            return new PlanningTimings(0L, 0L, 0L, 0L);
        }
    }


    /**
     * Half the cell goes to the road, and the rest is split with the extra unit on the right. Cell
     * 8 gives road 4, left 2, right 2; cell 5 gives road 2, left 1, right 2. Cells under 8 still
     * get 1 for the eighth-derived value.
     */
    private static RoadProfile compatibilityProfile(String profileId, int gridCellSize)
    {
        if (profileId == null || profileId.isBlank() || gridCellSize <= 0)
        {
            throw new IllegalArgumentException("road profile and positive grid cell size are required");
        }
        int roadWidth = Math.max(1, gridCellSize / 2);
        int remaining = gridCellSize - roadWidth;
        int left = remaining / 2;
        int right = remaining - left;
        return new RoadProfile(profileId, gridCellSize, roadWidth, left, right, 1, 0, Math.max(1, gridCellSize / 8), roadWidth);
    }

    /**
     * Road width plus both sidewalks must fit within one grid cell; a blank id, non-positive sizes
     * or negative sidewalks throw IllegalArgumentException.
     */
    private static void validateProfile(RoadProfile profile)
    {
        Objects.requireNonNull(profile, "roadProfile");
        if (profile.profileId().isBlank() || profile.gridCellSize() <= 0 || profile.roadWidth() <= 0
            || profile.sidewalkWidthLeft() < 0 || profile.sidewalkWidthRight() < 0 || profile.connectorWidth() <= 0
            || profile.roadWidth() + profile.sidewalkWidthLeft() + profile.sidewalkWidthRight() > profile.gridCellSize())
        {
            throw new IllegalArgumentException("road profile dimensions are invalid: " + profile.profileId());
        }
    }

    /**
     * Lists candidate tiers from largest to smallest, starting at the requested size.
     */
    private static List<SettlementSize> sizesFrom(SettlementSize requested)
    {
        return switch (requested)
        {
            case CITY -> List.of(SettlementSize.CITY, SettlementSize.TOWN, SettlementSize.OUTPOST);
            case TOWN -> List.of(SettlementSize.TOWN, SettlementSize.OUTPOST);
            case OUTPOST -> List.of(SettlementSize.OUTPOST);
        };
    }

    private static List<SettlementRules> packingAttempts(SettlementRules rules)
    {
        // The default 25-building CITY rules are packed onto a fixed 19-cell road graph.
        if (rules.size() == SettlementSize.CITY
            && rules.minimumBuildings() == 25 && rules.maximumBuildings() == 25
            && rules.minimumRoadCells() == 18 && rules.maximumRoadCells() == 20)
        {
            // Both road bounds are pinned to 19, inside the original 18..20 range; the commercial
            // and residential minimums and flags are copied unchanged.
            return List.of(new SettlementRules(rules.size(), rules.minimumBuildings(), rules.maximumBuildings(),
                19, 19, rules.minimumCommercial(), rules.minimumResidential(),
                rules.requireTrader(), rules.allowLandmark()));
        }
        return List.of(rules);
    }

    /**
     * Allocates at least 11 spare candidates beyond the target, capped at 72; for example a target
     * of 70 yields 72.
     */
    private static int exactCityCandidateCount(SettlementRules rules)
    {
        int target = rules.minimumBuildings();
        return Math.min(72, Math.max(rules.maximumBuildings(), target + 11));
    }

    /**
     * Each placement must occupy a distinct plot id and a distinct physical cell; a second
     * frontage on the same cell throws. Sorting by id makes the persisted order independent of
     * placement order.
     */
    private static List<Plot> selectedPhysicalPlots(List<BuildingPlacement> placements)
    {
        HashSet<GridPos> cells = new HashSet<>();
        HashSet<String> ids = new HashSet<>();
        List<Plot> result = placements.stream()
            .map(BuildingPlacement::plot)
            .sorted(Comparator.comparing(Plot::id))
            .toList();
        for (Plot plot : result)
        {
            if (!ids.add(plot.id()) || !cells.add(plot.cell()))
            {
                throw new IllegalStateException(
                    "exact CITY selected multiple frontages for one physical plot cell: " + plot.cell());
            }
        }
        return result;
    }

    /**
     * Variant 2 with 19 road cells derives from salt COMPACT_LAYOUT_VARIANT_SALT ^ (19L << 32) ^
     * 2; variant 0 returns the seed unchanged, so the first variant matches an uncompacted seed.
     */
    private static long layoutVariantSeed(long attemptSeed, int roadCells, int variant)
    {
        if (variant == 0) return attemptSeed;
        long salt = COMPACT_LAYOUT_VARIANT_SALT
            ^ ((long) roadCells << 32)
            ^ Integer.toUnsignedLong(variant);
        return DeterministicRandom.derive(attemptSeed, salt);
    }

    /**
     * Chooses between the frozen legacy selector and the current selectors, and decides whether
     * the plan records the requested layout version or 8.
     */
    private enum CityAssetAuthority
    {
        CURRENT_SCHEMA5,
        FROZEN_SCHEMA4
    }
}
