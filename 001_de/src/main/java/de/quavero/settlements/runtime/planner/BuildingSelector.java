/*
 * Front door for choosing buildings for plots. Each select variant builds a fresh
 * CityBuildingSelectionPolicy, or FrozenLegacyCityBuildingSelectionPolicy, and forwards its
 * arguments. Overloads that take a profile id first build a RoadModels.RoadProfile from the plots'
 * shared square size through compatibilityProfile. SelectionResult holds the placements together
 * with any unmet guarantees. Two unchecked exception types report a search that went over its work
 * or memory limit.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.List;
import java.util.Map;

/**
 * Building selector. The entry points delegate to the city building selection policies.
 */
public final class BuildingSelector {

    /**
     * Without a candidate graph, an empty RoadGraph built from Map.of() stands in.
     */
    public SelectionResult select(List<Plot> plots, List<RuntimeBuildingAsset> assets,
            String roadProfile, SettlementRules rules, long settlementSeed) {
        return select(new RoadGraph(Map.of()), plots, assets, roadProfile,
                rules, settlementSeed);
    }

    public SelectionResult select(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, String roadProfile, SettlementRules rules,
            long settlementSeed) {
        // Throws IllegalArgumentException if the id is blank or the plots are not all squares of
        // one size.
        return select(candidateGraph, plots, assets,
                compatibilityProfile(roadProfile, plots), rules, settlementSeed);
    }

    public SelectionResult select(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed) {
        // A new policy per call means this class carries no state between selections.
        return new CityBuildingSelectionPolicy()
                .select(candidateGraph, plots, assets, roadProfile, rules, settlementSeed);
    }

    /** C3 capital selection from a road profile id. */
    SelectionResult selectExactC3Capital(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, String roadProfile, SettlementRules rules,
            long settlementSeed) {
        return selectExactC3Capital(candidateGraph, plots, assets,
                compatibilityProfile(roadProfile, plots), rules, settlementSeed);
    }

    SelectionResult selectExactC3Capital(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed) {
        // Uses the policy overload with an extra true argument; the profile-id overload above ends
        // up here.
        return new CityBuildingSelectionPolicy()
                .select(candidateGraph, plots, assets, roadProfile, rules, settlementSeed, true);
    }

    SelectionResult selectExactLegacyCity(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed) {
        // Uses the policy overload with the extra arguments true and false.
        return new CityBuildingSelectionPolicy()
                .select(candidateGraph, plots, assets, roadProfile, rules, settlementSeed,
                        true, false);
    }

    /** Delegates to the frozen legacy city selection policy. */
    SelectionResult selectFrozenLegacyCity(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed) {
        return new FrozenLegacyCityBuildingSelectionPolicy()
                .select(candidateGraph, plots, assets, roadProfile, rules, settlementSeed);
    }

    SelectionResult selectExactC3Capital(RoadGraph candidateGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long settlementSeed, long maximumExactSearchWork) {
        // Forwards the caller's maximumExactSearchWork along with the true flag.
        return new CityBuildingSelectionPolicy()
                .select(candidateGraph, plots, assets, roadProfile, rules, settlementSeed,
                        true, maximumExactSearchWork);
    }

    /** Derives a road profile from the common square grid size of the plots. */
    private static RoadModels.RoadProfile compatibilityProfile(String profileId, List<Plot> plots) {
        if (profileId == null || profileId.isBlank()) {
            throw new IllegalArgumentException("road profile id is required");
        }
        // With no plots the grid is 16 and the loop is skipped. Otherwise the first plot's width
        // sets the grid, and every plot must match it in both width and depth.
        int grid = plots.isEmpty() ? 16 : plots.getFirst().widthBlocks();
        for (Plot plot : plots) {
            if (plot.widthBlocks() != grid || plot.depthBlocks() != grid) {
                throw new IllegalArgumentException(
                        "legacy selector plots must use one square grid size");
            }
        }
        // The road takes half the grid, at least 1, and the rest is split with any odd block going
        // right. Grid 16 gives road 8 and sidewalks 4/4 with grid/8 = 2. Grid 5 gives road 2 and
        // sidewalks 1/2. Grid 1 gives road 1 and sidewalks 0/0.
        int roadWidth = Math.max(1, grid / 2);
        int remaining = grid - roadWidth;
        int sidewalkLeft = remaining / 2;
        int sidewalkRight = remaining - sidewalkLeft;
        return new RoadModels.RoadProfile(profileId, grid, roadWidth,
                sidewalkLeft, sidewalkRight, 1, 0, Math.max(1, grid / 8), roadWidth);
    }

    public record SelectionResult(List<BuildingPlacement> placements, List<String> unmetGuarantees) {
        public SelectionResult {
            // List.copyOf makes immutable copies and throws NullPointerException for a null list
            // or null element.
            placements = List.copyOf(placements);
            unmetGuarantees = List.copyOf(unmetGuarantees);
        }

        /**
         * Validity depends only on unmet guarantees; placements may be present either way.
         */
        public boolean valid() {
            return unmetGuarantees.isEmpty();
        }
    }

    /** Stop of the exact search when its work exceeds the given limit. */
    public static final class ExactSearchPerformanceBlocker extends IllegalStateException {
        /**
         * Search counters kept so callers can inspect them as well as read the message.
         */
        private final long examinedWork;
        private final long maximumWork;
        private final int maximumDepth;
        private final int remainingFeasibleAssets;

        /**
         * Reports depth and remaining feasible assets as 0.
         */
        ExactSearchPerformanceBlocker(long examinedWork, long maximumWork) {
            this(examinedWork, maximumWork, 0, 0);
        }

        ExactSearchPerformanceBlocker(long examinedWork, long maximumWork,
                int maximumDepth, int remainingFeasibleAssets) {
            // For example, work 1200 against limit 1000 through the two-argument constructor gives
            // "exact_building_selection_unknown_work_limit:1200/1000;depth=0;remaining_feasible=0".
            super("exact_building_selection_unknown_work_limit:" + examinedWork
                    + "/" + maximumWork + ";depth=" + maximumDepth
                    + ";remaining_feasible=" + remainingFeasibleAssets);
            this.examinedWork = examinedWork;
            this.maximumWork = maximumWork;
            this.maximumDepth = maximumDepth;
            this.remainingFeasibleAssets = remainingFeasibleAssets;
        }

        public long examinedWork() {
            return examinedWork;
        }

        public long maximumWork() {
            return maximumWork;
        }

        public int maximumDepth() {
            return maximumDepth;
        }

        public int remainingFeasibleAssets() {
            return remainingFeasibleAssets;
        }
    }

    /** Stop of the exact search when its memory need exceeds the given limit. */
    public static final class ExactSearchMemoryBlocker extends IllegalStateException {
        /**
         * Byte counts kept for callers, matching the numbers embedded in the message.
         */
        private final long requiredBytes;
        private final long maximumBytes;

        ExactSearchMemoryBlocker(long requiredBytes, long maximumBytes) {
            // For example, 2048 required against 1024 allowed gives
            // "exact_building_selection_unknown_memory_limit:2048/1024".
            super("exact_building_selection_unknown_memory_limit:"
                    + requiredBytes + "/" + maximumBytes);
            this.requiredBytes = requiredBytes;
            this.maximumBytes = maximumBytes;
        }

        public long requiredBytes() {
            return requiredBytes;
        }

        public long maximumBytes() {
            return maximumBytes;
        }
    }

}
