/*
 * Chooses which catalog buildings go on which plots of one settlement, and how each is rotated and
 * mirrored, as a deterministic function of the settlement seed. select filters and id-sorts the
 * catalog, orders the plots, and then runs fixed placement phases against one SelectionState:
 * trader, then for cities the priority assets and category quotas, then residential and commercial
 * minimums, then a round-robin fill. Every placement goes through placeOne, which draws an asset
 * by weight, ranks the remaining plots for that asset's packing zone and draws a compatible
 * transform. Random values are consumed in call order, so reordering phases or draws changes every
 * later result for the same seed.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Compatibility algorithm of the frozen legacy city planner.
 *
 * <p>Its order-dependent weighted draw and quarter-turn rotations are kept as one unit,
 * separate from the adaptive production pipeline.
 */
final class FrozenLegacyCityBuildingSelectionPolicy {
    /**
     * Mixed with the settlement seed to seed the random stream shared by all placements.
     */
    private static final long BUILDING_SALT = 4779807171435646535L;
    /**
     * Salt for the per-cell tie-break hashes in bestPlotIndex; those hashes do not consume the
     * shared random stream.
     */
    private static final long ZONED_PLOT_SALT = 0x5a4f_4e45_4450_4c54L;
    /**
     * Per-asset limit for residential variants whenever overflow is off; every call made from
     * select passes overflow as false.
     */
    private static final int NORMAL_RESIDENTIAL_VARIANT_CAP = 6;
    /**
     * Transform bits are converted back to rotations by indexing this array with bit >>> 1, which
     * relies on the constant at index i having i clockwise quarter turns.
     */
    private static final Geometry.QuarterRotation[] ORDERED_ROTATIONS =
            Geometry.QuarterRotation.values();
    /**
     * Each city priority entry is matched by canonical path, so every spelling listed in its set
     * satisfies that entry.
     */
    private static final List<PriorityAsset> CITY_PRIORITY_ASSETS = List.of(
            new PriorityAsset("diner1", Set.of("diner1")),
            new PriorityAsset("coffee_shop_02", Set.of("coffee_shop_02",
                    "remnant_coffee_shop_02")),
            new PriorityAsset("warehouse1", Set.of("warehouse1", "warehouse_07")),
            new PriorityAsset("cabin_06", Set.of("cabin6", "cabin_06")),
            new PriorityAsset("wilderness_filler_16", Set.of("wilderniss_filler_16",
                    "wilderness_filler_16")));
    /**
     * These path sets override the category-based packing zone for specific assets.
     */
    private static final Set<String> BUSINESS_PATHS = Set.of("diner1", "coffee_shop_02",
            "remnant_coffee_shop_02");
    private static final Set<String> PERIMETER_PATHS = Set.of("warehouse1", "warehouse_07",
            "cabin6", "cabin_06");
    private static final Set<String> WILDERNESS_PATHS = Set.of("wilderniss_filler_16",
            "wilderness_filler_16");
    /**
     * Round-robin order used by fillCategoryFirst; TRADER is absent, so a trader is only placed by
     * the requireTrader step.
     */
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
     * Returns the placements and a list of unmet-requirement strings; it never throws for a
     * shortfall and instead records it in that list.
     */
    BuildingSelector.SelectionResult select(
            RoadGraph candidateGraph,
            List<Plot> plots,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile,
            SettlementRules rules,
            long settlementSeed
    ) {
        // A blank asset road profile matches any profile. Sorting by id fixes option order, which
        // matters because weighted picks by cumulative position.
        List<RuntimeBuildingAsset> catalog = assets.stream()
                .filter(asset -> asset.allowedSettlementSizes().contains(rules.size()))
                .filter(asset -> asset.roadProfile().isBlank()
                        || asset.roadProfile().equals(roadProfile.profileId()))
                .filter(asset -> rules.allowLandmark()
                        || asset.category() != BuildingCategory.LANDMARK)
                .sorted(Comparator.comparing(RuntimeBuildingAsset::id))
                .toList();
        List<Plot> remainingPlots = new ArrayList<>(plots);
        // Orders plots by Manhattan distance of their cell from the origin, then by Chebyshev
        // distance, then by id, giving a stable order that does not depend on the input list.
        remainingPlots.sort(Comparator.comparingInt((Plot plot) ->
                        Math.abs(plot.cell().x()) + Math.abs(plot.cell().z()))
                .thenComparingInt(plot -> Math.max(
                        Math.abs(plot.cell().x()), Math.abs(plot.cell().z())))
                .thenComparing(Plot::id));
        // settlementSeed is also passed raw, for per-cell tie-break hashes that are separate from
        // the random stream.
        SelectionState state = new SelectionState(
                catalog, remainingPlots, candidateGraph,
                new DeterministicRandom(
                        DeterministicRandom.derive(settlementSeed, BUILDING_SALT)),
                settlementSeed, roadProfile, rules);
        List<String> unmet = new ArrayList<>();
        // Computed before any placement, while remainingPlots still has every plot. Cities aim for
        // their minimum and other sizes for their maximum, both capped by plot count; for example,
        // a city with minimum 40 and 30 plots targets 30.
        int targetBuildings = rules.size() == SettlementSize.CITY
                ? Math.min(rules.minimumBuildings(), remainingPlots.size())
                : Math.min(rules.maximumBuildings(), remainingPlots.size());

        // The trader is tried first so it gets the first plot choice.
        if (rules.requireTrader()
                && !state.placeOne(asset -> asset.category() == BuildingCategory.TRADER, false)) {
            unmet.add("trader");
        }
        if (rules.size() == SettlementSize.CITY) {
            // A priority entry with no match in the filtered catalog is skipped silently.
            // Otherwise, failing to place it is recorded as unmet. These placements are not
            // bounded by targetBuildings.
            for (PriorityAsset priority : CITY_PRIORITY_ASSETS) {
                if (catalog.stream().anyMatch(priority::matches)
                        && !state.placeOne(priority::matches, false)) {
                    unmet.add("priority_asset:" + priority.name());
                }
            }
            // Each quota counts every earlier placement in its category, including priority
            // assets, so a quota already met adds nothing.
            state.placeCategoryTo(BuildingCategory.LANDMARK, 1, targetBuildings);
            state.placeCategoryTo(BuildingCategory.WAREHOUSE, 2, targetBuildings);
            state.placeCategoryTo(BuildingCategory.COMMERCIAL, 5, targetBuildings);
            state.placeResidentialTo(16, targetBuildings, false);
        }

        // Earlier phases count toward these minimums; a shortfall is recorded as, for example,
        // "residential:3/5".
        state.placeMinimum("residential", rules.minimumResidential(),
                asset -> isResidential(asset.category()), false, unmet, targetBuildings);
        state.placeMinimum("commercial", rules.minimumCommercial(),
                asset -> asset.category() == BuildingCategory.COMMERCIAL, false,
                unmet, targetBuildings);
        // Tops up toward targetBuildings one category at a time.
        state.fillCategoryFirst(targetBuildings, false);
        // For non-city sizes the target is the maximum, so a shortfall here means plots or
        // compatible assets ran out, reported for example as "minimum_buildings:12/20".
        if (state.placements.size() < rules.minimumBuildings()) {
            unmet.add("minimum_buildings:" + state.placements.size()
                    + "/" + rules.minimumBuildings());
        }
        return new BuildingSelector.SelectionResult(state.placements, unmet);
    }

    private static boolean isResidential(BuildingCategory category) {
        return category == BuildingCategory.RESIDENTIAL_SMALL
                || category == BuildingCategory.RESIDENTIAL_LARGE;
    }

    /**
     * Per-category placement limit; maximumBuildings acts as no separate category limit.
     */
    private static int categoryCap(BuildingCategory category, SettlementRules rules) {
        return switch (category) {
            case TRADER -> 1;
            case LANDMARK -> rules.allowLandmark() ? 1 : 0;
            case WAREHOUSE -> 2;
            case COMMERCIAL -> rules.size() == SettlementSize.CITY ? 5 : rules.maximumBuildings();
            default -> rules.maximumBuildings();
        };
    }

    /**
     * Per-cityGroup placement limit; groups not listed are limited only by maximumBuildings.
     */
    private static int groupCap(String group, SettlementRules rules) {
        return switch (group) {
            case "trader", "gas_station", "landmark", "cemetery" -> 1;
            case "warehouse" -> 2;
            case "diner" -> 4;
            default -> rules.maximumBuildings();
        };
    }

    /**
     * Walks the options subtracting weights from a roll below their sum. With weights 3, 1, 2 and
     * a roll of 4, the steps give 1, then 0, then -2, so the third option is chosen. Math.addExact
     * throws ArithmeticException if the weight sum overflows an int.
     */
    private static RuntimeBuildingAsset weighted(
            List<RuntimeBuildingAsset> options,
            DeterministicRandom random
    ) {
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
     * Builds an 8-bit mask with bit quarterTurns*2 + mirrorIndex for each transform that the asset
     * and its connector allow, that points the connector at the plot frontage, that has enough
     * frontage width, and that fits the footprint. For example, one quarter turn mirrored sets bit
     * 3. A result of 0 means the asset cannot use this plot.
     */
    private static int compatibleTransformMask(RuntimeBuildingAsset asset, Plot plot) {
        int result = 0;
        BuildingRoadConnector connector = asset.roadConnector();
        for (Geometry.QuarterRotation rotation : ORDERED_ROTATIONS) {
            if (!asset.allowedRotations().contains(rotation) || !connector.allows(rotation)) {
                continue;
            }
            int mirrorVariants = asset.allowMirror() ? 2 : 1;
            for (int mirrorIndex = 0; mirrorIndex < mirrorVariants; mirrorIndex++) {
                boolean mirror = mirrorIndex == 1;
                CardinalDirection side = transformedSide(
                        connector.localSide(), rotation, mirror);
                if (side == plot.frontage()
                        && hasRequiredFrontageWidth(side, connector.requiredLotWidth(), plot)
                        && fits(asset, plot, rotation)) {
                    result |= 1 << (rotation.quarterTurnsClockwise() * 2 + mirrorIndex);
                }
            }
        }
        return result;
    }

    /**
     * Returns the index of the choice-th set bit, counting from zero and the lowest bit. Because
     * of the && short-circuit, choice is decremented only on set bits. For mask 0b100101 and
     * choice 1, this returns bit 2.
     */
    private static int selectedTransformBit(int mask, int choice) {
        for (int bit = 0; bit < 8; bit++) {
            if ((mask & (1 << bit)) != 0 && choice-- == 0) {
                return bit;
            }
        }
        throw new AssertionError("transform choice exceeds compatibility mask");
    }

    private static boolean fits(
            RuntimeBuildingAsset asset,
            Plot plot,
            Geometry.QuarterRotation rotation
    ) {
        // Odd quarter turns swap the footprint axes; a 5-wide, 3-deep asset at one turn needs a
        // plot at least 3 wide and 5 deep.
        boolean swap = (rotation.quarterTurnsClockwise() & 1) != 0;
        int width = swap ? asset.depthBlocks() : asset.widthBlocks();
        int depth = swap ? asset.widthBlocks() : asset.depthBlocks();
        return width <= plot.widthBlocks() && depth <= plot.depthBlocks();
    }

    /**
     * Mirroring swaps east and west and leaves north and south unchanged, before rotating.
     * Rotation adds quarter turns to the ordinal and wraps with & 0b11, so an ordinal of 3 turned
     * once becomes 0.
     */
    private static CardinalDirection transformedSide(
            CardinalDirection local,
            Geometry.QuarterRotation rotation,
            boolean mirror
    ) {
        int direction = local.ordinal();
        if (mirror) {
            if (direction == CardinalDirection.EAST.ordinal()) {
                direction = CardinalDirection.WEST.ordinal();
            } else if (direction == CardinalDirection.WEST.ordinal()) {
                direction = CardinalDirection.EAST.ordinal();
            }
        }
        return CardinalDirection.values()[
                (direction + rotation.quarterTurnsClockwise()) & 0b11];
    }

    /**
     * A non-positive required width disables this check. North or south frontage is measured
     * against plot width, and east or west frontage against plot depth.
     */
    private static boolean hasRequiredFrontageWidth(
            CardinalDirection side,
            int requiredLotWidth,
            Plot plot
    ) {
        if (requiredLotWidth <= 0) {
            return true;
        }
        int available = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? plot.widthBlocks()
                : plot.depthBlocks();
        return requiredLotWidth <= available;
    }

    /**
     * Explicit path sets take precedence over category. The switch has no default, so adding a
     * BuildingCategory constant stops it compiling until a zone is assigned.
     */
    private static PackingZone packingZone(RuntimeBuildingAsset asset) {
        String path = canonicalPath(asset.id());
        if (BUSINESS_PATHS.contains(path)) {
            return PackingZone.BUSINESS;
        }
        if (PERIMETER_PATHS.contains(path)) {
            return PackingZone.PERIMETER;
        }
        if (WILDERNESS_PATHS.contains(path)) {
            return PackingZone.WILDERNESS;
        }
        return switch (asset.category()) {
            case TRADER -> PackingZone.CIVIC_CORE;
            case LANDMARK, WAREHOUSE, INDUSTRIAL, MILITARY, FARM -> PackingZone.PERIMETER;
            case COMMERCIAL, MEDICAL -> PackingZone.BUSINESS;
            case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> PackingZone.NEIGHBORHOOD;
        };
    }

    private static String canonicalPath(String id) {
        // A null id becomes an empty path. Only the text after the first colon is kept, so "
        // Mod:Diner1 " becomes "diner1".
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(':');
        return separator < 0 ? normalized : normalized.substring(separator + 1);
    }

    /**
     * Selects the radius band and the road-degree preference that bestPlotIndex applies to an
     * asset.
     */
    private enum PackingZone {
        CIVIC_CORE,
        BUSINESS,
        NEIGHBORHOOD,
        PERIMETER,
        WILDERNESS
    }

    private record PriorityAsset(String name, Set<String> paths) {
        private PriorityAsset {
            // Set.copyOf makes the path set immutable and rejects null elements.
            paths = Set.copyOf(paths);
        }

        private boolean matches(RuntimeBuildingAsset asset) {
            return paths.contains(canonicalPath(asset.id()));
        }
    }

    /**
     * Mutable state shared by every phase of one select call; it is not reused across calls.
     */
    private static final class SelectionState {
        private final List<RuntimeBuildingAsset> catalog;
        /**
         * This is the same list object as select's remainingPlots, and placeOne removes each used
         * plot from it.
         */
        private final List<Plot> plots;
        /**
         * Immutable snapshot taken before any removal, so the bounds and radius below stay fixed
         * while plots are used.
         */
        private final List<Plot> allPlots;
        private final RoadGraph candidateGraph;
        private final DeterministicRandom random;
        private final long settlementSeed;
        private final RoadModels.RoadProfile roadProfile;
        private final SettlementRules rules;
        /**
         * Bounding box of all plot cells, used by radialDistance to measure from its centre.
         */
        private final int minimumPlotX;
        private final int maximumPlotX;
        private final int minimumPlotZ;
        private final int maximumPlotZ;
        private final int maximumPlotRadius;
        /**
         * Placement order matters: the last entry blocks an immediate repeat, and count and
         * nearestSameGroupDistance scan all entries.
         */
        private final List<BuildingPlacement> placements = new ArrayList<>();
        private final Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        /**
         * Counters checked by withinCaps; placeOne increments all three on each placement.
         */
        private final Map<String, Integer> assetUses = new HashMap<>();
        private final Map<String, Integer> groupUses = new HashMap<>();
        private final Map<BuildingCategory, Integer> categoryUses =
                new EnumMap<>(BuildingCategory.class);
        private final Map<String, PackingZone> packingZones = new HashMap<>();

        private SelectionState(
                List<RuntimeBuildingAsset> catalog,
                List<Plot> plots,
                RoadGraph candidateGraph,
                DeterministicRandom random,
                long settlementSeed,
                RoadModels.RoadProfile roadProfile,
                SettlementRules rules
        ) {
            this.catalog = catalog;
            this.plots = plots;
            this.allPlots = List.copyOf(plots);
            this.candidateGraph = candidateGraph;
            this.random = random;
            this.settlementSeed = settlementSeed;
            this.roadProfile = roadProfile;
            this.rules = rules;
            // Starts from opposite extremes so the first plot sets every bound; an empty plot list
            // falls back to zeros.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (Plot plot : allPlots) {
                minX = Math.min(minX, plot.cell().x());
                maxX = Math.max(maxX, plot.cell().x());
                minZ = Math.min(minZ, plot.cell().z());
                maxZ = Math.max(maxZ, plot.cell().z());
            }
            this.minimumPlotX = allPlots.isEmpty() ? 0 : minX;
            this.maximumPlotX = allPlots.isEmpty() ? 0 : maxX;
            this.minimumPlotZ = allPlots.isEmpty() ? 0 : minZ;
            this.maximumPlotZ = allPlots.isEmpty() ? 0 : maxZ;
            // Must follow the bound assignments, since radialDistance reads those fields.
            int maxRadius = 0;
            for (Plot plot : allPlots) {
                maxRadius = Math.max(maxRadius, radialDistance(plot));
            }
            this.maximumPlotRadius = maxRadius;
            for (RuntimeBuildingAsset asset : catalog) {
                // Asset ids must be unique, because counters and zones are keyed by id.
                if (assetsById.put(asset.id(), asset) != null) {
                    throw new IllegalArgumentException(
                            "duplicate frozen legacy planner asset " + asset.id());
                }
                packingZones.put(asset.id(), packingZone(asset));
            }
        }

        private void placeCategoryTo(
                BuildingCategory category,
                int target,
                int placementTarget
        ) {
            // Stops when the overall target is reached, when the category reaches target, or when
            // placeOne finds no usable asset or plot.
            while (placements.size() < placementTarget
                    && categoryUses.getOrDefault(category, 0) < target
                    && placeOne(asset -> asset.category() == category, false)) {
                // Continue until this catalog maximum, a target, or plot exhaustion stops us.
            }
        }

        private void placeResidentialTo(
                int target,
                int placementTarget,
                boolean overflow
        ) {
            while (placements.size() < placementTarget
                    && residentialCount() < target
                    && placeOne(
                    asset -> isResidential(asset.category()), overflow)) {
                // See placeCategoryTo.
            }
        }

        private void placeMinimum(
                String name,
                int minimum,
                Predicate<RuntimeBuildingAsset> predicate,
                boolean overflow,
                List<String> unmet,
                int placementTarget
        ) {
            // Starts from placements already made, so the loop adds only the missing amount.
            int current = count(predicate);
            while (placements.size() < placementTarget
                    && current < minimum && placeOne(predicate, overflow)) {
                current++;
            }
            if (current < minimum) {
                unmet.add(name + ":" + current + "/" + minimum);
            }
        }

        /**
         * placeOne adds only catalog assets, so each placement's lookup is expected to succeed.
         */
        private int count(Predicate<RuntimeBuildingAsset> predicate) {
            int result = 0;
            for (BuildingPlacement placement : placements) {
                RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
                if (asset == null) {
                    throw new IllegalStateException(
                            "selected building is absent from frozen catalog "
                                    + placement.buildingAssetId());
                }
                if (predicate.test(asset)) {
                    result++;
                }
            }
            return result;
        }

        private int residentialCount() {
            return categoryUses.getOrDefault(BuildingCategory.RESIDENTIAL_SMALL, 0)
                    + categoryUses.getOrDefault(BuildingCategory.RESIDENTIAL_LARGE, 0);
        }

        private void fillCategoryFirst(int target, boolean overflow) {
            boolean progressed;
            // Each pass tries one placement per category in LOGICAL_FILL_ORDER. Passes repeat
            // until the target is reached or a full pass places nothing.
            do {
                progressed = false;
                for (BuildingCategory category : LOGICAL_FILL_ORDER) {
                    if (placements.size() >= target) {
                        return;
                    }
                    if (placeOne(asset -> asset.category() == category,
                            overflow && isResidential(category))) {
                        progressed = true;
                    }
                }
            } while (progressed && placements.size() < target);
        }

        private boolean placeOne(
                Predicate<RuntimeBuildingAsset> predicate,
                boolean residentialOverflow
        ) {
            // With no plots left, nothing can be placed, and the caller's loop ends.
            if (plots.isEmpty()) {
                return false;
            }
            String previousId = placements.isEmpty() ? "" : placements.getLast().buildingAssetId();
            List<RuntimeBuildingAsset> compatible = new ArrayList<>();
            // Candidates keep catalog id order, which weighted relies on for stable results.
            for (RuntimeBuildingAsset asset : catalog) {
                if (predicate.test(asset)
                        && withinCaps(asset, residentialOverflow)
                        && fitsAnyRemainingPlot(asset)) {
                    compatible.add(asset);
                }
            }
            if (compatible.isEmpty()) {
                return false;
            }
            List<RuntimeBuildingAsset> withoutImmediateRepeat = compatible.stream()
                    .filter(option -> !option.id().equals(previousId))
                    .toList();
            // The previous placement's asset is excluded only when some other candidate remains,
            // so a single candidate can still repeat.
            if (!withoutImmediateRepeat.isEmpty()) {
                compatible = withoutImmediateRepeat;
            }
            // Each placement consumes three draws in a fixed order: the asset roll, the transform
            // choice, and the placement seed.
            RuntimeBuildingAsset selected = weighted(compatible, random);
            // bestPlotIndex finds a plot, since the fitsAnyRemainingPlot filter ensured the chosen
            // asset fits at least one.
            int plotIndex = bestPlotIndex(selected);
            Plot plot = plots.get(plotIndex);
            // The mask is nonzero, because bestPlotIndex skips plots with an empty mask, so
            // bitCount is at least 1.
            int transformMask = compatibleTransformMask(selected, plot);
            int transformBit = selectedTransformBit(
                    transformMask, random.nextInt(Integer.bitCount(transformMask)));
            // The high bits of the transform bit give the rotation index and the low bit gives the
            // mirror flag.
            Geometry.QuarterRotation rotation = ORDERED_ROTATIONS[transformBit >>> 1];
            boolean mirror = (transformBit & 1) != 0;
            long placementSeed = random.nextLong();
            BuildingLotOccupancy.Resolved resolved = BuildingLotOccupancy.resolve(
                    selected, plot, rotation, mirror, candidateGraph, roadProfile);
            placements.add(new BuildingPlacement(
                    selected.id(), plot, rotation, mirror,
                    placementSeed, resolved.occupiedCells()));
            assetUses.merge(selected.id(), 1, Integer::sum);
            groupUses.merge(selected.cityGroup(), 1, Integer::sum);
            categoryUses.merge(selected.category(), 1, Integer::sum);
            // Removing the plot after recording it keeps any plot from being used twice.
            plots.remove(plotIndex);
            return true;
        }

        private int bestPlotIndex(RuntimeBuildingAsset asset) {
            int bestIndex = -1;
            int bestZoneViolation = 0;
            int bestSameGroupDistance = 0;
            int bestZonePreference = 0;
            int bestRoadPreference = 0;
            long bestTieBreak = 0L;
            String bestPlotId = null;
            PackingZone zone = packingZones.get(asset.id());
            int maximumRadius = maximumPlotRadius;
            // Band limits are in radialDistance's doubled units. For maximumRadius 10, they give
            // coreLimit 6, perimeterStart 7, wildernessStart 8, neighborhood band 3 to 8, and
            // neighborhoodTarget 6.
            int coreLimit = (maximumRadius * 3 + 4) / 5;
            int perimeterStart = (maximumRadius * 2 + 2) / 3;
            int wildernessStart = (maximumRadius * 4 + 4) / 5;
            int neighborhoodStart = maximumRadius / 3;
            int neighborhoodEnd = (maximumRadius * 4 + 4) / 5;
            int neighborhoodTarget = maximumRadius * 3 / 5;
            for (int index = 0; index < plots.size(); index++) {
                Plot candidate = plots.get(index);
                if (compatibleTransformMask(asset, candidate) == 0) {
                    continue;
                }
                int radius = radialDistance(candidate);
                // Distance outside the zone's band. For example, a business asset at radius 9 with
                // coreLimit 6 violates by 3.
                int zoneViolation = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> Math.max(0, radius - coreLimit);
                    case PERIMETER -> Math.max(0, perimeterStart - radius);
                    case WILDERNESS -> Math.max(0, wildernessStart - radius);
                    case NEIGHBORHOOD -> radius < neighborhoodStart
                            ? neighborhoodStart - radius
                            : Math.max(0, radius - neighborhoodEnd);
                };
                // Within the band, core zones prefer the centre, outer zones prefer the edge, and
                // neighborhoods prefer the target radius.
                int zonePreference = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> radius;
                    case PERIMETER, WILDERNESS -> -radius;
                    case NEIGHBORHOOD -> Math.abs(radius - neighborhoodTarget);
                };
                // Degree of the road cell in front of the plot's frontage; a cell absent from the
                // graph counts as degree 0.
                int roadDegree = candidateGraph.connections().getOrDefault(
                        candidate.cell().offset(candidate.frontage()), Set.of()).size();
                int roadPreference = switch (zone) {
                    case CIVIC_CORE, BUSINESS -> -roadDegree;
                    case PERIMETER, WILDERNESS -> roadDegree;
                    case NEIGHBORHOOD -> Math.abs(2 - roadDegree);
                };
                // Negated, so plots farther from placed assets of the same cityGroup rank better.
                int sameGroupDistance = -nearestSameGroupDistance(asset, candidate);
                // Seed-derived hash of cell, asset id and frontage that breaks ties without
                // consuming the random stream.
                long tieBreak = DeterministicRandom.forCell(
                        settlementSeed, candidate.cell(),
                        ZONED_PLOT_SALT
                                ^ Integer.toUnsignedLong(asset.id().hashCode())
                                ^ candidate.frontage().ordinal());
                if (bestIndex < 0 || compareRank(
                        zoneViolation, sameGroupDistance, zonePreference, roadPreference,
                        tieBreak, candidate.id(),
                        bestZoneViolation, bestSameGroupDistance, bestZonePreference,
                        bestRoadPreference, bestTieBreak, bestPlotId) < 0) {
                    bestIndex = index;
                    bestZoneViolation = zoneViolation;
                    bestSameGroupDistance = sameGroupDistance;
                    bestZonePreference = zonePreference;
                    bestRoadPreference = roadPreference;
                    bestTieBreak = tieBreak;
                    bestPlotId = candidate.id();
                }
            }
            // Reached only when no remaining plot accepts the asset, which placeOne's filter
            // excludes on its path.
            if (bestIndex < 0) {
                throw new IllegalStateException(
                        "no compatible frozen legacy plot remained for " + asset.id());
            }
            return bestIndex;
        }

        /**
         * Lexicographic comparison where a lower value ranks better, ending in an unsigned hash
         * comparison and then plot id.
         */
        private static int compareRank(
                int zoneViolation,
                int sameGroupDistance,
                int zonePreference,
                int roadPreference,
                long tieBreak,
                String plotId,
                int otherZoneViolation,
                int otherSameGroupDistance,
                int otherZonePreference,
                int otherRoadPreference,
                long otherTieBreak,
                String otherPlotId
        ) {
            int compared = Integer.compare(zoneViolation, otherZoneViolation);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(sameGroupDistance, otherSameGroupDistance);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(zonePreference, otherZonePreference);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(roadPreference, otherRoadPreference);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compareUnsigned(tieBreak, otherTieBreak);
            return compared != 0 ? compared : plotId.compareTo(otherPlotId);
        }

        private boolean fitsAnyRemainingPlot(RuntimeBuildingAsset asset) {
            for (Plot plot : plots) {
                if (compatibleTransformMask(asset, plot) != 0) {
                    return true;
                }
            }
            return false;
        }

        private int radialDistance(Plot plot) {
            // Doubled Manhattan distance from the bounding-box centre, which keeps half-cell
            // centres integral. For bounds x 0 to 4 and z 0 to 2, cell (4,1) gives 4 + 0 = 4.
            return Math.abs(plot.cell().x() * 2 - minimumPlotX - maximumPlotX)
                    + Math.abs(plot.cell().z() * 2 - minimumPlotZ - maximumPlotZ);
        }

        /**
         * Plain Manhattan cell distance to the nearest placement in the same cityGroup; with none,
         * maximumPlotRadius + 1 is used.
         */
        private int nearestSameGroupDistance(RuntimeBuildingAsset asset, Plot plot) {
            int nearest = Integer.MAX_VALUE;
            for (BuildingPlacement placement : placements) {
                RuntimeBuildingAsset placed = assetsById.get(placement.buildingAssetId());
                if (placed != null && placed.cityGroup().equals(asset.cityGroup())) {
                    nearest = Math.min(nearest,
                            Math.abs(plot.cell().x() - placement.plot().cell().x())
                                    + Math.abs(plot.cell().z() - placement.plot().cell().z()));
                }
            }
            return nearest == Integer.MAX_VALUE ? maximumPlotRadius + 1 : nearest;
        }

        private boolean withinCaps(
                RuntimeBuildingAsset asset,
                boolean residentialOverflow
        ) {
            // All three caps must hold. For example, a residential asset authored with cap 10 is
            // limited to 6 unless overflow is on, in which case 10 applies.
            int authoredCap = asset.maxPerSettlement();
            int normalCap = isResidential(asset.category())
                    ? Math.min(authoredCap, NORMAL_RESIDENTIAL_VARIANT_CAP)
                    : authoredCap;
            int effectiveCap = residentialOverflow && isResidential(asset.category())
                    ? authoredCap
                    : normalCap;
            return assetUses.getOrDefault(asset.id(), 0) < effectiveCap
                    && categoryUses.getOrDefault(asset.category(), 0)
                    < categoryCap(asset.category(), rules)
                    && groupUses.getOrDefault(asset.cityGroup(), 0)
                    < groupCap(asset.cityGroup(), rules);
        }
    }
}
