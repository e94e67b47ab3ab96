// Stand-in for the game's class (see README: stubs/): bakes the models; BakingResult is the baked block state models
// by state, which model events may change.
package net.minecraft.client.resources.model;

import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelBakery {
    private ModelBakery() {
    }

    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
    }
}
