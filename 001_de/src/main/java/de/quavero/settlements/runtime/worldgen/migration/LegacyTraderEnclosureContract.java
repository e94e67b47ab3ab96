/*
 * Fixes the identity, dimensions and block layout of one legacy template part. It computes where
 * the part's blocks land in the world for a given origin and quarter rotation.
 * expectedWorldPositions generates the block set, expectedChunkSlices and expectedWorldBounds
 * derive from it or its corners, and descriptor assembles a LegacyPartMigrationDescriptor from
 * these same functions, so the descriptor's recomputation agrees. packChunk defines the long chunk
 * key shared with LegacyPartMigrationState.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/** Pinned haendler1 supplemental placement contract. */
public final class LegacyTraderEnclosureContract {
    public static final String MIGRATION_ID = "b7_settlements:legacy/haendler1_part_1_v1";
    public static final String LOGICAL_ASSET_ID = "b7_settlements:haendler1";
    public static final String TEMPLATE_ID = "b7_settlements:building/haendler1/part_1";
    public static final String TEMPLATE_SHA256 =
            "d246317f76ded311b8b1c3d271ae5f7f025db83e78ba4727aa704aa95815ef07";
    public static final int TEMPLATE_WIDTH = 44;
    public static final int TEMPLATE_HEIGHT = 3;
    public static final int TEMPLATE_DEPTH = 44;
    public static final int EXPECTED_BLOCK_COUNT = 508;
    /**
     * These three counts sum to 172 + 316 + 20 = 508, the value of EXPECTED_BLOCK_COUNT.
     */
    public static final int EXPECTED_GRASS_COUNT = 172;
    public static final int EXPECTED_IRON_NETTING_COUNT = 316;
    public static final int EXPECTED_DOOR_COUNT = 20;

    private LegacyTraderEnclosureContract() {
    }

    /**
     * Uses placement seed 0. A different seed gives a different descriptor fingerprint.
     */
    public static LegacyPartMigrationDescriptor descriptor(
            UUID settlementUuid,
            WorldPoint origin,
            Geometry.QuarterRotation rotation) {
        return descriptor(settlementUuid, origin, rotation, 0L);
    }

    /**
     * A null settlementUuid fails inside LegacyPartMigrationKey. A null origin or rotation fails
     * while computing bounds, when transform dereferences it.
     */
    public static LegacyPartMigrationDescriptor descriptor(
            UUID settlementUuid,
            WorldPoint origin,
            Geometry.QuarterRotation rotation,
            long placementSeed) {
        BlockBox bounds = expectedWorldBounds(origin, rotation);
        List<Long> chunks = expectedChunkSlices(origin, rotation);
        return new LegacyPartMigrationDescriptor(
                new LegacyPartMigrationKey(settlementUuid, MIGRATION_ID),
                LOGICAL_ASSET_ID,
                TEMPLATE_ID,
                TEMPLATE_SHA256,
                origin,
                bounds,
                rotation,
                false,
                TEMPLATE_WIDTH,
                TEMPLATE_HEIGHT,
                TEMPLATE_DEPTH,
                EXPECTED_BLOCK_COUNT,
                placementSeed,
                chunks);
    }

    /** Canonical world-space non-air block set after deterministic rotation. */
    public static List<Geometry.BlockPosition> expectedWorldPositions(
            WorldPoint origin,
            Geometry.QuarterRotation rotation) {
        if (origin == null) {
            throw new IllegalArgumentException("origin is required");
        }
        if (rotation == null) {
            throw new IllegalArgumentException("rotation is required");
        }
        ArrayList<Geometry.BlockPosition> positions =
                new ArrayList<>(EXPECTED_BLOCK_COUNT);
        // Only the outer ring of the 44 by 44 footprint is filled: 4 * 44 - 4 = 172 columns. The 4
        // corners get one block at y 0, and the other 168 columns get three blocks at y 0 to 2,
        // giving 4 + 504 = 508.
        for (int x = 0; x < TEMPLATE_WIDTH; x++) {
            for (int z = 0; z < TEMPLATE_DEPTH; z++) {
                boolean perimeter = x == 0 || x == TEMPLATE_WIDTH - 1
                        || z == 0 || z == TEMPLATE_DEPTH - 1;
                if (!perimeter) {
                    continue;
                }
                positions.add(transform(origin, rotation, x, 0, z));
                boolean corner = (x == 0 || x == TEMPLATE_WIDTH - 1)
                        && (z == 0 || z == TEMPLATE_DEPTH - 1);
                if (!corner) {
                    positions.add(transform(origin, rotation, x, 1, z));
                    positions.add(transform(origin, rotation, x, 2, z));
                }
            }
        }
        // Sorting by BlockPosition's natural order makes the returned list independent of loop
        // order and rotation.
        positions.sort(Comparator.naturalOrder());
        // Guards the hard-coded loop against drifting from EXPECTED_BLOCK_COUNT.
        if (positions.size() != EXPECTED_BLOCK_COUNT) {
            throw new IllegalStateException(
                    "pinned trader supplement geometry changed: " + positions.size());
        }
        return List.copyOf(positions);
    }

    /** Inclusive tight world bounds after rotating four opposing transform corners. */
    public static BlockBox expectedWorldBounds(
            WorldPoint origin,
            Geometry.QuarterRotation rotation) {
        // For EAST at origin (100, 64, 200), the four corners map to x values 100 and 57, y values
        // 64 and 66, and z values 200 and 243. The box is therefore (57, 64, 200) to (100, 66,
        // 243). The box spans y 0 to 2 even though corner columns only fill y 0.
        List<Geometry.BlockPosition> corners = List.of(
                transform(origin, rotation, 0, 0, 0),
                transform(origin, rotation, TEMPLATE_WIDTH - 1, 0, 0),
                transform(origin, rotation, 0, TEMPLATE_HEIGHT - 1,
                        TEMPLATE_DEPTH - 1),
                transform(origin, rotation, TEMPLATE_WIDTH - 1, TEMPLATE_HEIGHT - 1,
                        TEMPLATE_DEPTH - 1));
        int minX = corners.stream().mapToInt(Geometry.BlockPosition::x).min()
                .orElseThrow();
        int minY = corners.stream().mapToInt(Geometry.BlockPosition::y).min()
                .orElseThrow();
        int minZ = corners.stream().mapToInt(Geometry.BlockPosition::z).min()
                .orElseThrow();
        int maxX = corners.stream().mapToInt(Geometry.BlockPosition::x).max()
                .orElseThrow();
        int maxY = corners.stream().mapToInt(Geometry.BlockPosition::y).max()
                .orElseThrow();
        int maxZ = corners.stream().mapToInt(Geometry.BlockPosition::z).max()
                .orElseThrow();
        return new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Sorted packed 16x16 chunk columns touched by the transformed block set. */
    public static List<Long> expectedChunkSlices(
            WorldPoint origin,
            Geometry.QuarterRotation rotation) {
        // TreeSet removes repeated chunks and orders them by signed packed value, which is mainly
        // by Z, since Z occupies the high bits.
        TreeSet<Long> slices = new TreeSet<>();
        for (Geometry.BlockPosition position : expectedWorldPositions(origin, rotation)) {
            slices.add(packChunk(Math.floorDiv(position.x(), 16),
                    Math.floorDiv(position.z(), 16)));
        }
        return List.copyOf(slices);
    }

    /**
     * X goes in the low 32 bits and Z in the high 32 bits. Masking stops a negative X from
     * sign-extending into the Z half. For example, packChunk(-1, 0) is 0x00000000FFFFFFFF, and
     * unpackChunkX casts it back to -1.
     */
    public static long packChunk(int chunkX, int chunkZ) {
        return ((long) chunkX & 0xFFFF_FFFFL) | (((long) chunkZ & 0xFFFF_FFFFL) << 32);
    }

    public static int unpackChunkX(long packed) {
        return (int) packed;
    }

    public static int unpackChunkZ(long packed) {
        // The unsigned shift and then the int cast recover a negative Z exactly.
        return (int) (packed >>> 32);
    }

    /** Four horizontal quarter turns produce a positive-determinant bijection. */
    private static Geometry.BlockPosition transform(
            WorldPoint origin,
            Geometry.QuarterRotation rotation,
            int localX,
            int localY,
            int localZ) {
        int transformedX;
        int transformedZ;
        // Rotates the local XZ offset about the origin and leaves y unchanged. For example, EAST
        // sends local (43, 0) to offset (0, 43).
        switch (rotation) {
            case NORTH -> {
                transformedX = localX;
                transformedZ = localZ;
            }
            case EAST -> {
                transformedX = -localZ;
                transformedZ = localX;
            }
            case SOUTH -> {
                transformedX = -localX;
                transformedZ = -localZ;
            }
            case WEST -> {
                transformedX = localZ;
                transformedZ = -localX;
            }
            // Thrown for any rotation constant other than the four handled above.
            default -> throw new IllegalStateException("unsupported quarter rotation "
                    + rotation);
        }
        // addExact throws ArithmeticException instead of wrapping around if an origin near the int
        // limits overflows.
        return new Geometry.BlockPosition(
                Math.addExact(origin.x(), transformedX),
                Math.addExact(origin.y(), localY),
                Math.addExact(origin.z(), transformedZ));
    }
}
