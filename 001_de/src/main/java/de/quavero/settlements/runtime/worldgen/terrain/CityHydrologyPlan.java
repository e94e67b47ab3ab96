/*
 * Defines and validates the stored water layout around one city: a set of dry rectangles, optional
 * bridges, and distance limits for scenic water and for keeping foreign structures away. Plans
 * come either from the nested codecs or from the current and legacy factories, and both paths end
 * in the canonical constructor, which sorts, deduplicates and checks everything so that the same
 * content always yields equal records. Once built, classify labels single block columns,
 * blocksForeignStructure tests whole structure footprints against the city and its bridges, and
 * structuralGeometry hands out every load-bearing rectangle. Bridge, Pier and SupportColumn each
 * check their own part, and Bridge also checks that its piers line up with its channel.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Canonical persisted hydrology plan for one city. The city regions stay dry,
 * scenic water may surround them, and bridges carry persisted roads across
 * water between dry banks.
 */
public record CityHydrologyPlan(
        int schemaVersion,
        String contractId,
        List<TerrainRegion.Rect> dryCityRegions,
        List<Bridge> bridges,
        int scenicWaterRadiusBlocks,
        int maximumScenicWaterSpanBlocks,
        int terrainTransitionBlocks,
        int foreignStructureClearanceBlocks
) {
    /**
     * The constructor rejects any other schema version, so a stored plan with a different number
     * fails to build instead of being read with the wrong meaning.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Legacy plans may only describe dry geometry: the constructor rejects them if they have any
     * bridge or a non-zero foreign-structure clearance.
     */
    public static final String LEGACY_CONTRACT_ID =
            "b7_settlements:city_hydrology/legacy_dry_v1";
    /**
     * Plans under this contract must carry exactly the four REQUIRED_* limits below, and every
     * bridge must meet dry land at both ends.
     */
    public static final String CURRENT_CONTRACT_ID =
            "b7_settlements:city_hydrology/district_bridges_v1";
    /**
     * Used as the squared-distance cutoff in classify: 112 * 112 = 12544, so a column 100 blocks
     * from a dry region (10000) counts as scenic water, and one 113 blocks away (12769) does not.
     */
    public static final int REQUIRED_SCENIC_RADIUS_BLOCKS = 112;
    public static final int REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS = 32;
    public static final int REQUIRED_TERRAIN_TRANSITION_BLOCKS = 112;
    /**
     * Added to the terrain transition in blocksForeignStructure, giving a 212-block keep-out
     * distance under the current contract.
     */
    public static final int REQUIRED_FOREIGN_STRUCTURE_CLEARANCE_BLOCKS = 100;
    /**
     * Depth of the approach strips that beforeRoadApproach and afterRoadApproach place just past
     * each end of a bridge deck.
     */
    public static final int REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS = 4;

    /**
     * Stores a rectangle as four flat integer fields and rebuilds it through the Rect constructor,
     * so decoding runs the same checks as direct construction.
     */
    private static final Codec<TerrainRegion.Rect> RECT_CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
                    Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
                    Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
                    Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ)
            ).apply(instance, TerrainRegion.Rect::new));

    /*
     * The bridge list is optional, so plans stored without it decode with no
     * bridges.
     */
    public static final Codec<CityHydrologyPlan> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.fieldOf("schema_version").forGetter(CityHydrologyPlan::schemaVersion),
                    Codec.STRING.fieldOf("contract_id").forGetter(CityHydrologyPlan::contractId),
                    RECT_CODEC.listOf().fieldOf("dry_city_regions")
                            .forGetter(CityHydrologyPlan::dryCityRegions),
                    Bridge.CODEC.listOf().optionalFieldOf("bridges", List.of())
                            .forGetter(CityHydrologyPlan::bridges),
                    Codec.intRange(0, 512).fieldOf("scenic_water_radius_blocks")
                            .forGetter(CityHydrologyPlan::scenicWaterRadiusBlocks),
                    Codec.intRange(0, 64).fieldOf("maximum_scenic_water_span_blocks")
                            .forGetter(CityHydrologyPlan::maximumScenicWaterSpanBlocks),
                    Codec.intRange(0, 384).fieldOf("terrain_transition_blocks")
                            .forGetter(CityHydrologyPlan::terrainTransitionBlocks),
                    Codec.intRange(0, 512).fieldOf("foreign_structure_clearance_blocks")
                            .forGetter(CityHydrologyPlan::foreignStructureClearanceBlocks)
            ).apply(instance, CityHydrologyPlan::new));

    /**
     * Every decoded or factory-built plan passes through here, so the rules below hold for all
     * instances. The order matters: the dry regions are made canonical before the bridge
     * approaches are checked against them.
     */
    public CityHydrologyPlan {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported city hydrology schema");
        }
        if (!CURRENT_CONTRACT_ID.equals(contractId) && !LEGACY_CONTRACT_ID.equals(contractId)) {
            throw new IllegalArgumentException("unsupported city hydrology contract");
        }
        // Sorting and dropping duplicates makes two plans with the same regions equal no matter
        // what order the regions were listed in.
        dryCityRegions = canonicalRects(dryCityRegions, "dry city regions");
        // This check comes after deduplication, so a list holding only duplicates of one rectangle
        // still passes, but an empty list does not.
        if (dryCityRegions.isEmpty()) {
            throw new IllegalArgumentException("hydrology plan requires dry city geometry");
        }
        // Bridges are sorted by id in natural String order, which keeps both the record and its
        // encoded form stable.
        bridges = Objects.requireNonNull(bridges, "city bridges").stream()
                .map(value -> Objects.requireNonNull(value, "city bridge"))
                .sorted(Comparator.comparing(Bridge::id))
                .toList();
        // Ids are compared only after null checks and sorting, and two bridges that share an id
        // are rejected even if their geometry differs.
        if (bridges.stream().map(Bridge::id).distinct().count() != bridges.size()) {
            throw new IllegalArgumentException("duplicate city bridge id");
        }

        if (CURRENT_CONTRACT_ID.equals(contractId)) {
            // The current contract does not accept custom limits. Any value other than the fixed
            // constant is refused, even one the codec's range would allow.
            if (scenicWaterRadiusBlocks != REQUIRED_SCENIC_RADIUS_BLOCKS
                    || maximumScenicWaterSpanBlocks != REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS
                    || terrainTransitionBlocks != REQUIRED_TERRAIN_TRANSITION_BLOCKS
                    || foreignStructureClearanceBlocks
                            != REQUIRED_FOREIGN_STRUCTURE_CLEARANCE_BLOCKS) {
                throw new IllegalArgumentException("current city water/structure limits drifted");
            }
            // Each bridge needs both road approaches to lie fully on dry city land. The check goes
            // cell by cell, so the approach may be spread across several adjacent dry rectangles.
            for (Bridge bridge : bridges) {
                if (!coveredByUnion(bridge.beforeRoadApproach(), dryCityRegions)
                        || !coveredByUnion(bridge.afterRoadApproach(), dryCityRegions)) {
                    throw new IllegalArgumentException(
                            "bridge must join its persisted road on both dry banks");
                }
            }
        } else if (!bridges.isEmpty() || foreignStructureClearanceBlocks != 0) {
            throw new IllegalArgumentException("legacy hydrology cannot add bridges or exclusions");
        }
    }

    /**
     * Builds a plan under the current contract with the fixed limits filled in. The caller
     * provides only the geometry, which the constructor still validates.
     */
    public static CityHydrologyPlan current(
            List<TerrainRegion.Rect> dryCityRegions,
            List<Bridge> bridges
    ) {
        return new CityHydrologyPlan(
                CURRENT_SCHEMA_VERSION,
                CURRENT_CONTRACT_ID,
                dryCityRegions,
                bridges,
                REQUIRED_SCENIC_RADIUS_BLOCKS,
                REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS,
                REQUIRED_TERRAIN_TRANSITION_BLOCKS,
                REQUIRED_FOREIGN_STRUCTURE_CLEARANCE_BLOCKS);
    }

    /**
     * Builds a dry-only plan with every distance set to zero. With a zero scenic radius, classify
     * returns OUTSIDE for any column that is not in a dry region.
     */
    public static CityHydrologyPlan legacy(List<TerrainRegion.Rect> dryCityRegions) {
        return new CityHydrologyPlan(
                CURRENT_SCHEMA_VERSION,
                LEGACY_CONTRACT_ID,
                dryCityRegions,
                List.of(),
                0,
                0,
                0,
                0);
    }

    /**
     * Checks run in priority order: a bridge channel wins even where it overlaps a dry region,
     * then dry land, then scenic water, and finally OUTSIDE.
     */
    public WaterArea classify(int blockX, int blockZ) {
        for (Bridge bridge : bridges) {
            if (bridge.channelBounds().contains(blockX, blockZ)) {
                return WaterArea.BRIDGE_CHANNEL;
            }
        }
        for (TerrainRegion.Rect region : dryCityRegions) {
            if (region.contains(blockX, blockZ)) {
                return WaterArea.DRY_CITY;
            }
        }
        // A radius of zero or less turns off scenic water and skips the distance loops entirely.
        if (scenicWaterRadiusBlocks <= 0) {
            return WaterArea.OUTSIDE;
        }
        // The radius is squared as a long so that it can be compared with squared distances
        // directly, without taking square roots.
        long maximumSquaredDistance = (long) scenicWaterRadiusBlocks * scenicWaterRadiusBlocks;
        for (TerrainRegion.Rect region : dryCityRegions) {
            if (region.squaredDistance(blockX, blockZ) <= maximumSquaredDistance) {
                return WaterArea.SCENIC_WATER;
            }
        }
        // Water also wraps around each bridge's full structural footprint, not just the dry
        // regions, so scenic water can reach beyond a bridge end that sticks out past the city.
        for (Bridge bridge : bridges) {
            if (bridge.structuralBounds().squaredDistance(blockX, blockZ) <= maximumSquaredDistance) {
                return WaterArea.SCENIC_WATER;
            }
        }
        return WaterArea.OUTSIDE;
    }

    /**
     * Whether a foreign structure lies within the terrain transition plus the
     * clearance distance of any dry city region or bridge.
     */
    public boolean blocksForeignStructure(TerrainRegion.Rect completeRotatedBounds) {
        // Null bounds are rejected even when the clearance is zero and the answer would be false
        // anyway.
        Objects.requireNonNull(completeRotatedBounds, "foreign structure bounds");
        // Legacy plans always have zero clearance, so they never block a foreign structure.
        if (foreignStructureClearanceBlocks == 0) {
            return false;
        }
        // Under the current contract this is 112 + 100 = 212, squared to 44944. A structure whose
        // gap to a dry region is 150 in x and 150 in z gives 22500 + 22500 = 45000, so it is just
        // allowed.
        int combinedRadius = Math.addExact(terrainTransitionBlocks, foreignStructureClearanceBlocks);
        long maximumSquaredDistance = (long) combinedRadius * combinedRadius;
        for (TerrainRegion.Rect cityPart : dryCityRegions) {
            if (squaredDistance(cityPart, completeRotatedBounds) <= maximumSquaredDistance) {
                return true;
            }
        }
        for (Bridge bridge : bridges) {
            if (squaredDistance(bridge.structuralBounds(), completeRotatedBounds)
                    <= maximumSquaredDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the dry regions in their canonical order, followed by each bridge's structural
     * bounds in id order, as a new unmodifiable list.
     */
    public List<TerrainRegion.Rect> structuralGeometry() {
        ArrayList<TerrainRegion.Rect> result = new ArrayList<>(
                dryCityRegions.size() + bridges.size());
        result.addAll(dryCityRegions);
        bridges.stream().map(Bridge::structuralBounds).forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Measures the gap between two rectangles with inclusive edges, and overlapping ranges count
     * as zero. For example, left.maxX 10 and right.minX 15 give dx 5; with dz 0 the result is 25.
     * Rectangles that touch side by side (maxX 10, minX 11) give 1, not 0.
     */
    static long squaredDistance(TerrainRegion.Rect left, TerrainRegion.Rect right) {
        // The subtraction happens in long, so coordinates near the int limits cannot overflow
        // before the gap is squared.
        long dx = left.maxX() < right.minX() ? (long) right.minX() - left.maxX()
                : right.maxX() < left.minX() ? (long) left.minX() - right.maxX() : 0L;
        long dz = left.maxZ() < right.minZ() ? (long) right.minZ() - left.maxZ()
                : right.maxZ() < left.minZ() ? (long) left.minZ() - right.maxZ() : 0L;
        return dx * dx + dz * dz;
    }

    /**
     * Rejects a null list or null entry, naming the label in the message, then removes equal
     * duplicates and sorts by minX, minZ, maxX and then maxZ.
     */
    private static List<TerrainRegion.Rect> canonicalRects(
            List<TerrainRegion.Rect> values,
            String label
    ) {
        Objects.requireNonNull(values, label);
        return values.stream()
                .map(value -> Objects.requireNonNull(value, label))
                .distinct()
                .sorted(Comparator.comparingInt(TerrainRegion.Rect::minX)
                        .thenComparingInt(TerrainRegion.Rect::minZ)
                        .thenComparingInt(TerrainRegion.Rect::maxX)
                        .thenComparingInt(TerrainRegion.Rect::maxZ))
                .toList();
    }

    /**
     * Inclusive containment: a rectangle counts as containing itself.
     */
    private static boolean contains(TerrainRegion.Rect outer, TerrainRegion.Rect inner) {
        return outer.minX() <= inner.minX()
                && outer.minZ() <= inner.minZ()
                && outer.maxX() >= inner.maxX()
                && outer.maxZ() >= inner.maxZ();
    }

    /**
     * Tests each block cell of the required rectangle against every region, so its cost grows with
     * the required area times the number of regions. If the required minimum is above its maximum,
     * the loops never run and the method returns true.
     */
    private static boolean coveredByUnion(
            TerrainRegion.Rect required,
            List<TerrainRegion.Rect> regions
    ) {
        for (int x = required.minX(); x <= required.maxX(); x++) {
            for (int z = required.minZ(); z <= required.maxZ(); z++) {
                boolean covered = false;
                for (TerrainRegion.Rect region : regions) {
                    if (region.contains(x, z)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Trims and lower-cases the id before matching, so " Foo:Bar_Block " becomes "foo:bar_block".
     * A null value turns into an empty string, which fails the namespace:path pattern and is
     * rejected.
     */
    private static String resourceId(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " needs a canonical registry id");
        }
        return normalized;
    }

    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(
                value -> {
                    try {
                        return DataResult.success(Enum.valueOf(type,
                                value.trim().toUpperCase(Locale.ROOT)));
                    } catch (RuntimeException exception) {
                        return DataResult.error(() -> "unknown " + type.getSimpleName()
                                + " " + value);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The four labels classify can return for a block column.
     */
    public enum WaterArea {
        DRY_CITY,
        BRIDGE_CHANNEL,
        SCENIC_WATER,
        OUTSIDE
    }

    public enum BridgeStyle {
        INTACT_WEATHERED,
        AGED_CRACKED,
        LIGHTLY_DAMAGED_PASSABLE
    }

    /**
     * A persisted load-bearing crossing. The deck lies within structuralBounds,
     * and both the channel and the free lane lie within the deck.
     */
    public record Bridge(
            String id,
            String connectorId,
            BridgeStyle style,
            CardinalDirection axis,
            TerrainRegion.Rect structuralBounds,
            TerrainRegion.Rect deckBounds,
            TerrainRegion.Rect channelBounds,
            TerrainRegion.Rect freeLaneBounds,
            int deckFirstAirY,
            int waterSpanBlocks,
            int bankHeightDifference,
            int roadWidthBlocks,
            int sidewalkWidthBlocks,
            List<Pier> piers,
            String asphaltBlockId,
            String sidewalkBlockId,
            String railingBlockId,
            List<String> structuralBlockIds,
            String visualReference
    ) {
        /**
         * Uses the same field layout as the plan's rectangle codec, so a rectangle is encoded the
         * same way at both levels.
         */
        private static final Codec<TerrainRegion.Rect> BRIDGE_RECT_CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
                        Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
                        Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
                        Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ)
                ).apply(instance, TerrainRegion.Rect::new));
        private static final Codec<BridgeStyle> STYLE_CODEC =
                bridgeEnumCodec(BridgeStyle.class);
        private static final Codec<CardinalDirection> DIRECTION_CODEC =
                bridgeEnumCodec(CardinalDirection.class);

        /**
         * Decodes the id and connector, then the geometry and materials groups, and spreads them
         * into the canonical constructor so every Bridge check runs. Encoding rebuilds the two
         * groups with Geometry.from and Materials.from.
         */
        public static final Codec<Bridge> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("id").forGetter(Bridge::id),
                        Codec.STRING.fieldOf("connector_id").forGetter(Bridge::connectorId),
                        Geometry.CODEC.fieldOf("geometry").forGetter(Geometry::from),
                        Materials.CODEC.fieldOf("materials").forGetter(Materials::from)
                ).apply(instance, (
                        id,
                        connectorId,
                        geometry,
                        materials) -> new Bridge(
                                id,
                                connectorId,
                                geometry.style(),
                                geometry.axis(),
                                geometry.structuralBounds(),
                                geometry.deckBounds(),
                                geometry.channelBounds(),
                                geometry.freeLaneBounds(),
                                geometry.deckFirstAirY(),
                                geometry.waterSpanBlocks(),
                                geometry.bankHeightDifference(),
                                geometry.roadWidthBlocks(),
                                geometry.sidewalkWidthBlocks(),
                                geometry.piers(),
                                materials.asphaltBlockId(),
                                materials.sidewalkBlockId(),
                                materials.railingBlockId(),
                                materials.structuralBlockIds(),
                                materials.visualReference())));

        /**
         * Checks go from outer to inner: identity, then required parts, then how the rectangles
         * nest and the numeric ranges, then pier alignment, and finally materials.
         */
        public Bridge {
            if (id == null || id.isBlank() || connectorId == null || connectorId.isBlank()) {
                throw new IllegalArgumentException("bridge identity is required");
            }
            Objects.requireNonNull(style, "bridge style");
            Objects.requireNonNull(axis, "bridge axis");
            Objects.requireNonNull(structuralBounds, "bridge structural bounds");
            Objects.requireNonNull(deckBounds, "bridge deck bounds");
            Objects.requireNonNull(channelBounds, "bridge channel bounds");
            Objects.requireNonNull(freeLaneBounds, "bridge free lane");
            // The ranges here repeat the codec's intRange limits so that bridges built directly
            // are held to the same rules. The span must be between 4 and 32, the bank height
            // difference between 0 and 2, the road width between 4 and 16, and the sidewalk width
            // between 1 and 6.
            if (!contains(structuralBounds, deckBounds)
                    || !contains(deckBounds, channelBounds)
                    || !contains(deckBounds, freeLaneBounds)
                    || waterSpanBlocks < 4
                    || waterSpanBlocks > REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS
                    || bankHeightDifference < 0
                    || bankHeightDifference > 2
                    || roadWidthBlocks < 4
                    || roadWidthBlocks > 16
                    || sidewalkWidthBlocks < 1
                    || sidewalkWidthBlocks > 6) {
                throw new IllegalArgumentException("bridge geometry violates its production bounds");
            }
            // Piers are sorted by axis coordinate so the list order is canonical.
            piers = Objects.requireNonNull(piers, "bridge piers").stream()
                    .map(value -> Objects.requireNonNull(value, "bridge pier"))
                    .sorted(Comparator.comparingInt(Pier::axisCoordinate))
                    .toList();
            // Spans of 12 or more need at least one pier; shorter spans may have none.
            if (waterSpanBlocks >= 12 && piers.isEmpty()) {
                throw new IllegalArgumentException("long bridge requires load-bearing piers");
            }
            if (piers.stream().map(Pier::axisCoordinate).distinct().count() != piers.size()) {
                throw new IllegalArgumentException("duplicate bridge pier coordinate");
            }
            // Along an east or west axis, the pier's axis coordinate is an x value and its
            // supports spread out along z; for any other axis value the two roles swap.
            boolean alongX = axis == CardinalDirection.EAST || axis == CardinalDirection.WEST;
            for (Pier pier : piers) {
                int channelMinimumAxis = alongX ? channelBounds.minX() : channelBounds.minZ();
                int channelMaximumAxis = alongX ? channelBounds.maxX() : channelBounds.maxZ();
                if (pier.axisCoordinate() < channelMinimumAxis
                        || pier.axisCoordinate() > channelMaximumAxis) {
                    throw new IllegalArgumentException("bridge pier lies outside its water span");
                }
                // Each support has to sit one block inside the channel edge on its side. For an
                // east-running channel with z from 50 to 57, the two supports must be at z 51 and
                // z 56.
                int expectedLowCross = (alongX ? channelBounds.minZ() : channelBounds.minX()) + 1;
                int expectedHighCross = (alongX ? channelBounds.maxZ() : channelBounds.maxX()) - 1;
                // A set is used so that two supports at the same cross coordinate shrink to one
                // value and fail the equality test below.
                Set<Integer> supportCrossCoordinates = new HashSet<>();
                for (SupportColumn support : pier.supports()) {
                    int crossCoordinate = alongX ? support.z() : support.x();
                    supportCrossCoordinates.add(crossCoordinate);
                    // Each support has to lie within the structural bounds and sit exactly on the
                    // pier's line, and its top must be three blocks below the deck's first air
                    // block. For deckFirstAirY 70, topY must be 67.
                    if (!structuralBounds.contains(support.x(), support.z())
                            || support.topY() != deckFirstAirY - 3
                            || (alongX && support.x() != pier.axisCoordinate())
                            || (!alongX && support.z() != pier.axisCoordinate())) {
                        throw new IllegalArgumentException(
                                "bridge pier is not anchored below both edge girders");
                    }
                }
                if (!supportCrossCoordinates.equals(Set.of(expectedLowCross, expectedHighCross))) {
                    throw new IllegalArgumentException(
                            "bridge pier does not support both opposite edge girders");
                }
            }
            // Material ids are stored in their normalized form, so the comparisons and the encoded
            // output use lower-case ids.
            asphaltBlockId = resourceId(asphaltBlockId, "bridge asphalt");
            sidewalkBlockId = resourceId(sidewalkBlockId, "bridge sidewalk");
            railingBlockId = resourceId(railingBlockId, "bridge railing");
            // Structural ids are normalized before duplicates are dropped, so "A:B" and "a:b" end
            // up as one entry. The first-seen order is kept.
            structuralBlockIds = Objects.requireNonNull(structuralBlockIds,
                    "bridge structural blocks").stream()
                    .map(value -> resourceId(value, "bridge structural block"))
                    .distinct()
                    .toList();
            if (structuralBlockIds.isEmpty()) {
                throw new IllegalArgumentException("bridge requires structural materials");
            }
            // The visual reference has to match this fixed value exactly, with no trimming or
            // change of case.
            if (!"exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c".equals(visualReference)) {
                throw new IllegalArgumentException("bridge visual reference drifted");
            }
        }

        /**
         * Same axis test the constructor uses to place the piers, so the approaches and the piers
         * agree on direction.
         */
        public boolean runsAlongX() {
            return axis == CardinalDirection.EAST || axis == CardinalDirection.WEST;
        }

        /**
         * Returns the strip of REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS cells just before the deck's
         * low end, as wide as the deck. For an east-running deck with x from 100 to 130, this is x
         * 96 to 99 across the deck's z range.
         */
        public TerrainRegion.Rect beforeRoadApproach() {
            return runsAlongX()
                    ? new TerrainRegion.Rect(deckBounds.minX() - REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS,
                    deckBounds.minZ(), deckBounds.minX() - 1, deckBounds.maxZ())
                    : new TerrainRegion.Rect(deckBounds.minX(),
                    deckBounds.minZ() - REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS,
                    deckBounds.maxX(), deckBounds.minZ() - 1);
        }

        /**
         * The same kind of strip past the deck's high end; for the deck above it is x 131 to 134.
         */
        public TerrainRegion.Rect afterRoadApproach() {
            return runsAlongX()
                    ? new TerrainRegion.Rect(deckBounds.maxX() + 1, deckBounds.minZ(),
                    deckBounds.maxX() + REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS, deckBounds.maxZ())
                    : new TerrainRegion.Rect(deckBounds.minX(), deckBounds.maxZ() + 1,
                    deckBounds.maxX(),
                    deckBounds.maxZ() + REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS);
        }

        /**
         * On decoding, the text is trimmed and upper-cased, so "east" becomes EAST, and an unknown
         * name gives a DataResult error instead of an exception. Encoding writes the lower-case
         * constant name.
         */
        private static <E extends Enum<E>> Codec<E> bridgeEnumCodec(Class<E> type) {
            return Codec.STRING.comapFlatMap(
                    value -> {
                        try {
                            return DataResult.success(Enum.valueOf(type,
                                    value.trim().toUpperCase(Locale.ROOT)));
                        } catch (RuntimeException exception) {
                            return DataResult.error(() -> "unknown " + type.getSimpleName()
                                    + " " + value);
                        }
                    },
                    value -> value.name().toLowerCase(Locale.ROOT));
        }

        /**
         * Holds the geometry fields as one nested object. It has no checks of its own: validation
         * happens once the Bridge is built from it.
         */
        private record Geometry(
                BridgeStyle style,
                CardinalDirection axis,
                TerrainRegion.Rect structuralBounds,
                TerrainRegion.Rect deckBounds,
                TerrainRegion.Rect channelBounds,
                TerrainRegion.Rect freeLaneBounds,
                int deckFirstAirY,
                int waterSpanBlocks,
                int bankHeightDifference,
                int roadWidthBlocks,
                int sidewalkWidthBlocks,
                List<Pier> piers
        ) {
            private static final Codec<Geometry> CODEC = RecordCodecBuilder.create(instance ->
                    instance.group(
                            STYLE_CODEC.fieldOf("style").forGetter(Geometry::style),
                            DIRECTION_CODEC.fieldOf("axis").forGetter(Geometry::axis),
                            BRIDGE_RECT_CODEC.fieldOf("structural_bounds")
                                    .forGetter(Geometry::structuralBounds),
                            BRIDGE_RECT_CODEC.fieldOf("deck_bounds").forGetter(Geometry::deckBounds),
                            BRIDGE_RECT_CODEC.fieldOf("channel_bounds")
                                    .forGetter(Geometry::channelBounds),
                            BRIDGE_RECT_CODEC.fieldOf("free_lane_bounds")
                                    .forGetter(Geometry::freeLaneBounds),
                            Codec.intRange(-2048, 2047).fieldOf("deck_first_air_y")
                                    .forGetter(Geometry::deckFirstAirY),
                            Codec.intRange(4, REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS).fieldOf("water_span_blocks")
                                    .forGetter(Geometry::waterSpanBlocks),
                            Codec.intRange(0, 2).fieldOf("bank_height_difference")
                                    .forGetter(Geometry::bankHeightDifference),
                            Codec.intRange(4, 16).fieldOf("road_width_blocks")
                                    .forGetter(Geometry::roadWidthBlocks),
                            Codec.intRange(1, 6).fieldOf("sidewalk_width_blocks")
                                    .forGetter(Geometry::sidewalkWidthBlocks),
                            Pier.CODEC.listOf().fieldOf("piers").forGetter(Geometry::piers)
                    ).apply(instance, Geometry::new));

            /**
             * Copies the geometry fields out of a bridge so the codec can encode them.
             */
            private static Geometry from(Bridge bridge) {
                return new Geometry(bridge.style, bridge.axis, bridge.structuralBounds,
                        bridge.deckBounds, bridge.channelBounds, bridge.freeLaneBounds,
                        bridge.deckFirstAirY, bridge.waterSpanBlocks, bridge.bankHeightDifference,
                        bridge.roadWidthBlocks, bridge.sidewalkWidthBlocks, bridge.piers);
            }
        }

        /**
         * Holds the material ids and the visual reference as one nested object. Normalization and
         * the fixed-reference check happen in the Bridge constructor, not here.
         */
        private record Materials(
                String asphaltBlockId,
                String sidewalkBlockId,
                String railingBlockId,
                List<String> structuralBlockIds,
                String visualReference
        ) {
            private static final Codec<Materials> CODEC = RecordCodecBuilder.create(instance ->
                    instance.group(
                            Codec.STRING.fieldOf("asphalt_block")
                                    .forGetter(Materials::asphaltBlockId),
                            Codec.STRING.fieldOf("sidewalk_block")
                                    .forGetter(Materials::sidewalkBlockId),
                            Codec.STRING.fieldOf("railing_block")
                                    .forGetter(Materials::railingBlockId),
                            Codec.STRING.listOf().fieldOf("structural_blocks")
                                    .forGetter(Materials::structuralBlockIds),
                            Codec.STRING.fieldOf("visual_reference")
                                    .forGetter(Materials::visualReference)
                    ).apply(instance, Materials::new));

            private static Materials from(Bridge bridge) {
                return new Materials(bridge.asphaltBlockId, bridge.sidewalkBlockId,
                        bridge.railingBlockId, bridge.structuralBlockIds, bridge.visualReference);
            }
        }
    }

    /**
     * One load-bearing support line made of exactly two distinct columns, each
     * at most 32 blocks deep.
     */
    public record Pier(int axisCoordinate, List<SupportColumn> supports) {
        /**
         * Decodes the axis coordinate and the list of supports, then runs the Pier constructor, so
         * the two-support rule applies to stored data as well.
         */
        public static final Codec<Pier> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.INT.fieldOf("axis_coordinate").forGetter(Pier::axisCoordinate),
                        SupportColumn.CODEC.listOf().fieldOf("supports")
                                .forGetter(Pier::supports)
                ).apply(instance, Pier::new));

        /**
         * Takes a copy of the support list, then requires exactly two supports that differ. Where
         * they must go relative to the channel is checked by the Bridge that owns the pier.
         */
        public Pier {
            supports = List.copyOf(Objects.requireNonNull(supports, "pier supports"));
            if (supports.size() != 2) {
                throw new IllegalArgumentException("bridge pier requires both edge supports");
            }
            if (supports.get(0).equals(supports.get(1))) {
                throw new IllegalArgumentException("bridge pier supports must be distinct");
            }
        }
    }

    /**
     * Bottom and top are inclusive block heights of one vertical column.
     */
    public record SupportColumn(int x, int z, int bedY, int topY) {
        public static final Codec<SupportColumn> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.INT.fieldOf("x").forGetter(SupportColumn::x),
                        Codec.INT.fieldOf("z").forGetter(SupportColumn::z),
                        Codec.intRange(-2048, 2047).fieldOf("bed_y").forGetter(SupportColumn::bedY),
                        Codec.intRange(-2048, 2047).fieldOf("top_y").forGetter(SupportColumn::topY)
                ).apply(instance, SupportColumn::new));

        /**
         * Depth counts both ends. With topY 67, a bedY of 36 gives 32 blocks and is accepted,
         * while 35 gives 33 and is rejected; a bottom above the top is rejected too.
         */
        public SupportColumn {
            if (bedY > topY || (topY - bedY + 1) > 32) {
                throw new IllegalArgumentException("bridge support exceeds 32-block pier depth");
            }
        }
    }
}
