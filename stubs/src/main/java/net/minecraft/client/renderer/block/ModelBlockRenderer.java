// Stand-in for the game's class (see README: stubs/): draws a block model in the given pose; records it into the
// buffer source.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

public final class ModelBlockRenderer {
    private ModelBlockRenderer() {
    }

    public static void renderModel(PoseStack.Pose pose, MultiBufferSource buffers, BlockStateModel model, float red,
            float green, float blue, int packedLight, int packedOverlay) {
        // Colour, light and overlay go unused here, unlike the game's.
        buffers.draw(model, pose.pose());
    }
}
