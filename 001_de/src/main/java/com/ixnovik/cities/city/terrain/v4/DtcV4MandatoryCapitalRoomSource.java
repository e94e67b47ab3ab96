/*
 * Bundles the seed, dimension and biome room plan of one world with a constructive ground
 * function. The constructor refuses rooms planned for another seed.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;

import java.util.Objects;

/**
 * What the capital planners read from the Biomes side: the mandatory biome rooms of one world and
 * the deterministic constructive ground around them, which needs no level.
 */
public final class DtcV4MandatoryCapitalRoomSource {
    private final long worldSeed;
    private final String dimensionId;
    private final DtcV4BiomeRoomPlan rooms;
    private final ConstructiveSurface constructiveSurface;

    public DtcV4MandatoryCapitalRoomSource(
        long worldSeed,
        String dimensionId,
        DtcV4BiomeRoomPlan rooms,
        ConstructiveSurface constructiveSurface
    ) {
        this.worldSeed = worldSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
        this.rooms = Objects.requireNonNull(rooms, "biome room plan");
        this.constructiveSurface = Objects.requireNonNull(constructiveSurface, "constructive surface");
        // Runs after the null checks, so rooms is known to be non-null here; a seed mismatch means
        // the rooms were planned for another world.
        if (rooms.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("V4 biome rooms belong to another world seed");
        }
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String dimensionId() {
        return dimensionId;
    }

    public DtcV4BiomeRoomPlan rooms() {
        return rooms;
    }

    /** The ground the planners shape capitals against: deterministic and safe across threads. */
    public ConstructiveSurface constructivePlanningSurface() {
        return constructiveSurface;
    }

    /** Top solid block of the constructive ground at a column. */
    @FunctionalInterface
    public interface ConstructiveSurface {
        /**
         * Usually implemented by a lambda over block X and Z; the constructor accepts any non-null
         * implementation.
         */
        int groundY(int blockX, int blockZ);
    }
}
