/*
 * Computes a repeatable terrain answer for one block column from a world blueprint and a sea
 * level. The answer packs first-air Y, a Q16 city blend weight, a water class and a dry flag into
 * one long. samplePacked starts from the land-water topology and zone noise, then lets bridge
 * corridors carve or bank a river. It then pulls the height toward the nearest city plot, road,
 * spawn corridor or trader road within the transition distance. The static readers unpack that
 * long, and intersectsCityInfluence and blocksForeignStructure answer rectangle queries with grown
 * bounding boxes over the same features.
 */
package de.quavero.settlements.runtime.worldgen.v3.terrain;

import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/**
 * Reproducible terrain answer for every integer column, packed as first-air Y,
 * city blend weight, water class and dry flag.
 */
public final class WorldBlueprintTerrainSampler {

    /**
     * Distance in blocks over which city influence fades to zero; used unless the terrain profile
     * is 6 (see cityTransitionBlocks).
     */
    public static final int CITY_TRANSITION_BLOCKS = 112;
    /**
     * Shorter fade distance used only by terrain profile 6.
     */
    public static final int COMPACT_CITY_TRANSITION_BLOCKS = 48;
    /**
     * Added to the transition distance when testing foreign structures: 112 + 100 = 212 blocks
     * normally, 48 + 100 = 148 in profile 6.
     */
    public static final int FOREIGN_STRUCTURE_CLEARANCE_BLOCKS = 100;

    /**
     * XORed into the world seed so height noise differs from other seeded noise; each height layer
     * XORs a further constant on top so the layers stay independent.
     */
    private static final long HEIGHT_SALT = 0x4845494748545F56L;
    /**
     * XORed with a bridge's channel salt so the bank-width noise is independent of the meander
     * noise drawn from the same salt.
     */
    private static final long BRIDGE_BANK_SALT = 0x4252494447455F42L;
    /**
     * Ten bits hold the biased first-air Y, so stored values read back from -128 to 895; pack
     * clamps anything outside that range.
     */
    private static final int TARGET_BITS = 10;
    private static final int TARGET_MASK = (1 << TARGET_BITS) - 1;
    /**
     * Added before storing so negative Y fits the unsigned field: Y 70 is stored as 198, Y -20 as
     * 108.
     */
    private static final int TARGET_BIAS = 128;
    /**
     * Layout: bits 10-25 hold the 16-bit weight, bits 26-28 the water class ordinal and bit 29 the
     * dry flag, none overlapping the 10-bit target field.
     */
    private static final int WEIGHT_SHIFT = 10;
    private static final int WATER_SHIFT = 26;
    private static final int DRY_SHIFT = 29;

    private final WorldBlueprintV3 blueprint;
    private final int seaLevel;

    /**
     * Rejects a null blueprint up front; seaLevel is taken as given and anchors every water and
     * height formula below.
     */
    public WorldBlueprintTerrainSampler(WorldBlueprintV3 blueprint, int seaLevel) {
        this.blueprint = Objects.requireNonNull(blueprint, "V3 blueprint");
        this.seaLevel = seaLevel;
    }

    /**
     * Stages run in an order that matters: base water and height, then bridge overrides, then city
     * and trader blending, then the bridge-channel and dry fix-ups. Later stages read flags set
     * earlier, such as bridgeRiver stopping plots from marking a column dry.
     */
    public long samplePacked(int x, int z) {
        // Profile 3 leaves sidewalks out of road half-widths, uses the legacy height noise and
        // interpolates by weight instead of replacing the target.
        boolean citySidewalks = blueprint.versions().terrainProfileVersion() != 3;
        boolean halfBlockRoads = CityWorldV3Versions.usesC3GenerationContracts(
                blueprint.versions().generatorVersion());
        // With delegated native nature the topology is not sampled at all: 0L is decoded in its
        // place and the natural height is pinned to sea level.
        boolean delegatedNativeNature = blueprint.landWaterTopology().delegatesNativeNature();
        int transitionBlocks = cityTransitionBlocks();
        long waterPacked = delegatedNativeNature
                ? 0L
                : blueprint.landWaterTopology().samplePacked(x, z);
        LandWaterTopology.WaterClass water = LandWaterTopology.packedWaterClass(waterPacked);
        int depth = LandWaterTopology.packedDepthBlocks(waterPacked);
        int scoreQ12 = LandWaterTopology.packedScoreQ12(waterPacked);
        MacroZone zone = blueprint.zoneTopology().sample(x, z);
        int naturalTarget = delegatedNativeNature ? seaLevel : naturalLandFirstAirY(x, z, zone);
        // Water columns sink below sea level by their depth, with a minimum: ocean at least 5
        // blocks, river and scenic water at least 2; e.g. river depth 1 at sea level 63 gives 61.
        int target = switch (water) {
            case OCEAN -> seaLevel - Math.max(5, depth);
            case RIVER, SCENIC_WATER -> seaLevel - Math.max(2, depth);
            case COAST -> coastTarget(naturalTarget, scoreQ12);
            case LAND -> naturalTarget;
        };
        boolean bridgeRiver = false;
        boolean bridgeChannel = false;
        // The first bridge whose corridor contains the column and that either carves the channel
        // or banks it decides the result, because both branches break out of the loop.
        for (WorldBlueprintV3.BridgeSpec bridge : blueprint.bridges()) {
            if (!bridge.waterCorridorBounds().contains(x, z)) {
                continue;
            }
            CityHydrologyPlan.Bridge geometry = bridge.geometry();
            boolean roadAlongX = geometry.runsAlongX();
            // axis is measured across the river and longitudinal along it; which world axis is
            // which follows the road's direction.
            double axis = roadAlongX ? x : z;
            int longitudinal = roadAlongX ? z : x;
            double center = roadAlongX
                    ? (geometry.channelBounds().minX() + geometry.channelBounds().maxX()) * 0.5
                    : (geometry.channelBounds().minZ() + geometry.channelBounds().maxZ()) * 0.5;
            // Sampled on the longitudinal coordinate alone, with the other input fixed at 0, so
            // the channel wanders along its length but is offset equally across its width.
            double meander = CityWorldV3Math.valueNoise2d(
                    bridge.channelSalt(),
                    roadAlongX ? 0 : longitudinal,
                    roadAlongX ? longitudinal : 0,
                    96) * 1.75D;
            double bankNoise = CityWorldV3Math.valueNoise2d(
                    bridge.channelSalt() ^ BRIDGE_BANK_SALT,
                    roadAlongX ? 0 : longitudinal,
                    roadAlongX ? longitudinal : 0,
                    48) * 1.25D;
            // Half the planned water span, widened or narrowed per row by the bank noise.
            double halfWater = geometry.waterSpanBlocks() * 0.5D + bankNoise;
            double lateral = Math.abs(axis - (center + meander));
            // Columns under the deck are always channel; the rest of the deck footprint is
            // abutment and never becomes river, even inside halfWater.
            boolean belowDeck = geometry.channelBounds().contains(x, z);
            boolean abutment = geometry.deckBounds().contains(x, z) && !belowDeck;
            // Per-row depth hashed from the channel salt and the longitudinal coordinate; floorMod
            // keeps it within 4 to 6 blocks even when the hash is negative.
            int plannedDepth = 4 + Math.floorMod((int) CityWorldV3Math.mix64(
                    bridge.channelSalt() ^ ((long) longitudinal * 0x9E3779B97F4A7C15L)), 3);
            if (belowDeck || (!abutment && lateral <= halfWater)) {
                water = LandWaterTopology.WaterClass.RIVER;
                depth = plannedDepth;
                target = seaLevel - plannedDepth;
                bridgeRiver = true;
                // bridgeChannel records the under-deck case so the final stage can restore water
                // even after a city road marked the column dry.
                bridgeChannel = belowDeck;
                break;
            }
            // Within six blocks outside the water edge the height smooth-steps from channel bottom
            // to natural land. E.g. bankDistance 3 gives blend 0.5, halfway between seaLevel -
            // plannedDepth and naturalTarget.
            double bankDistance = lateral - halfWater;
            if (bankDistance <= 6.0D) {
                double blend = smooth(clamp(bankDistance / 6.0D, 0.0D, 1.0D));
                water = LandWaterTopology.WaterClass.COAST;
                depth = 0;
                target = (int) Math.round((seaLevel - plannedDepth) * (1.0D - blend)
                        + naturalTarget * blend);
                break;
            }
        }
        int cityWeight = 0;
        int cityTarget = target;
        boolean dry = false;
        // Each city whose protected bounds contain the column finds its nearest feature distance
        // and that feature's height. The city with the strongest resulting weight wins; the strict
        // comparison keeps the earlier city on ties.
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            if (!city.protectedBounds().contains(x, z)) {
                continue;
            }
            double nearest = Double.POSITIVE_INFINITY;
            // baseY remains the answer only if the city has no plot, road or spawn feature at a
            // finite distance.
            int nearestTarget = city.baseY();
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    double distance = distanceToRect(x, z, plot.bounds());
                    if (distance < nearest) {
                        nearest = distance;
                        nearestTarget = district.baseY();
                    }
                    // A column inside a plot is dry unless a bridge carved a river there.
                    if (distance == 0.0D && !bridgeRiver) {
                        dry = true;
                    }
                }
            }
            for (WorldBlueprintV3.RoadPath road : city.roadGraph().paths()) {
                // Rounds odd widths up, width 5 gives 3 and width 4 gives 2, plus the class's
                // sidewalk blocks per side outside profile 3.
                int halfWidth = (road.widthBlocks() + 1) / 2 + (citySidewalks
                        ? road.roadClass().citySidewalkBlocksPerSide()
                        : 0);
                // Under the newer generation contracts only the segment with the closest centre
                // line is measured, and its height comes from the half-block surface profile.
                if (halfBlockRoads) {
                    int selectedSegment = nearestRoadSegment(road, x, z);
                    WorldBlueprintV3.Point start = road.centerLine().get(selectedSegment - 1);
                    WorldBlueprintV3.Point end = road.centerLine().get(selectedSegment);
                    // Distance is from the road's edge, not its centre line, so it is zero
                    // anywhere on the paved width.
                    double distance = Math.max(0.0D,
                            distanceToSegment(x, z, start.x(), start.z(), end.x(), end.z()) - halfWidth);
                    if (distance < nearest) {
                        nearest = distance;
                        nearestTarget = roadFirstAirY(road, selectedSegment, x, z,
                                city.baseY(), true);
                    }
                    // Road cells are marked dry whatever bridgeRiver says; the bridgeChannel
                    // fix-up at the end returns only under-deck columns to water.
                    if (distance == 0.0D) {
                        dry = true;
                    }
                } else for (int index = 1; index < road.centerLine().size(); index++) {
                    WorldBlueprintV3.Point start = road.centerLine().get(index - 1);
                    WorldBlueprintV3.Point end = road.centerLine().get(index);
                    double distance = Math.max(0.0D,
                            distanceToSegment(x, z, start.x(), start.z(), end.x(), end.z()) - halfWidth);
                    if (distance < nearest) {
                        nearest = distance;
                        nearestTarget = roadFirstAirY(road, index, x, z,
                                city.baseY(), halfBlockRoads);
                    }
                    if (distance == 0.0D) {
                        dry = true;
                    }
                }
            }
            // The start-forest city also levels a 3x3 platform around the spawn and a corridor
            // reaching 1.5 blocks either side of the spawn-to-entrance line, both to the entrance
            // road's height.
            if (city.zone() == MacroZone.START_FOREST) {
                WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                double platformDistance = distanceToRect(x, z,
                        spawn.x() - 1, spawn.z() - 1, spawn.x() + 1, spawn.z() + 1);
                WorldBlueprintV3.Point entrance = city.officialEntrance().point();
                double corridorDistance = Math.max(0.0D, distanceToSegment(
                        x, z, spawn.x(), spawn.z(), entrance.x(), entrance.z()) - 1.5D);
                double spawnDistance = Math.min(platformDistance, corridorDistance);
                // Uses <= so the spawn feature wins ties against plots and roads at equal
                // distance.
                if (spawnDistance <= nearest) {
                    nearest = spawnDistance;
                    nearestTarget = officialEntranceFirstAirY(city, halfBlockRoads);
                }
                if (spawnDistance == 0.0D) {
                    dry = true;
                }
            }
            // Weight is full (65535) on a feature and smooth-steps to 0 at the transition
            // distance. E.g. nearest 56 of 112 gives smooth(0.5) = 0.5, and Math.round(32767.5) =
            // 32768.
            if (nearest <= transitionBlocks) {
                int weight = nearest <= 0.0D
                        ? 65_535
                        : (int) Math.round(smooth(1.0D - (nearest / transitionBlocks))
                                * 65_535.0D);
                if (weight > cityWeight) {
                    cityWeight = weight;
                    cityTarget = nearestTarget;
                }
            }
        }
        // Trader road envelopes are stored relative to their anchor, so the column is shifted into
        // anchor space before testing.
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpost : blueprint.primaryTraderOutposts()) {
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road = outpost.roadEdge();
            WorldBlueprintV3.Point anchor = outpost.anchor().point();
            // subtractExact throws ArithmeticException instead of wrapping for extreme
            // coordinates.
            int relativeX = Math.subtractExact(x, anchor.x());
            int relativeZ = Math.subtractExact(z, anchor.z());
            LocalPlaceEnvelope.Bounds envelopeBounds = road.gatewayRoadEnvelope().bounds();
            // Cheap box rejection before the exact envelope distance; the long casts keep the
            // padded bounds from overflowing int.
            if (relativeX < (long) envelopeBounds.minX() - transitionBlocks
                    || relativeX > (long) envelopeBounds.maxX() + transitionBlocks
                    || relativeZ < (long) envelopeBounds.minZ() - transitionBlocks
                    || relativeZ > (long) envelopeBounds.maxZ() + transitionBlocks) {
                continue;
            }
            // Columns farther than the transition distance from the envelope contribute no weight.
            double distance = road.gatewayRoadEnvelope().distanceTo(relativeX, relativeZ);
            if (distance > transitionBlocks) {
                continue;
            }
            // Height comes from the trader road's half-block profile whatever the city generator
            // version.
            int roadTarget = primaryTraderRoadFirstAirY(road, x, z);
            int weight = distance <= 0.0D
                    ? 65_535
                    : (int) Math.round(smooth(1.0D - distance / transitionBlocks)
                            * 65_535.0D);
            // Uses >= so a trader road beats a city at equal weight, and a later outpost beats an
            // earlier one.
            if (weight >= cityWeight) {
                cityWeight = weight;
                cityTarget = roadTarget;
            }
            if (distance == 0.0D && !bridgeRiver) {
                dry = true;
            }
        }
        if (cityWeight > 0) {
            if (!delegatedNativeNature) {
                // Unless nature is delegated, the city may not move the surface more than 30
                // blocks from the water or natural target; e.g. target 70 with a city height of
                // 110 clamps to 100.
                cityTarget = clamp(cityTarget, target - 30, target + 30);
            }
            // Profile 3 interpolates by weight, so weight 32768 moves the surface about halfway
            // across a gap. Other profiles jump straight to the city height once any weight is
            // present.
            if (blueprint.versions().terrainProfileVersion() == 3) {
                target = (int) Math.round(target
                        + (cityTarget - target) * (cityWeight / 65_535.0D));
            } else {
                target = cityTarget;
            }
        }
        // Columns under a bridge deck end as water at the planned depth, overriding city levelling
        // and the dry flag.
        if (bridgeChannel) {
            dry = false;
            target = seaLevel - depth;
        } else if (dry) {
            water = LandWaterTopology.WaterClass.LAND;
            depth = 0;
        }
        // Profile 3 always reports full weight; other profiles report the winning city or trader
        // weight, which stays 0 outside any influence.
        int weight = blueprint.versions().terrainProfileVersion() == 3
                ? 65_535
                : cityWeight;
        return pack(target, weight, water, dry);
    }

    /**
     * Sums five seeded noise layers at decreasing scale arguments plus a per-zone offset around
     * seaLevel + 18, then clamps to seaLevel + 2 through seaLevel + 88. Profile 3 routes to the
     * flatter legacy formula instead.
     */
    public int naturalLandFirstAirY(int x, int z, MacroZone zone) {
        if (blueprint.versions().terrainProfileVersion() == 3) {
            return legacyNaturalLandFirstAirY(x, z, zone);
        }
        double continental = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT, x, z, 2_048) * 24.0D;
        double erosion = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x9E3779B97F4A7C15L, x, z, 896) * 16.0D;
        double ridgeNoise = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x94D049BB133111EBL, x, z, 448);
        // Squaring sharpens the ridges, and copySign restores the original sign so negative noise
        // carves valleys instead of adding more ridges.
        double ridges = Math.copySign(ridgeNoise * ridgeNoise * 18.0D, ridgeNoise);
        double detail = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0xD1B54A32D192ED03L, x, z, 192) * 8.0D;
        double local = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x632BE59BD9B4E019L, x, z, 72) * 4.0D;
        // A switch expression with no default, so a new MacroZone constant will not compile until
        // it gets an offset here.
        int zoneOffset = switch (zone) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 0;
            case DESERT -> 2;
            case SNOW -> 5;
            case RADIOACTIVE -> -1;
        };
        return clamp((int) Math.round(seaLevel + 18 + zoneOffset
                + continental + erosion + ridges + detail + local), seaLevel + 2, seaLevel + 88);
    }

    /**
     * Three layers around seaLevel + 11, clamped to seaLevel + 3 through seaLevel + 34, give
     * gentler terrain than the current formula.
     */
    private int legacyNaturalLandFirstAirY(int x, int z, MacroZone zone) {
        double continental = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT, x, z, 2_048) * 11.0D;
        double rolling = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x9E3779B97F4A7C15L, x, z, 768) * 5.0D;
        double detail = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0xD1B54A32D192ED03L, x, z, 256) * 2.5D;
        int zoneOffset = switch (zone) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 0;
            case DESERT -> 2;
            case SNOW -> 5;
            case RADIOACTIVE -> -1;
        };
        return clamp((int) Math.round(seaLevel + 11 + zoneOffset
                + continental + rolling + detail), seaLevel + 3, seaLevel + 34);
    }

    /**
     * Runs the full sample each call; a caller needing several fields for one column can call
     * samplePacked once and use the static readers.
     */
    public boolean isDryCity(int x, int z) {
        return dryRequired(samplePacked(x, z));
    }
    /**
     * Land and coast report 0; every other class reports at least 1 even if the target sits at or
     * above sea level. E.g. sea level 63 and target 58 give 5.
     */
    public int waterDepthBlocks(int x, int z) {
        long packed = samplePacked(x, z);
        LandWaterTopology.WaterClass water = waterClass(packed);
        return water == LandWaterTopology.WaterClass.LAND
                || water == LandWaterTopology.WaterClass.COAST
                ? 0 : Math.max(1, seaLevel - targetFirstAirY(packed));
    }
    /**
     * Grows each plot, road segment, spawn corridor and trader row by the transition distance and
     * returns true on the first overlap with the rectangle. The boxes ignore protectedBounds and
     * exact distances.
     */
    public boolean intersectsCityInfluence(int minX, int minZ, int maxX, int maxZ) {
        boolean citySidewalks = blueprint.versions().terrainProfileVersion() != 3;
        int transitionBlocks = cityTransitionBlocks();
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    WorldBlueprintV3.Bounds bounds = plot.bounds();
                    if (rectanglesIntersect(minX, minZ, maxX, maxZ,
                            bounds.minX() - transitionBlocks,
                            bounds.minZ() - transitionBlocks,
                            bounds.maxX() + transitionBlocks,
                            bounds.maxZ() + transitionBlocks)) {
                        return true;
                    }
                }
            }
            for (WorldBlueprintV3.RoadPath road : city.roadGraph().paths()) {
                // Growth covers the fade distance plus the road's half width and sidewalks, the
                // same halfWidth samplePacked uses.
                int expansion = transitionBlocks + (road.widthBlocks() + 1) / 2 + (citySidewalks
                        ? road.roadClass().citySidewalkBlocksPerSide()
                        : 0);
                for (int index = 1; index < road.centerLine().size(); index++) {
                    WorldBlueprintV3.Point first = road.centerLine().get(index - 1);
                    WorldBlueprintV3.Point second = road.centerLine().get(index);
                    if (rectanglesIntersect(minX, minZ, maxX, maxZ,
                            Math.min(first.x(), second.x()) - expansion,
                            Math.min(first.z(), second.z()) - expansion,
                            Math.max(first.x(), second.x()) + expansion,
                            Math.max(first.z(), second.z()) + expansion)) {
                        return true;
                    }
                }
            }
            if (city.zone() == MacroZone.START_FOREST) {
                WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                WorldBlueprintV3.Point entrance = city.officialEntrance().point();
                // The extra block covers the 3x3 spawn platform and the corridor's 1.5-block half
                // width on integer columns.
                if (rectanglesIntersect(minX, minZ, maxX, maxZ,
                        Math.min(spawn.x(), entrance.x()) - transitionBlocks - 1,
                        Math.min(spawn.z(), entrance.z()) - transitionBlocks - 1,
                        Math.max(spawn.x(), entrance.x()) + transitionBlocks + 1,
                        Math.max(spawn.z(), entrance.z()) + transitionBlocks + 1)) {
                    return true;
                }
            }
        }
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpost : blueprint.primaryTraderOutposts()) {
            if (primaryTraderRoadIntersects(outpost.roadEdge(), outpost.anchor().point(),
                    minX, minZ, maxX, maxZ, transitionBlocks)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same box tests as intersectsCityInfluence but grown by the wider clearance, so a foreign
     * structure is refused when it comes that close to any city feature or trader road.
     */
    public boolean blocksForeignStructure(WorldBlueprintV3.Bounds foreignBounds) {
        int clearance = cityTransitionBlocks() + FOREIGN_STRUCTURE_CLEARANCE_BLOCKS;
        boolean citySidewalks = blueprint.versions().terrainProfileVersion() != 3;
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    if (intersectsExpanded(foreignBounds, plot.bounds(), clearance)) {
                        return true;
                    }
                }
            }
            for (WorldBlueprintV3.RoadPath road : city.roadGraph().paths()) {
                int expansion = clearance + (road.widthBlocks() + 1) / 2 + (citySidewalks
                        ? road.roadClass().citySidewalkBlocksPerSide()
                        : 0);
                for (int index = 1; index < road.centerLine().size(); index++) {
                    WorldBlueprintV3.Point a = road.centerLine().get(index - 1);
                    WorldBlueprintV3.Point b = road.centerLine().get(index);
                    WorldBlueprintV3.Bounds segment = new WorldBlueprintV3.Bounds(
                            Math.min(a.x(), b.x()),
                            Math.min(a.z(), b.z()),
                            Math.max(a.x(), b.x()),
                            Math.max(a.z(), b.z()));
                    if (intersectsExpanded(foreignBounds, segment, expansion)) {
                        return true;
                    }
                }
            }
            if (city.zone() == MacroZone.START_FOREST) {
                WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                WorldBlueprintV3.Point entrance = city.officialEntrance().point();
                WorldBlueprintV3.Bounds corridor = new WorldBlueprintV3.Bounds(
                        Math.min(spawn.x(), entrance.x()) - 1,
                        Math.min(spawn.z(), entrance.z()) - 1,
                        Math.max(spawn.x(), entrance.x()) + 1,
                        Math.max(spawn.z(), entrance.z()) + 1);
                if (intersectsExpanded(foreignBounds, corridor, clearance)) {
                    return true;
                }
            }
        }
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpost : blueprint.primaryTraderOutposts()) {
            if (primaryTraderRoadIntersects(outpost.roadEdge(), outpost.anchor().point(),
                    foreignBounds.minX(), foreignBounds.minZ(), foreignBounds.maxX(),
                    foreignBounds.maxZ(), clearance)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Keeps a tree when a hash of seed and coordinates maps below 0.10 in profile 6 or 0.30
     * otherwise. The choice is therefore the same on every run for a given seed.
     */
    public boolean retainUrbanTree(int x, int z) {
        return CityWorldV3Math.unit(blueprint.worldSeed()
                ^ ((long) x * 0x9E3779B97F4A7C15L)
                ^ ((long) z * 0xD1B54A32D192ED03L)) < (blueprint.versions().terrainProfileVersion() == 6 ? 0.10D : 0.30D);
    }

    public int cityTransitionBlocks() {
        return blueprint.versions().terrainProfileVersion() == 6
                ? COMPACT_CITY_TRANSITION_BLOCKS : CITY_TRANSITION_BLOCKS;
    }

    /**
     * The static readers undo pack; targetFirstAirY removes the bias, so a stored 198 reads back
     * as 70.
     */
    public static int targetFirstAirY(long packed) { return (int) (packed & TARGET_MASK) - TARGET_BIAS; }
    public static int weightQ16(long packed) { return (int) ((packed >>> WEIGHT_SHIFT) & 0xFFFFL); }
    public static LandWaterTopology.WaterClass waterClass(long packed) {
        // Indexes values() by the stored ordinal, so the enum's constant order must match the
        // order in use when the value was packed.
        return LandWaterTopology.WaterClass.values()[(int) ((packed >>> WATER_SHIFT) & 0b111L)];
    }
    public static boolean dryRequired(long packed) { return (packed & (1L << DRY_SHIFT)) != 0L; }

    /**
     * Maps the Q12 coast score to a height between ten blocks below sea level and the land target.
     * Score -coastWidth gives the floor, 0 the midpoint and +coastWidth the land height. E.g. sea
     * level 63, land 83, score 0 gives 53 + 30 * 0.5 = 68.
     */
    private int coastTarget(int landTarget, int scoreQ12) {
        double score = scoreQ12 / 4096.0D;
        int coastWidth = blueprint.landWaterTopology().oceanField().coastWidthBlocks();
        double t = clamp((score / coastWidth + 1.0D) * 0.5D, 0.0D, 1.0D);
        t = smooth(t);
        int oceanFloor = seaLevel - 10;
        return (int) Math.round(oceanFloor + (landTarget - oceanFloor) * t);
    }
    /**
     * Clamps the target to 10 bits and the weight to 16 bits before OR-ing, so out-of-range inputs
     * saturate instead of spilling into the neighbouring fields.
     */
    private static long pack(
            int targetFirstAirY,
            int weightQ16,
            LandWaterTopology.WaterClass water,
            boolean dry) {
        int target = clamp(targetFirstAirY + TARGET_BIAS, 0, TARGET_MASK);
        long packed = target
                | (((long) clamp(weightQ16, 0, 65_535)) << WEIGHT_SHIFT)
                | (((long) water.ordinal()) << WATER_SHIFT);
        return dry ? packed | (1L << DRY_SHIFT) : packed;
    }

    private static double distanceToRect(int x, int z, WorldBlueprintV3.Bounds bounds) {
        return distanceToRect(x, z, bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
    }

    /**
     * Zero inside or on the rectangle, otherwise the Euclidean distance to its nearest point; e.g.
     * rectangle 0..10 and column (13, 14) gives hypot(3, 4) = 5.
     */
    private static double distanceToRect(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        int dx = Math.max(0, Math.max(minX - x, x - maxX));
        int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
        return Math.hypot(dx, dz);
    }

    /**
     * Projects the point onto the segment with t clamped to 0..1, so beyond either end the
     * distance is to that endpoint. A zero-length segment falls back to plain point distance.
     */
    private static double distanceToSegment(
            double px,
            double pz,
            double ax,
            double az,
            double bx,
            double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        if (lengthSquared == 0.0D) {
            return Math.hypot(px - ax, pz - az);
        }
        double t = clamp(((px - ax) * dx + (pz - az) * dz) / lengthSquared, 0.0D, 1.0D);
        return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
    }

    /**
     * Height of the road at the column's projection onto the segment from control point
     * segmentIndex - 1 to segmentIndex. Returns fallback when the chosen profile's size does not
     * fit the road.
     */
    static int roadFirstAirY(
            WorldBlueprintV3.RoadPath road,
            int segmentIndex,
            int x,
            int z,
            int fallback,
            boolean halfBlockRoads) {
        WorldBlueprintV3.Point first = road.centerLine().get(segmentIndex - 1);
        WorldBlueprintV3.Point second = road.centerLine().get(segmentIndex);
        double dx = (double) second.x() - first.x();
        double dz = (double) second.z() - first.z();
        double lengthSquared = dx * dx + dz * dz;
        double t = lengthSquared == 0.0D
                ? 0.0D
                : clamp(((x - first.x()) * dx + (z - first.z()) * dz) / lengthSquared,
                        0.0D, 1.0D);
        // Half-block profiles hold one entry per horizontal block plus one. The row is the
        // segment's start offset plus t times its block count, rounded and clamped to the segment.
        if (halfBlockRoads) {
            if (road.surfaceHalfYProfile().size() != road.horizontalBlocks() + 1) {
                return fallback;
            }
            int firstOffset = road.controlPointOffset(segmentIndex - 1);
            int segmentBlocks = road.controlPointOffset(segmentIndex) - firstOffset;
            int rowOffset = Math.max(0, Math.min(segmentBlocks,
                    (int) Math.round(t * segmentBlocks)));
            return firstAirYFromSurfaceHalfY(road.surfaceHalfYProfile()
                    .get(firstOffset + rowOffset));
        }
        // Legacy profiles hold one first-air Y per control point and are linearly interpolated;
        // e.g. 64 and 70 at t = 0.5 give 67.
        if (road.firstAirYProfile().size() != road.centerLine().size()) {
            return fallback;
        }
        int firstY = road.firstAirYProfile().get(segmentIndex - 1);
        int secondY = road.firstAirYProfile().get(segmentIndex);
        return (int) Math.round(firstY + (secondY - firstY) * t);
    }
    /**
     * Same lookup as the half-block city road path, but segment offsets are summed here from the
     * centre line instead of read from the road.
     */
    static int primaryTraderRoadFirstAirY(
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
            int x,
            int z) {
        Objects.requireNonNull(road, "primary trader road");
        int selectedSegment = nearestPrimaryTraderRoadSegment(road, x, z);
        WorldBlueprintV3.Point first = road.centerLine().get(selectedSegment - 1);
        WorldBlueprintV3.Point second = road.centerLine().get(selectedSegment);
        double dx = (double) second.x() - first.x();
        double dz = (double) second.z() - first.z();
        double lengthSquared = dx * dx + dz * dz;
        double t = lengthSquared == 0.0D
                ? 0.0D
                : clamp(((x - first.x()) * dx + (z - first.z()) * dz) / lengthSquared,
                        0.0D, 1.0D);
        int firstOffset = primaryTraderRoadControlPointOffset(road, selectedSegment - 1);
        int segmentBlocks = primaryTraderRoadControlPointOffset(road, selectedSegment)
                - firstOffset;
        int rowOffset = Math.max(0, Math.min(segmentBlocks,
                (int) Math.round(t * segmentBlocks)));
        return firstAirYFromSurfaceHalfY(road.surfaceHalfYProfile()
                .get(firstOffset + rowOffset));
    }

    /**
     * Tests each envelope row, one Z with an X range relative to the anchor, as a box grown by
     * expansion on all sides. Throws IllegalArgumentException on an inverted rectangle or negative
     * expansion, and ArithmeticException if a world coordinate overflows.
     */
    static boolean primaryTraderRoadIntersects(
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
            WorldBlueprintV3.Point anchor,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            int expansion) {
        Objects.requireNonNull(road, "primary trader road");
        Objects.requireNonNull(anchor, "primary trader road anchor");
        if (minX > maxX || minZ > maxZ || expansion < 0) {
            throw new IllegalArgumentException("invalid primary trader road query");
        }
        for (LocalPlaceEnvelope.RowSpan row : road.gatewayRoadEnvelope().rowSpans()) {
            int worldZ = Math.addExact(anchor.z(), row.z());
            int worldMinX = Math.addExact(anchor.x(), row.minX());
            int worldMaxX = Math.addExact(anchor.x(), row.maxX());
            if (rectanglesIntersect(minX, minZ, maxX, maxZ,
                    Math.subtractExact(worldMinX, expansion),
                    Math.subtractExact(worldZ, expansion),
                    Math.addExact(worldMaxX, expansion),
                    Math.addExact(worldZ, expansion))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Uses the last profile entry of the first road ending at the official_entrance node whose
     * profile fits the active format. Falls back to the city's base Y when no road qualifies.
     */
    private static int officialEntranceFirstAirY(
            WorldBlueprintV3.CitySpec city,
            boolean halfBlockRoads) {
        for (WorldBlueprintV3.RoadPath road : city.roadGraph().paths()) {
            if (road.toNodeId().equals("official_entrance")) {
                if (halfBlockRoads && road.surfaceHalfYProfile()
                        .size() == road.horizontalBlocks() + 1) {
                    return firstAirYFromSurfaceHalfY(road.surfaceHalfYProfile().getLast());
                }
                if (!halfBlockRoads
                        && road.firstAirYProfile().size() == road.centerLine().size()) {
                    return road.firstAirYProfile().getLast();
                }
            }
        }
        return city.baseY();
    }
    /**
     * Picks the segment with the smallest centre-line distance; the strict comparison keeps the
     * earliest on ties, and 1 is returned when the loop never runs.
     */
    private static int nearestRoadSegment(WorldBlueprintV3.RoadPath road, int x, int z) {
        double nearest = Double.POSITIVE_INFINITY;
        int selected = 1;
        for (int segment = 1; segment < road.centerLine().size(); segment++) {
            WorldBlueprintV3.Point first = road.centerLine().get(segment - 1);
            WorldBlueprintV3.Point second = road.centerLine().get(segment);
            double distance = distanceToSegment(
                    x, z, first.x(), first.z(), second.x(), second.z());
            if (distance < nearest) {
                nearest = distance;
                selected = segment;
            }
        }
        return selected;
    }

    private static int nearestPrimaryTraderRoadSegment(
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
            int x,
            int z) {
        double nearest = Double.POSITIVE_INFINITY;
        int selected = 1;
        for (int segment = 1; segment < road.centerLine().size(); segment++) {
            WorldBlueprintV3.Point first = road.centerLine().get(segment - 1);
            WorldBlueprintV3.Point second = road.centerLine().get(segment);
            double distance = distanceToSegment(
                    x, z, first.x(), first.z(), second.x(), second.z());
            if (distance < nearest) {
                nearest = distance;
                selected = segment;
            }
        }
        return selected;
    }

    /**
     * Sums the Manhattan lengths of the segments before the control point; e.g. centre line (0,0),
     * (3,4), (3,10) gives 7 for point 1 and 13 for point 2.
     */
    private static int primaryTraderRoadControlPointOffset(
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
            int controlPointIndex) {
        int offset = 0;
        for (int index = 1; index <= controlPointIndex; index++) {
            WorldBlueprintV3.Point first = road.centerLine().get(index - 1);
            WorldBlueprintV3.Point second = road.centerLine().get(index);
            offset = Math.addExact(offset, Math.abs(second.x() - first.x())
                    + Math.abs(second.z() - first.z()));
        }
        return offset;
    }
    /**
     * Rounds a half-block surface up to whole blocks: 128 gives 64, 129 gives 65, and -3 gives -1
     * through floorDiv and floorMod.
     */
    static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
        return Math.floorDiv(surfaceHalfY, 2)
                + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
    }

    private static boolean intersectsExpanded(
            WorldBlueprintV3.Bounds left,
            WorldBlueprintV3.Bounds right,
            int expansion) {
        return rectanglesIntersect(
                left.minX(), left.minZ(), left.maxX(), left.maxZ(),
                right.minX() - expansion, right.minZ() - expansion,
                right.maxX() + expansion, right.maxZ() + expansion);
    }

    /**
     * Bounds are inclusive, so rectangles sharing only an edge or a corner count as intersecting.
     */
    private static boolean rectanglesIntersect(
            int aMinX,
            int aMinZ,
            int aMaxX,
            int aMaxZ,
            int bMinX,
            int bMinZ,
            int bMaxX,
            int bMaxZ) {
        return aMinX <= bMaxX
                && aMaxX >= bMinX
                && aMinZ <= bMaxZ
                && aMaxZ >= bMinZ;
    }
    /**
     * Smooth-step 3v² - 2v³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static double smooth(double value) { return value * value * (3.0D - 2.0D * value); }
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
