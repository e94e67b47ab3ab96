/*
 * Turns box lists into voxel shapes. turned checks the list, rotates each box a number of
 * clockwise quarter turns about the cell's centre and unions the boxes. shape calls it with 0
 * turns, rotations with 0 and 1, and facings once per horizontal facing.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds rotated shapes from boxes given in {@code /16}, six numbers per box
 * (minX, minY, minZ, maxX, maxY, maxZ).
 */
public final class ShapeUtil {
    private ShapeUtil() {
    }

    /** The union of the boxes, unrotated. */
    public static VoxelShape shape(double... boxes) {
        return turned(0, boxes);
    }

    /**
     * Two shapes: index 0 for boxes running along the X axis as written, index 1 for the same
     * boxes turned a quarter onto the Z axis.
     */
    public static VoxelShape[] rotations(double... boxes) {
        return new VoxelShape[]{turned(0, boxes), turned(1, boxes)};
    }

    /**
     * Four shapes indexed by {@link Direction#get2DDataValue()}; the boxes are written for a block
     * facing north and turned clockwise for east, south and west.
     */
    public static VoxelShape[] facings(double... boxes) {
        // For example NORTH, whose 2D value is 2, stores the boxes unturned at index 2, and EAST
        // at index 3 gets one turn.
        VoxelShape[] out = new VoxelShape[4];
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out[d.get2DDataValue()] = turned(quarterTurns(d), boxes);
        }
        return out;
    }

    /** Clockwise quarter turns from north to the given horizontal direction. */
    public static int quarterTurns(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // NORTH and any vertical direction give no turn.
            default -> 0;
        };
    }

    /** The boxes turned clockwise (seen from above) by {@code turns} quarter turns. */
    static VoxelShape turned(int turns, double... boxes) {
        // An empty or ragged list throws; seven numbers, for example, fail here.
        if (boxes.length == 0 || boxes.length % 6 != 0) {
            throw new IllegalArgumentException("boxes need six numbers each, got " + boxes.length);
        }
        VoxelShape shape = Shapes.empty();
        for (int i = 0; i < boxes.length; i += 6) {
            double x1 = boxes[i], y1 = boxes[i + 1], z1 = boxes[i + 2];
            double x2 = boxes[i + 3], y2 = boxes[i + 4], z2 = boxes[i + 5];
            // turns & 3 keeps the count in 0 to 3: 5 gives 1 and -1 gives 3.
            for (int t = 0; t < (turns & 3); t++) {
                // (x, z) -> (16 - z, x): a quarter turn clockwise.
                double nx1 = 16 - z2, nx2 = 16 - z1;
                // The new x values are read from z before z takes the old x values, and the
                // minimum stays below the maximum; for example x 0–16, z 6–10 becomes x 6–10, z
                // 0–16.
                z1 = x1;
                z2 = x2;
                x1 = nx1;
                x2 = nx2;
            }
            shape = Shapes.or(shape, Block.box(x1, y1, z1, x2, y2, z2));
        }
        return shape.optimize();
    }
}
