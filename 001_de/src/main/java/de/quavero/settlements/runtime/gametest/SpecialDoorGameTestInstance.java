/*
 * Runs one game test that exercises two special multiblock doors, the cellar Bilco door in its
 * wood and metal variants and the exterior door with a fixed sidelight, and turns any thrown error
 * into a single test failure. For every horizontal facing (and, for the sidelight door, every
 * sidelight side) each pass builds the full assembly part by part. It drives damage and repair
 * through the block-HP API, opens the door with a simulated use, and checks collision bounds and
 * state transforms. Each pass ends by breaking one cell and expecting every cell of the group to
 * become air. The Bilco pass also clears a shared sandbox before each facing and checks that a
 * solid block in the swept volume keeps the door shut.
 */
package de.quavero.settlements.runtime.gametest;

import de.morau.dtccore.api.BlockHpApi;
import de.morau.dtccore.blockhp.BlockMaterial;
import de.morau.dtccore.blockhp.RepairMaterials;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.DoorDamageState;
import de.quavero.settlements.runtime.registry.ExteriorSidelightDoorBlock;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Runtime contracts for Bilco and fixed-sidelight doors.
 *
 * <p>The tests place both assemblies in every horizontal facing, check shared HP, damage
 * states, collision geometry, opening, transform round-trips and breaking of the complete
 * group.
 */
final class SpecialDoorGameTestInstance extends FunctionGameTestInstance {
    /**
     * The always-pass function is only handed to the superclass; the overridden run below never
     * calls it, so the assertions here are the whole test.
     */
    SpecialDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
    }

    /** Runs all focused Bilco and sidelight-door assertions for the current game-test sandbox. */
    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable covers failed helper assertions, the casts of the registry blocks and
        // the empty optionals from orElseThrow, so each of them ends as a fail call with the cause
        // in the message. A throw from any pass skips the later passes and succeed.
        try {
            assertBilcoVariant(
                    helper,
                    (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD.get(),
                    new BlockPos(4, 2, 4));
            assertBilcoVariant(
                    helper,
                    (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_METAL.get(),
                    new BlockPos(14, 2, 4));
            assertSidelightDoor(helper,
                    (ExteriorSidelightDoorBlock) RuntimeBlocks.EXTERIOR_SIDELIGHT_DOOR.get(),
                    new BlockPos(24, 2, 4));
            helper.succeed();
        } catch (Throwable throwable) {
            helper.fail("special multiblock door contract failed: " + throwable);
        }
    }

    /**
     * Checks one Bilco variant at a fixed offset, once per horizontal facing, on a 12-cell
     * footprint whose positions come from door.positions. Each facing ends by destroying the
     * assembly, and the next facing starts with a sandbox reset.
     */
    private static void assertBilcoVariant(
            GameTestHelper helper,
            CellarBilcoDoorBlock door,
            BlockPos relativeOrigin) {
        // The door API and the level calls take this absolute origin, but helper.useBlock below
        // takes relativeOrigin, so both forms are kept.
        BlockPos origin = helper.absolutePos(relativeOrigin);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Clears the footprints and opening sweeps of all four facings, not only the current
            // one, so cells or stone left by an earlier case cannot block this placement or its
            // sweep.
            resetBilcoSandbox(helper, door, origin);
            BlockState root = door.defaultBlockState()
                    .setValue(CellarBilcoDoorBlock.FACING, facing)
                    .setValue(CellarBilcoDoorBlock.OPEN, false)
                    .setValue(CellarBilcoDoorBlock.PART,
                            CellarBilcoDoorBlock.Part.LOWER_FRONT_LEFT);
            placeBilco(helper, door, origin, root);
            helper.assertValueEqual(door.positions(origin, facing).size(), 12,
                    "Bilco footprint must be 2x3x2");
            helper.assertTrue(door.isComplete(helper.getLevel(), origin, root),
                    "closed Bilco assembly must be complete for " + facing);
            // Damage is applied to the upper rear cell; every other part must resolve to
            // the same HP master below.
            BlockPos hpHit = door.positions(origin, facing)
                    .get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
            // This first small hit makes the HP record exist; snapshot would otherwise be empty
            // and orElseThrow would fail, since a fully repaired door has no record (see the
            // assertion after the repair).
            BlockHpApi.damage(helper.getLevel(), hpHit, 10.0, 1.0,
                    BlockHpApi.DamageKind.MELEE, null);
            BlockHpApi.Snapshot initialSnapshot = BlockHpApi.snapshot(helper.getLevel(), hpHit)
                    .orElseThrow();
            initialSnapshot.currentHp();
            int maxHp = initialSnapshot.profile().maxHp();
            boolean metal = door instanceof CellarBilcoDoorBlock.Metal;
            helper.assertValueEqual(initialSnapshot.profile().material(),
                    metal ? BlockMaterial.DOOR_METAL : BlockMaterial.DOOR_WOOD,
                    "Bilco material class must follow the actual door variant");
            // The repair requirement is looked up from the live state at the origin, so the
            // expected display item checks the placed block and not just the variant class.
            RepairMaterials.Requirement repair = RepairMaterials.forBlock(
                    helper.getLevel().getBlockState(origin),
                    initialSnapshot.profile(),
                    25);
            helper.assertValueEqual(repair.displayItem(),
                    metal ? Items.IRON_INGOT : Items.OAK_PLANKS,
                    "Bilco hammer repair must consume its own construction material");

            // Damage adds up from the hits: 10 plus 0.35 of max HP here, then 0.25 more below.
            // With a max HP of 100 that is 45 lost (55 left), which must show SMALL on every part,
            // and then 70 lost (30 left), which must show LARGE.
            BlockHpApi.damage(helper.getLevel(), hpHit, maxHp * 0.35, 1.0,
                    BlockHpApi.DamageKind.MELEE, null);
            for (BlockPos target : door.positions(origin, facing).values()) {
                helper.assertValueEqual(helper.getLevel().getBlockState(target)
                                .getValue(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.SMALL,
                        "small Bilco damage stage must synchronize to all 12 parts");
            }

            BlockHpApi.damage(helper.getLevel(), hpHit, maxHp * 0.25, 1.0,
                    BlockHpApi.DamageKind.MELEE, null);
            for (Map.Entry<CellarBilcoDoorBlock.Part, BlockPos> entry
                    : door.positions(origin, facing).entrySet()) {
                BlockState actual = helper.getLevel().getBlockState(entry.getValue());
                // door.origin must map every cell back to the same origin from its position and
                // state alone, and that origin must also be the HP master checked next.
                helper.assertValueEqual(door.origin(entry.getValue(), actual), origin,
                        "Bilco origin round-trip " + facing + "/" + entry.getKey());
                BlockHpApi.Snapshot hp = BlockHpApi.snapshot(helper.getLevel(), entry.getValue())
                        .orElseThrow();
                helper.assertValueEqual(hp.master(), origin,
                        "all 12 Bilco cells must use one HP master");
                helper.assertValueEqual(hp.currentHp(),
                        BlockHpApi.snapshot(helper.getLevel(), origin).orElseThrow().currentHp(),
                        "all 12 Bilco cells must expose the same HP");
                helper.assertValueEqual(actual.getValue(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.LARGE,
                        "large Bilco aperture state must synchronize to all 12 parts");
                VoxelShape shape = actual.getCollisionShape(helper.getLevel(), entry.getValue());
                if (entry.getKey().upper()) {
                    // For an upper cell the shape is empty exactly when it is not a back cell. So
                    // the two upper back cells must collide and every other upper cell must have
                    // no collision.
                    helper.assertTrue(shape.isEmpty() != entry.getKey().back(),
                            "only the two upper rear cells form the fixed roof");
                } else if (entry.getKey().back()) {
                    // 1.015625 blocks is 16.25 pixels, a frame that rises a quarter pixel above a
                    // full block.
                    helper.assertValueEqual(shape.bounds().getYsize(), 1.015625,
                            "rear side-frame height");
                } else {
                    helper.assertValueEqual(shape.bounds().getYsize(),
                            expectedClosedLowerHeight(entry.getKey().depth()),
                            "closed sloped moving-leaf height");
                }
            }

            // 10_000 is far above the damage dealt, so HP returns to full. The record check next
            // expects full HP to drop the sparse entry rather than store a full-HP value.
            BlockHpApi.repair(helper.getLevel(), origin, 10_000);
            helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), origin).isEmpty(),
                    "full Bilco repair removes its one sparse record");
            for (BlockPos target : door.positions(origin, facing).values()) {
                helper.assertValueEqual(helper.getLevel().getBlockState(target)
                                .getValue(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.INTACT,
                        "full Bilco repair must close every visual and collision opening");
            }
            // The sweep check runs before useBlock so a blocked sweep is reported here, not as a
            // puzzling failure of the OPEN assertions below.
            helper.assertTrue(door.hasClearOpeningSweep(helper.getLevel(), origin, facing),
                    "Bilco opening sweep must be clear for " + facing);
            helper.useBlock(relativeOrigin);
            for (BlockPos target : door.positions(origin, facing).values()) {
                BlockState open = helper.getLevel().getBlockState(target);
                helper.assertTrue(open.getValue(CellarBilcoDoorBlock.OPEN),
                        "all Bilco parts open together for " + facing + "/"
                                + open.getValue(CellarBilcoDoorBlock.PART) + " at " + target);
                VoxelShape shape = open.getCollisionShape(helper.getLevel(), target);
                // Upper cells follow the same rule as in the closed state. continue skips the
                // lower-leaf checks, which do not apply to them.
                if (open.getValue(CellarBilcoDoorBlock.PART).upper()) {
                    helper.assertTrue(shape.isEmpty() != open.getValue(CellarBilcoDoorBlock.PART).back(),
                            "opened Bilco keeps only its fixed upper rear roof");
                    continue;
                }
                helper.assertTrue(!shape.isEmpty(), "opened lower Bilco part has geometry");
                if (!open.getValue(CellarBilcoDoorBlock.PART).back()) {
                    // The hinge side is to the right or left of the facing. With facing NORTH a
                    // right leaf has EAST as its outside, so its open shape must reach past maxX
                    // 1.0. The default branch only makes the switch over Direction total, because
                    // a horizontal facing rotated stays horizontal.
                    Direction outside = open.getValue(CellarBilcoDoorBlock.PART).right()
                            ? facing.getClockWise() : facing.getCounterClockWise();
                    AABB bounds = shape.bounds();
                    boolean extendsOutside = switch (outside) {
                        case WEST -> bounds.minX < 0.0;
                        case EAST -> bounds.maxX > 1.0;
                        case NORTH -> bounds.minZ < 0.0;
                        case SOUTH -> bounds.maxZ > 1.0;
                        default -> false;
                    };
                    helper.assertTrue(extendsOutside,
                            "opened Bilco leaf must tilt beyond its outside hinge");
                }
            }

            // Every one of the part values is checked, because rotate and mirror act on the full
            // state, PART included.
            for (CellarBilcoDoorBlock.Part part : CellarBilcoDoorBlock.Part.values()) {
                assertTransformRoundTrip(helper, root.setValue(CellarBilcoDoorBlock.PART, part));
            }

            // Close the door again before blocking its opening sweep.
            helper.useBlock(relativeOrigin);

            // The stone goes one block counter-clockwise of the origin. The test expects that cell
            // to lie in the sweep, so every part must stay closed when the door is used; the stone
            // is removed afterwards so the break check sees only door cells.
            Direction shift = facing.getCounterClockWise();

            // A solid block in the swept opening volume must make the door refuse to open.
            BlockPos blockedSweep = origin.relative(shift);
            helper.getLevel().setBlock(blockedSweep, Blocks.STONE.defaultBlockState(), 3);
            helper.useBlock(relativeOrigin);
            for (BlockPos target : door.positions(origin, facing).values()) {
                helper.assertTrue(!helper.getLevel().getBlockState(target)
                                .getValue(CellarBilcoDoorBlock.OPEN),
                        "solid side geometry must block the Bilco opening sweep");
            }
            helper.getLevel().setBlock(blockedSweep, Blocks.AIR.defaultBlockState(), 3);

            // The upper back right cell is a fixed roof cell, not the master at the origin.
            // Breaking it must still clear all 12 positions. The false argument asks for no drops.
            BlockPos broken = door.positions(origin, facing)
                    .get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
            helper.getLevel().destroyBlock(broken, false);
            for (BlockPos target : door.positions(origin, facing).values()) {
                helper.assertTrue(helper.getLevel().getBlockState(target).isAir(),
                        "breaking one Bilco part must remove the complete assembly");
            }
        }
    }

    /** Expected collision height of a closed moving lower leaf at the given depth. The rear
     * row cannot open and therefore has no moving leaf to measure. */
    private static double expectedClosedLowerHeight(CellarBilcoDoorBlock.Depth depth) {
        // Depth is converted to pixels: FRONT is 16, MIDDLE is 32. BACK throws, and the caller
        // only asks for non-back lower cells.
        double depthPixels = switch (depth) {
            case FRONT -> 16.0;
            case MIDDLE -> 32.0;
            case BACK -> throw new IllegalArgumentException(
                    "The fixed rear row has no moving Bilco leaf");
        };
        // The leaf height is 3 pixels plus the rise of a 22.5-degree slope over the depth, plus
        // 0.5, in block units. FRONT gives (3 + 0.41421·16 + 0.5)/16 ≈ 0.6330 and MIDDLE gives (3
        // + 13.2548 + 0.5)/16 ≈ 1.0472. The closed-state test compares against this exact double.
        return (3.0 + Math.tan(Math.toRadians(22.5)) * depthPixels + 0.5) / 16.0;
    }

    /** Clears every cell an earlier Bilco case could occupy, including the opening sweeps of
     * all horizontal facings. */
    private static void resetBilcoSandbox(
            GameTestHelper helper, CellarBilcoDoorBlock door, BlockPos origin) {
        // The footprints and sweeps of the four facings overlap, so a LinkedHashSet visits each
        // shared cell once.
        Set<BlockPos> ownedCells = new LinkedHashSet<>();
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            ownedCells.addAll(door.positions(origin, facing).values());
            ownedCells.addAll(door.openingSweepPositions(origin, facing));
        }
        for (BlockPos target : ownedCells) {
            // Air cells are skipped so only occupied cells get a setBlock. Flag 35 is used here,
            // unlike the 3 used for placement.
            if (!helper.getLevel().getBlockState(target).isAir()) {
                helper.getLevel().setBlock(target, Blocks.AIR.defaultBlockState(), 35);
            }
        }
    }

    /**
     * Writes the root state with each part swapped in. Facing is read from root, so the positions
     * map and the placed states always agree.
     */
    private static void placeBilco(
            GameTestHelper helper,
            CellarBilcoDoorBlock door,
            BlockPos origin,
            BlockState root) {
        for (Map.Entry<CellarBilcoDoorBlock.Part, BlockPos> entry : door.positions(
                origin, root.getValue(CellarBilcoDoorBlock.FACING)).entrySet()) {
            helper.getLevel().setBlock(entry.getValue(),
                    root.setValue(CellarBilcoDoorBlock.PART, entry.getKey()),
                    3);
        }
    }

    /**
     * Checks the four-cell sidelight door for each facing and each sidelight side. Unlike the
     * Bilco pass there is no sandbox reset: each iteration ends by breaking the assembly and
     * asserting all its cells are air, which clears the space for the next combination.
     */
    private static void assertSidelightDoor(
            GameTestHelper helper,
            ExteriorSidelightDoorBlock door,
            BlockPos relativeOrigin) {
        BlockPos origin = helper.absolutePos(relativeOrigin);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (ExteriorSidelightDoorBlock.SidelightSide side
                    : ExteriorSidelightDoorBlock.SidelightSide.values()) {
                // LOWER_DOOR is the part placed at origin, which the later checks expect as the HP
                // master and origin round-trip target.
                BlockState root = door.defaultBlockState()
                        .setValue(ExteriorSidelightDoorBlock.FACING, facing)
                        .setValue(ExteriorSidelightDoorBlock.OPEN, false)
                        .setValue(ExteriorSidelightDoorBlock.SIDELIGHT, side)
                        .setValue(ExteriorSidelightDoorBlock.PART,
                                ExteriorSidelightDoorBlock.Part.LOWER_DOOR);
                placeSidelight(helper, door, origin, root);
                helper.assertTrue(door.isComplete(helper.getLevel(), origin, root),
                        "sidelight assembly must be complete for " + facing + "/" + side);
                // Damage is applied to the upper sidelight; all four cells must share one HP
                // master at the origin.
                BlockPos hpHit = door.positions(origin, facing, side)
                        .get(ExteriorSidelightDoorBlock.Part.UPPER_SIDELIGHT);
                // As with the Bilco door, the first 10-point hit creates the HP record that the
                // snapshots below depend on. maxHp is read only after it exists.
                BlockHpApi.damage(helper.getLevel(), hpHit, 10.0, 1.0,
                        BlockHpApi.DamageKind.MELEE, null);
                BlockHpApi.snapshot(helper.getLevel(), hpHit).orElseThrow().currentHp();
                int maxHp = BlockHpApi.snapshot(helper.getLevel(), hpHit).orElseThrow().profile().maxHp();
                // Cumulative loss is 10 + 0.35·max here and 10 + 0.6·max after the next hit. These
                // must show SMALL and then LARGE on all four parts.
                BlockHpApi.damage(helper.getLevel(), hpHit, maxHp * 0.35, 1.0,
                        BlockHpApi.DamageKind.MELEE, null);
                for (BlockPos target : door.positions(origin, facing, side).values()) {
                    helper.assertValueEqual(helper.getLevel().getBlockState(target)
                                    .getValue(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.SMALL,
                            "small sidelight-door damage synchronizes to all four parts");
                }
                BlockHpApi.damage(helper.getLevel(), hpHit, maxHp * 0.25, 1.0,
                        BlockHpApi.DamageKind.MELEE, null);
                for (Map.Entry<ExteriorSidelightDoorBlock.Part, BlockPos> entry
                        : door.positions(origin, facing, side).entrySet()) {
                    BlockState actual = helper.getLevel().getBlockState(entry.getValue());
                    helper.assertValueEqual(door.origin(entry.getValue(), actual), origin,
                            "sidelight origin round-trip " + entry.getKey());
                    BlockHpApi.Snapshot hp = BlockHpApi.snapshot(helper.getLevel(), entry.getValue())
                            .orElseThrow();
                    helper.assertValueEqual(hp.master(), origin,
                            "all four sidelight-door cells must use one HP master");
                    helper.assertValueEqual(hp.currentHp(),
                            BlockHpApi.snapshot(helper.getLevel(), origin).orElseThrow().currentHp(),
                            "all four sidelight-door cells must expose the same HP");
                    helper.assertValueEqual(actual.getValue(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.LARGE,
                            "large sidelight-door aperture state synchronizes to all four parts");
                }
                // The large repair amount returns the door to full HP so every part reads INTACT
                // before the open test.
                BlockHpApi.repair(helper.getLevel(), origin, 10_000);
                for (BlockPos target : door.positions(origin, facing, side).values()) {
                    helper.assertValueEqual(helper.getLevel().getBlockState(target)
                                    .getValue(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.INTACT,
                            "full sidelight-door repair closes every aperture");
                }
                // Using the relative origin opens the whole assembly. The loop checks that every
                // part, including the fixed sidelight cells, reports OPEN.
                helper.useBlock(relativeOrigin);
                for (Map.Entry<ExteriorSidelightDoorBlock.Part, BlockPos> entry
                        : door.positions(origin, facing, side).entrySet()) {
                    BlockState open = helper.getLevel().getBlockState(entry.getValue());
                    helper.assertTrue(open.getValue(ExteriorSidelightDoorBlock.OPEN),
                            "all sidelight-door parts open together");
                    AABB bounds = open.getCollisionShape(helper.getLevel(), entry.getValue()).bounds();
                    // A thin-plane shape is under 0.26 thick on one axis and over 0.9 long on the
                    // other. facadeX means thin along X and spanning Z, which is the facade plane
                    // when the facing is on the X axis, for example EAST or WEST.
                    boolean facadeX = bounds.getXsize() < 0.26 && bounds.getZsize() > 0.9;
                    boolean facadeZ = bounds.getZsize() < 0.26 && bounds.getXsize() > 0.9;
                    // The sidelight must keep its facade plane, and the opened leaf must take the
                    // other plane, turned 90 degrees.
                    if (entry.getKey().sidelight()) {
                        helper.assertTrue(facadeX == (facing.getAxis() == Direction.Axis.X),
                                "fixed sidelight must remain in the facade plane");
                    } else {
                        helper.assertTrue(facadeX != (facing.getAxis() == Direction.Axis.X),
                                "opened leaf must swing perpendicular to the facade");
                    }
                    // The XOR rejects a full-block shape, where neither holds, and any shape that
                    // is thin on both axes.
                    helper.assertTrue(facadeX ^ facadeZ,
                            "door geometry must stay a thin plane");
                }
                // Only the LOWER_DOOR root state is round-tripped here, while the Bilco pass
                // checks every part value.
                assertTransformRoundTrip(helper, root);
                BlockPos broken = door.positions(origin, facing, side)
                        .get(ExteriorSidelightDoorBlock.Part.UPPER_SIDELIGHT);
                // Breaking a fixed sidelight cell rather than the door leaf at the origin shows
                // that removal spreads from any member of the group.
                helper.getLevel().destroyBlock(broken, false);
                for (BlockPos target : door.positions(origin, facing, side).values()) {
                    helper.assertTrue(helper.getLevel().getBlockState(target).isAir(),
                            "breaking a fixed sidelight removes the complete assembly");
                }
            }
        }
    }

    /**
     * Same pattern as placeBilco, with positions also depending on the root's sidelight side, so
     * that side must be set on root before the call.
     */
    private static void placeSidelight(
            GameTestHelper helper,
            ExteriorSidelightDoorBlock door,
            BlockPos origin,
            BlockState root) {
        for (Map.Entry<ExteriorSidelightDoorBlock.Part, BlockPos> entry : door.positions(
                origin,
                root.getValue(ExteriorSidelightDoorBlock.FACING),
                root.getValue(ExteriorSidelightDoorBlock.SIDELIGHT)).entrySet()) {
            helper.getLevel().setBlock(entry.getValue(),
                    root.setValue(ExteriorSidelightDoorBlock.PART, entry.getKey()),
                    3);
        }
    }

    /**
     * Checks only block-state transforms, not world positions. Four clockwise quarter turns and
     * each mirror applied twice must return a state equal to the input, so FACING, PART and any
     * other rotated or mirrored properties must all be restored.
     */
    private static void assertTransformRoundTrip(GameTestHelper helper, BlockState initial) {
        BlockState rotated = initial;
        for (int i = 0; i < 4; i++) {
            rotated = rotated.rotate(Rotation.CLOCKWISE_90);
        }
        helper.assertValueEqual(rotated, initial, "four quarter rotations");

        // Mirroring is checked for LEFT_RIGHT and FRONT_BACK, the two mirrors that change states.
        // Each must undo itself when applied twice.
        for (Mirror mirror : new Mirror[] { Mirror.LEFT_RIGHT, Mirror.FRONT_BACK }) {
            helper.assertValueEqual(initial.mirror(mirror).mirror(mirror), initial,
                    "double mirror " + mirror);
        }
    }
}
