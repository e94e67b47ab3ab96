/*
 * Validated geometry of a trader safezone, made of the zone box, a horizontally facing gate,
 * lamps, a generator, a bunker hatch, a hide anchor and the bunker interior. The compact
 * constructor accepts only version 1 and stores positions in immutable form. It also checks that
 * each piece lies inside the area, so every instance meets these containment rules. gateCells
 * derives the gate's 24 block cells from its master position and facing.
 */
package de.quavero.settlements.runtime.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public record TraderSafezoneGeometry(
        int version,
        AABB area,
        BlockPos gateMaster,
        Direction gateFacing,
        List<BlockPos> lamps,
        BlockPos generator,
        BlockPos bunkerHatch,
        BlockPos bunkerHideAnchor,
        AABB bunkerInterior) {
    public TraderSafezoneGeometry {
        if (version != 1) throw new IllegalArgumentException("unsupported trader safezone geometry");
        requireBox(area, "safezone area");
        requireBox(bunkerInterior, "bunker interior");
        // immutable() is applied so that a mutable BlockPos passed in cannot change after
        // validation.
        gateMaster = Objects.requireNonNull(gateMaster, "gate master").immutable();
        gateFacing = Objects.requireNonNull(gateFacing, "gate facing");
        if (gateFacing.getAxis().isVertical()) {
            throw new IllegalArgumentException("gate must face horizontally");
        }
        generator = Objects.requireNonNull(generator, "generator").immutable();
        bunkerHatch = Objects.requireNonNull(bunkerHatch, "bunker hatch").immutable();
        bunkerHideAnchor = Objects.requireNonNull(bunkerHideAnchor, "bunker hide anchor").immutable();
        lamps = Objects.requireNonNull(lamps, "lamps").stream()
                .map(pos -> Objects.requireNonNull(pos, "lamp position").immutable()).toList();
        // Between 1 and 64 lamps are allowed, and they must be distinct by coordinates.
        if (lamps.isEmpty() || lamps.size() > 64
                || new HashSet<>(lamps).size() != lamps.size()) {
            throw new IllegalArgumentException("safezone requires 1..64 distinct lamps");
        }
        // The hide anchor and the cell above it must both lie in the bunker interior, so the
        // hiding space is two blocks tall.
        if (!containsBox(area, bunkerInterior)
                || !containsCell(bunkerInterior, bunkerHideAnchor)
                || !containsCell(bunkerInterior, bunkerHideAnchor.above())) {
            throw new IllegalArgumentException("bunker and trader free space must lie inside the safezone");
        }
        for (BlockPos lamp : lamps) requireCell(area, lamp);
        requireCell(area, generator);
        requireCell(area, bunkerHatch);
        // The gate cells are checked last, once the facing is known to be horizontal.
        for (BlockPos gate : gateCells(gateMaster, gateFacing)) requireCell(area, gate);
    }
    public List<BlockPos> gateCells() { return gateCells(gateMaster, gateFacing); }
    private static List<BlockPos> gateCells(BlockPos master, Direction facing) {
        // along is the facing turned clockwise as seen from above, so the gate runs across the
        // facing direction.
        Direction along = switch (facing) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            case WEST -> Direction.NORTH;
            default -> throw new IllegalArgumentException("gate must face horizontally");
        };
        ArrayList<BlockPos> cells = new ArrayList<>(24);
        // The gate is 8 cells wide and 3 high; with the master at (0,64,0) facing NORTH, it covers
        // x 0..7, y 64..66 and z 0.
        for (int y = 0; y < 3; y++)
            for (int i = 0; i < 8; i++) cells.add(master.relative(along, i).above(y));
        return List.copyOf(cells);
    }
    public static boolean containsCell(AABB box, BlockPos pos) {
        // A cell counts as inside only if its whole unit cube fits; a box from 0 to 2 on x
        // contains cells 0 and 1 but not 2.
        return pos.getX() >= box.minX && pos.getX() + 1.0 <= box.maxX
                && pos.getY() >= box.minY && pos.getY() + 1.0 <= box.maxY
                && pos.getZ() >= box.minZ && pos.getZ() + 1.0 <= box.maxZ;
    }
    private static void requireCell(AABB box, BlockPos pos) {
        if (!containsCell(box, pos)) throw new IllegalArgumentException("infrastructure outside safezone: " + pos);
    }
    private static boolean containsBox(AABB outer, AABB inner) {
        return inner.minX >= outer.minX && inner.maxX <= outer.maxX
                && inner.minY >= outer.minY && inner.maxY <= outer.maxY
                && inner.minZ >= outer.minZ && inner.maxZ <= outer.maxZ;
    }
    private static void requireBox(AABB box, String name) {
        Objects.requireNonNull(box, name);
        for (double value : new double[]{box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}) {
            // Each bound must be finite, a whole number and at most 30,000,001 in magnitude.
            if (!Double.isFinite(value) || value != Math.rint(value) || Math.abs(value) > 30_000_001.0) {
                throw new IllegalArgumentException(name + " requires bounded whole-cell coordinates");
            }
        }
        // Each axis needs a positive extent of at most 128 cells.
        if (box.maxX <= box.minX || box.maxY <= box.minY || box.maxZ <= box.minZ
                || box.maxX - box.minX > 128 || box.maxY - box.minY > 128
                || box.maxZ - box.minZ > 128) {
            throw new IllegalArgumentException(name + " must be nonempty and bounded to 128 cells per axis");
        }
    }
}
