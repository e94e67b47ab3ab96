/*
 * Holds the validated settlement worldgen settings used at runtime: village mode, active frequency
 * preset, road profile, placement spacing, per-preset frequency rules, per-size rules, and site,
 * terrain, biome and feature-compatibility rules. The canonical constructor replaces nulls with
 * defaults, takes immutable copies of the lists with List.copyOf, and rejects invalid
 * combinations. Each nested record checks its own fields in its compact constructor, so any
 * instance that exists has passed every check. The shorter constructors supply defaults for the
 * trailing parts and delegate. activeFrequency and settlementRules look entries up by preset and
 * size, and fallback builds a complete default configuration.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.SettlementConfiguration;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.SettlementRules;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Runtime view of the settlement worldgen configuration. */
public record RuntimeWorldgenConfiguration(
        SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
        SettlementConfiguration.FrequencyPreset activePreset,
        String roadProfile,
        int basePlacementSpacingChunks,
        List<FrequencyRule> frequencies,
        List<SettlementConfiguration.SizeRules> sizeRules,
        SiteRules siteRules, TerrainRules terrainRules, BiomeRules biomeRules,
        List<WorldgenFeatureCompatibilityRule> worldgenFeatureCompatibilityRules) {
    /**
     * Placement frequency for one preset, with spacing and separation in chunks and relative
     * weights for the three settlement sizes.
     */
    public record FrequencyRule(
            SettlementConfiguration.FrequencyPreset preset,
            int spacingChunks,
            int separationChunks,
            long settlementSalt,
            int outpostWeight,
            int townWeight,
            int cityWeight,
            int minimumDistanceBetweenCities) {
        public FrequencyRule {
            // Separation must be at least 1 and strictly below spacing, so 32/8 passes and 8/8
            // fails. Weights may be zero individually but not all together: 3,1,0 passes, as in
            // the SPARSE fallback, while 0,0,0 throws.
            if (preset == null || spacingChunks < 2 || separationChunks < 1
                    || separationChunks >= spacingChunks
                    || outpostWeight < 0 || townWeight < 0 || cityWeight < 0
                    || outpostWeight + townWeight + cityWeight <= 0
                    || minimumDistanceBetweenCities < 0) {
                throw new IllegalArgumentException("invalid frequency rule");
            }
        }
    }

    public record SiteRules(int maximumHeightDifference, double maximumWaterFraction,
                            boolean rejectLava) {
        public SiteRules {
            // Double.isFinite rejects NaN and infinities first, because a NaN fraction would fail
            // both range comparisons and slip through them.
            if (maximumHeightDifference < 0 || !Double.isFinite(maximumWaterFraction)
                    || maximumWaterFraction < 0.0D || maximumWaterFraction > 1.0D) {
                throw new IllegalArgumentException("invalid site rules");
            }
        }
    }

    /** Explicit allow/deny biome policy for settlement sites. */
    public record BiomeRules(List<String> allowBiomeIds, List<String> denyBiomeIds, String fallbackBiomeId,
                             int safetyMarginBlocks, int quartSampleStepBlocks) {
        /**
         * Ids are normalized before any check, so the overlap and fallback tests compare trimmed,
         * lower-cased, sorted and de-duplicated values: " Minecraft:Plains " becomes
         * "minecraft:plains".
         */
        public BiomeRules {
            allowBiomeIds = normalizedBiomeIds(allowBiomeIds);
            denyBiomeIds = normalizedBiomeIds(denyBiomeIds);
            // A null or blank fallback becomes plains, which then must appear in the allow list;
            // an allow list without plains and no fallback therefore throws.
            fallbackBiomeId = normalizeBiomeId(fallbackBiomeId == null || fallbackBiomeId.isBlank()
                    ? "minecraft:plains" : fallbackBiomeId);
            // The sample step is fixed at exactly 4 blocks, and the margin must fall between 4 and
            // 32 inclusive.
            if (safetyMarginBlocks < 4 || safetyMarginBlocks > 32
                    || quartSampleStepBlocks != 4) {
                throw new IllegalArgumentException(
                        "biome policy requires a 4-block quart scan and 4-32 block margin");
            }
            // Because both lists are already normalized, ids that differ only in case or
            // surrounding spaces are still detected as overlapping.
            if (allowBiomeIds.stream().anyMatch(denyBiomeIds::contains)) {
                throw new IllegalArgumentException(
                        "a biome cannot be both explicitly allowed and denied");
            }
            // A null allow list normalizes to an empty list, which can never contain the fallback,
            // so it is always rejected here.
            if (!allowBiomeIds.contains(fallbackBiomeId)
                    || denyBiomeIds.contains(fallbackBiomeId)) {
                throw new IllegalArgumentException(
                        "fallback biome must be explicitly allowed and not denied");
            }
        }

        /**
         * Plains is both the fallback and in the allow list, and neither swamp id is allowed, so
         * these defaults pass every check above.
         */
        public static BiomeRules defaults() {
            return new BiomeRules(List.of("minecraft:plains", "minecraft:sunflower_plains",
                    "minecraft:savanna", "minecraft:desert", "minecraft:snowy_plains"),
                    List.of("minecraft:swamp", "minecraft:mangrove_swamp"),
                    "minecraft:plains", 16, 4);
        }

        private static List<String> normalizedBiomeIds(List<String> values) {
            if (values == null) {
                return List.of();
            }
            // Sorting and removing duplicates means two policies built from the same ids in a
            // different order are equal as records.
            return values.stream().map(BiomeRules::normalizeBiomeId).distinct().sorted().toList();
        }

        private static String normalizeBiomeId(String value) {
            // A null value becomes the empty string, which fails the namespace:path pattern, so
            // null ids throw rather than pass through.
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("invalid biome id " + value);
            }
            return normalized;
        }
    }

    /**
     * Only one constant exists, so every compatibility rule carries REJECT_DTC_TERRAIN_PLAN.
     */
    public enum InvalidWorldgenSiteBehavior { REJECT_DTC_TERRAIN_PLAN }

    /**
     * Describes one worldgen feature whose sites the settlement terrain plan must respect,
     * identified by a unique normalized feature id.
     */
    public record WorldgenFeatureCompatibilityRule(String featureId,
                                                   String responsibleNamespace,
                                                   List<String> allowedBiomeTags,
                                                   List<String> protectedBiomeIds,
                                                   String requiredFluidId,
                                                   String requiredSubstrate,
                                                   int minimumAdjacentWaterBlocks,
                                                   InvalidWorldgenSiteBehavior invalidSiteBehavior,
                                                   boolean worldgenOnly,
                                                   boolean preservePlayerPlaced,
                                                   boolean preserveIntentionalPoi) {
        public WorldgenFeatureCompatibilityRule {
            featureId = normalizeResourceId(featureId, "feature id");
            // The namespace is a bare token with no colon, unlike the other ids, which must have
            // the namespace:path form.
            responsibleNamespace = responsibleNamespace == null ? ""
                    : responsibleNamespace.trim().toLowerCase(Locale.ROOT);
            if (!responsibleNamespace.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("invalid responsible namespace "
                        + responsibleNamespace);
            }
            allowedBiomeTags = normalizeResourceIds(allowedBiomeTags, "allowed biome tag");
            protectedBiomeIds = normalizeResourceIds(protectedBiomeIds,
                    "protected biome id");
            requiredFluidId = normalizeResourceId(requiredFluidId, "required fluid id");
            requiredSubstrate = normalizeResourceId(requiredSubstrate, "required substrate");
            // Beyond the ranges, all three flags must be true, so any constructed rule has
            // worldgenOnly, preservePlayerPlaced and preserveIntentionalPoi set; the protected
            // biome list also must not be empty, and adjacent water must be 0 to 6 blocks.
            if (protectedBiomeIds.isEmpty() || minimumAdjacentWaterBlocks < 0
                    || minimumAdjacentWaterBlocks > 6 || invalidSiteBehavior == null
                    || !worldgenOnly || !preservePlayerPlaced
                    || !preserveIntentionalPoi) {
                throw new IllegalArgumentException(
                        "unsafe worldgen feature compatibility rule for " + featureId);
            }
        }
    }

    /**
     * Shared by the feature rule; null yields an empty list, and sorting plus de-duplication make
     * the result independent of input order.
     */
    private static List<String> normalizeResourceIds(List<String> values, String label) {
        if (values == null) {
            return List.of();
        }
        return values.stream()
                .map(value -> normalizeResourceId(value, label))
                .distinct()
                .sorted()
                .toList();
    }

    private static String normalizeResourceId(String value, String label) {
        // Same pattern as the biome id check, but the label names the offending field in the
        // exception message.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid " + label + " " + value);
        }
        return normalized;
    }

    /**
     * Terrain shaping limits for city placement. All block quantities are integers.
     */
    public record TerrainRules(int maximumCutOrFill, int maximumCityHeightDifference,
                               int blendWidthBlocks, int lotSizeBlocks,
                               int roadRiseRunBlocks, int siteSearchRadiusBlocks,
                               int coarseCandidateCount, int exactCandidateCount,
                               int tradeRouteMinimumDistanceBlocks,
                               int tradeRouteMaximumDistanceBlocks,
                               int tradeRoutePreferredMinimumDistanceBlocks,
                               int tradeRoutePreferredMaximumDistanceBlocks,
                               int tradeRouteFallbackBlocks,
                               boolean rejectOceanBiomes, boolean rejectMountainBiomes,
                               boolean debugLogging) {
        /**
         * Cut-or-fill and lot size accept only a single value each, 30 and 42, while the other
         * limits accept ranges.
         */
        public TerrainRules {
            if (maximumCutOrFill != 30) {
                throw new IllegalArgumentException("maximum_cut_or_fill is a fixed safety limit of 30");
            }
            // The trade route distances must nest as minimum ≤ preferred minimum ≤ preferred
            // maximum ≤ maximum, and exact candidates may not outnumber coarse ones.
            if (maximumCityHeightDifference < 4 || maximumCityHeightDifference > 6
                    || blendWidthBlocks < 96 || blendWidthBlocks > 128
                    || lotSizeBlocks != 42 || roadRiseRunBlocks < 32
                    || roadRiseRunBlocks > 48 || siteSearchRadiusBlocks < 0
                    || siteSearchRadiusBlocks > 512 || coarseCandidateCount < 8
                    || coarseCandidateCount > 256 || exactCandidateCount < 1
                    || exactCandidateCount > coarseCandidateCount
                    || tradeRouteMinimumDistanceBlocks < 0
                    || tradeRouteMaximumDistanceBlocks < tradeRouteMinimumDistanceBlocks
                    || tradeRoutePreferredMinimumDistanceBlocks < tradeRouteMinimumDistanceBlocks
                    || tradeRoutePreferredMaximumDistanceBlocks
                    < tradeRoutePreferredMinimumDistanceBlocks
                    || tradeRoutePreferredMaximumDistanceBlocks
                    > tradeRouteMaximumDistanceBlocks
                    || tradeRouteFallbackBlocks < 0 || tradeRouteFallbackBlocks > 512) {
                throw new IllegalArgumentException("invalid city terrain rules");
            }
        }

        /**
         * Traced through the checks: 1000 ≤ 2500 ≤ 3000 ≤ 4000 for trade routes, 2 exact ≤ 16
         * coarse candidates, blend 112 within 96 to 128, and rise-run 40 within 32 to 48.
         */
        public static TerrainRules defaults() {
            return new TerrainRules(30, 6, 112, 42, 40, 128, 16, 2, 1000, 4000,
                    2500, 3000, 128, true, true, false);
        }
    }

    /**
     * Uses the default feature compatibility rules; a null terrain or biome argument still falls
     * back to defaults in the canonical constructor.
     */
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset, String roadProfile,
            int basePlacementSpacingChunks, List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules, SiteRules siteRules,
            TerrainRules terrainRules, BiomeRules biomeRules) {
        this(vanillaVillageMode, activePreset,
                roadProfile, basePlacementSpacingChunks, frequencies, sizeRules,
                siteRules, terrainRules, biomeRules, defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Uses default terrain, biome and feature compatibility rules.
     */
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset, String roadProfile,
            int basePlacementSpacingChunks, List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules, SiteRules siteRules) {
        this(vanillaVillageMode, activePreset,
                roadProfile, basePlacementSpacingChunks, frequencies, sizeRules,
                siteRules, TerrainRules.defaults(), BiomeRules.defaults(),
                defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Uses default biome and feature compatibility rules.
     */
    public RuntimeWorldgenConfiguration(
            SettlementConfiguration.VanillaVillageMode vanillaVillageMode,
            SettlementConfiguration.FrequencyPreset activePreset, String roadProfile,
            int basePlacementSpacingChunks, List<FrequencyRule> frequencies,
            List<SettlementConfiguration.SizeRules> sizeRules, SiteRules siteRules,
            TerrainRules terrainRules) {
        this(vanillaVillageMode, activePreset,
                roadProfile, basePlacementSpacingChunks, frequencies, sizeRules,
                siteRules, terrainRules, BiomeRules.defaults(),
                defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * Nulls are replaced before validation, so the checks below always see non-null components.
     */
    public RuntimeWorldgenConfiguration {
        vanillaVillageMode = vanillaVillageMode == null
                ? SettlementConfiguration.VanillaVillageMode.KEEP : vanillaVillageMode;
        activePreset = activePreset == null
                ? SettlementConfiguration.FrequencyPreset.NORMAL : activePreset;
        roadProfile = roadProfile == null || roadProfile.isBlank()
                ? "dtc_standard_16" : roadProfile;
        // Only 16 is accepted; any other value throws even though the component is stored.
        if (basePlacementSpacingChunks != 16) {
            throw new IllegalArgumentException(
                    "base placement spacing must match the fixed StructureSet spacing of 16 chunks");
        }
        // An empty frequency list is accepted here; the missing preset only surfaces later, when
        // activeFrequency throws.
        frequencies = frequencies == null ? List.of() : List.copyOf(frequencies);
        // An empty size list is treated like null and replaced by one default rule per size.
        sizeRules = sizeRules == null || sizeRules.isEmpty()
                ? defaultSizeRules() : List.copyOf(sizeRules);
        siteRules = siteRules == null ? new SiteRules(8, 0.20D, true) : siteRules;
        terrainRules = terrainRules == null ? TerrainRules.defaults() : terrainRules;
        biomeRules = biomeRules == null ? BiomeRules.defaults() : biomeRules;
        worldgenFeatureCompatibilityRules = worldgenFeatureCompatibilityRules == null
                ? defaultWorldgenFeatureCompatibilityRules()
                : List.copyOf(worldgenFeatureCompatibilityRules);
        if (frequencies.stream().map(FrequencyRule::preset).distinct().count()
                != frequencies.size()) {
            throw new IllegalArgumentException("duplicate frequency preset");
        }
        // The distinct size count must equal the number of SettlementSize constants. A null size
        // would count as distinct here but is rejected by validateSizeRule on the next step.
        if (sizeRules.stream().map(SettlementConfiguration.SizeRules::size)
                .distinct().count() != SettlementSize.values().length) {
            throw new IllegalArgumentException(
                    "size_rules must configure OUTPOST, TOWN and CITY exactly once");
        }
        // Builds a throwaway SettlementRules per entry, so any checks that constructor performs
        // also apply to configured sizes.
        sizeRules.forEach(RuntimeWorldgenConfiguration::validateSizeRule);
        // Feature ids are already normalized, so duplicates differing only in case are caught.
        if (worldgenFeatureCompatibilityRules.stream()
                .map(WorldgenFeatureCompatibilityRule::featureId).distinct().count()
                != worldgenFeatureCompatibilityRules.size()) {
            throw new IllegalArgumentException("duplicate worldgen feature compatibility rule");
        }
    }

    /**
     * Presets are unique by construction, so at most one rule matches; none matching throws
     * IllegalStateException.
     */
    public FrequencyRule activeFrequency() {
        return frequencies.stream().filter(rule -> rule.preset() == activePreset)
                .findFirst().orElseThrow(() -> new IllegalStateException(
                        "active frequency preset is not configured: " + activePreset));
    }

    /**
     * After construction every size constant has a rule, so this lookup throws only for a size
     * with no entry, such as null.
     */
    public SettlementRules settlementRules(SettlementSize size) {
        SettlementConfiguration.SizeRules rule = sizeRules.stream()
                .filter(candidate -> candidate.size() == size).findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "settlement size is not configured: " + size));
        return new SettlementRules(rule.size(), rule.minimumBuildings(),
                rule.maximumBuildings(), rule.minimumRoadCells(),
                rule.maximumRoadCells(), rule.minimumCommercial(),
                rule.minimumResidential(), rule.requireTrader(),
                rule.allowLandmark());
    }

    /**
     * NORMAL is active, CUSTOM repeats NORMAL's values, all presets share one salt, and SPARSE
     * gives cities zero weight.
     */
    public static RuntimeWorldgenConfiguration fallback() {
        return new RuntimeWorldgenConfiguration(
                SettlementConfiguration.VanillaVillageMode.KEEP,
                SettlementConfiguration.FrequencyPreset.NORMAL, "dtc_standard_16", 16,
                List.of(
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.SPARSE,
                                48, 12, 10_387_313L, 3, 1, 0, 128),
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.NORMAL,
                                32, 8, 10_387_313L, 3, 2, 1, 64),
                        new FrequencyRule(
                                SettlementConfiguration.FrequencyPreset.FREQUENT, 16, 6,
                                10_387_313L, 4, 3, 1, 32),
                        new FrequencyRule(SettlementConfiguration.FrequencyPreset.CUSTOM,
                                32, 8, 10_387_313L, 3, 2, 1, 64)),
                defaultSizeRules(), new SiteRules(8, 0.20D, true),
                TerrainRules.defaults(), BiomeRules.defaults(),
                defaultWorldgenFeatureCompatibilityRules());
    }

    /**
     * The single default rule meets every check: one protected biome, one adjacent water block
     * within 0 to 6, and all three flags true.
     */
    private static List<WorldgenFeatureCompatibilityRule> defaultWorldgenFeatureCompatibilityRules() {
        return List.of(new WorldgenFeatureCompatibilityRule(
                "minecraft:warm_ocean_vegetation", "minecraft",
                List.of("minecraft:is_ocean"), List.of("minecraft:warm_ocean"),
                "minecraft:water", "minecraft:ocean_floor_wg", 1,
                InvalidWorldgenSiteBehavior.REJECT_DTC_TERRAIN_PLAN, true, true, true));
    }

    /**
     * Produces one rule per SettlementSize constant in declaration order by copying the fields of
     * SettlementRules.defaults into the configuration type.
     */
    private static List<SettlementConfiguration.SizeRules> defaultSizeRules() {
        return Arrays.stream(SettlementSize.values())
                .map(SettlementRules::defaults)
                .map(rule -> new SettlementConfiguration.SizeRules(rule.size(),
                        rule.minimumBuildings(), rule.maximumBuildings(),
                        rule.minimumRoadCells(), rule.maximumRoadCells(),
                        rule.minimumCommercial(), rule.minimumResidential(),
                        rule.requireTrader(), rule.allowLandmark()))
                .toList();
    }

    /**
     * A null rule or null size throws its own message before the remaining fields are checked
     * through the SettlementRules constructor.
     */
    private static void validateSizeRule(SettlementConfiguration.SizeRules rule) {
        if (rule == null || rule.size() == null) {
            throw new IllegalArgumentException("invalid null size rule");
        }
        new SettlementRules(rule.size(), rule.minimumBuildings(),
                rule.maximumBuildings(), rule.minimumRoadCells(),
                rule.maximumRoadCells(), rule.minimumCommercial(),
                rule.minimumResidential(), rule.requireTrader(),
                rule.allowLandmark());
    }
}
