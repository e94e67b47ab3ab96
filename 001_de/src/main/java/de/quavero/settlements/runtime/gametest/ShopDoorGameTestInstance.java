/*
 * Checks the shop door block's contract in a game test. The checks cover opening by hand, metal
 * sounds, placement and read-back of every state with one thin collision leaf in the expected
 * plane, rotation and mirror round trips, matching facings for both hinge sides, and removal of
 * the upper half with the lower. run calls the checks in a fixed order inside one try block, so
 * the first thrown assertion ends the test. Every state is built through the state helper, which
 * fixes POWERED to false.
 */
package de.quavero.settlements.runtime.gametest;

import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

final class ShopDoorGameTestInstance extends FunctionGameTestInstance {

	ShopDoorGameTestInstance(
			TestData<Holder<TestEnvironmentDefinition<?>>> data) {
		// run is overridden below, so the passed always-pass function does not perform these
		// checks.
		super(BuiltinTestFunctions.ALWAYS_PASS, data);
	}

	public void run(GameTestHelper helper) {
		try {
			// If the registered block is not a DoorBlock, this cast throws, and the catch below
			// reports it as a failure.
			DoorBlock door = (DoorBlock) RuntimeBlocks.SHOP_DOOR.get();
			helper.assertTrue(door.type().canOpenByHand(),
					"shop door must open by hand");
			helper.assertTrue(door.type().soundType() == SoundType.METAL,
					"shop door must use metal sounds");
			assertStateAndShapeMatrix(helper, door);
			assertTransformRoundTrips(helper, door);
			assertComplementaryDoubleDoor(helper, door);
			assertTwoHalfCleanup(helper, door);
			helper.succeed();
		} catch (Throwable failure) {
			// Catching Throwable turns assertion exceptions and any other error into a single
			// failure that carries the exception's text.
			helper.fail("shop door contract failed: " + failure);
		}
	}

	// Checks every facing/hinge/open/half state and both physical swing planes.
	private static void assertStateAndShapeMatrix(GameTestHelper helper,
			DoorBlock door) {
		// index numbers the combinations: 4 horizontal facings × 2 hinges × 2 open values gives
		// 16. Each door pair sits 3 blocks further along x, from relative x=4 up to x=4+15×3=49.
		int index = 0;
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			for (DoorHingeSide hinge : DoorHingeSide.values()) {
				for (boolean open : new boolean[]{false, true}) {
					BlockPos lowerPos = helper.absolutePos(
							new BlockPos(4 + index * 3, 2, 4));
					BlockState lower = state(door, facing, hinge, open,
							DoubleBlockHalf.LOWER);
					BlockState upper = state(door, facing, hinge, open,
							DoubleBlockHalf.UPPER);
					// The lower half is placed before the upper, and both reads come only after
					// both writes, so each half is checked with its partner already in place.
					helper.getLevel().setBlock(lowerPos, lower, 3);
					helper.getLevel().setBlock(lowerPos.above(), upper, 3);
					helper.assertValueEqual(helper.getLevel().getBlockState(lowerPos),
							lower, "lower state " + facing + "/" + hinge + "/" + open);
					helper.assertValueEqual(helper.getLevel()
							.getBlockState(lowerPos.above()), upper,
							"upper state " + facing + "/" + hinge + "/" + open);
					List<AABB> boxes = lower.getCollisionShape(helper.getLevel(),
							lowerPos).toAabbs();
					helper.assertTrue(!boxes.isEmpty(),
							"door leaf keeps its physical collision");
					// For example, a box 0.1875 wide on x and 1.0 deep on z sets xPlane. A full
					// cube matches neither test.
					boolean xPlane = boxes.stream()
							.anyMatch(box -> box.getXsize() < 0.26D
									&& box.getZsize() > 0.9D);
					boolean zPlane = boxes.stream()
							.anyMatch(box -> box.getZsize() < 0.26D
									&& box.getXsize() > 0.9D);
					// XOR demands exactly one orientation, so an L-shaped pair of thin boxes, or
					// none at all, fails.
					helper.assertTrue(xPlane ^ zPlane,
							"door collision must be one thin logical leaf");
					if (open) {
						// For example, EAST has axis X, so the closed leaf must be an X-plane box
						// and the open leaf a Z-plane box.
						boolean closedWouldBeX = facing.getAxis() == Direction.Axis.X;
						helper.assertTrue(xPlane != closedWouldBeX,
								"open leaf must swing out of the closed passage plane");
					} else {
						helper.assertTrue(
								xPlane == (facing.getAxis() == Direction.Axis.X),
								"closed leaf must block the doorway plane");
					}
					index++;
				}
			}
		}
	}

	private static void assertTransformRoundTrips(GameTestHelper helper,
			DoorBlock door) {
		BlockState initial = state(door, Direction.NORTH, DoorHingeSide.LEFT,
				false, DoubleBlockHalf.LOWER);
		BlockState rotated = initial;
		// Four clockwise quarter turns must restore the identical state, including facing and
		// hinge.
		for (int i = 0; i < 4; i++) {
			rotated = rotated.rotate(Rotation.CLOCKWISE_90);
		}
		helper.assertValueEqual(rotated, initial, "four quarter rotations");
		for (Mirror mirror : new Mirror[]{Mirror.LEFT_RIGHT,
				Mirror.FRONT_BACK}) {
			// Applying each mirror twice must give back the starting state.
			helper.assertValueEqual(initial.mirror(mirror).mirror(mirror),
					initial, "double mirror " + mirror);
		}
	}

	private static void assertComplementaryDoubleDoor(GameTestHelper helper,
			DoorBlock door) {
		BlockState left = state(door, Direction.SOUTH, DoorHingeSide.LEFT,
				false, DoubleBlockHalf.LOWER);
		BlockState right = state(door, Direction.SOUTH, DoorHingeSide.RIGHT,
				false, DoubleBlockHalf.LOWER);
		// No blocks are placed here; only the values of the states built by state are compared.
		helper.assertValueEqual(left.getValue(DoorBlock.HINGE),
				DoorHingeSide.LEFT, "left double door hinge");
		helper.assertValueEqual(right.getValue(DoorBlock.HINGE),
				DoorHingeSide.RIGHT, "right double door hinge");
		helper.assertValueEqual(left.getValue(DoorBlock.FACING),
				right.getValue(DoorBlock.FACING),
				"double doors share a facade direction");
	}

	private static void assertTwoHalfCleanup(GameTestHelper helper,
			DoorBlock door) {
		BlockPos lowerPos = helper.absolutePos(new BlockPos(2, 2, 20));
		helper.getLevel().setBlock(lowerPos, state(door, Direction.NORTH,
				DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER), 3);
		helper.getLevel().setBlock(lowerPos.above(), state(door, Direction.NORTH,
				DoorHingeSide.LEFT, false, DoubleBlockHalf.UPPER), 3);
		// With false, nothing is dropped, and the upper half must vanish through the door's own
		// reaction to losing its lower half.
		helper.getLevel().destroyBlock(lowerPos, false);
		helper.assertTrue(helper.getLevel().getBlockState(lowerPos).isAir(),
				"destroyed lower half is air");
		helper.assertTrue(helper.getLevel().getBlockState(lowerPos.above()).isAir(),
				"upper half is removed with lower half");
	}

	private static BlockState state(DoorBlock door, Direction facing,
			DoorHingeSide hinge, boolean open, DoubleBlockHalf half) {
		// POWERED is pinned to false so that states built with equal arguments always compare
		// equal.
		return door.defaultBlockState().setValue(DoorBlock.FACING, facing)
				.setValue(DoorBlock.HINGE, hinge)
				.setValue(DoorBlock.OPEN, open)
				.setValue(DoorBlock.POWERED, false)
				.setValue(DoorBlock.HALF, half);
	}
}
