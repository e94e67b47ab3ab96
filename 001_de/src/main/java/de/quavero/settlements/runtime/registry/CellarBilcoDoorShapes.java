/*
 * Precomputes the collision geometry of a multi-block sloped cellar hatch and serves lookups from
 * cached tables. The static initializer builds closed leaves, enclosures and open leaves for every
 * horizontal facing, depth row and side, then merges them into a per-part shape for each open flag
 * and damage state. Every box is written in north-facing pixel coordinates and turned by localBox,
 * while hingeHeight supplies the sloped line that the leaf and side frames follow. Lookups with a
 * vertical facing return the empty shape, and the sweep helpers list the neighbouring blocks an
 * opening leaf passes through.
 */
package de.quavero.settlements.runtime.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock.Depth;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock.Part;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared, facing-specific geometry for the Bilco-style cellar hatch.
 *
 * <p>The closed leaf is a one-pixel-thick slope rising at 22.5 degrees from a 3 px front hinge,
 * approximated by stepped boxes. The lower enclosure adds side frames, a back deck and a one-pixel
 * front sill; the open leaves stand at 45 degrees beside the side frames.</p>
 */
final class CellarBilcoDoorShapes {
    private static final double PIXEL = 1.0 / 16.0;

    private static final double CLOSED_SLOPE_RADIANS = Math.toRadians(22.5);
    /**
     * About 0.414 px of rise per pixel of depth, so a 32 px run climbs from the 3 px hinge to
     * about 16.25 px, matching BACK_DECK_BOTTOM.
     */
    private static final double CLOSED_RISE_PER_DEPTH_PIXEL =
            Math.tan(CLOSED_SLOPE_RADIANS);
    private static final double FRONT_HINGE_HEIGHT = 3.0;
    /**
     * Step boxes span from half a pixel below the near centre to half a pixel above the far
     * centre, so a 2 px row is about 1 + 0.83 = 1.83 px tall.
     */
    private static final double CLOSED_LEAF_HALF_THICKNESS = 0.5;
    /**
     * The deck spans y 16.25 to 17.25 px, which is 0.25 to 1.25 px inside the block above;
     * buildUpperEnclosure subtracts 16 for that reason.
     */
    private static final double BACK_DECK_BOTTOM = 16.25;
    private static final double BACK_DECK_TOP = 17.25;
    private static final double SIDE_FRAME_WIDTH = 2.0;
    private static final double FRONT_SILL_HEIGHT = 1.0;
    private static final double FRONT_SILL_DEPTH = 2.0;
    private static final double COLLISION_DEPTH_STEP = 2.0;

    private static final double OPEN_ANGLE_RADIANS = Math.toRadians(45.0);
    private static final double OPEN_OUTWARD_PER_LENGTH =
            Math.sin(OPEN_ANGLE_RADIANS);
    private static final double OPEN_UP_PER_LENGTH = Math.cos(OPEN_ANGLE_RADIANS);
    private static final double OPEN_LEAF_LENGTH =
            15.5;
    private static final double OPEN_LEAF_HALF_THICKNESS = 0.5;
    private static final double OPEN_THICKNESS_PROJECTION =
            OPEN_LEAF_HALF_THICKNESS * Math.sqrt(0.5);
    private static final double OPEN_DEPTH_STEP = 4.0;
    private static final double OPEN_LENGTH_STEP = 2.0;

    /** Hinge line of the left open leaf, at the inside of the side frame (x = 2px). */
    private static final double LEFT_HINGE_X = SIDE_FRAME_WIDTH;

    /**
     * The first index of every table is horizontalIndex(facing); the last index of the side tables
     * is 0 for left and 1 for right.
     */
    private static final VoxelShape[][] CLOSED_LEAVES = new VoxelShape[4][Depth.values().length];
    private static final VoxelShape[][][] LOWER_ENCLOSURES = new VoxelShape[4][Depth.values().length][2];
    private static final VoxelShape[][][] UPPER_ENCLOSURES = new VoxelShape[4][Depth.values().length][2];
    private static final VoxelShape[][][] OPEN_LEAVES = new VoxelShape[4][Depth.values().length][2];
    /**
     * Indexed by [facing][part ordinal][open ? 1 : 0][damage ordinal] and filled entirely in the
     * static block, so lookups never build shapes.
     */
    private static final VoxelShape[][][][] PHYSICAL_SHAPES =
            new VoxelShape[4][Part.values().length][2][DoorDamageState.values().length];

    static {
        // Only the four horizontal facings are built, which matches the four slots that
        // horizontalIndex hands out.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            int facingIndex = horizontalIndex(facing);

            for (Depth depth : Depth.values()) {
                int depthIndex = depth.ordinal();
                CLOSED_LEAVES[facingIndex][depthIndex] = buildClosedLeaf(depth, facing);

                for (boolean right : new boolean[]{false, true}) {
                    int sideIndex = right ? 1 : 0;
                    LOWER_ENCLOSURES[facingIndex][depthIndex][sideIndex] =
                            buildLowerEnclosure(depth, right, facing);
                    // The upper enclosure ignores the side, so both side slots hold the same
                    // shape.
                    UPPER_ENCLOSURES[facingIndex][depthIndex][sideIndex] =
                            buildUpperEnclosure(depth, facing);
                    OPEN_LEAVES[facingIndex][depthIndex][sideIndex] =
                            buildOpenLeaf(depth, right, facing);
                }
            }

            // Lower front and middle parts combine the enclosure with the closed, damaged or open leaf;
            // all other parts use the enclosure alone.
            for (Part part : Part.values()) {
                VoxelShape enclosure = (part.upper()
                        ? UPPER_ENCLOSURES
                        : LOWER_ENCLOSURES)[facingIndex][part.depth().ordinal()][part.right() ? 1 : 0];
                for (boolean open : new boolean[]{false, true}) {
                    for (DoorDamageState damage : DoorDamageState.values()) {
                        VoxelShape shape = enclosure;
                        if (!part.upper() && !part.back()) {
                            // Open takes precedence over damage, so an open door uses the same
                            // open leaf for every damage state; damaged closed leaves are built
                            // for each part and are not cached in a table of their own.
                            VoxelShape leaf = open
                                    ? OPEN_LEAVES[facingIndex][part.depth().ordinal()][part.right() ? 1 : 0]
                                    : damage == DoorDamageState.INTACT
                                        ? CLOSED_LEAVES[facingIndex][part.depth().ordinal()]
                                        : buildClosedDamagedLeaf(part.depth(), part.right(), facing, damage);
                            // optimize merges the many stepped boxes into a compact shape before
                            // it is stored.
                            shape = Shapes.or(enclosure, leaf).optimize();
                        }
                        PHYSICAL_SHAPES[facingIndex][part.ordinal()][open ? 1 : 0][damage.ordinal()] = shape;
                    }
                }
            }
        }
    }

    private CellarBilcoDoorShapes() {
    }

    static VoxelShape closedLeaf(Depth depth, Direction facing) {
        int facingIndex = horizontalIndex(facing);
        // A vertical facing gives -1, which yields the empty shape instead of an out-of-range
        // index.
        return facingIndex < 0 ? Shapes.empty() : CLOSED_LEAVES[facingIndex][depth.ordinal()];
    }

    static VoxelShape enclosure(boolean upper, Depth depth, boolean right, Direction facing) {
        int facingIndex = horizontalIndex(facing);
        if (facingIndex < 0) {
            return Shapes.empty();
        }
        return (upper ? UPPER_ENCLOSURES : LOWER_ENCLOSURES)[facingIndex][depth.ordinal()][right ? 1 : 0];
    }

    static VoxelShape openLeaf(Depth depth, boolean right, Direction facing) {
        int facingIndex = horizontalIndex(facing);
        return facingIndex < 0 ? Shapes.empty() : OPEN_LEAVES[facingIndex][depth.ordinal()][right ? 1 : 0];
    }

    static VoxelShape physical(Part part, Direction facing, boolean open) {
        // Uses the shape cached for the INTACT damage state.
        return physical(part, facing, open, DoorDamageState.INTACT);
    }

    static VoxelShape physical(Part part, Direction facing, boolean open,
                               DoorDamageState damage) {
        int facingIndex = horizontalIndex(facing);
        return facingIndex < 0
                ? Shapes.empty()
                : PHYSICAL_SHAPES[facingIndex][part.ordinal()][open ? 1 : 0][damage.ordinal()];
    }

    private static VoxelShape buildClosedDamagedLeaf(Depth partDepth, boolean right,
                                                     Direction facing, DoorDamageState damage) {
        if (partDepth == Depth.BACK) {
            return Shapes.empty();
        }
        // width and depth are half-width and full depth: SMALL cuts x 6..10 and 4 px deep, and any
        // other non-intact state cuts x 4..12 and 8 px deep.
        double width = damage == DoorDamageState.SMALL ? 2.0 : 4.0;
        double depth = damage == DoorDamageState.SMALL ? 4.0 : 8.0;
        // On MIDDLE the hole starts at z=0, otherwise it ends at z=16; SMALL on FRONT therefore
        // covers z 12..16.
        double holeMinZ = partDepth == Depth.MIDDLE ? 0.0 : 16.0 - depth;
        double holeMaxZ = partDepth == Depth.MIDDLE ? depth : 16.0;
        double holeMinX = 8.0 - width;
        double holeMaxX = 8.0 + width;
        VoxelShape result = Shapes.empty();
        double rowStart = partDepth.offset() * 16.0;
        for (double z0 = 0.0; z0 < 16.0; z0 += COLLISION_DEPTH_STEP) {
            double z1 = Math.min(16.0, z0 + COLLISION_DEPTH_STEP);
            double nearCenter = hingeHeight(rowStart + z0);
            double farCenter = hingeHeight(rowStart + z1);
            // A strict overlap test: with a hole at z 12..16 the row 10..12 is left whole because
            // 12 > 12 is false.
            boolean inHoleDepth = z0 < holeMaxZ && z1 > holeMinZ;
            // Rows overlapping the hole are split into the pieces left and right of it.
            if (!inHoleDepth || holeMinX > 0.0) {
                result = Shapes.or(result, localBox(facing,
                        0.0, nearCenter - CLOSED_LEAF_HALF_THICKNESS, z0,
                        inHoleDepth ? holeMinX : 16.0,
                        farCenter + CLOSED_LEAF_HALF_THICKNESS, z1));
            }
            // Adds the piece right of the hole, from holeMaxX to the full width.
            if (inHoleDepth && holeMaxX < 16.0) {
                result = Shapes.or(result, localBox(facing, holeMaxX,
                        nearCenter - CLOSED_LEAF_HALF_THICKNESS, z0, 16.0,
                        farCenter + CLOSED_LEAF_HALF_THICKNESS, z1));
            }
        }
        return result.optimize();
    }

    /** Passage lane over the stair cell, from the sill height to the top of the block. */
    static VoxelShape stairPassageLane(Direction facing) {
        // 10 px wide, centred at x 3..13, running the full depth from the sill top up to 16 px.
        return localBox(facing, 3.0, FRONT_SILL_HEIGHT, 0.0, 13.0, 16.0, 16.0);
    }

    /** Player exit lane across the front edge, reaching from the sill height into the block above. */
    static VoxelShape playerExitLane(Direction facing) {
        // z -4..4 px straddles the local front edge at z=0, and the top at 31 px reaches 15 px
        // into the block above.
        return localBox(facing, 3.0, FRONT_SILL_HEIGHT, -4.0, 13.0, 31.0, 4.0);
    }

    /**
     * Positions swept by the leaves while opening the hatch: for both depth rows, the block beside
     * each leaf on its outer side and the block above it.
     */
    static List<BlockPos> openingSweepPositions(BlockPos origin, Direction facing) {
        // Clockwise of the facing is local +x, where the right leaf sits; counter-clockwise is the
        // outer side of the left leaf.
        Direction right = facing.getClockWise();
        Direction leftOutside = facing.getCounterClockWise();
        Direction back = facing.getOpposite();
        List<BlockPos> result = new ArrayList<>(8);
        for (int depth = 0; depth < 2; depth++) {
            // Row 1 is the block one step toward the back, opposite the facing.
            BlockPos leftLeaf = depth == 0 ? origin : origin.relative(back);
            BlockPos rightLeaf = leftLeaf.relative(right);
            BlockPos leftSweep = leftLeaf.relative(leftOutside);
            BlockPos rightSweep = rightLeaf.relative(right);
            result.add(leftSweep);
            result.add(leftSweep.above());
            result.add(rightSweep);
            result.add(rightSweep.above());
        }
        // Eight positions, in the order left sweep, the block above it, right sweep, the block
        // above it, for each row; the returned list cannot be modified.
        return List.copyOf(result);
    }

    static boolean openingSweepIsClear(BlockPos origin, Direction facing,
                                       Predicate<BlockPos> collisionFree) {
        // Stops at the first position the predicate rejects.
        for (BlockPos target : openingSweepPositions(origin, facing)) {
            if (!collisionFree.test(target)) {
                return false;
            }
        }
        return true;
    }

    private static VoxelShape buildClosedLeaf(Depth depth, Direction facing) {
        if (depth == Depth.BACK) {
            return Shapes.empty();
        }
        VoxelShape result = Shapes.empty();
        // rowStart turns the row offset into assembly-depth pixels, so the slope carries on across
        // adjacent rows.
        double rowStart = depth.offset() * 16.0;
        for (double z0 = 0.0; z0 < 16.0; z0 += COLLISION_DEPTH_STEP) {
            double z1 = Math.min(16.0, z0 + COLLISION_DEPTH_STEP);
            // For a row starting at 0 with z0=0 the centres are 3 and about 3.83, giving a box
            // from y 2.5 to about 4.33 px.
            double nearCenter = hingeHeight(rowStart + z0);
            double farCenter = hingeHeight(rowStart + z1);
            result = Shapes.or(result, localBox(facing, 0.0,
                    nearCenter - CLOSED_LEAF_HALF_THICKNESS, z0, 16.0,
                    farCenter + CLOSED_LEAF_HALF_THICKNESS, z1));
        }
        return result.optimize();
    }

    private static VoxelShape buildLowerEnclosure(Depth depth, boolean right, Direction facing) {
        // Side frames are 2 px wide: x 0..2 on the left and x 14..16 on the right.
        double minX = right ? 16.0 - SIDE_FRAME_WIDTH : 0.0;
        double maxX = right ? 16.0 : SIDE_FRAME_WIDTH;
        VoxelShape result = Shapes.empty();
        if (depth == Depth.BACK) {
            // The back-row frame is solid from the floor up to the underside of the deck.
            result = localBox(facing, minX, 0.0, 0.0, maxX, BACK_DECK_BOTTOM, 16.0);
        } else {
            double rowStart = depth.offset() * 16.0;
            for (double z0 = 0.0; z0 < 16.0; z0 += COLLISION_DEPTH_STEP) {
                double z1 = Math.min(16.0, z0 + COLLISION_DEPTH_STEP);
                // Each frame step reaches the hinge height at the row's far edge, so the frame
                // tops follow the leaf's centre line.
                result = Shapes.or(result, localBox(facing, minX, 0.0, z0, maxX,
                        hingeHeight(rowStart + z1), z1));
            }
        }

        // Only the FRONT row gets the sill, at 1 px high and 2 px deep.
        if (depth == Depth.FRONT) {
            // One-pixel front sill across the full width.
            result = Shapes.or(result, localBox(facing, 0.0, 0.0, 0.0, 16.0,
                    FRONT_SILL_HEIGHT, FRONT_SILL_DEPTH));
        }
        return result.optimize();
    }

    private static VoxelShape buildUpperEnclosure(Depth depth, Direction facing) {
        if (depth != Depth.BACK) {
            return Shapes.empty();
        }
        // The back deck, 1 px thick, in the coordinates of the block above.
        return localBox(facing, 0.0, BACK_DECK_BOTTOM - 16.0, 0.0, 16.0, BACK_DECK_TOP - 16.0, 16.0);
    }

    private static VoxelShape buildOpenLeaf(Depth depth, boolean right, Direction facing) {
        if (depth == Depth.BACK) {
            return Shapes.empty();
        }

        VoxelShape result = Shapes.empty();
        double rowStart = depth.offset() * 16.0;
        // Four 4 px depth rows by eight length segments give 32 boxes before optimize.
        for (double z0 = 0.0; z0 < 16.0; z0 += OPEN_DEPTH_STEP) {
            double z1 = Math.min(16.0, z0 + OPEN_DEPTH_STEP);
            double nearHingeY = hingeHeight(rowStart + z0);
            double farHingeY = hingeHeight(rowStart + z1);
            for (double length0 = 0.0; length0 < OPEN_LEAF_LENGTH; length0 += OPEN_LENGTH_STEP) {
                double length1 = Math.min(OPEN_LEAF_LENGTH, length0 + OPEN_LENGTH_STEP);
                // The first segment gives x from 2 − 1.41 − 0.35 ≈ 0.23 to 2.35 px; at the full
                // 15.5 px length minX is about −9.3 px, inside the neighbouring block that
                // openingSweepPositions checks.
                double minX = LEFT_HINGE_X - length1 * OPEN_OUTWARD_PER_LENGTH - OPEN_THICKNESS_PROJECTION;
                double maxX = LEFT_HINGE_X - length0 * OPEN_OUTWARD_PER_LENGTH + OPEN_THICKNESS_PROJECTION;
                if (right) {
                    // Mirrors about x = 8, so 0.23..2.35 becomes 13.65..15.77 px.
                    double mirroredMin = 16.0 - maxX;
                    maxX = 16.0 - minX;
                    minX = mirroredMin;
                }
                // The leaf rises as fast as it swings outward; in the front row its top can reach
                // about 9.63 + 10.96 + 0.35 ≈ 20.9 px, above the block.
                result = Shapes.or(result, localBox(facing, minX,
                        nearHingeY + length0 * OPEN_UP_PER_LENGTH - OPEN_THICKNESS_PROJECTION,
                        z0,
                        maxX,
                        farHingeY + length1 * OPEN_UP_PER_LENGTH + OPEN_THICKNESS_PROJECTION,
                        z1));
            }
        }
        return result.optimize();
    }

    private static double hingeHeight(double assemblyDepthPixels) {
        // hingeHeight(0) = 3 and hingeHeight(16) ≈ 9.63 px.
        return FRONT_HINGE_HEIGHT
                + assemblyDepthPixels * CLOSED_RISE_PER_DEPTH_PIXEL;
    }

    private static int horizontalIndex(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> -1;
        };
    }

    /** Box in local pixels, defined for north facing and rotated to the given facing. */
    private static VoxelShape localBox(Direction facing,
                                       double minX, double minY, double minZ,
                                       double maxX, double maxY, double maxZ) {
        // Scales from pixels to block units before rotating, so callers give every coordinate in
        // pixels.
        double x0 = minX * PIXEL;
        double y0 = minY * PIXEL;
        double z0 = minZ * PIXEL;
        double x1 = maxX * PIXEL;
        double y1 = maxY * PIXEL;
        double z1 = maxZ * PIXEL;

        return switch (facing) {
            case NORTH -> Shapes.box(x0, y0, z0, x1, y1, z1);
            // Local z becomes world x measured from the east edge: local z 0..2 px maps to world x
            // 14..16 px.
            case EAST -> Shapes.box(1.0 - z1, y0, x0, 1.0 - z0, y1, x1);
            // A half turn mirrors both x and z about the block centre.
            case SOUTH -> Shapes.box(1.0 - x1, y0, 1.0 - z1, 1.0 - x0, y1, 1.0 - z0);
            case WEST -> Shapes.box(z0, y0, 1.0 - x1, z1, y1, 1.0 - x0);
            // Vertical facings produce no geometry.
            default -> Shapes.empty();
        };
    }

}
