/*
 * Game test that places an east-facing forest stump and calls registerSingle with the live policy
 * and profile snapshots. It then checks that the call returns false, that no marker can be found
 * at the position and that no block entity exists. Any Throwable raised during the run is reported
 * through helper.fail with its text.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

/** Asserts that the mineable forest stump registers no field loot, marker or BlockEntity. */
public final class PhaseFiveFieldLootGameTestInstance extends FunctionGameTestInstance {
    public PhaseFiveFieldLootGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        // The run override below replaces the behaviour, so ALWAYS_PASS is never executed.
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        try {
            ServerLevel level = helper.getLevel();
            // (1, 2, 1) is relative to the test area and converted to world coordinates.
            BlockPos position = helper.absolutePos(new BlockPos(1, 2, 1));
            BlockState state = RuntimeBlocks.FOREST_STUMP.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
            level.setBlockAndUpdate(position, state);
            // Same chunk lookup as PhaseFiveFieldLoot.find; it returns null if the chunk is not
            // loaded.
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    Math.floorDiv(position.getX(), 16),
                    Math.floorDiv(position.getZ(), 16)
            );
            helper.assertTrue(chunk != null, "GameTest owner chunk must already be loaded");

            // A tier of 1 and a fixed discriminator are enough here, because rejection is expected
            // before any marker is built.
            boolean registered = PhaseFiveFieldLoot.registerSingle(
                    chunk,
                    level.dimension().identifier().toString(),
                    level.getSeed(),
                    position,
                    state,
                    1,
                    "gametest/stump",
                    PhaseFiveLootPolicyCatalog.get().snapshot(),
                    LootObjectProfileCatalog.get().snapshot()
            );
            helper.assertTrue(!registered, "mineable stump must not register field loot");
            helper.assertTrue(
                    PhaseFiveFieldLoot.find(level, position).isEmpty(),
                    "mineable stump must not expose a right-click loot marker"
            );
            helper.assertTrue(
                    level.getBlockEntity(position) == null,
                    "mineable stump must not create a BlockEntity"
            );
            helper.succeed();
        } catch (Throwable failure) {
            helper.fail("Phase-5 field loot integration failed: " + failure);
        }
    }
}
