/*
 * Maps a signed lateral offset across a 13-block road to a surface role, then turns that role into
 * a block state. World coordinates choose where sidewalk wear and center dashes appear. Roles from
 * overlapping roads are combined with merge before a state is picked, and clearanceTopY sets how
 * high terrain above the road is cleared. Road blocks are looked up once from the registry, with
 * vanilla blocks as fallbacks.
 */
package com.ixnovik.cities.city.surface.v4;

import de.calsator.world.port262.PortBlocks;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Profile and block palette for V4 city roads: sidewalk, asphalt, center
 * marking and clearance above the road surface.
 */
public final class V4CityRoadPalette {
    /** Road-surface roles across the 13-block profile. */
    public enum SurfaceRole {
        SIDEWALK,
        ASPHALT,
        CENTER_MARKING
    }

    public static final int SIDEWALK_WIDTH = 3;
    public static final int ASPHALT_WIDTH_PER_SIDE = 3;
    /**
     * Seven is three asphalt blocks per side plus the one-block center line; USABLE_WIDTH adds two
     * 3-block sidewalks for 13, so HALF_WIDTH is 6.
     */
    public static final int CARRIAGEWAY_WIDTH = ASPHALT_WIDTH_PER_SIDE * 2 + 1;
    public static final int USABLE_WIDTH = CARRIAGEWAY_WIDTH + SIDEWALK_WIDTH * 2;
    public static final int HALF_WIDTH = USABLE_WIDTH / 2;
    public static final int REQUIRED_CLEARANCE_BLOCKS = 5;
    public static final int CENTER_MARKING_LENGTH = 3;
    public static final int CENTER_MARKING_GAP = 3;

    private V4CityRoadPalette() {
    }

    /** Canonical profile. `lateral` is signed from the centerline. */
    public static SurfaceRole roleAtLateral(int lateral) {
        // Valid laterals run from -6 to 6; anything else throws instead of yielding a role.
        if (lateral < -HALF_WIDTH || lateral > HALF_WIDTH) {
            throw new IllegalArgumentException("Road lateral lies outside the 13-block profile");
        }
        int distance = Math.abs(lateral);
        // Distances 4 to 6 are sidewalk, 1 to 3 asphalt and 0 the center line; e.g. lateral -5 has
        // distance 5, so SIDEWALK.
        if (distance >= ASPHALT_WIDTH_PER_SIDE + 1) {
            return SurfaceRole.SIDEWALK;
        }
        return lateral == 0 ? SurfaceRole.CENTER_MARKING : SurfaceRole.ASPHALT;
    }

    public static BlockState state(SurfaceRole role, int worldX, int worldZ) {
        return switch (Objects.requireNonNull(role, "surface role")) {
            // floorMod keeps both wear patterns stable for negative coordinates; e.g. x=7, z=10
            // gives cracked, while x=4, z=0 fails the cracked test but (4+0) mod 31 = 4 gives
            // broken; the exact-arithmetic calls throw ArithmeticException on int overflow.
            case SIDEWALK -> Math.floorMod(worldX, 23) == 7 && Math.floorMod(worldZ, 5) == 0
                    ? RoadSurface.SIDEWALK_CRACKED
                    : Math.floorMod(Math.addExact(worldX, Math.multiplyExact(2, worldZ)), 31) == 4
                            ? RoadSurface.SIDEWALK_BROKEN
                            : RoadSurface.SIDEWALK;
            case ASPHALT -> RoadSurface.ASPHALT;
            case CENTER_MARKING -> RoadSurface.MARKING;
        };
    }

    /**
     * As a nested holder class it is initialised on first use, so the registry lookups run once,
     * when a state is first requested.
     */
    private static final class RoadSurface {
        static final BlockState ASPHALT = resolve("b7_roads:asphalt", PortBlocks.GRAY_CONCRETE);
        static final BlockState MARKING = resolve("b7_roads:asphalt_marking", PortBlocks.WHITE_CONCRETE);
        static final BlockState SIDEWALK = resolve("b7_roads:sidewalk", Blocks.SMOOTH_STONE);
        static final BlockState SIDEWALK_CRACKED = resolve("b7_roads:sidewalk_cracked", Blocks.CRACKED_STONE_BRICKS);
        static final BlockState SIDEWALK_BROKEN = resolve("b7_roads:sidewalk_broken", Blocks.ANDESITE);

        private static BlockState resolve(String id, Block vanillaFallback) {
            try {
                Identifier key = Identifier.tryParse(id);
                // An unparsable id, an unregistered id, an air default state or any
                // RuntimeException each lead to the vanilla fallback.
                Block block = key != null && BuiltInRegistries.BLOCK.containsKey(key)
                        ? BuiltInRegistries.BLOCK.getValue(key)
                        : null;
                if (block != null && !block.defaultBlockState().isAir()) {
                    return block.defaultBlockState();
                }
            } catch (RuntimeException ignored) {
                // Falls back to the vanilla block below.
            }
            return vanillaFallback.defaultBlockState();
        }
    }

    /** Center lane dashes: exactly three marking blocks followed by a three-block gap. */
    public static BlockState centerMarkingState(int longitudinalWorldCoordinate) {
        int period = Math.addExact(CENTER_MARKING_LENGTH, CENTER_MARKING_GAP);
        // With a period of 6, coordinates 0 to 2 are marking and 3 to 5 asphalt; floorMod maps -1
        // to 5, so asphalt.
        return Math.floorMod(longitudinalWorldCoordinate, period) < CENTER_MARKING_LENGTH
                ? RoadSurface.MARKING
                : RoadSurface.ASPHALT;
    }

    public static BlockState parkingMarkingState() {
        return RoadSurface.MARKING;
    }

    public static BlockState parkingAsphaltState() {
        return RoadSurface.ASPHALT;
    }

    /**
     * Precedence is not lexicographic: asphalt wins over both sidewalk and
     * marking, and marking wins over sidewalk.
     */
    public static SurfaceRole merge(SurfaceRole first, SurfaceRole second) {
        SurfaceRole left = Objects.requireNonNull(first, "first surface role");
        SurfaceRole right = Objects.requireNonNull(second, "second surface role");
        // The result does not depend on argument order; SIDEWALK comes back only when both inputs
        // are sidewalk.
        if (left == SurfaceRole.ASPHALT || right == SurfaceRole.ASPHALT) {
            return SurfaceRole.ASPHALT;
        }
        if (left == SurfaceRole.CENTER_MARKING || right == SurfaceRole.CENTER_MARKING) {
            return SurfaceRole.CENTER_MARKING;
        }
        return SurfaceRole.SIDEWALK;
    }

    /** Never lowers terrain and keeps at least five blocks of clearance above the road. */
    public static int clearanceTopY(int roadY, int previousGroundY) {
        // E.g. roadY 64 with ground at 66 gives 69, while ground at 72 stays 72.
        return Math.max(previousGroundY, Math.addExact(roadY, REQUIRED_CLEARANCE_BLOCKS));
    }
}
