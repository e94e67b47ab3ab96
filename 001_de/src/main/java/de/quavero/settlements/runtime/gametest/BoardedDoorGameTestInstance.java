/*
 * Runs a game test that places a boarded wooden door and checks its behavior. It verifies that
 * right-clicking or calling `setOpen` leaves the door closed, and that block-HP damage opens a
 * small sight hole and then a larger one. It also checks that repair planks and repair amount come
 * from the 900 HP reinforced profile, and that a full repair restores the closed shape. `run`
 * overrides the always-pass function the constructor passes, so the test's result comes only from
 * `run`.
 */
package de.quavero.settlements.runtime.gametest;

import de.morau.dtccore.api.BlockHpApi;
import de.morau.dtccore.blockhp.BlockMaterial;
import de.morau.dtccore.blockhp.DamageStage;
import de.morau.dtccore.blockhp.RepairMaterials;
import de.quavero.settlements.runtime.registry.FixedBoardedDoorBlock;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BoardedDoorGameTestInstance extends FunctionGameTestInstance {
    BoardedDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }
    @Override public void run(GameTestHelper helper) {
        try {
            FixedBoardedDoorBlock door = (FixedBoardedDoorBlock) RuntimeBlocks.BOARDED_WOOD_DOOR.get();
            // The door is built by setting both halves directly, lower then upper, facing north
            // and closed.
            BlockPos relative = new BlockPos(10, 2, 10);
            BlockPos lowerPos = helper.absolutePos(relative);
            BlockState lower = door.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.POWERED, false)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
            helper.getLevel().setBlock(lowerPos, lower, Block.UPDATE_ALL);
            helper.getLevel().setBlock(lowerPos.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);

            helper.useBlock(relative);
            // Right-click at the relative position uses an empty hand; the door must still be
            // closed afterwards.
            helper.assertTrue(!helper.getLevel().getBlockState(lowerPos).getValue(DoorBlock.OPEN),
                "an empty-hand right-click must not open an authored boarded door");
            door.setOpen(null, helper.getLevel(), lower, lowerPos, true);
            helper.assertTrue(!helper.getLevel().getBlockState(lowerPos).getValue(DoorBlock.OPEN),
                "setOpen integrations must not bypass the nailed boards");

            // Damage is applied to the upper half, but the snapshot is read at the lower position,
            // which tests that both halves share one HP record.
            BlockHpApi.damage(helper.getLevel(), lowerPos.above(), 180.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
            BlockHpApi.Snapshot small = BlockHpApi.snapshot(helper.getLevel(), lowerPos).orElseThrow();
            helper.assertValueEqual(small.master(), lowerPos, "both boarded-door halves share the lower HP master");
            helper.assertValueEqual(small.profile().maxHp(), 900, "boarded wood door uses the 900 HP reinforced-door profile");
            helper.assertValueEqual(small.profile().material(), BlockMaterial.REINFORCED_WOOD, "boarded door repair class is reinforced wood material");
            helper.assertValueEqual(small.stage(), DamageStage.LIGHT, "first damage threshold creates the small aperture");
            VoxelShape smallShape = helper.getLevel().getBlockState(lowerPos).getShape(helper.getLevel(), lowerPos);
            // A ray at x-center and 0.8 height runs from z+2 to z-1 straight through the block; a
            // null clip means it passed through, so the hole is a real sight line.
            helper.assertTrue(smallShape.clip(
                new Vec3(lowerPos.getX() + 0.5, lowerPos.getY() + 0.8, lowerPos.getZ() + 2.0),
                new Vec3(lowerPos.getX() + 0.5, lowerPos.getY() + 0.8, lowerPos.getZ() - 1.0),
                lowerPos) == null,
                "the small boarded-door hole must be a real sight line");

            BlockHpApi.damage(helper.getLevel(), lowerPos, 360.0, 1.0, BlockHpApi.DamageKind.MELEE, null);
            BlockHpApi.Snapshot large = BlockHpApi.snapshot(helper.getLevel(), lowerPos).orElseThrow();
            helper.assertValueEqual(large.stage(), DamageStage.HEAVY, "continued damage creates the large aperture");
            helper.assertTrue(helper.getLevel().getBlockState(lowerPos).getShape(helper.getLevel(), lowerPos).toAabbs().size() >= 2,
                "large damage removes geometry instead of only swapping a texture");

            RepairMaterials.Requirement requirement = RepairMaterials.forBlock(
                helper.getLevel().getBlockState(lowerPos), large.profile(), 25);
            helper.assertValueEqual(requirement.displayItem(), Items.OAK_PLANKS,
                "the carpenter hammer must request planks for this door");
            helper.assertValueEqual(requirement.repairHp(), 225,
                "one plank repairs 25 percent of the 900 HP door");

            // 10,000 HP is more than the 900 maximum, so this fully repairs the door, and the
            // snapshot must then be empty.
            BlockHpApi.repair(helper.getLevel(), lowerPos.above(), 10_000);
            helper.assertTrue(BlockHpApi.snapshot(helper.getLevel(), lowerPos).isEmpty(),
                "full hammer repair removes the sparse record and closes every hole");
            helper.assertTrue(helper.getLevel().getBlockState(lowerPos).getShape(helper.getLevel(), lowerPos).clip(
                new Vec3(lowerPos.getX() + 0.5, lowerPos.getY() + 0.8, lowerPos.getZ() + 2.0),
                new Vec3(lowerPos.getX() + 0.5, lowerPos.getY() + 0.8, lowerPos.getZ() - 1.0),
                lowerPos) != null,
                "repair restores the intact closed surface");
            helper.assertTrue(!door.isOpen(helper.getLevel().getBlockState(lowerPos)),
                "repaired authored door remains nailed shut");
            helper.succeed();
        } catch (Throwable failure) {
            // Any throwable, including a failed cast or an empty `orElseThrow`, is reported as a
            // test failure with its message.
            helper.fail("boarded door contract failed: " + failure);
        }
    }
}
