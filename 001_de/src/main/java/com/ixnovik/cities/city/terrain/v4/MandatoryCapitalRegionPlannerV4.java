/*
 * For each biome role in enum order, the planner looks up the role's biome room, checks that the
 * shaped disk fits it, and takes the room's capital anchor as the centre. It sets the platform Y
 * from sampled ground, places four gateways at a fixed distance from the centre, and protects a
 * disk of the plan radius. The anchors and zones are then sealed into a MandatoryCapitalRegionsV4,
 * together with fixed environment contract constants and zero clearances, and that object computes
 * its root hash. Any mismatch between the source and the requested world, or between the two
 * ground readings, aborts planning with an exception.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Plans the five mandatory V4 capitals of a fresh world: each stands at its biome room's capital
 * anchor, on a platform at the median constructive ground of its core, with a gateway on each
 * side at the outer edge of the town frame, and the whole disk the capital shapes protected (the
 * provider plan requires every planned column inside a protected row).
 */
public final class MandatoryCapitalRegionPlannerV4 {
    /** Spacing of the ground samples taken over a capital core. */
    private static final int SAMPLE_SPACING_BLOCKS = 16;
    /**
     * Every gateway gets this half width; GatewayRequirement requires it to be at least 1.
     */
    private static final int GATEWAY_HALF_WIDTH_BLOCKS = 4;
    /**
     * These environment contract values are stored in the plan and hashed into its canonical root,
     * so changing any of them gives every plan a different root.
     */
    private static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    private static final String ENVIRONMENT_PROFILE = "natural_seam_v2";
    private static final int ENVIRONMENT_SEAM_BLEND_BLOCKS = 64;

    /**
     * The constructive ground is read twice, from the room source and from the natural terrain;
     * both must give the same height at every sample, so the plan does not depend on which side a
     * later start reads it from.
     */
    public MandatoryCapitalRegionsV4 planWithStableConstructiveHeights(
        CapitalTerrainProfileV4 profile,
        long worldSeed,
        String dimensionId,
        DtcV4MandatoryCapitalRoomSource source,
        DtcV4NaturalTerrain terrain
    ) {
        Objects.requireNonNull(profile, "terrain profile");
        Objects.requireNonNull(dimensionId, "dimension id");
        Objects.requireNonNull(source, "capital room source");
        Objects.requireNonNull(terrain, "natural terrain");
        // The seed and dimension are compared before anything is read, so rooms from another world
        // cannot be planned under this world's identity.
        if (source.worldSeed() != worldSeed || !source.dimensionId().equals(dimensionId)) {
            throw new IllegalArgumentException("V4 capital room source belongs to another world");
        }
        // The constructive surface is fetched once and shared by every role's platform sampling.
        DtcV4MandatoryCapitalRoomSource.ConstructiveSurface surface = source.constructivePlanningSurface();
        List<MandatoryCapitalRegionsV4.Anchor> anchors = new ArrayList<>();
        List<MandatoryCapitalRegionsV4.ProtectionZone> zones = new ArrayList<>();
        // Anchors and zones are added in enum declaration order, and the root hash covers both
        // lists in order, so this iteration order is part of the plan's identity.
        for (MandatoryCapitalRegionsV4.BiomeRole role : MandatoryCapitalRegionsV4.BiomeRole.values()) {
            DtcV4BiomeRoomPlan.Room room = source.rooms().roomFor(role.landBiome());
            // The whole shaped disk must stay inside the room's guaranteed capital radius.
            if (!room.containsAxisAlignedFootprint(profile.planRadiusBlocks(), profile.planRadiusBlocks(), 0)) {
                throw new IllegalStateException(
                    "V4 capital profile " + profile.id() + " does not fit the " + role + " biome room"
                );
            }
            int centerX = room.capitalAnchorBlockX();
            int centerZ = room.capitalAnchorBlockZ();
            // Every gateway of this capital reuses the platform Y as its own y.
            int platformY = platformY(centerX, centerZ, profile.coreRadiusBlocks(), surface, terrain);
            List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways = new ArrayList<>();
            for (MandatoryCapitalRegionsV4.Direction direction : MandatoryCapitalRegionsV4.Direction.values()) {
                // Each gateway sits gatewayInnerStartBlocks from the centre along its direction.
                // For example, with the centre at (1000, 2000) and an inner start of 96, NORTH,
                // stepping (0, -1), lands at (1000, 1904). addExact throws rather than wrapping on
                // overflow.
                gateways.add(new MandatoryCapitalRegionsV4.GatewayRequirement(
                    direction,
                    Math.addExact(centerX, direction.stepX() * profile.gatewayInnerStartBlocks()),
                    Math.addExact(centerZ, direction.stepZ() * profile.gatewayInnerStartBlocks()),
                    platformY,
                    GATEWAY_HALF_WIDTH_BLOCKS
                ));
            }
            String id = role.capitalId();
            anchors.add(new MandatoryCapitalRegionsV4.Anchor(id, role, centerX, centerZ, platformY, gateways));
            zones.add(new MandatoryCapitalRegionsV4.ProtectionZone(
                id,
                diskFootprint(centerX, centerZ, profile.planRadiusBlocks())
            ));
        }
        // The three trailing arguments are the hydrology, relief and open-break clearances, all
        // zero here, so terrainEnvironmentClearanceBlocks of the resulting plan is 0.
        return new MandatoryCapitalRegionsV4(
            worldSeed,
            dimensionId,
            source.rooms().canonicalRootSha256(),
            profile,
            anchors,
            zones,
            ENVIRONMENT_CONTRACT_REVISION,
            ENVIRONMENT_PROFILE,
            ENVIRONMENT_SEAM_BLEND_BLOCKS,
            0,
            0,
            0
        );
    }

    /** Median constructive ground over the core disk, sampled on a 16-block grid. */
    private static int platformY(
        int centerX,
        int centerZ,
        int coreRadius,
        DtcV4MandatoryCapitalRoomSource.ConstructiveSurface surface,
        DtcV4NaturalTerrain terrain
    ) {
        // Samples sit on a grid that starts at -coreRadius, not at the centre. With radius 40 the
        // offsets are -40, -24, -8, 8, 24 and 40, and any grid point beyond the radius, such as
        // (40, 40), is skipped.
        List<Integer> samples = new ArrayList<>();
        // The radius is squared in long arithmetic so large radii cannot overflow int.
        long radiusSquared = (long) coreRadius * coreRadius;
        for (int dz = -coreRadius; dz <= coreRadius; dz += SAMPLE_SPACING_BLOCKS) {
            for (int dx = -coreRadius; dx <= coreRadius; dx += SAMPLE_SPACING_BLOCKS) {
                if ((long) dx * dx + (long) dz * dz > radiusSquared) continue;
                int x = Math.addExact(centerX, dx);
                int z = Math.addExact(centerZ, dz);
                int y = surface.groundY(x, z);
                // Both sources must report the same height at every sample; one disagreement
                // aborts the whole plan instead of picking a side.
                if (terrain.constructiveEnvironmentGroundY(x, z) != y) {
                    throw new IllegalStateException(
                        "V4 constructive ground is unstable at " + x + "," + z
                    );
                }
                samples.add(y);
            }
        }
        int[] sorted = samples.stream().mapToInt(Integer::intValue).toArray();
        Arrays.sort(sorted);
        // For an even sample count this takes the upper of the two middle values; for example,
        // heights 60, 62, 70 and 71 give index 2, which is 70. If no samples are collected, for
        // instance because the radius is negative, indexing the empty array throws.
        return sorted[sorted.length / 2];
    }

    /** The disk of the given radius as row spans, z ascending. */
    static MandatoryCapitalRegionsV4.Footprint diskFootprint(int centerX, int centerZ, int radius) {
        // The disk has one span per row from -radius to radius, hence the 2r+1 capacity, and rows
        // come out in ascending z.
        List<MandatoryCapitalRegionsV4.RowSpan> spans = new ArrayList<>(2 * radius + 1);
        long radiusSquared = (long) radius * radius;
        for (int dz = -radius; dz <= radius; dz++) {
            // The half width is the floor of sqrt(r² − dz²). With radius 5 and dz 3 it is 4, so
            // the row covers the centre ±4; at dz ±5 it is 0, a single block.
            int half = (int) Math.floor(Math.sqrt((double) (radiusSquared - (long) dz * dz)));
            spans.add(new MandatoryCapitalRegionsV4.RowSpan(
                Math.addExact(centerZ, dz),
                Math.subtractExact(centerX, half),
                Math.addExact(centerX, half)
            ));
        }
        return new MandatoryCapitalRegionsV4.Footprint(spans);
    }
}
