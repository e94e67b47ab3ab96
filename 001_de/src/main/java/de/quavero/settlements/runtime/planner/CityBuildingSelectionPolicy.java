package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Buildable-catalog city shell: a greedy filler, optionally followed by an exact
 * search when the greedy pass falls short of the target. Holds no selection state.
 */
final class CityBuildingSelectionPolicy {
    /** Salt (8 bytes of ASCII) for the per-settlement building random stream. */
    private static final long BUILDING_SALT = 0x4255494c44494e47L;
    /**
     * Holds the same value as the salt literal that bestPlotIndex mixes into each plot's tie-break
     * hash.
     */
    private static final long ZONED_PLOT_SALT = 0x5a4f4e4544504c54L;
    /**
     * Per-category counts that the city pass tries to reach before the round-robin fill. Each one
     * is still bounded by the overall placement target, and by categoryCap where that is lower.
     */
    private static final int CITY_LANDMARK_TARGET = 1;
    private static final int CITY_WAREHOUSE_TARGET = 2;
    private static final int CITY_COMMERCIAL_TARGET = 5;
    /**
     * Combined count of small and large residential buildings that placeResidentialTo aims for in
     * a city.
     */
    private static final int CITY_RESIDENTIAL_TARGET = 16;
    /**
     * Default number of work units, counted by SearchWorkMeter.examine calls, that the exact
     * search may spend before it throws a performance blocker.
     */
    private static final long DEFAULT_MAXIMUM_EXACT_SEARCH_WORK = 8_000_000L;
    /**
     * Byte ceiling, 8 MiB, for the exact search's estimated peak memory. Any estimate above it
     * throws ExactSearchMemoryBlocker.
     */
    private static final long MAXIMUM_EXACT_MEMORY_BYTES = 8L << 20;
    /**
     * Byte budget, also 8 MiB, for the greedy prepared-geometry cache. The cache is disabled
     * entirely if its fixed slot array alone would exceed this budget. Otherwise, entries stop
     * being stored once the running estimate would pass it.
     */
    private static final long MAXIMUM_PREPARED_GEOMETRY_CACHE_BYTES = 8L << 20;
    /**
     * Side length in blocks, twice the capital envelope radius. When the capital envelope is
     * enforced, both the X and Z extents of the protected hull must stay at or below this value.
     */
    private static final int CAPITAL_ROLE_DIAMETER_BLOCKS =
            RegionalSettlementPlan.LocationRole.CAPITAL.envelopeRadiusBlocks()
                    * 2;
    /**
     * Size of the per-category counter arrays, which are indexed by enum ordinal.
     */
    private static final int BUILDING_CATEGORY_COUNT = BuildingCategory.values().length;
    /**
     * Rotation order used by every transform loop. Transform bits and cache ordinals are
     * quarterTurnsClockwise * 2 + mirror. Decoding a bit with bit >>> 1 as an index into this
     * array relies on values() listing the rotations in quarter-turn order.
     */
    private static final Geometry.QuarterRotation[] ORDERED_ROTATIONS =
            Geometry.QuarterRotation.values();
    /**
     * Number of transform slots per asset-plot pair: one for each rotation, with and without
     * mirroring.
     */
    private static final int PREPARED_TRANSFORM_COUNT =
            ORDERED_ROTATIONS.length * 2;
    /**
     * Cache sentinel for a transform whose geometry failed to resolve, so the failure is never
     * recomputed. It is distinct from null, which means the slot has not been computed yet.
     */
    private static final Object INVALID_PREPARED_GEOMETRY = new Object();

    /** Deterministic logical fill order. */
    private static final List<BuildingCategory> LOGICAL_FILL_ORDER = List.of(
            BuildingCategory.RESIDENTIAL_SMALL,
            BuildingCategory.RESIDENTIAL_LARGE,
            BuildingCategory.MEDICAL,
            BuildingCategory.FARM,
            BuildingCategory.INDUSTRIAL,
            BuildingCategory.MILITARY,
            BuildingCategory.COMMERCIAL,
            BuildingCategory.WAREHOUSE,
            BuildingCategory.LANDMARK);

    /**
     * Keeps no state; each call to select builds its own SelectionState.
     */
    CityBuildingSelectionPolicy() {
    }

    /**
     * Greedy selection only, with no exact fallback and no capital envelope check, using the
     * default work allowance.
     */
    BuildingSelector.SelectionResult select(
            RoadGraph candidateGraph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed) {
        return select(candidateGraph, plots, assets, roadProfile, rules,
                settlementSeed, false);
    }

    /**
     * The single flag turns on both the exact fallback and the capital envelope check, using the
     * default work allowance.
     */
    BuildingSelector.SelectionResult select(
            RoadGraph candidateGraph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile,
            SettlementRules rules,
            long settlementSeed,
            boolean exactC3Capital) {
        return select(candidateGraph, plots, assets, roadProfile, rules,
                settlementSeed, exactC3Capital, exactC3Capital,
                DEFAULT_MAXIMUM_EXACT_SEARCH_WORK);
    }

    /**
     * Sets the exact fallback and the capital envelope check independently, using the default work
     * allowance.
     */
    BuildingSelector.SelectionResult select(
            RoadGraph candidateGraph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile,
            SettlementRules rules,
            long settlementSeed,
            boolean exactFill,
            boolean enforceCurrentCapitalEnvelope) {
        return select(candidateGraph, plots, assets, roadProfile, rules,
                settlementSeed, exactFill, enforceCurrentCapitalEnvelope,
                DEFAULT_MAXIMUM_EXACT_SEARCH_WORK);
    }

    /**
     * Same as the single-flag overload, except that the caller chooses the work allowance for the
     * exact search.
     */
    BuildingSelector.SelectionResult select(
            RoadGraph candidateGraph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile,
            SettlementRules rules,
            long settlementSeed,
            boolean exactC3Capital,
            long maximumExactSearchWork) {
        return select(candidateGraph, plots, assets, roadProfile, rules,
                settlementSeed, exactC3Capital, exactC3Capital,
                maximumExactSearchWork);
    }

    /**
     * The order of passes matters, because every greedy pass consumes plots and random draws;
     * reordering them changes every later placement for the same seed.
     * ExactSearchPerformanceBlocker and ExactSearchMemoryBlocker thrown by the exact search are
     * unchecked, are not caught here, and reach the caller.
     */
    private BuildingSelector.SelectionResult select(
            RoadGraph candidateGraph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile,
            SettlementRules rules,
            long settlementSeed,
            boolean exactFill,
            boolean enforceCurrentCapitalEnvelope,
            long maximumExactSearchWork) {
        Objects.requireNonNull(roadProfile, "roadProfile");
        // A non-positive allowance is rejected up front, even on calls where no exact search will
        // run.
        if (maximumExactSearchWork <= 0L) {
            throw new IllegalArgumentException(
                    "exact-search work allowance must be positive");
        }
        // Keeps only assets that are allowed for this settlement size, whose road profile is blank
        // or equal to the given profile, and that are not landmarks when landmarks are disallowed.
        // Sorting by id gives the weighted draw a stable option order.
        List<RuntimeBuildingAsset> catalog = assets.stream()
                .filter(asset -> asset.allowedSettlementSizes()
                        .contains(rules.size()))
                .filter(asset -> asset.roadProfile().isBlank()
                        || asset.roadProfile()
                        .equals(roadProfile.profileId()))
                .filter(asset -> rules.allowLandmark()
                        || asset.category() != BuildingCategory.LANDMARK)
                .sorted(Comparator.comparing(RuntimeBuildingAsset::id))
                .toList();
        // The list is copied because SelectionState removes plots from it as it places buildings.
        // The caller's list keeps its original contents and order, and the exact search later uses
        // that list.
        List<Plot> remainingPlots = new ArrayList<>(plots);
        // Orders plots from the origin outward: by Manhattan distance, then by Chebyshev distance,
        // then by id. For example, cells (2,0) and (1,1) both have Manhattan distance 2; (1,1)
        // comes first because its Chebyshev distance is 1, against 2.
        remainingPlots.sort(Comparator.comparingInt(
                        (Plot plot) -> Math.abs(plot.cell().x())
                                + Math.abs(plot.cell().z()))
                .thenComparingInt(plot -> Math.max(
                        Math.abs(plot.cell().x()),
                        Math.abs(plot.cell().z())))
                .thenComparing(Plot::id));
        // The building random stream is derived from the seed and BUILDING_SALT. It is therefore
        // separate from the static per-cell tie-break hashes used in bestPlotIndex.
        SelectionState state = new SelectionState(
                catalog, remainingPlots, candidateGraph,
                new DeterministicRandom(
                        DeterministicRandom.derive(settlementSeed, BUILDING_SALT)),
                settlementSeed,
                roadProfile,
                rules,
                enforceCurrentCapitalEnvelope);
        // Collects readable shortfalls such as trader, priority_asset:<id>, residential:3/4 or
        // minimum_buildings:12/20.
        List<String> unmet = new ArrayList<>();
        // Cities aim at their minimum building count and other sizes at their maximum, and neither
        // may exceed the number of plots. For example, a city with minimum 20 and only 14 plots
        // targets 14.
        int targetBuildings = rules.size() == SettlementSize.CITY
                ? Math.min(
                        rules.minimumBuildings(), remainingPlots.size())
                : Math.min(
                        rules.maximumBuildings(), remainingPlots.size());

        // The trader is placed before anything else, so it gets first choice of plots. Like the
        // priority placements, this call is not limited by the target.
        if (rules.requireTrader() && !state.placeOne(
                asset -> asset.category() == BuildingCategory.TRADER, false)) {
            unmet.add("trader");
        }
        if (rules.size() == SettlementSize.CITY) {
            // Collects assets with a positive catalog priority, highest priority first and by id
            // on ties. Each is placed once before the category quotas run.
            List<RuntimeBuildingAsset> priorities = catalog.stream()
                    .filter(asset -> asset.catalogPolicy().priority() > 0)
                    .sorted(Comparator.comparingInt(
                                    (RuntimeBuildingAsset asset) ->
                                            asset.catalogPolicy().priority())
                            .reversed()
                            .thenComparing(RuntimeBuildingAsset::id))
                    .toList();
            for (RuntimeBuildingAsset priority : priorities) {
                // Matches by id, so only that one asset is eligible. A failure is recorded but
                // does not stop the loop over the remaining priorities.
                if (!state.placeOne(
                        asset -> asset.id().equals(priority.id()), false)) {
                    unmet.add("priority_asset:" + priority.id());
                }
            }
            // Quotas run in the order landmark, warehouse, commercial, residential. Each quota
            // stops when it is reached, when the overall target is met, or when nothing more fits.
            state.placeCategoryTo(BuildingCategory.LANDMARK,
                    CITY_LANDMARK_TARGET,
                    targetBuildings);
            state.placeCategoryTo(BuildingCategory.WAREHOUSE,
                    CITY_WAREHOUSE_TARGET,
                    targetBuildings);
            state.placeCategoryTo(BuildingCategory.COMMERCIAL,
                    CITY_COMMERCIAL_TARGET,
                    targetBuildings);
            state.placeResidentialTo(
                    CITY_RESIDENTIAL_TARGET, targetBuildings,
                    false);
        }
        // The minimum counts placements made by earlier passes, so a city that already met its
        // residential quota adds nothing here.
        state.placeMinimum("residential", rules.minimumResidential(),
                asset -> isResidential(asset.category()), false, unmet,
                targetBuildings);
        state.placeMinimum("commercial", rules.minimumCommercial(),
                asset -> asset.category() == BuildingCategory.COMMERCIAL,
                false, unmet, targetBuildings);
        // Round-robin fill over LOGICAL_FILL_ORDER. It runs until the target is reached or until a
        // full round places nothing.
        state.fillCategoryFirst(targetBuildings, false);
        // Runs only for cities, only when the caller asked for it, and only when the greedy passes
        // fell short. It first retries greedily with the commercial cap lifted. If that is still
        // short, it builds the exact search over the full catalog and the original plot list.
        if (exactFill && rules.size() == SettlementSize.CITY
                && state.placements.size() < targetBuildings) {
            state.fillExactC3Capital(targetBuildings);
            if (state.placements.size() < targetBuildings) {
                List<BuildingPlacement> exact = new ExactPlacementSearch(
                        catalog, plots, candidateGraph, roadProfile, rules,
                        settlementSeed, targetBuildings,
                        enforceCurrentCapitalEnvelope,
                        maximumExactSearchWork)
                        .solve();
                // An empty result means no complete assignment exists within the rules, so the
                // greedy placements are kept.
                if (!exact.isEmpty()) {
                    state.replacePlacements(exact);
                }
            }
        }
        // Compared with the rules' minimum rather than the target, so a target lowered by a
        // shortage of plots still reports the gap.
        if (state.placements.size() < rules.minimumBuildings()) {
            unmet.add("minimum_buildings:"
                    + state.placements.size() + "/" + rules.minimumBuildings());
        }
        return new BuildingSelector.SelectionResult(state.placements, unmet);
    }

    private static boolean isResidential(BuildingCategory category) {
        return category == BuildingCategory.RESIDENTIAL_SMALL
                || category == BuildingCategory.RESIDENTIAL_LARGE;
    }

    /**
     * Category limits for the greedy pass, and for every category except commercial in the exact
     * search. For example, in a city commercial stops at 5; in other sizes it is limited only by
     * maximumBuildings.
     */
    private static int categoryCap(
            BuildingCategory category, SettlementRules rules) {
        return switch (category) {
            case TRADER -> 1;
            case LANDMARK ->
                    rules.allowLandmark() ? 1 : 0;
            case WAREHOUSE -> 2;
            case COMMERCIAL -> rules.size() == SettlementSize.CITY
                    ? 5 : rules.maximumBuildings();
            default -> rules.maximumBuildings();
        };
    }

    /**
     * A capLimit of 0 means no authored limit, so maximumBuildings applies. Any other value is
     * clamped to maximumBuildings. For example, capLimit 3 with maximumBuildings 10 gives 3, and
     * capLimit 0 gives 10.
     */
    private static int groupCap(
            RuntimeBuildingAsset asset, SettlementRules rules) {
        int authored = asset.catalogPolicy().capLimit();
        return authored == 0
                ? rules.maximumBuildings()
                : Math.min(authored, rules.maximumBuildings());
    }

    /**
     * The greedy filler's mutable state (construction, counters, and the greedy
     * place primitives).
     */
    private static final class SelectionState {
        private final List<RuntimeBuildingAsset> catalog;
        /**
         * Remaining free plots, in selection order. The list shrinks as placeOne removes every
         * plot that shares the chosen cell.
         */
        private final List<Plot> plots;
        /**
         * Unchanging snapshot of all plots. The plot bounding box, district caps and cache
         * ordinals come from it, so they do not shift as plots are consumed.
         */
        private final List<Plot> allPlots;
        private final RoadGraph candidateGraph;
        private final DeterministicRandom random;
        private final long settlementSeed;
        private final RoadModels.RoadProfile roadProfile;
        private final SettlementRules rules;
        /**
         * Public road bounds, set only when the capital envelope is enforced and the road graph
         * has cells. When null, canReserve skips the envelope check.
         */
        private final Geometry.Bounds fixedRoadBounds;
        /**
         * Bounding box of all plot cells, all zero when there are no plots. radialDistance
         * measures from its centre.
         */
        private final int minimumPlotX;
        private final int maximumPlotX;
        private final int minimumPlotZ;
        private final int maximumPlotZ;
        /**
         * Largest radialDistance over all plots. It scales the packing-zone band edges in
         * bestPlotIndex.
         */
        private final int maximumPlotRadius;
        private final List<BuildingPlacement> placements = new ArrayList<>();
        private final Map<String, RuntimeBuildingAsset> assetsById =
                new HashMap<>();
        /**
         * Placement count per asset id; withinCaps allows each asset at most one placement.
         */
        private final Map<String, Integer> assetUses = new HashMap<>();
        /**
         * Placement count per cityGroup, checked against groupCap.
         */
        private final Map<String, Integer> groupUses = new HashMap<>();
        private final Map<BuildingCategory, Integer> categoryUses =
                new EnumMap<>(BuildingCategory.class);
        /**
         * PackingZone per asset id, computed once from each asset's placement band.
         */
        private final Map<String, PackingZone> packingZones = new HashMap<>();
        /**
         * Per-district placement limits set by initializeDistrictCaps. A district with no entry
         * here has no limit.
         */
        private final Map<String, Integer> districtCaps = new HashMap<>();
        private final Map<String, Integer> districtUses = new HashMap<>();
        /**
         * Property, access and footprint data of every placement so far. canReserve checks each
         * new candidate against all of it.
         */
        private final List<AcceptedGeometry> acceptedGeometry = new ArrayList<>();
        /**
         * Identity-based indexes of catalog assets and plots, used to address the cache. Both are
         * empty maps when the cache is disabled.
         */
        private final Map<RuntimeBuildingAsset, Integer> assetOrdinals;
        private final Map<Plot, Integer> plotOrdinals;
        /**
         * Flat cache indexed by asset, plot and transform. Each slot holds null,
         * INVALID_PREPARED_GEOMETRY or a PreparedGeometry. The array itself is null when the slot
         * array would not fit the budget.
         */
        private final Object[] preparedGeometryCache;
        /**
         * Running byte estimate of the cache. It starts at the fixed infrastructure cost and grows
         * as entries are stored.
         */
        private long preparedGeometryRetainedBytes;

        private SelectionState(
                List<RuntimeBuildingAsset> catalog, List<Plot> plots,
                RoadGraph candidateGraph,
                DeterministicRandom random, long settlementSeed,
                RoadModels.RoadProfile roadProfile,
                SettlementRules rules,
                boolean enforceCurrentCapitalEnvelope) {
            this.catalog = catalog;
            this.plots = plots;
            allPlots = List.copyOf(plots);
            this.candidateGraph = candidateGraph;
            this.random = random;
            this.settlementSeed = settlementSeed;
            this.roadProfile = roadProfile;
            this.rules = rules;
            // Computed once here and reused in every candidate's envelope check.
            fixedRoadBounds = enforceCurrentCapitalEnvelope
                    && !candidateGraph.cells().isEmpty()
                    ? RoadNetworkPlanner.publicRoadBounds(
                            candidateGraph, roadProfile)
                    : null;
            // Bounding box of all plot cells, scanned from the full snapshot before any plot is
            // consumed.
            int minimumX = Integer.MAX_VALUE;
            int maximumX = Integer.MIN_VALUE;
            int minimumZ = Integer.MAX_VALUE;
            int maximumZ = Integer.MIN_VALUE;
            for (Plot plot : allPlots) {
                minimumX = Math.min(minimumX, plot.cell().x());
                maximumX = Math.max(maximumX, plot.cell().x());
                minimumZ = Math.min(minimumZ, plot.cell().z());
                maximumZ = Math.max(maximumZ, plot.cell().z());
            }
            minimumPlotX = allPlots.isEmpty() ? 0 : minimumX;
            maximumPlotX = allPlots.isEmpty() ? 0 : maximumX;
            minimumPlotZ = allPlots.isEmpty() ? 0 : minimumZ;
            maximumPlotZ = allPlots.isEmpty() ? 0 : maximumZ;
            int maximumRadius = 0;
            for (Plot plot : allPlots) {
                maximumRadius = Math.max(
                        maximumRadius, radialDistance(plot));
            }
            maximumPlotRadius = maximumRadius;
            // District caps read allPlots and rules, so this call must come after both fields are
            // set.
            initializeDistrictCaps();
            // If the catalog repeats an asset id, the later asset wins in assetsById and
            // packingZones.
            catalog.forEach(asset -> {
                assetsById.put(asset.id(), asset);
                packingZones.put(asset.id(), packingZone(asset));
            });
            // The cache is enabled only when its fixed slot array and ordinal maps fit the cache
            // budget. Otherwise every prepared geometry is recomputed on demand. For example, 10
            // assets and 20 plots with 8 transforms per pair need 1,600 slots, estimated at 15,000
            // bytes.
            long cacheInfrastructureBytes =
                    preparedGeometryCacheInfrastructureBytes(
                            catalog.size(), allPlots.size());
            if (cacheInfrastructureBytes <= MAXIMUM_PREPARED_GEOMETRY_CACHE_BYTES) {
                preparedGeometryCache = new Object[Math.toIntExact(
                        preparedGeometryCacheSlotCount(
                                catalog.size(), allPlots.size()))];
                // Identity maps filled with putIfAbsent give each asset or plot object the index
                // of its first occurrence. An object missing from these maps gets no cache slot.
                IdentityHashMap<RuntimeBuildingAsset, Integer> assetIndexes =
                        new IdentityHashMap<>(catalog.size());
                for (int index = 0; index < catalog.size(); index++) {
                    assetIndexes.putIfAbsent(catalog.get(index), index);
                }
                assetOrdinals = assetIndexes;
                IdentityHashMap<Plot, Integer> plotIndexes =
                        new IdentityHashMap<>(allPlots.size());
                for (int index = 0; index < allPlots.size(); index++) {
                    plotIndexes.putIfAbsent(allPlots.get(index), index);
                }
                plotOrdinals = plotIndexes;
                // The fixed cost counts against the same budget that stored entries then share.
                preparedGeometryRetainedBytes =
                        cacheInfrastructureBytes;
            } else {
                preparedGeometryCache = null;
                assetOrdinals = Map.of();
                plotOrdinals = Map.of();
            }
        }

        /**
         * Places assets of one category until that category's count reaches the quota, the overall
         * target is met, or placeOne fails. The count includes placements of that category made by
         * earlier passes.
         */
        private void placeCategoryTo(
                BuildingCategory category, int target, int placementTarget) {
            while (placements.size() < placementTarget
                    && categoryUses.getOrDefault(category, 0) < target
                    && placeOne(asset -> asset.category() == category, false)) {
            }
        }

        /**
         * Same loop as placeCategoryTo, but counts small and large residential together.
         */
        private void placeResidentialTo(
                int target, int placementTarget, boolean sparseOverflow) {
            while (placements.size() < placementTarget
                    && residentialCount() < target
                    && placeOne(
                    asset -> isResidential(asset.category()),
                            sparseOverflow)) {
            }
        }

        /**
         * Places matching assets until the count reaches the minimum or the target is hit. If it
         * stays short, it records name:current/minimum; for example, minimum 4 with 3 reached adds
         * residential:3/4.
         */
        private void placeMinimum(
                String name, int minimum,
                Predicate<RuntimeBuildingAsset> predicate,
                boolean sparseOverflow,
                List<String> unmet, int placementTarget) {
            int current = count(predicate);
            while (placements.size() < placementTarget && current < minimum
                    && placeOne(predicate, sparseOverflow)) {
                current++;
            }
            if (current < minimum) {
                unmet.add(name + ":" + current + "/" + minimum);
            }
        }

        /**
         * Counts placed assets that match the predicate, looking each placement's asset up by id.
         * A placement whose asset id is missing from the catalog is an illegal state.
         */
        private int count(Predicate<RuntimeBuildingAsset> predicate) {
            int result = 0;
            for (BuildingPlacement placement : placements) {
                RuntimeBuildingAsset asset = assetsById.get(
                        placement.buildingAssetId());
                if (asset == null) {
                    throw new IllegalStateException(
                            "selected building is absent from catalog "
                                    + placement.buildingAssetId());
                }
                if (predicate.test(asset)) {
                    result++;
                }
            }
            return result;
        }

        /**
         * Reads the running counters instead of rescanning the placements.
         */
        private int residentialCount() {
            return categoryUses.getOrDefault(
                    BuildingCategory.RESIDENTIAL_SMALL, 0)
                    + categoryUses.getOrDefault(
                    BuildingCategory.RESIDENTIAL_LARGE, 0);
        }

        /**
         * Each round tries one placement per category in LOGICAL_FILL_ORDER, so categories take
         * turns. Filling stops when the target is reached or a whole round places nothing.
         */
        private void fillCategoryFirst(
                int target, boolean sparseResidentialOverflow) {
            boolean progressed;
            do {
                progressed = false;
                for (BuildingCategory category : LOGICAL_FILL_ORDER) {
                    if (placements.size() >= target) {
                        return;
                    }
                    boolean overflowForCategory =
                            sparseResidentialOverflow
                                    && isResidential(category);
                    if (placeOne(
                            asset -> asset.category() == category,
                            overflowForCategory)) {
                        progressed = true;
                    }
                }
            } while (progressed && placements.size() < target);
        }

        /**
         * Same round-robin as fillCategoryFirst, except that commercial candidates are capped by
         * maximumBuildings instead of categoryCap. This lets commercial assets fill plots the
         * capped categories cannot.
         */
        private void fillExactC3Capital(int target) {
            boolean progressed;
            do {
                progressed = false;
                for (BuildingCategory category : LOGICAL_FILL_ORDER) {
                    if (placements.size() >= target) {
                        return;
                    }
                    if (placeOne(
                            asset -> asset.category() == category,
                            isResidential(category),
                            category == BuildingCategory.COMMERCIAL)) {
                        progressed = true;
                    }
                }
            } while (progressed && placements.size() < target);
        }

        /**
         * Places one asset with the normal commercial cap.
         */
        private boolean placeOne(
                Predicate<RuntimeBuildingAsset> predicate,
                boolean sparseResidentialOverflow) {
            return placeOne(predicate, sparseResidentialOverflow, false);
        }

        /**
         * Commits one placement. It filters the catalog by predicate, caps and fit, draws an asset
         * by weight, picks that asset's best plot, and draws one of its legal transforms. It then
         * records the placement and updates every counter. It returns false without any random
         * draw when no plot remains or no asset is compatible.
         */
        private boolean placeOne(
                Predicate<RuntimeBuildingAsset> predicate,
                boolean sparseResidentialOverflow,
                boolean exactC3CommercialOverflow) {
            if (plots.isEmpty()) {
                return false;
            }
            // Catalog order is preserved, so the weighted draw depends only on the catalog and the
            // random stream.
            List<RuntimeBuildingAsset> compatible = new ArrayList<>();
            for (RuntimeBuildingAsset asset : catalog) {
                if (predicate.test(asset)
                        && withinCaps(asset, sparseResidentialOverflow,
                        exactC3CommercialOverflow)
                        && fitsAnyRemainingPlot(asset)) {
                    compatible.add(asset);
                }
            }
            if (compatible.isEmpty()) {
                return false;
            }
            // Random draws happen in a fixed order: asset, then transform, then placement seed.
            // Changing that order changes every later result for the same seed.
            RuntimeBuildingAsset selected =
                    weighted(
                    compatible, random);
            // bestPlotIndex ranks plots deterministically and draws nothing from the random
            // stream.
            int plotIndex = bestPlotIndex(selected);
            Plot plot = plots.get(plotIndex);
            // The mask is non-zero here because bestPlotIndex only returns plots that have a
            // compatible transform.
            int transformMask = compatibleTransformMask(selected, plot);
            // Picks uniformly among the set bits. For example, a mask with bits 2, 5 and 7 and a
            // draw of 1 selects bit 5, which is rotation index 2, mirrored.
            int transformChoice =
                    random.nextInt(Integer.bitCount(transformMask));
            int transformBit =
                    selectedTransformBit(transformMask, transformChoice);
            Geometry.QuarterRotation chosenRotation =
                    ORDERED_ROTATIONS[transformBit >>> 1];
            boolean chosenMirror = (transformBit & 1) != 0;
            // The geometry comes from the cache or is recomputed when it was not stored. A null or
            // unreachable result here would mean the mask and the geometry disagree, and it is
            // reported as an IllegalStateException.
            PreparedGeometry prepared = preparedGeometry(
                    selected, plot, chosenRotation, chosenMirror);
            if (prepared == null
                    || !prepared.secondaryConnectorsReachable()) {
                throw new IllegalStateException(
                        "selected transform lost prepared geometry for "
                                + selected.id());
            }
            BuildingLotOccupancy.Resolved resolved = prepared.resolved();
            // Each placement gets its own seed from the building stream, drawn after the
            // transform.
            BuildingPlacement placement = new BuildingPlacement(
                    selected.id(),
                    plot,
                    chosenRotation,
                    chosenMirror,
                    random.nextLong(),
                    resolved.occupiedCells());
            placements.add(placement);
            assetUses.merge(selected.id(), 1, Integer::sum);
            groupUses.merge(selected.cityGroup(), 1, Integer::sum);
            categoryUses.merge(selected.category(), 1, Integer::sum);
            // Plots without a district marker in their id are not counted against any district
            // cap.
            String districtId = districtId(plot);
            if (districtId != null) {
                districtUses.merge(districtId, 1, Integer::sum);
            }
            List<RoadNetworkPlan.BlockRect> accessRectangles =
                    prepared.accessRectangles();
            // Footprint bounds are kept so later envelope checks can grow the hull without
            // recomputing earlier placements.
            acceptedGeometry.add(new AcceptedGeometry(
                    resolved.propertyBounds(),
                    accessRectangles,
                    footprintBounds(
                            selected, resolved, chosenRotation,
                            chosenMirror, accessRectangles),
                    selected,
                    resolved.targetOrigin().x(),
                    resolved.targetOrigin().z(),
                    chosenRotation,
                    chosenMirror));
            // Removes every remaining plot on the same cell, not only this plot, so two plots on
            // one cell never both receive buildings.
            plots.removeIf(candidate -> candidate.cell().equals(plot.cell()));
            return true;
        }

        /**
         * Scores every remaining plot the asset fits and keeps the lowest by compareRank. The
         * asset's packing zone decides which radial band is preferred and how road degree is
         * scored. Radii are doubled cell distances from the plot bounding-box centre.
         */
        private int bestPlotIndex(RuntimeBuildingAsset asset) {
            int bestIndex = -1;
            int bestZoneViolation = 0;
            int bestSameGroupDistancePreference =
                    0;
            int bestZonePreference = 0;
            int bestRoadPreference = 0;
            long bestTieBreak = 0L;
            String bestPlotId = null;
            PackingZone zone = packingZones.get(asset.id());
            // For a trader, if any remaining plot whose id starts with district_0_ can take it,
            // only such plots are considered.
            boolean dynamicTraderMainAvailable =
                    asset.category() == BuildingCategory.TRADER
                            && plots.stream().anyMatch(plot ->
                            plot.id().startsWith("district_0_")
                                    && compatibleTransformMask(asset, plot)
                                    != 0);
            // Band edges scale with the largest plot radius. Most edges round up;
            // neighborhoodStart and neighborhoodTarget round down. For a maximum radius of 10:
            // core limit 6, perimeter start 7, wilderness start 8, neighborhood band 3 to 8 with
            // target 6.
            int maximumRadius = maximumRadius();
            int coreLimit = (maximumRadius * 3 + 4) / 5;
            int perimeterStart = (maximumRadius * 2 + 2) / 3;
            int wildernessStart = (maximumRadius * 4 + 4) / 5;
            int neighborhoodStart = maximumRadius / 3;
            int neighborhoodEnd = (maximumRadius * 4 + 4) / 5;
            int neighborhoodTarget = maximumRadius * 3 / 5;
            for (int index = 0; index < plots.size(); index++) {
                Plot candidate = plots.get(index);
                if (compatibleTransformMask(asset, candidate) == 0
                        || dynamicTraderMainAvailable
                        && !candidate.id()
                        .startsWith("district_0_")) {
                    continue;
                }
                int radius = radialDistance(candidate);
                // Measures how far the plot lies outside its zone's band: 0 inside, otherwise the
                // distance to the nearest band edge. With the radius-10 numbers above, a
                // CIVIC_CORE asset at radius 9 violates by 3, and a PERIMETER asset at radius 4
                // also violates by 3.
                int zoneViolation = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> Math.max(
                            0, radius - coreLimit);
                    case NEIGHBORHOOD -> radius < neighborhoodStart
                            ? neighborhoodStart - radius
                            : Math.max(0, radius - neighborhoodEnd);
                    case PERIMETER -> Math.max(
                            0, perimeterStart - radius);
                    case WILDERNESS -> Math.max(
                            0, wildernessStart - radius);
                };
                // Within the band, core and business prefer the smallest radius, neighborhood
                // prefers the radius closest to its target, and perimeter and wilderness prefer
                // the largest radius.
                int zonePreference = switch (zone) {
                    case CIVIC_CORE,
                        BUSINESS -> radius;
                    case NEIGHBORHOOD -> Math.abs(
                            radius - neighborhoodTarget);
                    case PERIMETER,
                        WILDERNESS -> -radius;
                };
                // Road degree is the number of connections of the road cell the plot fronts on, or
                // 0 when that cell is not in the graph.
                int roadDegree = candidateGraph.connections()
                        .getOrDefault(
                                candidate.cell()
                                        .offset(candidate
                                                .frontage()),
                                Set.of())
                        .size();
                // Core and business prefer busier junctions, neighborhood prefers exactly two
                // connections, and perimeter and wilderness prefer the fewest.
                int roadPreference = switch (zone) {
                    case CIVIC_CORE,
                        BUSINESS -> -roadDegree;
                    case NEIGHBORHOOD -> Math.abs(2 - roadDegree);
                    case PERIMETER,
                        WILDERNESS -> roadDegree;
                };
                // Negated so that, under the ascending comparison, a plot farther from buildings
                // of the same cityGroup ranks better.
                int sameGroupDistancePreference = -nearestSameGroupDistance(
                        asset, candidate);
                // A per-cell hash of the seed, the asset id and the frontage, used only to break
                // ties. It is a static derivation from the settlement seed and draws nothing from
                // the building stream.
                long tieBreak = DeterministicRandom.forCell(
                        settlementSeed,
                        candidate.cell(),
                        0x5a4f4e4544504c54L
                                ^ Integer.toUnsignedLong(
                                asset.id().hashCode())
                                ^ candidate.frontage().ordinal());
                // Ranks in order of zone violation, same-group distance, zone preference, road
                // preference, unsigned tie-break hash, then plot id; the lower value wins.
                if (bestIndex < 0
                        || compareRank(
                        zoneViolation,
                        sameGroupDistancePreference,
                        zonePreference,
                        roadPreference,
                        tieBreak,
                        candidate.id(),
                        bestZoneViolation,
                        bestSameGroupDistancePreference,
                        bestZonePreference,
                        bestRoadPreference,
                        bestTieBreak,
                        bestPlotId) < 0) {
                    bestIndex = index;
                    bestZoneViolation = zoneViolation;
                    bestSameGroupDistancePreference = sameGroupDistancePreference;
                    bestZonePreference = zonePreference;
                    bestRoadPreference = roadPreference;
                    bestTieBreak = tieBreak;
                    bestPlotId = candidate.id();
                }
            }
            // Unreachable while callers check fitsAnyRemainingPlot first, since the same mask test
            // filters both.
            if (bestIndex < 0) {
                throw new IllegalStateException(
                        "no compatible plot remained for " + asset.id());
            }
            return bestIndex;
        }

        /**
         * Returns a negative value when the first candidate ranks better. The hash is compared
         * unsigned, and the plot id settles exact ties.
         */
        private static int compareRank(int zoneViolation,
                int sameGroupDistancePreference,
                int zonePreference,
                int roadPreference,
                long tieBreak,
                String plotId,
                int otherZoneViolation,
                int otherSameGroupDistancePreference,
                int otherZonePreference,
                int otherRoadPreference,
                long otherTieBreak,
                String otherPlotId) {
            int compared =
                    Integer.compare(zoneViolation, otherZoneViolation);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(
                    sameGroupDistancePreference,
                    otherSameGroupDistancePreference);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(
                    zonePreference, otherZonePreference);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(
                    roadPreference, otherRoadPreference);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compareUnsigned(
                    tieBreak, otherTieBreak);
            return compared != 0
                    ? compared : plotId.compareTo(otherPlotId);
        }

        /**
         * True if the asset has a legal transform on at least one remaining plot. Because it goes
         * through compatibleTransformMask, it also runs the full reserve checks.
         */
        private boolean fitsAnyRemainingPlot(
                RuntimeBuildingAsset asset) {
            for (Plot plot : plots) {
                if (compatibleTransformMask(asset, plot) != 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Manhattan distance from the plot bounding-box centre, doubled so it stays an integer.
         * For example, with x spanning 0 to 4 and z spanning 0 to 2, a plot at (1,2) scores |2-4|
         * + |4-2| = 4.
         */
        private int radialDistance(Plot plot) {
            return Math.abs(
                    plot.cell().x() * 2
                            - minimumPlotX
                            - maximumPlotX)
                    + Math.abs(
                    plot.cell().z() * 2
                            - minimumPlotZ
                            - maximumPlotZ);
        }

        private int maximumRadius() {
            return maximumPlotRadius;
        }

        /**
         * Manhattan distance in cells to the nearest placement of the same cityGroup. When none
         * has been placed yet, it returns maximumRadius() + 1.
         */
        private int nearestSameGroupDistance(
                RuntimeBuildingAsset asset, Plot plot) {
            int nearest = Integer.MAX_VALUE;
            for (BuildingPlacement placement : placements) {
                RuntimeBuildingAsset placed = assetsById.get(
                        placement.buildingAssetId());
                if (placed == null
                        || !placed.cityGroup()
                        .equals(asset.cityGroup())) {
                    continue;
                }
                nearest = Math.min(
                        nearest,
                        Math.abs(plot.cell().x()
                                - placement.plot()
                                .cell()
                                .x())
                                + Math.abs(plot.cell().z()
                                - placement.plot()
                                .cell()
                                .z()));
            }
            return nearest == Integer.MAX_VALUE
                    ? maximumRadius() + 1 : nearest;
        }

        /**
         * Each asset may be placed at most once. Its category count must be under its cap, which
         * rises to maximumBuildings for commercial when exactC3CommercialOverflow is set. Its city
         * group count must be under groupCap.
         */
        private boolean withinCaps(
                RuntimeBuildingAsset asset,
                boolean sparseResidentialOverflow,
                boolean exactC3CommercialOverflow) {
            int effectiveCategoryCap =
                    exactC3CommercialOverflow
                            && asset.category() == BuildingCategory.COMMERCIAL
                            ? rules.maximumBuildings()
                            : categoryCap(asset.category(), rules);
            return assetUses.getOrDefault(asset.id(), 0) == 0
                    && categoryUses.getOrDefault(
                    asset.category(), 0) < effectiveCategoryCap
                    && groupUses.getOrDefault(
                    asset.cityGroup(), 0) < groupCap(asset, rules);
        }

        /**
         * Builds a bitmask of legal transforms on one plot, one bit per transform at
         * quarterTurnsClockwise * 2 + mirror. A transform is legal when the asset and its
         * connector allow the rotation, the transformed connector side equals the plot frontage,
         * the legacy width check passes, and canReserve accepts it. For example, a frontage
         * matched only at one quarter turn, unmirrored and mirrored, sets bits 2 and 3, giving
         * mask 12.
         */
        private int compatibleTransformMask(
                RuntimeBuildingAsset asset, Plot plot) {
            int result = 0;
            BuildingRoadConnector connector = asset.roadConnector();
            for (Geometry.QuarterRotation rotation : ORDERED_ROTATIONS) {
                if (!asset.allowedRotations().contains(rotation)
                        || !connector.allows(rotation)) {
                    continue;
                }
                // Mirrored variants are tried only for assets that allow mirroring.
                int mirrorVariants = asset.allowMirror() ? 2 : 1;
                for (int mirrorIndex = 0;
                     mirrorIndex < mirrorVariants; mirrorIndex++) {
                    boolean mirror = mirrorIndex == 1;
                    CardinalDirection side = transformedSide(
                            connector.localSide(),
                            rotation,
                            mirror);
                    if (side != plot.frontage()
                            || !hasRequiredLegacyFrontageWidth(
                            connector, side, plot)
                            || !canReserve(
                            asset, plot, rotation, mirror)) {
                        continue;
                    }
                    result |= 1 << (rotation
                            .quarterTurnsClockwise()
                            * 2 + mirrorIndex);
                }
            }
            return result;
        }

        /**
         * Rejects a transform in any of these cases: the plot's district is full; its geometry
         * cannot be prepared; a secondary connector has no road; it clashes with any accepted
         * placement; or, with the envelope enforced, it makes the hull too wide.
         */
        private boolean canReserve(
                RuntimeBuildingAsset asset, Plot plot,
                Geometry.QuarterRotation rotation,
                boolean mirror) {
            String districtId = districtId(plot);
            if (districtId != null
                    && districtUses.getOrDefault(districtId, 0)
                    >= districtCaps.getOrDefault(
                    districtId, Integer.MAX_VALUE)) {
                return false;
            }
            PreparedGeometry prepared = preparedGeometry(
                    asset, plot, rotation, mirror);
            if (prepared == null
                    || !prepared.secondaryConnectorsReachable()) {
                return false;
            }
            BuildingLotOccupancy.Resolved resolved = prepared.resolved();
            List<RoadNetworkPlan.BlockRect> accessRectangles =
                    prepared.accessRectangles();
            // A clash is any of: overlapping property bounds, either side's access rectangles
            // touching the other's property, or an edge-clearance conflict. The cheap mayConflict
            // test gates the detailed conflicts call.
            for (AcceptedGeometry accepted : acceptedGeometry) {
                if (!horizontalIntersects(
                        accepted.propertyBounds(),
                        resolved.propertyBounds())
                        && !RoadNetworkPlanner.accessIntersectsProperty(
                        accepted.accessRectangles(),
                        resolved.propertyBounds())
                        && !RoadNetworkPlanner.accessIntersectsProperty(
                        accessRectangles,
                        accepted.propertyBounds())
                        && (!PropertyEdgeClearance.mayConflict(
                        accepted.propertyBounds(),
                        resolved.propertyBounds())
                        || !PropertyEdgeClearance.conflicts(
                        accepted.asset(),
                        accepted.targetOriginX(),
                        accepted.targetOriginZ(),
                        accepted.rotation(),
                        accepted.mirror(),
                        asset,
                        resolved.targetOrigin().x(),
                        resolved.targetOrigin().z(),
                        rotation,
                        mirror,
                        null))) {
                    continue;
                }
                return false;
            }
            // Builds the hull of the road bounds, this candidate's footprint and every accepted
            // footprint. Both horizontal sides of the hull must stay within
            // CAPITAL_ROLE_DIAMETER_BLOCKS.
            if (fixedRoadBounds != null) {
                Geometry.Bounds candidateFootprint =
                        footprintBounds(
                                asset, resolved, rotation,
                                mirror, accessRectangles);
                Geometry.Bounds protectedBounds = enclosing(
                        fixedRoadBounds, candidateFootprint);
                for (AcceptedGeometry accepted : acceptedGeometry) {
                    protectedBounds = enclosing(
                            protectedBounds,
                            accepted.footprintBounds());
                }
                if (!withinCapitalRoleDiameter(
                        protectedBounds)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Resolves lot occupancy, access rectangles and secondary-connector reachability for one
         * asset, plot and transform. The result is kept in the cache when a slot exists and the
         * byte budget allows. Returns null when resolution throws IllegalStateException.
         */
        private PreparedGeometry preparedGeometry(
                RuntimeBuildingAsset asset,
                Plot plot,
                Geometry.QuarterRotation rotation,
                boolean mirror) {
            int cacheIndex = preparedGeometryCacheIndex(
                    asset, plot, rotation, mirror);
            if (cacheIndex >= 0) {
                Object cached = preparedGeometryCache[cacheIndex];
                if (cached == INVALID_PREPARED_GEOMETRY) {
                    return null;
                }
                if (cached != null) {
                    return (PreparedGeometry) cached;
                }
            }
            BuildingLotOccupancy.Resolved resolved;
            List<RoadNetworkPlan.BlockRect> accessRectangles;
            try {
                resolved = BuildingLotOccupancy.resolve(
                        asset, plot, rotation, mirror,
                        candidateGraph, roadProfile);
                // With an empty road graph there are no access surfaces to compute.
                if (candidateGraph.cells().isEmpty()) {
                    accessRectangles = List.of();
                } else {
                    // A provisional placement with seed 0 exists only to compute access surfaces;
                    // placeOne draws the real seed.
                    BuildingPlacement candidate = new BuildingPlacement(
                            asset.id(), plot, rotation, mirror, 0L,
                            resolved.occupiedCells());
                    accessRectangles =
                            RoadNetworkPlanner.accessSurfaceRectangles(
                                    asset, candidate,
                                    candidateGraph, roadProfile);
                }
            } catch (IllegalStateException blocked) {
                // A resolution failure is stored as the invalid sentinel, so later queries return
                // null without retrying.
                if (cacheIndex >= 0) {
                    preparedGeometryCache[cacheIndex] =
                            INVALID_PREPARED_GEOMETRY;
                }
                return null;
            }
            boolean secondaryConnectorsReachable = true;
            // Connector 0 is the primary connector, matched against the plot frontage elsewhere.
            // Every further connector must reach a road cell, or the transform is marked unusable.
            if (asset.roadConnectors().size() > 1) {
                List<BuildingRoadConnector.Transformed> connectors =
                        asset.resolveRoadConnectors(
                                resolved.targetOrigin(),
                                rotation,
                                mirror);
                for (int index = 1; index < connectors.size(); index++) {
                    BuildingRoadConnector.Transformed connector =
                            connectors.get(index);
                    if (RoadNetworkPlanner.roadCellForConnector(
                            candidateGraph,
                            connector.position(),
                            connector.side(),
                            roadProfile).isEmpty()) {
                        secondaryConnectorsReachable = false;
                        break;
                    }
                }
            }
            PreparedGeometry prepared = new PreparedGeometry(
                    resolved,
                    accessRectangles,
                    secondaryConnectorsReachable);
            // Stores the entry only if its estimate fits in what remains of the budget. The check
            // is written as a subtraction so the sum cannot overflow. Entries that are not stored
            // are recomputed on the next query.
            if (cacheIndex >= 0) {
                long retainedBytes = preparedGeometryMemoryBytes(
                        accessRectangles.size(),
                        resolved.occupiedCells().size());
                if (retainedBytes
                        <= MAXIMUM_PREPARED_GEOMETRY_CACHE_BYTES
                        - preparedGeometryRetainedBytes) {
                    preparedGeometryCache[cacheIndex] = prepared;
                    preparedGeometryRetainedBytes +=
                            retainedBytes;
                }
            }
            return prepared;
        }

        /**
         * Returns the slot index for a transform, or -1 when the cache is disabled or the asset or
         * plot object was not indexed at construction.
         */
        private int preparedGeometryCacheIndex(
                RuntimeBuildingAsset asset,
                Plot plot,
                Geometry.QuarterRotation rotation,
                boolean mirror) {
            if (preparedGeometryCache == null) {
                return -1;
            }
            Integer assetOrdinal = assetOrdinals.get(asset);
            Integer plotOrdinal = plotOrdinals.get(plot);
            if (assetOrdinal == null || plotOrdinal == null) {
                return -1;
            }
            int transformOrdinal =
                    rotation.quarterTurnsClockwise() * 2
                            + (mirror ? 1 : 0);
            return CityBuildingSelectionPolicy.preparedGeometryCacheIndex(
                    allPlots.size(), assetOrdinal,
                    plotOrdinal, transformOrdinal);
        }

        /**
         * Caps apply only when every plot has a district and there are fewer districts than plots.
         * If all plots fit under maximumBuildings, each cap equals the district's plot count.
         * Otherwise maximumBuildings is split evenly, with the first districts in sorted order
         * taking the remainder; for example, 10 buildings over 3 districts gives caps 4, 3 and 3.
         */
        private void initializeDistrictCaps() {
            List<String> districts = allPlots.stream()
                    .map(SelectionState::districtId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted()
                    .toList();
            if (districts.isEmpty()
                    || districts.size() == allPlots.size()) {
                return;
            }
            if (allPlots.stream().anyMatch(plot ->
                    districtId(plot) == null)) {
                return;
            }
            if (allPlots.size() <= rules.maximumBuildings()) {
                for (String district : districts) {
                    districtCaps.put(district, (int) allPlots.stream()
                            .filter(plot -> district.equals(
                                    districtId(plot)))
                            .count());
                }
                return;
            }
            for (int index = 0; index < districts.size(); index++) {
                districtCaps.put(
                        districts.get(index),
                        rules.maximumBuildings() / districts.size()
                                + (index < rules.maximumBuildings()
                                % districts.size() ? 1 : 0));
            }
        }

        /**
         * The district id is the plot id up to its first _plot_ marker. It is null when the marker
         * is missing or at the very start. For example, district_2_plot_7 gives district_2.
         */
        private static String districtId(Plot plot) {
            int marker = plot.id().indexOf("_plot_");
            return marker <= 0
                    ? null : plot.id().substring(0, marker);
        }

        /**
         * Only the placements list is replaced. Counters, accepted geometry and the remaining
         * plots keep their greedy values.
         */
        private void replacePlacements(
                List<BuildingPlacement> exact) {
            placements.clear();
            placements.addAll(exact);
        }

        /**
         * Holds everything canReserve needs from an accepted placement: property and access for
         * clash tests, footprint for the envelope hull, and asset, origin and transform for
         * edge-clearance checks.
         */
        private record AcceptedGeometry(
                Geometry.Bounds propertyBounds,
                List<RoadNetworkPlan.BlockRect> accessRectangles,
                Geometry.Bounds footprintBounds,
                RuntimeBuildingAsset asset,
                int targetOriginX,
                int targetOriginZ,
                Geometry.QuarterRotation rotation,
                boolean mirror) {
        }

        /**
         * Cached result of resolving one transform.
         */
        private record PreparedGeometry(
                BuildingLotOccupancy.Resolved resolved,
                List<RoadNetworkPlan.BlockRect> accessRectangles,
                boolean secondaryConnectorsReachable) {
        }
    }

    /**
     * Weighted draw over the options in list order. It subtracts each weight from a roll in [0,
     * total) and returns the option that takes the roll below zero. For example, weights 3, 1, 2
     * and roll 4 give 1, then 0, then -2, so the third option wins. A total that overflows int
     * throws ArithmeticException.
     */
    private static RuntimeBuildingAsset weighted(
            List<RuntimeBuildingAsset> options,
            DeterministicRandom random) {
        int total = 0;
        for (RuntimeBuildingAsset option : options) {
            total = Math.addExact(total, option.weight());
        }
        int roll = random.nextInt(total);
        for (RuntimeBuildingAsset option : options) {
            roll -= option.weight();
            if (roll < 0) {
                return option;
            }
        }
        throw new AssertionError("unreachable weighted selection");
    }

    /**
     * Returns the index of the choice-th set bit, counting from zero, among the low eight bits.
     * For example, mask 0b10100100 with choice 1 returns 5.
     */
    private static int selectedTransformBit(int mask, int choice) {
        for (int bit = 0; bit < 8; bit++) {
            if ((mask & 1 << bit) != 0 && choice-- == 0) {
                return bit;
            }
        }
        throw new AssertionError(
                "transform choice exceeds compatibility mask");
    }

    /**
     * Inclusive overlap test on X and Z only. Bounds that share an edge block count as
     * intersecting, and Y is ignored.
     */
    private static boolean horizontalIntersects(
            Geometry.Bounds first, Geometry.Bounds second) {
        return first.max().x() >= second.min().x()
                && second.max().x() >= first.min().x()
                && first.max().z() >= second.min().z()
                && second.max().z() >= first.min().z();
    }

    /**
     * Terrain bounds of the transformed asset, widened to cover its access rectangles. The
     * rectangles are added at y 0, and callers read only the X and Z extents.
     */
    private static Geometry.Bounds footprintBounds(
            RuntimeBuildingAsset asset,
            BuildingLotOccupancy.Resolved resolved,
            Geometry.QuarterRotation rotation,
            boolean mirror,
            List<RoadNetworkPlan.BlockRect> accessRectangles) {
        Geometry.Bounds result = asset.resolveTerrainBounds(
                resolved.targetOrigin(), rotation, mirror);
        for (RoadNetworkPlan.BlockRect rectangle : accessRectangles) {
            result = enclosing(result, new Geometry.Bounds(
                    new Geometry.BlockPosition(
                            rectangle.minX(), 0, rectangle.minZ()),
                    new Geometry.BlockPosition(
                            rectangle.maxX(), 0, rectangle.maxZ())));
        }
        return result;
    }

    /**
     * Smallest bounds containing both inputs on all three axes.
     */
    private static Geometry.Bounds enclosing(
            Geometry.Bounds first, Geometry.Bounds second) {
        return new Geometry.Bounds(
                new Geometry.BlockPosition(
                        Math.min(first.min().x(), second.min().x()),
                        Math.min(first.min().y(), second.min().y()),
                        Math.min(first.min().z(), second.min().z())),
                new Geometry.BlockPosition(
                        Math.max(first.max().x(), second.max().x()),
                        Math.max(first.max().y(), second.max().y()),
                        Math.max(first.max().z(), second.max().z())));
    }

    /**
     * Both inclusive side lengths must be at most CAPITAL_ROLE_DIAMETER_BLOCKS.
     */
    private static boolean withinCapitalRoleDiameter(
            Geometry.Bounds bounds) {
        return horizontalWidth(bounds)
                <= CAPITAL_ROLE_DIAMETER_BLOCKS
                && horizontalDepth(bounds)
                <= CAPITAL_ROLE_DIAMETER_BLOCKS;
    }

    /**
     * Inclusive width: min x 3 and max x 7 give 5. Overflow throws ArithmeticException.
     */
    private static int horizontalWidth(
            Geometry.Bounds bounds) {
        return Math.addExact(Math.subtractExact(
                bounds.max().x(), bounds.min().x()), 1);
    }

    private static int horizontalDepth(
            Geometry.Bounds bounds) {
        return Math.addExact(Math.subtractExact(
                bounds.max().z(), bounds.min().z()), 1);
    }

    private static int horizontalMaximumSide(
            Geometry.Bounds bounds) {
        return Math.max(
                horizontalWidth(bounds),
                horizontalDepth(bounds));
    }

    /**
     * Computed as a long so large bounds do not overflow int. Exact arithmetic still throws on
     * overflow.
     */
    private static long horizontalArea(
            Geometry.Bounds bounds) {
        return Math.multiplyExact(
                (long) horizontalWidth(bounds),
                horizontalDepth(bounds));
    }

    /**
     * Largest side of the hull after adding the bounds, or of the bounds alone when no hull exists
     * yet.
     */
    private static int horizontalMaximumSideWith(
            boolean hullPresent, int minimumX, int minimumZ,
            int maximumX, int maximumZ,
            Geometry.Bounds added) {
        return hullPresent
                ? horizontalMaximumSide(
                Math.min(minimumX, added.min().x()),
                Math.min(minimumZ, added.min().z()),
                Math.max(maximumX, added.max().x()),
                Math.max(maximumZ, added.max().z()))
                : horizontalMaximumSide(added);
    }

    /**
     * Area of the hull after adding the bounds, or of the bounds alone when no hull exists yet.
     */
    private static long horizontalAreaWith(
            boolean hullPresent, int minimumX, int minimumZ,
            int maximumX, int maximumZ,
            Geometry.Bounds added) {
        return hullPresent
                ? horizontalArea(
                Math.min(minimumX, added.min().x()),
                Math.min(minimumZ, added.min().z()),
                Math.max(maximumX, added.max().x()),
                Math.max(maximumZ, added.max().z()))
                : horizontalArea(added);
    }

    /**
     * Coordinate-based variant for the exact search, which tracks its hull as four ints instead of
     * a Bounds.
     */
    private static int horizontalMaximumSide(
            int minimumX, int minimumZ,
            int maximumX, int maximumZ) {
        return Math.max(Math.addExact(
                        Math.subtractExact(maximumX,
                                minimumX), 1),
                Math.addExact(
                        Math.subtractExact(maximumZ,
                                minimumZ), 1));
    }

    private static long horizontalArea(
            int minimumX, int minimumZ,
            int maximumX, int maximumZ) {
        return Math.multiplyExact(
                (long) Math.addExact(
                        Math.subtractExact(maximumX,
                                minimumX), 1),
                Math.addExact(
                        Math.subtractExact(maximumZ,
                                minimumZ), 1));
    }

    /**
     * Mirroring swaps east and west. Rotation then adds quarter turns modulo 4, treating ordinals
     * 0 to 3 as north, east, south and west. For example, local EAST mirrored becomes WEST (3),
     * and one quarter turn gives (3 + 1) & 3 = 0, which is NORTH.
     */
    private static CardinalDirection transformedSide(
            CardinalDirection local,
            Geometry.QuarterRotation rotation,
            boolean mirror) {
        int direction = local.ordinal();
        if (mirror) {
            if (direction == CardinalDirection.EAST.ordinal()) {
                direction = CardinalDirection.WEST.ordinal();
            } else if (direction == CardinalDirection.WEST.ordinal()) {
                direction = CardinalDirection.EAST.ordinal();
            }
        }
        int transformed =
                (direction + rotation.quarterTurnsClockwise())
                        & 3;
        return switch (transformed) {
            case 0 -> CardinalDirection.NORTH;
            case 1 -> CardinalDirection.EAST;
            case 2 -> CardinalDirection.SOUTH;
            case 3 -> CardinalDirection.WEST;
            default -> throw new AssertionError(
                    "unreachable cardinal direction");
        };
    }

    /**
     * Authored connectors, and connectors with no required width, always pass. Otherwise a north
     * or south side needs the plot width to be at least the required width, and an east or west
     * side needs the plot depth to be.
     */
    private static boolean hasRequiredLegacyFrontageWidth(
            BuildingRoadConnector connector,
            CardinalDirection side, Plot plot) {
        if (connector.authored()) {
            return true;
        }
        int requiredLotWidth = connector.requiredLotWidth();
        if (requiredLotWidth <= 0) {
            return true;
        }
        int available =
                side == CardinalDirection.NORTH
                        || side == CardinalDirection.SOUTH
                        ? plot.widthBlocks()
                        : plot.depthBlocks();
        return requiredLotWidth <= available;
    }

    /**
     * Number of cache slots, assets × plots × transforms. It saturates at Long.MAX_VALUE on
     * overflow, and negative dimensions are rejected.
     */
    private static long preparedGeometryCacheSlotCount(
            int assetCount, int plotCount) {
        if (assetCount < 0 || plotCount < 0) {
            throw new IllegalArgumentException(
                    "negative prepared-geometry cache dimension");
        }
        long assetPlots = (long) assetCount * plotCount;
        if (assetPlots > Long.MAX_VALUE
                / PREPARED_TRANSFORM_COUNT) {
            return Long.MAX_VALUE;
        }
        return assetPlots * PREPARED_TRANSFORM_COUNT;
    }

    /**
     * Estimated bytes for the slot array and both ordinal maps. The array costs 8 bytes per slot
     * plus a 24-byte header, rounded up to 8. The maps cost 256 bytes plus 64 per asset or plot.
     * Returns Long.MAX_VALUE, which disables the cache, when there are no slots or more than
     * Integer.MAX_VALUE of them.
     */
    private static long preparedGeometryCacheInfrastructureBytes(
            int assetCount, int plotCount) {
        long slots = preparedGeometryCacheSlotCount(
                assetCount, plotCount);
        if (slots == 0L || slots > Integer.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        long referencePayload = saturatingMultiply(slots, 8L);
        long arrayBytes = alignedPreparedArrayBytes(referencePayload);
        long ordinalEntries = (long) assetCount + plotCount;
        long ordinalMaps = saturatingAdd(
                256L, saturatingMultiply(ordinalEntries, 64L));
        return saturatingAdd(arrayBytes, ordinalMaps);
    }

    /**
     * Row-major slot index: ((asset × plotCount) + plot) × transforms + transform. For example,
     * with 20 plots and 8 transforms per pair, asset 1, plot 3 and transform 5 give 23 × 8 + 5 =
     * 189. Out-of-range ordinals throw IllegalArgumentException, and an index beyond int range
     * throws ArithmeticException.
     */
    private static int preparedGeometryCacheIndex(
            int plotCount, int assetOrdinal, int plotOrdinal,
            int transformOrdinal) {
        if (plotCount <= 0
                || assetOrdinal < 0
                || plotOrdinal < 0
                || plotOrdinal >= plotCount
                || transformOrdinal < 0
                || transformOrdinal >= PREPARED_TRANSFORM_COUNT) {
            throw new IllegalArgumentException(
                    "invalid prepared-geometry cache ordinal");
        }
        long assetPlotOrdinal =
                (long) assetOrdinal * plotCount + plotOrdinal;
        long slot = Math.addExact(
                Math.multiplyExact(
                        assetPlotOrdinal,
                        PREPARED_TRANSFORM_COUNT),
                transformOrdinal);
        return Math.toIntExact(slot);
    }

    /**
     * Rough retained size of one cache entry: 800 bytes plus 96 per access rectangle and 128 per
     * occupied cell. For example, 2 rectangles and 12 cells give 2,528 bytes. Negative counts give
     * Long.MAX_VALUE, so the entry is never stored.
     */
    private static long preparedGeometryMemoryBytes(
            int accessRectangleCount, int occupiedCellCount) {
        if (accessRectangleCount < 0 || occupiedCellCount < 0) {
            return Long.MAX_VALUE;
        }
        long bytes = 800L;
        bytes = saturatingAdd(bytes, saturatingMultiply(
                accessRectangleCount, 96L));
        bytes = saturatingAdd(bytes, saturatingMultiply(
                occupiedCellCount, 128L));
        return bytes;
    }

    /**
     * Adds a 24-byte array header and rounds up to a multiple of 8, saturating at Long.MAX_VALUE.
     * For example, 12,800 bytes become 12,824.
     */
    private static long alignedPreparedArrayBytes(long payloadBytes) {
        if (payloadBytes < 0L) {
            return Long.MAX_VALUE;
        }
        long withHeader =
                saturatingAdd(payloadBytes, 24L);
        long rounded =
                saturatingAdd(withHeader, 7L);
        return rounded == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : rounded / 8L * 8L;
    }

    /**
     * Sum that returns Long.MAX_VALUE on overflow or on any negative input, so an invalid size
     * always fails the budget check.
     */
    private static long saturatingAdd(
            long left, long right) {
        if (left < 0L || right < 0L
                || left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * Product with the same saturation and negative-input rules. Zero returns early, before the
     * overflow test divides by the right operand.
     */
    private static long saturatingMultiply(
            long left, long right) {
        if (left < 0L || right < 0L) {
            return Long.MAX_VALUE;
        }
        if (left == 0L || right == 0L) {
            return 0L;
        }
        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }
        return left * right;
    }

    /**
     * Test access to the cache infrastructure estimate.
     */
    static long preparedGeometryCacheInfrastructureBytesForTest(
            int assetCount, int plotCount) {
        return preparedGeometryCacheInfrastructureBytes(
                assetCount, plotCount);
    }

    /**
     * Test access to the cache slot index arithmetic.
     */
    static int preparedGeometryCacheIndexForTest(
            int plotCount, int assetOrdinal,
            int plotOrdinal, int transformOrdinal) {
        return preparedGeometryCacheIndex(
                plotCount, assetOrdinal,
                plotOrdinal, transformOrdinal);
    }

    /**
     * Construction enumerates every legal option (asset, plot, transform), drops assets that have
     * none, and builds a symmetric option-conflict bitmap. solve then runs a depth-first search
     * that takes assets one at a time and either skips each one or commits one of its live
     * options, pruning options that conflict with each choice. Memory is estimated before each
     * large allocation and work is metered; both throw blocker exceptions at their limits.
     */
    private static final class ExactPlacementSearch {
        /**
         * Holds the same value as the salt literal mixed into each option's placement seed in
         * options.
         */
        private static final long EXACT_PLACEMENT_SALT = 0x45584143545f4c4fL;
        /**
         * Assets with at least one option, sorted by largest occupied cell count, then by option
         * count, then by id.
         */
        private final List<AssetOptions> assets;
        private final SettlementRules rules;
        private final long settlementSeed;
        private final int target;
        private final SearchWorkMeter work;
        private final boolean enforceCurrentCapitalEnvelope;
        private final Geometry.Bounds fixedRoadBounds;
        /**
         * Row-major bit matrix: row o has conflictWordsPerOption longs, and bit p of row o is set
         * when options o and p cannot both be chosen.
         */
        private final long[] optionConflicts;
        /**
         * Options indexed by ordinal. Each asset's options occupy one contiguous ordinal range.
         */
        private final ExactOption[] optionsByOrdinal;
        private final int conflictWordsPerOption;
        private final long conflictRetainedBytes;
        private final long optionRetainedBytes;
        private final int groupCount;
        private final int districtCount;
        private final int maximumOptionsPerAsset;
        /**
         * Largest memory estimate seen during construction. solve compares it with the
         * search-phase estimate.
         */
        private final long constructionPeakBytes;

        private ExactPlacementSearch(
                List<RuntimeBuildingAsset> catalog,
                List<Plot> plots,
                RoadGraph candidateGraph,
                RoadModels.RoadProfile roadProfile,
                SettlementRules rules,
                long settlementSeed,
                int target,
                boolean enforceCurrentCapitalEnvelope,
                long maximumWork) {
            this.rules = rules;
            this.settlementSeed = settlementSeed;
            this.target = target;
            work = new SearchWorkMeter(maximumWork);
            this.enforceCurrentCapitalEnvelope =
                    enforceCurrentCapitalEnvelope;
            fixedRoadBounds = enforceCurrentCapitalEnvelope
                    && !candidateGraph.cells().isEmpty()
                    ? RoadNetworkPlanner.publicRoadBounds(
                            candidateGraph, roadProfile)
                    : null;
            // Tracks estimated retained bytes across option generation and fails as soon as any
            // step would pass the exact-memory ceiling.
            MemoryPreflight optionMemory =
                    new MemoryPreflight(
                            MAXIMUM_EXACT_MEMORY_BYTES);
            optionMemory.reserveRetained(
                    optionConstructionBaseBytes(
                            catalog.size(), plots.size()));
            // Sorting plots by id fixes the option enumeration order, independent of the greedy
            // pass's plot order.
            ArrayList<Plot> orderedPlots =
                    new ArrayList<>(plots);
            orderedPlots.sort(Comparator.comparing(Plot::id));
            ArrayList<AssetOptions> available =
                    new ArrayList<>(catalog.size());
            for (RuntimeBuildingAsset asset : catalog) {
                List<ExactOption> options = options(
                        asset, orderedPlots, candidateGraph,
                        roadProfile, enforceCurrentCapitalEnvelope,
                        fixedRoadBounds, settlementSeed, work,
                        optionMemory);
                // An asset with no legal option can never be selected, so it is left out of the
                // search entirely.
                if (!options.isEmpty()) {
                    optionMemory.reserveRetained(192L);
                    available.add(new AssetOptions(asset, options));
                }
            }
            optionRetainedBytes =
                    optionMemory.reserved();
            // The index assigns ordinals in the current catalog order, which keeps each asset's
            // options contiguous. The sort that follows reorders assets without touching those
            // ordinals.
            ConflictIndex conflictIndex =
                    buildConflictIndex(
                            available, work, optionRetainedBytes,
                            optionMemory.peak());
            // Fixes the asset index order used by the arena's per-asset arrays: larger assets
            // first, then assets with fewer options, then by id.
            available.sort(
                    Comparator.comparingInt(
                                    AssetOptions::maximumOccupiedCells)
                            .thenComparingInt(
                                    value -> value.options().size())
                            .thenComparing(value -> value.asset().id()));
            assets = List.copyOf(available);
            optionConflicts = conflictIndex.conflicts();
            optionsByOrdinal = conflictIndex.optionsByOrdinal();
            conflictWordsPerOption =
                    conflictIndex.wordsPerOption();
            conflictRetainedBytes = conflictIndex.memory()
                    .retainedBytes();
            // Checks the peak while the options, the conflict index and the ordinal array (24
            // bytes per option) are all live at once.
            long ordinalizationPeakBytes = safeAdd(
                    optionRetainedBytes,
                    safeAdd(
                            conflictRetainedBytes,
                            alignedArrayBytes(
                                    safeMultiply(
                                            optionsByOrdinal.length,
                                            24L))));
            requireMemoryPeak(
                    ordinalizationPeakBytes,
                    MAXIMUM_EXACT_MEMORY_BYTES);
            // Group and district ordinals are assigned after sorting, so the arena can count them
            // in plain arrays.
            groupCount = assignGroupOrdinals(assets);
            districtCount = assignDistrictOrdinals(
                    assets, optionsByOrdinal.length);
            maximumOptionsPerAsset =
                    assets.stream()
                            .mapToInt(value ->
                                    value.options().size())
                            .max()
                            .orElse(0);
            // Largest of the construction-stage estimates. solve checks it again together with the
            // search arena.
            constructionPeakBytes = Math.max(
                    ordinalizationPeakBytes,
                    Math.max(
                            optionMemory.peak(),
                            conflictIndex.wholeLivePeakBytes()));
        }

        /**
         * Fills the conflict bitmap in three passes: options on the same anchor cell, options that
         * share a plot id but not a cell, and a sweep over interaction boxes for all remaining
         * pairs. Options of the same asset are never marked as conflicting with each other;
         * propagateDomains removes them by asset range instead.
         */
        private static ConflictIndex buildConflictIndex(
                List<AssetOptions> available, SearchWorkMeter work,
                long optionRetainedBytes,
                long optionConstructionPeakBytes) {
            int optionCount = available.stream()
                    .mapToInt(asset -> asset.options().size())
                    .sum();
            // One bit per option, rounded up to whole longs; for example, 130 options need 3
            // words.
            int wordsPerOption =
                    Math.toIntExact((optionCount + 63L) / 64L);
            ConflictMemoryEstimate memory =
                    conflictMemoryEstimate(optionCount, wordsPerOption);
            // Memory is checked before the bitmap is allocated, while the option lists are still
            // held.
            long combinedPeakBytes = safeAdd(
                    optionRetainedBytes, memory.stageBytes());
            requireMemoryPeak(
                    Math.max(optionConstructionPeakBytes, combinedPeakBytes),
                    MAXIMUM_EXACT_MEMORY_BYTES);
            long[] optionConflicts = new long[Math.toIntExact(
                    Math.multiplyExact(
                            (long) optionCount, wordsPerOption))];
            ExactOption[] optionsByOrdinal =
                    new ExactOption[optionCount];
            ArrayList<ExactOption> allOptions =
                    new ArrayList<>(optionCount);
            // Ordinals are handed out asset by asset in list order, which keeps each asset's range
            // contiguous.
            int optionIndex = 0;
            for (AssetOptions asset : available) {
                for (ExactOption option : asset.options()) {
                    option.assignOrdinal(optionIndex++);
                    optionsByOrdinal[option.ordinal()] = option;
                    allOptions.add(option);
                }
            }
            // First pass: options sorted by anchor cell, with each run of options on one cell
            // compared pairwise.
            allOptions.sort(
                    Comparator.comparing(
                                    (ExactOption option) ->
                                            option.plot().cell())
                            .thenComparingInt(ExactOption::ordinal));
            for (int cellStart = 0;
                 cellStart < allOptions.size();) {
                int cellEnd = cellStart + 1;
                GridPos cell =
                        allOptions.get(cellStart).plot().cell();
                while (cellEnd < allOptions.size()
                        && allOptions.get(cellEnd)
                        .plot()
                        .cell()
                        .equals(cell)) {
                    cellEnd++;
                }
                for (int leftIndex = cellStart;
                     leftIndex < cellEnd; leftIndex++) {
                    ExactOption left = allOptions.get(leftIndex);
                    for (int rightIndex = leftIndex + 1;
                         rightIndex < cellEnd; rightIndex++) {
                        ExactOption right =
                                allOptions.get(rightIndex);
                        if (left.asset() != right.asset()) {
                            work.examine();
                            recordConflict(
                                    optionConflicts,
                                    wordsPerOption,
                                    left, right);
                        }
                    }
                }
                cellStart = cellEnd;
            }
            // Second pass: runs of options with the same plot id. Pairs on the same cell were
            // already recorded in the first pass and are skipped.
            allOptions.sort(Comparator.comparing(
                            (ExactOption option) ->
                                    option.plot().id())
                    .thenComparingInt(
                            ExactOption::ordinal));
            for (int plotStart = 0;
                 plotStart < allOptions.size();) {
                int plotEnd = plotStart + 1;
                String plotId =
                        allOptions.get(plotStart).plot().id();
                while (plotEnd < allOptions.size()
                        && allOptions.get(plotEnd)
                        .plot()
                        .id()
                        .equals(plotId)) {
                    plotEnd++;
                }
                for (int leftIndex = plotStart;
                     leftIndex < plotEnd; leftIndex++) {
                    ExactOption left = allOptions.get(leftIndex);
                    for (int rightIndex = leftIndex + 1;
                         rightIndex < plotEnd; rightIndex++) {
                        ExactOption right =
                                allOptions.get(rightIndex);
                        if (left.asset() != right.asset()
                                && !exactAnchorCellsConflictForTest(
                                left.plot(), right.plot())) {
                            work.examine();
                            recordConflict(optionConflicts,
                                    wordsPerOption, left, right);
                        }
                    }
                }
                plotStart = plotEnd;
            }
            // Third pass: a sweep sorted by interaction minimum X. Once a right-hand option starts
            // beyond the left option's maximum X, no later option can overlap the left one, so the
            // inner loop stops.
            allOptions.sort(Comparator
                    .comparingInt(
                            ExactOption
                                    ::interactionMinimumX)
                    .thenComparingInt(
                            ExactOption
                                    ::interactionMinimumZ)
                    .thenComparingInt(
                            ExactOption::ordinal));
            for (int leftIndex = 0;
                 leftIndex < allOptions.size(); leftIndex++) {
                ExactOption left = allOptions.get(leftIndex);
                for (int rightIndex = leftIndex + 1;
                     rightIndex < allOptions.size();
                     rightIndex++) {
                    ExactOption right =
                            allOptions.get(rightIndex);
                    // Each pair visited in the sweep costs one unit of work, including the pair
                    // that ends the inner loop.
                    work.examine();
                    if (right.interactionMinimumX()
                            > left.interactionMaximumX()) {
                        break;
                    }
                    // Pairs handled by the first two passes are excluded. Z overlap of the
                    // interaction boxes is then tested before the full geometric check.
                    if (left.asset() != right.asset()
                            && !left.plot().id().equals(
                            right.plot().id())
                            && !exactAnchorCellsConflictForTest(
                            left.plot(), right.plot())
                            && right.interactionMinimumZ()
                            <= left.interactionMaximumZ()
                            && left.interactionMinimumZ()
                            <= right.interactionMaximumZ()
                            && optionsConflict(left, right, work)) {
                        recordConflict(
                                optionConflicts, wordsPerOption,
                                left, right);
                    }
                }
            }
            return new ConflictIndex(
                    optionConflicts, optionsByOrdinal, wordsPerOption,
                    memory, Math.max(
                    optionConstructionPeakBytes,
                    combinedPeakBytes));
        }

        /**
         * Sets both directions, so each option's row lists all of its conflicts.
         */
        private static void recordConflict(
                long[] conflicts, int wordsPerOption,
                ExactOption left, ExactOption right) {
            setConflict(conflicts, wordsPerOption, left, right);
            setConflict(conflicts, wordsPerOption, right, left);
        }

        /**
         * Sets bit ordinal % 64 in word ordinal / 64 of the owner's row. For example, with 3 words
         * per option, owner 2 and conflicting option 70 set bit 6 of word 7.
         */
        private static void setConflict(
                long[] conflicts, int wordsPerOption,
                ExactOption owner, ExactOption conflicting) {
            int wordIndex = Math.addExact(
                    Math.multiplyExact(
                            owner.ordinal(), wordsPerOption),
                    conflicting.ordinal() >>> 6);
            conflicts[wordIndex] |=
                    1L << (conflicting.ordinal() & 63);
        }

        /**
         * Retained memory is the bitmap plus the ordinal array at 8 bytes per reference. The stage
         * peak adds room for three references per option while the option list is re-sorted. For
         * example, 130 options and 3 words give 3,144 + 1,064 = 4,208 bytes retained and 7,352 at
         * the stage peak.
         */
        private static ConflictMemoryEstimate conflictMemoryEstimate(
                int optionCount, int wordsPerOption) {
            long matrixBytes = alignedArrayBytes(
                    Math.multiplyExact(
                            Math.multiplyExact(
                                    (long) optionCount, wordsPerOption),
                            8L));
            long ordinalIndexBytes = alignedArrayBytes(
                    Math.multiplyExact((long) optionCount, 8L));
            long reorderPeakBytes = alignedArrayBytes(
                    Math.multiplyExact(
                            Math.multiplyExact((long) optionCount, 3L),
                            8L));
            return new ConflictMemoryEstimate(
                    Math.addExact(matrixBytes, ordinalIndexBytes),
                    Math.addExact(
                            Math.addExact(matrixBytes, ordinalIndexBytes),
                            reorderPeakBytes));
        }

        /**
         * Uses the same 24-byte header and 8-byte rounding as the greedy cache estimate.
         */
        private static long alignedArrayBytes(long payloadBytes) {
            if (payloadBytes < 0L) {
                return Long.MAX_VALUE;
            }
            long withConservativeHeader =
                    safeAdd(payloadBytes, 24L);
            return safeMultiply(
                    safeAdd(withConservativeHeader, 7L) / 8L,
                    8L);
        }

        /**
         * Saturating sum; negative inputs also give Long.MAX_VALUE.
         */
        private static long safeAdd(long left, long right) {
            if (left < 0L || right < 0L
                    || left > Long.MAX_VALUE - right) {
                return Long.MAX_VALUE;
            }
            return left + right;
        }

        /**
         * Saturating product with the same rules as safeAdd.
         */
        private static long safeMultiply(long left, long right) {
            if (left < 0L || right < 0L) {
                return Long.MAX_VALUE;
            }
            if (left == 0L || right == 0L) {
                return 0L;
            }
            return left > Long.MAX_VALUE / right
                    ? Long.MAX_VALUE : left * right;
        }

        /**
         * Throws ExactSearchMemoryBlocker, carrying both values, when the estimate exceeds the
         * ceiling.
         */
        private static void requireMemoryPeak(
                long requiredBytes, long maximumBytes) {
            if (requiredBytes < 0L || maximumBytes < 0L) {
                throw new IllegalArgumentException(
                        "exact-search memory values must be non-negative");
            }
            if (requiredBytes > maximumBytes) {
                throw new BuildingSelector.ExactSearchMemoryBlocker(
                        requiredBytes, maximumBytes);
            }
        }

        /**
         * Estimates the SearchArena plus recursion. It counts one aligned array per arena field,
         * 256 bytes for each of assetCount + target + 1 frames, and room for the result list.
         * Negative dimensions throw IllegalArgumentException.
         */
        private static long searchArenaMemoryBytes(
                int target,
                int wordsPerOption,
                int assetCount,
                int maximumOptionsPerAsset,
                int groupCount,
                int districtCount) {
            if (target < 0 || wordsPerOption < 0
                    || assetCount < 0
                    || maximumOptionsPerAsset < 0
                    || groupCount < 0
                    || districtCount < 0) {
                throw new IllegalArgumentException(
                        "negative exact-search arena dimension");
            }
            // Each trail entry stores one saved word index and value; searchTrailEntries gives the
            // entry count.
            long trailEntries = searchTrailEntries(
                    target, wordsPerOption, assetCount);
            long geometryEntries = safeMultiply(
                    safeAdd(target, 1L), assetCount);
            long scratchEntries = safeMultiply(
                    target, maximumOptionsPerAsset);
            long arrays = 128L;
            arrays = safeAdd(arrays, alignedArrayBytes(assetCount));
            arrays = safeAdd(arrays, alignedArrayBytes(assetCount));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(target, 8L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(target, 4L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(wordsPerOption, 8L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(trailEntries, 4L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(trailEntries, 8L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(geometryEntries));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(scratchEntries, 8L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(scratchEntries, 4L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(
                                    BUILDING_CATEGORY_COUNT, 4L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(groupCount, 4L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(districtCount, 4L)));
            arrays = safeAdd(
                    arrays,
                    alignedArrayBytes(
                            safeMultiply(districtCount, 4L)));
            long maximumFrames = safeAdd(
                    safeAdd(assetCount, target), 1L);
            arrays = safeAdd(
                    arrays,
                    safeMultiply(maximumFrames, 256L));
            arrays = safeAdd(
                    arrays,
                    safeAdd(
                            256L,
                            alignedArrayBytes(
                                    safeMultiply(
                                            safeMultiply(target, 3L),
                                            8L))));
            return arrays;
        }

        /**
         * Size of the undo trail: target × words for the include steps, plus words + skips - 1
         * when skips are possible. For example, target 4, 3 words and 6 assets give 12 + (3 + 2 -
         * 1) = 16. Fewer assets than the target is rejected.
         */
        private static long searchTrailEntries(
                int target, int wordsPerOption, int assetCount) {
            if (target < 0 || wordsPerOption < 0
                    || assetCount < target) {
                throw new IllegalArgumentException(
                        "invalid exact-search trail dimension");
            }
            long includeEntries = safeMultiply(
                    target, wordsPerOption);
            int maximumSkips = assetCount - target;
            if (maximumSkips == 0 || wordsPerOption == 0) {
                return includeEntries;
            }
            long skipEntries = safeAdd(
                    wordsPerOption, (long) maximumSkips - 1L);
            return safeAdd(includeEntries, skipEntries);
        }

        /**
         * Two options conflict when they share a plot or anchor cell, their property bounds
         * overlap, either one's access rectangles touch the other's property, or edge clearance
         * fails. The edge-clearance check charges its work to the meter.
         */
        private static boolean optionsConflict(
                ExactOption left, ExactOption right,
                SearchWorkMeter work) {
            return left.plot().id().equals(right.plot().id())
                    || exactAnchorCellsConflictForTest(
                    left.plot(), right.plot())
                    || horizontalIntersects(
                    left.propertyBounds(),
                    right.propertyBounds())
                    || RoadNetworkPlanner.accessIntersectsProperty(
                    left.accessRectangles(),
                    right.propertyBounds())
                    || RoadNetworkPlanner.accessIntersectsProperty(
                    right.accessRectangles(),
                    left.propertyBounds())
                    || PropertyEdgeClearance.mayConflict(
                    left.propertyBounds(),
                    right.propertyBounds())
                    && PropertyEdgeClearance.conflicts(
                    left.asset().asset(),
                    left.targetOriginX(),
                    left.targetOriginZ(),
                    left.placement().rotation(),
                    left.placement().mirror(),
                    right.asset().asset(),
                    right.targetOriginX(),
                    right.targetOriginZ(),
                    right.placement().rotation(),
                    right.placement().mirror(),
                    work);
        }

        /**
         * Returns exactly target placements sorted by plot id. Returns an empty list when there
         * are fewer assets than the target or when no assignment satisfies every rule.
         */
        private List<BuildingPlacement> solve() {
            if (assets.size() < target) {
                return List.of();
            }
            // Checks the search-phase peak (retained options, bitmap and arena) before allocating
            // anything.
            long arenaBytes = searchArenaMemoryBytes(
                    target,
                    conflictWordsPerOption,
                    assets.size(),
                    maximumOptionsPerAsset,
                    groupCount,
                    districtCount);
            long searchPeakBytes =
                    safeAdd(
                            optionRetainedBytes,
                            safeAdd(
                                    conflictRetainedBytes, arenaBytes));
            requireMemoryPeak(
                    Math.max(
                            constructionPeakBytes, searchPeakBytes),
                    MAXIMUM_EXACT_MEMORY_BYTES);
            SearchArena arena = new SearchArena(
                    target,
                    conflictWordsPerOption,
                    assets.size(),
                    maximumOptionsPerAsset,
                    groupCount,
                    districtCount);
            // Every asset with positive priority must end up selected; the pruning checks compare
            // against this count.
            for (int assetIndex = 0;
                 assetIndex < assets.size(); assetIndex++) {
                if (assets.get(assetIndex)
                        .asset()
                        .catalogPolicy()
                        .priority() > 0) {
                    arena.priorityAssets[assetIndex] = true;
                    arena.requiredPriorityCount++;
                }
            }
            // District caps split the target evenly, with the first districts by sorted id taking
            // the remainder; for example, target 10 over 3 districts gives 4, 3 and 3. With no
            // districts the loop does not run.
            for (int district = 0;
                 district < districtCount; district++) {
                arena.districtCaps[district] =
                        target / districtCount
                                + (district < target % districtCount
                                ? 1 : 0);
            }
            // At the start, every option of every asset is live.
            for (AssetOptions asset : assets) {
                for (int ordinal =
                     asset.minimumOrdinal();
                     ordinal < asset.maximumOrdinalExclusive();
                     ordinal++) {
                    arena.liveOptions[ordinal >>> 6] |=
                            1L << (ordinal & 63);
                }
            }
            // With road bounds, the hull starts as those bounds. Otherwise it starts empty, and
            // the first chosen option defines it.
            boolean hullPresent = fixedRoadBounds != null;
            int minimumX = hullPresent
                    ? fixedRoadBounds.min().x() : 0;
            int minimumZ = hullPresent
                    ? fixedRoadBounds.min().z() : 0;
            int maximumX = hullPresent
                    ? fixedRoadBounds.max().x() : 0;
            int maximumZ = hullPresent
                    ? fixedRoadBounds.max().z() : 0;
            if (!placeIntegrated(
                    arena, 0, 0, hullPresent, minimumX, minimumZ,
                    maximumX, maximumZ)) {
                // No full assignment exists within the rules, so the caller keeps the greedy
                // result.
                return List.of();
            }
            ArrayList<BuildingPlacement> result =
                    new ArrayList<>(target);
            for (int index = 0; index < target; index++) {
                result.add(arena.accepted[index].placement());
            }
            // Sorted by plot id so the output order does not depend on the search order.
            result.sort(Comparator.comparing(
                    value -> value.plot().id()));
            return List.copyOf(result);
        }

        /**
         * Depth-first search that decides one asset per frame. It picks the undecided asset with
         * the fewest live options, then either skips it or tries each of its options in turn,
         * pruning conflicting options from the live set and recursing. Every change to the live
         * set is logged on the trail and undone by restoreDomains on the way back, so the arena is
         * back in its entry state whenever false is returned.
         */
        private boolean placeIntegrated(
                SearchArena arena, int selectedCount,
                int changeCount, boolean hullPresent,
                int minimumX, int minimumZ,
                int maximumX, int maximumZ) {
            // Each frame costs one unit of work.
            work.examine();
            // All slots are filled, so success now depends only on the category, trader and
            // priority rules.
            if (selectedCount == target) {
                return compositionSatisfied(
                        arena, selectedCount);
            }
            if (!remainingCanComplete(arena, selectedCount)) {
                return false;
            }
            int nextAsset = -1;
            int nextOptionCount = Integer.MAX_VALUE;
            // Availability flags are stored per depth, one row of assets.size() bytes, so deeper
            // frames never overwrite this frame's row.
            int geometryOffset = Math.multiplyExact(
                    selectedCount, assets.size());
            Arrays.fill(arena.geometricallyAvailable,
                    geometryOffset,
                    geometryOffset + assets.size(),
                    (byte) 0);
            int geometricallyAvailableCount = 0;
            for (int index = 0;
                 index < assets.size(); index++) {
                if (arena.decided[index]) {
                    continue;
                }
                AssetOptions candidate = assets.get(index);
                int feasibleCount = 0;
                // An asset blocked by its category or group cap counts as having no feasible
                // option.
                if (canInclude(index, arena)) {
                    int firstWord =
                            candidate.minimumOrdinal() >>> 6;
                    int lastWord =
                            (candidate.maximumOrdinalExclusive() - 1)
                                    >>> 6;
                    for (int word = firstWord;
                         word <= lastWord; word++) {
                        work.examine();
                        feasibleCount = Math.addExact(
                                feasibleCount,
                                Long.bitCount(
                                        arena.liveOptions[word]
                                                & ordinalRangeMask(
                                                word,
                                                candidate.minimumOrdinal(),
                                                candidate
                                                        .maximumOrdinalExclusive())));
                        // Counting stops once the asset can no longer beat the current best. The
                        // count is still non-zero at that point, which is all the availability
                        // flag needs.
                        if (feasibleCount > nextOptionCount) {
                            break;
                        }
                    }
                }
                arena.geometricallyAvailable[
                        geometryOffset + index] =
                        (byte) (feasibleCount == 0 ? 0 : 1);
                if (feasibleCount != 0) {
                    geometricallyAvailableCount++;
                }
                // Prefers the fewest feasible options; ties go to the asset with more occupied
                // cells, then to the smaller id. Assets with zero feasible options are preferred,
                // so dead ends show up early.
                if (nextAsset < 0
                        || feasibleCount < nextOptionCount
                        || (feasibleCount == nextOptionCount
                        && candidate.maximumOccupiedCells()
                        > assets.get(nextAsset)
                        .maximumOccupiedCells())
                        || (feasibleCount == nextOptionCount
                        && candidate.maximumOccupiedCells()
                        == assets.get(nextAsset)
                        .maximumOccupiedCells()
                        && candidate.asset().id()
                        .compareTo(
                                assets.get(nextAsset)
                                        .asset()
                                        .id())
                        < 0)) {
                    nextAsset = index;
                    nextOptionCount = feasibleCount;
                }
            }
            // Records how many assets were still available at the deepest level reached, for the
            // performance blocker's diagnostics.
            work.progress(
                    selectedCount, geometricallyAvailableCount);
            // No undecided asset remains.
            if (nextAsset < 0) {
                return false;
            }
            // Prunes when the geometrically available assets cannot supply the target, the
            // minimums, the trader, every priority asset, or enough district capacity.
            if (!geometricallyCanComplete(
                    arena, selectedCount, geometryOffset)) {
                return false;
            }
            AssetOptions candidate = assets.get(nextAsset);
            arena.decided[nextAsset] = true;
            // Counts the other assets that still have a feasible option, excluding the chosen one.
            int otherGeometricallyAvailable =
                    geometricallyAvailableCount
                            - (nextOptionCount == 0 ? 0 : 1);
            // If the other assets cannot reach the target on their own, the chosen asset must be
            // included. For example, target 5 with 2 selected and 2 others available reaches only
            // 4, so this asset cannot be skipped.
            boolean mustInclude =
                    mustIncludeForTarget(
                            selectedCount,
                            target,
                            otherGeometricallyAvailable);
            // Decided but unselected assets are the skips taken so far on this path.
            int decidedCount = 0;
            for (boolean value : arena.decided) {
                if (value) {
                    decidedCount++;
                }
            }
            int priorSkippedCount =
                    decidedCount - 1 - selectedCount;
            // Allows at most assets - target skips; for example, 8 assets and target 5 allow 3.
            int maximumSkips =
                    assets.size() - target;
            boolean skipAllowed = !mustInclude
                    && priorSkippedCount < maximumSkips;

            // Skipping the chosen asset is tried before including it.
            boolean skipFirst = skipAllowed;
            if (skipFirst) {
                // Skip branch: removes the asset's options from the live set and searches on
                // without it.
                int skipChangeCount = excludeAssetDomain(
                        candidate, arena, changeCount);
                if (remainingCanComplete(
                        arena, selectedCount)
                        && placeIntegrated(arena,
                        selectedCount, skipChangeCount,
                        hullPresent, minimumX,
                        minimumZ, maximumX, maximumZ)) {
                    return true;
                }
                // Undoes only this branch's changes, back to the entry checkpoint.
                restoreDomains(
                        arena, changeCount, skipChangeCount);
            }

            // Gathers the chosen asset's live options, filtered and ordered for this frame.
            int optionCount = collectCompactOptions(
                    candidate, arena, selectedCount,
                    otherGeometricallyAvailable, hullPresent,
                    minimumX, minimumZ, maximumX, maximumZ);
            if (optionCount != 0
                    && canInclude(nextAsset, arena)) {
                // Counters are updated once for the asset and shared by all of its options tried
                // below.
                add(nextAsset, arena);
                arena.selectedAssetIndexes[selectedCount] =
                        nextAsset;
                // This depth's scratch block holds the options collected above.
                int scratchOffset =
                        Math.multiplyExact(
                                selectedCount,
                                maximumOptionsPerAsset);
                for (int optionIndex = 0;
                     optionIndex < optionCount; optionIndex++) {
                    ExactOption option = arena.optionScratch[
                            scratchOffset + optionIndex];
                    arena.accepted[selectedCount] = option;
                    // District use is raised before propagation, so options in a district that has
                    // just become full are pruned.
                    int district =
                            option.districtOrdinal();
                    if (district >= 0) {
                        arena.districtUses[district]++;
                    }
                    Geometry.Bounds optionBounds =
                            option.protectedBounds();
                    // The new hull is the union of the current hull and this option's protected
                    // bounds, or the option's bounds alone when no hull exists yet.
                    int childMinimumX =
                            hullPresent
                                    ? Math.min(
                                    minimumX,
                                    optionBounds.min().x())
                                    : optionBounds.min().x();
                    int childMinimumZ =
                            hullPresent
                                    ? Math.min(
                                    minimumZ,
                                    optionBounds.min().z())
                                    : optionBounds.min().z();
                    int childMaximumX =
                            hullPresent
                                    ? Math.max(
                                    maximumX,
                                    optionBounds.max().x())
                                    : optionBounds.max().x();
                    int childMaximumZ =
                            hullPresent
                                    ? Math.max(
                                    maximumZ,
                                    optionBounds.max().z())
                                    : optionBounds.max().z();
                    // Removes options that conflict with this one, the rest of this asset's
                    // options, and options that break the envelope or fall in a full district.
                    int childChangeCount =
                            propagateDomains(
                                    option, candidate, arena,
                                    changeCount,
                                    childMinimumX, childMinimumZ,
                                    childMaximumX,
                                    childMaximumZ);
                    // Children always have a hull, formed at least by this option.
                    if (placeIntegrated(
                            arena, selectedCount + 1,
                            childChangeCount, true,
                            childMinimumX, childMinimumZ,
                            childMaximumX, childMaximumZ)) {
                        return true;
                    }
                    restoreDomains(
                            arena, changeCount,
                            childChangeCount);
                    if (district >= 0) {
                        arena.districtUses[district]--;
                    }
                    arena.accepted[selectedCount] = null;
                }
                // Clears the scratch slots so the next use of this depth starts clean and releases
                // the option references.
                for (int optionIndex = 0;
                     optionIndex < optionCount; optionIndex++) {
                    arena.optionScratch[
                            scratchOffset + optionIndex] = null;
                }
                arena.selectedAssetIndexes[
                        selectedCount] = 0;
                remove(nextAsset, arena);
            }
            if (skipAllowed && !skipFirst) {
                int skipChangeCount = excludeAssetDomain(
                        candidate, arena, changeCount);
                if (remainingCanComplete(
                        arena, selectedCount)
                        && placeIntegrated(arena,
                        selectedCount, skipChangeCount,
                        hullPresent, minimumX,
                        minimumZ, maximumX, maximumZ)) {
                    return true;
                }
                restoreDomains(
                        arena, changeCount, skipChangeCount);
            }
            // Marks the asset undecided again so parent frames can make different choices.
            arena.decided[nextAsset] = false;
            return false;
        }

        /**
         * Clears the asset's ordinal range from the live set, saving each changed word and its old
         * value on the trail, and returns the new trail length. Overflowing the trail raises an
         * AssertionError.
         */
        private int excludeAssetDomain(
                AssetOptions excluded, SearchArena arena,
                int changeCount) {
            int firstWord =
                    excluded.minimumOrdinal() >>> 6;
            int lastWord =
                    (excluded.maximumOrdinalExclusive()
                            - 1) >>> 6;
            for (int word = firstWord;
                 word <= lastWord; word++) {
                work.examine();
                long previous = arena.liveOptions[word];
                long next =
                        previous
                                & ~ordinalRangeMask(
                                word,
                                excluded.minimumOrdinal(),
                                excluded
                                        .maximumOrdinalExclusive());
                if (next != previous) {
                    work.examine();
                    if (changeCount
                            >= arena.changedWordIndexes
                            .length) {
                        throw new AssertionError(
                                "exact-search domain trail overflow");
                    }
                    arena.changedWordIndexes[
                            changeCount] = word;
                    arena.changedWordValues[
                            changeCount] = previous;
                    changeCount++;
                    arena.liveOptions[word] = next;
                }
            }
            return changeCount;
        }

        /**
         * Replays the trail backwards from changeCount down to the checkpoint, restoring the saved
         * words. Later changes are undone first, so a word changed twice ends at its oldest saved
         * value.
         */
        private static void restoreDomains(
                SearchArena arena, int checkpoint,
                int changeCount) {
            for (int change = changeCount - 1;
                 change >= checkpoint; change--) {
                arena.liveOptions[
                        arena.changedWordIndexes[change]] =
                        arena.changedWordValues[change];
            }
        }

        /**
         * Gathers the asset's live options into this depth's scratch slice. It drops options that
         * would leave too few assets to finish, then sorts the rest by score and compactness.
         * Returns the number of options kept.
         */
        private int collectCompactOptions(
                AssetOptions candidate, SearchArena arena,
                int selectedCount,
                int otherGeometricallyAvailable,
                boolean hullPresent, int minimumX,
                int minimumZ, int maximumX,
                int maximumZ) {
            int scratchOffset =
                    Math.multiplyExact(
                            selectedCount,
                            maximumOptionsPerAsset);
            int count = 0;
            int firstWord =
                    candidate.minimumOrdinal() >>> 6;
            int lastWord =
                    (candidate.maximumOrdinalExclusive()
                            - 1) >>> 6;
            for (int word = firstWord;
                 word <= lastWord; word++) {
                long live = arena.liveOptions[word]
                        & ordinalRangeMask(
                        word,
                        candidate.minimumOrdinal(),
                        candidate
                                .maximumOrdinalExclusive());
                // Walks the set bits from lowest to highest, so options are collected in ascending
                // ordinal order.
                while (live != 0L) {
                    int ordinal =
                            (word << 6)
                                    + Long.numberOfTrailingZeros(
                                    live);
                    arena.optionScratch[
                            scratchOffset + count++] =
                            optionsByOrdinal[ordinal];
                    live &= live - 1L;
                }
            }
            // Least-constraining-value scoring runs only for the last few
            // selections, which bounds its per-option cost.
            boolean endgameLcv = target - selectedCount <= 6;
            int geometryOffset =
                    Math.multiplyExact(
                            selectedCount, assets.size());
            // Selections still needed after this one.
            int remainingNeeded =
                    target - selectedCount - 1;
            // How many available future assets this option may leave with no live option while the
            // target stays reachable. For example, 5 others available and 3 more needed allows 2.
            int maximumKilledAssets =
                    otherGeometricallyAvailable
                            - remainingNeeded;
            int retainedCount = 0;
            // Larger than any possible count of removed options, so killed assets always outweigh
            // removed options in the score. For example, with 130 options, 1 killed and 7 removed
            // scores 131 + 7 = 138, which ranks behind 0 killed and 40 removed.
            int scoreBase =
                    Math.addExact(optionsByOrdinal.length, 1);
            for (int index = 0;
                 index < count; index++) {
                ExactOption option =
                        arena.optionScratch[
                                scratchOffset + index];
                int score = 0;
                if (endgameLcv) {
                    int conflictOffset =
                            Math.multiplyExact(
                                    option.ordinal(),
                                    conflictWordsPerOption);
                    int removedLiveOptions = 0;
                    int killedFutureAssets = 0;
                    for (int assetIndex = 0;
                         assetIndex < assets.size();
                         assetIndex++) {
                        if (arena.decided[assetIndex]
                                || arena.geometricallyAvailable[
                                geometryOffset
                                        + assetIndex]
                                == 0) {
                            continue;
                        }
                        AssetOptions future =
                                assets.get(assetIndex);
                        int futureFirstWord =
                                future.minimumOrdinal()
                                        >>> 6;
                        int futureLastWord =
                                (future
                                        .maximumOrdinalExclusive()
                                        - 1) >>> 6;
                        // A future asset survives if at least one of its live options does not
                        // conflict with this option.
                        boolean survivor = false;
                        for (int word = futureFirstWord;
                             word <= futureLastWord;
                             word++) {
                            work.examine();
                            long live =
                                    arena.liveOptions[word]
                                            & ordinalRangeMask(
                                            word,
                                            future.minimumOrdinal(),
                                            future
                                                    .maximumOrdinalExclusive());
                            long conflicts =
                                    optionConflicts[
                                            conflictOffset
                                                    + word];
                            removedLiveOptions =
                                    Math.addExact(
                                            removedLiveOptions,
                                            Long.bitCount(
                                                    live
                                                            & conflicts));
                            if ((live & ~conflicts)
                                    != 0L) {
                                survivor = true;
                            }
                        }
                        if (!survivor
                                && ++killedFutureAssets
                                > maximumKilledAssets) {
                            break;
                        }
                    }
                    // Drops the option from the scratch, because it cannot lead to a full
                    // selection.
                    if (killedFutureAssets
                            > maximumKilledAssets) {
                        continue;
                    }
                    // Outside the endgame every score stays 0, so the ordering falls to
                    // compactness alone.
                    score =
                            Math.toIntExact(
                                    (long) killedFutureAssets
                                            * scoreBase
                                            + removedLiveOptions);
                }
                arena.optionScratch[
                        scratchOffset + retainedCount] =
                        option;
                arena.optionScoreScratch[
                        scratchOffset + retainedCount] =
                        score;
                retainedCount++;
            }
            // Clears the slots left behind by dropped options.
            for (int index = retainedCount;
                 index < count; index++) {
                arena.optionScratch[
                        scratchOffset + index] = null;
            }
            count = retainedCount;
            // Current hull size, the baseline for the compactness growth measures; zero when no
            // hull exists.
            long currentArea =
                    hullPresent
                            ? horizontalArea(
                            minimumX, minimumZ, maximumX, maximumZ)
                            : 0L;
            int currentMaximumSide =
                    hullPresent
                            ? horizontalMaximumSide(
                            minimumX, minimumZ,
                            maximumX, maximumZ)
                            : 0;
            // Insertion sort with a strict comparison, so equal options keep their ascending
            // ordinal order.
            for (int index = 1;
                 index < count; index++) {
                ExactOption value =
                        arena.optionScratch[
                                scratchOffset + index];
                int valueScore =
                        arena.optionScoreScratch[
                                scratchOffset + index];
                int destination = index;
                while (destination > 0
                        && compareEndgameOptionOrder(
                        value, valueScore,
                        arena.optionScratch[
                                scratchOffset
                                        + destination
                                        - 1],
                        arena.optionScoreScratch[
                                scratchOffset
                                        + destination
                                        - 1],
                        hullPresent, minimumX, minimumZ,
                        maximumX, maximumZ,
                        currentMaximumSide,
                        currentArea) < 0) {
                    arena.optionScratch[
                            scratchOffset
                                    + destination] =
                            arena.optionScratch[
                                    scratchOffset
                                            + destination
                                            - 1];
                    arena.optionScoreScratch[
                            scratchOffset
                                    + destination] =
                            arena.optionScoreScratch[
                                    scratchOffset
                                            + destination
                                            - 1];
                    destination--;
                }
                arena.optionScratch[
                        scratchOffset + destination] =
                        value;
                arena.optionScoreScratch[
                        scratchOffset + destination] =
                        valueScore;
            }
            return count;
        }

        /**
         * Orders by lower score first, then by compactness.
         */
        private static int compareEndgameOptionOrder(
                ExactOption left, int leftScore,
                ExactOption right, int rightScore,
                boolean hullPresent, int minimumX,
                int minimumZ, int maximumX,
                int maximumZ,
                int currentMaximumSide,
                long currentArea) {
            int compared =
                    Integer.compare(leftScore, rightScore);
            return compared != 0
                    ? compared
                    : compareCompactness(
                    left, right, hullPresent, minimumX,
                    minimumZ, maximumX, maximumZ,
                    currentMaximumSide,
                    currentArea);
        }

        /**
         * Prefers the option that grows the hull's longest side least, then the one that grows its
         * area least. Without a hull, both measures are taken on the option alone.
         */
        private static int compareCompactness(
                ExactOption left, ExactOption right,
                boolean hullPresent, int minimumX,
                int minimumZ, int maximumX,
                int maximumZ,
                int currentMaximumSide,
                long currentArea) {
            int leftSide = horizontalMaximumSideWith(
                    hullPresent, minimumX, minimumZ,
                    maximumX, maximumZ,
                    left.protectedBounds())
                    - currentMaximumSide;
            int rightSide =
                    horizontalMaximumSideWith(
                            hullPresent, minimumX, minimumZ,
                            maximumX, maximumZ,
                            right.protectedBounds())
                            - currentMaximumSide;
            int compared =
                    Integer.compare(leftSide, rightSide);
            if (compared != 0) {
                return compared;
            }
            long leftArea =
                    horizontalAreaWith(
                            hullPresent, minimumX, minimumZ,
                            maximumX, maximumZ,
                            left.protectedBounds())
                            - currentArea;
            long rightArea =
                    horizontalAreaWith(
                            hullPresent, minimumX, minimumZ,
                            maximumX, maximumZ,
                            right.protectedBounds())
                            - currentArea;
            return Long.compare(leftArea, rightArea);
        }

        /**
         * True when the target cannot be reached without this asset, even if every other available
         * asset is taken. Negative inputs are rejected.
         */
        static boolean mustIncludeForTarget(
                int selectedCount, int target,
                int otherGeometricallyAvailable) {
            if (selectedCount < 0 || target < 0
                    || otherGeometricallyAvailable < 0) {
                throw new IllegalArgumentException(
                        "negative exact-search cardinality");
            }
            return selectedCount
                    + otherGeometricallyAvailable < target;
        }

        /**
         * Computes upper bounds from the assets still geometrically available at this depth plus
         * those already selected. District capacity is the total unused cap across all districts.
         */
        private boolean geometricallyCanComplete(
                SearchArena arena, int selectedCount,
                int geometryOffset) {
            int possibleAssets = selectedCount;
            int possibleCommercial = arena.categoryCounts[
                    BuildingCategory.COMMERCIAL.ordinal()];
            int possibleResidential =
                    arena.categoryCounts[
                            BuildingCategory
                                    .RESIDENTIAL_SMALL
                                    .ordinal()]
                            + arena.categoryCounts[
                            BuildingCategory
                                    .RESIDENTIAL_LARGE
                                    .ordinal()];
            boolean possibleTrader =
                    arena.categoryCounts[
                            BuildingCategory.TRADER.ordinal()]
                            > 0;
            for (int index = 0;
                 index < assets.size(); index++) {
                if (arena.decided[index]
                        || arena.geometricallyAvailable[
                        geometryOffset + index] == 0) {
                    continue;
                }
                possibleAssets++;
                BuildingCategory category =
                        assets.get(index).asset().category();
                if (category
                        == BuildingCategory.COMMERCIAL) {
                    possibleCommercial++;
                }
                if (isResidential(category)) {
                    possibleResidential++;
                }
                if (category
                        == BuildingCategory.TRADER) {
                    possibleTrader = true;
                }
            }
            int districtCapacity = 0;
            for (int district = 0;
                 district < districtCount; district++) {
                districtCapacity +=
                        Math.max(
                                0,
                                arena.districtCaps[district]
                                        - arena.districtUses[
                                        district]);
            }
            if (possibleAssets < target
                    || districtCount > 0
                    && selectedCount
                    + districtCapacity < target
                    || possibleCommercial
                    < rules.minimumCommercial()
                    || possibleResidential
                    < rules.minimumResidential()
                    || rules.requireTrader()
                    && !possibleTrader) {
                return false;
            }
            int possiblePriorities =
                    selectedPriorityCount(
                            arena, selectedCount);
            for (int index = 0;
                 index < assets.size(); index++) {
                if (!arena.decided[index]
                        && arena.geometricallyAvailable[
                        geometryOffset + index] != 0
                        && arena.priorityAssets[index]) {
                    possiblePriorities++;
                }
            }
            // Equality means every priority asset is either selected or still available. A skipped
            // or unavailable priority asset makes the path fail.
            return possiblePriorities
                    == arena.requiredPriorityCount;
        }

        /**
         * Applies a choice to the live set word by word. domainWordAfterChoice clears conflicts
         * and the chosen asset's range; each remaining option is then checked against the
         * envelope, when enforced, and against full districts. Changed words go on the trail, and
         * the new trail length is returned.
         */
        private int propagateDomains(
                ExactOption chosen, AssetOptions chosenAsset,
                SearchArena arena, int changeCount,
                int minimumX, int minimumZ, int maximumX,
                int maximumZ) {
            int conflictOffset = Math.multiplyExact(
                    chosen.ordinal(), conflictWordsPerOption);
            for (int word = 0;
                 word < conflictWordsPerOption; word++) {
                work.examine();
                long previous = arena.liveOptions[word];
                long chosenAssetBits = ordinalRangeMask(
                        word,
                        chosenAsset.minimumOrdinal(),
                        chosenAsset.maximumOrdinalExclusive());
                long next = domainWordAfterChoice(
                        previous,
                        optionConflicts[
                                conflictOffset + word],
                        chosenAssetBits);
                long remaining = next;
                while (remaining != 0L) {
                    work.examine();
                    long bit = Long.lowestOneBit(remaining);
                    int ordinal =
                            (word << 6)
                                    + Long.numberOfTrailingZeros(
                                    bit);
                    ExactOption option = optionsByOrdinal[ordinal];
                    Geometry.Bounds optionBounds =
                            option.protectedBounds();
                    int district =
                            option.districtOrdinal();
                    // The hull grown by this option must keep both sides within
                    // CAPITAL_ROLE_DIAMETER_BLOCKS.
                    if ((enforceCurrentCapitalEnvelope
                            && (Math.max(
                            maximumX, optionBounds.max().x())
                            - Math.min(
                            minimumX,
                            optionBounds.min().x())
                            + 1
                            > CAPITAL_ROLE_DIAMETER_BLOCKS
                            || Math.max(
                            maximumZ, optionBounds.max().z())
                            - Math.min(
                            minimumZ,
                            optionBounds.min().z())
                            + 1
                            > CAPITAL_ROLE_DIAMETER_BLOCKS))
                            || (district >= 0
                            && arena.districtUses[district]
                            >= arena.districtCaps[district])) {
                        next &= ~bit;
                    }
                    remaining &= remaining - 1L;
                }
                if (next == previous) {
                    continue;
                }
                work.examine();
                if (changeCount
                        >= arena.changedWordIndexes.length) {
                    throw new AssertionError(
                            "exact-search domain trail overflow");
                }
                arena.changedWordIndexes[changeCount] = word;
                arena.changedWordValues[changeCount] = previous;
                changeCount++;
                arena.liveOptions[word] = next;
            }
            return changeCount;
        }

        /**
         * Mask of the bits in one word for ordinals in [minimumOrdinal, maximumOrdinalExclusive).
         * For example, the range 60 to 70 gives the top four bits of word 0 and the low six bits,
         * 0x3F, of word 1.
         */
        static long ordinalRangeMaskForTest(
                int word, int minimumOrdinal, int maximumOrdinalExclusive) {
            if (word < 0 || minimumOrdinal < 0
                    || maximumOrdinalExclusive < minimumOrdinal) {
                throw new IllegalArgumentException(
                        "invalid exact-option ordinal range");
            }
            int wordMinimum = word << 6;
            int first = Math.max(minimumOrdinal, wordMinimum)
                    - wordMinimum;
            int lastExclusive = Math.min(
                    maximumOrdinalExclusive, wordMinimum + 64)
                    - wordMinimum;
            if (first >= lastExclusive) {
                return 0L;
            }
            long lower = -1L << first;
            // A range that reaches the end of the word needs all bits, because in Java 1L << 64
            // shifts by zero and yields 1L.
            long upper = lastExclusive == 64
                    ? -1L : (1L << lastExclusive) - 1L;
            return lower & upper;
        }

        private static long ordinalRangeMask(
                int word, int minimumOrdinal, int maximumOrdinalExclusive) {
            return ordinalRangeMaskForTest(
                    word, minimumOrdinal, maximumOrdinalExclusive);
        }

        /**
         * For example, previous 0b1111 with conflicts 0b0010 and chosen-asset bits 0b1000 leaves
         * 0b0101.
         */
        private static long domainWordAfterChoice(
                long previous, long conflictWord, long chosenAssetBits) {
            return previous & ~conflictWord & ~chosenAssetBits;
        }

        /**
         * A cheaper bound than geometricallyCanComplete: it treats every undecided asset as still
         * possible, ignoring live options and districts.
         */
        private boolean remainingCanComplete(
                SearchArena arena, int selectedCount) {
            int remaining = 0;
            int possibleCommercial = arena.categoryCounts[
                    BuildingCategory.COMMERCIAL.ordinal()];
            int possibleResidential =
                    arena.categoryCounts[
                            BuildingCategory
                                    .RESIDENTIAL_SMALL
                                    .ordinal()]
                            + arena.categoryCounts[
                            BuildingCategory
                                    .RESIDENTIAL_LARGE
                                    .ordinal()];
            boolean possibleTrader = arena.categoryCounts[
                            BuildingCategory.TRADER.ordinal()]
                    > 0;
            for (int index = 0;
                 index < assets.size(); index++) {
                if (!arena.decided[index]) {
                    remaining++;
                    BuildingCategory category =
                            assets.get(index).asset().category();
                    if (category
                            == BuildingCategory.COMMERCIAL) {
                        possibleCommercial++;
                    }
                    if (isResidential(category)) {
                        possibleResidential++;
                    }
                    if (category
                            == BuildingCategory.TRADER) {
                        possibleTrader = true;
                    }
                }
            }
            if (selectedCount + remaining < target
                    || possibleCommercial
                    < rules.minimumCommercial()
                    || possibleResidential
                    < rules.minimumResidential()
                    || rules.requireTrader()
                    && !possibleTrader) {
                return false;
            }
            int possiblePriorities =
                    selectedPriorityCount(arena, selectedCount);
            for (int index = 0;
                 index < assets.size(); index++) {
                if (!arena.decided[index]
                        && arena.priorityAssets[index]) {
                    possiblePriorities++;
                }
            }
            return possiblePriorities == arena.requiredPriorityCount;
        }

        /**
         * Counts priority assets among the first selectedCount selections.
         */
        private static int selectedPriorityCount(
                SearchArena arena, int selectedCount) {
            int count = 0;
            for (int index = 0;
                 index < selectedCount; index++) {
                if (arena.priorityAssets[
                        arena.selectedAssetIndexes[index]]) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Here commercial is capped only by maximumBuildings, other categories by categoryCap, and
         * every asset by its group cap. Each asset is decided once, so no per-asset count is
         * needed.
         */
        private boolean canInclude(
                int assetIndex, SearchArena arena) {
            AssetOptions candidate =
                    assets.get(assetIndex);
            RuntimeBuildingAsset asset =
                    candidate.asset();
            int categoryCap =
                    asset.category()
                            == BuildingCategory.COMMERCIAL
                            ? rules.maximumBuildings()
                            : categoryCap(
                                    asset.category(),
                                    rules);
            return arena.categoryCounts[
                    asset.category().ordinal()]
                    < categoryCap
                    && arena.groupCounts[
                    candidate.groupOrdinal()]
                    < groupCap(asset, rules);
        }

        /**
         * placeIntegrated keeps these counters in step with arena.selectedAssetIndexes, and remove
         * undoes exactly this increment.
         */
        private void add(
                int assetIndex, SearchArena arena) {
            AssetOptions candidate =
                    assets.get(assetIndex);
            arena.categoryCounts[
                    candidate.asset()
                            .category()
                            .ordinal()]++;
            arena.groupCounts[
                    candidate.groupOrdinal()]++;
        }

        private void remove(
                int assetIndex, SearchArena arena) {
            AssetOptions candidate =
                    assets.get(assetIndex);
            arena.categoryCounts[
                    candidate.asset()
                            .category()
                            .ordinal()]--;
            arena.groupCounts[
                    candidate.groupOrdinal()]--;
        }

        /**
         * Requires exactly one trader when a trader is required and none otherwise, the commercial
         * and residential minimums, and, for cities, every priority asset.
         */
        private boolean compositionSatisfied(
                SearchArena arena, int selectedCount) {
            int traders = arena.categoryCounts[
                    BuildingCategory.TRADER.ordinal()];
            if (rules.requireTrader()
                    && traders != 1
                    || !rules.requireTrader()
                    && traders != 0) {
                return false;
            }
            int commercial = arena.categoryCounts[
                    BuildingCategory.COMMERCIAL.ordinal()];
            int residential =
                    arena.categoryCounts[
                            BuildingCategory
                                    .RESIDENTIAL_SMALL
                                    .ordinal()]
                            + arena.categoryCounts[
                            BuildingCategory
                                    .RESIDENTIAL_LARGE
                                    .ordinal()];
            return commercial >= rules.minimumCommercial()
                    && residential
                    >= rules.minimumResidential()
                    && (rules.size() != SettlementSize.CITY
                    || selectedPriorityCount(
                            arena, selectedCount)
                    == arena.requiredPriorityCount);
        }

        /**
         * Dense rank of each asset's cityGroup among the distinct groups present: the ordinal
         * counts the distinct groups that sort before it. For example, groups b, a, b, c get 1, 0,
         * 1, 2. Returns the number of distinct groups.
         */
        private static int assignGroupOrdinals(
                List<AssetOptions> assets) {
            int maximumOrdinal = -1;
            for (AssetOptions asset : assets) {
                String group = asset.asset().cityGroup();
                int ordinal = 0;
                for (AssetOptions other : assets) {
                    String otherGroup =
                            other.asset().cityGroup();
                    if (otherGroup.compareTo(group) >= 0) {
                        continue;
                    }
                    boolean first = true;
                    for (AssetOptions prior : assets) {
                        if (prior == other) {
                            break;
                        }
                        if (prior.asset()
                                .cityGroup()
                                .equals(otherGroup)) {
                            first = false;
                            break;
                        }
                    }
                    if (first) {
                        ordinal++;
                    }
                }
                asset.assignGroupOrdinal(ordinal);
                maximumOrdinal =
                        Math.max(maximumOrdinal, ordinal);
            }
            return maximumOrdinal + 1;
        }

        /**
         * Collects the distinct district ids, sorts them, and gives each option its district's
         * index, or -1 when the plot has no district. Returns the number of districts.
         */
        private static int assignDistrictOrdinals(
                List<AssetOptions> assets, int optionCount) {
            String[] districts =
                    new String[optionCount];
            int districtCount = 0;
            for (AssetOptions asset : assets) {
                for (ExactOption option : asset.options()) {
                    String district = option.districtId();
                    if (district == null) {
                        continue;
                    }
                    boolean present = false;
                    for (int index = 0;
                         index < districtCount; index++) {
                        if (district.equals(
                                districts[index])) {
                            present = true;
                            break;
                        }
                    }
                    if (!present) {
                        districts[districtCount++] = district;
                    }
                }
            }
            Arrays.sort(districts, 0, districtCount);
            for (AssetOptions asset : assets) {
                for (ExactOption option : asset.options()) {
                    String district = option.districtId();
                    option.assignDistrictOrdinal(
                            district == null
                                    ? -1
                                    : Arrays.binarySearch(
                                    districts,
                                    0,
                                    districtCount,
                                    district));
                }
            }
            return districtCount;
        }

        /**
         * Enumerates every legal option of one asset: each plot by id, with each allowed rotation
         * and mirror state whose connector side matches the frontage and passes the width check.
         * Each option is resolved, given a derived placement seed, access surfaces and a
         * footprint, and dropped if it breaks the envelope. Memory is checked before each
         * resolution using upper bounds, then reserved afterwards using the actual sizes.
         */
        private static List<ExactOption> options(
                RuntimeBuildingAsset asset,
                List<Plot> plots,
                RoadGraph candidateGraph,
                RoadModels.RoadProfile profile,
                boolean enforceCurrentCapitalEnvelope,
                Geometry.Bounds fixedRoadBounds,
                long seed, SearchWorkMeter work,
                MemoryPreflight optionMemory) {
            // The result list is pre-sized for the worst case of every plot and transform, and
            // that size is charged as transient memory.
            long maximumCandidates = safeMultiply(
                    plots.size(),
                    safeMultiply(
                            ORDERED_ROTATIONS.length, 2L));
            long generationListBytes = safeAdd(
                    128L,
                    alignedArrayBytes(
                            safeMultiply(maximumCandidates, 8L)));
            optionMemory.requireTransient(
                    safeAdd(generationListBytes, 256L));
            ArrayList<ExactOption> result =
                    new ArrayList<>(Math.toIntExact(maximumCandidates));
            BuildingRoadConnector primary =
                    asset.roadConnector();
            for (Plot plot : plots) {
                for (Geometry.QuarterRotation rotation :
                        ORDERED_ROTATIONS) {
                    if (!asset.allowedRotations()
                            .contains(rotation)
                            || !primary.allows(rotation)) {
                        continue;
                    }
                    int mirrorVariants =
                            asset.allowMirror() ? 2 : 1;
                    for (int mirrorIndex = 0;
                         mirrorIndex < mirrorVariants;
                         mirrorIndex++) {
                        work.examine();
                        boolean mirror =
                                mirrorIndex == 1;
                        CardinalDirection side =
                                transformedSide(
                                        primary.localSide(),
                                        rotation,
                                        mirror);
                        if (side != plot.frontage()
                                || !hasRequiredLegacyFrontageWidth(
                                primary, side, plot)) {
                            continue;
                        }
                        try {
                            // Upper bounds before resolution: one access rectangle per connector
                            // (at least one), and the occupied-cell bound from
                            // maximumOccupiedCellCount.
                            int accessUpper =
                                    Math.max(
                                            1,
                                            asset.roadConnectors()
                                                    .size());
                            int occupiedUpper =
                                    maximumOccupiedCellCount(
                                            asset, profile);
                            // Fails before resolution if even the upper-bound option would exceed
                            // the ceiling.
                            optionMemory.requireRetainedWithTransient(
                                    exactOptionMemoryBytes(
                                            accessUpper,
                                            occupiedUpper),
                                    safeAdd(
                                            generationListBytes,
                                            optionCandidateTransientBytes(
                                                    accessUpper,
                                                    occupiedUpper)));
                            BuildingLotOccupancy.Resolved
                                    resolved =
                                    BuildingLotOccupancy.resolve(
                                            asset,
                                            plot,
                                            rotation,
                                            mirror,
                                            candidateGraph,
                                            profile);
                            // The seed depends only on the settlement seed, asset id, plot id,
                            // rotation and mirror state, so an option keeps the same seed whatever
                            // options come before it.
                            long placementSeed =
                                    DeterministicRandom.derive(
                                            seed,
                                            0x45584143545f4c4fL
                                                    ^ Integer.toUnsignedLong(
                                                    asset.id()
                                                            .hashCode())
                                                    ^ Integer.toUnsignedLong(
                                                    plot.id()
                                                            .hashCode())
                                                    ^ ((long) rotation.ordinal()
                                                    << 8)
                                                    ^ mirrorIndex);
                            BuildingPlacement placement =
                                    new BuildingPlacement(
                                            asset.id(),
                                            plot,
                                            rotation,
                                            mirror,
                                            placementSeed,
                                            resolved
                                                    .occupiedCells());
                            List<RoadNetworkPlan.BlockRect>
                                    accessRectangles =
                                    RoadNetworkPlanner
                                            .accessSurfaceRectangles(
                                                    asset,
                                                    placement,
                                                    candidateGraph,
                                                    profile);
                            Geometry.Bounds optionFootprint =
                                    footprintBounds(
                                            asset, resolved,
                                            rotation, mirror,
                                            accessRectangles);
                            // With road bounds, the envelope test covers road plus footprint;
                            // otherwise it covers the footprint alone.
                            Geometry.Bounds protectedWithRoad =
                                    fixedRoadBounds == null
                                            ? optionFootprint
                                            : enclosing(
                                            fixedRoadBounds,
                                            optionFootprint);
                            if (enforceCurrentCapitalEnvelope
                                    && !withinCapitalRoleDiameter(
                                    protectedWithRoad)) {
                                continue;
                            }
                            int occupiedCellCount =
                                    resolved.occupiedCells()
                                            .size();
                            // Reserves the option's retained estimate using the actual rectangle
                            // and cell counts.
                            optionMemory
                                    .reserveRetainedWithTransient(
                                            exactOptionMemoryBytes(
                                                    accessRectangles
                                                            .size(),
                                                    occupiedCellCount),
                                            safeAdd(
                                                    generationListBytes,
                                                    optionCandidateTransientBytes(
                                                            accessRectangles
                                                                    .size(),
                                                            occupiedCellCount)));
                            result.add(new ExactOption(
                                    asset,
                                    plot,
                                    placement,
                                    resolved.propertyBounds(),
                                    accessRectangles,
                                    optionFootprint,
                                    occupiedCellCount,
                                    resolved.targetOrigin().x(),
                                    resolved.targetOrigin().z()));
                        } catch (BuildingSelector.ExactSearchPerformanceBlocker
                                | BuildingSelector.ExactSearchMemoryBlocker
                                blocker) {
                            // Blockers are rethrown so budget failures end the whole search
                            // instead of being treated as one invalid transform.
                            throw blocker;
                        } catch (IllegalArgumentException
                                | IllegalStateException ignored) {
                            // This plot/rotation is not
                            // geometrically valid for the
                            // asset. It is not searchable
                            // and must not abort selection.
                        }
                    }
                }
            }
            // Charges the final list and its sort before sorting.
            long optionListRetained = safeAdd(
                    128L,
                    alignedArrayBytes(
                            safeMultiply(result.size(), 8L)));
            long sortTransient = safeAdd(
                    256L,
                    alignedArrayBytes(
                            safeMultiply(
                                    safeMultiply(
                                            result.size(), 2L),
                                    8L)));
            optionMemory.reserveRetainedWithTransient(
                    optionListRetained,
                    safeAdd(
                            generationListBytes,
                            sortTransient));
            // Orders options by plot id, then quarter turns, then unmirrored before mirrored;
            // conflict ordinals follow this order.
            result.sort(Comparator.comparing(
                            (ExactOption option) ->
                                    option.plot().id())
                    .thenComparingInt(option ->
                            option.placement()
                                    .rotation()
                                    .quarterTurnsClockwise())
                    .thenComparing(option ->
                            option.placement().mirror()));
            return List.copyOf(result);
        }

        /**
         * Same per-option estimate as a greedy cache entry.
         */
        private static long exactOptionMemoryBytes(
                int accessRectangleCount,
                int occupiedCellCount) {
            if (accessRectangleCount < 0
                    || occupiedCellCount < 0) {
                return Long.MAX_VALUE;
            }
            long bytes = 800L;
            bytes = safeAdd(bytes, safeMultiply(
                    accessRectangleCount, 96L));
            bytes = safeAdd(bytes, safeMultiply(
                    occupiedCellCount, 128L));
            return bytes;
        }

        /**
         * Transient bytes while one option is being built: 2,048 plus 768 per access rectangle and
         * 512 per occupied cell. For example, 1 rectangle and 20 cells give 13,056.
         */
        private static long optionCandidateTransientBytes(
                int accessRectangleCount,
                int occupiedCellCount) {
            if (accessRectangleCount < 0
                    || occupiedCellCount < 0) {
                return Long.MAX_VALUE;
            }
            return safeAdd(
                    2048L,
                    safeAdd(
                            safeMultiply(
                                    accessRectangleCount, 768L),
                            safeMultiply(
                                    occupiedCellCount, 512L)));
        }

        /**
         * Peak during one option's construction: bytes already retained, plus the option's
         * retained and transient estimates.
         */
        private static long exactOptionCandidatePeakBytes(
                long retainedBytes,
                int accessRectangleCount,
                int occupiedCellCount) {
            return safeAdd(
                    retainedBytes,
                    safeAdd(
                            exactOptionMemoryBytes(
                                    accessRectangleCount,
                                    occupiedCellCount),
                            optionCandidateTransientBytes(
                                    accessRectangleCount,
                                    occupiedCellCount)));
        }

        /**
         * Upper bound on occupied grid cells: property width and depth in grid cells, each rounded
         * up and increased by 2. For example, 13 × 9 blocks on a 5-block grid give 5 × 4 = 20
         * cells. The result is clamped to Integer.MAX_VALUE.
         */
        private static int maximumOccupiedCellCount(
                RuntimeBuildingAsset asset,
                RoadModels.RoadProfile profile) {
            int grid = profile.gridCellSize();
            int width =
                    asset.propertyBounds()
                            .dimensions()
                            .width();
            int depth =
                    asset.propertyBounds()
                            .dimensions()
                            .depth();
            long columns = safeAdd(
                    ((long) width + grid - 1L) / grid,
                    2L);
            long rows = safeAdd(
                    ((long) depth + grid - 1L) / grid,
                    2L);
            long cells = safeMultiply(columns, rows);
            return cells > Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : (int) cells;
        }

        /**
         * Fixed construction overhead: 1,024 bytes plus 8-byte slots for three references per
         * asset and three per plot.
         */
        private static long optionConstructionBaseBytes(
                int assetCount, int plotCount) {
            long referenceSlots = safeAdd(
                    safeMultiply(assetCount, 3L),
                    safeMultiply(plotCount, 3L));
            return safeAdd(
                    1024L,
                    alignedArrayBytes(
                            safeMultiply(referenceSlots, 8L)));
        }

        /**
         * One searchable asset with its options. The ordinal range is derived from the first and
         * last option, which is valid only after buildConflictIndex has numbered the options
         * consecutively.
         */
        private static final class AssetOptions {
            private final RuntimeBuildingAsset runtimeAsset;
            private final List<ExactOption> options;
            private final int minimumOrdinal;
            private final int maximumOrdinalExclusive;
            private final int maximumOccupiedCells;
            /**
             * Dense group index set once by assignGroupOrdinals; -1 until then.
             */
            private int groupOrdinal = -1;

            private AssetOptions(
                    RuntimeBuildingAsset asset,
                    List<ExactOption> options) {
                runtimeAsset = asset;
                this.options = options;
                // The stored range stays -1, so the accessors derive it from the options'
                // ordinals.
                minimumOrdinal = -1;
                maximumOrdinalExclusive = -1;
                int maximum = 0;
                for (ExactOption option : options) {
                    maximum = Math.max(
                            maximum,
                            option.occupiedCellCount());
                    // Links each option back to its asset; an option can belong to only one asset.
                    option.assignAsset(this);
                }
                maximumOccupiedCells = maximum;
            }

            private RuntimeBuildingAsset asset() {
                return runtimeAsset;
            }

            private List<ExactOption> options() {
                return options;
            }

            private int minimumOrdinal() {
                return minimumOrdinal < 0
                        ? options.getFirst().ordinal()
                        : minimumOrdinal;
            }

            private int maximumOrdinalExclusive() {
                return maximumOrdinalExclusive < 0
                        ? Math.addExact(
                                options.getLast().ordinal(), 1)
                        : maximumOrdinalExclusive;
            }

            private int maximumOccupiedCells() {
                return maximumOccupiedCells;
            }

            /**
             * Assigned once; a second assignment or a negative value throws.
             */
            private void assignGroupOrdinal(int assigned) {
                if (groupOrdinal >= 0 || assigned < 0) {
                    throw new IllegalStateException(
                            "exact asset group ordinal assigned twice");
                }
                groupOrdinal = assigned;
            }

            private int groupOrdinal() {
                if (groupOrdinal < 0) {
                    throw new IllegalStateException(
                            "exact asset lacks group ordinal");
                }
                return groupOrdinal;
            }
        }

        /**
         * One concrete placement of an asset with precomputed geometry. Its ordinal, asset link
         * and district ordinal are each set once after construction and read through guarded
         * accessors.
         */
        private static final class ExactOption {
            private final Plot plot;
            private final BuildingPlacement placement;
            private final Geometry.Bounds propertyBounds;
            private final List<RoadNetworkPlan.BlockRect> accessRectangles;
            private final Geometry.Bounds protectedBounds;
            private final int occupiedCellCount;
            private final int targetOriginX;
            private final int targetOriginZ;
            private final String districtId;
            private AssetOptions asset;
            /**
             * -1 until buildConflictIndex numbers the option.
             */
            private int ordinal = -1;
            /**
             * -2 until assignDistrictOrdinals runs; after that, -1 means the plot has no district.
             */
            private int districtOrdinal = -2;
            /**
             * Interaction box: the property bounds joined with the access rectangles, widened by 2
             * on every side when the asset has property edge spans. The sweep in
             * buildConflictIndex uses it to find possible neighbours.
             */
            private final int interactionMinimumX;
            private final int interactionMinimumZ;
            private final int interactionMaximumX;
            private final int interactionMaximumZ;

            private ExactOption(
                    RuntimeBuildingAsset asset,
                    Plot plot,
                    BuildingPlacement placement,
                    Geometry.Bounds propertyBounds,
                    List<RoadNetworkPlan.BlockRect>
                            accessRectangles,
                    Geometry.Bounds protectedBounds,
                    int occupiedCellCount,
                    int targetOriginX,
                    int targetOriginZ) {
                this.plot = plot;
                this.placement = placement;
                this.propertyBounds = propertyBounds;
                // Copied so the option holds its own unmodifiable list.
                this.accessRectangles =
                        List.copyOf(accessRectangles);
                this.protectedBounds = protectedBounds;
                this.occupiedCellCount = occupiedCellCount;
                this.targetOriginX = targetOriginX;
                this.targetOriginZ = targetOriginZ;
                districtId = SelectionState.districtId(plot);
                int minimumX = propertyBounds.min().x();
                int minimumZ = propertyBounds.min().z();
                int maximumX = propertyBounds.max().x();
                int maximumZ = propertyBounds.max().z();
                for (RoadNetworkPlan.BlockRect rectangle :
                        accessRectangles) {
                    minimumX = Math.min(
                            minimumX, rectangle.minX());
                    minimumZ = Math.min(
                            minimumZ, rectangle.minZ());
                    maximumX = Math.max(
                            maximumX, rectangle.maxX());
                    maximumZ = Math.max(
                            maximumZ, rectangle.maxZ());
                }
                // For example, property x 10 to 20 with an access rectangle reaching x 22 and edge
                // spans present gives an interaction X range of 8 to 24.
                int hedgeMargin =
                        asset.propertyEdgeSpans().isEmpty()
                                ? 0 : 2;
                interactionMinimumX = Math.subtractExact(
                        minimumX, hedgeMargin);
                interactionMinimumZ = Math.subtractExact(
                        minimumZ, hedgeMargin);
                interactionMaximumX = Math.addExact(
                        maximumX, hedgeMargin);
                interactionMaximumZ = Math.addExact(
                        maximumZ, hedgeMargin);
            }

            private Plot plot() {
                return plot;
            }

            private BuildingPlacement placement() {
                return placement;
            }

            private Geometry.Bounds propertyBounds() {
                return propertyBounds;
            }

            private List<RoadNetworkPlan.BlockRect>
            accessRectangles() {
                return accessRectangles;
            }

            private Geometry.Bounds protectedBounds() {
                return protectedBounds;
            }

            private int occupiedCellCount() {
                return occupiedCellCount;
            }

            private int targetOriginX() {
                return targetOriginX;
            }

            private int targetOriginZ() {
                return targetOriginZ;
            }

            private String districtId() {
                return districtId;
            }

            private int ordinal() {
                if (ordinal < 0) {
                    throw new IllegalStateException(
                            "exact option lacks ordinal");
                }
                return ordinal;
            }

            private AssetOptions asset() {
                if (asset == null) {
                    throw new IllegalStateException(
                            "exact option lacks asset");
                }
                return asset;
            }

            private int interactionMinimumX() {
                return interactionMinimumX;
            }

            private int interactionMinimumZ() {
                return interactionMinimumZ;
            }

            private int interactionMaximumX() {
                return interactionMaximumX;
            }

            private int interactionMaximumZ() {
                return interactionMaximumZ;
            }

            /**
             * Set once by the owning AssetOptions; a null or second assignment throws.
             */
            private void assignAsset(
                    AssetOptions assigned) {
                if (asset != null || assigned == null) {
                    throw new IllegalStateException(
                            "exact option asset assigned twice");
                }
                asset = assigned;
            }

            private void assignOrdinal(int assigned) {
                if (ordinal >= 0 || assigned < 0) {
                    throw new IllegalStateException(
                            "exact option ordinal assigned twice");
                }
                ordinal = assigned;
            }

            private void assignDistrictOrdinal(
                    int assigned) {
                // -2 is the unassigned marker, so -1 is accepted as a real value.
                if (districtOrdinal != -2
                        || assigned < -1) {
                    throw new IllegalStateException(
                            "exact option district assigned twice");
                }
                districtOrdinal = assigned;
            }

            private int districtOrdinal() {
                if (districtOrdinal == -2) {
                    throw new IllegalStateException(
                            "exact option lacks district ordinal");
                }
                return districtOrdinal;
            }
        }

        /**
         * Holds the bitmap, the ordinal lookup and the word count, plus the memory estimate and
         * the largest peak seen while building them.
         */
        private record ConflictIndex(
                long[] conflicts,
                ExactOption[] optionsByOrdinal,
                int wordsPerOption,
                ConflictMemoryEstimate memory,
                long wholeLivePeakBytes) {
        }

        /**
         * retainedBytes stays allocated after construction; stageBytes also counts the temporary
         * sort space.
         */
        private record ConflictMemoryEstimate(
                long retainedBytes, long stageBytes) {
        }

        /**
         * All mutable search state, allocated once per solve. Per-depth slices
         * (geometricallyAvailable rows and the optionScratch and optionScoreScratch blocks) are
         * indexed by selectedCount, so recursion never allocates new arrays.
         */
        private static final class SearchArena {
            private final boolean[] decided;
            private final boolean[] priorityAssets;
            private final ExactOption[] accepted;
            private final int[] selectedAssetIndexes;
            /**
             * One bit per option ordinal; a set bit means the option can still be chosen on the
             * current path.
             */
            private final long[] liveOptions;
            /**
             * Undo trail holding, for each change, a word index and its previous value;
             * restoreDomains replays it.
             */
            private final int[] changedWordIndexes;
            private final long[] changedWordValues;
            private final byte[] geometricallyAvailable;
            private final ExactOption[] optionScratch;
            private final int[] optionScoreScratch;
            private final int[] categoryCounts;
            private final int[] groupCounts;
            /**
             * Placements per district ordinal on the current path, checked against districtCaps.
             */
            private final int[] districtUses;
            private final int[] districtCaps;
            private int requiredPriorityCount;

            private SearchArena(
                    int target,
                    int wordsPerOption,
                    int assetCount,
                    int maximumOptionsPerAsset,
                    int groupCount,
                    int districtCount) {
                decided = new boolean[assetCount];
                priorityAssets =
                        new boolean[assetCount];
                accepted = new ExactOption[target];
                selectedAssetIndexes = new int[target];
                liveOptions = new long[wordsPerOption];
                int trailEntries = Math.toIntExact(
                        searchTrailEntries(
                                target,
                                wordsPerOption,
                                assetCount));
                changedWordIndexes =
                        new int[trailEntries];
                changedWordValues =
                        new long[trailEntries];
                geometricallyAvailable =
                        new byte[Math.multiplyExact(
                                Math.addExact(target, 1),
                                assetCount)];
                optionScratch = new ExactOption[
                        Math.multiplyExact(
                                target, maximumOptionsPerAsset)];
                optionScoreScratch =
                        new int[Math.multiplyExact(
                                target, maximumOptionsPerAsset)];
                categoryCounts = new int[
                        BUILDING_CATEGORY_COUNT];
                groupCounts = new int[groupCount];
                districtUses = new int[districtCount];
                districtCaps = new int[districtCount];
            }
        }

        /**
         * Accounts estimated bytes: reserved is memory that stays allocated, and peak is the
         * largest reserved-plus-transient total checked so far. Each method throws
         * ExactSearchMemoryBlocker, before updating anything, when its total would exceed the
         * maximum.
         */
        private static final class MemoryPreflight {
            private final long maximum;
            private long reserved;
            private long peak;

            private MemoryPreflight(long maximum) {
                this.maximum = maximum;
            }

            private void reserveRetained(long bytes) {
                long required = safeAdd(reserved, bytes);
                requireMemoryPeak(required, maximum);
                reserved = required;
                peak = Math.max(peak, required);
            }

            /**
             * Checks reserved plus a temporary amount without keeping the temporary part.
             */
            private void requireTransient(long transientBytes) {
                long required =
                        safeAdd(reserved, transientBytes);
                requireMemoryPeak(required, maximum);
                peak = Math.max(peak, required);
            }

            private void requireRetainedWithTransient(
                    long retainedBytes, long transientBytes) {
                long required =
                        safeAdd(
                                safeAdd(
                                        reserved,
                                        retainedBytes),
                                transientBytes);
                requireMemoryPeak(required, maximum);
                peak = Math.max(peak, required);
            }

            /**
             * Checks the total including the transient part, then keeps only the retained part.
             */
            private void reserveRetainedWithTransient(
                    long retainedBytes, long transientBytes) {
                requireRetainedWithTransient(
                        retainedBytes, transientBytes);
                reserved = safeAdd(
                        reserved, retainedBytes);
            }

            private long reserved() {
                return reserved;
            }

            private long peak() {
                return peak;
            }
        }

        /**
         * Counts work units across construction and search, including edge-clearance checks that
         * receive this meter. It throws ExactSearchPerformanceBlocker once the count passes the
         * maximum.
         */
        private static final class SearchWorkMeter
                implements PropertyEdgeClearance.WorkMeter {
            private final long maximum;
            private long examined;
            private int maximumDepth;
            private int remainingFeasibleAssets;

            private SearchWorkMeter(long maximum) {
                this.maximum = maximum;
            }

            @Override
            public void examine() {
                examined++;
                if (examined > maximum) {
                    throw new BuildingSelector.ExactSearchPerformanceBlocker(
                            examined,
                            maximum,
                            maximumDepth,
                            remainingFeasibleAssets);
                }
            }

            /**
             * Keeps the deepest depth reached and the available-asset count first seen at that
             * depth, which are reported if the budget runs out.
             */
            private void progress(
                    int depth,
                    int remainingFeasible) {
                if (depth <= maximumDepth) {
                    return;
                }
                maximumDepth = depth;
                remainingFeasibleAssets =
                        remainingFeasible;
            }
        }
    }

    /**
     * Radial band preference used by bestPlotIndex, one value per placement band.
     */
    static enum PackingZone {
        CIVIC_CORE,
        BUSINESS,
        NEIGHBORHOOD,
        PERIMETER,
        WILDERNESS
    }

    /**
     * Maps each catalog placement band one to one onto a PackingZone.
     */
    static PackingZone packingZone(
            RuntimeBuildingAsset asset) {
        return switch (
                asset.catalogPolicy().placementBand()) {
            case CIVIC_CORE -> PackingZone.CIVIC_CORE;
            case BUSINESS -> PackingZone.BUSINESS;
            case NEIGHBORHOOD -> PackingZone.NEIGHBORHOOD;
            case PERIMETER -> PackingZone.PERIMETER;
            case WILDERNESS -> PackingZone.WILDERNESS;
        };
    }

    /**
     * Two plots conflict as anchors when they sit on the same cell. Both the conflict index and
     * optionsConflict use this test.
     */
    static boolean exactAnchorCellsConflictForTest(
            Plot left, Plot right) {
        return left.cell().equals(right.cell());
    }

    /**
     * Test access to the exact-memory ceiling check.
     */
    static void requireExactMemoryPeakForTest(
            long requiredBytes, long maximumBytes) {
        ExactPlacementSearch.requireMemoryPeak(
                requiredBytes, maximumBytes);
    }

    /**
     * Test access to the search arena estimate.
     */
    static long exactSearchArenaMemoryBytesForTest(
            int target,
            int wordsPerOption,
            int assetCount,
            int maximumOptionsPerAsset,
            int groupCount,
            int districtCount) {
        return ExactPlacementSearch.searchArenaMemoryBytes(
                target,
                wordsPerOption,
                assetCount,
                maximumOptionsPerAsset,
                groupCount,
                districtCount);
    }

    /**
     * Test access to the undo trail sizing.
     */
    static long exactSearchTrailEntriesForTest(
            int target,
            int wordsPerOption,
            int assetCount) {
        return ExactPlacementSearch.searchTrailEntries(
                target,
                wordsPerOption,
                assetCount);
    }

    /**
     * Test access to the per-option construction peak.
     */
    static long exactOptionCandidatePeakBytesForTest(
            long retainedBytes,
            int accessRectangleCount,
            int occupiedCellCount) {
        return ExactPlacementSearch
                .exactOptionCandidatePeakBytes(
                        retainedBytes,
                        accessRectangleCount,
                        occupiedCellCount);
    }

    /**
     * Test access to the must-include rule.
     */
    static boolean exactSearchMustIncludeForTest(
            int selectedCount,
            int target,
            int otherGeometricallyAvailable) {
        return ExactPlacementSearch.mustIncludeForTarget(
                selectedCount, target, otherGeometricallyAvailable);
    }

    /**
     * Test access to the ordinal range mask.
     */
    static long exactOptionOrdinalRangeMaskForTest(
            int word,
            int minimumOrdinal,
            int maximumOrdinalExclusive) {
        return ExactPlacementSearch.ordinalRangeMaskForTest(
                word, minimumOrdinal, maximumOrdinalExclusive);
    }

    /**
     * Test access to the live-word update applied after a choice.
     */
    static long exactDomainWordAfterChoiceForTest(
            long previous,
            long conflictWord,
            long chosenAssetBits) {
        return ExactPlacementSearch.domainWordAfterChoice(
                previous, conflictWord, chosenAssetBits);
    }
}
